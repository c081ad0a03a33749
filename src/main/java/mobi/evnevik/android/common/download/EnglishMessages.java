/*
 * English text for the toast shown when no update is pending.
 */
package mobi.evnevik.android.common.download;

public final class EnglishMessages extends MessageStrings
{
	{
		text = "Current version is up to date.";
	}
}
