/*
 * Turns a map of records, keyed by group name, into one flat list of rows and draws each row
 * either as a header or as a record. A record row shows an icon or the title's initials, then
 * either badges and a due date or a selection checkbox. updateRecords rebuilds displayedRecords,
 * which getCount and getView read by position. For Document.sortOrder 4 it loads categories and
 * regroups by them, and for 1 to 3 it sorts. Checkbox listeners change selectedIds and redraw the
 * list. The fade-in URL list inside FadeInImageListener is static, so every adapter shares it.
 */
package com.branovik.splashidteams4.controllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.splashidteams4.model.SortOrderSettings;
import com.branovik.splashidteams4.screens.TeamsIDApplication;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.FontUtils;
import com.branovik.teamsid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

public class RecordListAdapter extends BaseAdapter {

	/**
	 * The map last given to the adapter, or the category-grouped map after updateRecords with sort
	 * order 4.
	 */
	public TreeMap<String, ArrayList<Document>> records = new TreeMap<String, ArrayList<Document>>();
	/**
	 * The flat list that getCount and getView read, with header rows mixed in. Checkbox listeners
	 * capture a position and index into this list later.
	 */
	public ArrayList<Document> displayedRecords;

	/**
	 * Each adapter gets its own listener, but the record of which URLs have already faded in is
	 * shared by all of them.
	 */
	private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();

	Context context;
	Typeface lightTypeface = null;
	Typeface regularTypeface = null;
	Typeface boldTypeface = null;

	boolean selectionMode = false;
	/**
	 * Ids of the checked records, parsed from their string ids to integers. Each checkbox toggle
	 * adds or removes one entry.
	 */
	public ArrayList<Integer> selectedIds = new ArrayList<Integer>();
	/**
	 * Reset to 0 on every checkbox toggle.
	 */
	public int selectionCounter = 0;

	DisplayImageOptions imageOptions;

	/**
	 * Filled only when updateRecords runs with sort order 4. groupByCategory and the two finders
	 * search this list.
	 */
	public ArrayList<Settings> categories = new ArrayList<Settings>();

	/**
	 * Callers still need to call notifyDataSetChanged for the list to redraw. For sort order 4 the
	 * input is flattened, regrouped and flattened again. A header row from the first pass is
	 * dropped unless its type id matches a category, because header rows never fall back to Web
	 * Login. Any other sort order leaves the rows in map key order.
	 */
	public void updateRecords(TreeMap<String, ArrayList<Document>> records) {
		this.records = records;
		displayedRecords = buildDisplayList(records);

		if (Document.sortOrder == 4) {
			// Each call opens a new TeamsDatabase and reloads the templates, which become the
			// grouping categories.
			categories = (new TeamsDatabase(context))
					.loadTemplates(context);

			// Grouping records by category
			this.records = groupByCategory(displayedRecords);
			displayedRecords = buildDisplayList(this.records);

		} else if (Document.sortOrder == 1
				|| Document.sortOrder == 2
				|| Document.sortOrder == 3) {
			// Uses Document's own compareTo on the flattened list, so any header rows in it are
			// sorted together with the records.
			Collections.sort(displayedRecords);

		}
	}

	/**
	 * The result is keyed by category name, so the TreeMap orders groups alphabetically.
	 * Records keep their input order within a group. A record with no matching category goes under
	 * the "Web Login" category, and is dropped if that category doesn't exist either.
	 */
	TreeMap<String, ArrayList<Document>> groupByCategory(
			ArrayList<Document> records) {
		TreeMap<String, ArrayList<Document>> results = new TreeMap<String, ArrayList<Document>>();

		for (int i = 0; i < records.size(); i++) {

			Settings s = findCategoryByKey(records.get(i).getTypeId());
			// Header rows skip the Web Login fallback, so they survive only if their type id
			// matches a category.
			if (s == null && !records.get(i).isGroupHeader()) {
				s = findWebLoginCategory();
			}
			if (s != null) {
				// The first record of a category creates that category's list, and later records
				// are appended to it.
				if (results.get(s.name) == null) {
					// new category
					ArrayList<Document> tmp = new ArrayList<Document>();
					tmp.add(records.get(i));
					results.put(s.name, tmp);

				} else {
					results.get(s.name).add(records.get(i));
				}
			}
		}

		return results;
	}

	/**
	 * Matches against the category id, not the name. The first match wins, and a null key
	 * gives null.
	 */
	Settings findCategoryByKey(String key) {
		if (key != null) {
			for (int i = 0; i < categories.size(); i++) {
				if (key.equals(categories.get(i).id)) {
					return categories.get(i);
				}
			}
		}

		return null;
	}

	/**
	 * Matches on the exact, case-sensitive name and returns the first match, or null when no
	 * category has that name.
	 */
	Settings findWebLoginCategory() {
		for (int i = 0; i < categories.size(); i++) {
				if ("Web Login".equals(categories.get(i).name) ) { //predefined websitecategory
					return categories.get(i);
				}
			
		}
		return null;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	/**
	 * Walks the keys in the TreeMap's sorted order. Example: {"A":[r1], "B":[r2,r3]} gives [header
	 * A, r1, header B, r2, r3] when SortOrderSettings.sortOrder is 0 or 4, and [r1, r2, r3]
	 * otherwise. SortOrderSettings.sortOrder is a different field from the Document.sortOrder that
	 * updateRecords checks.
	 */
	ArrayList<Document> buildDisplayList(
			TreeMap<String, ArrayList<Document>> records) {
		ArrayList<Document> displayedItems = new ArrayList<Document>();
		for (String key : records.keySet()) {

			if (SortOrderSettings.sortOrder == 0
					|| SortOrderSettings.sortOrder == 4) {
				// fugly way, to add one more element to contain the name of the
				// folder
				Document document = new Document();
				document.setTitle(key);
				document.setGroupHeader(true);
				displayedItems.add(document);
			}

			displayedItems.addAll(records.get(key));
		}

		return displayedItems;
	}

	public RecordListAdapter(TreeMap<String, ArrayList<Document>> records,
			Context context) {
		this.records = records;
		// This does not use context, so it can run before context is assigned.
		this.displayedRecords = buildDisplayList(records);
		this.context = context;
		
		// The same default icon is shown while loading, for an empty URI and on failure. Images
		// are cached both in memory and on disk, and the fade is left to imageListener.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_circular_default_icon)
		.showImageForEmptyUri(R.drawable.ic_circular_default_icon)
		.showImageOnFail(R.drawable.ic_circular_default_icon)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

		FontUtils.setDefaultFont(context, "DEFAULT", "OpenSans-Regular.ttf");
		FontUtils.setDefaultFont(context, "MONOSPACE", "OpenSans-Regular.ttf");
		FontUtils.setDefaultFont(context, "SANS_SERIF", "OpenSans-Regular.ttf");
		
		// Three weights of the same family are loaded once per adapter. Headers and the due date
		// use bold, and record titles use regular.
		lightTypeface = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Light.ttf");
		regularTypeface = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Regular.ttf");
		boldTypeface = Typeface.createFromAsset(context.getAssets(),
				"OpenSans-Bold.ttf");


	}

	@Override
	public int getCount() {
		return displayedRecords.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * One layout holds both the header text and the record block. Each branch sets the visibility
	 * of both, so a recycled view never shows leftovers from its previous row.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			// Assumes the adapter was built with an Activity as its context.
			LayoutInflater vi = ((Activity) context).getLayoutInflater();
			v = vi.inflate(R.layout.new_record_list_item, null);
		}

		if (displayedRecords.get(position).isGroupHeader()) {

			v.findViewById(R.id.tv_text4).setVisibility(View.VISIBLE);
			v.findViewById(R.id.ll_record).setVisibility(View.GONE);

			((TextView) (v.findViewById(R.id.tv_text4))).setTypeface(boldTypeface);
			((TextView) (v.findViewById(R.id.tv_text4))).setText(displayedRecords
					.get(position).getTitle());

		} else {

			v.findViewById(R.id.tv_text4).setVisibility(View.GONE);
			v.findViewById(R.id.ll_record).setVisibility(View.VISIBLE);

			((TextView) (v.findViewById(R.id.textItem)))
					.setTypeface(regularTypeface);
			((TextView) (v.findViewById(R.id.tv_due_date)))
					.setTypeface(boldTypeface);
			((TextView) (v.findViewById(R.id.textItem)))
					.setText(displayedRecords.get(position).getTitle());

			v.findViewById(R.id.iv_logo)
					.setBackgroundResource(R.color.transparent_color);

			// The literal string "null" counts as no image, so the row falls back to initials.
			if (displayedRecords.get(position).getImage() == null
					|| displayedRecords.get(position).getImage()
							.equals("null")) {

				v.findViewById(R.id.iv_logo).clearAnimation();
				// Stops any download still running for this recycled view, so a late image for an
				// earlier row can't replace the initials.
				ImageLoader.getInstance().cancelDisplayTask((ImageView) (v.findViewById(R.id.iv_logo)));
				((ImageView) (v.findViewById(R.id.iv_logo))).setImageResource(0);
				v.findViewById(R.id.iv_logo)
						.setBackgroundResource(R.drawable.record_icon_default_bg);
				// Takes the first letter of the first two space-separated words. "Bank Account
				// Main" gives "BA" and "Email" gives "E". "Bank  Account" (two spaces) gives only
				// "B", because the second piece is empty.
				String shortName = displayedRecords.get(position).getTitle();

				// Initials of the first one or two words of the name
				String[] splitname = shortName.split(" ");
				shortName = "";
				// Loops twice when the title has more than one piece and once otherwise.
				for (int i = 0; i < (splitname.length > 1 ? 2 : 1); i++) {
					try {
						if (splitname[i] != null && splitname[i].length() > 0) {
							shortName = shortName
									+ splitname[i].charAt(0);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				v.findViewById(R.id.tv_rec_name)
						.setVisibility(View.VISIBLE);
				((TextView) (v.findViewById(R.id.tv_rec_name)))
						.setText(shortName);

			} else {
				v.findViewById(R.id.tv_rec_name)
						.setVisibility(View.GONE);

				// Only once load the image with animation, reuse the same image
				// resource
				String folder = "";
				String url = "";

				// A missing org id, or the string "null", means a personal image under user/.
				// Otherwise the image is under organization/<orgId>/. CDN icons skip the folder
				// logic and use the stored image value as the whole URL.
				if (displayedRecords.get(position).getOrgId() == null
						|| (displayedRecords.get(position).getOrgId() != null && displayedRecords
								.get(position).getOrgId().equals("null"))) {
					folder = "user/";
					if (displayedRecords.get(position).isCdnIcon()) {
						url = displayedRecords.get(position).getImage();
					} else {
						url = ApiConfig.imagesUrl + folder
								+ displayedRecords.get(position).getImage();
					}
				} else {
					folder = "organization/"
							+ displayedRecords.get(position).getOrgId()
							+ "/";
					if (displayedRecords.get(position).isCdnIcon()) {
						url = displayedRecords.get(position).getImage();
					} else {
						url = ApiConfig.imagesUrl + folder
								+ displayedRecords.get(position).getImage();
					}
				}

					v.findViewById(R.id.iv_logo).clearAnimation();
					
					// Stops the previous download on this recycled view before a new one starts or
					// the default background is set.
					ImageLoader.getInstance().cancelDisplayTask((ImageView) (v.findViewById(R.id.iv_logo)));
					// Downloading images is possible only with active session
					if (TeamsIDApplication.sessionActive) {
						ImageLoader.getInstance().displayImage(url,
								(ImageView) (v.findViewById(R.id.iv_logo)), imageOptions, imageListener);
					}
					else{
						((ImageView) (v.findViewById(R.id.iv_logo))).setImageResource(0);
						v.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_bg);
					}

				// The computed URL is stored as the view's tag even when no download was started.
				v.findViewById(R.id.iv_logo).setTag(url);

			}

			// Regular mode shows the badges and due date. Selection mode hides them and shows the
			// checkbox instead.
			if (!selectionMode) {
				// This is a regular mode, icons should be displayed and no
				// checkbox
				(v.findViewById(R.id.ll_right_layout))
						.setVisibility(View.VISIBLE);
				(v.findViewById(R.id.cb_check)).setVisibility(View.GONE);

				v.findViewById(R.id.iv_attachment)
						.setVisibility(displayedRecords.get(position)
								.hasAttachment() ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.iv_favorites)
						.setVisibility(displayedRecords.get(position)
								.isFavorite() ? View.VISIBLE : View.GONE);

				// Any exception while reading or formatting the reminder hides the due date rather
				// than failing the row.
				try {
					if (displayedRecords.get(position).getRemindAt() != null
							&& !displayedRecords.get(position).getRemindAt()
									.equals("null")) {

						// Expects yyyy-MM-dd, shown as MMM dd, yyyy, both in UTC. A parse failure
						// goes to the catch below, which hides the due date.
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Parsing and formatting in the same zone keeps the calendar day the same
						// whatever the device's time zone is.
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date dateNew = sdf.parse(displayedRecords
								.get(position).getRemindAt());
						SimpleDateFormat targetFormat = new SimpleDateFormat(
								"MMM dd, yyyy");
						targetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						((TextView) (v.findViewById(R.id.tv_due_date)))
								.setText(targetFormat.format(dateNew));
						(v.findViewById(R.id.tv_due_date))
								.setVisibility(View.VISIBLE);
					} else {
						(v.findViewById(R.id.tv_due_date))
								.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
					(v.findViewById(R.id.tv_due_date)).setVisibility(View.GONE);
				}
			} else {
				(v.findViewById(R.id.ll_right_layout)).setVisibility(View.GONE);
				(v.findViewById(R.id.cb_check)).setVisibility(View.VISIBLE);

				((CheckBox) (v.findViewById(R.id.cb_check)))
						.setOnCheckedChangeListener(null);

				// The listener was detached just above, so setChecked on a recycled view can't
				// fire the previous row's listener. Record ids must be numeric strings, or
				// parseInt throws.
				if (selectedIds.contains(Integer
						.parseInt(displayedRecords.get(position).getId()))) {
					((CheckBox) (v.findViewById(R.id.cb_check)))
							.setChecked(true);
				} else {
					((CheckBox) (v.findViewById(R.id.cb_check)))
							.setChecked(false);
				}

				((CheckBox) (v.findViewById(R.id.cb_check)))
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {

								// Toggles membership, so an id is never added twice.
								if (selectedIds
										.contains(Integer
												.parseInt(displayedRecords
														.get(position).getId()))) {
									// Boxing with Integer.valueOf makes this call remove(Object)
									// by value rather than remove(int) by index.
									selectedIds
											.remove(Integer
													.valueOf(Integer.parseInt(displayedRecords
															.get(position)
															.getId())));
								} else {
									selectedIds.add(Integer
											.parseInt(displayedRecords.get(
													position).getId()));
								}

								selectionCounter = 0;
								// Redraws every row so all checkboxes match selectedIds.
								RecordListAdapter.this.notifyDataSetChanged();

							}
						});

			}

		}

		return v;
	}

	/**
	 * Fades an image in over 500 ms only the first time its URL finishes loading in the process.
	 * Reloading the same URL shows it at once.
	 */
	public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

		public static final List<String> animatedUrls = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The static list only grows, adding one entry per distinct URL.
				boolean firstDisplay = !animatedUrls.contains(imageUri);
				if (firstDisplay) {
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					animatedUrls.add(imageUri);
				}
			}
		}
	}

}
