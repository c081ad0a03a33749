/*
 * Draws the SDK's own banner from a list of ad slots and rotates through them on a timer. Message
 * 50 on the banner's handler drives the rotation, and message 51 closes the action overlay. The
 * rotation starts when the view is attached, pauses while the overlay is open, while the window is
 * hidden or while the screen is off, and resumes after a shorter delay. ScreenReceiver reads
 * windowVisibility and the handler to follow the screen state. The listener gets the session
 * length, the current slot and the serialized slot list when the view is clicked, hidden or
 * detached.
 */
package mobi.evnevik.android.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.evnevik.android.adsdk.config.AdSlot;
import mobi.evnevik.android.adsdk.request.AdUtils;

public class BannerView extends RelativeLayout implements View.OnClickListener { 
	private static final String TAG = BannerView.class.getSimpleName();
	
	RelativeLayout adContainer;
	private ImageView imageView;
	private RelativeLayout textContainer;
	TextView titleView;
	private RelativeLayout overlay;
	private Button actionButton;
	private int screenWidth;

	AdSlot[] ads;
	
	/**
	 * The value -1 means no slot has been shown yet. The first rotation sets it to a real index,
	 * and close reports send "-1" until then.
	 */
	int currentIndex = -1;
	/**
	 * Set by the rotator to the slot's AdDefaults index. It is passed as adType on click.
	 */
	int currentType;
	
	boolean expanded;
	
	Handler handler = new BannerHandler(this);
	Runnable rotateTask = new BannerRotator(this);
	/**
	 * The rotation period in milliseconds. The resume delays are fractions of it: 2500, 2000 and
	 * 4000 ms.
	 */
	int rotateInterval = 10000;

	/**
	 * Updated on every window visibility change, so that screen-on broadcasts do not restart the
	 * rotation for a hidden banner.
	 */
	int windowVisibility;
	
	private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
	
	private AdListener listener;
	
	private long sessionStart;
	
	public BannerView(Context context, AdSlot[] ads) {
		super(context);
		
		this.ads = ads;

		// configure screen size
		Context ctx = this.getContext();
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;	
		int density = metrics.densityDpi;
		
		// The banner's height comes from AdUtils.toDensityPixels for 50 at the device's density.
		// Its width fills the parent.
		LayoutParams fullwidth = new LayoutParams(LayoutParams.FILL_PARENT, AdUtils.toDensityPixels(density, 50));
		fullwidth.addRule(CENTER_HORIZONTAL);
		
		this.setBackgroundColor(Color.BLACK);
		
		adContainer = new RelativeLayout(ctx);
		adContainer.setBackgroundColor(Color.BLACK);
		adContainer.setLayoutParams(fullwidth);
		adContainer.setOnClickListener(this);
		this.addView(adContainer);
		
		imageView = new ImageView(ctx);
		imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageBitmap(AdUtils.loadAssetBitmap(ctx, "banner_bg_1.png"));
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setVisibility(View.VISIBLE);
        imageView.setLayoutParams(fullwidth);
        adContainer.addView(imageView);
        
        int textWidth = AdUtils.toDensityPixels(density, 46);
        
        // The text starts textWidth in from the left edge. Its width is the screen width minus
        // that margin, so it ends at the screen's right edge.
        LayoutParams textParam = new LayoutParams(screenWidth - textWidth, LayoutParams.WRAP_CONTENT);
        textParam.addRule(CENTER_VERTICAL);
        textParam.leftMargin = textWidth;
        textParam.rightMargin = AdUtils.toDensityPixels(density, 2);
        
        textContainer = new RelativeLayout(ctx);
        textContainer.setLayoutParams(textParam);
        
        LayoutParams contentParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        contentParam.addRule(CENTER_HORIZONTAL);
        
        titleView = new TextView(ctx);
        titleView.setVisibility(View.VISIBLE);
        titleView.setLayoutParams(contentParam);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setTextSize(20f);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine();
        titleView.setText("AcmeAds Banner");

        textContainer.addView(titleView);
        adContainer.addView(textContainer);
        
        overlay = new RelativeLayout(ctx);
        overlay.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // A semi-transparent black overlay holds the action button. It starts invisible and is
        // shown only while the banner is open.
        overlay.setBackgroundColor(0x80000000);
        overlay.setVisibility(View.INVISIBLE);
        
        LayoutParams buttonParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParam.addRule(CENTER_VERTICAL);
        buttonParam.addRule(ALIGN_PARENT_RIGHT);
        buttonParam.rightMargin = AdUtils.toDensityPixels(density, 6);
        
        actionButton = new Button(ctx);
        actionButton.setLayoutParams(buttonParam);     
        
        Bitmap bitmap = AdUtils.loadAssetBitmap(ctx, "banner_btn_dn.png");

		// Marking a low-density bitmap as high density makes BitmapDrawable scale it to the screen
		// from 240 dpi. A 160-dpi asset then draws at its pixel size on a 240-dpi screen, instead
		// of being enlarged 1.5 times.
		if (bitmap.getDensity() < DisplayMetrics.DENSITY_HIGH) {
			bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
		}
		BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
		actionButton.setBackgroundDrawable(drawable);
		actionButton.setOnClickListener(this);
        
        overlay.addView(actionButton);
        adContainer.addView(overlay);
	}
	
	/**
	 * Each slot becomes tongId:adId:weight, joined by commas with the last comma removed. For
	 * example, two slots give "a:1:3,b:2:-1", and an empty array gives "0".
	 */
	private String serializeAds() {
		StringBuffer sb = new StringBuffer();
		for (AdSlot ad : ads) {
			sb.append(ad.tongId).append(":")
				.append(ad.adId).append(":")
				.append(ad.weight).append(",");
		}
		if (sb.length() == 0) {
			sb.append("0");
		} else if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}

	public final void setListener(AdListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow () {
		super.onAttachedToWindow();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The receiver registered here is unregistered in onDetachedFromWindow. The two must stay
		// paired.
		getContext().registerReceiver(screenReceiver, filter);
		this.sessionStart = SystemClock.elapsedRealtime();
		// The session clock starts at attach. The first rotation is sent at once, so the first
		// slot appears without waiting a full interval.
		this.handler.sendEmptyMessage(50);
	}
	
	@Override
	public void onClick(View v) {
		if (v.equals(adContainer)) {
			boolean expanding = !this.expanded;
			if (expanding) {
				// show the action overlay, stop rotating and hide it again after a delay
				this.overlay.setVisibility(View.VISIBLE);
				this.handler.removeMessages(50);
				// Removing an earlier close timer makes the 3-second timeout count from this
				// opening.
				if (this.handler.hasMessages(51)) {
					this.handler.removeMessages(51);
				}
				this.handler.sendEmptyMessageDelayed(51, 
						3000L);
			} else {
				// hide the overlay and resume rotating
				this.overlay.setVisibility(View.INVISIBLE);
				this.handler.sendEmptyMessageDelayed(50, 
						this.rotateInterval / 4);
			}
			// Opening and closing both flip the flag here, after the branch has read its old
			// value.
			this.expanded = !this.expanded;
		} else if (v.equals(actionButton)) {
			if (null != this.listener) {
				AdSlot ad = this.ads[this.currentIndex];
				long sessionPeriod = (SystemClock.elapsedRealtime() - sessionStart) / 1000l;
				this.listener.onAdClicked(String.valueOf(sessionPeriod), 
						ad.adId, ad.tongId, this.currentType, ad.openMode, ad.urlId);
			}
			this.overlay.setVisibility(View.INVISIBLE);
			// A pending message 51 stays queued, but it does nothing once expanded is false. The
			// rotation resumes after rotateInterval / 5 ms.
			this.expanded = !this.expanded;
			this.handler.sendEmptyMessageDelayed(50, 
					this.rotateInterval / 5);
		}
	}

	@Override
	protected void onDetachedFromWindow () {
		// The pending rotation is cancelled, so the handler stops touching the views after detach.
		getContext().unregisterReceiver(screenReceiver);
		if (this.handler.hasMessages(50)) {
			this.handler.removeMessages(50);
		}
		// a pending collapse would start the rotation again on the detached view
		this.handler.removeMessages(51);
		if (null != this.listener) {
			long sessionPeriod = (SystemClock.elapsedRealtime() - sessionStart) / 1000l;
			// before the first rotation no ad has been shown: "-1", as for no suitable ad
			this.listener.onAdClosed(String.valueOf(sessionPeriod), 
					this.currentIndex < 0 ? "-1" : this.ads[this.currentIndex].adId, this.serializeAds());
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		this.windowVisibility = visibility;
		if (visibility == View.VISIBLE) {
			if (!this.handler.hasMessages(50)) {
				// The rotation restarts after 4000 ms only if no chain is pending. A second chain
				// would rotate twice per interval.
				this.handler.sendEmptyMessageDelayed(50,
						this.rotateInterval * 2 / 5);
			}
			if (null != this.listener) {
				this.listener.onAdVisibilityChanged(false, null, null, null);
			}
		} else if (visibility ==  View.GONE) {
			if (this.handler.hasMessages(50)) {
				this.handler.removeMessages(50);
			}
			if (null != this.listener) {
				long sessionPeriod = (SystemClock.elapsedRealtime() - sessionStart) / 1000l;
				this.listener.onAdVisibilityChanged(true, 
						String.valueOf(sessionPeriod), 
						this.currentIndex < 0 ? "-1" : this.ads[this.currentIndex].adId, this.serializeAds());
			}
		}
	}

	
}
