/*
 * Lets the user pick the scanner's gamma from radio buttons, one per entry of PsValue.SCAN_GAMMA,
 * with the entry's index as the stored value. onCreate reads the saved gamma and the scanner
 * address from the per-user preferences. It then calls SetScanner, whose return value, with 0
 * meaning connected, decides what the list shows. While connected, checking a button updates the
 * in-memory parameter and raises the change flag, a tap closes the screen with that flag as the
 * result code, and onPause writes the value back. Otherwise only the saved choice is shown, and
 * nothing is saved or returned.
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
 * スキャン　ガンマ設定画面
 */
public class ScanGammaSettings extends RootActivity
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
        // A tap both selects and closes. The button's checked state, and so mChanged, is updated
        // before this listener runs.
        @Override
        public void onClick(View v)
        {
            Log.d("SF", "onClick");
            // While disconnected no result is set, so the caller gets the default canceled code,
            // which is 0. While connected the code is 1 if the gamma changed and 0 if it did not.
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
            // Ignored while disconnected, so the single read-only button never touches the
            // parameter.
            if (mFind == 0)
            {
                // Adding the preselected button to the group reports it as checked, calling here
                // with the value that was just loaded. This comparison keeps that from counting as
                // a change.
                if (mScanParam.nGamma != checkedId)
                {
                    mScanParam.nGamma = checkedId;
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
        // createLayout only builds the empty group. The buttons depend on nGamma and mFind, so
        // createRadioButton must run after both are set.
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
        // ガンマ値を取得
        mScanParam.nGamma = mPreferences.getInt("SCAN_GAMMA", 0);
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
        // Saved on every pause while connected, changed or not. The value goes under the shared
        // key and again under a key prefixed with the device name, so each scanner keeps its own
        // gamma.
        if (mFind == 0)
        {
            SharedPreferences.Editor e = mPreferences.edit();
            // ガンマ
            e.putInt("SCAN_GAMMA", mScanParam.nGamma);
            e.putInt(mDeviceName + "_SCAN_GAMMA", mScanParam.nGamma);
            // commit writes synchronously, so the value is stored before the pause returns.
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
        //ラジオグループ
        mRadioGroup = new RadioGroup(this);
        // リスナー登録
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // スクロールビュー生成
        mScrollView = new ScrollView(this);
        // ラジオグループ登録
        mScrollView.addView(mRadioGroup);
        // コンテント取得
        FrameLayout parent = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // Empties the content frame so only the layout built below is shown.
        parent.removeAllViews();
        // メインレイアウト生成
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // ヘッダー生成
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // When the header fits in the action bar, the title is set there and the inflated header
        // view stays off screen. Otherwise the header is placed above the list inside the layout.
        if(setActionBar(R.layout.common_header) == true)
        {
            ((TextView)getUiComponentFromActionBar(R.id.textview_common_header_title)).setText(getString(R.string.T933));
        }
        else
        {
            // ヘッダー表示
            ((TextView) mHeader.findViewById(R.id.textview_common_header_title)).setText(getString(R.string.T933));
            layout.addView(mHeader, mLayoutParams);
        }
        // Header and list both take the full width and only the height their content needs.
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
            // Each entry's array index becomes the button's view id, so the checkedId the listener
            // receives is the gamma value itself. For example, choosing the third entry stores 2.
            for (int i = 0; i < PsValue.SCAN_GAMMA.length; i++)
            {
                // ラジオボタン生成
                RadioButton radio = new RadioButton(this);
                // テキスト
                radio.setText(PsValue.SCAN_GAMMA[i]);
                // カラー
                radio.setTextColor(getResources().getColor(R.color.color_black));
                // ID
                radio.setId(i);
                // クリック
                radio.setOnClickListener(mOnClickListener);
                // 設定あり
                if (i == mScanParam.nGamma)
                {
                    // Checked before being added, so the group takes it as its initial selection.
                    radio.setChecked(true);
                }
                // ラジオグループに登録
                mRadioGroup.addView(radio);
            }
        }
        // 接続無し
        else
        {
            // 現在の設定のみ表示
            RadioButton radio = new RadioButton(this);
            // ラジオテキスト登録
            radio.setText(PsValue.SCAN_GAMMA[mScanParam.nGamma]);
            // カラー
            radio.setTextColor(getResources().getColor(R.color.color_black));
            // クリック
            radio.setOnClickListener(mOnClickListener);
            // 選択
            radio.setChecked(true);
            // The disconnected view is one checked button labelled with the saved choice. The
            // stored value is used directly as an index into SCAN_GAMMA, so it has to lie within
            // that array. Tapping the button only closes the screen.
            mRadioGroup.addView(radio);
        }
    }
}
