package com.ellatro.cardagent.remotempp.crypto;

import android.util.Log;

import com.st.mmpp.data.PaymentTokenPayloadSingleUseKey;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class performs card transaction cryptogram generations.
 */
public final class CryptogramGeneration {

    private static final String logTag = CryptogramGeneration.class.getSimpleName();
    private static final byte[] zeroIv = new byte[8];

    /**
     * Generates CVC3 value.
     * @param sukData single use key data
     * @param dataTrack1 first part of the data block
     * @param dataTrack2 second part of the data block
     * @return generated CVC3
     */
    public static byte[] generateCvc3(PaymentTokenPayloadSingleUseKey sukData, byte[] dataTrack1, byte[] dataTrack2) {
        return computeCvc3(sukData, dataTrack1, dataTrack2);
    }

    /**
     * Computes CVC3 value.
     * @param sukData single use key data
     * @param dataTrack1 first part of the data block
     * @param dataTrack2 second part of the data block
     * @return computed CVC3
     */
    private static byte[] computeCvc3(PaymentTokenPayloadSingleUseKey sukData, byte[] dataTrack1, byte[] dataTrack2) {
        try {
            byte[] dataTrack = new byte[8];
            ByteBuffer buf = ByteBuffer.wrap(dataTrack);
            buf.put(dataTrack1);
            buf.put(dataTrack2);
            buf.putShort(sukData.getAtc());
            SecretKeySpec sk = new SecretKeySpec(sukData.getSuk(), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sk);
            cipher.doFinal(dataTrack, 0, 8, dataTrack, 0);
            return dataTrack;
        } catch (Exception e) {
            Log.e(logTag, "Failed to generate cvc3.");
            return null;
        }
    }

    /**
     * Generates Credit/Debit application cryptogram for CVN14.
     * @param sukData single use key data
     * @param appBuf data for application cryptogram
     * @param appBufOffset data offset in application buffer
     * @param appBufLen data length in application buffer
     * @return generated credit/debit application cryptogram
     */
    public static byte[] generateCvn14Cryptogram(PaymentTokenPayloadSingleUseKey sukData, byte[] appBuf, int appBufOffset, int appBufLen) {
        return computeCvn14Cryptogram(sukData, appBuf, appBufOffset, appBufLen);
    }

    /**
     * Computes Credit/Debit application cryptogram for CVN14.
     * @param sukData single use key data
     * @param appBuf updatable data buffer
     * @param appBufOffset data offset in buffer
     * @param appBufLen data length in buffer
     * @return computed Credit/Debit application cryptogram
     */
    private static byte[] computeCvn14Cryptogram(PaymentTokenPayloadSingleUseKey sukData, byte[] appBuf, int appBufOffset, int appBufLen) {
        try {
            byte[] appCryptogramBuf;

            // zero-pad the data to a multiple of the block size
            int paddingBytes = appBufLen % 8;
            if (paddingBytes > 0) {
                Arrays.fill(appBuf, appBufOffset + appBufLen, appBufOffset + appBufLen + (8 - paddingBytes), (byte) 0);
                appBufLen += 8 - paddingBytes;
            }

            appCryptogramBuf = new byte[8];
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(sukData.getSuk(), 8), "DES");
            IvParameterSpec iv = new IvParameterSpec(zeroIv);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            cipher.doFinal(appBuf, appBufOffset, appBufLen - 8, appBuf, appBufOffset);

            key = new SecretKeySpec(sukData.getSuk(), "DESede");
            iv = new IvParameterSpec(appBuf, appBufOffset + appBufLen - 16, 8);
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            cipher.doFinal(appBuf, appBufOffset + appBufLen - 8, 8, appCryptogramBuf, 0);
            return appCryptogramBuf;
        } catch (Exception e) {
            Log.e(logTag, "Failed to generate cryptogram.");
            return null;
        }
    }

}
