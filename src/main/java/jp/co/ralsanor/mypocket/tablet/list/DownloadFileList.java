/*
 * Browses the local download folder as a file list, opening files in an external viewer and moving
 * into subfolders. onCreate first moves pending downloads through DownloadManager, passes the
 * added paths to the media scanner and deletes MediaStore image rows for removed paths. It then
 * roots the list at the download folder. The search key holds the current directory path:
 * getEntryList lists that directory, and createItemList builds rows from it, putting a parent row
 * first below the root. onItemClick either launches a view Intent or saves history and sets the
 * chosen folder as the new search key.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileSystemManager;

public class DownloadFileList extends BaseFileList {

	/**
	 * Row model for this list; parentPath, type and shotDate are never set in this class.
	 */
	class FileItem extends BaseItem {
		/** ローカル上のパス */
		File parentPath;
		File localPath;
		int type;
		Date shotDate;
		Date modified;
		/** 親フォルダに上がるか否かのフラグ */
		boolean goParentFlag = false;
		/**
		 * "file" for the parent row, otherwise copied from the entry; passed to getThumbnail
		 * together with the path and modified date.
		 */
		String scheme;
	}
	
	/**
	 * isRootPath appends "/" to the search key before comparing, so the root only matches when
	 * this value ends with "/".
	 */
	private String mDownloadPath;
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileList#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FileSystemManager.MoveResults moveResults = DownloadManager.moveDownloadFile();
		if (moveResults != null) {
			// Newly added files go to the media scanner so they are indexed, with no completion
			// callback.
			if (moveResults.addedPath != null
					&& moveResults.addedPath.size() != 0)
				MediaScannerConnection.scanFile(this,
						moveResults.addedPath.toArray(new String[0]), null,
						null);

			if (moveResults.removedPath != null
					&& moveResults.removedPath.size() != 0) {
				ContentResolver cr = getContentResolver();
				for (String path : moveResults.removedPath) {
					// For each removed path, MediaStore image rows whose DATA column equals that
					// path are deleted.
					cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA
							+ "=?", new String[] { path });
				}
			}
		}

		mDownloadPath = DownloadManager.getDownloadFolderPath();
		// The search key is the current directory path; getEntryList wraps it in a File.
		setSearchKey(mDownloadPath);
		setRootFolder(mDownloadPath);
		initViews();

		setInitTitleText(getString(R.string.terminal_03));
		setEmptyText(getString(R.string.F65));

		setMultipleClass(DownloadListMultiple.class);

		setInfoIcomDisp(false);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applied after a configuration change so the multiple-selection button stays visible.
		initViews();
	}

	private void initViews() {
		View button_multiple = this
				.findViewById(R.id.button_multiple);
		button_multiple.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		FileItem item = (FileItem) getItem(position);

		
		
		// Kind 0 is handled as a file; any other kind is handled as a folder, including the parent
		// row, which has kind 1.
		if (item.kind == 0) {
			Intent intent = getViewLocalFileIntent(item.localPath
					.getAbsolutePath());
			try {
				startActivity(intent);
			} catch (Exception e) {
				DebugUtil.printStackTrace(e);
				CommonUtils.hintPopup(this, getString(R.string.H60));
			}
		} else {
			String locationPath = item.localPath.getAbsolutePath();
			if (item.goParentFlag) {
				// If the current path is already the root, the parent row leads to the root itself
				// rather than above it.
				if (isRootPath()) {
					locationPath = mDownloadPath;
				}
			}
			// The current folder is saved to history before the search key switches to the new
			// path.
			addHistory();
			setSearchKey(locationPath);
		}
	}

	/**
	 * ローカルファイルを開くためのIntentを作成する
	 * 
	 * @param path
	 *            ローカルパス
	 * @return Intent
	 */
	private Intent getViewLocalFileIntent(String path) {
		Intent intent = null;
		Uri uri = null;

		File file = new File(path);

		String name = file.getName();
		// The extension is the text after the last dot. For example, "Photo.JPG" gives "jpg",
		// which MimeTypeMap maps to image/jpeg. A name with no dot uses the whole name as the
		// suffix, and the type is then usually null.
		String[] paths = name.split("\\.");

		if (paths.length > 0) {
			String suffix = paths[paths.length - 1].toLowerCase();
			String typeName = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(suffix);
			uri = Uri.fromFile(file);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setDataAndType(uri, typeName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int showLimit, String searchFileName) {
		// Paging and filter arguments are ignored; the whole directory named by the search key is
		// listed.
		return getService().getFileManager().getLocalFileList(
				new File(searchKey));
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entryList) {
		List<BaseItem> items = new ArrayList<BaseItem>();

		if (!isRootPath()) {
			// A parent row is added only when the folder has a parent path. The title falls back
			// to the last path segment, for example "photos" for "/sdcard/dl/photos".
			String parentFolderPath = entryList.getLocalPath().getParent();
			String parentName = "";

			if (parentFolderPath != null && parentFolderPath.length() > 0) {
				items.add(createParentDirectoryItem(parentFolderPath));
				parentName = entryList.getTitle();
			}

			if ("".equals(parentName)) {
				String[] titles = entryList.getLocalPath().getAbsolutePath().split("/");
				parentName = titles[titles.length - 1];
			}

			setTitleText(parentName);
		} else {
			setTitleText(getString(R.string.terminal_03));
		}

		// Null entries are skipped; all others become rows in list order.
		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry entry = entryList.getEntryList().get(i);

			if (entry != null)
				items.add(createFileItem(entry));
		}

		return items;
	}
	
	/**
	 * Replaces the base scroll handling with nothing, since getEntryList already returns the whole
	 * directory at once.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileList#loadItemIcon(jp.co.ralsanor.
	 * mypocket.tablet.list.BaseFileList.BaseItem)
	 */
	@Override
	protected Object loadItemIcon(BaseItem baseItem) {
		FileItem fileItem = (FileItem) baseItem;
		return getService().getFileManager().getThumbnail(fileItem.scheme,
				fileItem.fileId, fileItem.upperLeftText, fileItem.kind,
				fileItem.localPath, fileItem.modified);
	}

	/**
	 * Builds the parent row: kind 1 so onItemClick navigates into it, goParentFlag set, an empty
	 * fileId, and a label from F110.
	 */
	private FileItem createParentDirectoryItem(String parentFolderPath) {
		FileItem fileItem = new FileItem();

		fileItem.scheme = "file";
		fileItem.fileId = "";
		fileItem.localPath = new File(parentFolderPath);
		fileItem.kind = 1;
		fileItem.goParentFlag = true;
		fileItem.centerLeftText = getString(R.string.F110);

		return fileItem;
	}

	private FileItem createFileItem(EntryList.Entry entry) {
		FileItem fileItem = new FileItem();

		fileItem.localPath = entry.getLocalPath();
		fileItem.upperLeftText = entry.getFileName();

		fileItem.modified = entry.getModified();
		if (fileItem.modified != null) {
			// The date pattern comes from a string resource, so the displayed format follows that
			// resource.
			SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.F103));
			fileItem.lowerLeftText = dateFormat.format(fileItem.modified);
		}

		fileItem.kind = entry.getKind();
		fileItem.scheme = entry.getScheme();
		fileItem.fileId = entry.getFileId();
		if (fileItem.kind != 0) {
			// ディレクトリの場合ディレクトリマークを表示する
			fileItem.showDirectoryMark = true;
		}

		return fileItem;
	}

	/**
	 * Appends a trailing slash to the search key before comparing. For example, "/sdcard/Download"
	 * becomes "/sdcard/Download/" and matches a root stored with the slash.
	 */
	private boolean isRootPath() {
		String path = getSearchKey();
		if (!path.endsWith("/")) {
			path += "/";
		}
		return path.equals(mDownloadPath);
	}
}
