/*
 * Hub screen for print settings. It lists the printer, paper size, media type, layout, quality,
 * copies and advanced options as preferences, and each entry except copies opens its own settings
 * screen. onResume re-checks the saved printer address with the Print singleton, then refreshes
 * every summary from the user's preferences, so values changed in a child screen show on return.
 * The result code mFind decides whether the copy count is loaded and saved or a background printer
 * search runs instead. Result codes from child screens are OR-ed into mChanged and handed back
 * when the back key closes the screen.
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

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.PrintCallback;
import jp.co.ralsanor.mypocket.print.PrintErrorCodes;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;

/**
 * 印刷設定画面を表示するActivityクラス
 */
public class PrintSettings extends RootPreferenceActivity {

    private PreferenceScreen mPreferenceScreenPrinter;
    private PreferenceScreen mPreferenceScreenMediaSize;
    private PreferenceScreen mPreferenceScreenMediaType;
    private PreferenceScreen mPreferenceScreenLayout;
    private PreferenceScreen mPreferenceScreenQuality;
    private PreferenceScreen mPreferenceScreenAdvanced;
    /**
     * Copy-count control limited to 1..30 in onResume; its count is the value saved as
     * PRINT_COPIES.
     */
    private PreferenceItemPsChangeButton mPreferenceScreenCopies;
    private SharedPreferences mPreferences;
    private Print.PrintParam mPrintParam;
    private ListView mListView;
    /**
     * 0 when the saved printer answered and was set, otherwise a failure code that triggers a
     * printer search; it keeps its earlier value (0 at first) when no address is saved.
     */
    private int mFind;
    /**
     * Bitwise OR of the result codes from screens started for result, passed to setResult when the
     * back key is pressed.
     */
    private int mChanged = 0;

    /**
     * Dispatches on the preference key. Paper size, layout and advanced settings are started for
     * result, so their codes reach onActivityResult; printer, media type and quality are started
     * plainly and send nothing back.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Log.d("SF", "onPreferenceClick");
            String key = preference.getKey();
            if (key.equals("print_device")) {
                Log.d("SF", "print_device");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintDeviceSettings.class);
                startActivity(intent);
            } else if (key.equals("print_paper_size")) {
                Log.d("SF", "print_paper_size");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintMediaSizeSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("print_media_type")) {
                Log.d("SF", "print_media_type");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintMediaTypeSettings.class);
                startActivity(intent);
            } else if (key.equals("print_layout")) {
                Log.d("SF", "print_layout");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintLayoutSettings.class);
                startActivityForResult(intent, 0);
            } else if (key.equals("print_quality")) {
                Log.d("SF", "print_quality");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintQualitySettings.class);
                startActivity(intent);
            } else if (key.equals("print_advanced_settings")) {
                Log.d("SF", "print_advanced_settings");
                final Intent intent = new Intent(PrintSettings.this,
                        PrintAdvancedSettings.class);
                startActivityForResult(intent, 0);
            }
            // Returning false lets the preference framework apply its default click handling as
            // well.
            return false;
        }
    };

    /**
     * Every handler is empty; the callback is registered only so FindPrinter has one during the
     * search, and search results do not change this screen.
     */
    final PrintCallback mPrintCallback = new PrintCallback() {
        public void OnPrinterFound(String strName, String strIPAddress) {
        }

        public void OnFindPrinterCompleted(int nNums) {
        }

        public void OnPrintProgress(int nCopy, int nFileCount, int nPercentage) {
        }

        public void OnPrintFinished() {
        }

        public void OnPrintError(int nCode, int nContinue) {
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findPreference returns null for a key not defined in this resource, so every key looked
        // up below must exist there with the matching type.
        addPreferencesFromResource(R.xml.print_settings_prefs);

        mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
        mPreferenceScreenPrinter = (PreferenceScreen) findPreference("print_device");
        mPreferenceScreenMediaSize = (PreferenceScreen) findPreference("print_paper_size");
        mPreferenceScreenMediaType = (PreferenceScreen) findPreference("print_media_type");
        mPreferenceScreenLayout = (PreferenceScreen) findPreference("print_layout");
        mPreferenceScreenQuality = (PreferenceScreen) findPreference("print_quality");
        mPreferenceScreenCopies = (PreferenceItemPsChangeButton) findPreference("print_copies");
        mPreferenceScreenAdvanced = (PreferenceScreen) findPreference("print_advanced_settings");

        mPreferenceScreenPrinter.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenMediaSize.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenMediaType.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenLayout.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenQuality.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenAdvanced.setOnPreferenceClickListener(mOnPreferenceClickListener);

        // Filled from preferences in onResume rather than here, so it is refreshed each time the
        // screen comes back to the front.
        mPrintParam = Print.getInstance().new PrintParam();

        createLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String address = mPreferences.getString("PRINT_ADDRESS", "");
        // With no saved address, both the probe and the search are skipped.
        if (!address.equals("")) {
            // A successful probe or EPS_ERR_PRINTER_NOT_USEFUL both go on to SetPrinter, whose
            // code then becomes mFind.
            mFind = Print.getInstance().ProbePrinter(address, 1);
            if ((mFind == 0) || (mFind == PrintErrorCodes.EPS_ERR_PRINTER_NOT_USEFUL)) {
                mFind = Print.getInstance().SetPrinter(address);
            }
            // On any failure, a search that may still be running is cancelled before a new one is
            // started with the empty callback.
            if (mFind != 0) {
                Print.getInstance().CancelFindPrinter();
                Print.SetCallback(mPrintCallback);
                Print.getInstance().FindPrinter(5);
            }
        }

        final String name = mPreferences.getString("PRINT_NAME", "");
        mPrintParam.nMediaSize = mPreferences.getInt("PRINT_MEDIA_SIZE", 0);
        mPrintParam.nMediaType = mPreferences.getInt("PRINT_MEDIA_TYPE", 0);
        mPrintParam.nPrintLayout = mPreferences.getInt("PRINT_LAYOUT", 0);
        mPrintParam.nPrintQuality = mPreferences.getInt("PRINT_QUALITY", 0);
        mPrintParam.nCopies = mPreferences.getInt("PRINT_COPIES", 0);

        // Names longer than STRING_MAX_LENGTH are cut to their first 10 characters for the
        // summary.
        if (name.length() <= PsValue.STRING_MAX_LENGTH) {
            mPreferenceScreenPrinter.setSummary(name);
        } else {
            mPreferenceScreenPrinter.setSummary(name.substring(0, 10));
        }

        // Stored values are indexes into the PsValue label arrays, each defaulting to 0 when
        // unset.
        mPreferenceScreenMediaSize
                .setSummary(PsValue.PRINT_MEDIA_SIZE[mPrintParam.nMediaSize]);
        mPreferenceScreenMediaType
                .setSummary(PsValue.PRINT_MEDIA_TYPE[mPrintParam.nMediaType]);
        mPreferenceScreenLayout.setSummary(PsValue.PRINT_LAYOUT[mPrintParam.nPrintLayout]);
        mPreferenceScreenQuality.setSummary(PsValue.PRINT_QUALITY[mPrintParam.nPrintQuality]);

        mPreferenceScreenCopies.setMinMax(1, 30);

        // A usable printer is set again, and a stored copy count outside 1..30 is reset to 1; for
        // example, the unset default 0 becomes 1, and so does 45.
        if (mFind == 0) {
            Print.getInstance().SetPrinter(address);
            if ((mPrintParam.nCopies < 1) || (30 < mPrintParam.nCopies)) {
                mPrintParam.nCopies = 1;
            }
            mPreferenceScreenCopies.setCount(mPrintParam.nCopies);
        } else {
            // Without a usable printer the control shows 1, and onPause does not save it.
            mPreferenceScreenCopies.setCount(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Copies are saved only while the printer is usable; otherwise the search started in
        // onResume is cancelled and the callback is unregistered with null.
        if (mFind == 0) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("PRINT_COPIES", mPreferenceScreenCopies.getCount());
            editor.commit();
        } else {
            Print.getInstance().CancelFindPrinter();
            Print.SetCallback(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void createLayout() {
        final FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(
                android.R.id.content);
        frameLayout.removeAllViews();

        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout header = (LinearLayout) getLayoutInflater().inflate(
                R.layout.common_header, null);
        // Reuses the PreferenceActivity's own list view, which has to leave its current parent
        // before it can join the new layout; any failure while detaching is ignored.
        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
        try {
            final ViewGroup parent = (ViewGroup) mListView.getParent();
            if (parent != null)
                parent.removeView(mListView);
        } catch (Throwable e) {
        }
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title goes into the action bar when it can host the common header; otherwise the
        // header is added above the list.
        if (setActionBar(R.layout.common_header)) {
            final TextView headerTitle = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T941));
        } else {
            final TextView headerTitle = (TextView) header.findViewById(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T941));
            mainLayout.addView(header, layoutParams);
        }
        mainLayout.addView(mListView, layoutParams);

        setContentView(mainLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A change reported by any child screen is kept, so the back key passes it on.
        mChanged |= resultCode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The back key returns the collected change flags as the result code before finishing;
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(mChanged);
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

}
