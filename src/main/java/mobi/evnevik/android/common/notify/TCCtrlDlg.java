package mobi.evnevik.android.common.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.service.CommService;

/**
 * Asks the user about a download, by "from": "ck4update" (the update download's notification)
 * and "notify" (the ad download's notification) whether to cancel it, "notify_query" (the ad
 * notification) whether to download the ad's app. Texts follow "req_lang".
 */
public class TCCtrlDlg extends Activity implements View.OnClickListener {

	/** The dialog on screen, so that a finished install can close it. */
	private static TCCtrlDlg shown;

	private String from;
	private int taskId;
	private Button yesButton;

	/**
	 * Closes the dialog of that update download, if it still shows.
	 */
	public static void closeForTask(int downloadTaskId) {
		if (shown != null && "ck4update".equals(shown.from) && shown.taskId == downloadTaskId) {
			shown.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		shown = this;
		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		taskId = intent.getIntExtra("download_task_id", -1);
		boolean chinese = "cn".equals(intent.getStringExtra("req_lang"));
		boolean query = "notify_query".equals(from);
		String appName = "ck4update".equals(from) ? intent.getStringExtra("ad_app_name")
				: AppConfigManager.loadNotifyAd(getApplicationContext()).getApp();

		TextView message = new TextView(this);
		message.setTextSize(20);
		message.setPadding(20, 20, 20, 30);
		yesButton = new Button(this);
		Button noButton = new Button(this);
		if (query) {
			setTitle(chinese ? "下载" : "Download");
			message.setText(chinese ? "是否下载" + appName + "？" : "Download app " + appName + "?");
			yesButton.setText(chinese ? "下载" : "Download");
			noButton.setText(chinese ? "取消" : "No");
		} else {
			setTitle(chinese ? "取消" : "Cancel Download");
			message.setText(chinese ? appName + "正在下载是否取消？" : "Cancel downloading app " + appName + "?");
			yesButton.setText(chinese ? "取消下载" : "Cancel");
			noButton.setText(chinese ? "继续下载" : "Resume");
		}
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(noButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(yesButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(message);
		layout.addView(buttons);
		setContentView(layout);
		yesButton.setOnClickListener(this);
		noButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		finish();
		if (view != yesButton) {
			return;
		}
		if ("ck4update".equals(from)) {
			Intent in = new Intent();
			in.setAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL");
			in.addCategory(String.valueOf(taskId));
			in.putExtra("download_task_id", taskId);
			sendBroadcast(in);
		} else {
			Intent in = new Intent(getApplicationContext(), CommService.class);
			in.putExtra("ck_update_type", "notify".equals(from) ? 28689 : 28680);
			startService(in);
		}
	}

	@Override
	protected void onDestroy() {
		if (shown == this) {
			shown = null;
		}
		super.onDestroy();
	}
}
