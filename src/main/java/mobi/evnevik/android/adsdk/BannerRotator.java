/*
 * Moves the banner to its next usable slot, updates the title text and counts one more showing of
 * that slot.
 */
package mobi.evnevik.android.adsdk;

import mobi.evnevik.android.adsdk.config.AdDefaults;
import mobi.evnevik.android.adsdk.request.AdUtils;

final class BannerRotator implements Runnable {
	
	final BannerView banner;
	
	BannerRotator(BannerView banner) {
		this.banner = banner;
	}

	@Override
	public final void run() {
		// seek for next ad
		do {
			// The index wraps around, and slots with weight -1 are skipped. For example, with 3
			// slots, current index 1 and slot 2 at -1, the next index is 0. The first call starts
			// from -1 and moves to 0.
			this.banner.currentIndex = (this.banner.currentIndex + 1) % this.banner.ads.length;
		} while (this.banner.ads[this.banner.currentIndex].weight == -1);
		int index = AdUtils.findAdIndex(this.banner.ads[this.banner.currentIndex].tongId, "banner");
		this.banner.titleView.setText(AdDefaults.defaultDescriptions[index]);
		this.banner.titleView.requestLayout();
		this.banner.currentType = index;
		// Weight counts how many times the slot has been shown, and it appears in the serialized
		// reports.
		this.banner.ads[this.banner.currentIndex].weight += 1;
	}
}
