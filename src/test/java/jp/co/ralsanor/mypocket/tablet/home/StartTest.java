/*
 * Covers the app's start path against the stub server. It tests a first and a second launch,
 * declining the licence, and the login form's own checks and server errors. It also tests an
 * unsubscribed account signing up on the portal, and logout from settings. Each test reads login
 * state from the MyPocketService set up before it, so it can check where each step leaves the
 * user. Screens are walked in the order the app starts them, with Flow pressing buttons and
 * handing back results.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.settings.SettingMenu;
import jp.co.ralsanor.mypocket.tablet.settings.SettingsMain;
import stubserver.StubServer;

/** Start, login, logout. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private MyPocketService service;

    @Before
    public void setUp() {
        // Each test gets the service here, so its login state can be asserted after the screens
        // act on it.
        service = TestSupport.service();
    }

    /** Licence, promotion, login, Home; the first login's setup request reaches SettingMenu; a second start goes straight to Home. */
    @Test
    public void firstStartThenSecondStart() {
        Home home = Flow.logIn();
        assertTrue(service.isLogIn());
        // Reaching Home leaves the promotion flag set; the second start below shows neither the
        // licence nor the promotion.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("promotion", false));

        // Only the first press after the first login carries init_settings as true; the second
        // press shows the request is made once.
        TestSupport.click(home, R.id.button_setting);
        assertTrue(TestSupport.next(SettingMenu.class).getBooleanExtra("init_settings", false));
        TestSupport.click(home, R.id.button_setting);
        assertFalse(TestSupport.next(SettingMenu.class).getBooleanExtra("init_settings", false));

        // A second launch in the same test goes through DummyHome straight to Home.
        Flow.launch();
        TestSupport.nextScreen(DummyHome.class);
        TestSupport.nextScreen(Home.class);
    }

    /** Declining the licence closes the app. */
    @Test
    public void decliningTheLicenceClosesTheApp() {
        Main main = Flow.launch();
        License license = TestSupport.nextScreen(License.class);
        TestSupport.click(license, R.id.button_license_ng);
        Flow.answer(main, license);
        // Choosing NG finishes Main and starts no other screen, so the app closes instead of
        // moving on to Promotion.
        assertTrue(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The form refuses an empty id or password; a wrong password shows the server's answer; the right one logs in. */
    @Test
    public void loginChecksFormThenServer() {
        Login login = Flow.toLogin();
        Button button = (Button) login.findViewById(R.id.button_login);
        // The login button is enabled only when both fields are non-empty; each half of that rule
        // is checked with the other field filled.
        Flow.type(login, R.id.edittext_loginid, "");
        Flow.type(login, R.id.edittext_password, "x");
        assertFalse(button.isEnabled());
        Flow.type(login, R.id.edittext_loginid, TestSupport.USER);
        Flow.type(login, R.id.edittext_password, "");
        assertFalse(button.isEnabled());

        Flow.type(login, R.id.edittext_password, "wrong");
        TestSupport.click(login, R.id.button_login);
        // The error dialog comes after the server round trip, so the test waits for a dialog that
        // has the message view, not just any dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textview_error_window_message) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.E03),
                ((TextView) error.findViewById(R.id.textview_error_window_message)).getText().toString());
        // The code line is the E99 string formatted with the error code the stub server answers
        // for the wrong password.
        assertEquals(String.format(login.getString(R.string.E99), "ATOM0003E"),
                ((TextView) error.findViewById(R.id.textview_error_window_code)).getText().toString());
        assertFalse(service.isLogIn());

        Flow.type(login, R.id.edittext_password, TestSupport.PASSWORD);
        TestSupport.click(login, R.id.button_login);
        // Once both the form and the server accept the account, Login starts Main and the service
        // reports that it is logged in.
        TestSupport.next(Main.class);
        assertTrue(service.isLogIn());
    }

    /** An account not subscribed goes to ServiceInfo with its id and password; signed up there, it logs in. */
    @Test
    public void notSubscribedAccountSignsUpThenLogsIn() {
        // The stub account exists but is not subscribed, so login leads to ServiceInfo instead of
        // Main.
        StubServer.addAccount("s2new", "newpass1");
        StubServer.setSubscribed("s2new", false);
        Login login = Flow.toLogin();
        Flow.type(login, R.id.edittext_loginid, "s2new");
        Flow.type(login, R.id.edittext_password, "newpass1");
        TestSupport.click(login, R.id.button_login);
        ServiceInfo info = TestSupport.nextScreen(ServiceInfo.class);
        // The password reaches ServiceInfo as an extra so the portal login form can be posted with
        // it, as WebPagesTest checks.
        assertEquals("newpass1", info.getIntent().getStringExtra("loginpassword"));
        assertFalse(service.isLogIn());

        // the portal signs the account up and opens its registered page
        StubServer.setSubscribed("s2new", true);
        WebView page = (WebView) info.findViewById(R.id.view_webview);
        // The WebViewClient is called by hand with the registration page's address. Finishing that
        // page ends ServiceInfo with a result that Login answers by logging in.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://portal.example/portal/signup/regist");
        Flow.answer(login, info);
        TestSupport.nextScreen(Main.class);
        TestSupport.nextScreen(DummyHome.class);
        TestSupport.nextScreen(Home.class);
        assertTrue(service.isLogIn());
    }

    /** Logging out in SettingsMain returns to Login. */
    @Test
    public void logoutReturnsToLogin() {
        Flow.logIn();
        SettingsMain settings = TestSupport.open(new Intent(service, SettingsMain.class));
        ListView rows = settings.getListView();
        int position = 0;
        // The logout row is found by its preference key; the loop keeps stepping until it reaches
        // that key.
        while (!"button_logout".equals(((Preference) rows.getAdapter().getItem(position)).getKey())) {
            position++;
        }
        // The row is selected and the looper idled before shownRow reads the row's view.
        rows.setSelection(position);
        TestSupport.idle();
        TestSupport.tap(TestSupport.shownRow(rows, position).findViewById(R.id.inner_button_preference), "logout");
        // Confirming the dialog with true completes logout, and the service is logged out before
        // Main and then Login start.
        TestSupport.confirm(true);
        assertFalse(service.isLogIn());
        TestSupport.nextScreen(Main.class);
        TestSupport.next(Login.class);
    }
}
