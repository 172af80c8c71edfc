/*
 * Shows one Sunday-to-Saturday week of per-day entries, and leaves data loading, item clicks and
 * thumbnails to subclasses. Every date change goes through setDate(Calendar), which zeroes the
 * time, rewinds to Sunday, labels the seven DayViewController cells and restarts loading.
 * startLoadTask calls the subclass's doStartLoadTask only once the activity is resumed, the bound
 * MyPocketService is connected and the date has changed, so onResume, onServiceConnected and
 * setDate each retry it. The subclass reports back through loadTaskComplete, which fills matching
 * cells and swaps the spinner for the list. Cell icons then load through mImageLoader and
 * loadThumbnail, and a horizontal fling on any cell moves a week.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 週間リスト表示アクティビティーの雛形ベースアクティビティ．
 * 
 */
public abstract class BaseWeeklyList extends RootActivity implements View.OnClickListener, ServiceConnection, DatePickerDialog.OnDateSetListener
{
    /**
     * Id passed to showDialog and matched in onCreateDialog and onPrepareDialog to build and
     * refresh the date picker.
     */
    private static final int DIALOG_DATEPICKER = 0x01;

    /**
     * Bundle keys under which onSaveInstanceState stores the help flag and the selected year,
     * 0-based month and day, read back in onCreate.
     */
    private static final String STATE_SHOW_STARTUP_HELP = "mShowStartupHelp";
    private static final String STATE_YEAR = "year";
    private static final String STATE_MONTH = "month";
    private static final String STATE_DAY_OF_MONTH = "dayOfMonth";

    /**
     * Cleared once the startup help popup has been shown in onResume, and saved across recreation
     * so the popup is not repeated.
     */
    private boolean mShowStartupHelp = true;

    /**
     * String resource id for the startup help; while it is 0 no popup is shown.
     */
    private int mStartupHelpId;
    private String mTitle;

    /** 同期サービス.                                                            */
    private MyPocketService mService;

    /**
     * Container of the week, hidden while a load is pending and disabled during the week-change
     * animation.
     */
    private View mWeeklyList;

    private View mLoadingView;

    /**
     * True between onResume and onPause; startLoadTask does nothing while it is false.
     */
    private boolean mResumed;
    private boolean mDateSelecting;
    /**
     * Raised by setDate and onResume, cleared by loadTaskComplete; while it is true, startLoadTask
     * loads and initViews shows the spinner instead of the list.
     */
    private boolean mDateChanged;

    /**
     * Selected day at midnight. The other mSelected fields hold its year, 0-based month, day of
     * month and Calendar weekday, and they keep the picked day even though the cells start at
     * Sunday.
     */
    private Date mSelectedDate;
    private int mSelectedYear;
    private int mSelectedMonth;
    private int mSelectedDayOfMonth;
    private int mSelectedDayOfWeek;

    private TextView mYearMonthTextView;
    private TextView mTitleTextView;

    /**
     * One controller per weekday cell, index 0 for Sunday through 6 for Saturday, in the order
     * initViews binds them and setDate fills them.
     */
    private DayViewController[] mDayViewCtrls = new DayViewController[7];

    /**
     * Calendar from the launching intent's "DATE" extra, or null; when present it picks the first
     * week shown, unless saved state overrides it.
     */
    private Calendar mMonthCalendar;

    /**
     * 月間ボタン押下のリスナーインタフェース.
     *
     */
    public interface OnClickMonthlyBtnListener {
        /**
         * 月間ボタン押下処理.
         */
        public void onClick(Context context, Date date);
    }

    /**
     * Month-button listener; onClick passes it the week's Sunday, and nothing happens while it is
     * null.
     */
    OnClickMonthlyBtnListener MonthlyBtnOnClick = null;

    /**
     * 月間ボタン押下リスナー設定.
     * 
     * @param onMonthlyBtnOnClick リスナー
     */
    protected void setOnClickMonthDipBtnListener(OnClickMonthlyBtnListener onMonthlyBtnOnClick) {
        MonthlyBtnOnClick = onMonthlyBtnOnClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The controllers must exist before initViews binds them to views.
        for (int i = 0; i < mDayViewCtrls.length; i++) {
            mDayViewCtrls[i] = new DayViewController();
        }

        mMonthCalendar = (Calendar) getIntent().getSerializableExtra("DATE");

        // Views are set up before any setDate call because setDate writes to the title and the day
        // cells.
        initViews();

        // サービスにバインド
        bindService(new Intent(this, MyPocketService.class), this, BIND_AUTO_CREATE);

        // Saved state wins over the intent extra. Only the date is restored; items are fetched
        // again because onResume reloads.
        if (savedInstanceState != null) {
            mShowStartupHelp = savedInstanceState.getBoolean(STATE_SHOW_STARTUP_HELP, mShowStartupHelp);
            setDate(savedInstanceState.getInt(STATE_YEAR), savedInstanceState.getInt(STATE_MONTH), savedInstanceState.getInt(STATE_DAY_OF_MONTH));
        } else {
            if (mMonthCalendar == null) {
                // 今日の日付をセット
                setDateToday();
            } else {
                // setDate modifies the given calendar in place, so mMonthCalendar ends up on the
                // Sunday after the shown week.
                setDate(mMonthCalendar);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Release the binding made in onCreate.
        unbindService(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean(STATE_SHOW_STARTUP_HELP, mShowStartupHelp);
        outState.putInt(STATE_YEAR, mSelectedYear);
        outState.putInt(STATE_MONTH, mSelectedMonth);
        outState.putInt(STATE_DAY_OF_MONTH, mSelectedDayOfMonth);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mResumed = true;
        
        // Every resume forces a fresh load: the flag is raised and all cells are blanked, so data
        // changed while paused is fetched again.
        mDateChanged = true;
        for (DayViewController item : mDayViewCtrls)
        {
            item.clear();
        }
        
        // A load that may still be running is cancelled before a new one starts; startLoadTask
        // does nothing until the service is connected.
        stopLoadTask();
        startLoadTask();

        // ヘルパーポップ表示
        if (mShowStartupHelp && mStartupHelpId != 0)
        {
            // Shown at most once per activity, across recreation too, because the cleared flag is
            // saved.
            CommonUtils.helpPopup(this, getString(mStartupHelpId));
            mShowStartupHelp = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Once the activity is marked paused, a service connection arriving later cannot start a
        // load; any running load is cancelled below.
        mResumed = false;

        stopLoadTask();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // initViews inflates a fresh layout, so the decor view's hierarchy state is saved first
        // and restored afterwards. The controllers re-apply their retained dates and items to the
        // new views.
        SparseArray<Parcelable> state = new SparseArray<Parcelable>();
        getWindow().getDecorView().saveHierarchyState(state);
        
        initViews();
        
        getWindow().getDecorView().restoreHierarchyState(state);
    }

    /**
     * ビュー初期化.
     * 
     */
    private void initViews()
    {
        // The RootActivity helper decides where the header lives: on true the title and today
        // button are reached through the action-bar helpers, otherwise through the content view.
        if (setContentView(R.layout.weekly_list, R.id.framelayout_header))
        {
            // アクションバーのビューを取得
            mTitleTextView = (TextView)getUiComponentFromActionBar(R.id.textview_title);
            setActionBarOnClickListener(R.id.button_today, this);
        } else
        {
            mTitleTextView = (TextView)findViewById(R.id.textview_title);
            findViewById(R.id.button_today).setOnClickListener(this);
        }
        mWeeklyList = findViewById(R.id.linearlayout_weekly_list);
        mLoadingView = findViewById(R.id.progressbar_loading);

        // イベントリスナ設定
        findViewById(R.id.button_date_select).setOnClickListener(this);
        findViewById(R.id.button_month_select).setOnClickListener(this);
        findViewById(R.id.button_create).setOnClickListener(this);
        // The create button goes through an overridable hook whose base version hides it.
        setCreateButton(findViewById(R.id.button_create));

        // 各日付のイベントリスナ設定
        mDayViewCtrls[0].initViews(R.id.linearlayout_sunday);
        mDayViewCtrls[1].initViews(R.id.linearlayout_monday);
        mDayViewCtrls[2].initViews(R.id.linearlayout_tuesday);
        mDayViewCtrls[3].initViews(R.id.linearlayout_wednesday);
        mDayViewCtrls[4].initViews(R.id.linearlayout_thursday);
        mDayViewCtrls[5].initViews(R.id.linearlayout_friday);
        mDayViewCtrls[6].initViews(R.id.linearlayout_saturday);
        
        // On the first call from onCreate no date is set yet, so setDate fills the title later;
        // after a layout rebuild this restores the year-month title.
        if (mSelectedDate != null)
        {
            // 表示を年月だけにするため日曜日の日付をセット
            mTitleTextView.setText(getYearMonthText(getSundayDate()));
        }

        // Re-applies the list and spinner state to the new views, so a rebuild in the middle of a
        // load keeps the spinner showing.
        if (mDateChanged)
        {
            mWeeklyList.setVisibility(View.GONE); // 一覧は非表示
            mLoadingView.setVisibility(View.VISIBLE); // ローディングインジケータを表示
        } else
        {
            mWeeklyList.setVisibility(View.VISIBLE); // 一覧を表示
            mLoadingView.setVisibility(View.GONE); // ローディングインジケータを非表示
        }
    }

    /**
     * Subclasses override this to keep the create button visible; the base version hides it.
     */
    protected void setCreateButton(View button)
    {
        button.setVisibility(View.GONE);
    }

    /**
     * starupHelpID設定.
     * 
     * @param id string値ID
     */
    public void setStartupHelp(int id)
    {
        mStartupHelpId = id;
    }

    /**
     * タイトル文字列設定.
     * 
     * @param id string値ID
     */
    public void setTitleText(int id)
    {
        mTitle = getString(id);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The cast relies on the binder being MyPocketService's MyPocketBinder, the service bound
        // in onCreate. A load that onResume could not start for lack of the service begins here.
        mService = ((MyPocketService.MyPocketBinder) service).getService();

        startLoadTask();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        // While this is null, startLoadTask does nothing and getService returns null to
        // subclasses.
        mService = null;
    }

    /**
     * 同期サービス取得.
     * 
     * @return 同期サービス
     */
    public MyPocketService getService()
    {
        return mService;
    }

    @Override
    public void onClick(View v)
    {
        // Ids not handled here go to RootActivity's onClick.
        switch (v.getId())
        {
        case R.id.button_date_select:
            showDialog(DIALOG_DATEPICKER);
            break;

        case R.id.button_today:
            setDateToday();
            break;

        case R.id.button_month_select:
            if (MonthlyBtnOnClick != null) {
                // The month button passes the week's Sunday, not the selected day.
                MonthlyBtnOnClick.onClick(this,getSundayDate());
            }
            break;
            
        default:
            super.onClick(v);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        if (id == DIALOG_DATEPICKER)
        {
            // The managed-dialog mechanism builds this dialog once and reuses it, so
            // onPrepareDialog loads the current selection each time it is shown.
            dialog = new DatePickerDialog(this, this, mSelectedYear, mSelectedMonth, mSelectedDayOfMonth);
            dialog.setOnDismissListener(mDismissListener);
        } else
        {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        if (id == DIALOG_DATEPICKER)
        {
            DatePickerDialog d = (DatePickerDialog) dialog;
            d.updateDate(mSelectedYear, mSelectedMonth, mSelectedDayOfMonth);
        } else
        {
            super.onPrepareDialog(id, dialog);
        }
    }

    DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener()
    {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            mDateSelecting = false;
        }
    };

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // DatePicker delivers a 0-based month, which is what setDate(int, int, int) expects.
        setDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * 本日の日付をセット.
     * 
     */
    public void setDateToday()
    {
        // getCalendar starts at the current moment, so this selects the current week, with today
        // as the selected day.
        setDate(getCalendar());
    }

    /**
     * 日付をセット.
     * 
     * @param year 年
     * @param month 月（0始まり）
     * @param day 日
     */
    public void setDate(int year, int month, int day)
    {
        Calendar c = getCalendar();
        // clear() wipes every field, time included, so only the given year, month and day remain.
        // GregorianCalendar is lenient, so a day past the month's end rolls over: month 1 with day
        // 30 becomes March 2, or March 1 in a leap year.
        c.clear();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        
        setDate(c);
    }

    /**
     * 日付をセット.
     * 
     * @param date 日付
     */
    public void setDate(Date date)
    {
        Calendar c = getCalendar();
        c.setTime(date);
        
        setDate(c);
    }

    /**
     * 日付をセット.
     * 
     * @param c 日付
     */
    protected void setDate(Calendar c)
    {
        // The time fields are zeroed so mSelectedDate and every cell date are midnight of their
        // day, whatever time the incoming calendar held, such as the current time from
        // setDateToday.
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        
        // 選択された曜日・日付を保持
        mSelectedDate = c.getTime();
        // Recorded before the rewind to Sunday, so these keep the picked day that the date picker
        // and the saved state use.
        mSelectedYear = c.get(Calendar.YEAR);
        mSelectedMonth = c.get(Calendar.MONTH);
        mSelectedDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        mSelectedDayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        // 日曜始まりになるよう調整
        if (mSelectedDayOfWeek >= 2)
        {
            // Calendar numbers Sunday 1 through Saturday 7, so adding 1 minus the weekday lands on
            // Sunday: a Wednesday (4) moves back 3 days, and a Sunday (1) is left alone.
            c.add(Calendar.DAY_OF_MONTH, 1 - mSelectedDayOfWeek);
        }
        
        // 日付表示ビューコントローラ
        for (DayViewController item : mDayViewCtrls)
        {
            // Each cell is blanked first so no item from the previous week remains. c then
            // advances one day per cell and ends on the following Sunday, a change the caller sees
            // because c is its own object.
            item.clear();

            // 日付文字列を設定
            item.setDate(c);
            
            // 日付＋１
            c.add(Calendar.DATE, 1);
        }
        
        // 表示を年月だけにするため日曜日の日付をセット
        mTitleTextView.setText(getYearMonthText(getSundayDate()));

        // 日付が変更された
        mDateChanged = true;
        // Any load for the old week is cancelled; because mDateChanged was just raised,
        // startLoadTask really loads the new one.
        stopLoadTask();
        startLoadTask();
    }

    /**
     * 日付を取得.
     * 
     * @return 日付
     */
    public Date getDate()
    {
        return mSelectedDate;
    }

    /**
     * 日曜日の日付を取得.
     * 
     * @return 日曜日の日付
     */
    public Date getSundayDate()
    {
        // The Sunday cell's date, written by setDate; it is null until the first setDate.
        return mDayViewCtrls[0].mDate;
    }

    /**
     * 曜日ごとのコントローラクラス.
     *
     */
    private class DayViewController implements View.OnTouchListener, GestureDetector.OnGestureListener
    {
        /**
         * The detector uses this controller as its listener, so each cell recognises flings and
         * taps on its own.
         */
        GestureDetector mGestureDetector = new GestureDetector(this);

        /**
         * The cell's midnight date and its year, 0-based month, day of month and weekday;
         * loadTaskComplete matches items against the year, month and day.
         */
        Date mDate;

        int mYear;
        int mMonth;
        int mDayOfMonth;
        int mDayOfWeek;

        /**
         * Item currently shown in the cell, null when the cell is empty; initViews uses it to
         * redraw the cell and onSingleTapUp to decide hasItem.
         */
        DayItem mItem;

        ViewGroup mViewGroup;
        TextView mDayTextView;
        View mIconLayout;
        ImageView mIconImageView;
        View mIconLoadingProgress;
        TextView mTitleTextView;
        TextView mCountTextView;

        /**
         * ビュー初期化.
         * 
         * @param id ルートビューのID
         */
        void initViews(int id)
        {
            // Looks up the cell in the activity's current layout; the call repeats after each
            // layout rebuild and replaces every view reference.
            mViewGroup = (ViewGroup) findViewById(id);
            mDayTextView = (TextView) mViewGroup.findViewById(R.id.textview_item_day);
            mIconLayout = mViewGroup.findViewById(R.id.view_icon_layout);
            mIconImageView = (ImageView) mViewGroup.findViewById(R.id.imageview_item_icon);
            mIconLoadingProgress = mViewGroup.findViewById(R.id.progressbar_item_iconloading);
            mTitleTextView = (TextView) mViewGroup.findViewById(R.id.textview_item_title);
            mCountTextView = (TextView) mViewGroup.findViewById(R.id.textview_item_count);

            // アイコンイメージローディングビューをタグにセットしておく 
            mViewGroup.setOnTouchListener(this);
            mIconImageView.setTag(mIconLoadingProgress);

            // モデルにビューを再びセットする
            if (mDate != null) setDate(mDate);
            // Reapplies the retained date and item to the fresh views; without an item, clear
            // resets them instead.
            if (mItem != null) setItem(mItem);
            else clear();
        }

        /**
         * クリア.
         * 
         */
        void clear()
        {
            mItem = null;

            // Any pending icon load for this cell is cancelled before the cell is blanked.
            mImageLoader.cancelLoadImage(mIconImageView);
            mIconImageView.setImageDrawable(null);
            // INVISIBLE rather than GONE, so the icon area keeps its space in the layout.
            mIconLayout.setVisibility(View.INVISIBLE);
            mTitleTextView.setText(null);
            mCountTextView.setText(null);
        }

        /**
         * 日付文字列をセット.
         * 
         * @param date 日付
         */
        void setDate(Date date)
        {
            // 日付をカレンダーにセット
            Calendar c = getCalendar();
            c.setTime(date);

            setDate(c);
        }

        void setDate(Calendar c)
        {
            mDate = c.getTime();
            mYear = c.get(Calendar.YEAR);
            mMonth = c.get(Calendar.MONTH);
            mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            mDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // The label is the day number followed by the weekday string, e.g. day 15 on a Monday
            // gives "15" plus the Monday string.
            mDayTextView.setText(mDayOfMonth + getDayOfWeekText(mDayOfWeek));
        }

        /**
         * アイテムをセット.
         * 
         * @param item アイテム
         */
        void setItem(DayItem item)
        {
            mItem = item;

            mTitleTextView.setText(item.title);
            // The count appears only for two or more entries; for one entry the count text is
            // cleared.
            mCountTextView.setText(item.count >= 2 ? getString(R.string.F104, item.count) : null);

            mIconLayout.setVisibility(View.VISIBLE);
            // The icon area and its spinner are shown before the asynchronous load starts; the
            // loader supplies the image later.
            mIconLoadingProgress.setVisibility(View.VISIBLE);
            mImageLoader.asyncLoadImage(mIconImageView, item);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // All touch handling goes through the detector, and its result is what the cell
            // reports back to the view.
            return mGestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // タッチ毎に呼ばれる
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // フリックした時に呼ばれる
            if (e1 == null || e2 == null) return false;

            // A fling counts only when it is mostly horizontal and longer than 100 pixels. For
            // example, x 400 to x 250 with 30 pixels of vertical drift gives 150 > 30 and 150 >
            // 100, and because the start lies right of the end, it goes to the next week.
            float offsetX = Math.abs(e2.getX() - e1.getX());
            float offsetY = Math.abs(e2.getY() - e1.getY());

            // 横移動がメインの場合のみ対象
            if (offsetX > offsetY && offsetX > 100)
            {
                if (e1.getX() > e2.getX())
                {
                    goToNextWeek();
                } else
                {
                    goToPreviousWeek();
                }
                // True consumes the fling; shorter or mostly vertical flings fall through as
                // false.
                return true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            // 長押下時に呼ばれる
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // ドラッグ時に呼ばれる
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            // 押下時（長押し未満＆移動なし）に呼ばれる。使い所は微妙
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // 単発のタップアップを検知した時に呼ばれる
            if (mItem == null || mItem.count == 0) {
                // アイテムなし
                onItemClick(mDate, false);
            } else {
                // hasItem is true only when an item is set and its count is non-zero; the subclass
                // receives the cell's date either way.
                onItemClick(mDate, true);
            }
            return false;
        }
    }


    /**
     * 先週の日付を表示.
     * 
     */
    public void goToPreviousWeek()
    {
        // setDate runs only when the to_right animation ends, so the visible list slides out
        // before the previous week is filled in.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.to_right);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mWeeklyList.clearAnimation();
                mWeeklyList.setEnabled(true);

                // The step starts from the shown Sunday, not from the selected day.
                Calendar d = getCalendar();
                d.setTime(getSundayDate());
                // Stepping by calendar days keeps whole weeks. The shifted date goes through
                // setDate, which zeroes the time and snaps back to Sunday.
                d.add(Calendar.DATE, -7);
                setDate(d);
            }
        });
        
        // ロードタスクを停止
        stopLoadTask();

        // The list stays disabled and no load runs during the animation; onAnimationEnd re-enables
        // the list, and its setDate call restarts loading.
        mWeeklyList.setEnabled(false);
        // clearAnimation drops any animation still running from an earlier fling before the new
        // one starts.
        mWeeklyList.clearAnimation();
        mWeeklyList.startAnimation(animation);
    }

    /**
     * 次週の日付を表示.
     * 
     */
    public void goToNextWeek()
    {
        // Mirrors goToPreviousWeek with the to_left animation and a step of +7 days.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.to_left);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }
            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mWeeklyList.clearAnimation();
                mWeeklyList.setEnabled(true);

                Calendar d = getCalendar();
                d.setTime(getSundayDate());
                d.add(Calendar.DATE, 7);
                setDate(d);
            }
        });

        // ロードタスクを停止
        stopLoadTask();

        mWeeklyList.setEnabled(false);
        mWeeklyList.clearAnimation();
        mWeeklyList.startAnimation(animation);
    }

    /**
     * ロードタスク開始.
     */
    private void startLoadTask()
    {
        // Both a resumed activity and a connected service are required; onResume,
        // onServiceConnected and setDate all call this, so whichever condition is met last
        // triggers the load.
        if (!mResumed || mService == null)
        {
            return;
        }
        
        // Without a date change nothing is reloaded, so a repeat call after a completed load does
        // nothing.
        if (mDateChanged)
        {
            mWeeklyList.setVisibility(View.GONE); // 一覧は非表示
            mLoadingView.setVisibility(View.VISIBLE); // ローディングインジケータを表示
            
            // The subclass is expected to report through loadTaskComplete, which clears
            // mDateChanged and shows the list again.
            doStartLoadTask();
        }
    }

    /**
     * ロードタスク停止.
     */
    private void stopLoadTask()
    {
        // Only the spinner is hidden; the list keeps its visibility, and mDateChanged stays set,
        // so the next startLoadTask loads again.
        doStopLoadTask();

        mLoadingView.setVisibility(View.GONE); // ローディングインジケータを非表示
    }

    /**
     * ロードタスク開始の実態.
     */
    protected abstract void doStartLoadTask();

    /**
     * ロードタスク停止の実態.
     */
    protected abstract void doStopLoadTask();

    /**
     * ロードタスク終了.
     * 
     * @param result 処理結果（nullの場合正常終了）
     * @param items アイテム
     */
    public void loadTaskComplete(Result result, List<DayItem> items)
    {
        // A null result or a status of 1 skips the error handler; items are applied in either
        // case.
        if (result != null && result.getStatus() != 1)
        {
            // エラー時処理
            CommonUtils.errorHandle(this, result, false);
        }
        if (items != null)
        {
            // データセット
            for (DayItem item : items)
            {
                //  日付がカレンダ上に存在するかチェック
                for (DayViewController ctrl : mDayViewCtrls) {
                    // Items are matched to cells by year, 0-based month and day; an item outside
                    // the shown week matches no cell and is dropped.
                    if (ctrl.mYear == item.year && ctrl.mMonth == item.month && ctrl.mDayOfMonth == item.dayOfMonth) {
                        // アイテム登録がある場合のみデータをセットする 
                        if (item.count > 0) {
                            // An item with a count of 0 leaves the cell empty; if two items share
                            // a day, the later one replaces the earlier.
                            ctrl.setItem(item);
                        }
                    }
                }
            }
        }

        // Marks the week as loaded, so later startLoadTask calls do nothing until the date changes
        // or the activity resumes again.
        mDateChanged = false;
        mLoadingView.setVisibility(View.GONE); // ローディングインジケータを非表示
        mWeeklyList.setVisibility(View.VISIBLE); // 一覧を表示

    }

    /**
     * サブクラスがアイテムをクリックした時に呼ばれる.
     * 
     * @param date 日
     * @param hasItem true:アイテムあり
     */
    protected abstract void onItemClick(Date date, boolean hasItem);

    /**
     * アイコンイメージ非同期読み込みクラス.
     * 
     */
    private AsyncImageLoader<DayItem> mImageLoader = new AsyncImageLoader<DayItem>()
    {
        // Turns whatever loadThumbnail returns into a Drawable. FileInfo and MemoInfo are
        // unwrapped to their bitmaps and a Bitmap is wrapped in a BitmapDrawable; the checks run
        // in sequence, so an unwrapped bitmap falls into the next check.
        @Override
        protected Drawable getImageInBackground(DayItem param)
        {
            // 各サブクラスでロードしたイメージを返却
            Object obj = loadThumbnail(param);
            if (obj instanceof FileInfo)
            {
                obj = ((FileInfo) obj).getBitmap();
            }
            if (obj instanceof MemoInfo)
            {
                obj = ((MemoInfo) obj).getBitmap();
            }
            if (obj instanceof Bitmap)
            {
                obj = new BitmapDrawable((Bitmap) obj);
            }
            // Only a Drawable reaches this return; null, a null bitmap or any other type falls
            // through to the default icon.
            if (obj instanceof Drawable)
            {
                return (Drawable) obj;
            }

            // 各サブクラスでロードしたイメージが無い場合はデフォルト画像
            return getResources().getDrawable(R.drawable.icon_memo);
        }
    };

    /**
     * サブクラスでアイテムからサムネイルイメージをロードする.
     * 
     * @param item アイテム
     * @return 以下のオブジェクトを返却出来る
     *          Drawable
     *          Bitmap
     *          MemoInfo
     *          FileInfo
     */
    protected abstract Object loadThumbnail(DayItem item);

    /**
     * サブクラスに渡すための日のアイテム.
     * 
     */
    public static class DayItem
    {
        /**
         * Year, 0-based month as in Calendar.MONTH, and day of month. loadTaskComplete compares
         * them directly with a cell's fields, so a 1-based month would land an item a month away.
         */
        public int year;
        public int month;
        public int dayOfMonth;

        /**
         * Number of entries for the day: 0 leaves the cell empty, 1 shows the title and icon, and
         * 2 or more also shows the count.
         */
        public int count;

        public String title;
        public String content;
    }

    /**
     * カレンダークラスを生成.
     * 
     * @return カレンダークラス
     */
    public Calendar getCalendar()
    {
        // A new instance on each call, set to the current time in the default zone, so callers can
        // change it freely; every date in this class is computed with one of these.
        return new GregorianCalendar();
    }

    /**
     * 年月の文字列表現を取得.
     * 
     * @param date 日付
     * @return 年月の文字列表現（"2012年2月"等）
     */
    String getYearMonthText(Date date)
    {
        Calendar c = getCalendar();
        c.setTime(date);
        // The year and month strings are formatted separately and then joined.
        return getYearText(c.get(Calendar.YEAR)).concat(getMonthText(c.get(Calendar.MONTH)));
    }

    /**
     * 年の文字列表現を取得.
     * 
     * @param year 年
     * @return 年の文字列表現（"2012年"等）
     */
    String getYearText(int year)
    {
        return getString(R.string.F112, year);
    }

    /**
     * 月の文字列表現を取得.
     * 
     * @param month 月（0始まり）
     * @return 月の文字列表現（"2月"）
     */
    String getMonthText(int month)
    {
        // Adding 1 turns the 0-based Calendar month into the number shown, e.g. 1 gives 2.
        return getString(R.string.F82, month + 1);
    }

    /**
     * 曜日の文字列表現を取得.
     * 
     * @param dayOfWeek 曜日（Calendar.DAY_OF_WEEK）
     * @return 曜日の文字列表現（"（月）"等）
     */
    String getDayOfWeekText(int dayOfWeek)
    {
        switch (dayOfWeek)
        {
        case Calendar.SUNDAY: return getString(R.string.F83);
        case Calendar.MONDAY: return getString(R.string.F84);
        case Calendar.TUESDAY: return getString(R.string.F85);
        case Calendar.WEDNESDAY: return getString(R.string.F86);
        case Calendar.THURSDAY: return getString(R.string.F87);
        case Calendar.FRIDAY: return getString(R.string.F88);
        case Calendar.SATURDAY: return getString(R.string.F89);
        }
        // Values outside Calendar.SUNDAY to Calendar.SATURDAY give an empty string.
        return "";
    }

    /**
     * FrameLayout that keeps itself square by measuring to its smaller side.
     */
    public static class IconLayout extends FrameLayout
    {
        public IconLayout(Context context)
        {
            super(context);
        }

        public IconLayout(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public IconLayout(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            // 幅と高さを取得
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
    
            // Weightレイアウト時は差分を無視して正方形を作る
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                    && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            {
                // When neither spec is UNSPECIFIED, the larger side's spec, mode included, is
                // replaced by the smaller side's: width EXACTLY 120 with height AT_MOST 80 becomes
                // AT_MOST 80 for both.
                if (width > height)
                {
                    widthMeasureSpec = heightMeasureSpec;
                } else
                {
                    heightMeasureSpec = widthMeasureSpec;
                }
            }
    
            // サイズ変更
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
            // 処理後のサイズを再取得
            width = getMeasuredWidth();
            height = getMeasuredHeight();
            // After the parent's measurement the sides can still differ, so both are cut to the
            // smaller one, e.g. 80 by 60 gives 60 by 60.
            if (width > height)
            {
                width = height;
            } else
            {
                height = width;
            }
            
            // 設定
            setMeasuredDimension(width, height);
        }
    }
}
