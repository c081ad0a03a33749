package mobi.evnevik.android.adsdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收安装广播
 */
final class InstallReceiver extends BroadcastReceiver {

    final DownloadTask task;

    /**
     * @param dTask dTask
     */
    InstallReceiver(final DownloadTask dTask) {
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
        int tid = intent.getIntExtra("download_task_id", -1);
        if (tid == task.taskId) {
            // install
            task.handler.sendEmptyMessage(65004);
        }
    }

}
