/*
 * Opens the WebView screens directly with the extras each one reads, and checks through
 * PostRecordingWebView what each loaded or posted. ServiceInfo loads the apply page on a request
 * and posts the login form when given credentials. PrintService posts the user's credentials with
 * the file ids, and Help loads its guide page. The second test checks that symbols in passwords
 * are percent-encoded in both forms. web() can cast to PostRecordingWebView because the class's
 * Config installs it as the shadow of every WebView.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.help.Help;
import stubserver.StubServer;

/** The web pages load the URL and post the form the code builds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostRecordingWebView.class)
public class WebPagesTest {

    @Test
    public void pagesLoadTheirUrlsAndForms() {
        // With serviceinfo_request set, the page is loaded by URL instead of being posted.
        PostRecordingWebView apply = web(TestSupport.open(intent(ServiceInfo.class).putExtra("serviceinfo_request", true)),
                R.id.view_webview);
        assertEquals("https://portal.example/portal/apply/", apply.getLastLoadedUrl());

        PostRecordingWebView login = web(TestSupport.open(intent(ServiceInfo.class).putExtra("loginid", "u1")
                .putExtra("loginpassword", "p1")), R.id.view_webview);
        assertEquals("https://portal.example/portal/login/", login.postedUrl);
        assertEquals("username=u1&password=p1&from=sp_app", login.postedData);

        // PrintService builds its form from the logged-in user, so a logged-in service is needed
        // before it opens.
        TestSupport.loggedInService();
        PostRecordingWebView print = web(TestSupport.open(intent(PrintService.class)
                .putExtra("file_id", new String[] {"11", "12"})), R.id.view_webview);
        // The print form is posted some time after the screen opens, so the test waits for the
        // post instead of reading it at once.
        TestSupport.waitFor(() -> print.postedUrl != null);
        assertEquals("https://portal.example/portal/print", print.postedUrl);
        // The file ids from the string array are joined with commas, e.g. 11 and 12 become 11,12.
        assertEquals("user_id=" + TestSupport.USER + "&user_password=" + TestSupport.PASSWORD + "&file_id=11,12",
                print.postedData);

        assertEquals("https://service.example/guide/sphelp/a_index.html",
                web(TestSupport.open(intent(Help.class)), R.id.webview).getLastLoadedUrl());
    }

    private static Intent intent(Class<? extends Activity> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    private static PostRecordingWebView web(Activity activity, int id) {
        return (PostRecordingWebView) Shadow.extract((WebView) activity.findViewById(id));
    }

    @Test
    public void formsEncodeSymbolsInCredentials() {
        PostRecordingWebView login = web(TestSupport.open(intent(ServiceInfo.class).putExtra("loginid", "u1")
                .putExtra("loginpassword", "p&1+%")), R.id.view_webview);
        // Each reserved character is percent-encoded: & becomes %26, + becomes %2B and % becomes
        // %25.
        assertEquals("username=u1&password=p%261%2B%25&from=sp_app", login.postedData);

        StubServer.addAccount("s6symbols", "pass&1+");
        // The print form takes the password from the logged-in account, so the account with
        // symbols is logged in first.
        TestSupport.logIn(TestSupport.service(), "s6symbols", "pass&1+");
        PostRecordingWebView print = web(TestSupport.open(intent(PrintService.class)
                .putExtra("file_id", new String[] {"11"})), R.id.view_webview);
        TestSupport.waitFor(() -> print.postedUrl != null);
        assertEquals("user_id=s6symbols&user_password=pass%261%2B&file_id=11", print.postedData);
    }
}
