package com.ellatro.cardagent.remotempp.crypto;

import android.util.Log;

import com.st.mmpp.data.PaymentTokenPayloadSingleUseKey;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * This class implements EMV Signed Dynamic Application Data generation.
 */
public final class OfflineDataAuthentication {

    private static final String logTag = OfflineDataAuthentication.class.getSimpleName();

    /**
     * Generates EMV Signed Dynamic Application Data.
     * @param sukData single use key data
     * @param sdadBuf updatable data buffer receiving the SDAD
     * @param sdadBufOffset data offset in updatable buffer
     * @param dataBuf first data block of the hashed dynamic data
     * @param sdadHashBuf second data block of the hashed dynamic data
     * @param cryptogramInformationData value of tag 9F27, also placed in the signed data
     * @param issuerApplicationData value of tag 9F10
     * @param dfn data placed in the signed data before the dynamic data hash
     * @param modulusData data placed in the signed data after the padding
     * @param modulusLen length of the signed data
     * @param key private key used for signing
     * @return generated SDAD data length, or -1 on failure
     */
    public static int generateSdad(PaymentTokenPayloadSingleUseKey sukData, byte[] sdadBuf, int sdadBufOffset, byte[] dataBuf, byte[] sdadHashBuf, byte cryptogramInformationData,
                                   byte[] issuerApplicationData, byte[] dfn, byte[] modulusData, int modulusLen, RSAPrivateCrtKey key) {
        return computeSdad(sukData, sdadBuf, sdadBufOffset, dataBuf, sdadHashBuf, cryptogramInformationData, issuerApplicationData, dfn, modulusData, modulusLen, key);
    }

    /**
     * Computes EMV Signed Dynamic Application Data.
     * @param sukData single use key data
     * @param sdadBuf updatable data buffer receiving the SDAD
     * @param sdadBufOffset data offset in updatable buffer
     * @param dataBuf first data block of the hashed dynamic data
     * @param sdadHashBuf second data block of the hashed dynamic data
     * @param cryptogramInformationData value of tag 9F27, also placed in the signed data
     * @param issuerApplicationData value of tag 9F10
     * @param dfn data placed in the signed data before the dynamic data hash
     * @param modulusData data placed in the signed data after the padding
     * @param modulusLen length of the signed data
     * @param key private key used for signing
     * @return computed SDAD data length, or -1 on failure
     */
    private static int computeSdad(PaymentTokenPayloadSingleUseKey sukData, byte[] sdadBuf, int sdadBufOffset, byte[] dataBuf, byte[] sdadHashBuf, byte cryptogramInformationData,
                                   byte[] issuerApplicationData, byte[] dfn, byte[] modulusData, int modulusLen, RSAPrivateCrtKey key) {
        byte[] hashSdad;
        ByteBuffer bbSdad = ByteBuffer.wrap(sdadBuf, sdadBufOffset, modulusLen);

        bbSdad.mark();
        bbSdad.put(dataBuf);
        bbSdad.put(sdadHashBuf);
        bbSdad.putShort((short) 0x9F27); // cryptogram information data
        bbSdad.put((byte) 1);
        bbSdad.put(cryptogramInformationData);
        bbSdad.putShort((short) 0x9F36); // atc
        bbSdad.put((byte) 2);
        bbSdad.putShort(sukData.getAtc());
        bbSdad.putShort((short) 0x9F10); // issuer application data
        bbSdad.put((byte) issuerApplicationData.length);
        bbSdad.put(issuerApplicationData);

        hashSdad = null;
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.update(sdadBuf, sdadBufOffset, bbSdad.position() - sdadBufOffset);
            hashSdad = hash.digest();
        } catch (Exception applicationError) {}

        if (hashSdad == null) {
            Log.e(logTag, "Failed to generate hash for ICC Dynamic Data.");
            return -1;
        }

        // build the data to sign over the hashed dynamic data
        bbSdad.reset();
        bbSdad.put((byte) 0x6A);
        bbSdad.putInt(0x05012608);
        bbSdad.put(sukData.getIdn());
        bbSdad.put(cryptogramInformationData);
        bbSdad.put(dfn);
        bbSdad.put(hashSdad);
        Arrays.fill(sdadBuf, bbSdad.position(), bbSdad.position() + modulusLen - 63, (byte) 0xBB);
        bbSdad.position(bbSdad.position() + modulusLen - 63);
        bbSdad.put(modulusData);

        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-1");
            hash.update(sdadBuf, sdadBufOffset + 1, bbSdad.position() - sdadBufOffset - 1);
            hash.digest(sdadBuf, sdadBufOffset + modulusLen - 21, 20);
            bbSdad.position(sdadBufOffset + modulusLen - 1);
        } catch (Exception applicationError) {
            Log.e(logTag, "Failed to generate SDAD hash.");
            return -1;
        }
        bbSdad.put((byte) 0xBC);

        try {
            Cipher rsaPadding = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
            rsaPadding.init(Cipher.DECRYPT_MODE, key);
            return rsaPadding.doFinal(sdadBuf, sdadBufOffset, bbSdad.position() - sdadBufOffset, sdadBuf, sdadBufOffset);
        } catch (Exception applicationError) {
            Log.e(logTag, "Failed to generate SDAD hash.");
            return -1;
        }
    }

}
