/*
 * Installed under the provider name AndroidKeyStore, it gives the app's KeyStore and its EC
 * KeyPairGenerator one shared pair of alias maps: the generator writes each new pair into them,
 * and the KeyStore reads it back.
 */
package com.garvenia.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Stand-in for the device's hardware keystore, which Robolectric's host lacks: a provider named
 * AndroidKeyStore whose entries live in memory, as long as this instance is installed. It offers
 * only what the app calls: the KeyStore, and an EC KeyPairGenerator that stores the pair under the
 * alias of the KeyGenParameterSpec. The crypto itself is the JDK's (or Conscrypt's).
 */
public class AndroidKeyStore extends Provider {
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, PublicKey> publicKeys = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device keystore");
        offer("KeyStore", "AndroidKeyStore", Store::new);
        offer("KeyPairGenerator", "EC", Generator::new);
    }

    private void offer(String type, String algorithm, Supplier<Object> spi) {
        putService(new Service(this, type, algorithm, getClass().getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return spi.get();
            }
        });
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not offered by the keystore stand-in");
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            PublicKey key = publicKeys.get(alias);
            return key == null ? null : new PublicKeyCertificate(key);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                throw new KeyStoreException("Only secret key entries can be imported");
            }
            keys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { throw unsupported(); }
        @Override
        public Date engineGetCreationDate(String alias) { throw unsupported(); }
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw unsupported(); }
        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw unsupported(); }
        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw unsupported(); }
        @Override
        public void engineDeleteEntry(String alias) { throw unsupported(); }
        @Override
        public Enumeration<String> engineAliases() { throw unsupported(); }
        @Override
        public int engineSize() { throw unsupported(); }
        @Override
        public boolean engineIsKeyEntry(String alias) { throw unsupported(); }
        @Override
        public boolean engineIsCertificateEntry(String alias) { throw unsupported(); }
        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw unsupported(); }
        @Override
        public void engineStore(OutputStream stream, char[] password) { throw unsupported(); }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keySize, SecureRandom random) { throw unsupported(); }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // The stored private key is an ordinary JDK key whose encoded bytes can be read,
                // unlike a key from Android's keystore. The spec's purposes and the SecureRandom
                // are ignored here.
                keys.put(spec.getKeystoreAlias(), pair.getPrivate());
                publicKeys.put(spec.getKeystoreAlias(), pair.getPublic());
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    /** Carries the public half of a generated pair, as the certificate stored with the entry does. */
    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey key;

        PublicKeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override
        public PublicKey getPublicKey() {
            return key;
        }

        @Override
        public byte[] getEncoded() { throw unsupported(); }
        @Override
        public void verify(PublicKey key) { throw unsupported(); }
        @Override
        public void verify(PublicKey key, String sigProvider) { throw unsupported(); }
        @Override
        public String toString() { return "Certificate of " + key; }
    }
}
