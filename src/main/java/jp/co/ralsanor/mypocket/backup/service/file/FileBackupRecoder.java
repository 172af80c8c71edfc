package jp.co.ralsanor.mypocket.backup.service.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * What the file backup has done, kept per user in file_backup_&lt;user&gt;.db, one table per
 * FileType: for each local path the server folder id (directories), the time of the last upload
 * (files), and whether the path was seen in the current run (checked). dir is the chosen folder
 * of a FILE recorder (null for the gallery); the records are keyed by absolute path.
 */
public class FileBackupRecoder {

    public enum FileType {
        GALLERY, FILE
    }

    private static final int DB_VERSION = 1;
    private static final String FLD_PATH = "path";
    private static final String FLD_FOLDER_ID = "folder_id";
    private static final String FLD_BACKUP_DATE = "backup_date";
    private static final String FLD_CHECKED = "checked";

    private final SQLiteOpenHelper mHelper;
    private final String mTable;

    public FileBackupRecoder(MyPocketService service, FileType type, File dir) {
        mTable = type == FileType.GALLERY ? "gallery_backup_tbl" : "file_backup_tbl";
        mHelper = new SQLiteOpenHelper(service, "file_backup_" + CommonUtils.getUserId() + ".db", null, DB_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : new String[] {"gallery_backup_tbl", "file_backup_tbl"}) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + FLD_PATH + " text primary key, "
                            + FLD_FOLDER_ID + " text, " + FLD_BACKUP_DATE + " integer, " + FLD_CHECKED + " integer)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public synchronized String getFolderId(String path) {
        Cursor c = mHelper.getReadableDatabase().query(mTable, new String[] {FLD_FOLDER_ID}, FLD_PATH + "=?", new String[] {path}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void setFolderId(File file, String folderId) {
        ContentValues v = new ContentValues();
        v.put(FLD_FOLDER_ID, folderId);
        update(file.getAbsolutePath(), v);
    }

    public synchronized void setBackupDate(String path, Date date) {
        ContentValues v = new ContentValues();
        v.put(FLD_BACKUP_DATE, date.getTime());
        update(path, v);
    }

    /** Forgets everything, as when the upload folder changed. */
    public synchronized void deleteRecord() {
        mHelper.getWritableDatabase().delete(mTable, null, null);
    }

    /** Marks every record as not yet seen in this run. */
    public synchronized void clearBackupState() {
        ContentValues v = new ContentValues();
        v.put(FLD_CHECKED, 0);
        mHelper.getWritableDatabase().update(mTable, v, null, null);
    }

    /** Drops the records of paths not seen in this run. */
    public synchronized void deleteUncheckedRecord() {
        mHelper.getWritableDatabase().delete(mTable, FLD_CHECKED + "=?", new String[] {"0"});
    }

    /**
     * Marks each existing path as seen and returns those that need a backup: directories without a
     * folder id, files never uploaded and changed after lastSyncTime, and files changed since their
     * last upload.
     */
    public synchronized List<String> createBackupList(List<String> fileList, long lastSyncTime) {
        List<String> list = new ArrayList<String>();
        for (String path : fileList) {
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            String folderId = null;
            Long date = null;
            Cursor c = mHelper.getReadableDatabase().query(mTable, new String[] {FLD_FOLDER_ID, FLD_BACKUP_DATE}, FLD_PATH + "=?", new String[] {path}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    folderId = c.getString(0);
                    date = c.isNull(1) ? null : c.getLong(1);
                }
            } finally {
                c.close();
            }
            update(path, new ContentValues());
            if (file.isDirectory() ? folderId == null : file.lastModified() > (date != null ? date : lastSyncTime)) {
                list.add(path);
            }
        }
        return list;
    }

    private void update(String path, ContentValues v) {
        v.put(FLD_CHECKED, 1);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (db.update(mTable, v, FLD_PATH + "=?", new String[] {path}) == 0) {
            v.put(FLD_PATH, path);
            db.insert(mTable, null, v);
        }
    }
}
