/*
 * Dialog for the camera hardware test, in the translucent untitled style. The constructor inflates
 * the layout, finds the picture, spinner and message views, and shows the given message. The
 * caller then uses the setters to hide the spinner and show a result picture and text, while the
 * dialog stays up.
 */
package com.pelnotro.mirrorScope.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnotro.mirrorScope.R;

/**
 * Dialog of the camera hardware test: a spinner and the message while testing; the caller then
 * shows the result picture and text through the setters.
 */
public class TestCameraProgressDialog extends Dialog {

    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView textView;

    /**
     * The views are looked up once, right after setContentView; each setter works on these fields.
     */
    public TestCameraProgressDialog(Context context, String message) {
        super(context, R.style.Translucent_NoTitle);
        setContentView(R.layout.view_test_camera_progress_dialog);
        imageView = (ImageView) findViewById(R.id.view_test_camera_progress_dialog_image);
        progressBar = (ProgressBar) findViewById(R.id.view_test_camera_progress_dialog_bar);
        textView = (TextView) findViewById(R.id.view_test_camera_progress_dialog_msg);
        textView.setText(message);
    }

    public void setImageViewDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setTextView(String text) {
        textView.setText(text);
    }

    public void setImageViewVisibility(int visibility) {
        imageView.setVisibility(visibility);
    }

    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }
}
