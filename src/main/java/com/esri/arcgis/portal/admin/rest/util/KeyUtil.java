/*
 * Encrypts and decrypts key strings through one shared Cryptographer. Decryption removes every
 * occurrence of one stored string when the key starts with another, and encryption can prepend a
 * third. A static initializer fills that string table once by reversing a position-based XOR, and
 * both key methods read it by index.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil {

    private static final String[] strings;
    public static final Cryptographer crytographer;

    static {
        String str[] = new String[3];
        str[0] = decode("");
        str[1] = decode("");
        str[2] = decode("");
        strings = str;
        crytographer = new Cryptographer();
    }

    // Reverses the XOR encoding of the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so position 7 uses the same mask as position
            // 2.
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 51;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 13;
                    break;
                default:
                    mask = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public static String decryptKey(String encryptedKey) {
        try {
            // Null or empty input comes back unchanged and never reaches the cryptographer.
            if(encryptedKey == null || encryptedKey.isEmpty())
                return encryptedKey;

            encryptedKey = encryptedKey.trim();
            if(encryptedKey.startsWith(strings[2]))
                encryptedKey = encryptedKey.replace(strings[1], "");
            return crytographer.decrypt(encryptedKey);
        } catch (Exception ex) {
            // Any failure returns the trimmed, possibly stripped input instead of throwing.
            return encryptedKey;
        }
    }

    public static String encryptKey(String key, boolean addCryptPrefix) {
        try {
            String encryptedKey = crytographer.encrypt(key);
            if(addCryptPrefix)
                return strings[0]+encryptedKey;
            return encryptedKey;
        } catch (UnsupportedEncodingException ex) {
            // Wraps the checked exception so callers need not declare it.
            throw new RuntimeException(ex);
        }
    }
}
