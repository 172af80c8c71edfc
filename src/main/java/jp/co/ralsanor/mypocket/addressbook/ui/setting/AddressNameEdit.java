/*
 * Lets the user rename one address book and returns the outcome to the activity that started it.
 * The book id and current name arrive as intent extras; the edit field is filtered by allowed
 * characters and length, and the complete button is enabled only when the text is non-empty and
 * differs from the old name. Pressing it checks the name's encoded size, then asks the bound
 * MyPocketService to rename the book in an AsyncTask. The activity finishes with RESULT_OK and the
 * service's id and name, or RESULT_CANCELED with an intent built from the failed result.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.setting;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.CommonFilters;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookResult;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class AddressNameEdit extends RootActivity {

    private static final String TAG = "public class AddressNameEdit";

    // Handler
    private Handler mHandler = new Handler();

    // MyPocket Service
    private MyPocketService mService = null;
    private boolean mBound = false;

    // 変更対象のアドレス帳ID
    private String mId;
    // 現在のアドレス帳名
    private String mOldName;

    // 変更するアドレス帳名
    private EditText mAddrBookNameEdit;

    // 完了ボタン
    private Button mButtonComplete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトキーボードを常に非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // 共通レイアウトを設定
        setContentView(R.layout.addressbook_address_name_edit, R.id.addressbook_FrameLayout01);

        Intent intent = getIntent();
        String id = intent.getStringExtra("rename_addr_book_ide"); // アドレス帳ID
        String name = intent.getStringExtra("rename_addr_book_name"); // アドレス帳名
        // Both extras are required; without them the screen closes without setting a result, so
        // the caller's onActivityResult receives no data.
        if (id == null || name == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
            return;
        }
        mId = id;
        mOldName = name;

        DebugUtil.LOG.d(TAG, "onCreate: ID=%s NAME=%s", id, name);

        // アドレス帳名編集欄
        mAddrBookNameEdit = (EditText)findViewById(R.id.addressbook_editText_addrBookName);
        // The field starts with the old name, so the button that is disabled below stays disabled
        // until the text actually changes.
        mAddrBookNameEdit.setText(name);

        // LengthFilter counts characters, while checkSize later counts encoded bytes against the
        // same limit, so text accepted here can still be refused on completion.
        InputFilter[] filters = {
                // 入力可能換文字チェック
                new CommonFilters.AddressBookNameEditInputFilter(),
                // 長さチェック
                new InputFilter.LengthFilter(CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH),
                };

        // EditTextにフィルタを設定
        mAddrBookNameEdit.setFilters(filters);

        mAddrBookNameEdit.addTextChangedListener(mTextWatcher);

        // 完了ボタン設定
        mButtonComplete = (Button)findViewById(R.id.addressbook_button_complete);
        mButtonComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アドレス帳名の変更処理
                renameAddrBook();
            }
        });
        mButtonComplete.setEnabled(false);

        // Service bind
        Intent serviceIntent = new Intent(this, MyPocketService.class);
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onDestroy();
    }

    /**
     * mService is set only while connected; renameAddrBook checks it before starting.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MyPocketService.MyPocketBinder)service).getService();

        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Example: with mOldName "Home", typing "Home" or clearing the field disables the
            // button, while "Home2" enables it.
            String test = mAddrBookNameEdit.getText().toString();
            DebugUtil.LOG.d(TAG, "afterTextChanged: test=[%s] mOldName=[%s] => [%s]", test, mOldName, String.valueOf(test.equals(mOldName)));
            if (test.length() == 0 || test.equals(mOldName)) {
                mButtonComplete.setEnabled(false);
            } else {
                mButtonComplete.setEnabled(true);
            }
        }
    };

    private void renameAddrBook() {
        // Nothing happens while the service is not connected or the name is too large, and the
        // screen stays open.
        if (mService != null) {
            if (checkSize()) { // データサイズチェック
                final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
                progress.show();
                new AsyncTask<Void, Void, Result>() {
                    @Override
                    protected Result doInBackground(Void... params) {
                        String id = mId; // アドレス帳ID
                        String name = mAddrBookNameEdit.getText().toString(); // アドレス帳名

                        return mService.getBackupManager().setAddressBookName(id, name);
                    }
                    @Override
                    protected void onPostExecute(Result result) {
                        // publishProgress makes onProgressUpdate dismiss the progress dialog on
                        // the UI thread before the result is handled.
                        publishProgress();
                        if (result.getStatus() == 1) {
                            // Status 1 with an AddressBookResult is the only success path; the
                            // returned id and name come from the service, not from the edit field.
                            if (result instanceof AddressBookResult) {
                                AddressBookResult abBook = (AddressBookResult)result;
                                // アドレス帳IDとアドレス帳名を取得する
                                String id = abBook.getAddressBook().getId();
                                String name = abBook.getAddressBook().getName();
                                // アクティビティから返す
                                Intent data = new Intent();
                                data.putExtra("rename_addr_book_ide", id);// アドレス帳ID
                                data.putExtra("rename_addr_book_name", name);// アドレス帳名

                                setResult(RESULT_OK, data);
                            } else {
                                // Every other outcome returns RESULT_CANCELED with data, which
                                // AddressList passes to its error handling.
                                Intent data = CommonUtils.createResultIntent(result);
                                setResult(RESULT_CANCELED, data);
                            }
                        } else {
                            Intent data = CommonUtils.createResultIntent(result);
                            setResult(RESULT_CANCELED, data);
                        }
                        // Finishes in every case, so one rename attempt ends the screen.
                        AddressNameEdit.this.finish();
                    }
                    @Override
                    protected void onProgressUpdate(Void... values) {
                        progress.dismiss();
                    }
                }.execute();
            }
        }
    }

    private boolean checkSize() {
        boolean ret = false;
        String name = mAddrBookNameEdit.getText().toString();
        try {
            // Size is counted in MS932 bytes; example: with a limit of 10, six characters that
            // each take two bytes give 12 bytes and are refused with a hint, though LengthFilter
            // accepted them.
            if (name.getBytes("MS932").length > CommonConstants.ADDR_BOOK_NAME_MAX_LENGTH) {
                CommonUtils.hintPopup(this, getString(R.string.addressbook_HI10));
            } else {
                ret = true;
            }
        } catch (UnsupportedEncodingException e) {
            DebugUtil.printStackTrace(e);
        }
        return ret;
    }
}
