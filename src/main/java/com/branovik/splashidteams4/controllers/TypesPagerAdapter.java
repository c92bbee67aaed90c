/*
 * Feeds a two-page pager whose pages are CustomTypesFragment instances created with index 0 or 1
 * and titled "MY TYPES" and "SHARED WITH ME". It keeps public references to both fragments.
 * getItem sets them whenever it creates a page, and instantiateItem sets them only while they are
 * still null, which covers fragments the manager hands back without calling getItem.
 */
package com.branovik.splashidteams4.controllers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.branovik.splashidteams4.screens.CustomTypesFragment;

public class TypesPagerAdapter extends FragmentPagerAdapter {

	Context context = null;
	public CustomTypesFragment firstFragment = null;
	public CustomTypesFragment secondFragment = null;

	public TypesPagerAdapter(FragmentManager fragmentManager, Context context) {
		super(fragmentManager);

		this.context = context;

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment createdFragment = (Fragment) super
				.instantiateItem(container, position);

		if (createdFragment != null) {

			// check if it's our fragment
			if (createdFragment instanceof CustomTypesFragment) {
				// A field that is already set is not overwritten.
				if (position == 0 && firstFragment == null) {
					firstFragment = (CustomTypesFragment) createdFragment;
				} else if (position == 1 && secondFragment == null) {
					secondFragment = (CustomTypesFragment) createdFragment;
				}
			}

		}

		return createdFragment;
	}

	@Override
	public Fragment getItem(int position) {

		switch (position) {

		case 0: {
			firstFragment = CustomTypesFragment
					.newInstance(0);
			return firstFragment;
		}
		case 1: {
			secondFragment = CustomTypesFragment
					.newInstance(1);
			return secondFragment;
		}

		// getCount keeps the pager to positions 0 and 1, so this case is not reached through the
		// pager.
		default:
			return null;
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);

	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Every position other than 0 gets the second title.
		if (position == 0) {
			return "MY TYPES";
		} else {
			return "SHARED WITH ME";
		}

	}

}
