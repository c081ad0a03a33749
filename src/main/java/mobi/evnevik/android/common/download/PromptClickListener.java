/*
 * Handles both dialog buttons for a CommPrompt. Yes either starts a DownloadTask or opens the url,
 * depending on the open mode. Every click then sends the user's choice and the time the dialog was
 * open to CommService.
 */
package mobi.evnevik.android.common.download;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Toast;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.api.LinkIntents;
import mobi.evnevik.android.common.service.CommService;

final class PromptClickListener implements DialogInterface.OnClickListener
{
	final CommPrompt owner;

	PromptClickListener(CommPrompt owner)
	{
		this.owner = owner;
	}

	/**
	 * Process user choice on the issued Dialog prompt. Starts the download or
	 * opens the url if Yes was clicked, then reports the choice back.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any other button value leaves userStatus as it was, which is "0" initially.
		if (which == DialogInterface.BUTTON_NEGATIVE)
		{
			owner.userStatus = "-1";
		}
		else if (which == DialogInterface.BUTTON_POSITIVE)
		{
			owner.userStatus = "1";
			// Open mode "1" downloads the APK in-app and shows a start toast. Mode "3" and every
			// other value open the url in an ACTION_VIEW activity.
			if (owner.openMode.equals("1"))
			{
				DownloadTask dTask = new DownloadTask(owner.context,
						owner.url);

				// The download inherits the prompt's request, ad and app data, so its reports
				// carry the same r_id and adid.
				dTask.setDownloadInfo(owner.requestId, owner.requestDate,
						owner.appName, owner.packageName, owner.adId);
				dTask.start();

				if (LinkIntents.getLanguage(owner.context) == LanguageSetting.CHINESE)
				{
					Toast.makeText(owner.context, owner.appName + "开始下载...",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(owner.context,
							owner.appName + " start downloading...",
							Toast.LENGTH_LONG).show();
				}
			}
			else if (owner.openMode.equals("3"))
			{
				Uri uri = Uri.parse(owner.url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				owner.context.startActivity(it);
			}
			else
			{
				Uri uri = Uri.parse(owner.url);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				owner.context.startActivity(it);
			}
		}

		// startTime was set by PromptHandler just before the dialog was shown. For example, 8,400
		// ms gives "8".
		long spentTime = SystemClock.elapsedRealtime() - owner.startTime;
		spentTime = spentTime / 1000;

		// Send user action response back
		Intent intent = new Intent(owner.context, CommService.class);
		intent.putExtra("ck_update_type", 20482);
		intent.putExtra("r_id", owner.requestId);
		intent.putExtra("u_stat", owner.userStatus);
		intent.putExtra("t", String.valueOf(spentTime));
		intent.putExtra("adid", owner.adId);

		owner.context.startService(intent);
		// Only status "3" closes the hosting Activity after the choice, and only when the prompt's
		// context is an Activity.
		if (owner.status.equals("3") && owner.context instanceof Activity)
		{
			Activity activity = (Activity) owner.context;
			activity.finish();
		}
	}
}
