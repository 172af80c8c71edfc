/*
 * Fetches face-recognition data for a file through a FacialRecognitionProcess, which is registered
 * with the service's ProcessManager while it runs. setService must be called before
 * getEstimateFace, because that method reads mService right away. A first request that succeeds
 * leads to a second, cache-forcing request that uses the scene download URL from the photo
 * manager.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class FacialRecognitionManager  implements IManager
{
    private static final String TAG = FacialRecognitionManager.class.getSimpleName();
    private MyPocketService mService = null;
    public void onCreate() {
    }
    public void onDestroy() {
    }
   
    /**
     * Same as the two-argument form with isNormal set to false.
     */
    public FaceList getEstimateFace(final String fileId) {
        return getEstimateFace(fileId, false);
    }
    
    /**
     * 顔認識情報を取得する
     * @param fileId FileID
     * @param isNormal ノーマルモードで撮影された画像の場合はtrue
     * @return 顔認識情報
     */
    public FaceList getEstimateFace(final String fileId, final boolean isNormal) {
        boolean cont = true;
        UriList uriList = null;
        FaceList res = null;
        boolean doCache = false;
        boolean forceCache = false;
        ProcessManager pm = mService.getProcessManager();
        Uri sceneDownloadUrl=null;
        if (!mService.isLogIn()) {
            // 未ログイン時はステータス4の結果を返す
            FaceList notLoggedIn = new FaceList();
            notLoggedIn.setStatus(4);
            return notLoggedIn;
        }
        // The loop runs at most twice. The first pass has a null URL and forceCache false. A
        // second pass follows only when the result is non-null, the process was not cancelled and
        // handleCheckResultError returns 1. Because that second pass sets forceCache to true, the
        // check fails afterwards and the loop ends.
        while (cont) {
            res = null;
            FacialRecognitionProcess process = new FacialRecognitionProcess();
            try {
                pm.registProcess(process);
                if (doCache) {
                    uriList = mService.getPhotoManager().getDownloadUrl(fileId);
                    sceneDownloadUrl= uriList.getUri("scenedownloadurl");
                    // If the URL lookup's status is not 1 or it gave no scene URL, the process's
                    // network state is set to false before it runs. The request still goes ahead
                    // with whatever URL was found.
                    if (uriList.getStatus() != 1 || sceneDownloadUrl == null) {
                        process.setNetworkState(false);
                    }
                    forceCache = true;
                }
                res = process.getEstimateFace(sceneDownloadUrl, fileId, forceCache, isNormal);
            } catch (Throwable tr) {
                DebugUtil.printStackTrace(tr);
            } finally {
                pm.unregistProcess(process);
            }
            int status = mService.handleCheckResultError(res);
            if (res != null && !forceCache && !process.isCancel() && status == 1) {
                doCache = true;
            } else {
                cont = false;
            }
        }
        // After a second pass, if both the result's status and the URL lookup's status are not 1,
        // the lookup's result is copied into res through setResult.
        if (doCache && res != null && res.getStatus()!= 1 
                && uriList != null && uriList.getStatus() != 1) {
            res.setResult(uriList);
        }
        return res;
    }
    
    public void onReceive(Context context, Intent intent) {}
    public void setService(MyPocketService service) {
        mService = service;
    }
}
