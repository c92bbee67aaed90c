package com.branovik.splashidteams4.controllers;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A ListAdapter that manages a ListView having sections of data,
 * with optional section headers.
 */
public abstract class SectionedListAdapter extends BaseAdapter implements
		PinnedHeaderListView.SectionHeaderAdapter {

	/** The group for position cache. */
	private SparseArray<Integer> groupForPositionCache;
	
	/** The child position cache. */
	private SparseArray<Integer> childPositionCache;
	
	/** The group size cache. */
	private SparseArray<Integer> groupSizeCache;

	/** The cached count. */
	private int cachedCount;
	
	/** The cached group count. */
	private int cachedGroupCount;

	/** The group view type. */
	private static int groupViewType = 0;
	
	/** The child view type. */
	private static int childViewType = 0;

	/**
	 * Instantiates a new sectioned list adapter.
	 */
	protected SectionedListAdapter() {
		// A value of -1 in the counts means not computed yet. All three caches are keyed by flat
		// position or group index.
		groupForPositionCache = new SparseArray<Integer>();
		childPositionCache = new SparseArray<Integer>();
		groupSizeCache = new SparseArray<Integer>();
		cachedCount = -1;
		cachedGroupCount = -1;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		// Counts and positions are derived from the subclass's data, so every cache must be
		// dropped whenever that data changes; otherwise stale sizes would be used.
		groupForPositionCache.clear();
		childPositionCache.clear();
		groupSizeCache.clear();
		cachedCount = -1;
		cachedGroupCount = -1;
		super.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetInvalidated()
	 */
	@Override
	public void notifyDataSetInvalidated() {
		groupForPositionCache.clear();
		childPositionCache.clear();
		groupSizeCache.clear();
		cachedCount = -1;
		cachedGroupCount = -1;
		super.notifyDataSetInvalidated();
	}

	/**
	 * Gets the count.
	 *
	 * @return the count
	 */
	@Override
	public final int getCount() {
		// The flat count is the sum of group sizes, with no rows added for headers. Sizes 3, 0 and
		// 2 give 5.
		if (cachedCount >= 0)
			return cachedCount;
		int count = 0;
		int numGroups = getCachedGroupCount();
		for (int i = 0; i < numGroups; ++i) {
			count += (getGroupSize(i));
		}
		cachedCount = count;
		return count;
	}

	/**
	 * Gets the item.
	 *
	 * @param i the i
	 * @return the item
	 */
	@Override
	public final Object getItem(int i) {
		int groupPos = getGroupForPosition(i);
		return getChild(groupPos, getChildPosition(i));
	}

	/**
	 * Gets the item id.
	 *
	 * @param i the i
	 * @return the item id
	 */
	@Override
	public final long getItemId(int i) {
		int groupPos = getGroupForPosition(i);
		return getChildId(groupPos, getChildPosition(i));
	}

	/**
	 * Gets the view.
	 *
	 * @param i the i
	 * @param view the view
	 * @param viewgroup the viewgroup
	 * @return the view
	 */
	@Override
	public final View getView(int i, View view, ViewGroup viewgroup) {
		int groupPos = getGroupForPosition(i);
		int childPos = getChildPosition(i);
		return getChildView(groupPos, childPos, view, viewgroup);
	}

	/**
	 * Gets the item view type.
	 *
	 * @param i the i
	 * @return the item view type
	 */
	@Override
	public final int getItemViewType(int i) {
		if (isHeaderPosition(i)) {
			int groupPos = getGroupForPosition(i);
			// Header types are offset by getChildTypeCount(). With the defaults, children get type
			// 0 and headers get 1, both below getViewTypeCount() = 2.
			return getChildTypeCount() + getGroupType(groupPos);
		}

		int groupPos = getGroupForPosition(i);
		int childPos = getChildPosition(i);
		return getChildType(groupPos, childPos);
	}

	/**
	 * Gets the view type count.
	 *
	 * @return the view type count
	 */
	@Override
	public final int getViewTypeCount() {
		// Android requires every value from getItemViewType to lie in 0 up to this count minus
		// one.
		return getGroupTypeCount() + getChildTypeCount();
	}

	/**
	 * Gets the group type count.
	 *
	 * @return the group type count
	 */
	public int getGroupTypeCount() {
		return 1;
	}

	/**
	 * Gets the child type count.
	 *
	 * @return the child type count
	 */
	public int getChildTypeCount() {
		return 1;
	}

	/**
	 * Gets the group for position.
	 *
	 * @param position the position
	 * @return the group for position
	 */
	@Override
	public final int getGroupForPosition(int position) {
		Integer cached;
		if ((cached = groupForPositionCache.get(position)) != null) {
			return cached;
		}

		// This walks cumulative group sizes until they pass position. With sizes 3, 0 and 2,
		// position 4 sees totals 3, 3 and 5, so it returns group 2. Positions past the last group
		// map to group 0.
		int count = 0;
		int numGroups = getCachedGroupCount();
		for (int i = 0; i < numGroups; ++i) {
			count += (getGroupSize(i));
			if (count > position)
				return i;
		}
		return 0;
	}

	/**
	 * Gets the child position.
	 *
	 * @param position the position
	 * @return the child position
	 */
	public int getChildPosition(int position) {
		Integer cached;
		if ((cached = childPositionCache.get(position)) != null) {
			return cached;
		}
		// The child index is position minus the sizes of earlier groups. With sizes 3, 0 and 2,
		// position 4 gives 4 - 3 - 0 = 1.
		int group = getGroupForPosition(position);
		int count = 0;
		for (int i = 0; i < group; ++i) {
			count += (getGroupSize(i));
		}
		return position - count;
	}

	/**
	 * Checks if is header position.
	 *
	 * @param position the position
	 * @return true, if is header position
	 */
	@Override
	public final boolean isHeaderPosition(int position) {
		// Headers take no row of their own: getCount and the position lookups count children
		// only, and PinnedHeaderListView draws the group's header over the list. So no position
		// is a header.
		return false;
	}

	/**
	 * Gets the group type.
	 *
	 * @param groupPosition the group position
	 * @return the group type
	 */
	@Override
	public int getGroupType(int groupPosition) {
		return groupViewType;
	}

	/**
	 * Gets the child type.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @return the child type
	 */
	public int getChildType(int groupPosition, int childPosition) {
		return childViewType;
	}

	/**
	 * Gets the group count.
	 *
	 * @return the group count
	 */
	public abstract int getGroupCount();

	/**
	 * Gets the group size.
	 *
	 * @param groupPosition the group position
	 * @return the group size
	 */
	private int getGroupSize(int groupPosition) {
		// A size is cached per group until the next notify call, so data changed without a notify
		// is not seen here.
		Integer cached;
		if ((cached = groupSizeCache.get(groupPosition)) != null) {
			return cached;
		}
		int size = getChildCount(groupPosition);
		groupSizeCache.put(groupPosition, size);
		return size;
	}

	/**
	 * Gets the child count.
	 *
	 * @param groupPosition the group position
	 * @return the child count
	 */
	public abstract int getChildCount(int groupPosition);

	/**
	 * Gets the child.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @return the child
	 */
	public abstract Object getChild(int groupPosition, int childPosition);

	/**
	 * Gets the child id.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @return the child id
	 */
	public abstract long getChildId(int groupPosition, int childPosition);

	/**
	 * Gets the child view.
	 *
	 * @param groupPosition the group position
	 * @param childPosition the child position
	 * @param convertView the convert view
	 * @param parent the parent
	 * @return the child view
	 */
	public abstract View getChildView(int groupPosition, int childPosition,
			View convertView, ViewGroup parent);

	/**
	 * Gets the cached group count.
	 *
	 * @return the cached group count
	 */
	private int getCachedGroupCount() {
		// The group count is cached the same way and is refreshed only after notifyDataSetChanged
		// or notifyDataSetInvalidated.
		if (cachedGroupCount >= 0)
			return cachedGroupCount;
		cachedGroupCount = getGroupCount();
		return cachedGroupCount;
	}

}
