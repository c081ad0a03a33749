/*
 * Positive-button handler of the agreement dialog: it stores userAgreementAgree as true, reports
 * the acceptance through the activity's tracker and moves on to the main screen. commit() writes
 * synchronously, so the flag is saved before the main activity starts, and later launches skip the
 * dialog.
 */
package mobi.evnevik.android.starcompass;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * User agree button click event
 */
final class LicenseAgreeListener implements DialogInterface.OnClickListener {

    final LicenseActivity activity;

    LicenseAgreeListener(LicenseActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        Boolean agreementAgree = true;
        prefs.edit().putBoolean("userAgreementAgree", agreementAgree).commit();//保存已同意
        activity.tracker.trackEvent("UserAgreement", "On UserAgreement", "Agree UserAgreement", 20);
		
		activity.tracker.trackEvent("", "", "", 0);
		
		activity.startMainActivity();

    }
}
