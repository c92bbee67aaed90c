/*
 * Builds the side panel of the home screen: the signed-in user's header, the organization's team
 * list, four record filters and an add menu for admins. Data comes from the local database in
 * offline mode, and from four TeamsApi requests on every resume or pull-to-refresh. Each request
 * is logged in pendingRequests under a shared lock, and the pull-to-refresh spinner stops once
 * every logged request has answered. API answers arrive in the onDataReceived callbacks, which
 * store the user or organization and call populateViews to redraw on the UI thread. The admin add
 * menu is inflated once, placed beside the add button, and opened and closed by toggleAddMenu.
 */
package com.branovik.splashidteams4.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.controllers.TeamsAdapter;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

/**
 * Receives pull-to-refresh through OnRefreshListener, and API results through the onSuccess and
 * onDataReceived overrides of BaseScreenFragment.
 */
public class TeamsListFragment extends BaseScreenFragment implements SwipeRefreshLayout.OnRefreshListener{

	/**
	 * Guards every add to and remove from pendingRequests, because request methods and result
	 * callbacks may run on different threads.
	 */
	private final Object lock = new Object();
	Organization organization;
		
	android.widget.RelativeLayout parentLayout;
	/**
	 * One entry per request still waiting for an answer; the same operation can appear more than
	 * once if loadData runs again before earlier answers arrive.
	 */
	ArrayList<ApiOperation> pendingRequests = new ArrayList<ApiOperation>();
	
	ImageView addButton = null;
	Detail user;
	
	/**
	 * Screen position of the add button, as x then y, filled in populateViews just before
	 * showAddMenu reads it.
	 */
	int[] addButtonLocation;
	
	/**
	 * Inflated by showAddMenu; toggleAddMenu reads it, so the menu must exist before the menu is
	 * toggled.
	 */
	View addMenuView;
	DisplayImageOptions imageOptions;
	/**
	 * Fades each image in the first time its URI finishes loading in this process, using the
	 * static list kept by FadeInImageListener.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();
	TeamsAdapter teamsAdapter = null;
	RecyclerView teamsRecyclerView = null;
	SwipeRefreshLayout swipeRefresh = null;
	/**
	 * True while the add options are shown; toggleAddMenu flips it before its animation starts, so
	 * the animation-end handler reads the new state.
	 */
	boolean addMenuOpen = false;
	
	/**
	 * Puts the user into the fragment arguments, so getUser can read it back after the fragment is
	 * recreated.
	 */
	public static TeamsListFragment newInstance(Context context, Detail user){
		AppUtils.notifyUser(context, "TeamsListFragment Adding Bundle");
		TeamsListFragment fragment = new TeamsListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", user);
		fragment.setArguments(bundle);
		AppUtils.notifyUser(context, "TeamsListFragment newInstance Bundle Size : "+AppUtils.bundleLength(bundle));
		return fragment;
	}
	
	/**
	 * Uses the "user" argument first and falls back to the host's user field; the fallback casts
	 * the host to HomeScreenActivity, so another host type fails there.
	 */
	public Detail getUser(){
		Detail returnValue = (Detail)getArguments().getSerializable("user");
		if(returnValue == null && getActivity() != null && ((HomeScreenActivity)getActivity()).user != null){
			returnValue = ((HomeScreenActivity)getActivity()).user;
		}
		
		if(returnValue != null){
			return returnValue;
		}else{
			return null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		// Inflated with no parent; the view is attached by the fragment manager after it is
		// returned.
		View view = inflater.inflate(R.layout.fragment_teamslist1, null);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(this);
		
		teamsRecyclerView = (RecyclerView) view.findViewById(R.id.teams_recycler_view);
		// Starts with no teams; populateViews(true) fills the adapter once an organization is
		// known.
		teamsAdapter = new TeamsAdapter(new ArrayList<>(),getActivity());
		teamsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		teamsRecyclerView.setItemAnimator(new DefaultItemAnimator());
		teamsRecyclerView.setAdapter(teamsAdapter);
		
		parentLayout = (RelativeLayout)view.findViewById(R.id.rl_parent_layout);		
		addButton = (ImageView)view.findViewById(R.id.iv_add_button);
		
		
		// Shows the same circular placeholder while loading, for a missing URI and on failure, and
		// caches loaded images in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_circular_default_icon)
		.showImageForEmptyUri(R.drawable.ic_circular_default_icon)
		.showImageOnFail(R.drawable.ic_circular_default_icon)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
		
		// Read here, so the user is already set when onActivityCreated decides whether to fill the
		// header.
		user = getUser();
		
		((TextView)view.findViewById(R.id.tv_username)).setTypeface(typefaceBold);
		((TextView)view.findViewById(R.id.tv_user_email_address)).setTypeface(typefaceRegular);
					
		view.findViewById(R.id.ll_all_records).setOnClickListener(filterClickListener);
		((TextView)view.findViewById(R.id.tv_filter_all_record)).setTypeface(typefaceBold);
		((TextView)view.findViewById(R.id.tv_filter_all_record_count)).setTypeface(typefaceBold);
		
		
		view.findViewById(R.id.ll_my_records).setOnClickListener(filterClickListener);
		((TextView)view.findViewById(R.id.tv_filter_my_records)).setTypeface(typefaceBold);
		((TextView)view.findViewById(R.id.tv_filter_my_records_count)).setTypeface(typefaceBold);
		
		view.findViewById(R.id.ll_shared_with_me).setOnClickListener(filterClickListener);
		((TextView)view.findViewById(R.id.tv_filter_shared)).setTypeface(typefaceBold);
		((TextView)view.findViewById(R.id.tv_filter_shared_count)).setTypeface(typefaceBold);
		
		view.findViewById(R.id.ll_favorites).setOnClickListener(filterClickListener);
		((TextView)view.findViewById(R.id.tv_filter_favorites)).setTypeface(typefaceBold);
		((TextView)view.findViewById(R.id.tv_filter_favorites_count)).setTypeface(typefaceBold);
		
		
		((TextView)view.findViewById(R.id.tv_org_name)).setTypeface(typefaceBold);
		
		// Opens the profile screen with request code 11; its result is handled in
		// onActivityResult, where RESULT_OK leads to sign-out.
		view.findViewById(R.id.iv_toggle_drawer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("user", user);
				intent.putExtra("org", organization);
				intent.setClass(getActivity(), UserProfileScreenActivity.class);
				startActivityForResult(intent, 11); 
			}
		});
		
		view.findViewById(R.id.iv_org_settings).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getResources().getString(R.string.org_settings_msg), Toast.LENGTH_SHORT).show();
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Offline mode fills the views from stored data; online mode fills only the user header
		// here and waits for the API to supply the organization.
		if(SessionPrefs.isOfflineMode(getActivity())){
			loadFromDatabase();
		}else{
			if(user != null){
				populateViews(false);
			}
		}
		// On dual-pane layouts, the details pane starts with filter index 0; an empty TreeMap is
		// passed while the host has no records yet.
		if(getActivity() instanceof HomeScreenActivity &&
				getResources().getBoolean(R.bool.dual_pane)){
			final HomeScreenActivity hsa = (HomeScreenActivity)getActivity(); 
			//show all records on the right by default.
			hsa.showRecordDetails(0,
					(hsa.allRecords==null?new TreeMap():hsa.allRecords), null, "");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after onActivityCreated and again on every return to the screen, so the data is
		// fetched from the server each time.
		loadData();
	}
	/** Called when swipe layout is pulled with the finger */
	@Override
	public void onRefresh() {
		if(AppUtils.isNetworkAvailable(getActivity())){
			loadData();
		}else{
			Toast.makeText(getActivity(),
					getResources().getString(R.string.need_internet_to_use_this_feature)
					, Toast.LENGTH_SHORT).show();
			// Without a network, loadData is not called and no callback will stop the spinner, so
			// it is stopped here.
			swipeRefresh.setRefreshing(false);
		}
		
	}
	
	void loadData(){
		// Nothing is requested or logged while no session is active, so the spinner is never
		// stopped by a callback in that case.
		if(TeamsIDApplication.sessionActive){
			// Each request is paired with a pending entry, and the spinner stops only after all
			// four entries have been removed by their answers.
			new TeamsApi().getOrganizationDetails(TeamsListFragment.this, getActivity());
			addPendingRequest(ApiOperation.GET_ORGANIZATION_DETAILS);
			
			new TeamsApi().getOrgUsers(this, getActivity());
			addPendingRequest(ApiOperation.GET_ORG_USERS);
			
			new TeamsApi().getUserProfilePic(this, getActivity());
			addPendingRequest(ApiOperation.GET_USER_PROFILE_PIC);
			
			new TeamsApi().getAllTypes(this, getActivity());
			addPendingRequest(ApiOperation.GET_ALL_TYPES);
		}
	}
	/**
	 * Duplicates are kept, so two refreshes in a row need two answers per operation before the
	 * list empties.
	 */
	void addPendingRequest(ApiOperation request){
		synchronized (lock) {
			pendingRequests.add(request);				
		}
	}
	/**
	 * ArrayList.remove(Object) drops only the first matching entry, so each answer clears one
	 * request; an operation that is not in the list is ignored.
	 */
	void removePendingRequest(ApiOperation request){
		synchronized (lock) {
			pendingRequests.remove(request);
		}
	}
	
	/**
	 * With false, this fills the user name, email, picture and the organization header.
	 * With true, it fills the organization's teams, the my-records filter and the logo. It always
	 * runs on the UI thread because results may arrive on another thread. The add-menu check at
	 * the end runs in both modes.
	 */
	void populateViews(final boolean forOrganization){
		// A detached fragment has no activity to post to, so the update is dropped.
		if(getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// Checked inside the posted task, because the view may be destroyed between
				// posting and running.
				if(getView() == null) return;
				if(!forOrganization){
					((TextView)getView().findViewById(R.id.tv_username)).setText(user.getName());
					((TextView)getView().findViewById(R.id.tv_user_email_address)).setText(user.getEmail());
					
					if(user.getOrganization() != null){
						((TextView)getView().findViewById(R.id.tv_org_name)).setText(user.getOrganization().getName());
					}
					
					if(user.getOrganization()!= null && user.getOrganization().isAdmin()){
						getView().findViewById(R.id.iv_org_settings).setVisibility(View.VISIBLE);
					}else{
						getView().findViewById(R.id.iv_org_settings).setVisibility(View.GONE);
					}
					
					String imageUrl = user.getProfilePicUrl();
					// The literal text "null" is treated the same as a missing URL.
					if(imageUrl != null && !imageUrl.equals("null")){
						((ImageView)getView().findViewById(R.id.iv_user_profile_pic)).setTag(imageUrl);
						ImageLoader.getInstance().displayImage(imageUrl,
							     (ImageView)getView().findViewById(R.id.iv_user_profile_pic), imageOptions, imageListener);
						((TextView)getView().findViewById(R.id.tv_user_name_abb)).setVisibility(View.GONE);
					}else{
						//Show user's abbreviation as profile pic
						((TextView)getView().findViewById(R.id.tv_user_name_abb)).setVisibility(View.VISIBLE);
						String initials = "";
						if(user.getName() != null){
							// Initials come from the first two space-separated words, for example
							// "Alpha Beta Gamma" gives "AB"; with "Alpha  Beta" the split gives
							// "Alpha", "" and "Beta", and the empty second word is skipped, so
							// only "A" results.
							String str[] = user.getName().split(" ");
							int count = str.length>2?2:str.length;
							for(int i=0; i<count;i++){						
								if (!str[i].isEmpty())
									initials = initials+str[i].charAt(0);
							}
						}
						((TextView)getView().findViewById(R.id.tv_user_name_abb)).setText(initials);								    
						// With no usable URL, the image loader shows the placeholder from
						// showImageForEmptyUri, under the initials view made visible above.
						ImageLoader.getInstance().displayImage(imageUrl,
							     (ImageView)getView().findViewById(R.id.iv_user_profile_pic), imageOptions, imageListener);
					}
					
					if(user.getOrganization() != null){
						imageUrl = user.getOrganization().getLogo();
						if(imageUrl != null && !imageUrl.equals("null")){
							((ImageView)getView().findViewById(R.id.iv_org_logo)).setTag(imageUrl);
							ImageLoader.getInstance().displayImage(imageUrl,  (ImageView)getView().findViewById(R.id.iv_org_logo), imageOptions, imageListener);
						    ((TextView)getView().findViewById(R.id.tv_org_logo_name)).setVisibility(View.GONE);
						}else{
							//Show organization's abbreviation as profile pic
							((TextView)getView().findViewById(R.id.tv_org_logo_name)).setVisibility(View.VISIBLE);
							String initials = "";
							if(user.getOrganization().getName() != null){
								String str[] = user.getOrganization().getName().split(" ");
								int count = str.length>2?2:str.length;
								for(int i=0; i<count;i++){						
									if (!str[i].isEmpty())
										initials = initials+str[i].charAt(0);
								}
							}
							
							((TextView)getView().findViewById(R.id.tv_org_logo_name)).setText(initials);								    
							ImageLoader.getInstance().displayImage(imageUrl,
								     (ImageView)getView().findViewById(R.id.iv_org_logo), imageOptions, imageListener);
						}
					}
				}else{
					// Stores the my-records flag in preferences, then shows or hides the
					// my-records filter to match it.
					SessionPrefs.setMyRecords(getActivity(),organization.isMyRecordsEnabled());
					if(organization.isMyRecordsEnabled()){
						getView().findViewById(R.id.ll_my_records).setVisibility(View.VISIBLE);
					}else{
						getView().findViewById(R.id.ll_my_records).setVisibility(View.GONE);
					}
					
					// Replaces the adapter's teams and redraws the whole list.
					teamsAdapter.setTeams(organization.getTeams());
					teamsAdapter.notifyDataSetChanged();
					
					if(organization!= null && organization.isAdmin()){
						getView().findViewById(R.id.iv_org_settings).setVisibility(View.VISIBLE);
					}else{
						getView().findViewById(R.id.iv_org_settings).setVisibility(View.GONE);
					}
					
					if(organization != null){
						String imageUrl = organization.getLogo();
						// For example, a logo "a.png" without an absolute URL is loaded from
						// ApiConfig.logosUrl followed by "a.png".
						if(imageUrl != null && !imageUrl.equals("null")){
							((ImageView)getView().findViewById(R.id.iv_org_logo)).setTag(imageUrl);
							// The organization logo path is relative and is prefixed with
							// ApiConfig.logosUrl unless hasAbsoluteLogoUrl says it is complete.
							// The organization logo above is used exactly as given.
							ImageLoader.getInstance().displayImage(organization.hasAbsoluteLogoUrl()?imageUrl:ApiConfig.logosUrl+imageUrl,  (ImageView)getView().findViewById(R.id.iv_org_logo), imageOptions, imageListener);
						    ((TextView)getView().findViewById(R.id.tv_org_logo_name)).setVisibility(View.GONE);
						}else{
							//Show organization's abbreviation as profile pic
							((TextView)getView().findViewById(R.id.tv_org_logo_name)).setVisibility(View.VISIBLE);
							String initials = "";
							if(organization.getName() != null){
								String str[] = organization.getName().split(" ");
								int count = str.length>2?2:str.length;
								for(int i=0; i<count;i++){						
									if (!str[i].isEmpty())
										initials = initials+str[i].charAt(0);
								}
							}
							
							((TextView)getView().findViewById(R.id.tv_org_logo_name)).setText(initials);								    
							ImageLoader.getInstance().displayImage(imageUrl,
								     (ImageView)getView().findViewById(R.id.iv_org_logo), imageOptions, imageListener);
						}
					}
				}
				// Runs for both modes, so the add menu appears as soon as an admin organization is
				// known, whichever update comes first.
				if(organization != null && organization.isAdmin()){
					// Once the menu is inserted at index 2 the layout holds at least three
					// children, so later updates do not add a second menu.
					if(parentLayout.getChildCount() < 3) {
						addButtonLocation = new int[2];
					    // The location is read on the UI thread after layout; before layout it can
					    // still be zero, and showAddMenu then skips placing the menu.
					    addButton.getLocationOnScreen(addButtonLocation);
						showAddMenu();
					}
				}
			}
			
		});
	}
	
	void showAddMenu() { 
		// Inflated with no parent; showAddMenu adds it to parentLayout only when the add button
		// has a known position.
		addMenuView = getActivity().getLayoutInflater().inflate(R.layout.add_button_layout, null);
		((TextView)addMenuView.findViewById(R.id.tv_add_member)).setTypeface(typefaceBold);
		((TextView)addMenuView.findViewById(R.id.tv_add_team)).setTypeface(typefaceBold);
		((TextView)addMenuView.findViewById(R.id.tv_add_record)).setTypeface(typefaceBold);
		addMenuView.findViewById(R.id.rl_add_new_member).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!AppUtils.isNetworkAvailable(getActivity())){
					Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
					return;
				}
				// Tablets open a separate activity; phones stack a fragment over the records list
				// with a back-stack entry, so Back returns to the list.
				if(AppUtils.isTablet(getActivity())){
					 toggleAddMenu();
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), AddNewMemberActivity.class);
					 // The organization's teams go to the invite screen, so an organization must
					 // already be loaded when the menu is used.
					 intent.putExtra("teams", organization.getTeams());
					 startActivity(intent);
				 }else{
						toggleAddMenu();
						InviteMemberFragment fragmentNew = InviteMemberFragment.newInstance(organization.getTeams());
						android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.add(R.id.fl_recordslist, fragmentNew);
						transaction.addToBackStack("record_list");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.commit();
				 }
			}
		});
		
		addMenuView.findViewById(R.id.rl_add_new_team).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!AppUtils.isNetworkAvailable(getActivity())){
					Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
					return;
				}
				if(AppUtils.isTablet(getActivity())){
					 toggleAddMenu();
					 Intent intent = new Intent();
					 intent.setClass(getActivity(), AddNewTeamActivity.class);
					 intent.putExtra("member_list", organization.getMembers());
					 startActivity(intent);
				 }else{
						toggleAddMenu();
						AddTeamFragment fragmentNew = AddTeamFragment.newInstance(organization.getMembers());
						android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
						transaction.add(R.id.fl_recordslist, fragmentNew);
						transaction.addToBackStack("record_list");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.commit();
				 }
			}
		});
		
		addMenuView.findViewById(R.id.rl_add_new_record).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!AppUtils.isNetworkAvailable(getActivity())){
					Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
					return;
				}
				toggleAddMenu();
				// A new record has no record or key; dual-pane layouts edit it in the details
				// pane, others replace the records list.
				RecordEditFragment detailsFragment = RecordEditFragment.newInstance(null, null);
				android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
				if(getResources().getBoolean(R.bool.dual_pane))
					transaction.replace(R.id.fl_recorddetails, detailsFragment);
				else
					transaction.replace(R.id.fl_recordslist, detailsFragment);
				transaction.addToBackStack("record_details_edit");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.commit();
			}
		});
		
		// Tapping the dimmed background closes the menu just like the plus icon below.
		getView().findViewById(R.id.view_blackout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleAddMenu();
			}
		});
		
		addMenuView.findViewById(R.id.iv_add_new).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleAddMenu();
			}
		});
		
		// A zero or negative coordinate means the button was not placed yet, so the menu is not
		// added and a later populateViews can try again.
		int addButtonX = addButtonLocation[0];
	    int addButtonY = addButtonLocation[1];
	    
		if (addButtonX > 0 
	            && addButtonY > 0) {
	            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	                    RelativeLayout.LayoutParams.FILL_PARENT, dpToPx(150));
	            layoutParams.leftMargin = 0;
	            // The menu's top edge sits 63 dp above the button, less the status bar; for
	            // example, with density 2, y 1000 and a 48-pixel status bar: 1000 - 48 - 126 = 826
	            // pixels, with a height of 300 pixels.
	            layoutParams.topMargin = addButtonY-getStatusBarHeight()-dpToPx(63);
	            addMenuView.setLayoutParams(layoutParams);
	            // Inserting at index 2 keeps the menu in a fixed place in the child order; a
	            // failing insert is logged and the menu is not shown.
	            try{parentLayout.addView(addMenuView,2);}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public int getStatusBarHeight() {
	    int result = 0;
	    // Looks up the platform's own dimension; getIdentifier returns 0 when it is missing, and
	    // the height then stays 0.
	    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	    if (resourceId > 0) {
	        result = getResources().getDimensionPixelSize(resourceId);
	    }
	    return result;
	}
	
	public static int dpToPx(int dp)
	{
	    // Uses the system display density and truncates, for example 63 dp at density 1.5 gives
	    // 94.5, so 94 pixels.
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	@Override
	public void onSuccess(ApiOperation operation, int status, String errorMessage) {
		super.onSuccess(operation, status, errorMessage);
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int status,
			String errorMessage, Object data) {
		super.onDataReceived(operation, status, errorMessage, data);
		// Only an Organization payload is stored; any other payload still counts as an answer
		// below.
		if(operation == ApiOperation.GET_ORGANIZATION_DETAILS){
			if(data instanceof Organization){
				organization = (Organization)data;
				populateViews(true);
				
			}
		}else if(operation == ApiOperation.GET_USER_PROFILE_PIC){
			// The payload is cast to Detail and its email is saved to preferences before the
			// header is redrawn.
			user = (Detail)data;
			if(getActivity() != null) SessionPrefs.saveEmailId(getActivity(), user.getEmail()); 
			populateViews(false);
		}
		// Every operation that reaches this callback clears one pending entry, whatever its type.
		removePendingRequest(operation);	
		// The spinner stops only once all logged requests have answered.
		if(pendingRequests.size() == 0){
			stopRefreshing();
		}
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int status,
			String errorMessage, ArrayList<?> data) {
		super.onDataReceived(operation, status, errorMessage, data);
		// Only the list-type answers for types and organization users clear entries here; other
		// list answers leave the pending list unchanged.
		if(operation == ApiOperation.GET_ALL_TYPES || operation == ApiOperation.GET_ORG_USERS){
			removePendingRequest(operation);
		}
		if(pendingRequests.size() == 0){
			stopRefreshing();
		}
	}
	/*
	 * Hide refresh animation
	 */
	void stopRefreshing(){
		// Posted to the UI thread because callbacks may arrive on another thread; skipped when the
		// fragment is detached.
		if(getActivity() != null){			
			getActivity().runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
				}
			});			
		}
	}
	
	void showNoOrgDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A non-cancelable dialog ignores Back and outside taps, so the OK button is the only way
		// to close it.
		builder.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.setMessage(getString(R.string.no_org_error));
		
		dialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, "OK", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Resets all four filters to the normal look, then highlights the tapped one and asks the host
	 * to show its records.
	 */
	View.OnClickListener filterClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((TextView)getView().findViewById(R.id.tv_filter_all_record)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_all_record_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_all_record_count)).setBackgroundResource(R.drawable.record_count_bg);
			
			((TextView)getView().findViewById(R.id.tv_filter_my_records)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_my_records_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_my_records_count)).setBackgroundResource(R.drawable.record_count_bg);
			
			((TextView)getView().findViewById(R.id.tv_filter_shared)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_shared_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_shared_count)).setBackgroundResource(R.drawable.record_count_bg);
			
			((TextView)getView().findViewById(R.id.tv_filter_favorites)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_favorites_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
			((TextView)getView().findViewById(R.id.tv_filter_favorites_count)).setBackgroundResource(R.drawable.record_count_bg);
						
			// Each filter passes its own index to showRecordDetails: 0 all, 1 mine, 2 shared, 3
			// favorites, each with the matching record map from the host.
			switch (v.getId()) {
			case R.id.ll_all_records:
				((TextView)getView().findViewById(R.id.tv_filter_all_record)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_all_record_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_all_record_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
				if(getActivity() instanceof HomeScreenActivity){
					((HomeScreenActivity)getActivity()).showRecordDetails(0,
							((HomeScreenActivity)getActivity()).allRecords, null, "");
				}				
				break;
			case R.id.ll_my_records:
				((TextView)getView().findViewById(R.id.tv_filter_my_records)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_my_records_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_my_records_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
				if(getActivity() instanceof HomeScreenActivity){
					((HomeScreenActivity)getActivity()).showRecordDetails(1,
							((HomeScreenActivity)getActivity()).myRecords, null, "");
				}
				break;
			case R.id.ll_shared_with_me:
				// Shared records need shared teams on both the organization and the user's selected one.
				// A null user passes the user checks, but a null organization always shows the
				// dialog.
				if(organization == null || (organization != null && organization.getId() == null)||
						(user != null && user.getOrganization() == null) ||(user != null && user.getOrganization() != null && user.getOrganization().getId() == null)){
					// Returning here leaves all four filters in normal colors, because the reset
					// above already ran, and leaves the records pane as it was.
					showNoOrgDialog();
					return;
				}
				((TextView)getView().findViewById(R.id.tv_filter_shared)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_shared_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_shared_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
				if(getActivity() instanceof HomeScreenActivity){
					((HomeScreenActivity)getActivity()).showRecordDetails(2,
							((HomeScreenActivity)getActivity()).sharedRecords, null, "");
				}
				break;
			case R.id.ll_favorites:
				((TextView)getView().findViewById(R.id.tv_filter_favorites)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_favorites_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
				((TextView)getView().findViewById(R.id.tv_filter_favorites_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
				if(getActivity() instanceof HomeScreenActivity){
					((HomeScreenActivity)getActivity()).showRecordDetails(3,
							((HomeScreenActivity)getActivity()).favoriteRecords, null, "");
				}
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 11 is the profile screen started from the drawer icon.
		switch (requestCode) {
		case 11://Request for user profile details
			TeamsIDApplication.setReady();
			if(resultCode == Activity.RESULT_OK){
				// finish only schedules the close, so the activity is still usable for the
				// preference updates and the login intent that follow.
				getActivity().finish();
				Intercom.client().logout();
				SessionPrefs.clearSelfHostedServer(getActivity());
				SessionPrefs.saveGoogleCode(getActivity(), null);
                SessionPrefs.saveGoogleAuthCode(getActivity(), null);
                SessionPrefs.setGoogleLogin(getActivity(), false);
                SessionPrefs.setGoogleLoginFlag(getActivity(), false);
                try{
	                KeyWrapper keyWrapper = new KeyWrapper();
	                // Deleting the stored key and clearing the database are done together; if
	                // either throws, the error is logged and sign-out continues.
	                keyWrapper.deleteKey("teamsid");
	                new TeamsDatabase(getActivity()).resetDatabase();
                }catch(Exception e){
                	e.printStackTrace();
                }
                // The static session fields are cleared before the login screen starts.
                TeamsIDApplication.token = null;
                TeamsIDApplication.currentUser = null;
                TeamsIDApplication.password = null;
                Intent intent = new Intent();
             	intent.setClass(getActivity(), LoginScreenActivity.class);
             	startActivity(intent);
			}else if(resultCode == 4609){
				getActivity().finish();
			}
			break;
        // Request 12 only marks the application ready and closes the host on result code 4609.
        case 12:
        	TeamsIDApplication.setReady();
			if(resultCode == 4609){
				getActivity().finish();
			}
			break;
		default:
			break;
		}
	}
	
	void toggleAddMenu() { 
		final ImageView plusIcon = (ImageView) getView().findViewById(R.id.iv_add_new);
        // Opening turns the plus icon from 0 to 45 degrees, and closing turns it back from 45 to
        // 0.
        int toDegrees = addMenuOpen?0:45;
		int fromDegrees = addMenuOpen?45:0;
		
        addMenuOpen = !addMenuOpen;

        final RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        // A 20 ms turn, kept at its end angle by fillAfter, so the icon stays rotated while the
        // menu is open.
        rotate.setDuration(20);
        rotate.setFillAfter(true);
        plusIcon.startAnimation(rotate);
		rotate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The blackout, the options and the icon image change only after the turn ends,
				// using the already flipped addMenuOpen.
				getView().findViewById(R.id.view_blackout).setVisibility(addMenuOpen?View.VISIBLE:View.GONE);
				addMenuView.findViewById(R.id.ll_add_options).setVisibility(addMenuOpen?View.VISIBLE:View.GONE);
				
				plusIcon.setImageResource(addMenuOpen?R.drawable.ic_close_new_left_slidingmenu:R.drawable.ic_add_left_slidingmenu);				
			}
		});
	}
	
	void loadFromDatabase(){
		//populate the views with database data.
		Credentials credentials = new TeamsDatabase(getActivity()).loadUser();
		if(credentials != null){
			// The organization and the user are both looked up by the stored credentials' key,
			// each drawn only if found.
			organization = new TeamsDatabase(getActivity()).loadProfile(credentials.getKey());
			user = new TeamsDatabase(getActivity()).loadSettings(credentials.getKey());
			if(user != null){
				populateViews(false);
			}
			if(organization != null){
				populateViews(true);
			}			
		}
	}
	
	public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		/**
		 * Static, so the record of shown URIs is shared by every listener and lasts for the whole
		 * process; it only grows.
		 */
		public static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Images that fail to load have no bitmap and are neither faded nor recorded.
				boolean firstDisplay = !shownUrls.contains(imageUri);
				if (firstDisplay) {
					// Fades over 500 ms only on a URI's first display; later displays of the same
					// URI, such as from the cache, appear at once.
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					shownUrls.add(imageUri);
				}
			}
		}
	}
}
