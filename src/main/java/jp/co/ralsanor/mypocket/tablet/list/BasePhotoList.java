/*
 * Shows a paged grid of thumbnail items fetched through a bound MyPocketService, lets the user
 * check items, and supplies base tasks that share, download, delete or tag the checked items.
 * onCreate builds the views and binds the service. onServiceConnected and onResume both reach
 * startGetTask, which runs a GetEntryListTask only while the activity is resumed, the service is
 * bound and no task is running. Each task fetches pages of SHOW_LIMIT entries through the abstract
 * getEntryList and converts them with createItemList into mItems; scrolling to the end requests
 * the next page. Check marks live in a BitSet indexed by position, and every change to them
 * refreshes the action buttons through updateActionButton.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.backup.service.file.ResultException;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.GridViewEX;
import jp.co.ralsanor.mypocket.tablet.common.ImageGridMetrics;
import jp.co.ralsanor.mypocket.tablet.common.OnSwipeRefreshListener;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoManager;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

/**
 * The activity is itself the listener for the service connection, clicks, grid taps, scrolling,
 * view recycling, the size radio group and swipe refresh. Subclasses provide the fetch, item
 * conversion and icon loading, plus concrete versions of the inner task classes. They must also
 * call setMultipleClass before the multiple button is pressed, because startMultiple builds its
 * Intent from mMultipleClass.
 */
public abstract class BasePhotoList extends RootActivity  implements
    ServiceConnection, View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
    AbsListView.RecyclerListener, RadioGroup.OnCheckedChangeListener, OnSwipeRefreshListener {

    /**
     * Plain data for one grid cell, filled in by a subclass's createItemList. disabled makes the
     * adapter report the position as not enabled. showCheckBox controls both the check image and
     * whether a tap toggles the check. kind is compared with fixed numbers in isDeletableKind,
     * getRealPosition, BaseDeleteTask.execute and BaseTagEditTask. getBitmap passes fileId and
     * modified to PhotoManager.getPhoto.
     */
    public static class BaseItem {
        public String centerLeftText;
        public String centerRightText;
        public String upperLeftText;
        public String upperRightText;
        public String lowerLeftText;
        public String lowerRightText;
        public boolean disabled;
        public int kind;
        public boolean showCheckBox;
        public String fileId;
        public String folderId;
        public Date modified;
    }

    /**
     * Cell view that inflates its layout into itself. initViews assigns only iconView,
     * checkBoxView and iconSharePublic; the text views and iconLoadingView are never assigned in
     * this class.
     */
    public static class BaseItemView extends FrameLayout {
        public ImageView iconView;
        public ImageView checkBoxView;
        public View iconLoadingView;
        public TextView upperLeftTextView;
        public TextView upperRightTextView;
        public TextView centerLeftTextView;
        public TextView centerRightTextView;
        public TextView lowerLeftTextView;
        public TextView lowerRightTextView;
        public ImageView iconSharePublic;

        public BaseItemView(Context context) {
            super(context);
        }

        public void initViews(LayoutInflater inflater) {
            inflateLayout(inflater);
            iconView = (ImageView)findViewById(R.id.thumbnail_image);
            checkBoxView = (ImageView)findViewById(R.id.thumbnail_checkmark);
            // This is the value iconLoadingView holds after inflateLayout. Nothing in this class
            // assigns it, so it is null unless an override of inflateLayout sets it.
            iconView.setTag(iconLoadingView);
            iconSharePublic = (ImageView)findViewById(R.id.thumbnail_share_public);
        }

        /**
         * An override may inflate a different cell layout, but that layout must still contain the
         * thumbnail image, checkmark and share_public ids, because initViews looks them up and
         * calls setTag on the image view.
         */
        protected void inflateLayout(LayoutInflater inflater) {
            inflater.inflate(R.layout.thumbnail_imagecell, this);
        }
    }

    /**
     * Keeps no data of its own and reads the activity's mItems and mItemChecked directly, so every
     * change to mItems must be followed by notifyDataSetChanged.
     */
    protected class BaseItemListAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            // 安全のためitemsとitemCheckedのサイズ差を調べて必要なら
            // サイズの大きい方の余剰部分をクリアする
            final int itemsSize = mItems.size();
            // BitSet.length() is the highest set bit plus one. For example, if 30 items remain
            // after a reload but bit 120 is still set, the length is 121 and clear(30, 121) drops
            // the stale marks so they cannot reappear on newly loaded items.
            final int checkedSize = mItemChecked.length();
            if (itemsSize < checkedSize) {
                mItemChecked.clear(itemsSize, checkedSize);
            }
            return itemsSize;
        }

        @Override
        public BaseItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position, so ids do not follow an item when a reload reorders
            // the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, so items marked
            // disabled ignore taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !mItems.get(position).disabled;
        }

        /**
         * Builds one LayoutParams object that getItemView applies to every cell. onGridViewLayout
         * calls this after computing the grid metrics.
         */
        public void setItemSize(int itemWidth, int itemHeight) {
            mLayoutParams = new AbsListView.LayoutParams(itemWidth, itemHeight);
        }
   }

    /**
     * Rows in page order: page 1 entries first, then each later page appended by
     * GetEntryListTask.onPostExecute.
     */
    protected ArrayList<BaseItem> mItems;
    private BaseAdapter mAdapter;
    /**
     * Bit n set means the item at position n is checked. Bits refer to positions, not to file ids,
     * which is why reloadItems(true) clears them.
     */
    private BitSet mItemChecked = new BitSet();
    /**
     * Used by MyLayoutListener to post a refresh that runs after the current layout pass.
     */
    Handler mHandler = new Handler();
    protected GridViewEX mListView;
    protected SwipeRefreshLayout mSwipeRefreshList;
    protected SwipeRefreshLayout mSwipeRefreshEmpty;
    private static final String STATE_CHECKED_ITEMS = "checked_items";
    /**
     * Page size passed to getEntryList and the divisor used to compute mMaxPage.
     */
    protected static final int SHOW_LIMIT = 100;
    /**
     * Set once a page has been applied. onScroll requests the next page only while this is true
     * and clears it, so one scroll to the end triggers a single fetch.
     */
    private boolean mDataAdding;
    /**
     * startGetTask refuses to start a fetch unless this is true, i.e. between onResume and
     * onPause.
     */
    private boolean mResumed;
    /**
     * Forces the next task to start again from page 1 and replace mItems instead of appending to
     * it.
     */
    private boolean mWantToReload;
    /**
     * Set when the last page is reached or a fetch fails. It blocks further page fetches until a
     * reload.
     */
    private boolean mNoMoreEntries;
    protected boolean mHasItem;
    /**
     * Lets startGetTask fetch pages beyond the first.
     */
    private boolean mWantMoreEntries;
    /**
     * The empty view is shown only when the latest fetch succeeded, so a failed fetch never shows
     * it.
     */
    private boolean mGetSucceeded;
    private MyPocketService mService;
    /**
     * The running fetch. While non-null, no new fetch starts. onPostExecute compares against it to
     * ignore results from tasks that have been replaced.
     */
    private GetEntryListTask mGetTask;
    /**
     * Null until the first onGridViewLayout call.
     */
    private AbsListView.LayoutParams mLayoutParams;
    private TextView mTitleView;
    protected TextView mTextViewTitleCount;
    private RadioGroup mmTumbnailSizeRadioGroup;
    private View mLoadingView;
    private View mEmptyView;
    private View mBusyIndicator;
    /**
     * Either THUMBNAIL_SMALL_COLUMNS or THUMBNAIL_LARGE_COLUMNS. It is read from the "size" extra
     * and handed back to the caller and to the multiple screen under the same key.
     */
    private int mNumColumns = THUMBNAIL_SMALL_COLUMNS;

    /**
     * Static, so every instance of every subclass shares it, and each compute call overwrites the
     * column width and row height stored in it.
     */
    private static ImageGridMetrics sGridViewMetrics = new ImageGridMetrics();
    private int mImageHeight;
    private int mImageWidth;
    private Class<?> mMultipleClass;
    /**
     * Request codes whose results are handled in onActivityResult. REQUEST_THUMBNAIL_MULTIPLE
     * carries the column count back in its result.
     */
    protected static final int REQUEST_SHARE_MULTIPLE = 1;
    protected static final int REQUEST_DELETE_MULTIPLE = 2;
    protected static final int REQUEST_TAG_MULTIPLE = 3;
    protected static final int REQUEST_DOWNLOAD_MULTIPLE = 4;
    protected static final int REQUEST_PRINTSERVICE_MULTIPLE = 5;
    protected static final int REQUEST_SENDTO = 6;
    protected static final int REQUEST_TAGEDIT = 7;
    protected static final int REQUEST_DOWNLOAD = 8;
    protected static final int REQUEST_PRINT_MULTIPLE = 9;
    protected static final int REQUEST_ONLINE_PRINT_MULTIPLE = 10;
    protected static final int REQUEST_PUBLIC_SETTING = 11;
    protected static final int REQUEST_SHARE_SETTING = 12;
    protected static final int REQUEST_SCENE = 13;
    protected static final int REQUEST_THUMBNAIL_MULTIPLE = 20;
    /**
     * Search parameters passed to getEntryList for every page. They come from the intent first and
     * are overridden by saved state.
     */
    private String mSearchFlag;
    private String mSearchKey;
    private String mSearchFileName;
    private int mSearchTarget;
    private static final String STATE_SEARCH_FLAG = "search_flag";
    private static final String STATE_SEARCH_KEY = "search_key";
    private static final String STATE_SERACH_TARGET = "search_target";
    private static final String STATE_SERACH_FILE_NAME = "search_file_name";

    /**
     * String resource id for the startup hint; 0 means no hint is shown.
     */
    private int mStartupHint;
    private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";
    /**
     * Kept in saved state and cleared after the hint is shown, so recreating the activity does not
     * show it again.
     */
    private boolean mShowStartupHint = true;
    /**
     * One delete-confirmation dialog shared by the activity. It is reused while non-null and
     * dropped once the user answers.
     */
    CommonDialog.DeleteConfirmWindow mDialog;
    private static final int SHOW_MENU_STATE_MAIN = 1;
    private static final int SHOW_MENU_STATE_SHARE = 2;
    private static final int SHOW_MENU_STATE_PRINT = 3;
    /**
     * Tells onBackPressed whether a submenu is open, so Back closes the submenu before leaving the
     * activity.
     */
    private int mShowMenuState = SHOW_MENU_STATE_MAIN;
    /**
     * Highest page requested so far, starting at 1. mMaxPage is the total page count derived from
     * the last entry count.
     */
    private int mPageCounts;
    private int mMaxPage;
    /**
     * Set by setInitTitleText; initViews applies it when it is non-empty.
     */
    private String mTitle = "";
    /**
     * Set when the service connects. startGetTask hands it to the next task that actually starts
     * and then clears it, so search logging happens for one fetch after each connection.
     */
    protected boolean mActionLogFlg = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The list and adapter must exist before initViews, which attaches the adapter to the
        // grid.
        mItems = new ArrayList<BaseItem>();
        mAdapter = new BaseItemListAdapter();
        initViews();

        // Starts at page 1 with a forced reload, so the first task clears the list and fetches
        // page 1.
        mPageCounts = 1;
        mWantToReload = true;
        // Bound through the application context; onDestroy unbinds through the same context. The
        // first fetch starts from onServiceConnected.
        getApplicationContext().bindService(
            new Intent(this, MyPocketService.class), this, Context.BIND_AUTO_CREATE);

        Intent i = getIntent();
        mSearchFlag = i.getStringExtra(STATE_SEARCH_FLAG);
        mSearchKey = i.getStringExtra(STATE_SEARCH_KEY);
        // The search target defaults to 1 and the column count to the small size when the extras
        // are absent.
        mSearchTarget = i.getIntExtra(STATE_SERACH_TARGET, 1);
        mSearchFileName = i.getStringExtra(STATE_SERACH_FILE_NAME);
        mNumColumns = i.getIntExtra("size", THUMBNAIL_SMALL_COLUMNS);
        // initViews has already registered the radio listener, so a change of checked button here
        // runs onCheckedChanged, which sets the result and lays out the grid.
        if (mNumColumns == THUMBNAIL_SMALL_COLUMNS) {
            mmTumbnailSizeRadioGroup.check(R.id.radiobutton_thumbnail_small);
        } else {
            mmTumbnailSizeRadioGroup.check(R.id.radiobutton_thumbnail_large);
        }

        // Saved state overrides the intent values. The restored check marks refer to positions in
        // the list that the coming reload produces.
        if (savedInstanceState != null) {
            setCheckedItems(savedInstanceState
                    .getIntArray(STATE_CHECKED_ITEMS));
            mSearchFlag = savedInstanceState.getString(STATE_SEARCH_FLAG);
            mSearchKey = savedInstanceState.getString(STATE_SEARCH_KEY);
            mSearchFileName = savedInstanceState
                    .getString(STATE_SERACH_FILE_NAME);
            mShowStartupHint = savedInstanceState
                    .getBoolean(STATE_SHOW_STARTUP_HINT);
        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);    	
    	// The action menu is inflated again because the new configuration may pick a different
    	// action_menu layout. updateActionButton then restores the enabled state from the current
    	// checks.
    	initActionButton();
    }
    
    protected static final int THUMBNAIL_SMALL_COLUMNS = 4;
    protected static final int THUMBNAIL_LARGE_COLUMNS = 8;

    /**
     * Computes the cell size for the current column count, applies it to the grid, passes it to
     * the adapter and redraws. It runs on layout changes, on a column change and after the
     * multiple screen returns. It also looks up the title view by id in the content layout again
     * and shows the intent's "title" when one is present.
     */
    private void onGridViewLayout() {
        sGridViewMetrics.compute(this, R.layout.photo_list, R.id.listview,mNumColumns, false);
        sGridViewMetrics.apply(mListView);
        mImageWidth = sGridViewMetrics.mColumnWidth;
        mImageHeight = sGridViewMetrics.mRowHeight;
        ((BaseItemListAdapter)mAdapter).setItemSize(mImageWidth, mImageHeight);
        mAdapter.notifyDataSetChanged();
        mTitleView  = (TextView)findViewById(R.id.textview_title);
        String title = getIntent().getStringExtra("title");
        if (title != null) {
            mTitleView.setText(title);
        }
    };

    @SuppressLint("NewApi")
	private void initViews() {
        // RootActivity's setContentView reports whether an action bar is in use, which decides
        // where the title and busy indicator are looked up.
        final boolean isActionBar = setContentView(R.layout.photo_list, R.id.linearlayout_header);
        mListView = (GridViewEX)findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);

        mListView.setFocusableInTouchMode(false);

        // The layout listener recomputes the grid metrics whenever the grid's size changes.
        mListView.setOnLayoutListener(new MyLayoutListener());
        mLoadingView = findViewById(R.id.progressbar_loading);
        mEmptyView = findViewById(R.id.scrollview_nofiles);
        // On first creation both flags are false, so the empty view starts hidden.
        mEmptyView.setVisibility(mGetSucceeded && !mHasItem ? View.VISIBLE
                : View.GONE);

        if (isActionBar) {
            mTitleView = (TextView)getUiComponentFromActionBar(R.id.textview_title);
            mBusyIndicator = getUiComponentFromActionBar(R.id.progressbar_busy);
        } else {
            mBusyIndicator = findViewById(R.id.progressbar_busy);
            mTitleView = (TextView)findViewById(R.id.textview_title);
        }

        // mTitle holds whatever setInitTitleText stored; it is applied only when it is non-empty.
        if (mTitle != null && mTitle.length() != 0) {
            setTitleText(mTitle);
        }
        mTextViewTitleCount = (TextView)findViewById(R.id.textview_title_count);

        mmTumbnailSizeRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_thumbnail_size);
        mmTumbnailSizeRadioGroup.setOnCheckedChangeListener(this);

        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
        // The multiple button lives in the action bar when one is set, so the listener is attached
        // there rather than through findViewById.
        if (isActionBarSet()) {
            setActionBarOnClickListener(R.id.button_multiple , this);
        } else {
            findViewById(R.id.button_multiple).setOnClickListener(this);
        }

        initActionButton();
        // Both swipe layouts start disabled. onRefresh does nothing in this class, so
        // pull-to-refresh has no effect unless a subclass enables it.
        mSwipeRefreshList = (SwipeRefreshLayout)findViewById(R.id.swiperefresh_list);
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshList.setOnRefreshListener(this);
        mSwipeRefreshList.setColorScheme(R.color.color_swipe_refresh_1,
                R.color.color_swipe_refresh_2,
                R.color.color_swipe_refresh_3,
                R.color.color_swipe_refresh_4);

        mSwipeRefreshEmpty = (SwipeRefreshLayout)findViewById(R.id.swiperefresh_nofiles);
        mSwipeRefreshEmpty.setEnabled(false);
        mSwipeRefreshEmpty.setOnRefreshListener(this);
        mSwipeRefreshEmpty.setColorScheme(R.color.color_swipe_refresh_1,
                R.color.color_swipe_refresh_2,
                R.color.color_swipe_refresh_3,
                R.color.color_swipe_refresh_4);

    }

    /**
     * Inflates the action menu and then sets the buttons' enabled state from the current checks.
     */
    private void initActionButton() {
        setActionButton();
        updateActionButton();
    }

    /**
     * Removes any previously inflated menu before adding a new one and re-registers every
     * listener, so repeated calls leave exactly one menu. Clicks on ids not handled in onClick go
     * to RootActivity.onClick or to a subclass override.
     */
    protected void setActionButton() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayout_action_button);
        LinearLayout action_button = (LinearLayout)getLayoutInflater().inflate(R.layout.action_menu, null);
        layout.invalidate();
        layout.removeAllViews();
        layout.addView(action_button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        findViewById(R.id.button_share_menu).setOnClickListener(this);
        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.button_tag).setOnClickListener(this);
        findViewById(R.id.button_download).setOnClickListener(this);
        findViewById(R.id.button_photo_share).setOnClickListener(this);
        findViewById(R.id.button_photo_public).setOnClickListener(this);
        findViewById(R.id.button_print_menu).setOnClickListener(this);
        findViewById(R.id.button_print).setOnClickListener(this);
        findViewById(R.id.button_online_print).setOnClickListener(this);
        findViewById(R.id.button_line).setOnClickListener(this);
        // setButtonEnabled in this class never touches button_print, so it stays disabled.
        findViewById(R.id.button_print).setEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The binding made in onCreate is released here, whether or not the service is connected.
        getApplicationContext().unbindService(this);
    }

    @Override
    protected void onResume() {
        // Every resume reloads the list from page 1.
        super.onResume();
        mResumed = true;
        reloadItems();
        // The hint is shown once per activity instance, and the flag survives recreation through
        // saved state.
        if (mShowStartupHint && mStartupHint != 0) {
            CommonUtils.helpPopup(this, getString(mStartupHint));
            mShowStartupHint = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing mResumed stops startGetTask from launching fetches while paused; the running
        // fetch and any pending icon loads are cancelled.
        mResumed = false;
        stopGetTask();
        mImageLoader.cancelLoadImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Positions of the checked items, restored through setCheckedItems in onCreate.
        outState.putIntArray(STATE_CHECKED_ITEMS, getCheckedItemPositions());
        outState.putString(STATE_SEARCH_FLAG, mSearchFlag);
        outState.putString(STATE_SEARCH_KEY, mSearchKey);
        outState.putInt(STATE_SERACH_TARGET, mSearchTarget);
        outState.putString(STATE_SERACH_FILE_NAME, mSearchFileName);
        outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
    }

    /**
     * Copies all current intent extras, then overwrites them with the current search state and
     * column count. The screen's result comes back as REQUEST_THUMBNAIL_MULTIPLE with a "size"
     * extra.
     */
    private void startMultiple() {
        Intent i = new Intent(this, mMultipleClass);
        if (getIntent() != null) {
            i.putExtras(getIntent());
        }
        i.putExtra(STATE_SEARCH_FLAG, mSearchFlag);
        i.putExtra(STATE_SEARCH_KEY, mSearchKey);
        i.putExtra(STATE_SERACH_TARGET, mSearchTarget);
        i.putExtra(STATE_SERACH_FILE_NAME, mSearchFileName);
        i.putExtra("title", getIntent().getStringExtra("title"));
        i.putExtra("tag_name", getIntent().getStringExtra("tag_name"));
        i.putExtra("size", mNumColumns);
        startActivityForResult(i, REQUEST_THUMBNAIL_MULTIPLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
        case REQUEST_DELETE_MULTIPLE:
        case REQUEST_TAG_MULTIPLE:
            // Delete or tag changes done on the multiple screen are picked up by reloading the
            // list.
            if (resultCode == RESULT_OK) {
                reloadItems();
            }
            break;
        case REQUEST_ONLINE_PRINT_MULTIPLE:
            finish();
            break;
        case REQUEST_SENDTO:
            finish();
            break;
        case REQUEST_TAGEDIT:
        case REQUEST_SCENE:
            if (resultCode == RESULT_OK) {
                // Passes the success on to this screen's caller before closing.
                setResult(RESULT_OK);
                finish();
            }
            break;
        case REQUEST_PRINTSERVICE_MULTIPLE:
            finish();
            break;
        case REQUEST_PRINT_MULTIPLE:
            // The print screen returns regardless of the result, and the checks are dropped either
            // way.
            clearChecked();
            break;
        case REQUEST_PUBLIC_SETTING:
        case REQUEST_SHARE_SETTING:
            if (resultCode == RESULT_OK) {
                finish();
            }
            break;
        // Applies the column count chosen on the multiple screen. The radio check may also run
        // onCheckedChanged, which lays out the grid as well.
        case REQUEST_THUMBNAIL_MULTIPLE:
            if (data != null) {
                mNumColumns = data.getIntExtra("size",
                        THUMBNAIL_SMALL_COLUMNS);
                if (mNumColumns == THUMBNAIL_SMALL_COLUMNS) {
                    mmTumbnailSizeRadioGroup.check(R.id.radiobutton_thumbnail_small);
                } else {
                    mmTumbnailSizeRadioGroup.check(R.id.radiobutton_thumbnail_large);
                }
                onGridViewLayout();
            }
            break;
        }
    }

    /**
     * Fetches the pages from startPage to endPage in the background. Normally both equal
     * mPageCounts, so one page is fetched. On a reload, or when the current page is 1, startPage
     * is reset to 1 so every page up to mPageCounts is fetched again: with mPageCounts 3, pages 1,
     * 2 and 3 are requested. reloadItems(true) sets mPageCounts back to 1 first.
     */
    private class GetEntryListTask extends AsyncTask<Void, Void, List<EntryList>> {
        private String actDate;
        private int startPage;
        private int endPage;
        private boolean mActionLogFlg;

        public GetEntryListTask(boolean log) {
        	mActionLogFlg = log;
        }

        @Override
        protected void onPreExecute() {
            // The action date is read once on the UI thread and shared by every search log sent by
            // this task.
            actDate = ActionLogUtil.getActDate();
            endPage = startPage = mPageCounts;
            // mWantToReloadがtrueまたは1ページ目のみ一覧を初期化する。
            if (mWantToReload || startPage <= 1) {
                mNoMoreEntries = false;
                startPage = 1;
                // This only redraws; mItems still holds the old entries until onPostExecute clears
                // them.
                mAdapter.notifyDataSetChanged();
                mLoadingView.setVisibility(View.VISIBLE);
            }
            mBusyIndicator.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }

        @Override
        protected List<EntryList> doInBackground(Void... params) {
            List<EntryList> list = new ArrayList<EntryList>();
            // Stops at the first null or unsuccessful page. That failing result is still added, so
            // onPostExecute can report it.
            for (int i = startPage; i <= endPage; i++) {
                EntryList result = getEntryList(mSearchFlag, mSearchKey, mSearchTarget, i, SHOW_LIMIT, mSearchFileName);
                list.add(result);
                if (result == null || result.getStatus() != 1) {
                    break;
                } else {
                    // One search log is sent for each successful page when logging was requested
                    // for this task.
                    if (mActionLogFlg) {
                        sendSearchLog(actDate,mSearchFlag, mSearchKey, mSearchFileName);
                    }
                }
            }
            return list;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task goes through the same path with a null list. stopGetTask has
            // already nulled mGetTask, so the indicators are hidden unless a newer task has taken
            // over, in which case its indicators stay visible.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(List<EntryList> list) {
            // The first block runs when this task is current or no task is pending; the second
            // only when this task is still current.
            if (mGetTask == this || mGetTask == null) {
                mBusyIndicator.setVisibility(View.INVISIBLE);
                mLoadingView.setVisibility(View.INVISIBLE);
                onFinish();
            }
            if (mGetTask == this) {
                mGetTask = null;
                if (list == null || isCancelled()) {
                    return;
                }
                // A reload or a fetch starting at page 1 replaces the list; a later page is
                // appended.
                if (mWantToReload || (startPage <= 1)) {
                    synchronized (mItems) {
                        mItems.clear();
                    }
                }
                mWantToReload = false;
                mWantMoreEntries = false;
                // count numbers the pages within this batch, not absolute page numbers, so it
                // reaches mMaxPage only when the batch began at page 1. For a later single-page
                // fetch, the mPageCounts < mMaxPage test in onScroll is what stops paging.
                int count = 1;
                for  (EntryList result : list ) {
                    if (result == null) {
                        mNoMoreEntries = true;
                        mGetSucceeded = false;
                        break;
                    } else if (result.getStatus() != 1) {
                        CommonUtils.errorHandle(BasePhotoList.this, result, false);
                        mNoMoreEntries = true;
                        mGetSucceeded = false;
                        break;
                    } else {
                        mGetSucceeded = true;
                        mItems.addAll(createItemList(result));
                        // Ceiling division by the page size: 250 entries give (250 + 99) / 100 = 3
                        // pages, 100 give 1, and 0 give 0.
                        mMaxPage = (result.getCount() + SHOW_LIMIT - 1) / SHOW_LIMIT;
                        if (count == mMaxPage) {
                            mNoMoreEntries = true;
                            break;
                        } else {
                            count++;
                        }
                    }
                }
                // Arms onScroll so that reaching the end of the grid fetches the next page.
                mDataAdding = true;
                mAdapter.notifyDataSetChanged();

                // The list counts as empty only when every page has been fetched, or there are
                // none, and nothing was added. The empty view appears only if the fetch succeeded.
                // For example, an entry count of 0 gives mMaxPage 0.
                if ((endPage == mMaxPage || mMaxPage == 0) && mAdapter.isEmpty()) {
                    if (mGetSucceeded) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    mHasItem = false;
                } else {
                    mHasItem = true;
                }
                // Refreshes the action buttons, whose enabled state depends on mHasItem.
                onDataChanged();
                // 一覧が空のままなら次のページを読み込む
                if (endPage < mMaxPage && mAdapter.isEmpty()) {
                    // mDataAdding is cleared so onScroll does not also request a page. mGetTask is
                    // already null at this point, so startGetTask can launch the next fetch.
                    mDataAdding = false;
                    mWantMoreEntries = true;
                    mPageCounts++;
                    startGetTask();
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        String cls = MyPocketService.class.getName();
        // The class name is checked so that only a connection to MyPocketService starts fetching.
        // The fetch starts here only if the activity is already resumed; otherwise onResume starts
        // it.
        if (name.getClassName().equals(cls)) {
            mService = ((MyPocketService.MyPocketBinder)service).getService();
            mActionLogFlg = true;
            startGetTask();
        }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        String cls = MyPocketService.class.getName();
        if (name.getClassName().equals(cls)) {
            // The list is cleared and a reload is forced, so a later connection starts again from
            // page 1.
            stopGetTask();
            mService = null;
            mItems.clear();
            mNoMoreEntries = true;
            mWantToReload = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Hook called from GetEntryListTask.doInBackground, so overrides run on the background thread.
     */
    protected void sendSearchLog(String actDate, String flag, String key, String fileName){};

    @Override
    public void onRefresh() {
    }

    @Override
    public void onFinish() {
    }

    /**
     * Asks PhotoManager for the item's photo by fileId and modified date. It returns null when
     * there is no item or no info and throws a ResultException carrying the info when its status
     * is not 1. The service must be connected, since mService is used directly.
     */
    protected Bitmap getBitmap(int position) throws ResultException {
        Bitmap bmp = null;
        BaseItem item = getItem(position);
        if (item != null) {
            PhotoManager manager = mService.getPhotoManager();
            PhotoInfo info = manager.getPhoto(item.fileId, item.modified);
            if (info != null) {
                if (info.getStatus() == 1) {
                    bmp = info.getBitmap();
                } else {
                    throw new ResultException(info);
                }
            }
        }
        return bmp;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.button_share_menu:
            showShareMenu();
            break;
        case R.id.button_print_menu:
            showPrintMenu();
            break;
        case R.id.button_multiple:
            startMultiple();
            break;
        default:
            // Other buttons, such as send, delete and tag, are handled by RootActivity.onClick or
            // by a subclass override.
            super.onClick(view);
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open share or print submenu and leaves the activity only from the
        // main menu.
        switch(mShowMenuState){
        case SHOW_MENU_STATE_MAIN:
            super.onBackPressed();
            break;
        case SHOW_MENU_STATE_SHARE:
            showMainMenu();
            break;
        case SHOW_MENU_STATE_PRINT:
            showMainMenu();
            break;
        default:
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch(checkedId){
        case R.id.radiobutton_thumbnail_small:
            mNumColumns = THUMBNAIL_SMALL_COLUMNS;
            break;
        case R.id.radiobutton_thumbnail_large:
            mNumColumns = THUMBNAIL_LARGE_COLUMNS;
            break;
        }
        Intent data = new Intent();
        data.putExtra("size", mNumColumns);
        setResult(RESULT_OK, data);
        onGridViewLayout();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        final BaseItem item = getItem(position);
        if (item.showCheckBox) {
            toggleItemChecked(position);
        }
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItemIdx, int visibleCount, int totalCount) {
        if (totalCount > 0 && listView.getLastVisiblePosition() >= totalCount - 1 && mDataAdding && mPageCounts < mMaxPage) {
            mDataAdding = false;
            mWantMoreEntries = true;
            mPageCounts++;
            startGetTask();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {
    }

    /**
     * Stores the title so initViews can apply it again; mTitleView must already exist, so this is
     * called after onCreate has built the views.
     */
    public void setInitTitleText(int resid) {
        mTitle = getString(resid);
        setTitleText(resid);
    }

    public void setInitTitleText(String title) {
        mTitle = title;
        setTitleText(title);
    }

    public void setTitleText(int resid) {
        mTitleView.setText(resid);
    }

    public void setTitleText(String title) {
        mTitleView.setText(title);
    }

    public void setEmptyText(String text) {
        TextView view = (TextView)findViewById(R.id.textview_nofiles);
        view.setText(text);
    }

    /**
     * Reloads from page 1 only when the key changes. When the current key is null it always
     * reloads, even if the new key is also null.
     */
    public void setSearchKey(String searchKey) {
        if (mSearchKey != null && !mSearchKey.equals(searchKey)) {
            mSearchKey = searchKey;
            reloadItems(true);
        } else if (mSearchKey == null) {
            mSearchKey = searchKey;
            reloadItems(true);
        }
    }

    /**
     * An unchanged target causes no reload.
     */
    public void setSearchTarget(int searchTarget) {
        if (mSearchTarget != searchTarget) {
            mSearchTarget = searchTarget;
            reloadItems(true);
        }
    }
    
    /**
     * Same rule as setSearchKey: a reload on any change, and always when the current name is null.
     */
    public void setSearchFileName(String fileName) {
        if (mSearchFileName != null && !mSearchFileName.equals(fileName)) {
            mSearchFileName = fileName;
            reloadItems(true);
        } else if (mSearchFileName == null) {
            mSearchFileName = fileName;
            reloadItems(true);
        }
    }

    public void setStartupHint(int resid) {
        mStartupHint = resid;
    }

    public void setMultipleClass(Class<? extends Activity> cls) {
        mMultipleClass = cls;
    }

    public MyPocketService getService() {
        return mService;
    }

    public BaseItem getItem(int position) {
        return mItems.get(position);
    }
    
    /**
     * Counts kind 0 items before the given position. With kinds [1, 0, 0, 1, 0] and position 4 the
     * result is 2.
     */
    public int getRealPosition(int position) {
        int count = 0;
        for(int i = 0; i < position; i++){
            BaseItem item = mItems.get(i);
            if(item.kind == 0){
                count ++;
            }
        }
        return count;
    }

    public String getSearchFlag() {
        return mSearchFlag;
    }

    public String getSearchKey() {
        return mSearchKey;
    }
    
    public String getSearchFileName() {
        return mSearchFileName;
    }

    public String getTitleText() {
        return mTitleView.getText().toString();
    }

    public boolean isItemChecked(int position) {
        // Positions past the last set bit read as unchecked.
        return mItemChecked.get(position);
    }

    public void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    /**
     * Hook that updateActionButton calls whenever the buttons become enabled.
     */
    public void checkItemSelected() {
    };

    /**
     * Each change refreshes the action buttons and redraws the grid.
     */
    public void setItemChecked(int position, boolean checked) {
        mItemChecked.set(position, checked);
        onItemCheckedChange();
        notifyDataSetChanged();
    }

    protected void clearChecked() {
        // The positions are copied first, then cleared one at a time, each with its own button
        // update and redraw.
        int[] items = getCheckedItemPositions();
        for (int i : items) {
            setItemChecked(i, false);
        }
    }

    public int getCheckedItemCount() {
        return mItemChecked.cardinality();
    }

    /**
     * Walks the set bits in ascending order, so bits {2, 5} give [2, 5].
     */
    public int[] getCheckedItemPositions() {
        int[] result = new int[mItemChecked.cardinality()];
        int i = 0;
        int position = mItemChecked.nextSetBit(0);
        while (position >= 0) {
            result[i] = position;
            i++;
            position = mItemChecked.nextSetBit(position + 1);
        }
        return result;
    }

    public BaseItem[] getCheckedItems() {
        int[] positions = getCheckedItemPositions();
        int count = positions.length;
        // The array takes the runtime class of the first checked item, so a subclass can cast it
        // to its own item array type. At least one item must be checked, and every checked item
        // must be an instance of that class.
        Class<?> c = getItem(positions[0]).getClass();
        BaseItem[] result = (BaseItem[]) Array.newInstance(c, count);
        for (int i = 0; i < count; i++) {
            result[i] = getItem(positions[i]);
        }
        return result;
    }

    public BaseItem[] getCheckedItems(boolean ascending) {
        int[] positions = getCheckedItemPositions();
        int count = positions.length;
        Class<?> c = getItem(positions[0]).getClass();
        BaseItem[] result = (BaseItem[]) Array.newInstance(c, count);
        // With positions [2, 5, 7] and ascending false, base is 2, so the items land at indexes 2,
        // 1, 0 and the array reads item 7, item 5, item 2.
        int base = ascending ? 0 : count - 1;
        for (int i = 0; i < count; i++) {
            result[base + (ascending ? i : -i)] = getItem(positions[i]);
        }
        return result;
    }

    public void setCheckedItems(int[] positions) {
        // A null array clears every check.
        mItemChecked.clear();
        if (positions != null) {
            for (int i : positions) {
                mItemChecked.set(i);
            }
        }
        onItemCheckedChange();
        notifyDataSetChanged();
    }

    protected void onItemCheckedChange() {
        updateActionButton();
    }
    
    protected void updateActionButton() {
        int items = getCheckedItemCount();
        // The buttons are enabled only when something is checked and the last fetch left items in
        // the list.
        if (items > 0 && mHasItem) {
            setButtonEnabled(true);
            checkItemSelected();
        } else {
            setButtonEnabled(false);
        }
    }

    public void reloadItems(boolean search) {
        // A new search drops the list, the checks and the page count before the reload.
        if (search) {
            mPageCounts = 1;
            mItemChecked.clear();
            mItems.clear();
            onItemCheckedChange();
        }
        reloadItems();
    }

    /**
     * If the fetch cannot start yet because the activity is paused or the service is unbound,
     * mWantToReload stays true, so the next start still reloads from page 1.
     */
    public void reloadItems() {
        mWantToReload = true;
        mImageLoader.cancelLoadImage();
        stopGetTask();
        startGetTask();
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    private void startGetTask() {
        // && binds tighter than ||, so this reads ((page 1 or more wanted) and not finished) or
        // reload, then also no running task, resumed and bound. A reload therefore overrides
        // mNoMoreEntries; otherwise paging stops once mNoMoreEntries is set.
        if (((mPageCounts <= 1 || mWantMoreEntries) && !mNoMoreEntries || mWantToReload)
                && mGetTask == null && mResumed && mService != null) {
            mGetTask = new GetEntryListTask(mActionLogFlg);
            mGetTask.execute();
            // The logging flag is used up by the task that has just started.
            mActionLogFlg = false;
        }
    }

    private void stopGetTask() {
        if (mGetTask != null) {
            // Cancelling with interruption and nulling the field means the old task's
            // onPostExecute skips the list update.
            mGetTask.cancel(true);
            mGetTask = null;
        }
    }

    /**
     * Called in GetEntryListTask.onPostExecute on the UI thread with a successful page.
     */
    protected abstract List<BaseItem> createItemList(EntryList list);

    /**
     * Called from doInBackground on a background thread for each page, with SHOW_LIMIT as the page
     * size.
     */
    protected abstract EntryList getEntryList(String flag, String key, int searchTarget
            , int page, int show, String fileName);

    /**
     * Called from the image loader's background method; the value returned is converted by
     * mImageLoader.
     */
    protected abstract Object loadItemIcon(BaseItem item);

    protected boolean isDeletableKind(int kind) {
        // True only for kinds 0, 1, 3, 5 and 13.
        return kind == 0
                || kind == 1
                || kind == 3
                || kind == 5
                || kind == 13;
    }

    /**
     * Turns whatever loadItemIcon returns into a Drawable. A Result whose status is not 1 is
     * reported on the UI thread. FileInfo, PhotoInfo, MemoInfo and MovieInfo are unwrapped to
     * their bitmap, a Bitmap is wrapped in a BitmapDrawable, and any other value gives null.
     */
    private AsyncImageLoader<BaseItem> mImageLoader = new AsyncImageLoader<BaseItem>() {
        @Override
        protected Drawable getImageInBackground(BaseItem item) {
            Object result = loadItemIcon(item);
            if (result instanceof Result) {
                final Result errorResult = (Result)result;
                if (errorResult.getStatus() != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.errorHandle(BasePhotoList.this, errorResult, mImageLoader);
                        }
                    });
                }
            }
            if (result instanceof FileInfo) {
                result = ((FileInfo)result).getBitmap();
            }
            if (result instanceof PhotoInfo) {
                result = ((PhotoInfo) result).getBitmap();
            }
            if (result instanceof MemoInfo) {
                result = ((MemoInfo) result).getBitmap();
            }
            if (result instanceof MovieInfo) {
                result = ((MovieInfo) result).getBitmap();
            }
            if (result instanceof Bitmap) {
                result = new BitmapDrawable((Bitmap)result);
            }
            if (result instanceof Drawable) {
                return (Drawable)result;
            }
            return null;
        };
    };

    /**
     * button_print is not in this list, so its state is left as setActionButton set it.
     */
    public void setButtonEnabled(boolean val) {
        findViewById(R.id.button_send).setEnabled(val);
        findViewById(R.id.button_delete).setEnabled(val);
        findViewById(R.id.button_tag).setEnabled(val);
        findViewById(R.id.button_download).setEnabled(val);
        findViewById(R.id.button_photo_share).setEnabled(val);
        findViewById(R.id.button_photo_public).setEnabled(val);
        findViewById(R.id.button_share_menu).setEnabled(val);

        findViewById(R.id.button_print_menu).setEnabled(val);
        findViewById(R.id.button_online_print).setEnabled(val);
        findViewById(R.id.button_line).setEnabled(val);
    }

    protected View getItemView(int position, View convertView,
            ViewGroup parent) {
        BaseItem item = getItem(position);
        BaseItemView v;
        // Only BaseItemView instances are reused. Layout params are applied on every call, so a
        // recycled cell also picks up a new column size.
        if (convertView instanceof BaseItemView) {
            v = (BaseItemView) convertView;
        } else {
            v = new BaseItemView(this);
            v.initViews(getLayoutInflater());
        }
        setupItemView(position, item, v);
        v.setLayoutParams(mLayoutParams);
        return v;
    }

    protected void setupItemView(int position, BaseItem item, BaseItemView v) {
        // Visibility and check image are reset each time, because recycled views keep the state of
        // their previous item.
        v.checkBoxView
                .setVisibility(item.showCheckBox ? View.VISIBLE : View.GONE);
        if (!isItemChecked(position)) {
            v.checkBoxView.setImageResource(R.drawable.icon_check_none);
        } else {
            v.checkBoxView.setImageResource(R.drawable.icon_check);
        }
        mImageLoader.asyncLoadImage(v.iconView, item, -position);
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof BaseItemView) {
            BaseItemView v = (BaseItemView) view;
            mImageLoader.cancelLoadImage(v.iconView);
            v.iconView.setImageDrawable(null);
        }
    }

    /**
     * Called after each applied page so the buttons reflect the new mHasItem.
     */
    private void onDataChanged() {
        updateActionButton();
    }
    
    /**
     * Takes a snapshot of the service and the checked items when constructed, so at least one item
     * must be checked. The background step asks the subclass for a download URI, logs one action
     * per item on success and sends the logs. onPostExecute then opens a mailto composer with the
     * link in its body.
     */
    protected abstract class BaseShareTask extends
            AsyncTask<Void, Void, Result> {
        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        private String actDate;

        public BaseShareTask() {
            mService = BasePhotoList.this.getService();
            mCheckedItems = getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BasePhotoList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            actDate = ActionLogUtil.getActDate();
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            UriList result = doGetDownloadUri( mCheckedItems);
            if(result.getStatus() == 1){
                Uri uri = result.getUri("downloadurl");
                if(uri != null){
                    // The body is two blank lines followed by the URI. With status 1 but no
                    // "downloadurl" this stays null and onPostExecute shows nothing.
                    mUris = "\n\n" + uri;
                }
                for(int i = 0; i < mCheckedItems.length; i++){
                    ActionLogData data = new ActionLogData();
                    data.setActDate(actDate);
                    data.setActId(8);
                    data.setFileName(mCheckedItems[i].upperLeftText);
                    data.setFileKind(ActionLogUtil.getFileKind(mCheckedItems[i].upperLeftText));
                    ActionLogManager.getInstance().addActionLog(data);
                }
                ActionLogManager.getInstance().sendActionLog();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgressWindow.dismiss();
            if (result == null) {
                ;
            } else if (result.getStatus() == 1 && mUris != null) {
                Uri mailToUri = Uri.parse("mailto:");
                Intent intent = new Intent(Intent.ACTION_SENDTO, mailToUri);
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.common_share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, mUris);
                try {
                    startActivityForResult(intent, REQUEST_SENDTO);
                } catch (Exception e) {
                    // Reached when no app can handle the mailto intent.
                    Toast.makeText(getApplicationContext(), getString(R.string.E1003), Toast.LENGTH_LONG).show();
                }
            } else if (result.getStatus() == 5) {
                // Status 5 gets a hint instead of the general error handling.
                CommonUtils.hintPopup(BasePhotoList.this, getString(R.string.H61));
            } else if (result.getStatus() != 1) {
                CommonUtils.errorHandle(BasePhotoList.this, result, true);
            }
        }
        private String mUris;

        protected abstract UriList doGetDownloadUri(BaseItem[] items);

    }

    /**
     * Takes a snapshot of the checked items when constructed. The background step builds download
     * infos for each item, from the last checked to the first; the first failing EntryList is
     * returned and stops the loop. Otherwise every info is queued in one call and null is
     * returned. onPostExecute closes the activity with RESULT_OK when something was queued and
     * shows a hint when nothing was.
     */
    protected abstract class BaseDownloadTask extends
            AsyncTask<Void, Void, Result> {
        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        private boolean mHasFile;

        public BaseDownloadTask() {
            mService = BasePhotoList.this.getService();
            mCheckedItems = getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BasePhotoList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            Result result = null;
            if (mCheckedItems != null && mCheckedItems.length != 0) {
                ArrayList<DownloadManager.DownloadInfo> downloadList = new ArrayList<DownloadManager.DownloadInfo>();
                // Walking backwards queues the download infos in descending position order.
                for (int i = mCheckedItems.length - 1; i >= 0; i--) {
                    EntryList list = doCreateDownloadList(mCheckedItems[i]);
                    if (list.getStatus() == 1) {
                        downloadList.addAll(list.getDownloadInfoList());
                    } else {
                        return list;
                    }
                }
                if (downloadList.size() != 0) {
                    mHasFile = true;
                    mService.getDownloadManager().addDownloadFiles(downloadList);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgressWindow.dismiss();
            if (result == null) {
                if (mHasFile) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    CommonUtils.hintPopup(BasePhotoList.this, getString(R.string.H61));
                }
            } else {
                CommonUtils.errorHandle(BasePhotoList.this, result, true);
            }
        }

        protected abstract EntryList doCreateDownloadList(BaseItem item);
    }

    /**
     * Not an AsyncTask itself. execute picks the flow: a single checked item of kind 0 first loads
     * its file info so the dialog can show breadcrumbs, and any other selection shows the dialog
     * straight away without them.
     */
    protected abstract class BaseDeleteTask {
        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;

        public BaseDeleteTask() {
            mService = BasePhotoList.this.getService();
            mCheckedItems = getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BasePhotoList.this);
        }

    	public MyPocketService getService() {
            return mService;
        }

    	public void execute() {
    	    if (mCheckedItems.length == 1 && mCheckedItems[0].kind == 0) {
    	        new DeleteConfirmSubtask().execute();
    	    } else {
    	            showDeleteConfirmDialog(R.string.D03, null);
    	   }
    	}
    	
    	// 確認ダイアログを表示する前に
    	private class DeleteConfirmSubtask extends AsyncTask<Void, Void, Result> {            
            /**
             * A null result shows nothing. When the status is not 1 but CommonUtils.isErrorHandleB
             * returns false, the dialog is still shown, with whatever getBreadcrumbs returns for
             * that result.
             */
            @Override
            protected void onPreExecute() {
                mProgressWindow.show();
            }
            @Override
            protected Result doInBackground(Void... params) {
                return doGetFileInfo(mCheckedItems[0]);
            }
            @Override
            protected void onPostExecute(Result result) {
                mProgressWindow.dismiss();
                if (result != null) {
                    if (result.getStatus() == 1 || 
                            !CommonUtils.isErrorHandleB(result)) {
                        String pankz = getBreadcrumbs(result);
                        showDeleteConfirmDialog(R.string.D03, pankz);
                    } else {
                        CommonUtils.errorHandle(BasePhotoList.this, result, false);
                    }
                }
            }
        }

        /**
         * While mDialog is non-null the existing dialog and its listener are reused. The listener
         * releases the dialog once it receives a non-null answer; a null answer leaves it in place
         * for the next call.
         */
        private void showDeleteConfirmDialog(int resid, String pankz) {
            if (mDialog == null) {
                CommonDialog.DeleteConfirmWindow dialog = new CommonDialog.DeleteConfirmWindow(BasePhotoList.this, getString(resid), pankz);
                dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                    @Override
                    public void confirm(Boolean confirmed) {
                        if (confirmed != null) {
                            if (confirmed) {
                                new DeleteExecuteSubtask().execute();
                            }
                            mDialog = null;
                        }
                    }
                });
                mDialog = dialog;
            }
            if (!mDialog.isShowing()) {
                mDialog.show();
            }
        }

        // ファイル削除実行
    	private class DeleteExecuteSubtask extends AsyncTask<Void, Void, Result> {
            private String actDate;
            @Override
            protected void onPreExecute() {
                actDate = ActionLogUtil.getActDate();
                mProgressWindow.show();
            }
            @Override
            protected Result doInBackground(Void... params) {
                Result errorResult = null;
                int fileDeleteCount = 0;
                for (BaseItem item : mCheckedItems) {
                    Result result = doDeleteItem(item);
                    if (result.getStatus() == 1) {
                        fileDeleteCount++;
                        ActionLogData data = new ActionLogData();
                        data.setActDate(actDate);
                        data.setActId(5);
                        data.setFileName(item.upperLeftText);
                        data.setFileKind(ActionLogUtil.getFileKind(item.upperLeftText));
                        ActionLogManager.getInstance().addActionLog(data);
                    } else if (isIgnorableError(result)) {
                        if (errorResult == null) {
                            errorResult = result;
                        }
                    } else {
                        mService.setAllFeedsExpired();
                        return result;
                    }
                }
                mService.setAllFeedsExpired();
                if (fileDeleteCount >= 1) {
                    ActionLogManager.getInstance().sendActionLog();
                } else {
                    return errorResult;                    
                }
                return null;
            }
            @Override
            protected void onPostExecute(Result result) {             
                mProgressWindow.dismiss();
                if (result == null) {
                    CommonUtils.hintPopup(BasePhotoList.this, getString(R.string.H18));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    CommonUtils.errorHandle(BasePhotoList.this, result, true);
                }
            }
        }

    	protected String getBreadcrumbs(Result result) {
    	    // Only FileInfo, PhotoInfo and MovieInfo carry breadcrumbs; any other result gives
    	    // null.
    	    if (result instanceof FileInfo) {
    	        return ((FileInfo) result).getBreadcrumbs();
    	    } else if (result instanceof PhotoInfo) {
    	        return ((PhotoInfo) result).getBreadcrumbs();
    	    } else if (result instanceof MovieInfo) {
    	        return ((MovieInfo) result).getBreadcrumbs();
    	    } else {
    	        return null;
    	    }
    	}
    	
       protected abstract Result doDeleteItem(BaseItem item);

        protected abstract Result doGetFileInfo(BaseItem item);
    }

    public static boolean isIgnorableError(Result result) {
        // True only for status 3 with HTTP 400 whose error code is none of the three listed.
        // BaseDeleteTask skips such failures and continues with the remaining items.
        return result.getStatus() == 3
        && result.getHttpStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST
        && !result.getErrorCode().equals("ATOM0003E")
        && !result.getErrorCode().equals("ATOM0030E")
        && !result.getErrorCode().equals("ATOM0052E");
    }

    /**
     * Collects file ids for the checked items. Items whose kind is outside the listed set add
     * their own fileId, and items of the listed kinds are expanded into their files through
     * doCreateAllFileList. A null expansion is skipped and a failed one ends the step.
     * onPostExecute opens TagEdit with the ids, preselecting the intent's "tag_name" when present.
     */
    protected abstract class BaseTagEditTask extends
            AsyncTask<Void, Void, EntryList> {
        private MyPocketService mService;
        protected BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        protected String[] mFileIds;

        public BaseTagEditTask() {
            mService = BasePhotoList.this.getService();
            mCheckedItems = getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BasePhotoList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            mProgressWindow.show();
        }

        @Override
        protected EntryList doInBackground(Void... params) {
            ArrayList<String> items = new ArrayList<String>();
            for (BaseItem item : mCheckedItems) {
                if (item.kind != 1
                        && item.kind != 2
                        && item.kind != 3
                        && item.kind != 4
                        && item.kind != 5
                        && item.kind != 6
                        && item.kind != 13) {
                    items.add(item.fileId);
                } else {
                    EntryList result = doCreateAllFileList(item);
                    if (result != null) {
                        if (result.getStatus() == 1) {
                            for (EntryList.Entry entry : result.getEntryList()) {
                                items.add(entry.getFileId());
                            }
                        } else {
                            return result;
                        }
                    }
                }
            }
            // Set only when the loop completes, so it stays null after a failed expansion.
            mFileIds = items.toArray(new String[items.size()]);
            return null;
        }

        @Override
        protected void onPostExecute(EntryList result) {
            mProgressWindow.dismiss();
            // A null result or status 1 counts as success; then an empty id list shows a hint
            // instead of opening TagEdit.
            if (result != null && result.getStatus() != 1) {
                CommonUtils.errorHandle(BasePhotoList.this, result, true);
            } else {
                if (mFileIds == null || mFileIds.length == 0) {
                    CommonUtils.hintPopup(BasePhotoList.this, getString(R.string.H61));
                } else {
                    String tagName = getIntent().getStringExtra("tag_name");
                    Intent i = new Intent(BasePhotoList.this, TagEdit.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("file_id", mFileIds);
                    if (tagName != null) {
                        i.putExtra("tag_name", new String[] { tagName });
                        i.putExtra("warn_deselect", true);
                    }
                    startActivityForResult(i, REQUEST_TAGEDIT);
                }
            }
        }

        protected abstract EntryList doCreateAllFileList(BaseItem item);
    }

    /**
     * Only one of the three action panes is visible at a time, and mShowMenuState records which
     * one for onBackPressed.
     */
    protected void showShareMenu() {
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_SHARE;
        updateActionButton();
    }

    protected void showMainMenu() {
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        mShowMenuState = SHOW_MENU_STATE_MAIN;
        updateActionButton();
    }

    protected void showPrintMenu() {
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.VISIBLE);
        mShowMenuState = SHOW_MENU_STATE_PRINT;
        updateActionButton();
    }
    /**
     * Recomputes the grid metrics when the grid's bounds change. The extra refresh is posted so
     * that it runs after the current layout pass has finished.
     */
    private class MyLayoutListener implements GridViewEX.OnLayoutListener {
        @Override
        public void onLayout(GridViewEX v, boolean changed, int l, int t, int r, int b) {
            if (changed) {
                onGridViewLayout();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

}
