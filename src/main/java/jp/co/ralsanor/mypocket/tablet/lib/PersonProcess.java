/*
 * Sends the person and person-group requests to two server endpoints, and each method follows the
 * same sequence. It checks for cancellation, arguments and login, then builds an HttpProcess for a
 * feed, post or edit URL and registers it with the shared ProcessManager only while the request
 * runs. It signs the request with WSSE credentials from the SessionManager singleton and turns the
 * HTTP outcome into a PersonList or PersonInfo that carries a status and a status code. Success
 * bodies go to Util parse helpers selected by a numeric code, and other responses go to
 * Util.handleBadRequestProcess. After any request that passes the early checks, setAllFeedsExpired
 * is called on the cache when it exists, is enabled and isNetworkState is true.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Declares no fields, so all state comes from the SessionManager and ProcessManager singletons and
 * from the isCancel, getService, getConst and isNetworkState members inherited from Process.
 */
public class PersonProcess extends Process {
    /**
     * コンストラクタ.
     */
    PersonProcess() {
    }

    /**
     * Passes the process type to the Process constructor; nothing else is set up here, so both
     * constructors leave this class in the same state.
     */
    PersonProcess(int procType) {
        super(procType);
    }

    /**
     * 人物グループ一覧取得処理.
     * @return 人物グループ一覧情報
     */
    PersonList getPersonGroupList() {
        // Starts at -1, which is the value reported when a Throwable escapes the request; a
        // network error replaces it with 0, and an HTTP reply replaces it with the server's code.
        int httpStatusCode = -1;                        // ステータスコード
        // Stays 0 until a branch below classifies the outcome: 1 for success, 2 for a network
        // error, 3 for a parse failure, a bad response or an exception.
        int status = 0;                                 // 処理結果
        // Null means no branch has produced a result yet; the finally block uses that to decide
        // whether to build one from status and httpStatusCode.
        PersonList result = null;                       // 人物グループ一覧情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // A missing login is reported as status 4 before any URL or process exists, and the
            // method returns before the cache step, so feeds are not expired on this path.
            result = new PersonList();
            // 未認証
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/feed",
                        getConst().END_POINT_PERSON_TAG_GROUP);

        // Any Throwable from URL construction, the request or parsing is caught below, so failures
        // inside this block come back as status 3 rather than propagating.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // Cancellation is checked after the process object is built but before it is
                // registered, so a cancelled call never reaches the manager. The return still
                // passes through finally, which keeps this non-null result, and it skips the cache
                // step.
                result = new PersonList();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // Registration comes first and unregistration sits in finally, so the manager
                // holds this process only while headers are set and doProcess runs, even when
                // doProcess throws.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(1);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                // The header packs user id, password, client code and id type from the session
                // into one UsernameToken string; the two list methods set no User-Agent, unlike
                // the add, edit, get and delete methods.
                process.setRequestHeader("X-WSSE", wsse);

                // プロセス処理
                process.doProcess();
            } finally {
                // Unregistering here does not discard the response, because the status code and
                // body are still read from the same process object afterwards.
                manager.unregistProcess(process);
            }

            // Read after the request has finished and the process has been removed from the
            // manager; the code is then overwritten by the branches below when the outcome is not
            // a clean 200.
            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // Only 200 counts as success for this listing. Any other code first goes to the
            // network-error check and then to error-response parsing.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                // ステータス
                status = 1;
                // The helper builds the whole PersonList from the response using parse code 20480;
                // its own status value is examined next and then always overwritten.
                result = Util.handlePersonListParseProcess(
                                20480, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // A body that fails to parse is reported as status 3 with code 0 even though
                    // the server replied 200, so callers see it as a failure without a usable HTTP
                    // code.
                    httpStatusCode = 0;
                }
                // Traced: a 200 with a good body ends as status 1 and code 200, while a 200 whose
                // parse reports status 5 ends as status 3 and code 0.
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // A non-200 reply that is not a network error gets a fresh list holding only the
                // error code and message; for example, a 404 ends as status 3, code 404, plus the
                // parsed error fields.
                result = new PersonList();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Fills in a result only for paths that left it null. A network error gives status 2
            // with code 0, and an exception before any result was built gives status 3 with code
            // -1. If the parse helper returns null, getStatus throws, the catch records 3 and -1,
            // and this block supplies the object.
            if (result == null) {
                result = new PersonList();
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Runs after every request that passed the login check, whatever its outcome, including
        // failures; all three conditions must hold, and a null cache skips the step.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物一覧取得処理.
     * @return 人物一覧情報
     */
    PersonList getPersonList() {
        // Uses the same starting values and classification as getPersonGroupList; only the
        // END_POINT_PERSON_TAG endpoint and parse code 20482 differ in this method.
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        PersonList result = null;                       // 人物一覧情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // As in the group listing, there is no cancellation check before this point, so a
            // logged-out and cancelled call reports status 4, not 2.
            result = new PersonList();
            // 未認証
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/feed",
                        getConst().END_POINT_PERSON_TAG);

        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                result = new PersonList();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // Registration is paired with the unregistration in finally, so an exception from
                // header setup or doProcess cannot leave this process in the manager.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(1);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);

                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            httpStatusCode = process.getHttpStatus();   // ステータスコード

            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                // ステータス
                status = 1;
                // Parse code 20482 selects how the helper reads this feed; its status 5 is the
                // only value treated as a parse failure.
                result = Util.handlePersonListParseProcess(
                                20482, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // Code 0 paired with status 3 marks a 200 reply whose body could not be
                    // parsed.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The server's error code and message are copied onto a new list, so no entries
                // from a partial body are returned.
                result = new PersonList();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // For example, a network error leaves result null here and returns a list with status
            // 2 and code 0.
            if (result == null) {
                result = new PersonList();
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Expiry happens even when the listing failed, as long as a request was attempted.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物グループ登録処理.
     * @param title 人物グループ名
     * @param faceId 指定した人物グループのfaceID
     * @return 人物グループ登録処理の実行結果を返す
     */
    PersonInfo addGroup(String title, String faceId) {
        // Checks run in the order cancel, empty title, login, so a cancelled call reports status 2
        // even when the title is empty or there is no login.
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        PersonInfo result = null;                       // 人物情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // キャンセルされている場合はここで終了する
        if (isCancel()) {
            // This first cancellation check returns before the URL or process exists, and the
            // cache step is skipped.
            result = new PersonInfo();
            result.setStatus(2);  // キャンセル
            result.setHttpStatusCode(0);
            return result;
        }

        // 人物グループ名の確認
        if (title == null || title.length() == 0) {
            // A null or empty title returns status 3 without setting a status code and without
            // sending anything. faceId is not checked and goes to the serializer as given.
            result = new PersonInfo();
            // パラメータ不正
            result.setStatus(3);
            return result;
        }

        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // Reached only with a non-empty title and no pending cancellation.
            result = new PersonInfo();
            // 未認証
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/post",
                        getConst().END_POINT_PERSON_TAG_GROUP);

        // The post URL carries no id. The new group is described entirely by the XML body built
        // inside the registered block.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // A second cancellation check covers a cancel that arrives while the URL and
                // process are being built.
                result = new PersonInfo();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // Uses method code 1, and unlike the list calls it also sends a User-Agent and a
                // request body.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(1);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                // Carries the same session credentials as every other request in this class.
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                // DEFAULT_USER_AGENT1 is read from the constants on each call.
                process.setRequestHeader("User-Agent", userAgent);
 
                // XMLボディ作成
                String xml = AtomSerializer.getInstance().createAddPersonGroupXml(
                                title, faceId);
                // The XML comes from AtomSerializer and is encoded with String.getBytes, which
                // uses the platform default charset.
                process.setRequestBody(xml.getBytes());

                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            // The code is read after unregistration; a request that threw never reaches this line.
            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // Creation is recognised only by 201. Any other reply, even a 200, is not accepted
            // here and goes to the network-error check or the error branch.
            if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
                // ステータス
                status = 1;
                // Parse code 20481 reads the created group from the response into a PersonInfo.
                result = Util.handlePersonInfoParseProcess(
                                20481, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // For example, a 201 reply whose parse returns status 5 ends as status 3 and
                    // code 0.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The error result holds only the error code and message, plus the status and code
                // set next.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Builds a result only when none exists yet, for a network error (2, 0) or an
            // exception before parsing (3, -1).
            if (result == null) {
                result = new PersonInfo();
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Expires the cached feeds after a create attempt that passed the early checks, whether or
        // not the create succeeded.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物登録処理.
     * @param title 人物名
     * @param faceFileId 画像ファイルのファイルID
     * @param facecoord 顔座標のID
     * @return 人物登録処理の実行結果を返す
     */
    PersonInfo addPerson(String title, String faceFileId, String facecoord) {
        // Uses the same checks and flow as addGroup, but posts to the person endpoint and builds
        // the body with createAddEditPersonXml.
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        PersonInfo result = null;                       // 人物情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // キャンセルされている場合はここで終了する
        if (isCancel()) {
            // Cancellation wins over argument and login checks because it is tested first.
            result = new PersonInfo();
            result.setStatus(2);  // キャンセル
            result.setHttpStatusCode(0);
            return result;
        }

        // 人物名の確認
        if (title == null || title.length() == 0) {
            // Only the title is validated; faceFileId and facecoord may be null or empty and are
            // passed to the serializer unchanged.
            result = new PersonInfo();
            // パラメータ不正
            result.setStatus(3);
            return result;
        }

        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // Status 4 is returned with no status code, as in the other methods.
            result = new PersonInfo();
            // 未認証
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/post",
                        getConst().END_POINT_PERSON_TAG);

        // Failures from here on are reported through status and code instead of being thrown.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // Returning here still runs the finally below, which sees a non-null result and
                // leaves the cancel values in place.
                result = new PersonInfo();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // The manager holds this process until the finally below runs.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(1);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                // Each write request sets the User-Agent after the WSSE header.
                process.setRequestHeader("User-Agent", userAgent);
 
                // XMLボディ作成
                String xml = AtomSerializer.getInstance().createAddEditPersonXml(
                                title, faceFileId, facecoord);
                // editPerson builds its body with the same serializer method, so a person's fields
                // are sent the same way for create and update.
                process.setRequestBody(xml.getBytes());

                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // Only 201 is accepted here, matching addGroup.
            if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
                // ステータス
                status = 1;
                // Parse code 20484 reads the created person.
                result = Util.handlePersonInfoParseProcess(
                                20484, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // A 201 reply with an unparseable body ends as status 3 and code 0.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The server's error details go on a fresh PersonInfo, and the status and code are
                // set directly after.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Covers a network error (2, 0) and an exception before a result existed (3, -1).
            if (result == null) {
                result = new PersonInfo();
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // The cache step runs after both successful and failed attempts.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物情報変更処理.
     * @param personId 変更する人物ID
     * @param title 人物名
     * @param faceFileId 画像ファイルのファイルID
     * @param facecoord 顔座標のID
     * @return 人物情報変更処理の実行結果を返す
     */
    PersonInfo editPerson(String personId, String title, String faceFileId, String facecoord) {
        // Differs from addPerson by targeting an edit URL with personId in the path, by using
        // method code 2, and by accepting 200 rather than 201.
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        PersonInfo result = null;                       // 人物情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // キャンセルされている場合はここで終了する
        if (isCancel()) {
            // As in the add methods, this check precedes validation and login.
            result = new PersonInfo();
            result.setStatus(2);  // キャンセル
            result.setHttpStatusCode(0);
            return result;
        }

        // 人物名の確認
        if (title == null || title.length() == 0) {
            // Only title is validated. personId is not checked, and String.format places it in the
            // path as given.
            result = new PersonInfo();
            // パラメータ不正
            result.setStatus(3);
            return result;
        }

        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // A logged-out call returns status 4 before the endpoint is read from the constants.
            result = new PersonInfo();
            // 未認証
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/edit/face_id=%s",
                        getConst().END_POINT_PERSON_TAG, personId);

        // The URL is built from END_POINT_PERSON_TAG followed by /edit/face_id= and the person id.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // This late cancellation check prevents an update that was cancelled while the
                // process was being built.
                result = new PersonInfo();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // The edit request registers and unregisters the same way as the others, but uses
                // method code 2.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(2);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                // The update is signed with the current session's credentials.
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                process.setRequestHeader("User-Agent", userAgent);
 
                // XMLボディ作成
                String xml = AtomSerializer.getInstance().createAddEditPersonXml(
                                title, faceFileId, facecoord);
                // The body is built from the same fields as in addPerson and sent as
                // default-charset bytes.
                process.setRequestBody(xml.getBytes());

                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // An update succeeds on 200, unlike the add methods, which require 201.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                // ステータス
                status = 1;
                // Parse code 20486 reads the updated person from the reply.
                result = Util.handlePersonInfoParseProcess(
                                20486, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // A 200 reply whose body fails to parse ends as status 3 with code 0.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // Only the error code and message survive from the failed update.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Supplies the result for a network error (2, 0) or for an exception raised before
            // parsing completed (3, -1).
            if (result == null) {
                result = new PersonInfo();
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Expiry follows every attempted update, so later feed reads go past the cache.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物グループ情報削除処理.
     * @param groupId 人物グループID
     * @return 人物グループ削除処理の実行結果を返す
     */
    PersonInfo deleteGroup(String groupId) {
        // Created up front, so every path writes into an existing object and the finally block
        // below always stamps status and code on it.
        PersonInfo result = new PersonInfo();
        int httpStatusCode = -1;
        int status = 0;

        // セッション情報取得とセッション確認
        SessionManager session = SessionManager.getInstance();
        // A cancellation found here returns before the id or login is checked.
        if (isCancel()) {
            result = new PersonInfo();
            result.setStatus(2);
            result.setHttpStatusCode(0);
            return result;
        }
        // A null groupId returns the fresh object without setting any status or code; an empty
        // string is not rejected and is sent in the URL.
        if (groupId == null) {
            return result;
        }
        // The up-front object is reused here and only its status is set.
        if (!session.isLogIn()) {
            result.setStatus(4);
            return result;
        }

        // URL作成
        String url = String.format("%s/edit/facegroup_id=%s",
                        getConst().END_POINT_PERSON_TAG_GROUP, groupId);
        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // プロセス処理
        try {
            // URLクラス作成
            URL urlObject = new URL(url);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(urlObject);
            // キャンセル確認
            if (isCancel()) {
                // The locals are set as well because the finally block always copies status and
                // httpStatusCode into result. Leaving them at 0 and -1 would overwrite the cancel
                // values on the way out.
                result = new PersonInfo();
                // キャンセル
                status = 2;
                result.setStatus(status);
                // ステータスコード
                httpStatusCode = 0;
                result.setHttpStatusCode(httpStatusCode);
                return result;
            }
            try {
                // プロセス登録
                manager.registProcess(process);

                // Method code 3 is sent with the WSSE and User-Agent headers only; no body is
                // attached for a delete.
                process.setHttpMethod(3);

                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                process.setRequestHeader("User-Agent", userAgent);

                // プロセス処理
                process.doProcess();
            } finally {
                // The process leaves the manager here even if doProcess throws.
                manager.unregistProcess(process);
            }
            
            // ステータスコード
            httpStatusCode = process.getHttpStatus();

            // A 200 is success with no body parsing, so the result carries only status 1 and code
            // 200.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                status = 1;
            } else if (process.isNetworkError()) {
                // The network error is recorded in the locals and written onto the up-front object
                // by the finally block.
                httpStatusCode = 0;
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The error branch replaces the up-front object, and the finally block then writes
                // status 3 and the server's code onto the replacement.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
            }
        } catch (Throwable t) {
            // An exception leaves whichever object result held at that point, and the finally
            // block marks it 3 and -1.
            status = 3;
            httpStatusCode = -1;
        } finally {
            // Runs on every exit from the try, including the cancel return, which is why that
            // return sets the locals too.
            result.setStatus(status);
            result.setHttpStatusCode(httpStatusCode);
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Feeds are expired after any delete attempt that got past the early checks.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物情報削除処理.
     * @param personId 人物ID
     * @return 人物削除処理の実行結果を返す
     */
    PersonInfo deletePerson(String personId) {
        // Uses the same flow as deleteGroup, against END_POINT_PERSON_TAG with face_id in the
        // path.
        PersonInfo result = new PersonInfo();
        int httpStatusCode = -1;
        int status = 0;

        // セッション情報取得とセッション確認
        SessionManager session = SessionManager.getInstance();
        // Cancellation is tested before the null id, so a cancelled call with a null id still
        // reports status 2.
        if (isCancel()) {
            result = new PersonInfo();
            result.setStatus(2);
            result.setHttpStatusCode(0);
            return result;
        }
        // A null personId returns an object with nothing set and sends no request.
        if (personId == null) {
            return result;
        }
        // Status 4 is set on the up-front object without a status code.
        if (!session.isLogIn()) {
            result.setStatus(4);
            return result;
        }

        // URL作成
        String url = String.format("%s/edit/face_id=%s",
                        getConst().END_POINT_PERSON_TAG, personId);
        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // プロセス処理
        try {
            // URLクラス作成
            URL urlObject = new URL(url);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(urlObject);
            // キャンセル確認
            if (isCancel()) {
                // The locals mirror the cancel values so that the unconditional finally below
                // writes 2 and 0, not 0 and -1.
                result = new PersonInfo();
                // キャンセル
                status = 2;
                result.setStatus(status);
                // ステータスコード
                httpStatusCode = 0;
                result.setHttpStatusCode(httpStatusCode);
                return result;
            }
            try {
                // プロセス登録
                manager.registProcess(process);

                // Same delete method code as deleteGroup, with no request body.
                process.setHttpMethod(3);

                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                process.setRequestHeader("User-Agent", userAgent);

                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }
            
            // ステータスコード
            httpStatusCode = process.getHttpStatus();

            // A 200 means the person was deleted; the reply body is not read.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                status = 1;
            } else if (process.isNetworkError()) {
                httpStatusCode = 0;
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The replacement object receives its status and code from the finally block, not
                // here.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
            }
        } catch (Throwable t) {
            status = 3;
            httpStatusCode = -1;
        } finally {
            // Every exit from the try passes here, so the final status and code always come from
            // the locals.
            result.setStatus(status);
            result.setHttpStatusCode(httpStatusCode);
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Runs after successful, failed and errored deletes alike.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物グループ情報取得処理.
     * @param groupId 人物グループID
     * @return 人物グループ情報取得処理の実行結果を返す
     */
    PersonInfo getGroup(String groupId) {
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        // Starts non-null, so the finally block below cannot use null to detect an unset result;
        // it uses a status of 0 instead.
        PersonInfo result = new PersonInfo();           // 人物グループ情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // キャンセルされている場合はここで終了する
        if (isCancel()) {
            // An early cancellation replaces the starting object with a new one holding status 2
            // and code 0.
            result = new PersonInfo();
            result.setStatus(2);  // キャンセル
            result.setHttpStatusCode(0);
            return result;
        }

        // 人物グループIDの確認
        if (groupId == null) {
            // A null groupId returns the starting object untouched, with no status or code set.
            return result;
        }

        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // Status 4 is written onto the starting object.
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/edit/facegroup_id=%s",
                        getConst().END_POINT_PERSON_TAG_GROUP, groupId);

        // Reads one group from the same edit URL that deleteGroup uses, but with method code 0.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // Status stays 0 on this path, so the finally block skips its writes and this
                // result keeps its cancel values.
                result = new PersonInfo();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // Uses method code 0 and sends only headers, without a body.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(0);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                process.setRequestHeader("User-Agent", userAgent);
 
                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // A 200 is the only reply that is parsed into group data.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                // ステータス
                status = 1;
                // Parse code 20483 reads the group. Because the helper's return value replaces the
                // starting object, a successful result carries no fields left over from it.
                result = Util.handlePersonInfoParseProcess(
                                20483, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // A 200 reply whose body cannot be parsed ends as status 3 and code 0.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // The error fields go on a new object, and its status and code are set directly.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Needed when the parse helper returns null. getStatus then throws, the catch records
            // 3 and -1, and this provides an object to hold them.
            if (result == null) {
                result = new PersonInfo();
            }
            // Status 0 here only follows the in-try cancel return. For a network error, the
            // starting object receives status 2 and code 0.
            if (status != 0) {
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // The group read is followed by the same cache expiry as the write requests.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        return result;
    }

    /**
     * 人物情報取得処理.
     * @param personId 人物ID
     * @return 人物情報取得処理の実行結果を返す
     */
    PersonInfo getPerson(String personId) {
        int httpStatusCode = -1;                        // ステータスコード
        int status = 0;                                 // 処理結果
        // Like getGroup, this starts non-null and relies on a status of 0 in the finally block to
        // leave an already complete result alone.
        PersonInfo result = new PersonInfo();           // 人物情報
        
        // セッション情報取得
        SessionManager session = SessionManager.getInstance();
        
        // キャンセルされている場合はここで終了する
        if (isCancel()) {
            // Cancellation is reported before the id or login is checked.
            result = new PersonInfo();
            result.setStatus(2);  // キャンセル
            result.setHttpStatusCode(0);
            return result;
        }

        // 人物IDの確認
        if (personId == null) {
            // A null personId returns the starting object with nothing set, and no request is
            // made.
            return result;
        }

        // セッションが無効の場合はここで終了。
        if (!session.isLogIn()) {
            // Status 4 goes on the starting object, with no status code.
            result.setStatus(4);
            return result;
        }

        // プロセス管理クラス取得
        ProcessManager manager = getService().getProcessManager();

        // URL作成
        String urlHead = String.format("%s/edit/face_id=%s",
                        getConst().END_POINT_PERSON_TAG, personId);

        // Targets the same person edit URL as editPerson and deletePerson, but reads with method
        // code 0.
        try {
            // URLクラス作成
            URL url = new URL(urlHead);
            // プロセスクラス作成
            HttpProcess process = new HttpProcess(url);
            // キャンセル確認
            if (isCancel()) {
                // The finally block sees status 0 on this return and keeps these cancel values.
                result = new PersonInfo();
                // キャンセル
                result.setStatus(2);
                // ステータスコード
                result.setHttpStatusCode(0);
                return result;
            }
            // プロセス登録
            try {
                // Headers are set while the process is registered, and no body is sent for this
                // read.
                manager.registProcess(process);
                // HTTPメソッド指定
                process.setHttpMethod(0);
                // WSSE設定
                String wsse = String.format(
                                "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", "
                                + "UsernameType=\"%s\"",
                                session.getUserId(), session.getPassword(),
                                session.getClientCode(), session.getIdType());
                process.setRequestHeader("X-WSSE", wsse);
                // User-Agent設定
                String userAgent = getConst().DEFAULT_USER_AGENT1;
                process.setRequestHeader("User-Agent", userAgent);
 
                // プロセス処理
                process.doProcess();
            } finally {
                manager.unregistProcess(process);
            }

            httpStatusCode = process.getHttpStatus();   // ステータスコード

            // Success requires 200; the reply body is parsed only in that case.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                // ステータス
                status = 1;
                // Parse code 20485 turns the reply into the returned PersonInfo.
                result = Util.handlePersonInfoParseProcess(
                                20485, process);
                // ステータス
                if (result.getStatus() == 5) {
                    // 解析失敗
                    status = 3;
                    // Status 3 with code 0 marks a 200 reply whose body failed to parse.
                    httpStatusCode = 0;
                }
                result.setStatus(status);
                // ステータスコード
                result.setHttpStatusCode(httpStatusCode);
            } else if (process.isNetworkError()) {
                // ステータスコード
                httpStatusCode = 0;
                // 異常
                status = 2;
            } else {
                // 異常
                status = 3;
                // レスポンスが異常な場合
                Result errorResult = Util.handleBadRequestProcess(process);
                // Only the error code and message from handleBadRequestProcess are kept, with
                // status 3 and the server's code.
                result = new PersonInfo();
                // エラーコード
                result.setErrorCode(errorResult.getErrorCode());
                // エラーメッセージ
                result.setErrorMessage(errorResult.getErrorMessage());
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        } catch (Throwable e) {
            // ステータスコード
            httpStatusCode = -1;
            // 異常
            status = 3;
        } finally {
            // Covers a parse helper that returned null, leaving result null after the catch.
            if (result == null) {
                result = new PersonInfo();
            }
            // Writes status and code whenever a branch or the catch set a status. For example, a
            // network error gives the starting object status 2 and code 0, and an exception gives
            // status 3 and code -1.
            if (status != 0) {
                result.setStatus(status);
                result.setHttpStatusCode(httpStatusCode);
            }
        }

        // cacheの取得
        CacheManager cache = getService().getCache();
        // Even a read expires all cached feeds when the cache exists, is enabled and
        // isNetworkState reports true.
        if (cache != null && cache.isCacheManagerEnabled() &&
                        isNetworkState()) {
            cache.setAllFeedsExpired();
        }

        // Returns a non-null PersonInfo on every path that reaches this line.
        return result;
    }
}
