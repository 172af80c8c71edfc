/*
 * Watches the external image and video media-store tables and either uploads newly captured camera
 * files or hands them to the Main activity. onCreate registers two content observers, and every
 * change they report goes to changeObserver. That method checks login, pause and the auto-upload
 * preference, then starts a thread that waits three seconds and posts a scan to mHandler. The scan
 * queries media added in the last ten seconds, keeps nonempty files under known camera folders
 * that are newer than mUploadtargetTime, and then advances that time. setService must be called
 * before onCreate, because onCreate reads the content resolver from the service.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

public class AutoUploadManager implements IManager {
	private final String TAG = "AutoUploadManager";


	// イメージファイルのターゲットとするパス
	private final String[] IMAGE_TARGET_PATH = new String[] {
		Environment.getExternalStorageDirectory() + "/DCIM/",
		Environment.getExternalStorageDirectory() + "/external_sd/DCIM/",
		"/mnt/extSdCard/DCIM/Camera",
		"/storage/extSdCard/DCIM/Camera",
		"/mnt/external_sd/DCIM",
		"/storage/removable/sdcard1/DCIM",
	};

	// ビデオファイルのターゲットとするパス
	private final String[] VIDEO_TARGET_PATH =  new String[] {
		Environment.getExternalStorageDirectory() + "/DCIM/",
		Environment.getExternalStorageDirectory() + "/movie/",
		Environment.getExternalStorageDirectory() + "/SD_VIDEO/",
		Environment.getExternalStorageDirectory() + "/external_sd/DCIM/",
		Environment.getExternalStorageDirectory() + "/external_sd/SD_VIDEO/",
		Environment.getExternalStorageDirectory() + "/3DVideo/",
		"/mnt/extSdCard/DCIM/Camera",
		"/storage/extSdCard/DCIM/Camera",
		"/mnt/external_sd/DCIM",
		"/storage/removable/sdcard1/DCIM",
    };

	// クライアントに送るエクストラキー（ステータス）
	public static final String EXTRA_KEY_RESULT_STUTAS = "result_status";

	// クライアントに送るエクストラキー（エラーコード）
	public static final String EXTRA_KEY_RESULT_ERROR_CODE = "error_code";

	// クライアントに送るエクストラキー（エラーメッセージ）
	public static final String EXTRA_KEY_RESULT_ERROR_MESSAGE = "error_message";

	// クライアントに送るエクストラキー（ネットワークステータスコード）
	public static final String EXTRA_KEY_RESULT_NETWORK_STATUS = "network_status";

	// クライアントに送るエクストラキー（httpステータス）
	public static final String EXTRA_KEY_RESULT_HTTP_STATUS_CODE = "http_status_code";

	// クライアントに送るエクストラキー（エラーハンドルのフラグ）
	public static final String EXTRA_KEY_ERROR_HANDLE = "error_handle";

	/**
	 * Used as the action of every intent sent to Main; setClassName then also names the component
	 * explicitly.
	 */
	private static final String MAIN = "jp.co.ralsanor.mypocket.tablet.home.Main";

	// メディア監視のディレイ時間
	private final long WAIT_TIME = 1000 * 3;

	// メディアログチェックの時間差（過去分）
	private final long TIME_ALLOWED = 1000 * 10;

	/**
	 * 一時停止かどうか（生成直後は false）
	 */
	protected boolean mPause = false;

	/**
	 * Doubles as the registered flag: it is non-null only between onCreate and onDestroy, and a
	 * posted scan returns early when it is null.
	 */
	private ContentResolver mContentResolver = null;

	private ImageMediaObserver mImageObserver = null;
	private VideoMediaObserver mVideoObserver = null;

	private MyPocketService mService = null;

	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the manager; all
	 * scans and error intents run on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * アップロード対象とする基準時間
	 */
	private long mUploadtargetTime = 0L;

	/**
	 * Positions in IMAGEFILE_COLUMNS and VIDEOFILE_COLUMNS (0 = _ID, 1 = DATA); reordering those
	 * arrays must keep these indices valid.
	 */
	private final int COLUMNS_ID = 0;
	private final int COLUMNS_DATA = 1;

	// 画像取得用
    private final String[] IMAGEFILE_COLUMNS = new String[] {
    	MediaStore.Images.Media._ID,
    	MediaStore.Images.Media.DATA,
    	MediaStore.Images.Media.MIME_TYPE,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE,
        MediaStore.Images.Media.DATE_TAKEN,
    };

    /**
     * date_added is in seconds, so getImageList divides its millisecond cutoff by 1000; for
     * example, a cutoff of 25,000 ms becomes the argument "25".
     */
    private final String IMAGE_SELECTION = "mime_type=? AND date_added>?";
    /**
     * Oldest additions first, with the display name breaking ties.
     */
    private final String IMAGE_SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + ", " + MediaStore.Images.Media.DISPLAY_NAME;
    /**
     * An equality match, so only JPEG rows are selected.
     */
    private final String IMAGE_MIME_ALLOWED = "image/jpeg";

    // ビデオ取得用
    private final String[] VIDEOFILE_COLUMNS = new String[] {
    	MediaStore.Video.Media._ID,
    	MediaStore.Video.Media.DATA,
    	MediaStore.Video.Media.MIME_TYPE,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.LATITUDE,
        MediaStore.Video.Media.LONGITUDE,
        MediaStore.Video.Media.DATE_TAKEN,
    };

    /**
     * LIKE with "video/%" matches any video MIME type, such as video/mp4 or video/3gpp.
     */
    private final String VIDEO_SELECTION = "mime_type like ? AND date_added>?";
    /**
     * Uses the Images constants, but both tables inherit these column names from
     * MediaStore.MediaColumns, so the order is valid for the video table.
     */
    private final String VIDEO_SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + ", " + MediaStore.Images.Media.DISPLAY_NAME;
    private final String VIDEO_MIME_ALLOWED = "video/%";

    /**
     * 画像、ビデオの監視登録
     */
	@Override
	public void onCreate() {
		DebugUtil.LOG.d(TAG, "onCreate");
		// Makes a repeated onCreate a no-op: observers are not registered twice, and
		// mUploadtargetTime is not reset.
		if (mContentResolver == null){
			// Starts the baseline at registration time, so media whose file was modified before
			// onCreate is never picked up.
			mUploadtargetTime = System.currentTimeMillis();
			mImageObserver = new ImageMediaObserver(new Handler());
			mVideoObserver = new VideoMediaObserver(new Handler());
			mContentResolver = mService.getContentResolver();
			// With notifyForDescendants set to false, only notifications for the table URI itself
			// reach onChange.
			mContentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mImageObserver);
			mContentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoObserver);
		}
	}

	/**
	 * 画像、ビデオの監視削除
	 */
	@Override
	public void onDestroy() {
		DebugUtil.LOG.d(TAG, "onDestroy");
		// Nulling mContentResolver after unregistering makes any scan still queued on mHandler
		// exit without querying.
		if (mContentResolver != null){
			mContentResolver.unregisterContentObserver(mImageObserver);
			mContentResolver.unregisterContentObserver(mVideoObserver);
			mContentResolver = null;
			mImageObserver = null;
			mVideoObserver = null;
		}
	}

	/**
	 * メディアの変更通知を受けて、別スレッドで一定時間待ってからアップロードする処理を行う
	 */
	private class ImageMediaObserver extends ContentObserver {
		/**
		 * The Handler passed here decides the thread on which onChange is delivered.
		 */
		public ImageMediaObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DebugUtil.LOG.d(TAG, "call onChange(%b)", selfChange);
			changeObserver(selfChange);
		}
	}

	private class VideoMediaObserver extends ContentObserver {
		public VideoMediaObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			DebugUtil.LOG.d(TAG, "call onChange(%b)", selfChange);
			changeObserver(selfChange);
		}
	}

	/**
	 * Ignores self-changes and does nothing unless the service is set, not paused, logged in, has
	 * preferences, and has auto-upload on. The folder and group are copied only when folder
	 * selection is enabled; otherwise MyRunnable keeps a null folder and group "0". Every
	 * qualifying notification starts its own thread, so a burst of changes yields several scans,
	 * and the advancing mUploadtargetTime keeps a later scan from re-sending files an earlier one
	 * took.
	 */
	private void changeObserver(boolean selfChange){
		if (!selfChange && mService != null && !mPause && mService.isLogIn()) {
			SharedPreferences pref = Util.getSharedPreferences(mService, mService.getLoginUserId());
			if (pref == null) {
				return;
			}
			if (!Util.getPreferenceUploadAuto(pref)) {
				return;
			}
			MyRunnable run = new MyRunnable();
			if (MyPocketUtils.getPreferenceAutoUploadFolderSelect(pref)) {
				run.mUploadFolder = MyPocketUtils.getPreferenceAutoUploadFolder(pref);
				run.mGroupId = MyPocketUtils.getPreferenceAutoUploadGroupId(pref);
			}
			Thread th = new Thread(run);
			th.start();
		}
	}


	/**
	 * type is 1 for an image and 2 for a video; dateadded holds the file's last-modified time in
	 * milliseconds, not the media-store date_added.
	 */
	private class MediaData {
		Uri uri;
		int type;
		String data;
		long dateadded = 0L;
	}

	/**
	 * 別スレッドでメディアの確認、アップロードを行う
	 */
	class MyRunnable implements Runnable {
		/**
		 * A null folder and group "0" are the defaults passed on when folder selection is off.
		 */
		String mUploadFolder = null;
		String mGroupId = "0";
		@Override
		public void run() {

			try {
				// Waits WAIT_TIME (3 s) on this worker thread; if interrupted, it logs and
				// continues at once.
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e) {
				DebugUtil.printStackTrace(e);
			}


			// The scan itself runs on mHandler's thread, so queries, mUploadtargetTime updates and
			// startActivity all happen there rather than on the worker.
			mHandler.post(new Runnable() {
				@Override
				public void run() {

					// Locks the manager so that two scans never interleave their reads and writes
					// of mUploadtargetTime.
					synchronized (AutoUploadManager.this) {

						if (mContentResolver == null) {
							return;
						}

						long time = System.currentTimeMillis();

						// 動画が含まれるか
						boolean isVideo = false;

						// The query window reaches ten seconds back: with now = 100,000 ms, rows
						// with date_added > 90 s qualify. The stricter mUploadtargetTime filter
						// inside each list method drops files already handled in an overlapping
						// earlier window.
						List<MediaData> images = getImageList(time - TIME_ALLOWED);
						List<MediaData> videos = getVideoList(time - TIME_ALLOWED);

						// Records whether the batch contains any video, which UploadTask uses to
						// decide whether to look up the device location.
						if (videos != null && videos.size() > 0){
							isVideo = true;
						}

						List<MediaData> datas = null;
						// Videos are appended to the image list, so images come first in the
						// combined order.
						if (images != null) {
							images.addAll(videos);
							datas = images;
						} else {
							datas = videos;
						}

						if (datas == null || datas.isEmpty()) {
							return;
						}

						DebugUtil.LOG.d(TAG, "media count=%d", datas.size());
						int loop = datas.size();

						Uri[] uris = new Uri[loop];
						int[] types = new int[loop];
						// Builds parallel uri and type arrays, and raises mUploadtargetTime to the
						// newest lastModified in the batch. For example, with a target of 4,000
						// and files at 5,000 and 7,000, the target becomes 7,000, and the next
						// scan skips both files.
						for (int i = 0; i < loop; i++) {
							MediaData data = datas.get(i);
							uris[i] = data.uri;
							types[i] = data.type;

							DebugUtil.LOG.d(TAG, "start upload");

							if (mUploadtargetTime < data.dateadded) {
								mUploadtargetTime = data.dateadded;
							}
						}

						// 確認なし設定の場合はそのままアップロード、確認あり設定の場合は画面へ送信
						SharedPreferences pref = Util.getSharedPreferences(mService, mService.getLoginUserId());
						// When confirmation is off, the batch is uploaded directly and tagged with
						// the current action date and upload kind "apl".
						if (!Util.getPreferenceAutoUploadConfirm(pref)) {
							UploadTask task = new UploadTask();
							task.mInVideo = isVideo;
							task.mUri = uris;
							task.mType = types;
							task.mUploadFolder = mUploadFolder;
							task.mGroupId = mGroupId;
							task.mActDate = ActionLogUtil.getActDate();
							task.mUploadKind = "apl";
							task.execute();
							return;
						}

						// When confirmation is on, the URIs are sent to the Main activity instead
						// of being uploaded here.
						Intent intent = new Intent(MAIN);

						switch(2/*intent 振り分け*/) {
							case 1:
								intent.setClassName("jp.co.ralsanor.mypocket.tablet", "jp.co.ralsanor.mypocket.tablet.home.Main");
								break;
							case 2:
								intent.setClassName("jp.co.ralsanor.mypocket.tablet", "jp.co.ralsanor.mypocket.tablet.home.Main");
								break;
						}

						// 複数のとき
						if (datas.size() > 1) {

							// EXTRA_STREAM is first set to the Uri array and then replaced by the
							// ArrayList under the same key, so Main receives the list form.
							intent.setAction("android.intent.action.SEND_MULTIPLE");
							intent.putExtra("from_camera", true);
							intent.putExtra(Intent.EXTRA_STREAM, uris);
							ArrayList<Uri> uri_array = new ArrayList<Uri>();
							for (Uri uri: uris) {
								uri_array.add(uri);
							}
							intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri_array);
							// FLAG_ACTIVITY_NEW_TASK is required because the activity is started
							// from a service context.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							mService.startActivity(intent);

							DebugUtil.LOG.d(TAG, "send intent(send multiple)");
						// 単数
						} else {
							intent.setAction("android.intent.action.SEND");
							intent.putExtra("from_camera", true);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							// A single item is sent as one Uri rather than a list.
							intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
							mService.startActivity(intent);

							DebugUtil.LOG.d(TAG, "send intent");
						}
					}
				}
			});
		}
	}

    /**
     * 写真を取得する
     */
	private List<MediaData> getImageList(long time) {

		DebugUtil.LOG.d(TAG, "time=%d", time);

		List<MediaData> list = null;

		String[] selectionArgs = {
				IMAGE_MIME_ALLOWED,
				Long.toString(time / 1000)
		};

		// The selection keeps JPEG rows added after the cutoff, converted to seconds.
		Cursor cur = mContentResolver.query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGEFILE_COLUMNS,
				IMAGE_SELECTION,
				selectionArgs,
				IMAGE_SORT_ORDER);

		// Returns null when the query yields no cursor; otherwise it returns a list, which may be
		// empty.
		if (cur != null) {
			list = new ArrayList<MediaData>();
			try {
				DebugUtil.LOG.d(TAG, "count=%d", cur.getCount());
				if (cur.getCount() > 0) {
					// Walks rows from first to last, stopping on isLast before calling moveToNext.
					cur.moveToFirst();
					for (;;) {
						long id = cur.getLong(COLUMNS_ID);
						String data = cur.getString(COLUMNS_DATA);
						DebugUtil.LOG.d(TAG, "check data=%s", data);

						// 登録対象のパスでイメージファイルが作成されたものか調べる
						boolean satisfied = false;

						// A plain prefix test against each folder, so entries without a trailing
						// slash also match sibling folders whose names begin the same way.
						for (String targetPath : IMAGE_TARGET_PATH) {
							if (data.startsWith(targetPath)) {
								satisfied = true;
								DebugUtil.LOG.d(TAG, "target path=%s", targetPath);
								break;
							}
						}

						if (satisfied) {  // サイズが0のファイルは登録しない
							File file = new File(data);
							// File.length() is also 0 for a missing file, so files that do not
							// exist are dropped here too.
							if (file.length() == 0) {
								satisfied = false;
							}
						}

						// 登録するファイルを保存しておく
						if (satisfied) {
							DebugUtil.LOG.d(TAG, "[data]=[%s]", data);
							MediaData mediadata = new MediaData();
							mediadata.data = data;
							File file = new File(mediadata.data);
							if (file.exists()){
								mediadata.dateadded = file.lastModified();
							} else {
								mediadata.dateadded = System.currentTimeMillis();
							}
							DebugUtil.LOG.d(TAG, "[dateadded]=[%d]", mediadata.dateadded);

							// ファイルの更新日が基準時間より後のものであること
							if (mediadata.dateadded > mUploadtargetTime) {
								// Builds the item's content URI from _ID; id 42, for example,
								// becomes the images table URI followed by "/42".
								Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().
						                appendPath(id + "").build();
								mediadata.uri = imageUri;
								mediadata.type = 1;
						        list.add(mediadata);
							}
						}

						if (cur.isLast()) {
							break;
						}
						cur.moveToNext();
					}
				}
			} catch (Throwable th) {
				// Any error while reading rows is only logged; the entries collected so far are
				// still returned, and the cursor is closed in finally.
				DebugUtil.LOG.w(th, TAG);
			} finally {
				cur.close();
			}
		}
		return list;
	}

    /**
     * ビデオを取得する
     */
	private List<MediaData> getVideoList(long time) {

		DebugUtil.LOG.d(TAG, "time=%d", time);

		List<MediaData> list = null;

		String[] selectionArgs = {
				VIDEO_MIME_ALLOWED,
				Long.toString(time / 1000)
		};

		// Mirrors getImageList, but uses the video table, VIDEO_TARGET_PATH and type 2.
		Cursor cur = mContentResolver.query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				VIDEOFILE_COLUMNS,
				VIDEO_SELECTION,
				selectionArgs,
				VIDEO_SORT_ORDER);

		if (cur != null) {
			list = new ArrayList<MediaData>();
			try {
				DebugUtil.LOG.d(TAG, "count=%d", cur.getCount());
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					for (;;) {
						long id = cur.getLong(COLUMNS_ID);
						String data = cur.getString(COLUMNS_DATA);
						DebugUtil.LOG.d(TAG, "check data=%s", data);

						// 登録対象のパスでビデオファイルが作成されたものか調べる
						boolean satisfied = false;
						for (String targetPath : VIDEO_TARGET_PATH) {
							if (data.startsWith(targetPath)) {
								satisfied = true;
								DebugUtil.LOG.d(TAG, "target path=%s", targetPath);
								break;
							}
						}

						if (satisfied) {  // サイズが0のファイルは登録しない
							File file = new File(data);
							if (file.length() == 0) {
								satisfied = false;
							}
						}

						// 登録するファイルを保存しておく
						if (satisfied) {
							DebugUtil.LOG.d(TAG, "[data]=[%s]", data);

							MediaData mediadata = new MediaData();
							mediadata.data = data;
							File file = new File(mediadata.data);
							if (file.exists()){
								mediadata.dateadded = file.lastModified();
							} else {
								mediadata.dateadded = System.currentTimeMillis();
							}
							DebugUtil.LOG.d(TAG, "[dateadded]=[%d]", mediadata.dateadded);

							// ファイルの更新日が基準時間より後のものであること
							if (mediadata.dateadded > mUploadtargetTime) {
								Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().
						                appendPath(id + "").build();
								mediadata.uri = videoUri;
								// Type 2 makes UploadTask read this item with getMovieDataFromUri
								// and lets it use the device location.
								mediadata.type = 2;
						        list.add(mediadata);
							}
						}

						if (cur.isLast()) {
							break;
						}
						cur.moveToNext();
					}
				}
			} catch (Throwable th) {
				DebugUtil.LOG.w(th, TAG);
			} finally {
				cur.close();
			}
		}
		return list;
	}

    /**
     * ログインした場合に停止を解除する
     */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only the login broadcast clears the pause flag; all other actions are ignored.
		if (action.equals(MyPocketService.BC_LOGIN)) {
			mPause = false;
		}
	}

	@Override
	public void setService(MyPocketService service) {
		mService = service;
	}

	/**
	 * 位置情報取得処理のラッパー
	 *
	 */
	private abstract class MyLocationTask extends MyPocketUtils.LocationTask {
		/**
		 * Adapts LocationTask so that the result is passed to an abstract finish call from
		 * onPostExecute.
		 */
		public MyLocationTask(Context context) {
			super(context);
		}

		abstract void finish(Location location);

		@Override
		protected void onPostExecute(Location result) {
			finish(result);
		}
	}

	/**
	 * Exactly one of two paths runs upload. If location is enabled and the batch has video,
	 * onPreExecute starts a location lookup, and finish runs upload on a new thread. Otherwise
	 * doInBackground calls upload directly.
	 */
	private class UploadTask extends AsyncTask<Void, Void, Void> {

		String mLat;
		String mLng;
		boolean mInVideo = false;
		String mUploadFolder = null;
		String mGroupId = null;
		Uri[] mUri;
		int[] mType;
		private String mActDate;
		private String mUploadKind;

		/* 以下、ローカルデータ */
		String path = "";
	    String name = "";
	    Date date = null;
	    String latitude = null;
	    String longitude = null;
	    String summary = "";
	    /* 最初のアップロードで得たフォルダ ID を保持 */
	    String folderId = null;

	    // 動画で位置情報を取得しているか（どうか）
	    boolean mLocationSearch = false;

	    @Override
	    protected void onPreExecute() {
	    	MyLocationTask lt = new MyLocationTask(mService) {
				@Override
				void finish(Location location) {
					if (location != null) {
						mLat = String.valueOf(location.getLatitude());
						mLng = String.valueOf(location.getLongitude());
					}

					Thread tr = new Thread(new Runnable() {
						@Override
						public void run() {
							upload();
						}
				    });
				    tr.start();
				}
	    	};

	    	// mLocationSearch is set before execute so that doInBackground skips its own upload
	    	// call.
	    	if (lt.isEnable() && mInVideo) {
	    		mLocationSearch = true;
	    		lt.execute();
	    	}
	    }

	    @Override
		protected Void doInBackground(Void... params) {

	    	if (!mLocationSearch) {
	    		upload();
	    	}
	    	return null;
	    }

	    void upload(){
			// デフォルトのタグを取得する
			SharedPreferences pref = Util.getSharedPreferences(mService, mService.getLoginUserId());
			List<String> tagIds = MyPocketUtils.getDefaultTagIDs(pref);
			List<UploadManager.UploadInfo> uploadInfoList = new ArrayList<UploadManager.UploadInfo>();
			FileManager fm = mService.getFileManager();
			UploadManager um = mService.getUploadManager();
			// Mode 3 is used when the Wi-Fi preference returns true, and mode 4 otherwise.
			int mode = 3;

			boolean on3g = true;
			if (Util.getPreferenceUploadWifi(Util.getSharedPreferences(mService, mService.getLoginUserId()))) {
				on3g = true;
			} else {
				on3g = false;
			}
			if (on3g){
				mode = 3;
			} else {
				mode = 4;
			}

			// For each item, metadata is read by type. A video uses the device location only when
			// both coordinates were obtained; otherwise the file's own coordinates are used, with
			// empty strings treated as absent.
			for (int i = 0 ; i < mUri.length; i++) {
				Uri uri = mUri[i];
				int type = mType[i];

				MyPocketUtils.ImageData data = null;
				if (type == 1) {
					data = MyPocketUtils.getImageDataFromUri(mService, uri);
				} else {
					data = MyPocketUtils.getMovieDataFromUri(mService, uri);
				}
				path = data.data;
				name = data.title;
				// datetaken is in milliseconds, so it converts directly to a Date.
				date = new Date(data.datetaken);
				// 位置情報が取れていて、ビデオのものは、GPS の値を採用する
				if (mLat != null && mLng != null && type == 2) {
					latitude = mLat;
					longitude = mLng;
				// 取れていない場合は、データに含まれるものを使う
				} else {
					latitude = null;
					longitude = null;
					if (data.latitude != null && data.latitude.length() > 0) {
						latitude = data.latitude;
					}
					if (data.longitude != null && data.longitude.length() > 0) {
						longitude = data.longitude;
					}
				}
				summary = "";

				// アップロードリストを作成する
				EntryList result = fm.createUploadList(mode, folderId, path, name, date, latitude, longitude, summary, tagIds, mGroupId, mUploadFolder, null, null);
				// Any status other than 1 aborts the whole batch. It posts an error intent
				// carrying the result fields to Main and returns before addUploadFiles, so entries
				// from earlier items are not queued either.
				if (result.getStatus() != 1) {
					final jp.co.ralsanor.mypocket.tablet.lib.Result ret = result;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(MAIN);

							switch(2/*intent 振り分け*/) {
								case 1:
									intent.setClassName("jp.co.ralsanor.mypocket.tablet", "jp.co.ralsanor.mypocket.tablet.home.Main");
									break;
								case 2:
									intent.setClassName("jp.co.ralsanor.mypocket.tablet", "jp.co.ralsanor.mypocket.tablet.home.Main");
									break;
							}

							intent.putExtra(AutoUploadManager.EXTRA_KEY_ERROR_HANDLE, true);
							intent.putExtra(AutoUploadManager.EXTRA_KEY_RESULT_STUTAS, ret.getStatus());
							intent.putExtra(AutoUploadManager.EXTRA_KEY_RESULT_ERROR_CODE, ret.getErrorCode());
							intent.putExtra(AutoUploadManager.EXTRA_KEY_RESULT_ERROR_MESSAGE, ret.getErrorMessage());
							intent.putExtra(AutoUploadManager.EXTRA_KEY_RESULT_NETWORK_STATUS, ret.getNetworkStatus());
							intent.putExtra(AutoUploadManager.EXTRA_KEY_RESULT_HTTP_STATUS_CODE, ret.getHttpStatusCode());
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							mService.startActivity(intent);
						}
					});
					return;
				}
				// 次回以降のアップロードに使うためフォルダIDを保持しておく
				if (folderId == null) {
					// 先頭のエントリの親フォルダ ID を保持する
					folderId = result.getUploadInfoList().get(0).getParentFolderId();
				}
				// Entries from every successful item accumulate here and are queued together in
				// one addUploadFiles call after the loop.
				uploadInfoList.addAll(result.getUploadInfoList());
			}

			// 行動ログ用のActionDate設定
			for (UploadManager.UploadInfo ui : uploadInfoList) {
				// Stamps every queued entry with the batch's action date and upload kind for the
				// action log.
				ui.setActDate(mActDate);
				ui.setUploadKind(mUploadKind);
			}
			um.addUploadFiles(uploadInfoList);
	    }
	}
}
