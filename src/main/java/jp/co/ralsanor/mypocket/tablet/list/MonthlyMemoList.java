/*
 * Shows memos on a month calendar and routes taps from it. A day with memos opens MemoList for
 * that date. An empty day asks for confirmation and then opens MemoEdit. The create button opens
 * MemoEdit for the date being shown. The base class calls doLoadEntryList to get the month's memo
 * records from the memo manager through mService, and MyMonthlyList turns each record into a
 * DayItem. Day thumbnails come from doLoadThumnailTask, and the week button replaces this screen
 * with WeeklyMemoList.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.MemoEdit;

public class MonthlyMemoList extends BaseMonthlyList {

    @SuppressWarnings("unused")
    private static final String TAG = "MonthlyMemoList";

    /**
     * Set on the first week-button tap so that only one WeeklyMemoList gets started. It is never
     * reset because the activity finishes right after the launch.
     */
    private boolean start = false;
    public MonthlyMemoList(){
        super(true, true);
        mShowCreateButton = true;   //新規ボタンは表示する
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setOnClickWeekDipBtnListener(new OnClickWeekDipBtnListener() {

            @Override
            public void onClick(Context context, Calendar date_from) {
                if(!start){
                    start = true;
                    // The first day of the tapped week is passed under "DATE" as a Calendar, and
                    // this activity then finishes so the week view takes its place.
                    Intent intent = new Intent(context, WeeklyMemoList.class);
                    intent.putExtra("DATE", date_from);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    void onItemClick(Date date, boolean hasData) {
        if (hasData) {
            // 「メモ一覧」へ遷移する
            Intent intent = new Intent(this, MemoList.class);
            // The date is sent as text in the R.string.F103 pattern, the same pattern
            // startMemoEdit uses for "memo_date".
            intent.putExtra("date", new SimpleDateFormat(getString(R.string.F103)).format(date));
            startActivity(intent);
        } else {
            // データがない場合は「メモ作成」へ遷移する
            CommonDialog.ConfirmWindow window = new CommonDialog.ConfirmWindow(this, getString(R.string.D16));
            // Only an OK answer starts MemoEdit for the tapped day; a cancel leaves the calendar
            // unchanged.
            window.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

                @Override
                public void confirm(Boolean isOk) {
                    if(isOk) {
                        startMemoEdit(date);
                    }
                }
            });
            window.show();
        }
    }

    private void startMemoEdit(Date date) {
        Intent intent = new Intent(this, MemoEdit.class);
        intent.putExtra("memo_date", new SimpleDateFormat(getString(R.string.F103)).format(date));
        // The edit screen is started with request code REQUEST_MEMO_EDIT, so its result comes back
        // through onActivityResult under that code.
        startActivityForResult(intent, REQUEST_MEMO_EDIT);
    }

    @Override
    protected void setCreateButton(Button btnCreate) {
        btnCreate.setVisibility(View.VISIBLE);
        btnCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the date the calendar currently shows, so a new memo is dated to the viewed
                // date rather than to the current one.
                Date date = getShowDate();
                startMemoEdit(date);
            }
        });
    }

    @Override
    BaseMonthlyList.MonthlyList doLoadEntryList(Date date) {
        // 月別データリスト取得
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DATE, 15);		// 日付はなんでもよい
        Date showDate = cal.getTime();
        jp.co.ralsanor.mypocket.tablet.lib.MemoList list = mService.getMemoManager().getCategoryList(showDate, 2);
        // The result wraps the manager's reply even on failure. On any status other than 1 it is
        // returned holding no DayItems, so every day shows as empty.
        MyMonthlyList monthList = new MyMonthlyList(list);
        // 成功時のみデータ加算
        if (list.getStatus() == 1) {
            List<jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo> memoList = list.getMemoList();
            for(jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo memo: memoList){
                monthList.addEntry(memo);
            }
            return monthList;
        } else {
            return monthList;
        }
    }

    @Override
    Object doLoadThumnailTask(String fileId, String fileName, Date modified) {
        // A null or empty fileId returns null without calling the memo manager.
        return fileId != null && fileId.length() > 0 ? mService.getMemoManager().getThumbnail(fileId, modified) : null;
    }

    class MyMonthlyList extends MonthlyList {

        MyMonthlyList(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            super(result);
        }

        void addEntry(jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo entry) {
            DayItem item = new DayItem();
            item.mCount = entry.getCount();
            item.mFileId = entry.getFileId();
            item.mFileName = entry.getTitle();
            item.mModified = entry.getFileModified();
            Calendar cal = Calendar.getInstance();
            // The one-based month is turned into Calendar's zero-based field, so month 3 becomes
            // index 2. Hour, minute and second keep the current time because only the date fields
            // are set.
            cal.set(entry.getYear(), entry.getMonth()-1, entry.getDay());
            item.mShotDate = cal.getTime();
            mDayItemList.add(item);
        }
    }
}
