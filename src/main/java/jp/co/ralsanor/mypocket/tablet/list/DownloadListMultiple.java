/*
 * Multiple-selection view of the download folder whose only enabled action is deleting checked
 * local files. onCreate roots the list at the download folder and starts at the path passed in the
 * search_key extra. getEntryList lists that directory, and createItemList builds checkable rows.
 * Pressing delete starts DeleteTask, which posts a confirmation dialog to the main thread.
 * Confirming runs DeleteExecuteTask, which deletes each checked item's local file, posts a hint
 * and finishes the activity.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class DownloadListMultiple extends BaseFileListMultiple {

	/**
	 * Carries the same fields as DownloadFileList.FileItem but is a separate type; loadItemIcon
	 * and DeleteExecuteTask cast rows to this one.
	 */
	class FileItem extends BaseFileList.BaseItem {

		/** ローカル上のパス */
		File parentPath;
		File localPath;
		int type;
		Date shotDate;
		Date modified;
		/** 親フォルダに上がるか否かのフラグ */
		boolean goParentFlag = false;
		String scheme;
	}
	
	/**
	 * Created on the main thread in onCreate; both background tasks post their UI work through it.
	 */
	private Handler mHandler;
	
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple#onCreate(android.os
	 * .Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initViews();

		String rootName = DownloadManager.getDownloadFolderPath();
		setRootFolder(rootName);
		// The root stays the download folder, while the starting folder comes from the search_key
		// extra.
		rootName = getIntent().getStringExtra("search_key");
		setSearchKey(rootName);
		// The title is always the fixed download label, whatever folder is shown.
		setTitle();

		super.setInfoIcomDisp(false);
		super.setEmptyText(getString(R.string.F65));
		
		mHandler = new Handler();
	}

	/**
	 * 現在開いているFOLDER名に応じたタイトル情報を設定する
	 */
	private void setTitle() {
		setTitleText(getString(R.string.terminal_03));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		initViews();
	}

	/**
	 * Local files offer only deletion. Share, send, download, tag and print menu are disabled here
	 * and again in checkItemSelected, so both places must stay in step; copy is hidden.
	 */
	private void initViews() {
		findViewById(R.id.button_copy).setVisibility(View.GONE);
		View button_share = this
				.findViewById(R.id.button_share_menu);
		button_share.setEnabled(false);

		View button_send = this.findViewById(R.id.button_send);
		button_send.setEnabled(false);

		View button_download = this
				.findViewById(R.id.button_download);
		button_download.setEnabled(false);

		View button_tag = this.findViewById(R.id.button_tag);
		button_tag.setEnabled(false);

		View button_print_menu = this
				.findViewById(R.id.button_print_menu);
		button_print_menu.setEnabled(false);
	}

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int showLimit, String searchFileName) {
		// Paging and filter arguments are ignored; the whole directory is listed.
		return getService().getFileManager().getLocalFileList(
				new File(searchKey));
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.ralsanor.mypocket.tablet.list.BaseFileList#createItemList(jp.co.
	 * nttr.mypocket.tablet.lib.EntryList)
	 */
	@Override
	protected List<BaseFileList.BaseItem> createItemList(EntryList entryList) {
		ArrayList<BaseFileList.BaseItem> items = new ArrayList<BaseFileList.BaseItem>();

		// For kinds that isDeletableKind rejects, createFileItem returns null and that null is
		// still added to the list; DeleteExecuteTask skips null rows.
		for (int i = 0; i < entryList.getEntryList().size(); i++) {
			EntryList.Entry entry = entryList.getEntryList().get(i);
			if (entry != null)
				items.add(createFileItem(entry));
		}

		return items;
	}

	private FileItem createFileItem(EntryList.Entry entry) {
		FileItem fileItem = new FileItem();
		fileItem.localPath = entry.getLocalPath();
		fileItem.upperLeftText = entry.getFileName();

		fileItem.modified = entry.getModified();
		// Dates are formatted and fields copied only for deletable kinds.
		if (!isDeletableKind(entry.getKind())) {
			return null;
		} else {
			if (fileItem.modified != null) {
				SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.F103));
				fileItem.lowerLeftText = dateFormat.format(fileItem.modified);
			}
			fileItem.kind = entry.getKind();
			fileItem.scheme = entry.getScheme();
			fileItem.fileId = entry.getFileId();
			// Every kept row gets a checkbox and no directory mark, so folders are selected like
			// files.
			fileItem.showDirectoryMark = false;
			fileItem.showCheckBox = true;
			return fileItem;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return from any launched activity clears every check, whatever the request or result
		// code.
		int[] checkedIndex = getCheckedItemPositions();
		for (int i : checkedIndex) {
			setItemChecked(i, false);
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileList#loadItemIcon(jp.co.ralsanor.
	 * mypocket.tablet.list.BaseFileList.BaseItem)
	 */
	@Override
	protected Object loadItemIcon(BaseFileList.BaseItem baseItem) {
		FileItem fileItem = (FileItem) baseItem;
		return getService().getFileManager().getThumbnail(fileItem.scheme,
				fileItem.fileId, fileItem.upperLeftText, fileItem.kind,
				fileItem.localPath, fileItem.modified);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple#checkItemSelected
	 * ()
	 */
	@Override
	public void checkItemSelected() {
		// Runs on selection changes in place of the base logic and disables the same five buttons
		// as initViews, whatever is checked; the delete button is not touched here.
		View button_share = this
				.findViewById(R.id.button_share_menu);
		button_share.setEnabled(false);

		View button_send = this.findViewById(R.id.button_send);
		button_send.setEnabled(false);

		View button_download = this
				.findViewById(R.id.button_download);
		button_download.setEnabled(false);

		View button_tag = this.findViewById(R.id.button_tag);
		button_tag.setEnabled(false);

		View button_print_menu = this
				.findViewById(R.id.button_print_menu);
		button_print_menu.setEnabled(false);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple#onClick(android
	 * .view.View)
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Only delete is handled here; every other button goes to the base class.
		case R.id.button_delete:
			// Each press creates a new task, because an AsyncTask can be executed only once.
			new DeleteTask().execute();
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	class DeleteTask extends AsyncTask<Void, Void, Result> {
		/**
		 * pankz is always null here; the listener treats a null result the same as declining.
		 */
		private void showDeleteConfirmDialog(int msgid, final String pankz) {
			CommonDialog.DeleteConfirmWindow confirm = new CommonDialog.DeleteConfirmWindow(
					DownloadListMultiple.this, getString(msgid), pankz);
			confirm
					.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
						@Override
						public void confirm(Boolean result) {
							if (result != null && result) {
								new DeleteExecuteTask().execute();
							}
						}
					});
			confirm.show();
		}

		@Override
		protected Result doInBackground(Void... arg0) {

			// DeleteTask's background step only posts the confirmation dialog to the main thread
			// and returns null; the actual deletion is left to DeleteExecuteTask.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					showDeleteConfirmDialog(R.string.D18, null);
				}
			}); 
			
			return null;
		}

		class DeleteExecuteTask extends AsyncTask<Void, Void, Result> {
			int[] mCheckedIndices;

			@Override
			protected Result doInBackground(Void... params) {
				// Checked positions are read when the deletion runs, after the user has confirmed.
				mCheckedIndices = getCheckedItemPositions();

				for (int i = 0; i < mCheckedIndices.length; i++) {
					// Positions index the base class's mItems, so they must still match the
					// displayed list.
					FileItem fileItem = (FileItem) mItems
							.get(mCheckedIndices[i]);
					
					if (fileItem != null)
						getService().getFileManager().deleteLocalFile(fileItem.localPath);
				}
				
				// The hint popup needs the main thread, so it is posted through the Handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						CommonUtils.hintPopup(DownloadListMultiple.this,
								getString(R.string.H18));
					}
				});
				// Finishes right after the loop; the result of deleteLocalFile is not checked, so
				// the hint appears even if a deletion failed.
				finish();
				return null;
			}
		}
	}
}
