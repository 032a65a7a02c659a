/*
 * Runs each public crypto entry point once with made-up keys and prints the results: the remotempp
 * CVC3, a message AES-encrypted here and decrypted by DataCipher, the vcbp CVN 43 MSD and CVN 17
 * cryptograms, and the end offset of an SDAD record. One 16-byte key serves as SUK, AES mobile key
 * and LUK. The mobile key has to be stored before decryptRemoteMessage, which takes only the
 * ciphertext.
 */
package com.ellatro.cardagent;

import com.ellatro.cardagent.remotempp.crypto.DataCipher;
import com.ellatro.cardagent.vcbp.crypto.OfflineDataAuthentication;
import com.st.mmpp.data.PaymentTokenPayloadSingleUseKey;
import com.st.vcbp.data.AccountParamsDynamic;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Calls both parts as an app would, with made-up keys, and prints the results.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Android registers a "BC" provider; a plain JVM needs BouncyCastle's added
        Security.addProvider(new BouncyCastleProvider());
        byte[] key = "0123456789ABCDEF".getBytes();

        // The short is the ATC; three plus three track bytes and its two bytes fill exactly the
        // one 8-byte block that generateCvc3 enciphers.
        PaymentTokenPayloadSingleUseKey suk = new PaymentTokenPayloadSingleUseKey((short) 1, key, new byte[8]);
        byte[] cvc3 = com.ellatro.cardagent.remotempp.crypto.CryptogramGeneration.generateCvc3(suk,
                new byte[] {1, 2, 3}, new byte[] {4, 5, 6});
        System.out.println("remotempp CVC3:             " + DataUtil.byteArrayToHexString(cvc3));

        // IV of 0x80 then fifteen zeros, the same as the tests' aesEncrypt, whose output
        // decryptRemoteMessage is expected to recover.
        byte[] iv = new byte[16];
        iv[0] = (byte) 0x80;
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        DataCipher.setMobileKey(key);
        byte[] message = DataCipher.decryptRemoteMessage(aes.doFinal("hello from the server".getBytes()));
        System.out.println("remotempp remote message:   " + new String(message));

        // The null MSD LUK makes the MSD cryptogram fall back to the LUK.
        AccountParamsDynamic param = new AccountParamsDynamic((short) 1, key, null, "5021800");
        System.out.println("vcbp CVN 43 MSD cryptogram: "
                + com.ellatro.cardagent.vcbp.crypto.CryptogramGeneration.generateCvn43MsdCryptogram(param));
        // Sixteen bytes need no padding, and icc is overwritten in place by the cryptogram call.
        byte[] icc = Arrays.copyOf("transaction data".getBytes(), 16);
        byte[] cvn17 = com.ellatro.cardagent.vcbp.crypto.CryptogramGeneration.generateCvn17Cryptogram(param, icc, 0, 16);
        System.out.println("vcbp CVN 17 cryptogram:     " + DataUtil.byteArrayToHexString(cvn17));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        // By the layout the tests expect, a 1024-bit key and length 128 put 14 header bytes before
        // the record, so this prints 30 + 14 + 128 = 172.
        int end = OfflineDataAuthentication.generateSdad(param, new byte[200], 30, new byte[5], 128, rsaKey);
        System.out.println("vcbp SDAD record ends at:   " + end);
    }
}
