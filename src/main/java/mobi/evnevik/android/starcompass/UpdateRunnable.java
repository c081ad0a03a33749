package mobi.evnevik.android.starcompass;

/**
 * Wraps refresh so it can be posted to the activity's handler.
 */
final class UpdateRunnable implements Runnable {
	
	/* DATA */
	final SuperCompassActivity activity;
	
	UpdateRunnable(SuperCompassActivity supercompassactivity) {
		activity = supercompassactivity;
	}

	/* FUNCTIONS */
	@Override
	public final void run() {
		activity.refresh();
	}
}
