/*
 * UI and version helpers: edge-to-edge padding taken from the window insets, the app's version
 * name with a build-time fallback, and the Android release string.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.evlavo.mercedesbenskey.BuildConfig;

public class Utils {

    private Utils() {

    }

    /**
     * Keeps the screen's content out from under the status bar, the navigation bar and a display
     * cutout when the window is drawn edge to edge: the bars' sizes are added to the view's own
     * padding each time the insets change.
     */
    public static void fixViewEdgesInScreen(View view) {
        // The starting padding is read once, outside the listener, so repeated inset passes add
        // the bars to the original padding instead of piling up; e.g. padding 16 with a 24 px
        // status bar stays at a top padding of 40 however often insets arrive.
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            // CONSUMED stops the insets from reaching child views, so they don't add the same
            // padding a second time.
            return WindowInsetsCompat.CONSUMED;
        });
        // Asks for a pass now, so a view that is already attached gets padded without waiting for
        // the next change.
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * The installed version name, e.g. "3.4.0"; the built one when the package manager has none.
     */
    public static String getAppVersion(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The Android release, e.g. "14".
     */
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
