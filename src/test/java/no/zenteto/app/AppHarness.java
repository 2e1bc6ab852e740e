package no.zenteto.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device and the web page around the app under Robolectric: starts MainActivity with its
 * Capacitor bridge, posts bridge messages to it as the page does and runs the scheduled sync work.
 * Unless the system property tracker.url is set, it starts stubs/tracker-server.js and points the
 * sync at it.
 */
final class AppHarness {
    /** What the tracker stub printed, a line each. */
    static final List<String> stubLines = new CopyOnWriteArrayList<>();

    static {
        if (System.getProperty("tracker.url") == null) {
            startStub();
        }
    }

    final Context context = RuntimeEnvironment.getApplication();
    final MainActivity activity;
    private final ShadowWebView webView;
    private int lastCallbackId;

    AppHarness() {
        // The device initialises WorkManager and has a WebView installed
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.43";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Calls a BackgroundSync method as the web page does and returns the reply the page gets. */
    JSONObject call(String methodName, String options) throws Exception {
        return post("{\"pluginId\":\"BackgroundSync\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** Posts a bridge message to "androidBridge" and returns what reaches window.Capacitor.fromNative. */
    JSONObject post(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        if (!json.has("type")) {
            json.put("type", "message");
        }
        if (!json.has("callbackId")) {
            json.put("callbackId", "cb" + ++lastCallbackId);
        }
        String replyOf = "\"callbackId\":" + JSONObject.quote(json.getString("callbackId"));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(json.toString());
        for (int i = 0; i < 500; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains(replyOf)) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No reply to " + json);
    }

    /** The unique sync work, or null when none is enqueued. */
    WorkInfo scheduledSync() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork("ChatTrackSyncWork").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                return info;
            }
        }
        return null;
    }

    /** Plays the device once the period is over and a network is up: runs the scheduled sync work, if any. */
    WorkInfo runScheduledSync() throws Exception {
        WorkInfo info = scheduledSync();
        if (info == null) {
            return null;
        }
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setPeriodDelayMet(info.getId());
        driver.setAllConstraintsMet(info.getId());
        return WorkManager.getInstance(context).getWorkInfoById(info.getId()).get();
    }

    /** A sync of another device, posted straight to the stub. */
    static void syncAsOtherDevice(String deviceToken, String groupToken, String outbox) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("tracker.url") + "api.php?action=sync").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Device-Token", deviceToken);
        conn.setRequestProperty("X-Group-Token", groupToken);
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(("{\"tracks\":[],\"outbox\":" + outbox + "}").getBytes(StandardCharsets.UTF_8));
        }
        if (conn.getResponseCode() != 200) {
            throw new AssertionError("Stub answered " + conn.getResponseCode());
        }
        awaitStubLine("device=" + deviceToken + " ");
    }

    /** The first line the stub printed that contains the text, waiting for it a while. */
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

    private static void startStub() {
        try {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process stub = new ProcessBuilder("node", "stubs/tracker-server.js", String.valueOf(port))
                    .redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            if (first == null || !first.contains("listening")) {
                throw new IllegalStateException("Tracker stub did not start: " + first);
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
