/*
 * Shows a web page in an embedded WebView under a title bar. The page address and the title come
 * from the "url" and "title" extras of the starting intent. The header's back icon, its back text
 * and the system back key all go through backPrevious. As a result, every way out of this screen
 * sets result code 1111 for the caller before finishing.
 */
package com.pelnotro.mirrorScope.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnotro.mirrorScope.ABaseActivity;
import com.pelnotro.mirrorScope.MirrorApplication;
import com.pelnotro.mirrorScope.R;

/**
 * 网页：查看报告、出报告、图片浏览
 */
public class WebViewActivity extends ABaseActivity implements View.OnClickListener {

    private ImageView include_settings_header_left_iv;
    private TextView include_settings_header_left_tv;
    private TextView include_settings_header_middle_tv;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        MirrorApplication.getInstance().addActivity(this);
        setTranslucentStatusBar(R.color.include_header_bar_background);

        include_settings_header_left_iv = (ImageView) findViewById(R.id.include_settings_header_left_iv);
        include_settings_header_left_tv = (TextView) findViewById(R.id.include_settings_header_left_tv);
        include_settings_header_middle_tv = (TextView) findViewById(R.id.include_settings_header_middle_tv);
        include_settings_header_left_iv.setOnClickListener(this);
        include_settings_header_left_tv.setOnClickListener(this);

        // url stays null when the intent carries no extras, and the title text is then left as the
        // layout declares it.
        String url = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString("url");
            include_settings_header_middle_tv.setText(bundle.getString("title"));
        }

        webView = (WebView) findViewById(R.id.activity_webview);
        // JavaScript is switched on so that scripted pages can run inside the view.
        webView.getSettings().setJavaScriptEnabled(true);
        // 页面内的链接仍在本界面打开
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_settings_header_left_iv:
            case R.id.include_settings_header_left_tv:
                backPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * super is not called, so the default finish is replaced by backPrevious and the back key also
     * reports 1111.
     */
    @Override
    public void onBackPressed() {
        backPrevious();
    }

    /**
     * 返回：病历详情收到1111（出报告）后刷新
     */
    private void backPrevious() {
        // The result is set before finish so that it reaches the caller's onActivityResult. The
        // code is the same on every exit path, whether or not a report was produced.
        setResult(1111);
        finish();
    }
}
