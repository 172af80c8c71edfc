/*
 * Shows a paged, searchable, multi-select list of entries fetched through MyPocketService, and
 * runs delete, download, share, tag-edit, print and edit actions on the checked rows. Subclasses
 * supply the page fetch (getEntryList), the mapping to BaseItem rows (createItemList) and icon
 * loading (loadItemIcon). This class binds the service in onCreate and starts GetEntryListTask
 * once the service is connected and the activity is resumed. It appends further pages as the user
 * scrolls to the bottom. Checked rows are kept by position in the mItemChecked bit set, which
 * drives the action buttons and is snapshotted by each nested action task when it is constructed.
 * Search state lives in fields, survives recreation through the saved bundle, and is pushed onto
 * mHistoryStack so the back key can step back to earlier searches.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Stack;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.OnSwipeRefreshListener;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.home.PrintService;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MovieInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

/**
 * The activity is its own listener for the service connection, clicks, row taps, scrolling, view
 * recycling and swipe refresh, so all of these callbacks share the fields declared below on the UI
 * thread.
 */
public abstract class BaseFileList extends RootActivity
        implements ServiceConnection, View.OnClickListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, android.widget.AbsListView.RecyclerListener, OnSwipeRefreshListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate when the activity is
     * recreated; when a bundle is present, its values replace the ones taken from the launching
     * intent.
     */
    private static final String STATE_SEARCH_FLAG = "search_flag";
    private static final String STATE_SEARCH_KEY = "search_key";
    private static final String STATE_SERACH_TARGET = "search_target";
    private static final String STATE_SERACH_FILE_NAME = "search_file_name";
    private static final String STATE_CHECKED_ITEMS = "checked_items";
    private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";

    /**
     * Page size passed to getEntryList and used to derive mMaxPage; for example, a total count of
     * 250 gives (250 + 99) / 100 = 3 pages.
     */
    private static final int SHOW_LIMIT = 100;

    /**
     * Collects the file ids and names of the checked rows, then opens PrintService with the ids
     * and logs one online-print action per file; a null result means success here.
     */
    public class PrintServiceTask extends AsyncTask<Void, Void, Result> {

        @Override
        protected void onPreExecute() {
            // The date is taken once so that every log entry written for this print request
            // carries the same timestamp.
            mActDate = ActionLogUtil.getActDate();
            mProgress = new CommonDialog.ProgressWindow(BaseFileList.this);
            mProgress.show();
            // Positions are snapshotted on the UI thread before the background step, so checks
            // changed while the progress window is up do not alter which items are printed.
            mCheckedIndices = BaseFileList.this.getCheckedItemPositions();
        }

        @Override
        protected Result doInBackground(Void... params) {
            ArrayList<String> fileIds = new ArrayList<String>();
            ArrayList<String> fileNames = new ArrayList<String>();
            // Ids and names are appended in the same order, so index i of mFileIds and mFileNames
            // refers to the same checked row.
            for (int index : mCheckedIndices) {
                BaseItem item = BaseFileList.this.getItem(index);
                fileIds.add(item.fileId);
                fileNames.add(item.upperLeftText);
            }
            mFileIds = fileIds.toArray(new String[fileIds.size()]);
            // Sized from fileIds, which has the same length as fileNames because each index adds
            // one entry to both.
            mFileNames = fileNames.toArray(new String[fileIds.size()]);

            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            // プログレスダイアログを消す
            mProgress.dismiss();

            if (result == null) {
                //PrintServiceへ飛ばす
                Intent intent = new Intent(BaseFileList.this, PrintService.class);
                intent.putExtra("file_id", mFileIds);
                // onActivityResult has no case for REQUEST_ONLINE_PRINT_MULTIPLE, so the result
                // falls into its default branch and nothing happens when PrintService returns.
                BaseFileList.this.startActivityForResult(intent, REQUEST_ONLINE_PRINT_MULTIPLE);

                // アクションログを記録
                for (int i = 0; i < mFileNames.length; i++) {
                    // Each file gets its own entry with action id 24 and the "online_print" kind;
                    // the batch is sent once after the loop.
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(mActDate);
                    logData.setActId(24);
                    logData.setFileName(mFileNames[i]);
                    logData.setFileKind(ActionLogUtil.getFileKind(mFileNames[i]));
                    logData.setPrintKind("online_print");
                    ActionLogManager.getInstance().addActionLog(logData);
                }
                ActionLogManager.getInstance().sendActionLog();
            } else {
                CommonUtils.errorHandle(BaseFileList.this, result, true);
            }
        }

        String[]          mFileIds;
        String[]          mFileNames;
        int[]             mCheckedIndices;
        CommonDialog.ProgressWindow mProgress;
        private String    mActDate;
    }

    /**
     * One search-history entry; GetEntryListTask fills the top entry after each successful load,
     * and dispatchKeyEvent restores an earlier entry when back is pressed.
     */
    private class StackItem {
        String searchKey;
        int    searchTarget;
        String searchFileName;
        String title;
    }

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on DELETE, TAG, SENDTO
     * and TAGEDIT, and every other code falls to its empty default branch.
     */
    protected static final int REQUEST_SHARE_MULTIPLE = 1;
    protected static final int REQUEST_DELETE_MULTIPLE = 2;
    protected static final int REQUEST_TAG_MULTIPLE = 3;
    protected static final int REQUEST_DOWNLOAD_MULTIPLE = 4;
    protected static final int REQUEST_PRINTSERVICE_MULTIPLE = 5;
    protected static final int REQUEST_SENDTO = 6;
    protected static final int REQUEST_TAGEDIT = 7;
    protected static final int REQUEST_DOWNLOAD = 8;
    protected static final int REQUEST_PRINT_MULTIPLE = 9;
    protected static final int REQUEST_COPY_MULTIPLE = 10;
    protected static final int REQUEST_ONLINE_PRINT_MULTIPLE = 11;

    /**
     * Created in onCreate before initViews so the list view can be given the adapter at once.
     */
    private BaseAdapter mAdapter;

    /**
     * Rows in display order; each index is also the bit position used in mItemChecked.
     */
    protected ArrayList<BaseItem> mItems;
    /**
     * One bit per row position; the adapter's getCount clears bits beyond the current row count
     * when the list shrinks.
     */
    protected BitSet mItemChecked = new BitSet();
    protected AbsListView mListView;
    protected SwipeRefreshLayout mSwipeRefreshList;
    protected SwipeRefreshLayout mSwipeRefreshEmpty;
    private View mLoadingView;
    private View mBusyIndicator;
    private View mEmptyView;
    private EditText mSearchTextView;
    private MyPocketService mService;
    /**
     * At most one load runs at a time; null means idle, and GetEntryListTask compares this field
     * to itself so that results from a replaced or cancelled load are dropped.
     */
    private GetEntryListTask mGetTask;
    /**
     * Activity opened by startMultiple; subclasses set it through setMultipleClass.
     */
    private Class<?> mMultipleClass;

    protected String mSearchFlag;
    private   String mSearchKey;
    private   int    mSearchTarget;
    private   String mSearchFileName;
    protected boolean mFromFileSearch;
    protected String mRootKey;
    protected String mGroupId;

    /**
     * True between onResume and onPause; startGetTask starts nothing while it is false.
     */
    private boolean mResumed;
    /**
     * Forces the next load to start again from page 1 and replace the rows; set by reloadItems and
     * onServiceDisconnected, cleared when a load completes.
     */
    private boolean mWantToReload;
    /**
     * Set by onScroll to ask startGetTask for the next page; cleared when a load completes.
     */
    private boolean mWantMoreEntries;
    /**
     * Set once the last page has been reached or a page failed, which stops further scroll loads
     * until the next full reload.
     */
    private boolean mNoMoreEntries;
    private boolean mShowStartupHint = true;
    /**
     * Set after each completed load and cleared by onScroll when it asks for the next page, so one
     * trip to the bottom requests only one extra page.
     */
    private boolean mDataAdding;
    /**
     * String resource id for a help popup shown once in onResume; 0 means no hint.
     */
    private int mStartupHint;
    private Stack<StackItem> mHistoryStack;
    private TextView mTitleView;
    /**
     * Total page count derived from the entry count of the last page loaded.
     */
    private int mMaxPage;
    /**
     * Highest page requested so far; a full reload refetches pages 1 through this value.
     */
    private int mPageCounts;

    /**
     * Which action menu row is visible; onBackPressed reads it to return from the share or print
     * menu to the main menu.
     */
    private int mShowMenuState = 1;// 1->main 2->share 3->print
    private String mTitle = "";
    private String mRootPath = "";
    protected boolean mActionLogFlg = false;
    protected String mSelectFolderName = "";
    /**
     * Whether the last load returned a good list; together with mHasItem it decides whether the
     * empty view is shown.
     */
    private boolean mGetSucceeded = false;
    protected boolean mInfoIcom = true;
    /**
     * Group name followed by "/" (or empty when absent), used as a prefix to the breadcrumbs in
     * the single-item delete confirmation.
     */
    private String mPankzGroup;
    //小ボタン制御フラグ
    protected boolean mHasItem = false;
    /**
     * The subclass's loadItemIcon may return a Result, an info object, a Bitmap or a Drawable;
     * this unwraps it step by step into a Drawable and falls back to the no-image thumbnail for
     * anything else.
     */
    private AsyncImageLoader<BaseItem> mImageLoader = new AsyncImageLoader<BaseItem>() {
        @Override
        protected Drawable getImageInBackground(BaseItem param) {
            Object obj = loadItemIcon(param);
            // Icon情報のエラーハンドリング
            if (obj instanceof Result) {
                final Result result = (Result) obj;
                // Status 1 is success throughout this class; other statuses are reported through
                // errorHandle, posted with runOnUiThread because it shows UI.
                if (result.getStatus() != 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonUtils.errorHandle(BaseFileList.this, result, mImageLoader);
                        }
                    });
                }
            }
            // Each check reassigns obj, so the steps chain: for example a FileInfo becomes its
            // Bitmap, the Bitmap becomes a BitmapDrawable, and that drawable is returned.
            if (obj instanceof FileInfo) {
                obj = ((FileInfo) obj).getBitmap();
            }
            if (obj instanceof PhotoInfo) {
                obj = ((PhotoInfo)obj).getBitmap();
            }
            if (obj instanceof MemoInfo) {
                obj = ((MemoInfo)obj).getBitmap();
            }
            if (obj instanceof MovieInfo) {
                obj = ((MovieInfo)obj).getBitmap();
            }
            if (obj instanceof Bitmap) {
                BitmapDrawable drawable = new BitmapDrawable((Bitmap) obj);
                obj = drawable;
            }
            if (obj instanceof Drawable) {
                return (Drawable) obj;
            }
            // Reached for null, for an error Result of another type, or for any value that is not
            // a Drawable after unwrapping.
            return BaseFileList.this.getResources().getDrawable(
                    R.drawable.thumbnail_noimage);
        }
    };

    /**
     * Snapshots the service and the checked rows when constructed, asks for confirmation in
     * execute, then deletes each item through the subclass's doDeleteItem.
     */
    public abstract class BaseDeleteTask {

        protected BaseDeleteTask() {
            mService = BaseFileList.this.getService();
            mCheckedItems = BaseFileList.this.getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BaseFileList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        public void execute() {
            // A single kind-0 item first has its info fetched so the confirmation can show its
            // path; any other selection goes straight to a generic message.
            if (mCheckedItems.length == 1
                    && mCheckedItems[0].kind == 0) {
                new DeleteConfirmSubtask().execute();
            } else {
                int msgId = R.string.D03;
                for (BaseItem item : mCheckedItems) {
                    // D34 replaces D03 as soon as any kind-1 item's name starts with the fixed
                    // prefix; one match is enough, so the loop stops there.
                    if (item.kind == 1
                            && item.upperLeftText.startsWith("マイポケアプリ_")) {
                        msgId = R.string.D34;
                        break;
                    }
                }
                showDeleteConfirmDialog(msgId, null);
            }
        }

        private void showDeleteConfirmDialog(int msgid, String pankz) {
            CommonDialog.DeleteConfirmWindow dialog = new CommonDialog.DeleteConfirmWindow(BaseFileList.this, BaseFileList.this.getString(msgid), pankz);

            // The dialog is stored in the activity's mDialog, so only one delete confirmation
            // exists at a time; when one already exists, the new dialog is discarded and the
            // existing one, with its own message and listener, is shown again.
            if (BaseFileList.this.mDialog == null) {
                dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                    @Override
                    public void confirm(Boolean isOK) {
                        // A null answer leaves mDialog set so the same dialog is reused next time;
                        // a yes or no clears it, and only yes starts the deletion.
                        if (isOK != null) {
                            if (isOK) {
                                new DeleteExecuteSubtask().execute();
                            }
                            BaseFileList.this.mDialog = null;
                        }
                    }
                });
                BaseFileList.this.mDialog = dialog;
            }

            if (!BaseFileList.this.mDialog.isShowing()) {
                BaseFileList.this.mDialog.show();
            }
        }

        /**
         * Only FileInfo, PhotoInfo and MovieInfo carry breadcrumbs; any other result yields null.
         */
        protected String getBreadcrumbs(Result result) {
            if (result instanceof FileInfo) {
                return ((FileInfo) result).getBreadcrumbs();
            }
            if (result instanceof PhotoInfo) {
                return ((PhotoInfo) result).getBreadcrumbs();
            }
            if (result instanceof MovieInfo) {
                return ((MovieInfo) result).getBreadcrumbs();
            }
            return null;
        }

        protected abstract Result doGetFileInfo(BaseItem item);
        protected abstract Result doDeleteItem(BaseItem item);

        /**
         * Fetches the single checked item's info behind the progress window, then shows the D04
         * confirmation with the group prefix and breadcrumbs; a null result shows nothing.
         */
        private class DeleteConfirmSubtask extends AsyncTask<Void, Void, Result> {

            @Override
            protected void onPreExecute() {
                mProgressWindow.show();
            }

            @Override
            protected Result doInBackground(Void... params) {
                return doGetFileInfo(mCheckedItems[0]);
            }

            @Override
            protected void onPostExecute(Result result) {
                mProgressWindow.dismiss();
                if (result != null) {
                    // The confirmation is also shown for an error result when
                    // CommonUtils.isErrorHandleB returns false for it; otherwise the error is
                    // reported and nothing is deleted.
                    if (result.getStatus() == 1
                            || !CommonUtils.isErrorHandleB(result)) {
                        String pankz = getBreadcrumbs(result);
                        showDeleteConfirmDialog(R.string.D04,mPankzGroup + pankz);
                    } else {
                        CommonUtils.errorHandle(BaseFileList.this, result, false);
                    }
                }
            }

        };

        private class DeleteExecuteSubtask extends AsyncTask<Void, Void, Result> {

            @Override
            protected void onPreExecute() {
                mActDate = ActionLogUtil.getActDate();
                mProgressWindow.show();
            }

            @Override
            protected Result doInBackground(Void... params) {
                // Tracks the first ignorable failure so it can be reported if nothing at all was
                // deleted.
                Result failResult = null;
                int numSuccess = 0;
                for (BaseItem item : mCheckedItems) {
                    // Items are deleted in order. For example, results of success, ignorable error
                    // and success give numSuccess 2, so the log is sent and null is returned,
                    // which counts as success.
                    Result result = doDeleteItem(item);
                    if (result.getStatus() == 1) {
                        numSuccess++;

                        // Action id 5 is logged for kind-0 items and 17 for all others.
                        int actId = item.kind == 0 ? 5 : 17;
                        ActionLogData logData = new ActionLogData();
                        logData.setActDate(mActDate);
                        logData.setActId(actId);
                        logData.setFileName(item.upperLeftText);
                        logData.setFileKind(ActionLogUtil.getFileKind(item.upperLeftText));
                        ActionLogManager.getInstance().addActionLog(logData);
                    } else if (!isIgnorableError(result)) {
                        // Feeds are marked expired even when the loop stops early, because earlier
                        // items in the loop may already have been deleted.
                        mService.setAllFeedsExpired();
                        return result;
                    } else if (failResult == null) {
                        // Ignorable failures do not stop the loop; only the first is kept.
                        failResult = result;
                    }
                }
                mService.setAllFeedsExpired();

                // When no item was deleted, the first ignorable failure is returned, so a
                // selection where every delete failed in that way still reports an error.
                if (numSuccess >= 1) {
                    ActionLogManager.getInstance().sendActionLog();
                } else {
                    return failResult;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Result result) {
                mProgressWindow.dismiss();

                if (result == null) {
                    CommonUtils.hintPopup(
                            BaseFileList.this,
                            BaseFileList.this.getString(R.string.H18));
                    // The caller gets RESULT_OK; a caller that is itself a BaseFileList reloads
                    // its list on this result for REQUEST_DELETE_MULTIPLE.
                    BaseFileList.this.setResult(RESULT_OK);
                    BaseFileList.this.finish();
                } else {
                    CommonUtils.errorHandle(BaseFileList.this, result, true);
                }
            }

            private String mActDate;
        }

        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
    }

    /**
     * Builds download entries for the checked rows through the subclass's doCreateDownloadList and
     * queues them all with the service's download manager in one call.
     */
    public abstract class BaseDownloadTask extends AsyncTask<Void, Void, Result> {

        protected BaseDownloadTask() {
            mService = BaseFileList.this.getService();
            mCheckedItems = BaseFileList.this.getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BaseFileList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            // An empty or missing selection returns null with mHasFile still false, so
            // onPostExecute shows the H61 hint instead of finishing.
            if (mCheckedItems == null || mCheckedItems.length == 0) {
                return null;
            }
            ArrayList<DownloadManager.DownloadInfo> infoList = new ArrayList<DownloadManager.DownloadInfo>();
            // Walks the selection from the last checked position to the first; the first list
            // whose status is not 1 is returned as the error, and nothing is queued.
            for (int i = mCheckedItems.length - 1; i >= 0; i--) {
                EntryList list = doCreateDownloadList(mCheckedItems[i]);
                if (list.getStatus() != 1) {
                    return list;
                }
                infoList.addAll(list.getDownloadInfoList());
            }
            // Entries are queued only when at least one was produced; mHasFile then decides
            // between finishing with RESULT_OK and showing the hint.
            if (infoList.size() != 0) {
                mHasFile = true;
                mService.getDownloadManager().addDownloadFiles(infoList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgressWindow.dismiss();

            if (result == null) {
                if (mHasFile) {
                    BaseFileList.this.setResult(RESULT_OK);
                    BaseFileList.this.finish();
                } else {
                    CommonUtils.hintPopup(BaseFileList.this, BaseFileList.this.getString(R.string.H61));
                }
            } else {
                CommonUtils.errorHandle(BaseFileList.this, result, true);
            }
        }

        protected abstract EntryList doCreateDownloadList(BaseItem item);

        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        private boolean mHasFile;
    }

    /**
     * Asks the subclass for one download link covering all checked rows and hands it to a mail app
     * as the message body.
     */
    public abstract class BaseShareTask extends AsyncTask<Void, Void, Result> {

        protected BaseShareTask() {
            mService = BaseFileList.this.getService();
            mCheckedItems = BaseFileList.this.getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BaseFileList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            mActDate = ActionLogUtil.getActDate();
            mProgressWindow.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            UriList list = doGetDownloadUri(mCheckedItems);
            // On success the link is stored with two leading newlines for the mail body, and one
            // share action (id 8) is logged per checked item even when no link came back.
            if (list.getStatus() == 1) {
                Uri uri = list.getUri("downloadurl");
                if (uri != null) {
                    mUris = "\n\n" + uri;
                }
                //アクションログ
                for (int i = 0; i < mCheckedItems.length; i++) {
                    ActionLogData logData = new ActionLogData();
                    logData.setActDate(mActDate);
                    logData.setActId(8);
                    logData.setFileName(mCheckedItems[i].upperLeftText);
                    logData.setFileKind(ActionLogUtil.getFileKind(mCheckedItems[i].upperLeftText));
                    ActionLogManager.getInstance().addActionLog(logData);
                }
                ActionLogManager.getInstance().sendActionLog();
            }
            return list;
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgressWindow.dismiss();
            if (result != null) {
                // Status 1 opens a mail app only when a link was found, status 5 shows the H61
                // hint, and any other status is reported as an error.
                switch (result.getStatus()) {
                case 1:
                    if (mUris != null) {
                        Uri uri = Uri.parse("mailto:");
                        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                        intent.putExtra(Intent.EXTRA_SUBJECT,BaseFileList.this.getString(R.string.common_share_subject));
                        intent.putExtra(Intent.EXTRA_TEXT, mUris);
                        // startActivityForResult throws when no app handles the mailto intent; the
                        // exception is caught and a toast with E1003 is shown instead.
                        try {
                            // onActivityResult finishes this activity on REQUEST_SENDTO whatever
                            // the mail app returns.
                            BaseFileList.this.startActivityForResult(intent, REQUEST_SENDTO);
                        } catch (Exception e) {
                            Toast.makeText(BaseFileList.this.getApplicationContext(),BaseFileList.this.getString(R.string.E1003),Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 5:
                    CommonUtils.hintPopup(BaseFileList.this, BaseFileList.this.getString(R.string.H61));
                    break;
                default:
                    CommonUtils.errorHandle(BaseFileList.this, result, true);
                }
            }
        }

        protected abstract UriList doGetDownloadUri(BaseItem[] items);

        private MyPocketService mService;
        private BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;
        private String mUris;
    }

    /**
     * Expands the checked rows into file ids and opens TagEdit on them; container-like kinds are
     * replaced by the ids of every entry they contain.
     */
    public abstract class BaseTagEditTask extends AsyncTask<Void, Void, EntryList> {

        protected BaseTagEditTask() {
            mService = BaseFileList.this.getService();
            mCheckedItems = BaseFileList.this.getCheckedItems();
            mProgressWindow = new CommonDialog.ProgressWindow(BaseFileList.this);
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            mProgressWindow.show();
        }

        @Override
        protected EntryList doInBackground(Void... params) {
            ArrayList<String> fileIds = new ArrayList<String>();
            for (BaseItem item : mCheckedItems) {
                // Kinds 1 to 6 and 13 are expanded through doCreateAllFileList; for example, one
                // kind-0 file plus one kind-1 item holding three entries gives four ids. A null
                // list adds nothing, and a failing list stops the loop and is returned.
                switch (item.kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 13:
                    EntryList list = doCreateAllFileList(item);
                    if (list != null) {
                        if (list.getStatus() == 1) {
                            for (EntryList.Entry entry : list.getEntryList()) {
                                fileIds.add(entry.getFileId());
                            }
                        } else {
                            return list;
                        }
                    }
                    break;
                default:
                    fileIds.add(item.fileId);
                    break;
                }
            }
            mFileIds = fileIds.toArray(new String[fileIds.size()]);
            return null;
        }

        @Override
        protected void onPostExecute(EntryList list) {
            mProgressWindow.dismiss();
            // Null means the background step succeeded; an empty id list shows the H61 hint
            // instead of opening TagEdit.
            if (list == null || list.getStatus() == 1) {
                if (mFileIds != null && mFileIds.length != 0) {
                    // When this list was opened for a tag, that tag is passed preselected together
                    // with the warn_deselect flag.
                    String tagName = BaseFileList.this.getIntent().getStringExtra("tag_name");

                    Intent intent = new Intent(BaseFileList.this, TagEdit.class);
                    // Brings an existing TagEdit instance to the front instead of stacking a new
                    // one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("file_id", mFileIds);
                    if (tagName != null) {
                        intent.putExtra("tag_name", new String[] { tagName });
                        intent.putExtra("warn_deselect", true);
                    }
                    BaseFileList.this.startActivityForResult(intent, REQUEST_TAGEDIT);
                } else {
                    CommonUtils.hintPopup(BaseFileList.this, BaseFileList.this.getString(R.string.H61));
                }
            } else {
                CommonUtils.errorHandle(BaseFileList.this, list, true);
            }
        }

        protected abstract EntryList doCreateAllFileList(BaseItem item);

        private MyPocketService mService;
        protected BaseItem[] mCheckedItems;
        private CommonDialog.ProgressWindow mProgressWindow;
        protected String[] mFileIds;
    }

    /**
     * Second stage of EditTask: fetches the file through the edit manager, logs action 3 on
     * success, and reports any failure on the UI thread.
     */
    static class EditGetTask extends AsyncTask<Void, Void, Result> {

        protected EditGetTask(EditTask task) {
            mTask = task;
        }

        @Override
        protected void onPreExecute() {
            mActDate = ActionLogUtil.getActDate();
        }

        @Override
        protected Result doInBackground(Void... params) {
            // 編集終了時に呼び出し元を閉じる場合のみ渡す
            Runnable run = null;
            // The finishing Runnable is given to getEditFile only when the caller set mFinish on
            // the EditTask.
            if (mTask.mFinish) {
                run = new Runnable() {
                    @Override
                    public void run() {
                        mTask.mActivity.finish();
                    }
                };
            }
            FileInfo info = mTask.mService.getEditManager()
                    .getEditFile(mTask.mFileId, mTask.mFolderId, run, mTask.mGroupId);
            // Success returns null so onPostExecute only dismisses the progress window; a failing
            // FileInfo is returned for errorHandle.
            if (info.getStatus() == 1) {
                ActionLogData logData = new ActionLogData();
                logData.setActDate(mActDate);
                logData.setActId(3);
                logData.setFileName(mTask.mFileName);
                logData.setFileKind(ActionLogUtil.getFileKind(mTask.mFileName));
                logData.setFileComment("");
                logData.setFileTag("");
                ActionLogManager.getInstance().addActionLog(logData);
                ActionLogManager.getInstance().sendActionLog();
                return null;
            }
            return info;
        }

        @Override
        protected void onPostExecute(Result result) {
            // Dismisses the progress window that EditTask showed, whether the fetch succeeded or
            // not.
            mTask.mProgressWindow.dismiss();
            if (result != null) {
                CommonUtils.errorHandle(mTask.mActivity, result, true);
            }
        }

        EditTask mTask;
        private String mActDate;
    }

    /**
     * Static, so it needs only the activity and service passed in. It checks storage, fills in a
     * missing folder id, asks whether the file is already being watched, and on a status-1 answer
     * asks D32 before starting EditGetTask.
     */
    public static class EditTask extends AsyncTask<Void, Void, Result> {

        /**
         * Uses group "0", the same value mGroupId starts with.
         */
        public EditTask(Activity activity, MyPocketService service, String fileId, String folderId, String fileName) {
            init(activity, service, fileId, folderId, "0", fileName);
        }

        public EditTask(Activity activity, MyPocketService service, String fileId, String folderId, String groupId,
                String fileName) {
            init(activity, service, fileId, folderId, groupId, fileName);
        }

        private void init(Activity activity, MyPocketService service, String fileId, String folderId, String groupId,
                String fileName) {
            mService = service;
            mActivity = activity;
            mFileId = fileId;
            mFolderId = folderId;
            mGroupId = groupId;
            mFileName = fileName;
            mProgressWindow = new CommonDialog.ProgressWindow(mActivity);
            // ストレージに書き込めない場合は実行しない
            if (!CommonUtils.isWritableStorage()) {
                // When storage is not writable the task cancels itself before execute; AsyncTask
                // then calls onCancelled rather than onPostExecute, so no edit starts.
                CommonUtils.hintPopup(mService, mService.getString(R.string.H67));
                cancel(true);
            }
        }

        public MyPocketService getService() {
            return mService;
        }

        @Override
        protected void onPreExecute() {
            if (!isCancelled()) {
                mProgressWindow.show();
            }
        }

        @Override
        protected Result doInBackground(Void... params) {
            // A task cancelled in init returns at once without contacting the service.
            if (isCancelled()) {
                mProgressWindow.dismiss();
                return null;
            }
            // フォルダIDが不明な場合はファイル情報から取得
            if (mFolderId == null || mFolderId.length() == 0) {
                // When no folder id was given, it is read from the file's info; a failed lookup is
                // returned and reported in onPostExecute.
                FileInfo fileInfo = mService.getFileManager().getFileInfo(mFileId, mGroupId);
                if (fileInfo.getStatus() != 1) {
                    return fileInfo;
                }
                mFolderId = fileInfo.getFolderId();
            }
            // A status-1 answer leads to the D32 confirmation; any other status is shown as an
            // error, and a null answer starts EditGetTask directly.
            return mService.getEditManager().isWatchedFile(mFileId, mGroupId);
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result != null) {
                if (result.getStatus() == 1) {
                    CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow(mActivity,
                            mActivity.getString(R.string.D32));
                    confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean isOK) {
                            if (isOK) {
                                new EditGetTask(EditTask.this).execute();
                            } else {
                                mProgressWindow.dismiss();
                            }
                        }
                    });
                    confirm.show();
                } else {
                    mProgressWindow.dismiss();
                    CommonUtils.errorHandle(mActivity, result, true);
                }
            } else {
                new EditGetTask(this).execute();
            }
        }

        Activity mActivity;
        CommonDialog.ProgressWindow mProgressWindow;
        private MyPocketService mService;
        private String mFileId;
        private String mFolderId;
        private String mFileName;
        private String mGroupId = "0";
        /**
         * When true, EditGetTask passes a Runnable that finishes mActivity to getEditFile.
         */
        public boolean mFinish = false;
    }

    // ハードウェアボタンでバックが押された時の表示
    // 1->main 2->share 3->print
    @Override
    public void onBackPressed() {

        // From the share or print menu, back returns to the main menu rather than leaving;
        // dispatchKeyEvent consumes the back key before this point while search history has more
        // than one entry.
        switch (mShowMenuState) {
        case 2:
            showMainMenu();
            break;
        case 3:
            showMainMenu();
            break;
        default:
            super.onBackPressed();
        }

    }

    /**
     * Must run after mAdapter is created; the title and empty view are set from the current fields
     * so recreated views keep their state.
     */
    @SuppressLint("NewApi")
    private void initViews() {
        // Action Barかどうか
        boolean isActionBar = setContentView(R.layout.file_list, R.id.linearlayout_header);
        // ListView
        mListView = (AbsListView) findViewById(R.id.listview);
        // The list view, busy indicator, loading view and empty view found here are the ones
        // GetEntryListTask shows and hides.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);
        mListView.setFocusableInTouchMode(false); // フォーカスが移らないようにする
        // Busy Indicator
        mBusyIndicator = findViewById(R.id.progressbar_busy);
        mLoadingView = findViewById(R.id.progressbar_loading);
        mEmptyView = findViewById(R.id.scrollview_nofiles);
        // The empty view is visible only after a successful load with no rows; on first creation
        // both flags are false, so it starts hidden.
        mEmptyView.setVisibility(mGetSucceeded && !mHasItem?View.VISIBLE:View.GONE);
        // Title
        mTitleView = (TextView) findViewById(R.id.textview_title);
        // Re-applies the initial title stored by setInitTitleText.
        if (mTitle != null && mTitle.length() != 0) {
            setTitleText(mTitle);
        }

        // Search
        mSearchTextView = (EditText) findViewById(R.id.edittext_search);
        // Every editor action returns true so the IME does not handle it further; only the search
        // action starts a search.
        mSearchTextView.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(
                    TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        search(v);
                    }
                    return true;
                }
            }
        );
        findViewById(R.id.button_search).setOnClickListener(this);

        // With an action bar, the title view and busy indicator found above are replaced by the
        // ones inside the action bar.
        if (isActionBar) {
            mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
            mBusyIndicator = getUiComponentFromActionBar(R.id.progressbar_busy);
        } else {
            mTitleView = (TextView) findViewById(R.id.textview_title);
            mBusyIndicator = findViewById(R.id.progressbar_busy);
        }

        // Global Menu
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

        // The multiple-selection button is looked up in the action bar or in the layout, matching
        // where setContentView put the header.
        if (isActionBarSet()) {
            setActionBarOnClickListener(R.id.button_multiple, this);
        } else {
            findViewById(R.id.button_multiple).setOnClickListener(this);
        }

        initActionButton();

        mSwipeRefreshList = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_list);
        // Pull-to-refresh is disabled on both layouts, and onRefresh is empty here.
        mSwipeRefreshList.setEnabled(false);      // pull_down無効
        mSwipeRefreshList.setOnRefreshListener(this);
        mSwipeRefreshList.setColorScheme(R.color.color_swipe_refresh_1, R.color.color_swipe_refresh_2,
                R.color.color_swipe_refresh_3, R.color.color_swipe_refresh_4);

        mSwipeRefreshEmpty = (SwipeRefreshLayout) findViewById(R.id.swiperefresh_nofiles);
        mSwipeRefreshEmpty.setEnabled(false);
        mSwipeRefreshEmpty.setOnRefreshListener(this);
        mSwipeRefreshEmpty.setColorScheme(R.color.color_swipe_refresh_1, R.color.color_swipe_refresh_2,
                R.color.color_swipe_refresh_3, R.color.color_swipe_refresh_4);
    }

    private void initActionButton() {
        setActionButton();
        updateActionButton();
    }

    /**
     * Clears the container before inflating action_menu, so calling this again on a configuration
     * change does not leave two copies of the buttons.
     */
    protected void setActionButton() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearlayout_action_button);

        LinearLayout action_button = (LinearLayout)this.getLayoutInflater().inflate(R.layout.action_menu, null);
            // レイアウトを一度クリア
        layout.invalidate();
        layout.removeAllViews();
        layout.addView(action_button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        findViewById(R.id.button_share_menu).setOnClickListener(this);
        findViewById(R.id.button_send).setOnClickListener(this);
        findViewById(R.id.button_delete).setOnClickListener(this);
        findViewById(R.id.button_tag).setOnClickListener(this);
        findViewById(R.id.button_download).setOnClickListener(this);
        findViewById(R.id.button_print_menu).setOnClickListener(this);
        findViewById(R.id.button_online_print).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        // 無効にするボタン
        findViewById(R.id.button_photo_share).setEnabled(false);
        // These buttons are disabled here and are not touched by setButtonEnabled, so they stay
        // disabled.
        findViewById(R.id.button_photo_public).setEnabled(false);
        findViewById(R.id.button_line).setEnabled(false);
        findViewById(R.id.button_print).setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the action buttons for the new configuration, and updateActionButton then
        // restores their enabled state and the count on the OK button.
        initActionButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Items, adapter, history and views are set up before the service is bound, because the
        // connection callback starts a load that uses all of them.
        super.onCreate(savedInstanceState);

    	//リスナーの初期化
    	mListener = null;
    	// The info-icon listener is reset and the info icon shown by default; subclasses change
    	// these after super.onCreate.
    	mInfoIcom = true;

        mItems = new ArrayList<BaseItem>();

        mAdapter = new BaseItemListAdapter();

        mHistoryStack = new Stack<StackItem>();
        // Pushes the first history entry, so lastElement always has an entry to fill after a load.
        addHistory();

        initViews();

        mPageCounts = 1;
        // A forced reload starting from page 1 makes the first startGetTask call load data once
        // the service is connected and the activity is resumed.
        mWantToReload = true;

        // Bound through the application context, and onDestroy unbinds through the same context
        // only when binding succeeded.
        mBound = getApplicationContext().bindService(
                new Intent(this, MyPocketService.class), this, Context.BIND_AUTO_CREATE);

        // Search
        Intent intent = getIntent();
        mSearchFlag = intent.getStringExtra("search_flag");
        mSearchKey = intent.getStringExtra("search_key");
        // Search target defaults to 1 when the extra is absent.
        mSearchTarget = intent.getIntExtra("search_target", 1);
        mSearchFileName = intent.getStringExtra("search_file_name");
        mFromFileSearch = intent.getBooleanExtra("file_search", false);
        mRootKey = intent.getStringExtra("root_key");

        // Group id defaults to "0", matching the default used by EditTask.
        mGroupId = getIntent().getStringExtra("sharegroup_id");
        if (mGroupId == null) {
      	   mGroupId = "0";
        }
        mPankzGroup = intent.getStringExtra("group_name");
        if (mPankzGroup == null) {
        	mPankzGroup = "";
        } else {
        	// The group name gets a trailing "/" so it can be placed directly before breadcrumbs.
        	mPankzGroup = mPankzGroup + "/";
        }
        // Restore Search
        if(savedInstanceState == null){
            // On a fresh start the search box shows the requested file name; on recreation the
            // saved bundle replaces the values read from the intent, and the saved checks are
            // restored before any rows exist.
            mSearchTextView.setText(mSearchFileName);
        }else{
            setCheckedItems(savedInstanceState.getIntArray(STATE_CHECKED_ITEMS));
            mSearchFlag = savedInstanceState.getString(STATE_SEARCH_FLAG);
            mSearchKey = savedInstanceState.getString(STATE_SEARCH_KEY);
            mSearchTarget = savedInstanceState.getInt(STATE_SERACH_TARGET);
            mSearchFileName = savedInstanceState.getString(STATE_SERACH_FILE_NAME);
            mShowStartupHint = savedInstanceState.getBoolean(STATE_SHOW_STARTUP_HINT);
        }

        // ソフトキーボードと連動しないようにする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mBound is cleared before unbinding so the service is unbound at most once.
        if (mBound) {
            mBound = false;
            getApplicationContext().unbindService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume reloads every time the activity comes back, keeping checks, and shows the
        // startup hint only once per activity because mShowStartupHint is saved in the bundle.
        mResumed = true;
        reloadItems();
        if (mShowStartupHint) {
            if (mStartupHint != 0) {
                CommonUtils.helpPopup(this, getString(mStartupHint));
                mShowStartupHint = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing mResumed blocks new loads; the current load and pending icon loads are
        // cancelled.
        mResumed = false;
        stopGetTask();
        mImageLoader.cancelLoadImage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Checked positions are saved so setCheckedItems can restore them after recreation.
        outState.putIntArray(STATE_CHECKED_ITEMS, getCheckedItemPositions());
        outState.putString(STATE_SEARCH_FLAG, mSearchFlag);
        outState.putString(STATE_SEARCH_KEY, mSearchKey);
        outState.putInt(STATE_SERACH_TARGET, mSearchTarget);
        outState.putString(STATE_SERACH_FILE_NAME, mSearchFileName);
        outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
    }

    protected void startMultiple() {
        // The launching intent's extras are copied first, and the current search state, title,
        // tag, group and root key are then written over them.
        Intent intent = new Intent(this, mMultipleClass);
        if (getIntent() != null) {
            intent.putExtras(getIntent());
        }
        intent.putExtra("search_flag", mSearchFlag);
        intent.putExtra("search_key", mSearchKey);
        intent.putExtra("search_target", mSearchTarget);
        intent.putExtra("search_file_name", mSearchFileName);

        intent.putExtra("title", getIntent().getStringExtra("title"));

        intent.putExtra("tag_name", getIntent().getStringExtra("tag_name"));

        intent.putExtra("sharegroup_id", mGroupId );
        intent.putExtra("root_key", mRootKey);

        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Deletes and tag changes reload the list on RESULT_OK; a mail app returning always
        // finishes this activity; a successful TagEdit finishes it with RESULT_OK.
        switch (requestCode) {
        case REQUEST_DELETE_MULTIPLE:
        case REQUEST_TAG_MULTIPLE:
            if (resultCode == RESULT_OK) {
                reloadItems();
            }
            break;
        case REQUEST_SENDTO:
            finish();
            break;
        case REQUEST_TAGEDIT:
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Reacts only to MyPocketService; the log flag makes the first load after connecting
        // record the search.
        if (name.getClassName().equals(MyPocketService.class.getName())) {
            mService = ((MyPocketService.MyPocketBinder) service).getService();
            mActionLogFlg = true;
            startGetTask();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // On disconnect the rows are cleared, further scroll loads are blocked and a full reload
        // is flagged, so the list refills when the service connects again.
        if (name.getClassName().equals(MyPocketService.class.getName())) {
            stopGetTask();
            mService = null;
            mItems.clear();
            mNoMoreEntries = true;
            mWantToReload = true;
            mAdapter.notifyDataSetChanged();
        }
    }

    private void hideSoftInput(View v) {
        // Any failure while hiding the keyboard is ignored.
        try {
            InputMethodManager mgr = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable t) {
        }
    }

    @Override
    public void onClick(View v) {
        // The ids not handled here are passed to RootActivity's onClick.
        switch (v.getId()) {
        case R.id.button_share_menu:
            showShareMenu();
            break;
        case R.id.button_print_menu:
            showPrintMenu();
            break;
        case R.id.button_ok:
            onOkButtonClick();
            break;
        case R.id.button_cancel:
            onCancelButtonClick();
            break;
        case R.id.button_multiple:
            startMultiple();
            break;
        case R.id.button_up_multiple:
            startMultiple();
            break;
        case R.id.button_search:
            search(v);
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    protected void onOkButtonClick() {
        // Subclasses that show the OK button must override this; the default throws.
        throw new UnsupportedOperationException("This method must be overridden by subclasses.");
    }

    protected void onCancelButtonClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        BaseItem item = getItem(position);
        // Only rows that show a checkbox can be checked by tapping.
        if (item.showCheckBox) {
            toggleItemChecked(position);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // A page is requested when the last row is visible, the previous load has finished
        // (mDataAdding) and pages remain. For example, with mMaxPage 3 and mPageCounts 1, reaching
        // the bottom raises mPageCounts to 2 and loads page 2 only, appending it.
        if (totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount
                && mDataAdding && mPageCounts < mMaxPage) {
            mDataAdding = false;
            mWantMoreEntries = true;
            mPageCounts++;
            startGetTask();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Do nothing.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reacts to back on key-down only while more than one history entry exists. The top entry
        // holds the current search, so it is removed, the one below is popped and restored, and a
        // fresh entry is pushed to be filled by the reload. For example, [A, B, C] becomes [A,
        // new] and B's search is reloaded. The event is consumed, so onBackPressed is not reached.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            int size = mHistoryStack.size();
            if (size > 1) {
                mHistoryStack.remove(size-1);
                StackItem stackInfo = mHistoryStack.pop();
                mSearchKey = stackInfo.searchKey;
                mSearchTarget = stackInfo.searchTarget;
                mSearchFileName = stackInfo.searchFileName;

                setTitleText(stackInfo.title);
                setSearchText(stackInfo.searchFileName);
                addHistory();
                reloadItems(true);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void addHistory() {
        // Pushes an empty entry that the next successful load fills with the search state and
        // title.
        mHistoryStack.push(new StackItem());
    }

    public boolean isRootFolder(){
        // True when the current search key equals the root key from the intent, or when there is
        // no search key.
        return (mRootKey!=null && mRootKey.equals(getSearchKey())) || mSearchKey == null;
    }

    public void setRootFolder(String name){
        // Local path compared in GetEntryListTask; a list whose local path equals it gets no
        // path-derived title.
        mRootPath = name;
    }

    public void setInitTitleText(int resid) {
        // Stores the title as the fallback used when a load yields no title, and re-applies it
        // when views are rebuilt.
        mTitle = getString(resid);
        setTitleText(resid);
    }

    public void setInitTitleText(String title) {
        mTitle = title;
        setTitleText(title);
    }

    public void setTitleText(int resid) {
        mTitleView.setText(resid);
    }

    public void setTitleText(String text) {
        mTitleView.setText(text);
    }

    public void setEmptyText(String text) {
        ((TextView) findViewById(R.id.textview_nofiles)).setText(text);
    }

    public void setSearchText(String text) {
        mSearchTextView.setText(text);
    }

    public void setSearchFlag(String flag) {
        // Reloads from scratch only when the flag changes; a null current flag always reloads,
        // even when the new flag is also null.
        if (mSearchFlag != null && !mSearchFlag.equals(flag)) {
            mSearchFlag = flag;
            reloadItems(true);

        } else if (mSearchFlag == null){
            mSearchFlag = flag;
            reloadItems(true);

        }
    }

    public void setSearchKey(String key) {

        // Same rule as setSearchFlag: a change, or a null current key, clears the list and
        // reloads.
        if (mSearchKey != null && !mSearchKey.equals(key)) {
            mSearchKey = key;
            reloadItems(true);

        } else if (mSearchKey == null){
            mSearchKey = key;
            reloadItems(true);

        }
    }

    public void setSearchTarget(int target) {
        // Reloads from scratch only when the target changes.
        if (mSearchTarget != target) {
            mSearchTarget = target;
            reloadItems(true);
        }
    }

    public void setSearchFileName(String flag) {

        // Same rule as setSearchFlag; search() relies on it, so pressing search again with
        // unchanged text does not reload.
        if (mSearchFileName != null && !mSearchFileName.equals(flag)) {
            mSearchFileName = flag;
            reloadItems(true);

        } else if (mSearchFileName == null){
            mSearchFileName = flag;
            reloadItems(true);

        }
    }

    public void setStartupHint(int resid) {
        // Must be set before onResume to have any effect; 0 disables the hint.
        mStartupHint = resid;
    }

    public void setMultipleClass(Class<? extends Activity> clazz) {
        mMultipleClass = clazz;
    }

    public MyPocketService getService() {
        return mService;
    }

    public BaseItem getItem(int position) {
        return mItems.get(position);
    }

    public int getRealPosition(int pos) {
        int i;
        int realPos = 0;
        // Counts the kind-0 rows before pos, giving the row's index among kind-0 rows; for
        // example, kinds [1, 0, 1, 0, 0] with pos 4 give 2.
        for(i=0;i<pos;i++){
            if(mItems.get(i).kind == 0){
                realPos++;
            }
        }
        return realPos;
    }

    public String getSearchFlag() {
        return mSearchFlag;
    }

    public String getSearchKey() {
        return mSearchKey;
    }

    public String getSearchFileName() {
        return mSearchFileName;
    }

    public String getTitleText() {
        return mTitleView.getText().toString();
    }

    public boolean isItemChecked(int position) {
        // Positions beyond the last set bit read as false.
        return mItemChecked.get(position);
    }

    public void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    //Fileによってチェックする項目の処理
    public void checkItemSelected(){
    	//定義はここで作成しておく
    }

    public void setItemChecked(int position, boolean checked) {
        // Each change refreshes the action buttons and redraws every visible row.
        mItemChecked.set(position, checked);
        onItemCheckedChange();
        notifyDataSetChanged();
    }

    protected void clearChecked() {
        // The positions are snapshotted first, so clearing bits during the loop does not affect
        // the iteration; each call refreshes the buttons and rows.
        for (int position : getCheckedItemPositions()) {
            setItemChecked(position, false);
        }
    }

    public int getCheckedItemCount() {
        // Number of set bits, which is the number of checked rows.
        return mItemChecked.cardinality();
    }

    public int[] getCheckedItemPositions() {
        // Positions come out in ascending order; the array is sized from the set-bit count, so
        // every slot is filled.
        int[] result = new int[mItemChecked.cardinality()];
        int i = 0;
        for (int position = mItemChecked.nextSetBit(0); position >= 0; position = mItemChecked
                .nextSetBit(position + 1)) {
            result[i] = position;
            i++;
        }
        return result;
    }

    public BaseItem[] getCheckedItems() {
        int[] positions = getCheckedItemPositions();
        int n = positions.length;
        // At least one row must be checked, because the array's element type comes from the first
        // checked row; every other checked row must be an instance of that class, or storing it
        // throws ArrayStoreException. Subclasses can then cast the array to their own item-array
        // type.
        Class<? extends BaseItem> itemClass = getItem(positions[0]).getClass();
        BaseItem[] items = (BaseItem[]) Array.newInstance(itemClass, n);
        for (int i = 0; i < n; i++) {
            items[i] = getItem(positions[i]);
        }
        return items;
    }

    public void setCheckedItems(int[] positions) {
        // A null array simply clears every check; positions beyond the loaded rows are dropped
        // later by the adapter's getCount.
        mItemChecked.clear();
        if (positions != null) {
            for (int pos : positions) {
                mItemChecked.set(pos);
            }
        }
        onItemCheckedChange();
        notifyDataSetChanged();
    }

    protected void onItemCheckedChange() {
        updateActionButton();
    }

    protected void updateActionButton() {
        // The OK label shows the checked count; buttons are enabled only when something is checked
        // and the list has rows, after which the checkItemSelected hook can narrow them for the
        // selected items.
        int count = getCheckedItemCount();
        ((Button) findViewById(R.id.button_ok)).setText(getString(R.string.B06, count));
        if( count > 0 && mHasItem){
            // Button Enable
            setButtonEnabled(true);
            //Fileによってボタンの制御の制御
            checkItemSelected();
        }else{
            setButtonEnabled(false);
        }
    }

    /**
     * アイテムを再読込します。
     * @param clear trueの場合リストをクリアし、falseの場合はリストを保持します。
     */
    public void reloadItems(boolean clear) {
        // Clearing resets to page 1 and drops all checks and rows before reloading; without it the
        // rows are replaced only when the load finishes, and checks keep their positions.
        if (clear) {
            mPageCounts = 1;
            mItemChecked.clear();
            mItems.clear();
            onItemCheckedChange();
        }
        reloadItems();
    }

    /**
     * アイテムを再読込します。
     */
    public void reloadItems() {
        // Cancels pending icon loads and any running load before starting a fresh one.
        mWantToReload = true;
        mImageLoader.cancelLoadImage();
        stopGetTask();
        startGetTask();
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Because && binds tighter than ||, a load starts when the first page or a further page is
     * wanted and entries remain, or whenever a reload is forced. For example, mPageCounts 2 with
     * no further page requested and no reload starts nothing.
     */
    private void startGetTask() {
        // ロード中の起動防止の為の小細工
        if ((mPageCounts <= 1 || mWantMoreEntries) && !mNoMoreEntries
                || mWantToReload) {
            // Also requires no load in flight, a resumed activity and a bound service; otherwise
            // onResume or onServiceConnected starts the load later.
            if (mGetTask == null && mResumed && mService != null) {
                mGetTask = new GetEntryListTask(mActionLogFlg);
                mGetTask.execute();
                // The search log flag is handed to one task and then cleared, so only that load
                // records the search.
                mActionLogFlg = false;
            }
        }
    }

    private void stopGetTask() {
        if (mGetTask != null) {
            mGetTask.cancel(true);
            mGetTask = null;
        }
    }
    /**
     * アクションボタンの有効/無効を切り替えます。
     * @param mode 有効にする場合true
     */
    public void setButtonEnabled(boolean mode){
        findViewById(R.id.button_send).setEnabled(mode);
        findViewById(R.id.button_delete).setEnabled(mode);
        findViewById(R.id.button_tag).setEnabled(mode);
        findViewById(R.id.button_download).setEnabled(mode);
        findViewById(R.id.button_copy).setEnabled(mode);
        findViewById(R.id.button_share_menu).setEnabled(mode);
        findViewById(R.id.button_print_menu).setEnabled(mode);
        findViewById(R.id.button_online_print).setEnabled(mode);
        findViewById(R.id.button_ok).setEnabled(mode);
        findViewById(R.id.button_cancel).setEnabled(mode);
    }

    /**
     * Loads one or more pages on a background thread, then replaces or appends rows, updates
     * paging, the empty view, button state and the top history entry; results from a task that is
     * no longer mGetTask are dropped.
     */
    private class GetEntryListTask extends
            AsyncTask<Void, Void, List<EntryList>> {
        private int mStartPage;
        private int mEndPage;
        private String mActDate;
        private boolean mActionLogFlg;

        public GetEntryListTask(boolean actionLogFlg) {
            mActionLogFlg = actionLogFlg;
        }

        @Override
        protected void onPreExecute() {
                mActDate = ActionLogUtil.getActDate();
                // Normally only page mPageCounts is fetched; a reload or a first page fetches from
                // page 1 through mPageCounts and clears mNoMoreEntries, so a reload after
                // scrolling to page 3 refetches pages 1 to 3. The loading view appears only for
                // these full loads.
                mStartPage = mEndPage = mPageCounts;
                if (mWantToReload || mStartPage <= 1) {
                    mNoMoreEntries = false;
                    mStartPage = 1;
                    mAdapter.notifyDataSetChanged();
                    mLoadingView.setVisibility(View.VISIBLE);
                }
                mBusyIndicator.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);

        }

        @Override
        protected List<EntryList> doInBackground(Void... params) {
            ArrayList<EntryList> result = new ArrayList<EntryList>();
            // Stops at the first null or failed page; that page is still added so onPostExecute
            // can report it.
            for (int page = mStartPage; page <= mEndPage; page++) {
                EntryList list = getEntryList(mSearchFlag, mSearchKey,
                        mSearchTarget, page, SHOW_LIMIT, mSearchFileName);
                result.add(list);

                if (list == null || list.getStatus() != 1) {
                    break;
                }
                // When logging was requested, the search is logged once for each successful page.
                if (mActionLogFlg) {
                    sendSearchLog(mActDate, mSearchFlag, mSearchKey, mSearchFileName);
                }
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            // A cancelled task goes through onPostExecute with null; it only hides the indicators
            // when no other task has taken its place, and never touches the rows.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(List<EntryList> result) {
            // Indicators are hidden when this is the current task or none is pending, but left
            // alone while a newer task is running.
            if (mGetTask == this || mGetTask == null) {
                mBusyIndicator.setVisibility(View.INVISIBLE);
                mLoadingView.setVisibility(View.INVISIBLE);
                onFinish();
            }
            if (mGetTask == this) { // Getタスクの上書き対策
                mGetTask = null;
                if (result == null || isCancelled()) {
                    return;
                }
                // Rows are cleared only now, so the old rows stay visible until the new ones
                // arrive.
                if (mWantToReload || mStartPage <= 1) {
                    synchronized (mItems) {
                        mItems.clear();
                    }
                }
                mWantToReload = false;
                mWantMoreEntries = false;

                // Counts the lists in this result; this equals the page number when the load began
                // at page 1, and reaching mMaxPage marks the end of the entries.
                int page = 1;
                for (EntryList list : result) {
                    if (list == null) {
                        mNoMoreEntries = true;
                        mGetSucceeded = false;
                        break;
                    }
                    if (list.getStatus() != 1) {
                        CommonUtils.errorHandle(BaseFileList.this, list, false);
                        mNoMoreEntries = true;
                        mGetSucceeded = false;
                        break;
                    }

                    mGetSucceeded = true;
                    mItems.addAll(createItemList(list));

                    // For example, 250 entries give (250 + 99) / 100 = 3 pages, and 0 entries give
                    // 0.
                    mMaxPage = (list.getCount() + SHOW_LIMIT - 1) / SHOW_LIMIT;
                    if (page == mMaxPage) {
                        mNoMoreEntries = true;
                        break;
                    }
                    page++;
                }
                // Lets onScroll request the next page now that this load has finished.
                mDataAdding = true;
                mAdapter.notifyDataSetChanged();
                // The empty view is shown only when the load succeeded; after a failure it stays
                // hidden.
                if (mAdapter.isEmpty()) {
                    if (mGetSucceeded) {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                    mHasItem = false;
                } else {
                    mHasItem = true;
                }
                //Fileによってボタンの有効の制御
                setButtonEnabled(mHasItem);
                // The top history entry records the search that produced this list, so back
                // navigation can restore it later.
                StackItem stackItem = mHistoryStack.lastElement();
                stackItem.searchKey = mSearchKey;
                stackItem.searchTarget = mSearchTarget;
                stackItem.searchFileName = mSearchFileName;

                // Outside the root, the first list's title is used; if it is blank, the last
                // segment of its local path is used unless that path equals mRootPath. "/a/b"
                // splits into three parts, giving "b", while "/a" gives only two and no title.
                // Otherwise the initial title is used. The result is only stored in the history
                // entry here.
                String title = "";
                // root以外はタイトルかローカルパスの末尾を表示する
                if (mGetSucceeded && !isRootFolder()) {
                    title = result.get(0).getTitle();

                    if (title.equals("")) {
                        File file = result.get(0).getLocalPath();
                        if (file != null && !file.getAbsolutePath().equals(mRootPath)) {
                            String ws[] = file.getAbsolutePath().split("/");
                            if (ws.length > 2) {
                                title = ws[ws.length-1];
                            }
                        }
                    }
                }
                if (title.equals("")) {
                    title = mTitle;
                }
                stackItem.title = title;
                // Hook called after each applied load; the default refreshes the action buttons.
                onDataChanged();
            }
        }
    }

    protected void onDataChanged() {
        updateActionButton();
    }

    protected void showMainMenu() {
        // Each menu method shows one row, records the state for onBackPressed and refreshes the
        // buttons.
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        mShowMenuState = 1;
        updateActionButton();
    }

    protected void showShareMenu() {
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.VISIBLE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.GONE);
        mShowMenuState = 2;
        updateActionButton();
    }

    protected void showPrintMenu() {
        findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_share).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_action_menu_print).setVisibility(View.VISIBLE);
        mShowMenuState = 3;
        updateActionButton();
    }

    protected void sendSearchLog(String actDate, String searchFlag, String searchKey, String searchFileName) {
    	//使用子クラスで制御
    }

    protected void search(View v) {
        StackItem stackItem = mHistoryStack.lastElement();
        // A history entry is added only when the typed text differs from the current entry's file
        // name, or when the entry has none and the text is not empty; for example, searching "abc"
        // again while "abc" is current adds nothing and does not reload.
        String searchFileName = mSearchTextView.getText().toString();
        // 検索文字列が変わった場合のみ履歴を追加
        if (stackItem.searchFileName != null && !stackItem.searchFileName.equals(searchFileName)
                || stackItem.searchFileName == null && searchFileName.length() != 0) {
            addHistory();
        }
        // Set before setSearchFileName so the reload it may start records the search.
        mActionLogFlg = true;
        setSearchFileName(searchFileName);
        hideSoftInput(v);
    }

    protected class BaseItemListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Clears check bits at or beyond the row count on every count query; for example, 10
            // rows with bit 12 set give length 13, so bits 10 to 12 are cleared.
            int itemSize = mItems.size();
            int size = mItemChecked.length();
            if (itemSize < size) {
                mItemChecked.clear(itemSize, size);
            }
            return itemSize;
        }

        @Override
        public BaseItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, so disabled rows cannot
            // be tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return !mItems.get(position).disabled;
        }

    }

    /**
     * Row view whose child views are looked up by id after inflation; subclasses can override
     * inflateLayout to use another layout with the same ids.
     */
    public static class BaseItemView extends FrameLayout {

        public BaseItemView(Context context) {
            super(context);
        }

        protected void initViews(LayoutInflater inflater) {
            inflateLayout(inflater);
            iconView = (ImageView) findViewById(R.id.imageview_filelistitem_icon);
            iconLoadingView = findViewById(R.id.progressbar_filelistitem_iconloading);
            upperLeftTextView = (TextView) findViewById(R.id.textview_filelistitem_upperleft);
            upperRightTextView = (TextView) findViewById(R.id.textview_filelistitem_upperright);
            lowerLeftTextView = (TextView) findViewById(R.id.textview_filelistitem_lowerleft);
            lowerRightTextView = (TextView) findViewById(R.id.textview_filelistitem_lowerright);
            centerLeftTextView = (TextView) findViewById(R.id.textview_filelistitem_centerleft);
            centerRightTextView = (TextView) findViewById(R.id.textview_filelistitem_centerright);
            directoryMarkView = findViewById(R.id.imageview_filelistitem_directorymark);
            checkBoxView = (CheckBox) findViewById(R.id.checkbox_filelistitem_check);

            // The icon's loading spinner is stored as the ImageView's tag, so code holding only
            // the ImageView can reach the spinner.
            iconView.setTag(iconLoadingView);
        }

        protected void inflateLayout(LayoutInflater inflater) {
            inflater.inflate(R.layout.file_list_item, this);
        }

        public ImageView iconView;
        public View iconLoadingView;
        public TextView upperLeftTextView;
        public TextView upperRightTextView;
        public TextView lowerLeftTextView;
        public TextView lowerRightTextView;
        public TextView centerLeftTextView;
        public TextView centerRightTextView;
        public View directoryMarkView;
        public CheckBox checkBoxView;
    }

    // フォルダのインフォアイコン用
    public void setInfoIconListener(onItemInfoClickListener  listener){
    	// Set to null again in onCreate; rows call it from the info icon of kind-0 rows.
    	mListener = listener;
    }

    //クリックアイベント
    public onItemInfoClickListener mListener;

    //----------------------------------------
    // call backs definitions for Listener to ListviewAdapter
    //----------------------------------------
    public static interface onItemInfoClickListener{
    	/**
    	 * Receives the adapter position of the row whose info icon was tapped.
    	 */
    	void onItemInfoClick(int pos);
    }

    /**
     * Plain data for one row: the six texts fill the matching text views, showCheckBox allows
     * checking, disabled blocks taps, and kind 0 rows get the info icon, are counted by
     * getRealPosition and log action 5 on delete.
     */
    public static class BaseItem {

        public int kind;
        public String upperLeftText;
        public String upperRightText;
        public String lowerLeftText;
        public String lowerRightText;
        public String centerLeftText;
        public String centerRightText;
        public boolean showCheckBox;
        public boolean disabled;
        public String fileId;
        public String folderId;
        public boolean showDirectoryMark;
    }

    /**
     * Called on the background thread with a 1-based page and SHOW_LIMIT as the limit; returning
     * null or a failed list stops paging.
     */
    protected abstract EntryList getEntryList(String searchFlag,String searchKey, int searchTarget, int page, int limit,String fileName);

    /**
     * Called on the UI thread while the new page is applied; the rows returned are appended to
     * mItems.
     */
    protected abstract List<BaseItem> createItemList(EntryList entryList);

    /**
     * Called for each row's icon; the value is unwrapped by mImageLoader, and any other type gives
     * the no-image thumbnail.
     */
    protected abstract Object loadItemIcon(BaseItem item);

    /**
     * Pull-to-refresh is disabled in initViews, so this stays empty here.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onFinish() {
    }

    protected View getItemView(final int position, View convertView, ViewGroup parent) {

        BaseItemView view;
        BaseItem item = getItem(position);
        // Only BaseItemView instances are reused; any other recycled view is replaced by a new row
        // view.
        if (convertView instanceof BaseItemView) {
            view = (BaseItemView) convertView;
        } else {
            view = new BaseItemView(this);
            view.initViews(getLayoutInflater());
        }

        setupItemView(position, item, view);
    	return view;
    }

	protected void setupItemView(final int position, BaseItem item, BaseItemView view) {
        view.upperLeftTextView.setText(item.upperLeftText);
        view.upperRightTextView.setText(item.upperRightText);
        view.lowerLeftTextView.setText(item.lowerLeftText);
        view.lowerRightTextView.setText(item.lowerRightText);
        view.centerLeftTextView.setText(item.centerLeftText);
        view.centerRightTextView.setText(item.centerRightText);

        // The mark shows the directory icon when requested; otherwise kind-0 rows without a
        // checkbox show the info icon while mInfoIcom is on; any other row hides it.
        view.directoryMarkView.setVisibility(View.VISIBLE);
        //最終文言保持しとく
        String pan = item.lowerRightText;

        if (item.showDirectoryMark) {
            ((ImageView)view.directoryMarkView).setImageResource(R.drawable.directory_mark);
        } else if (item.kind == 0
             && !item.showCheckBox && mInfoIcom) {
            ((ImageView)view.directoryMarkView).setImageResource(R.drawable.common_item_info);
            // The listener is set again on every bind, so a recycled view reports the position it
            // is showing now.
            view.directoryMarkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                    	mListener.onItemInfoClick(position);
                    }
                }
            });
        } else {
            view.directoryMarkView.setVisibility(View.GONE);
        }

        view.checkBoxView.setVisibility(item.showCheckBox ? View.VISIBLE
                : View.GONE);
        // The checkbox mirrors the check bit for this position; a tap on the row goes through
        // onItemClick.
        view.checkBoxView.setChecked(isItemChecked(position));
        // The spinner is shown before the icon load starts.
        view.iconLoadingView.setVisibility(View.VISIBLE);

        mImageLoader.asyncLoadImage(view.iconView, item, -position);
	}

    @Override
    public void onMovedToScrapHeap(View view) {
        // Cancels the pending icon load and clears the image, so a recycled row does not briefly
        // show another row's icon.
        if (view instanceof BaseItemView) {
            BaseItemView v = (BaseItemView) view;
            mImageLoader.cancelLoadImage(v.iconView);
            v.iconView.setImageDrawable(null);
        }
    }

    public static boolean isIgnorableError(Result result) {
        // Status 3 with HTTP 400 counts as ignorable unless the error code is one of the three
        // listed; the delete loop skips such failures and continues with the next item.
        return result.getStatus() == 3
                && result.getHttpStatusCode() == 400
                && !result.getErrorCode().equals("ATOM0003E")
                && !result.getErrorCode().equals("ATOM0030E")
                && !result.getErrorCode().equals("ATOM0052E");
    }

    public void setInfoIcomDisp(Boolean disp){
    	// Controls whether kind-0 rows without a checkbox show the info icon; visible rows change
    	// on the next redraw.
    	mInfoIcom = disp;
    }

    /**
     * Shared delete confirmation used by BaseDeleteTask; cleared once the user gives a yes or no
     * answer.
     */
    private CommonDialog.DeleteConfirmWindow mDialog;

    /**
     * Result of bindService; onDestroy unbinds only when it is true.
     */
    private boolean mBound;
}
