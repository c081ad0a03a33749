/*
 * Gives this app's install time and the day count derived from it, both from default preferences,
 * plus a status string that defaults to "free". The install time is first stored when it is read,
 * under a key that depends on the version name.
 */
package mobi.evnevik.android.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.preference.PreferenceManager;

public final class InstallInfo {

    public static String getAppStat(Context ctx) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(ctx);
        return cfg.getString("TC_APP_STAT", "free");
    }

    /**
     * The first call under the current key stores the current time, and later calls return that
     * stored value.
     */
    public static long getInstallTime(Context ctx) {
        SharedPreferences cfg = PreferenceManager.getDefaultSharedPreferences(ctx);
        String key = getInstallTimeKey(ctx);
        long instTime = cfg.getLong(key, -1);
        if (instTime == -1) {
            instTime = System.currentTimeMillis();
            Editor editor = cfg.edit();
            editor.putLong(key, instTime);
            editor.commit();
        }
        return instTime;
    }

    public static int getInstallPeriod(Context ctx) {
        // The day of the first call counts as period 1.
        return AppConfigManager.daysSince(getInstallTime(ctx)) + 1;
    }

    private static String getInstallTimeKey(Context ctx) {
        String versionName = null;
        final String instTimeKey = "inst_time";
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pi.versionName;
            // A null version name gives "null_inst_time" through string concatenation, and a
            // version change gives a new key, so the install time starts over.
            return versionName + "_" + instTimeKey;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return instTimeKey;
    }
}
