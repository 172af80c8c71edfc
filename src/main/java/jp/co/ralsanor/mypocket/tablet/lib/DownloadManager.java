/*
 * Queues file downloads and runs them one at a time on a background worker thread, reporting
 * progress through notifications and a progress listener. addDownloadFiles turns each DownloadInfo
 * into a DownloadEntry, inserts it into the shared list and wakes the worker through
 * WorkerControl. The worker loop in downloader takes the head entry and fetches it through the
 * service's file manager or photo-share manager. On success the entry is removed; on any failure
 * or cancel the whole list is cleared. Broadcasts passed to onReceive wake the worker or empty the
 * queue, and setService starts the worker thread, so onCreate and then setService must run before
 * downloads proceed.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ダウンロードマネジャークラス.
 */
public class DownloadManager implements IManager {
	/* Constant Definition ----------------- */
	private static final String TAG = "DownloadManager";

	/** 同時ダウンロード上限数 */
	private static final int MAX_DOWNLOAD_ENTRYS = 1000;		// 同時追加させたらとても諸注意...
	/**
	 * Server error codes that make downloadEntry mark a status-3 result as STATUS_STOP instead of
	 * STATUS_ERROR.
	 */
	private static final String ATOM_ERR_0003E = "ATOM0003E";
	private static final String ATOM_ERR_0030E = "ATOM0030E";
	private static final String ATOM_ERR_0052E = "ATOM0052E";
	private static final String ATOM_ERR_0176E = "ATOM0176E";

	/* Member Definition ------------------- */
	/** ダウンロードリスト */
	private List<DownloadEntry> mDownloadList;

	/** リスト追加位置 */
	private int mAddListIndex = 0;

	/** 進捗数(%) */
	private int mTotalDownloadCount = 0;
	/**
	 * Counts entries added since the last batch ended and is the divisor in updateProgress; it is
	 * reset only when downloader finds the list empty after a progress run.
	 */
	private int mTotalEntryCount = 0;
	/**
	 * Last percentage pushed out, so the notification and listener are updated only when the
	 * integer percent changes.
	 */
	private int mTotalRatio = 0;

	/** プログレスステータス */
	private boolean mIsProgressDownload = false;
	/**
	 * Stays true unless clearAllDownloadList runs during a progress run; it chooses the final
	 * notification when the queue drains and is then reset to true.
	 */
	private boolean mProgressResult = true;

	/** ダウンローダー制御フラグ */
	private boolean mDownloadLoop = true;

	/** ハンドラ */
	private Handler mHandler = new Handler();

	/** キャンセル */
	private boolean bCancel = false;

	/** sync オブジェクト */
	private Object lock = new Object();

	/** マイポケット経由 */
	private MyPocketService mService = null;

	/* Inner Classes  ---------------------- */

    /**
     * ダウンロードファイル情報.
     */
    public static class DownloadInfo {
    	private File mFile = null;		/** ファイル情報 */
    	private String mFileId = "";	/** FileID  */
    	/**
    	 * A null group id sends the download through the photo-share manager instead of the file
    	 * manager in downloadEntry.
    	 */
    	private String mGroupId = null;		/** GroupId */

    	DownloadInfo() { ; }
    	void setFile(File file) {
    		this.mFile = file;
    		// The file path is logged with getAbsolutePath, so the file passed in must be non-null
    		// here.
    		DebugUtil.LOG.d(TAG, "setFile: file=%s", file.getAbsolutePath());
    	}
    	void setFileId(String id) {
    		this.mFileId = id;
    		DebugUtil.LOG.d(TAG, "setFileId: fileId=%s", id);
    	}
    	void setGroupId(String id) { this.mGroupId = id; }

    	public File getSaveFile() { return this.mFile; }
    	public String getFileId() { return this.mFileId; }
    	public String getGroupId() { return this.mGroupId; }
    }

    /**
     * ダウンロード制御情報.
     */
    private class WorkerControl {
    	/**
    	 * mStop is set when the worker finds the list empty; mKeepRun is set by run() so that a
    	 * wake request arriving before the worker waits is not lost.
    	 */
    	boolean mStop    = false;
    	boolean mKeepRun = false;

    	boolean isWaitTop()       { return mStop;    }
    	boolean isKeepRunning()   { return mKeepRun; }
    	/**
    	 * If the worker is not waiting yet, notify has no effect, but mKeepRun makes downloader
    	 * skip waitNow on its next check.
    	 */
    	synchronized void run()   { mKeepRun = true; notify(); }
    	synchronized void waitTop() { mStop = true; }
    	/**
    	 * Blocks on this object's monitor until run() or start() notifies; an interruption is only
    	 * logged and the loop carries on.
    	 */
    	synchronized void waitNow() {
	    	try {
				wait();
			} catch (InterruptedException e) {
				DebugUtil.printStackTrace(e);
			}
    	}
    	/**
    	 * Called at the top of every loop pass, clearing both flags so that the next empty-list
    	 * pass can wait again.
    	 */
    	synchronized void start() {
    		notify();
	    	mStop    = false;
	    	mKeepRun = false;
    	}
    }

    /** ダウンロード制御実体 */
    private WorkerControl mWorkerControl = new WorkerControl();

    /**
	 * ダウンロードエントリ.
	 * ダウンロード下記の状態を定義します。
	 */
    public class DownloadEntry {
    	/* Constant Definition ----------------- */
    	/** 状態定義 */
    	public static final int STATUS_OK         = 1;  // DL正常完了
    	public static final int STATUS_WAIT       = 2;  // DL待ち
    	public static final int STATUS_PROGRESS   = 3;  // ダウンロード中
    	public static final int STATUS_STOP       = 4;  // ダウンロードスキップ
    	public static final int STATUS_NETWORK    = 5;  // ネットワーク不通
    	public static final int STATUS_AUTH_ERROR = 6;  // 認証不正
    	public static final int STATUS_ERROR      = 7;  // エラー(イレギュラー)
    	public static final int STATUS_NORESPONSE = 8;  // 応答無し
    	public static final int STATUS_SIZE_ERROR = 9;  // ファイルサイズ異常
    	/**
    	 * STATUS_CANCEL is sticky: setStatus refuses to overwrite it, so a cancelled entry stays
    	 * cancelled even if its fetch later succeeds.
    	 */
    	public static final int STATUS_CANCEL     = 16; // キャンセル

    	/* Member Definition ------------------- */
    	/** ダウンロードファイルのFileId */
    	private String  mFileId;
    	/** ダウンロードファイルがgroup内か */
    	private String mGroupId;
    	/** 保存先ファイル */
    	private File mOrigiFile;
    	/** 状態情報 */
    	private int mStatus = STATUS_WAIT;

    	/** コンストラクタ */
    	private DownloadEntry(String fileId, File file, String groupId) {
    		mFileId = fileId;
    		mOrigiFile = file;
    		mGroupId = groupId;
    	}
    	;
    	public int getStatus() { return mStatus; }

    	/**
    	 * Entryのキャンセル.
    	 */
    	public synchronized void cancel(boolean showHint) {
    		if (mStatus == STATUS_OK || mStatus == STATUS_CANCEL) {
    			return;
    		}

    		// Only the in-flight entry aborts the service download; a waiting entry is only marked
    		// as cancelled.
    		if (this.getStatus() == STATUS_PROGRESS) {
    			mService.cancelDownload();
    		}

    		// Notificationに反映させたい
    		setStatus(STATUS_CANCEL);
    		// Wakes the worker if it is idle so the queue is examined again.
    		mWorkerControl.run();
    	}

    	/** ファイルサイズ取得 */
    	public long getFileLength() {
    		// Returns 0 when the save path is missing or is not a regular file, such as a
    		// directory.
    		return (mOrigiFile.isFile())? mOrigiFile.length(): 0;
    	}

    	/** 状態を設定します. */
    	private void setStatus(int status) {
    		// Uses the same entry monitor as cancel, so a status change and a cancel never
    		// interleave.
    		synchronized (this) {
    			if (mStatus != STATUS_CANCEL) {
    				mStatus = status;
    			}
    		}
    	}
    }

	/* Functions --------------------------- */

	@Override
	public void onCreate() {
		// mDownloadList stays null until this runs, so every queue operation depends on onCreate
		// being called first.
		DebugUtil.LOG.d(TAG, "onCreate");

		// ダウンロードリスト生成
		mDownloadList = new ArrayList<DownloadEntry>();
	}

	@Override
	public void onDestroy() {
		DebugUtil.LOG.d(TAG, "onDestroy");

	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final Uri    uri    = intent.getData();

		DebugUtil.LOG.d(TAG, "onReceive: action=%s", intent.getAction());
		if (uri != null) {
			DebugUtil.LOG.d(TAG, "onReceive:    uri=%s", uri.toString());
			DebugUtil.LOG.d(TAG, "onReceive: sdcard=%s", Environment.getExternalStorageDirectory().toString());
		}

		// ここから下は同期スレッドで！
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each broadcast gets its own new thread, but all of them lock the manager, so
				// handlers run one at a time; the worker thread never takes this monitor.
				synchronized(DownloadManager.this) {
					if (action.equals(MyPocketService.BC_LOGIN)) {
						if (Util.isWritableStorage()) {
							checkDownloadTemporaryFile();
						}

						mWorkerControl.run();

					} else if (action.equals(MyPocketService.BC_LOGOUT)) {
						// Aborts the in-flight fetch first, then drops every queued entry.
						mService.cancelDownload();	// リクエスト側に通知してください

						clearAllDownloadList();

					} else if (action.equals(MyPocketService.BC_DOWNLOAD_CALCEL)) {
						// bCancel makes downloadEntry clear the whole queue once the current fetch
						// returns, whatever its result.
						bCancel = true;

						mService.cancelDownload();		// リクエスト側に通知してください... なんか悩ましいわね
						mWorkerControl.run();

					} else if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
						// The network info comes from the broadcast extra; only a connected
						// network wakes the worker.
						NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						DebugUtil.LOG.d(TAG, "onReceive: CONNECTIVITY_ACTION %s", networkInfo.toString());

						if (checkNetworkInfo(networkInfo)) {
							mWorkerControl.run();
						}

					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						// The URI is compared with that of the primary external storage directory,
						// so mounts of other volumes are ignored.
						File sd = Environment.getExternalStorageDirectory();

						// sdcard??
						if (uri != null && uri.toString().equals(Uri.fromFile(sd).toString())) {
							if (Util.isWritableStorage()) {
								checkDownloadTemporaryFile();

								// ダウンロード処理の起動します
								mWorkerControl.run();
							}
						}

					} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
						if (Util.isWritableStorage()) {
							checkDownloadTemporaryFile();

							mWorkerControl.run();
						}

					} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
						// Only the primary external storage volume empties the queue; other
						// volumes are ignored.
						File sd = Environment.getExternalStorageDirectory();

						// sdcard??
						if (uri != null && uri.toString().equals(Uri.fromFile(sd).toString())) {

							clearAllDownloadList();
						}
					} else if (action.equals(MyPocketService.BC_CHANGE_UPLOAD_WIFI)) {
						// With no connected network this acts like a download cancel; the worker
						// is woken either way.
						if (!networkConfirm()) {
							bCancel = true;

							mService.cancelDownload();
						}

						mWorkerControl.run();
					}
				}
			}
		});
		thread.start();
	}

	@Override
	public void setService(MyPocketService service) {
		// Each non-null service starts a new worker thread through startDownload after stale
		// temporary files are checked.
		mService = service;

		// 初回起動時その他の処理もステキに...
		if (mService != null) {
			if (Util.isWritableStorage()) {
				checkDownloadTemporaryFile();
			}
			startDownload();
		}
	}

	/**
	 * ダウンロードフォルダにゴミが入っているかも
	 * ...入っていたら削除し、アテンションです
	 */
	private void checkDownloadTemporaryFile() {
		// The temporary path for index 0 is used only to find its parent folder; any entry in that
		// folder triggers deletion and a notification called with false.
		if (mService.isLogIn()) {
			// Download フォルダに居残りファイルが直下に居残ってないか...
			File file = FileSystemManager.getInstance().getDownloadTemporaryFilePath(mService.getLoginUserId(), 0);
			File dir = file.getParentFile();
			File [] list = dir.listFiles();
			if (list != null && list.length > 0) {
				FileSystemManager.getInstance().deleteDownloadTemporaryFiles(mService.getLoginUserId(), 0);

				// アテンション
				MyPocketNotification.getInstance().showNotification(mService, false);
			}
		}
	}

    /**
     * ダウンロード項目を追加します.
     *
     * @param fileId   ダウンロード ファイルID
     * @param file     保存先ファイル
     * @param groupId  同GroupのファイルID
     *
     * @return false   ダウンロード数上限でエラー
     */
    private boolean addFile(String fileId, File file, String groupId) {
    	synchronized (lock) {
	    	// With a limit of 1000, a list of 999 accepts one more entry and a list of 1000
	    	// rejects it; the caller counts false as an error.
	    	if ((mDownloadList.size() + 1) > MAX_DOWNLOAD_ENTRYS) {
	    		// ダウンロード数上限メッセージ... って
	    		// Facade 側でやってくれ
	    		return false;
	    	}
    	}

    	// Entry作成
    	final DownloadEntry entry = new DownloadEntry(fileId, file, groupId);
    	// New entries start in STATUS_WAIT, so addDownloadList takes its front-insertion branch.
    	addDownloadList(entry);

		return true;
    }

    /**
	 * 画像ダウンロード処理を開始します.
	 */
    public void addDownloadFiles(List<DownloadInfo> downloadInfos) {
		// Login is checked before each entry; a logout mid-loop returns at once with no wake and
		// no hint. Example: three infos against a list of 999 give entrys=1 and error=2, so the
		// worker is woken and hint N08 is shown once.
		int error = 0;
		int entrys = 0;
		for (final DownloadInfo downloadInfo: downloadInfos) {
    		// ログイン確認
			if (checkLogIn() == false) {
				return;
			}

			// ファイル追加
			boolean result = addFile(downloadInfo.getFileId(), downloadInfo.getSaveFile(), downloadInfo.getGroupId());
			if (result == true) {
				entrys++;
			}
			else {
				error++;
			}
		}

		// ログインしていないなら何もしない
		if (checkLogIn() == false) {
			return;
		}

		// 追加エントリーがあればスレッドを動かす
		if (entrys > 0) {
			mWorkerControl.run();
		}

		// エラーメッセージ
		if (error > 0) {
			showHint(mService.getString(R.string.N08));
		}
    }

    private boolean checkLogIn() {
		// Requires both a service and an active login.
		return mService != null && mService.isLogIn();
	}

    /**
     * ダウンロードスレッド処理を開始します.
     */
    private void startDownload() {
    	// スレッド起動
		Thread thread = new Thread(mDownloadWorker);
		thread.start();
    }

    /** ダウンロードスレッド */
    Runnable mDownloadWorker = new Runnable() {
		// start() resets the flags, so the first pass of downloader checks the list straight away
		// instead of waiting.
		@Override
		public void run() {
			// ダウンロードスレッド通知制御開始
			mWorkerControl.start();

			// ダウンロード処理起動
			downloader();
		}
    };

    /**
     * ダウンロード状態機械
     *   OK, NG の捌き方
     */
    private void downloader() {
   		DownloadEntry entry;

		while(mDownloadLoop) {
			entry = null;
   			// The worker waits only when the previous pass found the list empty and no run() has
   			// come since.
   			if (mWorkerControl.isKeepRunning() == false && mWorkerControl.isWaitTop()) {
   				mWorkerControl.waitNow();
   			}
   			mWorkerControl.start();

			synchronized (mDownloadList) {
	        	// The head entry is read but not removed; only deleteDownloadList or
	        	// clearAllDownloadList take it out, so it stays at index 0 until its fetch
	        	// completes.
	        	if (mDownloadList.size() > 0) {
	        		// プログレス状態へ遷移
					if (mIsProgressDownload == false) {
						MyPocketNotification.getInstance().showProgress(mService);
						mIsProgressDownload = true;
						DebugUtil.LOG.d(TAG, "downloader: start mIsProgressDownload=%s", mIsProgressDownload);
					}

					// ダウンロード可能なリクエストを取り出す
					entry = mDownloadList.get(0);
	        	} else {
	        		// プログレス状態解除
	        		if (mIsProgressDownload == true) {
						// When the queue drains after a progress run, the final notification
						// reflects mProgressResult, and the counters are reset so the next batch
						// starts at 0 percent.
						DebugUtil.LOG.d(TAG, "downloader: stop mIsProgressDownload=%s", mIsProgressDownload);
	        			// 通知をクリアベースで実装ー
						DebugUtil.LOG.d(TAG, "downloader: >> mProgressResult=%s", mProgressResult);
						MyPocketNotification.getInstance().showNotification(mService, mProgressResult);

						mTotalDownloadCount = 0;
						mTotalEntryCount = 0;
						mTotalRatio = 0;
						mProgressResult = true;
						mIsProgressDownload = false;
						DebugUtil.LOG.d(TAG, "downloader: >> mIsProgressDownload=%s", mIsProgressDownload);
	        		}

					// スレッド休止
					mWorkerControl.waitTop();
	        	}
			}

        	// The fetch runs outside the list lock, so adds and clears can proceed while it is in
        	// flight.
        	if (entry != null) {
        		downloadEntry(entry);
        	}
		}
    }

    /**
	 * ダウンロードエントリの実処理.
	 */
	private void downloadEntry(final DownloadEntry entry) {
		FileInfo result;

		// With no service, nothing happens and the entry stays at the head, so the next pass tries
		// it again.
		if (mService != null) {
			// PROGRESS lets cancel() abort the service download; bCancel is then reset so only a
			// cancel arriving during this fetch counts.
			entry.setStatus(DownloadEntry.STATUS_PROGRESS);

			// ダウンロードエントリの処理状態を変更します.
			bCancel = false;

			// The photo-share result is wrapped in a FileInfo so that both paths share the status
			// checks below.
			if (entry.mGroupId != null) {
				result = this.mService.getFileManager().getFile(entry.mFileId, entry.mOrigiFile, entry.mGroupId);
			} else {
				PhfrEntry res = this.mService.getPhotoShareManager().getFile(entry.mFileId, entry.mOrigiFile);
				result = new FileInfo();
				result.setResult(res);
			}

			// 結果を待つ system_status を見ないと...
			// 取得結果: 1=正常, 2/16=応答無し, 3=サーバエラー
			if (result.getStatus() == 1) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					;
				}

				// Ignored if the entry was cancelled meanwhile, because STATUS_CANCEL is sticky; a
				// success with bCancel set still clears the whole list.
				entry.setStatus(DownloadEntry.STATUS_OK);
				if (!bCancel) {
					// ダウンロードエントリを配列から削除します.
					deleteDownloadList(entry);
				} else {
					// キャンセルが実行された場合は全ての配列を削除します
					clearAllDownloadList();
				}
			} else if (entry.getStatus() == DownloadEntry.STATUS_CANCEL ||
					   bCancel) {
				// ダウンロードエントリ ステータス キャンセル
				entry.setStatus(DownloadEntry.STATUS_CANCEL);
				// キャンセルが実行された場合は全ての配列を削除します
				clearAllDownloadList();
			} else if (result.getStatus() == 2 ||
					   result.getStatus() == 16) {
				// No response (status 2 or 16) marks the entry and drops the whole queue.
				entry.setStatus(DownloadEntry.STATUS_NORESPONSE);
				clearAllDownloadList();
			} else if (result.getStatus() == 3) {
				// Every non-success branch ends in clearAllDownloadList, so a single failure
				// discards all remaining entries and marks the batch as failed.
				if (result.getErrorCode().equals(ATOM_ERR_0030E) ||
					result.getErrorCode().equals(ATOM_ERR_0052E) ||
					result.getErrorCode().equals(ATOM_ERR_0003E) ||
					result.getErrorCode().equals(ATOM_ERR_0176E)) {
					DebugUtil.LOG.d(TAG, "login error %s", result.getErrorCode());
					entry.setStatus(DownloadEntry.STATUS_STOP);
				} else {
					entry.setStatus(DownloadEntry.STATUS_ERROR);
				}
				DebugUtil.LOG.d(TAG, "downloadEntry: STATUS_SERVER_ERROR >> call clearAllDownloadList()");
				clearAllDownloadList();
			} else {
				entry.setStatus(DownloadEntry.STATUS_ERROR);
				clearAllDownloadList();
			}
		}
	}

	/**
	 * ネットワークチェック.
	 *
	 * @return true  接続あり
	 */
	private boolean networkConfirm() {
		boolean result = false;
		// Returns true as soon as any network reports itself connected.
		ConnectivityManager cm = (ConnectivityManager)mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] nis = cm.getAllNetworkInfo();
		for (NetworkInfo ni : nis) {
			if (checkNetworkInfo(ni)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/** ネットワークチェック */
	private boolean checkNetworkInfo(NetworkInfo netwrokInfo) {
		// A null NetworkInfo counts as not connected.
		boolean ret = netwrokInfo == null? false: netwrokInfo.isConnected();
		return ret;
	}

    /**
     * ダウンロードリスト追加.
     *
     * @param entry DownloadEntry
     */
    private void addDownloadList(DownloadEntry entry) {
    	synchronized (mDownloadList) {
	    	// Entries with an error status go to the tail. All others are inserted at
	    	// mAddListIndex, keeping new entries in FIFO order. Example: with an empty list, A
	    	// goes to 0 (index becomes 1) and B goes to 1 (index becomes 2).
	    	if (entry.getStatus() == DownloadEntry.STATUS_ERROR ||
	    		entry.getStatus() == DownloadEntry.STATUS_NORESPONSE ||
	    		entry.getStatus() == DownloadEntry.STATUS_SIZE_ERROR) {
	    		// Error の場合は無条件で最終登録( retry 的な発想で)
	    		mDownloadList.add(mDownloadList.size(), entry);
	    	}
	    	else {
		    	// 後続の upload loop に先行して注入させる
	    		mDownloadList.add(mAddListIndex, entry);
	    		mAddListIndex++;
	    	}

	    	// Incremented even outside a progress run, where updateProgress returns early.
	    	mTotalEntryCount++;
	    	updateProgress();
    	}
    }

    /**
     * ダウンロードリスト削除.
     *
     * @param entry DownloadEntry
     */
    private void deleteDownloadList(DownloadEntry entry) {
    	synchronized (mDownloadList) {
    		// 呼び出し元の条件から last から削除でよい
	    	int removeIndex = mDownloadList.lastIndexOf(entry);

	    	// 本気で、あっちのスレッドからメモリ破壊してたりしないか
	    	if (removeIndex > -1) {
	   			mDownloadList.remove(removeIndex);
	    		// Keeps mAddListIndex just past the remaining new entries. Example: with [A,B] and
	    		// index 2, removing A at 0 gives index 1, so the next add lands after B.
	    		if (removeIndex < mAddListIndex) {
	    			mAddListIndex--;
	    		}

	    		mTotalDownloadCount++;
	    		updateProgress();
	    	}
    	}
    }

    /**
     * ダウンロードリスト全削除.
     *
     * @return リストに項目があり削除した場合 true
     */
    private boolean clearAllDownloadList() {
    	// Returns false when the list was already empty; during a progress run any clear marks the
    	// batch as failed.
    	boolean ret = true;

    	synchronized (mDownloadList) {
    		if (mIsProgressDownload == true) {
    			// とにかく一つでも エラーになったら 失敗させたいね！
    			mProgressResult = false;
    			DebugUtil.LOG.d(TAG, "clearAllDownloadList: mProgressResult=%s", mProgressResult);
    			DebugUtil.LOG.d(TAG, "clearAllDownloadList: >> mIsProgressDownload=%s", mIsProgressDownload);
    		}

	    	if (mDownloadList.size() > 0) {
	    		mDownloadList.clear();
	    		mAddListIndex = 0;
	    	} else {
	        	ret = false;
	        }
    	}

    	return ret;
    }

    /**
     * 進捗状況更新.
     */
	private void updateProgress() {
		// Example: 3 of 8 done gives 300/8 = 37.5, truncated to 37; the notification and listener
		// fire only when this differs from mTotalRatio.
		if (mIsProgressDownload == false) {
			return;
		}
		double ratioDbl = ((double)(mTotalDownloadCount*100) / (double)mTotalEntryCount);
		int ratio = (int) ratioDbl;
		DebugUtil.LOG.d(TAG, "updateProgress(): mTotalDownloadCount=[%d] mTotalEntryCount=[%d]", mTotalDownloadCount, mTotalEntryCount);
		DebugUtil.LOG.d(TAG, "updateProgress(): ratio=[%d] mTotalRatio=[%d] ratioDbl=[%s]", ratio, mTotalRatio, String.valueOf(ratioDbl));
		if (ratio != mTotalRatio) {
			mTotalRatio = ratio;
			MyPocketNotification.getInstance().updateProgress(mService, mTotalRatio);
			// 更新!
			mService.getProgressListener().onDownloadProgress(ratio);
		}
	}

	/**
	 * ダイアログからのメッセージ表示.
	 *
	 * @param msg String
	 */
	private void showHint(final String msg) {
		// The no-argument Handler is bound to the thread that constructed the manager, so the
		// popup runs there rather than on the worker or broadcast thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Util.hintPopup(mService, msg);
			}
		});
	}

	/**
     * マイポケットサービス返還用ユーティリティ.
     * path getter (...ユーザがMyPocketと強い関連があって...)
     */
	public static String getDownloadFolderPath() {
		// Static pass-through to the FileSystemManager singleton.
		return FileSystemManager.getInstance().getDownloadFolderPath();
	}

	/**
	 * ダウンロードファイルを移動します.
	 */
	public static FileSystemManager.MoveResults moveDownloadFile() {
		// Static pass-through; the move itself and its results come from FileSystemManager.
		return FileSystemManager.getInstance().moveDownloadFile();
	}
}
