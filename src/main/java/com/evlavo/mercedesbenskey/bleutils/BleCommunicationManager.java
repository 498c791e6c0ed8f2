/*
 * Runs one BLE GATT connection to the device described by DeviceInfo and receives all of its GATT
 * callbacks itself. connect opens the link and onConnectionStateChange starts service discovery.
 * onServicesDiscovered finds the command, response and random characteristics and pushes two of
 * them onto a stack, which registerForUpdates and onDescriptorWrite drain one descriptor write at
 * a time. The link counts as complete only when a random value of RANDOM_FACTOR_LENGTH bytes
 * arrives; after that, sendCommand writes packets and each one-byte result notify is matched to
 * the last command. disconnect walks the same stack in reverse before closing.
 */
package com.evlavo.mercedesbenskey.bleutils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.evlavo.mercedesbenskey.BleTalkToStarlink.DeviceInfo;
import com.evlavo.mercedesbenskey.BleTalkToStarlink.MbkProtocolUuids;
import com.evlavo.mercedesbenskey.interfaces.DeviceCommandCallback;
import com.evlavo.mercedesbenskey.interfaces.DeviceConnectionCallback;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * A single instance is kept for the process, so mConnected, mGatt and the registration stack are
 * shared between public calls and the Bluetooth callbacks.
 */
public class BleCommunicationManager extends BluetoothGattCallback {
    private static final String TAG = "BleCommMgr";

    private static final int BLE_MIN_SDK_VERSION = Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * Time in milliseconds between starting registration of the response characteristic and the
     * CheckGotService check.
     */
    private static final int BLE_WAIT_SERVICE_INTERVAL = 3000;

    /**
     * A random value that is exactly one byte equal to 0 means the device has no random yet, so it
     * is discarded and not reported as ERROR_BAD_RANDOM.
     */
    private static final int NOT_READY_RANDOM_VALUE = 0;
    private static final int NOT_READY_RANDOM_LENGTH = 1;

    private static BleCommunicationManager mInstance = null;

    private WeakReference<Context> mContext;
    private DeviceInfo mDevice;

    private Timer mBleGetServiceTimer;
    private final BluetoothAdapter mAdapter;
    private boolean mConnected = false;
    /**
     * True while subscribing to notifications and false while unsubscribing; onDescriptorWrite
     * reads it to decide whether the next stack entry is enabled or disabled.
     */
    private boolean mRegistering;
    private BluetoothDevice btDevice;

    private BluetoothGatt mGatt;
    /**
     * Arms the service timer. While it is true no check is pending and registerForUpdates may
     * start one. Starting the timer sets it false, and a full random notify sets it true again,
     * which makes the pending CheckGotService do nothing.
     */
    private boolean setServiceTimeout;
    private BluetoothGattCharacteristic mCommandCharacteristic, mResponseCharacteristic, mRandomCharacteristic;
    /**
     * Characteristics waiting for a notification enable or disable; one descriptor write must
     * finish in onDescriptorWrite before the next entry is popped.
     */
    private Stack<BluetoothGattCharacteristic> mCharacteristicsToRegister = new Stack<>();
    private WeakReference<DeviceConnectionCallback> mConnectionCallback;
    private WeakReference<DeviceCommandCallback> mCommandCallback;
    /**
     * Command byte of the packet most recently written; the next result notify reports it to the
     * command callback and then resets it to COMMAND_NONE.
     */
    private byte mLastCommand = 0;
    /**
     * Every GATT client opened by connect, so that killAllBleClients can close old ones that are
     * still open.
     */
    private List<BluetoothGatt> mGattList;

    /**
     * Runs BLE_WAIT_SERVICE_INTERVAL ms after response registration. If no full random has set
     * setServiceTimeout back to true by then, it closes every client except the current one and
     * marks the link down.
     */
    private class CheckGotService extends TimerTask {
        @Override
        public void run() {
            if (!setServiceTimeout) {
                killAllBleClients(true);
                // Arms the flag again so a later registration can start a new timer.
                setServiceTimeout = true;
                mConnected = false;
            }
        }
    }

    /**
     * Tracks Bluetooth adapter state changes and reports them to the connection callback.
     */
    private final BroadcastReceiver mBluetoothStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // mConnectionCallback stays null until connect or setConnectionCallback sets it, so
            // adapter changes before that are ignored.
            if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && mConnectionCallback != null) {

                final int state = mAdapter.getState();
                final DeviceConnectionCallback callback = mConnectionCallback.get();

                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive: STATE_OFF");
                        // forceDisconnect closes mGatt and clears mConnected, so a later connect
                        // is not refused as already connected.
                        forceDisconnect();
                        if(callback != null) {
                            callback.onConnectionEvent(false);
                        }
                        break;
                    case BluetoothAdapter.STATE_ON: {
                        Log.d(TAG, "onReceive: STATE_ON");
                        if (callback != null) {
                            // When the adapter comes back on, the listener is only told it is not
                            // connected; nothing here reconnects.
                            callback.onConnectionEvent(false);
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "onReceive: STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: STATE_TURNING_OFF");
                        break;
                }
            }
        }
    };

    /**
     * Throws InvalidParameterException for a null context. The context is held weakly, and the
     * state receiver is registered on it here, so unregisterServices has to be given that same
     * context.
     */
    private BleCommunicationManager(Context context) {
        if(context == null) {
            throw new InvalidParameterException("Must have valid context!");
        }

        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager.getAdapter();
        mContext = new WeakReference<>(context);
        mGattList = new ArrayList<>();
        // Starts armed so that the first registration starts the service timer.
        setServiceTimeout = true;

        context.registerReceiver(mBluetoothStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // A missing or disabled adapter is only logged here; connect refuses to start in either
        // case.
        if(mAdapter == null || !mAdapter.isEnabled()) {
            Log.d(TAG, "Bluetooth is off!");
        }

    }

    public void unregisterServices(Context context) {
        try {
            context.unregisterReceiver(mBluetoothStatusReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the instance on the first call only; later calls ignore their context argument.
     */
    public static BleCommunicationManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new BleCommunicationManager(context);
        }

        return mInstance;
    }

    /**
     * Starts an asynchronous GATT connection and returns true only if connectGatt produced a
     * client; the real outcome arrives later through onConnectionStateChange and the connection
     * callback. Returns false when already connected, when the adapter is missing or off, when
     * device is null or when its MAC is not valid. A null callback throws
     * InvalidParameterException.
     */
    public synchronized boolean connect(DeviceConnectionCallback connectionCallback, DeviceInfo device) {

        // Set first so that descriptor writes after this call are handled as registration, not
        // teardown.
        mRegistering = true;
        mLastCommand = BleRequestMaker.COMMAND_NONE;
        if(connectionCallback == null) {
            throw new InvalidParameterException("Must have valid callback");
        }

        if(mConnected || mAdapter == null || !mAdapter.isEnabled() || device == null) {
            return false;

        } else {
            this.mDevice = device;
            mConnectionCallback = new WeakReference<>(connectionCallback);
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed MAC string.
                btDevice = mAdapter.getRemoteDevice(mDevice.getMac());
            } catch (IllegalArgumentException exception) {
                return false;
            }

            // autoConnect is false, so this is a direct connection attempt, and every callback for
            // it comes to this object.
            mGatt = btDevice.connectGatt(mContext.get(), false, BleCommunicationManager.this);

            if (mGatt != null) {
                 // Each client is tracked, including ones that a later connect replaces in mGatt,
                 // so killAllBleClients can still reach them.
                 mGattList.add(mGatt);
            }

            return mGatt != null;
        }
    }

    /**
     * Starts an orderly teardown and does nothing when not connected. The response characteristic
     * is pushed first and the random one second, so unregisterForUpdates pops the random one
     * first. Clearing mRegistering sends each following descriptor callback down the unsubscribe
     * path.
     */
    public void disconnect() {

        if(mConnected) {
            mConnected = false;
            mRegistering = false; //For the disconnect flow.
            setServiceTimeout = false;
            mCharacteristicsToRegister.push(mResponseCharacteristic);
            mCharacteristicsToRegister.push(mRandomCharacteristic);
            unregisterForUpdates(mGatt);
        }
    }

    /**
     * A null argument clears the callback. Otherwise it is held weakly, so the caller must keep
     * its own reference or results are dropped.
     */
    public void setCommandCallback(DeviceCommandCallback commandCallback) {
        mCommandCallback = commandCallback == null ? null : new WeakReference<>(commandCallback);
    }

    /**
     * Held weakly like the command callback; a null argument clears it.
     */
    public void setConnectionCallback(DeviceConnectionCallback connectionCallback) {
        this.mConnectionCallback = connectionCallback == null ? null : new WeakReference<>(connectionCallback);
    }

    /**
     * Becomes true at STATE_CONNECTED, before services and notifications are ready; a full random
     * value also sets it.
     */
    public boolean isServiceConnectedToBle() {
        return mConnected;
    }

    /**
     * Returns an empty string until connect has been given a device.
     */
    public String getRelevantDeviceMac() {
        return mDevice != null ? mDevice.getMac() : "";
    }

    /**
     * Callbacks for any client other than mGatt, such as one left from an earlier connect, close
     * that client and return. For mGatt, a failed status tears down and passes the raw status code
     * to onConnectionError. A connect starts service discovery after a pause, and a disconnect
     * closes the client and reports onConnectionEvent(false).
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.d(TAG, "onConnectionStateChange:::Status: " + Integer.toString(status) + " newState = " + Integer.toString(newState));

        //If this is not the connection we're interested in, drop it.
        if(mGatt != gatt) {
            Log.d(TAG, "Dropped irrelevant connection attempt.");
            killBleClient(gatt);
            return;
        }

        //The connection is ours.
        DeviceConnectionCallback connectionCallback = mConnectionCallback.get();

        if (status != BluetoothGatt.GATT_SUCCESS) {

            // When the link was marked up, disconnect runs first and starts unsubscribing before
            // the client is closed below.
            if(mConnected) {
                disconnect();
            }
            mConnected = false;
            killBleClient(gatt);
            if(connectionCallback != null) {
                connectionCallback.onConnectionError(status);
            }
        } else {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;

                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A false return means discovery was not started and onServicesDiscovered will not
                // follow, so the failure is reported here.
                if(!gatt.discoverServices()) {
                    mConnected = false;
                    killBleClient(gatt);
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_DISCOVER_SERVICES);
                    }
                }

            } else { /* GATT Disconnected */
                mConnected = false;
                killBleClient(gatt);
                if(connectionCallback != null) {
                    connectionCallback.onConnectionEvent(false);
                }
            }
        }
    }

    /**
     * Requires SERVICE_UUID together with all three characteristics; any missing part closes the
     * client and reports its own error code. On success it queues the response and random
     * characteristics for notification registration. The listener hears nothing until the random
     * value arrives.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        DeviceConnectionCallback connectionCallback = mConnectionCallback.get();

        if (status != BluetoothGatt.GATT_SUCCESS) {
            mConnected = false;
            killBleClient(gatt);
            if (connectionCallback != null) {
                connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_DISCOVER_SERVICES);
            }
            return;
        }

        //Get services and characteristics
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BluetoothGattService service = gatt.getService(MbkProtocolUuids.SERVICE_UUID);

        if (service == null) {
            mConnected = false;
            killBleClient(gatt);
            if (connectionCallback != null) {
                connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_NO_MBK_SERVICE);
            }
            return;
        }

        mCommandCharacteristic = service.getCharacteristic(MbkProtocolUuids.SEND_COMMAND_UUID);
        mResponseCharacteristic = service.getCharacteristic(MbkProtocolUuids.GET_RESULT_UUID);
        mRandomCharacteristic = service.getCharacteristic(MbkProtocolUuids.RANDOM_NUMBER_UUID);

        if (mCommandCharacteristic == null || mResponseCharacteristic == null || mRandomCharacteristic == null) {
            mConnected = false;
            killBleClient(gatt);
            if (connectionCallback != null) {
                connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_NO_CHARACTERISTICS);
            }
            return;
        }

        //Register to Characteristics
        //Prepare stack for registration
        mCharacteristicsToRegister.clear();
        // Pushed first so it is registered last, after the response characteristic whose
        // registration starts the service timer.
        mCharacteristicsToRegister.push(mRandomCharacteristic);
        mCharacteristicsToRegister.push(mResponseCharacteristic); //will pop to register the response characteristic first
        // Only the first registration starts here; onDescriptorWrite starts each one after it.
        registerForUpdates(gatt);
    }

    /**
     * A result notify reports data[0] for mLastCommand when it is COMMAND_RESULT_LENGTH bytes
     * long, or ERROR_NO_DATA otherwise, and then clears mLastCommand. A random notify of 16 bytes
     * completes the link, a single 0 byte is ignored as not ready, and anything else, such as a
     * single byte 5, gives ERROR_BAD_RANDOM. Any NullPointerException on this path is caught, and
     * that notify then produces no callback.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        try {
            /*
                We'll receive either command response (calls mCommandCallback.onCommandResult)
                or connection random factor (calls mConnectionCallback.onRandomReceived once the connection is fully established).
             */

            UUID characteristicUuid = characteristic.getUuid();
            byte data[] = characteristic.getValue();

            if (MbkProtocolUuids.GET_RESULT_UUID.equals(characteristicUuid)) {

                if (mLastCommand == BleRequestMaker.COMMAND_NONE) {
                    //A response arrived without a sent command; treat it as a status result.
                    mLastCommand = BleRequestMaker.COMMAND_STATUS;
                }

                DeviceCommandCallback commandCallback = mCommandCallback != null ? mCommandCallback.get() : null;

                if (data.length == DeviceCommandCallback.COMMAND_RESULT_LENGTH) { //Received one byte as expected
                    if (commandCallback != null) {
                        commandCallback.onCommandResult(mLastCommand, data[0]);
                    }
                } else {
                    if (commandCallback != null) {
                        commandCallback.onCommandError(mLastCommand, DeviceCommandCallback.ERROR_NO_DATA);
                    }
                }
                // Reset after every result, so a later unsolicited result is labelled
                // COMMAND_STATUS rather than with the old command.
                mLastCommand = BleRequestMaker.COMMAND_NONE;
            } /* if (GET_RESULT_UUID == characteristicUuid) */
            else if (MbkProtocolUuids.RANDOM_NUMBER_UUID.equals(characteristicUuid)) {
                DeviceConnectionCallback connectionCallback = mConnectionCallback.get();

                if (data.length == BleRequestMaker.RANDOM_FACTOR_LENGTH) {
                    // Arming the flag again makes a pending CheckGotService do nothing.
                    setServiceTimeout = true;
                    mConnected = true; //Full duplex communication established, now we're connected.
                    mGatt = gatt;
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionEvent(true);
                        connectionCallback.onRandomReceived(data);
                    }
                } else if ((data.length != NOT_READY_RANDOM_LENGTH) || (data[0] != NOT_READY_RANDOM_VALUE)) {
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_BAD_RANDOM);
                    }
                } /* else - this is a notify arriving while random still not set. We'll discard it*/

            } /* if(RANDOM_NUMBER_UUID == characteristicUuid) */
        } catch (NullPointerException ex) {}
    }

    /**
     * Only failed writes to SEND_COMMAND_UUID are reported, as ERROR_SEND_COMMAND for
     * mLastCommand. A successful write is only logged, because the device result comes later as a
     * notify on the response characteristic.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite: ");

        if(status != BluetoothGatt.GATT_SUCCESS) {
            try {
                UUID characteristicUuid = characteristic.getUuid();
                // If no command callback was ever set, this throws; the exception is caught below
                // and the error is not reported.
                DeviceCommandCallback commandCallback = mCommandCallback.get();
                if (MbkProtocolUuids.SEND_COMMAND_UUID.equals(characteristicUuid) && (commandCallback != null)) {
                    commandCallback.onCommandError(mLastCommand, DeviceCommandCallback.ERROR_SEND_COMMAND);
                }
            } catch (NullPointerException ex) {}
        } else {
            Log.d(TAG, "onCharacteristicWrite: status != BluetoothGatt.GATT_SUCCESS");
        }
    }

    /**
     * Handles the reply to readRandomUuidFromStarlink with the same length rules as the random
     * notify: 16 bytes connects and passes the value on, a lone 0 byte is ignored, and anything
     * else is ERROR_BAD_RANDOM. Unlike the notify path, it leaves setServiceTimeout and mGatt
     * unchanged.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        Log.d(TAG, "Characteristic " + characteristic.getUuid() + " read.");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            UUID characteristicUuid = characteristic.getUuid();
            byte data[] = characteristic.getValue();

            if (MbkProtocolUuids.RANDOM_NUMBER_UUID.equals(characteristicUuid)) {

                DeviceConnectionCallback connectionCallback = mConnectionCallback.get();

                if (data.length == BleRequestMaker.RANDOM_FACTOR_LENGTH) {
                    mConnected = true; //Full duplex communication established, now we're connected.
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionEvent(true);
                        connectionCallback.onRandomReceived(data);
                    }
                } else if ((data.length != NOT_READY_RANDOM_LENGTH) || (data[0] != NOT_READY_RANDOM_VALUE)) {
                    if (connectionCallback != null) {
                        connectionCallback.onConnectionError(DeviceConnectionCallback.ERROR_BAD_RANDOM);
                    }
                } /* else - the random is still not set. We'll discard it*/

            } /* if(RANDOM_NUMBER_UUID == characteristicUuid) */
        }
    }

    /**
     * Moves the stack forward one write at a time. While registering, each success registers the
     * next entry, and a failure reports ERROR_MONITOR_CHARACTERISTIC without closing. While
     * unregistering, each success disables the next entry or closes mGatt when none remain, and a
     * failure closes mGatt. During connect, the response enable finishes here and the random
     * enable is then written; after that the stack is empty and nothing follows until the random
     * value arrives.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        DeviceConnectionCallback callback = mConnectionCallback.get();

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mRegistering) {
                    if (!mCharacteristicsToRegister.isEmpty()) {
                        /* There are more characteristics to register for */
                        registerForUpdates(gatt);
                    }
                } else {
                    if (mCharacteristicsToRegister.isEmpty()) {
                        mGatt.disconnect();
                        mGatt.close();
                    } else {
                        unregisterForUpdates(gatt);
                    }
                }
            } else {//Writing the notification descriptor failed
                if (mRegistering) {
                    if (callback != null) {
                        callback.onConnectionError(DeviceConnectionCallback.ERROR_MONITOR_CHARACTERISTIC);
                    }
                } else {
                    mGatt.disconnect();
                    mGatt.close();
                }

            }
        } catch (NullPointerException ex) {}

    }

    /**
     * Pops one characteristic and enables notifications both locally, with
     * setCharacteristicNotification, and on the device, by writing ENABLE_NOTIFICATION_VALUE to
     * its CONFIGURATION_DESCRIPTOR; the device write finishes in onDescriptorWrite. A failing step
     * closes the client and reports ERROR_MONITOR_CHARACTERISTIC. The stack must not be empty,
     * since pop throws EmptyStackException.
     */
    private void registerForUpdates(BluetoothGatt gatt) {
        DeviceConnectionCallback callback = mConnectionCallback.get();

        BluetoothGattCharacteristic characteristicsToWriteTo = mCharacteristicsToRegister.pop();

        // The timer starts only for the response characteristic and only while armed, so the
        // random must arrive within 3000 ms or CheckGotService closes the other clients.
        if (characteristicsToWriteTo.getUuid().compareTo(MbkProtocolUuids.GET_RESULT_UUID) == 0 && setServiceTimeout) {
            setServiceTimeout = false;
            if (mBleGetServiceTimer != null) {
                // Any earlier timer is cancelled so that this method leaves only one check
                // pending.
                mBleGetServiceTimer.cancel();
            }
            mBleGetServiceTimer = new Timer();
            mBleGetServiceTimer.schedule(new CheckGotService(), BLE_WAIT_SERVICE_INTERVAL);
        }

        try {
            if(!gatt.setCharacteristicNotification(characteristicsToWriteTo, true)) {
                mConnected = false;
                killBleClient(gatt);
                if (callback != null) {
                    callback.onConnectionError(DeviceConnectionCallback.ERROR_MONITOR_CHARACTERISTIC);
                }
            } else {
                BluetoothGattDescriptor descriptor = characteristicsToWriteTo.getDescriptor(MbkProtocolUuids.CONFIGURATION_DESCRIPTOR);
                if(descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    mConnected = false;
                    killBleClient(gatt);
                    if(callback != null) {
                        callback.onConnectionError(DeviceConnectionCallback.ERROR_MONITOR_CHARACTERISTIC);
                    }
                } else {
                    if(!gatt.writeDescriptor(descriptor)) {
                        mConnected = false;
                        killBleClient(gatt);
                        if(callback != null) {
                            callback.onConnectionError(DeviceConnectionCallback.ERROR_MONITOR_CHARACTERISTIC);
                        }
                    }
                }
            }
        } catch (NullPointerException ex) {}

    }

    /**
     * Pops one characteristic and disables its notifications locally and on the device. If the
     * write was queued and entries remain, onDescriptorWrite carries on. If this was the last
     * entry, the connection closes at once without waiting for that write's callback.
     */
    private void unregisterForUpdates(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristicsToWriteTo = mCharacteristicsToRegister.pop();

        try {
            if (gatt.setCharacteristicNotification(characteristicsToWriteTo, false)) {
                BluetoothGattDescriptor descriptor = characteristicsToWriteTo.getDescriptor(MbkProtocolUuids.CONFIGURATION_DESCRIPTOR);
                if (descriptor != null && descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                        if (gatt.writeDescriptor(descriptor)) {
                            if (mCharacteristicsToRegister.isEmpty()) {
                                forceDisconnect();
                            }
                            return;
                        }
                }
            }
            //Disabling the notification failed and nothing will call back, so close the connection now.
            forceDisconnect();
        } catch (NullPointerException ex) {}

    }

    /**
     * Writes a packet that is already built to the command characteristic and records command so
     * the result can be labelled. Returns true only when both setValue and the write request
     * succeed; the write outcome arrives in onCharacteristicWrite and the device result in
     * onCharacteristicChanged. Nothing is written when not connected or when the characteristic
     * was never found.
     */
    public boolean sendCommand(byte command, byte[] commandPacket) {
        Log.d(TAG, "sendCommand: " + command);
        boolean result = false;

        if(mConnected && (mGatt != null) && (mCommandCharacteristic != null)) {
            mLastCommand = command;
            result = mCommandCharacteristic.setValue(commandPacket);
            // Because &= does not short-circuit, writeCharacteristic is still called when setValue
            // returned false.
            result &= mGatt.writeCharacteristic(mCommandCharacteristic);
        } else {
            Log.d(TAG, "sendCommand: FAILED !");
        }

        return result;
    }

    private boolean clearBleCache(BluetoothGatt gatt) {
        Method method = null;
        try {
            method = gatt.getClass().getMethod("refresh");
        } catch (NoSuchMethodException| SecurityException e) {
            return false;
        }
        try {
            method.invoke(gatt);
        } catch (Exception e) {

        }

        return false;
    }


    /**
     * Checks only the system feature flag; it says nothing about whether Bluetooth is switched on.
     */
    public static boolean isBleAvailable(Context context) {
        return (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
    }

    /**
     * Returns false on a device with no Bluetooth adapter.
     */
    public static boolean isBleEnabled(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null) {
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Asks to read the random characteristic, and the value arrives in onCharacteristicRead.
     * Returns false when there is no client, no random characteristic, or the read could not be
     * queued.
     */
    public boolean readRandomUuidFromStarlink() {
        boolean ret_val = false;

        if (mGatt != null) {
            if (mRandomCharacteristic != null) {
                ret_val = mGatt.readCharacteristic(mRandomCharacteristic);
            }else {
                Log.d(TAG, "Can't ask for Random UUID, no RandomCharacteristic discovered");
            }
        }
        return ret_val;
    }

    /**
     * Closes mGatt at once without unsubscribing, and mGatt still refers to the closed client
     * afterward. Clearing setServiceTimeout means a CheckGotService that is still pending will act
     * when it runs.
     */
    public void forceDisconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
        }
        mConnected = false;
        setServiceTimeout = false;
    }

    /**
     * Kill the BLE connection with the given gatt
     * @param gatt - the client to kill
     */
    private void killBleClient(BluetoothGatt gatt) {
        // After close, this client delivers no further callbacks.
        gatt.disconnect();
        gatt.close();
    }

    /**
     * Kill all BLE connections
     * @param keepCurrent - whether or not to keep the current connection alive
     */
    public synchronized void killAllBleClients(boolean keepCurrent) {
        // With keepCurrent true, mGatt is skipped and the list is rebuilt to hold only it; with
        // false, every tracked client including mGatt is closed and the list is emptied.
        for (BluetoothGatt gatt: mGattList) {
            if (!(keepCurrent && gatt == mGatt)) {
                killBleClient(gatt);
            }
        }
        mGattList.clear();
        if (keepCurrent) {
            mGattList.add(mGatt);
        }
        // The link is marked down even when the current client is kept.
        mConnected = false;
        setServiceTimeout = false;
    }

}
