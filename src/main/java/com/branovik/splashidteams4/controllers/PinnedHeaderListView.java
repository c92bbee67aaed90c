/*
 * Draws a copy of the current group's header over the top rows after the list has drawn, taking
 * group lookups and header views from an adapter that also implements SectionHeaderAdapter.
 * setAdapter caches that cast and resets the reused header. On every frame dispatchDraw finds the
 * group of the first visible row and asks the adapter for its header view. It measures that view
 * to the list's inner width and shifts it up while the next group's first row is scrolling in.
 */
package com.branovik.splashidteams4.controllers;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView over grouped rows that keeps the header of the group at the top drawn over the
 * first row. The next group's first row pushes it up as it scrolls in.
 */
public class PinnedHeaderListView extends ListView {

	/**
	 * What the list needs from its adapter to draw the pinned header.
	 */
	public interface SectionHeaderAdapter {
		/**
		 * Maps an adapter position to its group index; dispatchDraw compares the groups of the
		 * first two visible rows to find a boundary.
		 */
		int getGroupForPosition(int position);

		boolean isHeaderPosition(int position);

		/**
		 * The cached header is handed back as convertView only while this value matches the
		 * previous draw's.
		 */
		int getGroupType(int groupPosition);

		View getGroupView(int groupPosition, View convertView, ViewGroup parent);
	}

	/**
	 * Null when the adapter lacks SectionHeaderAdapter, which turns pinning off in dispatchDraw.
	 */
	SectionHeaderAdapter headerAdapter;
	View header;
	/**
	 * Starts at -1 with header null, so the first draw asks for a fresh header view.
	 */
	int headerType = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		headerAdapter = adapter instanceof SectionHeaderAdapter ? (SectionHeaderAdapter) adapter : null;
		// Dropping the cached view keeps a view built by the old adapter from being offered to the
		// new one as convertView.
		header = null;
		headerType = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The rows draw first, so the header paints over them.
		super.dispatchDraw(canvas);
		// Subtracting the ListView's own header views gives an adapter position; a negative value
		// means such a view is at the top, and nothing is pinned.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (headerAdapter == null || getChildCount() == 0 || first < 0
				|| first >= ((ListAdapter) headerAdapter).getCount())
			return;

		int group = headerAdapter.getGroupForPosition(first);
		int type = headerAdapter.getGroupType(group);
		// getGroupView may return the same view or a new one, so the field is replaced on every
		// frame.
		header = headerAdapter.getGroupView(group, type == headerType ? header : null, this);
		headerType = type;
		if (header == null || header.getVisibility() != View.VISIBLE)
			return;

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Laid out at the origin; the canvas translation below places it on screen.
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

		// The first row of the next group pushes the header up.
		int offset = 0;
		// Example: a 40 px header and a second row whose top is at 25 give min(0, 25 - 40) = -15,
		// so the header is drawn 15 px higher; a top at 60 gives 0.
		if (getChildCount() > 1 && first + 1 < ((ListAdapter) headerAdapter).getCount()
				&& headerAdapter.getGroupForPosition(first + 1) != group)
			offset = Math.min(0, getChildAt(1).getTop() - header.getMeasuredHeight());

		// Save and restore keep the translation and clip from affecting later drawing; the clip
		// keeps the header within its measured height.
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), offset);
		canvas.clipRect(0, 0, width, header.getMeasuredHeight());
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
