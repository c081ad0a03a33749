/*
 * Tests the ad flow that `CommService` runs after the start-up check. Each test posts a type code
 * to the service, then follows the `/notify` forms, notifications and started activities through
 * `AppTestBase` helpers. The daily test also checks the notify state kept in `AppConfigManager`.
 * How the ad opens depends on `server.notifyOpenMode`: a browser page, a market listing, or a
 * download confirmed in `TCCtrlDlg`. The remaining tests call
 * `CommRequestThread.parseNotifyAnswer` and `CommService.handler` directly to check their input
 * rules.
 */
package mobi.evnevik.android.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mobi.evnevik.android.AppTestBase;
import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;
import mobi.evnevik.android.common.notify.TCCtrlDlg;
import mobi.evnevik.android.common.notify.exception.NotifyException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

public class NotifyAdTest extends AppTestBase {

    private void request(int type) {
        // Starts `CommService` with the given `ck_update_type`, the same way the app itself asks
        // it for work.
        app.startService(new Intent(app, CommService.class).putExtra("ck_update_type", type));
    }

    /** The start-up check, which asks for the day's ad, up to the ad's notification. */
    private Notification dailyAd() {
        request(20480);
        // The start-up check (type 20480) leads to an ad request (type 28675), and the answer is
        // posted as this notification.
        await("the ad notification", () -> notification("Sound Meter | Tap to get Sound Meter, free") != null);
        return notification("Sound Meter | Tap to get Sound Meter, free");
    }

    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        // The started activity is captured inside the condition because `getNextStartedActivity`
        // takes the intent off the queue as it reads it.
        await("an activity", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private TCCtrlDlg control(String from) throws Exception {
        Intent intent = awaitActivity(TCCtrlDlg.class.getName());
        assertEquals(from, intent.getStringExtra("from"));
        // The intent's `from` extra is checked before the dialog is built, so a dialog opened by
        // the wrong flow fails here.
        return Robolectric.buildActivity(TCCtrlDlg.class, intent).setup().get();
    }

    @Test
    public void dailyRequestShowsTheAdOnceADay() {
        Notification ad = dailyAd();
        assertEquals("Measure the noise around you", ad.tickerText.toString());
        Map<String, String> asked = server.received("/notify", "ck_update_type", "28675").get(0);
        assertEquals("1", asked.get("period"));
        // `conf` is an XML list of the installed apps. The asserts pin its `googleplay` flag and
        // that the app's own package is included.
        assertTrue(asked.get("conf").contains("<googleplay>0</googleplay><apps><app>"));
        assertTrue(asked.get("conf").contains("<pkg>mobi.evnevik.android.starcompass</pkg>"));
        assertEquals("notify-soundmeter", awaitForm("/notify", "ck_update_type", "28676").get("adid"));
        // Showing the ad is reported as type 28676 with the ad's id. Afterwards the notify state
        // reads 8.
        assertEquals(8, AppConfigManager.getNotifyState(app));

        // later that day: the check does not ask again, nor does a request past the state
        request(20480);
        // The second check still reaches `/update`. Awaiting that form proves the check ran, even
        // though it sent no new ad request.
        awaitForm("/update", "ck_update_type", "20480");
        request(28675);
        runServices();
        // A direct ad request after the daily ad moves the state from 8 to 10. The server still
        // counts only one 28675 ask, so no second ad was fetched.
        assertEquals(10, AppConfigManager.getNotifyState(app));
        assertEquals(1, server.received("/notify", "ck_update_type", "28675").size());
    }

    @Test
    public void withoutACardTheDayStillAsksAndShowsTheAd() {
        // With external storage removed, the request reports `sdcard_avilable` as "false" and
        // leaves out `conf` entirely. The ad is still shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startCompass();
        Map<String, String> asked = awaitForm("/notify", "ck_update_type", "28675");
        assertEquals("false", asked.get("sdcard_avilable"));
        assertNull(asked.get("conf"));
        await("the ad notification", () -> notification("Sound Meter | Tap to get Sound Meter, free") != null);
        assertEquals(8, AppConfigManager.getNotifyState(app));
    }

    @Test
    public void aPackageWithoutAVersionNameStillSendsItsConf() {
        // A null `versionName` must come out as an empty `version` element, not break building
        // `conf`.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
        request(20480);
        Map<String, String> asked = awaitForm("/notify", "ck_update_type", "28675");
        assertTrue(asked.get("conf").contains("<version></version><pkg>mobi.evnevik.android.starcompass</pkg>"));
    }

    @Test
    public void aRestartWithoutItsIntentDoesNothing() {
        // the system restarts the sticky service with no intent
        Robolectric.buildService(CommService.class).create().get().onStartCommand(null, 0, 1);
        // The main looper is drained so that any work the null-intent start had queued would have
        // run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapOpensThePageInTheBrowser() throws Exception {
        // Open mode "2" sends a tap to the browser at the ad's page.
        server.notifyOpenMode = "2";
        dailyAd().contentIntent.send();
        Intent page = nextActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.base + "/pages/soundmeter", page.getDataString());
        // Every tap is reported as type 28677 with the ad's id, whatever the open mode.
        assertEquals("notify-soundmeter", awaitForm("/notify", "ck_update_type", "28677").get("adid"));
    }

    @Test
    public void marketAdOpensOnlyInAnInstalledMarket() throws Exception {
        server.notifyOpenMode = "3";
        Notification ad = dailyAd();
        ad.contentIntent.send();
        awaitForm("/notify", "ck_update_type", "28677");
        // With no market app installed, the tap is still reported but nothing is opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        install("com.android.vending");
        ad.contentIntent.send();
        // Waiting for a second 28677 confirms the second tap was handled before its activity is
        // read.
        await("a second click", () -> server.received("/notify", "ck_update_type", "28677").size() == 2);
        Intent market = nextActivity();
        assertEquals("com.android.vending", market.getPackage());
        // The market intent is bound to the market's package and opens the details page for the
        // advertised app.
        assertEquals("market://details?id=mobi.evnevik.android.soundmeter", market.getDataString());
    }

    @Test
    public void downloadAdAsksThenDownloadsAndInstalls() throws Exception {
        dailyAd().contentIntent.send();
        // With the default open mode, the tap first asks `TCCtrlDlg` to confirm the download
        // (`from` is `notify_query`).
        TCCtrlDlg ask = control("notify_query");
        assertEquals("[Download, Download app Sound Meter?, No, Download]",
                texts(ask.getWindow().getDecorView()).toString());
        press(ask.getWindow().getDecorView(), "Download");
        await("the download", () -> notification("App Sound Meter | Complete. Tap to install.") != null);
        Intent installer = awaitActivity("application/vnd.android.package-archive");
        // The apk is written under `EvneVik/download`, named after the file on the server.
        assertTrue(installer.getDataString().endsWith("/EvneVik/download/soundmeter.apk"));
        // Type 28678 records how the ad download ended, with the same `d_complete` values as the
        // update flow: 1, 0 or -1.
        assertEquals("1", awaitForm("/notify", "ck_update_type", "28678").get("d_complete"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void cancelFromTheProgressNotificationStopsTheDownload() throws Exception {
        // Runs in Chinese, so the notification and dialog texts matched here are the localised
        // ones. The throttle keeps the download running long enough to cancel.
        server.bytesPerSecond = 16 * 1024;
        dailyAd().contentIntent.send();
        press(control("notify_query").getWindow().getDecorView(), "下载");
        await("progress", () -> notification("Sound Meter正在下载... | 已完成下载") != null);
        notification("正在下载").contentIntent.send();
        TCCtrlDlg ask = control("notify");
        // The button that stops the download is "取消下载"; "继续下载" continues it.
        assertEquals("[取消, Sound Meter正在下载是否取消？, 继续下载, 取消下载]",
                texts(ask.getWindow().getDecorView()).toString());
        press(ask.getWindow().getDecorView(), "取消下载");
        assertEquals("-1", awaitForm("/notify", "ck_update_type", "28678").get("d_complete"));
        assertNull(notification("正在下载"));
    }

    @Test
    public void failedDownloadResumesFromItsNotification() throws Exception {
        byte[] apk = server.files.remove("soundmeter.apk");
        dailyAd().contentIntent.send();
        press(control("notify_query").getWindow().getDecorView(), "Download");
        await("the failure", () -> notification("App Sound Meter | Failed. Tap to retry.") != null);
        Map<String, String> failed = awaitForm("/notify", "ck_update_type", "28678");
        assertEquals("0", failed.get("d_complete"));
        // A failed ad download also reports the exception, and `msg` names `FileNotFoundException`
        // for the missing file.
        assertTrue(failed.get("msg").contains("FileNotFoundException"));

        server.files.put("soundmeter.apk", apk);
        notification("Failed").contentIntent.send();
        await("the download", () -> notification("Complete. Tap to install.") != null);
    }

    @Test
    public void answersAreReadByElementAndMalformedOnesRefused() throws Exception {
        AdResponse response = new AdResponse();
        Ad ad = new Ad();
        // `show_mode` holds nested `mode` and `strategy` elements, and they land in the response,
        // not the ad. The `&amp;` inside `url` is decoded.
        CommRequestThread.parseNotifyAnswer(stream("<root><r_stat>1</r_stat><r_id>9</r_id>"
                + "<ad_req_dt>d</ad_req_dt><show_mode><mode>2</mode><strategy>s</strategy></show_mode>"
                + "<adid>a</adid><title>T</title><bar>B</bar><txt>X</txt><pkg>p</pkg><app>N</app>"
                + "<url>http://h/?a=1&amp;b=2</url><open_mode>3</open_mode></root>"), response, ad);
        assertEquals("1 9 d 2 s", response.getRstat() + " " + response.getRid() + " "
                + response.getAdReqDt() + " " + response.getShowModeMode() + " " + response.getShowModeStrategy());
        assertEquals("a T B X p N http://h/?a=1&b=2 3", ad.getAdid() + " " + ad.getTitle() + " "
                + ad.getBar() + " " + ad.getTxt() + " " + ad.getPkg() + " " + ad.getApp() + " "
                + ad.getUrl() + " " + ad.getOpenMode());
        // The first answer is not well-formed XML. The second is well-formed but has no `r_stat`.
        // Both must raise `NotifyException` rather than return a partial result.
        for (String bad : new String[] {"<root><r_stat>1</r_stat>", "<root><r_id>9</r_id></root>"}) {
            try {
                CommRequestThread.parseNotifyAnswer(stream(bad), new AdResponse(), new Ad());
                fail("accepted " + bad);
            } catch (NotifyException expected) {
            }
        }
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void handlerTakesOnlyItsServicesCodes() {
        // The request creates the service and runs it, so `CommService.handler` and `getServiceId`
        // refer to a live service.
        request(28690);
        runServices();
        // The message's `arg2` must equal the current service id. Here it is one higher, so the
        // message is ignored and no notification appears.
        CommService.handler.obtainMessage(42, 0, CommService.getServiceId() + 1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        CommService.handler.obtainMessage(-300, 0, CommService.getServiceId()).sendToTarget();
        // With the right id, code -300 is reported as a 28678 form with `d_complete` 2.
        assertEquals("28678", awaitForm("/notify", "d_complete", "2").get("ck_update_type"));
        CommService.handler.obtainMessage(-400, 0, CommService.getServiceId()).sendToTarget();
        // Code -400 gives `d_complete` 3 in the same way.
        awaitForm("/notify", "d_complete", "3");
    }
}
