/*
 * Shows a screen where the user names a new team and picks its members from a list passed in the
 * launching intent, marking any of them as admins. Tapping a row toggles membership and tapping
 * the row's admin icon toggles the admin flag; both edit two parallel lists that the adapter reads
 * to draw each row's checked and admin state. The create button hands the name and both lists to
 * TeamsApi with this activity as the callback target. A success reply shows the returned message
 * and closes the screen. Member pictures load through the shared ImageLoader, and a member with no
 * picture URL shows initials instead.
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
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class AddNewTeamActivity extends BaseActivity {
    
    /**
     * One listener instance serves every row, and its fade record is static, so it is shared
     * across all instances.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new ImageFadeListener();
    
    ListView sharedUsersList = null;
    /**
     * Members from the intent, sorted once in onCreate; list positions index into this sorted
     * order.
     */
    ArrayList<Member> members = null;
    /**
     * Ids of chosen members in the order they were picked. Entry i pairs with entry i of
     * adminFlags, so every add or remove must touch both lists at the same index.
     */
    ArrayList<Integer> selectedUserIds = null;
    /**
     * 1 marks the member at the same index of selectedUserIds as an admin, and 0 as a plain
     * member.
     */
    ArrayList<Integer> adminFlags = null;
    SharedUsersAdapter adapter = null;
    DisplayImageOptions displayOptions;
    EditText teamNameInput = null;
    String title = null;
    
    Toolbar toolbar = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_circular_default_icon)
                .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
        
        setContentView(R.layout.fragment_add_team);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView)findViewById(R.id.tv_screen_title)).setTypeface(regularTypeface);
        
        ((TextView)findViewById(R.id.tv_screen_title)).setText("Add New Team");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // getDrawable throws if the resource is missing; the catch then leaves the default up
        // indicator in place.
        try {
            Drawable upArrow = getResources().getDrawable(
                    android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(android.R.color.white),
                    PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hides the keyboard before leaving. teamNameInput is assigned further down in onCreate,
        // which works because it is read only when the tap arrives.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(teamNameInput.getWindowToken(), 0);
                
                onBackPressed();
            }
        });
        
        selectedUserIds = new ArrayList<Integer>();
        adminFlags = new ArrayList<Integer>();
        
        sharedUsersList = (ListView) findViewById(R.id.lv_shared_with_users);
        sharedUsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                // The member's id is parsed to an int, so a non-numeric id throws
                // NumberFormatException here.
                int memberId = Integer.parseInt(members.get(position).getId());
                        
                if(selectedUserIds.contains(memberId)){
                    // The index must be read before the removal so that the admin flag at the same
                    // position can be dropped.
                    int index = selectedUserIds.indexOf(memberId);
                    // Boxing forces remove(Object), because remove(int) would treat the id as a
                    // position. Example: with ids [7, 3], tapping member 3 gives index 1, leaving
                    // ids [7] and removing entry 1 of the flags.
                    selectedUserIds.remove(new Integer(memberId));
                    adminFlags.remove(index);
                    adapter.notifyDataSetChanged();
                }else{
                    // Appends to both lists together so they stay aligned.
                    selectedUserIds.add(memberId);
                    adminFlags.add(0); //not a admin by default
                    adapter.notifyDataSetChanged();
                }
            }
        });
        
        // Returns false so the touch still reaches the list for scrolling and item clicks; this
        // handler only dismisses the keyboard.
        sharedUsersList.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(teamNameInput.getWindowToken(), 0);
                return false;
            }
        });
        
        // The intent must carry the list under this key, because a missing extra leaves members
        // null and the sort then throws. The sort relies on Member being Comparable, and its order
        // decides the row positions.
        members = (ArrayList<Member>) getIntent().getSerializableExtra("member_list");
        Collections.sort(members);
        adapter = new SharedUsersAdapter();
        sharedUsersList.setAdapter(adapter);
        
        ((TextView)findViewById(R.id.tv_add_member_text)).setTypeface(boldTypeface);
        teamNameInput = (EditText) findViewById(R.id.et_team_name);
        
        ((Button)findViewById(R.id.btn_add_member)).setTypeface(boldTypeface);
        ((Button)findViewById(R.id.btn_add_member)).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                createTeam();
            }
        });
        
        ((Button)findViewById(R.id.btn_cancel)).setTypeface(boldTypeface);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        displayOptions = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.ic_circular_default_icon)
        .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
        .showImageOnFail(R.drawable.ic_circular_default_icon)
        .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
        .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
        .build();
       
        // On the Next action the keyboard is hidden, and returning false lets the system still
        // apply its default handling.
        teamNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
                if(actionId == EditorInfo.IME_ACTION_NEXT){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(teamNameInput.getWindowToken(), 0);
                }
                return false;
            }
        });
    }

    /**
     * Sends the name exactly as typed, empty or not, together with the current id and flag lists;
     * the result comes back through the callbacks below.
     */
    void createTeam(){
        TeamsApi api = new TeamsApi();
        api.createTeam(teamNameInput.getText().toString(), selectedUserIds, adminFlags, this, AddNewTeamActivity.this);
    }
    
    /**
     * Each row maps to one member by position. getItem and getItemId are not used by the click
     * handlers, which read members by position.
     */
    class SharedUsersAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return members.size();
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
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Rows are recycled, so every view state below is set in both branches. Otherwise a
            // row would keep the check or admin icon of the member it showed before.
            if(convertView == null){
                convertView = getLayoutInflater().inflate(R.layout.shared_with_users_list_item, null);
            }
            
            ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setVisibility(View.VISIBLE);
            
            // Final so the admin listener created below captures this row's member. Each bind
            // replaces the listener, so a recycled row acts for its current member.
            final int memberId = Integer.parseInt(members.get(position).getId());
            
            if(selectedUserIds.contains(memberId)){
                ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
                ((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
                
                // The same index as in selectedUserIds picks this member's admin flag.
                int index = selectedUserIds.indexOf(memberId);
                
                ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setImageResource(adminFlags.get(index) == 1 ? R.drawable.ic_team_admin_selected:R.drawable.ic_team_admin_unselected);
            }else{
                ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
                ((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
                ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);
            }
            
            ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    
                    // For a selected member, the tap flips the flag in place, and remove followed
                    // by insert at the same index keeps the two lists aligned. For an unselected
                    // member, it both selects the member and makes it admin. Example: ids [7] with
                    // flags [0]; tapping member 3 gives ids [7, 3] with flags [0, 1].
                    if(selectedUserIds.contains(memberId)){
                        int index = selectedUserIds.indexOf(memberId);
                        if(adminFlags.get(index) == 1){
                            adminFlags.remove(index);
                            adminFlags.add(index, 0);
                        }else{
                            adminFlags.remove(index);
                            adminFlags.add(index, 1);
                        }
                    }else{
                        selectedUserIds.add(memberId);
                        adminFlags.add(1);
                    }
                    
                    // Redraws all rows so the check and admin icons show the change.
                    adapter.notifyDataSetChanged();
                }
            });
            
            ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setText(members.get(position).getName());
            ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTypeface(regularTypeface);
            
            String imgUrl = members.get(position).getImageUrl();
            // The literal string "null" is treated the same as a missing URL.
            if(imgUrl == null || imgUrl.equals("null")){
                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
                
                String username = members.get(position).getName();
                
                // Takes the first letter of at most the first two space-separated words: "Ann
                // Marie Lee" gives "AM" and "Cher" gives "C". Empty pieces from repeated spaces
                // are skipped, so "Ann  Lee" gives only "A", because its second piece is empty. An
                // empty name gives an empty string.
                String initals = "";
                int limit = 2;
                String parts[] = username.split(" ");
                if(parts.length <= limit){
                    limit = parts.length;
                }
                for(int i = 0; i < limit; i++){
                    if(!parts[i].isEmpty()){
                        initals = initals + parts[i].charAt(0);
                    }
                }
                
                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setText(initals);
                // A null URI makes the loader show the empty-URI icon, which also replaces any
                // picture left over in a recycled row.
                ImageLoader.getInstance().displayImage(null, (ImageView)convertView.findViewById(R.id.iv_comment_user_pic), displayOptions, imageLoadingListener);
            }else{
                ((ImageView)convertView.findViewById(R.id.iv_comment_user_pic)).setTag(imgUrl);
                // Following displayOptions, the default icon shows while loading or on failure;
                // the initials view is hidden.
                ImageLoader.getInstance().displayImage(imgUrl, (ImageView)convertView.findViewById(R.id.iv_comment_user_pic), displayOptions, imageLoadingListener);
                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
            }
            
            return convertView;
        }
        
    }
    
    /**
     * The three onDataReceived overloads only forward to BaseActivity; this screen adds no
     * handling of its own for data replies.
     */
    @Override
    public void onDataReceived(ApiOperation operation, int statusCode,
            String errorMessage, Object singleItem) {
        super.onDataReceived(operation, statusCode, errorMessage, singleItem);
    }
    
    @Override
    public void onDataReceived(ApiOperation operation, int statusCode,
            String errorMessage, ArrayList<?> items) {
        super.onDataReceived(operation, statusCode, errorMessage, items);
    }
    
    @Override
    public void onDataReceived(ApiOperation operation, int statusCode,
            String errorMessage, TreeMap<?, ?> items) {
        super.onDataReceived(operation, statusCode, errorMessage, items);
    }
    
    @Override
    public void onSuccess(ApiOperation operation, int statusCode,
            final String message) {
        // The base class handles the reply first, and this screen then reports the returned
        // message.
        super.onSuccess(operation, statusCode, message);
        
        // Posted to the main thread so the toast and finish run there whichever thread delivered
        // the reply. The reply closes the screen and drops the typed name and the selections.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast.makeText(AddNewTeamActivity.this, message, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    
    // Fades an image in only the first time its URI is loaded
    public static class ImageFadeListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        /**
         * Public and static, so it is shared by every listener instance and outlives this
         * activity. The synchronized wrapper locks each single contains or add call.
         */
        final public static List<String> animatedImageUris = Collections.synchronizedList(new LinkedList<String>());
        
        @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap gets no fade.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // The call with 500 and the add run only when the URI was not animated yet.
                boolean alreadyAnimated = animatedImageUris.contains(imageUri);

                if (!alreadyAnimated) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    animatedImageUris.add(imageUri);
                }
            }
        }
    }
}
