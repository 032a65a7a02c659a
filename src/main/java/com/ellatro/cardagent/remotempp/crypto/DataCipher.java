/*
 * Keeps one AES key in static state and decrypts remote messages with it using
 * AES/CBC/PKCS5Padding. Callers set the key first, may check it with isMobileKeySet, then get
 * plaintext or null from decryptRemoteMessage.
 */
package com.ellatro.cardagent.remotempp.crypto;

import android.util.Log;

import com.ellatro.cardagent.CardAgent;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DataCipher {

    private final static String TAG = CardAgent.class.getSimpleName();

    /**
     * Null until setMobileKey succeeds; each later call replaces it for all callers.
     */
    private static SecretKeySpec mobileKey;
    private static final byte[] IV = {(byte) 0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static boolean setMobileKey(byte[] keyArray) {
        return storeMobileKey(keyArray);
    }

    private static boolean storeMobileKey(byte[] keyArray) {
        try{
            // A null or empty array makes SecretKeySpec throw, giving false; key length is not
            // checked, so a wrong length only fails at decryption.
            mobileKey = new SecretKeySpec(keyArray, "AES");
        }catch (Exception e ){
            Log.e(TAG, "setMobileKey Exception", e);
            return false;
        }

        return true;
    }

    public static boolean isMobileKeySet(){
        if(mobileKey != null)
            return true;
        else
            return false;
    }

    public static byte[] decryptRemoteMessage(byte[] remoteMessage){

        return decryptWithAes(remoteMessage);
    }
    private static byte[] decryptWithAes(byte[] inputMessage){
        byte[] retval = null;
        Cipher aesDecrypter = null;

        try {
            aesDecrypter = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Every message uses the same IV array; an unset or bad key makes init throw, so null
            // is returned.
            aesDecrypter.init(Cipher.DECRYPT_MODE, mobileKey, new IvParameterSpec(IV));
            // Input that is not a multiple of 16 bytes, or has bad padding, throws here and yields
            // null.
            retval = aesDecrypter.doFinal(inputMessage);
        }catch (Exception e){
            Log.e(TAG, "decryptRemoteMessage Exception", e);
        }

        return retval;
    }
}
