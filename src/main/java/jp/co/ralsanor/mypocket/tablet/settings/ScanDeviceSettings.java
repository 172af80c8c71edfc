/*
 * Searches the network for scanners, lists each one found as a radio button, and saves the chosen
 * scanner and its scan settings to per-user preferences. The search starts in onCreate and again
 * from the header search button. scanCallback turns each scan event into a message for
 * UpdateUIHandler, which adds buttons, reports the outcome and, when the saved scanner is not
 * among the results, selects the first one. A selection calls SetScanner and scanDefaultSettings,
 * which loads or creates per-model settings and copies them to the shared keys. onDestroy stops
 * the search and discards pending messages.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.scan.Scan;
import jp.co.ralsanor.mypocket.scan.ScanCallback;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class ScanDeviceSettings extends RootActivity {
	
	private View mHeader;
	private ProgressBar mProgressBar;
	private Button mSearchButton;
	private ScrollView mScrollView;
	private TextView mTextStatus;
	
	private RadioGroup mRadioGroup;
	/**
	 * Scanners found in the current search; each radio button's id is its index here, and
	 * onCheckedChanged uses that id to look the scanner up.
	 */
	private ArrayList<ScannerInfo> mScannerInfoArray;
	
	private int mChanged = 0;
	private SharedPreferences mPreferences;
	/**
	 * Whether a button is already checked in this search; if it is still false at completion, the
	 * first scanner is selected.
	 */
	private Boolean isCheck;
	/**
	 * Set in onDestroy so that messages already queued are ignored once the screen is torn down.
	 */
	private boolean mDestroyed = false;

	// スキャン用イベント・エラーコード
	private static final int SC_EVENT_SCANNER_FOUND = 200;				// 検索状態代表 Found 
    private static final int SC_EVENT_FIND_SCANNER_COMPLETED = 201;		// 検索状態代表 Completed
    private static final int SC_EVENT_ERROR = 204;						// 検索/読取状態代表 Error
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preference_item_ps_device_search);
		Log.d("SF", "onCreate");
		
		// Create layout to setting device
		createLayout();
		
		// createLayout must run first because it sets mHeader and mProgressBar; the button comes
		// from the action bar when one was set, otherwise from the inflated header.
		mSearchButton = (Button)(isActionBarSet() ? getUiComponentFromActionBar(R.id.button_common_header_search) : mHeader.findViewById(R.id.button_common_header_search));
		mSearchButton.setOnClickListener(mOnClickListener);
		
		mScannerInfoArray = new ArrayList<ScannerInfo>();
		isCheck = false;
		// Init look of table
		mRadioGroup.removeAllViews();
		mSearchButton.setEnabled(false);
		mTextStatus.setText(R.string.D923);
		mProgressBar.setVisibility(ProgressBar.VISIBLE);
		
		mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE); //Context.MODE_PRIVATE

		// The callback is registered before the search starts, as the search button also does.
		Scan.SetCallback(scanCallback);
		Scan.getInstance().FindScanner(30);
	}
	
	/**
	 * Builds the screen in code and replaces the XML layout set in onCreate. It clears the content
	 * frame and stacks an optional header, the scrolling radio group and the status text
	 * vertically. The title and progress bar come from the action bar when setActionBar succeeds.
	 */
	private void createLayout() {
		// Create radio group
		mRadioGroup = new RadioGroup(ScanDeviceSettings.this);
		mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// Create position to show radio group
		mScrollView = new ScrollView(ScanDeviceSettings.this);
		mScrollView.addView(mRadioGroup);
		
		// Create status text for the search result
		mTextStatus = new TextView(ScanDeviceSettings.this);
		mTextStatus.setGravity(Gravity.CENTER);
		
		FrameLayout content = (FrameLayout)getWindow().getDecorView().findViewById(android.R.id.content);
		content.removeAllViews();
		
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mHeader = getLayoutInflater().inflate(R.layout.common_header2, null);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// With an action bar the header goes there and mHeader is not added; mHeader is still
		// inflated because onCreate reads the search button from it when there is no action bar.
		if (setActionBar(R.layout.common_header2) == true) {
			// Create header
			TextView title = (TextView)getUiComponentFromActionBar(R.id.textview_common_header_title);
			title.setText(getString(R.string.T929));
			mProgressBar = (ProgressBar)getUiComponentFromActionBar(R.id.device_search_indicator);
		} else {
			TextView title = (TextView)mHeader.findViewById(R.id.textview_common_header_title);
			title.setText(getString(R.string.T929));
			mProgressBar = (ProgressBar)mHeader.findViewById(R.id.device_search_indicator);
			mainLayout.addView(mHeader, lp);
		}
		
		mainLayout.addView(mScrollView, lp);
		mainLayout.addView(mTextStatus, lp);
		
		setContentView(mainLayout);
	}
	
	// デバイス検索
	private View.OnClickListener mOnClickListener = 
		new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d("SF", "onClick");
			switch (v.getId()) {
			case R.id.button_common_header_search:
				// Clears the previous results before a new search, so button ids start at 0 again
				// and match the list indexes.
				mScannerInfoArray.removeAll(mScannerInfoArray);
				isCheck = false;
				mRadioGroup.removeAllViews();

				mSearchButton.setEnabled(false);
				mTextStatus.setText(R.string.D923);
				mProgressBar.setVisibility(ProgressBar.VISIBLE);

				Scan.SetCallback(scanCallback);
				Scan.getInstance().FindScanner(30);
				
				break;
			default: // any other view, including a scanner radio button
				// Clicking a scanner button also checks it, which fires mOnCheckedChangeListener
				// and saves the choice; this branch then closes the screen and reports mChanged.
				setResult(mChanged);
		        ScanDeviceSettings.this.finish();
				break;
			}
		}
	};
	
	
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = 
		new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			Log.d("SF", "onCheckedChanged");
			// checkedId is the list index assigned when the button was created, so this picks the
			// scanner that was checked.
			Scan.getInstance().SetScanner(mScannerInfoArray.get(checkedId).IPAddress);
			scanDefaultSettings(checkedId);
			
			// Marks that a selection was made, so the result sent when the screen closes is 1.
			mChanged = 1;
		}
	};
	
	/**
	 * Created on the activity's thread, so every scan event is handled on that thread and can
	 * update views.
	 */
	final Handler UpdateUIHandler = new Handler() {
		int nErrorCode;
		ScannerInfo ps;

		@Override
		public void handleMessage(Message msg) {
			if (msg != null && !mDestroyed) {
				SharedPreferences.Editor editor = mPreferences.edit();
				
				switch (msg.what) {
					case SC_EVENT_SCANNER_FOUND:
						ps = (ScannerInfo)msg.obj;
						Log.i("SF", "<<SettingMain OnScannerFound>> " + ps.modelName+ "@" + ps.IPAddress);
						mScannerInfoArray.add(ps);
						
						RadioButton tmp = new RadioButton(ScanDeviceSettings.this);
						tmp.setText(mScannerInfoArray.get(mScannerInfoArray.size()-1).modelName + "\n"+ mScannerInfoArray.get(mScannerInfoArray.size()-1).IPAddress);
						tmp.setTextColor(getResources().getColor(R.color.color_black));
						// The id is the new scanner's index: the first scanner found gets id 0,
						// the second gets id 1.
						tmp.setId(mScannerInfoArray.size()-1);
						tmp.setOnClickListener(mOnClickListener);
						
						String scannerName = mPreferences.getString("SCAN_NAME", "");
						// Matching is by model name against the saved SCAN_NAME; a match counts as
						// the saved scanner and is checked in advance.
						if( scannerName.equals(ps.modelName)) {
							isCheck = true;
							tmp.setChecked(true);
						}
						
						mRadioGroup.addView(tmp);
						
						// SCAN_FIND becomes 1 once any scanner is found and is reset to 0 on an
						// empty search or an error.
						editor.putInt("SCAN_FIND", 1);
						editor.commit();
						
						break;
					case SC_EVENT_FIND_SCANNER_COMPLETED:
						String strStatus; 
						// The count passed by OnFindScannerCompleted is not read; the list size
						// decides the outcome.
						if (mScannerInfoArray.size() == 0) {
							mTextStatus.setText(getString(R.string.D926));
							editor.putInt("SCAN_FIND", 0);
							editor.commit();
							
							showErrorDialog(0);
						} else {
							// isCheck is reset before each search, so a search that does not find
							// the saved scanner selects the first one found.
							if(isCheck == false) {
								strStatus = Integer.toString(mScannerInfoArray.size())+ getString(R.string.D924);
								mTextStatus.setText(strStatus); 
								
								isCheck = true;
								// Selects the first scanner (id 0) and saves it as the current
								// scanner with its settings.
								mRadioGroup.check(0);
								Scan.getInstance().SetScanner(mScannerInfoArray.get(0).IPAddress);
								scanDefaultSettings(0);
							} else {
								strStatus = Integer.toString(mScannerInfoArray.size())+ getString(R.string.D924);
								mTextStatus.setText(strStatus);
							}
						} 

						mProgressBar.setVisibility(ProgressBar.INVISIBLE);
						mSearchButton.setEnabled(true);
						break;
						
					case SC_EVENT_ERROR:
						// The code arrives as a string and is parsed back to an int only for the
						// log; the dialog is shown without it.
						nErrorCode = Integer.parseInt((String)msg.obj);
						Log.i("SF", "<<SettingMain OnScanError>> " + nErrorCode);
						
						mTextStatus.setText(getString(R.string.D926));
						
						editor.putInt("SCAN_FIND", 0);
						editor.commit();

						mProgressBar.setVisibility(ProgressBar.INVISIBLE);
						mSearchButton.setEnabled(true);
						
						showErrorDialog(0);
						break;
				}
			}
		}
	};
	
	private final ScanCallback scanCallback = new ScanCallback() { 
		@Override 
		public void OnScannerFound(String strName, String strIPAddress) { 
			ScannerInfo scanner = new ScannerInfo();
			scanner.modelName = strName;
			scanner.IPAddress = strIPAddress;

			// Each callback only packs its data into a message; all state and view changes happen
			// in handleMessage.
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(SC_EVENT_SCANNER_FOUND, scanner)); 
		} 

		@Override 
		public void OnFindScannerCompleted(int nNums) { 
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(SC_EVENT_FIND_SCANNER_COMPLETED, Integer.toString(nNums))); 
		} 

		@Override 
		public void OnScanError(int nCode) { 
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(SC_EVENT_ERROR, Integer.toString(nCode)));
			
		} 

		@Override 
		public void OnScanProgress(String strFilePath) { 
		} 

		@Override
		public void OnScanCompleted(String strFilePath) { 
		} 

		@Override 
		public void OnScanFinished() {
		} 
	}; 
	
	/**
	 * One search result: the model name that is shown and used as the settings key prefix, and the
	 * address passed to SetScanner.
	 */
	private class ScannerInfo {
		String modelName;
		String IPAddress;
	}
	
	@Override
	protected void onDestroy() {
		// Set first so that any message delivered during teardown is ignored; the search is then
		// cancelled and the callback and pending messages are dropped.
		mDestroyed = true;
		Scan.getInstance().CancelFindScanner();
		Scan.SetCallback(null);
		UpdateUIHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		Log.d("SF", "onDestroy");
		
	}
	
	/**
	 * Makes the scanner at scannerIndex the saved one. If its model was set up before (for example
	 * ModelA_SCAN_FIND is 1), the ModelA_SCAN_* values are loaded. Otherwise the first supported
	 * resolution is queried, the other settings take defaults with brightness 128, and all of them
	 * are stored under the model prefix. In both cases the values, the name and the address are
	 * then copied to the unprefixed SCAN_* keys, which ScanBrightnessSettings reads.
	 */
	private void scanDefaultSettings(int scannerIndex) {
		SharedPreferences mScanPrefer = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		SharedPreferences.Editor editorScan = mScanPrefer.edit();
		Scan.ScanParam ScanParam = Scan.getInstance().new ScanParam();
		String DeviceName = mScannerInfoArray.get(scannerIndex).modelName;

		if (mScanPrefer.getInt(DeviceName+"_SCAN_FIND", 0) == 1) {
			ScanParam.nResolution = mScanPrefer.getInt(DeviceName+"_SCAN_RESOLUTION", 0);
			ScanParam.nPixelFormat = mScanPrefer.getInt(DeviceName+"_SCAN_PIXEL_FORMAT", 0);
			ScanParam.nOptionControl = mScanPrefer.getInt(DeviceName+"_SCAN_OPTION_CONTROL", 0);
			ScanParam.nGamma = mScanPrefer.getInt(DeviceName+"_SCAN_GAMMA", 0);
			ScanParam.nBrightness = mScanPrefer.getInt(DeviceName+"_SCAN_BRIGHTNESS", 0);
		} else {
			// スキャナ初回起動時のため画像形式、ブライトネス等は取得できない。
			// 現状、解像度のみ取得
			int[] nRes = new int[64];
			int[] nCode = new int[1];
			// nRes receives the supported resolutions; only nRes[0] is used below, and nCode is
			// not read.
			Scan.getInstance().GetSupportedOption(nRes, nCode);

			// 各項目は初回起動を想定し、デフォルト値に設定
			ScanParam.nResolution = nRes[0];
			ScanParam.nPixelFormat = 0;
			ScanParam.nOptionControl = 0;
			ScanParam.nGamma = 0;
			// 128 matches the value that ScanBrightnessSettings treats as brightness off.
			ScanParam.nBrightness = 128;

			// The model is marked as set up and its defaults are stored under it.
			editorScan.putInt(DeviceName+"_SCAN_FIND", 1);
			editorScan.putInt(DeviceName+"_SCAN_RESOLUTION", ScanParam.nResolution);
			editorScan.putInt(DeviceName+"_SCAN_PIXEL_FORMAT", ScanParam.nPixelFormat);
			editorScan.putInt(DeviceName+"_SCAN_OPTION_CONTROL", ScanParam.nOptionControl);
			editorScan.putInt(DeviceName+"_SCAN_GAMMA", ScanParam.nGamma);
			editorScan.putInt(DeviceName+"_SCAN_BRIGHTNESS", ScanParam.nBrightness);
		}

		editorScan.putString("SCAN_NAME", DeviceName);
		editorScan.putString("SCAN_ADDRESS", mScannerInfoArray.get(scannerIndex).IPAddress);
		editorScan.putInt("SCAN_RESOLUTION", ScanParam.nResolution);
		editorScan.putInt("SCAN_PIXEL_FORMAT", ScanParam.nPixelFormat);
		editorScan.putInt("SCAN_OPTION_CONTROL", ScanParam.nOptionControl);
		editorScan.putInt("SCAN_GAMMA", ScanParam.nGamma);
		editorScan.putInt("SCAN_BRIGHTNESS", ScanParam.nBrightness);
		editorScan.commit();
	}
	
	/**
	 * Shows the search failure with the current Wi-Fi SSID when one is reported; an nCode of 0,
	 * which every caller here passes, leaves the error code text empty.
	 */
	private  void showErrorDialog(int nCode) {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo w_info = wifiManager.getConnectionInfo();
		String errorCode = "";
		CommonDialog.ErrorWindow dialog;
		
		if (nCode != 0) {
			errorCode = Integer.toString(nCode);
		}
    	
		if (w_info.getSSID() != null) {
			dialog = new CommonDialog.ErrorWindow(ScanDeviceSettings.this, errorCode, getString(R.string.D926)+"\nSSID:"+w_info.getSSID()+"\n\n"+getString(R.string.E351));
			dialog.show();
		} else {
			dialog = new CommonDialog.ErrorWindow(ScanDeviceSettings.this, errorCode, getString(R.string.D926)+"\n\n"+getString(R.string.E351));
			dialog.show();
		}
	}
}
