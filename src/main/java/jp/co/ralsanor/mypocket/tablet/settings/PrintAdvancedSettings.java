/*
 * Screen for advanced print options. It links to the paper source and colour screens and holds
 * three -50..50 adjusters for brightness, contrast and saturation plus a print-date checkbox, all
 * stored in the shared preferences file named by the user id. onResume checks that the saved
 * printer can be reached, loads the stored values into the rows and starts a printer search. Found
 * printers reach UpdateUIHandler. onPause saves the rows and stops the search. Stored adjuster
 * values are used and written back only while mFind is 0. The back key returns the combined result
 * of the child screens.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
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

public class PrintAdvancedSettings extends RootPreferenceActivity {
	private PreferenceScreen mPreferenceScreenSource;
	private PreferenceScreen mPreferenceScreenColor;
	private CheckBoxPreference mCheckBoxPreferencePrintDate;
	private PreferenceItemPsChangeButton mPreferenceScreenBrightness = null;
	private PreferenceItemPsChangeButton mPreferenceScreenContrast = null;
	private PreferenceItemPsChangeButton mPreferenceScreenSaturation = null;

	private static final int PR_EVENT_PRINTER_FOUND = 100;
	
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;
    /**
     * Result of the last probe or SetPrinter call in onResume. It starts at 0 and is left
     * unchanged when no printer address is saved.
     */
    private int mFind;
	private ListView mListView;
    private Print.PrintParam mPrintParam;
    /**
     * Accumulates result codes from child screens with a bitwise OR; the back key returns it as
     * this screen's result.
     */
    int mChanged = 0;

    private boolean mPrintDate = false;
    
    /**
     * The source screen is started without requesting a result, so only the colour screen's result
     * reaches onActivityResult and mChanged. The false return reports the click as not handled.
     */
    private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
    	public boolean onPreferenceClick (Preference preference) {
    		Log.d("SF", "onPreferenceClick");	    		
    		String key = preference.getKey();
    		
    		if (key.equals("print_source")) {
    			Log.d("SF", "print_source");
    			Intent intent = new Intent(PrintAdvancedSettings.this, PrintSourceSettings.class);
    			startActivity(intent); 
    		} else if (key.equals("print_color")) {
    			Log.d("SF", "print_color");
    			Intent intent = new Intent(PrintAdvancedSettings.this, PrintColorSettings.class);
    			startActivityForResult(intent,0); 
    		}
    		return false;
    	}
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.print_advanced_prefs);		
		
		mPreferenceScreenSource = (PreferenceScreen) findPreference("print_source");
		mPreferenceScreenColor = (PreferenceScreen) findPreference("print_color");
		mCheckBoxPreferencePrintDate = (CheckBoxPreference) findPreference("print_date");
    	mPreferenceScreenBrightness = (PreferenceItemPsChangeButton) findPreference("print_brightness");
    	mPreferenceScreenContrast = (PreferenceItemPsChangeButton) findPreference("print_contrast");
    	mPreferenceScreenSaturation = (PreferenceItemPsChangeButton) findPreference("print_saturation");
		
		mPreferenceScreenSource.setOnPreferenceClickListener(mOnPreferenceClickListener);
		mPreferenceScreenColor.setOnPreferenceClickListener(mOnPreferenceClickListener);
	
		// PrintParam is an inner class of the Print singleton, so it is created through that
		// instance. Here it only carries values read back from preferences.
		mPrintParam = Print.getInstance().new PrintParam();
		
		// Each user gets a separate preference file named by the user id. The editor created here
		// is also used by UpdateUIHandler.
		mPreferences = this.getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		mEditor = mPreferences.edit();
		
		SpannableString spanString = new SpannableString(this.getString(R.string.D927));
		spanString.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spanString.length(), 0);
		mCheckBoxPreferencePrintDate.setSummary(spanString);
		
		createLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		String strIPAddress = mPreferences.getString("PRINT_ADDRESS", "");
		if (!strIPAddress.equals("")) {
			// If the saved printer responds, set it as the connected printer; otherwise search again
			mFind = Print.getInstance().ProbePrinter(strIPAddress, 1);
			if (mFind == 0    ||
					mFind == PrintErrorCodes.EPS_ERR_PRINTER_NOT_USEFUL )
			{
				mFind = Print.getInstance().SetPrinter(strIPAddress);
			}
			// A nonzero result here starts a search registered with mPrintCallback, whose methods
			// do nothing. That search is cancelled again further down, before the search with
			// printCallback begins.
			if (mFind != 0) {
				Print.getInstance().CancelFindPrinter();
				Print.SetCallback(mPrintCallback);
				Print.getInstance().FindPrinter(5);
			}
		}
		
		mPrintParam.nColorMode = mPreferences.getInt("PRINT_COLOR_MODE" , 0);
        mPrintParam.nBrightness=mPreferences.getInt("PRINT_BRIGHTNESS", 0);
        mPrintParam.nContrast=mPreferences.getInt("PRINT_CONTRAST", 0);
        mPrintParam.nSaturation=mPreferences.getInt("PRINT_SATURATION", 0);
        mPrintDate=mPreferences.getBoolean("PRINT_DATE",false);

        mPreferenceScreenSource.setSummary(PsValue.PRINT_SOURCES[0]);
    	// nColorMode must be a valid index into PsValue.PRINT_COLORS. The source summary always
    	// shows the first entry.
    	mPreferenceScreenColor.setSummary(PsValue.PRINT_COLORS[mPrintParam.nColorMode]);

    	// Out-of-range stored values are reset to 0; for example, a saved brightness of 70 shows
    	// as 0. When the printer check failed, all three rows show 0 instead.
    	if (mFind == 0) {
    		if (mPrintParam.nBrightness<-50 || mPrintParam.nBrightness>50)
    			mPrintParam.nBrightness =0;
    		if (mPrintParam.nContrast<-50 || mPrintParam.nContrast>50)
    			mPrintParam.nContrast =0;
    		if (mPrintParam.nSaturation<-50 || mPrintParam.nSaturation>50)
    			mPrintParam.nSaturation =0;
	        mPreferenceScreenBrightness.setCount(mPrintParam.nBrightness);
	        mPreferenceScreenContrast.setCount(mPrintParam.nContrast);
	        mPreferenceScreenSaturation.setCount(mPrintParam.nSaturation);
    	}
    	else {
    	    mPreferenceScreenBrightness.setCount(0);
    	    mPreferenceScreenContrast.setCount(0);
    	    mPreferenceScreenSaturation.setCount(0);
    	}
        // The range is set after setCount, which does not check it; the range only governs the
        // buttons.
        mPreferenceScreenBrightness.setMinMax(-50, 50);
        mPreferenceScreenContrast.setMinMax(-50, 50);
        mPreferenceScreenSaturation.setMinMax(-50, 50);
        mCheckBoxPreferencePrintDate.setChecked(mPrintDate) ;
        
        // PRINT_FIND is cleared on each resume and set to 1 by UpdateUIHandler once the saved
        // printer is seen again.
        mEditor.putInt("PRINT_FIND", 0);
        mEditor.commit();
    	
    	//FindPrinter

    	Print.getInstance().CancelFindPrinter();
        // Any earlier search is cancelled and a new one begins with printCallback, so found
        // printers are forwarded to UpdateUIHandler.
        Print.SetCallback(printCallback);
    	Print.getInstance().FindPrinter(5);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Because saving is skipped when mFind is nonzero, the zero defaults shown after a failed
		// check never overwrite the stored values.
		if (mFind == 0)  {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt("PRINT_BRIGHTNESS", mPreferenceScreenBrightness.getCount());
			editor.putInt("PRINT_CONTRAST", mPreferenceScreenContrast.getCount());
			editor.putInt("PRINT_SATURATION", mPreferenceScreenSaturation.getCount());
			editor.putBoolean("PRINT_DATE", mCheckBoxPreferencePrintDate.isChecked()); 
			editor.commit();
		}

		// The search is started again in onResume.
		Print.getInstance().CancelFindPrinter();
		Print.SetCallback(null);
		// Pending printer-found messages are dropped so the handler does not act on a search
		// belonging to a paused screen.
		UpdateUIHandler.removeMessages(PR_EVENT_PRINTER_FOUND);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * レイアウト生成
	 */
	private void createLayout()
	{
		FrameLayout frame = (FrameLayout)this.getWindow().getDecorView().findViewById(android.R.id.content);
        frame.removeAllViews();
        LinearLayout mainLayout = new LinearLayout(this); 
        mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout layout_header = (LinearLayout) getLayoutInflater().inflate(
        		R.layout.common_header, null);

		mListView = getListView();
		mListView.setItemsCanFocus(true);
		mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

		try {
			// A view may have only one parent, so the list view is detached from its current
			// parent before it is added to mainLayout. Without this, addView throws.
			ViewGroup parentView = (ViewGroup) mListView.getParent();
			if(parentView != null) {
				parentView.removeView(mListView);
			}
		} catch (Throwable e) {}

		// content
		LinearLayout.LayoutParams param_linear = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// アクションバーが使える場合はそこにタイトルを表示
		if (setActionBar(R.layout.common_header)) {
			// The action bar accepted the header layout, so the title goes there and layout_header
			// stays unused. Otherwise the header view is added above the list.
			TextView tView = (TextView) getUiComponentFromActionBar(R.id.textview_common_header_title);
			tView.setText(getString(R.string.T930));
		}
		else {
			((TextView) layout_header
					.findViewById(R.id.textview_common_header_title))
					.setText(getString(R.string.T930));
			
			// ヘッダ部
			mainLayout.addView(layout_header, param_linear);
		}
		// リストビューをつける
        mainLayout.addView(mListView, param_linear);

        // Replaces the activity content with the header and list built here.
        setContentView(mainLayout);
	}
	
    // Forwards each found printer to UpdateUIHandler
    private final PrintCallback printCallback = new PrintCallback(){

    	@Override
        public void OnPrinterFound(String strName, String strIPAddress){
        	// Found a printer
        	PrinterInfo pi = new PrinterInfo();
        	// The name and address are wrapped in a PrinterInfo and posted to UpdateUIHandler,
        	// which handles the message on the thread that created it.
        	pi.modelName = strName;
        	pi.IPAddress = strIPAddress;
        	UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage( PR_EVENT_PRINTER_FOUND, pi));
        }
        
        @Override
        public void OnFindPrinterCompleted(int lPrinterNum){
        	// Finished finding printers
        }
        
        @Override
        public void OnPrintProgress(int cur_num, int total_num, int page_num) {}
        
        @Override
        public void OnPrintFinished(){}

		@Override
		public void OnPrintError(int errorcode, int cancelbutton) {}
    };
    
    // Structure : Printer information collected
    private class PrinterInfo{
    	String modelName;
    	String IPAddress;
    }
    
    // Handler for MODEL_NAME and IP_ADDRESS of printer found
    // プリンタ名とIPアドレスについてのハンドラ
    final Handler UpdateUIHandler = new Handler() {
    // Holds the printer carried by the most recent message.
    PrinterInfo ps;
    @Override
    public void handleMessage(Message message) {

      if(message != null) {
        switch (message.what) {
          case PR_EVENT_PRINTER_FOUND:
			  SharedPreferences preference = getSharedPreferences(CommonUtils.getUserId(),MODE_PRIVATE);
        	  // Set printer name and IP address at UI 
			  ps = (PrinterInfo) message.obj;
			  String strModelName		= preference.getString("PRINT_NAME", "");
			  String strIPAddress		= preference.getString("PRINT_ADDRESS", "");
  		      // Only a printer matching both the saved name and the saved address counts. It is
  		      // then marked found in PRINT_FIND and set as the current printer, and the search is
  		      // stopped.
  		      if (strModelName.equals(ps.modelName) && strIPAddress.equals(ps.IPAddress)) {
    		      mEditor.putInt("PRINT_FIND", 1);
    		      mEditor.commit();
    		      Print.getInstance().SetPrinter(ps.IPAddress);
    		      Print.getInstance().CancelFindPrinter();
  		      }

        	  break;
        }
      }
    }
  };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Child screens report changes through resultCode. Since RESULT_OK is -1, OR-ing keeps -1
	    // once any screen has returned it; for example, 0 | -1 = -1.
	    super.onActivityResult(requestCode, resultCode, data);
	    // A change reported by any child screen is kept.
	    mChanged |= resultCode;
	}
  	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// The accumulated code becomes this screen's result before it closes, so the caller
	    	// learns whether the colour screen reported a change.
	    	setResult(mChanged);
		    finish();
		    return true;
	    }
	    return super.onKeyDown(keyCode, event);

	} 
    // Dummy
    final PrintCallback mPrintCallback = new PrintCallback(){

    	@Override
        public void OnPrinterFound(String strName, String strIPAddress){
        	// Found a printer
        }
        
        @Override
        public void OnFindPrinterCompleted(int lPrinterNum){
        	// Finished finding printers
        }
        
        @Override
        public void OnPrintProgress(int cur_num, int total_num, int page_num) {}
        
        @Override
        public void OnPrintFinished(){}

		@Override
		public void OnPrintError(int errorcode, int cancelbutton) {}
    };
}
