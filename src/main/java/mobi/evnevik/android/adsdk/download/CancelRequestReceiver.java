/*
 * Receives the DOWNLOAD_CANCEL_REQ broadcast fired by tapping the progress notification, and asks
 * the handler to show the cancel dialog for its own task.
 */
package mobi.evnevik.android.adsdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收取消请求广播
 */
final class CancelRequestReceiver extends BroadcastReceiver {

    final DownloadTask task;

    /**
     * @param dTask dTask
     */
    CancelRequestReceiver(final DownloadTask dTask) {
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
        // Checks the id as well as the category, so only the task whose taskId is in the extra
        // reacts; an absent extra gives -1 and is ignored.
        if (tid == task.taskId) {
            // show cancel ui
            task.handler.sendEmptyMessage(65002);
        }
    }

}
