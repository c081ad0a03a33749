/*
 * Keeps the agreement dialog's positive button enabled exactly while the checkbox is checked, so
 * the agree handler can run only after the user ticks the box.
 */
package mobi.evnevik.android.starcompass;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;

/**
 * 复选框监听: 勾选后才允许点击同意按钮
 */
final class LicenseCheckListener implements CompoundButton.OnCheckedChangeListener {

    final LicenseActivity activity;
    private final AlertDialog mLevelDialog;

    LicenseCheckListener(LicenseActivity a, AlertDialog levelDialog) {
        this.activity = a;
        mLevelDialog = levelDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mLevelDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isChecked);
    }
}
