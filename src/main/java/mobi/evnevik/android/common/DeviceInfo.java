package mobi.evnevik.android.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;

import mobi.evnevik.android.common.api.ResourceHelper;

/**
 * The app's and the device's values that the requests carry. A value the device refuses or
 * lacks is "".
 */
public final class DeviceInfo {
	private final Context context;
	private final TelephonyManager telephony;
	private PackageInfo packageInfo;

	/**
	 * @param context the app's context
	 * @param flag every caller passes false; nothing reads it
	 */
	public DeviceInfo(Context context, boolean flag) {
		this.context = context;
		this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static String orEmpty(Object value) {
		return value == null ? "" : value.toString();
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public String getAppName() {
		return packageInfo == null ? ""
				: orEmpty(packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
	}

	public String getVersionName() {
		return packageInfo == null ? "" : orEmpty(packageInfo.versionName);
	}

	public String getDeviceId() {
		try {
			return orEmpty(telephony.getDeviceId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	public String getSubscriberId() {
		try {
			return orEmpty(telephony.getSubscriberId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	public String getSimOperator() {
		try {
			return orEmpty(telephony.getSimOperator());
		} catch (RuntimeException e) {
			return "";
		}
	}

	public String getCellLocation() {
		try {
			CellLocation location = telephony.getCellLocation();
			return orEmpty(location);
		} catch (RuntimeException e) {
			return "";
		}
	}

	public String getLocale() {
		return Locale.getDefault().toString();
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/** Width by height in pixels, e.g. "480x800". */
	public String getScreenSize() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels + "x" + metrics.heightPixels;
	}

	public int getDensityDpi() {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getChannel() {
		return getResourceString("EVNEVIK_CHANNEL");
	}

	public String getAdSdkId() {
		return getResourceString("EVNEVIK_AD_SDK_ID");
	}

	private String getResourceString(String name) {
		int id = ResourceHelper.getResourceId(context, name);
		return id == -1 ? "" : context.getString(id);
	}
}
