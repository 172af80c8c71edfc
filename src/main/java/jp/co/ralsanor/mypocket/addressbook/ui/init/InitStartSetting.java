/*
 * Offers two paths for setting up an address book: create a new one in InitCreateSetting, or fetch
 * the user's existing books through the bound MyPocketService and hand them to InitShiftSetting as
 * three parallel arrays. Both children are started for result with INIT_SETTING, and the init_type
 * extra is forwarded to them when present. When a child returns RESULT_FINISHED, this screen
 * returns RESULT_OK with key_update_addrbook_name set and finishes. A param_reset_addr_book extra
 * makes the service reset the address book once it connects.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.init;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.CommonUiUtils;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBook;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookListResult;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class InitStartSetting extends RootActivity {

	private static final String TAG = "InitStartSetting";
	private Button mButtonCreate;
	private Button mButtonShift;
	private MyPocketService mService = null;
	/**
	 * Holds the return value of bindService, so onDestroy unbinds only when binding was accepted.
	 */
	private boolean mBound = false;
	// 前の画面から、アドレス帳のリセット要求を受け取った場合に立てるフラグ
	private boolean mReqRstAddrBook = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.addressbook_init_start_setting, R.id.addressbook_FrameLayout01);
		TextView detailText = (TextView)findViewById(R.id.addressbook_init_start_detail);
		// Underlines the whole detail text so it reads as a link; tapping it opens InitDetail.
		setSpannableText(detailText,R.string.addressbook_B121);
		
		detailText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(InitStartSetting.this, InitDetail.class);
				InitStartSetting.this.startActivity(intent);
			}
			
		});
		
		// 新規作成画面へ遷移ボタン
		mButtonCreate = (Button)findViewById(R.id.addressbook_button_create);
		mButtonCreate.setOnClickListener(mOnClickListener);
		// 端末マッチング画面へ遷移ボタン
		mButtonShift = (Button)findViewById(R.id.addressbook_button_shift);
		// Both buttons share one listener that tells them apart by view id.
		mButtonShift.setOnClickListener(mOnClickListener);

		// 前の画面から、パラメータを受け取る
		Intent i = getIntent();
		// Read before binding so onServiceConnected sees it; defaults to false when the extra is
		// absent.
		if (i != null) {
			// アドレス帳のリセット要求。
			mReqRstAddrBook = i.getBooleanExtra("param_reset_addr_book", false);
		}
		
		// Service接続開始 
		Intent intent = new Intent(this, MyPocketService.class);
		mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		if (mBound) {
			mBound = false;
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}
	
	private void setSpannableText(TextView targetText,int stringId){
		String text = getString(stringId);
		Spannable t = Spannable.Factory.getInstance().newSpannable(text);
		UnderlineSpan us = new UnderlineSpan();
		// The span runs from 0 to the full string length, covering every character.
		t.setSpan(us, 0, text.length(), t.getSpanFlags(us));
		targetText.setText(t,TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * 端末マッチング画面への遷移処理<br>
	 * APIリクエストを行い、取得したアドレス帳一覧を端末マッチング画面へ渡す。
 	 */
	private void shiftAddrBook() {
		// Without a connected service the tap is ignored and no progress window appears.
		if (mService != null) {
			final CommonDialog.ProgressWindow progress 
					= new CommonDialog.ProgressWindow(
						InitStartSetting.this);
			progress.show();
			new AsyncTask<Void, Void, Result>() {
				@Override
				protected Result doInBackground(Void... args) {

					// Fetches the list on the worker thread; the result is handled in
					// onPostExecute on the main thread.
					Result result = mService.getBackupManager().getAddressBookList();
					return result;
				}
				@Override
				protected void onPostExecute(Result result) {
					publishProgress();
					if (result.getStatus() == 1) {
						// 取得したアドレス帳一覧
						List<AddressBook> list = null;
						// A success that is not an AddressBookListResult leaves list null and is
						// treated like an empty list.
						if (result instanceof AddressBookListResult) {
							list = ((AddressBookListResult)result).getAddressBookList();
						}
						// An empty list offers to create a new book instead; declining leaves the
						// user on this screen.
						if (list == null || list.isEmpty()) {
							// アドレス帳が取得されなかった場合は、「アドレス帳の新規作成」を確認するポップアップを表示し、
							// ユーザ側でYESを選択した場合、アドレス帳新規作成画面に遷移する。
							CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(
									InitStartSetting.this, getString(R.string.D26));
							cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
								@Override
								public void confirm(Boolean isConfirm) {
									if (isConfirm) {
										createAddrBook();
									}
								}
							});
							cw.show();
						} else {
							// 端末マッチング画面に遷移。
							Intent i = new Intent(InitStartSetting.this, InitShiftSetting.class);
							
							// パラメータ設定（アドレス帳ID、名称、件数のリスト）
							
							// アドレス帳情報をリストから個別の配列に分解
							String[] addrBookIds   = new String[list.size()];
							// Index i of all three arrays describes the same book, the layout
							// InitShiftSetting reads back by index.
							String[] addrBookNames = new String[list.size()];
							int[] addrBookNums     = new int[list.size()];
							
							Iterator<AddressBook> itr = list.iterator();
							int idx=0;
							while(itr.hasNext()) {
								AddressBook book = itr.next();
								
								DebugUtil.LOG.d(TAG, "book: index=%d id=%s name=%s num=%d", idx, book.getId(), book.getName(), book.getAddressNum());
								
								addrBookIds[idx]   = book.getId();
								addrBookNames[idx] = book.getName();
								addrBookNums[idx]  = book.getAddressNum();
								
								DebugUtil.LOG.d(TAG, "add: index=%d id=%s name=%s num=%d", idx, addrBookIds[idx], addrBookNames[idx], Integer.valueOf(addrBookNums[idx]));
								
								idx ++;
							}
							
							// These keys must match the ones InitShiftSetting reads; if any array
							// is missing there, that screen closes at once.
							i.putExtra("addr_ids", addrBookIds);
							i.putExtra("addr_names", addrBookNames);
							i.putExtra("addr_nums", addrBookNums);
							
							// スタートセットアップ画面から受け取った初期化元パラメータがあれば、そのパラメータをこの画面にも連鎖して渡す。
							String initType = getIntent().getStringExtra("init_type");
							if (initType != null) {
								i.putExtra("init_type", initType);
							}
							
							// 端末マッチング画面開始
							startActivityForResult(i, CommonConstants.INIT_SETTING);
						}
					} else {
						// Failures show the shared error handling and keep this screen open.
						CommonUiUtils.errorHandle(InitStartSetting.this, result);
					}
				}
	
				@Override
				protected void onProgressUpdate(Void... unused) {
					progress.dismiss();
				}
			}.execute();
		}
	}

	/**
	 * アドレス帳新規作成画面への遷移処理。
	 */
	private void createAddrBook() {
		Intent i = new Intent(InitStartSetting.this, InitCreateSetting.class);
		
		// 前の画面から受け取った初期化元パラメータがあれば、そのパラメータをこの画面にも連鎖して渡す。
		String initType = getIntent().getStringExtra("init_type");
		if (initType != null) {
			i.putExtra("init_type", initType);
		}
		
		// Uses the same request code as the shift path, so either child returning RESULT_FINISHED
		// closes this screen.
		startActivityForResult(i, CommonConstants.INIT_SETTING);
	}

	/**
	 * ボタンのOnClickListener<br>
	 * ボタンの種類ごとに、呼び出す画面を分ける。
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any other view id falls through with no action.
			switch (v.getId()) {
				case R.id.addressbook_button_create:
					// 新規作成ボタン(アドレス帳新規作成画面へ遷移)
					createAddrBook();
					break;
				case R.id.addressbook_button_shift:
					// 端末マッチングボタン(端末マッチング画面へ遷移)
					shiftAddrBook();
					break;
			}			
		}
	};
	
	/** 
	 * MyPocketServiceとの接続。
	 */
	private ServiceConnection mServiceConnection
		= new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = ((MyPocketService.MyPocketBinder) service).getService();
				
				// リセット要求を受け取っていた場合は、アドレス帳のリセットを要求。
				if (mReqRstAddrBook) {
					// Runs on every connection callback while the flag is set; the flag is not
					// cleared here.
					mService.getBackupManager().resetAddressBook();
				}
			}
		};
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Any other request code or result code, including the cancelled result from a back press,
		// leaves this screen open.
		if (requestCode == CommonConstants.INIT_SETTING && resultCode == CommonConstants.RESULT_FINISHED) {
			// 遷移先でアドレス帳名が更新された場合のみ、呼び出し元へ連鎖でアドレス帳名変更フラグを渡す。
			Intent i = new Intent();
			i.putExtra("key_update_addrbook_name", true);
			setResult(Activity.RESULT_OK, i);
			
			// 本画面を閉じる
			finish();
		}
	}	
}
