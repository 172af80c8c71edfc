/*
 * Collects app usage events into a local SQLite table and uploads them in batches as XML to a
 * configured server. The single shared instance needs init before use; until then addActionLog and
 * sendActionLog return at once. Each record is stamped with the account ID and device facts and
 * then inserted. sendActionLog starts a thread that takes the instance lock, reads every stored
 * row oldest first, posts them, and deletes the whole table only when the server answers with
 * error code 0. Inserts take the same lock, so no row can be added between that read and that
 * delete.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.R;
import jp.co.ralsanor.mypocket.tablet.lib.Util;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ActionLogManager {

    private static final String TAG = "ActionLogManager";

    /**
     * Connect and read timeout of the post, so a server that stops answering cannot keep the lock.
     */
    private static final int TIMEOUT_MILLIS = 15 * 1000; //ms

    /**
     * rowid is selected first, so every table column sits one index later in selectAllActionLog:
     * act_date is index 1 and push_message is index 41.
     */
    private static final String SQL_SELECT_ALL_ACTION_LOG
    = "select rowid, * from actionlog "
    + "order by act_date asc";

    /**
     * Created eagerly; its fields stay null until init runs, and the null checks in the public
     * methods depend on that.
     */
    private static ActionLogManager instance = new ActionLogManager();

    private ActionLogDbHelper mActionLogDbHelper;
    private Context mContext;
    private MyPocketService mService;
    /**
     * Cached account ID copied into each record; "" or null means it is not known yet and makes
     * addCocoaId load it again.
     */
    private String mCocoaId;

    private ActionLogManager() {
    }

    public static ActionLogManager getInstance() {
        return instance;
    }

    /**
     * Calling it again replaces the helper, context and service, and clears the cached ID so the
     * next record reloads it from the current login user's preferences.
     */
    public void init(Context context, MyPocketService service) {
        mActionLogDbHelper = new ActionLogDbHelper(context);
        mContext = context;
        mService = service;
        mCocoaId = "";
    }

    /**
     * Overrides the cached ID; passing "" or null makes the next addActionLog look it up again.
     */
    public void setCocoaId(String cocoaId) {
        mCocoaId = cocoaId;
    }

    /**
     * Runs on the caller's thread, including the ID lookup and the device queries. Only the insert
     * takes the lock, so it may wait while a send holds it.
     */
    public void addActionLog(ActionLogData actionLogData) {
        if (mContext == null || actionLogData == null) return;

        addCocoaId(actionLogData);
        addTerminalData(actionLogData);

        insertActionLogData(actionLogData);
    }

    /**
     * Each call starts a new thread. Overlapping calls queue on the instance lock in
     * sendActionLogTask, and a later one finds the table either empty or holding only rows added
     * since the earlier send.
     */
    public void sendActionLog() {
        if (mContext == null) return;

        new Thread(new Runnable() {
            public void run() {
                sendActionLogTask();
            }
        }).start();
    }

    /**
     * Records the current backup and upload settings as one record with action ID 18 and sends it
     * at once. Each setting field is a fixed flag name when the setting is on and "" when it is
     * off, as ActionLogUtil decides.
     */
    public void sendSettingActionLog(SharedPreferences sharedPref) {
        if (sharedPref == null) return;
        ActionLogData actionLogData = new ActionLogData();
        actionLogData.setActDate(ActionLogUtil.getActDate());
        actionLogData.setActId(18);

        actionLogData.setBackupAddress(ActionLogUtil.getBackupAddress(sharedPref));
        actionLogData.setBackupGallery(ActionLogUtil.getBackupGallery(sharedPref));
        actionLogData.setBackupSametime(ActionLogUtil.getBackupSametime(sharedPref));
        actionLogData.setBackupNowifi(ActionLogUtil.getBackupNowifi(sharedPref));
        actionLogData.setBackupTiming(ActionLogUtil.getBackupTiming(sharedPref));
        actionLogData.setRealtimeUpload(ActionLogUtil.getRealtimeUpload(sharedPref));
        actionLogData.setPicAfterCheck(ActionLogUtil.getPicAfterCheck(sharedPref));
        actionLogData.setSaveLocal(ActionLogUtil.getSaveLocal(sharedPref));
        actionLogData.setAutoLabel(ActionLogUtil.getAutoLabel(sharedPref));
        // addActionLog stores nothing when init has not run. The send below is still started and
        // then returns at its mContext check.
        addActionLog(actionLogData);
        sendActionLog();
    }

    /**
     * Blocks until the post finishes; sendActionLog runs it on a worker thread. A null reply (no
     * service, bad URL, non-200 status, network exception) or any nonzero error code keeps the
     * rows, so the next send posts them again together with anything added since.
     */
    public void sendActionLogTask() {
        synchronized(this) {
            List<ActionLogData> logList = selectAllActionLog();
            if (!logList.isEmpty()) {
                ActionLogResData actionLogResData = postActionLog(logList);
                if (actionLogResData != null) {
                    int errorCode = actionLogResData.getErrorCode();
                    // Deletes every row, not only the posted ones. The two sets match because
                    // inserts wait on the same lock for the whole send.
                    if (errorCode == 0) {
                        // Delete
                        deleteActionLogData();
                    }
                }
            }

            return;
        }
    }

    /**
     * Returns the new rowid, -1 if SQLite rejects the row, or 0 if an exception is thrown. The
     * database is opened and closed on every call.
     */
    private long insertActionLogData(ActionLogData actionLogData) {
        ContentValues values = setActionLogData(actionLogData);

        long id = 0;
        synchronized(this) {
            SQLiteDatabase db = null;
            try {
                db = mActionLogDbHelper.getWritableDatabase();
                // The transaction wraps a single insert. Without setTransactionSuccessful, the
                // endTransaction in finally rolls it back, and that is what happens when the
                // insert throws.
                db.beginTransaction();
                id = db.insert("actionlog", null, values);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.v(TAG, "Insert Error");
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }

        return id;
    }

    /**
     * Takes no lock itself; its only caller is sendActionLogTask, which already holds the lock.
     */
    private ArrayList<ActionLogData> selectAllActionLog() {
        ArrayList<ActionLogData> actionLogList = new ArrayList<ActionLogData>();

        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = mActionLogDbHelper.getReadableDatabase();
            c = db.rawQuery(SQL_SELECT_ALL_ACTION_LOG, null);

            // Indexes follow the table's column order after rowid. Adding or reordering a column
            // in the schema must be matched here and in setActionLogData.
            while (c.moveToNext()) {
                ActionLogData actionLogData = new ActionLogData();

                actionLogData.setActDate(c.getString(1));
                actionLogData.setActId(c.getInt(2));
                actionLogData.setCocoaId(c.getString(3));
                actionLogData.setTermAplName(c.getString(4));
                actionLogData.setTermAplVer(c.getString(5));
                actionLogData.setTermModel(c.getString(6));
                actionLogData.setTermKind(c.getString(7));
                actionLogData.setTermOsVer(c.getString(8));
                actionLogData.setTermCarrier(c.getString(9));
                actionLogData.setTermNetKind(c.getString(10));
                actionLogData.setFileName(c.getString(11));
                actionLogData.setFileKind(c.getString(12));
                actionLogData.setFileComment(c.getString(13));
                actionLogData.setFileTag(c.getString(14));
                actionLogData.setFilePersonLabel(c.getString(15));
                actionLogData.setFileUptype(c.getString(16));
                actionLogData.setSearchKind(c.getString(17));
                actionLogData.setSearchValue(c.getString(18));
                actionLogData.setPrintKind(c.getString(19));
                actionLogData.setBackupAddress(c.getString(20));
                actionLogData.setBackupGallery(c.getString(21));
                actionLogData.setBackupSametime(c.getString(22));
                actionLogData.setBackupNowifi(c.getString(23));
                actionLogData.setBackupTiming(c.getString(24));
                actionLogData.setRealtimeUpload(c.getString(25));
                actionLogData.setPicAfterCheck(c.getString(26));
                actionLogData.setSaveLocal(c.getString(27));
                actionLogData.setAutoLabel(c.getString(28));
                actionLogData.setDecoTrim(c.getString(29));
                actionLogData.setDecoEffect(c.getString(30));
                actionLogData.setDecoFrame(c.getString(31));
                actionLogData.setDecoStamp(c.getString(32));
                actionLogData.setDecoKey(c.getString(33));
                actionLogData.setDecoPen(c.getString(34));
                actionLogData.setDecoRotate(c.getString(35));
                actionLogData.setDecoFaceMiniface(c.getString(36));
                actionLogData.setDecoFaceBigeye(c.getString(37));
                actionLogData.setDecoFaceWhite(c.getString(38));
                actionLogData.setDecoFaceBignose(c.getString(39));
                actionLogData.setDecoFaceEyelash(c.getString(40));
                actionLogData.setPushMessage(c.getString(41));

                actionLogList.add(actionLogData);
            }

        } catch (Exception e) {
            // Any failure here, including init never having run, returns the rows read so far,
            // possibly none; an empty list makes sendActionLogTask skip the post.
            Log.v(TAG, "Select Error");
        } finally {
            if (c != null) {
                c.close();
            }

            if (db != null) {
                db.close();
            }
        }

        return actionLogList;
    }

    /**
     * Returns the number of rows removed, or 0 on error. A null where clause removes all rows.
     */
    private int deleteActionLogData() {
        int count = 0;

        SQLiteDatabase db = null;
        try {
            db = mActionLogDbHelper.getWritableDatabase();
            db.beginTransaction();
            count = db.delete("actionlog", null, null);
            db.setTransactionSuccessful();

        } catch (Exception e) {
            Log.v(TAG, "Delete Error");
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }

        return count;
    }

    /**
     * Maps each field to its column name. The keys must match the schema exactly, or the insert
     * fails and the record is lost with only a log line.
     */
    private ContentValues setActionLogData(ActionLogData actionLogData) {
        ContentValues values = new ContentValues();
        values.put("act_date", actionLogData.getActDate());
        values.put("act_id", actionLogData.getActId());
        values.put("cocoa_id", actionLogData.getCocoaId());
        values.put("term_apl_name", actionLogData.getTermAplName());
        values.put("term_apl_ver", actionLogData.getTermAplVer());
        values.put("term_model", actionLogData.getTermModel());
        values.put("term_kind", actionLogData.getTermKind());
        values.put("term_os_ver", actionLogData.getTermOsVer());
        values.put("term_carrier", actionLogData.getTermCarrier());
        values.put("term_net_kind", actionLogData.getTermNetKind());
        values.put("file_name", actionLogData.getFileName());
        values.put("file_kind", actionLogData.getFileKind());
        values.put("file_comment", actionLogData.getFileComment());
        values.put("file_tag", actionLogData.getFileTag());
        values.put("file_person_label", actionLogData.getFilePersonLabel());
        values.put("file_uptype", actionLogData.getFileUptype());
        values.put("search_kind", actionLogData.getSearchKind());
        values.put("search_value", actionLogData.getSearchValue());
        values.put("print_kind", actionLogData.getPrintKind());
        values.put("backup_address", actionLogData.getBackupAddress());
        values.put("backup_gallery", actionLogData.getBackupGallery());
        values.put("backup_sametime", actionLogData.getBackupSametime());
        values.put("backup_nowifi", actionLogData.getBackupNowifi());
        values.put("backup_timing", actionLogData.getBackupTiming());
        values.put("realtime_upload", actionLogData.getRealtimeUpload());
        values.put("pic_after_check", actionLogData.getPicAfterCheck());
        values.put("save_local", actionLogData.getSaveLocal());
        values.put("auto_label", actionLogData.getAutoLabel());
        values.put("deco_trim", actionLogData.getDecoTrim());
        values.put("deco_effect", actionLogData.getDecoEffect());
        values.put("deco_frame", actionLogData.getDecoFrame());
        values.put("deco_stamp", actionLogData.getDecoStamp());
        values.put("deco_key", actionLogData.getDecoKey());
        values.put("deco_pen", actionLogData.getDecoPen());
        values.put("deco_rotate", actionLogData.getDecoRotate());
        values.put("deco_face_miniface", actionLogData.getDecoFaceMiniface());
        values.put("deco_face_bigeye", actionLogData.getDecoFaceBigeye());
        values.put("deco_face_white", actionLogData.getDecoFaceWhite());
        values.put("deco_face_bignose", actionLogData.getDecoFaceBignose());
        values.put("deco_face_eyelash", actionLogData.getDecoFaceEyelash());
        values.put("push_message", actionLogData.getPushMessage());

        return values;
    }

    /**
     * Looks the ID up only while the cache is empty, so after the first success later records
     * reuse it without reading preferences.
     */
    private void addCocoaId(ActionLogData actionLogData) {
        if (mCocoaId == null || mCocoaId.length() == 0) {
            registCocoaId();
        }

        actionLogData.setCocoaId(mCocoaId);
    }

    /**
     * Reads the ID saved for the logged-in user. When it is missing, asks the service and then
     * reads the same preference again, so the cache fills only if that call has stored the ID
     * there by the time it returns. Without a service the cache is left as it was.
     */
    private void registCocoaId() {
        if (mService == null) return;

        SharedPreferences sp = Util.getSharedPreferences(mService, mService.getLoginUserId());
        mCocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
        if (mCocoaId == null || mCocoaId.length() == 0) {
            mService.getCocoaId();
            mCocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
        }
    }

    /**
     * Fills the app and device fields on every record, so they describe the state when the event
     * was logged, not when it is sent.
     */
    private void addTerminalData(ActionLogData actionLogData) {
        actionLogData.setTermAplName(mContext.getString(R.string.T00));

        try {
            // A missing package leaves the version "" instead of failing the record.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            actionLogData.setTermAplVer(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            actionLogData.setTermAplVer("");
        }

        actionLogData.setTermModel(android.os.Build.MODEL);

        if (isTabletDevice()) {
            actionLogData.setTermKind("android_tablet");
        } else {
            actionLogData.setTermKind("android_phone");
        }

        actionLogData.setTermOsVer(android.os.Build.VERSION.RELEASE);

        TelephonyManager telephonyManager
        = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        actionLogData.setTermCarrier(telephonyManager.getSimOperatorName());

        ConnectivityManager cm
        = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives "". Only a type name equal to "mobile", ignoring case, is
        // reported as mobile; every other connected type becomes "other".
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        if (nInfo == null) {
            actionLogData.setTermNetKind("");
        } else if (nInfo.getTypeName().equalsIgnoreCase("mobile")) {
            actionLogData.setTermNetKind("mobile");
        } else {
            actionLogData.setTermNetKind("other");
        }
    }

    private boolean isTabletDevice() {
        // Check device size
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;
        // Physical size is pixels divided by the per-axis dpi, so the result comes from real
        // inches, not from the density bucket.
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;

        // Example: 1280x800 px at 160 dpi on both axes gives 8 by 5 inches and a diagonal of
        // sqrt(64+25), about 9.43, so tablet. 720x1280 px at 320 dpi gives 2.25 by 4 inches and a
        // diagonal of about 4.59, so phone. Exactly 6 counts as a phone.
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        // A diagonal greater than 6 inches is treated as a tablet.
        return (6 < diagonalInches) ? true:false;
    }

    /**
     * Returns the parsed server reply, or null when there is no service, the URL is invalid, the
     * status is not 200 or any exception occurs. Builds a new client and connection manager on
     * each call and shuts them down in finally, so no connection outlives the call.
     */
    public ActionLogResData postActionLog(List<ActionLogData> logList) {
        if (mService == null) {
            return null;
        }

        URI uri = null;
        try {
            uri = new URI(mService.getConst().ACTION_LOG_POST_URL);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }

        // Create xml
        ActionLogXmlCreater actionLogXmlCreater = new ActionLogXmlCreater();
        String post_data = actionLogXmlCreater.createXml(logList);
        DebugUtil.LOG.d(TAG, post_data);

        // Set parameter
        HttpPost request = new HttpPost(uri);
        List<NameValuePair> post_params = new ArrayList<NameValuePair>();
        // Sent as a UTF-8 form with two fields: the XML batch under "xml" and an empty
        // "request_id".
        post_params.add(new BasicNameValuePair("xml", post_data));
        post_params.add(new BasicNameValuePair("request_id", ""));
        try {
            request.setEntity(new UrlEncodedFormEntity(post_params, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Http schemes
        SchemeRegistry schemeRegistry = new SchemeRegistry();

        schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));

        // With the flag false, the stock Apache SSL factory is used. With it true, the custom
        // factory below checks the chain against the platform trust store and the host name with
        // the default verifier, and the request also carries a Basic authorization header.
        if (!mService.getConst().ACTION_LOG_IGNORE_TRUST) {
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        } else {
            // Verify server certificate with the platform trust store
            MyTrustManager checker = new MyTrustManager(request.getURI().getHost());
            schemeRegistry.register(new Scheme("https", new MySSLSocketFactory(new TrustManager[] {checker}), 443));

            // Add header for Basic authentication
            String authData = Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP);
            // NO_WRAP keeps the encoded value on one line; a line break inside it would break the
            // header.
            request.setHeader("Authorization", "Basic "+authData);
        }

        // Context parameters
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        // The connect limit covers opening the TCP connection. The socket limit covers each single
        // wait for data, not the whole request.
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLIS);

        // Create http connection manager
        ClientConnectionManager clientConnectionManager =
                new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // Create connection
        DefaultHttpClient httpClient = new DefaultHttpClient(clientConnectionManager, httpParams);

        ActionLogResData actionLogResData = null;
        try {
            // Request
            HttpResponse response = httpClient.execute(request);
            // Only 200 parses a body. 404 and every other status leave the result null, which
            // sendActionLogTask treats as failure and so keeps the rows.
            switch (response.getStatusLine().getStatusCode()) {
            case 200:
                String xml = EntityUtils.toString(response.getEntity(), "UTF-8");

                ActionLogXmlParser actionLogXmlParser = new ActionLogXmlParser();
                actionLogResData = actionLogXmlParser.parseXml(xml);
                break;
            case 404:
                break;
            default:
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Releases the connection on every path, including after an exception.
            httpClient.getConnectionManager().shutdown();
        }

        return actionLogResData;
    }


    // X509TrustManager
    private class MyTrustManager implements X509TrustManager {

        private X509TrustManager mDefaultTrustManager;

        /**
         * Loads the platform's default X509 trust manager; a null KeyStore makes the factory use
         * the system store. If none is found or setup throws, the field stays null and every check
         * below throws, so handshakes fail instead of accepting any chain.
         */
        MyTrustManager(String host) {
            try {
                String default_algorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory factory = TrustManagerFactory.getInstance(default_algorithm);
                factory.init((KeyStore) null);

                TrustManager[] tms = factory.getTrustManagers();
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        mDefaultTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            }
            catch (NoSuchAlgorithmException e) {
                DebugUtil.LOG.w(e, TAG);
            }
            catch (KeyStoreException e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

        /**
         * Delegates unchanged, so a server chain passes only if the platform itself would accept
         * it.
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (mDefaultTrustManager == null) {
                throw new CertificateException("No default trust manager");
            }
            mDefaultTrustManager.checkServerTrusted(chain, authType);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (mDefaultTrustManager == null) {
                throw new CertificateException("No default trust manager");
            }
            mDefaultTrustManager.checkClientTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            // With no default manager, no issuers are offered.
            if (mDefaultTrustManager == null) {
                return new X509Certificate[0];
            }
            return mDefaultTrustManager.getAcceptedIssuers();
        }
    }

    // LayeredSocketFactory
    private static class MySSLSocketFactory implements LayeredSocketFactory {

        /**
         * Passed to every SSLContext that getSocketFactory builds.
         */
        private TrustManager[] mTrustManagers;

        MySSLSocketFactory(TrustManager[] trustManagers) {
            mTrustManagers = trustManagers;
        }

        /**
         * Returns an unconnected SSL socket; connectSocket connects it and then runs the
         * handshake.
         */
        public Socket createSocket() throws IOException {
            return getSocketFactory().createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port,
                                    InetAddress localAddress, int localPort,
                                    HttpParams params
        ) throws IOException, UnknownHostException, ConnectTimeoutException {
            // Negative ports become 0, meaning any free port. A bind happens only when a local
            // address or a positive port is given.
            if (localPort <= 0) localPort = 0;

            if (localAddress != null || localPort > 0) {
                sock.bind(new InetSocketAddress(localAddress, localPort));
            }
            sock.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            // The handshake below reads from the server, so the read timeout is set first
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            // For an SSL socket this does the handshake and checks the host name before the client
            // gets the socket. Plain sockets pass through unchanged.
            verifyHostname(sock, host);

            return sock;
        }

        /**
         * Layers TLS over a socket that is already connected, as the layered factory contract
         * expects, and checks the host name the same way.
         */
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            Socket sslSocket = getSocketFactory().createSocket(socket, host, port, autoClose);
            verifyHostname(sslSocket, host);
            return sslSocket;
        }

        private static void verifyHostname(Socket sock, String host) throws IOException {
            if (sock instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) sock;
                sslSocket.startHandshake();
                // startHandshake makes the session exist before it is verified. On a mismatch the
                // socket is closed, so no half-checked connection stays open.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                    sslSocket.close();
                    throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
                }
            }
        }

        /**
         * Builds a new TLS context for each socket. Null key managers mean no client certificate
         * is sent, and null randomness uses the default. Checked setup errors are rethrown as
         * RuntimeException.
         */
        private javax.net.ssl.SSLSocketFactory getSocketFactory() {
            try {
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, mTrustManagers, null);
                return sc.getSocketFactory();
            }
            catch (KeyManagementException e) {
                throw new RuntimeException(e);
            }
            catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Apache HTTP asks this whether a connection is secure; it is true only for SSL sockets.
         */
        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return (sock instanceof SSLSocket);
        }
    }

}
