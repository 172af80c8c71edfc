/*
 * Sends memo (diary) requests to an AtomAPI endpoint: listing entries, fetching one, adding,
 * changing, deleting and attaching a photo. Every request method follows the same sequence: check
 * cancellation, validate arguments, require a logged-in session, then build an HttpProcess with an
 * X-WSSE header and a User-Agent. While the request runs, the HttpProcess is registered with the
 * service's ProcessManager, and afterwards the HTTP outcome is mapped into a MemoList or MemoInfo.
 * Statuses are 1 on success, 2 on cancellation or network failure, 3 on an error response or parse
 * failure and 4 when not logged in; a caught Throwable gives 0 in list, get and delete but 3 in
 * add, change and relate. Only getMemoList reads and writes the CacheManager, while add, change
 * and delete mark all cached feeds expired once a request has run.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.net.Uri;

import java.net.URL;

/**
 * メモに関する処理
 */
class MemoProcess extends Process {

    /**
     * コンストラクタ
     */
    MemoProcess() {
        super();
    }

    /**
     * コンストラクタ
     */
    MemoProcess(int procType) {
        super(procType);
    }

    /**
     * メモリストを取得する
     * 
     * @param xmlType
     * @param contentUrl
     * @param noCache
     *            キャッシュを読み込まないならtrue。読み込むならfalse。
     */
    MemoList getMemoList(int xmlType, String contentUrl, boolean noCache) {
        // memoList stays null until a branch builds it; the finally block creates it if needed and
        // stamps resultStatus and httpStatus on it, so every path that enters the try returns a
        // non-null list carrying those two locals.
        MemoList memoList = null;

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            // A cancellation before any work returns status 2 with HTTP code 0, the same pair used
            // at every later cancel point.
            memoList = new MemoList();
            memoList.setStatus(2);
            memoList.setHttpStatusCode(0);
            return memoList;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            // Not being logged in gives status 4 and returns before any cache or network access;
            // no HTTP code is set on this path.
            memoList = new MemoList();
            memoList.setStatus(4);
            return memoList;
        }

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // process stays null when the answer comes from the cache or the device is offline, and
        // the cache-write and parse steps below rely on that to tell a cached answer from a
        // fetched one.
        HttpProcess process = null;

        // キャッシュマネージャー
        CacheManager cache = getService().getCache();

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        // A non-null data after the cache step means the cached bytes are used and no request is
        // made.
        byte[] data = null;
        boolean isNetworkError = false;

        // The cache read is skipped when noCache is true, the cache is missing or disabled, or
        // isSyncCache() is true, so sync mode always goes to the network.
        try {
            // キャッシュから読み込む
            if(noCache == false && cache != null && cache.isCacheManagerEnabled() == true
                    && isSyncCache() == false) {

                // オフラインモードにするかチェック
                boolean isOfflineMode = false;
                // Without a network the lookup is still made, but in offline mode, which is passed
                // to the cache getter as its second argument.
                if(isNetworkState() == false) {
                    isOfflineMode = true;
                }

                // キャッシュを取得
                switch(xmlType) {
                // xmlType 97 reads the date-category list entry and 98 the diary list entry; any
                // other value leaves data null and forces a fetch.
                case 97:
                    data = cache.getDiaryDateCategoryList(Uri.parse(contentUrl), isOfflineMode);
                    break;
                case 98:
                    data = cache.getDiaryList(Uri.parse(contentUrl), isOfflineMode);
                    break;
                }

                // データが無いならキャッシュが存在しないのでデータを読み込む
                if(data != null) {
                    // A cache hit is treated as a 200 response, so it flows into the success
                    // branch below with process still null.
                    httpStatus = 200;
                }
            }

            // データを読み込む
            if(data == null) {

                // When offline with no cached data, no request is made and the call ends as a
                // network error, giving status 2 and code 0.
                if(isNetworkState() == true) {
                    // A malformed contentUrl throws here, and the outer catch turns that into
                    // status 0 with HTTP code -1.
                    URL url = new URL(contentUrl);
                    process = new HttpProcess(url);

                    // This second cancel check runs after the request object exists but before it
                    // is sent; resultStatus and httpStatus are set so that finally stamps the same
                    // 2 and 0 again.
                    if(isCancel()) {
                        memoList = new MemoList();
                        memoList.setStatus(2);
                        memoList.setHttpStatusCode(0);
                        resultStatus = 2;
                        httpStatus = 0;
                        return memoList;
                    }

                    try {
                        // The process is registered only for the length of the request; the
                        // finally guarantees it is unregistered even when doProcess throws.
                        procMgr.registProcess(process);

                        // WSSEヘッダー付与
                        String wsseHeader = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                                session.getUserId(),
                                session.getPassword(), session.getClientCode(),
                                session.getIdType());
                        // The X-WSSE value packs the session's user id, password, client code and
                        // id type into one UsernameToken string, rebuilt from the session on each
                        // call.
                        process.setRequestHeader("X-WSSE", wsseHeader);
                        // User-Agent
                        process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                        // doProcess performs the request; its outcome is read afterwards through
                        // getHttpStatus, isNetworkError and getResponseData.
                        process.doProcess();

                    } finally {
                        procMgr.unregistProcess(process);
                    }

                    // ステータスコード
                    httpStatus = process.getHttpStatus();
                    // For a non-200 result this flag decides between status 2 (network failure)
                    // and parsing the server's error body as status 3.
                    isNetworkError = process.isNetworkError();

                } else {
                    isNetworkError = true;
                }
            }

            // プロセスが正常に終了しているかチェック
            if(httpStatus == 200) {
                // Status 1 is provisional: a parser status of 5 lowers it to 3 below, and finally
                // copies whichever value remains onto the list.
                resultStatus = 1;

                // キャッシュに一覧を保存
                if(noCache == false && cache != null && cache.isCacheManagerEnabled() == true
                        && data == null && process != null && isSyncCache() == false) {
                    // Response bytes are written only when they came from the network (data null,
                    // process present), under the same conditions as the cache read, so a cached
                    // answer is never written back.
                    byte[] responseData = process.getResponseData();

                    // The network state is checked again before writing, and a null response body
                    // skips the write; xmlType selects the same entry that the read uses.
                    if(isNetworkState() == true && responseData != null) {
                        switch(xmlType) {
                        case 97:
                            cache.putDiaryDateCategoryList(Uri.parse(contentUrl), responseData);
                            break;
                        case 98:
                            cache.putDiaryList(Uri.parse(contentUrl), responseData);
                            break;
                        }
                    }
                }

                // This cancel check runs after a successful response but before parsing, so a
                // cancelled caller gets status 2 even though the server answered.
                if(isCancel()) {
                    memoList = new MemoList();
                    memoList.setStatus(2);
                    memoList.setHttpStatusCode(0);
                    resultStatus = 2;
                    httpStatus = 0;
                    return memoList;
                }
                if(isSyncCache() == false) {
                    // The parser gets either a live process with data null (fetched) or process
                    // null with cached data, depending on where the answer came from.
                    memoList = Util.handleMemoListParseProcess(xmlType, process, data);
                    // A parser status of 5 is reported as status 3 with HTTP code 0, because
                    // finally overwrites whatever status the parser left on the list.
                    if(memoList.getStatus() == 5) {
                        httpStatus = 0;
                        resultStatus = 3;
                    }

                } else {
                    // In sync-cache mode the body is not parsed; the list carries only the raw
                    // response bytes.
                    memoList = new MemoList();
                    if(process != null) {
                        memoList.setByteData(process.getResponseData());
                    }
                }
                // The return captures the list reference, and the finally still mutates that same
                // object, so the status and code set there are what the caller sees.
                return memoList;
            }

            // プロセスが異常終了しているかチェック
            if(isNetworkError == true) {
                // Network failures, including the offline case with no cache, leave memoList null;
                // finally then creates an empty list with status 2 and code 0.
                resultStatus = 2;
                httpStatus = 0;
            } else {
                // エラー応答を解析
                resultStatus = 3;
                // A non-200 answer from the server is decoded by Util.handleBadRequestProcess;
                // finally then sets status 3 and keeps the server's HTTP code.
                memoList = new MemoList();
                memoList.setResult(Util.handleBadRequestProcess(process));
                return memoList;
            }

        } catch (Throwable e) {
            // Any Throwable, such as a malformed URL or a parser failure, gives status 0 with HTTP
            // code -1 and prints the stack trace.
            httpStatus = -1;
            resultStatus = 0;
            DebugUtil.printStackTrace(e);

        } finally {
            if(memoList == null) {
                memoList = new MemoList();
            }
            memoList.setStatus(resultStatus);
            memoList.setHttpStatusCode(httpStatus);
        }
        return memoList;
    }

    /**
     * 日記を取得する
     * 
     * @param memoId
     */
    MemoInfo getMemo(String memoId) {
        // Fetches one entry from the diary edit endpoint with group_id fixed at 0; for example,
        // memoId "12" yields "{END_POINT_DIARY}/diary/edit/group_id=0/diary_id=12".
        MemoInfo memo = null;

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            memo = new MemoInfo();
            memo.setStatus(2);
            memo.setHttpStatusCode(0);
            return memo;
        }

        // A null id returns an empty MemoInfo without contacting the server and without setting a
        // status or code.
        if(memoId == null) {
            memo = new MemoInfo();
            return memo;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            memo = new MemoInfo();
            memo.setStatus(4);
            return memo;
        }

        // AtomAPIのエンドポイントURL
        String ATOMAPI_URL_DIARY_GET_DIARY = String.format(
                "%s/diary/edit/group_id=0/diary_id=%s", getConst().END_POINT_DIARY, memoId);

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        try {
            // データを読み込む
            URL url = new URL(ATOMAPI_URL_DIARY_GET_DIARY);
            HttpProcess process = new HttpProcess(url);

            // Cancelling after the request object is built returns status 2 and code 0; the
            // matching locals keep finally from changing them.
            if(isCancel()) {
                memo = new MemoInfo();
                memo.setStatus(2);
                memo.setHttpStatusCode(0);
                resultStatus = 2;
                httpStatus = 0;
                return memo;
            }

            try {
                procMgr.registProcess(process);

                // WSSEヘッダー付与
                String wsseHeader = String.format(
                        "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                        session.getUserId(),
                        session.getPassword(), session.getClientCode(),
                        session.getIdType());
                process.setRequestHeader("X-WSSE", wsseHeader);
                // User-Agent
                process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                process.doProcess();

            } finally {
                // Unregistration runs whether or not doProcess throws.
                procMgr.unregistProcess(process);
            }

            // ステータスコード
            httpStatus = process.getHttpStatus();

            // ステータスコードチェック
            if(httpStatus == 200) {
                // Only 200 counts as success here; the parse below may still lower the status to
                // 3.
                resultStatus = 1;

                // XMLをパース
                if(isCancel()) {
                    memo = new MemoInfo();
                    memo.setStatus(2);
                    memo.setHttpStatusCode(0);
                    resultStatus = 2;
                    httpStatus = 0;
                    return memo;
                }
                // Parse type 82 is passed to the shared parser; a returned status of 5 is reported
                // as status 3 with code 0.
                memo = Util.handleMemoInfoParseProcess(82, process);
                if(memo.getStatus() == 5) {
                    httpStatus = 0;
                    resultStatus = 3;
                }
                return memo;
            }

            // プロセスが異常終了しているかチェック
            if(process.isNetworkError() == true) {
                // A network error leaves memo null, so finally builds an empty MemoInfo with
                // status 2 and code 0.
                resultStatus = 2;
                httpStatus = 0;
            } else {
                // エラー応答を解析
                resultStatus = 3;
                Result badResult = Util.handleBadRequestProcess(process);
                memo = new MemoInfo();
                // Only the error code and message from the decoded Result are copied, not the
                // Result itself; finally adds status 3 and the server's code.
                memo.setErrorCode(badResult.getErrorCode());
                memo.setErrorMessage(badResult.getErrorMessage());
                return memo;
            }

        } catch (Throwable e) {
            // Exceptions here give status 0 and code -1 without printing a stack trace.
            httpStatus = -1;
            resultStatus = 0;

        } finally {
            if(memo == null) {
                memo = new MemoInfo();
            }
            memo.setStatus(resultStatus);
            memo.setHttpStatusCode(httpStatus);
        }
        return memo;
    }

    /**
     * メモを登録する
     * 
     * @param subject(題名)
     *            必須
     * @param body(本文)
     * @param year(登録日)
     * @param month
     * @param day
     * @param url(URL)
     * @param lat(緯度)
     * @param lng(経度)
     */
    MemoInfo addMemo(String subject, String body, String year, String month,
            String day, String url, String lat, String lng) {
        // A null or empty subject ends the call before the login check and without a request;
        // body, date, url and position are optional.
        MemoInfo memo = null;

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            memo = new MemoInfo();
            memo.setStatus(2);
            memo.setHttpStatusCode(0);
            return memo;
        }

        // 必須データのチェック
        if(subject == null || subject.length() == 0) {
            memo = new MemoInfo();
            memo.setStatus(3);
            return memo;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            memo = new MemoInfo();
            memo.setStatus(4);
            return memo;
        }

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        // URL
        String ATOMAPI_URL_DIARY_ADD_DIARY = String.format(
                getConst().URL_DIARY_ADD_DIARY, getConst().END_POINT_DIARY);

        try {
            // データを登録
            URL pUrl = new URL(ATOMAPI_URL_DIARY_ADD_DIARY);
            HttpProcess process = new HttpProcess(pUrl);

            // A cancel here returns from inside the try, which also skips the cache-expiry step at
            // the end of the method.
            if(isCancel()) {
                memo = new MemoInfo();
                memo.setStatus(2);
                memo.setHttpStatusCode(0);
                return memo;
            }

            try {
                procMgr.registProcess(process);
                // Method code 1 is set on the process before the headers and body; changeMemo and
                // relatePhoto use 2 and deleteMemo uses 3.
                process.setHttpMethod(1);

                // WSSEヘッダー付与
                String wsseHeader = String.format(
                        "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                        session.getUserId(),
                        session.getPassword(), session.getClientCode(),
                        session.getIdType());
                process.setRequestHeader("X-WSSE", wsseHeader);
                // User-Agent
                process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                // pos lat
                String posLat = "";
                // A parsable latitude is rewritten with 13 decimals, so "35.6" becomes
                // "35.6000000000000"; width 3 is only a minimum, so "139.7" becomes
                // "139.7000000000000". An unparsable value stays "" after the stack trace is
                // printed, and the request is still sent.
                if(lat != null && lat.length() > 0) {
                    try {
                        double dLat = Double.parseDouble(lat);
                        posLat = String.format("%3.13f", dLat);
                    } catch (Throwable e) { 
                        DebugUtil.printStackTrace(e);
                    }
                }
                // pos lng
                String posLng = "";
                // Longitude is handled the same way as latitude.
                if(lng != null && lng.length() > 0) {
                    try {
                        double dLng = Double.parseDouble(lng);
                        posLng = String.format("%3.13f", dLng);
                    } catch (Throwable e) { 
                        DebugUtil.printStackTrace(e);
                    }
                }

                // 本文が無い場合は空文字
                String comment = body;
                // A null body is sent as an empty string, while subject is already known to be
                // non-empty.
                if(comment == null) {
                    comment = "";
                }

                // XML
                String reqXML = AtomSerializer.getInstance().createAddDiaryXml(subject, comment, 
                        year, month, day, url, posLat, posLng);
                // The serializer's XML is sent as bytes in the platform default charset.
                process.setRequestBody(reqXML.getBytes());

                process.doProcess();

            } finally {
                procMgr.unregistProcess(process);
            }

            // ステータスコードを取得
            httpStatus = process.getHttpStatus();

            // ステータスコードチェック
            if(httpStatus == 201) {
                // Only 201 counts as success when adding, unlike the 200 that changeMemo expects.
                resultStatus = 1;

                // XMLをパース
                memo = Util.handleMemoInfoParseProcess(81, process);
                if(memo.getStatus() == 5) {
                    httpStatus = 0;
                    resultStatus = 3;
                }
                // Status and code are stamped inside the try because this method's finally only
                // handles a missing memo and never overwrites one.
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);

            // プロセスが異常終了しているかチェック
            } else if(process.isNetworkError() == true) {
                // A network error leaves memo null, so finally creates one with status 2 and code
                // 0.
                resultStatus = 2;
                httpStatus = 0;
            } else {
                // エラー応答を解析
                resultStatus = 3;
                Result badResult = Util.handleBadRequestProcess(process);
                memo = new MemoInfo();
                memo.setErrorCode(badResult.getErrorCode());
                memo.setErrorMessage(badResult.getErrorMessage());
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
            }

        } catch (Throwable e) {
            // A caught Throwable here reports status 3 with code -1, not 0 as in getMemoList, and
            // prints nothing.
            httpStatus = -1;
            resultStatus = 3;

        } finally {
            if(memo == null) {
                memo = new MemoInfo();
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
            }
        }

        // キャッシュマネージャー
        CacheManager cache = getService().getCache();

        // 全フィードキャッシュを期限切れにする
        if(cache != null) {
            // Reached after a request has completed or thrown, but not after any early return;
            // when the cache is enabled and the device is online, every cached feed is marked
            // expired.
            if(cache.isCacheManagerEnabled() == true && isNetworkState() == true) {
                cache.setAllFeedsExpired();
            }
        }

        return memo;
    }

    /**
     * メモを変更する
     * 
     * @param memoId
     * @param subject(題名)
     *            必須
     * @param body(本文)
     * @param year(登録日)
     * @param month
     * @param day
     * @param url(URL)
     * @param lat(緯度)
     * @param lng(経度)
     */
    MemoInfo changeMemo(String memoId, String subject, String body, String year,
            String month, String day, String url, String lat, String lng) {
        // Mirrors addMemo, but builds URL_DIARY_CHANGE_DIARY from the endpoint and memoId, sends
        // with method code 2, accepts only 200 and parses with type 84.
        MemoInfo memo = null;

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            memo = new MemoInfo();
            memo.setStatus(2);
            memo.setHttpStatusCode(0);
            return memo;
        }

        // 必須データのチェック
        if(subject == null || subject.length() == 0) {
            memo = new MemoInfo();
            memo.setStatus(3);
            return memo;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            memo = new MemoInfo();
            memo.setStatus(4);
            return memo;
        }

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        // URL
        String ATOMAPI_URL_DIARY_CHANGE_DIARY = String.format(
                getConst().URL_DIARY_CHANGE_DIARY, getConst().END_POINT_DIARY, memoId);

        try {
            // データを登録
            URL pUrl = new URL(ATOMAPI_URL_DIARY_CHANGE_DIARY);
            HttpProcess process = new HttpProcess(pUrl);

            if(isCancel()) {
                memo = new MemoInfo();
                memo.setStatus(2);
                memo.setHttpStatusCode(0);
                return memo;
            }

            try {
                procMgr.registProcess(process);
                // Method code 2 is set before the headers; the body below uses the same coordinate
                // and body rules as addMemo.
                process.setHttpMethod(2);

                // WSSEヘッダー付与
                String wsseHeader = String.format(
                        "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                        session.getUserId(),
                        session.getPassword(), session.getClientCode(),
                        session.getIdType());
                process.setRequestHeader("X-WSSE", wsseHeader);
                // User-Agent
                process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                // pos lat
                String posLat = "";
                if(lat != null && lat.length() > 0) {
                    try {
                        double dLat = Double.parseDouble(lat);
                        // Same 13-decimal formatting as addMemo; an unparsable value leaves posLat
                        // empty.
                        posLat = String.format("%3.13f", dLat);
                    } catch (Throwable e) { 
                        DebugUtil.printStackTrace(e);
                    }
                }
                // pos lng
                String posLng = "";
                if(lng != null && lng.length() > 0) {
                    try {
                        double dLng = Double.parseDouble(lng);
                        posLng = String.format("%3.13f", dLng);
                    } catch (Throwable e) { 
                        DebugUtil.printStackTrace(e);
                    }
                }

                // 本文が無い場合は空文字
                String comment = body;
                if(comment == null) {
                    comment = "";
                }

                // XML
                String reqXML = AtomSerializer.getInstance().createChangeDiaryXml(
                        subject, comment, year, month, day, url, posLat, posLng);
                process.setRequestBody(reqXML.getBytes());

                process.doProcess();

            } finally {
                procMgr.unregistProcess(process);
            }

            // ステータスコードを取得
            httpStatus = process.getHttpStatus();

            // ステータスコードチェック
            if(httpStatus == 200) {
                resultStatus = 1;

                // XMLをパース
                memo = Util.handleMemoInfoParseProcess(84, process);
                if(memo.getStatus() == 5) {
                    httpStatus = 0;
                    resultStatus = 3;
                }
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);

            // プロセスが異常終了しているかチェック
            } else if(process.isNetworkError() == true) {
                resultStatus = 2;
                httpStatus = 0;
            } else {
                // エラー応答を解析
                resultStatus = 3;
                // A server error is decoded and its code and message copied onto a new MemoInfo
                // with status 3.
                Result badResult = Util.handleBadRequestProcess(process);
                memo = new MemoInfo();
                memo.setErrorCode(badResult.getErrorCode());
                memo.setErrorMessage(badResult.getErrorMessage());
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
            }

        } catch (Throwable e) {
            // Exceptions give status 3 with code -1; finally then supplies a MemoInfo, since memo
            // is still null.
            httpStatus = -1;
            resultStatus = 3;
            
        } finally {
            if(memo == null) {
                memo = new MemoInfo();
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
            }
        }

        // キャッシュマネージャー
        CacheManager cache = getService().getCache();

        // 全フィードキャッシュを期限切れにする
        if(cache != null) {
            if(cache.isCacheManagerEnabled() == true && isNetworkState() == true) {
                // As in addMemo, feeds are expired only when the flow reaches this point, not
                // after validation or cancel returns.
                cache.setAllFeedsExpired();
            }
        }

        return memo;
    }

    /**
     * メモを削除する
     * 
     * @param memoId
     */
    MemoInfo deleteMemo(String memoId) {
        // memo is created at the start so finally can stamp a status on every path that enters the
        // try, including success, where no body is parsed.
        MemoInfo memo = new MemoInfo();

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            memo = new MemoInfo();
            memo.setStatus(2);
            memo.setHttpStatusCode(0);
            return memo;
        }

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // A null id returns the fresh MemoInfo with no status set; this check runs after the
        // cancel check but before the login check.
        if(memoId == null) {
            return memo;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            memo.setStatus(4);
            return memo;
        }

        // URL
        String ATOMAPI_URL_DIARY_DELETE_DIARY = String.format(
                getConst().URL_DIARY_DELETE_DIARY, getConst().END_POINT_DIARY, memoId);

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        try {
            // データを削除
            URL pUrl = new URL(ATOMAPI_URL_DIARY_DELETE_DIARY);
            HttpProcess process = new HttpProcess(pUrl);

            // Cancelling after the request object is built replaces memo, and finally stamps the
            // same status 2 and code 0.
            if(isCancel()) {
                memo = new MemoInfo();
                memo.setStatus(2);
                memo.setHttpStatusCode(0);
                resultStatus = 2;
                httpStatus = 0;
                return memo;
            }

            try {
                procMgr.registProcess(process);
                // Method code 3 with no request body; the id travels only in the URL built from
                // URL_DIARY_DELETE_DIARY.
                process.setHttpMethod(3);

                // WSSEヘッダー付与
                String wsseHeader = String.format(
                        "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                        session.getUserId(),
                        session.getPassword(), session.getClientCode(),
                        session.getIdType());
                process.setRequestHeader("X-WSSE", wsseHeader);
                // User-Agent
                process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                process.doProcess();

            } finally {
                procMgr.unregistProcess(process);
            }

            // ステータスコードを取得
            httpStatus = process.getHttpStatus();

            // ステータスコードチェック
            if(httpStatus == 200) {
                // Success keeps the initial empty MemoInfo, so the caller gets only status 1 and
                // code 200.
                resultStatus = 1;

            // プロセスが異常終了しているかチェック
            } else if(process.isNetworkError() == true) {
                resultStatus = 2;
                httpStatus = 0;
            } else {
                resultStatus = 3;
                Result badResult = Util.handleBadRequestProcess(process);
                // An error response replaces memo with one carrying the decoded code and message;
                // finally adds status 3 and the server's code.
                memo = new MemoInfo();
                memo.setErrorCode(badResult.getErrorCode());
                memo.setErrorMessage(badResult.getErrorMessage());
            }

        } catch (Throwable e) {
            // Exceptions give status 0 and code -1, applied by finally to whichever memo is
            // current.
            httpStatus = -1;
            resultStatus = 0;
        } finally {
            // This finally overwrites the status on every path that enters the try, unlike add and
            // change, which only fill in a missing memo.
            memo.setStatus(resultStatus);
            memo.setHttpStatusCode(httpStatus);
        }

        // キャッシュマネージャー
        CacheManager cache = getService().getCache();

        // 全フィードキャッシュを期限切れにする
        if(cache != null) {
            if(cache.isCacheManagerEnabled() == true && isNetworkState() == true) {
                cache.setAllFeedsExpired();
            }
        }

        return memo;
    }

    /**
     * 日記に写真を関連付ける
     * 
     * @param memoId
     * @param fileId
     */
    MemoInfo relatePhoto(String memoId, String fileId) {
        // Attaches a file to an entry by building URL_DIARY_RELATE_PHOTO from the endpoint, memoId
        // and fileId; no cache expiry follows this request.
        MemoInfo memo = null;

        // セッション
        SessionManager session = SessionManager.getInstance();

        // キャンセルチェック
        if(isCancel()) {
            memo = new MemoInfo();
            memo.setStatus(2);
            memo.setHttpStatusCode(0);
            return memo;
        }

        // A null id of either kind gives status 3 before any request.
        if(memoId == null || fileId == null) {
            memo = new MemoInfo();
            memo.setStatus(3);
            return memo;
        }

        // 必須データのチェック
        if(memoId.length() == 0 || fileId.length() == 0) {
            // An empty id of either kind is treated the same as null.
            memo = new MemoInfo();
            memo.setStatus(3);
            return memo;
        }

        // ユーザーがログインしているかチェック
        if(session.isLogIn() == false) {
            memo = new MemoInfo();
            memo.setStatus(4);
            return memo;
        }

        // 返却ステータス
        int resultStatus = 0;
        // HTTPステータスコード
        int httpStatus = -1;

        // プロセスマネージャーを取得
        ProcessManager procMgr = getService().getProcessManager();

        // URL
        String ATOMAPI_URL_DIARY_RELATE_PHOTO = String.format(
                getConst().URL_DIARY_RELATE_PHOTO, getConst().END_POINT_DIARY,
                memoId, fileId);

        try {
            // データを登録
            URL pUrl = new URL(ATOMAPI_URL_DIARY_RELATE_PHOTO);
            HttpProcess process = new HttpProcess(pUrl);

            if(isCancel()) {
                memo = new MemoInfo();
                memo.setStatus(2);
                memo.setHttpStatusCode(0);
                return memo;
            }

            try {
                procMgr.registProcess(process);
                // Method code 2 with an argument-free XML body from createRelatePhotoXml; both ids
                // are carried only in the URL.
                process.setHttpMethod(2);

                // WSSEヘッダー付与
                String wsseHeader = String.format(
                        "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                        session.getUserId(),
                        session.getPassword(), session.getClientCode(),
                        session.getIdType());
                process.setRequestHeader("X-WSSE", wsseHeader);
                // User-Agent
                process.setRequestHeader("User-Agent", getConst().DEFAULT_USER_AGENT2);

                // XML
                String reqXML = AtomSerializer.getInstance().createRelatePhotoXml();
                process.setRequestBody(reqXML.getBytes());

                process.doProcess();

            } finally {
                procMgr.unregistProcess(process);
            }

            // ステータスコードを取得
            httpStatus = process.getHttpStatus();

            // ステータスコードチェック
            if(httpStatus == 200) {
                resultStatus = 1;

                // XMLをパース
                memo = Util.handleMemoInfoParseProcess(83, process);
                if(memo.getStatus() == 5) {
                    httpStatus = 0;
                    resultStatus = 3;
                }
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
                return memo;
            }

            // プロセスが異常終了しているかチェック
            if(process.isNetworkError() == true) {
                resultStatus = 2;
                httpStatus = 0;
            } else {
                resultStatus = 3;
                Result badResult = Util.handleBadRequestProcess(process);
                memo = new MemoInfo();
                // Unlike the other write methods, the whole decoded Result is attached here rather
                // than just its code and message.
                memo.setResult(badResult);
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
                return memo;
            }

        } catch (Throwable e) {
            // Exceptions give status 3 with code -1, and finally creates the MemoInfo that carries
            // them.
            httpStatus = -1;
            resultStatus = 3;

        } finally {
            if(memo == null) {
                memo = new MemoInfo();
                memo.setStatus(resultStatus);
                memo.setHttpStatusCode(httpStatus);
            }
        }
        return memo;
    }
}
