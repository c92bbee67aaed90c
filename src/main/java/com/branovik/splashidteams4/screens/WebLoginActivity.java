/*
 * Opens the given address in a WebView with JavaScript enabled and fills its sign-in form with the
 * username and password from the extras. The client callbacks update firstLoad and redirected.
 * These decide whether a finished page was loaded directly, and so gets filled, or was reached
 * through a link or redirect, and so is skipped once. pageLoadCount stops all handling after five
 * finished pages, and isLoginPage limits filling to the host the login was opened for.
 */
package com.branovik.splashidteams4.screens;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branovik.teamsid.R;

import org.json.JSONObject;

public class WebLoginActivity extends BaseActivity {
	WebView webView;
	String userName = null;
	String password = null;
	int pageLoadCount = 0;
	boolean firstLoad = true;
	boolean redirected = false;
	Uri loginUri = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weblogin);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String url = bundle.getString("url");
		userName = bundle.getString("userName");
		password = bundle.getString("password");
		url = url.trim();
		if (url != null && !url.startsWith("http")) {
			url = "http://" + url;
		}
		loginUri = Uri.parse(url);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.loadUrl(url);
		webView.setWebViewClient(new LoginWebViewClient());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean isLoginPage(String pageUrl) {
		if (loginUri == null || pageUrl == null) {
			return false;
		}
		Uri page = Uri.parse(pageUrl);
		String host = loginUri.getHost();
		if (host == null || !host.equalsIgnoreCase(page.getHost())) {
			return false;
		}
		String scheme = page.getScheme();
		return "https".equalsIgnoreCase(scheme)
				|| (scheme != null && scheme.equalsIgnoreCase(loginUri.getScheme()));
	}

	private class LoginWebViewClient extends WebViewClient {
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			firstLoad = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any navigation after a page has started marks the next finished page as redirected.
			// Returning true after loading the address here keeps every navigation inside this
			// WebView.
			if (!firstLoad) {
				redirected = true;
			}
			firstLoad = false;
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Fill the login form at most five times
			if (pageLoadCount >= 5) {
				return;
			}
			pageLoadCount++;
			if (!redirected) {
				firstLoad = true;
			}
			// The line above sets firstLoad whenever redirected is false, so a fill happens
			// exactly when the page was not reached through shouldOverrideUrlLoading. The script
			// fills the first text or email input with the username and every password input with
			// the password.
			if (firstLoad == true && !redirected) {
				// Only fill pages of the host the login was opened for
				if (!isLoginPage(url)) {
					return;
				}
				// Values are quoted as JavaScript string literals
				view.loadUrl("javascript: (function() {var test = document.getElementsByTagName('input');for(var icnt=0;icnt<test.length;icnt++){if((test[icnt].type=='text') || (test[icnt].type=='email')) {test[icnt].value="
						+ JSONObject.quote(userName)
						+ ";break;}}for(var icnt=0;icnt<test.length;icnt++){if(test[icnt].type=='password')test[icnt].value="
						+ JSONObject.quote(password) + ";}})()");
			} else {
				// A redirected page is skipped once and the flag is cleared, so the next finished
				// page can be filled.
				redirected = false;
			}
		}
	}

}
