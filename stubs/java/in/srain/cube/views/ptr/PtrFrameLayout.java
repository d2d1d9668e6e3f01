// Stand-in for ultra-ptr's PtrFrameLayout (with a fork's load-more): pull the one content child down to refresh, up to load more.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Holds the content view declared in XML plus a header and a footer made here. A drag that
 * starts while the handler allows it moves the content by the finger's distance / resistance;
 * released past the header height x ratio it starts a refresh (down) or a load-more (up).
 * No animation: the header and footer open and close at once.
 */
public class PtrFrameLayout extends ViewGroup {

    /**
     * The header and footer height is fixed at 50dp here, whereas ultra-ptr takes the header
     * height from the measured header view.
     */
    private static final int HEADER_HEIGHT_DP = 50;

    // the gesture in progress
    private static final int GESTURE_NONE = 0;
    private static final int GESTURE_PULL_DOWN = 1;
    private static final int GESTURE_PULL_UP = 2;
    private static final int GESTURE_PASS = 3;
    private static final int GESTURE_DONE = 4;

    private static final int STATUS_IDLE = 0;
    private static final int STATUS_REFRESHING = 1;
    private static final int STATUS_LOADING = 2;

    protected final TextView mHeaderView;
    protected final TextView mFooterView;
    private View mContent;
    private PtrHandler mPtrHandler;

    private final int mHeaderHeight;
    private final int mTouchSlop;
    private float mResistance = 1.7f;
    private float mRatioOfHeaderHeightToRefresh = 1.2f;
    private boolean mPullToRefresh = false;
    private boolean mKeepHeaderWhenRefresh = true;

    // >0: content moved down, header shown; <0: moved up, footer shown
    private int mOffset;
    private int mGesture = GESTURE_NONE;
    private int mStatus = STATUS_IDLE;
    private float mDownY;
    // finger distance from the down point at the last move
    private float mLastDy;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeaderHeight = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header is a plain text label built here, while ultra-ptr's PtrFrameLayout has no
        // header of its own and PtrClassicFrameLayout adds its default header view with an arrow
        // and a progress bar.
        mHeaderView = makeBar(context, "下拉刷新");
        mFooterView = makeBar(context, "加载中...");
    }

    private static TextView makeBar(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(0xff666666);
        view.setText(text);
        view.setVisibility(GONE);
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With no child, no content is kept here and every touch simply passes on, unlike
        // ultra-ptr, which puts in a text view saying the content is empty. Extra children are not
        // refused here either, while ultra-ptr throws when it holds more than two.
        if (getChildCount() > 0) {
            mContent = getChildAt(0);
        }
        addView(mHeaderView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
        addView(mFooterView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        mPtrHandler = ptrHandler;
    }

    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        mRatioOfHeaderHeightToRefresh = ratio;
    }

    // Nothing is animated here, so the closing durations are taken and not used.
    public void setDurationToClose(int duration) {
    }

    public void setDurationToCloseHeader(int duration) {
    }

    /** True: the refresh starts as soon as the distance is reached; false: when the finger is lifted. */
    public void setPullToRefresh(boolean pullToRefresh) {
        mPullToRefresh = pullToRefresh;
    }

    /** True: the header stays open while refreshing. */
    public void setKeepHeaderWhenRefresh(boolean keepOrNot) {
        mKeepHeaderWhenRefresh = keepOrNot;
    }

    /** True from the start of a refresh or load-more until refreshComplete(). */
    public boolean isRefreshing() {
        return mStatus != STATUS_IDLE;
    }

    /** Opens the header and calls onRefreshBegin on a later pass of the main thread. */
    public void autoRefresh() {
        if (mStatus != STATUS_IDLE) {
            return;
        }
        showRefreshing();
        post(new Runnable() {
            @Override
            public void run() {
                if (mStatus == STATUS_REFRESHING && mPtrHandler != null) {
                    mPtrHandler.onRefreshBegin(PtrFrameLayout.this);
                }
            }
        });
    }

    /** Ends a refresh or a load-more and closes the header or footer. */
    public void refreshComplete() {
        if (mStatus == STATUS_REFRESHING) {
            onRefreshDone();
        }
        mStatus = STATUS_IDLE;
        setHeaderText("下拉刷新");
        setOffset(0);
    }

    /** Called when a refresh (not a load-more) ends. */
    protected void onRefreshDone() {
    }

    protected void setHeaderText(String text) {
        mHeaderView.setText(text);
    }

    private void showRefreshing() {
        mStatus = STATUS_REFRESHING;
        setHeaderText("正在刷新...");
        setOffset(mKeepHeaderWhenRefresh ? mHeaderHeight : 0);
    }

    private void startRefresh() {
        showRefreshing();
        mPtrHandler.onRefreshBegin(this);
    }

    private void startLoadMore() {
        mStatus = STATUS_LOADING;
        setOffset(-mHeaderHeight);
        ((PtrHandler2) mPtrHandler).onLoadMoreBegin(this);
    }

    private void setOffset(int offset) {
        mOffset = offset;
        mHeaderView.setVisibility(offset > 0 ? VISIBLE : GONE);
        mFooterView.setVisibility(offset < 0 ? VISIBLE : GONE);
        requestLayout();
    }

    private float refreshDistance() {
        return mHeaderHeight * mRatioOfHeaderHeightToRefresh;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mContent == null || mPtrHandler == null) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mLastDy = 0;
            mGesture = mStatus == STATUS_IDLE ? GESTURE_NONE : GESTURE_PASS;
            super.dispatchTouchEvent(ev);
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - mDownY;
            mLastDy = dy;
            if (mGesture == GESTURE_NONE && Math.abs(dy) > mTouchSlop) {
                if (dy > 0 && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView)) {
                    mGesture = GESTURE_PULL_DOWN;
                } else if (dy < 0 && mPtrHandler instanceof PtrHandler2
                        && ((PtrHandler2) mPtrHandler).checkCanDoLoadMore(this, mContent, mFooterView)) {
                    mGesture = GESTURE_PULL_UP;
                } else {
                    mGesture = GESTURE_PASS;
                }
                if (mGesture != GESTURE_PASS) {
                    cancelContentTouch(ev);
                }
            }
            if (mGesture == GESTURE_PULL_DOWN) {
                boolean reached = dy >= refreshDistance();
                if (reached && mPullToRefresh) {
                    mGesture = GESTURE_DONE;
                    startRefresh();
                } else {
                    setHeaderText(reached ? "释放刷新" : "下拉刷新");
                    setOffset((int) (Math.max(dy, 0) / mResistance));
                }
                return true;
            }
            if (mGesture == GESTURE_PULL_UP) {
                if (-dy >= refreshDistance() && mPullToRefresh) {
                    mGesture = GESTURE_DONE;
                    startLoadMore();
                } else {
                    setOffset(-(int) (Math.max(-dy, 0) / mResistance));
                }
                return true;
            }
            if (mGesture == GESTURE_DONE) {
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float dy = mLastDy;
            int gesture = mGesture;
            mGesture = GESTURE_NONE;
            boolean up = action == MotionEvent.ACTION_UP;
            if (gesture == GESTURE_PULL_DOWN) {
                if (up && dy >= refreshDistance()) {
                    startRefresh();
                } else {
                    setHeaderText("下拉刷新");
                    setOffset(0);
                }
                return true;
            }
            if (gesture == GESTURE_PULL_UP) {
                if (up && -dy >= refreshDistance()) {
                    startLoadMore();
                } else {
                    setOffset(0);
                }
                return true;
            }
            if (gesture == GESTURE_DONE) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void cancelContentTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        if (mContent != null) {
            measureChildWithMargins(mContent, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) mContent.getLayoutParams();
            width += mContent.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height += mContent.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width = resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec);
        height = resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int barWidth = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()),
                MeasureSpec.EXACTLY);
        int barHeight = MeasureSpec.makeMeasureSpec(mHeaderHeight, MeasureSpec.EXACTLY);
        mHeaderView.measure(barWidth, barHeight);
        mFooterView.measure(barWidth, barHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop() + mOffset;
        int bottom = getMeasuredHeight() - getPaddingBottom() + mOffset;
        if (mContent != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mContent.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin;
            mContent.layout(cl, ct, cl + mContent.getMeasuredWidth(), ct + mContent.getMeasuredHeight());
        }
        mHeaderView.layout(left, top - mHeaderHeight, left + mHeaderView.getMeasuredWidth(), top);
        mFooterView.layout(left, bottom, left + mFooterView.getMeasuredWidth(), bottom + mHeaderHeight);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
