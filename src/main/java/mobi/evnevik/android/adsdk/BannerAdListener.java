/*
 * Reports the banner's lifecycle events and carries out its clicks. Each callback starts its own
 * request thread, using the adId and requestToken that AdHandler stored on the shared AdManager. A
 * close and a hide are both sent as show reports, told apart only by the "exit" or "back" tag. A
 * click is reported first, and then the action is chosen by the slot's open mode: download the
 * app, open the store, or open a web URL.
 */
package mobi.evnevik.android.adsdk;

import android.widget.Toast;

import mobi.evnevik.android.adsdk.config.AdDefaults;
import mobi.evnevik.android.adsdk.download.DownloadTask;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.adsdk.request.RequestType;
import mobi.evnevik.android.common.DeviceInfo;

final class BannerAdListener implements AdListener {
	
	final AdManager adManager;
	
	BannerAdListener(AdManager adManager) {
		this.adManager = adManager;
	}
	
	@Override
	public final void onAdClosed(String secondsSinceAdShow, String chid,
			String tvcid) {
		AdRequestThread thread = new AdRequestThread(this.adManager.context, 
				AdType.AD_TYPE_BANNER, 
				RequestType.REQUEST_TYPE_AD_SHOW, 
				null);
		// A show report tagged "exit" marks the end of the banner's session. It carries the
		// session seconds and the serialized slot list that the view passes in.
		thread.setRequestParams(
				String.valueOf(secondsSinceAdShow), 
				chid, 
				tvcid, 
				this.adManager.adId,
				this.adManager.requestToken, 
				null,
				"exit").start();
	}

	@Override
	public final void onAdClicked(String secondsSinceAdShow, String chid,
			String tvcid, int adType, String actionType, String hint) {
		AdRequestThread thread = new AdRequestThread(this.adManager.context, 
				AdType.AD_TYPE_BANNER, 
				RequestType.REQUEST_TYPE_AD_CLICK, 
				null);
		thread.setRequestParams(String.valueOf(secondsSinceAdShow), 
				chid, 
				tvcid, 
				this.adManager.adId,
				this.adManager.requestToken, null, null).start();
		
		// actionType is the slot's openMode. "1" means download the APK, "3" means open the store
		// listing, and any other value opens a web URL.
		if (actionType.equals("1")) {
			// The URL is the configured download base, then the slot's hint (its urlId), then the
			// configured URI suffix. The adType value from the rotator indexes the AdDefaults
			// arrays.
			String apkUrl = this.adManager.adConfig.getDownloadUrl() + hint + this.adManager.adConfig.getUri();
			
			String taskName = AdDefaults.defaultNames[adType];
			
			// When a download for the same URL is already running or finished, the helper deals
			// with it. A new task is queued only when no task exists yet.
			if (!AdManager.showExistingDownload(this.adManager, apkUrl, taskName)) {
				DownloadTask downTask = new DownloadTask(this.adManager.context, 
	        			apkUrl, 
	        			AdType.AD_TYPE_BANNER
				);
				
				downTask.setReportInfo(this.adManager.adId, chid, tvcid,
						this.adManager.requestToken, 
						taskName,
						AdDefaults.defaultPackages[adType]);
				
				this.adManager.downloadManager.addTask(downTask);
				Toast.makeText(this.adManager.context, 
						new StringBuilder(String.valueOf(taskName))
							.append(" start downloading...").toString(), 
						Toast.LENGTH_LONG
					).show();
			}
		} else if (actionType.equals("3")) {
			// Market direct open
			String marketUrl = AdManager.buildMarketUrl(AdDefaults.defaultPackages[adType], 
					"banner", 
					new DeviceInfo(this.adManager.context, false).getAppName(), 
					AdDefaults.defaultNames[adType]);
			AdUtils.openUrl(this.adManager.context, marketUrl);
		} else { // Url direct open
			String url = this.adManager.adConfig.getOpenUrl() + hint + this.adManager.adConfig.getUri();
			AdUtils.openUrl(this.adManager.context, url);
		}
	}

	@Override
	public final void onAdVisibilityChanged(boolean gone,
			String secondsSinceAdShow, String chid, String tvcid) {
		// Only hiding is reported, tagged "back". A callback for becoming visible again sends
		// nothing.
		if (gone) {
			AdRequestThread thread = new AdRequestThread(this.adManager.context, 
					AdType.AD_TYPE_BANNER, 
					RequestType.REQUEST_TYPE_AD_SHOW, 
					null);
			thread.setRequestParams(
					String.valueOf(secondsSinceAdShow), 
					chid, 
					tvcid, 
					this.adManager.adId,
					this.adManager.requestToken, 
					null,
					"back"
				).start();
		}
	}
}
