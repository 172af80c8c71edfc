/*
 * Checks MyPocketService's login lifecycle against the stub server. A good login is stored and
 * broadcast, a wrong password returns the server's error, and a call refused after a credential
 * change logs the service out. Two helpers support this: one reads the broadcast log, and one
 * clears SessionManager's in-memory login map by reflection to imitate a new process.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.mypocket.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service starts, binds, logs in and out, and keeps the login across service instances. */
@RunWith(RobolectricTestRunner.class)
public class MyPocketServiceTest {

    @Test
    public void logInIsKeptInSessionDbAndLogOutClearsIt() throws Exception {
        MyPocketService service = TestSupport.service();
        assertFalse(service.isLogIn());

        Result result = service.logIn(TestSupport.USER, TestSupport.PASSWORD);
        TestSupport.idle();
        assertEquals(1, result.getStatus());
        assertTrue(service.isLogIn());
        assertEquals(TestSupport.USER, service.getLoginUserId());
        assertTrue(broadcasts().contains(MyPocketService.BC_LOGIN));

        // a new process: the login lives only in session.db, and a new service reads it back
        forgetSessionInMemory();
        // With the map cleared, the same instance reports logged out, so isLogIn reads the
        // in-memory state; the next service must restore it from session.db.
        assertFalse(service.isLogIn());
        // A freshly built and created service stands for the app starting again in a new process.
        MyPocketService again = Robolectric.buildService(MyPocketService.class).create().get();
        assertTrue(again.isLogIn());
        assertEquals(TestSupport.PASSWORD, again.getPassword());

        again.logOut();
        TestSupport.idle();
        assertFalse(again.isLogIn());
        assertTrue(broadcasts().contains(MyPocketService.BC_LOGOUT));
        // The map is cleared again so the last check shows that logOut removed the stored login as
        // well, not only the in-memory one.
        forgetSessionInMemory();
        assertFalse(Robolectric.buildService(MyPocketService.class).create().get().isLogIn());
    }

    @Test
    public void wrongPasswordGetsTheServersErrorAndStaysLoggedOut() {
        MyPocketService service = TestSupport.service();
        Result result = service.logIn(TestSupport.USER, "not-the-password");
        // The test expects status 3 with the server's HTTP 400 and error code ATOM0003E, and no
        // login afterwards.
        assertEquals(3, result.getStatus());
        assertEquals(400, result.getHttpStatusCode());
        assertEquals("ATOM0003E", result.getErrorCode());
        assertFalse(service.isLogIn());
    }

    @Test
    public void serverRefusingTheLoginLogsOut() {
        MyPocketService service = TestSupport.loggedInService();
        // the password was changed elsewhere: the next call is refused with HTTP 400 ATOM0003E
        SessionManager.getInstance().setLoginInfo(service, TestSupport.USER, "changed-elsewhere",
                service.getConst().DEFAULT_CLIENT_CODE, "1");
        EntryList tags = service.getTagInfoList();
        assertEquals("ATOM0003E", tags.getErrorCode());
        // For the refused call, handleCheckResultError returns 2 and leaves the service logged
        // out.
        assertEquals(2, service.handleCheckResultError(tags));
        assertFalse(service.isLogIn());

        // A bare Result with status 2 takes the other branch: it returns 1 and sets the network
        // status to 1.
        Result network = new Result();
        network.setStatus(2);
        assertEquals(1, service.handleCheckResultError(network));
        assertEquals(1, network.getNetworkStatus()); // still connected: a time-out
    }

    private static List<String> broadcasts() {
        Application app = RuntimeEnvironment.getApplication();
        // Retries until one whole pass over the shadow's broadcast list finishes without another
        // thread changing the list.
        while (true) {
            List<String> actions = new ArrayList<String>();
            try {
                for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                    actions.add(intent.getAction());
                }
                return actions;
            } catch (ConcurrentModificationException e) {
                // the upload thread broadcast meanwhile: read the list again
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void forgetSessionInMemory() throws Exception {
        // mLoginInfo is private, so reflection reaches it. The map is cleared in place, so
        // SessionManager keeps holding the same, now empty, object.
        Field f = SessionManager.class.getDeclaredField("mLoginInfo");
        f.setAccessible(true);
        ((Map<String, String>) f.get(SessionManager.getInstance())).clear();
    }
}
