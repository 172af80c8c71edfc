/*
 * Reads the parameters of one upload from the launching Intent into fields, then queues that file
 * for upload through a bound background service. readIntentExtras has to run first: it fills the
 * path, name, location, date, tags and target folder. startUpload then creates an UploadTask,
 * which shows a progress window and binds the service. Once bound, the task builds upload entries
 * in the background through the service's file manager. It stamps each entry with an action date
 * and upload kind, and hands the list to the upload manager. On success the activity returns
 * RESULT_OK and finishes; otherwise the returned result goes to the shared error handler.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

class BaseUploadInfo extends RootActivity {

    protected String mPath;
    protected String mFileName;
    protected boolean mDeleteOriginalFile = false;
    String mLatitude;
    String mLongitude;
    Date mDate;
    int mFileKind;
    String mFileScheme;
    String mFileId;
    int mFileType;
    /**
     * Guards startUpload so that only one UploadTask runs at a time; it is set after the task
     * starts and cleared in onPostExecute whether the upload succeeded or failed.
     */
    boolean mUploadStarted;
    String mFolderName;
    String mSummary;
    ArrayList<String> mTagIDs = new ArrayList<String>();
    PhfrEntry mPublicOption;
    PhfrEntry mShareOption;
    String mDefaultFolder;
    String mFolderId;
    String mAdditionalTagId;

    String mGroupId;
    /**
     * Passed unchanged as the first argument of createUploadList.
     */
    int mUploadMode = 4;

    /**
     * Must run before startUpload, because UploadTask reads every field filled here.
     */
    void readIntentExtras() {
        mPath = getIntent().getStringExtra("filepath");

        mFileName = getIntent().getStringExtra("filename");
        // A missing or empty "filename" extra falls back to the last component of the path.
        if (mFileName == null || mFileName.length() == 0) {
            if (mPath != null) {
                mFileName = new File(mPath).getName();
            }
        }
        // A name without a dot takes the extension after the path's last dot. For example, name
        // "memo" with path "/sdcard/a/memo.txt" becomes "memo.txt".
        if (mPath != null && (mFileName.indexOf('.') < 0)) {
        	/* ファイル名に拡張子が無い場合 */
        	/* ファイルパスの拡張子をつける */
        	int i = mPath.lastIndexOf('.');
        	if (i >= 0) {
        		mFileName += mPath.substring(i);
        	}
        }
        mLatitude = getIntent().getStringExtra("latitude");
        // Empty coordinate strings are turned into null, so later code only sees null or a value.
        if (mLatitude != null && mLatitude.length() == 0) {
            mLatitude = null;
        }
        mLongitude = getIntent().getStringExtra("longitude");
        if (mLongitude != null && mLongitude.length() == 0) {
            mLongitude = null;
        }
        long datetime;
        // -1 marks an absent extra; mDate stays null unless a non-negative timestamp was sent.
        datetime = getIntent().getLongExtra("datetime", -1);
        if (datetime >= 0) {
            mDate = new Date(datetime);
        }
        mFileKind = getIntent().getIntExtra("filekind", 0);
        mFileScheme = getIntent().getStringExtra("filescheme");
        mFileId = getIntent().getStringExtra("fileid");
        mFileType=getIntent().getIntExtra("filetype", 3);
    	/* 写真タイプでもファイル名が写真画像でない場合はタイプ3とする */
    	if(mFileType==1){
    		if(!MyPocketUtils.isPhotoImage(mFileName)){
    			mFileType=3;
    		}
    	}
        mSummary = "";
        String tmpDefaultUploadFolder = null;

        boolean fromCamera = getIntent().getBooleanExtra("from_camera", false);
        // For camera launches, the tag list is replaced by the currently active default tags. When
        // the auto-upload folder preference is enabled, the folder name and group id also come
        // from preferences.
        if (fromCamera) {
            mTagIDs = getDefaultTagIDs(this);
            SharedPreferences pref = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId() );
            boolean selectFlag = MyPocketUtils.getPreferenceAutoUploadFolderSelect( pref );
            if (selectFlag) {
                tmpDefaultUploadFolder = MyPocketUtils.getPreferenceAutoUploadFolder( pref );
                mGroupId = MyPocketUtils.getPreferenceAutoUploadGroupId( pref );
            }
        }

        mAdditionalTagId = getIntent().getStringExtra("additional_tag_id");
        // The additional tag is appended after any default tags.
        if (mAdditionalTagId != null && mAdditionalTagId.length() > 0) {
            mTagIDs.add(mAdditionalTagId);
        }

        mFolderId = "";
        // The default folder name is built from resource F108 with the device model. It is used
        // whenever no auto-upload folder was picked.
        mDefaultFolder = String.format( getString(R.string.F108), Build.MODEL );
        if (tmpDefaultUploadFolder == null) {
            mFolderName = mDefaultFolder;
        } else {
            mFolderName = tmpDefaultUploadFolder;
        }
    	mDeleteOriginalFile=getIntent().getBooleanExtra("delete_original_file", false);
    }

    /**
     * Preferences hold five comma-separated lists that run in parallel by index: tag ids, start
     * dates, start times, end dates, end times, plus default flags. Tag i is chosen only when its
     * flag is exactly "true" and the current time lies in [start, end). A list shorter than the id
     * list yields "", which parseDateTime treats as an open bound. The TreeSet drops duplicate ids
     * and sorts them. For example, ids "a,b" with flags "true,false" can only yield "a".
     */
    static ArrayList<String> getDefaultTagIDs(Context context) {
        TreeSet<String> result = new TreeSet<String>();

        SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId() );
        String tagId = CommonUtils.getPreferenceTagId( pref );
        String[] tagIds = tagId.split(",");

        String strDate = CommonUtils.getPreferenceStartDate( pref );
        String[] strStartDate = strDate.split(",");

        String strTime = CommonUtils.getPreferenceStartTime( pref );
        String[] strStartTime = strTime.split(",");

        strDate = CommonUtils.getPreferenceEndDate( pref );
        String[] strEndDate = strDate.split(",");

        strTime = CommonUtils.getPreferenceEndTime( pref );
        String[] strEndTime = strTime.split(",");

        strTime = CommonUtils.getPreferenceDefault( pref );
        String[] bDefaults = strTime.split(",");

        long current = System.currentTimeMillis();

        for (int i = 0; i < tagIds.length; ++i) {
            tagId = tagIds[i].trim();
            if (tagId.length() > 0) {
                String startDate = (i < strStartDate.length)? strStartDate[i] : "";
                String startTime = (i < strStartTime.length)? strStartTime[i] : "";
                String endDate = (i < strEndDate.length)? strEndDate[i] : "";
                String endTime = (i < strEndTime.length)? strEndTime[i] : "";
                String isDefault = (i < bDefaults.length)? bDefaults[i] : "";

                if ("true".equals(isDefault)) {
                    long start = parseDateTime(startDate, startTime, false);
                    long end = parseDateTime(endDate, endTime, true);
                    // The start is inclusive and the end is exclusive; parseDateTime has already
                    // pushed the end one minute past the stored end time.
                    if (current >= start && current < end) {
                        result.add(tagId);
                    }
                }
            }
        }

        return new ArrayList<String>(result);
    }

    /**
     * Parses the date as "y/M/d" and the time as "H:m", each allowing surrounding spaces. A part
     * that does not match keeps its default: 1971/1/1 00:00 for a start, 9999/12/31 23:59 for an
     * end.
     */
    private static long parseDateTime(String date, String time, boolean isEnd) {
        Calendar calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.US);

        int year;
        int month;
        int day;
        int hour;
        int min;
        if (isEnd) {
            year = 9999; month = 12; day = 31; hour = 23; min = 59;
        } else {
            year = 1971; month = 1; day = 1; hour = 0; min = 0;
        }

        Pattern pattern = Pattern.compile(" *([0-9]+)/([0-9]+)/([0-9]+) *");
        Matcher m = pattern.matcher(date);
        if (m.matches()) {
            year = Integer.parseInt(m.group(1));
            month = Integer.parseInt(m.group(2));
            day = Integer.parseInt(m.group(3));
        }

        pattern = Pattern.compile(" *([0-9]+):([0-9]+) *");
        m = pattern.matcher(time);
        if (m.matches()) {
            hour = Integer.parseInt(m.group(1));
            min = Integer.parseInt(m.group(2));
        }

        // Makes the end minute inclusive. An end time of "18:30" becomes 18:31, so a current time
        // of 18:30:45 still counts as inside the range.
        if (isEnd) {
            ++min;
        }

        // clear() zeroes seconds and milliseconds, so the result has minute precision. The month
        // is shifted because Calendar months start at 0. A lenient calendar rolls minute 60 into
        // the next hour.
        calendar.clear();
        calendar.set(year, month - 1, day, hour, min);
        return calendar.getTimeInMillis();
    }

    /**
     * The upload is started only when no task is in flight and storage is writable. Otherwise hint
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
                CommonUtils.hintPopup(BaseUploadInfo.this, getString(R.string.H01));
            }
        }
    }

    /**
     * One object serves as both the service connection and the background task. The sequence is
     * start, then bind, then onServiceConnected, then execute, then doInBackground, and finally
     * onPostExecute, which unbinds.
     */
    private class UploadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> implements ServiceConnection {

        private MyPocketService mMyPocketService;
        private FileManager mFileManager;
        private UploadManager mUploadManager;
        private CommonDialog.ProgressWindow mProgressWindow;
        private String mActDate;
        private String mUploadKind;

        void start( boolean fromCamera ) {

            // The act date is captured once, so every queued entry shares it. The upload kind is
            // "apl" for camera launches and "manual" otherwise.
            mActDate = ActionLogUtil.getActDate();
            if( fromCamera == true ){
                mUploadKind = "apl";
            }else{
                mUploadKind = "manual";
            }
            mProgressWindow = new CommonDialog.ProgressWindow(BaseUploadInfo.this);
            mProgressWindow.show();

            // BIND_AUTO_CREATE creates the service if it is not already running; this task
            // receives the connection callbacks.
            bindService(new Intent(BaseUploadInfo.this, MyPocketService.class), this, BIND_AUTO_CREATE);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof MyPocketService.MyPocketBinder) {
                mMyPocketService = ((MyPocketService.MyPocketBinder) service).getService();
                mFileManager = mMyPocketService.getFileManager();
                mUploadManager = mMyPocketService.getUploadManager();
            }
            // The background work runs only when the binder was a MyPocketBinder and yielded both
            // the service and its upload manager.
            if (mMyPocketService != null && mUploadManager != null) {
                this.execute();
            }
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground( Void... params ) {
            EntryList entryList = mFileManager.createUploadList(
                mUploadMode,
                mFolderId,
                mPath,
                mFileName,
                mDate,
                mLatitude,
                mLongitude,
                mSummary,
                mTagIDs,
                mGroupId,
                mFolderName,
                mShareOption,
                mPublicOption
            );
            // Status 1 is the only branch that queues entries; any other status returns the
            // EntryList itself as the error result.
            if (entryList.getStatus() == 1) {
                List<UploadManager.UploadInfo> uploadInfoList = entryList.getUploadInfoList();
            	// When the launcher asked for it, every entry is marked so that its original file
            	// is deleted.
            	if(mDeleteOriginalFile==true){
	                Iterator<UploadManager.UploadInfo> it = uploadInfoList.iterator();
	                while( it.hasNext() ){
	                	UploadManager.UploadInfo info = it.next();
	                	info.setDeleteOriginalFile(true);
	                }
            	}
                for (UploadManager.UploadInfo info : uploadInfoList) {
                    info.setActDate( mActDate );
                    info.setUploadKind( mUploadKind );
                }
                mUploadManager.addUploadFiles( uploadInfoList );
                // A null result tells onPostExecute that the upload succeeded.
                return null;
            } else {
                return entryList;
            }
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
                CommonUtils.errorHandle(BaseUploadInfo.this, result);
            }
            // Clearing the flag lets the user call startUpload again, for example after an error.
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
