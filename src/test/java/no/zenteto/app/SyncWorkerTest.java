/*
 * Runs the scheduled sync work against the tracker stub, then checks the lines the stub printed,
 * the point buffer and the message store. The stub's output list is static and shared by every
 * test, so each test uses its own tokens and matches a token followed by a space, so that dev-1
 * cannot also match a token such as dev-10.
 */
package no.zenteto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scheduled sync against stubs/tracker-server.js; each test uses device tokens of its own. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    private AppHarness app;
    private SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        app = new AppHarness();
        prefs = SyncManager.getPreferences(app.context);
        // Every test needs enqueued work, because runScheduledSync runs nothing and returns null
        // when none is scheduled.
        app.call("startPeriodicSync", "{}");
    }

    @Test
    public void syncPostsThePointsAndStoresTheGroupsMessages() throws Exception {
        // Plays a peer in group-1 that posts an outbox message before dev-1 syncs.
        postToStub("peer-1", "group-1", "{\"tracks\":[],\"outbox\":[{\"text\":\"hello\"}]}");
        assertTrue(app.call("saveTokens", "{\"deviceToken\":\"dev-1\",\"groupToken\":\"group-1\",\"reportGroupToken\":\"report-1\"}").getBoolean("success"));
        app.call("saveBufferedPoints", "{\"pointsJson\":\"[{\\\"lat\\\":59.91},{\\\"lat\\\":59.92}]\"}");
        app.runScheduledSync();
        String line = AppHarness.awaitStubLine("device=dev-1 ");
        assertNotNull(line);
        assertTrue(line, line.contains("group=group-1 ") && line.contains("mode=MOBILE_APP points=2 "));
        // Both sent points are removed after a successful sync, leaving an empty array.
        assertEquals("[]", prefs.getString("sl_buffered_points", null));
        JSONObject data = app.call("getPendingMessages", "{}").getJSONObject("data");
        assertEquals(1, data.getInt("unreadCount"));
        JSONObject message = data.getJSONArray("messages").getJSONObject(0);
        assertEquals("hello", message.getString("text"));
        // The stored message carries the sender's device token in from.
        assertEquals("peer-1", message.getString("from"));
    }

    @Test
    public void reportingToAGroupSendsTheReportGroupToken() throws Exception {
        app.call("saveTokens", "{\"deviceToken\":\"dev-2\",\"groupToken\":\"group-2\",\"reportToGroup\":true,\"reportGroupToken\":\"report-2\"}");
        app.runScheduledSync();
        String line = AppHarness.awaitStubLine("device=dev-2 ");
        assertNotNull(line);
        // With reportToGroup set, the report group token is sent in place of the group token, and
        // points=0 because nothing was buffered.
        assertTrue(line, line.contains("group=report-2 ") && line.contains("points=0 "));
    }

    @Test
    public void aRejectedSyncKeepsTheBuffer() throws Exception {
        app.call("saveTokens", "{\"deviceToken\":\"dev-3\"}");
        app.call("saveBufferedPoints", "{\"pointsJson\":\"[1,2]\"}");
        app.runScheduledSync();
        // The stub logs this sync as rejected, so the points must stay buffered for a later
        // attempt.
        assertNotNull(AppHarness.awaitStubLine("rejected device=dev-3:"));
        assertEquals("[1,2]", prefs.getString("sl_buffered_points", null));
    }

    @Test
    public void pointsSavedWhileTheSyncWaitsForTheServerStayBuffered() throws Exception {
        app.call("saveTokens", "{\"deviceToken\":\"dev-5\"}");
        app.call("saveBufferedPoints", "{\"pointsJson\":\"[{\\\"lat\\\":1}]\"}");
        // SIGSTOP freezes the stub process, so the worker's request stays unanswered until CONT.
        AppHarness.signalStub("STOP");
        Thread sync = new Thread(() -> {
            try {
                app.runScheduledSync();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sync.start();
        // Polls every thread's stack for up to about five seconds (500 rounds of 10 ms) until some
        // thread is inside getResponseCode, which means the worker has sent its request and is
        // waiting for the reply.
        for (int i = 0; i < 500 && Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("getResponseCode")); i++) {
            Thread.sleep(10);
        }
        app.call("saveBufferedPoints", "{\"pointsJson\":\"[{\\\"lat\\\":2}]\"}");
        AppHarness.signalStub("CONT");
        sync.join();
        assertNotNull(AppHarness.awaitStubLine("device=dev-5 "));
        // Only the point that was sent is removed; the point saved during the wait survives.
        assertEquals("[{\"lat\":2}]", prefs.getString("sl_buffered_points", null));
    }

    @Test
    public void withoutADeviceTokenNothingIsSent() throws Exception {
        app.call("saveBufferedPoints", "{\"pointsJson\":\"[{\\\"lat\\\":1}]\"}");
        int printed = AppHarness.stubLines.size();
        assertNotNull(app.runScheduledSync());
        // The peer's post acts as a marker: once its line appears, exactly one new line means the
        // worker sent the stub nothing.
        postToStub("peer-4", "group-4", "{}");
        assertNotNull(AppHarness.awaitStubLine("device=peer-4 "));
        assertEquals(printed + 1, AppHarness.stubLines.size());
        assertEquals("[{\"lat\":1}]", prefs.getString("sl_buffered_points", null));
    }

    private static void postToStub(String deviceToken, String groupToken, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("tracker.url") + "api.php?action=sync").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Device-Token", deviceToken);
        conn.setRequestProperty("X-Group-Token", groupToken);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(HttpURLConnection.HTTP_OK, conn.getResponseCode());
    }
}
