/*
 * Checks that the AndroidKeyStore security provider is registered, and throws before any key work
 * starts if it is absent.
 */
package app.compat;

import java.security.KeyStoreException;
import java.security.Security;

/**
 * Guards the AndroidKeyStore key generation: the provider must be installed.
 */
public class KeyStoreCompat {
    public static void ensureSupported() throws KeyStoreException {
        if (Security.getProvider("AndroidKeyStore") == null) {
            throw new KeyStoreException("AndroidKeyStore is not available");
        }
    }
}
