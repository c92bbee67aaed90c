/*
 * Bottom sheet that offers sort choices for a record list. Tapping a row writes a code to the
 * static SortOrderSettings.sortOrder, has the record list's adapter rebuild from its recordsMap
 * and refresh, and then dismisses the sheet. The RecordListFragment travels in the arguments as a
 * Serializable and is read back in onCreateView. While building the view, the name, created,
 * modified and due-date check marks are hidden, and then the one matching the static
 * Document.sortOrder is shown.
 */
package com.branovik.splashidteams4.screens;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.SortOrderSettings;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.teamsid.R;

/**
 * <h1>SortOptionsFragment</h1> The SortOptionsFragment class implements an option to sort 
 * the record list.
 * <p>
 */
public class SortOptionsFragment extends android.support.design.widget.BottomSheetDialogFragment {

	RelativeLayout sortNameLayout = null; 
	RelativeLayout sortDueDateLayout = null; 
	RelativeLayout sortModifiedLayout = null; 
	RelativeLayout sortCreatedLayout = null;
	RelativeLayout sortTypeLayout = null;
	
	Typeface typeface = null;
	RecordListFragment recordList = null;

	/**
	 * Each case sets its code, rebuilds the adapter from recordsMap and then refreshes it. A click
	 * from any other view id changes nothing but still dismisses the sheet.
	 */
	View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.rl_sort_name: 
				// The codes are 0 for name, 1 for due date, 2 for created, 3 for modified and 4
				// for type.
				SortOrderSettings.sortOrder = 0;
				recordList.recordsAdapter.updateRecords(recordList.recordsMap);
				recordList.recordsAdapter.notifyDataSetChanged();
				break;

			case R.id.rl_sort_created:
				SortOrderSettings.sortOrder = 2; 
				recordList.recordsAdapter.updateRecords(recordList.recordsMap);
				recordList.recordsAdapter.notifyDataSetChanged();
				break;
				
			case R.id.rl_sort_modified: 
				SortOrderSettings.sortOrder = 3; 
				recordList.recordsAdapter.updateRecords(recordList.recordsMap);
				recordList.recordsAdapter.notifyDataSetChanged(); 
				break;
				
			case R.id.rl_sort_due_date: 
				SortOrderSettings.sortOrder = 1; 
				recordList.recordsAdapter.updateRecords(recordList.recordsMap);
				recordList.recordsAdapter.notifyDataSetChanged();
				break;
				
			case R.id.rl_sort_type: 
				SortOrderSettings.sortOrder = 4; 
				recordList.recordsAdapter.updateRecords(recordList.recordsMap);
				recordList.recordsAdapter.notifyDataSetChanged();
				break;

			}
			dismiss();
		}
	};
	 
	/**
	 * The record list is stored under "record_list", so getRecordList can return it when the view
	 * is created and the click listener can act on that fragment.
	 */
	public static SortOptionsFragment newInstance(RecordListFragment recList) {
		AppUtils.notifyUser(recList.getActivity(), "SortOptionsFragment Adding Bundle");
		SortOptionsFragment sortOptions = new SortOptionsFragment();
		Bundle args = new Bundle();
		args.putSerializable("record_list", recList);
		sortOptions.setArguments(args);
		AppUtils.notifyUser(recList.getActivity(), "SortOptionsFragment newInstance Bundle Size : " + AppUtils.bundleLength(args));
		return sortOptions;
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sort_options , null); 
		// recordList must be set before any row can be clicked, because sortClickListener
		// dereferences it.
		recordList = getRecordList();
		// The typeface is loaded from assets again each time the view is created.
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Regular.ttf"); 
		
		sortNameLayout = (RelativeLayout) view.findViewById(R.id . rl_sort_name);
		sortNameLayout.setOnClickListener(sortClickListener);

		sortCreatedLayout = (RelativeLayout) view.findViewById(R.id . rl_sort_created);
		sortCreatedLayout.setOnClickListener(sortClickListener);
		
		sortModifiedLayout = (RelativeLayout) view.findViewById(R.id . rl_sort_modified);
		sortModifiedLayout.setOnClickListener(sortClickListener);
		
		sortDueDateLayout = (RelativeLayout) view.findViewById(R.id . rl_sort_due_date);
		sortDueDateLayout.setOnClickListener(sortClickListener);
		
		sortTypeLayout = (RelativeLayout) view.findViewById(R.id . rl_sort_type);
		// Below, four labels get the typeface and their check marks are hidden. The mark matching
		// Document.sortOrder (0 name, 4 type, 3 modified, 2 created, 1 due date) is then made
		// visible; any other value makes none visible.
		sortTypeLayout.setOnClickListener(sortClickListener);
		
		((TextView) view.findViewById(R.id.tv_sort_created)).setTypeface(typeface);
		((ImageView) view.findViewById(R.id.iv_sort_created)).setVisibility(View.GONE);
		
		((TextView) view.findViewById(R.id.tv_sort_modified)).setTypeface(typeface);
		((ImageView) view.findViewById(R.id.iv_sort_modified)).setVisibility(View.GONE);
		
		((TextView) view.findViewById(R.id.tv_sort_due_date)).setTypeface(typeface);
		((ImageView) view.findViewById(R.id.iv_sort_due_date)).setVisibility(View.GONE);

		((TextView) view.findViewById(R.id.tv_sort_name)).setTypeface(typeface);
		((ImageView) view.findViewById(R.id.iv_sort_name)).setVisibility(View.GONE);
		
		// Set selected sort mode.
		if(Document.sortOrder == 0) {
			((ImageView) view.findViewById(R.id.iv_sort_name)).setVisibility(View.VISIBLE);
		} else if(Document.sortOrder == 4) {
			((ImageView) view.findViewById(R.id.iv_sort_type)).setVisibility(View.VISIBLE);
		} else if(Document.sortOrder == 3) {
			((ImageView) view.findViewById(R.id.iv_sort_modified)).setVisibility(View.VISIBLE);
		} else if(Document.sortOrder == 2) {
			((ImageView) view.findViewById(R.id.iv_sort_created)).setVisibility(View.VISIBLE);
		} else if(Document.sortOrder == 1) {
			((ImageView) view.findViewById(R.id.iv_sort_due_date)).setVisibility(View.VISIBLE);
		}
		return view;
	} 
	
	/**
	 * The cast assumes newInstance stored a RecordListFragment under "record_list".
	 */
	public RecordListFragment getRecordList() {
		return (RecordListFragment) getArguments().getSerializable("record_list");
	}
}
