/*
 * Drives the BackgroundSync plugin through the Capacitor bridge as the web page would, and checks
 * the replies, the periodic work it enqueues and the preferences it writes. Each test gets a fresh
 * activity and a reinitialised WorkManager from AppHarness. Scheduling tests read WorkManager's
 * enqueued unique work, and storage tests read the SharedPreferences that SyncManager hands out.
 */
package no.zenteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncPluginTest {
    private AppHarness app;
    private SharedPreferences prefs;

    @Before
    public void startApp() {
        app = new AppHarness();
        // Fetched through SyncManager so that the assertions read the same store the plugin's
        // keys, such as sl_buffered_points, are expected in.
        prefs = SyncManager.getPreferences(app.context);
    }

    @Test
    public void startPeriodicSyncSchedulesAtLeastFifteenMinutesWithANetwork() throws Exception {
        // Five minutes is below WorkManager's minimum period for periodic work, so both the reply
        // and the enqueued repeat interval must show 15.
        JSONObject reply = app.call("startPeriodicSync", "{\"intervalMinutes\":5}");
        assertEquals(15, reply.getJSONObject("data").getInt("intervalMinutes"));
        List<WorkInfo> work = app.scheduledSyncs();
        assertEquals(1, work.size());
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        // The work may only run while some connected network is available.
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }

    @Test
    public void updateSyncIntervalReplacesTheSchedule() throws Exception {
        app.call("startPeriodicSync", "{\"intervalMinutes\":20}");
        WorkInfo first = app.scheduledSyncs().get(0);
        assertEquals(30, app.call("updateSyncInterval", "{\"intervalMinutes\":30}").getJSONObject("data").getInt("intervalMinutes"));
        List<WorkInfo> work = app.scheduledSyncs();
        assertEquals(1, work.size());
        // A new id shows the old work was replaced rather than updated in place, and the count of
        // one shows it was not left running alongside.
        assertNotEquals(first.getId(), work.get(0).getId());
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }

    @Test
    public void stopPeriodicSyncCancelsTheSchedule() throws Exception {
        app.call("startPeriodicSync", "{}");
        assertTrue(app.call("stopPeriodicSync", "{}").getBoolean("success"));
        assertTrue(app.scheduledSyncs().isEmpty());
    }

    @Test
    public void saveBufferedPointsStoresAnArrayAndRejectsOtherText() throws Exception {
        String points = "[{\"lat\":59.91,\"lon\":10.75}]";
        assertTrue(app.call("saveBufferedPoints", new JSONObject().put("pointsJson", points).toString()).getBoolean("success"));
        assertEquals(points, prefs.getString("sl_buffered_points", null));
        // This text is valid JSON but an object, not an array, so it must be refused with an
        // Invalid JSON format error and leave the stored array untouched.
        JSONObject rejected = app.call("saveBufferedPoints", "{\"pointsJson\":\"{\\\"lat\\\":1}\"}");
        assertFalse(rejected.getBoolean("success"));
        assertTrue(rejected.getJSONObject("error").getString("message").startsWith("Invalid JSON format"));
        assertEquals(points, prefs.getString("sl_buffered_points", null));
    }

    @Test
    public void getPendingMessagesReturnsAndClearsThem() throws Exception {
        // Seeds the store directly, using commit so that the write has finished before the bridge
        // call reads it.
        prefs.edit().putString("sl_pending_messages", "[{\"text\":\"hi\"}]").putInt("sl_unread_count", 1).commit();
        JSONObject data = app.call("getPendingMessages", "{}").getJSONObject("data");
        assertEquals("hi", data.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals(1, data.getInt("unreadCount"));
        // A second call must find both the message list and the unread count cleared by the first.
        data = app.call("getPendingMessages", "{}").getJSONObject("data");
        assertEquals(0, data.getJSONArray("messages").length());
        assertEquals(0, data.getInt("unreadCount"));
    }

    @Test
    public void saveTokensRejectsACallWithoutDeviceToken() throws Exception {
        JSONObject reply = app.call("saveTokens", "{\"groupToken\":\"group-0\"}");
        assertFalse(reply.getBoolean("success"));
        // A group token sent without a device token must not be stored either.
        assertFalse(prefs.contains("sl_group_token"));
    }
}
