/*
 * Logs the test account in, then plays Android's part for push. It runs GCMIntentService for the
 * intents the app started and checks that the registration id reached the stub server. It then
 * broadcasts a push message and checks that a notification is posted whose intent opens PushInfo
 * on the message's page. Finally, a Login window gaining focus must clear that notification.
 * runPushService takes the started services after TestSupport.idle, so it is called after each
 * step that may hand the service an intent.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.GCMIntentService;
import jp.co.ralsanor.mypocket.tablet.R;
import stubserver.StubServer;

/** Push registration and a push message. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * This application context is used for the GCMRegistrar queries, the broadcast, and the
     * shadowed service and notification lookups.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registersWithServerAndTurnsMessageIntoNotification() {
        TestSupport.service();
        Flow.logIn();
        // the registration the app asked for comes back through the receiver to GCMIntentService
        runPushService();
        TestSupport.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(StubServer.pushRegistrations().containsValue(GCMRegistrar.getRegistrationId(app)));

        String url = "https://portal.example/info/1";
        // The broadcast names the app's package and category, as a delivered GCM message does, and
        // carries the message text and the page to show.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "News").putExtra("infourl", url));
        runPushService();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the id R.string.T00, so the app is expected to post
        // it with that id.
        TestSupport.waitFor(() -> shadowOf(manager).getNotification(R.string.T00) != null);
        Notification notification = shadowOf(manager).getNotification(R.string.T00);

        TestSupport.open(shadowOf(notification.contentIntent).getSavedIntent());
        PushInfo info = TestSupport.nextScreen(PushInfo.class);
        assertEquals(url, shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl());

        // Login takes the notification away
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // The notification is cleared when the window gains focus, so the test calls
        // onWindowFocusChanged itself.
        login.onWindowFocusChanged(true);
        assertNull(shadowOf(manager).getNotification(R.string.T00));
    }

    /** Runs the push service for what the push receiver handed it, as Android does. */
    private void runPushService() {
        TestSupport.idle();
        // Each started service is taken once; services of other classes are dropped without being
        // run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (GCMIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                GCMIntentService service =
                        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
                TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
            }
        }
    }
}
