/*
 * Shows the print layouts that the configured printer supports for the stored paper size and media
 * type as a radio list, and saves the one chosen. onCreate builds the empty screen, loads the
 * stored values and the printer address, selects the printer and fills the list. Checking a button
 * records the layout in mPrintParam and flags a change. Clicking any button returns that flag as
 * the result and closes the screen, and onPause writes the layout back. mFind gates editing, the
 * result and saving.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.Print.PrintParam;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class PrintLayoutSettings extends RootActivity {

    //--------------------------------------------------------------------------
    // UI部品
    //--------------------------------------------------------------------------    
    // ヘッダー
    private LinearLayout mHeader;
    
    private ScrollView mScrollView;
    /**
     * Holds one button per supported layout; each button id is the layout's index into
     * PsValue.PRINT_LAYOUT, so the listener's checkedId is that index.
     */
    private RadioGroup mRadioGroup;
    
    //--------------------------------------------------------------------------
    // SharedPreferences
    //--------------------------------------------------------------------------
    private SharedPreferences mPreferences;
    
    //--------------------------------------------------------------------------
    // プリンタパラメータ
    //--------------------------------------------------------------------------
    private PrintParam mPrintParam;
    /**
     * Printer name used as the prefix of per-printer keys, e.g. name DEV, size 2 and type 1 give
     * DEV_PRINT_2_1_LAYOUT.
     */
    private String mDeviceName;
    /**
     * 0 when SetPrinter accepted the stored address and layouts were returned; any other value
     * makes the list read-only, sets no result and saves nothing.
     */
    private int mFind;
    /**
     * Result code for the caller: 1 once a layout other than the loaded one is checked, otherwise
     * 0.
     */
    private int mChanged = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SF", "onCreate");
        
        // PrintParam is an inner class of Print, so it is created through the instance from
        // getInstance.
        mPrintParam = Print.getInstance().new PrintParam();

        mPreferences = getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
        
        // 画面作成
        createLayout();
        
        // Missing keys default to 0. createLayout has to run before createRadioButton, because
        // createRadioButton fills the mRadioGroup that createLayout creates.
        mDeviceName = mPreferences.getString("PRINT_NAME", "");
        mPrintParam.nMediaSize = mPreferences.getInt("PRINT_MEDIA_SIZE", 0);
        mPrintParam.nMediaType = mPreferences.getInt("PRINT_MEDIA_TYPE", 0);
        mPrintParam.nPrintLayout = mPreferences.getInt("PRINT_LAYOUT", 0);
        String address = mPreferences.getString("PRINT_ADDRESS", "");
        mFind = Print.getInstance().SetPrinter(address);
        createRadioButton();
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();  
        Log.d("SF", "onPause");
        
        if(mFind == 0) {
            // プリンタが見つかった場合のみ設定を保存
            Editor preferenceEdit = mPreferences.edit();
            
            // Saves the global layout used for printing and a per-printer copy keyed by size and
            // type. The copy is what the size and type screens read back later.
            preferenceEdit.putInt("PRINT_LAYOUT", mPrintParam.nPrintLayout);
            
            preferenceEdit.putString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_" + mPrintParam.nMediaType + "_LAYOUT", Integer.toString(mPrintParam.nPrintLayout));
        
            preferenceEdit.commit();
        }
        
    }
    
    @Override
    protected void onDestroy() {  
        super.onDestroy();  
        Log.d("SF", "onDestroy");
    }
    
    /**
     * Clears the content frame, then stacks an optional header and the scroll view holding
     * mRadioGroup in a vertical layout.
     */
    private void createLayout() {
        mRadioGroup = new RadioGroup(this);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mScrollView = new ScrollView(this);
        mScrollView.addView(mRadioGroup);
        
        // フレームレイアウトをクリーン
        FrameLayout mFrameLayout = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
        mFrameLayout.removeAllViews();
        
        // ベースレイアウト設定
        LinearLayout mBaseLayout = new LinearLayout(this);
        mBaseLayout.setOrientation(LinearLayout.VERTICAL);
        
        // ヘッダー作成
        mHeader = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        
        // ヘッダーの追加  
        LinearLayout.LayoutParams mHeaderParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // When the base class can place the header in the action bar, the title goes there and the
        // inflated mHeader is left unused. Otherwise mHeader becomes the first child.
        if(setActionBar(R.layout.common_header)) {
            // アクションバーのUI部品識別子を指定する
            TextView mHeaderTitle = (TextView)getUiComponentFromActionBar(R.id.textview_common_header_title);
            mHeaderTitle.setText(getString(R.string.T939));
        } else {
            TextView mHeaderTitle = (TextView)mHeader.findViewById(R.id.textview_common_header_title);
            mHeaderTitle.setText(getString(R.string.T939));
            mBaseLayout.addView(mHeader, mHeaderParam);
        }
        
        // 画面展開
        mBaseLayout.addView(mScrollView, mHeaderParam);

        setContentView(mBaseLayout);
        
    }
    
    /**
     * Every radio button uses this handler. A radio button toggles, and so informs
     * mOnCheckedChangeListener, before its click handler runs, so mChanged is already current
     * here. Clicking the already checked button also closes the screen.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Log.d("SF", "onClick");
            
            if(mFind == 0) {
                setResult(mChanged);
            }
            finish();
        }
    };
    
    /**
     * Changes are ignored while no printer is set. Comparing with the current value keeps a report
     * of the loaded selection from counting as a change.
     */
    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d("SF", "onCheckedChanged");
            
            if((mFind == 0) && (mPrintParam.nPrintLayout != checkedId)) {
                mPrintParam.nPrintLayout = checkedId;
                mChanged = 1;
            }
        }
    };
    
    private void createRadioButton() {
        // 初期化
        mRadioGroup.removeAllViews();
        // nIDs is a buffer that GetSupportedLayoutIDs fills. nRet is how many ids it wrote, and 0
        // is treated like no printer.
        int[] nIDs = new int[4];
        int nRet = 0;
        
        if(mFind == 0) {
            // 印刷レイアウトの取得
            nRet = Print.getInstance().GetSupportedLayoutIDs(mPrintParam.nMediaSize, mPrintParam.nMediaType, nIDs);
            if(nRet == 0) {
                // エラー
                mFind = -1;
            }
        }
        
        if(mFind == 0) {
            // プリンタあり
            for(int i = 0; i < nRet; i++) {
                // Buttons follow the printer's order, and only ids that index into
                // PsValue.PRINT_LAYOUT get one. For example, ids {2, 0} give label 2 then label 0,
                // and a button is checked where its id equals the stored layout.
                for(int j = 0; j < PsValue.PRINT_LAYOUT.length; j++) {
                    if(j == nIDs[i]) {
                        RadioButton mRadio = new RadioButton(this);
                        mRadio.setText(PsValue.PRINT_LAYOUT[j]);
                        mRadio.setTextColor(getResources().getColor(R.color.color_black));
                        mRadio.setId(j);
                        mRadio.setOnClickListener(mOnClickListener);
                        
                        // 選択項目
                        if(j == mPrintParam.nPrintLayout) {
                            mRadio.setChecked(true);
                        }
                        
                        // レイアウトへ登録
                        mRadioGroup.addView(mRadio);
                        break;
                    }
                }
            }
        } else {
            // プリンタなし
            RadioButton mRadio = new RadioButton(this);
            // Without a printer, a single checked button shows the stored layout. No id is set on
            // it, and clicking it only closes the screen.
            mRadio.setText(PsValue.PRINT_LAYOUT[mPrintParam.nPrintLayout]);
            mRadio.setTextColor(getResources().getColor(R.color.color_black));
            mRadio.setOnClickListener(mOnClickListener);
            mRadio.setChecked(true);
            
            // レイアウトへ登録
            mRadioGroup.addView(mRadio);
        }
    }
    
}
