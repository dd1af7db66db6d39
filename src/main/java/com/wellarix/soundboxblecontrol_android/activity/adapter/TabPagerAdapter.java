/*
 * Serves a fixed list of fragments as pager pages, taking each tab title from the same index in a
 * second list. The titles list needs an entry for every fragment, or getPageTitle fails for the
 * extra positions.
 */
package com.wellarix.soundboxblecontrol_android.activity.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Both lists are stored by reference, so changes the caller makes to them show through here.
	 */
	private List<Fragment> fragments = null;
	private List<String> titles = null;
	public TabPagerAdapter(FragmentManager fm, List<String> titles, List<Fragment> fragments) {
		super(fm);
		this.titles = titles;
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * 此方法用来显示tab上的名字
	 */
	@Override
	public CharSequence getPageTitle(int position) {

		return titles.get(position);
	}
}
