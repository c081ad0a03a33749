/*
 * Shows the compass activity's information popup whenever a view it listens to is clicked.
 */
package mobi.evnevik.android.starcompass;

import android.view.View;

final class DialogClickListener implements View.OnClickListener {
	
	/* DATA */
	final SuperCompassActivity activity;

	/* FUNCTIONS */
	@Override
	public final void onClick(View view) {
		activity.infoDialog.show();
	}

	DialogClickListener(SuperCompassActivity superCompassActivity) {
		activity = superCompassActivity;
	}
}
