/*
 * Builds and shows simple one-button alert dialogs. Each get call returns a new helper that wraps
 * its own AlertDialog.Builder, optionally with an inflated layout as the dialog body.
 * setCancelable returns the helper so it can be chained before one of the show methods. Each show
 * method sets the title, message and a neutral button, then creates and shows the dialog.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogHelper {

    private static DialogHelper mInstance;
    private AlertDialog.Builder mBuilder;

    private DialogHelper(Context context) {
        mBuilder = new AlertDialog.Builder(context);
    }

    /**
     * The layout is inflated with no parent, and the builder uses it as the dialog's content view.
     */
    private DialogHelper(Context context, int viewLayoutId) {
        mBuilder = new AlertDialog.Builder(context);
        mBuilder.setView(View.inflate(context, viewLayoutId, null));
    }

    /**
     * No instance is reused; each call wraps a fresh builder bound to the given context.
     */
    public static DialogHelper get(Context context) {
        return new DialogHelper(context);
    }

    public static DialogHelper get(Context context, int layoutId) {
        return new DialogHelper(context, layoutId);
    }

    public void show(String title, String message, String btnTtl) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setNeutralButton(btnTtl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    public void show(int title, int message, int btnTtl) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setNeutralButton(btnTtl, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    /**
     * The caller's listener replaces the dismiss-only handler that the other two show methods
     * install.
     */
    public void show(int title, int message, int btnTtl, DialogInterface.OnClickListener btnClick) {
        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setNeutralButton(btnTtl, btnClick);
        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    /**
     * Must be called before show, because show creates the dialog from the builder's current
     * settings.
     */
    public DialogHelper setCancelable(boolean cancelable) {
        mBuilder.setCancelable(cancelable);

        return this;
    }

}
