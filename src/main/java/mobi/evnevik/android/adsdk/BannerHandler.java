/*
 * Runs the banner's timers on the thread that created it. Message 50 rotates the banner and
 * re-arms itself, and message 51 closes an open overlay.
 */
package mobi.evnevik.android.adsdk;

import android.os.Handler;
import android.os.Message;

final class BannerHandler extends Handler {
	
	final BannerView banner;
	
	BannerHandler(BannerView banner) {
		// The no-argument Handler binds to the looper of the thread that creates the banner.
		super();
		this.banner = banner;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		if (msg.what == 50) {
			// rotate the banner and schedule the next rotation
			this.banner.handler.post(this.banner.rotateTask);
			
			this.banner.handler.sendEmptyMessageDelayed(50, 
					this.banner.rotateInterval);
		} else if (msg.what == 51) {
			if (this.banner.expanded) {
				this.banner.onClick(this.banner.adContainer);
			}
		}
	}
}
