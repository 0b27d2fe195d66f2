/*
 * Shows the transactions of one history group and lets the user search and open them. onCreate
 * reads a HistoryHeader and a CategoryList from the intent extras, and bindViews fills the summary
 * text views and the list adapter from them. Clicking a row opens HistoryDetail and stores that
 * row's full-list index in AppConfig.selectedHistoryPosition. On the next onResume, an in-range
 * index removes that entry, resets the index to -1 and rebinds, so the summary and list are
 * rebuilt from the shortened list.
 */
package com.zaltefen.rtap.rommobile.History;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.zaltefen.rtap.rommobile.MasterActivity;
import com.zaltefen.rtap.rommobile.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import unnamed.AppConfig;
import unnamed.CategoryList;
import unnamed.HistoryHeader;
import unnamed.HistoryItem;
import unnamed.HistoryItemAdapter;
import unnamed.TextFormatter;

public class HistoryList extends MasterActivity {
	public CategoryList historyList;
	public HistoryHeader summaryHead;
	/**
	 * Taken from the header's trans code in onCreate and passed to every HistoryItemAdapter built
	 * in bindViews.
	 */
	public String transType;
	public ListView historyListView;
	public HistoryItemAdapter historyAdapter;
	public TextView transNameText;
	public TextView transAmountText;
	public TextView subAmountText;
	public TextView commissionText;
	public TextView totalAmountLabel;
	public TextView transCountText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_list);

		// getExtras returns null when the intent carries no extras, so this activity must be
		// started with both the "history_head" and "history_list" serializable extras.
		Bundle extras = getIntent().getExtras();
		summaryHead = (HistoryHeader) extras.getSerializable("history_head");
		historyList = (CategoryList) extras.getSerializable("history_list");
		transType = summaryHead.getTransCode();

		setActionBarTitle(R.string.menu_history);
		initActionBar();

		bindViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Android also calls onResume right after onCreate, so this check runs on first display
		// too. The range check keeps an index left from another list from removing a wrong or
		// missing entry, and the reset to -1 makes each stored index act only once.
		if ((AppConfig.selectedHistoryPosition >= 0) && (AppConfig.selectedHistoryPosition < historyList.getItems().size())) {
			historyList.getItems().remove(AppConfig.selectedHistoryPosition);
			AppConfig.selectedHistoryPosition = -1;
			bindViews();
		}
	}
	
	public final void bindViews() {
		// fonts is inherited from MasterActivity and is recreated on every rebind.
		fonts = new TextFormatter(this);
		
		SearchView searchHistory = (SearchView) findViewById(R.id.sv_search_history);
		searchHistory.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Each text change filters the existing adapter and sets it again on the list view.
			// Returning false leaves the SearchView's own handling in place.
			public boolean onQueryTextChange(String newText) {
				if (historyAdapter != null) {
					historyAdapter.getFilter().filter(newText);
					historyListView.setAdapter(historyAdapter);
				}

				return false;
			}

			public boolean onQueryTextSubmit(String query) {
				return false;
			}
		});
		
		// Expand the search box when it is clicked
		searchHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchHistory.onActionViewExpanded();
			}
		});
		
		historyListView = (ListView) findViewById(R.id.list_history);
		
		final FrameLayout fh = (FrameLayout) findViewById(R.id.fram_summary);
		
		transNameText = (TextView) findViewById(R.id.tv_trans_name);
		transNameText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		transNameText.setText(summaryHead.getTransName());
		totalAmountLabel = (TextView) findViewById(R.id.tv_label_total_amount);
		totalAmountLabel.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		
		transCountText = (TextView) findViewById(R.id.tv_trans_count);
		transCountText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		// The count text is the header's count string, a space, and the "reccord" string resource.
		transCountText.setText(summaryHead.getTransCount().concat(" ").concat(
				getString(R.string.reccord)));
		transAmountText = (TextView) findViewById(R.id.tv_trans_amount);
		transAmountText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		subAmountText = (TextView) findViewById(R.id.tv_sub_amount);
		subAmountText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		
		// The total is split at the first decimal point. With "12345.5", the integer part "12345"
		// becomes "12,345" and the sub-amount becomes ".5" plus the currency. With "12345", the
		// sub-amount shows ".00". The integer part must parse as an int for Integer.valueOf.
		DecimalFormat formatter = new DecimalFormat("#,###");
		String[] strArray = summaryHead.getTotalAmount().split("\\.");
		transAmountText.setText(formatter.format(Integer.valueOf(strArray[0])));

		if (strArray.length > 1) {
			subAmountText.setText(".".concat(strArray[1]).concat(" ")
					.concat(getString(R.string.currency_thb)));
		} else {
			subAmountText.setText(".00 ".concat(getString(R.string.currency_thb)));
		}

		commissionText = (TextView) findViewById(R.id.tv_commission_amount);
		commissionText.setTypeface(fonts.loadTypeface(R.string.DBHelvethaicaMonX_Med));
		// With "#,##0.00", a commission of 1234.5 shows as "1,234.50". Zero or negative values
		// take the else branch and show "0.00".
		formatter = new DecimalFormat("#,##0.00");
		double commAmount = Double.valueOf(summaryHead.getTotalCommission());
		if (commAmount > 0) {
			commissionText.setText("Commissions: "
					+ formatter.format(commAmount) + " "
					+ getString(R.string.currency_thb));
		} else {
			commissionText.setText("Commissions: " + "0.00 "
					+ getString(R.string.currency_thb));
		}

		// With an empty list any earlier adapter is detached and no click handler is attached here,
		// so the search listener does nothing while historyAdapter is null.
		if (historyList.getItems().size() > 0) {
			ArrayList<HistoryItem> entries = historyList.getItems();

			historyAdapter = new HistoryItemAdapter(HistoryList.this, entries, transType);
			historyListView.setAdapter(historyAdapter);

			historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(HistoryList.this,
							HistoryDetail.class);
					// The item comes from the adapter, so with a filter active the position refers
					// to the filtered rows; the full list's index of that item is stored.
					intent.putExtra("history",
					 (HistoryItem) historyAdapter.getItem(position));

					// indexOf returns -1 when the item is not in the full list, and onResume
					// ignores that value.
					AppConfig.selectedHistoryPosition = historyList.getItems().indexOf(historyAdapter.getItem(position));
					HistoryList.this.startActivity(intent);
				}
			});
		} else {
			historyAdapter = null;
			historyListView.setAdapter(null);
		}
	}
}
