/*
 * Shows the feature introduction page from the server in a web view under a titled top bar. The
 * web view runs JavaScript and keeps links on the introduction site's own host inside it. Every
 * other link is handed to an outside app, and the back key steps back through the web history
 * before leaving.
 */
package com.renrabex.mpl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrabex.mpl.view.ProgressWebView;

/**
 * 功能简介
 *
 */
public class IntroduceActivity extends Activity {
    private ImageButton backButton;
    private ProgressWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduce);

        ViewStub topBarLeftViewStub = (ViewStub) findViewById(R.id.layout_top_bar_left_stub);
        topBarLeftViewStub.inflate();
        backButton = (ImageButton) findViewById(R.id.ib_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewStub topBarRightViewStub = (ViewStub) findViewById(R.id.layout_top_bar_right_button_stub);
        topBarRightViewStub.inflate();
        // After inflation, the stub forwards visibility to the inflated view, so the bar keeps its
        // space but shows no right button.
        topBarRightViewStub.setVisibility(View.INVISIBLE);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("功能介绍");
        webView = (ProgressWebView) findViewById(R.id.web_view);
        webView.loadUrl(RenraBexApplication.URL + "/about/ios.html");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        // Back first walks the web history; returning false when there is none lets the activity
        // handle back and close.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 本站链接在内部打开，其他链接交给浏览器
            if ("www.intro-site.example".equals(Uri.parse(url).getHost())) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link; it is dropped.
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String data = "网络连接超时,请检查网络";
            // Replaces the page body with a timeout note through a javascript: URL.
            view.loadUrl("javascript:document.body.innerHTML=\"" + data + "\"");
        }
    }
}
