package com.ellatro.cardagent;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

/**
 * Independent computations (BouncyCastle and the JCE used directly) that the tests compare with.
 */
public final class CryptoTestSupport {

    /** 16 key bytes counting up from first. */
    public static byte[] key(int first) {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (first + i);
        }
        return key;
    }

    /** One 3DES-ECB block. */
    public static byte[] des3(boolean encrypt, byte[] key, byte[] block) {
        DESedeEngine engine = new DESedeEngine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[8];
        engine.processBlock(block, 0, out, 0);
        return out;
    }

    /** ISO 9797-1 MAC algorithm 3 over the data zero-padded to a multiple of 8. */
    public static byte[] mac(byte[] key, byte[] data) {
        ISO9797Alg3Mac mac = new ISO9797Alg3Mac(new DESEngine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[8];
        mac.doFinal(out, 0);
        return out;
    }

    public static byte[] sha1(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (byte[] part : parts) {
            md.update(part);
        }
        return md.digest();
    }

    /** An RSA key made from a seeded generator, the same on every run. */
    public static RSAPrivateCrtKey rsaKey(int bits) throws Exception {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        random.setSeed(bits);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(bits, random);
        return (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
    }

    /** The RSA public-key operation on buf[offset, offset + modulus length). */
    public static byte[] publicOp(RSAPrivateCrtKey key, byte[] buf, int offset) {
        int length = (key.getModulus().bitLength() + 7) / 8;
        BigInteger signature = new BigInteger(1, Arrays.copyOfRange(buf, offset, offset + length));
        return signature.modPow(key.getPublicExponent(), key.getModulus()).toByteArray();
    }

    public static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message));
    }
}
