package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager.DownloadInfo;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList.Entry;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils.ImageData;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils.MovieData;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils.SuffixData;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager.UploadInfo;

/**
 * ユーザーのファイル／フォルダ管理に関する内部処理を管理するクラス。
 * 
 * このクラスにおいてのフォルダとは、ユーザーの作成したフォルダの他にアルバムも含んでいる。
 *
 */
class FileProcess extends Process {
	/** ログ出力用タグ名 */
	private static final String TAG = "FileProcess";

	/** スラッシュ区切り文字 */
	private static final String SLASH = "/";

	/** アップロードフォルダ名 */
	private static final String UPLOAD_FOLDER_NAME = "アップロードファイル";

	/**
	 * 編集グループのディレクトリ名
	 */
	private static final String EDIT_GROUP_FOLDER_NAME = "グループ";

	/** 取得フィード数の最大 */
	private static final int MAX_SHOW_LIMIT = 200;

	/** フォルダIDフラグ */
	private static final String CAT_FOLDER = "1";

	/** 対象ファイルID */
	private String mFileIds = null;

	/** 
	  * アップロードフォルダIDマップ 
	  * <key:アップロード先フォルダID, value:<key:アップロード先フォルダIDからの相対パス, value:フォルダID>>
	  */
	private HashMap<String, HashMap<String, String> > mFolderIdMaps = null;

	/** 
	  * デフォルトフォルダID 
	  */
	private String mDefaultFolderId = null;

	/**
	 * コンストラクタ。
	 * 
	 */
	FileProcess() {
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param procType プロセスの種類
	 */
	FileProcess(int procType) {
		super(procType);
	}

	/**
	 * ファイル／フォルダ関連のアクセス先となるURI一覧表を取得する。
	 * 
	 * @return アクセス先となるURL一覧表
	 */
	UriList getServiceUri() {
		// Fetches the service's URI list; getRootFileList reads the "filelist" URI and group
		// entries from it. A cancel before the request returns status 2 with HTTP code 0, and a
		// missing login returns status 4 without any network use.
		final SessionManager session = SessionManager.getInstance();
		UriList uriList = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			uriList = new UriList();
			uriList.setStatus(2);
			uriList.setHttpStatusCode(0);
			return uriList;
		}

		// ログインしているか確認
		if (!session.isLogIn()) {
			uriList = new UriList();
			uriList.setStatus(4);
			return uriList;
		}

		// アクセス先となるファイル／フォルダ関連のURIを設定
		String urlString = getConst().END_POINT_FILE;

		// These defaults survive into the finally block, so an exception thrown before any status
		// is set leaves the caller with status 0 and HTTP code -1.
		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		try {
			// URIとインスタンスを取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// The finally block still runs on the object returned here and stamps status 0 and
				// HTTP code -1 onto it.
				uriList = new UriList();
				return uriList;
			}

			// The inner try/finally pairs every registProcess with an unregistProcess, even when
			// doProcess throws, so a finished request never stays registered.
			try {
				// 通信プロセスを登録
				procMgr.registProcess(process);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				// The header value is rebuilt from the session on every call, so it always
				// reflects whoever is logged in at that moment.
				process.setRequestHeader("X-WSSE", wsse);

				// プロセスの実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータスで正常／不正常を判断
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					uriList = new UriList();
					return uriList;
				}

				// 結果リストを取得
				uriList = Util.handleUriListParseProcess(54, process);
				// A parse failure downgrades the 200 reply to status 3 with HTTP code 0, so an
				// unreadable body is never reported as a success.
				if (uriList.getStatus() == 5) {
					// 結果リスト解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else {
				// Non-200 replies split on isNetworkError: connection failures become status 2
				// with code 0, while server rejections keep the real HTTP code and carry the
				// parsed error result.
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					uriList = new UriList();
					uriList.setResult(r);
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			// Any Throwable, including a malformed URL or a parser crash, is swallowed here and
			// reported as status 0 with code -1 instead of propagating.
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (uriList == null) {
				// 生成
				uriList = new UriList();
			}
			// ステータスの設定
			uriList.setStatus(status);
			// Because this runs in finally, it overwrites any status the parsed list held, so the
			// local status variable alone decides the outcome the caller sees.
			uriList.setHttpStatusCode(httpStatusCode);
		}

		return uriList;
	}

	/**
	 * タグ一覧を取得する。
	 * 
	 * @return タグ一覧
	 */
	EntryList getTagList() {
		// URIを設定
		String urlString = String.format("%s/category/tag/feed", getConst().END_POINT_FILE);
		// 情報を取得
		EntryList entryList = Util.getEntryList(this, 6, urlString, false);

		// Fetching, parsing and status handling are all delegated to Util.getEntryList under this
		// list's own parse code.
		return entryList;
	}

	/**
	 * 撮影日付一覧を取得する。
	 * 
	 * @param year 撮影年
	 * @param month 撮影月
	 * @param date 撮影日
	 * @param flag 表示フラグ
	 * @return エントリーリスト
	 */
	EntryList getShotDateList(int year, int month, int date, int flag) {
		// URIを設定
		final String urlString = String.format("%s/category/date/feed/filedate=%04d-%02d-%02d/show_flag=%d", getConst().END_POINT_FILE, year, month, date, flag);
		// 情報を取得
		final EntryList entryList = Util.getEntryList(this, 7, urlString, false);

		// Date parts are zero-padded into the URL: year 2015, month 3, day 7 gives
		// filedate=2015-03-07, followed by the flag as show_flag.
		return entryList;
	}

	/**
	 * 撮影場所一覧を取得する。
	 * 
	 * @param cordswlat 南西の緯度
	 * @param cordswlng 南西の経度
	 * @param cordnelat 北東の緯度
	 * @param cordnelng 北東の経度
	 * @param latpartition 縦分割数
	 * @param longpartition 横分割数
	 * @return エントリーリスト
	 */
	EntryList getShotPlaceList(double cordswlat, double cordswlng, double cordnelat, double cordnelng, int latpartition, int longpartition) {
		// URIを設定
		final String urlString = String.format("%s/category/place/feed/cordswlat=%3.13f/cordswlng=%3.13f/cordnelat=%3.13f/cordnelng=%3.13f/latpartition=%d/longpartition=%d", getConst().END_POINT_FILE, cordswlat, cordswlng, cordnelat, cordnelng, latpartition, longpartition);
		// 情報を取得
		final EntryList entryList = Util.getEntryList(this, 8, urlString, false);

		// Each coordinate is written with 13 decimals, so 35.5 appears as 35.5000000000000,
		// followed by the two grid partition counts.
		return entryList;
	}

	/**
	 * ルートフォルダ配下のファイルリストを取得する。
	 * 
	 * @param searchTarget 処理対象フラグ
	 * @param pageNo 取得対象ページ
	 * @param showLimit 取得フィード数
	 * @param searchFileName 検索ファイル名
	 * @param groupId 取得対象グループID
	 * @return エントリーリスト
	 */
	EntryList getRootFileList(int searchTarget, int pageNo, int showLimit, String searchFileName, String groupId) {
		// Resolves which folder to list, lists it with getFileList, and when no file name search
		// is given moves folders whose names start with "マイポケアプリ_" to the top of page one. groupId
		// must not be null, since equals is called on it.
		DebugUtil.LOG.d(TAG, "getRootFileList: target=%d no=%d limit=%d search=%s groupId=%s"
				, searchTarget, pageNo, showLimit, searchFileName, groupId);
		EntryList entryList = new EntryList();
		EntryList tempList = null;
		// The personal root's search flag and key are stored per login user, so the service URI
		// lookup below runs only while both are still empty.
		SharedPreferences preferences = getService().getSharedPreferences(getService().getLoginUserId(), 0);
		String searchFlag = preferences.getString("root_search_flag", "");
		String searchKey = preferences.getString("root_search_key", "");

		// アクセス先となるファイル／フォルダ関連のURL一覧を取得
		if (groupId.equals("0") && searchFlag.length() == 0 && searchKey.length() == 0) {
			// ファイルリストのURLを設定（初回だけ行う）
			UriList uriList = getServiceUri();
			if (uriList.getStatus() != 1) {
				entryList.setResult(uriList);
				return entryList;
			}
			// ファイルリストのURLが存在するか確認
			Uri uri = uriList.getUri("filelist");
			// If the URI list has no filelist entry, flag and key stay empty and getFileList is
			// called with them unchanged.
			if (uri != null) {
				List<String> searchKeyList = Util.getSearchParamsFromUri(uri.toString());
				if (searchKeyList != null) {
					searchFlag = searchKeyList.get(0);	// URLの0番目が検索フラグ
					searchKey = searchKeyList.get(1);	// URLの1番目が検索キー
					// The pair is saved with commit(), which writes synchronously, so every later
					// call for this user skips the URI lookup.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("root_search_flag", searchFlag);
					editor.putString("root_search_key", searchKey);
					editor.commit();
				}

			}
		} else if (!groupId.equals("0")){
			// グループのルートID取得
			UriList uriList = getServiceUri();
			if (uriList.getStatus() != 1) {
				entryList.setResult(uriList);
				return entryList;
			}
			// 指定したグループのEntryを取得
			Entry groupEntry = uriList.getGroupEntry(groupId);
			// An unknown group ID ends the call with status 14 and no listing.
			if (groupEntry == null) {
				entryList.setStatus(14);
				return entryList;
			}
			// Group roots are listed as folder searches with flag "1" and the group's root folder
			// ID, which also makes getFileList report that ID as the current folder.
			searchFlag = CAT_FOLDER;
			searchKey = groupEntry.getFolderId();
		}

		// ファイル／フォルダ一覧を取得
		tempList = getFileList(searchFlag, searchKey, searchTarget, pageNo, showLimit, searchFileName, groupId);

		if (searchFileName == null || searchFileName.length() == 0) {
			// 「マイポケアプリ_」で始まるフォルダを一旦リストから除外する
			List< Entry > tempEntryList = new ArrayList< Entry >();
			// Only a successful page is filtered. Iterating over a toArray copy lets entries be
			// removed from the live list without a ConcurrentModificationException.
			if (tempList.getStatus() == 1) {
				Object[] objList = tempList.getEntryList().toArray();
				for (int j = 0; j < objList.length; j++) {
					Entry chkEntry = (Entry) objList[j];
					// Only non-file entries (kind other than 0) carrying the prefix are pulled
					// out; files with the same prefix stay where they are.
					if (chkEntry.getKind() != 0 && chkEntry.getFileName().startsWith("マイポケアプリ_")) {
						tempList.getEntryList().remove(chkEntry);
						tempEntryList.add(chkEntry);
					}
				}
			}
			List<Entry> mpEntryList = new ArrayList<Entry> ();
			// 先頭ページの場合は「マイポケアプリ_」フォルダを全ページから集めてリストの先頭に追加する
			if (pageNo == 1 && searchTarget != 2) {
				// This runs only for page 1 with a searchTarget other than 2; on any other page
				// the folders removed above are dropped, so they appear only at the head of the
				// first page.
				int top = 1;
				while (true) {
					// entryList is reused as scratch here: folder pages of searchKey are fetched
					// with target 1 and page size 200, and any failure returns the filtered list
					// without the prefixed folders.
					entryList = getFileList(CAT_FOLDER, searchKey, 1, top, MAX_SHOW_LIMIT, null, groupId);
					if (entryList.getStatus() != 1) {
						return tempList;
					}
					Iterator<Entry> iterator = entryList.getEntryList().iterator();
					while(iterator.hasNext()) {
						Entry mChkEntry = iterator.next();
						if (mChkEntry.getKind() != 0 && mChkEntry.getFileName().startsWith("マイポケアプリ_")) {
							mpEntryList.add(mChkEntry);
						}
					}
					// 全て取得できたらループ中断
					if (entryList.getCount() <= top * MAX_SHOW_LIMIT) {
						// If the full scan found no prefixed folders but the current page had
						// some, the ones removed from this page are put back instead.
						if (mpEntryList.size() == 0 && tempEntryList.size() > 0) {
							mpEntryList = tempEntryList;
						}
						int i = 0;
						// 元リストの先頭に「マイポケアプリ_」フォルダを追加する
						Iterator<Entry> entryIterator = mpEntryList.iterator();
						while(entryIterator.hasNext()) {
							Entry mpEntry = entryIterator.next();
							// Inserting at increasing indexes keeps the prefixed folders in scan
							// order ahead of the page's other entries.
							tempList.getEntryList().add(i++, mpEntry);
						}
						break;
					}
					// Another page is fetched only while the count exceeds what has been covered:
					// with 450 entries, pages 1 and 2 continue (450 > 200, 450 > 400) and page 3
					// ends the scan (450 ≤ 600).
					top++;
				}
			}
		}

		return tempList;
	}

	/**
	 * ファイルタイプ一覧を取得する。
	 * 
	 * @return ファイルタイプ一覧
	 */
	EntryList getFileTypeList() {
		// URIを設定
		String urlString = String.format("%s/type", getConst().END_POINT_FILE);
		// 戻り値を取得
		EntryList entryList = Util.getEntryList(this, 9, urlString, false);

		return entryList;
	}

	/**
	 * ファイル／フォルダの詳細情報を取得する。
	 * 
	 * @param fileId ファイルID
	 * @param groupId グループID
	 * @return ファイル情報
	 */
	FileInfo getFileInfo(String fileId, String groupId) {
		// Fetches one item's details through mode 0 of the file/edit URL and parses them into a
		// FileInfo. A null fileId returns a fresh FileInfo with no status set, before the login
		// check is reached.
		final SessionManager session = SessionManager.getInstance();
		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ID指定チェック
		if (fileId == null) {
			fileInfo = new FileInfo();
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		// URIを設定
		String urlString = String.format("%s/file/edit/file_id=%s/mode=%d/group_id=%s", getConst().END_POINT_FILE, fileId, 0, groupId);

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		try {
			// URIとインスタンスを取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// As in getServiceUri, the finally block stamps status 0 and HTTP code -1 onto the
				// object returned here.
				fileInfo = new FileInfo();
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);
				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータスで正常／不正常を判断
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					fileInfo = new FileInfo();
					return fileInfo;
				}

				// 結果を取得
				fileInfo = Util.handleFileInfoParseProcess(66, process);
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else {
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					// Only the error code and message are copied from the parsed error result,
					// whereas getFile and addFolder copy the whole result with setResult.
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
			}
			// ステータスの設定
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		return fileInfo;
	}

	/**
	 * ファイル本体を取得する。
	 * @param fileId ファイルID。
	 * @param destFile ダウンロード先ファイル。
	 * @param groupId 取得対象グループID
	 * @return ファイル情報オブジェクト。
	 */
	FileInfo getFile(String fileId, File destFile, String groupId) {
		// Downloads a file's body through mode 2 of the same file/edit URL that getFileInfo uses
		// with mode 0. destFile is given to the process before doProcess, so the body is written
		// there during the request, and the reply is then parsed into the returned FileInfo.
		final SessionManager session = SessionManager.getInstance();
		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ID指定チェック
		if (fileId == null) {
			fileInfo = new FileInfo();
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		// URIを設定
		String urlString = String.format("%s/file/edit/file_id=%s/mode=%d/group_id=%s", getConst().END_POINT_FILE, fileId, 2, groupId);

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		try {
			// URIとインスタンスを取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// プロセス種別を指定
			process.setProcessType(43777);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				fileInfo = new FileInfo();
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// 書き出し先ファイルを指定
				process.setDownloadFile(destFile);
				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータスで正常／不正常を判断
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					fileInfo = new FileInfo();
					return fileInfo;
				}

				fileInfo = Util.handleFileInfoParseProcess(66, process);
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else {
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;

					// エラーの理由を取得（ダウンロード失敗）
					if (process.isDwonloadIOError()) {
						// A network failure that the process marks as a download I/O error is
						// reported as status 16 instead of 2, while the HTTP code stays 0.
						status = 16;
					}
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setResult(r);
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
			}
			// ステータスの設定
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		return fileInfo;
	}

	/**
	 * ファイルを追加する。
	 * 
	 * @param parentFolderId フォルダID
	 * @param filePath ファイルパス
	 * @param fileName ファイル名
	 * @param shotDate 撮影日時
	 * @param latitude 撮影位置（北緯）
	 * @param longitude 撮影位置（東経）
	 * @param summary 概要
	 * @param tagIds タグ一覧
	 * @param listener アップロード状況を受け取るリスナー
	 * @param updateDate 更新日時
	 * @param isBackup バックアップとしてアップロードするか
	 * @param groupId 対象グループID
	 * @return ファイル情報
	 */
	FileInfo addFile(String parentFolderId, String filePath, String fileName, Date shotDate, String latitude, String longitude, String summary, List<String> tagIds,
			IListener listener, Date updateDate, Boolean isBackup, String groupId) {
		// Uploads a local file as a new item in parentFolderId, sending its metadata as request
		// headers; on success, non-empty tagIds are applied with a second request through
		// changeFileInfo, whose result is not checked. A null path or name and a missing file both
		// end with status 3 before any network use.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// パラメータチェック
		if (filePath == null || fileName == null) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(3);
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		File f = new File(filePath);
		// ファイルの存在チェック
		if (!f.exists()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(3);
			return fileInfo;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		// アクセス先となるファイル／フォルダ関連のURIを設定
		String urlString;
		// isBackup is unboxed here, so it must not be null. Backup uploads use the extended
		// endpoint with the group before the folder in the URL and a separate process type; normal
		// uploads put the folder first.
		if (isBackup) {
			urlString = String.format(getConst().URL_FILE_ADD_BACKUP_FILE, getConst().END_POINT_FILE_EX, groupId, parentFolderId);
		} else {
			urlString = String.format(getConst().URL_FILE_ADD_FILE, getConst().END_POINT_FILE, parentFolderId, groupId);
		}

		try {
			// URIとインスタンスを取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// バックアップの場合はプロセス種別を変更
			if (isBackup) {
				process.setProcessType(43779);
			}

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// Because this method's finally block only fills in a null fileInfo, the status 2
				// and code 0 set here reach the caller unchanged.
				fileInfo = new FileInfo();
				fileInfo.setStatus(2);
				fileInfo.setHttpStatusCode(0);
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(1);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// ヘッダにContent type、またはファイル名を設定
				process.setRequestHeader("Content-Type", "image/jpeg");
				// Content-Type is always image/jpeg whatever the file holds; the name is
				// URL-encoded before going into the Slug header.
				process.setRequestHeader("Slug", Util.encodeURL(fileName));

				// ヘッダに概要を設定
				if (summary != null && summary.length() > 0) {
					process.setRequestHeader("X-Comment", Util.encodeURL(summary));
				}

				// ヘッダに撮影日を設定
				if (shotDate != null && shotDate.getYear() > 0 && shotDate.getYear() < 10000) {
					// Date.getYear() is the year minus 1900, so a 2015 date yields 115 and passes;
					// a date in 1900 or earlier sends no shooting-date header.
					String s = Util.getDateFormatString(shotDate, "yyyy-MM-dd'T'HH:mm");
					process.setRequestHeader("X-ShootingDate", s);
				}

				// ヘッダに撮影位置（北緯）を設定
				if (latitude != null && latitude.length() > 0) {
					try {
						// A latitude that does not parse as a double is logged and its header left
						// out, so the upload still goes ahead.
						double lat = Double.parseDouble(latitude);
						// The %3.13f format fixes 13 decimals, so "35.68" is sent as
						// 35.6800000000000.
						process.setRequestHeader("X-Latitude", String.format("%3.13f", lat));
					} catch (Throwable e) {
						DebugUtil.printStackTrace(e);
					}
				}

				// ヘッダに撮影位置（東経）を設定
				if (longitude != null && longitude.length() > 0) {
					try {
						double lng = Double.parseDouble(longitude);
						process.setRequestHeader("X-Longitude", String.format("%3.13f", lng));
					} catch (Throwable e) {
						DebugUtil.printStackTrace(e);
					}
				}

				// ヘッダに更新日を設定
				if (updateDate != null && updateDate.getYear() > 0 && updateDate.getYear() < 10000) {
					String s = Util.getDateFormatString(updateDate, "yyyy-MM-dd'T'HH:mm");
					process.setRequestHeader("X-UpdateDate", s);
				}

				// 進捗リスナーを設定
				process.setListener(listener);

				// 送信ファイルを設定
				process.setUploadFile(f);

				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータスで正常／不正常を判断
			if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
				// 正常
				status = 1;

				// 結果をパースしてファイル情報を作成
				fileInfo = Util.handleFileInfoParseProcess(65, process);
				// Success here means HTTP 201, not 200; a parse failure still turns it into status
				// 3 with code 0.
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}

				// 返値の更新
				fileInfo.setStatus(status);
				// Status and code are written here in the success path because the finally block
				// below leaves an existing fileInfo untouched.
				fileInfo.setHttpStatusCode(httpStatusCode);

				// 通信キャンセルされていないか確認
				if (!isCancel()) {
					// タグが指定されている場合
					if (tagIds != null && tagIds.size() > 0) {
						// タグを追加
						changeFileInfo(fileInfo.getFileId(), fileInfo.getFileName(), shotDate, latitude, longitude, summary, tagIds, null, groupId, null, null);
					}
				}
			} else {
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
					// The error branch sets status itself for the same reason as the success
					// branch.
					fileInfo.setStatus(status);
					fileInfo.setHttpStatusCode(httpStatusCode);
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			// Exceptions in this method report status 3, whereas the read methods report 0.
			status = 3;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
				// ステータスの設定
				fileInfo.setStatus(status);
				fileInfo.setHttpStatusCode(httpStatusCode);
			}
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		// The cache expiry runs after every outcome that reaches this point, failures included, as
		// long as the cache is enabled and the device is online.
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}

	/**
	 * フォルダを追加する。
	 * 
	 * @param parentFolderId フォルダID
	 * @param folderName フォルダ名
	 * @param summary 概要
	 * @param groupId 対象グループID
	 * @return ファイル情報
	 */
	FileInfo addFolder(String parentFolderId, String folderName, String summary, String groupId) {
		// Creates a folder from an XML body built by AtomSerializer, with HTTP 201 counted as
		// success. If the reply carries no folder ID, it searches the parent's children page by
		// page for an entry with the same name and takes that ID. getFolderId, getFolderIdByPath,
		// getDefaultFolderId and getUploadFolder create their missing folders through this method.
		DebugUtil.LOG.d(TAG, "addFolder: parent=%s name=%s groupId=%s", parentFolderId, folderName, groupId);

		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		// アクセス先となるファイル／フォルダ関連のURIを設定
		String urlString = String.format(getConst().URL_FILE_ADD_FOLDER, getConst().END_POINT_FILE_EX, groupId, parentFolderId);

		try {
			// URI／インスタンスの取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// This return sets no status, so the finally block stamps status 0 and HTTP code
				// -1 onto the new object.
				fileInfo = new FileInfo();
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(1);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// フォルダ追加／変更のXMLを生成して設定
				String requestBody = AtomSerializer.getInstance().createAddChangeFolderXml(folderName, summary);
				// getBytes() encodes the XML with the platform default charset.
				process.setRequestBody(requestBody.getBytes());

				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコードの退避
			httpStatusCode = process.getHttpStatus();
			if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
				// 正常
				status = 1;

				// 結果をパースしてファイル情報を作成
				fileInfo = Util.handleFileInfoParseProcess(69, process);
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else {
				// 異常判定
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setResult(r);
				}
			}
		} catch(Throwable e) {
			httpStatusCode = -1;
			// As in addFile, an exception here reports status 3 rather than 0.
			status = 3;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
			}
			// ステータスの設定
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		// Feeds are expired before the name search below, which reads the parent's listing through
		// getFileList and its cache.
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		// フォルダIDが取得できなかった場合は一覧から同名のフォルダを探して取得する
		if (fileInfo.getFolderId().length() == 0) {
			// The name search runs only after a successful create; a failed listing copies its
			// result into fileInfo and ends the search.
			if (fileInfo.getStatus() == 1) {
				int getPageNo = 1;
				boolean isGetOnece = false;
				while (true) {
					// An empty search name keeps getFileList's cache enabled, and only the
					// parent's children are listed, 200 per page.
					EntryList childEntryList = getFileList(CAT_FOLDER, parentFolderId, 3, getPageNo, MAX_SHOW_LIMIT, "", groupId);
					if (childEntryList.getStatus() != 1) {
						fileInfo.setResult(childEntryList);
						break;
					}
					Iterator<Entry> iterator = childEntryList.getEntryList().iterator();
					while(iterator.hasNext()) {
						Entry mChkEntry = iterator.next();
						// The first exact name match supplies the folder ID and ends both loops.
						if (mChkEntry.getFileName().equals(folderName)) {
							// 今回作成したフォルダ名が見つかったらそのフォルダIDを代入ループ抜け
							fileInfo.setFolderId(mChkEntry.getFolderId());
							isGetOnece = true;
							DebugUtil.LOG.d(TAG, "addFolder exist " + folderName + " folderId:" + fileInfo.getFolderId());
							break;
						}
					}
					if (isGetOnece) {
						break;
					}
					// Paging stops once the pages read cover the count: with 350 children, page 1
					// continues (200 < 350) and page 2 stops (400 ≥ 350).
					if (getPageNo * MAX_SHOW_LIMIT >= childEntryList.getCount()) {
						break;
					}
					getPageNo++;
				}
			}
		}

		return fileInfo;
	}

	/**
	 * ファイルを削除する。
	 * 
	 * @param fileId ファイルID
	 * @param groupId グループID
	 * @return ファイル情報
	 */
	FileInfo deleteFile(String fileId, String groupId) {
		// Deletes an item by fileId. fileInfo is created up front, so a null fileId returns it
		// with no status set, while a missing login returns status 4; from the request on, the
		// finally block always writes status and code onto whichever object fileInfo holds.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = new FileInfo();

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ID指定チェック
		if (fileId == null) {
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo.setStatus(4);
			return fileInfo;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		// URIを設定
		String urlString = String.format(getConst().URL_FILE_DELETE_FILE, getConst().END_POINT_FILE, fileId, groupId);

		try {
			// URL／インスタンス取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// Java evaluates the return value before the finally block runs, and that block
				// writes the status 2 and code 0 set here onto this same object.
				fileInfo = new FileInfo();
				status = 2;
				httpStatusCode = 0;
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理に使用するメソッドを指定
				process.setHttpMethod(3);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// リクエストの実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコードの退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータス正常／異常判定
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// On success the cached image for this file is removed, but only when the cache is
				// enabled and the device is online; an offline delete leaves it cached.
				CacheManager cm = getService().getCache();
				if (cm != null && cm.isCacheManagerEnabled()) {
					if (isNetworkState()) {
						cm.deleteImage(fileId);
					}
				}

			} else {
				// 異常判定
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					// The new FileInfo replaces the pre-made one, and the finally block still
					// writes status 3 and the HTTP code onto it.
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
				}
			}
		} catch(Throwable e) {
			httpStatusCode = -1;
			status = 0;
		} finally {
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}

	/**
	 * ファイルをコピーする。
	 * 
	 * @param groupId コピー対象グループID
	 * @param fileId ファイルID
	 * @param targetGroupId コピー先グループID
	 * @param targetFolderId コピー先フォルダID
	 * @return ファイル情報
	 */
	FileInfo copyFile(String groupId, String fileId, String targetGroupId, String targetFolderId) {
		// Copies an item into targetFolderId of targetGroupId using an XML body. Success is HTTP
		// 200 and no reply body is parsed, so a successful result carries only status and HTTP
		// code.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = new FileInfo();

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ID指定チェック
		if (fileId == null) {
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo.setStatus(4);
			return fileInfo;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		// URIを設定
		String urlString = String.format(getConst().URL_FILE_COPY_FILE, getConst().END_POINT_FILE, groupId, fileId, targetGroupId, targetFolderId);

		try {
			// URL／インスタンス取得
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				// As in deleteFile, the finally block writes these values onto the object being
				// returned.
				fileInfo = new FileInfo();
				status = 2;
				httpStatusCode = 0;
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(2);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// ファイルコピーのXMLを生成して設定
				String requestBody = AtomSerializer.getInstance().createCopyFileXml();
				process.setRequestBody(requestBody.getBytes());

				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコードの退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータス正常／異常判定
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

			} else {
				// 異常判定
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
				}
			}
		} catch(Throwable e) {
			httpStatusCode = -1;
			status = 0;
		} finally {
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}



	/**
	 * ファイル情報を変更する。<br>
	 * 引数のshotDate に対して以下の状況の指定ができる。<br>
	 * <br>
	 * ・(Date).getTime() == -1で日付データ削除<br>
	 * ・日付指定(各日付のgetYear()に1～9999以内の年が設定されていること)<br>
	 * ・null指定で更新しない<br>
	 * <br>
	 * 引数のlatitude,longitudeに対して以下の状況の指定ができる。<br>
	 * <br>
	 * ・空文字で削除<br>
	 * ・値指定<br>
	 * ・null指定で更新しない<br>
	 * 
	 * @param fileId ファイルID
	 * @param fileName ファイル名
	 * @param shotDate 撮影日時
	 * @param latitude 撮影位置（北緯）
	 * @param longitude 撮影位置（東経）
	 * @param summary 概要
	 * @param tagIds タグ一覧
	 * @param folderId フォルダID（backupの場合に指定）
	 * @param groupId 対象グループID
	 * @param sceneIds シーン一覧
	 * @param faceIds 顔一覧
	 * @return ファイル情報
	 */
	FileInfo changeFileInfo(String fileId,
								String fileName,
								Date shotDate,
								String latitude,
								String longitude,
								String summary,
								List<String> tagIds,
								String folderId,
								String groupId,
								List<String> sceneIds,
								List<String> faceIds) {
		// Updates an item's metadata: dates and coordinates travel in headers, while name, summary
		// and ID lists go in an XML body. A non-null folderId switches to the backup URL and body,
		// which carry no tags, scenes or faces. A null shotDate, latitude or longitude sends no
		// header for that field.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		// アクセス先URLを設定
		String urlString = null;
		if (folderId == null) {
			// backupではない場合はfileIdを設定
			urlString = String.format(getConst().URL_FILE_CHANGE_FILE, getConst().END_POINT_FILE, fileId, groupId);
		} else {
			// backupの場合はfolderIdとfileIdを設定
			urlString = String.format(getConst().URL_FILE_CHANGE_BACKUP_FILE, getConst().END_POINT_FILE_EX, groupId, folderId, fileId);
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		try {
			// インスタンス作成、実行
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				fileInfo = new FileInfo();
				return fileInfo;
			}

			try {
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(2);

				// ヘッダにWSSE認証情報を設定
				String wsseString = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(),
						session.getPassword(), session.getClientCode(),
						session.getIdType());
				process.setRequestHeader("X-WSSE", wsseString);

				// ヘッダに撮影日時を設定
				if( shotDate != null){
					// A Date whose getTime() is -1 acts as a delete marker and sends %00; any
					// other date must pass the getYear() range check, or no header is sent.
					if (shotDate.getTime() == -1) {
						// nullを指定して削除
						process.setRequestHeader("X-ShootingDate", "%00");
					} else {
						// 年が1～9999以内であることをチェック
						if (shotDate.getYear() > 0 && shotDate.getYear() < 10000) {
							// 文字列に変換
							String s = Util.getDateFormatString(shotDate, "yyyy-MM-dd'T'HH:mm");
							process.setRequestHeader("X-ShootingDate", s);
						}
					}
				}

				// ヘッダに位置情報（北緯）を設定
				if (latitude != null) {
					// An empty string clears the value with %00, null leaves it untouched, and
					// unparsable text is logged and skipped.
					if (latitude.length() == 0) {
						// 空文字なので削除
						process.setRequestHeader("X-Latitude", "%00");
					} else {
						// 値設定
						try {
							double lat = Double.parseDouble(latitude);
							process.setRequestHeader("X-Latitude", String.format("%3.13f", lat));
						} catch (Throwable e) {
							DebugUtil.printStackTrace(e);
						}
					}
				}

				// ヘッダに位置情報（東経）を設定
				if (longitude != null) {
					if (longitude.length() == 0) {
						// 空文字なので削除
						process.setRequestHeader("X-Longitude", "%00");
					} else {
						// 値設定
						try {
							double lng = Double.parseDouble(longitude);
							process.setRequestHeader("X-Longitude", String.format("%3.13f", lng));
						} catch (Throwable e) {
							DebugUtil.printStackTrace(e);
						}
					}
				}

				// タグIDのカンマ区切り文字列を作成
				StringBuilder tagString = new StringBuilder();
				// IDs are comma-joined with null and empty ones skipped: ["a", "", null, "b"]
				// gives "a,b", and a null tag list gives an empty string.
				if (tagIds != null) {
					for (int i = 0; i < tagIds.size(); i++) {
						String tagId = tagIds.get(i);
						if(tagId != null && tagId.length() !=0){
							if (tagString.length() > 0) {
								tagString.append(",");
							}
							tagString.append(tagId);
						}
					}
				}

				// シーンIDのカンマ区切り文字列を作成
				String sceneIdsTagStr = null;
				// Unlike the tags, a null scene list stays null rather than becoming an empty
				// string and is passed to the serializer that way, while an empty list gives "".
				if (sceneIds != null) {
					StringBuilder sceneIdsTagString = new StringBuilder();
					for (int i = 0; i < sceneIds.size(); i++) {
						String sceneId = sceneIds.get(i);
						if (sceneId != null && sceneId.length() != 0) {
							if (sceneIdsTagString.length() > 0) {
								sceneIdsTagString.append(",");
							}
							sceneIdsTagString.append(sceneId);
						}
					}
					sceneIdsTagStr = sceneIdsTagString.toString();
				}

				// 顔IDのカンマ区切り文字列を作成
				String faceIdsTagStr = null;
				if (faceIds != null) {
					StringBuilder faceIdsTagString = new StringBuilder();
					for (int i = 0; i < faceIds.size(); i++) {
						String faceId = faceIds.get(i);
						if (faceId != null && faceId.length() != 0) {
							if (faceIdsTagString.length() > 0) {
								faceIdsTagString.append(",");
							}
							faceIdsTagString.append(faceId);
						}
					}
					faceIdsTagStr = faceIdsTagString.toString();
				}

				// XMLを生成
				String requestBody = null;
				// backupではない場合
				if (folderId == null) {
					requestBody = AtomSerializer.getInstance().createChangeFileXml(fileName,
																					summary,
																					tagString.toString(),
																					sceneIdsTagStr,
																					faceIdsTagStr);
				} else {
					// backupの場合
					requestBody = AtomSerializer.getInstance().createChangeBackupFileXml(fileName,
																			summary,
																			null);
				}

				// リクエストボディを設定して処理実行
				process.setRequestBody(requestBody.getBytes());
				process.doProcess();
			} finally {
				procMgr.unregistProcess(process);
			}

			httpStatusCode = process.getHttpStatus();

			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 通信に成功した場合の処理
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					fileInfo = new FileInfo();
					return fileInfo;
				}

				// ファイル情報を取得
				fileInfo = Util.handleFileInfoParseProcess(67, process);
				// パース結果を確認
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else if (process.isNetworkError()) {
				// ネットワークエラーの場合の処理

				// ステータスを更新
				httpStatusCode = 0;
				status = 2;
			} else {
				// ファイル変更に失敗した場合の処理

				// ステータスを更新
				status = 3;

				// 処理
				Result result = Util.handleBadRequestProcess(process);
				fileInfo = new FileInfo();
				fileInfo.setErrorCode(result.getErrorCode());
				fileInfo.setErrorMessage(result.getErrorMessage());
			}
		} catch (Throwable e) {
			// 例外発生時はとりあえず抜ける
			httpStatusCode = -1;
			status = 0;
		} finally {
			if (fileInfo == null) {
				fileInfo = new FileInfo();
			}
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}

	/**
	 * フォルダ情報を変更する。
	 * @param currentFolderId 親フォルダID。
	 * @param folderId フォルダID。
	 * @param folderName フォルダ名
	 * @param summary 概要
	 * @param groupId 対象グループID。
	 * @return ファイル情報。
	 */
	FileInfo changeFolderInfo(String currentFolderId, String folderId, String folderName, String summary, String groupId) {
		// Changes a folder's name and summary through an XML body; the URL names both the parent
		// (currentFolderId) and the folder itself, and the reply is parsed with the same code as
		// in changeFileInfo.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		// アクセス先URLを設定
		String urlString = String.format(getConst().URL_FILE_CHANGE_FOLDER, getConst().END_POINT_FILE_EX, groupId, currentFolderId, folderId);

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		try {
			// インスタンス作成、実行
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				fileInfo = new FileInfo();
				return fileInfo;
			}

			try {
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(2);

				// ヘッダにWSSE認証情報を設定
				String wsseString = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsseString);

				// XMLを生成
				String requestBody = AtomSerializer.getInstance().createChangeFolderInfoXml(folderName, summary);

				// リクエストボディを設定して処理実行
				process.setRequestBody(requestBody.getBytes());
				process.doProcess();
			} finally {
				procMgr.unregistProcess(process);
			}

			httpStatusCode = process.getHttpStatus();

			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 通信に成功した場合の処理
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					fileInfo = new FileInfo();
					return fileInfo;
				}

				// ファイル情報を取得
				fileInfo = Util.handleFileInfoParseProcess(67, process);
				// パース結果を確認
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else if (process.isNetworkError()) {
				// ネットワークエラーの場合の処理

				// ステータスを更新
				httpStatusCode = 0;
				status = 2;
			} else {
				// フォルダ変更に失敗した場合の処理

				// ステータスを更新
				status = 3;

				// 処理
				Result result = Util.handleBadRequestProcess(process);
				fileInfo = new FileInfo();
				fileInfo.setErrorCode(result.getErrorCode());
				fileInfo.setErrorMessage(result.getErrorMessage());
			}
		} catch (Throwable e) {
			// 例外発生時はとりあえず抜ける
			httpStatusCode = -1;
			status = 0;
		} finally {
			if (fileInfo == null) {
				fileInfo = new FileInfo();
			}
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}

	/**
	 * ファイルを上書き保存する。
	 * <pre>
	 * アップロード成功後、タグが指定されていればタグを更新する。
	 * </pre>
	 * @param folderId フォルダID。
	 * @param fileId 上書きするファイルのID。
	 * @param filePath ファイルパス。
	 * @param fileName ファイル名。
	 * @param shotDate 撮影日時。
	 * @param latitude 撮影位置（北緯）。
	 * @param longitude 撮影位置（東経）。
	 * @param summary 概要。
	 * @param tagIds タグ一覧。
	 * @param listener アップロード状況を受け取るリスナー。
	 * @param updateDate 更新日時。
	 * @param groupId 対象グループID。
	 * @return ファイル情報。
	 */
	FileInfo overwriteFile(String folderId, String fileId, String filePath, String fileName, Date shotDate, String latitude, String longitude, String summary, List<String> tagIds, IListener listener,
			Date updateDate, String groupId) {
		// Replaces an existing file's body by uploading the local file to a URL naming both folder
		// and file. Headers, the HTTP 201 success rule, the tag follow-up, status handling and
		// cache expiry are the same as in addFile, without a backup variant.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// パラメータチェック
		if (filePath == null || fileName == null) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(3);
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		File f = new File(filePath);
		// ファイルの存在チェック
		if (!f.exists()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(3);
			return fileInfo;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		String urlString = String.format(getConst().URL_FILE_OVERWRITE_FILE, getConst().END_POINT_FILE_EX, groupId, folderId, fileId);

		try {
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				fileInfo = new FileInfo();
				fileInfo.setStatus(2);
				fileInfo.setHttpStatusCode(0);
				return fileInfo;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理メソッドの設定
				process.setHttpMethod(1);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// ヘッダにContent type、またはファイル名を設定
				process.setRequestHeader("Content-Type", "image/jpeg");
				process.setRequestHeader("Slug", Util.encodeURL(fileName));

				// ヘッダに概要を設定
				if (summary != null && summary.length() > 0) {
					process.setRequestHeader("X-Comment", Util.encodeURL(summary));
				}

				// ヘッダに撮影日を設定
				if (shotDate != null && shotDate.getYear() > 0 && shotDate.getYear() < 10000) {
					String s = Util.getDateFormatString(shotDate, "yyyy-MM-dd'T'HH:mm");
					process.setRequestHeader("X-ShootingDate", s);
				}

				// ヘッダに撮影位置（北緯）を設定
				if (latitude != null && latitude.length() > 0) {
					try {
						double lat = Double.parseDouble(latitude);
						process.setRequestHeader("X-Latitude", String.format("%3.13f", lat));
					} catch (Throwable e) {
						DebugUtil.printStackTrace(e);
					}
				}

				// ヘッダに撮影位置（東経）を設定
				if (longitude != null && longitude.length() > 0) {
					try {
						double lng = Double.parseDouble(longitude);
						process.setRequestHeader("X-Longitude", String.format("%3.13f", lng));
					} catch (Throwable e) {
						DebugUtil.printStackTrace(e);
					}
				}

				// ヘッダに更新日を設定
				if (updateDate != null && updateDate.getYear() > 0 && updateDate.getYear() < 10000) {
					String s = Util.getDateFormatString(updateDate, "yyyy-MM-dd'T'HH:mm");
					process.setRequestHeader("X-UpdateDate", s);
				}

				// 進捗リスナーを設定
				process.setListener(listener);

				// 送信ファイルを設定
				process.setUploadFile(f);

				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータスで正常／不正常を判断
			if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
				// 正常
				status = 1;

				// 結果をパースしてファイル情報を作成
				fileInfo = Util.handleFileInfoParseProcess(65, process);
				if (fileInfo.getStatus() == 5) {
					// 結果解析に失敗
					httpStatusCode = 0;
					status = 3;
				}

				// 返値の更新
				fileInfo.setStatus(status);
				fileInfo.setHttpStatusCode(httpStatusCode);

				// 通信キャンセルされていないか確認
				if (!isCancel()) {
					// タグが指定されている場合
					if (tagIds != null && tagIds.size() > 0) {
						// タグを追加
						changeFileInfo(fileInfo.getFileId(), fileInfo.getFileName(), shotDate, latitude, longitude, summary, tagIds, null, groupId, null, null);
					}
				}
			} else {
				if (process.isNetworkError()) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
					fileInfo.setStatus(status);
					fileInfo.setHttpStatusCode(httpStatusCode);
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			status = 3;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
				// ステータスの設定
				fileInfo.setStatus(status);
				fileInfo.setHttpStatusCode(httpStatusCode);
			}
		}

		// キャッシュが無効でないか確認
		CacheManager cacheMgr = getService().getCache();
		if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
			// ネットワークに接続されているか確認
			if (isNetworkState()) {
				// 全フィードを期限切れに変更
				cacheMgr.setAllFeedsExpired();
			}
		}

		return fileInfo;
	}

	/**
	 * ダウンロード用URL一覧を取得する。
	 * @param ids ファイル／フォルダIDの配列。
	 * @param kinds 種類の配列。
	 * @return URLリスト。
	 */
	UriList getDownloadUrl(String[] ids, int[] kinds) {

		// Requests download URLs for a set of items. getFileIdString first expands folders and
		// albums into a comma-joined list of file IDs kept in mFileIds, and that field is then
		// sent in the XML body, so the two steps must run in this order on the same instance.
		final SessionManager session = SessionManager.getInstance();

		UriList uriList = getFileIdString(ids, kinds);
		// Any failure from the expansion, including status 5 when no file IDs were found, is
		// returned as is.
		if (uriList.getStatus() != 1) {
			return uriList;
		}

		// The expansion result is discarded so the finally block can recognise a list that was
		// never assigned and create one.
		uriList = null;

		String idsString = mFileIds;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			uriList = new UriList();
			uriList.setStatus(2);
			uriList.setHttpStatusCode(0);
			return uriList;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			uriList = new UriList();
			uriList.setStatus(4);
			return uriList;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		String urlString = String.format("%s/downloadurl/post/", getConst().END_POINT_FILE);

		try {
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				uriList = new UriList();
				return uriList;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理に使用するメソッドを指定
				process.setHttpMethod(1);

				// ヘッダにWSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// XMLを設定
				String body = AtomSerializer.getInstance().createFileDownloadUrlXml(idsString);
				process.setRequestBody(body.getBytes());

				// 処理の実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスコートを退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータス正常／異常判定
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					uriList = new UriList();
					return uriList;
				}

				// 取得結果にもとづいてURIリストを取得
				uriList = Util.handleUriListParseProcess(53, process);
				if (uriList.getStatus() == 5) {
					// 結果リスト解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			} else {
				// ネットワークエラー発生
				if (process.isNetworkError()) {
					httpStatusCode = 0;
					status = 2;
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					uriList = new UriList();
					uriList.setResult(r);
				}
			}
		} catch(Throwable e) {
			httpStatusCode = -1;
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (uriList == null) {
				// 生成
				uriList = new UriList();
			}
			// ステータスの設定
			uriList.setStatus(status);
			uriList.setHttpStatusCode(httpStatusCode);
		}

		return uriList;
	}

	/**
	 * 端末側のディレクトリ内をファイルリストとして取得する。
	 * @param root ルートディレクトリ。
	 * @return ファイルリスト。
	 */
	EntryList getLocalFileList(File root) {
		// Lists one local directory level without recursion, newest first, skipping hidden items.
		// A hidden root returns an empty list with no status set; a root that listFiles cannot
		// read returns status 1 with count 0.
		EntryList fileList = new EntryList();

		// ルートが隠しフォルダでないか確認
		if (!root.isHidden()) {
			// 指定したディレクトリ階層のファイル／フォルダを全取得
			File[] flist = root.listFiles();
			if (flist != null) {
				// 最終更新日時の新しい順でソート
				Arrays.sort(flist, new FileComparator());

				// 返値リストへ格納
				int count = 0;
				// A cancel ends the loop early, and the entries gathered so far are still returned
				// with status 1 and their count.
				for (int i = 0; i < flist.length && !isCancel(); i++) {
					if (!flist[i].isHidden() && flist[i].exists()) {
						// アイテム１つ作成
						Entry item = new Entry();
						item.setFileName(flist[i].getName());
						item.setLocalPath(flist[i].getAbsolutePath());
						item.setModified(flist[i].lastModified());
						item.setScheme("file");

						// ファイルの場合
						if (flist[i].isFile()) {
							// Files are kind 0 sized by byte length; local photos get type 1 plus
							// shooting date and coordinates read from the image, movies get type 2
							// from movie metadata, and everything else type 3.
							item.setKind(0);
							item.setFileSize(String.valueOf(flist[i].length()));

							// 拡張子を取得
							SuffixData data = MyPocketUtils.getSuffixData(flist[i].getAbsolutePath());

							// ローカルファイルの画像の場合は付加情報を取得
							if (data != null && data.isPhotoLocal) {
								item.setFileType(1);

								// EXIF付加情報を取得
								ImageData exifData = MyPocketUtils.getImageDataFromUri(getService(), Uri.fromFile(flist[i]));

								if (exifData != null) {
									// 撮影日時
									if (exifData.datetaken > 0) {
										// A taken date of 0 or less is treated as absent.
										item.setShotDate(new Date(exifData.datetaken));
									}
									// 撮影位置（北緯）
									if(exifData.latitude != null){
										item.setLatitude(exifData.latitude);
									}
									// 撮影位置（東経）
									if(exifData.longitude != null){
										item.setLongitude(exifData.longitude);
									}
								}
							} else if (data != null && data.isMovie) {
								item.setFileType(2);

								// 動画の付加情報を取得
								MovieData exifData = MyPocketUtils.getMovieDataFromUri(getService(), Uri.fromFile(flist[i]));

								if (exifData != null) {
									// 撮影日時
									if (exifData.datetaken > 0) {
										item.setShotDate(new Date(exifData.datetaken));
									}
									// 撮影位置（北緯）
									if(exifData.latitude != null){
										item.setLatitude(exifData.latitude);
									}
									// 撮影位置（東経）
									if(exifData.longitude != null){
										item.setLongitude(exifData.longitude);
									}
								}
							} else {
								item.setFileType(3);
							}
						} else if (flist[i].isDirectory()) {
							item.setKind(String.valueOf(1));
						} else {
							// Items that are neither file nor directory are skipped and not
							// counted.
							continue;
						}
						fileList.addEntry(item);
						count++;
					}
				}
				fileList.setCount(Integer.toString(count));
				fileList.setStatus(1);
			} else {
				fileList.setCount(Integer.toString(0));
				fileList.setStatus(1);
			}
		}

		return fileList;
	}

	/**
	 * サーバ側のフォルダ階層を辿り、ファイルだけをリストに詰めて返す。
	 * @param folderId 対象のフォルダのID。
	 * @return ファイルリスト。
	 */
	EntryList createAllFilesList(String folderId) {
		// Walks a server folder tree depth first with an explicit stack, starting from a synthetic
		// kind-1 entry for folderId, and collects every kind-0 entry. Every listing uses group
		// "0", so only personal folders are walked.
		Stack<Entry> stack = new Stack<Entry>();
		Entry tmpFolder = new Entry();
		tmpFolder.setKind(1);
		tmpFolder.setFolderId(String.valueOf(folderId));
		stack.push(tmpFolder);

		// 結果を取得する
		EntryList entryList = new EntryList();
		int count = 0;
		while (!stack.empty()) {
			// 通信キャンセルされていないか確認
			if (isCancel()) {
				entryList.setStatus(2);
				entryList.setHttpStatusCode(0);
				return entryList;
			}

			Entry item = stack.pop();
			// Files come out in reverse listing order: a folder listing a, b, c pushes them in
			// that order and c is popped first.
			if (item.getKind() == 0) {
				// ファイルはリストに追加
				entryList.addEntry(item);
				count++;
			} else {
				// ファイルでなければサーバから取得
				String rootType = CAT_FOLDER;
				String rootId = item.getFolderId();
				// maxCount starts as the folder's total and drops by one per entry pushed, so
				// paging continues until every counted entry is seen or a page comes back empty.
				int maxCount = -1;

				// 全ページ取得するのでページNOは最初は開始ページから
				int pageNo = 1;
				boolean isNext = true;
				while (isNext) {
					EntryList therList = getFileList(rootType, rootId, 1, pageNo, MAX_SHOW_LIMIT, null, "0");

					if (therList.getStatus() != 1) {
						// An error returns a fresh list holding only the failed result, discarding
						// the files collected so far.
						EntryList errorList = new EntryList();
						errorList.setResult(therList);
						return errorList;
					}

					if (maxCount == -1) {
						maxCount = therList.getCount();
					}

					// 取得したアイテムを詰めながらpush
					List<Entry> eList = therList.getEntryList();
					if (!eList.isEmpty()) {
						Iterator<Entry> itr = eList.iterator();
						while (itr.hasNext()) {

							// 通信キャンセルされていないか確認
							if (isCancel()) {
								entryList.setStatus(2);
								entryList.setHttpStatusCode(0);
								return entryList;
							}

							// ページ内の全アイテムをスタックに詰めていく
							Entry entry = itr.next();
							stack.push(entry);

							maxCount--;
						}

						// 未取得のアイテムが残っている場合は次ページを取得
						if (maxCount > 0) {
							pageNo++;
						} else {
							isNext = false;
						}
					} else {
						// 要求したページにアイテムが無い場合
						break;
					}
				}
			}
		}

		// 返値格納
		entryList.setCount(Integer.toString(count));
		entryList.setStatus(1);

		return entryList;
	}

	/**
	 * 端末側のファイルの付加情報を取得して返す。
	 * @param fileList 付加情報取得対象のファイルリスト。
	 * @return 付加情報の入ったファイルリスト。
	 */
	EntryList getLocalFileInfoList(List<File> fileList) {
		// Builds entries for chosen local files and folders. Files get the same type and metadata
		// handling as in getLocalFileList; a folder gets the summed size of every file below it
		// and a count taken from getFileFolderList.
		EntryList items = new EntryList();
		Entry item = null;

		Iterator<File> it = fileList.iterator();
		while (it.hasNext()) {

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				items.setStatus(2);
				items.setHttpStatusCode(0);
				return items;
			}

			File f = it.next();
			// Hidden items are skipped without producing an entry.
			if (!f.isHidden()) {
				if (f.isFile()) {
					// アイテム１つ作成
					item = new Entry();
					item.setFileName(f.getName());
					item.setLocalPath(f.getAbsolutePath());
					item.setModified(f.lastModified());
					item.setScheme("file");
					item.setKind(0);
					item.setFileSize(String.valueOf(f.length()));

					// 拡張子を取得
					SuffixData data = MyPocketUtils.getSuffixData(f.getAbsolutePath());

					// ローカルファイルの画像の場合は付加情報を取得
					if (data != null && data.isPhotoLocal) {
						item.setFileType(1);

						// EXIF付加情報を取得
						ImageData exifData = MyPocketUtils.getImageDataFromUri(getService(), Uri.fromFile(f));

						if (exifData != null) {
							// 撮影日時
							if (exifData.datetaken > 0) {
								item.setShotDate(new Date(exifData.datetaken));
							}
							// 撮影位置（北緯）
							if(exifData.latitude != null){
								item.setLatitude(exifData.latitude);
							}
							// 撮影位置（東経）
							if(exifData.longitude != null){
								item.setLongitude(exifData.longitude);
							}
						}
					} else if (data != null && data.isMovie) {
						item.setFileType(2);

						// 動画の付加情報を取得
						MovieData exifData = MyPocketUtils.getMovieDataFromUri(getService(), Uri.fromFile(f));

						if (exifData != null) {
							// 撮影日時
							if (exifData.datetaken > 0) {
								item.setShotDate(new Date(exifData.datetaken));
							}
							// 撮影位置（北緯）
							if(exifData.latitude != null){
								item.setLatitude(exifData.latitude);
							}
							// 撮影位置（東経）
							if(exifData.longitude != null){
								item.setLongitude(exifData.longitude);
							}
						}
					} else {
						item.setFileType(3);
					}
					// A single file reports a count of 1.
					item.setCount(String.valueOf(1));
				} else if (f.isDirectory()) {
					// フォルダ配下のファイル／フォルダを取得
					List<File> therList = getFileFolderList(f);
					
					// 通信キャンセルされていないか確認
					if (therList == null) {
						// getFileFolderList returns null only when cancelled, so null is treated
						// as a cancel here.
						items.setStatus(2);
						items.setHttpStatusCode(0);
						return items;
					}

					// フォルダサイズの合算用
					long folderSize = 0;
					Iterator<File> itr = therList.iterator();
					while (itr.hasNext()) {
						// フォルダ内の全ファイルを加算
						File file = itr.next();
						if (file.isFile()) {
							folderSize += file.length();
							DebugUtil.LOG.d(TAG, "getLocalFileInfoList: size=%s path=%s", String.valueOf(folderSize), file.getAbsolutePath());
						}

						// 通信キャンセルされていないか確認
						if (isCancel()) {
							items.setStatus(2);
							items.setHttpStatusCode(0);
							return items;
						}
					}

					// ディレクトリの情報を設定
					item = new Entry();
					item.setFileName(f.getName());
					item.setLocalPath(f.getAbsolutePath());
					item.setModified(f.lastModified());
					item.setScheme("file");
					item.setKind(String.valueOf(1));
					item.setFileSize(String.valueOf(folderSize));
					// The count is the size of the whole walk, which includes the folder itself
					// and every subfolder: a folder with two files and no subfolders gives 3.
					item.setCount(String.valueOf(therList.size()));
				}

				if (item != null) {
					// アイテムを追加
					items.addEntry(item);
					item = null;
				}
			}
		}

		// 返値格納
		items.setCount(Integer.toString(items.getEntryList().size()));
		items.setStatus(1);

		return items;
	}

	/**
	 * ファイル／フォルダの縮小イメージを取得する。
	 * @param scheme スキーム。
	 * @param id ID。
	 * @param name 名前。
	 * @param kind 種類。
	 * @param file ファイル。
	 * @param modified 最終更新日時。
	 * @param groupId グループID。
	 * @param flag 操作モード
	 * @return ファイル情報。
	 */
	FileInfo getThumbnail(String scheme, String id, String name, int kind, File file, Date modified, String groupId, int flag) {
		// Produces a bitmap for an item: server photos and movies go through getFileThumbnail,
		// local media through the photo or movie manager, and anything else gets a bundled icon
		// chosen from file type and kind. Suffix data is looked up only for kind 0, from the
		// file's path when a file is given, otherwise from name.
		DebugUtil.LOG.d(TAG, "getThumbnail: scheme=%s id=%s name=%s path=%s kind=%d"
				, scheme, id, name, (file != null ? file.getAbsolutePath() : null), kind);
		FileInfo fileInfo = new FileInfo();
		SuffixData data = null;

		// ファイルの種類（拡張子）を取得
		if (kind == 0) {
			if (file != null) {
				data = MyPocketUtils.getSuffixData(file.getAbsolutePath());
			} else {
				data = MyPocketUtils.getSuffixData(name);
			}
		}

		// サーバ側のファイルの場合
		if (scheme.equalsIgnoreCase("https")) {
			// マイポケット分のファイル情報を取得する場合
			if (data != null) {
				// Photos pass the requested flag through unchanged, while movies also ask for the
				// result code, which forces thumbnail mode in the request URL.
				if (data.isPhotoMyPocket) {
					// 拡張子から画像と判断される場合は画像の縮小イメージを取得する
					fileInfo = getFileThumbnail(id, modified, false, groupId, flag);
					return fileInfo;
				} else if (data.isMovie) {
					// 動画の場合は解像度コードも取得する
					fileInfo = getFileThumbnail(id, modified, true, groupId, flag);
					return fileInfo;
				}
			}
		}
		// ローカルファイルの場合
		else if (scheme.equalsIgnoreCase("file")) {
			if (data != null) {
				if (data.isPhotoLocalMedia) {
					// メディア内に存在する画像のファイルの場合
					PhotoInfo info = null;
					if(id != null && id != ""){
						info = getService().getPhotoManager().getThumbnail(scheme, id, file, null);
					}else{
						info = getService().getPhotoManager().getThumbnail(scheme, null, file, null);
					}
					// The manager's result is copied first; the bitmap is set only when the
					// manager reports status 1, and the method returns either way without falling
					// back to an icon.
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				} else if (data.isMovie) {
					// メディア内に存在するムービーのファイルの場合
					MovieInfo info = null;
					if(id != null && id != ""){
						info = getService().getMovieManager().getThumbnail(scheme, id, file, null);
					}else{
						info = getService().getMovieManager().getThumbnail(scheme, null, file, null);
					}
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				}
			}
		}

		// Fallback icon: start from the suffix type, or FILETYPE_OTHER without suffix data, then
		// let kind override it, since folders and albums have no suffix.
		int rid = -1;
		// 指定したIDのリソースを取得
		if (data != null) {
			rid = data.type;
		} else {
			rid = MyPocketUtils.FILETYPE_OTHER;
		}

		// フォルダ・アルバムのリソースを設定
		if (kind == 2) {
			// ストックフォルダ
			rid = MyPocketUtils.FILETYPE_STOCK_FOLDER;
		} else if (kind == 4 || kind == 6) {
			// ストックアルバム
			rid = MyPocketUtils.FILETYPE_STOCK_ALBUM;
		} else if (kind == 1) {
			// フォルダ
			rid = MyPocketUtils.FILETYPE_NORMAL_FOLDER;
		} else if (kind == 3 || kind == 5) {
			// アルバム
			rid = MyPocketUtils.FILETYPE_NORMAL_ALBUM;
		} else if (kind == 11
                || kind == 12
                || kind == 13
                || kind == 14
                || kind == 15
                || kind == 16
                || kind == 17
                || kind == 18) {
		    // Kinds 11 to 18 all use the normal folder icon.
		    rid = MyPocketUtils.FILETYPE_NORMAL_FOLDER;
		}
		int resId = 0;
		// Preview mode picks the large file icons; folder and album icons are the same in both
		// modes, and an rid with no case leaves resId at 0.
		if (flag == FileManager.MODE_PREVIEW) {
			// プレビューリソース
			switch(rid){
			case MyPocketUtils.FILETYPE_AUDIO :
				resId = R.drawable.file_audio_large;
				break;
			case MyPocketUtils.FILETYPE_HTML :
				resId = R.drawable.file_html_large;
				break;
			case MyPocketUtils.FILETYPE_PDF :
				resId = R.drawable.file_pdf_large;
				break;
			case MyPocketUtils.FILETYPE_TEXT :
				resId = R.drawable.file_text_large;
				break;
			case MyPocketUtils.FILETYPE_ARCHIVE :
				resId = R.drawable.file_archive_large;
				break;
			case MyPocketUtils.FILETYPE_IMAGE :
				resId = R.drawable.file_image_large;
				break;
			case MyPocketUtils.FILETYPE_EXE :
				resId = R.drawable.file_exe_large;
				break;
			case MyPocketUtils.FILETYPE_MOVIE :
				resId = R.drawable.file_movie_large;
				break;
			case MyPocketUtils.FILETYPE_DATABASE :
				resId = R.drawable.file_db_large;
				break;
			case MyPocketUtils.FILETYPE_TABLE :
				resId = R.drawable.file_table_large;
				break;
			case MyPocketUtils.FILETYPE_PRESENTATION :
				resId = R.drawable.file_presentation_large;
				break;
			case MyPocketUtils.FILETYPE_DOCUMENT :
				resId = R.drawable.file_document_large;
				break;
			case MyPocketUtils.FILETYPE_OTHER :
				resId = R.drawable.file_other_large;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_FOLDER :
				resId = R.drawable.file_normal_folder;
				break;
			case MyPocketUtils.FILETYPE_STOCK_FOLDER :
				resId = R.drawable.file_stock_folder;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_ALBUM :
				resId = R.drawable.file_normal_album;
				break;
			case MyPocketUtils.FILETYPE_STOCK_ALBUM :
				resId = R.drawable.file_stock_album;
				break;
			default:
				break;
			}
		} else {
			// 通常リソース
			switch(rid){
			case MyPocketUtils.FILETYPE_AUDIO :
				resId = R.drawable.file_audio;
				break;
			case MyPocketUtils.FILETYPE_HTML :
				resId = R.drawable.file_html;
				break;
			case MyPocketUtils.FILETYPE_PDF :
				resId = R.drawable.file_pdf;
				break;
			case MyPocketUtils.FILETYPE_TEXT :
				resId = R.drawable.file_text;
				break;
			case MyPocketUtils.FILETYPE_ARCHIVE :
				resId = R.drawable.file_archive;
				break;
			case MyPocketUtils.FILETYPE_IMAGE :
				resId = R.drawable.file_image;
				break;
			case MyPocketUtils.FILETYPE_EXE :
				resId = R.drawable.file_exe;
				break;
			case MyPocketUtils.FILETYPE_MOVIE :
				resId = R.drawable.file_movie;
				break;
			case MyPocketUtils.FILETYPE_DATABASE :
				resId = R.drawable.file_db;
				break;
			case MyPocketUtils.FILETYPE_TABLE :
				resId = R.drawable.file_table;
				break;
			case MyPocketUtils.FILETYPE_PRESENTATION :
				resId = R.drawable.file_presentation;
				break;
			case MyPocketUtils.FILETYPE_DOCUMENT :
				resId = R.drawable.file_document;
				break;
			case MyPocketUtils.FILETYPE_OTHER :
				resId = R.drawable.file_other;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_FOLDER :
				resId = R.drawable.file_normal_folder;
				break;
			case MyPocketUtils.FILETYPE_STOCK_FOLDER :
				resId = R.drawable.file_stock_folder;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_ALBUM :
				resId = R.drawable.file_normal_album;
				break;
			case MyPocketUtils.FILETYPE_STOCK_ALBUM :
				resId = R.drawable.file_stock_album;
				break;
			default:
				break;
			}
		}

		// リソースからビットマップを取得
		Resources rs = getService().getResources();
		// Status 1 is set only when decoding yields a bitmap; otherwise the FileInfo is returned
		// with no status.
		Bitmap bitmap = BitmapFactory.decodeResource(rs, resId);
		if (bitmap != null) {
			fileInfo.setBitmap(bitmap);
			fileInfo.setStatus(1);
		}

		return fileInfo;
	}

	/**
	 * ファイル／フォルダの大きい縮小イメージを取得する。
	 * @param scheme スキーム。
	 * @param id ID。
	 * @param name 名前。
	 * @param kind 種類。
	 * @param file ファイル。
	 * @param modified 最終更新日時。
	 * @param groupId グループID。
	 * @return ファイル情報。
	 */
	@Deprecated
	FileInfo getLargeThumbnail(String scheme, String id, String name, int kind, File file, Date modified, String groupId) {
		// Variant of getThumbnail, marked deprecated, that always uses large icons and, for server
		// photos, fetches the full photo through the photo manager rather than a thumbnail; local
		// media are looked up without an ID.
		FileInfo fileInfo = new FileInfo();
		SuffixData data = null;

		// ファイルの種類（拡張子）を取得
		if (kind == 0) {
			if (file != null) {
				data = MyPocketUtils.getSuffixData(file.getAbsolutePath());
			} else {
				data = MyPocketUtils.getSuffixData(name);
			}
		}

		// サーバ側のファイルの場合
		if (scheme.equalsIgnoreCase("https")) {
			// マイポケット分のファイル情報を取得する場合
			if (data != null) {
				if (data.isPhotoMyPocket) {
					// 拡張子から画像と判断される場合は画像を取得する
					PhotoInfo info = getService().getPhotoManager().getPhoto(id, modified);
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				} else if (data.isMovie) {
					// 動画の場合は大きい縮小イメージを取得する
					MovieInfo info = getService().getMovieManager().getLargeThumbnail(id, modified);
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				}
			}
		}
		// ローカルファイルの場合
		else if (scheme.equalsIgnoreCase("file")) {
			if (data != null) {
				if (data.isPhotoLocalMedia) {
					// メディア内に存在する画像のファイルの場合
					PhotoInfo info = getService().getPhotoManager().getThumbnail(scheme, null, file, null);
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				} else if (data.isMovie) {
					// メディア内に存在するムービーのファイルの場合
					MovieInfo info = getService().getMovieManager().getThumbnail(scheme, null, file, null);
					fileInfo.setResult(info);
					if (info.getStatus() == 1) {
						fileInfo.setBitmap(info.getBitmap());
					}
					return fileInfo;
				}
			}
		}

		int rid = -1;
		// 指定したIDのリソースを取得
		if (data != null) {
			rid = data.type;
		} else {
			rid = MyPocketUtils.FILETYPE_OTHER;
		}

		// フォルダ・アルバムのリソースを設定
		if (kind == 2) {
			// ストックフォルダ
			rid = MyPocketUtils.FILETYPE_STOCK_FOLDER;
		} else if (kind == 4 || kind == 6) {
			// ストックアルバム
			rid = MyPocketUtils.FILETYPE_STOCK_ALBUM;
		} else if (kind == 1) {
			// フォルダ
			rid = MyPocketUtils.FILETYPE_NORMAL_FOLDER;
		} else if (kind == 3 || kind == 5) {
			// アルバム
			rid = MyPocketUtils.FILETYPE_NORMAL_ALBUM;
		} else if (kind == 11
                || kind == 12
                || kind == 13
                || kind == 14
                || kind == 15
                || kind == 16
                || kind == 17
                || kind == 18) {
		    rid = MyPocketUtils.FILETYPE_NORMAL_FOLDER;
		}

		// 大きいリソース
		int resId = 0;
		switch(rid){
			case MyPocketUtils.FILETYPE_AUDIO :
				resId = R.drawable.file_audio_large;
				break;
			case MyPocketUtils.FILETYPE_HTML :
				resId = R.drawable.file_html_large;
				break;
			case MyPocketUtils.FILETYPE_PDF :
				resId = R.drawable.file_pdf_large;
				break;
			case MyPocketUtils.FILETYPE_TEXT :
				resId = R.drawable.file_text_large;
				break;
			case MyPocketUtils.FILETYPE_ARCHIVE :
				resId = R.drawable.file_archive_large;
				break;
			case MyPocketUtils.FILETYPE_IMAGE :
				resId = R.drawable.file_image_large;
				break;
			case MyPocketUtils.FILETYPE_EXE :
				resId = R.drawable.file_exe_large;
				break;
			case MyPocketUtils.FILETYPE_MOVIE :
				resId = R.drawable.file_movie_large;
				break;
			case MyPocketUtils.FILETYPE_DATABASE :
				resId = R.drawable.file_db_large;
				break;
			case MyPocketUtils.FILETYPE_TABLE :
				resId = R.drawable.file_table_large;
				break;
			case MyPocketUtils.FILETYPE_PRESENTATION :
				resId = R.drawable.file_presentation_large;
				break;
			case MyPocketUtils.FILETYPE_DOCUMENT :
				resId = R.drawable.file_document_large;
				break;
			case MyPocketUtils.FILETYPE_OTHER :
				resId = R.drawable.file_other_large;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_FOLDER :
				resId = R.drawable.file_normal_folder;
				break;
			case MyPocketUtils.FILETYPE_STOCK_FOLDER :
				resId = R.drawable.file_stock_folder;
				break;
			case MyPocketUtils.FILETYPE_NORMAL_ALBUM :
				resId = R.drawable.file_normal_album;
				break;
			case MyPocketUtils.FILETYPE_STOCK_ALBUM :
				resId = R.drawable.file_stock_album;
				break;
			default:
				break;
		}

		// リソースからビットマップを取得
		Resources rs = getService().getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(rs, resId);
		if (bitmap != null) {
			fileInfo.setBitmap(bitmap);
			fileInfo.setStatus(1);
		}

		return fileInfo;
	}

	/**
	 * ファイルのアップロードを行うリストを作成する。
	 * 
	 * <pre>
	 * ローカル側のディレクトリ内のフォルダ階層をそのままフォルダ階層として使用し
	 * ファイルをアップロードする。
	 * ファイル一覧は再帰的に取得し、ファイルだけをアップロードリストに詰めて返す。
	 * フォルダはリスト作成時にサーバ側に作成する。
	 * </pre>
	 * 
	 * @param fileType アップロードモード。
	 * @param parentFolderId 親フォルダID。
	 * @param filePath 対象ファイルパス。
	 * @param fileName ファイル名。
	 * @param shotDate 撮影日時。
	 * @param latitude 撮影位置（北緯）。
	 * @param longitude 撮影位置（東経）。
	 * @param summary 概要。
	 * @param tagIds タグIDリスト。
	 * @param groupId グループID。
	 * @param defaultFolderName アップロード先フォルダのパス。
	 * @param baseFolderShare 共有設定。
	 * @param baseFolderPrivacy プライバシー設定。
	 * @return アップロード情報のリスト。
	 */
	EntryList createUploadList(
			int fileType,
			String parentFolderId,
			String filePath,
			String fileName,
			Date shotDate,
			String latitude,
			String longitude,
			String summary,
			List<String> tagIds,
			String groupId,
			String defaultFolderName,
			PhfrEntry baseFolderShare,
			PhfrEntry baseFolderPrivacy) {
		// Turns a local file or directory into upload entries and prepares server folders along
		// the way. The parent folder is resolved first; a single file then yields one entry, while
		// a directory is walked so that each subfolder is mapped to a server folder, created when
		// missing, before its files are queued.
		DebugUtil.LOG.d(TAG, "createUploadList: mode=%d parent=%s path=%s name=%s"
				, fileType, parentFolderId, filePath, fileName);
		EntryList ret = new EntryList();
		File f = new File(filePath);

		String parentId = parentFolderId;
		// アップロードするフォルダIDを取得
		// フォルダ選択されていない場合
		if ((parentId == null || parentId.length() == 0) && defaultFolderName != null) {
			// 指定されたフォルダパスよりフォルダIDを取得
			EntryList entryList = getFolderId(defaultFolderName, groupId);
			// With no parent selected but a path given, getFolderId resolves that path, creating
			// folders as needed, and its current folder ID becomes the parent.
			if (entryList.getStatus() != 1) {
				ret = entryList;
				return ret;
			}
			parentId = entryList.getCurrentFolderId();
		}

		// フォルダ選択されていない、または取得できない場合はデフォルトフォルダにアップロードしていく
		if(fileType != 1
				&& fileType != 2
				&& (parentId == null || parentId.length() == 0)){

			// For modes other than 1 and 2 with still no parent, uploads go into the upload folder
			// inside the device default folder. Modes 1 and 2 skip this, so their parent may stay
			// empty; for a directory, getFolderIdByPath then falls back to the default folder
			// itself.
			FileInfo fileInfo = getDefaultFolderId();
			if (fileInfo.getStatus() != 1) {
				ret.setResult(fileInfo);
				return ret;
			}

			parentId = fileInfo.getFolderId();

			// 取得したフォルダIDより、ファイルのアップロードフォルダ取得
			fileInfo = getUploadFolder(parentId, groupId);
			if (fileInfo.getStatus() != 1) {
				ret.setResult(fileInfo);
				return ret;
			}

			parentId = fileInfo.getFolderId();
			DebugUtil.LOG.d(TAG, "createUploadList: get default -> parentId=%s", parentId);
		}

		// ファイルの場合
		if (f.isFile()) {
			DebugUtil.LOG.d(TAG, "createUploadList: file(%s) is file.", f.getAbsolutePath());
			// アップロード情報を生成
			UploadInfo info = new UploadInfo();
			info.setMode(fileType);
			info.setParentFolderId(parentId);
			info.setFileName(fileName);
			info.setPath(filePath);
			info.setShotDate(shotDate);
			info.setLatitude(latitude);
			info.setLongitude(longitude);
			info.setSummary(summary);
			info.setTagIds(tagIds);
			info.setGroupId(groupId);
			info.setShare(baseFolderShare);
			info.setPrivacy(baseFolderPrivacy);

			// アップロードするファイルリストに詰める
			DebugUtil.LOG.d(TAG, "createUploadList: add -> pid=%s name=%s", parentId, fileName);
			// addUploadInfo(0, ...) inserts at the front, so the finished list runs in reverse
			// order of discovery.
			ret.addUploadInfo(0, info);
		//フォルダ配下のアップロード
		} else if (f.isDirectory()) {
			DebugUtil.LOG.d(TAG, "createUploadList: file(%s) is directory.", f.getAbsolutePath());
			// 指定フォルダ配下のファイルをすべて取得
			List<File> list = getFileFolderList(f);

			// 通信キャンセルされていないか確認
			if (list == null) {
				ret.setStatus(2);
				ret.setHttpStatusCode(0);
				return ret;
			}

			// getFileFolderList lists directories before files, so each folder already exists on
			// the server and sits in the path map before any of its files is looked up.
			Iterator<File> it = list.iterator();
			FileInfo fileInfo = null;
			// 相対パスの基準となるフォルダ
			File defaultFolder = f.getParentFile();

			// Relative paths are taken from the parent of the chosen directory, so that directory
			// becomes the top server folder: choosing /sdcard/Photos puts /sdcard/Photos/a/x.jpg
			// into Photos/a.
			while (it.hasNext()) {
				File temp = it.next();

				// ファイルの場合
				if (temp.isFile()) {
					DebugUtil.LOG.d(TAG, "createUploadList: search file=[%s]", temp);

					// ファイル存在フォルダ情報を取得
					fileInfo = getFolderIdByPath(parentId, defaultFolder, temp.getParentFile(), groupId);
					if (fileInfo.getStatus() != 1) {
						ret.setResult(fileInfo);
						return ret;
					}

					// アップロード情報を生成
					UploadInfo info = new UploadInfo();
					info.setMode(fileType);
					info.setParentFolderId(fileInfo.getFolderId());
					info.setFileName(temp.getName());
					info.setPath(temp.getAbsolutePath());
					info.setShotDate(shotDate);
					info.setLatitude(latitude);
					info.setLongitude(longitude);
					info.setSummary(summary);
					info.setTagIds(tagIds);
					info.setGroupId(groupId);
					info.setShare(baseFolderShare);
					info.setPrivacy(baseFolderPrivacy);

					// アップロードするファイルリストに詰める
					ret.addUploadInfo(0, info);

					DebugUtil.LOG.d(TAG, "createUploadList: add -> pid=%s name=%s", fileInfo.getFolderId(), temp.getName());

				// フォルダの場合
				} else if (temp.isDirectory()) {
					DebugUtil.LOG.d(TAG, "createUploadList: search folder=[%s]", temp);
					// フォルダ情報を取得し、フォルダIDを登録しておく
					fileInfo = getFolderIdByPath(parentId, defaultFolder, temp, groupId);
					if (fileInfo.getStatus() != 1) {
						ret.setResult(fileInfo);
						return ret;
					}
				}
			}
		}

		ret.setStatus(1);
		DebugUtil.LOG.d(TAG, "createUploadList(): infos=%d", ret.getUploadInfoList().size());
		return ret;
	}

	/**
	 * アップロード用のフォルダIDの取得・フォルダ作成を行う。
	 *
	 * @param uploadPath アップロード先フォルダのパス
	 * @param groupId 対象グループID
	 * @return エントリーリスト（カレントフォルダIDにアップロード先フォルダIDを設定）
	 */
	EntryList getFolderId(String uploadPath, String groupId) {
		// Resolves a backslash-separated path to a server folder ID, creating each missing level
		// with addFolder, and returns it as the list's current folder ID. The first segment must
		// be "ファイル", or "共有ディスク" followed by two segments that are skipped; anything else gives
		// status 5.
		String path[] = MyPocketUtils.parseBackslashPath(uploadPath);
		DebugUtil.LOG.d(TAG, "getFolderId uploadPath:" + uploadPath);
		DebugUtil.LOG.d(TAG, "getFolderId folders:" + path.length);
		Stack<String> folders = new Stack<String>();
		for(String s : path){
			DebugUtil.LOG.d(TAG, "folders parse:" + s);
			// Inserting each segment at the bottom of the stack makes pop return them in path
			// order: [a, b, c] sits bottom-to-top as [c, b, a], so a pops first.
			folders.add(0, s);
		}

		// A one-item root listing is enough, since only its current folder ID is used.
		EntryList entryList = getRootFileList(3, 1, 1, null, groupId);
		if(entryList.getStatus() == 1){
			String rootFolderId = entryList.getCurrentFolderId();
			DebugUtil.LOG.d(TAG, "getFolderId root folderId:" + rootFolderId);
			// The path needs at least one segment, and three for the shared-disk form, or pop
			// throws EmptyStackException.
			String targetFolder = folders.pop();
			DebugUtil.LOG.d(TAG, "getFolderId pop:" + targetFolder);
			if(!targetFolder.equals("ファイル")){
				if(!targetFolder.equals("共有ディスク")) {
					entryList.setStatus(5);
					return entryList;
				}
				folders.pop();
				folders.pop();
			}

			while(!folders.empty()){
				int pageNo = 1;
				boolean isGetOnece = false;
				targetFolder = folders.pop();
				DebugUtil.LOG.d(TAG, "folder check " + targetFolder);
				while(true){
					// Each segment is searched among the current folder's children, 200 per page,
					// until found or the count is covered; a match becomes the parent for the next
					// segment.
					entryList = getFileList(CAT_FOLDER, rootFolderId, 3, pageNo, MAX_SHOW_LIMIT, "", groupId);
					if (entryList.getStatus() != 1) {
						return entryList;
					}
					// ファイル一覧を取得
					Iterator<Entry> iterator = entryList.getEntryList().iterator();
					while(iterator.hasNext()) {
						Entry chkEntry = iterator.next();
						if(chkEntry.getFileName().equals(targetFolder)){
							rootFolderId = chkEntry.getFolderId();
							DebugUtil.LOG.d(TAG, "folder exist " + targetFolder + " id:" + rootFolderId);
							isGetOnece = true;
							break;
						}
					}
					if(!isGetOnece){
						if(pageNo * MAX_SHOW_LIMIT >= entryList.getCount()){
							break;
						}
					} else {
						break;
					}
					pageNo++;
				}
				// 未取得だったら作成
				if(!isGetOnece){
					// A missing segment is created under the current parent, and its new ID
					// becomes the parent for the remaining segments.
					FileInfo fileInfo = addFolder(rootFolderId, targetFolder, null, groupId);
					if(fileInfo.getStatus() != 1){
						entryList.setResult(fileInfo);
						return entryList;
					}
					rootFolderId = fileInfo.getFolderId();
					DebugUtil.LOG.d(TAG, "folder create " + targetFolder + " id:" + rootFolderId);
				}
			}
			
			entryList.setCurrentFolderId(rootFolderId);
		}
		
		return entryList;
	}


	/**
	 * ダウンロードするリストを作成する。
	 * <pre>
	 * 再帰的にフォルダの階層を掘って、ファイルのダウンロード情報をリストに詰めて返す。
	 * </pre>
	 * @param id フォルダまたはファイルのID。
	 * @param type フォルダまたはファイルのタイプ。
	 * @param isDownloadEditList 編集画面からのダウンロードフラグ(true：編集ファイルダウンロード)
	 * @param groupId グループID。
	 * @param shareInfo 共有ファイル情報オブジェクト。
	 * @return ダウンロードリスト。
	 */
	EntryList createDownloadList(String id, int type, boolean isDownloadEditList,String groupId, PhfrEntry shareInfo) {
		// Builds download entries under the download folder, or under the edit folder when
		// isDownloadEditList is true. A file yields one entry; any other kind is expanded by
		// createDownloadFolderList into the files below it with mirrored local paths. Every save
		// path must resolve inside the root folder or the call returns status 5, and parent
		// directories are created before status 1 is returned.
		DebugUtil.LOG.d(TAG, "createDownloadList: id=%s kind=%d", id, type);
		EntryList entryList = new EntryList();
		String path = null;
		// ルートディレクトリを設定
		if(isDownloadEditList == false){
			path = FileSystemManager.getInstance().getDownloadFolderPath();
		}else{
			// 編集用のルートディレクトリを設定
			path = FileSystemManager.getInstance().getEditFolderPath();
		}
		File destFolder = new File(path);
		// ダウンロード先の基準フォルダ
		final File rootFolder = destFolder;

		// ファイルの場合
		if (type == 0) {
			DebugUtil.LOG.d(TAG, "createDownloadList: id=%s kind=%d => FILE", id, type);
			DownloadInfo info = new DownloadInfo();

			// 共有ファイル情報オブジェクトが指定されていないか確認
			if (shareInfo == null) {
				// ファイル情報を取得
				info.setGroupId(groupId);
				// Personal and group files take their save name from the server's details.
				FileInfo fileInfo = getFileInfo(id, groupId);
				if (fileInfo.getStatus() != 1) {
					// ファイル情報の取得に失敗
					entryList.setResult(fileInfo);
					return entryList;
				}
				info.setFileId(fileInfo.getFileId());
				if(isDownloadEditList){
					// パンくずリスト(文字列)情報を取得し、そのフォルダ以下にダウンロードするように設定変更
					String breadcrumbFolderPath = fileInfo.getBreadcrumbs();
					// Edit downloads of group files add "グループ/<groupId>/" before the breadcrumb
					// path, so edits mirror the server hierarchy per group; rootFolder still holds
					// the plain base used by the containment check.
					if(groupId.equals("0") == false){
						path += EDIT_GROUP_FOLDER_NAME + SLASH + groupId + SLASH;
					}
					destFolder = new File(path + breadcrumbFolderPath);
					DebugUtil.LOG.d(TAG, "edit download path:" + destFolder.getAbsolutePath());
				}
				File saveFile = new File(destFolder, fileInfo.getFileName());
				// The check compares against the base folder, so a name or breadcrumb resolving
				// outside it, for example through "..", fails the whole request with status 5.
				if (!isInsideFolder(rootFolder, saveFile)) {
					entryList.setStatus(5);
					return entryList;
				}
				info.setFile(saveFile);
			} else {
				// 共有ファイルの場合はグループIDをnullに設定する
				info.setGroupId(null);
				// Shared items are saved directly under destFolder with their title as the file
				// name.
				info.setFileId(shareInfo.getCurrentFileId());
				File saveFile = new File(destFolder, shareInfo.getTitle());
				if (!isInsideFolder(rootFolder, saveFile)) {
					entryList.setStatus(5);
					return entryList;
				}
				info.setFile(saveFile);
			}

			entryList.addDownloadInfo(0, info);
		}
		// フォルダ、アルバムなど、ファイル以外の場合
		else {
			DebugUtil.LOG.d(TAG, "createDownloadList: id=%s kind=%d => NOT FILE", id, type);
			// 保存先フォルダリストを取得
			EntryList entries = createDownloadFolderList(destFolder, id, type, groupId);
			if (entries.getStatus() != 1) {
				entryList.setResult(entries);
				return entryList;
			}

			// ダウンロードするファイルを１つずつ取得する
			List<Entry> fileList = entries.getEntryList();
			Iterator<Entry> it = fileList.iterator();
			while (it.hasNext()) {
				Entry item = it.next();

				// 保存先が基準フォルダ配下か確認
				if (item.getLocalPath() == null || !isInsideFolder(rootFolder, item.getLocalPath())) {
					// A missing local path is rejected the same way as a path outside the base
					// folder.
					entryList.setStatus(5);
					return entryList;
				}

				// ファイルに対するダウンロード情報を作成
				DownloadInfo info = new DownloadInfo();
				info.setFileId(item.getFileId());
				info.setFile(item.getLocalPath());
				info.setGroupId(groupId);

				// ダウンロード情報を返値リストに追加
				DebugUtil.LOG.d(TAG, "createDownloadList: addDownloadInfo => id=%s path=%s", info.getFileId(), info.getSaveFile().getAbsolutePath());
				// Entries are inserted at the front, so the download list runs in reverse order of
				// the expanded listing.
				entryList.addDownloadInfo(0, info);
			}
		}

		// 保存先フォルダを作成する
		List<DownloadInfo> list = entryList.getDownloadInfoList();
		// Every save file's parent directories are created before the list is handed back.
		checkDownloadList(list);

		entryList.setStatus(1);
		return entryList;
	}

	/**
	 * ファイル／フォルダリストを取得する。
	 * 
	 * @param searchFlag 検索フラグ
	 * @param searchKey 検索キー
	 * @param searchTarget 処理対象フラグ
	 * @param pageNo 取得対象ページ
	 * @param showLimit 取得フィード数
	 * @param searchFileName 検索ファイル名
	 * @param groupId 取得対象グループID
	 * @return エントリーリスト
	 */
	EntryList getFileList(String searchFlag,
										String searchKey,
										int searchTarget,
										int pageNo,
										int showLimit,
										String searchFileName,
										String groupId) {
		// Fetches one page of a folder or search listing, serving it from the feed cache when
		// allowed and storing server replies there. File name searches bypass the cache, except
		// for the names "アップロードファイル" and "マイポケアプリ_". A folder search (flag "1") always gets
		// searchKey as its current folder ID, even on failure, and callers read the listed
		// folder's ID from it.
		DebugUtil.LOG.d(TAG, "getFileList: flag=%s key=%s target=%d no=%d limit=%d search=%s groupId=%s"
				, searchFlag, searchKey, searchTarget, pageNo, showLimit, searchFileName, groupId);

		// アクセス先のURLを設定
		String urlString = String.format("%s/file/feed/category_flg=%s/search_key=%s/search_target=%d/page_no=%d/show_limit=%d/group_id=%s", getConst().END_POINT_FILE, searchFlag, searchKey, searchTarget, pageNo, showLimit, groupId);

		final SessionManager session = SessionManager.getInstance();

		EntryList entryList = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			entryList = new EntryList();
			entryList.setStatus(2);
			entryList.setHttpStatusCode(0);
			return entryList;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			entryList = new EntryList();
			entryList.setStatus(4);
			return entryList;
		}

		// キャッシュを有効にするかチェック（ファイル名検索時はキャッシュ無効）
		boolean isDisableCache = false;
		if (searchFileName != null && searchFileName.length() > 0) {
			isDisableCache = true;
		}

		if (searchFileName != null && (searchFileName.equals("アップロードファイル") || searchFileName.equals("マイポケアプリ_"))) {
			isDisableCache = false;
		}

		int httpStatusCode = -1;
		int status = 0;

		HttpProcess process = null;

		byte[] cacheData = null;

		boolean isNetworkError = false;

		CacheManager cacheMgr = getService().getCache();
		ProcessManager procMgr = getService().getProcessManager();

		try {
			// In isSyncCache mode the cache is never read; otherwise a cache hit is treated as an
			// HTTP 200 reply.
			if (!isDisableCache && cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
				// 都度ファイルを取得しにいくモードでないか確認
				if (!isSyncCache()) {
					boolean isOffLine = !isNetworkState();
					// Personal lists (group "0") come from the cache whenever it has them, group
					// lists only while offline, so online group listings always go to the server.
					if ("0".equals(groupId)) {
						// 個人フォルダの場合はキャッシュから取得
						cacheData = cacheMgr.getFileList(Uri.parse(urlString), isOffLine);
					} else if (isOffLine) {
						// グループの場合はネットワークがつながっていない時のみキャッシュから取得
						cacheData = cacheMgr.getFileList(Uri.parse(urlString), isOffLine);
					}
					if(cacheData != null){
						httpStatusCode = HttpURLConnection.HTTP_OK;
					}
				}
			}

			// キャッシュが無い場合についての処理
			if (cacheData == null) {
				// ネットワークに接続されているか確認
				if (!isNetworkState()) {
					// ネットワークに接続されていないので通信失敗とする
					isNetworkError = true;
				} else {
					// インスタンスを作成
					URL url = new URL(urlString);
					process = new HttpProcess(url);

					// 通信キャンセルされていないか確認
					if (isCancel()) {
						entryList = new EntryList();
						return entryList;
					}

					try {
						// 通信プロセスを登録
						procMgr.registProcess(process);

						// WSSEを設定
						String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
						if (searchFileName != null && searchFileName.length() > 0) {
							// A non-empty file name search travels URL-encoded in the Slug header
							// rather than in the URL.
							process.setRequestHeader("Slug", Util.encodeURL(searchFileName));
						}
						process.setRequestHeader("X-WSSE", wsse);

						// 接続を確立
						process.doProcess();
			        } finally {
			        	// 登録プロセスの取り消し
			        	procMgr.unregistProcess(process);
			        }

					// HTTPステータス取得
					httpStatusCode = process.getHttpStatus();
					// The network error flag comes from the process so the branch below can tell
					// connection failures from server rejections; an offline call sets it without
					// making any request.
					isNetworkError = process.isNetworkError();
				}
			}

			// 正常に取得できた場合
			if(httpStatusCode == HttpURLConnection.HTTP_OK){
				status = 1;

				// キャッシュが有効かチェック（ファイル名検索時はキャッシュを無効にする）
				if (!isDisableCache && cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
					// サーバから取得した場合
					if (cacheData == null && process != null && !isSyncCache()) {
						// サーバ側から取得したデータをキャッシュにも入れる
						byte[] res = process.getResponseData();

						// データの保存
						if (isNetworkState()) {
							// Only fresh server replies are cached, and only while still online;
							// cache hits are never written back.
							if (res != null) {
								cacheMgr.putFileList(Uri.parse(urlString), res);
							}
						}
					}
				}
				
				// 通信キャンセルされていないか確認
				if (isCancel()) {
					entryList = new EntryList();
					return entryList;
				}

				// In isSyncCache mode the raw response bytes are returned unparsed as the list's
				// byte data.
				if (isSyncCache()) {
					entryList = new EntryList();
					// 受信データをそのまま設定する
					if (process != null) {
						entryList.setByteData(process.getResponseData());
					}
				} else {
					// 受信データを解析してエントリーリストを作成
					entryList = Util.handleEntryListParseProcess(10, process, cacheData);
					// The parser reads either the process or the cached bytes; a parse failure
					// turns the result into status 3 with code 0.
					if (entryList.getStatus() == 5) {
						httpStatusCode = 0;
						status = 3;
					}
				}
			} else if (isNetworkError) {
				// ネットワークエラー発生
				httpStatusCode = 0;
				status = 2;
			} else {
				// リクエストエラー発生
				status = 3;

				// リクエストエラー処理
				Result r = Util.handleBadRequestProcess(process);
				entryList = new EntryList();
				entryList.setResult(r);
			}
		} catch(Throwable e) {
			// HTTPステータス
			DebugUtil.printStackTrace(e);
			httpStatusCode = -1;
			status = 0;
		} finally {
			if (entryList == null) {
				entryList = new EntryList();
			}

			// ステータスの設定
			entryList.setStatus(status);
			entryList.setHttpStatusCode(httpStatusCode);

			// フォルダ指定の場合はカレントフォルダIDを設定
			if (searchFlag != null && searchFlag.equalsIgnoreCase(CAT_FOLDER)) {
				// Running in finally means even error results carry the requested folder ID.
				entryList.setCurrentFolderId(searchKey);
			}
		}

		return entryList;
	}

	/**
	 * ファイルの縮小イメージを取得する。
	 * 
	 * @param fileId ファイルID。
	 * @param modified 更新日時。
	 * @param setResultCode 解像度コードを結果に設定するか(true：する)。
	 * @param groupId グループID。
	 * @param flag 処理対象（プレビューか縮小イメージか）
	 * @return ファイル情報オブジェクト。
	 */
	private FileInfo getFileThumbnail(final String fileId, final Date modified, final boolean setResultCode, final String groupId, final int flag) {

		// Loads a thumbnail or preview image for a server file, from the image cache first and
		// otherwise from the file/edit URL, decodes it into a bitmap and caches server data once
		// it decodes. Cache slot and decoder follow flag, while the URL mode may be forced to
		// thumbnail.
		final SessionManager session = SessionManager.getInstance();

		FileInfo fileInfo = null;
		DebugUtil.LOG.d(TAG, "getFileThumbnail: id=%s modified=%s mode=%d"
				, fileId, modified != null ? modified.toString() : null, flag);

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(2);
			fileInfo.setHttpStatusCode(0);
			return fileInfo;
		}

		// ID指定チェック
		if (fileId == null) {
			fileInfo = new FileInfo();
			return fileInfo;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			fileInfo = new FileInfo();
			fileInfo.setStatus(4);
			return fileInfo;
		}

		// Asking for the result code forces the URL into thumbnail mode, but flag still picks
		// cache slot and decoder: a movie preview request fetches the thumbnail and decodes and
		// caches it as a preview.
		int mode = flag;
		if(setResultCode){
			// 解像度コードを取得する場合は強制的にサムネイル
			mode = FileManager.MODE_THUMB;
		}

		// アクセス先のURLを設定
		String urlString = String.format("%s/file/edit/file_id=%s/mode=%d/group_id=%s", getConst().END_POINT_FILE, fileId, mode, groupId);
		int httpStatusCode = -1;
		int status = 0;

		HttpProcess process = null;

		// ネットワークエラーフラグ
		boolean isNetworkError = false;
		
		// キャッシュマネージャ準備、キャッシュに使用するバイトデータを初期化
		CacheManager cacheMgr = getService().getCache();
		ProcessManager procMgr = getService().getProcessManager();

		// A flag other than thumbnail or preview never reads the cache and always goes to the
		// server.
		byte[] cacheData = null;
		
		try {
			// キャッシュが有効かどうか確認
			if (cacheMgr != null && cacheMgr.isCacheManagerEnabled()) {
				// 画像データの種類に応じてキャッシュから読み込む
				if (flag == FileManager.MODE_THUMB) {
					// サムネイル画像
					cacheData = cacheMgr.getThumbnailImage(fileId, modified, !isNetworkState());
				} else if (flag == FileManager.MODE_PREVIEW) {
					// プレビュー画像
					cacheData = cacheMgr.getPreviewImage(fileId, modified, !isNetworkState());
				}

				// キャッシュから取得してるのでHTTPステータスを設定
				if (cacheData != null) {
					// データの取得に成功した場合はこの処理は成功していることにする
					httpStatusCode = HttpURLConnection.HTTP_OK;
				}
			}

			// キャッシュが無い場合はサーバから取得
			if (cacheData == null) {
				// ネットワークに接続されているか確認し、されていたら接続する
				if (isNetworkState()) {
					// URLとインスタンスを作成
					URL url = new URL(urlString);
					process = new HttpProcess(url);

					// 通信キャンセルされていないか確認
					if (isCancel()) {
						fileInfo = new FileInfo();
						return fileInfo;
					}

					try {
						// 通信プロセス登録
						procMgr.registProcess(process);

						// WSSEを追加
						String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
						process.setRequestHeader("X-WSSE", wsse);

						// 接続を確立
						process.doProcess();
			        } finally {
			        	// 通信プロセス取り消し
			        	procMgr.unregistProcess(process);
			        }

					// HTTPステータスコードを退避
					httpStatusCode = process.getHttpStatus();
					isNetworkError = process.isNetworkError();
				} else {
					// ネットワークに接続されていないので通信失敗
					isNetworkError = true;
				}
			}

			// HTTPステータス判定
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// A 200 reply sets status 1 before any decoding, so data that fails to decode
				// still returns success, just without a bitmap.
				fileInfo = new FileInfo();

				// 通信キャンセルされていないか確認
				if (!isCancel()) {
					// バイトデータ・解像度コードを初期化
					byte[] byteData = null;
					// Cache hits report the result code "1"; server replies take it from the
					// x-result-code header, which may be absent.
					String resultCode = null;
					
					// キャッシュに存在した場合はキャッシュデータを設定
					if(cacheData != null){
						// バイナリデータ配列を設定
						byteData = cacheData;

						// 画像の解像度コードを設定
						resultCode = String.valueOf(1);
					}

					// サーバから取得した場合
					else if (process != null) {
						// バイナリデータ配列を設定
						byteData = process.getResponseData();

						// 画像の解像度コードを設定
						resultCode = process.getResponseHeader("x-result-code");
					}

					// 解像度コードを結果に設定
					if (setResultCode) {
						fileInfo.setThumbResult(resultCode);
					}

					// 画像データが存在するか確認
					if (byteData != null && byteData.length > 0) {
						// サムネイル / プレビューで変換されるイメージを変える
						if (flag == FileManager.MODE_THUMB) {
							// 受け取ったバイトデータを元にビットマップを生成
							Bitmap bitmap = ImageUtil.getInstance().createThumbnail(byteData);

							// 画像データが取得されているか確認
							if (bitmap != null) {
								// ビットマップの設定
								fileInfo.setBitmap(bitmap);

								// サーバから取得した場合はキャッシュに保存する
								if (cacheMgr != null && cacheMgr.isCacheManagerEnabled() && cacheData == null) {
									// ネットワークに接続されているか確認
									if (isNetworkState()) {
										// キャッシュに画像を追加
										cacheMgr.putThumbnailImage(fileId, byteData);
									}
								}
							}
						} else if (flag == FileManager.MODE_PREVIEW) {
							// プレビュー用のビットマップを生成
							Bitmap bitmap = ImageUtil.getInstance().createBitmap(byteData);

							// 画像データが取得されているか確認
							if (bitmap != null) {
								// ビットマップの設定
								fileInfo.setBitmap(bitmap);

								// サーバから取得した場合はキャッシュに保存する
								if (cacheMgr != null && cacheMgr.isCacheManagerEnabled() && cacheData == null) {
									// ネットワークに接続されているか確認
									if (isNetworkState()) {
										// キャッシュに画像を追加
										cacheMgr.putPreviewImage(fileId, byteData);
									}
								}
							}
						}
					}
				}
			} else {
				// 異常
				if (isNetworkError) {
					// ネットワークエラー発生
					httpStatusCode = 0;
					status = 2;
					// A network error, including being offline with nothing cached, yields an
					// empty FileInfo with status 2.
					fileInfo = new FileInfo();
				} else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					fileInfo = new FileInfo();
					fileInfo.setErrorCode(r.getErrorCode());
					fileInfo.setErrorMessage(r.getErrorMessage());
				}
			}
		} catch(Throwable e) {
			// HTTPステータス初期化
			httpStatusCode = -1;
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (fileInfo == null) {
				// 生成
				fileInfo = new FileInfo();
			}
			// ステータスの設定
			fileInfo.setStatus(status);
			fileInfo.setHttpStatusCode(httpStatusCode);
		}

		return fileInfo;
	}

	/**
	 * フォルダ配下のフォルダ／ファイルリストを取得する。
	 * 
	 * @param rootFile ルートディレクトリ。
	 * @return ファイル／フォルダのリスト（キャンセル時はnull）。
	 */
	private List<File> getFileFolderList(File rootFile) {
		// Walks a local tree depth first and returns every non-hidden directory, the root
		// included, in visit order, followed by every non-hidden file. Returns null when
		// cancelled, and callers treat null as a cancel.
		Stack<File> stack = new Stack<File>();
		LinkedList<File> fileList = new LinkedList<File>();
		LinkedList<File> list = new LinkedList<File>();

		stack.push(rootFile);

		while (!stack.isEmpty()) {
			// 通信キャンセルされていないか確認
			if (isCancel()) {
				list = null;
				return list;
			}

			File item = stack.pop();

			if (!item.isHidden()) {
				if (item.isFile()) {
					// ファイルはリストへ
					fileList.add(0, item);
				} else if (item.isDirectory()) {
					// フォルダはスタックへ
					File[] fi = item.listFiles();
					if (fi != null) {
						// Children are sorted newest first and pushed in that order, so the oldest
						// is popped first; prepending files then reverses them, so one directory's
						// files end up newest first.
						Arrays.sort(fi, new FileComparator());
						for (int i = 0; i < fi.length; i++) {
							stack.push(fi[i]);
						}
					}

					list.add(item);
				}
			}
		}

		// Directories come before files so callers can set up folders before handling the files
		// inside them.
		list.addAll(fileList);

		return list;
	}

	/**
	 * ファイルを更新日時の新しい順に並べるためのクラス。
	 *
	 */
	private class FileComparator implements Comparator<File> {
		/** 後ろに並べる場合の比較結果 */
		private final int ASC = 1;

		/** 前に並べる場合の比較結果 */
		private final int DESC = -1;

		@Override
		public int compare(File f1, File f2) {
			// Sorts newest first: an older f1 returns 1 and goes after f2. lastModified() is 0 for
			// a file it cannot read, which sorts it last.
			long t1 = f1.lastModified();
			long t2 = f2.lastModified();
			return ((t1 == t2) ? 0 : ((t1 < t2) ? ASC : DESC));
		}
	}

	/**
	 * 指定したパスに対応するフォルダIDを取得する。
	 * 
	 * <pre>
	 * 存在しないフォルダは自動的に作成する。
	 * 取得したフォルダIDは相対パスをキーとしてインスタンス内のマップに保持する。
	 * </pre>
	 * 
	 * @param parentFolderId アップロード先の親フォルダID
	 * @param defaultFolder 相対パスの基準となるフォルダ
	 * @param folder 対象フォルダ
	 * @param groupId 対象グループID
	 * @return フォルダID
	 */
	private FileInfo getFolderIdByPath(String parentFolderId, File defaultFolder, File folder, String groupId) {
		// Maps a local folder, taken relative to defaultFolder, onto a server folder under
		// parentFolderId, creating missing levels, and caches the result. mFolderIdMaps keeps one
		// map per parent ID from relative path to server ID, so further files in an already mapped
		// folder cost no server calls while the instance lives.
		FileInfo ret = new FileInfo();
		DebugUtil.LOG.d(TAG, "getFolderIdByPath: parent=%s root=%s folder=%s"
				, parentFolderId, defaultFolder.getAbsolutePath(), folder.getAbsolutePath());
		// 相対パス -> マイポケ内フォルダIDのマップ変数の初期化
		if (mFolderIdMaps == null) {
			mFolderIdMaps = new HashMap<String, HashMap<String, String> >();
		}

		String parentFolderId_ = parentFolderId;
		// フォルダIDが未指定の場合はデフォルトフォルダIDを取得
		if (parentFolderId_ == null || parentFolderId_.length() == 0) {
			// An empty parent falls back to the device default folder, which may itself be created
			// here.
			FileInfo	fileInfo = getDefaultFolderId();
			// 結果確認
			if (fileInfo.getStatus() != 1) {
				ret.setResult(fileInfo);
				return ret;
			}

			parentFolderId_ = fileInfo.getFolderId();
		}

		// フォルダIDマップを取得・作成
		HashMap<String, String> folderIdMap = null;
		if (mFolderIdMaps.containsKey(parentFolderId_)) {
			folderIdMap = mFolderIdMaps.get(parentFolderId_);
		} else {
			folderIdMap = new HashMap<String, String>();
			mFolderIdMaps.put(parentFolderId_, folderIdMap);
		}

		// 基準フォルダからの相対パスを取得
		String dp = defaultFolder.getAbsolutePath();
		String fp = folder.getAbsolutePath();
		// folder must lie strictly below defaultFolder: /sdcard as base and /sdcard/Photos/a give
		// Photos/a, while passing defaultFolder itself makes substring throw.
		String path = fp.substring(dp.length() + 1);
		DebugUtil.LOG.d(TAG, "getFolderIdByPath: substring => path=%s", path);
		if (!folderIdMap.containsKey(path)) {
			// 相対パスのフォルダ階層ごとのフォルダ名をリストで取得
			String[] names = path.split(SLASH);
			LinkedList<String> folderList = new LinkedList<String>();
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null && names[i].length() > 0) {
					folderList.add(names[i]);
				}
			}

			// 親フォルダ直下から順番にサーバ上のフォルダリストと照合
			String folderId = parentFolderId_;

			// 確認済みのフォルダパスを[/]区切りで保持する
			StringBuilder tempPath = new StringBuilder();

			for (Iterator<String> t = folderList.iterator(); t.hasNext(); ) {
				// 取得データの総数
				int totalCount = -1;

				// 取得ページ数
				int getPageNo = 1;

		    	String folderName = t.next();

		    	// 存在確認フォルダのパスを格納
		    	if (tempPath.length() > 0) {
		    		tempPath.append(SLASH);
		    	}
		    	// tempPath grows level by level (Photos, then Photos/a), and each level's server
		    	// ID is stored under it.
		    	tempPath.append(folderName);
		    	
		    	boolean isExist = false;
		    	boolean isNext = true;
		    	// Each level is searched by name among the current folder's children, which also
		    	// bypasses the listing cache; totalCount counts entries down to decide whether
		    	// another page is needed, and only non-file entries can match.
		    	while(isNext){
					// リストを取得
					EntryList childEntryList = getFileList(CAT_FOLDER, folderId, 3, getPageNo, MAX_SHOW_LIMIT, folderName, groupId);
					// 取得失敗の場合
					if (childEntryList.getStatus() != 1) {
						ret.setResult(childEntryList);
						return ret;
					}

					// 親フォルダID取得
					if (folderId == null) {
						folderId = childEntryList.getParentFolderId();
					}

					// 取得データの総数が格納されていない場合は代入
					if (totalCount == -1) {
						totalCount = childEntryList.getCount();
					}

					// ファイル一覧を取得
					List<Entry> entryList = childEntryList.getEntryList();

					// リストが空の場合は抜ける
					if (entryList.isEmpty()) {
						break;
					}

					Iterator<Entry> iterator = entryList.iterator();
					while(iterator.hasNext()) {
						Entry chkEntry = iterator.next();
						// 残り件数を１減算
						totalCount--;
						// フォルダ名が一致した場合はそのフォルダIDを格納する
						if (chkEntry.getKind() != 0 && chkEntry.getFileName().equals(folderName)) {
							folderId = chkEntry.getFolderId();
							isExist = true;
							isNext = false;
							break;
						}
					}
					// 次のページへ
					if (totalCount > 0) {
						getPageNo++;
					} else {
						break;
					}
		    	}

		    	// 指定したフォルダが存在しない場合
				if (!isExist) {
					// フォルダ作成
					FileInfo	addFolderInfo = addFolder(folderId, folderName, "", groupId);
					// A level that was not found is created under the current folder; a failed
					// create aborts the walk and returns that result.
					if (addFolderInfo.getStatus() != 1) {
						ret.setResult(addFolderInfo);
						return ret;
					}

					folderId = addFolderInfo.getFolderId();
				}

	    		// 相対ディレクトリ名に対応するフォルダIDを格納する
	    		String folderPath = tempPath.toString();
	    		// Existing map entries are kept, so the first ID recorded for a path wins.
	    		if (!folderIdMap.containsKey(folderPath)) {
	    			folderIdMap.put(folderPath, folderId);
	    		}
		    }

			// 生成されたフォルダIDを設定
			ret.setStatus(1);
			ret.setFolderId(folderId);
		} else {
			// フォルダIDが取得できたなら正常終了
			ret.setStatus(1);

			// マップからアップロード先のフォルダIDを取得
			ret.setFolderId(folderIdMap.get(path));
		}

		return ret;
	}

	/**
	 * デフォルトフォルダIDを取得する。
	 * デフォルトフォルダが未作成の場合は作成してIDを返す。
	 *
	 * @return フォルダID
	 */
	private FileInfo getDefaultFolderId() {
		// Finds or creates the device's folder in the personal root, named "マイポケアプリ_" plus
		// Build.MODEL (model ABC gives マイポケアプリ_ABC), and keeps its ID in mDefaultFolderId for the
		// rest of this instance's life, so later calls make no requests.
		DebugUtil.LOG.d(TAG, "getDefaultFolderId: start mDefaultFolderId=%s", mDefaultFolderId);
		FileInfo ret = new FileInfo();
		// デフォルトフォルダ未取得の場合
		if (mDefaultFolderId == null) {
			// ルートのフォルダ一覧から「マイポケアプリ_<モデル名>」フォルダIDを取得する
			String folderName = Build.MODEL;

			// 取得データの総数
			int totalCount = -1;
			
			// 取得ページ数
			int getPageNo = 1;

			String folderId = null;
			String defaultFolderId = null;
			boolean isNext = true;
			while(isNext){

				// ルート直下のリストを取得
				EntryList entryList = getRootFileList(3, getPageNo, MAX_SHOW_LIMIT, null, "0");	// getRootFileList使用時はグループIDをDefaultが0としている。
				if (entryList.getStatus() != 1) {
					ret.setResult(entryList);
					return ret;
				}

				// 最初の取得の場合
				if (folderId == null) {
					// The root listing reports the root folder ID as its current folder, and that
					// is where a missing default folder gets created.
					folderId = entryList.getCurrentFolderId();
				}

				// 取得データの総数が格納されていない場合
				if (totalCount == -1) {
					totalCount = entryList.getCount();
				}

				// ファイル一覧を取得
				List<Entry> childEntryList = entryList.getEntryList();

				// リストが空の場合は抜ける
				if (childEntryList.isEmpty()) {
					break;
				}

				Iterator<Entry> iterator = childEntryList.iterator();
				while(iterator.hasNext()) {
					Entry chkEntry = iterator.next();
					// 残り件数を１減算
					totalCount--;
					// フォルダ名が一致した場合はそのフォルダIDを格納する
					if (chkEntry.getKind() != 0 && chkEntry.getFileName().equals("マイポケアプリ_" + folderName)) {
						// Only a non-file entry with exactly this name matches.
						defaultFolderId = chkEntry.getFolderId();
						isNext = false;
						break;
					}
				}
				// 次のページへ
				if (totalCount > 0) {
					getPageNo++;
				} else {
					break;
				}
			}

			// デフォルトフォルダが無い場合は作成する
			if (defaultFolderId == null) {
				// フォルダ作成
				FileInfo defaultFolder = addFolder(folderId, "マイポケアプリ_" + folderName, "", "0");
				// Creation always targets group "0", matching the personal root that was searched.
				if (defaultFolder.getStatus() != 1) {
					ret.setResult(defaultFolder);
					return ret;
				}

				defaultFolderId = defaultFolder.getFolderId();
			}

			// フォルダIDを記憶する
			ret.setFolderId(defaultFolderId);
			ret.setStatus(1);
			// メンバ変数にフォルダIDを記憶する
			mDefaultFolderId = defaultFolderId;

		} else {
			ret.setFolderId(mDefaultFolderId);
			ret.setStatus(1);
		}

		return ret;
	}

	/**
	 * ファイルのアップロードで使用する"アップロードファイル"フォルダIDを取得する。
	 * 未作成の場合は作成する。
	 *
	 * @param folderId 検索対象となるフォルダID
	 * @param groupId 対象グループID
	 * @return フォルダID
	 */
	private FileInfo getUploadFolder(String folderId, String groupId) {
		// Finds the "アップロードファイル" folder among folderId's children, paging 200 at a time, and
		// creates it when none exists. Paging goes on to the last page even after a match.
		FileInfo ret = new FileInfo();
		String uploadFolderId = null;

		// 取得ページNO
		int getPageNo = 1;

		while (true) {
			EntryList entryList = getFileList(CAT_FOLDER, folderId, 1, getPageNo, MAX_SHOW_LIMIT, null, groupId);
			if (entryList.getStatus() != 1) {
				ret.setResult(entryList);
				return ret;
			}

			// 取得したフォルダー名をチェックし、"アップロードファイル"を探す
			for (Iterator<Entry> it = entryList.getEntryList().iterator(); it.hasNext(); ) {
				Entry entry = it.next();

				// ファイルの場合はチェックしない
				if (entry.getKind() == 0) {
					continue;
				}

				if (entry.getFileName().equals(UPLOAD_FOLDER_NAME)) {
					uploadFolderId = entry.getFolderId();
					break;
				}
			}

			// 次ページが存在する場合
			if (entryList.getCount() > (getPageNo * MAX_SHOW_LIMIT)) {
				// 次ページへ移動
				getPageNo++;
			}
			// 全ページ確認した場合
			else {
				// 未取得の場合は作成する
				if (uploadFolderId == null) {
					// アップロードファイル作成
					FileInfo info = addFolder(folderId, UPLOAD_FOLDER_NAME, "", groupId);
					// Creation happens only after every page has been read: with 450 children,
					// pages 1 to 3 are read first (450 > 200, 450 > 400, 450 ≤ 600).
					if (info.getStatus() != 1) {
						ret.setResult(info);
						return ret;
					}

					// フォルダIDを設定
					uploadFolderId = info.getFolderId();
				}

				break;
			}
		}

		ret.setFolderId(uploadFolderId);
		ret.setStatus(1);
		return ret;
	}


	/**
	 * ローカル側にダウンロードするフォルダリストを作成する。
	 * 
	 * <pre>
	 * サーバ側と同じ階層構造でダウンロードするため、
	 * 再帰的に処理を行い、フォルダを展開するようにする。
	 * </pre>
	 * 
	 * @param saveFile 保存先ファイル。
	 * @param id フォルダID。
	 * @param type フォルダタイプ。
	 * @param groupId 対象グループID。
	 * @return ダウンロードするファイルリスト。
	 */
	private EntryList createDownloadFolderList(final File saveFile, String id, int type, String groupId) {
		// Expands a folder or album into the files below it, giving each a local path that mirrors
		// the server tree under saveFile. It walks depth first with a stack, listing albums
		// through the photo manager instead of getFileList. The root's local folder name comes
		// from the first listing's title, passed through Util.rename, and is also stored as the
		// result's title.
		DebugUtil.LOG.d(TAG, "createDownloadFolderList: id=%s kind=%d path=%s"
				, id, type, saveFile.getAbsolutePath());
		EntryList entries = new EntryList();

		// ルートとなるエントリを作成
		EntryList.Entry root = new EntryList.Entry();
		root.setKind(type);
		root.setFolderId(id);

		// スタックを使ってフォルダ階層を探索
		Stack<EntryList.Entry> stack = new Stack<EntryList.Entry>();
		stack.push(root);
		// フォルダー配下のフォルダリストを保持する変数
		LinkedList<EntryList.Entry> folderList = new LinkedList<EntryList.Entry>();

		boolean isNext;
		while (!stack.isEmpty()) {
			// 全ページ取得するのでページNOは最初は開始NOから
			int pageNo = 1;

			int maxCount = -1;

			isNext = true;
			EntryList.Entry entry = stack.pop();

			while (isNext) {
				EntryList tempList = null;
				// 一覧の取得
				if(entry.getKind() != 3 &&
						entry.getKind() != 4 &&
						entry.getKind() != 65284){
					// サーバから一覧を取得
					tempList = getFileList(CAT_FOLDER, entry.getFolderId(), 1, pageNo, MAX_SHOW_LIMIT, null, groupId);
				}else{				
					// アルバムの場合はアルバムからファイルリストを取得
					tempList = getService().getPhotoManager().getFilesFromAlbums(entry.getFolderId(), entry.getKind());
				}

				// A failed listing at any depth abandons the whole expansion.
				if (tempList.getStatus() != 1) {
					entries.setResult(tempList);
					return entries;
				}

				// 保存フォルダが未設定の場合は取得したタイトルから設定する
				File folder = entry.getLocalPath();
				// Only the root entry arrives here without a path, since every child folder gets
				// its path before it is pushed.
				if (folder == null) {
					// フォルダ名を取得
					String folderName = Util.rename(tempList.getTitle(), "");
					// フォルダ名をタイトルに設定
					entries.setTitle(folderName);
					folder = new File(saveFile, folderName);
					// 保存フォルダを設定
					entry.setLocalPath(folder);

					DebugUtil.LOG.d(TAG, "createDownloadFolderList: create path=[%s] title=[%s]"
							, folder, folderName);
				}

				// 最大取得数が設定されていない場合は取得した値を設定する
				if (maxCount == -1) {
					// As in createAllFilesList, maxCount counts entries down across pages to
					// decide whether another page is needed.
					maxCount = tempList.getCount();
				}

				// 取得したアイテムを詰める
				List<EntryList.Entry> childEntryList = tempList.getEntryList();
				if (childEntryList.isEmpty()) {
					break;
				}
				Iterator<EntryList.Entry> iterator = childEntryList.iterator();

				while(iterator.hasNext()) {
					EntryList.Entry childEntry = iterator.next();

					// ファイルの場合、一覧=ダウンロード順にリストに格納
					if (childEntry.getKind() == 0) {
						// Files get their final save path now and are added in listing order.
						childEntry.setLocalPath(new File(folder, childEntry.getFileName()));
						DebugUtil.LOG.d(TAG, "createDownloadFolderList: setLocalPath: path=([%s][%s])"
								, folder, childEntry.getFileName());
						entries.addEntry(childEntry);
					}else{
						// Subfolder names also go through Util.rename before becoming directory
						// names.
						String folderName = Util.rename(childEntry.getFileName(), "");
						childEntry.setLocalPath(new File(folder, folderName));
						DebugUtil.LOG.d(TAG, "createDownloadFolderList: setLocalPath: path=([%s][%s])"
								, folder, folderName);
						// フォルダの場合、フォルダリストの先頭に格納
						folderList.add(0, childEntry);
					}
					maxCount--;
				}
				// 未取得のアイテムが残っている場合は次ページを取得
				if (maxCount > 0) {
					pageNo++;
				} else {
					isNext = false;
				}
			}

			// 1階層分の取得が出来たのでフォルダリストをスタックに追加
			if (!folderList.isEmpty()) {
				Iterator<EntryList.Entry> iterator = folderList.iterator();
				while(iterator.hasNext()) {
					// A level's subfolders are pushed only after all its pages are read;
					// folderList holds them reversed, so the stack pops them in listing order.
					stack.add(iterator.next());
				}
				folderList.clear();
			}
		}

		entries.setStatus(1);
		return entries;
	}


	/**
	 * ダウンロードするフォルダの確認を行い、必要であれば生成する。
	 * @param list ダウンロードリスト。
	 */
	private void checkDownloadList(List<DownloadInfo> list) {
		// ダウンロードリストが存在するか確認
		if (list != null && !list.isEmpty()) {
			// Creates the parent directory of every save file; a null or empty list does nothing.
			Iterator<DownloadInfo> it = list.iterator();
			while (it.hasNext()) {
				DownloadInfo info = it.next();

				// 保存先フォルダの作成
				mkdirs(info.getSaveFile());
			}
		}
	}

	/**
	 * ファイル作成用のディレクトリを作る
	 * @param saveFile 保存先ファイル
	 */
	private void mkdirs(File saveFile) {
		File parentDir = saveFile.getParentFile();
		// mkdirs() also creates any missing ancestors; its boolean result is not checked.
		parentDir.mkdirs(); // 保存先フォルダの作成
	}

	/**
	 * 指定したファイルが基準フォルダ配下にあるか確認する。
	 * @param baseFolder 基準フォルダ
	 * @param file 確認対象ファイル
	 * @return 基準フォルダ配下の場合true
	 */
	private static boolean isInsideFolder(File baseFolder, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links, so /base/a/../../x is judged by
			// where it really points, outside /base.
			String base = baseFolder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The separator is appended before the prefix test so /base-other is not taken as
			// inside /base; the base folder itself does not match either, since its path lacks the
			// trailing separator.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			// Any I/O failure while resolving a path counts as outside.
			return false;
		}
	}

	/**
	 * 指定したファイル／フォルダ配下のファイルIDをカンマ区切りで列挙し、mFileIdsに設定する。
	 */
	private UriList getFileIdString(String[] id, int[] kind) {
		// Expands the given items into a comma-joined string of file IDs kept in mFileIds for
		// getDownloadUrl to send. id must hold at least kind.length entries, each seed uses its ID
		// as both file and folder ID, and folder listings always use group "0".
		UriList uriList = new UriList();

		EntryList entryList = null;
		Stack<EntryList.Entry> stack = new Stack<EntryList.Entry>();

		for(int i= 0;i < kind.length;i++){
			EntryList.Entry item = new EntryList.Entry();
			item.setKind(kind[i]);
			item.setFileId(id[i]);
			item.setFolderId(id[i]);
			// Seeds are pushed in array order and popped in reverse: two files a and b give "b,a".
			stack.push(item);
		}

		StringBuilder ids = new StringBuilder();

		int status = 0;

		boolean isNext;
		while (!stack.empty()) {
			// 通信キャンセルされていないか確認
			if (isCancel()) {
				uriList.setStatus(2);
				uriList.setHttpStatusCode(0);
				return uriList;
			}

			isNext = true;
			// スタックからアイテムを取得
			Entry item = stack.pop();

			DebugUtil.LOG.d(TAG, "getFileIdString(): kind=[%d] file=[%s] folder=[%s]"
					, item.getKind(), item.getFileId(), item.getFolderId());

			// ファイルの場合
			if (item.getKind() == 0) {
				// 既存の文字列に対して","区切りも含めて追加
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(item.getFileId());
			}
			// フォルダ、アルバムなどファイル以外の場合
			else {
				String folderId = item.getFolderId();
				int maxCount = -1;

				// 全ページ取得するのでページNOは最初は開始から
				int pageNo = 1;

				// フォルダーの場合はフォルダ配下のIDを取得
				while (isNext) {
					// フォルダの配下を取得
					if(item.getKind() != 3 &&
							item.getKind() != 4 &&
									item.getKind() != 65284){
						// サーバから一覧を取得
						entryList = getFileList(CAT_FOLDER, folderId, 1, pageNo, MAX_SHOW_LIMIT, null, "0");
					}else{				
						// アルバムの場合はアルバムからファイルリストを取得
						final String rootIdList[] = new String[] { folderId };
						final int kindList[] = new int[] { item.getKind() };
						// Albums are listed through the photo manager, using one-element arrays
						// for the ID and kind.
						entryList = getService().getPhotoManager().getFilesFromAlbums(rootIdList, kindList);
					}

					// 取得に成功した場合
					if (entryList.getStatus() == 1) {
						// 取得したフォルダ内のファイル数を取得
						if (maxCount == -1) {
							maxCount = entryList.getCount();
						}

						// 取得したアイテムをスタックに積む
						List<Entry> therList = entryList.getEntryList();
						if (!therList.isEmpty()) {
							Iterator<Entry> iterator = therList.iterator();
							while(iterator.hasNext()) {
								// 通信キャンセルされていないか確認
								if (isCancel()) {
									uriList.setStatus(2);
									uriList.setHttpStatusCode(0);
									return uriList;
								}

								// フォルダ内のファイルをスタックに詰める
								Entry entry = iterator.next();
								stack.push(entry);

								maxCount--;
							}

							// 未取得のアイテムが残っている場合は次ページを取得
							if (maxCount > 0) {
								pageNo++;
							} else {
								isNext = false;
							}
						} else {
							// 子供が１人も存在しないフォルダだった場合
							break;
						}
					}
					// リクエストエラーが発生した場合はエラー返す
					else {
						uriList = new UriList();
						uriList.setResult(entryList);
						return uriList;
					}
				}
			}
		}

		mFileIds = ids.toString();
		// An expansion with no files yields status 5, which getDownloadUrl returns without calling
		// the server; mFileIds is still overwritten, with an empty string.
		if (mFileIds.length() > 0) {
			status = 1;
		} else {
			status = 5;
		}
		uriList.setStatus(status);
		
		return uriList;
	}

	/**
	 * 指定したファイルに対しての範囲指定ダウンロードURLを取得する。
	 * 
	 * @param fileId ファイルID
	 * @param groupId 取得グループ
	 * @return 範囲指定ダウンロードURLリスト
	 */
	UriList getRangedlUrl(String fileId, String groupId) {
		// Requests a ranged download URL for one file: the file ID goes in an XML body, the group
		// in the URL, and the reply is parsed into a URI list. Error handling matches
		// getDownloadUrl, except that a server rejection copies only the error code and message.
		final SessionManager session = SessionManager.getInstance();

		UriList uriList = null;

		// 通信キャンセルされていないか確認
		if (isCancel()) {
			uriList = new UriList();
			uriList.setStatus(2);
			uriList.setHttpStatusCode(0);
			return uriList;
		}

		// ログインチェック
		if (!session.isLogIn()) {
			uriList = new UriList();
			uriList.setStatus(4);
			return uriList;
		}

		int httpStatusCode = -1;
		int status = 0;

		// プロセス管理を取得
		final ProcessManager procMgr = getService().getProcessManager();

		String urlString = String.format("%s/rangedlurl/post/group_id=%s", getConst().END_POINT_FILE, groupId);

		try {
			URL url = new URL(urlString);
			HttpProcess process = new HttpProcess(url);

			// 通信キャンセルされていないか確認
			if (isCancel()) {
				uriList = new UriList();
				return uriList;
			}

			try {
				// 通信プロセスに登録
				procMgr.registProcess(process);

				// 処理メソッド指定
				process.setHttpMethod(1);

				// WSSE認証情報を設定
				String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"", session.getUserId(), session.getPassword(), session.getClientCode(), session.getIdType());
				process.setRequestHeader("X-WSSE", wsse);

				// XMLを設定
				String body = AtomSerializer.getInstance().createSpfileRangeDownloadUrlXml(fileId);
				process.setRequestBody(body.getBytes());

				// 実行
				process.doProcess();
	        } finally {
	        	// プロセスの登録を取り消し
	        	procMgr.unregistProcess(process);
	        }

			// HTTPステータスの退避
			httpStatusCode = process.getHttpStatus();

			// HTTPステータス判定
			if (httpStatusCode == HttpURLConnection.HTTP_OK) {
				// 正常
				status = 1;

				// 通信キャンセルされていないか確認
				if (isCancel()) {
					uriList = new UriList();
					return uriList;
				}

				// 戻りを取得
				uriList = Util.handleUriListParseProcess(4097, process);
				if (uriList.getStatus() == 5) {
					// 結果リスト解析に失敗
					httpStatusCode = 0;
					status = 3;
				}
			}
			// 異常
			else {
				// ネットワークエラー発生
				if (process.isNetworkError()) {
					httpStatusCode = 0;
					status = 2;
				}
				// リクエストエラー処理
				else {
					// リクエストエラー発生
					status = 3;

					// リクエストエラー処理
					Result r = Util.handleBadRequestProcess(process);
					uriList = new UriList();
					uriList.setErrorCode(r.getErrorCode());
					uriList.setErrorMessage(r.getErrorMessage());
				}
			}
		} catch(Throwable e) {
			// ステータスの設定
			httpStatusCode = -1;
			status = 0;
		} finally {
			// 例外が発生しても結果が取れなくならないようにするためのチェック
			if (uriList == null) {
				// 生成
				uriList = new UriList();
			}
			uriList.setStatus(status);
			uriList.setHttpStatusCode(httpStatusCode);
		}

		return uriList;
	}

}
