/*
 * Opens the About screen whenever a view it listens to is clicked, starting it from the compass
 * activity given at construction.
 */
package mobi.evnevik.android.starcompass;

import android.content.Intent;
import android.view.View;

final class AboutClickListener implements View.OnClickListener {

	/* DATA */
	final SuperCompassActivity activity;

	/* FUNCTIONS */
	@Override
	public final void onClick(View view) {
		Intent intent = new Intent(activity, About.class);
		activity.startActivity(intent);
	}

	AboutClickListener(SuperCompassActivity superCompassActivity) {
		activity = superCompassActivity;
	}
}
