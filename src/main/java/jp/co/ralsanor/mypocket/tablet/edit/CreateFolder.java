/*
 * Collects a folder name and comment, validates them, and asks the bound MyPocketService to create
 * a folder, or an album when the "upload_mode" extra is 1. The service is bound in onCreate and
 * stored by the connection callback. Clicking create checks both fields' MS932 byte lengths and,
 * when both pass, runs CreateTask. CreateTask calls the service's file manager off the UI thread,
 * logs the action on success, and finishes with the new id and name as result extras.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

public class CreateFolder extends RootActivity {

	private int mCreateMode;
	private String mParentFolderId;
	private String mGroupId;
	private TextView mEditTextFolderName;
	private TextView mEditTextComment;
	private MyPocketService mService;
	private boolean mBound;
	private Button mButtonCreate;
	
	// --------------------
	// Description       :onCreate
	// --------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		initViews();
		
		// サービスとコネクション生成
		Intent intent = new Intent(this,MyPocketService.class);
		// mBound records whether bindService returned true and decides whether onDestroy unbinds;
		// mService stays null until onServiceConnected runs.
		mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void initViews() {

		setContentView(R.layout.create_folder, R.id.linearlayout_header);

		// The default is 3 when the extra is absent; only the value 1 switches labels, hint and
		// result extras to album form.
		mCreateMode = getIntent().getIntExtra("upload_mode", 3);
		mParentFolderId = getIntent().getStringExtra("parent");
		mGroupId = getIntent().getStringExtra("group_id");
		
		// フォルダオブジェクト取得 
		mEditTextFolderName = (EditText) findViewById(R.id.edittext_name);
		mEditTextComment = (EditText) findViewById(R.id.edittext_comment);
		
		// アルバム作成の場合ラベルの編集
		if(mCreateMode == 1) {
			// タイトル編集
			TextView titleView = (TextView) findViewById(R.id.textview_title);
			// Album mode replaces the title, name label and hint; other modes keep the layout's
			// texts.
			titleView.setText(getString(R.string.T35));
			
			// 名前のラベル
			TextView nameLabel = (TextView) findViewById(R.id.textview_name_label);
			nameLabel.setText(getString(R.string.F100));
			mEditTextFolderName.setHint(getString(R.string.album_hint));
		}
		
		// フォルダ作成ボタン
		mButtonCreate = (Button) findViewById(R.id.button_create);
		mButtonCreate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Counts passed checks; both name and comment must pass before the task runs. Each
				// failure shows its own hint, so one click can show two.
				int check = 0;
				// フォルダ名取得
				String folderName = mEditTextFolderName.getText().toString();
				// コメント取得
				String comment = mEditTextComment.getText().toString();
				try {
					// バイト数チェック
					if (folderName.getBytes("MS932").length > 256) {
						// Names over 256 MS932 bytes get hint H50 in album mode and H49 otherwise.
						if(mCreateMode == 1) {
							CommonUtils.hintPopup(CreateFolder.this,
									getString(R.string.H50));
						} else {
							CommonUtils.hintPopup(CreateFolder.this,
									getString(R.string.H49));
						}
						
					} else {
						check += 1;
					}
					if (comment.getBytes("MS932").length > CommonConstants.COMMENT_MAX_BYTES_LENGTH) {
						CommonUtils.hintPopup(CreateFolder.this,
								getString(R.string.H27));
					} else {

						check += 1;
					}
				} catch (UnsupportedEncodingException e) {
					// On an encoding failure check stays below 2 and nothing is created.
					DebugUtil.printStackTrace(e);
				}

				if (check == 2) {
					// フォルダ作成処理
					CreateTask task = new CreateTask();
					// Name first and comment second, matching the order doInBackground reads from
					// params.
					task.execute(folderName, comment);
				}
			}

		});
		Button buttonCancel = (Button) findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}

		});
		InputFilter[] filter = null;
		// This 256 caps characters. Multi-byte names can pass it and still fail the 256-byte check
		// on click.
		InputFilter lengthFilter = new InputFilter.LengthFilter(
				256);
		filter = new InputFilter[] {
				  lengthFilter,
				  new CommonFilters.FolderNameInputFilter()
				};
		mEditTextFolderName.setFilters(filter);
		mEditTextFolderName.addTextChangedListener(mTextWatcher);
		
		InputFilter[] commentFilters = null;
		lengthFilter = new InputFilter.LengthFilter(
				CommonConstants.COMMENT_MAX_BYTES_LENGTH);
		commentFilters = new InputFilter[] {
				  lengthFilter, new CommonFilters.CommentCreateInputFilter()
				};
		mEditTextComment.setFilters(commentFilters);
		
		// The button starts disabled; the watcher enables it once the name is non-empty.
		mButtonCreate.setEnabled(false);

	}
	

	// --------------------
	// Description       :onDestroy
	// --------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinds whenever bindService succeeded, connected or not.
		if (mBound) {
			// Clearing the flag before unbinding keeps the unbind to a single call.
			mBound = false;
			// サービスとコネクション破棄
			unbindService(mServiceConnection);
		}
	}

	/**
	 * Runs one creation: it shows a progress window, calls the service on a background thread, and
	 * handles the FileInfo back on the UI thread.
	 */
	private class CreateTask extends AsyncTask<String, Void, FileInfo> {

		private CommonDialog.ProgressWindow progress;
		private String mActDate;

		@Override
		protected void onPreExecute() {
			// Taken on the UI thread as the task starts, so the log records when the request began
			// rather than when it ended.
			mActDate = ActionLogUtil.getActDate();
			progress = new CommonDialog.ProgressWindow(CreateFolder.this);
			progress.show();
		}

		@Override
		protected FileInfo doInBackground(String... params) {

			FileInfo result = null;

			String folderName = params[0];
			String comment = params[1];

			// Requires the service to have connected already, since mService is null before
			// onServiceConnected.
			result = mService.getFileManager().createFolder(mParentFolderId,
					folderName, comment, mGroupId);
						
			// Status 1 marks success; only then is an action log with id 14 and the created name
			// queued and sent, on this background thread.
			if (result.getStatus() == 1) {
				ActionLogData data = new ActionLogData();
				data.setActDate(mActDate);
				data.setActId(14);
				data.setFileName(result.getFileName());
				ActionLogManager.getInstance().addActionLog(data);
				ActionLogManager.getInstance().sendActionLog();
			}
			return result;
		}

		@Override
		protected void onPostExecute(FileInfo result) {

			progress.dismiss();

			// Album mode returns the album id and name; other modes return the folder id and file
			// name, under the same extra keys.
			if (result.getStatus() == 1) {

				Intent intent = new Intent();
				if(mCreateMode == 1) {
					intent.putExtra("search_key", result.getAlbumId());
					intent.putExtra("foldername", result.getAlbumName());
				} else {
					intent.putExtra("search_key", result.getFolderId());
					intent.putExtra("foldername", result.getFileName());
				}
				setResult(RESULT_OK, intent);
				finish();

			} else {
				// エラー処理
				CommonUtils.errorHandle(CreateFolder.this, result);
			}

		}

	}

	// --------------------
	// Discription : サービスとコネクション生成　
	// --------------------
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared on an unexpected disconnect; mBound stays true, so onDestroy still unbinds.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// コネクション時生成
			mService = ((MyPocketService.MyPocketBinder) service).getService();
		}

	};

	// --------------------
	// Description : フォルダ名の入力に合わせ作成ボタンの状態を変更
	// --------------------
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			// Each change to the name re-evaluates the button, which is enabled only while at
			// least one character is present.
			if (mEditTextFolderName.getText().toString().length() == 0) {
				mButtonCreate.setEnabled(false);
			} else {
				mButtonCreate.setEnabled(true);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

}
