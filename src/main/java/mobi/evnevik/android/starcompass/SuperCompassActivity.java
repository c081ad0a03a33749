/*
 * Main compass screen: it shows the heading, the coordinates and a looked-up address, and reports
 * session data when it is destroyed. onResume registers compassListener with the first orientation
 * sensor and locationListener with the network provider, and onPause removes both. updateLocation
 * formats a fix into text and runs geocodeTask on a new thread. requestGeocode fetches the address
 * JSON, keeps it in responseJson and starts a PostThread, and parseGeocodeResponse turns such JSON
 * into the address line. updateDirection maps a heading in degrees to the degree and compass-point
 * labels. The coordinates and address parts are static, so they are shared beyond a single
 * instance.
 */
package mobi.evnevik.android.starcompass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.evnevik.android.adsdk.AdManager;
import mobi.evnevik.android.common.download.CommPrompt;
import mobi.evnevik.android.common.service.CommService;
import mobi.evnevik.android.stats.events.EventReporter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * the main activity
 */
public class SuperCompassActivity extends Activity{
    CompassView compassView;
    private AdManager adManager;
    private CommPrompt statsHelper;
    /**
     * Stays -1 until onCreate records the launch time, which onDestroy turns into the reported
     * usage period.
     */
    private long startTime = -1;
    float orientationValues[];
    private ImageView menuButton;
    /**
     * Time of the last Back press that only showed the exit toast; at 0 the first press falls
     * outside backInterval and shows the toast.
     */
    private long lastBackPress = 0;
    /** 两次按后退键退出的最大间隔(毫秒) */
    private long backInterval = 2000;
    /**
     * Overwritten by requestGeocode on every call from the current locale; only "zh" and "en" are
     * ever assigned.
     */
    private String language = "zh";
    private GoogleAnalyticsTracker tracker;
    private ImageView settingsButton;
    /** 度数，方向文本.*/
    private TextView directionText,degreeText;
    /**  经纬度显示.*/
    TextView locationText;
    /*地址显示*/
    private TextView addressText;
    public static TextView accuracyText;
    /**  经纬度.*/
    static double latitude = 0.0, longitude = 0.0;
    /**
     * Shared display strings: updateLocation fills the coordinate texts, and onResume sets
     * unavailableText and, when the network provider is off, puts the same unavailable text in
     * latitudeText.
     */
    public static String latitudeText, longitudeText, unavailableText;
    /* 手机定位管理服务  */
    private LocationManager locationManager;
    /** 传感器管理*/
    private SensorManager sensorManager;
    /** 标识传感器是否注册.*/
    private boolean sensorRegistered;
    /**  方向. */
    private float lastAzimuth ;
    /**
     * networkEnabled is read again in every onResume from the network provider's state.
     */
    public static boolean accuracyDialogEnabled = true, networkEnabled;
    // Dialog for displaying accuracy information
    AccuracyDialog accuracyDialog;
    CompassInfoDialog infoDialog; //phone more information
    /* 响应json */
    String responseJson;
    /**
     * Address parts filled by parseGeocodeResponse; addressComponents holds the raw JSON text of
     * the first result's component list.
     */
    public static String streetNumber, roadName, addressComponents, 
            localityName, countryName, subLocalityName;
    // 图像
    ImageView accuracyImage;
    /**
     * Drawable picked in onCreate from the exact screen width in pixels.
     */
    int compassImageResource;
    SharedPreferences preferences;
    Vibrator vibrator;
    Handler handler;
    boolean wasAccurate = true;
    /**
     * Whole-degree format, so a heading of 123.4 is shown as 123.
     */
    DecimalFormat format = new DecimalFormat("#0");

    Runnable updateTask = new ResultRunnable(this);

    /** Runnable that looks up the address; runs on a background thread. */
    Runnable geocodeTask = new GeocodeRunnable(this);

    /** Listener for direction updates from the compass sensor.  用指南针更新 的 指南针的 方向 */
    private final SensorEventListener compassListener = new CompassSensorListener(this);

    // Listener for Location updates  用Location更新 经纬度
    public final LocationListener locationListener = new LocationUpdateListener(this);

    /**
     * Shows the new coordinates and starts the address lookup on a background thread.
     *
     * @param location 新位置, 可以为 null
     * @return 传入的 location
     */
    static Location updateLocation(SuperCompassActivity activity, Location location) {
        // A null fix changes nothing, starts no lookup and is returned as is.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            latitudeText = String.valueOf(latitude);
            longitudeText = String.valueOf(longitude);
            DecimalFormat coordFormat = new DecimalFormat("#0.00");
            // The branches pick hemisphere labels by sign: for longitude 116.4 and latitude 39.9
            // the texts get east and north labels with 116.40 and 39.90. Negative values keep
            // their minus sign after the west or south label. A coordinate of exactly 0.0 matches
            // no branch, so locationText is left as it was and the two texts keep the raw
            // String.valueOf values set above.
            if (longitude > 0.0 && latitude > 0.0) {
                activity.locationText.setText(coordFormat.format(longitude) + activity.getString(R.string.degree)
                        + "," + coordFormat.format(latitude) + activity.getString(R.string.degree));
                longitudeText = activity.getString(R.string.east_longitude) + coordFormat.format(longitude)
                        + activity.getString(R.string.degree);
                latitudeText = activity.getString(R.string.north_latitude) + coordFormat.format(latitude)
                        + activity.getString(R.string.degree);
            } else if (longitude < 0.0 && latitude < 0.0) {
                activity.locationText.setText(coordFormat.format(longitude) + activity.getString(R.string.degree)
                        + "," + coordFormat.format(latitude) + activity.getString(R.string.degree));
                longitudeText = activity.getString(R.string.west_longitude) + coordFormat.format(longitude)
                        + activity.getString(R.string.degree);
                latitudeText = activity.getString(R.string.south_latitude) + coordFormat.format(latitude)
                        + activity.getString(R.string.degree);
            } else if (longitude > 0.0 && latitude < 0.0) {
                activity.locationText.setText(coordFormat.format(longitude) + activity.getString(R.string.degree)
                        + "," + coordFormat.format(latitude) + activity.getString(R.string.degree));
                longitudeText = activity.getString(R.string.east_longitude) + coordFormat.format(longitude)
                        + activity.getString(R.string.degree);
                latitudeText = activity.getString(R.string.south_latitude) + coordFormat.format(latitude)
                        + activity.getString(R.string.degree);
            } else if (longitude < 0.0 && latitude > 0.0) {
                activity.locationText.setText(coordFormat.format(longitude) + activity.getString(R.string.degree)
                        + "," + coordFormat.format(latitude) + activity.getString(R.string.degree));
                longitudeText = activity.getString(R.string.west_longitude) + coordFormat.format(longitude)
                        + activity.getString(R.string.degree);
                latitudeText = activity.getString(R.string.north_latitude) + coordFormat.format(latitude)
                        + activity.getString(R.string.degree);
            }
            // A new thread is started for every non-null fix, so each update runs its own address
            // lookup away from the calling thread.
            new Thread(activity.geocodeTask).start();
        }
        return location;
    }

    /**
     * Sends a request to the Geocode API to retrieve the address
     * corresponding to the current latitude and longitude.
     */
    public final void requestGeocode() {
        Boolean IS_CHINESE = Locale.getDefault().getLanguage().equals("zh");//判断是否在中文环境
        if (IS_CHINESE) {
            language = "zh";
        } else {
            language = "en";
        }
        // The geocode_url preference can replace the base URL; the coordinates are appended as
        // plain doubles, e.g. latlng=39.9,116.4.
        String url = preferences.getString("geocode_url", "http://maps.google.com/maps/api/geocode/json")
                + "?latlng=" + latitude + "," + longitude +
                "&&language=" + language + "&&sensor=true";
        HttpGet httpGet = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response;
        try {
            response = client.execute(httpGet);
            // Only a 200 response is read. Any other status, or any exception, which is printed,
            // leaves responseJson as it was and starts no PostThread.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                responseJson = EntityUtils.toString(entity);
                new PostThread(this).start();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the response返回 to the geocode request to retrieve
     * the address for the current location.
     *
     * @param response
     * @return 传入的 response
     */
    public final String parseGeocodeResponse(final String response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            // The results value is read as text and parsed again as an array; only the element at
            // index 0 supplies addressComponents, and later results are walked but not used.
            String results = jsonObject.getString("results");
            JSONArray jsonArray = new JSONArray(results);
            int jsLen = jsonArray.length();
            JSONObject addrObject;
            JSONArray addrArray = null;
            for (int j = 0; j < jsLen; j++) {
                addrObject = jsonArray.optJSONObject(j);
                if (j == 0) {
                    addressComponents = addrObject.getString("address_components");
                }
            }
            // With an empty results array the loop sets nothing, so this parses whatever
            // addressComponents an earlier call left.
            addrArray = new JSONArray(addressComponents);
            // Each address is read anew: a component missing from it is empty, not an earlier one.
            localityName = subLocalityName = roadName = countryName = "";
            streetNumber = null;
            //得到具体 细分的 国家 地址
            int len = addrArray.length();
            JSONObject jsonobj;
            for (int i = 0; i < len; i++) {
                jsonobj = addrArray.optJSONObject(i);
                // The types value is compared as JSON text, so a component matches only when its
                // whole type list is exactly one of the strings below, in that order.
                String type = jsonobj.getString("types");

                if (type.equals("[\"locality\",\"political\"]")) {
                    localityName = jsonobj.getString("long_name");
                    if (localityName == null) {
                        localityName = "";
                    }
                }
                if (type.equals("[\"country\",\"political\"]")) {
                    countryName = jsonobj.getString("long_name");
                    if (countryName == null) {
                        countryName = "";
                    }
                }
                if (type.equals("[\"sublocality\",\"political\"]")) {
                    subLocalityName = jsonobj.getString("long_name");
                    if (subLocalityName == null) {
                        subLocalityName = "";
                    }
                }

                if (type.equals("[\"route\"]")) {
                    roadName = jsonobj.getString("long_name");
                    if (roadName == null) {
                        roadName = "";
                    }
                }
                if (type.equals("[\"street_number\"]")) {
                    streetNumber = jsonobj.getString("long_name");
                    if (streetNumber == null) {
                        streetNumber = " ";
                    }
                }

            }

            // A missing street number becomes a single space, so the address never contains the
            // text null.
            if (streetNumber == null) {
                streetNumber = " ";
            }
            StringBuilder sb = new StringBuilder();
            String quartier = localityName + subLocalityName;
            // The parts are joined without separators: locality A, sublocality B, route C and no
            // street number give "ABC ".
            String address = roadName + streetNumber;
            sb.append(quartier).append(address);
            addressText.setText(sb.toString());
            addressText.postInvalidate();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Updates the compass view to show the correct direction.
     * 更新 指南针  的   方向标识 只能在主线程更新
     * @param direction
     */
    public final void updateDirection(final float direction) {
        // lastAzimuth holds the negated heading last shown, so this sum is the change since then,
        // and the labels are redrawn only when it is over 2 degrees. E.g. with 90 shown, a new
        // 91.5 gives |−90 + 91.5| = 1.5 and is skipped, while 93 gives 3 and redraws.
        if (Math.abs(lastAzimuth + direction) > 2.0) {
            lastAzimuth = -direction;
            // Store the string representation of the angle
            // value, rounded to one

            String sDirection = format.format(direction) +getString(R.string.degree);
            // place
            degreeText.setText(sDirection);
            degreeText.postInvalidate();
            // Cardinal labels cover 10-degree windows around 0, 90, 180 and 270, and the
            // intercardinal labels cover the spans between them. A heading of exactly 5, 85, 95,
            // 175, 185, 265, 275 or 355 matches no branch, so the previous label stays.
            if (direction > 355 || direction < 5) {
                directionText.setText(getString(R.string.north));
                directionText.postInvalidate();
            } else if (direction > 85 && direction < 95) {
                directionText.setText(getString(R.string.east));
                directionText.postInvalidate();
            } else if (direction > 175 && direction < 185) {
                directionText.setText(getString(R.string.south));
                directionText.postInvalidate();
            } else if (direction > 265 && direction < 275) {
                directionText.setText(getString(R.string.west));
                directionText.postInvalidate();
            } else if (direction < 85 && direction > 5) {
                directionText.setText(getString(R.string.north_east));
                directionText.postInvalidate();
            } else if (direction < 175 && direction > 95) {
                directionText.setText(getString(R.string.south_east));
                directionText.postInvalidate();
            } else if (direction < 265 && direction > 185) {
                directionText.setText(getString(R.string.south_west));
                directionText.postInvalidate();
            } else if (direction < 355 && direction > 275) {
                directionText.setText(getString(R.string.north_west));
                directionText.postInvalidate();
            }

        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.main2);  // 加载布局

		/* 统计技术应用 */
		EventReporter.getInstance().init(this);

        // 根据屏幕宽度选择图标
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // Only the exact widths 240, 320, 480 and 540 pick their own icon; any other width, e.g.
        // 720, gets the same icon as 540.
        if (screenWidth == 320) {
            compassImageResource = R.drawable.cdirect_icon_7;
        } else if (screenWidth == 480) {
            compassImageResource = R.drawable.cdirect_icon_8;
        } else if (screenWidth == 540) {
            compassImageResource = R.drawable.cdirect_icon_9;
        } else if (screenWidth == 240) {
            compassImageResource = R.drawable.cdirect_icon_6;
        } else {
            compassImageResource = R.drawable.cdirect_icon_9;
        }
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.main2);
        menuButton = (ImageView) findViewById(R.id.menuButton);
        settingsButton = (ImageView) findViewById(R.id.settingsButton);
        accuracyImage = (ImageView) findViewById(R.id.image);
        accuracyText = (TextView) findViewById(R.id.status_view);
        accuracyText.setText(getString(R.string.get_location));
        accuracyText.setTextColor(Color.GREEN);
        accuracyText.bringToFront();
        directionText = (TextView) findViewById(R.id.directionText);
        degreeText = (TextView) findViewById(R.id.degrees);
        locationText = (TextView) findViewById(R.id.text_view);
        addressText = (TextView) findViewById(R.id.address_text);

        // Instantiate our compass sensor view
        sensorRegistered = false;
        compassView = new CompassView(this, this);

        // 获得实例
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        startTime = System.currentTimeMillis();
        statsHelper = new CommPrompt(SuperCompassActivity.this);

        // 打开后台服务
        Intent intent = new Intent(SuperCompassActivity.this, CommService.class);
        intent.putExtra("ck_update_type", 20480);
        startService(intent);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //---------------menu dialog-------------------------
        accuracyDialog = new AccuracyDialog(this);
        infoDialog = new CompassInfoDialog(this);

        menuButton.setOnClickListener(new AboutClickListener(this));

        // requestGeocode reads geocode_url from this file; it is loaded here, before onResume
        // registers any location listener.
        preferences = getSharedPreferences("mobi.evnevik.android.starcompass_preferences", MODE_PRIVATE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        settingsButton.setOnClickListener(new DialogClickListener(this));
        // Add the compass view as a second content view
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The compass view is created in code and added centred in the main2 RelativeLayout, on
        // top of the views inflated from it.
        parent.addView(compassView, params);

        /*--------------------计算广告显示----------------------------*/
        adManager = new AdManager(this, "YOUR_AD_UNIT_ID");
        adManager.setContainer((RelativeLayout)findViewById(R.id.adsLayout));
        adManager.loadAd();    

        /*--------统计学-----------*/
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-00000000-0", 20, this);
        tracker.trackPageView("/starcompass_15");

        // The handler is created on the main thread here, so work posted to it runs on the UI
        // thread.
        handler = new Handler();
    }

    
	/* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //add menu
        menu.add(0, 1, 0, getString(R.string.accuracy_info)).setIcon(android.R.drawable.ic_menu_compass);
        menu.add(0, 2, 0, getString(R.string.action_settings)).setIcon(android.R.drawable.ic_menu_manage);
        return true;
    }

    @Override
    protected void onDestroy() {
        tracker.stopSession();
        statsHelper.unregister();
        // The usage period is sent as whole seconds since startTime: 125400 ms becomes "125".
        Intent i = new Intent(SuperCompassActivity.this,
                CommService.class);
        i.putExtra("ck_update_type", 20485);
        i.putExtra("r_id", statsHelper.getRequestId());
        // 使用时长(秒)
        i.putExtra("t_period",
                String.valueOf((System.currentTimeMillis() - startTime) / 1000));
        i.putExtra("adid", statsHelper.getAdId());
        startService(i);
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    //响应后退按钮
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        //back button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long currentTime = new Date().getTime();
            // Leaving takes two Back presses within backInterval. A press at 10000 ms shows the
            // toast and stores that time. A press at 11500 ms comes 1500 ms later, under 2000, so
            // the default Back handling runs. The first press returns true and is consumed.
            if (currentTime - lastBackPress < backInterval) {
                flag = super.onKeyDown(keyCode, event);//原始方法
            } else {
                lastBackPress = currentTime;
                Toast.makeText(getApplicationContext(), getString(R.string.exit_toast), Toast.LENGTH_SHORT)
                        .show();
                flag = true;
            }

        } else {
            // Keys other than Back keep their default handling.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    /* This method is called once for each Menu 表明 演示 的1...2 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Determine which menu item was selected
        switch (item.getItemId()) {
            case 1:
                // Item 1 shows the accuracy dialog built in onCreate; item 2 opens
                // SettingActivity.
                accuracyDialog.show();
                break;
            case 2:
                Intent setIntent = new Intent();
                setIntent.setClass(getApplicationContext(), SettingActivity.class);
                startActivity(setIntent);
                break;
        }
        // Both handled items still pass to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregister the listeners
        if (sensorRegistered) {
            sensorManager.unregisterListener(compassListener);
            sensorRegistered = false;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        unavailableText = getString(R.string.unavailable);
        // Register the listener(s) and  initial variables
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        // If the Orientation sensor exists, register it
        if (list.size() > 0) {
            Sensor sensor = list.get(0);
            sensorRegistered = sensorManager.registerListener(compassListener,
                    sensor, SensorManager.SENSOR_DELAY_UI);  //设置刷新频率

        }
        //Register the LocationListener listener
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // Network fixes are requested every 60000 ms with no minimum distance. No other
            // provider is requested, so with the network provider off, latitudeText and the
            // address text show the unavailable string instead.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    60000L, 0, locationListener);
        } else {
            latitudeText = getString(R.string.unavailable);
            addressText.setText(getString(R.string.unavailable));
        }
    }
}
