/*
 * Reports a device command's result status, or an error code from the ERROR_ constants.
 */
package com.evlavo.mercedesbenskey.interfaces;

public interface DeviceCommandCallback {

    int ERROR_SEND_COMMAND = 1;
    int ERROR_NO_DATA = 2;
    int ERROR_CHARACTERISTIC_READ = 3;

    int COMMAND_RESULT_LENGTH = 1;

    void onCommandResult(int command, int status);

    void onCommandError(int command, int error);
}
