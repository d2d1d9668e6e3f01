package com.valdadex.swsi.example;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview of the example screen. While the SDK moves the view's bounds (fill view), view
 * changes are ignored so that the preview is not restarted.
 */
public class Camera2main extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Camera2main";

    private Camera mCamera;
    private boolean ignoreViewChange = false;

    public Camera2main(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Shows the camera's preview on this view; null stops the preview of the previous camera.
     */
    public void setCamera(Camera camera) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mCamera = camera;
        if (mCamera != null) {
            startPreview(getHolder());
        }
    }

    public void ignoreViewChange() {
        ignoreViewChange = true;
    }

    public void noignoreViewChange() {
        ignoreViewChange = false;
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.d(TAG, "Cannot start preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || ignoreViewChange) {
            return;
        }
        // the surface changed: restart the preview on it
        mCamera.stopPreview();
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
