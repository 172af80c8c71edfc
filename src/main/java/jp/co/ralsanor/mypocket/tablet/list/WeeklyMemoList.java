/*
 * Weekly calendar of memos. A single AsyncTask loads the shown week's memos and turns them into
 * DayItemEx entries with file id and modified date for thumbnails, then hands them to
 * loadTaskComplete. Tapping a day with memos opens MemoList; tapping an empty day asks for
 * confirmation, then opens MemoEdit. When the editor returns OK, the calendar moves to the
 * returned memo date. The month button swaps this screen for MonthlyMemoList.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.edit.MemoEdit;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * メモの週間閲覧画面
 *
 */
public class WeeklyMemoList extends BaseWeeklyList {

	/**
	 * Lets only the first month-button tap start the monthly screen. It is never reset, since the
	 * activity finishes right after.
	 */
	private boolean start = false;

	/**
	 * Request code for every MemoEdit launch, matched in onActivityResult.
	 */
	protected static final int REQUEST_MEMO_EDIT    = 65537;

	private static final String TAG = "WeeklyMemoList";

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStartupHelp( R.string.H13 );

		setOnClickMonthDipBtnListener(new OnClickMonthlyBtnListener() {
			@Override
			public void onClick(Context context, Date date) {
				if(!start) {
					start = true;
					Intent intent = new Intent();
					intent.setClass(context, MonthlyMemoList.class);
					// The Date is passed as a serializable extra so the monthly screen can open on
					// the same date.
					intent.putExtra("DATE",date);
					startActivity(intent);
					// Finishing replaces this weekly screen rather than stacking the monthly one
					// on top.
					finish();
				}
			}
		});
	}

	@Override
	protected void setCreateButton( View button ) {
		button.setVisibility( View.VISIBLE );
	}

	/**
	 * onClick
	 */
	@Override
	public void onClick( View view ) {
		switch ( view.getId() ) {
			case R.id.button_create:
				final Intent intent = new Intent( this, MemoEdit.class );
				final String format_date = getString( R.string.F103 );

				// Uses the currently shown date, formatted with the F103 pattern that
				// onActivityResult later parses back.
				intent.putExtra("memo_date", (new SimpleDateFormat( format_date )).format( getDate() ) );

				startActivityForResult(intent, REQUEST_MEMO_EDIT);
				break;
			default:
				// Any other view is handled by the base class.
				super.onClick( view );
		}
	}

	/**
	 * アイテムをクリックした時のイベント
	 *
	 * @param date クリックされた日付
	 * @param isEntry メモがあるかどうか
	 */
	@Override
	protected void onItemClick(final Date date, boolean isEntry) {
		Intent intent;
		if (isEntry) {
			intent = new Intent(this, MemoList.class);
			final String format_date = getString( R.string.F103 );
			intent.putExtra("date", (new SimpleDateFormat( format_date )).format( date ) );
			startActivity( intent );
		} else {
			// On an empty day the editor opens only after the user confirms; a false result does
			// nothing.
			CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow( this, getString(R.string.D16) );
			confirm.setOnConfirmListener( new CommonDialog.ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(Boolean result) {
					if ( result ) {
						final Intent intent = new Intent( WeeklyMemoList.this, MemoEdit.class );
						final String format_date = getString( R.string.F103 );

						intent.putExtra("memo_date", (new SimpleDateFormat( format_date )).format( date ) );

						startActivityForResult(intent, REQUEST_MEMO_EDIT);
					}
				}
			} );
			confirm.show();
		}
	}

	/**
	 * At most one load runs at a time; null means idle.
	 */
	private LoadTask		mLoadTask = null;

	@Override
	protected void doStartLoadTask() {

		// A start request while a load is running is ignored.
		if (mLoadTask == null) {
			mLoadTask = new LoadTask();
			mLoadTask.execute();
		}
	}

	@Override
	protected void doStopLoadTask() {

		if (mLoadTask != null) {
			// Clearing the reference makes a cancelled task that still finishes fail the mLoadTask
			// == this check, so it delivers nothing.
			mLoadTask.cancel(true);
			mLoadTask = null;
		}
	}

	@Override
	protected Object loadThumbnail( DayItem item ) {
		// The cast relies on the items coming from LoadTask, which always builds DayItemEx.
		DayItemEx	dayItemEx = (DayItemEx)item;

		return (Object)getService().getMemoManager().getThumbnail( dayItemEx.fileId, dayItemEx.modified );
	}

	static class DayItemEx extends DayItem {
		public String	fileId;
		public Date	modified;
	}


	/**
	 * 表示中の週のメモを読み込むタスク
	 */
	private class LoadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.MemoList> {

		MyPocketService		mService;
		Date				mDate;

		@Override
		protected void onPreExecute() {
			// Service and date are captured on the UI thread before doInBackground runs, so the
			// background step reads only these copies.
			mService = getService();
			mDate = getDate();
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.MemoList doInBackground(Void... params) {

			jp.co.ralsanor.mypocket.tablet.lib.MemoList list = mService.getMemoManager().getCategoryList( mDate, 1 );

			return list;
		}

		@Override
		protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.MemoList result) {
			// Only the task still registered delivers results; a replaced or stopped task is
			// dropped.
			if (mLoadTask == this) {
				mLoadTask = null;

				ArrayList<DayItem> dayItemList = new ArrayList<DayItem>();

				// When the status is not 1, an empty list is still passed to loadTaskComplete
				// along with the result.
				if (result.getStatus() == 1) {
					for (jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo memo : result.getMemoList()) {
						DayItemEx item = new DayItemEx();

						item.year  =  memo.getYear();
						// Memo months are 1-based, but DayItem uses Calendar's 0-based months:
						// March (3) becomes 2.
						item.month = (memo.getMonth() - 1);
						item.dayOfMonth = memo.getDay();
						item.title = memo.getTitle();
						item.count = memo.getCount();
						item.content = memo.getContent();
						item.fileId = memo.getFileId();
						item.modified = memo.getFileModified();

						dayItemList.add( item );
					}
				}
				loadTaskComplete( result, dayItemList );
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_MEMO_EDIT:
			if (resultCode == Activity.RESULT_OK) {
				// The editor reports the memo's date back as text in the F103 format.
				String dateStr = data.getStringExtra( "memo_date" );

				if (dateStr != null) {
					Date	date;
					try {
						// If parsing fails, the error is logged and the shown date stays
						// unchanged.
						date = (new SimpleDateFormat( getString( R.string.F103 ) )).parse( dateStr );
						Calendar	cal = Calendar.getInstance();

						cal.setTime( date );
						// Moves the calendar to the week of the edited memo.
						setDate( cal );
					} catch (ParseException e) {
						DebugUtil.LOG.e( TAG , "ParseException : %s", e );
					}
				}
			}
			break;
		}

		// The base class also receives every result, including REQUEST_MEMO_EDIT.
		super.onActivityResult( requestCode, resultCode, data );
	}
}
