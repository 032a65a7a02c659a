package com.ellatro.cardagent.remotempp.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class decrypts raw remote results.
 */
public final class DataDecryption {

    private static final byte[] ivBlock = {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Decrypts remote encrypted message.
     * @param key symmetric encryption key
     * @param message raw remote encrypted data
     * @return decrypted message, or null on failure
     */
    public static byte[] decryptRemoteMessage(SecretKeySpec key, byte[] message) {
        return decryptAesCbc(key, message);
    }

    /**
     * Decrypts AES/CBC encrypted data.
     * @param key symmetric encryption key
     * @param message raw encrypted data
     * @return decrypted message, or null on failure
     */
    private static byte[] decryptAesCbc(SecretKeySpec key, byte[] message) {
        byte[] decryptedMessage = null;
        try {
            IvParameterSpec iv = new IvParameterSpec(ivBlock);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            decryptedMessage = cipher.doFinal(message);
        } catch (Exception ignored) {}

        return decryptedMessage;
    }

}
