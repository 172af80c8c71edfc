/*
 * Shows a month of photos as a calendar, one cell per day. doLoadEntryList asks the photo manager
 * for that month's shot-date entries and copies each into a day item. It also records the search
 * flag of the last entry it read. Tapping a day that has data opens PhotoList for that date and
 * passes along the recorded flag. Thumbnails are fetched by file id and modification date.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 画像の月間閲覧画面
 *
 */
public class PhotoMonthlyList extends BaseMonthlyList {

	/**
	 * Set by doLoadEntryList from the last entry it copies. It stays null until a load with status
	 * 1 returns at least one entry, and is sent with every day click.
	 */
	private String mSearchFlag;

	/**
	 * コンストラクタ
	 * サムネイルを表示する
	 */
	public PhotoMonthlyList(){
		super( false, true );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * @see BaseMonthlyList#onItemClick(Date, boolean)
	 */
	@Override
	void onItemClick(Date date, boolean has_data) {

		Intent intent;

		// Days without data do nothing.
		if (has_data) {
			intent = new Intent( this, PhotoList.class );
			intent.setAction("date");
			intent.putExtra("search_key",
					new SimpleDateFormat(getString(R.string.extra_format)).format(date) );
			intent.putExtra("search_flag", mSearchFlag );
			intent.putExtra("title",
					String.format("%d年%d月%d日", date.getYear() + 1900, date.getMonth() + 1, date.getDate()));
			startActivity( intent );
		}
	}

	/**
	 * @see BaseMonthlyList#doLoadEntryList(Date)
	 */
	@Override
	MonthlyList doLoadEntryList(Date date) {

	    Calendar c = Calendar.getInstance();

	    c.setTime(date);
	    // Pins the day to the 15th of the same month, because only the year and month are read
	    // below: any day in March 2013 becomes 15 March 2013.
	    c.set(Calendar.DAY_OF_MONTH, 15);
		date = c.getTime();

		// リスト作成
		EntryList entryList = mService.getPhotoManager().getShotDateList(date.getYear() + 1900, date.getMonth() + 1);
		MyMonthlyList list = new MyMonthlyList(entryList);

		// Entries are copied only when the status is 1. Otherwise the list still wraps the result
		// but holds no day items.
		if (entryList.getStatus() == 1) {
			for (EntryList.Entry entry : entryList.getEntryList()) {
				list.addEntry(entry);
				// Overwritten on each pass, so the last entry's flag is the one kept.
				mSearchFlag = entry.getSearchFlag();
			}
		}

		return list;
	}

	class MyMonthlyList extends MonthlyList {
		MyMonthlyList(Result result) {
			super(result);
		}

		/**
		 * Copies the entry's count, file id, name, modified time and shot date into a new DayItem
		 * in the inherited list.
		 */
		void addEntry(EntryList.Entry entry) {
			DayItem item = new DayItem();
			item.mCount = entry.getCount();
			item.mFileId = entry.getFileId();
			item.mFileName = entry.getFileName();
			item.mModified = entry.getModified();
			item.mShotDate = entry.getShotDate();

			mDayItemList.add(item);
		}
	}

	/**
	 * @see BaseMonthlyList#doLoadThumnailTask(String, String, Date)
	 */
	@Override
	Object doLoadThumnailTask(String fileId, String name, Date modified) {

		// A null or empty file id yields null without calling the service.
		if ((fileId != null) && (fileId.length() > 0))
			return (Object)mService.getPhotoManager().getThumbnail("https", fileId, null, modified);

		return null;
	}
}
