/*
 * Helpers for the BLE command exchange: hex conversion, the per-session command key built from the
 * unit's random and its serial, and AES encryption of a command packet with that key. keyGen can
 * only run once the random has arrived, and its result is the key encryptCommand takes. All
 * methods are static and keep no state.
 */
package com.evlavo.mercedesbenskey.BleTalkToStarlink;

import java.nio.ByteBuffer;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte and key helpers of the MBK BLE protocol
 */
public class Utils {
    private static final int KEY_LENGTH = 16;
    private static final int SERIAL_LENGTH = 4;
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @param bytes the bytes to show
     * @return upper case hex digits, two per byte ("" for null)
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte, so the mask keeps only the high nibble; 0xA5
            // gives 'A' then '5'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Write the bytes a hex string stands for into out, from offset on
     * @throws NumberFormatException when hex is null, of odd length or holds a non-hex digit
     */
    public static void hexToBytes(String hex, byte[] out, int offset) throws NumberFormatException {
        if (hex == null || hex.length() % 2 != 0) {
            throw new NumberFormatException("Not a hex string: " + hex);
        }
        // out needs offset + hex.length() / 2 bytes of room; pairs before a bad digit are already
        // written when the exception is thrown.
        for (int i = 0; i < hex.length(); i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Not a hex string: " + hex);
            }
            out[offset + i / 2] = (byte) ((high << 4) | low);
        }
    }

    /**
     * The command key: the unit's random XOR the 4 big-endian bytes of its serial, repeated
     * @param serial the unit's serial number, in decimal
     * @param random the 16 bytes the unit notified
     * @return the 16-byte key, or null without a 16-byte random or a numeric serial
     */
    public static byte[] keyGen(String serial, byte[] random) {
        if (serial == null || random == null || random.length != KEY_LENGTH) {
            return null;
        }
        byte[] serialBytes;
        try {
            // A serial beyond the int range also throws NumberFormatException and gives null;
            // "12345" is 0x3039, which becomes the bytes 00 00 30 39.
            serialBytes = ByteBuffer.allocate(SERIAL_LENGTH).putInt(Integer.parseInt(serial.trim())).array();
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] key = new byte[KEY_LENGTH];
        // Each 4-byte group of the random is XORed with the serial bytes. With serial 12345, bytes
        // 0 and 1 of every group pass through unchanged, and bytes 2 and 3 are XORed with 0x30 and
        // 0x39.
        for (int i = 0; i < KEY_LENGTH; i++) {
            key[i] = (byte) (random[i] ^ serialBytes[i % SERIAL_LENGTH]);
        }
        return key;
    }

    /**
     * Encrypt a command packet with AES under the given key
     * @return the encrypted packet, or null on failure
     */
    public static byte[] encryptCommand(byte[] data, byte[] key) {
        if (data == null || key == null) {
            return null;
        }
        // A key that is not a valid AES length, or any other cipher failure, lands in the catch
        // and gives null.
        try {
            Key aesKey = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
