/*
 * Wraps each movie operation (albums, tags, shot-date and shot-place lists, movie lists, info,
 * thumbnails, stream URLs, add, delete, edit) in a MovieProcess that is registered with the
 * service's ProcessManager for the length of the call and unregistered in a finally block. Network
 * operations first check login and return a result with status 4 when logged out. The list and
 * thumbnail methods loop: when handleCheckResultError reports 1 and the finished process still
 * says isNetworkState() and was not cancelled, they run again with a new process set to
 * setNetworkState(false). Exceptions are logged and turned into status 3 results, except in three
 * list methods where they leave the result null.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * setService must be called before any other method, because every method except the lifecycle
 * hooks dereferences mService.
 */
public class MovieManager implements IManager {

	private MyPocketService mService = null;
	/**
	 * Title of the file-type entry whose search key getMovieListAll uses for the full movie list.
	 */
	private static final String TITLE_MOVIE = "動画";

	@Override
	public void setService(MyPocketService svc) {
		mService = svc;
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// NOP.
	}

	/**
	 * Uses the shared retry loop; an exception becomes a status 3 list, which is still passed to
	 * handleCheckResultError and can itself trigger a retry.
	 */
	public EntryList getAlbumList() {
		EntryList result = null;
		boolean loop = true;
		boolean retry = false;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new EntryList();
			result.setStatus(4);
		} else {
			while (loop) {
				MovieProcess process = new MovieProcess();
				try {
					procMgr.registProcess(process);
					// Only attempts after the first start with network state off, so the loop
					// keeps going only while the new process sets it back to true.
					if (retry) {
						process.setNetworkState(false);
					}
					result = process.getAlbumList();
				} catch (Throwable th) {
					result = new EntryList();
					result.setStatus(3);
					DebugUtil.printStackTrace(th);
				} finally {
					procMgr.unregistProcess(process);
				}
				// The check runs on every attempt, success or failure, so the service sees each
				// error result.
				int check = mService.handleCheckResultError(result);
				if (result != null && process.isNetworkState() && !process.isCancel() && check == 1) {
					retry = true;
					continue;
				}
				loop = false;
			}
		}
		return result;
	}

	/**
	 * Does no login check of its own and leaves that to FileManager. It finds the file-type entry
	 * titled TITLE_MOVIE and lists files by that entry's search key. If the type list did not load
	 * with status 1, that list is returned as the result. If the type list loaded but has no such
	 * entry, the result has status 5.
	 */
	public EntryList getMovieListAll(int pageNo, int showLimit) {
		FileManager fileManager = mService.getFileManager();
		EntryList fileTypeList = fileManager.getFileTypeList();
		String searchKey = null;
		EntryList result;
		if (fileTypeList.getStatus() == 1) {
			fileTypeList.getEntryList();
			for (EntryList.Entry entry : fileTypeList.getEntryList()) {
				if (entry.getTitle().equals(TITLE_MOVIE)) {
					searchKey = entry.getSearchKey();
					break;
				}
			}
			if (searchKey == null) {
				result = new EntryList();
				result.setStatus(5);
				return result;
			}
			// The literal "6" and the mode 2 are passed through unchanged to
			// FileManager.getFileList, with pageNo and showLimit not clamped here.
			result = fileManager.getFileList("6", searchKey, 2,
				pageNo, showLimit, null);
		} else {
			// ファイル種別一覧取得に失敗
			result = fileTypeList;
		}
		return result;
	}

	/**
	 * After the retry loop, a status 1 list is handed to TagManager so tag ids can later be mapped
	 * to names.
	 */
	public EntryList getTagList() {
		EntryList result = null;
		boolean loop = true;
		boolean retry = false;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new EntryList();
			result.setStatus(4);
		} else {
			while (loop) {
				// Reset on each attempt so a thrown exception leaves null rather than the previous
				// attempt's list, and null then ends the loop and is returned.
				result = null;
				MovieProcess process = new MovieProcess();
				try {
					procMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					result = process.getTagList();
				} catch (Throwable th) {
					DebugUtil.printStackTrace(th);
				} finally {
					procMgr.unregistProcess(process);
				}
				int check = mService.handleCheckResultError(result);
				if (result != null && process.isNetworkState() && !process.isCancel() && check == 1) {
					retry = true;
					continue;
				}
				loop = false;
			}
			if (result != null && result.getStatus() == 1) {
				TagManager tagMgr = TagManager.getInstance();
				tagMgr.setTagIdToName(result.getEntryList());
			}
		}
		return result;
	}

	/**
	 * Year and month go to the process unchanged. An exception leaves the result null, as in
	 * getTagList.
	 */
	public EntryList getShotDateList(int shotYear, int shotMonth) {
		EntryList result = null;
		boolean loop = true;
		boolean retry = false;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new EntryList();
			result.setStatus(4);
		} else {
			while (loop) {
				result = null;
				MovieProcess process = new MovieProcess();
				try {
					procMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					result = process.getShotDateList(shotYear,
						shotMonth);
				} catch (Throwable th) {
					DebugUtil.printStackTrace(th);
				} finally {
					procMgr.unregistProcess(process);
				}
				int check = mService.handleCheckResultError(result);
				if (result != null && process.isNetworkState() && !process.isCancel() && check == 1) {
					retry = true;
					continue;
				}
				loop = false;
			}
		}
		return result;
	}

	/**
	 * A null corner throws NullPointerException, but only when logged in; when logged out the
	 * status 4 result is returned first.
	 */
	public EntryList getShotPlaceList(
			LatLng cordSW, LatLng cordNE,
			int latPartition, int longPartition) {
		EntryList result = null;
		boolean loop = true;
		boolean retry = false;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new EntryList();
			result.setStatus(4);
		} else {
			if (cordSW == null || cordNE == null) {
				throw new NullPointerException();
			}
			double cordswlat = cordSW.latitude;
			double cordswlng = cordSW.longitude;
			double cordnelat = cordNE.latitude;
			double cordnelng = cordNE.longitude;
			// Clamps the grid to 1..30 in each direction, e.g. latPartition 0 becomes 1 and 45
			// becomes 30.
			int latP = latPartition;
			if (latPartition < 1) {
				latP = 1;
			} else if (latPartition > 30) {
				latP = 30;
			}
			int longP = longPartition;
			if (longPartition < 1) {
				longP = 1;
			} else if (longPartition > 30) {
				longP = 30;
			}
			while (loop) {
				result = null;
				MovieProcess process = new MovieProcess();
				try {
					procMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					result = process.getShotPlaceList(cordswlat, cordswlng, cordnelat, cordnelng, latP, longP);
				} catch (Throwable th) {
					DebugUtil.printStackTrace(th);
				} finally {
					procMgr.unregistProcess(process);
				}
				int check = mService.handleCheckResultError(result);
				if (result != null && process.isNetworkState() && !process.isCancel() && check == 1) {
					retry = true;
					continue;
				}
				loop = false;
			}
		}
		return result;
	}

	/**
	 * searchFlag "90006" sends the request to getMovieListAll, which skips the login and null
	 * checks here and the paging clamps below.
	 */
	public EntryList getMovieList(String searchFlag, String searchKey,
			int pageNo, int showLimit) {

		EntryList result;
		if ("90006".equals(searchFlag)) {
			result = getMovieListAll(pageNo, showLimit);
		} else {
			result = null;
			ProcessManager procMgr = mService.getProcessManager();
			if (!mService.isLogIn()) {
				result = new EntryList();
				result.setStatus(4);
			} else {
				if (searchFlag == null || searchKey == null) {
					throw new NullPointerException();
				}
				int pageNum;
				// Only negative pages are replaced: -3 becomes 1, while 0 is passed through as is.
				if (pageNo < 0) {
					pageNum = 1;
				} else {
					pageNum = pageNo;
				}
				int limitNum;
				// Out-of-range sizes fall back to 100: 0 or 250 become 100, and 50 stays 50.
				if (showLimit < 1 || showLimit > 200) {
					limitNum = 100;
				} else {
					limitNum = showLimit;
				}
				boolean loop = true;
				boolean retry = false;
				while (loop) {
					MovieProcess process = new MovieProcess();
					try {
						procMgr.registProcess(process);
						if (retry) {
							process.setNetworkState(false);
						}
						result = process.getMovieList(searchFlag, searchKey,
							pageNum, limitNum);
					} catch (Throwable th) {
						result = new EntryList();
						result.setStatus(3);
						DebugUtil.printStackTrace(th);
					} finally {
						procMgr.unregistProcess(process);
					}
					int check = mService.handleCheckResultError(result);
					if (result != null && process.isNetworkState() && !process.isCancel() && check == 1) {
						retry = true;
						continue;
					}
					loop = false;
				}
			}
		}
		return result;
	}

	/**
	 * Single attempt with no retry; handleCheckResultError is called only for its side effects and
	 * its return value is ignored.
	 */
	public MovieInfo getMovieInfo(String fileId) {
		MovieInfo result;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			if (fileId == null) {
				throw new NullPointerException();
			}
			MovieProcess process = new MovieProcess();
			try {
				procMgr.registProcess(process);
				result = process.getMovieInfo(fileId);
			} catch (Throwable th) {
				result = new MovieInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * Public entry for small thumbnails, with scheme "https" for the server and "file" for a local
	 * path.
	 */
	public MovieInfo getThumbnail(String scheme, String fileId, File path, Date modified) {
		return getThumbnail(scheme, fileId, path, modified, false);
	}

	/**
	 * Large thumbnails always come from the server, so no local path is needed.
	 */
	MovieInfo getLargeThumbnail(String fileId, Date modified) {
		return getThumbnail("https", fileId, null, modified, true);
	}

	/**
	 * A null scheme throws from equals, and a scheme other than "https" or "file" throws
	 * NullPointerException.
	 */
	private MovieInfo getThumbnail(String scheme, String fileId, File path, Date modified, boolean large) {
		MovieInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (scheme.equals("https")) {
			if (!mService.isLogIn()) {
				result = new MovieInfo();
				result.setStatus(4);
			} else {
				if (fileId == null) {
					throw new NullPointerException();
				}
				boolean loop = true;
				boolean retry = false;
				while (loop) {
					MovieProcess process = new MovieProcess();
					try {
						procMgr.registProcess(process);
						if (retry) {
							process.setNetworkState(false);
						}
						result = process.getThumbnail(fileId, modified, large);
					} catch (Throwable th) {
						result = new MovieInfo();
						result.setStatus(3);
						DebugUtil.printStackTrace(th);
					} finally {
						procMgr.unregistProcess(process);
					}
					int check = mService.handleCheckResultError(result);
					// Unlike the list loops there is no null test on result, so this relies on
					// getThumbnail returning a non-null MovieInfo.
					if (process.isNetworkState() && !process.isCancel() && check == 1) {
						retry = true;
						continue;
					}
					loop = false;
				}
				if (result != null && result.getBitmap() == null) {
					//サムネイルが取得できなければデフォルト画像（作成中または再生できない）に差し替える
					Resources res = mService.getResources();
					if (result.getThumbResult() == 0) {
						Drawable makingThumbnail = large ?
							res.getDrawable(R.drawable.making_thumbnail_large) :
							res.getDrawable(R.drawable.making_thumbnail);
						result.setBitmap(((BitmapDrawable) makingThumbnail).getBitmap());
					} else if (result.getThumbResult() >= 2) {
						Drawable dontPlay = large ?
							res.getDrawable(R.drawable.dont_play_large) :
							res.getDrawable(R.drawable.dont_play);
						result.setBitmap(((BitmapDrawable) dontPlay).getBitmap());
					}
				}
			}
		} else if (scheme.equals("file")) {
			// Local thumbnails need no login or retry, but path must be non-null because its
			// absolute path is read.
			MovieProcess process = new MovieProcess();
			try {
				procMgr.registProcess(process);
				result = process.getLocalThumbnail(fileId, path.getAbsolutePath());
			} catch (Throwable th) {
				result = new MovieInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
		} else {
			throw new NullPointerException();
		}
		return result;
	}

	/**
	 * With a groupId, FileManager first supplies a ranged URL list; a status other than 1 is
	 * returned at once. Otherwise that list, or null when groupId is null, is passed on to the
	 * process.
	 */
	public UriList getStreamUrl(String fileId, String groupId) {
		UriList result = null;
		if (groupId != null) {
			FileManager fileMgr = mService.getFileManager();
			result = fileMgr.getRangedlUrl(fileId, groupId);
			if (result.getStatus() != 1) {
				return result;
			}
		}
		ProcessManager procMgr = mService.getProcessManager();
		// The login check comes after the FileManager call, so a logged-out call with a groupId
		// still queries FileManager first.
		if (!mService.isLogIn()) {
			result = new UriList();
			result.setStatus(4);
		} else {
			MovieProcess process = new MovieProcess();
			try {
				procMgr.registProcess(process);
				result = process.getStreamUrl(fileId, result);
			} catch (Throwable th) {
				result = new UriList();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * Reads only local movies, so there is no login check and no error handling through the
	 * service.
	 */
	EntryList getLocalMovieList() {
		EntryList result;
		ProcessManager procMgr = mService.getProcessManager();
		MovieProcess process = new MovieProcess();
		try {
			procMgr.registProcess(process);
			result = process.getLocalMovieList();
		} catch (Throwable th) {
			result = new EntryList();
			result.setStatus(3);
			DebugUtil.printStackTrace(th);
		} finally {
			procMgr.unregistProcess(process);
		}
		return result;
	}

	/**
	 * An empty fileName is rejected with NullPointerException just like null. Upload progress is
	 * reported through the service's progress listener.
	 */
	MovieInfo addMovie(String albumId, String filePath, String mimeType, String fileName,
			Date shotDate, String latitude, String longitude, String summary, List<String> tagIds) {
		MovieInfo result;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			if (fileName == null) {
				throw new NullPointerException();
			}
			if (fileName.length() == 0) {
				throw new NullPointerException();
			}
			if (shotDate == null) {
				throw new NullPointerException();
			}
			MovieProcess process = new MovieProcess(43778);
			try {
				procMgr.registProcess(process);
				result = process.addMovie(albumId, filePath, mimeType, fileName,
					shotDate, latitude, longitude, summary, tagIds, mService.getProgressListener());
			} catch (Throwable th) {
				result = new MovieInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * Single attempt with no retry, and a null fileId throws only when logged in.
	 */
	public MovieInfo deleteMovie(String fileId) {
		MovieInfo result;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			if (fileId == null) {
				throw new NullPointerException();
			}
			MovieProcess process = new MovieProcess();
			try {
				procMgr.registProcess(process);
				result = process.deleteMovie(fileId);
			} catch (Throwable th) {
				result = new MovieInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * fileName must be non-empty and fileId non-null, while the other fields are passed through as
	 * given, including nulls.
	 */
	public MovieInfo changeMovieInfo(String fileId, String fileName,
			String summary, List<String> tagIds, Date shotDate, String latitude,
			String longitude) {
		MovieInfo result;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			if (fileName == null) {
				throw new NullPointerException();
			}
			if (fileName.length() == 0) {
				throw new NullPointerException();
			}
			if (fileId == null) {
				throw new NullPointerException();
			}
			MovieProcess process = new MovieProcess();
			try {
				procMgr.registProcess(process);
				result = process.changeMovieInfo(fileId, fileName, summary, tagIds, shotDate, latitude, longitude);
			} catch (Throwable th) {
				result = new MovieInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(th);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

}
