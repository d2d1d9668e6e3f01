/*
 * Full-screen image viewer. It reads a path list and a selected path from the intent extras,
 * registers itself with MirrorApplication, and shows one ImageView per page in a ViewPager. Each
 * page loads its image through the shared ImageLoader with the medical-cover options. The pager
 * opens on the selected path, or on the first page when that path is missing.
 */
package com.pelnotro.mirrorScope.camera;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

import java.util.ArrayList;

/**
 * 全屏浏览图片：左右滑动翻看pathList（file://或http地址），从selectPath开始
 */
public class AlbumItemAtyForJs extends ABaseActivity {

    private ViewPager viewPager;
    private ArrayList<String> pathList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_item);
        MirrorApplication.getInstance().addActivity(this);

        // Starts as an empty list, so the adapter has something to count when no extras were
        // passed.
        pathList = new ArrayList<String>();
        String selectPath = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pathList = bundle.getStringArrayList("pathList");
            selectPath = bundle.getString("selectPath");
        }

        viewPager = (ViewPager) findViewById(R.id.activity_album_item_viewpager);
        viewPager.setAdapter(new AlbumPagerAdapter());
        // indexOf gives -1 when selectPath is null or not in the list, and max turns that into
        // page 0.
        viewPager.setCurrentItem(Math.max(0, pathList.indexOf(selectPath)));
    }

    // 每页一张图片，由图片加载器显示
    private class AlbumPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pathList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(AlbumItemAtyForJs.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageLoader.getInstance().displayImage(pathList.get(position), imageView, MirrorApplication.medicalCoverOptions);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the page's view lets the pager build it again later through
            // instantiateItem.
            container.removeView((View) object);
        }
    }
}
