/*
 * Shows records grouped into sections, one row per record. `sectionsByGroup` maps each key to its
 * records, and `groupKeys` gives the order in which position lookups reach the groups. The base
 * `SectionedListAdapter` turns a flat list position into a group and child index and calls
 * `getChildView`. That method fills a row with the title, a remote logo or an initials badge, and
 * then either status icons and a due date or a check box. Neither constructor sets `groupKeys`,
 * `sectionsByGroup`, `iconIndexById`, `imageOptions` or the typefaces, so they must be assigned
 * before the list asks for counts or views. In check mode, ticking a box edits the shared
 * `checkedIds` list and refreshes every row.
 */
package com.branovik.splashidteams4.controllers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.teamsid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Sectioned adapter that lists records grouped by their section key.
 */
public class RecordListAdapter2 extends SectionedListAdapter {

	/** The group keys. */
	public ArrayList<String> groupKeys;

	/** The sections by group. */
	public TreeMap<String, ArrayList<Document>> sectionsByGroup;

	/** The context. */
	Context context;

	/** The icon counter. */
	public int iconCounter;

	/** The check mode. */
	boolean checkMode;

	/** The checked ids. */
	public ArrayList<Integer> checkedIds;

	/** The icon index by id. */
	HashMap<Integer, Integer> iconIndexById;

	/** The imageOptions. */
	DisplayImageOptions imageOptions;

	/** The title typeface. */
	Typeface titleTypeface;

	/** The regular typeface. */
	Typeface regularTypeface;

	/**
	 * Instantiates a new record list adapter2.
	 *
	 * @param context the context
	 */
	public RecordListAdapter2(Context context) {
		// Leaves `checkMode` false and `checkedIds` and `imageListener` null, so rows use the
		// normal layout and images load without the fade-in listener.
		this.context = context;
	}

	/** The imageListener. */
	private FadeInImageListener imageListener;
	
	/**
	 * Instantiates a new record list adapter2.
	 *
	 * @param context the context
	 * @param checkedIds the checked ids
	 * @param checkMode the check mode
	 * @param imageListener the image listener
	 */
	public RecordListAdapter2(Context context, ArrayList<Integer> checkedIds,
			boolean checkMode, final FadeInImageListener imageListener) {
		this.context = context;
		// The list is kept by reference, so the check-box listener's adds and removes land in the
		// caller's own list.
		this.checkedIds = checkedIds;
		this.checkMode = checkMode;
		this.imageListener = imageListener;
	}

	/**
	 * Checks whether the rows show check boxes.
	 *
	 * @return true, if in check mode
	 */
	public boolean isCheckMode() {
		return checkMode;
	}

	/**
	 * Gets the group count.
	 *
	 * @return the group count
	 */
	@Override
	public int getGroupCount() {
		// Counts map entries, while other methods reach groups through `groupKeys`. Every key in
		// `groupKeys` must therefore be in the map, and the two sizes must agree, or lookups
		// return a null group.
		return sectionsByGroup.size();
	}

	/**
	 * Gets the child count.
	 *
	 * @param groupPosition the group position
	 * @return the child count
	 */
	@Override
	public int getChildCount(int groupPosition) {
		// The base class caches this size per group until `notifyDataSetChanged` or
		// `notifyDataSetInvalidated` clears the caches.
		return sectionsByGroup.get(groupKeys.get(groupPosition)).size();
	}

	/**
	 * Gets the child.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @return the child
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// `getItem` in the base class passes through to this method, so list items carry no
		// object.
		return null;
	}

	/**
	 * Gets the child id.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @return the child id
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// `getItemId` passes through to this method, so every row reports id 0.
		return 0;
	}

	/**
	 * Gets the child view.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @param convertView the convert view
	 * @param parent the parent
	 * @return the child view
	 */
	@Override
	public View getChildView(final int groupPosition,
			final int childPosition, View convertView, ViewGroup parent) {
		// A recycled row keeps the previous record's state. Every visibility, text and background
		// below is therefore set in both branches of each choice.
		LinearLayout layout = (LinearLayout) convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(
					R.layout.record_list_item, null);
		}
		((TextView) layout.findViewById(R.id.textItem)).setTypeface(titleTypeface);
		((TextView) layout.findViewById(R.id.tv_due_date)).setTypeface(regularTypeface);
		((TextView) layout.findViewById(R.id.textItem1)).setTypeface(regularTypeface);
		
		// If `childPosition` is past the group's end, the record content is skipped and a recycled
		// view keeps its old content. The group label and divider below are still set.
		if (childPosition < sectionsByGroup.get(groupKeys.get(groupPosition)).size()) {
			// set record name
			((TextView) layout.findViewById(R.id.textItem)).setText(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getTitle());

            // Clears the coloured background left by an earlier initials badge before this row
            // picks an image or a new badge.
            layout.findViewById(R.id.iv_logo).setBackgroundResource(R.color.transparent_color);

            int iconId = Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId());

            // The literal string "null" counts as no image, as it does for `orgId` and `remindAt`
            // below.
            if (sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getImage() != null && !sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getImage().equals("null")){

                layout.findViewById(R.id.tv_rec_name).setVisibility(View.GONE);

                String folder = "";
                String url = "";

                // For example, `orgId` 42 with image "a.png" builds `imagesUrl` +
                // "organization/42/a.png". Without an org id, the path is `imagesUrl` +
                // "user/a.png".
                if (sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getOrgId() != null && (sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getOrgId() != null && !sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getOrgId().equals("null"))) {
                    folder = "organization/" + sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getOrgId() + "/";
                }else {
                    folder = "user/";
                }

                // CDN icons already hold a full URL and are used as they are.
                if (sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).isCdnIcon()){
                    url = sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getImage();
                }else {
                    url = ApiConfig.imagesUrl + folder + sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getImage();
                }

                // Stops any running fade and any pending load bound to this recycled `ImageView`,
                // so an earlier row's image cannot arrive in this row.
                layout.findViewById(R.id.iv_logo).clearAnimation();
                ImageLoader.getInstance().cancelDisplayTask(((ImageView) layout.findViewById(R.id.iv_logo)));
                ImageLoader.getInstance().displayImage(url, ((ImageView) layout.findViewById(R.id.iv_logo)), imageOptions, imageListener);
                layout.findViewById(R.id.iv_logo).setTag(url);

            }else {
                // The same cancel is needed here, or a late remote image could cover the initials
                // badge.
                layout.findViewById(R.id.iv_logo).clearAnimation();
                ImageLoader.getInstance().cancelDisplayTask(((ImageView) layout.findViewById(R.id.iv_logo)));
                ((ImageView)layout.findViewById(R.id.iv_logo)).setImageResource(0);
                // `iconIndexById` remembers the counter value first given to each record id, so a
                // record keeps the same one of four badge colours every time it is rebound. For
                // example, index 5 gives 5 % 4 = 1, which is `record_icon_default_1_bg`.
                int id = -1;
                if (iconIndexById.get(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId())) != null) {
                    id = iconIndexById.get(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition) ).get(childPosition).getId()));
                }
                if (id != -1){
                    if(id % 4 == 0){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_bg);
                    }else if(id % 4 == 1){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_1_bg);
                    }else if(id % 4 == 2){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_2_bg);
                    }else {
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_3_bg);
                    }
                }else {
                    // An unseen id takes the current counter and then advances it. The first four
                    // imageless records get colours 0, 1, 2 and 3, and the fifth wraps back to
                    // colour 0.
                    if(iconCounter % 4 == 0){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_bg);
                    }else if(iconCounter % 4 == 1){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_1_bg);
                    }else if(iconCounter % 4 == 2){
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_2_bg);
                    }else {
                        layout.findViewById(R.id.iv_logo).setBackgroundResource(R.drawable.record_icon_default_3_bg);
                    }
                    iconIndexById.put(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId()), iconCounter);
                    iconCounter++;
                }

                String name = "";
                // The initials take the first letter of the first word, plus the first letter of
                // the second word if there is more than one word. "Bank account" gives "Ba". "Bank
                // login" splits on single spaces into an empty second word, which the length check
                // skips, giving "B".
                String[] nameSplit = sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getTitle().split(" ");

                for (int i = 0; i < (nameSplit.length > 1 ? 2 : 1); i++){

                    try {
                        if (nameSplit[i] != null && nameSplit[i].length() > 0)
                            name = name + nameSplit[i].charAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                layout.findViewById(R.id.tv_rec_name).setVisibility(View.VISIBLE);
                ((TextView)layout.findViewById(R.id.tv_rec_name)).setText(name);


            }

            // Normal mode shows the right-hand status area and hides the check box.
            if (!checkMode) {
				layout.findViewById(R.id.ll_right_layout).setVisibility(View.VISIBLE);
				layout.findViewById(R.id.cb_check).setVisibility(View.GONE);

                // check attachment
                layout.findViewById(R.id.iv_attachment).setVisibility(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).hasAttachment() ? View.VISIBLE : View.GONE);

                // check favorites
                layout.findViewById(R.id.iv_favorites).setVisibility(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).isFavorite() ? View.VISIBLE : View.GONE);

                // A due date that fails to parse is logged, and the label is hidden.
                try {

                    // set due date
                    if(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getRemindAt() != null && !sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getRemindAt().equals("null")) {
                        // The stored due date is read as yyyy-MM-dd in UTC and shown in UTC in the
                        // "MMM dd, yyyy" pattern.
                        SimpleDateFormat dateFormatWeb = new SimpleDateFormat("yyyy-MM-dd");
                        // UTC on both sides keeps the stored calendar day. If the formatter used
                        // the device zone instead, a zone west of UTC would show the day before.
                        // `parse(String)` ignores any text after the date part.
                        dateFormatWeb.setTimeZone(TimeZone.getTimeZone("UTC"));

                        Date date = dateFormatWeb.parse(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getRemindAt());

                        SimpleDateFormat sdfDate = new SimpleDateFormat("MMM dd, yyyy");
                        sdfDate.setTimeZone(TimeZone.getTimeZone("UTC"));

                        ((TextView)layout.findViewById(R.id.tv_due_date)).setText(sdfDate.format(date));
                        layout.findViewById(R.id.tv_due_date).setVisibility(View.VISIBLE);
                    }else {
                        layout.findViewById(R.id.tv_due_date).setVisibility(View.GONE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    layout.findViewById(R.id.tv_due_date).setVisibility(View.GONE);
                }

            } else {
				// check mode
				layout.findViewById(R.id.ll_right_layout).setVisibility(View.GONE);
				// Check mode hides the status area and shows the check box.
				layout.findViewById(R.id.cb_check).setVisibility(View.VISIBLE);

				((CheckBox) layout.findViewById(R.id.cb_check))
						.setOnCheckedChangeListener(null);
				// The listener was cleared just above. Otherwise this `setChecked` would fire the
				// listener a recycled box still holds from another row and toggle that row's id.
				if (checkedIds.contains(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId())))
					((CheckBox) layout.findViewById(R.id.cb_check))
							.setChecked(true);
				else
					((CheckBox) layout.findViewById(R.id.cb_check))
							.setChecked(false);

				((CheckBox) layout.findViewById(R.id.cb_check))
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							// Toggles by membership rather than by `isChecked`: a present id is
							// removed and an absent one is added. The `(Integer)` cast selects
							// `remove(Object)`, not `remove(int index)`.
							@Override
							public void onCheckedChanged(
									CompoundButton buttonView,
									boolean isChecked) {
								if (checkedIds.contains(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId())))
									checkedIds.remove((Integer) Integer
											.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId()));
								else
									checkedIds.add(Integer.parseInt(sectionsByGroup.get(groupKeys.get(groupPosition)).get(childPosition).getId()));

								// Badge colours restart from 0 for ids not yet in `iconIndexById`,
								// while known ids keep their stored index.
								iconCounter = 0;

								// The base override clears its position and size caches before
								// telling the list to rebind every row.
								notifyDataSetChanged();
							}
						});
			}
		}

		((TextView) layout.findViewById(R.id.textItem1)).setText(""
				+ groupKeys.get(groupPosition));

		// group labels are shown only in grouping modes 0 and 4
		if(Document.groupingMode == 0 || Document.groupingMode == 4) {

			// `INVISIBLE` keeps the label's space, so text on later rows of the group lines up
			// with the first row.
			layout.findViewById(R.id.textItem1).setVisibility(
					childPosition == 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			layout.findViewById(R.id.textItem1).setVisibility(View.INVISIBLE);
		}

		if(childPosition == 0) {
			// The divider appears only on a group's first row, marking where each group starts.
			layout.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
		} else {
			layout.findViewById(R.id.view_divider).setVisibility(View.GONE);
		}


		return layout;
	}

	/**
	 * Builds the header for a group from `header_item` with the group key as its text. Outside
	 * grouping modes 0 and 4, the whole header is hidden with `GONE`.
	 */
	@Override
	public View getGroupView(int groupPosition, View convertView,
			ViewGroup parent) {
		LinearLayout layout = (LinearLayout) convertView;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.header_item,
					null);
		}
		((TextView) layout.findViewById(R.id.textItem)).setText(""
				+ groupKeys.get(groupPosition));
		((TextView) layout.findViewById(R.id.textItem)).setTypeface(regularTypeface);

		// group labels are shown only in grouping modes 0 and 4
		if(Document.groupingMode == 0 || Document.groupingMode == 4) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
		return layout;
	}

	/**
	 * Image loading listener that fades in each image the first time
	 * its URI finishes loading.
	 */
	public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
		
		/** The URIs that have already been shown. */
		public static final List<String> loadedUrls = Collections
				.synchronizedList(new LinkedList<String>());
		
		/* Called when an image has finished loading. */
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// `loadedUrls` is static, so it is shared by every listener instance. Nothing here
			// removes entries, and `contains` scans the whole list.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !loadedUrls.contains(imageUri);
				if (firstDisplay) {
					// Only the first completed load of a URI fades in over 500 ms. Later loads of
					// the same URI, such as rebinding while scrolling, appear at once.
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
					loadedUrls.add(imageUri);
				}
			}
		}
	}
}
