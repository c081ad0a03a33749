/*
 * Queues usage events as newline-separated lines under one key of the default preferences, then
 * flushes the whole queue with a single CommService start. init must run first, because
 * sendPending uses the context that init keeps. Both methods are synchronized on the one shared
 * instance, so an append and a flush never interleave.
 */
package mobi.evnevik.android.stats.events;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evnevik.android.common.DeviceInfo;
import mobi.evnevik.android.common.service.CommService;

/**
 * Usage events: each start of the app is recorded in the app's preferences, where it waits until
 * a network is up and the events are handed to CommService's log task (28690).
 */
public final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();
    private static final String EVENTS_KEY = "stats_pending_events";

    /**
     * The application context from init; it stays null until init has run.
     */
    private Context context;

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context; given an Activity, the app's start, also records a start
     * event: "start,time,package,version", one line each.
     */
    public synchronized void init(Context context) {
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held after it ends.
        this.context = context.getApplicationContext();
        if (context instanceof Activity) {
            DeviceInfo device = new DeviceInfo(this.context, false);
            String event = "start," + System.currentTimeMillis() + "," + device.getPackageName()
                    + "," + device.getVersionName();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            String pending = prefs.getString(EVENTS_KEY, "");
            // The first event is stored alone and later ones are joined by a newline: "" then A
            // gives "A", and "A" then B gives "A\nB".
            prefs.edit().putString(EVENTS_KEY, pending.length() == 0 ? event : pending + "\n" + event)
                    .commit();
        }
    }

    /**
     * Hands the waiting events to the log task, then forgets them.
     */
    public synchronized void sendPending() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pending = prefs.getString(EVENTS_KEY, "");
        // An empty queue starts no service.
        if (pending.length() == 0) {
            return;
        }
        Intent intent = new Intent(context, CommService.class);
        intent.putExtra("ck_update_type", 28690);
        intent.putExtra("events", pending);
        context.startService(intent);
        // The key is removed only after the service start has been requested.
        prefs.edit().remove(EVENTS_KEY).commit();
    }
}
