/*
 * Runs on the main looper and turns messages from the download thread and the task's receivers
 * into UI actions. Codes 65002 to 65006 open CancelDlg, cancel the task, start the installer,
 * restart the download with a new thread, or launch the installed app. Any other code is treated
 * as download status. For status messages it creates the notification manager and a single
 * Notification on first use and reuses them for every update, then maps 0 to 99 to progress, 100
 * to completion, -100 to failure and -200 to removal, each with its own click intent.
 */
package mobi.evnevik.android.adsdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mobi.evnevik.android.common.download.AppLauncher;
import mobi.evnevik.android.common.download.DownloadTaskState;
import mobi.evnevik.android.common.download.DownloadThread;

/**
 * 处理接收到的prompt
 */
final class TaskHandler extends Handler {

    final DownloadTask task;

    /**
     * 使用特定的looper和task构造初始化此处理器，负责下载任务的界面展现。
     * @param mtask 下载task
     * @param looper looper
     */
    TaskHandler(final DownloadTask mtask,
                       final Looper looper) {
        super(looper);
        task = mtask;
    }

    /**
     * @param msg Message
     */
    @Override
    public final void handleMessage(final Message msg) {
        int what = msg.what;
        // show cancel ui
        if (what == 65002) {
            // Registered before the dialog opens, so the broadcast from the dialog's Cancel button
            // has a receiver.
            task.registerCancel();
            Intent in = new Intent();
            // The app name and task id travel as extras under the same keys that CancelDlg reads.
            in.setClass(task.context, CancelDlg.class);
            in.putExtra("ad_app_name", task.appName);
            in.putExtra("download_task_id", task.taskId);
            // No FLAG_ACTIVITY_NEW_TASK is added, so this call needs task.context to be an
            // activity context.
            task.context.startActivity(in);
        // real cancel
        } else if (what == 65003) {
            // The cancel receiver is dropped first; cancel() then removes the notification and
            // drops the cancel-request and retry receivers.
            task.unregisterCancel();
            task.cancel();
        // install
        } else if (what == 65004) {
            // Unregistering first makes the install tap a one-time action.
            task.unregisterInstall();
            task.installApk();
        // retry
        } else if (what == 65005) {
            // 重新开启任务
            task.downloadThread = null;
            // A finished Thread cannot be restarted, so retry builds a new DownloadThread with the
            // same key and file name and resets state before start() launches it.
            task.downloadThread = new DownloadThread(task.context,
                    task.handler, task.taskKey, task.getApkFileName());
            task.state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
            task.start();
        } else if (what == 65006) {
            // 启动APP
            post(new AppLauncher(task.context, task.packageName));
        } else {
            // progress update: get manager first.
            DownloadTexts texts = task.texts;
            // Fetched on the first status message and kept on the task, so cancel() can also clear
            // the notification.
            if (null == task.notificationManager) {
                task.notificationManager =
                    (NotificationManager) task.context
                            .getApplicationContext()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Built only once; later messages change just the icon, flags, time and text, so the
            // ticker text set at creation stays.
            if (null == task.notification) {
                if (task.useEnglish) {
                    task.notification = new Notification(
                            android.R.drawable.stat_sys_download,
                            task.appName + texts.downloadingText, System
                                    .currentTimeMillis());
                } else {
                    task.notification = new Notification(
                            android.R.drawable.stat_sys_download, "软件"
                                    + task.appName + "正在下载...", System
                                    .currentTimeMillis());
                }
            }
            // download failed
            if (what == -100) {
                // Failure swaps the cancel-request receiver for the retry receiver, so tapping
                // this notification now restarts the download instead of offering to cancel.
                task.state = DownloadTaskState.DOWNLOAD_TASK_STATE_FAILED;
                task.unregisterCancelRequest();
                task.registerRetry();
                // indicate fail
                task.reportResult("0");
                task.notification.icon = android.R.drawable.stat_notify_error;
                // 失败接收清除，仅retry有效
                task.notification.flags = Notification.FLAG_AUTO_CANCEL;
                // 调用此方法，更新Notification的最新信息
                if (task.useEnglish) {
                    task.notification.setLatestEventInfo(task.context,
                            texts.appPrefix + task.appName,
                            texts.failedText + texts.retryText, task
                                    .retryIntent(task.context));
                } else {
                    task.notification.setLatestEventInfo(task.context,
                            "软件" + task.appName + "下载失败", "点击可以重试", task
                                    .retryIntent(task.context));
                }
                // Uses the same taskId as the progress notification, so it replaces that entry
                // rather than adding a second one.
                task.notificationManager.notify(task.taskId,
                        task.notification);
            } else if (what >= 0 && what < 100) {
                // downloading
                task.notification.icon = android.R.drawable.stat_sys_download;
                // 调用此方法，更新Notification的最新信息
                if (task.useEnglish) {
                    // e.g. what 42 with appName Notes gives the title "App Notes" and the text
                    // "42% downloaded"; tapping it sends the cancel request for this task.
                    task.notification.setLatestEventInfo(task.context,
                            texts.appPrefix + task.appName,
                            what + "%" + texts.downloadedText, task
                                    .cancelRequestIntent(task.context));
                } else {
                    task.notification.setLatestEventInfo(task.context,
                            "软件" + task.appName + "正在下载...", "已完成下载 " + what
                                    + "%", task
                                    .cancelRequestIntent(task.context));
                }
                task.notificationManager.notify(task.taskId,
                        task.notification);
            } else if (what == 100) {
                // Completion reports "1", swaps the other receivers for the install receiver and
                // opens the installer at once; the notification stays as a way back to the install
                // prompt.
                task.state = DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED;
                // indicate success
                task.reportResult("1");
                task.unregisterCancelRequest();
                task.unregisterRetry();
                task.registerInstall();
                // 打开
                task.installApk();
                // 下载完成点击后自动清除
                task.notification.flags = Notification.FLAG_AUTO_CANCEL;
                // when is reset so the finished entry shows the completion time rather than the
                // time the download began.
                task.notification.when = System.currentTimeMillis();
                // 使用系统提供的通知图标
                task.notification.icon =
                    android.R.drawable.stat_sys_download_done;
                if (task.useEnglish) {
                    task.notification.setLatestEventInfo(task.context,
                            texts.appPrefix + task.appName,
                            texts.completeText + texts.installText,
                            task.installIntent(task.context));
                } else {
                    task.notification.setLatestEventInfo(task.context,
                            "软件" + task.appName + "下载完成", "点击可以进行安装", task
                                    .installIntent(task.context));
                }
                task.notificationManager.notify(task.taskId,
                        task.notification);
            } else if (what == -200) {
                // clear previous
                task.notificationManager.cancel(task.taskId);
            }
        }
    }
}
