/*
 * Shows three guide images in a pager that advances itself every PAGE_TIME milliseconds. The
 * nextPage Runnable reposts itself on a single Handler. Both that timer and the start button end
 * in startLoginActivity, which cancels any pending post, saves the seen flag and the version name,
 * and leaves. A page listener shows the start button when the last page is selected and hides it
 * otherwise.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;
import com.pelnotro.mirrorScope.utils.MyPreference;

/**
 * 引导页：首次打开或升级后展示，最后一页进入登录
 */
public class GuideActivity extends ABaseActivity implements View.OnClickListener {

    /**
     * Drawable ids in display order. Their count sets both the pager's page count and the point
     * where the timer stops.
     */
    private static final int[] GUIDE_PAGES = {R.drawable.guide_page_1, R.drawable.guide_page_2, R.drawable.guide_page_3};

    // 每页停留的时间，最后一页之后进入登录
    private static final long PAGE_TIME = 2000;

    private ViewPager activity_guide_viewpager;
    private Button activity_guide_start_bt;
    private final Handler handler = new Handler();
    /**
     * Starts from the pager's current item, so a manual swipe is respected. With three pages and
     * no swiping: after 2 s page 1 shows, after 4 s page 2 shows, and after 6 s next is 3, which
     * is not below 3, so login opens.
     */
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int next = activity_guide_viewpager.getCurrentItem() + 1;
            if (next < GUIDE_PAGES.length) {
                activity_guide_viewpager.setCurrentItem(next);
                // Reposting keeps the chain alive. Only removeCallbacks in startLoginActivity ends
                // it.
                handler.postDelayed(this, PAGE_TIME);
            } else {
                startLoginActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);

        activity_guide_viewpager = (ViewPager) findViewById(R.id.activity_guide_viewpager);
        activity_guide_start_bt = (Button) findViewById(R.id.activity_guide_start_bt);
        activity_guide_start_bt.setOnClickListener(this);
        activity_guide_viewpager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return GUIDE_PAGES.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(GuideActivity.this);
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                page.setImageResource(GUIDE_PAGES[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // 最后一页才显示进入按钮
        activity_guide_viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With three pages only position 2 shows the button.
                activity_guide_start_bt.setVisibility(position == GUIDE_PAGES.length - 1 ? View.VISIBLE : View.GONE);
            }
        });
        // Starts the timer. The first advance comes one PAGE_TIME after creation.
        handler.postDelayed(nextPage, PAGE_TIME);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_guide_start_bt) {
            startLoginActivity();
        }
    }

    /**
     * 记下已看过引导和当前版本，进入登录
     */
    private void startLoginActivity() {
        // Drops a pending advance. Without this, a tap on the last page could let the timer call
        // this method a second time after finish.
        handler.removeCallbacks(nextPage);
        MyPreference.getInstance(this).setIsFirst(false);
        try {
            // Looks up this app's own package. If that fails, the version is not saved but login
            // still opens.
            MyPreference.getInstance(this).setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing keeps the guide out of the back stack behind login.
        finish();
    }
}
