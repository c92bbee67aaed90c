/*
 * Screen to invite a user by email to the organization passed in the "organization" extra. The
 * organization's teams are listed with checkboxes, and TeamsAdapter collects the ticked ones in
 * selectedTeams. The send button passes the email, the admin flag and that list to
 * TeamsApi.sendInvite. On success the screen broadcasts ORG_INVITE, shows the server message and
 * closes.
 */
package com.branovik.splashidteams4.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

import java.util.ArrayList;

public class InviteSettingScreenActivity extends BaseActivity {

	Toolbar toolbar;

	Organization organization = null;
	String organizationName = null;
	ListView teamsList = null;
	ArrayList<String> emailList = null;
	ArrayAdapter<String> adapter = null;
	ArrayList<Item> teams = null;
	InviteSettingScreenActivity.TeamsAdapter teamsAdapter = null;
	LinearLayout sendInviteLayout = null;
	EditText emailField = null;
	CheckBox adminCheckBox = null;
	TextView teamsListLabel = null;
	AlertDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invites_screen);
		
		toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		toolbar.setTitle("User Invites");
		toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
		setSupportActionBar(toolbar);
		getSupportActionBar().setElevation(10.0F);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable upArrow = getResources().getDrawable(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
		upArrow.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);

		// The extra must hold an Organization. Its team list backs the adapter, and an empty list
		// replaces the label text with "No teams to list".
		teams = ((Organization) getIntent().getSerializableExtra("organization")).getTeams();
		sendInviteLayout = (LinearLayout) findViewById(R.id.ll_send_invite);
		sendInviteLayout.setOnClickListener(sendInviteClickListener);
		teamsList = (ListView) findViewById(R.id.lv_teams_list);
		teamsListLabel = (TextView) findViewById(R.id.tv_teams_list);
		adminCheckBox = (CheckBox) findViewById(R.id.cb_is_admin);
		adminCheckBox.setOnCheckedChangeListener(adminToggleListener);
		teamsAdapter = new TeamsAdapter();
		teamsList.setAdapter(teamsAdapter);

		if (teams.size() == 0) {

			((TextView) findViewById(R.id.tv_teams_list))
					.setText("No teams to list");
		}

		emailField = (EditText) findViewById(R.id.et_email);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Every reply broadcasts ORG_INVITE, shows the server message on the UI thread and closes the
	 * screen.
	 */
	@Override
	public void onSuccess(ApiOperation operation, int statusCode,
			final String message) {
		super.onSuccess(operation, statusCode, message);

		Intent intent = new Intent();
		intent.setAction("ORG_INVITE");
		sendBroadcast(intent);

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(InviteSettingScreenActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});

		finish();
	}

	/**
	 * Returns true without adding items, so no menu items appear.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * The email is sent as typed, untrimmed, with whichever teams are ticked.
	 */
	View.OnClickListener sendInviteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			String emailString = emailField.getText().toString();

			TeamsApi teamsapi = new TeamsApi();

			teamsapi.sendInvite(adminCheckBox.isChecked(), emailString,
					teamsAdapter.selectedTeams, null,
					InviteSettingScreenActivity.this, InviteSettingScreenActivity.this);
		}
	};

	/**
	 * Ticking admin hides the list with INVISIBLE, which keeps its space. The selection is not
	 * cleared, so ticked teams are still sent with an admin invite.
	 */
	CompoundButton.OnCheckedChangeListener adminToggleListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {

			if (isChecked) {
				teamsList.setVisibility(View.INVISIBLE);
				teamsListLabel.setVisibility(View.INVISIBLE);
			} else {
				teamsList.setVisibility(View.VISIBLE);
				teamsListLabel.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Only getCount and getView use the data; getItem and getItemId return fixed placeholders.
	 */
	class TeamsAdapter extends BaseAdapter {

		/**
		 * Holds the ticked teams. The contains checks in the listener keep each team in it at most
		 * once.
		 */
		ArrayList<Item> selectedTeams = new ArrayList<Item>();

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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Rows are recycled, so the listeners, tag and check state below are set again on
			// every call.
			if (convertView == null) {

				convertView = LayoutInflater.from(
						InviteSettingScreenActivity.this).inflate(
						R.layout.shared_teams_list_item, null);
			}

			// Tapping anywhere on the row flips the checkbox, which fires its change listener and
			// updates selectedTeams.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					CheckBox checkBox = (CheckBox) v
							.findViewById(R.id.cb_remember_email);
					checkBox.setChecked(!checkBox.isChecked());
				}
			});

			TextView  sharedTeamsName = (TextView) convertView.findViewById(R.id.tv_shared_teams_name);
			sharedTeamsName.setText(teams.get(position).getName());
			CheckBox checkBox = (CheckBox) convertView
					.findViewById(R.id.cb_remember_email);
			// The tag is set before setChecked below, so the callback that setChecked fires acts
			// on this row's team. For example, a row recycled from ticked team A to unticked team
			// B calls setChecked(false), which tries to remove B (absent) and leaves A selected.
			checkBox.setTag(teams.get(position));
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					if (isChecked) {
						Item teamsItem = (Item) buttonView.getTag();

						if (!selectedTeams.contains(teamsItem)) {
							selectedTeams.add(teamsItem);
						}
					} else {

						Item teamsItem = (Item) buttonView.getTag();

						if (selectedTeams.contains(teamsItem)) {
							selectedTeams.remove(teamsItem);
						}
					}
				}
			});

			// Restores the box from selectedTeams, so ticks survive scrolling and row reuse.
			if (selectedTeams.contains(teams.get(position))) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			return convertView;
		}
	}
}
