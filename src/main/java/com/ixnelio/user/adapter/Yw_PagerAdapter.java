/*
 * Gives a ViewPager a fixed list of fragments by position, and its page count is the size of that
 * list.
 */
package com.ixnelio.user.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * viewpager的adapter
 */
public class Yw_PagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> lv;

    public Yw_PagerAdapter(FragmentManager fm, List<Fragment> lv) {
        super(fm);
        this.lv = lv;
    }

    @Override
    public Fragment getItem(int position) {
        return lv.get(position);
    }

    @Override
    public int getCount() {
        return lv.size();
    }
}
