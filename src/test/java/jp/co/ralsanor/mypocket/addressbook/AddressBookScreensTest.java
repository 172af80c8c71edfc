/*
 * Robolectric tests drive the address-book setup and management screens against the stub server.
 * Each test starts an activity with TestSupport.start and clicks its buttons. It takes the intent
 * that was started with next() and feeds it to the following screen. It then checks the books
 * StubServer holds for the user and the book BackupManager links to. Before every test, setUp logs
 * in on Wi-Fi. The helpers find rows by their text, drive the list's context menu, answer the
 * confirm dialog and gather every text shown in a view tree.
 */
package jp.co.ralsanor.mypocket.addressbook;

import static jp.co.ralsanor.mypocket.TestSupport.next;
import static jp.co.ralsanor.mypocket.TestSupport.start;
import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitCreateSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitDetail;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitFinishCreateSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitFinishShiftSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitShiftSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.AddressList;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.AddressNameEdit;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.LocalFileList;
import jp.co.ralsanor.mypocket.backup.BackupSyncTest;
import jp.co.ralsanor.mypocket.backup.service.address.AddressManager;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBook;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookListResult;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Store;
import stubserver.StubServer;

/** Setting up the address book (create / match), managing the server's books, choosing the backup folder. */
@RunWith(RobolectricTestRunner.class)
public class AddressBookScreensTest {

    /**
     * The logged-in service shared by the test methods; setUp replaces it before each test.
     */
    private MyPocketService mService;

    @Before
    public void setUp() {
        // loggedInOnWifi also sets the CommonUtils user id, so the preferences and BackupManager
        // calls below act for the logged-in user.
        mService = BackupSyncTest.loggedInOnWifi();
    }

    @Test
    public void createMakesTheBookAndTheFirstSyncSendsTheContacts() {
        BackupSyncTest.addContact("Fay", "Black", "090-2323-4545", null, null);
        InitStartSetting start = start(InitStartSetting.class, new Intent(mService, InitStartSetting.class));
        // The intent this click starts is taken by next() and started as InitDetail, whose window
        // text is then searched.
        TestSupport.click(start, R.id.addressbook_init_start_detail);
        InitDetail detail = start(InitDetail.class, next());
        // texts flattens every TextView under the decor view, so contains finds the detail string
        // wherever the screen shows it.
        assertTrue(texts(detail).contains(mService.getString(R.string.addressbook_init_detail_1)));

        // The clicks go back to the same start activity; the detail screen is not closed first.
        TestSupport.click(start, R.id.addressbook_button_create);
        InitCreateSetting create = start(InitCreateSetting.class, next());
        EditText name = create.findViewById(R.id.addressbook_editText_addrBookName);
        // The name field is filled in advance with Build.MODEL, and the test then replaces it with
        // its own name.
        assertEquals(Build.MODEL, name.getText().toString());
        name.setText("A1 Tablet");
        TestSupport.click(create, R.id.addressbook_button_complete);
        // The intent started by the complete click is kept, and only later is it started as
        // InitFinishCreateSetting, after the result and server checks.
        Intent finish = next();
        // The create screen must finish with result code 119.
        assertEquals(119, shadowOf(create).getResultCode());
        Store.Book book = book("A1 Tablet");
        // Completing the screen both creates the book on the stub server and makes it the book
        // BackupManager is linked to.
        assertEquals(book.id, mService.getBackupManager().getConnectedAddressBook());

        InitFinishCreateSetting done = start(InitFinishCreateSetting.class, finish);
        assertEquals("A1 Tablet", ((TextView) done.findViewById(R.id.addressbook_textView_addrBookName)).getText().toString());
        TestSupport.click(done, R.id.addressbook_button_ok);
        // OK on the finish screen starts the first sync; the wait ends once Fay is stored in the
        // book and checkSync returns 8193.
        waitFor(() -> BackupSyncTest.address(book, "Fay") != null && mService.getBackupManager().checkSync() == 8193);
    }

    @Test
    public void aNameTheServerHoldsIsOfferedWithANumber() {
        // Creating the book straight through BackupManager takes the name on the server before the
        // screen asks for it.
        assertEquals(1, mService.getBackupManager().createAddressBook("A1 Dup").getStatus());
        InitCreateSetting create = start(InitCreateSetting.class, new Intent(mService, InitCreateSetting.class));
        ((EditText) create.findViewById(R.id.addressbook_editText_addrBookName)).setText("A1 Dup");
        // With a taken name the screen shows a confirm dialog instead of finishing, so the test
        // polls confirmShowing.
        TestSupport.click(create, R.id.addressbook_button_complete);
        waitFor(() -> confirmShowing());
        // The dialog offers the name with a counter appended, for example "A1 Dup" becomes "A1
        // Dup(1)".
        assertTrue(texts(ShadowDialog.getLatestDialog().findViewById(R.id.addressbook_textview_confirm_window_message))
                .contains("A1 Dup(1)"));
        // Accepting creates and links the book under the offered name.
        yes();
        // The intent started after accepting is taken off the queue and not started.
        next();
        // The linked id must be that of the book named "A1 Dup(1)", which proves the offered name
        // was used.
        assertEquals(book("A1 Dup(1)").id, mService.getBackupManager().getConnectedAddressBook());
    }

    @Test
    public void matchPicksAServerBookAndANewName() {
        // createAddressBook links the new book, so its id can be read back as the source before
        // the link is reset.
        assertEquals(1, mService.getBackupManager().createAddressBook("A1 Source").getStatus());
        String source = mService.getBackupManager().getConnectedAddressBook();
        // After the reset the device is unlinked while the server keeps "A1 Source", so the start
        // screen has a book to match.
        mService.getBackupManager().resetAddressBook();
        InitStartSetting start = start(InitStartSetting.class, new Intent(mService, InitStartSetting.class));
        // The intent from the match button carries the server's book names under "addr_names", and
        // the spinner position below is taken from that array.
        TestSupport.click(start, R.id.addressbook_button_shift);
        Intent list = next();
        // The names are kept as a list so that indexOf can turn a name into its spinner position.
        List<String> names = java.util.Arrays.asList(list.getStringArrayExtra("addr_names"));
        assertTrue(names.contains("A1 Source"));

        // This intent can only be read once; it serves both for the names above and to start the
        // match screen.
        InitShiftSetting shift = start(InitShiftSetting.class, list);
        ((Spinner) shift.findViewById(R.id.addressbook_spinner_addrBooks)).setSelection(names.indexOf("A1 Source") + 1);
        // Idling runs the spinner's selection listener, which may open a confirm dialog.
        TestSupport.idle();
        // A confirm is answered only if one is showing, so the test passes whether or not the
        // screen asks.
        if (confirmShowing()) {
            yes(); // the book this device was linked to before
        }
        ((EditText) shift.findViewById(R.id.addressbook_editText_addrBookName)).setText("A1 Matched");
        // Completing the match creates the new book, and the intent it starts is kept to start the
        // finish screen.
        TestSupport.click(shift, R.id.addressbook_button_complete);
        Intent finish = next();

        // The newly named book becomes the linked one.
        assertEquals(book("A1 Matched").id, mService.getBackupManager().getConnectedAddressBook());
        // The source book's id is what getDownloadAddreddId returns for the device after the
        // match.
        assertEquals(source, AddressManager.getInstance().getDownloadAddreddId(mService));
        InitFinishShiftSetting done = start(InitFinishShiftSetting.class, finish);
        // The finish screen shows the new book's name, not the source's.
        assertEquals("A1 Matched", ((TextView) done.findViewById(R.id.addressbook_textView_newAddrBookName)).getText().toString());
    }

    @Test
    public void addressListRenamesAndDeletesBooksOnTheServer() {
        // Two books: "A2 Old" is renamed, and "A2 Gone" is both the current name given to the list
        // and the book deleted at the end.
        assertEquals(1, mService.getBackupManager().createAddressBook("A2 Old").getStatus());
        assertEquals(1, mService.getBackupManager().createAddressBook("A2 Gone").getStatus());
        Intent intent = addressList().putExtra("cur_addr_name", "A2 Gone");
        // The names are read back from the same intent the list receives, so the first row is
        // found by its index in this array.
        String[] names = intent.getStringArrayExtra("addr_names");
        AddressList list = start(AddressList.class, intent);

        // a name another book has: the server refuses it and the list shows its error code
        choose(list, java.util.Arrays.asList(names).indexOf("A2 Old"), 1000);
        // Menu item 1000 starts AddressNameEdit for the chosen row, and its intent is started as
        // the edit screen.
        Intent rename = next();
        AddressNameEdit edit = start(AddressNameEdit.class, rename);
        ((EditText) edit.findViewById(R.id.addressbook_editText_addrBookName)).setText("A2 Gone");
        TestSupport.click(edit, R.id.addressbook_button_complete);
        // The edit screen finishes only after its server call, so the test waits rather than
        // checking the result at once.
        waitFor(edit::isFinishing);
        // Robolectric does not hand results back by itself; receiveResult passes the edit screen's
        // code and intent to the list, which then shows the error dialog.
        shadowOf(list).receiveResult(rename, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TextView code = ShadowDialog.getLatestDialog().findViewById(R.id.addressbook_textview_error_window_code);
        // The error dialog's code field must contain the server's error code AB0029E.
        assertTrue(code.getText().toString().contains("AB0029E"));
        // The error dialog is closed so that the next getLatestDialog call finds the new dialog.
        TestSupport.click(ShadowDialog.getLatestDialog(), R.id.addressbook_button_error_window_ok);

        // The row is looked up again from the list's items instead of reusing the index found
        // earlier.
        choose(list, position(list, "A2 Old"), 1000);
        rename = next();
        edit = start(AddressNameEdit.class, rename);
        ((EditText) edit.findViewById(R.id.addressbook_editText_addrBookName)).setText("A2 New");
        TestSupport.click(edit, R.id.addressbook_button_complete);
        waitFor(edit::isFinishing);
        // A name no other book holds is accepted, and the edit screen finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        shadowOf(list).receiveResult(rename, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        // book asserts that a book with the new name now exists on the stub server.
        assertNotNull(book("A2 New"));

        // Idling lets the list finish the work posted after the rename before rows are looked up
        // again.
        TestSupport.idle();
        // Item 1001 asks for confirmation, and yes() then deletes "A2 Gone" from the server.
        choose(list, position(list, "A2 Gone"), 1001);
        yes();
        waitFor(() -> find("A2 Gone") == null);
        // The result intent is set in the background, after the deletion, so the test waits for
        // it.
        waitFor(() -> shadowOf(list).getResultIntent() != null);
        // Deleting the book passed as cur_addr_name sets key_address_list_conn_del to true.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("key_address_list_conn_del", false));
    }

    @Test
    public void deletingTheLinkedBookIsReportedAlsoWhenTheResultWasSetBefore() {
        // The created book is linked, and it is the only book the test creates.
        assertEquals(1, mService.getBackupManager().createAddressBook("A2 Linked").getStatus());
        // no current name: the list sets its result as it opens
        AddressList list = start(AddressList.class, addressList());

        // Without cur_addr_name the list already has a result set when the delete is chosen.
        choose(list, position(list, "A2 Linked"), 1001);
        yes();
        // The HI08 toast is what marks the end of the deletion here.
        waitFor(() -> mService.getString(R.string.addressbook_HI08).equals(ShadowToast.getTextOfLatestToast()));
        // The flag must be in the result even though a result was set before the deletion.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("key_address_list_conn_del", false));
    }

    @Test
    public void localFileListReturnsTheChosenFolder() {
        // The folder holds a child folder, so the "inner" row appearing proves the tap opened
        // A2Backup.
        java.io.File folder = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "A2Backup");
        assertTrue(new java.io.File(folder, "inner").mkdirs());
        // The intent carries no extras, and the existing comment says SettingsMain sends it the
        // same way.
        LocalFileList files = start(LocalFileList.class, new Intent(mService, LocalFileList.class)); // as SettingsMain sends it
        android.widget.AbsListView view = files.findViewById(R.id.listview);
        // The folder list fills in after the screen starts, so the test waits for an adapter and
        // for the row.
        waitFor(() -> view.getAdapter() != null && position(view, "A2Backup") >= 0);
        int at = position(view, "A2Backup");
        // Tapping a folder row opens that folder in the same list.
        TestSupport.tapRow(view, at);
        waitFor(() -> position(view, "inner") >= 0);
        // OK returns the folder that is open now, not the row that was tapped.
        TestSupport.click(files, R.id.button_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        assertEquals(folder.getAbsolutePath(), shadowOf(files).getResultIntent().getStringExtra("key_backup_select_folder"));
    }

    // ---- helpers ----

    private static int position(android.widget.AbsListView view, String text) {
        // Builds each row with the adapter's getView and searches its texts, returning the first
        // index that matches or -1; the rows shown on screen are not used.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (texts(((android.widget.Adapter) view.getAdapter()).getView(i, null, view)).contains(text)) return i;
        }
        return -1;
    }


    /** Long-presses the row and picks the context menu item, as the user does. */
    /** The address-book list of the server's books, as SettingsMain sends it (without the current name). */
    private Intent addressList() {
        // The result of getAddressBookList is cast to AddressBookListResult to reach the server's
        // books in their returned order.
        List<AddressBook> books = ((AddressBookListResult) mService.getBackupManager().getAddressBookList()).getAddressBookList();
        String[] ids = new String[books.size()];
        String[] names = new String[books.size()];
        // ids and names share an index, so row i of the list stands for books.get(i).
        for (int i = 0; i < ids.length; i++) {
            ids[i] = books.get(i).getId();
            names[i] = books.get(i).getName();
        }
        // addr_nums holds one zero per book, and cur_addr_name is left out; callers add it if they
        // need it.
        return new Intent(mService, AddressList.class).putExtra("addr_ids", ids).putExtra("addr_names", names)
                .putExtra("addr_nums", new int[ids.length]);
    }

    /**
     * Lays out the list, long-presses the row at the given position, delivers the menu item with
     * the given id and runs the work it posts.
     */
    private static void choose(AddressList list, int position, int item) {
        ListView view = list.findViewById(R.id.addressbook_listView_addrBook);
        // Without a layout the ListView has no child views, so there would be no row to
        // long-press.
        view.layout(0, 0, 800, 1200);
        View row = TestSupport.shownRow(view, position);
        row.showContextMenu();
        // The item goes straight to onContextItemSelected with its id, not through a tap on the
        // shown menu.
        list.onContextItemSelected(new RoboMenuItem(item));
        TestSupport.idle();
    }

    /**
     * Matches each ItemBean's name exactly and throws an AssertionError instead of returning -1,
     * so a missing book fails the test at the lookup.
     */
    private static int position(AddressList list, String name) {
        ListView view = list.findViewById(R.id.addressbook_listView_addrBook);
        for (int i = 0; i < view.getCount(); i++) {
            if (((AddressList.ItemBean) view.getItemAtPosition(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static boolean confirmShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog counts only while it is showing and has the confirm yes button, so an error
        // dialog or an earlier closed confirm is not taken for it.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.addressbook_button_confirm_window_yes) != null;
    }

    private static void yes() {
        // This assumes the latest dialog is the confirm; called after an error dialog, the click
        // would find no yes button.
        TestSupport.click(ShadowDialog.getLatestDialog(), R.id.addressbook_button_confirm_window_yes);
    }

    private static Store.Book find(String name) {
        // Scans the user's books on the stub server and returns the first with exactly this name,
        // or null if none has it.
        for (Store.Book b : StubServer.addressBooks(TestSupport.USER)) {
            if (b.name.equals(name)) return b;
        }
        return null;
    }

    private static Store.Book book(String name) {
        Store.Book b = find(name);
        // Unlike find, this fails the test with a message when the book is missing.
        assertNotNull("no book " + name + " on the server", b);
        return b;
    }

    private static String texts(Activity activity) {
        // Starting from the decor view covers the whole window, dialogs excepted.
        return texts(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first: each TextView adds its text and a newline, then each ViewGroup adds its
     * children in order; visibility is not checked, so hidden text is included.
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) sb.append(texts(group.getChildAt(i)));
        }
        return sb.toString();
    }
}
