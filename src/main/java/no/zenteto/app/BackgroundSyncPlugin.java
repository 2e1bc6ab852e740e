/*
 * Exposes background sync to the web layer as a Capacitor plugin named BackgroundSync. Each method
 * reads its arguments from the PluginCall and hands the work to SyncManager or to the shared
 * preferences SyncManager returns. It then resolves a JSObject holding success true, or rejects
 * with the exception message. The scheduling methods clamp the interval before passing it on.
 * saveBufferedPoints and saveTokens store what SyncWorker later reads on its own schedule, and
 * getPendingMessages drains the messages SyncWorker collects, under the same SyncManager.class
 * lock the worker uses.
 */
package no.zenteto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(name = "BackgroundSync")
public class BackgroundSyncPlugin extends Plugin {
    private static final String TAG = "BackgroundSyncPlugin";

    @PluginMethod
    public void startPeriodicSync(PluginCall call) {
        try {
            // A missing intervalMinutes falls back to 15, and a value such as 5 is raised to 15
            // below. The resolved result reports the clamped value, so the caller sees 15 rather
            // than 5.
            int intervalMinutes = call.getInt("intervalMinutes", 15);
            // WorkManager has a minimum of 15 minutes for periodic work
            if (intervalMinutes < 15) {
                intervalMinutes = 15;
            }

            // SyncManager enqueues unique work with the REPLACE policy, so calling this twice
            // leaves a single schedule using the latest interval.
            SyncManager.startPeriodicSync(getContext(), intervalMinutes);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("intervalMinutes", intervalMinutes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error starting periodic sync", e);
            call.reject("Error starting periodic sync: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stopPeriodicSync(PluginCall call) {
        try {
            // Only the scheduled work is cancelled by name. Buffered points and tokens stay in
            // preferences, so a later start sends them again.
            SyncManager.stopPeriodicSync(getContext());

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error stopping periodic sync", e);
            call.reject("Error stopping periodic sync: " + e.getMessage());
        }
    }

    @PluginMethod
    public void updateSyncInterval(PluginCall call) {
        try {
            // Same default and floor as startPeriodicSync. SyncManager.updateSyncInterval cancels
            // the work and then enqueues it again, and the value reported back is the clamped one.
            int intervalMinutes = call.getInt("intervalMinutes", 15);
            if (intervalMinutes < 15) {
                intervalMinutes = 15;
            }

            SyncManager.updateSyncInterval(getContext(), intervalMinutes);

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("intervalMinutes", intervalMinutes);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error updating sync interval", e);
            call.reject("Error updating sync interval: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveBufferedPoints(PluginCall call) {
        try {
            // A missing pointsJson becomes an empty array string, which makes the worker do a
            // message-only check-in.
            String pointsJson = call.getString("pointsJson", "[]");

            // Validate JSON
            try {
                // The parsed array is thrown away; parsing only stops malformed text before it
                // replaces the stored buffer. syncData parses the same string with new JSONArray
                // and returns false when that throws.
                new JSONArray(pointsJson);
            } catch (JSONException e) {
                call.reject("Invalid JSON format: " + e.getMessage());
                return;
            }

            // This overwrites the stored buffer rather than appending to it, so any point left out
            // of pointsJson is no longer queued for sending.
            SyncManager.saveBufferedPoints(getContext(), pointsJson);

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving buffered points", e);
            call.reject("Error saving buffered points: " + e.getMessage());
        }
    }

    @PluginMethod
    public void saveTokens(PluginCall call) {
        try {
            // These are the keys that SyncWorker reads; a missing optional token is removed.
            String deviceToken = call.getString("deviceToken");
            // An absent or empty deviceToken is rejected before anything is written, because
            // SyncWorker skips its run when this key is empty.
            if (deviceToken == null || deviceToken.isEmpty()) {
                call.reject("deviceToken is required");
                return;
            }

            // All four keys go into one editor and one apply. reportToGroup is stored as false
            // when the call omits it.
            SyncManager.getPreferences(getContext()).edit()
                .putString("sl_device_token", deviceToken)
                .putString("sl_group_token", call.getString("groupToken"))
                .putBoolean("sl_report_to_group", call.getBoolean("reportToGroup", false))
                .putString("sl_report_group_token", call.getString("reportGroupToken"))
                .apply();

            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error saving tokens", e);
            call.reject("Error saving tokens: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getPendingMessages(PluginCall call) {
        try {
            Context context = getContext();
            SharedPreferences prefs = SyncManager.getPreferences(context);

            // These keys must match the ones SyncWorker.saveMessages writes, under the same lock.
            String pendingMessages;
            int unreadCount;
            // Reading and resetting inside one lock means messages that SyncWorker.saveMessages
            // appends cannot land between the read and the reset and be wiped unseen.
            synchronized (SyncManager.class) {
                pendingMessages = prefs.getString("sl_pending_messages", "[]");
                unreadCount = prefs.getInt("sl_unread_count", 0);

                // Clear pending messages after retrieval
                prefs.edit()
                    .putString("sl_pending_messages", "[]")
                    .putInt("sl_unread_count", 0)
                    .apply();
            }

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("messages", new JSONArray(pendingMessages));
            // The count and the list are grown together by saveMessages and reset together here,
            // so the count normally equals the number of messages returned.
            result.put("unreadCount", unreadCount);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting pending messages", e);
            call.reject("Error getting pending messages: " + e.getMessage());
        }
    }
}
