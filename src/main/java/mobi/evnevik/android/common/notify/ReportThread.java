package mobi.evnevik.android.common.notify;

import android.content.Context;
import android.content.Intent;

import mobi.evnevik.android.common.api.HttpHelper;

/**
 * Posts a log request's values, with the device parameters, to the maker's report address.
 */
public final class ReportThread extends Thread {
	private final Context context;
	private final Intent request;

	public ReportThread(Context context, Intent request) {
		this.context = context;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			// HttpHelper keeps the answer in a static field: one request at a time uses it
			synchronized (HttpHelper.class) {
				HttpHelper.postForm(HttpHelper.serverUrl(context, "/report"),
						HttpHelper.requestParams(context, request), "UTF-8", 28690);
				HttpHelper.closeQuietly(HttpHelper.v1InputStream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
