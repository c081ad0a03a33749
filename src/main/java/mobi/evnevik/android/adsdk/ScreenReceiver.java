/*
 * Pauses and resumes the banner's rotation as the screen turns off and on. It acts only while the
 * banner's window is VISIBLE.
 */
package mobi.evnevik.android.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

final class ScreenReceiver extends BroadcastReceiver {

	final BannerView banner;

	ScreenReceiver(BannerView banner) {
		super();
		this.banner = banner;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (this.banner.windowVisibility != View.VISIBLE) {
			return;
		}
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_ON)) {
			// A new message 50 is sent only when none is pending. This keeps a single rotation
			// chain, restarted after rotateInterval * 2 / 5 = 4000 ms.
			if (!this.banner.handler
					.hasMessages(50)) {
				this.banner.handler
						.sendEmptyMessageDelayed(50,
								this.banner.rotateInterval * 2 / 5);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			if (this.banner.handler.hasMessages(50)) {
				this.banner.handler
						.removeMessages(50);
			}
		}
	}

}
