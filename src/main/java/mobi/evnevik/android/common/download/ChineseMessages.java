/*
 * Chinese text for the toast shown when no update is pending.
 */
package mobi.evnevik.android.common.download;

public final class ChineseMessages extends MessageStrings
{
	{
		text = "当前软件为最新版本";
	}
}
