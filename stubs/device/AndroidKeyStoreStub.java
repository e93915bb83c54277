/*
 * STAND-IN for a device feature: the AndroidKeyStore JCA provider, which Robolectric lacks.
 * It keeps RSA key pairs and AES keys in memory under their aliases (no secure hardware). The start and the
 * tests install it with install(); the app's code knows nothing of it.
 */
package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
    /**
     * Keys live only in these static maps, shared by every Store and generator in the process and
     * lost when it ends, whereas the real AndroidKeyStore keeps keys in the device keystore.
     */
    private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();
    private static final Map<String, SecretKey> SECRET_KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
        put("KeyGenerator.AES", SecretGenerator.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStub());
        }
    }

    /** A certificate that only carries the key pair's public key, as the keystore entry needs one. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + key.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? SECRET_KEYS.get(alias) : pair.getPrivate();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new Certificate[] { new KeyCertificate(pair.getPublic()) };
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }
        /**
         * An AES alias gives null here, whereas the real keystore returns a SecretKeyEntry for it.
         */
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            KeyPair pair = KEYS.get(alias);
            return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), engineGetCertificateChain(alias));
        }
        /**
         * Gives the current time on every call, not the time the entry was made as the real
         * keystore does.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); SECRET_KEYS.remove(alias); }
        /**
         * Lists only the RSA aliases, not the AES ones, unlike the real keystore, which lists
         * every entry.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias) || SECRET_KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size() + SECRET_KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineContainsAlias(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static String alias(AlgorithmParameterSpec params) {
        try {
            return (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unsupported spec " + params, e);
        }
    }

    /** Generates an AES key and keeps it under the alias of the KeyGenParameterSpec it was given. */
    public static final class SecretGenerator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = alias(params); }

        @Override protected SecretKey engineGenerateKey() {
            // Always makes a 256-bit key and ignores any key size.
            byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            SecretKey secret = new SecretKeySpec(key, "AES");
            SECRET_KEYS.put(alias, secret);
            return secret;
        }
    }

    /** Generates an RSA pair and keeps it under the alias of the KeyGenParameterSpec it was given. */
    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;
        private int keySize = 2048;

        @Override public void initialize(int keysize, SecureRandom random) { this.keySize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Takes only the alias from the spec; its key size and other settings are ignored,
            // unlike the real generator, which applies them.
            alias = alias(params);
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(keySize);
                KeyPair pair = generator.generateKeyPair();
                KEYS.put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
