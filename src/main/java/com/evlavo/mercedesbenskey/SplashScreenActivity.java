/*
 * Shows a splash screen while ServiceUrlManager loads the service URLs, then opens CodePadActivity
 * or shows an error. On success it waits 1000 ms, launches CodePadActivity through a PendingIntent
 * and finishes itself. On failure it logs the error and shows a dialog that can't be cancelled,
 * whose Close button finishes the activity.
 */
package com.evlavo.mercedesbenskey;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.evlavo.mercedesbenskey.networkutils.ServiceUrlManager;
import com.evlavo.mercedesbenskey.uiutils.DialogHelper;

public class SplashScreenActivity extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        ServiceUrlManager.getInstance(this).initialize(new ServiceUrlManager.ServiceUrlCallback() {
            @Override
            public void onSuccess() {
                MyApp.addLog(TAG, "Service URLs initialized successfully");
                // Post the navigation with a delay
                new Handler().postDelayed(() -> {
                    // Create an Intent to navigate to the CodePadActivity
                    Intent intent = new Intent(getApplicationContext(), CodePadActivity.class);

                    PendingIntent pendingIntent;
                    // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE
                    // is added only there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        pendingIntent = PendingIntent.getActivity(
                                getApplicationContext(),
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        pendingIntent = PendingIntent.getActivity(
                                getApplicationContext(),
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    try {
                        // A cancelled PendingIntent is rethrown unchecked, which crashes the app
                        // instead of leaving it on the splash screen.
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        throw new RuntimeException(e);
                    }

                    // Finish the current activity to remove it from the history stack
                    finish();
                }, 1000);
            }

            @Override
            public void onError(String errorMessage) {
                // The dialog below is posted with runOnUiThread, so it works whatever thread calls
                // onError.
                MyApp.addLog(TAG, "Failed to initialize service URLs: " + errorMessage);
                // Run on UI thread
                runOnUiThread(() -> {
                    // Skips the dialog if the activity is already finishing or destroyed, since a
                    // dialog can't be shown on such a window.
                    if (!isFinishing() && !isDestroyed()) {
                        try {
                            DialogHelper.get(SplashScreenActivity.this)
                                    .setCancelable(false)
                                    .show(R.string.network_error_server_error_ttl,
                                            R.string.network_error_server_error_body,
                                            R.string.close,
                                            (dialog, which) -> {
                                                dialog.dismiss();
                                                finish();
                                            });
                        } catch (Exception e) {
                            // If the dialog can't be shown, the screen still closes.
                            MyApp.addLog(TAG, "Failed to show error dialog: " + e.getMessage());
                            finish();
                        }
                    }
                });
            }
        });
    }

}
