/*
 * Backs up device media and user-selected local files to a remote file store through FileManager,
 * mirroring local directories as remote folders under an upload path. sync() drives six phases in
 * order: it ensures the gallery and file root folders exist, builds sorted path lists with the two
 * FileBackupRecoder instances, uploads one SubBackupProcess per step, then prunes unchecked
 * records. Each step's Result goes through errorHandle, which notifies the listener and decides
 * whether to retry the step, continue, or stop. Remote folder listings are cached per folder id in
 * mEntryListCache and dropped whenever a folder, rename or upload changes them. The state that
 * doProcess returns is set along the way from the cancel, offline and error flags.
 */
package jp.co.ralsanor.mypocket.backup.service.file;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.BackupProcess;
import jp.co.ralsanor.mypocket.backup.service.BackupProcessListener;
import jp.co.ralsanor.mypocket.backup.service.CommonProcess;
import jp.co.ralsanor.mypocket.tablet.lib.AutoLabelManager;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList.Entry;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.FileManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;
import jp.co.ralsanor.mypocket.tablet.lib.UserInfo;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

/**
 * Runs a single backup pass on the thread that calls doProcess; cancel and isCanceled are
 * synchronized so another thread can stop it between steps.
 */
public class FileBackupProcess extends CommonProcess {

    /**
     * Subfolder names joined to the upload path in phases 1 and 2; gallery and file uploads land
     * under separate remote folders.
     */
    private static final String FILE_BACKUP_ROOT_FOLDER = "ファイルバックアップ";
    private static final String GALLERY_BACKUP_ROOT_FOLDER = "ギャラリーバックアップ";

    /**
     * One unit of phase-5 work: a local file or directory to mirror remotely. The local mRootDir
     * maps to the remote mRootFolderId, and mProgress is its position in the progress bar.
     */
    private class SubBackupProcess {

        private final FileBackupRecoder mFileBackupRecoder;
        private final String mRootFolderId;
        private final String mPath;
        private final int mProgress;
        private final File mRootDir;
        private final String mGroupId;

        public SubBackupProcess(FileBackupRecoder fileBackupRecoder, String rootFolderId, String path, int progress, File rootDir, String groupId) {
            mFileBackupRecoder = fileBackupRecoder;
            mRootFolderId = rootFolderId;
            mPath = path;
            mProgress = progress;
            mRootDir = rootDir;
            mGroupId = groupId;
        }

        /**
         * Returns true only when a file was uploaded; a directory only creates or reuses a remote
         * folder and returns false. The true value reaches errorHandle as "finish" and triggers a
         * count notification. Parent lookups through the recorder require that a directory be
         * executed before anything inside it, which the sorted lists from phases 3 and 4
         * guarantee.
         */
        public boolean execute(String actDate) throws ResultException {
            DebugUtil.LOG.d(TAG, "execute process : %s", mPath);
            boolean result = false;

            File file = new File(mPath);
            // Stored on the outer object so errorHandle can put this name in any error detail
            // raised during this step.
            mName = file.getName();

            // Status 6 is reported by errorHandle and then treated as CHECK_OK, so sync skips this
            // path and also sets dbError.
            if (!file.exists()) {
                throw new ResultException(6);
            }

            File parent = file.getParentFile();
            String parentId;
            // Example: with mRootDir /sdcard/DCIM, the path /sdcard/DCIM/Camera has parent equal
            // to the root and goes under the root folder id, while /sdcard/DCIM/Camera/a.jpg looks
            // up the id recorded when Camera itself was executed.
            if (parent == null || parent.getParentFile() == null || mRootDir.getAbsolutePath().equals(parent.getAbsolutePath())) {
                parentId = mRootFolderId;
            } else {
                parentId = mFileBackupRecoder.getFolderId(parent.getAbsolutePath());
            }
            // Null means the parent directory never got a recorded folder id. Status 13 is
            // reported and skipped, so the rest of the list still runs.
            if (parentId == null) {
                throw new ResultException(13);
            }
            // Looks for a same-named entry (case-insensitive) in the cached listing of the parent
            // folder; this decides between reuse, rename and plain creation.
            Entry entry = getEntry(parentId, file.getName(), mGroupId);
            if (file.isDirectory()) {
                if (entry != null) {
                    // Kind 1 is treated as folder throughout this class; a same-named non-folder
                    // blocks mirroring this directory and gives status 12, which is reported and
                    // skipped.
                    if (entry.getKind() != 1) {
                        throw new ResultException(12);
                    }
                    // Reuses the existing remote folder and records its id so this directory's
                    // children resolve to it.
                    mFileBackupRecoder.setFolderId(file, entry.getFolderId());
                } else {
                    FileInfo folder = mFileManager.createFolder(parentId, file.getName(), "", mGroupId);
                    if (folder.getStatus() != 1) {
                        throw new ResultException(folder);
                    }
                    // Drops the parent's cached listing so the next lookup in that folder
                    // refetches and sees the new folder.
                    mEntryListCache.remove(parentId);
                    mFileBackupRecoder.setFolderId(file, folder.getFolderId());
                }
            } else {
                // Only files advance the progress bar, matching mMaxProgress, which counts files
                // only.
                if (!isCanceled()) {
                    CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_FILE_EXECUTE, mProgress, mMaxProgress);
                }

                String summary = "";
                if (entry != null) {
                    // An entry with the same name exists: rename it by appending its modified date
                    Date date = entry.getModified();
                    String fileName = entry.getFileName();
                    boolean folderFlag;
                    if (entry.getKind() == 1) {
                        folderFlag = true;
                    } else {
                        folderFlag = false;
                    }

                    // Builds the new name for the existing entry: base name plus a 13-character
                    // suffix from FILENAME_FORMAT, with the extension kept for files. Example:
                    // "photo.jpg" becomes "photo" + suffix + ".jpg". If the result is over
                    // FILE_NAME_MAX_LENGTH bytes, each further pass cuts one more character from
                    // the end of the base. Folders and names without a dot are cut from the end of
                    // the whole name.
                    int cutCount = 0;
                    String newName = null;
                    while (true) {
                        int index = fileName.lastIndexOf('.');
                        if (index == -1 || folderFlag) {
                            newName = fileName.substring(0, fileName.length() - cutCount) + FILENAME_FORMAT.format(date);
                        } else {
                            newName = fileName.substring(0, index - cutCount) + FILENAME_FORMAT.format(date) + fileName.substring(index);
                        }
                        int length;
                        try {
                            // Length is counted in MS932 bytes, so double-byte characters use two
                            // of the 256 allowed bytes.
                            length = newName.getBytes("MS932").length;
                        } catch (UnsupportedEncodingException e) {
                            throw new ResultException(6);
                        }
                        if (length <= FILE_NAME_MAX_LENGTH) {
                            break;
                        }
                        cutCount++;
                    }
                    // The summary stored with the newly uploaded file holds the existing entry's
                    // modified date, formatted the same way as the rename suffix.
                    summary = SUMMARY_FORMAT.format(date);

                    if (folderFlag) {
                        // The existing remote entry is renamed out of the way, so the new upload
                        // can take the original name.
                        FileInfo folder = mFileManager.changeFolderInfo(parentId, entry.getFolderId(),
                                newName, null, mGroupId);
                        if (folder.getStatus() != 1) {
                            throw new ResultException(folder);
                        }
                    } else {
                        FileInfo fileInfo = mFileManager.changeFileInfo(
                                entry.getFileId(), newName, null,
                                null, null, null, null,
                                mGroupId, null, null);
                        if (fileInfo.getStatus() != 1) {
                            throw new ResultException(fileInfo);
                        }
                    }
                    // The rename changed the parent's contents, so its cached listing is dropped.
                    mEntryListCache.remove(parentId);
                }

                // Null only when a MediaStore query returned no cursor; this is reported as status
                // 6 and the file is skipped.
                AutoLavelData data = getAutoLavelData();
                if (data == null) {
                    throw new ResultException(6);
                }

                // Tags are added only when the auto-label preference is on. The date tag comes
                // from date-taken, or from last-modified when no date-taken exists, and the
                // location tag needs coordinates.
                if (CommonUtils.getPreferenceAutoLabel(mService)) {
                    if (data.mDateTaken != null) {
                        String dateTagId = AutoLabelManager.getInstance().createDateTagId(data.mDateTaken);
                        if (dateTagId != null) {
                            if (data.mTagIds == null) {
                                data.mTagIds = new ArrayList<String>();
                            }
                            data.mTagIds.add(dateTagId);
                        }
                    }

                    try {
                        // Both coordinate strings are parsed as doubles. A non-numeric value is
                        // caught below, so only the location tag is lost and the upload still goes
                        // ahead.
                        if (data.mLatitude != null && data.mLatitude.length() != 0 && data.mLongitude != null && data.mLongitude != null) {
                            double latitude = Double.parseDouble(data.mLatitude);
                            double longitude = Double.parseDouble(data.mLongitude);
                            String locationdTagId = AutoLabelManager.getInstance().createLocationTagId(latitude, longitude);
                            if (locationdTagId != null) {
                                if (data.mTagIds == null) {
                                    data.mTagIds = new ArrayList<String>();
                                }
                                data.mTagIds.add(locationdTagId);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // Captured before the upload and written to the recorder only after addFile
                // succeeds.
                Date date = new Date();
                // Uploads the local file under its own name into the parent folder, with the
                // metadata gathered above. Any status other than 1 is thrown as that FileInfo's
                // result.
                FileInfo fileInfo = mFileManager.addFile(parentId, mPath, file.getName(), data.mDateTaken, data.mLatitude, data.mLongitude, summary, data.mTagIds, mGroupId);
                if (fileInfo.getStatus() != 1) {
                    throw new ResultException(fileInfo);
                }
                // Queues an action log for the upload, stamped with the sync-wide actDate; sync
                // sends all queued logs once at its end.
                ActionLogData actionLogData = new ActionLogData();
                actionLogData.setActDate(actDate);
                actionLogData.setActId(2);
                actionLogData.setFileName(fileInfo.getFileName());
                actionLogData.setFileKind(ActionLogUtil.getFileKind(fileInfo.getFileName()));
                actionLogData.setFileComment(fileInfo.getSummary());
                actionLogData.setFileTag(ActionLogUtil.getFileTag(fileInfo.getTagIdList()));
                actionLogData.setFileUptype("auto");
                ActionLogManager.getInstance().addActionLog(actionLogData);

                // The new file changed the parent's contents, so its cached listing is invalidated
                // again.
                mEntryListCache.remove(parentId);

                // Records the upload time for this path in the owning recorder (gallery or file).
                mFileBackupRecoder.setBackupDate(mPath, date);

                result = true;
            }

            return result;
        }

        /**
         * Mutable holder for the auto-label inputs of one file; mTagIds starts as an empty list.
         */
        private class AutoLavelData {

            List<String> mTagIds;
            String mLatitude;
            String mLongitude;
            Date mDateTaken;

            public AutoLavelData() {
                mTagIds = new ArrayList<String>();
                mLatitude = null;
                mLongitude = null;
                mDateTaken = null;
            }
        }

        /**
         * Reads location and date taken from the image and video stores by file path, with later
         * rows overriding earlier ones. Empty and "0" values count as absent. Without a date
         * taken, the file's last-modified time is used. Returns null when a query yields no cursor.
         */
        private AutoLavelData getAutoLavelData() {
            // Column order matters: the loop below reads latitude at index 0, longitude at 1 and
            // datetaken at 2.
            String[] projection = {"latitude", "longitude", "datetaken"};
            
            AutoLavelData data = new AutoLavelData();
            
            Uri[] uris = {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
            for (Uri uri : uris) {
                ContentResolver cr = mService.getContentResolver();
                Cursor c = null;
                try {
                    // Matches rows whose _data column equals this exact path.
                    c = cr.query(uri, projection, "_data=?", new String[]{mPath}, null);
                    if (c == null) {
                        // Returning here still runs the finally block, which skips close because
                        // the cursor is null.
                        return null;
                    }
                    while (c.moveToNext()) {
                        if (!c.isNull(0)) {
                            String value = c.getString(0);
                            if (value != null && value.length() > 0 && !value.equals("0")) {
                                data.mLatitude = value;
                            }
                        }
                        if (!c.isNull(1)) {
                            String value = c.getString(1);
                            if (value != null && value.length() > 0 && !value.equals("0")) {
                                data.mLongitude = value;
                            }
                        }
                        if (!c.isNull(2)) {
                            long value = c.getLong(2);
                            // datetaken is read as epoch milliseconds; zero or negative values are
                            // ignored.
                            if (value > 0) {
                                Date date = new Date(value);
                                data.mDateTaken = date;
                            }
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            if (data.mDateTaken == null) {
                File file = new File(mPath);
                // File.lastModified returns 0 for a missing file, which gives the epoch as the
                // date taken.
                data.mDateTaken = new Date(file.lastModified());
            }
            return data;
        }

    }

    /**
     * Default upload path when the constructor gets null. It starts with the "ファイル" segment that
     * executePhase1 requires, and the device model makes it distinct per device.
     */
    private final static String ROOT_FOLDER = "ファイル/マイポケアプリ" + "_" + Build.MODEL;

    /**
     * Byte limit for renamed names, measured in MS932 bytes.
     */
    private final static int FILE_NAME_MAX_LENGTH = 256;

    /**
     * Produces an underscore plus 12 digits, 13 characters in all, appended when renaming a
     * colliding entry.
     */
    private static final SimpleDateFormat FILENAME_FORMAT = new SimpleDateFormat("_yyyyMMddHHmm");
    private static final SimpleDateFormat SUMMARY_FORMAT = new SimpleDateFormat("ファイル追加日時(yyyy/MM/dd HH:mm)");

    private final static String TAG = "FileBackupProcess";
    private final MyPocketService mService;
    private final FileManager mFileManager;
    /**
     * When false, phase 3 produces an empty gallery list and nothing from the media store is
     * uploaded.
     */
    private final boolean mGalleryBackup;
    /**
     * Caller-supplied selections; each entity pairs a path list with the local root directory that
     * maps to the remote file root folder.
     */
    private final List<FileBackupEntity> mFileBackupList;
    /**
     * Keeps the path-to-folder-id mapping and the backup dates for gallery uploads; created
     * without a backup directory.
     */
    private final FileBackupRecoder mGalleryBackupRecoder;
    /**
     * Same for selected files; it gets fileBackupDir from the constructor.
     */
    private final FileBackupRecoder mFileBackupRecoder;
    /**
     * Local root of the file backup. Its absolute path is stored in preferences to detect a change
     * of selected folder.
     */
    private final File mFileRootDir;
    private final String mFileUploadPath;
    private final String mFileUploadGroupId;

    /**
     * Number of files queued in phase 5, used as the maximum in progress broadcasts.
     */
    private int mMaxProgress;

    /**
     * Return codes of errorHandle: OK continues to the next step, ERROR ends sync, RETRY repeats
     * the same step.
     */
    private static final int CHECK_OK = 0;
    private static final int CHECK_ERROR = 1;
    private static final int CHECK_RETRY = 2;

    /**
     * Maximum retries per step for network errors. Each retry first waits RETRY_WAIT_TIME
     * milliseconds.
     */
    private static final int RETRY_COUNT = 3;
    
    /**
     * Set by cancel unless only HTTP work is being cancelled; checked before every step.
     */
    private boolean mCanceled = false;
    /**
     * Makes checkCansel report status 11 instead of 7; status 11 sends no cancel notification.
     */
    private boolean mForceCancel = false;
    /**
     * Reset at the start of every step, including each phase-5 entry, so the retry limit applies
     * per step.
     */
    private int mRetryCount = 0;
    /**
     * Controls the inner retry loop; errorHandle sets it true to request another attempt.
     */
    private boolean mLoop = true;
    /**
     * Set when a status-2 failure finds the network down; sync then ends with PROC_CONTINUE
     * instead of PROC_COMPLETE.
     */
    private boolean mNetworkOffline = false;
    /**
     * Set by errorHandle for statuses 7 and 11; it takes priority when sync chooses the final
     * state.
     */
    private boolean mSyncCanceled = false;
    private static final long RETRY_WAIT_TIME = 3000;
    /**
     * Name reported in error details; cleared at each step and set by execute or
     * createFolderIfNotExist.
     */
    private String mName;
    /**
     * When set, success count notifications are posted through it and run on an AsyncTask instead
     * of on the sync thread.
     */
    private Handler mHandler = null;

    /**
     * Full listing per remote folder id, with the null key standing for the root listing (HashMap
     * allows null keys). Cleared at the start of sync and invalidated per folder after changes.
     */
    private final Map<String, List<Entry>> mEntryListCache = new HashMap<String, List<Entry>>();

    /**
     * A null upload path falls back to ROOT_FOLDER and a null group id falls back to "0".
     * fileBackupDir goes only to the file recorder.
     */
    public FileBackupProcess(MyPocketService service, BackupProcessListener listener, boolean galleryBackup, List<FileBackupEntity> fileBackupList, File fileRootDir, File fileBackupDir, String fileUploadPath, String fileUploadGroupId) {
        super(service, listener);
        mService = service;
        mFileManager = service.getFileManager();
        mGalleryBackup = galleryBackup;
        mFileBackupList = fileBackupList;
        mGalleryBackupRecoder = new FileBackupRecoder(service, FileBackupRecoder.FileType.GALLERY, null);
        mFileBackupRecoder = new FileBackupRecoder(service, FileBackupRecoder.FileType.FILE, fileBackupDir);
        mFileRootDir = fileRootDir;
        if (fileUploadPath != null) {
            mFileUploadPath = fileUploadPath;
        } else {
            mFileUploadPath = ROOT_FOLDER;
        }
        if (fileUploadGroupId != null) {
            mFileUploadGroupId = fileUploadGroupId;
        } else {
            mFileUploadGroupId = "0";
        }
    }
    
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    
    /**
     * Returns the state sync left behind: PROC_COMPLETE, PROC_CONTINUE or PROC_CANCELED. On an
     * early logout return it stays PROC_EXECUTING.
     */
    @Override
    public BackupProcess.State doProcess() {
        mState = PROC_EXECUTING;
        mResult = sync();
        return mState;
    }

    @Override
    public synchronized void cancel(boolean onlyHttp, boolean force) {
        if (!onlyHttp) {
            mCanceled = true;
        }
        mService.cancelBackup();
        if (force) {
            mForceCancel = true;
        }
    }

    @Override
    public synchronized boolean isCanceled() {
    
        return mCanceled;
    }

    
    /**
     * Runs phases 1 to 6; each outer pass performs one step, and phase 5 takes one step per queued
     * path. Returns the last step's Result, or a Result from cancel, logout, or an error that
     * stops the run. Action logs are flushed on the error and completion paths but not on cancel
     * or logout returns.
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result sync() {
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        // One map reused for every listener notification; notifyErrDetail clears it before filling
        // it again.
        Map<String, String> errMap = new HashMap<String, String>();

        String galaryRootFolderId = null;
        String fileRootFolderId = null;
        List<String> galleryBackupList = null;
        List<String> fileBackupList = null;
        List<SubBackupProcess> subBackupProcesses = null;

        // One timestamp shared by every action log written in this run.
        String actDate = ActionLogUtil.getActDate();

        // Never reassigned here, so errorHandle treats unrecognised HTTP 400 errors as CHECK_OK
        // and the run moves on.
        boolean errorStop = false;

        // Folder listings from a previous run may be stale, so every lookup in this run starts by
        // fetching.
        mEntryListCache.clear();

        boolean uploadPathChanged = false;
        boolean selectFolderChanged = false;

        // Phases: 1-2 prepare upload folders, 3-4 create backup lists, 5 upload entries, 6 clean up records
        int phase = 1;
        boolean dbError = false;

        mNetworkOffline = false;

        // Preferences are kept per user id. They hold the upload path, group id and selected
        // folder of the last run.
        SharedPreferences sp = CommonUtils.getSharedPreferences(mService, CommonUtils.getUserId());
        // Counts as changed when either value differs or none is stored yet, for example on the
        // first run. In that case both recorders' records are deleted, because their folder ids
        // and dates referred to the old remote location.
        if (mFileUploadPath.equals(sp.getString("backup_old_upload_folder_name", null)) && mFileUploadGroupId.equals(sp.getString("backup_old_upload_folder_group_id", null))) {
            uploadPathChanged = false;
        } else {
            uploadPathChanged = true;
        }

        String fileRootPath = mFileRootDir.getAbsolutePath();
        // Compared against the stored root path; the result is only read in the phase-4 condition.
        if (fileRootPath.equals(sp.getString("backup_old_select_folder_name", null))) {
            selectFolderChanged = false;
        } else {
            selectFolderChanged = true;
        }

        if (uploadPathChanged) {
            mGalleryBackupRecoder.deleteRecord();
            mFileBackupRecoder.deleteRecord();
        }

        // Saved before any phase runs, so even a failed or cancelled run stores the new values and
        // the next run does not delete records again.
        sp.edit().putString("backup_old_upload_folder_name", mFileUploadPath).commit();
        sp.edit().putString("backup_old_upload_folder_group_id", mFileUploadGroupId).commit();
        sp.edit().putString("backup_old_select_folder_name", fileRootPath).commit();

        boolean hasError = false;

        while (phase <= 6) {
            // Always true, so the inner loop runs at least once per step.
            final boolean requestRetry = true;

            CommonUtils.setSyncProcess(mContext, BackupType.FILE);
            DebugUtil.LOG.d(TAG, "sync phase : %d", phase);

            // Cleared so errors outside per-file work are reported with an empty name.
            mName = "";
            mLoop = requestRetry;

            mRetryCount = 0;
            while (mLoop) {
                boolean finish = false;
                mLoop = false;

                // Checked before every attempt, retries included. Only status 7 (normal cancel)
                // notifies the listener, and this return skips both action-log sending and the
                // dbError cleanup.
                result = checkCansel();
                if (result != null) {
                    if (result.getStatus() == 7) {
                        notifyCancelDetail(errMap);
                    }
                    return result;
                }

                // Status 4 is returned at once after a logout notification.
                result = checkLogout();
                if (result != null) {
                    notifyLogoutDetail(errMap);
                    return result;
                }
                hasError = false;

                // Without network, status 2 goes to errorHandle, which checks again and either
                // retries after a wait or marks the run offline.
                if (!mListener.checkNetwork()) {
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setStatus(2);
                } else {
                    ResultException er = null;
                    try {
                        switch (phase) {
                        case 1:
                            // Phase 1 reports progress 0 to 1 of 4 and returns the id of the
                            // deepest folder on the gallery path.
                            galaryRootFolderId = executePhase1(mFileUploadPath + "/" + GALLERY_BACKUP_ROOT_FOLDER, 0, 4, mFileUploadGroupId);
                            break;
                        case 2:
                            // Phase 2 does the same for the file backup root, at progress 1 to 2
                            // of 4.
                            fileRootFolderId = executePhase1(mFileUploadPath + "/" + FILE_BACKUP_ROOT_FOLDER, 1, 4, mFileUploadGroupId);
                            break;
                        case 3:
                            // The list is new and empty on every pass, so the only real condition
                            // is mGalleryBackup. Entity i reports progress size*2+i of size*4;
                            // with 3 entities it moves through 6 to 9 of 12, which is the middle
                            // half to three quarters of the bar.
                            galleryBackupList = new ArrayList<String>();
                            if (galleryBackupList.isEmpty() && mGalleryBackup) {
                                mGalleryBackupRecoder.clearBackupState();
                                List<FileBackupEntity> fileList = createGalleryBackupList();
                                for (int i = 0; i < fileList.size(); i++) {
                                    FileBackupEntity fileBackupEntity = fileList.get(i);
                                    galleryBackupList.addAll(executePhase2(fileBackupEntity.getFileList(), mGalleryBackupRecoder, fileList.size() * 2 + i, fileList.size() * 4, fileBackupEntity.getRootDir()));
                                }
                                // Sorting places every directory before any path inside it,
                                // because a string sorts before every longer string it prefixes.
                                // execute depends on this order for its parent folder-id lookups.
                                Collections.sort(galleryBackupList);
                            }
                            break;
                        case 4:
                            fileBackupList = new ArrayList<String>();
                            // Entity i reports progress size*3+i of size*4; with 2 entities that
                            // is 6 to 8 of 8, the last quarter of the bar.
                            if (fileBackupList.isEmpty() || selectFolderChanged) {
                                mFileBackupRecoder.clearBackupState();
                                for (int i = 0; i < mFileBackupList.size(); i++) {
                                    FileBackupEntity fileBackupEntity = mFileBackupList.get(i);
                                    fileBackupList.addAll(executePhase2(fileBackupEntity.getFileList(), mFileBackupRecoder, mFileBackupList.size() * 3 + i, mFileBackupList.size() * 4, fileBackupEntity.getRootDir()));
                                }
                                Collections.sort(fileBackupList);
                            }
                            break;
                        case 5:
                            if (galleryBackupList == null || fileBackupList == null) {
                                result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                                return result;
                            }
                            // Built once, on the first phase-5 step. A gallery file is rooted at
                            // its grandparent and a gallery directory at its parent. Example: with
                            // /sdcard/DCIM/Camera/a.jpg, Camera is created under the gallery root
                            // folder and a.jpg resolves to Camera's recorded id. Missing gallery
                            // paths are dropped, while file-list paths are queued even if missing
                            // (execute reports them as status 6).
                            if (subBackupProcesses == null) {
                                mMaxProgress = 0;
                                int progress = 0;
                                subBackupProcesses = new ArrayList<SubBackupProcess>();
                                for (int i = 0; i < galleryBackupList.size(); i++) {
                                    File file = new File(galleryBackupList.get(i));
                                    if (file.exists()) {
                                        if (file.isFile()) {
                                            if (file.getParentFile() != null && file.getParentFile().getParentFile() != null) {
                                                subBackupProcesses.add(new SubBackupProcess(mGalleryBackupRecoder, galaryRootFolderId, galleryBackupList.get(i), progress++, file.getParentFile().getParentFile(), mFileUploadGroupId));
                                                mMaxProgress++;
                                            }
                                        } else {
                                            if (file.getParentFile() != null) {
                                                subBackupProcesses.add(new SubBackupProcess(mGalleryBackupRecoder, galaryRootFolderId, galleryBackupList.get(i), progress, file.getParentFile(), mFileUploadGroupId));
                                            }
                                        }
                                    }
                                }
                                for (int i = 0; i < fileBackupList.size(); i++) {
                                    File file = new File(fileBackupList.get(i));
                                    if (file.isFile()) {
                                        mMaxProgress++;
                                        progress++;
                                    }
                                    subBackupProcesses.add(new SubBackupProcess(mFileBackupRecoder, fileRootFolderId, fileBackupList.get(i), progress, mFileRootDir, mFileUploadGroupId));
                                }
                            }
                            // Only the head is executed; it is removed after errorHandle unless a
                            // retry is requested, in which case the same path runs again.
                            if (subBackupProcesses.size() > 0) {
                                SubBackupProcess subBackupProcess = subBackupProcesses.get(0);
                                finish = subBackupProcess.execute(actDate);
                            }
                            break;
                        case 6:
                            mGalleryBackupRecoder.deleteUncheckedRecord();
                            mFileBackupRecoder.deleteUncheckedRecord();
                            break;
                        default:
                            throw new Error();
                        }
                        // Success is status 1 even for a directory step; "finish" stays false
                        // there, so no count is sent.
                        result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                        result.setStatus(1);

                    } catch (ResultException e) {
                        er = e;
                    } catch (Throwable e) {
                        DebugUtil.printStackTrace(e);
                        result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    }

                    if (er != null) {
                        DebugUtil.printStackTrace(er);
                        result = er.getResult();
                        // Status 6 comes from local or media-store failures; dbError makes both
                        // recorders clear their backup state before sync returns.
                        if (result.getStatus() == 6) {
                            dbError = true;
                        }
                    }
                }
                int errorResult = errorHandle(errMap, result, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ADD, mName, errorStop, finish);
                // Only CHECK_ERROR sets hasError, which ends the run after this step; CHECK_OK and
                // CHECK_RETRY both leave it false.
                switch (errorResult) {
                case CHECK_ERROR:
                    hasError = true;
                    break;
                case CHECK_OK:
                    hasError = false;
                    break;
                case CHECK_RETRY:
                    hasError = false;
                    break;
                }

                // errorHandle has already set mLoop, so the same phase and the same head entry run
                // again, and mRetryCount keeps counting.
                if (errorResult == CHECK_RETRY) {
                    continue;
                }

                // In phase 5, the phase advances only after the last queued path is removed; an
                // empty or missing queue advances it at once.
                if (phase == 5) {
                    if (subBackupProcesses != null && subBackupProcesses.size() != 0) {
                        subBackupProcesses.remove(0);
                        if (subBackupProcesses.size() == 0) {
                            phase++;
                        }
                    } else {
                        phase++;
                    }
                } else {
                    phase++;
                }
            }

            // The final state is chosen in order: cancellation first, then offline (resumable),
            // otherwise complete.
            if (hasError) {
                if (mSyncCanceled) {
                    mState = PROC_CANCELED;
                } else if (mNetworkOffline) {
                    mState = PROC_CONTINUE;
                } else {
                    mState = PROC_COMPLETE;
                }
                if (result == null) {
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                }

                if (dbError) {
                    mGalleryBackupRecoder.clearBackupState();
                    mFileBackupRecoder.clearBackupState();
                }

                // Action logs queued by earlier uploads are still sent when the run stops on an
                // error.
                ActionLogManager.getInstance().sendActionLog();
                return result;
            }
        }
        // All six phases completed without a stopping error.
        mState = PROC_COMPLETE;
        if (result == null) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            result.setStatus(1);
        }

        if (dbError) {
            mGalleryBackupRecoder.clearBackupState();
            mFileBackupRecoder.clearBackupState();
        }

        ActionLogManager.getInstance().sendActionLog();
        return result;
    }

    /**
     * Lists image and video paths from the media store and groups them by grandparent directory,
     * one FileBackupEntity each. Example: /sdcard/DCIM/Camera/a.jpg and
     * /sdcard/DCIM/Screenshots/b.png both fall under /sdcard/DCIM. Paths without a grandparent,
     * paths under the download folder, and empty regular files are left out. A null cursor gives
     * status 6.
     */
    private List<FileBackupEntity> createGalleryBackupList() throws ResultException {
        Map<String, FileBackupEntity> galleryBackupMap = new HashMap<String, FileBackupEntity>();

        final Uri[] uris = new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
        for (Uri uri : uris) {
            Cursor cursor = mService.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

            String downloadPath = DownloadManager.getDownloadFolderPath();
            DebugUtil.LOG.d(TAG, "download path:" + downloadPath);

            if (cursor == null) {
                throw new ResultException(6);
            }
            try {
                boolean hasNext = cursor.moveToFirst();
                while (hasNext) {
                    File file = new File(cursor.getString(0));
                    boolean check = file.getParentFile() == null || file.getParentFile().getParentFile() == null;
                    // A plain string-prefix test on absolute paths.
                    if (file.getAbsolutePath().startsWith(downloadPath)) {
                        DebugUtil.LOG.d(TAG, "deselection=" + file.getAbsolutePath());
                        check = true;
                    } else if (file.isFile() && file.length() == 0) {
                        check = true;
                    }
                    if (!check) {
                        File folder = file.getParentFile().getParentFile();
                        String folderName = folder.getAbsolutePath();
                        if (galleryBackupMap.containsKey(folderName)) {
                            FileBackupEntity fileBackupEntity = galleryBackupMap.get(folderName);
                            fileBackupEntity.getFileList().add(file.getAbsolutePath());
                        } else {
                            List<String> fileList = new ArrayList<String>();
                            fileList.add(file.getAbsolutePath());
                            galleryBackupMap.put(folderName, new FileBackupEntity(fileList, folder));

                        }
                    }

                    hasNext = cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<FileBackupEntity>(galleryBackupMap.values());
    }

    /**
     * Returns the remote id of the last folder on path, creating any missing ones. Segments go
     * onto a stack in reverse, so the first segment pops first: ["ファイル","A","B"] becomes
     * [B,A,ファイル]. A leading "ファイル" starts under the root, a leading "共有ディスク" also drops the next
     * two segments, and anything else gives status 14. Returns null when only the leading segment
     * is present.
     */
    private String executePhase1(String path, int progress, int max, String groupId) throws ResultException {
        String url = null;
        Stack<String> folderList = null;

        if (!isCanceled()) {
            CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_FILE_PREPARE, progress, max);
        }
        try {

            String[] folders = MyPocketUtils.parseBackslashPath(path);

            if (folders.length == 0) {
                throw new ResultException(14);
            }

            folderList = new Stack<String>();
            for (String folder : folders) {
                folderList.add(0, folder);
            }

            String folder = folderList.pop();
            if (folder.equals("ファイル")) {
                // the path starts directly below the root folder
            } else if (folder.equals("共有ディスク")) {
                folder = folderList.pop();
                folder = folderList.pop();
            } else {
                throw new ResultException(14);
            }
            // Each folder is looked up or created inside the one before it; the first one goes
            // under the root (null id).
            while (!folderList.isEmpty()) {
                folder = folderList.pop();

                if (url == null) {
                    url = createFolderIfNotExist(null, folder, groupId);
                } else {
                    url = createFolderIfNotExist(url, folder, groupId);
                }
            }

        } finally {
            // Runs in finally, so the progress bar advances even when folder preparation fails.
            if (!isCanceled()) {
                CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_FILE_PREPARE, progress + 1, max);
            }
        }

        return url;
    }

    /**
     * Returns the paths the recorder selects for backup, with their ancestor directories inserted
     * ahead of them. The last sync time comes from the user's notes in the form
     * prefix_model_yyyyMMddHHmmss, and is used only when the model matches this device. Missing
     * parts or a bad date leave it at 0.
     */
    private List<String> executePhase2(List<String> fileList, FileBackupRecoder backupRecoder, int progress, int max, File rootDir) {

        if (!isCanceled()) {
            CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_FILE_PREPARE, progress, max);
        }
        try {
            mService.getAccessToken();

            UserInfo info = mService.getUserInfoRest();

            long lastSyncTime = 0;
            String favorite = info.getNotes();
            try {
                if (favorite != null && favorite.length() != 0) {
                    String[] params = favorite.split("_");
                    if (params[1].equals(Build.MODEL)) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        Date date = sdf.parse(params[2]);
                        lastSyncTime = date.getTime();
                    }
                }
            } catch (Exception e) {
            }
            // The size is read again on every pass, so inserted parents are visited too. Adding
            // parents to the input list first means the recorder sees directories as well as
            // files.
            for (int i = 0; i < fileList.size(); i++) {
                File file = new File(fileList.get(i));
                addParentFolder(fileList, file, i, rootDir);
            }

            // The recorder's result is passed through addParentFolder again, so every kept file
            // has its directories present before it.
            List<String> backupList = backupRecoder.createBackupList(fileList, lastSyncTime);
            for (int i = 0; i < backupList.size(); i++) {
                File file = new File(backupList.get(i));
                addParentFolder(backupList, file, i, rootDir);
            }
            return backupList;
        } finally {
            if (!isCanceled()) {
                CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_FILE_PREPARE, progress + 1, max);
            }
        }
    }

    /**
     * Inserts each missing ancestor of file at index i, climbing until rootDir or a top-level
     * directory is reached. Example with rootDir /r and list [/r/a/b/f]: the list becomes [/r/a,
     * /r/a/b, /r/a/b/f]. The grandparent goes in at i after the parent, so the order ends up
     * outermost first.
     */
    private void addParentFolder(List<String> backupList, File file, int i, File rootDir) {
        File parent = file.getParentFile();
        if (parent != null && parent.getParentFile() != null) {
            if (!rootDir.getAbsolutePath().equals(parent.getAbsolutePath())) {
                if (!backupList.contains(parent.getAbsolutePath())) {
                    backupList.add(i, parent.getAbsolutePath());
                }
                addParentFolder(backupList, parent, i, rootDir);
            }
        }
    }

    /**
     * A null url means the root, whose real id comes from a one-entry root listing before
     * creating. An existing same-named folder is reused, a same-named non-folder gives status 12,
     * and a failed listing or creation gives status 14.
     */
    private String createFolderIfNotExist(String url, String folder, String groupId) throws ResultException {
        mName = folder;
        String folderId = null;
        Entry entry = getEntry(url, folder, groupId);
        if (entry == null) {
            DebugUtil.LOG.d(TAG, "create folder : %s", folder);
            // Cleared before creating so the next lookup in this folder sees the new subfolder.
            mEntryListCache.remove(url);
            if (url == null) {
                EntryList list = mFileManager.getRootFileList(1, 1, 1, null, groupId);
                if (list.getStatus() != 1) {
                    throw new ResultException(14);
                }
                url = list.getCurrentFolderId();
            }

            FileInfo folderInfo = mFileManager.createFolder(url, folder, "", groupId);
            if (folderInfo.getStatus() != 1) {
                throw new ResultException(14);
            }
            folderId = folderInfo.getFolderId();
        } else {
            if (entry.getKind() != 1) {
                throw new ResultException(12);
            }
            folderId = entry.getFolderId();
        }
        return folderId;
    }

    /**
     * Fetches all pages of 200 entries and stops once count <= page*200. Example: a count of 450
     * takes pages 1, 2 and 3; a count of 0 takes one request. Only a complete listing is cached; a
     * failed page throws that listing's result.
     */
    private List<Entry> getAllEntry(String url, String groupId) throws ResultException {
        List<Entry> entryList = null;

        if (mEntryListCache.containsKey(url)) {
            entryList = mEntryListCache.get(url);
        } else {
            entryList = new ArrayList<Entry>();

            if (url == null) {
                int page = 1;
                int showLimit = 200;

                while (true) {
                    EntryList list = mFileManager.getRootFileList(1, page, showLimit, null, groupId, false);
                    if (list.getStatus() != 1) {
                        throw new ResultException(list);
                    }

                    entryList.addAll(list.getEntryList());
                    if (list.getCount() <= page * showLimit) {
                        break;
                    }
                    page++;
                }

            } else {
                int page = 1;
                int showLimit = 200;

                while (true) {
                    EntryList list = mFileManager.getFileList("1", url, 1, page, showLimit, null, groupId, false);
                    if (list.getStatus() != 1) {
                        throw new ResultException(list);
                    }

                    entryList.addAll(list.getEntryList());
                    if (list.getCount() <= page * showLimit) {
                        break;
                    }
                    page++;
                }

            }
            mEntryListCache.put(url, entryList);
        }
        return entryList;
    }

    /**
     * Returns the first entry whose name matches ignoring case, or null; it may fetch the listing
     * through getAllEntry.
     */
    private Entry getEntry(String url, String fileName, String groupId) throws ResultException {
        List<Entry> list = getAllEntry(url, groupId);

        Entry entry = null;
        for (Iterator<Entry> i = list.iterator(); i.hasNext();) {
            entry = i.next();
            if (entry.getFileName().equalsIgnoreCase(fileName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Maps a step's Result to CHECK_OK, CHECK_ERROR or CHECK_RETRY, notifying the listener along
     * the way. A null Result is an error. Status 2 retries up to RETRY_COUNT times while the
     * network is up. Statuses 6, 12 and 13 are reported and skipped. Several branches rewrite the
     * Result to status 1 with HTTP 200, so the Result sync returns can carry status 1 even when
     * the run stopped on an error.
     */
    private int errorHandle(Map<String, String> errMap, jp.co.ralsanor.mypocket.tablet.lib.Result result, final int platform, final int type, String name, boolean errorStop, boolean finish) {
        int mRes = CHECK_ERROR;
        if (result != null) {
            if (result.getStatus() == 1) {
                mRes = CHECK_OK;
                if (finish) {
                    if (mHandler != null && !isCanceled()) {
                        // A new map is built per posted notification, so the background task never
                        // shares errMap with the sync thread.
                        mHandler.post(new Runnable() {
                        
                            @Override
                            public void run() {
                                new AsyncTask<Void, Void, Void>(){
        
                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        Map<String, String> msgMap = new HashMap<String, String>();
                                        setArgsParams(msgMap, platform, type);
                                        mListener.onNotifyMessage(BackupType.FILE, BackupProcessListener.MessageType.TYPE_COUNT, msgMap);
        
                                        return null;
                                    }
                                    
                                }.execute();
                            }
                        });
                    } else {
                        // Without a handler, or after a cancel, the count is sent synchronously
                        // through the shared errMap.
                        errMap.clear();
                        setArgsParams(errMap, platform, type);
                        mListener.onNotifyMessage(BackupType.FILE, BackupProcessListener.MessageType.TYPE_COUNT, errMap);
                    }
                }
            } else if (result.getStatus() == 2) {
                if (mListener.checkNetwork()) {
                    result.setNetworkStatus(1);
                    if (mRetryCount < RETRY_COUNT) {
                        try {
                            // Blocks the sync thread for the wait; an interrupt only ends the wait
                            // early, and the retry still happens.
                            Thread.sleep(RETRY_WAIT_TIME);
                        } catch (InterruptedException e) {
                        }
                        mRetryCount++;
                        mLoop = true;
                        mRes = CHECK_RETRY;
                    } else {
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM02));
                        mRes = CHECK_ERROR;
                    }
                } else {
                    result.setNetworkStatus(2);
                    mNetworkOffline = true;
                    mRes = CHECK_ERROR;
                }
            } else if (result.getStatus() == 3) {
                if (result.getHttpStatusCode() == 400) {
                    // Known HTTP 400 codes each get their own detail and message and stop the run.
                    if (result.getErrorCode().equals("ATOM0003E")) {
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM04));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E09));
                        mRes = CHECK_ERROR;
                    } else if (result.getErrorCode().equals("ATOM0030E")) {
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM07));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E08));
                        mRes = CHECK_ERROR;
                    } else if (result.getErrorCode().equals("ATOM0052E")) {
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM06));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E07));
                        mRes = CHECK_ERROR;
                    } else if (result.getErrorCode().equals("ATOM0176E")) {
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM05));
                        mRes = CHECK_ERROR;
                    } else if (result.getErrorCode().equals("AB0030E")) {
                        // This code is turned into status 8 before the run stops.
                        result.setStatus(8);
                        notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM13));
                        mRes = CHECK_ERROR;
                    } else {
                        // An unknown 400 code adds the server's message, plus the code when
                        // present, to the error detail.
                        String errCd = result.getErrorCode();
                        String suffix = "";
                        if (errCd != null && errCd.length() != 0) {
                            suffix = String.format(mContext.getString(R.string.addressbook_E99), errCd);
                        }
                        notifyErrDetail(errMap, platform, type, name,result.getErrorMessage() + suffix);

                        if (errorStop) {
                            mRes = CHECK_ERROR;
                        } else {
                            mRes = CHECK_OK;
                        }
                        result.setStatus(1);
                        result.setHttpStatusCode(200);
                    }
                } else {
                    notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM01));
                    result.setErrorMessage(mContext.getString(R.string.addressbook_E01));
                    mRes = CHECK_ERROR;
                }
            } else if (result.getStatus() == 6) {
                notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM14));
                result.setErrorMessage(mContext.getString(R.string.addressbook_EM14));
                mRes = CHECK_OK;
            } else if (result.getStatus() == 12) {
                notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM15));
                result.setErrorMessage(mContext.getString(R.string.addressbook_EM15));
                mRes = CHECK_OK;
            } else if (result.getStatus() == 13) {
                notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.addressbook_EM16));
                result.setErrorMessage(mContext.getString(R.string.addressbook_EM16));
                mRes = CHECK_OK;
            } else if (result.getStatus() == 14) {
                notifyErrDetail(errMap, platform, type, name, mContext.getString(R.string.EM18));
                result.setErrorMessage(mContext.getString(R.string.EM18));
                mRes = CHECK_ERROR;
                result.setStatus(1);
                result.setHttpStatusCode(200);
            } else if (result.getStatus() == 7 || result.getStatus() == 11) {
                if (result.getStatus() == 7) {
                    notifyCancelDetail(errMap);
                }
                mSyncCanceled = true;
                mRes = CHECK_ERROR;
            } else {
                // An empty message is filled with a generic one before being reported.
                if ("".equals(result.getErrorMessage())) {
                    result.setErrorMessage(mContext.getString(R.string.E91));
                }
                notifyErrDetail(errMap, platform, type, name, result.getErrorMessage());
                mRes = CHECK_ERROR;
                result.setStatus(1);
                result.setHttpStatusCode(200);
            }
        }

        return mRes;
    }


    /**
     * Sends a TYPE_ERROR message with platform, proc_type, and, when not null, the name and
     * message. Uses a new map if errMap is null.
     */
    private void notifyErrDetail(Map<String, String> errMap, int platform, int proc, String name, String errMes) {
        if (errMap == null) {
            errMap = new HashMap<String, String>();
        } else {
            errMap.clear();
        }
        setArgsParams(errMap, platform, proc, name, errMes);
        mListener.onNotifyMessage(BackupType.FILE, BackupProcessListener.MessageType.TYPE_ERROR, errMap);
    }


    /**
     * Logout is reported as PROC_OTHER with an empty name.
     */
    private void notifyLogoutDetail(Map<String, String> errMap) {
        notifyErrDetail(errMap, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_OTHER, "", mContext.getString(R.string.addressbook_EM09));
    }
    

    /**
     * Cancellation is reported the same way as logout, with its own message.
     */
    private void notifyCancelDetail(Map<String, String> errMap) {
        notifyErrDetail(errMap, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_OTHER, "", mContext.getString(R.string.addressbook_EM12));
    }


    /**
     * Short codes for the listener: "dev", "myp" or "oth" for platform and "add", "upd", "del" or
     * "oth" for the operation. A null name or message leaves its key out of the map.
     */
    private void setArgsParams(Map<String, String> params, int platform, int type, String name, String errMes) {
        if (platform == CommonConstants.PLATFORM_DEVICE) {
            params.put("platform", "dev");
        } else if (platform == CommonConstants.PLATFORM_MYPOCKET) {
            params.put("platform", "myp");
        } else {
            params.put("platform", "oth");
        }
        if (type == CommonConstants.PROC_ADD) {
            params.put("proc_type", "add");
        } else if (type == CommonConstants.PROC_UPDATE) {
            params.put("proc_type", "upd");
        } else if (type == CommonConstants.PROC_DELETE) {
            params.put("proc_type", "del");
        } else {
            params.put("proc_type", "oth");
        }
        if (name != null) {
            params.put("addr_or_file_name", name);
        }
        if (errMes != null) {
            params.put("err_message", errMes);
        }
    }
    /**
     * Used for count notifications, which carry only the platform and the operation.
     */
    private void setArgsParams(Map<String, String> params, int platform, int type) {
        setArgsParams(params, platform, type, null, null);
    }


    /**
     * Returns status 4 when the session is logged out, otherwise null, so the caller continues.
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result checkLogout() {
        SessionManager manager = SessionManager.getInstance();

        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        if (!manager.isLogIn()) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            result.setStatus(4);
        }
        return result;
    }
    
    /**
     * Returns null while not cancelled. Otherwise it returns status 11 for a forced cancel or 7
     * for a normal one, both with HTTP code 0, and sets the state to PROC_CANCELED.
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result checkCansel() {
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        
        if(isCanceled()) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            if(mForceCancel) {
                result.setStatus(11);
            } else {
                result.setStatus(7);
            }
            result.setHttpStatusCode(0);
            mState = PROC_CANCELED;
        }
        return result;
    }

}
