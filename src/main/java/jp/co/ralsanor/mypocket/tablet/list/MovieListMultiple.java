/*
 * Multiple-selection form of the movie list. It loads the same pages and thumbnails as MovieList,
 * but every item shows a checkbox and the toolbar buttons act on the selection. onClick maps the
 * delete, download, send and tag buttons to task subclasses, which plug movie-specific calls into
 * the BaseFileListMultiple tasks. Deletion and file info go through the movie manager, and share
 * URLs and download lists go through the file manager. Pull-to-refresh expires the cache and
 * reloads.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;

/**
 * 動画一覧画面(複数選択モード) クラス
 */
public class MovieListMultiple extends BaseFileListMultiple{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initViews();
	}

	private void initViews() {
		// Only the title is reapplied here; unlike MovieList, no multiple-mode button is made
		// visible.
		String title = this.getIntent().getStringExtra("title");
		if (title != null) {
			setInitTitleText(title);
		}
	}

    @Override
	protected EntryList getEntryList(String searchFlag, String searchKey, int searchTarget, int pageNo, int showLimit, String searchFileName) {
		// The query is the same as in MovieList.getEntryList, so both modes page through the same
		// data.
		return this.getService().getMovieManager()
				.getMovieList(searchFlag, searchKey, pageNo, showLimit);
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entry_list) {
		List<BaseItem> list = new ArrayList<BaseItem>();
		for (int i = 0; i < entry_list.getEntryList().size(); i++) {
			EntryList.Entry entry = entry_list.getEntryList().get(i);
			// Zero-count entries are skipped, as in MovieList.
			if (entry.getCount() != 0) {
				list.add(createAlbumItem(entry));
			}
		}

		return list;
	}

	@Override
	protected Object loadItemIcon(BaseItem item) {
		AlbumItem feed = (AlbumItem) item;
		Object icon = this.getService().getMovieManager()
				.getThumbnail(feed.scheme, feed.fileId, feed.filePath, feed.modified);
		return icon;
	}

	@Override
	public void checkItemSelected() {
		// The print button is disabled whatever is selected.
		View printMenu = findViewById(R.id.button_print_menu);
		printMenu.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_delete:
			// Each button press creates a new task object. Any other view id falls through to the
			// base handler.
			new DeleteTask().execute();
			break;
		case R.id.button_download:
			new DownloadTask().execute();
			break;
		case R.id.button_send:
			new ShareTask().execute();
			break;
		case R.id.button_tag:
			new TagEditTask().execute();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * kind is not declared here. createAlbumItem fills the field inherited from BaseItem, and
	 * ShareTask and DownloadTask read it.
	 */
	class AlbumItem extends BaseItem {
		String				scheme;
		String				title;
		File				filePath;
		String				fileName;
		Date				modified;
		int					time;
	}

	// EntryListからアイテムを生成する
	private AlbumItem createAlbumItem(EntryList.Entry entry) {
		AlbumItem item = new AlbumItem();
		item.scheme = entry.getScheme();
		item.title = entry.getTitle();
		item.kind = entry.getKind();
		item.fileId = entry.getFileId();
		item.filePath = entry.getLocalPath();
		item.modified = entry.getModified();
		item.time = entry.getMovieTime();

		item.upperLeftText = item.title;
		item.lowerRightText = String.format(CommonUtils.getMovieTime(this, item.time));
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
		}
		// The checkbox is what sets these items apart from the ones MovieList builds.
		item.showCheckBox = true;
		return item;
	}

	// ファイル削除のAsyncTask
	class DeleteTask extends BaseDeleteTask {

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doDeleteItem(BaseItem item) {
			// Deletion and the info lookup both go by the item's file id alone.
			return getService().getMovieManager().deleteMovie(item.fileId);
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doGetFileInfo(BaseItem item) {
	        return getService().getMovieManager().getMovieInfo(item.fileId);
		}
	}

	class ShareTask extends BaseShareTask {

		@Override
		protected UriList doGetDownloadUri(BaseItem[] items) {
			UriList result = null;

			final int counts = items.length;
			// file_id and kind are parallel arrays, so index n in both describes items[n]. For
			// example, three selected items give two arrays of length three.
			String[] file_id = new String[counts];
			int[] kind = new int[counts];
			for (int count = 0; count < counts; count++) {
				AlbumItem item = (AlbumItem) items[count];
				file_id[count] = item.fileId;
				kind[count] = item.kind;
			}
			result = getService().getFileManager().getDownloadUrl(file_id, kind);

			return result;
		}

	}

	class DownloadTask extends BaseDownloadTask {

		@Override
		protected EntryList doCreateDownloadList(BaseItem item) {
			EntryList result = null;
			AlbumItem albumItem = (AlbumItem) item;
			// Called for one item at a time; it builds that item's download list from its file id
			// and kind.
			result = getService().getFileManager().createDownloadList(albumItem.fileId, albumItem.kind);
			return result;
		}
	}

	class TagEditTask extends BaseTagEditTask {
		@Override
		protected EntryList doCreateAllFileList(BaseItem baseItem) {
			return null;
		}
	}

	@Override
	public void onRefresh() {
		getService().getCache().setAllFeedsExpired();
		reloadItems(true);
		mSwipeRefreshList.setEnabled(false);
		// The swipe containers stay disabled until onFinish turns them back on and clears both
		// spinners.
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
