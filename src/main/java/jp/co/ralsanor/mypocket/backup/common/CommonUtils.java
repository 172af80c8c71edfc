/*
 * Static helpers for the backup and sync feature, mostly reading and writing per-user settings,
 * counters and timestamps in a SharedPreferences file named after the user ID passed to setUserId.
 * Most settings helpers reopen that file by name on each call; getSharedPreferences and the
 * methods built on it reuse one cached instance instead. Sync work runs on a shared pool of four
 * daemon threads through postThread, and progress is reported through broadcasts whose extra keys
 * receivers must match. Per-user counters use two sets of keys: "new" keys grow during a run, and
 * updateNewProcCounts copies them onto the committed keys. Other helpers escape XML text, pull IDs
 * out of URIs, wrap AES with a 16-byte key, and parse Atom error responses into Result objects.
 */
package jp.co.ralsanor.mypocket.backup.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.co.ralsanor.mypocket.backup.service.AtomParser;
import jp.co.ralsanor.mypocket.backup.service.HttpHandler;
import jp.co.ralsanor.mypocket.backup.service.address.AtomAddressBuilder;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 共通ユーティリティクラス.
 * @hide
 */
public class CommonUtils {

	/** キー長. */
	private static final int PASSWORD_KEY_BYTES = 16;
	/** アルゴリズム. */
	static final String PASSWORD_ALGORITHM = "AES";

	/** このクラスのタグ. */
	private static final String TAG = "CommonUtils";

	/** 共通正規表現. */
	private static final String REGEX_COMMON = "[^/]*";

	/** syncgroup_id パラメータの正規表現. */
	private static final String REGEX_SYNCGROUP_ID = "syncgroup_id=";

	/** address_id パラメータの正規表現. */
	private static final String REGEX_ADDRESS_ID = "address_id=";

	/**
	 * Each one-character UNESCAPE value pairs with the ESCAPE entity of the same suffix;
	 * escapeText maps the char forms to entities and unescapeText maps entities back to the string
	 * forms.
	 */
	private static final String UNESCAPE_AMP = "&";
	private static final String UNESCAPE_LT = "<";
	private static final String UNESCAPE_GT = ">";
	private static final String UNESCAPE_QUOT = "\"";
	private static final String UNESCAPE_APOS = "'";
	private static final char UNESCAPE_CHAR_AMP = '&';
	private static final char UNESCAPE_CHAR_LT = '<';
	private static final char UNESCAPE_CHAR_GT = '>';
	private static final char UNESCAPE_CHAR_QUOT = '"';
	private static final char UNESCAPE_CHAR_APOS = '\'';
	private static final String ESCAPE_AMP = "&amp;";
	private static final String ESCAPE_LT = "&lt;";
	private static final String ESCAPE_GT = "&gt;";
	private static final String ESCAPE_QUOT = "&quot;";
	private static final String ESCAPE_APOS = "&apos;";

	/** ユーザーID. */
	private static String mUserId;

	/** 共有設定. */
	private static SharedPreferences mSharedPreferences;

	/** ウインドウマネージャー. */
	private static WindowManager mWindowManager;

	/** スレッド実行用のスレッドプール */
	private static final ExecutorService mExecutor;

	/* staticイニシャライザ */
	static {
		// The pool is built once, when the class loads, so every caller of postThread shares the
		// same four threads.
		ThreadFactory factory = new DaemonThreadFactory();
		mExecutor = Executors.newFixedThreadPool(4, factory);
	}

	/**
	 * ユーザーIDを設定します.
	 * @param userId ユーザーID
	 */
	public static void setUserId(String userId) {
		// Clearing the cache makes the next getSharedPreferences call open the file for the new
		// user instead of returning the previous user's instance.
		mUserId = userId;
		mSharedPreferences = null;
	}

	/**
	 * ユーザーIDを取得します.
	 * @return ユーザーID
	 */
	public static String getUserId() {
		return mUserId;
	}

	/**
	 * 共有設定を取得します.
	 * @param context Context
	 * @param userId ユーザーID
	 * @return 共有設定
	 */
	public static SharedPreferences getSharedPreferences(Context context, String userId) {
		// Only the first call after setUserId opens the file; later calls return that instance
		// whatever userId they pass.
		if (mSharedPreferences == null) {
			mSharedPreferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	/**
	 * WiFi環境で同期のみチェック.
	 * @param prefs 共有設定
	 * @return WiFi環境で同期のみの場合 true
	 */
	public static Boolean getPreferenceSyncWithoutWifi(SharedPreferences prefs) {
		// When the key has never been written, the result is true.
		return prefs.getBoolean("sync_without_wifi", true);
	}

	/**
	 * リアルタイム同期チェック.
	 * @param prefs 共有設定
	 * @return リアルタイム同期の場合 true
	 */
	public static Boolean getPreferenceSyncRealtime(SharedPreferences prefs) {
		return prefs.getBoolean("sync_realtime", false);
	}

	/**
	 * 自動同期を行う時間
	 * @param prefs 共有設定
	 * @return 自動同期を行う時間
	 */
	public static String getPreferenceSyncTiming(SharedPreferences prefs) {
		// The value is kept as a string and defaults to "3"; callers must parse it themselves.
		String value = prefs.getString("sync_timing", "3");
		return value;
	}

	/**
	 * 処理結果のIntentを作成します.
	 * @param result 処理結果
	 * @return 処理結果のIntent
	 */
	public static Intent createResultIntent(Result result) {
		// Receivers must read these exact extra keys, which differ from the "param_result_*" keys
		// used by sendSyncFinishBroadcast.
		Intent data = new Intent();
		data.putExtra("key_result_status", result.getStatus());
		data.putExtra("key_result_nw_status", result.getNetworkStatus());
		data.putExtra("key_result_error_code", result.getErrorCode());
		data.putExtra("key_result_error_msg", result.getErrorMessage());
		data.putExtra("key_result_http_code", result.getHttpStatusCode());
		return data;
	}

	/**
	 * 機内モードチェック.
	 * @param context Context
	 * @return 機内モードがONの場合TRUE
	 */
	public static boolean isAirplaneMode(Context context) {
		// If the setting is missing, the exception is logged, airplaneMode stays 0 and the method
		// reports false.
		boolean isOn = true;
		int airplaneMode = 0;
		try {
			airplaneMode = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON);
		} catch (Settings.SettingNotFoundException e) {
			DebugUtil.printStackTrace(e);
		}
		return airplaneMode == 1 ? isOn : false;
	}

	/**
	 * ヘルプ用ポップアップ.
	 * @param context Context
	 * @param messege メッセージ
	 */
	public static void helpPopup(Context context, String messege) {
		// The toast is shown unless the user's "help" preference has been set to false; a missing
		// key counts as enabled.
		Boolean help = getSharedPreferences(context, getUserId()).getBoolean("help", true);
		if (help) {
			Toast.makeText(context.getApplicationContext(), messege, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * ヒント用ポップアップ.
	 * @param context Context
	 * @param messege メッセージ
	 */
	public static void hintPopup(Context context, String messege) {
		// The application context is used so the toast does not hold on to a short-lived Activity
		// context.
		Toast hint = Toast.makeText(context.getApplicationContext(), messege, Toast.LENGTH_LONG);
		hint.setGravity(Gravity.CENTER, 0, 0);
		hint.show();
	}
	
	/**
	 * ディスプレイ幅取得.
	 * @param context Context
	 * @return ディスプレイ幅
	 */
	public static int getWidth(Context context) {
		// Reports the default display's width in pixels through the WindowManager cached by
		// getWindowManager.
		WindowManager wm = getWindowManager(context);
		Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}
	
	/**
	 * ディスプレイ高さ取得.
	 * @param context Context
	 * @return ディスプレイ高さ
	 */
	public static int getHeight(Context context) {
		WindowManager wm = getWindowManager(context);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}
	
	/**
	 * WindowManager取得.
	 * @param context Context
	 * @return WindowManager
	 */
	private static WindowManager getWindowManager(Context context) {
        // The WindowManager from the first context is cached for the life of the process and is
        // never reset, unlike the preferences cache.
        if (mWindowManager == null) {
        	mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return mWindowManager;
    }

	/**
	 * URL付き文字列.
	 * @param string 文字列
	 * @param URL URL
	 * @return URL付き文字列
	 */
	public static SpannedString urlSpannedString(final CharSequence string, final String URL) {
		// A null string gives null; otherwise one URLSpan covers the whole text, from index 0 to
		// its length, so tapping any part opens the same URL.
		SpannedString spannedString = null;
		if (string == null) {
			spannedString = null;
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append(string);
			builder.setSpan(new URLSpan(URL), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			spannedString = new SpannedString(builder);
		}
		return spannedString;
	}

	/**
	 * URIからsyncgroup_idを取得.
	 * @param uri URI
	 * @return syncgroup_id
	 */
	public static String getSyncGroupIdFromUri(String uri) {
		// Example: for "/a/syncgroup_id=42/b" the pattern matches "syncgroup_id=42" and the result
		// is "42".
		return getIdFromUri(uri, REGEX_SYNCGROUP_ID);
	}

	/**
	 * URIからaddress_idを取得.
	 * @param uri URI
	 * @return address_id
	 */
	public static String getAddressIdFromUri(String uri) {
		return getIdFromUri(uri, REGEX_ADDRESS_ID);
	}

	/**
	 * URIから*_idを取得.
	 * @param uri URI
	 * @param idName *_id の値の前のパラメータ名（正規表現）
	 * @return *_id
	 */
	private static String getIdFromUri(String uri, String idName) {

		try {
			// The parameter name is joined with "[^/]*", so the match runs from the name up to the
			// next slash or the end of the input.
			Pattern pattern = Pattern.compile(idName + REGEX_COMMON);
			Matcher matcher = pattern.matcher(uri);
			if (matcher.find()) {
				String keyValue = matcher.group();
				// Stripping the name's length leaves only the value; a name followed directly by a
				// slash yields "".
				return keyValue.substring(idName.length());
			}

		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		}

		// "" is returned both when the parameter is absent and when matching throws, such as on a
		// null uri, so callers cannot tell the two apart.
		return "";
	}

	/**
	 * テキストエスケープ.
	 * @return テキスト
	 */
	public static String escapeText(String string) {

		// A null input gives "", so the result is never null.
		if (string != null) {
			StringBuilder builder = new StringBuilder();
			int length = string.length();
			for (int index = 0; index < length; index ++) {
				char thisChar = string.charAt(index);
				// Each character is escaped once as it is copied, so an existing "&amp;" becomes
				// "&amp;amp;". Example: "a<b" becomes "a&lt;b".
				switch (thisChar) {
				case UNESCAPE_CHAR_QUOT:
					builder.append(ESCAPE_QUOT);
					break;
				case UNESCAPE_CHAR_APOS:
					builder.append(ESCAPE_APOS);
					break;
				case UNESCAPE_CHAR_AMP:
					builder.append(ESCAPE_AMP);
					break;
				case UNESCAPE_CHAR_GT:
					builder.append(ESCAPE_GT);
					break;
				case UNESCAPE_CHAR_LT:
					builder.append(ESCAPE_LT);
					break;
				default:
					builder.append(thisChar);
					break;
				}
			}
			return builder.toString();
		}
		return "";
	}

	/**
	 * テキストアンエスケープ.
	 * @return テキスト
	 */
	public static String unescapeText(String string) {

		// Null becomes "", and an empty string is returned as it is.
		if (string == null) {
			string = "";
		} else if (string.length() == 0){
			// empty.
		} else {
			// replaceAll treats the first argument as a regex, which works here because the entity
			// strings hold only letters, '&' and ';'. "&amp;" is replaced last so that "&amp;lt;"
			// becomes "&lt;" rather than "<".
			string = string.replaceAll(ESCAPE_LT, UNESCAPE_LT)
					.replaceAll(ESCAPE_GT, UNESCAPE_GT)
					.replaceAll(ESCAPE_QUOT, UNESCAPE_QUOT)
					.replaceAll(ESCAPE_APOS, UNESCAPE_APOS)
					.replaceAll(ESCAPE_AMP, UNESCAPE_AMP);
		}
		return string;
	}

	/**
	 * 処理件数インクリメント.
	 */
	public static void incrementProcCount(Context context, BackupType backupType, int platform, int procType, boolean newProc) {

		// A null key means this combination of type, platform and operation has no counter, so the
		// method does nothing.
		String prefName = checkProcCountKey(backupType, platform, procType, newProc);
		if(prefName!=null){
			String userId = getUserId();
			// The file is opened by user ID here rather than through the cached
			// getSharedPreferences.
			SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);

			// Read, add one and commit is not atomic, so two threads incrementing the same key at
			// once can lose a count. Example: a stored 4 becomes 5.
			int procCount = preferences.getInt(prefName, 0);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(prefName, procCount + 1);
			editor.commit();

			DebugUtil.LOG.d(TAG, "incrementProcCount: (%s) count=[%d]->[%d]", prefName, procCount, procCount+1);
		}
	}

	/**
	 * 処理件数取得.
	 * @param context
	 * @param backupType
	 * @param platform
	 * @param procType
	 * @param newProc
	 * @return
	 */
	public static int getProcCount(Context context, BackupType backupType, int platform, int procType, boolean newProc) {

		int count = 0;
		// Uses the same key selection as incrementProcCount; combinations without a counter return
		// 0.
		String prefName = checkProcCountKey(backupType, platform, procType, newProc);
		if(prefName!=null){
			String userId = getUserId();
			SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
			count =  preferences.getInt(prefName, 0);
			DebugUtil.LOG.d(TAG, "incrementProcCount: (%s) count=[%d]", prefName, count);
		}
		return count;
	}

	/**
	 * 処理件数クリア.
	 * @param context Context
	 * @param backupType BackupType
	 * @param isNewOnly 新しい処理件数のみクリアする場合 true
	 */
	public static void clearProcCounts(Context context, BackupType backupType, boolean isNewOnly) {
		// Types other than ADDRESSBOOK and FILE match neither branch, so nothing is written or
		// committed.
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The address book has eight counters per set, four operations for each of two platforms.
		if (backupType == BackupType.ADDRESSBOOK) {
			if (!isNewOnly) {
				editor.putInt("pref_local_add_count", 0);
				editor.putInt("pref_local_upd_count", 0);
				editor.putInt("pref_local_del_count", 0);
				editor.putInt("pref_local_err_count", 0);
				editor.putInt("pref_server_add_count", 0);
				editor.putInt("pref_server_upd_count", 0);
				editor.putInt("pref_server_del_count", 0);
				editor.putInt("pref_server_err_count", 0);
			}

			// The "new" counters are reset even when isNewOnly is false, so a full clear resets
			// both sets.
			editor.putInt("pref_new_local_add_count", 0);
			editor.putInt("pref_new_local_upd_count", 0);
			editor.putInt("pref_new_local_del_count", 0);
			editor.putInt("pref_new_local_err_count", 0);
			editor.putInt("pref_new_server_add_count", 0);
			editor.putInt("pref_new_server_upd_count", 0);
			editor.putInt("pref_new_server_del_count", 0);
			editor.putInt("pref_new_server_err_count", 0);
			editor.commit();

		} else if (backupType == BackupType.FILE) {
			// File backup keeps only server add and error counters, matching the keys
			// checkProcCountKey can return for FILE.
			if (!isNewOnly) {
				editor.putInt("pref_server_file_add_count", 0);
				editor.putInt("pref_server_file_err_count", 0);
			}
			editor.putInt("pref_new_server_file_add_count", 0);
			editor.putInt("pref_new_server_file_err_count", 0);
			editor.commit();
		}
	}

	/**
	 * 新しい処理件数を更新.
	 * @param context Context
	 * @param backupType BackupType
	 */
	public static void updateNewProcCounts(Context context, BackupType backupType) {
		// Copies the counters gathered during a run onto the committed keys. The new keys keep
		// their values, so call clearProcCounts with isNewOnly true to restart them.
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// A missing new counter is copied as 0 and overwrites the committed value.
		if (backupType == BackupType.ADDRESSBOOK) {
			int procCount = preferences.getInt("pref_new_local_add_count", 0);
			editor.putInt("pref_local_add_count", procCount);
			procCount = preferences.getInt("pref_new_local_upd_count", 0);
			editor.putInt("pref_local_upd_count", procCount);
			procCount = preferences.getInt("pref_new_local_del_count", 0);
			editor.putInt("pref_local_del_count", procCount);
			procCount = preferences.getInt("pref_new_local_err_count", 0);
			editor.putInt("pref_local_err_count", procCount);

			procCount = preferences.getInt("pref_new_server_add_count", 0);
			editor.putInt("pref_server_add_count", procCount);
			procCount = preferences.getInt("pref_new_server_upd_count", 0);
			editor.putInt("pref_server_upd_count", procCount);
			procCount = preferences.getInt("pref_new_server_del_count", 0);
			editor.putInt("pref_server_del_count", procCount);
			procCount = preferences.getInt("pref_new_server_err_count", 0);
			editor.putInt("pref_server_err_count", procCount);

		} else if (backupType == BackupType.FILE) {
			int procCount = preferences.getInt("pref_new_server_file_add_count", 0);
			editor.putInt("pref_server_file_add_count", procCount);
			procCount = preferences.getInt("pref_new_server_file_err_count", 0);
			editor.putInt("pref_server_file_err_count", procCount);
		}
		// Commit runs for every type; for other types the editor is empty and nothing changes.
		editor.commit();
	}

	/**
	 * 最終更新日時を更新.
	 * @param context Context
	 */
	public static long updateLastModified(Context context) {
		// The current time in epoch milliseconds is both stored and returned, so the caller and
		// the file hold the same value.
		Calendar calendar = Calendar.getInstance();
		long date = calendar.getTimeInMillis();

		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("pref_last_modified", date);
		editor.commit();

		return date;
	}

	/**
	 * 最終更新日時を取得.
	 * @param context Context
	 * @return 最終更新日時
	 */
	public static long getLastModified(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		// -1 means never set or cleared by clearLastModified.
		return preferences.getLong("pref_last_modified" , -1);
	}
	
	/**
	 * 最終更新日時をクリアします.
	 * @param context
	 */
	public static void clearLastModified(Context context) {

		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pref_last_modified");
		editor.commit();
	}

	/**
	 * 最終バックアップ開始日時を更新.
	 * @param context Context
	 */
	public static long updateLastStartDate(Context context) {
		Calendar calendar = Calendar.getInstance();
		long date = calendar.getTimeInMillis();

		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("pref_last_start_date", date);
		editor.commit();

		return date;
	}

	/**
	 * 新しい最終バックアップ開始日時を更新.
	 * @param context Context
	 */
	public static long updateNewLastStartDate(Context context, boolean isNewSync) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		long date;
		// True stamps the current time under the new key. False promotes the stored new date onto
		// the committed key and returns it, or -1 if none was stored.
		if (isNewSync) {
			Calendar calendar = Calendar.getInstance();
			date = calendar.getTimeInMillis();
			editor.putLong("pref_new_last_start_date", date);
		} else {
			date = preferences.getLong("pref_new_last_start_date", -1);
			editor.putLong("pref_last_start_date", date);
		}
		editor.commit();

		return date;
	}

	/**
	 * バックアップ時の開始日時を取得する。
	 * @param context Context
	 * @return 開始日時
	 */
	public static long getLastNewStartDate(Context context, boolean isNewSync) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		if (isNewSync) {
			// The flag chooses between the in-progress key and the committed key; both default to
			// -1.
			return preferences.getLong("pref_new_last_start_date", -1);
		} else {
			return preferences.getLong("pref_last_start_date", -1);
		}
	}
	
	/**
	 * バックアップ時の開始日時をクリアします.
	 * @param context Context
	 */
	public static void clearLastNewStartDate(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Only the committed start date is removed; "pref_new_last_start_date" is left in place.
		editor.remove("pref_last_start_date");
		editor.commit();
	}

	/**
	 * 最終バックアップの結果を設定.
	 * @param context Context
	 * @param lastResult 最終バックアップの結果
	 */
	public static void setLastResult(Context context, boolean lastResult) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_last_result", lastResult);
		editor.commit();
	}

	/**
	 * 最終バックアップの結果を取得する。
	 * @param context Context
	 * @return 最終バックアップの結果
	 */
	public static boolean getLastResult(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("pref_last_result", false);
	}

	/**
	 * 同期処理中を設定.
	 * @param context Context
	 * @param isSyncExecuting 同期処理中
	 */
	public static void setSyncExecuting(Context context, boolean isSyncExecuting) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("pref_sync_executing", isSyncExecuting);
		editor.commit();
	}

	/**
	 * 同期処理中を取得する。
	 * @param context Context
	 * @return 同期処理中
	 */
	public static boolean getSyncExecuting(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("pref_sync_executing", false);
	}

	/**
	 * 同期処理を設定する。
	 * @param context Context
	 * @param backupType 同期種別
	 */
	public static void setSyncProcess(Context context, BackupType backupType) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The enum's ordinal is stored, so reordering or inserting BackupType constants changes
		// what stored values mean.
		editor.putInt("pref_sync_process", backupType.ordinal());
		editor.commit();
	}

	/**
	 * 同期処理を取得.
	 * @param context Context
	 * @return 同期処理
	 */
	public static BackupType getSyncProcess(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		int ordinal = preferences.getInt("pref_sync_process", 0);
		// A missing key reads as 0, which maps to the first BackupType constant; an ordinal
		// outside the current values() range throws ArrayIndexOutOfBoundsException.
		return BackupType.values()[ordinal];
	}

	/**
	 * 最終バックアップの結果をクリア.
	 * @param context Context
	 */
	public static void clearLastResult(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove("pref_last_result");
		editor.commit();
	}

	/**
	 * ギャラリーバックアップフォルダ名を設定。
	 * @param context Context
	 * @param syncGroupId フォルダ名
	 */
	public static void setDefaultGalleryBackupFolder(Context context, String syncGroupId) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_default_gallery_backup_folder", syncGroupId);
		editor.commit();
	}

	/**
	 * ギャラリーバックアップフォルダ名を取得。
	 * @param context Context
	 * @return フォルダ名
	 */
	public static String getDefaultGalleryBackupFolder(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		// Returns null until a folder has been set for this user.
		String syncGroupId = preferences.getString("pref_default_gallery_backup_folder", null);
		return syncGroupId;
	}
	/**
	 * ファイルバックアップフォルダ名を設定。
	 * @param context Context
	 * @param syncGroupId フォルダ名
	 */
	public static void setDefaultFileBackupFolder(Context context, String syncGroupId) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pref_default_file_backup_folder", syncGroupId);
		editor.commit();
	}

	/**
	 * ファイルバックアップフォルダ名を取得。
	 * @param context Context
	 * @return フォルダ名
	 */
	public static String getDefaultFileBackupFolder(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		String syncGroupId = preferences.getString("pref_default_file_backup_folder", null);
		return syncGroupId;
	}
	
	/**
	 * バックアップフォルダ選択モード取得
	 */
	public static Boolean getBackupUploadFolderSelect(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		return preferences.getBoolean("backup_upload_folder_select", false);
	}

	/**
	 * ラベル自動付与チェック
	 */
	public static Boolean getPreferenceAutoLabel(Context context) {
		String userId = getUserId();
		SharedPreferences preferences = context.getSharedPreferences(userId, Context.MODE_PRIVATE);
		// Automatic labelling is on unless the user has turned it off.
		return preferences.getBoolean("auto_label", true);
	}

	/**
	 * パラメータチェック.
	 * @param platform プラットフォーム : 16385 (ローカル), 16386 (サーバー)
	 * @param procType 処理種別 : 16387 (追加), 16388 (更新), 16389 (削除), 16391
	 * @return true : 正常, false : 異常
	 */
	public static boolean checkParams(int platform, int procType) {
		// Valid only if platform is one of the two platform constants and procType is add, update,
		// delete or PROC_OTHER; PROC_ERROR is not accepted here, although checkProcCountKey
		// accepts it.
		if ((platform != CommonConstants.PLATFORM_DEVICE && platform != CommonConstants.PLATFORM_MYPOCKET)
				|| (procType != CommonConstants.PROC_ADD
						&& procType != CommonConstants.PROC_UPDATE
						&& procType != CommonConstants.PROC_DELETE
						&& procType != CommonConstants.PROC_OTHER)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 処理件数のキーを判定.
	 * @param backupType バックアップ種別: {@link BackupType#ADDRESSBOOK}, {@link BackupType#FILE}
	 * @param platform プラットフォーム : 16385 (ローカル), 16386 (サーバー)
	 * @param procType 処理種別 : 16387 (追加), 16388 (更新), 16389 (削除), 16390 (エラー)
	 * @param newProc 新しい処理か？ : true : 新しい, false : 最終反映済み
	 * @return 処理件数のキー
	 */
	private static String checkProcCountKey(BackupType backupType, int platform,  int procType, boolean newProc) {
		String prefName = null;
		DebugUtil.LOG.d(TAG,"checkProcCountKey: start - platform=%d procType=%d newProc=%s",platform ,procType, String.valueOf(newProc));

		// ADDRESSBOOK has a counter for each pairing of the two platforms with add, update, delete
		// and error; any other platform or operation leaves prefName null.
		if(backupType==BackupType.ADDRESSBOOK){
			if (platform == CommonConstants.PLATFORM_DEVICE) {
				if (procType == CommonConstants.PROC_ADD) {
					if(newProc) prefName = "pref_new_local_add_count";
					else        prefName = "pref_local_add_count";
				} else if (procType == CommonConstants.PROC_UPDATE) {
					if(newProc) prefName = "pref_new_local_upd_count";
					else        prefName = "pref_local_upd_count";
				} else if (procType == CommonConstants.PROC_DELETE) {
					if(newProc) prefName = "pref_new_local_del_count";
					else        prefName = "pref_local_del_count";
				} else if (procType == CommonConstants.PROC_ERROR) {
					if(newProc) prefName = "pref_new_local_err_count";
					else        prefName = "pref_local_err_count";
				}
			} else if (platform == CommonConstants.PLATFORM_MYPOCKET) {
				if (procType == CommonConstants.PROC_ADD) {
					if(newProc) prefName = "pref_new_server_add_count";
					else        prefName = "pref_server_add_count";
				} else if (procType == CommonConstants.PROC_UPDATE) {
					if(newProc) prefName = "pref_new_server_upd_count";
					else        prefName = "pref_server_upd_count";
				} else if (procType == CommonConstants.PROC_DELETE) {
					if(newProc) prefName = "pref_new_server_del_count";
					else        prefName = "pref_server_del_count";
				} else if (procType == CommonConstants.PROC_ERROR) {
					if(newProc) prefName = "pref_new_server_err_count";
					else        prefName = "pref_server_err_count";
				}
			}
		}else if(backupType==BackupType.FILE){
			// FILE counts only server-side adds and errors; for example FILE with PROC_UPDATE
			// returns null, and the caller skips the update.
			if (platform == CommonConstants.PLATFORM_MYPOCKET) {

				if (procType == CommonConstants.PROC_ADD) {
					if (newProc)
						prefName = "pref_new_server_file_add_count";
					else
						prefName = "pref_server_file_add_count";
				}
				else if (procType == CommonConstants.PROC_ERROR) {
					if (newProc)
						prefName = "pref_new_server_file_err_count";
					else
						prefName = "pref_server_file_err_count";
				}
			}
		}else{
			// Any other backupType, including null, throws an Error instead of returning null, so
			// callers must pass one of the two supported types.
			throw new Error();
		}
		
		DebugUtil.LOG.d(TAG,"checkProcCountKey: finish - prefName=%s" ,prefName);
		// Null here means there is no counter for this combination, not a failure.
		return prefName;
	}


	/**
	 * バイト配列をキーに基づき暗号化.
	 * @param text テキスト
	 * @param key キー
	 * @return 暗号化バイト配列、引数が不正の場合はnull
	 */
	public static byte[] encodeAes(byte[] text, String key) {

		byte[] output = null;

		// A null text or key skips encryption and returns null, the same result as when a cipher
		// exception is caught.
		if (text != null && key != null) {

			try {
				// getBytes uses the platform's default charset, so the derived key depends on it
				// for non-ASCII keys.
				byte[] keyBytes = key.getBytes();
				// The key is cut or padded to 16 bytes, which gives AES-128; keys sharing their
				// first 16 bytes produce the same cipher key.
				byte[] newKeyBytes = makeKeyBytes(PASSWORD_KEY_BYTES, keyBytes);

				// Uses the bare "AES" transformation, so mode and padding are the provider's
				// defaults; decodeAes must resolve to the same ones to read the data back.
				Cipher cipher = Cipher.getInstance(PASSWORD_ALGORITHM);

				SecretKeySpec keySpec = new SecretKeySpec(newKeyBytes, PASSWORD_ALGORITHM);
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				// Returns ciphertext only; no IV or other data is added, so decodeAes needs only
				// the bytes and the same key string.
				output = cipher.doFinal(text);

			} catch (InvalidKeyException e) {
				DebugUtil.printStackTrace(e);
			} catch (NoSuchAlgorithmException e) {
				DebugUtil.printStackTrace(e);
			} catch (NoSuchPaddingException e) {
				DebugUtil.printStackTrace(e);
			} catch (IllegalBlockSizeException e) {
				DebugUtil.printStackTrace(e);
			} catch (BadPaddingException e) {
				DebugUtil.printStackTrace(e);
			}
		}

		return output;
	}

	/**
	 * バイト配列をキーに基づき復号.
	 * @param encode 暗号化バイト配列
	 * @param key キー
	 * @return 復号バイト配列、引数が不正の場合はnull
	 */
	public static byte[] decodeAes(byte[] encode, String key) {

		byte[] output = null;

		// Mirrors encodeAes, with the same key derivation and transformation. It returns null on
		// null input or when decryption fails, for example BadPaddingException from a wrong key.
		if (encode != null && key != null) {

			try {
				byte[] keyBytes = key.getBytes();
				byte[] newKeyBytes = makeKeyBytes(PASSWORD_KEY_BYTES, keyBytes);

				Cipher cipher = Cipher.getInstance(PASSWORD_ALGORITHM);

				SecretKeySpec keySpec = new SecretKeySpec(newKeyBytes, PASSWORD_ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				// A wrong key most often shows up here as BadPaddingException, which is logged,
				// leaving output null.
				output = cipher.doFinal(encode);

			} catch (InvalidKeyException e) {
				DebugUtil.printStackTrace(e);
			} catch (NoSuchAlgorithmException e) {
				DebugUtil.printStackTrace(e);
			} catch (NoSuchPaddingException e) {
				DebugUtil.printStackTrace(e);
			} catch (IllegalBlockSizeException e) {
				DebugUtil.printStackTrace(e);
			} catch (BadPaddingException e) {
				DebugUtil.printStackTrace(e);
			}
		}

		return output;
	}

	/**
	 * キーの作成.
	 * @param byteNum バイト数
	 * @param key キー
	 * @return キー
	 */
	private static byte[] makeKeyBytes(int byteNum, byte[] key) {

		// A new Java byte array starts zero-filled, and the loop writes zeros past the key's end
		// as well. Example: key "abc" with byteNum 16 gives the three key bytes followed by
		// thirteen zero bytes.
		byte[] newKeyBytes = new byte[byteNum];

		for (int index = 0; index < newKeyBytes.length; index ++) {
            // Bytes beyond byteNum are never read, so longer keys are truncated.
            if (index < key.length) newKeyBytes[index] = key[index];
            else                    newKeyBytes[index] = 0;
        }

		return newKeyBytes;
	}

	/**
	 * リクエスト不正のエラーハンドリング.
	 * @param process ハンドラープロセス
	 * @return 不正リクエストの処理結果
	 */
	public static Result handleBadRequestProcess(HttpHandler process) {

		Result result = null;

		// With no handler or no response body, a default Result is returned, so callers always get
		// a non-null value.
		if (process == null) {
			result = new Result();
		} else {
			byte[] data = process.getResponseData();
			if (data == null) {
				result = new Result();
			} else {
				// The body is parsed as an Atom error document, and the Result comes from what
				// AtomParser extracts.
				AtomParser parser = new AtomParser(AtomAddressBuilder.TYPE_ATOM_ERR, data);
				parser.parse();
				result = parser.getResult();
			}
		}

		return result;
	}

	/**
	 * 処理結果のエラーハンドリング.
	 * @param process ハンドラープロセス
	 * @param certType 鍵レスポンス
	 * @return 処理結果
	 */
	public static Result handleResultParseProcess(HttpHandler process, int certType) {
		// A null handler gives a default Result; otherwise the response body is parsed with the
		// given type and no prior Result.
		return process == null ? new Result()
				: handleResultParseProcess(process.getResponseData(), certType, null);
	}

	/**
	 * 処理結果のエラーハンドリング.
	 * @param data バイトデータ
	 * @param certType 鍵レスポンス
	 * @return 処理結果
	 */
	public static Result handleResultParseProcess(byte[] data, int certType, Result response) {
		Result result = null;

		if (data == null) {
			result = new Result();
		} else {
			// The optional response Result is handed to AtomParser, and a null data array skips
			// parsing entirely.
			AtomParser parser = new AtomParser(certType, data, response);
			parser.parse();
			result = parser.getResult();
		}

		return result;
	}

	/**
	 * スレッド実行を投げる
	 * @param runnable 実行するオブジェクト
	 * @return 実行状態
	 */
	public static Future<?> postThread(Runnable runnable) {
		// Tasks beyond the four running threads wait in the pool's queue. The returned Future can
		// be used to cancel a task or wait for it.
		return mExecutor != null ? mExecutor.submit(runnable) : null;
	}

	/**
	 * 同期開始ブロードキャストを送出.
	 * @param context Context
	 */
	public static void sendSyncStartBroadcast(Context context) {

		Intent intent = new Intent();
		intent.setAction(CommonConstants.BC_SYNC_START);
		context.sendBroadcast(intent);
	}

	/**
	 * 同期完了ブロードキャストを送出.
	 * @param context Context
	 */
	public static void sendSyncFinishBroadcast(Context context, int status, int nwStatus, String errorCode, String errorMsg, int httpCode) {

		DebugUtil.LOG.d(TAG,"sendSyncFinishBroadcast: finish (%d, %d, %s, %s, %d)" ,status ,nwStatus, errorCode, errorMsg, httpCode);

		Intent intent = new Intent();
		intent.setAction(CommonConstants.BC_SYNC_FINISH);
		// The five result extras use "param_result_*" keys, while createResultIntent uses
		// "key_result_*"; receivers must read the keys of whichever sender they handle.
		intent.putExtra("param_update_layout", true);
		intent.putExtra("param_result_status", status);
		intent.putExtra("param_result_nw_status", nwStatus);
		intent.putExtra("param_result_error_code", errorCode);
		intent.putExtra("param_result_error_msg", errorMsg);
		intent.putExtra("param_result_http_code", httpCode);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 同期完了ブロードキャストを送出.
	 * @param context Context
	 */
	public static void sendSyncFinishBroadcast(Context context) {

		DebugUtil.LOG.d(TAG,"sendSyncFinishBroadcast: finish ()");

		Intent intent = new Intent();
		intent.setAction(CommonConstants.BC_SYNC_FINISH);
		// This form sends only the layout flag, so receivers reading the result extras get the
		// defaults they supply.
		intent.putExtra("param_update_layout", true);
		context.sendBroadcast(intent);
	}

	/**
	 * 同期進捗ブロードキャストを送出.
	 * @param context Context
	 * @param phase
	 * @param current_num
	 * @param all_num
	 */
	public static void sendSyncProgressBroadcast(Context context, int phase, int current_num, int all_num) {

		// Receivers get the phase together with the current and total counts, and can compute
		// progress from the last two.
		Intent intent = new Intent();
		intent.setAction(CommonConstants.BC_SYNC_PROGRESS);
		intent.putExtra("param_phase", phase);
		intent.putExtra("param_current_num", current_num);
		intent.putExtra("param_all_num", all_num);
		context.sendBroadcast(intent);
	}

	/**
	 * 日時文字列生成.
	 * @param format 日時フォーマット
	 * @param cal 日時
	 * @return 日時文字列
	 */
	public static String createDateString(String format, Calendar cal) {
		// The format receives five values in this order: year, month, day, hour (24-hour) and
		// minute. One is added to the month because Calendar counts months from 0, so January
		// prints as 1.
		return String.format(format, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)
				);
	}

	/**
	 * Get backup time
	 * 
	 * @param context
	 * @return time
	 */
	public static String getBackupTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences(getUserId(), Context.MODE_PRIVATE);
		// Falls back to the default string resource when no backup time has been stored.
		return pref.getString("backup_time", context.getString(R.string.addressbook_backup_time_default));
	}

	/**
	 * Set backup time
	 * 
	 * @param context
	 * @param time
	 */
	public static void setBackupTime(Context context, String time) {
		SharedPreferences pref = context.getSharedPreferences(getUserId(), Context.MODE_PRIVATE);
		pref.edit().putString("backup_time", time).commit();
	}

	/** 同期アドレスの選択状態を設定します */
	public static void setPreferenceSettingAddress(Context context, boolean isCheck) {
		// Unlike most setters here, this goes through the cached getSharedPreferences instance, so
		// it writes to the file of the user active when the cache was filled.
		SharedPreferences prefs = getSharedPreferences(context, getUserId());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("backup_setting_address", isCheck);
		editor.commit();
	}

	/** スレッドのファクトリクラス */
	private static class DaemonThreadFactory implements ThreadFactory {
		/**
		 * Threads are created by the default factory and then renamed and marked as daemons.
		 */
		private ThreadFactory baseFactory = Executors.defaultThreadFactory();
		@Override
		public Thread newThread(Runnable r) {
			Thread t = baseFactory.newThread(r);
			// Names look like "CommonUtils" followed by the thread ID. Daemon threads do not keep
			// the process alive, so a queued task can be dropped at exit.
			t.setName(TAG + t.getId());
			t.setDaemon(true);
			return t;
		}
	}
}
