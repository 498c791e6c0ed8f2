/*
 * Receives each device found during a scan and the scan's final outcome.
 */
package com.evlavo.mercedesbenskey.interfaces;

import java.util.UUID;

public interface DeviceScanCallback {

    boolean onDeviceFound(String address, String name, UUID[] uuids);

    void onScanComplete(boolean successful);
}
