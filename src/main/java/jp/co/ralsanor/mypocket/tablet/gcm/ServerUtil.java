/*
 * Sends the user's cocoa id, a push registration id and the app info as a form POST to
 * GCMConstants.SERVER_URL. register records the outcome in GCMRegistrar. unregister sends an empty
 * id and clears the flag only when the server accepts it. The call blocks on the network, and
 * Android refuses such a call on the main thread.
 */
package jp.co.ralsanor.mypocket.tablet.gcm;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;

/**
 * プッシュ通知の登録IDをサーバーへ登録・解除する
 */
public final class ServerUtil {

    private ServerUtil() {
    }

    /**
     * 登録IDをサーバーへ登録し、成功したら登録済みにする
     */
    public static boolean register(Context context, String regId) {
        boolean registered = post(context, regId);
        // The flag is stored whatever the outcome, so a failed post leaves the app marked as not
        // registered.
        GCMRegistrar.setRegisteredOnServer(context, registered);
        return registered;
    }

    /**
     * サーバーの登録IDを空にして登録を解除する
     */
    public static void unregister(Context context, String regId) {
        // On a failed post, the registered-on-server flag is left as it was.
        if (post(context, "")) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    private static boolean post(Context context, String regId) {
        String cocoaId = MyPocketUtils.getPreferenceCocoaId(
                context.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE));
        try {
            // The cocoa id and the registration id are URL-encoded as UTF-8. APL_INFO_VALUE is
            // appended as it stands.
            String body = GCMConstants.COCOA_ID_KEY + "=" + URLEncoder.encode(cocoaId, "UTF-8")
                    + "&" + GCMConstants.REGISTRATION_ID_KEY + "=" + URLEncoder.encode(regId, "UTF-8")
                    + "&" + GCMConstants.APL_INFO_KEY + "=" + GCMConstants.APL_INFO_VALUE;
            HttpsURLConnection conn = (HttpsURLConnection) new URL(GCMConstants.SERVER_URL).openConnection();
            try {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
                // Only HTTP 200 counts as success. Any other status, including other 2xx codes,
                // returns false.
                return conn.getResponseCode() == HttpsURLConnection.HTTP_OK;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }
}
