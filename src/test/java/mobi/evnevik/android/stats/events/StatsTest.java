/*
 * Tests that the app sends its usage statistics: each test starts the compass, then sends a
 * connectivity broadcast so the app reacts to a network being up. The first test reads back the
 * form from awaitForm for /report with ck_update_type 28690 and checks its events and pname
 * fields. The second test counts the log tasks the app asked its service for, by draining the
 * started-service queue. It checks them across a repeat start, an old stored date and a missing
 * network.
 */
package mobi.evnevik.android.stats.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.Map;

import mobi.evnevik.android.AppTestBase;

import org.junit.Test;

public class StatsTest extends AppTestBase {

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper runs the broadcast's receivers before the test goes on; without
        // it the asserts could run while the broadcast is still queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the app asked its service for a log task, dropping the other service starts. */
    private boolean logTaskStarted() {
        boolean started = false;
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // the next call sees only starts made after this one.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started |= i.getIntExtra("ck_update_type", 0) == 28690;
        }
        return started;
    }

    @Test
    public void theAppsStartIsSentOnceANetworkIsUp() {
        startCompass();
        connectivityChanged();
        Map<String, String> form = awaitForm("/report", "ck_update_type", "28690");
        // A matching value looks like start,123,mobi.evnevik.android.starcompass,1.5: the event
        // name, a number, the package and the version, comma-separated.
        assertTrue(form.get("events").matches("start,\\d+,mobi\\.evnevik\\.android\\.starcompass,1\\.5"));
        assertEquals("mobi.evnevik.android.starcompass", form.get("pname"));
    }

    @Test
    public void eventsAreSentAtMostOnceADayAndOnlyWithANetwork() {
        startCompass();
        connectivityChanged();
        assertTrue(logTaskStarted());

        startCompass();
        connectivityChanged();
        // Same day as the first send, so a second start with a network starts no log task.
        assertFalse(logTaskStarted());

        // the next day, without a network, nothing goes; with one, the waiting start goes
        settings().edit().putString("statistics_date", "2000-01-01").commit();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back after the check without one.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged();
        assertFalse(logTaskStarted());
        shadowOf(cm).setActiveNetworkInfo(network);
        connectivityChanged();
        assertTrue(logTaskStarted());
    }
}
