/*
 * Shows the memos for one date, read from the date intent extra and loaded through a bound
 * MyPocketService. GetMemoListTask does the loading and starts only when the activity is resumed
 * and the service is connected, so onResume and onServiceConnected each try to start it and
 * whichever comes last succeeds. MemoItemListAdapter draws rows from mMemoItems, mImageLoader
 * supplies the thumbnails, and checked rows are tracked by position in a BitSet. In the base mode
 * a row tap opens MemoEdit. Subclasses whose isMultiple returns true show checkboxes instead, and
 * their OK button deletes the checked memos through DeleteTask.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.edit.MemoEdit;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class MemoList extends RootActivity implements View.OnClickListener {
    private static final String TAG = "MemoList";
    /**
     * Request code for MemoListMultiple, started from the delete button. onActivityResult has no
     * case for it, and the list reloads on the next onResume.
     */
    private static final int REQUEST_DELETE_MULTIPLE = 1;
    /**
     * Request code for MemoEdit, opened from a row or from the create button. Its result may
     * replace mDate.
     */
    private static final int REQUEST_MEMO_EDIT = 2;
    protected MyPocketService mMyPocketService;
    private ArrayList<MemoItem> mMemoItems;
    /**
     * Checked state is keyed by adapter position, not by memo id, so bit n refers to whatever item
     * is at position n in mMemoItems.
     */
    private BitSet mItemChecked = new BitSet();
    private BaseAdapter mAdapter;
    /**
     * The running load task, or null. Each task's onPostExecute compares itself with this field to
     * tell whether it is still the current one.
     */
    private GetMemoListTask mGetMemoListTask;
    /**
     * True between onResume and onPause, and checked by startGetTask.
     */
    private boolean mResumed;
    private Button mOkButton;
    /**
     * Slash-separated date the list shows. It is passed to MemoEdit and MemoListMultiple, and its
     * slashes are removed for the memo query.
     */
    private String mDate;
    private View mBusyIndicator;
    private View mLoadingView;
    // Action bar
    private TextView mTitleView;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only a disconnect of MyPocketService tears down state: the running load is cancelled
            // and the list is emptied, so no rows remain from a service that is gone.
            if (name.getClassName().equals(MyPocketService.class.getName())) {
                if (mGetMemoListTask != null) {
                    mGetMemoListTask.cancel(true);
                    mGetMemoListTask = null;
                }
                mMyPocketService = null;
                mMemoItems.clear();
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // With the service set, startGetTask can pass its null check. It still does nothing if
            // the activity is not resumed yet; in that case onResume starts the load.
            mMyPocketService = ((MyPocketService.MyPocketBinder) service).getService();
            startGetTask();
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MemoItem item = mMemoItems.get(position);
            // showCheckBox comes from isMultiple when the item is built, so in the
            // multiple-selection subclass a tap toggles the checkbox instead of opening the
            // editor.
            if (!item.showCheckBox) {
                Intent intent = new Intent(MemoList.this, MemoEdit.class);
                intent.putExtra("memo_id", item.memoId);
                startActivityForResult(intent, REQUEST_MEMO_EDIT);
            } else {
                toggleItemChecked(position);
            }
        }
    };

    private AbsListView.RecyclerListener mRecyclerListener = new AbsListView.RecyclerListener() {
        public void onMovedToScrapHeap(View view) {
            // When a row view is recycled, its pending thumbnail load is cancelled and the image
            // cleared, so the reused row does not show the previous memo's icon.
            if (view instanceof MemoItemView) {
                MemoItemView v = (MemoItemView) view;
                mImageLoader.cancelLoadImage(v.iconView);
                v.iconView.setImageDrawable(null);
            }
        }
    };

    private AsyncImageLoader<MemoItem> mImageLoader = new AsyncImageLoader<MemoItem>() {
        @Override
        protected Drawable getImageInBackground(MemoItem item) {
            // The manager's result is turned into a Drawable step by step: a MemoInfo gives its
            // bitmap, a Bitmap is wrapped, and a Drawable is used as is. Anything else, including
            // a Result, falls back to the icon_memo resource.
            Object value = loadItemIcon(item);

            if (value instanceof Result) {
                // An error is occurred.
                final Result result = (Result) value;
                // A Result whose status is not 1 is reported on the UI thread, because this method
                // runs in the background. The icon still falls back to the default below.
                if (result.getStatus() != 1) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            CommonUtils.errorHandle(MemoList.this, result, mImageLoader);
                        }
                    });
                }
            }

            if (value instanceof MemoInfo) {
                value = ((MemoInfo) value).getBitmap();
            }

            if (value instanceof Bitmap) {
                value = new BitmapDrawable((Bitmap) value);
            }

            if (value instanceof Drawable) {
                return (Drawable) value;
            }

            return getResources().getDrawable(R.drawable.icon_memo);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMemoItems = new ArrayList<MemoItem>();
        // The list and adapter must exist before initViews, which gives the adapter to the list
        // view.
        mAdapter = new MemoItemListAdapter();

        initViews();

        // Loading waits for onServiceConnected; BIND_AUTO_CREATE creates the service if it is not
        // already running.
        bindService(new Intent(this, MyPocketService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    protected void initViews() {
        setContentView(R.layout.memo_list, R.id.linearlayout_header, R.id.textview_title,
                getResources().getString(R.string.T25));

        AbsListView listView = (AbsListView) findViewById(R.id.listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setRecyclerListener(mRecyclerListener);

        this.mDate = this.getIntent().getStringExtra("date");
        
        if (isActionBarSet()) {
            this.mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
        } else {
            this.mTitleView = (TextView) findViewById(R.id.textview_title);
        }
        // Must follow the mTitleView lookup above, because setTitle writes the formatted date into
        // that view.
        setTitle(mDate);

        String title = getIntent().getStringExtra("title");
        // The title extra, which startMultiple fills with the pressed button's label, replaces the
        // text of the title view found in the content layout.
        if (title != null) {
            TextView titleView = (TextView) findViewById(R.id.textview_title);
            titleView.setText(title);
        }

        mBusyIndicator = findViewById(R.id.progressbar_busy);
        mLoadingView = findViewById(R.id.progressbar_loading);
        mOkButton = (Button) findViewById(R.id.button_ok);
        mOkButton.setOnClickListener(this);

        // Needs mOkButton assigned just above. At start it shows a count of zero and disables the
        // button.
        updateOkButton();
        findViewById(R.id.button_create).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        // 不要な views を表示しない。
        findViewById(R.id.linearlayout_ok_cancel).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mServiceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        // Stopping and then starting drops any unfinished load and reloads the list each time the
        // activity returns, for example after MemoEdit or MemoListMultiple finish.
        stopGetTask();
        startGetTask();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mResumed = false;
        stopGetTask();
    }

    private void startGetTask() {
        // All three conditions must hold: no load already running, the activity in the foreground,
        // and a connected service.
        if (mGetMemoListTask == null && mResumed && mMyPocketService != null) {
            mGetMemoListTask = new GetMemoListTask();
            mGetMemoListTask.execute();
        }
    }

    private void stopGetTask() {
        if (mGetMemoListTask != null) {
            mGetMemoListTask.cancel(true);
            mGetMemoListTask = null;
        }
        // A cancelled task's onCancelled may run after a newer task has started, and it then
        // leaves the indicators alone, so the loading view is hidden here directly.
        mLoadingView.setVisibility(View.GONE);
    }

    private List<MemoItem> createItemList(jp.co.ralsanor.mypocket.tablet.lib.MemoList list) {
        ArrayList<MemoItem> result = new ArrayList<MemoItem>();

        for (jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo memo : list.getMemoList()) {
            result.add(createMemoItem(memo));
        }

        return result;
    }

    private Object loadItemIcon(MemoItem item) {
        Object value = null;

        // Returns whatever getThumbnail gives for the file id and modification time; mImageLoader
        // works out its type.
        value = mMyPocketService.getMemoManager().getThumbnail(item.fileId, item.modified);

        return value;
    }

    private MemoItem createMemoItem(jp.co.ralsanor.mypocket.tablet.lib.MemoList.Memo memo) {
        MemoItem item = new MemoItem();
        item.memoId = memo.getMemoId();
        item.title = memo.getTitle();
        item.fileId = memo.getFileId();
        item.modified = memo.getFileModified();
        // iconId is not set here, so it stays 0 and setupItemView loads the thumbnail
        // asynchronously.
        item.showCheckBox = isMultiple();

        return item;
    }

    private void setupItemView(int position, MemoItem item, MemoItemView view) {
        view.titleTextView.setText(item.title);
        if (item.iconId == 0) {
            // Load the memo thumbnail asynchronously.
            view.iconLoadingView.setVisibility(View.VISIBLE);
            mImageLoader.asyncLoadImage(view.iconView, item, -position);
        } else {
            // View has a fixed icon resource.
            view.iconLoadingView.setVisibility(View.GONE);
            mImageLoader.cancelLoadImage(view.iconView);
            view.iconView.setImageResource(item.iconId);
        }

        view.checkBoxView.setVisibility(item.showCheckBox ? View.VISIBLE : View.GONE);
        // Checked state is read from the BitSet by position, so a recycled row view shows the
        // state of its new position.
        view.checkBoxView.setChecked(isItemChecked(position));
    }

    protected class DeleteTask extends AsyncTask<Void, Void, Result> {
        /**
         * The checked items are captured when the task is constructed, so later changes to the
         * selection do not affect this run.
         */
        private MemoItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;

        public DeleteTask() {
            mCheckedItems = getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(MemoList.this);
        }

        @Override
        protected void onPreExecute() {
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = null;

            if (mCheckedItems == null || mCheckedItems.length == 0) {
                return result;
            }

            int numSuccess = 0;
            int numFailure = 0;
            Result errorResult = null;

            // Deletes from the last checked position to the first. Status 1 counts as a success.
            // An ignorable error is remembered (only the first one met) and the loop goes on. Any
            // other error stops the loop and is returned at once.
            for (int i = mCheckedItems.length - 1; i >= 0; i--) {
                result = mMyPocketService.getMemoManager().deleteMemo(mCheckedItems[i].memoId);
                if (result.getStatus() == 1) {
                    numSuccess++;
                } else if (BaseFileList.isIgnorableError(result)) {
                    numFailure++;
                    if (errorResult == null) {
                        errorResult = result;
                    }
                } else {
                    // Feeds are marked expired even on this early return, because earlier
                    // iterations may already have deleted memos.
                    mMyPocketService.setAllFeedsExpired();
                    return result;
                }
            }

            mMyPocketService.setAllFeedsExpired();

            // A single success counts as overall success: three checked memos with two deleted and
            // one ignorable failure return null. With no success, the first ignorable error met is
            // returned.
            if (numSuccess >= 1) {
                result = null;
            } else {
                result = errorResult;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgressWindow.dismiss();
            // null means success: show the hint, report RESULT_OK to the caller and close this
            // screen.
            if (result == null) {
                CommonUtils.hintPopup(MemoList.this, getString(R.string.H65));
                setResult(RESULT_OK);
                finish();
            } else {
                CommonUtils.errorHandle(MemoList.this, result, true);
            }
        }
    }

    private class GetMemoListTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.MemoList> {
        @Override
        protected void onPreExecute() {
            // Delete stays disabled during loading and is enabled again only after a successful
            // load that yields at least one memo.
            findViewById(R.id.button_delete).setEnabled(false);
            mAdapter.notifyDataSetChanged();
            mLoadingView.setVisibility(View.VISIBLE);
            mBusyIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.MemoList doInBackground(Void... params) {
            String date = "";

            // Removes the slashes from mDate before the query, so a value of the form a/b/c is
            // sent as abc.
            String[] dateArray = mDate.split("/");
            for (int i =0;i < dateArray.length;i++) {
                date += dateArray[i];
            }
            jp.co.ralsanor.mypocket.tablet.lib.MemoList list = mMyPocketService.getMemoManager().getMemoList(date);
            return list;
        }

        @Override
        protected void onCancelled() {
            // Cancellation goes through onPostExecute with null so the indicator handling is
            // shared; the null result skips any list update.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.MemoList result) {
            // A stale task must not hide indicators that belong to a newer task, so they are
            // hidden only when this task is current or no task is running.
            if (mGetMemoListTask == this || mGetMemoListTask == null) {
                mBusyIndicator.setVisibility(View.INVISIBLE);
                mLoadingView.setVisibility(View.INVISIBLE);
            }

            // Only the current task clears the field and applies its result; isCancelled also
            // blocks a result that arrives after cancel.
            if (mGetMemoListTask == this) {
                mGetMemoListTask = null;
                if (result != null && !isCancelled()) {
                    synchronized (mMemoItems) {
                        mMemoItems.clear();
                    }
                    // On status 1 the new items replace the old list. On any other status the list
                    // stays empty and the error is reported.
                    if (result.getStatus() == 1) {
                        mMemoItems.addAll(createItemList(result));
                        findViewById(R.id.button_delete).setEnabled(!mMemoItems.isEmpty());
                    } else {
                        CommonUtils.errorHandle(MemoList.this, result, false);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class MemoItemListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mMemoItems.size();
        }

        @Override
        public MemoItem getItem(int position) {
            return mMemoItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids follow list order rather than memos.
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MemoItem item = mMemoItems.get(position);
            MemoItemView itemView = null;

            // A recycled MemoItemView is reused; a new one is created and inflated only when the
            // convert view is null or another type.
            if (view instanceof MemoItemView) {
                itemView = (MemoItemView) view;
            } else {
                itemView = new MemoItemView(MemoList.this);
                itemView.initViews(getLayoutInflater());
            }

            setupItemView(position, item, itemView);

            return itemView;
        }
    }

    /**
     * Row container whose child views are inflated by initViews, which must run before any field
     * is used.
     */
    private static class MemoItemView extends FrameLayout {
        public ImageView iconView;
        public View iconLoadingView;
        public TextView titleTextView;
        public CheckBox checkBoxView;

        public MemoItemView(Context context) {
            super(context);
        }

        public void initViews(LayoutInflater inflater) {
            inflater.inflate(R.layout.memo_list_item, this);
            iconView = (ImageView) findViewById(R.id.imageview_memolistitem_icon);
            iconLoadingView = findViewById(R.id.progressbar_memolistitem_iconloading);
            titleTextView = (TextView) findViewById(R.id.textview_memolistitem);
            // The loading indicator is stored as the icon view's tag, so it can be reached from
            // the icon view alone.
            iconView.setTag(iconLoadingView);
            checkBoxView = (CheckBox) findViewById(R.id.checkbox_item_check);
        }
    }

    private class MemoItem {
        String memoId;
        String title;
        String fileId;
        Date modified;
        boolean showCheckBox;
        int iconId;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.button_delete:
            String text = null;
            if (v instanceof Button) {
                text = ((Button) v).getText().toString();
            }
            // Opens MemoListMultiple for the same date with action delete and passes the button
            // label as its title.
            startMultiple(text, REQUEST_DELETE_MULTIPLE, "delete");
            break;

        case R.id.button_ok:
            onOkButtonClick();
            break;

        case R.id.button_create:
            Intent intent = new Intent(MemoList.this, MemoEdit.class);
            // A new memo is created for the date currently shown.
            intent.putExtra("memo_date", mDate);
            startActivityForResult(intent, REQUEST_MEMO_EDIT);
            break;

        case R.id.button_cancel:
            setResult(RESULT_CANCELED);
            finish();
            break;

        default:
            // Other ids are handled by RootActivity.
            super.onClick(v);
            break;
        }
    }

    protected void onOkButtonClick() {
        // The base list has no OK action; any subclass that shows the OK button must override
        // this.
        throw new UnsupportedOperationException("This method must be overridden by subclasses.");
    }

    public boolean isItemChecked(int position) {
        return mItemChecked.get(position);
    }

    public void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    public void setItemChecked(int position, boolean checked) {
        mItemChecked.set(position, checked);
        onItemCheckedChange();
        // Redraws the rows so the checkboxes follow the BitSet.
        notifyDataSetChanged();
    }

    public int getCheckedItemCount() {
        return mItemChecked.cardinality();
    }

    public int[] getCheckedItemPositions() {
        int[] result = new int[mItemChecked.cardinality()];
        int i = 0;
        // Walks the set bits in ascending order, so bits {1, 4} give [1, 4].
        for (int position = mItemChecked.nextSetBit(0); position >= 0; position = mItemChecked
                .nextSetBit(position + 1)) {
            result[i] = position;
            i++;
        }

        return result;
    }

    public MemoItem[] getCheckedItems() {
        int[] positions = getCheckedItemPositions();
        int n = positions.length;
        // The array type is the runtime class of the first checked item, so at least one position
        // must be checked. DeleteTask is reached from the OK button, which updateOkButton enables
        // only when the count is above zero.
        Class<?> itemClass = getItem(positions[0]).getClass();
        MemoItem[] items = (MemoItem[]) Array.newInstance(itemClass, n);

        for (int i = 0; i < n; i++) {
            items[i] = getItem(positions[i]);
        }
        return items;
    }

    public void setCheckedItems(int[] positions) {
        // Replaces the selection rather than merging into it; a null argument just clears it.
        mItemChecked.clear();
        if (positions != null) {
            for (int pos : positions) {
                mItemChecked.set(pos);
            }
        }
        onItemCheckedChange();
        notifyDataSetChanged();
    }

    protected void onItemCheckedChange() {
        updateOkButton();
    }

    private void updateOkButton() {
        int count = getCheckedItemCount();
        // The label is the B06 format filled with the checked count, and the button is disabled at
        // zero.
        mOkButton.setText(getString(R.string.B06, count));
        mOkButton.setEnabled(count > 0);
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    public MemoItem getItem(int position) {
        return mMemoItems.get(position);
    }

    protected boolean isMultiple() {
        // Sets showCheckBox for new items; MemoListMultiple returns true.
        return false;
    }

    private void startMultiple(String title, int request, String action) {
        Intent intent = new Intent(MemoList.this, MemoListMultiple.class);
        intent.setAction(action);
        intent.putExtra("date", mDate);
        intent.putExtra("title", title);
        startActivityForResult(intent, request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_MEMO_EDIT:
            if (resultCode == RESULT_OK && data != null) {
                // The editor's memo_date replaces mDate, and the title is redrawn only when it is
                // non-null. The following onResume then reloads the list.
                mDate = data.getStringExtra("memo_date");
                if (mDate != null) {
                    setTitle(mDate);
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * タイトルを設定します。
     * @param date 年/月/日 形式の日付
     */
    private void setTitle(final String date) {
        if (date != null) {
            Date inputDate = null;
            try {
                // Parses with the F103 pattern. A value that does not match is logged and leaves
                // the title unchanged.
                inputDate = new SimpleDateFormat(getString(R.string.F103)).parse(date);
            } catch (ParseException e) {
                DebugUtil.LOG.e(TAG, "ParseException : %s", e);
            }
            if (inputDate != null) {
                mTitleView.setText(getDateText(inputDate));
            }
        }
    }

    /**
     * 指定した {@link Date} オブジェクトを y年M月d日形式の文字列にして返します。
     * @param date 日付
     * @return 指定された日付をy年M月d日形式にした文字列
     */
    private String getDateText(final Date date) {
        final Calendar c = new GregorianCalendar();
        c.setTime(date);
        StringBuilder text = new StringBuilder();
        // Joins the three formatted parts in year, month, day order.
        text.append(getYearText(c.get(Calendar.YEAR))).append(getMonthText(c.get(Calendar.MONTH))).append(getDayText(c.get(Calendar.DAY_OF_MONTH)));
        return text.toString();
    }

    /**
     * 引数の year を y年形式にした文字列に変換して返します。
     * @param year
     * @return y年形式の文字列
     */
    private String getYearText(final int year) {
        return getString(R.string.F112, year);
    }

    /**
     * 引数の month をM月形式にした文字列に変換して返します。
     * @param month
     * @return M月形式の文字列
     */
    private String getMonthText(final int month) {
        // Calendar.MONTH is zero-based, so index 0 is shown as month 1.
        return getString(R.string.F82, month + 1);
    }

    /**
     * 引数の day をd日形式にした文字列に変換して返します。
     * @param day
     * @return d日形式の文字列
     */
    private String getDayText(final int day) {
        return getString(R.string.F113, day);
    }

    /**
     * 引数の dayOfWeek を(E)形式にした文字列に変換して返します。
     * @param dayOfWeek
     * @return (E)形式の文字列
     */
    private String getDayOfWeekText(final int dayOfWeek) {
        String text = "";

        switch (dayOfWeek) {
        case Calendar.SUNDAY:
            text = getString(R.string.F83);
            break;

        case Calendar.MONDAY:
            text = getString(R.string.F84);
            break;

        case Calendar.TUESDAY:
            text = getString(R.string.F85);
            break;

        case Calendar.WEDNESDAY:
            text = getString(R.string.F86);
            break;

        case Calendar.THURSDAY:
            text = getString(R.string.F87);
            break;

        case Calendar.FRIDAY:
            text = getString(R.string.F88);
            break;

        case Calendar.SATURDAY:
            text = getString(R.string.F89);
            break;
        }
        return text;
    }
}
