/*
 * Converts byte arrays to and from uppercase hex text, XORs single bytes, and encrypts or decrypts
 * whole buffers with AES under a fixed built-in key, creating a new key spec and Cipher on each
 * call.
 */
package com.jalvaren.sdk.Utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to help with bytes operation
 */
public final class BytesUtil {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    private final static char[] HEA_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first: byte -91 masks to 165, giving indexes
     * 10 and 5, so "A5".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int i, val;
        for (i=0; i<bytes.length; i++) {
            val = bytes[i] & 0xFF;
            chars[i * 2] = HEA_ARRAY[val >>> 4];
            chars[i * 2 + 1] = HEA_ARRAY[val & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Expects an even length; an odd length makes charAt(i+1) throw on the last pair, and a
     * non-hex character gives digit -1, which corrupts that byte without any error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    public static byte xor(byte b1, byte b2) {
        return (byte) ((b1 & 0xFF) ^ b2);
    }

    public static class AESEncrypter {
        private static final String ALGO = "AES";
        /**
         * Sixteen bytes, so the key is 128-bit AES.
         */
        private final byte[] keyValue =
                new byte[] {  'K', 'E', 'Y', '_', 'P', 'L',  'A',  'C', 'E', 'H', 'O', 'L', 'D', 'E',  'R', '!' };

        public byte[] encrypt(byte[] data) throws Exception {
            Key key = generateKey();
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.ENCRYPT_MODE, key);
            return c.doFinal(data);
        }

        public byte[] decrypt(byte[] encryptedData) throws Exception {
            Key key = generateKey();
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key);
            return c.doFinal(encryptedData);
        }

        private Key generateKey() throws Exception {
            return new SecretKeySpec(keyValue, ALGO);
        }
    }
}
