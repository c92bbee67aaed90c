/*
 * Lets the user choose which team members a record is shared with. newInstance copies the member
 * list, the current selection, the record's creator and an edit flag into the arguments.
 * onCreateView reads those arguments and builds selectedIds in the same order as selectedUsers. It
 * then drops the signed-in user and the creator from the members, orders selected members first
 * and binds filteredMembers to the list. Searching rebuilds filteredMembers by a case-insensitive
 * name match, and tapping a row toggles that member in both selection lists. When the fragment is
 * destroyed, the selected editors are broadcast within the app's package under an action chosen by
 * edit mode.
 */
package com.branovik.splashidteams4.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.model.Editor;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class SharedUsersFragment extends BaseScreenFragment { 
	
	DisplayImageOptions imageOptions = null;
	ListView listView = null;
	/**
	 * allMembers holds every candidate after removal and sorting; filteredMembers is the subset
	 * currently shown, and list positions index into it.
	 */
	ArrayList<Member> allMembers = null;
	ArrayList<Member> filteredMembers = null;
	Member recCreator = null;
	/**
	 * selectedUsers and selectedIds are kept parallel, so index i of each refers to the same user;
	 * the row click handler removes from both by one shared index.
	 */
	ArrayList<Editor> selectedUsers = null;
	ArrayList<Integer> selectedIds = null;
	SharedUsersAdapter usersAdapter = null;
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new FadeInDisplayListener();
	TextView doneText = null; 
	boolean editMode = false;
	SearchView searchView = null; 
	
	/**
	 * Fresh ArrayLists are stored rather than the caller's list objects, and a null list becomes
	 * an empty one, so later reads never see null lists.
	 */
	static SharedUsersFragment newInstance(Context ctx, ArrayList<Member> members, ArrayList<Editor> selected, Member creator, boolean is_edit_screen) {
		AppUtils.notifyUser(ctx, "SharedUsersFragment Adding Bundle");
		SharedUsersFragment frag = new SharedUsersFragment();
		Bundle args = new Bundle();
		args.putSerializable("member_list", members != null ? new ArrayList<Member>(members) : new ArrayList<Member>());
		args.putSerializable("selected_members", selected != null ? new ArrayList<Editor>(selected) : new ArrayList<Editor>());
		args.putSerializable("rec_creator", creator);
		args.putBoolean("is_edit_screen", is_edit_screen);
		frag.setArguments(args);
		AppUtils.notifyUser(ctx, "SharedUsersFragment newInstance Bundle Size : " + AppUtils.bundleLength(args));
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_shared_users, null);
		((TextView)root.findViewById(R.id.tv_record_title)).setText("Shared with users");
		((HomeScreenActivity)getActivity()).setupToolbar((Toolbar) root
				.findViewById(R.id.toolbar));
		((Toolbar) root.findViewById(R.id.toolbar))
				.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeScreen();
					}
				});

		doneText = (TextView) root.findViewById(R.id.tv_done); 
		doneText.setTypeface(typefaceRegular);
		doneText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeScreen();
			}
		});
		
		// The editors are sorted by their natural ordering before their ids are copied, so
		// selectedIds follows that sorted order.
		selectedUsers = getSelectedMembers();
		if(selectedUsers == null || selectedUsers.size() == 0) {
			selectedIds = new ArrayList<Integer>();
			selectedUsers = new ArrayList<Editor>();			
		} else {
			Collections.sort(selectedUsers);
			selectedIds = new ArrayList<Integer>();
			for(int nCnt=0; nCnt < selectedUsers.size(); nCnt++) {
				// Ids are kept as Integer objects so that contains and indexOf match the Integer
				// parsed from a Member's id.
				selectedIds.add(new Integer(selectedUsers.get(nCnt).getUserId()));
			}
		}

		searchView = (SearchView) root.findViewById(R.id.search_users);
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint("Search for users...");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// This relies on sortMembers having created filteredMembers and on usersAdapter
				// existing. An empty query matches everyone because contains("") is true, and "an"
				// matches both "Dana" and "Anne" after lowercasing.
				filteredMembers.clear();
				for(int nCnt=0; nCnt < allMembers.size(); nCnt++) {
					if(allMembers.get(nCnt).getName().toLowerCase().contains(newText.toLowerCase()))
						filteredMembers.add(allMembers.get(nCnt));
				}
				usersAdapter.notifyDataSetChanged();
				// Returning false leaves the SearchView's own default handling in place.
				return false;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				searchView.clearFocus();
				return false;
			}
		});

		try {
			// The colour has zero alpha, which makes the search plate transparent. The try keeps a
			// missing plate view from breaking the screen.
			searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.parseColor("#00FFFFFF"));
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		listView = (ListView) root.findViewById(R.id.lv_shared_with_users);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// position indexes filteredMembers, because that is the list the adapter shows;
            	// the adapter's getItem returns null.
            	int nId = Integer.parseInt(filteredMembers.get(position).getId());
    			if (selectedIds.contains(nId)) {
    				// The index is read before anything is removed and is then used on
    				// selectedUsers. remove(new Integer(nId)) removes by value, whereas
    				// remove(nId) would treat the id as a position.
    				int nIndex = selectedIds.indexOf(nId);
    				selectedIds.remove(new Integer(nId));
    				selectedUsers.remove(nIndex);
    				usersAdapter.notifyDataSetChanged();
    			} else {
    				selectedIds.add(nId);
    				// The new editor gets the member's id string as its user id, so it can be
    				// matched against selectedIds again later.
    				Editor editor = new Editor(filteredMembers.get(position), null);
    				editor.setUserId(filteredMembers.get(position).getId());
    				selectedUsers.add(editor);
    				usersAdapter.notifyDataSetChanged();
    			}
            }
        }); 

		allMembers = getMemberList();
		editMode = isEditScreen();
		recCreator = getRecCreator();
		
		// Leave out the current user and the record creator.
		Iterator<Member> iterator = allMembers.iterator();
		while (iterator.hasNext()) {
			Member member = iterator.next();
			if(member.getEmail().equals(SessionPrefs.getEmailId(getActivity()))) {
				iterator.remove();
			} else if (recCreator != null && recCreator.getId() != null && member.getId().equals(recCreator.getId())) {
				iterator.remove();
			}
		}
		// sortMembers must run after selectedIds is built, because it reads it, and before the
		// adapter is set, because it creates filteredMembers.
		sortMembers();

		usersAdapter = new SharedUsersAdapter();
		listView.setAdapter(usersAdapter);

		// The circular default icon is used while loading, for an empty URI and on failure; loaded
		// images are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_circular_default_icon)
				.showImageForEmptyUri(R.drawable.ic_circular_default_icon).showImageOnFail(R.drawable.ic_circular_default_icon)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
				.build();

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSuccess(ApiOperation op, int code, String errMsg) {
		super.onSuccess(op, code, errMsg);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message,
			ArrayList<?> list) {
		super.onDataReceived(op, code, message, list);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message,
			TreeMap<?, ?> map) {
		super.onDataReceived(op, code, message, map);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message, Object obj) {
		super.onDataReceived(op, code, message, obj);
	}
	
	public ArrayList<Member> getMemberList() {
		return (ArrayList<Member>) getArguments().getSerializable("member_list");
	}
	
	public ArrayList<Editor> getSelectedMembers() {
		return (ArrayList<Editor>) getArguments().getSerializable("selected_members");
	}

	public Member getRecCreator() { return (Member) getArguments().getSerializable("rec_creator"); }

	public boolean isEditScreen() { return getArguments().getBoolean("is_edit_screen"); }
	 
	void closeScreen() {
		getActivity().onBackPressed();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.clear();
	}

	// Fading picture when loading in list.
	public static class FadeInDisplayListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		/**
		 * The list is static and synchronized, so all listener instances share it. Each URI fades
		 * in (500 ms) only the first time its bitmap finishes loading in the process; later loads
		 * show without animation.
		 */
		public static final List<String> loadedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedImages.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					loadedImages.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The selection is broadcast under "users". The action is SHARED_MEMBERS_EDIT when opened
		// from the edit screen and SHARED_MEMBERS otherwise, and setPackage limits delivery to
		// receivers in this app.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("users", selectedUsers);
		intent.setAction(editMode ? "SHARED_MEMBERS_EDIT" : "SHARED_MEMBERS");
		intent.putExtras(bundle);					
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
	}
	
	// Puts the selected members first, each group sorted.
	void sortMembers() {
		// For example, members with ids 5, 3 and 7 and selectedIds [3, 7] give 3 and 7 in Member's
		// natural order, followed by 5. filteredMembers is a separate copy, so clearing it during
		// a search leaves allMembers whole.
		ArrayList<Member> selectedMembers = new ArrayList<Member>();
		ArrayList<Member> unselectedMembers = new ArrayList<Member>();
		for(int nCnt=0; nCnt < allMembers.size(); nCnt++) {
			if(selectedIds.contains(Integer.parseInt(allMembers.get(nCnt).getId()))) {
				selectedMembers.add(allMembers.get(nCnt));
			} else {
				unselectedMembers.add(allMembers.get(nCnt));
			}
		}
		
		// Sort the members
		Collections.sort(selectedMembers);
		Collections.sort(unselectedMembers);

		allMembers.clear();
		allMembers.addAll(selectedMembers);
		allMembers.addAll(unselectedMembers);
		filteredMembers = new ArrayList<Member>(allMembers);
	}
	
	/**
	 * getItem returns null and getItemId returns 0; rows and clicks read filteredMembers directly
	 * instead.
	 */
	class SharedUsersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return filteredMembers.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused, and every branch below resets colour, check icon and
            // divider so no previous row's state carries over.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.shared_with_users_list_item, null);
            }
            
			int nId = Integer.parseInt(filteredMembers.get(position).getId());
			
			// Check  if selected
			if (selectedIds.contains(nId)) {
				((TextView) convertView.findViewById(R.id.tv_shared_user_name))
						.setTextColor(getResources().getColor(R.color.list_selected_text_color));
				((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
				// The divider appears only under the member whose id is last in selectedIds. With
				// [3, 7], only the row for 7 shows it.
				if(selectedIds.indexOf(nId) == selectedIds.size() - 1)
					convertView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
				else
					convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
			} else {
				((TextView) convertView.findViewById(R.id.tv_shared_user_name))
						.setTextColor(getResources().getColor(R.color.list_unselected_text_color));				
				((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
				convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
			}

			((TextView) convertView.findViewById(R.id.tv_shared_user_name))
					.setText(filteredMembers.get(position).getName());
			((TextView) convertView.findViewById(R.id.tv_shared_user_name))
					.setTypeface(typefaceRegular);

			final String imageUri = filteredMembers.get(position).getImageUrl();
			// Both a null URL and the literal text "null" count as having no image.
			if (imageUri == null || imageUri.equals("null")) {
				// Show abbreviations
				((TextView) convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
				String[] nameParts = filteredMembers.get(position).getName().split(" ");
				// Initials come from at most the first two space-separated parts, with empty parts
				// skipped. "Mary Ann Lee" gives "MA", but "Ann  Lee" splits into "Ann", "" and
				// "Lee", which gives only "A".
				int partsCount = nameParts.length >= 2 ? 2 : nameParts.length;
				String strName = "";
				for (int nIndex = 0; nIndex < partsCount; nIndex++) {
					if (!nameParts[nIndex].isEmpty())
						strName = strName + nameParts[nIndex].charAt(0);
				}
				((TextView) convertView.findViewById(R.id.tv_comment_abb)).setText(strName);
				
				// Display default image
				ImageLoader.getInstance().displayImage(null, (ImageView) convertView.findViewById(R.id.iv_comment_user_pic), 
						imageOptions, imageLoadListener);
			} else {
				// Display image.
				((ImageView) convertView.findViewById(R.id.iv_comment_user_pic)).setTag(imageUri);
				// The URI is set as the tag before loading starts, so the view carries the URI it
				// was last asked to show.
				ImageLoader.getInstance().displayImage(imageUri, (ImageView) convertView.findViewById(R.id.iv_comment_user_pic),
						imageOptions, imageLoadListener);
				((TextView) convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
			}

			return convertView;
		} 
	};
}
