/*
 * Shows the user agreement by loading a bundled HTML asset into a WebView, under a header whose
 * back icon and label both close the screen. onCreate sets the layout, binds the views through
 * initView, attaches the back listeners and then calls loadHtml.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

/**
 * 用户使用协议
 */
public class RegisterUserAgreementActivity extends ABaseActivity implements
		OnClickListener {
	
	private static final String TAG = RegisterUserAgreementActivity.class.getSimpleName();
	private ImageView include_register_header_left_iv;
	private TextView include_register_header_left_tv;
	private TextView include_register_header_middle_tv;
	private WebView activity_register_user_agreement_webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_user_agreement);
		MirrorApplication.getInstance().addActivity(this);
		setTranslucentStatusBar(R.color.include_header_bar_background);
		initView();
		include_register_header_left_tv.setOnClickListener(this);
		include_register_header_left_iv.setOnClickListener(this);
		// loadHtml must run after initView, which binds the WebView field it uses.
		loadHtml();
	}

	private void initView() {
		include_register_header_middle_tv = (TextView) findViewById(R.id.include_register_header_middle_tv);
		include_register_header_left_tv = (TextView) findViewById(R.id.include_register_header_left_tv);
		include_register_header_left_tv.setText(R.string.include_header_left_tv);
		include_register_header_left_iv = (ImageView) findViewById(R.id.include_register_header_left_iv);
		include_register_header_middle_tv.setText(getString(R.string.activity_login_register_user_agreement));
		activity_register_user_agreement_webview = (WebView) findViewById(R.id.activity_register_user_agreement_webview);	
	}
	
	private void loadHtml() {
		activity_register_user_agreement_webview.loadUrl("file:///android_asset/user.html"); 
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Only the two header back views are given this listener in onCreate; both simply finish
		// the activity.
		switch (v.getId()) {
		case R.id.include_register_header_left_iv:
			backPrevious();
			break;
		case R.id.include_register_header_left_tv:
			backPrevious();
			break;
		}
	}

	private void backPrevious() {
		finish();
	}


}
