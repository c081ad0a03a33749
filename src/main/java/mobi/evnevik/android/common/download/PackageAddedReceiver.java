/*
 * Listens for package-install broadcasts. When the installed package is the one a DownloadTask
 * fetched, it cancels that task's notification and update dialog, reports the time since the
 * download finished, and unregisters the task's receivers. It then asks the task's handler to
 * launch the app with code 65006, which leads to AppLauncher. Every error is swallowed, so a
 * failed step silently ends the handling.
 */
package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 监听应用安装完成的广播接收器
 * @see PackageAddedReceiver#onReceive(Context, Intent)
 */
final class PackageAddedReceiver extends BroadcastReceiver {
    final DownloadTask manager;

    /**
     * @param manager
     */
    PackageAddedReceiver(DownloadTask manager) {
	this.manager = manager;
    }

    /**
     * 下载的应用安装完成后，取消通知栏和更新对话框，注销广播接收器并启动该应用
     * @param context
     * @param intent
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
	try {
	    String action = intent.getAction();
	    // Broadcasts with any other action are ignored.
	    if(!Intent.ACTION_PACKAGE_ADDED.equals(action))
		return ;
	    // The data string has the form "package:<name>"; removing the prefix leaves the package
	    // name.
	    String packageName = intent.getDataString().substring("package:".length());
	    PackageManager pm = context.getPackageManager();
	    PackageInfo packageInfo;
	    try {
		// Looking the package up confirms it is installed. A NameNotFoundException ends the
		// handling without any action.
		packageInfo = pm.getPackageInfo(packageName, 0);
		String newPackageName = packageInfo.packageName;
		// Only the task's own package triggers cleanup; installs of other apps are ignored.
		if (this.manager.packageName.equals(newPackageName)) {
		    // 在这里取消掉通知栏
		    this.manager.notificationManager.cancel(this.manager.downloadId);
		    // 同时需要取消掉更新的那个确认框
		    this.manager.closeUpdateDialog();
		    // 安装已完成，上报下载完成到安装的时间
		    this.manager.reportTimeSinceFinish();
		    // The three receivers are unregistered before the launch message is sent.
		    this.manager.unregisterPackageReceiver();
		    this.manager.unregisterInstallReceiver();
		    this.manager.unregisterRetryReceiver();
		    // 启动app
		    this.manager.handler.sendEmptyMessage(65006);
		}
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	} catch (Exception e) {
	}
    }
}
