/*
 * Base for the per-language prompt messages; each subclass sets text in its instance initializer.
 */
package mobi.evnevik.android.common.download;

/**
 * Set of multi-language String constants used for user interface elements
 */
public abstract class MessageStrings
{
	/**
	 * Left null unless a subclass assigns it; PromptHandler shows it as the toast text.
	 */
	public String text;
}
