/*
 * Calendar view of the days that have files, built on BaseWeeklyList. doStartLoadTask runs
 * LoadTask, which gets the date list for the base class's current date from the FileManager. Each
 * entry becomes a DayItemEx holding its day fields and thumbnail data, and the list goes to
 * loadTaskComplete; loadThumbnail later reads those fields. Tapping a day with data opens
 * SearchResultList with the formatted date and the kept search flag. The monthly button switches
 * to FileMonthlyList.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.BaseWeeklyList;
import jp.co.ralsanor.mypocket.tablet.list.FileMonthlyList;

/**
 * 日付検索
 *
 * ・検索結果画面に渡すためにSearchFlagを保持する。
 */
public class DateSearch extends BaseWeeklyList {
	/**
	 * Taken from the loaded entries and forwarded to SearchResultList; it stays null until a load
	 * has produced at least one entry.
	 */
	private String mSearchFlag;
	private LoadTask mLoadTask;
	/**
	 * Blocks a second tap from launching FileMonthlyList again before finish() takes effect.
	 */
	private boolean start = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStartupHelp(R.string.H13);
		setTitleText(R.string.T09);
        setOnClickMonthDipBtnListener(new OnClickMonthlyBtnListener() {
			@Override
			public void onClick(Context context, Date date) {
				if( !start ) {
					start = true;
					Intent intent = new Intent();
					intent.setClass(context, FileMonthlyList.class);
					intent.putExtra("DATE",date);
					startActivity(intent);
					finish();
				}
			}
		});
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onItemClick(Date date, boolean hasMemo) {
		 // 画像データのある日にちのみ反応させる
		if (hasMemo) {
			Intent intent = new Intent(this, SearchResultList.class);
			intent.setAction("date");
			// The search key uses the R.string.extra_format pattern. The title uses Date's fields,
			// where getYear() counts from 1900 and getMonth() is zero-based, hence the +1900 and
			// +1.
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.extra_format));
			intent.putExtra("search_key", format.format(date));
			intent.putExtra("search_flag", mSearchFlag);

			intent.putExtra("title", String.format("%d年%d月%d日", date.getYear()+1900, date.getMonth()+1, date.getDate()));
			startActivity(intent);
		}
	}


	@Override
	protected void doStartLoadTask() {
		// Only one load runs at a time; mLoadTask is cleared on completion or on stop.
		if (mLoadTask == null) {
			mLoadTask = new LoadTask();
			mLoadTask.execute();
		}
	}


	@Override
	protected void doStopLoadTask() {
		if (mLoadTask != null) {
			// Clearing the field also makes a task that is still running skip its results, via the
			// mLoadTask == this check.
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}

	@Override
	protected Object loadThumbnail(DayItem item) {
		// The cast relies on the day items having been created by LoadTask as DayItemEx.
		DayItemEx ex = (DayItemEx)item;
		return getService().getFileManager().getThumbnail(ex.scheme, ex.fileId, ex.fileName, ex.kind, ex.localPath, ex.modified);
	}

    private class LoadTask extends AsyncTask<Void, Void, EntryList> {
		MyPocketService mService;
		Date mDate;

		@Override
		protected void onPreExecute() {
			// The service and date are read on the UI thread before the background query uses
			// them.
			mService = getService();
			mDate = getDate();
		}

		@Override
		protected EntryList doInBackground(Void... params) {
			EntryList result = mService.getFileManager().getDateList(mDate, 1);
			return result;
		}

		@Override
		protected void onPostExecute(EntryList result) {
			// Results are applied only by the current task; a stopped or replaced task's results
			// are dropped.
			if (mLoadTask == this) {
				mLoadTask = null;

				// One Calendar is reused for every entry. Calendar.MONTH is zero-based, and
				// item.month is stored as is.
				Calendar c = getCalendar();
				ArrayList<DayItem> items = new ArrayList<DayItem>();
				// A non-1 status still calls loadTaskComplete, with an empty item list.
				if (result.getStatus() == 1) {
					for (int i = 0; i < result.getEntryList().size(); i++) {
						EntryList.Entry entry = result.getEntryList().get(i);
						DayItemEx item = new DayItemEx();
						c.setTime(entry.getShotDate());
						item.year = c.get(Calendar.YEAR);
						item.month = c.get(Calendar.MONTH);
						item.dayOfMonth = c.get(Calendar.DATE);
						item.title = entry.getFileName();
						item.count = entry.getCount();

						item.scheme = entry.getScheme();
						item.fileId = entry.getFileId();
						item.fileName = entry.getFileName();
						item.kind = entry.getKind();
						item.localPath = entry.getLocalPath();
						item.modified = entry.getModified();
						item.searchFlag = entry.getSearchFlag();

						// Overwritten on every entry, so the last entry's search flag is the one
						// passed on.
						mSearchFlag = item.searchFlag;
						items.add(item);
					}
				}
				loadTaskComplete(result, items);
			}
		}
    }

    /**
     * Day cell that also carries what getThumbnail needs and the entry's search flag.
     */
    static class DayItemEx extends DayItem {
		public String scheme;
    	public String fileId;
    	public String fileName;
    	public Date modified;
    	public int kind;
    	public File localPath;
    	public String searchFlag;
    }
}
