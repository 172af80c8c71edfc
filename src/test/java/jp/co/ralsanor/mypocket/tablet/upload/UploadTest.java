/*
 * Robolectric tests that drive the upload screens and a logged-in MyPocketService, checking
 * results on StubServer. setUp mounts external storage and logs a user in. A test writes files or
 * preferences, starts a screen with start, takes the activity it launched from next, and then
 * either starts that screen too or checks its extras. Outcomes come from polling StubServer or the
 * service's UploadManager queue with waitFor, because uploads and media scans run in the
 * background. Helpers add media-store rows, turn on auto-upload, and leave only a mobile network
 * so queued uploads stay pending.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import static jp.co.ralsanor.mypocket.TestSupport.click;
import static jp.co.ralsanor.mypocket.TestSupport.confirm;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.jpeg;
import static jp.co.ralsanor.mypocket.TestSupport.next;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.screen;
import static jp.co.ralsanor.mypocket.TestSupport.start;
import static jp.co.ralsanor.mypocket.TestSupport.tapRow;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.text;
import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.scan.ScanView;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager;
import jp.co.ralsanor.mypocket.tablet.lib.Util;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import stubserver.Store;
import stubserver.StubServer;

/** Choosing files on the device, confirming, the upload queue and the camera's auto-upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String USER = TestSupport.USER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh for every test by setUp. The tests read the user's preferences, the UploadManager
     * queue and the logout state through it.
     */
    private MyPocketService service;
    private File storage;

    @Before
    public void setUp() {
        // Mounting must come first: the directory read next and every file a test writes depend on
        // storage being available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        service = TestSupport.loggedInUser();
    }

    private static boolean named(Object item, String name) {
        // Rows that are not BaseItems never match, so tapRow skips them when it looks for a name.
        return item instanceof BaseFileList.BaseItem && name.equals(((BaseFileList.BaseItem) item).upperLeftText);
    }

    /** The camera or media scanner records a photo in the media store (the host's part). */
    private Uri addMedia(File f) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN is copied from the file's modified time, so the future time set by cameraShot
        // also reaches the media store.
        v.put(MediaStore.Images.Media.DATE_TAKEN, f.lastModified());
        // The returned row URI is used later to add a place with update and to compare against
        // EXTRA_STREAM.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /** The user has turned on auto-upload without confirmation. */
    private void autoUploadWithoutConfirmation() {
        // commit writes at once, so the settings are in place before a media insert can start an
        // auto-upload scan.
        Util.getSharedPreferences(service, USER).edit().putBoolean("upload_auto", true)
                .putBoolean("auto_upload_confirm", false).commit();
    }

    /** A photo the camera has just taken (newer than the last auto-upload scan). */
    private File cameraShot(String name) {
        File shot = jpeg(new File(storage, "DCIM/Camera"), name);
        // Five seconds ahead of now: a file written a moment ago would otherwise date from before
        // the scan's start time.
        shot.setLastModified(System.currentTimeMillis() + 5000);
        return shot;
    }

    /** The device has a mobile network only. */
    private void mobileOnly() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are a connected detailed state, type mobile, subtype 0, available, and a
        // connected state.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the type name by reflection, so code that reads getTypeName sees "mobile".
        ReflectionHelpers.setField(info, "mTypeName", "mobile");
        // Clears, then adds, then marks active, so the mobile network ends up the only network and
        // the active one.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), info);
        shadowOf(cm).setActiveNetworkInfo(info);
        // the Wi-Fi the device had is off
        TestSupport.wifiOff();
    }

    private static Store.Item uploaded(String name) {
        waitFor(() -> StubServer.file(USER, name) != null);
        return StubServer.file(USER, name);
    }

    private static String folderName(Store.Item item) {
        for (Store.Item f : StubServer.files(USER)) {
            // Matches the item's parent id against all of the user's files. Returns null when the
            // parent is not among them.
            if (f.id.equals(item.parent)) return f.name;
        }
        return null;
    }

    private Intent pickIntent(Class<?> cls, File f, boolean withoutConfirm) {
        // Looks like a pick from the device's file list. datetime carries the file's modified
        // time. withoutConfirm decides whether UploadInfo opens its confirmation screen or queues
        // at once.
        return new Intent(app, cls).putExtra("without_confirm", withoutConfirm)
                .putExtra("filepath", f.getAbsolutePath()).putExtra("filename", f.getName())
                .putExtra("datetime", f.lastModified()).putExtra("filescheme", "file").putExtra("filetype", 1)
                .putExtra("fileid", "").putExtra("filekind", 0);
    }

    @Test
    public void uploadTopOpensEachChoiceAndScanOnlyWithAScanner() {
        UploadTop top = start(UploadTop.class, null);
        // The scan choice stays hidden while the user has no SCAN_NAME preference.
        assertEquals(View.INVISIBLE, top.findViewById(R.id.linearlayout_scan).getVisibility());
        click(top, R.id.linearlayout_uploadchoice_allfile);
        assertEquals(LocalFileList.class.getName(), screen(next()));
        click(top, R.id.linearlayout_uploadchoice_cameraroll);
        assertEquals(LocalViewMultiple.class.getName(), screen(next()));
        click(top, R.id.linearlayout_upload_list);
        assertEquals(UploadList.class.getName(), screen(next()));

        app.getSharedPreferences(USER, Context.MODE_PRIVATE).edit().putString("SCAN_NAME", "Scanner").commit();
        // The screen is started again because visibility is read as the screen starts; the first
        // one still hides scan.
        top = start(UploadTop.class, null);
        assertEquals(View.VISIBLE, top.findViewById(R.id.linearlayout_scan).getVisibility());
        click(top, R.id.linearlayout_scan);
        assertEquals(ScanView.class.getName(), screen(next()));
    }

    @Test
    public void localFileListBrowsesAFolderAndPicksAFile() {
        File f = jpeg(new File(storage, "u2dir"), "u2pick.jpg");
        LocalFileList list = start(LocalFileList.class, null);
        AbsListView rows = list.findViewById(R.id.listview);
        // The first tap opens the folder and the second picks the file inside it.
        tapRow(rows, item -> named(item, "u2dir"));
        tapRow(rows, item -> named(item, "u2pick.jpg"));
        Intent upload = next();
        assertEquals(UploadInfo.class.getName(), screen(upload));
        assertEquals(f.getAbsolutePath(), upload.getStringExtra("filepath"));
        assertEquals("u2pick.jpg", upload.getStringExtra("filename"));
        // The default passed is true, so the assertion holds only if the extra is present and
        // false.
        assertFalse(upload.getBooleanExtra("without_confirm", true));
    }

    @Test
    public void localFileListMultipleSendsTheSizeOfASingleFile() {
        File dir = new File(storage, "u2multi");
        File f = jpeg(dir, "u2one.jpg");
        Intent intent = new Intent(app, LocalFileListMultiple.class).putExtra("location_path", dir.getAbsolutePath())
                .putExtra("title", "u2multi");
        LocalFileListMultiple list = start(LocalFileListMultiple.class, intent);
        tapRow(list.findViewById(R.id.listview), item -> named(item, "u2one.jpg"));
        click(list, R.id.button_ok);
        Intent upload = next();
        assertEquals(UploadInfo.class.getName(), screen(upload));
        // The default of -1 makes the test fail if filesize is missing.
        assertEquals(f.length(), upload.getLongExtra("filesize", -1));
    }

    @Test
    public void cameraRollListsTheMediaAndUploadsTwoAfterConfirmation() {
        File dcim = new File(storage, "DCIM/Camera");
        File a = jpeg(dcim, "u2roll-a.jpg");
        File b = jpeg(dcim, "u2roll-b.jpg");
        addMedia(a);
        addMedia(b);
        LocalViewMultiple roll = start(LocalViewMultiple.class, null);
        AbsListView grid = roll.findViewById(R.id.local_view_grid);
        // The media list loads in the background. The taps wait until both inserted photos show in
        // the grid.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        TestSupport.tapRow(grid, 0);
        TestSupport.tapRow(grid, 1);
        click(roll, R.id.local_view_button_ok);
        Intent multiple = next();
        assertEquals(UploadInfoMultiple.class.getName(), screen(multiple));
        // Compared as sets, because the order of the paths in the extra is not checked.
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())),
                new HashSet<>(Arrays.asList(multiple.getStringArrayExtra("filepath"))));

        // UploadInfoMultiple only forwards to its confirmation screen, which is taken from next
        // and started.
        start(UploadInfoMultiple.class, multiple);
        Intent confirmIntent = next();
        UploadInfoMultipleConfirm confirmScreen = start(UploadInfoMultipleConfirm.class, confirmIntent);
        click(confirmScreen, R.id.uploadinfo_button_upload);
        // Answers yes to the dialog the upload button opens; only then are both photos queued.
        confirm(true);
        uploaded("u2roll-a.jpg");
        uploaded("u2roll-b.jpg");
    }

    @Test
    public void confirmationTakesTheEditorsResultsAndQueuesOnYes() {
        File f = jpeg(new File(storage, "u3"), "u3photo.jpg");
        start(UploadInfo.class, pickIntent(UploadInfo.class, f, false));
        Intent confirmIntent = next();
        assertEquals(UploadInfoConfirm.class.getName(), screen(confirmIntent));
        UploadInfoConfirm screen = start(UploadInfoConfirm.class, confirmIntent);
        assertEquals("u3photo.jpg", text(screen, R.id.uploadinfo_text_filename));
        TextView tags = screen.findViewById(R.id.uploadinfo_text_tag);
        waitFor(() -> tags.getHint() != null);
        // Waits for a hint because the tag text is filled in after the screen starts.
        assertEquals("Not set", tags.getHint().toString());   // no tag chosen yet
        assertFalse(screen.findViewById(R.id.editColumnWidth).isShown());   // the folder is shown once

        click(screen, R.id.uploadinfo_text_filename);
        Intent nameEdit = next();
        assertEquals("u3photo.jpg", nameEdit.getStringExtra("file_name"));
        // Gives the screen the result of the name editor, as if the user had changed the name and
        // returned.
        shadowOf(screen).receiveResult(nameEdit, Activity.RESULT_OK, new Intent().putExtra("file_name", "u3beach.jpg"));
        click(screen, R.id.uploadinfo_text_summary);
        shadowOf(screen).receiveResult(next(), Activity.RESULT_OK, new Intent().putExtra("comment", "at the beach"));
        assertEquals("u3beach.jpg", text(screen, R.id.uploadinfo_text_filename));
        assertEquals("at the beach", text(screen, R.id.uploadinfo_text_summary));
        // the date and place editors show no delete button, which only other callers ask for
        click(screen, R.id.uploadinfo_text_date);
        assertFalse(TestSupport.open(next()).findViewById(R.id.imagebutton_delete).isShown());
        click(screen, R.id.uploadinfo_text_place);
        Intent placeEdit = next();
        assertFalse(TestSupport.open(placeEdit).findViewById(R.id.imagebutton_delete).isShown());
        // The editor returns latitude and longitude as strings. Only the longitude is checked
        // after the upload, within 0.001.
        shadowOf(screen).receiveResult(placeEdit, Activity.RESULT_OK, new Intent().putExtra("latitude", "35.5")
                .putExtra("longitude", "139.25"));

        click(screen, R.id.uploadinfo_button_upload);
        confirm(true);
        // The file is looked up by its edited name, which shows that the name from the editor was
        // used.
        Store.Item item = uploaded("u3beach.jpg");
        assertEquals("at the beach", item.comment);
        assertEquals(139.25, item.lng, 0.001);
        assertEquals(Build.MODEL, folderName(item));   // the default folder "ファイル/<model>" (F108)
    }

    @Test
    public void withoutConfirmationUploadInfoQueuesAtOnceAndLoggedOutGoesToMain() {
        File f = jpeg(new File(storage, "u3"), "u3direct.jpg");
        start(UploadInfo.class, pickIntent(UploadInfo.class, f, true));
        uploaded("u3direct.jpg");

        // After logout the same no-confirm start must not upload. UploadInfo sends the user to
        // Main instead.
        service.logOut();
        TestSupport.idle();
        UploadInfo info = start(UploadInfo.class, pickIntent(UploadInfo.class, jpeg(new File(storage, "u3"), "u3out.jpg"), true));
        assertEquals(Main.class.getName(), screen(next()));
    }

    @Test
    public void uploadListShowsProgressAndCancelsAndClearsTheQueue() {
        mobileOnly();   // the queued uploads wait for Wi-Fi
        start(UploadInfo.class, pickIntent(UploadInfo.class, jpeg(new File(storage, "u4"), "u4a.jpg"), true));
        start(UploadInfo.class, pickIntent(UploadInfo.class, jpeg(new File(storage, "u4"), "u4b.jpg"), true));
        // Two entries stay queued because no Wi-Fi is available.
        waitFor(() -> service.getUploadManager().getUploadList().size() == 2);

        UploadList screen = start(UploadList.class, null);
        AbsListView rows = screen.findViewById(R.id.listview_entrys);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The broadcast reports 40 percent, 2048 of 4096 bytes.
        screen.sendBroadcast(new Intent(MyPocketService.BC_UPLOAD_PROGRESS).putExtra("PROGRESS", 40)
                .putExtra("PROGRESS_BYTE", 2048).putExtra("CONTENT_BYTE", 4096));
        TestSupport.idle();
        boolean shown = false;
        for (UploadManager.UploadEntry e : service.getUploadManager().getUploadList()) {
            // Passes if any queued entry took the values, without depending on which entry the
            // broadcast updated.
            shown |= e.getProgress() == 40 && e.getProgressByte() == 2048;
        }
        assertTrue(shown);

        // The row must be laid out before its cancel button can be found.
        waitFor(() -> TestSupport.shownRow(rows, 0) != null);
        TestSupport.tap(TestSupport.shownRow(rows, 0).findViewById(R.id.button_cancel), "button_cancel");
        confirm(true);
        // Cancelling one row after saying yes leaves one entry.
        waitFor(() -> service.getUploadManager().getUploadList().size() == 1);
        // Clear-all with yes empties the queue, and a toast reports it.
        click(screen, R.id.button_all_clear);
        confirm(true);
        waitFor(() -> service.getUploadManager().getUploadList().isEmpty());
        waitFor(() -> "All uploads were cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(StubServer.file(USER, "u4a.jpg") == null && StubServer.file(USER, "u4b.jpg") == null);   // none went out
    }

    @Test
    public void aFailedUploadIsSentAgainWhenTheUserTapsRetry() throws Exception {
        System.setProperty("stub.uploadFileSize", "0");   // the server's upload-size file allows no file this large
        UploadList screen;
        // try/finally puts the size limit back even when the wait fails, so later tests keep the
        // default limit.
        try {
            start(UploadInfo.class, pickIntent(UploadInfo.class, jpeg(new File(storage, "u4"), "u4retry.jpg"), true));
            screen = start(UploadList.class, null);
            AbsListView rows = screen.findViewById(R.id.listview_entrys);
            // Waits until the queue's single failed row shows the R.string.F56 message.
            waitFor(() -> app.getString(R.string.F56).equals(message(rows)));
        } finally {
            System.clearProperty("stub.uploadFileSize");   // the limit is back to its default
        }
        assertEquals(null, StubServer.file(USER, "u4retry.jpg"));
        // With the limit back to default, tapping the failed row and saying yes sends it again,
        // and this time it arrives.
        TestSupport.tapRow((AbsListView) screen.findViewById(R.id.listview_entrys), 0);
        confirm(true);
        // Reads the item's private data field to get the file the server stored.
        File stored = ReflectionHelpers.getField(uploaded("u4retry.jpg"), "data");
        waitFor(() -> service.getUploadManager().getUploadList().isEmpty());

        // Kept so that the finally block can shrink the file back afterwards.
        long size = stored.length();
        try (RandomAccessFile data = new RandomAccessFile(stored, "rw")) {
            // 5120 × 1024 × 1024 = 5,368,709,120 bytes, so the next upload finds no room.
            data.setLength(5120L * 1024 * 1024);   // the account's 5 GB are used up
            try {
                start(UploadInfo.class, pickIntent(UploadInfo.class, jpeg(new File(storage, "u4"), "u4full.jpg"), true));
                AbsListView rows = screen.findViewById(R.id.listview_entrys);
                waitFor(() -> app.getString(R.string.F55).equals(message(rows)));   // Your storage is full.
            } finally {
                data.setLength(size);
            }
        }
    }

    /** The message of the queue's only row (none while it uploads). */
    private static String message(AbsListView rows) {
        // Null unless the adapter has exactly one row. getView with no view to reuse builds a new
        // row to read.
        TextView text = rows.getAdapter().getCount() != 1 ? null
                : rows.getAdapter().getView(0, null, rows).findViewById(R.id.textview_message);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aNewCameraPhotoIsUploadedOrSentToMainForConfirmation() {
        autoUploadWithoutConfirmation();
        File dcim = new File(storage, "DCIM/Camera");
        addMedia(cameraShot("u5auto.jpg"));
        uploaded("u5auto.jpg");

        Util.getSharedPreferences(service, USER).edit().putBoolean("auto_upload_confirm", true).commit();
        File second = jpeg(dcim, "u5confirm.jpg");
        // Ten seconds ahead, so it is dated after the first shot, which was five seconds ahead,
        // and counts as new as well.
        second.setLastModified(System.currentTimeMillis() + 10000);
        Uri uri = addMedia(second);
        Intent[] main = new Intent[1];
        // Skips launched activities until one with ACTION_SEND. The one-element array carries the
        // match out of the lambda.
        waitFor(() -> (main[0] = shadowOf(app).getNextStartedActivity()) != null
                && Intent.ACTION_SEND.equals(main[0].getAction()));
        assertEquals(Main.class.getName(), screen(main[0]));
        assertTrue(main[0].getBooleanExtra("from_camera", false));
        // Main receives the media-store URI that addMedia returned, not a file path.
        assertEquals(uri, main[0].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aPhotoWithoutAPlaceTakesNoneFromTheOneBeforeIt() {
        autoUploadWithoutConfirmation();
        File placed = cameraShot("u5placed.jpg");
        File unplaced = cameraShot("u5unplaced.jpg");
        ContentValues place = new ContentValues();
        place.put(MediaStore.Images.Media.LATITUDE, 35.5);
        place.put(MediaStore.Images.Media.LONGITUDE, 139.5);
        // Only the first photo's media row gets a place.
        app.getContentResolver().update(addMedia(placed), place, null, null);
        addMedia(unplaced);
        assertEquals(Double.valueOf(35.5), uploaded("u5placed.jpg").lat);
        // The second photo has no latitude, so it did not take the place of the photo before it.
        assertNull(uploaded("u5unplaced.jpg").lat);
    }

    @Test
    public void aPhotoTakenAsTheServiceStopsIsLeftAlone() {
        autoUploadWithoutConfirmation();
        addMedia(cameraShot("u5stopped.jpg"));
        TestSupport.idle();
        // The service is stopped after the insert has settled but before the scan can run.
        service.onDestroy();
        // the scan runs three seconds after the change
        TestSupport.sleep(4000);
        TestSupport.idle();
        assertNull(StubServer.file(USER, "u5stopped.jpg"));
    }
}
