/*
 * Runs one address-book job against the server address endpoint, chosen by the type passed to the
 * constructor: create, switch, rename, delete or read books, or run a full contact sync. doProcess
 * hands off to one private method. Each of those follows the same pattern: preCheck, then a
 * registered HttpHandler carrying an X-WSSE header, then isOk on the HTTP status, then a finally
 * block that stamps the status and HTTP code onto the returned Result. A sync first checks the
 * book name, or copies a source book into the device with shiftAddress, then walks a SyncProcInfo
 * list through syncAddress. After each step errorHandle sets the shared mRes, mLoop and
 * mRetryCount fields, which decide retry, stop or continue. Cancellation and the request in flight
 * are shared with other threads through synchronized members.
 */
package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.BackupProcess;
import jp.co.ralsanor.mypocket.backup.service.BackupProcessListener;
import jp.co.ralsanor.mypocket.backup.service.CommonProcess;
import jp.co.ralsanor.mypocket.backup.service.HttpHandler;
import jp.co.ralsanor.mypocket.backup.service.data.Address;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookResult;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.backup.service.data.AddressListResult;
import jp.co.ralsanor.mypocket.backup.service.data.SyncProcInfo;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

import org.apache.http.conn.ClientConnectionManager;

/**
 * 連絡先バックアッププロセス.
 *
 */
public class AddressBackupProcess extends CommonProcess {
    
    /**
     * Log tag used by every DebugUtil.LOG call in this class.
     */
    private static final String TAG = "AddressProcess";
    
    /** 引数: 連絡先ID. */
    public static final String PARAM_ADDR_ID = "addr_id";
    
    /** プロセス: 同期. */
    public static final int PROC_SYNC = 32769;
    /** プロセス: 連絡先帳名作成. */
    public static final int PROC_CREATE_ADDR_BOOK = 32770;
    /** プロセス: 連絡先帳切替. */
    public static final int PROC_CHANGE_ADDR_BOOK = 32771;
    /** プロセス: 連絡先帳名取得. */
    public static final int PROC_GET_ADDR_BOOK_NAME = 32772;
    /** プロセス: 連絡先帳一覧取得. */
    public static final int PROC_GET_ADDR_BOOK_LIST = 32773;
    /** プロセス: 連絡先帳変更. */
    public static final int PROC_SET_ADDR_BOOK_NAME = 32774;
    /** プロセス: 連絡先帳削除. */
    public static final int PROC_DELETE_ADDR_BOOK = 32775;

    // for status
    private static final int CHECK_OK = 0;
    /**
     * Values of mRes written by errorHandle. CHECK_OK lets the caller mark the item done and move
     * on, CHECK_ERROR ends the current loop, and CHECK_RETRY comes paired with mLoop = true to
     * send the same request again.
     */
    private static final int CHECK_ERROR = 1;
    private static final int CHECK_RETRY = 2;
    
    // for sync
    private static final int RETRY_COUNT = 3;
    /**
     * Together with RETRY_COUNT this bounds network retries in errorHandle. Each retry sleeps 3000
     * ms on the calling thread, and the fourth network failure is reported as an abort. One
     * request can therefore run at most four times and spend about 9 seconds waiting.
     */
    private static final long RETRY_WAIT_TIME = 3000;
    
    /**
     * Selects the branch in doProcess. Any value other than the PROC_ constants makes doProcess
     * return PROC_ERROR without touching mState.
     */
    private int mType = 0;                      // 処理種別
    /**
     * Caller arguments. doProcess reads the keys param_proc_type, addr_or_file_name and
     * PARAM_ADDR_ID from this map, so a missing key reaches the called method as null.
     */
    private Map<String, String> mArgsMap = null;
    /**
     * The request in flight. registHttpProcess sets it and unregistHttpProcess clears it under the
     * instance lock, so cancelHttpProcess on another thread can abort it.
     */
    private HttpHandler mProcess = null;        // HTTP処理
    /**
     * Set only by cancelProcess and read through the synchronized isCanceled. It is never reset,
     * so every later checkCansel on this instance reports cancellation.
     */
    private boolean mCanceled = false;          // キャンセルフラグ
    
    // 同期処理用
    private int mSyncType = 8193;
    /**
     * SyncProcInfo list built once by AddressManager and kept across sync calls. Entries marked
     * finished are skipped, so a later sync on the same instance resumes where the last one
     * stopped.
     */
    private List<SyncProcInfo> mSyncProcInfoList = null;
    /**
     * Set by cancel(..., true). It makes checkCansel return status 11 instead of 7 for sync jobs,
     * and errorHandle sends no cancel notice for 11.
     */
    private boolean mForceCancel = false;
    /**
     * Progress counter shared by shiftAddress and the sync loop. It is reset to 0 only after a
     * completed shift, so the sync phase then counts from zero against its own total.
     */
    private int mProcCount = 0;
    /**
     * Contact list of the download book, cached so that a repeated shiftAddress skips the list
     * request and continues with the entries not yet marked finished.
     */
    private AddressListResult mAddrList = null;
    /**
     * Verdict of the last errorHandle call, also set directly on the cancel, logout and DB paths.
     * sync and shiftAddress test it after each inner loop to decide whether to stop.
     */
    private int mRes = CHECK_ERROR;
    /**
     * Retries used for the current request. It is reset to 0 before each contact and each list or
     * name fetch, so every item gets its own three retries.
     */
    private int mRetryCount = 0;
    /**
     * Drives the inner repeat loops. Each pass clears it first, and only the retry branch of
     * errorHandle sets it back to true.
     */
    private boolean mLoop = true;
    /**
     * Set by errorHandle when a network failure happens while checkNetwork reports no connection.
     * sync then ends with PROC_CONTINUE instead of PROC_COMPLETE. It is reset at the start of each
     * sync.
     */
    private boolean mNetworkOffline = false;
    private boolean mSyncCanceled = false;
    
    /**
     * Device contact data from createContactsDataInfo. It is loaded once per instance, only when
     * there is work and mAddressMap is non-empty. An empty result is stored as null, and it is
     * passed to AddressManager.getAddress together with mAddressMap.
     */
    private Map<String, Map<String, List<Map<String, String>>>> mColumnsMapList = null;
    /**
     * Device contacts keyed by string, loaded once when the sync list is non-empty. An empty
     * result is kept as null rather than as an empty map.
     */
    private Map<String, AddressDetail> mAddressMap = null;
    
    /**
     * Book ID used in the sync, delete and upload URLs. The first method that needs it fills it
     * from AddressManager.getAddressId, and it is then kept for the life of the instance. After a
     * completed shift it is written back with setAddressId.
     */
    private String mAddressBookId = null; // 同期中に使用する連絡先帳ID

    /**
     * Header value built once by createWSSE and reused for every request of this instance.
     */
    private String mWsse = null;
    
    /**
     * Post URL for added contacts. It is built on the first add from the mAddressBookId of that
     * moment and reused for all later adds.
     */
    private String mAddressPostUrl = null;
    private URL mAddressPostUrlObj = null;

    /**
     * Optional handler. When set, the link-info write after each synced contact is posted through
     * it to an AsyncTask, and errorHandle sends count messages in a fresh map.
     */
    private Handler mHandler = null;
    
    /**
     * Connection manager taken from the first updateAddress request and handed to later ones, so
     * contact uploads share it.
     */
    private ClientConnectionManager mConman = null;
    
    /**
     * コンストラクタ.
     *
     * @param service サービス
     * @param type 処理種別
     * @param argsMap 引数MAP
     * @param listener Listener
     */
    public AddressBackupProcess(
            MyPocketService service, int type, Map<String, String> argsMap, BackupProcessListener listener) {
        super(service, listener);
        mType = type;
        mArgsMap = argsMap;
    }
    
    /**
     * ハンドラ設定.
     *
     * @param handler Handler
     */
    public void setHandler(Handler handler){
        // Read for each contact in syncAddress and in errorHandle, so it takes effect for the rest
        // of a running sync. A null handler keeps link-info writes on the calling thread.
        mHandler = handler;
    }
    
    /**
     * Hands off to one private method chosen by mType and stores its Result in mResult. Each
     * branch first sets PROC_EXECUTING. The called method may move mState to PROC_ERROR,
     * PROC_CANCELED or PROC_CONTINUE, and only a state still at PROC_EXECUTING afterwards becomes
     * PROC_COMPLETE, so those other outcomes reach the return value.
     */
    @Override
    public BackupProcess.State doProcess() {
        
        if (mType == PROC_SYNC) {
            // The sync type is read only while the state is still PROC_PREEXECUTE; later calls
            // keep the value chosen then. Integer.parseInt throws NumberFormatException if the
            // argument is missing or not numeric.
            if (mState == PROC_PREEXECUTE) {
                int type = Integer.parseInt(mArgsMap.get("param_proc_type"));
                // Only 8194, 8195 and 8196 are accepted. Anything else, such as the field's
                // default 8193, is coerced to 8195.
                if(type != 8195
                        && type != 8196
                        && type != 8194) {
                    type = 8195;
                }
                mSyncType = type;
            }
            mState = BackupProcess.State.PROC_EXECUTING;
            // sync can return early from many places and sets mState itself; the precedence it
            // uses is described at its end.
            mResult = sync();
        } else if (mType == PROC_CREATE_ADDR_BOOK) {
            String addrName = mArgsMap.get("addr_or_file_name");
            mState = PROC_EXECUTING;
            // true makes createAddressBook store the new book's ID with setAddressId(..., true).
            mResult = createAddressBook(addrName, true);
        } else if (mType == PROC_CHANGE_ADDR_BOOK) {
            String addrId = mArgsMap.get(PARAM_ADDR_ID);
            String addrName = mArgsMap.get("addr_or_file_name");
            mState = PROC_EXECUTING;
            // The switch case also creates a book, but passes create=false to setAddressId. Only
            // when that succeeds with status 1 does the given addrId become the download book that
            // shiftAddress later reads from.
            mResult = createAddressBook(addrName, false);
            // ダウンロード用連絡先帳をセット
            if (mResult.getStatus() == 1) {
                AddressManager.getInstance().setDownloadAddreddId(mContext, addrId);
            }
        } else if (mType == PROC_GET_ADDR_BOOK_NAME) {
            // The current book ID comes from AddressManager, not from the arguments.
            String addrId = AddressManager.getInstance().getAddressId(mContext);
            mState = PROC_EXECUTING;
            mResult = getAddressBookName(addrId);
        } else if (mType == PROC_GET_ADDR_BOOK_LIST) {
            mState = PROC_EXECUTING;
            mResult = getAddressBookList();
        } else if (mType == PROC_SET_ADDR_BOOK_NAME) {
            String addrId = mArgsMap.get(PARAM_ADDR_ID);
            String addrName = mArgsMap.get("addr_or_file_name");
            mState = PROC_EXECUTING;
            mResult = setAddressBookName(addrId, addrName);
        } else if (mType == PROC_DELETE_ADDR_BOOK) {
            String addrId = mArgsMap.get(PARAM_ADDR_ID);
            mState = PROC_EXECUTING;
            mResult = deleteAddressBookName(addrId);
        } else {
            // Unknown type: returns at once, so mResult is not assigned and mState keeps its
            // previous value.
            return PROC_ERROR;
        }

        if (mState == PROC_EXECUTING) {
            mState = PROC_COMPLETE;
        }
        return mState;
    }

    /**
     * With onlyHttp, only the request in flight is aborted and mCanceled stays false, so the job
     * itself keeps running. Without it, mCanceled is set before the abort, so the next checkCansel
     * stops the job. force only changes which status checkCansel reports for sync jobs.
     */
    @Override
    public void cancel(boolean onlyHttp, boolean force) {
        // HTTP処理のみの指定でない場合は処理自体をキャンセル
        if (!onlyHttp) cancelProcess();
        // HTTP処理をキャンセル
        cancelHttpProcess();
        if (force) {
            mForceCancel = true;
        }
    }

    /**
     * Synchronized with cancelProcess so a cancel set on another thread is seen by the worker
     * thread.
     */
    @Override
    public synchronized boolean isCanceled() {
        return mCanceled;
    }
    
    /*
     * 連絡先操作
     */
    
    /**
     * 連絡先帳名作成.
     * @param addrName 連絡先帳名
     * @param create true:作成、false:切替
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result createAddressBook(String addrName, boolean create) {
        // Sends a group XML built from addrName to the group post endpoint. On success it parses
        // the reply, and an AddressBookResult supplies the new book ID to save. state and
        // resultStatus start at -1 and 0, which is what the finally block writes if an exception
        // escapes before either is set.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            // URL built by String.format from the address endpoint constant of the context.
            String contentUrl = String.format("%s/group/post", mContext.getConst().END_POINT_ADDRESS);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                // Registered before the cancel check, so from this point a cancel can abort the
                // request through cancelHttpProcess.
                registHttpProcess(process);
                
                // Returning inside try still runs finally. finally writes back the status and HTTP
                // code just read from this same result, so the cancel Result goes out unchanged.
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                // Method code 1 with an atom+xml body; setAddressBookName sends the same body with
                // code 2.
                process.setHttpMethod(1);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                String xml = AtomAddressSerializer.getInstance().createGroupXml(addrName);
                process.setRequestBody(xml.getBytes());
                process.setContentType("application/x.atom+xml");
                
                process.doProcess();
                // Unregistered right after the request so a later cancel cannot reach a finished
                // handler.
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                DebugUtil.LOG.d(TAG, "createAddressBook: state=%d network=%s",
                        state, String.valueOf(process.isNetworkError()));
                
                // isOk accepts only 200 and 201. Any other outcome splits below: a network error
                // gives status 2 with the HTTP code forced to 0, and a server reply gives status 3
                // carrying the parsed error code and message.
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    // A cancel that arrives while the request ran discards the successful reply
                    // and returns the cancel result instead.
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = AtomAddressBuilder.TYPE_ATOM3403;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    // Parse status 10 becomes status 3 with HTTP code 0.
                    if (result.getStatus() == 10) {
                        DebugUtil.LOG.d(TAG, "createAddressBook: STATUS_PARSER_ERROR");
                        resultStatus = 3;
                        state = 0;
                    }else if (result instanceof AddressBookResult) {
                        AddressBookResult abResult = (AddressBookResult) result;
                        // Only an AddressBookResult carries the new ID. Any other parse result
                        // leaves the stored ID unchanged, although the status is still 1.
                        AddressManager.getInstance().setAddressId(mContext, abResult.getAddressBook().getId(), create);
                    }
                    mState = PROC_COMPLETE;
                    DebugUtil.LOG.d(TAG, "createAddressBook: mState = PROC_COMPLETE");
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                    DebugUtil.LOG.d(TAG, "createAddressBook: mState = PROC_ERROR");
                }else {
                    resultStatus = 3;
                    // The error code and message are copied into a fresh Result, so the caller
                    // gets only these two fields plus the status and code set in finally.
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                    DebugUtil.LOG.d(TAG, "createAddressBook: mState = PROC_ERROR");
                }
            } catch (Throwable tr) {
                // This method catches any Throwable, while most of the other request methods catch
                // only MalformedURLException. Any failure here therefore ends as status 0 with
                // HTTP code -1 and PROC_ERROR.
                DebugUtil.printStackTrace(tr);
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
                DebugUtil.LOG.d(TAG, "createAddressBook: mState = PROC_ERROR");
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                // finally always stamps the locally tracked status and code onto whatever Result
                // is returned, overriding what a parser set. For example, a parsed
                // AddressBookResult leaves with status 1 and the server's 200 or 201.
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    /**
     * 連絡先帳名設定.
     *
     * @param addrId 連絡先帳ID
     * @param addrName 連絡先帳名
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result setAddressBookName(String addrId, String addrName) {
        // Sends the group XML for addrName to the group edit URL of addrId with method code 2,
        // then parses the reply. The flow mirrors createAddressBook, except that no stored ID
        // changes and only MalformedURLException is caught.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/group/edit/syncgroup_id=%s", mContext.getConst().END_POINT_ADDRESS, addrId);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(2);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                String xml = AtomAddressSerializer.getInstance().createGroupXml(addrName);
                process.setRequestBody(xml.getBytes());
                process.setContentType("application/x.atom+xml");
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = AtomAddressBuilder.TYPE_ATOM3405;
                    // A successful parse result goes back to doProcess as is; nothing is stored
                    // locally.
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                    mState = PROC_COMPLETE;
                    DebugUtil.LOG.d(TAG, "setAddressBookName: mState = PROC_COMPLETE");
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                    DebugUtil.LOG.d(TAG, "setAddressBookName: mState = PROC_ERROR");
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                    DebugUtil.LOG.d(TAG, "setAddressBookName: mState = PROC_ERROR");
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
                DebugUtil.LOG.d(TAG, "createAddressBook: mState = PROC_ERROR");
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    /**
     * 連絡先帳削除.
     *
     * @param addrId 連絡先帳ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result deleteAddressBookName(String addrId) {
        
        // Sends method code 3 with no body to the group edit URL of addrId. Success is decided on
        // the HTTP status alone: there is no reply parsing and no second cancel check.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/group/edit/syncgroup_id=%s", mContext.getConst().END_POINT_ADDRESS, addrId);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(3);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    mState = PROC_COMPLETE;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    
    /**
     * 連絡先帳一覧取得.
     *
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result getAddressBookList() {
        
        // Requests the group feed with method code 0 and parses it with TYPE_ATOM3402. The parsed
        // object becomes the Result handed back to doProcess, with the status and code stamped by
        // finally.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/group/feed", mContext.getConst().END_POINT_ADDRESS);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(0);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = AtomAddressBuilder.TYPE_ATOM3402;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                    mState = PROC_COMPLETE;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    /**
     * 連絡先取得.
     *
     * @param addrId 連絡先帳ID
     * @param id 連絡先ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result getAddress(String addrId, String id) {
        // Fetches one contact of book addrId with method code 0. A parsed AddressDetail may carry
        // a sync:extension string, which is parsed a second time with the detail passed in, so
        // shiftAddress receives one detail holding both parts.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/address/edit/syncgroup_id=%s/address_id=%s", mContext.getConst().END_POINT_ADDRESS, addrId, id);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(0);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = 13328;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }else {
                        if (result instanceof AddressDetail) {
                            AddressDetail addr = (AddressDetail) result;
                            String extensionStr = addr.getAddressBasicParam("sync:extension");
                            if (extensionStr != null) {
                                // The extension parse returns a Result that replaces result; a
                                // parse status 10 here also becomes status 3 with HTTP code 0.
                                result = CommonUtils.handleResultParseProcess(extensionStr.getBytes(), AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT, result);
                                if (result.getStatus() == 10) {
                                    resultStatus = 3;
                                    state = 0;
                                }
                            }
                        }
                    }
                    mState = PROC_COMPLETE;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    /**
     * 連絡先リスト取得.
     *
     * @param id 連絡先帳ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result getAddressList(String id) {
        // Fetches the contact feed of book id. shiftAddress calls it with the download book ID and
        // reads its contacts only when the parsed result is an AddressListResult.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/address/feed/syncgroup_id=%s", mContext.getConst().END_POINT_ADDRESS, id);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(0);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = AtomAddressBuilder.TYPE_ATOM3408;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                    mState = PROC_COMPLETE;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    /**
     * 連絡先帳名取得.
     *
     * @param id 連絡先帳ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result getAddressBookName(String id) {
        
        // Reads the group edit URL of book id with method code 0 and parses it with TYPE_ATOM3404.
        // sync uses only the status of this result, as a check that the current book is reachable
        // before syncing.
        SessionManager session = SessionManager.getInstance();
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = String.format("%s/group/edit/syncgroup_id=%s", mContext.getConst().END_POINT_ADDRESS, id);
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(0);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                
                if (isOk(state)) {
                    resultStatus = 1;
                    
                    // check cansel
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    
                    int type = AtomAddressBuilder.TYPE_ATOM3404;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                    mState = PROC_COMPLETE;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        return result;
    }
    
    
    /*
     * 連絡先同期
     */
    /**
     * 連絡先同期.
     *
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result sync() {
        
        // Syncs device contacts to the server book in phases: prepare (a name check or a shift),
        // build the SyncProcInfo list, load device data, then process each entry with syncAddress.
        // Progress is kept in mSyncProcInfoList, mAddrList and the finished flags, so calling sync
        // again on the same instance after PROC_CONTINUE skips entries already done.
        AddressManager mng = AddressManager.getInstance();
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        Map<String, String> messageMap = new HashMap<String, String>();
        
        // Reset on each run, so only an offline failure in this run produces PROC_CONTINUE.
        mNetworkOffline = false;
        
        // Called before any cancel or logout check, so it runs even when the job is cancelled
        // straight away.
        CommonUtils.setSyncProcess(mContext, BackupType.ADDRESSBOOK);
        
        if (mAddressBookId == null) {
            mAddressBookId = mng.getAddressId(mContext);
        }
        
        // Cancel is checked before logout. Status 11 (forced cancel) returns without a notice;
        // status 7 sends the cancel notice.
        result = checkCansel();
        if (result != null) {
            if (result.getStatus() == 7) notifyCancelDetail(messageMap);
            return result;
        }
        
        result = checkLogout();
        if (result != null) {
            notifyLogoutDetail(messageMap);
            return result;
        }
        
        // When isShiftAddressBook returns true, only the current book's name is fetched, as a
        // reachability check. Otherwise shiftAddress first copies the download book's contacts
        // into the device.
        if (mng.isShiftAddressBook(mContext)) {
            if (mSyncType != 8196) {
                // Progress broadcasts are skipped throughout the sync when the sync type is 8196.
                CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 0, 100);
            }
            // 連絡先帳名取得
            mLoop = true;
            mRetryCount = 0;
            // Retry loop. When the network is up, errorHandle with forceStop true turns a network
            // error into mLoop = true and CHECK_RETRY after its 3000 ms sleep, so the body runs
            // again. Any other non-OK status ends the run.
            while (mLoop) {
                mLoop = false;
                // When checkNetwork fails, no request is sent. A status 2 Result is built instead,
                // so errorHandle records the offline case.
                if (!mListener.checkNetwork()) {
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setStatus(2);
                } else {
                    result = getAddressBookName(mng.getAddressId(mContext));
                }
                errorHandle(messageMap, result, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_OTHER, "", true, false);
                if (mRes == CHECK_RETRY) continue;
            }
            // A failed prepare step picks the final state in this order: cancelled, then offline
            // (PROC_CONTINUE), else PROC_COMPLETE. A server error thus ends as complete, with its
            // error status carried in the result.
            if (mRes != CHECK_OK) {
                if (isCanceled()) {
                    mState = PROC_CANCELED;
                }else if (mNetworkOffline) {
                    mState = PROC_CONTINUE;
                }else{
                    mState = PROC_COMPLETE;
                }
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                return result;
            }
        }else {
            // 連絡先帳切替
            result = shiftAddress();
            if (mRes != CHECK_OK) {
                if (isCanceled()) {
                    mState = PROC_CANCELED;
                }else if (mNetworkOffline) {
                    mState = PROC_CONTINUE;
                }else{
                    mState = PROC_COMPLETE;
                }
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                return result;
            }
            
            // Only after a completed shift are the link records cleared and mAddressBookId saved
            // with setAddressId(..., true). mProcCount is also reset here, so the sync phase
            // counts from zero.
            mng.deleteAllLinkInfo(mContext);
            mng.setAddressId(mContext, mAddressBookId, true);
            mProcCount = 0;
        }
        
        
        result = checkCansel();
        if (result != null) {
            if (result.getStatus() == 7) notifyCancelDetail(messageMap);
            return result;
        }
        
        result = checkLogout();
        if (result != null) {
            notifyLogoutDetail(messageMap);
            return result;
        }
        
        List<SyncProcInfo> list = mSyncProcInfoList;
        
        // Built only on the first run, with data-version comparison turned off for sync type 8196.
        // The anonymous listener lets AddressManager report progress and poll for cancellation:
        // onProgress returns true once the job is cancelled and broadcasts only while it is not.
        if (list == null) {
            boolean compareDataVer = mSyncType != 8196;
            list = mng.createSyncProcInfoList(
                    mContext, true, compareDataVer, new AddressManager.AddressListener() {
                
                @Override
                public boolean onProgress(Context context, int phase, int cnt, int max) {
                    boolean isCanceled = isCanceled();
                    if (!isCanceled) {
                        CommonUtils.sendSyncProgressBroadcast(context, phase, cnt, max);
                    }
                    return isCanceled;
                }
                
                @Override
                public boolean isCancel() {
                    return isCanceled();
                }
            });
            mSyncProcInfoList = list;
        }

        // A null list means a device DB failure. The error is notified and status 6 returned
        // without changing mState, so doProcess moves the job to PROC_COMPLETE.
        if (list == null) {
            result = createDBError(
                    CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_OTHER, mContext.getString(R.string.addressbook_R24));
            return result;
        }else{
            result = checkCansel();
            if (result != null) {
                if (result.getStatus() == 7) notifyCancelDetail(messageMap);
                return result;
            }
        }
        
        result = checkLogout();
        if (result != null) {
            notifyLogoutDetail(messageMap);
            return result;
        }
        
        Iterator<SyncProcInfo> itr = list.iterator();
        
        // total counts every entry, finished or not, so on a resumed run progress continues from
        // mProcCount against the full size.
        int total = list.size();
        
        // Device contacts are loaded only when there is work, and only once per instance. A DB
        // failure returns status 6. An empty map is stored as null, which also skips loading the
        // column data below.
        if (total > 0 && mAddressMap == null) {
            mAddressMap = mng.createContactsInfo(mContext);
            if (mAddressMap == null) {
                result = createDBError(
                        CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_OTHER, mContext.getString(R.string.addressbook_R24));
                return result;
            }else if (mAddressMap.isEmpty()) {
                mAddressMap = null;
            }
        }
        
        if (total > 0 && mAddressMap != null && mColumnsMapList == null) {
            mColumnsMapList = mng.createContactsDataInfo(mContext);
            if (mColumnsMapList == null) {
                result = createDBError(
                        CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_OTHER, mContext.getString(R.string.addressbook_R24));
                return result;
            }else if (mColumnsMapList.isEmpty()) {
                mColumnsMapList = null;
            }
        }
        
        // The first broadcast shows the count already done: 0 of 12 on a fresh run, for example,
        // or 5 of 12 when resuming after five entries finished.
        if (mSyncType != 8196 && total > 0 && !isCanceled()) {
            CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_ADDRESS_EXECUTE, mProcCount, total);
        }
        
        while (itr.hasNext()) {
            
            SyncProcInfo spInfo = itr.next();
            
            // Entries finished in an earlier run are skipped without being counted again.
            if (spInfo.isFinished()) continue;
            
            mLoop = true;
            mRetryCount = 0;
            
            // Per-entry retry loop. syncAddress ends in errorHandle, which may set mLoop back to
            // true for another attempt on the same entry.
            while (mLoop) {
                
                mLoop = false;
                
                // check cansel
                result = checkCansel();
                // A cancel here breaks out with mRes set to CHECK_ERROR, which also ends the outer
                // loop below. A logout instead returns at once, skipping the final state
                // selection.
                if (result != null) {
                    if (result.getStatus() == 7) notifyCancelDetail(messageMap);
                    mSyncCanceled = true;
                    mRes = CHECK_ERROR;
                    break;
                }
                
                // check logout
                result = checkLogout();
                if (result != null) {
                    notifyLogoutDetail(messageMap);
                    return result;
                }
                
                // 連絡先同期
                result = syncAddress(spInfo, messageMap);
            }
            
            // Any non-OK verdict stops the whole sync and leaves this entry unfinished for a later
            // run. Failures that are tolerated (an unknown 400 code, an unreadable device contact)
            // come back as CHECK_OK, and the loop continues.
            if (mRes != CHECK_OK) {
                break;
            }
            
            // An entry is marked finished only after an OK verdict, which is what lets a rerun
            // skip it.
            spInfo.setFinished(true);
            mProcCount++;
                        
            if (mSyncType != 8196 && !isCanceled()) {
                if (mHandler != null) {
                    final int t = total;
                    if (!isCanceled()) {
                        CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_ADDRESS_EXECUTE, mProcCount, t);
                    }
                }else {
                    CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_ADDRESS_EXECUTE, mProcCount, total);
                }
            }
        }
        
        // The final state is chosen in order: cancelled, then offline, else complete. The returned
        // Result is that of the last processed entry. For example, if the third of five entries
        // fails with HTTP 400 and ATOM0003E, the loop breaks, the state is PROC_COMPLETE, and the
        // caller gets that status 3 result carrying message E09.
        if (isCanceled()) {
            mState = PROC_CANCELED;
        }else if (mNetworkOffline) {
            mState = PROC_CONTINUE;
        }else{
            mState = PROC_COMPLETE;
        }
        if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
        // With an empty list the result is forced to status 1 and HTTP 200, overwriting whatever
        // the prepare step left in it.
        if (total == 0) {
            result.setStatus(1);
            result.setHttpStatusCode(200);
        }
        DebugUtil.LOG.d(TAG, "sync: finish (%d, %d, %s, %s, %d)",result.getStatus(), result.getNetworkStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode());
        return result;
    }
    
    /**
     * DB操作失敗時の終了処理.
     *
     * @param platform 処理対象プラットホーム
     * @param proc 処理種別
     * @param name アドレス名
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result createDBError(int platform, int proc, String name) {
        // Reports a device-side DB failure to the listener with message EM10 and the given proc
        // and name, on the device platform, and returns a new Result with status 6. Callers that
        // must carry on set mRes themselves after calling this.
        Map<String, String> messageMap = new HashMap<String, String>();

        notifyErrDetail(messageMap, CommonConstants.PLATFORM_DEVICE, proc, name, mContext.getString(R.string.addressbook_EM10));

        jp.co.ralsanor.mypocket.tablet.lib.Result result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
        result.setStatus(6);
        return result;
    }
    
    /**
     * 処理エラー処理.
     *
     * @param messageMap MAP
     * @param result SyncResult
     * @param platform 処理対象プラットホーム
     * @param proc 処理種別
     * @param name アドレス名
     * @param forceStop true:強制停止、false:可能なら処理を継続する。
     * @param notifyOk true:正常時に件数を通知する。
     */
    private void errorHandle(Map<String, String> messageMap, jp.co.ralsanor.mypocket.tablet.lib.Result result, int platform, int proc, String name, boolean forceStop, boolean notifyOk) {
        // Turns a Result into a verdict in mRes and sends any user-facing notice. mRes starts as
        // CHECK_ERROR, so a null result or a status not handled below, such as 0, 4 or 6, stops
        // the caller. This method can also rewrite the Result: its network status, its error
        // message and, for an unknown 400 code, its status and HTTP code.
        mRes = CHECK_ERROR;
        if (result != null) {
            int code = result.getStatus();
            if (code == 1) {
                mRes = CHECK_OK;
                // With notifyOk, each success sends a TYPE_COUNT message holding only platform and
                // proc_type. When a handler is set and the job is not cancelled, the message gets
                // a new map. Otherwise the caller's messageMap is cleared and reused, so its
                // contents change at the next notice.
                if (notifyOk) {
                    if (mHandler != null && !isCanceled()) {
                        final Map<String, String> finMessMap = new HashMap<String, String>();
                        setArgsParams(finMessMap, platform, proc);
                        mListener.onNotifyMessage(BackupType.ADDRESSBOOK, BackupProcessListener.MessageType.TYPE_COUNT, finMessMap);
                    } else {
                        messageMap.clear();
                        setArgsParams(messageMap, platform, proc);
                        mListener.onNotifyMessage(BackupType.ADDRESSBOOK, BackupProcessListener.MessageType.TYPE_COUNT, messageMap);
                    }
                }
            } else if (code == 2) {
                // Status 2 is decided by a fresh network check. If the network is up, the failure
                // is treated as transient and retried. If it is down, the run is flagged offline
                // with no retry.
                if (mListener.checkNetwork()) {
                    result.setNetworkStatus(1);
                    // リトライ処理
                    if (mRetryCount < RETRY_COUNT) {
                        // Worked count: mRetryCount goes 0, 1, 2, 3 across three retries, each
                        // after a 3000 ms sleep. On the fourth failure 3 < 3 is false, so the
                        // abort notice EM02 is sent. An interrupt during the sleep is swallowed
                        // and the retry still happens.
                        try { Thread.sleep(RETRY_WAIT_TIME); }
                        catch (InterruptedException e) { }
                        mRetryCount++;
                        mLoop = true;
                        mRes = CHECK_RETRY;
                    }else {
                        //中止通知
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_DEVICE, proc, name, mContext.getString(R.string.addressbook_EM02));
                        mRes = CHECK_ERROR;
                    }
                }else{
                    result.setNetworkStatus(2);
                    mNetworkOffline = true;
                    mRes = CHECK_ERROR;
                }

            }else if (code == 3) {
                // Only HTTP 400 replies are matched against server error codes. Each known code
                // sends its own detail message, and all but ATOM0176E also set a specific error
                // message. AB0030E additionally changes the status to 8.
                if (result.getHttpStatusCode() == 400) {
                    if ("ATOM0003E".equals(result.getErrorCode())) {
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM04));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E09));
                        mRes = CHECK_ERROR;
                    }else if ("ATOM0030E".equals(result.getErrorCode())) {
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM07));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E08));
                        mRes = CHECK_ERROR;
                    }else if ("ATOM0052E".equals(result.getErrorCode())) {
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM06));
                        result.setErrorMessage(mContext.getString(R.string.addressbook_E07));
                        mRes = CHECK_ERROR;
                    }else if ("ATOM0176E".equals(result.getErrorCode())) {
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM05));
                        mRes = CHECK_ERROR;
                    }else if ("AB0030E".equals(result.getErrorCode())) {
                        result.setStatus(8);
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM13));
                        mRes = CHECK_ERROR;
                    }else{
                        // それ以外のエラーの場合
                        String code2 = "";
                        // For an unknown 400 code, the server's own message is shown, with the
                        // code appended through the E99 format when there is one. The result is
                        // then rewritten to status 1 with HTTP 200. With forceStop false, mRes
                        // becomes CHECK_OK and the item counts as done; with forceStop true the
                        // caller still stops.
                        String errCode = result.getErrorCode();
                        if (errCode != null && errCode.length() != 0) {
                            code2 = String.format(mContext.getString(R.string.addressbook_E99), errCode);
                        }
                        notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, result.getErrorMessage() + code2);
                        if (forceStop) {
                            mRes = CHECK_ERROR;
                        }else{
                            mRes = CHECK_OK;
                        }
                        result.setStatus(1);
                        result.setHttpStatusCode(200);
                    }
                }else{
                    // Any server error other than 400, and any parse failure turned into status 3,
                    // stops the caller with the detail EM01 and the message E01.
                    notifyErrDetail(messageMap, CommonConstants.PLATFORM_MYPOCKET, proc, name, mContext.getString(R.string.addressbook_EM01));
                    result.setErrorMessage(mContext.getString(R.string.addressbook_E01));
                    mRes = CHECK_ERROR;
                }
                
            }else if (code == 7 || code == 11) {
                // Cancel statuses always stop the caller. Only 7 is announced; 11, from a forced
                // cancel, is silent.
                if (code == 7) notifyCancelDetail(messageMap);
                mSyncCanceled = true;
                mRes = CHECK_ERROR;
            }
        }
    }
    
    /*
     * 連絡先帳切替
     */
    /**
     * 連絡先切替.
     *
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result shiftAddress() {
        
        // Copies every contact of the download book into the device. The list is fetched once and
        // cached in mAddrList. Each entry is skipped if it is finished or already in the device's
        // ID map; otherwise it is fetched with getAddress, its image with getAddressImage, and it
        // is written with updateAddressForDevice. The verdict is left in mRes, and the returned
        // Result may be null, which sync replaces.
        Map<String, String> messageMap = new HashMap<String, String>();
        
        AddressManager mng = AddressManager.getInstance();
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        if (mAddressBookId == null) {
            mAddressBookId = mng.getAddressId(mContext);
        }
        
        AddressListResult listResult = mAddrList;
        
        // The list and every contact are read from the download book, not from mAddressBookId.
        String srcId = AddressManager.getInstance().getDownloadAddreddId(mContext);
        
        if (listResult == null) {
            // 連絡先リスト取得
            mLoop = true;
            while (mLoop) {
                mLoop = false;
                if (!mListener.checkNetwork()) {
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setStatus(2);
                } else {
                    result = getAddressList(srcId);
                }
                // forceStop true and notifyOk false: a failed list fetch sends no count message
                // and stops the shift.
                errorHandle(messageMap, result, 0, CommonConstants.PROC_OTHER, "", true, false);
                if (mRes == CHECK_RETRY) continue;
            }
            // Only CHECK_ERROR returns here. The loop cannot end on CHECK_RETRY, because
            // errorHandle sets mLoop together with it.
            if (mRes == CHECK_ERROR) {
                return result;
            }
            // A successful result that is not an AddressListResult leaves listResult null. The
            // shift then ends with mRes OK and nothing copied.
            if (result != null && result instanceof AddressListResult) {
                listResult = (AddressListResult) result;
                mAddrList = listResult;
            }
        }
        
        if (listResult != null) {
            List<Address> list = listResult.getAddressList();
            if (list != null) {
                // 連絡先帳内の連絡先をダウンロード
                int total = list.size();
                int proc = CommonConstants.PROC_ADD;
                
                DebugUtil.LOG.d(TAG, "shiftAddress: addressNum=%d", total);
                
                // IDs of the contacts already on the device. A null map is a DB failure and ends
                // the shift with CHECK_ERROR and a null result.
                Map<String, Void> allIdMap = mng.createAddressIdList(mContext);
                
                if (allIdMap == null) {
                    mRes = CHECK_ERROR;
                    result = null;
                    return result;
                }
                
                Iterator<Address> itr = list.iterator();
                while (itr.hasNext()) {
                    
                    String name = "";
                    
                    Address addr = itr.next();
                    
                    DebugUtil.LOG.d(TAG, "shiftAddress: addr=(%s,%s)", addr.getId(), addr.getDate());
                    
                    // Finished flags live on the cached Address objects, so a repeated shift skips
                    // what was already copied.
                    if (addr.isFinished()) {
                        continue;
                    }
                    
                    AddressDetail detail = null;
                    byte[] image = null;
                    mLoop = true;
                    while (mLoop) {
                        mLoop = false;
                        // check cansel
                        result = checkCansel();
                        if (result != null) {
                            if (result.getStatus() == 7) notifyCancelDetail(messageMap);
                            mSyncCanceled = true;
                            mRes = CHECK_ERROR;
                            return result;
                        }
                        // check logout
                        result = checkLogout();
                        if (result != null) {
                            notifyLogoutDetail(messageMap);
                            mRes = CHECK_ERROR;
                            return result;
                        }
                        // 連絡先存在チェック
                        if (allIdMap.containsKey(addr.getId())) {
                            // Contacts already on the device are not downloaded. Leaving the loop
                            // here means the check below sees mRes as the previous step left it;
                            // on the usual OK path the contact is then marked finished and
                            // counted.
                            break;
                        }
                        // 連絡先取得
                        if (!mListener.checkNetwork()) {
                            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                            result.setStatus(2);
                        }else {
                            // 連絡先
                            if (detail == null) {
                                result = getAddress(srcId, addr.getId());
                                if (result != null && result.getStatus() == 1 && result instanceof AddressDetail) {
                                    detail = (AddressDetail) result;
                                    // 連絡先イメージ取得
                                    if (!addr.isImageDeleted()) {
                                        // The image is fetched only when the list entry does not
                                        // mark it deleted. A failed image request is ignored, and
                                        // the contact is saved without a picture.
                                        jp.co.ralsanor.mypocket.tablet.lib.Result imgResult = getAddressImage(addr.getId());
                                        if (imgResult != null && imgResult.getStatus() == 1) {
                                            image = imgResult.getByte();
                                            // Images of 24 bytes or fewer are dropped, so an empty
                                            // or 10-byte reply, for example, saves the contact
                                            // with no picture.
                                            if (image == null || image.length <= 24) {
                                                image = null;
                                            }
                                        }
                                    }
                                    // 連絡先登録
                                    if (!mng.updateAddressForDevice(mContext, detail, image)) {
                                        // A device write failure is reported but does not stop the
                                        // shift. mRes is set to CHECK_OK, and continue re-tests
                                        // mLoop, which is false, so errorHandle is skipped and the
                                        // contact is marked finished.
                                        createDBError(CommonConstants.PLATFORM_DEVICE, proc, name);
                                        mRes = CHECK_OK;
                                        continue;
                                    }
                                }
                            }
                        }
                        
                        // エラー処理
                        errorHandle(messageMap, result, CommonConstants.PLATFORM_DEVICE, proc, name, false, true);
                        // Called with forceStop false and notifyOk true, so each successful copy
                        // sends a count message and an unknown 400 code is reported without
                        // stopping the shift.
                        if (mRes == CHECK_RETRY) continue;
                    }
                    // Any stop verdict ends the shift with this contact unfinished, so a repeated
                    // shift resumes at it.
                    if (mRes != CHECK_OK) {
                        return result;
                    }
                    
                    addr.setFinished(true);
                    mProcCount++;
                    
                    // 進捗通知
                    if (mSyncType != 8196 && !isCanceled()) {
                        // Shift progress uses its own phase constant, with the list size as total.
                        // It counts from mProcCount, which includes entries done in an earlier
                        // attempt.
                        CommonUtils.sendSyncProgressBroadcast(mContext, CommonConstants.SYNC_PHASE_ADDRESS_SHIFT, mProcCount, total);
                    }

                }
            }
        }
        
        return result;
    }

    /*
     * 同期処理から呼び出すメソッド
     */
    /**
     * 連絡先同期.
     *
     * @param spInfo SyncProcInfo
     * @param messageMap MAP
     * @return SyncResult
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result syncAddress(SyncProcInfo spInfo, Map<String, String> messageMap) {
        // Pushes one SyncProcInfo entry to the server. An add or update uploads the contact and
        // then its image, or deletes the remote image on an update; a delete removes the remote
        // contact. On success the local link record is updated or removed. The method ends in
        // errorHandle with forceStop false unless the device contact could not be read, and
        // returns the Result that errorHandle judged.
        final AddressManager mng = AddressManager.getInstance();
        
        String contactsId = spInfo.getContactId();          // コンタクトID
        String lookupKey = spInfo.getLookupKey();         // Lookup Key
        String dataVersion = spInfo.getVersion();
        String addrId = spInfo.getId();                    // 連絡先ID
        int proc = spInfo.getType();                        // 処理種別
        String name = spInfo.getDisplayName();              // ディスプレイネーム
        
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        AddressDetail detail = null;
        byte[] image = null;

        if (proc == CommonConstants.PROC_ADD || proc == CommonConstants.PROC_UPDATE) {
            // 連絡先取得
            detail = spInfo.getAddress();
            // The device contact is read once and cached on the entry, so a retry of the same
            // entry reuses it instead of reading the device again.
            if (detail == null) {
                detail = mng.getAddress(mContext, contactsId, mColumnsMapList, mAddressMap);
                // An unreadable device contact is reported and skipped. mRes is set to CHECK_OK,
                // so the caller marks the entry finished without any server request.
                if (detail == null) {
                    // 通知のみ行い、次の連絡先へ進む
                    result = createDBError(CommonConstants.PLATFORM_DEVICE, proc, name);
                    mRes = CHECK_OK;
                    return result;
                }
                spInfo.setAddress(detail);
            }
        }
        
        // Offline: a status 2 Result is built without sending anything, and errorHandle chooses
        // between a retry and an offline stop.
        if (!mListener.checkNetwork()) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            result.setStatus(2);
        }else {
            if (proc == CommonConstants.PROC_ADD || proc == CommonConstants.PROC_UPDATE) {
                // 連絡先
                result = updateAddress(proc, detail, addrId);
                // The image step runs only when the upload parsed to an Address, whose server ID
                // goes into the image URL.
                if (result != null && result.getStatus() == 1 && result instanceof Address) {
                    Address addr = (Address) result;
                    if (detail != null) {
                        // 連絡先イメージ取得
                        image = mng.getAddressImage(mContext, contactsId);
                        // 連絡先イメージ設定
                        if (image != null && image.length >= 24 && !detail.isImageDeleted()) {
                            // A device image of at least 24 bytes is uploaded unless the detail
                            // marks the image deleted. For an update with no usable image the
                            // remote image is deleted instead; an add without one sends nothing
                            // more.
                            jp.co.ralsanor.mypocket.tablet.lib.Result imgResult = updateAddressImage(addr.getId(), image);
                            // The image outcome is attached to the contact result with setResult;
                            // its status is not tested in this method.
                            result.setResult(imgResult);
                        }else if (proc == CommonConstants.PROC_UPDATE) {
                            // 連絡先イメージが存在しない場合は削除する。
                            jp.co.ralsanor.mypocket.tablet.lib.Result imgResult = deleteAddressImage(addr.getId());
                            // A 400 with AB0032E from the image delete is rewritten to status 1
                            // with HTTP 200 before it is attached.
                            if (imgResult.getStatus() == 3
                                    && imgResult.getHttpStatusCode() == 400
                                    && "AB0032E".equals(imgResult.getErrorCode())) {
                                // AB0032Eの場合は正常とみなす。
                                imgResult.setStatus(1);
                                imgResult.setHttpStatusCode(200);
                            }
                            result.setResult(imgResult);
                        }
                    }
                }
            }else if (proc == CommonConstants.PROC_DELETE) {
                // A delete uses the server ID stored on the entry and sends no image request.
                result = deleteAddress(addrId);
            }
        }
        // Link records are touched only after a status 1 result, so a failed upload leaves the
        // device-to-server link unchanged.
        if (result != null && result.getStatus() == 1) {
            if (proc == CommonConstants.PROC_ADD || proc == CommonConstants.PROC_UPDATE) {
                if (result instanceof Address) {
                    Address addr = (Address) result;
                    DebugUtil.LOG.d(TAG, "sync(phase4): update=>(%s,%s,%s,%s,%s)", contactsId, lookupKey, dataVersion, addr.getId(), addr.getDate());
                    // With a handler, the link write is posted to it and run in an AsyncTask, so
                    // this thread does not wait for it; the values are copied into finals for the
                    // closures. A DB failure there is reported through createDBError but cannot
                    // change mRes, which errorHandle sets below.
                    if (mHandler != null && !isCanceled()) {
                        final String cId = contactsId;
                        final String lKey = lookupKey;
                        final String dVer = dataVersion;
                        final Address addr2 = addr;
                        final int wpro = proc;
                        final String wname = name;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                new AsyncTask<Void, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        if (!mng.updateLinkInfo(mContext, cId, lKey, dVer, addr2.getId(), addr2.getDate())) {
                                            createDBError(CommonConstants.PLATFORM_DEVICE, wpro, wname);
                                        }
                                        return null;
                                    }
                                    
                                }.execute();
                            }
                        });
                    }else if (!mng.updateLinkInfo(mContext, contactsId, lookupKey, dataVersion, addr.getId(), addr.getDate())) {
                        // Without a handler, or once the job is cancelled, the link record is
                        // written synchronously and a failure is reported at once.
                        createDBError(CommonConstants.PLATFORM_DEVICE, proc, name);
                    }
                }
            }else if (proc == CommonConstants.PROC_DELETE) {
                // Deletes use the same hand-off: when a handler is set and the job is not
                // cancelled, the link record for addrId is removed in the handler's AsyncTask.
                if (mHandler != null && !isCanceled()) {
                    final String aId = addrId;
                    final int wpro = proc;
                    final String wname = name;
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    if (!mng.deleteLinkInfo(mContext, aId)) {
                                        createDBError(CommonConstants.PLATFORM_DEVICE, wpro, wname);
                                    }
                                    return null;
                                }
                                
                            }.execute();
                        }
                    });
                }else if (!mng.deleteLinkInfo(mContext, addrId)) {
                    createDBError(CommonConstants.PLATFORM_DEVICE, proc, name);
                }
            }
        }
        
        // エラー処理
        if (result != null) {
            DebugUtil.LOG.d(TAG, "sync: call errorHandle(%d, %d, %s, %s, %d)",result.getStatus(), result.getNetworkStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode());
        }
        // Uses the server platform with forceStop false and notifyOk true, so each success sends a
        // count message and an unknown 400 code is reported without stopping the sync.
        errorHandle(messageMap, result, CommonConstants.PLATFORM_MYPOCKET, proc, name, false, true);
        
        return result;
    }
    
    /**
     * エラー詳細通知.
     *
     * @param messageMap MAP
     * @param platform 処理対象プラットホーム
     * @param proc 処理種別
     * @param name アドレス名
     * @param message エラーメッセージ
     */
    private void notifyErrDetail(Map<String, String> messageMap, int platform, int proc, String name, String message) {
        // A null map is replaced with a local one. Otherwise the caller's map is cleared first, so
        // keys from an earlier notice, such as a name, do not carry into this one.
        if (messageMap == null) {
            messageMap = new HashMap<String, String>();
        }
        messageMap.clear();
        setArgsParams(messageMap, platform, proc, name, message);
        mListener.onNotifyMessage(BackupType.ADDRESSBOOK, BackupProcessListener.MessageType.TYPE_ERROR, messageMap);
    }
    
    /**
     * ログアウト通知.
     *
     * @param messageMap MAP
     */
    private void notifyLogoutDetail(Map<String, String> messageMap) {
        // Logout and cancel notices go out on the device platform with proc "oth" and an empty
        // name.
        notifyErrDetail(messageMap, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_OTHER, "", mContext.getString(R.string.addressbook_EM09));
    }
    
    /**
     * キャンセル通知.
     *
     * @param messageMap MAP
     */
    private void notifyCancelDetail(Map<String, String> messageMap) {
        notifyErrDetail(messageMap, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_OTHER, "", mContext.getString(R.string.addressbook_EM12));
    }
    
    /**
     * 通知パラメータ設定.
     *
     * @param map MAP
     * @param platform 処理対象プラットホーム
     * @param proc 処理種別
     * @param name アドレス名
     * @param message エラーメッセージ
     */
    private void setArgsParams(Map<String, String> map, int platform, int proc, String name, String message) {
        // Maps the platform and proc constants to the short codes dev/myp/oth and add/upd/del/oth;
        // unknown values fall back to oth. A null name or message leaves that key absent, so a
        // count notice, for example, carries only platform and proc_type.
        if (platform == CommonConstants.PLATFORM_DEVICE) {
            map.put("platform", "dev");
        } else if (platform == CommonConstants.PLATFORM_MYPOCKET) {
            map.put("platform", "myp");
        } else {
            map.put("platform", "oth");
        }
        if (proc == CommonConstants.PROC_ADD) {
            map.put("proc_type", "add");
        } else if (proc == CommonConstants.PROC_UPDATE) {
            map.put("proc_type", "upd");
        } else if (proc == CommonConstants.PROC_DELETE) {
            map.put("proc_type", "del");
        } else {
            map.put("proc_type", "oth");
        }
        if (name != null) {
            map.put("addr_or_file_name", name);
        }
        if (message != null) {
            map.put("err_message", message);
        }
    }
    
    /**
     * 通知パラメータ設定.
     *
     * @param map MAP
     * @param platform 処理対象プラットホーム
     * @param proc 処理種別
     */
    private void setArgsParams(Map<String, String> map, int platform, int proc) {
        // Used for count notices, which carry no name or message.
        setArgsParams(map, platform, proc, null, null);
    }
    
    /*
     * 連絡先操作
     */
    /**
     * 連絡先カードの削除.
     *
     * @param id 連絡先ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result deleteAddress(String id) {

        // Deletes one contact of the current book with method code 3. Unlike the book-level
        // methods it never changes mState, so a failure reaches sync only through errorHandle.
        SessionManager session = SessionManager.getInstance();
        AddressManager mng = AddressManager.getInstance();
        
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = null;
            
            if (mAddressBookId == null) {
                mAddressBookId = mng.getAddressId(mContext);
            }
            
            // The book ID comes from mAddressBookId, which the check above fills if it is still
            // null.
            contentUrl = String.format("%s/address/edit/syncgroup_id=%s/address_id=%s", mContext.getConst().END_POINT_ADDRESS, mAddressBookId, id);
            
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(3);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                if (isOk(state)) {
                    resultStatus = 1;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        
        return result;
    }
    
    /**
     * 連絡先カードの追加/更新.
     *
     * @param procType 処理種別
     * @param addr 追加/更新するAddress
     * @param addressId 連絡先ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result updateAddress(int procType, AddressDetail addr, String addressId) {

        // Adds or updates one contact as Atom XML. An add sends method code 1 to the post URL, and
        // an update sends method code 2 to the contact's edit URL. The reply is parsed into an
        // Address with TYPE_ATOM3409 for an add or TYPE_ATOM3411 for an update.
        SessionManager session = SessionManager.getInstance();
        AddressManager mng = AddressManager.getInstance();
        
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        // A cancel or logout result from preCheck is only logged and returned as is.
        if (result != null) {
            DebugUtil.LOG.d(TAG, "updateAddress: finish(cancel) A (%d, %d, %s, %s, %d)",result.getStatus(), result.getNetworkStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode());
        } else {
            String contentUrl = null;
            
            if (mAddressBookId == null) {
                mAddressBookId = mng.getAddressId(mContext);
            }
            
            if (procType == CommonConstants.PROC_UPDATE) {
                contentUrl = String.format("%s/address/edit/syncgroup_id=%s/address_id=%s", mContext.getConst().END_POINT_ADDRESS, mAddressBookId, addressId);
            } else {
                // Adds reuse the post URL cached in mAddressPostUrl, which was built from the book
                // ID at the first add.
                contentUrl = mAddressPostUrl;
                if (contentUrl == null) {
                    contentUrl = String.format("%s/address/post/syncgroup_id=%s", mContext.getConst().END_POINT_ADDRESS, mAddressBookId);
                    mAddressPostUrl = contentUrl;
                }
            }
            
            try{
                URL url = mAddressPostUrlObj;
                if (url == null) {
                    url = new URL(contentUrl);
                }
                
                HttpHandler process = new HttpHandler(mContext, url);
                
                registHttpProcess(process);
                
                if (procType == CommonConstants.PROC_UPDATE) {
                    process.setHttpMethod(2);
                } else {
                    process.setHttpMethod(1);
                }
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                String xml = AtomAddressSerializer.getInstance().createAddressXml(addr);
                byte[] xmlData = xml.getBytes();
                process.setRequestBody(xmlData);
                process.setContentType("application/x.atom+xml");
                
                // The first request runs with its own connection manager, which is stored after
                // the request; later uploads pass that stored manager in.
                if (mConman != null) {
                    process.setClientConnectionManager(mConman);
                }
                
                process.doProcess();
                unregistHttpProcess();
                
                if (mConman == null) {
                    mConman = process.getClientConnectionManager();
                }
                        
                state = process.getHttpStatus();
                if (isOk(state)) {
                    resultStatus = 1;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                }
                // Only a 200 or 201 reply is parsed; a parse status 10 becomes status 3 with HTTP
                // code 0.
                if (resultStatus == 1) {
                    int type = 0;
                    if (procType == CommonConstants.PROC_UPDATE) {
                        type = AtomAddressBuilder.TYPE_ATOM3411;
                    } else {
                        type = AtomAddressBuilder.TYPE_ATOM3409;
                    }
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                }
            } catch (Throwable tr) {
                // Any Throwable ends as status 0 with HTTP -1 and also sets mState to PROC_ERROR.
                // sync sets mState again on its normal exit, which replaces this value.
                DebugUtil.printStackTrace(tr);
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
            DebugUtil.LOG.d(TAG, "updateAddress: finish (%d, %d, %s, %s, %d)",result.getStatus(), result.getNetworkStatus(), result.getErrorCode(), result.getErrorMessage(), result.getHttpStatusCode());
        }
        
        return result;
    }
    
    /**
     * カードに設定されている連絡先画像削除.
     * @param id 連絡先ID
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result deleteAddressImage(String id) {

        // Deletes a contact's remote image with method code 3 on the rel_file edit URL. Errors set
        // mState to PROC_ERROR, and syncAddress treats a 400 with AB0032E as success.
        SessionManager session = SessionManager.getInstance();
        AddressManager mng = AddressManager.getInstance();
        
        DebugUtil.LOG.d(TAG, "deleteAddressImage: id=%s", id);
        
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = null;
            
            if (mAddressBookId == null) {
                mAddressBookId = mng.getAddressId(mContext);
            }
            
            contentUrl = String.format("%s/address/rel_file/edit/syncgroup_id=%s/address_id=%s", mContext.getConst().END_POINT_ADDRESS, mAddressBookId, id);
            
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(3);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                if (isOk(state)) {
                    resultStatus = 1;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                    mState = PROC_ERROR;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                    mState = PROC_ERROR;
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
        }
        
        return result;
    }
    
    /**
     * カードに設定されている連絡先画像取得.
     * @param id Address id
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result getAddressImage(String id) {

        // Downloads a contact's image from the download book, the same book getAddress reads in
        // shiftAddress. The raw bytes are returned through setByte and stay null on any failure.
        SessionManager session = SessionManager.getInstance();
        AddressManager mng = AddressManager.getInstance();
        
        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        byte[] byteData = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = null;
            
            if (mAddressBookId == null) {
                mAddressBookId = mng.getAddressId(mContext);
            }
            
            contentUrl = String.format("%s/address/rel_file/edit/syncgroup_id=%s/address_id=%s/mode=1", mContext.getConst().END_POINT_ADDRESS, mng.getDownloadAddreddId(mContext), id);
            
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(0);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                if (isOk(state)) {
                    resultStatus = 1;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                }
                
                // check cansel
                if (resultStatus == 1) {
                    // The body is taken only on success and after one more cancel check; on any
                    // other path the byte field set in finally stays null.
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    byteData = process.getResponseData();
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
                // setByte runs in finally, so every Result this method returns has its byte field
                // set, null unless the download succeeded.
                result.setByte(byteData);
            }
        }
        return result;
    }
    
    /**
     * カードに設定されている連絡先画像追加.
     * @param addressId 連絡先ID
     * @param data 連絡先画像データ
     * @return 処理結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result updateAddressImage(String addressId, byte[] data) {
        // Uploads image bytes for a contact with method code 1. The content type comes from
        // decoding only the image bounds, and the Slug header is the current milliseconds plus an
        // extension; a PNG sent at millisecond 1234, for example, is named 1234.png. A 200 or 201
        // reply is parsed with TYPE_ATOM3413.
        SessionManager session = SessionManager.getInstance();
        AddressManager mng = AddressManager.getInstance();
        
        // Logs only the length, such as length=2048, never the bytes themselves.
        final String sg = data == null ? "null" : "length=" + data.length;
        DebugUtil.LOG.d(TAG, "updateAddressImage: id=%s data=(%s)", addressId, sg);

        int state = -1;
        int resultStatus = 0;
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;

        result = preCheck();

        if (result == null) {
            String contentUrl = null;
            
            if (mAddressBookId == null) {
                mAddressBookId = mng.getAddressId(mContext);
            }
            
            contentUrl = String.format("%s/address/rel_file/post/syncgroup_id=%s/address_id=%s", mContext.getConst().END_POINT_ADDRESS, mAddressBookId, addressId);
            
            try{
                URL url = new URL(contentUrl);
                
                HttpHandler process = new HttpHandler(mContext, url);
                registHttpProcess(process);
                
                result = checkCansel();
                if (result != null) {
                    resultStatus = result.getStatus();
                    state = result.getHttpStatusCode();
                    return result;
                }
                
                process.setHttpMethod(1);
                String wsse = createWSSE(session);
                process.setRequestHeader("X-WSSE", wsse);
                process.setRequestBody(data);
                String contentsType = getContentType(data);
                String fileName = String.valueOf(System.currentTimeMillis()) + getImageExt(contentsType);
                
                process.setContentType(contentsType);
                process.setRequestHeader("Slug", fileName);
                
                process.doProcess();
                unregistHttpProcess();
                
                state = process.getHttpStatus();
                if (isOk(state)) {
                    resultStatus = 1;
                }else if (process.isNetworkError()) {
                    state = 0;
                    resultStatus = 2;
                }else {
                    resultStatus = 3;
                    jp.co.ralsanor.mypocket.tablet.lib.Result result2 = CommonUtils.handleBadRequestProcess(process);
                    result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                    result.setErrorCode(result2.getErrorCode());
                    result.setErrorMessage(result2.getErrorMessage());
                }
                
                // check cansel
                if (resultStatus == 1) {
                    result = checkCansel();
                    if (result != null) {
                        resultStatus = result.getStatus();
                        state = result.getHttpStatusCode();
                        return result;
                    }
                    int type = AtomAddressBuilder.TYPE_ATOM3413;
                    result = CommonUtils.handleResultParseProcess(process, type);
                    if (result.getStatus() == 10) {
                        resultStatus = 3;
                        state = 0;
                    }
                }
            } catch (MalformedURLException e) {
                state = -1;
                resultStatus = 0;
                mState = PROC_ERROR;
            } finally {
                // チェックレスポンスコード
                if (result == null) result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(resultStatus);
                result.setHttpStatusCode(state);
            }
            if (isNetworkState()) mContext.cacheExpired();
        }
        
        return result;
    }
    /**
     * コンテンツタイプ取得.
     * @param imagebyte 画像データ
     * @return コンテンツタイプ
     */
    private String getContentType(byte[] imagebyte) {
        // inJustDecodeBounds makes BitmapFactory read only the header, filling outMimeType without
        // allocating pixels. outMimeType stays null when the bytes are not a decodable image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imagebyte, 0, imagebyte.length, options);
        final String type = options.outMimeType;
        return type;
    }
    
    /**
     * 画像拡張子取得.
     * @param contentsType コンテンツタイプ
     * @return 画像拡張子
     */
    private String getImageExt(String contentsType) {
        // Defaults to .jpg, which also covers a null or unrecognised type. Only image/png, matched
        // ignoring case, gives .png.
        String ext = ".jpg";
        if (contentsType != null) {
            if (contentsType.equalsIgnoreCase("image/jpeg")) {
                ext = ".jpg";
            }else if (contentsType.equalsIgnoreCase("image/png")){ 
                ext = ".png";
            }
        }
        return ext;
    }
    
    /*
     * 共通
     */
    /**
     * WSSE生成.
     * @param session SessionManager
     * @return WSSE
     */
    private String createWSSE(SessionManager session) {
        // On first use, builds the UsernameToken header from the session's user ID, password,
        // client code and ID type, and caches it in mWsse. Later session changes are not seen by
        // this instance.
        String wsse = null;
        if (mWsse != null) {
            wsse = mWsse;
        }else {
            wsse = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
                    session.getUserId(),
                    session.getPassword(),
                    session.getClientCode(),
                    session.getIdType());
            mWsse = wsse;
        }
        return wsse;
    }
    
    /**
     * コネクションOKかどうかの確認.
     * @param state 接続結果
     * @return true:OK、false:NG
     */
    private boolean isOk(int state) {
        // Only 200 and 201 count as success; for example, 204 or any 3xx reply falls to the error
        // branches of the callers.
        boolean flag = true;
        switch (state) {
            case 200 :
            case 201 :
                flag = true;
                break;
            default :
                flag = false;
                break;
        }
        return flag;
    }
    
    /**
     * 事前チェック.
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result preCheck() {
        // Cancel takes precedence over login: a cancelled job gets the result of checkCansel,
        // otherwise a logged-out session gets status 4. A null return means the request may go
        // ahead.
        SessionManager session = SessionManager.getInstance();
        jp.co.ralsanor.mypocket.tablet.lib.Result result = checkCansel();
        if (result == null) {
            if (!session.isLogIn()) {
                result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
                result.setStatus(4);
            }
        }
        return result;
    }
    
    /**
     * ログアウト状態チェック.
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result checkLogout() {
        // Same login test as preCheck, without the cancel check; sync calls it separately so it
        // can send the logout notice.
        SessionManager session = SessionManager.getInstance();
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        if (!session.isLogIn()) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            result.setStatus(4);
        }
        return result;
    }
    
    /**
     * 処理キャンセル状態チェック.
     * @return Api実行結果
     */
    private jp.co.ralsanor.mypocket.tablet.lib.Result checkCansel() {
        // A cancelled sync job reports status 11 when the cancel was forced and 7 otherwise. The
        // other job types report 2, the same status a network failure gets. It also moves mState
        // to PROC_CANCELED, so doProcess returns that state.
        jp.co.ralsanor.mypocket.tablet.lib.Result result = null;
        if (isCanceled()) {
            result = new jp.co.ralsanor.mypocket.tablet.lib.Result();
            if (mType == PROC_SYNC) {
                if (mForceCancel) {
                    result.setStatus(11);
                }else{
                    result.setStatus(7);
                }
            }else{
                result.setStatus(2);
            }
            result.setHttpStatusCode(0);
            mState = PROC_CANCELED;
        }
        return result;
    }

    /**
     * キャンセルをセット.
     */
    private synchronized void cancelProcess() {
        // The only place mCanceled is set; it is synchronized to pair with isCanceled.
        mCanceled = true;
    }
    
    /**
     * HTTP処理登録.
     * @param process HTTP処理
     */
    private void registHttpProcess(HttpHandler process) {
        // Locks on this, as cancelHttpProcess does, so a cancel sees either this new handler or
        // none at all.
        synchronized (this) {
            mProcess = process;
        }
    }
    
    /**
     * HTTP処理登録解除.
     */
    private void unregistHttpProcess() {
        synchronized (this) {
            mProcess = null;
        }
    }
    
    /**
     * HTTP処理キャンセル.
     */
    private void cancelHttpProcess() {
        synchronized (this) {
            // Only a registered request is cancelled, and only then is mSyncCanceled set. Between
            // requests this does nothing, and the job stops only if cancelProcess also ran.
            if (mProcess != null) {
                mProcess.cancel();
                mSyncCanceled = true;
            }
        }
    }
    
}
