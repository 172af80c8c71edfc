/*
 * Robolectric tests for BackupManager's address-book and file backup, run against the stub server.
 * Contacts are written into Robolectric's contacts provider. The sync runs on a worker thread
 * while the main looper is idled. Afterwards the test checks the books, addresses and files
 * StubServer holds for the user. Each preference is written to both stores the app reads. The
 * static helpers loggedInOnWifi, addContact and address are also used by the screen tests.
 */
package jp.co.ralsanor.mypocket.backup;

import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.BackupManager;
import jp.co.ralsanor.mypocket.backup.service.BackupProcess;
import jp.co.ralsanor.mypocket.backup.service.BackupProcessListener;
import jp.co.ralsanor.mypocket.backup.service.file.FileBackupEntity;
import jp.co.ralsanor.mypocket.backup.service.file.FileBackupProcess;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Store;
import stubserver.StubServer;

/** The address-book and file backup through BackupManager, with its status-bar notice, as the app's sync buttons, alarm and observer start it. */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {

    /**
     * Fixed bytes used both as a contact photo and as the content of every file that write
     * creates.
     */
    public static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0, 1, 1, 0,
            0, 1, 0, 1, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9};

    private MyPocketService mService;
    private BackupManager mBackup;

    @Before
    public void setUp() {
        mService = loggedInOnWifi();
        // Taken from the service in setUp and used by every test and helper.
        mBackup = mService.getBackupManager();
    }

    @Test
    public void manualSyncSendsContactsThenUpdatesAndDeletesThem() {
        // linkNewBook creates and links the book, then turns on address backup, so sync sends the
        // contacts.
        linkNewBook("Tablet A3-1");
        // Alice has a mail and a photo and Bob has neither, so the photo checks below tell them
        // apart.
        long alice = addContact("Alice", "Smith", "090-1111-2222", "alice@example.com", JPEG);
        long bob = addContact("Bob", "Jones", "090-3333-4444", null, null);

        sync(8195);
        // The same Book object is checked again after the second sync, so the test counts on its
        // addresses changing in place.
        Store.Book book = book();
        assertEquals(2, book.addresses.size());
        Store.Address a = address(book, "Alice");
        // The stored XML is the assertion message, so a failure shows what was sent.
        assertTrue(a.xml, a.xml.contains("090-1111-2222") && a.xml.contains("alice@example.com"));
        assertNotNull(a.photo);
        assertNull(address(book, "Bob").photo);
        // the status bar tells the result
        NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice comes after the sync, so the test waits until the first notification uses the
        // addressbook_notification3 layout.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty()
                && shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId() == R.layout.addressbook_notification3);
        assertEquals(mService.getString(R.string.addressbook_R08), shadowOf(nm).getAllNotifications().get(0).tickerText);

        ContentValues phone = new ContentValues();
        phone.put(CommonDataKinds.Phone.NUMBER, "03-5555-6666");
        // Only the phone row of Bob's raw contact is changed, picked by raw contact id and MIME
        // type.
        mService.getContentResolver().update(Data.CONTENT_URI, phone, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] {String.valueOf(bob), CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        // Deleting Alice's raw contact is what the second sync must send as a deletion.
        mService.getContentResolver().delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, alice), null, null);

        sync(8195);
        // One address is left on the server after the second sync, since Alice was deleted and Bob
        // kept.
        assertEquals(1, book.addresses.size());
        assertTrue(address(book, "Bob").xml.contains("03-5555-6666"));
        int[] counts = mBackup.getAddressSyncResult(); // server side: added, deleted, updated, errors
        // Worked case: nothing added, Alice deleted, Bob updated and no errors gives "0,1,1,0" at
        // indices 4 to 7.
        assertEquals("0,1,1,0", counts[4] + "," + counts[5] + "," + counts[6] + "," + counts[7]);
    }

    @Test
    public void matchingABookDownloadsItsAddressesIntoTheDevice() {
        linkNewBook("Tablet A3-2");
        addContact("Carol", "White", "090-7777-8888", "carol@example.com", JPEG);
        sync(8195);
        // After the first sync the linked book holds Carol, and its id is kept as the source for
        // the match.
        String source = mBackup.getConnectedAddressBook();
        // Every raw contact is deleted, so Carol can only come back by a download from the source
        // book.
        mService.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);

        // Matching the source book under a new name is what makes the next sync download into the
        // device.
        assertEquals(1, mBackup.changeAddressBook(source, "Tablet A3-2 new").getStatus());
        sync(8195);

        // Phone rows are queried by MIME type; DATA1 holds the number compared below.
        Cursor c = mService.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DATA1, Data.DATA15},
                Data.MIMETYPE + "=?", new String[] {CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);
        assertTrue(c.moveToFirst());
        assertEquals("090-7777-8888", c.getString(0));
        c.close();
        // the downloaded contact, with its photo, is then backed up to the new book
        assertTrue(book().name.equals("Tablet A3-2 new") && address(book(), "Carol") != null);
        assertNotNull(address(book(), "Carol").photo);
    }

    @Test
    public void fileBackupUploadsTheGalleryAndTheChosenFolder() throws Exception {
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The photo is registered in MediaStore with its path, so a gallery backup can find it.
        File photo = write(new File(camera, "a3_photo.jpg"));
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, photo.getAbsolutePath());
        mService.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        File folder = new File(Environment.getExternalStorageDirectory(), "A3Docs");
        // The note sits in a subfolder, so it is found only if the chosen folder is searched below
        // its top level.
        write(new File(folder, "sub/a3_note.txt"));
        // File backup is switched on, along with the chosen folder and its path.
        pref("backup_setting_file", true);
        pref("backup_select", true);
        prefString("backup_select_folder_name", folder.getAbsolutePath());

        sync(8195);

        // StubServer.file looks a file up by name for the user.
        Store.Item uploaded = StubServer.file(TestSupport.USER, "a3_photo.jpg");
        assertNotNull(uploaded);
        assertNotNull(StubServer.file(TestSupport.USER, "a3_note.txt"));
        // a second run uploads nothing new
        int before = StubServer.files(TestSupport.USER).size();
        sync(8195);
        assertEquals(before, StubServer.files(TestSupport.USER).size());
    }

    @Test
    public void aFileBackupRunWithoutErrorsEndsComplete() {
        // The listener ignores every message and always reports the network as available.
        BackupProcessListener listener = new BackupProcessListener() {
            @Override
            public void onNotifyMessage(BackupType type, MessageType msgType, Map<String, String> params) {
            }

            @Override
            public boolean checkNetwork() {
                return true;
            }
        };
        // The process gets an empty entity list and the external storage root.
        FileBackupProcess process = new FileBackupProcess(mService, listener, false, new ArrayList<FileBackupEntity>(),
                Environment.getExternalStorageDirectory(), null, null, null);
        // A one-element array lets the lambda return the state to the test thread.
        BackupProcess.State[] state = new BackupProcess.State[1];
        Thread t = new Thread(() -> state[0] = process.doProcess()); // off the main thread, as BackupManager runs it
        t.start();
        waitFor(() -> !t.isAlive());
        // With no entities to upload, the run must end with result status 1 and the PROC_COMPLETE
        // state.
        assertEquals(1, process.getResult().getStatus());
        assertEquals(BackupProcess.PROC_COMPLETE, state[0]);
    }

    @Test
    public void theScheduledAlarmAndAContactsChangeStartASync() {
        linkNewBook("Tablet A3-4");
        addContact("Dave", "Brown", "090-1212-3434", null, null);
        // Writing "2" to sync_timing and then calling updateSyncSchedule must schedule an alarm,
        // which the test reads back.
        prefString("sync_timing", "2");
        mBackup.updateSyncSchedule();
        AlarmManager alarms = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next alarm's PendingIntent is passed straight to onStartCommand,
        // as firing the alarm would.
        android.content.Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        mService.onStartCommand(alarm, 0, 1);
        // The wait ends only once Dave is stored and checkSync returns 8193.
        waitFor(() -> address(book(), "Dave") != null && mBackup.checkSync() == 8193);

        // With sync_realtime on, adding a contact starts a sync without any further call from the
        // test.
        pref("sync_realtime", true);
        addContact("Erin", "Green", "090-5656-7878", null, null);
        waitFor(() -> address(book(), "Erin") != null && mBackup.checkSync() == 8193);
    }

    // ---- helpers ----

    /** The logged-in service and the user set as home.Main sets it; TestSupport puts the device on Wi-Fi. */
    public static MyPocketService loggedInOnWifi() {
        MyPocketService service = TestSupport.loggedInService();
        // Without the user id set, CommonUtils would read and write another user's preferences.
        CommonUtils.setUserId(service.getLoginUserId()); // as home.Main does
        return service;
    }

    private void linkNewBook(String name) {
        // Status 1 is the result the tests expect from a successful creation, which also links the
        // book.
        assertEquals(1, mBackup.createAddressBook(name).getStatus());
        pref("backup_setting_address", true);
    }

    /** The settings screens write the user's preferences; both ways the code reads them see the value. */
    private void pref(String key, boolean value) {
        // commit writes at once, so the values are in place before a sync thread reads them.
        for (SharedPreferences p : prefs()) p.edit().putBoolean(key, value).commit();
    }

    private void prefString(String key, String value) {
        for (SharedPreferences p : prefs()) p.edit().putString(key, value).commit();
    }

    private List<SharedPreferences> prefs() {
        List<SharedPreferences> list = new ArrayList<>();
        // Both stores are written: the CommonUtils preferences for the user id and the service's
        // preferences named by the login id.
        list.add(CommonUtils.getSharedPreferences(mService, CommonUtils.getUserId()));
        list.add(mService.getSharedPreferences(mService.getLoginUserId(), 0));
        return list;
    }

    /** A contact as the device's contacts app stores it; returns the raw contact id. */
    public static long addContact(String given, String family, String phone, String mail, byte[] photo) {
        // The application's resolver is used because the method is static and is also called
        // before any service field exists.
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 inserts the raw contact, and every data row takes its RAW_CONTACT_ID from
        // that result by back-reference.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(data(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.StructuredName.GIVEN_NAME, given)
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, family).build());
        ops.add(data(CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Phone.NUMBER, phone)
                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE).build());
        if (mail != null) {
            ops.add(data(CommonDataKinds.Email.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Email.ADDRESS, mail)
                    .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME).build());
        }
        if (photo != null) {
            ops.add(data(CommonDataKinds.Photo.CONTENT_ITEM_TYPE).withValue(CommonDataKinds.Photo.PHOTO, photo).build());
        }
        try {
            // The first result's URI is the raw contact's, so parseId returns its id.
            return ContentUris.parseId(cr.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        } catch (Exception e) {
            // The checked exceptions from applyBatch are wrapped, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    private static ContentProviderOperation.Builder data(String mime) {
        // The back-reference to operation 0 ties each data row to the raw contact inserted in the
        // same batch.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mime);
    }

    private Store.Book book() {
        // Resolves the linked id; if the server no longer has that book, the test fails with an
        // AssertionError.
        String id = mBackup.getConnectedAddressBook();
        for (Store.Book b : StubServer.addressBooks(TestSupport.USER)) {
            if (b.id.equals(id)) return b;
        }
        throw new AssertionError("no linked book " + id);
    }

    public static Store.Address address(Store.Book book, String name) {
        // The map is locked while it is read, because waitFor polls this method while a sync is
        // running.
        synchronized (book.addresses) {
            for (Store.Address a : book.addresses.values()) {
                // Matches by substring of the stored XML and returns the first hit, so a name that
                // is part of another contact's data would also match.
                if (a.xml != null && a.xml.contains(name)) return a;
            }
        }
        return null;
    }

    /** Runs the sync as CommonDialog.startSync does (off the main thread) and lets the main looper work meanwhile. */
    private void sync(int type) {
        // The sync runs on a worker thread while waitFor keeps the test thread polling.
        Thread t = new Thread(() -> mBackup.sync(type));
        t.start();
        waitFor(() -> !t.isAlive());
        // the link records are written by tasks the sync posts to the main looper
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            TestSupport.idle();
        }
    }

    private static File write(File file) throws Exception {
        // Creates the missing parent folders, then writes the JPEG bytes as the content whatever
        // the file's extension.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(JPEG);
        }
        return file;
    }
}
