/*
 * Builds a dialog-style screen in code that asks whether to stop an app download. It shows an info
 * icon and title, a white divider, a message naming the app, and Resume and Cancel buttons side by
 * side. The app name and task id come from the launching intent, which TaskHandler fills, and the
 * task id is kept in a package-visible field so the button listeners can read it. Every size goes
 * through dpToPx, which depends on the static DM set in onCreate, so DM must be assigned before
 * any layout code runs.
 */
package mobi.evnevik.android.adsdk.download;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Class for showing cancel dialog.
 */
public class CancelDlg extends Activity
{
    private String appName;
    /**
     * Task id read from the launching intent, or -1 when the extra is absent;
     * CancelConfirmListener sends it back in its cancel broadcast.
     */
    int taskId;
    private boolean useEnglish = true;

    /**
     * Rounds dp to pixels using the density last stored in DM; e.g. DM 1.5 and 5 dp gives
     * (int)(7.5 + 0.5) = 8. While DM is still 0, every result is 0.
     */
    private static int dpToPx(final float dpValue)
    {
        return (int) (DM * dpValue + 0.5f);
    }

    private RelativeLayout layout;
    private int screenWidth;

    /**
     * Screen density shared by every instance; because it is static, the most recent onCreate sets
     * it for all of them.
     */
    public static float DM = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this runs ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.layout = new RelativeLayout(this);
        this.setContentView(this.layout);
        this.screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Must be assigned before the first dpToPx call below.
        DM = getResources().getDisplayMetrics().density;
        appName = getIntent().getStringExtra("ad_app_name");
        taskId = getIntent().getIntExtra("download_task_id", -1);
        // icon
        final ImageView dialogIcon = new ImageView(this);
        dialogIcon.setBackgroundResource(android.R.drawable.ic_dialog_info);
        dialogIcon.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), 0);
        // Id 1 is the anchor that the title lines up with through ALIGN_TOP and RIGHT_OF.
        dialogIcon.setId(1);
        final RelativeLayout.LayoutParams locp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        locp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        locp.topMargin = dpToPx(10);
        locp.addRule(RelativeLayout.RIGHT_OF);
        locp.leftMargin = dpToPx(5);
        // title
        final TextView dialogTitle = new TextView(this);
        if (useEnglish) {
            dialogTitle.setText("Cancel Download");
        } else {
            dialogTitle.setText("取消");
        }
        dialogTitle.setTextSize(25);
        dialogTitle.setPadding(dpToPx(5), 0, dpToPx(5), 0);
        final RelativeLayout.LayoutParams lotp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lotp.addRule(RelativeLayout.ALIGN_TOP, 1);
        lotp.topMargin = dpToPx(-2);
        lotp.addRule(RelativeLayout.RIGHT_OF, 1);
        // divider
        final ImageView dividerLine = new ImageView(this);
        dividerLine.setBackgroundColor(Color.WHITE);
        // Id 2 lets the message place itself BELOW the divider.
        dividerLine.setId(2);
        dividerLine.setPadding(0, dpToPx(15), 0, dpToPx(5));
        dividerLine.setVisibility(View.VISIBLE);
        final RelativeLayout.LayoutParams drlp = new RelativeLayout.LayoutParams(
                screenWidth, 1);
        drlp.addRule(RelativeLayout.BELOW);
        drlp.topMargin = dpToPx(52);
        // message
        final TextView dialogText = new TextView(this);
        if (useEnglish) {
            dialogText.setText("Cancel downloading app " + appName + "?");
        } else {
            dialogText.setText(appName + "正在下载是否取消？");
        }
        dialogText.setTextSize(20);
        dialogText.setPadding(dpToPx(10), dpToPx(15), dpToPx(10), dpToPx(30));
        dialogTitle.setId(3);
        final RelativeLayout.LayoutParams relp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        relp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        relp.addRule(RelativeLayout.BELOW, 2);
        // resume button
        final Button ensureButton = new Button(this);
        if (useEnglish) {
            ensureButton.setText("Resume");
        } else {
            ensureButton.setText("继续下载");
        }
        ensureButton.setPadding(dpToPx(15), 0, dpToPx(5), 0);
        ensureButton.setId(4);
        // Each button takes 45% of the screen width, one pinned left and one right, both 150 dp
        // from the top; e.g. a 720 px screen gives 324 px buttons with a 72 px gap between them.
        final RelativeLayout.LayoutParams buplp = new RelativeLayout.LayoutParams(
                (int) (screenWidth * 0.45),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buplp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buplp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        buplp.topMargin = dpToPx(150);
        // cancel button
        final Button cancelButton = new Button(this);
        if (useEnglish) {
            cancelButton.setText("Cancel");
        } else {
            cancelButton.setText("取消下载");
        }
        cancelButton.setPadding(dpToPx(15), 0, dpToPx(5), 0);
        final RelativeLayout.LayoutParams bulp = new RelativeLayout.LayoutParams(
                (int) (screenWidth * 0.45),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        bulp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bulp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bulp.topMargin = dpToPx(150);
        // Views are added only after all their params exist; the relative rules find their anchors
        // by id when layout runs.
        layout.addView(dialogIcon, locp);
        layout.addView(dialogTitle, lotp);
        layout.addView(dividerLine, drlp);
        layout.addView(dialogText, relp);
        layout.addView(ensureButton, buplp);
        layout.addView(cancelButton, bulp);
        // 点击resume
        ensureButton.setOnClickListener(new ResumeListener(this));
        // 点击cancel
        cancelButton.setOnClickListener(new CancelConfirmListener(this));
    }

}
