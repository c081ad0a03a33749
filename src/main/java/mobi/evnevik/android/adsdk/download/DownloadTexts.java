package mobi.evnevik.android.adsdk.download;

/**
 * 下载通知的提示文本
 */
public abstract class DownloadTexts {
    public String appPrefix;
    public String downloadingText;
    public String completeText;
    public String failedText;
    public String retryText;
    public String installText;
    public String downloadedText;
}
