/*
 * Keeps one app-wide login session: user credentials, cookies gathered from responses, and an
 * access token and key. setLoginInfo writes the credentials to a one-row SQLite table with the
 * password encoded, and loadLoginInfo reads them back. Both replace the in-memory credential map
 * and drop every held cookie. Being logged in means only that this map is non-empty; otherwise
 * setCookie ignores headers and getCookie(URL) returns "". Credential and cookie state is guarded
 * by locking mLoginInfo, and clear wipes the table and all held state.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SessionManager {
    private final static String TAG = "SessionManager";

    //ログインデータベース情報
    private final static String LOGIN_DBNAME = "session.db";
    private final static int LOGIN_DBNAME_VERSION = 1;

    /**
     * ログイン設定用データベース情報
     * テーブル情報
     */
    private static final String LOGIN_TBLNAME = "login_tbl";
    /**
     * The password column is a BLOB because it holds the bytes returned by Util.encodeAes, not
     * text.
     */
    private static final String CREATE_LOGIN =
        "CREATE TABLE IF NOT EXISTS " +
        LOGIN_TBLNAME +
        " (userid TEXT, password BLOB, clientcode TEXT, useridtype TEXT);";
    private static final String SELECT_LOGIN = "SELECT * FROM " + LOGIN_TBLNAME + ";";
    private static final String DELETE_LOGIN = "DELETE FROM " + LOGIN_TBLNAME + ";";
    private static final String DROP_LOGIN = "DROP TABLE IF EXISTS " + LOGIN_TBLNAME + ";";

    private static final String USERID = "userid";
    private static final String PASSWORD = "password";
    private static final String CLIENTCODE = "clientcode";
    private static final String USERIDTYPE = "useridtype";
    /**
     * Not a table column: it only keys the service endpoint inside mLoginInfo after loadLoginInfo.
     */
    private static final String END_POINT = "endpoint";

    //クッキー関連
    private static final String COOKIE_SPLITTER = ";";
    private static final String COOKIE_SPLITTER2 = "; ";
    private static final String COOKIE_EXPIRES = "expires";
    private static final String COOKIE_PATH = "path";
    private static final String EQUAL = "=";

    private static SessionManager mInstance = new SessionManager();
    
    /**
     * Parses expires attribute values made of a weekday, day-month-year, time and a literal GMT.
     * Locale.UK fixes the English month and weekday names whatever the device locale is.
     */
    private SimpleDateFormat expiresFormat = new SimpleDateFormat(
            "E, dd-MMM-yyyy k:m:s 'GMT'", Locale.UK);
    private List<Cookie> mCookieList = new LinkedList<Cookie>();
    /**
     * Cookies to drop are gathered here and removed by removeCookies after iteration ends, because
     * removing from mCookieList inside a for-each loop over it would throw
     * ConcurrentModificationException.
     */
    private List<Cookie> mRemoveCookieList = new LinkedList<Cookie>();
    //ログイン情報保持
    private Map<String, String> mLoginInfo = new HashMap<String, String>();
    private String mAccessToken = null;
    private String mAccessKey = null;

    private SessionManager() {
    }

    /**
     * ログイン情報読み込み
     * このメソッドはMyPocketServiceからのみ呼び出すこと
     *
     * @param service
     */
    public void loadLoginInfo(final MyPocketService service) {
        LoginDatabase loginDb = new LoginDatabase(service);
        Map<String, String> info = loginDb.select();
        // The database handle is closed before the row is checked, so an early return below leaves
        // nothing open.
        loginDb.close();

        //DBから必須項目の取得を確認
        if (!info.containsKey(USERID) ||
            !info.containsKey(PASSWORD) ||
            !info.containsKey(CLIENTCODE) ||
            !info.containsKey(USERIDTYPE)) {
            return;
        }

        //ログイン情報のセット
        final MyPocketService.AppConstants c = service.getConst();
        synchronized(mLoginInfo) {
	        mLoginInfo.clear();
	        mLoginInfo.put(USERID, info.get(USERID));
	        mLoginInfo.put(PASSWORD, info.get(PASSWORD));
	        mLoginInfo.put(CLIENTCODE, info.get(CLIENTCODE));
	        mLoginInfo.put(USERIDTYPE, info.get(USERIDTYPE));
	        // The endpoint comes from the service constants rather than the database.
	        mLoginInfo.put(END_POINT, c.END_POINT);
	        // Cookies from an earlier session are discarded whenever credentials are replaced.
	        mCookieList.clear();
        }
        DebugUtil.LOG.d(TAG,"state=[LOGIN] userId=[%s] cookie=[%s]",mLoginInfo.get(USERID),getCookie(mLoginInfo.get(END_POINT)));
    }

    public static SessionManager getInstance() {
        return mInstance;
    }

    //getter

    /**
     * ユーザIDの取得
     * @return
     */
    public String getUserId() {
    	synchronized(mLoginInfo) {
	        if (mLoginInfo.containsKey(USERID)) {
	            return mLoginInfo.get(USERID);
	        } else {
	            return "";
	        }
    	}
    }
    /**
     * パスワードの取得
     * @return
     */    
    public String getPassword() {
    	synchronized(mLoginInfo) {
	        if (mLoginInfo.containsKey(PASSWORD)) {
	            return mLoginInfo.get(PASSWORD);
	        } else {
	            return "";
	        }    	
    	}
    }
    
    /**
     * クライアントコードの取得
     * @return
     */
    public String getClientCode() {
    	synchronized(mLoginInfo) {
	        if (mLoginInfo.containsKey(CLIENTCODE)) {
	            return mLoginInfo.get(CLIENTCODE);
	        } else {
	            return "";
	        }
    	}
    }
    /**
     * ユーザIDの種別（数値に変換できない・未設定の場合は-1）
     * @return
     */
    public int getIdType() {
    	synchronized(mLoginInfo) {
	        int type;
	
	        if (mLoginInfo.containsKey(USERIDTYPE)) {
	            try {
	                // Example: a stored "2" gives 2, while "abc" logs the NumberFormatException
	                // and gives -1, the same result as when no type is held.
	                type = Integer.parseInt(mLoginInfo.get(USERIDTYPE));
	            } catch (NumberFormatException e) {
	                DebugUtil.printStackTrace(e);
	                type = -1;
	            }
	        } else {
	            type = -1;
	        }
	
	        return type;
	    }
    }

    /**
     * セッション情報を全て(DB/保持ログイン情報/保持クッキー/保持アクセストークン・アクセスキー)をクリアする。
     * @param context
     */
    public void clear(Context context) {
        LoginDatabase loginDb = new LoginDatabase(context);

        // The table is emptied first, so a later loadLoginInfo cannot restore this session.
        loginDb.delete();
        loginDb.close();
        synchronized(mLoginInfo) {
	        mLoginInfo.clear();
	        mCookieList.clear();
	        mAccessToken = null;
	        mAccessKey = null;
        }
        // After the clear END_POINT is absent, so getCookie(String) receives null and the log
        // shows an empty cookie.
        DebugUtil.LOG.d(TAG,"state=[LOGOUT] userId=[] cookie=[%s]",getCookie(mLoginInfo.get(END_POINT)));
    }

    /**
     * ログインセッションをDB/インメモリに保持する
     * @param context
     * @param userId
     * @param password
     * @param clientCode
     * @param userIdType
     */
    public void setLoginInfo(Context context,
                             String userId,
                             String password,
                             String clientCode,
                             String userIdType) {
        LoginDatabase loginDb = new LoginDatabase(context);

        // Deleting before inserting keeps the table at one row, which select relies on since it
        // reads only the first row.
        loginDb.delete();
        loginDb.insert(userId, password, clientCode, userIdType);
        loginDb.close();
        synchronized(mLoginInfo) {
	        mLoginInfo.clear();
	        mLoginInfo.put(USERID, userId);
	        mLoginInfo.put(PASSWORD, password);
	        mLoginInfo.put(CLIENTCODE, clientCode);
	        mLoginInfo.put(USERIDTYPE, userIdType);
	        mCookieList.clear();
        }
    }

    /**
     * インメモリにログインセッション情報が保持されているかチェックする
     * @return
     */
    public boolean isLogIn() {
    	synchronized(mLoginInfo) {
	        boolean res = false;
	
	        // No expiry or server check is made.
	        if (!mLoginInfo.isEmpty()) {
	            res = true;
	        }
	        // getUserId and getCookie lock mLoginInfo again, which Java monitors allow because
	        // this thread already holds it.
	        DebugUtil.LOG.d(TAG,"state=[%s] userId=[%s] cookie=[%s]",res ? "LOGIN" : "LOGOUT",getUserId(),getCookie(mLoginInfo.get(END_POINT)));
	
	        return res;
	    }
    }

    /**
     * レスポンスのSet-Cookieヘッダからクッキーを保持する
     * @param url
     * @param cookieHeaderList
     */
    public void setCookie(URL url, List<String> cookieHeaderList) {
        if (!isLogIn() || null == cookieHeaderList) {
            return;
        }
        synchronized(mLoginInfo) {
	        // Stored cookies are matched against the request host plus path, not against the new
	        // cookie's own path attribute.
	        String path = url.getHost() + url.getPath();
	
	        for (String header : cookieHeaderList) {
	            // A header whose first segment lacks '=' makes the Cookie constructor throw
	            // StringIndexOutOfBoundsException, which is not caught here.
	            Cookie c = new Cookie(url.getHost(), url.getPath(), header);
	
	            // Only the first stored cookie with the same name whose path covers the request is
	            // dropped. Example: a stored "sid" at "h/app" is removed when a new "sid" arrives
	            // from "h/app/list", and the new cookie is appended at the end of the list.
	            for (Cookie cs : mCookieList) {
	                if (cs.getName().equals(c.getName()) && cs.comparePath(path)) {
	                    mRemoveCookieList.add(cs);
	                    break;
	                }
	            }
	            removeCookies();
	            mCookieList.add(c);
	            DebugUtil.LOG.d(TAG,"Set-Cookie: %s",header);
	        }
        }
    }

    /**
     * リクエスト用のクッキーヘッダを取得する。
     * @param url
     * @return
     */
    public String getCookie(URL url) {
        // The match key is host plus path with no scheme or port, e.g. host "h" and path
        // "/app/list" give "h/app/list".
        return !isLogIn() ? "" : getCookie(url.getHost() + url.getPath());
    }

    /**
     * パスにマッチするクッキーヘッダを取得する
     * @param path
     * @return
     */
    private String getCookie(String path) {
        // Builds the Cookie request header value and prunes expired cookies as a side effect. A
        // null path, as when no endpoint is held, yields "" without touching the list.
        String cookies;

        if (null == path) {
            cookies = "";
        } else {
            StringBuilder sb = new StringBuilder();
            Calendar now = Calendar.getInstance();
            synchronized(mLoginInfo) {
            for (Cookie c : mCookieList) {
                // 有効期限切れの削除
                if (!c.isExpired(now)) {
                    mRemoveCookieList.add(c);
                } else if (c.comparePath(path)) {
                    // Matching cookies are joined with "; ", e.g. a=1 and b=2 give "a=1; b=2".
                    if (sb.length() > 0) {
                        sb.append(COOKIE_SPLITTER2);
                    }
                    sb.append(c.toStr());
                }
            }
            removeCookies();
            }
            cookies = sb.toString();
        }

        return cookies;
    }

    private void removeCookies() {
        // Callers hold the mLoginInfo lock because both lists are shared. Clearing the removal
        // list afterwards lets the next scan start empty.
        if (mRemoveCookieList.isEmpty()) return;

        for (Cookie rc : mRemoveCookieList) {
            DebugUtil.LOG.d(TAG,"REMOVE cookie:%s", rc.mName);
            mCookieList.remove(rc);
        }
        mRemoveCookieList.clear();
    }

    private class Cookie {
        /**
         * Holds one parsed Set-Cookie header: name, value, a match path of host plus path, and an
         * optional expiry. Attributes other than expires and path are ignored.
         */
        private String mName;
        private String mValue;
        private String mPath;
        private Calendar mExpired = null;

        Cookie(String host, String defaultPath, String cookieHeader) {
            // The first segment is name=value and the rest are attributes. Example: "sid=abc;
            // path=/app" with host "h" gives name "sid", value "abc" and path "h/app".
            String[] values = cookieHeader.split(COOKIE_SPLITTER);
            String nameValue = values[0].trim();
            mName = nameValue.substring(0, nameValue.indexOf(EQUAL));
            mValue = nameValue.substring(nameValue.indexOf(EQUAL) + 1);
            // Without a path attribute, the path of the request that set the cookie is used.
            mPath = host + defaultPath;
            
            //キー、パス、有効期限の取得
            for (int i=1; i<values.length; i++) {
                String value = values[i];
                value = value.trim();
                
                //有効期限の取り扱い　設定なければ未来永劫持ち続ける
                if (value.toLowerCase(Locale.US).indexOf(COOKIE_EXPIRES) != -1) {
                    String exValue = value.substring(value.indexOf(EQUAL) + 1);
                    Date d;
                    try {
                        d = expiresFormat.parse(exValue);
                    } catch (ParseException e) {
                        // An unparsable date becomes the epoch, so the cookie counts as expired
                        // and is dropped on the next getCookie scan.
                        d = new Date(0);    //UTC時間 1970/01/01
                        DebugUtil.printStackTrace(e);
                    }
                    Calendar expired = Calendar.getInstance();
                    // Adds the default time zone's ZONE_OFFSET in milliseconds to the parsed
                    // instant before storing it.
                    expired.setTimeInMillis(d.getTime() + expired.get(Calendar.ZONE_OFFSET));
                    
                    mExpired = expired;
                } else if (value.toLowerCase(Locale.US).indexOf(COOKIE_PATH) != -1) {
                    // The attribute's value replaces the request path and is still prefixed with
                    // the host.
                    String pathValue = value.substring(value.indexOf(EQUAL) + 1);
                    mPath = host + pathValue;
                }
            }
        }

        /**
         * When the stored path has no '/', that is host only, the next character must be '/' or
         * the end: "h" matches "h" and "h/x" but not "hx/y".
         */
        public boolean comparePath(String path) {
            // Matches when the argument starts with the stored host + path, e.g. "h/app"
            // matches "h/app/list".
            return path.startsWith(mPath)
                    && (mPath.indexOf('/') != -1
                        || path.length() == mPath.length()
                        || path.charAt(mPath.length()) == '/');
        }
        
        String toStr() {
            // Renders only name=value for the request header; attributes are not sent back.
            StringBuilder sb = new StringBuilder(
                    mName.length() + mValue.length() + 1);
            
            sb.append(mName);
            sb.append(EQUAL);
            sb.append(mValue);
    
            return sb.toString();
        }
        
        public String getName() {
            return mName;
        }

        // 有効期限内（または期限なし）ならtrue
        boolean isExpired(Calendar now) {
            // An expiry equal to now counts as expired because Calendar.before is strict.
            return mExpired == null ? true : (now.before(mExpired) ? true : false);
        }
    }
    
    /**
     * アクセストークンのセット/取得
     * @param token
     */
    public void setAccessToken(String token) {
        // Token and key are plain fields outside the mLoginInfo lock; clear resets both to null.
        mAccessToken = token;
    }
    public String getAccessToken() {
        return mAccessToken;
    }
    
    /**
     * アクセスキーのセット
     * @param key
     */
    public void setAccessKey(String key) {
        mAccessKey = key;
    }
    public String getAccessKey() {
        return mAccessKey;
    }
    
    /**
     * ログイン情報管理用DB
     * 最後のログイン情報を保持する
     *
     */
    private class LoginDatabase {
        
        /**
         * Each instance opens its own helper and writable database, so every use must end with
         * close, as each caller in this class does.
         */
        private LoginDatabaseHelper mSqlHelper;
        private SQLiteDatabase mSqlDB;
        private String mSecretText;

        LoginDatabase(Context context) {
            mSqlHelper = new LoginDatabaseHelper(context,
                                                LOGIN_DBNAME,
                                                null,
                                                LOGIN_DBNAME_VERSION);
            mSqlDB = mSqlHelper.getWritableDatabase();

            // The same text is passed to Util for insert and select, so changing this class's name
            // or package changes it, and earlier rows are then decoded with different text.
            mSecretText = getClass().getName();
        }

        synchronized boolean insert(String userId,
                                String password,
                                String clientCode,
                                String userIdType) {
            boolean isSuccess = false;

            try {
                // getBytes uses the platform default charset, and select rebuilds the string with
                // the same default. A null result writes nothing and returns false.
                byte[] secret = Util.encodeAes(password.getBytes(), mSecretText);

                if (secret != null) {
                    ContentValues values = new ContentValues();
                    values.put(USERID, userId);
                    values.put(PASSWORD, secret);
                    values.put(CLIENTCODE, clientCode);
                    values.put(USERIDTYPE, userIdType);
                    mSqlDB.insert(LOGIN_TBLNAME, "", values);

                    isSuccess = true;
                }
            } catch (SQLException e) {
                // A failed insert leaves the table empty.
                delete();
                DebugUtil.printStackTrace(e);
            }

            return isSuccess;
        }

        synchronized void delete() {
            try {
                mSqlDB.execSQL(DELETE_LOGIN);
            } catch (SQLException e) {
                DebugUtil.printStackTrace(e);
            }
        }

        synchronized Map<String, String> select() {
            Cursor c = null;

            Map<String, String> info = new HashMap<String, String>();

            try {
                c = mSqlDB.rawQuery(SELECT_LOGIN, null);

                // Only the first row is read. Columns are copied under their own names, which are
                // the USERID, PASSWORD, CLIENTCODE and USERIDTYPE keys that loadLoginInfo checks.
                if (c.moveToNext()) {
                    int columnCount= c.getColumnCount();
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = c.getColumnName(i);
                        if (columnName.equals(PASSWORD)) {
                            byte[] cipher = Util.decodeAes(c.getBlob(i), mSecretText);
                            if (cipher == null) {
                                // An undecodable password empties the map, which loadLoginInfo
                                // treats as no saved login.
                                info.clear();
                                break;
                            } else {
                                info.put(columnName, new String(cipher));
                            }
                        } else {
                            info.put(columnName, c.getString(i));
                        }
                    }
                }
            } catch (Throwable t) {
                // Any error is logged and whatever columns were read so far are returned;
                // loadLoginInfo then rejects an incomplete map.
                DebugUtil.printStackTrace(t);
            } finally {
                if (c != null) {
                    c.close();
                }
            }

            return info;
        }

        synchronized void close() {
            // Closes the database and then the helper; the instance must not be used afterwards.
            mSqlDB.close();
            mSqlHelper.close();
        }

        private class LoginDatabaseHelper extends SQLiteOpenHelper {
            public LoginDatabaseHelper(Context context,
                                        String name,
                                        SQLiteDatabase.CursorFactory factory,
                                        int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                try {
                    db.execSQL(CREATE_LOGIN);
                } catch (SQLException e) {
                    DebugUtil.printStackTrace(e);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db,
                                    int oldVersion,
                                    int newVersion) {
                try {
                    // Raising LOGIN_DBNAME_VERSION drops the table and recreates it empty,
                    // discarding the saved login.
                    db.execSQL(DROP_LOGIN);
                } catch (SQLException e) {
                	DebugUtil.printStackTrace(e);
                }
                onCreate(db);
            }
        }
    }
}
