// Stand-in for ultra-ptr's PtrClassicFrameLayout: the pull-to-refresh layout whose header also shows the last update time.
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    // time of the last finished refresh, by the class name of the related object
    private static final Map<String, Long> LAST_UPDATE = new HashMap<String, Long>();

    private String mLastUpdateTimeKey;

    public PtrClassicFrameLayout(Context context) {
        super(context);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Refreshes of layouts related to objects of the same class share one last update time. */
    public void setLastUpdateTimeRelateObject(Object object) {
        mLastUpdateTimeKey = object.getClass().getName();
    }

    @Override
    protected void onRefreshDone() {
        if (mLastUpdateTimeKey != null) {
            LAST_UPDATE.put(mLastUpdateTimeKey, System.currentTimeMillis());
        }
    }

    @Override
    protected void setHeaderText(String text) {
        Long time = mLastUpdateTimeKey == null ? null : LAST_UPDATE.get(mLastUpdateTimeKey);
        if (time != null) {
            text += "\n上次更新 " + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date(time));
        }
        super.setHeaderText(text);
    }
}
