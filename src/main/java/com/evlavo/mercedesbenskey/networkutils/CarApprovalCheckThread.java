/*
 * Polls a server in the background until each listed car's owner-approval status is settled. run()
 * takes plates from a queue in turn, and getApprovalStatusFromServer sends one HTTPS POST per
 * plate and stores the reply text in mCurrentData. handleServerResponse then parses that text and
 * tells the callback. Plates with no usable answer go back to the end of the queue, and the loop
 * sleeps five seconds after every request. The loop stops when the queue empties, when quitRunning
 * is called, or when a reply arrives after the callback object has been garbage collected.
 */
package com.evlavo.mercedesbenskey.networkutils;

import android.content.Context;
import android.util.Log;

import com.evlavo.mercedesbenskey.datautils.OwnerApprovalParser;
import com.evlavo.mercedesbenskey.datautils.ParserResults;
import com.evlavo.mercedesbenskey.datautils.RegistrationCheckParser;
import com.evlavo.mercedesbenskey.interfaces.CarApprovalCallback;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public class CarApprovalCheckThread extends Thread {

    private static final String TAG = "CarApprovalCheckThread";

    /**
     * Delay in milliseconds after each request; with three queued plates, each one is asked about
     * roughly every fifteen seconds plus request time.
     */
    private static final int SERVER_REQUEST_INTERVAL = 5000;
    private static final int READ_BUFFER_SIZE = 2048;

    /**
     * Cleared by quitRunning, which may run on another thread, so it is atomic; mCars and
     * mCurrentData are touched only inside run after construction.
     */
    private final AtomicBoolean mContinue = new AtomicBoolean(true);
    private final WeakReference<CarApprovalCallback> mCallback;
    private final LinkedList<String> mCars;
    private final String mPhoneNumber;
    private final Context mContext;
    /**
     * Raw reply from the latest HTTP 200 response, set by getApprovalStatusFromServer and read
     * right after by handleServerResponse.
     */
    private String mCurrentData;

    public CarApprovalCheckThread(CarApprovalCallback callback, String[] cars, String phoneNumber, Context context) {
        //Keep a weak reference to the callback, so we can avoid memory leaks
        mCallback = new WeakReference<>(callback);
        mPhoneNumber = phoneNumber;
        mContext = context;

        // Plates are copied into a queue owned by this thread, so later changes to the caller's
        // array do not affect polling.
        mCars = new LinkedList<>();
        for (String s : cars) {
            mCars.add(s);
        }
    }

    @Override
    public void run() {

        String currentCar;

        // The flag is checked once per round, so quitRunning takes effect only after the current
        // request and pause finish.
        while (mContinue.get()) {

            if (mCars.isEmpty()) {
                break;
            }

            // The head plate is taken and appended to the tail again unless settled, giving
            // round-robin order over the unsettled plates.
            currentCar = mCars.remove();
            // Cars whose status could not be fetched are queued again
            boolean removeCar = false;

            int result = getApprovalStatusFromServer(currentCar);

            if (result == ServerCommResultCallback.STATUS_SUCCESS) {
                // A car leaves the queue once its status is decided; one still waiting or with an
                // unreadable answer is asked about again.
                removeCar = handleServerResponse(currentCar);
            }

            if (!removeCar) {
                mCars.add(currentCar);
            }

            // An interrupt only cuts this pause short; it does not end the loop, which needs
            // quitRunning or an empty queue.
            try {
                sleep(SERVER_REQUEST_INTERVAL);
            } catch (InterruptedException e) {
                //Nothing to do here
            }
        }

        // Clears the flag when the loop ended because the queue emptied, so the flag reads false
        // whenever run returns.
        if (!mContinue.get() || mCars.isEmpty()) {
            quitRunning();
        }
    }

    /**
     *
     * @param car - car to check
     */
    private int getApprovalStatusFromServer(String car) {

        // Builds the owner-approval check for this plate and phone number; its URL and form query
        // are then sent by POST.
        NetworkRequest request = new NetworkRequestMaker(car, mContext)
                .makeCheckOwnerApprovalRequest(mPhoneNumber);

        URL url;

        try {
            url = new URL(request.getUrl());
        } catch (MalformedURLException e) {
            return ServerCommResultCallback.STATUS_PARAM_ERROR;
        }

        // Starts as no-network, so any I/O failure below returns that status.
        int result = ServerCommResultCallback.STATUS_NO_NETWORK;
        HttpsURLConnection connection = null;

        try {
            connection = (HttpsURLConnection)url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            // The form-encoded query is written as the POST body.
            writer.write(request.getQuery());
            writer.flush();
            writer.close();
            outputStream.close();

        } catch (IOException e) {
            if (connection != null) connection.disconnect();
            return result;
        }

        try {
            // Only HTTP 200 counts as success and has its body read; any other code is a server
            // error and leaves mCurrentData unchanged.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(READ_BUFFER_SIZE);

                int numBytes;

                // read returns -1 at end of stream, which ends the loop.
                while ((numBytes = inputStream.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, numBytes);
                }

                mCurrentData = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                Log.d(TAG, "getApprovalStatusFromServer: "+mCurrentData);
                result = ServerCommResultCallback.STATUS_SUCCESS;
            } else {
                result = ServerCommResultCallback.STATUS_SERVER_ERROR;
            }
        } catch (IOException e) {
            //Nothing to do here
        }

        connection.disconnect();

        return result;
    }

    /**
     *
     * @param car - plate number to report
     * @return - true if the car should be removed from the list
     */
    private boolean handleServerResponse(String car) {

        // Parses the stored reply; the status and platform id are used only when the parser
        // reports RESULT_OK.
        OwnerApprovalParser parser = new OwnerApprovalParser(mCurrentData);
        parser.parse();

        CarApprovalCallback callback = mCallback.get();
        if (callback == null) {
            // the screen that asked is gone, so there is no one left to tell
            quitRunning();
            // Returning false puts the plate back, but the cleared flag ends the loop after the
            // pause.
            return false;
        }

        if (parser.getResult() == ParserResults.RESULT_OK) {
            int status = parser.getStatus();

            switch (status) {

                case RegistrationCheckParser.USER_UNKNOWN_DRIVER:
                    // Status 0 reports isWaiting false, while 1 and 2 report true. Other statuses
                    // and parse failures produce no callback, and the car stays in the queue.
                    callback.onCarApprovalResult(false, car, parser.getPlatformId(),status);
                    return true;

                case RegistrationCheckParser.USER_CAR_OWNER:
                    callback.onCarApprovalResult(true, car, parser.getPlatformId(),status);
                    return true;

                case RegistrationCheckParser.USER_REGISTERED_DRIVER:
                    callback.onCarApprovalResult(true, car, parser.getPlatformId(),status);
                    return true;

                default:
                    break;

            }
        }

        return false;
    }

    /**
     * Can be called from any thread; the loop exits at its next check, after at most one pending
     * request and one five-second pause.
     */
    public void quitRunning() {
        mContinue.set(false);
    }
}
