/*
 * Final checked exception holding only an optional detail message, no other state.
 */
package mobi.evnevik.android.common.notify.exception;

public final class NotifyException extends Exception {

	public NotifyException() {
		super();
	}

	public NotifyException(String detailMessage) {
		super(detailMessage);
	}
}
