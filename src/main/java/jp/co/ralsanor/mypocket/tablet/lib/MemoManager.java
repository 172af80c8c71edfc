/*
 * Runs memo requests for the service. Each public call checks login on mService, makes a
 * MemoProcess, registers it with the service's ProcessManager for one request, and hands the
 * result to mService.handleCheckResultError. The three read methods repeat the request while that
 * check returns 1 and the process still reports network state on; writes run once. Adding or
 * changing with a photo URI chains three steps: save the memo, upload the image through
 * PhotoManager, then link the file to the memo. The result of any failing step is copied into the
 * returned MemoInfo.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

public class MemoManager implements IManager {

	/**
	 * Null until setService is called. All other methods dereference it without a check, so they
	 * throw NullPointerException if called first.
	 */
	private MyPocketService mService = null;

	/**
	 * The three IManager callbacks have empty bodies, so creation, destruction and broadcasts
	 * leave this manager unchanged.
	 */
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
	 * メモカテゴリ一覧を取得する
	 * 
	 * @param targetDate
	 *            対象日
	 * @param showFlag
	 *            表示期間（2 の場合は対象月の1日を基準にする。それ以外は対象週の日曜日）
	 * @return メモカテゴリ一覧
	 */
	public MemoList getCategoryList(Date targetDate, int showFlag) {
		MemoList result = null;
		ProcessManager procMgr = mService.getProcessManager();
		// Login is checked before the null-date test, so a logged-out call with a null date
		// returns status 4 instead of throwing.
		if (mService.isLogIn()) {
			if (targetDate == null) {
				throw new NullPointerException();
			}
			// By default the date sent is the Sunday that Util.getSundayOfWeek derives from the
			// target time, formatted as yyyyMMdd.
			String date = Util.getDateFormatString(
					new Date(Util.getSundayOfWeek(targetDate.getTime())),
					"yyyyMMdd");
			// With showFlag 2, a target on day 15 becomes day 1 of the same month and year, which
			// replaces the Sunday value computed above.
			if (showFlag == 2) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(targetDate);
				cal.set(Calendar.DATE, 1);
				date = Util.getDateFormatString(cal.getTime(),
						"yyyyMMdd");
			}
			// The URL carries the flag unchanged. For example, flag 2 gives "show_flag=2" after
			// that month's first day.
			String contentUrl = String
					.format("%s/category/date/feed/group_id=0/target_date=%s/show_flag=%d",
							mService.getConst().END_POINT_DIARY, date,
							Integer.valueOf(showFlag));
			boolean loop = true;
			boolean retry = false;
			while (loop) {
				// Reset on every pass so a pass that throws cannot return the previous pass's
				// list.
				result = null;
				MemoProcess process = new MemoProcess();
				try {
					procMgr.registProcess(process);
					// A repeated pass switches network state off before fetching. The loop only
					// continues if isNetworkState() is still true after the fetch.
					if (retry) {
						process.setNetworkState(false);
					}
					// The fetch is serialized on this manager, so concurrent read calls do not
					// overlap inside MemoProcess.
					synchronized (this) {
						result = process.getMemoList(97, contentUrl, false);
					}
				} catch (Throwable e) {
					DebugUtil.printStackTrace(e);
				} finally {
					// Unregistration is in finally, so it runs whether the fetch returns or
					// throws.
					procMgr.unregistProcess(process);
				}
				// This runs on every pass, including a null result. Only a return of 1 together
				// with a live, uncancelled process leads to another pass.
				int check = mService.handleCheckResultError(result);
				if ((result != null) && process.isNetworkState()
						&& !process.isCancel()
						&& (check == 1)) {
					retry = true;
				} else {
					loop = false;
				}
			}
		} else {
			result = new MemoList();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * メモ一覧を取得する
	 * 
	 * @param date　検索したい値
	 * @return メモ一覧
	 */
	public MemoList getMemoList(String date) {
		MemoList result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (mService.isLogIn()) {
			if (date == null) {
				throw new NullPointerException();
			}
			String contentUrl = String
					.format("%s/search/feed/group_id=0/category_flag=1/search_key=%s",
							mService.getConst().END_POINT_DIARY, date);
			boolean loop = true;
			boolean retry = false;
			while (loop) {
				result = null;
				MemoProcess process = new MemoProcess();
				try {
					procMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					synchronized (this) {
						result = process.getMemoList(98, contentUrl, false);
					}
				} catch (Throwable e) {
					DebugUtil.printStackTrace(e);
				} finally {
					procMgr.unregistProcess(process);
				}
				int check = mService.handleCheckResultError(result);
				if ((result != null) && process.isNetworkState()
						&& !process.isCancel()
						&& (check == 1)) {
					retry = true;
				} else {
					loop = false;
				}
			}
		} else {
			result = new MemoList();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * メモ情報を取得する
	 * 
	 * @param memoId
	 *            メモID
	 * @return メモ情報
	 */
	public MemoInfo getMemo(String memoId) {
		MemoInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (mService.isLogIn()) {
			if (memoId == null) {
				throw new NullPointerException();
			}
			boolean loop = true;
			boolean retry = false;
			while (loop) {
				result = null;
				MemoProcess process = new MemoProcess();
				try {
					procMgr.registProcess(process);
					if (retry) {
						process.setNetworkState(false);
					}
					synchronized (this) {
						result = process.getMemo(memoId);
					}
				} catch (Throwable e) {
					DebugUtil.printStackTrace(e);
				} finally {
					procMgr.unregistProcess(process);
				}
				int check = mService.handleCheckResultError(result);
				if ((result != null) && process.isNetworkState()
						&& !process.isCancel()
						&& (check == 1)) {
					retry = true;
				} else {
					loop = false;
				}
			}
		} else {
			result = new MemoInfo();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * サムネイル画像取得
	 * 
	 * @param fileId
	 *            ファイルID
	 * @param modified
	 *            更新日時
	 * @return サムネイル画像を格納したメモ情報
	 */
	public MemoInfo getThumbnail(String fileId, Date modified) {
		// The thumbnail is requested with scheme "https" and a null third argument. The returned
		// PhotoInfo is used both as the memo's result and as its bitmap source.
		PhotoManager photoManager = mService.getPhotoManager();
		PhotoInfo photoInfo = photoManager.getThumbnail("https",
				fileId, null, modified);
		MemoInfo memoInfo = new MemoInfo();
		memoInfo.setResult(photoInfo);
		memoInfo.setBitmap(photoInfo.getBitmap());
		return memoInfo;
	}

	/**
	 * プレビュー画像取得
	 * 
	 * @param fileId
	 *            ファイルID
	 * @param modified
	 *            更新日時
	 * @return プレビュー画像を格納したメモ情報
	 */
	public MemoInfo getPreview(String fileId, Date modified) {
		PhotoManager photoManager = mService.getPhotoManager();
		PhotoInfo photoInfo = photoManager.getPhoto(fileId, modified);
		MemoInfo memoInfo = new MemoInfo();
		memoInfo.setResult(photoInfo);
		memoInfo.setBitmap(photoInfo.getBitmap());
		return memoInfo;
	}

	/**
	 * メモ・写真を追加する
	 *
	 * @param title ・タイトル
	 * @param content ・本文
	 * @param year ・年
	 * @param month ・月
	 * @param day ・日
	 * @param url ・URL
	 * @param latitude ・緯度
	 * @param longitude ・経度
	 * @param photoUri ・写真URI
	 * @return 追加結果
	 */
	public MemoInfo addMemo(String title, String content, int year, int month, int day, String url, String latitude, String longitude, Uri photoUri) {
		// The memo is saved first. Photo work happens only when that save returns status 1, so a
		// failed save is returned untouched.
		MemoInfo result = addMemo(title, content, year, month, day, url, latitude, longitude);
		if (result.getStatus() == 1) {
			if (photoUri != null) {
				MyPocketUtils.ImageData imageData = MyPocketUtils.getImageDataFromUri(mService, photoUri);
				// If the URI yields no image data, the saved memo is returned without a photo and
				// without any error mark.
				if (imageData != null) {
					PhotoManager photoManager = mService.getPhotoManager();
					PhotoInfo photoInfo = photoManager.addPhoto(null, imageData.data, imageData.mimeType, imageData.title,
							new Date(imageData.datetaken), latitude, longitude, "", null);
					// If the upload fails, the memo stays saved but the returned MemoInfo takes
					// the photo's result.
					if (photoInfo.getStatus() != 1) {
						result.setResult(photoInfo);
					} else {
						// The link needs the ID of the memo just created, which exists only in the
						// add result.
						String memoId = result.getMemoId();
						String fileId = photoInfo.getFileId();
						DebugUtil.LOG.d("MemoManager", "addMemo(): memoId=%s fileId=%s", memoId, fileId);
						MemoInfo memoInfo = relatePhoto(memoId, fileId);
						if (memoInfo.getStatus() != 1) {
							result.setResult(memoInfo);
						} else {
							// File ID, name and bitmap are attached only after both upload and
							// link return status 1.
							result.setFileId(fileId);
							result.setFileName(photoInfo.getPhotoName());
							result.setBitmap(photoInfo.getBitmap());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * メモ・写真を変更する
	 * 
	 * @param memoId ・メモID
	 * @param title ・タイトル
	 * @param content ・本文
	 * @param year ・年
	 * @param month ・月
	 * @param day ・日
	 * @param url ・URL
	 * @param latitude ・緯度
	 * @param longitude ・経度
	 * @param photoUri ・写真URI
	 * @return 変更結果
	 */
	public MemoInfo changeMemo(String memoId, String title, String content, int year, int month, int day, String url, String latitude, String longitude, Uri photoUri) {
		MemoInfo result = changeMemo(memoId, title, content, year, month, day, url, latitude, longitude);
		if (result.getStatus() == 1) {
			if (photoUri != null) {
				MyPocketUtils.ImageData imageData = MyPocketUtils.getImageDataFromUri(mService, photoUri);
				if (imageData != null) {
					PhotoManager photoManager = mService.getPhotoManager();
					PhotoInfo photoInfo = photoManager.addPhoto(null, imageData.data, imageData.mimeType, imageData.title,
							new Date(imageData.datetaken), latitude, longitude, "", null);
					if (photoInfo.getStatus() != 1) {
						result.setResult(photoInfo);
					} else {
						String fileId = photoInfo.getFileId();
						// Unlike addMemo, the link uses the caller's memoId, because a change
						// keeps the same memo. Failures are reported through the result exactly as
						// in addMemo.
						MemoInfo memoInfo = relatePhoto(memoId, fileId);
						if (memoInfo.getStatus() != 1) {
							result.setResult(memoInfo);
						} else {
							result.setFileId(fileId);
							result.setFileName(photoInfo.getPhotoName());
							result.setBitmap(photoInfo.getBitmap());
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 *　メモを削除する
	 * 
	 * @param memoId ・メモID
	 * @return 削除結果
	 */
	public MemoInfo deleteMemo(String memoId) {
		MemoInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		// Delete runs once without retry or locking. Its check result is ignored, and an exception
		// leaves result null.
		if (!mService.isLogIn()) {
			result = new MemoInfo();
			result.setStatus(4);
		} else {
			if (memoId == null) {
				throw new NullPointerException();
			}
			MemoProcess process = new MemoProcess();
			try {
				procMgr.registProcess(process);
				result = process.deleteMemo(memoId);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * メモを追加する（内部処理）
	 * 
	 * @param title ・タイトル
	 * @param content ・本文
	 * @param year ・年
	 * @param month ・月
	 * @param day ・日
	 * @param url ・URL
	 * @param latitude ・緯度
	 * @param longitude ・経度
	 * @return 追加結果
	 */
	private MemoInfo addMemo(String title, String content, int year, int month,
			int day, String url, String latitude, String longitude) {
		MemoInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MemoInfo();
			result.setStatus(4);
		} else {
			// A null or empty title throws NullPointerException, but only when logged in.
			if (title == null) {
				throw new NullPointerException();
			}
			if (title.length() == 0) {
				throw new NullPointerException();
			}
			// Unlike the other calls, this process is built with a constructor argument.
			MemoProcess process = new MemoProcess(43778);
			try {
				procMgr.registProcess(process);
				result = process
						.addMemo(title, content, String.valueOf(year),
								String.valueOf(month), String.valueOf(day), url,
								latitude, longitude);
			} catch (Throwable e) {
				// Failures become a fresh MemoInfo with status 3, so the public addMemo can read
				// getStatus() without a null check.
				result = new MemoInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(e);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;

	}

	/**
	 * メモと写真の紐付けをする（内部処理）
	 * 
	 * @param memoId ・メモID
	 * @param fileId　・ファイルID
	 * @return 紐付け結果
	 */
	private MemoInfo relatePhoto(String memoId, String fileId) {
		MemoInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MemoInfo();
			result.setStatus(4);
		} else {
			MemoProcess process = new MemoProcess();
			try {
				procMgr.registProcess(process);
				result = process.relatePhoto(memoId, fileId);
			} catch (Throwable e) {
				result = new MemoInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(e);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}

	/**
	 * メモを変更する（内部処理）
	 * 
	 * @param memoId ・メモID
	 * @param title ・タイトル
	 * @param content ・本文
	 * @param year ・年
	 * @param month ・月
	 * @param day ・日
	 * @param url ・URL
	 * @param latitude　・緯度
	 * @param longitude　・経度
	 * @return 変更結果
	 */
	private MemoInfo changeMemo(String memoId, String title, String content,
			int year, int month, int day, String url, String latitude,
			String longitude) {
		MemoInfo result = null;
		ProcessManager procMgr = mService.getProcessManager();
		if (!mService.isLogIn()) {
			result = new MemoInfo();
			result.setStatus(4);
		} else {
			if (title == null) {
				throw new NullPointerException();
			}
			if (title.length() == 0) {
				throw new NullPointerException();
			}
			MemoProcess process = new MemoProcess();
			try {
				procMgr.registProcess(process);
				result = process.changeMemo(memoId, title, content,
						String.valueOf(year), String.valueOf(month),
						String.valueOf(day), url, latitude, longitude);
			} catch (Throwable e) {
				result = new MemoInfo();
				result.setStatus(3);
				DebugUtil.printStackTrace(e);
			} finally {
				procMgr.unregistProcess(process);
			}
			mService.handleCheckResultError(result);
		}
		return result;
	}
}
