/*
 * Puts a user agreement in front of the main compass screen, shown only for Chinese locales.
 * onCreate either starts the main activity at once or, while the stored "userAgreementAgree" flag
 * is false, shows dialog 1. The listeners it builds drive the rest: accepting saves the flag and
 * starts the main screen, rejecting shows dialog 2, that dialog's retry shows dialog 1 again, and
 * cancelling dialog 1 closes the activity. The tracker field is shared with those listeners, and
 * its session runs from onCreate to onDestroy.
 */
package mobi.evnevik.android.starcompass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.Locale;

/**
 * 本Activity作为用户协议对话框
 */
public class LicenseActivity extends Activity {
		
	GoogleAnalyticsTracker tracker;
	
	
	final void startMainActivity(){

		startActivity(new Intent(this, SuperCompassActivity.class));
		// Finishing removes the agreement screen from the back stack, so Back on the main screen
		// does not return to it.
		finish();
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Boolean IS_CHINESE = Locale.getDefault().getLanguage().equals("zh");//判断是否在中文环境
		
		tracker = GoogleAnalyticsTracker.getInstance();
	  	tracker.startNewSession("UA-00000000-0", 20, this);
	  	
	  	/* 根据不同环境变换 相关具体...设置 */
		if(IS_CHINESE) {
			
			// The flag defaults to false, so a first launch, or one after the preferences were
			// cleared, shows the agreement.
			if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
	                .getBoolean("userAgreementAgree", false)) {
				//还没有同意,打开 对话框显示信息
				showDialog(1);
				
				tracker.trackPageView("/license_10");
				tracker.trackEvent("UserAgreement", "On UserAgreement", "Show UserAgreement", 10);
				
			} else {//已经有同意,进入主页面
				
				startMainActivity();
			}
			
		} else {//非中文 直接 进入主页面

			startMainActivity();
			
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {// 设置对话框显示的数据

        /*------------- dialog 相关-----------*/
        final AlertDialog levelDialog;

        switch (id) {
// ---1---------------------------第一个 对话框------------------
            case 1:
                //title
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(null);
                builder.setTitle(R.string.enhanced_title);
                
                //content
                LayoutInflater inflater = getLayoutInflater();
			   	View layout = inflater.inflate(R.layout.license_dialog_content,null);
                
                CheckBox agree = (CheckBox) layout.findViewById(R.id.EnhancedCheck);
                
                builder.setView(layout);
                
                //button
                builder.setPositiveButton(R.string.enhanced_accept, new LicenseAgreeListener(this));
                builder.setNegativeButton(R.string.enhanced_reject, new LicenseDeclineListener(this));

                levelDialog = builder.create();
                // The listener needs the created dialog rather than the builder because it toggles
                // that dialog's own positive button, so it is attached after create().
                agree.setOnCheckedChangeListener(new LicenseCheckListener(this, levelDialog));
                levelDialog.setOnCancelListener(new LicenseCancelListener(this));

                return levelDialog;
//-----2--------第二个 对话框--------
            case 2:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setIcon(null);
                builder2.setTitle(R.string.dialog_error_title);
                builder2.setMessage(R.string.enhanced_errormsg);//设置对话框显示的内容
                builder2.setNegativeButton(R.string.retry, new LicenseRetryListener(this));
                // Not cancelable, so Back cannot dismiss this error dialog; its single retry
                // button is the way out.
                builder2.setCancelable(false);

                levelDialog = builder2.create();

                return levelDialog;
        }
        return null;
    }
    
	@Override
	protected void onDestroy() {
		tracker.stopSession();
		super.onDestroy();
		
	}
}
