/*
 * Browses local folders and starts an upload screen for a chosen file. getEntryList asks the
 * service's file manager for the root listing, by passing null, or for the folder named by the
 * search key. createItemList turns the result into FileItem rows, headed by a parent-folder row
 * outside the root. The first listing received fixes mRootPath, and isRootPath compares the search
 * key against it. That check decides the title, whether a parent row appears, and where clicking
 * that row leads. onItemClick opens UploadInfo for a file, or changes the search key to navigate
 * into a folder.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;

/**
 * ローカルのファイルリストを表示するUI
 */

public class LocalFileList extends BaseFileList {

	/**
	 * Absolute path of the folder being shown, refreshed by each listing; it is handed to the
	 * multiple-selection screen.
	 */
	private String mLocationPath = null;
	/**
	 * Set once from the first listing and treated as the root from then on.
	 */
	private String mRootPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                setInfoIcomDisp(false);
		initViews();
		setStartupHint(R.string.H26);
		setEmptyText(getString(R.string.F65));
		setInitTitleText(R.string.T37);
	}

        @Override
  public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(newConfig);
          // The button setup from onCreate is run again after a configuration change, so the
          // listener and visibility are applied anew.
          initViews();
  }

	private void initViews() {
		// With an action bar the click is registered through it, otherwise on the view itself; in
		// both cases the button is made visible.
		if(isActionBarSet()){
			setActionBarOnClickListener(R.id.button_up_multiple, this);
		}else {
			findViewById(R.id.button_up_multiple).setOnClickListener(this);
		}
		findViewById(R.id.button_up_multiple).setVisibility(View.VISIBLE);
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FileItem item = (FileItem)getItem(position);

		// 0: ファイル
		if(item.kind == 0) {
			SharedPreferences prefs =  CommonUtils.getSharedPreferences(LocalFileList.this, CommonUtils.getUserId());

			Intent intent = new Intent(this, UploadInfo.class);
			// The flag is the inverse of the local-upload preference: when that preference is
			// true, without_confirm is false.
			intent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());
			intent.putExtra("filepath", item.localPath.getAbsolutePath());
			intent.putExtra("filename", item.upperLeftText);
			intent.putExtra("latitude", item.latitude);
			intent.putExtra("longitude", item.longitude);
			// Types 1 and 2 send the shot date from getShotDate; if none is found, no datetime
			// extra is sent at all.
			if(item.type == 1 || item.type == 2) {
				Date dateTaken = CommonUtils.getShotDate(getContentResolver(), item.localPath.getAbsolutePath(), item.shotDate);
				if (dateTaken != null) {
					// 撮影日が取れる場合、撮影日を設定
					intent.putExtra("datetime", dateTaken.getTime());
				}
			} else {
				// それ以外の種別の場合は更新日時を設定
				intent.putExtra("datetime", item.modified.getTime());
			}
			intent.putExtra("filescheme", item.scheme);
			intent.putExtra("filetype", item.type);
			intent.putExtra("fileid", item.fileId);
			intent.putExtra("filekind", item.kind);

			startActivity(intent);
		} else {
			// A folder row navigates; the parent row while at the root sets null, which
			// getEntryList turns into the root listing.
			mLocationPath = item.localPath.getAbsolutePath();
			// 親フォルダだが現在のフォルダがルートフォルダの場合はnullにしてルートフォルダ表示
			if(item.goParentFolder == true && isRootPath() == true) {
				mLocationPath = null;
			}
		    addHistory();
			setSearchKey(mLocationPath);
		}
	}


	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int showLimit, String searchFileName) {

	    // ルートフォルダの場合
		if(isRootPath() == true) {
			// null asks the file manager for the root listing.
			return getService().getFileManager().getLocalFileList(null);
        } else {
			return getService().getFileManager().getLocalFileList(new File(searchKey));
		}
	}

	@Override
	protected List<BaseItem> createItemList(EntryList files) {

		ArrayList<BaseItem> files_item = new ArrayList<BaseItem>();;
		// The current path is taken from the returned listing, not from the search key.
		mLocationPath = files.getLocalPath().getAbsolutePath();
		if(mRootPath == null) {
			mRootPath = mLocationPath;
			setRootFolder(mLocationPath);
		}

		// ルートフォルダ以外の場合、親階層への項目を追加
		if(isRootPath() != true) {

			// getParent returns null at the top of the file system, so no parent row is added
			// there and the title falls back to the path.
			String parentFolderPath = files.getLocalPath().getParent();

			String title = "";
			if(parentFolderPath != null && parentFolderPath.length() > 0) {
				files_item.add(createParentDirectoryItem(parentFolderPath));
				title = files.getTitle();// タイトル取得
			}
			// Fallback title is the last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera";
			// the length check leaves the title empty when the split yields nothing.
			if("".equals(title)) {
				// 取得できなければ自身のパスから取得
				String[] split = mLocationPath.split("/");
				if(split.length > 0) {
					title = split[split.length-1];
				}
			}
			setTitleText(title);	// タイトルセット
		} else {
			// ルートフォルダの場合、タイトルをセットする
			setTitleText(getString(R.string.T37));
		}

		// ファイル取得個数が0なら複数選択無効
		View multiButton = findViewById(R.id.button_multiple);
		// Multiple selection is disabled when the folder has no entries.
		multiButton.setEnabled(files.getCount() != 0);

		// Entries follow the parent row, if one was added.
		for(EntryList.Entry file : files.getEntryList())
		{
			files_item.add(createFileItem(file));
		}

		return files_item;
	}

	private FileItem createParentDirectoryItem(String parentFolderPath) {

		FileItem item = new FileItem();

		item.scheme = "file";
		item.fileId = "";
		item.localPath = new File(parentFolderPath);
		// kind 1 makes onItemClick treat the row as a folder, and goParentFolder lets it detect a
		// step above the root.
		item.kind = 1;
		item.goParentFolder = true;
		item.centerLeftText = getString(R.string.F110);

		return item;
	}

	private FileItem createFileItem(EntryList.Entry file)
	{
		FileItem item = new FileItem();

		item.localPath = file.getLocalPath();
		item.upperLeftText = file.getFileName();
		item.latitude = file.getLatitude();
		item.longitude = file.getLongitude();
		item.modified = file.getModified();
		item.shotDate = file.getShotDate();
		item.kind = file.getKind();

		if(item.modified != null) {
			// The date pattern comes from resource F103; with no modified date the lower text
			// stays unset.
			item.lowerLeftText = new SimpleDateFormat( getString(R.string.F103) ).format(item.modified);
		}

		// Any non-zero kind gets the folder mark, matching onItemClick, where only kind 0 counts
		// as a file.
		if(item.kind != 0) {
			item.showDirectoryMark = true;
		}

		item.scheme = file.getScheme();
		item.fileId = file.getFileId();
		item.type = file.getFileType();

		return item;
	}

	@Override
	protected Object loadItemIcon(BaseItem item) {
		FileItem fileItem = (FileItem)item;
		// The thumbnail is looked up by scheme, id, name, kind, path and modified date.
		FileInfo fileInfo = getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.upperLeftText, fileItem.kind, fileItem.localPath, fileItem.modified);
		return fileInfo;
	}

	/**
	 * ルートフォルダ表示中かをチェックする
	 */
	private boolean isRootPath() {
		// ルートフォルダ指定時、または、ルートフォルダまで戻った時
                return isRootFolder() || (mRootPath != null && getSearchKey().equals(mRootPath));
	}

	@Override
	protected void startMultiple() {
		// The multiple-selection screen opens on the folder and title currently shown.
		Intent intent = new Intent(this, LocalFileListMultiple.class);
		intent.putExtra("location_path", mLocationPath);
		String title = getTitleText();
		intent.putExtra("title", title);
		startActivity(intent);
	}

	class FileItem extends BaseItem {
		File localPath;
		File parentPath;
		Date modified;
		Date shotDate;
		String latitude;
		String longitude;
		String scheme;
		int type;
		boolean goParentFolder = false;
	}

}
