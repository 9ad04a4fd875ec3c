/*
 * Hosts the app's Capacitor web bridge and swaps in a push-notification plugin that passes
 * registration and permission calls to the stock plugin only when a default Firebase app can be
 * obtained. When no default app can be obtained, it resolves those calls with no data. On creation
 * it registers that plugin before the bridge starts and logs whether Firebase is usable. It also
 * logs the microphone, camera and (Android 13+) notification permission states, then two seconds
 * later asks for whichever are still missing. Results arrive through onRequestPermissionsResult,
 * matched by request code, and are only logged.
 */
package com.velberio.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "MainActivity";
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult, so only results of
     * this activity's own request reach the logging loop.
     */
    private static final int PERMISSION_REQUEST_CODE = 102;

    // Safe Push Notifications plugin — skips registration when Firebase not initialized
    @CapacitorPlugin(
        name = "PushNotifications",
        permissions = @Permission(strings = { Manifest.permission.POST_NOTIFICATIONS }, alias = "receive")
    )
    public static class SafePushNotificationsPlugin extends PushNotificationsPlugin {

        private static final String PLUGIN_TAG = "SafePushNotifications";

        // Uses reflection so the app still loads when Firebase classes are absent. Any failure
        // returns false: a missing class, a missing method, or getInstance throwing because no
        // default app exists (surfacing as InvocationTargetException). The check reruns on every
        // call and is not cached.
        private boolean isFirebaseInitialized() {
            try {
                Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
                Method getInstanceMethod = firebaseAppClass.getMethod("getInstance");
                // getInstance is static, so the receiver is null. The returned app is discarded;
                // only whether the call throws matters.
                getInstanceMethod.invoke(null);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        // Without Firebase the call is resolved with no data instead of rejected, so the
        // JavaScript side sees success and only the log shows that registration was skipped.
        @Override
        @PluginMethod
        public void register(PluginCall call) {
            if (isFirebaseInitialized()) {
                Log.i(PLUGIN_TAG, "Firebase initialized. Forwarding push registration to parent plugin.");
                super.register(call);
            } else {
                Log.w(PLUGIN_TAG, "Firebase NOT initialized (google-services.json missing). Push disabled gracefully.");
                call.resolve();
            }
        }

        // Same gate as register. Without Firebase the plugin shows no prompt, but the activity's
        // delayed request in onCreate can still ask for POST_NOTIFICATIONS on Android 13+.
        @Override
        @PluginMethod
        public void requestPermissions(PluginCall call) {
            if (isFirebaseInitialized()) {
                super.requestPermissions(call);
            } else {
                Log.w(PLUGIN_TAG, "Firebase NOT initialized. Resolving requestPermissions gracefully.");
                call.resolve();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugin before super.onCreate()
        registerPlugin(SafePushNotificationsPlugin.class);
        Log.i(TAG, "[Startup] SafePushNotificationsPlugin registered BEFORE super.onCreate().");

        // BridgeActivity sets up the bridge with the plugins registered so far during
        // super.onCreate, so the replacement plugin named PushNotifications has to be added first.
        super.onCreate(savedInstanceState);
        
        // Defensive Firebase check
        try {
            // Repeats the plugin's check, but separates an absent SDK from an SDK present without
            // a default app. ClassNotFoundException must be caught before the general Exception
            // because it is a subclass. This block only logs.
            Class<?> firebaseAppClass = Class.forName("com.google.firebase.FirebaseApp");
            Method getInstanceMethod = firebaseAppClass.getMethod("getInstance");
            getInstanceMethod.invoke(null);
            Log.i(TAG, "[DefensiveLog] Firebase is initialized successfully.");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "[DefensiveLog] Firebase SDK class not found. Push notifications will be disabled.");
        } catch (Exception e) {
            Log.w(TAG, "[DefensiveLog] Firebase is NOT initialized (google-services.json missing). Push gracefully disabled.");
        }
        
        // Log permission status
        logPermissionStates();
        
        // Auto-request permissions after a small delay
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper 2000 ms after being posted, once onCreate has finished
                // starting the bridge.
                requestRequiredPermissions();
            }
        }, 2000);
    }

    /**
     * Reads grant state only and requests nothing. POST_NOTIFICATIONS is checked only on API 33
     * (TIRAMISU) and above, where it is a runtime permission.
     */
    private void logPermissionStates() {
        int micPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        Log.i(TAG, "[DefensiveLog] Microphone (RECORD_AUDIO) permission status: " + (micPerm == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
        
        int camPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        Log.i(TAG, "[DefensiveLog] Camera (CAMERA) permission status: " + (camPerm == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int notifPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            Log.i(TAG, "[DefensiveLog] Push Notifications (POST_NOTIFICATIONS) permission status: " + (notifPerm == PackageManager.PERMISSION_GRANTED ? "GRANTED" : "DENIED"));
        }
    }

    /**
     * Collects only permissions not yet granted. For example, on Android 12 with the microphone
     * granted and the camera denied, the list is [CAMERA] and a single request is made for it. An
     * empty list skips the request entirely.
     */
    private void requestRequiredPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        } else {
            Log.i(TAG, "[DefensiveLog] Microphone activation status: ENABLED");
        }
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        } else {
            Log.i(TAG, "[DefensiveLog] Camera permission status: ENABLED");
        }
        
        // Notification permission request on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
                Log.i(TAG, "[DefensiveLog] Requesting POST_NOTIFICATIONS permission (Android 13+).");
            } else {
                Log.i(TAG, "[DefensiveLog] POST_NOTIFICATIONS permission status: ENABLED");
            }
        }
        
        if (!permissionsNeeded.isEmpty()) {
            Log.i(TAG, "[DefensiveLog] Requesting runtime permissions: " + permissionsNeeded);
            // All missing permissions go in one request under one code, so their results come back
            // together in a single callback.
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            Log.i(TAG, "[DefensiveLog] All required permissions already granted.");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Calling super first keeps BridgeActivity's own handling of the result; this override
        // adds only logging.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // permissions and grantResults are parallel arrays of equal length. When the
            // interaction is cancelled both are empty, so nothing is logged.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                Log.i(TAG, "[DefensiveLog] Permission Result -> " + permission + ": " + (granted ? "GRANTED" : "DENIED"));
                
                if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                    Log.i(TAG, "[DefensiveLog] Microphone activation status: " + (granted ? "ENABLED" : "DISABLED"));
                }
                if (Manifest.permission.CAMERA.equals(permission)) {
                    Log.i(TAG, "[DefensiveLog] Camera permission status: " + (granted ? "ENABLED" : "DISABLED"));
                }
                // Mirrors the request side: below API 33 this activity never requests
                // POST_NOTIFICATIONS, so the version test guards an entry that cannot arrive from
                // this code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.POST_NOTIFICATIONS.equals(permission)) {
                    Log.i(TAG, "[DefensiveLog] POST_NOTIFICATIONS status: " + (granted ? "ENABLED" : "DISABLED"));
                }
            }
        }
    }
}
