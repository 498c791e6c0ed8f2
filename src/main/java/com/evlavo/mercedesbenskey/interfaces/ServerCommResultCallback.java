/*
 * Delivers a server request's status, its request code and the response text.
 */
package com.evlavo.mercedesbenskey.interfaces;

import com.evlavo.mercedesbenskey.networkutils.NetworkRequestCodes;

public interface ServerCommResultCallback {

    /**
     * Statuses returned by NetworkCommTask and CarApprovalCheckThread; success is zero.
     */
    int STATUS_SUCCESS = 0;
    int STATUS_NO_NETWORK = 1;
    int STATUS_SERVER_ERROR = 2;
    int STATUS_PARAM_ERROR = 3;
    int STATUS_BAD_CREDENTIALS = 4;

    void onServerCommResult(int status, NetworkRequestCodes requestCode, String result);
}
