/*
 * Each call makes a new ephemeral pair, so wrapping the same plaintext twice gives different
 * options. The device key is read as 04 followed by a 32-byte X and Y, and is placed on the
 * ephemeral key's curve.
 */
package com.garvenia.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the key server, which can't be had here: it wraps a bundle of keys for one device.
 * A fresh P-256 ephemeral pair agrees a secret with the device key by ECDH; HKDF-SHA256 (salt of
 * 32 zero bytes, empty info) stretches it to 44 bytes, an AES-256 key and a 12-byte IV; AES-GCM
 * seals the plaintext with a 128-bit tag.
 */
public final class KeyServer {
    private static final HexFormat HEX = HexFormat.of();

    private KeyServer() {
    }

    /**
     * Wraps plaintext, such as {"keys":{region:{epoch:hex}}}, for the device's public key (130 hex
     * digits), giving the options that importWrappedBundle reads.
     */
    public static JSONObject wrap(String devicePublicKey, String plaintext) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair ephemeral = generator.generateKeyPair();
        ECPublicKey ephemeralPublic = (ECPublicKey) ephemeral.getPublic();

        byte[] point = HEX.parseHex(devicePublicKey);
        ECPoint devicePoint = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        PublicKey device = KeyFactory.getInstance("EC")
                .generatePublic(new ECPublicKeySpec(devicePoint, ephemeralPublic.getParams()));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(device, true);

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(agreement.generateSecret()), "HmacSHA256"));
        byte[] aesKey = mac.doFinal(new byte[] {1});
        mac.update(aesKey);
        byte[] iv = Arrays.copyOf(mac.doFinal(new byte[] {2}), 12);

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        int tagStart = sealed.length - 16;

        ECPoint w = ephemeralPublic.getW();
        return new JSONObject()
                .put("ephemeral_pubkey", String.format("04%064x%064x", w.getAffineX(), w.getAffineY()))
                .put("iv", HEX.formatHex(iv))
                .put("ciphertext", HEX.formatHex(sealed, 0, tagStart))
                .put("tag", HEX.formatHex(sealed, tagStart, sealed.length));
    }
}
