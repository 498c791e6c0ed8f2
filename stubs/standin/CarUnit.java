/*
 * Stand-in for the car's Bluetooth LE unit (test use only, not part of the app).
 *
 * Under Robolectric's Bluetooth shadows it plays the peripheral with a given MAC, serial and PIN
 * for the phones (device ids, 16 hex digits) it knows. When the app calls connectGatt on its MAC
 * it answers through the app's own BluetoothGattCallback, later on the main looper as a real
 * stack does (and nothing after the app closed the gatt): connection, service discovery,
 * descriptor writes; an attempt made while the unit is out of reach ends as a real stack ends it,
 * after 30 s with status 133 and no connection. After the random characteristic's notifications
 * are enabled it notifies a fresh 16-byte random for that connection. Each command written to the
 * send characteristic is decrypted with AES under random XOR the 4 big-endian serial bytes,
 * checked (packet type, device id, PIN) and applied to the car's lock state; the unit then
 * notifies one status byte on the result characteristic: 1 unlocked, 2 locked, 3 unauthorized,
 * 4 command error, 5 wrong PIN, 6 blocked, 7 already unlocked.
 *
 * advertiseBeacon plays the unit's iBeacon advertisement (proximity UUID from its MAC and serial):
 * a ScanResult with the given RSSI, handed to the phone's running scans whose filters match it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.evlavo.mercedesbenskey.BleTalkToStarlink.MbkProtocolUuids;
import com.evlavo.mercedesbenskey.beaconUtils.BeaconDetector;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CarUnit {
    public static final byte STATUS_UNLOCKED = 1;
    public static final byte STATUS_LOCKED = 2;
    public static final byte STATUS_UNAUTHORIZED = 3;
    public static final byte STATUS_COMMAND_ERROR = 4;
    public static final byte STATUS_WRONG_PIN = 5;
    public static final byte STATUS_BLOCKED = 6;
    public static final byte STATUS_ALREADY_UNLOCKED = 7;

    private static final int PACKET_LENGTH = 12;

    private final String mMac;
    private final int mSerial;
    private final String mPin;
    private final Set<String> mPhones = new HashSet<>();
    private final BluetoothDevice mDevice;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mSendChar;
    private final BluetoothGattCharacteristic mResultChar;
    private final BluetoothGattCharacteristic mRandomChar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandomSource = new SecureRandom();
    private final List<Link> mLinks = new ArrayList<>();

    private boolean mLocked = true;
    private boolean mBlocked;
    private boolean mInReach = true;

    /**
     * The unit, locked, listening for connections on its MAC
     * @param phones device ids of the phones it accepts commands from
     */
    public CarUnit(String mac, int serial, String pin, String... phones) {
        mMac = mac;
        mSerial = serial;
        mPin = pin;
        for (String phone : phones) {
            mPhones.add(phone.toUpperCase(Locale.ROOT));
        }
        mService = new BluetoothGattService(MbkProtocolUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mSendChar = new BluetoothGattCharacteristic(MbkProtocolUuids.SEND_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        mResultChar = notifying(MbkProtocolUuids.GET_RESULT_UUID);
        mRandomChar = notifying(MbkProtocolUuids.RANDOM_NUMBER_UUID);
        mService.addCharacteristic(mSendChar);
        mService.addCharacteristic(mResultChar);
        mService.addCharacteristic(mRandomChar);

        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(mDevice).setName("MBK " + serial);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGatt);
    }

    public String getMac() { return mMac; }
    public int getSerial() { return mSerial; }
    public BluetoothDevice getDevice() { return mDevice; }
    public boolean isLocked() { return mLocked; }
    /** the car locked or unlocked by other means (its key, the owner) */
    public void setLocked(boolean locked) { mLocked = locked; }
    /** a blocked unit refuses to unlock */
    public void setBlocked(boolean blocked) { mBlocked = blocked; }
    public void forgetPhone(String phone) { mPhones.remove(phone.toUpperCase(Locale.ROOT)); }
    /** the car driven away or back: attempts made while out of reach fail after 30 s */
    public void setInReach(boolean inReach) { mInReach = inReach; }

    /** how many GATT connections the app has opened to the unit */
    public int getConnectionCount() { return mLinks.size(); }

    /** how many of the app's GATT clients for the unit it has not closed */
    public int getOpenConnectionCount() {
        int open = 0;
        for (Link link : mLinks) {
            if (!shadowOf(link.mGatt).isClosed()) {
                open++;
            }
        }
        return open;
    }

    /** true while the app holds an open, connected link to the unit */
    public boolean isConnected() {
        for (Link link : mLinks) {
            if (link.mUp && !shadowOf(link.mGatt).isClosed()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One iBeacon advertisement of the unit (proximity UUID from its MAC and serial, measured
     * power -59 dBm at 1 m), received with the given RSSI by the phone's running scans whose
     * filters match it.
     */
    public void advertiseBeacon(int rssi) {
        UUID uuid = UUID.fromString(BeaconDetector.getBeaconUUID(mMac, mSerial));
        ByteBuffer adv = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putInt(0).put((byte) -59);
        // The timestamp comes from System.nanoTime(), whereas Android stamps scan results with
        // SystemClock.elapsedRealtimeNanos().
        ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(adv.array()), rssi, System.nanoTime());
        for (ShadowBluetoothLeScanner.ScanParams scan
                : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans()) {
            if (scan.scanCallback() != null && (scan.scanFilters() == null
                    || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                // The callback is called directly, on the caller's thread and before
                // advertiseBeacon returns. Android's BluetoothLeScanner instead posts each result
                // to the scan callback's handler, so it arrives later on that handler's looper.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static BluetoothGattCharacteristic notifying(java.util.UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(MbkProtocolUuids.CONFIGURATION_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    private void onNewGatt(BluetoothGatt gatt) {
        Link link = new Link(gatt, shadowOf(gatt).getGattCallback());
        mLinks.add(link);
        shadowOf(gatt).setGattCallback(link);
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(mResultChar);
        shadowOf(gatt).allowCharacteristicNotification(mRandomChar);
        if (mInReach) {
            mHandler.post(() -> shadowOf(gatt).notifyConnection(mMac));
        } else {
            mHandler.postDelayed(() -> link.onConnectionStateChange(gatt, 133, BluetoothGatt.STATE_DISCONNECTED), 30_000);
        }
    }

    /**
     * Decrypt and carry out one command packet
     * @return the status byte to notify
     */
    byte execute(byte[] encrypted, byte[] random) {
        byte[] packet;
        try {
            byte[] serial = ByteBuffer.allocate(4).putInt(mSerial).array();
            byte[] key = new byte[16];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) (random[i] ^ serial[i % 4]);
            }
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            packet = cipher.doFinal(encrypted);
        } catch (Exception e) {
            return STATUS_COMMAND_ERROR;
        }
        if (packet.length != PACKET_LENGTH || packet[0] != 1) {
            return STATUS_COMMAND_ERROR;
        }
        StringBuilder phone = new StringBuilder();
        for (int i = 2; i < 10; i++) {
            phone.append(String.format(Locale.ROOT, "%02X", packet[i]));
        }
        if (!mPhones.contains(phone.toString())) {
            return STATUS_UNAUTHORIZED;
        }
        switch (packet[1]) {
            case 1:
                if (mBlocked) {
                    return STATUS_BLOCKED;
                }
                int pin = ByteBuffer.wrap(packet, 10, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
                if (pin != Integer.parseInt(mPin)) {
                    return STATUS_WRONG_PIN;
                }
                if (!mLocked) {
                    return STATUS_ALREADY_UNLOCKED;
                }
                mLocked = false;
                return STATUS_UNLOCKED;
            case 2:
                mLocked = true;
                return STATUS_LOCKED;
            case 3:
                return mLocked ? STATUS_LOCKED : STATUS_UNLOCKED;
            default:
                return STATUS_COMMAND_ERROR;
        }
    }

    /**
     * One GATT connection: sits between the shadow gatt and the app's callback, answers as the
     * unit and hands every event to the app later on the main looper.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        final Set<java.util.UUID> mSubscribed = new HashSet<>();
        byte[] mRandom;
        boolean mUp;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            mGatt = gatt;
            mApp = app;
        }

        private void deliver(Runnable event) {
            mHandler.post(() -> {
                if (!shadowOf(mGatt).isClosed()) {
                    event.run();
                }
            });
        }

        private void notifyApp(BluetoothGattCharacteristic ch, byte[] value) {
            if (mSubscribed.contains(ch.getUuid())) {
                deliver(() -> {
                    ch.setValue(value);
                    mApp.onCharacteristicChanged(mGatt, ch, value);
                });
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mUp = newState == BluetoothGatt.STATE_CONNECTED;
            // a new session: no subscriptions, a fresh random
            mSubscribed.clear();
            mRandom = null;
            if (mUp) {
                mRandom = new byte[16];
                mRandomSource.nextBytes(mRandom);
            }
            deliver(() -> mApp.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            deliver(() -> mApp.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
            boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (MbkProtocolUuids.CONFIGURATION_DESCRIPTOR.equals(descriptor.getUuid()) && mUp) {
                if (enable) {
                    mSubscribed.add(ch.getUuid());
                } else {
                    mSubscribed.remove(ch.getUuid());
                }
            }
            deliver(() -> mApp.onDescriptorWrite(gatt, descriptor, status));
            if (enable && ch.getUuid().equals(MbkProtocolUuids.RANDOM_NUMBER_UUID)) {
                notifyApp(ch, mRandom.clone());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            deliver(() -> mApp.onCharacteristicWrite(gatt, characteristic, status));
            if (mUp && characteristic.getUuid().equals(MbkProtocolUuids.SEND_COMMAND_UUID)) {
                byte result = execute(characteristic.getValue().clone(), mRandom);
                notifyApp(mResultChar, new byte[]{result});
            }
        }
    }
}
