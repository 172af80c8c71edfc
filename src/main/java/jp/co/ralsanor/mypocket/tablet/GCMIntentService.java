/*
 * Handles GCM push callbacks: a new registration ID is passed to ServerUtil.register, an
 * unregistration is reported to the server only when GCMRegistrar says the server has this device,
 * and each message becomes a status-bar notification. The message and info URL are read from the
 * incoming intent's extras. The same two values are then put, under the same keys, on the intent
 * that opens Main when the notification is tapped. Errors are only logged.
 */
package jp.co.ralsanor.mypocket.tablet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.co.ralsanor.mypocket.tablet.gcm.ServerUtil;
import jp.co.ralsanor.mypocket.tablet.home.Main;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";
    /**
     * Passed to the base-class constructor as the GCM sender ID.
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * These keys are used both for reading the incoming GCM extras and for writing the extras Main
     * receives, so both sides must agree on them.
     */
    public static final String EXTRA_KEY_MESSAGE = "message";
    public static final String EXTRA_KEY_INFOURL = "infourl";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * デバイスがGCMに登録されたとき
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {

        ServerUtil.register(context, registrationId);
    }

    /**
     * デバイスがGCMから解除されたとき
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Skips the server call when the server never recorded this device.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtil.unregister(context, registrationId);
        }
    }

    /**
     * GCMメッセージ受信
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // A missing key gives null here, and that null goes on into the notification text and
        // extras unchanged.
        String message = intent.getExtras().getString(EXTRA_KEY_MESSAGE);
        String infoUrl = intent.getExtras().getString(EXTRA_KEY_INFOURL);

        showNotification(context, message, infoUrl);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "onError\u3000: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "onRecoverableError\u3000: " + errorId);
        // Returns the base class's decision on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * ステータスバーに通知します。
     */
    private static void showNotification(Context context, String message,
            String infourl) {
        int icon = R.drawable.icon;
        String title = context.getString(R.string.T00);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message,
                System.currentTimeMillis());

        Intent notificationIntent = new Intent(context, Main.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra(EXTRA_KEY_MESSAGE, message);
        notificationIntent.putExtra(EXTRA_KEY_INFOURL, infourl);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens Main with the latest message and URL.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, intent);

        // Removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A fixed ID (the one Login cancels) means each new message replaces the previous
        // notification.
        manager.notify(R.string.T00, notification);
    }
}
