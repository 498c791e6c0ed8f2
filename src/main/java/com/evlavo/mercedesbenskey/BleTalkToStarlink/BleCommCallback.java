package com.evlavo.mercedesbenskey.BleTalkToStarlink;

/**
 * Reports of a BLEManager session with the car's BLE unit
 */
public interface BleCommCallback {
    /**
     * @param connected true when the GATT link came up, false when it went down
     */
    void onConnectionEvent(boolean connected);

    /**
     * @param errorId the step that failed (1 BT off, 2 bad MAC, 3 no permission, 4 connection,
     *                5 discovery, 7 descriptor write, 12 unexpected disconnection)
     * @param status  the GATT status, -1 when there is none
     */
    void onConnectionError(int errorId, int status);

    /**
     * The unit's random arrived: commands can be encrypted and sent
     */
    void onRandomReceived();

    /**
     * @param command the command sent (1 unlock, 2 lock, 3 status)
     * @param status  the status byte the unit notified
     */
    void onCommandResult(int command, int status);

    /**
     * @param command the command that could not be sent
     * @param error   the step that failed
     */
    void onCommandError(int command, int error);
}
