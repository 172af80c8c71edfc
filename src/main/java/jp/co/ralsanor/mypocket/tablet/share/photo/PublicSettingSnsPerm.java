/*
 * Shows the page given by the intent's data URI in a WebView and closes with RESULT_OK when the
 * view starts loading a finish URL derived from that URI. Any other exit, whether by the back key,
 * the OK button or a finish with no history left, keeps the RESULT_CANCELED set at the end of
 * onCreate. Cookies are cleared once, on the first resource load.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class PublicSettingSnsPerm extends RootActivity {
	private static final String TAG = "PublicSettingSnsPerm";

	private WebView mWebView;
	private CookieManager mCookieManager;
	private String finishUrl = "";
	private ProgressBar mLoadingProgressBar;
	private Button mButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_setting_sns_perm);

		// アクションバーを非表示に
		if (isActionBarSet()) {
			hideActionBar();
		}

		mWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		mLoadingProgressBar = (ProgressBar) findViewById(R.id.progressbar_loading);

		mButton = (Button) findViewById(R.id.button_ok);
		mButton.setOnClickListener(mOnClickListener);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String pUrl) {
				// mCookieManager stays set afterwards, so the cookies are removed only on the
				// first resource load.
				if (mCookieManager == null) {
					mCookieManager = CookieManager.getInstance();
					if (mCookieManager != null) {
						mCookieManager.removeAllCookie();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DebugUtil.LOG.d(TAG, "shouldOverrideUrlLoading url = %s", url);

				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				DebugUtil.LOG.d(TAG, "onPageStarted url = %s", url);
				// The finish URL is accepted both exactly and with the "#_=_" suffix appended.
				if (url.equals(finishUrl) || url.equals(finishUrl + "#_=_"))
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					mLoadingProgressBar.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				DebugUtil.LOG.d(TAG, "onPageFinished url = %s", url);
				mLoadingProgressBar.setVisibility(View.GONE);
			}
		});

		if (getIntent().getData() != null) {
			String url = getIntent().getData().toString();

			mWebView.loadUrl(url);

			// The finish URL is the loaded URL cut just after the separator: "P/account-sns/Q"
			// gives "P/account-sns/". Without the separator finishUrl stays unchanged.
			final String separator
				= "/account-sns/";
			int pos = url.indexOf(separator);
			if (pos != -1)
			{
				String prefixUrl = url.substring(0, pos);
				finishUrl = prefixUrl + separator;
			}

		}

		// Set after loading starts, but page callbacks arrive later, so onPageStarted can still
		// replace it with RESULT_OK.
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		boolean result = true;
		if (ev.getKeyCode() == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_DOWN) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
		} else if (ev.getAction() == KeyEvent.ACTION_DOWN){
			switch (ev.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;
			default:
				result = super.dispatchKeyEvent(ev);
				break;
			}
		} else {
			result = super.dispatchKeyEvent(ev);
		}
		return result;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_ok:
				finish();
				break;
			}
		}

	};
}
