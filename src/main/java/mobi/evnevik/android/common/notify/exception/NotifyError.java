/*
 * Final checked exception with an optional detail message and nothing else.
 */
package mobi.evnevik.android.common.notify.exception;

public final class NotifyError extends Exception {

	public NotifyError() {
		super();
	}

	public NotifyError(String detailMessage) {
		super(detailMessage);
	}

}
