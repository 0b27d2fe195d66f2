/*
 * Lets the user enter or pick a phone number to top up, then hands it to the amount-selection
 * screen. onCreate loads the layout and calls initViews, which wires the font, the number field
 * and the OK button. Tapping the icon at the right edge of the field calls pickContact, and
 * onActivityResult writes the chosen contact's number back into the same field. onClick reads that
 * field and starts TopupChoosAmount only when the text is exactly 12 characters long.
 */
package com.zaltefen.rtap.rommobile.Topup;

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

import unnamed.ContactNumberWatcher;
import unnamed.TextFormatter;

public class TopupPhoneNumber extends MasterActivity implements View.OnClickListener {

    public TextFormatter typefaceProvider;

    /**
     * Shared between the touch listener, onActivityResult and onClick, so it must be assigned by
     * initViews before any of them run.
     */
    public EditText phoneNumber;

    public final void initViews(){
        //Font
        typefaceProvider = new TextFormatter(this);

        ImageView imgLogo = (ImageView)findViewById(R.id.img_sell_logo);
        imgLogo.setImageResource(R.drawable.one2call_logo_top_up);

        TextView tvTopup = (TextView)findViewById(R.id.tv_sell_topic);
        tvTopup.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        tvTopup.setText(R.string.phone_number_for_topup);

        TextView tvReverse = (TextView)findViewById(R.id.tv_warning_no_reverse);
        tvReverse.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX));
        tvReverse.setVisibility(View.GONE);

        //Enter phone Number
        phoneNumber = (EditText)findViewById(R.id.edt_phone_number);
        phoneNumber.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        phoneNumber.addTextChangedListener(new ContactNumberWatcher(phoneNumber));

        // Index 2 of getCompoundDrawables is the right-hand drawable.
        phoneNumber.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int DRAWABLE_RIGHT = 2;

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(phoneNumber.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                        // Touch x is relative to the view, so the threshold is the view width
                        // minus the icon width; for a 300px field with a 48px icon, releases at x
                        // of 252 or more open the picker.
                        if(event.getX() >= (phoneNumber.getRight() - phoneNumber.getLeft() - phoneNumber.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                            pickContact();
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the field still gets focus and
                // cursor handling.
                return false;
            }
        });

        //OK button
        Button btnOk = (Button)findViewById(R.id.btn_ok);
        btnOk.setTypeface(typefaceProvider.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        btnOk.setOnClickListener(this);
    }

    public void pickContact() {
        try {
            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Request code 0 is the value onActivityResult checks to recognise this pick.
            startActivityForResult(contactPickerIntent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == 0 && resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(contactData, null, null, null, null);
            if (c.moveToFirst()) {
                String telNo = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                try {
                    // Dashes and spaces are removed before the number is passed to
                    // formatGroupsOf3.
                    telNo = telNo.replace("-", "");
                    telNo = telNo.replace(" ", "");
                    phoneNumber.setText(typefaceProvider.formatGroupsOf3(telNo));
                } catch (Exception e) {
                    // A failure while cleaning or formatting shows its message instead of changing
                    // the field.
                    showMessageDialog(e.getMessage());
                }
                //Set cursor to end line.
                int pos = phoneNumber.getText().length();
                phoneNumber.setSelection(pos);
            }
            c.close();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_ok:
                // Compares the full text as shown, including any characters added by the watcher
                // or formatter; for example, 11 characters gives the invalid-number error.
                if (phoneNumber.getText().length() == 12){
                    Intent topupIntent = new Intent(this, TopupChoosAmount.class);
                    topupIntent.putExtra("topup_number", phoneNumber.getText().toString());
                    startActivity(topupIntent);
                }else{
                    showErrorDialog(getString(R.string.phone_number_invalid));
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls depend on it.
        setContentView(R.layout.activity_topup_phone_number);
        setActionBarTitle(R.string.one_2_call_topup);
        initActionBar();
        initViews();
    }
}
