/*
 * Displays the app's installed version name under an "about" header. onCreate binds the header and
 * version views, hides the header's right-hand area, fills the version text from the
 * PackageManager and attaches back handlers to the header icon and label.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

/**
 * 关于app
 */
public class SettingsAboutAppActivity extends ABaseActivity implements OnClickListener {

	private static final String TAG = SettingsAboutAppActivity.class.getSimpleName();
	
	private TextView include_settings_header_left_tv;
	private TextView include_settings_header_middle_tv;
	private ImageView include_settings_header_left_iv;
	private LinearLayout include_settings_header_right;
	
	private TextView activity_settings_about_app_version_value_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_about_app);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();
		setAPPVersion();
		include_settings_header_left_iv.setOnClickListener(this);
		include_settings_header_left_tv.setOnClickListener(this);
	}

	/**
	 * 注册控件
	 */
	private void initView() {
		include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
		include_settings_header_middle_tv
				.setText(getString(R.string.activity_settings_about_app_tv));
		include_settings_header_right = (LinearLayout) findViewById(R.id.include_settings_header_right);
		// INVISIBLE hides the right header area but keeps its space in the layout, unlike GONE, so
		// the other header views keep their positions.
		include_settings_header_right.setVisibility(View.INVISIBLE);
		include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
		include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
		include_settings_header_left_tv.setText(R.string.include_header_left_tv);
		activity_settings_about_app_version_value_tv = (TextView) findViewById(R.id.activity_settings_about_app_version_value_tv);
	}

	/**
	 * 设置app版本号
	 */
	private void setAPPVersion() {
		activity_settings_about_app_version_value_tv.setText(getCurVersion());
	}
	
	/**
	 * 得到当前版本号
	 */
	private String getCurVersion() {
		// Starts empty, so if the package lookup throws, the version view is set to an empty
		// string.
		String curVersion = "";
		try {
			// Looking up the app's own package with flags 0 returns basic package info, from which
			// versionName is read.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			curVersion = pInfo.versionName;
			Log.i("version", curVersion);
		} catch (PackageManager.NameNotFoundException e) {
			// A failed lookup is logged and execution falls through to return the empty default.
			Log.e(TAG, e.getMessage());
		}
		return curVersion;
	}
	
	@Override
    protected void onStart() {
    	super.onStart();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.include_main_header_set:
			startSettingsActivity();
			break;
		case R.id.include_settings_header_left_iv:
			backPrevious();
			break;
		case R.id.include_settings_header_left_tv:
			backPrevious();
			break;
		}
	}
	
	/**
	 * 返回上一级
	 */
	private void backPrevious() {
		// Returns to the activity below in the back stack; no result is set.
		finish();
	}
	
	/**
	 * 跳转至设置activity
	 */
	private void startSettingsActivity() {
		Intent intent = new Intent(this, SettingsAboutAppActivity.class);
		startActivityForResult(intent, 0);
	}
}
