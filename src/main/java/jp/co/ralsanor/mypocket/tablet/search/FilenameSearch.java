/*
 * Browses the folder tree with an optional file-name filter. getEntryList lists either the root or
 * the current folder. createItemList adds a "go up" item on the first page when a parent folder
 * exists and sets the header title. Tapping a file opens a preview chosen by its file name;
 * tapping a folder or the up item saves history, clears the search text and file name, and makes
 * that folder the search key. mCurrentFolderKind tracks the kind of the folder entered and is sent
 * to the preview and detail screens. Multi-select mode opens FilenameSearchMultiple.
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
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/**
 * ファイル検索画面
 */
public class FilenameSearch extends BaseFileList implements View.OnClickListener {
	/**
	 * Sent for every non-root listing and passed on to the preview and detail screens as
	 * "search_flag".
	 */
	private static final String SEARCH_FLAG_FOLDER = "1";
	
	/**
	 * Starts at 1, the kind given to the up item, and changes on each folder move in onItemClick.
	 */
	private int mCurrentFolderKind = 1;
	
	class FileItem extends BaseItem {
		String fileName;
		Date modified;
		File localPath;
		String scheme;
		/**
		 * True only for the item built by createParentDirectoryItem.
		 */
		boolean goParentFlag = false;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMultipleClass(FilenameSearchMultiple.class);
		this.initViews();
		setStartupHint(R.string.H59);
		setInitTitleText(R.string.T29);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.initViews();
	}
	
	private void initViews() {
		//タイトルに表示する文字列を設定する（ヘッダー部分）
		setInitTitleText(R.string.T29);
		setInfoIconListener(new onItemInfoClickListener() {
			public void onItemInfoClick(int position) {
				InfoClick(position);
			}
		});
		findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
		findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onItemClick(final AdapterView<?> adapter, final View v, final int position, final long id) {
		FileItem item = (FileItem)getItem(position);
		// Kind 0 is a file. Any other kind counts as a folder when it has a folder ID or the up
		// flag; a nonzero kind with neither does nothing.
		if (item.kind == 0) {	// プレビュー画面へ移動
			startPreview(item, position);
		} else if (item.goParentFlag || item.folderId != null) {	// フォルダ移動
			addHistory();
			setSearchText("");
			// The search settings are reset so the new folder's listing is not filtered by the old
			// query.
			setSearchFileName("");	// ディレクトリ移動の際、検索条件はリセット
			setSearchKey(item.folderId);	// 現在のフォルダIDを移動先のフォルダIDにする
			mCurrentFolderKind = item.kind;
		}
	}
	
	@Override
	protected EntryList getEntryList(final String searchFlag, final String searchKey, final int mode,
			final int page, final int rows, final String fileName) {
		EntryList entryList = null;
		// A null file name skips the fetch and returns null.
		if (fileName != null) {
			if (isRootFolder()) {
				// Cleared first so that a failed root fetch leaves mRootKey null instead of
				// keeping an older value.
				mRootKey = null;
				entryList = getService().getFileManager().getRootFileList(mode, page, rows, fileName);
				if (entryList.getStatus() == 1) {
					mRootKey = entryList.getCurrentFolderId();
				}
			} else {
				// Uses SEARCH_FLAG_FOLDER whatever searchFlag was passed, listing the folder given
				// by searchKey.
				entryList = getService().getFileManager().getFileList(SEARCH_FLAG_FOLDER,
						searchKey, mode, page, rows, fileName);
			}
		}
		return entryList;
	}

	/**
	 * EntryListに含まれる情報をList<Item>に変換する
	 */
	@Override
	protected List<BaseItem> createItemList(final EntryList entryList) {
		ArrayList<BaseItem> list = new ArrayList<BaseItem>();
		String title = null;
		
		// Only page 1 gets the up item and a title update; later pages just append entries.
		if (entryList.getPageNo() == 1) {
			String upperId = entryList.getParentFolderId();
			if (upperId != null && upperId.length() > 0) {
				list.add(createParentDirectoryItem(upperId));
				title = entryList.getTitle();
			}
			// The title is taken from the entry list only when a parent folder exists; otherwise
			// the header shows T29.
			if (title != null) {
				setTitleText(title);
			} else {
				setTitleText(R.string.T29);
			}
		}
		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry en = entryList.getEntryList().get(i);
			BaseItem item = createFileItem(en);
			list.add(item);
		}
		
		return list;
	}
	
	@Override
	protected Object loadItemIcon(final BaseItem baseItem) {
		FileItem item = (FileItem)baseItem;
		return getService().getFileManager().getThumbnail(item.scheme, item.fileId, item.fileName,
				item.kind, item.localPath, item.modified);
	}
	
	// 上階層へ移動するためのItem
	private FileItem createParentDirectoryItem(final String upperId) {
		FileItem item = new FileItem();
		item.fileId = "";
		item.folderId = upperId;
		item.kind = 1;
		item.scheme = "https";
		item.centerLeftText = getString(R.string.F110);
		item.goParentFlag = true;
		return item;
	}
	private FileItem createFileItem(final EntryList.Entry en) {
		FileItem item = new FileItem();
		item.fileId = en.getFileId();
		item.folderId = en.getFolderId();
		item.scheme = en.getScheme();
		item.fileName = en.getFileName();
		item.kind = en.getKind();
		item.localPath = en.getLocalPath();
		item.modified = en.getModified();
		
		item.upperLeftText = item.fileName;
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(
					getString(R.string.F103)).format(item.modified);
		}
		// Any nonzero kind is shown with the directory mark, matching the folder test in
		// onItemClick.
		if (item.kind != 0) {	// フォルダ
			item.showDirectoryMark = true;
		}
		return item;
	}
	
	void InfoClick(int position) {
		FileItem item = (FileItem) this.getItem(position);
		Intent intent = new Intent(this, DetailInfo.class);
		
		// The same search context goes to the photo preview, so both screens receive the same
		// folder and query.
		intent.putExtra("folder_kind", mCurrentFolderKind);
		intent.putExtra("is_root", isRootFolder());
		intent.putExtra("file_index", getRealPosition(position));
		intent.putExtra("file_id", item.fileId);
		intent.putExtra("search_flag", SEARCH_FLAG_FOLDER);
		intent.putExtra("search_key", getSearchKey());
		intent.putExtra("search_file_name", getSearchFileName());
		
		startActivity(intent);
	}
	
	void startPreview(final FileItem item, final int position) {
		Intent intent = null;
		int fileType = getFileType(item);
		
		// Photos get the full folder and search context, movies get only an ID and a name, and
		// other files go to EditTask.
		switch (fileType) {
		case 1:	// 写真
			intent = new Intent();
			intent.setClass(this, PhotoPreview.class);
			intent.putExtra("folder_kind", mCurrentFolderKind);
			intent.putExtra("is_root", isRootFolder());
			intent.putExtra("file_index", getRealPosition(position));
			intent.putExtra("file_id", item.fileId);
			intent.putExtra("search_flag", SEARCH_FLAG_FOLDER);
			intent.putExtra("search_key", getSearchKey());
			intent.putExtra("search_file_name", getSearchFileName());
			startActivity(intent);
			break;
		case 2:	// ムービー
			intent = new Intent();
			intent.setClass(this, MoviePreview.class);
			intent.putExtra("movie_file_id", item.fileId);
			intent.putExtra("movie_file_name", item.fileName);
			startActivity(intent);
			break;
		case 3:	// その他
			new EditTask(this, getService(), item.fileId, item.folderId, item.fileName).execute();
			break;
		}
	}
	
	/** ファイルの種類(写真, ムービー, その他)を取得する*/
	private int getFileType(final FileItem item) {
		// Defaults to 3, other. The photo check runs first, so a name that matches both checks
		// counts as a photo.
		int fileType = 3;
		String fileName = item.fileName;
		if (MyPocketUtils.isPhotoFromMyPocket(fileName)) {
			fileType = 1;
		} else if (MyPocketUtils.isMovie(fileName)) {
			fileType = 2;
		}
		return fileType;
	}
	
}
