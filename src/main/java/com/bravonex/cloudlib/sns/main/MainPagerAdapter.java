/*
 * Serves a list of page fragments to a ViewPager by position. Item ids combine each fragment's
 * hashCode with its position. getItemPosition reports a page as removed only when its hash is in
 * destroyedIds, consuming that entry.
 */
package com.bravonex.cloudlib.sns.main;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainPagerAdapter extends FragmentPagerAdapter {

	private final Set<Integer> destroyedIds = new HashSet<>();
	private List<MainBaseFragment> fragments;

	public MainPagerAdapter(FragmentManager fm, List<MainBaseFragment> data) {
		super(fm);
		this.fragments = data;
	}

	public MainBaseFragment getFragment(int position) {
		// Returns null when the list is null or the position is at or past its end.
		return fragments != null && fragments.size() > position ? fragments.get(position) : null;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return getFragment(position);
	}

	@Override
	public long getItemId(int position) {
		Fragment f = getFragment(position);
		// The int hash is widened to long and OR-ed with the position: a hash of 8 at position 3
		// gives 11.
		return f != null ? f.hashCode() | position : super.getItemId(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// remove returns true only if the hash was present, so POSITION_NONE is reported once per
		// entry.
		if (destroyedIds.remove(object.hashCode())) {
			return POSITION_NONE;
		} else {
			return POSITION_UNCHANGED;
		}
	}
}
