/*
 * Receives the server response broadcast for the prompt and copies its extras into the owning
 * CommPrompt. It then passes the status to the prompt's handler as a message code. The fields are
 * overwritten on every accepted broadcast, so a second response arriving before the handler runs
 * replaces the data the first message will show.
 */
package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.common.DeviceInfo;

/**
 * COMN_ACTION Broadcast Receiver will process the communication response
 * from application server.
 */
final class CommReceiver extends BroadcastReceiver
{
	/**
	 * The prompt whose fields this receiver writes and whose handler it posts to.
	 */
	final CommPrompt owner;

	CommReceiver(CommPrompt owner)
	{
		this.owner = owner;
	}

	/**
	 * Retrieve the server response data from received Intent object
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Repeats the filter's action check, so a broadcast with another action changes nothing.
		if (intent.getAction().equals(
				"mobi.evnevik.android.receiver.COMN_ACTION"))
		{
			// Only the package name from DeviceInfo is used here, to compare with the APP_ID
			// extra.
			DeviceInfo deviceInfo = new DeviceInfo(context, false);
			String appId = intent.getStringExtra("APP_ID");
			int type = intent.getIntExtra("COMN_TYPE", 0);

			// A broadcast is accepted only when it names this app's package and has COMN_TYPE 1. A
			// missing COMN_TYPE reads as 0 and is ignored.
			if (appId != null && appId.equals(deviceInfo.getPackageName())
					&& type == 1)
			{
				String stat = intent.getStringExtra("r_stat");
				String reqId = intent.getStringExtra("r_id");
				String txt = intent.getStringExtra("txt");
				String url = intent.getStringExtra("url");
				// The "t" extra is stored as given and later forwarded unchanged as the "t" value
				// of the receipt that PromptHandler sends.
				String elapsed = intent.getStringExtra("t");

				// advertisement fields
				String adId = intent.getStringExtra("adid");
				String appName = intent.getStringExtra("app");
				String pkg = intent.getStringExtra("pkg");
				String barText = intent.getStringExtra("bar");
				String submitBtn = intent.getStringExtra("submitbtn");
				String cancelBtn = intent.getStringExtra("cancelbtn");
				String openMode = intent.getStringExtra("open_mode");
				String requestDate = intent.getStringExtra("ad_req_dt");

				// Update message object
				owner.requestId = reqId;
				// Every field is assigned even when the extra is absent, so a missing extra clears
				// the value left by an earlier broadcast to null.
				owner.message = txt;
				owner.adId = adId;
				owner.appName = appName;
				owner.packageName = pkg;
				owner.url = url;
				owner.barText = barText;
				owner.positiveLabel = submitBtn;
				owner.negativeLabel = cancelBtn;
				owner.openMode = openMode;
				owner.requestDate = requestDate;
				// Update response status
				owner.status = stat;
				// Update elapsed time value
				owner.elapsed = elapsed;

				// Delegate the response processing to handler attached to UI
				// thread
				if (stat.equals("0"))
				{
					// The status string maps to the message code of the same number: "0" leads to
					// a toast, and "1" to "3" to a dialog. Any other status updates the fields but
					// shows nothing.
					owner.handler.sendEmptyMessage(0);
				}
				else if (stat.equals("1"))
				{
					owner.handler.sendEmptyMessage(1);
				}
				else if (stat.equals("2"))
				{
					owner.handler.sendEmptyMessage(2);
				}
				else if (stat.equals("3"))
				{
					owner.handler.sendEmptyMessage(3);
				}
			}
		}
	}
}
