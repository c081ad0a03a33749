package mobi.evnevik.android.starcompass;

/**
 * Applies the last stored heading again without waiting for a new sensor event.
 */
final class ResultRunnable implements Runnable {
	
	/* DATA */
	final SuperCompassActivity activity;

	/* FUNCTIONS */
	@Override
	public final void run() {
		activity.updateHeading(activity.lastHeading);
	}

	ResultRunnable(SuperCompassActivity superCompassActivity) {
		activity = superCompassActivity;
	}
}
