/*
 * Lets the user choose the scan source, the first or second label of PsValue.SCAN_SOURCES, from a
 * group of radio buttons. onCreate builds the layout, reads the stored source and scanner, selects
 * the scanner and then builds the buttons from the options the scanner supports; createRadioButton
 * relies on mRadioGroup from createLayout and on mFind from that selection. A tap checks a button,
 * which updates nOptionControl and mChanged, and then closes the screen with mChanged as the
 * result. onPause stores the source under a general key and a device-specific key, but only while
 * every scanner call has succeeded.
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

public class ScanSourceSettings extends RootActivity {

    private LinearLayout mHeader;
    private RadioGroup mRadioGroup;
    private ScrollView mScrollView;
    private SharedPreferences mPreferences;
    private Scan.ScanParam mScanParam;

    /**
     * Becomes 1 once the user switches between the first and second source, and stays 0 otherwise;
     * it is returned as the result code.
     */
    private int mChanged = 0;
    /**
     * Status of the scanner calls: 0 on success, the SetScanner status if that call failed, or -1
     * if GetSupportedOption failed; any nonzero value blocks changes, the result code and saving.
     */
    private int mFind;
    /**
     * Prefix for the device-specific copy of the source written in onPause.
     */
    private String mDeviceName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("SF","onCreate");

        mScanParam = Scan.getInstance().new ScanParam();

        mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);

        // 設定画面のレイアウトの作成を行う．
        createLayout();

        // スキャナーと接続を行う．
        mDeviceName = mPreferences.getString("SCAN_NAME", "");
        // Read before createRadioButton, which decides which button is checked from this value.
        mScanParam.nOptionControl = mPreferences.getInt("SCAN_OPTION_CONTROL", 0);
        String strAddress = mPreferences.getString("SCAN_ADDRESS", "");
        mFind = Scan.getInstance().SetScanner(strAddress);
        

        // ラジオボタンの作成を行う．
        createRadioButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("SF","onPause");

        // Runs on every pause, including when a tap closes the screen, so the value in mScanParam
        // is written even when it has not changed.
        if(mFind == 0){
	        SharedPreferences.Editor editor = mPreferences.edit();
	        editor.putInt("SCAN_OPTION_CONTROL", mScanParam.nOptionControl);

	        // For a stored device name X, the second key is X_SCAN_OPTION_CONTROL.
	        editor.putInt(mDeviceName + "_SCAN_OPTION_CONTROL", mScanParam.nOptionControl);

	        editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SF","onDestroy");
    }


    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Log.d("SF","onClick");
            // A RadioButton toggles itself, which fires onCheckedChanged, before its click
            // listener runs, so mChanged is already up to date here; after a failed scanner call
            // no result is set, and the caller gets the default RESULT_CANCELED, which is 0.
            if(mFind == 0)
            	setResult(mChanged);
            finish();
        }
    };

    /**
     * 画面レイアウトを作成する．
     */
    private void createLayout() {

        // The listener is attached while the group is still empty; createRadioButton adds the
        // buttons later.
        mRadioGroup = new RadioGroup(this);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mScrollView = new ScrollView(this);
        mScrollView.addView(mRadioGroup);

        final FrameLayout layout = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        layout.removeAllViews();

        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (setActionBar(R.layout.common_header)) {
            ((TextView) getUiComponentFromActionBar(R.id.textview_common_header_title)).setText(getString(R.string.T934));
        } else {
            // ヘッダー部にタイトルを設置
            ((TextView) mHeader.findViewById(R.id.textview_common_header_title)).setText(getString(R.string.T934));
            linearLayout.addView(mHeader, layoutParams);
        }

        linearLayout.addView(mScrollView, layoutParams);

        setContentView(linearLayout);
    }

    /**
     * ラジオボタンを作成する．
     */
    private void createRadioButton() {

        // Clears any earlier buttons so the group can be rebuilt.
        mRadioGroup.removeAllViews();

        // Output arrays filled in by GetSupportedOption; only the first element of ADFDuplexEnable
        // is read here.
        int[] resolutions    = new int[64];
        int[] ADFDuplexEnable = new int[1];

        Scan scan = Scan.getInstance();
        if(mFind == 0) {
        	mFind = scan.GetSupportedOption(resolutions, ADFDuplexEnable);
        	// Any failing status becomes -1, which also disables editing and saving.
        	if(mFind != 0){
        		mFind = -1;
        	}
        }

        if(mFind == 0) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setText(PsValue.SCAN_SOURCES[0]);
            radioButton.setTextColor(getResources().getColor(R.color.color_black));
            radioButton.setId(0);
            radioButton.setOnClickListener(mOnClickListener);

            // The first source is checked when the scanner reports flag 0, where it is the only
            // choice, or when it is the stored value.
            if (ADFDuplexEnable[0] == 0
                    || mScanParam.nOptionControl == 0)
                radioButton.setChecked(true);

            mRadioGroup.addView(radioButton);

            // The second source is offered only for flag 1 or 2. Stored values 1 and 2 both check
            // button id 1, and selecting it keeps the stored value.
            if (ADFDuplexEnable[0] == 1
                    || ADFDuplexEnable[0] == 2) {
	            radioButton = new RadioButton(this);
	            radioButton.setText(PsValue.SCAN_SOURCES[1]);
	            radioButton.setTextColor(getResources().getColor(R.color.color_black));
	            radioButton.setId(1);
	            radioButton.setOnClickListener(mOnClickListener);

	            if (mScanParam.nOptionControl == 1 || mScanParam.nOptionControl == 2)
	                radioButton.setChecked(true);

	            mRadioGroup.addView(radioButton);
        	}
        }else{
        	// After a failed scanner call, a single checked button without an id shows the stored
        	// source; tapping it only closes the screen.
        	RadioButton radioButton = new RadioButton(this);
        	if (mScanParam.nOptionControl == 1 || mScanParam.nOptionControl == 2)
        		radioButton.setText(PsValue.SCAN_SOURCES[1]);
        	else
        		radioButton.setText(PsValue.SCAN_SOURCES[0]);

            radioButton.setTextColor(getResources().getColor(R.color.color_black));
            radioButton.setOnClickListener(mOnClickListener);
            radioButton.setChecked(true);
            mRadioGroup.addView(radioButton);
        }
    }

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d("SF","onCheckedChanged");
            if(mFind == 0) {
            	// The feeder button stands for 1 and 2 (2-sided), so only a change of source counts.
            	if ((mScanParam.nOptionControl == 0) != (checkedId == 0)) {
            		// Example: stored 0 with button 1 checked sets the value to 1 and mChanged to
            		// 1; stored 2 with button 1 checked changes nothing and keeps 2.
            		mScanParam.nOptionControl = checkedId;
            		mChanged = 1;
            	}
            }
        }
    };
}
