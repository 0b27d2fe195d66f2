/*
 * Collects the destination phone number for a transfer and passes it on to TransferConfirm.
 * onCreate stores the "transfer_amount" extra, inflates the layout and calls initViews, which
 * styles the views and wires the touch and click listeners. Tapping the field's right-hand
 * drawable opens the system phone picker; onActivityResult then fills the field and records
 * pickedNumber and contactName. onClick compares the field with pickedNumber, so the picked
 * contact's name is sent only while the field still holds exactly the picked text, and the
 * typed-number label is used otherwise.
 */
package com.zaltefen.rtap.rommobile.Transfer;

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

import unnamed.AppConfig;
import unnamed.CategoryList;
import unnamed.Contact;
import unnamed.ContactNumberWatcher;
import unnamed.TextFormatter;

public class TransferEnterPhoneNumber extends MasterActivity implements View.OnClickListener
{
    public EditText phoneNumberField;
    public TextFormatter fontHelper;
    public String transferAmount;
    /**
     * Label sent when the number was typed, or when a picked number was edited afterwards.
     */
    private static final String DEFAULT_CONTACT_NAME = "เลขหมายที่กรอก";
    public String contactName = DEFAULT_CONTACT_NAME;
    private String pickedNumber;

    /**
     * Must run after setContentView, since every findViewById here reads the inflated layout.
     */
    public final void initViews()
    {
        fontHelper = new TextFormatter(this);

        setActionBarTitle(R.string.main_menu_transfer);
        initActionBar();

        ImageView logo = (ImageView) findViewById(R.id.img_sell_logo);
        logo.setImageResource(R.drawable.transfer_ic);

        TextView header = (TextView) findViewById(R.id.tv_sell_topic);
        header.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        header.setText(R.string.phone_number_for_topup);

        TextView warnNoReverse = (TextView) findViewById(R.id.tv_warning_no_reverse);
        warnNoReverse.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        // The shared layout's no-reverse warning is hidden on this screen.
        warnNoReverse.setVisibility(View.GONE);

        phoneNumberField = (EditText) findViewById(R.id.edt_phone_number);
        phoneNumberField.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        phoneNumberField.addTextChangedListener(new ContactNumberWatcher(phoneNumberField));
        phoneNumberField.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Tapping the right-hand drawable opens the contact picker
                if ((event.getAction() == MotionEvent.ACTION_UP) && (phoneNumberField.getCompoundDrawables()[2] != null))
                {
                    // getX is relative to the view, so right minus left is its width, and index 2
                    // of getCompoundDrawables is the right drawable. With a 400px field and a 48px
                    // icon, touches at x >= 352 open the picker.
                    if (event.getX() >= phoneNumberField.getRight() - phoneNumberField.getLeft() - phoneNumberField.getCompoundDrawables()[2].getBounds().width())
                    {
                        pickContact();
                    }
                }
                // Returning false lets the EditText still handle the touch, so focus and cursor
                // placement keep working.
                return false;
            }
        });

        Button nextButton = (Button) findViewById(R.id.btn_ok);
        nextButton.setTypeface(fontHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));
        nextButton.setText(R.string.next);
        nextButton.setOnClickListener(this);
    }

    public void pickContact()
    {
        try
        {
            Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // Request code 0 is the only code onActivityResult acts on.
            startActivityForResult(contactIntent, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                Uri uri = data.getData();

                Cursor cursor = getContentResolver().query(uri, null, null, null, null);

                if (cursor.moveToFirst())
                {
                    // Access phone number
                    int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String phoneNumber = cursor.getString(phoneIdx);

                    // Access contact name
                    int contactNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    String newContactName = cursor.getString(contactNameIndex);
                    // A pick with an empty or null display name keeps the previous contactName.
                    if (newContactName != null && newContactName.length() > 0)
                    {
                        contactName = newContactName;
                    }

                    // Format phone number
                    {
                        try
                        {
                            // Dashes and spaces are removed before formatGroupsOf3 so it sees only
                            // the bare number, e.g. "081-234 5678" becomes "0812345678".
                            phoneNumber = phoneNumber.replace("-", "").replace(" ", "");
                            phoneNumber = fontHelper.formatGroupsOf3(phoneNumber);
                            phoneNumberField.setText(phoneNumber);
                            // Read back from the field rather than taken from phoneNumber, so the
                            // later equality check in onClick compares text in the same form the
                            // field shows.
                            pickedNumber = phoneNumberField.getText().toString();
                        }
                        catch (Exception e)
                        {
                            // On failure the error text is shown in a dialog, and the caret is
                            // still moved below.
                            showMessageDialog(e.getMessage());
                        }
                        // Puts the caret after the last character so further typing appends.
                        phoneNumberField.setSelection(phoneNumberField.getText().length());
                    }

                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // With an empty field the click does nothing.
        if (phoneNumberField.getText().length() > 0)
        {
            CategoryList contactList = new CategoryList();

            // Only dashes are stripped here, so the contact holds the number without group
            // separators.
            Contact contact = new Contact(phoneNumberField.getText().toString().replace("-", ""));
            contact.setCategory(AppConfig.defaultCategory);
            String name = phoneNumberField.getText().toString().equals(pickedNumber) ? contactName : DEFAULT_CONTACT_NAME;
            contact.setNames(name, "", name);

            contactList.add(contact);

            Intent intent = new Intent(this, TransferConfirm.class);
            intent.putExtra("transfer_amount", this.transferAmount);
            intent.putExtra("contacts", contactList);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_enter_phone_number);

        // The amount is not read or checked here; it is forwarded unchanged in onClick.
        this.transferAmount = getIntent().getExtras().getString("transfer_amount");

        initViews();
    }
}
