/*
 * Lets the user name and create a new address book during initial setup. onCreate fills the name
 * field with the device model and enables the completion button only while the field is non-empty.
 * It also binds MyPocketService; mService stays null until the connection callback arrives.
 * Tapping completion runs createAddrBook, which checks the MS932 byte length and then creates the
 * book on a background task through the service's backup manager. Success opens
 * InitFinishCreateSetting with the created name and any init_type extra. The duplicate error code
 * instead offers a numbered name through confirmUniqueName, which calls createAddrBook again.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.CommonFilters;
import jp.co.ralsanor.mypocket.addressbook.common.CommonUiUtils;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookResult;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * アドレス帳の新規追加を行うためのActivity
 *
 */
public class InitCreateSetting extends RootActivity {

	/** アドレス帳新規名称入力エディット */
	private EditText mAddrBookNameEdit;
	/** 完了ボタン */
	private Button mButtonComplete;
	/** ｻｰﾋﾞｽ */
	private MyPocketService mService = null;
	/** ｻｰﾋﾞｽ接続中 */
	private boolean mBound = false;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ソフトキーボード自動展開の抑制
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// コンテンツをセットする
		setContentView(R.layout.addressbook_init_create_setting, R.id.addressbook_FrameLayout01);

		// 完了ボタン
		mButtonComplete = (Button) findViewById(R.id.addressbook_button_complete);
		// 完了ボタン押下時の処理：アドレス帳の新規追加
		mButtonComplete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createAddrBook();
			}
		});
		// 完了ボタン制御
		mButtonComplete.setEnabled(false);

		// アドレス帳名称入力
		mAddrBookNameEdit = (EditText)findViewById(R.id.addressbook_editText_addrBookName);
		// アドレス帳名称未入力
		mAddrBookNameEdit.setText("");

		// 入力フィルターオブジェクトの生成
		InputFilter[] filters = new InputFilter[2] ;
		// 禁則チェック用 InputFilterオブジェクト
		InputFilter cFilter = new CommonFilters.AddressBookNameEditInputFilter() ;
		filters[0] = cFilter ;
		// 文字数制限
		InputFilter sizeFilter = null ;
		// This limits characters, not bytes; a name of full-width characters can pass here and
		// still be refused by checkSize, which counts MS932 bytes.
		sizeFilter = new InputFilter.LengthFilter(CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH) ;
		filters[1] = sizeFilter ;
		mAddrBookNameEdit.setFilters(filters);

		// テキスト変更
		mAddrBookNameEdit.addTextChangedListener(mTextWatcher) ;
		// Set after the watcher is attached so afterTextChanged runs and enables the button when
		// the model name is non-empty; this text also goes through the filters above.
		mAddrBookNameEdit.setText(android.os.Build.MODEL);

		Intent intent = new Intent(this, MyPocketService.class);
		// mBound records whether binding started, so onDestroy unbinds only in that case.
		mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}


	/**
	 * 重複解消を行うためのダイアログを表示する
	 */
	private void confirmUniqueName() {
		String addrBookName = mAddrBookNameEdit.getText().toString() ;
		final String finalName;

		// 末尾に「(数字)」を含む名前の場合は、その数字をインクリメントする
		Pattern pat = Pattern.compile("\\([0-9]+\\)$");
		// The pattern is anchored at the end, so only a trailing group counts: "Tab(3)" becomes
		// "Tab(4)", "Tab(3)x" becomes "Tab(3)x(1)", and "Tab" becomes "Tab(1)".
		Matcher m = pat.matcher(addrBookName);

		if(m.find()) {
			String str = m.group();
			// Strips the parentheses from the match, e.g. "(12)" gives 12.
			int currentNum = Integer.parseInt(str.substring(1, str.length() - 1));

			finalName = m.replaceAll("(" + (currentNum + 1) + ")");
		} else {
			finalName = addrBookName + "(1)";
		}
		CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(this, getString(R.string.D28, finalName));
		cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean result) {
				if (result) {
					// The suffix can push the name over the byte limit; then checkSize shows its
					// hint and the name field is left unchanged.
					if (checkSize(finalName)) {
						mAddrBookNameEdit.setText(finalName);
						// Retries with the field now holding the new name; a further duplicate
						// leads back here with the number raised again.
						createAddrBook();
					}
				}
			}
		});
		cw.show();
	}


	@Override
	protected void onDestroy() {
		if (mBound) {
			mBound = false;
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so createAddrBook returns early while the service is gone.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
		}
	};
	/**
	 * アドレス帳を新規追加する
	 */
	private void createAddrBook() {
		// アドレス帳名チェック
		if (mService == null || !checkSize()) {
			// Without a connected service, or with a name over the byte limit, nothing is created
			// and no progress dialog is shown.
			return;
		}
		final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
		progress.show();
		new AsyncTask<Void, Void, Result>(){

			@Override
			protected Result doInBackground(Void... params) {
				// アドレス帳名を取得
				String addrBookName = mAddrBookNameEdit.getText().toString();
				// アドレス帳の新規追加
				Result result = mService.getBackupManager().createAddressBook(addrBookName);

				return result;
			}

			@Override
			protected void onPostExecute(Result result) {
				// 進捗ダイアログを閉じる
				publishProgress();
				// Status 1 is treated as success. The progress dialog was closed just above by
				// publishProgress, which hands off to onProgressUpdate on the UI thread.
				if (result.getStatus() == 1) {
					// Only an AddressBookResult carries the created book, so only then is the
					// finish screen opened; this screen finishes either way.
					if (result instanceof AddressBookResult) {
						AddressBookResult abBook = (AddressBookResult) result;

						// 初期起動時の設定完了画面の表示
						Intent intent = new Intent(InitCreateSetting.this, InitFinishCreateSetting.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("create_addr_book_name", abBook.getAddressBook().getName());
						// init_type is passed on unchanged so the finish screen can tell a "HOME"
						// launch from other launches.
						String initType = getIntent().getStringExtra("init_type");
						if (initType != null) {
							intent.putExtra("init_type", initType);
						}
						setResult(CommonConstants.RESULT_FINISHED);
						startActivity(intent);
					}

					finish();
				} else if(result.getErrorCode().equals("AB0029E")) {
					// 重複による解消ダイアログ
					confirmUniqueName() ;
				} else {
					// Any other failure goes to the shared error handling, and the user stays on
					// this screen to edit the name.
					CommonUiUtils.errorHandle(InitCreateSetting.this, result);
				}
			}

			@Override
			protected void onProgressUpdate(Void... values) {
				progress.dismiss();
			}

		}.execute();
	}

	/**
	 * アドレス帳名のサイズチェックを行う。
	 *
	 * @return サイズ幅で入力されたらtrue、そうでない時false
	 */
	private boolean checkSize() {
		String email = mAddrBookNameEdit.getText().toString();

		return checkSize(email);
	}

	/**
	 * アドレス帳名のサイズチェックを行う。
	 * @param addrBookName アドレス帳名
	 * @return サイズ幅で入力されたらtrue、そうでない時false
	 */
	private boolean checkSize(String addrBookName) {
		try {
			if (addrBookName != null) {
				// Counts bytes in MS932, where full-width Japanese characters take two bytes each,
				// so a name of N such characters is measured as 2N against the limit.
				if (addrBookName.getBytes("MS932").length > CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH) {
					String msg = getString(R.string.addressbook_HI03);
					CommonUtils.hintPopup(this, msg);

					return false;
				}
			} else {
				// A null name fails without showing the hint.
				return false;
			}
		} catch (UnsupportedEncodingException e) {
			DebugUtil.printStackTrace(e);
			// If the encoding is unavailable the check fails and creation is blocked.
			return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------------------------------
	// イベントリスナー
	//----------------------------------------------------------------------------------------------------

	/** テキスト変更イベントリスナ */
	private TextWatcher mTextWatcher = new TextWatcher() {

		// EditTextのテキスト変更イベント
		public void afterTextChanged(Editable s) {
			// Runs after every edit, including the setText calls in onCreate and
			// confirmUniqueName, so the button follows the field's current length.
			if (mAddrBookNameEdit.getText().length() == 0) {
				mButtonComplete.setEnabled(false);
			} else {
				mButtonComplete.setEnabled(true);
			}
		}

		// 使っていない
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		// 使っていない
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};
}
