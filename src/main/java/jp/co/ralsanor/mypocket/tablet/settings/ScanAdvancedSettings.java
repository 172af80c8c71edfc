/*
 * Shows the advanced scan settings: two-sided, brightness and gamma entries, each opening its own
 * screen for a result, with summaries showing the saved values. Each resume tries to select the
 * saved scanner through the Scan singleton and starts a scanner search if that fails. It then
 * rereads the three values from per-user preferences to refresh the summaries. Result codes from
 * the sub-screens are gathered in mChanged and returned to the caller when Back is pressed.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.scan.Scan;
import jp.co.ralsanor.mypocket.scan.ScanCallback;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;

/**
 * スキャン高度設定画面.
 */
public class ScanAdvancedSettings extends RootPreferenceActivity implements
    Preference.OnPreferenceChangeListener {

    private ListView              mListView;                  /** 標準のListView */
    /**
     * Change state from the returning sub-screens; a change once reported is kept. It is handed
     * back to this screen's caller on Back.
     */
    private int                   mChanged = 0;               /** 設定の変化状態(0：変化無し、1：変化有り) */
    /**
     * Holds the values read in onResume, used here only to build the summaries.
     */
    private Scan.ScanParam        mScanParam;                 /** スキャンで設定してプリファレンスに保存するパラメータ */
    /**
     * Set only when a saved address exists, so with an empty address it keeps its previous value,
     * which is 0 at first.
     */
    private int                   mFind;                      /** スキャナ接続結果(0：接続済み、0以外：検索中) */
    /** PreferenceScreen(両面) */
    private PreferenceScreen      mPreferenceScreen2Sided;
    /** PreferenceScreen(明度) */
    private PreferenceScreen      mPreferenceScreenBrightness;
    private PreferenceScreen      mPreferenceScreenGamma;     /** PreferenceScreen(γ補正) */

    /**
     * Preferenceタップ時のリスナ
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference pref) {
            Log.d("SF", "onPreferenceClick");
            String key = pref.getKey();
            // Each entry starts its screen with request code 0. Results return through
            // onActivityResult, which ignores the request code. Returning false leaves default
            // handling in place.
            if (key.equals("scan_2_sided")) {
                Log.d("SF", "scan_2_sided");
                Intent intent = new Intent(ScanAdvancedSettings.this, Scan2SidedSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_brightness")) {
                Log.d("SF", "scan_brightness");
                Intent intent = new Intent(ScanAdvancedSettings.this, ScanBrightnessSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_gamma")) {
                Log.d("SF", "scan_gamma");
                Intent intent = new Intent(ScanAdvancedSettings.this, ScanGammaSettings.class);
                startActivityForResult(intent, 0);
            }
            return false;
        };
    };

    /** OCスキャンCallback. */
    final ScanCallback mScanCallback = new ScanCallback() {
        // All methods are empty; the callback is registered only while the search started in
        // onResume runs.
        @Override
        public void OnScannerFound(
            String strName,
            String strIPAddress) {

        }

        @Override
        public void OnFindScannerCompleted(int nNums) {
        }

        @Override
        public void OnScanProgress(String filePath) {

        }

        @Override
        public void OnScanCompleted(String filePath) {

        }

        @Override
        public void OnScanFinished() {

        }

        @Override
        public void OnScanError(int nCode) {

        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be loaded before the three findPreference lookups; otherwise they
        // return null and setOnPreferenceClickListener fails.
        addPreferencesFromResource(R.xml.scan_advanced_prefs);

        mPreferenceScreen2Sided = (PreferenceScreen) findPreference("scan_2_sided");
        mPreferenceScreenBrightness = (PreferenceScreen) findPreference("scan_brightness");
        mPreferenceScreenGamma = (PreferenceScreen) findPreference("scan_gamma");
        mPreferenceScreen2Sided.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenBrightness.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenGamma.setOnPreferenceClickListener(mOnPreferenceClickListener);

        // Created once through the Scan singleton and reused on every resume.
        mScanParam = Scan.getInstance().new ScanParam();

        // レイアウト設定
        createLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Preferences are reread on every resume, and a returning sub-screen pauses before this
        // screen resumes. Values saved in the sub-screen's onPause therefore appear in the
        // summaries on return.
        SharedPreferences preferences = getSharedPreferences(CommonUtils.getUserId(), 0);

        /** スキャナ選択検索 */
        String address = preferences.getString("SCAN_ADDRESS", "");
        if (!address.equals("")) {
            // Only a probe result of 0 goes on to SetScanner. The result decides whether a new
            // search with argument 5 is started, which onPause cancels; the callback methods are
            // empty.
            mFind = Scan.getInstance().ProbeScanner(address, 1);
            if (mFind == 0) {
                mFind = Scan.getInstance().SetScanner(address);
            }
            // Cancelling first stops any search still running from earlier before the new one
            // begins.
            if (mFind != 0) {
                /** コールバック */
                Scan.getInstance().CancelFindScanner();
                Scan.SetCallback(mScanCallback);
                Scan.getInstance().FindScanner(5);
            }
        }

        /** パラメータの値を読み込み */
        mScanParam.nOptionControl = preferences.getInt("SCAN_OPTION_CONTROL", 0);
        // Each value defaults to 0 when nothing has been saved yet.
        mScanParam.nGamma = preferences.getInt("SCAN_GAMMA", 0);
        mScanParam.nBrightness = preferences.getInt("SCAN_BRIGHTNESS", 0);

        /** サマリーの表示 */
        if (mScanParam.nOptionControl == 0 || mScanParam.nOptionControl == 1) {
            // 0 and 1 both show SCAN_2_SIDE[1] and 2 shows SCAN_2_SIDE[0], matching
            // Scan2SidedSettings; any other value leaves the summary as it was.
            mPreferenceScreen2Sided.setSummary(PsValue.SCAN_2_SIDE[1]);
        } else if (mScanParam.nOptionControl == 2) {
            mPreferenceScreen2Sided.setSummary(PsValue.SCAN_2_SIDE[0]);
        }

        mPreferenceScreenBrightness.setSummary(Integer.toString(mScanParam.nBrightness));

        // The saved gamma is used directly as an index into PsValue.SCAN_GAMMA, so it must lie
        // within that array.
        mPreferenceScreenGamma.setSummary(PsValue.SCAN_GAMMA[mScanParam.nGamma]);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The search is started again in onResume.
        if (mFind != 0) {
            Scan.getInstance().CancelFindScanner();
            Scan.SetCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // レイアウトを作成
    private void createLayout() {
        // Builds the same layout as the printer screen: the content frame is replaced by a
        // vertical layout with an optional header above the preference ListView.
        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        frameLayout.removeAllViews();

        LinearLayout  mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = (LinearLayout) this.getLayoutInflater().inflate(R.layout.common_header, null);

        // 標準のListViewを取得
        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

        // ListViewをViewのツリーから外す
        try {
            // A view has only one parent, so the ListView must leave its framework container
            // before mainLayout can add it.
            ViewGroup parent = (ViewGroup) mListView.getParent();
            if (parent != null) {
                parent.removeView(mListView);
            }
        } catch (Throwable t) {
            // 無視
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        // With an action bar, the T930 title goes there and the inflated header is dropped.
        if (setActionBar(R.layout.common_header)) {
            // ActionBarにヘッダーを作成する処理
            TextView headerTextView = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T930));
        } else {
            // 通常のActivityに作成する処理
            TextView headerTextView = (TextView) header.findViewById(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T930));
            mainLayout.addView(header, layoutParams);
        }
        mainLayout.addView(mListView, layoutParams);

        setContentView(mainLayout);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects any change this listener receives, so the framework does not
        // store the new value.
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Updated by each returning sub-screen that reports a change. A later 0, including the
        // default result of a screen closed without setting one, keeps an earlier 1.
        if (resultCode != 0) {
            // mChanged takes the code itself, so any nonzero code from a sub-screen is passed on
            // unchanged on Back.
            mChanged = resultCode;
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean ret;
        //keyevent back で戻る時、前画面に変化状態を返す
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled here instead of by default, so mChanged becomes the result before
            // finish. A 1 from any sub-screen visited since this screen opened reaches the caller;
            // every other key goes to the default handling.
            setResult(mChanged);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
}
