/*
 * Shows one month as a grid of six weeks by seven days, with a day number and a thumbnail in each
 * cell, and lets the user move between months. `create` builds the grid, `showCalendar` fills in
 * the day numbers and the service binding is opened. Each later `getEntry()` call redraws the grid
 * and starts an `AsyncEntryLoader`, which loads the month through the subclass's `doLoadEntryList`
 * and caches the result in `mMonthlyList` under a year-month key. On the main thread the loader
 * then wires each day that has items and asks `mImageLoader` to fetch its thumbnail, keyed by a
 * year-month-day string. That fetch runs `downloadImage`, `getEntry(String)` and the subclass's
 * `doLoadThumnailTask` in the background, and the adjacent months are then prefetched.
 * `mShowCalendar` and `mMonthlyList` are shared by the main and background threads, and `mPaused`
 * stops drawing between `onPause` and `onResume`.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 
 * 月間表示クラス<br>
 */
public abstract class BaseMonthlyList extends RootActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Tag for the debug log calls in this class.
     */
    private static final String TAG = "ShotDateList";

    /**
     * Works out to 65537, and it is the only request code that `onActivityResult` acts on.
     */
    protected static final int REQUEST_MEMO_EDIT = 64 * 1024 + 1;
    /**
     * Id given to the spinners added in `onPostExecute`, so that `clearImage` can find them in a
     * cell's parent and remove them.
     */
    private static final int PROGRESS_ID = 100000;
    private static final int DIALOG_DATEPICKER = 2;
    /**
     * Static, but reassigned from a string resource on every `create` call, before `showCalendar`
     * first uses it to format the heading.
     */
    private static SimpleDateFormat TITLE_FORMAT;

    /**
     * Six week rows, which with the seven columns below make 42 cells, indexed row by row as week
     * * 7 + weekday.
     */
    private static final int[] ID_CALENDAR_LINE = { R.id.week_00, R.id.week_01,
            R.id.week_02, R.id.week_03, R.id.week_04, R.id.week_05 };

    /**
     * Ids of the day-number views for each column. They are looked up inside each row, so the same
     * ids repeat across rows. Column 0 gets the Sunday colour and column 6 the Saturday colour.
     */
    private static final int[] ID_CALENDAR_ITEM = { R.id.textview_day_00,
            R.id.textview_day_01, R.id.textview_day_02, R.id.textview_day_03,
            R.id.textview_day_04, R.id.textview_day_05, R.id.textview_day_06 };

    /**
     * Ids of the thumbnail views for each column, looked up per row in the same way as the day
     * numbers.
     */
    private static final int[] ID_CALENDAR_IMAGE_ITEM = {
            R.id.imageview_day_00, R.id.imageview_day_01, R.id.imageview_day_02,
            R.id.imageview_day_03, R.id.imageview_day_04, R.id.imageview_day_05,
            R.id.imageview_day_06 };

    /**
     * Ids of the weekday header labels. `setCalendarView` colours only indexes 0 and 6.
     */
    private static final int[] ID_CALENDAR_TITLE = { R.id.textview_week_00,
            R.id.textview_week_01, R.id.textview_week_02, R.id.textview_week_03,
            R.id.textview_week_04, R.id.textview_week_05, R.id.textview_week_06 };

    /**
     * Builds the cache key for `mMonthlyList`: a four-digit year followed by a two-digit month, so
     * the third month of a year gives a key ending in 03. It is used only inside `getEntryList`,
     * whose callers hold the `mMonthlyList` lock.
     */
    private static final SimpleDateFormat sdfYYYYMM = new SimpleDateFormat(
            "yyyyMM");

    /**
     * Set when the service connects and cleared when it disconnects. While it is null,
     * `getEntryList` loads nothing.
     */
    protected MyPocketService mService;
    private ServiceConnection mServiceConnection;
    /**
     * Created with the activity, so posted runnables run on the UI thread. It delays month
     * switches until a fade-out ends and carries error handling out of the background
     * `downloadImage`.
     */
    private Handler mHandler = new Handler();
    /**
     * The month being shown, together with a day of that month. The DATE extra, the date picker,
     * swipes, the today button and edit results all change it. The loader thread reads it.
     */
    private Calendar mShowCalendar;

    /**
     * Keeps a second date picker from opening while one is showing. It is cleared by `onDateSet`
     * or on dismiss.
     */
    private boolean mDateSelecting;
    /**
     * The 42 grid cells in row order. These arrays are rebuilt in `create`.
     */
    private ImageView[] mImageViewContent;
    private TextView[] mTextViewContent;
    private ProgressBar mProgressView;
    private FrameLayout mContentView;

    private TextView mTextViewDate;
    private TextView mTextViewTitle;

    /**
     * Per-day views, where index is the day of the month minus 1. `showCalendar` refills them for
     * each month, so `onPostExecute` can go straight from a shot date to its cell.
     */
    private ImageView[] mImageViewDays;
    private TextView[] mTextViewDays;

    /**
     * Cache of loaded months. `onResume` empties it, and every read or load of it happens while
     * synchronized on the map itself.
     */
    private HashMap<String, MonthlyList> mMonthlyList = new HashMap<String, MonthlyList>();
    /**
     * Off-screen image views, 93 of them in three blocks of 31. `prefetchImages(m)` starts at
     * index 31 * m, so the previous month fills from 31 and the next month from 62.
     */
    ImageView[] mPrefetchViews = new ImageView[31 * 3];
    /**
     * Starts true, so a load that finishes before `onResume` draws nothing.
     */
    private boolean mPaused = true;
    /**
     * Set in `create` from the current orientation. It chooses how thumbnails and spinners are
     * sized.
     */
    private boolean mLand = false;

    private boolean mShowDateButton = true;
    private boolean mShowWeekButton = true;
    protected boolean mShowCreateButton = false;

    public BaseMonthlyList() {
    }

    /**
     * Lets a subclass choose whether the week and date buttons appear. The create button instead
     * follows `mShowCreateButton`.
     */
    public BaseMonthlyList(boolean ShowWeekButton, boolean ShowDateButton) {
        mShowWeekButton = ShowWeekButton;
        mShowDateButton = ShowDateButton;
    }

    /**
     * Called by the week button with a copy of the shown calendar, so the listener cannot move the
     * grid's month.
     */
    OnClickWeekDipBtnListener WeekBtnOnClick = null;

    public void setOnClickWeekDipBtnListener(OnClickWeekDipBtnListener l) {
        WeekBtnOnClick = l;
    }

    /**
     * Hook that `create` calls with the create button after setting its visibility. The body here
     * is empty, and it can be overridden within the package.
     */
    void setCreateButton(Button button) {
    }

    public interface OnClickWeekDipBtnListener {
        public void onClick(Context context, Calendar cal);
    }

    /**
     * One month's load result: the status in `mResult`, which `onPostExecute` checks for 1, and
     * the day entries.
     */
    class MonthlyList {

        List<DayItem> mDayItemList = new ArrayList<DayItem>();
        Result mResult;

        MonthlyList(Result result) {
            mResult = result;
        }
    }

    /**
     * One day's entry. An `mCount` above 0 marks a day with content, and the file id, name and
     * modified date are passed on to `doLoadThumnailTask`.
     */
    class DayItem {
        Date mShotDate;
        int mDay;
        int mCount;
        Date mModified;
        String mFileName;
        String mFileId;
    }

    /**
     * An optional Date in the DATE extra picks the starting month. It is set before `create`,
     * which falls back to the current time only when `mShowCalendar` is still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            Date date = (Date) getIntent().getSerializableExtra("DATE");
            if (date != null) {
                // update mShowCalendar
                mShowCalendar = Calendar.getInstance();
                mShowCalendar.setTime(date);
            }
        }

        CommonUtils.helpPopup(this, getString(R.string.H34));

        create();
    }

    /**
     * Builds and wires the whole screen. It runs from `onCreate` and again on each configuration
     * change, so every view reference and listener is looked up again from the new layout. If the
     * RootActivity `setContentView` overload returns true, the date, today and title views are
     * taken from the action bar; otherwise they come from the layout.
     */
    @SuppressLint("NewApi")
    private void create() {
        if (setContentView(R.layout.monthly_list, R.id.header)) {
            // set action bar
            setActionBarOnClickListener(R.id.button_date_select,
                    mOnClickListener);
            setActionBarOnClickListener(R.id.button_today, mOnClickListener);
            mTextViewTitle = (TextView) getUiComponentFromActionBar(R.id.textview_title);
        } else {
            findViewById(R.id.button_date_select).setOnClickListener(
                    mOnClickListener);
            findViewById(R.id.button_today).setOnClickListener(mOnClickListener);
            mTextViewTitle = (TextView) findViewById(R.id.textview_title);
        }

        // The heading text comes from the intent's title extra.
        mTextViewTitle.setText(getIntent().getStringExtra("title"));

        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(
                View.VISIBLE);

        mTextViewDate = (TextView) findViewById(R.id.textview_date);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLand = true;
        } else {
            mLand = false;
        }

        // With none of the three buttons enabled, the whole button row is hidden. Otherwise only
        // the disabled buttons are.
        if (!mShowDateButton && !mShowWeekButton && !mShowCreateButton) { // 表示無し
            LinearLayout line_button = (LinearLayout) findViewById(R.id.button_layout);
            line_button.setVisibility(View.GONE);
        } else {
            if (!mShowWeekButton) { // 週表示ボタン
                View button = findViewById(R.id.button_week_select);
                button.setVisibility(View.GONE);
            }
            if (!mShowDateButton) { // 週リストボタン
                View button = findViewById(R.id.button_date_select);
                button.setVisibility(View.GONE);
            }
        }

        Button createButton = (Button) findViewById(R.id.button_create);
        if (mShowCreateButton) {
            createButton.setVisibility(View.VISIBLE);
        } else {
            createButton.setVisibility(View.GONE);
        }
        setCreateButton(createButton);

        TITLE_FORMAT = new SimpleDateFormat(getString(R.string.T99));
        long timeMillis = System.currentTimeMillis();

        // Defaults to now only on the first build without a DATE extra. On a configuration change
        // the month already shown is kept.
        if (mShowCalendar == null) {
            mShowCalendar = Calendar.getInstance();
            mShowCalendar.setTimeInMillis(timeMillis);
        }

        mContentView = (FrameLayout) findViewById(R.id.content_view);
        mProgressView = (ProgressBar) findViewById(R.id.progressbar_sync);
        findViewById(R.id.button_week_select).setOnClickListener(
                mOnClickListener);

        mContentView.setOnTouchListener(new MyTouchListener());

        // 7 columns times 6 rows gives 42 cells.
        mTextViewContent = new TextView[ID_CALENDAR_ITEM.length
                * ID_CALENDAR_LINE.length];
        mImageViewContent = new ImageView[ID_CALENDAR_ITEM.length
                * ID_CALENDAR_LINE.length];

        // 31 slots cover the longest month.
        mTextViewDays = new TextView[31];
        mImageViewDays = new ImageView[31];

        // Each `create` call makes new prefetch targets.
        for (int i = 0; i < mPrefetchViews.length; i++) {
            mPrefetchViews[i] = new ImageView(this);
        }

        setCalendarView();

        // `showCalendar` moves its argument to day 1, so it gets a copy and `mShowCalendar` keeps
        // its day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(mShowCalendar.getTime());
        showCalendar(cal);

        // The first build binds the service through the application context, and `onDestroy`
        // unbinds it there. A later build reuses the connection and reloads at once if the service
        // is already connected.
        if (mServiceConnection == null) {
            mServiceConnection = new MyServiceConnection();
            getApplicationContext().bindService(
                    new Intent(this, MyPocketService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else if (mService != null) {
            getEntry();
        }
    }

    @Override
    protected void onDestroy() {
        // Background loads and pending image work are cancelled, and the image cache dropped,
        // before the service is unbound.
        cancelAsyncEntry();
        mImageLoader.cancelLoadImage();
        mImageLoader.clearImageCache();

        if (mServiceConnection != null) {
            getApplicationContext().unbindService(mServiceConnection);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mPaused = false;
        // Clears both the image cache and the month cache, so returning to the screen reloads data
        // that an edit may have changed. `mPaused` is cleared first so that this load is drawn.
        mImageLoader.clearImageCache();
        synchronized (mMonthlyList) {
            mMonthlyList.clear();
        }

        DebugUtil.LOG.d(TAG, "onResume");

        // If the service is not connected yet, `onPocketMovieServiceConnected` starts the load
        // instead.
        if (mService != null) {
            getEntry();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops every bitmap held by the grid and the prefetch views while the screen is not
        // visible.
        clearImage();
        clearPrefetchImage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // With `mPaused` set, a load that finishes late is not drawn and prefetching is skipped.
        mPaused = true;
        cancelAsyncEntry();
        mImageLoader.cancelLoadImage();
        mImageLoader.clearImageCache();
    }

    /**
     * This runs only when the activity handles configuration changes itself. `create` then
     * rebuilds the grid for the new orientation without changing the shown month.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        create();
    }

    /**
     * Returns a Date for the shown month and day, not the Calendar itself.
     */
    protected Date getShowDate() {
        return mShowCalendar.getTime();
    }

    /**
     * 
     * カレンダーViewのタッチリスナー<br>ジェスチャーとクリック処理も行う
     */
    private class MyTouchListener implements View.OnTouchListener,
            GestureDetector.OnGestureListener {

        /**
         * The detector reports back to this same object, which gets swipes through `onFling` and
         * taps through `onSingleTapUp`.
         */
        private GestureDetector mGestureDetector = new GestureDetector(this);
        /**
         * Set only for cells that can be tapped. Listeners without it still pass swipes on.
         */
        OnThumbnailClick mOnThumbnailClick;

        public void setOnThumbnailClick(OnThumbnailClick l) {
            mOnThumbnailClick = l;
        }

        /**
         * Lights the cell's parent on touch down and clears it on up or cancel, and then always
         * passes the event to the gesture detector. Returning true consumes each event, so the
         * parent's click listener is not reached through touch; taps arrive through
         * `onSingleTapUp` instead.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnThumbnailClick != null) {
                    mOnThumbnailClick.setPressed(true);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (mOnThumbnailClick != null) {
                    mOnThumbnailClick.setPressed(false);
                }
                break;
            }
            mGestureDetector.onTouchEvent(event);
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        /**
         * Counts as a month swipe only if the horizontal movement is larger than the vertical and
         * above 100 px. For example, a move from x 500 to x 300 with 40 px of vertical drift gives
         * dx 200, which passes. Because the start is right of the end, `goPrevious` runs and the
         * grid moves one month forward.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {

            if (e1 == null || e2 == null) {
                return false;
            }

            float dx = Math.abs(e2.getX() - e1.getX());
            float dy = Math.abs(e2.getY() - e1.getY());

            boolean result = false;
            if (dx > dy && dx > 100) {
                if (e1.getX() > e2.getX()) {
                    goPrevious();
                } else {
                    goNext();
                }
                result = true;
            }
            return result;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        /**
         * A tap reaches the same `onClick` as a click would, with a null view, which
         * `OnThumbnailClick` ignores.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (mOnThumbnailClick != null) {
                mOnThumbnailClick.onClick(null);
                return true;
            }

            return false;
        }
    }

    /**
     * 
     * カレンダーViewの初期化<br>
     */
    private void setCalendarView() {

        int index = 0;
        for (int i = 0; i < ID_CALENDAR_LINE.length; i++) {

            LinearLayout line = (LinearLayout) findViewById(ID_CALENDAR_LINE[i]);

            for (int j = 0; j < ID_CALENDAR_ITEM.length; j++) {

                mTextViewContent[index] = (TextView) line
                        .findViewById(ID_CALENDAR_ITEM[j]);

                mImageViewContent[index] = (ImageView) line
                        .findViewById(ID_CALENDAR_IMAGE_ITEM[j]);
                mImageViewContent[index].setScaleType(ImageView.ScaleType.FIT_CENTER);

                mTextViewContent[index].setOnTouchListener(new MyTouchListener());
                mImageViewContent[index]
                        .setOnTouchListener(new MyTouchListener());

                index++;
            }
        }

        // Set day color
        int colorSunday = getResources().getColor(R.color.color_sunday);
        int colorSataday = getResources().getColor(R.color.color_sataday);

        ((TextView) findViewById(ID_CALENDAR_TITLE[0])).setTextColor(colorSunday); // 一周目の日曜日のtextviewに日曜の色を設定
        mTextViewContent[0].setTextColor(colorSunday); // 一周目の日曜日の数字の色を設定
        ((TextView) findViewById(ID_CALENDAR_TITLE[6])).setTextColor(colorSataday); // 一周目の土曜の色を設定
        // i steps through the first cell of each row (0, 7, … 35), and i + 6 is that row's
        // Saturday cell.
        for (int i = 0; i < mTextViewContent.length; i += 7) {
            mTextViewContent[i].setTextColor(colorSunday);
            mTextViewContent[i + 6].setTextColor(colorSataday);
        }
    }

    /**
     * 
     * サムネイルをクリア<br>
     */
    private void clearImage() {

        for (int i = 0; i < mImageViewContent.length; i++) {

            mImageViewContent[i].setImageBitmap(null);
            mImageViewContent[i].setVisibility(View.VISIBLE);
            ViewGroup p = (ViewGroup) mImageViewContent[i].getParent();

            ProgressBar progress = (ProgressBar) p.findViewById(PROGRESS_ID);
            if (progress != null) {
                p.removeView(progress);
            }

            LinearLayout.LayoutParams params = null;
            if (mLand) {
                int size = p.getWidth() / 2;
                if (size > p.getHeight()) {
                    size = p.getHeight();
                }
                params = new LinearLayout.LayoutParams(size - 4, size - 4);
                mImageViewContent[i].setLayoutParams(params);
            } else {
                if (p.getWidth() < (p.getHeight() / 2)) {
                    params = new LinearLayout.LayoutParams(p.getWidth() - 4,
                            p.getWidth() - 4);
                } else {
                    params = new LinearLayout.LayoutParams(p.getHeight() / 2 - 4,
                            p.getHeight() / 2 - 4);
                }
                params.gravity = Gravity.CENTER_HORIZONTAL;
                mImageViewContent[i].setLayoutParams(params);
            }
        }
    }

    /**
     * Releases the prefetched bitmaps. The views are kept for reuse.
     */
    private void clearPrefetchImage() {
        for (ImageView view : mPrefetchViews) {
            if (view != null) {
                view.setImageBitmap(null);
            }
        }
    }

    /**
     * 
     * カレンダーViewを指定の日付で表示する<br>
     * 
     * @param 表示したい日付
     */
    private void showCalendar(Calendar showCalendar) {
        try {
            int year = showCalendar.get(Calendar.YEAR);
            int month = showCalendar.get(Calendar.MONTH);
            mTextViewDate.setText(TITLE_FORMAT.format(showCalendar.getTime()));
            int max_day = showCalendar.getActualMaximum(Calendar.DATE);
            showCalendar.set(year, month, 1);
            int week_start_index = showCalendar.get(Calendar.DAY_OF_WEEK) - 1;

            // Clears text, thumbnails, touch and click wiring, and any spinner held in an image
            // tag in every cell, so nothing from the previous month stays active.
            for (int i = 0; i < mImageViewContent.length; i++) { // clear all
                mTextViewContent[i].setText("");
                mTextViewContent[i].setOnTouchListener(null);
                mImageViewContent[i].setImageBitmap(null);
                mImageViewContent[i].setOnTouchListener(null);
                mImageViewContent[i].setVisibility(View.VISIBLE);

                ViewGroup p = (ViewGroup) mImageViewContent[i].getParent();
                p.setOnTouchListener(null);
                p.setOnClickListener(null);
                p.setFocusable(false);
                p.setClickable(false);

                ProgressBar progress = (ProgressBar) mImageViewContent[i]
                        .getTag();
                if (progress != null) {
                    p.removeView(progress);
                    mImageViewContent[i].setTag(null);
                }
            }

            // day_count rises by one for each cell from the start column onward. Cells past the
            // month's last day stay hidden.
            int day_count = 0;
            Calendar cal = Calendar.getInstance();
            for (int i = week_start_index; i < mTextViewContent.length; i++) {

                TextView tv = mTextViewContent[i];

                if (++day_count <= max_day) {
                    tv.setText("" + day_count);
                    tv.setTag((Integer) day_count);
                    tv.setVisibility(View.VISIBLE);
                    mImageViewContent[i].setScaleType(ImageView.ScaleType.CENTER_CROP);

                    // With the create button enabled, each day can be tapped even without content;
                    // it reports a null file id, so `onItemClick` gets false. `onPostExecute`
                    // later rewires the days that have items.
                    if (mShowCreateButton) {
                        ViewGroup p = (ViewGroup) mImageViewContent[i]
                                .getParent();

                        cal.set(year, month, day_count);
                        OnThumbnailClick thumbnailClick = new OnThumbnailClick(
                                null, cal.getTime(), mImageViewContent[i]);
                        MyTouchListener onTouch = new MyTouchListener();
                        onTouch.setOnThumbnailClick(thumbnailClick);

                        p.setOnClickListener(thumbnailClick);
                        p.setOnTouchListener(onTouch);
                        mImageViewContent[i].setOnTouchListener(onTouch);
                        mTextViewContent[i].setOnTouchListener(onTouch);
                    }

                    // Records which cell holds this day, for the loader's callbacks.
                    mImageViewDays[day_count - 1] = mImageViewContent[i];
                    mTextViewDays[day_count - 1] = mTextViewContent[i];
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
            }

            // The sixth week row is always made visible, whether or not the month reaches it.
            LinearLayout line = (LinearLayout) findViewById(R.id.week_05);
            line.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
    }

    /**
     * 
     * イメージのダウンロード<br>
     * 
     * @param サムネイルを取得したい日付
     * @return
     */
    private Drawable downloadImage(String date) {

        BitmapDrawable drawable = null;
        DayItem entry = getEntry(date);
        if (entry != null) {
            Object oinfo = doLoadThumnailTask(entry.mFileId, entry.mFileName,
                    entry.mModified);

            Bitmap bitmap;
            Result result;
            if (oinfo instanceof MemoInfo) {
                result = (MemoInfo) oinfo;
                bitmap = ((MemoInfo) oinfo).getBitmap();
            } else if (oinfo instanceof PhotoInfo) {
                result = (PhotoInfo) oinfo;
                bitmap = ((PhotoInfo) oinfo).getBitmap();
            } else if (oinfo instanceof MovieInfo) {
                result = (MovieInfo) oinfo;
                bitmap = ((MovieInfo) oinfo).getBitmap();
            } else if (oinfo instanceof FileInfo) {
                result = (FileInfo) oinfo;
                bitmap = ((FileInfo) oinfo).getBitmap();
            } else {
                bitmap = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.icon_memo);
                result = new Result();
                result.setStatus(1);
            }

            if (result.getStatus() != 1) {
                final Result r = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mImageLoader.isErrorHandle()) {
                            CommonUtils.errorHandle(BaseMonthlyList.this, r, mImageLoader);
                        }
                    }
                });
            }

            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
            }
        }

        return drawable;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.app.DatePickerDialog.OnDateSetListener#onDateSet(android.widget
     * .DatePicker, int, int, int)
     */
    @Override
    public void onDateSet(DatePicker view, final int year,
            final int monthOfYear, final int dayOfMonth) {

        mDateSelecting = false;

        Animation animation = AnimationUtils.loadAnimation(BaseMonthlyList.this, R.anim.fade_out);
        mContentView.startAnimation(animation);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mShowCalendar.set(year, monthOfYear, dayOfMonth);

                // get data
                getEntry();

                Animation animation = AnimationUtils.loadAnimation(BaseMonthlyList.this, R.anim.fade_in);
                mContentView.startAnimation(animation);
            }
        }, animation.getDuration());
    }

    /**
     * After a memo edit, jumps to the date returned in the memo_date extra, parsed with the format
     * from the F103 resource. The reload runs only if the service is connected. A date that fails
     * to parse is logged, and the shown month is left as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
        case REQUEST_MEMO_EDIT:
            if (resultCode == RESULT_OK) {
                String date = data.getStringExtra("memo_date");
                if (date != null) {
                    Date d;
                    try {
                        d = new SimpleDateFormat(getString(R.string.F103))
                                .parse(date);
                        mShowCalendar.setTime(d);
                        if (mService != null) {
                            getEntry();
                        }
                    } catch (ParseException e) {
                        DebugUtil.LOG.e(TAG, "ParseException : %s", e);
                    }
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Expects a year-month-day string such as `dateToStr` builds: characters 0–4 are the year, 4–6
     * the month, which is lowered by 1 for Calendar, and 6–8 the day. It loads or reads the cached
     * month and returns the first item on that day of the month whose count is above 0, or null if
     * there is none. The lock on `mMonthlyList` serializes this with the entry loader.
     */
    public DayItem getEntry(String date) {

        DayItem d = null;
        DebugUtil.LOG.d(TAG, "getEntry " + date);

        synchronized (mMonthlyList) {

            final Calendar cal = Calendar.getInstance();
            cal.set(Integer.parseInt(date.substring(0, 4)),
                    Integer.parseInt(date.substring(4, 6)) - 1,
                    Integer.parseInt(date.substring(6, 8)));

            MonthlyList entryList = getEntryList(cal.getTime());

            DayItem dayItem = null;
            for (DayItem i : entryList.mDayItemList) {
                Calendar c = Calendar.getInstance();
                c.setTime(i.mShotDate);
                if (c.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH)) {
                    if (i.mCount > 0) {
                        dayItem = i;
                        break;
                    }
                }
            }
            d = dayItem;
        }

        return d;
    }

    /**
     * Uses a new formatter on each call, because SimpleDateFormat is not thread-safe and this runs
     * on both the UI thread and the prefetch thread.
     */
    private String dateToStr(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        return sdf.format(date);
    }

    /**
     * m = 1 prefetches the previous month and m = 2 the next. The walk starts on the shown
     * day-of-month in that month and runs day by day until the month changes. For example, with
     * the 15th shown and m = 2, it loads the 15th to the last day of the next month into views
     * from index 62. `add` clamps a day that the target month lacks.
     */
    private void prefetchImages(int m) {
        if (!mPaused) {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(mShowCalendar.getTime());

            if (m == 1) {
                cal.add(Calendar.MONTH, -1);
            } else if (m == 2) {
                cal.add(Calendar.MONTH, 1);
            }

            int index = 31 * m;
            for (int i = index; i < mPrefetchViews.length; i++) {
                int month = cal.get(Calendar.MONTH);
                ImageView view = mPrefetchViews[i];
                DebugUtil.LOG.d(
                        TAG,
                        "prefetchImages asyncLoadImage="
                                + cal.getTime().toLocaleString() + " i=" + i);

                mImageLoader.asyncLoadImage(view, dateToStr(cal.getTime())); // load image
                cal.add(Calendar.DATE, 1);

                if (cal.get(Calendar.MONTH) != month) {
                    break;
                }
            }
        }
    }

    /**
     * The caller must hold the `mMonthlyList` lock. A miss while the service is connected calls
     * `doLoadEntryList` and stores whatever comes back, even a failed result, until `onResume`
     * clears the cache. With no service it returns null and stores nothing.
     */
    private MonthlyList getEntryList(Date date) {

        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        String key = sdfYYYYMM.format(date);
        MonthlyList entryList = mMonthlyList.get(key);

        if (entryList == null) {
            if (mService == null) {
                entryList = null;
            } else {
                entryList = doLoadEntryList(date);
                mMonthlyList.put(key, entryList);
            }
        }

        return entryList;
    }

    /**
     * Only a running loader is cancelled, with interruption allowed. A pending or finished loader
     * is left alone.
     */
    private void cancelAsyncEntry() {
        if (mAsyncEntryLoader.getStatus() == AsyncTask.Status.RUNNING) {
            mAsyncEntryLoader.cancel(true);
        }
    }

    /**
     * `getEntry()` creates a new loader for each month shown. Its background step loads the month
     * under the cache lock, logs any throwable, and then returns null.
     */
    class AsyncEntryLoader extends AsyncTask<Void, Void, MonthlyList> {

        @Override
        protected MonthlyList doInBackground(Void... params) {

            MonthlyList entryList = null;
            try {
                synchronized (mMonthlyList) {
                    entryList = getEntryList(mShowCalendar.getTime());
                }
            } catch (Throwable ex) {
                DebugUtil.printStackTrace(ex);
            }

            return entryList;
        }

        /**
         * Runs on the UI thread. It resets thumbnails and hides the main spinner. Nothing is drawn
         * if the load is null or the screen is paused, and a status other than 1 goes to the error
         * handler.
         */
        @Override
        protected void onPostExecute(MonthlyList entryList) {

            clearImage();
            mProgressView.setVisibility(View.GONE);
            if (entryList != null && !mPaused) {
                if (entryList.mResult.getStatus() != 1) {
                    CommonUtils.errorHandle(BaseMonthlyList.this,
                            entryList.mResult, false);
                } else { // 成功の時

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mShowCalendar.getTime());

                    for (int i = 0; i < entryList.mDayItemList.size(); i++) {
                        DayItem entry = entryList.mDayItemList.get(i);

                        int mCount = entry.mCount;
                        try {
                            if (mCount > 0) {

                                // The shot date's day of the month (1–31) selects the cell through
                                // the per-day arrays that `showCalendar` filled for this month.
                                cal.setTimeInMillis(entry.mShotDate.getTime());
                                int day = cal.get(Calendar.DAY_OF_MONTH); // 1-31

                                // The item's file id is non-null here, so a tap on this day gives
                                // `onItemClick` a hasFile of true, replacing the empty-day wiring
                                // from `showCalendar`.
                                OnThumbnailClick thumbnailClick = new OnThumbnailClick(
                                        entry.mFileId, cal.getTime(),
                                        mImageViewDays[day - 1]);

                                MyTouchListener onTouch = new MyTouchListener();
                                onTouch.setOnThumbnailClick(thumbnailClick);
                                mImageViewDays[day - 1].setOnTouchListener(onTouch);

                                mImageViewDays[day - 1].setImageDrawable(null);
                                mTextViewDays[day - 1].setOnTouchListener(onTouch);
                                // The thumbnail is hidden while a spinner takes its place. The
                                // spinner is kept in the image's tag, and `setImageDrawable` uses
                                // that tag to remove it once the image arrives.
                                mImageViewDays[day - 1].setVisibility(View.GONE);

                                ViewGroup p = (ViewGroup) mImageViewDays[day - 1]
                                        .getParent();
                                p.setOnClickListener(thumbnailClick);
                                p.setOnTouchListener(onTouch);
                                p.setClickable(true);
                                p.setPressed(false);

                                ProgressBar progress = new ProgressBar(
                                        BaseMonthlyList.this);
                                progress.setId(PROGRESS_ID);

                                LinearLayout.LayoutParams params = null;
                                // The spinner is sized like the thumbnail in `clearImage`. In
                                // landscape it goes first in the parent; in portrait it is
                                // appended and centred.
                                if (mLand) {
                                    int size = p.getWidth() / 2;
                                    if (size > p.getHeight()) {
                                        size = p.getHeight();
                                    }
                                    params = new LinearLayout.LayoutParams(size-4,size-4);
                                    progress.setLayoutParams(params);
                                    p.addView(progress, 0);
                                } else {
                                    params = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
                                    if (p.getWidth() < (p.getHeight() / 2)) {
                                        params = new LinearLayout.LayoutParams(p.getWidth()-4,p.getWidth()-4);
                                    } else {
                                        params = new LinearLayout.LayoutParams(p.getHeight() / 2 - 4,
                                                p.getHeight() / 2 - 4);
                                    }
                                    params.gravity = Gravity.CENTER_HORIZONTAL;
                                    progress.setLayoutParams(params);
                                    p.addView(progress);
                                }

                                mImageViewDays[day - 1].setTag(progress);

                                // load image
                                mImageLoader.asyncLoadImage(mImageViewDays[day - 1], dateToStr(cal.getTime()));

                            }

                        } catch (NumberFormatException e) {

                        }
                    }

                    // PreFetch
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            prefetchImages(1);
                            prefetchImages(2);
                            return null;
                        }
                    }.execute();
                }
            }
        }
    }

    /**
     * Starts unexecuted, so `cancelAsyncEntry` sees a pending task and does nothing until
     * `getEntry()` replaces it.
     */
    private AsyncEntryLoader mAsyncEntryLoader = new AsyncEntryLoader();

    /**
     * Loads thumbnails keyed by a year-month-day string. The background step calls
     * `downloadImage`. The UI step shows the image, or the no-image placeholder when it is null,
     * makes the view visible and takes away the spinner stored in its tag.
     */
    private AsyncImageLoader<String> mImageLoader = new AsyncImageLoader<String>() {

        @Override
        protected void setImageDrawable(ImageView view, Drawable image,
                String param) {

            if (image != null) {
                view.setImageDrawable(image);
            } else {
                view.setImageResource(R.drawable.thumbnail_noimage);
            }

            view.setVisibility(View.VISIBLE);
            ProgressBar progress = (ProgressBar) view.getTag();
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }

            ViewGroup p = (ViewGroup) view.getParent();
            if (p != null) {
                p.removeView(progress);
                view.setTag(null);
            }
        }

        @Override
        protected Drawable getImageInBackground(String date) {
            DebugUtil.LOG.d(TAG, "imageLoader=" + date);
            return downloadImage(date);
        }
    };

    /**
     * 
     * 本日を表示する<br>
     */
    private void today() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mContentView.startAnimation(animation);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mShowCalendar.setTime(new Date());
                getEntry();
                Animation animation = AnimationUtils.loadAnimation(BaseMonthlyList.this, R.anim.fade_in);
                mContentView.startAnimation(animation);
            }
        }, animation.getDuration());
    }

    /**
     * 
     * 次の月を表示する<br>
     */
    private void goPrevious() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.to_left);
        mContentView.startAnimation(animation);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mShowCalendar.add(Calendar.MONTH, 1);
                mShowCalendar.set(Calendar.DATE, 1);
                getEntry();
                Animation animation = AnimationUtils.loadAnimation(BaseMonthlyList.this, R.anim.from_right);
                mContentView.startAnimation(animation);
            }
        }, animation.getDuration());
    }

    /**
     * 
     * 前の月を表示する<br>
     */
    private void goNext() {

        Animation animation = AnimationUtils.loadAnimation(this, R.anim.to_right);
        mContentView.startAnimation(animation);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mShowCalendar.add(Calendar.MONTH, -1);
                mShowCalendar.set(Calendar.DATE, 1);
                getEntry();
                Animation animation = AnimationUtils.loadAnimation(BaseMonthlyList.this, R.anim.from_left);
                mContentView.startAnimation(animation);
            }
        }, animation.getDuration());
    }

    /**
     * Runs on the UI thread. It shows the spinner, stops pending image loads and redraws the grid
     * for the new month from a copy. It then cancels any running loader and starts a new one,
     * because an AsyncTask can be executed only once.
     */
    private void getEntry() {

        mProgressView.setVisibility(View.VISIBLE);
        if (mImageLoader != null) {
            mImageLoader.cancelLoadImage();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(mShowCalendar.getTime());
        showCalendar(cal);

        synchronized (mAsyncEntryLoader) {
            cancelAsyncEntry();
            mAsyncEntryLoader = new AsyncEntryLoader();
            mAsyncEntryLoader.execute();
        }
    }

    /**
     * The first load waits for this connection, because `getEntryList` needs `mService`.
     */
    private void onPocketMovieServiceConnected(MyPocketService service) {
        mService = service;
        getEntry();
    }

    private void onPocketMovieServiceDisconnected() {
        mService = null;
    }

    DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            mDateSelecting = false;
        }
    };

    /**
     * Loads one month's entries for a date in that month, on the loader's worker thread. The
     * result is cached, and `onPostExecute` reads its `mResult` status.
     */
    abstract MonthlyList doLoadEntryList(Date d);

    /**
     * Runs on the image loader's thread. It should return a MemoInfo, PhotoInfo, MovieInfo or
     * FileInfo; any other object makes `downloadImage` use the memo icon.
     */
    abstract Object doLoadThumnailTask(String fileId, String fileName,
            Date modified);

    /**
     * Gets the tapped day and whether that cell was wired with a file id.
     */
    abstract void onItemClick(Date date, boolean hasFile);

    /**
     * Passes the service out of the MyPocketBinder cast, and clears it on disconnect.
     */
    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onPocketMovieServiceConnected(((MyPocketService.MyPocketBinder) service)
                    .getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onPocketMovieServiceDisconnected();
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

            // The picker opens on today's date, not the shown month, and `mDateSelecting` keeps a
            // second one from opening.
            case R.id.button_date_select:
                if (!mDateSelecting) {
                    mDateSelecting = true;
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    Dialog dialog = new DatePickerDialog(BaseMonthlyList.this,
                            BaseMonthlyList.this,
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    dialog.setOnDismissListener(mDismissListener);
                    dialog.show();
                }
                break;

            case R.id.button_week_select:
                if (WeekBtnOnClick != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mShowCalendar.getTime());

                    WeekBtnOnClick.onClick(BaseMonthlyList.this, cal);
                }
                break;

            case R.id.button_today:
                today();
                break;
            }
        }
    };

    /**
     * Click target for one day cell. A null file id, set by `showCalendar` for empty days, reports
     * hasFile false. `setPressed` lights the cell's parent.
     */
    private class OnThumbnailClick implements View.OnClickListener {

        Date mDate;
        String mFileId;
        View mView;

        OnThumbnailClick(String fileId, Date day, View view) {
            mFileId = fileId;
            mDate = day;
            mView = view;
        }

        public void setPressed(boolean value) {
            ViewGroup p = (ViewGroup) mView.getParent();
            p.setPressed(value);
        }

        @Override
        public void onClick(View v) {
            if (mFileId != null) {
                onItemClick(mDate, true);
            } else {
                onItemClick(mDate, false);
            }
        }
    }
}
