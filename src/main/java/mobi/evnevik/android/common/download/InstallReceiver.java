package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收安装请求的广播接收器
 * @see InstallReceiver#InstallReceiver(DownloadTask)
 */
final class InstallReceiver extends BroadcastReceiver {

	/**
	 * tasker manager
	 */
	final DownloadTask manager;
	
	/**
	 * Default constructor
	 */
	InstallReceiver(DownloadTask manager) {
		this.manager = manager;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		int taskId = intent.getIntExtra("download_task_id", -1);
		if (taskId == manager.downloadId) {
			manager.handler.sendEmptyMessage(65004);
		}
	}
}
