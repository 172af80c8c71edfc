/*
 * Multi-select version of the folder list: it shows the same entries with checkboxes and no go-up
 * row. initViews and checkItemSelected disable action buttons according to the group, the
 * read-only flag and the current selection. onClick sends each action button to an inner task
 * class, and those tasks call the file manager per item with the item's id and the group id.
 * Pull-to-refresh works as in FileList, but it reloads with true.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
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

/**
 * フォルダ一覧(リストアイテム多重選択時)Activityクラス<br>
 * BaseFileListMultipleの継承クラス
 *
 */
public class FileListMultiple extends BaseFileListMultiple {

	/**
	 * True only when the intent marks the group as read-only and not as the user's own. It then
	 * keeps the delete button disabled in a shared group.
	 */
	private boolean mReadonly = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean myGroup = getIntent().getBooleanExtra("my_sharegroup",false);
		boolean getReadOnly = getIntent().getBooleanExtra("read_only_sharegroup",false);
		if (!myGroup && getReadOnly)
			mReadonly=true;
		initViews();
    }

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
    }

    private void initViews() {
        Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		if (title != null) {
			setInitTitleText(title);
		}
		// In a shared group (non-null and not "0"), share, send, print and tag are disabled, and
		// delete is disabled only when read-only. Outside a shared group the search bar is shown
		// only when no search flag is set.
		if (mGroupId != null && !mGroupId.equals("0")) {
        	findViewById(R.id.button_share_menu).setEnabled(false);
        	findViewById(R.id.button_send).setEnabled(false);
        	findViewById(R.id.button_print_menu).setEnabled(false);
        	if (mReadonly)
            	findViewById(R.id.button_delete).setEnabled(false);
        	findViewById(R.id.button_tag).setEnabled(false);
        } else if (mSearchFlag == null) {
        	findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
        }
    }

	@Override
    protected EntryList getEntryList(String searchFlag,String searchKey,int searchTarget, int pageNo, int showLimit,String searchFileName) {
        EntryList entryList;
        if (isRootFolder()) {
			mRootKey = null;
            entryList = getService().getFileManager().getRootFileList(searchTarget,pageNo,showLimit, searchFileName,mGroupId);
            if (entryList.getStatus() == 1) {
                mRootKey =  entryList.getCurrentFolderId();
            }
        } else {
            entryList = getService().getFileManager().getFileList(searchFlag, searchKey,searchTarget, pageNo, showLimit, searchFileName,mGroupId);
        }
        return entryList;
    }

    @Override
    protected List<BaseItem> createItemList(EntryList entryList) {
        ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
        // No go-up row and no title change here, so every row is a real entry that can be checked.
        for (int i=0; i<entryList.getEntryList().size(); i++) {
            EntryList.Entry entry = entryList.getEntryList().get(i);
            BaseItem item = createFileItem(entry);
            itemList.add(item);
        }
        return itemList;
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
            SimpleDateFormat sdf1 = new SimpleDateFormat(getString(R.string.F103));
            item.lowerLeftText = sdf1.format(item.modified);
        }

        // Every row gets a checkbox.
        item.showCheckBox = true;

        return item;
    }

    @Override
    protected Object loadItemIcon(BaseItem item) {
        FileItem fileItem = (FileItem) item;
        return getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.fileName, fileItem.kind, fileItem.localPath,
				fileItem.modified,mGroupId);
    }

    @Override
    public void checkItemSelected() {
    	// Delete is disabled as soon as any checked item has a kind that is not deletable. This
    	// method only ever disables buttons.
    	for(BaseItem item:getCheckedItems()){
    		if (!isDeletableKind(item.kind)) {
            	findViewById(R.id.button_delete).setEnabled(false);
            	break;
            }
    	}
    	// The shared-group limits are applied again because the selection can change button
    	// states.
    	if (mGroupId != null && !mGroupId.equals("0")) {
        	findViewById(R.id.button_share_menu).setEnabled(false);
        	findViewById(R.id.button_send).setEnabled(false);
        	findViewById(R.id.button_print_menu).setEnabled(false);
        	if (mReadonly)
            	findViewById(R.id.button_delete).setEnabled(false);
        	findViewById(R.id.button_tag).setEnabled(false);
        }
    	/** 複数選択時またはファイル以外の選択時は印刷を無効化 */
    	if (getCheckedItemCount()>1||getCheckedItems()[0].kind != 0 ) {
    		findViewById(R.id.button_print_menu).setEnabled(false);
    		findViewById(R.id.button_online_print).setEnabled(false);
    	}
    }

    /**
     * ボタン押下時の処理
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
        case R.id.button_download:
        	/** ダウンロード処理へ */
        	new DownloadTask().execute();
        	break;
        case R.id.button_tag:
        	/** タグ付け処理へ */
        	new TagEditTask().execute();
        	break;
        case R.id.button_delete:
        	/** 削除処理へ */
        	new DeleteTask().execute();
        	break;
        case R.id.button_send:
        	/** 共有処理へ */
        	new ShareTask().execute();
        	break;
        case R.id.button_online_print:
        	new PrintServiceTask().execute();
        	break;
    	default:
    		// Button ids not listed here go to the base class.
    		super.onClick(view);
    		break;
        }
    }

    class DeleteTask extends BaseDeleteTask {
        @Override
        protected Result doDeleteItem(BaseItem item) {
            // Delete and the info lookup both address the item by getId(item) within the current
            // group.
            return getService().getFileManager().deleteFile(getId(item), mGroupId);
        }
		@Override
		protected Result doGetFileInfo(BaseItem item) {
			return getService().getFileManager().getFileInfo(getId(item),mGroupId);
		}
    }

    class DownloadTask extends BaseDownloadTask {
        @Override
        protected EntryList doCreateDownloadList(BaseItem baseItem) {
            FileItem item = (FileItem)baseItem;
            // The download list is built from the item's id, its kind and the group id.
            return getService().getFileManager().createDownloadList(getId(item), item.kind,mGroupId);
        }
    }

    class ShareTask extends BaseShareTask {
        @Override
        protected UriList doGetDownloadUri(BaseItem[] baseItems) {
            // Builds parallel id and kind arrays in selection order and sends them in one request.
            // No group id is passed.
            int count = baseItems.length;
            String[] idArray = new String[count];
            int[] kindArray = new int[count];
            for (int i=0; i<count; i++) {
                FileItem item = (FileItem) baseItems[i];
                idArray[i] = getId(item);
                kindArray[i] = item.kind;
            }
            return getService().getFileManager().getDownloadUrl(idArray, kindArray);
        }
    }

    class TagEditTask extends BaseTagEditTask {
    	@Override
    	protected EntryList doCreateAllFileList(BaseItem item) {
    		// ファイル一覧を取得
        	EntryList entryList = getService().getFileManager().createAllFilesList(item.folderId);
        	return entryList;
    	}
    }

    /**
     * Row for this screen. Unlike FileList's row, it has no current folder id and no go-up flag.
     */
    class FileItem extends BaseItem {

        private String fileName;

        private File localPath;

        private Date modified;

        private String scheme;

    }

    @Override
	public void onRefresh() {
    	getService().getCache().setAllFeedsExpired();
    	// Same as FileList.onRefresh except that reloadItems is called with true.
    	reloadItems(true);
    	mSwipeRefreshList.setEnabled(false);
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
