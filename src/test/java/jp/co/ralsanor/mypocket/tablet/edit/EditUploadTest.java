/*
 * Checks the edit round trip against the stub service. A text file is uploaded into a new folder
 * and listed through FileList in search mode. Tapping it hands a local copy to a view intent, and
 * the copy is overwritten as an editor app would. After yes on EditUploadConfirm, the changed
 * bytes must appear on the server in the same folder. The GPS fix is simulated on every poll of
 * the wait, so it reaches a location listener registered at any point during the upload.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.upload.EditUploadConfirm;

/** A file opened for editing and changed on the device is uploaded again after the user agrees. */
@RunWith(RobolectricTestRunner.class)
public class EditUploadTest {

    @Test
    public void aChangedFileIsUploadedAgainOnYes() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "e4folder");
        Browse.upload(service, folder, "e4notes.txt");

        // FileList is opened in search mode with the folder's id as the search key, so the
        // uploaded file is listed.
        FileList list = Browse.open(FileList.class, new Intent().putExtra("search_flag", "1").putExtra("search_key", folder));
        AbsListView rows = Browse.list(list, "e4notes.txt");
        Browse.tap(rows, "e4notes.txt");
        // the file is fetched into the edit folder and handed to an editor app
        Intent view = TestSupport.next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data is a local file path, and the copy there holds the uploaded
        // content.
        File copy = new File(view.getData().getPath());
        assertEquals("content of e4notes.txt", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));

        // the editor app saves a change
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("changed on the tablet".getBytes("UTF-8"));
        }
        // Overwriting the copy leads to the confirmation screen, which is awaited as the next
        // started screen.
        EditUploadConfirm confirm = TestSupport.nextScreen(EditUploadConfirm.class);
        Browse.yes();
        // the upload carries the tablet's place: its GPS reports a fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.0);
        fix.setLongitude(139.0);
        fix.setTime(System.currentTimeMillis());
        LocationManager gps = (LocationManager) confirm.getSystemService(Context.LOCATION_SERVICE);
        TestSupport.waitFor(() -> {
            shadowOf(gps).simulateLocation(fix);
            return "changed on the tablet".equals(new String(Browse.item("e4notes.txt").bytes()));
        });
        // The reuploaded file must stay in the original folder, and the confirmation screen must
        // close.
        assertEquals(folder, Browse.item("e4notes.txt").parent);
        assertEquals(true, confirm.isFinishing());
    }
}
