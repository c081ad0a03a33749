/*
 * Turns the status code that CommReceiver posted into UI on this handler's looper. Code 0 shows a
 * toast; codes 1 to 3 show a modal dialog whose buttons go to PromptClickListener. Both paths
 * first send a receipt to CommService with the r_id, elapsed time and adid from the owning
 * CommPrompt.
 */
package mobi.evnevik.android.common.download;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import mobi.evnevik.android.common.service.CommService;

/**
 * Communication Prompt Handler
 */
final class PromptHandler extends Handler
{
	final CommPrompt owner;

	PromptHandler(CommPrompt owner)
	{
		this.owner = owner;
	}

	/**
	 * Handle different status to create related UI elements
	 */
	@Override
	public final void handleMessage(Message msg)
	{
		// Codes outside 0 to 3 fall through both cases and do nothing.
		switch (msg.what)
		{
		/** No pending update */
		case 0:
			// The toast text comes from the language-selected MessageStrings.
			Toast.makeText(owner.context, owner.messages.text,
					Toast.LENGTH_SHORT).show();
			Intent statIntent = new Intent(owner.context, CommService.class);
			statIntent.putExtra("ck_update_type", 20481);
			statIntent.putExtra("r_id", owner.requestId);
			// The "t" value is forwarded exactly as it came in the broadcast.
			statIntent.putExtra("t", owner.elapsed);
			statIntent.putExtra("adid", owner.adId);
			owner.context.startService(statIntent);
			break;
		case 1:
		case 2:
		case 3:
			Intent receiveIntent = new Intent(owner.context, CommService.class);
			receiveIntent.putExtra("ck_update_type", 20481);
			receiveIntent.putExtra("r_id", owner.requestId);
			receiveIntent.putExtra("t", owner.elapsed);
			receiveIntent.putExtra("adid", owner.adId);
			owner.context.startService(receiveIntent);

			// Set before the dialog appears, so the time PromptClickListener reports covers how
			// long the dialog was open.
			owner.startTime = SystemClock.elapsedRealtime();
			// Because the dialog cannot be cancelled, it closes only through a button, which means
			// PromptClickListener always runs and sends the user response.
			new AlertDialog.Builder(owner.context)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle(owner.barText)
					.setMessage(owner.message)
					.setCancelable(false)
					.setPositiveButton(owner.positiveLabel, owner.clickListener)
					.setNegativeButton(owner.negativeLabel, owner.clickListener)
					.show();
			break;
		}

		super.handleMessage(msg);
	}
}
