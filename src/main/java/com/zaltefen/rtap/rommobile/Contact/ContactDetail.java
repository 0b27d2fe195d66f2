/*
 * Shows one contact's phone number and names, and offers an edit action in the action bar. The
 * contact arrives as a serializable extra and is kept in a static field that every instance
 * shares. A static owner reference and a per-instance token let an instance coming back to the
 * foreground restore its own contact if another instance replaced the static one meanwhile.
 * initViews redraws from the static field on each onResume, and the edit item passes the contact
 * to EditContact.
 */
package com.zaltefen.rtap.rommobile.Contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.Contact;
import unnamed.TextFormatter;

public class ContactDetail extends MasterActivity {

    /**
     * Static, so a later ContactDetail's onCreate overwrites the value that an earlier instance is
     * showing.
     */
    public static Contact contact;

    /**
     * Holds the token of the instance that last set contact.
     */
    private static Object owner;
    /**
     * Unique per instance and compared by identity against owner.
     */
    private final Object token = new Object();
    /**
     * This instance's copy of contact, saved on each onResume.
     */
    private Contact ownContact;

    public TextFormatter uiHelper;

    /**
     * Reads the static contact, which must be non-null. The mobile number has hyphens removed
     * before formatGroupsOf3.
     */
    public final void initViews(){
        uiHelper = new TextFormatter(this);

        TextView textViewPhoneNumberLabel =(TextView)findViewById(R.id.tv_label_phone_number);
        textViewPhoneNumberLabel.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView textViewPhoneNumber =(TextView)findViewById(R.id.tv_phone_number);
        textViewPhoneNumber.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        textViewPhoneNumber.setText(uiHelper.formatGroupsOf3(contact.getMobile().replace("-","")));

        TextView textViewFirstNamelabel =(TextView)findViewById(R.id.tv_label_firstname);
        textViewFirstNamelabel.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView textViewFirstName =(TextView)findViewById(R.id.tv_firstname);
        textViewFirstName.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        textViewFirstName.setText(contact.getFirstName());

        TextView textViewLastnameLabel =(TextView)findViewById(R.id.tv_label_lastname);
        textViewLastnameLabel.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView textViewlastname =(TextView)findViewById(R.id.tv_lastname);
        textViewlastname.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        textViewlastname.setText(contact.getLastName());

        TextView textViewNicknameLabel =(TextView)findViewById(R.id.tv_label_nickname);
        textViewNicknameLabel.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX_Med));

        TextView textViewNickname =(TextView)findViewById(R.id.tv_nickname);
        textViewNickname.setTypeface(uiHelper.loadTypeface(R.string.DBHelvethaicaMonX));
        textViewNickname.setText(contact.getNickName());
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Bundle b = getIntent().getExtras();
        // Assumes the intent carries extras containing a Contact.
        contact = (Contact) b.getSerializable("contact");
        // Claims ownership so that this instance's next onResume keeps the contact just set.
        owner = token;

        setActionBarTitle(R.string.menu_contacts);
        initActionBar();

        initViews();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Example: instance A sets contact to cA and saves it in onResume. A then opens instance
        // B, which sets cB and takes owner. When A resumes, owner is not A's token, so contact is
        // reset to cA and A takes ownership back.
        if (owner != token) {
            contact = ownContact;
            owner = token;
        }
        // Saves whatever contact holds now, so a value assigned while this instance still owns it
        // is kept and redisplayed.
        ownContact = contact;
        initViews();
    }
    //Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // The shared home menu is reused. Its action_news item gets an edit icon and opens
        // EditContact in onOptionsItemSelected.
        MenuItem itemEditContact= menu.findItem(R.id.action_news);
        itemEditContact.setIcon(R.drawable.edit_ic);

        MenuItem itemAddContact= menu.findItem(R.id.action_add_contact);
        itemAddContact.setVisible(false);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_news) {
            Intent intent = new Intent(this, EditContact.class);
            // Passes the currently displayed contact, as restored in onResume.
            intent.putExtra("contact", contact);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
