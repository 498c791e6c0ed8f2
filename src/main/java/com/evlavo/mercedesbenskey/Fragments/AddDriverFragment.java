package com.evlavo.mercedesbenskey.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evlavo.mercedesbenskey.ActivationActivity;
import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.deviceutils.DeviceUtils;
import com.evlavo.mercedesbenskey.networkutils.NetworkCommTask;
import com.evlavo.mercedesbenskey.networkutils.NetworkRequestMaker;
import com.evlavo.mercedesbenskey.uiutils.EmptyEntryWatcher;

import java.util.ArrayList;

/**
 * Activation step that collects a secondary driver's first name, last name and phone number for
 * the plate passed in the "add_driver_selected_plate" argument, then sends them in a network task
 * bound to the host activity.
 */
public class AddDriverFragment extends Fragment implements View.OnClickListener
{
    // Members
    ActivationActivity mActivity; //CurrentActivity.
    private ImageButton mBackBtn; // Back Button.
    private ImageView mCarLogoImg; //Car Logo.
    private EditText mDriverFirstName; // Driver Name Field.
    private EditText mDriverLastName; // Driver Last Name Field.
    private EditText mDriverPhoneField; //Driver Phone Number Field.
    private TextView mPlateTextView; // Car Plate Number Field.
    private Button mSendDriverFormBtn; // Send Driver Form Button.
    private ProgressBar mDriverFormProgress; // Sending Driver Data Service Progress Bar.
    private ArrayList<String> plates = new ArrayList<>(); // Current Car Plates.

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mActivity = (ActivationActivity) getActivity(); // Get Activity
        Bundle args = getArguments(); // Get Fragment arguments
        // A missing or empty plate leaves plates empty, so the plate label keeps its layout text.
        String carPlateNumber = args.getString("add_driver_selected_plate"); // Get car plate from arguments
        if (carPlateNumber != null && !carPlateNumber.isEmpty())
        { // If we have car plate...
            this.plates.add(carPlateNumber); // Add to plates
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View mainLayout = inflater.inflate(R.layout.activation_step_5_add_driver, container, false); //Inflate Fragment Main Layout
        // The back button and car logo live in the host activity's layout, not in this fragment's,
        // so they are looked up on the activity.
        mBackBtn = mActivity.findViewById(R.id.back_btn_activation); // Get Back Button
        mCarLogoImg = mActivity.findViewById(R.id.car_logo_theme); // Get Car Logo.
        mPlateTextView = mainLayout.findViewById(R.id.plate_number_text); // Get Plate Text View
        mDriverPhoneField = mainLayout.findViewById(R.id.driver_phone_fixed_field_new); // Get Phone Field
        mDriverFirstName = mainLayout.findViewById(R.id.driver_first_name_entry_field_new); // Get First Name Field
        mDriverLastName = mainLayout.findViewById(R.id.driver_last_name_entry_field_new); // Get Last Name Field
        mSendDriverFormBtn = mainLayout.findViewById(R.id.send_driver_form_button_new); // Get Send Driver Form Button
        mDriverFormProgress = mainLayout.findViewById(R.id.driver_form_progress_bar_new); // Get Driver Sending Form Progress Bar
        fieldSetup(); // Set Fields
        // These statics are cleared each time the view is created, so values from an earlier form
        // do not carry over before the next send.
        newSecDriverName = "";
        newSecDriverLastName = "";
        newSecDriverPhone = "";
        if (!this.plates.isEmpty())
        { // If we have car plate...
            mPlateTextView.setText(this.plates.get(0)); // Set to text view.
        }

        mCarLogoImg.setVisibility(View.GONE); // Hide car logo button
        mBackBtn.setVisibility(View.VISIBLE); // Show back button
        mBackBtn.setOnClickListener((view) -> mActivity.onBackPressed()); // Set Back Button
        return mainLayout;
    }

    private void fieldSetup()
    {
        setupListeners(); // Set All Fields Listeners & Change Functionality.
    }

    private void setupListeners()
    {
        // One watcher instance is given the send button and registered on all three fields, so a
        // change in any field reaches the same watcher.
        EmptyEntryWatcher fieldWatcher = new EmptyEntryWatcher(
                mSendDriverFormBtn, null, mDriverPhoneField,
                mDriverFirstName, mDriverLastName
        );
        mDriverPhoneField.addTextChangedListener(fieldWatcher); // Text Watcher For All Fields.
        mDriverFirstName.addTextChangedListener(fieldWatcher); // Text Watcher For All Fields.
        mDriverLastName.addTextChangedListener(fieldWatcher); // Text Watcher For All Fields.
        mSendDriverFormBtn.setOnClickListener(this); // OnClick Listener For Add Driver Button.
        mDriverPhoneField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter arrives as both a key-down and a key-up event, and this runs for both.
                // Returning false leaves the event unconsumed so default handling still runs.
                // Clearing focusable takes focus off the field, and re-enabling
                // focusable-in-touch-mode lets a tap focus it again.
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // If the key is the "enter" button
                    // Hides soft keyboard:
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mDriverPhoneField.getWindowToken(), 0);
                    mDriverPhoneField.setFocusable(false);
                    mDriverPhoneField.setFocusableInTouchMode(true);
                    return false;
                }
                return false;
            }
        }); // Hide soft keyboard if 'Enter' pressed.
    }

    @Override
    public void onClick(View view) // Send driver form button click.
    {
        // Handle Button click event.
       if (mDriverPhoneField.getText().length()<9||mDriverPhoneField.getText().length()>13) { // If phone number format is invalid show appropriate error message via Toast
            Toast.makeText(getContext(), "נא הזן מספר טלפון חוקי.", Toast.LENGTH_SHORT).show();
            return; // Don't do anything else.
        }
        if (this.plates.isEmpty()) { // No car plate to add the driver to: nothing is sent.
            Toast.makeText(getContext(), R.string.add_driver_error_answer, Toast.LENGTH_SHORT).show();
            return;
        }
        // The request is always built for the first plate in the list.
        NetworkRequestMaker networkRequestMaker = new NetworkRequestMaker(this.plates.get(0), getContext()); // Create network request maker object.

        mDriverFormProgress.setVisibility(View.VISIBLE); // Show Driver Sending Form Progress Bar
        // Hiding the tapped button blocks a repeat tap while the request is pending, and the
        // progress bar takes its place.
        view.setVisibility(View.INVISIBLE); // Hide View
        view.postDelayed(new Runnable()
        { // Create delay of 500ms.
            @Override
            public void run() // What to do after delay defined above...
            {
                if (!isAdded()) return; // The screen was left within the delay: nothing is sent.
                // Set Temporary Details.
                newSecDriverName = mDriverFirstName.getText().toString();
                newSecDriverLastName = mDriverLastName.getText().toString();
                newSecDriverPhone = mDriverPhoneField.getText().toString();
                NetworkCommTask netTask = new NetworkCommTask(networkRequestMaker.makeAddSecondaryDriverRequest(
                        DeviceUtils.getDeviceUUID(getContext()), mDriverPhoneField.getText().toString(),
                        mDriverFirstName.getText().toString(), mDriverLastName.getText().toString()
                ), mActivity); // Create network task.
                netTask.execute(); // Execute.
            }
        }, 500); // Delay of 500 ms
    }

    // Public members
    public static String newSecDriverName; // Temporary String for first name of the new secondary driver.
    public static String newSecDriverLastName; // Temporary String for Last name of the new secondary driver.
    public static String newSecDriverPhone; // Temporary String for phone number of the new secondary driver.
}
