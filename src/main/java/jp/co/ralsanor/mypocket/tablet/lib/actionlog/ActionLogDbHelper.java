/*
 * Creates and recreates the SQLite table that stores action log rows, with one text column per
 * ActionLogData string field plus an integer act_id column. Android's SQLiteOpenHelper calls
 * onCreate when actionlog.db does not exist yet, and onUpgrade when the stored version is below
 * DB_VERSION. Both callbacks run their SQL inside a transaction and only log failures, so a failed
 * statement leaves the schema unchanged and no error reaches the caller. An upgrade drops the
 * table, discarding its rows, before building it again with the same definition that onCreate
 * uses.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * アクションログDbHelper
 */
public class ActionLogDbHelper extends SQLiteOpenHelper {
    /**
     * Log tag for exceptions caught in onCreate and onUpgrade.
     */
    private static final String TAG = "ActionLogDbHelper";

    // データベース名
    public static final String DB_NAME = "actionlog.db";

    // データベースバージョン
    private static final int DB_VERSION = 2;

    // テーブル名
    public static final String TABLE_NAME = "actionlog";

    // カラム名
    public static final String COLUMN_ACT_DATE = "act_date";
    /**
     * act_id is the only integer column; every other column, act_date included, is text. The table
     * definition declares no primary key, so identical rows can coexist and are told apart only by
     * SQLite's implicit rowid.
     */
    public static final String COLUMN_ACT_ID = "act_id";
    public static final String COLUMN_COCOA_ID = "cocoa_id";
    public static final String COLUMN_TERM_APL_NAME = "term_apl_name";
    public static final String COLUMN_TERM_APL_VER = "term_apl_ver";
    public static final String COLUMN_TERM_MODEL = "term_model";
    public static final String COLUMN_TERM_KIND = "term_kind";
    public static final String COLUMN_TERM_OS_VER = "term_os_ver";
    public static final String COLUMN_TERM_CARRIER = "term_carrier";
    public static final String COLUMN_TERM_NET_KIND = "term_net_kind";
    public static final String COLUMN_FILE_NAME = "file_name";
    public static final String COLUMN_FILE_KIND = "file_kind";
    public static final String COLUMN_FILE_COMMENT = "file_comment";
    public static final String COLUMN_FILE_TAG = "file_tag";
    public static final String COLUMN_FILE_PERSON_LABEL = "file_person_label";
    public static final String COLUMN_FILE_UPTYPE = "file_uptype";
    public static final String COLUMN_SEARCH_KIND = "search_kind";
    public static final String COLUMN_SEARCH_VALUE = "search_value";
    public static final String COLUMN_PRINT_KIND = "print_kind";
    /**
     * These setup column names equal the SETUP_* strings in ActionLogData.
     */
    public static final String COLUMN_BACKUP_ADDRESS = "backup_address";
    public static final String COLUMN_BACKUP_GALLERY = "backup_gallery";
    public static final String COLUMN_BACKUP_SAMETIME = "backup_sametime";
    public static final String COLUMN_BACKUP_NOWIFI = "backup_nowifi";
    public static final String COLUMN_BACKUP_TIMING = "backup_timing";
    public static final String COLUMN_REALTIME_UPLOAD = "realtime_upload";
    public static final String COLUMN_PIC_AFTER_CHECK = "pic_after_check";
    public static final String COLUMN_SAVE_LOCAL = "save_local";
    public static final String COLUMN_AUTO_LABEL = "auto_label";
    /**
     * Decoration columns, one per deco field in ActionLogData.
     */
    public static final String COLUMN_DECO_TRIM = "deco_trim";
    public static final String COLUMN_DECO_EFFECT = "deco_effect";
    public static final String COLUMN_DECO_FRAME = "deco_frame";
    public static final String COLUMN_DECO_STAMP = "deco_stamp";
    public static final String COLUMN_DECO_KEY = "deco_key";
    public static final String COLUMN_DECO_PEN = "deco_pen";
    public static final String COLUMN_DECO_ROTATE = "deco_rotate";
    public static final String COLUMN_DECO_FACE_MINIFACE = "deco_face_miniface";
    public static final String COLUMN_DECO_FACE_BIGEYE = "deco_face_bigeye";
    public static final String COLUMN_DECO_FACE_WHITE = "deco_face_white";
    public static final String COLUMN_DECO_FACE_BIGNOSE = "deco_face_bignose";
    public static final String COLUMN_DECO_FACE_EYELASH = "deco_face_eyelash";
    /**
     * Last column in both create statements. Adding a column means editing both statements and
     * raising DB_VERSION, so that existing databases go through onUpgrade.
     */
    public static final String COLUMN_PUSH_MESSAGE = "push_message";

    // タイプ
    public static final String TYPE_TEXT = " text";
    /**
     * Each type suffix starts with a space so it can be appended straight after a column name. For
     * example, "act_id" + TYPE_INT gives "act_id integer".
     */
    public static final String TYPE_INT = " integer";
    public static final String TYPE_TEXT_NOT_NULL = " text not null";
    public static final String TYPE_PRIMARY_KEY = " primary key";

    // コンストラクタ
    public ActionLogDbHelper(Context context) {
        // A null CursorFactory selects the default cursors. The file is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call, which is when onCreate or onUpgrade
        // runs.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The transaction makes the create all-or-nothing: unless setTransactionSuccessful is
        // reached, endTransaction rolls it back.
        db.beginTransaction();
        try {
            // テーブル作成
            String strSQL = "create table " + TABLE_NAME
                    + "(" + COLUMN_ACT_DATE + TYPE_TEXT
                    + "," + COLUMN_ACT_ID + TYPE_INT
                    + "," + COLUMN_COCOA_ID + TYPE_TEXT
                    + "," + COLUMN_TERM_APL_NAME + TYPE_TEXT
                    + "," + COLUMN_TERM_APL_VER + TYPE_TEXT
                    + "," + COLUMN_TERM_MODEL + TYPE_TEXT
                    + "," + COLUMN_TERM_KIND + TYPE_TEXT
                    + "," + COLUMN_TERM_OS_VER + TYPE_TEXT
                    + "," + COLUMN_TERM_CARRIER + TYPE_TEXT
                    + "," + COLUMN_TERM_NET_KIND + TYPE_TEXT
                    + "," + COLUMN_FILE_NAME + TYPE_TEXT
                    + "," + COLUMN_FILE_KIND + TYPE_TEXT
                    + "," + COLUMN_FILE_COMMENT + TYPE_TEXT
                    + "," + COLUMN_FILE_TAG + TYPE_TEXT
                    + "," + COLUMN_FILE_PERSON_LABEL + TYPE_TEXT
                    + "," + COLUMN_FILE_UPTYPE + TYPE_TEXT
                    + "," + COLUMN_SEARCH_KIND + TYPE_TEXT
                    + "," + COLUMN_SEARCH_VALUE + TYPE_TEXT
                    + "," + COLUMN_PRINT_KIND + TYPE_TEXT
                    + "," + COLUMN_BACKUP_ADDRESS + TYPE_TEXT
                    + "," + COLUMN_BACKUP_GALLERY + TYPE_TEXT
                    + "," + COLUMN_BACKUP_SAMETIME + TYPE_TEXT
                    + "," + COLUMN_BACKUP_NOWIFI + TYPE_TEXT
                    + "," + COLUMN_BACKUP_TIMING + TYPE_TEXT
                    + "," + COLUMN_REALTIME_UPLOAD + TYPE_TEXT
                    + "," + COLUMN_PIC_AFTER_CHECK + TYPE_TEXT
                    + "," + COLUMN_SAVE_LOCAL + TYPE_TEXT
                    + "," + COLUMN_AUTO_LABEL + TYPE_TEXT
                    + "," + COLUMN_DECO_TRIM + TYPE_TEXT
                    + "," + COLUMN_DECO_EFFECT + TYPE_TEXT
                    + "," + COLUMN_DECO_FRAME + TYPE_TEXT
                    + "," + COLUMN_DECO_STAMP + TYPE_TEXT
                    + "," + COLUMN_DECO_KEY + TYPE_TEXT
                    + "," + COLUMN_DECO_PEN + TYPE_TEXT
                    + "," + COLUMN_DECO_ROTATE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_MINIFACE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_BIGEYE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_WHITE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_BIGNOSE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_EYELASH + TYPE_TEXT
                    + "," + COLUMN_PUSH_MESSAGE + TYPE_TEXT
                    + ");";
            // The statement is built only from the constants above and reads like "create table
            // actionlog(act_date text,act_id integer,cocoa_id text,...,push_message text);".
            db.execSQL(strSQL);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is only logged at verbose level and not rethrown, so the caller is not
            // told whether the table was created.
            Log.v(TAG, e.toString());
        } finally {
            // Runs on success and on failure alike, closing the transaction begun above; it
            // commits only if setTransactionSuccessful was reached.
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop and the create share one transaction, so a failure in either rolls back both
        // and leaves the old table in place.
        db.beginTransaction();
        try {
            String strSQL;

            // テーブル削除
            strSQL = "drop table " + TABLE_NAME + ";";
            // A plain drop table, without if exists, fails when the table is missing; control then
            // goes to the catch and the transaction rolls back.
            db.execSQL(strSQL);

            // テーブル作成
            strSQL = "create table " + TABLE_NAME
                    + "(" + COLUMN_ACT_DATE + TYPE_TEXT
                    + "," + COLUMN_ACT_ID + TYPE_INT
                    + "," + COLUMN_COCOA_ID + TYPE_TEXT
                    + "," + COLUMN_TERM_APL_NAME + TYPE_TEXT
                    + "," + COLUMN_TERM_APL_VER + TYPE_TEXT
                    + "," + COLUMN_TERM_MODEL + TYPE_TEXT
                    + "," + COLUMN_TERM_KIND + TYPE_TEXT
                    + "," + COLUMN_TERM_OS_VER + TYPE_TEXT
                    + "," + COLUMN_TERM_CARRIER + TYPE_TEXT
                    + "," + COLUMN_TERM_NET_KIND + TYPE_TEXT
                    + "," + COLUMN_FILE_NAME + TYPE_TEXT
                    + "," + COLUMN_FILE_KIND + TYPE_TEXT
                    + "," + COLUMN_FILE_COMMENT + TYPE_TEXT
                    + "," + COLUMN_FILE_TAG + TYPE_TEXT
                    + "," + COLUMN_FILE_PERSON_LABEL + TYPE_TEXT
                    + "," + COLUMN_FILE_UPTYPE + TYPE_TEXT
                    + "," + COLUMN_SEARCH_KIND + TYPE_TEXT
                    + "," + COLUMN_SEARCH_VALUE + TYPE_TEXT
                    + "," + COLUMN_PRINT_KIND + TYPE_TEXT
                    + "," + COLUMN_BACKUP_ADDRESS + TYPE_TEXT
                    + "," + COLUMN_BACKUP_GALLERY + TYPE_TEXT
                    + "," + COLUMN_BACKUP_SAMETIME + TYPE_TEXT
                    + "," + COLUMN_BACKUP_NOWIFI + TYPE_TEXT
                    + "," + COLUMN_BACKUP_TIMING + TYPE_TEXT
                    + "," + COLUMN_REALTIME_UPLOAD + TYPE_TEXT
                    + "," + COLUMN_PIC_AFTER_CHECK + TYPE_TEXT
                    + "," + COLUMN_SAVE_LOCAL + TYPE_TEXT
                    + "," + COLUMN_AUTO_LABEL + TYPE_TEXT
                    + "," + COLUMN_DECO_TRIM + TYPE_TEXT
                    + "," + COLUMN_DECO_EFFECT + TYPE_TEXT
                    + "," + COLUMN_DECO_FRAME + TYPE_TEXT
                    + "," + COLUMN_DECO_STAMP + TYPE_TEXT
                    + "," + COLUMN_DECO_KEY + TYPE_TEXT
                    + "," + COLUMN_DECO_PEN + TYPE_TEXT
                    + "," + COLUMN_DECO_ROTATE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_MINIFACE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_BIGEYE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_WHITE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_BIGNOSE + TYPE_TEXT
                    + "," + COLUMN_DECO_FACE_EYELASH + TYPE_TEXT
                    + "," + COLUMN_PUSH_MESSAGE + TYPE_TEXT
                    + ");";
            // Same definition as onCreate. oldVersion and newVersion are not consulted, so every
            // upgrade, for example from 1 to 2, rebuilds the table empty.
            db.execSQL(strSQL);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // As in onCreate, the failure is logged and swallowed; the rollback keeps the previous
            // table and its rows.
            Log.v(TAG, e.toString());
        } finally {
            // Commits the drop and create only if setTransactionSuccessful ran; otherwise both are
            // undone.
            db.endTransaction();
        }
    }
}
