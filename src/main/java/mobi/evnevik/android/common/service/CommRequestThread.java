package mobi.evnevik.android.common.service;

import android.content.Context;
import android.content.Intent;

import java.io.InputStream;
import java.util.List;

import mobi.evnevik.android.common.api.AppConfigManager;
import mobi.evnevik.android.common.api.HttpHelper;
import mobi.evnevik.android.common.api.InstallInfo;
import mobi.evnevik.android.common.download.AdInfo;
import mobi.evnevik.android.common.download.AdInfoParser;
import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;
import mobi.evnevik.android.common.notify.exception.NotifyException;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts one request to the maker's server: the device parameters and the request's own values.
 * The update check (20480) hands its answer to the prompt and then asks for the day's
 * notification ad (28675), whose answer is saved and shown; every other request is a report
 * whose answer is dropped.
 */
final class CommRequestThread extends Thread {
	final CommService service;
	final Intent request;

	CommRequestThread(CommService service, Intent request) {
		this.service = service;
		this.request = request;
	}

	@Override
	public void run() {
		Context context = service.getApplicationContext();
		int type = request.getIntExtra("ck_update_type", 0x5000);
		if (type == 28675) {
			requestNotifyAd(context);
			return;
		}
		try {
			long start = System.currentTimeMillis();
			// HttpHelper keeps the answer in a static field: one request at a time reads its own
			synchronized (HttpHelper.class) {
				// 0x5000 types are update requests, 0x7000 types notification-ad reports
				HttpHelper.postForm(HttpHelper.serverUrl(context, type < 0x7000 ? "/update" : "/notify"),
						HttpHelper.requestParams(context, request), "UTF-8", type);
				InputStream answer = HttpHelper.v1InputStream;
				try {
					if (type == 20480) {
						AdInfoParser parser = new AdInfoParser();
						HttpHelper.parseAnswer(answer, parser);
						broadcastUpdateInfo(context, parser.getInfo(),
								(System.currentTimeMillis() - start) / 1000);
					}
				} finally {
					HttpHelper.closeQuietly(answer);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (type == 20480) {
			// backing up the conf file makes the conf folder that the request's lock lives in
			AppConfigManager.backupConfFile(context);
			if (AppConfigManager.getNotifyState(context) == -1) {
				Intent notify = new Intent(context, CommService.class);
				notify.putExtra("ck_update_type", 28675);
				notify.putExtra("sdcard_avilable", AppConfigManager.isExternalStorageMounted());
				context.startService(notify);
			}
		}
	}

	/**
	 * Hands the update answer to the CommPrompt, as COMN_ACTION with the answer's fields.
	 */
	private static void broadcastUpdateInfo(Context context, AdInfo info, long seconds) {
		Intent intent = new Intent("mobi.evnevik.android.receiver.COMN_ACTION");
		intent.putExtra("APP_ID", context.getPackageName());
		intent.putExtra("COMN_TYPE", 1);
		intent.putExtra("r_stat", info.getStatus());
		intent.putExtra("r_id", info.getRequestId());
		intent.putExtra("txt", info.getText());
		intent.putExtra("url", info.getUrl());
		intent.putExtra("adid", info.getAdId());
		intent.putExtra("app", info.getAppName());
		intent.putExtra("pkg", info.getPackageName());
		intent.putExtra("bar", info.getBarText());
		intent.putExtra("submitbtn", info.getPositiveLabel());
		intent.putExtra("cancelbtn", info.getNegativeLabel());
		intent.putExtra("open_mode", info.getOpenMode());
		intent.putExtra("ad_req_dt", info.getRequestDate());
		intent.putExtra("t", String.valueOf(seconds));
		context.sendBroadcast(intent, context.getPackageName() + ".permission.COMN_ACTION");
	}

	/**
	 * Asks for the day's notification ad, saves the answer, and shows the ad when there is one.
	 * The global lock taken by the service is released whatever happens.
	 */
	private void requestNotifyAd(Context context) {
		try {
			List params = HttpHelper.requestParams(context, request);
			params.add(new BasicNameValuePair("period",
					String.valueOf(InstallInfo.getInstallPeriod(context))));
			// the conf summary is read from the card: without one the request goes without it
			if (request.getBooleanExtra("sdcard_avilable", true)) {
				String googlePlay = AppConfigManager.isPackageInstalled(context, "com.android.vending")
						? "1" : "0";
				params.add(new BasicNameValuePair("conf", AppConfigManager.buildSummary(googlePlay).xml));
			}
			AdResponse response = new AdResponse();
			Ad ad = new Ad();
			synchronized (HttpHelper.class) {
				HttpHelper.postForm(HttpHelper.serverUrl(context, "/notify"), params, "UTF-8", 28675);
				InputStream answer = HttpHelper.v2InputStream;
				try {
					parseNotifyAnswer(answer, response, ad);
				} finally {
					HttpHelper.closeQuietly(answer);
				}
			}
			AppConfigManager.saveNotifyStat(context, response);
			AppConfigManager.saveNotifyAd(context, ad);
			AppConfigManager.writeGlobalTimestamp();
			AppConfigManager.releaseLocks();
			// 6: answered today (4 asking, 8 shown, 10 skipped)
			AppConfigManager.saveNotifyState(context, 6);
			if ("1".equals(response.getRstat())) {
				Intent show = new Intent(context, CommService.class);
				show.putExtra("ck_update_type", 28681);
				context.startService(show);
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppConfigManager.releaseLocks();
		}
	}

	/**
	 * Reads the notification-ad answer, whose elements are the AdResponse and Ad fields:
	 * r_stat, r_id, ad_req_dt, show_mode (mode, strategy), adid, title, bar, txt, pkg, app, url
	 * and open_mode.
	 *
	 * @throws NotifyException when the answer is not well-formed or has no r_stat
	 */
	static void parseNotifyAnswer(InputStream in, AdResponse response, Ad ad)
			throws NotifyException {
		try {
			HttpHelper.parseAnswer(in, new NotifyAnswerHandler(response, ad));
		} catch (Exception e) {
			throw new NotifyException("malformed answer: " + e.getMessage());
		}
		if (response.getRstat() == null) {
			throw new NotifyException("answer without r_stat");
		}
	}

	/**
	 * Collects each element's text, which the parser may hand over in pieces, and stores it
	 * under the element's local name when the element ends.
	 */
	private static final class NotifyAnswerHandler extends DefaultHandler {
		private final AdResponse response;
		private final Ad ad;
		private final StringBuilder text = new StringBuilder();

		NotifyAnswerHandler(AdResponse response, Ad ad) {
			this.response = response;
			this.ad = ad;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			text.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			String value = text.toString();
			if (localName.equals("r_stat")) response.setRstat(value);
			else if (localName.equals("r_id")) response.setRid(value);
			else if (localName.equals("ad_req_dt")) response.setAdReqDt(value);
			else if (localName.equals("mode")) response.setShowModeMode(value);
			else if (localName.equals("strategy")) response.setShowModeStrategy(value);
			else if (localName.equals("adid")) ad.setAdid(value);
			else if (localName.equals("title")) ad.setTitle(value);
			else if (localName.equals("bar")) ad.setBar(value);
			else if (localName.equals("txt")) ad.setTxt(value);
			else if (localName.equals("pkg")) ad.setPkg(value);
			else if (localName.equals("app")) ad.setApp(value);
			else if (localName.equals("url")) ad.setUrl(value);
			else if (localName.equals("open_mode")) ad.setOpenMode(value);
			text.setLength(0);
		}
	}
}
