package jp.co.ralsanor.mypocket.tablet.help;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * Shows the help page in a WebView and lets the back key step back through the page history before
 * leaving the screen.
 */
public class Help extends RootActivity {

    WebView mWebView;
    private final String URL_HELP = "https://service.example/guide/sphelp/a_index.html";                 //!< Help URL
    private final String ENCODE_TYPE = "utf-8";                                     //!< Encode Type

    // ------------------------------------------------------------------------
    // Life Cycle
    // ------------------------------------------------------------------------
    // ########################################################################
    /**
     * ヘルプ画面を生成し、ヘルプページを読み込む
     *
     * @param savedInstanceState    The saved instance state
     */
    // ########################################################################
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.help, R.id.framelayout_header);
        // SDK_INT above 10 means API 11 and later, where the window can take the hardware
        // acceleration flag.
        if (Build.VERSION.SDK_INT > 10) {
            // ハードウェアアクセラレーションを有効にする
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mWebView = (WebView)findViewById(R.id.webview);

        // WebViewクライアント生成
        mWebView.clearCache(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // an external browser.
        mWebView.setWebViewClient(new WebViewClient());

        // Plugin state is set only on API 13 and later; older versions rely on setPluginsEnabled
        // below.
        if (Build.VERSION.SDK_INT >= 13) {
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // ブラウザ設定
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName(ENCODE_TYPE);

        // On API 10 and older the page starts at the smallest scale; later versions fit the page
        // to the screen through wide viewport and overview mode.
        if (Build.VERSION.SDK_INT <= 10) {
            mWebView.setInitialScale(1);
        } else {
            // 表示
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
        }

        // 表示
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        mWebView.setVerticalScrollbarOverlay(true);

        // Help URL
        mWebView.loadUrl(URL_HELP);
    }


    // ------------------------------------------------------------------------
    // WebViewの一時停止・再開
    // ------------------------------------------------------------------------
    // ########################################################################
    /**
     * WebViewの処理を再開する
     */
    // ########################################################################
    private void resumePreview() {
        try {

            // The WebView onResume and onPause methods are reached by reflection, so the class
            // still runs where they are not available; any failure is ignored.
            WebView.class.getMethod("onResume").invoke(mWebView);
        } catch (Exception e) {
            // None do
        }
    }

    // ########################################################################
    /**
     * WebViewの処理を一時停止する
     */
    // ########################################################################
    private void pausePreview() {

        try {

            WebView.class.getMethod("onPause").invoke(mWebView);
        } catch (Exception e) {
            // None do
        }

    }

    // ########################################################################
    /**
     * Called when the Activity becomes visible.
     */
    // ########################################################################
    @Override
    protected void onResume() {
        // The WebView is resumed before the activity's own resume, and paused before the
        // activity's own pause below.
        resumePreview();
        super.onResume();
    }

    // ########################################################################
    /**
     * Called when the system is about to start resuming another Activity.
     */
    // ########################################################################
    @Override
    protected void onPause() {
        pausePreview();
        super.onPause();
    }

    // ########################################################################
    /**
     * Called when a key was pressed down and not handled by any of the views
     * inside of the activity. So, for example, key presses while the cursor is
     * inside a TextView will not trigger the event (unless it is a navigation
     * to another object) because TextView handles its own key presses.
     *
     * @param    keyCode リターンキーのID
     * @param    event   キーイベント
     * @return   キーが押されてbACKキーの時だけ、ヒストリーを出す。
     */
    // ########################################################################
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes back in the WebView history while there is one; only when none is left does
        // the key reach the activity's default handling.
        boolean falge = false;

        // 判断押せばバックキーの場合、ブラウザの履歴に対し、
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {

            // ヒストリーを戻れる
            mWebView.goBack();

            falge = true;

        } else {

            // それ以外、通常処理
            falge = super.onKeyDown(keyCode, event);

        }

        return (falge);
    }
}
