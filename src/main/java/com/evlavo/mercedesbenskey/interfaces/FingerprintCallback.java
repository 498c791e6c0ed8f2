package com.evlavo.mercedesbenskey.interfaces;

/**
 * Interface to handle Fingerprint authentication events
 */

public interface FingerprintCallback {

    void onSuccess();

    void onFailure();

    /**
     * Unlike onFailure, this carries an error code and its message.
     */
    void onError(int errorCode, CharSequence errString);
}
