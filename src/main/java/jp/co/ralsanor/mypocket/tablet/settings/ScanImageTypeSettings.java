/*
 * Lets the user pick the scanner's pixel format from radio buttons built from
 * PsValue.SCAN_PIXEL_FORMAT, storing the entry's index. Entry 1 is never offered. onCreate loads
 * the saved format and the scanner address from the per-user preferences, then uses SetScanner's
 * return value (0 meaning connected) to choose between the full list and a single read-only entry.
 * While connected, checking a button updates the parameter and raises the change flag, a tap
 * closes the screen with that flag as the result code, and onPause persists the value. While
 * disconnected nothing is changed, saved or returned.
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
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * スキャン 画像タイプ設定画面
 */
public class ScanImageTypeSettings extends RootActivity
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
    /**
     * Inflated in createLayout but shown only when the action bar cannot hold the header.
     */
    private LinearLayout mHeader;
    // デバイス名
    private String mDeviceName;

    // ラジオボタンクリック
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        // Runs after the tap has already checked the button and the group listener has updated
        // mChanged.
        @Override
        public void onClick(View v)
        {
            Log.d("SF", "onClick");
            // Without a connection no result is set, leaving the default canceled code of 0. With
            // one, the code is 1 only if the format changed.
            if (mFind == 0)
            {
                // 結果
                setResult(mChanged);
            }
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
            // The disconnected button never changes the parameter.
            if (mFind == 0)
            {
                // The preselected button fires this listener with the loaded value when it is
                // added to the group. The comparison keeps that initial report from setting
                // mChanged.
                if (mScanParam.nPixelFormat != checkedId)
                {
                    mScanParam.nPixelFormat = checkedId;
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
        // The radio buttons are created last, because they need the loaded format and the
        // connection result.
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
        // 画像タイプを取得
        mScanParam.nPixelFormat = mPreferences.getInt("SCAN_PIXEL_FORMAT", 0);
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
        // Saved at every pause while connected, whether or not the value changed. It is stored
        // under the shared key and under the device-prefixed key, so each scanner remembers its
        // own format.
        if (mFind == 0)
        {
            SharedPreferences.Editor e = mPreferences.edit();
            // 選択項目
            e.putInt("SCAN_PIXEL_FORMAT", mScanParam.nPixelFormat);
            e.putInt(mDeviceName + "_SCAN_PIXEL_FORMAT", mScanParam.nPixelFormat);
            // commit completes the write synchronously.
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
        // Removes anything already in the content frame before the new layout is installed.
        parent.removeAllViews();
        // メインレイアウト生成
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // ヘッダー生成
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // With an action-bar header the title goes there. Otherwise the inflated header is added
        // as the first child above the list.
        if(setActionBar(R.layout.common_header) == true)
        {
            ((TextView)getUiComponentFromActionBar(R.id.textview_common_header_title)).setText(getString(R.string.T935));
        }
        else
        {
            // ヘッダー表示
            ((TextView) mHeader.findViewById(R.id.textview_common_header_title)).setText(getString(R.string.T935));
            layout.addView(mHeader, mLayoutParams);
        }
        // Full width, height sized to content, for both header and list.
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
        // 接続有り
        if (mFind == 0)
        {
            // 有り
            for (int i = 0; i < PsValue.SCAN_PIXEL_FORMAT.length; i++)
            {
                // 1番目の形式は選択肢に出さない
                if (i == 1) continue;
                // ラジオボタン生成
                RadioButton radio = new RadioButton(this);
                // テキスト
                radio.setText(PsValue.SCAN_PIXEL_FORMAT[i]);
                // カラー
                radio.setTextColor(getResources().getColor(R.color.color_black));
                // ID
                radio.setId(i);
                // クリック
                radio.setOnClickListener(mOnClickListener);
                // 設定あり
                if (i == mScanParam.nPixelFormat)
                {
                    // Button ids equal array indices, and the loop skips index 1. With three
                    // entries, for example, the buttons get ids 0 and 2, and a saved value of 1
                    // leaves no button checked. Otherwise the button whose index matches the saved
                    // format starts checked.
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
            radio.setText(PsValue.SCAN_PIXEL_FORMAT[mScanParam.nPixelFormat]);
            // カラー
            radio.setTextColor(getResources().getColor(R.color.color_black));
            // クリック
            radio.setOnClickListener(mOnClickListener);
            // 選択
            radio.setChecked(true);
            // The disconnected view is a single checked button for the saved format, which is used
            // directly as an index. That index can include 1, which the connected list hides.
            mRadioGroup.addView(radio);
        }
    }
}
