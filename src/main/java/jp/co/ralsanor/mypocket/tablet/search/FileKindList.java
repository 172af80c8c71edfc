/*
 * Paged file list for a search result, built on BaseFileList. getEntryList runs the base class's
 * search query through the FileManager and records the total count. createItemList turns each
 * entry into a FileItem with a date subtitle, and loadItemIcon fetches its thumbnail. Clicking a
 * kind-0 item calls startPreview, which picks a handler by file name: PhotoPreview with the search
 * context and count, MoviePreview, or an EditTask. The info icon on a kind-0 item opens DetailInfo
 * with the same search context.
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
 * 拡張子リスト
 */
public class FileKindList extends BaseFileList implements View.OnClickListener {

	private String mTitle;
	// ファイル件数
	private int mCount;

	/** PhotoPreview起動用リクエストコード */
	private final int REQUEST_PHOTOPREVIEW = 8;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMultipleClass(FileKindListMultiple.class);
		initViews();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initViews runs again after a configuration change, so the listener, title and button
        // visibility are reapplied.
        initViews();
    }

	/**
	 * レイアウト初期化
	 */
	private void initViews() {
		// 情報アイコン
		setInfoIconListener(mInfoClickListener);

		String title = getIntent().getStringExtra("title");
		// Without a "title" extra the screen's existing title is left unchanged.
		if( title != null ) {
			mTitle = title;
			setTitleText(mTitle);
		}

		// 複数選択ボタンを表示
		findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);

		// 検索ボタンを表示
		findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
	}

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey, int searchTarget, int pageNo, int showLimit, String searchFileName) {
		EntryList entryList = getService().getFileManager().getFileList(searchFlag, searchKey, searchTarget, pageNo, showLimit, searchFileName);

		// Updated on every page request, so mCount reflects the last query.
		mCount = entryList.getCount();

		return entryList;
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entryList) {
		ArrayList<BaseItem> ret = new ArrayList<BaseItem>();
		// One FileItem per entry, in the order the FileManager returned them.
		for (int i = 0; i < entryList.getEntryList().size(); ++i ) {
			EntryList.Entry entry = entryList.getEntryList().get(i);
			ret.add(createFileItem(entry));
		}
		return ret;
	}

	@Override
	protected Object loadItemIcon(BaseItem item) {
		// Items come from createFileItem, so the cast to FileItem matches.
		FileItem fileItem = (FileItem)item;
		return getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.fileName, fileItem.kind, fileItem.localPath, fileItem.modified);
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
		// A missing modified date leaves the lower-left text unset. Otherwise it is formatted with
		// the R.string.F103 pattern.
		if (item.modified != null) {
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
		}

		return item;
	}

	class FileItem extends BaseItem {
		String scheme;
		String fileName;
 		Date modified;
 		File localPath;
	}


	/**
	 * 情報アイコン選択
	 */
	private BaseFileList.onItemInfoClickListener mInfoClickListener = new BaseFileList.onItemInfoClickListener() {
		@Override
		public void onItemInfoClick(int position) {
			FileItem item = (FileItem)getItem(position);
			// Only kind 0 items open details; other kinds ignore the info icon.
			if (item.kind == 0) {
				Intent intent = new Intent(FileKindList.this, DetailInfo.class);

				// DetailInfo receives the same root flag, search flag, key and file-name filter as
				// this list's query, plus the position from getRealPosition.
				intent.putExtra("is_root", isRootFolder());
				intent.putExtra("file_index", getRealPosition(position));
				intent.putExtra("file_id", item.fileId);
				intent.putExtra("search_flag", getSearchFlag());
				intent.putExtra("search_key", getSearchKey());
				intent.putExtra("search_file_name", getSearchFileName());

				startActivity(intent);
			}
		}
	};


	// ファイルリストクリック時
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem item = (FileItem)getItem(position);
		// As with the info icon, items of other kinds do nothing on click.
		if (item.kind == 0) {
			startPreview(item, position);
		}
		return;
	}

	/**
	 * ファイルタイプ取得
	 *
	 * @return 1:写真 2:動画 3:その他
	 */
	private int getFileType(FileItem item) {
		String fileName = item.fileName;
		// Defaults to 3. The photo check runs first, so a name that matches both checks is treated
		// as a photo.
		int mFileType = 3;
		if (MyPocketUtils.isPhotoFromMyPocket(fileName)) {
			mFileType = 1;
		} else if (MyPocketUtils.isMovie(fileName)) {
			mFileType = 2;
		}
		return mFileType;
	}


	/**
	 * プレビュー起動処理
	 */
	void startPreview(FileItem item, int position) {
		int mFileType = getFileType(item);

		switch (mFileType) {
		case 1: { //写真ビューア起動
			Intent intent = new Intent();
			// PhotoPreview gets the total count, folder_kind 1 and the same search parameters
			// DetailInfo receives.
			intent.putExtra("count", mCount);

			intent.setClass(this, PhotoPreview.class);
			intent.putExtra("folder_kind",1);

			intent.putExtra("is_root", isRootFolder());
			intent.putExtra("file_index", getRealPosition(position));
			intent.putExtra("file_id", item.fileId);
			intent.putExtra("search_flag", getSearchFlag());
			intent.putExtra("search_key", getSearchKey());
			intent.putExtra("search_file_name", getSearchFileName());

			startActivityForResult(intent,REQUEST_PHOTOPREVIEW);
		}
		break;
		case 2: { //動画ビューア起動
			Intent intent = new Intent();
			intent.setClass(this, MoviePreview.class);
			// No sharegroup_id is passed, so MoviePreview falls back to group "0".
			intent.putExtra("movie_file_id", item.fileId);
			intent.putExtra("movie_file_name", item.fileName);

			startActivity(intent);
		}
		break;
		case 3: {// その他のファイルは編集タスクで開く
			// Files that are neither photos nor movies are opened through EditTask, with null as
			// its fourth argument.
			EditTask task = new EditTask(this, getService(), item.fileId, null, item.fileName);
			task.execute();
		}
		break;
		}
		return;
	}
}
