/*
 * Checks each BssidReader method end to end through StartApp. start builds the device from
 * defaults changed by key, value pairs, and call sends one message with a new callbackId; data and
 * error then assert the reply's success and return its data or its error message. The key tests
 * follow the page's order: ask for the device public key, wrap a bundle for it with KeyServer,
 * import the bundle, then derive a seed. Every test calls start before its first call, because
 * post uses the activity that start builds.
 */
package com.garvenia.keeper;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.NEARBY_WIFI_DEVICES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.garvenia.stubs.KeyServer;
import com.getcapacitor.Bridge;
import com.getcapacitor.CapacitorWebView;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job as the page runs it, through MainActivity's bridge, on the device that StartApp sets. */
@RunWith(RobolectricTestRunner.class)
public class BssidReaderTest {
    private static final String BSSID = "a4:2b:b0:5c:11:e0";
    /**
     * 64 hex digits, which is a 32-byte key. Tests use it for every epoch in a bundle and as the
     * HMAC key when checking a seed.
     */
    private static final String KEY = "0f1e2d3c4b5a69788796a5b4c3d2e1f00112233445566778899aabbccddeeff0";
    private static final String EU1_42 = "{\"eu1\":{\"42\":\"" + KEY + "\"}}";

    private final StartApp app = new StartApp();
    /**
     * JUnit makes a new instance for each test, so ids restart in each test; call increments
     * before sending, so the first id is 1.
     */
    private int callbackId;

    /** Starts the app on a connected device with GPS on and fine location granted, changed by key, value pairs. */
    private MainActivity start(String... changes) {
        Properties device = new Properties();
        // The defaults are a connected GuestNet network, GPS on and network location off, fine
        // location already granted, and both location permissions allowed when requested. Changes
        // come as pairs, and a null value removes the key. So start("ssid", null) leaves the SSID
        // unset, and start("granted", ACCESS_COARSE_LOCATION) replaces the fine grant.
        device.putAll(Map.of("ssid", "GuestNet", "bssid", BSSID, "rssi", "-58", "linkSpeed", "433", "gps", "true",
                "network", "false", "granted", ACCESS_FINE_LOCATION,
                "allow", ACCESS_COARSE_LOCATION + "," + ACCESS_FINE_LOCATION));
        for (int i = 0; i < changes.length; i += 2) {
            if (changes[i + 1] == null) {
                device.remove(changes[i]);
            } else {
                device.setProperty(changes[i], changes[i + 1]);
            }
        }
        return app.start(device);
    }

    /**
     * Builds the message the page sends, with the options parsed from the given text, so that text
     * must be a JSON object.
     */
    private JSONObject call(String method, String options) throws Exception {
        return app.post(new JSONObject().put("callbackId", String.valueOf(++callbackId)).put("pluginId", "BssidReader")
                .put("methodName", method).put("options", new JSONObject(options)).toString());
    }

    private JSONObject data(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        // If the bridge gave no reply, this line fails with a NullPointerException rather than an
        // assertion.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        JSONObject reply = call(method, options);
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    private String importKeys(String keys) throws Exception {
        // Asking for the public key first gives importWrappedBundle a device key to unwrap with,
        // and the bundle is sealed for that key.
        String publicKey = data("getDevicePublicKey", "{}").getString("publicKey");
        return KeyServer.wrap(publicKey, "{\"keys\":" + keys + "}").toString();
    }

    @Test
    public void startsTheBridgeWithThePluginAndLoadsTheAppPage() throws Exception {
        Bridge bridge = start().getBridge();
        assertNotNull(bridge.getPlugin("BssidReader"));
        assertTrue(bridge.getWebView() instanceof CapacitorWebView);
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // A main-frame GET for the root, handed straight to the bridge's local server as the
        // WebView would send it for the page.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        byte[] page = bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes();
        assertTrue(new String(page, StandardCharsets.UTF_8).contains("BssidReader"));
    }

    @Test
    public void getBssidResolvesTheConnectedBssid() throws Exception {
        start();
        JSONObject data = data("getBSSID", "{}");
        assertEquals(BSSID, data.getString("bssid"));
        assertTrue(data.getBoolean("success"));
    }

    @Test
    public void getWifiInfoResolvesTheNetworkWithQuotesRemoved() throws Exception {
        // The name is set with quotes inside it and read back with none, so every double quote is
        // removed, not only a surrounding pair.
        start("ssid", "Guest \"5G\"");
        JSONObject data = data("getWifiInfo", "{}");
        assertEquals("Guest 5G", data.getString("ssid"));
        assertEquals(BSSID, data.getString("bssid"));
        assertEquals(-58, data.getInt("rssi"));
        assertEquals(433, data.getInt("linkSpeed"));
    }

    @Test
    public void permissionsReportEachAliasAndRequestItsManifestPermissions() throws Exception {
        // Granting only NEARBY_WIFI_DEVICES replaces the default fine grant, so location starts at
        // prompt. The request then asks for both location permissions, the default allow grants
        // them, and the reply reports location as granted.
        MainActivity activity = start("granted", NEARBY_WIFI_DEVICES);
        JSONObject states = data("checkPermissions", "{}");
        assertEquals("prompt", states.getString("location"));
        assertEquals("granted", states.getString("nearbyWifi"));
        states = data("requestPermissions", "{\"permissions\":[\"location\"]}");
        assertEquals(Set.of(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION),
                Set.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("granted", states.getString("location"));
    }

    @Test
    public void wifiReadsRejectWithCoarseLocationOnly() throws Exception {
        // Coarse location replaces the default fine grant, and with only that permission both
        // reads reject.
        start("granted", ACCESS_COARSE_LOCATION);
        assertTrue(error("getBSSID", "{}").contains("permission is required"));
        assertTrue(error("getWifiInfo", "{}").contains("permission is required"));
    }

    @Test
    public void wifiReadsRejectWithBothLocationProvidersOff() throws Exception {
        start("gps", "false");
        assertTrue(error("getBSSID", "{}").contains("Location Services (GPS) are disabled"));
        assertTrue(error("getWifiInfo", "{}").contains("Location Services (GPS) are disabled"));
    }

    @Test
    public void nearbyWifiAndNetworkLocationAloneAreEnough() throws Exception {
        // No location permission is held here, since the fine grant is replaced; nearby Wi-Fi with
        // network location on is enough for a read.
        start("granted", NEARBY_WIFI_DEVICES, "gps", "false", "network", "true");
        assertEquals(BSSID, data("getBSSID", "{}").getString("bssid"));
    }

    @Test
    public void noReadableNetworkResolvesUnsuccessfullyOrRejects() throws Exception {
        // With neither ssid nor bssid, getBSSID still resolves but reports failure inside data
        // with an empty bssid, while getWifiInfo rejects.
        start("ssid", null, "bssid", null);
        JSONObject data = data("getBSSID", "{}");
        assertEquals("", data.getString("bssid"));
        assertFalse(data.getBoolean("success"));
        assertEquals("Not connected to WiFi or SSID is hidden", data.getString("error"));
        assertTrue(error("getWifiInfo", "{}").startsWith("Could not read Wi-Fi network details"));
    }

    @Test
    public void getWifiInfoRejectsAnUnknownSsid() throws Exception {
        start("ssid", null);
        assertTrue(error("getWifiInfo", "{}").startsWith("Could not read Wi-Fi network details"));
    }

    @Test
    public void devicePublicKeyIsMadeOnceAndKept() throws Exception {
        start();
        String publicKey = data("getDevicePublicKey", "{}").getString("publicKey");
        // 04 followed by 128 hex digits is an uncompressed EC point with a 32-byte X and Y, the
        // form KeyServer.wrap reads back. The second call returning the same key shows that the
        // key is made once per start.
        assertTrue(publicKey, publicKey.matches("04[0-9a-f]{128}"));
        assertEquals(publicKey, data("getDevicePublicKey", "{}").getString("publicKey"));
    }

    @Test
    public void importStoresEveryKeyOfTheBundle() throws Exception {
        start();
        // Two regions holding three keys in all; the count is of keys, not of regions.
        String bundle = importKeys("{\"eu1\":{\"41\":\"" + KEY + "\",\"42\":\"" + KEY + "\"},\"us2\":{\"7\":\"" + KEY + "\"}}");
        assertEquals(3, data("importWrappedBundle", bundle).getInt("importedKeysCount"));
    }

    @Test
    public void routerSeedIsTheHmacOfTheBssidUnderTheImportedKey() throws Exception {
        start();
        data("importWrappedBundle", importKeys(EU1_42));
        // epoch is sent as a number, while the bundle names it as the string "42". The seed is the
        // lower-case hex of HMAC-SHA256 over the BSSID's UTF-8 text, recomputed below with KEY.
        String seed = data("deriveRouterSeed", "{\"region_id\":\"eu1\",\"epoch\":42,\"bssid\":\"" + BSSID + "\"}")
                .getString("routerSeed");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(KEY), "HmacSHA256"));
        assertEquals(HexFormat.of().formatHex(mac.doFinal(BSSID.getBytes(StandardCharsets.UTF_8))), seed);
    }

    @Test
    public void importRejectsAMissingFieldNoDeviceKeyOrAlteredData() throws Exception {
        start();
        // Fields with the right names but no real values. This is sent before any public key is
        // asked for, so the error names the missing device key.
        String dummy = "{\"ephemeral_pubkey\":\"04\",\"iv\":\"00\",\"ciphertext\":\"00\",\"tag\":\"00\"}";
        assertTrue(error("importWrappedBundle", dummy).startsWith("Device key not initialized"));
        JSONObject bundle = new JSONObject(importKeys(EU1_42));
        JSONObject noTag = new JSONObject(bundle.toString());
        noTag.remove("tag");
        assertEquals("Missing required encrypted bundle parameters", error("importWrappedBundle", noTag.toString()));
        for (String field : new String[] {"ciphertext", "tag"}) {
            JSONObject altered = new JSONObject(bundle.toString());
            String hex = altered.getString(field);
            // Changing the first hex digit, 0 to 1 or anything else to 0, alters one byte, so the
            // AES-GCM tag check fails for either field.
            altered.put(field, (hex.charAt(0) == '0' ? "1" : "0") + hex.substring(1));
            assertTrue(error("importWrappedBundle", altered.toString()).startsWith("Failed to unwrap and import bundle"));
        }
    }

    @Test
    public void routerSeedRejectsAMissingParameterOrAnUnknownKey() throws Exception {
        start();
        data("importWrappedBundle", importKeys(EU1_42));
        // The bssid is missing here. Below, us2 has no keys, and eu1 has only epoch 42 imported,
        // not 41.
        assertTrue(error("deriveRouterSeed", "{\"region_id\":\"eu1\",\"epoch\":42}").startsWith("Missing required"));
        assertTrue(error("deriveRouterSeed", "{\"region_id\":\"us2\",\"epoch\":42,\"bssid\":\"" + BSSID + "\"}")
                .startsWith("No key found for region: us2, epoch: 42"));
        assertTrue(error("deriveRouterSeed", "{\"region_id\":\"eu1\",\"epoch\":41,\"bssid\":\"" + BSSID + "\"}")
                .startsWith("No key found for region: eu1, epoch: 41"));
    }
}
