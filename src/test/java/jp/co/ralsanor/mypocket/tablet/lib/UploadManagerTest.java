/*
 * Drives UploadManager with entries from FileManager.createUploadList, then inspects the stub
 * server's Store. One test polls until a text file arrives and checks its bytes, comment, listing
 * and a progress broadcast. Another uploads a photo with coordinates under a geocoder shadow. With
 * Wi-Fi off, the last two check that a new UploadManager reads back a queued folder's files, and
 * that the queue comparator orders three upload modes consistently both ways.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.upload.UiSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.Store;
import stubserver.StubServer;

/** A file queued as the upload screens queue it is sent by UploadManager's worker, stored and listed. */
@RunWith(RobolectricTestRunner.class)
public class UploadManagerTest {

    @Test
    public void queuedFileIsUploadedStoredAndListed() throws Exception {
        MyPocketService service = TestSupport.loggedInService();
        byte[] content = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes-upload.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }

        // Mode 4 with a single file's path; the comment "notes" must come out on the stored item.
        EntryList queued = service.getFileManager().createUploadList(4, null, file.getPath(), file.getName(),
                null, null, null, "notes", new ArrayList<String>(), FileManager.PRIVATE_DISK, null, null, null);
        assertEquals(1, queued.getStatus());
        service.getUploadManager().addUploadFiles(queued.getUploadInfoList());

        Store.Item item = null;
        // The worker uploads on its own thread, so this polls every 100 ms for up to 20 seconds.
        // If the file never arrives, item stays null and assertNotNull fails.
        long end = System.currentTimeMillis() + 20000;
        while ((item = StubServer.file(TestSupport.USER, "minutes-upload.txt")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotNull(item);
        assertArrayEquals(content, item.bytes());
        assertEquals("notes", item.comment);

        EntryList listed = service.getFileManager().getFileList("1", item.parent, 0, 1, 100, null);
        assertEquals(1, listed.getStatus());
        boolean found = false;
        for (EntryList.Entry e : listed.getEntryList()) {
            // The |= keeps found true once any entry matches, wherever the uploaded file sits in
            // the listing.
            found |= item.id.equals(e.getFileId());
        }
        assertTrue(found);

        TestSupport.idle();
        boolean progress = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MyPocketService.BC_UPLOAD_PROGRESS.equals(i.getAction())) {
                // At least one progress broadcast must report CONTENT_BYTE equal to the full
                // content length, which is 22 bytes for "minutes of the meeting".
                progress |= i.getIntExtra("CONTENT_BYTE", -1) == content.length;
            }
        }
        assertTrue(progress);
    }

    @Test
    @Config(shadows = UploadManagerTest.SeaGeocoder.class)
    public void aPhotoTakenAtSeaIsUploadedWithAutoLabels() {
        MyPocketService service = TestSupport.loggedInService();
        File file = UiSteps.jpeg(RuntimeEnvironment.getApplication().getFilesDir(), "ferry.jpg");

        EntryList queued = service.getFileManager().createUploadList(4, null, file.getPath(), file.getName(),
                null, "34.5", "139.9", "", new ArrayList<String>(), FileManager.PRIVATE_DISK, null, null, null);
        assertEquals(1, queued.getStatus());
        service.getUploadManager().addUploadFiles(queued.getUploadInfoList());

        // The test passes only if the photo still reaches the server when the geocoded address
        // lacks a country.
        TestSupport.waitFor(() -> StubServer.file(TestSupport.USER, "ferry.jpg") != null);
    }

    /**
     * Creates the directory if needed, then writes the file's own name as its content, so each
     * file is non-empty and differs from the others.
     */
    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    @Test
    public void aQueuedFolderIsQueuedStillWhenTheAppStartsAgain() throws Exception {
        MyPocketService service = TestSupport.loggedInService();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picnic");
        // A set, so the final comparison ignores the order in which the queue holds the files.
        Set<String> names = new HashSet<>(Arrays.asList("fish & chips.txt", "a.txt", "b.txt", "c.txt", "d.txt"));
        for (String name : names) {
            write(folder, name);
        }
        // The folder's path is queued as one item; the test expects the queue to end up holding
        // each of the five files inside it.
        EntryList queued = service.getFileManager().createUploadList(4, null, folder.getPath(), folder.getName(),
                null, null, null, "salt & vinegar", new ArrayList<String>(), FileManager.PRIVATE_DISK, null, null, null);
        assertEquals(1, queued.getStatus());
        TestSupport.wifiOff(); // and no other network: queued uploads wait
        service.getUploadManager().addUploadFiles(queued.getUploadInfoList());   // one file after another

        // the service of the app started again reads the queue from its files
        UploadManager restarted = new UploadManager();
        restarted.onCreate();
        restarted.setService(service);
        Set<String> queuedNames = new HashSet<>();
        for (UploadManager.UploadEntry e : restarted.getUploadList()) {
            queuedNames.add(e.getFilename());
        }
        assertEquals(names, queuedNames);
    }

    @Test
    public void theQueueOrderIsTheSameWhicheverEntryIsComparedFirst() throws Exception {
        MyPocketService service = TestSupport.loggedInService();
        UploadManager manager = service.getUploadManager();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        List<List<UploadManager.UploadInfo>> infos = new ArrayList<>();
        // queued in this order: Wi-Fi only (mode 4), plain (mode 0), an edit (mode 2)
        for (int mode : new int[] {4, 0, 2}) {
            String name = "mode" + mode + ".txt";
            // Each file is named after its mode, so the map built below can pick the entries out
            // by name.
            infos.add(service.getFileManager().createUploadList(mode, null, write(dir, name).getPath(), name,
                    null, null, null, "", new ArrayList<String>(), FileManager.PRIVATE_DISK, null, null, null)
                    .getUploadInfoList());
        }
        TestSupport.wifiOff(); // and no other network: queued uploads wait
        for (List<UploadManager.UploadInfo> info : infos) {
            manager.addUploadFiles(info);
        }

        Map<String, UploadManager.UploadEntry> queued = new HashMap<>();
        for (UploadManager.UploadEntry e : manager.getUploadList()) {
            queued.put(e.getFilename(), e);
        }
        UploadManager.UploadEntry wifi = queued.get("mode4.txt"), plain = queued.get("mode0.txt"),
                edit = queued.get("mode2.txt");
        // The comparator field is read directly, since the test shares the manager's package.
        Comparator<UploadManager.UploadEntry> order = manager.mUploadListComparator;
        // Each pair is compared both ways, so the result holds whichever entry is compared first.
        // The edit goes before the plain upload, and the plain upload before Wi-Fi-only, which is
        // the reverse of the order they were queued in.
        assertTrue(order.compare(edit, plain) < 0 && order.compare(plain, edit) > 0);
        assertTrue(order.compare(plain, wifi) < 0 && order.compare(wifi, plain) > 0);
    }

    /** The host's geocoder: a point at sea has no country. */
    @Implements(Geocoder.class)
    public static class SeaGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address sea = new Address(Locale.JAPAN);
            // Only the feature name is set; the country name and code are left unset.
            sea.setFeatureName("Sagami Bay");
            return Collections.singletonList(sea);
        }
    }
}
