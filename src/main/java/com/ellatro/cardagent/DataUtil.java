package com.ellatro.cardagent;

/**
 * Conversions between byte arrays and hex strings.
 */
public final class DataUtil {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Converts bytes to an upper case hex string, two digits a byte.
     * @param data bytes to convert
     * @return hex string
     */
    public static String byteArrayToHexString(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(hexDigits[(b >> 4) & 0x0F]).append(hexDigits[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * Packs a hex string into bytes, two digits a byte ("1A2B" gives {0x1A, 0x2B}).
     * @param hex string of an even number of hex digits
     * @return packed bytes
     */
    public static byte[] stringToCompressedByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
