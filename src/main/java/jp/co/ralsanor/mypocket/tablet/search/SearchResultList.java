/*
 * Fills a BaseFileList with results from the file manager's getFileList query, building one
 * FileItem per entry. On the first page below the top level it also adds a leading row that points
 * at the parent folder. Choosing that row records history and switches the search key to the
 * parent folder id. Choosing any other row is routed by file name to a photo preview, a movie
 * preview or a download task. The info icon opens DetailInfo only for kind 0 items, and
 * swipe-to-refresh expires cached feeds, reloads, and blocks both swipe layouts until onFinish.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * Shows search results as a single-selection list. Tapping an item opens a preview, or downloads
 * it for other file types; tapping the parent-folder row lists that folder.
 */
public class SearchResultList extends BaseFileList implements View.OnClickListener {
	/**
	 * Fallback title, shown when the first page has no parent folder; set in initViews from the
	 * intent.
	 */
	private String mTitle;

	// -----------------------------------------------------------------------
	// 初期化
	// -----------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hands SearchResultListMultiple to the base list as its multiple-selection class;
		// initViews makes button_multiple visible.
		setMultipleClass(SearchResultListMultiple.class);
		initViews();
		setInfoIconListener(new BaseFileList.onItemInfoClickListener() {

			@Override
			public void onItemInfoClick(int position) {
				InfoClick(position);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Runs again after a configuration change so the title and the visible multiple button are
		// applied anew.
		initViews();
	}

	private void initViews() {

		// 外部からtitle(日付検索日付、検索ワード)が渡されればそれを使う。渡されなければそれぞれのキーの表示用文字列を使う
		Intent intent = getIntent();
		String action = intent.getAction();
		String title = intent.getStringExtra("title");
		if (title != null) {
			mTitle = title;
		} else if ("date".equals(action)) {
			mTitle = getResources().getString(R.string.T30);
		} else if ("location".equals(action)) {
			mTitle = getResources().getString(R.string.F75);
		}
		setTitleText(mTitle);

		findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
	}

	/**
	 * 一覧アイテムクリック時の処理を実装します。
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		FileItem item = (FileItem) getItem(position);

		// The parent-folder row lists its folder in place, as a folder list does.
		if (item.goParentFlag) {
			// The parent row has an empty fileId and no fileName, so it is handled here and never
			// reaches startPreview or getFileType.
			addHistory();
			setSearchKey(item.folderId);
		} else {
			startPreview(item, position);
		}
	}

	// 1: 画像プレビュー、2: 動画プレビュー、3: ダウンロード
	private int getFileType(FileItem item) {
		// Photo is tested before movie, so a name that passes both checks gets type 1; names that
		// pass neither fall through to 3.
		if (MyPocketUtils.isPhotoFromMyPocket(item.fileName)) {
			return 1;
		} else if (MyPocketUtils.isMovie(item.fileName)) {
			return 2;
		}
		return 3;
	}

	// -----------------------------------------------------------------------
	// 画像プレビュー
	// -----------------------------------------------------------------------

	/**
	 * 画像プレビュー起動
	 * 
	 * @param position
	 */
	void startPreview(FileItem item, int position) {
		// タップしたアイテムに応じてイメージの場合はイメージを再生、
		// 動画の場合は動画を再生、その他の場合はダウンロード処理を行う
		Intent intent;
		int mFileType = getFileType(item);
		switch (mFileType) {
		case 1:
			intent = new Intent();
			intent.setClass(this, PhotoPreview.class);
			intent.putExtra("is_root", isRootFolder());
			// Passes getRealPosition(position) rather than the adapter position, along with the
			// current search flag, key and file name.
			intent.putExtra("file_index", getRealPosition(position));
			intent.putExtra("file_id", item.fileId);
			intent.putExtra("search_flag", getSearchFlag() );
			intent.putExtra("search_key", getSearchKey() );
			intent.putExtra("search_file_name", getSearchFileName() );
			startActivity(intent);
			break;
		case 2:
			intent = new Intent();
			intent.setClass(this, MoviePreview.class);
			intent.putExtra("movie_file_id", item.fileId);
			intent.putExtra("movie_file_name", item.fileName);
			startActivity(intent);
			break;
		case 3:
			// Any file that is neither a photo nor a movie goes to EditTask with its file id,
			// folder id and name.
			new EditTask(this, getService(), item.fileId, item.folderId, item.fileName).execute();
			break;
		default:
			break;
		}
	}

	// -----------------------------------------------------------------------
	// 一覧取得に関する処理
	// -----------------------------------------------------------------------

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int limit, String searchFileName) {
		return getService().getFileManager().getFileList(searchFlag, searchKey, searchTarget, pageNo, limit, searchFileName);
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entryList) {
		List<BaseItem> itemList = new ArrayList<BaseItem>();

		// The parent row and the title are settled only for page 1; later pages just append their
		// entries.
		if (entryList.getPageNo() == 1) {
			String parentFolderId = entryList.getParentFolderId();
			// 一番上の階層ではentry.getParentFolderId()はEntryList'entry=''となるので親ディレクトリはつけない
			String title = null;
			if (parentFolderId != null && parentFolderId.length() > 0) {
				itemList.add(createParentDirectoryItem(parentFolderId));
				title = entryList.getTitle();
			}
			// The entry list's title is used only when a parent row was added; at the top level,
			// or when that title is null, mTitle is shown.
			if (title != null) {
				setTitleText(title);
			} else {
				setTitleText(mTitle);
			}
		}
		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry entry = entryList.getEntryList().get(i);
			itemList.add(createFileItem(entry));
		}
		return itemList;
	}

	@Override
	protected Object loadItemIcon(BaseItem abstractItem) {
		FileItem item = (FileItem) abstractItem;
		return getService().getFileManager().getThumbnail(item.scheme,
				item.fileId, item.fileName, item.kind, item.localPath,
				item.modified);
	}

	private FileItem createParentDirectoryItem(String parentFolderId) {
		FileItem item = new FileItem();
		item.fileId = "";
		item.folderId = parentFolderId;
		// Kind 1 keeps InfoClick from opening DetailInfo for this row, and goParentFlag sends taps
		// to setSearchKey in onItemClick.
		item.kind = 1;
		item.scheme = "https";
		item.centerLeftText = getString(R.string.F110);
		item.goParentFlag = true;
		return item;
	}

	private FileItem createFileItem(EntryList.Entry entry) {
		FileItem item = new FileItem();
		item.fileId = entry.getFileId();
		item.folderId = entry.getFolderId();
		item.scheme = entry.getScheme();
		item.fileName = entry.getFileName();
		item.kind = entry.getKind();
		item.localPath = entry.getLocalPath();
		item.modified = entry.getModified();

		item.upperLeftText = item.fileName;
		// Entries without a modified date get no lower text; the date pattern comes from the F103
		// string.
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(
					getString(R.string.F103)).format(item.modified);
		}
		// Any non-zero kind shows the directory mark; only kind 0 items reach the detail screen in
		// InfoClick.
		if (item.kind != 0) {
			item.showDirectoryMark = true;
		}
		return item;
	}

	// -----------------------------------------------------------------------
	// 詳細情報表示
	// -----------------------------------------------------------------------

	void InfoClick(int position) {
		FileItem item = (FileItem) getItem(position);
		// Taps on the info icon of items of any other kind, including the parent row, are ignored.
		if (item.kind == 0) {
			// 詳細情報画面に移動
			Intent intent = new Intent(this, DetailInfo.class);
			intent.putExtra("folder_kind", item.kind);
			intent.putExtra("is_root", isRootFolder());
			intent.putExtra("file_index", getRealPosition(position));
			intent.putExtra("file_id", item.fileId);
			intent.putExtra("search_flag", getSearchFlag() );
			intent.putExtra("search_key", getSearchKey() );
			intent.putExtra("search_file_name", getSearchFileName() );
			startActivity(intent);
		}
	}

	class FileItem extends BaseItem {
		File localPath;
		String fileName;
		Date modified;
		String scheme;
		/**
		 * Set only on the row built by createParentDirectoryItem.
		 */
		boolean goParentFlag = false;
	}

	/**
	 * ActLogData送信
	 */
	@Override
	protected void sendSearchLog( String actDate, String searchFlag, String searchKey, String searchFileName ){
		ActionLogData data = new ActionLogData();
		data.setActDate(actDate);
		// Logged with act id 10 and searchKey as the value; the entry is queued with addActionLog
		// and sendActionLog is then called at once.
		data.setActId(10);

		data.setSearchKind("date");	// 日付に決め打ち
		data.setSearchValue( searchKey );

		ActionLogManager.getInstance().addActionLog(data);
		ActionLogManager.getInstance().sendActionLog();
	}

	@Override
	public void onRefresh() {
		// All cached feeds are expired before the reload starts.
		getService().getCache().setAllFeedsExpired();
		reloadItems();
		// リフレッシュ中は操作ができないようにとめる
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshEmpty.setEnabled(false);
	}

	@Override
	public void onFinish() {
		// リフレッシュ終了時に操作有効にする
		mSwipeRefreshList.setEnabled(true);
		mSwipeRefreshEmpty.setEnabled(true);
		// Both swipe layouts are stopped, because onRefresh disabled both of them no matter which
		// one was pulled.
		mSwipeRefreshList.setRefreshing(false);
		mSwipeRefreshEmpty.setRefreshing(false);
	}
}
