package mobi.evnevik.android.starcompass;

/**
 * Only posts the update task, so the geocoder's answer is applied on the handler's (main) thread.
 */
final class PostThread extends Thread {
	
	/* DATA */
	final SuperCompassActivity activity;
	
	/* FUNCTION */
	@Override
	public final void run() {
		activity.handler.post(activity.updateTask);
	}

	PostThread(SuperCompassActivity superCompassActivity) {
		super();
		activity = superCompassActivity;
	}
}
