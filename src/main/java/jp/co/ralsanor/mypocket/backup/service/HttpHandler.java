/*
 * Sends one HTTPS request and keeps its status, lowercased response headers and body for the
 * caller, who sets the method, headers and body, then calls doProcess on the same thread and reads
 * the results afterwards. Non-POST/PUT methods go through HttpsURLConnection; POST and PUT go
 * through a per-call Apache HttpClient with a progress-counting request entity. In both paths the
 * blocking connect or execute runs on a worker posted with CommonUtils.postThread, while the
 * calling thread waits on a shared monitor that the worker notifies when it finishes. Cookies are
 * read from and written back to SessionManager for the URL on every request that reaches the
 * server, and cancel() can stop a transfer from another thread.
 */
package jp.co.ralsanor.mypocket.backup.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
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

import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class HttpHandler {
    private static final String TAG = "HttpHandler";

    /**
     * Chunk size for each read of the response stream into the in-memory body buffer.
     */
    private static final int HTTP_BUF_SIZE = 4096;

    //
    // Local Constants
    //

    private static final String USER_AGENT = "User-Agent";
    /**
     * Lowercase because both paths lowercase response header names before comparing them with
     * this.
     */
    private static final String SET_COOKIE = "set-cookie";
    private static final String COOKIE = "Cookie";

    /**
     * Used as the connect and read timeout in both paths, and as the upper bound of the GET-path
     * wait for the connecting worker.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    // Connection target fixed at build time
    private static final int COMMUNICATION_TYPE = 1;
    private static final int COMMUNICATION_TYPE_STAGING = 3;

    //
    // Variables
    //

    private final MyPocketService mService;
    private boolean mCanceled;
    /**
     * Method code: doProcess sends 1 and 2 to the HttpClient path (POST and PUT); every other
     * value, including the default 0, goes to the HttpsURLConnection path.
     */
    private int mMethod;
    private URL mUrl;
    private HashMap<String, String> mReqHeaders;
    /**
     * Filled only after a response arrives, keyed by lowercased header name; stays null if the
     * request never got that far.
     */
    private HashMap<String, String> mResHeaders;
    private byte[] mReqBody;
    private byte[] mResBody;
    /**
     * Stays 0 when no response was read; checkHttpStatusCode treats 0 as a failure.
     */
    private int mHttpStatus;
    /**
     * Set by the catch block of either path on any exception and never cleared, so one handler
     * reports the first failure for good.
     */
    private boolean mNetworkError;
    /**
     * Holds the caller thread only while the POST/PUT path is waiting for its worker, so cancel()
     * has something to interrupt; null at all other times, including the whole GET path.
     */
    private Thread mCurrentThread;
    /**
     * Total bytes already written into the outgoing request body by ProgressOutputStream; cancel()
     * interrupts the waiting thread only while this is still 0.
     */
    private long mUploadlength = 0;
    private String mContentType;
    private ClientConnectionManager mConman;

    private HostnameVerifier allhost = new HostnameVerifier() {
        @Override
        public boolean verify(String arg0, SSLSession arg1) {
            return true;
        }
    };
    private TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        @Override
        public void checkServerTrusted(final X509Certificate[] certs, final String authType) {
        }
        @Override
        public void checkClientTrusted(final X509Certificate[] certs, final String authType) {
        }
    }};

    /**
     * Starts with method 0, so a handler with no body and no setHttpMethod call takes the
     * HttpsURLConnection path.
     */
    public HttpHandler(MyPocketService service, URL url) {
        mService = service;
        mCanceled = false;
        mMethod = 0;
        mUrl = url;
        mReqHeaders = null;
        mResHeaders = null;
        mReqBody = null;
        mResBody = null;
        mHttpStatus = 0;
        mNetworkError = false;
        mCurrentThread = null;
        mContentType = null;
        mConman = null;
    }

    public void setClientConnectionManager(ClientConnectionManager conman) {
        mConman = conman;
    }

    public ClientConnectionManager getClientConnectionManager() {
        return mConman;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public byte[] getResponseData() {
        return mResBody;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public void setHttpMethod(int method) {
        mMethod = method;
    }

    /**
     * Keys must be lowercase to match, because stored names are lowercased; returns null before
     * any response or for an absent header.
     */
    public String getResponseHeader(String key) {
        return mResHeaders != null ? mResHeaders.get(key) : null;
    }

    public void setRequestHeader(String key, String value) {
        if (mReqHeaders == null) {
            mReqHeaders = new HashMap<String, String>();
        }
        mReqHeaders.put(key, value);
    }

    /**
     * Setting a body upgrades method 0 or 3 to 1 (POST) but leaves 2 (PUT) alone, so call
     * setHttpMethod before this; a later setHttpMethod(0) would overwrite the upgrade and the body
     * would be ignored by the GET path.
     */
    public void setRequestBody(byte[] data) {
        mReqBody = data;
        if(mMethod == 0 || mMethod == 3) {
            mMethod = 1;
        }
    }

    public boolean isNetworkError() {
        return mNetworkError;
    }

    /**
     * Runs synchronously on the caller's thread and returns only after the response is fully read
     * or the attempt has failed; results are then read with the getters.
     */
    public void doProcess() {

        // Any non-HTTPS URL returns at once without touching the network or the error flag,
        // leaving status 0 and a null body.
        if(mUrl == null || !mUrl.getProtocol().equalsIgnoreCase("https")) {
            return;
        }

        // Methods 1 (POST) and 2 (PUT) go through the HttpClient path
        switch(mMethod) {
            case 1:
                doPostProcess();
                break;
            case 2:
                doPostProcess();
                break;
            // Method 0, 3 and any unknown code fall through to the HttpsURLConnection path.
            case 0:
                doGetProcess();
                break;
            case 3:
            default:
                doGetProcess();
                break;
        }
    }

    /**
     * Opens the connection, applies headers and cookies, connects on a worker with a bounded wait,
     * stores response headers and cookies, then reads the whole body (or the error body for
     * failure statuses) into mResBody.
     */
    private void doGetProcess() {
        byte[] buff = new byte[HTTP_BUF_SIZE];

        HttpsURLConnection conn = null;
        InputStream resStream = null;
        ByteArrayOutputStream outStream = null;

        try {
            // 接続
            conn = (HttpsURLConnection) mUrl.openConnection();
            // The connect timeout bounds the worker's own connect; the read timeout bounds each
            // later read of the body.
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.setDoInput(true);

            final int communicationType = COMMUNICATION_TYPE;
            switch (communicationType) {
                case COMMUNICATION_TYPE_STAGING: {
                    ignoreValidateCertification();
                    break;
                }
                default:
                    break;
            }

            // mMethod is used as an index into CommonConstants.METHOD; a value that is not a valid
            // index throws here, and the catch below records it as a network error.
            conn.setRequestMethod(CommonConstants.METHOD[mMethod]);

            // Set Header
            if( mReqHeaders != null ) {
                // setRequestProperty replaces earlier values, so the User-Agent set just after
                // this loop wins over any caller-supplied one.
                for(String key : mReqHeaders.keySet()) {
                    conn.setRequestProperty(key, mReqHeaders.get(key));
                }
            }
            conn.setRequestProperty(USER_AGENT, mService.getConst().DEFAULT_USER_AGENT1);
            String cookie = SessionManager.getInstance().getCookie(mUrl);
            DebugUtil.LOG.d(TAG, "Cookie: %s", cookie);
            // The Cookie header is added only when the session manager returns a non-empty string
            // for this URL.
            if(cookie.length() > 0) {
                conn.setRequestProperty(COOKIE, cookie);
            }

            // 接続
            ConnecterRunnable connecter = new ConnecterRunnable();

            Future<?> future = null;
            // The worker is posted while this thread holds the connection's monitor, and wait
            // releases it, so the worker's notify cannot be sent before this thread is waiting.
            synchronized (conn) {
                connecter.con = conn;
                future = CommonUtils.postThread(connecter);
                DebugUtil.LOG.d(TAG, "Start:%s", conn.getURL().toString());
                try {
                    // Returns on the worker's notify, on timeout after 15000 ms, or on interrupt;
                    // only connectedFlag tells which of these was a successful connect.
                    conn.wait(TIMEOUT_MILLIS);
                } catch(InterruptedException ex) {
                    DebugUtil.LOG.d(TAG, "Interrupted..manual disconnect:%s", conn.getURL().toString());
                }
            }
            // A failed connect also leaves the flag false, because the worker only sets it after
            // connect returns, so both a timeout and a connect error end here as a network error.
            if (!connecter.connectedFlag) {
                if (future != null) {
                    future.cancel(true);
                }
                // Tells a worker still running that it must disconnect when its connect finally
                // returns, or skip connecting if it has not started yet.
                connecter.finishedFlag = true;
                throw new SocketTimeoutException("Connection Timeout.");
            }

            Map<String,List<String>> headers = conn.getHeaderFields();
            List<String> cookies = new LinkedList<String>();
            mResHeaders = new HashMap<String, String>();
            for(String key : headers.keySet()) {
                // HttpURLConnection reports the status line under a null key, which this check
                // skips.
                if( key != null ) {
                    String name = key.toLowerCase();
                    // Only the first value of each header is kept in mResHeaders; every Set-Cookie
                    // value under one key is passed to the session manager.
                    String value = headers.get(key).get(0);
                    DebugUtil.LOG.d(TAG, "doGetProcess: resheader: [%s]=[%s]", name, value);
                    mResHeaders.put(name, value);
                    if( name.equals(SET_COOKIE) ) {
                        DebugUtil.LOG.d(TAG, "doGetProcess: cookies.add(%s)", value);
                        cookies.addAll(headers.get(key));
                    }
                }
            }
            // Called even when the list is empty, so the session manager sees every response's
            // cookie set for this URL.
            SessionManager.getInstance().setCookie(mUrl, cookies);

            // 結果チェック
            mHttpStatus = conn.getResponseCode();

            // A failure status reads the error stream instead, because getInputStream throws for
            // such responses; a missing error stream becomes an empty body.
            if(checkHttpStatusCode()) {
                resStream = conn.getInputStream();
            } else{
                resStream = conn.getErrorStream();
                if(resStream == null) {
                    resStream = new ByteArrayInputStream(new byte[0]);
                }
            }

            outStream = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1; a cancel between chunks throws, so a
            // canceled download leaves mResBody unset and flags a network error.
            while(true) {
                int size = resStream.read(buff);

                // ダウンロード終了判定
                if(size <= 0)
                    break;

                outStream.write(buff, 0, size);

                if(isCanceled()) {
                    throw new IOException("cancel upload");
                }
            }
            // Streams are closed and nulled on success so the finally block below only has to
            // close them after a failure.
            mResBody = outStream.toByteArray();
            outStream.close();
            outStream = null;
            resStream.close();
            resStream = null;
        } catch(Exception ex) {
            DebugUtil.LOG.w(ex, TAG, "Network Error");
            mNetworkError = true;
        } finally {
            // ストリームをクローズ
            if(resStream != null) {
                try {
                    resStream.close();
                } catch(IOException ex) {}
                resStream = null;
            }

            if(outStream != null) {
                try {
                    outStream.close();
                } catch(IOException ex) {}
                outStream = null;
            }

            // Disconnect runs on success and failure alike, releasing the connection after the
            // body has been copied out.
            if(conn != null) {
                conn.disconnect();
                conn = null;
            }
        }
    }

    /**
     * Builds a fresh HttpClient per call, sends POST, PUT or a fallback GET with headers and
     * cookies, waits for a worker to execute it, then stores status, headers, cookies and the full
     * body; the connection manager is shut down in every case.
     */
    private void doPostProcess() {

        byte[] buff = new byte[HTTP_BUF_SIZE];
        final int communicationType = COMMUNICATION_TYPE;

        ClientConnectionManager mConman = this.mConman;
        // Default schemes map plain http to port 80 and https to port 443 with the library's
        // standard SSL socket factory.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        switch (communicationType) {
            case COMMUNICATION_TYPE_STAGING: {
                MyTrustManager myTrustManager = new MyTrustManager(true);
                TrustManager[] trustManagers = {myTrustManager};
                SchemeRegistry sr = new SchemeRegistry();
                sr.register(new Scheme("http", new PlainSocketFactory(), 80));
                sr.register(new Scheme("https", new MySSLSocketFactory(trustManagers), 443));
                this.mConman = new SingleClientConnManager(null, sr);
                schemeRegistry.register(new Scheme("https", new MySSLSocketFactory(trustManagers), 443));
                break;
            }
        }

        // HTTP/1.1 with a UTF-8 content charset; the timeouts are added to the client's own
        // parameters below.
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // The client and its thread-safe connection manager exist only for this call and are shut
        // down in the finally block.
        HttpClient mHttpClient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, schemeRegistry), params);

        HttpRequestBase mReq = null;
        HttpResponse mRes = null;
        HttpParams httpParameters = null;

        InputStream resStream = null;
        ByteArrayOutputStream outStream = null;

        try {
            // 設定    プロトコル
            httpParameters = mHttpClient.getParams();
            // タイムアウト設定
            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MILLIS);
            // データ受信タイムアウト設定
            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MILLIS);

            if (mMethod == 1) {
                HttpPost mPostReq = new HttpPost(mUrl.toURI());
                mReq = mPostReq;
                // データセット
                if (mReqBody != null) {
                    // 送信データがある場合
                    ByteArrayEntity mEntity = new ByteArrayEntity(mReqBody);
                    if (mContentType != null) {
                        mEntity.setContentType(mContentType);
                    }
                    // The body is wrapped so that every write to the socket is counted and can be
                    // aborted by cancel().
                    UploadRequestEntity uploadEntity = new UploadRequestEntity(mEntity);
                    mPostReq.setEntity(uploadEntity);
                }
            } else if (mMethod == 2) {
                HttpPut mPutReq = new HttpPut(mUrl.toURI());
                mReq = mPutReq;
                // データセット
                if (mReqBody != null) {
                    // 送信データがある場合
                    ByteArrayEntity mEntity = new ByteArrayEntity(mReqBody);
                    if (mContentType != null) {
                        mEntity.setContentType(mContentType);
                    }
                    UploadRequestEntity uploadEntity = new UploadRequestEntity(mEntity);
                    mPutReq.setEntity(uploadEntity);
                }
            }

            // Only reached when mMethod is neither 1 nor 2, in which case the request becomes a
            // plain GET with no body.
            if (mReq == null) {
                HttpGet mGetReq = new HttpGet(mUrl.toURI());
                mReq = mGetReq;
            }

            // addHeader appends rather than replaces, so a caller-set User-Agent and the default
            // one added below are both sent.
            if (mReqHeaders != null) {
                Iterator itr = mReqHeaders.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    mReq.addHeader((String) entry.getKey(), (String) entry.getValue());
                }
            }

            mReq.addHeader(USER_AGENT, mService.getConst().DEFAULT_USER_AGENT1);
            String cookie = SessionManager.getInstance().getCookie(mUrl);
            DebugUtil.LOG.d(TAG, "Cookie: %s", cookie);
            if (cookie.length() > 0) {
                mReq.addHeader(COOKIE, cookie);
            }


            // 接続
            UploadRunnable connecter = new UploadRunnable();

            Future<?> future = null;
            // As in the GET path, the worker is posted while this thread holds the client's
            // monitor, so its notify cannot arrive before the wait begins.
            synchronized (mHttpClient) {
                connecter.client = mHttpClient;
                connecter.req = mReq;
                future = CommonUtils.postThread(connecter);

                try {
                    mCurrentThread = Thread.currentThread();
                    // Waits with no timeout, relying on the worker's finally block to notify; the
                    // connection and socket timeouts bound how long execute can run, and cancel()
                    // can interrupt this wait while no body bytes have been sent.
                    mHttpClient.wait();
                } catch (InterruptedException ex) {
                    DebugUtil.LOG.e(ex, TAG, "Interrupted:%s", mReq.getURI().toString());
                } finally {
                    mCurrentThread = null;
                }
            }
            // False when execute threw (including a canceled upload) or when this wait was
            // interrupted first; both become a network error, and the worker is interrupted
            // through its future.
            if (!connecter.connectedFlag) {
                if (future != null) {
                    future.cancel(true);
                }
                throw new SocketTimeoutException("Cancel Upload");
            }

            mRes = connecter.response;

            // 結果チェック
            mHttpStatus = mRes.getStatusLine().getStatusCode();
            Header[] headers = mRes.getAllHeaders();
            List<String> cookies = new LinkedList<String>();
            mResHeaders = new HashMap<String, String>();
            for (Header header : headers) {
                String name = header.getName().toLowerCase();
                String value = header.getValue();
                // Unlike the GET path, a repeated header name keeps the last value seen, while
                // every Set-Cookie value is still collected.
                mResHeaders.put(name, value);
                if( name.equals(SET_COOKIE) ) {
                    cookies.add(value);
                }
            }
            SessionManager.getInstance().setCookie(mUrl, cookies);

            // ダウンロード
            HttpEntity resEntity = mRes.getEntity();
            // A response without an entity gives an empty body rather than null.
            resStream = resEntity != null ? resEntity.getContent() : new ByteArrayInputStream(new byte[0]);

            outStream = new ByteArrayOutputStream();
            while (true) {
                int size = resStream.read(buff);

                // ダウンロード終了判定
                if (size <= 0)
                    break;

                outStream.write(buff, 0, size);
            }
            mResBody = outStream.toByteArray();
            outStream.close();
            outStream = null;
            resStream.close();
            resStream = null;
        } catch(Exception ex) {
            DebugUtil.LOG.w(ex, TAG, "Network Error");
            mNetworkError = true;
        } finally {
            // ストリームをクローズ
            if (resStream != null) {
                try {
                    resStream.close();
                } catch (IOException ex) {
                }
                resStream = null;
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                }
                outStream = null;
            }
            // Releases the client's connections whether the request succeeded or not, which a
            // per-call client needs since nothing else holds it.
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Delegates every entity query to the wrapped byte-array entity and only changes writeTo, so
     * length, type and repeatability are those of the original body.
     */
    private class UploadRequestEntity implements HttpEntity {
        private final ByteArrayEntity mEntity;

        public UploadRequestEntity(final ByteArrayEntity entity) {
            super();
            mEntity = entity;
            DebugUtil.LOG.d(TAG, "UploadRequestEntity: ContentLength=[%s]", String.valueOf(mEntity.getContentLength()));
        }

        public boolean isRepeatable() {
            return mEntity.isRepeatable();
        }

        public boolean isChunked() {
            return mEntity.isChunked();
        }

        public long getContentLength() {
            return mEntity.getContentLength();
        }

        public Header getContentType() {
            return mEntity.getContentType();
        }

        public Header getContentEncoding() {
            return mEntity.getContentEncoding();
        }

        public InputStream getContent() throws IOException,
                IllegalStateException {
            return mEntity.getContent();
        }

        /**
         * HttpClient calls this to send the body; routing it through ProgressOutputStream makes
         * each write count toward mUploadlength and check for cancellation.
         */
        public void writeTo(final OutputStream outstream) throws IOException {
            ProgressOutputStream progress = new ProgressOutputStream(outstream);
            mEntity.writeTo(progress);
        }

        public boolean isStreaming() {
            return mEntity.isStreaming();
        }

        public void consumeContent() throws IOException {
            mEntity.consumeContent();
        }

        /**
         * Counting pass-through stream: each write first checks the cancel flag, and on cancel
         * closes the socket stream and throws IOException so execute fails.
         */
        private class ProgressOutputStream extends OutputStream {

            private OutputStream mOutputStream;

            public ProgressOutputStream(OutputStream outputStream ){
                mOutputStream = outputStream;
            }

            @Override
            public void close() throws IOException {
                mOutputStream.close();
            }

            @Override
            public void flush() throws IOException {
                // Flush also checks cancellation, so a cancel that happens after the last write
                // still aborts before the data is pushed out.
                if(isCanceled()) {
                    close();
                    throw new IOException("cancel upload from ProgressOutputStream");
                }
                mOutputStream.flush();
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                if(isCanceled()) {
                    close();
                    throw new IOException("cancel upload from ProgressOutputStream");
                }
                mOutputStream.write(buffer, offset, count);
                // Counts after the write succeeds; once this is non-zero, cancel() no longer
                // interrupts the waiting thread and cancellation relies on these stream checks.
                addUploadlength(count);
            }

            @Override
            public void write(byte[] buffer) throws IOException {
                if(isCanceled()) {
                    close();
                    throw new IOException("cancel upload from ProgressOutputStream");
                }
                mOutputStream.write(buffer);
                addUploadlength(buffer.length);
            }

            @Override
            public void write(int oneByte) throws IOException {
                if(isCanceled()) {
                    close();
                    throw new IOException("cancel upload from ProgressOutputStream");
                }
                mOutputStream.write(oneByte);
                addUploadlength(1);
            }
        }
    }

    /**
     * Returns false for 4xx, 5xx and 0, true for every other code; for example 404 / 100 is 4 so
     * it fails, while 302 / 100 is 3 so it counts as success.
     */
    private boolean checkHttpStatusCode() {
        // 失敗判定
        if(mHttpStatus / 100 == 4) return false;
        if(mHttpStatus / 100 == 5) return false;
        if(mHttpStatus == 0) return false;
        return true;
    }

    /**
     * Synchronized with cancel() so the upload writer and the download loop see a flag set from
     * another thread.
     */
    private synchronized boolean isCanceled() {
        return mCanceled;
    }

    /**
     * The flag is never reset, so a canceled handler stays canceled; it is checked during GET body
     * reads and POST/PUT body writes.
     */
    public synchronized void cancel() {
        mCanceled = true;
        // Interrupts only a POST/PUT caller still waiting before any body bytes were written, such
        // as during connect; in the GET path mCurrentThread is always null, so cancel acts only in
        // the read loop.
        if(mCurrentThread != null && mUploadlength == 0) {
            mCurrentThread.interrupt();
        }
    }

    /**
     * Synchronized on the handler like cancel(), so cancel() reads a current byte count.
     */
    private synchronized void addUploadlength(long length) {
        mUploadlength += length;
    }

    /**
     * Worker for the GET path: connects the shared connection, records success under the
     * connection's monitor, and always notifies the waiting caller.
     */
    private class ConnecterRunnable implements Runnable {
        protected HttpsURLConnection con;
        protected boolean connectedFlag = false;
        /**
         * Set by the caller after its wait times out; tells this worker to skip connecting or to
         * disconnect once it finishes.
         */
        protected boolean finishedFlag = false;

        @Override
        public void run() {
            try {
                DebugUtil.LOG.d(TAG, "Connecting:%s", con.getURL().toString());
                // A worker that only starts after the caller has already given up skips the
                // connect altogether.
                if (!finishedFlag) {
                    con.connect();
                }
                // The flag is set only after connect returns normally, so a thrown IOException
                // leaves it false and the caller treats it as a failure.
                synchronized (con) {
                    connectedFlag = true;
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "Connecter:%s", con.getURL().toString());
            } finally {
                // Notify sits in finally so the caller is woken on success, on IOException and on
                // any other throwable.
                synchronized (con) {
                    con.notify();
                }
                // Disconnects only for a caller that has given up; otherwise the caller owns the
                // connection and disconnects it itself.
                if (finishedFlag) {
                    con.disconnect();
                }
                DebugUtil.LOG.d(TAG, "Finished:%s", con.getURL().toString());
            }
        }
    }

    /**
     * Worker for the POST/PUT path: executes the request, publishes the response and success flag,
     * and always notifies the caller waiting on the client.
     */
    private class UploadRunnable implements Runnable {
        protected HttpClient client;
        protected HttpRequestBase req;
        protected HttpResponse response = null;
        protected boolean connectedFlag = false;

        @Override
        public void run() {
            try {
                DebugUtil.LOG.d(TAG, "Uploading:%s", req.getURI().toString());
                // Blocks through connect, body upload and response headers; a cancel during upload
                // surfaces here as an IOException from ProgressOutputStream.
                response = client.execute(req);
                synchronized (client) {
                    connectedFlag = true;
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "Uploading:%s", req.getURI().toString());
            } finally {
                // Always notifies, so the caller's untimed wait ends even when execute fails.
                synchronized (client) {
                    client.notify();
                }
                DebugUtil.LOG.d(TAG, "Finished:%s", req.getURI().toString());
            }
        }
    }

    ////////////////////////////////////////////////////////
    // 非セキュア通信(WebAPIクライアント用）
    /**
     * 検証なしに接続されるようにする。
     * WebAPIクライアント用
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private void ignoreValidateCertification() throws NoSuchAlgorithmException, KeyManagementException
    {
        DebugUtil.LOG.d(TAG, "ignoreValidateCertification");
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, new java.security.SecureRandom());
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(allhost);
    }

    /**
     * Socket factory for HttpClient that builds its TLS sockets from an SSLContext initialised
     * with the given trust managers.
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
        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                                    int localPort, HttpParams params) throws IOException,
                UnknownHostException, ConnectTimeoutException {
            // A negative local port is normalised to 0 (any port), and the socket is bound only
            // when a local address or a fixed port was asked for.
            if(localPort < 0) localPort = 0;
            if(localAddress != null || localPort > 0)
                sock.bind(new InetSocketAddress(localAddress, localPort));
            sock.connect(new InetSocketAddress(host, port));
            return sock;
        }
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {
            return getSocketFactory().createSocket(socket, host, port, autoClose);
        }
        /**
         * Builds a new SSLContext on every call, and wraps its checked exceptions in
         * RuntimeException because the interface methods cannot declare them.
         */
        private javax.net.ssl.SSLSocketFactory getSocketFactory() {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, mTrustManagers, null);
                return sslContext.getSocketFactory();
            } catch (KeyManagementException e) {
                throw new RuntimeException(e);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }
        @Override
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            // Reports a connection as secure only when the socket is an SSLSocket.
            return (sock instanceof SSLSocket);
        }
    }

    private class MyTrustManager implements X509TrustManager {

        MyTrustManager(boolean isTrustAllCerts) {
            if (isTrustAllCerts) {
                try {
                    String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
                    trustManagerFactory.init((KeyStore) null);

                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    for (TrustManager trustManager : trustManagers) {
                        if (trustManager instanceof X509TrustManager) {
                            // do nothing
                            // 信用する
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    DebugUtil.LOG.w(e, TAG);
                } catch (KeyStoreException e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // do nothing
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
            // 信用する
            // 本来はサーバが提示している証明書が自己証明書でないかチェックを行う
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

}
