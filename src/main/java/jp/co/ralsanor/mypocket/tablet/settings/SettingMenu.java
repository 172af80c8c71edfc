/*
 * Shows the settings menu, or hands off to the initial-setup screen when launched with the
 * init_settings extra for the first time. Otherwise it binds MyPocketService and builds a
 * seven-entry list whose clicks open other screens, start an immediate backup sync, or open a
 * browser. The service connection, onResume and the progress listener all lock on the activity,
 * and mPendingResumeSyncDialog lets onResume defer restoring the sync dialog until the service
 * connects. Sync broadcasts registered with the backup manager are replayed on the main thread
 * through mHandler, and the finish broadcast closes the progress window. The last menu entry
 * AES-encrypts, Base64-encodes and URL-encodes the session credentials, then opens them as GET
 * parameters of a login URL in a browser.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.sync.SyncResult;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.help.Help;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;
import jp.co.ralsanor.mypocket.tablet.list.DownloadFileList;
import jp.co.ralsanor.mypocket.tablet.share.ShareTop;

/**
 * 設定メインクラス
 *
 */
public class SettingMenu extends RootActivity {

	/** メニューID一覧 */
	private final int[] mMenuItems = {
			R.string.SE01setting,
			R.string.SE01share,
			R.string.SE01download,
			R.string.SE01help,
			R.string.SE01backup,
			R.string.SE01backupresult,
			R.string.SE01tokutoku,
	};
	
	// CHECKSTYLE:OFF
	
	/** プログレスダイアログ */
	private CommonDialog.ProgressWindow mProgress = null;
	/** 確認ダイアログ*/
	private CommonDialog.ConfirmWindow mConfirmWindow = null;
	/** ブロードキャストレシーバ */
	private BroadcastReceiver mReceiver;
	/** サービス */
	private MyPocketService mService = null;
	/** 同期ダイアログ復帰保留フラグ */
	private boolean mPendingResumeSyncDialog = false;
	/** ハンドラ */
	private Handler mHandler = new Handler();
	/** 初回起動フラグ */
	private boolean mFirstTime = true;
	/** 初期設定フラグ */
	private boolean mMoveInit = false;
	/** サービスバインド済みフラグ */
	private boolean mBound = false;
	/** サービスコネクション */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With mService null, onResume sets the pending flag instead of touching the service,
			// and menu item 4 ignores clicks.
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// The binder is cast to MyPocketBinder to get the service object directly, which only
			// works because the service runs in this process.
			mService = ((MyPocketService.MyPocketBinder) service).getService();
			
			// resume is true only when the stored sync-executing preference is set and checkSync
			// returns 8193. The preference is then cleared so the same state is not picked up
			// again.
			boolean resume = CommonUtils.getSyncExecuting(getApplicationContext()) 
					&& mService.getBackupManager().checkSync() == 8193;
			if(resume){
				CommonUtils.setSyncExecuting(getApplicationContext(), false);
			}
			
			if(resume && mFirstTime){
			}
			
			// mFirstTime feeds the showWelcomeActivity test in onCreate; once any connection has
			// completed it stays false.
			mFirstTime = false;
			// Uses the same monitor as onResume and mListener, so the pending-flag check and the
			// dialog setup do not interleave with them.
			synchronized(SettingMenu.this){
				
				// 保留中の同期ダイアログ復帰処理
				boolean flg = false;
				// The flag was set by an onResume that ran before the service was bound. The
				// deferred dialog restore and the receiver registration happen here instead.
				if(mPendingResumeSyncDialog){
					flg = resumeSyncDlg();
					if(mReceiver == null){
						registerReceiver();
					}
				}
				
				
				// The shift confirmation appears only when no sync dialog was restored and the
				// address book has not been shifted. If nothing was pending, flg stays false, so
				// only the shift state decides.
				if(!flg && !mService.getBackupManager().isShiftAddressBook()){
					// シフト用アドレス帳へのコピーかどうか確認ダイアログを表示する.
					showShiftConfirmDialog();
				}
			}
		}
	};
	
	/** リスナー */
	private DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which){
			synchronized(SettingMenu.this){
				// The null check keeps a single progress window; none is created while checkSync
				// returns 8193.
				if(mProgress==null && mService.getBackupManager().checkSync()!= 8193){
					mProgress =new CommonDialog.ProgressWindow(SettingMenu.this);
					mProgress.show();
				}
			}
		}
	};
	
	// CHECKSTYLE:ON
	
	// CHECKSTYLE:OFF
	
	/** 文字列埋め込み用 */
	private static final String ENDPOINT_1 = "https://portal.example/app/login";
	
	/** 文字列埋め込み用 */
	private static final String ENDPOINT_3 = "https://stg.portal.example/app/login";
	
	/** GETパラメータ */
	private static final String PARAM1 = "?from=";
	
	/** GETパラメータに対する値とuidの接続 */
	private static final String PARAM2 = "&username=";
	
	/** GETパラメータに対する値とpwの接続 */
	private static final String PARAM3 = "&password=";
	
	/** GETパラメータに対する値 */
	private static final String VALUE1 = "sp_hiroba_banner";
	
	/** サーバ番号(本番環境) */
	private static final int SERVER_1 = 1;
	
	/** サーバ番号(検証環境) */
	private static final int SERVER_3 = 3;
	
	/** 暗号化用の模擬パスワード */
	private static final String ENC_PASSWORD = "ENC_PASSWORD_PLACEHOLDER";
	
	/** 暗号化を行う際に暗号化文字列サイズ */
	private static final int ENC_SIZE = 16;

	/** Unicode形式名称 */
	private static final String UNICODE_FORMAT = "UTF-8";
	
	/** AES_ENCRYPTION_SCHEME */
	private static final String AES_ENCRYPTION_SCHEME = "AES";
	
	/** CIPHER_INSTANCE */
	private static final String CIPHER_INSTANCE = "AES/ECB/PKCS7Padding";
	
	/** 保存キー(初回起動フラグ) */
	private static final String STATE_FIRST_TIME = "firstTime";
	
	/**
	 * ローカル処理のAdapterクラス
	 */
	public class SettingAdapter extends ArrayAdapter<String> {
		/**
		 * コンストラクタ
		 * @param context Context
		 * @param textViewResourceId int
		 */
		public SettingAdapter(Context context, int textViewResourceId){
			super(context, textViewResourceId);
		}
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // super.getView inflates R.layout.settingmenu_cel, so this cast requires that layout's
		    // root to be a TextView.
		    TextView textView = (TextView) super.getView(position, convertView, parent);
	    
			return textView;
		}
	}
	// CHECKSTYLE:ON
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingmenu, R.id.framelayout_header);
        
        if (savedInstanceState != null) {
        	// Restores mFirstTime so a recreated activity does not redirect to initial setup again
        	// after a connection has already happened.
        	mFirstTime = savedInstanceState.getBoolean(STATE_FIRST_TIME, mFirstTime);
        }
        
        // The redirect happens only when the intent carries init_settings=true and mFirstTime is
        // still true.
        boolean showWelcomeActivity = getIntent().getBooleanExtra("init_settings", false)
        		&& mFirstTime;
		
		if (!showWelcomeActivity) {
			
			// Service生成
			final Intent serviceIntent = new Intent(this, MyPocketService.class);
	        // mBound records whether binding succeeded, so onDestroy unbinds only in that case.
	        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	        
	        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
			findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
			// メニュー表示
	        SettingMenu.SettingAdapter adapter = new SettingMenu.SettingAdapter(this, R.layout.settingmenu_cel);
	        // The order of mMenuItems must match the switch positions 0–6 below. Reordering the
	        // array without the switch would open the wrong screens.
	        for(int i = 0; i < mMenuItems.length; i++){
	        	adapter.add(getString(mMenuItems[i]));
	        }
	        ListView listView = (ListView)findViewById(R.id.listview_settingmenu);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {				
					switch(position) {
					case 0:
						// 端末設定
						Intent intent = new Intent(SettingMenu.this, SettingsMain.class);
	        			startActivity(intent);
	        			break;
					case 1:
						// 共有メニュー
						Intent intent1 = new Intent(SettingMenu.this, ShareTop.class);
	        			startActivity(intent1);
	        			break;
					case 2:
						//ダウンロードファイル一覧画面へ
		        		Intent intent2 = new Intent(SettingMenu.this, DownloadFileList.class);
		        		startActivity(intent2);
		        		break;
					case 3:
						// ヘルプ
						Intent intent3 = new Intent(SettingMenu.this, Help.class);
	        			startActivity(intent3);
	        			break;
					case 4:
						// 即時バックアップ
						if (mService == null) {
							break;
						}
						SharedPreferences sp = CommonUtils.getSharedPreferences(SettingMenu.this, CommonUtils.getUserId());
						final boolean backupAdddress = sp.getBoolean("backup_setting_address", false);
						final boolean backupFile = sp.getBoolean("backup_setting_file", false);
						final boolean backupSelect = sp.getBoolean("backup_select", false);
						// A sync with 8195 starts when any of the three backup preferences is on
						// or checkSync is not 8193. Otherwise the D27 confirmation offers to open
						// SettingsMain with CLEAR_TOP.
						if(backupAdddress || backupFile || backupSelect
								|| mService.getBackupManager().checkSync() != 8193) {
							CommonDialog.startSync(mService, 8195);
							CommonDialog.showSyncDialog();
						} else {
							CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(
									SettingMenu.this, getString(R.string.D27));
							cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
								public void confirm(Boolean result) {
									if (result) {
										Intent intent = new Intent();
										intent.setClass(SettingMenu.this, SettingsMain.class);
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								}
							});
							cw.show();
						}
						break;
					case 5:
						// 同期結果
						Intent intent5 = new Intent(SettingMenu.this, SyncResult.class);
	        			startActivity(intent5);
	        			break;
					case 6:
						//ゴールドバナーを開く
						openGoldBanner();
						break;
					}
				}
	        });
		} else {
			// 初期設定画面へ遷移する.
			Handler handler = new Handler();

			// Posting defers the redirect until after onCreate returns. finish then removes this
			// menu from the back stack, and mMoveInit marks that the redirect was taken.
			handler.post(new Runnable() {

				@Override
				public void run() {
					mMoveInit = true;
					Intent i = new Intent(SettingMenu.this, InitStartSetting.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					finish();
				}
			});

		}
	}
	
	
	/**
	 * ポーズ処理
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// mConfirmWindow is set only by showShiftConfirmDialog. Dismissing it on pause lets
		// onResume show a fresh one instead of stacking copies.
		if (mConfirmWindow != null) {
			mConfirmWindow.dismiss();
			mConfirmWindow = null;
		}
	}
	
	
    /**
     * 復帰処理
     */
    @Override
    protected void onResume(){
    	super.onResume();
    	synchronized(SettingMenu.this){

			// サービスが存在する場合
			if (mService != null) {
				boolean flg = resumeSyncDlg();
				if(!flg && !mService.getBackupManager().isShiftAddressBook()){
					// シフト用アドレス帳へのコピーかどうか確認ダイアログを表示する.
					showShiftConfirmDialog();
				}
				
				if(mReceiver == null){
					registerReceiver();
				}
			} else {
				mPendingResumeSyncDialog  = true;
			}
		}
    }
    
	
	/**
	 * 破棄処理
	 */
	@Override
	public void onDestroy() {
		// The receiver was registered through the backup manager, so it is removed there before
		// unbinding drops the service.
		if(mReceiver != null){
			mService.getBackupManager().unregisterReceiver(mReceiver);
			mReceiver = null;
		}

		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		super.onDestroy();
	}

	// シフト用アドレス帳へのコピーかどうか確認ダイアログを表示する.
	private void showShiftConfirmDialog(){
		// アドレス帳接続フラグ
		boolean conn = mService.getBackupManager().isConnectedAddressBook();
		// The dialog needs both a connected address book and the backup_setting_address
		// preference. The window is kept in mConfirmWindow so onPause can close it.
		SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
		final boolean backupAdddress = sp.getBoolean("backup_setting_address", false);
		
		if(conn && backupAdddress ){
			CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(
					this, getString(R.string.addressbook_C03));
			cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(final Boolean result) {
					// The sync start is posted to mHandler, created with the activity, so it runs
					// on the main thread after the dialog callback returns.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if(result)CommonDialog.startSync(mService, 8195);
						}
					});
				}
			});
			cw.show();
			mConfirmWindow = cw;
		}
	}
	
	/**
	 * 同期ブロードキャストレシーバ登録
	 */
	private void registerReceiver() {
		// The same three sync actions are passed to CommonDialog.syncReceiver. Only the finish
		// action gets the extra cleanup below.
		IntentFilter filter = new IntentFilter();
		filter.addAction(CommonConstants.BC_SYNC_START);
		filter.addAction(CommonConstants.BC_SYNC_FINISH);
		filter.addAction(CommonConstants.BC_SYNC_PROGRESS);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				// Broadcasts arriving while no service is bound are dropped. The others are
				// handled on the main thread via mHandler.
				if(mService != null){
					mHandler.post(new Runnable(){public void run(){
						String action = intent.getAction();
						CommonDialog.syncReceiver(intent, SettingMenu.this, mService, mListener);
						// After finishing, the last result is cleared so a later resumeSyncDlg
						// does not report the same sync again.
						if(action.equals(CommonConstants.BC_SYNC_FINISH)){
							synchronized(SettingMenu.this){
								if(mProgress != null){
									mProgress.dismiss();
									mProgress = null;
								}
							}

							CommonDialog.resumeSyncErrorHandle(SettingMenu.this);
							mService.getBackupManager().clearLastSyncResult();
														
						}
					}});
				}
			}
		};
		mService.getBackupManager().registerReceiver(mReceiver, filter);
	}
	
	/**
	 * 同期再開ダイアログ処理
	 */
	private boolean resumeSyncDlg(){
		// Returns true when a stored last result was handled as a finish notification. Otherwise
		// it returns whatever resumeSyncDialog reports about restoring the in-progress dialog.
		boolean flg = true;
		// 最終同期結果を取得する.
		Result result = mService.getBackupManager().getLastSyncResult();
		// 最終同期結果がある場合は終了同期通知として処理する.
		if (result != null) {
			
			if(mProgress != null){
				mProgress.dismiss();
				mProgress = null;
			}
			CommonDialog.resumeSyncErrorHandle(SettingMenu.this, result);
			mService.getBackupManager().clearLastSyncResult();
		}else{
			// 最終同期結果がない場合は同期中ダイアログを復帰する.
			flg = CommonDialog.resumeSyncDialog(SettingMenu.this, 
					mService.getBackupManager().getLastProgressIntent(), 
					mService, mListener);
		}
		return flg;
	}
	
	// ログイン情報をゴールドバナー先へ連携するための処理
	
	/**
	 * GBを開く際に呼ばれるメソッド
	 */
	private void openGoldBanner() {
		
		SessionManager session = SessionManager.getInstance();
		
		String uname = session.getUserId();
		String pword = session.getPassword();

		if (DebugUtil.DEBUG) {
			DebugUtil.LOG.d("HOME", "username: " + uname);
		}
		
		// The user ID and the password are each encrypted separately with the same derived key.
		uname = encrypt(uname).trim();
		pword = encrypt(pword).trim();

		if (DebugUtil.DEBUG) {
			DebugUtil.LOG.d("HOME", "des encypted username: " + uname);
		}
		
		openSite(createGETUrl(uname, pword));
	}

	/**
	 * 文字列を暗号化する。
	 * @param text 暗号化するメッセージ
	 * @return 暗号化されたメッセージ
	 */
	private String encrypt(String text) {
		
		// getBytes uses the platform default charset. PKCS7 padding rounds the ciphertext up to
		// whole 16-byte blocks: a 5-byte input gives 16 bytes, which Base64 turns into 24
		// characters.
		byte[] unencrypted = text.getBytes();
		// ENC_SIZE of 16 bytes gives an AES-128 key.
		byte[] key = resize(ENC_PASSWORD.getBytes(), ENC_SIZE);  //keyを16バイトに
		SecretKey cipherKey = new SecretKeySpec(key, AES_ENCRYPTION_SCHEME);
		byte[] output = null;
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_INSTANCE);
			cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
			output = cipher.doFinal(unencrypted); //暗号化を実行
		} catch (Exception e) {
			DebugUtil.printStackTrace(e);
		}
		return encodeUTF8(encodeBase64(output));
	}
	
	/**
	 * バイト列を指定サイズに調整する。
	 * 超過分はXORで畳み込む。
	 * @param bytes 縮小したいバイト
	 * @param newSize 変換後のサイズ
	 * @return リサイズされたbyte列
	 */
	private static byte[] resize(byte[] bytes, int newSize) {
        // Shorter input is copied and zero-filled, and 16-byte input is copied unchanged. Longer
        // input is XOR-folded: for 20 bytes, bytes 0–15 fill positions 0–15 and bytes 16–19 are
        // XORed into positions 0–3.
        byte[] newBytes = new byte[newSize];
        
        if (bytes.length <= newSize) {
        	for(int i = 0; i < bytes.length; i++) {
        		newBytes[i] = bytes[i];
        	}
        	return newBytes;
        }

        int pos = 0;
        for(int i = 0; i < bytes.length; i++) {
        	newBytes[pos++] ^= bytes[i];
            if (pos >= newBytes.length) {
            	pos = 0;
            }
        }
        return newBytes;
	}
	
	/**
	 * base64変換した文字列を返す
	 * 
	 * @param data base64に変換したいバイト
	 * @return base64変換された文字列
	 */
	private String encodeBase64(byte[] data) {
		// Base64.DEFAULT output can contain '+', '/', '=' and line breaks, which is why encodeUTF8
		// must run afterwards before the value goes into a query string.
		return Base64.encodeToString(data, Base64.DEFAULT);
	}
	
	
	/**
     * URLエンコードした文字列を返す
     * @param text エンコードしたい文字
     * @return UTF-8でURLエンコードした文字
     */
    private String encodeUTF8(String text) {
    	
		String utf8String = "";
		try {
			// URLEncoder turns '+' into %2B, '/' into %2F, '=' into %3D and a newline into %0A, so
			// the value survives as a single query parameter.
			utf8String = URLEncoder.encode(text, UNICODE_FORMAT);
		} catch (UnsupportedEncodingException e) {
			DebugUtil.printStackTrace(e);
		}
		
		return utf8String;
    }
	
	/**
	 * GB接続用のGETメソッドを生成する
	 * 
	 * @param uname ユーザーID
	 * @param upass パスワード
	 * @return 生成したGB接続用のURL
	 */
	private String createGETUrl(String uname, String upass) {
		String url;
		
		// The switch expression is the constant SERVER_1, so the ENDPOINT_1 branch is taken.
		// Either branch yields endpoint + "?from=sp_hiroba_banner&username=" + uname +
		// "&password=" + upass, with both values already URL-encoded.
		switch (SERVER_1) {
		case SERVER_3:
			url = ENDPOINT_3 + PARAM1 + VALUE1
				+ PARAM2 + uname + PARAM3 + upass;
			break;
		case SERVER_1:
		default:
			url = ENDPOINT_1 + PARAM1 + VALUE1
				+ PARAM2 + uname + PARAM3 + upass;
			break;
		}
		
		if (DebugUtil.DEBUG) {
			DebugUtil.LOG.d("HOME", "gold banner url: " + uname);
		}
		
		return url;
	}

	/** ブラウザインテント用 */
	private void openSite(String url) {
		// ACTION_VIEW with an https URI lets the system pick a browser. startActivity throws
		// ActivityNotFoundException if no app can handle it.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
}
