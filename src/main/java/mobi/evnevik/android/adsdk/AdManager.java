/*
 * Holds the state shared by one ad slot's load flow and by the helpers it uses. loadAd starts the
 * configuration request with the main-looper handler. When the reply arrives, the handler fills
 * adConfig, adId, requestToken and loadTime, then runs the open-ad and banner runnables. These
 * read the same fields, plus the timestamps kept here, to build their reports. The static helpers
 * are used by the click listeners: they build store links, report that an open ad was closed, and
 * reuse downloads that already exist.
 */
package mobi.evnevik.android.adsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import mobi.evnevik.android.adsdk.config.AdConfig;
import mobi.evnevik.android.adsdk.download.DownloadTask;
import mobi.evnevik.android.adsdk.download.DownloadTaskManager;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.RequestType;

public final class AdManager {
	Context context;
	
	AdView adView;
	String slotId;
	RelativeLayout container;
	
	AdConfig adConfig;
	DownloadTaskManager downloadManager;
	String requestToken;
	
	String adId;
	
	String installedPackages;

	long requestTime;		// request begin time
	long pendingTime;
	long loadTime;			// time the ad config was received
	long showTime;			// time the open ad dialog was shown
	
	/**
	 * The handler is bound to the main looper, so the posted runnables and the views they create
	 * run on the UI thread.
	 */
	Handler handler = new AdHandler(this, Looper.getMainLooper());
	
	/**
	 * Both runnables are posted by AdHandler after the configuration arrives. They check adConfig
	 * themselves.
	 */
	Runnable loadRunnable = new OpenAdRunnable(this);
	Runnable bannerRunnable = new BannerAdRunnable(this);
	
	private AdManager(Context context) {
		this.context = context;
		this.downloadManager = new DownloadTaskManager(this);
	}
	
	public AdManager(Context context, String slotId) {
		this(context);
		this.slotId = slotId;
	}

	// reports how long the open ad was shown before it was closed
	static void reportOpenAdClosed(AdManager adManager, String chid, String tvcid) {
		// The time shown is counted in whole seconds since showTime, which OpenAdRunnable sets
		// right after the dialog appears. For example, 7900 ms gives 7.
		long showPeriod = (SystemClock.elapsedRealtime() - adManager.showTime) / 1000L;
		new AdRequestThread(adManager.context, 
				AdType.AD_TYPE_OPEN, 
				RequestType.REQUEST_TYPE_AD_CLOSE, 
				null)
				.setRequestParams(String.valueOf(showPeriod), 
						chid, 
						tvcid, 
						adManager.adId, 
						adManager.requestToken, 
						null, 
						null).start();
	}

	/**
	 * The whole utm parameter string is URL-encoded as one referrer value, so its own '=' and '&'
	 * become %3D and %26 and are not read as separate market parameters. For example, this gives
	 * details?id=pkg&referrer=utm_source%3D...%26utm_medium%3Dbanner...
	 */
	static String buildMarketUrl(String appPackage, String network, String appName, String adName) {
        StringBuffer marketUrl = new StringBuffer();
        marketUrl.append("market://details?id=").append(appPackage).append("&referrer=");
        
        StringBuffer parameters = new StringBuffer();
        parameters.append("utm_source").append("=").append("acmeads").append("&")
        	.append("utm_medium").append("=").append(network).append("&")
        	.append("utm_term").append("=").append("english").append("&")
        	.append("utm_content").append("=").append(appName).append("&")
        	.append("utm_campaign").append("=").append(adName);
        
        // If the encoding fails, the URL is returned ending in "&referrer=" with no parameters.
        try {
			marketUrl.append(URLEncoder.encode(parameters.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return marketUrl.toString();
	}

	// returns true when a download for the url is already running or finished
	static boolean showExistingDownload(AdManager adManager, String apkUrl, String appName) {
		// Downloads are matched by their full APK URL. A task that is running shows a toast, and a
		// finished task asks whether to install it. With no task, or a task in any other state,
		// the method returns false and the caller starts a new download.
		DownloadTask downTask = adManager.downloadManager.findTask(apkUrl);
		if (downTask != null) {
			switch (downTask.getState()) {
			case DOWNLOAD_TASK_STATE_PROCEEDING:
				Toast.makeText(adManager.context, 
						new StringBuilder(String.valueOf(appName))
							.append(" is in downloading...").toString(), 
						Toast.LENGTH_SHORT
					).show();
				return true;
			case DOWNLOAD_TASK_STATE_FINISHED:
				new AlertDialog.Builder(adManager.context)
		            .setIcon(android.R.drawable.ic_dialog_info)
		            .setMessage(new StringBuilder(String.valueOf(appName))
		            	.append(" is already downloaded. Install it now?").toString())
		            .setPositiveButton(android.R.string.ok, new DownloadConfirmListener(
		            		adManager, downTask))
		            .setNegativeButton(android.R.string.cancel, null).show();
				return true;
			default:
				break;
			}
		}
		return false;
	}
	
	/**
	 * The request thread returns its result through the handler. requestTime is the base from
	 * which both runnables compute their latency reports.
	 */
	public final void loadAd() {
		AdRequestThread thread = new AdRequestThread(
				context, 
				AdType.AD_TYPE_ACQUIRE_DATA, 
				RequestType.REQUEST_TYPE_ACQUIRE_DATA,
				handler
			);
		thread.start();
		this.requestTime = SystemClock.elapsedRealtime();
	}
	
	public final void setContainer(RelativeLayout container) {
		this.container = container;
	}
	
	public final void destroy() {
		if (null != adView) {
			adView.destroy();
		}
	}
}
