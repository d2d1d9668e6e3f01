/*
 * Shows a fixed contact screen. Its only behavior is filling the header title and back label and
 * closing when either back control is tapped.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

/**
 * 联系我们：显示联系方式
 */
public class SettingsContactUsActivity extends ABaseActivity implements OnClickListener {

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_contact_us);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);
        // Header title and back label come from string resources; the layout supplies the contact
        // details.
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_middle_tv.setText(R.string.activity_settings_contact_us_tv);
        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_left_tv.setText(R.string.include_header_left_tv);
        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The arrow and the text both close the screen. Other ids are ignored.
        switch (v.getId()) {
        case R.id.include_settings_header_left_iv:
        case R.id.include_settings_header_left_tv:
            finish();
            break;
        default:
            break;
        }
    }
}
