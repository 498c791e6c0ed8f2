package com.evlavo.mercedesbenskey.uiutils;

import android.content.Context;

/**
 * Holds only static helpers; final so it is never subclassed.
 */
public final class UserHelpUtils {

    private final static String FULL_SCREEN_EXTRA = "force_fullscreen";

    /**
     * Currently does nothing.
     *
     * @param context Activity context
     */
    public static void showYoutubeVideo(@SuppressWarnings("unused") Context context) {

    }
}
