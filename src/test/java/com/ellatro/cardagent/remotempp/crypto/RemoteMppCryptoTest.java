/*
 * Checks the remotempp crypto against independent results from CryptoTestSupport: CVC3 as one 3DES
 * block, the CVN 14 cryptogram as an ISO 9797-1 algorithm 3 MAC, both decryptors against AES-CBC
 * encryption made here, and the SDAD by recovering the signed record with the public key and
 * rebuilding it byte by byte. Failure cases check the null or -1 result and the logged message.
 */
package com.ellatro.cardagent.remotempp.crypto;

import static com.ellatro.cardagent.CryptoTestSupport.des3;
import static com.ellatro.cardagent.CryptoTestSupport.key;
import static com.ellatro.cardagent.CryptoTestSupport.logged;
import static com.ellatro.cardagent.CryptoTestSupport.mac;
import static com.ellatro.cardagent.CryptoTestSupport.publicOp;
import static com.ellatro.cardagent.CryptoTestSupport.rsaKey;
import static com.ellatro.cardagent.CryptoTestSupport.sha1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.mmpp.data.PaymentTokenPayloadSingleUseKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Robolectric supplies android.util.Log, whose messages logged reads back through ShadowLog.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteMppCryptoTest {

    private static final byte[] SUK = key(0x10);
    private static final byte[] IDN = Arrays.copyOf(key(0x30), 8);
    private static final byte[] MESSAGE = "remote management message".getBytes();
    /**
     * ATC 0x1234 and IDN bytes 0x30 to 0x37 reappear in the expected CVC3 block and SDAD record.
     */
    private final PaymentTokenPayloadSingleUseKey sukData = new PaymentTokenPayloadSingleUseKey((short) 0x1234, SUK, IDN);

    private static byte[] aesEncrypt(byte[] key, byte[] message) throws Exception {
        byte[] iv = new byte[16];
        iv[0] = (byte) 0x80;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(message);
    }

    @Test
    public void generateCvc3EncryptsTracksAndAtc() {
        // Tracks 01 02 03 and 04 05 06 plus ATC 12 34 fill exactly one block.
        byte[] expected = des3(true, SUK, new byte[] {1, 2, 3, 4, 5, 6, 0x12, 0x34});
        assertArrayEquals(expected, CryptogramGeneration.generateCvc3(sukData, new byte[] {1, 2, 3}, new byte[] {4, 5, 6}));
    }

    @Test
    public void generateCvn14CryptogramMacsZeroPaddedData() {
        byte[] data = Arrays.copyOf(key(1), 13);
        // Data sits at offset 5 in a buffer of 0xEE, so padding 13 bytes to 16 must zero bytes 18
        // to 20, which fit in the 24.
        byte[] appBuf = new byte[24];
        Arrays.fill(appBuf, (byte) 0xEE);
        System.arraycopy(data, 0, appBuf, 5, data.length);
        assertArrayEquals(mac(SUK, data), CryptogramGeneration.generateCvn14Cryptogram(sukData, appBuf, 5, data.length));
    }

    @Test
    public void cryptogramsFailOnRefusedKey() {
        // A five-byte key cannot make a 3DES key, so both calls return null; the tag here is the
        // simple class name, not CardAgent.
        PaymentTokenPayloadSingleUseKey badKey = new PaymentTokenPayloadSingleUseKey((short) 1, new byte[5], IDN);
        assertNull(CryptogramGeneration.generateCvc3(badKey, new byte[3], new byte[3]));
        assertTrue(logged("CryptogramGeneration", "Failed to generate cvc3."));
        assertNull(CryptogramGeneration.generateCvn14Cryptogram(badKey, new byte[16], 0, 16));
        assertTrue(logged("CryptogramGeneration", "Failed to generate cryptogram."));
    }

    @Test
    public void dataCipherDecryptsWithStoredMobileKey() throws Exception {
        // The mobile key is held between calls, so each test that decrypts stores its own key
        // first.
        assertTrue(DataCipher.setMobileKey(key(0x40)));
        assertTrue(DataCipher.isMobileKeySet());
        assertArrayEquals(MESSAGE, DataCipher.decryptRemoteMessage(aesEncrypt(key(0x40), MESSAGE)));
    }

    @Test
    public void dataDecryptionDecryptsWithGivenKey() throws Exception {
        SecretKeySpec key = new SecretKeySpec(key(0x40), "AES");
        assertArrayEquals(MESSAGE, DataDecryption.decryptRemoteMessage(key, aesEncrypt(key(0x40), MESSAGE)));
    }

    @Test
    public void decryptionFailures() throws Exception {
        assertFalse(DataCipher.setMobileKey(new byte[0]));
        assertTrue(logged("CardAgent", "setMobileKey Exception"));
        // This key differs from the one the message was encrypted under, so decryption is expected
        // to return null.
        assertTrue(DataCipher.setMobileKey(key(0x50)));
        assertNull(DataCipher.decryptRemoteMessage(aesEncrypt(key(0x40), MESSAGE)));
        assertTrue(logged("CardAgent", "decryptRemoteMessage Exception"));
        // Fifteen bytes are not a whole 16-byte AES block.
        assertNull(DataDecryption.decryptRemoteMessage(new SecretKeySpec(key(0x40), "AES"), new byte[15]));
    }

    @Test
    public void generateSdadSignsDynamicData() throws Exception {
        RSAPrivateCrtKey key = rsaKey(1024);
        byte[] dataBuf = {0x77, 0x11, 0x22};
        byte[] sdadHashBuf = {0x33, 0x44};
        byte[] issuerApplicationData = {0x0A, 0x0B, 0x0C};
        byte[] dfn = Arrays.copyOf(key(0x60), 8);
        byte[] modulusData = {0x55, 0x66, 0x77, (byte) 0x88};
        byte[] sdadBuf = new byte[3 + 128];

        assertEquals(128, OfflineDataAuthentication.generateSdad(sukData, sdadBuf, 3, dataBuf, sdadHashBuf, (byte) 0x40,
                issuerApplicationData, dfn, modulusData, 128, key));

        // TLVs for the 0x40 byte argument and ATC 0x1234, then the 9F10 header whose three value
        // bytes are the issuer application data hashed after it.
        byte[] dynamicData = {(byte) 0x9F, 0x27, 1, 0x40, (byte) 0x9F, 0x36, 2, 0x12, 0x34, (byte) 0x9F, 0x10, 3};
        ByteBuffer expected = ByteBuffer.allocate(128);
        // 0x26 is 38: the IDN length byte, 8 IDN bytes, 0x40, 8 dfn bytes and a 20-byte SHA-1.
        expected.put(new byte[] {0x6A, 5, 1, 0x26, 8}).put(IDN).put((byte) 0x40).put(dfn);
        expected.put(sha1(dataBuf, sdadHashBuf, dynamicData, issuerApplicationData));
        // 0xBB fills up to 107, which is 128 less the 20-byte hash and the trailer byte.
        while (expected.position() < 107) {
            expected.put((byte) 0xBB);
        }
        // The record hash covers bytes 1 to 106, leaving out the 6A header, followed by
        // modulusData.
        expected.put(sha1(Arrays.copyOfRange(expected.array(), 1, 107), modulusData)).put((byte) 0xBC);
        // The leading 0x6A is below 0x80, so toByteArray gives exactly 128 bytes with no sign
        // byte.
        assertArrayEquals(expected.array(), publicOp(key, sdadBuf, 3));
    }

    @Test
    public void generateSdadFailsOnShortModulus() throws Exception {
        // A 512-bit key has a 64-byte modulus, shorter than the 128 asked for.
        assertEquals(-1, OfflineDataAuthentication.generateSdad(sukData, new byte[128], 0, new byte[3], new byte[2],
                (byte) 0x40, new byte[3], new byte[8], new byte[4], 128, rsaKey(512)));
        assertTrue(logged("OfflineDataAuthentication", "Failed to generate SDAD hash."));
    }
}
