package no.zenteto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device and the web page around the app under Robolectric: starts MainActivity and its
 * Capacitor bridge, posts bridge messages as the page does and runs the scheduled sync work. Unless
 * the system property tracker.url is set, it starts stubs/tracker-server.js and points the sync at it.
 */
final class AppHarness {
    /** What the tracker stub printed, a line each. */
    static final List<String> stubLines = new CopyOnWriteArrayList<>();
    private static Process stub;

    static {
        if (System.getProperty("tracker.url") == null) {
            try {
                int port;
                try (ServerSocket socket = new ServerSocket(0)) {
                    port = socket.getLocalPort();
                }
                stub = new ProcessBuilder("node", "stubs/tracker-server.js", String.valueOf(port)).start();
                Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
                BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
                if (out.readLine() == null) {
                    throw new IllegalStateException("The tracker stub did not start");
                }
                Thread reader = new Thread(() -> out.lines().forEach(stubLines::add));
                reader.setDaemon(true);
                reader.start();
                System.setProperty("tracker.url", "http://127.0.0.1:" + port + "/");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    private final ShadowWebView webView;
    private int lastCallbackId;

    AppHarness() {
        // The device has WorkManager initialised (anew, the last test's database closed) and a WebView installed
        WorkManagerTestInitHelper.closeWorkDatabase();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    JSONObject call(String methodName, String options) throws Exception {
        return post("{\"pluginId\":\"BackgroundSync\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Posts a bridge message to "androidBridge" and returns the reply passed to window.Capacitor.fromNative. */
    JSONObject post(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        json.putOpt("type", json.optString("type", "message"));
        json.putOpt("callbackId", json.optString("callbackId", "cb" + ++lastCallbackId));
        String replyTo = "\"callbackId\":" + JSONObject.quote(json.getString("callbackId"));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(json.toString());
        for (int i = 0; i < 500; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains(replyTo)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + json);
    }

    /** The sync work that is enqueued under "ChatTrackSyncWork". */
    List<WorkInfo> scheduledSyncs() throws Exception {
        List<WorkInfo> enqueued = new ArrayList<>();
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("ChatTrackSyncWork").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                enqueued.add(info);
            }
        }
        return enqueued;
    }

    /** Plays the device when the period is over and a network is up: runs the scheduled sync, if any. */
    WorkInfo runScheduledSync() throws Exception {
        for (WorkInfo info : scheduledSyncs()) {
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
            driver.setPeriodDelayMet(info.getId());
            driver.setAllConstraintsMet(info.getId());
            return WorkManager.getInstance(context).getWorkInfoById(info.getId()).get();
        }
        return null;
    }

    /** Sends the started stub a signal: STOP holds its answers, CONT lets them go. */
    static void signalStub(String signal) throws Exception {
        new ProcessBuilder("sh", "-c", "kill -" + signal + " " + stub.pid()).start().waitFor();
    }

    /** The first line the stub printed that contains the text, waiting a while for it. */
    static String awaitStubLine(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String line : stubLines) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(10);
        }
        return null;
    }
}
