package mobi.evnevik.android.common.notify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mobi.evnevik.android.common.download.DownloadThread;
import mobi.evnevik.android.common.service.CommService;

/**
 * Downloads the notification ad's APK on its own thread and hands each of its codes (0 to 99
 * progress, 100 done, -100 failed with the error text, -200 cancelled) to the service's handler,
 * marked with the service's id.
 */
public final class ApkDownloader implements Handler.Callback {
	private final Context context;
	private final Handler serviceHandler;
	private final String url;
	private final Handler relay = new Handler(Looper.getMainLooper(), this);
	private DownloadThread thread;

	public ApkDownloader(Context context, Handler serviceHandler, String url) {
		this.context = context;
		this.serviceHandler = serviceHandler;
		this.url = url;
	}

	/**
	 * Starts the download, or starts it anew once the last one has ended.
	 */
	public void start() {
		if (thread == null || !thread.isAlive()) {
			thread = new DownloadThread(context, relay, url, null);
			thread.start();
		}
	}

	public void cancel() {
		if (thread != null) {
			thread.cancel();
		}
	}

	public String getFilePath() {
		return thread == null ? null : thread.getFilePath();
	}

	@Override
	public boolean handleMessage(Message msg) {
		serviceHandler.obtainMessage(msg.what, msg.arg1, CommService.getServiceId(), msg.obj)
				.sendToTarget();
		return true;
	}
}
