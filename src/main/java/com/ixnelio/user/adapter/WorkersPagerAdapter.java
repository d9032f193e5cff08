/*
 * Pages a fixed list of ready-made image views through a ViewPager. Each page object is the image
 * view itself: it is added to the container when the page is created and removed when the page is
 * dropped.
 */
package com.ixnelio.user.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * 图片翻页的adapter(工种、引导页、轮播图),标题给PagerSlidingTabStrip做tab
 */
public class WorkersPagerAdapter extends PagerAdapter {
    private List<ImageView> images;
    private List<String> titles;

    public WorkersPagerAdapter(List<ImageView> images, List<String> titles) {
        this.images = images;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page objects are the views themselves, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(images.get(position));
        return images.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the same index as the images, so the list must have an entry for every page
        // whose title is asked for.
        return titles.get(position);
    }
}
