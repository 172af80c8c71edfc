/*
 * Lets the user register for photo sharing by entering a mail address and a nickname, optionally
 * on behalf of an inviting member whose ID arrives in the launching intent. The screen opens with
 * a progress window and a disabled OK button, binds MyPocketService, and once connected fetches
 * the user's current info in the background to prefill both fields. One text watcher on both
 * fields enables OK only while both hold text. Pressing OK checks the nickname's encoded length,
 * then a background task creates the site account; status 1 records registration in per-user
 * preferences and finishes with RESULT_OK, any other status goes to the common error handler.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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

import java.io.UnsupportedEncodingException;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.UserEntry;

/**
 *  フォト共有 > サイト設定画面
 */
public class ShareSiteSetting extends RootActivity implements ServiceConnection {

    /*** CONST ***/
    static final String DUMMY_DOMAIN = "@dummy-mail.example";
    /** ニックネーム文字数制限（半角60文字＝全角30文字 */
    static final int MEMBER_NAME_MAX_SIZE = 60;
    /** メールアドレス文字数制限（半角100文字） */
    static final int MAIL_MAX_SIZE = 100;

    /*** PRIVATE MEMBER ***/
    private Button mButtonOk;
    private EditText mEditTextMail;
    private EditText mEditTextNickName;

    /** 招待者メンバーID */
    private String mInviteMId;

    /**
     * Shown from initView and dismissed only when GetUserInfoTask delivers its result, so it
     * covers both the wait for binding and the user-info fetch.
     */
    private CommonDialog.ProgressWindow mProgress;

    /**
     * Preferences selected by the current user ID; the successful creation path writes the
     * site-registered flag here.
     */
    private SharedPreferences mPrefs;

    /** MyPocket Service */
    private MyPocketService mService;

    /** MyPocketServiceバインド済みフラグ */
    private boolean mBound;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ソフトウェアキーボードの処理を指定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.share_site_setting, R.id.linearlayout_header);

        // Loaded before binding so they are in place by the time the create task can write to
        // them.
        mPrefs = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());

        getIntentExtra();

        initView();

        // MyPocketServiceバインドの開始
        Intent intent = new Intent(ShareSiteSetting.this, MyPocketService.class);
        // mBound keeps bindService's return value so onDestroy unbinds only when the bind was
        // accepted; the connection callback then starts the user-info fetch.
        mBound = bindService(intent, this, Context.BIND_AUTO_CREATE);

        // Default result is cancel; only successful site creation replaces it with RESULT_OK, so
        // backing out reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // MyPocketServiceアンバインドの開始
        if (mBound) {
            // Cleared before unbinding so the unbind is attempted at most once.
            mBound = false;
            unbindService(this);
        }
    }

    /**
     * インテントからの情報取得
     */
    void getIntentExtra() {
        if (getIntent() != null) {
            // Null when the extra is absent; the value is passed unchanged to createSiteAcount.
            mInviteMId = getIntent().getStringExtra("share_photo_mail_invite_m_id");

            DebugUtil.LOG.d("SHARE", "siteSetting mInviteMId=" + mInviteMId);

        }
    }

    /**
     * 各種ビュー制御
     */
    void initView() {

        // メールアドレス
        InputFilter.LengthFilter lenFilter1 = new InputFilter.LengthFilter(MAIL_MAX_SIZE);
        // The length filter caps the address at 100 characters and the mail filter further
        // restricts what can be typed; both run on every edit.
        InputFilter mailFilter = new CommonFilters.MailInputFilter();
        InputFilter[] fs1 = new InputFilter[] {
            lenFilter1, mailFilter
        };
        mEditTextMail = (EditText) findViewById(R.id.edittext_mail);
        mEditTextMail.addTextChangedListener(mTextWatcher);
        mEditTextMail.setFilters(fs1);

        // ニックネーム
        InputFilter.LengthFilter lenFilter2 = new InputFilter.LengthFilter(MEMBER_NAME_MAX_SIZE);
        // This cap counts characters, not bytes, so up to 60 full-width characters can be typed;
        // onButtonOk applies the stricter byte limit.
        InputFilter textFilter = new CommonFilters.CommentEditInputFilter();
        InputFilter[] fs2 = new InputFilter[] {
            lenFilter2, textFilter
        };
        mEditTextNickName = (EditText) findViewById(R.id.edittext_nickname);
        mEditTextNickName.addTextChangedListener(mTextWatcher);
        mEditTextNickName.setFilters(fs2);

        mButtonOk = (Button) findViewById(R.id.button_ok);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onButtonOk();
            }
        });
        // Starts disabled; the watcher enables it once both fields have text, including text set
        // by GetUserInfoTask.
        mButtonOk.setEnabled(false);

        mProgress = new CommonDialog.ProgressWindow(this);
        mProgress.show();
    }

    /**
     * OKボタンの処理
     */
    void onButtonOk() {

        String memberName = mEditTextNickName.getText().toString();

        // サイト作成
        try {
            // MS932 encodes half-width characters as one byte and full-width as two, so the limit
            // is 60 half-width or 30 full-width: 30 full-width characters give 60 bytes and pass,
            // 31 give 62 and show the hint instead of creating the site.
            if (memberName.getBytes("MS932").length > MEMBER_NAME_MAX_SIZE) {
                CommonUtils.hintPopup(this, String.format(
                        this.getString(R.string.H308), this.getString(R.string.F332)));
                return;
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset is unavailable the length check is skipped and creation still
            // proceeds.
            DebugUtil.printStackTrace(e);
        }
        new createSiteAcount().execute();
    }

    /**=== テキスト入力監視 ===**/
    TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Both fields are checked on an edit of either one, because this single watcher
            // instance is attached to both EditTexts.
            if (mEditTextMail.getText().length() == 0
                    || mEditTextNickName.getText().length() == 0) {
                mButtonOk.setEnabled(false);
            } else {
                mButtonOk.setEnabled(true);
            }
        }
    };

    //******************************************************************************
    // ServiceConnection implementations
    //******************************************************************************

    /**
     * ServiceConnection#onServiceConnected
     *
     * @see android.content.ServiceConnection
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is cast to MyPocketBinder to reach the service instance that both background
        // tasks call through mService.
        mService = ((MyPocketService.MyPocketBinder) service).getService();

        // Started only after connection because doInBackground dereferences mService.
        new GetUserInfoTask().execute();
    }

    /**
     * ServiceConnection#onServiceDisconnected
     *
     * @see android.content.ServiceConnection
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }


    //******************************************************************************
    // InnerClass
    //******************************************************************************

    /**=== GetUserInfo ===*/
    private class GetUserInfoTask extends AsyncTask<Void, Void, UserEntry> {

        /** @see android.os.AsyncTask#doInBackground */
        @Override
        protected UserEntry doInBackground(Void... param) {
            UserEntry result = mService.getUserInfo();
            return result;
        }

        /** @see android.os.AsyncTask#onPostExecute */
        @Override
        protected void onPostExecute(UserEntry result) {
            mProgress.dismiss();
            // Only status 1 prefills the fields; otherwise they stay empty and OK stays disabled
            // until the user fills both.
            if (result.getStatus() == 1) {
                String mailAddress = result.getMailAddress();
                // An address ending in DUMMY_DOMAIN is shown blank, so the user must enter a real
                // one before OK enables; "abc@dummy-mail.example" becomes "".
                if (mailAddress != null && mailAddress.endsWith(DUMMY_DOMAIN)) {
                    mailAddress = "";
                }
                mEditTextMail.setText(mailAddress);
                mEditTextNickName.setText(result.getNickName());
            }
        }
    }

    /**=== createSiteAcount ===*/
    private class createSiteAcount extends AsyncTask<Void, Void, PhfrEntry> {

        /**
         * Separate from the activity's progress window of the same name; created and shown on the
         * UI thread in onPreExecute and dismissed in onPostExecute.
         */
        private CommonDialog.ProgressWindow mProgress;

        /** @see android.os.AsyncTask#onPreExecute */
        @Override
        protected void onPreExecute() {
            mProgress = new CommonDialog.ProgressWindow(ShareSiteSetting.this);
            mProgress.show();
        }

        /** @see android.os.AsyncTask#doInBackground */
        @Override
        protected PhfrEntry doInBackground(Void... param) {
            String mail = mEditTextMail.getText().toString();
            String nickName = mEditTextNickName.getText().toString();

            // Sends the current field values and the inviting member ID, which may be null.
            PhfrEntry result = mService.getPhotoShareManager().createSiteAcount(mail, nickName,
                    mInviteMId);
            return result;
        }

        /** @see android.os.AsyncTask#onPostExecute */
        @Override
        protected void onPostExecute(PhfrEntry result) {
            mProgress.dismiss();
            if (result.getStatus() == 1) {

                // サイト設定登録(レジスト)済み
                CommonUtils.setRegisterShareSite(mPrefs, true);

                // サイト設定成功をセット
                setResult(RESULT_OK);
                // 前画面に戻る
                finish();
            } else {
                // Every status other than 1 goes to the common error handler; the screen stays
                // open and the result stays RESULT_CANCELED.
                CommonUtils.errorHandle(ShareSiteSetting.this, result);
            }
        }
    }
}
