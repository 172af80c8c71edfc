/*
 * Lists movies from the movie manager in the BaseFileList grid. getEntryList fetches one page for
 * the given search flag and key, createItemList turns the entries into AlbumItems with title,
 * length and date labels, and loadItemIcon fetches each thumbnail. Tapping an item opens
 * MoviePreview, the info icon opens DetailInfo with the current search state, and the
 * multiple-select button leads to MovieListMultiple. sendSearchLog records the search through
 * ActionLogManager, while onRefresh and onFinish bracket a pull-to-refresh reload.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;

/**
 * 動画一覧画面 アクティビティ
 */
public class MovieList extends BaseFileList{

	/**
	 * Passes the list index from getRealPosition rather than the adapter position, together with
	 * the active search flag, key and file name. is_movie_album tells DetailInfo the caller is the
	 * movie list.
	 */
	private onItemInfoClickListener infoClickListener = new onItemInfoClickListener() {

		@Override
		public void onItemInfoClick(int position) {
			AlbumItem item = (AlbumItem) getItem(position);
			Intent intent = new Intent(MovieList.this, DetailInfo.class);
            intent.putExtra("file_index", getRealPosition(position));
			intent.putExtra("file_id", item.fileId);
			intent.putExtra("search_flag", getSearchFlag());
			intent.putExtra("search_key", getSearchKey());
			intent.putExtra("search_file_name", getSearchFileName());
			intent.putExtra("is_movie_album", true);
			startActivity(intent);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews runs again from onConfigurationChanged, so the title and the multiple-mode
		// button are reapplied after a rotation.
		initViews();
		this.setMultipleClass(MovieListMultiple.class);
		this.setInfoIconListener(infoClickListener);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
	}

	private void initViews() {
		// The title comes from the launching intent; when it is absent, the base title is left as
		// it is.
		String title = this.getIntent().getStringExtra("title");
		if (title != null) {
			setInitTitleText(title);
		}

		// 複数選択モードへの切り替えボタン
		findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    	// Only the file id and title go to the preview, and it is started without waiting for a
    	// result.
    	AlbumItem item = (AlbumItem) getItem(position);
    	Intent intent = new Intent();
        intent.setClass(this, MoviePreview.class);
        intent.putExtra("movie_file_id", item.fileId);
        intent.putExtra("movie_file_name", item.title);
        startActivity(intent);
    }

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey, int searchTarget, int pageNo, int showLimit, String searchFileName) {
		// searchTarget and searchFileName are not forwarded. Only the flag, key, page number and
		// page size reach getMovieList.
		return this.getService().getMovieManager()
				.getMovieList(searchFlag, searchKey, pageNo, showLimit);
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entry_list) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		for (int i = 0; i < entry_list.getEntryList().size(); i++) {
			EntryList.Entry entry = entry_list.getEntryList().get(i);
			// Entries with a count of zero are dropped, so the returned list can be shorter than
			// the page.
			if (entry.getCount() != 0) {
				list.add(createAlbumItem(entry));
			}
		}
		return list;
	}

	@Override
	protected Object loadItemIcon(BaseItem item) {
		// The cast holds only for items built by createAlbumItem. The thumbnail is looked up by
		// scheme, file id, local path and modified time.
		AlbumItem feed = (AlbumItem) item;
		Object icon = this.getService().getMovieManager()
				.getThumbnail(feed.scheme, feed.fileId, feed.filePath, feed.modified);
		return icon;
	}

	class AlbumItem extends BaseItem {
		String				scheme;
		String				title;
		File				filePath;
		Date				modified;
		int					time;
		int					kind;
	}

	// EntryListからアイテムを生成する
	private AlbumItem createAlbumItem(EntryList.Entry entry) {
		AlbumItem item = new AlbumItem();
		item.scheme = entry.getScheme();
		item.title = entry.getTitle();
		item.fileId = entry.getFileId();
		item.filePath = entry.getLocalPath();
		item.modified = entry.getModified();
		item.time = entry.getMovieTime();
		item.kind = entry.getKind();

		// The upper left shows the title and the lower right the length from
		// CommonUtils.getMovieTime. The lower left shows the modified date in the F103 pattern,
		// and only when a date exists.
		item.upperLeftText = item.title;
		item.lowerRightText = String.format(CommonUtils.getMovieTime(this, item.time));
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
		}
		return item;
	}

	@Override
	protected void sendSearchLog(String actDate, String searchFlag, String searchKey, String searchFileName) {
		ActionLogData adata = new ActionLogData();
		adata.setActDate(actDate);
		// Each matched flag builds one record, then adds and sends it at once. Flags other than
		// these five produce no log. "90006" is the flag MovieTop sends for its full list.
		if (searchFlag.equals("90006")) {
			// 全件の場合
			adata.setActId(12);
			adata.setFileName("\u3059\u3079\u3066\u306e\u30e0\u30fc\u30d3\u30fc");

			ActionLogManager.getInstance().addActionLog(adata);
			ActionLogManager.getInstance().sendActionLog();
		} else if (searchFlag.equals("3")) {
			// タグで絞り込みの場合
			adata.setActId(10);
			adata.setSearchKind("tagname");
			// The single search key is wrapped in a one-element list before it goes to
			// ActionLogUtil.getFileTag.
			adata.setSearchValue(ActionLogUtil.getFileTag(new ArrayList<String>(Arrays.asList(new String[] {searchKey}))));
			ActionLogManager.getInstance().addActionLog(adata);
			ActionLogManager.getInstance().sendActionLog();
		} else if (searchFlag.equals("4")) {
			// タグで絞り込み(タグ無し)の場合
			adata.setActId(10);
			adata.setSearchKind("tagname");
			adata.setSearchValue("\u30e9\u30d9\u30eb\u306a\u3057");
			ActionLogManager.getInstance().addActionLog(adata);
			ActionLogManager.getInstance().sendActionLog();
		} else if (searchFlag.equals("5")) {
			// 日付別の場合
			adata.setActId(10);
			adata.setSearchKind("date");
			adata.setSearchValue(searchKey);
			ActionLogManager.getInstance().addActionLog(adata);
			ActionLogManager.getInstance().sendActionLog();
		} else if (searchFlag.equals("6")) {
			// 撮影場所別の場合
			adata.setActId(10);
			adata.setSearchKind("location");
			// For a location search, the key goes through ActionLogUtil.getLocation before it is
			// logged.
			adata.setSearchValue(ActionLogUtil.getLocation(searchKey));
			ActionLogManager.getInstance().addActionLog(adata);
			ActionLogManager.getInstance().sendActionLog();
		}
	}

	@Override
	public void onRefresh() {
		getService().getCache().setAllFeedsExpired();
		reloadItems();
		// Both swipe containers, for the list and for the empty view, are disabled while
		// reloading. onFinish turns them back on and stops both spinners.
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshEmpty.setEnabled(false);
	}

	@Override
	public void onFinish() {
		mSwipeRefreshList.setEnabled(true);
		mSwipeRefreshEmpty.setEnabled(true);
		mSwipeRefreshList.setRefreshing(false);
		mSwipeRefreshEmpty.setRefreshing(false);
	}

}
