/*
 * Lets the user choose a scan resolution in dpi from the values the selected scanner reports as
 * supported. onCreate loads the saved resolution and scanner address from the per-user preferences
 * and calls SetScanner, whose return value of 0 marks a connection. createRadioButton then asks
 * the scanner for its supported resolutions, and a failed query falls back to the disconnected
 * view. Each button's id is its dpi value, so checking one stores that value directly and raises
 * the change flag, and a tap closes the screen with the flag as the result code. onPause saves the
 * value under a shared key and a device-prefixed key, but only while connected.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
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
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * スキャン　解像度設定画面
 */
public class ScanResolutionSettings extends RootActivity
{
    // ラジオグループ
    private RadioGroup mRadioGroup;
    // スクロール
    private ScrollView mScrollView;
    // スキャンパラメータ
    private Scan.ScanParam mScanParam;
    // Preferences
    private SharedPreferences mPreferences;
    // 変更フラグ
    private int mChanged = 0;
    // 接続フラグ（0:接続有り）
    private int mFind;
    // ヘッダーカスタマイズ
    private LinearLayout mHeader;
    // デバイス名
    private String mDeviceName;

    // ラジオボタンクリック
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        // The button is already checked, and mChanged already updated, by the time this runs.
        @Override
        public void onClick(View v)
        {
            Log.d("SF", "onClick");
            // mFind can be 0 here only if both SetScanner and the resolution query succeeded. In
            // any other case the caller receives the default canceled code.
            if (mFind == 0)
            {
                // 結果
                setResult(mChanged);
            }
            // 完了
            finish();
        }
    };

    // ラジオボタン変化時
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId)
        {
            Log.d("SF", "onCheckedChanged");
            // The fallback single button never changes the parameter.
            if (mFind == 0)
            {
                // checkedId is a dpi value, because each button's id is its resolution. Adding the
                // preselected button reports that same value, and this check keeps it from marking
                // a change.
                if (mScanParam.nResolution != checkedId)
                {
                    mScanParam.nResolution = checkedId;
                    // 変更
                    mChanged = 1;
                }
            }
        }
    };

    /**
     * 生成時
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The stored value is a dpi number, not a list position. With no saved setting it defaults
        // to 0, which matches none of the listed buttons.
        super.onCreate(savedInstanceState);
        Log.d("SF", "onCreate");
        // スキャンパラメータ生成
        mScanParam = Scan.getInstance().new ScanParam();
        // Preferences取得
        mPreferences = getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
        // 画面生成
        createLayout();
        // デバイス名取得
        mDeviceName = mPreferences.getString("SCAN_NAME", "");
        // 画像解像度のデフォルトを取得
        mScanParam.nResolution = mPreferences.getInt("SCAN_RESOLUTION", 0);
        // アドレス取得
        String address = mPreferences.getString("SCAN_ADDRESS", "");
        // 接続チェック
        mFind = Scan.getInstance().SetScanner(address);
        // ラジオボタン生成
        createRadioButton();
    }

    /**
     * 一時停止時
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d("SF", "onPause");
        // Skipped when the connection or the resolution query failed, so a failure leaves the
        // stored resolution as it was.
        if (mFind == 0)
        {
            SharedPreferences.Editor e = mPreferences.edit();
            // 解像度
            e.putInt("SCAN_RESOLUTION", mScanParam.nResolution);
            e.putInt(mDeviceName + "_SCAN_RESOLUTION", mScanParam.nResolution);
            // Writes the shared and the device-specific key together, synchronously.
            e.commit();
        }
    }

    /**
     * 破棄時
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d("SF", "onDestroy");
    }

    /**
     * 画面生成
     */
    private void createLayout()
    {
        // ラジオグループ生成
        mRadioGroup = new RadioGroup(this);
        // リスナー登録
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // スクロールビュー生成
        mScrollView = new ScrollView(this);
        // ラジオグループ登録
        mScrollView.addView(mRadioGroup);
        // コンテント取得
        FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // Clears the content frame so the new layout replaces any previous views.
        parent.removeAllViews();
        // メインレイアウト生成
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // ヘッダー生成
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title goes into the action bar when possible. Otherwise the header view is added
        // above the list.
        if(setActionBar(R.layout.common_header) == true)
        {
            ((TextView)getUiComponentFromActionBar(R.id.textview_common_header_title)).setText(getString(R.string.T936));
        }
        else
        {
            // ヘッダー表示
            ((TextView) mHeader.findViewById(R.id.textview_common_header_title)).setText(getString(R.string.T936));
            layout.addView(mHeader, mLayoutParams);
        }
        // Both children fill the width and wrap their height.
        layout.addView(mScrollView, mLayoutParams);
        setContentView(layout);
    }

    /**
     * ラジオボタンの生成
     */
    private void createRadioButton()
    {
        // 削除
        mRadioGroup.removeAllViews();
        // 解像度（0で終端）
        int resolution[] = new int[64];
        // GetSupportedOption fills the 64-slot resolution array with supported dpi values ending
        // in 0. That zero is the loop's only stop, so it must appear within the array. This
        // one-element array receives the second value the call fills in.
        int[] ADFDuplexEnable = new int[1];
        // 接続有り
        if (mFind == 0)
        {
            // 解像度の取得
            int nError = Scan.getInstance().GetSupportedOption(resolution, ADFDuplexEnable);
            if (nError != 0)
            {
                // A failed query is treated as no connection. Setting mFind here also switches to
                // the single-button display, stops onPause from saving, and keeps a tap from
                // setting a result.
                mFind = -1;
            }
        }
        // For example, if the scanner reports 200, 300 and 600 followed by 0, three buttons
        // labelled 200dpi, 300dpi and 600dpi are created, with ids 200, 300 and 600.
        if (mFind == 0)
        {
            // 有り
            for (int i = 0; resolution[i] != 0; i++)
            {
                // ラジオボタン生成
                RadioButton radio = new RadioButton(this);
                // テキスト
                radio.setText(resolution[i] + "dpi");
                // カラー
                radio.setTextColor(getResources().getColor(R.color.color_black));
                // ID
                radio.setId(resolution[i]);
                // クリック
                radio.setOnClickListener(mOnClickListener);
                // 設定あり
                if (resolution[i] == mScanParam.nResolution)
                {
                    // The saved resolution is preselected only if the scanner still lists that
                    // exact dpi value.
                    radio.setChecked(true);
                }
                // ラジオグループに登録
                mRadioGroup.addView(radio);
            }
        }
        // 接続無し
        else
        {
            // 無し
            RadioButton radio = new RadioButton(this);
            // ラジオボタンテキスト登録
            radio.setText(mScanParam.nResolution + "dpi");
            // カラー
            radio.setTextColor(getResources().getColor(R.color.color_black));
            // クリック
            radio.setOnClickListener(mOnClickListener);
            // 選択
            radio.setChecked(true);
            // Without a connection, or after a failed query, the saved dpi value is shown as the
            // only option, already checked. Tapping it just closes the screen.
            mRadioGroup.addView(radio);
        }
    }
}
