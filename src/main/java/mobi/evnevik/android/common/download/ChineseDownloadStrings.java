/*
 * Chinese texts for the download notification; DownloadTask joins them with no separators.
 */
package mobi.evnevik.android.common.download;

public final class ChineseDownloadStrings extends DownloadStrings
{
	{
		appLabel = "软件";
		downloadingText = "正在下载...";
		completeText = "下载完成";
		failedText = "下载失败";
		retryText = "点击可以重试";
		installText = "点击可以进行安装";
		downloadedText = "已完成下载 ";
	}
}
