/*
 * Encrypts and decrypts short strings for storage with one built-in 16-byte AES key. encrypt draws
 * a random IV, puts it before the cipher text and Base64-encodes the whole without line breaks;
 * decrypt undoes these steps in reverse order. Every failure comes back as "", so callers see the
 * same value for missing and unreadable data.
 */
package com.evlavo.mercedesbenskey.deviceutils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the PIN codes unreadable in the settings file: AES/CBC with the app's key and a fresh IV
 * per value. The stored text is Base64 of the IV followed by the cipher text.
 */
public class CryptographyClass {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    /**
     * Both methods use this key, so changing it makes every stored value decrypt to "".
     */
    private static final byte[] APP_KEY = {
            (byte) 0x6A, (byte) 0xD3, (byte) 0x42, (byte) 0x00, (byte) 0xA4, (byte) 0x6F, (byte) 0xD4, (byte) 0x59,
            (byte) 0xF2, (byte) 0x23, (byte) 0xE0, (byte) 0x3C, (byte) 0x2C, (byte) 0xCC, (byte) 0x2D, (byte) 0x94};

    private CryptographyClass() {

    }

    /**
     * Returns "" for a null or empty text, and when the cipher is not available.
     */
    public static String encrypt(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on each call makes the same PIN store as different text each time;
            // decrypt finds the IV in the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // A 4-digit PIN is 4 bytes, padded to one 16-byte block, so the output is 16 + 16 = 32
            // bytes, or 44 Base64 characters.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A missing value ("") reads as "". A value that is not one of encrypt's outputs also reads
     * as "", so a damaged entry counts as no saved code.
     */
    public static String decrypt(String encrypted) throws UnsupportedEncodingException {
        if (encrypted == null || encrypted.isEmpty()) {
            return "";
        }
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // 16 bytes or fewer can hold only an IV, so there is no cipher text to decrypt.
            if (in.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(APP_KEY, "AES"), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }
}
