/*
 * Checks the vcbp cryptograms and SDAD against independent results. The MSD cryptogram is rebuilt
 * by msdDigits, CVN 43 and 18 as ISO 9797-1 algorithm 3 MACs under the LUK, and CVN 17 and 10 as
 * the same MAC under the LUK decrypted with a SHA-256 derived key. The SDAD test checks the
 * inserted data element, then recovers the signed record with the public key. Failures must return
 * null or -1 and log under the CardAgent tag.
 */
package com.ellatro.cardagent.vcbp.crypto;

import static com.ellatro.cardagent.CryptoTestSupport.des3;
import static com.ellatro.cardagent.CryptoTestSupport.key;
import static com.ellatro.cardagent.CryptoTestSupport.logged;
import static com.ellatro.cardagent.CryptoTestSupport.mac;
import static com.ellatro.cardagent.CryptoTestSupport.publicOp;
import static com.ellatro.cardagent.CryptoTestSupport.rsaKey;
import static com.ellatro.cardagent.CryptoTestSupport.sha1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.vcbp.data.AccountParamsDynamic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class VcbpCryptoTest {

    private static final byte[] LUK = key(0x00);
    private static final String INDEX = "5021800";
    /**
     * The null MSD LUK makes the MSD cryptogram fall back to the LUK; the 0x0102 short shows up as
     * 01 02 01 02 in the expected SDAD record.
     */
    private final AccountParamsDynamic param = new AccountParamsDynamic((short) 0x0102, LUK, null, INDEX);

    private interface Cvn {
        byte[] generate(AccountParamsDynamic param, byte[] icc, int offset, int length);
    }

    /** Runs a cryptogram call on data of 13 bytes at offset 5, with junk where the padding goes. */
    private static byte[] cryptogram(Cvn cvn, AccountParamsDynamic param) {
        // Thirteen bytes 01 to 0D at offset 5 pad to 16, so bytes 18 to 20 must turn from 0xEE to
        // zero; the 24-byte array has room.
        byte[] icc = new byte[24];
        Arrays.fill(icc, (byte) 0xEE);
        System.arraycopy(key(1), 0, icc, 5, 13);
        return cvn.generate(param, icc, 5, 13);
    }

    /** The hex digits of the MSD encipherment, then its letters A-F read as 0-5. */
    private static String msdDigits(byte[] key) {
        String hex = HexFormat.of().withUpperCase().formatHex(des3(true, key, new byte[] {0, 0, 0, 0, 0, 0, 0, 1}));
        // The 16 hex characters always give at least six digits and letters together; letter - 'A'
        // appends 0 to 5 as a number.
        StringBuilder digits = new StringBuilder(hex.replaceAll("[A-F]", ""));
        for (char letter : hex.replaceAll("[0-9]", "").toCharArray()) {
            digits.append(letter - 'A');
        }
        return digits.substring(0, 6);
    }

    @Test
    public void generateCvn43MsdCryptogramDecimalisesEncipherment() {
        // this MSD LUK enciphers to A6B640E6ECCEEEDE: five digits, so the letters are read too
        byte[] lukMsd = key(0x3A);
        assertEquals(msdDigits(lukMsd), CryptogramGeneration.generateCvn43MsdCryptogram(
                new AccountParamsDynamic((short) 1, LUK, lukMsd, INDEX)));
        assertEquals(msdDigits(LUK), CryptogramGeneration.generateCvn43MsdCryptogram(param));
    }

    @Test
    public void generateCvn43AndCvn18CryptogramsMacUnderLuk() {
        // CVN 43 and 18 take the same path, so one expected MAC serves both.
        byte[] expected = mac(LUK, Arrays.copyOf(key(1), 13));
        assertArrayEquals(expected, cryptogram(CryptogramGeneration::generateCvn43Cryptogram, param));
        assertArrayEquals(expected, cryptogram(CryptogramGeneration::generateCvn18Cryptogram, param));
    }

    @Test
    public void generateCvn17AndCvn10CryptogramsMacUnderDecryptedLuk() throws Exception {
        // The same string the code builds: 1 + 7 + 8 + 1 + 7 + 8 = 32 hex digits pack into 16
        // bytes.
        byte[] packed = HexFormat.of().parseHex("1" + INDEX + "80000000" + "2" + INDEX + "80000000");
        byte[] derivationKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(packed), 16);
        byte[] luk = new byte[16];
        // ECB decrypts each 8-byte half on its own, so two single-block decryptions give the whole
        // decrypted LUK.
        System.arraycopy(des3(false, derivationKey, LUK), 0, luk, 0, 8);
        System.arraycopy(des3(false, derivationKey, Arrays.copyOfRange(LUK, 8, 16)), 0, luk, 8, 8);
        byte[] expected = mac(luk, Arrays.copyOf(key(1), 13));
        for (Cvn cvn : new Cvn[] {CryptogramGeneration::generateCvn17Cryptogram, CryptogramGeneration::generateCvn10Cryptogram}) {
            // Each generator runs twice with the same param and must match both times, so the
            // in-place LUK decryption must not carry into the next call.
            assertArrayEquals(expected, cryptogram(cvn, param));
            assertArrayEquals(expected, cryptogram(cvn, param));
        }
    }

    @Test
    public void cryptogramsFailOnBadLuk() {
        // A 12-byte LUK is not a multiple of 8, so the ECB decryption fails.
        AccountParamsDynamic oddLuk = new AccountParamsDynamic((short) 1, new byte[12], null, INDEX);
        assertNull(cryptogram(CryptogramGeneration::generateCvn17Cryptogram, oddLuk));
        assertTrue(logged("CardAgent", "generateCvn17Cryptogram Exception"));
        assertNull(cryptogram(CryptogramGeneration::generateCvn10Cryptogram, oddLuk));
        assertTrue(logged("CardAgent", "generateCvn10Cryptogram Exception"));
        assertNull(CryptogramGeneration.generateCvn43MsdCryptogram(new AccountParamsDynamic((short) 1, new byte[5], null, INDEX)));
        assertTrue(logged("CardAgent", "generateCvn43MsdCryptogram Exception"));
    }

    /** Signs a record of udolLength bytes after 30 bytes of response data and checks it. */
    private void checkSdad(int bits, int udolLength, byte[] lengthBytes) throws Exception {
        RSAPrivateCrtKey key = rsaKey(bits);
        byte[] dynres = new byte[200];
        for (int i = 0; i < 30; i++) {
            dynres[i] = (byte) (i + 1);
        }
        byte[] udol = {0, 0, 0, 0x44, 0x55};
        // The element at 30 holds 9F 69 07, seven dynamic bytes, 9F 4B and the length bytes: 12
        // plus their count.
        int recordStart = 42 + lengthBytes.length;

        assertEquals(recordStart + udolLength, OfflineDataAuthentication.generateSdad(param, dynres, 30, udol, udolLength, key));

        byte[] dynamicData = Arrays.copyOfRange(dynres, 33, 40);
        ByteBuffer element = ByteBuffer.allocate(recordStart - 30);
        element.put(new byte[] {(byte) 0x9F, 0x69, 7}).put(dynamicData).put(new byte[] {(byte) 0x9F, 0x4B}).put(lengthBytes);
        assertArrayEquals(element.array(), Arrays.copyOfRange(dynres, 30, recordStart));
        // Only bytes 0, 5 and 6 are fixed here: 01 and the last two udol bytes; the others are
        // checked through the hash.
        assertArrayEquals(new byte[] {1, 0x44, 0x55}, new byte[] {dynamicData[0], dynamicData[5], dynamicData[6]});

        ByteBuffer expected = ByteBuffer.allocate(udolLength);
        expected.put(new byte[] {0x6A, (byte) 0x95, 1, 2, 1, 2});
        // 0xBB fills up to udolLength - 21, leaving room for the 20-byte hash and the BC trailer.
        while (expected.position() < udolLength - 21) {
            expected.put((byte) 0xBB);
        }
        // Values 26-29, 1-6 and 20-21 are response bytes 25-28, 0-5 and 19-20, since dynres[i] is
        // i + 1.
        expected.put(sha1(Arrays.copyOfRange(expected.array(), 1, udolLength - 21), new byte[] {26, 27, 28, 29},
                new byte[] {1, 2, 3, 4, 5, 6}, new byte[] {20, 21}, dynamicData)).put((byte) 0xBC);
        assertArrayEquals(expected.array(), publicOp(key, dynres, recordStart));
    }

    @Test
    public void generateSdadSignsRecord() throws Exception {
        SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG", "SUN");
        seeded.setSeed(1);
        // The static random field is swapped for a seeded generator so the dynamic bytes repeat on
        // every run; it stays swapped for later tests in this JVM.
        Field random = OfflineDataAuthentication.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, seeded);
        // 128 is 0x80 or more, so its length is written 81 80, putting the record at 44 and its
        // end at 172; 64 fits in one byte, giving 43 and 107.
        checkSdad(1024, 128, new byte[] {(byte) 0x81, (byte) 0x80});
        checkSdad(512, 64, new byte[] {64});
    }

    @Test
    public void generateSdadFailsOnShortModulus() throws Exception {
        // A 512-bit key cannot sign 128 bytes, so -1 is returned.
        assertEquals(-1, OfflineDataAuthentication.generateSdad(param, new byte[200], 30, new byte[5], 128, rsaKey(512)));
        assertTrue(logged("CardAgent", "generateSdad Exception"));
    }
}
