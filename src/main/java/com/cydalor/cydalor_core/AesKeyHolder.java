/*
 * Generates an AES key inside the Android keystore under a fixed alias, for GCM encryption and
 * decryption without padding. The key stays in the keystore and is found there by its alias. The
 * object keeps no fields, so constructing it does all of the work.
 */
package com.cydalor.cydalor_core;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import javax.crypto.KeyGenerator;

/**
 * Creates the AndroidKeyStore AES key "CydaLorKeyStore" (AES/GCM/NoPadding) that AppStorage and
 * KeystoreCipher use.
 */
class AesKeyHolder {
    AesKeyHolder() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("CydaLorKeyStore",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        generator.generateKey();
    }
}
