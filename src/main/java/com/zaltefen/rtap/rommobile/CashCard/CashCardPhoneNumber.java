/*
 * Collects the recipient phone number for a cash-card sale, either typed or picked from contacts,
 * and forwards it to CashCardChooseAmount. ContactNumberWatcher formats typed input. A tap on the
 * field's right-hand drawable opens the contact picker, whose result comes back in
 * onActivityResult under request code 0 and is written into the same field. The OK button passes
 * the cleaned number on as the b_number extra.
 */
package com.zaltefen.rtap.rommobile.CashCard;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.TextFormatter;
import unnamed.ContactNumberWatcher;
import unnamed.InputValidator;

public class CashCardPhoneNumber extends MasterActivity implements View.OnClickListener {

    public EditText phoneInput;

    public final void setupViews() {
        fonts = new TextFormatter(this);

        ImageView tvLogoAccount = (ImageView) findViewById(R.id.img_sell_logo);
        tvLogoAccount.setImageResource(R.drawable.epin_logo_ep);

        TextView tvTopic = (TextView) findViewById(R.id.tv_sell_topic);
        tvTopic.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvTopic.setText(R.string.phone_number_for_cashcard);

        TextView tvWarningNoReverse = (TextView) findViewById(R.id.tv_warning_no_reverse);
        tvWarningNoReverse.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX));

        //label Phone
        phoneInput = (EditText) findViewById(R.id.edt_phone_number);
        phoneInput.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        phoneInput.addTextChangedListener(new ContactNumberWatcher(phoneInput));

        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 of getCompoundDrawables is the right drawable, in the order left, top,
                // right, bottom.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A release counts as a tap on the icon when its x, relative to the view, is
                    // within the icon's width of the right edge. For example, in a 400 px wide
                    // field with a 48 px icon, the picker opens for x of 352 or more.
                    if (phoneInput.getCompoundDrawables()[DRAWABLE_RIGHT] != null &&
                            event.getX() >= (phoneInput.getRight() - phoneInput.getLeft() - phoneInput.getCompoundDrawables()[DRAWABLE_RIGHT]
                                    .getBounds().width())) {
                        pickContact();
                    }
                }

                // Returning false leaves the event to the EditText, so the field still takes focus
                // and places the cursor.
                return false;
            }
        });

        Button okBtn = (Button) findViewById(R.id.btn_ok);
        okBtn.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        okBtn.setOnClickListener(this);
    }

    public void pickContact()
    {
        try
        {
            // Picking from phone rows makes the returned URI point at a single number row rather
            // than a whole contact.
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI) ;
            startActivityForResult(i, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode)
        {
            case (0) :
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri contactData = data.getData();
                    // The query returns the picked row. Its NUMBER column has dashes and spaces
                    // removed before formatting, so 081-234 5678 becomes 0812345678.
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    if (c.moveToFirst())
                    {
                        String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        try {
                            phoneInput.setText(fonts.formatGroupsOf3(number.replace("-", "").replace(" ", "")));
                        }
                        catch (Exception ex) {
                            showMessageDialog(ex.getMessage());
                        }
                        // Puts the cursor at the end of the new text.
                        phoneInput.setSelection(phoneInput.getText().length());
                    }
                    c.close();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The length check counts the characters in the field as shown, before cleanNumber runs;
        // shorter input is ignored with no message.
        if (phoneInput.getText().length() >= 12) {

            Intent phoneNumberIntent = new Intent(CashCardPhoneNumber.this, CashCardChooseAmount.class);
            phoneNumberIntent.putExtra("b_number", InputValidator.cleanNumber(phoneInput.getText().toString()));
            startActivity(phoneNumberIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_card_phone_number);
        setActionBarTitle(R.string.main_menu_sell_cash_card);
        initActionBar();
        setupViews();
    }
}
