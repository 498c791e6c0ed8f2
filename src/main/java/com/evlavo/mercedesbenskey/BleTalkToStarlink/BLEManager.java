package com.evlavo.mercedesbenskey.BleTalkToStarlink;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.evlavo.mercedesbenskey.MyApp;

import java.lang.ref.WeakReference;

/**
 * MBK Bluetooth Low Energy protocol manager
 */
public class BLEManager {
    /**
     * States advance in the order listed. nextStage() acts only on CONNECTED, DISCOVERED,
     * READRANDOM and READREG. Every other state waits for a GATT callback to move it on.
     */
    public enum State {
        NOT_CONNECTED,   // not connected to the peripheral
        CONNECTING,      // attempt to connect to the peripheral
        CONNECTED,       // connected to the peripheral and obtained connection GATT
        DISCOVERING,     // asked to discover the services and waiting for callback
        DISCOVERED,      // got the services
        RANDOM,          // asked to write descriptor for the random characteristic's notifications
        READRANDOM,      // random descriptor written, waiting for the random number
        READREG,         // asked to write descriptor for the response characteristic's notifications
        SENDING,         // sent the command to the antenna
        READING,         // command written, waiting for the result notification
        DISCONNECTING,
        DISCONNECTED,    // got the disconnection event from the peripheral
        ERROR
    }

    private static final String TAG = "BLEManager";

    /**
     * Null when the phone has no Bluetooth adapter, so isBTOn() checks it before use.
     */
    private final BluetoothAdapter adapter;
    // weak reference to the context used for BLE API calls
    private WeakReference<Context> mContext;
    // Keep Singleton instance
    private static BLEManager mInstance;

    // current state of the session with the BLE peripheral
    private BLEManager.State state = BLEManager.State.NOT_CONNECTED;

    // the command being processed
    private byte command;

    // keep retrieved data for our session
    private DeviceInfo deviceInfo;
    private BluetoothDevice device;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic receiveChar;
    private BluetoothGattCharacteristic sendChar;
    private BluetoothGattCharacteristic randomChar;
    /**
     * Holds exactly 16 bytes from the peripheral, or null. It is combined with the serial in
     * Utils.keyGen() to build the command key.
     */
    private byte[] random;
    private BluetoothGatt gatt;

    /**
     * Set only when a 16-byte random has been stored. It is cleared by connect(), disconnect(),
     * closeConnection() and a failed connection status. connect() uses it to choose between reuse
     * and reconnect.
     */
    private boolean gotRandom;

    /**
     * Replaced on every fresh connect() and every send(). All GATT callbacks report to whichever
     * callback was stored last.
     */
    public BleCommCallback callback;
    private long curStepStart;

    /**
     * Singleton creator of the object
     * @param inContext the context (will be kept using a weak reference, since we need the context only for BLE API)
     * @return the Singleton instance of the object
     */
    public static BLEManager getInstance(Context inContext){
        // Only the first caller's context is kept. Contexts passed to later calls are ignored.
        if (mInstance == null){
            mInstance = new BLEManager(inContext);
        }
        return mInstance;
    }


    private BLEManager(Context inContext) {
        mContext = new WeakReference<>(inContext);
        final BluetoothManager bluetoothManager = (BluetoothManager) inContext.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager.getAdapter();
        MyApp.addLog(TAG, "BLE Manager created");
        Log.d(TAG, "BLE Manager created");
    }

    /**
     * Check if the device's BT radio is on
     * @return true if a BT adapter exists and is enabled, false otherwise
     */
    public boolean isBTOn() {
        if (adapter != null) {
            return adapter.isEnabled();
        }
        return false;
    }

    /**
     * Initiaite connection to the BLE peripheral
     * @param info       the BLE peripheral's ID information
     * @param bleCb      the caller's callback for reporting on connecion establishment
     */
    public void connect(@NonNull DeviceInfo info, BleCommCallback bleCb) {
        MyApp.addLog(TAG, "Try to connect BLE... with state = " + state.name());
        // already in a connection attempt...
        if (state != BLEManager.State.NOT_CONNECTED) {
            MyApp.addLog(TAG, "BLE already in connecting attempt! state = "+state.name());
            // if we've already connected and we have a Gatt...
        } else if (gatt != null) {
            // if we got to connected state but haven't yet got the Random number...
            if (!gotRandom) {
                MyApp.addLog(TAG, "BLE Gatt already available but no Random number, initiate re-connecting...");
                // this will trigger onConnectionstateChanged callback and will lead us to getting the Random numner this time
                state = BLEManager.State.CONNECTING;
                reconnect();
            } else {
                MyApp.addLog(TAG, "BLE already connected!");
                // The random is already held, so a key can be derived. Discovery is skipped, and
                // only bleCb is told.
                state = BLEManager.State.CONNECTED;
                // will initiate api callback and complete connection API (async)
                bleCb.onRandomReceived();
            }
        } else {
            this.callback = bleCb;
            this.deviceInfo = info;

            // Cleared so that a random from an earlier session is not reused with this device.
            gotRandom = false;

            // the BT radio must be on...
            if (!isBTOn()) {
                MyApp.addLog(TAG, "Device's BT is off!");
                state = BLEManager.State.NOT_CONNECTED;
                bleCb.onConnectionError(1, -1);
            } else {
                // resolve the remote device by its MAC address
                try {
                    // Both lookups throw IllegalArgumentException on a malformed MAC, which is
                    // handled below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        device = adapter.getRemoteLeDevice(info.getMac(), BluetoothDevice.ADDRESS_TYPE_PUBLIC);
                    } else {
                        device = adapter.getRemoteDevice(info.getMac());
                    }
                } catch (IllegalArgumentException e) {
                    MyApp.addLog(TAG, "Error getting remote device: " + e);
                    state = BLEManager.State.NOT_CONNECTED;
                    bleCb.onConnectionError(2, -1);
                    return;
                }

                MyApp.addLog(TAG, "connecting BLE Gatt...");
                // The BluetoothGatt returned here is not stored. The gatt field is set only in
                // onConnectionStateChange() on STATE_CONNECTED.
                try {
                    //connect via GATT (receive callback states)
                    device.connectGatt(mContext.get(), false, new ConnectionCallback(), BluetoothDevice.TRANSPORT_LE);
                    long time = System.currentTimeMillis();
                    Log.d(TAG, "Connect step complete in: " + (time-curStepStart)+"ms");
                    curStepStart = time;

                    // State becomes CONNECTING only if connectGatt() returned without a
                    // SecurityException.
                    state = BLEManager.State.CONNECTING;
                } catch (SecurityException e) {
                    MyApp.addLog(TAG, "Error connecting GATT: " + e);
                    state = BLEManager.State.NOT_CONNECTED;
                    bleCb.onConnectionError(3, -1);
                }
            }
        }
    }

    /**
     * attempt reconnection using existing gatt (sets off onConnectionStateChanged())
     */
    public void reconnect() {
        // Does nothing when there is no gatt. When the request fails or a SecurityException is
        // thrown no callback is told, and the state goes back to NOT_CONNECTED so that a later
        // connect() can try again.
        try {
            // must have a valid gatt and must have permission
            if (gatt != null) {
                MyApp.addLog(TAG, "Re-connect the last one found Gatt");
                if (!gatt.connect()) {
                    state = BLEManager.State.NOT_CONNECTED;
                }
            }
        } catch (SecurityException e) {
            state = BLEManager.State.NOT_CONNECTED;
        }
    }


    /**
     * Initiate BLE connection disconnection, keeping the gatt
     * and setting the state to NOT_CONNECTED
     */
    public void disconnect() {
        // Keeps the gatt so that reconnect() and connect() can reuse it. State changes
        // immediately, so the later STATE_DISCONNECTED callback sees NOT_CONNECTED and reports
        // connection error 12.
        try {
            // must have a valid gatt and must have permission
            if (gatt != null) {
                MyApp.addLog(TAG, "Disconnect GATT");
                gatt.disconnect();
                gotRandom = false;
                state = BLEManager.State.NOT_CONNECTED;
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * close the connection, demanding new discovery when connection re-established
     */
    public void closeConnection() {
        // The gatt is dropped, so the next connect() goes through connectGatt() and a full service
        // discovery again.
        try {
            // must have a valid gatt and must have permission
            if (gatt != null) {
                MyApp.addLog(TAG, "Close Connection GATT");
                gatt.disconnect();
                gatt.close();
                gatt = null;
                gotRandom = false;
                state = BLEManager.State.NOT_CONNECTED;
            }
        } catch (SecurityException e) {
        }
    }


    /**
     * request the current status of the antenna
     * @param info    the BLE peripheral's ID information
     * @param bleCb   the callback function to report to
     * @return true if the command was written
     */
    public boolean getStatus(@NonNull DeviceInfo info, BleCommCallback bleCb) {
        // No handle is passed, so bytes 10 and 11 of the packet are zero.
        return send((byte) 3,null, info, bleCb);
    } // getStatus end



    /**
     * arm the vehicle
     * @param info    the BLE peripheral's ID information
     * @param bleCb   the callback function to report to
     * @return true if the command was written
     */
    public boolean arm(@NonNull DeviceInfo info, BleCommCallback bleCb) {
        return send((byte) 2, null, info, bleCb);
    } // arm end


    /**
     * disarm the vehicle
     * @param info    the BLE peripheral's ID information
     * @param handle  optional 16bit handle/teanant of BLE registered device
     * @param bleCb   the callback function to report to
     * @return true if the command was written
     */
    public boolean disarm(@NonNull DeviceInfo info, String handle, BleCommCallback bleCb) {
        // handle is parsed as a signed 16-bit decimal. A value outside -32768..32767 makes the
        // write fail.
        return send((byte) 1,handle, info, bleCb);
    } // disarm end

    /**
     * send a command to the module and its BLE peripheral
     * @param info    the BLE peripheral's ID information
     * @param bleCb   the callback function to report to
     * @return true if the command was written
     */
    private boolean send(byte c, String handle, @NonNull DeviceInfo info, BleCommCallback bleCb) {
        // This relies on an earlier handshake having set gatt, sendChar and random. The state is
        // forced to SENDING whatever it was before.
        this.callback = bleCb;
        this.deviceInfo = info;
        this.command =  c;

        MyApp.addLog(TAG, "BLE Command: " + c + " name: " + info.getName() + " mac: " + info.getMac());

        // Set before the write so that onCharacteristicWrite() and the result notification are
        // accepted.
        state = BLEManager.State.SENDING;

        if (writeCommandPacket(handle) == false) {
            // On failure the state stays SENDING.
            bleCb.onCommandError(c, 10);
            return false;
        }

        return true;
    }

    /**
     * execute a single step on the path to sending the command to the antenna and returning the results
     * [connect -> discover services -> register random notifications -> register result notifications
     *  -> write command value -> read result value]
     * States:
     * CONNECTED -> DISCOVERING -> DISCOVERED -> RANDOM -> READRANDOM -> READREG -> SENDING -> READING
     */
    private void nextStage() {
        // Each acting case starts one asynchronous GATT operation and advances the state. The
        // callback for that operation calls back into this method.
        switch (state) {
            case NOT_CONNECTED : break;
            case CONNECTING : break;
            case CONNECTED :

                try {
                    // A false return means the request was not started. The state stays CONNECTED
                    // and error 5 is reported.
                    if (gatt.discoverServices()) {
                        {
                            long time = System.currentTimeMillis();
                            Log.d(TAG, "Starting service discovery. time = " + (time-curStepStart)+"ms.");
                            curStepStart = time;
                            state = BLEManager.State.DISCOVERING;
                        }
                    } else {
                        if (callback != null)
                            callback.onCommandError(command, 5);
                        break;
                    }
                } catch (SecurityException e) {
                    if (callback != null)
                        callback.onCommandError(command, 3);
                }
                break;
            case DISCOVERING : break;

            case DISCOVERED :

                if (getServiceDetails()) {
                    long time = System.currentTimeMillis();
                    Log.d(TAG, "Got service details. time = " + (time-curStepStart)+"ms.");
                    curStepStart = time;
                    // Set before the descriptor write, so that onDescriptorWrite() can move from
                    // RANDOM to READRANDOM.
                    state = BLEManager.State.RANDOM;
                    if (registerForRandom() == true) {
                        MyApp.addLog(TAG, "Start registering notifications");
                    } else {
                        if (callback != null)
                            callback.onCommandError(command, 8);
                        MyApp.addLog(TAG, "Error registering for random");
                    }
                } else {
                    MyApp.addLog(TAG, "Error getting service details");
                    if (callback != null) {
                        callback.onCommandError(command, 6);
                    }
                }
                break;
            case RANDOM : break;

            case READRANDOM :

                // Set before registering. A successful descriptor write in READREG does not call
                // nextStage() from onDescriptorWrite().
                state = BLEManager.State.READREG;

                MyApp.addLog(TAG, "Continue registering notifications");
                if (registerForResult() == false) {
                    MyApp.addLog(TAG, "Error registering for response");
                    if (callback != null)
                        callback.onCommandError(command, 9);
                }
                break;

            case SENDING :
                // we're writing
                break;
            case READING :

                break;
            case DISCONNECTING : break;
            case DISCONNECTED : break;

            case ERROR : break;

            case READREG : {
                long time = System.currentTimeMillis();
                Log.d(TAG, "Sending command. time = " + (time-curStepStart)+"ms.");
                curStepStart = time;
                state = BLEManager.State.SENDING;
                if (writeCommandPacket(null) == false) {
                    if (null != callback) {
                        callback.onCommandError(command, 10);
                    }
                }
            }
            break;
        }
    }

    /**
     * build, encrypt and write the command packet
     * @param payload for the disarm command, the 16bit handle as a decimal string
     * @return true if data was successfully written
     */
    private boolean writeCommandPacket(String payload) {
        // we use a 12 long buffer for all commands - it's OK if not all of it is used...
        byte[] data = new byte[12];

        // byte 0        -   0x01  (packet type)
        data[0] = 1;

        // byte 1        -  protocol command value
        data[1] = command;

        // bytes 2 to 9  - the device's UUID converted from hex to bytes
        try {
            // Writes into data starting at offset 2. Non-hex text makes the method return false.
            Utils.hexToBytes(deviceInfo.getUuid(), data, 2);
        } catch (NumberFormatException e) {
            return false;
        }
        // byte 10/11    - for the disarm command : 16bit handle (little endian)
        //                 for all other cases - sent 0x0000
        int short_payload = 0;
        // Only command 1 carries a handle. For other commands, or a null or empty payload, bytes
        // 10 and 11 stay 0.
        if (command == 1 && payload != null && payload.length() > 0) {
            try {
                short_payload = Short.parseShort(payload);
                // Example: "513" is 0x0201, giving data[10]=0x01 and data[11]=0x02. "-1" becomes
                // 65535, giving 0xFF 0xFF. "40000" throws, and the method returns false.
                short_payload = Short.toUnsignedInt((short) short_payload);
            } catch (NumberFormatException nfe) {
                return false;
            }
        }
        data[10] = (byte)(short_payload & 0x00FF);
        data[11] = (byte)((short_payload & 0xFF00) >> 8);

        Log.d(TAG, "Command buffer: " + Utils.bytesToHex(data));

        // key derived from the device serial and the random received from the BLE peripheral
        byte[] key = Utils.keyGen(deviceInfo.getSerial(), random);
        // The command is abandoned when no key can be derived.
        if (null == key) {
            return false;
        }

        // and encrypt the packet bytes
        byte[] encryptedData = Utils.encryptCommand(data, key);
        Log.d(TAG, "Encrypted command: " + Utils.bytesToHex(encryptedData));
        if (null == encryptedData) {
            return false;
        }

        // Below API 33, writeCharacteristic(sendChar) sends the value stored here, so this must
        // come first.
        if (sendChar.setValue(encryptedData) == false) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33 and later the value is passed directly. A non-zero status code means
                // the write was not queued.
                if (gatt.writeCharacteristic(sendChar, encryptedData, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS)
                    return false;
            } else {
                if (gatt.writeCharacteristic(sendChar) == false) {
                    return false;
                }
            }
        } catch (SecurityException e) {
            return false;
        }
        return true;
    }

    private boolean registerForRandom() {
        return registerCharacteristicNotify(randomChar);
    }

    private boolean registerForResult() {
        return registerCharacteristicNotify(receiveChar);
    }

    /**
     * Two steps are needed: enable notifications locally, then write the configuration descriptor
     * on the peripheral. Completion arrives in onDescriptorWrite(). Returns false when gatt or the
     * characteristic is null, or on a SecurityException.
     */
    private boolean registerCharacteristicNotify(BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }
        try {
            if (gatt.setCharacteristicNotification(characteristic, true) == false) {
                MyApp.addLog(TAG, "Failed gatt.setCharacteristicNotification");
                return false;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(MbkProtocolUuids.CONFIGURATION_DESCRIPTOR);
            if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                return gatt.writeDescriptor(descriptor);
            } else {
                MyApp.addLog(TAG, "Failed setValue on " + descriptor);
            }
        } catch (SecurityException e) {
        }
        return false;
    }
    /**
     * All three characteristics are required. The fields are still assigned when one is missing,
     * and false is returned.
     */
    private boolean getServiceDetails() {
        service = gatt.getService(MbkProtocolUuids.SERVICE_UUID);
        if (service == null) {
            MyApp.addLog(TAG, "Can't find our service in GATT");
            return false;
        }
        sendChar = service.getCharacteristic(MbkProtocolUuids.SEND_COMMAND_UUID);
        Log.d(TAG, "Send characteristic instance: " + (sendChar != null ? sendChar.getInstanceId() : null));
        receiveChar = service.getCharacteristic(MbkProtocolUuids.GET_RESULT_UUID);
        Log.d(TAG, "Read characteristic instance: " + (receiveChar != null ? receiveChar.getInstanceId() : null));
        randomChar = service.getCharacteristic(MbkProtocolUuids.RANDOM_NUMBER_UUID);
        Log.d(TAG, "Random characteristic instance: " + (randomChar != null ? randomChar.getInstanceId() : null));
        return ( (sendChar != null) && (receiveChar != null) && (randomChar != null) );
    }

    // GATT callbacks driving the session's state machine
    private class ConnectionCallback extends BluetoothGattCallback {

        private static final String TAG = "BleConnectionCallback";
        /**
         * All we need to know is that the peripheral we had connected to
         * just disconnected or just connected
         * @param gatt   The Gatt object which returned
         * @param status The attribute status
         * @param newState The new connection state
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            MyApp.addLog(TAG, "onConnectionStateChange: gatt = " + gatt.getDevice().getName() + " status = " + status + " new state: " + newState);

            // a gatt other than the saved one: close it unless it belongs to the same device
            if (BLEManager.this.gatt != null && gatt != BLEManager.this.gatt) {
                MyApp.addLog(TAG, "onConnectionStateChange - IN A DIFFERENT GATT");
                if (gatt.getDevice().getAddress().equals(BLEManager.this.gatt.getDevice().getAddress())) {
                    MyApp.addLog(TAG, "onConnectionStateChange - but same device, saving this gatt if state is success & connected");
                } else {
                    // From Android 12, close() needs BLUETOOTH_CONNECT. Without it the foreign
                    // gatt is left open and the event is ignored.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (ActivityCompat.checkSelfPermission(mContext.get(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                    }
                    gatt.close();
                    return;
                }
            }
            // success?
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // connected to GATT
                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        state = BLEManager.State.CONNECTED;
                        // This is the only place the gatt field is set.
                        BLEManager.this.gatt = gatt;
                        MyApp.addLog(TAG, "Saved a new Gatt");
                        if (callback != null)
                            callback.onConnectionEvent(true);
                        break;
                    case BluetoothGatt.STATE_DISCONNECTED:
                        if (callback != null)
                            callback.onConnectionEvent(false);
                        // A disconnection is expected only in ERROR or DISCONNECTING. Any other
                        // disconnection is reported as error 12.
                        if (state != BLEManager.State.ERROR && state != BLEManager.State.DISCONNECTING) {
                            state = BLEManager.State.NOT_CONNECTED;
                            if (callback != null)
                                callback.onConnectionError(12, status);
                        } else {
                            state = BLEManager.State.DISCONNECTED;
                        }
                        break;
                }
                nextStage();
            } else {
                gotRandom = false;
                // A gatt that was never saved can't be reconnected, so it is closed.
                if (gatt != BLEManager.this.gatt) {
                    try {
                        gatt.close();
                    } catch (SecurityException e) {
                    }
                }

                // notify with the error code
                if (callback != null) {
                    // State and notifications change only when a callback is set. Otherwise the
                    // state stays as it was.
                    state = BLEManager.State.NOT_CONNECTED;
                    callback.onConnectionEvent(false);
                    callback.onConnectionError(4, status);
                }
                // the saved Gatt is kept open for a later reconnect
            }
        }

        /**
         * Continues to reading the service details once discovery succeeded
         * @param gatt The GATT database object
         * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
         *                                                  has been explored successfully.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            MyApp.addLog(TAG, "onServicesDiscovered: status = " + status);

            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The gatt is not closed here.
                state = BLEManager.State.NOT_CONNECTED;
                if (callback != null) {
                    callback.onConnectionError(5, status);
                }
            } else {
                state = BLEManager.State.DISCOVERED;
                nextStage();
            }
        }

        /**
         * We got here because the device sent a value changed notification for the characteristic
         * @param gatt           The GATT object we're communicating with
         * @param characteristic The characteristic who's value changed
         */
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            // Both overloads use one handler, so notifications behave the same on every API level.
            handleOnCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
        /**
         * We got here because the device sent a value changed notification for the characteristic
         * @param gatt           The GATT object we're communicating with
         * @param characteristic The characteristic who's value changed
         * @param value          The new value
         */
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            handleOnCharacteristicChanged(gatt, characteristic, value);
        }

        public void handleOnCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            MyApp.addLog(TAG, "handleOnCharacteristicChanged = " + characteristic.getUuid().toString()+" value: "+ Utils.bytesToHex(value));

            // we took a new random number!!
            if (  ((state == BLEManager.State.READRANDOM) || (state == BLEManager.State.RANDOM) ) &&
                    (characteristic.getUuid().equals(MbkProtocolUuids.RANDOM_NUMBER_UUID)) ){
                // the random number must be 16 bytes long
                if (value.length != 16) {
                    MyApp.addLog(TAG, "handleOnCharacteristicChanged: value.length != ENCRYPTION_RANDOM_LEN (16)");
                }else {
                    random = value;
                }
                // When the passed value is not 16 bytes, the characteristic's cached value is
                // tried. If neither has 16 bytes, random is cleared and nothing is reported.
                if (value.length != 16){
                    random = characteristic.getValue();
                    if (random.length != 16) {
                        MyApp.addLog(TAG, "handleOnCharacteristicChanged: characteristic.getValue.length != ENCRYPTION_RANDOM_LEN (16)");
                        random = null;
                        return;
                    }
                }
                gotRandom = true;
                if (callback != null)
                    callback.onRandomReceived();
                if (state ==BLEManager.State.READRANDOM)
                    nextStage();
            } else if (  ((state == BLEManager.State.READING) || (state == BLEManager.State.SENDING) ) &&
                    (characteristic.getUuid().equals(MbkProtocolUuids.GET_RESULT_UUID)) ){
                byte result;
                // A one-byte value is used as is. Otherwise the first byte of the characteristic's
                // cached value is taken.
                if (value.length == 1) {
                    result = value[0];
                } else {
                    result = characteristic.getValue()[0];
                }
                if (callback != null)
                    callback.onCommandResult(command, result);
                // command is reset after the result is reported. The state is left as it is.
                command = -1;
            } else {
                MyApp.addLog(TAG, "handleOnCharacteristicChanged: but state = "+state+" ");
            }
        }

        /**
         * Callback indicating the result of a characteristic write operation;
         * on a successful command write we wait for the result notification
         * @param gatt           The GATT database object
         * @param characteristic The characteristic whose value was written
         * @param status         The resulting status of the operation
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicWrite: characteristic = " + characteristic.getUuid().toString()+" status = " + status);

            // Only a write to the send characteristic while SENDING counts. Success moves to
            // READING. Failure reports error 11 and stays in SENDING.
            if ((state == BLEManager.State.SENDING) &&
                    (characteristic.getUuid().equals(MbkProtocolUuids.SEND_COMMAND_UUID)) ) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    long time = System.currentTimeMillis();
                    MyApp.addLog(TAG, "Success sending command");
                    curStepStart = time;
                    state = BLEManager.State.READING;
                } else {
                    MyApp.addLog(TAG, "Error sending command");
                    if (callback != null)
                        callback.onCommandError(command, 11);
                }
            } else {
                Log.d(TAG, "onCharacteristicWrite: NOT IN 'SENDING' STATE?");
            }
        }


        /**
         * Callback reporting the result of a characteristic read operation.
         * @param gatt     GATT client invoked {@link BluetoothGatt#readCharacteristic}
         * @param characteristic Characteristic that was read from the associated
         *               remote device.
         * @param status GATT_SUCCESS if the read operation was completed successfully.
         */
        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            Log.d(TAG, "onCharacteristicRead: Characteristic " + characteristic.getUuid() + " read.");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                MyApp.addLog(TAG, "Characteristic " + characteristic.getUuid() + " read success.");
                // we took a new random number!!
                if (((state == BLEManager.State.READRANDOM) || (state == BLEManager.State.RANDOM)) &&
                        (characteristic.getUuid().equals(MbkProtocolUuids.RANDOM_NUMBER_UUID))) {
                    // Follows the same 16-byte rule and fallback as the notification path.
                    if (value.length != 16) {
                        random = characteristic.getValue();
                        if (random.length != 16) {
                            random = null;
                            return;
                        }
                    } else {
                        random = value;
                    }
                    gotRandom = true;
                    if (callback != null)
                        callback.onRandomReceived();
                    if (state == BLEManager.State.READRANDOM)
                        nextStage();
                }
            }
        }


        /**
         * Called when a notification descriptor written by
         * registerCharacteristicNotify() has been written
         * @param gatt       The GATT database object
         * @param descriptor The descriptor whose value was written
         * @param status     The result of the operation
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite: descriptor = " + descriptor.getUuid().toString()+" status = " + status);
            // we only write the configuration descriptor to register for characteristic notifications
            if (descriptor.getUuid().equals(MbkProtocolUuids.CONFIGURATION_DESCRIPTOR)) {
                // A successful write in any state other than RANDOM, including READREG, changes
                // nothing here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MyApp.addLog(TAG, "Success writing descriptor");

                    // registered for random notifications, now wait for the random number
                    if (state == BLEManager.State.RANDOM) {
                        state = BLEManager.State.READRANDOM;
                        if (gotRandom) {
                            //we already have the random so we can skip its notification...
                            nextStage();
                        }
                    }
                    //otherwise the random is expected in a subsequent notification
                } else {
                    MyApp.addLog(TAG, "Error writing descriptor");
                    // A failed registration ends the session state with error 7. The gatt is kept.
                    state = BLEManager.State.NOT_CONNECTED;
                    if (callback != null)
                        callback.onConnectionError(7, status);
                }
            }
        }

    }

}
