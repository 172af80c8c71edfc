/*
 * Sends the app's authenticated HTTP requests: login and access-token retrieval, tag listing,
 * adding and deleting, storage server info, user service URIs and user details, REST user info,
 * and the upload size limit read from a server config file. Most methods follow one pattern. They
 * build a URL from getConst(), create an HttpProcess and register it with the service's
 * ProcessManager only while doProcess runs. They then map the HTTP status to a numeric status on
 * the returned object, and a finally block writes that status and the HTTP code whatever path was
 * taken. Credentials come from the SessionManager singleton or from arguments. Calls that take no
 * credential arguments first check isCancel and the login state, and successful tag changes mark
 * the cached tag list expired.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralsanor.mypocket.tablet.lib.json.JsonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * ログイン、タグ情報取得・追加・削除など各種共通処理実行クラス.<br>
 */
class CommonProcess extends Process {
	/** ログタグ */
	private static final String TAG = "CommonProcess";

	/**
	 * ログイン処理を行う.
	 * 
	 * @param userId
	 *            ユーザID
	 * @param password
	 *            パスワード
	 * @param clientCode
	 *            クライアントコード
	 * @param usernameType
	 *            認証タイプ
	 * @return ログイン結果
	 */
	Result logIn(String userId, String password, String clientCode,
			int usernameType) {
		// These defaults survive only when an exception is thrown before any branch assigns them,
		// so a caught failure reports status 0 with HTTP code -1.
		int statusCode = -1;
		int status = 0;
		Result result = null;

		// Fetched outside the try, so a failure getting the process manager is not converted into
		// a Result here.
		ProcessManager procMgr = getService().getProcessManager();
		try {
			URL url = new URL(getConst().END_POINT);
			HttpProcess process = new HttpProcess(url);

			try {
				// Registration is paired with unregistration in the finally, so the process is
				// removed from the manager even when doProcess throws.
				procMgr.registProcess(process);
				// The X-WSSE value carries the four login fields, with usernameType written in
				// decimal, e.g. type 2 gives UsernameType="2".
				String value = String
						.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
								userId, password, clientCode,
								Integer.toString(usernameType));
				process.setRequestHeader("X-WSSE",
						value);
				process.doProcess();
			} finally {
				procMgr.unregistProcess(process);
			}

			// The status is read after unregistering, and it alone picks one of three outcomes:
			// 200 parsed, network error, or any other code treated as a server error.
			statusCode = process.getHttpStatus();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// Atomのパースを行う
				result = Util.handleUriListParseProcess(
						49, process);

				// パースが無効と判断された場合はサーバエラー
				if (5 == result.getStatus()) {
					// The body is parsed with code 49; a parse result of status 5 is reported as
					// server error status 3 with HTTP code 0, so an unusable 200 body never reads
					// as success.
					statusCode = 0;
					status = 3;
				} else {
					status = 1;
				}
			} else if (process.isNetworkError()) {
				// ネットワークエラー
				statusCode = 0;
				// No server answer was received, so the HTTP code is forced to 0 and status 2
				// marks a network error.
				status = 2;
			} else {
				// サーバエラー
				result = Util.handleBadRequestProcess(process);
				// For any other HTTP code, Util extracts the error code and message from the
				// response, and only the code is logged.
				status = 3;
				DebugUtil.LOG.d(TAG,
						"login() : STATUS_SERVER_ERROR err=%s",
						result.getErrorCode());
			}
		} catch (Throwable th) {
			// Any Throwable, including a malformed END_POINT URL or a parser failure, resets to
			// status 0 and code -1, even if a branch had already set other values.
			statusCode = -1;
			status = 0;
		} finally {
			// The result is still null after a network error or an early exception, so a blank
			// Result is created; status and code then overwrite whatever the parser set, e.g.
			// parse status 5 ends as 3 with code 0.
			if (result == null) {
				result = new Result();
			}
			result.setStatus(status);
			result.setHttpStatusCode(statusCode);
		}

		return result;
	}
	
	/**
	 * 写真サービスURIを取得する.
	 * 
	 * @return ログイン結果
	 */
	Result getPhotoServiceURI() {
		Result result;

		try {
			// セッションのログイン情報でログインする
			SessionManager session = SessionManager.getInstance();
			// Logs in again with the user ID, password, client code and ID type held in the
			// session, so the outcome matches a fresh logIn call.
			result = logIn(session.getUserId(), session.getPassword(),
					session.getClientCode(), session.getIdType());
		} catch (Throwable t) {
			// 例外発生時
			result = new Result();
			// Covers failures outside logIn's own try, such as reading the session or getting the
			// process manager, using logIn's exception values 0 and -1.
			result.setStatus(0);
			result.setHttpStatusCode(-1);
		}

		return result;
	}

	/**
	 * タグ情報リストエントリーを取得する.
	 * 
	 * @return タグ情報リストエントリー
	 */
	EntryList getTagInfoList() {
		// URL構築
		String contentUrl = String.format("%s/tag/feed",
				getConst().END_POINT_PHOTO);

		// タグ一覧取得
		EntryList tagInfos = Util.getEntryList(this,
				5, contentUrl, false);
		// No cancel or login check is made here; the feed URL is END_POINT_PHOTO followed by
		// /tag/feed, and Util.getEntryList receives this object with arguments 5 and false.
		return tagInfos;
	}

	/**
	 * タグを追加する.
	 * 
	 * @param tagName
	 *            タグ名
	 * @return タグ情報
	 */
	TagInfo addTag(String tagName) {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Stays null until a branch builds it; the finally block below supplies a blank TagInfo if
		// nothing did.
		TagInfo tagInfo = null;

		// A cancel before any work returns status 2 with HTTP code 0, the same pair used for a
		// network error.
		if (isCancel()) {
			tagInfo = new TagInfo();
			tagInfo.setStatus(2);
			tagInfo.setHttpStatusCode(0);
		} else {
			// A null tag name sends nothing and returns a TagInfo with no status or code set.
			if (tagName == null) {
				tagInfo = new TagInfo();
			} else {
				// Without a login no request is made and status 4 is returned with the HTTP code
				// left unset.
				if (session.isLogIn()) {
					int statusCode = -1;
					int status = 0;
					
					// URL構築
					String contentUrl = String.format(getConst().URL_PHOTO_POST_TAG,
							getConst().END_POINT_PHOTO);

					// The POST target is URL_PHOTO_POST_TAG formatted with END_POINT_PHOTO.
					ProcessManager procMgr = getService().getProcessManager();
					try {
						URL url = new URL(contentUrl);
						HttpProcess process = new HttpProcess(url);

						// A second cancel check after the URL is built stops the request before it
						// is sent. The locals are set too because the finally rewrites tagInfo's
						// status and code from them.
						if (isCancel()) {
							tagInfo = new TagInfo();
							tagInfo.setStatus(2);
							tagInfo.setHttpStatusCode(0);
							status = 2;
							statusCode = 0;
						} else {
							try {
								procMgr.registProcess(process);

								// HTTPメソッドにPOSTを設定する.
								process.setHttpMethod(1);

								// ユーザ認証情報設定
								String value = String
										.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
												session.getUserId(), session
														.getPassword(), session
														.getClientCode(),
												session.getIdType());
								process.setRequestHeader(
										"X-WSSE", value);

								// タグ情報追加用のセレアライズ
								AtomSerializer atomSerialize = AtomSerializer
										.getInstance();
								// The request body is the Atom XML that AtomSerializer builds for
								// the tag name, converted with the platform default charset.
								process.setRequestBody(atomSerialize
										.createAddChangeTagXml(tagName)
										.getBytes());

								// 処理実行
								process.doProcess();
							} finally {
								procMgr.unregistProcess(process);
							}

							statusCode = process.getHttpStatus();
							// Creating a tag succeeds only on 201 Created; a 200 from this
							// endpoint falls through to the server error branch.
							if (statusCode == HttpURLConnection.HTTP_CREATED) {
								status = 1;
								
								// A cancel after the server created the tag returns before
								// parsing, and the cache is not marked expired. The return still
								// runs the finally block, which is why status and statusCode are
								// set to 2 and 0 first.
								if (isCancel()) {
									tagInfo = new TagInfo();
									tagInfo.setStatus(2);
									tagInfo.setHttpStatusCode(0);
									status = 2;
									statusCode = 0;
									return tagInfo;
								}
								
								// タグ情報の解析
								tagInfo = Util
										.handleTagInfoParseProcess(
												129,
												process);

								// パースが無効と判断された場合はサーバエラー
								if (5 == tagInfo
										.getStatus()) {
									// The tag response is parsed with code 129; parse status 5
									// becomes server error 3 with code 0, otherwise status stays
									// 1.
									statusCode = 0;
									status = 3;
								}

								// タグ一覧キャッシュを期限切れにする
								CacheManager cache = getService().getCache();
								// The tag list cache is expired only when a cache exists, is
								// enabled and the network is up; this also runs when parsing was
								// judged invalid.
								if (cache != null) {
									if (cache.isCacheManagerEnabled()
											&& isNetworkState()) {
										cache.setTagListExpired();
									}
								}
							} else if (process.isNetworkError()) {
								// ネットワークエラー
								statusCode = 0;
								// No response arrived, so the code is 0 and status 2.
								status = 2;
							} else {
								// サーバエラー
								status = 3;
								// For a non-201 response, the error code and message that Util
								// reads from the body are copied onto a new TagInfo, with status
								// 3.
								Result resultError = Util
										.handleBadRequestProcess(process);
								tagInfo = new TagInfo();
								tagInfo.setErrorCode(resultError.getErrorCode());
								tagInfo.setErrorMessage(resultError
										.getErrorMessage());
							}
						}
					} catch (Throwable th) {
						// Any exception, including a malformed URL or a failed serialization,
						// reports status 0 and code -1.
						statusCode = -1;
						status = 0;
					} finally {
						// tagInfo is still null after a network error or an early exception; a
						// blank one is made so status and code can always be written.
						if (tagInfo == null) {
							tagInfo = new TagInfo();
						}
						tagInfo.setStatus(status);
						tagInfo.setHttpStatusCode(statusCode);
					}
				} else {
					// 未ログイン
					tagInfo = new TagInfo();
					tagInfo.setStatus(4);
				}
			}
		}

		return tagInfo;
	}

	/**
	 * タグを削除する.
	 * 
	 * @param tagId
	 *            タグID
	 * @return タグ情報
	 */
	TagInfo deleteTag(String tagId) {
		// Created up front, so a null tagId returns this empty object and the finally below never
		// sees null.
		TagInfo tagInfo = new TagInfo();

		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();

		if (isCancel()) {
			tagInfo = new TagInfo();
			tagInfo.setStatus(2);
			tagInfo.setHttpStatusCode(0);
		} else {
			// A null tag ID sends nothing and returns the blank TagInfo without status.
			if (tagId != null) {
				if (session.isLogIn()) {
					// URL構築
					String contentUrl = String.format("%s/tag/edit/tag_id=%s",
							getConst().END_POINT_PHOTO, tagId);
					
					// The tag ID is placed in the path as given, e.g. ID 12 gives
					// END_POINT_PHOTO/tag/edit/tag_id=12.
					int statusCode = -1;
					int status = 0;
					
					ProcessManager procMgr = getService().getProcessManager();
					try {
						URL url = new URL(contentUrl);
						HttpProcess process = new HttpProcess(url);

						// Cancelling here skips the DELETE; the locals mirror the object because
						// the finally writes them back.
						if (isCancel()) {
							tagInfo = new TagInfo();
							tagInfo.setStatus(2);
							tagInfo.setHttpStatusCode(0);
							status = 2;
							statusCode = 0;
						} else {
							try {
								procMgr.registProcess(process);

								// HTTPメソッドにDELETEを設定する.
								process.setHttpMethod(3);

								// ユーザ認証情報設定
								String value = String
										.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
												session.getUserId(), session
														.getPassword(), session
														.getClientCode(),
												session.getIdType());
								process.setRequestHeader(
										"X-WSSE", value);

								// 処理実行
								process.doProcess();
							} finally {
								procMgr.unregistProcess(process);
							}

							statusCode = process.getHttpStatus();
							// A delete succeeds on 200 and its body is not parsed, so the returned
							// TagInfo carries only status 1 and the HTTP code.
							if (statusCode == HttpURLConnection.HTTP_OK) {
								status = 1;
								
								// As in addTag, the cached tag list is expired only if a cache
								// exists, is enabled and the network is up.
								CacheManager cache = getService().getCache();
								if (cache != null) {
									if (cache.isCacheManagerEnabled()
											&& isNetworkState()) {
										cache.setTagListExpired();
									}
								}
							} else if (process.isNetworkError()) {
								// ネットワークエラー
								statusCode = 0;
								status = 2;
							} else {
								// サーバエラー
								status = 3;
								// The error code and message from the body replace the up-front
								// object with a new TagInfo with status 3.
								Result resultError = Util
										.handleBadRequestProcess(process);
								tagInfo = new TagInfo();
								tagInfo.setErrorCode(resultError.getErrorCode());
								tagInfo.setErrorMessage(resultError
										.getErrorMessage());
							}
						}
					} catch (Throwable th) {
						statusCode = -1;
						status = 0;
					} finally {
						// Whichever object tagInfo now refers to receives the final status and
						// code, including the exception values 0 and -1.
						tagInfo.setStatus(status);
						tagInfo.setHttpStatusCode(statusCode);
					}
				} else {
					// 未ログイン
					tagInfo.setErrorCode("ATOM0030E");
					// Unlike addTag, a missing login is reported as a server-style error: status
					// 3, HTTP 400 and a fixed error code, without any request.
					tagInfo.setHttpStatusCode(400);
					tagInfo.setStatus(3);
				}
			}
		}

		return tagInfo;
	}

	/**
	 * スペースサーバ情報を取得する.
	 * 
	 * @return スペースサーバ情報
	 */
	ServerInfo getServerInfo() {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Null until a branch builds it; the finally supplies a blank ServerInfo when needed.
		ServerInfo serverInfo = null;

		if (isCancel()) {
			serverInfo = new ServerInfo();
			serverInfo.setStatus(2);
			serverInfo.setHttpStatusCode(0);
		} else {
			// Status 4 without a request when not logged in, as in addTag.
			if (session.isLogIn()) {
				int statusCode = -1;
				int status = 0;
				
				// The request goes to END_POINT_OPTION followed by /disk/edit with the session's
				// X-WSSE credentials.
				ProcessManager procMng = getService().getProcessManager();

				// URL構築
				String contentUrl = String.format("%s/disk/edit",
						getConst().END_POINT_OPTION);

				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);

					// A cancel after building the URL skips the request; the locals keep the
					// finally consistent with status 2 and code 0.
					if (isCancel()) {
						serverInfo = new ServerInfo();
						serverInfo.setStatus(2);
						serverInfo.setHttpStatusCode(0);
						status = 2;
						statusCode = 0;
					} else {
						try {
							procMng.registProcess(process);

							// ユーザ情報設定
							String value = String
									.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
											session.getUserId(), session
													.getPassword(), session
													.getClientCode(), session
													.getIdType());
							process.setRequestHeader(
									"X-WSSE", value);

							// 処理実行
							process.doProcess();
						} finally {
							procMng.unregistProcess(process);
						}

						statusCode = process.getHttpStatus();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							// 成功
							status = 1;

							// A cancel after a 200 skips parsing; the finally still writes 2 and
							// 0, matching what was set.
							if (isCancel()) {
								serverInfo = new ServerInfo();
								serverInfo.setStatus(2);
								serverInfo.setHttpStatusCode(0);
								status = 2;
								statusCode = 0;
								return serverInfo;
							}

							// 解析処理
							serverInfo = Util.handleServerInfoParseProcess(process);

							// Atomのパースが無効と判断された場合
							if (5 == serverInfo
									.getStatus()) {
								// An invalid parse turns the 200 into server error 3 with code 0.
								statusCode = 0;
								status = 3;
							}
						} else if (process.isNetworkError()) {
							// ネットワークエラー
							statusCode = 0;
							status = 2;
						} else {
							// サーバエラー
							status = 3;
							// For any other HTTP code, the error details from Util go onto a fresh
							// ServerInfo with status 3.
							Result resultError = Util
									.handleBadRequestProcess(process);
							serverInfo = new ServerInfo();
							serverInfo.setErrorCode(resultError.getErrorCode());
							serverInfo.setErrorMessage(resultError
									.getErrorMessage());
						}
					}
				} catch (Throwable th) {
					statusCode = -1;
					status = 0;
				} finally {
					// Covers the network error and exception paths, where no ServerInfo was built.
					if (serverInfo == null) {
						serverInfo = new ServerInfo();
					}
					serverInfo.setStatus(status);
					serverInfo.setHttpStatusCode(statusCode);
				}
			} else {
				// 未ログイン
				serverInfo = new ServerInfo();
				serverInfo.setStatus(4);
			}
		}

		return serverInfo;
	}
	
	/**
	 * サーバ設定ファイルから保存可能なファイルサイズを取得する.
	 * 
	 * @return 保存可能なファイルサイズ(Byte単位)
	 */
	long getUploadFileSize() {
		// デフォルトの保存可能なファイルサイズを設定(1000MB)
		long uploadFileSize = 1024 * 1024 * 1000;
		
		// Unlike the other methods, this one reports no status; every failure simply yields the
		// current size value.
		ProcessManager procMgr = getService().getProcessManager();
		
		try {
			// Without a network connection the default of 1,048,576,000 bytes (1000 × 1024 × 1024)
			// is returned without a request.
			if (!isNetworkState()) {
				return uploadFileSize;
			}

			// URL構築
			String urlStr = "https://config.example/sp/system/serverconf.txt";
			URL url = new URL(urlStr);

			HttpProcess process = new HttpProcess(url);

			try {
				procMgr.registProcess(process);

				// doWebProcess is used instead of doProcess, and no credentials header is set for
				// this fixed config file URL.
				process.doWebProcess();

			} finally {
				procMgr.unregistProcess(process);
			}

			int statusCode = process.getHttpStatus();

			// A non-200 response or an empty body leaves the default in place.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return uploadFileSize;
			}

			byte[] response = process.getResponseData();

			if (response == null) {
				return uploadFileSize;
			}

			// The body is decoded with the platform default charset.
			String res = new String(response);
			
			// The value runs from after "uploadFileSize=" to the next newline, which must be
			// present. Because the optional group may match nothing, "uploadFileSize=\n" yields a
			// null group.
			Pattern p = Pattern.compile("uploadFileSize=(.+)?\n");
			Matcher m = p.matcher(res);
			
			if (!m.find()) {
				return uploadFileSize;
			}
			
			// A null group or any text that is not a plain integer makes Long.parseLong throw
			// NumberFormatException, which leaves the default.
			String size = m.group(1);
			
			DebugUtil.LOG.d(TAG, "server config file uploadFileSize=" + size);
			try {
				// The file gives megabytes: "uploadFileSize=500" becomes 500 × 1024 × 1024 =
				// 524,288,000 bytes.
				uploadFileSize = Long.parseLong(size) * 1024 * 1024;
			} catch (NumberFormatException e) {
				// 数値でない場合はデフォルト値のまま
			}
		} catch (Throwable t) {
			// Any other failure is only printed; the method returns the default or a value already
			// parsed.
			DebugUtil.printStackTrace(t);
		}
		
		return uploadFileSize;
	}

	/**
	 * ユーザサービス画面のURI情報を取得する.
	 * 
	 * @return ユーザサービスURI情報
	 */
	UriList getUserServiceURI() {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Null until a branch builds it; the finally fills in a blank UriList when needed.
		UriList uriList = null;

		if (isCancel()) {
			uriList = new UriList();
			uriList.setStatus(2);
			uriList.setHttpStatusCode(0);
		} else {
			if (session.isLogIn()) {
				int statusCode = -1;
				int status = 0;

				// The request goes to END_POINT_USER itself, with no added path.
				ProcessManager procMng = getService().getProcessManager();

				// URL構築
				String contentUrl = getConst().END_POINT_USER;

				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);

					// The cancel check comes before registration, so a cancelled call never
					// reaches the manager.
					if (isCancel()) {
						uriList = new UriList();
						uriList.setStatus(2);
						uriList.setHttpStatusCode(0);
						status = 2;
						statusCode = 0;
					} else {
						try {
							procMng.registProcess(process);

							// ユーザ情報設定
							String value = String
									.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
											session.getUserId(), session
													.getPassword(), session
													.getClientCode(), session
													.getIdType());
							process.setRequestHeader(
									"X-WSSE", value);

							// リクエストヘッダー情報
							int headerType = 1;
							// headerType is 1, so the DEFAULT_USER_AGENT2 User-Agent is always
							// sent after the X-WSSE header.
							switch (headerType) {
							case 1:
								process.setRequestHeader(
										"User-Agent",
										getConst().DEFAULT_USER_AGENT2);
								break;
							}

							// 処理実行
							process.doProcess();
						} finally {
							procMng.unregistProcess(process);
						}

						statusCode = process.getHttpStatus();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							// 成功
							status = 1;

							// A cancel after a 200 returns before parsing; the finally still
							// applies the 2 and 0 set here.
							if (isCancel()) {
								uriList = new UriList();
								uriList.setStatus(2);
								uriList.setHttpStatusCode(0);
								status = 2;
								statusCode = 0;
								return uriList;
							}

							uriList = Util.handleUserServiceParseProcess(process);

							// Atomのパースが無効と判断された場合
							if (5 == uriList.getStatus()) {
								// A parse result of 5 downgrades the 200 to server error 3 with
								// code 0.
								statusCode = 0;
								status = 3;
							}
						} else if (process.isNetworkError()) {
							// ネットワークエラー
							statusCode = 0;
							status = 2;
						} else {
							// サーバエラー
							status = 3;
							// The error details are copied onto a new UriList with status 3.
							Result result = Util
									.handleBadRequestProcess(process);
							uriList = new UriList();
							uriList.setErrorCode(result.getErrorCode());
							uriList.setErrorMessage(result
									.getErrorMessage());
						}
					}
				} catch (Throwable th) {
					statusCode = -1;
					status = 0;
				} finally {
					// Status and code are always written, including 0 and -1 after an exception.
					if (uriList == null) {
						uriList = new UriList();
					}
					uriList.setStatus(status);
					uriList.setHttpStatusCode(statusCode);
				}
			} else {
				// 未ログイン
				uriList = new UriList();
				// Not logged in: status 4 and no request.
				uriList.setStatus(4);
			}
		}

		return uriList;
	}

	/**
	 * ユーザサービス画面のユーザ情報を取得する.
	 * 
	 * @param cocoaId
	 *            cocoaID
	 * @return UserEntry ユーザエントリー
	 */
	UserEntry getUserInfo(String cocoaId) {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Null until a branch builds it; the finally fills in a blank UserEntry when needed.
		UserEntry userEntry = null;

		if (isCancel()) {
			userEntry = new UserEntry();
			userEntry.setStatus(2);
			userEntry.setHttpStatusCode(0);
		} else {
			if (session.isLogIn()) {
				int statusCode = -1;
				int status = 0;

				// The URL places cocoaId as given after /user/edit/user_id= under END_POINT_USER.
				ProcessManager procMng = getService().getProcessManager();

				// URL構築
				String contentUrl = String.format("%s/user/edit/user_id=%s",
						getConst().END_POINT_USER, cocoaId);

				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);

					if (isCancel()) {
						userEntry = new UserEntry();
						userEntry.setStatus(2);
						userEntry.setHttpStatusCode(0);
						status = 2;
						statusCode = 0;
					} else {
						try {
							procMng.registProcess(process);

							// ユーザ情報設定
							String value = String
									.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
											session.getUserId(), session
													.getPassword(), session
													.getClientCode(), session
													.getIdType());
							process.setRequestHeader(
									"X-WSSE", value);

							// リクエストヘッダー情報
							int headerType = 1;
							// The User-Agent header is always added because headerType is fixed at
							// 1.
							switch (headerType) {
							case 1:
								process.setRequestHeader(
										"User-Agent",
										getConst().DEFAULT_USER_AGENT2);
								break;
							}

							// 処理実行
							process.doProcess();
						} finally {
							procMng.unregistProcess(process);
						}

						statusCode = process.getHttpStatus();
						// On 200 the body goes to Util.handleUserParseProcess with argument 1;
						// getUserName uses the same parser with 2.
						if (statusCode == HttpURLConnection.HTTP_OK) {
							// 成功
							status = 1;

							if (isCancel()) {
								userEntry = new UserEntry();
								userEntry.setStatus(2);
								userEntry.setHttpStatusCode(0);
								status = 2;
								statusCode = 0;
								return userEntry;
							}

							// 解析処理
							userEntry = Util.handleUserParseProcess(process, 1);

							// Atomのパースが無効と判断された場合
							if (5 == userEntry
									.getStatus()) {
								// An invalid parse result becomes server error 3 with code 0.
								statusCode = 0;
								status = 3;
							}
						} else if (process.isNetworkError()) {
							// ネットワークエラー
							statusCode = 0;
							status = 2;
						} else {
							// サーバエラー
							status = 3;
							// The server's error code and message are copied onto a fresh
							// UserEntry with status 3.
							Result result = Util
									.handleBadRequestProcess(process);
							userEntry = new UserEntry();
							userEntry.setErrorCode(result.getErrorCode());
							userEntry.setErrorMessage(result
									.getErrorMessage());
						}
					}
				} catch (Throwable th) {
					statusCode = -1;
					status = 0;
				} finally {
					// Status and code are set here on every logged-in path.
					if (userEntry == null) {
						userEntry = new UserEntry();
					}
					userEntry.setStatus(status);
					userEntry.setHttpStatusCode(statusCode);
				}
			} else {
				// 未ログイン
				userEntry = new UserEntry();
				userEntry.setStatus(4);
			}
		}

		return userEntry;
	}

	/**
	 * ユーザサービス画面のログインID情報を取得する.
	 * 
	 * @param cocoaId
	 *            cocoaID
	 * @return UserEntry ユーザエントリー
	 */
	UserEntry getUserName(String cocoaId) {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Same flow as getUserInfo, differing only in the /name/edit/ path and parser argument 2.
		UserEntry userEntry = null;

		if (isCancel()) {
			userEntry = new UserEntry();
			userEntry.setStatus(2);
			userEntry.setHttpStatusCode(0);
		} else {
			if (session.isLogIn()) {
				int statusCode = -1;
				int status = 0;

				ProcessManager procMng = getService().getProcessManager();

				// URL構築
				String contentUrl = String.format("%s/name/edit/user_id=%s",
						getConst().END_POINT_USER, cocoaId);

				// A malformed URL is caught below and reported as status 0 and code -1.
				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);

					if (isCancel()) {
						userEntry = new UserEntry();
						userEntry.setStatus(2);
						userEntry.setHttpStatusCode(0);
						status = 2;
						statusCode = 0;
					} else {
						try {
							procMng.registProcess(process);

							// ユーザ情報設定
							String value = String
									.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
											session.getUserId(), session
													.getPassword(), session
													.getClientCode(), session
													.getIdType());
							process.setRequestHeader(
									"X-WSSE", value);

							// リクエストヘッダー情報
							int headerType = 1;
							switch (headerType) {
							case 1:
								process.setRequestHeader(
										"User-Agent",
										getConst().DEFAULT_USER_AGENT2);
								break;
							}

							// 処理実行
							process.doProcess();
						} finally {
							procMng.unregistProcess(process);
						}

						statusCode = process.getHttpStatus();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							// 成功
							status = 1;

							// A cancel after a 200 skips parsing; the finally keeps status 2 and
							// code 0.
							if (isCancel()) {
								userEntry = new UserEntry();
								userEntry.setStatus(2);
								userEntry.setHttpStatusCode(0);
								status = 2;
								statusCode = 0;
								return userEntry;
							}

							// 解析処理
							userEntry = Util.handleUserParseProcess(process, 2);

							// Atomのパースが無効と判断された場合
							if (5 == userEntry.getStatus()) {
								statusCode = 0;
								status = 3;
							}
						} else if (process.isNetworkError()) {
							// ネットワークエラー
							statusCode = 0;
							status = 2;
						} else {
							// サーバエラー
							status = 3;
							Result result = Util
									.handleBadRequestProcess(process);
							// A fresh UserEntry carries the server error details with status 3.
							userEntry = new UserEntry();
							userEntry.setErrorCode(result.getErrorCode());
							userEntry.setErrorMessage(result
									.getErrorMessage());
						}
					}
				} catch (Throwable th) {
					statusCode = -1;
					status = 0;
				} finally {
					if (userEntry == null) {
						userEntry = new UserEntry();
					}
					userEntry.setStatus(status);
					userEntry.setHttpStatusCode(statusCode);
				}
			} else {
				// 未ログイン
				userEntry = new UserEntry();
				// Not logged in: status 4 and no request.
				userEntry.setStatus(4);
			}
		}

		return userEntry;
	}

	/**
	 * アクセストークンを取得する.
	 * 
	 * @param userId
	 *            ユーザID
	 * @param password
	 *            パスワード
	 * @param accessKey
	 *            アクセスキー
	 * @param usernameType
	 *            認証タイプ
	 * @return ログイン結果
	 */
	LoginInfo getAccessToken(String userId, String password, String accessKey,
			int usernameType) {
		// No cancel or login checks are made here; the credentials arrive as arguments.
		int statusCode = -1;
		int status = 0;
		LoginInfo loginInfo = null;

		ProcessManager procMgr = getService().getProcessManager();

		// クエリ情報
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The only query parameter is mode=0, so query always becomes "?mode=0" and the URL is
		// END_POINT_REST_USERS/v1/token?mode=0.
		params.add(new BasicNameValuePair("mode",
				"0"));

		// クエリ文字列
		String query = "";
		if (params != null && params.size() > 0) {
			String paramString = URLEncodedUtils.format(params,
					"UTF-8");
			if (paramString.length() > 0) {
				query += "?" + paramString;
			}
		}

		// URL作成
		String contentUrl = String.format("%s/v1/token%s", getConst().END_POINT_REST_USERS, query);

		try {
			URL url = new URL(contentUrl);
			HttpProcess process = new HttpProcess(url);

			try {
				// The X-WSSE header matches logIn's, except that AccessKey takes the place of
				// ClientCode.
				procMgr.registProcess(process);

				// リクエストヘッダーの「ユーザー認証」フォーマット文字列
				String value = String
						.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", AccessKey=\"%s\", UsernameType=\"%s\"",
								userId, password, accessKey,
								Integer.toString(usernameType));
				// リクエストヘッダー設定(ユーザ認証)
				process.setRequestHeader("X-WSSE",
						value);

				process.doProcess();
			} finally {
				procMgr.unregistProcess(process);
			}

			statusCode = process.getHttpStatus();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				// The token response is parsed as JSON through JsonUtil rather than Util's Atom
				// parsers; parse status 5 becomes server error 3 with code 0.
				loginInfo = JsonUtil
						.LoginInfoParseProcess(process.getResponseData());

				// パースが無効と判断された場合はサーバエラー
				if (5 == loginInfo.getStatus()) {
					statusCode = 0;
					status = 3;
				} else {
					status = 1;
				}
			} else if (process.isNetworkError()) {
				// ネットワークエラー
				statusCode = 0;
				status = 2;
			} else {
				// サーバエラー
				status = 3;
				// Error details for non-200 responses are also read from a JSON body.
				Result result = JsonUtil.BadRequestParseProcess(process
						.getResponseData());
				loginInfo = new LoginInfo();
				loginInfo.setErrorCode(result.getErrorCode());
				loginInfo.setErrorMessage(result.getErrorMessage());
				DebugUtil.LOG.d(TAG,
						"login() : STATUS_SERVER_ERROR err=%s",
						loginInfo.getErrorCode());
			}
		} catch (Throwable th) {
			// Any exception reports status 0 and code -1, and the finally creates a LoginInfo if
			// none exists.
			statusCode = -1;
			status = 0;
		} finally {
			if (loginInfo == null) {
				loginInfo = new LoginInfo();
			}
			loginInfo.setStatus(status);
			loginInfo.setHttpStatusCode(statusCode);
		}

		return loginInfo;
	}

	/**
	 * REST情報取得
	 * 
	 * @return ユーザー情報
	 */
	UserInfo getUserInfoRest() {
		// ユーザ情報を取得
		SessionManager session = SessionManager.getInstance();
		// Null until a branch builds it; the finally fills in a blank UserInfo when needed.
		UserInfo userInfo = null;

		if (isCancel()) {
			userInfo = new UserInfo();
			userInfo.setStatus(2);
			userInfo.setHttpStatusCode(0);
		} else {
			if (session.isLogIn()) {
				int statusCode = -1;
				int status = 0;

				ProcessManager procMng = getService().getProcessManager();

				// クエリ情報
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// reload=on is the only query parameter, giving
				// END_POINT_REST_USERS/v1/user?reload=on.
				params.add(new BasicNameValuePair("reload",
						"on"));

				// クエリ文字列
				String query = "";
				if (params != null && params.size() > 0) {
					String paramString = URLEncodedUtils.format(params,
							"UTF-8");
					if (paramString.length() > 0) {
						query += "?" + paramString;
					}
				}

				String contentUrl = String.format("%s/v1/user%s", getConst().END_POINT_REST_USERS, query);
				
				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);

					if (isCancel()) {
						userInfo = new UserInfo();
						userInfo.setStatus(2);
						userInfo.setHttpStatusCode(0);
						status = 2;
						statusCode = 0;
					} else {
						try {
							procMng.registProcess(process);

							// The session's access token and access key authenticate this request
							// as a Bearer header plus X-Authorization, instead of the X-WSSE
							// header.
							String value = String.format(
									"Bearer %s",
									session.getAccessToken());
							process.setRequestHeader(
									"Authorization", value);

							value = String.format("AccessKey=\"%s\"",
									session.getAccessKey());
							process.setRequestHeader(
									"X-Authorization",
									value);

							// 処理実行
							process.doProcess();
						} finally {
							procMng.unregistProcess(process);
						}

						statusCode = process.getHttpStatus();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							// 成功
							status = 1;

							// A cancel after a 200 returns before the JSON parse, and the finally
							// writes 2 and 0.
							if (isCancel()) {
								userInfo = new UserInfo();
								userInfo.setStatus(2);
								userInfo.setHttpStatusCode(0);
								status = 2;
								statusCode = 0;
								return userInfo;
							}

							userInfo = JsonUtil
									.UserInfoParseProcess(process
											.getResponseData());

							// パースが無効と判断された場合
							if (5 == userInfo
									.getStatus()) {
								// Parse status 5 makes the 200 a server error 3 with code 0.
								statusCode = 0;
								status = 3;
							}
						} else if (process.isNetworkError()) {
							// ネットワークエラー
							statusCode = 0;
							status = 2;
						} else {
							// サーバエラー
							status = 3;
							// The JSON error body supplies the code and message for a new UserInfo
							// with status 3.
							Result result = JsonUtil
									.BadRequestParseProcess(process
											.getResponseData());
							userInfo = new UserInfo();
							userInfo.setErrorCode(result.getErrorCode());
							userInfo.setErrorMessage(result
									.getErrorMessage());
						}
					}
				} catch (Throwable th) {
					statusCode = -1;
					status = 0;
				} finally {
					if (userInfo == null) {
						userInfo = new UserInfo();
					}
					userInfo.setStatus(status);
					userInfo.setHttpStatusCode(statusCode);
				}
			} else {
				// 未ログイン
				userInfo = new UserInfo();
				// Not logged in: status 4, no request and no HTTP code.
				userInfo.setStatus(4);
			}
		}

		return userInfo;
	}
}
