/*
 * Shows the print source choices as a radio list built from PsValue.PRINT_SOURCES. The screen only
 * displays them: the checked-change listener only logs, nothing is stored, and tapping any button
 * closes the screen. onCreate builds the layout first because createRadioButton fills the
 * RadioGroup created there.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * 印刷ソース設定画面を表示するActivityクラス
 */
public class PrintSourceSettings extends RootActivity {

    private RadioGroup mRadioGroup;
    private ScrollView mScrollView;
    private LinearLayout mHeader;

    /**
     * Shared by every button, so any tap finishes the activity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.d("SF", "onClick");
            finish();
        }
    };

    /**
     * Logs only; the selection is not kept anywhere.
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int id) {
            Log.d("SF", "onCheckedChanged");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("SF", "onCreate");

        createLayout();
        createRadioButton();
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

        // Clears whatever content view the base class set before the new layout is attached.
        final FrameLayout frameLayout = (FrameLayout) getWindow().getDecorView().findViewById(
                android.R.id.content);
        frameLayout.removeAllViews();

        final LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title goes into the action bar when it is available; otherwise it goes into the
        // inflated header placed above the list.
        if (setActionBar(R.layout.common_header)) {
            final TextView headerTitle = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T942));
        } else {
            final TextView headerTitle = (TextView) mHeader
                    .findViewById(R.id.textview_common_header_title);
            headerTitle.setText(getString(R.string.T942));
            mainLayout.addView(mHeader, layoutParams);
        }
        mainLayout.addView(mScrollView, layoutParams);

        setContentView(mainLayout);
    }

    private void createRadioButton() {
        RadioButton button;

        // Emptied first so that a repeated call does not duplicate buttons.
        mRadioGroup.removeAllViews();

        // Ids are the array indexes. Every button is created checked, but a RadioGroup keeps only
        // one checked child and unchecks the earlier one when a checked child is added, so the
        // last source ends up selected.
        for (int i = 0; i < PsValue.PRINT_SOURCES.length; i++) {
            button = new RadioButton(this);
            button.setText(PsValue.PRINT_SOURCES[i]);
            button.setTextColor(getResources().getColor(R.color.color_black));
            button.setId(i);
            button.setOnClickListener(mOnClickListener);
            button.setChecked(true);
            mRadioGroup.addView(button);
        }
    }

}
