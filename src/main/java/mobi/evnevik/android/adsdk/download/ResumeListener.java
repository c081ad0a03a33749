package mobi.evnevik.android.adsdk.download;

import android.view.View;

/**
 * 关闭取消对话框，继续下载
 */
final class ResumeListener implements View.OnClickListener {

    final CancelDlg dialog;

    /**
     * @param cancelDlg 承载点击事件的对话框
     */
    ResumeListener(final CancelDlg cancelDlg) {
        this.dialog = cancelDlg;
    }

    /**
     * @param view 被点击的View
     */
    @Override
    public final void onClick(final View view) {
        dialog.finish();
    }

}
