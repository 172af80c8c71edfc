/*
 * Coordinates address book and file backups for the signed-in user inside MyPocketService: it
 * answers address book requests synchronously, runs complete sync passes and reacts to broadcasts.
 * A sync request from the scheduler, a manual call or the debounced contacts observer reaches
 * sync(). sync() settles contention with any running pass through mSyncProcState, builds the
 * process list and lets startSync() run each process, parking on mNWLock while no usable network
 * exists. Progress and errors come back through mProcessListener into counters and ResultRecorder
 * instances, and finish broadcasts return through onReceive to update the notification and the
 * cached last result. setService must be called before onCreate, since nearly every helper reaches
 * the Android context through mService.
 */
package jp.co.ralsanor.mypocket.backup.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.address.AddressBackupProcess;
import jp.co.ralsanor.mypocket.backup.service.address.AddressManager;
import jp.co.ralsanor.mypocket.backup.service.data.SyncError;
import jp.co.ralsanor.mypocket.backup.service.file.FileBackupEntity;
import jp.co.ralsanor.mypocket.backup.service.file.FileBackupProcess;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.IManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BackupManager implements IManager {
	private static final String TAG = "BackupManager";
	
	/**
	 * Outcomes computed by handleCheckResultError: nothing to do, an error that keeps the session,
	 * or an error after which it logged the user out.
	 */
	private static final int CHECK_OK = 0;
	private static final int CHECK_ERROR = 1;
	private static final int CHECK_LOGOUT = 2;
	
	/**
	 * Durations in milliseconds. The month is a flat 30 days and needs the long literal because 30
	 * days of milliseconds (2,592,000,000) exceed the int range, while a week (604,800,000) still
	 * fits.
	 */
	private static final long TIME_HOUR_MILLIS = 60 * 60 * 1000; // 1[時間]
	private static final long TIME_DAY_MILLIS = 24 * 60 * 60 * 1000; // 1[日]
	private static final long TIME_WEEK_MILLIS = 7 * 24 * 60 * 60 * 1000; // 1[週間]
	private static final long TIME_MONTH_MILLIS = 30L * 24 * 60 * 60 * 1000; // 1[月]
	private static final long TIME_TEN_SECONDS_MILLIS = 10 * 1000; // 10[秒]
	
	private TelephonyManager mTelMng = null;
	
	/**
	 * Processes of the one-shot address book calls, guarded by synchronizing on the list itself
	 * and cancelled by cancelProcess().
	 */
	private LinkedList<BackupProcess> mProcessList = new LinkedList<BackupProcess>();
	/**
	 * Processes of sync passes. It can hold processes from two overlapping passes while one is
	 * being preempted, and cancelSyncProcess walks it under its own lock.
	 */
	private LinkedList<BackupProcess> mSyncProcessList = new LinkedList<BackupProcess>();
	private ResultRecorder mAddressResultRecorder = null;
	private ResultRecorder mFileResultRecorder = null;
	/**
	 * Kind of the current sync pass: 8193 is idle, and the other values are the request types
	 * given to sync(), whose logs label them schedule (8194), manual (8195) and realtime (8196).
	 */
	private int mSyncProcState = 8193;
	private MyPocketNotification mNotification = null;
	private Handler mHandler = null;
	private ContactObserver mObserver = null;
	private MyPocketScheduler mScheduler = null;
	private Result mSyncResult = null;
	/**
	 * Monitor on which startSync waits for a usable network; notifySyncProcess wakes it.
	 */
	private Object mNWLock = new Object();
	/**
	 * mSyncLock serialises the admission phase of sync(); mSyncNotifyLock is the handshake a
	 * preempting pass waits on until the preempted realtime pass reports its forced cancel.
	 */
	private Object mSyncLock = new Object();
	private Object mSyncNotifyLock = new Object();
	/**
	 * Last progress broadcast, kept for getLastProgressIntent, plus the last real counts, which
	 * are reused while a phase only waits for the network.
	 */
	private Intent mLastProgressIntent = null;
	private int mLastProgressCurrent = 0;
	private int mLastProgressAll = 1;
	private MyPocketService mService = null;
	/**
	 * Set when a schedule request arrives during a schedule or manual pass; sync() then requests
	 * another schedule pass once the current one ends.
	 */
	private boolean mContinueBackup = false;
	/**
	 * Last whole percentage shown; -1 ensures the first progress broadcast of a pass differs from
	 * it.
	 */
	private int mLastProgress = -1;
	/**
	 * Extra receivers that onReceive passes each handled broadcast to when their filter matches
	 * the action; guarded by this object's monitor.
	 */
	private final Map<BroadcastReceiver, IntentFilter> mBroadcastReceiverMap = new HashMap<BroadcastReceiver, IntentFilter>();
	/**
	 * Serialises the worker threads that onReceive starts, so broadcasts are handled one at a
	 * time.
	 */
	private final Object mReceiveLock = new Object();
	
	
	/**
	 * Stores the latest telephony service state from the phone listener; the network checks read
	 * it through the synchronized getter to decide whether to probe the server.
	 */
	private synchronized void setServiceState(ServiceState serviceState) {
		mServiceState = serviceState;
		// Log用
		if (mServiceState != null) {
			DebugUtil.LOG.d(TAG, "serviceState=%d", serviceState.getState());
		}
	}
	
	private synchronized ServiceState getServiceState() {
		return mServiceState;
	}
	
    private ServiceState mServiceState = null;
    
    /**
     * Keeps mServiceState current once onCreate registers it for service state changes. Until the
     * first callback the state stays null, which the network checks treat as powered off.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onServiceStateChanged(ServiceState serviceState) {
    		setServiceState(serviceState);
    		super.onServiceStateChanged(serviceState);
    	}
    };
    
	/**
	 * Sets up per-service state, and the null guards let a repeated call keep existing objects.
	 * The handler is created first because the observer and the sync processes post through it.
	 * The scheduler must exist before the login check because updateSyncSchedule clears it.
	 */
	@Override
	public synchronized void onCreate() {
		mHandler = new Handler();
		mNotification = new MyPocketNotification();
		mNotification.clear(mService);
		
		if (mScheduler == null) {
			// 自動更新用スケジューラ作成.
			mScheduler = new MyPocketScheduler(getApplicationContext());
		}
		
		// ログイン中チェック
		SessionManager.getInstance().loadLoginInfo(mService);
		// With a stored login, the user id is published, a login broadcast is sent and the
		// automatic schedule is armed at once.
		if (SessionManager.getInstance().isLogIn()) {
			CommonUtils.setUserId(SessionManager.getInstance().getUserId());
			Intent intent = new Intent(MyPocketService.BC_LOGIN);
			sendBroadcast(intent);
			updateSyncSchedule();			
		}
		
		if (mTelMng == null) {
			mTelMng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mTelMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		}

		if (mAddressResultRecorder == null) {
			mAddressResultRecorder = new ResultRecorder(getApplicationContext(), BackupType.ADDRESSBOOK);
		}
		
		if (mFileResultRecorder == null) {
			mFileResultRecorder = new ResultRecorder(getApplicationContext(), BackupType.FILE);
		}
		
		// Only the contacts URI itself is watched, without descendants; ContactObserver turns a
		// burst of changes into one realtime sync request.
		if (mObserver == null) {
			// 連絡先更新プロセス作成.
			mObserver = new ContactObserver(mHandler);
			// 連絡先の監視
			getContentResolver().registerContentObserver(
					ContactsContract.Contacts.CONTENT_URI,
					false, 
					mObserver);			
		}
	}
	
	/**
	 * Releases the phone listener, the observer and the scheduler; the observer and scheduler are
	 * nulled so a later onCreate recreates them.
	 */
	@Override
	public synchronized void onDestroy() {
		if (mTelMng != null) {
			mTelMng.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		
		if (mObserver != null) {
			// 連絡先更新プロセス削除
			getContentResolver().unregisterContentObserver(mObserver);
			mObserver = null;
		}
		
		if (mScheduler != null) {
			// 自動更新用スケジューラ停止.
			mScheduler.clear();
			mScheduler = null;
		}
	}
	
	@Override
	public void setService(MyPocketService service) {
		mService = service;
	}
	
	/**
	 * The address book operations below all delegate to executeAddressProcess, which runs on the
	 * calling thread and returns null if the process throws; the map carries the arguments in
	 * insertion order.
	 */
	public Result createAddressBook(String name) {
		DebugUtil.LOG.d(TAG, "createAddressBook: name=%s", name);
		LinkedHashMap<String, String> argsMap = new LinkedHashMap<String, String>();
		argsMap.put("addr_or_file_name", name);
		
		return executeAddressProcess(AddressBackupProcess.PROC_CREATE_ADDR_BOOK, argsMap);
	}

	public Result changeAddressBook(String id, String name) {
		LinkedHashMap<String, String> argsMap = new LinkedHashMap<String, String>();
		argsMap.put("addr_id", id);
		argsMap.put("addr_or_file_name", name);
		
		return executeAddressProcess(AddressBackupProcess.PROC_CHANGE_ADDR_BOOK, argsMap);
	}

	/**
	 * Clears the notification and cancels every running address call and sync process before
	 * forgetting the connected address book id.
	 */
	public void resetAddressBook() {
		mNotification.clear(getApplicationContext());
		cancelProcess();
		AddressManager.getInstance().resetAddressId(getApplicationContext());
	}

	public Result getAddressBookName() {
		return executeAddressProcess(AddressBackupProcess.PROC_GET_ADDR_BOOK_NAME, null);
	}
	
	/**
	 * An empty stored id means no address book is connected.
	 */
	public boolean isConnectedAddressBook() {
		String id = AddressManager.getInstance().getAddressId(getApplicationContext());
		
		return (id.length() > 0);
	}
	
	public String getConnectedAddressBook() {
		String id = AddressManager.getInstance().getAddressId(getApplicationContext());
		
		return id;		
	}
	
	/**
	 * Runs one complete sync pass on the calling thread and blocks until it ends. Admission
	 * happens under mSyncLock while a pass runs. A schedule request (8194) during a schedule or
	 * manual pass only sets mContinueBackup, and a manual request (8195) during those is dropped.
	 * A realtime request (8196) is dropped whenever anything runs, and a schedule or manual
	 * request preempts a running realtime pass.
	 */
	public void sync(int type) {
		final List<BackupProcess> registered = new ArrayList<BackupProcess>();
		synchronized (mSyncLock) {
			DebugUtil.LOG.d(TAG, "sync: start %s", String.valueOf(type));
			boolean wait = false;
			
			// 実行中のバックアップがある場合
			if (mSyncProcState != 8193) {
				if (type == 8194) {
					if (mSyncProcState == 8194) {
						mContinueBackup = true;
						return;
					} else if (mSyncProcState == 8195) {
						DebugUtil.LOG.d(TAG, "sync: type=SYNC_PROC_SCHEDULE cur=%s => NO SYNC", String.valueOf(mSyncProcState));
						mContinueBackup = true;
						return;
					} else if (mSyncProcState == 8196) {
						wait = true;
						DebugUtil.LOG.d(TAG, "sync: type=SYNC_PROC_SCHEDULE cur=SYNC_PROC_REALTIME => CANCEL REALTIME");
					}
				} else if (type == 8195) {
					if (mSyncProcState == 8194
							|| mSyncProcState == 8195) {
						DebugUtil.LOG.d(TAG, "sync: type=SYNC_PROC_MANUAL cur=%s => NO SYNC", String.valueOf(mSyncProcState));
						return;
					} else if (mSyncProcState == 8196) {
						wait = true;
						DebugUtil.LOG.d(TAG, "sync: type=SYNC_PROC_MANUAL cur=SYNC_PROC_REALTIME => CANCEL REALTIME");
					}
				} else if (type == 8196) {
					if (mSyncProcState == 8194
							|| mSyncProcState == 8195
							|| mSyncProcState == 8196) {
						DebugUtil.LOG.d(TAG, "sync: type=SYNC_PROC_REALTIME cur=%s => NO SYNC", String.valueOf(mSyncProcState));
						return;
					}
				} else {
					DebugUtil.LOG.d(TAG, "sync: type=<????> cur=%s => NO SYNC", String.valueOf(mSyncProcState));
					return;
				}
			}
			
			// The new kind is recorded before waiting, so a preempted realtime pass that returns
			// on its forced cancel leaves this value in place.
			mSyncProcState = type; 
			
			// realtimeキャンセルするまで待機
			if (wait) {
				// Preemption force-cancels the realtime processes, then waits up to ten seconds
				// for that pass to report its forced cancel through notifySyncWaitProcess.
				// mSyncLock stays held meanwhile, which blocks other requests but not the
				// preempted pass, whose remaining steps do not take it. After the timeout the new
				// pass goes on regardless.
				cancelSyncProcess(false, true);
				synchronized (mSyncNotifyLock) {
					DebugUtil.LOG.d(TAG, "sync: start mSyncLock.wait()");
					try {
						mSyncNotifyLock.wait(TIME_TEN_SECONDS_MILLIS);
					} catch (InterruptedException e) {
						DebugUtil.LOG.e(e, TAG, "Interrupted: mSyncLock");
					}
					DebugUtil.LOG.d(TAG, "sync: finish mSyncLock.wait()");
				}
			}
			
			// バックアップ開始Broadcast送信.
			if (mSyncProcState != 8196) {
				// Realtime passes send no start broadcast; they only clear any old notification.
				CommonUtils.sendSyncStartBroadcast(getApplicationContext());
			} else {
				mNotification.clear(getApplicationContext());
			}
			
			// Persisted executing flag, cleared at the end of the pass; resetSync treats a flag
			// still set while idle as an interrupted pass.
			CommonUtils.setSyncExecuting(getApplicationContext(), true);
			
			CommonUtils.clearProcCounts(getApplicationContext(), BackupType.ADDRESSBOOK, true);
			CommonUtils.clearProcCounts(getApplicationContext(), BackupType.FILE, true);
			
			// マイポケットへの新しい保存処理を開始したときの最終更新日を記録
			CommonUtils.updateNewLastStartDate(getApplicationContext(), true);
			
			// Drops the cached result, so getLastSyncResult returns null until this pass's finish
			// broadcast has been handled.
			clearLastSyncResult();
			
			SharedPreferences sp = CommonUtils.getSharedPreferences(mService, CommonUtils.getUserId());
			
			// 連絡先の保存準備
			AddressManager mng = AddressManager.getInstance();
			String id = mng.getAddressId(getApplicationContext());
			// The address process runs only when address backup is enabled and an address book is
			// connected. It is added first, so it runs before the file process.
			if (sp.getBoolean("backup_setting_address", false) && id.length() != 0) {
				LinkedHashMap<String, String> argsMap = new LinkedHashMap<String, String>();
				argsMap.put("param_proc_type", String.valueOf(type));
				AddressBackupProcess process = new AddressBackupProcess(mService, AddressBackupProcess.PROC_SYNC, argsMap, mProcessListener);
				registSyncProcess(process);
				registered.add(process);
				process.setHandler(mHandler);
			}
			
			// 写真や動画の保存準備.
			if (mSyncProcState != 8196) {
				List<FileBackupEntity> fileBackupList = new ArrayList<FileBackupEntity>();
				
				boolean galleryBackup = sp.getBoolean("backup_setting_file", false);
				File fileRootDir = Environment.getExternalStorageDirectory();
				File fileBackupDir = null;
				String fileUploadPath = null;
				String fileUploadGroupId = null;
				// A selected folder becomes a flat list of its own path and everything beneath it,
				// with its parent as root; selecting /sdcard/DCIM, for example, makes /sdcard the
				// root and the folder itself the backup directory.
				if (sp.getBoolean("backup_select", false)) {
					String path = sp.getString("backup_select_folder_name", null);
					if (path != null) {
						File f = new File(path);
						List<String> fileList = new ArrayList<String>();
						
						createAllFileList(fileList, f);
						
						fileRootDir = f.getParentFile();
						fileBackupList.add(new FileBackupEntity(fileList, fileRootDir));
						fileBackupDir = f;
					}
				}
				
				// 更新先の選択.
				if (sp.getBoolean("backup_upload_folder_select", false)) {
					fileUploadPath = sp.getString("backup_upload_folder_name", null);
					fileUploadGroupId = sp.getString("backup_upload_folder_group_id", null);
				}
				
				// galleryバックアップ有効もしくは選択したバックアップ対象ディレクトリが存在
				if (galleryBackup || fileBackupList.size() != 0) {
					FileBackupProcess process = new FileBackupProcess(
							mService, mProcessListener, 
							galleryBackup, fileBackupList, fileRootDir, fileBackupDir,
							fileUploadPath, fileUploadGroupId);
					process.setHandler(mHandler);
					registered.add(process);
					registSyncProcess(process);					
				}
			}
		}
		
		// Processes run outside mSyncLock, so cancels and preempting requests can get in
		// meanwhile; in every case this run's processes leave mSyncProcessList afterwards.
		Result[] results;
		try {
			results = startSync(registered);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			return;
		} finally {
			unregistSyncProcess(registered);
		}
		
		// While scanning, lastError keeps the last result whose status is not success (1),
		// resultMap keeps one result per backup type, and status 11 marks a forced cancel.
		boolean isForceCanceled = false;
		Result lastError = null;
		
		Map<BackupType, Result> resultMap = new HashMap<BackupType, Result>();
		
		for (int i = 0; i < results.length; i++) {
			if (results[i] != null) {
				if (results[i].getStatus() != 1) {
					lastError = results[i];
				}
				resultMap.put(results[i].getBackupType(), results[i]);
				
				if (results[i].getStatus() == 11) {
					isForceCanceled = true;
				}
			}
		}
		
		// A force-cancelled pass was preempted. It wakes the waiting sync() and returns without
		// touching the state, counters or broadcasts, which now belong to the new pass.
		if (isForceCanceled) {
			notifySyncWaitProcess();
			return;
		}
		
		// 旧エラー詳細情報を消去
		mAddressResultRecorder.clearOldErrDetail();
		mFileResultRecorder.clearOldErrDetail();
		// マイポケットへの新しい保存処理を終了したときの最終更新日を記録
		CommonUtils.updateNewLastStartDate(getApplicationContext(), false);
		// 新しい保存処理のカウントを記録
		CommonUtils.updateNewProcCounts(getApplicationContext(), BackupType.ADDRESSBOOK);
		CommonUtils.updateNewProcCounts(getApplicationContext(), BackupType.FILE);
		
		CommonUtils.updateLastModified(getApplicationContext());
		
		// The per-platform error counts read here decide overall success, which in sync() also
		// requires the user to still be logged in.
		int addressDeviceError = CommonUtils.getProcCount(
				getApplicationContext(), 
				BackupType.ADDRESSBOOK, 
				CommonConstants.PLATFORM_DEVICE, 
				CommonConstants.PROC_ERROR, true);
		int addressMypocketError = CommonUtils.getProcCount(
				getApplicationContext(), 
				BackupType.ADDRESSBOOK, 
				CommonConstants.PLATFORM_MYPOCKET, 
				CommonConstants.PROC_ERROR, true);
		
		int fileDeviceError = CommonUtils.getProcCount(
				getApplicationContext(), 
				BackupType.FILE, 
				CommonConstants.PLATFORM_DEVICE, 
				CommonConstants.PROC_ERROR, true);
		int fileMypocketError = CommonUtils.getProcCount(
				getApplicationContext(), 
				BackupType.FILE, 
				CommonConstants.PLATFORM_MYPOCKET, 
				CommonConstants.PROC_ERROR, true);
		
		boolean isSuccess;
		if (addressDeviceError == 0 && addressMypocketError == 0 &&
				fileDeviceError == 0 && fileMypocketError == 0 &&
				mService.isLogIn()) {
			isSuccess = true;
		} else {
			isSuccess = false;
		}
		
		CommonUtils.setLastResult(getApplicationContext(), isSuccess);
		
		CommonUtils.setSyncExecuting(getApplicationContext(), false);
		
		// それぞれ復数設定をした場合は先に実行したほうのみを表示する
		Result result = lastError;
		if (addressDeviceError != 0 || addressMypocketError != 0) {
			result = resultMap.get(BackupType.ADDRESSBOOK);
		} else if (fileDeviceError != 0 || fileMypocketError != 0) {
			result = resultMap.get(BackupType.FILE);
		}
		
		// Failures and every non-realtime pass send a finish broadcast with full result details,
		// falling back to plain success (status 1) when no result was kept. A successful realtime
		// pass sends the bare finish broadcast instead, which the receiver skips when it carries
		// no result status.
		if (!isSuccess || mSyncProcState != 8196) {
			if (result == null) {
				result = new Result();
				result.setStatus(1);
			}
			
			CommonUtils.sendSyncFinishBroadcast(
					getApplicationContext(), 
					result.getStatus(),
					result.getNetworkStatus(),
					result.getErrorCode(),
					result.getErrorMessage(),
					result.getHttpStatusCode());
		} else if (mSyncProcState == 8196) {
			// バックアップ完了Broadcast送信.
			CommonUtils.sendSyncFinishBroadcast(getApplicationContext());
		}
		
		// バックアップ保存状態を初期化.
		mSyncProcState = 8193;
		
		// A schedule request deferred during this pass is replayed as a fresh broadcast on the
		// handler, so it goes through onReceive and starts in a new task instead of recursing
		// here.
		if (mContinueBackup) {
			mContinueBackup = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction(CommonConstants.BC_REQUEST_SYNC);
					intent.putExtra("param_proc_type", 8194);
					sendBroadcast(intent);
				}
			});
		}
	}

	/**
	 * Depth-first listing that adds the given path first, then recurses into visible children that
	 * are directories or non-empty files. The start path is added even if hidden or empty,
	 * directories appear in the list too, and a null listing ends that branch. A folder A holding
	 * x (5 bytes) and y (0 bytes), for example, gives [A, A/x].
	 */
	private void createAllFileList(List<String> result, File file) {
		result.add(file.getAbsolutePath());
		if (file.isDirectory()) {
			File[] files = file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return !pathname.isHidden() &&
							((pathname.isFile() &&
									pathname.length() > 0) || pathname.isDirectory());
				}
			});
			if (files == null) {
				return;
			}
			for (File f : files) {
				createAllFileList(result, f);
			}
		}
	}
	
	/**
	 * Plain cancel (neither http nor forced) of the current pass; it also wakes any network wait
	 * so that cancelled processes can finish.
	 */
	public void cancelSync() {
		cancelSyncProcess();
	}
	
	/**
	 * Address counts read with the flag false, where sync() writes with true, in the fixed order
	 * device add, delete, update, error, then the same four for MyPocket.
	 */
	public int[] getAddressSyncResult() {
		int[] l = {
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_ADD, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_DELETE, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_UPDATE, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_ERROR, false),
			
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ADD, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_DELETE, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_UPDATE, false),
			CommonUtils.getProcCount(mService, BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ERROR, false)
		};
		
		return l;
	}
	
	/**
	 * Only two file counts: MyPocket additions, then MyPocket errors.
	 */
	public int[] getFileSyncResult() {
		int[] l = {
			CommonUtils.getProcCount(mService, BackupType.FILE, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ADD, false),
			CommonUtils.getProcCount(mService, BackupType.FILE, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ERROR, false)
		};
		
		return l;
	}
	
	public List<SyncError> getFileSyncError() {
		return mFileResultRecorder.getErrDetailList();
	}

	public List<SyncError> getAddressSyncError() {
		return mAddressResultRecorder.getErrDetailList();
	}
	
	public long getSyncDate() {
		return CommonUtils.getLastModified(getApplicationContext());
	}
	
	/**
	 * Gives 12289 when no pass was ever recorded (last modified is -1), else 12290 for a
	 * successful last pass and 12291 for a failed one; the finish notification uses the same two
	 * values.
	 */
	public int getSyncResultState() {		
		int state;
		if (CommonUtils.getLastModified(getApplicationContext()) != -1) {
			if (CommonUtils.getLastResult(getApplicationContext())) {
				state = 12290;
			} else {
				state = 12291;
			}
		} else {
			state = 12289;
		}
		
		return state;
	}

	
	public Result setAddressBookName(String id, String name) {
		LinkedHashMap<String,String> argsMap = new LinkedHashMap<String, String>();
		argsMap.put("addr_id", id);
		argsMap.put("addr_or_file_name", name);
		
		return executeAddressProcess(AddressBackupProcess.PROC_SET_ADDR_BOOK_NAME, argsMap);
	}

	public Result deleteAddressBook(String id) {
		LinkedHashMap<String,String> argsMap = new LinkedHashMap<String, String>();
		argsMap.put("addr_id", id);
		
		return executeAddressProcess(AddressBackupProcess.PROC_DELETE_ADDR_BOOK, argsMap);
	}

	public Result getAddressBookList() {
		return executeAddressProcess(AddressBackupProcess.PROC_GET_ADDR_BOOK_LIST, null);
	}
	
	/**
	 * Clears and re-arms the automatic schedule from the user's backup time and timing preference.
	 * The time is parsed as hour:minute on today's date. Timing 2 uses that time, moved to
	 * tomorrow if already past; 3 adds seven days and 4 adds thirty days unconditionally; any
	 * other value leaves no schedule. For example, 03:30 read at 10:00 with timing 2 schedules
	 * tomorrow at 03:30.
	 */
	public void updateSyncSchedule() {
		DebugUtil.LOG.d(TAG, "updateSyncSchedule: start");
		
		// 既存のスケジュールをクリア
		mScheduler.clear();
		// 現在設定されているバックアップスケジュールを取得してスケジューラーの開始
		SharedPreferences pref = getSharedPreferences(mService.getLoginUserId(), 0);
		if (pref != null) {
			// ユーザが指定した時間
			String[] time = CommonUtils.getBackupTime(mService).split(":");
			int h = Integer.parseInt(time[0]);
			int m = Integer.parseInt(time[1]);
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, h); // 時
			calendar.set(Calendar.MINUTE, m); // 分
			calendar.set(Calendar.SECOND, 0); // 秒
			calendar.set(Calendar.MILLISECOND, 0); // ミリ秒
			long longdate = calendar.getTimeInMillis();
						
			int timing = Integer.parseInt(CommonUtils.getPreferenceSyncTiming(pref));
			
			DebugUtil.LOG.d(TAG, "updateSyncSchedule: timing=%d", timing);
			DebugUtil.LOG.d(TAG, "updateSyncSchedule: calendar=%s", calendar.getTime().toString());
			
			if (timing == 2) {
				Date now = new Date();
				// 既に時間切れの場合は明日からとする
				if (longdate < now.getTime()) {
					longdate += TIME_DAY_MILLIS;
				}
				
				DebugUtil.LOG.d(TAG, "updateSyncSchedule: HOUR date=%s", String.valueOf(longdate));
			}
			else if (timing == 3) {
				longdate += TIME_WEEK_MILLIS;
				DebugUtil.LOG.d(TAG, "updateSyncSchedule: DAY date=%s", String.valueOf(longdate));
			}
			else if (timing == 4) {
				longdate += TIME_MONTH_MILLIS;
				DebugUtil.LOG.d(TAG, "updateSyncSchedule: WEEK date=%s", String.valueOf(longdate));
			}
			else {
				return;
			}
			
			DebugUtil.LOG.i(TAG, "start(): start %s", new Date(longdate).toString());
			mScheduler.set(longdate);
			mScheduler.start();
			
			DebugUtil.LOG.d(TAG, "updateSyncSchedule: finish");
		}
	}
	
	/**
	 * Returns the current pass kind; 8193 means idle, which resetSync relies on.
	 */
	public int checkSync() {
		return mSyncProcState;
	}
	
	public boolean isShiftAddressBook() {
		AddressManager mng = AddressManager.getInstance();
		return mng.isShiftAddressBook(getApplicationContext());
	}
	
	/**
	 * Result rebuilt from the last finish broadcast that carried a status; it is null from the
	 * start of a new pass until that pass's result arrives.
	 */
	public synchronized Result getLastSyncResult() {
		DebugUtil.LOG.d(TAG, "getLastSyncResult: mSyncResult=(%s)", String.valueOf(mSyncResult != null));
		return mSyncResult;
	}

	public synchronized void clearLastSyncResult() {
		mSyncResult = null;
	}
	
	public Intent getLastProgressIntent() {
		return mLastProgressIntent;
	}
	
	/**
	 * Adds or replaces a forwarding receiver; a receiver registered twice keeps only its latest
	 * filter.
	 */
	public synchronized void registerReceiver(
			BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
		mBroadcastReceiverMap.put(broadcastReceiver, intentFilter);
	}

	public synchronized void unregisterReceiver(
			BroadcastReceiver broadcastReceiver) {
		mBroadcastReceiverMap.remove(broadcastReceiver);
	}
	
	/**
	 * Recovers from a pass that ended without finishing, where the persisted executing flag is set
	 * but no pass runs in memory. It records an error for the interrupted backup type, commits the
	 * counts, stores the last result and clears the flag. If the type is address but no address
	 * book is connected, or the type is neither, it returns with the flag still set.
	 */
	public void resetSync() {
		boolean connected = isConnectedAddressBook();
		boolean executing = CommonUtils.getSyncExecuting(getApplicationContext());
		boolean idle = (checkSync() == 8193);
		
		DebugUtil.LOG.d(TAG, "resetSync: (%s,%s,%s)", connected, executing, idle);
		
		// 実行中のまま中断されたバックアップをエラーとして記録する
		if (executing && idle) {
			HashMap<String, String> messageMap = new HashMap<String, String>();
			messageMap.put("platform", "dev");
			messageMap.put("proc_type", "oth");
			messageMap.put("addr_or_file_name", "");
			messageMap.put("err_message", getString(R.string.addressbook_EM11));
			
			// The error goes through mProcessListener like a process error, so it is stored in the
			// matching recorder and counted; file errors are filed under the MyPocket platform.
			if (CommonUtils.getSyncProcess(mService.getApplicationContext()) == BackupType.ADDRESSBOOK && connected) {
				DebugUtil.LOG.d(TAG, "SyncProcess address");
				mProcessListener.onNotifyMessage(BackupType.ADDRESSBOOK, BackupProcessListener.MessageType.TYPE_ERROR, messageMap);
			} else if (CommonUtils.getSyncProcess(mService.getApplicationContext()) == BackupType.FILE) {
				DebugUtil.LOG.d(TAG, "SyncProcess file");
				messageMap.put("platform", "myp");
				mProcessListener.onNotifyMessage(BackupType.FILE, BackupProcessListener.MessageType.TYPE_ERROR, messageMap);
			} else {
				return;
			}
			
			CommonUtils.updateNewLastStartDate(getApplicationContext(), false);
			CommonUtils.updateNewProcCounts(getApplicationContext(), BackupType.ADDRESSBOOK);
			CommonUtils.updateNewProcCounts(getApplicationContext(), BackupType.FILE);
			
			CommonUtils.updateLastModified(getApplicationContext());
			
			int addressDeviceError = CommonUtils.getProcCount(
					getApplicationContext(), 
					BackupType.ADDRESSBOOK, 
					CommonConstants.PLATFORM_DEVICE, 
					CommonConstants.PROC_ERROR, true);
			int addressMypocketError = CommonUtils.getProcCount(
					getApplicationContext(), 
					BackupType.ADDRESSBOOK, 
					CommonConstants.PLATFORM_MYPOCKET, 
					CommonConstants.PROC_ERROR, true);
			int fileDeviceError = CommonUtils.getProcCount(
					getApplicationContext(), 
					BackupType.FILE, 
					CommonConstants.PLATFORM_DEVICE, 
					CommonConstants.PROC_ERROR, true);
			int fileMypocketError = CommonUtils.getProcCount(
					getApplicationContext(), 
					BackupType.FILE, 
					CommonConstants.PLATFORM_MYPOCKET, 
					CommonConstants.PROC_ERROR, true);
			
			DebugUtil.LOG.d(TAG, "addressDeviceError=" + addressDeviceError);
			DebugUtil.LOG.d(TAG, "addressMypocketError=" + addressMypocketError);
			DebugUtil.LOG.d(TAG, "fileDeviceError=" + fileDeviceError);
			DebugUtil.LOG.d(TAG, "fileMypocketError=" + fileMypocketError);
			
			boolean isSuccess;
			if (addressDeviceError == 0 && addressMypocketError == 0 &&
					fileDeviceError == 0 && fileMypocketError == 0) {
				isSuccess = true;
			} else {
				isSuccess = false;
			}
			
			CommonUtils.setLastResult(getApplicationContext(), isSuccess);
			CommonUtils.setSyncExecuting(getApplicationContext(), false);
			// Only a failure is broadcast, with the fixed status 7, which getNotifyMessage maps to
			// its own text.
			if (!isSuccess) {
				CommonUtils.sendSyncFinishBroadcast(getApplicationContext(), 7, 0, "", "", 0);
			}
		}
	}
	
	/********private methods******/
	private void cancelSyncProcess() {
		cancelSyncProcess(false, false);
	}
	
	/**
	 * Cancels every registered sync process, then wakes both waits: a preempting sync() and any
	 * process parked in startSync for a network, so a cancelled process is retried at once and can
	 * finish.
	 */
	private void cancelSyncProcess(boolean http, boolean forced) {
		synchronized (mSyncProcessList) {
			for (BackupProcess process : mSyncProcessList) {
				process.cancel(http, forced);
			}			
		}
		notifySyncWaitProcess();
		notifySyncProcess();
	}
	
	/**
	 * Wakes one thread waiting in startSync so it rechecks login and network.
	 */
	private void notifySyncProcess() {
		synchronized (mNWLock) {
			mNWLock.notify();
		}
	}
	
	private void notifySyncWaitProcess() {
		synchronized (mSyncNotifyLock) {
			DebugUtil.LOG.d(TAG, "notifySyncWaitProcess: mSyncLock.notify()");
			mSyncNotifyLock.notify();
		}
	}
	
	/**
	 * Runs the processes in order on the calling thread, one result slot per process. It stops at
	 * the first result that is null or not success (1), leaving later slots null. A logged-out
	 * user gets a status 4 result. Otherwise a process runs when the network is usable or it is
	 * cancelled, and when it returns PROC_CONTINUE or no network is usable the loop waits up to a
	 * day on mNWLock and tries again.
	 */
	private Result[] startSync(List<BackupProcess> syncProcesses) {
		// Only this run's processes are run: a preempted run that has not ended yet still lists
		// its own in mSyncProcessList.
		BackupProcess[] processes = new BackupProcess[syncProcesses.size()];
		syncProcesses.toArray(processes);
		
		Result[] results = new Result[processes.length];
		
		for (int i = 0; i < processes.length; i++) {
			BackupProcess process = processes[i];
			DebugUtil.LOG.d(TAG, "start process : %s", process.getClass());
			boolean loop = true;
			while (loop) {
				loop = false;
				BackupProcess.State procRes = BackupProcess.PROC_PREEXECUTE;
				if (mService.isLogIn()) {
					//	キャンセルが行われていないか
					DebugUtil.LOG.d(TAG, "startSync: isCanceled=%s", String.valueOf(process.isCanceled()));
					// A cancelled process skips the network check and goes straight to doProcess,
					// so a cancel never parks it in the network wait.
					if (process.isCanceled() || networkConfirm()) {
						try {
							procRes = process.doProcess();
							results[i] = process.getResult();
							if (process instanceof AddressBackupProcess) {
								results[i].setBackupType(BackupType.ADDRESSBOOK);
							} else if (process instanceof FileBackupProcess) {
								results[i].setBackupType(BackupType.FILE);
							} else {
								// Only the two known process types are expected; any other throws
								// an Error, which the catch below logs, leaving the result without
								// a backup type.
								throw new Error();
							}
						} catch (Throwable e) {
							DebugUtil.printStackTrace(e);
						}
						// Classifies network failures and logs out on session errors; it also
						// accepts a null slot.
						handleCheckResultError(results[i]);
					} else {
						procRes = BackupProcess.PROC_CONTINUE;
					}
					// While waiting, a progress broadcast with zero counts tells the UI the pass
					// is waiting for a network, except in realtime passes or after a cancel; the
					// receiver substitutes the last real counts.
					if (procRes == BackupProcess.PROC_CONTINUE) {
						if (mSyncProcState != 8196) {
							if (!process.isCanceled()) {
								if (process instanceof AddressBackupProcess) {
									CommonUtils.sendSyncProgressBroadcast(getApplicationContext(), CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT, 0, 0);
								} else if (process instanceof FileBackupProcess) {
									CommonUtils.sendSyncProgressBroadcast(getApplicationContext(), CommonConstants.SYNC_PHASE_FILE_NW_WAIT, 0, 0);
								} else {
									throw new Error();
								}
							}
						}
						synchronized (mNWLock) {
							try {
								DebugUtil.LOG.d(TAG, "startSync: mLock.wait(TIME_DAY_MILLIS)");
								// Bounded by one day. Connectivity changes, the Wi-Fi setting
								// broadcast and cancels wake it early, after which the loop
								// rechecks login and network.
								mNWLock.wait(TIME_DAY_MILLIS);
							} catch (InterruptedException e) {
								DebugUtil.LOG.e(e, TAG, "Interrupted:");
							}
						}
						loop = true;
					}
				} else {
					results[i] = new Result();
					results[i].setStatus(4);
					if (process instanceof AddressBackupProcess) {
						results[i].setBackupType(BackupType.ADDRESSBOOK);
					} else if (process instanceof FileBackupProcess) {
						results[i].setBackupType(BackupType.FILE);
					} else {
						throw new Error();
					}
					break;
				}
			}
			DebugUtil.LOG.d(TAG, "end process : %s", process.getClass());
			if (results[i] == null || results[i].getStatus() != 1) {
				return results;
			}
		}
		return results;
	}

	/**
	 * Seeds the process with the current connectivity when an active network exists, then tracks
	 * it so cancelProcess can reach it.
	 */
	private void registProcess(BackupProcess process) {
		if (process != null) {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				process.setNetworkState(cm.getActiveNetworkInfo().isConnected());
			}
			synchronized (mProcessList) {
				mProcessList.add(process);
			}
		}
	}
	
	private void unregistProcess(BackupProcess process) {
		if (process != null) {
			synchronized (mProcessList) {
				mProcessList.remove(process);
			}
		}
	}
	
	/**
	 * Same seeding as registProcess, but into the sync list walked by cancelSyncProcess.
	 */
	private void registSyncProcess(BackupProcess process) {
		if (process != null) {
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null) {
				process.setNetworkState(cm.getActiveNetworkInfo().isConnected());
			}
			synchronized (mSyncProcessList) {
				mSyncProcessList.add(process);
			}
		}
	}
	
	/**
	 * Removes only the given processes, so those of an overlapping pass stay registered.
	 */
	private void unregistSyncProcess(List<BackupProcess> processes) {
		synchronized (mSyncProcessList) {
			mSyncProcessList.removeAll(processes);		
		}
	}
	
	/**
	 * 非同期処理をキャンセルする.
	 */
	private void cancelProcess() {
		synchronized (mProcessList) {
			for (BackupProcess process : mProcessList) {
				process.cancel(false, false);
			}			
		}
		cancelSyncProcess();
	}

	/**
	 * Post-processes a result. Status 2 records network status 1 when a connection still seems
	 * present and 2 otherwise. Status 3 with HTTP 400 and one of four error codes logs the user
	 * out and returns CHECK_LOGOUT. Other status 3 results and a null result give CHECK_ERROR; any
	 * other status gives CHECK_OK.
	 */
	private int handleCheckResultError(Result result) {
		int check = CHECK_ERROR;
		if (result != null) {
			if (result.getStatus() == 2) {
				if (checkNetworkConnection()) {
					result.setNetworkStatus(1);
					DebugUtil.LOG.d(TAG,"state=NETWORK_TIMEOUT");
				} else {
					result.setNetworkStatus(2);
					DebugUtil.LOG.d(TAG,"state=NETWORK_DISCONNECT");
				}
			} else if (result.getStatus() == 3) {
				if (result.getHttpStatusCode() == 400) {
					// ATOM0003E-ATOM0176EはHTTPステータスコードが400
					if (result.getErrorCode().equals("ATOM0003E")) {
						mService.logOut();
						check = CHECK_LOGOUT;
					} else if (result.getErrorCode().equals("ATOM0030E")) {
						mService.logOut();
						check = CHECK_LOGOUT;
					} else if (result.getErrorCode().equals("ATOM0052E")) {
						mService.logOut();
						check = CHECK_LOGOUT;
					} else if (result.getErrorCode().equals("ATOM0176E")) {
						mService.logOut();
						check = CHECK_LOGOUT;
					}
				}
			} else {
				check = CHECK_OK;
			}
		}
		return check;
	}

	/**
	 * Runs one address process synchronously while it is tracked in mProcessList, so cancelProcess
	 * can stop it. A logged-out user gets a status 4 result without a run; a throw leaves the
	 * result null, and null is returned.
	 */
	private Result executeAddressProcess(
			int type, LinkedHashMap<String, String> argsMap) {
		Result result = null;
		if (mService.isLogIn()) {
			BackupProcess process = null;
			try {
				process = new AddressBackupProcess(mService, type, argsMap, mProcessListener);
				registProcess(process);
				process.doProcess();
				result = process.getResult();
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			} finally {
				unregistProcess(process);
			}
			handleCheckResultError(result);
		} else {
			result = new Result();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * Receives the messages of every process. Errors are stored as details stamped with the start
	 * date of the current pass and counted only when the recorder accepts the detail. Count
	 * messages increment the per-type, per-platform counter of their kind, except the other kind.
	 * An unknown message type throws an Error on the reporting thread.
	 */
	private BackupProcessListener mProcessListener = new BackupProcessListener() {
		@Override
		public void onNotifyMessage(BackupType backupType,
				MessageType messageType, Map<String, String> messageMap) {
			if (messageType == MessageType.TYPE_ERROR) {
				int platform = checkPlatform(messageMap);
				int procType = checkProcType(messageMap);

				String name = "";
				String tmp = messageMap.get("addr_or_file_name");
				if (tmp != null && tmp.length() > 0) {
					name = tmp;
				}
				
				String message = "";
				String errMessage = messageMap.get("err_message");
				if (errMessage != null && errMessage.length() > 0) {
					message = errMessage;
				}
				
				long startDate = CommonUtils.getLastNewStartDate(getApplicationContext(), true);
				
				// エラー詳細の記録
				ResultRecorder resultRecorder;
				if (backupType == BackupType.ADDRESSBOOK) {
					resultRecorder = mAddressResultRecorder;
				} else if (backupType == BackupType.FILE) {
					resultRecorder = mFileResultRecorder;
				} else {
					throw new Error();
				}
				
				// エラーの場合は、バックアップ、復元用のカウントを増やす
				if (resultRecorder.addErrDetail(platform, procType, String.valueOf(startDate), name, message)) {
					CommonUtils.incrementProcCount(getApplicationContext(), backupType, platform, CommonConstants.PROC_ERROR, true);
				}
			} else if (messageType == MessageType.TYPE_COUNT) {
				int platform = checkPlatform(messageMap);
				int procType = checkProcType(messageMap);
				
				// その他の処理はカウントとして計上しない.
				if (procType != CommonConstants.PROC_OTHER) {
					CommonUtils.incrementProcCount(
							getApplicationContext(), 
							backupType, 
							platform, 
							procType,
							true);					
				}
			} else {
				throw new Error();
			}
		}
		
		// Maps dev and myp to the platform constants; a missing or unknown value gives 0.
		private int checkPlatform(Map<String, String> messageMap) {
			int platform = 0;
			String tmp = messageMap.get("platform");
			DebugUtil.LOG.d(TAG, "checkPlatform: start - platform=[%s]", tmp);
			if (tmp != null) {
				if (tmp.equals("dev")) {
					platform = CommonConstants.PLATFORM_DEVICE;
				} else if (tmp.equals("myp")) {
					platform = CommonConstants.PLATFORM_MYPOCKET;
				}
			}
			DebugUtil.LOG.d(TAG, "checkPlatform: finish - platform=[%d]", platform);
			return platform;
		}
		
		// Maps add, upd, del and oth to the kind constants; a missing or unknown value gives 0.
		private int checkProcType(Map<String, String> messageMap) {
			int procType = 0;
			String tmp = messageMap.get("proc_type");
			DebugUtil.LOG.d(TAG, "checkProcType: start - procType=[%s]", tmp);
			if (tmp != null) {
				if (tmp.equals("add")) {
					procType = CommonConstants.PROC_ADD;
				} else if (tmp.equals("upd")) {
					procType = CommonConstants.PROC_UPDATE;	
				} else if (tmp.equals("del")) {
					procType = CommonConstants.PROC_DELETE;
				} else if (tmp.equals("oth")) {
					procType = CommonConstants.PROC_OTHER;
				}
			}
			DebugUtil.LOG.d(TAG, "checkProcType: finish - procType=[%d]", procType);
			return procType;
		}

		// Lets processes ask with the same network rule that startSync uses.
		@Override
		public boolean checkNetwork() {
			return networkConfirm();
		}
	};

	/**
	 * Judges whether a failed request met a live connection: the active network's connected state,
	 * except on mobile without telephony in service, where a server probe decides. Statuses 200 to
	 * 404 and 500 to 503 count as reachable, so 404 passes while 1000 from a failed probe does
	 * not; no active network gives false.
	 */
	private boolean checkNetworkConnection() {
		int state = ServiceState.STATE_POWER_OFF;
		ServiceState serv = getServiceState();
		if (serv != null) {
			state = serv.getState();
		}
		
		boolean connected = false;
		
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			connected = ni.isConnected();
			if (ni.getTypeName().equalsIgnoreCase("MOBILE") && state != ServiceState.STATE_IN_SERVICE) {
				// モバイル通信時のみ：サーバへの疎通を確認する
				int tmp  = getNetworkConnection();
				if ((tmp >= 200 && tmp <= 404) || (tmp >= 500 && tmp <= 503)) {
					connected = true;
				} else {
					connected = false;
				}
			}
		}

		return connected;
	}
	
	/**
	 * Probes the backup server with a GET using 3-second connect and read timeouts and returns the
	 * HTTP status, or 1000 when the request fails; it blocks the calling thread.
	 */
	int getNetworkConnection() {
		int status = 1000;
		HttpClient client = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet("https://backup-service.example/atom/smart");
			HttpParams httpParams = client.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			HttpResponse response = client.execute(request);
			status = response.getStatusLine().getStatusCode();
		} catch (Exception e) {
			status = 1000;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return status;
	}
	
	/**
	 * Decides whether one network is usable for backup. A connected Wi-Fi network is. A connected
	 * non-Wi-Fi network also needs the sync-without-Wi-Fi preference, and a mobile one whose
	 * telephony state is not in service must also pass a server probe. A null or disconnected
	 * network gives false.
	 */
	private boolean checkNetworkInfo(NetworkInfo networkInfo) {
		boolean b = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			b = networkInfo.isConnected();
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				b = true;
			} else {
				if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
					// モバイル通信時のみ：サーバへの疎通を確認する
					int state = ServiceState.STATE_POWER_OFF;
					ServiceState serv = getServiceState();
					if (serv != null) {
						state = serv.getState();
					}
					if (state != ServiceState.STATE_IN_SERVICE) {
						int tmp  = getNetworkConnection();
						if ((tmp >= 200 && tmp <= 404) || (tmp >= 500 && tmp <= 503)) {
							b = true;
						} else {
							b = false;
						}
					}
				}
				
				// バックアップ設定チェック.
				if(b) {
					SharedPreferences pref = getSharedPreferences(mService.getLoginUserId(), 0);
					if (b && CommonUtils.getPreferenceSyncWithoutWifi(pref)) {
						b = true;
					} else {
						b = false;
					}
				}				
			}
		}
		return b;
	}

	/**
	 * ネットワーク確認.
	 */
	private boolean networkConfirm() {
		// True when any known network passes checkNetworkInfo; each mobile network checked may add
		// a probe bounded by the 3-second timeouts.
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] nis = cm.getAllNetworkInfo();
		boolean b = false;
		for (NetworkInfo ni : nis) {
			if (checkNetworkInfo(ni)) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Maps a finish status to notification text. 1 gives the success text and 2 its own text. 3
	 * gives the login text for the four logout codes and the generic text otherwise, and 4 also
	 * gives the login text. 7 and 8 have their own texts, and anything else, -1 included, gives
	 * the generic text. errorCode must be non-null when status is 3.
	 */
	private String getNotifyMessage(int status, String errorCode) {
		String message;
		
		if (status == 1) {
			// 成功
			message = getString(R.string.addressbook_R11);
		} else if (status == 2) {
			message = getString(R.string.addressbook_R12);
		} else if (status == 3) {
			if (errorCode.equals("ATOM0052E")) {
				message = getString(R.string.addressbook_R13);
			} else if (errorCode.equals("ATOM0030E")) {
				message = getString(R.string.addressbook_R13);
			} else if (errorCode.equals("ATOM0003E")) {
				message = getString(R.string.addressbook_R13);
			} else if (errorCode.equals("ATOM0176E")) {
				message = getString(R.string.addressbook_R13);
			} else {
				message = getString(R.string.addressbook_R16);
			}
		} else if (status == 4) {
			// 未ログイン
			message = getString(R.string.addressbook_R13);
		} else if (status == 7) {
			message = getString(R.string.addressbook_R14);
		} else if (status == 8) {
			message = getString(R.string.addressbook_R15);
		} else {
			// その他
			message = getString(R.string.addressbook_R16);
		}
		return message;
	}
	
	/**
	 * Rebuilds the cached result from finish broadcast extras, with missing ints as -1 and missing
	 * strings as empty; on any exception an empty Result is stored instead.
	 */
	private synchronized void setLastSyncResult(Intent intent) {
		try {
			int status = intent.getIntExtra("param_result_status", -1);
			int nwStatus = intent.getIntExtra("param_result_nw_status", -1);
			String errorCode = intent.getStringExtra("param_result_error_code");
			String errorMsg = intent.getStringExtra("param_result_error_msg");
			int httpStatusCode = intent.getIntExtra("param_result_http_code", -1);
			
			DebugUtil.LOG.v(TAG, "setLastSyncResult: (%d,%d,%s,%s,%d)", status, nwStatus, errorCode, errorMsg, httpStatusCode);
			
			Result result = new Result();
			result.setStatus(status);
			result.setNetworkStatus(nwStatus);
			
			if (errorCode == null) {
				errorCode = "";
			}
			result.setErrorCode(errorCode);
			
			if (errorMsg == null) {
				errorMsg = "";
			}
			result.setErrorMessage(errorMsg);
			
			result.setHttpStatusCode(httpStatusCode);
			
			mSyncResult = result;
		} catch (Throwable e)
		{
			DebugUtil.LOG.e(e,TAG,"error!!");
			mSyncResult = new Result();
		}
	}
	
	/**
	 * These helpers forward to mService and so need setService to have been called.
	 */
	private Context getApplicationContext() {
		return mService.getApplicationContext();
	}
	
	private void sendBroadcast(Intent intent) {
		mService.sendBroadcast(intent);
	}
	
	private Object getSystemService(String name) {
		return mService.getSystemService(name);
	}
	
	private ContentResolver getContentResolver() {
		return mService.getContentResolver();
	}
	
	private SharedPreferences getSharedPreferences(String name, int mode) {
		return mService.getSharedPreferences(name, mode);
	}
	
	private String getString(int resId) {
		return mService.getString(resId);
	}
	
	// 連絡先の監視を行う.
	private class ContactObserver extends ContentObserver {
		/**
		 * Debounces contact changes. Each change posted to the handler either starts a waiter
		 * thread or extends its wait, and the thread sends one realtime sync request once two
		 * seconds pass without another change. Changes at 0 s and 1.5 s, for example, yield one
		 * request at about 3.5 s.
		 */
		private static final long WAIT_INTERVAL = 2000; // 2秒遅らせて処理
		
		private boolean mExecuting = false;
		private RealTimeRunnable mRunnable = null;
		private Object mLock = new Object();
		
		public ContactObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DebugUtil.LOG.d(TAG, "onChange: start selfChange=%s", String.valueOf(selfChange));
			// Self-reported changes are ignored, as are changes while logged out or while address
			// or realtime backup is off.
			if (selfChange) {
				DebugUtil.LOG.d(TAG, "onChange: finish(selfChange is true)");
				return;
			}
			
			if (!mService.isLogIn()) {
				DebugUtil.LOG.d(TAG, "onChange: finish(user is log out)");
				return;
			}
			
			// バックアップ設定のチェック
			SharedPreferences pref = getSharedPreferences(mService.getLoginUserId(), 0);
			if (pref == null) {
				DebugUtil.LOG.d(TAG, "onChange: finish(preference is not found)");				
				return;
			}
			boolean settingAddress = pref.getBoolean("backup_setting_address", false);
			if (!settingAddress) {
				DebugUtil.LOG.d(TAG, "onChange: finish(address setting is false)");
				return;
			}
			if (!CommonUtils.getPreferenceSyncRealtime(pref)) {
				DebugUtil.LOG.d(TAG, "onChange: finish(setting is false)");
				return;
			}
			
			// The decision runs on the handler under the observer's monitor, so checking for a
			// running waiter and starting or extending it happen as one step for each posted
			// change.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (ContactObserver.this) {
						if (isExecuting()) {
							notifyThread();
							DebugUtil.LOG.d(TAG, "onChange: notifying...");
						} else {
							createThread();
							DebugUtil.LOG.d(TAG, "onChange: start thread");
						}							
					}
				}
			});
			DebugUtil.LOG.d(TAG, "onChange: finish");
		}
		
		private synchronized boolean isExecuting() {
			return mExecuting;
		}
		
		private synchronized void setExecuting(boolean executing) {
			mExecuting = executing;
		}
		
		private void createThread() {
			mRunnable = new RealTimeRunnable();
			new Thread(mRunnable).start();
		}
		
		/**
		 * Marks the waiter to wait one more interval and wakes it, so the interval restarts from
		 * now.
		 */
		private void notifyThread() {
			if (mRunnable != null)
			{
				mRunnable.setContinue(true);
				synchronized (mLock) {
					mLock.notify();
				}	
			}
		}
		
		/**
		 * One debounce cycle: it waits on mLock for the interval and loops again while a change
		 * has set the continue flag. It then clears the executing flag and posts the realtime
		 * request (8196) to the handler.
		 */
		private class RealTimeRunnable implements Runnable {
			private boolean mContinue = false;
			
			public synchronized boolean isContinue() {
				return mContinue;
			}
			
			public synchronized void setContinue(boolean cont) {
				mContinue = cont;
			}
			
			public void run() {
				setExecuting(true);
				
				while (true) {
					synchronized (mLock) {
						try {
							DebugUtil.LOG.d(TAG, "onChange: waiting...");
							mLock.wait(WAIT_INTERVAL);
						} catch (InterruptedException e) {
							// ignore
						}
					}
					
					if (!isContinue()) {
						break;
					}
					
					DebugUtil.LOG.d(TAG, "onChange: continuing...");
					setContinue(false);
				}
				
				setExecuting(false);
				
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent();
						intent.setAction(CommonConstants.BC_REQUEST_SYNC);
						intent.putExtra("param_proc_type", 8196);
						sendBroadcast(intent);
						
						DebugUtil.LOG.d(TAG, "onChange: send broadcast");
					}
				});
			}
		}
	};
	
	/**
	 * Handles each broadcast on a new thread, one at a time under mReceiveLock. It then passes the
	 * broadcast on that same thread to the registered receivers whose filter matches the action; a
	 * return taken inside a branch skips that forwarding.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (mReceiveLock) {
					if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
						// ネットワーク変化通知.
						NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						// A pass waiting for the network is woken only when the changed network is
						// usable.
						if (checkNetworkInfo(networkInfo)) {
							notifySyncProcess();
						}
					} else if (action.equals(MyPocketService.BC_LOGIN)) {
						// ログイン.
						DebugUtil.LOG.d(TAG, "BC_LOGIN");
						if (mNotification != null) {
							mNotification.clear(context);
						}
						updateSyncSchedule();
					} else if (action.equals(MyPocketService.BC_LOGOUT)) {
						// ログアウト.
						DebugUtil.LOG.d(TAG, "BC_LOGOUT");
						// Logout stops the schedule and cancels both the address calls and the
						// sync processes.
						mScheduler.clear();
						cancelProcess();
					} else if (action.equals(CommonConstants.BC_CHANGE_SYNC_WIFI)) {
						// バックアップ設定変化通知.
						if (!networkConfirm()) {						
							// A setting change that leaves no usable network cancels the sync
							// processes with the http flag; otherwise it wakes any network wait to
							// retry.
							cancelSyncProcess(true, false);
						} else {
							notifySyncProcess();
						}
					} else if (action.equals(CommonConstants.BC_SYNC_START)) {
						// バックアップ開始通知.
						// プログレス初期化.
						mLastProgress = -1;
						// ステータスバー表示.
						mNotification.clear(getApplicationContext());
						// A new pass resets the shown percentage and the saved progress state.
						mNotification.showProgress(getApplicationContext());
						
						mLastProgressIntent = null;
						mLastProgressCurrent = 0;
						mLastProgressAll = 1;
					} else if (action.equals(CommonConstants.BC_SYNC_PROGRESS)) {
						// バックアップ進捗通知.
						int phase = intent.getIntExtra("param_phase", -1);
						// ステータスバー更新.
						boolean fileBackup = false;
						// Phases at or after the file prepare phase count as file backup.
						if (phase >= CommonConstants.SYNC_PHASE_FILE_PREPARE) {
							fileBackup = true;
						}
						
						int current = intent.getIntExtra("param_current_num", -1);
						int all = intent.getIntExtra("param_all_num", -1);
						
						if (phase == -1 || current == -1 || all == -1) {
							return;
						}
						
						boolean updateNotification = true;
						// Integer percentage: 3 of 7 gives 300 / 7 = 42. An unchanged percentage
						// drops an address update entirely, while a file update still refreshes
						// the saved intent without touching the notification; a total of 0 always
						// updates.
						if (all > 0) {
							double ratio = (current * 100) / all;
							int progress = (int)ratio;
							if (mLastProgress == progress) {
								if (!fileBackup) { // 連絡先のバックアップ
									return;
								}
								
								updateNotification = false;
							}
							mLastProgress = progress;
						}
						
						if (updateNotification) {
							mNotification.updateProgress(getApplicationContext(), phase, current, all);
						}
						
						// Network wait phases carry zero counts, so the saved intent gets the last
						// real counts instead and the displayed progress stays where it was.
						mLastProgressIntent = intent;
						if (phase == CommonConstants.SYNC_PHASE_ADDRESS_NW_WAIT
								|| phase == CommonConstants.SYNC_PHASE_FILE_NW_WAIT) {
							mLastProgressIntent.putExtra("param_current_num", mLastProgressCurrent);
							mLastProgressIntent.putExtra("param_all_num", mLastProgressAll);
						} else {
							mLastProgressCurrent = current;
							mLastProgressAll = all;
						}
					} else if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
						// 結果を含まない通知は無視する
						if (!intent.hasExtra("param_result_status")) {
							return;
						}
						
						// バックアップ完了通知.
						long date = getSyncDate();
						int status = intent.getIntExtra("param_result_status", -1);
						int result;
						// The stored last result chooses the notification kind. A broadcast status
						// of 1 with a stored failure becomes -1 and so the generic text; this
						// happens, for example, when no errors were counted but the user was
						// logged out by the end of the pass.
						boolean lastResult = CommonUtils.getLastResult(getApplicationContext());
						if (lastResult) {
							result = 12290;
						} else {
							result = 12291;
						}
						if (!lastResult && status == 1) {
							status = -1;
						}
						
						String errorCode = intent.getStringExtra("param_result_error_code");
						String message = getNotifyMessage(status, errorCode);
						mNotification.showNotification(getApplicationContext(), date, result, message);
						setLastSyncResult(intent);
						
						mLastProgressIntent = null;
						mLastProgressCurrent = 0;
						mLastProgressAll = 1;
					} else if (action.equals(CommonConstants.BC_REQUEST_SYNC)) {
						// バックアップリクエスト通知
						final int procType = intent.getIntExtra("param_proc_type", 0);
						
						DebugUtil.LOG.d(TAG, "Receiver: ACTION_REQUEST_SYNC procType=%s", String.valueOf(procType));
						// Only schedule (8194) and realtime (8196) requests are acted on here. A
						// schedule request re-arms the next run first; a realtime request also
						// needs isShiftAddressBook to be true.
						if (procType == 8194 
								|| procType == 8196) {
							if (procType == 8194) {
								// スケジュールの再設定
								updateSyncSchedule();
							}
							
							if (procType == 8196) {
								// 連絡先のリアルタイムバックアップの場合は開始時に接続先のアドレス帳チェック.
								AddressManager mng = AddressManager.getInstance();
								if (!mng.isShiftAddressBook(getApplicationContext())) {
									return;
								}
							}
							
							SharedPreferences sp = CommonUtils.getSharedPreferences(mService, CommonUtils.getUserId());
							boolean backupAdddress = sp.getBoolean("backup_setting_address", false);
							boolean backupFile = sp.getBoolean("backup_setting_file", false);
							boolean backupSelect = sp.getBoolean("backup_select", false);
							// Runs only when some backup setting is on. sync() blocks for the
							// whole pass, so it runs in a thread pool task started from the
							// handler.
							if(backupAdddress || backupFile || backupSelect) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... params) {
												sync(procType);
												return null;
											}
										}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								});
							}
						}
					}
					
					// The receiver map is copied under this object's monitor, so registrations
					// from other threads cannot change it during the loop.
					Map<BroadcastReceiver, IntentFilter> receivers;
					synchronized (BackupManager.this) {
						receivers = new HashMap<BroadcastReceiver, IntentFilter>(mBroadcastReceiverMap);
					}
					for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
						BroadcastReceiver broadcastReceiver = entry.getKey();
						IntentFilter intentFilter = entry.getValue();
						if (intentFilter.matchAction(action)) {
							broadcastReceiver.onReceive(context, intent);
						}
					}
				}
			}
		});
		th.start();
	}
}
