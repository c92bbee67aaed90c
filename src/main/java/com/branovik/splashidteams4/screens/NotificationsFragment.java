/*
 * Shows the list of notifications returned by TeamsApi.getAllNotifications in a swipe-to-refresh
 * list. Both onResume and pull-to-refresh send that request with this fragment as the callback. An
 * ArrayList result replaces the notifications on the UI thread, and refreshList reattaches the
 * adapter and stops the spinner. A fresh creation shows the base loading dialog, which the base
 * callbacks dismiss. Tapping a row opens RecordDetailsFragment when the row has a usable record id
 * and its action is not a delete. Each row shows the user name in bold with the action, a relative
 * or formatted time, and an avatar or the user's initials.
 */
package com.branovik.splashidteams4.screens;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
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
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Notification;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class NotificationsFragment extends BaseScreenFragment implements SwipeRefreshLayout.OnRefreshListener {
	SwipeRefreshLayout swipeRefresh = null;
	ListView listView = null;
	/**
	 * Stays null until the first ArrayList result. The adapter is attached to the list only in
	 * refreshList, right after this field is assigned.
	 */
	ArrayList<Notification> notifications = null;
	NotificationAdapter adapter = null;
	DisplayImageOptions displayOptions;
	
	/**
	 * One listener serves every row. It fades an image in only the first time its URL completes
	 * loading.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();
	
	
	static NotificationsFragment newInstance() {
		return new NotificationsFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint("CutPasteId")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification,
				null);
		((HomeScreenActivity) getActivity())
				.setupToolbar((Toolbar) view.findViewById(R.id.toolbar));
		
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe);
		swipeRefresh.setOnRefreshListener(NotificationsFragment.this);
		
		listView = (ListView)view.findViewById(R.id.lv_notifications);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				
				String id = notifications.get(position).getRecordId();
				// Both a null id and the literal text "null" count as missing, and tapping such a
				// row does nothing.
				if(id != null && !id.equals("null")) {
					// A null action, or one containing "delete", also leaves the tap with no
					// effect.
					if(notifications.get(position).getAction() != null && !notifications.get(position).getAction().contains("delete")) {
						// Actions that mention "comment" open the details already scrolled to the
						// comments.
						boolean shouldScrollToComments = notifications.get(position).getAction() != null && notifications.get(position).getAction().contains("comment");
						RecordDetailsFragment fragment = RecordDetailsFragment.newInstance(getActivity(), R.drawable.ic_record_icon, id, 5, null, null, null, null, null, null, shouldScrollToComments, false);
						
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction transaction = fragmentManager.beginTransaction();
						
						// With dual_pane true, the details go into the details container beside
						// the list. Otherwise they are added over the list container. Because the
						// fragment is added rather than replacing, popping "record_details" shows
						// the list again.
						if(getResources().getBoolean(R.bool.dual_pane)) {
							transaction.add(R.id.fl_recorddetails, fragment);
						}
						else {	
							transaction.add(R.id.fl_recordslist, fragment);
						}
						
						transaction.addToBackStack("record_details");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						transaction.commit();
					}
				}
			}
			
		});
		
		adapter = new NotificationAdapter();
		
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_circular_default_icon)
         .showImageForEmptyUri(R.drawable.ic_circular_default_icon).showImageOnFail(R.drawable.ic_circular_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
		
		// The loading dialog is shown only on a fresh creation. After a state restore it is not
		// shown, although onResume still sends a request.
		if(savedInstanceState == null) {
			Message m = new Message();
			Bundle b = new Bundle();
			b.putString("message", "Loading...");
			m.setData(b);
			m.what = 0;
			handler.sendMessage(m);
		}
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Both menu hooks clear the menu, so no options from the activity or superclasses appear
	    // on this screen.
	    menu.clear();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The list reloads each time the fragment resumes, including when the user returns from
		// record details.
		TeamsApi api = new TeamsApi();
		api.getAllNotifications(this, getActivity());
	}
	
	@Override
	public void onSuccess(ApiOperation operation, final int statusCode, final String reason) {
		super.onSuccess(operation, statusCode, reason);
		
	}
	
	@Override
	public void onError(ApiOperation operation, com.branovik.splashidteams4.exceptions.RequestException exception) {
		super.onError(operation, exception);
		// A failed load or refresh stops the spinner too.
		stopRefreshing();
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, final int resultCode, final String resultMessage, final ArrayList<?> result) {
		super.onDataReceived(operation, resultCode, resultMessage, result);
		
		// The list and its adapter are only touched on the UI thread, whatever thread delivers the
		// result. A result that arrives after the fragment left its activity is dropped.
		if (getActivity() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The list is cast without a check. Each element is later used as a Notification.
				notifications = (ArrayList<Notification>)result;
				refreshList();
			}
		});
		
		
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, final int resultCode, final String resultMessage, final TreeMap<?, ?> result) {		
		super.onDataReceived(operation, resultCode, resultMessage, result);
	
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, final int resultCode, final String resultMessage, final Object result) {
		super.onDataReceived(operation, resultCode, resultMessage, result);
		
	}
	
	void refreshList() {
		// Setting the adapter again makes the list query getCount and getView against the new
		// notifications.
		listView.setAdapter(adapter);
		stopRefreshing();
	}
	
	/**
	 * Resets the activity's selected and pending filters to -1 before popping this screen off the
	 * back stack.
	 */
	public void goBack() {
		((HomeScreenActivity) getActivity()).selectedFilter = -1;
		((HomeScreenActivity) getActivity()).pendingFilter = -1;
		(getActivity()).getSupportFragmentManager().popBackStack();
	}
	
	@Override
	public void onRefresh() {
		// Uses the same request as onResume. The spinner stops through refreshList when data
		// arrives, or through onError.
		TeamsApi api = new TeamsApi();
		api.getAllNotifications(this, getActivity());
	}
	
	class NotificationAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Throws if notifications is null. This is why the adapter is only attached once data
			// has arrived.
			return notifications.size();
		}

		@Override
		public Object getItem(int position) {		
			// No item or id is exposed. The click handler reads notifications by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, so every view below, including the initials'
			// visibility, is reset for each position.
			if(convertView == null)
				convertView = getActivity().getLayoutInflater().inflate(R.layout.notification_list_item, null);
			
			TextView userTextView = (TextView)convertView.findViewById(R.id.tv_notification_user);
			TextView timeTextView = (TextView)convertView.findViewById(R.id.tv_notification_time);
			
			timeTextView.setTypeface(typefaceRegular);
			userTextView.setTypeface(typefaceRegular);
			
			String action = notifications.get(position).getAction();
			
			// For a user "Alpha Beta" and action "added a record", this renders "<b>Alpha Beta</b>
			// added a record". HTML rendering collapses the double space.
			String sub = " "+action;
			
			userTextView.setText(Html.fromHtml("<b>"+notifications.get(position).getUserName()+"</b> "+sub));
			
			// A relative time in hours, minutes or seconds is shown as given. Anything else falls
			// back to the absolute date. That date is parsed as UTC "yyyy-MM-dd HH:mm:ss" and
			// shown in the device zone as "MMM dd, yyyy hh:mm aa". If parsing fails, the raw date
			// text is shown.
			if(notifications.get(position).getRelativeTime().contains("hours ago") || notifications.get(position).getRelativeTime().contains("minutes ago")
					|| notifications.get(position).getRelativeTime().contains("seconds ago")) {
				timeTextView.setText(notifications.get(position).getRelativeTime());
			}	
			else {
				try {
					SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sdfs.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date date = sdfs.parse(notifications.get(position).getDate());
					
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");		
					timeTextView.setText(sdf.format(date));
				}
				catch(Exception e) {timeTextView.setText(notifications.get(position).getDate());}
			}
			
			
			String imageUrl = notifications.get(position).getUserImage();
			
			// With no image URL, the initials label is shown. For "Alpha Beta Gamma", the split
			// gives three parts and the loop stops at two, which gives "AB". "Alpha  Beta" splits
			// into "Alpha", "" and "Beta", and the empty part is skipped, which gives "A".
			if(imageUrl==null || imageUrl.equals("null")) {
				TextView abbTextView = (TextView)convertView.findViewById(R.id.tv_comment_abb);
				abbTextView.setVisibility(View.VISIBLE);
				
				String[] userName = notifications.get(position).getUserName().split(" ");
				
				// Initials of at most the first two name parts
				String abbName = "";
				for(int c=0;c<((userName.length > 2) ? 2 : userName.length);c++) {
					if (!userName[c].isEmpty())
						abbName += userName[c].charAt(0);
				}
				
				abbTextView.setText(abbName);
				// The loader is still called with the missing URL, so the recycled image view gets
				// the default circular icon from showImageForEmptyUri.
				ImageLoader.getInstance().displayImage(imageUrl, (ImageView)convertView.findViewById(R.id.iv_comment_user_pic), displayOptions, imageListener);		
			}
			else {						
				((ImageView)convertView.findViewById(R.id.iv_comment_user_pic)).setTag(imageUrl);
				ImageLoader.getInstance().displayImage(imageUrl, (ImageView)convertView.findViewById(R.id.iv_comment_user_pic), displayOptions, imageListener);
				TextView abbTextView = (TextView)convertView.findViewById(R.id.tv_comment_abb);
				// With a URL, the initials label is hidden so that a recycled row does not keep
				// the initials from a previous row.
				abbTextView.setVisibility(View.GONE);
			}
			
			return convertView;
		}	
	}
	
	void stopRefreshing() {
		// The spinner is changed only on the UI thread and only while attached, because callbacks
		// may come from other threads or after the fragment detaches.
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
				}
			});
		}
	}

	public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

	      /**
	       * This list is static, so it is shared by all listeners and fragments for the life of
	       * the process. It gains one entry for each distinct URL that completes loading.
	       */
	      public static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

	     @Override
	     public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
	         if (loadedImage != null) {
	             ImageView imageView = (ImageView) view;
	             // Animate only the first time an image is shown
	             boolean firstDisplay = !loadedUrls.contains(imageUri);
	             if (firstDisplay) {
	                 com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
	                 loadedUrls.add(imageUri);
	             }
	         }
	     }
	}
}
