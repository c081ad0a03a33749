/*
 * Base for Robolectric tests that run the app end to end. startDevice clears the app's mutable
 * statics, locks and external files, starts a StandInServer, and points the server_url and
 * geocode_url settings at it; stopDevice waits for the app's threads and then stops the server.
 * Tests drive the app through startCompass, turnTo and locate. They observe it through await,
 * which keeps running the main looper and the services the app asked to start on one shared
 * CommService, and through helpers that read notifications, started activities and view texts.
 */
package mobi.evnevik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.notify.TCCtrlDlg;
import mobi.evnevik.android.common.service.CommService;
import mobi.evnevik.android.starcompass.LicenseActivity;
import mobi.evnevik.android.starcompass.SuperCompassActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.StandInServer;

/**
 * Runs the app on Robolectric as the device would: a fresh process (the app's statics reset), the
 * card mounted with nothing left from an earlier run, the server settings pointing at the
 * stand-in server, and the services the app starts run on one CommService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StandInServer server;
    /**
     * The one CommService that receives every service intent; runServices creates it on first use
     * and keeps it for the rest of the test.
     */
    private CommService service;
    /**
     * The start id passed to onStartCommand, raised before each call, so the calls get 1, 2, 3 and
     * so on.
     */
    private int startId;

    @Before
    public void startDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the device's language is the test's configuration (en-US unless a test asks for zh-rCN)
        Locale.setDefault(app.getResources().getConfiguration().getLocales().get(0));
        // Statics survive from test to test in the same JVM, so every non-final static of these
        // app classes is cleared before each test.
        for (Class<?> c : new Class<?>[] {CommService.class, SuperCompassActivity.class, TCCtrlDlg.class}) {
            resetStatics(c);
        }
        // These two fields get set values after the reset, instead of the 0 that resetStatics
        // leaves.
        setStatic(CommService.class, "serviceId", 0x01000000);
        setStatic(CommService.class, "notificationId", -1);
        // The reset above sets this flag to false, so it is turned back on here.
        SuperCompassActivity.accuracyDialogEnabled = true;
        AppConfigManager.releaseLocks();
        // External storage is reported as mounted, and the EvneVik directory left by an earlier
        // test is removed, so downloads start from nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        delete(new File("/sdcard/EvneVik"));
        server = new StandInServer();
        // commit writes synchronously, so both URLs are in place before any test starts the app.
        settings().edit().putString("server_url", server.base)
                .putString("geocode_url", server.base + "/geocode/json").commit();
    }

    /** Lets the app's own threads end before the device goes, so none outlives its test. */
    @After
    public void stopDevice() throws InterruptedException {
        // Only threads whose class is under mobi.evnevik. are joined, for at most 20 seconds each;
        // the server is stopped even if one is still running.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("mobi.evnevik.")) {
                thread.join(20000);
            }
        }
        server.stop();
    }

    protected SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Sets each static non-final field to its type's default: false, 0, 0L or 0.0 for those four
     * primitive types, and null for every other type.
     */
    private static void resetStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            int m = f.getModifiers();
            if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0
                        : t == long.class ? (Object) 0L : t == double.class ? (Object) 0.0 : null);
            }
        }
    }

    /**
     * Writes one static field by name, whether private or not; a name the class does not declare
     * throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Deletes depth first, children before their directory, because File.delete removes only empty
     * directories. listFiles returns null for a plain file or a missing path, which ends the
     * recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The system's part: runs each service start the app asked for, on one CommService. */
    protected void runServices() {
        Intent intent;
        // Intents from startService are taken from the application's queue in order. Services
        // started while one intent is handled are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // The service is built only when the first intent arrives, so a test that starts
                // no service never creates one.
                service = Robolectric.buildService(CommService.class).create().get();
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Waits, for 20 seconds at most, running the main looper and the started services. */
    protected void await(String what, BooleanSupplier condition) {
        // A wall-clock deadline, so a condition that is never met fails after about 20 seconds
        // instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round runs queued main-thread work, then pending services, then checks the
            // condition, so a service started from the main thread is handled in the same round.
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // On timeout the message lists the notifications shown and how many forms each
                // server path received, for example " /update=1 /notify=0 /ad=3 /report=0".
                List<String> shown = new ArrayList<>();
                for (Notification n : notifications()) {
                    shown.add(text(n));
                }
                StringBuilder forms = new StringBuilder();
                for (String path : new String[] {"/update", "/notify", "/ad", "/report"}) {
                    forms.append(' ').append(path).append('=').append(server.received(path).size());
                }
                fail("timed out waiting for " + what + "; notifications " + shown + "; forms" + forms);
            }
            try {
                // The 10 ms pause gives the app's own background threads time to make progress
                // between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a form with that field value to reach the stand-in at the path, and returns it. */
    protected Map<String, String> awaitForm(String path, String field, String value) {
        await(path + " " + field + "=" + value, () -> !server.received(path, field, value).isEmpty());
        List<Map<String, String>> forms = server.received(path, field, value);
        // The last matching entry is the newest, so repeated posts return the latest form.
        return forms.get(forms.size() - 1);
    }

    /** Waits for the app to start an activity of that class, or of that data type, and returns its intent. */
    protected Intent awaitActivity(String classOrType) {
        Intent[] found = new Intent[1];
        await(classOrType, () -> {
            // Each poll consumes one started activity, and non-matching ones are dropped, so a
            // later call cannot find them.
            Intent i = shadowOf(app).getNextStartedActivity();
            // An intent matches by its MIME type, such as the package-archive type, or by its
            // component's class name.
            if (i != null && (classOrType.equals(i.getType()) || i.getComponent() != null
                    && classOrType.equals(i.getComponent().getClassName()))) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Starts the app as the launcher would, up to the compass screen, with an orientation sensor. */
    protected ActivityController<SuperCompassActivity> startCompass() {
        // The launcher path goes through LicenseActivity, and the next activity it starts supplies
        // the intent for the compass screen.
        Robolectric.buildActivity(LicenseActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<SuperCompassActivity> compass =
                Robolectric.buildActivity(SuperCompassActivity.class, next).create();
        // The orientation sensor and the enabled network provider are set up after create but
        // before start and resume run.
        ShadowSensorManager sensors = shadowOf((SensorManager) compass.get()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        shadowOf((LocationManager) compass.get().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return compass.start().resume().visible();
    }

    /** The sensor's reading of the heading, as the device delivers it. */
    protected static void turnTo(SuperCompassActivity activity, float heading) {
        SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The values are the heading, then 0 for the other two axes.
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] {heading, 0f, 0f})
                .setTimestamp(System.nanoTime()).build();
        shadowOf(manager).sendSensorEventToListeners(event);
    }

    /** A network location fix, as the device delivers it: a minute, the app's interval, after the last. */
    protected static void locate(SuperCompassActivity activity, double latitude, double longitude) {
        // The main looper's clock is moved on one minute before the fix, so the fix comes a full
        // interval after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Both wall time and elapsed realtime are set, so the fix looks current by either clock.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a bare package, so the app sees it as installed.
     */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * The title and text joined by " | ", for example "App X | Complete. Tap to install."; a
     * missing extra appears as null.
     */
    protected static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Presses the buttons under the root that show the text. */
    protected static void press(View root, String text) {
        // Only clickable TextViews, buttons among them, whose whole text equals the argument are
        // clicked, and the looper is idled after each click. A match stops the search inside that
        // view, but its siblings are still searched, so every matching view is pressed.
        if (root instanceof TextView && root.hasOnClickListeners()
                && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                press(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The newest notification whose texts contain the text, or null. */
    protected Notification notification(String text) {
        // The scan keeps the last match as the newest one; the result is null when nothing
        // matches.
        Notification found = null;
        for (Notification n : notifications()) {
            if (text(n).contains(text)) {
                found = n;
            }
        }
        return found;
    }

    /** The texts of every TextView under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Each view's own visibility flag is checked, and the children of a hidden ViewGroup are
        // still walked.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
