/*
 * Lets the user choose a media type from those the configured printer supports for the stored
 * paper size. On leaving, it re-derives the layout and print quality for that size and type.
 * onCreate builds the screen, loads size, type, printer name and address, selects the printer and
 * lists the types. Checking a button stores the type, and clicking any button just closes the
 * screen without setting a result. onPause resolves layout and quality from per-printer
 * preferences or the printer's first supported id, then saves them with the type.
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

public class PrintMediaTypeSettings extends RootActivity {

    //--------------------------------------------------------------------------
    // UI部品
    //--------------------------------------------------------------------------    
    // ヘッダー
    private LinearLayout mHeader;
    
    private ScrollView mScrollView;
    /**
     * Button ids are indexes into PsValue.PRINT_MEDIA_TYPE, so the listener's checkedId is the
     * type index.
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
     * Prefix of per-printer keys, e.g. DEV_PRINT_2_1_LAYOUT for printer DEV, size 2 and type 1.
     */
    private String mDeviceName;
    /**
     * 0 when a printer was set and types were returned; any other value turns off editing and
     * saving.
     */
    private int mFind;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SF", "onCreate");
        
        mPrintParam = Print.getInstance().new PrintParam();

        mPreferences = getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
        
        // 画面作成
        createLayout();
        
        mDeviceName = mPreferences.getString("PRINT_NAME", "");
        mPrintParam.nMediaSize = mPreferences.getInt("PRINT_MEDIA_SIZE", 0);
        // The size is read only to query and key the options for it. This screen saves the type
        // without changing the size.
        mPrintParam.nMediaType = mPreferences.getInt("PRINT_MEDIA_TYPE", 0);
        String address = mPreferences.getString("PRINT_ADDRESS", "");
        mFind = Print.getInstance().SetPrinter(address);
        createRadioButton();
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();  
        Log.d("SF", "onPause");
        
        // Layout and quality depend on the type, so both are looked up again for the type now in
        // mPrintParam.
        if(mFind == 0) {
            Editor preferenceEdit = mPreferences.edit();
            
            int[] nIDs = new int[4];
            int[] nQualityIDs = new int[3];
            int nRet = 0;
            String mString;
            
            // GetSupportedLayoutIDs fills nIDs and returns the count. A count of 0 leaves the
            // layout as it is.
            nRet = Print.getInstance().GetSupportedLayoutIDs(mPrintParam.nMediaSize, mPrintParam.nMediaType, nIDs);
            if(nRet != 0) {
                // レイアウトの取得
                mString = mPreferences.getString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_" + mPrintParam.nMediaType + "_LAYOUT", "");
                // No stored layout for this printer, size and type means the first supported one.
                // For example, ids {2, 0} with no DEV_PRINT_2_1_LAYOUT entry pick 2.
                if(mString.equals("")) {
                    mPrintParam.nPrintLayout = nIDs[0];
                } else {
                    mPrintParam.nPrintLayout = Integer.parseInt(mString);
                }
            }
            
            // Quality follows the same rule with nQualityIDs, keyed by size and type.
            nRet = Print.getInstance().GetSupportedQualityIDs(mPrintParam.nMediaSize, mPrintParam.nMediaType, nQualityIDs);
            if(nRet != 0) {
                // 印刷時印質オプションの取得
                mString = mPreferences.getString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_" + mPrintParam.nMediaType + "_QUALITY", "");
                if(mString.equals("")) {
                    mPrintParam.nPrintQuality = nQualityIDs[0];
                } else {
                    mPrintParam.nPrintQuality = Integer.parseInt(mString);
                }
            }

            // データ格納
            preferenceEdit.putInt("PRINT_MEDIA_TYPE", mPrintParam.nMediaType);
            preferenceEdit.putInt("PRINT_LAYOUT", mPrintParam.nPrintLayout);
            preferenceEdit.putInt("PRINT_QUALITY", mPrintParam.nPrintQuality);
            // The per-size type key is what the size screen reads to restore this type when the
            // size is chosen again. The layout and quality keys are read by the lookups above.
            preferenceEdit.putString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_MEDIA_TYPE", Integer.toString(mPrintParam.nMediaType));
            preferenceEdit.putString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_" + mPrintParam.nMediaType + "_LAYOUT", Integer.toString(mPrintParam.nPrintLayout));
            preferenceEdit.putString(mDeviceName + "_PRINT_" + mPrintParam.nMediaSize + "_" + mPrintParam.nMediaType + "_QUALITY", Integer.toString(mPrintParam.nPrintQuality));
            
            preferenceEdit.commit();
        }
        
    }
    
    @Override
    protected void onDestroy() {  
        super.onDestroy();  
        Log.d("SF", "onDestroy");
    }
    
    /**
     * Clears the content frame and stacks an optional header above the scroll view holding
     * mRadioGroup.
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
        // With an action bar, the title goes there and mHeader is never added. Otherwise mHeader
        // is shown as the first child.
        if(setActionBar(R.layout.common_header)) {
            // アクションバーのUI部品識別子を指定する
            TextView mHeaderTitle = (TextView)getUiComponentFromActionBar(R.id.textview_common_header_title);
            mHeaderTitle.setText(getString(R.string.T938));
        } else {
            TextView mHeaderTitle = (TextView)mHeader.findViewById(R.id.textview_common_header_title);
            mHeaderTitle.setText(getString(R.string.T938));
            mBaseLayout.addView(mHeader, mHeaderParam);
        }
        
        // 画面展開
        mBaseLayout.addView(mScrollView, mHeaderParam);

        setContentView(mBaseLayout);
        
    }
    
    /**
     * Only closes the screen and sets no result. The type chosen is saved by onPause.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            Log.d("SF", "onClick");
            
            finish();
        }
    };
    
    private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Log.d("SF", "onCheckedChanged");
            
            // Any new check is taken as the type while a printer is set, with no change flag,
            // because this screen returns no result.
            if(mFind == 0) {
                mPrintParam.nMediaType = checkedId;
            }
        }
    };
    
    private void createRadioButton() {
        // 初期化
        mRadioGroup.removeAllViews();
        // Buffer for up to 20 type ids. nRet is how many GetSupportedPaperTypeIDs wrote for the
        // stored size, and 0 switches to the printerless case.
        int[] nIDs = new int[20];
        int nRet = 0;
        
        if(mFind == 0) {
            // メディアタイプの取得
            nRet = Print.getInstance().GetSupportedPaperTypeIDs(mPrintParam.nMediaSize, nIDs);
            if(nRet == 0) {
                // エラー
                mFind = -1;
            }
        }
        
        if(mFind == 0) {
            // プリンタあり
            for(int i = 0; i < nRet; i++) {
                // Only ids that index into PsValue.PRINT_MEDIA_TYPE get a button, in the printer's
                // order. For example, ids {1, 3} give label 1 then label 3, with the stored type
                // checked.
                for(int j = 0; j < PsValue.PRINT_MEDIA_TYPE.length; j++) {
                    if(j == nIDs[i]) {
                        RadioButton mRadio = new RadioButton(this);
                        mRadio.setText(PsValue.PRINT_MEDIA_TYPE[j]);
                        mRadio.setTextColor(getResources().getColor(R.color.color_black));
                        mRadio.setId(j);
                        mRadio.setOnClickListener(mOnClickListener);
                        
                        // 選択項目
                        if(j == mPrintParam.nMediaType) {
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
            // Printerless case: one checked button labelled with the stored type, with no id set.
            // Since mFind is not 0, neither the listener nor onPause changes anything.
            mRadio.setText(PsValue.PRINT_MEDIA_TYPE[mPrintParam.nMediaType]);
            mRadio.setTextColor(getResources().getColor(R.color.color_black));
            mRadio.setOnClickListener(mOnClickListener);
            mRadio.setChecked(true);
            
            // レイアウトへ登録
            mRadioGroup.addView(mRadio);
        }
    }
    
}
