/*
 * Tests the ad-driven download through to install. It covers progress, finished and failed
 * notifications, the result forms, CancelDlg's resume and cancel, repeated banner clicks, and
 * DownloadTask's handler called directly. The server's bytesPerSecond slows the transfer so that
 * progress notifications can be seen, and its files map is edited to make a download fail.
 */
package mobi.evnevik.android.adsdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import mobi.evnevik.android.AppTestBase;
import mobi.evnevik.android.adsdk.AdDialog;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.common.download.DownloadTaskState;
import mobi.evnevik.android.starcompass.R;
import mobi.evnevik.android.starcompass.SuperCompassActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AdDownloadTest extends AppTestBase {

    /** Starts the app and presses its open ad's download button (NQ Mobile Vault, downloaded). */
    private void downloadFromOpenAd() {
        // Waits for any AdDialog instead of a new one, since each test here opens only one.
        startCompass();
        await("the open ad", () -> ShadowDialog.getLatestDialog() instanceof AdDialog);
        ShadowDialog.getLatestDialog().findViewById(1009).performClick();
    }

    private Map<String, String> awaitResult(String result) {
        // Download results are /ad forms keyed by result: the tests wait for 1 after a finish, 0
        // after a failure and -1 after a cancel.
        return awaitForm("/ad", "result", result);
    }

    @Test
    public void downloadShowsProgressInstallsAndReportsTheInstall() throws Exception {
        // 16 KiB per second keeps the download running long enough for percent notifications to
        // appear.
        server.bytesPerSecond = 16 * 1024;
        downloadFromOpenAd();
        await("progress", () -> notification("App NQ Mobile Vault | ") != null
                && notification("% downloaded") != null);
        // Once the download completes, the installer is started without a tap.
        awaitActivity("application/vnd.android.package-archive");
        assertNotNull(notification("App NQ Mobile Vault | Complete. Tap to install."));
        Map<String, String> done = awaitResult("1");
        assertEquals("200001 c200001 REQUEST_TYPE_AD_DN_FINISH", done.get("chid") + " "
                + done.get("tvcid") + " " + done.get("type"));

        // Tapping the Complete notification starts the installer again.
        notification("Complete").contentIntent.send();
        awaitActivity("application/vnd.android.package-archive");
        // the installer adds the app
        ComponentName main = new ComponentName("com.netqin.ps", "com.netqin.ps.Main");
        // The installed app gets a launcher activity and the package-added broadcast is sent. The
        // test then expects the install form, the Complete notification gone, and the app
        // launched.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.netqin.ps")));
        awaitForm("/ad", "type", "REQUEST_TYPE_AD_INSTALL_FINISH");
        assertNull(notification("Complete"));
        awaitActivity("com.netqin.ps.Main");
    }

    @Test
    public void cancelDialogCancelsOrResumes() throws Exception {
        server.bytesPerSecond = 16 * 1024;
        downloadFromOpenAd();
        await("progress", () -> notification("% downloaded") != null);
        // Tapping the progress notification opens CancelDlg: Resume only closes it, while Cancel
        // posts result -1 and removes the notification.
        notification("% downloaded").contentIntent.send();
        Intent ask = awaitActivity(CancelDlg.class.getName());
        CancelDlg resume = Robolectric.buildActivity(CancelDlg.class, ask).setup().get();
        View screen = resume.getWindow().getDecorView();
        assertEquals("[Cancel Download, Cancel downloading app NQ Mobile Vault?, Resume, Cancel]",
                texts(screen).toString());
        press(screen, "Resume");
        assertTrue(resume.isFinishing());

        notification("% downloaded").contentIntent.send();
        CancelDlg cancel = Robolectric.buildActivity(CancelDlg.class,
                awaitActivity(CancelDlg.class.getName())).setup().get();
        press(cancel.getWindow().getDecorView(), "Cancel");
        awaitResult("-1");
        assertNull(notification("downloaded"));
    }

    @Test
    public void failedDownloadRetriesFromItsNotification() throws Exception {
        // Removing the file from the server makes the download fail; putting the same bytes back
        // lets the retry from the Failed notification complete.
        byte[] apk = server.files.remove("ad/u200001");
        downloadFromOpenAd();
        await("the failure", () -> notification("App NQ Mobile Vault | Failed. Tap to retry.") != null);
        awaitResult("0");
        server.files.put("ad/u200001", apk);
        notification("Failed").contentIntent.send();
        await("the download", () -> notification("Complete. Tap to install.") != null);
    }

    @Test
    public void secondBannerClickSaysTheDownloadRunsOrIsDone() {
        // A second click during the download shows the in-progress toast. A click after the finish
        // asks through an AlertDialog, whose positive button starts the installer.
        server.bytesPerSecond = 64 * 1024;
        SuperCompassActivity activity = startCompass().get();
        ViewGroup ads = (ViewGroup) activity.findViewById(R.id.adsLayout);
        await("the banner", () -> ads.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The action view is three levels down: the banner's first child, that child's third
        // child, then that view's first child.
        View action = ((ViewGroup) ((ViewGroup) ((ViewGroup) ads.getChildAt(0)).getChildAt(0))
                .getChildAt(2)).getChildAt(0);
        action.performClick();
        action.performClick();
        assertEquals("NQ Mobile Vault is in downloading...", ShadowToast.getTextOfLatestToast());
        awaitResult("1");
        action.performClick();
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NQ Mobile Vault is already downloaded. Install it now?",
                shadowOf(install).getMessage().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitActivity("application/vnd.android.package-archive");
    }

    /**
     * Feeds one value straight to the task's handler. For -200 it returns how many notifications
     * remain; for any other value it returns the notification text and the task state.
     */
    private static String progress(DownloadTask task, int value) {
        task.handler.handleMessage(task.handler.obtainMessage(value));
        return value == -200 ? String.valueOf(shadowOf(task.notificationManager).size())
                : text(task.notification) + " / " + task.state;
    }

    @Test
    public void notificationFollowsEachProgressValueAndTasksAreFoundByUrl() {
        String url = server.base + "/files/ad/u200002?src=adsdk";
        DownloadTask task = new DownloadTask(app, url, AdType.AD_TYPE_BANNER);
        // The package name is passed with spaces around it and comes out trimmed.
        task.setReportInfo("1", "200002", "c200002", "d", "NQ Mobile Antivirus", " com.nqmobile.antivirus20 ");
        task.state = DownloadTaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
        // 7 shows as a percent, -100 marks the task failed, 100 finished, and -200 leaves no
        // notifications.
        assertEquals("App NQ Mobile Antivirus | 7% downloaded / DOWNLOAD_TASK_STATE_PROCEEDING", progress(task, 7));
        assertEquals("App NQ Mobile Antivirus | Failed. Tap to retry. / DOWNLOAD_TASK_STATE_FAILED", progress(task, -100));
        assertEquals("App NQ Mobile Antivirus | Complete. Tap to install. / DOWNLOAD_TASK_STATE_FINISHED", progress(task, 100));
        assertEquals("0", progress(task, -200));
        assertEquals("com.nqmobile.antivirus20", task.packageName);

        // findTask matches by the task's URL, so another URL finds nothing.
        DownloadTaskManager manager = new DownloadTaskManager(null);
        manager.addTask(task);
        assertEquals(task, manager.findTask(url));
        assertNull(manager.findTask(server.base + "/files/ad/u200001?src=adsdk"));
    }
}
