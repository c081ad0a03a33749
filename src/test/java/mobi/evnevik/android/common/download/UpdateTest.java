/*
 * Drives the app's update flow end to end against the test server and also unit-tests its smaller
 * parts. Most tests follow one path: `server.publish` sets the release the check will find,
 * starting the compass sends the check, and the answer becomes a toast or a prompt. Accepting the
 * prompt starts a download whose progress notification opens a `TCCtrlDlg`, and each step posts a
 * form to `/update`, which the tests read back through `awaitForm`. The remaining tests call
 * `AdInfoParser`, `CommPrompt` and `DownloadTask` directly, so their texts and statuses can be
 * checked without the network.
 */
package mobi.evnevik.android.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import mobi.evnevik.android.AppTestBase;
import mobi.evnevik.android.common.notify.TCCtrlDlg;
import mobi.evnevik.android.starcompass.SuperCompassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {
    /**
     * Package of the app under test. The update check reports it as `pname`, and `PACKAGE_ADDED`
     * for it is what ends the install flow.
     */
    private static final String PKG = "mobi.evnevik.android.starcompass";

    /** Starts the app with a newer release on the server, and waits for its prompt. */
    private AlertDialog offer(int status) {
        // Publishes 1.6 against the installed 1.5 that the check reports. The status chooses the
        // kind of offer: the decline test shows that status 1 lets the app continue and status 3
        // closes it.
        server.publish(PKG, "1.6", status);
        startCompass();
        await("the update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void upToDateShowsAToastAndReportsReceipt() {
        startCompass();
        // The receipt form (type 20481) is awaited before anything is asserted, so by then both
        // the check and its answer have completed.
        Map<String, String> received = awaitForm("/update", "ck_update_type", "20481");
        assertEquals("Current version is up to date.", ShadowToast.getTextOfLatestToast());
        // The check form (type 20480) is sent first and carries the app's identity and installed
        // version; `get(0)` reads the first such form the server received.
        Map<String, String> check = server.received("/update", "ck_update_type", "20480").get(0);
        assertEquals(PKG, check.get("pname"));
        assertEquals("1.5", check.get("version"));
        assertEquals("comm_v1_1", check.get("i_v"));
        // `r_id` must be all digits. `leavingTheAppReportsTheTimeOfUse` relies on the same id
        // coming back in the exit report.
        assertTrue(received.get("r_id").matches("\\d+"));
    }

    @Test
    public void acceptedOfferDownloadsInstallsAndReports() throws Exception {
        // Throttles the server to 16 KiB per second so the download is still running while the
        // progress notification is checked and tapped.
        server.bytesPerSecond = 16 * 1024;
        AlertDialog prompt = offer(3);
        assertEquals("New version 1.6", shadowOf(prompt).getTitle().toString());
        assertEquals("Star Compass 1.6 is out. Update now?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the click's toast has been posted before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Star Compass start downloading...", ShadowToast.getTextOfLatestToast());
        // Type 20482 records the user's answer to the prompt: `u_stat` is 1 on accept and -1 on
        // decline.
        assertEquals("1", awaitForm("/update", "ck_update_type", "20482").get("u_stat"));
        await("progress", () -> notification("App Star Compass | ") != null
                && notification("% downloaded") != null);
        // the cancel question, opened from the progress and left open
        notification("% downloaded").contentIntent.send();
        // The cancel dialog is built here and deliberately left open. The download keeps going
        // underneath it, and the dialog must close later when the install is detected.
        TCCtrlDlg ask = Robolectric.buildActivity(TCCtrlDlg.class,
                awaitActivity(TCCtrlDlg.class.getName())).setup().get();

        Intent installer = awaitActivity("application/vnd.android.package-archive");
        assertTrue(installer.getData().getPath().endsWith(".apk"));
        assertNotNull(notification("App Star Compass | Complete. Tap to install."));
        // Type 20483 records how the download ended. `d_complete` is 1 here, 0 after a failure and
        // -1 after a cancel.
        assertEquals("1", awaitForm("/update", "ck_update_type", "20483").get("d_complete"));

        // the install becomes known: the question closes, the time since the download is
        // reported, the app launched
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        // The 20484 report is awaited first, so the broadcast has been handled before the dialog,
        // notification and launch are checked.
        awaitForm("/update", "ck_update_type", "20484");
        assertTrue(ask.isFinishing());
        assertNull(notification("Complete"));
        awaitActivity("mobi.evnevik.android.starcompass.LicenseActivity");
    }

    @Test
    public void declineIsReportedAndAForcedOfferClosesTheApp() {
        server.publish(PKG, "1.6", 1);
        ActivityController<SuperCompassActivity> optional = startCompass();
        await("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("-1", awaitForm("/update", "ck_update_type", "20482").get("u_stat"));
        assertFalse(optional.get().isFinishing());

        // The first activity is torn down and the dialog shadow reset, so the await below waits
        // for the new prompt instead of finding the old one.
        optional.pause().stop().destroy();
        ShadowAlertDialog.reset();
        server.publish(PKG, "1.6", 3);
        SuperCompassActivity forced = startCompass().get();
        await("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining runs through the main looper before the activity finishes, so it must be idled
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forced.isFinishing());
    }

    @Test
    public void cancelFromTheProgressNotificationStopsTheDownload() throws Exception {
        server.bytesPerSecond = 16 * 1024;
        offer(1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("progress", () -> notification("% downloaded") != null);
        notification("% downloaded").contentIntent.send();
        Intent ask = awaitActivity(TCCtrlDlg.class.getName());
        // The `from` extra tells `TCCtrlDlg` which flow opened it. The update download uses
        // `ck4update`, while the ad flow in `NotifyAdTest` uses `notify` and `notify_query`.
        assertEquals("ck4update", ask.getStringExtra("from"));
        TCCtrlDlg dialog = Robolectric.buildActivity(TCCtrlDlg.class, ask).setup().get();
        // The dialog texts in order: title, question, then the two buttons. Here "Cancel" is the
        // button that stops the download and "Resume" keeps it going.
        assertEquals("[Cancel Download, Cancel downloading app Star Compass?, Resume, Cancel]",
                texts(dialog.getWindow().getDecorView()).toString());
        press(dialog.getWindow().getDecorView(), "Cancel");
        assertEquals("-1", awaitForm("/update", "ck_update_type", "20483").get("d_complete"));
        assertTrue(dialog.isFinishing());
        assertNull(notification("downloaded"));
    }

    @Test
    public void failedDownloadRetriesFromItsNotification() throws Exception {
        AlertDialog prompt = offer(1);
        // Taking the apk off the server makes the download fail. The bytes are kept so the retry
        // can put the file back.
        byte[] apk = server.files.remove(PKG + "-1.6.apk");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("the failure", () -> notification("App Star Compass | Failed. Tap to retry.") != null);
        assertEquals("0", awaitForm("/update", "ck_update_type", "20483").get("d_complete"));

        server.files.put(PKG + "-1.6.apk", apk);
        // Tapping the failure notification starts the download again, and it now completes because
        // the file is back.
        notification("Failed").contentIntent.send();
        await("the download", () -> notification("Complete. Tap to install.") != null);
    }

    @Test
    public void leavingTheAppReportsTheTimeOfUse() {
        ActivityController<SuperCompassActivity> compass = startCompass();
        Map<String, String> received = awaitForm("/update", "ck_update_type", "20481");
        compass.pause().stop().destroy();
        Map<String, String> exit = awaitForm("/update", "ck_update_type", "20485");
        // The exit report (type 20485) must reuse the `r_id` from the receipt and carry a numeric
        // `t_period`.
        assertEquals(received.get("r_id"), exit.get("r_id"));
        assertTrue(exit.get("t_period").matches("\\d+"));
    }

    @Test
    public void parserReadsEveryFieldByLocalName() throws Exception {
        // Every element has a namespace prefix and the text holds `&amp;` entities. The parser
        // must match on local names and receive decoded text.
        String xml = "<u:root xmlns:u=\"urn:update\"><u:r_stat>2</u:r_stat><u:r_id>7</u:r_id>"
                + "<u:txt>Faster &amp; lighter</u:txt><u:url>http://h/a?x=1&amp;y=2</u:url><u:adid>a1</u:adid>"
                + "<u:app>App</u:app><u:pkg>p.k</u:pkg><u:bar>Bar</u:bar><u:submitbtn>Yes</u:submitbtn>"
                + "<u:cancelbtn>No</u:cancelbtn><u:open_mode>3</u:open_mode><u:ad_req_dt>d</u:ad_req_dt></u:root>";
        AdInfoParser parser = new AdInfoParser();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespace awareness SAX does not fill in local names, so this setting is
        // required for the matching to be tested at all.
        factory.setNamespaceAware(true);
        factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), parser);
        AdInfo info = parser.getInfo();
        // `toString` lists the fields in its own fixed order, unlike the XML. `open_mode`, `r_id`
        // and `r_stat` appear under other keys.
        assertEquals("adid=a1\napp=App\npkg=p.k\nbar=Bar\ntxt=Faster & lighter\nsubmitbtn=Yes\ncancelbtn=No\n"
                + "url=http://h/a?x=1&y=2\nopenmode=3\nrid=7\nrstat=2\nad_req_dt=d\n", info.toString());
    }

    /**
     * Sends the broadcast a `CommPrompt` listens for, then idles the main looper so the receiver
     * has run before the caller asserts.
     */
    private void answer(String packageName, int type, String status) {
        Intent intent = new Intent("mobi.evnevik.android.receiver.COMN_ACTION");
        intent.putExtra("APP_ID", packageName);
        intent.putExtra("COMN_TYPE", type);
        intent.putExtra("r_stat", status);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptFollowsTheAnswersStatus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CommPrompt(activity);
        // None of these three answers may produce any effect: one is for another package, one has
        // type 2, and one has status "4".
        answer("other.app", 1, "0");
        answer(PKG, 2, "0");
        answer(PKG, 1, "4");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No service start also means no receipt report was requested.
        assertNull(shadowOf(app).getNextStartedService());
        answer(PKG, 1, "0");
        assertEquals("Current version is up to date.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog shadow is reset each round so every status must open its own dialog. Each of
        // these statuses also asks for a 20481 receipt.
        for (String status : new String[] {"1", "2", "3"}) {
            ShadowAlertDialog.reset();
            answer(PKG, 1, status);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(20481, shadowOf(app).getNextStartedService().getIntExtra("ck_update_type", 0));
        }
    }

    /**
     * For -200 the helper returns how many notifications are still posted, to check that the
     * notification was removed. For any other value it returns the content text and the ticker.
     */
    private static String progress(DownloadTask task, int value) {
        task.updateNotification(value);
        return value == -200 ? String.valueOf(shadowOf(task.notificationManager).size())
                : text(task.notification) + " / " + task.notification.tickerText;
    }

    @Test
    public void notificationTextsFollowTheProgress() {
        DownloadTask task = new DownloadTask(app, server.base + "/files/x.apk");
        // The package argument is padded with spaces. The last assertion shows `DownloadTask`
        // trims it to `p.k`.
        task.setDownloadInfo("1", "d", "Compass", " p.k ", "a");
        assertEquals("App Compass | 42% downloaded / Compass downloading...", progress(task, 42));
        assertEquals("App Compass | Failed. Tap to retry. / Compass downloading...", progress(task, -100));
        assertEquals("App Compass | Complete. Tap to install. / Compass downloading...", progress(task, 100));
        // The ticker stays "Compass downloading..." whatever the state. The notification ends with
        // only `FLAG_AUTO_CANCEL` set, so the user can dismiss it.
        assertEquals(Notification.FLAG_AUTO_CANCEL, task.notification.flags);
        assertEquals("0", progress(task, -200));
        assertEquals("p.k", task.packageName);
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseNotificationTexts() {
        DownloadTask task = new DownloadTask(app, server.base + "/files/x.apk");
        task.setDownloadInfo("1", "d", "指南针", "p.k", "a");
        // In Chinese the app name is inside the translated strings and the progress is written as
        // "已完成下载 42%".
        assertEquals("软件指南针正在下载... | 已完成下载 42% / 软件指南针正在下载...", progress(task, 42));
        assertEquals("软件指南针下载失败 | 点击可以重试 / 软件指南针正在下载...", progress(task, -100));
        assertEquals("软件指南针下载完成 | 点击可以进行安装 / 软件指南针正在下载...", progress(task, 100));
    }
}
