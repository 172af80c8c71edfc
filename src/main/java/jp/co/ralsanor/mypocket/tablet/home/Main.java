/*
 * Entry activity that decides which screen the app opens first. onCreate registers the device for
 * GCM, restores the once-only init flag, and starts and binds MyPocketService. When the binding
 * connects, init runs on a background AsyncTask, so every routing decision that needs mService
 * comes after onServiceConnected. init logs and forwards push messages, then picks License,
 * Promotion, share upload handling (checkIntent), DummyHome or Login, launching most of them for a
 * result. onActivityResult then either relaunches Main with the original action and extras so the
 * checks run again, forwards Promotion to Login, or finishes.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.edit.MemoEdit;
import jp.co.ralsanor.mypocket.tablet.gcm.ServerUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfo;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoMultiple;

/**
 * アプリのエントリーポイント。 ライセンス画面等の画面切り替え判断を行い、Home画面にリダイレクトする。
 */
@SuppressLint("NewApi")
public class Main extends RootActivity {
    private final String TAG = "Main";

    /** 接続中のService. */
    private MyPocketService mService;

    /** Whether bindService registered mServiceConnection. */
    private boolean mBound;

    /** 初期化実行判定 */
    private boolean mInitialized;

    /**
     * UIスレッドでのToast表示用Handler.
     */
    private Handler mHandler = new Handler();

    /** 初期化実行判定のKEY */
    private static final String STATE_INITIALIZED = "initialized";

    /**
     * Fallback for a missing "license_version" preference. init tests it with startsWith against
     * the asset text, so a device with no saved version is normally sent to the license screen.
     */
    private final String DEFAULT_VERSION = "99999";

    /** Startactivity request codes. */
    private static final int REQUEST_LICENSE = 0;

    private static final int REQUEST_PROMOTION = 1;

    /**
     * Shared by the Login and DummyHome launches in init; onActivityResult only finishes Main for
     * it.
     */
    private static final int REQUEST_LOGIN_OR_HOME = 2;

    /**
     * Used for PushInfo; any result makes Main relaunch itself so normal routing continues after
     * the push screen.
     */
    private static final int REQUEST_PUSH_INFO = 3;

    /** 前回同期結果の削除フラグ */
    private boolean mResultDelFlg = false;

    /**
     * MyPocketServiceとの接続定義.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // mService is set before the task starts, so init can call mService without a null check
        // on the first connection.
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Serviceとの接続が確立したら初期化処理が走るようにする
            mService = ((MyPocketService.MyPocketBinder) service).getService();
            // init runs on a worker thread, which is why the Toasts in checkIntent are posted
            // through mHandler rather than shown directly.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    init();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }
            }.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Cleared because the connected service is gone; the binding itself stays registered.
            mService = null;
        }
    };

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // GCM用のID登録
        GCMInit();

        if (isActionBarSet()) {
            hideActionBar();
        }
        // 保存されている初期化実行判定を復元し、初期化の重複実行を防ぐ
        if (savedInstanceState != null) {
            // A recreated instance, such as after a rotation, gets the saved flag back. init then
            // does nothing instead of launching the routing screens a second time.
            mInitialized = savedInstanceState.getBoolean(STATE_INITIALIZED, false);
        }

        // 前回同期結果の削除フラグを取得
        Intent intent = getIntent();
        if (intent != null) {
            // Only stored here. init applies it after the service connects, because clearing needs
            // mService.getBackupManager().
            mResultDelFlg = intent.getBooleanExtra("param_result_del_flg", false);
        }

        // 履歴から起動された場合は共有用のExtraをクリアしておく
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The keys are removed from the activity's own Intent object. Every later
            // putExtras(getIntent()) copy in init and checkIntent therefore no longer carries
            // them.
            if ((startIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                startIntent.removeExtra("share_photo_mail_flag");
                startIntent.removeExtra("share_photo_mail_uri");
            }
        }
        // サービスの起動
        Intent service = new Intent(getApplicationContext(), MyPocketService.class);
        // The service is started as well as bound, so its life is not tied only to this binding,
        // which onDestroy releases.
        startService(service);
        // Serviceにバインド(ActivityがServiceを直接操作する際はバインドが必要になる
        Intent bindIntent = new Intent(this, MyPocketService.class);
        // bindService returns false when binding fails; mBound then stays false and onDestroy
        // skips unbindService.
        mBound = bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Activity終了時、Serviceのバインド解除処理を実行
        if (mBound) {
            // The binding stays registered whether or not the connection has arrived or dropped,
            // so it is released whenever bindService succeeded.
            unbindService(mServiceConnection);
            mBound = false;
        }
    }

    /**
     * 初期化実行判断避け退避用 (非 Javadoc)
     * 
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate so init's once-only rule survives recreation.
        outState.putBoolean(STATE_INITIALIZED, mInitialized);
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LICENSE) {
            if (resultCode == Activity.RESULT_OK) {
                // After an accepted license, Main restarts on top of the stack with the same
                // action and extras, so init runs its checks again in a fresh instance.
                Intent intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction(getIntent().getAction());
                intent.putExtras(getIntent());
                startActivity(intent);
            }
            // Finishes whether or not the license was accepted; a refusal leaves the app.
            finish();
        } else if (requestCode == REQUEST_PROMOTION) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(this, Login.class);
                // Credentials from the promotion screen go to Login only when both the id and the
                // password extras are present.
                if (data.hasExtra("serviceinfo_id")
                        && data.hasExtra("serviceinfo_password")) {
                    intent.putExtra("serviceinfo_id",
                            data.getStringExtra("serviceinfo_id"));
                    intent.putExtra("serviceinfo_password",
                            data.getStringExtra("serviceinfo_password"));
                }
                intent.setAction(getIntent().getAction());
                intent.putExtras(getIntent());
                // Login's result arrives under REQUEST_LOGIN_OR_HOME, which just finishes Main.
                startActivityForResult(intent, REQUEST_LOGIN_OR_HOME);
            } else {
                // A cancelled promotion closes Main without showing Login.
                finish();
            }
        } else if (requestCode == REQUEST_LOGIN_OR_HOME) {
            finish();
        } else if (requestCode == REQUEST_PUSH_INFO) {
            // init removed the "message" extra before PushInfo opened, so the relaunched Main
            // skips the push branch and continues to the license, promotion and login checks.
            Intent intent = new Intent(this, Main.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(getIntent().getAction());
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
        }
    }

    /**
     * 現在のライセンスバージョンを取得する
     * 
     * @return ライセンスバージョンファイルの内容。読み込みに失敗した場合は空文字
     */
    private String getLicenseVersion() {
        // Reads the whole license_version.txt asset. Any IOException returns "" instead of partial
        // text.
        InputStream in = null;
        BufferedReader br = null;
        StringBuffer data = new StringBuffer();
        try {
            in = getAssets().open("license_version.txt");
            // in.available() is used as the reader's buffer size, sized to the asset's remaining
            // bytes.
            br = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()),
                    in.available());
            String line;
            // Every line, including the last, gets a trailing "\n". A one-line asset "3" yields
            // "3\n", and init compares that exact string.
            while ((line = br.readLine()) != null) {
                data.append(line);
                data.append("\n");
            }
        } catch (IOException e) {
            DebugUtil.LOG.e(TAG, "Read failed", e);
            // An empty result matches any stored version under startsWith in init, so a failed
            // read never shows the license screen.
            return "";
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Close failures are only logged and do not change the returned text.
                DebugUtil.LOG.w(TAG, "File close error", e);
            }
        }
        return data.toString();
    }

    /**
     * 初期化処理。
     */
    private void init() {
        // 一度しか実行されないようにする。
        if (!mInitialized) {
            // Set before any branch runs, so even the early returns below count as initialized.
            mInitialized = true;

            // messageIntentがあるかチェック
            String message = getIntent().getStringExtra("message");
            // The action log below is sent only when the launch Intent carries a "message" extra.
            if (message != null) {
                // CocoaIdを取得してActionLogManagerに設定する。
                SharedPreferences sp = getSharedPreferences(mService.getLoginUserId(),
                        Context.MODE_PRIVATE);
                // The cocoa id is read from the logged-in user's preferences as stored. Unlike
                // registCocoaId, this path does not ask the service to generate a missing id.
                String cocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
                ActionLogManager.getInstance().setCocoaId(cocoaId);
                // 操作ログをあげる。
                ActionLogData log = new ActionLogData();
                log.setActDate(ActionLogUtil.getActDate());
                log.setActId(19);
                log.setPushMessage(message);
                ActionLogManager.getInstance().addActionLog(log);
                ActionLogManager.getInstance().sendActionLog();

                // メッセージを消して今度PushInfoにより処理で重複しないように。
                getIntent().removeExtra("message");

                // プッシュ通知URLがあった場合はプッシュ情報に遷移する
                String pushUrl = getIntent().getStringExtra("infourl");
                // A null or empty "infourl" skips PushInfo and falls through to normal routing in
                // this same call.
                if ((pushUrl != null) && (pushUrl.length() > 0)) {
                    // プッシュ情報を表示
                    Intent intent = new Intent(this, PushInfo.class);
                    intent.putExtras(getIntent());
                    startActivityForResult(intent, REQUEST_PUSH_INFO);
                    // Returning here skips the license and login checks. onActivityResult restarts
                    // Main for REQUEST_PUSH_INFO to run them.
                    return;
                }
            }

            // 前回同期結果の削除指示があればクリアする
            if (mResultDelFlg) {
                // Runs before the license check, so the clear happens even when the license screen
                // is shown next.
                mService.getBackupManager().clearLastSyncResult();
            }

            // ライセンス画面に切り替えるかチェック
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With no saved value, "99999" is compared, which sends most devices to License.
            String prefVersion = prefs.getString("license_version",
                    DEFAULT_VERSION);
            String licenseVersion = getLicenseVersion();
            Intent intent = new Intent();
            // The stored value must begin with the asset text, trailing newline included. A stored
            // "3\n..." against an asset read of "3\n" passes, while the default "99999" against
            // "3\n" opens License.
            if (!prefVersion.startsWith(licenseVersion)) {
                intent.setAction(getIntent().getAction()); // インテントからのアクションを引き継ぐ
                intent.putExtras(getIntent()); // インテントのエキストラデータを引き継ぐ
                intent.setClass(this, License.class);
                // License receives the asset text, with its newline, under the same key the
                // preference is read from here.
                intent.putExtra("license_version", licenseVersion);
                // ライセンス画面を起動し、メイン画面をリターン待機状態にする
                startActivityForResult(intent, REQUEST_LICENSE);
            } else if (!prefs.getBoolean("promotion", false)) {
                intent.setAction(getIntent().getAction());
                intent.putExtras(getIntent());
                intent.setClass(this, Promotion.class);
                // The promotion screen is shown until the default preference "promotion" is true.
                startActivityForResult(intent, REQUEST_PROMOTION);
            } else {
                // 他アプリからの呼び出しであれば、遷移をしないでfinishする
                if (checkIntent()) {
                    // checkIntent has already started the target screen and finished Main when it
                    // returns true.
                    return;
                }
                // サービスがログイン済みであればログイン画面をスキップ
                if (mService.isLogIn()) {
                    // registCocoaId gives ActionLogManager the cocoa id before sendLoginLog queues
                    // and sends the login log.
                    registCocoaId();
                    sendLoginLog();
                    // GCMをResend
                    GCMResend();
                    intent.setAction(getIntent().getAction()); // インテントからのアクションを引き継ぐ
                    intent.putExtras(getIntent()); // インテントのエキストラデータを引き継ぐ
                    // Logged-in users skip Login and go to DummyHome with the original action and
                    // extras.
                    intent.setClass(this, DummyHome.class);
                } else {
                    // In this branch only extras are carried over, not the action.
                    if (getIntent() != null) {
                        intent.putExtras(getIntent()); // インテントのエキストラデータを引き継ぐ
                    }
                    intent.setClass(this, Login.class);
                }
                // Both the DummyHome and Login launches use this code, and onActivityResult
                // finishes Main on their return.
                startActivityForResult(intent, REQUEST_LOGIN_OR_HOME);
            }
        }
    }

    /**
     * Intentのアクションが決まっている場合の処理 また、他アプリからの呼び出しの場合はtrueを返す。
     */
    private boolean checkIntent() {
        // Stays false only when the Intent is neither an error-handle launch nor an ACTION_SEND or
        // ACTION_SEND_MULTIPLE share. init then goes on to its login routing.
        boolean result = false;
        // Activityの呼び出し時のIntentで処理を分ける。
        Share share = new Share(this, getIntent());

        // The "error_handle" extra takes priority over the Intent's action. Every extra is passed
        // to UploadInfo unchanged.
        if (getIntent().getBooleanExtra("error_handle", false)) {
            Intent intent = new Intent(this, UploadInfo.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            result = true;
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
            // Only the action is set here. Extras are added one by one for a logged-in user, or
            // copied whole for Login.
            Intent intent = new Intent();
            intent.setAction(getIntent().getAction());
            intent.setClass(this, UploadInfoMultiple.class);
            if (mService.isLogIn()) {
                registCocoaId();

                SharedPreferences sp = CommonUtils.getSharedPreferences(this, mService.getLoginUserId());
                // アップロード確認を省略するかの取得。
                boolean withOutConfirm = false;
                // Camera-originated shares use the auto-upload confirm setting, and other shares
                // use the upload-local setting.
                boolean fromCamera = getIntent().getBooleanExtra("from_camera", false);
                if (!fromCamera) {
                    boolean preUpLocal = CommonUtils.getPreferenceUploadLocal(sp);
                    // The confirmation flag is inverted. A stored true means the upload screen
                    // still asks, so "without_confirm" is false.
                    withOutConfirm = !preUpLocal;
                } else {
                    boolean preAutoupConfirm = CommonUtils.getPreferenceAutoUploadConfirm(sp);
                    withOutConfirm = !preAutoupConfirm;
                }
                intent.putExtra("without_confirm", withOutConfirm);
                intent.putExtra("from_camera", fromCamera);
                // getParcelableArrayListExtraで取得できる
                ArrayList<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // Unsupported items (type 9) are left out, so every array slot names a file the
                // upload screens can read; count is the number of items kept. Each kept item's
                // type is kept with it.
                ArrayList<Integer> typeList = new ArrayList<Integer>();
                // Walking backwards keeps each remove(i) from shifting entries not yet visited,
                // and add(0, type) keeps typeList in uriList order. URIs a(1), b(9), c(3) end as
                // uriList [a, c] and typeList [1, 3].
                for (int i = uriList.size() - 1; i >= 0; i--) {
                    int type = share.isShareTypeFromUri(uriList.get(i));
                    if (type == 9) {
                        uriList.remove(i);
                    } else {
                        typeList.add(0, type);
                    }
                }
                // Each array is sized after filtering, so index i in every array describes
                // uriList.get(i).
                String[] filescheme = new String[uriList.size()];
                String[] fileid = new String[uriList.size()];
                int[] filetype = new int[uriList.size()];
                int[] filekind = new int[uriList.size()];
                String[] filepath = new String[uriList.size()];
                String[] filename = new String[uriList.size()];
                int[] filecount = new int[uriList.size()];
                long[] filesize = new long[uriList.size()];
                long[] datetime = new long[uriList.size()];
                String[] latitude = new String[uriList.size()];
                String[] longitude = new String[uriList.size()];
                String[] summary = new String[uriList.size()];

                // Counts the items filled in. After the filtering above it equals uriList.size(),
                // and zero means nothing shareable remained.
                int count = 0;
                for (int i = 0; i < uriList.size(); i++) {
                    Uri uri = uriList.get(i);
                    // URIから共有種別を判定
                    int itemType = typeList.get(i);

                    // 9は未対応の種別
                    if (itemType != 9) {
                        // Share resolves the URI into a FileData record. Its data field is used as
                        // a file path and its title as the display name.
                        Share.FileData data = share.getFileData(itemType, uri);
                        filescheme[i] = "file";
                        fileid[i] = "";
                        filetype[i] = itemType;
                        filekind[i] = 0;
                        // 取得に失敗した場合を考慮してFileからとる
                        File file = new File(data.data);
                        // Path and size are taken from a File built on data.data. File.length()
                        // returns 0 when that path does not exist.
                        filepath[i] = file.getAbsolutePath();
                        filename[i] = data.title;
                        filecount[i] = 1;
                        filesize[i] = file.length();
                        datetime[i] = data.datetaken;
                        summary[i] = "";
                        // Coordinates are copied only when non-empty, so those array slots stay
                        // null otherwise.
                        if ((data.latitude != null) && (data.latitude.length() > 0)) {
                            latitude[i] = data.latitude;
                        }
                        if ((data.longitude != null) && (data.longitude.length() > 0)) {
                            longitude[i] = data.longitude;
                        }
                        // Types 1 and 2 keep the date taken. Every other type uses the
                        // modification date and is recast as 1 or 3 by file name.
                        switch (itemType) {
                        case 1:
                        case 2:
                            datetime[i] = data.datetaken;
                            // This single long is put under the same "datetime" key that the array
                            // put later replaces, so UploadInfoMultiple receives the array.
                            intent.putExtra("datetime", data.datetaken);
                            break;
                        default:
                            // 更新日時を使い、ファイル名から写真かどうかを判定する
                            datetime[i] = data.dateModified;
                            // Only the file name decides between type 1 and type 3 here.
                            boolean isPhoto = MyPocketUtils.isPhotoFromLocal(data.title);
                            if (isPhoto) {
                                filetype[i] = 1;
                            } else {
                                filetype[i] = 3;
                            }
                            break;
                        }
                        count++;
                    }
                }
                // An empty share, or one made entirely of unsupported items, ends here with a
                // Toast and no upload screen.
                if (count == 0) {
                    // 対応しているファイルが一つもないのでエラー処理
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted through mHandler because checkIntent runs on init's
                            // background thread. The Handler was created with the activity, on the
                            // UI thread.
                            Toast.makeText(getApplicationContext(), getString(R.string.E1002),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returning true makes init return without starting Login or DummyHome.
                    finish();
                    result = true;
                    return result;
                }
                // The arrays travel as parallel extras, one slot per file, all in uriList order.
                intent.putExtra("filescheme", filescheme);
                intent.putExtra("fileid", fileid);
                intent.putExtra("filetype", filetype);
                intent.putExtra("filekind", filekind);
                intent.putExtra("filepath", filepath);
                intent.putExtra("filename", filename);
                intent.putExtra("filecount", filecount);
                intent.putExtra("filesize", filesize);
                intent.putExtra("datetime", datetime);
                intent.putExtra("latitude", latitude);
                // 追加タグIDと汎用Intent のUploadInfoに必要なキーを再セット
                String additionalTagId = getIntent().getStringExtra(
                        "additional_tag_id");
                // The incoming "additional_tag_id" is forwarded even when null.
                intent.putExtra("additional_tag_id", additionalTagId);
                intent.putExtra("longitude", longitude);

            } else {
                // A logged-in session is required first. The whole share Intent is handed to Login
                // unchanged.
                intent.putExtras(getIntent());
                intent.setClass(this, Login.class);
            }
            // Main leaves the back stack, so returning from the upload screen does not land here.
            startActivity(intent);
            finish();
            result = true;
        } else if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Intent intent = new Intent();
            intent.setAction(getIntent().getAction());
            intent.setClass(this, UploadInfo.class);
            if (mService.isLogIn()) {
                registCocoaId();
                SharedPreferences sp = CommonUtils.getSharedPreferences(this, mService.getLoginUserId());
                // アップロード確認を省略するかの取得。
                boolean withOutConfirm = false;
                boolean fromCamera = getIntent().getBooleanExtra("from_camera", false);
                if (!fromCamera) {
                    boolean confirm = CommonUtils.getPreferenceUploadLocal(sp);
                    withOutConfirm = !confirm;
                } else {
                    boolean confirm = CommonUtils.getPreferenceAutoUploadConfirm(sp);
                    withOutConfirm = !confirm;
                }
                // A single share carries one stream URI in EXTRA_STREAM.
                Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                // ウェブブラウザ単体IntentData
                if (share.isWebclipping(uri)) {
                    // メモ画面への置き換え
                    intent.putExtra("extra_text",
                            getIntent().getStringExtra(Intent.EXTRA_TEXT));
                    // Share.isWebclipping decided that this share becomes a memo. Its text and
                    // subject go to MemoEdit instead of an upload.
                    intent.putExtra("extra_subject",
                            getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
                    // The memo screen opens as a new task with the stack above it cleared.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setClass(this, MemoEdit.class);
                } else {
                    // URIから共有種別を判定
                    int filetype = share.isShareTypeFromUri(uri);
                    // 9は未対応の種別
                    if (filetype == 9) {
                        // 対応していないファイルなのでエラー処理
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.E1002), Toast.LENGTH_LONG).show();
                            }
                        });
                        // An unsupported single file ends like the empty multiple share: a Toast,
                        // then finish.
                        finish();
                        result = true;
                        return result;
                    }
                    // Unlike the multiple path, the file path and name are passed straight from
                    // FileData, without a File lookup or size.
                    Share.FileData data = share.getFileData(filetype, uri);
                    intent.putExtra("filekind", 0);
                    intent.putExtra("filescheme", "file");
                    intent.putExtra("fileid", "");
                    intent.putExtra("filetype", filetype);
                    intent.putExtra("without_confirm", withOutConfirm);
                    intent.putExtra("from_camera", fromCamera);
                    intent.putExtra("filepath", data.data);
                    intent.putExtra("filename", data.title);
                    if ((data.latitude != null) && (data.latitude.length() > 0)) {
                        intent.putExtra("latitude", data.latitude);
                    }
                    if ((data.longitude != null) && (data.longitude.length() > 0)) {
                        intent.putExtra("longitude", data.longitude);
                    }
                    // 追加タグIDと汎用Intent のUploadInfoに必要なキーを再セット
                    String additionalTagId = getIntent().getStringExtra(
                            "additional_tag_id");
                    intent.putExtra("additional_tag_id", additionalTagId);
                    // Types 1 and 2 use the date taken. Other types take the modification date,
                    // and the "filetype" put earlier is replaced by 1 or 3.
                    switch (filetype) {
                    case 1:
                    case 2:
                        intent.putExtra("datetime", data.datetaken);
                        break;
                    default:
                        // 更新日時を使い、ファイル名から写真かどうかを判定する
                        long modDatetime = data.dateModified;
                        intent.putExtra("datetime", modDatetime);
                        boolean isPhoto = MyPocketUtils.isPhotoFromLocal(data.title);
                        if (isPhoto) {
                            intent.putExtra("filetype", 1);
                        } else {
                            intent.putExtra("filetype", 3);
                        }
                        break;
                    }
                }
            } else {
                // Not logged in, so the share Intent goes to Login with all of its extras.
                intent.putExtras(getIntent());
                intent.setClass(this, Login.class);
            }
            startActivity(intent);
            finish();
            result = true;
        }
        // True means a screen was started and Main finished, so init must stop.
        return result;
    }

    /**
     * ログイン時の操作ログ送信処理【AP-LOG】 ログイン時の呼び出しのみなのでプライベートメソッドとする
     */
    private void sendLoginLog() {
        // The login log is queued with action id 0 and sent at once through the shared
        // ActionLogManager.
        ActionLogData log = new ActionLogData();
        log.setActDate(ActionLogUtil.getActDate());
        log.setActId(0);
        ActionLogManager.getInstance().addActionLog(log);
        ActionLogManager.getInstance().sendActionLog();
    }

    /**
     * プッシュ通信のためのサーバーへのユーザ情報のregist
     */
    private void GCMInit() {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);

        // GCMRegistrar returns an empty id while the device has no registration. Registration then
        // finishes asynchronously, outside this method.
        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // The app server is contacted only when the library records that this id was not yet
            // registered there.
            if (!GCMRegistrar.isRegisteredOnServer(this)) {
                final Context context = this;
                // The network call runs on a plain thread so onCreate is not blocked.
                new Thread(new Runnable() {
                    public void run() {
                        boolean registered = ServerUtil.register(context, regId);
                        if (!registered) {
                            // If the server rejects the id, the device is unregistered from GCM as
                            // well.
                            GCMRegistrar.unregister(context);
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * プッシュ通信のためのサーバーへのユーザ情報のregist
     */
    private void GCMResend() {
        GCMRegistrar.checkDevice(this);
        GCMRegistrar.checkManifest(this);
        final String regId = GCMRegistrar.getRegistrationId(this);

        if (regId.equals("")) {
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            // Unlike GCMInit, the id is sent to the server on every logged-in start, whether or
            // not it is already marked as registered there.
            final Context context = this;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean registered = ServerUtil.register(context, regId);
                    if (!registered) {
                        GCMRegistrar.unregister(context);
                    }
                }
            }).start();
        }
    }

    /**
     * アクティビティ開始時にPreferenceのCoca_IDを登録して操作ログAPI用のインスタンス変数にセットする ログインしている場合のみ発行。
     */
    private void registCocoaId() {
        // UserIdの設定をしておく。
        CommonUtils.setUserId(mService.getLoginUserId());
        // The per-user preferences file is named by the user id just stored in CommonUtils.
        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(),
                Context.MODE_PRIVATE);
        // CocoaIdがnullの場合は何とかGenerateして取得。
        String cocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
        // A null or empty id makes the service produce one, then the same preferences are read
        // again. The value passed on may still be empty if nothing was stored.
        if ((cocoaId == null) || (cocoaId.length() == 0)) {
            mService.getCocoaId();
            cocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
        }
        // CocoaIdをActionLogManagerに渡す
        ActionLogManager.getInstance().setCocoaId(cocoaId);
    }
}
