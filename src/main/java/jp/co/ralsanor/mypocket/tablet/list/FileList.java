/*
 * Shows the entries of one folder (the root or a nested folder) as a paged list, built on
 * BaseFileList. getEntryList fetches a page from the service's file manager and records its count,
 * and createItemList turns the page into FileItem rows. On the first page it puts a go-up row
 * first whenever the page has a parent folder id. Tapping a file (kind 0) opens a photo preview, a
 * movie preview or the edit task, depending on the file name. Tapping a folder row saves history
 * and makes that folder's id the search key. Pull-to-refresh marks the cache expired, reloads the
 * list, and keeps swiping disabled until onFinish.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;

/**
 * フォルダ一覧Activityクラス<br>
 * BaseFileListの継承クラス
 *
 */
public class FileList extends BaseFileList implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Request code used when PhotoPreview is started for a result.
	 */
	private final int REQUEST_PHOTOPREVIEW = 8;

	/**
	 * Kind of the folder currently shown. It starts at 1 and takes the kind of each folder row the
	 * user opens, and it is forwarded to PhotoPreview and DetailInfo as "folder_kind".
	 */
	private int mCurrentFolderKind = 1;
	/**
	 * Entry count from the most recent getEntryList call, forwarded to PhotoPreview as "count".
	 */
	private int mCount;
	/**
	 * When true, tapping a non-photo, non-movie file shows a hint instead of starting EditTask.
	 */
	private boolean mReadonly = false;
	private String mTitle;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read-only applies only when my_sharegroup is false and read_only_sharegroup is true. A
		// missing extra reads as false, so without both extras editing stays allowed.
		boolean myGroup = getIntent().getBooleanExtra("my_sharegroup",false);
		boolean getReadOnly = getIntent().getBooleanExtra("read_only_sharegroup",false);
		if (!myGroup && getReadOnly)
			mReadonly=true;

		initViews();

		// 複数選択画面のクラスを指定
		setMultipleClass(FileListMultiple.class);

		// Default title, replaced by the intent's "title" extra when one is given. createItemList
		// falls back to mTitle whenever a first page has no folder title of its own.
		mTitle = getString(R.string.T37);
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
            String title = extras.getString("title");
            if (title != null) {
            	mTitle = title;
            	// The search bar is shown only for the title held in resource T1011. sendSearchLog
            	// compares mTitle with the same string to choose its "root" label.
            	if (title.equals(getString(R.string.T1011))) {
            		findViewById(R.id.linearlayout_search).setVisibility(View.VISIBLE);
            	}
            }
        }
		setInitTitleText(mTitle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // initViews runs again so the multi-select button and the info-icon listener are set up
        // again after a configuration change.
        initViews();
    }

    private void initViews() {
    	findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
    	// 詳細ボタンイベント
    	setInfoIconListener(new onItemInfoClickListener() {
    		@Override
    		public void onItemInfoClick(int position) {
    	    	InfoClick(position);
    		}
    	});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	FileItem item = (FileItem) getItem(position);
    	// Kind 0 is handled as a file, and any other kind as a folder row.
    	if (item.kind == 0) {
    		startPreview(item,position);
    	} else {
    		// A folder row navigates only if it is the go-up row or has a folder id. History is
    		// saved and the search text and file name are cleared first, so the new folder is
    		// listed unfiltered. The log flag and folder name are also set so that sendSearchLog
    		// can record the folder open.
    		if (item.goParentFlag || item.folderId != null) {
    			addHistory();
	    		setSearchText("");
				setSearchFileName("");
	    		mActionLogFlg = true;//アクションログ送信フラグをonに
	    		mSelectFolderName = item.fileName;
	    		setSearchKey(item.folderId);
	    		mCurrentFolderKind = item.kind;
    		}
    	}
    }

	/**
	 * Returns 1 for a photo, 2 for a movie and 3 for anything else. The photo check runs first, so
	 * a name that passes both checks counts as a photo.
	 */
	private int getFileType(FileItem item){
    	int fileType = 3;
    	String fileName = item.fileName;
		if (MyPocketUtils.isPhotoFromMyPocket(fileName)) {
			fileType = 1;
		} else if (MyPocketUtils.isMovie(fileName)) {
			fileType = 2;
		}
    	return fileType;
    }

    /**
     * Turns an adapter position into the index sent to previews. In a shared group (mGroupId not
     * "0"), only a leading go-up row is skipped: position 3 with a go-up row first gives index 2.
     * In group "0", getRealPosition does the mapping.
     */
    private int getFileListPosition(int position){
    	int pos = position;
    	//共有グループの場合
    	if (!mGroupId.equals("0")) {
    		FileItem firstItem = (FileItem) getItem(0);
    		if (firstItem.goParentFlag)
    			pos--;
    	} else {
	    	pos = getRealPosition(position);
    	}
    	return pos;
    }

	void startPreview(FileItem item,int position){
    	int mFileType = getFileType(item);

    	switch(mFileType){
    		case 1 :
        		// The photo preview gets the caller's intent extras plus the list context: count,
        		// folder kind, root flag, index, file id and search parameters.
        		Intent intent = new Intent();
        		intent.putExtras(this.getIntent());
        		intent.putExtra("count", mCount);
        		intent.setClass(this, PhotoPreview.class);
        		intent.putExtra("folder_kind",mCurrentFolderKind);
        		intent.putExtra("is_root",isRootFolder());
        		intent.putExtra("file_index",getFileListPosition(position));
        		intent.putExtra("file_id", item.fileId);
        		intent.putExtra("search_flag", getSearchFlag());
        		intent.putExtra("search_key", getSearchKey());
        		intent.putExtra("search_file_name", getSearchFileName());
        		intent.putExtra("show_favorite", true);
        		startActivityForResult(intent,REQUEST_PHOTOPREVIEW);
    			break;
    		case 2 :
    			// Movies open with only the file id and name added, and no result is requested.
    			Intent i = new Intent();
    			i.setClass(this, MoviePreview.class);
    			i.putExtras(this.getIntent());
		        i.putExtra("movie_file_id", item.fileId);
		        i.putExtra("movie_file_name", item.fileName);
		        startActivity(i);
    			break;
    		case 3 :
    			// Other files open through EditTask with the row's current folder and the group
    			// id, unless the list is read-only.
    			if (!mReadonly)
    				new EditTask(this,getService(), item.fileId, item.currentFolderId,mGroupId,item.fileName).execute();
    			else
    				CommonUtils.hintPopup(this, getString(R.string.H321));
    			break;
    		default :
    			break;
    	}
    }

	@Override
    protected EntryList getEntryList(String searchFlag,String searchKey,int searchTarget, int pageNo, int showLimit,String searchFileName) {
        EntryList entryList;
        // The root branch ignores searchFlag and searchKey. mRootKey is cleared first and is set
        // to the page's current folder id only when the status is 1, so any other status leaves it
        // null.
        if (isRootFolder()) {
        	mRootKey = null;
            entryList = getService().getFileManager().getRootFileList(searchTarget,pageNo,showLimit, searchFileName,mGroupId);
            if (entryList.getStatus() == 1) {
                mRootKey =  entryList.getCurrentFolderId();
            }
            mCount = entryList.getCount();
        } else {
            entryList = getService().getFileManager().getFileList(searchFlag, searchKey,searchTarget, pageNo, showLimit, searchFileName,mGroupId);
            mCount = entryList.getCount();
        }
        return entryList;
    }

    @Override
    protected List<BaseItem> createItemList(EntryList entryList) {
        ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
        String title = null;
        // The go-up row and the title are handled only on page 1, so later pages just append
        // entries. The list's own title is used only when a non-empty parent folder id exists;
        // otherwise mTitle is restored.
        if (entryList.getPageNo() == 1) {
            String folderId = entryList.getParentFolderId();
            if (folderId != null && folderId.length() > 0) {
                itemList.add(createParentDirectoryItem(folderId));
                title = entryList.getTitle();
            }
            if (title != null) {
            	setTitleText(title);
            } else {
            	setTitleText(mTitle);
            }
        }
        for (int i=0; i<entryList.getEntryList().size(); i++) {
            EntryList.Entry entry = entryList.getEntryList().get(i);
            // Every row stores the page's current folder id, which startPreview later passes to
            // EditTask.
            BaseItem item = createFileItem(entry, entryList.getCurrentFolderId());
            itemList.add(item);
        }
        return itemList;
    }

    /**
     * The go-up row has an empty file id and kind 1, so onItemClick treats it as a folder.
     * goParentFlag lets getFileListPosition skip it. Its fileName stays unset.
     */
    private FileItem createParentDirectoryItem(String folderId) {
        FileItem item = new FileItem();
        item.fileId = "";
        item.folderId = folderId;
        item.kind = 1;
        item.scheme = "https";

        item.centerLeftText = getString(R.string.F110);
        item.goParentFlag = true;

        return item;
    }

    private FileItem createFileItem(EntryList.Entry entry, String currentFolderId) {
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
            // Rows without a modified date get no lower text. The pattern comes from resource
            // F103.
            SimpleDateFormat sdf1 = new SimpleDateFormat(getString(R.string.F103));
            item.lowerLeftText = sdf1.format(item.modified);
        }
        // Every kind other than 0 shows the directory mark.
        if (item.kind != 0) {
            item.showDirectoryMark = true;
        }

        item.currentFolderId = currentFolderId;

        return item;
    }

    @Override
    protected Object loadItemIcon(BaseItem item) {
        FileItem fileItem = (FileItem) item;
		// Thumbnails are requested with all of the row's identity fields plus the current group
		// id.
		return getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.fileName, fileItem.kind, fileItem.localPath,
				fileItem.modified,mGroupId);
    }

    /**
     * 詳細アイコンが押された時の処理
     */
    private void InfoClick(int position) {
    	// Only files (kind 0) open DetailInfo, and taps on folder rows are ignored. The
    	// "foldername" extra carries the row's folder id, not a name.
    	FileItem item = (FileItem) getItem(position);

    	if (item.kind == 0) {
    		Intent intent = new Intent(this, DetailInfo.class);
    		intent.putExtras(getIntent());
    		intent.putExtra("folder_kind",mCurrentFolderKind);
    		intent.putExtra("is_root",isRootFolder());
    		intent.putExtra("foldername",item.folderId);
    		intent.putExtra("file_index",getFileListPosition(position));
    		intent.putExtra("file_id", item.fileId);
    		intent.putExtra("search_flag", getSearchFlag());
    		intent.putExtra("search_key", getSearchKey());
    		intent.putExtra("search_file_name", getSearchFileName());
    		startActivity(intent);
    	}
    }

    /**
     * List row for this screen. goParentFlag stays false except on the row built by
     * createParentDirectoryItem.
     */
    static class FileItem extends BaseItem {
    	private String fileName;

        private File localPath;

        private Date modified;

        private String scheme;

        private String currentFolderId;

        private boolean goParentFlag;

        {
        	goParentFlag = false;
        }
    }

    // アクションログ追加
    @Override
    protected void sendSearchLog(String actDate, String searchFlag, String searchKey,String searchFileName)  {

    	// Each call builds one log record, adds it, and sends the log at once. With flag "1", an
    	// empty key and file name log act 12 with a folder label, a key logs act 12 with the
    	// opened folder name, and a file name alone logs act 10 as a file name search. Flag "5"
    	// logs act 10 as a location search. Any other flag logs nothing.
    	ActionLogData data = new ActionLogData();

		data.setActDate(actDate);

		// The key is checked before the file name, so a call that has both is logged as a folder
		// open.
		if(searchFlag.equals("1"))
		{
			//folder
			if(searchKey == null && searchFileName == null)
			{

				String folderName;
				if(mTitle.equals(getString(R.string.T1011)))//root
				{
					folderName = "root";
				}else
				{
					folderName = "すべて";
				}

				data.setActId(12);
				data.setFileName(folderName);
				ActionLogManager.getInstance().addActionLog(data);

				//actionlog sync
				ActionLogManager.getInstance().sendActionLog();
			}
			else if(searchKey != null)
			{
					//folder open

		    		data.setActId(12);
		    		data.setFileName(mSelectFolderName);

		    		ActionLogManager.getInstance().addActionLog(data);

		    		ActionLogManager.getInstance().sendActionLog();
		    }
		    else if(searchFileName != null)
		    {
		    		//search_word
		    		data.setActId(10);
		    		data.setSearchKind("filename");
		    		data.setSearchValue(searchFileName);
		    		ActionLogManager.getInstance().addActionLog(data);

		    		ActionLogManager.getInstance().sendActionLog();

		    }



		} else if (searchFlag.equals("5"))
		{
		    	data.setActId(10);
		    	data.setSearchKind("location");
		    	data.setSearchValue(ActionLogUtil.getLocation(searchKey));

		    	ActionLogManager.getInstance().addActionLog(data);

		    	ActionLogManager.getInstance().sendActionLog();
		}
    }

	@Override
	public void onRefresh() {
		// Cached feeds are marked expired before the reload starts. Both swipe layouts stay
		// disabled until onFinish.
		getService().getCache().setAllFeedsExpired();
		reloadItems();
		mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
	}

	@Override
	public void onFinish() {
		// Re-enables both swipe layouts and stops their spinners once loading ends.
		mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
		mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
	}
}
