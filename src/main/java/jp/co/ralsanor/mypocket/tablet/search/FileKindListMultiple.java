/*
 * Shows a multi-select list of the files in one category, fetched through the service's file
 * manager with the search flag and key that the base list supplies. Each entry becomes a checkable
 * item showing its name and formatted modified date. The tag, delete, send and download buttons
 * each start a background task on the selected items. These tasks pass each item's file ID, or its
 * folder ID when the file ID is null or empty, to the file manager.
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

public class FileKindListMultiple extends BaseFileListMultiple {
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews runs again from onConfigurationChanged, so the title and the visible search
		// bar are set up after both creation and a configuration change.
		this.initViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.initViews();
	}
	
	private void initViews() {
		String title = getIntent().getStringExtra("title");
		// The "title" extra is optional; when it is absent the title is left as the base class set
		// it.
		if (title != null) {
			setInitTitleText(title);
		}
		findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
	}

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey, int mode, int page,
			int rows, String fileName) {
		// The arguments pass straight through, so this list shows whatever the file manager
		// returns for the flag and key.
		return getService().getFileManager().getFileList(searchFlag, searchKey, mode, page, rows,
				fileName);
	}

	/**
	 * EntryListに含まれる情報をList<Item>に変換する
	 */
	@Override
	protected List<BaseItem> createItemList(final EntryList entryList) {
		ArrayList<BaseItem> list = new ArrayList<BaseItem>();
		
		// One item per entry, in entry order; an empty entry list yields an empty item list.
		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry in = entryList.getEntryList().get(i);
			BaseItem item = createFileItem(in);
			list.add(item);
		}
		
		return list;
	}
	
	private FileItem createFileItem(EntryList.Entry in) {
		FileItem item = new FileItem();
		item.fileId = in.getFileId();
		item.folderId = in.getFolderId();
		item.scheme = in.getScheme();
		item.fileName = in.getFileName();
		item.kind = in.getKind();
		item.localPath = in.getLocalPath();
		item.modified = in.getModified();
		
		item.upperLeftText = item.fileName;
		if (item.modified != null) {
			// The date pattern comes from string resource F103; a null modified date leaves
			// lowerLeftText unset.
			item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
		}
		// Every item gets a checkbox, since the buttons act on the checked items.
		item.showCheckBox = true;
		
		return item;
	}
	
	/**
	 * Resolves the ID that the tasks send: an item whose file ID is "" and whose folder ID is "A"
	 * resolves to "A", while a non-empty file ID always wins.
	 */
	private String getId(final FileItem item) {
		if (item.fileId == null || item.fileId.length() == 0) {
			return item.folderId;
		} else {
			return item.fileId;
		}
	}

	@Override
	protected Object loadItemIcon(final BaseItem baseItem) {
		FileItem item = (FileItem)baseItem;
		return getService().getFileManager().getThumbnail(item.scheme, item.fileId, item.fileName,
				item.kind, item.localPath, item.modified);
	}
	
	@Override
	public void onClick(final View v) {
		// Only the four task buttons are handled here; any other view ID falls through to the base
		// class.
		switch (v.getId()) {
		case R.id.button_tag:
			new TagEditTask().execute();
			break;
		case R.id.button_delete:
			new DeleteTask().execute();
			break;
		case R.id.button_send:
			new ShareTask().execute();
			break;
		case R.id.button_download:
			new DownloadTask().execute();
			break;
		default:
			super.onClick(v);
			break;
		}
	}


	/** 削除処理用非同期タスク */
	class DeleteTask extends BaseFileList.BaseDeleteTask {

		@Override
		protected Result doDeleteItem(final BaseItem baseItem) {
			// Deletion and the info lookup resolve the item's ID the same way through getId.
			return getService().getFileManager().deleteFile(getId((FileItem)baseItem));
		}

		@Override
		protected Result doGetFileInfo(final BaseItem baseItem) {
			return getService().getFileManager().getFileInfo(getId((FileItem)baseItem));
		}
		
	}
	/** 共有処理用非同期タスク */
	class ShareTask extends BaseFileList.BaseShareTask {

		@Override
		protected UriList doGetDownloadUri(final BaseItem[] values) {
			// The two arrays are parallel: fileIds[i] and kinds[i] both come from values[i].
			String[] fileIds = new String[values.length];
			int[] kinds = new int[fileIds.length];
			for (int i = 0; i < fileIds.length; i++) {
				FileItem item = (FileItem)values[i];
				fileIds[i] = getId(item);
				kinds[i] = item.kind;
			}
			return getService().getFileManager().getDownloadUrl(fileIds, kinds);
		}
		
	}
	/** ダウンロード処理用非同期タスク */
	class DownloadTask extends BaseFileList.BaseDownloadTask {

		@Override
		protected EntryList doCreateDownloadList(final BaseItem baseItem) {
			FileItem item = (FileItem)baseItem;
			return getService().getFileManager().createDownloadList(getId(item), item.kind);
		}
		
	}
	/** タグ編集処理用非同期タスク */
	class TagEditTask extends BaseFileList.BaseTagEditTask {

		@Override
		protected EntryList doCreateAllFileList(final BaseItem item) {
			return null;
		}
		
	}
	
	/**
	 * Holds the entry fields that createFileItem copies, so loadItemIcon can build a thumbnail
	 * without asking for the entry again.
	 */
	class FileItem extends BaseFileList.BaseItem {
		String fileName;
		Date modified;
		File localPath;
		String scheme;
	}
	
}
