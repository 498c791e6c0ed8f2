package com.evlavo.mercedesbenskey.Fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evlavo.mercedesbenskey.CodePadActivity;
import com.evlavo.mercedesbenskey.R;
import com.evlavo.mercedesbenskey.storageutils.CarData;
import com.evlavo.mercedesbenskey.uiutils.DialogHelper;

import java.security.InvalidParameterException;

/**
 * Changes a 4-digit PIN on a five-key pad (digits 1–5) in three stages: old code, new code, then
 * confirmation of the new code. When the confirmation matches, both codes are handed to the host
 * activity.
 */
public class ChangePinCodeFragment extends Fragment implements View.OnClickListener {
    private final long ANIM_DURATION = 100;
    final float ANIM_ALPHA = 0.4f;
    private CarData currentCar; // Holds current car
    private CodePadActivity mActivity;
    private TextView codePadPlateText;
    private ImageView mAsteriskFirst; // Four Asterisks Images.
    private ImageView mAsteriskSecond; // Four Asterisks Images.
    private ImageView mAsteriskThird; // Four Asterisks Images.
    private ImageView mAsteriskFourth; // Four Asterisks Images.
    private ImageView mCodeLineImg; // { _ _ _ _ } Image.
    private TextView changeCodeInsText; // Instructions Text View: [Enter new pin code...]
    private TextView changeCodeTextView; // Instructions Text View: [Loading...]
    private ImageButton mBackBtn; // Back Button.
    /**
     * Static, so it can be read outside this instance. It is set to true once the confirmation
     * matches and is never reset in this class.
     */
    public static boolean isLoading; // True when pin code change is actually executing (loading screen).
    private String oldCode; // Old Pin Code
    private String newPinCode; // New Pin Code

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by CodePadActivity, or the cast fails. It refuses to start
        // when the activity has no current car.
        mActivity = (CodePadActivity)getActivity(); // Get current activity
        currentCar = mActivity.getCurrentCar(); // Get current car
        if (currentCar == null)
        { // If we don't have car data...
            throw new InvalidParameterException("Must have valid car data to launch ChangePinCodeFragment!");
        }
        mPinCode = new StringBuilder(); // Create new StringBuilder
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(R.layout.fragment_change_pin_code, container, false); //Inflate Fragment Main Layout
        codePadPlateText = mainLayout.findViewById(R.id.change_code_plate_text); // Get Plate
        codePadPlateText.setText(currentCar.getPlate()); // Set text Field
        changeCodeInsText = mainLayout.findViewById(R.id.change_code_ins_text); // Get Instructions
        changeCodeInsText.setText(getString(R.string.old_pin_code)); // Set text.
        changeCodeTextView = mainLayout.findViewById(R.id.change_code_text_view); // Get Loading Text
        changeCodeTextView.setText(getString(R.string.change_pin_code_loading_msg)); // Set Text
        mAsteriskFirst = mainLayout.findViewById(R.id.asterisk_first_change); // Get First Asterisk
        mAsteriskSecond = mainLayout.findViewById(R.id.asterisk_second_change); // Get Second Asterisk
        mAsteriskThird = mainLayout.findViewById(R.id.asterisk_third_change); // Get Third Asterisk.
        mAsteriskFourth = mainLayout.findViewById(R.id.asterisk_fourth_change); // Get Fourth Asterisk.
        mCodeLineImg = mainLayout.findViewById(R.id.code_line_img_change); // Get { _ _ _ _ } Image View
        mBackBtn = mainLayout.findViewById(R.id.back_btn); // Get Top Back Button
        initBackBtn(); // Set Back Button
        setListeners(mainLayout); // Set all listeners
        return mainLayout;
    }
    private void initBackBtn()
    {
        if (this.mBackBtn != null)
        { // If back button is valid...
            this.mBackBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }
    }

    private void onBackPressed()
    { // When user presses back button...
        if (this.mActivity != null)
        { // If activity is valid...
            this.mActivity.onBackPressed(); // Inform activity that back pressed.
        }
    }

    private void setListeners(View mainLayout)
    {
        mainLayout.findViewById(R.id.code_digit_1_btn_new).setOnClickListener(this);
        mainLayout.findViewById(R.id.code_digit_2_btn_new).setOnClickListener(this);
        mainLayout.findViewById(R.id.code_digit_3_btn_new).setOnClickListener(this);
        mainLayout.findViewById(R.id.code_digit_4_btn_new).setOnClickListener(this);
        mainLayout.findViewById(R.id.code_digit_5_btn_new).setOnClickListener(this);
        mainLayout.findViewById(R.id.code_digit_asterisk_btn_new).setOnClickListener(this);
    }

    /**
     * Holds at most four digits and is cleared after each stage and on the asterisk key.
     */
    private StringBuilder mPinCode; // Digits entered so far

    private void resetViews(View view)
    {
        view.findViewById(R.id.code_digit_1_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_1_btn_new).setAlpha(1f); //Reset
        view.findViewById(R.id.code_digit_2_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_2_btn_new).setAlpha(1f); //Reset
        view.findViewById(R.id.code_digit_3_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_3_btn_new).setAlpha(1f); //Reset
        view.findViewById(R.id.code_digit_4_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_4_btn_new).setAlpha(1f); //Reset
        view.findViewById(R.id.code_digit_5_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_5_btn_new).setAlpha(1f); //Reset
        view.findViewById(R.id.code_digit_asterisk_btn_new).setEnabled(true);
        view.findViewById(R.id.code_digit_asterisk_btn_new).setAlpha(1f); //Reset
    }

    /**
     * A length outside 0–4 leaves the asterisks unchanged.
     */
    private void asterisksManager(int pinCodeLength) // Which asterisks to show.
    {
        switch (pinCodeLength)
        {
            case 1: // One digit entered
                mAsteriskFirst.setVisibility(View.VISIBLE); // visible
                mAsteriskSecond.setVisibility(View.INVISIBLE); // invisible
                mAsteriskThird.setVisibility(View.INVISIBLE); // invisible
                mAsteriskFourth.setVisibility(View.INVISIBLE); // invisible
                break;
            case 2: // Two digits entered
                mAsteriskFirst.setVisibility(View.VISIBLE); // visible
                mAsteriskSecond.setVisibility(View.VISIBLE); // visible
                mAsteriskThird.setVisibility(View.INVISIBLE); // invisible
                mAsteriskFourth.setVisibility(View.INVISIBLE); // invisible
                break;
            case 3: // Three digits entered
                mAsteriskFirst.setVisibility(View.VISIBLE); // visible
                mAsteriskSecond.setVisibility(View.VISIBLE); // visible
                mAsteriskThird.setVisibility(View.VISIBLE); // visible
                mAsteriskFourth.setVisibility(View.INVISIBLE); // invisible
                break;
            case 4: // Four digits entered
                mAsteriskFirst.setVisibility(View.VISIBLE); // visible
                mAsteriskSecond.setVisibility(View.VISIBLE); // visible
                mAsteriskThird.setVisibility(View.VISIBLE); // visible
                mAsteriskFourth.setVisibility(View.VISIBLE); // visible
                break;
            case 0: // #NONE
                mAsteriskFirst.setVisibility(View.INVISIBLE); // invisible
                mAsteriskSecond.setVisibility(View.INVISIBLE); // invisible
                mAsteriskThird.setVisibility(View.INVISIBLE); // invisible
                mAsteriskFourth.setVisibility(View.INVISIBLE); // invisible
                break;
        }
    }

    private void startSlideAnim()
    {
        // Slide the digits pad out to the left, then back in from the right.
        final View view = getView();
        if (view == null) return;
        final View codePadDigitsTable = view.findViewById(R.id.code_pad_dgitis_table);

        // Slides the pad 700 px left while fading it out. After ANIM_DURATION it jumps to +700 px
        // and slides back to 0, so the pad appears to leave left and re-enter from the right
        // between stages.
        codePadDigitsTable.animate().translationXBy(-700).alpha(0).setDuration(ANIM_DURATION).start();
        view.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                codePadDigitsTable.setTranslationX(700);
                codePadDigitsTable.animate().translationX(0).alpha(1).setDuration(ANIM_DURATION).start();
            }
        }, ANIM_DURATION);
    }
    @Override
    public void onClick(View view)
    {
        String currentDigit = (String)view.getTag();
        // Starts PlayTask on the thread pool for every key press, both digits and the asterisk.
        new CodePadActivity.PlayTask(0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Digit keys carry their digit as a string tag "1" to "5". Any other view, including an
        // untagged one, is handled as the asterisk (clear) key.
        if (currentDigit != null && "12345".contains(currentDigit))
        { // If we have digit press...
            mPinCode.append(currentDigit); // Add current digit to pin code
            handleChangePinCode();
            return;
        }
        // It's asterisk click...
        View fragView = getView(); // Get fragment view
        if (fragView == null) return; // No view, exit.
        asterisksManager(0); // Hide all asterisks
        mPinCode.setLength(0); // Clear entered digits
        // Reset Digits pad
        resetViews(fragView);
    }
    private void handleChangePinCode()
    {
        final View view = getView(); // Get fragment view
        if (view == null) return; // Exit if we don't have view.
        int currLength = mPinCode.length(); // Get length of pin code
        // Handle Asterisks:
        asterisksManager(currLength); // Update asterisks visibility
        // After the third digit of the new or confirmation code, the key that would complete a
        // trivial code is disabled. For example, 333 disables 3, 234 disables 5 and 432 disables
        // 1. Only one key is disabled, and the method returns early. The old code skips this check
        // because oldCode is still null while it is typed.
        if (currLength == 3)
        { // Preventing trivial codes (like 123_ or 432_ etc...)
            // User entered 3 digits.
            int[] code = new int[currLength]; // Create code array
            for (int i = 0; i < currLength; i++) { // for each digit in pin code
                // The characters can only be '1' to '5', so each parses to 1–5.
                code[i] = Integer.parseInt(mPinCode.charAt(i) + ""); // Put in code array
            }
            if (oldCode != null) { // Skip while entering the old code
                switch (getTrivialCodeType(code)) { // If code is trivial (like 234_ or 333_ or 432_ etc...)
                    case 0: // Not trivial
                        break;
                    case 1: // All digits are the same - disable that digit.
                        View newView = view.findViewById(R.id.code_pad_dgitis_table).findViewWithTag(String.valueOf(code[0]));
                        if (newView != null) { // Ensure view not null
                            newView.animate().alpha(ANIM_ALPHA).setDuration(ANIM_DURATION).start();
                            newView.setEnabled(false);
                            return;
                        }
                        break;
                    case 2: // Find if we can disable next digit
                        // At either end of the pad there is no further key, so 345 (ascending) and
                        // 321 (descending) disable nothing.
                        if (code[code.length - 1] != 5) { // If last digit (pressed) is already 5, there is no 6 to disable
                            newView = view.findViewById(R.id.code_pad_dgitis_table).findViewWithTag(String.valueOf(code[code.length - 1] + 1));
                            if (newView != null) { // Ensure view not null
                                newView.animate().alpha(ANIM_ALPHA).setDuration(ANIM_DURATION).start();
                                newView.setEnabled(false);
                                return;
                            }
                        }
                        break;
                    case 3: // Find if we can disable previous digit
                        if (code[code.length - 1] != 1) { // If last digit (pressed) is already 1, there is no 0 to disable
                            newView = view.findViewById(R.id.code_pad_dgitis_table).findViewWithTag(String.valueOf(code[code.length - 1] - 1));
                            if (newView != null) { // Ensure view not null
                                newView.animate().alpha(ANIM_ALPHA).setDuration(ANIM_DURATION).start();
                                newView.setEnabled(false);
                                return;
                            }
                        }
                        break;
                }
            }
        }
        else if (mPinCode.length() >= 4) { // Fourth digit (button) pressed.
            asterisksManager(0);
            if (newPinCode==null) {
                if (oldCode==null) { // Haven't defined old code yet
                    // The old code is stored without any check. This branch does its own reset and
                    // returns before the shared reset below.
                    oldCode = mPinCode.toString(); // Put old code for comparing
                    resetViews(view); // Reset digits buttons states
                    mPinCode.setLength(0); // Reset pin code state for new code
                    startSlideAnim(); // Show animation between first to new code
                    changeCodeInsText.setText(getString(R.string.new_pin_code)); // Re-Do
                    return;
                }
                else { // Defined old code, new code will be defined now...
                    // There is no return here, so execution falls through to the shared reset
                    // below.
                    newPinCode = mPinCode.toString(); // Put new code for comparing
                    changeCodeInsText.setText(R.string.change_pin_code_confirm); // Re-Do
                    startSlideAnim(); // Show animation between first to new code
                }
            }
            else { // User entered old pin and new pin, now confirming new pin.
                // A matching confirmation shows the progress overlay and, 1000 ms later, passes
                // both codes to the activity. A mismatch clears both codes and restarts at the
                // old-code stage.
                if (newPinCode.equals(mPinCode.toString())) { // Correct
                    // Show loading screen.
                    View progressView = getView().findViewById(R.id.change_code_progress_view);
                    progressView.setTranslationX(700);
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setAlpha(0);
                    progressView.animate().alpha(1).translationX(0).setDuration(ANIM_DURATION).start();
                    isLoading = true;
                    changeCodeInsText.setText("");
                    // Execute delayed network communication...
                    getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs 1000 ms later, so oldCode and newPinCode are read at that
                            // moment.
                            mActivity.saveNewPinCodeData(oldCode, newPinCode); // Save new codes
                            mActivity.sendNewPinCode(); // Send code
                        }
                    }, 1000);

                } else { // Not correct :(
                    // Inform User:
                    DialogHelper.get(getContext()).show(R.string.change_pin_code_ttl, R.string.change_pin_code_not_match, R.string.ok);
                    // SetUp for new try:
                    newPinCode = null;
                    oldCode = null;
                    changeCodeInsText.setText(getString(R.string.old_pin_code));
                }
            }
            // Reached after the new-code and confirmation stages. It clears the digits and
            // re-enables every key disabled by the trivial-code check.
            resetViews(view); // Reset digits buttons states
            mPinCode.setLength(0); // Reset pin code state for new code
            asterisksManager(0);
        }
    }

    /**
     * @param code entered digits
     * @return 1 if all digits are the same, 2 if ascending, 3 if descending, otherwise 0
     */
    int getTrivialCodeType(int[] code){
        // Counts the digits equal to the first one. With three digits, a count of 3 means all are
        // the same, e.g. 222.
        int success = 0;
        // Check if all digits are the same
        for (int tmpCode : code) {
            if (code[0] == tmpCode)
                success++;
        }
        if (success==3)
            return 1;
        //Check if this is ascending code
        success = 0; // Reset success
        // Each +1 step adds one and any other step subtracts one. With three digits only two +1
        // steps reach 2, so 123 scores 2 and 124 scores 0.
        for (int i = 1; i < code.length; i++) {
            if(code[i-1]+1 == code[i]) {
                success++;
            }
            else success--;
        }
        if (success>=2) // Meaning first, second and third places increment is true.
            return 2;
        //Check if this is descending code
        success = 0; // Reset success
        // Same scoring with -1 steps, so 321 scores 2 and 421 scores 0.
        for (int i = 1; i < code.length; i++) {
            if(code[i-1]-1 == code[i]) {
                success++;
            }
            else success--;
        }
        if (success>=2) // Meaning first, second and third places decrement is true.
            return 3;
        return 0;
    }
}
