/*
 * Binds a list of teams to RecyclerView rows, each showing the team name, a record count, a
 * settings button for admins and a strip of up to three member avatars with an overflow count.
 * onBindViewHolder fills the text and button on the UI thread, then starts a thread that runs
 * bindMemberAvatars. That method picks which members to show and posts all view changes back
 * through runOnUiThread. The context must be a HomeScreenActivity, because click handling and the
 * settings launch cast it to that class. Images go through the shared ImageLoader with one set of
 * display options, and FadeInImageListener fades each image URI in only on its first display.
 */
package com.branovik.splashidteams4.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.screens.HomeScreenActivity;
import com.branovik.splashidteams4.screens.TeamSettingsActivity;
import com.branovik.splashidteams4.screens.TeamsListFragment;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class TeamsAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, held by reference. setTeams empties and refills this same object, so the list
     * given to the constructor changes along with it.
     */
    ArrayList<Item> teams;
    Context context;
    /**
     * Built once per adapter in the constructor and passed to every displayImage call in
     * bindMemberAvatars.
     */
    DisplayImageOptions displayOptions;
    /**
     * The fade comes from this listener after a load finishes, because the options'
     * SimpleBitmapDisplayer sets the bitmap with no animation.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener loadingListener = new FadeInImageListener();
    public TeamsAdapter(ArrayList<Item> teams, Context context) {
        this.teams = teams;
        this.context = context;
        // One default circular icon is shown while loading, for an empty URI and on failure.
        // Bitmaps are cached in memory and on disk, and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder().
                showImageOnLoading(R.drawable.ic_circular_default_icon).showImageForEmptyUri(R.drawable.ic_circular_default_icon).showImageOnFail(R.drawable.ic_circular_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

    }
    /**
     * Replaces the contents in place, and a null argument leaves the list empty. The RecyclerView
     * is not notified here, so the caller must do that before rows show the new teams.
     */
    public void setTeams(ArrayList<Item> newTeams){
        teams.clear();
        if(newTeams!= null)
            teams.addAll(newTeams);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Every holder comes from onCreateViewHolder, so this cast always finds a TeamViewHolder.
        TeamViewHolder viewHolder = (TeamViewHolder)holder;
        // These tags carry the team's id and object to the row click handler built in
        // onCreateViewHolder, which reads them back by the same resource keys.
        viewHolder.teamName.setTag(R.string.team_id, teams.get(position).getId());
        viewHolder.teamName.setTag(R.string.team, teams.get(position));
        viewHolder.teamName.setText(teams.get(position).getName());
        // The record count shown is getRecordCount(), not the size of the members list.
        viewHolder.teamRecordCount.setText(teams.get(position).getRecordCount() + " Records");
        // The settings button is shown only for items whose isAdmin() is true.
        if (teams.get(position).isAdmin()) {
            viewHolder.teamSettingsButton.setVisibility(View.VISIBLE);
        }
        else{
            viewHolder.teamSettingsButton.setVisibility(View.GONE);
        }
        // The button's tag carries the team, so the listener reads the team bound last instead of
        // capturing the position.
        viewHolder.teamSettingsButton.setTag(teams.get(position));
        viewHolder.teamSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen needs the network. Without it a short toast is shown and no
                // activity starts.
                if (AppUtils.isNetworkAvailable(v.getContext())) {
                    Item item = (Item) v.getTag();
                    Intent teamSettingIntent = new Intent();
                    teamSettingIntent.setClass(v.getContext(), TeamSettingsActivity.class);
                    // context is cast to HomeScreenActivity here, so this adapter must be created
                    // with that activity. The result for request code 12 goes to the teams list
                    // when it holds the list pane (two panes), otherwise to that activity.
                    teamSettingIntent.putExtra("organization", ((HomeScreenActivity) context).organization);
                    teamSettingIntent.putExtra("team_id", item.getId());
                    teamSettingIntent.putExtra("team", item);
                    Fragment teamsList = ((HomeScreenActivity) context).getSupportFragmentManager().findFragmentById(R.id.fl_recordslist);
                    if (teamsList instanceof TeamsListFragment)
                        teamsList.startActivityForResult(teamSettingIntent, 12);
                    else
                        ((Activity)context).startActivityForResult(teamSettingIntent, 12);
                } else {
                    Toast.makeText(v.getContext(), v.getContext().getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The members are read here, on the UI thread. A team without them gets an empty list, so
        // a recycled row hides the avatars of the team it showed before. The tag marks the row's
        // latest bind, so a late result of an earlier bind is dropped.
        final ArrayList<Member> members = teams.get(position).getMembers() != null ? teams.get(position).getMembers() : new ArrayList<Member>();
        viewHolder.imageLayoutContainer.setTag(members);
        // A new thread starts for each bind. bindMemberAvatars only reads lists on this thread and
        // posts every view change back to the UI thread.
        new Thread(){
            public void run(){
                super.run();
                bindMemberAvatars(members, holder);
            }
        }.start();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, since the RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_teams_list_item, parent, false);
        return new TeamViewHolder(view, new TeamViewHolder.ClickListener() {
            @Override
            public void onViewClick(View v) {
                // Reads the tags that onBindViewHolder set on the name view, so a tap acts on the
                // team currently bound to this row, not the one bound at creation.
                String id = (String) v.findViewById(R.id.tv_team_1).getTag(R.string.team_id);
                Item item = (Item) v.findViewById(R.id.tv_team_1).getTag(R.string.team);
                // On a single pane the records list is shown, and on dual panes the record
                // details. Both get this team id's map from allRecordsByKey, or a new empty
                // TreeMap when there is none, so neither receives null.
                if (!context.getResources().getBoolean(R.bool.dual_pane)) {
                    ((HomeScreenActivity) context).showRecordsList(4, (((HomeScreenActivity) context).allRecordsByKey.get(id) != null)?((HomeScreenActivity) context).allRecordsByKey.get(id):new TreeMap() , item, id);
                }
                else {
                    if (context instanceof HomeScreenActivity) {
                        ((HomeScreenActivity) context).showRecordDetails(4, (((HomeScreenActivity) context).allRecordsByKey.get(id) != null)?((HomeScreenActivity) context).allRecordsByKey.get(id):new TreeMap(), item, id);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the teams list directly.
        return teams.size();
    }

    /**
     * Looks up every view of a row once at creation, and forwards a tap anywhere on the row to the
     * ClickListener the adapter supplies.
     */
    public static class TeamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public TextView teamName;
        public TextView teamRecordCount;
        public ImageView teamSettingsButton;
        /**
         * Four picture slots. bindMemberAvatars fills the first three with members and uses the
         * fourth only for the "+N" overflow badge.
         */
        public ImageView userPic1 = null;
        public ImageView userPic2 = null;
        public ImageView userPic3 = null;
        public ImageView userPic4 = null;

        /**
         * Text overlays for the slots. The first three show initials when a member has no image
         * URL, and the fourth shows the overflow count.
         */
        public TextView memberName1 = null;
        public TextView memberName2 = null;
        public TextView memberName3 = null;
        public TextView memberName4 = null;

        /**
         * Of these three containers, bindMemberAvatars changes only imageLayout2.
         */
        public RelativeLayout imageLayout1 = null;
        public RelativeLayout imageLayout2 = null;
        public RelativeLayout imageLayout3 = null;

        /**
         * topLayout is hidden when one or two members are shown. imageLayoutContainer holds the
         * whole strip and also carries the tag that marks the row's latest bind.
         */
        public RelativeLayout topLayout = null;
        public RelativeLayout imageLayoutContainer = null;

        ClickListener clickListener;
        public TeamViewHolder(View itemView, ClickListener clickListener) {
            super(itemView);
            teamName = (TextView)itemView.findViewById(R.id.tv_team_1);
            teamRecordCount = (TextView)itemView.findViewById(R.id.tv_team_1_count);
            teamSettingsButton = (ImageView) itemView.findViewById(R.id.iv_team_settings);
            userPic1 = (ImageView) itemView.findViewById(R.id.iv_userpic_1);
            userPic2 = (ImageView) itemView.findViewById(R.id.iv_userpic_2);
            userPic3 = (ImageView) itemView.findViewById(R.id.iv_userpic_3);
            userPic4 = (ImageView) itemView.findViewById(R.id.iv_userpic_4);
            memberName1 = (TextView) itemView.findViewById(R.id.tv_member_name_1);
            memberName2 = (TextView) itemView.findViewById(R.id.tv_member_name_2);
            memberName3 = (TextView) itemView.findViewById(R.id.tv_member_name_3);
            memberName4 = (TextView) itemView.findViewById(R.id.tv_member_name_4);
            imageLayout1 = (RelativeLayout) itemView.findViewById(R.id.rl_image_1);
            imageLayout2 = (RelativeLayout) itemView.findViewById(R.id.rl_image_2);
            imageLayout3 = (RelativeLayout) itemView.findViewById(R.id.rl_image_3);
            topLayout = (RelativeLayout)itemView.findViewById(R.id.rl_top_layout);
            imageLayoutContainer = (RelativeLayout) itemView.findViewById(R.id.rl_image_layout);
            this.clickListener = clickListener;
            // The listener sits on the whole item view, so onClick receives that view, and the
            // adapter's handler searches it for the name view.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onViewClick(v);
        }

        /**
         * Supplied per row by onCreateViewHolder, so the holder itself knows nothing about teams.
         */
        public static interface ClickListener{
            public void onViewClick(View v);
        }
    }
    /**
     * Runs off the UI thread and picks at most three members, first those with an image URL and
     * then those without, each group in list order. With members [A no image, B image, C no image,
     * D image], the first pass takes B and D and the second adds A, giving [B, D, A]. The layout
     * work for that count is then posted to the UI thread.
     */
    void bindMemberAvatars(final ArrayList<Member> members, final RecyclerView.ViewHolder holder) {
        // Pick up to three members, preferring those that have a profile image.
        final ArrayList<Member> avatarMembers = new ArrayList<Member>();
        for (int i = 0; i < members.size(); i++) {
            // A URL equal to the text "null" counts as missing, just like a Java null.
            if (members.get(i).getImageUrl() != null && !members.get(i).getImageUrl().equals("null")) {
                avatarMembers.add(members.get(i));
                if (avatarMembers.size() == 3) {
                    break;
                }
            }
        }
        // The second pass fills the remaining places with members that have no image, stopping at
        // three. When there are fewer than three members in total, the result is shorter.
        if (avatarMembers.size() < 3) {
            for (int i = 0; i < members.size(); i++) {
                if (members.get(i).getImageUrl() == null || members.get(i).getImageUrl().equals("null")) {
                    avatarMembers.add(members.get(i));
                    if (avatarMembers.size() == 3) {
                        break;
                    }
                }
            }
        }
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compares by reference. If the row was rebound to another members list before
                // this post ran, the post changes nothing.
                if (((TeamViewHolder) holder).imageLayoutContainer.getTag() != members) {
                    return;
                }
                ((TeamViewHolder)holder).imageLayoutContainer.setVisibility(View.VISIBLE);
                ((TeamViewHolder) holder).topLayout.setVisibility(View.VISIBLE);
                ((TeamViewHolder)holder).imageLayout2.setVisibility(View.VISIBLE);
                // The container, topLayout and imageLayout2 were made visible just above, so a
                // recycled row starts from the full strip. Each branch then hides what it does not
                // use: zero members hides the whole container, and one member also hides
                // imageLayout2.
                if (avatarMembers.size() == 0) {
                    ((TeamViewHolder) holder).imageLayoutContainer.setVisibility(View.GONE);

                } else if(avatarMembers.size() == 1) {
                    ((TeamViewHolder) holder).topLayout.setVisibility(View.GONE);
                    ((TeamViewHolder)holder).imageLayout2.setVisibility(View.GONE);
                    // First slot: with an image URL, load it and hide the initials; otherwise show
                    // initials over the picture slot.
                    String imageUrl = avatarMembers.get(0).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic1.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1, displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.GONE);
                    } else {
                        ((TeamViewHolder) holder).userPic1.setVisibility(View.VISIBLE);
                        // Initials from the first two words of the member's name
                        String items[] = avatarMembers.get(0).getName().trim().split(" +");
                        String shortName = "";
                        // Initials come from at most the first two space-separated words. "Ann
                        // Marie Lee" gives "AM", a one-word name gives a single letter, and an
                        // empty name none.
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName1.setText(shortName);
                        // Here imageUrl is null or "null", so the picture slot ends up with the
                        // default circular icon from the display options, with the initials on
                        // top.
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1, displayOptions, loadingListener);
                    }
                } else if (avatarMembers.size() == 2) {
                    ((TeamViewHolder) holder).topLayout.setVisibility(View.GONE);
                    // Two members: topLayout is hidden, imageLayout2 stays visible, and slots one
                    // and two are filled by the same rule as the single-member case.
                    String imageUrl = avatarMembers.get(0).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic1.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1, displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.GONE);
                    } else {
                        ((TeamViewHolder) holder).userPic1.setVisibility(View.VISIBLE);
                        // Same initials rule as the single-member case, at most two letters.
                        String items[] = avatarMembers.get(0).getName().trim().split(" +");
                        String shortName = "";
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName1.setText(shortName);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1, displayOptions, loadingListener);
                    }

                    // The second slot follows the same rule, using userPic2 and memberName2.
                    imageUrl = avatarMembers.get(1).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic2.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic2 , displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName2.setVisibility(View.GONE);
                    } else {
                        ((TeamViewHolder) holder).userPic2.setVisibility(View.VISIBLE);
                        String items[] = avatarMembers.get(1).getName().trim().split(" +");
                        String shortName = "";
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName2.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName2.setText(shortName);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic2, displayOptions, loadingListener);
                    }
                } else {
                    // Three members: all three layouts stay visible and slots one to three are
                    // filled in order.
                    String imageUrl = avatarMembers.get(0).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic1.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1, displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.GONE);

                    } else {
                        ((TeamViewHolder) holder).userPic1.setVisibility(View.VISIBLE);
                        String items[] = avatarMembers.get(0).getName().trim().split(" +");
                        String shortName = "";
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName1.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName1.setText(shortName);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic1,displayOptions, loadingListener);
                    }
                    imageUrl = avatarMembers.get(1).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic2.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic2, displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName2.setVisibility(View.GONE);
                    } else {
                        ((TeamViewHolder) holder).userPic2.setVisibility(View.VISIBLE);
                        String items[] = avatarMembers.get(1).getName().trim().split(" +");
                        String shortName = "";
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName2.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName2.setText(shortName);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic2, displayOptions, loadingListener);
                    }
                    // The third slot follows the same rule, using userPic3 and memberName3.
                    imageUrl = avatarMembers.get(2).getImageUrl();
                    if (imageUrl != null && !imageUrl.equals("null")) {
                        ((TeamViewHolder) holder).userPic3.setTag(imageUrl);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic3, displayOptions, loadingListener);
                        ((TeamViewHolder) holder).memberName3.setVisibility(View.GONE);
                    } else {
                        ((TeamViewHolder) holder).userPic3.setVisibility(View.VISIBLE);
                        String items[] = avatarMembers.get(2).getName().trim().split(" +");
                        String shortName = "";
                        for (int j = 0; j < (items.length > 2 ? 2 : items.length) && !items[j].isEmpty(); j++) {
                            shortName += items[j].charAt(0);
                        }
                        ((TeamViewHolder) holder).memberName3.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).memberName3.setText(shortName);
                        ImageLoader.getInstance().displayImage(imageUrl, ((TeamViewHolder) holder).userPic3, displayOptions, loadingListener);
                    }
                    // Remaining member count shown in the fourth slot
                    if (members.size() > 3) {
                        // Counts from the full members list, not the chosen three. For example,
                        // seven members show "+4".
                        int remaining = members.size() - 3;
                        ((TeamViewHolder) holder).memberName4.setText("+" + remaining);
                        ((TeamViewHolder) holder).memberName4.setVisibility(View.VISIBLE);
                        ((TeamViewHolder) holder).userPic4.setVisibility(View.VISIBLE);
                    } else {
                        ((TeamViewHolder) holder).memberName4.setVisibility(View.GONE);
                        ((TeamViewHolder) holder).userPic4.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * Fades an image in once per URI for the whole process. The history list is static, so a URI
     * already shown by any adapter or row is later set without animation.
     */
    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener{

        /**
         * A synchronized wrapper, shared across all listener instances. This class only adds
         * entries and never removes them.
         */
        public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap skips both the fade and the history entry, so a later successful load
            // of that URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Fade in only the first time an image is shown
                if (!displayedImages.contains(imageUri)) {
                    // Fades over 500 milliseconds and then records the URI so the next display
                    // skips the animation.
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
