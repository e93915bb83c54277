package app.compat;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Builds the AndroidKeyStore key generation spec (API 23 and later).
 */
public class KeyGenSpecCompat {
    public static KeyGenParameterSpec.Builder newBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
