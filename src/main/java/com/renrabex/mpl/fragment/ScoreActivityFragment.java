/*
 * Shows the score pages inside a progress web view, passing the auth token as a query parameter.
 * onActivityCreated loads the page and sets a web client that keeps links on one host inside the
 * view and hands any other link to an outside app. It also sets a key listener that makes Back
 * walk the page history first.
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

/**
 * 积分管理界面
 */
public class ScoreActivityFragment extends Fragment {

	private ProgressWebView webView;
	private FragmentActivity fragmentActivity;
	private LayoutInflater layoutInflater;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		fragmentActivity = getActivity();
		layoutInflater = getLayoutInflater(savedInstanceState);
		View view = layoutInflater.inflate(R.layout.score_web_page, null);

		webView = (ProgressWebView) view.findViewById(R.id.web_view);

		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses the application field and falls back to the stored preference when that field is
		// still null; the token stays null if neither holds one.
		if (RenraBexApplication.token == null) {
			RenraBexApplication.token = RenraBexApplication.sharedPreferences.getString("token", null);
		}
		webView.loadUrl(RenraBexApplication.URL + "/integral/home?token=" + RenraBexApplication.token);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new MyWebViewClient());

		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back steps through the web history while there is any; returning false otherwise
				// lets the host handle Back.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}

					}
				}
				return false;
			}
		});
	}


	private class MyWebViewClient extends WebViewClient {


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Uri uri = Uri.parse(url);
			// Links on this one host load in the view. Any other URL is offered to an outside app,
			// and returning true stops the view from loading it.
			if ("www.demo-host.example".equals(uri.getHost())) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			try {
				fragmentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No installed app opens this link; it is dropped.
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {

			// On a load error, JavaScript run in the view replaces the page body with this
			// message.
			String errorHtml = "网络连接超时,请检查网络";
			view.loadUrl("javascript:document.body.innerHTML=\"" + errorHtml + "\"");
		}
	}
}
