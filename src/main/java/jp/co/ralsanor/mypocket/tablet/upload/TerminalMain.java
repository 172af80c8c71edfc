/*
 * Shows the upload and backup start screen. It binds to MyPocketService and, once connected,
 * builds a layout for the current orientation, fills in the last sync date and result, and wires
 * the upload, file-list, result-link and sync buttons. When the launch intent asks for initial
 * settings on a first run, it forwards to InitStartSetting and finishes without binding. Sync
 * broadcasts reach a receiver registered on the service's backup manager and are replayed on the
 * UI handler. Because onResume can run before the service connects, it sets
 * mPendingResumeSyncDialog so that onServiceConnected does the deferred resume work; both paths
 * lock on the activity.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.sync.SyncResult;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.list.DownloadFileList;
import jp.co.ralsanor.mypocket.tablet.settings.SettingsMain;

public class TerminalMain extends RootActivity
{
    private static final String TAG = "Sync";
	/**
	 * Bundle key read in onCreate to restore mFirstTime; when the key is absent, the current value
	 * (true) is kept.
	 */
	private static final String STATE_FIRST_TIME = "firstTime";
    /**
     * True until the first service connection; it gates the init-settings redirect in onCreate and
     * is cleared near the end of onServiceConnected.
     */
    private boolean mFirstTime = true;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected, which is why onResume
	 * checks it before any backup-manager call.
	 */
	private MyPocketService mService = null;
    private boolean mMoveInit = false;
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true.
     */
    private boolean mBound = false;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Registered with the backup manager, not with the Context; null means not registered, and
	 * callers check this before registering.
	 */
	private BroadcastReceiver mReceiver;
	/**
	 * Progress window opened from mListener, guarded by the activity lock, and dismissed when a
	 * sync finishes or a stored result is handled.
	 */
	private ProgressWindow mProgress = null;
    /**
     * Set by onResume when the service is not yet connected, so that onServiceConnected runs the
     * resume-dialog step that onResume skipped.
     */
    private boolean mPendingResumeSyncDialog = false;
    /**
     * The shift confirmation currently on screen, kept so that onPause can dismiss it.
     */
    private ConfirmWindow mConfirmWindow = null;

	/**
	 * Last sync time seen, in milliseconds; -1 means none yet. onResume compares it with the
	 * service's date to decide whether to rebuild the layout.
	 */
	private long mLastSyncDate = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden whenever this window opens.
		getWindow().setSoftInputMode(
		        LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/*
		 * インスタンスの復元
		 */
        if ( savedInstanceState != null ) {
            // A saved false stops the init-settings redirect below from running again on
            // recreation.
            mFirstTime = savedInstanceState.getBoolean(STATE_FIRST_TIME, mFirstTime);
        }
        
		/*
		 * 初期設定起動指定の検査
		 */
		Intent intent = getIntent();
		// Both conditions are needed: for example, the extra set to true with a restored
		// mFirstTime of false gives false, and the normal path runs.
		boolean initSettings = (intent.getBooleanExtra("init_settings", false) && mFirstTime);
		if ( initSettings ) {
			Handler handler = new Handler();
			// Posted rather than run inline, so the start and finish happen after onCreate
			// returns.
			handler.post(new Runnable()
			{

				public void run()
				{
					mMoveInit  = true;
					
					/*
					 *  初期設定起動
					 */
					
					Intent i = new Intent(TerminalMain.this, InitStartSetting.class);
					// CLEAR_TOP closes any activities above an existing InitStartSetting in the
					// task instead of stacking a new copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(i);
					finish();
				}
			});
			
		} else {
            // When opened from a backup progress tap, the sync dialog is shown at once, before the
            // service connects.
            boolean bProgress = intent.getBooleanExtra("extra_key_backup_progress_tap", false);
            if (bProgress) {
                CommonDialog.showSyncDialog();
            }
            
			/*
			 * サービスのインスタンスを取得する
			 */
			Intent i = new Intent(this, MyPocketService.class);
			// The layout is not built here because setLayout reads state from mService, which
			// exists only after onServiceConnected.
			mBound = bindService(i, mServiceConnection, BIND_AUTO_CREATE);
		}
	}

	@Override
    protected void onDestroy()
    {
	    DebugUtil.LOG.v(TAG, "onDestroy()");
        // The receiver was registered on the backup manager, so it is removed there before the
        // service is unbound below.
        if ( mReceiver != null ) {
            mService.getBackupManager().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
	    
        /* サービスのインスタンスを破棄する */
        if ( mBound ) {
            // This runs only when the service was bound; the init-settings path never binds.
            unbindService(mServiceConnection);
            mBound = false;
        }
        
        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {

        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Casting the binder to the service's own binder type gives direct access to the
            // service object.
            mService = ((MyPocketService.MyPocketBinder) service).getService();
            boolean bResume = false;
            
            /* 結果の表示を確認して中断中のバックアップがある場合 */
            if (CommonUtils.getSyncExecuting(getApplicationContext()) && 
                    mService.getBackupManager().checkSync() == 8193) {
                bResume = true;
            }
            
            /* 中断中のバックアップが存在する時、バックアップ継続用の設定を外す */
            if (bResume) {
                // Clears the executing flag so the same interrupted backup is not detected on the
                // next connection.
                CommonUtils.setSyncExecuting(getApplicationContext(), false);
            }
            
            if (bResume && mFirstTime)
            {
                /*
                 *  バックアップの再開はしない（処理を終了しない）
                 */
            }

            mFirstTime = false;
            
            // The layout is built here because this is the first point at which mService is
            // available.
            setLayout();
            
            updateSyncDate();

            // Locks on the activity, as onResume does, so the pending-flag check and dialog
            // handling do not interleave with it or with the progress listener.
            synchronized (TerminalMain.this) {
				boolean flg = false;
                if (mPendingResumeSyncDialog) {
					// Runs only when onResume came first; the result of resumeSyncDlg decides
					// whether the shift prompt below is skipped.
					flg = resumeSyncDlg();
					if (mReceiver == null) {
	                    registerReceiver();
	                }
                }

				DebugUtil.LOG.d(TAG, "onServiceConnected => mPendingResumeSyncDialog=%s flg=%s",
						String.valueOf(mPendingResumeSyncDialog), String.valueOf(flg));
                // For example, a pending resume whose dialog step returned true suppresses the
                // prompt; with flg false, the prompt is shown unless the address book is already
                // shifted.
                if (!flg &&
					!mService.getBackupManager().isShiftAddressBook()) {
					showShiftConfirmDialog();
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called instead of a restart; it swaps to the layout for the new orientation and refills
        // the date and result views.
        super.onConfigurationChanged(newConfig);
        DebugUtil.LOG.v(TAG, "onConfigurationChanged()");
        setLayout();
        updateSyncDate();
    }

	/**
	 * Inflates the layout for the current orientation and attaches every click handler again,
	 * since setContentView replaces the views. mService must be non-null because the result state
	 * is read from it.
	 */
	private void setLayout()
	{
		Configuration config = getResources().getConfiguration();
		int iOrientation = config.orientation;

		switch (iOrientation)
		{
		case Configuration.ORIENTATION_PORTRAIT:
			// The two-argument setContentView belongs to RootActivity and also takes the header
			// container id.
			setContentView(R.layout.terminal_main,R.id.framelayout_header);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			setContentView(R.layout.terminal_main_land,R.id.framelayout_header);
			break;
		}
		
		LinearLayout uploadTop = (LinearLayout) findViewById(R.id.linearlayout_uploadtop_choice);
		uploadTop.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
                Intent intent = new Intent(TerminalMain.this, UploadTop.class);
                startActivity(intent);
            }
			
		});

		LinearLayout downloadFileList = (LinearLayout) findViewById(R.id.linearlayout_uploadtop_create);
		downloadFileList.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				Intent intent;

				intent = new Intent(TerminalMain.this, DownloadFileList.class);
				startActivity(intent);
			}
		});
		
        TextView resultLinkButton = (TextView)findViewById(R.id.addressbook_textView_result_link);
        // The result link is shown and focusable for any result state except 12289; for 12289 it
        // is hidden and taken out of the focus order.
        if (mService.getBackupManager().getSyncResultState() != 12289) {
            /* URLを表示する */
            resultLinkButton.setText(CommonUtils.urlSpannedString(getString(R.string.addressbook_LNK01), ""));
            resultLinkButton.setOnClickListener(new OnClickListener() {
                
                public void onClick(View v) {
                    Intent i = new Intent(TerminalMain.this, SyncResult.class);
                    startActivity(i);
                }
            });
            resultLinkButton.setVisibility(View.VISIBLE);
            resultLinkButton.setFocusable(true);
        } else {
            resultLinkButton.setVisibility(View.GONE);
            resultLinkButton.setFocusable(false);
        }

        Button syncButton = (Button) findViewById(R.id.addressbook_button_sync);
        syncButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
				// Backup settings are read per user on each tap, so changes made in settings apply
				// without recreating this screen.
				SharedPreferences sp = CommonUtils.getSharedPreferences(TerminalMain.this, CommonUtils.getUserId());
				boolean backupAdddress = sp.getBoolean("backup_setting_address", false);
				boolean backupFile = sp.getBoolean("backup_setting_file", false);
				boolean backupSelect = sp.getBoolean("backup_select", false);
				// Only when no backup target is enabled and checkSync() returns 8193 is the user
				// sent toward settings; any other combination starts a sync.
				if (!backupAdddress && !backupFile && !backupSelect &&
                    mService.getBackupManager().checkSync() == 8193)
				{
					ConfirmWindow cw = new ConfirmWindow(TerminalMain.this, getString(R.string.D27));
					cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
						public void confirm(Boolean result) {
							if (result) {
								Intent intent = new Intent();
								intent.setClass(TerminalMain.this, SettingsMain.class);
								// CLEAR_TOP reuses SettingsMain if it is already in the task and
								// drops the screens above it.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					});
					cw.show();
				} else {
					/*
					 * 同期開始　＆　Sync途中画面の表示
					 */
					CommonDialog.startSync(mService, 8195);
					// Once the sync has been started with 8195, the in-progress dialog is shown.
					CommonDialog.showSyncDialog();
				}
			}
        });
	}

	/**
	 * Fills the date and result views from the backup manager and does nothing without a service.
	 * With state 12289 or a date of -1, it shows the placeholder date and an empty result;
	 * otherwise 12290 gives black success text and any other state gives red failure text.
	 */
	private void updateSyncDate()
	{
        if ( mService != null ) {
            TextView dateView = (TextView)findViewById(R.id.addressbook_textView_date);
            TextView resultView = (TextView)findViewById(R.id.addressbook_textView_result);
    
            String dateStr = getString(R.string.addressbook_R01);
            String resStr = "";
    
            /*
             *  前回バックアップ日付を表示
             */
            if (mService.getBackupManager().getSyncResultState() != 12289) {
                /* 前回同期日付け */
                long milliTimes = mService.getBackupManager().getSyncDate();
                if ( milliTimes > -1L ) {
                    /*
                     * 同期日付けが更新された場合、記録する
                     */
                    if (mLastSyncDate != milliTimes) {
                        // Recording the date here stops onResume from rebuilding the layout for a
                        // date that is already displayed.
                        mLastSyncDate = milliTimes;
                    }
                
                    // Uses the device's default time zone, so the displayed date follows the
                    // device setting.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(milliTimes);
                    dateStr = CommonUtils.createDateString(getString(R.string.addressbook_R02), cal);
    
                    if (mService.getBackupManager().getSyncResultState() == 12290) {
                        
                        /* 正常終了状態表示 */
                        resStr = getString(R.string.addressbook_R03);
                        resultView.setTextColor(Color.BLACK);
                    } else {
                        /* 異常終了状態表示 */
                        resStr =getString(R.string.addressbook_R04);
                        resultView.setTextColor(Color.RED);
                    }
                }
            }
            
            dateView.setText(dateStr);
            resultView.setText(resStr);
        }
	}

	/**
	 * Returns without a dialog unless the backup manager reports the address book as connected and
	 * the per-user address backup setting is on.
	 */
	private void showShiftConfirmDialog() {
		boolean conn = mService.getBackupManager().isConnectedAddressBook();
		boolean backupAdddress = CommonUtils.getSharedPreferences(TerminalMain.this, CommonUtils.getUserId())
				.getBoolean("backup_setting_address", false);
		if (!conn || !backupAdddress) {
			return;
		}
        ConfirmWindow cw = new ConfirmWindow(this, getString(R.string.addressbook_C03));
        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
            public void confirm(final Boolean result) {
                // Posted to the UI handler, so the date refresh and the optional sync start run on
                // the UI thread after the callback returns.
                mHandler.post(new Runnable(){
                    public void run() {
                        updateSyncDate();
                        if (result) {
                            CommonDialog.startSync(mService, 8195);
                        }
                    }
                });
            }
        });
        cw.show();
		// Overwritten on each call, so only the latest dialog is dismissed by onPause.
		mConfirmWindow = cw;
	}

	@Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed on every pause; onResume may show a new one if the shift is still
        // pending.
        if (mConfirmWindow != null) {
            mConfirmWindow.dismiss();
            mConfirmWindow = null;
        }
        DebugUtil.LOG.v(TAG, "onPause()");
    }

	@Override
    protected void onResume() {
        super.onResume();
        
		// Same lock as onServiceConnected, which reads the pending flag set in the else branch.
		synchronized (this) {
            if ( mService != null ) {
				// Same rule as in onServiceConnected: the shift prompt appears only when
				// resumeSyncDlg returns false and the address book is not yet shifted.
				if (!resumeSyncDlg() &&
					!mService.getBackupManager().isShiftAddressBook()) {
					showShiftConfirmDialog();
				}

                /* 同期日付けが変わった場合はレイアウトを更新する */
                long milliTimes = mService.getBackupManager().getSyncDate();
                
                // Rebuilds only for a real date that differs from the last one seen; for example,
                // a last value of 1000 and a service value of 2000 cause a rebuild, while equal
                // values keep the current views.
                if ( milliTimes > -1L && mLastSyncDate != milliTimes ) {
                    DebugUtil.LOG.v(TAG, "onResume() - update layout");
                    mLastSyncDate = milliTimes;
                    
                    setLayout();
                    updateSyncDate();
                }

                /* レシーバーを登録する */
				if ( mReceiver == null ) {
                    // The null check prevents a second registration across resumes, because the
                    // receiver is only removed in onDestroy.
                    registerReceiver();
                }
            } else {
                // With no service yet, the work is deferred to onServiceConnected, which checks
                // this flag.
                mPendingResumeSyncDialog = true;
                DebugUtil.LOG.v(TAG, "onResume => mPendingResumeSyncDialog=true");
            }
		}
        
		DebugUtil.LOG.v(TAG, "onResume()");
    }
	
	/**
	 * Listens for sync start, finish and progress broadcasts through the backup manager; mService
	 * must be non-null when this is called.
	 */
	private void registerReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CommonConstants.BC_SYNC_START);
        filter.addAction(CommonConstants.BC_SYNC_FINISH);
        filter.addAction(CommonConstants.BC_SYNC_PROGRESS);
        
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Broadcasts that arrive while disconnected are dropped; the rest are posted so
                // that the UI work runs on the UI thread.
                if (mService != null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            String action = intent.getAction();

                            /*
                             * バックアップ終了後にレイアウトを更新する
                             */
                            if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
                                // On finish, the layout is rebuilt only when the sender sets this
                                // extra.
                                boolean bUpdateLayout = intent.getBooleanExtra("param_update_layout", false);
                                if (bUpdateLayout) {
                                    setLayout();
                                    updateSyncDate();
                                }
                            }

							// Every action goes to the shared handler, with mListener as the click
							// callback that may open the progress window.
							CommonDialog.syncReceiver(intent, TerminalMain.this, mService, mListener);
							
                            if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
                                synchronized (TerminalMain.this) {
                                    // Removed under the activity lock, the same lock mListener
                                    // holds when it creates the window.
                                    if (mProgress != null ) {
                                        mProgress.dismiss();
                                        mProgress = null;
                                    }
                                }

                                CommonDialog.resumeSyncErrorHandle(TerminalMain.this);
                                // Clearing the stored result stops resumeSyncDlg from handling it
                                // again on the next resume.
                                mService.getBackupManager().clearLastSyncResult();
                            }
                        }
                    });
                }
            }
        };
        mService.getBackupManager().registerReceiver(mReceiver, filter);
    }
	
	/**
	 * Opens at most one progress window: one is created only when none exists and checkSync() does
	 * not return 8193.
	 */
	private DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		/*
		 * 同期時のProgress表示
		 */
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    synchronized(TerminalMain.this) {
		        if (mProgress == null) {
		            if (mService.getBackupManager().checkSync() != 8193) {
		                mProgress = new ProgressWindow(TerminalMain.this);
		                mProgress.show();
		            } else {
		                DebugUtil.LOG.d(TAG, "PROGRESS NONE");
		            }
		        }
		    }
		}
	};
	
    /**
     * If the backup manager kept a last result, this closes any progress window, passes the result
     * to the error handler, clears it and returns true. Otherwise it hands the last progress
     * intent to CommonDialog.resumeSyncDialog and returns that call's value. Callers skip the
     * shift prompt when it returns true. mService must be non-null.
     */
    private boolean resumeSyncDlg() {
		// 前回の同期結果があれば、その結果を処理して終わる
		boolean flg = true;
		Result result = mService.getBackupManager().getLastSyncResult();
		if (result != null) {
			if (mProgress != null ) {
				mProgress.dismiss();
				mProgress = null;
			}
			CommonDialog.resumeSyncErrorHandle(TerminalMain.this, result);
			mService.getBackupManager().clearLastSyncResult();
		}
		else {
			Intent lastIntent = mService.getBackupManager().getLastProgressIntent();
			
            flg = CommonDialog.resumeSyncDialog(TerminalMain.this, lastIntent, mService, mListener);
		}
        return flg;
    }
}
