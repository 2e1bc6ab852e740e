package no.zenteto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * SyncManager - Manages periodic background synchronization
 * Works independently of WebView using WorkManager
 */
public class SyncManager {
    private static final String TAG = "ChatTrackSyncManager";
    /**
     * This serves as both the unique work name and the tag, and stopPeriodicSync cancels by this
     * name.
     */
    private static final String WORK_NAME = "ChatTrackSyncWork";
    /**
     * This must equal SyncWorker's PREFS_NAME, because both classes read and write the same keys
     * in this file.
     */
    private static final String PREFS_NAME = "ChatTrackPrefs";

    /**
     * Start periodic background sync
     * @param context Application context
     * @param intervalMinutes Sync interval in minutes (at least 15)
     */
    public static void startPeriodicSync(Context context, int intervalMinutes) {
        // WorkManager has a minimum of 15 minutes for periodic work
        long intervalMinutesLong = Math.max(15, intervalMinutes);

        // REPLACE means a second call swaps the schedule under WORK_NAME instead of adding a
        // parallel one. The network constraint holds runs until a connection exists, but low
        // battery does not hold them.
        Log.d(TAG, "Starting periodic sync with interval: " + intervalMinutesLong + " minutes");

        // Define constraints - only run when connected to network
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(false) // Run even on low battery
                .build();

        // Create periodic work request
        PeriodicWorkRequest syncWork = new PeriodicWorkRequest.Builder(
                SyncWorker.class,
                intervalMinutesLong,
                TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag(WORK_NAME)
                .build();

        // Enqueue or replace existing work
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.REPLACE,
                syncWork);

        Log.d(TAG, "Periodic sync scheduled");
    }

    /**
     * Stop periodic background sync
     * @param context Application context
     */
    public static void stopPeriodicSync(Context context) {
        Log.d(TAG, "Stopping periodic sync");
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME);
    }

    /**
     * Update sync interval
     * @param context Application context
     * @param intervalMinutes New interval in minutes
     */
    public static void updateSyncInterval(Context context, int intervalMinutes) {
        Log.d(TAG, "Updating sync interval to: " + intervalMinutes + " minutes");
        // Stop existing and start with new interval
        stopPeriodicSync(context);
        // Cancel must come before start, because the other order would cancel the request just
        // enqueued. The floor is applied inside startPeriodicSync, so the logged value may be
        // below 15 while the scheduled one is not.
        startPeriodicSync(context, intervalMinutes);
    }

    /**
     * Save buffered points JSON for background sync
     * @param context Application context
     * @param pointsJson JSON array of point objects
     */
    public static synchronized void saveBufferedPoints(Context context, String pointsJson) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // apply writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            prefs.edit().putString("sl_buffered_points", pointsJson).apply();
            Log.d(TAG, "Buffered points saved for sync");
        } catch (Exception e) {
            Log.e(TAG, "Error saving buffered points", e);
        }
    }

    /**
     * Get shared preferences for the app
     */
    public static SharedPreferences getPreferences(Context context) {
        // This is the same file SyncWorker uses, and the plugin reads pending messages through
        // here.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
