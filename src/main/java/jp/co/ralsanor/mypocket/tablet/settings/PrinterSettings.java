/*
 * Shows the printer settings screen as a preference list under a common header: the print_device
 * entry opens PrintDeviceSettings, and printer_status shows the state of the saved printer. On
 * each resume it reads the saved printer address from per-user preferences, probes and selects
 * that printer through the Print singleton, and keeps the result in mFind. When the printer is
 * selected, a single-thread scheduler polls its status every 2000 ms and posts each update to the
 * UI thread through mHandler. Otherwise a not-found message is shown and a printer search is
 * started. onPause stops the polling or cancels the search, depending on mFind.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.PrintCallback;
import jp.co.ralsanor.mypocket.print.PrintErrorCodes;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;

/**
 * プリンタ設定画面.
 */
public class PrinterSettings extends RootPreferenceActivity {

    /**
     * Per-user preferences opened in onCreate under the id from CommonUtils.getUserId(); onResume
     * reads PRINT_ADDRESS and PRINT_NAME from it.
     */
    private SharedPreferences     mPreferences;              /** SharedPreferences */
    /** PreferenceScreen(プリンタ選択) */
    private PreferenceScreen      mPreferenceScreenPrinter;
    /** PreferenceScreen(プリンタ状態) */
    private PreferenceScreen      mPreferenceScreenPrinterStatus;
    /**
     * 0 means the saved printer was set. onResume, onPause, GetStatusStart and GetStatusStop all
     * read it, so polling and search cleanup follow whatever result the last resume produced.
     */
    private int                   mFind;                     /** OCプリンタ選択判定 */
    /**
     * Each GetStatusStart creates a new scheduler here and GetStatusStop shuts it down; it stays
     * null until the first poll starts.
     */
    private ScheduledExecutorService mSrv;                   /** 定期実行 */
    private ListView     mListView;                          /** 標準のListView */
    /** UI操作用ハンドラ */
    Handler                       mHandler = new Handler();
    /**
     * Preferenceタップ時のリスナ
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference pref) {
            Log.d("SF", "onPreferenceClick");
            // Only the print_device entry reacts. Returning false leaves the click to the
            // preference's default handling.
            if (pref.getKey().equals("print_device")) {
                Log.d("SF", "print_device");
                Intent intent = new Intent(PrinterSettings.this, PrintDeviceSettings.class);
                startActivity(intent);
            }
            return false;
        };
    };

    /** OC印刷Callback. */
    final PrintCallback mPrintCallback = new PrintCallback() {
        // The callback methods are empty, so search events do not change this screen. onResume
        // registers the callback before FindPrinter, and onPause clears it.
        @Override
        public void OnPrinterFound(
            String strName,
            String strIPAddress) {

        }

        @Override
        public void OnFindPrinterCompleted(int nNums) {
        }

        @Override
        public void OnPrintProgress(
            int nCopy,
            int nFileCount,
            int nPercentage) {
        }

        @Override
        public void OnPrintFinished() {
        }

        @Override
        public void OnPrintError(int nCode, int nContinue) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("SF", "onCreate");
        // The preferences must be loaded before the findPreference lookups below, which would
        // otherwise find nothing.
        addPreferencesFromResource(R.xml.printer_settings_prefs);

        // Mode 0 is Context.MODE_PRIVATE.
        mPreferences = getSharedPreferences(CommonUtils.getUserId(), 0);

        mPreferenceScreenPrinter = (PreferenceScreen) findPreference("print_device");
        mPreferenceScreenPrinter.setOnPreferenceClickListener(mOnPreferenceClickListener);

        mPreferenceScreenPrinterStatus = (PreferenceScreen) findPreference("printer_status");

        // レイアウト設定
        createLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("SF", "onResume");

        /** プリンタ選択検索 */
        String address = mPreferences.getString("PRINT_ADDRESS", "");
        // An empty address means no printer was chosen: nothing is probed, no polling starts, and
        // mFind keeps its earlier value.
        if (!address.equals("")) {
            // Probe with argument 1. A result of 0 or EPS_ERR_PRINTER_NOT_USEFUL goes on to
            // SetPrinter, whose result replaces mFind; any other probe result is kept as the
            // failure.
            mFind = Print.getInstance().ProbePrinter(address, 1);
            if (mFind == 0 || mFind == PrintErrorCodes.EPS_ERR_PRINTER_NOT_USEFUL) {
                mFind = Print.getInstance().SetPrinter(address);
            }
            // Any nonzero mFind counts as not found. An earlier search is cancelled before the
            // callback is set and a new search starts with argument 5, which onPause cancels
            // again.
            if (mFind != 0) {
                /** プリンタが見つからないエラーの場合 */
                mPreferenceScreenPrinterStatus.setTitle("プリンターが見つかりません");
                mPreferenceScreenPrinterStatus.setSummary("");

                Print.getInstance().CancelFindPrinter();
                Print.SetCallback(mPrintCallback);
                Print.getInstance().FindPrinter(5);
            } else {
                // Polling starts only on this path, where mFind is 0.
                GetStatusStart();
            }
        }

        String printerName = mPreferences.getString("PRINT_NAME", "");
        // Names up to PsValue.STRING_MAX_LENGTH characters are shown whole; longer ones are cut to
        // their first 10 characters.
        if (printerName.length() <= PsValue.STRING_MAX_LENGTH) {
            mPreferenceScreenPrinter.setSummary(printerName);
        } else {
            mPreferenceScreenPrinter.setSummary(printerName.substring(0, 10));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stopping here pairs with GetStatusStart in onResume, so the scheduler runs only while
        // the screen is in the foreground.
        GetStatusStop();
        // A nonzero mFind means onResume started a search with mPrintCallback, which is cancelled
        // and unregistered here.
        if (mFind != 0) {
            Print.getInstance().CancelFindPrinter();
            Print.SetCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SF", "onDestroy");
    }

    private void createLayout() {
        // The content frame of the decor view is emptied and replaced by a vertical layout holding
        // an optional header above the activity's own preference ListView.
        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        frameLayout.removeAllViews();

        LinearLayout  mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout header = (LinearLayout)this.getLayoutInflater().inflate(R.layout.common_header, null);

        // 標準のListViewを取得
        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

        // ListViewをViewのツリーから外す
        try {
            // A view can have only one parent, so the ListView is detached from its framework
            // container before mainLayout adds it; addView would throw otherwise.
            ViewGroup parent = (ViewGroup) mListView.getParent();
            if (parent != null) {
                parent.removeView(mListView);
            }
        } catch (Throwable t) {
            // 無視
        }
        //レイアウトの設定
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // When setActionBar accepts the header layout, the T926 title goes into the action bar and
        // the inflated header is not used; otherwise the header is placed above the list.
        if (setActionBar(R.layout.common_header)) {
            TextView headerTextView = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T926));
        } else {
            TextView headerTextView = (TextView) header.findViewById(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T926));
            mainLayout.addView(header, layoutParams);
        }
        mainLayout.addView(mListView, layoutParams);
        setContentView(mainLayout);
    }

    /**
     * Does nothing unless mFind is 0. The first run is immediate and later runs follow every 2000
     * ms on the scheduler thread. Each run only posts work to mHandler, which was created with the
     * activity on the main thread, so the preference is always updated on the UI thread.
     */
    private void GetStatusStart() {
        if (mFind == 0) {
            mSrv = Executors.newSingleThreadScheduledExecutor();
            mSrv.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // One-element arrays serve as out parameters that GetPrinterStatus
                            // fills.
                            int[] printerStatus = new int[1];
                            int[] errorCode = new int[1];
                            int ret;

                            // ステータスを取得
                            ret = Print.getInstance().GetPrinterStatus(printerStatus, errorCode);

                            // A nonzero return uses fixed entries of the error tables: title 1 and
                            // summary 0.
                            if (ret != 0) {
                                /** 通信エラーの場合 */
                                mPreferenceScreenPrinterStatus.setTitle(PsValue.PRINT_ERROR_STATUS_TITLE[1]);
                                mPreferenceScreenPrinterStatus.setSummary(
                                    PsValue.PRINT_ERROR_STATUS_SUMMARY[0] );
                            } else {
                                // Status 4 selects the error tables indexed by errorCode[0]; any
                                // other status indexes the status tables by the status itself.
                                // Both values must therefore lie within the bounds of the PsValue
                                // arrays.
                                if (printerStatus[0] == 4) {
                                    /** 印刷先のOC機器がエラーの場合 */
                                    mPreferenceScreenPrinterStatus.setTitle(
                                        PsValue.PRINT_ERROR_STATUS_TITLE[errorCode[0]]);
                                    mPreferenceScreenPrinterStatus.setSummary(
                                        PsValue.PRINT_ERROR_STATUS_SUMMARY[errorCode[0]]);
                                } else {
                                    /** 正常取得 */
                                    mPreferenceScreenPrinterStatus.setTitle(
                                        PsValue.PRINT_STATUS_TITLE[printerStatus[0]]);
                                    mPreferenceScreenPrinterStatus.setSummary(
                                        PsValue.PRINT_STATUS_SUMMARY[printerStatus[0]]);
                                }
                            }
                        }
                    });
                }
            }, 0, 2000L, TimeUnit.MILLISECONDS);
        }
    }

    private void GetStatusStop() {
        // 定期実行を停止
        if (mFind == 0 && mSrv != null) {
            // shutdownNow stops further runs, but a poll already posted to mHandler can still
            // update the screen.
            mSrv.shutdownNow();
        }
    }
}
