/*
 * Flows the visible children left to right in rows and starts a new row when the next child would
 * pass the inner width, leaving SPACING pixels between neighbours and between rows. onMeasure and
 * onLayout repeat the same wrapping walk, so children land where the measured size allowed for
 * them. GONE children take no room.
 */
package com.branovik.splashidteams4.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child does not fit
 * (the record's tag chips).
 */
public class RowLayout extends ViewGroup {
	/**
	 * A gap in raw pixels, not scaled for screen density.
	 */
	static final int SPACING = 8;

	public RowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width bound nothing wraps, and every child stays on one row.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, width = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// Example: with maxWidth 100 and children 60 and 50 wide, x is 68 after the first; 68
			// + 50 > 100, so the second starts a new row. The x > 0 test puts a child wider than
			// the row alone on its own row.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
				x = 0;
				y += rowHeight + SPACING;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth() + SPACING;
			// x - SPACING leaves out the gap after the last child of the row.
			width = Math.max(width, x - SPACING);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// resolveSize clamps the content size to an AT_MOST or EXACTLY spec.
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The wrapping width comes from the final bounds and must match the measured width, or
		// rows could break differently than in onMeasure.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + SPACING;
				rowHeight = 0;
			}
			child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
			x += w + SPACING;
			rowHeight = Math.max(rowHeight, h);
		}
	}
}
