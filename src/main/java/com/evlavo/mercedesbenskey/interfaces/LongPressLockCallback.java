/*
 * Notifies the listener that a long-press lock action produced a result.
 */
package com.evlavo.mercedesbenskey.interfaces;

public interface LongPressLockCallback {

    void onLongPressLockResult();
}
