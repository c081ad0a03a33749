package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收重新开始下载任务的广播接收器
 * @see RetryReceiver#onReceive(Context, Intent)
 */
final class RetryReceiver extends BroadcastReceiver {

	/**
	 * the Task manager
	 */
	final DownloadTask manager;

	/**
	 * constructor
	 * @param manager the task manager
	 */
	RetryReceiver(DownloadTask manager) {	
		this.manager = manager;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		int taskId = intent.getIntExtra("download_task_id", -1);
		if (taskId == manager.downloadId) {
			manager.handler.sendEmptyMessage(65005);
		}
	}
}
