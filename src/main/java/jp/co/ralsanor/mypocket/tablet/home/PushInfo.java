/*
 * Shows the page named by the infourl intent extra in a WebView, with a progress view visible
 * while each page loads. The WebView is paused and resumed by reflection alongside the activity
 * lifecycle. Back steps through the page history before falling through to the default key
 * handling.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class PushInfo extends RootActivity {

	WebView mWebView;
	private View mLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_info, R.id.framelayout_header);

		Button button;
		button = (Button) findViewById(R.id.button_close);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		final String url = getIntent().getStringExtra("infourl");
		// A missing or empty address finishes the activity at once, before any WebView setup, so
		// the code below can rely on a non-empty url.
		if (url == null || url.length() < 1) {
			finish();
			return;
		}

		// Hardware acceleration is requested only above API 10.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		mLoadingView = findViewById(R.id.progressbar_loading);
		mWebView = (WebView) findViewById(R.id.webview);
		// Passing true also clears the disk-cached files, so each opening fetches the page fresh.
		mWebView.clearCache(true);
		mWebView.setWebViewClient(new PushInfoClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Fits the page to the screen: API 10 and below zoom out with an initial scale of 1, while
		// newer versions use a wide viewport with overview mode.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mWebView.setInitialScale(1);
		} else {
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
		}

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_INSET);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.loadUrl(url);
	}

	/**
	 * WebView.onResume is looked up at runtime; any failure to find or invoke it is swallowed so
	 * that the activity lifecycle carries on.
	 */
	private void resumePreview() {
		try {
			WebView.class.getMethod("onResume").invoke(mWebView);
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors resumePreview for WebView.onPause, and ignores failures in the same way.
	 */
	private void pausePreview() {
		try {
			WebView.class.getMethod("onPause").invoke(mWebView);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		// The WebView is resumed here, and paused in onPause, before the superclass callbacks run.
		resumePreview();
		super.onResume();
	}

	@Override
	protected void onPause() {
		pausePreview();
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back with history goes back one page and consumes the key; otherwise back and all other
		// keys go to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;

		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	private final String ENCODE_TYPE = "utf-8";
	/**
	 * Toggles the progress view around each page load; links load inside the same WebView through
	 * the default handling.
	 */
	private class PushInfoClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoadingView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoadingView.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
