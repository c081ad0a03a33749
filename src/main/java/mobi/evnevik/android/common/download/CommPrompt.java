/*
 * Listens for COMN_ACTION broadcasts and turns them into a toast or a dialog. CommReceiver copies
 * the broadcast extras into this object's package-visible fields, then posts the status to
 * PromptHandler. PromptHandler reads those same fields to build the UI, and PromptClickListener
 * reads them again when a button is pressed. Because the handler is created with the no-argument
 * Handler constructor, the prompt must be built on a thread that has a Looper. The receiver stays
 * registered until unregister is called.
 */
package mobi.evnevik.android.common.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.api.LinkIntents;

/**
 * Presents communication prompt to user and takes care of properly send
 * response back.
 * <p>
 * Depending on the received status the prompt is shown either as a Toast or
 * as a Dialog.
 */
public final class CommPrompt
{
	/** Context the prompt is shown in */
	Context context;

	/** String constants used on UI elements */
	MessageStrings messages;

	/** Server acknowledgement status value */
	String status;

	/** Server acknowledgement identifier value */
	String requestId = "-1";

	/** Server acknowledgement user status value */
	String userStatus = "0";

	/** Server acknowledgement text value */
	String message;

	/** advertisement identifier value */
	String adId;

	/** Server acknowledgement url value */
	String url;

	/** elapsed time since boot when the dialog was shown */
	long startTime;

	/** elapsed period time of acknowledgement delivery */
	String elapsed;

	/** User dialog OK button label */
	String positiveLabel;

	/** User dialog Cancel button label */
	String negativeLabel;

	/** User dialog title */
	String barText;

	/** Server acknowledgement package name value */
	String packageName;

	/** Server acknowledgement application name value */
	String appName;

	/** Server acknowledgement open mode */
	String openMode;

	/** Server acknowledgement requestDate */
	String requestDate;

	/** Handler to process received messages from BroadcastReceiver */
	Handler handler = new PromptHandler(this);

	/** User dialog button click listener */
	PromptClickListener clickListener = new PromptClickListener(this);

	/** Registered BroadcastReceiver */
	private BroadcastReceiver receiver = new CommReceiver(this);

	/**
	 * Constructor
	 */
	public CommPrompt(Context context)
	{
		this.context = context;

		// The language decides which MessageStrings subclass supplies the toast text; any language
		// other than Chinese falls back to English.
		LanguageSetting region = LinkIntents.getLanguage(context
				.getApplicationContext());

		if (LanguageSetting.CHINESE == region)
		{
			messages = new ChineseMessages();
		}
		else
		{
			messages = new EnglishMessages();
		}

		// The action here must match the one CommReceiver checks in onReceive, or broadcasts are
		// either never delivered or ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("mobi.evnevik.android.receiver.COMN_ACTION");
		// only senders holding the app's own signature permission reach the prompt
		this.context.registerReceiver(receiver, filter,
				context.getPackageName() + ".permission.COMN_ACTION", null);
	}

	/**
	 * Must be called at most once per constructed prompt, after which no more responses are shown.
	 * A second call would make the platform throw, because the receiver is no longer registered.
	 */
	public final void unregister()
	{
		if (null != this.context)
		{
			this.context.unregisterReceiver(this.receiver);
		}
	}

	/**
	 * Returns "-1" until a broadcast has been received, then whatever r_id that broadcast carried,
	 * which may be null.
	 */
	public final String getRequestId()
	{
		return requestId;
	}

	public final String getAdId()
	{
		return adId;
	}
}
