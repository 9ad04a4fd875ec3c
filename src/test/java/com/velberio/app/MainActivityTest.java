/*
 * Robolectric tests that start MainActivity with its Capacitor bridge and check the bound push
 * plugin, the loaded URL, startup permission logging and the delayed request, result logging, and
 * how the plugin answers register and requestPermissions calls with and without a FirebaseApp.
 * start() fills the activity and webView fields that the tests share. post() feeds a bridge
 * message to the page's JavaScript interface, and reply() drives the main looper through await()
 * until a script carrying the callback id is evaluated. clearFirebase resets Firebase and the
 * proxy host after each test.
 */
package com.velberio.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters: the results array in permissionResultsAreLoggedForCode102Only lines up
     * with it by index, and the delayed request lists missing permissions in this order.
     */
    private static final String[] ALL = {RECORD_AUDIO, CAMERA, POST_NOTIFICATIONS};

    private MainActivity activity;
    private ShadowWebView webView;

    @After
    public void clearFirebase() {
        // A default FirebaseApp left from an earlier test would make a later start() see Firebase
        // as initialized, and initializeApp would then fail on a second default app.
        FirebaseApp.clearInstancesForTest();
        System.clearProperty("https.proxyHost");
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist before the shadow is taken.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** As google-services.json would; the proxy keeps Firebase on this machine. */
    private void startWithFirebase() {
        // With HTTPS sent to a local port that serves nothing, Firebase's network calls fail fast;
        // the registrationError test depends on that failure.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "9");
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), new FirebaseOptions.Builder()
                .setApplicationId("1:1:android:1").setApiKey("AIza" + "x".repeat(35)).setProjectId("velberio").build());
        start();
    }

    private String logs() {
        // toString joins every log item for the tag, so contains() searches all messages at once.
        return ShadowLog.getLogsForTag("MainActivity").toString();
    }

    /** Posts a call as native-bridge.js does. */
    private void post(String callbackId, String method, String options) {
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\""
                + callbackId + "\",\"pluginId\":\"PushNotifications\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Runs the main looper task by task until found gives a value; null after 10 s. */
    private <T> T await(Supplier<T> found) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 500 rounds of 20 ms sleeps make the 10 s bound; rounds that run a task do not
        // sleep.
        for (int i = 0; i < 500; i++) {
            T value = found.get();
            if (value != null) {
                return value;
            }
            // Sleeping only when idle gives background threads time to post their results to the
            // main looper.
            if (main.isIdle()) {
                Thread.sleep(20);
            } else {
                main.runOneTask();
            }
        }
        return null;
    }

    /** The script that hands the WebView the reply for callbackId. */
    private String reply(String callbackId) throws InterruptedException {
        return await(() -> {
            // Only the most recent script is kept, so the check runs again after each single task
            // rather than after the looper drains.
            String script = webView.getLastEvaluatedJavascript();
            return script != null && script.contains("\"callbackId\":\"" + callbackId + "\"") ? script : null;
        });
    }

    @Test
    public void startBindsSafePluginAndLoadsWebApp() {
        start();
        assertEquals(MainActivity.SafePushNotificationsPlugin.class,
                activity.getBridge().getPlugin("PushNotifications").getInstance().getClass());
        // The web app is served from this origin rather than from a file URL.
        assertEquals("https://localhost", webView.getLastLoadedUrl());
        // No FirebaseApp exists in a plain start().
        assertTrue(logs().contains("Firebase is NOT initialized"));
    }

    @Test
    public void startLogsStatesAndRequestsMissingPermissionsTwoSecondsLater() {
        // Only CAMERA is granted, so the later request must hold RECORD_AUDIO and
        // POST_NOTIFICATIONS.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        start();
        assertTrue(logs().contains("(RECORD_AUDIO) permission status: DENIED"));
        assertTrue(logs().contains("(CAMERA) permission status: GRANTED"));
        assertTrue(logs().contains("(POST_NOTIFICATIONS) permission status: DENIED"));
        // Nothing is asked until the main looper clock moves on; idleFor runs the tasks due within
        // the next 2 s.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(RECORD_AUDIO, POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void noRequestWhenAllPermissionsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(logs().contains("All required permissions already granted."));
    }

    @Test
    public void permissionResultsAreLoggedForCode102Only() {
        start();
        // 0 and -1 are the granted and denied codes, so RECORD_AUDIO is granted, CAMERA denied and
        // POST_NOTIFICATIONS granted.
        int[] results = {0, -1, 0};
        activity.onRequestPermissionsResult(7, ALL, results);
        // Neither another request code nor an empty result for 102 may log anything.
        activity.onRequestPermissionsResult(102, new String[0], new int[0]);
        assertFalse(logs().contains("Permission Result"));
        activity.onRequestPermissionsResult(102, ALL, results);
        assertTrue(logs().contains("RECORD_AUDIO: GRANTED"));
        assertTrue(logs().contains("Microphone activation status: ENABLED"));
        assertTrue(logs().contains("CAMERA: DENIED"));
        assertTrue(logs().contains("Camera permission status: DISABLED"));
        assertTrue(logs().contains("POST_NOTIFICATIONS status: ENABLED"));
    }

    @Test
    public void registerWithoutFirebaseResolvesWithNoDataAndNoEvent() throws InterruptedException {
        start();
        // The listener is added before register so an error event, if sent, reaches callback L.
        post("L", "addListener", "{\"eventName\":\"registrationError\"}");
        post("R", "register", "{}");
        String reply = reply("R");
        assertTrue(reply, reply.contains("\"success\":true") && !reply.contains("\"data\""));
        // Waits the full 10 s window to show that no event came.
        assertNull(reply("L"));
    }

    @Test
    public void registerWithFirebaseResolvesThenReportsRegistrationError() throws InterruptedException {
        startWithFirebase();
        assertTrue(logs().contains("Firebase is initialized successfully."));
        post("L", "addListener", "{\"eventName\":\"registrationError\"}");
        post("R", "register", "{}");
        // The call resolves first, and the failed token fetch then comes as an event on the
        // listener.
        assertTrue(reply("R").contains("\"success\":true"));
        assertTrue(reply("L").contains("\"error\":"));
    }

    @Test
    public void requestPermissionsWithoutFirebaseResolvesWithNoPayload() throws InterruptedException {
        start();
        post("P", "requestPermissions", "{}");
        String reply = reply("P");
        assertTrue(reply, reply.contains("\"success\":true") && !reply.contains("\"data\""));
    }

    @Test
    public void requestPermissionsWithFirebaseAsksForNotificationsAndResolvesReceive() throws InterruptedException {
        startWithFirebase();
        post("P", "requestPermissions", "{}");
        // Waits until the plugin has asked the activity for permissions.
        PermissionsRequest request = await(shadowOf(activity)::getLastRequestedPermission);
        assertEquals(Arrays.asList(POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        // Granting on the shadow first means a later permission check sees the grant that the
        // result reports.
        shadowOf(activity).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertTrue(reply("P").contains("\"receive\":\"granted\""));
    }
}
