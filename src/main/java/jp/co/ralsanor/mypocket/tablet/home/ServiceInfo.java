/*
 * Hosts the service portal in a WebView in one of two modes chosen by the serviceinfo_request
 * extra. In request mode the application page is loaded plainly; in login mode the login page is
 * posted the loginid and loginpassword extras. In login mode the page can hand credentials back
 * through the script object named app. Reaching the signup registration address also returns the
 * credentials from the extras, and both paths set RESULT_OK and finish. In login mode, links to
 * hosts outside the portal and the charging service open in another app, and PDF addresses are
 * passed to a viewer.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class ServiceInfo extends RootActivity {

	private final static String TAG = "ServiceInfo";

	/**
	 * Chooses between the development and production portal addresses, both for the login post and
	 * for the registration check.
	 */
	private static boolean DEBUG = CommonUtils.isDebugServer();

	private static final String PARAM_USERNAME = "username";
	private static final String PARAM_PASSWORD = "password";
	private static final String PARAM_FROM = "from";
	private static final String PARAM_FROM_VALUE = "sp_app";

	// Base64 alphabet and its reverse lookup table
	private static final byte[] indices = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.getBytes();
	private static final byte[] rindices = new byte[256];

	static {
		// Every byte starts unmapped at -1, and each alphabet byte then gets its index, so 'A'
		// maps to 0 and '/' to 63. The alphabet is all ASCII, so each byte is non-negative and a
		// valid array index.
		for (int i = 0; i < 256; i++) {
			rindices[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			rindices[indices[i]] = (byte) i;
		}
	}

	private WebView mWebview;
	private View mLoadingView;

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.service_info);
		if (isActionBarSet()) {
			hideActionBar();
		}

		mLoadingView = findViewById(R.id.progressbar_loading);

		mWebview = (WebView) findViewById(R.id.view_webview);
		mWebview.setWebViewClient(new ServiceInfoClient());
		mWebview.getSettings().setJavaScriptEnabled(true);

		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				DebugUtil.LOG.d(TAG, "%s -- From line %d of %s", cm.message(), cm.lineNumber(), cm.sourceId());
				return true;
			}
		});

		// Request mode loads the application page with no script bridge; login mode posts the
		// credentials and exposes JsObj.
		final boolean isRequest = getIntent().getBooleanExtra("serviceinfo_request", false);
		if (isRequest) {
			mWebview.loadUrl("https://portal.example/portal/apply/");
		} else {
			mWebview.addJavascriptInterface(new JsObj(this), "app");

			// The body is empty when either extra is missing, and the login page is then posted an
			// empty body.
			final StringBuilder postData = createPostData();
			mWebview.postUrl((DEBUG ? "https://dev.portal.example/portal/login/"
					: "https://portal.example/portal/login/"), postData.toString().getBytes());
		}

		// The result stays canceled unless JsObj.result or the registration check replaces it.
		setResult(RESULT_CANCELED);
	}

	private StringBuilder createPostData() {
		final String preStrId = getIntent().getStringExtra("loginid");
		final String preStrPass = getIntent().getStringExtra("loginpassword");

		// Gives username=u&password=p&from=sp_app, with each credential passed through Uri.encode.
		StringBuilder postData = new StringBuilder();
		if (preStrId != null && preStrPass != null) {
			postData.append(PARAM_USERNAME).append("=");
			postData.append(Uri.encode(preStrId) + "&");

			postData.append(PARAM_PASSWORD).append("=");
			postData.append(Uri.encode(preStrPass) + "&");

			postData.append(PARAM_FROM).append("=");
			postData.append(PARAM_FROM_VALUE);
		}
		return postData;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mWebview.canGoBack()) {
					mWebview.goBack();
				} else {
					// History is cleared before finishing when there is nothing left to go back
					// to.
					mWebview.clearHistory();
					finish();
				}
			} else {
				result = super.dispatchKeyEvent(event);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
		}

		return result;
	}

	class JsObj {
		public JsObj(Context context) {
		}

		/**
		 * Called from page script. A result is set only if uid or id is non-null and pass is
		 * non-null. The reported id is uid unless uid is null or empty, so uid "" with id "abc"
		 * reports "abc". The activity finishes in every case, with or without a result.
		 */
		public void result(String uid, String id, String pass) {
			if (uid != null || id != null) {
				if (pass != null) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("serviceinfo_id", (uid != null && !uid.equals("")) ? uid : id);
					resultIntent.putExtra("serviceinfo_password", pass);
					setResult(Activity.RESULT_OK, resultIntent);
				}
			}
			finish();
		}

	}

	private class ServiceInfoClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			DebugUtil.LOG.d(TAG, "onPageStarted, url : %s", url);

			// A PDF address is handed to any app that can view it, and the progress view is still
			// shown for the load.
			if (url.endsWith(".pdf")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			DebugUtil.LOG.d(TAG, "onPageFinished, url : %s", url);
			mLoadingView.setVisibility(View.INVISIBLE);

			// Only above API 16, a page whose address starts with the registration address returns
			// the login extras as entered, provided at least one of them is non-null. The activity
			// finishes either way.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				final String seccessUrl = DEBUG ? "https://dev.portal.example/portal/signup/regist"
						: "https://portal.example/portal/signup/regist";
				if (url.startsWith(seccessUrl)) {
					final String preStrId = getIntent().getStringExtra("loginid");
					final String preStrPass = getIntent().getStringExtra("loginpassword");
					if (preStrId != null || preStrPass != null) {
						Intent resultIntent = new Intent();
						resultIntent.putExtra("serviceinfo_id", preStrId);
						resultIntent.putExtra("serviceinfo_password", preStrPass);
						setResult(Activity.RESULT_OK, resultIntent);
					}
					finish();
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			DebugUtil.LOG.d(TAG, "shouldOverrideUrlLoading, url : %s", url);

			final String host = Uri.parse(url).getHost();
			// In login mode, a host other than the two portal hosts and the charging host opens
			// outside the app, and returning true keeps the WebView from loading it. A null host
			// also counts as outside. In request mode every link loads in place.
			if (!getIntent().getBooleanExtra("serviceinfo_request", false)
					&& !"portal.example".equals(host) && !"dev.portal.example".equals(host)
					&& !Uri.parse(CommonConstants.CHARGING_URL).getHost().equals(host)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					DebugUtil.LOG.d(TAG, "no activity for url : %s", url);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
