/*
 * setImagesUrl builds the pages and dots, loading each URL with Picasso, and starts a five-second
 * Handler loop that advances one page at a time. Two jobs share the internal page listener: it
 * lights the dot for the real image, and once scrolling settles on an edge copy it jumps to the
 * matching real page without animation. That jump is what makes swiping look endless. stopAutoPlay
 * or a new setImagesUrl call ends the loop.
 */
package com.ixnelio.user.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixnelio.user.adapter.WorkersPagerAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页轮播图:n张图放在第1~n页,第0页是最后一张,第n+1页是第一张,停下时跳回对应的页;
 * 翻页监听收到的就是这些页码。
 */
public class FlyBanner extends RelativeLayout {
    private ViewPager pager;
    private LinearLayout points;
    private List<ImageView> images = new ArrayList<>();
    /**
     * Number of real images; the pager holds count + 2 pages.
     */
    private int count;
    private Handler handler = new Handler();
    private Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            // If the timer fires while still on the copy of the first image (count + 1), it first
            // moves silently to real page 1, so the step below lands on page 2 rather than past
            // the last page.
            if (pager.getCurrentItem() == count + 1) {
                pager.setCurrentItem(1, false);
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            // Reposts itself, so only removeCallbacks stops the cycle.
            handler.postDelayed(this, 5000);
        }
    };

    public FlyBanner(Context context) {
        this(context, null);
    }

    public FlyBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        points = new LinearLayout(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        lp.bottomMargin = dp(10);
        addView(points, lp);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With count 3, page 0 maps to dot (0-1+3)%3 = 2, page 1 to dot 0 and page 4 to
                // dot 0.
                showPoint((position - 1 + count) % count);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The swap waits for the idle state so the user does not see it. With count 3,
                // settling on page 4 moves to page 1, and settling on page 0 moves to page 3.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (pager.getCurrentItem() == count + 1) {
                        pager.setCurrentItem(1, false);
                    } else if (pager.getCurrentItem() == 0) {
                        pager.setCurrentItem(count, false);
                    }
                }
            }
        });
    }

    public void setImagesUrl(List<String> urls) {
        // Removing a pending run first stops repeated calls from stacking two play loops.
        handler.removeCallbacks(autoPlay);
        count = urls.size();
        images.clear();
        points.removeAllViews();
        for (int i = 0; i < count + 2; i++) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Page i loads URL (i-1+count)%count, so 3 URLs give pages 0..4 the URLs 2,0,1,2,0.
            // The list must not be empty, or this modulo divides by zero.
            Picasso.with(getContext()).load(urls.get((i - 1 + count) % count)).into(iv);
            images.add(iv);
        }
        for (int i = 0; i < count; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(8), dp(8));
            lp.setMargins(dp(4), 0, dp(4), 0);
            points.addView(new View(getContext()), lp);
        }
        pager.setAdapter(new WorkersPagerAdapter(images, null));
        pager.setCurrentItem(1, false);
        showPoint(0);
        // The first advance comes five seconds after the images are set.
        handler.postDelayed(autoPlay, 5000);
    }

    public void flyBannerPageChangeListener(AddPager_FlyBannerListener listener) {
        // Adds a listener next to the internal one rather than replacing it; each call registers
        // one more listener.
        pager.addOnPageChangeListener(listener);
    }

    public void stopAutoPlay() {
        handler.removeCallbacks(autoPlay);
    }

    private void showPoint(int position) {
        for (int i = 0; i < points.getChildCount(); i++) {
            GradientDrawable point = new GradientDrawable();
            point.setShape(GradientDrawable.OVAL);
            // Gives every dot a new oval drawable on each change: white for the selected one and
            // grey for the rest.
            point.setColor(i == position ? Color.WHITE : Color.parseColor("#a8a8a8"));
            points.getChildAt(i).setBackground(point);
        }
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, so 10 dp at density 2.75 becomes 27 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    public interface AddPager_FlyBannerListener extends ViewPager.OnPageChangeListener {
    }
}
