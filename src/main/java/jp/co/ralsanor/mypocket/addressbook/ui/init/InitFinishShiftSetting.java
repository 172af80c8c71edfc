/*
 * Confirms a switch to another address book by showing the name passed as "new_addr_book_name". It
 * records in preferences that address-book setup is done before reading the extra, and binds
 * MyPocketService so the OK handler can reach it. On OK, init_type "HOME" only closes the screen;
 * any other value, or none, requests sync 8195 through the service once and then closes.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * アドレス帳切替完了Activityです。
 *
 */
public class InitFinishShiftSetting extends RootActivity {

	/** デバック用 */
	private static final String TAG = "InitFinishShiftSetting";
	/** 完了ボタン */
	private Button mButtonOk;
	/** ｻｰﾋﾞｽｸﾗｽ */
	private MyPocketService mService = null;
	/** 処理開始フラグ */
	private boolean mPrepareSync = false;
	/** Bind state of the service */
	private boolean mBound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ソフトキーボード自動展開の抑制
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// レイアウト
		this.setContentView(R.layout.addressbook_init_finish_shift_setting, R.id.addressbook_FrameLayout01);

		// アドレス帳設定済みの状態を保存する
		CommonUtils.setPreferenceSettingAddress(this, true);

		// アドレス帳名を取得
		String newAddrBookName = getIntent().getStringExtra("new_addr_book_name");
		// 切替え後アドレス帳名
		if (newAddrBookName != null) {
			// Skipped when the extra is absent, leaving the layout's own text.
			TextView textView = (TextView) findViewById(R.id.addressbook_textView_newAddrBookName);
			textView.setText(newAddrBookName);
		}

		// OKボタン
		mButtonOk = (Button) findViewById(R.id.addressbook_button_ok);
		// OKボタン押下時
		mButtonOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					Intent intent = getIntent();

					String initType = intent.getStringExtra("init_type");
					// Calling equals on the literal makes a null init_type take the sync branch.
					if("HOME".equals(initType)){
						finish();
					} else {
						synchronized(InitFinishShiftSetting.this) {
							// mPrepareSync turns later taps into no-ops, so repeated taps before
							// finish takes effect cannot start the sync twice.
							if (mPrepareSync) {
								DebugUtil.LOG.v(TAG, "onClick(): mPrepareSync=true => finish");
								return;
							}
							mPrepareSync = true;
						}
						// アドレス帳の初回ダウンロードを実行する
						CommonDialog.startSync(mService, 8195);
						finish();
					}
			}
		});

		// サービス取得
		Intent service = new Intent(this, MyPocketService.class);
		// mBound stays false if the bind fails, and onDestroy then skips unbinding.
		mBound = bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		DebugUtil.LOG.v(TAG, "onDestroy()");
		// バインド解除
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		// Unbinding happens whenever the bind succeeded, whether or not the service is connected.
		super.onDestroy();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on disconnect so no stale service object is kept; the next connection
			// callback sets it again.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
		}
	};
}
