/*
 * Fills the DownloadTexts fields with English fragments that TaskHandler joins, e.g. "App " + name
 * and "42% downloaded".
 */
package mobi.evnevik.android.adsdk.download;

/**
 * 英文下载提示文本
 */
public final class EnglishDownloadTexts extends DownloadTexts {

    public EnglishDownloadTexts() {
        super();
        appPrefix = "App ";
        downloadingText = " downloading...";
        completeText = "Complete. ";
        failedText = "Failed. ";
        retryText = "Tap to retry.";
        installText = "Tap to install.";
        downloadedText = " downloaded";
    }

}
