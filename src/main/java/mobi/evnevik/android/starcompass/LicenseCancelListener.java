package mobi.evnevik.android.starcompass;

import android.content.DialogInterface;

/**
 * Dialog cancel event: closes the {@link LicenseActivity}
 */
final class LicenseCancelListener implements DialogInterface.OnCancelListener {

    final LicenseActivity activity;

    /**
     * @param a the {@link LicenseActivity}
     */
    LicenseCancelListener(LicenseActivity a) {
        this.activity = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Finishes without starting the main screen or storing consent.
        activity.finish();
    }
}
