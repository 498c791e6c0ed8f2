/*
 * Sends one log event to a remote HTTP endpoint as a JSON POST, without blocking the caller. log
 * hands its fields to sendLogToServer, which builds a JSON body holding them plus a fixed password
 * field. It then passes the body to a one-task executor, which calls postRequest. postRequest
 * enqueues the request on OkHttp, so the outcome arrives later in a callback that only writes
 * debug logs. The caller never learns whether delivery worked.
 */
package com.evlavo.remotelogger;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteLogger {

    public static boolean isRemoteLoggingEnabled = false;
    /**
     * Values meant for the logLevel argument; the string is sent unchanged as event_type.
     */
    public static final String REMOTE_LOGGER_TYPE_INFO = "info";
    public static final String REMOTE_LOGGER_TYPE_ERROR = "error";
    private static final String TAG = "RemoteLogger";

    private static final String SERVICE_URL = "https://remote-log.example/debug/log.php";

    /**
     * Sent in every request body under the "password" key.
     */
    private static final String PASS = "REMOTE_LOGGER_PASSWORD";

    /**
     * Returns as soon as the post is scheduled, before any network work, and reports no outcome.
     */
    public static void log(String appName, String deviceToken, String deviceModel, String osVersion, String appVersion, String logLevel, String msg){
        sendLogToServer(appName, deviceToken, deviceModel, osVersion, appVersion, logLevel, msg);
    }

    private static void sendLogToServer(String appName, String deviceToken,String deviceModel,String osVersion,
                                        String appVersion, String logLevel, String msg) {

        MediaType MEDIA_TYPE = MediaType.get("application/json");
        JSONObject reqBody = new JSONObject();
        try {
            // A null argument leaves its key out of the JSON instead of failing.
            reqBody.put("app", appName);
            reqBody.put("password", PASS);
            reqBody.put("uuid", deviceToken);
            reqBody.put("device_model", deviceModel);
            reqBody.put("os_version", osVersion);
            reqBody.put("app_version", appVersion);
            reqBody.put("event_type", logLevel);
            reqBody.put("event", msg);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // String.valueOf calls toString, which gives the compact JSON text.
        RequestBody body = RequestBody.create(String.valueOf(reqBody), MEDIA_TYPE);

        // Post off the caller's thread; the executor's thread ends once the post is handed on
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                postRequest(body);
            } catch (IOException e) {
                // Anything thrown here surfaces on the executor's thread, never to the caller of
                // log.
                throw new RuntimeException(e);
            }
        });
        // shutdown still runs the task already submitted but accepts no more.
        executor.shutdown();
    }

    private static void postRequest(RequestBody body) throws IOException {
        Request request = new Request.Builder()
                .url(SERVICE_URL)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        // A fresh client per event, so separate log calls share no connection pool.
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are only written to the debug log, and nothing is retried.
                Log.d(TAG,"Remote Logging Failed with error: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                JSONObject resp = null;
                try {
                    // string() reads the whole body and closes it.
                    resp = new JSONObject(response.body().string());
                    // Success needs a top-level "status" equal to "ok". A missing "status" or a
                    // non-JSON body throws JSONException, which is logged as a failure.
                    if(resp.get("status").equals("ok")) {
                        Log.d(TAG,"Remote Logging Success");
                    } else {
                        Log.d(TAG,"Remote Logging Failed");
                    }
                } catch (JSONException e) {
                    Log.d(TAG,"Remote Logging Failed with error: " + e);
                }
            }
        });
    }
}
