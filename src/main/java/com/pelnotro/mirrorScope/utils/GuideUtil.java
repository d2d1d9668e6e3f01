/*
 * Shows a full-screen guide image over an activity and reveals a given view once the user taps the
 * image away. initGuide builds the ImageView and stores the window manager and context in the
 * shared singleton. It then posts a delayed message to a main-thread handler, which adds the image
 * as a panel window. Whether initGuide does anything depends on the isFirst flag, which callers
 * set through setFirst.
 */
package com.pelnotro.mirrorScope.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.pelnotro.mirrorScope.R;

/**
 * 新手指引
 */

public class GuideUtil {
    private WindowManager windowManager;
    private ImageView imgView;
    private Context context;

    /**
     * Gates initGuide; only setFirst changes it, so callers must clear it themselves to stop the
     * guide showing again.
     */
    private boolean isFirst = true;

    private static GuideUtil instance = null;

    private GuideUtil() {
    }

    public static GuideUtil getInstance() {
        // Locking on the class object keeps two threads from each creating an instance on the
        // first call.
        synchronized (GuideUtil.class) {
            if (null == instance) {
                instance = new GuideUtil();
            }
        }
        return instance;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Runs on the main looper, reading the windowManager, imgView and context that
                    // initGuide stored before posting message 1.
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    params.format = PixelFormat.RGBA_8888;
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    // Width and height come from the screen size rather than MATCH_PARENT, so the
                    // image covers the whole display from the top-left corner.
                    params.width = DisplayUtil.getScreenWidth(context);
                    params.height = DisplayUtil.getScreenHeight(context);
                    params.windowAnimations = R.style.view_anim;
                    windowManager.addView(imgView, params);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The activity supplies the window manager and the ImageView's context, and the drawable fills
     * the screen stretched by FIT_XY. The view passed in is made visible about 300 ms after the
     * user taps the guide.
     */
    public void initGuide(Activity context, int drawableRourcesId, final View view) {
        if (isFirst) {
            this.context = context;
            windowManager = context.getWindowManager();
            imgView = new ImageView(context);
            imgView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            imgView.setScaleType(ImageView.ScaleType.FIT_XY);
            imgView.setImageResource(drawableRourcesId);
            // The 200 ms delay means addView runs after this method returns, on the main thread.
            handler.sendEmptyMessageDelayed(1, 200);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    windowManager.removeView(imgView);
                    // The view only appears after the guide's removal has had time to happen, so
                    // the two do not show together.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                        }
                    }, 300);
                }
            });
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }
}
