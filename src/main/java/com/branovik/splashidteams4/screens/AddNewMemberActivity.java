/*
 * Lets the user invite someone by email into chosen teams from a list received in the launching
 * intent, and mark for each team whether the invitee becomes an admin. Selection lives in two
 * parallel lists, selectedTeamIds and adminFlags, where the flag at index i belongs to the id at
 * index i. The row listener and the admin-icon listener edit both lists together, and the adapter
 * reads them to draw the checks. Each row also previews up to three members as pictures or
 * initials. The invite button sends the trimmed email and both lists through TeamsApi, and a
 * success toasts the message and closes the screen.
 */
package com.branovik.splashidteams4.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class AddNewMemberActivity extends BaseActivity{

	/**
	 * Built in onCreate before any row binds: the same default circular icon is used while
	 * loading, for an empty URI and on failure, with memory and disk caching and EXIF orientation
	 * honored.
	 */
	DisplayImageOptions imageOptions;
	/**
	 * One listener is shared by every avatar load, so the fade-in decision in FadeInImageListener
	 * applies across all rows.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new FadeInImageListener();
	/**
	 * Sorted once in onCreate. List positions index into this list, so the adapter and the click
	 * listener must see the same order.
	 */
	ArrayList<Item> teams = null;
	/**
	 * Parallel to adminFlags: both must keep the same length and be added to and removed from at
	 * the same index, or adminFlags.get(indexOf(id)) reads another team's flag.
	 */
	ArrayList<Integer> selectedTeamIds = null;
	/**
	 * 1 marks admin and 0 plain member. A row click adds 0, and a click on the admin icon of an
	 * unselected team adds 1.
	 */
	ArrayList<Integer> adminFlags = null;
	TeamListAdapter teamAdapter = null;
	ListView teamList = null;
	Toolbar toolbar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_circular_default_icon)
				.showImageForEmptyUri(R.drawable.ic_circular_default_icon)
				.showImageOnFail(R.drawable.ic_circular_default_icon)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
		setContentView(R.layout.fragment_add_member);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		((TextView)findViewById(R.id.tv_screen_title)).setTypeface(regularTypeface);
		((TextView)findViewById(R.id.tv_screen_title)).setText("Invite New Member");

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Tints the support library back arrow white; if the drawable lookup fails, the error is
		// only logged and the default indicator stays.
		try
		{
			Drawable upArrow = getResources().getDrawable(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
			upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
			getSupportActionBar().setHomeAsUpIndicator(upArrow);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		selectedTeamIds = new ArrayList<>();
		adminFlags = new ArrayList<>();
		teamList = (ListView) findViewById(R.id.lv_shared_with_teams);

		teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Team ids are strings on Item, so a non-numeric id throws NumberFormatException
				// here.
				int teamId = Integer.parseInt(teams.get(position).getId());
				if (selectedTeamIds.contains(teamId))
				{
					// The index is taken before removal so the matching admin flag can be dropped
					// from the same slot.
					int pos = selectedTeamIds.indexOf(teamId);
					// Boxed so the List.remove(Object) overload is chosen; a plain int would
					// remove by index instead. Example: with ids [7, 3], remove(3) as an int is
					// out of bounds, while remove(Integer 3) drops the second entry.
					selectedTeamIds.remove(new Integer(teamId));
					// pos is a primitive int, so this removes by index and keeps the two lists
					// aligned.
					adminFlags.remove(pos);
					teamAdapter.notifyDataSetChanged();
				}
				else
				{
					selectedTeamIds.add(teamId);
					// Selecting a team through the row makes the invitee a plain member of it.
					adminFlags.add(0);
					teamAdapter.notifyDataSetChanged();
				}
			}
		});

		// Any touch on the list hides the keyboard opened for the email field. Returning false
		// leaves the event to the list, so scrolling and row clicks still work.
		teamList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(((EditText)AddNewMemberActivity.this.findViewById(R.id.et_invite_email_id)).getWindowToken(), 0);
				return false;
			}
		});

		((EditText)findViewById(R.id.et_invite_email_id)).setTypeface(regularTypeface);
		((TextView)findViewById(R.id.tv_add_member_text)).setTypeface(regularTypeface);
		((Button)findViewById(R.id.btn_add_member)).setTypeface(boldTypeface);
		((Button)findViewById(R.id.btn_cancel)).setTypeface(boldTypeface);

		// The extra must hold an ArrayList of Item; if it is missing, teams is null and the sort
		// below throws. Sorting uses Item's own natural ordering.
		teams = (ArrayList<Item>)getIntent().getSerializableExtra("teams");
		Collections.sort(teams);

		teamAdapter = new TeamListAdapter();
		teamList.setAdapter(teamAdapter);

		findViewById(R.id.btn_add_member).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					inviteMembers();
			}
		});

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		((EditText)findViewById(R.id.et_invite_email_id)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Next action hides the keyboard. Returning false in every case lets the
				// system still carry out its default handling for the action.
				if(actionId == EditorInfo.IME_ACTION_NEXT){

					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.et_invite_email_id)).getWindowToken(), 0);
				}

				return false;
			}
		});
	}

	/**
	 * Rows are drawn straight from teams and the two selection lists. getItem and getItemId are
	 * not used by the listeners, which look teams up by position.
	 */
	class TeamListAdapter extends BaseAdapter {

		/**
		 * Reset at the start of every getView call, so it only holds the holder of the row being
		 * bound.
		 */
		ViewHolder holder = null;

		@Override
		public int getCount() {
			return teams.size();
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
		public View getView(final int position, View view, ViewGroup parent) {

			holder = null;

			// A fresh row looks up all avatar views once and stores them in the tag; a recycled
			// row reuses them.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.invite_users_list_item, null);

				holder = new ViewHolder();
				holder.avatarImage1 = (ImageView) view.findViewById(R.id.iv_userpic_1);
				holder.avatarImage2 = (ImageView) view.findViewById(R.id.iv_userpic_2);
				holder.avatarImage3 = (ImageView) view.findViewById(R.id.iv_userpic_3);
				holder.avatarImage4 = (ImageView) view.findViewById(R.id.iv_userpic_4);

				holder.nameText1 = (TextView) view.findViewById(R.id.tv_member_name_1);
				holder.nameText2 = (TextView) view.findViewById(R.id.tv_member_name_2);
				holder.nameText3 = (TextView) view.findViewById(R.id.tv_member_name_3);
				holder.nameText4 = (TextView) view.findViewById(R.id.tv_member_name_4);

				holder.avatarContainer1 = (RelativeLayout) view.findViewById(R.id.rl_image_1);
				holder.avatarContainer2 = (RelativeLayout) view.findViewById(R.id.rl_image_2);
				holder.avatarContainer3 = (RelativeLayout) view.findViewById(R.id.rl_image_3);

				holder.topLayout = (RelativeLayout) view.findViewById(R.id.rl_top_layout);

				holder.imageLayout = (RelativeLayout) view.findViewById(R.id.rl_image_layout);

				view.setTag(holder);

			} else {

				holder = (ViewHolder)view.getTag();
			}


			final int teamId = Integer.parseInt(teams.get(position).getId());

			// A recycled view may still show another team's state, so both branches set the text
			// color, check icon and admin icon every time.
			if(selectedTeamIds.contains(teamId))
			{
				((TextView)view.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
				((ImageView)view.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
				// The admin flag sits at the same index as the team id, so indexOf on the id
				// locates it.
				int adminPosition = selectedTeamIds.indexOf(teamId);
				((ImageView)view.findViewById(R.id.ic_admin_check)).setImageResource((adminFlags.get(adminPosition) == 1) ? R.drawable.ic_team_admin_selected : R.drawable.ic_team_admin_unselected);
			}
			else
			{
				((TextView)view.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
				((ImageView)view.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
				((ImageView)view.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);

			}
			((ImageView)view.findViewById(R.id.ic_admin_check)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if(selectedTeamIds.contains(teamId)) {

						int pos = selectedTeamIds.indexOf(teamId);
						// Removing and then inserting at pos swaps the flag in place, 1 to 0 or 0
						// to 1, without shifting the other entries.
						if(adminFlags.get(pos) == 1)
						{
							adminFlags.remove(pos);
							adminFlags.add(pos, 0);
						}else{
							adminFlags.remove(pos);
							adminFlags.add(pos, 1);
						}

					}else{
						// Tapping the admin icon of an unselected team selects it and makes the
						// invitee admin at once, so the id and flag are appended together.
						selectedTeamIds.add(teamId);
						adminFlags.add(1);
					}
					// Redraws the visible rows so the checks and admin icons follow the new lists.
					teamAdapter.notifyDataSetChanged();
				}
			});
			((TextView)view.findViewById(R.id.tv_shared_user_name)).setText(teams.get(position).getName());
			((TextView)view.findViewById(R.id.tv_shared_user_name)).setTypeface(regularTypeface);
			view.findViewById(R.id.ic_admin_check).setVisibility(View.VISIBLE);

			if (holder != null)
			{
				// Runs on every bind because a recycled row still shows the avatars of the team it
				// last displayed.
				bindAvatars(teams.get(position).getMembers(), holder);
			}

            return view;
		}

	}

	/**
	 * Picks up to three members, those with a usable image URL first and then those without, then
	 * lays out the row's avatar slots on the UI thread. A URL counts as missing when it is null or
	 * the literal text "null". Example: members [A no URL, B URL, C URL, D no URL] give shown =
	 * [B, C, A], and the fourth slot reads "+1".
	 */
	void bindAvatars(final ArrayList<Member> members, final ViewHolder holder)
	{

		final ArrayList<Member> shown = new ArrayList<>();
		for (int i=0; i<members.size(); i++)
		{
			if (members.get(i).getImageUrl() != null && !members.get(i).getImageUrl().equals("null"))
			{
				shown.add(members.get(i));
				if (shown.size() == 3)
					break;

			}
		}

		// The second pass fills the remaining slots with members who have no picture, in list
		// order, up to three in total.
		if (shown.size() < 3)
		{
			for (int i=0; i<members.size(); i++)
			{
				if (members.get(i).getImageUrl() == null || members.get(i).getImageUrl().equals("null"))
				{
					shown.add(members.get(i));
					if (shown.size() == 3)
						break;

				}
			}
		}

		// When called from getView on the UI thread, runOnUiThread executes the block immediately.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Restores the views that the one- and two-member branches hide, because a
				// recycled row may have hidden them for an earlier team.
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.avatarContainer2.setVisibility(View.VISIBLE);

				// With no members, the whole avatar area is hidden.
				if (shown.size() == 0)
				{
					holder.imageLayout.setVisibility(View.GONE);
				} else if (shown.size() == 1)
				{
					// One member uses only the first slot, so the top part and the second slot are
					// hidden.
					holder.topLayout.setVisibility(View.GONE);
					holder.avatarContainer2.setVisibility(View.GONE);

					String avatar = shown.get(0).getImageUrl();

					// A member with a picture shows it and hides the initials; the tag records
					// which URL the view is showing.
					if (avatar != null && !avatar.equals("null"))
					{

						holder.avatarImage1.setTag(avatar);
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
						holder.nameText1.setVisibility(View.GONE);
					}else {
						holder.avatarImage1.setVisibility(View.VISIBLE);
						// Initials are the first letters of up to the first two space-separated
						// pieces. Empty pieces from extra spaces are skipped but still count
						// toward the two. Example: "Ana Maria Lopez" gives "AM", while " Ana
						// Lopez" splits to ["", "Ana", "Lopez"] and gives "A".
						String nameArr[] = shown.get(0).getName().split(" ");
						String initials = "";
						int l = nameArr.length > 2 ? 2 : nameArr.length;
						for (int k = 0; k < l; k++)
							if (!nameArr[k].isEmpty())
								initials = initials + nameArr[k].charAt(0);

						holder.nameText1.setVisibility(View.VISIBLE);
						holder.nameText1.setText(initials);

						// The loader still runs with the missing URL, so the slot gets the default
						// icon that imageOptions sets for an empty or failed URI.
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
					}
				}
				else if (shown.size() == 2)
				{
					// Two members use the first two slots; only the top part is hidden.
					holder.topLayout.setVisibility(View.GONE);

					String avatar = shown.get(0).getImageUrl();
					if (avatar != null && !avatar.equals("null"))
					{
						holder.avatarImage1.setTag(avatar);
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
						holder.nameText1.setVisibility(View.GONE);
					}else{
						holder.avatarImage1.setVisibility(View.VISIBLE);
						String nameArr[] = shown.get(0).getName().split(" ");
						String initials = "";
						int l = nameArr.length > 2 ? 2 : nameArr.length;
						for (int k=0; k<l; k++)
							if (!nameArr[k].isEmpty())
								initials = initials + nameArr[k].charAt(0);
						holder.nameText1.setVisibility(View.VISIBLE);
						holder.nameText1.setText(initials);
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
					}

					String avatar2 = shown.get(1).getImageUrl();

					if (avatar2 != null && !avatar2.equals("null"))
					{
						holder.avatarImage2.setTag(avatar2);
						ImageLoader.getInstance().displayImage(avatar2, holder.avatarImage2, imageOptions, imageLoadingListener);
						holder.nameText2.setVisibility(View.GONE);
					}else{
						holder.avatarImage2.setVisibility(View.VISIBLE);
						String nameArr2[] = shown.get(1).getName().split(" ");
						String initials2 = "";
						int l2 = nameArr2.length > 2 ? 2 : nameArr2.length;
						for (int k=0; k<l2; k++)
							if (!nameArr2[k].isEmpty())
								initials2 = initials2 + nameArr2[k].charAt(0);
						holder.nameText2.setVisibility(View.VISIBLE);
						holder.nameText2.setText(initials2);
						ImageLoader.getInstance().displayImage(avatar2, holder.avatarImage2, imageOptions, imageLoadingListener);
					}
				}
				else
				{
					// Three members fill every slot, and the fourth slot shows how many more the
					// team has.
					String avatar = shown.get(0).getImageUrl();
					if (avatar != null && !avatar.equals("null"))
					{
						holder.avatarImage1.setTag(avatar);
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
						holder.nameText1.setVisibility(View.GONE);
					}else {
						holder.avatarImage1.setVisibility(View.VISIBLE);
						String nameArr[] = shown.get(0).getName().split(" ");
						String initials = "";
						int l = nameArr.length > 2 ? 2 : nameArr.length;
						for (int k=0; k<l; k++)
							if (!nameArr[k].isEmpty())
								initials = initials + nameArr[k].charAt(0);
						holder.nameText1.setVisibility(View.VISIBLE);
						holder.nameText1.setText(initials);
						ImageLoader.getInstance().displayImage(avatar, holder.avatarImage1, imageOptions, imageLoadingListener);
					}

					String avatar2 = shown.get(1).getImageUrl();
					if (avatar2 != null && !avatar2.equals("null"))
					{
						holder.avatarImage2.setTag(avatar2);
						ImageLoader.getInstance().displayImage(avatar2, holder.avatarImage2, imageOptions, imageLoadingListener);
						holder.nameText2.setVisibility(View.GONE);
					}else {
						holder.avatarImage2.setVisibility(View.VISIBLE);
						String nameArr2[] = shown.get(1).getName().split(" ");
						String initials2 = "";
						int l2 = nameArr2.length > 2 ? 2 : nameArr2.length;
						for (int k=0; k<l2; k++)
							if (!nameArr2[k].isEmpty())
								initials2 = initials2 + nameArr2[k].charAt(0);
						holder.nameText2.setVisibility(View.VISIBLE);
						holder.nameText2.setText(initials2);
						ImageLoader.getInstance().displayImage(avatar2, holder.avatarImage2, imageOptions, imageLoadingListener);
					}

					String avatar3 = shown.get(2).getImageUrl();
					if (avatar3 != null && !avatar3.equals("null"))
					{
						holder.avatarImage3.setTag(avatar3);
						ImageLoader.getInstance().displayImage(avatar3, holder.avatarImage3, imageOptions, imageLoadingListener);
						holder.nameText3.setVisibility(View.GONE);
					}else {
						holder.avatarImage3.setVisibility(View.VISIBLE);
						String nameArr3[] = shown.get(2).getName().split(" ");
						String initials3 = "";
						int l3 = nameArr3.length > 2 ? 2 : nameArr3.length;
						for (int k=0; k<l3; k++)
							if (!nameArr3[k].isEmpty())
								initials3 = initials3 + nameArr3[k].charAt(0);
						holder.nameText3.setVisibility(View.VISIBLE);
						holder.nameText3.setText(initials3);
						ImageLoader.getInstance().displayImage(avatar3, holder.avatarImage3, imageOptions, imageLoadingListener);
					}

					// The count is taken against all members, not just the shown ones. Example: 5
					// members show three avatars and "+2"; exactly 3 hides the fourth slot.
					if (members.size() > 3) {
						holder.nameText4.setText("+" + (members.size() - 3));
						holder.nameText4.setVisibility(View.VISIBLE);
						holder.avatarImage4.setVisibility(View.VISIBLE);
					} else {
						holder.nameText4.setVisibility(View.GONE);
						holder.avatarImage4.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	/**
	 * Reads the email field at click time and trims surrounding whitespace before sending it with
	 * both selection lists as they currently stand.
	 */
	void inviteMembers()
	{
		TeamsApi api = new TeamsApi();
		api.sendInviteWithTeamIds(false, ((EditText)findViewById(R.id.et_invite_email_id)).getText().toString().trim()
				, selectedTeamIds, adminFlags, this, this);
	}

	/**
	 * Fades an avatar in the first time a given URL finishes loading in this process. Later loads
	 * of the same URL, including cache hits when rows recycle, appear without animation.
	 */
	public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every instance and lives for the whole process. Entries are
		 * only added, never removed, and the synchronized wrapper keeps concurrent adds and
		 * lookups consistent.
		 */
		public static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

			// A null bitmap leaves nothing to fade, so that URL is not recorded.
			if (loadedImage != null) {

				ImageView imageView = (ImageView) view;

				boolean firstDisplay = !displayedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					displayedUrls.add(imageUri);
				}
			}
		}
	}

	@Override
	public void onSuccess(ApiOperation operation, int code, final String message) {
		super.onSuccess(operation, code, message);

		// The result callback may arrive off the UI thread, so the toast and the navigation are
		// posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(AddNewMemberActivity.this, message, Toast.LENGTH_SHORT).show();
				// The message is shown and the screen closes.
				onBackPressed();
			}
		});

	}

	/**
	 * These overloads only pass results on to the base class.
	 */
	@Override
	public void onDataReceived(ApiOperation operation, int statusCode,
			String message, ArrayList<?> dataList) {
		super.onDataReceived(operation, statusCode, message, dataList);
	}

	@Override
	public void onDataReceived(ApiOperation operation, int statusCode,
			String message, TreeMap<?, ?> dataMap) {
		super.onDataReceived(operation, statusCode, message, dataMap);
	}

	@Override
	public void onDataReceived(ApiOperation operation,
			int statusCode, String message, Object data) {
		super.onDataReceived(operation, statusCode, message, data);
	}

	/**
	 * Caches the views of one row so recycled rows skip findViewById; it is built only when a row
	 * is first inflated.
	 */
	class ViewHolder
	{
		public ImageView avatarImage1 = null;
		public ImageView avatarImage2 = null;
		public ImageView avatarImage3 = null;
		public ImageView avatarImage4 = null;

		public TextView nameText1 = null;
		public TextView nameText2 = null;
		public TextView nameText3 = null;
		public TextView nameText4 = null;

		public RelativeLayout avatarContainer1 = null;
		public RelativeLayout avatarContainer2 = null;
		public RelativeLayout avatarContainer3 = null;

		public RelativeLayout topLayout = null;
		public RelativeLayout imageLayout = null;

	}

}
