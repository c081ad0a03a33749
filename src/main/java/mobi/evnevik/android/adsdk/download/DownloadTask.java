/*
 * Drives one ad-linked APK download. It owns a DownloadThread whose progress messages go to a
 * TaskHandler on the main looper, which updates a notification. It also registers per-task
 * broadcast receivers for cancel request, cancel, retry and install. Each broadcast carries the
 * random taskId twice: as a category, which keeps filters and PendingIntents separate per task,
 * and as an extra, which the receivers compare. After start and progress updates, the task ends in
 * completion (install prompt, then a package-added receiver), failure (retry notification) or a
 * tap that opens CancelDlg and may lead to cancel. Every outcome is reported through an
 * AdRequestThread carrying the seconds elapsed since start.
 */
package mobi.evnevik.android.adsdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.RequestType;
import mobi.evnevik.android.common.download.DownloadTaskState;
import mobi.evnevik.android.common.download.DownloadThread;

/**
 * 下载任务，内置文件下载thread，收集上报下载结果，管理notification，支持取消、重试、安装
 */
public final class DownloadTask {
    Context context;
    String taskKey;

    /**
     * elapsedRealtime at the moment the thread was started; reportResult and reportInstallResult
     * measure from here.
     */
    long startTime;
    String adSlotId;
    String adId;
    String campaignId;
    String trackingCode;
    String appName;
    String packageName;
    AdType adItem;

    /**
     * TaskHandler bound to the main looper, so notification and activity work set off by the
     * thread or the receivers runs on the UI thread.
     */
    Handler handler;
    NotificationManager notificationManager;
    Notification notification;
    boolean useEnglish = true;
    /**
     * Supplies the English notification pieces that TaskHandler joins with appName.
     */
    DownloadTexts texts = new EnglishDownloadTexts();

    /**
     * Drawn once per task in 0..999999; it serves as the notification id, the broadcast category
     * and extra, and the APK file name.
     */
    int taskId;
    DownloadThread downloadThread;

    /**
     * 使用context构造得到下载任务
     * @param ctx ctx
     * @param key key
     * @param item item
     */
    public DownloadTask(final Context ctx, final String key,
            final AdType item) {
        this.context = ctx;
        this.taskKey = key;
        this.adItem = item;
        this.handler = new TaskHandler(this, Looper.getMainLooper());
        // random task id, also used as apk file name
        taskId = new Random(System.currentTimeMillis()).nextInt(1000000);
        // The thread gets the handler so its messages reach TaskHandler, and it gets the file name
        // derived from taskId, which is why taskId is set first.
        downloadThread = new DownloadThread(context, handler, taskKey,
                getApkFileName());
        state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
        cancelRequestReceiver = new CancelRequestReceiver(this);
        cancelReceiver = new CancelReceiver(this);
        installReceiver = new InstallReceiver(this);
        packageReceiver = new PackageAddedReceiver(this);
        retryReceiver = new RetryReceiver(this);

    }

    private CancelRequestReceiver cancelRequestReceiver;
    private CancelReceiver cancelReceiver;
    private InstallReceiver installReceiver;
    private PackageAddedReceiver packageReceiver;
    private RetryReceiver retryReceiver;

    /**
     * @param ctx ctx
     * @return PendingIntent
     */
    PendingIntent cancelRequestIntent(final Context ctx) {
        // Click action of the in-progress notification. FLAG_UPDATE_CURRENT lets the repeated
        // progress updates share one PendingIntent, and the taskId category keeps it from matching
        // another task's otherwise equal intent with request code 0.
        Intent in = new Intent();
        in.setAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL_REQ");
        in.addCategory(String.valueOf(taskId));
        in.putExtra("download_task_id", taskId);
        PendingIntent pi =
            PendingIntent.getBroadcast(ctx.getApplicationContext(),
                0, in, PendingIntent.FLAG_UPDATE_CURRENT);
        return pi;
    }

    /**
     * Sends a download-finished report with whole seconds since start, truncated; e.g. started at
     * 10000 ms and now 75500 ms gives "65". Callers pass "1" for success, "0" for failure and "-1"
     * for cancel.
     */
    void reportResult(final String rv) {
        long now = SystemClock.elapsedRealtime();
        long delay = (now - startTime) / 1000;

        String dn = delay + "";
        // 上报 下载反馈
        AdRequestThread dnt = new AdRequestThread(context, adItem,
                RequestType.REQUEST_TYPE_AD_DN_FINISH, null);
        dnt.setRequestParams(dn, adId, campaignId, adSlotId, trackingCode, rv,
                null).start();
    }

    /**
     * @param ctx ctx
     * @return PendingIntent
     */
    final PendingIntent retryIntent(final Context ctx) {
        // Click action of the failure notification; the broadcast reaches RetryReceiver once
        // registerRetry has run.
        Intent in = new Intent();
        in.setAction("mobi.evnevik.android.download.DOWNLOAD_RETRY");
        in.addCategory(String.valueOf(taskId));
        in.putExtra("download_task_id", taskId);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, in, 0);
        return pi;
    }

    /**
     * @param ctx ctx
     * @return PendingIntent
     */
    final PendingIntent installIntent(final Context ctx) {
        Intent in = new Intent();
        in.setAction("mobi.evnevik.android.download.DOWNLOAD_INSTALL");
        in.addCategory(String.valueOf(taskId));
        in.putExtra("download_task_id", taskId);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, in, 0);
        return pi;
    }

    /**
     * 上报安装反馈
     */
    final void reportInstallResult() {
        // Times the report the same way as reportResult, but sends an install-finished request
        // with no result value.
        long now = SystemClock.elapsedRealtime();
        long delay = (now - startTime) / 1000;
        String dn = delay + "";
        AdRequestThread intt = new AdRequestThread(context, adItem,
                RequestType.REQUEST_TYPE_AD_INSTALL_FINISH, null);
        intt.setRequestParams(dn, adId, campaignId, adSlotId, trackingCode,
                null, null).start();
    }

    /**
     * Each register and unregister method flips its flag only after the system call, and all of
     * them are synchronized. Repeated calls therefore do nothing, instead of registering twice or
     * unregistering a receiver that is not registered. Receivers are attached to the application
     * context so they outlive the calling activity.
     */
    private synchronized void registerCancelRequest() {
        if (!cancelRequestRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL_REQ");
            iFilter.addCategory(String.valueOf(taskId));
            context.getApplicationContext().registerReceiver(
                    cancelRequestReceiver, iFilter);
            cancelRequestRegistered = !cancelRequestRegistered;
        }
    }

    final synchronized void registerRetry() {
        if (!retryRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("mobi.evnevik.android.download.DOWNLOAD_RETRY");
            iFilter.addCategory(String.valueOf(taskId));
            context.getApplicationContext().registerReceiver(retryReceiver,
                    iFilter);
            retryRegistered = !retryRegistered;
        }
    }

    final synchronized void registerInstall() {
        if (!installRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("mobi.evnevik.android.download.DOWNLOAD_INSTALL");
            iFilter.addCategory(String.valueOf(taskId));
            context.getApplicationContext().registerReceiver(installReceiver,
                    iFilter);
            installRegistered = !installRegistered;
        }
    }

    /**
     * No category here: package-added is a system broadcast, so the filter needs only the action
     * and the package scheme, and every installed package reaches PackageAddedReceiver.
     */
    private synchronized void registerPackage() {
        if (!packageRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("android.intent.action.PACKAGE_ADDED");
            iFilter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(packageReceiver,
                    iFilter);
            packageRegistered = !packageRegistered;
        }
    }

    final synchronized void unregisterCancelRequest() {
        if (cancelRequestRegistered) {
            context.getApplicationContext()
                .unregisterReceiver(cancelRequestReceiver);
            cancelRequestRegistered = !cancelRequestRegistered;
        }
    }

    final synchronized void registerCancel() {
        if (!cancelRegistered) {
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL");
            iFilter.addCategory(String.valueOf(taskId));
            context.getApplicationContext().registerReceiver(cancelReceiver,
                    iFilter);
            cancelRegistered = !cancelRegistered;
        }
    }

    final synchronized void unregisterCancel() {
        if (cancelRegistered) {
            context.getApplicationContext().unregisterReceiver(cancelReceiver);
            cancelRegistered = !cancelRegistered;
        }
    }

    final synchronized void unregisterInstall() {
        if (installRegistered) {
            context.getApplicationContext().unregisterReceiver(installReceiver);
            installRegistered = !installRegistered;
        }
    }

    final synchronized void unregisterPackage() {
        if (packageRegistered) {
            context.getApplicationContext().unregisterReceiver(packageReceiver);
            packageRegistered = !packageRegistered;
        }
    }

    final synchronized void unregisterRetry() {
        if (retryRegistered) {
            context.getApplicationContext().unregisterReceiver(retryReceiver);
            retryRegistered = !retryRegistered;
        }
    }

    /**
     * @return apk file name built from the task id
     */
    public final String getApkFileName() {
        // e.g. taskId 4821 gives "4821.apk".
        return new StringBuilder(String.valueOf(taskId)).append(".apk")
            .toString();
    }



    /**
     * @param adSlotId adSlotId
     * @param adId adId
     * @param campaignId campaignId
     * @param trackingCode trackingCode
     * @param appName appName
     * @param packageName packageName, trimmed when not null
     */
    public final void setReportInfo(final String adSlotId, final String adId,
            final String campaignId, final String trackingCode,
            final String appName, final String packageName) {
        this.adSlotId = adSlotId;
        this.adId = adId;
        this.campaignId = campaignId;
        this.trackingCode = trackingCode;
        this.appName = appName;
        // Trimming only a non-null value avoids a NullPointerException; a null packageName stays
        // null.
        if (packageName != null) {
            this.packageName = packageName.trim();
        } else {
            this.packageName = packageName;
        }
    }

    /**
     * Flags that track which receivers above are registered; each starts false and only its
     * register or unregister method changes it.
     */
    private boolean cancelRequestRegistered = false;
    private boolean cancelRegistered = false;
    private boolean installRegistered = false;
    private boolean packageRegistered = false;
    private boolean retryRegistered = false;

    /**
     * 开启下载任务，net transfer
     */
    public final void start() {
        // routine check
        if (null != downloadThread) {
            // isAlive stops a running thread from being started twice. A finished thread still
            // cannot be restarted, which is why retry in TaskHandler replaces downloadThread
            // before calling start.
            if (!downloadThread.isAlive()) {
                downloadThread.start();
                startTime = SystemClock.elapsedRealtime();
                state = DownloadTaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
                // From here, a tap on the progress notification can be received.
                this.registerCancelRequest();
            }
        }
    }

    /**
     * 取消当前任务，stop thread, unregister.
     */
    public final void cancel() {
        // The notification is removed and the cancel is reported even when the thread has already
        // ended.
        if (notificationManager != null) {
            notificationManager.cancel(taskId);
        }
        // indicate cancel
        reportResult("-1");
        // first try to stop thread.
        if (null != downloadThread) {
            // State and receiver cleanup change only while the thread is still running.
            if (downloadThread.isAlive()) {
                downloadThread.cancel();
                state = DownloadTaskState.DOWNLOAD_TASK_STATE_CANCELED;
                this.unregisterCancelRequest();
                this.unregisterRetry();
            }
        }
    }

    DownloadTaskState state;

    /**
     * Get current task key
     * @return task key value
     */
    public final String getTaskKey() {
        return taskKey;
    }

    /**
     * Invoke apk install activity
     */
    public final void installApk() {
        // to register for package installed
        registerPackage();
        Context ctx = this.context;
        String filePath = null;
        if (null != downloadThread) {
            filePath = downloadThread.getFilePath();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Starting an activity from the application context needs NEW_TASK; EXCLUDE_FROM_RECENTS
        // keeps the installer out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setDataAndType(Uri.parse("file://" + filePath),
                "application/vnd.android.package-archive");
        ctx.getApplicationContext().startActivity(intent);
    }

	/**
	 * Null before construction finishes, then NOT_START; it later moves to PROCEEDING, FINISHED,
	 * FAILED or CANCELED through start, cancel and TaskHandler.
	 */
	public final DownloadTaskState getState() {
		return state;
	}
}
