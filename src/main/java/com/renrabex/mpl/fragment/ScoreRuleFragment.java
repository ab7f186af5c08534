/*
 * Shows the points rules as a server web page inside a progress-showing WebView, with the session
 * token in the query string. The token is taken from memory, or from preferences if it is not held
 * in memory yet. Links to one fixed host load in place and other links are handed to outside apps.
 * A load error replaces the page body with a timeout notice. The back key steps through web
 * history before it is left to the activity.
 */
package com.renrabex.mpl.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrabex.mpl.RenraBexApplication;
import com.renrabex.mpl.R;
import com.renrabex.mpl.view.ProgressWebView;

// 查看积分规则
public class ScoreRuleFragment extends Fragment {
    private FragmentActivity fragmentActivity;
    private LayoutInflater layoutInflater;
    private ProgressWebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        fragmentActivity = getActivity();
        layoutInflater = getLayoutInflater(savedInstanceState);
        // Inflated with a null parent, so the layout_ attributes on the layout's root are not
        // applied against the container.
        View view = layoutInflater.inflate(R.layout.score_web_page, null);
        webView = (ProgressWebView) view.findViewById(R.id.web_view);
        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The token is cached in a static field, and preferences are read only when that field is
        // empty. If neither has a token, string concatenation puts the text "null" into the URL.
        if (RenraBexApplication.token == null) {
            RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
        }
        String webUrl = RenraBexApplication.URL + "/integral/ruledesc?token=" + RenraBexApplication.token;
        webView.loadUrl(webUrl);
        webView.getSettings().setJavaScriptEnabled(true);

        // JavaScript is turned on because onReceivedError writes the error notice through a
        // javascript: URL.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is acted on. Returning true keeps the activity from also handling
                // the back press, and any other key, or back with no history, falls through as
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // false lets the WebView load the URL itself, and true tells it the load was handled
            // elsewhere.
            boolean isConsume;
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // The comparison is exact. A subdomain, another host, or a URL with no host goes to an
            // outside app instead.
            if ("www.app-site.example".equals(host)) {
                isConsume = false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    fragmentActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link; it is dropped.
                }
                isConsume = true;
            }
            return isConsume;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            String timeout = "网络连接超时,请检查网络";
            // The page body is replaced with the notice, so the failed page's content is not
            // shown.
            view.loadUrl("javascript:document.body.innerHTML=\"" + timeout + "\"");
        }
    }
}
