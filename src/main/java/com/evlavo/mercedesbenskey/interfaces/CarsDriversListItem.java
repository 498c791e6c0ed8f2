/*
 * List entry that exposes an id, a car-or-driver type and two display strings.
 */
package com.evlavo.mercedesbenskey.interfaces;

public interface CarsDriversListItem {

    int TYPE_CAR = 0;
    int TYPE_DRIVER = 1;

    int getId();

    int getType();

    String getPrimaryString();

    String getSecondaryString();
}
