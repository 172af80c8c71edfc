package jp.co.ralsanor.mypocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.GlobalManager;
import jp.co.ralsanor.mypocket.tablet.lib.FileSystemManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;
import stubserver.StubServer;

/**
 * Shared test set-up: the stub server with the test account, and MyPocketService started and bound as the app does;
 * and the steps every screen test takes: wait for background work, tap, answer dialogs, follow the next screen.
 */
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
        registerHostProviders();
    }

    /** Installs the stand-ins of the host's content providers (contacts, media), as a device has them. */
    public static void registerHostProviders() {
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
            logIn(service, USER, PASSWORD);
        }
        idle();
        return service;
    }

    /** Logs the account in as home.Login does; returns once logged in. */
    public static void logIn(MyPocketService service, String user, String password) {
        service.logIn(user, password);
        waitFor(service::isLogIn);
    }

    /** loggedInService(), and the user the tablet's screens read set as home.Login sets it. */
    public static MyPocketService loggedInUser() {
        MyPocketService service = loggedInService();
        CommonUtils.setUserId(USER);
        return service;
    }

    /**
     * A new test is a new process on a tablet: no login in memory and a storage path of this run (the
     * process-wide SessionManager, FileSystemManager and GlobalManager are made again), Wi-Fi connected and mobile
     * data off (every network with its type), free space on the storage.
     */
    private static void newDevice(Application app) {
        SessionManager.getInstance().clear(app);
        // FileSystemManager keeps the storage path of the process it was made in
        ReflectionHelpers.setStaticField(FileSystemManager.class, "mInstance",
                ReflectionHelpers.callConstructor(FileSystemManager.class));
        // the global menu's choice is the process's: a new one starts at Home
        ReflectionHelpers.setStaticField(GlobalManager.class, "sInstance", new GlobalManager());
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false));
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        cm.setActiveNetworkInfo(wifi);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(app.getFilesDir().getParentFile(), 1000000, 500000, 500000);
    }

    /** The device's Wi-Fi is off: getAllNetworkInfo, which the uploads read, lists it disconnected. */
    public static void wifiOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", false));
    }

    /** A network of the device, with its type as a device reports it. */
    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    /** Runs what is queued on the main looper (broadcasts, posted work). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until cond holds (background work, server calls, device events), at most 30 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app starts (waits for its background work); there must be one. */
    public static Intent next() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /** next(), which must start an activity of the given class. */
    public static Intent next(Class<? extends Activity> type) {
        Intent next = next();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Starts the activity with the intent its caller sends (null: a plain one) and brings it to the front. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), type);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity the intent names, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** next(type), started. */
    public static <T extends Activity> T nextScreen(Class<T> type) {
        return start(type, next(type));
    }

    /** Taps a view of the screen: one that is shown and enabled, as a user can. */
    public static void click(Activity activity, int id) {
        tap(activity.findViewById(id), activity.getResources().getResourceEntryName(id));
    }

    /** Taps a view of the dialog: one that is shown and enabled, as a user can. */
    public static void click(Dialog dialog, int id) {
        tap(dialog.findViewById(id), dialog.getContext().getResources().getResourceEntryName(id));
    }

    /** Taps the view (name: what a failure calls it) if it is shown and enabled, as a user can. */
    public static void tap(View v, String name) {
        assertNotNull("no view " + name, v);
        assertTrue(name + " is not shown", v.isShown());
        assertTrue(name + " is not enabled", v.isEnabled());
        v.performClick();
        idle();
    }

    /** Answers the confirmation shown last (CommonDialog.ConfirmWindow). */
    public static void confirm(boolean yes) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d.isShowing() && d.findViewById(R.id.button_confirm_window_yes) != null) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        click(found[0], yes ? R.id.button_confirm_window_yes : R.id.button_confirm_window_no);
    }

    /** Position of the first list row whose item matches, or -1. */
    public static int position(AbsListView list, Predicate<Object> match) {
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (match.test(adapter.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the row and taps it, as a user taps the list. */
    public static void tapRow(AbsListView list, Predicate<Object> match) {
        waitFor(() -> position(list, match) >= 0);
        tapRow(list, position(list, match));
    }

    /** Taps the row at position of the list, which is shown, where the row can be chosen, as a user can. */
    public static void tapRow(AbsListView list, int position) {
        assertTrue("the list is not shown", list.isShown());
        assertTrue("row " + position + " is not enabled", list.getAdapter().isEnabled(position));
        list.performItemClick(shownRow(list, position), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The row at position as the list shows it (null while it is scrolled away). */
    public static View shownRow(AbsListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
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
