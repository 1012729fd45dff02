/*
 * Drives MainActivity from outside the way its page would, for run and for BssidReaderTest, which
 * reuses start and post. start must come first: it stores the device properties that list reads
 * later, installs a new in-memory keystore provider, sets the shadowed location and Wi-Fi state,
 * and builds the activity. post then hands one message to the androidBridge interface, runs the
 * loopers, answers a new permission request once, and reads back the last JavaScript the WebView
 * evaluated.
 */
package com.garvenia.keeper;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.garvenia.stubs.AndroidKeyStore;
import com.garvenia.stubs.KeyServer;
import com.getcapacitor.MessageHandler;

import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app under Robolectric as the host and plays the page: sets the device from a properties
 * file, posts each line of a calls file to the bridge, answers permission requests and prints each
 * reply. The README tells the files' format. Run: mvn -q test -Dtest=StartApp [-Ddevice=F] [-Dcalls=F]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Prefix of the JavaScript that the bridge evaluates to answer the page. post strips it and
     * the final closing parenthesis to get the reply JSON, and run puts both back when printing.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    private Properties device;
    private MainActivity activity;
    /**
     * The permission request that post answered last. The shadow keeps returning the latest
     * request after later posts, so this identity check stops one request from being answered
     * twice.
     */
    private PermissionsRequest answered;

    @Test
    public void run() throws Exception {
        Properties properties = new Properties();
        try (Reader in = new FileReader(System.getProperty("device", "example/device.properties"))) {
            properties.load(in);
        }
        start(properties);
        // Holds the public key from the latest reply that had one. It stays null until a
        // getDevicePublicKey reply arrives, so a plain import line before that point fails in the
        // wrap.
        String publicKey = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject message = new JSONObject(line);
            JSONObject options = message.getJSONObject("options");
            // An import line that gives plain keys and no ciphertext is sealed here for the device
            // key, with its whole options object as the plaintext. For example,
            // {"keys":{"eu1":{"42":hex}}} becomes ephemeral_pubkey, iv, ciphertext and tag.
            if (message.getString("methodName").equals("importWrappedBundle") && options.has("keys")
                    && !options.has("ciphertext")) {
                message.put("options", KeyServer.wrap(publicKey, options.toString()));
            }
            System.out.println("page:   " + message);
            JSONObject reply = post(message.toString());
            System.out.println("bridge: " + (reply == null ? "(no reply)" : REPLY + reply + ")"));
            JSONObject data = reply == null ? null : reply.optJSONObject("data");
            if (data != null && data.has("publicKey")) {
                publicKey = data.getString("publicKey");
            }
        }
    }

    /** Sets the device as the properties say and starts the app. */
    MainActivity start(Properties device) {
        this.device = device;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Replaces any AndroidKeyStore provider, such as one left by an earlier start in the same
        // JVM, with a new, empty one, so keys from an earlier run do not carry over.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStore());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf(app).grantPermissions(list("granted").toArray(new String[0]));
        LocationManager location = app.getSystemService(LocationManager.class);
        // A missing gps or network property parses as false, so each provider is off unless its
        // property is set to true.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, Boolean.parseBoolean(device.getProperty("gps")));
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER,
                Boolean.parseBoolean(device.getProperty("network")));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ShadowWifiInfo network = shadowOf(wifi);
        if (device.containsKey("ssid")) {
            network.setSSID(device.getProperty("ssid"));
        }
        if (device.containsKey("bssid")) {
            network.setBSSID(device.getProperty("bssid"));
        }
        network.setRssi(Integer.parseInt(device.getProperty("rssi", "-127")));
        network.setLinkSpeed(Integer.parseInt(device.getProperty("linkSpeed", "-1")));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Posts one message to the bridge as the page does and answers a permission request that it makes
     * as the "allow" property says. Gives the reply that the bridge sends, or null.
     */
    JSONObject post(String message) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // Remembered so that, if this post makes no new evaluation, the text of an earlier reply
        // is not taken as this one's.
        String before = webView.getLastEvaluatedJavascript();
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message);
        settle();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && asked != answered) {
            answered = asked;
            List<String> allow = list("allow");
            // The array starts as zeros, which is PERMISSION_GRANTED, so only refused entries need
            // setting. For example, allow set to coarse and fine location, against a request for
            // fine location and NEARBY_WIFI_DEVICES, gives {0, -1}, and only fine location is
            // granted to the app.
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                if (allow.contains(asked.requestedPermissions[i])) {
                    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions[i]);
                } else {
                    results[i] = PackageManager.PERMISSION_DENIED;
                }
            }
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            settle();
        }
        // Only the last evaluation is read, and text that is not a fromNative call gives null. For
        // example, window.Capacitor.fromNative({...}) gives {...}.
        String reply = webView.getLastEvaluatedJavascript();
        if (reply == null || reply.equals(before) || !reply.startsWith(REPLY)) {
            return null;
        }
        return new JSONObject(reply.substring(REPLY.length(), reply.length() - 1));
    }

    private List<String> list(String key) {
        String value = device.getProperty(key, "").trim();
        return value.isEmpty() ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
    }

    /** Lets the plugin thread and the main thread run what they have queued, a few rounds in turn. */
    private static void settle() {
        // Runs three rounds because a task run on one looper may post to a looper that was already
        // idled in the same round, such as a plugin result handed on to the main thread.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }
}
