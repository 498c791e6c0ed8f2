package com.evlavo.mercedesbenskey.BleTalkToStarlink;

import java.util.UUID;

/**
 * GATT identifiers of the car unit's service
 */
public class MbkProtocolUuids {
    // the unit's service
    public static final UUID SERVICE_UUID = UUID.fromString("6d624b00-3c1e-4a8b-9f52-0e7a1c5d2b40");
    // the phone writes the encrypted command packet here
    public static final UUID SEND_COMMAND_UUID = UUID.fromString("6d624b01-3c1e-4a8b-9f52-0e7a1c5d2b40");
    // the unit notifies the one-byte command status here
    public static final UUID GET_RESULT_UUID = UUID.fromString("6d624b02-3c1e-4a8b-9f52-0e7a1c5d2b40");
    // the unit notifies its 16-byte random here
    public static final UUID RANDOM_NUMBER_UUID = UUID.fromString("6d624b03-3c1e-4a8b-9f52-0e7a1c5d2b40");
    // the standard client characteristic configuration descriptor (0x2902)
    public static final UUID CONFIGURATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
