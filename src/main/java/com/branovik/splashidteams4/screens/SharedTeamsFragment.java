/*
 * Shows a searchable, checkable list of teams and reports the chosen ones by broadcast when the
 * fragment is destroyed. newInstance stores the full team list, the already-chosen SharedItems and
 * an edit flag in the arguments. onCreateView reads them back, builds a parallel list of selected
 * ids, puts selected teams first through sortTeams and attaches TeamListAdapter. Typing in the
 * search view narrows filteredTeams, which both the adapter and the row click handler index by
 * position. Tapping a row toggles it in selectedTeams and selectedTeamIds, and bindAvatars fills
 * each row with up to three member avatars or initials, faded in by the shared FadeInListener.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.SharedItem;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class SharedTeamsFragment extends BaseScreenFragment {

	/**
	 * Built at the end of onCreateView and passed by bindAvatars to each image load, so loading,
	 * empty and failed images all show the default circular icon.
	 */
	DisplayImageOptions displayOptions;
	TextView doneButton;
	ListView sharedTeamsList = null;
	/**
	 * allTeams holds every team in sorted order; filteredTeams is a separate list holding the
	 * subset that matches the current search, and it is what row positions refer to.
	 */
	ArrayList<Item> allTeams = null,  filteredTeams = null;
	/**
	 * Kept parallel to selectedTeams: the id at index i belongs to the SharedItem at index i, and
	 * the click handler relies on this when it removes from both lists by the same index.
	 */
	ArrayList<Integer> selectedTeamIds = null;
	ArrayList<SharedItem> selectedTeams = null;
	TeamListAdapter adapter = null;
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInListener();
	/**
	 * Read from the arguments in onCreateView; it only chooses which broadcast action onDestroy
	 * sends.
	 */
	boolean isEditScreen = false;
	SearchView searchView = null;

	/**
	 * Both lists are copied into fresh ArrayLists before they are stored, so a null argument
	 * becomes an empty list and later adds or removes on the caller's lists do not reach the
	 * bundle. AppUtils.notifyUser is called before and after the bundle is filled, the second time
	 * with its length.
	 */
	static SharedTeamsFragment newInstance(Context context, ArrayList<Item> teams, ArrayList<SharedItem> selectedTeams, boolean isEditScreen){
		AppUtils.notifyUser(context, "SharedTeamsFragment Adding Bundle");
		SharedTeamsFragment fragment = new SharedTeamsFragment();
		Bundle args = new Bundle();
		args.putSerializable("teams_list", new ArrayList<Item>((teams != null ? teams : new ArrayList<Item>()) ));
		args.putSerializable("selected_teams", new ArrayList<SharedItem>((selectedTeams != null ? selectedTeams : new ArrayList<SharedItem>()) ));
		args.putBoolean("is_edit_screen", isEditScreen);
		fragment.setArguments(args);
		AppUtils.notifyUser(context, "SharedTeamsFragment newInstance Bundle Size : " + AppUtils.bundleLength(args));
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_shared_teams, null);
		TextView textViewTitle = (TextView) view.findViewById(R.id.tv_record_title);
		textViewTitle.setText("Shared with teams");
		
		((HomeScreenActivity)getActivity()).setupToolbar((Toolbar) view.findViewById(R.id.toolbar));
		
		((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(	 new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		doneButton = (TextView) view.findViewById(R.id.tv_done);
		doneButton.setTypeface(typefaceRegular);
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// The selection is sorted by SharedItem's natural order before the id list is built from
		// it, so both lists start out in the same order.
		selectedTeams = getSelectedTeams();
		if(selectedTeams == null || selectedTeams.size() == 0){
			selectedTeamIds = new ArrayList<Integer>();
			selectedTeams = new ArrayList<SharedItem>(); 
		}
		else{
			Collections.sort(selectedTeams);
			selectedTeamIds  = new ArrayList<Integer>();
			for(int i=0; i<selectedTeams.size(); i++){
				// The team id is used as given here, but elsewhere team ids are parsed with
				// Integer.parseInt, so they must be numeric strings or a NumberFormatException is
				// thrown.
				selectedTeamIds.add(new Integer(selectedTeams.get(i).getTeamId()));
			}
		}
		
		searchView = (SearchView) view.findViewById(R.id.search_teams);									
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint("Search for teams...");
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {		// the listener attached to the search view, filters data according to keywords
		    
			  @Override
			  public boolean onQueryTextSubmit(String query) {			//called when the query is submitted
				  searchView.clearFocus();	//move focus from view, dismissing the virtual keyboard
				  return false;
			  }				
			     				
			  @Override
			  public boolean onQueryTextChange(String query) {			//filter data while the user types
					// Rebuilds filteredTeams from allTeams on every change and keeps allTeams'
					// order, so selected teams still come first. An empty query matches every
					// team. Example: the query "DEV" matches a team named "Web Devs" because both
					// sides are lowercased.
					filteredTeams.clear();
					for(int i=0; i<allTeams.size(); i++){
						if(allTeams.get(i).getName().toLowerCase().contains(query.toLowerCase())){
							filteredTeams.add(allTeams.get(i));
						}
					}
					adapter.notifyDataSetChanged();                
					return false;
			  }
		});
		try {
			// Makes the search plate's background fully transparent; the try/catch keeps a missing
			// view or other error from stopping onCreateView.
			searchView.findViewById(R.id.search_plate).setBackgroundColor(Color.parseColor("#00FFFFFF"));
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		sharedTeamsList = (ListView) view.findViewById(R.id.lv_shared_with_teams);
		
		sharedTeamsList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // toggles the team's selection
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes filteredTeams, the same list getCount reports, so it still
				// points at the tapped team while a search is active.
				int itemId = Integer.parseInt(filteredTeams.get(position).getId());
				
				// The index found in the id list is used to remove from selectedTeams too, which
				// is only right while the two lists stay parallel.
				if(selectedTeamIds.contains(itemId)){
					int index = selectedTeamIds.indexOf(itemId);
					selectedTeamIds.remove(new Integer(itemId));
					selectedTeams.remove(index);
				}
				else{
					selectedTeamIds.add(itemId);
					// New entries are built from the Item with a null second argument, and their
					// team id is set from their own id so the key read back through getTeamId
					// matches the Item's id.
					SharedItem team = new SharedItem(filteredTeams.get(position), null);
					team.setTeamId(team.getId());
					selectedTeams.add(team);
				}
				
				// Restyles only the tapped row's views directly instead of refreshing the adapter;
				// getView applies the same colour and check icon when the row is rebound.
				if(selectedTeamIds.contains(itemId)){
					TextView userName = (TextView) view.findViewById(R.id.tv_shared_user_name);
					userName.setTextColor(getResources().getColor(R.color.list_selected_text_color));
					ImageView imgCheck = (ImageView) view.findViewById(R.id.ic_check);
					imgCheck.setImageResource(R.drawable.ic_list_checked);
				}
				else{
					TextView userName = (TextView) view.findViewById(R.id.tv_shared_user_name);
					userName.setTextColor(getResources().getColor(R.color.list_unselected_text_color));
					ImageView imgCheck = (ImageView) view.findViewById(R.id.ic_check);
					imgCheck.setImageResource(R.drawable.ic_list_unchecked);
				}
			}
		});
		
		// Must run after selectedTeamIds is filled, because sortTeams partitions by it, and before
		// the adapter is set, because getCount reads the filteredTeams list that sortTeams
		// creates.
		allTeams = getTeams();
		isEditScreen = isEditScreen();
		sortTeams();
		adapter = new TeamListAdapter();
		sharedTeamsList.setAdapter(adapter);
		
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_circular_default_icon).showImageForEmptyUri(R.drawable.ic_circular_default_icon)
		.showImageOnFail(R.drawable.ic_circular_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();	
		
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onSuccess(ApiConfig.ApiOperation operation, int status,
			String message) {
		super.onSuccess(operation, status, message);
	}

	@Override
	public void onDataReceived(ApiConfig.ApiOperation operation, int status,
			String message, ArrayList<?> resultList) {
		super.onDataReceived(operation, status, message, resultList);
	}

	@Override
	public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message,
			TreeMap<?, ?> resultMap) {
		super.onDataReceived(operation, status, message, resultMap);
	}
	
	@Override
	public void onDataReceived(ApiConfig.ApiOperation operation, int status,
			String message, Object result) {
		super.onDataReceived(operation, status, message, result);
	}
	
	public ArrayList<Item> getTeams(){
	      return (ArrayList<Item>) getArguments().getSerializable("teams_list");
	   }
	
	public ArrayList<SharedItem> getSelectedTeams(){
	      return (ArrayList<SharedItem>) getArguments().getSerializable("selected_teams");
	   }
	
	public boolean isEditScreen(){
	      return getArguments().getBoolean("is_edit_screen");
	   }
	
	void goBack(){
		getActivity().onBackPressed();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item added by the superclass or the activity, so the toolbar shows no menu
		// actions on this screen.
		menu.clear();
	}
	
	// Shows up to three member avatars, preferring members that have an icon
	void bindAvatars(final ArrayList<Member> members, final AvatarViewHolder holder) {
		
		// Picks at most three members in two passes, each in member order: first those whose URL
		// is neither null nor the literal string "null", then the rest. Example: A (no URL), B
		// (URL), C (no URL), D (URL), E (no URL) gives B, D, A.
		final ArrayList<Member> displayMembers = new ArrayList<Member>();
		for (int i = 0; i < members.size(); i++) {
			if(members.get(i).getImageUrl() != null && ! members.get(i).getImageUrl().equals("null") ){
				displayMembers.add(members.get(i));
				if(displayMembers.size() == 3)
					break;
			}
		}
		if(displayMembers.size() < 3){
			for (int i = 0; i < members.size(); i++) {
				if(members.get(i).getImageUrl() == null || members.get(i).getImageUrl().equals("null") ){
					displayMembers.add(members.get(i));
					if(displayMembers.size() == 3)
						break;
				}
			}
		}
		
		// getView calls this on the UI thread, where runOnUiThread runs the Runnable at once
		// rather than posting it.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Rows are recycled, so every layout is first made visible and each branch then
				// hides what its member count does not need.
				holder.imageLayoutContainer.setVisibility(View.VISIBLE);
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.imageLayout2.setVisibility(View.VISIBLE);

				// No members hides the whole avatar area; one member also hides the top layout and
				// the second image layout.
				if (displayMembers.size() == 0) {
					holder.imageLayoutContainer.setVisibility(View.GONE);
				} else if (displayMembers.size() == 1) {
					holder.topLayout.setVisibility(View.GONE);
					holder.imageLayout2.setVisibility(View.GONE);
					String url = displayMembers.get(0).getImageUrl();
					if (url != null && !url.equals("null")) {
						holder.userPic1.setTag(url);
						ImageLoader.getInstance().displayImage(url,
								holder.userPic1, displayOptions, imageListener);
						holder.memberName1.setVisibility(View.GONE);
					} else {
						holder.userPic1.setVisibility(View.VISIBLE);
						// initials from the first two words of the name
						String[] userNames = displayMembers.get(0).getName().split(" ");
						String text = "";
						// At most the first two tokens are read and empty tokens add nothing.
						// Example: "Ana Maria Lopez" gives "AM", and " Bob" splits into "" and
						// "Bob" and gives "B".
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length) ; i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName1.setVisibility(View.VISIBLE);
						holder.memberName1.setText(text);
						// The URL here is null or "null", so the display options show the default
						// circular icon and the initials text sits with it.
						ImageLoader.getInstance().displayImage(url, holder.userPic1,
								displayOptions, imageListener);
					}
				} else if (displayMembers.size() == 2) {
					// Two members keep both lower slots visible and hide only the top layout.
					holder.topLayout.setVisibility(View.GONE);
					String url = displayMembers.get(0).getImageUrl();
					if (url != null && !url.equals("null")) {
						holder.userPic1.setTag(url);
						ImageLoader.getInstance().displayImage(url,
								holder.userPic1, displayOptions, imageListener);
						holder.memberName1.setVisibility(View.GONE);
					} else {
						holder.userPic1.setVisibility(View.VISIBLE);
						String[] userNames = displayMembers.get(0).getName().split(" ");
						String text = "";
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length); i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName1.setVisibility(View.VISIBLE);
						holder.memberName1.setText(text);
						ImageLoader.getInstance().displayImage(url, holder.userPic1,
								displayOptions, imageListener);
					}

					String url2 = displayMembers.get(1).getImageUrl();
					if (url2 != null && !url2.equals("null")) {
						holder.userPic2.setTag(url2);
						ImageLoader.getInstance().displayImage(url2,
								holder.userPic2, displayOptions, imageListener);
						holder.memberName2.setVisibility(View.GONE);
					} else {
						holder.userPic2.setVisibility(View.VISIBLE);
						String[] userNames = displayMembers.get(1).getName().split(" ");
						String text = "";
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length); i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName2.setVisibility(View.VISIBLE);
						holder.memberName2.setText(text);
						ImageLoader.getInstance().displayImage(url2, holder.userPic2,
								displayOptions, imageListener);
					}

				} else {
					// Three chosen members fill all three slots and leave every layout visible.
					String url = displayMembers.get(0).getImageUrl();
					if (url != null && !url.equals("null")) {
						holder.userPic1.setTag(url);
						ImageLoader.getInstance().displayImage(url,
								holder.userPic1, displayOptions, imageListener);
						holder.memberName1.setVisibility(View.GONE);
					} else {
						holder.userPic1.setVisibility(View.VISIBLE);
						String[] userNames = displayMembers.get(0).getName().split(" ");
						String text = "";
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length); i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName1.setVisibility(View.VISIBLE);
						holder.memberName1.setText(text);
						ImageLoader.getInstance().displayImage(url, holder.userPic1,
								displayOptions, imageListener);
					}

					String url2 = displayMembers.get(1).getImageUrl();
					if (url2 != null && !url2.equals("null")) {
						holder.userPic2.setTag(url2);
						ImageLoader.getInstance().displayImage(url2,
								holder.userPic2, displayOptions, imageListener);
						holder.memberName2.setVisibility(View.GONE);
					} else {
						holder.userPic2.setVisibility(View.VISIBLE);
						String[] userNames = displayMembers.get(1).getName().split(" ");
						String text = "";
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length) ; i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName2.setVisibility(View.VISIBLE);
						holder.memberName2.setText(text);
						ImageLoader.getInstance().displayImage(url2, holder.userPic2,
								displayOptions, imageListener);
					}
					
					String url3 = displayMembers.get(2).getImageUrl();
					if (url3 != null && !url3.equals("null")) {
						holder.userPic3.setTag(url3);
						ImageLoader.getInstance().displayImage(url3,
								holder.userPic3, displayOptions, imageListener);
						holder.memberName3.setVisibility(View.GONE);
					} else {
						holder.userPic3.setVisibility(View.VISIBLE);
						String[] userNames = displayMembers.get(2).getName().split(" ");
						String text = "";
						for(int i=0; i<( userNames.length > 2 ? 2 : userNames.length) ; i++){
							if (!userNames[i].isEmpty())
								text = text + userNames[i].charAt(0);
						}
						holder.memberName3.setVisibility(View.VISIBLE);
						holder.memberName3.setText(text);
						ImageLoader.getInstance().displayImage(url3, holder.userPic3,
								displayOptions, imageListener);
					}
					
					// "+N" badge for members beyond the first three
					if (members.size() > 3) {
						// Counts all members, not only those shown or those with images. Example:
						// six members show "+3".
						int moreCount = members.size() - 3;
						holder.memberName4.setText("+" + moreCount);
						holder.memberName4.setVisibility(View.VISIBLE);
						holder.userPic4.setVisibility(View.VISIBLE);
					}
					else{
						holder.memberName4.setVisibility(View.GONE);
						holder.userPic4.setVisibility(View.GONE);
					}

				}
			}
		});

	}

	// Fades an image in the first time its URL is displayed
	public static class FadeInListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		   
		   /**
		    * Static, so the record of faded URIs is shared by every listener instance and fragment
		    * in the process. Entries are never removed, so each distinct URI fades in once per
		    * process and later loads of it appear without animation.
		    */
		   public static final List<String> fadedImageUrls = Collections.synchronizedList(new LinkedList<String>());   
		   
		   @Override                           
		   public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {   
		      if (loadedImage != null) {   
		         ImageView imageView = (ImageView) view;   
		         // A null bitmap is skipped without being recorded, so a URI whose load produced
		         // no bitmap can still fade in on a later successful load.
		         boolean firstDisplay = !fadedImageUrls.contains(uri);   
		         if (firstDisplay) {   
		            com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);   
		            fadedImageUrls.add(uri);   
		         }   
		      }   
		   }   
		}
	
	@Override
	public void onDestroy() {
		
		// The selection is delivered only here. The Done button and the toolbar navigation just go
		// back, and leaving the screen ends up in this broadcast.
		super.onDestroy();
		
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// selectedTeams holds the SharedItems passed in, plus any toggled on and minus any toggled
		// off.
		bundle.putSerializable("teams", selectedTeams);
		// The edit flag from the arguments picks which of two actions the receivers see.
		intent.setAction(isEditScreen ? "SHARED_TEAMS_EDIT" : "SHARED_TEAMS");
		intent.putExtras(bundle);
		// setPackage limits delivery to receivers inside this app's own package.
		intent.setPackage(getActivity().getPackageName());
		getActivity().sendBroadcast(intent);
		
	}
	
	/**
	 * Adapter over filteredTeams. Each row shows the team name, its selected state and a member
	 * avatar strip filled by bindAvatars.
	 */
	class TeamListAdapter extends BaseAdapter{
		
		AvatarViewHolder viewHolder = null;
		@Override
		public int getCount() {
			return filteredTeams.size();
		}

		/**
		 * getItem and getItemId return placeholders; the click handler reads filteredTeams by
		 * position instead.
		 */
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
			
			// The field is reset on each call and holds only the holder of the row being bound.
			viewHolder = null;
			// A new row inflates the layout and caches its views in a holder stored as the row's
			// tag; a recycled row reuses the tag.
			if(convertView == null){
				convertView = getActivity().getLayoutInflater().inflate(R.layout.shared_with_teams_list_item, null);
				viewHolder = new AvatarViewHolder();

				viewHolder.userPic1 = (ImageView) convertView.findViewById(R.id.iv_userpic_1);
				viewHolder.userPic2 = (ImageView) convertView.findViewById(R.id.iv_userpic_2);
				viewHolder.userPic3 = (ImageView) convertView.findViewById(R.id.iv_userpic_3);
				viewHolder.userPic4 = (ImageView) convertView.findViewById(R.id.iv_userpic_4);
				viewHolder.memberName1 = (TextView) convertView.findViewById(R.id.tv_member_name_1);
				viewHolder.memberName2 = (TextView) convertView.findViewById(R.id.tv_member_name_2);
				viewHolder.memberName3 = (TextView) convertView.findViewById(R.id.tv_member_name_3);
				viewHolder.memberName4 = (TextView) convertView.findViewById(R.id.tv_member_name_4);
				viewHolder.imageLayout1 = (RelativeLayout) convertView.findViewById(R.id.rl_image_1);
				viewHolder.imageLayout2 = (RelativeLayout) convertView.findViewById(R.id.rl_image_2);
				viewHolder.imageLayout3 = (RelativeLayout) convertView.findViewById(R.id.rl_image_3);
				viewHolder.topLayout = (RelativeLayout) convertView.findViewById(R.id.rl_top_layout);
				viewHolder.imageLayoutContainer = (RelativeLayout) convertView.findViewById(R.id.rl_image_layout);
		
				convertView.setTag(viewHolder);
			}
			else{
				viewHolder = (AvatarViewHolder) convertView.getTag();
			}
			
			// Team ids must be numeric strings, and the parsed value is boxed for the contains
			// check on the Integer list.
			int itemId = Integer.parseInt(filteredTeams.get(position).getId());
			
			if(selectedTeamIds.contains(itemId)){
				TextView userName = (TextView) convertView.findViewById(R.id.tv_shared_user_name);
				userName.setTextColor(getResources().getColor(R.color.list_selected_text_color));
				ImageView imgCheck = (ImageView) convertView.findViewById(R.id.ic_check);
				imgCheck.setImageResource(R.drawable.ic_list_checked);
				// For a selected team, the divider is shown only when its id is the last entry in
				// selectedTeamIds, which is in selection order rather than display order.
				if(selectedTeamIds.indexOf(itemId) == selectedTeamIds.size()-1){
					convertView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
				}
				else{
					convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
				}
			}
			else{
				TextView userName = (TextView) convertView.findViewById(R.id.tv_shared_user_name);
				userName.setTextColor(getResources().getColor(R.color.list_unselected_text_color));
				ImageView imgCheck = (ImageView) convertView.findViewById(R.id.ic_check);
				imgCheck.setImageResource(R.drawable.ic_list_unchecked);
				convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
			}
			TextView userName = (TextView) convertView.findViewById(R.id.tv_shared_user_name);
			userName.setText(filteredTeams.get(position).getName());
			userName.setTypeface(typefaceRegular);
			
			if(viewHolder != null){
				// A team with no member list is bound with an empty list, which hides the avatar
				// area.
				bindAvatars(filteredTeams.get(position).getMembers() == null ? new ArrayList<Member>() : filteredTeams.get(position).getMembers(), viewHolder);
			}

			new Thread() {
				@Override
				public void run() {
					super.run();
				}
			}.start();
			
			return convertView;
		}
		
	}

	/**
	 * Caches one row's view lookups so recycled rows skip findViewById. bindAvatars toggles the
	 * visibility of the top, second and container layouts and fills the three picture and name
	 * pairs plus the "+N" pair.
	 */
	class AvatarViewHolder {

		public ImageView userPic1 = null;
		public ImageView userPic2 = null;
		public ImageView userPic3 = null;
		public ImageView userPic4 = null;
		public TextView memberName1 = null;
		public TextView memberName2 = null;
		public TextView memberName3 = null;
		public TextView memberName4 = null;
		public RelativeLayout imageLayout1 = null;
		public RelativeLayout imageLayout2 = null;
		public RelativeLayout imageLayout3 = null;
		public RelativeLayout topLayout = null;
		public RelativeLayout imageLayoutContainer = null;
	}
	
	// Puts selected teams first, each group sorted, and resets the filtered list
	void sortTeams(){
		// Partitions allTeams by selectedTeamIds, sorts each part by Item's natural order, and
		// puts the selected part first. Example: teams with ids 1, 2 and 3, with only 3 selected,
		// become 3, 1, 2. It runs only from onCreateView, so later taps do not reorder the list.
		ArrayList<Item> selectedItems = new ArrayList<Item>();
		ArrayList<Item> unselectedItems = new ArrayList<Item>();
		
		for(int i=0; i<allTeams.size(); i++){
			int itemId = Integer.parseInt(allTeams.get(i).getId());
			if(selectedTeamIds.contains(itemId)){
				selectedItems.add(allTeams.get(i));
			}
			else
				unselectedItems.add(allTeams.get(i));
			
		}
		Collections.sort(selectedItems);
		Collections.sort(unselectedItems);
		
		// allTeams is rebuilt in place, while filteredTeams gets its own copy so clearing it
		// during a search leaves allTeams intact.
		allTeams.clear();
		allTeams.addAll(selectedItems);
		allTeams.addAll(unselectedItems);
		filteredTeams = new ArrayList<Item>(allTeams);
		
	}
	
}
