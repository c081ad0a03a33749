/*
 * Callbacks for an ad view's close, click and visibility events, each carrying the seconds since
 * the ad was shown.
 */
package mobi.evnevik.android.adsdk;

public interface AdListener {
	public void onAdClosed (String secondsSinceAdShow, String adId, String adIdsInfo);
	public void onAdClicked(String secondsSinceAdShow, String adId, String tongId, int adType, String actionType, String hint);
	public void onAdVisibilityChanged (boolean gone, String secondsSinceAdShow, String adId, String adIdsInfo);
}
