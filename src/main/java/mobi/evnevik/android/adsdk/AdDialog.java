/*
 * Builds a full-screen ad dialog in code, with no XML layout, from one AdDialogData record and
 * bitmaps loaded from the app's assets. onCreate reads the display metrics, then builds a
 * RelativeLayout tree: icon, name and size label at the top, an exit button in the corner, a title
 * band, a column with description and size, and a download button anchored near the bottom. It
 * installs that tree as the content view. A click on either button dismisses the dialog first and
 * then forwards to a DialogInterface.OnClickListener, with which 1 for download and 2 for exit.
 * The listeners must be set before the user clicks, and a null listener is skipped.
 */
package mobi.evnevik.android.adsdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import mobi.evnevik.android.adsdk.config.AdDialogData;
import mobi.evnevik.android.adsdk.request.AdUtils;

/**
 * Customized dialog class use to show an 'open application' notification or an 
 * 'download thirty party application' notification.
 */
public final class AdDialog extends Dialog implements View.OnClickListener {

    /**
     * All view fields are assigned only in onCreate, so they stay null until the dialog is first
     * created. onClick tells the buttons apart by comparing against downloadButton and exitButton.
     */
    private ImageView iconView;
    private ImageButton exitButton;
    private TextView titleView;
    private TextView descView;
    private TextView detailView;
    private TextView sizeView;
    private TextView nameView;
    private ImageButton downloadButton;
    private RelativeLayout root;
    
    /**
     * Either listener may be left null. onClick then still dismisses the dialog but reports
     * nothing.
     */
    private DialogInterface.OnClickListener openListener, cancelListener;
    private AdDialogData adInfo;
    /**
     * Holds metrics.densityDpi, a dots-per-inch value rather than a scale factor. Every
     * AdUtils.toDensityPixels call in onCreate receives this value.
     */
    private int density;

    /**
     * The theme is passed straight to Dialog. adInfo supplies all the ad text and the icon asset
     * name that onCreate reads.
     */
    public AdDialog(Context context, int theme, AdDialogData adInfo) {
        super(context, theme);
        this.adInfo = adInfo;
    }

    /**
     * AdDialogListener casts the dialog it receives back to AdDialog and calls this to find out
     * which ad was shown.
     */
    public final AdDialogData getAdInfo() {
        return adInfo;
    }
    
    public final void setOpenListener(DialogInterface.OnClickListener listener) {
        this.openListener = listener;
    }

    public final void setCancelListener(DialogInterface.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * dismiss() runs before any callback, so a listener always sees an already dismissed dialog.
     * Codes 1 and 2 are the values AdDialogListener.onClick switches on. A click on any other view
     * only dismisses.
     */
    @Override
    public final void onClick(View view) {
        // destroy the dialog
        this.dismiss();
        
        if (view.equals(this.downloadButton)) {
            if (this.openListener != null)
                this.openListener.onClick(this, 1);
        } else if (view.equals(this.exitButton)) {
            if (this.cancelListener != null)
                this.cancelListener.onClick(this, 2);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The window animation style is looked up by resource name. A result of -1 means the style
        // was not found, and the default window animations are kept.
        int resId = AdUtils.getStyleId(this.getContext(), "open_dlg_anim");
        if (resId != -1)
            this.getWindow().setWindowAnimations(resId);

        Context context = this.getContext();
        
        // get display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        this.density = metrics.densityDpi;
        // The screen height in pixels is kept only to scale the download button's bottom margin
        // further down.
        int h = metrics.heightPixels;
        
        // create root container
        LayoutParams rootParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        this.root = new RelativeLayout(context);
        this.root.setLayoutParams(rootParams);
        // The background bitmap fills the whole root, since root spans the parent in both
        // directions.
        this.root.setBackgroundDrawable(new BitmapDrawable(context.getResources(), 
                AdUtils.loadAssetBitmap(context, "open_dlg_bg.png")));
        
        // create app icon
        LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconParams.topMargin = AdUtils.toDensityPixels(this.density, 15);
        iconParams.bottomMargin = AdUtils.toDensityPixels(this.density, 2);
        iconParams.leftMargin = AdUtils.toDensityPixels(this.density, 10);
        this.iconView = new ImageView(context);
        // RelativeLayout rules refer to siblings by id, so each view gets a fixed id before later
        // rules name it. The literal ids 1001 to 1011 must not repeat within this tree.
        this.iconView.setId(1001);
        this.iconView.setLayoutParams(iconParams);
        // The icon asset name is adInfo.iconName with ".jpg" appended.
        Bitmap iconBitmap = AdUtils.loadAssetBitmap(context, this.adInfo.iconName + ".jpg");
        // A bitmap below DENSITY_HIGH (240) is re-marked as 240 dpi, so Android scales it as
        // high-density art. For example, a 160-dpi bitmap drawn on a 240-dpi screen then shows at
        // its pixel size instead of 1.5 times larger. Bitmaps already at 240 or above keep their
        // own density.
        if (iconBitmap.getDensity() < DisplayMetrics.DENSITY_HIGH) {
            iconBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        }
        this.iconView.setImageBitmap(iconBitmap);
        this.root.addView(this.iconView);
        
        // create app name
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The name is aligned to the icon's bottom edge and to the parent's right side, 40 dp in
        // from that edge.
        nameParams.addRule(RelativeLayout.ALIGN_BOTTOM, this.iconView.getId());
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nameParams.rightMargin = AdUtils.toDensityPixels(this.density, 40);
        nameParams.bottomMargin = AdUtils.toDensityPixels(this.density, 8);
        this.nameView = new TextView(context);
        this.nameView.setId(1010);
        this.nameView.setLayoutParams(nameParams);
        this.nameView.setText(this.adInfo.label);
        this.nameView.setSingleLine();
        this.nameView.setTextColor(Color.BLACK);
        this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.root.addView(this.nameView);
        
        // create app size
        LayoutParams sizeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The label sits directly above the name and shares its left edge, so it moves with the
        // name. Its text is the fixed string "Apk size".
        sizeParams.addRule(RelativeLayout.ABOVE, this.nameView.getId());
        sizeParams.addRule(RelativeLayout.ALIGN_LEFT, this.nameView.getId());
        this.sizeView = new TextView(context);
        this.sizeView.setId(1011);
        this.sizeView.setLayoutParams(sizeParams);
        this.sizeView.setText("Apk size");
        this.sizeView.setSingleLine();
        this.sizeView.setTextColor(Color.BLACK);
        this.sizeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        this.root.addView(this.sizeView);
        
        // create exit button
        LayoutParams exitButtonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        exitButtonParams.topMargin = AdUtils.toDensityPixels(this.density, 14);
        exitButtonParams.rightMargin = AdUtils.toDensityPixels(this.density, 14);
        // These two rules pin the exit button to the top-right corner, inset 14 dp on each side.
        exitButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        exitButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.exitButton = new ImageButton(context);
        this.exitButton.setId(1002);
        this.exitButton.setLayoutParams(exitButtonParams);
        Bitmap exitBitmap = AdUtils.loadAssetBitmap(context, "open_dlg_exit.png");
        if (exitBitmap.getDensity() < DisplayMetrics.DENSITY_HIGH) {
            exitBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        }
        this.exitButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), exitBitmap));
        this.root.addView(this.exitButton);
        
        // create the line 1
        LayoutParams line1Params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        line1Params.addRule(RelativeLayout.BELOW, this.iconView.getId());
        // The negative margins pull this band 10 dp up toward the icon and pull the next view,
        // placed BELOW it, 22 dp up into the band's lower part.
        line1Params.topMargin = AdUtils.toDensityPixels(this.density, -10);
        line1Params.bottomMargin = AdUtils.toDensityPixels(this.density, -22);
        RelativeLayout line1 = new RelativeLayout(context);
        line1.setId(1003);
        line1.setLayoutParams(line1Params);
        Bitmap line1Bitmap = AdUtils.loadAssetBitmap(context, "open_dlg_line.png");
        if (line1Bitmap.getDensity() < DisplayMetrics.DENSITY_HIGH) {
            line1Bitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        }
        line1.setBackgroundDrawable(new BitmapDrawable(line1Bitmap));
        
        // create app title
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The title is added to the band, not to root, so CENTER_VERTICAL centres it within the
        // band's background height.
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        titleParams.leftMargin = AdUtils.toDensityPixels(this.density, 28);
        this.titleView = new TextView(context);
        this.titleView.setId(1004);
        this.titleView.setLayoutParams(titleParams);
        this.titleView.setText(this.adInfo.appName);
        this.titleView.setTextColor(Color.BLACK);
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
        line1.addView(this.titleView);
        this.root.addView(line1);
        
        // create container(description, size)
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The vertical LinearLayout stacks the description above the size text and keeps both
        // below the title band.
        containerParams.addRule(RelativeLayout.BELOW, line1.getId());
        containerParams.leftMargin = AdUtils.toDensityPixels(this.density, 17);
        containerParams.rightMargin = AdUtils.toDensityPixels(this.density, 10);
        LinearLayout container = new LinearLayout(context);
        container.setId(1005);
        container.setLayoutParams(containerParams);
        container.setOrientation(LinearLayout.VERTICAL);
        
        // create description
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        descParams.topMargin = AdUtils.toDensityPixels(this.density, 5);
        descParams.bottomMargin = AdUtils.toDensityPixels(this.density, 10);
        this.descView = new TextView(context);
        this.descView.setId(1007);
        this.descView.setLayoutParams(descParams);
        this.descView.setText(this.adInfo.description);
        this.descView.setSingleLine();
        this.descView.setTextColor(Color.rgb(0, 140, 255));
        this.descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        container.addView(this.descView);
        
        // create size
        RelativeLayout.LayoutParams sizeViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.detailView = new TextView(context);
        this.detailView.setId(1008);
        this.detailView.setLayoutParams(sizeViewParams);
        // adInfo.size is shown here, while the top-right label keeps its fixed text.
        this.detailView.setText(this.adInfo.size);
        this.detailView.setTextColor(Color.BLACK);
        this.detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        container.addView(this.detailView);
        
        this.root.addView(container);
        
        // create download button
        RelativeLayout.LayoutParams downloadButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 75 dp margin is scaled by screen height relative to 800 px, and the cast truncates.
        // For example, with h = 480 and a converted margin of 112, 480/800 = 0.6, 0.6 × 112 =
        // 67.2, and the margin becomes 67.
        downloadButtonParams.bottomMargin = (int)( h/(float)800 * AdUtils.toDensityPixels(this.density, 75));
        downloadButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        downloadButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        this.downloadButton = new ImageButton(context);
        this.downloadButton.setId(1009);
        this.downloadButton.setLayoutParams(downloadButtonParams);
        Bitmap downloadBitmap = AdUtils.loadAssetBitmap(context, "open_dlg_btn.png");
        if (downloadBitmap.getDensity() < DisplayMetrics.DENSITY_HIGH) {
            downloadBitmap.setDensity(DisplayMetrics.DENSITY_HIGH);
        }
        this.downloadButton.setBackgroundDrawable(new BitmapDrawable(context.getResources(), 
                downloadBitmap));
        this.root.addView(this.downloadButton);
        
        // build the main container
        LayoutParams contentViewLayout = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // root fills the dialog window. Nothing is visible until this content view is set.
        this.setContentView(this.root, contentViewLayout);
        
        // Both buttons route through this class's onClick, which then maps them to the 1 and 2
        // callbacks.
        this.exitButton.setOnClickListener(this);
        this.downloadButton.setOnClickListener(this);
    }
}
