/*
 * Runs on the main looper after the configuration arrives, and puts a banner into the container
 * the app set. Nothing is shown if the banner is turned off, the context is not an Activity, or no
 * container was given. The configured platform decides between an AdMob AdView and the SDK's own
 * rotating BannerView. For the SDK's own banner, slots whose apps are already installed are
 * disabled first. A parse error is routed to the handler as an exception report. If no slot is
 * left, a "no suitable ad" show report is sent in place of a banner.
 */
package mobi.evnevik.android.adsdk;

import android.app.Activity;
import android.os.Message;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import mobi.evnevik.android.adsdk.config.AdSlot;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.adsdk.request.RequestType;

import org.xml.sax.SAXException;

final class BannerAdRunnable implements Runnable {
	
	final AdManager adManager;
	
	BannerAdRunnable(AdManager adManager) {
		this.adManager = adManager;
	}
	
	@Override
	public final void run() {
		if (this.adManager.adConfig == null || !this.adManager.adConfig.getDisplayControl().bannerEnabled) {
			return;
		}
		
		// An AdView needs an Activity, and the banner's views are built from this Activity.
		if (this.adManager.context instanceof Activity) {
			
			Activity contextActivity = (Activity)this.adManager.context;
			if (this.adManager.container == null) {
				// no container layout was set for the banner
				return;
			}
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			// The platform is compared without regard to case. Any value other than "admob" uses
			// the SDK's own banner.
			if (this.adManager.adConfig.getBannerPlatform().equalsIgnoreCase(
					"admob")) {
				this.adManager.adView = new AdView(contextActivity, 
						AdSize.BANNER, this.adManager.slotId);
				this.adManager.container.addView(this.adManager.adView, 
						params);
				AdRequest adRequest = new AdRequest();
				this.adManager.adView.loadAd(adRequest);
			} else {
				
				boolean available = false;
				
				// start own banner
				AdSlot[] ads = this.adManager.adConfig.getMappings("banner");	
				
				try {
					// The helper compares the slots with the installed-package string held on
					// AdManager and returns whether any slot is still usable. A SAXException stops
					// the banner and is sent as message 64004, which AdHandler turns into an
					// exception report.
					available = AdUtils.disableMatchingBanners(ads, 
							this.adManager.installedPackages);
				} catch (SAXException e) {
					Message msg = this.adManager.handler.obtainMessage();
					msg.what = 64004;
					msg.obj = e.getMessage();
					this.adManager.handler.sendMessage(msg);
					return;
				}
				if (available) {
					BannerView banner = new BannerView(contextActivity, ads);
					banner.setListener(new BannerAdListener(this.adManager));
					// add banner to activity
					this.adManager.container.addView(banner, params);
				} else {
					// The latency is counted in whole seconds since loadAd. For example, a request
					// at 1000 ms and a check at 6200 ms give 5.
					long requestAdLatency = (SystemClock.elapsedRealtime() 
	        				- this.adManager.requestTime) / 1000;
					
					String chid = null;
					// The first configured slot's adId identifies the report, or "-1" if there is
					// none. The tvcid is always "-1" here.
					if (ads != null && ads[0] != null) {
						chid = ads[0].adId;
					} else {
						chid = "-1";
					}
					// No suitable ad.
					AdRequestThread reportThread = new AdRequestThread(this.adManager.context, 
							AdType.AD_TYPE_BANNER, 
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
				}
			}
		}
	}

}
