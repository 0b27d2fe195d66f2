/*
 * First step of changing the PIN: the user types a new PIN into a hidden numeric EditText while
 * four dot images show how many digits are in. Once the text holds four characters, the watcher
 * calls openConfirm, which passes the PIN to ChangePinNewConfirm as the "pin_to_change" extra.
 * onResume empties the field, so coming back to this screen starts over with all dots inactive.
 */
package com.zaltefen.rtap.rommobile.About;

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

import unnamed.TextFormatter;

public class ChangePinNew extends MasterActivity {
    public EditText pinInput;
    public ImageView pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    public TextView headerText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pin);

        setActionBarTitle(R.string.change_pin);
        initViews();
        initActionBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the text fires the watcher, which resets every dot to inactive, so a return
        // from the confirm screen does not keep the old PIN.
        pinInput.setText("");
    }

    /**
     * Initializes all view objects
     */
    public final void initViews() {
        // fonts is not declared in this class, so it is a MasterActivity field; it must be set
        // before loadTypeface is called below.
        fonts = new TextFormatter(this);

        headerText = (TextView) findViewById(R.id.tv_header);
        headerText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        headerText.setText(R.string.new_pin);

        pinInput = (EditText) findViewById(R.id.edt_enter_pin);
        pinInput.setVisibility(View.VISIBLE);

        // Pin digits
        pinDigit1 = (ImageView) findViewById(R.id.pin_digit_1);
        pinDigit2 = (ImageView) findViewById(R.id.pin_digit_2);
        pinDigit3 = (ImageView) findViewById(R.id.pin_digit_3);
        pinDigit4 = (ImageView) findViewById(R.id.pin_digit_4);

        // Setup the EditText and keyboard
        pinInput.requestFocus();
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field must be focusable in touch mode so that it can hold focus and receive keyboard
        // input.
        pinInput.setFocusableInTouchMode(true); // make your edittext focusable
        if (Build.VERSION.SDK_INT >= 21)
            pinInput.setShowSoftInputOnFocus(true); // onFocus for API lvl 21+
        // Text and background are transparent so the digits stay invisible; only the dot images
        // show progress.
        pinInput.setTextColor(Color.TRANSPARENT);
        pinInput.setBackgroundColor(Color.TRANSPARENT);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may still decline
        // to open it.
        imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dot n turns active when the length exceeds n-1: with two digits typed, dots 1
                // and 2 are active and dots 3 and 4 inactive.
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
                // Fires on every edit that leaves at least four characters; shorter input only
                // updates the dots.
                if (pinInput.getText().length() >= 4) {
                    openConfirm();
                }
            }
        });
    }

    public final void openConfirm() {

        // The whole field text is passed on, and the confirm screen compares its own input against
        // this value.
        String pinToChange = pinInput.getText().toString();

        Intent i = new Intent(ChangePinNew.this, ChangePinNewConfirm.class);
        i.putExtra("pin_to_change", pinToChange);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
