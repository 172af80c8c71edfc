/*
 * Abstract activity base that shows entry lists from MyPocketService as a four-column thumbnail
 * grid, with checkable items, search state and folder back-navigation. onCreate binds the service
 * and reads the search parameters. A load starts only once the service is connected and the
 * activity is resumed. GetEntryListTask then calls the subclass's getEntryList for pages of
 * SHOW_LIMIT entries, and createItemList turns them into BaseItems in mItems. Scrolling to the end
 * asks for the next page, and the back key pops mHistoryStack to restore an earlier search.
 * Thumbnails are fetched through loadItemIcon by mImageLoader, and mItemChecked holds check state
 * as bits indexed by grid position.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Stack;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.ImageGridMetrics;
import jp.co.ralsanor.mypocket.tablet.common.OnSwipeRefreshListener;
import jp.co.ralsanor.mypocket.tablet.common.OverGridView;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/** ファイル一覧表示用の共通機能を処理するクラス. */
public abstract class BaseFileGrid extends RootActivity
		implements
			ServiceConnection,
			AdapterView.OnItemClickListener,
			AbsListView.OnScrollListener,
			AbsListView.RecyclerListener,
			OnSwipeRefreshListener {
	/** 状態保存用のチェック項目キー. */
	private static final String STATE_CHECKED_ITEMS = "checked_items";
	/** 状態保存用の検索フラグキー. */
	private static final String STATE_SEARCH_FLAG = "search_flag";
	/** 状態保存用の検索キーのキー. */
	private static final String STATE_SEARCH_KEY = "search_key";
	/** 状態保存用の検索対象キー. */
	private static final String STATE_SERACH_TARGET = "search_target";
	/** 状態保存用の検索ファイル名キー. */
	private static final String STATE_SERACH_FILE_NAME = "search_file_name";
	/** 状態保存用の起動時ヒント表示フラグキー. */
	private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";
	/** グリッド表示の一行あたりのカラム数. */
	protected static final int THUMBNAIL_COLUMNS = 4;
	/** 一度に取得するリストのサイズ. */
	private static final int SHOW_LIMIT = 100;
	/** グリッドのサイズ計算用オブジェクト. */
	private static ImageGridMetrics sGridViewMetrics = new ImageGridMetrics();
	/** リストデータ取得用のサービス. */
	private MyPocketService mService;
	/** リストデータ. */
	protected ArrayList<BaseItem> mItems;
	/** ヒストリデータ. */
	private Stack<StackItem> mHistoryStack;
	/** リストアダプタ. */
	private BaseAdapter mAdapter;
	/** アイテムのレイアウトパラメータ. */
	private AbsListView.LayoutParams mLayoutParams;
	/** タイトル表示要素. */
	private TextView mTitleView;
	/** 検索テキスト変更要素. */
	private EditText mSearchTextView;
	/** リストビュー表示要素. */
	protected OverGridView mListView;
	/** スワイプリフレッシュレイアウトList. */
	protected SwipeRefreshLayout mSwipeRefreshList;
	/** スワイプリフレッシュレイアウトempty. */
	protected SwipeRefreshLayout mSwipeRefreshEmpty;
	/** 動作中インジケータ. */
	private View mBusyIndicator;
	/** 一覧取得中インジケータ. */
	private View mLoadingView;
	/** リストが0のときに表示する表示要素. */
	private View mEmptyView;
	/** リストデータ取得タスク. */
	private GetEntryListTask mGetTask;
	/** リストのチェック情報. */
	protected BitSet mItemChecked = new BitSet();
	/**
	 * Callback for the information icon, set through setInfoIconListener; onCreate resets it to
	 * null.
	 */
	public onItemInfoClickListener mListener;
	/** インフォメーションアイコンの表示フラグtrue:表示 falese:非表示 */
	protected boolean mInfoIcom = true;
	/** リストにアイテムがあるかどうかフラグ */
	protected boolean mHasItem = false;
	/** 画面が再開中かどうかのフラグ */
	private boolean mResumed;
	/** アイテムのイメージサイズ(px/int) */
	private int mImageWidth, mImageHeight;
	/** リストデータ追加実行時フラグ */
	private boolean mDataAdding = false;
	/** ページのカウント(現在ページ数,最大ページ数) */
	private int mPageCounts ,mMaxPage;
	/** 画面タイトル */
	private String mTitle = "";
	/** 検索フラグ(検索/フォルダ値) */
	private String mSearchFlag;
	/** 検索キー(フォルダID) */
	private String mSearchKey;
	/** 検索対象 */
	private int mSearchTarget;
	/** 検索ファイル名 */
	private String mSearchFileName;
	/** 起動時ヒントの表示フラグ */
	private boolean mShowStartupHint = true;
	/** 一覧の再読込・追加読込・読込終了のフラグ */
	private boolean mWantToReload, mWantMoreEntries, mNoMoreEntries;
	/** ルートのインデックス名 */
	protected String mRootKey;
	/** ルートのパス */
	private String mRootPath = "";
	/** データ取得の是非フラグ */
	private boolean mGetSucceeded = false;
	/** ファイル検索からの遷移かどうかのフラグ */
	protected boolean mFromFileSearch;
	/** サーバ上のグループID 個人用なら"0" */
	protected String mGroupId;
	/**
	 * Group name from the intent with "/" appended, or an empty string when the extra is absent.
	 */
	private String mPankzGroup;
	/** image load/再表示の非同期処理オブジェクト */
	private AsyncImageLoader<BaseItem> mImageLoader = new AsyncImageLoader<BaseItem>() {
		// Runs off the UI thread: the subclass result is unwrapped step by step (info object to
		// Bitmap, Bitmap to BitmapDrawable), and anything that does not end as a Drawable,
		// including null or any Result, yields the no-image placeholder.
		@Override
		protected Drawable getImageInBackground(final BaseItem item) {
			Object o = loadItemIcon(item);
			if (o instanceof Result) {
				final Result result = (Result) o;
				// Only a failed Result is reported, and errorHandle is posted to the UI thread
				// because this method runs in the background.
				if (result.getStatus() != 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils.errorHandle(BaseFileGrid.this, result, mImageLoader);
						}
					});
				}
			}

			// Each check tests the reassigned o, so the info types are unwrapped first and the
			// Bitmap check below still sees their output.
			if (o instanceof FileInfo) {
				o = ((FileInfo) o).getBitmap();
			}
			if (o instanceof PhotoInfo) {
				Bitmap b = ((PhotoInfo) o).getBitmap();
				o = b;
			}
			if (o instanceof MemoInfo) {
				Bitmap b = ((MemoInfo) o).getBitmap();
				o = b;
			}
			if (o instanceof MovieInfo) {
				Bitmap b = ((MovieInfo) o).getBitmap();
				o = b;
			}
			if (o instanceof Bitmap) {
				BitmapDrawable b = new BitmapDrawable((Bitmap) o);
				o = b;
			}

			return o instanceof Drawable ? (Drawable) o : getResources()
				.getDrawable(R.drawable.thumbnail_noimage);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Field resets and history setup come before initViews, since the adapter must exist when
		// initViews attaches it to the grid.
		mListener = null;
		mInfoIcom = true;
		mItems = new ArrayList<BaseItem>();
		mAdapter = new BaseItemListAdapter();
		mHistoryStack = new Stack<>();
		// Seeds the history with one level; onPostExecute fills in the top entry after each load.
		addHistory();

		initViews();

		mPageCounts = 1;
		mWantToReload = true;
		// Binds through the application context, matching the unbind in onDestroy;
		// onServiceConnected later calls startGetTask.
		getApplicationContext().bindService(
			new Intent(this, MyPocketService.class), BaseFileGrid.this,
			Context.BIND_AUTO_CREATE);

		Intent intent = getIntent();
		mSearchFlag = intent.getStringExtra("search_flag");
		mSearchKey = intent.getStringExtra("search_key");
		// Search target defaults to 1 when the extra is missing.
		mSearchTarget = intent.getIntExtra("search_target", 1);
		mSearchFileName = intent.getStringExtra("search_file_name");
		mFromFileSearch = intent.getBooleanExtra("file_search", false);
		mRootKey = intent.getStringExtra("root_key");

		mGroupId = getIntent().getStringExtra("sharegroup_id");
		if (mGroupId == null) {
			mGroupId = "0";
		}
		mPankzGroup = intent.getStringExtra("group_name");
		if (mPankzGroup == null) {
			mPankzGroup = "";
		} else {
			mPankzGroup += "/";
		}

		// Saved state is read after the intent extras, so a recreated activity keeps the search
		// that was active rather than the one it was launched with.
		if (savedInstanceState != null) {
			setCheckedItems(savedInstanceState.getIntArray(STATE_CHECKED_ITEMS));
			mSearchFlag = savedInstanceState.getString(STATE_SEARCH_FLAG);
			mSearchKey = savedInstanceState.getString(STATE_SEARCH_KEY);
			mSearchTarget = savedInstanceState.getInt(STATE_SERACH_TARGET);
			mSearchFileName = savedInstanceState
				.getString(STATE_SERACH_FILE_NAME);
			mShowStartupHint = savedInstanceState
				.getBoolean(STATE_SHOW_STARTUP_HINT);
		}

		this.getWindow()
			.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sizes the grid cells for THUMBNAIL_COLUMNS columns and gives the adapter the width and
	 * height as item layout parameters; getItemView applies them to every cell.
	 */
	private void onGridViewLayout() {
		sGridViewMetrics.compute(this, R.layout.photo_list, R.id.listview,
			THUMBNAIL_COLUMNS, false);
		sGridViewMetrics.apply(mListView);
		mImageWidth = sGridViewMetrics.mColumnWidth;
		mImageHeight = sGridViewMetrics.mRowHeight;
		((BaseItemListAdapter) mAdapter).setItemSize(mImageWidth, mImageHeight);
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		boolean isActionBar = setContentView(R.layout.file_grid,
			R.id.linearlayout_header);
		mListView = (OverGridView) findViewById(R.id.listview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			mListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(BaseFileGrid.this);
		mListView.setOnScrollListener(BaseFileGrid.this);
		mListView.setRecyclerListener(BaseFileGrid.this);
		mListView.setFocusableInTouchMode(false);
		mListView.setOnLayoutListener(new MyLayoutListener());
		mBusyIndicator = findViewById(R.id.progressbar_busy);
		mLoadingView = findViewById(R.id.progressbar_loading);
		mEmptyView = findViewById(R.id.scrollview_nofiles);
		// Shown only after a successful load that returned no items.
		mEmptyView.setVisibility((mGetSucceeded && !mHasItem) ? View.VISIBLE
			: View.GONE);
		mTitleView = (TextView) findViewById(R.id.textview_title);
		if (mTitle != null && mTitle.length() != 0) {
			setTitleText(mTitle);
		}
		mSearchTextView = (EditText) findViewById(R.id.edittext_search);

		// With an action bar the title and busy indicator are looked up again from it, replacing
		// the views found in the layout above.
		if (isActionBar) {
			mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
			mBusyIndicator = getUiComponentFromActionBar(R.id.progressbar_busy);
		} else {
			mTitleView = (TextView) findViewById(R.id.textview_title);
			mBusyIndicator = findViewById(R.id.progressbar_busy);
		}
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

		mSwipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_list);
		// Both swipe-refresh layouts start disabled; onRefresh does nothing here and is left for
		// subclasses.
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshList.setOnRefreshListener(this);
		mSwipeRefreshList.setColorScheme(R.color.color_swipe_refresh_1,
			R.color.color_swipe_refresh_2, R.color.color_swipe_refresh_3,
			R.color.color_swipe_refresh_4);

		mSwipeRefreshEmpty = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_nofiles);
		mSwipeRefreshEmpty.setEnabled(false);
		mSwipeRefreshEmpty.setOnRefreshListener(this);
		mSwipeRefreshEmpty.setColorScheme(R.color.color_swipe_refresh_1,
			R.color.color_swipe_refresh_2, R.color.color_swipe_refresh_3,
			R.color.color_swipe_refresh_4);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(BaseFileGrid.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// Reloads on every resume; startGetTask starts a task only if the service is already
		// bound, otherwise onServiceConnected starts it.
		reloadItems();
		if (mShowStartupHint && mStartupHint != 0) {
			CommonUtils.helpPopup(this, getString(mStartupHint));
			// Cleared after the first display and saved in onSaveInstanceState, so recreating the
			// activity does not show the hint again.
			mShowStartupHint = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// With mResumed false, startGetTask refuses to start a task until the next onResume.
		mResumed = false;
		stopGetTask();
		mImageLoader.cancelLoadImage();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray(STATE_CHECKED_ITEMS, getCheckedItemPositions());
		outState.putString(STATE_SEARCH_FLAG, mSearchFlag);
		outState.putString(STATE_SEARCH_KEY, mSearchKey);
		outState.putInt(STATE_SERACH_TARGET, mSearchTarget);
		outState.putString(STATE_SERACH_FILE_NAME, mSearchFileName);
		outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only the MyPocketService binding is handled; other components are ignored.
		if (name.getClassName().equals(MyPocketService.class.getName())) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
			startGetTask();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (name.getClassName().equals(MyPocketService.class.getName())) {
			stopGetTask();
			mService = null;
			// Items are dropped and a reload is flagged, so the next connection fetches from the
			// first page again.
			mItems.clear();
			mNoMoreEntries = true;
			mWantToReload = true;
			mAdapter.notifyDataSetChanged();
		}
	}

	/** OKボタンが押された時の動作 */
	protected void onOkButtonClick() {
		// Subclasses that offer an OK action must override this; calling the base version throws.
		throw new UnsupportedOperationException(
			"This method must be overridden by subclasses.");
	}

	/** キャンセルボタンが押された時の動作 */
	protected void onCancelButtonClick() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		BaseItem item = getItem(position);
		// Only items that show a check box toggle their check state; other clicks are left to
		// subclasses.
		if (item.showCheckBox) {
			toggleItemChecked(position);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
		// True when the last visible cell is the last item. mDataAdding is cleared at once so
		// repeated scroll events do not queue another page before onPostExecute sets it again.
		// Example: 250 entries give mMaxPage 3, so pages 2 and 3 can still be requested.
		if (totalItemCount > 0
			&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			if (mDataAdding && mPageCounts < mMaxPage) {
				mDataAdding = false;
				mWantMoreEntries = true;
				mPageCounts++;
				startGetTask();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
			&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// The top of the stack is the current level; with only one level, back falls through
			// to normal handling.
			int size = mHistoryStack.size();
			if (size > 1) {
				// Drops the current level, then pops the previous one to restore its search; a
				// fresh empty entry is pushed for the reload to fill.
				mHistoryStack.remove(size - 1);
				StackItem stackItem = mHistoryStack.pop();
				mSearchKey = stackItem.searchKey;
				mSearchTarget = stackItem.searchTarget;
				mSearchFileName = stackItem.searchFileName;
				setTitleText(stackItem.title);
				setSearchText(stackItem.searchFileName);
				addHistory();
				reloadItems(true);
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public void addHistory() {
		mHistoryStack.push(new StackItem());
	}

	public boolean isRootFolder() {
		// True when the search key equals the root key, or when there is no search key at all.
		return ((mRootKey != null && mRootKey.equals(getSearchKey())) || mSearchKey == null);
	}

	public void setRootFolder(String path) {
		mRootPath = path;
	}

	public void setInitTitleText(int resId) {
		mTitle = getString(resId);
		setTitleText(resId);
	}

	public void setInitTitleText(String title) {
		mTitle = title;
		setTitleText(title);
	}

	public void setTitleText(int resId) {
		mTitleView.setText(resId);
	}

	public void setTitleText(String title) {
		mTitleView.setText(title);
	}

	public void setEmptyText(String text) {
		((TextView) findViewById(R.id.textview_nofiles)).setText(text);
	}

	public void setSearchText(String searchStr) {
		mSearchTextView.setText(searchStr);
	}

	public void setSearchFlag(String flag) {
		// Reloads from the first page only when the value changes; a null current value always
		// takes the new one and reloads.
		if (mSearchFlag != null && !mSearchFlag.equals(flag)) {
			mSearchFlag = flag;
			reloadItems(true);
		} else if (mSearchFlag == null) {
			mSearchFlag = flag;
			reloadItems(true);
		}
	}

	public void setSearchKey(String searchKey) {
		if (mSearchKey != null && !mSearchKey.equals(searchKey)) {
			mSearchKey = searchKey;
			reloadItems(true);
		} else if (mSearchKey == null) {
			mSearchKey = searchKey;
			reloadItems(true);
		}
	}

	public void setSearchTarget(int searchTarget) {
		// Same change-only rule as setSearchFlag, compared as an int.
		if (mSearchTarget != searchTarget) {
			mSearchTarget = searchTarget;
			reloadItems(true);
		}
	}

	public void setSearchFileName(String searchFileName) {
		if (mSearchFileName != null && !mSearchFileName.equals(searchFileName)) {
			mSearchFileName = searchFileName;
			reloadItems(true);
		} else if (mSearchFileName == null) {
			mSearchFileName = searchFileName;
			reloadItems(true);
		}
	}

	public void setStartupHint(int resId) {
		mStartupHint = resId;
	}

	public MyPocketService getService() {
		return mService;
	}

	public BaseItem getItem(int position) {
		return mItems.get(position);
	}

	public int getRealPosition(int position) {
		// Counts only kind 0 items before position. Example: kinds 1,0,0,1,0 with position 4 give
		// 2, because indexes 1 and 2 are entry data.
		int realPos = 0;
		for (int i = 0; i < position; i++) {
			// 種別0(エントリデータ本体)のみ数える
			if (mItems.get(i).kind == 0) {
				realPos++;
			}
		}
		return realPos;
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
		return mItemChecked.get(position);
	}

	public void toggleItemChecked(int position) {
		setItemChecked(position, !isItemChecked(position));
	}

	public void checkItemSelected() {
	}

	public void setItemChecked(int position, boolean checked) {
		// Each change calls the subclass hook and redraws the grid.
		mItemChecked.set(position, checked);
		onItemCheckedChange();
		notifyDataSetChanged();
	}

	protected void clearChecked() {
		// Iterates a snapshot of the positions, so clearing bits inside the loop does not disturb
		// the walk.
		int[] checked = getCheckedItemPositions();
		for (int i : checked) {
			setItemChecked(i, false);
		}
	}

	public int getCheckedItemCount() {
		return mItemChecked.cardinality();
	}

	public int[] getCheckedItemPositions() {
		// Positions come out in ascending order; the array length equals the number of set bits.
		int[] result = new int[mItemChecked.cardinality()];
		int i = 0;
		for (int j = mItemChecked.nextSetBit(0); j >= 0; j = mItemChecked
			.nextSetBit(j + 1)) {
			result[i] = j;
			i++;
		}
		return result;
	}

	public BaseItem[] getCheckedItems() {
		int[] checked = getCheckedItemPositions();
		int n = checked.length;
		// Requires at least one checked item. The array's element type is the runtime class of the
		// first checked item, so callers can cast the result to an array of that class.
		Class<?> clazz = getItem(checked[0]).getClass();
		BaseItem[] result = (BaseItem[]) Array.newInstance(clazz, n);
		for (int i = 0; i < n; i++) {
			result[i] = getItem(checked[i]);
		}
		return result;
	}

	public void setCheckedItems(int[] positions) {
		// A null array just clears every check.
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
	}

	/** 一覧データを再読込する */
	public void reloadItems(boolean initialLoad) {
		// Starting over resets paging to the first page and drops items and checks, so positions
		// from the old list are not kept.
		if (initialLoad) {
			mPageCounts = 1;
			mItemChecked.clear();
			mItems.clear();
			onItemCheckedChange();
		}
		reloadItems();
	}

	/** 一覧データを再読込する */
	public void reloadItems() {
		// The reload flag makes startGetTask start a task even when mNoMoreEntries is set; any
		// running task is cancelled first so only one runs.
		mWantToReload = true;
		mImageLoader.cancelLoadImage();
		stopGetTask();
		startGetTask();
	}

	public void notifyDataSetChanged() {
		mAdapter.notifyDataSetChanged();
	}

	private void startGetTask() {
		// Starts when the first page or a further page is wanted and entries remain, or when a
		// reload is flagged; and also only when no task is running, the activity is resumed and
		// the service is bound.
		if ((((mPageCounts <= 1 || mWantMoreEntries) && !mNoMoreEntries) || mWantToReload)
			&& mGetTask == null
			&& mResumed
			&& mService != null) {
			mGetTask = new GetEntryListTask();
			mGetTask.execute();
		}
	}

	private void stopGetTask() {
		if (mGetTask != null) {
			// Clears mGetTask right after cancel, so the cancelled task's later onPostExecute sees
			// it is stale and leaves the current state alone.
			mGetTask.cancel(true);
			mGetTask = null;
		}
	}

	protected View getItemView(int position, View convertView, ViewGroup parent) {
		BaseItem item = getItem(position);
		BaseItemView view;
		// Reuses a recycled cell when it is a BaseItemView; otherwise builds one and inflates its
		// layout.
		if (convertView instanceof BaseItemView) {
			view = (BaseItemView) convertView;
		} else {
			view = new BaseItemView(this);
			view.initViews(getLayoutInflater());
		}
		setupItemView(position, item, view);
		view.setLayoutParams(mLayoutParams);
		return view;
	}

	/**
	 * インフォメーションアイコンクリック時のリスナーを設定する
	 * 
	 * @param l
	 *            リスナー
	 */
	public void setInfoIconListener(onItemInfoClickListener l) {
		mListener = l;
	}

	protected void setupItemView(int position, BaseItem item, BaseItemView view) {
		// 左上・右下テキストの表示
		view.tagNameTextView.setText(item.upperLeftText);
		view.itemCountTextView.setText(item.lowerRightText);
		// The count text is hidden for items with allFlag set.
		view.itemCountTextView.setVisibility(item.allFlag ? View.GONE
			: View.VISIBLE);

		// 非同期イメージロード
		mImageLoader.asyncLoadImage(view.iconView, item, -position);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// A recycled cell's pending load is cancelled and its image cleared, so it does not show
		// an old thumbnail when reused.
		if (view instanceof BaseItemView) {
			BaseItemView v = (BaseItemView) view;
			mImageLoader.cancelLoadImage(v.iconView);
			v.iconView.setImageDrawable(null);
		}
	}

	protected void onDataChanged() {
	}

	/**
	 * インフォメーションのアイコンの表示を行う
	 * 
	 * @param info
	 *            true:表示 false:非表示
	 */
	public void setInfoIcomDisp(Boolean info) {
		mInfoIcom = info;
	}

	@Override
	public void onRefresh(){}
	@Override
	public void onFinish(){}

	/** リストデータ取得を行う */
	protected abstract EntryList getEntryList(String searchFlag,
			String searchKey, int searchTag, int pageCount, int pageCountMax,
			String searchFileName);

	/** リスト <-> データ変換を行う */
	protected abstract List<BaseItem> createItemList(EntryList result);

	/** リストアイテムのイメージを取得する */
	protected abstract Object loadItemIcon(BaseItem item);

	/** インフォメーションアイコンクリック時のリスナー */
	public interface onItemInfoClickListener {
		/**
		 * インフォメーションアイコンが押された時のアクションを行う
		 * 
		 * @param position
		 *            iconを押したアイテムのポジション
		 */
		public void onItemInfoClick(int position);
	}

	/**
	 * Grid cell; initViews must be called before the view fields are used, and inflateLayout can
	 * be overridden to use another layout with the same view ids.
	 */
	public static class BaseItemView extends FrameLayout {
		/** サムネイル要素. */
		public ImageView iconView;
		/** タグ名テキスト要素. */
		public TextView tagNameTextView;
		/** アイテム数テキスト要素. */
		public TextView itemCountTextView;
		/** ローディング要素 */
		public View iconLoadingView;

		public BaseItemView(Context context) {
			super(context);
		}

		protected void initViews(LayoutInflater inflater) {
			inflateLayout(inflater);
			iconView = (ImageView) findViewById(R.id.thumbnail_image);
			tagNameTextView = (TextView) findViewById(R.id.textview_tag_name);
			itemCountTextView = (TextView) findViewById(R.id.textview_item_count);
		}

		protected void inflateLayout(LayoutInflater inflater) {
			inflater.inflate(R.layout.tag_thumbnail_cell, this);
		}
	}

	protected class BaseItemListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Besides returning the size, it clears check bits beyond the list end. Example: 3
			// items with bit 5 set give length 6, so bits 3 to 5 are cleared.
			int itemSize = mItems.size();
			int clearSize = mItemChecked.length();
			if (itemSize < clearSize) {
				mItemChecked.clear(itemSize, clearSize);
			}
			return itemSize;
		}

		@Override
		public BaseItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Items marked disabled cannot be clicked.
			return !mItems.get(position).disabled;
		}

		public void setItemSize(int width, int height) {
			// Stays null until the first grid layout calls onGridViewLayout.
			mLayoutParams = new AbsListView.LayoutParams(width, height);
		}
	}

	private class GetEntryListTask extends
			AsyncTask<Void, Void, List<EntryList>> {
		private int mStartPage;
		private int mEndPage;

		@Override
		protected void onPreExecute() {
			// A further-page load fetches only mPageCounts. A reload starts from 1 and refetches
			// every page up to the current one, for example pages 1 to 3 when three were loaded.
			mStartPage = mEndPage = mPageCounts;
			if (mWantToReload || mStartPage <= 1) {
				mNoMoreEntries = false;
				mStartPage = 1;
				mAdapter.notifyDataSetChanged();
				mLoadingView.setVisibility(View.VISIBLE);
			}
			mBusyIndicator.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
		}

		@Override
		protected List<EntryList> doInBackground(Void... arg0) {
			List<EntryList> resultList = new ArrayList<EntryList>();
			EntryList result;
			// Stops at the first null or failed page, but still adds it so onPostExecute can
			// report the failure.
			for (int i = mStartPage; i <= mEndPage; i++) {
				result = getEntryList(mSearchFlag, mSearchKey, mSearchTarget, i,
					SHOW_LIMIT, mSearchFileName);
				resultList.add(result);
				if (result == null
					|| result.getStatus() != 1) {
					break;
				}
			}
			return resultList;
		}

		@Override
		protected void onCancelled() {
			// Cancellation goes through the same path with a null list, so the indicators are
			// hidden if no newer task is running.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(List<EntryList> resultList) {
			// Indicators are hidden when this task is current, or when no task replaced a
			// cancelled one; a stale task whose successor is running leaves them visible.
			if (mGetTask == this || mGetTask == null) {
				mBusyIndicator.setVisibility(View.INVISIBLE);
				mLoadingView.setVisibility(View.INVISIBLE);
				onFinish();
			}

			if (mGetTask != this) {
				return;
			}

			mGetTask = null;

			if (resultList == null || isCancelled()) {
				return;
			}

			// A reload or a first-page load replaces the list; a further page is appended to the
			// existing items.
			if (mWantToReload || mStartPage <= 1) {
				synchronized (mItems) {
					mItems.clear();
				}
			}

			mWantToReload = false;
			mWantMoreEntries = false;

			int thisPage = 1;
			for (EntryList result : resultList) {
				if (result == null) {
					mNoMoreEntries = true;
					mGetSucceeded = false;
					break;
				}
				if (result.getStatus() != 1) {
					CommonUtils.errorHandle(BaseFileGrid.this, result, false);
					mNoMoreEntries = true;
					mGetSucceeded = false;
					break;
				}

				mGetSucceeded = true;
				mItems.addAll(createItemList(result));
				// Page count is the ceiling of total entries over SHOW_LIMIT: 250 entries give
				// (250 + 99) / 100 = 3.
				mMaxPage = (result.getCount() + SHOW_LIMIT - 1) / SHOW_LIMIT;
				if (thisPage == mMaxPage) {
					mNoMoreEntries = true;
					break;
				}
				thisPage++;
			}
			// Allows onScroll to request the next page again.
			mDataAdding = true;
			mAdapter.notifyDataSetChanged();
			if (mAdapter.isEmpty()) {
				if (mGetSucceeded) {
					mEmptyView.setVisibility(View.VISIBLE);
				}
				mHasItem = false;
			} else {
				mHasItem = true;
			}

			// Stores the search that produced this list in the current history level, so back
			// navigation can restore it.
			StackItem stackItem = mHistoryStack.lastElement();
			stackItem.searchKey = mSearchKey;
			stackItem.searchTarget = mSearchTarget;
			stackItem.searchFileName = mSearchFileName;

			String title = "";
			if (mGetSucceeded && !isRootFolder()) {
				title = resultList.get(0).getTitle();
				if (title.equals("")) {
					File dir = resultList.get(0).getLocalPath();
					if (dir != null
						&& !dir.getAbsolutePath().equals(mRootPath)) {
						// Uses the last path segment as the title. Example: "/a/b" splits into "",
						// "a", "b" (length 3), giving "b"; "/a" gives length 2, so the fallback
						// title is used.
						String[] array = dir.getAbsolutePath().split("/");
						if (array.length > 2) {
							title = array[array.length - 1];
						}
					}
				}
			}
			if (title.equals("")) {
				title = mTitle;
			}
			stackItem.title = title;

			onDataChanged();
		}
	}

	private class MyLayoutListener implements OverGridView.OnLayoutListener {
		@Override
		public void onLayout(OverGridView view, boolean changed, int l, int t,
			int r, int b) {
			if (changed) {
				onGridViewLayout();
				// Posts a second refresh to run after the current layout pass, since the cell size
				// has just changed.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	/**
	 * One level of folder or search navigation: the search parameters and the title shown for that
	 * level.
	 */
	private class StackItem {
		String searchKey;
		int searchTarget;
		String searchFileName;
		String title;
	}

	Handler mHandler = new Handler();
	private int mStartupHint;

	public static class BaseItem {
		public String lowerLeftText, centerLeftText, upperLeftText;
		public String upperRightText, lowerRightText, centerRightText;
		public String fileId;
		public String folderId;
		public boolean showCheckBox;
		public boolean showDirectoryMark;
		public boolean disabled;
		public boolean allFlag = false;
		/** リストの表示要素種別(0:エントリデータ本体) */
		public int kind;
	}
}
