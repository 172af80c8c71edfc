package jp.co.ralsanor.mypocket.tablet.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;

/** Plays Android's part between the screens of the home tests: opens what an activity starts, hands results back. */
final class Flow {

    private Flow() {
    }

    /** The app launched as Android launches it. */
    static Main launch() {
        return TestSupport.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()));
    }

    /** A first start, passed as a user does it: the licence accepted, on from Promotion to Login. */
    static Login toLogin() {
        Main main = launch();
        License license = TestSupport.nextScreen(License.class);
        TestSupport.click(license, R.id.button_license_ok);
        answer(main, license);
        Main restarted = TestSupport.nextScreen(Main.class);
        Promotion promotion = TestSupport.nextScreen(Promotion.class);
        TestSupport.click(promotion, R.id.linearlayout_login);
        answer(restarted, promotion);
        return TestSupport.nextScreen(Login.class);
    }

    /** toLogin(), then the test account logged in; the app goes on through Main and DummyHome to Home. */
    static Home logIn() {
        Login login = toLogin();
        type(login, R.id.edittext_loginid, TestSupport.USER);
        type(login, R.id.edittext_password, TestSupport.PASSWORD);
        TestSupport.click(login, R.id.button_login);
        TestSupport.nextScreen(Main.class);
        TestSupport.nextScreen(DummyHome.class);
        return TestSupport.nextScreen(Home.class);
    }

    /** Hands the finished callee's result to its caller, as Android does. */
    static void answer(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
