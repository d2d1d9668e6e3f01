/*
 * Draws a row of page dots for a ViewPager. setViewPager records the current page and listens for
 * page selections. onMeasure sizes the view from the adapter's page count, and onDraw centres the
 * dots and colours the current one. The count is read from the adapter on every measure and draw,
 * so with no pager or no adapter it is zero and no dot is drawn.
 */
package com.pelnotro.mirrorScope.view.indicatorview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.pelnotro.mirrorScope.R;

/**
 * Page dots under a ViewPager: one dot per page, the current page's dot highlighted.
 */
public class IndicatorView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float gap;
    private ViewPager viewPager;
    private int current;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.view_indicator_radius);
        gap = getResources().getDimension(R.dimen.view_indicator_gap);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                invalidate();
            }
        });
        // A new pager can bring a different page count, so the size is measured again before
        // redrawing.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // The content is count diameters plus one gap fewer than dots; for example 3 dots, radius
        // 4 and gap 6 give 24 + 12 = 36, plus padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * gap);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        float total = count * 2 * radius + Math.max(0, count - 1) * gap;
        // Starts at the first dot's centre so the row sits centred in the view; each step moves
        // one diameter plus a gap.
        float x = (getWidth() - total) / 2 + radius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(getResources().getColor(i == current ? R.color.view_indicator_selected : R.color.view_indicator_normal));
            canvas.drawCircle(x, y, radius, paint);
            x += 2 * radius + gap;
        }
    }
}
