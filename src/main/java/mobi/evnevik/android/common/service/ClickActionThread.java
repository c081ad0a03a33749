/*
 * Carries out the click on an ad notification off the main thread. The constructor copies the
 * stored ad and request statistics into fields, so later changes to the stored data do not affect
 * a click already under way. run() then acts on the open mode: it starts an APK download through
 * the service's shared handler, opens the link in the Play Store app, or opens it with any viewer.
 * After the action succeeds it starts CommService again with type 28677 and the request ids.
 */
package mobi.evnevik.android.common.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;
import mobi.evnevik.android.common.notify.ApkDownloader;

final class ClickActionThread extends Thread {
	final CommService service;

	String url;
	String requestId;
	String adId;
	String requestDate;
	String clickType;
	long showTime;

	public ClickActionThread(CommService service, Intent intent) {
		super();
		this.service = service;

		Ad ad = AppConfigManager
				.loadNotifyAd(service.getApplicationContext());
		AdResponse statData = AppConfigManager.loadNotifyStat(service
				.getApplicationContext());

		url = ad.getUrl();
		requestId = statData.getRid();
		adId = ad.getAdid();
		requestDate = statData.getAdReqDt();
		clickType = ad.getOpenMode();

		// A missing open mode falls to the plain link-viewing branch in run(), because run() only
		// checks for "1" and "3".
		if (clickType == null)
			clickType = "2";
		long shownAt = intent.getLongExtra("notification_show_time", -1);

		if (shownAt == -1) {
			showTime = -1;
		} else {
			// Seconds since the notification was shown, by integer division: shown 5500 ms ago
			// gives 5. When the extra is absent the value stays -1.
			showTime = (System.currentTimeMillis() - shownAt) / 1000;
		}
	}

	public void run() {
		try {
			if (clickType.equals("1")) {
				// Stored on the service so that later type 28689 (cancel) and 28682 (resume)
				// requests can reach this download; progress messages go to CommService.handler.
				service.downloadTask = new ApkDownloader(service
						.getApplicationContext(),
						CommService.handler, url
								);
				// start the download task
				service.downloadTask.start();
			} else if (clickType.equals("3")) {
				boolean isGPInstalled = AppConfigManager.isPackageInstalled(
						service, "com.android.vending");

				// Without the Play Store package nothing opens, but the type 28677 start below
				// still runs.
				if (isGPInstalled) {
					Uri uri = Uri.parse(url);

					Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
					mIntent.setPackage("com.android.vending");

					PendingIntent pi = PendingIntent.getActivity(service
							.getApplicationContext(), 0, mIntent, 0);
					pi.send();
				}
			} else {
				Uri uri = Uri.parse(url);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);

				PendingIntent pi = PendingIntent.getActivity(service
						.getApplicationContext(), 0, intent, 0);
				pi.send();
			}

			Intent i = new Intent(service.getApplicationContext(),
					CommService.class);
			i.putExtra("ck_update_type", 28677);
			i.putExtra("r_id", requestId);
			i.putExtra("adid", adId);
			i.putExtra("ad_req_dt", requestDate);
			service.startService(i);
		} catch (Exception exc) {
			// Any failure, including a failed send, skips the follow-up service start.
			exc.printStackTrace();
		}
	}

}
