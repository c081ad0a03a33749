package mobi.evnevik.android.starcompass;

/**
 * Applies the geocoder's stored answer: shows its address.
 */
final class ResultRunnable implements Runnable {
	
	/* DATA */
	final SuperCompassActivity activity;

	/* FUNCTIONS */
	@Override
	public final void run() {
		activity.parseGeocodeResponse(activity.responseJson);
	}

	ResultRunnable(SuperCompassActivity superCompassActivity) {
		activity = superCompassActivity;
	}
}
