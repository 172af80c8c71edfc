package jp.co.ralsanor.mypocket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.tablet.lib.FileSystemManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;
import stubserver.StubServer;

/** Shared test set-up: the stub server with the test account, and MyPocketService started and bound as the app does. */
public final class TestSupport {
    public static final String USER = "testuser";
    public static final String PASSWORD = "testpass1";

    /** The application of the last service() call: a new one means a new test, i.e. a new app process. */
    private static Application sLastApp;

    private TestSupport() {}

    /** Starts the stub server (once per JVM) and creates the test account. */
    public static void startServer() {
        StubServer.start();
        StubServer.addAccount(USER, PASSWORD);
        register("hoststubs.ContactsProvider");
        register("hoststubs.MediaProvider");
    }

    /** Starts MyPocketService (startService + bind, as home.Main does) and returns it; later bindService calls get it. */
    public static MyPocketService service() {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        if (app != sLastApp) {
            newDevice(app);
            sLastApp = app;
        }
        Intent intent = new Intent(app, MyPocketService.class);
        ServiceController<MyPocketService> controller = Robolectric.buildService(MyPocketService.class, intent);
        controller.create().startCommand(0, 1);
        IBinder binder = controller.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyPocketService.class), binder);
        idle();
        return ((MyPocketService.MyPocketBinder) binder).getService();
    }

    /** service(), then logIn(USER, PASSWORD) as home.Login does; returns once logged in. */
    public static MyPocketService loggedInService() {
        MyPocketService service = service();
        if (!service.isLogIn()) {
            service.logIn(USER, PASSWORD);
        }
        long end = System.currentTimeMillis() + 10000;
        while (!service.isLogIn() && System.currentTimeMillis() < end) {
            idle();
        }
        if (!service.isLogIn()) throw new IllegalStateException("login failed for " + USER);
        idle();
        return service;
    }

    /**
     * A new test is a new process on a tablet: no login in memory and a storage path of this run (the
     * process-wide SessionManager and FileSystemManager are made again), Wi-Fi connected, free space on the storage.
     */
    private static void newDevice(Application app) {
        SessionManager.getInstance().clear(app);
        // FileSystemManager keeps the storage path of the process it was made in
        ReflectionHelpers.setStaticField(FileSystemManager.class, "mInstance",
                ReflectionHelpers.callConstructor(FileSystemManager.class));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 1000000, 500000, 500000);
    }

    /** Runs what is queued on the main looper (broadcasts, posted work). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void register(String className) {
        try {
            Class.forName(className).getMethod("register").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // the host provider's stand-in is not there (yet)
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + ".register: " + e.getCause(), e);
        }
    }
}
