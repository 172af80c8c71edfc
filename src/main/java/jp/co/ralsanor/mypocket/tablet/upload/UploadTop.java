/*
 * Entry screen for uploads with four tiles that open the file list, the multi-select local view,
 * the scanner view and the upload queue, each by starting that activity. Preferences stored under
 * the current user id decide whether the scan tile is visible.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.ralsanor.mypocket.scan.ScanView;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

public class UploadTop extends RootActivity {
	 SharedPreferences mPreferences;

    private LinearLayout mScan;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_top, R.id.framelayout_header);
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
		// Must be loaded before setScanButton runs at the end of onCreate, because that method
		// reads it.
		mPreferences = getSharedPreferences( CommonUtils.getUserId(), MODE_PRIVATE);
		//ヘルプ
		CommonUtils.helpPopup(this, getString(R.string.H56));
		//アップロードファイルチョイス
		LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayout_uploadchoice_allfile);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UploadTop.this, LocalFileList.class);
				startActivity(intent);
			}
		});
		layout = (LinearLayout)findViewById(R.id.linearlayout_uploadchoice_cameraroll);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UploadTop.this, LocalViewMultiple.class);
				startActivity(intent);
			}
		});
		// mScan keeps a reference to this tile so setScanButton can change its visibility.
		layout = mScan = (LinearLayout)findViewById(R.id.linearlayout_scan);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//scanViewを表示する
				Intent intent = new Intent(UploadTop.this, ScanView.class);
				startActivity(intent);
			}
		});
		layout = (LinearLayout)findViewById(R.id.linearlayout_upload_list);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UploadTop.this, UploadList.class);
				startActivity(intent);
			}
		});
    	setScanButton();
    }

	//スキャナ設定がある場合のみスキャンボタンを表示
	private void setScanButton(){
		String name = mPreferences.getString("SCAN_NAME","");
		String address = mPreferences.getString("SCAN_ADDRESS","");
		// The tile is hidden only when both the stored name and the stored address are empty, and
		// either one being set shows it; INVISIBLE keeps the tile's space in the layout.
		if(name.equals("") && address.equals("")){
			mScan.setVisibility(View.INVISIBLE);
		}else{
			mScan.setVisibility(View.VISIBLE);
		}
	}
}
