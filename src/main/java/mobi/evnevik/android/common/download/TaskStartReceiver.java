package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收重新开始下载任务的广播接收器
 * @see TaskStartReceiver#onReceive(Context, Intent)
 */
final class TaskStartReceiver extends BroadcastReceiver {

	/**
	 * the Task manager
	 */
	final DownloadTask manager;

	/**
	 * constructor
	 * @param manger the task manager
	 */
	TaskStartReceiver(DownloadTask manger) {	
		this.manager = manger;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		int taskId = intent.getIntExtra("download_task_id", -1);
		if (taskId == manager.downloadId) {
			manager.handler.sendEmptyMessage(65005);
		}
	}
}
