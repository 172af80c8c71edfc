/*
 * Searches the network for printers through Print, lists each one found as a radio button, and
 * when one is checked makes it the current printer and writes its print settings into the user's
 * shared preferences. onCreate and the header search button run the same sequence: clear the list,
 * cancel any running search, register printCallback, then call FindPrinter. printCallback only
 * turns events into messages for UpdateUIHandler, which adds buttons, auto-checks the printer
 * saved under PRINT_NAME, and on completion checks the first printer if none was checked.
 * onDestroy sets mDestroyed, cancels the search and drops queued messages so late events change
 * nothing.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.PrintCallback;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * 印刷デバイス検索設定画面
 */
public class PrintDeviceSettings extends RootActivity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.preference_item_ps_device_search );
		Log.d( "SF", "onCreate" );

		createLayout();

		// Taken from the action bar or the inflated header, whichever createLayout used, so
		// createLayout must run first.
		mSearchButton = ( Button ) ( isActionBarSet() ? getUiComponentFromActionBar( R.id.button_common_header_search ) : mHeader.findViewById(R.id.button_common_header_search) );
		mSearchButton.setOnClickListener( mOnClickListener );

		mPrinterInfoArray = new ArrayList< PrinterInfo >();
		isCheck = false;
		mRadioGroup.removeAllViews();

		mSearchButton.setEnabled( false );
		mTextStatus.setText(R.string.D922);
		mProgressBar.setVisibility( View.VISIBLE );

		mPreferences = getSharedPreferences( CommonUtils.getUserId(), Context.MODE_PRIVATE );

		// Cancelling before registering and starting keeps an earlier search from adding results
		// to this list.
		Print.getInstance().CancelFindPrinter();
		Print.SetCallback( printCallback );
		Print.getInstance().FindPrinter( 30 );

	}

	@Override
	protected void onDestroy()
	{
		// Checked by UpdateUIHandler so messages handled after this point do not touch views or
		// preferences.
		mDestroyed = true;
		Print.getInstance().CancelFindPrinter();
		UpdateUIHandler.removeCallbacksAndMessages( null );
		super.onDestroy();
	}

	/**
	 * レイアウト作成
	 */
	private void createLayout(){

		mRadioGroup = new RadioGroup( this );
		mRadioGroup.setOnCheckedChangeListener( mOnCheckedChangeListener );
		// The group's own id is not the search button id, so a click on it falls to the default
		// branch and finishes.
		mRadioGroup.setOnClickListener( mOnClickListener );

		mScrollView = new ScrollView( this );
		mScrollView.addView( mRadioGroup );

		// ProgressBar を利用した画面描画状態の変更
		mTextStatus = new TextView( this );
		mTextStatus.setGravity( Gravity.CENTER );

		FrameLayout flContent = (FrameLayout)getWindow().getDecorView().findViewById( android.R.id.content );
		flContent.removeAllViews();

		LinearLayout ll = new LinearLayout( this );
		ll.setOrientation( LinearLayout.VERTICAL);

		// Inflated even when an action bar is used; only added to the layout when setActionBar
		// fails.
		mHeader = getLayoutInflater().inflate( R.layout.common_header2, null );
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );

		if ( setActionBar( R.layout.common_header2 ) ) {
			( ( TextView ) getUiComponentFromActionBar( R.id.textview_common_header_title ) ).setText( getString( R.string.T928 ) );
			mProgressBar = ( ProgressBar ) getUiComponentFromActionBar( R.id.device_search_indicator );

		} else {
			( ( TextView ) mHeader.findViewById( R.id.textview_common_header_title ) ).setText( getString( R.string.T928 ) );
			mProgressBar = ( ProgressBar ) mHeader.findViewById( R.id.device_search_indicator );

			ll.addView( mHeader, layout );
		}

		// ProgressBar を利用した画面描画状態の変更
		ll.addView( mScrollView, layout );
		ll.addView( mTextStatus, layout );

		setContentView( ll );
	}


	/**
	 * Builds print settings for the printer at selected_Index and commits them to the general
	 * PRINT_* keys together with its name and address. Settings are keyed by model name, so two
	 * printers with the same model name share one set. A name seen before restores its saved size,
	 * color, type, layout and quality; a new name takes the first supported size with the first
	 * type, layout and quality for it, color 0 and one copy. Margins are zero in both branches.
	 * selected_Index must be a valid index into mPrinterInfoArray.
	 */
	private void printDefaultSettings(int selected_Index) {
		SharedPreferences.Editor editor = mPreferences.edit();
		Print.PrintParam printParam = Print.getInstance().new PrintParam();
		int findFlg;
		String DeviceName = mPrinterInfoArray.get(selected_Index).modelName;
		boolean pref_dateflag = false;

		// 未印刷デバイスか判断する
		findFlg = mPreferences.getInt(DeviceName + "_PRINT_FIND", 0);
		if(findFlg == 1 ){
			// 印刷済デバイスの印刷設定を読み込む
			// 用紙サイズ
			printParam.nMediaSize = mPreferences.getInt(DeviceName + "_PRINT_MEDIA_SIZE", 0);
			// 印刷色モード
			printParam.nColorMode = mPreferences.getInt(DeviceName + "_PRINT_COLOR_MODE", 0);
			// ページマージン上
			printParam.nTopMargin = 0;
			// ページマージン左
			printParam.nLeftMargin = 0;
			// ページマージン下
			printParam.nBottomMargin = 0;
			// ページマージン右
			printParam.nRightMargin = 0;
			// 印刷部数
			printParam.nCopies = mPreferences.getInt("PRINT_COPIES", 0);
			// 明るさ
			printParam.nBrightness = mPreferences.getInt("PRINT_BRIGHTNESS", 0);
			// コントラスト
			printParam.nContrast = mPreferences.getInt("PRINT_CONTRAST", 0);
			// 彩度
			printParam.nSaturation = mPreferences.getInt("PRINT_SATURATION", 0);
			pref_dateflag = mPreferences.getBoolean("PRINT_DATE", false);

			// 用紙タイプ
			int[] paperTypeIDs = new int[20];
			// レイアウト
			int[] layoutIDs = new int[4];
			// 印刷品質
			int[] qualityIDs = new int[3];
			// 用紙タイプを取得・設定
			Print.getInstance().GetSupportedPaperTypeIDs(printParam.nMediaSize, paperTypeIDs);
			// Key includes the size, e.g. device "ABC" and size 3 give "ABC_PRINT_3_MEDIA_TYPE";
			// an empty string means nothing was saved, so the first supported type is used,
			// otherwise the stored string is parsed as an int.
			String str_pref_mediatype = mPreferences.getString(DeviceName + "_" + "PRINT_" + printParam.nMediaSize + "_MEDIA_TYPE", "");
			if ( str_pref_mediatype.equals("")) {
				printParam.nMediaType = paperTypeIDs[0];
			}else {
				printParam.nMediaType = Integer.parseInt(str_pref_mediatype);
			}
			// 用紙と印刷レイアウトを取得・設定
			Print.getInstance().GetSupportedLayoutIDs(printParam.nMediaSize, printParam.nMediaType, layoutIDs);
			// Key includes size and the type chosen above, e.g. "ABC_PRINT_3_5_LAYOUT"; the type
			// must be settled before layout and quality are looked up.
			String str_pref_pint_layout = mPreferences.getString(DeviceName + "_" + "PRINT_" + printParam.nMediaSize + "_" + printParam.nMediaType + "_LAYOUT", "");
			if ( str_pref_pint_layout.equals("")) {
				printParam.nPrintLayout = layoutIDs[0];
			}else {
				printParam.nPrintLayout = Integer.parseInt(str_pref_pint_layout);
			}
			// 用紙と印刷品質を取得・設定
			Print.getInstance().GetSupportedQualityIDs(printParam.nMediaSize, printParam.nMediaType, qualityIDs);
			String str_pref_print_quality = mPreferences.getString(DeviceName + "_" + "PRINT_" + printParam.nMediaSize + "_" + printParam.nMediaType + "_QUALITY", "");
			if ( str_pref_print_quality.equals("")) {
				printParam.nPrintQuality = qualityIDs[0];
			}else {
				printParam.nPrintQuality = Integer.parseInt(str_pref_print_quality);
			}
		}else {
			// 初期サイズ、初期タイプ、初期レイアウト、初期品質
			int[] supportedPaperSizeIDs = new int[50];
			// 用紙タイプ
			int[] paperTypeIDs = new int[20];
			// レイアウト
			int[] layoutIDs = new int[4];
			// 印刷品質
			int[] qualityIDs = new int[3];
			// 用紙サイズを取得
			Print.getInstance().GetSupportedPaperSizeIDs(supportedPaperSizeIDs);
			// 1番目に対応する用紙タイプを取得・設定
			Print.getInstance().GetSupportedPaperTypeIDs(supportedPaperSizeIDs[0], paperTypeIDs);
			// 上記、用紙サイズ、用紙タイプに対応する印刷レイアウトを取得・設定
			Print.getInstance().GetSupportedLayoutIDs(supportedPaperSizeIDs[0], paperTypeIDs[0], layoutIDs);
			// 上記、用紙サイズ、用紙タイプに対応する印刷品質を取得・設定
			Print.getInstance().GetSupportedQualityIDs(supportedPaperSizeIDs[0], paperTypeIDs[0], qualityIDs);
			printParam.nMediaSize = supportedPaperSizeIDs[0];
			printParam.nMediaType = paperTypeIDs[0];
			printParam.nPrintLayout = layoutIDs[0];
			printParam.nPrintQuality = qualityIDs[0];

			printParam.nColorMode = 0;

			printParam.nTopMargin = 0;
			printParam.nLeftMargin = 0;
			printParam.nBottomMargin = 0;
			printParam.nRightMargin = 0;
			printParam.nCopies = 1;
			printParam.nBrightness = 0;
			printParam.nContrast = 0;
			printParam.nSaturation = 0;
			pref_dateflag = false;
			// Marks the model as seen so the next selection takes the restore branch.
			editor.putInt(DeviceName + "_PRINT_FIND", 1);
		}
		// プリンタの情報
		editor.putString("PRINT_NAME", DeviceName);
		// Read back by PrintColorSettings as PRINT_ADDRESS to select the printer again.
		editor.putString("PRINT_ADDRESS", mPrinterInfoArray.get(selected_Index).IPAddress);
		// 用紙サイズ
		editor.putInt( "PRINT_MEDIA_SIZE", printParam.nMediaSize );
		// 用紙タイプ
		editor.putInt( "PRINT_MEDIA_TYPE", printParam.nMediaType );
		// レイアウト
		editor.putInt( "PRINT_LAYOUT", printParam.nPrintLayout );
		// 印刷品質
		editor.putInt( "PRINT_QUALITY", printParam.nPrintQuality );
		// 印刷色モード
		editor.putInt( "PRINT_COLOR_MODE", printParam.nColorMode );
		// マージン上
		editor.putInt( "PRINT_TOP_MARGIN", printParam.nTopMargin );
		// マージン左
		editor.putInt( "PRINT_LEFT_MARGIN", printParam.nLeftMargin );
		// マージン下
		editor.putInt( "PRINT_BOTTOM_MARGIN", printParam.nBottomMargin );
		// マージン右
		editor.putInt( "PRINT_RIGHT_MARGIN", printParam.nRightMargin );
		// 印刷部数
		editor.putInt( "PRINT_COPIES", printParam.nCopies );
		// 明るさ
		editor.putInt( "PRINT_BRIGHTNESS", printParam.nBrightness );
		// コントラスト
		editor.putInt( "PRINT_CONTRAST", printParam.nContrast );
		// 彩度
		editor.putInt( "PRINT_SATURATION", printParam.nSaturation );
		// 日付印刷チェック
		editor.putBoolean("PRINT_DATE", pref_dateflag);

		editor.commit();
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * Print events posted here are handled there with the views.
	 */
	final Handler UpdateUIHandler = new Handler(){
		PrinterInfo ps;
		int nErrorCode;
		@Override
		public void handleMessage(Message msg) {

			if (msg != null && !mDestroyed){
				SharedPreferences.Editor editor = mPreferences.edit();
				switch (msg.what){
				case PR_EVENT_PRINTER_FOUND:
					ps = (PrinterInfo)msg.obj;
					Log.i("SF", "<<SettingMain OnPrinterFound>> " + ps.modelName + "@" + ps.IPAddress);

					// プリンタの情報追加
					mPrinterInfoArray.add(ps);
					// ラジオボタンの作成
					RadioButton radioButton = new RadioButton( PrintDeviceSettings.this );
					radioButton.setText( mPrinterInfoArray.get( mPrinterInfoArray.size() - 1 ).modelName + "\n" + mPrinterInfoArray.get( mPrinterInfoArray.size() - 1 ).IPAddress );
					radioButton.setTextColor( getResources().getColor( R.color.color_black ) );
					// The id is the printer's index in mPrinterInfoArray, e.g. the third printer
					// found gets id 2, which mOnCheckedChangeListener uses to look it up.
					radioButton.setId( mPrinterInfoArray.size() - 1 );
					// Clicking a printer first checks it, which runs mOnCheckedChangeListener and
					// saves its settings, then this listener's default branch closes the screen.
					radioButton.setOnClickListener( mOnClickListener );

					String pref_deviceName = mPreferences.getString("PRINT_NAME", "");
					
					// 前回した端末がある場合、該当する端末に自動にチェックするよう
					if ( pref_deviceName.equals( ps.modelName )) {
						isCheck = true;
						radioButton.setChecked(true);
					}
					// レイアウトに作成したボタンを追加
					mRadioGroup.addView( radioButton );

					// 1件以上見つかったことを保持
					editor.putInt("PRINT_FIND", 1);

					editor.commit();

					break;
				case PR_EVENT_FIND_PRINTER_COMPLETED:
					if (mPrinterInfoArray.size() == 0){

						mTextStatus.setText(getString(R.string.D925));
						// 1件も見つからなかったことを保持
						editor.putInt("PRINT_FIND", 0);
						editor.commit();

						//ダイアログ
						showErrorDialog(0);
					}else{
						if(isCheck==false){								
							// Status is the count followed by the D924 text, e.g. 3 printers give
							// "3" plus that string.
							String strStatus = Integer.toString(mPrinterInfoArray.size()) + getString(R.string.D924);
							mTextStatus.setText(strStatus);
							
							isCheck = true;
							// check(0) only notifies the listener when the checked id changes; if
							// button 0 is already checked, the printer is set and saved directly
							// so the first printer is still applied.
							boolean alreadyChecked = ( mRadioGroup.getCheckedRadioButtonId() == 0 );
							mRadioGroup.check( 0 );
							if ( alreadyChecked ) {
								Print.getInstance().SetPrinter(mPrinterInfoArray.get(0).IPAddress);
	
								// 印刷設定を読み込み、プリンタの情報と印刷設定を共有プリファレンスに保存
								printDefaultSettings( 0 );
							}
						}else {
							String strStatus = Integer.toString(mPrinterInfoArray.size()) + getString(R.string.D924);
							mTextStatus.setText(strStatus);
						}
					}

					mProgressBar.setVisibility( View.INVISIBLE );
					mSearchButton.setEnabled( true );

					break;
				case PR_EVENT_ERROR:
					// The error code travels as a string from OnPrintError and is parsed back only
					// for the log.
					nErrorCode = Integer.parseInt((String)msg.obj);
					Log.i("SF", "<<SettingMain OnPrintError>> " + nErrorCode);

					mTextStatus.setText(getString(R.string.D925));
					// 1件も見つからなかったことを保持
					editor.putInt("PRINT_FIND", 0);
					editor.commit();

					mProgressBar.setVisibility( View.INVISIBLE );
					mSearchButton.setEnabled( true );

					showErrorDialog(0);

					break;
				default:
					break;
				}
			}
		}
	};

	// コールバック関数の定義
	private final PrintCallback printCallback = new PrintCallback() {

		@Override
		public void OnPrinterFound(String modelName, String ipAddr) {
			PrinterInfo ps = new PrinterInfo();
			ps.modelName = modelName;
			ps.IPAddress = ipAddr;
			// Callback methods never touch views; each packs its data into a message for
			// UpdateUIHandler.
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_PRINTER_FOUND,ps));
		}

		@Override
		public void OnPrintProgress(int nCopy, int nFileCount, int nPercentage) {
		}

		@Override
		public void OnPrintFinished() {
		}

		@Override
		public void OnPrintError(int error, int nContinue) {
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_ERROR, Integer.toString(error)));
		}

		@Override
		public void OnFindPrinterCompleted(int nNums) {
			// The count is sent but the handler uses the size of mPrinterInfoArray instead.
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_FIND_PRINTER_COMPLETED, Integer.toString(nNums)));
		}
	};


	private OnClickListener mOnClickListener = new OnClickListener() {
		public void onClick( View v ) {

			Log.d( "SF", "onClick" );

			switch ( v.getId() ) {

				case R.id.button_common_header_search: // 検索
					// 初期化
					mPrinterInfoArray.removeAll(mPrinterInfoArray);
					isCheck = false;
					mRadioGroup.removeAllViews();
					// ボタン制御、テキスト設定
					mSearchButton.setEnabled( false );
					mTextStatus.setText(R.string.D922);
					mProgressBar.setVisibility( View.VISIBLE );
					// コールバック設定
					Print.getInstance().CancelFindPrinter();
					Print.SetCallback( printCallback );
					Print.getInstance().FindPrinter( 30 );

					break;
				default:
					// Any other view, including each printer button and the group, closes the
					// screen.
					finish();
					break;
			}

		}
	};

	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

		public void onCheckedChanged( RadioGroup group, int checkedId ) {

			Log.d( "SF", "onCheckedChanged" );

			// プリンタの設定
			Print.getInstance().SetPrinter(mPrinterInfoArray.get(checkedId).IPAddress);

			// 印刷設定を読み込み、プリンタの情報と印刷設定を共有プリファレンスに保存
			printDefaultSettings( checkedId );

		}

	};

	private class PrinterInfo {
		String modelName;
		String IPAddress;
	}

	private Button mSearchButton;
	private View mHeader;

	private RadioGroup mRadioGroup;
	private SharedPreferences mPreferences;
	private ScrollView mScrollView;
	// ProgressBar を利用した画面描画状態の変更
	private ProgressBar mProgressBar;
	private TextView  mTextStatus;
	private static final int PR_EVENT_PRINTER_FOUND = 100;
	//プリンタ検索終了イベント定義
	private static final int PR_EVENT_FIND_PRINTER_COMPLETED = 101;
	//プリンタエラーイベント定義
	private static final int PR_EVENT_ERROR = 104;
	private ArrayList< PrinterInfo > mPrinterInfoArray;
	/**
	 * True once some printer button was checked during the current search; decides whether
	 * completion checks the first printer.
	 */
	private Boolean isCheck;
	private boolean mDestroyed = false;

	/** ダイアログを表示 */
	private void showErrorDialog( int nCode ) {

		// Shows the search-failed text, plus the current Wi-Fi SSID when the connection info
		// reports one.
		WifiManager mainWifi = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );
		WifiInfo w_info = mainWifi.getConnectionInfo();

		String errno = "";
		// A code of 0 leaves the error number empty; every call here passes 0.
		if ( nCode != 0) errno = Integer.toString( nCode );

		if(w_info.getSSID() != null ) {
			CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow( this,
					errno, getString( R.string.D925 ) + "\n" +"SSID" +
					":" + w_info.getSSID() + "\n\n" +  getString( R.string.E351 ) );
			dialog.show();

		}else {
			CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow( this,
					errno, getString( R.string.D925 ) + "\n\n" +
							getString( R.string.E351 ) );
			dialog.show();
		}
	}

}
