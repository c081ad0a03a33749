/*
 * Passes control to the given SuperCompassActivity's requestGeocode on whatever thread runs this
 * Runnable.
 */
package mobi.evnevik.android.starcompass;

/**
 * Runs the address lookup, requestGeocode, on the background thread that updateLocation starts.
 */
final class GeocodeRunnable implements Runnable {
	
	/* DATA */
	final SuperCompassActivity activity;
	
	GeocodeRunnable(SuperCompassActivity supercompassactivity) {
		activity = supercompassactivity;
	}

	/* FUNCTIONS */
	@Override
	public final void run() {
		activity.requestGeocode();
	}
}
