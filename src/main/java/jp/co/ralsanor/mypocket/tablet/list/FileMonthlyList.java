/*
 * Calendar of the dates that have files. For a given month, doLoadEntryList asks the file manager
 * for date entries and turns each one into a DayItem with its count and sample file. Tapping a day
 * that has data opens SearchResultList filtered by that date. The button below the calendar opens
 * DateSearch once and closes this screen. Thumbnails for days are fetched by file id.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.search.DateSearch;
import jp.co.ralsanor.mypocket.tablet.search.SearchResultList;

/**
 * 日付フォルダ一覧Activityクラス<br>
 * BaseMonthlyList継承
 */
public class FileMonthlyList extends BaseMonthlyList {

	/**
	 * Search flag of the last entry in the most recent load. It is null until a load with status 1
	 * returns entries.
	 */
	private String mSearchFlag;

	/**
	 * Set before DateSearch is launched, so repeated taps before finish() start it only once.
	 */
	private boolean start = false;

	public FileMonthlyList() {
		super(true,true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setOnClickWeekDipBtnListener(new OnClickWeekDipBtnListener() {
			/**
			 * カレンダーの下部の一覧画面へ移動ボタン押下処理を実装
			 */
			@Override
			public void onClick(Context context, Calendar calendar) {
				if (!start) {
					start = true;
					Intent nextIntent = new Intent(context, DateSearch.class);
					nextIntent.putExtra("DATE", calendar);
					startActivity(nextIntent);
					finish();
				}
			}
		});
	}

	/**
	 * カレンダーの日付をクリック時の処理を実装
	 */
	@Override
	void onItemClick(Date date, boolean isData) {
		if (isData) {

			SimpleDateFormat sdf1 = new SimpleDateFormat(getString(R.string.extra_format));
			Intent intent = new Intent(this, SearchResultList.class);
			intent.setAction("date");
			intent.putExtra("search_key", sdf1.format(date));
			intent.putExtra("search_flag", mSearchFlag);
			// Date.getYear counts from 1900 and getMonth from 0, so both are shifted to give the
			// calendar year and month in the title.
			intent.putExtra("title", String.format("%d年%d月%d日", (date.getYear() + 1900), (date.getMonth() + 1), date.getDate()));

			startActivity(intent);
		}
	}

	/**
	 * 表示カレンダーのデータを取得
	 */
	@Override
	MonthlyList doLoadEntryList(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Whatever day date held, the 15th of its month is what gets passed to getDateList.
		cal.set(Calendar.DATE, 15);
		Date endDate = cal.getTime();

		EntryList list = mService.getFileManager().getDateList(endDate, 2);
		MyMonthlyList monthlyList = new MyMonthlyList(list);
	
		// Entries are added only when the status is 1. Otherwise the list is returned empty, still
		// wrapping the failed result.
		if (list.getStatus() == 1) {
			for (EntryList.Entry entry : list.getEntryList()) {
				monthlyList.addEntry(entry);
				mSearchFlag = entry.getSearchFlag();
			}
	
			return monthlyList;
		} else {
			return monthlyList;
		}
	}

	class MyMonthlyList extends MonthlyList {
	
		MyMonthlyList(Result result) {
			super(result);
		}
	
		void addEntry(EntryList.Entry entry) {
			DayItem dayItem =  new DayItem();
			dayItem.mCount = entry.getCount();
			dayItem.mFileId = entry.getFileId();
			dayItem.mFileName = entry.getFileName();
			dayItem.mModified = entry.getModified();
			dayItem.mShotDate = entry.getShotDate();
			mDayItemList.add(dayItem);
	
		}
	}

	/**
	 * サムネイル取得のタスク
	 */
	@Override
	Object doLoadThumnailTask(String fileId, String name, Date modified) {
		// A thumbnail is requested only for a non-empty file id, with fixed scheme "https", kind 0
		// and no local path.
		if (fileId != null && fileId.length() > 0) {
			return mService.getFileManager().getThumbnail("https", fileId, name, 0, null, modified);
		} else {
			return null;
		}
	}
}
