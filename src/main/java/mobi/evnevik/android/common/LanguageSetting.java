package mobi.evnevik.android.common;

/**
 * The language the library's texts and requests use.
 */
public enum LanguageSetting {
	CHINESE,
	ENGLISH
}
