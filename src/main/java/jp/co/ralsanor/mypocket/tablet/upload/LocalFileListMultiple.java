/*
 * Shows the files under a local folder as a checkable list and turns the checked files into an
 * upload request. getEntryList loads the rows from the "location_path" intent extra, and
 * createItemList copies each entry into a FileItem that also feeds thumbnail loading. On OK, a
 * single checked item whose kind is not 1 opens UploadInfo straight from its FileItem fields. Any
 * other selection runs UploadTask, which asks the file manager for fresh file info in the
 * background and opens UploadInfoMultiple with parallel array extras. A RESULT_OK from either
 * upload screen closes this list with RESULT_OK, and leaving the screen cancels a running task.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileListMultiple;

public class LocalFileListMultiple extends BaseFileListMultiple {
    /**
     * Request code used by both upload paths; onActivityResult only finishes this screen for
     * results carrying this code.
     */
    private static final int REQUEST_UPLOAD = 1;
    /**
     * Kept so onPause can cancel it; stays null until OK has taken the multi-item path, and each
     * such click replaces it.
     */
    private UploadTask mUploadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setStartupHint(R.string.H03);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUploadTask != null) {
            // With the task cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // the progress window is closed and no upload screen opens after the user has left.
            mUploadTask.cancel(true);
        }
    }

    private void initViews() {
        /** Intentで渡されたタイトルを設定する。*/
        String strTitle = getIntent().getStringExtra("title");
        // A missing or empty title leaves the title set up by the base class unchanged.
        if (strTitle != null && !"".equals(strTitle)) {
            setInitTitleText(strTitle);
        } // if
        // The action menu is hidden and the OK/Cancel row is shown, so this screen works only as a
        // picker.
        findViewById(R.id.linearlayout_action_menu).setVisibility(View.GONE);
        findViewById(R.id.linearlayout_ok_cancel).setVisibility(View.VISIBLE);
    }

    /**
     * Scrolling triggers nothing here; getEntryList below also ignores its search and paging
     * arguments.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // nop.
    }

    @Override
    protected EntryList getEntryList(String searchFlag, String searchKey, int searchTarget, int pageNum, int showLimit, String savedSearchWord) {
        String strLocationPath = getIntent().getStringExtra("location_path");
        File localPathFile = null;
        // A missing or empty path leaves localPathFile null, and null is passed as-is to
        // getLocalFileList.
        if (strLocationPath == null || "".equals(strLocationPath)) {
            // 起点フォルダ指定なし
        } else {
            localPathFile = new File(strLocationPath);
        } // if
        return getService().getFileManager().getLocalFileList(localPathFile);
    }

    /**
     * EntryListを元にListViewの項目リストを作成する。
     *
     * @param entryList
     *            EntryList
     * @return ListViewの項目リスト
     */
    @Override
    protected List<BaseFileList.BaseItem> createItemList(EntryList entryList) {
        List<BaseFileList.BaseItem> itemList = new ArrayList<BaseFileList.BaseItem>();
        // Builds one FileItem per entry in the same order, so list positions line up with entry
        // positions.
        for (EntryList.Entry entry : entryList.getEntryList()) {
            itemList.add(createFileItem(entry));
        } // for
        return itemList;
    }

    /**
     * EntryからFileItemを作成する。
     *
     * @param entry
     *            Entry
     * @return FileItem
     */
    private FileItem createFileItem(EntryList.Entry entry) {
        FileItem item = new FileItem();
        item.scheme = entry.getScheme();
        item.fileId = entry.getFileId();
        item.kind = entry.getKind();
        item.type = entry.getFileType();
        item.localPath = entry.getLocalPath();
        item.modified = entry.getModified();
        item.shotDate = entry.getShotDate();
        item.latitude = entry.getLatitude();
        item.longitude = entry.getLongitude();
        item.fileSize = entry.getFileSize();
        item.count = entry.getCount();
        // The file name doubles as the row title, and loadItemIcon passes this field to
        // getThumbnail as the file name.
        item.upperLeftText = entry.getFileName();
        // A null modified date leaves the lower-left text unset; otherwise it is formatted with
        // the pattern from string resource F103.
        if (item.modified != null) {
            item.lowerLeftText = new SimpleDateFormat(getString(R.string.F103)).format(item.modified);
        } // if
        // Every row gets a check box, which is what getCheckedItems selects from when OK is
        // pressed.
        item.showCheckBox = true;
        return item;
    }

    @Override
    protected Object loadItemIcon(BaseFileList.BaseItem item) {
        // The cast holds because createItemList builds only FileItem rows.
        FileItem fileItem = (FileItem) item;
        return getService().getFileManager().getThumbnail(fileItem.scheme, fileItem.fileId, fileItem.upperLeftText, fileItem.kind,
                fileItem.localPath, fileItem.shotDate);
    }

    @Override
    protected void onOkButtonClick() {
        FileItem[] checkedFileItems = (FileItem[]) getCheckedItems();
        // Example: one checked item of kind 1, or two or more items, or none, all go to
        // UploadTask; only one item of another kind is handled here on the UI thread.
        if (checkedFileItems.length == 1 && checkedFileItems[0].kind != 1) {
            // EntryListを作らずにアップロード画面へ移行する。
            Intent uploadIntent = new Intent(this, UploadInfo.class);
            SharedPreferences prefs = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
            // without_confirm is the inverse of the local-upload preference, so a true preference
            // sends false.
            uploadIntent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());
            uploadIntent.putExtra("filepath", checkedFileItems[0].localPath.getAbsolutePath());
            uploadIntent.putExtra("filename", checkedFileItems[0].upperLeftText);
            uploadIntent.putExtra("latitude", checkedFileItems[0].latitude);
            uploadIntent.putExtra("longitude", checkedFileItems[0].longitude);
            // For types 1 and 2 the shot date comes from getShotDate, and no datetime extra is
            // added when it returns null; other types send the modified time.
            if (checkedFileItems[0].type == 1 || checkedFileItems[0].type == 2) {
                Date date = CommonUtils.getShotDate(getContentResolver(), checkedFileItems[0].localPath.getAbsolutePath(), checkedFileItems[0].shotDate);
                if (date != null) {
                    uploadIntent.putExtra("datetime", date.getTime());
                }
            } else {
                uploadIntent.putExtra("datetime", checkedFileItems[0].modified.getTime());
            }
            uploadIntent.putExtra("filesize", checkedFileItems[0].fileSize);
            uploadIntent.putExtra("filecount", checkedFileItems[0].count);
            uploadIntent.putExtra("filekind", checkedFileItems[0].kind);
            uploadIntent.putExtra("filescheme", checkedFileItems[0].scheme);
            uploadIntent.putExtra("fileid", checkedFileItems[0].fileId);
            uploadIntent.putExtra("filetype", checkedFileItems[0].type);
            startActivityForResult(uploadIntent, REQUEST_UPLOAD);
        } else {
            mUploadTask = new UploadTask();
            // The checked array is wrapped in a FileItem[][] so doInBackground receives it as
            // params[0].
            mUploadTask.execute(new FileItem[][] { checkedFileItems });
        } // if
    }

    /**
     * Shows a progress window, gathers file details off the UI thread, and returns either an
     * Intent for UploadInfoMultiple or the failing EntryList; onPostExecute tells the two apart
     * with instanceof.
     */
    private class UploadTask extends AsyncTask<FileItem[], Void, Object> {
        private CommonDialog.ProgressWindow mProgressWindow;

        @Override
        protected void onPreExecute() {
            mProgressWindow = new CommonDialog.ProgressWindow(LocalFileListMultiple.this);
            mProgressWindow.show();
        }

        @Override
        protected Object doInBackground(FileItem[]... params) {
            Intent intent = new Intent(LocalFileListMultiple.this, UploadInfoMultiple.class);

            FileItem[] checkedFileItems = params[0];
            List<File> list = new ArrayList<File>();
            for (int i = 0; i < checkedFileItems.length; i++) {
                list.add(checkedFileItems[i].localPath);
            } // for
            // The info is re-read from the file manager by path rather than taken from the
            // FileItems, and only status 1 builds the intent.
            EntryList entryList = getService().getFileManager().getLocalFileInfoList(list);
            if (entryList.getStatus() == 1) {
                List<EntryList.Entry> entryListEntrys = entryList.getEntryList();
                // Each array gets one slot per returned entry, so index j in every extra refers to
                // the same file.
                String[] filePathStrs = new String[entryListEntrys.size()];
                String[] fileNameStrs = new String[entryListEntrys.size()];
                String[] latitudeStrs = new String[entryListEntrys.size()];
                String[] longitudeStrs = new String[entryListEntrys.size()];
                long[] fileDateTimes = new long[entryListEntrys.size()];
                long[] fileSizeStrs = new long[entryListEntrys.size()];
                int[] fileCountStrs = new int[entryListEntrys.size()];
                int[] fileKindStrs = new int[entryListEntrys.size()];
                String[] fileSchemeStrs = new String[entryListEntrys.size()];
                String[] fileIdStrs = new String[entryListEntrys.size()];
                int[] fileTypeStrs = new int[entryListEntrys.size()];
                for (int j = 0; j < entryListEntrys.size(); j++) {
                    EntryList.Entry entry = entryListEntrys.get(j);
                    filePathStrs[j] = entry.getLocalPath().getAbsolutePath();
                    fileNameStrs[j] = entry.getFileName();
                    latitudeStrs[j] = entry.getLatitude();
                    longitudeStrs[j] = entry.getLongitude();
                    // The shot date is used only for type 1 whose name passes isPhotoFromLocal, or
                    // type 2 whose name passes isMovie. For example, a type 1 entry whose name
                    // isPhotoFromLocal rejects sends its modified time. When getShotDate returns
                    // null, the slot keeps the array default 0.
                    if ((entry.getFileType() == 1 && MyPocketUtils.isPhotoFromLocal(entry.getFileName()))
                            || (entry.getFileType() == 2 && MyPocketUtils.isMovie(entry.getFileName()))) {
                        Date date = CommonUtils.getShotDate(getContentResolver(), entry.getLocalPath().getAbsolutePath(), entry.getShotDate());
                        if (date != null) {
                            fileDateTimes[j] = date.getTime();
                        }
                    } else {
                        fileDateTimes[j] = entry.getModified().getTime();
                    }
                    fileCountStrs[j] = entry.getCount();
                    fileSizeStrs[j] = entry.getFileSize();
                    fileKindStrs[j] = entry.getKind();
                    // schemeはfileにする。
                    fileSchemeStrs[j] = "file";
                    fileIdStrs[j] = entry.getFileId();
                    fileTypeStrs[j] = entry.getFileType();
                } // for
                SharedPreferences prefs = CommonUtils.getSharedPreferences(LocalFileListMultiple.this, CommonUtils.getUserId());
                intent.putExtra("without_confirm", !CommonUtils.getPreferenceUploadLocal(prefs).booleanValue());
                intent.putExtra("filepath", filePathStrs);
                intent.putExtra("filename", fileNameStrs);
                intent.putExtra("latitude", latitudeStrs);
                intent.putExtra("longitude", longitudeStrs);
                intent.putExtra("datetime", fileDateTimes);
                intent.putExtra("filecount", fileCountStrs);
                intent.putExtra("filesize", fileSizeStrs);
                intent.putExtra("filekind", fileKindStrs);
                intent.putExtra("filescheme", fileSchemeStrs);
                intent.putExtra("fileid", fileIdStrs);
                intent.putExtra("filetype", fileTypeStrs);
                return intent;
            } else {
                // Any status other than 1 returns the EntryList itself, so errorHandle can report
                // it on the UI thread.
                return entryList;
            } // if
        }

        @Override
        protected void onPostExecute(Object result) {
            // Dismissed before checking the result, so the window closes on both success and
            // error.
            mProgressWindow.dismiss();
            if (result instanceof EntryList) {
                EntryList entryList = (EntryList) result;
                CommonUtils.errorHandle(LocalFileListMultiple.this, entryList);
            } else if (result instanceof Intent) {
                Intent intent = (Intent) result;
                startActivityForResult(intent, REQUEST_UPLOAD);
            } // if
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute after cancel(true), so the window is still closed.
            mProgressWindow.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UPLOAD:
                // Any other result code leaves this list open so the user can pick again.
                if (resultCode == Activity.RESULT_OK) {
                    // ファイルのアップロードが成功した場合はActivity終了。
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        } // switch
    }

    /**
     * Row model for this list, holding the entry fields needed by getThumbnail and the upload
     * extras; fileId and kind, which createFileItem also assigns, are declared in BaseItem.
     */
    class FileItem extends BaseFileList.BaseItem {
        String scheme;
        int type;
        File parentPath;
        File localPath;
        int count;
        long fileSize;
        Date modified;
        String latitude;
        String longitude;
        Date shotDate;
    }
}
