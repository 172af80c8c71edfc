/*
 * Keeps track of files downloaded for editing so that saving them locally can lead to an upload.
 * Each file is recorded in a per-user SQLite table, and a FileObserver is set on the file's parent
 * directory. A login broadcast or setService opens the database and rebuilds the observers from
 * the table; logout stops them and closes it. getEditFile downloads a file, registers it through
 * watchFile and opens it in a viewer. Modifying the file starts an upload confirmation screen, and
 * addUploadList and uploadFinish then queue the upload and clean up, using mWatchFileList both as
 * the path-keyed observer map and as the lock around most database work.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lifecycle work happens in onReceive and setService; onCreate and onDestroy do nothing.
 */
public class EditManager implements IManager {
    private static final String TAG = "EditManager";
    private static final String DB_NAME = "edit";
    /**
     * A stored schema version different from this one, higher or lower, drops and recreates the
     * edit table, losing every recorded file.
     */
    private static final int DB_VERSION = 4;
    /**
     * Per-user preference read in uploadFinish; when it is absent it counts as false, so the local
     * copy is deleted after a successful upload.
     */
    private static final String KEY_SAVES_EDIT_FILE = "saves_edit_file";
    /**
     * Used both as the intent action and as the target class name of the confirmation screen.
     */
    private static final String EDIT_CONFIRM = "jp.co.ralsanor.mypocket.tablet.upload.EditUploadConfirm";


    /**
     * Extras put on the confirmation intent in FileObserverEx.onEvent, giving the edited path and
     * the owning user.
     */
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_USER_ID = "extra_user_id";

    private SQLiteDatabase mDatabase;
    /**
     * Empty until openDatabase runs and reset to empty by closeDatabase; rows, observers and
     * uploads are all matched against this value.
     */
    private String mUserId = "";
    private MyPocketService mService = null;
    /**
     * Key is the absolute path of the edited file. This map is also the monitor held around
     * database access in most methods; Java monitors are reentrant, so nested calls such as
     * deleteFile inside createWatchList do not block.
     */
    private HashMap<String, FileObserverEx> mWatchFileList = new HashMap<String, FileObserverEx>();
    /**
     * Bound to the Looper of the thread that constructs the manager; hint popups and
     * confirmDoRunnable run there.
     */
    private Handler mHandler = new Handler();

    private static class Table {
        static final String EDIT = "edit";
    }

    /**
     * FILE_PATH is the primary key (see prepareDB), so one path can have only one row whatever the
     * user.
     */
    private static class Columns {
        static final String USER_ID = "user_id";
        static final String FILE_PATH = "file_path";
        static final String FOLDER_ID = "folder_id";
        static final String GROUP_ID = "group_id";
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    /**
     * Each broadcast gets its own thread, and the EditManager monitor keeps two handlers from
     * running at once, though the order in which waiting threads take the lock is not guaranteed.
     */
    public void onReceive(final Context context, Intent intent) {
        // ブロードキャストを受け取るたびに新たにスレッドを立て、ブロードキャストを処理する
        final String action = intent.getAction();
        final Uri uri = intent.getData();
        DebugUtil.LOG.d(TAG, "onReceive: action=%s", intent.getAction());
        if (uri != null) {
            DebugUtil.LOG.d(TAG, "onReceive:    uri=%s", uri.toString());
            DebugUtil.LOG.d(TAG, "onReceive: sdcard=%s",
                    Environment.getExternalStorageDirectory().toString());
        }

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (EditManager.this) {
                    // Needs setService to have been given a non-null service first; otherwise
                    // mService is null here.
                    if (action.equals(MyPocketService.BC_LOGIN)) {
                        openDatabase(context, mService.getLoginUserId());
                        createWatchList();
                    } else if (action.equals(MyPocketService.BC_LOGOUT)) {
                        // The map lock is held across both steps so no map-locked method sees
                        // observers cleared but the database still open.
                        synchronized (mWatchFileList) {
                            clearWatchList();
                            closeDatabase();
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        // Only a mount of the primary external storage, compared by its file URI
                        // string, rebuilds the observers, and only when storage is writable;
                        // createWatchList also does nothing if the database is closed.
                        File sd = Environment.getExternalStorageDirectory();
                        if ((uri != null)
                                && (uri.toString().equals(Uri.fromFile(sd).toString()))) {
                            if (Util.isWritableStorage()) {
                                createWatchList();
                            }
                        }
                    } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                    } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        File sd = Environment.getExternalStorageDirectory();
                        if ((uri != null)
                                && (uri.toString().equals(Uri.fromFile(sd).toString()))) {
                        }
                    }
                }
            }
        });
        th.start();
    }

    /**
     * Passing null stores it but skips opening, so later broadcasts that use mService would fail.
     */
    public void setService(MyPocketService service) {
        mService = service;
        if (mService != null) {
            openDatabase(service.getApplicationContext(), mService.getLoginUserId());
            createWatchList();
        }
    }

    /**
     * The database is opened only once; later calls only switch mUserId. While logged in, rows of
     * every other user are deleted, e.g. rows for users A and B plus a login as B leaves only B's
     * rows.
     */
    private void openDatabase(Context context, String userId) {
        if (mDatabase == null) {
            mDatabase = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);

            prepareDB();
        }
        synchronized (mWatchFileList) {
            DebugUtil.LOG.d(TAG, "openDatabase userId:" + userId);
            mUserId = userId;
            if (mService.isLogIn()) {
                mDatabase.delete(Table.EDIT,
                Columns.USER_ID + " <> ?", new String[] {
                    userId
                });
            }
        }
    }

    private void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
            mUserId = "";
        }
    }

    /**
     * A freshly created database reports version 0, so the first open always creates the table
     * here.
     */
    private void prepareDB() {
        if (mDatabase.getVersion() != DB_VERSION) {
            DebugUtil.LOG.d(TAG, "database v:" + mDatabase.getVersion());
            DebugUtil.LOG.d(TAG, "Upgrading database...");

            doDropTable(Table.EDIT);
            doCreateTable(Table.EDIT, Columns.FILE_PATH, Columns.USER_ID, Columns.FOLDER_ID,
                    Columns.GROUP_ID);

            mDatabase.setVersion(DB_VERSION);
        }
    }

    private void doDropTable(String tableName) {
        if (mDatabase != null) {
            mDatabase.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

    /**
     * For the call in prepareDB this builds "CREATE TABLE edit (file_path PRIMARY
     * KEY,user_id,folder_id,group_id)"; the columns carry no declared types.
     */
    private void doCreateTable(String tableName, String primaryKey, String... columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(tableName);
        sb.append(" (");
        sb.append(primaryKey);
        sb.append(" PRIMARY KEY");
        for (String columnName : columns) {
            sb.append(",");
            sb.append(columnName);
        }
        sb.append(")");

        mDatabase.execSQL(sb.toString());
    }

    /**
     * Only existing regular files are recorded. deleteFile first removes any old row for the path,
     * so the insert does not collide with the primary key. It drops the old map entry without
     * stopping that observer; getEditFile stops it beforehand.
     */
    private void watchFile(String filePath, String folderId, String groupId) {
        synchronized (mWatchFileList) {
            File file = new File(filePath);
            if (file.isFile()) {
                deleteFile(filePath);
                ContentValues values = new ContentValues();
                values.put(Columns.USER_ID, mUserId);
                values.put(Columns.FILE_PATH, filePath);
                values.put(Columns.FOLDER_ID, folderId);
                values.put(Columns.GROUP_ID, groupId);
                mDatabase.insert(Table.EDIT, null, values);
                File dir = new File(filePath);
                // The parent directory is watched, and onEvent filters events by this file's name.
                FileObserverEx observer = new FileObserverEx(dir.getParentFile()
                        .getAbsolutePath(), filePath, mUserId, folderId, groupId);
                mWatchFileList.put(filePath, observer);
                observer.startWatching();
                DebugUtil.LOG.d(TAG, "groupId=%s watchFile = %s", groupId, filePath);
            }
        }
    }

    /**
     * Uses group "0" as the default group.
     */
    public EntryList isWatchedFile(String fileId) {
        return isWatchedFile(fileId, "0");
    }

    /**
     * Returns the download list only when its status is 1 and the current user has a row for the
     * download's save path, and null when there is no such row. Any other status is returned
     * unchanged without a lookup. A null fileId throws at once.
     */
    public EntryList isWatchedFile(String fileId, String groupId) {
        EntryList entryList = null;
        Cursor cr = null;
        if (fileId == null) {
            throw new NullPointerException();
        }
        entryList = mService.getFileManager().createDownloadList(fileId, 0, true, groupId);
        if (entryList.getStatus() == 1) {
            DownloadManager.DownloadInfo downloadInfo =
                    entryList.getDownloadInfoList().get(0);
            cr = mDatabase.query(Table.EDIT, new String[] {
                Columns.FILE_PATH
            }, Columns.USER_ID + " = ? and " + Columns.FILE_PATH + "= ?",
                    new String[] {
                            mUserId, downloadInfo.getSaveFile().getAbsolutePath()
                    }, null, null, null);
            try {
                if (!cr.moveToNext()) {
                    entryList = null;
                }
            } finally {
                cr.close();
            }
        }
        return entryList;
    }

    /**
     * The row is removed whatever its user. The map entry goes only if its observer's path equals
     * the key, and the observer itself is not stopped.
     */
    private void deleteFile(String filePath) {
        synchronized (mWatchFileList) {
            FileObserverEx watch = null;
            DebugUtil.LOG.d(TAG, "delete database file = %s", filePath);
            mDatabase.delete(Table.EDIT,
            Columns.FILE_PATH + " = ?", new String[] {
                filePath
            });
            FileObserverEx watchDir = mWatchFileList.get(filePath);

            if (watchDir != null && watchDir.path.equals(filePath)) {
                watch = watchDir;
            }
            if (watch != null) {
                DebugUtil.LOG.d(TAG, "delete list = %s", watch.path);
                mWatchFileList.remove(watch.path);
            }
        }
    }

    /**
     * Every observer is stopped before the map is emptied, so no removed entry keeps reporting
     * events.
     */
    private void clearWatchList() {
        DebugUtil.LOG.d(TAG, "clearWatchList");
        synchronized (mWatchFileList) {
            Set<String> set = mWatchFileList.keySet();
            for (String key : set) {
                FileObserverEx o = mWatchFileList.get(key);
                o.stopWatching();
                DebugUtil.LOG.d(TAG, "stop watch file:" + o.path);
            }
            mWatchFileList.clear();
        }
    }

    /**
     * Rebuilds observers from the current user's rows. Rows whose file is gone are deleted only
     * while storage is writable, so records survive while the card is unmounted and are watched
     * again after remount.
     */
    private void createWatchList() {
        synchronized (mWatchFileList) {
            if (mDatabase != null) {
                clearWatchList();
                Cursor cr = mDatabase.query(Table.EDIT, new String[] {
                        Columns.FILE_PATH, Columns.FOLDER_ID, Columns.GROUP_ID
                }, Columns.USER_ID + "= ?",
                        new String[] {
                            mUserId
                        }, null, null, null);
                FileObserverEx o;
                try {
                    while (cr.moveToNext()) {
                        String s = cr.getString(0);
                        String folderId = cr.getString(1);
                        String groupId = cr.getString(2);
                        File file = new File(s);
                        if (file.isFile() && file.exists()) {
                            File dir = new File(s);
                            o = new FileObserverEx(dir.getParentFile().getAbsolutePath(), s,
                                    mUserId, folderId, groupId);
                            mWatchFileList.put(file.getAbsolutePath(), o);
                            o.startWatching();
                            DebugUtil.LOG.d(TAG, "start watch file:" + o.path);
                        } else if (Util.isWritableStorage()) {
                            deleteFile(file.getAbsolutePath());
                        }
                    }
                } finally {
                    cr.close();
                }
            }
        }
    }

    public FileInfo getEditFile(String fileId, String folderId, Runnable confirmDoRunnable) {
        // Uses group "0" as the default group.
        return getEditFile(fileId, folderId, confirmDoRunnable, "0");
    }

    /**
     * 指定のファイルを編集用フォルダに保存し、FileObserverに登録する。
     *
     * @param fileId 取得するファイルID
     * @param folderId 編集後のファイルをアップロードする先のフォルダID
     * @param confirmDoRunnable ファイルを開くアクティビティの起動に成功したときに実行される処理
     * @param groupId 取得するファイルが属するグループID(ファイルの元のID)
     * @return 取得結果
     */
    public FileInfo getEditFile(String fileId, String folderId, Runnable confirmDoRunnable,
            String groupId) {
        // Null checks come after this allocation, so a null fileId or folderId throws before any
        // download work.
        FileInfo fileInfo = new FileInfo();
        if (fileId == null || folderId == null) {
            throw new NullPointerException();
        }
        FileManager fileManager = mService.getFileManager();
        EntryList preEntryList = fileManager.createDownloadList(fileId, 0, true, groupId);
        int status = preEntryList.getStatus();
        // Status 1 means success; the first download entry gives the local path the file is saved
        // to.
        if (status == 1) {
            DownloadManager.DownloadInfo downloadInfo =
                    preEntryList.getDownloadInfoList().get(0);
            // Stops the existing observer so that writing the fresh download does not fire MODIFY
            // and open the upload confirmation.
            synchronized (mWatchFileList) {
                FileObserverEx fileObserver = mWatchFileList.get(downloadInfo.getSaveFile()
                        .getAbsolutePath());
                if (fileObserver != null) {
                    fileObserver.stopWatching();
                }
            }
            MyPocketUtils.cleanTempEditFolder();
            fileInfo = fileManager.getFile(fileId, downloadInfo.getSaveFile(), groupId);
            // On success watchFile replaces the row and observer with the new folder and group,
            // then the viewer is started. A failed start posts hint H62, and confirmDoRunnable
            // runs only after a successful start.
            if (fileInfo.getStatus() == 1) {
                DebugUtil.LOG.d(TAG, "get file:(id:%s folderId:%s groupId:%s) %s", fileId,
                        folderId, groupId, downloadInfo.getSaveFile().getAbsolutePath());
                watchFile(downloadInfo.getSaveFile().getAbsolutePath(), folderId, groupId);
                Intent intent = getViewLocalFileIntent(downloadInfo.getSaveFile().getAbsolutePath());
                boolean startSuccess = true;
                try {
                    DebugUtil.LOG.d(TAG, "startActivity " + intent);
                    mService.startActivity(intent);
                } catch (Throwable e) {
                    startSuccess = false;
                    mHandler.post(new Runnable() {
                        public void run() {
                            Util.hintPopup(
                                    mService,
                                    mService.getResources().getString(
                                            jp.co.ralsanor.mypocket.tablet.R.string.H62));
                        }
                    });
                }
                if (startSuccess && confirmDoRunnable != null) {
                    mHandler.post(confirmDoRunnable);
                }
            } else {
                // If the download failed, the old observer is restarted so the earlier copy is
                // still tracked.
                synchronized (mWatchFileList) {
                    FileObserverEx fileObserver = mWatchFileList.get(downloadInfo.getSaveFile()
                            .getAbsolutePath());
                    if (fileObserver != null) {
                        fileObserver.startWatching();
                    }
                }
            }
        } else {
            // The status of the failed download list is passed back to the caller in a fresh
            // FileInfo.
            fileInfo = new FileInfo();
            fileInfo.setStatus(preEntryList.getStatus());
        }
        return fileInfo;
    }

    /**
     * The MIME type comes from the text after the last dot, lowercased: "Report.DOCX" gives
     * "docx". A name without a dot uses the whole name as the suffix. A name like "." splits into
     * an empty array and yields a null intent, so startActivity then throws and the caller shows
     * the hint.
     */
    private Intent getViewLocalFileIntent(String path) {
        // ファイルを開くようのIntentを作成する
        Intent intent = null;
        File file = new File(path);
        String[] fileName = file.getName().split("\\.");
        String suffix;
        String mimeType;
        Uri uri;
        if (fileName.length > 0) {
            // MimeType の取得
            suffix = fileName[fileName.length - 1].toLowerCase();
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
            uri = Uri.fromFile(file);

            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The userId argument is only logged. An upload is queued only if the path has an observer
     * owned by the current user, and it takes the folder and group from that observer.
     */
    public void addUploadList(String userId, String filePath, String lat, String lng) {
        synchronized (mWatchFileList) {
            DebugUtil.LOG.d(TAG, "addUploadList userId=%s filePath=%s", userId, filePath);
            FileObserverEx o = mWatchFileList.get(filePath);
            if (o != null && o.userId.equals(mUserId)) {
                UploadManager uploadManager = mService.getUploadManager();
                FileManager fileManager = mService.getFileManager();

                String fileName = new File(filePath).getName();
                DebugUtil.LOG.d(TAG, "upload file name=%s folderId=%s groupId=%s", fileName,
                        o.folderId, o.groupId);
                EntryList entryList = fileManager.createUploadList(1, o.folderId, filePath,
                        fileName,
                        null, lat, lng, null, null, o.groupId, null, null, null);
                List<UploadManager.UploadInfo> infos = entryList.getUploadInfoList();
                uploadManager.addUploadFiles(infos);
            }
        }
    }

    /**
     * On success, unless the user's preference keeps edited files, the row and map entry are
     * dropped before the file is deleted. The observer is stopped last, so a DELETE event it may
     * still report only triggers delete(), which repeats the row removal harmlessly.
     */
    public void uploadFinish(String filePath, boolean result) {
        if (result) {
            synchronized (mWatchFileList) {
                FileObserverEx o = mWatchFileList.get(filePath);
                if (o != null) {
                    boolean saved = Util.getSharedPreferences(
                            mService.getApplicationContext(), o.userId)
                            .getBoolean(KEY_SAVES_EDIT_FILE, false);
                    DebugUtil.LOG.d(TAG, "saved = " + saved);
                    if (!saved) {
                        deleteFile(filePath);
                        File f = new File(filePath);
                        f.delete();
                        o.stopWatching();
                    }
                }
            }
        } else {
            // A failed upload keeps the file, its row and its observer; only hint H66 is shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Util.hintPopup(mService, mService.getString(jp.co.ralsanor.mypocket.tablet.R.string.H66));
                }
            });
        }
    }

    /**
     * Inner class so events can reach mUserId, mService and deleteFile; the fields carry the
     * upload target recorded when watching began.
     */
    class FileObserverEx extends FileObserver {
        String path;
        String userId;
        String folderId;
        String groupId;
        File file;

        public FileObserverEx(String dir, String path, String id, String folderId, String groupId) {
            super(dir);
            this.path = path;
            this.file = new File(path);
            this.userId = id;
            this.folderId = folderId;
            this.groupId = groupId;
        }

        /**
         * Events for other entries in the directory are ignored by name, and a null name never
         * matches. An observer whose owner is no longer the current user stops itself. MODIFY and
         * MOVED_TO start the confirmation screen on each event. MOVED_FROM drops the record at
         * once, while DELETE is checked later by delete().
         */
        @Override
        public void onEvent(int i, String s) {
            DebugUtil.LOG.d(TAG, "onEvent i=%d s=%s", i, s);
            if (file.getName().equals(s)) {
                if (userId != null && userId.equals(mUserId)) {
                    switch (i) {
                        case FileObserver.MODIFY:
                        case FileObserver.MOVED_TO:
                            DebugUtil.LOG.d(TAG, "onEvent MODIFY(%s)", path);
                            Intent intent = new Intent(EDIT_CONFIRM);
                            switch (2) {
                                case 1:
                                    intent.setClassName("jp.co.ralsanor.mypocket.tablet", EDIT_CONFIRM);
                                    break;
                                case 2:
                                    intent.setClassName("jp.co.ralsanor.mypocket.tablet", EDIT_CONFIRM);
                                    break;
                            }
                            intent.putExtra(EXTRA_FILE_PATH, path);
                            intent.putExtra(EXTRA_USER_ID, userId);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            mService.startActivity(intent);
                            break;
                        case FileObserver.MOVED_FROM:
                            DebugUtil.LOG.d(TAG, "onEvent MOVED_FROM(%s)", path);
                            deleteFile(path);
                            stopWatching();
                            break;
                        case FileObserver.DELETE:
                            DebugUtil.LOG.d(TAG, "onEvent DELETE(%s)", path);
                            delete();
                            break;
                        default:
                            break;
                    }
                } else {
                    stopWatching();
                }
            }
        }

        /**
         * Waits 500 ms on the handler, then checks on a new thread. The record is dropped only if
         * the file is still missing and storage is writable, so a file recreated within that
         * window keeps its record and observer.
         */
        private void delete() {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    Thread tr = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (Util.isWritableStorage()) {
                                File f = new File(path);
                                if (!f.exists()) {
                                    deleteFile(path);
                                    stopWatching();
                                }
                            }
                        }
                    });
                    tr.start();
                }
            }, 500);
        }
    }
}
