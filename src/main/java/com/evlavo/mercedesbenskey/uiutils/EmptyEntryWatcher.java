/*
 * Keeps a submit button enabled only while every watched text field is non-empty and, when a
 * checkbox is given, that checkbox is ticked. The check runs after each text change in any field
 * this watcher is attached to. Views are held weakly so the watcher doesn't keep them alive.
 */
package com.evlavo.mercedesbenskey.uiutils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public class EmptyEntryWatcher implements TextWatcher {

    private WeakReference<Button> mSendBtn;
    private WeakReference<EditText>[] mFields;
    private WeakReference<CheckBox> mCheckbox;

    public EmptyEntryWatcher(Button sendBtn, CheckBox checkBox, EditText... args) {
        // At least one field is required; a null or empty field list is rejected at construction.
        if (args == null || args.length == 0) throw new InvalidParameterException("Must have valid fields array!");

        mSendBtn = new WeakReference<>(sendBtn);
        // A null checkbox leaves this reference null, which skips the checkbox condition in
        // afterTextChanged.
        if (checkBox != null) mCheckbox = new WeakReference<>(checkBox);

        mFields = new WeakReference[args.length];
        for (int i = 0; i < args.length; i++) {
            mFields[i] = new WeakReference<>(args[i]);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            boolean filledUp = true;
            for (WeakReference<EditText> field : mFields) {
                String content = field.get().getText().toString();
                // The first empty field decides the result, so the remaining fields are not read.
                if (content.isEmpty()) {
                    filledUp = false;
                    break;
                }
            }

            if (mCheckbox != null && filledUp) {
                filledUp = mCheckbox.get().isChecked();
            }

            // setEnabled is called only when the state actually changes.
            if (mSendBtn.get().isEnabled() != filledUp) {
                mSendBtn.get().setEnabled(filledUp);
            }
        } catch (NullPointerException ex) {
            // weakly referenced views may already be gone
        }
    }

}
