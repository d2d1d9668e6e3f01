/*
 * Sets up a GLSurfaceView that chooses the OpenGL ES client version from the version string the
 * device reports. It attaches a renderer whose draw and resize callbacks do nothing and whose
 * surface-created callback only logs when DEBUG is true.
 */
package com.valdadex.swsi.example;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLES3JNIView extends GLSurfaceView {
    private static final String LOG_TAG = "GLES3JNI";
    private static final boolean DEBUG = true;

    public GLES3JNIView(Context context) {
        super(context);

        // Use an ES 3.0 context if the device supports it, otherwise ES 2.0
        setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        ActivityManager am = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // Only an exact "3.0" string selects ES 3, so a device that reports a higher version such
        // as "3.1" falls back to ES 2.
        if (info.getGlEsVersion().equalsIgnoreCase("3.0")) {
            setEGLContextClientVersion(3);
        } else {
            setEGLContextClientVersion(2);
        }
        // This call comes last because GLSurfaceView requires the config chooser and client
        // version to be set before setRenderer, which starts the render thread.
        setRenderer(new Renderer());
    }

    static class Renderer implements GLSurfaceView.Renderer {
        public void onDrawFrame(GL10 gl) {
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if(DEBUG){
                Log.d(LOG_TAG, "OGL was used!!!!!");
            }
        }
    }
}
