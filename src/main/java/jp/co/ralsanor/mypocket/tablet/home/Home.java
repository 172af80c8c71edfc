/*
 * Shows a grid of photo thumbnails for the user's favorite tag, fetched page by page from a bound
 * MyPocketService. onCreate binds the service, and onServiceConnected starts a GetEntryListTask.
 * That task resolves the favorite tag id, fetches pages, turns them into FileItems in mItems, and
 * pads the grid with placeholder cells. Scrolling to the last cell asks for the next page. The
 * adapter draws each cell through an AsyncImageLoader that fetches thumbnails. A load can start
 * only when the activity is resumed, the service is bound, no task is running, and the
 * mWantToReload, mWantMoreEntries and mNoMoreEntries flags allow it. The screen also handles a
 * shared-photo URI passed in the intent and a one-time backup prompt for each user.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.GridViewEX;
import jp.co.ralsanor.mypocket.tablet.common.ImageGridMetrics;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.list.FileListTabMenu;
import jp.co.ralsanor.mypocket.tablet.list.MovieTabMenu;
import jp.co.ralsanor.mypocket.tablet.list.PhotoTabMenu;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.settings.SettingMenu;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMail;

public class Home extends RootActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
		AbsListView.RecyclerListener {

	/**
	 * Data for one grid cell; disabled starts true, so a cell cannot be clicked unless
	 * createFileItem clears it.
	 */
	public static class BaseItem {
		public String fileId;
		public String folderId;
		public Date modified;
		public int kind;
		public String upperLeftText;
		public String upperRightText;
		public String centerLeftText;
		public String centerRightText;
		public String lowerLeftText;
		public String lowerRightText;
		public boolean showDirectoryMark;
		public boolean showCheckBox;
		public boolean disabled = true; // リストアイテムの選択可否
	}

	/**
	 * Cell view whose layout is inflated into itself; initViews must run before the view fields
	 * are used, and getItemView does this for every new view.
	 */
	public static class BaseItemView extends FrameLayout {
		public ImageView iconView;
		public View iconLoadingView;
		public TextView upperLeftTextView;
		public TextView upperRightTextView;
		public TextView centerLeftTextView;
		public TextView centerRightTextView;
		public TextView lowerLeftTextView;
		public TextView lowerRightTextView;
		public View directoryMarkView;
		public ImageView checkBoxView;
		public ImageView iconSharePublic;

		public BaseItemView(Context context) {
			super(context);
		}

		public void initViews(LayoutInflater inflater) {
			inflateLayout(inflater);

			iconView = (ImageView) this.findViewById(R.id.thumbnail_image);
			checkBoxView = (ImageView) this.findViewById(R.id.thumbnail_checkmark);

			iconView.setTag(iconLoadingView);
			iconSharePublic = (ImageView) this
					.findViewById(R.id.thumbnail_share_public);
		}

		private void inflateLayout(LayoutInflater inflater) {
			inflater.inflate(R.layout.thumbnail_imagecell, this);
		}
	}

	/**
	 * Concrete item stored in mItems. Its kind and modified fields hide the BaseItem fields of the
	 * same names, so they must be read through a FileItem reference, as loadItemIcon does after
	 * its cast.
	 */
	static class FileItem extends BaseItem {
		int kind = 0;
		String fileName;
		File localPath;
		Date modified;
		String scheme;
		/**
		 * Marks the parent-folder entry; removeDummyItems stops at it, so it survives when dummy
		 * cells are trimmed.
		 */
		boolean goParentFlag = false;
		String currentFolderId;

		/**
		 * Absolute index across all pages, sent to the preview as file_index.
		 */
		int position;
	}

	/**
	 * Adapter over mItems; areAllItemsEnabled returns false, so the grid asks isEnabled for each
	 * position.
	 */
	private class BaseItemListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			final int size = mItems.size();
			return size;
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
		public View getView(int position, View view, ViewGroup parent) {
			return getItemView(position, view, parent);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Dummy and parent-folder cells keep disabled set to true, so only real photos reach
			// onItemClick.
			return !mItems.get(position).disabled;
		}

		public void setItemSize(int width, int height) {
			// One set of layout params is shared by every cell; it stays null until
			// onGridViewLayout has run.
			mLayoutParams = new AbsListView.LayoutParams(width, height);
		}

	}

	private class MyLayoutListener implements GridViewEX.OnLayoutListener {

		@Override
		public void onLayout(GridViewEX view, boolean changed, int l, int t,
				int r, int b) {
			// On a size change the grid metrics are recomputed, and the refresh is posted so it
			// runs after the current layout pass rather than inside it.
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

	/**
	 * Fetches the pages from mStartPage to mEndPage and merges them into mItems on the UI thread.
	 */
	private class GetEntryListTask extends
			AsyncTask<Void, Void, List<EntryList>> {

		private int mStartPage;
		private int mEndPage;

		@Override
		protected void onPreExecute() {
			// Both bounds start at mPageCounts, so a normal call fetches one page. On a reload the
			// start is reset to 1, so every page already shown is fetched again; for example,
			// mPageCounts 3 fetches pages 1, 2 and 3.
			mStartPage = mPageCounts;
			mEndPage = mPageCounts;

			// ロード時のみ呼ばれる
			if (mWantToReload || mStartPage <= 1) {
				mNoMoreEntries = false;
				mStartPage = 1;
				mAdapter.notifyDataSetChanged();
				mLoadingView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected List<EntryList> doInBackground(Void... arg0) {
			// Resolving the tag may call the service and even create a tag; a null key makes the
			// task return null, which onPostExecute ignores.
			mSearchKey = getFavoriteTagId();
			if (mSearchKey == null)
				return null;

			List<EntryList> arrayList = new ArrayList<EntryList>();
			for (int page = mStartPage; page <= mEndPage; page++) {
				EntryList list = getEntryList(mSearchFlag, mSearchKey,
						mSearchTarget, page, SHOW_LIMIT, mSearchFileName);
				arrayList.add(list);
				// A failed page is still added to the result, so onPostExecute can report its
				// error; fetching stops there.
				if (list == null || list.getStatus() != 1)
					break;
			}
			return arrayList;
		}

		@Override
		protected void onCancelled() {
			// Cancellation takes the normal post path with null, so the loading indicator is
			// handled in one place.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(List<EntryList> entryLists) {
			// stopGetTask clears mGetTask before the cancelled callback arrives, so a null field
			// means no newer task is running and the spinner can be hidden; if a newer task has
			// replaced this one, its spinner stays visible.
			if (mGetTask == this || mGetTask == null) {
				mLoadingView.setVisibility(View.INVISIBLE);
			}
			// Only the current task commits results; output from a task that has been replaced is
			// dropped.
			if (mGetTask == this) {
				mGetTask = null;
				if (entryLists == null || isCancelled())
					return;

				// A reload replaces the whole list; a page append first strips the trailing
				// placeholder cells.
				if (mWantToReload || mStartPage <= 1) {
					synchronized (mItems) {
						mItems.clear();
					}
				} else {
					removeDummyItems();
				}
				mWantToReload = false;
				mWantMoreEntries = false;
				{
					int page = 1;
					for (EntryList entryList : entryLists) {
						if (entryList == null) {
							mNoMoreEntries = true;
							break;
						}
						int status = entryList.getStatus();
						if (status != 1) {
							CommonUtils.errorHandle(Home.this, entryList, false);
							mNoMoreEntries = true;
							break;
						}
						mItems.addAll(createItemList(entryList));
						// 総件数から最大ページ数を算出
						mMaxPage = (entryList.getCount() + SHOW_LIMIT - 1)
								/ SHOW_LIMIT;
						if (page == mMaxPage) {
							mNoMoreEntries = true;
							break;
						}
						page++;
					}
				}
				// Arms onScroll to ask for one more page; onScroll clears the flag again, so each
				// load triggers at most one further request.
				mDataAdding = true;
				mAdapter.notifyDataSetChanged();
				// A page can add no items because createItemList filters entries, so if the grid
				// is still empty and more pages exist, the next page is fetched at once.
				if (mEndPage < mMaxPage && mAdapter.isEmpty()) {
					mDataAdding = false;
					mWantMoreEntries = true;
					mPageCounts++;
					startGetTask();
				} else {
					// ダミーアイコンを追加
					for (int i = mItems.size(); i < THUMBNAIL_COLUMNS * 3; i++) {
						FileItem dummyItem = new FileItem();
						if (i + 1 == THUMBNAIL_COLUMNS * 3) {
							dummyItem.kind = Home.KIND_DUMMY2;
						} else {
							dummyItem.kind = Home.KIND_DUMMY;
						}
						mItems.add(dummyItem);
					}
				}
			}

		}
	}

	/**
	 * Column count used both for the grid metrics and for the placeholder padding.
	 */
	private static final int THUMBNAIL_COLUMNS = 4;
	/**
	 * Page size sent to the service, used in the page-count and position arithmetic, and passed to
	 * the preview.
	 */
	private static final int SHOW_LIMIT = 100;
	/**
	 * Item kinds that loadItemIcon uses to choose placeholder art or a real thumbnail.
	 */
	private static final int KIND_NOMAL = 0;
	private static final int KIND_DUMMY = 1;
	private static final int KIND_DUMMY2 = 2;
	private static ImageGridMetrics sGridViewMetrics = new ImageGridMetrics();

	private MyPocketService mService;
	private boolean mBound;
	private GetEntryListTask mGetTask;
	/**
	 * Set when the last page has been seen or a fetch failed; it blocks further page requests
	 * until a reload.
	 */
	private boolean mNoMoreEntries;
	private boolean mWantToReload;
	private boolean mWantMoreEntries;
	private boolean mResumed;
	private GridViewEX mListView;
	private AbsListView.LayoutParams mLayoutParams;
	private BaseAdapter mAdapter;
	private ArrayList<BaseItem> mItems;
	private View mLoadingView;
	private boolean mPrepareSync = false;
	private String mUrlData;
	private int mImageWidth;
	private int mImageHeight;
	private int mMaxPage;
	/**
	 * Highest page requested so far; onScroll raises it, and a reload fetches pages 1 up to it.
	 */
	private int mPageCounts;
	/**
	 * True after a load finishes, until onScroll uses it to request the next page.
	 */
	private boolean mDataAdding = false;
	private String mSearchFlag = "3";
	private String mSearchKey = "";
	private int mSearchTarget = 1;
	private String mSearchFileName = "search_file_name";
	/**
	 * Total entry count from the last successful fetch, passed to the preview.
	 */
	private int count = 0;
	private SharePhotoMail.SharedTask mSharedTask;
	private CommonDialog.ProgressWindow mProgress;

	/**
	 * Losing the service cancels loading, empties the grid and marks a reload. Connecting starts
	 * loading and, when a shared URI was received, starts the share task with the progress window
	 * made in onCreate.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			stopGetTask();
			mService = null;
			mItems.clear();
			mNoMoreEntries = true;
			mWantToReload = true;
			mAdapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
			// Does nothing before onResume because mResumed is still false; onResume then calls
			// reloadItems to start the load.
			startGetTask();
			// 共有URIを受け取っている場合は共有処理を開始
			if (mUrlData != null) {
				Uri uri = Uri.parse(mUrlData);
				mSharedTask = new SharePhotoMail.SharedTask(Home.this,
						mService, uri, mProgress);
				mSharedTask.execute();
			}
		}
	};

	Handler mHandler = new Handler();

	/**
	 * Turns whatever loadItemIcon returns into a Drawable. A Result with a status other than 1 is
	 * reported on the UI thread. FileInfo, PhotoInfo, MemoInfo and MovieInfo are unwrapped to
	 * their bitmaps, a Bitmap is wrapped, and anything else yields null.
	 */
	private AsyncImageLoader<BaseItem> mImageLoader = new AsyncImageLoader<BaseItem>() {

		@Override
		protected Drawable getImageInBackground(BaseItem item) {
			Object result = loadItemIcon(item);
			if (result instanceof Result) {
				final Result r = (Result) result;
				if (r.getStatus() != 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils.errorHandle(Home.this, r, mImageLoader);
						}
					});
				}
			}

			if (result instanceof FileInfo) {
				result = ((FileInfo) result).getBitmap();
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
				result = new BitmapDrawable((Bitmap) result);
			}
			if (result instanceof Drawable) {
				return (Drawable) result;
			}
			return null;
		}
	};

	private static final int SURFACE_ID = R.id.framelayout_header;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home, SURFACE_ID);
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(
				View.VISIBLE);

		// A share URI in the intent shows a cancelable progress window at once; cancelling it
		// stops the share task.
		if (getIntent() != null) {
			mUrlData = getIntent().getStringExtra("share_photo_mail_uri");
			if (mUrlData != null) {
				mProgress = new CommonDialog.ProgressWindow(this);
				mProgress.setCancelable(true);
				mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (mSharedTask != null) {
							mSharedTask.cancel(true);
							mSharedTask = null;
						}
					}
				});
				mProgress.show();
			}
		}

		// Runs once for each user: while backup_settings is false, it sends the settings action
		// log off the UI thread, shows the backup prompt, and then stores true.
		if (CommonUtils.getUserId() != null) {

			SharedPreferences sp = CommonUtils.getSharedPreferences(this,
					CommonUtils.getUserId());
			Boolean init = sp.getBoolean("backup_settings", false);
			if (init == false) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						SharedPreferences sp = CommonUtils.getSharedPreferences(
								Home.this, CommonUtils.getUserId());
						ActionLogManager.getInstance()
								.sendSettingActionLog(sp);
					}
				}).start();

				startUploadAutoDig();

				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("backup_settings", true);
				editor.commit();
			}
		} else {
			DebugUtil.LOG.d("HOME", "userId is null");
		}

		ImageButton imagebutton = (ImageButton) findViewById(R.id.button_setting);
		imagebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// 遷移先の指定
				intent.setClass(Home.this, SettingMenu.class);
				// 初回ログインの初期設定指示を引き継ぐ（一度だけ）
				intent.putExtra("init_settings", getIntent().getBooleanExtra("init_settings", false));
				getIntent().removeExtra("init_settings");
				// 画面遷移の実行
				startActivity(intent);

			}
		});

		// The list and adapter must exist before initViews attaches the adapter to the grid.
		mItems = new ArrayList<BaseItem>();
		mAdapter = new BaseItemListAdapter();
		initViews();

		// Page 1 with a reload request, so the first load after the service connects fetches from
		// the start.
		mPageCounts = 1;
		mWantToReload = true;
		Intent i = new Intent(this, MyPocketService.class);
		// mBound records whether binding succeeded, so onDestroy unbinds only in that case.
		mBound = bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		setLayout();
		reloadItems();
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			mBound = false;
			unbindService(mServiceConnection);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		// On a non-OK result the progress window is dismissed. On OK with a pending share task,
		// the share photo list opens when getIsGroupIdExist is false, otherwise the disk step
		// continues. This path returns without calling super.
		case 100: {

			if (resultCode != RESULT_OK) {
				mProgress.dismiss();
				break;
			}

			if (mSharedTask != null) {
				if (!mSharedTask.getIsGroupIdExist()) {
					mProgress.dismiss();
					SharePhotoMail.startSharePhotoList(this,
							mSharedTask.getSharedMId());
				} else {
					mSharedTask.startDiskProcess();
				}
				mSharedTask = null;
				return;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** ボタンのクリック処理指定 **/
	@SuppressLint("NewApi")
	private void setLayout() {

		View layout = findViewById(R.id.button_home_file);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home.this, FileListTabMenu.class);
				startActivity(intent);
			}
		});

		layout = findViewById(R.id.button_home_photo);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home.this, PhotoTabMenu.class);
				startActivity(intent);
			}
		});

		layout = findViewById(R.id.button_home_movie);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Home.this, MovieTabMenu.class);
				startActivity(intent);
			}
		});
	}

	// 自動バックアップ
	private void startUploadAutoDig() {
		int str_id;

		// The prompt text depends on the two MyPocketUtils checks. Both answers start the backup,
		// but only a positive answer also turns on upload_auto.
		if (checkPacketPhotoExist() || checkPacketMovieExist()) {
			str_id = R.string.D30;
		} else {
			str_id = R.string.backup_08;
		}

		CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow(
				this, getString(str_id));
		confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean result) {

				if (result == false) {
					backupStart();
				} else {
					backupStart();
					put_upload_auto_Value(true);
				}
			}
		});
		confirm.show();
	}

	// ポケットフォトの存在チェック
	private boolean checkPacketPhotoExist() {

		return MyPocketUtils.checkPocketPhoto(getPackageManager());
	}

	// ポケットムービーの存在チェック
	private boolean checkPacketMovieExist() {
		return MyPocketUtils.checkPocketMovie(getPackageManager());
	}

	private void put_upload_auto_Value(boolean b) {

		// commit writes synchronously, so the logging thread started next reads the new value.
		SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("upload_auto", b);
		editor.commit();

		new Thread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences sp = CommonUtils
						.getSharedPreferences(Home.this,
								CommonUtils.getUserId());
				ActionLogManager.getInstance().sendSettingActionLog(sp);
			}
		}).start();
	}

	private void backupStart() {
		SharedPreferences sp = CommonUtils.getSharedPreferences(this,
				CommonUtils.getUserId());
		Boolean FileBackup = sp.getBoolean("backup_setting_file", false);
		Boolean AddBackup = sp.getBoolean("backup_setting_address", false);

		// The check and set of mPrepareSync are synchronized, so startSync runs at most once for
		// each activity instance, and only when file or address backup is on and the service is
		// bound.
		if ((AddBackup || FileBackup) && mService != null) {
			synchronized (this) {
				if (mPrepareSync) {
					return;
				}
				mPrepareSync = true;
			}
			jp.co.ralsanor.mypocket.addressbook.common.CommonDialog.startSync(
					mService, 8195);
		}
	}

	/**
	 * Computes cell sizes for a four-column grid from the home layout, applies them to the grid,
	 * and stores the cell size that getItemView uses.
	 */
	private void onGridViewLayout() {
		// sGridViewMetricsはstaticなのでgcでは解放されない。
		sGridViewMetrics.compute(this, R.layout.home, R.id.listview,
				THUMBNAIL_COLUMNS, false);

		sGridViewMetrics.apply(mListView);
		// アイテムビューのサイズを作成
		mImageWidth = sGridViewMetrics.mColumnWidth;
		mImageHeight = sGridViewMetrics.mRowHeight;
		((BaseItemListAdapter) mAdapter).setItemSize(mImageWidth, mImageHeight);
		mAdapter.notifyDataSetChanged();
	}

	@SuppressLint("NewApi")
	private void initViews() {
		mListView = (GridViewEX) findViewById(R.id.listview);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		// The recycler listener lets onMovedToScrapHeap cancel thumbnail loads for cells that
		// scroll away.
		mListView.setRecyclerListener(this);
		mListView.setFocusableInTouchMode(false);
		// レイアウト変更時にグリッドのサイズを再計算する
		mListView.setOnLayoutListener(new MyLayoutListener());
		mLoadingView = findViewById(R.id.progressbar_loading);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing mResumed blocks startGetTask until the next onResume, which reloads.
		mResumed = false;
		stopGetTask();
		mImageLoader.cancelLoadImage();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		// Only enabled cells can be clicked, and those are always created by createFileItem, so
		// the cast holds.
		FileItem fileItem = (FileItem) getItem(position);

		Intent intent = new Intent(this, PhotoPreview.class);
		intent.putExtra("count", count);
		intent.putExtra("limit", SHOW_LIMIT);
		intent.putExtra("preview_multiple", true);
		intent.putExtra("file_index", fileItem.position);
		intent.putExtra("search_flag", getSearchFlag());
		intent.putExtra("search_key", getSearchKey());
		intent.putExtra("is_photo_album", true);

		try {
			final String fileId = fileItem.fileId;

			// An item without a file id opens nothing.
			if (fileId == null)
				return;

			intent.putExtra("file_id", fileId);

		} catch (Exception e) {
			DebugUtil.printStackTrace(e);
			return;
		}
		DebugUtil.LOG.d("DD", "getSearchFlag()=" + getSearchFlag());
		startActivity(intent);

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Requests the next page when the last cell is visible, the previous load has finished and
		// more pages remain; for example, mPageCounts 1 with mMaxPage 3 fetches page 2.
		if (totalItemCount > 0
				&& view.getLastVisiblePosition() >= totalItemCount - 1
				&& mDataAdding == true && mPageCounts < mMaxPage) {
			mDataAdding = false;
			mWantMoreEntries = true;
			mPageCounts++;
			startGetTask();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView v, int s) {
		// unused
	}

	public MyPocketService getService() {
		return mService;
	}

	public BaseItem getItem(int position) {
		return mItems.get(position);
	}

	public String getSearchFlag() {
		return mSearchFlag;
	}

	public String getSearchKey() {
		return mSearchKey;
	}

	/**
	 * The running task is cancelled first because startGetTask refuses to start while mGetTask is
	 * set.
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
		// A reload is always allowed; otherwise only the first page or a requested further page
		// can start, and only while entries remain. In every case no task may be running, the
		// activity must be resumed and the service must be bound.
		if (((mPageCounts <= 1 || mWantMoreEntries) && !mNoMoreEntries || mWantToReload)
				&& mGetTask == null && mResumed && mService != null) {
			mGetTask = new GetEntryListTask();
			mGetTask.execute();
		}
	}

	private void removeDummyItems() {
		// Walks back from the end, removing disabled cells until it reaches a real photo or the
		// parent-folder entry.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			FileItem item = (FileItem) mItems.get(i);
			if (!item.disabled || item.goParentFlag)
				break;
			mItems.remove(i);
		}
	}

	private void stopGetTask() {
		if (mGetTask != null) {
			mGetTask.cancel(true);
			mGetTask = null;
		}
	}

	private View getItemView(int position, View convertView, ViewGroup parent) {
		BaseItem item = getItem(position);
		BaseItemView itemView;
		// Reuses a recycled cell when it is a BaseItemView; otherwise it builds and initializes a
		// new one.
		if (convertView instanceof BaseItemView) {
			itemView = (BaseItemView) convertView;
		} else {
			itemView = new BaseItemView(this);
			itemView.initViews(getLayoutInflater());
		}
		setupItemView(position, item, itemView);
		itemView.setLayoutParams(mLayoutParams);
		return itemView;
	}

	private void setupItemView(int position, BaseItem item, BaseItemView itemView) {
		// Hides the checkmark and asks the loader to fetch the thumbnail into this cell's icon.
		itemView.checkBoxView.setVisibility(View.GONE);
		mImageLoader.asyncLoadImage(itemView.iconView, item, -position);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		if (view instanceof BaseItemView) {
			final BaseItemView itemView = (BaseItemView) view;
			// ロード待ちのリクエストをキャンセル
			mImageLoader.cancelLoadImage(itemView.iconView);
			// 既にロード済のアイコンがあればクリア
			itemView.iconView.setImageDrawable(null);
		}
	}

	private EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int showLimit, String fileName) {

		// Called from doInBackground; it needs a bound service and records the total count only
		// when the status is 1.
		EntryList entryList = getService().getPhotoManager().getPhotoList(
				searchFlag, searchKey, pageNo, showLimit);

		if (entryList.getStatus() == 1) {
			count = entryList.getCount();
		}
		return entryList;
	}

	private List<BaseItem> createItemList(final EntryList entryList) {
		final ArrayList<BaseItem> result = new ArrayList<BaseItem>();

		// 1ページ目なら上の階層に戻るリスト項目を追加
		if (entryList.getPageNo() == 1) {
			final String parentFolderId = entryList.getParentFolderId();
			if (parentFolderId != null && parentFolderId.length() > 0) {
				result.add(createParentDirectoryItem(parentFolderId));
			}
		}

		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry entry = entryList.getEntryList().get(i);

			if (MyPocketUtils.isPhotoFromMyPocket(entry.getFileName())) {

				FileItem fileItem = createFileItem(entry,
						entryList.getCurrentFolderId());
				// The index counts every entry on the page, including ones the filter skips, so
				// positions can have gaps; for example, page 2 with i = 5 gives 105.
				fileItem.position = (entryList.getPageNo() - 1) * SHOW_LIMIT + i;
				result.add(fileItem);
			}
		}
		return result;
	}

	private Object loadItemIcon(BaseItem baseItem) {

		final FileItem item = (FileItem) baseItem;
		// Placeholder kinds, including the parent-folder cell, decode bundled images; every other
		// kind asks the file manager for a thumbnail by file id and modified date.
		switch (item.kind) {
		case KIND_DUMMY:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.thumbnail_dummy);
		case KIND_DUMMY2:
			return BitmapFactory.decodeResource(getResources(),
					R.drawable.thumbnail_dummy2);
		default:
			return getService().getFileManager().getThumbnailPhoto(
					item.fileId, "0", item.modified);
		}
	}

	// 親ディレクトリリストアイテムを作成
	private FileItem createParentDirectoryItem(String parentFolderId) {
		// disabled stays true, so this cell cannot be clicked and is treated like a placeholder.
		final FileItem parentDirectoryItem = new FileItem();
		parentDirectoryItem.fileId = "";
		parentDirectoryItem.folderId = parentFolderId;
		parentDirectoryItem.kind = KIND_DUMMY;
		parentDirectoryItem.scheme = "https";
		parentDirectoryItem.centerLeftText = getString(R.string.F110);
		parentDirectoryItem.goParentFlag = true;
		return parentDirectoryItem;
	}

	// ＥｎｔｒｙｌｉｓｔオブジェクトからFileItemオブジェクトを生成する
	private FileItem createFileItem(EntryList.Entry entry,
			String currentFolderId) {

		final FileItem fileItem = new FileItem();
		fileItem.fileId = entry.getFileId();
		fileItem.folderId = entry.getFolderId();
		fileItem.scheme = entry.getScheme();
		fileItem.fileName = entry.getFileName();
		// Any kind other than KIND_NOMAL shows the directory mark.
		fileItem.kind = entry.getKind();
		fileItem.localPath = entry.getLocalPath();
		fileItem.modified = entry.getModified();
		fileItem.upperLeftText = fileItem.fileName;

		// 更新日時を文字列化して取得
		if (fileItem.modified != null) {
			fileItem.lowerLeftText = new SimpleDateFormat(
					getString(R.string.F103)).format(fileItem.modified);
		}

		fileItem.showDirectoryMark = fileItem.kind != KIND_NOMAL;
		fileItem.currentFolderId = currentFolderId;

		// リストアイテムのアクセス制御
		fileItem.disabled = false;

		return fileItem;
	}

	/**
	 * Looks for the tag whose title matches the F128 string and saves its id to preferences; if
	 * none exists it creates one. If the tag list fails, it falls back to the saved id.
	 */
	private String getFavoriteTagId() {
		EntryList entryList = mService.getTagInfoList();
		if (entryList.getStatus() == 1) {
			List<EntryList.Entry> entries = entryList.getEntryList();
			for (EntryList.Entry entry : entries) {
				if (entry.getTitle().equals(getString(R.string.F128))) {

					SharedPreferences pref = CommonUtils.getSharedPreferences(
							this, CommonUtils.getUserId());
					CommonUtils.setPreferenceFavoriteTagId(pref, entry.getTagId());
					return entry.getTagId();
				}
			}

			// 全件検索してもお気に入りが存在しない場合は
			// お気に入りを新規作成(その際のtagId値を返却)
			TagInfo tag = mService.addTag(getString(R.string.F128));
			if (tag.getStatus() == 1) {

				SharedPreferences pref = CommonUtils.getSharedPreferences(this,
						CommonUtils.getUserId());
				CommonUtils.setPreferenceFavoriteTagId(pref, tag.getTagId());
				return tag.getTagId();
			}
			return null;
		} else {
			SharedPreferences pref = CommonUtils.getSharedPreferences(this,
					CommonUtils.getUserId());
			String key = CommonUtils.getPreferenceFavoriteTagId(pref);

			// A blank saved id gives null, so the load task stops without fetching.
			if (key.equals("") || key.trim().length() <= 0) {
				return null;

			} else {
				return key;
			}

		}

	}
}
