/*
 * Installs a finished download when the user confirms the dialog shown by
 * AdManager.showExistingDownload.
 */
package mobi.evnevik.android.adsdk;

import android.content.DialogInterface;

import mobi.evnevik.android.adsdk.download.DownloadTask;

final class DownloadConfirmListener implements DialogInterface.OnClickListener {
	
	final AdManager adManager;
	private final DownloadTask downloadTask;
	
	DownloadConfirmListener(AdManager adManager, DownloadTask downloadTask) {
		this.adManager = adManager;
		this.downloadTask = downloadTask;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.downloadTask.installApk();
	}
}
