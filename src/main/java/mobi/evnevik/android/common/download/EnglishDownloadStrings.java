/*
 * English texts for the download notification. The leading and trailing spaces matter because
 * DownloadTask concatenates them directly: "App " plus "Foo" gives "App Foo".
 */
package mobi.evnevik.android.common.download;

public final class EnglishDownloadStrings extends DownloadStrings
{
	{
		appLabel = "App ";
		downloadingText = " downloading...";
		completeText = "Complete. ";
		failedText = "Failed. ";
		retryText = "Tap to retry.";
		installText = "Tap to install.";
		downloadedText = " downloaded";
	}
}
