/*
 * Fetches Atom feeds, entries and images over HTTP for a logged-in session and turns each outcome
 * into a result object of the subclass's type. Each request method runs the same sequence: check
 * for cancellation and login, optionally read the cache, send a request carrying an X-WSSE header
 * while it is registered with the service's process manager, classify the HTTP status, and then
 * write a status and HTTP code onto the result in a finally block. Subclasses supply the empty
 * result and the conversion from an Atom parse result. The content URL is both the request target
 * and, when no cache name is configured, the cache key.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.net.Uri;

import java.io.File;
import java.net.URL;
import java.util.Date;

/**
 * フィード(一般)、同期フィードの取得を行う抽象クラス。
 *
 * @param <T> Entryの派生クラス
 */
public abstract class BaseProcess<T extends BaseEntry> extends Process {

    /**
     * ログ出力用TAG。
     */
    private static final String TAG = "BaseProcess";

    /**
     * エンコード。
     */
    protected static final String ENCODING = "utf-8";

    /**
     * URL。
     */
    protected final String mContentUrl;

    /**
     * AtomParserのHandler。
     */
    private final BaseAtomHandler<T> mAtomHandler;

    /**
     * コンストラクタ。
     *
     * @param contentUrl  フィードやエントリーやメディアのURL
     * @param atomHandler AtomParserのHandler
     */
    protected BaseProcess(String contentUrl, BaseAtomHandler<T> atomHandler) {
        // The URL is only stored here; it is parsed when a request is built, so a malformed URL
        // surfaces later as an exception that the request methods catch and report as status 0
        // with HTTP code -1.
        this.mContentUrl = contentUrl;
        // The handler may be null; handleEntryParseProcess then skips parsing and returns an empty
        // entry. The same handler instance is used for every parse this object performs.
        this.mAtomHandler = atomHandler;
    }

    /**
     * 一覧などの複数のデータ取得を行う。
     *
     * @param cacheConfig キャッシュの設定
     * @return フィードリストT
     */
    protected T getEntry(BaseManager.CacheConfig cacheConfig) {
        // Prefers the cache and falls back to the network, or goes to the network first when
        // forceNetwork is set. Every path that enters the try returns a non-null result whose
        // status and HTTP code come from the local variables below.
        DebugUtil.LOG.d(TAG, "getEntry: url=%s", this.mContentUrl);

        SessionManager session = SessionManager.getInstance();

        // These defaults are what the finally block writes when an exception escapes before any
        // outcome is decided: status 0 with HTTP code -1.
        T result = null;
        int status = 0;
        int httpStatusCode = -1;

        // The cancel and not-logged-in branches bypass the try/finally and set their codes
        // directly: status 2 with HTTP 0 for cancel, and status 4 for no login, which leaves the
        // HTTP code untouched.
        if (isCancel()) {
            // キャンセルの場合、キャンセルを返す
            result = createEmptyEntry();
            result.setStatus(2);
            result.setHttpStatusCode(0);

        } else if (!session.isLogIn()) {
            // 未ログインの場合、セッションエラーを返す
            result = createEmptyEntry();
            result.setStatus(4);

        } else {
            byte[] cacheData = null;
            boolean isNetworkError = false;
            HttpProcess process = null;

            // The cache may be null, so every cache read and write below is guarded by a null
            // check and by isCacheManagerEnabled.
            CacheManager cache = getService().getCache();
            ProcessManager procMgr = getService().getProcessManager();
            try {

                // The cache is read only when there is a config, an enabled cache and sync-cache
                // mode is off. In sync-cache mode the method always goes to the network and
                // returns raw bytes.
                if (cacheConfig != null && cache != null
                        && cache.isCacheManagerEnabled()
                        && !isSyncCache()) {

                    // キャッシュからデータを取得する
                    boolean networkOffLine = !isNetworkState();
                    // The sync flag chooses the sync-feed store or the common-feed store. A
                    // configured name selects lookup by type and name; without one, the parsed
                    // content URL is the key. The save step below uses the same four-way split, so
                    // reads and writes hit the same slot.
                    if (cacheConfig.sync) {
                        if (cacheConfig.name != null) {
                            cacheData = cache.getSyncFeed(
                                    null,
                                    cacheConfig.type,
                                    cacheConfig.name,
                                    networkOffLine);
                        } else {
                            cacheData = cache.getSyncFeed(
                                    Uri.parse(this.mContentUrl),
                                    null,
                                    null,
                                    networkOffLine);
                        }
                    } else {
                        if (cacheConfig.name != null) {
                            cacheData = cache.getCommonFeed(
                                    null,
                                    cacheConfig.type,
                                    cacheConfig.name,
                                    networkOffLine);
                        } else {
                            cacheData = cache.getCommonFeed(
                                    Uri.parse(this.mContentUrl),
                                    null,
                                    null,
                                    networkOffLine);
                        }
                    }

                    // A cache hit counts as HTTP 200. Unless forceNetwork is set, the network step
                    // is then skipped and the cached bytes are parsed.
                    if (cacheData != null) {
                        // キャッシュがnullではない場合、OKとする
                        httpStatusCode = 200;
                    }
                }

                // キャッシュが存在しないか、キャッシュを無視する設定になっている場合は、
                // ネットワークからデータを取得する
                if (cacheData == null ||
                        (cacheConfig != null && cacheConfig.forceNetwork)) {

                    // オフライン時はこの通信は行わず、キャッシュを使用する
                    if (!isNetworkState()) {
                        // No request is made while offline. After a cache hit the code is already
                        // 200 and the cached data is used. Without a hit it stays -1, and this
                        // flag then yields status 2 with HTTP 0.
                        isNetworkError = true;

                    } else {

                        // ネットワークからデータを取得する
                        URL url = new URL(this.mContentUrl);
                        process = new HttpProcess(url);
                        // A second cancel check comes after the request object exists. The return
                        // still runs the outer finally, which writes status 2 and HTTP 0 from
                        // these locals onto the empty result.
                        if (isCancel()) {
                            result = createEmptyEntry();
                            status = 2;
                            httpStatusCode = 0;
                            return result;
                        }
                        try {
                            // The request stays registered with the process manager only while it
                            // runs. The finally unregisters it even when doProcess throws.
                            procMgr.registProcess(process);
                            // The header is a UsernameToken built from the session's user ID,
                            // password, client code and ID type, and it is sent on every request
                            // this class makes.
                            String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                                    session.getUserId(),
                                    session.getPassword(),
                                    session.getClientCode(),
                                    session.getIdType());
                            process.setRequestHeader("X-WSSE", wsse);

                            // 通信を行う
                            process.doProcess();

                        } finally {
                            procMgr.unregistProcess(process);
                        }

                        // The network-error flag is read from the request, so a failed connection
                        // can be told apart from an HTTP error response.
                        httpStatusCode = process.getHttpStatus();
                        isNetworkError = process.isNetworkError();

                        // 取得結果がOKの場合はキャッシュを使わない
                        if (httpStatusCode == 200) {
                            // A fresh 200 clears the cached bytes. Parsing then uses the response,
                            // and the save step below sees null cache data and writes the
                            // response.
                            cacheData = null;

                            // キャッシュが存在して、取得に失敗した場合は、
                            // キャッシュを使うために httpStatusCode をOKにする
                        } else if (cacheData != null && cacheConfig != null
                                && cacheConfig.forceNetwork) {
                            // For example, with forceNetwork set and a cache hit, a server reply
                            // of 503 becomes 200 and the cached feed is parsed and not written
                            // back. Without a cache hit the 503 stays and falls into the error
                            // branch.
                            httpStatusCode = 200;
                        }
                    }
                }

                if (httpStatusCode == 200) {
                    // OKの場合にキャッシュに保存する

                    status = 1;

                    // Saving requires the cache data to be null. That holds only when the 200 came
                    // from the response itself, so data served from the cache or used as a
                    // fallback is never written back.
                    if (cacheConfig != null && cache != null
                            && cache.isCacheManagerEnabled()
                            && cacheData == null
                            && process != null
                            && !isSyncCache()) {

                        // キャッシュにフィードを保存する
                        byte[] resData = process.getResponseData();
                        // Network state is checked again before writing, and an empty response
                        // body is never stored.
                        if (isNetworkState() && resData != null) {
                            if (cacheConfig.sync) {
                                if (cacheConfig.name != null) {
                                    cache.putSyncFeed(
                                            null,
                                            cacheConfig.type,
                                            cacheConfig.name,
                                            resData);
                                } else {
                                    cache.putSyncFeed(
                                            Uri.parse(this.mContentUrl),
                                            null,
                                            null,
                                            resData);
                                }
                            } else {
                                if (cacheConfig.name != null) {
                                    cache.putCommonFeed(
                                            null,
                                            cacheConfig.type, cacheConfig.name,
                                            resData);
                                } else {
                                    cache.putCommonFeed(
                                            Uri.parse(this.mContentUrl),
                                            null,
                                            null,
                                            resData);
                                }
                            }
                        }
                    }

                    // This cancel check comes after the cache write but before parsing, so a
                    // cancelled call can still have updated the cache.
                    if (isCancel()) {
                        result = createEmptyEntry();
                        status = 2;
                        httpStatusCode = 0;
                        return result;
                    }

                    // In sync-cache mode the cache read is skipped, so a 200 here can only come
                    // from the network. The raw response bytes are returned without Atom parsing.
                    if (isSyncCache()) {
                        // 同期の場合はパース処理は不要
                        result = createEmptyEntry();
                        if (process != null) {
                            result.setByte(process.getResponseData());
                        }

                    } else {

                        // パース処理を行う
                        result = handleEntryParseProcess(process, cacheData);
                        // A parsed result with status 5 is reported as status 3 with HTTP code 0.
                        // Any other status set by the parser is replaced with 1 by the finally
                        // block.
                        if (result.getStatus() == 5) {
                            status = 3;
                            httpStatusCode = 0;
                        }
                    }

                } else {
                    // NGの場合の戻り値に変更する

                    if (isNetworkError) {
                        // ネットワークエラー
                        status = 2;
                        httpStatusCode = 0;

                    } else {
                        // 業務エラー
                        status = 3;
                        // Any other non-200 outcome is treated as a business error. The error
                        // response is turned into a Result and attached to an empty entry, and the
                        // real HTTP code is kept.
                        Result errorResult = Util.handleBadRequestProcess(process);
                        result = createEmptyEntry();
                        result.setResult(errorResult);
                    }
                }

            } catch (Throwable e) {
                // Any throwable, including URL or encoding failures, gives status 0 and HTTP code
                // -1. A result built before the exception is kept, but its codes are overwritten.
                DebugUtil.printStackTrace(e);
                status = 0;
                httpStatusCode = -1;

            } finally {
                // 処理結果をセットする
                if (result == null) {
                    // The finally block makes the result non-null, and the codes it writes always
                    // replace those set by the parse helpers.
                    result = createEmptyEntry();
                }
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }

        }
        return result;
    }

    /**
     * エントリ/メディア画像の取得を行う。
     *
     * @param cacheConfig キャッシュの設定
     * @param fileId      フィードのID
     * @param updated     更新日（イメージの有効判定用）
     * @param isThumbnail true：サムネイル / false：画像
     * @return メディア画像
     */
    protected T getBitmap(BaseManager.CacheConfig cacheConfig, String fileId, Date updated, boolean isThumbnail) {
        // Follows the same cache-then-network flow as getEntry, but the cache is keyed by file ID,
        // thumbnails and previews use separate stores, there is no sync-cache mode, and the result
        // carries the image bytes without parsing.
        DebugUtil.LOG.d(TAG, "getBitmap: url=%s", this.mContentUrl);

        SessionManager session = SessionManager.getInstance();

        T result = null;
        int status = 0;
        int httpStatusCode = -1;

        if (isCancel()) {
            // キャンセルの場合、キャンセルを返す
            result = createEmptyEntry();
            result.setStatus(2);
            result.setHttpStatusCode(0);

        } else if (!session.isLogIn()) {
            // 未ログインの場合、セッションエラーを返す
            result = createEmptyEntry();
            result.setStatus(4);

        } else {
            byte[] cacheData = null;
            boolean isNetworkError = false;
            HttpProcess process = null;

            CacheManager cache = getService().getCache();
            ProcessManager procMgr = getService().getProcessManager();
            try {

                // Unlike getEntry, the cache is read whenever a config exists and the cache is
                // enabled. No sync-cache condition applies here.
                if (cacheConfig != null && cache != null
                        && cache.isCacheManagerEnabled()) {
                    boolean networkOffLine = !isNetworkState();

                    // キャッシュに画像が存在するかを取得する
                    if (isThumbnail) {
                        // The updated date and the offline flag are passed to the cache lookup, so
                        // the cache manager decides whether a stored image is still valid.
                        cacheData = cache.getThumbnailImage(fileId, updated, networkOffLine);
                    } else {
                        cacheData = cache.getPreviewImage(fileId, updated, networkOffLine);
                    }

                    if (cacheData != null) {
                        // 画像がnullではなければ、リクエストは成功とする
                        httpStatusCode = 200;
                    }
                }

                // キャッシュが存在しないか、キャッシュを無視する設定になっている場合は、
                // ネットワークからデータを取得する
                if (cacheData == null || (cacheConfig != null && cacheConfig.forceNetwork)) {

                    // オフライン時はこの通信は行わず、キャッシュを使用する
                    if (!isNetworkState()) {
                        // When offline, a cached image whose code is already 200 is still
                        // returned. With no cached image, the result is status 2 with HTTP 0.
                        isNetworkError = true;

                    } else {

                        URL url = new URL(this.mContentUrl);
                        process = new HttpProcess(url);
                        // Cancelling after the request is built returns through the outer finally,
                        // which writes status 2 and HTTP 0 onto the empty result.
                        if (isCancel()) {
                            result = createEmptyEntry();
                            status = 2;
                            httpStatusCode = 0;
                            return result;
                        }
                        try {
                            procMgr.registProcess(process);
                            String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                                    session.getUserId(),
                                    session.getPassword(),
                                    session.getClientCode(),
                                    session.getIdType());
                            process.setRequestHeader("X-WSSE", wsse);

                            // 通信を行う
                            process.doProcess();

                        } finally {
                            procMgr.unregistProcess(process);
                        }

                        // 取得結果がOKの場合はキャッシュを使わない
                        httpStatusCode = process.getHttpStatus();
                        isNetworkError = process.isNetworkError();
                        if (httpStatusCode == 200) {
                            cacheData = null;

                            // キャッシュが存在して、取得に失敗した場合は、
                            // キャッシュを使うために httpStatusCode をOKにする
                        } else if (cacheData != null && cacheConfig != null
                                && cacheConfig.forceNetwork) {
                            httpStatusCode = 200;
                        }
                    }
                }

                if (httpStatusCode == 200) {
                    // OKの場合にキャッシュに保存する

                    status = 1;

                    // Only bytes downloaded in this call are cached, because cache data is null
                    // only when the 200 came from the response.
                    if (cacheConfig != null && cache != null
                            && cache.isCacheManagerEnabled()
                            && cacheData == null
                            && process != null) {

                        // キャッシュに画像を保存する
                        byte[] resData = process.getResponseData();
                        // The image goes to the thumbnail or preview store by the same flag used
                        // for the lookup, keyed only by file ID.
                        if (isNetworkState() && resData != null) {
                            if (isThumbnail) {
                                cache.putThumbnailImage(fileId, resData);
                            } else {
                                cache.putPreviewImage(fileId, resData);
                            }
                        }
                    }

                    // This cancel check runs after the image may already have been cached, and it
                    // discards the bytes.
                    if (isCancel()) {
                        result = createEmptyEntry();
                        status = 2;
                        httpStatusCode = 0;
                        return result;
                    }

                    // パース処理を行う
                    result = handleByteArrayProcess(process, cacheData);
                    if (result.getStatus() == 5) {
                        status = 3;
                        httpStatusCode = 0;
                    }

                } else {
                    // NGの場合の戻り値に変更する

                    if (isNetworkError) {
                        // ネットワークエラー
                        status = 2;
                        httpStatusCode = 0;

                    } else {
                        // 業務エラー
                        status = 3;
                        // Non-200 replies that are not network errors get the parsed error Result
                        // and keep the real HTTP code.
                        Result errorResult = Util.handleBadRequestProcess(process);
                        result = createEmptyEntry();
                        result.setResult(errorResult);
                    }
                }

            } catch (Throwable e) {
                // Exceptions are reported as status 0 with HTTP code -1, the same as in getEntry.
                DebugUtil.printStackTrace(e);
                status = 0;
                httpStatusCode = -1;

            } finally {
                // 処理結果をセットする
                if (result == null) {
                    result = createEmptyEntry();
                }
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }
        return result;
    }

    /**
     * エントリ/メディア画像を指定したファイルパスに保存する。
     *
     * @param fileId   ファイルID
     * @param filePath ファイルパス
     * @return 処理結果
     */
    protected T getBitmap(String fileId, File filePath) {
        // Downloads the image straight into the given file with no cache. The result carries only
        // status, HTTP code and, on error, the error Result, with no image bytes.
        DebugUtil.LOG.d(TAG, "getBitmap: url=%s", this.mContentUrl);

        SessionManager session = SessionManager.getInstance();

        T result = null;
        int status = 0;
        int httpStatusCode = -1;

        if (isCancel()) {
            // キャンセルの場合、キャンセルを返す
            result = createEmptyEntry();
            result.setStatus(2);
            result.setHttpStatusCode(0);

        } else if (!session.isLogIn()) {
            // 未ログインの場合、セッションエラーを返す
            result = createEmptyEntry();
            result.setStatus(4);

        } else {
            boolean isNetworkError = false;
            HttpProcess process = null;

            ProcessManager procMgr = getService().getProcessManager();
            try {

                // オフライン時は通信を行わない
                if (!isNetworkState()) {
                    // Offline leaves the HTTP code at -1. The flag then routes to status 2 with
                    // HTTP 0.
                    isNetworkError = true;

                } else {

                    URL url = new URL(this.mContentUrl);
                    process = new HttpProcess(url);
                    // Cancelling before the download starts returns through the outer finally with
                    // status 2 and HTTP 0.
                    if (isCancel()) {
                        result = createEmptyEntry();
                        status = 2;
                        httpStatusCode = 0;
                        return result;
                    }
                    try {
                        procMgr.registProcess(process);
                        String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                                session.getUserId(),
                                session.getPassword(),
                                session.getClientCode(),
                                session.getIdType());
                        process.setRequestHeader("X-WSSE", wsse);

                        // ファイルを保存する
                        process.setDownloadFile(filePath);

                        // 通信を行う
                        process.doProcess();

                    } finally {
                        procMgr.unregistProcess(process);
                    }

                    // The status is read after the download attempt has completed and the request
                    // has been unregistered.
                    httpStatusCode = process.getHttpStatus();
                    isNetworkError = process.isNetworkError();
                }

                if (httpStatusCode == 200) {
                    // OKの場合

                    status = 1;

                    // A cancel after a successful download does not return early. It swaps in an
                    // empty entry and sets status 2 with HTTP 0, and the downloaded file is left
                    // in place.
                    if (isCancel()) {
                        result = createEmptyEntry();
                        status = 2;
                        httpStatusCode = 0;
                    }

                } else {
                    // NGの場合の戻り値に変更する

                    if (isNetworkError) {
                        // ネットワークエラー
                        status = 2;
                        httpStatusCode = 0;

                    } else {
                        // 業務エラー
                        status = 3;
                        // A non-network failure is a business error. The error body is parsed into
                        // a Result and the real HTTP code is kept.
                        Result errorResult = Util.handleBadRequestProcess(process);
                        result = createEmptyEntry();
                        result.setResult(errorResult);
                    }
                }

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
                status = 0;
                httpStatusCode = -1;

            } finally {

                // 処理結果をセットする
                if (result == null) {
                    result = createEmptyEntry();
                }
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }
        return result;
    }

    /**
     * フィードを更新する。
     *
     * @param method          HTTPメソッド
     * @param data            送信Entry
     * @param isResponseEntry true:レスポンスにEntryを含む場合 / false：レスポンスにEntryが含まれない場合
     * @return フィード更新
     */
    protected T setEntry(int method, String data, boolean isResponseEntry) {
        // Sends data with the given method. Both 200 and 201 count as success. The response is
        // parsed only when isResponseEntry is true.
        DebugUtil.LOG.d(TAG, "postEntry");

        SessionManager session = SessionManager.getInstance();

        T result = null;
        int status = 0;
        int httpStatusCode = -1;

        if (isCancel()) {
            // キャンセルの場合、キャンセルを返す
            result = createEmptyEntry();
            result.setStatus(2);
            result.setHttpStatusCode(0);

        } else if (!session.isLogIn()) {
            // 未ログインの場合、セッションエラーを返す
            result = createEmptyEntry();
            result.setStatus(4);

        } else {

            ProcessManager procMgr = getService().getProcessManager();
            try {
                // The URL is built inside the try, so a malformed URL ends as status 0 with HTTP
                // code -1 instead of propagating.
                URL url = new URL(this.mContentUrl);
                HttpProcess process = new HttpProcess(url);
                if (isCancel()) {
                    result = createEmptyEntry();
                    status = 2;
                    httpStatusCode = 0;
                    return result;
                }
                try {
                    procMgr.registProcess(process);
                    // The method code is passed straight to HttpProcess, which defines what each
                    // value means.
                    process.setHttpMethod(method);
                    String wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                            session.getUserId(),
                            session.getPassword(),
                            session.getClientCode(),
                            session.getIdType());
                    process.setRequestHeader("X-WSSE", wsse);

                    // POSTデータが存在する場合にはBODYデータとしてセットする
                    if (data != null) {
                        // The body is encoded as UTF-8. Null data sends a request without a body.
                        process.setRequestBody(data.getBytes(ENCODING));
                    }

                    // 通信開始
                    process.doProcess();

                } finally {
                    procMgr.unregistProcess(process);
                }

                // Only 200 and 201 are successes. Every other code is a network error (status 2,
                // HTTP 0) or a business error (status 3, real code kept).
                httpStatusCode = process.getHttpStatus();
                if (httpStatusCode != 200
                        && httpStatusCode != 201) {

                    if (process.isNetworkError()) {
                        //ネットワークエラー
                        status = 2;
                        httpStatusCode = 0;

                    } else {
                        // 業務エラー
                        status = 3;
                        Result errorResult = Util.handleBadRequestProcess(process);
                        result = createEmptyEntry();
                        result.setResult(errorResult);
                    }

                } else {
                    status = 1;

                    // When no entry is expected, the result stays null and the finally block
                    // supplies an empty entry with status 1. Parsing is given null cache data, so
                    // only the response body is used.
                    if (isResponseEntry) {
                        result = handleEntryParseProcess(process, null);
                        if (result.getStatus() == 5) {
                            status = 3;
                            httpStatusCode = 0;
                        }
                    }
                }

            } catch (Throwable e) {
                // Exceptions give status 0 with HTTP code -1, and execution continues to the cache
                // expiry below.
                DebugUtil.printStackTrace(e);
                status = 0;
                httpStatusCode = -1;

            } finally {
                // 処理結果をセットする
                if (result == null) {
                    result = createEmptyEntry();
                }
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }

            // オンライン時は全フィードのキャッシュを失効させる
            CacheManager cache = getService().getCache();
            // All feed caches are expired whether the update succeeded, failed or threw, as long
            // as the app is online. The cancel return inside the try and the two early checks skip
            // this step.
            if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
                cache.setAllFeedsExpired();
            }
        }
        return result;
    }

    /**
     * ResponseのBodyの解析を行う。
     * <p>
     * <p>キャッシュがnullの場合は、HTTPリクエストの結果が対象となる。</p>
     *
     * @param process   HTTPリクエスト
     * @param cacheData キャッシュデータ
     * @return パース結果
     */
    private T handleEntryParseProcess(HttpProcess process, byte[] cacheData) {
        // Cached bytes take priority over the response body. If neither exists, the handler is
        // null or parsing fails, an empty entry is returned instead of null.
        T result = null;
        byte[] data = null;
        byte[] resData = null;

        if (process != null) {
            resData = process.getResponseData();
        }

        if (cacheData != null) {
            // キャッシュから取得した場合はこちらをパースする
            data = cacheData;

        } else if (resData != null) {
            // リクエストの結果を取得した場合
            data = resData;
        }

        if (data != null && this.mAtomHandler != null) {
            // Each call creates a new parser around the same handler, so the handler's results
            // come from whichever parse ran last.
            AtomParser parser = new AtomParser(this.mAtomHandler, data);
            boolean res = parser.parse();
            // Only a successful parse is passed to setParseResult. A null returned from
            // setParseResult is also replaced by an empty entry below.
            if (res) {
                result = setParseResult(parser.getResult());
            }
        }
        if (result == null) {
            result = createEmptyEntry();
        }
        return result;
    }

    /**
     * ResponseのBodyをバイト配列として結果にセットする。
     * <p>
     * <p>キャッシュがnullの場合は、HTTPリクエストの結果が対象となる。</p>
     *
     * @param process   HTTPリクエスト
     * @param cacheData キャッシュデータ
     * @return 処理結果
     */
    private T handleByteArrayProcess(HttpProcess process, byte[] cacheData) {
        // Always returns a fresh entry. Cached bytes are used in preference to the response, and
        // the status is 1 when bytes are found and 0 otherwise.
        T result = createEmptyEntry();
        byte[] data = null;
        byte[] resData = null;

        if (process != null) {
            resData = process.getResponseData();
        }

        if (cacheData != null) {
            // キャッシュから取得した場合はこちらを使用する
            data = cacheData;

        } else if (resData != null) {
            // リクエストの結果を取得した場合
            data = resData;
        }

        // Callers overwrite this status in their finally blocks, so it is visible only to code
        // that inspects the result before then.
        if (data != null) {
            result.setByte(data);
            result.setStatus(1);

        } else {
            result.setStatus(0);
        }

        return result;
    }

    /**
     * サブクラスでAtomParser実行結果T（EntryまたはFeed）へ変換する。
     */
    protected abstract T setParseResult(Result result);

    /**
     * サブクラスで、初期化された空のEntryまたはFeedを取得する。
     */
    protected abstract T createEmptyEntry();
}
