/*
 * Robolectric tests for the sync result screens and TerminalMain, run against the stub server.
 * Each test links a new book, turns on address backup and runs syncs. It then starts the screens
 * and reads what they show from the results BackupManager stored. syncAsTheButtonDoes starts a
 * sync the way CommonDialog does and waits for a new sync date, so a result left from an earlier
 * run is not read as the new one.
 */
package jp.co.ralsanor.mypocket.addressbook;

import static jp.co.ralsanor.mypocket.TestSupport.start;
import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.ui.sync.ErrorDetail;
import jp.co.ralsanor.mypocket.addressbook.ui.sync.SyncResult;
import jp.co.ralsanor.mypocket.backup.BackupSyncTest;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.BackupManager;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.DownloadFileList;
import jp.co.ralsanor.mypocket.tablet.upload.TerminalMain;
import jp.co.ralsanor.mypocket.tablet.upload.UploadTop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The result screens and TerminalMain: what the last backup did, its errors, and the way back to a sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreensTest {

    private MyPocketService mService;
    /**
     * Taken from the service in setUp and used by every test and helper.
     */
    private BackupManager mBackup;

    @Before
    public void setUp() {
        mService = BackupSyncTest.loggedInOnWifi();
        mBackup = mService.getBackupManager();
    }

    @Test
    public void syncResultShowsTheCountsAndErrorDetailTheErrors() {
        // createAddressBook links the book, and setPreferenceSettingAddress turns on address
        // backup, so the sync sends Gil.
        assertEquals(1, mBackup.createAddressBook("A3 Screens").getStatus());
        CommonUtils.setPreferenceSettingAddress(mService, true);
        BackupSyncTest.addContact("Gil", "Gray", "090-9090-1010", null, null);
        syncAsTheButtonDoes();

        SyncResult result = start(SyncResult.class, new Intent(mService, SyncResult.class));
        // The grid adapter is read by flat index: with the comments below, item 2 is the server
        // column header and item 5 the count added there, so the grid is read as rows of three.
        GridView grid = result.findViewById(R.id.addressbook_gridView_result);
        assertEquals(mService.getString(R.string.addressbook_R19), grid.getAdapter().getItem(2)); // the server column
        assertEquals("1", grid.getAdapter().getItem(5)); // added there
        // With no errors in the run, the link to the error detail is hidden.
        assertEquals(View.GONE, result.findViewById(R.id.addressbook_textView_err_detail).getVisibility());

        // the linked book disappears from the server: the next sync records the error
        assertEquals(1, mBackup.deleteAddressBook(mBackup.getConnectedAddressBook()).getStatus());
        syncAsTheButtonDoes();
        result = start(SyncResult.class, new Intent(mService, SyncResult.class));
        // The error detail link is now shown, and clicking it starts ErrorDetail, whose intent
        // Robolectric records.
        TestSupport.click(result, R.id.addressbook_textView_err_detail);
        ErrorDetail detail = start(ErrorDetail.class, shadowOf(result).getNextStartedActivity());
        ListView rows = detail.findViewById(R.id.addressbook_listView1);
        // The rows are loaded after the screen starts, so the test waits for at least one.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        rows.layout(0, 0, 800, 1200);
        View row = rows.getAdapter().getView(0, null, rows);
        // The first error row must show the EM13 message.
        assertEquals(mService.getString(R.string.addressbook_EM13),
                ((TextView) row.findViewById(R.id.addressbook_textView2)).getText().toString());
    }

    @Test
    public void terminalMainShowsTheLastBackupAndOpensItsScreens() {
        assertEquals(1, mBackup.createAddressBook("A4 Terminal").getStatus());
        CommonUtils.setPreferenceSettingAddress(mService, true);
        TerminalMain main = start(TerminalMain.class, new Intent(mService, TerminalMain.class));
        // Before any sync the date field shows the R01 text.
        assertEquals(mService.getString(R.string.addressbook_R01),
                ((TextView) main.findViewById(R.id.addressbook_textView_date)).getText().toString());

        BackupSyncTest.addContact("Hal", "Stone", "090-3030-4040", null, null);
        // The sync button starts the run on its own, so the test waits until checkSync returns
        // 8193 and getSyncResultState is no longer 12289.
        TestSupport.click(main, R.id.addressbook_button_sync);
        waitFor(() -> mBackup.checkSync() == 8193 && mBackup.getSyncResultState() != 12289);
        assertNotNull(BackupSyncTest.address(book(), "Hal"));

        // A fresh TerminalMain is started so that it reads the state this sync left behind.
        main = start(TerminalMain.class, new Intent(mService, TerminalMain.class));
        assertEquals(mService.getString(R.string.addressbook_R03),
                ((TextView) main.findViewById(R.id.addressbook_textView_result)).getText().toString());
        // After a sync the date field starts with four digits and a slash, for example "2024/...".
        assertTrue(((TextView) main.findViewById(R.id.addressbook_textView_date)).getText().toString().matches("\\d{4}/.*"));
        // Each click must start the screen given; assertOpens passes that class to
        // TestSupport.next.
        assertOpens(main, R.id.linearlayout_uploadtop_choice, UploadTop.class);
        assertOpens(main, R.id.linearlayout_uploadtop_create, DownloadFileList.class);
        assertOpens(main, R.id.addressbook_textView_result_link, SyncResult.class);
    }

    // ---- helpers ----

    private void syncAsTheButtonDoes() {
        // The date before the run; the wait below ends only after a run has stored a different
        // date.
        long before = mBackup.getSyncDate();
        // 8195 is the same sync type BackupSyncTest passes to BackupManager.sync.
        CommonDialog.startSync(mService, 8195);
        waitFor(() -> mBackup.checkSync() == 8193 && mBackup.getSyncDate() != before);
        // A final idle runs what the sync posted to the main looper before a screen is started.
        TestSupport.idle();
    }

    private stubserver.Store.Book book() {
        // Finds the stub server book whose id is the linked one; it throws rather than return
        // null, since every caller expects the book to exist.
        for (stubserver.Store.Book b : StubServer.addressBooks(TestSupport.USER)) {
            if (b.id.equals(mBackup.getConnectedAddressBook())) return b;
        }
        throw new AssertionError("no linked book");
    }

    private static void assertOpens(Activity activity, int id, Class<? extends Activity> screen) {
        // The click must start the given screen next, as checked by TestSupport.next.
        TestSupport.click(activity, id);
        TestSupport.next(screen);
    }
}
