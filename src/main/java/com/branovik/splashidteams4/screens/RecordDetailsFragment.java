/*
 * Shows one record's fields, notes, attachments, tags, sharing, comments and activity, and lets
 * the user comment with @member and #team mentions, mark a favorite, share a one-time link,
 * duplicate, edit, delete, and open or save attachments. Data comes from the fragment arguments,
 * from TeamsDatabase on a background executor, or from TeamsApi callbacks in onSuccess and the
 * onDataReceived overloads. Every load ends in populateRecord, which runs on the UI thread with a
 * new Document built from the record field. The tags on commentIcon, oneTimeShareIcon and
 * activityIcon record which panel is open, and onCreateOptionsMenu, closeDetailsPanel and the
 * click listener all read them. A receiver registered in onCreateView and removed in onDestroyView
 * applies member and team picks and pushes the whole record back with sendRecordUpdate. After a
 * state restore the fragment removes itself instead of rebuilding.
 */
package com.branovik.splashidteams4.screens;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Addon;
import com.branovik.splashidteams4.model.Comment;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Editor;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.SharedItem;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.customcontrols.RowLayout;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.teamsid.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for one record. Implementing SwipeRefreshLayout.OnRefreshListener lets both the details
 * and the activity swipe layouts call onRefresh. The API result callbacks it overrides are
 * inherited through BaseScreenFragment. The unchecked warning is suppressed for the casts of
 * callback lists and broadcast extras to typed ArrayLists.
 */
@SuppressWarnings("unchecked")
public class RecordDetailsFragment extends BaseScreenFragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Record icon. Its tag holds the icon URL last sent to ImageLoader, which updateRecordIcon
	 * compares against to avoid reloading the same image. populateRecord clears the tag so that
	 * each fresh load redraws the icon.
	 */
	public ImageView logoImage = null;
	/**
	 * Comes from the record_type argument and is reset to 2 or 1 by an UPDATE_RECORDS broadcast.
	 * Every load passes the comparison recordType != 1 to TeamsApi or TeamsDatabase as a flag.
	 */
	int recordType = 0;
	/**
	 * One listener instance serves every ImageLoader call in this fragment. Its fade state lives
	 * in a static list, so that state is also shared across fragment instances.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener fadeImageListener = new FadeImageListener();
	/**
	 * isFavorite only seeds the star icon from the arguments; after that, the state lives in the
	 * icon's tag. fileOpenPending is set by the Open choice and cleared by Save. In onSuccess it
	 * decides whether a finished download is opened or only reported.
	 */
	boolean isFavorite,fileOpenPending;
	TextView recordTitleView = null;
	TextView recordInitialsView = null;
	TextView commentsCountView = null;
	TextView activityLabelView = null;
	EditText commentsEditText = null;
	ImageView favoriteIcon = null;
	TextView notesTextView = null;
	LinearLayout shareLayout = null;
	RelativeLayout descriptionLayout=null;
	RelativeLayout commentsLayout = null;
	RelativeLayout activityLayout = null;
	LinearLayout sharedUsersLayout = null;
	LinearLayout sharedTeamsLayout = null;
	ListView commentsList = null;
	ListView activityList = null;
	CommentAdapter commentAdapter = null;
	ActivityAdapter activityAdapter = null;
	TextView userAbbView = null;
	ImageView userProfilePic = null;
	DisplayImageOptions recordImageOptions;
	DisplayImageOptions profileImageOptions;
	AlertDialog oneTimeShareDialog = null;
	LinearLayout oneTimeShareLayout = null;
	RelativeLayout oneTimeShareContent=null;
	ImageView duplicateIcon = null;
	ImageView oneTimeShareIcon = null;
	ImageView commentIcon = null;
	ImageView activityIcon = null;
	LinearLayout toolbarLayout = null;
	SwipeRefreshLayout swipeRefresh = null;
	SwipeRefreshLayout activitySwipeRefresh = null;
	/**
	 * Set when closeDetailsPanel cannot pop the back stack. The next onResume pops it and clears
	 * the flag.
	 */
	boolean needsRefresh = false;
	/**
	 * Latest record from the arguments, the local store or the service. Views are never filled
	 * from this object directly: each populateRecord call gets a new Document built from it. A
	 * replacement happens while holding the lock of the instance being replaced.
	 */
	Document record = null;
	/**
	 * Points at the comment list of whichever Document populateRecord or a CREATE_COMMENT reply
	 * handled last. CommentAdapter reads this field, not the record, so reassigning it changes
	 * what the list shows after notifyDataSetChanged.
	 */
	ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * Last list from GET_RECORD_ACTIVITY. It is kept here so that a record arriving later can be
	 * given the same activities again. ActivityAdapter reads it directly.
	 */
	ArrayList<Addon> activities = new ArrayList<Addon>();
	String recordId, recordDescription, iconUrl, orgId, teamId, orgName,
			 recordPassword, templateLabel;
	/**
	 * availableWidth is a width budget in dp shared by populateSharedUsers and the
	 * addSharedTeamChip chain. Both reset it to half of screenWidthDp minus 50 before spending it.
	 */
	int availableWidth, screenWidthDp;
	/**
	 * Ids chosen from the mention popup, sent with the next comment. They are cleared when the
	 * CREATE_COMMENT reply arrives or the comment panel closes. Picking the same entry twice adds
	 * it twice.
	 */
	ArrayList<Integer> taggedUserIds = new ArrayList<Integer>();
	ArrayList<Integer> taggedTeamIds = new ArrayList<Integer>();
	TextView sendCommentView = null;
	/**
	 * Builds the fragment with every value in its arguments bundle, under the keys the getters
	 * below read back. A null rec_detail makes onActivityCreated load the record from the local
	 * store instead. notifyUser is called once before building the bundle and once after, with the
	 * size from AppUtils.bundleLength.
	 */
	static RecordDetailsFragment newInstance(Context context,
			int selectedImage, String rec_id, int rec_type,
			String rec_description, String rec_iconUrl, String org_id,
			String team_id, String org_name, Document rec_detail,
			boolean showComment, boolean isFav) {
		RecordDetailsFragment f = new RecordDetailsFragment();
		com.branovik.splashidteams4.session.AppUtils.notifyUser(context,
				"RecordDetailsFragment Adding Bundle");
		Bundle bundle = new Bundle();

		bundle.putInt("selected_image", selectedImage);
		bundle.putString("record_id", rec_id);
		bundle.putInt("record_type", rec_type);
		bundle.putString("record_description", rec_description);
		bundle.putString("record_icon_url", rec_iconUrl);
		bundle.putString("org_id", org_id);
		bundle.putString("team_id", team_id);
		bundle.putString("org_name", org_name);
		bundle.putBoolean("show_comment", showComment);
		bundle.putBoolean("is_favorite", isFav);
		bundle.putSerializable("record_detail", rec_detail);

		f.setArguments(bundle);

		com.branovik.splashidteams4.session.AppUtils.notifyUser(context,
				"RecordDetailsFragment newInstance Bundle Size : "
						+ com.branovik.splashidteams4.session.AppUtils
								.bundleLength(bundle));
		return f;
	}

	/**
	 * On recreation from saved state, the fragment removes itself and returns before touching the
	 * window. commitAllowingStateLoss lets that removal commit even after state has been saved.
	 * Otherwise the window is set to resize for the soft keyboard, which is the mode
	 * closeDetailsPanel restores after link generation switches to pan.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return;
		}
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Inflates the layout, wires every view and listener, and copies the arguments into fields;
	 * record stays null when none was passed. When savedInstanceState is present it pops the back
	 * stack and returns no view. onCreate and onActivityCreated also bail out in that case.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				com.branovik.teamsid.R.layout.fragment_records_details, null);
		if (savedInstanceState != null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return null;
		}
		((HomeScreenActivity) getActivity()).setupToolbar((Toolbar) v
				.findViewById(com.branovik.teamsid.R.id.toolbar));
		((Toolbar) v.findViewById(com.branovik.teamsid.R.id.toolbar))
				.setNavigationOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().onBackPressed();
					}
				});
		// The receiver is created and registered together with the view and unregistered in
		// onDestroyView. It therefore acts only while the views it redraws exist.
		shareReceiver = new SharedReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SHARED_TEAMS");
		filter.addAction("SHARED_MEMBERS");
		filter.addAction("UPDATE_RECORDS");
		// Not exported: only this app's own broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getActivity().registerReceiver(shareReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			getActivity().registerReceiver(shareReceiver, filter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		tagRowLayout = (RowLayout) v.findViewById(R.id.tag_row_layout);
		swipeRefresh = (SwipeRefreshLayout) (v.findViewById(R.id.swipe));
		swipeRefresh.setOnRefreshListener(this);
		activitySwipeRefresh=(SwipeRefreshLayout)(v.findViewById(R.id.swipe_record_activity));
		activitySwipeRefresh.setOnRefreshListener(this);
		toolbarLayout = (LinearLayout) (v
				.findViewById(R.id.ll_record_details_toolbar));
		oneTimeShareIcon = (ImageView) v.findViewById(R.id.iv_one_time_share);
		oneTimeShareLayout = (LinearLayout) v
				.findViewById(R.id.ll_one_time_share);
		oneTimeShareContent = (RelativeLayout)v.findViewById(R.id.ll_one_time_share_1);
		oneTimeShareIcon.setOnClickListener(clickListener);
		// Needs oneTimeShareLayout from the line above and an attached activity for display
		// metrics. It shifts the share panel horizontally once, at view creation.
		positionOneTimeShareLayout();
		creatorNameView = (TextView) v.findViewById(R.id.tv_record_creator);
		templateTextView = (TextView) v.findViewById(R.id.tv_template_text);
		creatorPicView = (ImageView) v
				.findViewById(R.id.iv_creator_profile_pic);
		logoImage = (ImageView) v.findViewById(R.id.iv_logo);
		recordTitleView = (TextView) v.findViewById(R.id.tv_record_title);
		recordTitleView.setTypeface(typefaceBold);
		recordInitialsView = (TextView) v.findViewById(R.id.tv_rec_name);
		recordInitialsView.setTypeface(typefaceBold);
		sendCommentView = (TextView) v.findViewById(R.id.tv_send_comment);
		sendCommentView.setTypeface(typefaceBold);
		// Posts the trimmed comment with the ids picked from the mention popup. The input is
		// cleared and the keyboard hidden right away, before any reply. It relies on record
		// already being set. The tagged id lists are cleared only when the CREATE_COMMENT reply
		// arrives.
		sendCommentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				new TeamsApi().createComment(record.getId(), 0, commentsEditText.getText()
						.toString().trim(), taggedUserIds, taggedTeamIds,
						RecordDetailsFragment.this, getActivity());
				commentsEditText.setText("");
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentsEditText.getWindowToken(),
						0);

			}
		});
		notesTextView = (TextView) v.findViewById(R.id.et_notes);
		notesTextView.setTypeface(typefaceRegular);
		((TextView) v.findViewById(R.id.tv_notes_text))
				.setTypeface(typefaceRegular);
		shareLayout = (LinearLayout) (v.findViewById(R.id.ll_share_layout));
		commentsLayout = (RelativeLayout) v.findViewById(R.id.rl_record_comments);
		descriptionLayout = (RelativeLayout)v.findViewById(R.id.rl_record_description);
		activityLayout = (RelativeLayout)v.findViewById(R.id.rl_record_activity);
		attachmentsLabel = (TextView) v.findViewById(R.id.tv_att_text);
		attachmentsLabel.setTypeface(typefaceRegular);
		attachmentName1 = (TextView) v.findViewById(R.id.tv_att_name_1);
		attachmentName1.setTypeface(typefaceRegular);
		((TextView)v.findViewById(R.id.tv_open_att_1)).setTypeface(typefaceRegular);
		attachmentName2 = (TextView) v.findViewById(R.id.tv_att_name_2);
		attachmentName2.setTypeface(typefaceRegular);
		((TextView)v.findViewById(R.id.tv_open_att_2)).setTypeface(typefaceRegular);
		attachmentName3 = (TextView) v.findViewById(R.id.tv_att_name_3);
		attachmentName3.setTypeface(typefaceRegular);
		((TextView)v.findViewById(R.id.tv_open_att_3)).setTypeface(typefaceRegular);
		attachmentsLayout = (LinearLayout) v.findViewById(R.id.ll_att_layout);
		attachmentLayout1 = (LinearLayout) v.findViewById(R.id.ll_cross_1);
		attachmentLayout2 = (LinearLayout) v.findViewById(R.id.ll_cross_2);
		attachmentLayout3 = (LinearLayout) v.findViewById(R.id.ll_cross_3);
		((TextView)v.findViewById(R.id.tv_one_time_share)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.tv_link_to_record)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.et_one_time_link)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.tv_this_link_text)).setTypeface(typefaceRegular);
		((TextView)v.findViewById(R.id.tv_send_link_to)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.et_one_time_email)).setTypeface(typefaceRegular);
		((TextView)v.findViewById(R.id.btn_one_time_share)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.btn_one_time_cancel)).setTypeface(typefaceBold);
		((TextView)v.findViewById(R.id.btn_one_time_cancel)).setOnClickListener(clickListener);
		((TextView)v.findViewById(R.id.btn_one_time_share)).setOnClickListener(clickListener);
		((TextView)v.findViewById(R.id.et_one_time_link)).setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// v here is the link view itself, so findViewById returns that same view. A
				// long-press offers its current text for copying. Returning false lets the default
				// long-click handling continue.
				showCopyDialog(((TextView)v.findViewById(R.id.et_one_time_link)).getText().toString());
				return false;
			}
		});
		v.findViewById(R.id.rl_shared_users).setOnClickListener(clickListener);
		v.findViewById(R.id.rl_shared_teams).setOnClickListener(clickListener);
		activityLabelView=(TextView)v.findViewById(R.id.tv_record_activity);
		activityLabelView.setTypeface(typefaceBold);
		activityList=(ListView)v.findViewById(R.id.lv_record_activity);
		activityAdapter=new ActivityAdapter();
		activityList.setAdapter(activityAdapter);
		activityList.setDivider(null);
		activityList.setDividerHeight(0);
		commentIcon = (ImageView) v.findViewById(R.id.iv_comment);
		commentIcon.setOnClickListener(clickListener);
		duplicateIcon = (ImageView) v.findViewById(R.id.iv_duplicate);
		duplicateIcon.setOnClickListener(clickListener);
		activityIcon = (ImageView) v.findViewById(R.id.iv_activity);
		activityIcon.setOnClickListener(clickListener);
		commentsCountView = (TextView) v
				.findViewById(R.id.tv_comments_count);
		commentsCountView.setTypeface(typefaceBold);
		commentsEditText = (EditText) v.findViewById(R.id.et_comments);
		// closeDetailsPanel makes the comment box unfocusable; a touch turns focus back on.
		// Returning false lets the same touch still place the cursor.
		commentsEditText.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				commentsEditText.setFocusableInTouchMode(true);
				return false;
			}
		});
		commentsEditText.setTypeface(typefaceRegular);
		commentsEditText.addTextChangedListener(mentionTextWatcher);
		// Same send as the send button, triggered by the keyboard's send action. Other actions
		// return false and keep their default handling.
		commentsEditText.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					new TeamsApi().createComment(record.getId(), 0, commentsEditText
							.getText().toString().trim(), taggedUserIds,
							taggedTeamIds, RecordDetailsFragment.this,
							getActivity());
					commentsEditText.setText("");
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							commentsEditText.getWindowToken(), 0);
					handled = true;
				}

				return handled;
			}
		});
		// position indexes the comments field, which the adapter also reads, so the copied text
		// matches the pressed row.
		commentsList = (ListView) v.findViewById(R.id.lv_comment);
		commentsList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						showCopyDialog(comments.get(position).getText());
						return false;
					}
				});
		userProfilePic = (ImageView) v.findViewById(R.id.iv_user_profile_pic);
		// The tv_comment_abb id also appears inside ll_created, so this lookup is scoped to
		// ll_bottom_layout to reach the signed-in user's initials view.
		userAbbView = (TextView) v.findViewById(R.id.ll_bottom_layout).findViewById(R.id.tv_comment_abb);
		sharedTeamsLayout = (LinearLayout) v
				.findViewById(R.id.ll_shared_teams);
		sharedUsersLayout = (LinearLayout) v
				.findViewById(R.id.ll_shared_users);
		((TextView) v.findViewById(R.id.tv_record_creator))
				.setTypeface(typefaceBold);
		((TextView) v.findViewById(R.id.tv_created_text))
				.setTypeface(typefaceRegular);
		((TextView) v.findViewById(R.id.tv_template_text))
		.setTypeface(typefaceRegular);
		((TextView) v.findViewById(R.id.tv_shared_teams))
				.setTypeface(typefaceBold);
		((TextView) v.findViewById(R.id.tv_shared_users))
				.setTypeface(typefaceBold);

		// The icon's tag, "favorite" or "unfavorite", is the state the click handler toggles and
		// onSuccess copies back into the record.
		favoriteIcon = (ImageView) v.findViewById(R.id.iv_favorite_oval);
		favoriteIcon.setOnClickListener(clickListener);
		// Fields are filled from the arguments here. populateRecord later overwrites
		// recordDescription and iconUrl with the loaded record's title and image.
		recordId = getRecordId();
		recordType = getRecordType();
		recordDescription = getRecordDescription();
		iconUrl = getIconUrl();
		orgId = getOrgId();
		teamId = getTeamId();
		orgName = getOrgName();
		record = getRecord();
		isFavorite = isFavorite();
		favoriteIcon.setImageResource(isFavorite ?com.branovik.teamsid.R.drawable.ic_favorite_oval:com.branovik.teamsid.R.drawable.ic_unfavorite_oval);
		favoriteIcon.setTag(isFavorite ? "favorite" : "unfavorite");
		// Record icons show ic_record_icon while loading, for an empty URL, and on failure;
		// profile pictures use the circular default for the same cases. Both option sets cache in
		// memory and on disk. Passing a null URL later shows the empty-URI placeholder.
		recordImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(com.branovik.teamsid.R.drawable.ic_record_icon)
				.showImageForEmptyUri(com.branovik.teamsid.R.drawable.ic_record_icon)
				.showImageOnFail(com.branovik.teamsid.R.drawable.ic_record_icon).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())

				.build();
		profileImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(com.branovik.teamsid.R.drawable.ic_circular_default_icon)
				.showImageForEmptyUri(com.branovik.teamsid.R.drawable.ic_circular_default_icon)
				.showImageOnFail(com.branovik.teamsid.R.drawable.ic_circular_default_icon).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())

				.build();
		// When the comment panel is requested, the icon is left for populateRecord to draw.
		// Otherwise the icon or initials appear before any record data arrives.
		if (!shouldShowComment()) {
			updateRecordIcon();
		}

		// The signed-in user's picture is loaded only when the network is available. Offline, the
		// comment bar keeps its layout defaults.
		if (com.branovik.splashidteams4.session.AppUtils
				.isNetworkAvailable(getActivity())) {
			updateUserProfilePic();
		}
		return v;
	}

	/**
	 * Fills the screen from the argument record if one was passed; otherwise it loads the record
	 * from the local store in the background. Both paths end in populateRecord, and onResume then
	 * asks the service for fresh details and activity.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			return;
		}
		// Tints the toolbar's overflow button white once it has been laid out.
		tintOverflowButton(getActivity());

		if (record != null) {
			populateRecord(new Document(record, true));
		} else {
			if (getActivity() != null) {
				loadRecordInBackground();
			}
		}

	}

	/**
	 * Offers the record menu only when a record is loaded, the user has permission on it, and none
	 * of the comment, one-time-share or activity panels is open, as read from the icons' tags.
	 * menu.clear drops any items already in the menu, so when the condition fails the menu is
	 * empty.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        
        if (record != null && record.hasPermission() && ((commentIcon.getTag() == null || !commentIcon.getTag().toString().equals("comment_selected")))&& (oneTimeShareIcon.getTag() == null || !oneTimeShareIcon.getTag().toString().equals("share_selected"))&& (activityIcon.getTag() == null || !activityIcon.getTag().toString().equals("rec_activity_selected"))) {
        	inflater.inflate(com.branovik.teamsid.R.menu.menu_new_record_details, menu);
        } 
    }
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Fills every view from the given Document. Callers pass a new Document built from the record
	 * field, and the anonymous listeners created here read that same object. It must run on the UI
	 * thread and returns at once when the view is gone. The lock taken is on the parameter, not on
	 * the record field.
	 */
	void populateRecord(Document record) {
		synchronized (record) {
			if (getView() == null) {
				return;
			}

			boolean showCreator = false;
			if (record.getOrgId() == null
					|| record.getOrgId().equals("null")
					|| (record.getCreator() != null && record.getCreator().getId()
							.equals(
									((HomeScreenActivity) getActivity()).user
											.getUserId()))) {
				showCreator = false;
			} else {
				showCreator = true;
			}

			boolean editable = false;
			if (showCreator) {
				if (record.getOrgId() == null || record.getOrgId().equals("null")
						|| record == null || record.getKeywords() == null) {
					editable = true;
				} else {
					int i = 0;
					for (i = 0; i < record.getKeywords().size(); i++) {
						if (record.getKeywords().get(i).getUserId()
								.equals(((HomeScreenActivity) getActivity()).user.getUserId())) {
							break;
						}
					}

					if (i < record.getKeywords().size()) {
						editable = true;
					} else {
						editable = false;
					}
				}
			}

			// The field list is cleared first, so each call rebuilds it instead of appending
			// duplicates after every refresh.
			LinearLayout fieldLayout = (LinearLayout) getView().findViewById(
					R.id.ll_field_layout);
			fieldLayout.removeAllViews();

			if (record.getSections() != null) {
				for (int i = 0; i < record.getSections().size(); i++) {
					// Each section becomes one inflated row. The row and its value view carry the
					// section index under R.string.index, which the listeners use to look the
					// section up again.
					View fieldView = addFieldView();

					((TextView) fieldView.findViewById(R.id.tv_rec_label))
							.setText(record.getSections().get(i).getLabel());

					((TextView) fieldView.findViewById(R.id.tv_rec_value))
							.setText(record.getSections().get(i).isMasked() ? "****"
									: record.getSections().get(i).getValue());
					if (record.getSections().get(i).getType()
							.equalsIgnoreCase("secret")) {
						fieldView.findViewById(R.id.iv_secret).setVisibility(
								View.VISIBLE);
					} else {
						fieldView.findViewById(R.id.iv_secret).setVisibility(
								View.GONE);
					}
					// Only masked rows get the is_pwd tag that enables the reveal toggle. The
					// strength bar's progress is the raw value length: an 8-character value sets
					// progress 8 against whatever maximum the layout defines.
					if (record.getSections().get(i).isMasked()) {
						((TextView) fieldView.findViewById(R.id.tv_rec_value))
								.setTag(R.string.is_pwd, i);
						fieldView.findViewById(R.id.pb_pwd_strength)
								.setVisibility(View.VISIBLE);
						((ProgressBar) fieldView
								.findViewById(R.id.pb_pwd_strength))
								.setProgress(record.getSections()
										.get(i).getValue().length());
					}
					((TextView) fieldView.findViewById(R.id.tv_rec_value))
							.setTag(R.string.index, i);
					fieldView.setTag(R.string.index, i);
					// A long-press on the row offers the real value for copying. A section of type
					// "secret" is offered only when the record grants permission.
					fieldView.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							String value = "";
							if (v.getTag(R.string.index) != null) {
								if (!record.getSections()
										.get((Integer) v.getTag(R.string.index))
										.getType().equals("secret")
										|| record.hasPermission()) {
									value = record.getSections()
											.get((Integer) v.getTag(R.string.index))
											.getValue();
									showCopyDialog(value);
								}
							}
							return false;
						}
					});

					((TextView) fieldView.findViewById(R.id.tv_rec_value))
							.setOnLongClickListener(new OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									String value = "";
									if (v.getTag(R.string.index) != null) {
										if (!record.getSections()
												.get((Integer) v
														.getTag(R.string.index))
												.getType().equals("secret")
												|| record.hasPermission()) {
											value = record.getSections()
													.get((Integer) v
															.getTag(R.string.index))
													.getValue();
											showCopyDialog(value);
										}
									}
									return false;
								}
							});

					((TextView) fieldView.findViewById(R.id.tv_rec_value))
							.setOnClickListener(new OnClickListener() {

								// Toggles a masked value between "****" and the real text, using
								// the same secret and permission gate. Rows without the is_pwd tag
								// ignore the click.
								@Override
								public void onClick(View v) {
									if (v.getTag(R.string.is_pwd) == null
											|| v.getTag(R.string.is_pwd) == null) {
										return;
									}
									int position = (Integer) v
											.getTag(R.string.is_pwd);
									TextView textView = (TextView) v;
									if (textView.getText().equals("****")) {
										if (!record.getSections().get(position)
												.getType().equals("secret")
												|| record.hasPermission()) {
											textView.setText(record.getSections()
													.get(position).getValue());
										}
									} else {
										textView.setText("****");
									}
								}
							});

					// The first section whose label contains "url" gets the autologin button, with
					// its value stored as the URL tag. Password and username sections seen after
					// it add their values as tags. This check needs autoLoginLayout to be null,
					// which is why onDataReceived resets that field before repopulating; otherwise
					// a button from an earlier view would be reused.
					if (record.getSections().get(i).getLabel().toLowerCase()
							.contains("url")
							&& autoLoginLayout == null) {
						fieldView.findViewById(R.id.ll_autologin)
								.setVisibility(View.VISIBLE);
						autoLoginLayout = (LinearLayout) fieldView
								.findViewById(R.id.ll_autologin);
						autoLoginLayout.setOnClickListener(clickListener);
						autoLoginLayout.setTag(R.string.url, record.getSections().get(i)
								.getValue());
					} else if (record.getSections().get(i).getLabel().toLowerCase()
							.contains("password") && autoLoginLayout != null) {
						autoLoginLayout.setTag(R.string.pwd, record.getSections()
								.get(i).getValue());
					} else if (record.getSections().get(i).getLabel().toLowerCase()
							.contains("username") && autoLoginLayout != null) {
						autoLoginLayout.setTag(R.string.uname, record.getSections()
								.get(i).getValue());
					}

				}
				// A user name or password field that comes before the URL field is tagged here.
				for (int i = 0; autoLoginLayout != null && i < record.getSections().size(); i++) {
					String label = record.getSections().get(i).getLabel().toLowerCase();
					int key = label.contains("password") ? R.string.pwd : label.contains("username") ? R.string.uname : 0;
					if (key != 0 && autoLoginLayout.getTag(key) == null)
						autoLoginLayout.setTag(key, record.getSections().get(i).getValue());
				}
			}
			// Shows a due badge when remind_at is set. The value is parsed as a yyyy-MM-dd date in
			// UTC and shown as MMM dd, yyyy, also in UTC, so the day does not shift with the
			// device zone. A value that does not parse leaves the badge visible with whatever text
			// it already had.
			if (record.getRemindAt() != null && !record.getRemindAt().equals("null")) {
				try {
					getView().findViewById(R.id.tv_badge)
							.setVisibility(View.VISIBLE);
					((TextView) getView().findViewById(R.id.tv_badge))
							.setTypeface(typefaceBold);
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					Date remindDate = dateFormat.parse(record.getRemindAt());

					dateFormat = new SimpleDateFormat("MMM dd, yyyy");
					dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					((TextView) getView().findViewById(R.id.tv_badge))
							.setText("Record due on "
									+ dateFormat.format(remindDate));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				getView().findViewById(R.id.tv_badge).setVisibility(View.GONE);
			}
			// Attachments are drawn before notes and sharing; populateAttachments holds the
			// three-slot layout.
			populateAttachments(record);
			// Notes show only when they are non-blank after trimming. Both the container and the
			// text offer the trimmed text for copying on long-press.
			if (record.getNote() != null && record.getNote().trim().length() > 0) {
				getView().findViewById(R.id.ll_notes).setVisibility(View.VISIBLE);
				notesTextView.setText(record.getNote().trim());
				getView().findViewById(R.id.ll_notes).setOnLongClickListener(
						new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								showCopyDialog(notesTextView.getText()
										.toString());
								return false;
							}
						});
				notesTextView
						.setOnLongClickListener(new OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								showCopyDialog(notesTextView.getText()
										.toString());
								return false;
							}
						});
			} else {
				getView().findViewById(R.id.ll_notes).setVisibility(View.GONE);
			}

			// Shared users are drawn before shared teams, and each resets the shared
			// availableWidth budget before spending it.
			populateSharedUsers(record);
			populateSharedTeams(record);
			populateTags(record);
			// comments now points at the list inside this Document. A null list leaves the old
			// adapter in place and skips the scroll.
			comments = record.getComments();
			if (comments != null) {
				if (comments != null && comments.size() > 0) {
					commentsCountView.setText("COMMENTS (" + comments.size() + ")");
				} else {
					commentsCountView.setText("NO COMMENTS TO SHOW");
				}
				// A new adapter is set on every pass, which resets the list.
				// scrollCommentsToBottom then posts a jump to the newest comment.
				commentAdapter = new CommentAdapter();
				commentsList.setAdapter(commentAdapter);
				commentsList.setDivider(null);
				commentsList.setDividerHeight(0);
				scrollCommentsToBottom();
			}
			// Ends the details swipe spinner after any completed load, whether a pull started it
			// or not.
			stopRefreshing();
			// Title and image now come from the loaded record. Clearing the logo tag makes
			// updateRecordIcon reload even when the URL is unchanged.
			recordDescription=record.getTitle();
			iconUrl=record.getImageUrl();
			logoImage.setTag(null);
			updateRecordIcon();
			// With show_comment set, a simulated tap opens the comment panel through
			// clickListener, so the network check there also applies.
			if (shouldShowComment()) {
				commentIcon.performClick();
			}

			favoriteIcon.setImageResource(record.isFavorite() ? com.branovik.teamsid.R.drawable.ic_favorite_oval : com.branovik.teamsid.R.drawable.ic_unfavorite_oval);
			favoriteIcon.setTag(record.isFavorite() ? "favorite" : "unfavorite");
			
			if(record.getSettings() != null) {
				templateTextView.setText(record.getSettings().name);
			}
			// In the creator row, the picture loads when the URL is usable. Otherwise initials are
			// shown, and a null URL makes ImageLoader show the circular placeholder.
			if (record.getCreator() != null) {
				getView().findViewById(R.id.ll_created).setVisibility(View.VISIBLE);
				creatorNameView.setText(record.getCreator().getName());
				ImageLoader.getInstance().displayImage(
								record.getCreator().getImageUrl(), creatorPicView,
								profileImageOptions, fadeImageListener);
				String profilePicUrl=record.getCreator().getImageUrl();
				if (profilePicUrl != null && !profilePicUrl.equals("null")) {
					creatorPicView.setTag(profilePicUrl);
					ImageLoader.getInstance().displayImage(
									profilePicUrl,
									creatorPicView, profileImageOptions,
									fadeImageListener);
					((TextView) getView().findViewById(R.id.ll_created).findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
				} else {
					((TextView) getView().findViewById(R.id.ll_created).findViewById(R.id.tv_comment_abb))
							.setVisibility(View.VISIBLE);

					// Initials take the first letters of at most two space-separated words: "Field
					// Ops Lead" gives "FO". Doubled spaces yield empty words, which are skipped.
					String names[] = record.getCreator().getName().split(" ");
					String nameAbb = "";
					for (int j = 0; j < (names.length > 2 ? 2
							: names.length); j++) {
						try {
							if (names[j] != null && names[j].length() > 0)
								nameAbb += names[j].charAt(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((TextView) getView().findViewById(R.id.ll_created).findViewById(R.id.tv_comment_abb))
							.setText(nameAbb);
					String url = null;
					ImageLoader.getInstance().displayImage(
									url, creatorPicView,
									profileImageOptions, fadeImageListener);
				}
				
			} else {
				getView().findViewById(R.id.ll_created).setVisibility(View.GONE);
			}
			// Without an organization or without permission, the share bar stays hidden and the
			// scroll view has no bottom margin. Otherwise the bar shows and the scroll view gets a
			// 100 dp bottom margin so its end is not under the bar; at density 2.0 that is 200 px.
			if (record.getOrgId() == null
					|| (record.getOrgId() != null && record.getOrgId().equals("null"))
					|| !record.hasPermission()) {
				shareLayout.setVisibility(View.GONE);
				final ScrollView scrollView=((ScrollView)getView().findViewById(R.id.sv_record_details));
				android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)scrollView.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, 0);
				scrollView.setLayoutParams(layoutParams);
			} else {
				shareLayout.setVisibility(View.GONE);
				final ScrollView scrollView=((ScrollView)getView().findViewById(R.id.sv_record_details));
				android.widget.RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams)scrollView.getLayoutParams();
				layoutParams.setMargins(0, 0, 0, dpToPx(100));
				scrollView.setLayoutParams(layoutParams);
				shareLayout.setVisibility(View.VISIBLE);
			}
			// Uses the record field, not the parameter, to decide whether the action toolbar is
			// shown. INVISIBLE keeps the toolbar's space in the layout.
			if (this.record!=null&&this.record.hasPermission()) {
					getView().findViewById(R.id.ll_record_details_toolbar).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.ll_record_details_toolbar).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Rebuilds the tag chips on every call: each tag label becomes a single-line white TextView on
	 * a green rounded rectangle inside tagRowLayout, which handles the wrapping. Padding 5, radius
	 * 5 and stroke 1 are raw pixels, not dp.
	 */
	void populateTags(Document recFull) {
		tagRowLayout.removeAllViews();
		if (recFull.getTags() != null
				&& recFull.getTags().size() > 0) {
			((TextView)getView().findViewById(R.id.tv_tags)).setTypeface(typefaceRegular);
			getView().findViewById(R.id.ll_tags).setVisibility(View.VISIBLE);
			for (int i = 0; i < recFull.getTags().size(); i++) {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(getResources().getColor(R.color.light_green_color_1));
				gd.setCornerRadius(5);
				gd.setStroke(1, getResources().getColor(R.color.dark_green_color));
				TextView tv = new TextView(getActivity());
				tv.setPadding(5, 5, 5, 5);
				tv.setText(recFull.getTags().get(i).getLabel());
				tv.setTextColor(getResources().getColor(R.color.white));
				tv.setTypeface(typefaceRegular);
				tv.setBackgroundDrawable(gd);
				tv.setSingleLine(true);
				tagRowLayout.addView(tv);
			}
		} else {
			getView().findViewById(R.id.ll_tags).setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates one field row, sets its fonts and appends it to ll_field_layout. The row is
	 * returned for the caller to fill even if the container was not found.
	 */
	View addFieldView() {
		LinearLayout fieldLayout = (LinearLayout) getView().findViewById(
				R.id.ll_field_layout);
		View fieldView = getActivity().getLayoutInflater().inflate(
				R.layout.new_record_field, null);
		((TextView) fieldView.findViewById(R.id.tv_rec_label))
				.setTypeface(typefaceRegular);
		((TextView) fieldView.findViewById(R.id.tv_rec_value))
				.setTypeface(typefaceRegular);

		((TextView) fieldView.findViewById(R.id.tv_login))
				.setTypeface(typefaceBold);

		if (fieldLayout != null && fieldView != null) {
			fieldLayout.addView(fieldView);
		}
		return fieldView;
	}

	/**
	 * A pop deferred by closeDetailsPanel happens first. toolbarLayout is non-null only after
	 * onCreateView has wired the views, so a fragment without views skips the reload. With an
	 * active session both details and activity are requested, so every return to this screen
	 * refreshes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (needsRefresh) {
			needsRefresh = false;
			getActivity().getSupportFragmentManager().popBackStack();
		}
		if (toolbarLayout != null) {
			tintOverflowButton(getActivity());
			if (TeamsIDApplication.sessionActive) {
				new TeamsApi().getRecordDetails(recordId,
						recordType != 1, teamId, this, getActivity());
				new TeamsApi().getRecordActivity(recordId, this, getActivity());
			}
			com.branovik.splashidteams4.session.AppUtils.trackScreen(
					"Record Detail Screen", getActivity());

		}
	}

	/**
	 * These getters read the arguments set by newInstance, falling back to 0, null or false when a
	 * key is absent.
	 */
	public int getRecordType() {
		return getArguments().getInt("record_type", 0);
	}

	public String getRecordId() {
		return getArguments().getString("record_id", null);
	}

	public String getRecordDescription() {
		return getArguments().getString("record_description", null);
	}

	public String getIconUrl() {
		return getArguments().getString("record_icon_url", null);
	}

	public String getOrgId() {
		return getArguments().getString("org_id", null);
	}

	public boolean shouldShowComment() {
		return getArguments().getBoolean("show_comment", false);

	}

	public boolean isFavorite() {
		return getArguments().getBoolean("is_favorite", false);
	}

	public String getTeamId() {
		return getArguments().getString("team_id", null);
	}

	public String getOrgName() {
		return getArguments().getString("org_name", null);
	}

	/**
	 * Returns the serialized record from the arguments, or null when none was passed, which sends
	 * onActivityCreated down the local-store path.
	 */
	public Document getRecord() {
		return (Document) getArguments().getSerializable("record_detail");
	}

	/**
	 * Handles API completions that carry only a message. View and toast work is posted with
	 * runOnUiThread, while state changes such as the favorite flag happen on the calling thread.
	 */
	@Override
	public void onSuccess(ApiOperation operation, int statusCode, String message) {
		super.onSuccess(operation, statusCode, message);

		if (operation == ApiOperation.DELETE_RECORD) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
					closeDetailsPanel();
				}
			});
			// In dual-pane layouts the REC_CHANGE broadcast goes out as soon as the reply arrives.
			// The toast and the panel close wait for the UI thread.
			if (getResources().getBoolean(R.bool.dual_pane)) {
				broadcastRecordChange();
			}
		} else if (operation == ApiOperation.GET_ONE_TIME_LINK) {

			// The reply message is written straight into the one-time link field.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((TextView) (getView()
							.findViewById(R.id.et_one_time_link)))
							.setText(message);
				}
			});
		} else if (operation == ApiOperation.EMAIL_ONE_TIME_LINK) {
			

			// After the emailed link succeeds, the address box is emptied and closeDetailsPanel
			// leaves the one-time-share panel.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((TextView) getView().findViewById(R.id.et_one_time_email))
							.setText(null);
					Toast.makeText(getActivity(), "Record shared sucessfully",
							Toast.LENGTH_SHORT).show();
					closeDetailsPanel();
				}
			});
		} else if (operation == ApiOperation.MARK_FAVORITE
				|| operation == ApiOperation.DELETE_FAVORITE) {
			// The click handler flipped the icon tag before sending, so the tag already holds the
			// new state. Copying it here keeps the record's flag in step once the server confirms,
			// and sendRecordUpdate later sends that flag.
			record.setFavorite(favoriteIcon.getTag().toString().equals("favorite"));
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
				}
			});
		} else if (operation == ApiOperation.GET_ATTACHMENT_ID) {
			// For Open, the message is the path of the downloaded file, which openAttachment then
			// launches. For Save, only a toast is shown.
			if (fileOpenPending) {
				downloadedFilePath=message;
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						openAttachment();
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Toast.makeText(getActivity(), "Attachment saved successfully",
								Toast.LENGTH_SHORT).show();						
					}
				});
			}
		}
		
	}

	/**
	 * Sends an implicit REC_CHANGE broadcast with no extras. Nothing is sent once the fragment is
	 * detached.
	 */
	void broadcastRecordChange() {
		if (getActivity() != null) {
			Intent intent = new Intent();
			intent.setAction("REC_CHANGE");
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * Closes whichever panel the icon tags mark as open and restores the description, checking
	 * comments, then one-time share, then activity. With none open, it leaves the screen by
	 * popping the back stack. The soft input mode goes back to resize first, undoing the pan mode
	 * set when a link is generated.
	 */
	public void closeDetailsPanel() {
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			if (commentIcon.getTag() != null
					&& commentIcon.getTag().toString()
							.equals("comment_selected")) {
				// Closing comments also drops pending mention ids and the draft. It makes the box
				// unfocusable until the next touch.
				commentIcon.setTag("");
				commentIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_comment);
				descriptionLayout.setVisibility(View.VISIBLE);
				commentsLayout.setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
				if (taggedTeamIds != null) {
					taggedTeamIds.clear();
				}
				if (taggedUserIds != null) {
					taggedUserIds.clear();
				}
				commentsEditText.setText("");
				commentsEditText.setFocusable(false);
			} else if (oneTimeShareIcon.getTag() != null
					&& oneTimeShareIcon.getTag().toString()
							.equals("share_selected")) {
				oneTimeShareIcon.setTag("");
				oneTimeShareIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_one_time_share);
				descriptionLayout.setVisibility(View.VISIBLE);
				oneTimeShareContent.setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
			}else if (activityIcon.getTag() != null
					&& activityIcon.getTag().toString()
					.equals("rec_activity_selected")) {
				activityIcon.setTag("");
				activityIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_activity);
				descriptionLayout.setVisibility(View.VISIBLE);
				activityLayout.setVisibility(View.GONE);
				getActivity().invalidateOptionsMenu();
			} else {
				// Resets the activity's selectedFilter and pendingFilter to -1 before popping. If
				// popping throws, needsRefresh makes onResume pop instead.
				try {
					((HomeScreenActivity) getActivity()).selectedFilter = -1;
					((HomeScreenActivity) getActivity()).pendingFilter = -1;
					getActivity().getSupportFragmentManager().popBackStack();
				} catch (Exception e) {
					needsRefresh = true;
					e.printStackTrace();
				}
			}
			// Any open mention popup is dismissed, whichever branch ran.
			if (mentionPopup != null && mentionPopup.isShowing()) {
				mentionPopup.dismiss();
			}
		}
	}

	/**
	 * Handles list results. A CREATE_COMMENT reply carries a comment list that replaces both the
	 * record's comments and the comments field. A GET_RECORD_ACTIVITY reply replaces activities.
	 * The lists are assigned on the calling thread, and the adapters are notified on the UI
	 * thread.
	 */
	@Override
	public void onDataReceived(ApiOperation operation, int status,
			String message, ArrayList<?> object) {
		super.onDataReceived(operation, status, message, object);
		if (operation == ApiOperation.CREATE_COMMENT) {
			if (object != null) {
				record.setComments((ArrayList<Comment>) object);
				comments = record.getComments();
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT)
							.show();
					if (commentAdapter != null) {
						commentAdapter.notifyDataSetChanged();
						scrollCommentsToBottom();
					}
				}
			});
			// Mentions are dropped after every comment reply, even one with no list, so they are
			// sent only once.
			taggedUserIds.clear();
			taggedTeamIds.clear();
		} else if (operation == ApiOperation.GET_RECORD_ACTIVITY) {
			if (object != null) {
				activities = (ArrayList<Addon>) object;
				if (record != null) {
					// record may still be null if activity arrives before details;
					// onDataReceived(Object) attaches the activities later.
					record.setActivities(activities);
				}
				
			}
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Stops the activity spinner for any reply, even one that carried no list.
					activitySwipeRefresh.setRefreshing(false);
					if (activities != null) {
						activityAdapter.notifyDataSetChanged();
					}
				}
			});
			
		}
		
	}

	/**
	 * Map results need no handling here beyond the inherited one.
	 */
	@Override
	public void onDataReceived(ApiOperation operation, int status, String message,
			TreeMap<?, ?> map) {
		super.onDataReceived(operation, status, message, map);
		
	}
	
	/**
	 * Handles object results. A Document replaces the record field, locking the old instance when
	 * there is one, and receives the last activity list. Any result object, Document or not, then
	 * triggers a full repopulation on the UI thread.
	 */
	@Override
	public void onDataReceived(ApiOperation operation, int status, String message,
			Object object) {
		super.onDataReceived(operation, status, message, object);

		if (object instanceof Document) {
			if (record == null) {
				this.record = (Document) object;
			} else {
				synchronized (this.record) {
					this.record = (Document) object;
				}
			}
			if(activities!=null){
			record.setActivities(activities);
			}
		}

		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Cleared so populateRecord attaches the autologin button to a URL row in the
					// rebuilt field list.
					autoLoginLayout = null;
					populateRecord(new Document(record, true));
					if (getActivity() != null) {
						// The menu is rebuilt because its visibility depends on the new record's
						// permission.
						getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	}
	
	

	/**
	 * With a usable URL that differs from the one in the logo tag, the image is loaded and the
	 * initials hidden. Otherwise the initials view shows the first letters of up to two words of
	 * the description on the default background: "Shared Vault Key" gives "SV". The title is set
	 * in every case.
	 */
	void updateRecordIcon() {
		if (iconUrl != null && !iconUrl.equals("null")
				&& (logoImage.getTag() == null || !logoImage.getTag().toString().equals(iconUrl))) {
			logoImage.setTag(iconUrl);
			ImageLoader.getInstance().displayImage(iconUrl,logoImage, recordImageOptions, fadeImageListener);
			recordInitialsView.setVisibility(View.GONE);
			logoImage.setBackgroundResource(0);
		} else {
			recordInitialsView.setVisibility(View.VISIBLE);
			if (recordDescription != null) {
				String initials = "";
				String[] names = recordDescription.split(" ");
				for (int i = 0; i < (names.length > 2 ? 2 : names.length); i++) {
					try {
						if (names[i] != null && names[i].length() > 0) {
							initials += names[i].charAt(0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				recordInitialsView.setText(initials);
				logoImage.setBackgroundResource(com.branovik.teamsid.R.drawable.record_icon_default_bg);
			}
		}
		recordTitleView.setText(recordDescription);
	}

	/**
	 * Asks for confirmation before deleting. Yes sends deleteRecord for the record's id, and the
	 * DELETE_RECORD reply in onSuccess closes the screen. Only the menu calls this, and the menu
	 * exists only when a record is loaded.
	 */
	void showDeleteConfirmation() {
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);

		final AlertDialog dialog = builder.create();
		dialog.setMessage("Are you sure you want to delete this record?");
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						new TeamsApi().deleteRecord(record.getId(),
								RecordDetailsFragment.this, getActivity());
						dialog.dismiss();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Delete needs the network and returns true. Edit opens RecordEditFragment with the record
		// field and then falls through to the superclass's return value.
		if (itemId == com.branovik.teamsid.R.id.action_delete_record) {
			if (com.branovik.splashidteams4.session.AppUtils
					.isNetworkAvailable(getActivity())) {
				showDeleteConfirmation();
			} else {
				Toast.makeText(
						getActivity(),
						getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (itemId == com.branovik.teamsid.R.id.action_edit_record) {
			editRecord(record);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The overflow button is found through its content-description string once the decor has been
	 * laid out. The listener stays attached until a match is found, then removes itself. The first
	 * match is cast to AppCompatImageView and tinted.
	 */
	public static void tintOverflowButton(final Activity activity) {
		final String overflowDescription = activity
				.getString(R.string.abc_action_menu_overflow_description);
		final ViewGroup decor = (ViewGroup) activity.getWindow()
				.getDecorView();
		decor.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						final ArrayList<View> outViews = new ArrayList<View>();
						decor.findViewsWithText(outViews, overflowDescription,
								View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
						if (outViews.isEmpty()) {
							return;
						}
						final android.support.v7.widget.AppCompatImageView overflow = (android.support.v7.widget.AppCompatImageView) outViews
								.get(0);
						overflow.setColorFilter(Color.WHITE);
						removeLayoutListener(decor, this);
					}
				});
	}

	/**
	 * removeGlobalOnLayoutListener is the method name before API 16 (JELLY_BEAN); later versions
	 * use removeOnGlobalLayoutListener.
	 */
	@SuppressWarnings("deprecation")
	public static void removeLayoutListener(final View v,
			final ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver registered in onCreateView goes with the view.
		if (shareReceiver != null) {
			getActivity().unregisterReceiver(shareReceiver);
			shareReceiver = null;
		}
	}

	/**
	 * Dismisses the inherited progressDialog so it does not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

	}
	
	/**
	 * Builds or updates the mention popup. With no filter or no adapter yet, it makes a new
	 * adapter over all entries and dismisses any showing popup; otherwise it re-filters the
	 * existing adapter. List height follows the match count: 40 dp for one, 80 dp for two, 100 dp
	 * for anything else, including zero. A new popup is shown under the comment bar only when none
	 * is showing and the adapter has matches.
	 */
	void showMentionPopup(boolean tagTeams, String filterText) {
		LinearLayout viewGroup = (LinearLayout) getActivity().findViewById(com.branovik.teamsid.R.id.popup);

		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popupView = layoutInflater.inflate(
				com.branovik.teamsid.R.layout.teams_members_popup, viewGroup);
		if (filterText == null || teamMemberList == null
				|| mentionAdapter == null) {
			teamMemberList = (ListView) popupView.findViewById(R.id.lv_team_member);
			android.view.ViewGroup.LayoutParams params = teamMemberList
					.getLayoutParams();
			if (tagTeams) {
				// The initial height uses the unfiltered count: record.getPhotos() when tagging
				// teams, record.getCommentMembers() otherwise.
				if (record.getPhotos().size() == 1) {
					params.height = dpToPx(40);
				} else if (record.getPhotos()
						.size() == 2) {
					params.height = dpToPx(80);
				} else {
					params.height = dpToPx(100);
				}
				teamMemberList.setLayoutParams(params);
				teamMemberList.requestLayout();
			} else {
				if (record.getCommentMembers()
						.size() == 1) {
					params.height = dpToPx(40);
				} else if (record.getCommentMembers()
						.size() == 2) {
					params.height = dpToPx(80);
				} else {
					params.height = dpToPx(100);
				}
				teamMemberList.setLayoutParams(params);
				teamMemberList.requestLayout();
			}

			mentionAdapter = new MentionAdapter(tagTeams, filterText);
			teamMemberList.setAdapter(mentionAdapter);

			if (mentionPopup != null && mentionPopup.isShowing()) {
				mentionPopup.dismiss();
			}

		} else {
			// getFilteredCount refills the filtered lists in place and may dismiss the popup when
			// nothing matches. A showing popup just refreshes its adapter; otherwise the newly
			// inflated list gets the adapter, so the popup created below shows it.
			int length = mentionAdapter.getFilteredCount(filterText);
			android.view.ViewGroup.LayoutParams params = teamMemberList
					.getLayoutParams();
			if (length == 1) {
				params.height = dpToPx(40);
			} else if (length == 2) {
				params.height = dpToPx(80);
			} else {
				params.height = dpToPx(100);
			}
			if (length > 0) {
				if (mentionPopup != null && mentionPopup.isShowing()) {
					mentionAdapter.notifyDataSetChanged();
				} else {
					teamMemberList = (ListView) popupView
							.findViewById(R.id.lv_team_member);
					teamMemberList.setAdapter(mentionAdapter);
				}
			}
			teamMemberList.setLayoutParams(params);
			teamMemberList.requestLayout();
		}

		teamMemberList.setOnItemClickListener(mentionItemClickListener);
		// The popup is shown only when none is showing and there is at least one filtered entry.
		// It is anchored 5 px below ll_bottom_layout, with elevation 10 from Lollipop on.
		if ((mentionPopup == null || (mentionPopup != null && !mentionPopup
				.isShowing()))
				&& (mentionAdapter.tagTeams ? mentionAdapter.filteredTeams.size() > 0
						: mentionAdapter.filteredMembers.size() > 0)) {
			mentionPopup = new PopupWindow(popupView,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mentionPopup.setContentView(popupView);
			mentionPopup.setOutsideTouchable(false);
			mentionPopup.setBackgroundDrawable(new BitmapDrawable());
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				mentionPopup.setElevation(10.0F);
			}
			mentionPopup.showAsDropDown(
					getView().findViewById(com.branovik.teamsid.R.id.ll_bottom_layout), 0,
					5);
		}

	}

	PopupWindow mentionPopup = null;
	ListView teamMemberList = null;
	MentionAdapter mentionAdapter = null;
	/**
	 * Watches the comment box, where s is the whole text. A lone '@' or '#' opens the member or
	 * team list. An '@' or '#' at the start or after a space, whichever comes last, filters by the
	 * text after it: "fix #op" calls showMentionPopup(true, "op"). While a popup is showing, the
	 * filter follows the text after the last trigger of its kind.
	 */
	TextWatcher mentionTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// An emptied box closes the popup; no later branch matches an empty string.
			if (s.length() == 0) {
				if (mentionPopup != null && mentionPopup.isShowing()) {
					mentionPopup.dismiss();
				}

			}
			if (mentionPopup != null && mentionPopup.isShowing()) {
				String draftText = s.toString();
				// If no trigger of the current kind is left, for example after the '@' was
				// deleted, the whole text is used as the filter.
				if (draftText.length() > 1) {
					String wholeText = commentsEditText.getText().toString();
					int index = wholeText.lastIndexOf(mentionAdapter.tagTeams ? '#'
							: '@');
					if (index != -1) {
						wholeText = wholeText.substring(index + 1);
					}
					showMentionPopup(mentionAdapter.tagTeams, wholeText);
				} else if (draftText.length() == 1) {
					showMentionPopup(s.charAt(0) == '@' ? false : true, null);
				} else {
					mentionPopup.dismiss();
				}
			} else if (s.length() > 0 && s.length() == 1
					&& s.charAt(s.length() - 1) == '@') {
				showMentionPopup(false, null);
			} else if (s.length() > 1
					&& s.toString().lastIndexOf('@') != -1
					&& (s.toString().lastIndexOf('@') == 0 || s.charAt(s
							.toString().lastIndexOf('@') - 1) == ' ')
					&& (s.toString().lastIndexOf('#') == -1 || s.toString()
							.lastIndexOf('@') > s.toString().lastIndexOf('#'))) {

				String query = null;
				int index = s.toString().lastIndexOf('@');
				String wholeText = s.toString();
				if (index != -1) {
					query = wholeText.substring(index + 1);
					showMentionPopup(false, query);
				}
			} else if (s.length() > 0 && s.length() == 1
					&& s.charAt(s.length() - 1) == '#') {
				showMentionPopup(true, null);
			} else if (s.length() > 1
					&& s.toString().lastIndexOf('#') != -1
					&& (s.toString().lastIndexOf('#') == 0 || s.charAt(s
							.toString().lastIndexOf('#') - 1) == ' ')
					&& (s.toString().lastIndexOf('@') == -1 || s.toString()
							.lastIndexOf('#') > s.toString().lastIndexOf('@'))) {

				String query = null;
				int index = s.toString().lastIndexOf('#');
				String wholeText = s.toString();
				if (index != -1) {
					query = wholeText.substring(index + 1);
					// The existing adapter is switched to teams before filtering, since the
					// previous mention may have been for members.
					if (mentionAdapter != null) {
						mentionAdapter.tagTeams = true;
					}
					showMentionPopup(true, query);
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Backs the mention list with filteredTeams, taken from record.getPhotos(), and
	 * filteredMembers, taken from record.getCommentMembers(). tagTeams picks which list is shown
	 * and is changed from outside by the text watcher. record must be loaded when the adapter is
	 * created.
	 */
	class MentionAdapter extends BaseAdapter {
		boolean tagTeams = false;
		String filterText = null;
		ArrayList<SharedItem> filteredTeams = null;
		ArrayList<Member> filteredMembers = null;

		/**
		 * Both lists start as full copies of the record's lists, so a null filter shows every
		 * entry.
		 */
		MentionAdapter(boolean tagTeams, String filterText) {
			this.tagTeams = tagTeams;
			this.filterText = filterText;
			this.filteredTeams = new ArrayList<SharedItem>(
					record.getPhotos());
			this.filteredMembers = new ArrayList<Member>(
					record.getCommentMembers());
		}

		/**
		 * Refilters by case-insensitive substring of each name: "op" keeps a name containing
		 * "Ops". Only the list of the current kind is filled; the other is left empty. No match
		 * dismisses the popup. A null filter leaves both lists untouched and returns 0.
		 */
		int getFilteredCount(String filterText) {
			this.filterText = filterText;
			if (filterText != null) {
				filteredTeams.clear();
				filteredMembers.clear();
				for (int i = 0; i <(tagTeams ? record.getPhotos() : record.getCommentMembers()).size(); i++) {
					if (tagTeams) {
						if (record.getPhotos().get(i).getName().toLowerCase()
								.contains(filterText.toLowerCase())) {
							filteredTeams.add(record.getPhotos().get(i));
						}
					} else {
						if (record.getCommentMembers().get(i).getName().toLowerCase()
								.contains(filterText.toLowerCase())) {
							filteredMembers.add(record.getCommentMembers().get(i));
						}
					}
				}

				if (tagTeams) {
					if (filteredTeams.size() == 0 && mentionPopup != null) {
						mentionPopup.dismiss();
					}
				} else if (filteredMembers.size() == 0 && mentionPopup != null) {
					mentionPopup.dismiss();
				}

				return (tagTeams ? filteredTeams.size() : filteredMembers
						.size());
			}
			return 0;
		}

		@Override
		public int getCount() {
			return (tagTeams ? filteredTeams.size() : filteredMembers.size());
		}

		/**
		 * Items are not exposed; the click listener reads the filtered lists by position instead.
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Member rows show a picture or two-letter initials; team rows hide the picture area.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity()
						.getLayoutInflater().inflate(
								com.branovik.teamsid.R.layout.tag_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_tagged_name))
					.setText(tagTeams ? filteredTeams.get(position).getName()
							: filteredMembers
									.get(position).getName());

			if (!tagTeams) {
				String profileUrl = filteredMembers.get(position).getImageUrl();
				convertView.findViewById(R.id.rl_tag_pic).setVisibility(
						View.VISIBLE);
				if (profileUrl != null && !profileUrl.equals("null")) {
					((ImageView) convertView
							.findViewById(R.id.iv_comment_user_pic))
							.setTag(profileUrl);
					ImageLoader.getInstance().displayImage(
									profileUrl,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.GONE);
					((ImageView) convertView
							.findViewById(R.id.iv_comment_user_pic))
							.setVisibility(View.VISIBLE);
				} else {
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.VISIBLE);

					String names[] = filteredMembers.get(position).getName()
							.split(" ");
					String nameAbb = "";
					for (int j = 0; j < (names.length > 2 ? 2 : names.length); j++) {
						try {
							if (names[j] != null && names[j].length() > 0)
								nameAbb += names[j].charAt(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setText(nameAbb);
					String url = null;
					ImageLoader.getInstance().displayImage(
									url,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
				}
			} else {
				convertView.findViewById(R.id.rl_tag_pic).setVisibility(
						View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Posted so it runs after the list has taken the new adapter or data; it then selects the last
	 * row.
	 */
	private void scrollCommentsToBottom() {
		commentsList.post(new Runnable() {
			@Override
			public void run() {
				commentsList.setSelection(commentAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Shows the signed-in user's picture in the comment bar, or their initials on the default
	 * background. It loads with recordImageOptions, so loading and failure show the record
	 * placeholder.
	 */
	void updateUserProfilePic() {
		Detail user = ((HomeScreenActivity) getActivity()).user;
		String url = user.getProfilePicUrl();
		if (url != null && !url.equalsIgnoreCase("null")) {
			userProfilePic.setTag(url);
			ImageLoader.getInstance().displayImage(url, userProfilePic, recordImageOptions,
					fadeImageListener);
			userAbbView.setVisibility(View.GONE);
			userProfilePic.setBackgroundResource(0);
		} else {
			userAbbView.setVisibility(View.VISIBLE);
			String names[] = user.getName().split(" ");
			String nameAbb = "";
			for (int i = 0; i < (names.length > 2 ? 2 : names.length); i++) {
				try {
					if (names[i] != null && names[i].length() > 0)
						nameAbb += names[i].charAt(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			userAbbView.setText(nameAbb);
			userProfilePic
					.setBackgroundResource(com.branovik.teamsid.R.drawable.record_icon_default_bg);
		}
	}

	/**
	 * Fades an image in the first time its URL is shown.
	 */
	public static class FadeImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		/**
		 * URLs that any instance has already faded in. The list is static and synchronized, so it
		 * lasts for the whole process and is shared across fragments.
		 */
		public static final List<String> loadedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		/**
		 * Only the first completed load of a URL fades in, over 500 ms. Later loads of the same
		 * URL, such as rebinds while scrolling, appear at once.
		 */
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			if (loadedBitmap != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					loadedUrls.add(imageUri);
				}
			}
		}
	}

	/**
	 * Both swipe layouts share this method. With an active session it requests details and
	 * activity, whose replies stop the spinners in populateRecord and in the activity branch of
	 * onDataReceived. Without a session it stops only the details spinner.
	 */
	@Override
	public void onRefresh() {
		if (TeamsIDApplication.sessionActive) {
			new TeamsApi().getRecordDetails(recordId, recordType != 1,
					teamId, this, getActivity());
			new TeamsApi().getRecordActivity(recordId, this, getActivity());
		}else{
			Toast.makeText(getActivity(), getResources().getString(R.string.logging_in_message), Toast.LENGTH_SHORT).show();
			swipeRefresh.setRefreshing(false);
		}
	}

	/**
	 * Stops only the details spinner. The call is posted to the UI thread, so it can be made from
	 * any thread.
	 */
	void stopRefreshing() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
				}
			});
		}
	}

	/**
	 * Uses the system display density and truncates: 25 dp at density 2.625 is 65.6, giving 65 px.
	 */
	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem()
				.getDisplayMetrics();
		int px = (int) (dp * (displayMetrics.density));
		return px;
	}

	/**
	 * Opens the one-time-share dialog. Its Generate button goes through clickListener, which
	 * requests the link, opens the share panel and dismisses this dialog through the field kept
	 * here.
	 */
	void showOneTimeShareDialog() {
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);

		oneTimeShareDialog = builder.create();
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();

		View v = layoutInflater.inflate(R.layout.one_time_share_dialog, null);
		((TextView) v.findViewById(R.id.tv_generate_link))
				.setTypeface(typefaceBold);
		((Button) v.findViewById(R.id.btn_generate)).setTypeface(typefaceBold);
		((Button) v.findViewById(R.id.btn_generate))
				.setOnClickListener(clickListener);
		((TextView) v.findViewById(R.id.tv_link_text))
				.setTypeface(typefaceRegular);
		oneTimeShareDialog.setView(v);

		oneTimeShareDialog.show();
	}
	
	/**
	 * Shows the text with a single Copy to Clipboard button. The dialog is cancelable, so tapping
	 * outside closes it without copying.
	 */
	void showCopyDialog(final String text){
		AlertDialog.Builder builder = null;
		builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(true);

		final AlertDialog dialog = builder.create();
		dialog.setMessage(text);
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Copy to Clipboard",
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						copyToClipboard(text);
						dialog.dismiss();
					}
				});
		
		dialog.show();
	}
	
	/**
	 * Copies the text as plain text with an empty label. Only a NullPointerException is caught; it
	 * shows a failure toast.
	 */
	void copyToClipboard(String text){
		try{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			android.content.ClipData clip = android.content.ClipData.newPlainText("", text);
			clipboard.setPrimaryClip(clip);
			Toast.makeText(getActivity(), "Copied to Clipboard", Toast.LENGTH_SHORT).show();
		}catch(NullPointerException ex){
			ex.printStackTrace();
			Toast.makeText(getActivity(), "Failed to copy", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Single listener for the panel icons, share buttons, favorite, autologin and duplicate; views
	 * are told apart by id. Every network-bound case checks connectivity first and only shows a
	 * toast when offline. Switching panels sets the pressed icon's tag, clears the other tags, and
	 * invalidates the menu so onCreateOptionsMenu sees the new state.
	 */
	OnClickListener clickListener = new OnClickListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.branovik.teamsid.R.id.btn_one_time_cancel:
				closeDetailsPanel();
				break;
			case com.branovik.teamsid.R.id.btn_one_time_share:
				// The addresses are split on commas exactly as typed, without trimming each entry.
				// An empty box only shows a hint.
				String emails = ((TextView) getView().findViewById(
						R.id.et_one_time_email)).getText().toString().trim();

				List<String> emailList = new ArrayList<String>();
				if (emails.length() > 0) {
					emailList = Arrays.asList(emails.split(","));
				} else {
					Toast.makeText(getActivity(), getString(R.string.one_time_share_msg),
							Toast.LENGTH_SHORT).show();
					break;
				}

				new TeamsApi().requestOneTimeLink(recordId, emailList,
						RecordDetailsFragment.this, getActivity());
				break;
			case com.branovik.teamsid.R.id.iv_one_time_share:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				showOneTimeShareDialog();
				break;
			// The team and user pickers are added over the details container in dual pane, or over
			// the list container otherwise, under the back-stack name record_details, so back
			// returns here. Without permission the tap does nothing.
			case R.id.rl_shared_teams:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (record.hasPermission()) {
					SharedTeamsFragment sharedTeamsFragment = SharedTeamsFragment.newInstance(getActivity(), ((HomeScreenActivity)getActivity()).organization.getTeams(), record.getPhotos(), false);
					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					fragTransaction.add(getResources().getBoolean(R.bool.dual_pane)?R.id.fl_recorddetails:R.id.fl_recordslist, sharedTeamsFragment);
					fragTransaction.addToBackStack("record_details");
					fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragTransaction.commit();
				}
				break;

			case R.id.rl_shared_users:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (record.hasPermission()) {
					SharedUsersFragment sharedUsersFragment = SharedUsersFragment
							.newInstance(getActivity(), record.getMembers(),
									record.getKeywords(), record.getCreator(), false);

					FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
					fragTransaction.add(getResources().getBoolean(R.bool.dual_pane)?R.id.fl_recorddetails:R.id.fl_recordslist,
							sharedUsersFragment);
					fragTransaction.addToBackStack("record_details");
					fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					fragTransaction.commit();
				}
				break;
			// Opens the comment panel: hides the description, share and activity panels and marks
			// the comment icon as selected.
			case R.id.iv_comment:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				descriptionLayout.setVisibility(View.GONE);
				oneTimeShareContent.setVisibility(View.GONE);
				activityLayout.setVisibility(View.GONE);
				activityIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_activity);
				commentsLayout.setVisibility(View.VISIBLE);
				commentIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_comment_selected);
				oneTimeShareIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_one_time_share);
				commentIcon.setTag("comment_selected");
				oneTimeShareIcon.setTag(null);
				activityIcon.setTag(null);
				getActivity().invalidateOptionsMenu();
				break;
			// The activity panel needs a loaded record and permission. With a null record the tap
			// is ignored silently.
			case R.id.iv_activity:
				if(record!=null){
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (record.hasPermission()) {
				descriptionLayout.setVisibility(View.GONE);
				oneTimeShareContent.setVisibility(View.GONE);
				commentsLayout.setVisibility(View.GONE);
				activityLayout.setVisibility(View.VISIBLE);
				activityIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_record_activity_selected);
				oneTimeShareIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_one_time_share);
				commentIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_comment);
				activityIcon.setTag("rec_activity_selected");
				commentIcon.setTag(null);
				oneTimeShareIcon.setTag(null);
				getActivity().invalidateOptionsMenu();
			
		
				}else{
					Toast.makeText(
							getActivity(),
							getResources().getString(com.branovik.teamsid.R.string.no_permission_message),
							Toast.LENGTH_SHORT).show();
				}
				}
					

				break;
			case com.branovik.teamsid.R.id.iv_favorite_oval:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// The tag is flipped and the icon swapped before the request is sent; onSuccess
				// then copies the tag into the record. recordId must be numeric, since parseInt
				// throws otherwise. A null recordId changes only the icon.
				String tag = v.getTag().toString();
				if (tag != null && tag.equals("favorite")) {
					v.setTag("unfavorite");
					favoriteIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_unfavorite_oval);
					if(recordId != null)
					new TeamsApi()
							.deleteFavorite(Integer.parseInt(recordId),
									RecordDetailsFragment.this, getActivity());
				} else {
					v.setTag("favorite");
					favoriteIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_favorite_oval);
					if(recordId != null)
						new TeamsApi().markFavorite(
								Integer.parseInt(recordId),
								RecordDetailsFragment.this, getActivity());
				}
				break;
			case R.id.ll_autologin:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity(), getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
					break;
				}				
				// openWebLogin reads the URL, user name and password tags that populateRecord set
				// on this view.
				openWebLogin(v);
				break;
			case R.id.btn_generate:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// Pan mode moves the window instead of resizing it while the share panel is up.
				// closeDetailsPanel restores resize.
				getActivity().getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				// An empty address list requests a bare link. The reply fills et_one_time_link in
				// onSuccess; the field is cleared a few lines below.
				new TeamsApi().requestOneTimeLink(recordId,
						new ArrayList<String>(), RecordDetailsFragment.this,
						getActivity());
				descriptionLayout.setVisibility(View.GONE);
				commentsLayout.setVisibility(View.GONE);
				activityLayout.setVisibility(View.GONE);
				activityIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_activity);
				oneTimeShareContent.setVisibility(View.VISIBLE);
				oneTimeShareIcon
						.setImageResource(com.branovik.teamsid.R.drawable.ic_one_time_share_selected);
				commentIcon.setImageResource(com.branovik.teamsid.R.drawable.ic_comment);
				((TextView) getView().findViewById(R.id.et_one_time_link))
						.setText("");
				oneTimeShareIcon.setTag("share_selected");
				commentIcon.setTag(null);
				activityIcon.setTag(null);
				getActivity().invalidateOptionsMenu();
				// oneTimeShareDialog is set by showOneTimeShareDialog, which is the only place
				// this button is inflated.
				oneTimeShareDialog.dismiss();

				break;
			// Duplicates the record: a new Document from it with a null id and " copy" appended to
			// the title, so "Server Key" becomes "Server Key copy", opened in the editor.
			case R.id.iv_duplicate:
				if (!com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
					Toast.makeText(
							getActivity(),
							getString(com.branovik.teamsid.R.string.need_internet_to_use_this_feature),
							Toast.LENGTH_SHORT).show();
					break;
				}
				if(record!=null){
					Document dup=new Document(record);
					dup.setId(null);
					dup.setTitle(record.getTitle()+" copy");
					editRecord(dup);
				}
			}

		}
	};

	/**
	 * Converts using the horizontal physical dpi rather than the density bucket, rounding: 1080 px
	 * at xdpi 420 is 1080 / 2.625 = 411 dp. Returns 0 when the fragment is detached.
	 */
	public int pixelsToDpWidth(int pixelValue) {
		int dp = 0;
		if (getActivity() != null) {
			DisplayMetrics metrics = getActivity().getResources()
					.getDisplayMetrics();
			float dpi = metrics.xdpi;
			float densityDpi = dpi / DisplayMetrics.DENSITY_DEFAULT;
			dp = Math.round(pixelValue / densityDpi);
		}
		return dp;
	}

	/**
	 * Replaces the text after the last trigger of the current kind with the chosen name plus a
	 * space: "fix #op" with "Ops Team" gives "fix #Ops Team ". The watcher is removed around
	 * setText so the new text does not reopen the popup, and the cursor moves to the end. The
	 * chosen id is parsed as an int and queued for the next comment.
	 */
	AdapterView.OnItemClickListener mentionItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String text = commentsEditText.getText().toString();
			String subText = text.substring(0, text
					.lastIndexOf(mentionAdapter.tagTeams ? '#' : '@') + 1);
			String tag = mentionAdapter.tagTeams ? mentionAdapter.filteredTeams
					.get(position)
					.getName()
					: mentionAdapter.filteredMembers.get(
							position).getName();
			subText += tag;
			mentionPopup.dismiss();
			commentsEditText.removeTextChangedListener(mentionTextWatcher);
			commentsEditText
					.setText(subText.charAt(subText.length() - 1) == ' ' ? subText
							: subText + " ");
			commentsEditText.setSelection(commentsEditText.getText().length());
			commentsEditText.addTextChangedListener(mentionTextWatcher);
			if (!mentionAdapter.tagTeams) {
				taggedUserIds.add(Integer.parseInt(mentionAdapter.filteredMembers.get(position).getId()));
			} else {
				taggedTeamIds.add(Integer.parseInt(mentionAdapter.filteredTeams.get(position).getTeamId()));
			}
		}
	};
	TextView creatorNameView;
	ImageView creatorPicView;
	TextView templateTextView;

	/**
	 * Binds the comments field; each row shows the comment text, the author, an avatar or
	 * initials, and the time.
	 */
	class CommentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A later pass of populateRecord sets comments to null for a record without notes,
			// while a scroll posted by the earlier pass still asks for the count.
			return comments == null ? 0 : comments.size();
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
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.comment_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_comment_text))
					.setText(comments.get(position).getText());
			((TextView) convertView.findViewById(R.id.tv_comment_text))
					.setTypeface(typefaceRegular);
			// Times are parsed as UTC and formatted in the device's zone, since only the parser
			// has a zone set. Any exception in this block, from the date or the avatar code,
			// leaves the raw created_at string in the date field.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date noteDate = sdf.parse(comments.get(
						position).getCreatedAt());

				sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
				String dateString = sdf.format(noteDate);
				String profileUrl = comments.get(position)
						.getUserImage();
				if (profileUrl != null && !profileUrl.equals("null")) {
					((ImageView) convertView
							.findViewById(R.id.iv_comment_user_pic))
							.setTag(profileUrl);
					ImageLoader.getInstance().displayImage(
									profileUrl,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.GONE);
				} else {
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.VISIBLE);

					String names[] = comments.get(position).getUserName()
							.split(" ");
					String nameAbb = "";
					for (int i = 0; i < (names.length > 2 ? 2 : names.length); i++) {
						try {
							if (names[i] != null && names[i].length() > 0)
								nameAbb += names[i].charAt(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setText(nameAbb);
					String url = null;
					ImageLoader.getInstance().displayImage(
									url,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
				}

				((TextView) convertView
						.findViewById(R.id.tv_comment_created_at))
						.setText(dateString);

			} catch (Exception e) {
				((TextView) convertView
						.findViewById(R.id.tv_comment_created_at)).setText(comments.get(
						position).getCreatedAt());
			}

			((TextView) convertView.findViewById(R.id.tv_comment_created_at))
					.setTypeface(typefaceRegular);
			((TextView) convertView.findViewById(R.id.tv_comment_username))
					.setText(comments.get(position).getUserName());
			((TextView) convertView.findViewById(R.id.tv_comment_username))
					.setTypeface(typefaceSemibold);
			return convertView;
		}
	}
	/**
	 * Uses the same row logic as CommentAdapter over the activities field and adds the activity
	 * description. getCount reads activities directly.
	 */
	class ActivityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return activities.size();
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
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						com.branovik.teamsid.R.layout.record_activtiy_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_record_activity_username))
					.setText(activities.get(position).getUserName());
			((TextView) convertView.findViewById(R.id.tv_record_activity_username))
					.setTypeface(typefaceRegular);
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date activityDate = sdf.parse(activities.get(position).getCreatedAt());

				sdf = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
				String dateString = sdf.format(activityDate);
				String profileUrl = activities.get(position)
						.getProfilePicUrl();
				if (profileUrl != null && !profileUrl.equals("null")) {
					((ImageView) convertView
							.findViewById(R.id.iv_comment_user_pic))
							.setTag(profileUrl);
					ImageLoader.getInstance().displayImage(
									profileUrl,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.GONE);
				} else {
					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setVisibility(View.VISIBLE);

					String names[] = activities.get(position).getUserName()
							.split(" ");
					String nameAbb = "";
					for (int i = 0; i < (names.length > 2 ? 2 : names.length); i++) {
						try {
							if (names[i] != null && names[i].length() > 0)
								nameAbb += names[i].charAt(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					((TextView) convertView.findViewById(R.id.tv_comment_abb))
							.setText(nameAbb);
					String url = null;
					ImageLoader.getInstance().displayImage(
									url,
									((ImageView) convertView
											.findViewById(R.id.iv_comment_user_pic)),
									profileImageOptions, fadeImageListener);
				}

				((TextView) convertView
						.findViewById(R.id.tv_record_activity_date))
						.setText(dateString);

			} catch (Exception e) {
				((TextView) convertView
						.findViewById(R.id.tv_record_activity_date)).setText(activities.get(
						position).getCreatedAt());
			}

			((TextView) convertView.findViewById(R.id.tv_record_activity_date))
					.setTypeface(typefaceRegular);
			((TextView) convertView.findViewById(R.id.tv_record_activity_description))
			.setText(activities.get(position).getDescription());
			((TextView) convertView.findViewById(R.id.tv_record_activity_description))
			.setTypeface(typefaceRegular);
			return convertView;
		}
	}

	/**
	 * Offsets the one-time-share layout horizontally by half the width in dp, minus 100, minus a
	 * pane allowance: 72 dp in single pane, or two fifths of the width minus 50 in dual pane.
	 * Single pane at 360 dp gives 180 - 100 - 72 = 8 dp. Dual pane at 800 dp gives 400 - 100 - 270
	 * = 30 dp. Dual pane measures the width with pixelsToDpWidth, single pane with pixelsToDp.
	 */
	void positionOneTimeShareLayout() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		float totalDpWidth = 0;
		if (getResources().getBoolean(R.bool.dual_pane)) {
			totalDpWidth = pixelsToDpWidth(displayMetrics.widthPixels);
		} else {
			totalDpWidth = pixelsToDp(displayMetrics.widthPixels, getActivity());
		}
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		float x = totalDpWidth / 2
				- 100
				- (getResources().getBoolean(R.bool.dual_pane) ? (totalDpWidth * 2 / 5 - 50)
						: 72);
		oneTimeShareLayout.setX(dpToPixels(x, getActivity()));

	}

	/**
	 * Scales by densityDpi over 160: at 480 dpi, 10 dp is 30 px.
	 */
	public static float dpToPixels(float dp, Context context) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * Inverse of dpToPixels: at 480 dpi, 1080 px is 360 dp.
	 */
	public static float pixelsToDp(float px, Context context) {
		return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * Three fixed attachment slots. populateAttachments fills them and puts the attachment index
	 * in each slot's tag.
	 */
	TextView attachmentsLabel = null;
	TextView attachmentName1 = null;
	TextView attachmentName2 = null;
	TextView attachmentName3 = null;
	LinearLayout attachmentsLayout = null;
	LinearLayout attachmentLayout1 = null;
	LinearLayout attachmentLayout2 = null;
	LinearLayout attachmentLayout3 = null;

	/**
	 * Strips any directories from the server file name: "docs/a.pdf" gives "a.pdf". A null name
	 * becomes "null" through String.valueOf.
	 */
	private static String attachmentFileName(String fileName) {
		return new File(String.valueOf(fileName)).getName();
	}

	/**
	 * Open downloads into a fixed folder on external storage and sets fileOpenPending so onSuccess
	 * opens the file. Save clears the flag and starts FileBrowserActivity to pick a folder;
	 * onActivityResult finishes it with request code 12. Both need mounted external storage.
	 */
	private void showAttachmentOptions(final int index) {

		CharSequence[] itemList = { "Open", "Save to SD card" };
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Open or Save");
		builder.setItems(itemList, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (Environment.getExternalStorageState()
						.equals(Environment.MEDIA_MOUNTED)) {
					if (which == 0) {
						fileOpenPending = true;
						Toast.makeText(getActivity(), "Opening...",
								Toast.LENGTH_LONG).show();

						File sdcard = Environment
								.getExternalStorageDirectory().getAbsoluteFile();
						// The folder is created on first use. If mkdirs fails, nothing is
						// downloaded and only the Opening toast is shown.
						File folderFile = new File(sdcard, "/TeamsID");
						if (!folderFile.exists()) {
							if (folderFile.mkdirs()) {
								File filePath = new File(folderFile, "/"
										+ attachmentFileName(record.getAttachments()
												.get(index).getFileName()));
								new TeamsApi().downloadAttachment(
										record.getAttachments().get(index).getAttachmentId(),
										record.getAttachments().get(index).getFileName(),
										filePath.getPath(),
										RecordDetailsFragment.this, getActivity());
							}
						} else {
							File filePath = new File(folderFile, "/"
									+ attachmentFileName(record.getAttachments().get(index).getFileName()));
							new TeamsApi().downloadAttachment(
									record.getAttachments().get(index).getAttachmentId(),
									record.getAttachments().get(index).getFileName(),
									filePath.getPath(),
									RecordDetailsFragment.this, getActivity());
						}
					} else {
						fileOpenPending=false;					
						Intent browserIntent = new Intent(getActivity(),
								FileBrowserActivity.class);
						browserIntent.putExtra("path", Environment
								.getExternalStorageDirectory().getAbsolutePath());
						browserIntent.putExtra("select_folder", true);
						startActivityForResult(browserIntent, 12);
					}
				} else {
					com.branovik.splashidteams4.session.AppUtils
							.showToast(
									"Please mount the SD card and try again.",
									Toast.LENGTH_SHORT, getActivity());
				}
			}
		}).show();

	}

	/**
	 * Held in a field so the observer stays referenced while it watches; each opened file replaces
	 * it.
	 */
	FileObserver fileObserver=null;
	String downloadedFilePath=null;
	
	/**
	 * Opens downloadedFilePath with ACTION_VIEW and the MIME type guessed from its extension. If
	 * no app handles that type, a chooser without a type is tried. Any other failure is swallowed.
	 * The file is then marked for deletion on exit and watched so it is removed once read.
	 */
	private void openAttachment() {
		if (!TextUtils.isEmpty(downloadedFilePath)) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			File file = new File(downloadedFilePath);
			try {
				// The extension is everything after the last dot: "/x/report.pdf" gives "pdf". A
				// path without a dot yields the whole path, which matches no type.
				String ext = downloadedFilePath.substring(downloadedFilePath
						.lastIndexOf('.') + 1);
				intent.setDataAndType(Uri.fromFile(file),
						MimeTypeMap.getSingleton()
								.getMimeTypeFromExtension(ext));
				startActivityForResult(intent, 11);
			} catch (ActivityNotFoundException e) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.fromFile(file));
				Intent pendingItemIntent = Intent.createChooser(intent,
						"Choose an application to open");
				startActivityForResult(pendingItemIntent, 11);
			} catch (Exception ex) {
			}
			file.deleteOnExit();
			watchFileForDeletion(downloadedFilePath);
		} else {
			Toast.makeText(getActivity(), "Please try again later",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The first access or read-only close on the file stops the watch and runs rm -f on it. It
	 * then clears downloadedFilePath, so a later Open must download again.
	 */
	private void watchFileForDeletion(final String relativeFilePath) {
		fileObserver = new FileObserver(relativeFilePath,
				FileObserver.ACCESS | FileObserver.CLOSE_NOWRITE) {
			@Override
			public void onEvent(int event, String path) {
				stopWatching();
				try {
					Runtime.getRuntime().exec(
							new String[] { "rm", "-f", relativeFilePath });
					downloadedFilePath=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		fileObserver.startWatching();
	}
	/**
	 * Adds the editor over the details container in dual pane, or over the list otherwise, under
	 * the back-stack name record_details_edit; this fragment stays underneath.
	 */
	void editRecord(Document record) {
		RecordEditFragment recordEditFragment = RecordEditFragment.newInstance(record,null);
		FragmentTransaction fragTransaction = getFragmentManager().beginTransaction();
		fragTransaction
				.add(getResources().getBoolean(R.bool.dual_pane) ? R.id.fl_recorddetails
						: R.id.fl_recordslist, recordEditFragment);
		fragTransaction.addToBackStack("record_details_edit");
		fragTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragTransaction.commit();
	}

	/**
	 * Hides all three slots, then shows one per attachment with its file name and index tag. Only
	 * three slots exist, and every index from 2 up uses the third, whose name and tag end at the
	 * last attachment. A tap stores the slot's index and goes through the storage permission check
	 * before the open-or-save choice.
	 */
	void populateAttachments(Document record) {
		attachmentLayout1.setVisibility(View.GONE);
		attachmentLayout2.setVisibility(View.GONE);
		attachmentLayout3.setVisibility(View.GONE);
		if (record.getAttachments() != null
				&& record.getAttachments().size() > 0) {
			attachmentsLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < record.getAttachments().size(); i++) {
				if (i == 0) {
					attachmentLayout1.setTag(i);
				} else if (i == 1) {
					attachmentLayout2.setTag(i);
				} else {
					attachmentLayout3.setTag(i);
				}
				LinearLayout activeAttachment = i == 0 ? attachmentLayout1
						: (i == 1 ? attachmentLayout2 : attachmentLayout3);
				activeAttachment.setVisibility(View.VISIBLE);
				TextView activeTextView = i == 0 ? attachmentName1
						: (i == 1 ? attachmentName2 : attachmentName3);
				activeTextView.setText(record.getAttachments().get(i).getFileName());
				attachmentLayout1.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pendingAttachmentIndex=(Integer)v.getTag();
						checkStoragePermission();
					}
				});
				attachmentLayout2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pendingAttachmentIndex=(Integer)v.getTag();
						checkStoragePermission();
					}
				});
				attachmentLayout3.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						pendingAttachmentIndex=(Integer)v.getTag();
						checkStoragePermission();
					}
				});
			}
		} else {
			attachmentsLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Index of the tapped attachment, carried across the permission request. It is -1 until a slot
	 * is tapped, and onActivityResult falls back to 0 in that case.
	 */
	int pendingAttachmentIndex = -1;

	/**
	 * Requests details and activity without the session check that onRefresh makes. It is used
	 * after an UPDATE_RECORDS broadcast.
	 */
	void refreshRecord() {
		
			new TeamsApi().getRecordDetails(recordId,
					recordType != 1, teamId, this, getActivity());	
			new TeamsApi().getRecordActivity(recordId, this, getActivity());
		
		
	}
	
	/**
	 * Autologin button found in the current field rows. populateRecord assigns it only while it is
	 * null, and onDataReceived clears it before each rebuild.
	 */
	LinearLayout autoLoginLayout = null;

	/**
	 * Passes the URL, user name and password tags of the autologin view to WebLoginActivity, using
	 * "" for any tag that is not set. Request code 13 comes back to onActivityResult.
	 */
	void openWebLogin(View v) {
		String url = v.getTag(R.string.url) != null ? (String) v
				.getTag(R.string.url) : "";
		String userName = v.getTag(R.string.uname) != null ? (String) v
				.getTag(R.string.uname) : "";
		String pwd = v.getTag(R.string.pwd) != null ? (String) v
				.getTag(R.string.pwd) : "";
		Intent webLoginIntent = new Intent(getActivity(), WebLoginActivity.class);
		webLoginIntent.putExtra("url", url);
		webLoginIntent.putExtra("userName",userName);
		webLoginIntent.putExtra("password", pwd);
		startActivityForResult(webLoginIntent, 13);

	}
	
	 /**
	  * Set in onCreateView and nulled in onDestroyView, so it is unregistered only once.
	  */
	 SharedReceiver shareReceiver = null;
	RowLayout tagRowLayout = null;

	/**
	 * Applies changes broadcast while this view exists. SHARED_MEMBERS and SHARED_TEAMS replace
	 * the record's editors or its getPhotos() list, redraw that row, and send the whole record
	 * with sendRecordUpdate. UPDATE_RECORDS sets recordType from is_shared and reloads. Outside
	 * isMyRecords, a change that would leave no team and no member besides the signed-in user is
	 * refused with a toast.
	 */
	class SharedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (getActivity() != null) {
				if ("SHARED_MEMBERS".equals(intent.getAction())) {
					if (!com.branovik.splashidteams4.session.SessionPrefs
							.isMyRecords(getActivity())
							&& (record.getPhotos() == null || (record
									.getPhotos() != null && record
									.getPhotos().size() == 0))
							&& !hasOtherMembers((ArrayList<Editor>) intent
									.getSerializableExtra("users"))) {
						Toast.makeText(getActivity(),
								"Please select one team or a member",
								Toast.LENGTH_SHORT).show();
						return;
					}
					record.setKeywords((ArrayList<Editor>) intent.getSerializableExtra("users"));

					populateSharedUsers(new Document(record, true));
					sendRecordUpdate();
				} else if ("SHARED_TEAMS".equals(intent.getAction())) {
					if (!com.branovik.splashidteams4.session.SessionPrefs
							.isMyRecords(getActivity())
							&& ((ArrayList<SharedItem>) intent
									.getSerializableExtra("teams")).size() == 0
							&& !hasOtherMembers(record.getKeywords())) {
						Toast.makeText(getActivity(),
								"Please select one team or a member",
								Toast.LENGTH_SHORT).show();
						return;
					}
					record.setPhotos((ArrayList<SharedItem>) intent.getSerializableExtra("teams"));
					populateSharedTeams(new Document(record, true));
					sendRecordUpdate();
				} else if ("UPDATE_RECORDS".equals(intent.getAction())) {
					// is_shared true gives recordType 2 and false gives 1, so the following loads
					// pass recordType != 1 as true only for shared records.
					recordType = intent.getExtras().getBoolean("is_shared") ? 2
							: 1;
					refreshRecord();
				}
			}
		}
	}

	/**
	 * Returns true when any editor's user id differs from the signed-in user's. A null list or a
	 * list containing only the signed-in user gives false.
	 */
	boolean hasOtherMembers(ArrayList<Editor> editors) {
		if (editors == null) {
			return false;
		}
		for (int j = 0; j < editors.size(); j++) {
			if (!editors.get(j).getUserId()
					.equals(((HomeScreenActivity) getActivity()).user.getUserId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws avatars for the record's editors, skipping the signed-in user and the creator. The
	 * width budget is half the screen width in dp minus 50, and each avatar costs 50. At 411 dp
	 * the budget is 180, and three avatars leave 30. The next editor then becomes a "+N" chip,
	 * with N counting the editors from that one on: "+3" for six editors with none skipped.
	 * Offline, or with no editors, an empty text chip is added instead.
	 */
	void populateSharedUsers(Document record) {
		sharedUsersLayout.removeAllViews();
		if (getActivity() != null && getActivity().getWindowManager() != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			screenWidthDp = pixelsToDpWidth(displayMetrics.widthPixels);
			availableWidth = (screenWidthDp - 50) / 2;
		}
		availableWidth = (screenWidthDp - 50) / 2;

		if (record.getKeywords() != null
				&& record.getKeywords().size() > 0
				&& com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {
			Detail user = ((HomeScreenActivity) getActivity()).user;
			for (int i = 0; i < record.getKeywords().size(); i++) {
				if (record.getKeywords().get(i).getUserId()
						.equals(user.getUserId())
						|| (record.getCreator() != null && record
								.getKeywords().get(i).getUserId()
								.equals(record.getCreator().getId()))) {
					continue;
				}
				if (availableWidth < 50) {

					LayoutParams chipLayoutParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					chipLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					TextView chip = new TextView(getActivity());
					chip.setText("+" + (record.getKeywords().size() - i));
					chip.setPadding(10, 10, 10, 10);
					chip.setLayoutParams(chipLayoutParams);
					sharedUsersLayout.addView(chip);
					break;
				}
				if (record.getCreator() != null) {
					String headerId = record.getCreator().getId();
					if (headerId.equals(((HomeScreenActivity) getActivity()).user
							.getUserId())
							&& headerId.equals(record.getKeywords().get(i)
									.getUserId())) {
						continue;
					}
				}
				availableWidth -= 50;
				View memberLayout = getActivity()
						.getLayoutInflater()
						.inflate(
								com.branovik.teamsid.R.layout.shared_members_profile_pic,
								null);
				ImageView userProfilePic = ((ImageView) (memberLayout
						.findViewById(R.id.iv_user_profile_pic)));
				TextView userAbbView = ((TextView) (memberLayout
						.findViewById(R.id.tv_comment_abb)));

				String url = record.getKeywords().get(i).getImageUrl();
				if (url != null && !url.equals("null")) {
					userProfilePic.setTag(url);
					ImageLoader.getInstance().displayImage(url, userProfilePic,
							profileImageOptions, fadeImageListener);
					userAbbView.setVisibility(View.GONE);
				} else {
					userAbbView.setVisibility(View.VISIBLE);
					String names[] = record.getKeywords().get(i).getName()
							.split(" ");
					String nameAbb = "";
					for (int j = 0; j < (names.length > 2 ? 2 : names.length); j++) {
						try {
							if (names[j] != null && names[j].length() > 0)
								nameAbb += names[j].charAt(0);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					userAbbView.setText(nameAbb);
					url = null;
					ImageLoader.getInstance().displayImage(url, userProfilePic,
							profileImageOptions, fadeImageListener);
				}
				sharedUsersLayout.addView(memberLayout);
			}
		} else {
			TextView chip = new TextView(getActivity());
			chip.setPadding(5, 5, 5, 5);
			chip.setTextColor(getActivity().getResources().getColor(
					com.branovik.teamsid.R.color.white));
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			chip.setSingleLine(true);
			sharedUsersLayout.addView(chip);
		}
	}

	/**
	 * Resets the width budget and starts the chip chain at index 0 when teams exist and the
	 * network is available. Otherwise it adds an empty chip.
	 */
	void populateSharedTeams(Document record) {
		sharedTeamsLayout.removeAllViews();
		if (getActivity() != null && getActivity().getWindowManager() != null) {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			screenWidthDp = pixelsToDpWidth(displayMetrics.widthPixels);
			availableWidth = (screenWidthDp - 50) / 2;
		}
		if (record.getPhotos() != null
				&& record.getPhotos().size() > 0
				&& com.branovik.splashidteams4.session.AppUtils
						.isNetworkAvailable(getActivity())) {

			addSharedTeamChip(0, record);
		} else {
			TextView chip = new TextView(getActivity());
			chip.setPadding(5, 5, 5, 5);
			chip.setTextColor(getActivity().getResources().getColor(
					com.branovik.teamsid.R.color.white));
			chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			chip.setSingleLine(true);
			sharedTeamsLayout.addView(chip);
		}
	}

	/**
	 * Adds one chip for the getPhotos() entry at index, then waits for it to be laid out. After
	 * layout it subtracts the chip's measured width in dp from availableWidth and calls itself for
	 * the next index. Once the budget drops under 50 dp, it ends with a "+N" chip for the entries
	 * left. A null or empty name ends the chain at that entry. Because each step waits for layout,
	 * chips appear one per layout pass.
	 */
	void addSharedTeamChip(final int index, final Document record) {
		if (getActivity() != null && record.getPhotos() != null
				&& record.getPhotos().size() > index) {
			if (availableWidth < 50) {
				LayoutParams chipLayoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				chipLayoutParams.gravity = Gravity.CENTER_VERTICAL;
				TextView chip = new TextView(getActivity());
				chip.setText("+" + (record.getPhotos().size() - index));
				chip.setPadding(10, 10, 10, 10);
				chip.setLayoutParams(chipLayoutParams);
				sharedTeamsLayout.addView(chip);
			} else {
				if (record.getPhotos().get(index).getName() != null
						&& record.getPhotos().get(index).getName().length() > 0) {
					LayoutParams chipLayoutParams = new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					chipLayoutParams.gravity = Gravity.CENTER_VERTICAL;
					final TextView chip = new TextView(getActivity());
					chip.setPadding(10, 10, 10, 10);
					chip.setEllipsize(TruncateAt.END);
					chip.setText(record.getPhotos().get(index).getName());
					chip.setTextColor(getActivity().getResources().getColor(
							com.branovik.teamsid.R.color.white));
					
					chip.setBackgroundResource(com.branovik.teamsid.R.drawable.record_detail_teams);
					
					chip.setSingleLine(true);
					chip.setLayoutParams(chipLayoutParams);
					sharedTeamsLayout.addView(chip);
					chip.getViewTreeObserver().addOnGlobalLayoutListener(
							new OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {
									chip.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
									availableWidth -= pixelsToDpWidth(chip
											.getWidth());
									addSharedTeamChip(index + 1, record);
								}
							});
				}

			}
		}
	}

	/**
	 * Sends the whole record to updateRecord, taking the title and notes from the views and
	 * everything else from record. Field rows go under field with their pk; new_fields and
	 * delete_fields are sent empty. Any exception, including a non-numeric id for parseInt, is
	 * printed and nothing is sent.
	 */
	void sendRecordUpdate() {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("record_id", Integer.parseInt(record.getId()));
			jsonObject.put("description", recordTitleView.getText().toString()
					.trim());
			jsonObject.put("note", notesTextView.getText().toString().trim());
			jsonObject.put("remind_at", record.getRemindAt() == null || record.getRemindAt().equals("null") ? "" : record.getRemindAt());

			JSONArray editorArray = new JSONArray();
			if (record.getKeywords() != null
					&& record.getKeywords().size() > 0) {
				// With teams present, or with a number of editors other than one, every editor id
				// is sent. A single editor with no teams is sent only when it is not the signed-in
				// user; otherwise the array is empty.
				if ((record.getPhotos() != null && record.getPhotos().size() > 0)
						|| (record.getKeywords().size() != 1)) {
					for (int i = 0; i < record.getKeywords().size(); i++) {
						editorArray.put(record.getKeywords().get(i).getUserId());
					}
					jsonObject.put("editors", editorArray);
				} else if (record.getKeywords().get(0).getUserId()
						.equals(((HomeScreenActivity) getActivity()).user
								.getUserId())) {
					jsonObject.put("editors", new JSONArray());
				} else {
					editorArray.put(record.getKeywords().get(0).getUserId());
					jsonObject.put("editors", editorArray);
				}
			} else {
				jsonObject.put("editors", new JSONArray());
			}

			JSONArray teamsArray = new JSONArray();
			if (record.getPhotos() != null && record.getPhotos().size() > 0) {
				for (int i = 0; i < record.getPhotos().size(); i++) {
					teamsArray.put(record.getPhotos().get(i).getTeamId());
				}
				jsonObject.put("teams", teamsArray);
			} else {
				jsonObject.put("teams", new JSONArray());
			}
			jsonObject.put("favorite", record.isFavorite() ? 1 : 0);
			String tags = "";
			// Tag labels are joined by commas with no spaces: "a" and "b" give "a,b". No tags give
			// "".
			for (int i = 0; record.getTags() != null && i < record.getTags().size(); i++)
				tags += (i > 0 ? "," : "") + record.getTags().get(i).getLabel();
			jsonObject.put("tags", tags);
			JSONArray fieldsArray = new JSONArray();
			JSONArray newFieldsArray = new JSONArray();
			JSONArray deleteFieldsArray = new JSONArray();
			for (int i = 0; i < record.getSections().size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("type", record.getSections().get(i).getType());
				obj.put("mask", record.getSections().get(i).isMasked() ? 1 : 0);
				obj.put("label", record.getSections().get(i).getLabel());
				obj.put("value", record.getSections().get(i).getValue());
				obj.put("pk", record.getSections().get(i).getId());
				fieldsArray.put(obj);
			}

			jsonObject.put("field", fieldsArray);
			jsonObject.put("new_fields", newFieldsArray);
			jsonObject.put("delete_fields", deleteFieldsArray);

			new TeamsApi().updateRecord(jsonObject, this, getActivity());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	/**
	 * Reads the record from TeamsDatabase on taskExecutor using the stored credentials key, then
	 * fills the views on the UI thread. Without stored credentials nothing is read, and with no
	 * record nothing is drawn.
	 */
	void loadRecordInBackground() {
		new AsyncTask<Object, Object, Object>() {

			@Override
			protected Void doInBackground(Object... params) {
				return loadRecordData(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				finishLoad((Void) result);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			protected Void loadRecordData(Object... params) {
				Credentials credentials = TeamsIDApplication.storedCredentials;
				if (credentials != null) {
					if (record == null) {
						record = new TeamsDatabase(getActivity())
								.loadRecord(recordId,recordType != 1,
										credentials.getKey());
					} else {
						synchronized (record) {
							// A record the local store lacks (offline access off) keeps the one
							// the service already gave, which its pending UI update reads.
							Document stored = new TeamsDatabase(getActivity())
									.loadRecord(recordId,recordType != 1,
											credentials.getKey());
							if (stored != null) {
								record = stored;
							}
						}
					}
				}
				return null;
			}

			protected void finishLoad(Void result) {
				super.onPostExecute(result);
				if (record != null) {
					populateRecord(new Document(record, true));
				}
			}
		}.executeOnExecutor(taskExecutor);
	}

	/**
	 * Pool settings for taskExecutor; each fragment instance builds its own pool. The
	 * ThreadPoolExecutor starts a new thread per task until 60 are running, then queues up to 80
	 * more tasks, then grows to 80 threads, and rejects anything beyond that. Idle threads above
	 * 60 end after 10 seconds.
	 */
	int corePoolSize = 60;
	int maxPoolSize = 80;
	int keepAliveSeconds = 10;
	BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(
			maxPoolSize);
	Executor taskExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
			keepAliveSeconds, TimeUnit.SECONDS, taskQueue);
	
	/**
	 * Asks for read access to external storage before the open-or-save choice. When no rationale
	 * is due, it requests directly and records the time for onRequestPermissionsResult. When
	 * access is already granted, it goes straight to showAttachmentOptions.
	 */
	void checkStoragePermission() {
		int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestCode);
				permissionRequestTime = System.currentTimeMillis();
			} else {
				// Denied once: the reason is shown before asking again.
				new AlertDialog.Builder(getActivity())
						.setMessage("TeamsID need to access your external storage for this feature.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, permissionRequestCode);
							}
						}).setNegativeButton(android.R.string.cancel, null).show();
			}
		} else {
			showAttachmentOptions(pendingAttachmentIndex);
		}
	}

	/**
	 * Request code that onRequestPermissionsResult matches for this fragment's storage permission
	 * requests.
	 */
	final int permissionRequestCode = 4098;
	private long permissionRequestTime = 0;
	/**
	 * The parameter shadows the field, so the comparison uses this.permissionRequestCode. A grant
	 * continues to the options dialog. A denial that returns within 500 ms of the request, with no
	 * rationale to show, is treated as answered without a prompt, and Open App Settings is
	 * offered.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionRequestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(permissionRequestCode, permissions,
				grantResults);
		if (permissionRequestCode == this.permissionRequestCode) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showAttachmentOptions(pendingAttachmentIndex);
			} else {
				if (System.currentTimeMillis() - permissionRequestTime < 500
						&& !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					new AlertDialog.Builder(getActivity())
							.setMessage(
									"TeamsID need to access your external storage for this feature.")
							.setPositiveButton("Open App Settings",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											AppUtils.openAppSettings(getActivity());
										}
									}).setNegativeButton(android.R.string.cancel, null).show();
				}
			}
		}
	}
	/**
	 * Request 12 returns the folder chosen in FileBrowserActivity: the pending attachment
	 * downloads into it under its own file name. fileOpenPending is already false, so onSuccess
	 * only confirms. Request 13 returns from WebLoginActivity. Both call
	 * TeamsIDApplication.setReady first, even when cancelled.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 12) {
			TeamsIDApplication.setReady();
			if (data == null)
				return;
			String pathSelected = data.getStringExtra("filepath");
			File sdcard = Environment.getExternalStorageDirectory()
					.getAbsoluteFile();
			int index = pendingAttachmentIndex >= 0 ? pendingAttachmentIndex : 0;
			File filePath = new File(pathSelected,
					attachmentFileName(record.getAttachments().get(index).getFileName()));
			new TeamsApi().downloadAttachment(record.getAttachments()
					.get(index).getAttachmentId(), record.getAttachments().get(index).getFileName(),
					filePath.getPath(), RecordDetailsFragment.this,
					getActivity());

		}else if(requestCode == 13){
			TeamsIDApplication.setReady();
		}
	}
}
