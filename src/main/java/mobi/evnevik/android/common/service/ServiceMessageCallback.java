/*
 * Handles download messages posted to CommService's shared handler on the main looper. msg.what
 * holds the code: 0 to 99 is percent progress, 100 is completion, -100 is failure, -200 is
 * cancellation, and -300 and -400 are only reported. msg.arg2 must equal CommService.serviceId,
 * and msg.obj may carry a String message. The callback builds the static download notification
 * lazily and updates it in place for progress. At the end it replaces it with a final notification
 * under the same id. For every terminal code it starts a CommRequestThread with type 28678 and a
 * d_complete value.
 */
package mobi.evnevik.android.common.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.api.LinkIntents;
import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;
import mobi.evnevik.android.common.notify.TCCtrlDlg;

final class ServiceMessageCallback implements Handler.Callback {
	final CommService service;

	ServiceMessageCallback(CommService service) {
		this.service = service;
	}

	/**
	 * Always returns true, so messages for another serviceId are also treated as consumed.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// as long as there might be multiple services for handling
		// try to make sure only the service with correct id preserve
		// to handle the message
		if (CommService.serviceId == msg.arg2) {
			// assign the all necessary values
			int code = msg.what;
			Ad ad = null;
			AdResponse notifyData = null;
			// The cast has no check, so obj must be a String or null; only the -100 report uses
			// it.
			String message = (String) msg.obj;

			LanguageSetting language = LinkIntents.getLanguage(service
					.getApplicationContext());

			// Any language other than CHINESE gets the English texts.
			boolean isSimplifiedChn = language == LanguageSetting.CHINESE;

			// prepare the notification related configurations
			if (CommService.notificationManager == null) {
				// Fetched once and cached in the static field that cancelNotification() also uses.
				CommService.notificationManager = (NotificationManager) service
						.getSystemService(Context.NOTIFICATION_SERVICE);

			}
			// Null on the first message of a download and after any final message below, so each
			// new download gets a fresh notification, tap action and id. The ad is read here only
			// for its app name.
			if (CommService.notification == null) {
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				CommService.appName = ad.getApp();
				if (!isSimplifiedChn) {
					CommService.notification = new Notification(
							android.R.drawable.stat_sys_download, "App "
									+ CommService.appName + " downloading...",
							System.currentTimeMillis());
				} else {
					CommService.notification = new Notification(
							android.R.drawable.stat_sys_download, CommService.appName
									+ "正在下载...", System.currentTimeMillis());
				}
				// Tapping an in-progress notification opens TCCtrlDlg marked as coming from
				// "notify", in the current language.
				Intent intent = new Intent(
						service.getApplicationContext(), TCCtrlDlg.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("from", "notify");

				if (isSimplifiedChn) {
					intent.putExtra("req_lang", "cn");
				} else {
					intent.putExtra("req_lang", "en");
				}

				CommService.pendingIntent = PendingIntent.getActivity(service
						.getApplicationContext(), 0, intent, 0);

				// Decrementing the shared counter first gives this download an id no earlier
				// notification took from it.
				AppConfigManager.decrementNotifyId(service
						.getApplicationContext());

				CommService.notificationId = AppConfigManager
						.getCurrNotifyId(service.getApplicationContext());
			}
			// in case we received a download finished message, try to prepare
			// for the push notification
			if (code == 100) {
				// The broadcast built here is sent at once, reaching the DN_FINISH receiver
				// registered in CommService.onCreate. It is also wrapped as the tap action of the
				// completed notification.
				Intent intent = new Intent();
				intent.setAction("mobi.evnevik.android.conn.DN_FINISH");
				intent.putExtra("APP_ID", service.getApplicationContext()
						.getPackageName());
				PendingIntent pi = PendingIntent.getBroadcast(service
						.getApplicationContext(), 0, intent, 0);

				AppConfigManager.putMiscString(service.getApplicationContext(),
						"download_result", "finish");

				service.sendBroadcast(intent);

				CommService.notification = null;
				if (!isSimplifiedChn) {
					CommService.notification = new Notification(
							android.R.drawable.stat_sys_download_done, "App "
									+ CommService.appName, System
									.currentTimeMillis());
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), "App "
							+ CommService.appName, "Complete. Tap to install.",
							pi);
				} else {
					CommService.notification = new Notification(
							android.R.drawable.stat_sys_download_done,
							CommService.appName + "下载完成", System
									.currentTimeMillis());
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), CommService.appName
							+ "下载完成", "点击可以进行安装", pi);
				}
				CommService.notification.flags = Notification.FLAG_AUTO_CANCEL;
				CommService.notification.contentIntent = pi;
				// Posting under the same notificationId replaces the progress notification. The
				// field is cleared right after, so the next download rebuilds it.
				CommService.notificationManager.notify(
						CommService.notificationId, CommService.notification);
				CommService.notification = null;
				// short delay after posting the completed notification
				try {
					// The handler runs on the main looper, so this sleep holds every other queued
					// message back by 100 ms.
					Thread.sleep(100);
				} catch (Exception exc) {
				}

			} else if (code >= 0 && code < 100) {
				CommService.notification.icon = android.R.drawable.stat_sys_download;
				if (!isSimplifiedChn) {
					CommService.notification.tickerText = "App "
							+ CommService.appName + " downloading...";
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), "App "
							+ CommService.appName, code + "% downloaded",
							CommService.pendingIntent);
				} else {
					CommService.notification.tickerText = CommService.appName
							+ "正在下载...";
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), CommService.appName
							+ "正在下载...", "已完成下载 " + code + "%",
							CommService.pendingIntent);
				}

				CommService.notificationManager.notify(
						CommService.notificationId, CommService.notification);
			} // download error
			else if (code == -100) {
				// Unlike completion, no broadcast is sent now; it goes out only if the user taps
				// the failed notification.
				Intent intent = new Intent();
				intent.setAction("mobi.evnevik.android.conn.DN_FINISH");
				intent.putExtra("APP_ID", service.getApplicationContext()
						.getPackageName());
				PendingIntent pi = PendingIntent.getBroadcast(service
						.getApplicationContext(), 0, intent, 0);

				AppConfigManager.putMiscString(service.getApplicationContext(),
						"download_result", "error");
				CommService.notification = null;

				if (!isSimplifiedChn) {
					CommService.notification = new Notification(
							android.R.drawable.stat_notify_error, "App "
									+ CommService.appName, System
									.currentTimeMillis());
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), "App "
							+ CommService.appName, "Failed. Tap to retry.", pi);
				} else {
					CommService.notification = new Notification(
							android.R.drawable.stat_notify_error,
							CommService.appName + "下载失败",
							System.currentTimeMillis());
					CommService.notification.setLatestEventInfo(service
							.getApplicationContext(), CommService.appName
							+ "下载失败", "点击可以重试", pi);
				}

				CommService.notification.flags = Notification.FLAG_AUTO_CANCEL;
				CommService.notification.contentIntent = pi;
				CommService.notificationManager.notify(
						CommService.notificationId, CommService.notification);
				CommService.notification = null;
			} // canceled notification
			else if (code == -200) {
				// Removes the download notification and clears the field. Unlike 100 and -100, no
				// replacement is posted.
				CommService.cancelNotification();
			}
			// Runs after the notification work above for the same code, and progress codes match
			// no case. Each case re-reads the stored ad and request statistics and starts a
			// CommRequestThread directly, not through startService, with type 28678.
			switch (code) {
			// done
			case 100:
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				notifyData = AppConfigManager.loadNotifyStat(service
						.getApplicationContext());
				Intent intent = new Intent(service.getApplicationContext(),
						CommService.class);
				intent.putExtra("ck_update_type", 28678);
				intent.putExtra("r_id", notifyData.getRid());
				intent.putExtra("adid", ad.getAdid());
				intent.putExtra("ad_req_dt", notifyData.getAdReqDt());
				// d_complete by code: 100 gives "1", -100 gives "0", -200 gives "-1", -300 gives
				// "2" and -400 gives "3".
				intent.putExtra("d_complete", "1");
				intent.putExtra("msg", (String) null);
				new CommRequestThread(service, intent).start();
				break;
			// failed
			case -100:
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				notifyData = AppConfigManager.loadNotifyStat(service
						.getApplicationContext());
				Intent intent2 = new Intent(service.getApplicationContext(),
						CommService.class);
				intent2.putExtra("ck_update_type", 28678);
				intent2.putExtra("r_id", notifyData.getRid());
				intent2.putExtra("adid", ad.getAdid());
				intent2.putExtra("ad_req_dt", notifyData.getAdReqDt());
				intent2.putExtra("d_complete", "0");
				// Only the failure report carries msg.obj; the other cases send an explicit null.
				intent2.putExtra("msg", message);
				new CommRequestThread(service, intent2).start();

				break;
			// from canceled
			case -200:
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				notifyData = AppConfigManager.loadNotifyStat(service
						.getApplicationContext());
				Intent intent3 = new Intent(service.getApplicationContext(),
						CommService.class);
				intent3.putExtra("ck_update_type", 28678);
				intent3.putExtra("r_id", notifyData.getRid());
				intent3.putExtra("adid", ad.getAdid());
				intent3.putExtra("ad_req_dt", notifyData.getAdReqDt());
				intent3.putExtra("d_complete", "-1");
				intent3.putExtra("msg", (String) null);
				new CommRequestThread(service, intent3).start();
				break;

			// -300 and -400 change no notification; they only report.
			case -300:
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				notifyData = AppConfigManager.loadNotifyStat(service
						.getApplicationContext());
				Intent intent4 = new Intent(service.getApplicationContext(),
						CommService.class);
				intent4.putExtra("ck_update_type", 28678);
				intent4.putExtra("r_id", notifyData.getRid());
				intent4.putExtra("adid", ad.getAdid());
				intent4.putExtra("ad_req_dt", notifyData.getAdReqDt());
				intent4.putExtra("d_complete", "2");
				intent4.putExtra("msg", (String) null);
				new CommRequestThread(service, intent4).start();
				break;

			case -400:
				ad = AppConfigManager.loadNotifyAd(service
						.getApplicationContext());
				notifyData = AppConfigManager.loadNotifyStat(service
						.getApplicationContext());
				Intent intent5 = new Intent(
						service.getApplicationContext(), CommService.class);
				intent5.putExtra("ck_update_type", 28678);
				intent5.putExtra("r_id", notifyData.getRid());
				intent5.putExtra("adid", ad.getAdid());
				intent5.putExtra("ad_req_dt", notifyData.getAdReqDt());
				intent5.putExtra("d_complete", "3");
				intent5.putExtra("msg", (String) null);
				new CommRequestThread(service, intent5).start();
				break;
			}
		}
		return true;
	}
}
