/*
 * Runs one HTTP or HTTPS exchange for one URL and leaves the status code, lower-cased response
 * headers and response body in fields for the caller to read afterwards. A caller sets the method,
 * headers, body, upload or download file and listener, then calls one of the do…Process entry
 * points. Each entry point checks the URL scheme and routes to a worker: doGetProcess and
 * doGetWebProcess use HttpURLConnection, and the POST workers each build and shut down their own
 * Apache DefaultHttpClient. Connects and client executes run on a thread posted through
 * Util.postThread while the calling thread waits on the connection or client object, so cancel()
 * can interrupt that wait. isCancel() is polled between 4 KB reads. Request failures are caught
 * inside each worker and reported as mNetworkError with a status of -1.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import jp.co.ralsanor.mypocket.backup.common.CommonConstants;

/** HTTP通信を実行するプロセス */
class HttpProcess extends Process {

    private static final String TAG = "HttpProcess";

    /**
     * Used three ways: as the connect timeout of both HTTP stacks, and as the longest time
     * doGetProcess and doGetWebProcess wait for the background connect to report back.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000; //ms
    /**
     * Read and socket timeout for every request; doPostProcess and doRestPostProcess replace it
     * with a size-based value when a file is uploaded.
     */
    private static final int READ_TIMEOUT_MILLIS = 45 * 1000; //ms
    /* setHttpMethodで設定されない場合のデフォルトHTTPメソッド(GET) */
    private int mMethod = 0;
    /* setRequestHeaderで設定されたリクエストヘッダ */
    private HashMap<String, String> mReqHeaders = null;
    /* HTTP通信で取得したレスポンスヘッダ */
    private HashMap<String, String> mResHeaders = null;
    /* setRequestBodyで設定されたリクエストボディ */
    private byte[] mReqBody = null;
    /* HTTP通信で取得したレスポンスボディ */
    private byte[] mResBody = null;
    /* HTTP通信で取得したステータスコード */
    private int mHttpStatus = 0;
    /**
     * Set to true by every worker's catch block and never reset in this class, so it reports
     * whether any run on this instance failed.
     */
    private boolean mNetworkError = false;
    /**
     * Set only when opening the upload file throws FileNotFoundException in doPostProcess or
     * doRestPostProcess, always together with mNetworkError.
     */
    private boolean mFileError = false;
    /**
     * Receives onUploadProgress calls from UploadRequestEntity; it is not used for downloads.
     */
    private IListener mListener = null;
    /**
     * Chunk size for every response read and file write loop; isCancel() is checked once per
     * chunk.
     */
    private static final int HTTP_BUF_SIZE = 1024 * 4;
    /**
     * Streamed as the POST body only when no byte body was set.
     */
    private File mUploadFile = null;
    /**
     * Target of doGetProcess; when set, a successful response is written to a temporary file first
     * and only moved here after the whole body has arrived.
     */
    private File mDownloadFile = null;
    /**
     * Set only on a failure after UploadRequestEntity reported that every byte of the file was
     * written, so callers can tell "upload sent, response lost" from an upload that stopped part
     * way.
     */
    private boolean mUploadEnd = false;
    /**
     * Set only when writing a downloaded chunk to the temporary file fails, which marks a local
     * storage fault rather than a network one.
     */
    private boolean mDownloadIOError = false;

    /**
     * Holds the thread blocked in httpclient.wait() in doPostProcess or doRestPostProcess, so
     * cancel() can interrupt it; null at all other times.
     */
    private Thread mCurrentThread;
    /**
     * Lower case because response header names are lower-cased before they are compared with this
     * value.
     */
    private static final String SET_COOKIE = "set-cookie";
    private static final String COOKIE = "Cookie";
    private static final String X_WWW_FORM = "application/x-www-form-urlencoded";
    private static final String X_ATOM_XML = "application/x.atom+xml";
    private static final String JSON = "application/json";
    /**
     * Minimum gap in milliseconds between two upload progress callbacks, unless the upload has
     * just reached its full length.
     */
    private static final long CALLBACK_TIME = 1500;

    /**
     * Captured when the class is loaded, before ignoreValidateCertification can replace the
     * process default, so allhost delegates to the earlier verifier instead of calling itself.
     */
    private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Installed as the process-wide HttpsURLConnection verifier by ignoreValidateCertification;
     * every check is passed on unchanged to DEFAULT_HOSTNAME_VERIFIER.
     */
    private HostnameVerifier allhost = new HostnameVerifier() {
        public boolean verify(String arg0, SSLSession arg1) {
            return DEFAULT_HOSTNAME_VERIFIER.verify(arg0, arg1);
        }
    };

    /**
     * Trust managers for the SSLContext that ignoreValidateCertification installs. Each check
     * looks up the platform default X509 trust manager again through getDefaultTrustManager and
     * passes the chain to it, so a chain that manager rejects still fails the handshake.
     */
    private TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // If no default trust manager can be found, an empty issuer list is returned instead
            // of propagating the CertificateException, because this method cannot throw a checked
            // exception.
            try {
                return getDefaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            getDefaultTrustManager().checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            getDefaultTrustManager().checkServerTrusted(certs, authType);
        }
    }
    };

    /** The response body, or an empty stream for a response without one (such as 204). */
    private static InputStream getContent(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        return (entity != null) ? entity.getContent() : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Initialising the factory with a null KeyStore loads the platform's default trust anchors.
     * The first X509TrustManager it offers is returned. Lookup failures, and the case where none
     * is found, are reported as CertificateException so they surface as a failed certificate
     * check.
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("X509TrustManager not found");
    }

    /**
     * Asks the media scanner to index one file. The connection's callbacks drive the sequence:
     * connect in the constructor, scan on connect, disconnect when the scan completes. The caller
     * does not keep the object.
     */
    private static class MediaScannerNotifier implements
            MediaScannerConnection.MediaScannerConnectionClient {
        private String mPath;
        private MediaScannerConnection mConnection;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param path ファイルパス
         */
        public MediaScannerNotifier(Context context, String path) {
            mPath = path;
            mConnection = new MediaScannerConnection(context, this);
            // Connecting is asynchronous; scanFile can only be issued from
            // onMediaScannerConnected, after the service is bound.
            mConnection.connect();
        }

        /**
         * MediaScannerConnection接続時処理
         */
        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, null);
        }

        /**
         * MeidaScanner完了時処理
         */
        public void onScanCompleted(String path, Uri uri) {
            // Ends the binding once the single requested path has been scanned, so each notifier
            // serves exactly one file.
            mConnection.disconnect();
            mConnection = null;
        }
    }

    /**
     * When false, dump(byte[]) logs "..." instead of decoding bodies; it only matters while
     * DebugUtil.DEBUG is on.
     */
    boolean mDumpData = true;

    /**
     * Fixed for the life of the instance; every entry point does nothing if it is null.
     */
    private URL mUrl;


    /**
     * コンストラクタ: URLを設定する
     * @param url URL
     */
    HttpProcess(URL url) {
        // Starts as method 0, which the workers treat as GET, until setHttpMethod or
        // setRequestBody changes it.
        super();
        mMethod = 0;
        mUrl = url;
    }

    /**
     * 処理種別の取得
     * @return 処理種別
     */
    @Override
    public int getProcessType() {
        // A parent type of 43779 is returned unchanged. Otherwise the result follows mMethod:
        // methods 1 and 2 (POST, PUT) give 43778, and any other value gives 43777. For example,
        // after setRequestBody on a GET instance, mMethod becomes 1 and the result becomes 43778.
        int processType = super.getProcessType();
        if (processType == 43779)
            return processType;
        if (mMethod == 1 || mMethod == 2)
            return 43778;
        else
            return 43777;

    }

    /**
     * ファイルアップロード設定
     * @param uploadFile ファイルパス
     */
    void setUploadFile(File uploadFile) {
        // Used only by the POST branches of doPostProcess and doRestPostProcess, and only when no
        // byte body was set.
        mUploadFile = uploadFile;
    }

    /**
     * ファイルダウンロード設定
     * @param downloadFile ファイルパス
     */
    void setDownloadFile(File downloadFile) {
        // Only doGetProcess reads this. A path under the edit folder is written to exactly; any
        // other path goes through Util.renameDownloadFile and is media-scanned afterwards.
        mDownloadFile = downloadFile;
    }

    /**
     * プログレス通知リスナー設定
     * @param listener 通知リスナー
     */
    void setListener(IListener listener) {
        // May stay null; progress callbacks are then skipped.
        mListener = listener;
    }

    /**
     * レスポンスボディを取得
     * @return レスポンスボディ
     */
    byte[] getResponseData() {
        // Null until a worker has read a body. For 4xx, 5xx or 0 statuses it holds the error
        // stream's content, and it is not filled when doGetProcess saved the body to a file.
        return mResBody;
    }

    /**
     * Httpステータスを取得
     * @return Httpステータス
     */
    int getHttpStatus() {
        // 0 before any request, or when an entry point skipped the request because of the URL
        // check; -1 after a caught failure; otherwise the server's code.
        return mHttpStatus;
    }

    /**
     * HTTPメソッド設定
     * @param method HTTPメソッド
     */
    void setHttpMethod(int method) {
        // Codes follow the case labels in the workers: 0 GET, 1 POST, 2 PUT, 3 DELETE. Calling
        // this after setRequestBody overrides the switch to POST that setRequestBody made.
        mMethod = method;
    }

    /**
     * HTTPヘッダ値取得
     * @param key プロパティ名
     * @return プロパティ値
     */
    String getResponseHeader(String key) {
        // Keys must be lower case, because every worker stores names lower-cased. Call only after
        // a worker has read response headers; before that mResHeaders is null.
        return mResHeaders.get(key);
    }

    /**
     * リクエストヘッダ設定
     * @param key プロパティー名
     * @param value プロパティー値
     */
    void setRequestHeader(String key, String value) {
        // The map is created on first use; setting the same key again replaces the earlier value.
        if (mReqHeaders == null) {
            mReqHeaders = new HashMap<String,String>();
        }
        mReqHeaders.put(key,value);
    }

    /**
     * リクエストボディ設定。メソッドがGETまたはDELETEの場合、POSTに変更される。
     * @param body リクエストボディ
     */
    void setRequestBody(byte[] body) {
        // Only GET (0) and DELETE (3) are promoted to POST (1); PUT (2) keeps its method, so a PUT
        // body is sent as PUT.
        mReqBody = body;
        if (mMethod == 0 || mMethod == 3)
            mMethod = 1;
    }

    /**
     * ネットワークエラー取得
     * @return ネットワークエラー有無(true)
     */
    boolean isNetworkError() {
        return mNetworkError;
    }

    /**
     * ダウンロードI/Oエラー取得
     * @return ダウンロードI/Oエラー有無
     */
    boolean isDwonloadIOError() {
       // Only doGetProcess sets this flag.
       return mDownloadIOError;
    }

    /**
     * アップロード転送完了取得
     * @return アップロード転送完了(true)
     */
    boolean isUploadEnd() {
        // Only meaningful after doPostProcess or doRestPostProcess failed during a file upload.
        return mUploadEnd;
    }

    /**
     * ファイルエラー取得
     * @return ファイルエラー有無
     */
    boolean isFileError() {
        return mFileError;
    }

    /**
     * 親クラスのdoProcessのオーバーライド。 本処理前にURLのプロトコルを検証
     */
    void doProcess() {

        /* URLチェック */
        if (mUrl != null &&
                (DebugUtil.DEBUG_ALLOW_HTTP || (mUrl.getProtocol().equalsIgnoreCase("https")))) {
            /* 本処理呼び出し */
            switch (mMethod) {
            // Reached only when the URL is non-null and either https or DEBUG_ALLOW_HTTP is on;
            // otherwise the method returns with status 0 and no error flag. POST and PUT always
            // take the HttpClient path.
            case 1: // POST
            case 2: // PUT
                doPostProcess();
                break;
            default:
                // 証明書警告無視設定(STREAMING_URL_IGNORE_TRUST = true)＆日記(END_POINT_DIARY)のPOST/PUT以外のメソッドの場合、PostProcessで実行する
                DebugUtil.LOG.d(TAG, "doProcess(): END=[%s] URL=[%s]", getConst().END_POINT_DIARY, mUrl);
                // GET and DELETE to a URL starting with END_POINT_DIARY use the HttpClient path
                // while the trust override is on, because that path builds its own HTTPS scheme
                // with MyTrustManager. All other GET and DELETE requests use HttpURLConnection.
                boolean ignoreIssue = getConst().STREAMING_URL_IGNORE_TRUST;
                if (ignoreIssue && (String.valueOf(mUrl).startsWith(getConst().END_POINT_DIARY))) {
                    doPostProcess();
                } else {
                    doGetProcess();
                }
                break;
            }
        }
    }

    /**
     * REST API用のプロセス。 本処理前にURLのプロトコルを検証
     */
    void doRestProcess() {

        /* URLチェック */
        if (mUrl != null &&
                (DebugUtil.DEBUG_ALLOW_HTTP || (mUrl.getProtocol().equalsIgnoreCase("https")))) {
            /* 本処理呼び出し */
            switch (mMethod) {
            // Same URL check and routing as doProcess, except that POST and PUT go to
            // doRestPostProcess, which sends bodies as JSON and adds no default User-Agent.
            case 1: // POST
            case 2: // PUT
                doRestPostProcess();
                break;
            default:
                // 証明書警告無視設定(STREAMING_URL_IGNORE_TRUST = true)＆日記(END_POINT_DIARY)のPOST/PUT以外のメソッドの場合、PostProcessで実行する
                DebugUtil.LOG.d(TAG, "doProcess(): END=[%s] URL=[%s]", getConst().END_POINT_DIARY, mUrl);
                boolean ignoreIssue = getConst().STREAMING_URL_IGNORE_TRUST;
                if (ignoreIssue && (String.valueOf(mUrl).startsWith(getConst().END_POINT_DIARY))) {
                    doRestPostProcess();
                } else {
                    doGetProcess();
                }
                break;
            }
        }
    }

    /**
     * ユビライブ申請用のドキュメントプロセス
     */
    void doUbiLiveProcess() {
        /* URLチェック */
        if (mUrl != null &&
                (DebugUtil.DEBUG_ALLOW_HTTP || (mUrl.getProtocol().equalsIgnoreCase("https")))) {
            /* 本処理呼び出し */
            switch (mMethod) {
                // Only POST is handled; for any other method nothing is sent and the status stays
                // 0.
                case 1: // POST
                    doPostUbiLiveProcess();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 顔年齢判定のドキュメントプロセス
     */
    void doEstimateFaceProcess() {
        /* URLチェック */
        if (mUrl != null &&
                (DebugUtil.DEBUG_ALLOW_HTTP || (mUrl.getProtocol().equalsIgnoreCase("https")))) {
            /* 本処理呼び出し */
            switch (mMethod) {
                // Only POST is handled; for any other method nothing is sent and the status stays
                // 0.
                case 1: // POST
                    doPostEstimateFaceProcess();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ドキュメントDLプロセス
     */
    void doWebProcess() {
        /* URLチェック */
        if (mUrl != null &&
                (DebugUtil.DEBUG_ALLOW_HTTP || (mUrl.getProtocol().equalsIgnoreCase("https")))) {
            /* 本処理呼び出し */
            switch (mMethod) {
                // Only GET is handled; any other method sends nothing.
                case 0: // GET
                    doGetWebProcess();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * HttpURLConnectionによるHTTP通信処理。ファイルダウンロードに対応
     */
    private void doGetProcess() {
        // The download or fetch path for GET and DELETE over HttpURLConnection. The connect runs
        // on a posted thread with a bounded wait. After that, headers and cookies are read and the
        // body is either streamed to a temporary file and moved into place, or collected into
        // mResBody. Cleanup differs depending on whether a download file is set.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpURLConnection con = null;
        String userId = getService().getLoginUserId();
        InputStream in = null;
        ByteArrayOutputStream out = null;
        FileOutputStream fout = null;
        File fileTempName = null;
        /* 編集フォルダへのダウンロードか */
        boolean isEditFile = false;
        // Downloads into the edit folder are saved under their exact name and are not
        // media-scanned. The flag also selects the temporary-file slot (1 versus 0) and how that
        // temporary file is deleted afterwards.
        if (mDownloadFile != null) {
            String dstFile = FileSystemManager.getInstance().getEditFolderPath();
            if (mDownloadFile.getAbsolutePath().startsWith(dstFile)) {
                isEditFile = true;
            }
        }
        // A download with no logged-in user ID is stopped with an IOException before any
        // connection is opened, so it ends on the generic network-error path with status -1.
        try {
            // 証明書警告無視設定(STREAMING_URL_IGNORE_TRUST = true)の場合、既定のSSLContextとホスト名検証を設定する
            if (getConst().STREAMING_URL_IGNORE_TRUST) {
                // This changes the process-wide HttpsURLConnection defaults, so it must run before
                // openConnection for this request to pick them up.
                ignoreValidateCertification();
            }

            // ユーザIDがない場合はダウンロードをキャンセル
            if (mDownloadFile != null
                    && (userId == null || userId.length() == 0)) { 
                //アカウントが作成されていない場合
                throw new IOException("cancel download");
            }
            if (mUrl.getProtocol().equalsIgnoreCase("https")) {
                con = (HttpsURLConnection) mUrl.openConnection();
            } else {
                con = (HttpURLConnection) mUrl.openConnection();
            }
            // Both timeouts apply to the connection's own I/O; the connect below is further
            // bounded by the caller's wait on con.
            con.setConnectTimeout(TIMEOUT_MILLIS); // ミリ秒
            con.setReadTimeout(READ_TIMEOUT_MILLIS); // ミリ秒
            con.setDoInput(true);
            // Maps the method code to its name, so mMethod must be a valid index into
            // CommonConstants.METHOD; an out-of-range value throws and is reported as a network
            // error.
            con.setRequestMethod(CommonConstants.METHOD[mMethod]);

            dump(CommonConstants.METHOD[mMethod] + " " + mUrl.toString());
            dump("--Request Header--");
            // Tracks whether the caller supplied a User-Agent in any letter case, so that the
            // default is not added as a second value.
            boolean dumpNoUa = true;
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    dump(key + "=" + mReqHeaders.get(key));
                    con.setRequestProperty(key, mReqHeaders.get(key));
                    if (key != null && key.equalsIgnoreCase("User-Agent")) {
                        dump("setRequestProperty => " + key + "=" + mReqHeaders.get(key));
                        dumpNoUa = false;
                    }
                }
            }
            // The default agent is added only for URLs whose text does not contain "rest"; for
            // those URLs the request goes without a User-Agent unless the caller set one.
            if (dumpNoUa && mUrl.toString().indexOf("rest") == -1) {
                con.setRequestProperty("User-Agent", getConst().DEFAULT_USER_AGENT1);
                dump("User-Agent=" + getConst().DEFAULT_USER_AGENT1);
            }

            /* setRequestProperty("Connection","close") 設定 */
            con.setRequestProperty("Connection", "Close");
            /* setRequestProperty("Cookie") 設定 */
            String cookie = SessionManager.getInstance().getCookie(mUrl);

            // Only the length is logged here; the full value goes through dump(), which is active
            // only when DebugUtil.DEBUG is on.
            DebugUtil.LOG.d(TAG, "Cookie: %d chars", cookie.length());
            if (cookie.length() > 0) {
                dump("Cookie=" + cookie);
                con.setRequestProperty(COOKIE, cookie);
            }

            // The connect is handed to a pool thread so it can be abandoned after TIMEOUT_MILLIS.
            // Posting happens while this thread holds con's monitor, and the runnable needs that
            // monitor to set connectedFlag. Because the monitor is only released when wait()
            // starts, the notify cannot arrive before this thread is waiting.
            ConnecterRunnable connecter = new ConnecterRunnable();
            Future<?> future = null;
            synchronized (con) {
                connecter.con = con;
                future = Util.postThread(connecter);
                DebugUtil.LOG.d(TAG, "Start:%s", con.getURL().toString());
                try {
                    // Returns when the runnable notifies after connect succeeds or fails, when
                    // 15000 ms pass, or on interrupt. An interrupt is only logged, and the
                    // connectedFlag test below decides the outcome.
                    con.wait(TIMEOUT_MILLIS);
                } catch (InterruptedException e) {
                    DebugUtil.LOG.d(TAG, "Interrupted..manual disconnect:%s", con.getURL().toString());
                }
            }
            // Not connected covers a timeout, an interrupt and a failed connect alike. Setting
            // finishedFlag tells the runnable to disconnect if its connect completes later, and
            // the thrown timeout lands in the generic catch with status -1.
            if (connecter.connectedFlag == false) {
                if (future != null) {
                    future.cancel(true);
                }
                connecter.finishedFlag = true;
                throw new SocketTimeoutException("Connection Timeout.");
            }

            /* getHeaderFields() */
            Map<String, List<String>> headers = con.getHeaderFields();
            // Only the first value of each header is kept in the map, while every Set-Cookie value
            // is collected so that none is lost.
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            // Header names are stored lower-cased, and only the first value of each name is kept
            // in mResHeaders, while every Set-Cookie value goes to the cookie list.
            // getResponseHeader() therefore needs a lower-case key. The null key of the status
            // line is skipped.
            for (String key : headers.keySet()) {
                if (key != null) {
                    String realKey = key.toLowerCase();
                    String value = headers.get(key).get(0);
                    dump(realKey + "=" + value);
                    mResHeaders.put(key.toLowerCase(), headers.get(key).get(0));
                    if (realKey.equals(SET_COOKIE)) {
                        /* getHeaderField(SET_COOKIE) value */
                        cookies.addAll(headers.get(key));
                    }
                }
            }

            // Writes back all Set-Cookie values, including an empty list when the response set
            // none.
            SessionManager.getInstance().setCookie(mUrl, cookies);

            // FIXME responseチェック 200以外は続き処理しない？
            mHttpStatus = con.getResponseCode();
            // Any status except 4xx, 5xx or 0 reads the normal stream; error statuses read the
            // error stream, with an empty stream standing in when there is none, so the body loop
            // below needs no null check.
            boolean checkError = checkHttpStatusCode();
            if (checkError) {
                in = con.getInputStream();
            } else {
                in = con.getErrorStream();
                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                }
            }

            // Only successful responses are written to the download file; an error body is always
            // kept in memory in mResBody.
            if (checkError && mDownloadFile != null) {
                // The same user-specific temporary path is reused for each download in a slot, and
                // the finally block deletes it whatever the outcome.
                fileTempName = FileSystemManager.getInstance().getDownloadTemporaryFilePath(userId, isEditFile ? 1 : 0);
                try {
                    fout = new FileOutputStream(fileTempName);
                    int size;
                    // Reads until end of stream or until cancelled. A zero-length read is also
                    // treated as the end, and the loop checks cancellation after each chunk it
                    // writes.
                    do {
                        size = in.read(buff);
                        if (size > 0) {
                            try {
                                fout.write(buff, 0, size);
                            } catch (IOException e) {
                                // A write failure is turned into DownloadIOException so the outer
                                // catch can set mDownloadIOError as well as mNetworkError; read
                                // failures stay ordinary IOExceptions.
                                throw new DownloadIOException();
                            }
                        } else {
                            break;
                        }
                    } while (isCancel() == false);

                    // A cancelled download throws before the move, so the partial temporary file
                    // never reaches the target path and is deleted in finally.
                    if (isCancel()) {
                        throw new IOException("cancel download");
                    }

                    if (fout != null) {
                        fout.close();
                    }
                    fout = null;
                    File saveFile;
                    // Files outside the edit folder take the name that Util.renameDownloadFile
                    // returns for the requested file; edit-folder files overwrite the exact path
                    // given.
                    if (isEditFile) {
                        saveFile = mDownloadFile;
                    } else {
                        saveFile = Util.renameDownloadFile(mDownloadFile);
                    }
                    FileSystemManager.getInstance().moveFile(fileTempName, saveFile);
                    /* 編集フォルダ以外へ保存したファイルのみメディアスキャンする */
                    if (!isEditFile) {
                        // Started only after the move, so the scanner sees the finished file at
                        // its final path.
                        new MediaScannerNotifier(getService(), saveFile.getAbsolutePath());
                    }
                } catch (DownloadIOException ioException) {
                    throw ioException;
                }
            } else {
                // Used for error responses of downloads and for every request without a download
                // file.
                out = new ByteArrayOutputStream();
                do {
                    int size = in.read(buff);
                    if (size > 0) {
                        out.write(buff, 0, size);
                    } else {
                        break;
                    }
                } while (isCancel() == false);

                if (isCancel()) {
                    throw new IOException("cancel");
                }
                mResBody = out.toByteArray();
                dump("--body--");
                dump(mResBody);
                if (out != null) {
                    out.close();
                }
                out = null;
            }
        } catch (DownloadIOException ioException) {
            // Any exception derived from the shown code leaves mResBody as it was, so callers must
            // check the error flags before using the body.
            DebugUtil.LOG.w(ioException, TAG, "Download IO Error");
            mNetworkError = true;
            mDownloadIOError = true;
            mHttpStatus = -1;
        } catch (Exception e) {
            // Catches timeouts, cancellation, URL, I/O and runtime failures alike, and reports
            // them all the same way.
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
        } finally {
            // Closing the response stream and disconnecting are packed into one runnable. With a
            // download file it is posted to another thread, so this method does not wait for the
            // close; without one it runs inline before returning.
            final InputStream rs = in;
            final HttpURLConnection c = con;
            Runnable r = new Runnable() {
                public void run() {
                    if (rs != null) {
                        try {
                            DebugUtil.LOG.d(TAG, "doGetProcess(): >> resStream closing... [%s]", mUrl);
                            rs.close();
                            DebugUtil.LOG.d(TAG, "doGetProcess(): << resStream closed [%s]", mUrl);
                        } catch (IOException e) {
                            DebugUtil.LOG.w(e, TAG, "resStream closeing error");
                        }
                    }
                    if (c != null) {
                        c.disconnect();
                    }
                }
            };

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    DebugUtil.LOG.w(e, "HttpProcess", "outStream closeing error");
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    DebugUtil.LOG.w(e, "HttpProcess", "fOutStream closeing error");
                }
            }
            // Temporary files are deleted only when a user ID exists, which is also the only case
            // in which one could have been created. The non-edit branch passes slot 0 and deletes
            // every temporary file there, while edit downloads delete just their own file.
            if (mDownloadFile != null) {
                if (userId != null && userId.length() > 0) {
                    if (isEditFile == false) {
                        FileSystemManager.getInstance().deleteDownloadTemporaryFiles(userId, isEditFile ? 1 : 0);
                    } else if (fileTempName != null) {
                        fileTempName.delete();
                    }
                }
                Util.postThread(r);
            } else {
                r.run();
            }
        }
    }

    /**
     * Streaming URLが 証明書警告無視の設定
     * @throws NoSuchAlgorithmException アルゴリズムが無効時
     * @throws KeyManagementException キーマネージテムントが無効時
     */
    private void ignoreValidateCertification() throws NoSuchAlgorithmException, KeyManagementException {
        // Replaces the process-wide default SSL socket factory and hostname verifier, so every
        // later HttpsURLConnection in the process uses them, not only this request. Both delegate
        // to the platform defaults.
        if (getConst().STREAMING_URL_IGNORE_TRUST) {
            DebugUtil.LOG.d(TAG, "ignoreValidateCertification");
	        // 既定のトラストマネージャで証明書チェーンを検証するSSLContextを既定にする
	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, trustAllCerts, new java.security.SecureRandom());
	        // A new SSLContext is built and installed on every call, so repeated calls replace one
	        // another.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        HttpsURLConnection.setDefaultHostnameVerifier(allhost);
        }
    }

    /**
     * HttpURLConnectionによるドキュメント取得処理
     */
    private void doGetWebProcess() {
        // A plain fetch: no trust override, no default User-Agent, no Cookie header and no
        // download file. It uses the same bounded connect handshake as doGetProcess, and the whole
        // body is kept in mResBody.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpURLConnection con = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            if (mUrl.getProtocol().equalsIgnoreCase("https")) {
                con = (HttpsURLConnection) mUrl.openConnection();
            } else {
                con = (HttpURLConnection) mUrl.openConnection();
            }
            con.setConnectTimeout(TIMEOUT_MILLIS); // ミリ秒
            con.setReadTimeout(READ_TIMEOUT_MILLIS); // ミリ秒
            con.setDoInput(true);
            con.setRequestMethod(CommonConstants.METHOD[mMethod]);

            // Only caller-supplied headers are sent.
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    con.setRequestProperty(key, mReqHeaders.get(key));
                }
            }

            // Same handshake as doGetProcess: post the connect while holding con, wait at most
            // TIMEOUT_MILLIS, and abandon the connect if no success was reported.
            ConnecterRunnable connecter = new ConnecterRunnable();
            Future<?> future = null;
            synchronized (con) {
                connecter.con = con;
                future = Util.postThread(connecter);
                DebugUtil.LOG.d(TAG, "Start:%s", con.getURL().toString());
                try {
                    con.wait(TIMEOUT_MILLIS);
                } catch (InterruptedException e) {
                    DebugUtil.LOG.d(TAG, "Interrupted..manual disconnect:%s", con.getURL().toString());
                }
            }
            if (connecter.connectedFlag == false) {
                if (future != null) {
                    future.cancel(true);
                }
                connecter.finishedFlag = true;
                throw new SocketTimeoutException("Connection Timeout.");
            }

            /* getHeaderFields() */
            Map<String, List<String>> headers = con.getHeaderFields();
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            // Names are lower-cased and only the first value of each is kept. The null key of the
            // status line is skipped.
            for (String key : headers.keySet()) {
                if (key != null) {
                    String realKey = key.toLowerCase();
                    String value = headers.get(key).get(0);
                    dump(realKey + "=" + value);
                    mResHeaders.put(key.toLowerCase(), headers.get(key).get(0));
                    if (realKey.equals(SET_COOKIE)) {
                        /* getHeaderField(SET_COOKIE) value */
                        cookies.add(value);
                    }
                }
            }

            // FIXME responseチェック 200以外は続き処理しない？
            mHttpStatus = con.getResponseCode();
            boolean checkError = checkHttpStatusCode();
            if (checkError) {
                in = con.getInputStream();
            } else {
                in = con.getErrorStream();
                if (in == null) {
                    in = new ByteArrayInputStream(new byte[0]);
                }
            }

            // Error statuses still fill mResBody from the error stream, so the status must be
            // checked before the body is read as content.
            out = new ByteArrayOutputStream();
            do {
                int size = in.read(buff);
                if (size > 0) {
                    out.write(buff, 0, size);
                } else {
                    break;
                }
            } while (isCancel() == false);

            if (isCancel()) {
                throw new IOException("cancel upload");
            }
            mResBody = out.toByteArray();
            dump("--body--");
            dump(mResBody);
            if (out != null) {
                out.close();
            }
            out = null;
            in.close();
            in = null;
        } catch (Exception e) {
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * HttpClientによるHTTP通信処理。ファイルアップロードに対応
     */
    @SuppressWarnings("deprecation")
    private void doPostProcess() {
        // The HttpClient path for POST and PUT, including streamed file uploads with progress. It
        // also handles GET and DELETE when doProcess routes them here. The request runs on a pool
        // thread while this thread waits on httpclient without a time limit; only completion,
        // failure or cancel() ends the wait.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpRequestBase req = null;
        SchemeRegistry registry = new SchemeRegistry();

        // Each call builds its own scheme registry and client, so no connection or pool is shared
        // between calls.
        registry.register(new Scheme("http",
                new PlainSocketFactory(), 80));
        registry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        DebugUtil.LOG.d(TAG, "url = " + mUrl.toString());
        // When the override is on, the https entry registered just above is replaced by
        // MySSLSocketFactory backed by MyTrustManager, which checks chains with the platform
        // default trust manager and hostnames with the browser-compatible verifier.
        if (!getConst().STREAMING_URL_IGNORE_TRUST) {
            registry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        } else {
            DebugUtil.LOG.d(TAG, "MyTrustManager");
            MyTrustManager mgr = new MyTrustManager(mUrl.getHost());
            registry.register(new Scheme("https", new MySSLSocketFactory(
                    new TrustManager[] {mgr}), 443));
        }

        // HTTP/1.1 with UTF-8 as the content charset applies to every request made by this client.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        // ThreadSafeClientConnManager allows execute to run on the posted thread; it is shut down
        // in finally, which releases its connections.
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);

        params = httpclient.getParams();

        InputStream in = null;
        ByteArrayOutputStream out = null;
        UploadRequestEntity entity = null;
        FileInputStream inf = null;
        try {
            // Applied to the client's parameters before the request exists; a file upload later
            // raises the socket timeout.
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);

            // A method code outside 0 to 3 matches no case, leaves req null and falls back to GET
            // below.
            switch (mMethod) {
            case 0: // GET
                HttpGet httpget = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget;
                break;
            case 3: // DELETE
                HttpDelete httpdel = new HttpDelete(mUrl.toURI());
                req = (HttpRequestBase)httpdel;
                break;
            case 1: // POST
                if (mReqBody != null || mUploadFile != null) {
                    HttpPost httppost = new HttpPost(mUrl.toURI());
                    req = (HttpRequestBase) httppost;

                    // A byte body takes precedence; the upload file is ignored whenever
                    // setRequestBody was called.
                    if (mReqBody != null) {
                        ByteArrayEntity byteentity;
                        byteentity = new ByteArrayEntity(mReqBody);
                        byteentity.setContentType(X_ATOM_XML);
                        /* byte型の場合はsetEntity(byteentity)のみ */
                        httppost.setEntity(byteentity);
                    } else {
                        /* ファイルをアップロードの場合 */
                        inf = new FileInputStream(mUploadFile);
                        // For a FileInputStream, available() is used as the file length; it
                        // becomes both the Content-Length and the base for the timeout.
                        int flen = inf.available();
                        /* ファイルサイズに合わせたタイムアウト値をリクエストに設定 */
                        Double timeoutmilis = ((((double)(flen / 1048576) * 0.15) + 60.0) * 1000.0);
                        // Whole mebibytes are taken by integer division, so every started mebibyte
                        // adds nothing until it is complete. Example: 10485760 bytes give 10 ×
                        // 0.15 = 1.5, plus 60 = 61.5 s, or 61500 ms; a 500 KB file gives 60000 ms.
                        DebugUtil.LOG.i(TAG, "upload timeout(milliseconds)=" + timeoutmilis.intValue());
                        HttpConnectionParams.setSoTimeout(params, timeoutmilis.intValue());
                        InputStreamEntity infEntity;
                        infEntity = new InputStreamEntity(inf, flen);
                        // Wrapping the stream entity lets each write report progress to mListener
                        // and stop the upload as soon as isCancel() turns true.
                        entity = new UploadRequestEntity(infEntity, mListener, flen);
                        httppost.setEntity(entity);
                    }
                } else {
                    /* リクエストボディとアップロードファイルがない場合は、GETになる */
                    HttpGet httpget2 = new HttpGet(mUrl.toURI());
                    req = (HttpRequestBase)httpget2;
                }
                break;

            // PUT sends a byte body only; with just an upload file set, the PUT goes out without
            // an entity. With neither set, req stays null and becomes a GET.
            case 2: // PUT
                if (mReqBody != null || mUploadFile != null) {
                    HttpPut httpput = new HttpPut(mUrl.toURI());
                    req = httpput;

                    if (mReqBody != null) {
                        ByteArrayEntity byte_entity;
                        byte_entity = new ByteArrayEntity(mReqBody);
                        byte_entity.setContentType(X_ATOM_XML);

                        httpput.setEntity(byte_entity);
                    }
                }
                break;
            }

            /* リクエストが作成されていない場合は、GETになる */
            if (req == null) {
                // Covers a POST with neither body nor file, a PUT with neither, and any unknown
                // method code.
                HttpGet httpget3 = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget3;
            }

            dump(CommonConstants.METHOD[mMethod] + " " + mUrl.toString());
            dump("--Request Header--");
            // True until a caller header named User-Agent in any case is found; the default agent
            // is added only if none was.
            boolean violation = true;
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    dump(key + "=" + mReqHeaders.get(key));
                    req.addHeader(key, mReqHeaders.get(key));
                    if (key != null && key.equalsIgnoreCase("User-Agent")) {
                        dump("setRequestProperty => " + key + "=" + mReqHeaders.get(key));
                        violation = false;
                    }
                }
            }
            if (violation) {
                req.addHeader("User-Agent",getConst().DEFAULT_USER_AGENT1);
                dump("User-Agent=" + getConst().DEFAULT_USER_AGENT1);
            }

            /* setRequestProperty("Cookie") 設定 */
            String cookie = SessionManager.getInstance().getCookie(mUrl);
            DebugUtil.LOG.d(TAG, "Cookie: %d chars", cookie.length());
            if (cookie.length() > 0) {
                dump("Cookie=" + cookie);
                req.addHeader(COOKIE, cookie);
            }
            dump("--Request Body--");
            dump(mReqBody);

            // Posting while holding httpclient's monitor means UploadRunnable cannot set
            // connectedFlag or notify until this thread is inside wait(), so the wakeup cannot be
            // missed.
            UploadRunnable connecter = new UploadRunnable();
            Future<?> future = null;
            synchronized (httpclient) {
                connecter.client = httpclient;
                connecter.req = req;
                future = Util.postThread(connecter);
                try {
                    // Published so cancel() can interrupt this wait; it is cleared in finally, so
                    // an interrupt cannot reach this thread after the wait ends.
                    mCurrentThread = Thread.currentThread();
                    // No timeout here: the wait ends when execute returns or fails, with the
                    // socket timeout bounding the transfer, or when cancel() interrupts.
                    httpclient.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LOG.e(e, TAG, "Interrupted:%s", req.getURI().toString());
                } finally {
                    mCurrentThread = null;
                }
            }
            // False after an interrupt or any IOException from execute, including a cancelled
            // upload. The future is cancelled and the failure is reported as a network error.
            if (connecter.connectedFlag == false) {
                if (future != null) {
                    future.cancel(true);
                }
                throw new SocketTimeoutException("Cancel Upload");
            }
            HttpResponse response = connecter.response;
            // Unlike doGetProcess, the status is not checked, so mResBody receives whatever body
            // an error response carries.
            mHttpStatus = response.getStatusLine().getStatusCode();
            DebugUtil.LOG.d(TAG, "doPostProcess HttpStatus=" + mHttpStatus);
            Header[] headers = response.getAllHeaders();
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            // Header names are lower-cased; for a repeated header the last value wins in
            // mResHeaders, while every Set-Cookie value is collected.
            for (Header header : headers) {
                String key = header.getName().toLowerCase();
                String value = header.getValue();
                dump(key + "=" + value);
                mResHeaders.put(key, value);
                if (key.equals(SET_COOKIE)) {
                    /* getHeaderField(SET_COOKIE) value */
                    cookies.add(value);
                }
            }

            SessionManager.getInstance().setCookie(mUrl, cookies);

            in = getContent(response);
            // The body is read from the response already received on the posted thread, here on
            // the calling thread, checking for cancellation after each 4 KB chunk.
            out = new ByteArrayOutputStream();

            do {
                int size = in.read(buff);
                if (size > 0) {
                    out.write(buff, 0, size);
                } else {
                    break;
                }
            } while (isCancel() == false);

            if (isCancel()) {
                throw new IOException("cancel upload");
            }

            mResBody = out.toByteArray();
            dump("--body--");
            dump(mResBody);
            if (out != null) {
                out.close();
            }
            out = null;
            in.close();
            in = null;

         } catch (FileNotFoundException e) {
            // Raised when the upload file cannot be opened; mFileError lets callers tell a missing
            // file from a network failure.
            DebugUtil.LOG.w(e, TAG, "File Error");
            mNetworkError = true;
            mHttpStatus = -1;
            mFileError = true;
         } catch (Exception e) {
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
            // An upload that wrote every byte but then failed, for example while reading the
            // response or through cancellation afterwards, is flagged as finished.
            if (entity != null && entity.isUploadEnd()) {
                mUploadEnd = true;
            }
         } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (inf != null) {
                try {
                    inf.close();
                } catch (IOException e) {
                }
            }
            // Shutting the manager down closes this call's connections; the client cannot be
            // reused afterwards.
            httpclient.getConnectionManager().shutdown();
         }
     }

    /**
     * REST API用のHTTP通信処理(JSON)。ファイルアップロードに対応
     */
    private void doRestPostProcess() {
        // Same flow as doPostProcess, except that byte bodies are sent as application/json and no
        // default User-Agent is added.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpRequestBase req = null;
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(new Scheme("http",
                new PlainSocketFactory(), 80));
        registry.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        DebugUtil.LOG.d(TAG, "url = " + mUrl.toString());
        if (!getConst().STREAMING_URL_IGNORE_TRUST) {
            registry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        } else {
            DebugUtil.LOG.d(TAG, "MyTrustManager");
            MyTrustManager mgr = new MyTrustManager(mUrl.getHost());
            registry.register(new Scheme("https", new MySSLSocketFactory(
                    new TrustManager[] {mgr}), 443));
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);

        params = httpclient.getParams();

        InputStream in = null;
        ByteArrayOutputStream out = null;
        UploadRequestEntity entity = null;
        try {
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);
            // Declared inside try, so it is not closed in this method's finally block.
            FileInputStream inf = null;

            switch (mMethod) {
            case 0: // GET
                HttpGet httpget = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget;
                break;
            case 3: // DELETE
                HttpDelete httpdel = new HttpDelete(mUrl.toURI());
                req = (HttpRequestBase)httpdel;
                break;
            case 1: // POST
                if (mReqBody != null || mUploadFile != null) {
                    HttpPost httppost = new HttpPost(mUrl.toURI());
                    req = (HttpRequestBase) httppost;

                    if (mReqBody != null) {
                        ByteArrayEntity byteentity;
                        byteentity = new ByteArrayEntity(mReqBody);
                        // JSON content type marks this as the REST variant.
                        byteentity.setContentType(JSON);
                        /* byte型の場合はsetEntity(byteentity)のみ */
                        httppost.setEntity(byteentity);
                    } else {
                        /* ファイルをアップロードの場合 */
                        inf = new FileInputStream(mUploadFile);
                        int flen = inf.available();
                        /* ファイルサイズに合わせたタイムアウト値をリクエストに設定 */
                        Double timeoutmilis = ((((double)(flen / 1048576) * 0.15) + 60.0) * 1000.0);
                        DebugUtil.LOG.i(TAG, "upload timeout(milliseconds)=" + timeoutmilis.intValue());
                        HttpConnectionParams.setSoTimeout(params, timeoutmilis.intValue());
                        InputStreamEntity infEntity;
                        infEntity = new InputStreamEntity(inf, flen);
                        entity = new UploadRequestEntity(infEntity, mListener, flen);
                        httppost.setEntity(entity);
                    }
                } else {
                    /* リクエストボディとアップロードファイルがない場合は、GETになる */
                    HttpGet httpget2 = new HttpGet(mUrl.toURI());
                    req = (HttpRequestBase)httpget2;
                }
                break;

            case 2: // PUT
                if (mReqBody != null || mUploadFile != null) {
                    HttpPut httpput = new HttpPut(mUrl.toURI());
                    req = httpput;

                    if (mReqBody != null) {
                        ByteArrayEntity byte_entity;
                        byte_entity = new ByteArrayEntity(mReqBody);
                        byte_entity.setContentType(JSON);

                        httpput.setEntity(byte_entity);
                    }
                }
                break;
            }

            /* リクエストが作成されていない場合は、GETになる */
            if (req == null) {
                HttpGet httpget3 = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget3;
            }

            dump(CommonConstants.METHOD[mMethod] + " " + mUrl.toString());
            dump("--Request Header--");
            // Only caller headers are sent; a matching User-Agent is just logged.
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    dump(key + "=" + mReqHeaders.get(key));
                    req.addHeader(key, mReqHeaders.get(key));
                    if (key != null && key.equalsIgnoreCase("User-Agent")) {
                        dump("setRequestProperty => " + key + "=" + mReqHeaders.get(key));
                    }
                }
            }

            /* setRequestProperty("Cookie") 設定 */
            String cookie = SessionManager.getInstance().getCookie(mUrl);
            DebugUtil.LOG.d(TAG, "Cookie: %d chars", cookie.length());
            if (cookie.length() > 0) {
                dump("Cookie=" + cookie);
                req.addHeader(COOKIE, cookie);
            }
            dump("--Request Body--");
            dump(mReqBody);

            UploadRunnable connecter = new UploadRunnable();
            Future<?> future = null;
            // Same monitor handshake and cancel hook as doPostProcess.
            synchronized (httpclient) {
                connecter.client = httpclient;
                connecter.req = req;
                future = Util.postThread(connecter);
                try {
                    mCurrentThread = Thread.currentThread();
                    httpclient.wait();
                } catch (InterruptedException e) {
                    DebugUtil.LOG.e(e, TAG, "Interrupted:%s", req.getURI().toString());
                } finally {
                    mCurrentThread = null;
                }
            }
            if (connecter.connectedFlag == false) {
                if (future != null) {
                    future.cancel(true);
                }
                throw new SocketTimeoutException("Cancel Upload");
            }
            HttpResponse response = connecter.response;
            mHttpStatus = response.getStatusLine().getStatusCode();
            DebugUtil.LOG.d(TAG, "doPostProcess HttpStatus=" + mHttpStatus);
            Header[] headers = response.getAllHeaders();
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            for (Header header : headers) {
                String key = header.getName().toLowerCase();
                String value = header.getValue();
                dump(key + "=" + value);
                mResHeaders.put(key, value);
                if (key.equals(SET_COOKIE)) {
                    /* getHeaderField(SET_COOKIE) value */
                    cookies.add(value);
                }
            }

            SessionManager.getInstance().setCookie(mUrl, cookies);

            in = getContent(response);
            out = new ByteArrayOutputStream();

            do {
                int size = in.read(buff);
                if (size > 0) {
                    out.write(buff, 0, size);
                } else {
                    break;
                }
            } while (isCancel() == false);

            if (isCancel()) {
                throw new IOException("cancel upload");
            }

            mResBody = out.toByteArray();
            dump("--body--");
            dump(mResBody);
            if (out != null) {
                out.close();
            }
            out = null;
            in.close();
            in = null;

         } catch (FileNotFoundException e) {
            DebugUtil.LOG.w(e, TAG, "File Error");
            mNetworkError = true;
            mHttpStatus = -1;
            mFileError = true;
         } catch (Exception e) {
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
            // Same rule as doPostProcess: failures after the whole file was written set
            // mUploadEnd.
            if (entity != null && entity.isUploadEnd()) {
                mUploadEnd = true;
            }
         } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            // Releases the connections of this call's private client.
            httpclient.getConnectionManager().shutdown();
         }
     }

    /**
     * ユビライブ申請用のPOST処理
     */
    @SuppressWarnings("deprecation")
    private void doPostUbiLiveProcess() {
        // A form POST run directly on the calling thread. It sends neither the Cookie header nor a
        // default User-Agent, and does not use the UploadRunnable handshake, so cancel() cannot
        // interrupt the request itself; cancellation is only noticed while the response body is
        // read.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpRequestBase req = null;
        SchemeRegistry registry = new SchemeRegistry();

        // Only http is registered here; https is added by the branch below, and which factory is
        // used depends on the override.
        registry.register(new Scheme("http",
                new PlainSocketFactory(), 80));

        DebugUtil.LOG.d(TAG, "streaming url = " + mUrl.toString());
        if (!getConst().STREAMING_URL_IGNORE_TRUST) {
            registry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        } else {
            DebugUtil.LOG.d(TAG, "MyTrustManager");
            MyTrustManager mgr = new MyTrustManager(mUrl.getHost());
            registry.register(new Scheme("https", new MySSLSocketFactory(
                    new TrustManager[] {mgr}), 443));
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);

        params = httpclient.getParams();

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);


            switch (mMethod) {
                case 1: // POST
                    // Without a request body no POST is built, and req falls back to GET.
                    if (mReqBody != null) {
                        HttpPost httppost = new HttpPost(mUrl.toURI());
                        req = (HttpRequestBase) httppost;
                        if (mReqBody != null) {
                            ByteArrayEntity byteentity;
                            byteentity = new ByteArrayEntity(mReqBody);
                            byteentity.setContentType(X_WWW_FORM);
                            /* byte型の場合はsetEntity(byteentity)のみ */
                            httppost.setEntity(byteentity);
                        }
                    }
                    break;
            }

            // Reached for a POST with no body, since doUbiLiveProcess only calls in for POST.
            if (req == null) {
                HttpGet httpget = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget;
            }

            dump(CommonConstants.METHOD[mMethod] + " " + mUrl.toString());
            dump("--Request Header--");
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    dump(key + "=" + mReqHeaders.get(key));
                    req.addHeader(key, mReqHeaders.get(key));
                }
            }

            dump("--Request Body--");
            dump(mReqBody);
            // Blocks the calling thread until the response headers arrive or the 45000 ms socket
            // timeout expires.
            HttpResponse response = httpclient.execute(req);
            mHttpStatus = response.getStatusLine().getStatusCode();
            dump("--Response Code--");
            dump(mHttpStatus + "");
            Header[] headers = response.getAllHeaders();
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            // Response header names are lower-cased into mResHeaders, so getResponseHeader needs
            // lower-case keys.
            for (Header header : headers) {
                String key = header.getName().toLowerCase();
                String value = header.getValue();
                dump(key + "=" + value);
                mResHeaders.put(key, value);
                if (key.equals(SET_COOKIE)) {
                    /* getHeaderField(SET_COOKIE) value */
                    cookies.add(value);
                }
            }

            in = getContent(response);
            // The whole body is collected in memory; a cancel during reading throws and sets the
            // network-error state.
            out = new ByteArrayOutputStream();
            do {
                int size = in.read(buff);
                if (size > 0) {
                    out.write(buff, 0, size);
                } else {
                    break;
                }
            } while (isCancel() == false);

            if (isCancel()) {
                throw new IOException("cancel upload");
            }
            mResBody = out.toByteArray();
            dump("--body--");
            dump(mResBody);
            if (out != null) {
                out.close();
            }
            out = null;
            in.close();
            in = null;

        } catch (Exception e) {
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * 顔年齢判定用のPOST処理
     */
    @SuppressWarnings("deprecation")
    private void doPostEstimateFaceProcess() {
        // Same flow as doPostUbiLiveProcess: a form-encoded POST with a GET fallback, executed on
        // the calling thread with its own client that is shut down afterwards.
        byte[] buff = new byte[HTTP_BUF_SIZE];
        HttpRequestBase req = null;
        SchemeRegistry registry = new SchemeRegistry();

        registry.register(new Scheme("http",
                new PlainSocketFactory(), 80));

        DebugUtil.LOG.d(TAG, "streaming url = " + mUrl.toString());
        if (!getConst().STREAMING_URL_IGNORE_TRUST) {
            registry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
        } else {
            DebugUtil.LOG.d(TAG, "MyTrustManager");
            MyTrustManager mgr = new MyTrustManager(mUrl.getHost());
            registry.register(new Scheme("https", new MySSLSocketFactory(
                    new TrustManager[] {mgr}), 443));
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(
                params, registry);
        DefaultHttpClient httpclient = new DefaultHttpClient(manager, params);

        params = httpclient.getParams();

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT_MILLIS);


            switch (mMethod) {
                case 1: // POST
                    if (mReqBody != null) {
                        HttpPost httppost = new HttpPost(mUrl.toURI());
                        req = (HttpRequestBase) httppost;
                        if (mReqBody != null) {
                            ByteArrayEntity byteentity;
                            byteentity = new ByteArrayEntity(mReqBody);
                            byteentity.setContentType("application/x-www-form-urlencoded");
                            /* byte型の場合はsetEntity(byteentity)のみ */
                            httppost.setEntity(byteentity);
                        }
                    }
                    break;
            }

            if (req == null) {
                HttpGet httpget = new HttpGet(mUrl.toURI());
                req = (HttpRequestBase)httpget;
            }

            dump(CommonConstants.METHOD[mMethod] + " " + mUrl.toString());
            dump("--Request Header--");
            if (mReqHeaders != null) {
                for (String key : mReqHeaders.keySet()) {
                    dump(key + "=" + mReqHeaders.get(key));
                    req.addHeader(key, mReqHeaders.get(key));
                }
            }else{
                // With no caller headers, the request's current headers are logged at error level
                // instead of being added.
                Header[] head = req.getAllHeaders();
                for(int i=0; i<head.length; i++){
                    Log.e(TAG, "headreq i: " + head[i].getName() + " = " + head[i].getValue());
                }
            }

            dump("--Request Body--");
            dump(mReqBody);
            // No posted thread and no mCurrentThread, so cancel() cannot interrupt this call.
            HttpResponse response = httpclient.execute(req);
            mHttpStatus = response.getStatusLine().getStatusCode();
            dump("--Response Code--");
            dump(mHttpStatus + "");
            Header[] headers = response.getAllHeaders();
            List<String> cookies = new ArrayList<String>();
            mResHeaders = new HashMap<String, String>();

            dump("--Response Header--");
            for (Header header : headers) {
                String key = header.getName().toLowerCase();
                String value = header.getValue();
                dump(key + "=" + value);
                mResHeaders.put(key, value);
                if (key.equals(SET_COOKIE)) {
                    /* getHeaderField(SET_COOKIE) value */
                    cookies.add(value);
                }
            }

            in = getContent(response);
            out = new ByteArrayOutputStream();
            do {
                int size = in.read(buff);
                if (size > 0) {
                    out.write(buff, 0, size);
                } else {
                    break;
                }
            } while (isCancel() == false);

            if (isCancel()) {
                throw new IOException("cancel upload");
            }
            mResBody = out.toByteArray();
            dump("--body--");
            dump(mResBody);
            if (out != null) {
                out.close();
            }
            out = null;
            in.close();
            in = null;

        } catch (Exception e) {
            DebugUtil.LOG.w(e, TAG, "Network Error");
            mNetworkError = true;
            mHttpStatus = -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * プロセスキャンセル。HTTP通信スレッドに割込み
     */
    @Override
    public synchronized void cancel() {
        // Synchronised so reading mCurrentThread does not overlap with other synchronised calls on
        // this process. The interrupt only wakes the wait in doPostProcess or doRestPostProcess;
        // the other workers notice cancellation through isCancel().
        super.cancel();
        if (mCurrentThread != null) {
            mCurrentThread.interrupt();
        }
    }

    /**
     * HTTPステータスエラーチェック
     * @return ステータスエラー：false
     */
    private boolean checkHttpStatusCode() {
        // Integer division picks the class: 404 / 100 is 4, so the result is false; 503 gives
        // false; 302 gives true; 0, meaning no status was read, also gives false. 1xx, 2xx and 3xx
        // all count as success.
        if (mHttpStatus / 100 == 4 || mHttpStatus / 100 == 5 || mHttpStatus == 0) {
            return false;
        }
        return true;
    }

    /**
     * バイト配列ダンプ
     * @param b
     */
    void dump(byte[] b) {
        // Null bodies log nothing; when mDumpData is false only a placeholder is logged.
        if (DebugUtil.DEBUG) {
            if (b == null) {
                return;
            }
            if (mDumpData) {
                // Decodes with the platform default charset, so non-text bodies log as unreadable
                // characters.
                String value = new String(b);
                dump(value);
            } else {
                dump("...");
            }
        }
    }

    /**
     * 文字列ダンプ
     * @param s
     */
    void dump(String s) {
        // Logs only in DEBUG builds; null strings are skipped.
        if (DebugUtil.DEBUG) {
            if (s == null) {
                return;
            }
            DebugUtil.LOG.d(TAG, "" + s);
        }
    }

    /**
     * Apache layered socket factory used for https in the HttpClient workers. Each socket it
     * creates gets a TLS context built from the given trust managers and is checked with the
     * browser-compatible hostname verifier.
     */
    private static class MySSLSocketFactory implements LayeredSocketFactory {

        private TrustManager[] mTrustManagers;

        MySSLSocketFactory(TrustManager[] trustManagers) {
            mTrustManagers = trustManagers;
        }

        @Override
        public Socket createSocket() throws IOException {
            return getSocketFactory().createSocket();
        }

        @Override
        public Socket connectSocket(Socket sock, String host, int port,
                InetAddress localAddress, int localPort, HttpParams params)
                throws IOException, UnknownHostException,
                ConnectTimeoutException {

            // A negative local port means "any port", the same as 0.
            if (localPort < 0)
                localPort = 0;

            // Binds only when a specific local address or port was asked for; otherwise the system
            // chooses.
            if ((localAddress != null) || (localPort > 0)) {
                sock.bind(new InetSocketAddress(localAddress, localPort));
            }

            // Uses the client's connection timeout, TIMEOUT_MILLIS in the workers that create this
            // factory.
            sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            if (sock instanceof SSLSocket) {
                // Throws if the certificate does not match the host name, which aborts the
                // request.
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) sock);
            }
            return sock;
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException, UnknownHostException {

            // Layers TLS over an already-connected socket; the hostname check applies here as
            // well.
            Socket sslSocket = getSocketFactory().createSocket(socket, host, port, autoClose);
            if (sslSocket instanceof SSLSocket) {
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) sslSocket);
            }
            return sslSocket;
        }

        /**
         * A new SSLContext is built for every socket. Setup failures are rethrown unchecked,
         * because the callers' signatures only allow IOException.
         */
        private javax.net.ssl.SSLSocketFactory getSocketFactory() {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, mTrustManagers, null);
                return context.getSocketFactory();
            } catch (KeyManagementException e) {
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            // The connection manager uses this to decide whether a socket is secure.
            return (sock instanceof SSLSocket);
        }
    }

    /**
     * Looks up the platform default X509 trust manager once, at construction, and passes every
     * check on to it; the host name argument is not used.
     */
    private class MyTrustManager implements X509TrustManager {

        private X509TrustManager mDefaultTrustManager;

        MyTrustManager(String hostname) {

            final TrustManagerFactory tmFactory;
            try {
                String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                tmFactory = TrustManagerFactory.getInstance(algorithm);
                tmFactory.init((KeyStore) null);

                TrustManager[] tms = tmFactory.getTrustManagers();
                // The first X509TrustManager offered by the default factory is kept.
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        mDefaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                // Lookup errors are only logged, leaving mDefaultTrustManager null, which makes
                // every later check below fail.
                DebugUtil.LOG.w(e, TAG);
            } catch (KeyStoreException e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // With no default manager, every client chain is rejected.
            if (mDefaultTrustManager == null) {
                throw new CertificateException("X509TrustManager not found");
            }
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // With no default manager, every server chain is rejected, so the handshake fails.
            if (mDefaultTrustManager == null) {
                throw new CertificateException("X509TrustManager not found");
            }
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array stands for "no accepted issuers" when the lookup failed.
            if (mDefaultTrustManager == null) {
                return new X509Certificate[0];
            }
            return mDefaultTrustManager.getAcceptedIssuers();
        }

    }

    /**
     * HttpEntity that forwards every property to the wrapped stream entity and only changes
     * writeTo, so that bytes can be counted and the upload stopped while it is sent.
     */
    private class UploadRequestEntity implements HttpEntity {
        private final InputStreamEntity mEntity;
        /* アップロードするファイルのバイト数 */
        private int mContentByte;
        /* 現在のアップロードするバイト数 */
        private int mProgressByte;
        /**
         * When null, no bytes are counted, so mProgressByte stays 0 and isUploadEnd is true only
         * for a content length of 0.
         */
        private IListener mProgress;

        /**
         * Output wrapper that counts bytes for progress and checks cancellation before each write,
         * whichever write overload the entity uses.
         */
        private class ProgressOutputStream extends OutputStream {

            private OutputStream mOutputStream;
            private long mLastCallbackTime;

            public ProgressOutputStream(OutputStream outputStream) {

                mOutputStream = outputStream;
                // The count restarts each time writeTo runs, so a repeated send reports progress
                // from zero again.
                mProgressByte = 0;
                mLastCallbackTime = new Date().getTime();
            }

            @Override
            public void close() throws IOException {
                mOutputStream.close();
            }

            @Override
            public void flush() throws IOException {
                mOutputStream.flush();
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                // Closing the underlying stream before throwing aborts the transfer; execute then
                // fails with this IOException and the worker reports a network error.
                if (isCancel() == true) {
                    close();
                    throw new IOException("cancel upload");
                }
                mOutputStream.write(buffer, offset, count);
                checkProgress(count);
            }

            @Override
            public void write(byte[] buffer) throws IOException {
                if (isCancel() == true) {
                    close();
                    throw new IOException("cancel upload");
                }
                mOutputStream.write(buffer);
                checkProgress(buffer.length);
            }

            @Override
            public void write(int oneByte) throws IOException {
                if (isCancel() == true) {
                    close();
                    throw new IOException("cancel upload");
                }
                mOutputStream.write(oneByte);
                checkProgress(1);
            }

            /**
             * Counts bytes and calls back at most once per CALLBACK_TIME, plus once at the end of
             * the upload.
             */
            private void checkProgress(int size) {
                if (mProgress != null) {
                    mProgressByte += size;
                    long now = new Date().getTime();
                    // Example: with 8192 bytes to send, written as two 4096-byte chunks 200 ms
                    // apart, the first chunk raises no callback, and the second reaches 8192 ≥
                    // 8192 and reports 100.
                    if (now - mLastCallbackTime > CALLBACK_TIME || mProgressByte >= mContentByte) {
                        mLastCallbackTime = now;

                        double progress = 0;
                        // A zero content length would divide by zero, so it reports 0 percent;
                        // since 0 ≥ 0, each write then raises a callback.
                        if (mContentByte != 0) {
                            progress = (((double)mProgressByte / mContentByte) * 100);
                        }
                        mProgress.onUploadProgress(mProgressByte, mContentByte, (int)progress);
                    }
                }
            }

        };

        /**
         * ContentLength is the available() figure from the worker and is the denominator for every
         * percentage.
         */
        public UploadRequestEntity(InputStreamEntity entity,
                IListener progress, int ContentLength) {
            mEntity = entity;
            mProgress = progress;
            mContentByte = ContentLength;
        }

        /**
         * True once counted bytes reach the declared length; the worker only asks this after a
         * failure.
         */
        public boolean isUploadEnd() {
            return (mProgressByte >= mContentByte);
        }

        @Override
        public boolean isRepeatable() {
            return mEntity.isRepeatable();
        }

        @Override
        public boolean isChunked() {
            return mEntity.isChunked();
        }

        @Override
        public long getContentLength() {
            return mEntity.getContentLength();
        }

        @Override
        public Header getContentType() {
            return mEntity.getContentType();
        }

        @Override
        public Header getContentEncoding() {
            return mEntity.getContentEncoding();
        }

        @Override
        public InputStream getContent() throws IOException,
                IllegalStateException {
            return mEntity.getContent();
        }

        /**
         * Wraps the output so that the inner entity's writes are counted and can be cancelled.
         */
        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            /* 進捗通知のため、出力ストリームをラップする */
            OutputStream placeholder = new ProgressOutputStream(outstream);
            /* アップロードデータをラップしたストリームへ書き込む。 */
            mEntity.writeTo(placeholder);
        }

        @Override
        public boolean isStreaming() {
            return mEntity.isStreaming();
        }

        @Override
        public void consumeContent() throws IOException {
            mEntity.consumeContent();
        }

    }

    /**
     * Runs con.connect() on a pool thread and reports back through the flags and con's monitor.
     * The flags are shared with the thread that waits in doGetProcess or doGetWebProcess.
     */
    private class ConnecterRunnable implements Runnable {
        protected HttpURLConnection con;
        protected boolean connectedFlag = false;
        protected boolean finishedFlag = false;

        @Override
        public void run() {

            try {
                DebugUtil.LOG.d(TAG, "Connecting:%s", con.getURL().toString());
                // If the waiting thread has already given up, the connect is skipped.
                if (finishedFlag == false) {
                    con.connect();
                }
                // Taking con's monitor here blocks until the waiter has released it in wait() or
                // left its block, which orders the flag write with the waiter's check.
                synchronized (con) {
                    connectedFlag = true;
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "Connecter:%s", con.getURL().toString());
            } finally {
                // Notify is sent on failure too, so the waiter wakes at once instead of waiting
                // the full 15000 ms; connectedFlag stays false in that case.
                synchronized (con) {
                    con.notify();
                }
                // If the waiter timed out, a connection that succeeded late is closed here,
                // because no one else will use it.
                if (finishedFlag == true) {
                    con.disconnect();
                }
            }
        }

    }

    /**
     * Marks a failed write to the local temporary file, so doGetProcess can report it apart from
     * network failures.
     */
    private static class DownloadIOException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Runs client.execute on a pool thread for doPostProcess and doRestPostProcess, stores the
     * response and wakes the thread waiting on the client's monitor.
     */
    private class UploadRunnable implements Runnable {
        protected HttpRequestBase req;
        protected HttpClient client;
        protected HttpResponse response = null;
        protected boolean connectedFlag = false;

        @Override
        public void run() {

            try {
                DebugUtil.LOG.d(TAG, "Uploading:%s", req.getURI().toString());
                // Blocks for the whole upload and the response headers; a cancelled upload
                // surfaces here as an IOException.
                HttpResponse httpResponse = client.execute(req);
                response = httpResponse;
                // Set only after the response is stored, so a waiter that sees true can read
                // response.
                synchronized (client) {
                    connectedFlag = true;
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "Uploading:%s", req.getURI().toString());
            } finally {
                // Notifies in every case, including runtime failures, so the waiting thread is not
                // left blocked; without it, the untimed wait in the worker would never end.
                synchronized (client) {
                    client.notify();
                }
                DebugUtil.LOG.d(TAG, "Finished:%s", req.getURI().toString());
            }
        }

    }
}
