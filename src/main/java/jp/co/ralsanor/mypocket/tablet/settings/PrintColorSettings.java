/*
 * Shows the print color modes as radio buttons and saves the chosen mode to the user's shared
 * preferences. onCreate builds the layout, reads the stored printer name, color mode and address,
 * and asks Print to select that address; the int it returns is kept in mFind. When mFind is 0
 * every mode is listed and can be changed; otherwise only one checked entry shows the stored mode.
 * A checked change updates mPrintParam.nColorMode and mChanged, and a click on any button returns
 * mChanged as the result code and closes the screen. onPause persists the mode only when mFind is
 * 0.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class PrintColorSettings extends RootActivity
{
	@Override
	public void onCreate( Bundle savedInstanceState ){
		super.onCreate( savedInstanceState );

		Log.d( "SF", "onCreate" );

		/** Createing object */
		mPrintParam = Print.getInstance().new PrintParam();
		// The preferences file is named by the user id, so each user keeps separate printer
		// settings; PrintDeviceSettings writes the PRINT_* keys read below into the same file.
		mPreferences = getSharedPreferences( CommonUtils.getUserId(), Context.MODE_PRIVATE );

		createLayout();


		mDeviceName = mPreferences.getString("PRINT_NAME", "");
		mPrintParam.nColorMode = mPreferences.getInt("PRINT_COLOR_MODE", 0);
		String pref_printaddress = mPreferences.getString("PRINT_ADDRESS", "");
		// Only a return of 0 from SetPrinter enables the editable list and the save in onPause.
		mFind = Print.getInstance().SetPrinter(pref_printaddress);
		// Must run after nColorMode is loaded so the button for the stored mode starts checked.
		createRadioButton();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d( "SF", "onPause" );

		if(mFind == 0) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt( "PRINT_COLOR_MODE", mPrintParam.nColorMode );
			// Also stored per device, e.g. name "ABC" gives key "ABC_PRINT_COLOR_MODE", which
			// PrintDeviceSettings.printDefaultSettings reads when that printer is chosen again.
			editor.putInt( mDeviceName + "_PRINT_COLOR_MODE", mPrintParam.nColorMode );
			editor.commit();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d( "SF", "onDestroy" );
	}

	private void createLayout(){

		mRadioGroup = new RadioGroup( this );
		mRadioGroup.setOnCheckedChangeListener( mOnCheckedChangeListener );

		mScrollView = new ScrollView( this );
		mScrollView.addView( mRadioGroup );

		FrameLayout flContent = (FrameLayout)getWindow().getDecorView().findViewById( android.R.id.content );
		flContent.removeAllViews();

		LinearLayout ll = new LinearLayout( this );
		ll.setOrientation( LinearLayout.VERTICAL);

		mHeader = ( LinearLayout ) getLayoutInflater().inflate( R.layout.common_header, null );
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT );

		// With an action bar the title goes there and the inflated header is never added;
		// otherwise the header sits above the list.
		if ( setActionBar( R.layout.common_header ) ) {
			( ( TextView ) getUiComponentFromActionBar( R.id.textview_common_header_title ) ).setText( getString( R.string.T943 ) );
		} else {
			( ( TextView ) mHeader.findViewById( R.id.textview_common_header_title ) ).setText( getString( R.string.T943 ) );

			ll.addView( mHeader, layout );
		}

		ll.addView( mScrollView, layout );

		setContentView( ll );
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		public void onClick( View v ) {

			Log.d( "SF", "onClick" );

			// The result code is 1 if a different mode was picked on this screen, else 0.
			setResult(mChanged);
			finish();

		}
	};

	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {

		public void onCheckedChanged( RadioGroup group, int checkedId ) {

			Log.d( "SF", "onCheckedChanged" );

			// checkedId equals the mode index set as the button id; comparing with the current
			// mode keeps the initially checked button from counting as a change.
			if ( ( mFind == 0 ) && ( mPrintParam.nColorMode != checkedId) ) {
				// 印刷色モード
				mPrintParam.nColorMode = checkedId;

				mChanged = 1;
			}

		}

	};

	/**
	 * ラジオボタンの作成
	 */
	private void createRadioButton() {

		RadioButton radioButton;

		mRadioGroup.removeAllViews();

		if ( mFind == 0 ) {

			// Each button id is its index in PRINT_COLORS, so the third entry has id 2 and
			// checking it sets nColorMode to 2.
			for ( int i = 0; i < PsValue.PRINT_COLORS.length; i++ ) {

				// ラジオボタンの作成
				radioButton = new RadioButton( this );
				radioButton.setText( PsValue.PRINT_COLORS[i] );
				radioButton.setTextColor( getResources().getColor( R.color.color_black ) );
				radioButton.setId( i );
				radioButton.setOnClickListener( mOnClickListener );

				// ステータスを選択状態に設定
				if ( i == mPrintParam.nColorMode ) {
					radioButton.setChecked( true );
				}

				// レイアウトに作成したボタンを追加
				mRadioGroup.addView( radioButton );

			}

		} else {

			// ラジオボタンの作成
			radioButton = new RadioButton( this );
			// Single-entry mode: the button has no id set and only displays the stored mode.
			radioButton.setText( PsValue.PRINT_COLORS[mPrintParam.nColorMode] );
			radioButton.setTextColor( getResources().getColor( R.color.color_black ) );
			radioButton.setOnClickListener( mOnClickListener );

			// ステータスを選択状態に設定
			radioButton.setChecked( true );
			// レイアウトに作成したボタンを追加
			mRadioGroup.addView( radioButton );
		}
	}

	private SharedPreferences mPreferences;

	private Print.PrintParam mPrintParam;

	private LinearLayout mHeader;
	private ScrollView mScrollView;
	private RadioGroup mRadioGroup;
	private String mDeviceName;
	private int mFind;

	/**
	 * Stays 0 until a different mode is checked, then 1; passed to setResult.
	 */
	int	mChanged = 0;	// 変更されたフラグ
}
