/*
 * Builds the add or edit form for one record and sends it to the service. onCreateView fills the
 * form either from a stored type picked in the spinner (new record) or from the given record, and
 * only then attaches change listeners, so prefilled text does not count as an edit. The rows in
 * fieldLayout are kept index for index with the fields list, and save() reads them back by
 * position to build either a createRecord call or an updateRecord JSON body. sharedTeams and
 * editors are the lists the share pickers edit; the pickers report back through broadcasts caught
 * by the receiver registered in onCreate and removed in onDestroy. onSuccess closes the screen and
 * announces the result.
 */
package com.branovik.splashidteams4.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Account;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Editor;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.model.SharedItem;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Adds a record (no record given; a team given is shared with) or edits one. A record without an
 * id (a duplicate) is added too. Saving goes through TeamsApi.createRecord / updateRecord; then the
 * screen closes and "ADD_RECORDS" (extra "record") or "UPDATE_RECORDS" (extra "is_shared") is
 * broadcast. The share pickers answer with "SHARED_TEAMS_EDIT" / "SHARED_MEMBERS_EDIT".
 */
@SuppressWarnings("unchecked")
public class RecordEditFragment extends BaseScreenFragment {
	/**
	 * Set true by any text edit, favourite toggle or share change, and set false only on discard
	 * or after a successful save.
	 */
	public boolean hasUnsavedChanges = false;
	/**
	 * Null means a fresh record; save() also checks getId(), so a record without an id takes the
	 * create path.
	 */
	Document record;
	/**
	 * Loaded only when record is null; its order matches the spinner's entries, so a spinner
	 * position indexes it directly.
	 */
	ArrayList<Settings> types;
	/**
	 * One entry per row in fieldLayout, in the same order; showFields replaces the list and the
	 * rows together, and save() relies on that pairing.
	 */
	ArrayList<Account> fields = new ArrayList<Account>();
	/**
	 * These two lists are handed to the pickers and replaced whole by their broadcasts; their
	 * sizes are what showShares prints.
	 */
	ArrayList<SharedItem> sharedTeams = new ArrayList<SharedItem>();
	ArrayList<Editor> editors = new ArrayList<Editor>();
	Spinner typeSpinner;
	EditText titleEdit, notesEdit, tagsEdit, remindEdit;
	CheckBox favoriteBox;
	LinearLayout fieldLayout;
	BroadcastReceiver sharedReceiver;

	/**
	 * Either argument may be null: a null record opens an empty form, and the team is only used in
	 * that case, as the first shared team.
	 */
	static RecordEditFragment newInstance(Document record, Item team) {
		RecordEditFragment fragment = new RecordEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("record", record);
		args.putSerializable("team", team);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each picker sends back its whole edited list, which replaces the one held here;
				// any action other than the teams one is read as the members list, which holds
				// because the filter below admits only these two actions.
				if ("SHARED_TEAMS_EDIT".equals(intent.getAction()))
					sharedTeams = (ArrayList<SharedItem>) intent.getSerializableExtra("teams");
				else
					editors = (ArrayList<Editor>) intent.getSerializableExtra("users");
				hasUnsavedChanges = true;
				// The counts are redrawn only while the view exists; the lists themselves change
				// either way.
				if (getView() != null)
					showShares(getView());
			}
		};
		IntentFilter filter = new IntentFilter("SHARED_TEAMS_EDIT");
		filter.addAction("SHARED_MEMBERS_EDIT");
		// From Android 13 the receiver is registered as not exported; before that it is guarded by
		// a permission named after the app's package, so senders without that permission do not
		// reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			getActivity().registerReceiver(sharedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			getActivity().registerReceiver(sharedReceiver, filter, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered on the same activity it was registered on in onCreate; without this the
		// activity keeps delivering to a destroyed fragment.
		getActivity().unregisterReceiver(sharedReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_record_edit, null);
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		((HomeScreenActivity) getActivity()).setupToolbar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});
		// A record with no id, as a duplicate has, gets the "Add record" heading even though its
		// values are prefilled below.
		record = (Document) getArguments().getSerializable("record");
		Item team = (Item) getArguments().getSerializable("team");
		((TextView) v.findViewById(R.id.tv_record_title)).setText(record != null && record.getId() != null ? "Edit record" : "Add record");
		v.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});
		typeSpinner = (Spinner) v.findViewById(R.id.sp_record_type);
		titleEdit = (EditText) v.findViewById(R.id.et_title);
		notesEdit = (EditText) v.findViewById(R.id.et_notes);
		tagsEdit = (EditText) v.findViewById(R.id.et_tags);
		remindEdit = (EditText) v.findViewById(R.id.et_remind_at);
		favoriteBox = (CheckBox) v.findViewById(R.id.cb_favorite);
		fieldLayout = (LinearLayout) v.findViewById(R.id.ll_field_layout);

		if (record == null) {
			// The record type comes from the types the app has stored.
			types = new TeamsDatabase(getActivity()).loadTemplates(getActivity());
			ArrayList<String> names = new ArrayList<String>();
			for (Settings type : types)
				names.add(type.name);
			typeSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
			typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The type's labels are in values and their kinds (text, password, secret) in headers.
					Settings type = types.get(position);
					ArrayList<Account> typeFields = new ArrayList<Account>();
					// values and headers are read pairwise by index, so headers needs at least as
					// many entries as values; null values give no rows. For example, values [User,
					// Password] with headers [text, password] give two rows, the second one
					// masked.
					for (int i = 0; type.values != null && i < type.values.size(); i++) {
						Account field = new Account();
						field.setLabel(type.values.get(i));
						field.setType(type.headers.get(i));
						field.setMasked("password".equals(field.getType()) || "secret".equals(field.getType()));
						typeFields.add(field);
					}
					// Rebuilding the rows on each selection discards whatever was typed into the
					// previous type's rows.
					showFields(typeFields);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// The given team becomes the first shared team, with its id used as both the share id
			// and the team id.
			if (team != null)
				sharedTeams.add(sharedTeam(team, team.getId()));
		} else {
			// A stored record's type can't be changed, so the spinner is hidden and types stays
			// null on this path.
			typeSpinner.setVisibility(View.GONE);
			titleEdit.setText(record.getTitle());
			notesEdit.setText(record.getNote());
			favoriteBox.setChecked(record.isFavorite());
			ArrayList<String> tags = new ArrayList<String>();
			for (int i = 0; record.getTags() != null && i < record.getTags().size(); i++)
				tags.add(record.getTags().get(i).getLabel());
			// Tags are joined with commas, the separator save() splits on; a reminder below shows
			// only its first ten characters, the date part, and stays empty when shorter or when
			// it holds the "no reminder" value.
			tagsEdit.setText(TextUtils.join(",", tags));
			// "0000-00-00 00:00:00" is the service's "no reminder".
			if (record.getRemindAt() != null && record.getRemindAt().length() >= 10 && !record.getRemindAt().startsWith("0000"))
				remindEdit.setText(record.getRemindAt().substring(0, 10));
			showFields(record.getSections());
			// A record's shared teams carry the share's id and the team id apart; here both are the team id.
			for (int i = 0; record.getPhotos() != null && i < record.getPhotos().size(); i++)
				sharedTeams.add(sharedTeam(record.getPhotos().get(i), record.getPhotos().get(i).getTeamId()));
			// The list itself is copied, so replacing or editing it here leaves the record's own
			// list unchanged; the Editor objects are shared.
			if (record.getKeywords() != null)
				editors = new ArrayList<Editor>(record.getKeywords());
		}
		// The watchers are attached only after every setText above, so prefilling the form never
		// marks it as changed.
		titleEdit.addTextChangedListener(changeWatcher);
		notesEdit.addTextChangedListener(changeWatcher);
		tagsEdit.addTextChangedListener(changeWatcher);
		remindEdit.addTextChangedListener(changeWatcher);
		favoriteBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hasUnsavedChanges = true;
			}
		});

		// One listener serves both share labels; the clicked view's id picks the teams picker or
		// the users picker.
		View.OnClickListener shareListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Organization organization = ((HomeScreenActivity) getActivity()).organization;
				if (organization == null) {
					Toast.makeText(getActivity(), getString(R.string.no_org_error), Toast.LENGTH_SHORT).show();
					return;
				}
				// The users picker also gets the record's creator, which is null for a fresh
				// record.
				Fragment picker = view.getId() == R.id.tv_shared_teams
						? SharedTeamsFragment.newInstance(getActivity(), organization.getTeams(), sharedTeams, true)
						: SharedUsersFragment.newInstance(getActivity(), organization.getMembers(), editors, record != null ? record.getCreator() : null, true);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				// The picker is added on top in this fragment's own container and put on the back
				// stack, so going back from it returns to this form with its view still in place.
				transaction.add(getId(), picker);
				transaction.addToBackStack("record_details_edit");
				transaction.commit();
			}
		};
		v.findViewById(R.id.tv_shared_teams).setOnClickListener(shareListener);
		v.findViewById(R.id.tv_shared_users).setOnClickListener(shareListener);
		// The counts drawn at start already include a team given for a fresh record.
		showShares(v);
		return v;
	}

	static SharedItem sharedTeam(Item team, String teamId) {
		// The share id is set to the team id as well, because here both come from the same value.
		SharedItem shared = new SharedItem(team, null);
		shared.setId(teamId);
		shared.setTeamId(teamId);
		return shared;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing removes every item the activity put into the menu, so this screen shows none.
		menu.clear();
	}

	TextWatcher changeWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// It keeps no record of what changed, so typing and then undoing the edit still counts
			// as a change.
			hasUnsavedChanges = true;
		}
	};

	/** One label and value row per field; masked fields take hidden input. */
	void showFields(ArrayList<Account> list) {
		// A null list is treated as no fields, so save() then loops zero times.
		fields = list != null ? list : new ArrayList<Account>();
		fieldLayout.removeAllViews();
		for (Account field : fields) {
			// Inflated against fieldLayout without attaching, so the row gets that layout's
			// parameters; addView below attaches it.
			View row = getActivity().getLayoutInflater().inflate(R.layout.edit_record_field, fieldLayout, false);
			((TextView) row.findViewById(R.id.tv_field_label)).setText(field.getLabel());
			EditText valueEdit = (EditText) row.findViewById(R.id.et_field_value);
			valueEdit.setText(field.getValue());
			// Masked rows hide their text as a password field does.
			if (field.isMasked())
				valueEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Added after setText, so the initial value does not mark the form as changed.
			valueEdit.addTextChangedListener(changeWatcher);
			fieldLayout.addView(row);
		}
	}

	String fieldValue(int index) {
		// Relies on row index matching the fields index; index must be below fieldLayout's child
		// count.
		return ((EditText) fieldLayout.getChildAt(index).findViewById(R.id.et_field_value)).getText().toString();
	}

	void showShares(View v) {
		((TextView) v.findViewById(R.id.tv_shared_teams)).setText("Shared with teams (" + sharedTeams.size() + ")");
		((TextView) v.findViewById(R.id.tv_shared_users)).setText("Shared with users (" + editors.size() + ")");
	}

	public void confirmDiscard() {
		// Cancel leaves everything as it is; Discard sets the flag to false before the back press,
		// so anything reading hasUnsavedChanges during that back press sees no changes.
		new AlertDialog.Builder(getActivity()).setMessage("Discard your changes?")
				.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						hasUnsavedChanges = false;
						getActivity().onBackPressed();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	void save() {
		final String title = titleEdit.getText().toString().trim();
		// types is only read when record is null, which is when it was loaded, so an edit never
		// touches the null list.
		if (title.length() == 0 || (record == null && types.size() == 0)) {
			Toast.makeText(getActivity(), "Please choose a type and enter a title", Toast.LENGTH_SHORT).show();
			return;
		}
		String note = notesEdit.getText().toString().trim();
		String remindAt = remindEdit.getText().toString().trim();
		ArrayList<String> tags = new ArrayList<String>();
		// For example, " a, ,b " gives [a, b]; pieces that are empty after trimming are dropped.
		for (String tag : tagsEdit.getText().toString().split(","))
			if (tag.trim().length() > 0)
				tags.add(tag.trim());
		// Posts message 0 with the progress text to the inherited handler before the request
		// starts.
		Message m = handler.obtainMessage(0);
		m.getData().putString("message", "Saving...");
		handler.sendMessage(m);

		// Both a fresh record and a duplicate without an id take the create path.
		if (record == null || record.getId() == null) {
			ArrayList<String> labels = new ArrayList<String>(), values = new ArrayList<String>();
			ArrayList<Integer> kinds = new ArrayList<Integer>();
			for (int i = 0; i < fields.size(); i++) {
				labels.add(fields.get(i).getLabel());
				values.add(fieldValue(i));
				// Kind codes: secret 2, any other masked field 1, plain 0; secret is checked first
				// even though it is also masked, so fields of types text, password and secret give
				// 0, 1 and 2.
				kinds.add("secret".equals(fields.get(i).getType()) ? 2 : fields.get(i).isMasked() ? 1 : 0);
			}
			// A fresh record takes the id of the type selected in the spinner; a duplicate keeps
			// its own type id.
			int typeId = Integer.parseInt(record == null ? types.get(typeSpinner.getSelectedItemPosition()).id : record.getTypeId());
			new TeamsApi().createRecord(typeId, title, remindAt, favoriteBox.isChecked(), labels, values, kinds, note, tags,
					sharedTeams, editors, this, getActivity(), null);
			// Returning here means the update body below is built only for records that have an
			// id.
			return;
		}
		try {
			JSONObject json = new JSONObject();
			// The record id goes out as a number, so a non-numeric id makes parseInt throw.
			json.put("record_id", Integer.parseInt(record.getId()));
			json.put("description", title);
			json.put("note", note);
			json.put("remind_at", remindAt);
			JSONArray editorIds = new JSONArray();
			for (Editor editor : editors)
				editorIds.put(editor.getUserId() != null ? editor.getUserId() : editor.getId());
			json.put("editors", editorIds);
			JSONArray teamIds = new JSONArray();
			for (SharedItem team : sharedTeams)
				teamIds.put(team.getTeamId());
			json.put("teams", teamIds);
			json.put("favorite", favoriteBox.isChecked() ? 1 : 0);
			json.put("tags", TextUtils.join(",", tags));
			JSONArray fieldArray = new JSONArray();
			for (int i = 0; i < fields.size(); i++) {
				JSONObject field = new JSONObject();
				field.put("type", fields.get(i).getType());
				field.put("mask", fields.get(i).isMasked() ? 1 : 0);
				field.put("label", fields.get(i).getLabel());
				field.put("value", fieldValue(i));
				// pk carries each field's id from the record, so the rows sent line up with the
				// stored fields.
				field.put("pk", fields.get(i).getId());
				fieldArray.put(field);
			}
			json.put("field", fieldArray);
			// This screen never adds or removes rows, so both of these lists are always sent
			// empty.
			json.put("new_fields", new JSONArray());
			json.put("delete_fields", new JSONArray());
			new TeamsApi().updateRecord(json, this, getActivity());
		} catch (JSONException e) {
			// A JSON error is only printed: no request is sent and the screen stays open.
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(final ApiOperation operation, final int statusCode, final String message) {
		super.onSuccess(operation, statusCode, message);
		final FragmentActivity activity = getActivity();
		// Results for other operations are ignored, as is any result that arrives after the
		// fragment has lost its activity.
		if (activity == null || (operation != ApiOperation.CREATE_NEW_RECORD && operation != ApiOperation.UPDATE_RECORD))
			return;
		// The toast, closing the screen and the broadcast all run on the main thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				if (operation == ApiOperation.CREATE_NEW_RECORD) {
					// createRecord reports the new record's id in the status slot.
					Document added = new Document();
					added.setId(String.valueOf(statusCode));
					added.setTitle(titleEdit.getText().toString().trim());
					added.setFavorite(favoriteBox.isChecked());
					// The announced record carries the same list objects this form holds.
					added.setPhotos(sharedTeams);
					added.setKeywords(editors);
					intent.setAction("ADD_RECORDS");
					intent.putExtra("record", added);
				} else {
					intent.setAction("UPDATE_RECORDS");
					// is_shared is true when the record has an org id that is neither null nor the
					// text "null".
					intent.putExtra("is_shared", record.getOrgId() != null && !record.getOrgId().equals("null"));
				}
				// The flag is set false before going back; the broadcast is then limited to this
				// app's package.
				hasUnsavedChanges = false;
				activity.onBackPressed();
				intent.setPackage(activity.getPackageName());
				activity.sendBroadcast(intent);
			}
		});
	}
}
