/*
 * Wraps a non-cancelable AlertDialog with two buttons: choose from the camera roll, or launch the
 * camera. The choice is reported through OnChoiceListener. Either button dismisses the dialog
 * after notifying the listener; the back key dismisses it without notifying anyone. setListener
 * must be called before a button is pressed for the choice to be delivered.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

public class PhotoChoiceDialog {

	public static interface OnChoiceListener {
		/**
		 * rollSelect is true for the camera roll button and false for the camera launch button.
		 */
		public void onSelected(boolean rollSelect);
	}
	
	private AlertDialog mDialog;
	private Button mCameraRoll;
	private Button mCameraLaunch;
	private OnChoiceListener mOnChoiceListener;
	
	public PhotoChoiceDialog(Context context) {
		this.prepare(context);
	}
	
	private void prepare(Context context) {
	    Builder builder = new Builder(context);
	    LayoutInflater inflater = LayoutInflater.from(context);
	    LinearLayout view = (LinearLayout)inflater.inflate(R.layout.photo_choice, null);
	    // The minimum size is a quarter of the screen height and the full width; for example, a
	    // 1280-pixel height gives 320.
	    view.setMinimumHeight(CommonUtils.getHeight(context)/4);
	    view.setMinimumWidth(CommonUtils.getWidth(context));
	    
	    mCameraRoll = (Button)view.findViewById(R.id.button_cameraroll);
	    mCameraLaunch = (Button)view.findViewById(R.id.button_cameralaunch);
	    mCameraRoll.setOnClickListener(mOnClickListener);
	    mCameraLaunch.setOnClickListener(mOnClickListener);
	    
	    builder.setView(view);
	    this.mDialog = builder.create();
	    // Not cancelable, so touching outside does not close it; the back key is handled
	    // separately by mOnKeyListener.
	    this.mDialog.setCancelable(false);
	    this.mDialog.setOnKeyListener(mOnKeyListener);
	}
	
	public void setListener(OnChoiceListener listener) {
		this.mOnChoiceListener = listener;
	}
	
	public void show() {
		try {
			this.mDialog.show();
		}
		catch(Throwable e) {
		}
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// With no listener set, a button press only dismisses the dialog.
			if(mOnChoiceListener != null) {
				switch(view.getId()) {
				case R.id.button_cameraroll:
					mOnChoiceListener.onSelected(true);
					break;
				case R.id.button_cameralaunch:
					mOnChoiceListener.onSelected(false);
					break;
				}
			}
			try { mDialog.dismiss(); } catch(Throwable e) { }
		}
	};
	
	private DialogInterface.OnKeyListener mOnKeyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the back key's ACTION_DOWN is consumed, returning true so default handling is
			// skipped; all other keys return false.
			if(event.getAction() == KeyEvent.ACTION_DOWN) {
				switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					try { mDialog.dismiss(); } catch(Throwable e) { }
					return true;
				}
			}
			return false;
		}
	
	};
}
