/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key held in the Android Keystore under a
 * fixed alias. Each call loads the keystore, fetches the key or generates it on first use, then
 * passes the bytes to SecureKey. SecureKey's output places the IV after the ciphertext. Both
 * helpers log errors and return null instead of throwing.
 */
package com.dalvavia.g3;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.security.KeyStore;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

class EncryptionService {
    private static final String TAG = EncryptionService.class.getSimpleName();
    /**
     * Every call looks the key up by this alias. Changing it makes the next call generate a new
     * key, and data encrypted under the old key no longer decrypts here.
     */
    private static final String ALIAS = "com.dalvavia.xt.SecureKey";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    public static byte[] encrypt(byte[] token) {
        KeyStore keyStore = getKeyStore();
        SecureKey secureKey = getSecureKey(keyStore);
        return secureKey.encrypt(token);
    }

    public static byte[] decrypt(byte[] encryptedToken) {
        KeyStore keyStore = getKeyStore();
        SecureKey secureKey = getSecureKey(keyStore);
        return secureKey.decrypt(encryptedToken);
    }

    private static KeyStore getKeyStore() {
        KeyStore ks;
        try {
            ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            // Passing null to load initializes the AndroidKeyStore provider, which takes no stream
            // or password.
            ks.load(null);
        } catch (Exception e) {
            Log.e(TAG, "Error getting key store instance", e);
            return null;
        }
        return ks;
    }

    private static SecureKey getSecureKey(KeyStore keyStore) {
        SecureKey sk;
        try {
            // A key is generated only when the alias is absent. Later calls, including ones after
            // an app restart, reuse the stored key.
            if (keyStore.containsAlias(ALIAS)) {
                KeyStore.SecretKeyEntry secret = (KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null);
                sk = new SecureKey(secret.getSecretKey());
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
                // The CBC mode and PKCS7 padding set here must match SecureKey's transformation,
                // or the keystore rejects the cipher init.
                keyGenerator.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setRandomizedEncryptionRequired(false)
                        .build());
                SecretKey key = keyGenerator.generateKey();
                sk = new SecureKey(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error generating secure key", e);
            return null;
        }
        return sk;
    }
}
