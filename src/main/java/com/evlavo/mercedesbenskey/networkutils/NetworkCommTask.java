/*
 * Runs one HTTPS POST request on a shared background thread pool and reports the outcome on the
 * main thread. execute() shows an optional indicator view and hands doInBackground to the pool.
 * doInBackground sends either the request body or the form query and reads the reply into mData.
 * onPostExecute then hides the indicator and passes the status, request code and reply to the
 * callback. Request and reply details, including headers and error bodies on failure, are written
 * to the app log. mData is written on the worker thread and read on the main thread only after the
 * result is posted.
 */
package com.evlavo.mercedesbenskey.networkutils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.evlavo.mercedesbenskey.MyApp;
import com.evlavo.mercedesbenskey.interfaces.ServerCommResultCallback;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class NetworkCommTask {

    private static final String TAG = "NetworkCommTask";

    private static final int READ_BUFFER_SIZE = 2048;

    /**
     * Cached pool shared by every task: idle threads are reused and new ones are created when all
     * are busy, so tasks run side by side rather than queueing.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    /**
     * Posts UI work to the main looper, whichever thread created the task.
     */
    private final Handler mMainHandler;

    private final NetworkRequest mRequest;
    private final ServerCommResultCallback mCallback;
    private View mIndicator;
    /**
     * Reply text from an HTTP 200 response; it stays null when the request failed and is handed to
     * the callback as is.
     */
    private String mData;

    public NetworkCommTask (NetworkRequest request, ServerCommResultCallback callback) {

        // A null request is rejected at once; a null callback is allowed and only logged when the
        // result arrives.
        if (request == null) {
            throw new InvalidParameterException("Must have a request!");
        }

        mRequest = request;
        mCallback = callback;

        // Handler bound to the main looper
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Optional view shown while the request runs and hidden when it finishes; returns this so it
     * can be chained before execute.
     */
    public NetworkCommTask setIndicator(View indicator) {
        mIndicator = indicator;
        return this;
    }


    /**
     * The indicator is shown through the main handler, so execute can be called from any thread,
     * and the result is posted back the same way.
     */
    public void execute() {
        if (mIndicator != null) {
            mMainHandler.post(() -> mIndicator.setVisibility(View.VISIBLE));
        }

        sExecutor.execute(() -> {
            // Run on background thread
            Integer result = doInBackground();

            // Switch back to main thread for UI updates
            mMainHandler.post(() -> onPostExecute(result));
        });
    }


    /**
     * Returns one of the ServerCommResultCallback statuses: param error for a bad URL, no-network
     * for any I/O failure, server error for a non-200 code and success for 200.
     */
    private Integer doInBackground() {

        URL url;

        try {
            url = new URL(mRequest.getUrl());
        } catch (MalformedURLException e) {
            MyApp.addLog(TAG, "Invalid URL: " + mRequest.getUrl());
            return ServerCommResultCallback.STATUS_PARAM_ERROR;
        }

        int result;
        HttpsURLConnection connection = null;

        try {
            connection = (HttpsURLConnection) url.openConnection();
            // Set the request method explicitly
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);

            // Determine if we're sending the body or the query
            String postData;
            // A non-empty body takes priority, and the query is used only when no body was set;
            // NetworkRequest keeps both as empty strings by default, so neither is null here.
            if (!mRequest.getBody().isEmpty()) {
                // Body request
                postData = mRequest.getBody();
            } else {
                // Form data request
                postData = mRequest.getQuery();
            }

            // Log the request details
            MyApp.addLog(TAG, "Request URL: " + mRequest.getUrl());
            MyApp.addLog(TAG, "Post Data length: " + postData.length());

            // With neither body nor query set, nothing is written to the output stream.
            if (!postData.isEmpty()) {

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));

                writer.write(postData);
                writer.flush();
                writer.close();
                outputStream.close();
            }

        // Make the connection
        connection.connect();
        // Default kept if reading the response throws before a status is set.
        result = ServerCommResultCallback.STATUS_NO_NETWORK;

        // Wrap the network operations that might throw IOException separately
        try {
            int responseCode = connection.getResponseCode();
            MyApp.addLog(TAG, "Response code: " + responseCode);

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(READ_BUFFER_SIZE);

                int numBytes;
                // The loop ends when read returns -1 at end of stream.
                while ((numBytes = inputStream.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, numBytes);
                }

                mData = byteArrayOutputStream.toString("UTF-8");
                // Log the response
                MyApp.addLog(TAG, "Response data: " + mData);
                result = ServerCommResultCallback.STATUS_SUCCESS;
            } else {
                // Server error - log additional details
                MyApp.addLog(TAG, "HTTP Error: " + responseCode);
                MyApp.addLog(TAG, "Response Message: " + connection.getResponseMessage());

                // Log the headers
                for (String header : connection.getHeaderFields().keySet()) {
                    // The status line is stored under a null key in the header map, so it is
                    // skipped here.
                    if (header != null) {
                        MyApp.addLog(TAG, "Response Header - " + header + ": " + connection.getHeaderField(header));
                    }
                }

                // Try to read error stream
                InputStream errorStream = connection.getErrorStream();
                // The server's error body is only logged, never passed to the callback, and mData
                // is not set on this path.
                if (errorStream != null) {
                    ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int numBytes;
                    while ((numBytes = errorStream.read(buffer)) != -1) {
                        errorBuffer.write(buffer, 0, numBytes);
                    }
                    String errorResponse = errorBuffer.toString("UTF-8");
                    MyApp.addLog(TAG, "Error response: " + errorResponse);
                }

                result = ServerCommResultCallback.STATUS_SERVER_ERROR;
            }
        } catch (IOException e) {
            // A read failure is logged and the request still counts as no-network; the connection
            // is closed after the outer try.
            MyApp.addLog(TAG, "Network error during response reading: " + e.getMessage());
        }
    } catch (IOException e) {

        // Failures opening the connection or writing the body end up here, before any response
        // code is read.
        MyApp.addLog(TAG, "Network error during request setup: " + e.getMessage());
        // A failure before the response is read still releases the connection.
        if (connection != null) connection.disconnect();
        return ServerCommResultCallback.STATUS_NO_NETWORK;
    }

    // Reached after a success, after an error response, and after an inner read failure.
    connection.disconnect();
        return result;
}

    /**
     * Runs on the main thread; any exception from the indicator or the callback is caught and
     * logged rather than propagated.
     */
    private void onPostExecute(Integer result) {
        try {
            if (mIndicator != null) {
                mIndicator.setVisibility(View.GONE);
            }

            if (mCallback != null) {
                MyApp.addLog(TAG, "Calling callback with status: " + result);
                mCallback.onServerCommResult(result, mRequest.getCode(), mData);
            } else {
                MyApp.addLog(TAG, "Callback is null, cannot notify result");
            }
        } catch (Exception e) {
            MyApp.addLog(TAG, "Error in onPostExecute: " + e.getMessage());
        }
    }
}
