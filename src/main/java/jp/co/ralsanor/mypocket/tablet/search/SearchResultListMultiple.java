/*
 * Multiple-selection version of the search result list. It loads the same getFileList results,
 * shows every entry with a checkbox and no parent-folder row, and runs delete, download, share,
 * tag edit and online-print tasks on the checked items. Each task subclass supplies only the
 * file-manager call, and getId addresses an item by its file id or, when that is empty, by its
 * folder id. Refresh expires cached feeds, reloads, and blocks the swipe layouts until onFinish.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple;

public class SearchResultListMultiple extends BaseFileListMultiple {
	// -----------------------------------------------------------------------
	// 初期化
	// -----------------------------------------------------------------------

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

	/**
	 * Only a title extra is applied here; without one this method sets no title.
	 */
	private void initViews() {
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setInitTitleText(title);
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
		// Unlike SearchResultList, no page adds a parent-folder row, so each item maps to exactly
		// one entry.
		List<BaseItem> itemList = new ArrayList<BaseItem>();


		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry entry = entryList.getEntryList().get(i);
			itemList.add(createFileItem(entry));
		}
		return itemList;
	}

	@Override
	protected Object loadItemIcon(BaseItem abstractItem) {
		FileItem item = (FileItem) abstractItem;
		return getService().getFileManager().getThumbnail(item.scheme, item.fileId, item.fileName, item.kind, item.localPath, item.modified);
	}

	@Override
	public void checkItemSelected() {

		// Acts only when more than one item is checked; with zero or one checked, this override
		// changes nothing.
		if (getCheckedItemCount() > 1) {
			// 2つ以上選択されている場合オンライン印刷のボタンは使えない
			findViewById(R.id.button_print_menu).setEnabled(false);
			findViewById(R.id.button_online_print).setEnabled(false);
		}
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
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103))
					.format(item.modified);
		}
		item.showCheckBox = true;
		return item;
	}

	class FileItem extends BaseItem {
		File localPath;
		String fileName;
		Date modified;
		String scheme;
	}

	// ファイルIDが空の場合はフォルダIDを使う
	private String getId(FileItem item) {
		String selectedId;
		// A null or empty fileId counts as missing; for example, fileId "" with folderId "X"
		// yields "X".
		if (item.fileId == null || item.fileId.length() == 0) {
			selectedId = item.folderId;
		} else {
			selectedId = item.fileId;
		}
		return selectedId;
	}

	// -----------------------------------------------------------------------
	// タスクを開始する
	// -----------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_delete:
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
		case R.id.button_online_print:
			new PrintServiceTask().execute();
			break;
		default:
			// Ids not handled here, such as button_print_menu, are passed to BaseFileListMultiple.
			super.onClick(v);
			break;
		}
	}

	// -----------------------------------------------------------------------
	// 削除処理
	class DeleteTask extends BaseDeleteTask {

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doGetFileInfo(BaseItem abstractItem) {
			FileItem item = (FileItem) abstractItem;
			// Both the info lookup and the delete go through getId, so entries without a file id
			// are addressed by their folder id.
			String selectedId = getId(item);
			return getService().getFileManager().getFileInfo(selectedId);
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doDeleteItem(BaseItem abstractItem) {
			FileItem item = (FileItem) abstractItem;
			String selectedId = getId(item);
			return getService().getFileManager().deleteFile(selectedId);
		}
	};

	// -----------------------------------------------------------------------
	// 共有(共有リンクを発行)
	class ShareTask extends BaseShareTask {

		@Override
		protected UriList doGetDownloadUri(BaseItem[] abstractItems) {
			int count = abstractItems.length;
			// ids and kinds are parallel arrays: index i in each describes the i-th item, in the
			// order the task gives them.
			String[] ids = new String[count];
			int[] kinds = new int[count];
			for (int i = 0; i < count; i++) {
				FileItem item = (FileItem) abstractItems[i];
				ids[i] = getId(item);
				kinds[i] = item.kind;
			}
			return getService().getFileManager().getDownloadUrl(ids, kinds);
		}
	};

	// -----------------------------------------------------------------------
	// ダウンロード
	class DownloadTask extends BaseDownloadTask {

		@Override
		protected EntryList doCreateDownloadList(BaseItem abstractItem) {
			FileItem item = (FileItem) abstractItem;
			String selectedId = getId(item);
			// Each item's download list is built from its resolved id together with its kind.
			return getService().getFileManager().createDownloadList(selectedId, item.kind);
		}
	};

	// -----------------------------------------------------------------------
	// タグ編集
	class TagEditTask extends BaseTagEditTask {

		@Override
		protected EntryList doCreateAllFileList(BaseItem abstractItem) {
			return null;
		}
	};

	@Override
	public void onRefresh() {
		// Expires cached feeds before reloadItems(true); the swipe layouts stay disabled until
		// onFinish.
		getService().getCache().setAllFeedsExpired();
		reloadItems(true);
		// リフレッシュ中は操作ができないようにとめる
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshEmpty.setEnabled(false);

	}

	@Override
	public void onFinish() {
		// リフレッシュ終了時に操作有効にする
		mSwipeRefreshList.setEnabled(true);
		mSwipeRefreshEmpty.setEnabled(true);
		// The refresh indicator is cleared on both layouts, since either one may have started the
		// refresh.
		mSwipeRefreshList.setRefreshing(false);
		mSwipeRefreshEmpty.setRefreshing(false);
	}
}
