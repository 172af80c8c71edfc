/*
 * Shows one photo entry and loads its next and previous neighbours in the background, filling the
 * given image views. execute cancels earlier work, starts an image load for each of the three
 * positions, then runs GetTask, which fetches each entry's detail. Once the shown entry's detail
 * succeeds, its next and previous ids replace the neighbour requests. Each fetched detail is
 * published to the UI thread, stored in the three-slot mCashList and its image load restarted.
 * downloadImage reads that stored detail back and asks Process for the bitmap. The slot list is
 * shared between background and UI threads, so every access is synchronized on it.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

class PhotoLoader {
	/**
	 * Callbacks the loader delegates to: getDetail runs from GetTask's background work, getPhoto
	 * from the image loader's background fetch, and onProgressUpdate and onErrorHandle run on the
	 * UI or handler thread.
	 */
	interface Process {
		void setImageDrawable(ImageView imageView, Drawable drawable, LoadParam param);
		void onProgressUpdate(LoadParam param);
		PhfrEntry getPhoto(LoadParam param, PhfrEntry detail);
		PhfrEntry getDetail(LoadParam param);
		void onErrorHandle(LoadParam param, Result detail);
	}
	/**
	 * getLocation maps these to slot indexes: PREV 0, SHOW 1, NEXT 2.
	 */
	enum ShowPos {SHOW, NEXT, PREV};

	/**
	 * Three slots, with CASH_CENTER as the index of the shown entry.
	 */
	private static final int CASH_SIZE = 3;
	private static final int CASH_CENTER = 1;
	private GetTask mGetTask;
	private Process mProcess;
	/**
	 * Bound to the looper of the thread that constructs the loader, and used to post error
	 * callbacks out of background downloads.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Always holds exactly CASH_SIZE elements: the constructor adds three nulls, and every later
	 * change removes one element and adds one. A null slot means no stored detail.
	 */
	private List<PhfrEntry> mCashList = new ArrayList<PhfrEntry>();

	AsyncImageLoader<LoadParam> mImageLoader = new AsyncImageLoader<LoadParam> () {
		@Override
		protected Drawable getImageInBackground(LoadParam param) {
			return downloadImage(param);
		}
		@Override
		protected void setImageDrawable(ImageView imageView, Drawable drawable, LoadParam param) {
			mProcess.setImageDrawable(imageView, drawable, param);
		}
	};

	/**
	 * One request for a position; equality and hashCode use only fileId. GetTask fills detail
	 * before publishing and may overwrite fileId for the neighbour positions.
	 */
	static class LoadParam {
		String fileId;
		ImageView imageView;
		int flipperIndex = 0;
		PhfrEntry detail;
		ShowPos showPos;
		LoadParam(String fileId, ShowPos pos, ImageView i) {
			this.fileId = fileId;
			this.imageView = i;
			showPos = pos;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fileId == null) ? 0 : fileId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LoadParam other = (LoadParam) obj;
			if (fileId == null) {
				if (other.fileId != null)
					return false;
			} else if (!fileId.equals(other.fileId))
				return false;
			return true;
		}
	}

	/**
	 * Pre-filling with nulls lets the index-based get, remove and add calls work from the start.
	 */
	public PhotoLoader(Process process) {
		mProcess = process;
		for (int i = 0; i < CASH_SIZE; i++) {
			mCashList.add(null);
		}
	}

	/**
	 * The task is cancelled but not cleared, so isCancelled stays true for downloads already
	 * running.
	 */
	public void cancel() {
		mImageLoader.cancelLoadImage();
		if (mGetTask != null) {
			mGetTask.cancel(true);;
		}
	}

	private int getLocation(ShowPos pos) {
		int location = CASH_CENTER;
		if (pos == ShowPos.NEXT) {
			location = CASH_CENTER + 1;
		} else if (pos == ShowPos.PREV) {
			location = CASH_CENTER - 1;
		}
		return location;
	}

	public PhfrEntry getCash(ShowPos pos) {
		synchronized (mCashList) {
			return mCashList.get(getLocation(pos));
		}
	}

	/**
	 * Stores only null or a status-1 entry; any other status leaves the slot unchanged, so stored
	 * entries are always empty or status 1. Example: setCash(NEXT, e) with status 1 replaces index
	 * 2.
	 */
	public void setCash(ShowPos pos, PhfrEntry detail) {
		synchronized (mCashList) {
			if (detail == null || detail.getStatus() == 1) {
				int location = getLocation(pos);
				mCashList.remove(location);
				mCashList.add(location, detail);
			}
		}
	}

	/**
	 * Shifts the slots forward: [a,b,c] becomes [b,c,null], so the old NEXT becomes SHOW.
	 */
	public void cashNext() {
		synchronized (mCashList) {
			mCashList.remove(0);
			mCashList.add(null);
		}
	}

	/**
	 * Shifts the slots back: [a,b,c] becomes [null,a,b].
	 */
	public void cashPrev() {
		synchronized (mCashList) {
			mCashList.remove(mCashList.size()-1);
			mCashList.add(0, null);
		}
	}

	/**
	 * Expects at least three params in the order show, next, prev; fewer throw on the direct index
	 * reads. Positions whose slot is still empty get a null image here and are reloaded when
	 * GetTask publishes their detail.
	 */
	protected void execute(LoadParam... params) {
		DebugUtil.LOG.d("DD", "execute ------------------------");
		DebugUtil.LOG.d("DD", "fileId=" + params[0].fileId);
		DebugUtil.LOG.d("DD", "NextFileId=" + params[1].fileId);
		DebugUtil.LOG.d("DD", "PrevFileId=" + params[2].fileId);
		cancel();
		asyncLoadImage(params[0]);
		asyncLoadImage(params[1]);
		asyncLoadImage(params[2]);
		DebugUtil.LOG.d("DD", "PREV " + (getCash(ShowPos.PREV) == null ? "" : "O " + getCash(ShowPos.PREV).getCurrentFileId()));
		DebugUtil.LOG.d("DD", "SHOW " + (getCash(ShowPos.SHOW) == null ? "" : "O " + getCash(ShowPos.SHOW).getCurrentFileId()));
		DebugUtil.LOG.d("DD", "NEXT " + (getCash(ShowPos.NEXT) == null ? "" : "O " + getCash(ShowPos.NEXT).getCurrentFileId()));

		// A fresh task is needed on each call because an AsyncTask instance can run only once.
		mGetTask = new GetTask();
		mGetTask.execute(params);
	}

	String _getPos(LoadParam param) {
		return param.showPos == ShowPos.SHOW ? "show" : param.showPos == ShowPos.NEXT ? "next" : "prev";
	}

	/**
	 * Clears the view first so a previous picture isn't shown while the new one loads.
	 */
	protected void asyncLoadImage(LoadParam param) {
		if (param.imageView != null && param.fileId != null) {
			param.imageView.setImageDrawable(null);
			mImageLoader.asyncLoadImage(param.imageView, param);
		}
	}

	/**
	 * Runs on the image loader's background thread. Returns null when the slot is empty, the
	 * stored detail failed, the task was cancelled or the photo fetch failed; error callbacks are
	 * posted to mHandler.
	 */
	Drawable downloadImage(final LoadParam param) {
		BitmapDrawable result = null;
		final PhfrEntry entry = getCash(param.showPos);
		if (entry != null) {
			if (entry.getStatus() != 1) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProcess.onErrorHandle(param, entry);
					}
				});
			} else {
				final PhfrEntry photo = mProcess.getPhoto(param, entry);
				// If cancellation happened during getPhoto, the photo is given status 7 and no
				// error is reported.
				if (isCancelled()) {
					photo.setStatus(7);
				} else if (photo.getStatus() != 1) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mProcess.onErrorHandle(param, photo);
						}
					});
				} else {
					result = new BitmapDrawable(photo.getBitmap());
				}
			}
		}
		return result;
	}

	/**
	 * A stored slot entry is always status 1, so it is reused; only an empty slot calls
	 * Process.getDetail.
	 */
	PhfrEntry getDetail(LoadParam param) {

		PhfrEntry detail = getCash(param.showPos);
		if (detail == null) {
			detail = mProcess.getDetail(param);
			if (detail.getStatus() != 1) {
			}
		}
		return detail;
	}

	/**
	 * Also true before the first execute, when no task exists.
	 */
	boolean isCancelled() {
		return mGetTask == null || mGetTask.isCancelled();
	}

	private class GetTask extends AsyncTask<LoadParam, LoadParam, LoadParam> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/*
		 * (非 Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(LoadParam... param) {
			// Runs on the UI thread. The detail is stored before the image load restarts, so
			// downloadImage finds it in the slot.
			if (!isCancelled()) {
				setCash(param[0].showPos, param[0].detail);
				if (param[0].imageView != null) {
					asyncLoadImage(param[0]);
				}
				mProcess.onProgressUpdate(param[0]);
			}
		}


		/*
		 * (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected LoadParam doInBackground(LoadParam... params) {
			// SHOW must be params[0]: its detail's next and previous ids overwrite params[1] and
			// params[2] before those are processed. Example: a detail with next id B and previous
			// id A makes the next request load B and the previous request load A. A null or empty
			// fileId is skipped.
			LoadParam result = null;
			if (params != null) {
				for (LoadParam param: params) {
					if (isCancelled()) {
						result = param;
						break;
					}
					if (param.fileId != null && param.fileId.length() != 0) {
						PhfrEntry detail = getDetail(param);
						if (isCancelled()) {
							result = param;
							break;
						}
						param.detail = detail;
						if (param.showPos == ShowPos.SHOW) {
							result = param;
							if (detail.getStatus() == 1) {
								params[1].fileId = detail.getNextId();
								params[2].fileId = detail.getPrevId();
								DebugUtil.LOG.d("DD", "set nextId=" + detail.getNextId());
								DebugUtil.LOG.d("DD", "set prevId=" + detail.getPrevId());
							}
						}
						publishProgress(param);
						// When the shown entry failed, the loop stops after publishing it and the
						// neighbours are not fetched.
						if (param.showPos == ShowPos.SHOW && detail.getStatus() != 1) {
							break;
						}
					}
				}
			}
			return result;
		}

		/*
		 * (非 Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(LoadParam result) {
			// The result is the SHOW param, or the param at which cancellation stopped the loop;
			// only a failed detail triggers the error callback.
			if (result != null && result.detail != null && result.detail.getStatus() != 1) {
				mProcess.onErrorHandle(result, result.detail);
			}
			DebugUtil.LOG.d("DD", "onPostExecute ");
			DebugUtil.LOG.d("DD", "PREV " + (getCash(ShowPos.PREV) == null ? "" : "O " + getCash(ShowPos.PREV).getCurrentFileId()));
			DebugUtil.LOG.d("DD", "SHOW " + (getCash(ShowPos.SHOW) == null ? "" : "O " + getCash(ShowPos.SHOW).getCurrentFileId()));
			DebugUtil.LOG.d("DD", "NEXT " + (getCash(ShowPos.NEXT) == null ? "" : "O " + getCash(ShowPos.NEXT).getCurrentFileId()));

		}
	}
}
