package jp.co.ralsanor.mypocket.tablet.settings;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

/** Small steps the settings, print and scan tests share: the user's preferences, rows and dialogs. */
public final class Ui {
    private Ui() {}

    /** The tablet's SD card is mounted (Robolectric's default storage state is not). */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The per-user preference file the settings screens write. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
    }

    /** Taps the row of the preference with this key, as a user taps the list. */
    public static void tapRow(PreferenceActivity activity, String key) {
        TestSupport.tapRow(activity.getListView(), preference(key));
    }

    /** The row of the preference with this key as the list shows it, scrolled into view. */
    public static View row(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        int position = TestSupport.position(list, preference(key));
        assertTrue("no preference " + key, position >= 0);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            TestSupport.idle();
        }
        return TestSupport.shownRow(list, position);
    }

    /** Taps a view that is shown and enabled, as a user can. */
    public static void tap(View view) {
        assertTrue("view is not shown", view.isShown());
        assertTrue("view is not enabled", view.isEnabled());
        view.performClick();
    }

    private static Predicate<Object> preference(String key) {
        return item -> item instanceof Preference && key.equals(((Preference) item).getKey());
    }

    /** Picks an entry of the list dialog shown last (a ListPreference's choices). */
    public static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        TestSupport.idle();
    }

    /** Taps the search button in the device screen's header (the action bar) and waits for the search to end. */
    public static void searchAgain(Activity deviceScreen) {
        View search = deviceScreen.getActionBar().getCustomView().findViewById(R.id.button_common_header_search);
        TestSupport.waitFor(search::isEnabled);
        tap(search);
        if (search.isEnabled()) {
            fail("the search did not start");
        }
        TestSupport.waitFor(search::isEnabled);
    }

    /** Taps an enabled view, as a user can. */
    public static void click(Activity activity, int id) {
        if (!activity.findViewById(id).isEnabled()) {
            fail("view is disabled");
        }
        TestSupport.click(activity, id);
    }
}
