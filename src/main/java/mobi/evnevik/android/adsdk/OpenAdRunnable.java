/*
 * Runs on the main looper after the configuration arrives and shows one open-ad dialog. It picks
 * the first configured "open" slot whose app package does not appear in the installed-package
 * string. If no slot qualifies, it sends a "no suitable ad" report. If one does, it shows the
 * dialog, records showTime for the later close report, and reports the show with its latency. A
 * missing slot list or an unknown slot id ends the run with an exception report sent through
 * AdManager's handler.
 */
package mobi.evnevik.android.adsdk;

import android.app.Activity;
import android.os.Message;
import android.os.SystemClock;

import mobi.evnevik.android.adsdk.config.AdDefaults;
import mobi.evnevik.android.adsdk.config.AdDialogData;
import mobi.evnevik.android.adsdk.config.AdSlot;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.adsdk.request.RequestType;

import org.xml.sax.SAXException;

final class OpenAdRunnable implements Runnable {
	
	final AdManager adManager;
	
	OpenAdRunnable(AdManager adManager) {
		this.adManager = adManager;
	}
	
	@Override
	public final void run() {
		
		// The runnable does nothing before a configuration is stored, or when open ads are turned
		// off.
		if (this.adManager.adConfig == null || !this.adManager.adConfig.getDisplayControl().openEnabled) {
			return;
		}
		
		AdSlot[] ads = this.adManager.adConfig.getMappings("open");

		try {
			String pkgs = this.adManager.installedPackages;
			
			AdSlot best = null;
			// The run reports this case through the catch below, not as a crash.
			if (ads == null) {
				throw new SAXException("open global adid empty");
			}
			
			// pick the first ad whose app is not contained in the package list
			for (int i = 0; i < ads.length; i += 1) {
				AdSlot ad = ads[i];
				int index = AdUtils.findAdIndex(ad.tongId, "open");
				if (index != -1) {
					// The check is a plain substring test on the package list. A package name
					// found anywhere in the string counts as installed.
					if (!pkgs.contains(AdDefaults.appPackages[index])) {
						best = ad;
						break;
					}
				} else {
					// One unknown tongId aborts the whole open ad, even if a later slot would be
					// valid.
					throw new SAXException("open global adid " + ad.tongId + " invalid");
				}
			}
			
			if (best == null) {
				
				// The latency is counted in whole seconds since loadAd. The tvcid is "-1" and the
				// chid is the first slot's adId, as in the banner's report.
				long requestAdLatency = (SystemClock.elapsedRealtime() 
        				- this.adManager.requestTime) / 1000;
				
				String chid = null;
				if (ads != null && ads[0] != null) {
					chid = ads[0].adId;
				} else {
					chid = "-1";
				}
				// No suitable ad.
				AdRequestThread reportThread = new AdRequestThread(this.adManager.context, 
						AdType.AD_TYPE_OPEN, 
						RequestType.REQUEST_TYPE_AD_SHOW,
						null);
				reportThread.setRequestParams(
						String.valueOf(requestAdLatency), 
						chid, 
						"-1", 
						this.adManager.adId,
						this.adManager.requestToken, 
						null,
						null).start();
				
				
				return;
			}
			
			if (this.adManager.context instanceof Activity) {
				Activity activity = (Activity)this.adManager.context;
				// The dialog is skipped while the Activity is finishing. In that case no show
				// report is sent either.
				if (!activity.isFinishing()) {
					
					AdDialogData downloadItem = AdUtils.toDownloadItem(best);

					int styleId = AdUtils.getStyleId(
							this.adManager.context, "OpenDialog"
							);
					AdDialog dialog = new AdDialog(
							this.adManager.context, styleId, downloadItem
							);
					
					// One listener handles the open button, the cancel button and a dialog cancel,
					// and shares the AdManager's timing fields.
					AdDialogListener listener = new AdDialogListener(adManager);
					dialog.setOpenListener(listener);
					dialog.setCancelListener(listener);
					dialog.setOnCancelListener(listener);
					
            		dialog.show();
            		
            		
            		// showTime is set after show() returns. AdManager.reportOpenAdClosed measures
            		// the display time from this point.
            		this.adManager.showTime = SystemClock.elapsedRealtime();
					
					long requestAdLatency = (this.adManager.showTime 
							- this.adManager.requestTime) / 1000;
					String chid = best.adId;
					String tvcid = best.tongId;
					// Report ad show
					AdRequestThread reportThread = new AdRequestThread(this.adManager.context, 
							AdType.AD_TYPE_OPEN, 
							RequestType.REQUEST_TYPE_AD_SHOW, 
							null);
					reportThread.setRequestParams(String.valueOf(requestAdLatency), 
							chid, 
							tvcid, 
							this.adManager.adId,
							this.adManager.requestToken, 
							null,
							null).start();
					
				}
			}
		} catch (SAXException e) {
        	// report the exception
        	 Message msg = this.adManager.handler.obtainMessage();
        	 // Message 64004 makes AdHandler send the message text as an exception report.
        	 msg.what = 64004;
        	 msg.obj = e.getMessage();
        	 this.adManager.handler.sendMessage(msg);
        }
	}
}
