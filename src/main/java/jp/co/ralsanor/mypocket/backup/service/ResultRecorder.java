package jp.co.ralsanor.mypocket.backup.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.SyncError;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Class to record synchronization result
 * 同期結果記録クラス
 */
public class ResultRecorder {

	private static final String ID = "_id";
	private static final String START_DATE = "start_date";
	private static final String PLATFORM = "platform";
	private static final String PROC_TYPE = "proc_type";
	private static final String NAME = "name";
	private static final String MESSAGE = "message";
	private static final int DB_VERSION = 1;

	private final String DB_NAME;
	private final String TBL_NAME;
	private final String SQL_DELETE;
	private final String SQL_DELETE_OLD;
	
	private final String SQL_SELECT;
	private final String SQL_CREATE_TBL;
	private final String SQL_DROP_TBL;

	private Context mContext;
	
	/**
	 * Constructor
	 * コンストラクタ
	 * @param context context コンテキスト
	 * @param type BackupType backupType バックアップ種別
	 */
	public ResultRecorder(Context context, BackupType type){
		mContext = context;

		// Each backup type gets its own database file and table. Any other type throws Error,
		// which is not an Exception, so a catch of Exception in callers does not stop it.
		if (type == BackupType.ADDRESSBOOK) {
			DB_NAME = "err_detail_address.db";
			TBL_NAME = "err_detail_address_tbl";
		} else if (type == BackupType.FILE) {
			DB_NAME = "err_detail_file.db";
			TBL_NAME = "err_detail_file_tbl";
		} else {
			// type is must be BackupType.ADDRESSBOOK || type == BackupType.FILE
			throw new Error();
		}

		SQL_DELETE = "DELETE FROM " + TBL_NAME + ";";
		// The %s placeholders are filled by String.format in getErrorDetails and
		// deleteErrorDetails with the start date from CommonUtils.
		SQL_DELETE_OLD = "DELETE FROM " + TBL_NAME + " WHERE " + START_DATE + " != %s;";
		SQL_SELECT = "SELECT * FROM " + TBL_NAME + " WHERE " + START_DATE
			+ " = %s ORDER BY " + PLATFORM + ", " + PROC_TYPE + ", " + NAME + ";";

		SQL_CREATE_TBL = "CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ("
			+ ID + " integer primary key autoincrement, "
			+ START_DATE + " text, "
			+ PLATFORM + " integer, "
			+ PROC_TYPE + " integer, "
			+ NAME + " text, "
			+ MESSAGE + " text"
			+ ");";

		SQL_DROP_TBL = "DROP TABLE IF EXISTS " + TBL_NAME + ";";
	}

	/**
	 * Error detail database management class
	 * 同期結果ステータス情報記録データベース管理クラス
	 */
	public class ErrDetailDatabase {
		/** SQL Database SQLデータベース */
		private SQLiteDatabase mSqlDB;
		/** SQLite helper SQLヘルパー */
		private ErrDetailDatabaseHelper mSqlHelper;

		/**
		 * SQLite helper class
		 * SQLiteヘルパークラス
		 */
		public class ErrDetailDatabaseHelper extends SQLiteOpenHelper {
			/**
			 * Constructor
			 * コンストラクタ
			 * @param context Context コンテキスト
			 * @param name name 名称
			 * @param factory factory ファクトリ
			 * @param version version バージョン
			 */
			public ErrDetailDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
				super(context, name, factory, version);
			}
			
			/* (non-Javadoc)
			 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
			 */
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Failures are only logged. If the table is not created, later inserts and queries
				// fail inside their own catch blocks and report false or an empty list.
				try {
					db.execSQL(SQL_CREATE_TBL);
				} 
				catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				}				
			}

			/* (non-Javadoc)
			 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
			 */
            @Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				try {
					// Any change to DB_VERSION drops the table and recreates it empty, so every
					// recorded detail is lost on upgrade.
					db.execSQL(SQL_DROP_TBL);
				} 
				catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				}
				onCreate(db);
			}			
		}

		/**
		 * Constructor
		 * コンストラクタ
		 * @param con context コンテキスト
		 */
		public ErrDetailDatabase(Context con){
			mSqlHelper = new ErrDetailDatabaseHelper(con, DB_NAME, null, DB_VERSION);
			// Opening the writable database runs onCreate on first use, and onUpgrade when
			// DB_VERSION is higher than the stored version.
			mSqlDB = mSqlHelper.getWritableDatabase();
		}

		/**
		 * Insert sync result error detail
		 * 同期結果ステータス1レコード登録
		 * @param platform platform 連携先OS種別
		 * @param proctype type 同期フェーズ
		 * @param startdt startDate 同期開始日時
		 * @param name name 名称（配布ファイル名等）
		 * @param message message エラーメッセージ
		 * @return 成功:true,失敗時:false
		 */
		public synchronized boolean insertErrorDetail(int platform, int proctype, String startdt, String name, String message){
			ContentValues cv = new ContentValues();
			cv.put(START_DATE, startdt);
			cv.put(PLATFORM, platform);
			cv.put(PROC_TYPE, proctype);
			cv.put(NAME, name);
			cv.put(MESSAGE, message);
			boolean bRet = false;
			
			try {
				bRet = mSqlDB.insert(TBL_NAME, "", cv) != -1;
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			}
			return bRet;
		}

		/**
		 * Get sync results
		 * 同期結果ステータス取得
		 * @return List<SyncError> 同期結果情報リスト
		 */
		public synchronized List<SyncError> getErrorDetails(){
			// On any failure the rows collected so far are returned, never null.
			List<SyncError> lError = new ArrayList<SyncError>();
			Cursor cursor = null;
			try {
				String strSQL = String.format(SQL_SELECT, CommonUtils.getLastNewStartDate(mContext, false));
				cursor = mSqlDB.rawQuery(strSQL, null);
				while (cursor.moveToNext()) {				
					// Columns are read by position: _id is 0 and start_date is 1, so platform,
					// proc type, name and message are 2 to 5. Reordering the columns in
					// SQL_CREATE_TBL shifts these indexes.
					int platform = cursor.getInt(2);
					int proctype = cursor.getInt(3);
					String para = cursor.getString(4);
					String message = cursor.getString(5);					

					SyncError se = new SyncError(platform, proctype, para, message);
					lError.add(se);
				}
			}
			catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return lError;
		}

		/**
		 * Delete error details
		 * 同期結果ステータス削除
		 * @param bOld false:全データ削除 / true:最新の同期開始日時以外のデータを削除
		 */
		public synchronized void deleteErrorDetails(boolean bOld){
			// With bOld false every row is removed. With true, only rows whose start date matches
			// the one from CommonUtils are kept.
			try {
				if (!bOld) {
					mSqlDB.execSQL(SQL_DELETE);
				} else {
					String strSQL = String.format(SQL_DELETE_OLD, CommonUtils.getLastNewStartDate(mContext, true));
					mSqlDB.execSQL(strSQL);
				}
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			}
		}

		/**
		 * Close SQL database
		 * SQLデータベースを閉じる
		 */
		public synchronized void close(){
			mSqlDB.close();
			mSqlHelper.close();
		}
	}

	/**
	 * Insert sync result error detail
	 * 同期結果ステータス1レコード登録
	 * @param platform platform 連携先OS種別
	 * @param type type 同期フェーズ
	 * @param startDate startDate 同期開始日時
	 * @param name name 名称（配布ファイル名等）
	 * @param message message エラーメッセージ
	 * @return 成功時:true,失敗時:false
	 */
	public boolean addErrDetail(int platform, int type, String startDate, String name, String message) {
		boolean flg = false;
		
		// Invalid platform or type values return false before the database is opened.
		if (!CommonUtils.checkParams(platform, type)) {
			return false;
		}
		
		// Each call opens its own ErrDetailDatabase and closes it before returning, so no
		// connection is held between calls. The synchronized methods lock only that new instance.
		ErrDetailDatabase eddb = new ErrDetailDatabase(mContext);
		flg = eddb.insertErrorDetail(platform, type, startDate, name, message);
		eddb.close();
		return flg;
	}
	
	/**
	 * Get sync result error detail
	 * 同期結果ステータス詳細取得
	 * @return List<SyncError> 同期結果ステータス
	 */
	public List<SyncError> getErrDetailList() {
		ErrDetailDatabase eddb = new ErrDetailDatabase(mContext);
		List<SyncError> list= eddb.getErrorDetails();
		eddb.close();
		return list;		
	}

	/**
	 * Delete sync result error detail
	 * 同期結果ステータス詳細削除
	 */
	public void clearErrDetail() {
		ErrDetailDatabase eddb = new ErrDetailDatabase(mContext);
		eddb.deleteErrorDetails(false);
		eddb.close();
	}

	/**
	 * Delete old sync result error detail
	 * 同期結果ステータス詳細のうち、最新の同期開始日時以外のもの削除
	 */
	public void clearOldErrDetail() {
		ErrDetailDatabase eddb = new ErrDetailDatabase(mContext);
		eddb.deleteErrorDetails(true);
		eddb.close();
	}
}
