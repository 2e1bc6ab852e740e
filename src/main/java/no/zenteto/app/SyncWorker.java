/*
 * Runs each scheduled sync as a WorkManager worker. doWork reads the tokens and buffered points
 * that the plugin stored in shared preferences, holds a partial wake lock, and posts one JSON sync
 * request to the tracker API. syncData sends the buffered points, or hands off to
 * checkMessagesOnly when the buffer is empty, and both store any returned inbox messages through
 * saveMessages. The point buffer, the pending-message list and the unread count are shared with
 * the plugin and SyncManager, and their read-modify-write steps hold the SyncManager.class lock.
 */
package no.zenteto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SyncWorker - Background worker for periodic data synchronization
 * Uses java.net.HttpURLConnection
 */
public class SyncWorker extends Worker {
    private static final String TAG = "ChatTrackSyncWorker";
    private static final String PREFS_NAME = "ChatTrackPrefs";
    // The system property tracker.url points the sync at another server (such as stubs/tracker-server.js)
    private static final String BASE_URL = System.getProperty("tracker.url", "https://app.tracker-service.example/");

    // SharedPreferences keys
    private static final String KEY_DEVICE_TOKEN = "sl_device_token";
    /**
     * These strings must equal the keys BackgroundSyncPlugin.saveTokens and
     * SyncManager.saveBufferedPoints write; otherwise the worker sees no token or an empty buffer.
     */
    private static final String KEY_GROUP_TOKEN = "sl_group_token";
    private static final String KEY_REPORT_TO_GROUP = "sl_report_to_group";
    private static final String KEY_REPORT_GROUP_TOKEN = "sl_report_group_token";
    private static final String KEY_BUFFERED_POINTS = "sl_buffered_points";

    /**
     * Set by acquireWakeLock and cleared by releaseWakeLock, which doWork calls in its finally
     * block, so it lives for at most one run.
     */
    private PowerManager.WakeLock wakeLock;

    public SyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "SyncWorker started - checking messages and syncing data");

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String deviceToken = prefs.getString(KEY_DEVICE_TOKEN, null);
        String groupToken = prefs.getString(KEY_GROUP_TOKEN, null);
        // Defaults to false, so the group header falls back to groupToken until the plugin has
        // stored true.
        boolean reportToGroup = prefs.getBoolean(KEY_REPORT_TO_GROUP, false);
        String reportGroupToken = prefs.getString(KEY_REPORT_GROUP_TOKEN, null);

        // No request is sent without a device token. The run ends as success, and a later period
        // sends once saveTokens has stored one.
        if (deviceToken == null || deviceToken.isEmpty()) {
            Log.w(TAG, "No device token found - skipping sync");
            return ListenableWorker.Result.success();
        }

        // Get buffered points from SharedPreferences
        String bufferedPointsJson = prefs.getString(KEY_BUFFERED_POINTS, "[]");

        // The buffer is read once, before the request. Only a true result from syncData empties
        // it (and only if nothing was saved meanwhile), so after a failed attempt the same points
        // go out again on the next run.
        try {
            // Acquire wake lock to ensure network operations complete
            acquireWakeLock();

            // Always perform sync to check messages, even without new points
            boolean success = syncData(deviceToken, groupToken, reportToGroup, reportGroupToken, bufferedPointsJson);

            // A false result leaves the buffer untouched, so the same points go out on the next
            // run.
            if (success) {
                // Clear buffered points after successful sync, unless points were saved meanwhile:
                // those stay for the next run. SyncManager.saveBufferedPoints holds the same lock.
                synchronized (SyncManager.class) {
                    // Compares the stored buffer with the string that was sent. Example: [A] was
                    // sent while saveBufferedPoints stored [A,B]. The strings differ, so [A,B] is
                    // kept and the next run sends both, A included.
                    if (bufferedPointsJson.equals(prefs.getString(KEY_BUFFERED_POINTS, "[]"))) {
                        prefs.edit().putString(KEY_BUFFERED_POINTS, "[]").apply();
                    }
                }
                Log.d(TAG, "Sync successful - buffer cleared");
            }
            // Returned whether syncData reported true or false. WorkManager therefore schedules no
            // backoff retry for a failed request, and unsent points wait for the next period.
            return ListenableWorker.Result.success();

        } catch (Exception e) {
            Log.e(TAG, "Error in SyncWorker", e);
            // Reached only by an exception that escapes the try block, since syncData,
            // acquireWakeLock and saveMessages catch their own.
            return ListenableWorker.Result.retry();
        } finally {
            // Releases the wake lock on every exit path; the 60 second timeout on acquire bounds
            // it in any case.
            releaseWakeLock();
        }
    }

    /**
     * Sync data to server API
     */
    private boolean syncData(String deviceToken, String groupToken, boolean reportToGroup,
                             String reportGroupToken, String bufferedPointsJson) {
        HttpURLConnection conn = null;
        try {
            // Malformed buffer text throws here. The catch returns false, and doWork keeps the
            // buffer as it was.
            JSONArray pointsArray = new JSONArray(bufferedPointsJson);

            // If no points, still perform a check-in to get messages
            if (pointsArray.length() == 0) {
                Log.d(TAG, "No points to sync - checking messages only");
                // An empty buffer still produces a request, with an empty tracks list, so messages
                // are fetched on every run that has a device token.
                return checkMessagesOnly(deviceToken, groupToken, reportToGroup, reportGroupToken);
            }

            // Build payload
            JSONObject payload = new JSONObject();
            // getBatteryLevel reports 100 when the level cannot be read. The outbox is sent as an
            // empty array here.
            payload.put("battery", getBatteryLevel());
            payload.put("starlink_mode", "MOBILE_APP");
            payload.put("tracks", pointsArray);
            payload.put("outbox", new JSONArray());

            // Make HTTP request
            URL url = new URL(BASE_URL + "api.php?action=sync");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Device-Token", deviceToken);

            // Add group token header for group reporting
            if (reportToGroup && reportGroupToken != null && !reportGroupToken.isEmpty()) {
                conn.setRequestProperty("X-Group-Token", reportGroupToken);
            } else if (groupToken != null && !groupToken.isEmpty()) {
                conn.setRequestProperty("X-Group-Token", groupToken);
            }

            // Connect and read each give up after 15 seconds. The timeout exception reaches the
            // catch, which returns false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Must be set before getOutputStream so the POST body can be written.
            conn.setDoOutput(true);

            // Write payload
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Sends the request and blocks for the status line. Only 200 counts: any other code,
            // even another 2xx, returns false.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Read and parse response to check for new messages
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators. JSON allows no raw line
                        // breaks inside strings, so this only drops whitespace between tokens.
                        response.append(responseLine.trim());
                    }

                    JSONObject responseJson = new JSONObject(response.toString());
                    // A 200 still fails unless status is exactly "ack". optString yields an empty
                    // string for a missing field, so a body without status returns false and the
                    // points stay buffered.
                    if ("ack".equals(responseJson.optString("status"))) {
                        // Check for new messages from server
                        if (responseJson.has("inbox")) {
                            // If inbox is present but is not an array, getJSONArray throws and the
                            // outer catch returns false, keeping the points in the buffer.
                            JSONArray inbox = responseJson.getJSONArray("inbox");
                            if (inbox.length() > 0) {
                                Log.d(TAG, "Received " + inbox.length() + " new messages");
                                // saveMessages catches its own errors, so a failure while storing
                                // messages does not change the result returned here.
                                saveMessages(inbox);
                            }
                        }
                        Log.d(TAG, "Sync successful - " + pointsArray.length() + " points synced");
                        return true;
                    } else {
                        Log.w(TAG, "Server returned non-ack status: " + responseJson.optString("status"));
                        return false;
                    }
                }
            } else {
                Log.w(TAG, "HTTP error: " + responseCode);
                return false;
            }

        } catch (Exception e) {
            Log.e(TAG, "Error syncing data", e);
            return false;
        } finally {
            // This frees the socket also when a non-200 answer leaves its body unread.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Check for messages only (send empty tracks)
     */
    private boolean checkMessagesOnly(String deviceToken, String groupToken, boolean reportToGroup, String reportGroupToken) {
        // Builds the same request as syncData but with an empty tracks array. It returns true only
        // for a 200 response whose status is "ack".
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("battery", getBatteryLevel());
            payload.put("starlink_mode", "MOBILE_APP");
            payload.put("tracks", new JSONArray());
            payload.put("outbox", new JSONArray());

            URL url = new URL(BASE_URL + "api.php?action=sync");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("X-Device-Token", deviceToken);

            if (reportToGroup && reportGroupToken != null && !reportGroupToken.isEmpty()) {
                conn.setRequestProperty("X-Group-Token", reportGroupToken);
            } else if (groupToken != null && !groupToken.isEmpty()) {
                conn.setRequestProperty("X-Group-Token", groupToken);
            }

            // Times out after 10 seconds for connect and read, against 15 in syncData.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payload.toString().getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        response.append(responseLine.trim());
                    }

                    JSONObject responseJson = new JSONObject(response.toString());
                    if ("ack".equals(responseJson.optString("status"))) {
                        if (responseJson.has("inbox")) {
                            JSONArray inbox = responseJson.getJSONArray("inbox");
                            if (inbox.length() > 0) {
                                Log.d(TAG, "Received " + inbox.length() + " new messages");
                                saveMessages(inbox);
                            }
                        }
                        return true;
                    }
                }
            }
            // Reached for a non-200 code or a non-ack status. With an empty buffer, doWork has
            // nothing to keep or clear either way.
            return false;

        } catch (Exception e) {
            Log.e(TAG, "Error checking messages", e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Save received messages to pending list
     */
    private void saveMessages(JSONArray messages) {
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // getPendingMessages reads and resets the list under the same lock.
            synchronized (SyncManager.class) {
                // Get existing pending messages
                String existingMessages = prefs.getString("sl_pending_messages", "[]");
                // Stored text that fails to parse throws here. The catch logs it, the new messages
                // are dropped, and the stored list is left as it was.
                JSONArray existingArray = new JSONArray(existingMessages);

                // Add new messages
                for (int i = 0; i < messages.length(); i++) {
                    // Each inbox entry must be a JSON object. A non-object entry throws before
                    // anything is written, so none of the batch is saved.
                    existingArray.put(messages.getJSONObject(i));
                }

                // Save combined array
                prefs.edit().putString("sl_pending_messages", existingArray.toString()).apply();

                // Update unread count
                int currentCount = prefs.getInt("sl_unread_count", 0);
                // The count grows by the batch size: 2 already stored plus 3 received gives 5.
                // Both writes happen inside the lock, so getPendingMessages sees the list and the
                // count together.
                prefs.edit().putInt("sl_unread_count", currentCount + messages.length()).apply();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error saving messages", e);
        }
    }

    /**
     * Get battery level (0-100)
     */
    private int getBatteryLevel() {
        try {
            BatteryManager bm = (BatteryManager) getApplicationContext()
                    .getSystemService(Context.BATTERY_SERVICE);
            int level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            // A negative reading, which BatteryManager gives when the property is unavailable, is
            // reported as 100. That is the same value returned when the lookup throws.
            return level >= 0 ? level : 100;
        } catch (Exception e) {
            Log.w(TAG, "Could not get battery level", e);
            return 100;
        }
    }

    /**
     * Acquire wake lock for network operations
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getApplicationContext()
                    .getSystemService(Context.POWER_SERVICE);
            // Each call creates a new wake lock object and stores it in the field that
            // releaseWakeLock later checks.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ChatTrackSyncWorker:WakeLock");
            wakeLock.acquire(60000L); // 60 seconds timeout
        } catch (Exception e) {
            // If acquiring fails, the sync still runs, just without a wake lock.
            Log.w(TAG, "Could not acquire wake lock", e);
        }
    }

    /**
     * Release wake lock
     */
    private void releaseWakeLock() {
        try {
            // isHeld prevents releasing a lock that the 60 second timeout has already freed, since
            // releasing an unheld lock throws.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "Error releasing wake lock", e);
        }
    }
}
