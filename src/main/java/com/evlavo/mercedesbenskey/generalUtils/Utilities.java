/*
 * Linear lookups of a car's position in the stored cars array, one by plate and one by unit
 * serial.
 */
package com.evlavo.mercedesbenskey.generalUtils;

import com.evlavo.mercedesbenskey.storageutils.CarData;

public class Utilities {

    private Utilities() {

    }

    /**
     * Plates are compared ignoring case. Like the code pad's default car, a plate that matches no
     * car gives index 0, so the result can index a non-empty array directly.
     */
    public static int getCarIndexByPlate(String plate, CarData[] cars) {
        if (plate != null && cars != null) {
            for (int i = 0; i < cars.length; i++) {
                // The first match wins, so duplicate plates give the lowest index; a null plate or
                // a null array also ends at 0.
                if (plate.equalsIgnoreCase(cars[i].getPlate())) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * The car whose unit has this serial; index 0 when none has it.
     */
    public static int getCarIndexBySerial(int serial, CarData[] cars) {
        if (cars != null) {
            for (int i = 0; i < cars.length; i++) {
                // An exact int match; as with plates, the first car with the serial wins.
                if (cars[i].getStarlinkSerial() == serial) {
                    return i;
                }
            }
        }
        return 0;
    }
}
