/*
 * Shows the contacts passed in by intent as a list. onCreate reads the amount and a CategoryList
 * from the extras, then initList binds them to the ListView through TransferPeopleAdapter.
 */
package com.zaltefen.rtap.rommobile.Transfer;

import android.os.Bundle;
import android.widget.ListView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import unnamed.CategoryList;
import unnamed.TransferPeopleAdapter;

public class TransferPeople extends MasterActivity {

    public ListView listContacts;
    public String amount;
    public CategoryList contacts;

    /**
     * Must run after onCreate has set contacts; their items and the amount go to the adapter.
     */
    public final void initList(){
        listContacts = (ListView) findViewById(R.id.list_contacts);
        TransferPeopleAdapter contactListAdapter = new TransferPeopleAdapter(this, contacts.getItems(), amount);
        listContacts.setAdapter(contactListAdapter);
        // Passing null removes the dividers between rows.
        listContacts.setDivider(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_people);

        Bundle bundle = getIntent().getExtras();
        // Falls back to "0" when the intent has no amount extra.
        amount = bundle.getString("amount","0");
        contacts = (CategoryList) bundle.getSerializable("contacts");

        setActionBarTitle(R.string.member_amount_transfer);
        initActionBar();

        initList();
    }
}
