/*
 * Lets the user pick one of the address books passed in by the caller, give it a new name, and ask
 * the backup manager of the bound MyPocketService to switch to it. onCreate fills a spinner from
 * three parallel intent arrays, with a fixed heading at index 0, so spinner positions and mList
 * indices line up. Choosing a real entry enables the name field, prefilled with the device model,
 * and the complete button, which the text watcher keeps enabled only while the field is non-empty.
 * shiftAddrBook runs the change off the main thread. On success with an address-book result it
 * opens InitFinishShiftSetting and reports RESULT_FINISHED to the caller, and on a duplicate-name
 * error it proposes a numbered name and retries.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.init;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class InitShiftSetting extends RootActivity {

	private static final String TAG = "InitShiftSetting";
	
	/**
	 * Holds the heading item followed by one item per passed address book, in the same order as
	 * the spinner adapter, so a spinner position indexes straight into this list.
	 */
	private ArrayList<ItemBean> mList = new ArrayList<ItemBean>();
	private String[] mAddressNames;
	/**
	 * Created on the main thread in onCreate, so runnables posted to it run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private Spinner mSpinner;
	private EditText mAddrBookNameEdit;
	private Button mButtonComplete;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; shiftAddrBook does
	 * nothing while it is null.
	 */
	private MyPocketService mService = null;
	private boolean mServiceBound = false;
	private String mAddrBookDefName = ""; // 端末マッチング時の名称を選択した時のみ、メッセージに表示する為の値
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.addressbook_init_shift_setting, R.id.addressbook_FrameLayout01);
		
		// インテント取得
		Intent intent = getIntent();
		
		// パラメータから値を取得
		String[] addrBookIds = intent.getStringArrayExtra("addr_ids");
		mAddressNames = intent.getStringArrayExtra("addr_names");
		int[] addrBookNums = intent.getIntArrayExtra("addr_nums");
		
		// The finish is posted, so it runs after onCreate returns. On this path no views are
		// looked up and no service is bound, so onDestroy has nothing to unbind.
		if (addrBookIds == null || mAddressNames == null || addrBookNums == null) {
			// パラメータが不足している場合
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// 本画面を閉じる。
					InitShiftSetting.this.finish();
				}
			});			
		} else {
			// アドレス帳名編集コンポーネント初期化
			mAddrBookNameEdit = (EditText)findViewById(R.id.addressbook_editText_addrBookName);
			mAddrBookNameEdit.setText("");
			// The character filter and length filter cap what can be typed; checkSize later
			// re-checks the length in MS932 bytes, which can exceed the character count.
			InputFilter[] filters = {new CommonFilters.AddressBookNameEditInputFilter(), 
					new InputFilter.LengthFilter(CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH)};
			mAddrBookNameEdit.setFilters(filters);
			mAddrBookNameEdit.addTextChangedListener(mTextWatcher);
			// Stays disabled until a real address book is chosen in the spinner.
			mAddrBookNameEdit.setEnabled(false);
			mAddrBookNameEdit.setFocusable(false);
			mAddrBookNameEdit.setFocusableInTouchMode(false);
			
			// 完了ボタン初期化
			mButtonComplete = (Button)findViewById(R.id.addressbook_button_complete);
			mButtonComplete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view){
					shiftAddrBook();
				}
			});
			// Enabled only by the spinner listener, its confirm dialog or the text watcher, and
			// only once the field holds text.
			mButtonComplete.setEnabled(false);
			
			// デフォルトアドレス帳選択肢を初期作成
			Spinner addrBookSpinner = (Spinner) findViewById(R.id.addressbook_spinner_addrBooks);
			
			// 選択肢のアダプター仮作成
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(this, R.layout.addressbook_addressbook_spinner_item);
			adapter.setDropDownViewResource(R.layout.addressbook_addressbook_spinner_dropdown_item);
			
			// 一旦リストをクリア
			mList.clear();
			
			// 引数のアドレス帳情報からリスト作成
			
			// １項目目は固定の見出し文字列
			ItemBean ib = this.new ItemBean();
			// Index 0 is a heading with the default empty id, never a real address book; the
			// listener treats position 0 as no selection.
			ib.setName(getString(R.string.addressbook_P04));
			mList.add(ib);
			adapter.add(ib.getName());
			
			// 引数のアドレス帳名称を追加
			for (int i=0; i < addrBookIds.length; ++i) {
				ib = this.new ItemBean();
				ib.setId(addrBookIds[i]);
				ib.setName(mAddressNames[i]);
				ib.setNum(addrBookNums[i]);
				
				DebugUtil.LOG.d(TAG, "add: id=%s name=%s num=%s", addrBookIds[i], mAddressNames[i], 
						Integer.valueOf(addrBookNums[i]));
				
				//リストに追加
				mList.add(ib);
				
				//アダプターに追加
				adapter.add(ib.getName());
			}
			
			// アダプターを設定
			addrBookSpinner.setAdapter(adapter);
			
			// リスナークラス設定（アドレス帳選択肢の選択時処理）
			addrBookSpinner.setOnItemSelectedListener(mListener);
			
			mSpinner = addrBookSpinner;
			
			// Service接続開始 
			Intent serviceIntent = new Intent(this, MyPocketService.class);
			// The bound flag is set right after the call so onDestroy unbinds; the service
			// reference itself arrives later through mServiceConnection.
			bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
			mServiceBound = true;
		}		
	}
	
	/**
	 * One spinner entry. The setters ignore null, so getId and getName always return a string, an
	 * empty one for the heading or for a null input.
	 */
	public class ItemBean {
		private String mId = "";
		private String mName = "";
		private int mNum = 0;
		
		public int getNum() {
			return mNum;
		}
		public void setNum(int num) {
			this.mNum = num;
		}
		public void setName(String name) {
			if (name != null) {
				this.mName = name;
			}
		}
		public String getName() {
			return mName;
		}
		public void setId(String id) {
			if (id != null) {
				this.mId = id;
			}
		}
		public String getId() {
			return mId;
		}	
	}
	
	/** 選択肢の選択時処理を定義したリスナー */
	private AdapterView.OnItemSelectedListener mListener =
		new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
				
				// Guards the mList.get below against a position past the end of the list.
				if (mList.size() > position) {
					if (position == 0) {
						// ０番目は見出しなので、アドレス帳名を入力不可にする
						
						// アドレス帳名をクリアし、無効化
						mAddrBookDefName = "";
						mAddrBookNameEdit.setText(mAddrBookDefName);
						mAddrBookNameEdit.setEnabled(false);
						mAddrBookNameEdit.setFocusable(false);
						mAddrBookNameEdit.setFocusableInTouchMode(false);
						
						// 完了ボタン無効化
						mButtonComplete.setEnabled(false);
						
					} else {
						
						final ItemBean item = mList.get(position);
						String addreddId = item.getId();
						// Compares the chosen id with the group id stored under
						// pref_pre_address_group_id in the current user's shared preferences. Item
						// ids are never null, so equals works even when the preference is missing
						// and null comes back.
						if (addreddId.equals(CommonUtils.getSharedPreferences(
								InitShiftSetting.this, CommonUtils.getUserId()).getString("pref_pre_address_group_id", null))) {
							CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(
									InitShiftSetting.this, getString(R.string.addressbook_M061));
							cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
								@Override
								public void confirm(Boolean isConfirm) {
									// Yes keeps the entry selected and enables editing with the
									// device model as the name; No moves the spinner back to the
									// heading and clears and disables the field and button.
									if (isConfirm == true) {
										mAddrBookDefName = item.getName();
										mAddrBookNameEdit.setText(Build.MODEL);
										mAddrBookNameEdit.setEnabled(true);
										mAddrBookNameEdit.setFocusable(true);
										mAddrBookNameEdit.setFocusableInTouchMode(true);
										if(mAddrBookNameEdit.getText().length() == 0) {
											mButtonComplete.setEnabled(false);
										} else {
											mButtonComplete.setEnabled(true);
										}
									} else {
										mSpinner.setSelection(0);
										// アドレス帳名をクリアし、無効化
										mAddrBookDefName = "";
										mAddrBookNameEdit.setText(mAddrBookDefName);
										mAddrBookNameEdit.setEnabled(false);
										mAddrBookNameEdit.setFocusable(false);
										mAddrBookNameEdit.setFocusableInTouchMode(false);
										
										// 完了ボタン無効化
										mButtonComplete.setEnabled(false);
									}
								}
							});
							// The dialog does not block, so the steps below run at once and enable
							// the field; the answer then either keeps that state or resets it.
							cw.show();
						}
						mAddrBookDefName = item.getName();
						// Prefills the device model as the new name, so the button is normally
						// enabled straight away; an empty model leaves it disabled.
						mAddrBookNameEdit.setText(Build.MODEL);
						mAddrBookNameEdit.setEnabled(true);
						mAddrBookNameEdit.setFocusable(true);
						mAddrBookNameEdit.setFocusableInTouchMode(true);
						if(mAddrBookNameEdit.getText().length() == 0) {
							mButtonComplete.setEnabled(false);
						} else {
							mButtonComplete.setEnabled(true);
						}
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> spinner) {
				//選択肢を選択しなかったので、処理なし
			}
		};		
		
	/** アドレス帳名テキストボックスへの入力時処理を定義したリスナー */
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// 未使用
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// 未使用
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// Tracks emptiness only; the byte length is checked when the button is pressed.
			if(mAddrBookNameEdit.getText().length() == 0) {
				mButtonComplete.setEnabled(false);
			} else {
				mButtonComplete.setEnabled(true);
			}
		}
	};
	
	/**
	 * ユニークな名称を生成し、確認後リトライ。
	 */
	private void confirmUniqueName() {
		// 自動付与する新しい名称を生成
		String nowName = mAddrBookNameEdit.getText().toString();
		String newName;
		// Matches a bracketed number at the very end of the name. Example: "Home(2)" parses 2 and
		// becomes "Home(3)"; "Home" has no match and becomes "Home(1)".
		Pattern pattern = Pattern.compile("\\([0-9]+\\)$");
		Matcher matcher = pattern.matcher(nowName);
		if (matcher.find()) {
			String str = matcher.group();
			int increm = Integer.parseInt(str.substring(1, str.length() - 1));
			// The pattern is anchored at the end, so at most one match exists and only that suffix
			// is replaced.
			newName = matcher.replaceAll("("+(increm + 1)+")");
		} else {
			newName = nowName + "(1)";
		}
		
		final String confirmedName = newName;
		
		// 確認ダイアログ画面
		CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(
				InitShiftSetting.this, getString(R.string.D28, newName));
		cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean isConfirm) {
				if (isConfirm) {
					// 新しい名称に変更して再実行
					if (checkSize(confirmedName)) {
						mAddrBookNameEdit.setText(confirmedName);
						shiftAddrBook();
					}
				}
			}
		});
		cw.show();
	}
	
	@Override
	protected void onDestroy() {
		// Only unbinds when onCreate got far enough to bind, so the early-finish path skips
		// unbindService.
		if (mServiceBound) {
			unbindService(mServiceConnection);
			mServiceBound = false;
		}
		super.onDestroy();
	}
	
	/**
	 * 完了ボタン押下時の処理。
	 * APIリクエストを行う。
	 */
	private void shiftAddrBook() {
		// Does nothing until the service is connected, or when the name fails the byte check,
		// which shows its own hint.
		if (mService != null) {
			if (checkSize()) {
				final CommonDialog.ProgressWindow progress 
						= new CommonDialog.ProgressWindow(
							InitShiftSetting.this);
				progress.show();
				new AsyncTask<Void, Void, Result>() {
					@Override
					protected Result doInBackground(Void... args) {
						
						//選択されたアドレス帳IDを取得
						int idx = mSpinner.getSelectedItemPosition();
						// The spinner position maps directly to mList because both were filled in
						// the same order.
						String id =mList.get(idx).getId();
						
						// 入力されたアドレス帳名称を取得
						String name = mAddrBookNameEdit.getText().toString();
						
						Result result = mService.getBackupManager().changeAddressBook(id, name);
						return result;
					}
					@Override
					protected void onPostExecute(Result result) {
						// Routes the progress-window dismissal through onProgressUpdate on the
						// main thread.
						publishProgress();
						// Status 1 is success. The screen finishes on any success, but only an
						// AddressBookResult opens the follow-up screen and sets the result code.
						if (result.getStatus() == 1) {
							if (result instanceof AddressBookResult) {
								// 戻り値のアドレス帳から名称を取得
								AddressBookResult abBook = (AddressBookResult)result;
									
								Intent i = new Intent(InitShiftSetting.this, InitFinishShiftSetting.class);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("old_addr_book_name", mAddrBookDefName); // これは、端末マッチング時の名称を選択しなかったら空
								i.putExtra("new_addr_book_name", abBook.getAddressBook().getName());
								
								// スタートセットアップ画面から受け取った初期化元パラメータがあれば、そのパラメータをこの画面にも連鎖して渡す。
								String initType = getIntent().getStringExtra("init_type");
								if (initType != null) {
									i.putExtra("init_type", initType);
								}
								
								// アドレス帳名をメイン画面表示用に更新済フラグ
								setResult(CommonConstants.RESULT_FINISHED);
								
								startActivity(i);
							}
							
							// 本画面を閉じる。
							finish();
						} else if(result.getErrorCode().equals("AB0029E")){
							// 同じ端末に同じ名前のアドレス帳が存在する場合は、リトライするか尋ねる。
							confirmUniqueName();
						} else {
							// Any other failure goes to the shared error handler, and the screen
							// stays open for another attempt.
							CommonUiUtils.errorHandle(InitShiftSetting.this, result);
						}
					}
					@Override
					protected void onProgressUpdate(Void... unused){
						progress.dismiss();
					}
				}.execute();
			}
		}
	}	
	
	/**
	 * アドレス帳名の入力をチェック
	 * @return 判定結果
	 */
	private boolean checkSize() {
		String name = mAddrBookNameEdit.getText().toString();
		return checkSize(name);
	}
	
	/**
	 * アドレス帳名の入力をチェック
	 * @return 判定結果
	 */
	private boolean checkSize(String name) {
		// Encodes the name in MS932 and compares the byte count with the same maximum the length
		// filter uses, so full-width characters, two bytes each, count double. Returns false with
		// a hint when too long, and false with no hint for null or an unsupported encoding.
		boolean result = false;
		if (name != null) {
			try {
				byte[] bytes = name.getBytes("MS932");
				if (bytes.length > CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH) {
					// エラーメッセージ表示(HI04)
					CommonUtils.hintPopup(InitShiftSetting.this, getString(R.string.addressbook_HI04));
				} else {
					result = true;
				}
			} catch (UnsupportedEncodingException e) {
				DebugUtil.printStackTrace(e);
			}
		}
		return result;
	}
	
	/**
	 * Only sets and clears mService; mServiceBound is managed separately, so a disconnected
	 * service is still unbound in onDestroy.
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
		}
	};
	
	
}
