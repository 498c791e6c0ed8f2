/*
 * Builds the encrypted command packets that the communication manager writes to the device. The
 * single instance reads a hex device id when created. The caller must then supply the device's
 * random with setRandom and the unit serial with setSerial before any make*Command call, or packet
 * building throws IllegalStateException. Each packet is 12 plain bytes encrypted with an AES key
 * that is derived from the random and the serial.
 */
package com.evlavo.mercedesbenskey.bleutils;

import android.content.Context;

import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleRequestMaker {
    private static final String TAG = "BleReqMkr";
    private static final byte PROTOCOL_VERSION = 0x01;

    /**
     * Command codes written at packet byte 1; the communication manager also uses COMMAND_NONE and
     * COMMAND_STATUS to label results.
     */
    public static final byte COMMAND_NONE = 0;
    public static final byte COMMAND_UNLOCK = 1;
    public static final byte COMMAND_LOCK = 2;
    public static final byte COMMAND_STATUS = 3;

    private static final short DEFAULT_CODE = 0;
    private static final int RAW_KEY_LENGTH = 16;
    private static final int ANDROID_ID_BINARY_LENGTH = 8;
    private static final int UNIT_SERIAL_BINARY_LENGTH = 4;
    public static final int RANDOM_FACTOR_LENGTH = 16;
    private static final int USER_PIN_STRING_LENGTH = 4;
    private static final int PACKET_LENGTH = 12;

    private static final int VERSION_OFFSET = 0;
    private static final int COMMAND_OFFSET = 1;
    private static final int DEVICE_ID_OFFSET = 2;
    private static final int USER_PIN_OFFSET = 10;

    private static BleRequestMaker mInstance = null;

    /**
     * Hold the 16-byte random from the device, the 4-byte big-endian serial and the device id
     * bytes; makeCommandPacket needs all three.
     */
    private byte[] mRandom;
    private byte[] mSerial;
    private byte[] mAndroidId;

    /**
     * Only the first ANDROID_ID_BINARY_LENGTH (8) bytes of the parsed id are copied into a packet,
     * so an id of 16 hex digits fills the field exactly.
     */
    private BleRequestMaker(Context context) {
        String androidUUID = DeviceUtils.getDeviceUUID(context);
        mAndroidId = serialToByteArray(androidUUID);
    }

    public static BleRequestMaker getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new BleRequestMaker(context);
        }
        return  mInstance;
    }

    /**
     * A null value, or one of any length other than 16, is ignored and the earlier random is kept.
     * The array is copied, so later changes by the caller do not alter the key.
     */
    public void setRandom(byte[] random) {
        if ((random != null) && (random.length == RAW_KEY_LENGTH)){
            mRandom = new byte[RAW_KEY_LENGTH];
            System.arraycopy(random, 0, mRandom, 0, RAW_KEY_LENGTH);
        }
    }

    /**
     * ByteBuffer is big-endian by default, so serial 0x01020304 becomes bytes 01 02 03 04.
     */
    public void setSerial(int serial) {
        mSerial = ByteBuffer.allocate(UNIT_SERIAL_BINARY_LENGTH).putInt(serial).array();
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff}. Returns null for null,
     * empty, odd-length or non-hex input.
     */
    private byte[] serialToByteArray(String serial) {
        if (serial == null || serial.isEmpty() || (serial.length() % 2 != 0)) {
            return null;
        }
        else {
            byte[] bytes = new byte[serial.length() / 2];
            try {
                for (int i = 0; i < serial.length(); i += 2) {
                    bytes[i / 2] = (byte) Integer.valueOf(serial.substring(i, i + 2), 16).intValue();
                }
            } catch (NumberFormatException ex) {
                return null;
            }
            return bytes;
        }
    }

    /**
     * Lock and status send code 0 in the PIN field.
     */
    public byte[] makeLockCommand() {
        return makeCommandPacket(DEFAULT_CODE, COMMAND_LOCK);
    }

    /**
     * Returns null unless the PIN is exactly four characters. The PIN is parsed as a decimal
     * short, so "1234" becomes 0x04D2 and is stored as bytes D2 04 at offsets 10 and 11; a
     * non-numeric PIN throws NumberFormatException.
     */
    public byte[] makeUnlockCommand(String userPin) {
        if (userPin.length() != USER_PIN_STRING_LENGTH) { //PIN must be exactly four characters
            return null;
        }
        return makeCommandPacket(Short.valueOf(userPin), COMMAND_UNLOCK);
    }

    public byte[] makeStatusCommand() {
        return makeCommandPacket(DEFAULT_CODE, COMMAND_STATUS);
    }

    private byte[] makeCommandPacket(short code, byte commandSent) {
        /*
            Builds the 12-byte command packet and encrypts it with AES:
            0: Version
            1: Command
            2-9: Device id
            10-11: User code as little-endian short

            The steps:
            1. Create command packet.
            2. Create encryption key by XOR'ing the random factor with the repeated unit serial bytes.
            3. Encrypt the packet using javax.crypto.Cipher with AES.
            4. Return the encrypted packet ready for transmission.
        */

        byte[] packet = new byte[PACKET_LENGTH];

        // Both inputs are checked here, and a missing one throws rather than returning null.
        if (mRandom == null || mSerial == null) {
            throw new IllegalStateException("No RANDOM or SERIAL");
        }

        //Create the command packet
        packet[VERSION_OFFSET] = PROTOCOL_VERSION;
        packet[COMMAND_OFFSET] = commandSent;
        System.arraycopy(mAndroidId, 0, packet, DEVICE_ID_OFFSET, ANDROID_ID_BINARY_LENGTH);
        // This absolute putShort writes at offset 10 and leaves the buffer position unchanged.
        ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putShort(USER_PIN_OFFSET, code);

        //Prepare the encryption factor
        byte[] secretKey = new byte[RAW_KEY_LENGTH];
        // Each key byte is random[i] XOR serial[i % 4], so the four serial bytes repeat across all
        // 16; with serial bytes 01 02 03 04, key[5] is random[5] ^ 02.
        System.arraycopy(mRandom, 0, secretKey, 0, mRandom.length);
        for(int i = 0; i < RAW_KEY_LENGTH; i++) {
            secretKey[i] ^=  mSerial[i % UNIT_SERIAL_BINARY_LENGTH];
        }

        //Encrypt the packet using the prepared secret key
        Key aesKey = new SecretKeySpec(secretKey, "AES");
        Cipher cipher;
        try {
            // Any failure while setting up the cipher or encrypting is returned as null instead of
            // being thrown.
            cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            return cipher.doFinal(packet);
        } catch (Exception e1) {
            return null;
        }
    }


}
