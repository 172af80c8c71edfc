/*
 * Lets the user set the scanner brightness with an inverted seek bar and an on/off toggle, holding
 * the working value in a ScanParam. onCreate reads the saved brightness and scanner address from
 * per-user preferences and enables or disables the controls. The listeners keep nBrightness and
 * the label in step with the bar. onPause writes the value back, and the back key reports through
 * the activity result whether it differs from the stored one.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.ralsanor.mypocket.scan.Scan;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class ScanBrightnessSettings extends RootActivity {
	
	/**
	 * Top of the seek bar range; the bar holds MAX_PROGRESS minus the brightness, so a brightness
	 * of 200 sits at progress 55.
	 */
	private static final int MAX_PROGRESS = 255;
	/**
	 * Brightness that counts as off: onCreate leaves the toggle unchecked when the saved value
	 * equals it, and unchecking the toggle resets to it.
	 */
	private static final int DEFAULT_PROGRESS = 128;
	
	private SharedPreferences mPreferences;
	
	private ToggleButton mToggleButton;
	private SeekBar mSeekBar;
	private TextView mCurrent; 
	private Scan.ScanParam mScanParam;
	/**
	 * Return value of SetScanner for the saved address; any nonzero value disables all controls
	 * and stops onPause from saving.
	 */
	private int mFind;
	/**
	 * Result sent when the back key closes the screen: 0, or 1 if the brightness differs from the
	 * stored value.
	 */
	private int mChanged = 0;
	private String mDeviceName;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("SF", "onCreate");
		setContentView(R.layout.scan_brightness_prefs, R.id.linearlayout_header);
		
		mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE); //Context.MODE_PRIVATE
		
		mSeekBar = (SeekBar)findViewById(R.id.seekbar_brightness);
		mSeekBar.setMax(MAX_PROGRESS);
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		
		mToggleButton = (ToggleButton)findViewById(R.id.toggleButtoUseBrightness);
		mToggleButton.setOnCheckedChangeListener(mOnCheckedChangeListener);
		mToggleButton.setTextOn("オン");
		mToggleButton.setTextOff("オフ");
		
		mCurrent = (TextView)findViewById(R.id.current_brightness);
		mScanParam = Scan.getInstance().new ScanParam();
		
		String address = mPreferences.getString("SCAN_ADDRESS", ""); 
		mFind = Scan.getInstance().SetScanner(address);
		
		mDeviceName = mPreferences.getString("SCAN_NAME", "");
		mScanParam.nBrightness = mPreferences.getInt("SCAN_BRIGHTNESS", 0);
		// Inverts for the bar: a saved brightness of 128 puts the thumb at 127, and a missing
		// value (0) puts it at 255.
		mSeekBar.setProgress(MAX_PROGRESS - mScanParam.nBrightness);
		
		if( mFind != 0 ) {
			mSeekBar.setEnabled(false);
			mToggleButton.setChecked(false);
			mToggleButton.setEnabled(false);
		} else {
			if( mScanParam.nBrightness == DEFAULT_PROGRESS ) {
				mSeekBar.setEnabled(false);
				mToggleButton.setChecked(false);
			} else {
				mSeekBar.setEnabled(true);
				mToggleButton.setChecked(true);
			}
		}
		
		mCurrent.setText(Integer.toString(mScanParam.nBrightness));
	}
	
	@Override
    protected void onPause() {
		super.onPause();
    	Log.d("SF", "onPause");
    	// Writes both the shared key and the per-model key; ScanDeviceSettings reloads the
    	// per-model key when this model is chosen again.
    	if( mFind == 0 ) {
    		SharedPreferences.Editor editor = mPreferences.edit();
        	editor.putInt("SCAN_BRIGHTNESS", mScanParam.nBrightness);
        	editor.putInt(mDeviceName + "_" + "SCAN_BRIGHTNESS", mScanParam.nBrightness);
        	editor.commit();
    	}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
        boolean isCaptured = true;
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// onPause has not saved yet when this runs, so the stored value is still the one from
        	// before this screen, and a difference means this visit changed the brightness.
        	if( mPreferences.getInt("SCAN_BRIGHTNESS", 0) != mScanParam.nBrightness ) {
				mChanged = 1;
			}
        	setResult(mChanged);
        	ScanBrightnessSettings.this.finish();
            break;
        default:
        	isCaptured = super.onKeyDown(keyCode, event);
        }
        return isCaptured;
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("SF", "onDestroy");
		
	}
	
	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener =
		new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
				mScanParam.nBrightness = MAX_PROGRESS - mSeekBar.getProgress(); //反転させる
				Log.d("SF","onStartTrackingTouch"+mScanParam.nBrightness);
				mCurrent.setText(Integer.toString(mScanParam.nBrightness));
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Runs for user drags and also for setProgress calls, including the toggle's
				// reset, so the label follows the bar.
				mScanParam.nBrightness = MAX_PROGRESS - progress; //反転させる
				mCurrent.setText(Integer.toString(mScanParam.nBrightness));
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				mScanParam.nBrightness = MAX_PROGRESS - seekbar.getProgress(); //反転させる
				Log.d("SF","onStopTrackingTouch"+mScanParam.nBrightness);
				mCurrent.setText(Integer.toString(mScanParam.nBrightness));
			}
		};
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = 
		new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mSeekBar.setEnabled(true);
			} else {
				// Turning the toggle off resets to the default: setProgress(127) fires
				// onProgressChanged, which computes 255 - 127 = 128 and updates the label.
				mScanParam.nBrightness = DEFAULT_PROGRESS;
				mSeekBar.setProgress(MAX_PROGRESS - mScanParam.nBrightness); //反転させる
				mSeekBar.setEnabled(false);
			}
		}
	};
}
