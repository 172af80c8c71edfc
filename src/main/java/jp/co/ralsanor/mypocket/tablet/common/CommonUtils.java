/*
 * Static helpers shared by the tablet app's screens: typed reads and writes of SharedPreferences
 * keys with fixed defaults, screen navigation and printing through Intents, and a central error
 * handler that turns a Result into a dialog, toast or screen change. It also decodes and crops
 * bitmaps, formats coordinates and durations, looks up shot dates and reverse-geocodes positions.
 * User identity and the per-user SharedPreferences come from the backup package's CommonUtils, and
 * helpPopup reads its "help" flag from that store. Two static fields hold shared state: every
 * errorHandle call overwrites mContext, which its dialog callbacks read later, and mWindowManager
 * is cached from the first Context passed to getWidth or getHeight. The two file-decoding helpers
 * first decode only the bounds, then do a sampled decode, and hand the result to cropBitmap or
 * createScaledBitmap.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.URLSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.home.Login;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.home.ServiceInfo;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoManager;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.settings.SettingsMain;
import jp.co.ralsanor.mypocket.tablet.upload.PrintViewActivity;
import jp.co.ralsanor.mypocket.tablet.upload.TerminalMain;

/**
 * 共通関数群を提供するクラス
 *
 */
public class CommonUtils {

	/** HttpステータスコードのBad Request (ログイン時only) */
	private static final int HTTP_BAD_REQUEST_CODE = 400;

	/** Context */
	private static Context mContext;
	
	/**
	 * 
	 * ユーザIDセッター
	 * 
	 * @param userId
	 */
	public static void setUserId (String userId) {
		// The user ID is held only by the backup package's CommonUtils, so getUserId returns
		// whatever was last set there.
		jp.co.ralsanor.mypocket.backup.common.CommonUtils.setUserId(userId);
	}
	
	/**
	 * 
	 * ユーザIDゲッター
	 * 
	 * @return
	 */
	public static String getUserId () {
		return jp.co.ralsanor.mypocket.backup.common.CommonUtils.getUserId();
	}

	/**
	 *
	 * FavoriteのタグIDを取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceFavoriteTagId(SharedPreferences sp) {
		// Each string getter below reads one fixed key and returns the empty string when that key
		// was never written, so callers test for "" rather than null.
		return sp.getString("tag_favorite_id", "");
	}

	/**
	 *
	 * タグ名を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceTagName(SharedPreferences sp) {
		return sp.getString("tag_name", "");
	}

	/**
	 *
	 * 開始日時を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceStartDate(SharedPreferences sp) {
		return sp.getString("tag_start_date", "");
	}

	/**
	 *
	 * 終了日時を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceEndDate(SharedPreferences sp) {
		return sp.getString("tag_end_date", "");
	}

	/**
	 *
	 * 開始時間を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceStartTime(SharedPreferences sp) {
		return sp.getString("tag_start_time", "");
	}

	/**
	 *
	 * 終了時間を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static String getPreferenceEndTime(SharedPreferences sp) {
		return sp.getString("tag_end_time", "");
	}
	
	/**
	 * 
	 * 初期設定を取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static String getPreferenceDefault(SharedPreferences sp) {
		return sp.getString("tag_default", "");
	}
	
	/**
	 * 
	 * 選択されたタグIDを取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static String getPreferenceTagId(SharedPreferences sp) {
		return sp.getString("tag_id", "");
	}

	/**
	 * 
	 * キャッシュ種別を取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static String getPreferenceCacheExpired(SharedPreferences sp) {
		return sp.getString("cache_expired", "");
	}
	
	/**
	 * 
	 * WiFi接続時のアップロード設定を取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static Boolean getPreferenceUploadWifi(SharedPreferences sp) {
		// Unlike the string getters, a missing key yields true here, while auto_upload_confirm
		// below defaults to false.
		return sp.getBoolean("upload_wifi", true);
	}
	
	/**
	 * 
	 * リサイズなしの場合のアップロード設定を取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static Boolean getPreferenceUploadLocal(SharedPreferences sp) {
		// Local は、常にtrueを返す
		return true;
	}
	
	/**
	 * 
	 * 自動アップロード時の確認画面表示設定を取得する
	 * 
	 * @param sp
	 * @return
	 */
	public static Boolean getPreferenceAutoUploadConfirm(SharedPreferences sp) {
		return sp.getBoolean("auto_upload_confirm", false);
	}
	
	/**
	 *
	 * ズームレベルを取得する
	 *
	 * @param sp
	 * @return
	 */
	public static float getPreferenceZoomLevel(SharedPreferences sp) {
		// A missing key yields -1f; setPreferenceZoomLevel writes the same key.
		return sp.getFloat("zoom_level", -1f);
	}

	/**
	 *
	 * ズームレベルを設定する
	 *
	 * @param sp
	 * @param zoomLevel
	 */
	public static void setPreferenceZoomLevel(SharedPreferences sp, float zoomLevel) {
		// commit() writes synchronously on the calling thread, and its boolean result is ignored.
		sp.edit().putFloat("zoom_level", zoomLevel).commit();
	}

	/**
	 *
	 * 表示している位置（緯度経度）を取得する
	 *
	 * @param sp
	 * @return
	 */
	public static LatLng getPreferenceLocation(SharedPreferences sp) {
		// setPreferenceLocation stores both coordinates as strings, so they are parsed back here.
		double lat, lng;
		try {
			// A missing key reads as "", which Double.parseDouble rejects with
			// NumberFormatException; that case and any other unparsable text return null instead
			// of a LatLng.
			lat = Double.parseDouble(sp.getString("location_lat", ""));
			lng = Double.parseDouble(sp.getString("location_lng", ""));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		return new LatLng(lat, lng);
	}

	/**
	 *
	 * 表示している位置（緯度経度）を設定する
	 *
	 * @param sp
	 * @param latlng 緯度経度
	 */
	public static void setPreferenceLocation(SharedPreferences sp, LatLng latlng) {
		// A null LatLng leaves the stored location untouched rather than clearing it.
		if (latlng != null) {
			final SharedPreferences.Editor editor = sp.edit();
			// Double.toString keeps full precision, so the value round-trips exactly through
			// parseDouble in getPreferenceLocation; both keys share one editor and are committed
			// together.
			editor.putString("location_lat", Double.toString(latlng.latitude));
			editor.putString("location_lng", Double.toString(latlng.longitude));
			editor.commit();
		}
	}

	public static SharedPreferences getSharedPreferences(Context context, String user) {
		// Delegates to the backup package's CommonUtils; helpPopup uses this to reach the store
		// named by getUserId().
		return jp.co.ralsanor.mypocket.backup.common.CommonUtils.getSharedPreferences(context, user);
	}

	/**
	 *
	 * SharedPreferencesからホーム画面のレイアウトを取得する。
	 *
	 * @param sp SharedPreferences, setting xml
	 * @return レイアウトコード
	 */
	public static int getHomeLayout (SharedPreferences sp) {
		int result = 0;

		// A null SharedPreferences and a stored value that is not an integer, for example "abc",
		// both yield layout code 0, the same as the stored default "0".
		if (sp == null) {
			return result;
		}

		String temp = sp.getString("home_screen_layout", "0");
		try {
			result = Integer.parseInt(temp);
		} catch (Throwable e) {
		}

		return result;
	}

	/**
	 *
	 * FavoriteのタグIDを設定する
	 *
	 * @param sp
	 * @param id
	 */
	public static void setPreferenceFavoriteTagId(SharedPreferences sp, String id) {
		sp.edit().putString("tag_favorite_id", id).commit();
	}

	/** ソーシャルボタンを登録 */
	public static void setRegisterShareSite(SharedPreferences sp, boolean value) {
		MyPocketUtils.setRegisterShareSite(sp, value);
	}
	
	/** ソーシャルボタン登録状況をリストア
	 * @param sp SharedPrefereces
	 * @param def デフォルト値
	 * @return true or false 
	 */
	public static boolean getRegisterShareSite(SharedPreferences sp, boolean def) {
		return MyPocketUtils.getRegisterShareSite(sp, def);
	}
	
	/**
	 * クラウド、端末のメニュー共通処理
	 * 
	 * @param context
	 * @param item MenuItem
	 */
	public static void commonMenu(Context context, MenuItem item) {
		Intent intent = new Intent();
		// Only the three menu IDs below start an activity; any other item falls through the switch
		// and the Intent is discarded. Cloud and terminal add FLAG_ACTIVITY_CLEAR_TOP, so
		// activities above an existing instance in the task are finished, while settings is
		// stacked on top.
		switch (item.getItemId()) {
			case R.id.menu_common_cloud:
				intent.setClass(context, Home.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				break;
			case R.id.menu_common_terminal:
				intent.setClass(context, TerminalMain.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				break;
			case R.id.menu_common_settings:
				intent.setClass(context, SettingsMain.class);
				context.startActivity(intent);
				break;
		}
	}
	
	/**
	 * 
	 * ホーム画面へ遷移
	 * 
	 * @param context コンテキスト
	 */
	public static void goHome(Context context) {
		Intent intent = new Intent(context, Home.class);
		// setFlags replaces all flags, so CLEAR_TOP is the only one set and activities above an
		// existing Home in the task are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	/**
	 * 
	 * 印刷を実施する
	 * 
	 * @param context コンテキスト
	 * @param pm Mypocketから取得した写真管理クラス
	 * @param entry リストから取得したオブジェクト
	 * @param drowable Mypocketから写真ファイルリストを経由して取得したオブジェクト
	 * @return 写真印刷処理に正しく遷移した場合はtrue, 何らかのエラーが発生した場合はfalseを返す
	 */
	public static boolean goPrint(Context context, 
			PhotoManager pm, EntryList.Entry entry, BitmapDrawable drowable) {
		
		// All four arguments must be non-null; a null returns false before any file is written or
		// screen opened.
		if (context == null) {
			return false;
		}
    	if (pm == null) {
    		return false;
    	}
		if (entry == null) {
			return false;
		}
		if (drowable == null) {
			return false;
		}
    	
		// 印刷画像をテンポラリフォルダにセットする。
		final String fileName = MyPocketUtils.getTempPrintFolderPath()
				+ Long.toString((new Date()).getTime()) + ".jpg";

		// The name is the temporary print folder path followed by the current epoch milliseconds
		// and ".jpg", so each call normally writes a new file.
		File file = new File(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// JPEG quality 100 is the top of the 0–100 range.
		drowable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);

		// 印刷用画像の撮影日時を設定する。
		PhotoInfo photoInfo;
		try {
			// A NullPointerException from the photo lookup ends the method with false before the
			// print screen opens.
			photoInfo = pm.getPhotoInfo(entry.getFileId());
		} catch (NullPointerException e) {
			return false;
		}
		// The file's modification time is set to the shot date; without a shot date it keeps the
		// time it was written.
		Date shotDate = photoInfo.getShotDate();
		if (shotDate != null) {
			file.setLastModified(shotDate.getTime());
		}

		// 印刷画面へ遷移
		final Intent intent = new Intent(context, PrintViewActivity.class);
		// 1枚印刷 or １ページ印刷
		intent.putExtra("Sheets", PsValue.PRINT_IMAGE_SINGLE);

		// ファイル名
		intent.putExtra("file_name", entry.getFileName());
		// Unlike the other two overloads, this one also passes the entry's file name as the
		// file_name extra.
		context.startActivity(intent);

		return true;
	}

	/**
	 * 
	 * 印刷を実施する
	 * 
	 * @param context コンテキスト
	 * @param pm Mypocketから取得した写真管理クラス
	 * @param photoId Mypocketから取得した写真ID
	 * @param drowable Mypocketから写真ファイルリストを経由して取得したオブジェクト
	 * @return 写真印刷処理に正しく遷移した場合はtrue, 何らかのエラーが発生した場合はfalseを返す
	 */
	public static boolean goPrint(
			Context context, 
			PhotoManager pm, 
			String photoId, 
			BitmapDrawable drowable) {
		
		// Unlike the Entry overload, the ID is not null-checked here and goes straight to
		// pm.getPhotoInfo.
		if (context == null) {
			return false;
		}
		if (pm == null) {
			return false;
		}
		if (drowable == null) {
			return false;
		}
		
		// 印刷画像をテンポラリフォルダにセットする。
		final String fileName = MyPocketUtils.getTempPrintFolderPath()
				+ Long.toString((new Date()).getTime()) + ".jpg";

		File file = new File(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		drowable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);

		// 印刷用画像の撮影日時を設定する。
		PhotoInfo photoInfo;
		try {
			photoInfo = pm.getPhotoInfo(photoId);
		} catch (NullPointerException e) {
			return false;
		}
		Date shotDate = photoInfo.getShotDate();
		if (shotDate != null) {
			file.setLastModified(shotDate.getTime());
		}

		// 印刷画面へ遷移
		final Intent intent = new Intent(context, PrintViewActivity.class);
		// 1枚印刷 or １ページ印刷
		intent.putExtra("Sheets", PsValue.PRINT_IMAGE_SINGLE);

		// Only the Sheets extra is passed; no file name goes with it.
		context.startActivity(intent);

		return true;
	}
	
	
	/**
	 * 
	 * 印刷を実施する
	 * 
	 * @param context コンテキスト
	 * @param pm Mypocketから取得した写真管理クラス
	 * @param shotDate 写真ファイルリストから取得した撮影日時
	 * @param drowable Mypocketから写真ファイルリストを経由して取得したオブジェクト
	 * @return 写真印刷処理に正しく遷移した場合はtrue, 何らかのエラーが発生した場合はfalseを返す
	 */
	public static boolean goPrint(Context context, PhotoManager pm,
			Date shotDate, BitmapDrawable drowable) {
		// The caller supplies the shot date directly, so no PhotoManager lookup is made and pm is
		// only checked for null.
		if (context == null) {
			return false;
		}
		if (pm == null) {
			return false;
		}
		if (drowable == null) {
			return false;
		}
		
		// 画像のコピー
		final String copyImageFolderPath = MyPocketUtils.getTempPrintFolderPath();
		final String fileName = copyImageFolderPath
				+ Long.toString((new Date()).getTime()) + ".jpg";
		File file = new File(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		drowable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fos);
		
		// 印刷の画像の撮影日時を設定する
		if (shotDate != null) {
			file.setLastModified(shotDate.getTime());
		}

		// Intent
		final Intent intent = new Intent(context, PrintViewActivity.class);

		// 1枚印刷 or １ページ印刷
		intent.putExtra("Sheets", PsValue.PRINT_IMAGE_SINGLE);

		context.startActivity(intent);
		
		return true;
	}
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param result Result
	 */
	public static void errorHandle(Context context, Result result) {
		// Each overload unpacks the Result into the ten-argument errorHandle; this one turns on
		// the generic dialogs (handleFlg true) and passes no listener, logout Intent or image
		// loader.
		CommonUtils.errorHandle(context, result.getStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), result.getNetworkStatus(), true, null, null, null);
	}
	
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param result Result
	 * @param handleFlg ハンドル箇所実施フラグ
	 */
	public static void errorHandle(Context context, Result result, boolean handleFlg) {
		CommonUtils.errorHandle(context, result.getStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), result.getNetworkStatus(), handleFlg, null, null, null);
	}
	
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param result Result
	 * @param mImageLoader AsyncImageLoader
	 */
	public static void errorHandle(Context context, Result result, AsyncImageLoader<?> mImageLoader) {
		// Passing an image loader sets handleFlg to false, so only the error-code branches and
		// statuses 4, 15 and 16 react; the communication-error and generic dialogs are skipped.
		CommonUtils.errorHandle(context, result.getStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), result.getNetworkStatus(), false, null, null, mImageLoader);
	}
	
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param result Result
	 * @param handleFlg ハンドル箇所実施フラグ
	 * @param intent ログアウト時のIntent
	 */
	public static void errorHandle(Context context, Result result, boolean handleFlg, Intent intent) {
		// The logout Intent is used only by the ATOM0003E and ATOM0176E branches, whose dismiss
		// callback then opens Login with that Intent's extras and action.
		CommonUtils.errorHandle(context, result.getStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), result.getNetworkStatus(), handleFlg, null, intent, null);
	}
	
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param result Result
	 * @param handleFlg ハンドル箇所実施フラグ
	 * @param onDissmissListner DissMissListner
	 */
	public static void errorHandle(Context context, Result result, boolean handleFlg, final CommonDialog.ErrorWindow.OnDissmissListener onDissmissListner) {		
		// The listener is attached only in the ATOM0052E, communication-error, status 15 and
		// generic branches; the other branches ignore it.
		CommonUtils.errorHandle(context, result.getStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode(), result.getNetworkStatus(), handleFlg, onDissmissListner, null, null);
	}
	
	/**
	 * 共通エラーハンドル
	 * 
	 * @param context コンテキスト
	 * @param status ステータス
	 * @param errorCode エラーコード
	 * @param errorMessage エラーメッセージ
	 * @param httpStatusCode HTTPステータスコード
	 * @param networkStatus ネットワークステータス
	 * @param handleFlg ハンドル箇所実施フラグ
	 * @param onDissmissListner DissmissListener
	 * @param logoutIntent ログアウト時のIntent
	 * @param inOutImageLoader AsyncImageLoader
	 */
	public static void errorHandle(final Context context, int status, String errorCode, String errorMessage, int httpStatusCode, int networkStatus, boolean handleFlg, final CommonDialog.ErrorWindow.OnDissmissListener onDissmissListner, final Intent logoutIntent, final AsyncImageLoader<?> inOutImageLoader) {
		// Stored in the static mContext because the anonymous listeners below run after this
		// method returns; a later errorHandle call replaces it, so a pending dialog's callback
		// starts its activity from the most recent caller's Context.
		mContext = context;
		// エラーメッセージ表示
		if (errorCode.equals("ATOM0052E")) {
			final CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(context, errorCode, errorMessage);
			if (onDissmissListner != null) {
				dialog.setOnDissmissListener(onDissmissListner);
			}
			dialog.show();
		// 確認後、サービス情報画面に遷移する
		} else if (errorCode.equals("ATOM0030E")) {
			if (inOutImageLoader != null) {
				// The loader's mErrorHandle flag is cleared only for ATOM0030E, ATOM0003E and
				// ATOM0176E.
				inOutImageLoader.mErrorHandle = false;
			}
			// The server's message is replaced by the E02 string; confirming opens ServiceInfo and
			// declining does nothing.
			final CommonDialog.ConfirmWindow dialog = new CommonDialog.ConfirmWindow(context, errorCode, context.getString(R.string.E02));
			dialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(Boolean result) {
					if (result) {
						Intent	intent = new Intent(mContext, ServiceInfo.class);
						// FLAG_ACTIVITY_NEW_TASK lets startActivity work even when mContext is not
						// an Activity, and together with MULTIPLE_TASK a new task is created on
						// each start.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						mContext.startActivity(intent);
					}
				}
			});
			dialog.show();
		// ATOM0003E の場合は、ダイアログを閉じた後に画面遷移する
		} else if (errorCode.equals("ATOM0003E"))  {
			if (inOutImageLoader != null) {
				inOutImageLoader.mErrorHandle = false;
			}
			// エラー文言表示
			final CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(context, errorCode, context.getString(R.string.E03));
			// ダイアログを閉じた時に画面遷移する
			dialog.setOnDissmissListener(new CommonDialog.ErrorWindow.OnDissmissListener() {
				public void onDissmiss() {
					Intent intent;
					// ログアウト時
					if (logoutIntent != null) {
						intent = new Intent(mContext, Login.class);
						intent.putExtras(logoutIntent.getExtras());
						intent.setAction(logoutIntent.getAction());
					// それ以外
					} else {
						intent = new Intent(mContext, Main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					mContext.startActivity(intent);
				}
			});
			dialog.show();
		} else if (errorCode.equals("ATOM0176E")) {
			// ATOM0176E の場合も、ダイアログを閉じた後に画面遷移する
			if (inOutImageLoader != null) {
				inOutImageLoader.mErrorHandle = false;
			}
			// エラー文言表示
			final CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(context, errorCode, context.getString(R.string.E04));
			// ダイアログを閉じた時に画面遷移する
			dialog.setOnDissmissListener(new CommonDialog.ErrorWindow.OnDissmissListener() {
				public void onDissmiss() {
					Intent intent;
					// ログアウト時
					if (logoutIntent != null) {
						intent = new Intent(mContext, Login.class);
						intent.putExtras(logoutIntent.getExtras());
						intent.setAction(logoutIntent.getAction());
					// それ以外
					} else {
						intent = new Intent(mContext, Main.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}
					mContext.startActivity(intent);
				}
			});
			dialog.show();
		} else if (4 == status) {
			// メイン画面に遷移する
			final Intent intent = new Intent(mContext, Main.class);
			// Status 4 switches to Main at once, with no dialog and regardless of handleFlg, using
			// the context just assigned to mContext.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		// 通信エラー
		} else if (((status == 2) || (status == 3 && httpStatusCode != HTTP_BAD_REQUEST_CODE && !isStreamingErrorCode(errorCode))) 
				&& handleFlg) {
			CommonDialog.ErrorWindow dialog;
			// Status 2 together with network status 2 selects E92; every other case reaching this
			// branch shows E91.
			if (status == 2 && networkStatus == 2) {
				dialog = new CommonDialog.ErrorWindow(context, errorCode, context.getString(R.string.E92));
			} else {
				dialog = new CommonDialog.ErrorWindow(context, errorCode, context.getString(R.string.E91));
			}
			if (onDissmissListner != null) {
				dialog.setOnDissmissListener(onDissmissListner);
			}
			dialog.show();
		// ステータス15の場合
		} else if(status == 15) {
			// Status 15 shows E05 without an error code and ignores handleFlg.
			final CommonDialog.ErrorWindow dialog
				= new CommonDialog.ErrorWindow(context, null, context.getString(R.string.E05));
			if (onDissmissListner != null) {
				dialog.setOnDissmissListener(onDissmissListner);
			}
			dialog.show();
		// ステータス16の場合はヒントを表示
		} else if (status == 16) {
			// Status 16 shows only a centred toast via hintPopup, so no dismiss listener is ever
			// called in this case.
			hintPopup(context, context.getString(R.string.H67));
			// その他例外
		} else if (handleFlg) {
			CommonDialog.ErrorWindow dialog;
			// For non-streaming codes, three codes get a local message. ST0010E uses D37 and also
			// drops the code from the dialog, while UA0019E and MPRS1283E show E1005 but keep
			// their code. Streaming codes keep the server message but are shown without a code.
			if (!isStreamingErrorCode(errorCode)) {
				if ("ST0010E".equals(errorCode)) {
					errorMessage = mContext.getString(R.string.D37);
					errorCode = null;
				} else if ("UA0019E".equals(errorCode)) {
					errorMessage = mContext.getString(R.string.E1005);
				} else if ("MPRS1283E".equals(errorCode)) {
					errorMessage = mContext.getString(R.string.E1005);
				}
				dialog = new CommonDialog.ErrorWindow(context, errorCode, errorMessage);
			} else {
				dialog = new CommonDialog.ErrorWindow(context, null, errorMessage);
			}
			if (onDissmissListner != null) {
				dialog.setOnDissmissListener(onDissmissListner);
			}
			dialog.show();
		}
	}
	
	/**
	 * 
	 * 機内モードかどうかを判定
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneMode(Context context) {
		
		// Settings.System.getInt throws when the key is absent; the catch leaves airplaneOn at 0,
		// so a missing setting counts as off, and only the value 1 returns true.
		int airplaneOn = 0;
		
		try {
			airplaneOn = android.provider.Settings.System.getInt(context.getContentResolver(), "airplane_mode_on");
		} catch (Settings.SettingNotFoundException e) {
			DebugUtil.printStackTrace(e);
		}
		
		return airplaneOn == 1 ? true : false;
	}
	
	/**
	 * ヘルプポップアップ
	 * 
	 * @param context コンテキスト
	 * @param msg メッセージ
	 */
	public static void helpPopup (Context context, String msg) {
		// The toast is shown unless the user's "help" preference is false; a missing key counts as
		// true.
		Boolean helpPopup = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId()).getBoolean("help", true);
		if (helpPopup) {
			final Toast helpMsgPopup = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
			helpMsgPopup.show();
		}
	}
	
	/**
	 * ヒントポップアップ
	 * 
	 * @param context コンテキスト
	 * @param msg メッセージ
	 */
	public static void hintPopup(Context context, String msg) {
		final Toast hintMsgPopup = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
		// Unlike helpPopup, this ignores the help preference and centres the toast with zero
		// offsets.
		hintMsgPopup.setGravity(Gravity.CENTER, 0, 0);
		hintMsgPopup.show();
	}

	/**
	 * インデックス用に使用する
	 *
	 * @param bitmap
	 * @param dstWidth
	 * @param dstHeight
	 * @return
	 * ２つの縦横の比率が異なる場合にもっとも大きい長方形になるように切り取る
	 */
	public static Bitmap cropBitmap(Bitmap bitmap, int dstWidth, int dstHeight) {
		// dst: destination, 出力先
		// src: source, 入力元
		final int srcWidth = bitmap.getWidth();
		// Keeps the largest centred region with the destination's aspect ratio, then scales it.
		// For a 400x300 source and a 100x100 target, 400*100 > 300*100, so w = 300*100/100 = 300
		// and h = 300; the crop starts at x = (400-300)/2 = 50, y = 0, and the 300x300 region is
		// scaled to 100x100.
		final int srcHeight = bitmap.getHeight();
		int w, h; // 入力サイズからあまりの縦横を引くまで
		// 入力元の比率
		if (srcWidth * dstHeight > srcHeight * dstWidth) {
			// w,h 入力元 - 切り取る幅リサイズに使用
			w = srcHeight * dstWidth / dstHeight; // 入力高さ * 出力比率
			// Cross-multiplying compares the two aspect ratios without floating point; integer
			// division can truncate w or h by under a pixel, and the final scale forces the exact
			// output size anyway.
			h = srcHeight;
		} else {
			// w,h 入力元 - 切り取る幅リサイズに使用
			w = srcWidth;
			h = srcWidth * dstHeight / dstWidth;  // 入力幅 * 出力比率
		}
		final Bitmap img = Bitmap.createBitmap(bitmap,
				(srcWidth - w) / 2, (srcHeight - h) / 2, w, h);
		// When the region already has the destination size, createScaledBitmap returns the same
		// object, which decodeCroppedBitmapFromFile checks before recycling.
		return Bitmap.createScaledBitmap(img, dstWidth, dstHeight, true);
	}
	
	/**
	 * 
	 * SDカードが書き込み可能かチェック 
	 * 
	 * @return
	 */
	public static boolean isWritableStorage() {
		// Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	

	/**
	 *
	 * 緯度をDMS表記で表示する。
	 *
	 * @param context コンテキスト
	 * @param latitude 緯度
	 * @return DMS表記の文字列
	 */
	public static String formatLatitude(Context context, double latitude) {
		// The absolute value becomes whole milliseconds of arc, which integer division splits up.
		// For example, 35.5 gives 127,800,000 ms: 35 degrees, 30 minutes, 0 seconds and 0
		// thousandths.
		final int milliseconds = (int) Math.round(Math.abs(latitude) * 60 * 60 * 1000);
		final int degrees = milliseconds / 1000 / 60 / 60;
		final int minutes = milliseconds / 1000 / 60 % 60;
		final int seconds = milliseconds / 1000 % 60;
		final int decimalSeconds = milliseconds % 1000;
		// The sign chooses the hemisphere string, and 0 counts as north; each string resource
		// takes the four integers in this order.
		if (latitude < 0) {
			return context.getString(R.string.south_latitude, degrees, minutes, seconds, decimalSeconds);
		} else {
			return context.getString(R.string.north_latitude, degrees, minutes, seconds, decimalSeconds);
		}
	}

	/**
	 *
	 * 経度をDMS表記で表示する。
	 *
	 * @param context コンテキスト
	 * @param longitude 経度
	 * @return DMS表記の文字列
	 */
	public static String formatLongitude(Context context, double longitude) {
		// Same split as formatLatitude; the largest longitude, 180 degrees, is 648,000,000 ms,
		// which still fits in an int.
		final int milliseconds = (int) Math.round(Math.abs(longitude) * 60 * 60 * 1000);
		final int degrees = milliseconds / 1000 / 60 / 60;
		final int minutes = milliseconds / 1000 / 60 % 60;
		final int seconds = milliseconds / 1000 % 60;
		final int decimalSeconds = milliseconds % 1000;
		// A negative value selects west, and 0 formats as east.
		if (longitude < 0) {
			return context.getString(R.string.west_longitude, degrees, minutes, seconds, decimalSeconds);
		} else {
			return context.getString(R.string.east_longitude, degrees, minutes, seconds, decimalSeconds);
		}
	}

	/**
	 * 
	 * 拡張子を除いたファイル名を取得(画像ファイル名専用)
	 * 
	 * @param fileName
	 * @return 拡張子を除いたファイル名
	 */
	public static String stripFileExt (String fileName) {
		
		// Only the last dot counts: "a.b.jpg" becomes "a.b", "photo" is unchanged, ".jpg" becomes
		// "" and null comes back as null.
		String result = fileName;
		
		if (result != null) {
			int pos = result.lastIndexOf('.');
			
			if (pos >= 0) {
				result = result.substring(0, pos);
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * ファイル名を取得(画像ファイル名専用)
	 * 
	 * @param file ファイル
	 * @return ファイル名
	 */
	public static String convertFileName (String file) {
		
		// File.getName keeps only the part after the last separator, so "/dir/img.jpg" becomes
		// "img.jpg" and a name without separators is returned as is.
		File f = new File(file);
		String fileName = f.getName();
		return fileName;
	}
	
	/**
	 * 画面の幅を返す
	 * @return x座標幅
	 */
	public static int getWidth(Context context){
		// The size comes from the default display in pixels, through the WindowManager cached from
		// the first Context seen.
		final WindowManager wm = getWindowManager(context);
		final Display display = wm.getDefaultDisplay();
		return display.getWidth();
	}

	/** 画面の高さを返す
	 * @return y座標幅
	 */
	public static int getHeight(Context context){
		WindowManager wm = getWindowManager(context);
		Display display = wm.getDefaultDisplay();
		return display.getHeight();
	}

	/** WindowManager
	 * アプリ全体で使い回すようにする
	 */
	private static WindowManager mWindowManager;
	/** 
	 * WindowManagerを返す 複数回取得しないようにする
	 * @param context
	 * @return WindowManager
	 */
	private static WindowManager getWindowManager(Context context) {
		// Cached on first use and never refreshed, so the WindowManager of whichever Context
		// arrived first serves every later call.
		if (mWindowManager == null){
			mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		}
		return mWindowManager;
	}

	/**
	 * テキストを URLSpanで装飾したSpannedStringを取得する。
	 * @param text ベースとなるテキスト
	 * @param url リンク先URL 文字列
	 * @return SpannedString URLSpanで装飾されたSpannedString
	 */
	public static SpannedString urlSpannedString(final CharSequence text, final String url) {
		// A null text yields null; any other text, even an empty one, becomes a single link to
		// url.
		if (text == null) {
			return null;
		}
		final SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(text);
		// SPAN_INCLUSIVE_EXCLUSIVE covers [0, length), so the link grows to cover text inserted at
		// the start but not at the end; the result is copied into an immutable SpannedString.
		ssb.setSpan(new URLSpan(url), 0, ssb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return new SpannedString(ssb);
	}
	
	/**
	 * 
	 * ファイルを読み込み、
	 * 指定の幅・高さに収まるようにアスペクト比を保ったままビットマップを縮小し、返す
	 * 
	 * @param path
	 * @param width
	 * @param height
	 * 
	 * @return
	 */
	public static Bitmap decodeFitBitmapFromFile(String path, int width, int height) {

		Bitmap result = null;
		// A null path or a non-positive size returns null without touching the file.
		if (path != null && width > 0 && height > 0) {
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This first pass reads only the dimensions into outWidth and outHeight; if the file
			// cannot be decoded they stay non-positive and the method returns null.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			int w = opt.outWidth;
			int h = opt.outHeight;
			
			if (w > 0 && h > 0) {
				// The sample size is the smaller of the two integer ratios, so the sampled image
				// stays at least as large as the target on both sides. For 4000x3000 into 800x800
				// it is min(5, 3) = 3; BitmapFactory treats values up to 1 as 1 and otherwise
				// rounds down to a power of two, here 2, giving about 2000x1500.
				opt.inJustDecodeBounds = false;
				// 画像サイズと表示用サイズから縮小率を算出する
				opt.inSampleSize = Math.min(w / width, h / height);
				// 縮小率を指定してデコード
				final Bitmap bmp = BitmapFactory.decodeFile(path, opt);
				if (bmp != null) {
					// 画像サイズが表示用サイズ(width, height)以下の場合はそのまま返す
					if (w <= width && h <= height) {
						// Nothing is enlarged: an image within both limits had a sample size of 0,
						// decoded at full size, and is returned as it is.
						result = bmp;
					} else {
						final int dstw, dsth; // 縮小後のサイズ
						// Aspect ratios are compared by cross-multiplying the original sizes.
						// Continuing the example, 800*3000 = 2,400,000 < 800*4000 = 3,200,000, so
						// the width is fitted: 800 by 800*3000/4000 = 600.
						if (width * h < height * w) {
							dstw = width; // 横長の場合は幅に合わせる
							dsth = width * h / w;
						} else {
							dstw = height * w / h;
							dsth = height; // 縦長の場合は高さに合わせる
						}
						// dstw and dsth come from the original dimensions, so the output size does
						// not depend on how far sampling reduced the bitmap.
						result = Bitmap.createScaledBitmap(bmp, dstw, dsth, true);
						// A sampled bitmap already at the output size comes back as the same object
						if (result != bmp) {
							bmp.recycle();
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * ファイルを読み込み、指定サイズに対しアスペクト比を保ったまま最も大きくなるようリサイズ クロップし、Bitmapを返す
	 * @param path
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap decodeCroppedBitmapFromFile(String path, int width, int height) {

		Bitmap result = null;
		if (path != null && width > 0 && height > 0) {
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);
			int w = opt.outWidth;
			int h = opt.outHeight;
			
			if (w > 0 && h > 0) {	
				// Uses the same sampling rule as decodeFitBitmapFromFile, so a larger source still
				// covers the target on both sides after sampling, and cropBitmap then cuts and
				// scales it to exactly width by height.
				opt.inJustDecodeBounds = false;
				// 画像サイズと表示用サイズから縮小率を算出する
				opt.inSampleSize = Math.min(w / width, h / height);
						
			    final Bitmap bmp = BitmapFactory.decodeFile(path, opt);
			    if (bmp != null) {
			    	// The bitmap is returned untouched on an exact size match, or when sampling
			    	// already gave the wanted size (cropBitmap then hands it back). Any other size
			    	// is cropped and scaled, and smaller images are enlarged.
			    	if (w == width && h == height) {
			    		result = bmp;
			    	} else {
			    		result = cropBitmap(bmp, width, height);
			    		if (result != bmp) {
			    			bmp.recycle();
			    		}
			    	}
			    }
			}
		}
		return result;
	}
	
	/**
	 * 写真の撮影日時を取得
	 * ExifTagの指定日時 > MediaStoreの日時 > ファイルの更新日時
	 * @param contentResolver
	 * @param filePath   ファイルパス
	 * @param shotDate  写真ファイルリストから取得した撮影日時
	 * @return 日付
	 */
	public static Date getShotDate(ContentResolver contentResolver, String filePath, Date shotDate) {
		
		// 写真ファイルリストから撮影日時に当たるものが無ければEXIFの情報より取得する
		if (shotDate == null) {
			// ファイルパスがnullでないなら
			if (filePath != null) {
				// 写真の場合、EXIF情報の 「DateTimeOriginal」「DateTime」の日時
				// 動画の場合、取得できないので不要
				final SimpleExifDecoder exifDecoder = new SimpleExifDecoder();
				// A decode failure is only logged; the tag lookups below still run on the decoder.
				try {
					// EXIFの読み込み
					exifDecoder.decodeFile(filePath);
				} catch (Throwable ex) {
					DebugUtil.printStackTrace(ex);
				}
				// DateTimeOriginal
				String dateString = exifDecoder.getString(SimpleExifDecoder.TAG_DATE_TIME_ORIGINAL);
				// 日時が取れたか
				if (dateString != null) {
					// Parsing uses the default locale and time zone; text that does not match
					// yyyy:MM:dd HH:mm:ss is logged and the next source is tried.
					try {
						// YYYY:MM:DD HH24:MI:SS形式で日付生成
						Date date = (new SimpleDateFormat("yyyy:MM:dd HH:mm:ss")).parse(dateString);
						return date;
					} catch (ParseException ex) {
						DebugUtil.printStackTrace(ex);
					}
				}
				
				// 取れなかった時は DateTime
				dateString = exifDecoder.getString(SimpleExifDecoder.TAG_DATE_TIME);
				// 日時が取れたか
				if (dateString != null) {
					try {
						// YYYY:MM:DD HH24:MI:SS形式で日付生成
						Date date = (new SimpleDateFormat("yyyy:MM:dd HH:mm:ss")).parse(dateString);
						return date;
					} catch (ParseException ex) {
						DebugUtil.printStackTrace(ex);
					}
				} 
			} 
				
			// Reached only when neither EXIF tag gave a parsable date. Only the video table is
			// searched, matching its DATA column against the exact path string.
			if (filePath != null) {
				// EXIFから取れなかったら、filePathをもとにMediaStoreから日付を取得
				// DATE_ADDEDで日時が取れるので、Long型の日時が取れる
				// データのカラム
				final String[] columns = new String[] {
					MediaStore.Video.Media.DATE_ADDED
				};
				
				// 動画のMediaStoreから探す
				final Cursor cursor = contentResolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
					columns, 
					MediaStore.Video.Media.DATA + "=?", 
					new String[] { filePath }, 
					null);
				
				if (cursor != null) {
					try {
						// DATE_ADDED holds seconds since the epoch, hence the factor of 1000 for
						// Date; the finally block closes the cursor even on return.
						if (cursor.moveToNext() && !cursor.isNull(0)) {
							// もともとUNIXTIME
							// ミリ秒変換
							return (new Date(cursor.getLong(0) * 1000L));
						}
					} finally {
						cursor.close();
					}
				}
				
				// Last fallback is the file's modification time; a missing file or a null path
				// leaves the method returning the null shotDate it was given.
				final File file = new File(filePath);
				// ファイルがあれば
				if (file.exists()) {
					// ファイルのlastModified()を使う
					return (new Date(file.lastModified()));
				}
			}
		}
		
		// A non-null shotDate from the caller comes back unchanged, without reading the file.
		return shotDate;
	}
	
	/**
	 * 逆ジオコーディングを行う。
	 * @param context
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @return 住所文字列 または null
	 */
	public static String reverseGeocoding(Context context, double latitude, double longitude) {
		String location = null;
		try {
			// Any exception from geocoding, including an IOException when the service cannot be
			// reached, is logged and gives null.
			location = ReverseGeocodingHelper.run(context, latitude, longitude);
		} catch (Throwable tr) {
			DebugUtil.printStackTrace(tr);
		}

		return location;
	}


	/**
	 * 逆ジオコーディング処理補助クラス
	 *
	 */
	private static class ReverseGeocodingHelper {
		/**
		 * 逆ジオコーディング処理実行
		 *
		 * @param context
		 * @param latitude 緯度
		 * @param longitude 経度
		 * @return 文字列
		 * @throws IOException
		 */
		public static String run(Context context, double latitude, double longitude)
				throws IOException {
			final Geocoder geocoder = new Geocoder(context);
			// Up to 20 candidates are requested; a null or empty list ends in null.
			final List<Address> addrList = geocoder.getFromLocation(latitude, longitude, 20);
			if (addrList != null && addrList.size() > 0) {
				// The comparator puts the most detailed address first, and Collections.sort is
				// stable, so candidates with equal scores keep the geocoder's order.
				Collections.sort(addrList, new AddressComparator());
				final Address addr = addrList.get(0);
				final int maxIndex = addr.getMaxAddressLineIndex();
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i <= maxIndex; i++) {
					final String line = addr.getAddressLine(i);
					if (line != null) {
						sb.append(line).append(' ');
					}
				}
				if (sb.length() > 0) {
					// Drops the space after the last line, so "A B " becomes "A B".
					sb.setLength(sb.length() - 1);
					return sb.toString();
				}
			}
			return null;
		}

		/**
		 * Comparator
		 *
		 */
		static class AddressComparator implements Comparator<Address> {
			public AddressComparator() {
			}

			/*
			 * (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Address address1, Address address2) {
				final int score1 = score(address1);
				final int score2 = score(address2);
				// Higher scores sort first: a score of 7 against 5 returns -1.
				return score1 < score2 ? 1 : score1 > score2 ? -1 : 0;
			}

			/**
			 * Address情報が何個セットされているかをスコアとする
			 *
			 * @param address
			 * @return スコア
			 */
			private int score(Address address) {
				// One point for each of ten non-null fields, so scores range from 0 to 10.
				int score = 0;
				if (address.getCountryName() != null) {
					score++;
				}
				if (address.getPostalCode() != null) {
					score++;
				}
				if (address.getAdminArea() != null) {
					score++;
				}
				if (address.getSubAdminArea() != null) {
					score++;
				}
				if (address.getLocality() != null) {
					score++;
				}
				if (address.getSubLocality() != null) {
					score++;
				}
				if (address.getThoroughfare() != null) {
					score++;
				}
				if (address.getSubThoroughfare() != null) {
					score++;
				}
				if (address.getFeatureName() != null) {
					score++;
				}
				final String premises = address.getPremises();
				if (premises != null) {
					score++;
				}
				return score;
			}
		}
	}

	/**
	 * サムネイル画像のパスを取得する。 (API Level 5 未満の場合はnullを返す。)
	 *
	 * @param cr Android ContentResolver オブジェクト
	 * @param date 元画像の作成時刻
	 * @param fileId 元画像のファイルID
	 * @return API Level 5 未満の場合はnull。
	 */
	public static String getThumbnailPath(ContentResolver cr, Date date, String fileId) {
		// ECLAIR is API level 5; below it no thumbnail lookup is attempted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return ThumbnailUtils.getThumbnailPath(cr, date, fileId);
		}else{
			return null;
		}
	}

	/**
	 * ビデオメディアファイルからサムネイル作成する。
	 * @param filePath ビデオファイルパス
	 * @return 映像から取得したBitmap画像
	 */
	public static Bitmap createVideoThumbnail(String filePath) {
		// MediaMetadataRetriever is reached only through reflection by name, so every method is
		// looked up at run time; any missing method or failing call is logged and the result stays
		// null.
		final String MEDIA_METADATA_RETRIEVER = "android.media.MediaMetadataRetriever";
	    final String SET_MODE = "setMode";
	    final String SET_DATA_SOURCE = "setDataSource";
	    final String CAPTURE_FRAME = "captureFrame";
	    final String RELEASE = "release";
	    Class<?> clazz = null;
		Object instance = null;
		Bitmap bitmap = null;

		try {
			clazz = Class.forName(MEDIA_METADATA_RETRIEVER);
			// MediaMetadataRetriever instance = new MediaMetadataRetriever();
			Constructor<?> constructor = clazz.getConstructor();
			instance = constructor.newInstance();
			// instance.setMode(MediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
			Method method = clazz.getMethod(SET_MODE, int.class);
			method.invoke(instance, Integer.valueOf(2));
			// instance.setDataSource(filePath);
			method = clazz.getMethod(SET_DATA_SOURCE, String.class);
			method.invoke(instance, filePath);
			// bitmap = instance.captureFrame();
			method = clazz.getMethod(CAPTURE_FRAME);
			bitmap = (Bitmap) method.invoke(instance);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		} finally {
			// release runs in finally whenever the class was found, even after a later step
			// failed; if construction failed, instance is null and the resulting invoke error is
			// caught and logged.
			if (clazz != null) {
				try {
					// instance.release();
					Method method = clazz.getMethod(RELEASE);
					method.invoke(instance);
				} catch (Throwable tr) {
					DebugUtil.printStackTrace(tr);
				}
			}
		}
		return bitmap;
	}

	/**
	 * ストリーミング関連のエラーコードかどうかを判定する
	 * @param errCode String エラーコード
	 * @return true or false
	 */
	public static boolean isStreamingErrorCode(String errCode) {
		// errCode must be non-null. Exactly these seven values count as streaming codes, matched
		// exactly and case-sensitively.
		if (errCode.equals("406") || errCode.equals("801") || errCode.equals("803") || errCode.equals("403") 
				|| errCode.equals("502") || errCode.equals("505") || errCode.equals("ubi_live_error")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 動画の時間帯(HH:MM:SS)に変換
	 * @param context Context
	 * @param durationSecond int 秒数
	 * @return 動画時間
	 */
	public static String getMovieTime(Context context, int durationSecond) {
		// A negative duration gives an empty string.
		if (durationSecond < 0) {
			return "";
		}
		String movieTime = "";
		final int time = 60;
		final int hours = 99;
		// For example, 3725 seconds gives hour = 3725 / 3600 = 1, minute = 3725 / 60 % 60 = 2 and
		// second = 5, formatted with movie_time_hours; 125 seconds gives hour 0 and uses
		// movie_time_minutes with 2 and 5.
		final int hour = durationSecond / (time * time); // 時間
		final int minute = durationSecond / time % time; // 分
		final int second = durationSecond % time; // 秒
		// hh:mm:ss
		if (hour > 0) {
			movieTime = String.format(context.getString(R.string.movie_time_hours), 
					Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
			// hh:mm:ss(H99以上)
		} else if (hour > hours) {
			movieTime = String.format(context.getString(R.string.movie_time_over_hours), 
					Integer.valueOf(hour), Integer.valueOf(minute), Integer.valueOf(second));
			// mm:ss
		} else {
			movieTime = String.format(context.getString(R.string.movie_time_minutes), 
					Integer.valueOf(minute), Integer.valueOf(second));
		}

		return movieTime;
	}

	/**
	 * Drawableのキャッシュ対応
	 * @param bm Drawable
	 * @return 状態を設定したDrawable
	 */
	public static Drawable setNoCache(Drawable bm) {
		Drawable d;
		if (bm != null) {
			d = bm;
			// The same Drawable is changed in place and returned, its state set to the one-element
			// array {1}; null gives null.
			d.setState(new int[] { 1 });
		} else {
			d = null;
		}
		return d;
	}

	/**
	 * Mainに戻るときにtrueを返す
	 *
	 * @param result Result
	 * @return true or false
	 */
	public static boolean isErrorHandleB(Result result) {
		// result and its error code must be non-null. Returns true for two codes that errorHandle
		// tests first, ATOM0052E and ATOM0003E, and for status 4.
		if(result.getErrorCode().equals("ATOM0052E")
			|| result.getErrorCode().equals("ATOM0003E")
			|| result.getStatus() == 4) {
			return true;
		}
		return false;
	}

	/**
	 * 指定したアプリがインストールされているかを判定する
	 *
	 * @param context コンテキスト
	 * @param packageName パッケージ
	 * @return true アプリが存在する false アプリが存在しない
	 */
	public static boolean checkInstalled(Context context,
			String packageName) {
		final PackageManager pm = context.getPackageManager();
		// An app counts as installed when its package has at least one activity answering
		// ACTION_MAIN; a null or empty query result means absent.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(packageName);
		final List<ResolveInfo> appsInfo = pm.queryIntentActivities(
				intent, 0);
		if (appsInfo == null || appsInfo.size() == 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * プリンタの設定がされているかどうかを判定する。
	 *
	 * @param context コンテキスト
	 * @return プリンタの設定がされていればtrue、されてなければfalse。
	 */
	public static boolean hasPrinterSettings(Context context) {
		boolean hasPrinter = false;
		if (context != null) {
			// The preferences file is opened directly under the user ID name; an absent or empty
			// PRINT_NAME means no printer, and a null context also returns false.
			final SharedPreferences sp
				= context.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
			final String printName = sp.getString("PRINT_NAME", "");
			if (!printName.equals("")) {
				hasPrinter = true;
			}
		}
		return hasPrinter;
		
	}

	/**
	 * デバッグサーバかどうか判定する。
	 *
	 * @return デバッグサーバならtrue、リリースサーバならfalseを返す。
	 */
	public static boolean isDebugServer() {

		// The switch is on the literal 1, so the case 1 branch runs and the method returns false.
		boolean isDebug = false;

		// サーバ種別
		switch (1) {
		case 1:
		case 2:
			isDebug = false;
			break;
		case 3:
			// サーバ種別3の場合のみデバッグサーバ
			isDebug = true;
			break;
		default:
			isDebug = false;
			break;
		}

		return isDebug;
	}
}
