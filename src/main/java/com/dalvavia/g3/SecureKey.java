/*
 * Wraps one SecretKey for AES/CBC/PKCS7Padding. encrypt returns the ciphertext followed by the
 * 16-byte IV the cipher generated, and decrypt splits that layout apart again. Each call creates a
 * fresh Cipher and, on any exception, logs it and returns null.
 */
package com.dalvavia.g3;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

class SecureKey {
    private final static String TAG = SecureKey.class.getSimpleName();

    private final SecretKey key;
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    SecureKey(SecretKey key) {
        this.key = key;
    }

    byte[] encrypt(byte[] token) {
        byte[] encrypted;
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);

            // The cipher generates the IV, which is appended to the ciphertext
            c.init(Cipher.ENCRYPT_MODE, key);
            // PKCS7 pads to whole 16-byte blocks. Example: a 20-byte token becomes 32 bytes of
            // ciphertext, and 48 bytes once the IV is appended.
            encrypted = c.doFinal(token);
            byte[] iv = c.getIV();
            encrypted = appendIv(encrypted, iv);
        } catch (Exception e) {
            Log.e(TAG, "Error encrypting token", e);
            return null;
        }
        return encrypted;
    }

    byte[] decrypt(byte[] encryptedToken) {
        byte[] decrypted;
        try {
            Cipher c = Cipher.getInstance(TRANSFORMATION);
            // The last 16 bytes hold the IV
            c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(encryptedToken, encryptedToken.length - 16, 16));
            // Example: a 48-byte input decrypts bytes 0 to 31 with bytes 32 to 47 as IV. Input
            // shorter than 16 bytes gives a negative offset, which throws and ends in the logged
            // null return.
            decrypted = c.doFinal(encryptedToken, 0, encryptedToken.length - 16);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting token", e);
            return null;
        }
        return decrypted;
    }

    /**
     * Ciphertext first, IV last; decrypt depends on exactly this order and on the IV being 16
     * bytes.
     */
    private byte[] appendIv(byte[] encrypted, byte[] iv) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(encrypted);
        outputStream.write(iv);
        return outputStream.toByteArray();
    }
}
