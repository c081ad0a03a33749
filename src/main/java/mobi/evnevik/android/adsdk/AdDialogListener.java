/*
 * Handles the outcome of an AdDialog for one AdManager. Cancelling the dialog and pressing its
 * exit button both report the ad as closed through AdManager.reportOpenAdClosed. Pressing download
 * records the click time, starts a click-report thread with the seconds elapsed since the ad was
 * shown, and then acts on the slot's openMode. Mode "1" queues a download and shows a toast, mode
 * "3" opens a market URL built from the package name, and any other mode opens a URL built from
 * the configured open-URL prefix.
 */
package mobi.evnevik.android.adsdk;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.widget.Toast;

import mobi.evnevik.android.adsdk.config.AdDialogData;
import mobi.evnevik.android.adsdk.download.DownloadTask;
import mobi.evnevik.android.adsdk.request.AdRequestThread;
import mobi.evnevik.android.adsdk.request.AdType;
import mobi.evnevik.android.adsdk.request.AdUtils;
import mobi.evnevik.android.adsdk.request.RequestType;
import mobi.evnevik.android.common.DeviceInfo;

/**
 * A listener to handle the events user clicks the button on the dialog.
 */
final class AdDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener {

    /**
     * The manager's fields are read and written directly: context, adConfig, downloadManager, the
     * id and token, and both timestamps.
     */
    final AdManager manager;
    
    AdDialogListener(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The cast assumes every dialog passed in is an AdDialog.
        AdDialogData adInfo = ((AdDialog)dialog).getAdInfo();
        AdManager.reportOpenAdClosed(manager, adInfo.tongId, adInfo.adId);
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final AdDialogData adInfo = ((AdDialog)dialog).getAdInfo();
        String url, tongId = adInfo.tongId, adId = adInfo.adId;
        
        // 1: download button, 2: exit button (see AdDialog.onClick)
        switch (which) {
            case 1:
                // report the click first
                this.manager.pendingTime = SystemClock.elapsedRealtime();
                long duration = (this.manager.pendingTime - this.manager.showTime) / 1000L;
                
                AdRequestThread adClick = new AdRequestThread(this.manager.context,
                        AdType.AD_TYPE_OPEN, RequestType.REQUEST_TYPE_AD_CLICK, null);
                adClick.setRequestParams(String.valueOf(duration), tongId, adId, this.manager.adId,
                        this.manager.requestToken, null, null).start();
                
                // The download and open URLs are built the same way: configured prefix, then the
                // slot's urlId, then the shared uri suffix from AdConfig.
                if (adInfo.openMode.equals("1")) {
                    url = this.manager.adConfig.getDownloadUrl() + adInfo.urlId + this.manager.adConfig.getUri();
                    DownloadTask task = new DownloadTask(this.manager.context, url, AdType.AD_TYPE_OPEN);
                    task.setReportInfo(this.manager.adId, tongId, adId, this.manager.requestToken, adInfo.appName,
                            adInfo.packageName);
                    this.manager.downloadManager.addTask(task);
                    // tips user
                    Toast.makeText(this.manager.context, adInfo.appName + " start downloading...",
                            Toast.LENGTH_LONG).show();
                } else if (adInfo.openMode.equals("3")) {
                    // The host app's name is passed as the referrer in the market URL.
                    String refer = new DeviceInfo(this.manager.context, false).getAppName();
                    url = AdManager.buildMarketUrl(adInfo.packageName, "open", refer, adInfo.appName);
                    AdUtils.openUrl(this.manager.context, url);
                } else {
                    url = this.manager.adConfig.getOpenUrl() + adInfo.urlId + this.manager.adConfig.getUri();
                    AdUtils.openUrl(this.manager.context, url);
                }
                break;
            case 2:
                // The exit button makes the same report as onCancel.
                AdManager.reportOpenAdClosed(this.manager, tongId, adId);
                break;
            default:
                break;
        }
    }
}
