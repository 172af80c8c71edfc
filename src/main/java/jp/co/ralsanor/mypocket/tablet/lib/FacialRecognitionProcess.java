/*
 * Gets the face-estimation result for one file from a cache keyed by the file id, from a POST to
 * the face endpoint, or from both, and parses it into a FaceList. The request is registered with
 * the process manager only while it runs. Every exit inside the try, including early returns and
 * exceptions, passes through the finally block, which puts the status and HTTP status on a
 * non-null list.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FacialRecognition連携用プロセスクラス
 */
public class FacialRecognitionProcess extends Process {

    private static final String TAG = FacialRecognitionProcess.class.getSimpleName();

    FacialRecognitionProcess() {

        super();
    }

    /* package */FacialRecognitionProcess(int procType) {

        super(procType);
    }

    /**
     * 顔推定結果を取得する
     * @return 顔推定結果
     */
    /* package */FaceList getEstimateFace(Uri downloadUrl, String fileId, boolean forceCache, boolean isNormal) {

        FaceList result = null;

        // A cancelled process skips the cache and the network and returns status 2 with HTTP 0,
        // the same pair used for a network error.
        if (isCancel()) {
            result = new FaceList();
            result.setStatus(2);
            result.setHttpStatusCode(0);
            return result;
        }

        int httpStatusCode = -1;
        int status = 0;
        HttpProcess process = null;

        CacheManager cm = getService().getCache();
        ProcessManager pm = getService().getProcessManager();
        try {
            byte[] cacheData = null;
            boolean isNetworkError = false;
            if (cm != null && cm.isCacheManagerEnabled()) {
                // リクエスト送信前に、キャッシュの状態を調べる
                cacheData = cm.getEstimateFaceList(Uri.parse(fileId), forceCache);
                if (cacheData != null) {
                    // 正常値にしておく
                    httpStatusCode = HttpURLConnection.HTTP_OK;
                } else if (downloadUrl == null && !forceCache) {
                    result = new FaceList();
                    httpStatusCode = 0;
                    status = 2;
                    return result;
                }
            } else {
                if (downloadUrl == null && !forceCache) {
                    result = new FaceList();
                    httpStatusCode = 0;
                    status = 2;
                    return result;
                }
            }

            // Offline, only the error flag is set; a cache hit has already set HTTP 200, which the
            // checks below test first, so cached data is still returned.
            if (!isNetworkState()) {
                isNetworkError = true;
            } else if (downloadUrl != null) {

                String szURL = String.format("%s/api/external/estimate_attribute.php", getConst().END_POINT_FACE);
                DebugUtil.LOG.d(TAG, "getFaceList: " + szURL);

                URL url = new URL(szURL);

                process = new HttpProcess(url);
                try {
                    pm.registProcess(process);
                    // 常にPOST
                    process.setHttpMethod(1);
                    final String bodyFormat;
                    if (isNormal) {
                        bodyFormat = "sourceURL=%s&applicationId=%s";
                    } else {
                        bodyFormat = "sourceURL=%s&applicationId=%s";
                    }
                    final String body = String.format(bodyFormat, Util.encodeURL(downloadUrl.toString()), Util.encodeURL(getConst().APPLICATION_ID_FACE));
                    DebugUtil.LOG.d(TAG, "post getEstimateFace: body=%s", body);
                    process.setRequestBody(body.getBytes());
                    process.doEstimateFaceProcess();
                } finally {
                    pm.unregistProcess(process);
                }

                // キャッシュがあり通信に失敗した場合は、キャッシュの結果を使う
                if (process.getHttpStatus() == HttpURLConnection.HTTP_OK || cacheData == null) {
                    // Example: with cached data and a server reply of 503, this is skipped and the
                    // 200 from the cache stands, so the cached bytes are parsed; with no cache,
                    // the 503 is kept and ends as status 15.
                    httpStatusCode = process.getHttpStatus();
                    isNetworkError = process.isNetworkError();
                }
            }

            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                status = 1;

                // キャッシュに保存する
                if (cm != null && cm.isCacheManagerEnabled() && (process != null) && (process.getHttpStatus() == HttpURLConnection.HTTP_OK)) {
                    byte[] response = process.getResponseData();
                    if (response != null) {
                        cm.petEstimateFaceList(Uri.parse(fileId), response);
                    }
                }

                // process is null when only the cache supplied data; a parsed status of 5 becomes
                // status 3 with HTTP 0.
                result = Util.handleEstimateFaceParseProcess(4101, process, cacheData);
                if (result.getStatus() == 5) {
                    httpStatusCode = 0;
                    status = 3;
                }
            } else if (isNetworkError) {
                httpStatusCode = 0;
                status = 2;
            } else if (httpStatusCode == HttpURLConnection.HTTP_BAD_REQUEST || httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                status = 15;
                Result tmp = Util.handleBadRequestProcess(process);
                result = new FaceList();
                result.setErrorCode(tmp.getErrorCode());
                result.setErrorMessage(tmp.getErrorMessage());
            } else {
                // This includes the -1 left when forceCache is set with no URL, no cached data and
                // a working network.
                status = 15;
            }

        } catch (Throwable e) {
            // An exception overrides the earlier values with HTTP -1 and status 0.
            httpStatusCode = -1;
            status = 0;
            DebugUtil.printStackTrace(e);
        } finally {
            if (result == null) {
                result = new FaceList();
            }
            result.setStatus(status);
            result.setHttpStatusCode(httpStatusCode);
        }

        return result;
    }

}
