/*
 * Reacts to a broadcast by checking for an available active network, and only then hands pending
 * stats events to the reporter. The reporter is initialised first. The report is marked as done
 * only after sending, so the report policy decides whether a later broadcast sends again.
 */
package mobi.evnevik.android.starcompass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import mobi.evnevik.android.stats.events.EventReporter;
import mobi.evnevik.android.stats.events.ReportPolicy;

/**
 * 检查网络状态, 网络可用时发送统计事件
 */
public class EventReceiver extends BroadcastReceiver {
    private static final String TAG = EventReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent serviceIntent) {
        // Checks whether a network connection is available
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // With no active network this info is null, which counts as unavailable.
        boolean isAvailable = info == null ? false : info.isAvailable();

        if (isAvailable) {
            EventReporter.getInstance().init(context);
            if (ReportPolicy.shouldReport(context)) {
                EventReporter.getInstance().sendPending();
                ReportPolicy.markReported(context);
            }
        }
    }

}
