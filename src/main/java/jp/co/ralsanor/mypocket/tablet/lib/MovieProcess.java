package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Video;
import android.telephony.TelephonyManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends Process, whose isCancel, isNetworkState, getService and getConst supply the cancellation
 * flag, connectivity state, service objects and endpoint constants that every method here reads.
 */
class MovieProcess extends Process {
	
	/** TAG */
	private static final String TAG = "MovieProcess";
	/** ストリーミング配信URL POST情報 */
	private static final String STREAM_URL_POST = "sourceURL=%s&deviceId=%s&networkType=%s&applicationId=%s";
	/** ネットワーク種別 2:LTE */
	private static final String NETWORK_TYPE_LTE = "2";
	/** 検索条件 */
	private static final String SELECTION = Video.Media.MIME_TYPE + " like ?";
	/** 検索条件(パスによる指定) */
	private static final String ID_SELECTION = Video.Media.DATA + "=?";
	/** ソート順番 */
	private static final String SORT_ORDER = Video.Media.DATE_ADDED + " desc";
	/** データ */
	private static final int COLUMNS_DATA = 1;
	/** プライマリID */
	private static final int COLUMNS_ID = 0;
	/** 緯度 */
	private static final int COLUMNS_LATITUDE = 4;
	/** 経度 */
	private static final int COLUMNS_LONGITUDE = 5;
	/** 撮影日時 */
	private static final int COLUMNS_DATETAKEN = 6;
	/** 追加日時 */
	private static final int COLUMNS_DATE_ADDED = 7;
	/** 再生時間 */
	private static final int COLUMNS_DURATION = 8;
	/** マイムタイプ */
	private static final int COLUMNS_MIMETYPE = 2;
	/** SELECTION引数 検索条件 */
	private static final String[] SELECTION_ARGS = new String[]{"video/%"};
	/** ムービーファイル取得カラム */
	private static final String[] MOVIEFILE_COLUMNS = new String[] {
		Video.Media._ID,
		Video.Media.DATA,
		Video.Media.MIME_TYPE,
		Video.Media.DISPLAY_NAME,
		Video.Media.LATITUDE,
		Video.Media.LONGITUDE,
		Video.Media.DATE_TAKEN,
		Video.Media.DATE_ADDED,
		Video.Media.DURATION,
	};
	/** ID用取得カラム */
	private static final String[] ID_COLUMNS = new String[] {
		Video.Media._ID,
		Video.Media.DATE_ADDED,
		Video.Media.DATA
	};

	/**
	 * コンストラクタ
	 */
	MovieProcess() { super(); }

	/**
	 * コンストラクタ
	 * @param procType 処理種別
	 */
	MovieProcess(int procType) {
		super(procType);
	}

	/**
	 * アルバム情報を取得する。
	 * @return アルバム情報群
	 */
	EntryList getAlbumList() {
		// Album feed URL under the video endpoint, fetched through Util.getEntryList with the
		// no-cache flag false, the same flag getMovieList passes for ordinary searches.
		String contentUrl = String.format(
				"%s/category/album/feed",
				getConst().END_POINT_MOVIE);

		return Util.getEntryList(this, 3, contentUrl, false);
	}

	/**
	 * タグ情報を取得する。
	 * @return タグ情報群
	 */
	EntryList getTagList() {
		// Tag feed, retrieved the same way as the album feed.
		String contentUrl = String.format(
				"%s/category/tag/feed",
				getConst().END_POINT_MOVIE);

		return Util.getEntryList(this, 180,  contentUrl, false);
	}

	/**
	 * 撮影場所情報を取得する。
	 * @param cordswlat
	 * @param cordswlng
	 * @param cordnelat
	 * @param cordnelng
	 * @param latpartition
	 * @param longpartition
	 * @return 撮影場所情報群
	 */
	EntryList getShotPlaceList(double cordswlat, double cordswlng,
							   double cordnelat, double cordnelng,
							   int latpartition, int longpartition) {
		// Each corner coordinate is written with %3.13f, thirteen decimals, so 35.5 becomes
		// 35.5000000000000; the two partition values are appended as plain integers.
		String contentUrl = String.format(
				"%s" +
				"/category/place/feed" +
				"/cordswlat=%3.13f" +
				"/cordswlng=%3.13f" +
				"/cordnelat=%3.13f" +
				"/cordnelng=%3.13f" +
				"/latpartition=%d" +
				"/longpartition=%d",
				getConst().END_POINT_MOVIE,
				cordswlat,
				cordswlng,
				cordnelat,
				cordnelng,
				latpartition,
				longpartition);
		return Util.getEntryList(this, 182, contentUrl, false);
	}

	/**
	 * 撮影日付情報を取得する
	 * @param shotYear
	 * @param shotMonth
	 * @return 撮影日付情報群
	 */
	EntryList getShotDateList(int shotYear, int shotMonth) {
		// Year and month are clamped so the path always gets a four-digit year and a month from 01
		// to 12; year 12000 with month 0 becomes shotdate=9999-01, and year 812 with month 3
		// becomes 0812-03.
		if (shotYear > 9999) {
			shotYear = 9999;
		} else if (shotYear < 1) {
			shotYear = 1;
		}
		if (shotMonth > 12) {
			shotMonth = 12;
		} else if (shotMonth < 1) {
			shotMonth = 1;
		}

		String contentUrl = String.format(
				"%s" +
				"/category/date/feed" +
				"/shotdate=%04d-%02d",
				getConst().END_POINT_MOVIE,
				shotYear,
				shotMonth);
		return Util.getEntryList(this, 181, contentUrl, false);
	}

	/**
	 * 動画一覧を取得する。
	 * @param searchFlag カテゴリフラグ
	 * @param searchKey 絞込み値
	 * @param pageNo ページ番号
	 * @param showLimit 1ページあたりの表示件数
	 * @return 動画ファイル情報群
	 */
	EntryList getMovieList(String searchFlag, String searchKey, int pageNo, int showLimit) {
		// Category flag "6" is the only value that sets the no-cache flag; every other flag passes
		// false to Util.getEntryList.
		boolean noCache = false;
		if (searchFlag.equals("6")) {
			noCache = true;
		}
		// searchFlag and searchKey are placed into the path unchanged by this method, so any
		// escaping is up to the caller.
		String contentUrl = String.format(
				"%s/movie/feed/category_flg=%s/search_key=%s/page_no=%d/show_limit=%d",
				getConst().END_POINT_MOVIE,
				searchFlag,
				searchKey,
				pageNo,
				showLimit);

		return Util.getEntryList(this, 4, contentUrl, noCache);
	}

	/**
	 * 端末上の動画ファイル情報を取得する。
	 * @return 端末上の動画ファイル情報群
	 */
	EntryList getLocalMovieList() {
		// Reads videos from MediaStore's external volume instead of the server; the result is
		// always marked status 1, even if the query fails part way, with count holding how many
		// entries were added.
		EntryList result = new EntryList();
		Context context = getService().getApplicationContext();
		ContentResolver cr = context.getContentResolver();

		int count = 0;
		Cursor c = null;
		try {
			EntryList.Entry entry;
			c = cr.query(
					Video.Media.EXTERNAL_CONTENT_URI,
					MOVIEFILE_COLUMNS,
					SELECTION,
					SELECTION_ARGS,
					SORT_ORDER);
			// The loop ends when the cursor is exhausted or the process is cancelled; cancellation
			// is checked only after each row, so a non-empty cursor always has its first row
			// examined.
			do {
				if (c.moveToNext() == false) {
					break;
				}
				String path = c.getString(COLUMNS_DATA);
				File file = new File(path);
				// Rows whose file no longer exists on disk are skipped and not counted, so count
				// can be lower than the cursor's row count.
				if (file.exists()) {
					entry = new EntryList.Entry();
					entry.setScheme("file");
					entry.setLocalPath(path);
					// File size comes from the file system, not from MediaStore.
					entry.setFileSize(String.valueOf(file.length()));
					// ID
					int id = c.getInt(COLUMNS_ID);
					entry.setFileId(String.valueOf(id));
					// Name
					String title = file.getName();
					// The name is taken from the last segment of the path rather than from the
					// DISPLAY_NAME column.
					entry.setFileName(title);
					// ムービー種別
					String mimeType = c.getString(COLUMNS_MIMETYPE);
					entry.setMimeType(mimeType);
					// 緯度
					if (c.isNull(COLUMNS_LATITUDE) == false) {
						String latitude = c.getString(COLUMNS_LATITUDE);
						// Latitude is set only when the text is non-empty and not exactly "0";
						// 35.6 is kept, while "0" is treated as no location. Longitude below
						// follows the same rule.
						if (latitude != null && latitude.length() > 0 && latitude.equals("0") == false) {
							entry.setLatitude(latitude);
						}
					}
					// 経度
					if (c.isNull(COLUMNS_LONGITUDE) == false) {
						String longitude = c.getString(COLUMNS_LONGITUDE);
						if (longitude != null && longitude.length() > 0 && longitude.equals("0") == false) {
							entry.setLongitude(longitude);
						}
					}
					// 撮影日
					if (c.isNull(COLUMNS_DATETAKEN) == false) {
						long milliseconds = c.getLong(COLUMNS_DATETAKEN);
						// DATE_TAKEN holds milliseconds since the epoch; zero or negative values
						// leave the shot date unset.
						if (milliseconds > 0) {
							Date datetaken = new Date(milliseconds);
							entry.setShotDate(datetaken);
						}
					}
					// 追加日
					if (c.isNull(COLUMNS_DATE_ADDED) == false) {
						long milliseconds = c.getLong(COLUMNS_DATE_ADDED);
						entry.setAddedDate(milliseconds);
					}
					// 再生時間
					if (c.isNull(COLUMNS_DURATION) == false) {
						long duration = c.getLong(COLUMNS_DURATION);
						// Duration is stored as its decimal text, so a 90-second clip stored as
						// 90000 milliseconds becomes "90000".
						entry.setMovieTime(String.valueOf(duration));
					}
					
					entry.setKind(0);
					entry.setFileType(2);
					result.addEntry(entry);
					++count;
				}
			} while(isCancel() == false);
		} catch (Throwable t) {
			// Any failure, including a null cursor from the query, is logged and ends the scan;
			// entries added before it are still returned.
			DebugUtil.printStackTrace(t);
		} finally {
			if (c != null) {
				// Closing in finally releases the cursor on both normal exit and failure.
				c.close();
			}
		}
		result.setCount(Integer.toString(count));
		result.setStatus(1);
		return result;
	}

	/**
	 * 動画情報を取得する。
	 * @param fileId ファイルID
	 * @return 動画情報
	 */
	MovieInfo getMovieInfo(String fileId) {
		// Fetches one video's metadata through mode=0 on the edit URL; getThumbnail uses the same
		// URL with mode=1.
		SessionManager session = SessionManager.getInstance();
		MovieInfo result = null;

		int status = 0;
		int httpStatusCode = -1;
		// These pre-checks send nothing: cancellation yields status 2 and HTTP code 0, a null
		// fileId an untouched MovieInfo, and no login status 4.
		if (this.isCancel()) {
			result = new MovieInfo();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (fileId == null) {
			result = new MovieInfo();
		} else if (!session.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			String contentUrl = String.format(
					"%s/movie/edit/file_id=%s/mode=%d",
					getConst().END_POINT_MOVIE,
					fileId,
					0);

			ProcessManager procMgr = this.getService().getProcessManager();
			try {
				URL url = new URL(contentUrl);
				HttpProcess process = new HttpProcess(url);
				// A cancel between creating the process and sending it skips the request; the
				// outer finally then writes status 2 and HTTP code 0 onto this new result.
				if (this.isCancel()) {
					result = new MovieInfo();
					status = 2;
					httpStatusCode = 0;
				} else {
					// The process stays registered with the ProcessManager only for the request
					// and is unregistered in finally even when doProcess throws.
					try {
						// プロセス登録
						procMgr.registProcess(process);
						// WSSE情報
						String wsse = String.format(
								"UsernameToken Username=\"%s\", "
									+ "PasswordText=\"%s\", ClientCode=\"%s\", "
									+ "UsernameType=\"%s\"",
								session.getUserId(),
								session.getPassword(),
								session.getClientCode(),
								session.getIdType());
						// The X-WSSE header carries the session's user ID, password text, client
						// code and ID type in a UsernameToken string, built for each request from
						// the current session.
						process.setRequestHeader("X-WSSE", wsse);
						process.doProcess();
					} finally {
						// プロセス削除
						procMgr.unregistProcess(process);
					}
					// Only HTTP 200 counts as success here, and the response is parsed only if no
					// cancel arrived during the request.
					httpStatusCode = process.getHttpStatus();
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						status = 1;
						if (this.isCancel()) {
							result = new MovieInfo();
							status = 2;
							httpStatusCode = 0;
						} else {
							// Util.handleMovieInfoParseProcess builds the MovieInfo from the
							// response; its status 5 marks a parse failure, reported by this
							// method as status 3 with HTTP code 0.
							result = Util.handleMovieInfoParseProcess(33, process);
							if (result.getStatus() == 5) {
								// パースエラー
								httpStatusCode = 0;
								status = 3;
							}
						}
					} else {
						// A non-200 reply splits on whether the transport failed: network errors
						// become status 2 with code 0, while server replies keep their HTTP code
						// and get the error code and message from Util.handleBadRequestProcess.
						if (process.isNetworkError()) {
							status = 2;
							httpStatusCode = 0;
						} else {
							status = 3;
							Result ret = Util.handleBadRequestProcess(process);
							result = new MovieInfo();
							result.setErrorCode(ret.getErrorCode());
							result.setErrorMessage(ret.getErrorMessage());
						}
					}
				}
			} catch (Throwable t) {
				// An unexpected exception anywhere in the request, such as a malformed URL, leaves
				// status 0 and HTTP code -1.
				httpStatusCode = -1;
				status = 0;
			} finally {
				// The finally block ensures a non-null result and writes the final status and code
				// onto it, replacing whatever status the parser stored.
				if (result == null) {
					result = new MovieInfo();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
		}
		return result;
	}

	/* (非 Javadoc)
	 * サムネイルを取得する。
	 */
	MovieInfo getThumbnail(String fileId, Date updateTime, boolean large) {
		// Thumbnails are looked up in the CacheManager first and requested from the server only on
		// a miss while online; a miss while offline is reported like a network error.
		SessionManager session = SessionManager.getInstance();

		MovieInfo result = null;
		int status = 0;
		int httpStatusCode = -1;
		HttpProcess process = null;

		if (this.isCancel()) {
			result = new MovieInfo();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (fileId == null) {
			result = new MovieInfo();
		} else if (!session.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			// Same edit URL as getMovieInfo but with mode=1; the response body is decoded as image
			// bytes below.
			String contentUrl = String.format(
					"%s/movie/edit/file_id=%s/mode=%d",
					getConst().END_POINT_MOVIE,
					fileId,
					1);

			boolean networkError = false;
			ProcessManager procMgr = this.getService().getProcessManager();
			try {
				CacheManager cache = this.getService().getCache();
				byte[] cacheData = null;
				// A cache hit is handled exactly like an HTTP 200 reply; a null or disabled cache
				// always falls through to the network path.
				if ((cache != null) && (cache.isCacheManagerEnabled())) {
					cacheData = cache.getThumbnailImage(fileId, updateTime, !this.isNetworkState());
					if (cacheData != null) {
						httpStatusCode = HttpURLConnection.HTTP_OK;
					}
				}

				if (cacheData == null) {
					if (this.isNetworkState()) {
						URL url = new URL(contentUrl);
						process = new HttpProcess(url);
						process.mDumpData = false;
						if (this.isCancel()) {
							result = new MovieInfo();
							status = 2;
							httpStatusCode = 0;
							// Returning here still runs the finally block below, which sets status
							// 2 and HTTP code 0 on this result.
							return result;
						}
						try {
							// プロセス登録
							procMgr.registProcess(process);
							// WSSE情報
							String wsse = String.format(
									"UsernameToken Username=\"%s\", "
									+ "PasswordText=\"%s\", ClientCode=\"%s\", "
									+ "UsernameType=\"%s\"",
									session.getUserId(),
									session.getPassword(),
									session.getClientCode(),
									session.getIdType());
							process.setRequestHeader("X-WSSE", wsse);
							process.doProcess();
							
						} finally {
							// プロセス削除
							procMgr.unregistProcess(process);
						}
						httpStatusCode = process.getHttpStatus();
						// networkError is kept so the branch below can tell a transport failure
						// from an error reply.
						networkError = process.isNetworkError();
					} else {
						// オフライン状態
						networkError = true;
					}
				}
				// On success the bytes come from the cache or the response; cached bytes get
				// result code "1", the value the thumbnail-result check accepts, while fetched
				// bytes use the x-result-code response header.
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					if (this.isCancel()) {
						result = new MovieInfo();
						status = 2;
						httpStatusCode = 0;
					} else {
						byte[] byteData = null;
						String resultCode = null;
						if (cacheData != null) {
							byteData = cacheData;
							resultCode = "1";
						} else if (process != null) {
							byteData = process.getResponseData();
							resultCode = process.getResponseHeader("x-result-code");
						}
						result = new MovieInfo();
						result.setThumbResult(resultCode);
						// Only non-empty data whose thumbnail result reads as 1 is decoded;
						// otherwise the result carries status 1 but no bitmap. large chooses
						// createBitmap, otherwise createThumbnail is used.
						if (byteData != null && byteData.length > 0 && result.getThumbResult() == 1) {
							Bitmap bitmap;
							if (large) {
								bitmap = ImageUtil.getInstance().createBitmap(byteData);
							} else {
								bitmap = ImageUtil.getInstance().createThumbnail(byteData);
							}
							if (bitmap != null) {
								result.setBitmap(bitmap);
								// Only data just downloaded is written back, and only after it
								// decoded into a bitmap, so bytes that failed to decode are not
								// put into the cache here.
								if ((cache != null) && (cache.isCacheManagerEnabled())) {
									// キャッシュへ保存
									if (cacheData == null && this.isNetworkState()) {
										// ネットワークから取得したサムネイルデータをキャッシュへ保存する。
										cache.putThumbnailImage(fileId, byteData);
									}
								}
							}
						}
					}
				} else if (networkError) {
					status = 2;
					httpStatusCode = 0;
				} else {
					// This branch is reached only after a real request, because a cache hit sets
					// HTTP 200 and an offline miss sets networkError, so process is non-null here.
					status = 3;
					Result ret = Util.handleBadRequestProcess(process);
					result = new MovieInfo();
					result.setErrorCode(ret.getErrorCode());
					result.setErrorMessage(ret.getErrorMessage());
				}
			} catch (Throwable t) {
				httpStatusCode = -1;
				status = 0;
			} finally {
				if (result == null) {
					result = new MovieInfo();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
		}
		return result;
	}

	/**
	 * 端末上の動画ファイルのサムネイルを取得する。
	 * @param fileId ファイルID
	 * @param filePath ファイルパス
	 * @return サムネイル情報
	 */
	MovieInfo getLocalThumbnail(String fileId, String filePath) {


		// Resolves a local video by MediaStore ID or by path, reuses an existing thumbnail when
		// one is found and otherwise generates one; status is set to 1 only when a bitmap is
		// produced.
		MovieInfo result = new MovieInfo();
		Bitmap bitmap = null;
		Cursor c = null;

		Context context = this.getService().getApplicationContext();
		ImageUtil iUtl = ImageUtil.getInstance();

		String id = null;
		// 引数のパス情報を優先する。
		String path = filePath;
		Date updateTime = null;

		ContentResolver cr = context.getContentResolver();
		// An ID takes precedence over a path for the lookup, but a path passed by the caller is
		// still kept over the one stored in MediaStore.
		if (fileId != null) {
			String[] selectionArgs = new String[]{fileId};
			id = fileId;
			try {
				c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, ID_COLUMNS, Video.Media._ID + "=?", selectionArgs, null);
				if (c.moveToNext()) {
					// 最終更新時間を取得する。(ID_COLUMNS: 1=追加日時, 2=データ)
					updateTime = new Date(c.getLong(1) * 1000L);
					// パス情報が設定されていない場合にパスを取得する。
					if (path == null) path = c.getString(2);
				}
			} catch(Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} else if(filePath != null) {
			String[] selectionArgs = new String[]{filePath};
			try {
				// By path, the ID is read from the matching row, and DATE_ADDED, stored in
				// seconds, is multiplied by 1000, so 60 becomes 60000 milliseconds.
				c = cr.query(Video.Media.EXTERNAL_CONTENT_URI, ID_COLUMNS, ID_SELECTION, selectionArgs, null);
				if (c.moveToNext()) {
					id = c.getString(COLUMNS_ID);
					updateTime = new Date(c.getLong(1) * 1000L);
				}
			} catch(Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		// Without a MediaStore row the file's last-modified time is used instead;
		// File.lastModified returns 0 for a missing file, giving the epoch.
		if (updateTime == null && path != null) {
			File file = new File(path);
			updateTime = new Date(file.lastModified());
		}

		// An existing thumbnail is searched for only when an ID is known, keyed by ID and update
		// time through ImageUtil.ThumbnailUtils.
		if (id != null) {
			// 既存のサムネイルがある場合、それを使用する。
			String thumbPath = ImageUtil.ThumbnailUtils.getThumbnailPath(cr, updateTime, id);
			if (thumbPath != null && new File(thumbPath).exists()) {
				bitmap = iUtl.createThumbnailFromFile(thumbPath);
			}
		} 
		// Generation requires the file to exist; id may still be null here when only a path was
		// given and MediaStore had no row for it.
		if (bitmap == null && path != null && (new File(path)).exists()) {
			// 既存のサムネイルがなければ生成してサムネイル情報を作成する
			bitmap = iUtl.saveMediaStoreMovieThumbnail(context.getContentResolver(),
					id, path);
		}

		// When no bitmap was obtained the status is left unset, so callers see the MovieInfo
		// default.
		if (bitmap != null) {
			result.setBitmap(bitmap);
			result.setStatus(1);
		}
		return result;
	}

	/**
	 * 動画を追加する。
	 * @param albumId アルバムID
	 * @param path ムービーのパス
	 * @param mimeType ムービー種別
	 * @param title 題名
	 * @param shotDate 撮影日時
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @param comment コメント
	 * @param tags タグ
	 * @param listener プロセスリスナー
	 * @return 動画情報
	 */
	MovieInfo addMovie(String albumId, 
						String path, String mimeType, String title, Date shotDate,
						String latitude, String longitude, String comment,
						List<String> tags, IListener listener) {
		// Uploads a video file, then, if tags were supplied, sends the metadata again through
		// changeMovieInfo and returns that call's result instead of the upload's.
		SessionManager session = SessionManager.getInstance();

		MovieInfo result = null;
		int status = 0;
		int httpStatusCode = -1;
		boolean noRetry = false;

		if (this.isCancel()) {
			result = new MovieInfo();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (path != null && mimeType != null && title != null) {
			if (!session.isLogIn()) {
				result = new MovieInfo();
				result.setStatus(4);
			} else {
				File uploadFile = new File(path);
				String contentUrl = null;
				ProcessManager procMgr = this.getService().getProcessManager();
				// With albumId the upload targets that album's path; without it the plain post URL
				// is used.
				if (albumId != null) {
					contentUrl = String.format(
											"%s/movie/post/album_id=%s",
											getConst().END_POINT_MOVIE, albumId);
				} else {
					contentUrl = String.format(
							"%s/movie/post",
							getConst().END_POINT_MOVIE);
				}
				
				try {
					URL url = new URL(contentUrl);
					HttpProcess process = new HttpProcess(url);
					process.mDumpData = false;
					// Returning here skips the feed expiry below; the finally block only adds
					// noRetry to this result.
					if (this.isCancel()) {
						result = new MovieInfo();
						result.setStatus(2);
						result.setHttpStatusCode(0);
						return result;
					} else {
						try {
							// プロセス登録
							procMgr.registProcess(process);
							process.setHttpMethod(1);
							// WSSE情報
							String wsse = String.format(
									"UsernameToken Username=\"%s\", "
											+ "PasswordText=\"%s\", ClientCode=\"%s\", "
											+ "UsernameType=\"%s\"",
										session.getUserId(),
										session.getPassword(),
										session.getClientCode(),
										session.getIdType());
							process.setRequestHeader("X-WSSE", wsse);
							// タイトル
							String fileTitle = Util.encodeURL(title);
							// The title goes in the Slug header and the comment in X-Comment, both
							// passed through Util.encodeURL; an empty comment sends no header.
							process.setRequestHeader("Slug", fileTitle);
							// コメント
							if (comment != null && comment.length() > 0) {
								String encordedComment = Util.encodeURL(comment);
								process.setRequestHeader("X-Comment", encordedComment);
							}
							// 撮影日時
							if (shotDate != null && shotDate.getYear() > 0 && shotDate.getYear() < 10000) {
								// Date.getYear() returns the year minus 1900, so this guard
								// accepts calendar years 1901 through 11899; the header uses
								// minute precision in the form yyyy-MM-ddTHH:mm.
								String strShotDate = Util.getDateFormatString(shotDate, "yyyy-MM-dd'T'HH:mm");
								process.setRequestHeader("X-ShootingDate", strShotDate);
							}
							if (latitude != null && latitude.length() > 0) {
								try {
									// Coordinates are re-formatted with thirteen decimals; text
									// that is not a number is logged and the header omitted, and
									// the upload still proceeds.
									double l = Double.parseDouble(latitude);
									process.setRequestHeader("X-Latitude", String.format("%3.13f", l));
								} catch (NumberFormatException nfe) {
									DebugUtil.printStackTrace(nfe);
								}
							}
							if (longitude != null && longitude.length() > 0) {
								try {
									double l = Double.parseDouble(longitude);
									process.setRequestHeader("X-Longitude", String.format("%3.13f", l));
								} catch (NumberFormatException nfe) {
									DebugUtil.printStackTrace(nfe);
								}
							}
							process.setListener(listener);
							process.setUploadFile(uploadFile);
							process.doProcess();
						} finally {
							// プロセス削除
							procMgr.unregistProcess(process);
						}
						httpStatusCode = process.getHttpStatus();
						// Upload success is HTTP 201, not 200; a parse failure still ends as
						// status 3 with code 0.
						if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
							status = 1;
							result = Util.handleMovieInfoParseProcess(34, process);
							if (result.getStatus() == 5) {
								// パースエラー
								httpStatusCode = 0;
								status = 3;
							} 
							result.setStatus(status);
							result.setHttpStatusCode(httpStatusCode);
							// Tags are applied only by a second request, and only if not
							// cancelled; that call receives the file ID and name from the parsed
							// upload result plus the caller's comment, date and location.
							if (!this.isCancel()) {
								if (tags != null) {
									result = this.changeMovieInfo(result.getFileId(), result.getMovieName(),
											comment, tags, shotDate, latitude, longitude);
								}
							}

						} else if (process.isFileError()) {
							// ファイルエラー
							httpStatusCode = 0;
							// A local file error reported by the process becomes status 3 with
							// code 0.
							status = 3;
						} else {
							if (process.isNetworkError()) {
								status = 2;
								httpStatusCode = 0;
								if (process.isUploadEnd()) {
									// アップロードまで完了した場合はリトライしない。
									noRetry = true;
								}
							} else {
								status = 3;
								Result ret = Util.handleBadRequestProcess(process);
								result = new MovieInfo();
								result.setErrorCode(ret.getErrorCode());
								result.setErrorMessage(ret.getErrorMessage());
								result.setStatus(status);
								result.setHttpStatusCode(httpStatusCode);
							}
						}
					}
				} catch (Throwable t) {
					httpStatusCode = -1;
					// Unlike the other request methods, an exception here reports status 3, with
					// HTTP code -1.
					status = 3;
				} finally {
					// result is still null only on the network-error and exception paths, so only
					// then does finally write status and code; the other paths have already set
					// them.
					if (result == null) {
						result = new MovieInfo();
						result.setStatus(status);
						result.setHttpStatusCode(httpStatusCode);
					}

					// noRetry is applied to whichever result is returned, including one replaced
					// by changeMovieInfo.
					result.setNoRetry(noRetry);
				}

				// キャッシュ更新
				CacheManager cache = this.getService().getCache();
				// Feeds are expired after every attempt that passed the pre-checks, successful or
				// not, as long as the device is online.
				if ((cache != null) && (cache.isCacheManagerEnabled())) {
					if (this.isNetworkState()) {
						// フィードキャッシュを期限切れにする。
						cache.setAllFeedsExpired();
					}
				}
			}
		} else {
			result = new MovieInfo();
			result.setStatus(3);
		}
		return result;
	}

	/**
	 * 動画情報を編集する。
	 * @param fileId ファイルID
	 * @param title 題名
	 * @param comment コメント
	 * @param tags タグ群
	 * @param shotDate 撮影日時
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @return 動画情報
	 */
	MovieInfo changeMovieInfo(String fileId, String title, String comment, 
				List<String> tags, Date shotDate, String latitude, String longitude) {
		// Sends the new title, comment and tags as an XML body from
		// AtomSerializer.createChangeMovieXml, with shot date and coordinates in headers validated
		// the same way as in addMovie.
		SessionManager session = SessionManager.getInstance();
		MovieInfo result = null;
		int status = 0;
		int httpStatusCode = -1;

		if (this.isCancel()) {
			result = new MovieInfo();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (fileId == null) {
			result = new MovieInfo();
		} else if (!session.isLogIn()) {
			result = new MovieInfo();
			result.setStatus(4);
		} else {
			String contentUrl = String.format(
					"%s/movie/edit/file_id=%s",
					getConst().END_POINT_MOVIE,
					fileId);

			ProcessManager procMgr = getService().getProcessManager();
			try {
				URL url = new URL(contentUrl);
				HttpProcess process = new HttpProcess(url);
				if (this.isCancel()) {
					result = new MovieInfo();
					status = 2;
					httpStatusCode = 0;
					// As with the other early returns, finally writes status 2 and code 0 onto
					// this result before it leaves, and the feed expiry below is skipped.
					return result;
				} else {
					try {
						// プロセス登録
						procMgr.registProcess(process);
						process.setHttpMethod(2);
						// WSSE情報
						String wsse = String.format(
								"UsernameToken Username=\"%s\", "
										+ "PasswordText=\"%s\", ClientCode=\"%s\", "
										+ "UsernameType=\"%s\"",
									session.getUserId(),
									session.getPassword(),
									session.getClientCode(),
									session.getIdType());
						process.setRequestHeader("X-WSSE", wsse);

						// 撮影日時
						if (shotDate != null && shotDate.getYear() > 0 && shotDate.getYear() < 10000) {
							// Same year guard as addMovie: calendar years 1901 through 11899 are
							// sent, others leave the header out.
							String strShotDate = Util.getDateFormatString(shotDate, "yyyy-MM-dd'T'HH:mm");
							process.setRequestHeader("X-ShootingDate", strShotDate);
						}
						if (latitude != null && latitude.length() > 0) {
							try {
								double l = Double.parseDouble(latitude);
								process.setRequestHeader("X-Latitude", String.format("%3.13f", l));
							} catch (NumberFormatException nfe) {
								DebugUtil.printStackTrace(nfe);
							}
						}
						if (longitude != null && longitude.length() > 0) {
							try {
								double l = Double.parseDouble(longitude);
								process.setRequestHeader("X-Longitude", String.format("%3.13f", l));
							} catch (NumberFormatException nfe) {
								DebugUtil.printStackTrace(nfe);
							}
						}

						// タグ
						StringBuilder strTags = new StringBuilder();
						if (tags != null) {
							for(int i=0; i<tags.size(); ++i) {
								String tag = tags.get(i);
								if (tag != null && tag.length() != 0) {
									if (strTags.length() > 0) strTags.append(",");
									strTags.append(tag);
								}
							}
						}
						// コメント
						String entryComment = "";
						// A null comment is sent as an empty string; otherwise Util.escapeText
						// escapes it before it goes into the XML body.
						if (comment != null) {
							entryComment = Util.escapeText(comment);
						}
						AtomSerializer aSerializer = AtomSerializer.getInstance();
						String entryInfo = aSerializer.createChangeMovieXml(title, entryComment, strTags.toString());

						// getBytes() encodes the XML with the platform default charset.
						process.setRequestBody(entryInfo.getBytes());
						process.doProcess();
					} finally {
						// プロセス削除
						procMgr.unregistProcess(process);
					}
					httpStatusCode = process.getHttpStatus();
					// Success is HTTP 200; parsing and the mapping of parser status 5 to status 3
					// match getMovieInfo.
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						status = 1;
						if (this.isCancel()) {
							result = new MovieInfo();
							status = 2;
							httpStatusCode = 0;
							// A cancel after a successful edit returns status 2 and skips the feed
							// expiry below.
							return result;
						} else {
							result = Util.handleMovieInfoParseProcess(35, process);
							if (result.getStatus() == 5) {
								// パースエラー
								httpStatusCode = 0;
								status = 3;
							} 
						}
					} else {
						if (process.isNetworkError()) {
							status = 2;
							httpStatusCode = 0;
						} else {
							status = 3;
							Result ret = Util.handleBadRequestProcess(process);
							result = new MovieInfo();
							result.setErrorCode(ret.getErrorCode());
							result.setErrorMessage(ret.getErrorMessage());
						}
					}
				}
			} catch (Throwable t) {
				httpStatusCode = -1;
				status = 0;
			} finally {
				if (result == null) {
					result = new MovieInfo();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
			
			// キャッシュ更新
			CacheManager cache = this.getService().getCache();
			// Feed expiry runs whether or not the edit succeeded; no image cache entry is touched
			// here.
			if ((cache != null) && (cache.isCacheManagerEnabled())) {
				if (this.isNetworkState()) {
					// フィードキャッシュを期限切れにする
					cache.setAllFeedsExpired();
				}
			}
		}
		return result;
	}

	/**
	 * 動画を削除する
	 * @param fileId ファイルID
	 * @return 動画情報(結果コードのみ)
	 */
	MovieInfo deleteMovie(String fileId) {
		// result is created up front so a null fileId returns a default MovieInfo and the finally
		// block can write to it without a null check.
		MovieInfo result = new MovieInfo();
		SessionManager session = SessionManager.getInstance();

		if (this.isCancel()) {
			result = new MovieInfo();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else {
			if (fileId != null) {
				if (!session.isLogIn()) {
					result.setStatus(4);
				} else {
					String contentUrl = String.format(
							"%s/movie/edit/file_id=%s",
							getConst().END_POINT_MOVIE,
							fileId);

					int status = 0;
					int httpStatusCode = -1;
					ProcessManager procMgr = this.getService().getProcessManager();
					try {
						URL url = new URL(contentUrl);
						HttpProcess process = new HttpProcess(url);
						if (this.isCancel()) {
							result = new MovieInfo();
							status = 2;
							httpStatusCode = 0;
							// The finally block writes status 2 and code 0 onto this replacement
							// result before it is returned, and the feed expiry is skipped.
							return result;
						} else {
							try {
								// プロセス登録
								procMgr.registProcess(process);
								process.setHttpMethod(3);
								// WSSE情報
								String wsse = String.format(
										"UsernameToken Username=\"%s\", "
												+ "PasswordText=\"%s\", ClientCode=\"%s\", "
												+ "UsernameType=\"%s\"",
											session.getUserId(),
											session.getPassword(),
											session.getClientCode(),
											session.getIdType());
								process.setRequestHeader("X-WSSE", wsse);
								process.doProcess();
							} finally {
								// プロセス削除
								procMgr.unregistProcess(process);
							}
							
							httpStatusCode = process.getHttpStatus();
							// On success the cached image for this file is also removed, but only
							// while online.
							if (httpStatusCode == HttpURLConnection.HTTP_OK) {
								status = 1;

								// キャッシュより削除
								CacheManager cache = this.getService().getCache();
								if ((cache != null) && (cache.isCacheManagerEnabled())) {
									if (this.isNetworkState()) {
										// 画像キャッシュより削除する
										cache.deleteImage(fileId);
									}
								}
							} else {
								if (process.isNetworkError()) {
									httpStatusCode = 0;
									status = 2;
								} else {
									status = 3;
									Result ret = Util.handleBadRequestProcess(process);
									result = new MovieInfo();
									result.setErrorCode(ret.getErrorCode());
									result.setErrorMessage(ret.getErrorMessage());
								}
							}
						}
					} catch (Throwable t) {
						httpStatusCode = -1;
						status = 0;
					} finally {
						// finally always writes status and code, replacing whatever status the
						// error branch left.
						result.setStatus(status);
						result.setHttpStatusCode(httpStatusCode);
					}
					
					// キャッシュ更新
					CacheManager cache = this.getService().getCache();
					if ((cache != null) && (cache.isCacheManagerEnabled())) {
						if (this.isNetworkState()) {
							// フィードキャッシュを期限切れにする
							cache.setAllFeedsExpired();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 動画ダウンロードURLを取得する。
	 * @param fileId ファイルID
	 * @return ダウンロードURL情報
	 */
	UriList getDownloadUrl(String fileId) {
		// Requests a download URL by posting an XML body naming the file; only cancellation and
		// login are checked first, not fileId.
		SessionManager session = SessionManager.getInstance();
		UriList result = null;

		int status = 0;
		int httpStatusCode = -1;
		if (this.isCancel()) {
			result = new UriList();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (!session.isLogIn()) {
			result = new UriList();
			result.setStatus(4);
		} else {
			ProcessManager procMgr = this.getService().getProcessManager();
			String contentUrl = String.format(	"%s/downloadurl/post",
					getConst().END_POINT_MOVIE);

			try {
				URL url = new URL(contentUrl);
				HttpProcess process = new HttpProcess(url);
				if (this.isCancel()) {
					result = new UriList();
					status = 2;
					httpStatusCode = 0;
				} else {
					try {
						// プロセス登録
						procMgr.registProcess(process);
						process.setHttpMethod(1);
						// WSSE情報
						String wsse = String.format(
								"UsernameToken Username=\"%s\", "
										+ "PasswordText=\"%s\", ClientCode=\"%s\", "
										+ "UsernameType=\"%s\"",
									session.getUserId(),
									session.getPassword(),
									session.getClientCode(),
									session.getIdType());
						process.setRequestHeader("X-WSSE", wsse);
						AtomSerializer aSerializer = AtomSerializer.getInstance();
						String entryInfo = aSerializer.createMovieDownloadUrlXml(fileId);

						process.setRequestBody(entryInfo.getBytes());
						process.doProcess();
					} finally {
						// プロセス削除
						procMgr.unregistProcess(process);
					}
					// 認証エラーが発生した場合でもこのメソッドはエラーコード等を返却する。
					httpStatusCode = process.getHttpStatus();
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						status = 1;
						if (this.isCancel()) {
							result = new UriList();
							status = 2;
							httpStatusCode = 0;
						} else {
							// Util.handleUriListParseProcess builds the UriList from the response;
							// its status 5 becomes status 3 with code 0.
							result = Util.handleUriListParseProcess(51, process);
							if (result.getStatus() == 5) {
								// パースエラー
								httpStatusCode = 0;
								status = 3;
							} 
						}
					} else {
						if (process.isNetworkError()) {
							status = 2;
							httpStatusCode = 0;
						} else {
							status = 3;
							Result ret = Util.handleBadRequestProcess(process);
							result = new UriList();
							result.setErrorCode(ret.getErrorCode());
							result.setErrorMessage(ret.getErrorMessage());
						}
					}
				}
			} catch (Throwable t) {
				httpStatusCode = -1;
				status = 0;
			} finally {
				if (result == null) {
					result = new UriList();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
		}
		return result;
	}

	/**
	 * 動画レンジダウンロードURLを取得する。
	 * @param fileId ファイルID
	 * @return ダウンロードURL情報
	 */
	UriList getRangedlUrl(String fileId) {

		// Same flow as getDownloadUrl against the rangedlurl endpoint; getStreamUrl relies on the
		// parsed result holding a "rangedlurl" entry.
		SessionManager session = SessionManager.getInstance();
		UriList result = null;
		int status = 0;

		int httpStatusCode = -1;
		if (this.isCancel()) {
			result = new UriList();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (!session.isLogIn()) {
			result = new UriList();
			result.setStatus(4);
		} else {
			ProcessManager procMgr = getService().getProcessManager();
			String contentUrl = String.format("%s/rangedlurl/post", getConst().END_POINT_MOVIE);

			try {
				URL url = new URL(contentUrl);
				HttpProcess process = new HttpProcess(url);
				if (this.isCancel()) {
					result = new UriList();
					status = 2;
					httpStatusCode = 0;
				} else {
					try {
						// プロセス登録
						procMgr.registProcess(process);
						process.setHttpMethod(1);
						// WSSE情報
						String wsse = String.format(
								"UsernameToken Username=\"%s\", "
										+ "PasswordText=\"%s\", ClientCode=\"%s\", "
										+ "UsernameType=\"%s\"",
									session.getUserId(),
									session.getPassword(),
									session.getClientCode(),
									session.getIdType());
						process.setRequestHeader("X-WSSE", wsse);
						AtomSerializer aSerializer = AtomSerializer.getInstance();
						String entryInfo = aSerializer.createMovieRangeDownloadUrlXml(fileId);

						process.setRequestBody(entryInfo.getBytes());
						process.doProcess();
					} finally {
						// プロセス削除
						procMgr.unregistProcess(process);
					}
					// 認証エラーが発生した場合でもこのメソッドはエラーコード等を返却する。
					httpStatusCode = process.getHttpStatus();
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						status = 1;
						if (this.isCancel()) {
							result = new UriList();
							status = 2;
							httpStatusCode = 0;
						} else {
							result = Util.handleUriListParseProcess(52, process);
							if (result.getStatus() == 5) {
								// パースエラー
								httpStatusCode = 0;
								status = 3;
							}
						}
					} else {
						if (process.isNetworkError()) {
							status = 2;
							httpStatusCode = 0;
						} else {
							status = 3;
							Result ret = Util.handleBadRequestProcess(process);
							result = new UriList();
							result.setErrorCode(ret.getErrorCode());
							result.setErrorMessage(ret.getErrorMessage());
						}
					}
				}
			} catch (Throwable t) {
				httpStatusCode = -1;
				status = 0;
			} finally {
				if (result == null) {
					result = new UriList();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
		}
		return result;
	}

	/**
	 * 動画ＵＲＬ(StreamingURL)を取得する
	 * @param fileId ファイルID
	 * @param rengedlUrl レンジダウンロードURL情報(未取得の場合はnull)
	 * @return ダウンロードURL情報
	 */
	UriList getStreamUrl(String fileId, UriList rengedlUrl) {
		// Works in two steps: obtains a range-download URL, reusing the caller's when given, then
		// posts it to getConst().STREAMING_URL, which answers in plain text; this second request
		// carries no X-WSSE header.
		SessionManager session = SessionManager.getInstance();
		Context context = getService().getApplicationContext();
		UriList result = rengedlUrl;
		
		if (result == null) {
			// rangeDlUrl 未取得
			result = this.getRangedlUrl(fileId);
			// If the range-download lookup fails, its result is returned unchanged, with its own
			// status and error details.
			if(result.getStatus() != 1) return result;
		}
			
		Uri rangedlUrl = result.getUri("rangedlurl");
		// A successful lookup without a "rangedlurl" entry makes this method throw
		// NullPointerException to its caller, since this line is outside the try block.
		if(rangedlUrl == null) throw new NullPointerException();
		
		// result is cleared so the finally block below creates a fresh object instead of changing
		// the list passed in by the caller.
		result = null;

		int status = 0;
		int httpStatusCode = -1;
		if (this.isCancel()) {
			result = new UriList();
			result.setStatus(2);
			result.setHttpStatusCode(0);
		} else if (!session.isLogIn()) {
			result = new UriList();
			result.setStatus(4);
		} else {
			ProcessManager procMgr = getService().getProcessManager();
			String contentUrl = getConst().STREAMING_URL;

			try {
				URL url = new URL(contentUrl);
				HttpProcess process = new HttpProcess(url);
				if (this.isCancel()) {
					result = new UriList();
					status = 2;
					httpStatusCode = 0;
				} else {
					try {
						// プロセス登録
						procMgr.registProcess(process);
						process.setHttpMethod(1);
						// deviceId, networkType, applicationId
						String deviceId = android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE;
						ConnectivityManager cm = (ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
	
						String networkType = null;
						// Only the first connected network in the list is used: a mobile network
						// with the LTE subtype sends "2", any other connected network its numeric
						// type, so TYPE_WIFI sends "1".
						for (NetworkInfo info : networkInfos) {
							if (info.isConnected()) {
								if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
									// モバイルの場合はサブタイプで判別
									if (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE) {
										networkType = NETWORK_TYPE_LTE;
									} else {
										networkType = String.valueOf(info.getType());
									}
								} else {
									networkType = String.valueOf(info.getType());
								}
								break;
							}
						}
						// With no connected network an empty UriList is returned; finally then
						// sets status 0 and HTTP code -1 on it, since no request was made.
						if(networkType == null) {
							//UbiLive使用不可
							result = new UriList();
							return result;
						}
						// Every field is URL-encoded so the form body parses correctly; the
						// default client code is sent as applicationId.
						String body = String.format(STREAM_URL_POST, 
								Util.encodeURL(rangedlUrl.toString()),
								Util.encodeURL(deviceId),
								Util.encodeURL(networkType),
								Util.encodeURL(getConst().DEFAULT_CLIENT_CODE));
						DebugUtil.LOG.d(TAG, "post ubiLive body=" + body);
						process.setRequestBody(body.getBytes());
						process.doUbiLiveProcess();
						
					} finally {
						// プロセス削除
						procMgr.unregistProcess(process);
					}
					httpStatusCode = process.getHttpStatus();
					if (httpStatusCode == HttpURLConnection.HTTP_OK) {
						// レスポンス解析
						status = 1;
						if (this.isCancel()) {
							result = new UriList();
							status = 2;
							httpStatusCode = 0;
						} else {
							byte[] data = process.getResponseData();
							if (data != null) {
								result = new UriList();
								String res = new String(data);
								// The reply is text containing streamURL=value; the group takes
								// the rest of that line, so streamURL=abc yields "abc", while
								// nothing after the equals sign leaves group 1 null.
								Pattern p = Pattern.compile("streamURL=(.+)?");
								Matcher m = p.matcher(res);
								if (m.find()) {
									String streamUrl = m.group(1);
									DebugUtil.LOG.d(TAG, "streamUrl =" + streamUrl);
									result.setUri("streamurl", streamUrl);
								}
								

								// If no stream URL was stored, the reply counts as a parse
								// failure: status 3 with code 0.
								if (result.getUri("streamurl") == null) {
									// パースエラー
									httpStatusCode = 0;
									status = 3;
								}
							} else {
								// レスポンスデータなし
								return new UriList();
							}
						}
					} else {
						if (process.isNetworkError()) {
							status = 2;
							httpStatusCode = 0;
						} else {
							status = 3;
							result = new UriList();

							// Non-network failures start with a generic error code and the E96
							// message, refined below when an HTTP 500 body carries a recognised
							// resultCode.
							result.setErrorCode("ubi_live_error");
							result.setErrorMessage(context.getString(R.string.E96));
							if (httpStatusCode == 500) {
								byte[] data = process.getResponseData();
								if (data != null) {
									String res = new String(data);
									Pattern p = Pattern.compile("resultCode=(.+)?");
									Matcher m = p.matcher(res);
									if (m.find()) {
										String errorCode = m.group(1);
										DebugUtil.LOG.d(TAG, "resultCode=" + errorCode);
										// Codes 406, 801 and 803 share message E91, 403 uses E95,
										// and 502 or 505 use E97; any other code keeps the generic
										// error.
										if(errorCode.equals("406")
										|| errorCode.equals("801")
										|| errorCode.equals("803")) {
											result.setErrorCode(errorCode);
											result.setErrorMessage(context.getString(R.string.E91));
										} else if(errorCode.equals("403")) {
											result.setErrorCode(errorCode);
											result.setErrorMessage(context.getString(R.string.E95));
										} else if(errorCode.equals("502")
												||errorCode.equals("505")) {
											result.setErrorCode(errorCode);
											result.setErrorMessage(context.getString(R.string.E97));
										}
									}
									
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// Any exception during the request or the reply parsing ends as status 0 with HTTP
				// code -1.
				httpStatusCode = -1;
				status = 0;
			} finally {
				if (result == null) {
					result = new UriList();
				}
				result.setStatus(status);
				result.setHttpStatusCode(httpStatusCode);
			}
		}
		return result;
	}
}
