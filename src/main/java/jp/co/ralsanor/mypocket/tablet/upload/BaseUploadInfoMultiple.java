/*
 * Reads parallel per-item arrays from the launching Intent and computes the total file count and
 * the total size in kilobytes. It then queues every item through a bound background service as one
 * batch. readIntentExtras must run before startUpload, whose UploadTask binds the service and
 * builds the entries in the background. Items are processed from last to first. The parent folder
 * id from the first non-empty entry list fills in for items that have no folder id of their own.
 * Any failing item stops the loop, and its error is returned before anything is queued. Success
 * finishes the activity with RESULT_OK; errors go to the shared error handler.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

abstract class BaseUploadInfoMultiple extends RootActivity {

    /**
     * These arrays are parallel, one slot per item. doInBackground indexes each of them up to
     * mPaths.length, so every array must be at least that long.
     */
    String[] mPaths;
    String[] mFileNames;
    String[] mLatitudes;
    String[] mLongitudes;
    Date[] mDates;
    int[] mFileCounts;
    int[] mFileKinds;
    String[] mFileSchemes;
    String[] mFileIds;
    int[] mFileTypes;
    long[] mFileSizes;
    int mTotalCount = 0;
    /**
     * Holds the total size in kilobytes, rounded up; it stays 0 when isOnlyEmptyFolder is set.
     */
    int mTotalSize = 0;
    /**
     * Set when the total count is 1 and the first kind is 1. In that case sizes are not read and
     * photo types are not adjusted.
     */
    boolean isOnlyEmptyFolder = false;

    boolean mUploadStarted;
    String[] mSummaries;
    ArrayList<String> mTagIDs = new ArrayList<String>();
    String mDefaultFolder;
    String[] mFolderIds;
    String mAdditionalTagId;
    String mFolderName;
    String mGroupId;
    int mUploadMode = 4;

    void readIntentExtras() {
        mPaths = getIntent().getStringArrayExtra("filepath");

        mFileNames = getIntent().getStringArrayExtra("filename");
        if (mPaths != null) {
            // Without a "filename" array, a fresh one sized to the paths is created and filled
            // with the last component of each path.
            if (mFileNames == null) {
                mFileNames = new String[mPaths.length];
            }
            for (int i = 0; i < mPaths.length; ++i) {
                if (mFileNames[i] == null && mPaths[i] != null) {
                    mFileNames[i] = new File(mPaths[i]).getName();
                }
                // The extension is appended as in the single-file case. For example, "img" with
                // path "/x/img.jpg" becomes "img.jpg".
                if ((mFileNames[i] != null) && (mFileNames[i].indexOf('.') < 0)) {
                	/* ファイル名に拡張子が無い場合 */
                	/* ファイルパスの拡張子をつける */
                	int j = mPaths[i].lastIndexOf('.');
                	if (j >= 0) {
                		mFileNames[i] += mPaths[i].substring(j);
                	}
                }
            }
        }
        mLatitudes = getIntent().getStringArrayExtra("latitude");
        mLongitudes = getIntent().getStringArrayExtra("longitude");

        long[] datetimes;
        datetimes = getIntent().getLongArrayExtra("datetime");
        // Negative timestamps leave that item's date null.
        mDates = new Date[datetimes.length];
        for (int i = 0; i < datetimes.length; ++i) {
            if (datetimes[i] >= 0) {
                mDates[i] = new Date(datetimes[i]);
            }
        }
        mFileCounts = getIntent().getIntArrayExtra("filecount");
        // Sums the per-item counts. For example, counts {1, 3} give a total of 4.
        for (int i = 0; i < mFileCounts.length; ++i) {
            mTotalCount += mFileCounts[i];
        }
        mFileKinds = getIntent().getIntArrayExtra("filekind");
        mFileSchemes = getIntent().getStringArrayExtra("filescheme");
        mFileIds = getIntent().getStringArrayExtra("fileid");
        mFileTypes = getIntent().getIntArrayExtra("filetype");

        if( (mTotalCount == 1) && (mFileKinds[0] == 1)){
            isOnlyEmptyFolder = true;
        }else{
            mFileSizes = getIntent().getLongArrayExtra("filesize");
            long size = 0;
            // Type downgrading happens inside the size loop, so only items within the length of
            // the size array are checked.
            for (int i = 0; i < mFileSizes.length; ++i) {
                size += mFileSizes[i];
            	/* 写真タイプでもファイル名が写真画像でない場合はタイプ3とする */
            	if(mFileTypes[i]==1){
            		if(!MyPocketUtils.isPhotoImage(mFileNames[i])){
            			mFileTypes[i]=3;
            		}
            	}
            }

            BigDecimal sizeDecimal = new BigDecimal(size);
            BigDecimal readSizeDecimal = new BigDecimal(0);
            BigDecimal stringDecimal = new BigDecimal(1024);

            // A size of zero skips the division and leaves 0. Otherwise the size is divided by
            // 1024 with scale 0 and rounding mode 0, which rounds up: 1500 bytes gives 1.46, which
            // becomes 2.
            if( size != 0 ){readSizeDecimal = sizeDecimal.divide(stringDecimal, 0, 0);}

            mTotalSize = readSizeDecimal.intValue();
        }

        String tmpDefaultUploadFolder = null;
        boolean fromCamera = getIntent().getBooleanExtra("from_camera", false);
        // Camera launches take the active default tags and, if enabled, the preferred auto-upload
        // folder and group id.
        if (fromCamera) {
            mTagIDs = BaseUploadInfo.getDefaultTagIDs(this);
            SharedPreferences pref = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId() );
            boolean selectFlag = MyPocketUtils.getPreferenceAutoUploadFolderSelect( pref );
            if (selectFlag) {
                tmpDefaultUploadFolder = MyPocketUtils.getPreferenceAutoUploadFolder( pref );
                mGroupId =  MyPocketUtils.getPreferenceAutoUploadGroupId( pref );
            }
        }


        mDefaultFolder = String.format( getString(R.string.F108), Build.MODEL );
        if (tmpDefaultUploadFolder == null) {
            mFolderName = mDefaultFolder;
        } else {
            mFolderName = tmpDefaultUploadFolder;
        }

        // Both arrays start with every slot null. A null folder id is filled in with the inherited
        // parent folder id in doInBackground.
        mSummaries = new String[mFileSchemes.length];
        mFolderIds = new String[mFileSchemes.length];

        mAdditionalTagId = getIntent().getStringExtra("additional_tag_id");
        // The additional tag is appended to the shared tag list used for every item.
        if (mAdditionalTagId != null && mAdditionalTagId.length() > 0) {
            mTagIDs.add(mAdditionalTagId);
        }

    }

    /**
     * The upload is started only when no task is in flight and storage is writable; otherwise hint
     * H01 is shown and nothing is queued.
     */
    void startUpload(boolean fromCamera) {
        if (!mUploadStarted) {
            if (CommonUtils.isWritableStorage()==true) {
                new UploadTask().start(fromCamera);
                mUploadStarted = true;
            } else {
                /* ストレージに書き込めない場合 */
                /* アップロードキューにセットすることなく終了 */
                CommonUtils.hintPopup(BaseUploadInfoMultiple.this, getString(R.string.H01));
            }
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> implements ServiceConnection {

        private MyPocketService mMyPocketService;
        private FileManager mFileManager;
        private UploadManager mUploadManager;
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;
        private String mUploadKind;

        void start(boolean fromCamera) {

            // One act date is shared by every entry in the batch. The upload kind is "apl" for
            // camera launches and "manual" otherwise.
            mActDate = ActionLogUtil.getActDate();

            if( fromCamera == true ){
                mUploadKind = "apl";
            }else{
                mUploadKind = "manual";
            }

            mProgressWindow = new CommonDialog.ProgressWindow( BaseUploadInfoMultiple.this );
            mProgressWindow.show();

            // BIND_AUTO_CREATE creates the service if needed; this task receives the connection
            // callbacks.
            bindService(new Intent(BaseUploadInfoMultiple.this, MyPocketService.class), this, BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof MyPocketService.MyPocketBinder) {
                mMyPocketService = ((MyPocketService.MyPocketBinder) service).getService();
                mFileManager = mMyPocketService.getFileManager();
                mUploadManager = mMyPocketService.getUploadManager();
            }
            // Work starts only when all three service objects were obtained.
            if (mMyPocketService != null && mFileManager != null && mUploadManager != null) {
                this.execute();
            }
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground( Void... params ) {
            @SuppressWarnings("unchecked")
            ArrayList<String>[] multiTagIDs = new ArrayList[mPaths.length];
            Arrays.fill(multiTagIDs, mTagIDs);
            List<UploadManager.UploadInfo> uploadInfoList = new ArrayList<UploadManager.UploadInfo>();
            String parentFolderId = null;
            // Items are walked from the last to the first. For example, with three items the one
            // at index 2 is processed first. If it succeeds with at least one entry, its first
            // entry's parent folder id is reused for items 1 and 0 when their folder id is null.
            for (int i = mPaths.length - 1; i >= 0; --i) {
                if (mFolderIds[i] == null) {
                    // Writes the inherited id back into mFolderIds, so the array reflects the
                    // folder actually used.
                    mFolderIds[i] = parentFolderId;
                }
                // Share and public options are always passed as null for multiple uploads.
                EntryList entryList = mFileManager.createUploadList(
                    mUploadMode,
                    mFolderIds[i],
                    mPaths[i],
                    mFileNames[i],
                    mDates[i],
                    mLatitudes[i],
                    mLongitudes[i],
                    mSummaries[i],
                    mTagIDs,
                    mGroupId,
                    mFolderName,
                    null,
                    null
                );
                // Status 1 means the item's entries can be added to the batch.
                if (entryList.getStatus() == 1) {
                    if (parentFolderId == null) {
                        List<UploadManager.UploadInfo> infos = entryList.getUploadInfoList();
                        if (infos.size() > 0) {
                            parentFolderId = infos.get(0).getParentFolderId();
                        }
                    }
                    uploadInfoList.addAll( entryList.getUploadInfoList() );
                } else {
                    // Entries already built for later-indexed items are discarded, and nothing is
                    // queued.
                    return entryList; // return the error
                }
            }
            for (UploadManager.UploadInfo info : uploadInfoList) {
                info.setActDate( mActDate );
                info.setUploadKind( mUploadKind );
            }
            // All items are handed to the upload manager in a single call, and only after every
            // item succeeded.
            mUploadManager.addUploadFiles( uploadInfoList );
            return null;
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // Unbinding is skipped when the service was never obtained or has already
            // disconnected.
            if (mMyPocketService != null) {
                unbindService(this);
            }
            mProgressWindow.dismiss();
            if (result == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                CommonUtils.errorHandle(BaseUploadInfoMultiple.this, result);
            }
            // Clearing the flag allows another startUpload call after an error.
            mUploadStarted = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops the service references after a disconnect, so onPostExecute will not unbind.
            mMyPocketService = null;
            mFileManager = null;
            mUploadManager = null;
        }
    }

}
