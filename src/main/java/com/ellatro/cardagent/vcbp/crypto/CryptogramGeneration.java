package com.ellatro.cardagent.vcbp.crypto;

import android.util.Log;

import com.ellatro.cardagent.CardAgent;
import com.ellatro.cardagent.DataUtil;
import com.st.vcbp.data.AccountParamsDynamic;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/***************************************************************************
 * Cryptogram generation for CVN 10, 17, 18 and 43.
 ***************************************************************************/
public final class CryptogramGeneration
{
	/**
	 * Logs under the CardAgent class name, so entries from this class share its tag.
	 */
	private static final String TAG = CardAgent.class.getSimpleName();

	/**
	 * Builds the six-digit MSD cryptogram for CVN 43.
	 * @return - String containing the six digits, or null on error
	 */
	public final static String generateCvn43MsdCryptogram(AccountParamsDynamic param) {
		return buildCvn43MsdCryptogram(param);
		
	}
	
	
	private static String buildCvn43MsdCryptogram(AccountParamsDynamic param) {
		String msdCryptogram = "";
		
		// Data block of eight bytes: seven zero bytes followed by 0x01
		byte [] data = new byte[8];
		data[7] = (byte) 0x01;
		
		// Encrypt the data block in place with the MSD LUK (or the LUK) using 3DES-ECB
		try {
			SecretKeySpec mkSu;
			// The MSD LUK takes precedence; the LUK is used only when getLukMsd returns null.
			if(param.getLukMsd() != null) {
				mkSu = new SecretKeySpec(param.getLukMsd(), "DESede");
			}
			else {
				mkSu = new SecretKeySpec(param.getLuk(), "DESede");
			}

			Cipher qCipher = Cipher.getInstance("DESede/ECB/NoPadding");
			qCipher.init(Cipher.ENCRYPT_MODE, mkSu);
			// The output overwrites the input block. Any failure in key or cipher setup returns
			// null rather than a partial result.
			qCipher.doFinal(data, 0, 8, data, 0);
		
		} catch(Exception e) {
			Log.e(TAG, "generateCvn43MsdCryptogram Exception", e);
			return null;
		}
		
		// First pass over the hex string takes the decimal digits,
		// second pass maps the letters A-F to the digits 0-5
        String enciphermentHex = DataUtil.byteArrayToHexString(data);
        boolean firstPass = true;
        for (short i = 0; i < enciphermentHex.length(); ++i) {
            char enciphermentChar = enciphermentHex.charAt(i);
        	if (firstPass) {
        		if(enciphermentChar <= '9') {
        			msdCryptogram += enciphermentHex.substring (i, i+1);
        		}
        	} else {
        		if(enciphermentChar >= 'A') {
        			// Subtracting 0x11 maps 'A' (0x41) to '0' (0x30), so A-F become 0-5.
        			msdCryptogram += ((char)(enciphermentChar - 0x11));
        		}
        	}
        	
        	// Check if six characters collected
        	if (msdCryptogram.length() == 6) {
        		break;
        	}
        	
        	// Restart from the first character for the second pass
        	if (firstPass && i+1 == enciphermentHex.length()) {
        		// Set to -1 because the loop's ++i runs next, so the second pass resumes at index
        		// 0.
        		i = -1;
        		firstPass = false;
        	}
        }
        
		return msdCryptogram;
	}
	
	

	/**
	 * Generates an 8-byte CVN 43 cryptogram over the data at the given offset and length, using the LUK.
	 * The data is zero padded in place to a multiple of 8 bytes.
	 */
	public final static byte[] generateCvn43Cryptogram(AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {

		return encryptCvn43(param, icc, inputIndex, inputLength);
		
	}
	
	
	private static byte[] encryptCvn43(AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {
		try {
			// The returned length is the padded one.
			int dataLength = padToBlockSize(icc, inputIndex, inputLength);

			byte [] result;
			
			// The first 8 LUK bytes form a single DES key for the chained blocks. The full LUK is
			// the 3DES key for the last block.
			SecretKeySpec mkSucv = new SecretKeySpec(Arrays.copyOf(param.getLuk(), 8), "DES");
			SecretKeySpec imk = new SecretKeySpec(param.getLuk(), "DESede");

			// icc is encrypted in place, so the caller's data is overwritten. Only the returned 8
			// bytes are the cryptogram.
			result = encryptDesChain(mkSucv, imk, icc, inputIndex, dataLength);

			return result;

		} catch (Exception e) {
			Log.e(TAG, "generateCvn43Cryptogram Exception", e);
		}

		return null;
	}
	

	/**
	 * Generates an 8-byte CVN 18 cryptogram over the data at the given offset and length, using the LUK.
	 * The data is zero padded in place to a multiple of 8 bytes.
	 * @return the cryptogram, or null on error
	 */
	public final static byte[] generateCvn18Cryptogram(AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {
		
		return encryptCvn18(param, icc, inputIndex, inputLength);
		
	}
	
	
	private static byte[] encryptCvn18(AccountParamsDynamic param, byte[] track, int inputIndex,
			int inputLength) {
		try {
			int dataLength = padToBlockSize(track, inputIndex, inputLength);
			
			byte [] result;
			
			SecretKeySpec mkSucv = new SecretKeySpec(Arrays.copyOf(param.getLuk(), 8), "DES");
			SecretKeySpec imk = new SecretKeySpec(param.getLuk(), "DESede");
			
			result = encryptDesChain(mkSucv, imk, track, inputIndex, dataLength);

			return result;

		} catch (Exception e) {
			Log.e(TAG, "generateCvn18Cryptogram Exception", e);
		}
		
		return null;
	}
	

	/**
	 * Generates an 8-byte CVN 17 cryptogram with a key derived from the LUK and the account parameters index.
	 */
	public final static byte[] generateCvn17Cryptogram(AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {

		return encryptCvnByType(17, param, icc, inputIndex, inputLength);
	}


	/**
	 * Generates an 8-byte CVN 10 cryptogram with a key derived from the LUK and the account parameters index.
	 */
	public final static byte[] generateCvn10Cryptogram(AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {

		return encryptCvnByType(10, param, icc, inputIndex, inputLength);

		
	}
	
	private static byte[] encryptCvnByType(int cvn, AccountParamsDynamic param, byte[] icc, int inputIndex,
			int inputLength) {
		try {
			int dataLength = padToBlockSize(icc, inputIndex, inputLength);

			byte [] result;
			
			// The index appears twice in the string. The SHA-256 of its byte form seeds the
			// derived key.
			String volkey = "1" + param.getAccountParamtersIndex() + "800000002" + param.getAccountParamtersIndex() + "80000000";
			byte[] ursvolKeyByte = DataUtil.stringToCompressedByteArray(volkey);
			
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			byte[] ursSha256Hash = md.digest(ursvolKeyByte);
			
			byte[] sgcCvcUserDerivationKey = new byte[16];
			// The first 16 of the 32 digest bytes form a double-length 3DES key.
			System.arraycopy(ursSha256Hash, 0, sgcCvcUserDerivationKey, 0, 16);
			
			SecretKeySpec key;
			key = new SecretKeySpec(sgcCvcUserDerivationKey, "DESede");
			
			// Decrypt the LUK in place with the derived key
			byte[] luk = param.getLuk();
			Cipher ec = Cipher.getInstance("DESede/ECB/NoPadding");
			ec.init(Cipher.DECRYPT_MODE, key);
			// NoPadding requires the LUK length to be a multiple of 8. Otherwise this throws and
			// null is returned.
			ec.doFinal(luk, 0, luk.length, luk, 0);
			
			SecretKeySpec mkSucv = new SecretKeySpec(Arrays.copyOf(luk, 8), "DES");
			SecretKeySpec imk = new SecretKeySpec(luk, "DESede");
			
			result = encryptDesChain(mkSucv, imk, icc, inputIndex, dataLength);
			return result;

		} catch (Exception e) {
			// cvn only selects the log message; CVN 17 and 10 otherwise take the same path.
			if (cvn == 17) {
				Log.e(TAG, "generateCvn17Cryptogram Exception", e);
			}
			else {
				Log.e(TAG, "generateCvn10Cryptogram Exception", e);
			}
		}
		
		return null;
	}

	
	/**
	 * Zero-fills up to the next multiple of 8 after offset plus length and returns the padded
	 * length. For example, length 21 gets 3 zero bytes and returns 24, while 16 or 0 is returned
	 * unchanged. The array must have room for the padding, or the fill throws.
	 */
	private static int padToBlockSize(byte [] track, int trackDataIndex, int trackDataLength) {
		if((trackDataLength % 8) > 0){
			Arrays.fill(track, trackDataIndex + trackDataLength, (trackDataIndex + trackDataLength) + (8-(trackDataLength %8)), (byte) 0x00);
			trackDataLength = trackDataLength + (8-(trackDataLength %8));
		}
		return trackDataLength;
	}
	
	/**
	 * Zero IV for the single DES CBC pass.
	 */
	private static final byte[] zeroIv = new byte[8];	

	/**
	 * Single DES CBC over all blocks but the last (in place), then 3DES CBC over the last block
	 * chained on the last single DES block.
	 */
	private static byte[] encryptDesChain(SecretKeySpec desKey, SecretKeySpec tripleDesKey, byte[] icc, 
			int inputIndex,
			int inputLength)
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
		
		byte[] out = new byte[8];
		IvParameterSpec ips = new IvParameterSpec(zeroIv);
		Cipher desCipher = Cipher.getInstance("DES/CBC/NoPadding");
		desCipher.init(Cipher.ENCRYPT_MODE, desKey, ips);
		
		// Every block but the last is encrypted in place with single DES CBC.
		desCipher.doFinal(icc, inputIndex, inputLength - 8, icc, inputIndex);		

        // After the first pass, the 8 bytes before the last block hold the last single DES
        // ciphertext block, which becomes the 3DES IV.
        IvParameterSpec ips2 = new IvParameterSpec(icc, inputIndex + inputLength - 16, 8);

        Cipher tripleDesCipher = Cipher.getInstance("DESede/CBC/NoPadding");
        
		tripleDesCipher.init(Cipher.ENCRYPT_MODE, tripleDesKey, ips2);
		// Only the last block's output goes to out; icc keeps the single DES ciphertext.
		tripleDesCipher.doFinal(icc, inputIndex + inputLength - 8, 8, out, 0);
		return out;
	}

}
