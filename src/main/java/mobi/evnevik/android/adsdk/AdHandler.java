/*
 * Receives the results of the background ad requests on the main looper and sends each kind to its
 * step in the load flow. A configuration result is stored on the shared AdManager, then the
 * open-ad and banner runnables are posted in that order. Error texts are forwarded to the server
 * as exception reports. A package-list result is kept for later filtering of ads.
 */
package mobi.evnevik.android.adsdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import mobi.evnevik.android.adsdk.config.AdConfig;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.RequestType;

final class AdHandler extends Handler {
	
	final AdManager adManager;
	
	AdHandler(AdManager adManager, Looper looper) {
		super(looper);
		this.adManager = adManager;
	}
	
	@Override
	public final void handleMessage(Message ev) {
		switch (ev.what) {
		// The two runnables are posted even when the object is not an AdConfig. Both return at
		// once while adConfig is still null.
		case 64001: {
			if (ev.obj instanceof AdConfig) {
				this.adManager.adConfig = (AdConfig)ev.obj;
				this.adManager.adId = this.adManager.adConfig.getRid();
				this.adManager.loadTime = SystemClock.elapsedRealtime();
				this.adManager.requestToken = this.adManager.adConfig.getAdReqDate();
			}
			
			/* Open ad		 */
			post(this.adManager.loadRunnable);
			
			/* Banner ad		 */
			post(this.adManager.bannerRunnable);
			
			break;
		}
		// Message 64002 and message 64004 take the same path: the string payload becomes the
		// content of an exception report, sent on its own thread.
		case 64002: {
			String exception = (String) ev.obj;
			
			/* Report error back */
			new AdRequestThread(this.adManager.context, 
					AdType.AD_TYPE_EXCEPTION, 
					RequestType.REQUEST_TYPE_EXCEPTION, 
					null).setExceptionContent(exception).start();
			
			break;
		}
		case 64003: {
			this.adManager.installedPackages = (String) ev.obj;
			break;
		}
		case 64004: {
			String exception = (String) ev.obj;
			new AdRequestThread(this.adManager.context, 
					AdType.AD_TYPE_EXCEPTION, 
					RequestType.REQUEST_TYPE_EXCEPTION, 
					null).setExceptionContent(exception).start();
			break;
		}
		default:
			break;
		}
	}
}
