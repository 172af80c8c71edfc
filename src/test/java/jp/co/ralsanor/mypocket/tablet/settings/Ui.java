package jp.co.ralsanor.mypocket.tablet.settings;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;

/** Small steps the settings, print and scan tests share: waiting, the user's preferences, rows and dialogs. */
public final class Ui {
    private Ui() {}

    /** Runs the main looper until cond holds (background work such as server calls and device events). */
    public static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 400; i++) {
            TestSupport.idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }

    /** The tablet's SD card is mounted (Robolectric's default storage state is not). */
    public static void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The per-user preference file the settings screens write. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
    }

    private static int position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the row of the preference with this key, as a user taps the list. */
    public static void tapRow(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        list.performItemClick(null, position(list, key), 0);
        TestSupport.idle();
    }

    /** The row view of the preference with this key, bound as the list binds it. */
    public static View row(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        return list.getAdapter().getView(position(list, key), null, list);
    }

    /** Picks an entry of the list dialog shown last (a ListPreference's choices). */
    public static void pick(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        TestSupport.idle();
    }

    /** Answers the confirmation dialog shown last (CommonDialog.ConfirmWindow). */
    public static void confirm(boolean yes) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(yes ? R.id.button_confirm_window_yes : R.id.button_confirm_window_no).performClick();
        TestSupport.idle();
    }

    /** Taps the search button in the device screen's header (the action bar) and waits for the search to end. */
    public static void searchAgain(Activity deviceScreen) {
        View search = deviceScreen.getActionBar().getCustomView().findViewById(R.id.button_common_header_search);
        waitFor(search::isEnabled);
        search.performClick();
        if (search.isEnabled()) {
            fail("the search did not start");
        }
        waitFor(search::isEnabled);
    }

    /** Taps an enabled view, as a user can. */
    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (!v.isEnabled()) {
            fail("view is disabled");
        }
        v.performClick();
        TestSupport.idle();
    }
}
