/*
 * Shows a screen where the user enters an email address, picks teams from a list, marks each
 * picked team as admin or not, and then sends the invite through TeamsApi. The teams arrive as a
 * serialized fragment argument, are sorted, and are drawn by TeamListAdapter. Each row also shows
 * up to three member avatars through bindAvatars. Selection lives in two parallel lists,
 * selectedTeamIds and adminFlags, that must stay aligned by index. Every change to them is
 * followed by notifyDataSetChanged, so getView redraws the ticks. After a successful invite it
 * shows the server message and navigates back.
 */
package com.branovik.splashidteams4.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

/**
 * Extends BaseScreenFragment, which supplies typefaceRegular, typefaceBold and the
 * onSuccess/onDataReceived callbacks that are overridden below; the fragment passes itself to the
 * API call in inviteMembers.
 */
public class InviteMemberFragment extends BaseScreenFragment 
{
	/*
	 * CLASS THAT HANDLES INVITING OF USERS
	 */
	
	DisplayImageOptions displayOptions;
	/**
	 * One listener instance serves every avatar load in this fragment; the fade-once bookkeeping
	 * it relies on is static, so it is shared across all instances.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new FadeInImageListener();

	ArrayList<Item> teams = null;
	/**
	 * Team ids the user has ticked, in the order they were ticked; the flag for selectedTeamIds[i]
	 * is always at adminFlags[i].
	 */
	ArrayList<Integer> selectedTeamIds = null;
	/**
	 * Parallel to selectedTeamIds: 1 means invite as admin of that team, 0 means plain member.
	 */
	ArrayList<Integer> adminFlags = null;
	TeamListAdapter adapter = null;
	ListView listView = null;
	
    /**
     * Stores the teams in the arguments bundle rather than a field, because Android restores
     * arguments when it recreates the fragment.
     */
    public static InviteMemberFragment newInstance(ArrayList<Item> teamList) 
    {
    	/*
    	 * PASS THE LIST OF AVAILABLE TEAMS FOR THIS FRAGMENT
    	 */
    	
    	InviteMemberFragment f = new InviteMemberFragment();
    	Bundle args = new Bundle();
    	args.putSerializable("teams", teamList);
    	f.setArguments(args);

        return f;
    }

    /**
     * Reads back the list stored by newInstance; if the fragment was created without newInstance,
     * getArguments() is null and this throws, so newInstance is the required way to build it.
     */
    ArrayList<Item> getTeams()
    {
    	return (ArrayList<Item>) getArguments().getSerializable("teams");
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
    	/*
    	 * SETUP THE IMAGE DISPLAY OPTIONS USED FOR THE AVATARS
    	 */
		super.onCreate(savedInstanceState);
		
		// All three placeholder states use the same circular default icon, so an empty or failed
		// avatar looks the same as one still loading; no fade is set here because
		// FadeInImageListener handles it.
		displayOptions = new DisplayImageOptions.Builder()
                                 .showImageOnLoading(R.drawable.ic_circular_default_icon)
                                 .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                                 .showImageOnFail(R.drawable.ic_circular_default_icon)
                                 .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                                 .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Inflating with a null parent means the layout root's own layout params are not applied
		// against a container.
		final View view = inflater.inflate(R.layout.fragment_add_member, null);
		
		((TextView) view.findViewById(R.id.tv_screen_title)).setTypeface(typefaceRegular);
		((TextView) view.findViewById(R.id.tv_screen_title)).setText("Invite New Member");
		
		((HomeScreenActivity) getActivity()).setupToolbar((Toolbar) view.findViewById(R.id.toolbar));
		((Toolbar) view.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				goBack();
			}
		});

		// Both lists are recreated whenever the view is rebuilt, so earlier ticks and admin marks
		// are dropped at that point.
		selectedTeamIds = new ArrayList<Integer>();
		adminFlags = new ArrayList<Integer>();
		
		listView = (ListView) view.findViewById(R.id.lv_shared_with_teams);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				/* 
				 * GET THE TEAMID FOR THIS LIST ITEM AND UPDATE THE "SELECTEDTEAMIDS" ARRAY
				 */
				
				int teamId = Integer.parseInt(teams.get(position).getId());
				// Tapping a row toggles selection. The index is read before removing the id
				// because afterwards indexOf could no longer find it, and the flag at that same
				// index is removed so the two lists stay aligned.
				if(selectedTeamIds.contains(teamId))
				{
					int index = selectedTeamIds.indexOf(teamId);
					// Boxing matters here: remove(int) would treat teamId as a position, while
					// remove(Integer) removes the matching value.
					selectedTeamIds.remove(new Integer(teamId));
					adminFlags.remove(index);
					adapter.notifyDataSetChanged();
				}
				else
				{
					selectedTeamIds.add(teamId);
					// A team picked by tapping its row starts as a non-admin invite.
					adminFlags.add(0);
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		// Any touch on the list hides the keyboard opened by the email field.
		listView.setOnTouchListener(new View.OnTouchListener() 
		{
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) 
			{
				((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
						((EditText) view.findViewById(R.id.et_invite_email_id)).getWindowToken(),0);
				
				// Returning false leaves the touch unconsumed, so scrolling and item clicks still
				// work.
				return false;
			}
		});
		
		((EditText) view.findViewById(R.id.et_invite_email_id)).setTypeface(typefaceRegular);
		((TextView) view.findViewById(R.id.tv_add_member_text)).setTypeface(typefaceRegular);
		((Button) view.findViewById(R.id.btn_add_member)).setTypeface(typefaceBold);
		((Button) view.findViewById(R.id.btn_cancel)).setTypeface(typefaceBold);
		
		// RETREIVE THE LIST OF AVAILABLE TEAMS 
		teams = getTeams();
		
		// SORT TEAMS IN THEIR NATURAL ORDER
		Collections.sort(teams);
		
		// SETUP THE TEAMS LIST
		adapter = new TeamListAdapter();
		// The adapter reads the teams field directly, so the field must be filled and sorted
		// before this line.
		listView.setAdapter(adapter);
		
		view.findViewById(R.id.btn_add_member).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				inviteMembers();
			}
		});
		
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				goBack();
			}
		});
		
		((EditText) view.findViewById(R.id.et_invite_email_id)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
		        // Only the Next action hides the keyboard; returning false still lets the default
		        // handling for that action run.
		        if (actionId == EditorInfo.IME_ACTION_NEXT) 
		        {
		        	((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
		        			((EditText) getView().findViewById(R.id.et_invite_email_id)).getWindowToken(),0);
		        }
		        
		        return false;
		    }
		});
		
		return view;
	}
	
	/**
	 * Adds nothing beyond the base behaviour.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Caches the row's lookups for bindAvatars: three avatar slots with their initials labels and
	 * containers, plus a fourth image and label used for the "+N" overflow.
	 */
	class MemberViewHolder
	{
		public ImageView avatar1 = null;
		public ImageView avatar2 = null;
		public ImageView avatar3 = null;
		public ImageView overflowAvatar = null;
		
		public TextView name1 = null;
		public TextView name2 = null;
		public TextView name3 = null;
		public TextView overflowCount = null;
		
		public RelativeLayout avatarContainer1 = null;
		public RelativeLayout avatarContainer2 = null;
		public RelativeLayout avatarContainer3 = null;
		
		public RelativeLayout topLayout = null;
		public RelativeLayout avatarLayout = null;
	}
	
	/**
	 * Draws one row per entry of the teams field; rows are found by position, which is why getItem
	 * and getItemId return placeholders.
	 */
	class TeamListAdapter extends BaseAdapter
	{
		MemberViewHolder holder = null;
		
		@Override
		public int getCount() 
		{
			// The count follows the live teams list, so it is only valid once onCreateView has set
			// that field.
			return teams.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			return null;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
	
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			// The holder is an adapter field that is reset on every call, so it always refers to
			// the row being bound now.
			holder = null;
			// A fresh row gets its holder stored as the view's tag; a recycled row takes the
			// holder back from that tag.
			if(view == null)
			{
				LayoutInflater li = getActivity().getLayoutInflater();
				view = li.inflate(R.layout.invite_users_list_item, null);
				
				holder = new MemberViewHolder();
				holder.avatar1 = (ImageView) view.findViewById(R.id.iv_userpic_1);
				holder.avatar2 = (ImageView) view.findViewById(R.id.iv_userpic_2);
				holder.avatar3 = (ImageView) view.findViewById(R.id.iv_userpic_3);
				holder.overflowAvatar = (ImageView) view.findViewById(R.id.iv_userpic_4);
				
				holder.name1 = (TextView) view.findViewById(R.id.tv_member_name_1);
				holder.name2 = (TextView) view.findViewById(R.id.tv_member_name_2);
				holder.name3 = (TextView) view.findViewById(R.id.tv_member_name_3);
				holder.overflowCount = (TextView) view.findViewById(R.id.tv_member_name_4);
				
				holder.avatarContainer1 = (RelativeLayout) view.findViewById(R.id.rl_image_1);
				holder.avatarContainer2 = (RelativeLayout) view.findViewById(R.id.rl_image_2);
				holder.avatarContainer3 = (RelativeLayout) view.findViewById(R.id.rl_image_3);
				
				holder.topLayout = (RelativeLayout) view.findViewById(R.id.rl_top_layout);
				holder.avatarLayout = (RelativeLayout) view.findViewById(R.id.rl_image_layout);
				
				view.setTag(holder);
			}
			else
			{
				holder = (MemberViewHolder) view.getTag();
			}
			
			// UPDATE THE TEAM CHECK LIST TICK BASED ON WHETHER THE TEAM IS CURRENTLY SELECTED OR NOT
			final int teamId = Integer.parseInt(teams.get(position).getId());
			// A selected row gets the selected colour and tick, and its admin icon follows the
			// flag at the team's index in adminFlags.
			if(selectedTeamIds.contains(teamId))
			{
				((TextView) view.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
				((ImageView) view.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
				int index = selectedTeamIds.indexOf(teamId);
				
				if(adminFlags.get(index) == 1)
					((ImageView) view.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_selected);
				else
					((ImageView) view.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);
			}
			else
			{
				((TextView) view.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
				((ImageView) view.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
				((ImageView) view.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);
			}
			
			((ImageView) view.findViewById(R.id.ic_admin_check)).setOnClickListener(new View.OnClickListener() 
			{
				
				// Tapping the admin icon flips the flag in place when the team is already
				// selected, and selects an unselected team directly as admin. Example: ids [12, 7]
				// and flags [0, 0]; tapping admin on 7 gives [0, 1]; tapping admin on unselected
				// team 3 gives ids [12, 7, 3] and flags [0, 1, 1].
				@Override
				public void onClick(View v) 
				{
					if(selectedTeamIds.contains(teamId))
					{
						int index = selectedTeamIds.indexOf(teamId);
						if(adminFlags.get(index) == 1)
						{
							// The flag is removed and reinserted at the same index so the other
							// entries keep their positions.
							adminFlags.remove(index);
							adminFlags.add(index,0);
						}
						else
						{
							adminFlags.remove(index);
							adminFlags.add(index,1);
						}
					}
					else
					{
						selectedTeamIds.add(teamId);
						adminFlags.add(1);
					}
					
					// Redraws every row so the tick and admin icon match the updated lists.
					adapter.notifyDataSetChanged();
				}
			});
			
			((TextView) view.findViewById(R.id.tv_shared_user_name)).setText(teams.get(position).getName());
			((TextView) view.findViewById(R.id.tv_shared_user_name)).setTypeface(typefaceRegular);
			
			// The admin icon is shown for every row, whether or not the team is selected.
			view.findViewById(R.id.ic_admin_check).setVisibility(View.VISIBLE);
			
			// Both getView branches leave holder set from the view's tag.
			if(holder != null)
				bindAvatars(teams.get(position).getMembers(),holder);
			
			return view;
		}
	}
	
	/**
	 * Picks up to three members to show. The first pass takes members with a usable image URL,
	 * meaning neither null nor the literal text "null". The second pass fills the remaining slots
	 * with members lacking one. Both passes keep list order. Example: A (no URL), B (URL), C (no
	 * URL), D (no URL) gives B, A, C, and the overflow later shows "+1".
	 */
	void bindAvatars(final ArrayList<Member> members, final MemberViewHolder holder)
	{
		/*
		 * UPDATE THE AVATARS, THE AVATAR LAYOUT AND THE OVERFLOW DEPENDING ON THE 
		 * MEMBERS AVAILABLE FOR THIS TEAM. MEMBERS WITH AN IMAGE ARE SHOWN FIRST
		 */
		final ArrayList<Member> avatars = new ArrayList<Member>();
		for(int i=0; i<members.size(); i++)
		{
			if(members.get(i).getImageUrl() == null || members.get(i).getImageUrl().equals("null"))
				continue;
			avatars.add(members.get(i));
			if(avatars.size() == 3)
				break;
		}
		
		// The second pass runs only when fewer than three members had images.
		if(avatars.size() < 3)
		{
			for(int i=0; i<members.size(); i++)
			{
				if(members.get(i).getImageUrl() != null && !members.get(i).getImageUrl().equals("null"))
					continue;
				
				avatars.add(members.get(i));
				if(avatars.size() == 3)
					break;
			}
		}
		
		// Activity.runOnUiThread runs the block at once when called on the UI thread, which is
		// where getView calls this from.
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Visibilities are reset first because a recycled row still carries the layout of
				// the team it showed before.
				holder.avatarLayout.setVisibility(View.VISIBLE);
				holder.topLayout.setVisibility(View.VISIBLE);
				holder.avatarContainer2.setVisibility(View.VISIBLE);
				
				// A team with no members hides the whole avatar area.
				if(avatars.size() == 0)
					holder.avatarLayout.setVisibility(View.GONE);
				else if(avatars.size() == 1)
				{
					// With one member, the top layout and the second avatar container are hidden,
					// leaving a single slot.
					holder.topLayout.setVisibility(View.GONE);
					holder.avatarContainer2.setVisibility(View.GONE);
					
					String url = avatars.get(0).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						// The URL is stored as the image view's tag before the loader fills it.
						holder.avatar1.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
						holder.name1.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar1.setVisibility(View.VISIBLE);
						
						// The initials are built from the first character of the first two
						// space-separated parts, skipping empty parts. Example: "Ana  Maria Lopes"
						// splits into ["Ana", "", "Maria", "Lopes"], and the loop stops at i = 2,
						// giving just "A".
						String[] parts = avatars.get(0).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name1.setVisibility(View.VISIBLE);
						holder.name1.setText(name);
						
						// The loader is still called without a usable URL, so the image view gets
						// a placeholder from displayOptions underneath the initials label.
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
					}
				}
				else if(avatars.size() == 2)
				{
					// With two members, only the top layout is hidden; the second container stays
					// visible from the reset above.
					holder.topLayout.setVisibility(View.GONE);
					
					String url = avatars.get(0).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						holder.avatar1.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
						holder.name1.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar1.setVisibility(View.VISIBLE);
						
						String[] parts = avatars.get(0).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name1.setVisibility(View.VISIBLE);
						holder.name1.setText(name);
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
					}
					
					url = avatars.get(1).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						holder.avatar2.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar2, displayOptions, imageLoadingListener);
						holder.name2.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar2.setVisibility(View.VISIBLE);
						
						String[] parts = avatars.get(1).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name2.setVisibility(View.VISIBLE);
						holder.name2.setText(name);
						ImageLoader.getInstance().displayImage(url, holder.avatar2, displayOptions, imageLoadingListener);
					}
				}
				else
				{
					// This branch means exactly three avatars were chosen, so the team has at
					// least three members.
					String url = avatars.get(0).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						holder.avatar1.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
						holder.name1.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar1.setVisibility(View.VISIBLE);
						
						String[] parts = avatars.get(0).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name1.setVisibility(View.VISIBLE);
						holder.name1.setText(name);
						ImageLoader.getInstance().displayImage(url, holder.avatar1, displayOptions, imageLoadingListener);
					}
					
					url = avatars.get(1).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						holder.avatar2.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar2, displayOptions, imageLoadingListener);
						holder.name2.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar2.setVisibility(View.VISIBLE);
						
						String[] parts = avatars.get(1).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name2.setVisibility(View.VISIBLE);
						holder.name2.setText(name);
						ImageLoader.getInstance().displayImage(url, holder.avatar2, displayOptions, imageLoadingListener);
					}
					
					url = avatars.get(2).getImageUrl();
					if(url != null && !url.equals("null"))
					{
						holder.avatar3.setTag(url);
						ImageLoader.getInstance().displayImage(url, holder.avatar3, displayOptions, imageLoadingListener);
						holder.name3.setVisibility(View.GONE);
					}
					else
					{
						holder.avatar3.setVisibility(View.VISIBLE);
						
						String[] parts = avatars.get(2).getName().split(" ");
						String name = "";
						for(int i=0; i<parts.length; i++)
						{
							if(i > 1)
								break;
							if (!parts[i].isEmpty())
								name = name + parts[i].charAt(0);
						}
						holder.name3.setVisibility(View.VISIBLE);
						holder.name3.setText(name);
						ImageLoader.getInstance().displayImage(url, holder.avatar3, displayOptions, imageLoadingListener);
					}
					
					// The overflow counts every member beyond the three shown, whether or not they
					// have images; for example, 8 members gives "+5".
					if(members.size() > 3)
					{
						int count = members.size()-3;
						holder.overflowCount.setText("+"+count);
						holder.overflowCount.setVisibility(View.VISIBLE);
						holder.overflowAvatar.setVisibility(View.VISIBLE);
					}
					else
					{
						// The overflow views are hidden explicitly so that a recycled row does not
						// keep an earlier team's count.
						holder.overflowCount.setVisibility(View.GONE);
						holder.overflowAvatar.setVisibility(View.GONE);
					}
				}
			}
		});
	}
	
    /**
     * Fades an image in only the first time its URI finishes loading in the process. The static
     * synchronized list is shared by every listener instance and grows by one entry per distinct
     * URI.
     */
    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener
	{
        public static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

        // FADE IN AN IMAGE ONLY THE FIRST TIME ITS URI IS SHOWN
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
        {
            if (loadedImage != null) 
            {
                ImageView imageView = (ImageView) view;
                // A URI that was already faded in once is shown without animation, for example
                // when a row scrolls back into view.
                boolean firstDisplay = !displayedUris.contains(imageUri);
                if (firstDisplay) 
                {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUris.add(imageUri);
                }
            }
        }
    }
	
	/**
	 * Requires the host to be HomeScreenActivity and leaves the screen the same way as the system
	 * back button.
	 */
	void goBack()
	{
		((HomeScreenActivity) getActivity()).onBackPressed();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing the menu removes any items added by the activity or other fragments, so this
		// screen shows none.
		menu.clear();
	}
	
	/**
	 * Sends the trimmed email together with the live parallel lists of team ids and admin flags;
	 * nothing here checks for an empty email or an empty selection before the call.
	 */
	void inviteMembers()
	{
		// CALL THE TEAMS API TO SEND INVITES
		TeamsApi api = new TeamsApi();
		api.sendInviteWithTeamIds(
				false, 
				((EditText) getView().findViewById(R.id.et_invite_email_id)).getText().toString().trim() , 
				selectedTeamIds, 
				adminFlags,
				this,
				getActivity());
	}
	
	/**
	 * The base class handles the result first; the toast and navigation are then posted through
	 * runOnUiThread so they touch views on the UI thread whichever thread delivers the callback.
	 */
	@Override 
	public void onSuccess(ApiOperation apiOp, int retCode, final String msg)
	{
		super.onSuccess(apiOp, retCode, msg);
		getActivity().runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				// The reply shows the message and then leaves the screen, so the entered email
				// and selections are lost.
				goBack();
			}
		});
	}
	
	/**
	 * Each onDataReceived overload only forwards to the base class; this screen uses no data
	 * beyond onSuccess.
	 */
	@Override 
	public void onDataReceived(ApiOperation apiOp, int retCode, String msg, final ArrayList<?> list)
	{
		super.onDataReceived(apiOp, retCode, msg, list);
	}
	
	@Override 
	public void onDataReceived(ApiOperation apiOp, int retCode, String msg, final TreeMap<?, ?> map)
	{
		super.onDataReceived(apiOp, retCode, msg, map);
	}
	
	@Override 
	public void onDataReceived(ApiOperation apiOp, int retCode, String msg, final Object item)
	{
		super.onDataReceived(apiOp, retCode, msg, item);
	}
}
