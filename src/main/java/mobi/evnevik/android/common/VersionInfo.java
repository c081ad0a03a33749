package mobi.evnevik.android.common;

/**
 * Interface versions sent as "i_v": 0 for the service's own requests, 1 for the more-apps page,
 * 2 for the feedback page.
 */
public final class VersionInfo {
	public static final String[] VERSION_NAMES = { "comm_v1_1", "more_v1_2", "feedback_v1_2" };
}
