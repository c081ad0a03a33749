package mobi.evnevik.android.common.api;

import android.content.Context;

public final class ResourceHelper {

	/**
	 * Looks a drawable or a string up by name through the app's R$ classes, the way
	 * AdUtils.getStyleId does for styles.
	 *
	 * @return the resource id, or -1 when the app has no such resource
	 */
	public static int getResourceId(Context context, String name) {
		String[] types = { "drawable", "string" };
		for (int i = 0; i < types.length; i++) {
			try {
				Class<?> rClass = Class.forName(context.getPackageName() + ".R$" + types[i]);
				return rClass.getField(name).getInt(rClass);
			} catch (Exception e) {
				// not of this type: try the next one
			}
		}
		return -1;
	}
}
