/*
 * Retry handler of the error dialog: it shows dialog 1 again, so rejecting the agreement loops
 * back to it instead of leaving the activity.
 */
package mobi.evnevik.android.starcompass;

import android.content.DialogInterface;

/**
 * Retry button click event
 */
final class LicenseRetryListener implements DialogInterface.OnClickListener {

    final LicenseActivity activity;

    LicenseRetryListener(LicenseActivity a) {
        this.activity = a;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.showDialog(1);//设置为1,重新显示用户协议对话框
    }
}
