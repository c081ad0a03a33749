package mobi.evnevik.android.common.download;

/**
 * Set of multi-language String constants used on the download notification
 */
public abstract class DownloadStrings
{
	public String appLabel;
	public String downloadingText;
	public String completeText;
	public String failedText;
	public String retryText;
	public String installText;
	public String downloadedText;
}
