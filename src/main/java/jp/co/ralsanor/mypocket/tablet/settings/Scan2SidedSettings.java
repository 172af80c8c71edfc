/*
 * Lets the user choose the scanner's two-sided option from a list of radio buttons; tapping any
 * button returns to the caller. onCreate reads the saved option value and the scanner address from
 * per-user preferences, selects the scanner through the Scan singleton, and builds the buttons
 * from what GetSupportedOption reports. Selection changes update mScanParam.nOptionControl and
 * mark mChanged, which is passed back with setResult before finish. onPause writes the value under
 * two keys. When the scanner cannot be selected or queried, a single checked button shows the
 * saved setting, and nothing is changed or saved.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.scan.Scan;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * スキャン＞両面設定画面.
 */
public class Scan2SidedSettings extends RootActivity {

    private String mDeviceName;          /** 機器名 */
    private LinearLayout mHeader;        /** ヘッダー部分 */
    private RadioGroup mRadioGroup;      /** RadioGroup */
    private ScrollView mScrollView;      /** ScrollView */
    private SharedPreferences mPreferences;
    private Scan.ScanParam mScanParam;   /** 画像の両面指定(0：オフ、1：長手、2：短手) */
    /**
     * 0 only when SetScanner succeeded and GetSupportedOption returned 0; createRadioButton sets
     * it to -1 when the query fails. Every change and every save in this screen depends on it
     * being 0.
     */
    private int mFind;                   /** OCスキャナ選択判定 */
    /**
     * Returned to the caller as the result code. It stays 0 when the tapped button was already the
     * current option.
     */
    private int mChanged = 0;            /** 設定の変化状態(0：変化無し、1：変化有り) */

    /**
     * ラジオボタンタップ時のリスナ
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Log.d("SF", "onClick");
            //前画面に戻す
            if (mFind == 0) {
                // A RadioButton toggles before its click listener runs, so onCheckedChanged has
                // already updated mChanged for this tap. With mFind nonzero, no result is set and
                // finish returns the default result, RESULT_CANCELED (0).
                setResult(mChanged);
            }
            finish();
        }
    };

    /**
     * ラジオボタン選択変更時のリスナ.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener
    = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {
            Log.d("SF", "onCheckedChanged");

            if (mFind == 0) {
                // Id 0 is the SCAN_2_SIDE[0] button and stores 2. Id 1 is the SCAN_2_SIDE[1]
                // button and stores 1 unless the value is already 0 or 1, so a stored 0 survives.
                // Comparing with the current value keeps mChanged at 0 when a button is checked to
                // match it, including when createRadioButton adds an already checked button to the
                // group.
                if (checkedId == 0) {
                    if (mScanParam.nOptionControl != 2) {
                        mChanged = 1;
                        mScanParam.nOptionControl = 2;
                    }
                } else if (checkedId == 1) {
                    if (mScanParam.nOptionControl != 0
                    && mScanParam.nOptionControl != 1) {
                        mChanged = 1;
                        mScanParam.nOptionControl = 1;
                    }
                }
            }
        };
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SF", "onCreate");

        // ScanParam is an inner class of the Scan singleton. It must exist before
        // createRadioButton, whose checked buttons can trigger the listener that reads it.
        mScanParam = Scan.getInstance().new ScanParam();

        // Mode 0 is Context.MODE_PRIVATE.
        mPreferences = getSharedPreferences(CommonUtils.getUserId(), 0);

        // レイアウト設定
        createLayout();

        mDeviceName = mPreferences.getString("SCAN_NAME", "");
        // Defaults to 0. It is read before createRadioButton, which checks buttons from it.
        mScanParam.nOptionControl = mPreferences.getInt("SCAN_OPTION_CONTROL", 0);

        // 該当デバイスを開く
        String address = mPreferences.getString("SCAN_ADDRESS", "");
        // createRadioButton must run after this call because it branches on mFind.
        mFind = Scan.getInstance().SetScanner(address);

        createRadioButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SF", "onPause");
        // Saving only when mFind is 0 means the fallback screen leaves preferences untouched. The
        // value is written both as the general setting and under a key prefixed with the saved
        // scanner name.
        if (mFind == 0) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("SCAN_OPTION_CONTROL", mScanParam.nOptionControl);
            editor.putInt(mDeviceName + "_SCAN_OPTION_CONTROL", mScanParam.nOptionControl);
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("SF", "onDestroy");
        super.onDestroy();
    }

    private void createLayout() {
        mRadioGroup = new RadioGroup(this);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mScrollView = new ScrollView(this);
        mScrollView.addView(mRadioGroup);

        FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        frameLayout.removeAllViews();

        LinearLayout  mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.common_header, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

        // With an action bar, the T931 title goes there and mHeader is never added.
        if (setActionBar(R.layout.common_header)) {
            //ActionBarにヘッダーを作成する処理
            TextView headerTextView = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T931));
        } else {
            //通常のActivityに作成する処理
            TextView headerTextView = (TextView) mHeader.findViewById(R.id.textview_common_header_title);
            headerTextView.setText(getString(R.string.T931));
            mainLayout.addView(mHeader, layoutParams);
        }

        mainLayout.addView(mScrollView, layoutParams);

        setContentView(mainLayout);
    }

    private void createRadioButton() {
        mRadioGroup.removeAllViews();
        Log.d("SF", "createRadioButton mFind = " + mFind);

        int[] resolutions = new int[64];             /** 対応解像度の配列 */
        // GetSupportedOption writes the duplex support flag into element 0.
        int[] ADFDuplexEnable = new int[1];          /** 両面対応 */

        /** スキャン機の対応状況を取得 */
        if (mFind == 0) {
            int result = Scan.getInstance().GetSupportedOption(resolutions, ADFDuplexEnable);
            // A failed query is treated like an unselected scanner: it switches to the fallback
            // branch and disables changing and saving.
            if (result != 0) {
                mFind = -1;
            }
        }

        // The SCAN_2_SIDE[0] button (id 0) appears only when duplex is reported and the saved
        // value is not 0; the SCAN_2_SIDE[1] button (id 1) always appears. A saved 2 checks the
        // first button; 0 or 1 checks the second. Example: with duplex supported and a saved 0,
        // only the second button is shown, checked.
        if (mFind == 0) {
            /** スキャナから確認できた場合 */

            if (ADFDuplexEnable[0] != 0 && mScanParam.nOptionControl != 0) {
                /** 両面対応の場合 */
                RadioButton radio1 = new RadioButton(this);
                radio1.setText(PsValue.SCAN_2_SIDE[0]);
                radio1.setTextColor(getResources().getColor(R.color.color_black));
                radio1.setId(0);
                radio1.setOnClickListener(mOnClickListener);
                if (mScanParam.nOptionControl == 2) {
                    radio1.setChecked(true);
                }
                mRadioGroup.addView(radio1);
            }

            RadioButton radio2 = new RadioButton(this);
            radio2.setText(PsValue.SCAN_2_SIDE[1]);
            radio2.setTextColor(getResources().getColor(R.color.color_black));
            radio2.setId(1);
            radio2.setOnClickListener(mOnClickListener);
            if (mScanParam.nOptionControl == 0 || mScanParam.nOptionControl == 1) {
                radio2.setChecked(true);
            }
            mRadioGroup.addView(radio2);

        } else {
            /** スキャナから確認できなかった場合 */
            RadioButton radio = new RadioButton(this);
            // The fallback button has no id and only displays the saved value: SCAN_2_SIDE[0] for
            // 2, SCAN_2_SIDE[1] otherwise. Tapping it just closes the screen, since mFind is
            // nonzero.
            if (mScanParam.nOptionControl == 2) {
                radio.setText(PsValue.SCAN_2_SIDE[0]);
            } else {
                radio.setText(PsValue.SCAN_2_SIDE[1]);
            }
            radio.setTextColor(getResources().getColor(R.color.color_black));
            radio.setOnClickListener(mOnClickListener);
            radio.setChecked(true);
            mRadioGroup.addView(radio);
        }
    }
}
