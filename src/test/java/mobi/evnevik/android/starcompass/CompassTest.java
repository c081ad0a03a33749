/*
 * Tests the compass screens: the agreement, the dial, sensor accuracy, location and address texts,
 * menus, About, and leaving with Back. Most tests start `SuperCompassActivity` through
 * `AppTestBase`, feed it input with `turnTo`, `locate` or sensor listener calls, and read views or
 * the static `latitudeText`, `longitudeText` and `countryName` fields. Some call package-visible
 * members directly, such as `updateDirection`, `parseGeocodeResponse` and `accuracyDialog`, to pin
 * edge cases without going through sensors or the network. The settings read through `settings()`
 * carry both the agreement flag and `SetVibrate`, so tests that change them clear or set those
 * keys themselves.
 */
package mobi.evnevik.android.starcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import mobi.evnevik.android.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CompassTest extends AppTestBase {

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static void idle() {
        // Runs pending main-looper work such as dialog clicks and activity starts, so their
        // results can be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseFirstStartAsksForTheAgreement() {
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(agreement.isShowing());
        assertEquals("用户协议", shadowOf(agreement).getTitle().toString());
        View agree = agreement.getButton(AlertDialog.BUTTON_POSITIVE);
        // The checkbox controls the agree button: it starts checked with the button enabled, and
        // unchecking it disables the button.
        CheckBox box = (CheckBox) agreement.findViewById(R.id.EnhancedCheck);
        assertTrue(box.isChecked() && agree.isEnabled());
        box.setChecked(false);
        assertFalse(agree.isEnabled());
        box.setChecked(true);

        // Declining opens an error dialog. Its negative button returns to the agreement, which
        // stays open, and consent is not stored.
        agreement.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("错误", shadowOf(error).getTitle().toString());
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(agreement.isShowing());
        assertFalse(settings().getBoolean("userAgreementAgree", false));

        // Agreeing stores `userAgreementAgree`, starts the compass and finishes `LicenseActivity`.
        agree.performClick();
        idle();
        assertTrue(settings().getBoolean("userAgreementAgree", false));
        assertEquals(SuperCompassActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(license.isFinishing());

        // after consent the compass opens directly
        Robolectric.buildActivity(LicenseActivity.class).setup();
        assertEquals(SuperCompassActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Back on the agreement leaves without consent; another locale never asks
        settings().edit().clear().commit();
        LicenseActivity again = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idle();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Under `Locale.US` the compass starts straight away, although the settings no longer hold
        // consent.
        Locale.setDefault(Locale.US);
        Robolectric.buildActivity(LicenseActivity.class).setup();
        assertEquals(SuperCompassActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void readingTurnsTheDialAndShowsDegreesAndDirection() {
        SuperCompassActivity activity = startCompass().get();
        turnTo(activity, 92.4f);
        // The raw reading is stored unchanged, and the degree text is the whole-number part: 92.4
        // shows as "92°".
        assertEquals(92.4f, activity.orientationValues[0], 0f);
        assertEquals("92°", text(activity.findViewById(R.id.degrees)));
        assertEquals("East", text(activity.findViewById(R.id.directionText)));
    }

    @Test
    public void accuracyChangesShowTheirTextPopupAndVibration() {
        SuperCompassActivity activity = startCompass().get();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Accuracy changes are sent straight to the activity's registered listener, so no real
        // sensor events are needed.
        SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
        Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        TextView status = (TextView) activity.findViewById(R.id.status_view);
        ImageView image = (ImageView) activity.findViewById(R.id.image);

        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals("heading unreliable", status.getText().toString());
        // Each accuracy level sets its own text, an exact ARGB text colour and a dial image. An
        // unreliable heading also opens the popup and vibrates for 500 ms.
        assertEquals(0xFFFF5A4F, status.getCurrentTextColor());
        assertEquals(R.drawable.compass_img_bad, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(activity.accuracyDialog.isShowing());
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500L, shadowOf(vibrator).getMilliseconds());

        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals("heading accuracy low", status.getText().toString());
        assertEquals(0xFFFFC107, status.getCurrentTextColor());

        // The vibrator is cancelled first so the later check shows that regaining high accuracy
        // starts a new vibration. High accuracy also hides the popup.
        vibrator.cancel();
        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals("heading accurate", status.getText().toString());
        assertEquals(0xFF4CD964, status.getCurrentTextColor());
        assertEquals(R.drawable.compass_img_good, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(activity.accuracyDialog.isShowing());
        assertTrue(shadowOf(vibrator).isVibrating());

        // with SetVibrate off the popup still shows, without vibration
        settings().edit().putBoolean("SetVibrate", false).commit();
        vibrator.cancel();
        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertTrue(activity.accuracyDialog.isShowing());
        // `SetVibrate` turned off stops only the vibration, not the popup.
        assertFalse(shadowOf(vibrator).isVibrating());

        // closed while the heading is off, the popup stays away until the heading is accurate again
        activity.accuracyDialog.findViewById(R.id.DialogCloseButton).performClick();
        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertFalse(activity.accuracyDialog.isShowing());
        // A high-accuracy reading clears the closed state, so the next unreliable reading shows
        // the popup again.
        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        listener.onAccuracyChanged(sensor, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertTrue(activity.accuracyDialog.isShowing());
    }

    @Test
    public void networkFixShowsSignedCoordinatesAndHemisphereTexts() {
        SuperCompassActivity activity = startCompass().get();
        locate(activity, -33.8568, 151.2153);
        // Coordinates are shown longitude first with two decimals, and the signs are kept:
        // 151.2153 rounds to 151.22 and -33.8568 to -33.86.
        assertEquals("151.22°,-33.86°", text(activity.findViewById(R.id.text_view)));
        assertEquals("South latitude -33.86°", SuperCompassActivity.latitudeText);
        assertEquals("East longitude 151.22°", SuperCompassActivity.longitudeText);
    }

    @Test
    public void withoutNetworkProviderTheAddressIsUnavailable() {
        ActivityController<SuperCompassActivity> compass = startCompass();
        // The provider is switched off while the activity is paused, so the change is seen when it
        // resumes.
        compass.pause();
        shadowOf((LocationManager) compass.get().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        compass.resume();
        assertEquals("unavailable", text(compass.get().findViewById(R.id.address_text)));
        assertEquals("unavailable", SuperCompassActivity.latitudeText);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void fixAddressIsLookedUpOnTheGeocoder() {
        SuperCompassActivity activity = startCompass().get();
        locate(activity, 40.7579, -73.9857);
        TextView address = (TextView) activity.findViewById(R.id.address_text);
        await("the address", () -> address.getText().length() > 0);
        assertEquals("纽约曼哈顿第七大道1501号", address.getText().toString());
        // The geocoder request carries the locale's language, here `zh`.
        assertEquals("zh", server.received("/geocode/json").get(0).get("language"));
    }

    @Test
    public void settingsButtonShowsTheInfoPopup() {
        SuperCompassActivity activity = startCompass().get();
        View button = activity.findViewById(R.id.settingsButton);
        button.performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // Before any location fix the info popup shows only this message.
        assertEquals("No location yet: compass details are not available.",
                text(info.findViewById(R.id.infoMessage)));
        info.dismiss();

        locate(activity, 51.5007, -0.1246);
        TextView address = (TextView) activity.findViewById(R.id.address_text);
        await("the address", () -> address.getText().length() > 0);
        button.performClick();
        // The same dialog object is shown again, and it now holds the fix's texts.
        assertTrue(info.isShowing());
        assertEquals("North latitude 51.50°", text(info.findViewById(R.id.infoHeading)));
        assertEquals("West longitude -0.12°", text(info.findViewById(R.id.infoMagHeadingValue)));
        assertEquals("United Kingdom\nLondon", text(info.findViewById(R.id.infoDetails)));
        assertEquals("Westminster Bridge Street 1", text(info.findViewById(R.id.infoAzimuth)));
        // Latitude, longitude, country with city, and street appear in the `infoHeading`,
        // `infoMagHeadingValue`, `infoDetails` and `infoAzimuth` views. Once the details are
        // there, the message is hidden.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.infoMessage).getVisibility());
    }

    @Test
    public void optionsMenuOpensTheAccuracyPopupAndTheSettings() {
        SuperCompassActivity activity = startCompass().get();
        // Menu item 1 opens the accuracy popup and item 2 starts `SettingActivity`.
        shadowOf(activity).clickMenuItem(1);
        assertTrue(activity.accuracyDialog.isShowing());
        shadowOf(activity).clickMenuItem(2);
        Intent settingsIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup().get();
        CheckBoxPreference vibrate = (CheckBoxPreference) screen.findPreference("SetVibrate");
        // `SetVibrate` starts checked, and unchecking it on the screen writes false to the shared
        // settings.
        assertTrue(vibrate.isChecked());
        vibrate.setChecked(false);
        assertFalse(settings().getBoolean("SetVibrate", true));
    }

    @Test
    public void menuButtonOpensAboutAndItsPages() {
        SuperCompassActivity activity = startCompass().get();
        activity.findViewById(R.id.menuButton).performClick();
        Intent aboutIntent = shadowOf(app).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, aboutIntent).setup().get();
        // Outside the Chinese locale the agreement link in About is hidden.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.AgreementlView).getVisibility());

        about.findViewById(R.id.firstPartner).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        about.findViewById(R.id.secondPartner).performClick();
        // The first and second partner entries open the same URI, which the asserts below identify
        // as the feedback page.
        assertEquals(feedback.getData(), shadowOf(app).getNextStartedActivity().getData());
        about.findViewById(R.id.thirdPartner).performClick();
        Intent more = shadowOf(app).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertTrue(feedback.getDataString().startsWith("http://enfeedback.apps.example/feedback_v1_2/en?"));
        assertEquals("feedback_v1_2", feedback.getData().getQueryParameter("i_v"));
        assertTrue(more.getDataString().startsWith("http://enmore.apps.example/more_v1_2/en?"));
        assertEquals("mobi.evnevik.android.starcompass", more.getData().getQueryParameter("pname"));
        // The "more" page URI carries the app's package and its installed version 1.5.
        assertEquals("1.5", more.getData().getQueryParameter("version"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseAboutShowsTheAgreementLink() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals(View.VISIBLE, about.findViewById(R.id.AgreementlView).getVisibility());
        about.findViewById(R.id.thirdPartner).performClick();
        // The Chinese locale switches to the `cn` host and path, and shows the agreement link.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString()
                .startsWith("http://cnmore.apps.example/more_v1_2/cn?"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        SuperCompassActivity activity = startCompass().get();
        pressBack(activity);
        // The first Back only shows a toast. The second press follows at once, and it finishes the
        // activity.
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(SuperCompassActivity activity) {
        // Both a down and an up event are sent, as a real key press would produce.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void directionBandsKeepTheirEdges() {
        SuperCompassActivity activity = startCompass().get();
        TextView direction = (TextView) activity.findViewById(R.id.directionText);
        // each value is more than 2 degrees from the one before, so each is applied
        float[] headings = {45, 0, 90, 135, 180, 200, 270, 300, 356, 175, 186, 264, 267, 2};
        String[] words = {"Northeast", "North", "East", "Southeast", "South", "Southwest", "West",
            "Northwest", "North", "North", "Southwest", "Southwest", "West", "North"};
        for (int i = 0; i < headings.length; i++) {
            activity.updateDirection(headings[i]);
            assertEquals("heading " + headings[i], words[i], direction.getText().toString());
        }
        // a change of 2 degrees or less is ignored
        activity.updateDirection(3.5f);
        // The last applied heading was 2, and 3.5 differs from it by only 1.5, so the degree text
        // still reads "2°".
        assertEquals("2°", text(activity.findViewById(R.id.degrees)));
    }

    @Test
    public void hemisphereWordsFollowTheQuadrant() {
        SuperCompassActivity activity = startCompass().get();
        double[][] fixes = {{39.9, 116.4}, {-34.6, -58.38}, {40.76, -73.99}};
        String[][] words = {{"North latitude 39.90°", "East longitude 116.40°"},
            {"South latitude -34.60°", "West longitude -58.38°"},
            {"North latitude 40.76°", "West longitude -73.99°"}};
        for (int i = 0; i < fixes.length; i++) {
            locate(activity, fixes[i][0], fixes[i][1]);
            assertEquals(words[i][0], SuperCompassActivity.latitudeText);
            assertEquals(words[i][1], SuperCompassActivity.longitudeText);
        }
        // on the equator no quadrant matches: the raw values and the last coordinates stay
        locate(activity, 0.0, 10.0);
        assertEquals("0.0", SuperCompassActivity.latitudeText);
        // The coordinate text still shows the previous fix's longitude and latitude.
        assertEquals("-73.99°,40.76°", text(activity.findViewById(R.id.text_view)));
    }

    @Test
    public void geocodeAnswersAreParsedByTheirComponentTypes() {
        SuperCompassActivity activity = startCompass().get();
        TextView address = (TextView) activity.findViewById(R.id.address_text);
        // Only the first result is read. Its components are joined as locality, sublocality, route
        // and a street number, and the country is matched only when its types list it first.
        activity.parseGeocodeResponse("{\"results\":[{\"address_components\":["
                + "{\"long_name\":\"Paris\",\"types\":[\"locality\",\"political\"]},"
                + "{\"long_name\":\"Louvre\",\"types\":[\"sublocality\",\"political\"]},"
                + "{\"long_name\":\"Rue de Rivoli\",\"types\":[\"route\"]},"
                + "{\"long_name\":\"France\",\"types\":[\"political\",\"country\"]}]},"
                + "{\"address_components\":[{\"long_name\":\"Lyon\",\"types\":[\"locality\",\"political\"]}]}]}");
        // no street number: a space; the second result and the reordered types are not read
        assertEquals("ParisLouvreRue de Rivoli ", address.getText().toString());
        // France lists "political" before "country", so `countryName` stays empty.
        assertEquals("", SuperCompassActivity.countryName);
        // a place without a district or road shows neither, nor the last place's
        activity.parseGeocodeResponse("{\"results\":[{\"address_components\":["
                + "{\"long_name\":\"Lyon\",\"types\":[\"locality\",\"political\"]}]}]}");
        // The earlier sublocality and road are not carried over, and the missing street number
        // again leaves one trailing space.
        assertEquals("Lyon ", address.getText().toString());
        // an answer that is not JSON changes nothing
        activity.parseGeocodeResponse("<html>error</html>");
        assertEquals("Lyon ", address.getText().toString());
    }
}
