/*
 * Shows the print-quality choices as a radio list and records the chosen one for the current
 * printer setup. onCreate reads the user's saved printer name, media size, media type and quality
 * from preferences and points the Print singleton at the saved address. Only then does it build
 * the buttons, because both the list and whether edits are allowed depend on the result code
 * mFind. A selection updates the PrintParam, onPause writes it back to preferences, and tapping
 * any button closes the screen.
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

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * 印刷品質設定画面を表示するActivityクラス
 */
public class PrintQualitySettings extends RootActivity {

    /**
     * Preferences file named after the current user id; read in onCreate and written in onPause.
     */
    private SharedPreferences mPreferences;
    private RadioGroup mRadioGroup;
    private ScrollView mScrollView;
    private LinearLayout mHeader;
    /**
     * Holds the media size, media type and quality loaded from preferences; the quality field is
     * the only one this screen edits.
     */
    private Print.PrintParam mPrintParam;
    /**
     * Printer name from preferences, used as the prefix of the per-device quality key saved in
     * onPause.
     */
    private String mDeviceName;
    /**
     * 0 when the printer was set and reported supported qualities; any other value switches to a
     * single read-only button and blocks saving.
     */
    private int mFind;

    /**
     * Attached to every radio button, so choosing an option closes the screen; the choice itself
     * is persisted by onPause.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("SF", "onClick");
            finish();
        }
    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int id) {
            Log.d("SF", "onCheckedChanged");
            // Changes are kept only while the printer is usable, so the fallback button built in
            // createRadioButton cannot alter the stored quality.
            if (mFind == 0) {
                // Button ids are indexes into PsValue.PRINT_QUALITY, so the checked id is stored
                // directly as the quality value.
                mPrintParam.nPrintQuality = id;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("SF", "onCreate");

        // PrintParam is an inner class of the Print singleton, hence the qualified new.
        mPrintParam = Print.getInstance().new PrintParam();

        mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
        // Must run before createRadioButton, which fills the RadioGroup created here.
        createLayout();

        mDeviceName = mPreferences.getString("PRINT_NAME", "");
        mPrintParam.nMediaSize = mPreferences.getInt("PRINT_MEDIA_SIZE", 0);
        mPrintParam.nMediaType = mPreferences.getInt("PRINT_MEDIA_TYPE", 0);
        mPrintParam.nPrintQuality = mPreferences.getInt("PRINT_QUALITY", 0);

        String address = mPreferences.getString("PRINT_ADDRESS", "");
        // mFind has to be known before createRadioButton, which uses it to choose between the
        // supported list and the fallback.
        mFind = Print.getInstance().SetPrinter(address);

        createRadioButton();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("SF", "onPause");
        if (mFind == 0) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt("PRINT_QUALITY", mPrintParam.nPrintQuality);
            // The quality is also stored as a string under a key built from device name, media
            // size and media type; for example, name P with size 2 and type 0 gives
            // P_PRINT_2_0_QUALITY.
            editor.putString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_"
                    + mPrintParam.nMediaType + "_QUALITY",
                    Integer.toString(mPrintParam.nPrintQuality));
            editor.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SF", "onDestroy");
    }

    private void createLayout() {
        mRadioGroup = new RadioGroup(this);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

        mScrollView = new ScrollView(this);
        mScrollView.addView(mRadioGroup);

        // Clears whatever content view the base class installed before the new layout is attached.
        final FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(
                android.R.id.content);
        frameLayout.removeAllViews();

        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // When the action bar can host the common header, the title goes there; otherwise the
        // inflated header is added above the scroll view.
        if (setActionBar(R.layout.common_header)) {
            final TextView headerTitle = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T940));
        } else {
            final TextView headerTitle = (TextView) mHeader
                    .findViewById(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T940));
            mainLayout.addView(mHeader, layoutParams);
        }
        mainLayout.addView(mScrollView, layoutParams);

        setContentView(mainLayout);
    }

    private void createRadioButton() {
        RadioButton button;
        int size = 0;
        // Room for up to three quality ids filled by GetSupportedQualityIDs; the returned size
        // says how many are valid.
        int[] ids = new int[3];

        mRadioGroup.removeAllViews();

        if (mFind == 0) {
            size = Print.getInstance().GetSupportedQualityIDs(mPrintParam.nMediaSize,
                    mPrintParam.nMediaType, ids);
            // No supported quality for this media size and type is treated like an unusable
            // printer, which selects the fallback below.
            if (size == 0) {
                mFind = -1;
            }
        }

        if (mFind == 0) {
            // One button per supported id, in the order returned, labelled by the matching
            // PRINT_QUALITY entry; an id outside that array gets no button. For example, ids {0,
            // 2} with size 2 give two buttons with ids 0 and 2.
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < PsValue.PRINT_QUALITY.length; j++) {
                    if (j != ids[i]) {
                        continue;
                    }
                    button = new RadioButton(this);
                    button.setText(PsValue.PRINT_QUALITY[j]);
                    button.setTextColor(getResources().getColor(R.color.color_black));
                    button.setId(j);
                    button.setOnClickListener(mOnClickListener);
                    // Pre-checks the stored quality when it is among the supported ones.
                    if (j == mPrintParam.nPrintQuality) {
                        button.setChecked(true);
                    }
                    mRadioGroup.addView(button);
                    break;
                }
            }
        } else {
            // Fallback: a single checked button showing the stored quality, with no id assigned;
            // since mFind is not 0, its selection is neither kept nor saved.
            button = new RadioButton(this);
            button.setText(PsValue.PRINT_QUALITY[mPrintParam.nPrintQuality]);
            button.setTextColor(getResources().getColor(R.color.color_black));
            button.setOnClickListener(mOnClickListener);
            button.setChecked(true);
            mRadioGroup.addView(button);
        }
    }

}
