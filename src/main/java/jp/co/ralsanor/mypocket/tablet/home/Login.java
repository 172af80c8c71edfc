/*
 * Runs the login screen. It binds MyPocketService and enables the login button only while the ID
 * and password meet their minimum lengths. LoginTask calls the service off the UI thread. On
 * success it clears saved address-book backup, WebView and cookie data when the user differs from
 * last_login, sets the current user id, and opens Main, forwarding the launching intent's action
 * and extras. Specific error codes show dialogs or open ServiceInfo. A ServiceInfo result, or
 * launch extras carrying an ID and password, trigger an automatic login once the service is
 * available.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ErrorWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class Login extends RootActivity {

    /**
     * Set in onServiceConnected and cleared on disconnect. It is null until binding completes, so
     * the click handler and onResume check it first.
     */
    private MyPocketService mService;
    private SharedPreferences mDefaultPreferences;
    private EditText mLoginId;

    private EditText mPassword;
    private CheckBox mCheckBox;
    private Button mButtonLogin;
    private TextView mTextViewFaqIdpw;

    /** パスワードリマインダ問い合わせURL */
    private final String URL_FAQ_IDPW = "https://service.example/remind/";

    /**
     * Request code used to recognise the ServiceInfo result in onActivityResult.
     */
    private int REQUEST_SERVICEINFO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.login, R.id.framelayout_header);
        mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        mLoginId = ((EditText)findViewById(R.id.edittext_loginid));
        // Prefilled with the last successful login id, which the success path saves.
        mLoginId.setText(mDefaultPreferences.getString("last_login", ""));
        // The watcher is attached after setText, so the prefill does not fire onTextChanged while
        // mButtonLogin is still unassigned.
        mLoginId.addTextChangedListener(mTextWatcher);

        // InputFilterを設定
        InputFilter[] loginFilters = {
                new CommonFilters.LoginInputFilter(), new InputFilter.LengthFilter(CommonConstants.ID_MAX_LENGTH)
        };

        // A character filter plus a maximum length. The minimum lengths are checked separately, in
        // isLogin.
        mLoginId.setFilters(loginFilters);

        mPassword = ((EditText)findViewById(R.id.edittext_password));
        mPassword.addTextChangedListener(mTextWatcher);

        // InputFilterを設定
        InputFilter[] passwordFilters = {
                new CommonFilters.PasswordInputFilter(), new InputFilter.LengthFilter(CommonConstants.PASSWORD_MAX_LENGTH)
        };
        mPassword.setFilters(passwordFilters);

        mCheckBox = ((CheckBox)findViewById(R.id.checkbox_show_password));
        mCheckBox.setOnClickListener(mOnClickListener);

        mButtonLogin = (Button) findViewById(R.id.button_login);
        // The initial state is computed here because the watcher only reacts to later edits.
        mButtonLogin.setEnabled(isLogin());
        mButtonLogin.setOnClickListener(mOnClickListener);

        mTextViewFaqIdpw = (TextView) findViewById(R.id.textview_faq_idpw);
        Pattern pattern = Pattern.compile(getString(R.string.F1005));
        Linkify.TransformFilter mTF = new Linkify.TransformFilter() {
            public final String transformUrl(final Matcher match, String url) {
                // Ignores the matched text and always returns the reminder URL. Because the URL
                // already starts with the scheme passed below, the link target is exactly that
                // URL.
                return URL_FAQ_IDPW;
            }
        };

        // Each match of the pattern from string F1005 in the FAQ text becomes a link.
        Linkify.addLinks(mTextViewFaqIdpw, pattern, URL_FAQ_IDPW, null, mTF);

        Intent intent = new Intent(this, MyPocketService.class);
        // BIND_AUTO_CREATE creates the service if needed. Binding is asynchronous, so mService
        // stays null until onServiceConnected. This bind is paired with unbindService in
        // onDestroy.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The password input type is not restored with the checkbox, so it is reapplied from the
        // restored check state.
        setShowPassword(mCheckBox.isChecked());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every focus change, gained or lost, cancels the notification with id R.string.T00.
        super.onWindowFocusChanged(hasFocus);
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.T00);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK :
                // Back closes the screen without setting a result.
                finish();
                return true;
            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the bound service already has a session, login is skipped and Main opens with an
        // empty intent.
        if (mService != null && mService.isLogIn()) {
            startActivityMain(new Intent());
        }
    }

    @Override
    protected void onDestroy() {
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private void startActivityMain(Intent intent) {
        intent.setClass(this, Main.class);
        // CLEAR_TOP plus the finish below removes this login screen from the back stack. setClass
        // keeps any action and extras already on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_SERVICEINFO) {
            // Auto-login needs RESULT_OK and both extras. Anything else leaves the fields as they
            // are.
            if(resultCode == RESULT_OK &&
                    data.hasExtra("serviceinfo_id") && data.hasExtra("serviceinfo_password")) {
                startAutoLogin(data.getStringExtra("serviceinfo_id"), data.getStringExtra("serviceinfo_password"));
            }
        }
    }

    private void setShowPassword(boolean showPassword) {
        if(mPassword != null) {
            mPassword.setInputType((showPassword ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) | InputType.TYPE_CLASS_TEXT);
        }
    }

    /**
     * アカウントとパスワードが有効か確認
     */
    private Boolean isLogin()
    {
        // ユーザアカウントとパスワードを取得
        String lText = mLoginId.getText().toString();
        String pText = mPassword.getText().toString();

        // Only minimum lengths are checked here. For example, an ID at ID_MIN_LENGTH with a
        // shorter password returns false.
        if (lText.length() >= CommonConstants.ID_MIN_LENGTH && pText.length() >= CommonConstants.PASSWORD_MIN_LENGTH)
        {
            // アカウントとパスワードが有効の場合
            return true;
        }
        return false;
    }

    private void startAutoLogin(String id, String password) {
        mLoginId.setText(id);
        mPassword.setText(password);
        // The fields are filled even when a value is empty, but login starts only when both are
        // non-empty. This path does not apply the isLogin length check.
        if(!id.equals("") && !password.equals("")) {
            new LoginTask().execute();
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, Result> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressWindow mProgress;
        private String mUser;
        private String mPass;

        @Override
        protected void onPreExecute() {
            mProgress = new ProgressWindow(Login.this);
            mProgress.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            // ユーザIDとパスワードを取得する
            mUser = mLoginId.getText().toString();
            // The values are kept in the task so the ATOM0030E branch can pass them to
            // ServiceInfo.
            mPass = mPassword.getText().toString();

            // Blocking service call, run off the UI thread.
            Result result = mService.logIn(mUser, mPass);

            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgress.dismiss();
            // Status 1 is the only success case. Any other status goes to the error branch.
            if(result.getStatus() == 1) {
                // メイン画面へ渡すIntentを生成
                Intent intent = new Intent();
                String action = getIntent().getAction();
                // The intent keeps the original action, which may be null. Only the local copy is
                // replaced with an empty string below, for the comparisons.
                intent.setAction(action);
                intent.putExtras(getIntent());
                intent.putExtra("from_login", true);
                if (action == null) {
                    action = new String();
                }


                // 前回ログインしたユーザと異なるか確認
                String oldUserId = mDefaultPreferences.getString("last_login", "");
                String newUserId = mService.getLoginUserId();
                // On a first login last_login is "", so any non-empty user id counts as different
                // and triggers the reset.
                Boolean needInit = !newUserId.equals(oldUserId);
                // 前回と別のユーザでログインした場合
                if(needInit) {
                    // 連絡先のバックアップ情報をリセット
                    mService.getBackupManager().resetAddressBook();
                    
                    // WebViewの保存データを削除
                    WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(Login.this); 
                    webViewDatabase.clearFormData(); 
                    webViewDatabase.clearHttpAuthUsernamePassword(); 
                    webViewDatabase.clearUsernamePassword();

                    // Cookie処理
                    CookieSyncManager.createInstance(Login.this);
                    CookieManager cookieManager = CookieManager.getInstance();
                    // Removes every stored cookie, so web content loaded later does not carry the
                    // previous user's cookies.
                    cookieManager.removeAllCookie();

                }

                CommonUtils.setUserId(mService.getLoginUserId());
                // Per-user preferences are keyed by the id just set, so setUserId must come before
                // getUserId.
                SharedPreferences sp = CommonUtils.getSharedPreferences(Login.this, CommonUtils.getUserId());
                Boolean init = sp.getBoolean("init_settings", false);

                // promotion フラグを設定
                SharedPreferences globalSp = PreferenceManager.getDefaultSharedPreferences(Login.this);
                SharedPreferences.Editor editor = globalSp.edit();
                // The promotion flag is set to true on every successful login, in the global
                // preferences rather than the per-user ones.
                editor.putBoolean("promotion", true);
                editor.commit();

                // Share actions go straight to Main without the init request and without setting
                // init_settings, so a later non-share login still sends it.
                if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    // SENDが2複数送信の場合

                    startActivityMain(intent);
                } else if (action.equals(Intent.ACTION_SEND)) {
                    // SEND単体送信の場合

                    startActivityMain(intent);
                } else if(!init) {
                    // 初期セットがおこなっていないの場合、
                    // 初期化処理リクエストを伴って、メイン画面を遷移
                    SharedPreferences.Editor editor2 = sp.edit();
                    intent.putExtra("init_settings", true);
                    // The flag is written to both the intent and the per-user preferences, so the
                    // init request goes out only on that user's first non-share login.
                    editor2.putBoolean("init_settings", true);
                    editor2.commit();

                    startActivityMain(intent);
                } else {
                    startActivityMain(intent);
                }

                // デフォルトのSharedPreferencesにログインidを保存
                SharedPreferences.Editor editor2 = mDefaultPreferences.edit();
                // This still runs after startActivityMain, because finish only schedules the
                // close. It saves the field's current text as last_login.
                editor2.putString("last_login", mLoginId.getText().toString());
                editor2.commit();

            } else {
                // ATOM0003E and ATOM0176E show fixed messages. ATOM0030E opens ServiceInfo, whose
                // OK result comes back through onActivityResult as an auto-login. Any other code
                // goes to the common handler.
                if(result.getErrorCode().equals("ATOM0003E")) {
                    ErrorWindow dialog = new ErrorWindow(Login.this, result.getErrorCode(), getString(R.string.E03));
                    dialog.show();

                } else if(result.getErrorCode().equals("ATOM0030E")) {
                    // サービス情報画面へ遷移
                    Intent intent = new Intent(Login.this, ServiceInfo.class);
                    intent.putExtra("loginid", mUser);
                    intent.putExtra("loginpassword", mPass);
                    startActivityForResult(intent, REQUEST_SERVICEINFO);

                } else if(result.getErrorCode().equals("ATOM0176E")) {
                    ErrorWindow dialog = new ErrorWindow(Login.this, result.getErrorCode(), getString(R.string.E04));
                    dialog.show();

                } else {
                    // エラー対応
                    CommonUtils.errorHandle(Login.this, result);
                }
                // Clearing the password after any failure also disables the login button through
                // the text watcher.
                mPassword.setText("");
            }
        }
    }

    // ------------------------------------------------------------------------
    // EventListener
    // ------------------------------------------------------------------------
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.checkbox_show_password:
                setShowPassword(mCheckBox.isChecked());
                break;
            case R.id.button_login:
                // Clicks are ignored until the service is bound.
                if (mService != null) new LoginTask().execute();
                break;
            default:
                break;
            }
        }
    };

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Recomputed on every change to either field.
            mButtonLogin.setEnabled(isLogin());
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Nulling the field makes the click handler and onResume skip service calls while
            // disconnected.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((MyPocketService.MyPocketBinder)binder).getService();

            // 前回の同期結果を確認
            Result result = mService.getBackupManager().getLastSyncResult();
            // A stored result from the last sync is shown through the common sync error handling.
            if(result != null) {
                CommonDialog.resumeSyncErrorHandle(Login.this, result);
            }

            // IDとパスワードを受け取っている場合は自動ログイン
            if(getIntent().hasExtra("serviceinfo_id") && getIntent().hasExtra("serviceinfo_password")) {
                // Credentials carried on the launching intent are submitted as soon as the service
                // is available.
                startAutoLogin(getIntent().getStringExtra("serviceinfo_id"), getIntent().getStringExtra("serviceinfo_password"));
            }
        }
    };

}
