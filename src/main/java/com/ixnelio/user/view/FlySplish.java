/*
 * Swipeable pager of local drawable images with a row of dots underneath. setImages rebuilds pages
 * and dots together, so dot i always belongs to page i. The internal listener keeps the lit dot in
 * step with swipes. setPoinstPosition moves the pager from code, and selected lets a caller hear
 * each page change.
 */
package com.ixnelio.user.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixnelio.user.adapter.WorkersPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页:图片翻页,底部圆点
 */
public class FlySplish extends RelativeLayout {
    private ViewPager pager;
    private LinearLayout points;
    private List<ImageView> images = new ArrayList<>();

    public FlySplish(Context context) {
        this(context, null);
    }

    public FlySplish(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = dp(20);
        addView(points, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // No copy pages are used, so the page index is also the dot index.
                showPoint(position);
            }
        });
    }

    public void setImages(List<Integer> imgs) {
        // Clearing pages and dots first makes repeated calls replace the content instead of adding
        // to it.
        images.clear();
        points.removeAllViews();
        for (int i = 0; i < imgs.size(); i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(imgs.get(i));
            images.add(iv);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.setMargins(dp(4), 0, dp(4), 0);
            points.addView(new View(getContext()), lp);
        }
        pager.setAdapter(new WorkersPagerAdapter(images, null));
        // Lights the dot for whatever page the pager reports as current once the new adapter is
        // set.
        showPoint(pager.getCurrentItem());
    }

    public void setPoinstPosition(int position) {
        // When the page actually changes, onPageSelected also lights the dot. The direct call
        // covers a page that is already current, because no event fires then.
        pager.setCurrentItem(position);
        showPoint(position);
    }

    public void selected(final SelectListener listener) {
        // Each call adds one more listener and none is removed, so two calls report every change
        // twice.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.Selected(position);
            }
        });
    }

    private void showPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            GradientDrawable point = new GradientDrawable();
            point.setShape(GradientDrawable.OVAL);
            // The selected dot is green and the others grey; each dot gets a new drawable on every
            // change.
            point.setColor(Color.parseColor(i == position ? "#b6d66b" : "#a8a8a8"));
            points.getChildAt(i).setBackground(point);
        }
    }

    /**
     * Truncating dp-to-pixel conversion, so 8 dp at density 1.5 gives 12 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public interface SelectListener {
        void Selected(int position);
    }
}
