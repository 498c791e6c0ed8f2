/*
 * Receives connection state changes, a received random byte array and connection error codes from
 * the device link.
 */
package com.evlavo.mercedesbenskey.interfaces;

/**
 * Interface to handle connection communication
 */

public interface DeviceConnectionCallback {

    /**
     * Locally defined errors are negative, so they cannot clash with the positive GATT status
     * codes below.
     */
    int ERROR_DISCOVER_SERVICES = -1;
    int ERROR_NO_MBK_SERVICE = -2;
    int ERROR_NO_CHARACTERISTICS = -3;
    int ERROR_MONITOR_CHARACTERISTIC = -4;
    int ERROR_BAD_RANDOM = -5;

    //From GATT errors
    int ERROR_TIMEOUT = 8;
    int ERROR_TIMEOUT_LMP = 22;
    int ERROR_TOO_MANY_GATT_CONNECTIONS = 0x0101;
    int ERROR_DEVICE_NOT_REACHABLE = 0x0085;

    void onConnectionEvent(boolean state);

    void onRandomReceived(byte[] random);

    void onConnectionError(int error);
}
