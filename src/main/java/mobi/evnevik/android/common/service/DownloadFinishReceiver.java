/*
 * Acts on a broadcast whose APP_ID extra equals this app's package by reading the stored
 * download_result setting. On "finish" it opens the file of the CommService's current downloadTask
 * with the package installer. On "error" it starts CommService again with ck_update_type 28682.
 * The receiver keeps the service it was built with and reads downloadTask only when a broadcast
 * arrives.
 */
package mobi.evnevik.android.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import mobi.evnevik.android.common.api.AppConfigManager;

/**
 * Receives DN_FINISH, sent when the service's download ends and from its finished and failed
 * notifications: installs the downloaded file after a finish, resumes the download after an
 * error.
 */
final class DownloadFinishReceiver extends BroadcastReceiver {
	final CommService service;

	DownloadFinishReceiver(CommService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts for other packages are ignored, and so is a broadcast with no APP_ID extra.
		if (!context.getPackageName().equals(intent.getStringExtra("APP_ID"))) {
			return;
		}
		String result = AppConfigManager.getMiscString(context, "download_result");
		// A "finish" result with no download task left falls through and does nothing.
		if (result.equals("finish") && service.downloadTask != null) {
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			install.setDataAndType(Uri.parse("file://" + service.downloadTask.getFilePath()),
					"application/vnd.android.package-archive");
			context.startActivity(install);
		} else if (result.equals("error")) {
			Intent resume = new Intent(context, CommService.class);
			resume.putExtra("ck_update_type", 28682);
			context.startService(resume);
		}
	}
}
