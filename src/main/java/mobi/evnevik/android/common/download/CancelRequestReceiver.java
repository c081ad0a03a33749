package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class CancelRequestReceiver extends BroadcastReceiver {
    /**
     * 下载管理器
     */
    final DownloadTask manager;
    
    /**
     * @param manager
     */
    CancelRequestReceiver(DownloadTask manager) {
	this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
	int taskId = intent.getIntExtra("download_task_id", -1);
	if (taskId == manager.downloadId) {
	    manager.handler.sendEmptyMessage(65002);
	}
    }
}
