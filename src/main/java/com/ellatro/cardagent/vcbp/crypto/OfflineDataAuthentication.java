package com.ellatro.cardagent.vcbp.crypto;

import android.util.Log;

import com.ellatro.cardagent.CardAgent;
import com.st.vcbp.data.AccountParamsDynamic;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/********************************************************************
 *
 *Class to implement offline data authentication
 ********************************************************************/
public final class OfflineDataAuthentication {
    private static final String TAG = CardAgent.class.getSimpleName();
    /**
     * One SecureRandom shared by all calls supplies the 4 random bytes.
     */
    private static SecureRandom random = new SecureRandom();
    /**
     * Builds a Signed Dynamic Application Data record in dynres and signs it with the private key.
     * @return the end position of the record, or -1 on error
     */
    public static int generateSdad(AccountParamsDynamic param, byte[] dynres, int dynresLength, byte[] udol, int udolLength, RSAPrivateCrtKey rsaPrvKey) {
        return buildSdadRecord(param, dynres, dynresLength, udol, udolLength, rsaPrvKey);
    }
    
    private static int buildSdadRecord(AccountParamsDynamic param, byte[] dynres, int dynresLength, byte[] udol, int udolLength, RSAPrivateCrtKey rsaPrvKey) {
        // Format the response field
        int currentIndex = dynresLength;
        
        // Wrapping with an offset keeps absolute positions, so position() later gives an index
        // into dynres. The 10 bytes are tag 9F69, length 07 and a 7-byte value.
        ByteBuffer tmp = ByteBuffer.wrap(dynres, currentIndex, 10);
        tmp.putShort((short)0x9F69);
        tmp.put((byte)0x07);
        // mark the start of the dynamic data, copied into the signed data later
        tmp.mark();
        tmp.put((byte)0x01);
        tmp.putInt(random.nextInt());
        tmp.put(udol, 3, 2);
        

        // icc93 is dynresLength + 10, just after the 9F69 element, where 9F4B starts.
        int icc93 = tmp.position();
        
        ByteBuffer.wrap(dynres).putShort(icc93, (short)0x9F4B);
        icc93 += 2;
        
        // long form length
        if (udolLength >= 128) {
            // 0x81 means one length byte follows. Lengths above 255 do not fit, since the cast
            // keeps only the low 8 bits.
            ByteBuffer.wrap(dynres).put(icc93++,(byte)(0x80 | 1));
        }
        
        ByteBuffer.wrap(dynres).put(icc93++,(byte)udolLength);

        ByteBuffer signed = ByteBuffer.wrap(dynres, icc93, udolLength);
        signed.putInt(0x6A950102);
        
        signed.putShort(param.getAtc());
        // populate the pad data with 0xBB
        Arrays.fill(dynres, signed.position(), signed.position()+udolLength-27, (byte)0xBB);
        signed.position(signed.position()+udolLength-27);
        // These 19 bytes (4 + 6 + 2 + 7) follow the pad only as hash input; the digest later
        // overwrites them.
        signed.put(dynres, 25, 4);
        signed.put(dynres, 0, 6);
        signed.put(dynres, 19, 2);
        // copy the dynamic data from the mark into the signed data
        tmp.reset();
        signed.put(tmp);
                
        // SHA-1 over the signed data, written in front of the trailer
        MessageDigest md;
        try {
            
            md = MessageDigest.getInstance("SHA-1");
            
            // Hashes from the second record byte to the end of the copied data, which is
            // udolLength - 3 bytes.
            md.update(dynres, icc93 + 1, signed.position() - icc93 - 1);
            
            // The digest fills record bytes udolLength-21 to udolLength-2. For a 128-byte record:
            // pad 6-106, hash 107-126, trailer 127.
            md.digest(dynres, icc93 + udolLength - 21, 20);
            
            signed.position(icc93 + udolLength - 1);
            
        }
        catch (Exception e) {
            Log.e(TAG, "generateSdad Hash Generation Exception", e);
            return -1;
        }
        
        
        tmp = signed;
        tmp.put((byte) 0xbc);
        
        
        try {
            
            Cipher cipher1 = Cipher.getInstance("RSA/NONE/NoPadding", "BC");
            cipher1.init(Cipher.DECRYPT_MODE, rsaPrvKey);
            
            // Decrypt mode with the private key and no padding is the raw RSA private-key
            // operation, which signs the whole record in place.
            cipher1.doFinal(dynres, icc93, tmp.position() - icc93, dynres, icc93);
            
        }
        catch (Exception e) {
            Log.e(TAG, "generateSdad Exception", e);
            return -1;
        }
 
        // Returns icc93 + udolLength, the index just past the signed record.
        return tmp.position();
    }

	
}
