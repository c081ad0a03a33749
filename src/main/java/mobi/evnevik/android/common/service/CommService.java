/*
 * Runs as a started service that dispatches each incoming intent on its ck_update_type extra.
 * Depending on that value it shows the stored ad as a notification, runs a click, gates and
 * launches request threads, cancels or resumes the one download task, spawns report threads or
 * opens TCCtrlDlg. The static fields are shared with ClickActionThread and ServiceMessageCallback.
 * The handler, bound to the main looper, delivers download progress to the callback, which builds
 * and owns the download notification held here. serviceId must equal a message's arg2 for the
 * callback to act on it.
 */
package mobi.evnevik.android.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.util.Random;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.api.LinkIntents;
import mobi.evnevik.android.common.api.ResourceHelper;
import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;
import mobi.evnevik.android.common.notify.ApkDownloader;
import mobi.evnevik.android.common.notify.ReportThread;
import mobi.evnevik.android.common.notify.TCCtrlDlg;

// Service that shows ad notifications, handles their clicks and tracks APK downloads
public class CommService extends Service {
	private static final String TAG = CommService.class.getSimpleName();
	// service's notification id
	static int notificationId = -1;
	// identifies this service instance in handler messages
	static int serviceId = 0x01000000;
	// used for message sending/handling
	static Handler handler;
	// used for notification management
	static NotificationManager notificationManager;
	// static notification identifier and reusable data resource
	static Notification notification;
	/**
	 * Name of the app being downloaded, taken from the stored ad when the callback builds the
	 * download notification.
	 */
	static String appName;
	/**
	 * Tap action of the in-progress download notification; it opens TCCtrlDlg.
	 */
	static PendingIntent pendingIntent;

	/**
	 * Current download, set by ClickActionThread and cleared on cancel; only one is tracked at a
	 * time.
	 */
	ApkDownloader downloadTask;

	/**
	 * Receives the DN_FINISH broadcast the callback sends on completion; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private final DownloadFinishReceiver downloadFinishReceiver = new DownloadFinishReceiver(this);

	public static int getServiceId() {
		return serviceId;
	}

	/**
	 * Needs notificationManager, which the handler callback sets on its first message. Clearing
	 * notification makes the next progress message rebuild it under a new id.
	 */
	static void cancelNotification() {
		notificationManager.cancel(notificationId);
		notification = null;
	}

	@Override
	// there is no binder for the service
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	// once the service is created, there are two things to do
	// -- assign the service id from the service's hash code
	// -- prepare the handler
	public void onCreate() {
		super.onCreate();
		// The sentinel is replaced only once. Because the field is static, a later instance keeps
		// the first instance's hash, and the handler below likewise keeps its first callback.
		if (serviceId == 0x01000000) {
			serviceId = this.hashCode();
		}
		if (handler == null) {
			handler = new Handler(getApplicationContext().getMainLooper(),
					new ServiceMessageCallback(this));
		}
		registerReceiver(downloadFinishReceiver, new IntentFilter(
				"mobi.evnevik.android.conn.DN_FINISH"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(downloadFinishReceiver);
		super.onDestroy();
	}

	@Override
	// any incoming request is started by explicit intent
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// a sticky service restarted by the system gets no intent: nothing to do
		if (intent == null) {
			return;
		}

		// A missing type defaults to 0x5000 (20480), which matches no branch and goes to a request
		// thread.
		int type = intent.getIntExtra("ck_update_type", 0x5000);

		if (type == 28680) {
			Thread thread = new ClickActionThread(this, intent);
			thread.start();
		} else
		// show the ad notification
		if (type == 28681) {
			AdResponse notifyData = AppConfigManager
					.loadNotifyStat(getApplicationContext());
			showAdNotification(notifyData.getRid(), notifyData.getAdReqDt());
			AppConfigManager.saveNotifyState(getApplicationContext(), 8);
		} else
		// trigger a new requesting task
		if (type == 28675) {
			// A missing extra counts as available, so only an explicit false skips the lock and
			// the day check.
			boolean external = intent.getBooleanExtra("sdcard_avilable", true);
			if (external) {
				if (AppConfigManager.tryLockGlobalConf()) {
					AppConfigManager.saveNotifyState(getApplicationContext(),
							4);

					try {
						// onStart runs on the main thread, so this blocks it for two seconds
						// before the day check.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (AppConfigManager.wasGlobalCheckedToday()) {
						AppConfigManager.saveNotifyState(
								getApplicationContext(), 10);
						// The lock is released here only on the path that starts no request
						// thread.
						AppConfigManager.releaseLocks();
					} else {
						new CommRequestThread(this, intent).start();
					}

				} else {
					AppConfigManager.saveNotifyState(getApplicationContext(),
							10);
				}
			} else {
				new CommRequestThread(this, intent).start();
			}
		} else

		// cancel the download task
		// if there is a running one that downloading
		// stopping it
		if (type == 28689) {
			if (downloadTask != null) {
				cancelNotification();
				downloadTask.cancel();
				downloadTask = null;
			}
		} else
		// resume one existed download task
		if (type == 28682) {
			if (downloadTask != null)
				downloadTask.start();
		} else
		// to use a new thread to implement log tasks
		if (type == 28690) {
			new ReportThread(getApplicationContext(), intent).start();
		} else if (type == 28928) {
			LanguageSetting language = LinkIntents.getLanguage(getApplicationContext());

			boolean isSimplifiedChn = language == LanguageSetting.CHINESE;

			Intent queryIntent = new Intent(getApplicationContext(),
					TCCtrlDlg.class);
			queryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			queryIntent.putExtra("from", "notify_query");

			if (isSimplifiedChn) {
				queryIntent.putExtra("req_lang", "cn");
			} else {
				queryIntent.putExtra("req_lang", "en");
			}

			startActivity(queryIntent);

		} // any other request is handled by a request thread
		else {
			new CommRequestThread(this, intent).start();
		}
	}// function: OnStart

	/**
	 * Posts the stored ad as an auto-cancelling notification and then reports the display. A tap
	 * starts this service with 28928 for open mode "1" and with 28680 for any other or missing
	 * mode. Each call takes a fresh id, so earlier ad notifications stay in place.
	 */
	protected final void showAdNotification(String reqId, String reqDt) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		Ad ad = AppConfigManager
				.loadNotifyAd(getApplicationContext());

		Intent intent = new Intent(getApplicationContext(), CommService.class);

		if (ad.getOpenMode() != null && ad.getOpenMode().equals("1")) {
			intent.putExtra("ck_update_type", 28928);
		} else {
			intent.putExtra("ck_update_type", 28680);
		}

		// Request code 0 with FLAG_UPDATE_CURRENT means all ad taps share one PendingIntent, whose
		// extras are overwritten by the latest call.
		PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		int iconResId = -1;
		Random rand = new Random();
		// nextInt(14) yields 0 to 13, so n runs from 1 to 14; a draw of 6 picks tc_notify_7, and a
		// lookup result of -1 falls back to "icon".
		int n = rand.nextInt(14) + 1;

		String iconName = "tc_notify_" + n;

		iconResId = ResourceHelper.getResourceId(getApplicationContext(),
				iconName);

		if (iconResId == -1) {
			iconResId = ResourceHelper.getResourceId(getApplicationContext(),
					"icon");
		}

		Notification mNotification = new Notification(iconResId,
				ad.getBar(), System.currentTimeMillis());

		mNotification.setLatestEventInfo(getApplicationContext(),
				ad.getTitle(), ad.getTxt(), contentIntent);
		long[] vibrate = new long[] { 100, 250, 100, 500 };
		mNotification.vibrate = vibrate;
		mNotification.defaults = Notification.DEFAULT_SOUND;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;

		// The counter is decremented before it is read, so the id differs from earlier ones,
		// including the download notification's id taken from the same counter.
		AppConfigManager.decrementNotifyId(getApplicationContext());

		int cid = AppConfigManager.getCurrNotifyId(getApplicationContext());
		mNotificationManager.notify(cid, mNotification);

		AppConfigManager.putMiscLong(getApplicationContext(),
				"time_display_ad", System.currentTimeMillis());

		// Reports the display with type 28676 through another start of this service, carrying the
		// request id, ad id and request date.
		Intent i = new Intent(getApplicationContext(), CommService.class);
		i.putExtra("ck_update_type", 28676);
		i.putExtra("r_id", reqId);
		i.putExtra("adid", ad.getAdid());
		i.putExtra("ad_req_dt", reqDt);
		startService(i);
	}
}
