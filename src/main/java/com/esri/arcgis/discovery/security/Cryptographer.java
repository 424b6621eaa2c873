/*
 * encrypt draws a fresh random IV on each call, seals the UTF-8 text with a 128-bit tag and
 * returns Base64 of the IV followed by the cipher text and tag; decrypt splits that layout again.
 * The same text encrypts differently each time, so results cannot be compared for equality. Five
 * bytes of text give 12 + 5 + 16 = 33 bytes, or 44 Base64 characters.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with AES (GCM, a random IV before the cipher text) under a
 * fixed built-in key; the result is Base64 text.
 */
public class Cryptographer {

    private static final SecretKeySpec KEY =
        new SecretKeySpec("k7Lj0Cs3Zo8Rv1Bm".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public String encrypt(String text) throws UnsupportedEncodingException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, text.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    public String decrypt(String text) {
        byte[] data = Base64.getDecoder().decode(text);
        // Input shorter than 12 bytes makes copyOfRange throw IllegalArgumentException; altered
        // data fails the tag check in run.
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        byte[] sealed = Arrays.copyOfRange(data, IV_LENGTH, data.length);
        return new String(run(Cipher.DECRYPT_MODE, iv, sealed), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] iv, byte[] input) {
        try {
            // A new Cipher per call, because a Cipher holds state between calls and a GCM instance
            // refuses a second encryption with the same key and IV.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, KEY, new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            // Every failure, including a failed tag check while decrypting, surfaces as this
            // unchecked exception.
            throw new IllegalArgumentException("Encryption failed", e);
        }
    }
}
