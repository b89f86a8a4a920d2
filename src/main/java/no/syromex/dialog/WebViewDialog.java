/*
 * Activity that loads one page in a WebView, shows load progress, and can log in to a web form
 * automatically. onCreate reads the address, title, JavaScript switch, back-navigation mode, login
 * mode and form element ids from the intent extras. The WebViewClient keeps navigation inside the
 * view. In FORM mode it fills in and submits the login form on the first page that finishes
 * loading on the login host. Depending on backmode_, the back key either leaves the activity or
 * steps back through web history.
 */
package no.syromex.dialog;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.json.JSONObject;

import no.syromex.ProjectManager;
import no.syromex.R;
import no.syromex.gps.GpsActivity;

public class WebViewDialog extends GpsActivity {
	private WebView webview_;
	private ProgressBar progressbar_;

	public enum AUTHMODE {
		NONE, BASIC, URL, FORM
	}

	public enum BACKMODE {
		NO_HISTORY, BACKBUTTON_HISTORY, ALL_HISTORY
	}

	private BACKMODE backmode_ = BACKMODE.NO_HISTORY;
	private AUTHMODE authmode_ = AUTHMODE.NONE;

	private final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";

	private String usernamefield_;
	private String passwordfield_;
	private String loginbuttonfield_;
	private String loginurl_;
	/**
	 * Stays true until the form login script has been injected once, and only onCreate sets it
	 * back to true, so each activity instance logs in at most once.
	 */
	protected boolean login_;

	/**
	 * Compares only the host parts, ignoring case, so a login address and a later page on the same
	 * host under another path match. A null argument or an address without a host gives false.
	 */
	private static boolean isSameHost(String expected, String actual) {
		if (expected == null || actual == null)
			return false;
		String expectedhost = Uri.parse(expected).getHost();
		String actualhost = Uri.parse(actual).getHost();
		return expectedhost != null && expectedhost.equalsIgnoreCase(actualhost);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webviewdialog);
		webview_ = (WebView) findViewById(R.id.webview);
		progressbar_ = (ProgressBar) findViewById(R.id.progressbar);

		webview_.setWebChromeClient(webChromeClient_);
		webview_.setWebViewClient(webViewClient_);

		login_ = true;

		boolean javascript = false;
		String url = "";
		String title = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			url = extras.getString("url");
			title = extras.getString("title");
			// With no extras at all, JavaScript stays off; with extras present but no
			// "enableJavaScript" key, it defaults to true. Form login needs JavaScript on for the
			// injected script to run.
			javascript = extras.getBoolean("enableJavaScript", true);
			// An absent "backmode" or "authmode" extra yields null here, which matches no mode, so
			// back behaves as for NO_HISTORY and no form login happens.
			backmode_ = (BACKMODE) extras.get("backmode");
			authmode_ = (AUTHMODE) extras.get("authmode");
			usernamefield_ = extras.getString("usernamefield");
			passwordfield_ = extras.getString("passwordfield");
			loginbuttonfield_ = extras.getString("loginbuttonfield");
		}

		// The first address is remembered as the login host that isSameHost checks in
		// onPageFinished.
		loginurl_ = url;

		if (title != null)
			setTitle(title);

		webview_.getSettings().setJavaScriptEnabled(javascript);
		webview_.loadUrl(url);
	}

	WebChromeClient webChromeClient_ = new WebChromeClient() {
		public void onProgressChanged(WebView view, int progress) {
			// The bar is hidden at 100 percent and shown again by onPageStarted when the next page
			// starts loading.
			progressbar_.setProgress(progress);
			if (progress == 100)
				progressbar_.setVisibility(View.GONE);
		}
	};

	WebViewClient webViewClient_ = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loads the link in this same WebView instead of handing it to another app; the
			// request-based overload below does the same.
			view.loadUrl(url);
			return false;
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			view.loadUrl(request.getUrl().toString());
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressbar_.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressbar_.setVisibility(View.GONE);
			if (authmode_ == AUTHMODE.FORM) {
				// This runs after every page finishes, but login_ together with the host check
				// limits the injection to the first page on the login host.
				if (login_ && isSameHost(loginurl_, url)) {
					// Fill in the stored credentials and submit the login form once
					ProjectManager pm = new ProjectManager(WebViewDialog.this);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WebViewDialog.this);
					String pwcrypt = pref.getString("pasword", "");
					String username = pref.getString("username", "");
					// An empty stored value skips decryption and submits an empty password.
					// Otherwise the value under the preference key "pasword" is decrypted with
					// CRYPT_KEY through ProjectManager.
					String password = pwcrypt.length() > 0 ? pm.decryptString(pwcrypt, CRYPT_KEY) : "";

		            // JSONObject.quote turns the element ids and credentials into escaped
		            // JavaScript string literals, so quotes or backslashes in them cannot break
		            // the script.
		            webview_.loadUrl("javascript:(function() {" 
		    				+ "document.getElementById(" + JSONObject.quote(usernamefield_) + ").value = " + JSONObject.quote(username) + ";"
		    				+ "document.getElementById(" + JSONObject.quote(passwordfield_) + ").value = " + JSONObject.quote(password) + ";"
		    				+ "document.getElementById(" + JSONObject.quote(loginbuttonfield_) + ").click();"
		            		+ "})()");
		            login_ = false;
				}
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@TargetApi(android.os.Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
			super.onReceivedError(view, req, rerr);
		}
	};

	@Override
	public void onBackPressed() {
		// In ALL_HISTORY mode, back steps through the web history and only leaves the activity
		// once there is no history left.
		if (backmode_ == BACKMODE.ALL_HISTORY) {
			if (webview_.canGoBack()) {
				webview_.goBack();
				return;
			}
		}
		super.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In BACKBUTTON_HISTORY mode the back key is handled here on key-down: it goes back in web
		// history, or finishes the activity when there is none, and returns true to mark the key
		// as handled.
		if (backmode_ == BACKMODE.BACKBUTTON_HISTORY) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (webview_.canGoBack()) {
						webview_.goBack();
					} else {
						finish();
					}
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
