package mobi.evnevik.android.adsdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收应用安装完成广播: 下载的应用装好后清除通知, 上报安装, 注销接收器并启动该应用
 */
final class PackageAddedReceiver extends BroadcastReceiver {

    final DownloadTask task;

    /**
     * @param dTask dTask
     */
    PackageAddedReceiver(final DownloadTask dTask) {
        super();
        this.task = dTask;
    }

    /**
     * @param context context
     * @param intent intent
     */
    @Override
    public final void onReceive(final Context context,
                                final Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            return;
        }
        String pkg = intent.getData().getSchemeSpecificPart();
        if (pkg.equals(task.packageName)) {
            task.notificationManager.cancel(task.taskId);
            task.reportInstallResult();
            task.unregisterPackage();
            task.unregisterInstall();
            task.unregisterRetry();
            // start app
            task.handler.sendEmptyMessage(65006);
        }
    }

}
