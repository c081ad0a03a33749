/*
 * Reports a report as due only while the saved statistics state is -1; markReported stores 1, so
 * shouldReport stays false until the state is set back to -1.
 */
package mobi.evnevik.android.stats.events;

import android.content.Context;

import mobi.evnevik.android.common.api.AppConfigManager;

/**
 * At most one report a day, on the install-aligned day AppConfigManager keeps.
 */
public final class ReportPolicy {

    public static boolean shouldReport(Context context) {
        return AppConfigManager.getStatisticsState(context) == -1;
    }

    public static void markReported(Context context) {
        AppConfigManager.saveStatisticsState(context, 1);
    }
}
