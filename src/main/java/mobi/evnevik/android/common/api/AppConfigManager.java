/*
 * Static helpers that keep an ad SDK's state in three SharedPreferences stores and in files.
 * Default preferences hold the daily notify and statistics states and the ad show time,
 * "tc_misc_1.1" holds loose values and the notification id, and "notify_1.1" holds the last ad and
 * its response. Daily states are saved with a date key whose day starts at the install time of
 * day, so their getters return -1 once that key no longer matches. backupConfFile writes a binary
 * record for this package privately and copies it to an external conf folder, and buildSummary
 * later reads every matching copy into one XML summary. tryLockGlobalConf keeps its lock in static
 * fields until releaseLocks.
 */
package mobi.evnevik.android.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mobi.evnevik.android.common.notify.Ad;
import mobi.evnevik.android.common.notify.AdResponse;

public class AppConfigManager {

    private static final String TAG = AppConfigManager.class.getSimpleName();

    /**
     * Integer division truncates, so 36 hours ago gives 1, and a time less than a day in the
     * future gives 0.
     */
    public static int daysSince(long time) {
        return (int) ((System.currentTimeMillis() - time) / (1000 * 60 * 60 * 24));
    }

    /**
     * Returns 0 when the key was never stored.
     */
    public static long getMiscLong(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);
        return pref.getLong(key, 0);
    }

    /**
     * Time of day in the default time zone, e.g. 14:30 gives 52,200,000.
     */
    private static long millisSinceMidnight(long localInMillis) {
        Calendar dayStart = Calendar.getInstance();
        dayStart.setTimeInMillis(localInMillis);
        dayStart.set(Calendar.HOUR_OF_DAY, 0);
        dayStart.set(Calendar.MINUTE, 0);
        dayStart.set(Calendar.SECOND, 0);
        dayStart.set(Calendar.MILLISECOND, 0);
        long midnightInMillis = dayStart.getTimeInMillis();
        return localInMillis - midnightInMillis;
    }

    /**
     * Returns "" when the key was never stored.
     */
    public static String getMiscString(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);
        return pref.getString(key, "");
    }

    // A "day" starts at the time of day the app was installed.
    private static String getTodayDateKey(Context ctx) {
        long now = System.currentTimeMillis();
        long inst = InstallInfo.getInstallTime(ctx);
        // If the install was at 09:00 and it is now 07:00, 7h is less than 9h, so the key is
        // yesterday's date; from 09:00 on it is today's.
        long useDate = millisSinceMidnight(now) < millisSinceMidnight(inst) ? now - 1000 * 60 * 60 * 24 : now;
        return formatDate(useDate);
    }

    /**
     * commit writes synchronously and returns false if the write fails; the state is saved
     * together with the current day key that getNotifyState compares against.
     */
    public static boolean saveNotifyState(Context ctx, int state) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putInt("notify_state", state);
        editor.putString("notify_date", getTodayDateKey(ctx));

        return editor.commit();
    }

    /**
     * No day key is stored here, so the value stays valid until it is overwritten.
     */
    public static boolean saveAdShowTime(Context ctx, long adShowTime) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putLong("ad_show_time", adShowTime);

        return editor.commit();
    }

    public static boolean putMiscLong(Context ctx, String key, long value) {

        SharedPreferences sp = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);

        Editor editor = sp.edit();
        editor.putLong(key, value);

        return editor.commit();
    }

    public static boolean putMiscString(Context ctx, String key, String value) {

        SharedPreferences sp = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);

        Editor editor = sp.edit();
        editor.putString(key, value);

        return editor.commit();
    }

    /**
     * A null response writes nothing and returns false; these keys share "notify_1.1" with
     * saveNotifyAd but do not overlap with its keys.
     */
    public static boolean saveNotifyStat(Context ctx, AdResponse adResponse) {
        boolean ok = false;
        if (adResponse != null) {
            SharedPreferences sp = ctx.getSharedPreferences("notify_1.1", Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putString("rstat", adResponse.getRstat());
            editor.putString("rid", adResponse.getRid());
            editor.putString("adReqDt", adResponse.getAdReqDt());
            editor.putString("showModeMode", adResponse.getShowModeMode());
            editor.putString("showModeStrategy", adResponse.getShowModeStrategy());
            ok = editor.commit();
        }
        return ok;
    }

    /**
     * saveTime is stamped with the current time, so loadNotifyAd can tell how old the stored ad
     * is.
     */
    public static boolean saveNotifyAd(Context ctx, Ad ad) {
        boolean ok = false;
        if (ad != null) {
            SharedPreferences sp = ctx.getSharedPreferences("notify_1.1", Context.MODE_PRIVATE);
            Editor editor = sp.edit();
            editor.putString("adid", ad.getAdid());
            editor.putString("title", ad.getTitle());
            editor.putString("bar", ad.getBar());
            editor.putString("txt", ad.getTxt());
            editor.putString("pkg", ad.getPkg());
            editor.putString("app", ad.getApp());
            editor.putString("url", ad.getUrl());
            editor.putString("openMode", ad.getOpenMode());
            editor.putLong("saveTime", System.currentTimeMillis());
            ok = editor.commit();
        }
        return ok;
    }

    /**
     * Gives -1 if nothing was saved or if the state was saved under another day key; with an
     * install at 09:00, a state saved at 08:00 expires at 09:00 the same morning.
     */
    public static int getNotifyState(Context ctx) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String date = sp.getString("notify_date", "");
        int state = -1;
        if (getTodayDateKey(ctx).equals(date)) {
            state = sp.getInt("notify_state", -1);
        }
        return state;
    }

    public static long getAdShowTime(Context ctx) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // -1 means no show time was ever saved.
        long adShowTime = sp.getLong("ad_show_time", -1);
        return adShowTime;
    }

    private static String formatDate(long date) {
        // A new formatter on each call, using the default time zone, so the key follows the
        // device's local calendar.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date(date));
    }

    /**
     * Both stay open between tryLockGlobalConf and releaseLocks; closing the stream also closes
     * its channel, which drops the lock.
     */
    private static FileLock fileLock;
    private static FileOutputStream lockStream;

    /**
     * Returns true only when this call got the lock; tryLock gives null when another process holds
     * it, and any exception, such as a missing folder, gives false.
     */
    public static boolean tryLockGlobalConf() {
        boolean achieved = false;
        try {
            File global = new File("/sdcard/EvneVik/conf/global.conf");
            if (!global.exists()) global.createNewFile();
            // A stream left over from an earlier call is closed first, which drops any lock it
            // held.
            if (lockStream != null) {
                try {
                    lockStream.close();
                } catch (Exception e) {
                }
                lockStream = null;
            }
            // Opening this stream truncates global.conf, so the file only serves as a lock target.
            lockStream = new FileOutputStream(global);
            fileLock = lockStream.getChannel().tryLock();
            achieved = fileLock != null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return achieved;
    }

    public static boolean isPackageInstalled(Context ctx, String pkg) {

        boolean installed = false;

        PackageManager pm = ctx.getPackageManager();

        try {
            // Throws NameNotFoundException when the package is absent, which leaves installed
            // false.
            pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return installed;
    }

    public static int getCurrNotifyId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);
        // When no id was stored, the resource id of "app_name" is the starting value that
        // decrementNotifyId counts down from.
        return sp.getInt("curr_notify_id", ResourceHelper.getResourceId(ctx, "app_name"));
    }

    /**
     * Releases the lock before closing its stream; fields that are already null are skipped, and
     * both end up null.
     */
    public static void releaseLocks() {
        if (fileLock != null) {
            try {
                fileLock.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            fileLock = null;
        }
        if (lockStream != null) {
            try {
                lockStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockStream = null;
        }
    }

    public static void writeGlobalTimestamp() {
        RandomAccessFile global = null;
        try {
            // "rwd" writes content synchronously; the 8 bytes at offset 0 are overwritten, and
            // wasGlobalCheckedToday reads them back.
            global = new RandomAccessFile("/sdcard/EvneVik/conf/global.fconf", "rwd");
            global.writeLong(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (global != null) try {
                global.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only if the external copy finished; when external storage is not mounted the
     * private record is still rewritten, but the result is false.
     */
    public static boolean backupConfFile(Context ctx) {
        boolean ok = false;
        FileInputStream fis = null;
        FileOutputStream fos = null;

        String pkgName = ctx.getPackageName();
        String confName = pkgName + ".conf";
        // This path must match the one writeConfFile builds, or the copy would read a different
        // file.
        String confPath = "/data/data/" + pkgName;
        confPath += "/files";

        File src = new File(confPath, confName);

        long installTime = InstallInfo.getInstallTime(ctx);
        // Rewritten before the copy so the external file carries the current version and label.
        writeConfFile(ctx, installTime);

        if (isExternalStorageMounted()) {
            File tcConfDir = new File("/sdcard/EvneVik/conf");
            if (!tcConfDir.exists()) {
                tcConfDir.mkdirs();
            }
            File ext = new File(tcConfDir, pkgName + ".conf");
            try {
                fis = new FileInputStream(src);
                fos = new FileOutputStream(ext);
                byte[] buf = new byte[1024];

                // read returns -1 at end of file; each pass writes the i bytes it just read.
                for (int i = 0; ((i = fis.read(buf)) != -1); ) {
                    fos.write(buf, 0, i);
                }
                fos.flush();
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return ok;
    }

    /**
     * The record is an 8-byte install time followed by two modified-UTF strings, each with a
     * 2-byte length, for version and label; readAppRecord reads them in this order. Mode "rw" does
     * not truncate, so bytes left from a longer earlier record stay after the new one, and the
     * reader never reaches them. The result is true whether or not the write succeeded.
     */
    private static boolean writeConfFile(Context ctx, long installTime) {
        PackageManager pm = ctx.getPackageManager();
        String versionName = null;
        String appName = null;
        String packageName = null;

        try {
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            packageName = pi.packageName;
            versionName = pi.versionName;
            appName = pi.applicationInfo.loadLabel(pm).toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        String confName = packageName + ".conf";
        String confPath = "/data/data/" + packageName;
        confPath += "/files";

        File dir = new File(confPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File f = new File(dir, confName);

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            raf.writeLong(installTime);
            // a package without a version name writes an empty one
            raf.writeUTF(versionName == null ? "" : versionName);
            raf.writeUTF(appName);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) try {
                raf.close();
            } catch (IOException ignore) {
            }
        }
        return true;
    }

    /**
     * Unlike the daily keys above, this compares against calendar midnight. A timestamp from 10:00
     * today gives true, one from 23:00 yesterday gives false. Mode "rwd" creates the file if it is
     * missing, and reading 8 bytes from an empty file then throws EOFException, which the catch
     * below turns into false.
     */
    public static boolean wasGlobalCheckedToday() {
        RandomAccessFile global = null;
        boolean checkedToday = false;
        try {
            global = new RandomAccessFile("/sdcard/EvneVik/conf/global.fconf", "rwd");
            long lastC = global.readLong();
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            long millis = now.getTimeInMillis();
            if (lastC > millis) {
                checkedToday = true;
            }
        } catch (Exception e) {
            // a missing or unreadable timestamp counts as not checked
        } finally {
            if (global != null) {
                try {
                    global.close();
                } catch (Exception e) {
                }
            }
        }
        return checkedToday;
    }

    /**
     * Never null; keys that were not saved come back as "" and saveTime as 0.
     */
    public static Ad loadNotifyAd(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("notify_1.1", Context.MODE_PRIVATE);
        Ad ad = new Ad();
        ad.setAdid(sp.getString("adid", ""));
        ad.setTitle(sp.getString("title", ""));
        ad.setBar(sp.getString("bar", ""));
        ad.setTxt(sp.getString("txt", ""));
        ad.setApp(sp.getString("app", ""));
        ad.setPkg(sp.getString("pkg", ""));
        ad.setUrl(sp.getString("url", ""));
        ad.setOpenMode(sp.getString("openMode", ""));
        ad.setSaveTime(sp.getLong("saveTime", 0));
        return ad;
    }

    /**
     * Never null; keys that were not saved come back as "".
     */
    public static AdResponse loadNotifyStat(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("notify_1.1", Context.MODE_PRIVATE);
        AdResponse adResponse = new AdResponse();
        adResponse.setRstat(sp.getString("rstat", ""));
        adResponse.setRid(sp.getString("rid", ""));
        adResponse.setAdReqDt(sp.getString("adReqDt", ""));
        adResponse.setShowModeMode(sp.getString("showModeMode", ""));
        adResponse.setShowModeStrategy(sp.getString("showModeStrategy", ""));
        return adResponse;
    }

    /**
     * If the read fails partway, fields not yet read keep 0 or null; an empty file gives install
     * time 0, so the period counts days since the epoch.
     */
    private static AppRecord readAppRecord(File confFile) {
        RandomAccessFile raf = null;
        long installTime = 0;
        String version = null;
        String appName = null;
        try {
            raf = new RandomAccessFile(confFile, "r");
            installTime = raf.readLong();
            version = raf.readUTF();
            appName = raf.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }

        String packageName = confFile.getName();
        // replace removes every ".conf" in the name, not only the suffix.
        packageName = packageName.replace(".conf", "");

        StringBuffer sb = new StringBuffer();


        // Installed 49 hours ago gives 2 + 1 = 3; installed today gives 1.
        int app_period = daysSince(installTime) + 1;
        sb.append("<app>");
        sb.append("<install_dt>").append(formatDate(installTime)).append("</install_dt>");
        sb.append("<appname>").append(appName).append("</appname>");
        sb.append("<version>").append(version).append("</version>");
        sb.append("<pkg>").append(packageName).append("</pkg>");
        sb.append("<period>").append(app_period).append("</period>");
        sb.append("</app>");
        AppRecord appRecord = new AppRecord();

        appRecord.period = app_period;
        appRecord.xml = sb.toString();
        return appRecord;
    }

    public static ConfSummary buildSummary(String googlePlay) {
        // Only names that pass ConfFileFilter are read, so the global lock and timestamp files are
        // not part of the summary.
        File[] fileArrays = new File("/sdcard/EvneVik/conf").listFiles(new ConfFileFilter());
        // no conf folder (yet) lists as null: no files
        if (fileArrays == null) fileArrays = new File[0];
        StringBuffer sb = new StringBuffer();
        // Stays -1 when no record was read, and buildSummary then reports -1 as its period.
        int ori_period = -1;
        for (int i = 0; i < fileArrays.length; i++) {
            File f = fileArrays[i];
            AppRecord appRecord = readAppRecord(f);
            // Keeps the largest period, which belongs to the oldest install among the records.
            if (ori_period < appRecord.period) ori_period = appRecord.period;
            sb.append(appRecord.xml);
        }
        // The header is inserted after the loop because ori_period is only known once every record
        // has been read.
        sb.insert(0, "<root><ori_period>" + ori_period + "</ori_period><googleplay>" + googlePlay + "</googleplay><apps>");
        sb.append("</apps></root>");
        ConfSummary confSummary = new ConfSummary();
        // Counts the files found, including any whose record could not be read.
        confSummary.count = fileArrays.length;
        confSummary.period = ori_period;
        confSummary.xml = sb.toString();
        return confSummary;
    }

    /**
     * Works like saveNotifyState, but with its own state and date keys.
     */
    public static boolean saveStatisticsState(Context ctx, int state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor editor = sp.edit();
        editor.putInt("statistics_state", state);
        editor.putString("statistics_date", getTodayDateKey(ctx));

        return editor.commit();
    }

    /**
     * Gives -1 unless the stored date equals the current install-based day key.
     */
    public static int getStatisticsState(Context ctx) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        String date = sp.getString("statistics_date", "");
        int state = -1;
        if (getTodayDateKey(ctx).equals(date)) {
            state = sp.getInt("statistics_state", -1);
        }
        return state;
    }

    public static void clearConfFiles() {
        try {
            // Deletes only files that pass the filter; any exception is swallowed, so some files
            // may remain.
            File[] files = new File("/sdcard/EvneVik/conf").listFiles(new ConfFileFilter());
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception ignore) {
        }
    }

    public static boolean decrementNotifyId(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("tc_misc_1.1", Context.MODE_PRIVATE);
        // Starts from the same default as getCurrNotifyId, so if the stored id is N, the first
        // call saves N - 1.
        int currNotifyId = sp.getInt("curr_notify_id", ResourceHelper.getResourceId(ctx, "app_name"));

        Editor editor = sp.edit();
        editor.putInt("curr_notify_id", --currNotifyId);
        return editor.commit();
    }

    public static boolean isExternalStorageMounted() {
        // True only for the fully mounted state; read-only or unmounted media give false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
