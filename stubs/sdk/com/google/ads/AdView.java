/*
 * Stand-in for the AdMob SDK (not available here): no ad is fetched; once loadAd is called the view
 * shows a plain labelled bar of the banner's height.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private final AdSize size;
    private final String adUnitId;

    public AdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.size = size;
        this.adUnitId = adUnitId;
    }

    /**
     * The request argument is never read.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdMobStandIn", "loadAd " + adUnitId);
        setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.height,
                getResources().getDisplayMetrics()));
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setText("AdMob banner " + adUnitId);
    }

    /**
     * Only logs, where the SDK's destroy frees the view's ad resources.
     */
    public void destroy() {
        Log.i("AdMobStandIn", "destroy " + adUnitId);
    }
}
