/*
 * Lets the user browse a folder tree and return the chosen folder to the calling activity. The
 * tree covers personal files and shared-disk groups, and is read through the FileManager and
 * DiskShareManager of the bound MyPocketService. Binding the service in onCreate leads to
 * onServiceConnected, which starts the first GetFolderTask. Each row tap pushes a StackItem onto
 * mFolderStack, then switches mSearchKey, mSearchFlag, mGroupId and mCurrentKind before loading
 * again. GetFolderTask picks its data source from the path of the top stack item, fills mItems for
 * ItemListAdapter and sets the buttons through buttonControll. The back key pops the stack, and
 * scrolling to the end loads further pages of SHOW_LIMIT entries, all gated by mLoadingFlag,
 * mLoadingFolderPage and mNoMoreFolder.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class DirectorySelected extends RootActivity {
	/** Log identifier */
	private static final String TAG = "DirectorySelected";
	
	/** Saved instance key for the help shown flag */
    private static final String SHOW_HELP = "show_help";
   
    /** Screen state for no selected button */
    private static final int SCENE_ERROR = 9;
    
    /** Request code for create folder */
    private static final int REQUEST_CREATE = 1;
    
    /** Seaerch target */
    private static final int SEAERCH_TARGET = 3;
    
    /** Search flag  */
    private static final String SEARCH_FLAG = "1";

    /** page max num */
    private static final int SHOW_LIMIT = 100;
    
    /** Root folder path */
    private static final String ROOT_PATH = "";
    
    /** File root folder name */
	private static final String FILE_ROOT_PATH = "ファイル";

	/**
	 * First path segment of the shared-disk branch. A stack path equal to it lists groups, a
	 * two-segment path under it gives the fixed list (null result), and a three-segment path lists
	 * a group's root files.
	 */
	private static final String SHARE_DISK_ROOT_PATH = "共有ディスク";
    
	/** MyPocket Service */
	protected MyPocketService mService;
	
	/** File manager */
	private FileManager mFileManager;

	/** DiskShare manager */
	private DiskShareManager mDiskShareManager;
    
    private Button mButtonSelected;
    private Button mButtonCancel;
    private Button mButtonCreate;
    private TextView mTextViewTitle;
    private TextView mTextViewLabel;
    private TextView mTextViewLabelDetail;
    private ProgressBar mProgressLoading;
    
    /**
     * Reads mItems directly, so every change to mItems must be followed by notifyDataSetChanged on
     * this adapter.
     */
    private ItemListAdapter mAdapter;
    
    /** Get foder task */
    private GetFolderTask mFolderTask;
    
    /** Check to see if the help pop-up */
    private boolean mShowHelp;
    
    /** Screen state when you call the file selection screen */
    private int mFileType;
    
    /** Upload/Save File */
    private boolean mIsUpload;
    
    /** Array to hold the current folder list */
    private List<FolderItem> mItems;

    /** Current page number set */
    private int mPageNo;
    
    /** Keep track of the stack to the folder, to return to the parent folder */
    private Stack<StackItem> mFolderStack;
    
    /** Status flag to check to see if it is loading */
    private boolean mLoadingFlag;
    
    /** Whether the next page is being loaded */
    private boolean mLoadingFolderPage;
    
    /** Whether there are more folders */
    private boolean mNoMoreFolder;    
    
    /**
     * Folder id of the current listing, sent to FileManager. It is "" at the root and on
     * shared-disk levels, and it is also returned as "folderid" and passed as the parent to
     * CreateFolder.
     */
    private String mSearchKey;
    /**
     * Stays "" until an EntryList loads, which sets it to SEARCH_FLAG. A DiskShareEntry result
     * resets it to "".
     */
    private String mSearchFlag;
    private String mSearchFileName;
    /**
     * "0" outside any shared-disk group; otherwise the group id that GetFolderTask passes to
     * FileManager and that is returned with the selection.
     */
    protected String mGroupId;
	/**
	 * Kind of the entry last entered; buttonControll allows folder creation only while it is 1 or
	 * 13.
	 */
	private int mCurrentKind;
    
    /**
     * mFileManager and mDiskShareManager are only set here, so the first load starts here, after
     * they exist. The image loader and both tasks depend on them.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
			mFileManager = mService.getFileManager();
			mDiskShareManager = mService.getDiskShareManager();
			startFolderTask();
		}
	};
	
	/**
	 * Rows with a non-null, nonzero memberStatus are shared groups the user only belongs to. Their
	 * template is checked by GetGroupInfo before they are entered; all other rows are entered at
	 * once.
	 */
	private AdapterView.OnItemClickListener mOnItemLClickListener = new AdapterView.OnItemClickListener() {
    	@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {
    		FolderItem item = mItems.get(position);
			if (item.memberStatus != null && item.memberStatus != 0) {
				new GetGroupInfo().execute(item);
			} else {
				chageFolder(item);
			}
		}
	};
	
	/**
	 * The create branch hands the current folder id and group to CreateFolder. Its result is
	 * handled in onActivityResult under REQUEST_CREATE.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.button_selected:
				onSelectedButtonPressed();
				break;

			case R.id.button_cancel:
				setResult(RESULT_CANCELED, intent);
				finish();
				break;

			case R.id.button_create:
				intent.setClass(DirectorySelected.this, CreateFolder.class);
				intent.putExtra("upload_mode", 3);
				intent.putExtra("parent", mSearchKey);
				intent.putExtra("group_id", mGroupId);
				startActivityForResult(intent, REQUEST_CREATE);
				break;

			default:
				break;
			}

		}
	};
	
    /**
     * Runs on a background thread for rows without a resource icon. A thumbnail status other than
     * 1 yields a null drawable.
     */
    private AsyncImageLoader<FolderItem> mImageLoader = new AsyncImageLoader<FolderItem>() {
		@Override
		protected Drawable getImageInBackground(FolderItem item) {
			Drawable drawable = null;
			FileInfo fileInfo = mFileManager.getThumbnail(
					item.scheme, 
					item.fileId, 
					item.folderName, 
					item.kind, 
					item.path, 
					item.modified,
					item.groupId);
			if (fileInfo.getStatus() == 1) {
				drawable = new BitmapDrawable(fileInfo.getBitmap());
			}
			return drawable;
		}
    	
    };
    
    /**
     * Generate intent
     * @param c context
     * @param fileType upload mode
     * @param isUpload whether the selection is for an upload
     * @return created Intent
     */
    public static Intent createIntent(Context c, int fileType, boolean isUpload) 
    {
    	// fileType becomes mFileType, which drives buttonControll and the kind filter in
    	// setFolderItem. isUpload picks the help and label strings.
    	Intent intent = new Intent(c, DirectorySelected.class);
    	intent.putExtra("upload_mode",fileType);
    	intent.putExtra("is_upload", isUpload);
    	return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShowHelp = false;
		mItems = new ArrayList<FolderItem>();
		mFolderStack = new Stack<StackItem>();
		mPageNo = 1;
		mLoadingFlag = false;
		mLoadingFolderPage = false;
		// Starts as true so that the first startFolderTask call passes its guard while no page
		// load is pending.
		mNoMoreFolder = true;
		mSearchFlag = "";
		mSearchKey = "";
		mSearchFileName = "";
		mGroupId = "0";
		mCurrentKind = 1;
		if (savedInstanceState != null) {
			mShowHelp = savedInstanceState.getBoolean(SHOW_HELP);
		}
		mFileType = getIntent().getIntExtra("upload_mode",3);
		mIsUpload = getIntent().getBooleanExtra("is_upload", false);
		initViews();
		// The first listing is loaded only after this binding connects (see mServiceConnection).
		Intent intent = new Intent(this, MyPocketService.class);  
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SHOW_HELP, mShowHelp);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mShowHelp) {
			showHelp();
			mShowHelp = true;
		}
		// A load stopped by onPause is started again.
		if (mLoadingFlag && mFolderTask == null && mService != null) {
			// onPause cancels the task without clearing mLoadingFlag, because a cancelled
			// AsyncTask never reaches onPostExecute. Here the flag is cleared so the guard in
			// startFolderTask lets the load run again.
			mLoadingFlag = false;
			startFolderTask();
		}
	}
      
    @Override
    protected void onPause() {
    	super.onPause();
    	// Cancelling also stops pending thumbnail loads. The null task is what onResume checks for
    	// before restarting.
    	if (mFolderTask != null) {
    		mFolderTask.cancel(true);
    		mFolderTask = null;
    		mImageLoader.cancelLoadImage();
    	}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unbinds whether or not the service is currently connected.
    	unbindService(mServiceConnection);
    }
    
    
    
    /**
     * KEYEVENT_BACK process
     */

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean res = true;
		// Only the key-down of BACK is handled here. While a load runs, the event is neither
		// consumed nor passed on.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (!mLoadingFlag){					
				final int stackSize = mFolderStack.size();
				// The root item pushed in initViews stays at the bottom, so a stack of one means
				// the root is shown and the screen closes.
				if (stackSize <= 1) {
					finish();
				} else {
					// The popped item holds the query state saved before its folder was entered,
					// so restoring it reloads the folder below it. For an "up" entry, folderName
					// is the folder that was left, and it becomes the title again.
					StackItem item = mFolderStack.pop();
					mSearchKey = item.searchKey;
					mSearchFlag = item.searchFlag;
					mCurrentKind = item.kind;
					mGroupId = item.groupId;
					if (item.isUp) {
						setTitleAndLabel(item.folderName);
					} else {
						setTitleAndLabel(item.parentFolderName);
					}
					// Forces a fresh first-page load through the guard in startFolderTask.
					mNoMoreFolder = true;
					startFolderTask();
				}
			}else{
				res = false;
			}
		} else {
			res = super.dispatchKeyEvent(event);
		} 		
		return res;
	}
	

	/**
     * Show Help
     */
    protected void showHelp() {
    	if(mIsUpload){
    		CommonUtils.helpPopup(this, getString(R.string.H55));
    	}
    	else{
      		CommonUtils.helpPopup(this, getString(R.string.H319));
    	}
    }
	
	/**
     * Set title
     */
	private void setTitleAndLabel(String folderName){
		// An empty name means the root, which gets the fixed R.string.T39 title instead.
		if(folderName.equals("")){
			mTextViewTitle.setText(getString(R.string.T39));
		}else{
			mTextViewTitle.setText(folderName);	
		}
		String krZero = getCurrentFolderExplanation(folderName);
		String krOne = getExplanation();
		mTextViewLabel.setText(krZero);	
		mTextViewLabelDetail.setText(krOne);
		return;
	}

	/**
     * get label folder name
     */
	protected String getCurrentFolderExplanation(String folderName)
	{
		return mIsUpload? String.format(getString(R.string.F109), folderName): String.format(getString(R.string.F392),folderName);
	}

	protected String getExplanation()
	{
		return mIsUpload? getString(R.string.F111):getString(R.string.F393);
	}
	
	/**
     * Set Layout
     */
	private void initViews() {
	
		// When setContentView reports true, the title view is taken from the action bar instead of
		// the content layout.
		if (setContentView(R.layout.directory_selected, R.id.linearlayout_header)) {
			mTextViewTitle = (TextView) getUiComponentFromActionBar(R.id.textview_title);
		} else {
			mTextViewTitle = (TextView) findViewById(R.id.textview_title);
		}
	
		mAdapter = new ItemListAdapter();
		mProgressLoading = (ProgressBar) findViewById(R.id.progressbar_loading);
		
		ListView listFolder = (ListView) findViewById(R.id.listview_folder);
		listFolder.setAdapter(mAdapter);
		listFolder.setOnItemClickListener(mOnItemLClickListener);
		// When the last row becomes visible, more pages exist and no load runs, this requests the
		// next page. mLoadingFolderPage makes the task append instead of clearing the list.
		listFolder.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				if (firstVisibleItem + visibleItemCount >= totalItemCount
						&& !mNoMoreFolder && !mLoadingFlag) {
					mLoadingFolderPage = true;
					mPageNo++;
					startFolderTask();
				}
			}
		});	
		mTextViewLabel = (TextView) findViewById(R.id.textview_label);
		mTextViewLabelDetail = (TextView) findViewById(R.id.textview_label_detail);
		mButtonSelected = (Button) findViewById(R.id.button_selected);
		mButtonCancel = (Button) findViewById(R.id.button_cancel);
		mButtonCreate = (Button) findViewById(R.id.button_create);
		
		mButtonSelected.setOnClickListener(mOnClickListener);
		mButtonCancel.setOnClickListener(mOnClickListener);
		mButtonCreate.setOnClickListener(mOnClickListener);
		
		// This root entry keeps mFolderStack from ever being empty, which lastElement calls
		// throughout the class rely on.
		StackItem root = new StackItem();
		root.folderName = ROOT_PATH;
		root.kind = mCurrentKind;
		root.path = ROOT_PATH;
		root.groupId = "0";
		mFolderStack.push(root);
		setTitleAndLabel(ROOT_PATH);

	}

	/**
     * Button control
     * @param scene screen state
     * @param itemExists there is the item or not
     */
	private void buttonControll(int scene, boolean itemExists) {
		boolean canCreate = false;
		if( mCurrentKind == 1 || mCurrentKind == 13){
			canCreate = true;
		}
		
		/** For verification with the last element in the list */
		StackItem item = mFolderStack.lastElement();
		String[] paths = MyPocketUtils.parseBackslashPath(item.path);
		
		boolean isRoot = false;
		// isRoot covers the root path and any shared-disk path with fewer than three segments (the
		// group list and a single group's level). For example, a path of shared disk, group, files
		// has three segments and may be selected.
		if (item.path.equals("") || (!(paths.length >= 3) && (paths[0].equals("共有ディスク")))){
			isRoot = true;
		}
		
		/** The error scene disables both buttons */
		switch (scene) {
			case SCENE_ERROR:
				mButtonSelected.setEnabled(false);
				mButtonCreate.setEnabled(false);
				break;
			// File types -1, 1, 2, 3 and 4 all get the same rules. Other types leave the buttons
			// unchanged.
			case -1:
			case 2:
			case 3:
			case 4:
				mButtonSelected.setEnabled(itemExists && !isRoot);
				mButtonCreate.setEnabled(!mSearchKey.equals("")&&canCreate);
				break;
			case 1:
				mButtonSelected.setEnabled(itemExists && !isRoot);
				mButtonCreate.setEnabled(!mSearchKey.equals("")&&canCreate);
				break;

			default:
				break;

		}
	}
	
	/**
     * Starting folder acquisition task
     */
	private void startFolderTask() {
		// && binds tighter than ||, so this reads (mNoMoreFolder && !mLoadingFlag) ||
		// mLoadingFolderPage. A fresh load needs mNoMoreFolder set by the caller, while a page
		// load passes on its own flag.
		if (mNoMoreFolder && !mLoadingFlag || mLoadingFolderPage) {
			mFolderTask = new GetFolderTask();
			mFolderTask.execute(mSearchKey,mGroupId);
		}
	}
	
	/**
     * Folder change.
     * Resets paging, pushes the selected item onto the stack and loads its contents.
     * @param item
     */
	private void chageFolder(FolderItem item) {
		// Any running listing is cancelled so its onPostExecute cannot mix rows into the new
		// folder.
		if (mFolderTask != null) {
			mFolderTask.cancel(true);
		}
		mLoadingFlag = false;
		mNoMoreFolder = true;
		mLoadingFolderPage = false;
		mPageNo = 1;
		
		
		// The "up" row: its title is the parent part of the current path, before the new stack item
		// is pushed.
		if (item.stackAction) {
			StackItem root = mFolderStack.lastElement();
			String[] paths = MyPocketUtils.parseBackslashPath(root.path);
			// For a top path of a\b\c, the title becomes b. With a single segment, the root title
			// is used.
			String title = paths.length > 1 ? paths[paths.length-2] : ROOT_PATH;
			setTitleAndLabel(title);
			setStackItem(item, true);
		} else {
			setTitleAndLabel(item.folderName);
			setStackItem(item, false);
		}
		mSearchKey = item.searchKey;
		mSearchFlag = item.searchFlag;
		mGroupId = item.groupId;
		mCurrentKind = item.kind;
		startFolderTask();
	}
	
	/**
     * stack the selected item
     * Add the stacked to the end
     * @param item
     * @param isUp display the parent folder setting or not
     */
	private void setStackItem(FolderItem item, boolean isUp) {
		// The stack entry saves the query state from before the switch. dispatchKeyEvent restores
		// it when this entry is popped.
		StackItem stackItem = new StackItem();
		stackItem.searchFlag = mSearchFlag;
		stackItem.searchKey = mSearchKey;
		stackItem.groupId = mGroupId;
		stackItem.kind = mCurrentKind;
		

		String[] paths;
		// Slot 0 of paths holds ROOT_PATH, and the segments of the current top path follow it. For
		// a current path of a\b, paths becomes ["", a, b].
		if (!(mFolderStack.lastElement().path).equals(ROOT_PATH)) {
			String[] oldPaths = MyPocketUtils.parseBackslashPath(mFolderStack.lastElement().path);
			paths = new String[oldPaths.length + 1];
			System.arraycopy(oldPaths, 0, paths, 1, oldPaths.length);
		} else {
			paths = new String[1];
		}
		paths[0] = ROOT_PATH;
		
		// Up example: for a\b\c, paths is ["", a, b, c], the parent name is b, the folder name is
		// c, and the new path is a\b built from slots 1 and 2. For a single segment a, the path
		// becomes ROOT_PATH.
		if (isUp) {
			if (paths.length > 1) {
				stackItem.parentFolderName = paths[paths.length-2];
			} else {
				stackItem.parentFolderName = ROOT_PATH;
			}
			stackItem.folderName = paths[paths.length-1];
			
			if (paths.length > 2) {
				// The processing when returning to the parent folder
				String [] newPaths = new String[paths.length-2];
				System.arraycopy(paths, 1, newPaths, 0, newPaths.length);
				stackItem.path = MyPocketUtils.createBackslashPath(newPaths);
			} else {
				stackItem.path = ROOT_PATH;
			}
			stackItem.isUp = true;
		} else {
			// Down example: from a\b selecting c, paths is ["", a, b], the parent name is b and
			// the new path is a\b\c. From the root, the path is just the selected name.
			stackItem.folderName = item.folderName;
			stackItem.parentFolderName = paths[paths.length-1];
			
			if (paths.length < 2) {
				stackItem.path = stackItem.folderName;
			} else {
				String[] newPaths = new String[paths.length];
				System.arraycopy(paths, 1, newPaths, 0, paths.length - 1);
				newPaths[newPaths.length-1] = stackItem.folderName;
				stackItem.path = MyPocketUtils.createBackslashPath(newPaths);	
			}			

			stackItem.isUp = false;
		}
		mFolderStack.push(stackItem);
	}

	
	/**
     * Returns the current folder as the result and closes the screen
     */
	
	protected void onSelectedButtonPressed() {
		Intent intent = new Intent();
		// "foldername" carries the backslash path of the top stack item, not only the last
		// folder's name.
		intent.putExtra("folderid", mSearchKey);
		intent.putExtra("foldername", mFolderStack.lastElement().path);
		intent.putExtra("upload_mode", 3);
		intent.putExtra("group_id", mGroupId);
		setResult(RESULT_OK,intent);
		finish();
		
	}
	
	
	
	/**
     * Folde creation of the return request process
     * @param requestCode
     * @param resultCode
     * @param data
     */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
		case REQUEST_CREATE:
			if (resultCode == RESULT_OK) {
				// A created folder is entered at once. Its stack entry is pushed while mSearchKey
				// still holds the parent id, so back returns to the parent.
				String title = data.getStringExtra("foldername");
				
				FolderItem item = new FolderItem();
				item.searchFlag = mSearchFlag;
				item.searchKey = mSearchKey;
				item.groupId = mGroupId;
				item.folderName = title;
				item.kind = 1;

				setStackItem(item, false);
				mNoMoreFolder = true;
				mLoadingFolderPage = false;
				mPageNo = 1;
				
				// The new folder's id comes from the CreateFolder result. It is what GetFolderTask
				// lists and what the select button returns.
				mSearchKey = data.getStringExtra("search_key");
				setTitleAndLabel(title);
				
				
				startFolderTask();
				CommonUtils.hintPopup(this,String.format(getString(R.string.H52), title));				
			} 
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Returns the id of the folder currently listed, which is "" at root and shared-disk levels.
	 */
	protected String getFolderId() 
	{
		return mSearchKey;
	}
	
	/**
	 * Loads one page of the current folder; params are the folder id and group id. onPostExecute
	 * runs on the UI thread and owns all changes to mItems, the query fields and the loading
	 * flags.
	 */
	private class GetFolderTask extends AsyncTask<String, Void, Result> {
		
		/**
		 * Captured in doInBackground so that onPostExecute uses the values the request was made
		 * with.
		 */
		private String groupId;
		private String parentFolderId;

		@Override
		protected void onPreExecute() 
		{
			mLoadingFlag = true;
			// A fresh load starts from page 1 with an empty list, while a page load keeps the rows
			// already shown.
			if (!mLoadingFolderPage) {
				mPageNo = 1;
				mItems.clear();
				mAdapter.notifyDataSetChanged();
			}
			mProgressLoading.setVisibility(View.VISIBLE);
			// Buttons stay disabled until the result sets them again.
			buttonControll(mFileType, false);
		}

		@Override
		protected Result doInBackground(String... params) 
		{ 
			parentFolderId = params[0];
			groupId = params[1];

			DebugUtil.LOG.d(TAG, "parent path = %s", mFolderStack.lastElement().path);
			DebugUtil.LOG.d(TAG, "parent groupId = %s", mFolderStack.lastElement().groupId);
			DebugUtil.LOG.d(TAG, "parent searchFlag = %s", mFolderStack.lastElement().searchFlag);
			DebugUtil.LOG.d(TAG, "parent searchKey = %s", mFolderStack.lastElement().searchKey);
			DebugUtil.LOG.d(TAG, "parentFolderId = %s", parentFolderId);
			DebugUtil.LOG.d(TAG, "mSearchFlag = %s", mSearchFlag);
			DebugUtil.LOG.d(TAG, "mSearchKey = %s", mSearchKey);
			DebugUtil.LOG.d(TAG, "mGroupId = %s", mGroupId);
			StackItem stackItem = mFolderStack.lastElement();
			String[] paths = MyPocketUtils.parseBackslashPath(stackItem.path);
			// At the root, and at a single shared-disk group level, no request is made. A null
			// result makes onPostExecute build the fixed rows.
			if ("".equals(mSearchFlag) && "".equals(mSearchKey) && stackItem.path.equals(ROOT_PATH)
					|| paths.length == 2 && paths[0].equals(SHARE_DISK_ROOT_PATH)) {
				DebugUtil.LOG.d(TAG, "return null");
				return null;
			} else if (paths.length == 1 && paths[0].equals(FILE_ROOT_PATH) || paths.length == 3 && paths[0].equals(SHARE_DISK_ROOT_PATH)) {
				DebugUtil.LOG.d(TAG, "FileManager#getRootFileList");
				return mFileManager.getRootFileList(3, mPageNo, SHOW_LIMIT, mSearchFileName, mGroupId);
			} else if (stackItem.path.equals(SHARE_DISK_ROOT_PATH)) {
				DebugUtil.LOG.d(TAG, "DiskShareManager#getGroupList");
				// Groups where the user is a member (member status 1) are dropped when their group
				// info loads with status 1 and a template id other than 1. Owned groups are always
				// kept.
				DiskShareEntry result = mDiskShareManager.getGroupList(0);
				if (result.getStatus() == 1) {
					for (Iterator<DiskShareEntry> iterator = result.getEntrys().iterator(); iterator.hasNext();) {
						DiskShareEntry entry = iterator.next();
						if (entry.getMemberStatus() == 1) {
							DiskShareEntry group = mDiskShareManager.getGroupInfo(entry.getGroupId());
							if (group.getStatus() == 1 && group.getTemplateId() != 1) {
								iterator.remove();
							}
						}
					}
				}
				return result;
			} else {
				// Any deeper folder is listed by its folder id and flag.
				DebugUtil.LOG.d(TAG, "FileManager#getFileList");
				return mFileManager.getFileList(mSearchFlag, mSearchKey, SEAERCH_TARGET, mPageNo, SHOW_LIMIT, mSearchFileName, mGroupId);
			}
		
		}

		@Override
		protected void onPostExecute(Result result) 
		{
			mProgressLoading.setVisibility(View.INVISIBLE);
			
			// A null result counts as success and leads to the fixed rows built below.
			if (result == null || result.getStatus() == 1) {
				int pageNo = 0;
				if (result != null) {
					if (result instanceof EntryList) {
						// The current query state is taken from the listing, so the create and
						// select buttons use the server's folder id.
						parentFolderId = ((EntryList)result).getParentFolderId();
						mSearchKey = ((EntryList) result).getCurrentFolderId();
						mSearchFlag = SEARCH_FLAG;
						mGroupId = groupId;
						pageNo = ((EntryList) result).getPageNo();
					} else if (result instanceof DiskShareEntry) {
						// The group list resets to the state used outside any folder and group.
						mSearchKey = "";
						mSearchFlag = "";
						mGroupId = "0";
						pageNo = 1;
					} else {
						throw new Error();
					}
				}
				
				//show Top item
				if (!mFolderStack.lastElement().path.equals(ROOT_PATH)) {
					// The "up" row is added only with page 1, so later pages do not repeat it.
					// Null results report page 0 and get their up row further below.
					if (pageNo == 1) {
						FolderItem item = new FolderItem();
						item.searchKey = parentFolderId;
						if (!parentFolderId.equals("")) {
							item.searchFlag = SEARCH_FLAG;
							item.groupId = groupId;
						} else {
							item.searchFlag = "";
							item.groupId = "0";
						}
						item.fileId = "";
						item.scheme = "https";
						item.kind = 1;
						item.folderName = getString(R.string.F110);
						item.stackAction = true;
						mItems.add(item);
					}
				} else {
					if (pageNo == 1) {
						mTextViewTitle.setText(getString(R.string.T39));
					}
				}
				
				if (result != null) {
					if (result instanceof EntryList) {
						for (EntryList.Entry entry : ((EntryList) result).getEntryList()) {
							FolderItem item = setFolderItem(entry);
							if (item != null) {
								mItems.add(setFolderItem(entry));
							}
						}
						// Ceiling division: a count of 250 gives (250 + 99) / 100 = 3 pages. After
						// page 3, mPageNo + 1 = 4 > 3 stops paging, and a count of 0 stops it at
						// once.
						int maxPage = (((EntryList) result).getCount() + SHOW_LIMIT - 1) / SHOW_LIMIT;
						if (mPageNo+1 > maxPage) {
							mNoMoreFolder = true;
						} else {
							mNoMoreFolder = false;
						}
					} else if (result instanceof DiskShareEntry) {
						// Groups get resource icons, owner or member by status. memberStatus
						// routes later taps through GetGroupInfo.
						for (DiskShareEntry entry : ((DiskShareEntry) result).getEntrys()) {
							FolderItem item = new FolderItem();
							item.searchKey = "";
							item.searchFlag = "";
							item.groupId = entry.getGroupId();
							item.fileId = "";
							item.scheme = "https";
							item.kind = 1;
							item.folderName = entry.getTitle();
							item.stackAction = false;
							if (entry.getMemberStatus() == 0) {
								item.resId = R.drawable.ic_diskshare_owner;
							} else {
								item.resId = R.drawable.ic_diskshare_member;
							}
							item.memberStatus = entry.getMemberStatus();
							mItems.add(item);
						}
						// The group list is not paged.
						mNoMoreFolder = true;
					} else {
						throw new Error();
					}
				} else {
					// Fixed rows: an up row when not at the root, then a files-root row carrying
					// the current group id.
					FolderItem item;
					if (!mFolderStack.lastElement().path.equals(ROOT_PATH)) {
						item = new FolderItem();
						item.searchKey = parentFolderId;
						if (!parentFolderId.equals("")) {
							item.searchFlag = SEARCH_FLAG;
							item.groupId = groupId;
						} else {
							item.searchFlag = "";
							item.groupId = "0";
						}
						item.fileId = "";
						item.scheme = "https";
						item.kind = 1;
						item.folderName = getString(R.string.F110);
						item.stackAction = true;
						mItems.add(item);
					}
					
					item = new FolderItem();
					item.searchKey = "";
					item.searchFlag = "";
					item.groupId = mGroupId;
					item.fileId = "";
					item.scheme = "https";
					item.kind = 1;
					item.folderName = FILE_ROOT_PATH;
					item.stackAction = false;
					mItems.add(item);
					
					// The shared-disk entry row is offered only at the root, not inside a group.
					if (mFolderStack.lastElement().path.equals(ROOT_PATH)) {
						item = new FolderItem();
						item.searchKey = "";
						item.searchFlag = "";
						item.groupId = mGroupId;
						item.fileId = "";
						item.scheme = "https";
						item.kind = 1;
						item.folderName = SHARE_DISK_ROOT_PATH;
						item.stackAction = false;
						mItems.add(item);
					}
					
					mNoMoreFolder = true;
				}
				
				// Selection is enabled only if at least one row (the up row included) is present,
				// subject to buttonControll's root rules.
				buttonControll(mFileType, mItems.size() > 0);
			} else {
				DebugUtil.LOG.d(TAG, "Error status=%d code=%s message=%s", result.getStatus(), result.getErrorCode(), result.getErrorMessage());
                // On error, both buttons are disabled and errorHandle is called with false, unlike
                // the true passed from GetGroupInfo.
                buttonControll(SCENE_ERROR, false);
				CommonUtils.errorHandle(DirectorySelected.this, result, false);
			}
			
			mLoadingFlag = false;
			mLoadingFolderPage = false;
			mAdapter.notifyDataSetChanged();
		}
		
		/**
		 * Returns null for entries with an empty search key, for kind 2 under file types 4 and -1,
		 * and for kinds outside 1, 2, 3, 4 and 13. Accepted rows take the task's group id.
		 */
		private FolderItem setFolderItem(EntryList.Entry entry) {
			FolderItem item;
			if (!"".equals(entry.getSearchKey())) { // Entries without a search key are skipped
                    
				// Entries of kind 2 are skipped for file types 4 and -1
				if ((mFileType == 4 || mFileType == -1)
					&& entry.getKind() == 2) 
				{
					item = null;
				} 
				else if (entry.getKind() == 1 || entry.getKind() == 3 
						|| entry.getKind() == 2 || entry.getKind() == 4  
						|| entry.getKind() == 13) 
				{
					item = new FolderItem();
					item.fileId = entry.getFileId();
					item.folderName = entry.getTitle();
					item.kind = entry.getKind();
					item.modified = entry.getModified();
					item.path = entry.getLocalPath();
					item.scheme = entry.getScheme();
					item.searchFlag = entry.getSearchFlag();
					item.searchKey = entry.getSearchKey();
					item.groupId = groupId;
				} 
				else {
					item = null;
				}
			}
			else{
				item = null;
			}		
			return item;
		}
	
	}
	
	/**
	 * Fetches a tapped group's info before entering it. Only template id 1 is entered; other
	 * templates show the H322 help popup.
	 */
	private class GetGroupInfo extends AsyncTask<FolderItem, Void, DiskShareEntry> {

		private FolderItem item;
		
		@Override
		protected void onPreExecute() {
			mProgressLoading.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected DiskShareEntry doInBackground(FolderItem... params) {
			item = params[0];
			return mDiskShareManager.getGroupInfo(item.groupId);
		}
		
		@Override
		protected void onPostExecute(DiskShareEntry result) {
			mProgressLoading.setVisibility(View.INVISIBLE);
			if(result.getStatus() == 1) {
				if (result.getTemplateId() == 1) {
					chageFolder(item);
				} else {
					CommonUtils.helpPopup(DirectorySelected.this, getString(R.string.H322));
				}
			} else {
				DebugUtil.LOG.d(TAG, "Error status=%d code=%s message=%s", result.getStatus(), result.getErrorCode(), result.getErrorMessage());
				CommonUtils.errorHandle(DirectorySelected.this, result, true);
			}
		}
		
	}
	
	
	/**
	 * Thumbnails load through mImageLoader unless a row carries a resource icon.
	 */
	private class ItemListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		public ItemListAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return mItems.size();
		}
	
		@Override
		public FolderItem getItem(int position) {
			return mItems.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Ids are not used; every row reports 0.
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			FolderView holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.directory_selected_item, null);
				holder = new FolderView();
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageview_icon);
				holder.folderName = (TextView) convertView.findViewById(R.id.textview_folder_name);
				convertView.setTag(holder);
			} else {
				holder = (FolderView) convertView.getTag();
			}
			
			
			FolderItem item = getItem(position);
			// Rows with resId set are shared-disk groups; all others request a thumbnail, keyed
			// with the negated position.
			if (item.resId != null) {
				holder.iconView.setImageResource(item.resId);
			} else {
				mImageLoader.asyncLoadImage(holder.iconView, item, -position);
			}
			holder.folderName.setText(item.folderName);
			
			return convertView;
		}
	
	}
	
	/**
	 * Holder cached in each row view's tag so getView skips findViewById on recycled views.
	 */
	private static class FolderView {
		ImageView iconView;
		TextView folderName;
	}
	
	/** Folder item */

	private static class FolderItem {

		/** Search Key */
		String searchKey;

		/**
		 * Search flag
		 * <p>If the Target_FileID existence/non-existence of the search flag
		 */
		String searchFlag;

		/**
		 * "0" marks a row outside any shared-disk group.
		 */
		String groupId = "0";

		/** File ID */
		String fileId;

		/** Folder name */
		String folderName;

		/** Entry type */
		int kind;

		/** Date and time of edit */
		Date modified;
		
		/** Local file path */
		File path;

		/** Scheme */
		String scheme;

		/** Folder stacked or not */
		boolean stackAction = false;

		/**
		 * Resource icon for group rows; null means the row gets a thumbnail from the loader.
		 */
		Integer resId;

		/**
		 * Set only for group rows: 0 means owner, and nonzero values route taps through
		 * GetGroupInfo.
		 */
		Integer memberStatus;

	}
	
	/** Stacks List */
	private static class StackItem {

		/** Folder name */
		String folderName;

		/** Parent folder name */
		String parentFolderName = "";

		/** Search Key */
		String searchKey = "";

		/** Search flag */
		String searchFlag = "";

		/**
		 * Group id in effect before this entry's folder was entered; restored when it is popped.
		 */
		String groupId = "0";

		/** Item Path */
		String path;

		/** Entry Type */
		int kind;

		/**
		 * <p> 
		 * The flag is true: opened this time in the parent folder<br/>
		 * <p> 
		 * The flag is false other access<br/>
		 */
		boolean isUp;
	}

}
