/*
 * Turns message codes into actions on a DownloadTask, whose fields it reads and changes directly
 * on the given looper. Codes 65002 to 65006 open the cancel dialog, cancel the download, install,
 * restart and launch. Every other code goes to updateNotification. That includes the
 * DownloadThread codes: 0 to 99 progress, 100 done, -100 failure and -200 cancelled.
 */
package mobi.evnevik.android.common.download;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.notify.TCCtrlDlg;

/**
 * 处理下载任务消息的Handler
 */
final class DownloadHandler extends Handler {

    /**
     * 下载管理器
     */
    final DownloadTask manager;

    /**
     * Default constructor
     */
    DownloadHandler(DownloadTask manager, Looper looper) {
	super(looper);
	this.manager = manager;
    }

    @Override
    public final void handleMessage(Message msg) {
	int msgId = msg.what;
	if (msgId == 65002) {
	    // 注册取消广播接收器
	    manager.registerCancelReceiver();

	    // 弹出对话框
	    Intent intent = new Intent(manager.context, TCCtrlDlg.class);
	    intent.putExtra("from", "ck4update");

	    // The dialog's language follows the task's region: CHINESE gives "cn", and any other value
	    // gives "en".
	    if (manager.region == LanguageSetting.CHINESE) {
		intent.putExtra("req_lang", "cn");
	    } else {
		intent.putExtra("req_lang",
			"en");
	    }

	    intent.putExtra("ad_app_name", manager.appName);

	    // The task id lets the dialog's reply be matched to this download.
	    intent.putExtra("download_task_id", manager.downloadId);
	    manager.context.startActivity(intent);
	} else if (msgId == 65003) {
	    // 取消本次下载
	    manager.unregisterCancelReceiver();
	    manager.cancel();
	} else if (msgId == 65004) {
	    // 注销安装广播接收器，调用安装方法
	    manager.unregisterInstallReceiver();
	    manager.installApk();
	} else if (msgId == 65005) {
	    // 重新开启下载任务
	    manager.downloadThread = null;
	    // A finished Thread cannot be started again. A new DownloadThread is built with the same
	    // URL and file name, and the state is reset to NOT_START before start().
	    manager.downloadThread = new DownloadThread(manager.context,
		    manager.handler, manager.url, manager.getApkFileName());
	    manager.state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;
	    manager.start();
	} else if (msgId == 65006) {
	    // 启动已安装的应用
	    post(new AppLauncher(manager.context, manager.packageName));
	} else {
	    // Download progress and result codes, for example 42 or -100, end up here.
	    manager.updateNotification(msgId);
	}
    }
}
