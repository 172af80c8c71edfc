package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;

/** Plays Android's part between the screens of the home tests: opens what an activity starts, hands results back. */
final class Flow {

    private Flow() {
    }

    /** The app launched as Android launches it. */
    static Main launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), Main.class.getName()));
    }

    /** A first start, passed as a user does it: the licence accepted, on from Promotion to Login. */
    static Login toLogin() {
        Main main = launch();
        License license = next(License.class);
        click(license, R.id.button_license_ok);
        answer(main, license);
        Main restarted = next(Main.class);
        Promotion promotion = next(Promotion.class);
        click(promotion, R.id.linearlayout_login);
        answer(restarted, promotion);
        return next(Login.class);
    }

    /** toLogin(), then the test account logged in; the app goes on through Main and DummyHome to Home. */
    static Home logIn() {
        Login login = toLogin();
        type(login, R.id.edittext_loginid, TestSupport.USER);
        type(login, R.id.edittext_password, TestSupport.PASSWORD);
        click(login, R.id.button_login);
        next(Main.class);
        next(DummyHome.class);
        return next(Home.class);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity the app starts (waiting up to 10 s for its background work), or null. */
    static Intent next() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            sleep(50);
        }
        return null;
    }

    /** next(), which must start an activity of the given class. */
    static Intent nextIntent(Class<? extends Activity> type) {
        Intent next = next();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", expected " + type.getName());
        }
        return next;
    }

    /** nextIntent(type), opened. */
    static <T extends Activity> T next(Class<T> type) {
        return open(nextIntent(type));
    }

    /** Runs the main looper until cond holds (background work, server calls), at most 10 s. */
    static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(25);
        }
    }

    /** Hands the finished callee's result to its caller, as Android does. */
    static void answer(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
