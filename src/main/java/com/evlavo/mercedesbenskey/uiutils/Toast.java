/*
 * Wraps one shared platform Toast so repeated messages reuse a single toast, whose text and
 * duration are replaced on each show. get creates it lazily with empty text. makeText always
 * replaces both the shared toast and the instance that get returns.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("ShowToast")
@SuppressWarnings("ALL")
public class Toast {

    /**
     * Same values as the platform's LENGTH_SHORT and LENGTH_LONG, so they pass straight through to
     * setDuration.
     */
    public static final int LENGTH_SHORT = 0;
    public static final int LENGTH_LONG = 1;
    private static android.widget.Toast mToast;
    private static Toast instance;
    /**
     * Used by the show overloads that take no duration.
     */
    private final int DEFAULT_LENGTH = LENGTH_LONG;


    private Toast(android.widget.Toast toast) {
        mToast = toast;

        instance = this;
    }

    public static Toast get(Context context) {
        if (mToast == null) {
            return makeText(context, "", LENGTH_LONG);
        }

        return instance;

    }

    public static Toast makeText(Context context, String text, int length) {
        // The constructor stores the new platform toast in the shared static field and registers
        // itself as the instance that later get calls return.
        Toast instance = new Toast(android.widget.Toast.makeText(context, text, length));
        mToast.setText(text);
        mToast.setDuration(length);

        return instance;
    }

    public void show(String string) {
        mToast.setText(string);
        mToast.setDuration(DEFAULT_LENGTH);
        mToast.show();
    }

    public void show(String string, int duration) {
        mToast.setText(string);
        mToast.setDuration(duration);
        mToast.show();
    }

    public void show(int resource) {
        mToast.setText(resource);
        mToast.setDuration(DEFAULT_LENGTH);
        mToast.show();
    }

    public void show(int resource, int duration) {
        mToast.setText(resource);
        mToast.setDuration(duration);
        mToast.show();
    }

    @SuppressWarnings("unused")
    public void showInDebug(String string) {
    }

    @SuppressWarnings("unused")
    public void showInDebug(int resource) {
    }
}
