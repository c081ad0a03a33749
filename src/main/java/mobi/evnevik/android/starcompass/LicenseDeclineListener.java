/*
 * Negative-button handler of the agreement dialog: it opens dialog 2, the non-cancelable error
 * prompt whose retry leads back to the agreement.
 */
package mobi.evnevik.android.starcompass;

import android.content.DialogInterface;

final class LicenseDeclineListener implements DialogInterface.OnClickListener {

    final LicenseActivity activity;

    LicenseDeclineListener(LicenseActivity a) {
        this.activity = a;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onClick(DialogInterface dialog, int id) {
        activity.showDialog(2);//设置为2,然后 进入错误提示框
    }
}
