/*
 * Handles the dialog's Cancel button: it closes the CancelDlg and broadcasts DOWNLOAD_CANCEL for
 * that dialog's task.
 */
package mobi.evnevik.android.adsdk.download;

import android.content.Intent;
import android.view.View;

/**
 * 关闭对话框并广播取消下载
 */
final class CancelConfirmListener implements View.OnClickListener {

    final CancelDlg dialog;

    /**
     * @param cancelDlg 承载点击事件的对话框
     */
    CancelConfirmListener(final CancelDlg cancelDlg) {
        this.dialog = cancelDlg;
    }

    /**
     * @param view 被点击的View
     */
    @Override
    public final void onClick(final View view) {
        dialog.finish();
        Intent in = new Intent();
        in.setAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL");
        // The task id goes in as both category and extra; the category must match the filter
        // DownloadTask.registerCancel builds, or no receiver gets the broadcast.
        in.addCategory(String.valueOf(dialog.taskId));
        in.putExtra("download_task_id", dialog.taskId);
        dialog.sendBroadcast(in);
    }

}
