/*
 * Lists the packages passed in by PackageGroupList, one row per PackageInfo, and opens
 * PackageDetail for the tapped one. onCreate reads b_number and the packages extra, setupList
 * builds the rows, and onItemClick maps a row position back to packageItems.
 */
package com.zaltefen.rtap.rommobile.Package;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.util.ArrayList;

import unnamed.PackageAdapter;
import unnamed.CategoryList;
import unnamed.PackageInfo;

public class PackageList extends MasterActivity implements AdapterView.OnItemClickListener {
    public String bNumber;
    public CategoryList packages;
    public ArrayList<PackageInfo> packageItems;
    public ListView packageListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);

        Bundle extra = this.getIntent().getExtras();
        this.bNumber = extra.getString("b_number");
        this.packages = (CategoryList) extra.getSerializable("packages");
        // The packages extra must be present and non-null, since getItems is called on it here.
        packageItems = this.packages.getItems();

        setActionBarTitle(R.string.main_menu_sell_package);
        initActionBar();

        setupList();
    }

    public final void setupList() {
        packageListView = (ListView) findViewById(R.id.list_package);

        // Each row holds display name, description and price in that column order for
        // PackageAdapter; row i comes from packageItems.get(i), so click positions index the same
        // list.
        String[][] itemArray = new String[packageItems.size()][3];
        for (int i = 0; i < itemArray.length; i++) {
            itemArray[i][0] = this.packageItems.get(i).getDisplayName();
            itemArray[i][1] = this.packageItems.get(i).getDescription();
            itemArray[i][2] = this.packageItems.get(i).getPrice();
        }

        PackageAdapter itemAdapter = new PackageAdapter(PackageList.this, itemArray);
        packageListView.setAdapter(itemAdapter);
        packageListView.setDivider(null);

        packageListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // PackageDetail gets the selected PackageInfo, the b_number carried from the group screen,
        // and topup set to false.
        Intent intent = new Intent(PackageList.this, PackageDetail.class);

        intent.putExtra("package", packageItems.get(position));
        intent.putExtra("b_number", bNumber);
        intent.putExtra("topup", false);

        startActivity(intent);
    }
}
