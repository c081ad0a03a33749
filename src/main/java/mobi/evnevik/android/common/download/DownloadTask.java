/*
 * Downloads one APK on a DownloadThread and mirrors its progress in a notification. When the
 * download ends, it reports the outcome to CommService and launches the installer. The thread
 * reports through DownloadHandler on the main looper, which calls updateNotification. Each outcome
 * registers or unregisters the broadcast receivers for cancel, retry, install and package-added,
 * all keyed by the random downloadId. That id is also the notification id, the intent category and
 * the file name. The call order is setDownloadInfo, then start, and then cancel or the thread's
 * progress values drive the rest.
 */
package mobi.evnevik.android.common.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Random;

import mobi.evnevik.android.common.LanguageSetting;
import mobi.evnevik.android.common.api.LinkIntents;
import mobi.evnevik.android.common.notify.TCCtrlDlg;
import mobi.evnevik.android.common.service.CommService;

/**
 * DownloadTask is used to create, start or cancel a request of apk download for
 * an Android application.
 * <p>
 * While the download runs, a progress notification shows in the notification
 * bar.
 */
public final class DownloadTask
{
	/** Context of the download */
	Context context;

	/** Handler to process Thread message */
	Handler handler;

	/** NotificationManager */
	NotificationManager notificationManager;

	/** Notification object as part of the progress UI */
	Notification notification;

	/** download application name value */
	String appName;

	/** download package name value */
	String packageName;

	/** download url value */
	String url;

	/** download application download task identifier */
	int downloadId;

	/** advertisement identifier value */
	String adId;

	/** Server acknowledgement identifier value */
	String requestId;

	/** elapsed time since boot when the download finished */
	long finishTime;

	/** language setting */
	LanguageSetting region;

	/** String constants used on UI elements */
	DownloadStrings strings;

	/** DownloadTask state */
	DownloadTaskState state;

	/** Download worker thread */
	DownloadThread downloadThread;

	/**
	 * Picks how the notification texts are joined; it is true for every language except Chinese.
	 */
	boolean notChinese;

	private String requestDate;

	/**
	 * Set in start, and used by reportResult to measure the whole download time.
	 */
	private long startTime;

	private InstallReceiver installReceiver;

	private RetryReceiver retryReceiver;

	private CancelRequestReceiver cancelRequestReceiver;

	private CancelReceiver cancelReceiver;

	private PackageAddedReceiver packageReceiver;

	/**
	 * Each registered flag mirrors whether its receiver is currently registered, so that register
	 * and unregister calls can repeat without registering a receiver twice or unregistering one
	 * that is not registered.
	 */
	private boolean cancelRequestRegistered;

	private boolean cancelRegistered;

	private boolean retryRegistered;

	private boolean installRegistered;

	private boolean packageRegistered;

	/**
	 * Instantiate a new DownloadTask object for an apk download request
	 * 
	 * @param context
	 *            the context of the download
	 * @param url
	 *            the url from where the apk will be downloaded
	 */
	public DownloadTask(Context context, String url)
	{
		this.context = context;
		this.url = url;
		this.region = LinkIntents.getLanguage(this.context);
		// The same language test decides both the strings subclass and the layout of the
		// notification texts.
		this.notChinese = this.region != LanguageSetting.CHINESE;
		this.strings = this.region == LanguageSetting.CHINESE ? new ChineseDownloadStrings()
				: new EnglishDownloadStrings();

		// Progress messages from the worker thread are handled on the main looper, so
		// updateNotification and the receiver bookkeeping run on the UI thread.
		this.handler = new DownloadHandler(this, Looper.getMainLooper());

		Random random = new Random(System.currentTimeMillis());
		// The value is in 0 to 999999 and must be set before DownloadThread is built, because
		// getApkFileName reads it. Two tasks created in the same millisecond get the same seed and
		// therefore the same id.
		downloadId = random.nextInt(1000000);

		// Instantiate the download Thread
		downloadThread = new DownloadThread(this.context, this.handler,
				this.url, getApkFileName());
		// The state only changes later, in start, updateNotification and cancel.
		state = DownloadTaskState.DOWNLOAD_TASK_STATE_NOT_START;

		// Initialize the BroadCast Receiver
		cancelRequestReceiver = new CancelRequestReceiver(this);
		// The receivers are created here but registered only as the download moves through its
		// stages.
		cancelReceiver = new CancelReceiver(this);
		installReceiver = new InstallReceiver(this);
		packageReceiver = new PackageAddedReceiver(this);
		retryReceiver = new RetryReceiver(this);
	}

	/**
	 * Generate PendingIntent object that requests cancelling the download
	 * 
	 * @param context
	 *            the context of notification
	 * 
	 * @return a PendingIntent object to request cancelling current DownloadTask
	 */
	private PendingIntent createCancelIntent(Context context)
	{
		Intent intent = new Intent();
		// The category carries downloadId, and the receiver filter for this action uses the same
		// category, so only this task's receiver matches the broadcast.
		intent.setAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL_REQ");
		intent.addCategory(String.valueOf(downloadId));
		intent.putExtra("download_task_id", downloadId);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. The
		// category makes each task's intent distinct, so tasks do not overwrite each other's
		// intents.
		PendingIntent cancelIntent = PendingIntent.getBroadcast(context
				.getApplicationContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		return cancelIntent;
	}

	/**
	 * Report Application download result to application server
	 * 
	 * @param result
	 *            "1" for success, "0" for failure, "-1" for cancel
	 */
	private void reportResult(String result)
	{
		// Integer division truncates: 45,678 ms since start gives "45".
		long spentTime = SystemClock.elapsedRealtime() - startTime;
		spentTime = spentTime / 1000;

		// Send download result back
		Intent intent = new Intent(context, CommService.class);
		// Each kind of report carries its own ck_update_type value for CommService; the other
		// extras identify the request and the ad.
		intent.putExtra("ck_update_type", 20483);
		intent.putExtra("r_id", requestId);
		intent.putExtra("d_complete", result);
		intent.putExtra("t", String.valueOf(spentTime));
		intent.putExtra("adid", adId);

		context.startService(intent);
	}

	/**
	 * Update the download notification: -100 marks a failed download, 0 to 99
	 * is the progress in percent, 100 marks a finished download and -200
	 * removes the notification.
	 */
	final void updateNotification(int progress)
	{
		// The manager and the Notification are created on first use and then reused, so later
		// calls update the same notification entry with the same downloadId.
		if (notificationManager == null)
		{
			notificationManager = (NotificationManager) context
					.getApplicationContext().getSystemService(
							Context.NOTIFICATION_SERVICE);
		}
		if (notification == null)
		{
			// In the non-Chinese branch the ticker is the app name followed by " downloading...";
			// in the Chinese branch the app label comes first.
			if (notChinese)
			{
				notification = new Notification(
						android.R.drawable.stat_sys_download, appName
								+ strings.downloadingText,
						System.currentTimeMillis());
			}
			else
			{
				notification = new Notification(
						android.R.drawable.stat_sys_download, strings.appLabel
								+ appName + strings.downloadingText,
						System.currentTimeMillis());
			}
		}

		// On failure, cancel requests stop being received and a retry receiver takes their place,
		// so that tapping the error notification broadcasts DOWNLOAD_RETRY for this downloadId.
		if (progress == -100)
		{
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_FAILED;
			unregisterCancelRequestReceiver();
			registerRetryReceiver();
			reportResult("0");
			notification.icon = android.R.drawable.stat_notify_error;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			if (notChinese)
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName, strings.failedText + strings.retryText,
						createRetryIntent(context));
			}
			else
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName + strings.failedText, strings.retryText,
						createRetryIntent(context));
			}
			notificationManager.notify(downloadId, notification);
		}
		else if (progress >= 0 && progress < 100)
		{
			// While the download is in progress, tapping the notification sends the cancel
			// request. For example, 42 in English shows "42% downloaded".
			notification.icon = android.R.drawable.stat_sys_download;
			if (notChinese)
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName, progress + "%" + strings.downloadedText,
						createCancelIntent(context));
			}
			else
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName + strings.downloadingText,
						strings.downloadedText + progress + "%",
						createCancelIntent(context));
			}
			notificationManager.notify(downloadId, notification);
		}
		else if (progress == 100)
		{
			// finishTime is recorded here so that reportTimeSinceFinish can later measure from it.
			// The installer is launched right away, and the notification also offers an install
			// tap.
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_FINISHED;
			finishTime = SystemClock.elapsedRealtime();
			reportResult("1");
			unregisterCancelRequestReceiver();
			unregisterRetryReceiver();
			registerInstallReceiver();
			installApk();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.icon = android.R.drawable.stat_sys_download_done;
			if (notChinese)
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName, strings.completeText + strings.installText,
						createInstallIntent(context));
			}
			else
			{
				notification.setLatestEventInfo(context, strings.appLabel
						+ appName + strings.completeText, strings.installText,
						createInstallIntent(context));
			}
			notificationManager.notify(downloadId, notification);
		}
		else if (progress == -200)
		{
			// Only removes the notification; the state and the receivers stay as they are.
			notificationManager.cancel(downloadId);
		}
	}

	/**
	 * Generate PendingIntent object for retry notification action
	 * 
	 * @param context
	 *            the context of notification
	 * 
	 * @return a PendingIntent object to start current DownloadTask
	 */
	final PendingIntent createRetryIntent(Context context)
	{
		// Unlike createCancelIntent this passes flag 0, so an existing matching PendingIntent
		// keeps its original extras.
		Intent intent = new Intent();
		intent.setAction("mobi.evnevik.android.download.DOWNLOAD_RETRY");
		intent.addCategory(String.valueOf(downloadId));
		intent.putExtra("download_task_id", downloadId);
		PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		return retryIntent;
	}

	/**
	 * Generate PendingIntent object for install notification action
	 * 
	 * @param context
	 *            the context of notification
	 * 
	 * @return a PendingIntent object to start installing current DownloadTask
	 */
	final PendingIntent createInstallIntent(Context context)
	{
		Intent intent = new Intent();
		intent.setAction("mobi.evnevik.android.download.DOWNLOAD_INSTALL");
		intent.addCategory(String.valueOf(downloadId));
		intent.putExtra("download_task_id", downloadId);
		PendingIntent installIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);

		return installIntent;
	}

	/**
	 * Register the receiver for cancel requests of this download
	 */
	private synchronized void registerCancelRequestReceiver()
	{
		// A receiver registered with this filter hears only cancel requests carrying this task's
		// downloadId category.
		if (!cancelRequestRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL_REQ");
			filter.addCategory(String.valueOf(downloadId));

			context.getApplicationContext().registerReceiver(
					cancelRequestReceiver, filter);
			// Flipping the flag is the same as setting it to true here, because it was false on
			// entry.
			cancelRequestRegistered = !cancelRequestRegistered;
		}
	}

	/**
	 * Close the cancel dialog this task opened from its notification, if it
	 * still shows
	 */
	final void closeUpdateDialog()
	{
		// Keyed by downloadId, so only a dialog tied to this task is closed.
		TCCtrlDlg.closeForTask(downloadId);
	}

	/**
	 * Report the elapsed time since the download finished
	 */
	final void reportTimeSinceFinish()
	{
		// Measured from finishTime, which only the progress 100 path sets. For example, 12,900 ms
		// after finishing gives "12".
		long spentTime = SystemClock.elapsedRealtime() - finishTime;
		spentTime = spentTime / 1000;

		Intent intent = new Intent(context, CommService.class);
		intent.putExtra("ck_update_type", 20484);
		intent.putExtra("r_id", requestId);
		intent.putExtra("t", String.valueOf(spentTime));
		intent.putExtra("adid", adId);

		context.startService(intent);
	}

	final synchronized void registerRetryReceiver()
	{
		if (!retryRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.download.DOWNLOAD_RETRY");
			filter.addCategory(String.valueOf(downloadId));

			context.getApplicationContext().registerReceiver(retryReceiver,
					filter);
			retryRegistered = !retryRegistered;
		}
	}

	final synchronized void registerInstallReceiver()
	{
		if (!installRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.download.DOWNLOAD_INSTALL");
			filter.addCategory(String.valueOf(downloadId));

			context.getApplicationContext().registerReceiver(installReceiver,
					filter);
			installRegistered = !installRegistered;
		}
	}

	private synchronized void registerPackageReceiver()
	{
		if (!packageRegistered)
		{
			// PACKAGE_ADDED broadcasts carry a package: URI, so the data scheme is required for
			// the filter to match. No category is added, so every installed package reaches the
			// receiver.
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.intent.action.PACKAGE_ADDED");
			filter.addDataScheme("package");

			context.getApplicationContext().registerReceiver(packageReceiver,
					filter);
			packageRegistered = !packageRegistered;
		}
	}

	/**
	 * Unregister the receiver for cancel requests of this download
	 */
	final synchronized void unregisterCancelRequestReceiver()
	{
		// Each unregister does nothing when its flag is clear, so callers can invoke it without
		// knowing the current state.
		if (cancelRequestRegistered)
		{
			context.getApplicationContext().unregisterReceiver(
					cancelRequestReceiver);
			cancelRequestRegistered = !cancelRequestRegistered;
		}
	}

	final synchronized void registerCancelReceiver()
	{
		if (!cancelRegistered)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("mobi.evnevik.android.download.DOWNLOAD_CANCEL");
			filter.addCategory(String.valueOf(downloadId));

			context.getApplicationContext().registerReceiver(cancelReceiver,
					filter);
			cancelRegistered = !cancelRegistered;
		}
	}

	final synchronized void unregisterCancelReceiver()
	{
		if (cancelRegistered)
		{
			context.getApplicationContext().unregisterReceiver(cancelReceiver);
			cancelRegistered = !cancelRegistered;
		}
	}

	final synchronized void unregisterInstallReceiver()
	{
		if (installRegistered)
		{
			context.getApplicationContext().unregisterReceiver(installReceiver);
			installRegistered = !installRegistered;
		}
	}

	final synchronized void unregisterPackageReceiver()
	{
		if (packageRegistered)
		{
			context.getApplicationContext().unregisterReceiver(packageReceiver);
			packageRegistered = !packageRegistered;
		}
	}

	final synchronized void unregisterRetryReceiver()
	{
		if (retryRegistered)
		{
			context.getApplicationContext().unregisterReceiver(retryReceiver);
			retryRegistered = !retryRegistered;
		}
	}

	public final String getApkFileName()
	{
		// For example, downloadId 4821 gives "4821.apk". The same name is passed to DownloadThread
		// in the constructor.
		return new StringBuilder().append(downloadId).append(".apk").toString();
	}

	public final void setDownloadInfo(String requestId, String requestDate,
			String appName, String packageName, String adId)
	{
		this.requestId = requestId;
		this.requestDate = requestDate;
		this.appName = appName;
		// The package name is trimmed, presumably for later matching of added packages; a null
		// name stays null.
		if (packageName != null)
		{
			this.packageName = packageName.trim();
		}
		else
		{
			this.packageName = packageName;
		}
		this.adId = adId;
	}

	/**
	 * Start downloading apk to phone storage.
	 */
	public final void start()
	{
		// Does nothing while the thread is running. startTime and the cancel receiver are set up
		// only after the thread has been started.
		if (downloadThread != null && !downloadThread.isAlive())
		{
			downloadThread.start();
			startTime = SystemClock.elapsedRealtime();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_PROCEEDING;
			registerCancelRequestReceiver();
		}
	}

	public final void cancel()
	{
		if (notificationManager != null)
		{
			notificationManager.cancel(downloadId);
		}
		// The cancel result "-1" is reported every time cancel is called. The state and the
		// receivers change only if the thread is still running.
		reportResult("-1");

		if (downloadThread != null && downloadThread.isAlive())
		{
			downloadThread.cancel();
			state = DownloadTaskState.DOWNLOAD_TASK_STATE_CANCELED;
			unregisterCancelRequestReceiver();
			unregisterRetryReceiver();
		}
	}

	/**
	 * Launch the Android system package installer to install the download
	 * application
	 */
	public final void installApk()
	{
		// The package receiver is registered before the installer opens, so the package-added
		// broadcast from this install is not missed.
		registerPackageReceiver();

		Context context = this.context;
		String apkFileName = downloadThread != null ? downloadThread
				.getFilePath() : null;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// If there is no download thread, the path is the text "null".
		intent.setDataAndType(Uri.parse("file://" + apkFileName),
				"application/vnd.android.package-archive");
		context.getApplicationContext().startActivity(intent);
	}
}
