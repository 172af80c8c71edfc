package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.lang.reflect.Proxy;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;
import stubserver.Store;
import stubserver.StubServer;

/** Test support of the browse, preview, search and edit tests: an account of their own, uploads, screens. */
public final class Browse {
    /** The account of the running test: each test gets a new one, so what others stored does not show. */
    public static String USER;
    public static final String PASSWORD = "browsepass1";

    private Browse() {
    }

    /** MyPocketService as the app starts it, logged in to a new account of this test. */
    public static MyPocketService service() {
        USER = "browse" + Integer.toString(Integer.getInteger("browse.accounts", 0) + 1);
        System.setProperty("browse.accounts", USER.substring("browse".length()));
        MyPocketService service = TestSupport.service();
        // a tablet's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalActivityManager (the tab menus' ActivityGroup) launches through ActivityThread, whose SDK-sandbox
        // check asks a package manager call Robolectric lacks: the device runs without that sandbox flag
        FeatureFlags flags = new FeatureFlagsImpl();
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", Proxy.newProxyInstance(
                FeatureFlags.class.getClassLoader(), new Class<?>[] {FeatureFlags.class},
                (proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
                        ? Boolean.FALSE : method.invoke(flags, args)));
        StubServer.addAccount(USER, PASSWORD);
        TestSupport.logIn(service, USER, PASSWORD);
        return service;
    }

    /** A new folder in the root (or in parentId) on the server, made through the app's FileManager; its id. */
    public static String folder(MyPocketService service, String parentId, String name) {
        FileInfo info = service.getFileManager().createFolder(parentId == null ? "" : parentId, name, "");
        assertEquals(1, info.getStatus());
        return StubServer.files(USER).stream().filter(i -> name.equals(i.name)).findFirst().get().id;
    }

    /** Uploads a file through the app's FileManager (a JPEG for photo names); returns its file id. */
    public static String upload(MyPocketService service, String folderId, String name, Date shotDate, String lat,
            String lng) throws Exception {
        return upload(service, folderId, name, shotDate, lat, lng, null);
    }

    public static String upload(MyPocketService service, String folderId, String name, Date shotDate, String lat,
            String lng, List<String> tagIds) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (name.endsWith(".jpg")) {
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("content of " + name).getBytes("UTF-8"));
            }
        }
        FileInfo info = service.getFileManager().addFile(folderId == null ? "" : folderId, file.getPath(), name,
                shotDate == null ? new Date() : shotDate, lat == null ? "" : lat, lng == null ? "" : lng, "", tagIds, "");
        assertEquals(1, info.getStatus());
        return info.getFileId();
    }

    public static String upload(MyPocketService service, String folderId, String name) throws Exception {
        return upload(service, folderId, name, null, null, null);
    }

    /** A new tag of this tests' account, made through the app's service; its id. */
    public static String tag(MyPocketService service, String name) {
        TagInfo tag = service.addTag(name);
        assertEquals(1, tag.getStatus());
        return tag.getTagId();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return TestSupport.start(type, intent.setClassName(RuntimeEnvironment.getApplication(), type.getName()));
    }

    /** A finger's tap on the view (down and up at one point), for views that read touches. */
    public static void touch(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        TestSupport.idle();
    }

    /** The first visible view under root whose tag equals tag, or null. */
    public static View tagged(View root, Object tag) {
        if (tag.equals(root.getTag()) && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tagged(((ViewGroup) root).getChildAt(i), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts shown in the rows of a list or grid (each row's TextViews joined). */
    public static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** TagEdit, which the screen opened last, shows the tag checked: chosen already. */
    public static void assertTagChecked(String tag) {
        TagEdit edit = TestSupport.nextScreen(TagEdit.class);
        AbsListView rows = (AbsListView) edit.findViewById(R.id.tagedit_listview);
        TestSupport.waitFor(() -> row(rows, tag) >= 0);
        int row = row(rows, tag);
        assertTrue(((CheckBox) rows.getAdapter().getView(row, null, rows).findViewById(R.id.tagedit_checkbox)).isChecked());
    }

    /** The screen's list (R.id.listview), once it shows rows of all these texts. */
    public static AbsListView list(Activity screen, String... texts) {
        AbsListView list = (AbsListView) screen.findViewById(R.id.listview);
        TestSupport.waitFor(() -> Arrays.stream(texts).allMatch(text -> row(list, text) >= 0));
        return list;
    }

    /** Waits until the screen has listed what it shows: its loading mark (R.id.progressbar_loading) is gone. */
    public static void loaded(Activity screen) {
        TestSupport.waitFor(() -> !screen.findViewById(R.id.progressbar_loading).isShown());
    }

    /** Index of the first row that shows text, or -1. */
    public static int row(AbsListView list, String text) {
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the first row that shows text. */
    public static void tap(AbsListView list, String text) {
        int i = row(list, text);
        if (i < 0) {
            throw new AssertionError(text + " not in " + rows(list));
        }
        TestSupport.tapRow(list, i);
    }

    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Answers Yes in the confirm dialog shown last (the confirm windows of tablet/common and of addressbook/common). */
    public static void yes() {
        TestSupport.waitFor(() -> yesButton() != null);
        TestSupport.tap(yesButton(), "Yes");
    }

    private static View yesButton() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        View yes = dialog.findViewById(R.id.button_confirm_window_yes);
        return yes != null ? yes : dialog.findViewById(R.id.addressbook_button_confirm_window_yes);
    }

    /** A file of the device (external storage or the app's files, not the uploads' sources) with that name, or null. */
    public static File local(String name) {
        for (File root : new File[] {Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getFilesDir().getParentFile()}) {
            File found = find(root, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].equals(RuntimeEnvironment.getApplication().getCacheDir())) {
                continue;
            }
            if (files[i].isDirectory()) {
                File found = find(files[i], name);
                if (found != null) {
                    return found;
                }
            } else if (files[i].getName().equals(name)) {
                return files[i];
            }
        }
        return null;
    }

    /** The stored item of this tests' account with that name. */
    public static Store.Item item(String name) {
        return StubServer.files(USER).stream().filter(i -> name.equals(i.name)).findFirst().orElse(null);
    }
}
