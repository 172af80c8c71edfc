/*
 * Adds multi-selection actions to the file list: onCreate picks a startup hint from the intent
 * action, and initViews hides the global menu, disables search and shows the action menu with a
 * copy button. Pressing copy gathers the checked items' IDs and names and launches
 * CopyingDirectorySelected for a result. An OK result with data stores the returned file IDs in
 * mFilureFileIds and re-checks those items. onDataChanged applies the same checks once more after
 * a reload and then drops the list.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

/**
 * 複数ファイルを対象とするファイル
 * リストのベースとなる抽象クラス。
 */
public abstract class BaseFileListMultiple extends BaseFileList {

	/** 同一ユーザ内コピーのIntent要求コード. */
	private final static int INTENT_REQUEST_CODE_FILE_COPY = 10;

	/** ファイルタイプ. */
	private int mFileType;

	/** コピー失敗ファイルID. */
	private String[] mFilureFileIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		Intent intent = getIntent();
		String action = intent.getAction();
		// An action other than these six sets no startup hint here.
		if ("share".equals(action)) {
			setStartupHint(R.string.H14);
		} else if ("delete".equals(action)) {
			setStartupHint(R.string.H15);
		} else if ("tag".equals(action)) {
			setStartupHint(R.string.H16);
		} else if ("download".equals(action)) {
			setStartupHint(R.string.H38);
		} else if ("print".equals(action)){
			setStartupHint(R.string.H45);
		} else if ("copy".equals(action)){
			setStartupHint(R.string.H325);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// View state is saved before initViews and restored after it, so state held by the
		// existing views is put back once visibility and enabled flags are re-applied.
		SparseArray<Parcelable> container = new SparseArray<Parcelable>();
		getWindow().getDecorView().saveHierarchyState(container);
		initViews();
		getWindow().getDecorView().restoreHierarchyState(container);
	}

	/**
	 * 画面内のViewを各アプリ用に初期化します。
	 */
	private void initViews() {
		findViewById(R.id.framelayout_global_menu).
			setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).
			setVisibility(View.GONE);
		EditText editSearch = (EditText)findViewById(R.id.edittext_search);
		editSearch.setEnabled(false);
		// Disabling alone still lets the box take focus; clearing focusability keeps focus and the
		// keyboard away from it.
		editSearch.setFocusable(false);
		findViewById(R.id.button_search).setEnabled(false);
		findViewById(R.id.linearlayout_action_menu_main).
			setVisibility(View.VISIBLE);
		findViewById(R.id.button_copy).setVisibility(View.VISIBLE);
		findViewById(R.id.button_copy).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button_copy) {
			startSelectingCopyDirectory();
		} else {
			super.onClick(v);
		}
	}

	/**
	 * Kinds 0, 1, 3, 5 and 13 return true; any other value, negatives included, returns false.
	 */
	protected boolean isDeletableKind(int kind) {
		return kind == 0
			|| kind == 1
			|| kind == 3
			|| kind == 5
			|| kind == 13;
	}

	protected String getId(BaseItem item) {
		// An item with a null or empty fileId is identified by its folderId, which may itself be
		// null; startSelectingCopyDirectory skips items whose ID comes back null.
		return item.fileId == null || item.fileId.length() == 0
			? item.folderId : item.fileId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK is acted on for the copy request; a cancel or any other result code does
	    // nothing, and an OK result without data closes this screen.
	    if (requestCode == INTENT_REQUEST_CODE_FILE_COPY) {
			switch (resultCode) {
			case RESULT_OK:
		    	if (data == null) {
		    		finish();
		    	} else {
		    		mFilureFileIds = data.getStringArrayExtra("file_ids");
		    		checkedFilureCopyFile();
		    	}
			    break;
			}
	    } else {
			super.onActivityResult(requestCode, resultCode, data);
	    }
	}

	/**
	 * ファイルコピーする遷移先を設定するｸﾗｽを開始します。
	 */
	protected void startSelectingCopyDirectory() {
		BaseItem[] targetItems = getCheckedItems();
		if (targetItems != null) {
			List<String> fileIds = new ArrayList<String>();
			List<String> fileNames = new ArrayList<String>();
			// mFileType starts at 3 and becomes 4 once any included item has a nonzero kind: kinds
			// 0,0,1 give 4, kinds 0,0 give 3. Items with a null ID do not affect it.
			mFileType = 3;
			for (BaseItem item : targetItems) {
				if (item != null) {
					String fileId = getId(item);
					String fileName = item.upperLeftText;
					if (fileId != null) {
						if (item.kind != 0) {
							mFileType = 4;
						}
						fileIds.add(fileId);
						fileNames.add(fileName);
					}
				}
			}
			// パラメータをStringArray型にする。
			String[] strFileIds = fileIds.toArray(new String[0]);
			String[] strFileNames = fileNames.toArray(new String[0]);
			// Clearing old IDs before the launch keeps a later onDataChanged from re-checking
			// items left over from an earlier copy.
			mFilureFileIds = null;
			Intent intent = CopyingDirectorySelected.createIntent(this, strFileIds, strFileNames, mGroupId, mFileType);
			startActivityForResult(intent, INTENT_REQUEST_CODE_FILE_COPY);
		}
	}

	@Override
	protected void onDataChanged() {
		super.onDataChanged();
		checkedFilureCopyFile();
		// Dropping the IDs after one use means the re-check happens only on the first data change
		// after the copy returns.
		mFilureFileIds = null;
	}

	/**
	 * コピー失敗したファイルをチェックする。
	 */
	protected void checkedFilureCopyFile(){
		if(mFilureFileIds != null && mFilureFileIds.length > 0){
			// Existing checks are cleared and announced first, so afterwards only the returned IDs
			// are checked. Each ID toggles the first item whose fileId or folderId matches; an ID
			// not in mItems is ignored, and an ID listed twice toggles its item twice, leaving it
			// unchecked.
			mItemChecked.clear();
			onItemCheckedChange();
			for (String filureFileId : mFilureFileIds) {
				for (int index = 0; index < mItems.size(); index++) {
					BaseItem file = mItems.get(index);
					if (filureFileId.equals(file.fileId)
							|| filureFileId.equals(file.folderId)) {
						toggleItemChecked(index);
						break;
					}
				}
			}
		}
	}
}
