/*
 * Shows a list of five scan settings entries, each opening its own sub-screen, and keeps track of
 * the scanner connection for the signed-in user. onCreate builds the list, reads the user's
 * SharedPreferences and selects the last stored scanner address, showing an error dialog when that
 * fails. onResume probes that address, restarts a scanner search if the probe or the selection
 * fails, and refreshes the entry summaries from stored values; onPause stops such a search.
 * Sub-screen results collect in mChanged, which the Back key passes on as this screen's own result
 * code.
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
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;

public class ScanSettings extends RootPreferenceActivity {

    /**
     * The activity's preference list, which createLayout takes out of its default parent and
     * places under the header.
     */
    private ListView mListView;
    /**
     * Store named by the signed-in user's ID, so each user keeps their own scanner address, name
     * and scan parameters; ScanSourceSettings writes SCAN_OPTION_CONTROL into the same store.
     */
    private SharedPreferences mPreferences;
    /**
     * mChanged holds the last nonzero result code of a sub-screen. mFind holds the status of the last
     * scanner call, where 0 means success.
     */
    private int mChanged = 0, mFind;

    /**
     * Looked up by key in onCreate; the click listener tells the entries apart by the same keys,
     * and onResume writes their summaries.
     */
    private PreferenceScreen mPreferenceScreenScanner;
    private PreferenceScreen mPreferenceScreenSource;
    private PreferenceScreen mPreferenceScreenImageType;
    private PreferenceScreen mPreferenceScreenResolution;
    private PreferenceScreen mPreferenceScreenAdvanced;
    /**
     * Filled from the store in onResume and used only to build the entry summaries.
     */
    private Scan.ScanParam mScanParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findPreference calls below, which only find entries defined in this
        // resource; without it they return nothing and setting the listeners fails.
        addPreferencesFromResource(R.xml.scan_settings_prefs);

        // Preference一覧の在り処を取得する．
        mPreferenceScreenScanner = (PreferenceScreen) findPreference("scan_device");
        mPreferenceScreenSource = (PreferenceScreen) findPreference("scan_source");
        mPreferenceScreenImageType = (PreferenceScreen) findPreference("scan_image_type");
        mPreferenceScreenResolution = (PreferenceScreen) findPreference("scan_resolution");
        mPreferenceScreenAdvanced = (PreferenceScreen) findPreference("scan_advanced_settings");
        // All five entries share one listener, which chooses the sub-screen from the preference
        // key.
        mPreferenceScreenScanner.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenSource.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenImageType.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenResolution.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenAdvanced.setOnPreferenceClickListener(mOnPreferenceClickListener);

        // スキャン設定値を保持するパラメータを生成する．
        mScanParam = Scan.getInstance().new ScanParam();

        // 画面レイアウトの作成を行う．
        createLayout();

        // Preferenceを取得する．
        // アプリにログイン中のユーザIDに従ってセッティング情報の取得を行う．
        mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);

        // 最後に接続したスキャナーを設定する．
        String strAddress = mPreferences.getString("SCAN_ADDRESS", "");
        // The status stays in mFind, so a failure here also makes onPause cancel the scanner
        // search and clear the callback, even before any search has been started.
        mFind = Scan.getInstance().SetScanner(strAddress);

        // スキャナーの設定に失敗した場合はエラーを表示する．
        if(mFind != 0) {
            CommonDialog.ErrorWindow window = new CommonDialog.ErrorWindow(ScanSettings.this, "", getString(R.string.E500));
            window.show();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // スキャナーの接続を行う．
        String strAddress = mPreferences.getString("SCAN_ADDRESS", "");
        // With no stored address nothing is probed or searched, and mFind keeps the status left by
        // the last call.
        if(!strAddress.equals("")) {
            // The probe runs first and SetScanner only follows when it returns 0; a nonzero status
            // from either call falls through to the search below.
            mFind = Scan.getInstance().ProbeScanner(strAddress, 1);
            if(mFind == 0) {
                mFind = Scan.getInstance().SetScanner(strAddress);
            }
            if(mFind != 0) {
                // 接続に失敗した場合はスキャナーを再検索する．
                Scan.getInstance().CancelFindScanner();
                // A running search is cancelled before the callback is set and a new search is
                // started with argument 5; onPause undoes both while mFind stays nonzero.
                Scan.SetCallback(mScanCallback);
                Scan.getInstance().FindScanner(5);
            }
        }


        String strName = mPreferences.getString("SCAN_NAME", "");

        // スキャナ設定に関する情報を取得する．
        mScanParam.nOptionControl = mPreferences.getInt("SCAN_OPTION_CONTROL", 0);
        mScanParam.nResolution = mPreferences.getInt("SCAN_RESOLUTION", 0);
        mScanParam.nPixelFormat = mPreferences.getInt("SCAN_PIXEL_FORMAT", 0);

        mPreferenceScreenScanner.setSummary(strName);
        // The stored option control and pixel format are used directly as indexes into the PsValue
        // label arrays; with nothing stored, both default to index 0.
        mPreferenceScreenSource.setSummary(PsValue.SCAN_SOURCES[mScanParam.nOptionControl]);
        mPreferenceScreenImageType.setSummary(PsValue.SCAN_PIXEL_FORMAT[mScanParam.nPixelFormat]);

        // A stored resolution of 0 means none has been chosen yet: 150 is written back with
        // commit, so the summary shows "150dpi" and later reads of SCAN_RESOLUTION get 150.
        if (mScanParam.nResolution == 0) {
            SharedPreferences.Editor editor = mPreferences.edit();
            mScanParam.nResolution = 150;
            editor.putInt("SCAN_RESOLUTION", mScanParam.nResolution);
            editor.commit();
        }
        mPreferenceScreenResolution.setSummary(Integer.toString(mScanParam.nResolution) + "dpi");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The search is started again in onResume.
        if (mFind != 0) {
            // Runs only while mFind is nonzero, the state in which onResume starts a search;
            // clearing the callback detaches mScanCallback from Scan.
            Scan.getInstance().CancelFindScanner();
            Scan.SetCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * 画面レイアウトを作成する．
     */
    private void createLayout() {
        // Replaces the default content with a vertical layout that holds an optional header
        // followed by the preference list.
        final FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        layout.removeAllViews();

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header;
        header = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);

        // The list is detached from its current parent because a View can have only one parent,
        // and addView would throw otherwise; any failure while detaching is ignored.
        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        try {
            final ViewGroup parent = (ViewGroup) mListView.getParent();
            if (parent != null) {
                parent.removeView(mListView);
            }
        } catch (final Throwable e) {
        }
        // Full width with height wrapping the content, shared by the header and the list.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // When setActionBar succeeds, the title T927 goes into the action bar and the inflated
        // header is never added; otherwise the header is placed above the list.
        if (setActionBar(R.layout.common_header)) {
            ((TextView) getUiComponentFromActionBar(R.id.textview_common_header_title)).setText(getString(R.string.T927));
        } else {
            // ヘッダー部にタイトルを設置
            ((TextView) header.findViewById(R.id.textview_common_header_title)).setText(getString(R.string.T927));
            linearLayout.addView(header, layoutParams);
        }

        linearLayout.addView(mListView, layoutParams);

        setContentView(linearLayout);
    }

    /**
     * サブActivityからの返り値を受け取る．
     * ここでは特に何もせず，モードの変化があったかどうかの判定のみに従事する．
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A nonzero sub-screen result replaces the previous one. A screen closed without a
        // result (0) keeps an earlier change, for example a source change (1).
        if (resultCode != 0) {
            mChanged = resultCode;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back returns mChanged as the result code, so the calling activity gets 0 when no
            // sub-screen reported a nonzero result.
            setResult(mChanged);
            finish();
            result = true;
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }

        return result;
    }

    /**
     * Starts the sub-screen that matches the entry key, always with request code 0, so
     * onActivityResult tells results apart only by resultCode; a key matching none of the five
     * opens nothing.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            final String key = preference.getKey();
            Log.d("SF", "onPreferenceClick "+key);

            Log.d("SF", "scan_device");
            if (key.equals("scan_device")) {
                Log.d("SF", "scan_device");
                final Intent intent = new Intent(ScanSettings.this, ScanDeviceSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_source")) {
                Log.d("SF", "scan_source");
                final Intent intent = new Intent(ScanSettings.this, ScanSourceSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_image_type")) {
                Log.d("SF", "scan_image_type");
                final Intent intent = new Intent(ScanSettings.this, ScanImageTypeSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_resolution")) {
                Log.d("SF", "scan_resolution");
                final Intent intent = new Intent(ScanSettings.this, ScanResolutionSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("scan_advanced_settings")) {
                Log.d("SF", "scan_advance_settings");
                final Intent intent = new Intent(ScanSettings.this, ScanAdvancedSettings.class);
                startActivityForResult(intent, 0);
            }
            return false;
        }
    };

    /**
     * Registered with Scan in onResume when a search is restarted, and cleared in onPause.
     */
    final ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void OnScannerFound(String strName, String strIPAddress) {
        }

        @Override
        public void OnScanProgress(String strFileName) {
        }

        @Override
        public void OnScanCompleted(String strFileName) {
        }

        @Override
        public void OnScanFinished() {
        }

        @Override
        public void OnScanError(int nCode) {
        }

        @Override
        public void OnFindScannerCompleted(int nNums) {
            // スキャナ検索終了コール
        }
    };
}
