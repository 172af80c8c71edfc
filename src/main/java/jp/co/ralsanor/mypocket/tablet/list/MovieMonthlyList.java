/*
 * Shows movies on a month calendar. doLoadEntryList asks the movie manager for the month's
 * shot-date list, MyMonthlyList turns each entry into a DayItem, and doLoadThumnailTask fetches
 * day thumbnails over https. Tapping a day with movies opens MovieList filtered to that date;
 * tapping an empty day does nothing.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;

public class MovieMonthlyList extends BaseMonthlyList {

	/**
	 * Filled while entries load and keeps the flag of the last entry of the latest successful
	 * load. It stays null until some entry is loaded, and it is passed to MovieList when a day is
	 * opened.
	 */
	private String mSearchFlag;

	public MovieMonthlyList(){
		super(false, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	void onItemClick(Date date, boolean hasData) {
		if (hasData) {
			// 「動画一覧」へ遷移する
			Intent intent = new Intent(this, MovieList.class);
			intent.setAction("date");
			// The key uses the extra_format pattern, while the title is built from Date fields.
			// getYear() counts from 1900 and getMonth() from zero, hence the +1900 and +1.
			intent.putExtra("search_key", new SimpleDateFormat(this.getString(R.string.extra_format)).format(date));
			intent.putExtra("search_flag", mSearchFlag);
			intent.putExtra("title", String.format("%d年%d月%d日", date.getYear() + 1900, date.getMonth()+1, date.getDate()));
			startActivity(intent);
		}
	}

	@Override
	MonthlyList doLoadEntryList(Date date) {
		// 月別データリスト取得
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.DATE, 15); // 日付はなんでもよい
		Date showDate = cal.getTime();

		@SuppressWarnings("deprecation")
		EntryList list = this.mService.getMovieManager().getShotDateList(showDate.getYear() + 1900,
				showDate.getMonth() + 1);
		MyMonthlyList monthList = new MyMonthlyList(list);
		// 成功時のみデータ加算
		if (list.getStatus() == 1) {
			List<EntryList.Entry> entries = list.getEntryList();
			for (EntryList.Entry entry : entries) {
				monthList.addEntry(entry);
				mSearchFlag = entry.getSearchFlag();
			}
			return monthList;
		} else {
			return monthList;
		}
	}

	@Override
	Object doLoadThumnailTask(String fileId, String name, Date modified) {
		// Thumbnails are requested with scheme "https" and no local path; an empty fileId skips
		// the call and returns null.
		return fileId != null && fileId.length() > 0 ? mService.getMovieManager().getThumbnail("https", fileId, null, modified) : null;
	}

	class MyMonthlyList extends MonthlyList {

		MyMonthlyList(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
			super(result);
		}

		void addEntry(EntryList.Entry entry) {
			DayItem item = new DayItem();
			item.mCount = entry.getCount();
			item.mFileId = entry.getFileId();
			item.mFileName = entry.getFileName();
			item.mModified = entry.getModified();
			item.mShotDate = entry.getShotDate();
			DebugUtil.LOG.d("DD", "mCount " + item.mCount);
			DebugUtil.LOG.d("DD", "ShotDate " + item.mShotDate.toLocaleString());
			mDayItemList.add(item);
		}
	}

}
