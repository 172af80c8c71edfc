/*
 * Shows a print page from a web portal inside a WebView, logging in with the credentials held by
 * MyPocketService. onCreate builds the views and binds to that service, and only when the binding
 * connects does loadUrl post the user id, the password and the file ids from the launching intent.
 * A page that opens a new window by script gets a child WebView stacked in the same layout.
 * Closing that window, pressing the finish button, or pressing back with no history left ends the
 * activity, and the result is left as RESULT_CANCELED.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

public class PrintService extends RootActivity {

	private final static String TAG = "PrintService";

	/**
	 * Read once when the class loads; it picks the staging or the production print address in
	 * loadUrl.
	 */
	private static boolean DEBUG = CommonUtils.isDebugServer();

	private static final String PARAM_USER_ID = "user_id";
	private static final String PARAM_PASSWORD = "user_password";
	private static final String PARAM_FILE_ID = "file_id";

	/**
	 * File ids from the launching intent; when this is null, loadUrl posts nothing and the page
	 * stays blank.
	 */
	private String[] mFiles;

	private MyPocketService mMyPocketService;
	/**
	 * Holds what bindService returned, so onDestroy unbinds only a binding that was actually made.
	 */
	private boolean mBound;
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMyPocketService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// loadUrl reads the credentials from the service, which is why the page load waits for
			// this callback instead of running in onCreate.
			mMyPocketService = ((MyPocketService.MyPocketBinder) serviceBinder).getService();
			loadUrl();
		}
	};

	private WebView mWebview;

	private View mLoadingView;
	private WebView mChildView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isActionBarSet()) {
			hideActionBar();
		}
		setContentView(R.layout.print_service);

		// Final so that the chrome client below can add popup WebViews to this layout.
		final ViewGroup layout = (ViewGroup) findViewById(R.id.sub_layout);

		mLoadingView = findViewById(R.id.progressbar_loading);

		mWebview = (WebView) findViewById(R.id.view_webview);

		mWebview.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingView.setVisibility(View.VISIBLE);
			}

			public void onPageFinished(WebView view, String url) {
				mLoadingView.setVisibility(View.INVISIBLE);
			}

		});

		mWebview.setWebChromeClient(new WebChromeClient() {

			// Runs when page script opens a window, which the multiple-window settings below
			// allow. The main view is hidden and a new script-enabled WebView is added. Handing
			// that view through the transport in resultMsg and sending the message makes WebView
			// load the new window into it, and returning true reports that a window was made.
			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
					Message resultMsg) {
				mWebview.stopLoading();
				mWebview.setVisibility(View.INVISIBLE);
				mLoadingView.setVisibility(View.VISIBLE);

				mChildView = new WebView(PrintService.this);
				mChildView.getSettings().setJavaScriptEnabled(true);

				// The same chrome client is reused, so a window.close or a further popup inside
				// the child also lands in these callbacks.
				mChildView.setWebChromeClient(this);
				mChildView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						mLoadingView.setVisibility(View.INVISIBLE);
					}
				});

				layout.addView(mChildView);

				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(mChildView);
				resultMsg.sendToTarget();
				return true;
			}

			@Override
			public void onCloseWindow(WebView window) {
				// A script window.close ends the whole activity, not just the child view.
				super.onCloseWindow(window);
				close();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				DebugUtil.LOG.d(TAG, "%s -- From line %d of %s", cm.message(), cm.lineNumber(), cm.sourceId());
				// Returning true marks the message as handled once it has been logged.
				return true;
			}
		});

		mWebview.getSettings().setJavaScriptEnabled(true);
		// Both settings are needed before onCreateWindow is called for script-opened windows.
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // javascript
																				// openLink
		mWebview.getSettings().setSupportMultipleWindows(true); // javascript
																// openLink

		Button finish = (Button) findViewById(R.id.button_finish);
		finish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close();
			}

		});

		mFiles = getIntent().getStringArrayExtra(PARAM_FILE_ID);

		Intent intent = new Intent(this, MyPocketService.class);
		// BIND_AUTO_CREATE starts the service if needed; the page itself is loaded later, from
		// onServiceConnected.
		mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			// Unbinding comes before super.onDestroy; both WebViews are then destroyed to free
			// their resources.
			unbindService(mServiceConnection);
		}

		super.onDestroy();

		if (mChildView != null) {
			mChildView.destroy();
		}

		if (mWebview != null) {
			mWebview.destroy();
		}
	}

	private void close() {
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On key down, back steps through the main WebView's history, or closes the activity when
		// none is left. The back key-up and every other key go to the default handling. History
		// inside a popup child is not consulted.
		boolean result = true;

		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mWebview.canGoBack()) {
					mWebview.goBack();
				} else {
					close();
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

	private void loadUrl() {
		if (mFiles != null) {
			final String url;
			if (DEBUG) {
				url = "https://stg.portal.example/portal/print";
			} else {
				url = "https://portal.example/portal/print";
			}

			// Builds a form-encoded body such as user_id=u&user_password=p&file_id=a,b, with each
			// value passed through Uri.encode and the file ids joined by commas.
			StringBuilder postData = new StringBuilder();
			postData.append(PARAM_USER_ID).append("=");
			postData.append(Uri.encode(mMyPocketService.getLoginUserId()) + "&");

			postData.append(PARAM_PASSWORD).append("=");
			postData.append(Uri.encode(mMyPocketService.getPassword()) + "&");

			postData.append(PARAM_FILE_ID).append("=");
			for (String fileId : mFiles) {
				postData.append(Uri.encode(fileId) + ",");
			}
			// Drops the trailing comma: for files {a, b} the text ends in file_id=a,b, and becomes
			// file_id=a,b. With an empty array the cut removes the '=' instead, leaving a bare
			// file_id key.
			String postString = postData.substring(0, postData.length() - 1);
			mWebview.postUrl(url, postString.getBytes());
		}
	}
}
