/*
 * Shows a multi-select list of files found by a filename search, built on a base list screen that
 * calls getEntryList to fetch a page and createItemList to turn it into rows. Entries come from
 * the root listing or from a folder listing, depending on isRootFolder. Each entry becomes a
 * FileItem with its name at the upper left and its formatted modified date at the lower left.
 * Thumbnails are loaded per item. Toolbar buttons start download, tag edit, delete and share tasks
 * that act on the checked items, and most of these identify an item through getId, which falls
 * back to the folder ID when no file ID is set.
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
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple;

public class FilenameSearchMultiple extends BaseFileListMultiple {

	/**
	 * Sent as the search flag on every folder listing request; getEntryList ignores the searchFlag
	 * argument it receives.
	 */
	private static final String SEARCH_FLAG_FOLDER = "1";

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The title and search bar are applied again after a configuration change, just as in
		// onCreate.
		initViews();
	}

	private void initViews() {

		final String title = getIntent().getStringExtra("title");
		// The base title is replaced only when the intent carries a title extra.
		if (title != null) {
			setInitTitleText(title);
		}

		findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
	}

	@Override
	protected EntryList getEntryList(final String searchFlag, final String searchKey, final int searchTarget, final int pageNo, final int showLimit, final String searchFileName) {
		// This stays null when no file name is given and the current folder is the root, so no
		// request is made in that case.
		EntryList entryList = null;

		// ファイル名が指定されている場合
		if (searchFileName != null) {
			// ルートフォルダの場合はルートのファイル一覧を取得
			if (isRootFolder()) {
				// mRootKey is cleared before the request and set to the returned current folder ID
				// only when the status is 1, so a failed root fetch leaves it null.
				mRootKey = null;
				entryList = getService().getFileManager().getRootFileList(searchTarget, pageNo, showLimit, searchFileName);
				if (entryList.getStatus() == 1) {
					mRootKey = entryList.getCurrentFolderId();
				}

			} else {
				// 通常時はフォルダ内のファイル一覧を取得
				entryList = getService().getFileManager().getFileList(SEARCH_FLAG_FOLDER, searchKey, searchTarget, pageNo, showLimit, searchFileName);

			}
		} else {
			// 通常時はフォルダ内のファイル一覧を取得
			if (!isRootFolder()) {
				entryList = getService().getFileManager().getFileList(SEARCH_FLAG_FOLDER, searchKey, searchTarget, pageNo, showLimit, searchFileName);
			}
		}

		return entryList;
	}

	@Override
	protected List<BaseItem> createItemList(final EntryList entryList) {

		final ArrayList<BaseItem> ret = new ArrayList<BaseItem>();

		// 取得した一覧を表示用データに変換して保持する
		for (int i = 0; i < entryList.getEntryList().size(); ++i) {
			final EntryList.Entry file = entryList.getEntryList().get(i);
			ret.add(createFileItem(file));
		}

		return ret;
	}

	private FileItem createFileItem(final EntryList.Entry file) {

		final FileItem item = new FileItem();
		item.fileId = file.getFileId();
		item.folderId = file.getFolderId();
		item.scheme = file.getScheme();
		item.fileName = file.getFileName();
		item.kind = file.getKind();
		item.localPath = file.getLocalPath();
		item.modified = file.getModified();

		// ・一覧表示左上にファイル名を表示する。
		item.upperLeftText = item.fileName;
		// ・一覧表示左下に更新日を表示する。
		if(item.modified != null) {
			// The date pattern comes from string resource F103; when modified is null the
			// lower-left text is left unset.
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
		}

		// Every row gets a check box so several files can be selected for the toolbar actions.
		item.showCheckBox = true;

		return item;
	}

	/**
	 * Example: an item with fileId "" and folderId "f1" yields "f1", so folder rows can be
	 * downloaded, deleted or shared by the same calls.
	 */
	private String getId(final FileItem item) {
		if (item.fileId == null || item.fileId.length() == 0) {
			return item.folderId;
		}

		return item.fileId;
	}

	@Override
	protected Object loadItemIcon(final BaseItem baseItem) {
		final FileItem item = (FileItem) baseItem;
		// The thumbnail request uses fileId as it stands, not getId.
		return getService().getFileManager().getThumbnail(item.scheme, item.fileId, item.fileName, item.kind, item.localPath, item.modified);
	}

	@Override
	public void checkItemSelected() {

		// Delete is disabled at the first checked item whose kind isDeletableKind rejects; one
		// such item is enough, so the loop stops there.
		final BaseItem[] checkedItems = getCheckedItems();
		for (final BaseItem item : checkedItems) {
			if (!isDeletableKind(item.kind)) {
				// 選択された項目の中に削除不可能な種別があるので、
				// 削除ボタンを非活性にして抜ける。
				findViewById(R.id.button_delete).setEnabled(false);
				break;
			}
		}
	}

	@Override
	public void onClick(final View view) {
		// Each action button starts a new task instance per click; any other view falls through to
		// the base handler.
		switch (view.getId()) {
		case R.id.button_download:
			new DownloadTask().execute();
			break;

		case R.id.button_tag:
			new TagEditTask().execute();
			break;

		case R.id.button_delete:
			new DeleteTask().execute();
			break;

		case R.id.button_send:
			new ShareTask().execute();
			break;

		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * Adds the name, scheme, modified date and local file to the base item; fileId, folderId and
	 * kind are also filled in createFileItem.
	 */
	class FileItem extends BaseItem {
		String fileName;
		String scheme;
		Date modified;
		File localPath;
	}

	class DownloadTask extends BaseDownloadTask {

		@Override
		protected EntryList doCreateDownloadList(final BaseItem baseItem) {
			final FileItem item = (FileItem) baseItem;
			// The download list for each item is built from getId and the item's kind.
			return getService().getFileManager().createDownloadList(getId(item), item.kind);
		}
	}

	class DeleteTask extends BaseDeleteTask {

		@Override
		protected Result doDeleteItem(final BaseItem baseItem) {
			final FileItem item = (FileItem) baseItem;
			// Deletion and the file-info lookup are both keyed by getId.
			return getService().getFileManager().deleteFile(getId(item));
		}

		@Override
		protected Result doGetFileInfo(final BaseItem baseItem) {
			final FileItem item = (FileItem) baseItem;
			return getService().getFileManager().getFileInfo(getId(item));
		}
	}

	class TagEditTask extends BaseTagEditTask {

		@Override
		protected EntryList doCreateAllFileList(final BaseItem item) {
			// The full file list is built from the item's folderId, not from getId.
			final EntryList all = getService().getFileManager().createAllFilesList(item.folderId);
			return all;
		}
	}

	class ShareTask extends BaseShareTask {

		@Override
		protected UriList doGetDownloadUri(final BaseItem[] checked) {

			// 複数のコンテンツIDと種別を取得
			final int size = checked.length;
			// contentIds[i] and kinds[i] both describe checked[i], so the two arrays have
			// checked.length entries each and go out in a single request.
			final String[] contentIds = new String[size];
			final int[] kinds = new int[size];
			for (int i = 0; i < size; i++) {
				final FileItem item = (FileItem) checked[i];
				contentIds[i] = getId(item);
				kinds[i] = item.kind;
			}

			return getService().getFileManager().getDownloadUrl(contentIds, kinds);
		}
	}
}
