/*
 * Gives the web layer native Wi-Fi reading and Keystore-backed key handling through a Capacitor
 * plugin. getBSSID and getWifiInfo each check for a Wi-Fi permission and an enabled location
 * provider before reading the current connection from WifiManager. The other three methods share
 * the Android Keystore. getDevicePublicKey creates or reloads the device EC key pair under
 * garvenia_device_key. importWrappedBundle uses that private key to unwrap a server bundle and
 * stores each per-region, per-epoch HMAC key, and deriveRouterSeed computes an HMAC of a BSSID
 * with one of those keys, so the three depend on being called in that order.
 */
package com.garvenia.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Registers the plugin under the JS name BssidReader. The two permission aliases let the web side
 * request location and nearby Wi-Fi access; the methods below only check these permissions and
 * never request them.
 */
@CapacitorPlugin(
    name = "BssidReader",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "nearbyWifi", strings = { Manifest.permission.NEARBY_WIFI_DEVICES })
    }
)
public class BssidReaderPlugin extends Plugin {

    // Coarse location is declared under the location alias but is not checked here, so a grant of
    // coarse location alone returns false.
    private boolean hasWifiPermission() {
        // Either fine location or, on Android 13+, nearby Wi-Fi devices is enough
        boolean hasLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        
        boolean hasNearby = false;
        // NEARBY_WIFI_DEVICES is queried only on API 33 (TIRAMISU) and later; on earlier releases
        // hasNearby stays false and fine location alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNearby = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
        }
        
        return hasLocation || hasNearby;
    }

    // Resolves with success true and the BSSID when one is read. A null or placeholder BSSID still
    // resolves, with success false and an empty bssid. Missing permission, disabled location or an
    // exception rejects instead.
    @PluginMethod
    public void getBSSID(PluginCall call) {
        try {
            // Checked first, so the call rejects before any system service is touched.
            if (!hasWifiPermission()) {
                call.reject("Location or Nearby Devices permission is required to access Wi-Fi details.");
                return;
            }

            // Verify that Location Services (GPS) are actually active on the device
            try {
                // A failure while querying either provider leaves that flag false, so the provider
                // counts as disabled.
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {}
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {}

                // Rejects only when both providers are off; for example, GPS off with network
                // location on passes.
                if (!gps_enabled && !network_enabled) {
                    call.reject("Location Services (GPS) are disabled. Please turn on Location/GPS in your phone settings.");
                    return;
                }
            } catch (Exception e) {
                // Do not reject here; let WifiManager try anyway
            }

            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            String bssid = wifiInfo.getBSSID();
            
            JSObject ret = new JSObject();
            // The literal 02:00:00:00:00:00 is handled exactly like null: it yields a failure
            // result and is never returned as a BSSID.
            if (bssid != null && !bssid.equals("02:00:00:00:00:00")) {
                ret.put("bssid", bssid);
                ret.put("success", true);
            } else {
                ret.put("bssid", "");
                ret.put("success", false);
                ret.put("error", "Not connected to WiFi or SSID is hidden");
            }
            
            // Both branches reach resolve, so the JS caller must inspect success rather than rely
            // on a rejection.
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception thrown above ends here, with its message appended to the rejection
            // text.
            call.reject("Failed to get BSSID: " + e.getMessage());
        }
    }

    // Uses the same permission and location gates as getBSSID, but returns a richer object. Unlike
    // getBSSID, it rejects rather than resolving with success false when the network details
    // cannot be read.
    @PluginMethod
    public void getWifiInfo(PluginCall call) {
        try {
            if (!hasWifiPermission()) {
                call.reject("Location or Nearby Devices permission is required to access Wi-Fi details.");
                return;
            }

            // Verify that Location Services (GPS) are actually active on the device
            try {
                LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;
                try {
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception ex) {}
                try {
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                } catch (Exception ex) {}

                if (!gps_enabled && !network_enabled) {
                    call.reject("Location Services (GPS) are disabled. Please turn on Location/GPS in your phone settings.");
                    return;
                }
            } catch (Exception e) {
                // Do not reject here; let WifiManager try anyway
            }

            WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();
            
            // An unreadable BSSID or the <unknown ssid> marker sends the call to rejection; no
            // partial result is returned.
            if (bssid != null && !bssid.equals("02:00:00:00:00:00") && !ssid.equals("<unknown ssid>")) {
                JSObject ret = new JSObject();
                // getSSID wraps a UTF-8 name in double quotes, so every quote is stripped; for
                // example, "Guest" becomes Guest. Quotes inside the name are removed too.
                ret.put("ssid", ssid.replace("\"", ""));
                ret.put("bssid", bssid);
                // rssi is in dBm and linkSpeed in Mbps, as WifiInfo reports them.
                ret.put("rssi", wifiInfo.getRssi());
                ret.put("linkSpeed", wifiInfo.getLinkSpeed());
                call.resolve(ret);
            } else {
                call.reject("Could not read Wi-Fi network details. Please ensure you are connected to the Guest Network.");
            }
        } catch (Exception e) {
            call.reject("Failed to get WiFi info: " + e.getMessage());
        }
    }

    // The first call generates a P-256 key pair in the Keystore and later calls reload the stored
    // pair. Both paths return the 65-byte uncompressed public point as 130 lowercase hex
    // characters.
    @PluginMethod
    public void getDevicePublicKey(PluginCall call) {
        try {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            // load(null) initialises the AndroidKeyStore provider, which takes no stream or
            // password.
            keyStore.load(null);

            java.security.KeyPair kp;
            if (!keyStore.containsAlias("garvenia_device_key")) {
                java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance(
                        android.security.keystore.KeyProperties.KEY_ALGORITHM_EC,
                        "AndroidKeyStore");
                // The key is limited to key agreement, the only use importWrappedBundle makes of
                // it.
                kpg.initialize(
                        new android.security.keystore.KeyGenParameterSpec.Builder(
                                "garvenia_device_key",
                                android.security.keystore.KeyProperties.PURPOSE_AGREE_KEY)
                                .setAlgorithmParameterSpec(new java.security.spec.ECGenParameterSpec("secp256r1"))
                                .build());
                kp = kpg.generateKeyPair();
            } else {
                // The private key is returned as a Keystore handle that can run ECDH; only the
                // public key, taken from the stored certificate, is read out.
                java.security.PrivateKey privateKey = (java.security.PrivateKey) keyStore.getKey("garvenia_device_key",
                        null);
                java.security.PublicKey publicKey = keyStore.getCertificate("garvenia_device_key").getPublicKey();
                kp = new java.security.KeyPair(publicKey, privateKey);
            }

            // The cast holds because the pair was created as an EC key.
            byte[] pubBytes = getUncompressedPublicKey((java.security.interfaces.ECPublicKey) kp.getPublic());
            String pubHex = bytesToHex(pubBytes);

            JSObject ret = new JSObject();
            ret.put("publicKey", pubHex);
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to get or generate device public key: " + e.getMessage());
        }
    }

    // Takes hex strings ephemeral_pubkey, iv, ciphertext and tag, and decrypts them into JSON that
    // maps region id to epoch to hex key. Each key is stored, and the call resolves with how many
    // were stored. If a failure occurs during the import loop, the call rejects, but keys already
    // stored stay in the Keystore.
    @PluginMethod
    public void importWrappedBundle(PluginCall call) {
        try {
            String ephemeralPubkey = call.getString("ephemeral_pubkey");
            String iv = call.getString("iv");
            String ciphertext = call.getString("ciphertext");
            String tag = call.getString("tag");

            if (ephemeralPubkey == null || iv == null || ciphertext == null || tag == null) {
                call.reject("Missing required encrypted bundle parameters");
                return;
            }

            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            java.security.PrivateKey privateKey = (java.security.PrivateKey) keyStore.getKey("garvenia_device_key",
                    null);
            // getKey yields null when the alias is absent, so this guards against calling before
            // getDevicePublicKey.
            if (privateKey == null) {
                call.reject("Device key not initialized. Run getDevicePublicKey first.");
                return;
            }

            // Server ephemeral public key as an uncompressed point: 0x04 || X (32 bytes) || Y (32 bytes)
            byte[] serverPubKeyBytes = hexToBytes(ephemeralPubkey);
            // X is copied from bytes 1 to 32 and Y from bytes 33 to 64, skipping the leading
            // format byte. Input shorter than 65 bytes throws, and the call rejects.
            byte[] x = new byte[32];
            byte[] y = new byte[32];
            System.arraycopy(serverPubKeyBytes, 1, x, 0, 32);
            System.arraycopy(serverPubKeyBytes, 33, y, 0, 32);

            // Signum 1 reads each coordinate as unsigned, so a first byte such as 0xff does not
            // make the value negative.
            java.math.BigInteger xVal = new java.math.BigInteger(1, x);
            java.math.BigInteger yVal = new java.math.BigInteger(1, y);

            // The P-256 parameters are looked up by name so the raw point can be rebuilt as a
            // PublicKey that KeyAgreement accepts.
            java.security.AlgorithmParameters params = java.security.AlgorithmParameters.getInstance("EC");
            params.init(new java.security.spec.ECGenParameterSpec("secp256r1"));
            java.security.spec.ECParameterSpec ecParameters = params
                    .getParameterSpec(java.security.spec.ECParameterSpec.class);

            java.security.spec.ECPublicKeySpec pubSpec = new java.security.spec.ECPublicKeySpec(
                    new java.security.spec.ECPoint(xVal, yVal), ecParameters);
            java.security.KeyFactory kf = java.security.KeyFactory.getInstance("EC");
            java.security.PublicKey serverPubKey = kf.generatePublic(pubSpec);

            // Compute ECDH SharedSecret
            javax.crypto.KeyAgreement ka = javax.crypto.KeyAgreement.getInstance("ECDH");
            // ECDH pairs the device private key with the server's ephemeral public key. The
            // server, holding the ephemeral private key and the device public key, arrives at the
            // same secret.
            ka.init(privateKey);
            ka.doPhase(serverPubKey, true);
            byte[] sharedSecret = ka.generateSecret();

            // HKDF-SHA256 with zero info string
            byte[] hkdf = hkdfSha256(sharedSecret, 44);
            // Of the 44 derived bytes, bytes 0 to 31 become the AES-256 key.
            byte[] aesKey = new byte[32];
            byte[] derivedIv = new byte[12];
            System.arraycopy(hkdf, 0, aesKey, 0, 32);
            System.arraycopy(hkdf, 32, derivedIv, 0, 12);

            // Decrypt AES-GCM Bundle
            byte[] ciphertextBytes = hexToBytes(ciphertext);
            byte[] ivBytes = hexToBytes(iv);
            byte[] tagBytes = hexToBytes(tag);

            // Java's GCM decryption expects ciphertext and tag in one buffer with the tag last.
            // With a 128-bit tag length, the final 16 bytes of this buffer are read as the tag.
            byte[] encryptedWithTag = new byte[ciphertextBytes.length + tagBytes.length];
            System.arraycopy(ciphertextBytes, 0, encryptedWithTag, 0, ciphertextBytes.length);
            System.arraycopy(tagBytes, 0, encryptedWithTag, ciphertextBytes.length, tagBytes.length);

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is the caller's iv field.
            javax.crypto.spec.GCMParameterSpec spec = new javax.crypto.spec.GCMParameterSpec(128, ivBytes);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey, "AES"), spec);
            // doFinal verifies the tag before returning. A wrong key or altered data throws, the
            // call rejects, and nothing is stored, because the import loop has not started.
            byte[] decrypted = cipher.doFinal(encryptedWithTag);

            String decryptedText = new String(decrypted, "UTF-8");
            org.json.JSONObject bundle = new org.json.JSONObject(decryptedText);
            // The expected shape is {"keys": {"<region>": {"<epoch>": "<hex key>"}}}; other
            // top-level fields are ignored.
            org.json.JSONObject keysByRegion = bundle.getJSONObject("keys");

            int importedCount = 0;
            java.util.Iterator<String> regions = keysByRegion.keys();

            while (regions.hasNext()) {
                String regionId = regions.next();
                org.json.JSONObject epochKeys = keysByRegion.getJSONObject(regionId);
                java.util.Iterator<String> epochs = epochKeys.keys();

                while (epochs.hasNext()) {
                    String epoch = epochs.next();
                    String keyHex = epochKeys.getString(epoch);

                    // This alias must match the one deriveRouterSeed builds; for example, region
                    // north and epoch 7 give garvenia_key_north_7. Storing under an existing alias
                    // overwrites that entry.
                    String alias = "garvenia_key_" + regionId + "_" + epoch;
                    byte[] rawKeyBytes = hexToBytes(keyHex);

                    java.security.KeyStore.SecretKeyEntry entry = new java.security.KeyStore.SecretKeyEntry(
                            new javax.crypto.spec.SecretKeySpec(rawKeyBytes, "HmacSHA256"));

                    // Imported as an HMAC-SHA256 key restricted to signing, the purpose a Mac
                    // computation uses, and usable without user authentication.
                    keyStore.setEntry(
                            alias,
                            entry,
                            new android.security.keystore.KeyProtection.Builder(
                                    android.security.keystore.KeyProperties.PURPOSE_SIGN)
                                    .setUserAuthenticationRequired(false)
                                    .build());

                    importedCount++;
                }
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("importedKeysCount", importedCount);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to unwrap and import bundle: " + e.getMessage());
        }
    }

    // Computes HMAC-SHA256 over the UTF-8 bytes of the BSSID exactly as passed, so a difference in
    // case or separators yields a different seed. The result resolves as routerSeed, 64 lowercase
    // hex characters.
    @PluginMethod
    public void deriveRouterSeed(PluginCall call) {
        try {
            String regionId = call.getString("region_id");
            // getInt gives null when epoch is absent, which the check below turns into a
            // rejection.
            Integer epoch = call.getInt("epoch");
            String bssid = call.getString("bssid");

            if (regionId == null || epoch == null || bssid == null) {
                call.reject("Missing required parameters: region_id, epoch, or bssid");
                return;
            }

            // Load the Android Keystore
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Construct the alias for the epoch key
            String alias = "garvenia_key_" + regionId + "_" + epoch;
            // Checked before getKey so that a missing region or epoch gets its own message.
            if (!keyStore.containsAlias(alias)) {
                call.reject("No key found for region: " + regionId + ", epoch: " + epoch
                        + ". Keys may have expired or need refreshing.");
                return;
            }

            // Retrieve the secret key
            javax.crypto.SecretKey key = (javax.crypto.SecretKey) keyStore.getKey(alias, null);
            if (key == null) {
                call.reject("Failed to retrieve keystore key");
                return;
            }

            // Compute HMAC-SHA256 of the BSSID using the KeyStore key
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            // Keystore key material is not exported; the HMAC runs inside the Keystore provider.
            mac.init(key);
            byte[] result = mac.doFinal(bssid.getBytes("UTF-8"));

            JSObject jsResult = new JSObject();
            jsResult.put("routerSeed", bytesToHex(result));
            jsResult.put("success", true);
            call.resolve(jsResult);
        } catch (Exception e) {
            call.reject("Failed to derive router seed: " + e.getMessage());
        }
    }

    // Builds the 65-byte uncompressed encoding: 0x04 followed by 32-byte X and Y. This is the same
    // layout importWrappedBundle parses from the server key.
    private byte[] getUncompressedPublicKey(java.security.interfaces.ECPublicKey publicKey) {
        java.security.spec.ECPoint w = publicKey.getW();
        // toByteArray gives minimal two's-complement bytes, so a coordinate may be 33 bytes with a
        // leading sign byte or shorter than 32 bytes. trimOrPad normalises both cases.
        byte[] x = w.getAffineX().toByteArray();
        byte[] y = w.getAffineY().toByteArray();

        byte[] x32 = trimOrPad(x);
        byte[] y32 = trimOrPad(y);

        byte[] pub = new byte[65];
        pub[0] = 0x04;
        System.arraycopy(x32, 0, pub, 1, 32);
        System.arraycopy(y32, 0, pub, 33, 32);
        return pub;
    }

    // Forces a big-endian value to exactly 32 bytes. Longer input keeps its last 32 bytes, so a
    // 33-byte value drops its sign byte; shorter input is right-aligned behind zeros, so a 31-byte
    // value gains one leading zero.
    private byte[] trimOrPad(byte[] value) {
        byte[] result = new byte[32];
        if (value.length > 32) {
            System.arraycopy(value, value.length - 32, result, 0, 32);
        } else {
            System.arraycopy(value, 0, result, 32 - value.length, value.length);
        }
        return result;
    }

    private byte[] hkdfSha256(byte[] ikm, int length) throws Exception {
        // Extract with a salt of 32 zero bytes
        javax.crypto.Mac prkMac = javax.crypto.Mac.getInstance("HmacSHA256");
        prkMac.init(new javax.crypto.spec.SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = prkMac.doFinal(ikm);

        // Expand
        javax.crypto.Mac expandMac = javax.crypto.Mac.getInstance("HmacSHA256");
        // Each expand block is T(n) = HMAC(prk, T(n-1) || info || n), with the counter starting at
        // 1 and the blocks concatenated until length bytes are filled.
        expandMac.init(new javax.crypto.spec.SecretKeySpec(prk, "HmacSHA256"));

        byte[] info = new byte[0]; // Empty info
        byte[] t = new byte[0];
        byte[] okm = new byte[length];
        int offset = 0;
        byte counter = 1;

        while (offset < length) {
            expandMac.reset();
            // T(0) is empty, so the first block hashes only info and counter 1.
            if (t.length > 0) {
                expandMac.update(t);
            }
            expandMac.update(info);
            expandMac.update(counter);
            t = expandMac.doFinal();

            // The last block is truncated: for length 44, the first block fills 32 bytes, and at
            // offset 32 only 12 bytes of the second block are copied.
            int bytesToCopy = Math.min(t.length, length - offset);
            System.arraycopy(t, 0, okm, offset, bytesToCopy);
            offset += bytesToCopy;
            counter++;
        }

        return okm;
    }

    // Writes two lowercase hex digits per byte; %02x prints a byte as unsigned, so -1 becomes ff
    // and 10 becomes 0a.
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // Reads each character pair as one byte, high nibble first; for example, "0a1f" gives 0x0a,
    // 0x1f. Character.digit accepts both upper- and lowercase digits.
    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
