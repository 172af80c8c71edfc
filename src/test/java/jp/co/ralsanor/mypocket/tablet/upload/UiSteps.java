package jp.co.ralsanor.mypocket.tablet.upload;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import stubserver.Store;
import stubserver.StubServer;

/** Steps the upload and share tests share: start screens, tap, answer dialogs, wait for background work. */
public final class UiSteps {
    private UiSteps() {}

    /** Starts the activity with the intent its caller sends and brings it to the front. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (intent == null) {
            intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        }
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Runs the main looper until cond holds (server calls and other background work). */
    public static void waitFor(BooleanSupplier cond) {
        for (int i = 0; i < 600; i++) {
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

    /** Taps a view of the screen. */
    public static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        TestSupport.idle();
    }

    /** The screen the activity started last (waits for it). */
    public static Intent next(Activity activity) {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return found[0];
    }

    public static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        TestSupport.idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        found[0].findViewById(yes ? R.id.button_confirm_window_yes : R.id.button_confirm_window_no).performClick();
        TestSupport.idle();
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
        list.performItemClick(null, position(list, match), 0);
        TestSupport.idle();
    }

    /** Uploads a new photo as UploadInfo does without confirmation; returns it as the server stored it. */
    public static Store.Item uploadPhoto(String name) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = jpeg(new File(Environment.getExternalStorageDirectory(), "photos"), name);
        start(UploadInfo.class, new Intent(RuntimeEnvironment.getApplication(), UploadInfo.class)
                .putExtra("without_confirm", true).putExtra("filepath", f.getAbsolutePath()).putExtra("filename", name)
                .putExtra("filescheme", "file").putExtra("filetype", 1).putExtra("fileid", "").putExtra("filekind", 0));
        waitFor(() -> StubServer.file(TestSupport.USER, name) != null);
        return StubServer.file(TestSupport.USER, name);
    }

    /** Writes a small JPEG photo. */
    public static File jpeg(File dir, String name) {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return f;
    }
}
