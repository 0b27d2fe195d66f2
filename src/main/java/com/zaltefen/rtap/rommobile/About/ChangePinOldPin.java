/*
 * Asks for the current PIN before the user may set a new one. initPinInput links a hidden numeric
 * EditText to four dot images, so each typed digit lights one dot. Once four characters are
 * present, verifyOldPin runs. verifyOldPin compares the entry with AppConfig.pin, loading that
 * value from preferences when it is empty, then either opens ChangePinNew or shows an error and
 * clears the field. onResume also clears the field, so coming back to this screen always starts
 * empty.
 */
package com.zaltefen.rtap.rommobile.About;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.AppConfig;
import unnamed.TextFormatter;
import unnamed.StringCodec;
import unnamed.PreferenceStore;

public class ChangePinOldPin extends MasterActivity
{
    public TextView pinHeader;
    public EditText pinInput;
    public ImageView pinDigit1,pinDigit2,pinDigit3,pinDigit4;

    /**
     * Must run after setContentView, because every view here is looked up by id; onCreate keeps
     * that order.
     */
    public final void initPinInput(){
        fonts = new TextFormatter(ChangePinOldPin.this);
        pinHeader = (TextView) findViewById(R.id.tv_header);
        pinHeader.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        pinInput = (EditText) findViewById(R.id.edt_enter_pin);
        pinInput.setVisibility(View.VISIBLE);

        pinDigit1 = (ImageView) findViewById(R.id.pin_digit_1);

        pinDigit2 = (ImageView) findViewById(R.id.pin_digit_2);

        pinDigit3 = (ImageView) findViewById(R.id.pin_digit_3);

        pinDigit4 = (ImageView) findViewById(R.id.pin_digit_4);

        // Focus plus showSoftInput opens the numeric keypad at once; setShowSoftInputOnFocus
        // exists only from API 21, hence the version check.
        pinInput.requestFocus();
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pinInput.setFocusableInTouchMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinInput.setShowSoftInputOnFocus(true);

        }
        // Transparent text and background hide the typed digits, so the four dot images are the
        // only visible feedback.
        pinInput.setTextColor(Color.TRANSPARENT);
        pinInput.setBackgroundColor(Color.TRANSPARENT);

        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);


        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Dot n is active when the length exceeds n-1. For example, length 2 lights dots 1
                // and 2 and leaves 3 and 4 inactive; deleting a digit re-runs this and dims the
                // last dot.
                if (pinInput.length() > 0) {
                    pinDigit1.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit1.setImageResource(R.drawable.pin_dot_inactive);
                }
                if (pinInput.length() > 1) {
                    pinDigit2.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit2.setImageResource(R.drawable.pin_dot_inactive);
                }
                if (pinInput.length() > 2) {
                    pinDigit3.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit3.setImageResource(R.drawable.pin_dot_inactive);
                }
                if (pinInput.length() > 3) {
                    pinDigit4.setImageResource(R.drawable.pin_dot_active);
                } else {
                    pinDigit4.setImageResource(R.drawable.pin_dot_inactive);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Runs after every edit, so checking starts as soon as the fourth digit is typed,
                // with no confirm button; longer pasted text also triggers it and is compared
                // whole.
                if(pinInput.getText().length()>=4){
                    verifyOldPin();
                }
            }
        });

    }
    /**
     * Compares the input with AppConfig.pin (kept at login). When that is empty, it is first filled
     * from the saved auto-login preference.
     */
    public final void verifyOldPin(){
        String inputPin = pinInput.getText().toString();

        // Load the saved PIN when none is cached yet
        if(AppConfig.pin.equalsIgnoreCase("")){
            String savedFingerprint = PreferenceStore.getString(ChangePinOldPin.this, AppConfig.fingerprintPrefKey);

            if(savedFingerprint!=null){
                // The preference is read as "flag,encodedPin". The PIN is cached only when the
                // flag is "use" and the decoded value is non-empty; otherwise pin stays empty
                // and never matches a 4-digit input.
                String params[] =  savedFingerprint.split(",");
                if(params.length>=2){
                    String pin = StringCodec.decode(params[1]);
                    if(!pin.equals("")){
                        String useFlag = params[0];
                        if(useFlag.equals("use")){
                            AppConfig.pin = pin;
                        }
                    }

                }
            }

        }
        // equalsIgnoreCase behaves as plain equality for digits. On a match, ChangePinNew opens
        // without finishing this activity, so Back returns here.
        if(AppConfig.pin.equalsIgnoreCase(inputPin)){
            startActivity(new Intent(ChangePinOldPin.this, ChangePinNew.class));
        }
        else{
            showErrorDialog(getString(R.string.wrong_old_pin));
            // Clearing the text fires the watcher again with length 0, which resets all four dots
            // and does not call verifyOldPin again.
            pinInput.setText("");
        }

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);
        setActionBarTitle(R.string.change_pin);

        initPinInput();

        initActionBar();



    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops any earlier entry whenever the screen returns to the foreground, for example after
        // Back from ChangePinNew; the watcher also resets the dots.
        pinInput.setText("");

    }
}
