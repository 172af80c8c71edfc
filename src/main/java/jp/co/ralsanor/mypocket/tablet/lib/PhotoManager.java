/*
 * Wraps each photo-related request in a PhotoProcess and adapts its result for callers of the
 * service. Nearly every call follows the same path: check that the service reports a login,
 * validate arguments (throwing NullPointerException for bad ones), create a fresh PhotoProcess,
 * register it with the service's ProcessManager for the call, unregister it in a finally block,
 * and then pass the result to the service's handleCheckResultError. List, thumbnail and photo
 * fetches repeat that cycle in a loop when the check returns 1 and the process still reports
 * network state, while info, delete, change, URL, album-file and add calls make one attempt.
 * Without a login, most calls return a new result object with status 4 instead of making a
 * request. setService must run before any request, because every request reads the service field.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Holds no state besides the service reference, so each request builds its own PhotoProcess;
 * onCreate, onDestroy and onReceive are empty.
 */
public class PhotoManager implements IManager{
	private static final String TAG = "PhotoManager";
	/**
	 * Set only by setService; until then every request method fails with a NullPointerException on
	 * its first use of this field.
	 */
	private MyPocketService mService = null;

	/**
	 * Title that getPhotoListAll looks for among the file type entries; matching uses equals, so
	 * it must equal an entry title exactly.
	 */
	private final static String TITLE_PHOTO = "画像";

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	@Override
	public void setService(MyPocketService service) {
		mService = service;
	}
	
	/**
	 * Fetches the album list with the shared retry loop: each pass uses a new PhotoProcess, and
	 * the loop runs again only when the result is non-null, the process still reports network
	 * state, it was not cancelled, and handleCheckResultError returns 1.
	 */
	public EntryList getAlbumList() {
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			while (isContinue) {
				// Cleared on each pass so that a thrown exception leaves null rather than the
				// previous pass's result.
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);

					// On a repeat pass, the new process has its network state cleared before the
					// request is made.
					if (retry) {
						process.setNetworkState(false);
					}
					exeResult = process.getAlbumList();

				} catch (Throwable t) {
					// Any Throwable, including errors, is logged and swallowed; the null result
					// still goes to handleCheckResultError below.
					DebugUtil.printStackTrace(t);
				} finally {
					// Unregistering in finally keeps the ProcessManager from holding on to a
					// finished or failed process.
					processMgr.unregistProcess(process);
				}
				// The check runs after unregistering, so its outcome only decides whether a fresh
				// process is created for another pass.
				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}
		} else {
			// Without a login no request is made; status 4 marks that case for callers.
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}

		return exeResult;
	}
	
	/**
	 * 全画像一覧を取得する
	 */	
	public EntryList getPhotoListAll(int pageNo, int showLimit) {
		FileManager fileManager = mService.getFileManager(); 
		EntryList fileTypes = fileManager.getFileTypeList();
		String id = null;
		
		// Only a status of 1 leads on to the file search; any other status returns the type list
		// itself, so the caller sees its status.
		if(fileTypes.getStatus() == 1) {
			List<EntryList.Entry> typeEntry = fileTypes.getEntryList();
			// The first entry whose title matches wins, and its search key selects the photo type
			// in the file list query.
			for(EntryList.Entry tmpEntry:typeEntry) {
				if(tmpEntry.getTitle().equals(TITLE_PHOTO)) {
					id = tmpEntry.getSearchKey();
					break;
				}
			}
			if(id != null) {
				// The constants "6" and 2 are passed to FileManager.getFileList unchanged,
				// together with the paging values.
				fileTypes = fileManager.getFileList("6", id, 2, pageNo, showLimit, null); // 画像のみ
			} else {
				fileTypes = new EntryList();
				// Status 5 tells the caller that the type list had status 1 but held no matching
				// entry.
				fileTypes.setStatus(5);
			}
		}
		
		return fileTypes;
	}
	
	/**
	 * タグ一覧を取得する
	 */
	public EntryList getTagList() {
		// Uses the same retry loop as getAlbumList; the final list also feeds the tag name lookup.
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);

					if (retry) {
						process.setNetworkState(false);
					}
					exeResult = process.getTagList();

				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}
				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}
			if (exeResult != null) {
				// タグハッシュマップ作成
				if(exeResult.getStatus() == 1) {
					// Fills the TagManager singleton's id-to-name mapping only when the final
					// result has status 1; on any other outcome it is not called.
					TagManager.getInstance().setTagIdToName(exeResult.getEntryList());
				}
			}
		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 撮影日から画像を取得する
	 */
	public EntryList getShotDateList(int year, int month) {
		// Same retry loop as getAlbumList, with year and month passed to the process unchanged; no
		// range check is made here.
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);

					if (retry) {
						process.setNetworkState(false);
					}
					exeResult = process.getShotDateList(year, month);

				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}
				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}
		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 撮影場所から画像一覧を取得する
	 */
	public EntryList getShotPlaceList(LatLng swLatLng, LatLng neLatLng, int partLat, int partLgt) {
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();
		
		if (mService.isLogIn()) {
			// The corners are required only when logged in; without a login the method returns
			// status 4 before this check.
			if (swLatLng == null || neLatLng == null) {
				throw new NullPointerException();
			}
			// The corners are unpacked once, outside the loop, so every retry sends the same box.
			double swlat = swLatLng.latitude;
			double swlon = swLatLng.longitude;
			double nelat = neLatLng.latitude;
			double nelon = neLatLng.longitude;
			
			// Both grid division counts are clamped to 1..30 before the request: 0 becomes 1, 45
			// becomes 30, and 12 passes unchanged.
			if (partLat < 1) {
				// 最小値にする
				partLat = 1;
			} else {
				if (partLat > 30) {
					partLat = 30;
				}
			}
			if (partLgt < 1) {
				// 最小値にする
				partLgt = 1;
			} else {
				if (partLgt > 30) {
					partLgt = 30;
				}
			}
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);
					
					if (retry) {
						process.setNetworkState(false);
					}
					exeResult = process.getShotPlaceList(swlat, swlon, nelat, nelon, partLat, partLgt);
					
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}
				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}
		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}
		
		return exeResult;
	}
	
	/**
	 * アルバム内の画像一覧を取得する
	 */
	public EntryList getPhotoList(String searchFlag, String key, int pageNo, int showLimit) {
		EntryList exeResult = null;
		// The search flag "90006" skips this method's own checks and delegates to getPhotoListAll,
		// which does not test login itself.
		if("90006".equals(searchFlag)) {
			exeResult = getPhotoListAll(pageNo, showLimit);
		} else {
			boolean retry = false;
			boolean isContinue = true;
			ProcessManager processMgr = mService.getProcessManager();
	
			if (mService.isLogIn()) {
				// Only both values being null is rejected; a null flag with a key, or the reverse,
				// is passed on.
				if (searchFlag == null && key == null) {
					throw new NullPointerException();
				}
	
				// Negative page numbers become 1, while 0 is not negative and passes through
				// unchanged.
				if (pageNo < 0) {
					// 最小値
					pageNo = 1;
				}
	
				// Out-of-range sizes fall back to 100 rather than to the nearest bound, so 0 and
				// 250 both become 100, while 200 is kept.
				if (showLimit < 1 || showLimit > 200) {
					// 最小値、最大値
					showLimit = 100;
				}
	
				while (isContinue) {
					exeResult = null;
					PhotoProcess process = new PhotoProcess();
					try {
						processMgr.registProcess(process);
	
						if (retry) {
							process.setNetworkState(false);
						}
						exeResult = process.getPhotoList(searchFlag, key, pageNo, showLimit);
					} catch (Throwable t) {
						DebugUtil.printStackTrace(t);
					} finally {
						processMgr.unregistProcess(process);
					}
					int checkResult = mService.handleCheckResultError(exeResult);
					if (exeResult != null
							&& process.isNetworkState()
							&& !process.isCancel()
							&& checkResult == 1) { // もう一回
						retry = true;
						continue;
					}
					isContinue = false;
				}
			} else {
				exeResult = new EntryList();
				exeResult.setStatus(4);
			}
		}
		return exeResult;
	}

	/**
	 * 画像情報を取得する
	 */
	public PhotoInfo getPhotoInfo(String fileId) {
		// Makes a single attempt with no retry; the value from handleCheckResultError is ignored,
		// so the result is returned whatever the check says.
		PhotoInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			if (fileId == null) {
				throw new NullPointerException();
			}
			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getPhotoInfo(fileId);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new PhotoInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * サムネイルを取得する
	 */
	public PhotoInfo getThumbnail(String scheme, String id, File dir, Date date) {
		DebugUtil.LOG.d(TAG, "getThumbnail: scheme=%s id=%s modified=%s",
				scheme, id, date);
		PhotoInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();
		// scheme is checked before login, so a null scheme throws even when logged out.
		if (scheme == null) {
			throw new NullPointerException();
		}

		// Only "https" needs a login and uses the retry loop; "file" reads a local thumbnail
		// without a login check, and any other scheme throws NullPointerException.
		if (scheme.equals("https")) {
			if (mService.isLogIn()) {
				if (id == null) {
					throw new NullPointerException();
				}
				boolean retry = false;
				boolean isContinue = true;
				while (isContinue) {
					exeResult = null;
					PhotoProcess process = new PhotoProcess();
					try {
						processMgr.registProcess(process);
						if (retry) {
							process.setNetworkState(false);
						}
						exeResult = process.getThumbnail(id, date);
					} catch (Throwable t) {
						DebugUtil.printStackTrace(t);
					} finally {
						processMgr.unregistProcess(process);
					}
					int checkResult = mService.handleCheckResultError(exeResult);
					if (exeResult != null
							&& process.isNetworkState()
							&& !process.isCancel()
							&& checkResult == 1) { // もう一回
						retry = true;
						continue;
					}
					isContinue = false;
				}
			} else {
				exeResult = new PhotoInfo();
				exeResult.setStatus(4);
				return exeResult;
			}
		} else if (scheme.equals("file")) {
			// Single attempt; this branch never calls handleCheckResultError, and dir must be
			// non-null because its absolute path is read.
			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getLocalThumbnail(id, dir.getAbsolutePath());
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

		} else {
			throw new NullPointerException();
		}
		// A failed https or file fetch yields an empty PhotoInfo rather than null, so this method
		// never returns null.
		if (exeResult == null) {
			exeResult = new PhotoInfo();
		}

		return exeResult;
	}

	/**
	 * 画像を取得する
	 */
	public PhotoInfo getPhoto(String id, Date modified) {
		PhotoInfo exeResult = null;
		
		ProcessManager processMgr = mService.getProcessManager();
		// modified is forwarded to the process along with the id; only the id is required.
		DebugUtil.LOG.d(TAG, "getPhoto: id=%s modified=%s", id, modified);
		if (mService.isLogIn()) {
			if (id == null) {
				throw new NullPointerException();
			}
			boolean retry = false;
			boolean isContinue = true;
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					// Locking on this manager lets only one getPhoto download run at a time per
					// instance; the other methods take no lock and can run alongside it.
					synchronized (this) {
						exeResult = process.getPhoto(id, modified, false);
					}
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}
				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}
		} else {
			exeResult = new PhotoInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 画像を削除する
	 */
	public PhotoInfo deletePhoto(String fileId) {
		// Single attempt like getPhotoInfo: a failure leaves null, which is still handed to
		// handleCheckResultError and then returned.
		PhotoInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			if (fileId == null) {
				throw new NullPointerException();
			}
			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.deletePhoto(fileId);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new PhotoInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 画像情報を変更する
	 */
	public PhotoInfo changePhotoInfo(String fileId, String fileNm,
			String summary, List<String> tagIds) {
		PhotoInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			// fileNm must be non-null and non-empty and fileId non-null, while summary and tagIds
			// are passed on without checks.
			if (fileNm == null) {
				throw new NullPointerException();
			}
			if (fileNm.length() == 0) {
				throw new NullPointerException();
			}
			if (fileId == null) {
				throw new NullPointerException();
			}
			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.changePhotoInfo(fileId, fileNm, summary,
						tagIds);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new PhotoInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 画像のダウンロード用URLを取得する。複数
	 */
	public UriList getDownloadUrl(String[] ids, int[] photoSizes) {
		UriList exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			// Both arrays must be non-null and non-empty, but their lengths are not compared, so
			// pairing ids with sizes is left to the process.
			if (ids == null || photoSizes == null) {
				throw new NullPointerException();
			}
			if (ids.length == 0 || photoSizes.length == 0) {
				throw new NullPointerException();
			}

			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getDownloadUrl(ids, photoSizes);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new UriList();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * アルバム内の画像一覧を取得する
	 */
	public EntryList getFilesFromAlbums(String[] id, int[] type) {
		EntryList exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			// Same array rules as getDownloadUrl: null or empty arrays throw, and differing
			// lengths are accepted.
			if (id == null || type == null) {
				throw new NullPointerException();
			}
			if (id.length == 0 || type.length == 0) {
				throw new NullPointerException();
			}

			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getFilesFromAlbums(id, type);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * アルバムを作成する
	 */
	public FileInfo addAlbum(String title, String summary) {
		FileInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			// The title must be non-empty; summary may be null and is passed on unchanged.
			if (title == null) {
				throw new NullPointerException();
			}
			if (title.length() == 0) {
				throw new NullPointerException();
			}

			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.addAlbum(title, summary);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new FileInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * シーンカテゴリ一覧を取得する。
	 */
	public EntryList getSceneCategoryList() {
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					exeResult = process.getSceneCategoryList();

				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}

				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}

		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}
		return exeResult;
	}

	/**
	 * シーン一覧を取得する。
	 */
	public EntryList getSceneList(int sceneCategoryId) {
		EntryList exeResult = null;
		boolean retry = false;
		boolean isContinue = true;
		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {
			while (isContinue) {
				exeResult = null;
				PhotoProcess process = new PhotoProcess();
				try {
					processMgr.registProcess(process);
					if (retry) {
						// Each repeat pass is logged here, unlike the other retry loops.
						Log.d(TAG, "getSceneList retry");
						process.setNetworkState(false);
					}
					exeResult = process.getSceneList(sceneCategoryId);

				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processMgr.unregistProcess(process);
				}

				int checkResult = mService.handleCheckResultError(exeResult);
				if (exeResult != null
						&& process.isNetworkState()
						&& !process.isCancel()
						&& checkResult == 1) { // もう一回
					retry = true;
					continue;
				}
				isContinue = false;
			}

		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}
		return exeResult;
	}

	/**
	 * ダウンロードURLを取得する
	 */
	public UriList getDownloadUrl(String fileId) {
		// Unlike the array overload, fileId is not checked, and no retry is attempted.
		UriList exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {

			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getDownloadUrl(fileId);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new UriList();
			exeResult.setStatus(4);
		}
		return exeResult;
	}

	/**
	 * 画像を追加する
	 */
	PhotoInfo addPhoto(String albumId, String filePath, String mimeType, String fileName, Date shotDate, String lat,
			String lng, String summary, List<String> tagIds) {
		PhotoInfo exeResult = null;

		ProcessManager processMgr = mService.getProcessManager();

		if (mService.isLogIn()) {

			// fileName must be non-empty and shotDate non-null; album id, path, MIME type,
			// coordinates, summary and tags are passed on without checks.
			if (fileName == null) {
				throw new NullPointerException();
			}
			if (fileName.length() == 0) {
				throw new NullPointerException();
			}
			if (shotDate == null) {
				throw new NullPointerException();
			}

			// Unlike every other request here, the process is created with a constructor argument.
			PhotoProcess process = new PhotoProcess(43778);
			try {
				processMgr.registProcess(process);
				// The service's progress listener is passed along with the upload arguments.
				exeResult = process.addPhoto(albumId, filePath, mimeType, fileName, shotDate, lat, lng, summary, tagIds, mService.getProgressListener());
			} catch (Throwable t) {
				// A thrown error yields a result with status 3 instead of null, so
				// handleCheckResultError always receives an object here.
				exeResult = new PhotoInfo();
				exeResult.setStatus(3);
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}

			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new PhotoInfo();
			exeResult.setStatus(4);
		}

		return exeResult;
	}

	/**
	 * 端末内の画像一覧を取得する。
	 */
	EntryList getLocalPhotoList() {
		// No login check and no handleCheckResultError: the local image list is read through a
		// registered process only, and a failure gives status 3.
		ProcessManager processMgr = mService.getProcessManager();
		PhotoProcess process = new PhotoProcess();
		EntryList exeResult;
		try {
			processMgr.registProcess(process);
			exeResult = process.getLocalImageList();
		} catch (Throwable t) {
			exeResult = new EntryList();
			exeResult.setStatus(3);
			DebugUtil.printStackTrace(t);
		} finally {
			processMgr.unregistProcess(process);
		}
		return exeResult;
	}
	
	/**
	 * アルバムに含まれたファイル一覧を取得する。
	 */
	EntryList getFilesFromAlbums(String id, int type) {
		EntryList exeResult = null;
		
		ProcessManager processMgr = mService.getProcessManager();
		
		if (mService.isLogIn()) {
			// A null id always throws, but an empty id is rejected only when type is 1; other
			// types accept an empty id.
			if (id == null) {
				throw new NullPointerException();
			}
			if (type == 1 && id.length() == 0) {
				throw new NullPointerException();
			}
			
			PhotoProcess process = new PhotoProcess();
			try {
				processMgr.registProcess(process);
				exeResult = process.getFilesFromAlbums(id, type);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processMgr.unregistProcess(process);
			}
			
			mService.handleCheckResultError(exeResult);
		} else {
			exeResult = new EntryList();
			exeResult.setStatus(4);
		}
		
		return exeResult;
	}
}
