/*
 * A modal dialog asks whether to upload, and whether to include EXIF data, then reports the choice
 * once to the listener given in the constructor and dismisses itself. The EXIF option can only be
 * chosen when the constructor flag is true. Otherwise both radio buttons are disabled with
 * "without EXIF" checked. YES reports upload with the selected radio button, while NO and the back
 * key report no upload.
 */
package com.jalravik.app.deco;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class UploadDialog extends Dialog implements android.view.View.OnClickListener {

	private Context mContext = null;
	private OnUploadDialogExitListener mListener = null;
	private boolean mExif;

	public UploadDialog(Context context, boolean exif, OnUploadDialogExitListener listener) {
		super(context);
		mContext = context;
		mListener = listener;
		mExif = exif;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルバーを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.upload_dialog);

		// 画面の解像度からダイアログのサイズを調整
		resize();
		
		// ラジオ　グループ
		{
			RadioButton radio_btn;
			
			radio_btn = (RadioButton)findViewById(R.id.UploadWithExif);
			// Without EXIF available, both options are locked, so the result can only be "without
			// EXIF".
			if(mExif){
				radio_btn.setChecked(true);
			}else{
				radio_btn.setEnabled(false);
				radio_btn = (RadioButton)findViewById(R.id.UploadWithoutExif);
				radio_btn.setEnabled(false);
				radio_btn.setChecked(true);
			}
		}

		// "YES" ボタンのリスナー登録
		Button btn = (Button) findViewById(R.id.UploadBtnYes);
		btn.setOnClickListener(this);

		// "NO" ボタンのリスナー登録
		btn = (Button) findViewById(R.id.UploadBtnNo);
		btn.setOnClickListener(this);
	}

	public void resize() {
		// 端末の表示情報を取得
		final DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// ウィンドウの幅を端末の幅(最大960px)の90%に設定
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// E.g. a 1080 px wide screen gives min(1080,960)*0.9 = 864 px, and a 720 px screen gives
		// 648 px.
		lp.width = (int) (Math.min(metrics.widthPixels, 960) * 0.90f);
		this.getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// "YES" ボタンクリック
		case R.id.UploadBtnYes:
			exitDialog(false);
			break;

		// "NO" ボタンクリック
		case R.id.UploadBtnNo:
			exitDialog(true);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// 戻るキーはキャンセル扱い
		switch (keyCode) {
		// Other keys return false so the default dialog handling still applies to them.
		case KeyEvent.KEYCODE_BACK:
			exitDialog(true);
			ret = true;
			break;
		}
		return ret;
	}

	/**
	 * Sends (false,false) on cancel, and on YES sends true plus whether the EXIF radio button is
	 * checked; the dialog is dismissed even when no listener was given.
	 */
	private void exitDialog(boolean isCancel) {
		if (mListener != null) {
			if (isCancel) {
				mListener.onUploadDialogExit(false, false);
			} else {
				// ラジオボタン
				RadioGroup rg = (RadioGroup)findViewById(R.id.UploadRadioGroup);
				mListener.onUploadDialogExit(true, rg.getCheckedRadioButtonId() == R.id.UploadWithExif ? true : false);
			}
		}

		dismiss();
	}

	public interface OnUploadDialogExitListener {

		public void onUploadDialogExit(boolean upload, boolean withExif);
	}
}
