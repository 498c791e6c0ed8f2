/*
 * Receives one car's approval outcome: waiting flag, plate, platform id and status.
 */
package com.evlavo.mercedesbenskey.interfaces;

public interface CarApprovalCallback {

    void onCarApprovalResult(boolean isWaiting, String plateNumber, int platformId, int status);
}
