/*
 * onCreate starts everything in a fixed order. First the process manager, the singleton managers
 * and the app folder, then the managers, then the broadcast receivers. BackupManager comes last,
 * followed by the user's folders and cache when a login is saved. Each server call runs its
 * CommonProcess between registProcess and unregistProcess, so logOut can cancel it through
 * cancelAllProcess. Most results then pass through handleCheckResultError, which may log the user
 * out. Shared state lives in SessionManager and in mCache, which is enabled per user by
 * prepareUser and disabled on logout and destroy.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.ralsanor.mypocket.backup.service.BackupManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;

/**
 * マイポケットサービス.
 * The background hub: keeps the login, owns every manager, hands broadcasts to them and fronts the
 * common server calls. Screens bind to it through MyPocketBinder.
 */
public class MyPocketService extends Service {
	private static final String TAG = "MyPocketService";

	// ブロードキャスト
	public static final String BC_LOGIN = "jp.co.ralsanor.mypocket.tablet.BC_LOGIN";
	/**
	 * Not every action listed here is in mReceiver's filter. The BC_UPLOAD_* actions are only
	 * sent, by the service or others, and never handed to the managers by mReceiver.
	 */
	public static final String BC_LOGOUT = "jp.co.ralsanor.mypocket.tablet.BC_LOGOUT";
	public static final String BC_DOWNLOAD_CALCEL = "jp.co.ralsanor.mypocket.tablet.BC_DOWNLOAD_CANCEL";
	public static final String BC_CHANGE_UPLOAD_WIFI = "jp.co.ralsanor.mypocket.tablet.BC_CHANGE_UPLOAD_WIFI";
	public static final String BC_CHANGE_SYNC_WIFI = "jp.co.ralsanor.mypocket.tablet.BC_CHANGE_SYNC_WIFI";
	public static final String BC_UPLOAD_LIST_CHANGE = "jp.co.ralsanor.mypocket.tablet.BC_UPLOAD_LIST_CHANGE";
	public static final String BC_UPLOAD_STATUS_CHANGE = "jp.co.ralsanor.mypocket.tablet.BC_UPLOAD_STATUS_CHANGE";
	public static final String BC_UPLOAD_PROGRESS = "jp.co.ralsanor.mypocket.tablet.BC_UPLOAD_PROGRESS";
	public static final String BC_SYNC_START = "jp.co.ralsanor.mypocket.tablet.BC_SYNC_START";
	public static final String BC_SYNC_FINISH = "jp.co.ralsanor.mypocket.tablet.BC_SYNC_FINISH";
	public static final String BC_SYNC_PROGRESS = "jp.co.ralsanor.mypocket.tablet.BC_SYNC_PROGRESS";
	public static final String BC_REQUEST_SYNC = "jp.co.ralsanor.mypocket.tablet.BC_REQUEST_SYNC";

	/** Folder kinds (spfile:kind) that allow no operation; listings drop them. */
	static int[] KIND_NO_OP_FOLDERS = { 11, 12, 14, 15, 16, 17, 18 };

	/** Access key of the REST token call (a placeholder, like the other secrets of the code). */
	private static final String REST_ACCESS_KEY = "YOUR_REST_ACCESS_KEY";
	/** UsernameType of the X-WSSE login (a login id). */
	private static final int USERNAME_TYPE = 1;

	/**
	 * Return values of handleCheckResultError.
	 */
	private static final int CHECK_OK = 0;
	private static final int CHECK_ERROR = 1;
	private static final int CHECK_LOGOUT = 2;

	/**
	 * 接続先定義.
	 */
	public static class AppConstants {
		public final String END_POINT = "https://service.example/atom/smart";
		public final String END_POINT_PHOTO = "https://service.example/atom/smart/photo";
		public final String END_POINT_PHOTO_EX = "https://service.example/atom/smart/photoex";
		public final String END_POINT_MOVIE = "https://service.example/atom/smart/movie";
		public final String END_POINT_FILE = "https://service.example/atom/smart/file";
		public final String END_POINT_FILE_EX = "https://service.example/atom/smart/fileex";
		public final String END_POINT_DIARY = "https://service.example/atom/smart/diary";
		public final String END_POINT_GROUP = "https://service.example/atom/smart/group";
		public final String END_POINT_PHFR = "https://photo-service.example/atom/phfr";
		public final String END_POINT_PERSON_TAG = "https://service.example/atom/smart/face";
		public final String END_POINT_PERSON_TAG_GROUP = "https://service.example/atom/smart/facegroup";
		public final String END_POINT_USER = "https://service.example/atom/smart/user";
		public final String END_POINT_OPTION = "https://service.example/atom/smart/option";
		public final String END_POINT_REST_USERS = "https://api.example/rest/users";
		public final String END_POINT_FACE = "https://api.example/face";
		public final String END_POINT_ADDRESS = "https://backup-service.example/atom/sync";
		public final String STREAMING_URL = "https://api.example/streaming/url";
		public final String ACTION_LOG_POST_URL = "https://api.example/actionlog/post";
		public final String URL_PHOTOFRIEND = "https://share-service.example";

		public final String DEFAULT_USER_AGENT1 = "MyPocket/1.0 (Android; Tablet)";
		public final String DEFAULT_USER_AGENT2 = "MyPocket-User/1.0 (Android; Tablet)";
		public final String DEFAULT_CLIENT_CODE = "mypocket_tablet";
		public final String APPLICATION_ID_FACE = "mypocket_tablet_face";

		/**
		 * Both flags are false, so certificate trust is not ignored for streaming or action-log
		 * calls.
		 */
		public final boolean STREAMING_URL_IGNORE_TRUST = false;
		public final boolean ACTION_LOG_IGNORE_TRUST = false;

		// 写真 (END_POINT_PHOTO[, id])
		public final String URL_PHOTO_POST_TAG = "%s/tag/post";
		/**
		 * In every format, the first %s is the endpoint. URL_PHOTO_CHANGE_PHOTO and
		 * URL_PHOTO_DELETE_PHOTO format to the same path.
		 */
		public final String URL_PHOTO_POST_PHOTO = "%s/photo/post";
		public final String URL_PHOTO_POST_PHOTO_TO_ALBUM = "%s/photo/post/album_id=%s";
		public final String URL_PHOTO_CHANGE_PHOTO = "%s/photo/edit/file_id=%s";
		public final String URL_PHOTO_DELETE_PHOTO = "%s/photo/edit/file_id=%s";
		public final String URL_PHOTO_DOWNLOAD_URL = "%s/downloadurl/post";
		public final String URL_PHOTO_ADD_ALBUM = "%s/album/post";
		// ファイル (END_POINT_FILE or END_POINT_FILE_EX, then the ids in the callers' order)
		public final String URL_FILE_ADD_FILE = "%s/file/post/folder_id=%s/group_id=%s";
		/**
		 * The id order differs between formats. ADD_FILE takes folder then group, while
		 * ADD_BACKUP_FILE takes group then folder. Swapping the arguments builds a wrong path
		 * without any error.
		 */
		public final String URL_FILE_ADD_BACKUP_FILE = "%s/file/post/group_id=%s/folder_id=%s";
		public final String URL_FILE_ADD_FOLDER = "%s/folder/post/group_id=%s/folder_id=%s";
		/**
		 * URL_FILE_DELETE_FILE and URL_FILE_CHANGE_FILE format to the same path.
		 */
		public final String URL_FILE_DELETE_FILE = "%s/file/edit/file_id=%s/group_id=%s";
		public final String URL_FILE_COPY_FILE = "%s/copy/edit/group_id=%s/file_id=%s/target_group_id=%s/target_folder_id=%s";
		public final String URL_FILE_CHANGE_FILE = "%s/file/edit/file_id=%s/group_id=%s";
		public final String URL_FILE_CHANGE_BACKUP_FILE = "%s/file/edit/group_id=%s/folder_id=%s/file_id=%s";
		public final String URL_FILE_CHANGE_FOLDER = "%s/folder/edit/group_id=%s/current_folder_id=%s/folder_id=%s";
		public final String URL_FILE_OVERWRITE_FILE = "%s/overwrite/post/group_id=%s/folder_id=%s/file_id=%s";
		// 日記 (END_POINT_DIARY[, diary id[, file id]])
		public final String URL_DIARY_ADD_DIARY = "%s/diary/post/group_id=0";
		/**
		 * Diary paths fix group_id=0. URL_DIARY_ADD_DIARY takes only the endpoint.
		 */
		public final String URL_DIARY_CHANGE_DIARY = "%s/diary/edit/group_id=0/diary_id=%s";
		public final String URL_DIARY_DELETE_DIARY = "%s/diary/edit/group_id=0/diary_id=%s";
		public final String URL_DIARY_RELATE_PHOTO = "%s/diary/relate/edit/group_id=0/diary_id=%s/file_id=%s";

		/**
		 * Package-private, so the constants come from the service's one instance through getConst.
		 */
		AppConstants() {
		}
	}

	/**
	 * バインダー.
	 */
	public class MyPocketBinder extends Binder {
		/**
		 * Returns this running service, for clients in the same process.
		 */
		public MyPocketService getService() {
			return MyPocketService.this;
		}
	}

	private final IBinder mBinder = new MyPocketBinder();
	private final AppConstants mConst = new AppConstants();
	/**
	 * Created once. prepareUser enables it for the logged-in user, and logOut and onDestroy
	 * disable it.
	 */
	private final CacheManager mCache = new CacheManager();
	private ProcessManager mProcessManager;

	private FileManager mFileManager;
	private PhotoManager mPhotoManager;
	private MovieManager mMovieManager;
	private MemoManager mMemoManager;
	private PersonTagManager mPersonTagManager;
	private FacialRecognitionManager mFacialRecognitionManager;
	private EditManager mEditManager;
	private DownloadManager mDownloadManager;
	private UploadManager mUploadManager;
	private AutoUploadManager mAutoUploadManager;
	private DiskShareManager mDiskShareManager;
	private PhotoShareManager mPhotoShareManager;
	private PhotoPrivacyManager mPhotoPrivacyManager;
	private BackupManager mBackupManager;
	/**
	 * Managers in creation order. Broadcasts and onDestroy reach them in this order.
	 */
	private final List<IManager> mManagers = new ArrayList<IManager>();

	/** Hands every broadcast the service listens for to each manager. */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every manager sees every action the two filters let in and must ignore those it does
			// not handle.
			DebugUtil.LOG.d(TAG, "onReceive: action=%s", intent.getAction());
			for (IManager manager : mManagers) {
				manager.onReceive(context, intent);
			}
		}
	};

	/** Upload progress goes out as BC_UPLOAD_PROGRESS; download progress is shown by the notification. */
	private final IListener mProgressListener = new IListener() {
		// Ignored: nothing is broadcast for download progress.
		@Override
		public void onDownloadProgress(int progress) {
		}

		@Override
		public void onUploadProgress(int send, int total, int percent) {
			// The extras carry the percent, the bytes sent and the total. For example, 512 of 2048
			// bytes is sent with PROGRESS 25.
			Intent intent = new Intent(BC_UPLOAD_PROGRESS);
			intent.putExtra("PROGRESS", percent);
			intent.putExtra("PROGRESS_BYTE", send);
			intent.putExtra("CONTENT_BYTE", total);
			sendBroadcast(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		DebugUtil.LOG.d(TAG, "onCreate");
		// The process manager exists before any manager is created or any call is made.
		mProcessManager = new ProcessManager(this);
		ActionLogManager.getInstance().init(this, this);
		AutoLabelManager.getInstance().init(this, this);
		FileSystemManager.getInstance().createApplicationFolder();

		// add gives each manager the service before its onCreate, then appends it to mManagers.
		mFileManager = add(new FileManager());
		mPhotoManager = add(new PhotoManager());
		mMovieManager = add(new MovieManager());
		mMemoManager = add(new MemoManager());
		mPersonTagManager = add(new PersonTagManager());
		mFacialRecognitionManager = add(new FacialRecognitionManager());
		mEditManager = add(new EditManager());
		// The download and upload managers' onCreate makes the list that their setService starts
		// working on, so onCreate comes first for these two.
		mDownloadManager = new DownloadManager();
		mDownloadManager.onCreate();
		mDownloadManager.setService(this);
		// Added by hand, because onCreate has to run before setService for these two managers.
		mManagers.add(mDownloadManager);
		mUploadManager = new UploadManager();
		mUploadManager.onCreate();
		mUploadManager.setService(this);
		mManagers.add(mUploadManager);
		mAutoUploadManager = add(new AutoUploadManager());
		mDiskShareManager = add(new DiskShareManager());
		mPhotoShareManager = add(new PhotoShareManager());
		mPhotoPrivacyManager = add(new PhotoPrivacyManager());

		// The receiver must be in place before BackupManager.onCreate broadcasts BC_LOGIN for a saved login.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BC_LOGIN);
		filter.addAction(BC_LOGOUT);
		filter.addAction(BC_DOWNLOAD_CALCEL);
		filter.addAction(BC_CHANGE_UPLOAD_WIFI);
		filter.addAction(BC_CHANGE_SYNC_WIFI);
		filter.addAction(BC_SYNC_START);
		filter.addAction(BC_SYNC_PROGRESS);
		filter.addAction(BC_SYNC_FINISH);
		filter.addAction(BC_REQUEST_SYNC);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The media actions need a second filter. Their intents carry a file URI, and a filter
		// with a data scheme matches only intents that have data, so the action-only broadcasts
		// above would no longer match.
		registerReceiver(mReceiver, filter);
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		mediaFilter.addDataScheme("file");
		registerReceiver(mReceiver, mediaFilter);

		// With a saved login, the user's folders and cache are prepared at once. No new login is
		// needed.
		mBackupManager = add(new BackupManager());
		if (isLogIn()) {
			prepareUser();
		}
	}

	/**
	 * The order setService, then onCreate, then register means a manager's onCreate can already
	 * use the service. The manager is returned with its own type for the field.
	 */
	private <T extends IManager> T add(T manager) {
		manager.setService(this);
		manager.onCreate();
		mManagers.add(manager);
		return manager;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// MyPocketScheduler's alarm starts the service with BC_REQUEST_SYNC.
		if (intent != null && BC_REQUEST_SYNC.equals(intent.getAction())) {
			mBackupManager.onReceive(this, intent);
		}
		// Asks Android to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		DebugUtil.LOG.d(TAG, "onDestroy");
		// The receiver is removed first, so no broadcast reaches a manager after its onDestroy.
		unregisterReceiver(mReceiver);
		for (IManager manager : mManagers) {
			manager.onDestroy();
		}
		mCache.disableCacheManager();
		super.onDestroy();
	}

	/** Folders and cache of the logged-in user. */
	private void prepareUser() {
		// Needs a login: the folders and cache are made for the session's user id.
		String userId = getLoginUserId();
		FileSystemManager fsm = FileSystemManager.getInstance();
		fsm.createApplicationFolder();
		fsm.createIdFolder(userId);
		// The cache is stored under the user's folder and uses the user's own preferences.
		mCache.enableCacheManager(this, new File(fsm.getUserIdFolderPath()),
				Util.getSharedPreferences(this, userId));
	}

	// getter
	public AppConstants getConst() {
		return mConst;
	}

	ProcessManager getProcessManager() {
		return mProcessManager;
	}

	public CacheManager getCache() {
		return mCache;
	}

	public FileManager getFileManager() {
		return mFileManager;
	}

	public PhotoManager getPhotoManager() {
		return mPhotoManager;
	}

	public MovieManager getMovieManager() {
		return mMovieManager;
	}

	public MemoManager getMemoManager() {
		return mMemoManager;
	}

	public PersonTagManager getPersonTagManager() {
		return mPersonTagManager;
	}

	public FacialRecognitionManager getFacialRecognitionManager() {
		return mFacialRecognitionManager;
	}

	public EditManager getEditManager() {
		return mEditManager;
	}

	public DownloadManager getDownloadManager() {
		return mDownloadManager;
	}

	public UploadManager getUploadManager() {
		return mUploadManager;
	}

	public DiskShareManager getDiskShareManager() {
		return mDiskShareManager;
	}

	public PhotoShareManager getPhotoShareManager() {
		return mPhotoShareManager;
	}

	public PhotoPrivacyManager getPhotoPrivacyManager() {
		return mPhotoPrivacyManager;
	}

	public BackupManager getBackupManager() {
		return mBackupManager;
	}

	IListener getProgressListener() {
		return mProgressListener;
	}

	// セッション
	public boolean isLogIn() {
		return SessionManager.getInstance().isLogIn();
	}

	public String getLoginUserId() {
		return SessionManager.getInstance().getUserId();
	}

	public String getPassword() {
		return SessionManager.getInstance().getPassword();
	}

	/**
	 * ログイン. On success the login is kept (session.db), the user's folders and cache are made
	 * ready and BC_LOGIN is broadcast.
	 */
	public Result logIn(String id, String pass) {
		// The process is registered for the length of the call, so logOut can cancel it. It is
		// unregistered even if the call throws. result is only read after a normal return.
		CommonProcess process = new CommonProcess();
		Result result = null;
		try {
			mProcessManager.registProcess(process);
			result = process.logIn(id, pass, mConst.DEFAULT_CLIENT_CODE, USERNAME_TYPE);
		} finally {
			mProcessManager.unregistProcess(process);
		}
		// Status 1 is success. Status 2 goes to handleCheckResultError to get a network status.
		// Any other status is returned without changing the session.
		if (result.getStatus() == 1) {
			// The username type is stored as a string, "1".
			SessionManager.getInstance().setLoginInfo(this, id, pass, mConst.DEFAULT_CLIENT_CODE,
					Integer.toString(USERNAME_TYPE));
			prepareUser();
			sendBroadcast(new Intent(BC_LOGIN));
		} else if (result.getStatus() == 2) {
			handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * ログアウト. Cancels every running process, forgets the login and the cache, broadcasts BC_LOGOUT.
	 */
	public void logOut() {
		// Running processes are canceled before the session they use is cleared.
		mProcessManager.cancelAllProcess();
		SessionManager.getInstance().clear(this);
		mCache.disableCacheManager();
		sendBroadcast(new Intent(BC_LOGOUT));
	}

	/**
	 * Result check shared by the managers: 0 ok, 1 error (a network error gets its network status),
	 * 2 logged out because the server refused the login.
	 */
	public int handleCheckResultError(Result result) {
		// null gives CHECK_ERROR. Status 2 sets the network status, 1 when connected and 2 when
		// not, and gives CHECK_ERROR. Status 3 with HTTP 400 and one of the four codes logs out:
		// for example, status 3, HTTP 400 and ATOM0030E returns CHECK_LOGOUT. Other status 3
		// results give CHECK_ERROR, and every remaining status gives CHECK_OK.
		int check = CHECK_ERROR;
		if (result != null) {
			if (result.getStatus() == 2) {
				if (checkNetworkConnection()) {
					result.setNetworkStatus(1);
				} else {
					result.setNetworkStatus(2);
				}
			} else if (result.getStatus() == 3) {
				if (result.getHttpStatusCode() == 400) {
					String code = result.getErrorCode();
					if ("ATOM0003E".equals(code) || "ATOM0030E".equals(code)
							|| "ATOM0052E".equals(code) || "ATOM0176E".equals(code)) {
						logOut();
						check = CHECK_LOGOUT;
					}
				}
			} else {
				check = CHECK_OK;
			}
		}
		return check;
	}

	// 共通処理
	public EntryList getTagInfoList() {
		CommonProcess process = new CommonProcess();
		EntryList result;
		try {
			mProcessManager.registProcess(process);
			result = process.getTagInfoList();
		} finally {
			mProcessManager.unregistProcess(process);
		}
		// The check's return value is not used. The caller reads the result's status, and a logout
		// has already happened inside the check.
		handleCheckResultError(result);
		return result;
	}

	public TagInfo addTag(String tagName) {
		CommonProcess process = new CommonProcess();
		TagInfo result;
		try {
			mProcessManager.registProcess(process);
			result = process.addTag(tagName);
		} finally {
			mProcessManager.unregistProcess(process);
		}
		handleCheckResultError(result);
		return result;
	}

	public ServerInfo getServerInfo() {
		CommonProcess process = new CommonProcess();
		ServerInfo result;
		try {
			mProcessManager.registProcess(process);
			result = process.getServerInfo();
		} finally {
			mProcessManager.unregistProcess(process);
		}
		handleCheckResultError(result);
		return result;
	}

	public long getUploadFileSize() {
		CommonProcess process = new CommonProcess();
		try {
			mProcessManager.registProcess(process);
			// This call returns its value without passing through handleCheckResultError.
			return process.getUploadFileSize();
		} finally {
			mProcessManager.unregistProcess(process);
		}
	}

	/**
	 * Reads the user's cocoa id from the user service (link "user", user_id=...) and keeps it in the
	 * user's preferences.
	 */
	public UserEntry getCocoaId() {
		CommonProcess process = new CommonProcess();
		UriList uriList;
		try {
			mProcessManager.registProcess(process);
			uriList = process.getUserServiceURI();
		} finally {
			mProcessManager.unregistProcess(process);
		}
		handleCheckResultError(uriList);
		UserEntry entry = new UserEntry();
		entry.setResult(uriList);
		// The returned entry carries the URI list's status. A cocoa id is read and saved only on
		// status 1.
		if (uriList.getStatus() == 1) {
			Uri uri = uriList.getUri("user");
			String cocoaId = Util.getUserIdFromUri(uri == null ? null : uri.toString());
			MyPocketUtils.setPreferenceCocoaId(Util.getSharedPreferences(this, getLoginUserId()), cocoaId);
			entry.setCocoaId(cocoaId);
		}
		return entry;
	}

	/** Mail address (user/edit) and names (name/edit) of the logged-in user. */
	public UserEntry getUserInfo() {
		String cocoaId = MyPocketUtils.getPreferenceCocoaId(Util.getSharedPreferences(this, getLoginUserId()));
		// An empty saved cocoa id means it has not been read yet. It is fetched and saved first,
		// and a failure returns that entry unchanged.
		if (cocoaId.length() == 0) {
			UserEntry idEntry = getCocoaId();
			if (idEntry.getStatus() != 1) {
				return idEntry;
			}
			cocoaId = idEntry.getCocoaId();
		}
		CommonProcess process = new CommonProcess();
		UserEntry entry;
		UserEntry name = null;
		try {
			mProcessManager.registProcess(process);
			entry = process.getUserInfo(cocoaId);
			// Names are read only after the mail address succeeds. A failed name call replaces the
			// entry's status but keeps the mail address.
			if (entry.getStatus() == 1) {
				name = process.getUserName(cocoaId);
			}
		} finally {
			mProcessManager.unregistProcess(process);
		}
		if (name != null) {
			if (name.getStatus() == 1) {
				entry.setNickName(name.getNickName());
				entry.setUserName(name.getUserName());
			} else {
				entry.setResult(name);
			}
		}
		// The cocoa id is set even on failure, so callers still get it.
		entry.setCocoaId(cocoaId);
		handleCheckResultError(entry);
		return entry;
	}

	/** Gets the REST access token of the logged-in user and keeps it with its access key. */
	public void getAccessToken() {
		SessionManager session = SessionManager.getInstance();
		CommonProcess process = new CommonProcess();
		LoginInfo info;
		try {
			mProcessManager.registProcess(process);
			info = process.getAccessToken(session.getUserId(), session.getPassword(), REST_ACCESS_KEY,
					session.getIdType());
		} finally {
			mProcessManager.unregistProcess(process);
		}
		// The token and the access key are saved together only on status 1. On failure, the saved
		// token is left as it was.
		if (info.getStatus() == 1) {
			session.setAccessToken(info.getToken());
			session.setAccessKey(REST_ACCESS_KEY);
		}
	}

	public UserInfo getUserInfoRest() {
		CommonProcess process = new CommonProcess();
		try {
			mProcessManager.registProcess(process);
			// Returned as it is, without handleCheckResultError.
			return process.getUserInfoRest();
		} finally {
			mProcessManager.unregistProcess(process);
		}
	}

	// キャッシュ
	public void setAllFeedsExpired() {
		// setAllFeedsExpired and cacheExpired do the same thing.
		mCache.setAllFeedsExpired();
	}

	public void cacheExpired() {
		mCache.setAllFeedsExpired();
	}

	public void clearAllCache() {
		mCache.deleteAll();
	}

	/**
	 * Brings the cache up to date: every feed is marked expired, then the tag, album and category
	 * lists are read again from the server (and so cached again). Returns the first failure, or
	 * status 1.
	 */
	public Result syncCache() {
		// Status 4 means not logged in, and nothing is fetched.
		Result result = new Result();
		if (!isLogIn()) {
			result.setStatus(4);
			return result;
		}
		// Every feed is marked expired first, so the reads below go to the server instead of
		// returning cached feeds.
		mCache.setAllFeedsExpired();
		Result[] steps = new Result[7];
		steps[0] = getTagInfoList();
		steps[1] = mPhotoManager.getAlbumList();
		steps[2] = mPhotoManager.getTagList();
		steps[3] = mMovieManager.getAlbumList();
		steps[4] = mMovieManager.getTagList();
		steps[5] = mFileManager.getTagList();
		// All seven reads run even after one fails. The loop then picks the first failure in this
		// order: if the tags succeed and the photo albums return status 2, the result is status 0
		// carrying the album result. A null step also counts as a failure.
		steps[6] = mFileManager.getFileTypeList();
		result.setStatus(1);
		for (Result step : steps) {
			if (step == null || step.getStatus() != 1) {
				result.setStatus(0);
				result.setResult(step);
				break;
			}
		}
		return result;
	}

	// その他
	public boolean checkNetworkConnection() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns false when there is no active network or it is not connected.
		return ni != null && ni.isConnected();
	}

	public void cancelUpload() {
		mProcessManager.cancelUploadProcess();
	}

	public void cancelDownload() {
		mProcessManager.cancelDownloadProcess();
	}

	public void cancelBackup() {
		mProcessManager.cancelBackupProcess();
	}

	public String getUploadFolderPath() {
		return FileSystemManager.getInstance().getUploadFolderPath();
	}

	/** Local images and videos (MediaStore), newest added first. */
	public EntryList getLocalMediaList() {
		EntryList photos = mPhotoManager.getLocalPhotoList();
		EntryList movies = mMovieManager.getLocalMovieList();
		List<EntryList.Entry> list = new ArrayList<EntryList.Entry>(photos.getEntryList());
		list.addAll(movies.getEntryList());
		Collections.sort(list, new Comparator<EntryList.Entry>() {
			@Override
			public int compare(EntryList.Entry a, EntryList.Entry b) {
				// Newest first: b is compared before a. An equal added date keeps the merge order,
				// photos before movies, because the sort is stable.
				return Long.compare(b.getAddedDate(), a.getAddedDate());
			}
		});
		EntryList result = new EntryList();
		result.setEntryList(list);
		result.setCount(String.valueOf(list.size()));
		// Carries the photo list's status if the photos failed. Otherwise it carries the movie
		// list's status.
		result.setResult(photos.getStatus() != 1 ? photos : movies);
		return result;
	}

	public void setAutoUploadPausing(boolean pause) {
		// Sets the flag on the auto-upload manager directly.
		mAutoUploadManager.mPause = pause;
	}
}
