/*
 * Walks DirectorySelected, the folder picker, through the stub service's folders. enter() taps a
 * row once it appears, then waits until the label shows that row and loading ends, so each level
 * is listed before the next tap. The first test descends to a folder and creates a child through
 * CreateFolder. It hands CreateFolder's result back to the picker by hand, then checks the
 * returned folder and group ids for the own disk and for a new shared disk. The second test leaves
 * the picker mid-listing and checks that the listing still loads on return.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import stubserver.StubServer;

/** DirectorySelected picks a folder of the own disk or of a shared disk; CreateFolder makes one. */
@RunWith(RobolectricTestRunner.class)
public class FolderTest {

    private static final String OWN = "\u30d5\u30a1\u30a4\u30eb"; // the picker's own-disk entry
    private static final String SHARED = "\u5171\u6709\u30c7\u30a3\u30b9\u30af"; // its shared-disk entry

    /**
     * Waits for the row before tapping it, then waits for the label to include the name and for
     * the picker to finish loading.
     */
    private static void enter(DirectorySelected picker, String name) {
        AbsListView rows = (AbsListView) picker.findViewById(R.id.listview_folder);
        TestSupport.waitFor(() -> Browse.row(rows, name) >= 0);
        Browse.tap(rows, name);
        TestSupport.waitFor(() -> Browse.texts(picker.findViewById(R.id.textview_label)).contains(name));
        Browse.loaded(picker);
    }

    @Test
    public void picksAndCreatesFoldersOfTheOwnAndASharedDisk() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "e2folder");

        // as the upload confirmation opens it
        DirectorySelected picker = Browse.open(DirectorySelected.class, DirectorySelected.createIntent(service, 3, true));
        enter(picker, OWN);
        enter(picker, "e2folder");

        // a new folder in it
        TestSupport.click(picker, R.id.button_create);
        Intent create = TestSupport.next(CreateFolder.class);
        // CreateFolder receives the folder currently open in the picker as its parent.
        assertEquals(folder, create.getStringExtra("parent"));
        CreateFolder maker = Browse.open(CreateFolder.class, create);
        ((TextView) maker.findViewById(R.id.edittext_name)).setText("e2new");
        TestSupport.click(maker, R.id.button_create);
        TestSupport.waitFor(maker::isFinishing);
        assertEquals(folder, Browse.item("e2new").parent);
        assertTrue(Browse.item("e2new").isFolder());
        // The two screens are built separately, so the maker's result intent is delivered to the
        // picker with receiveResult, as the reply to the create request.
        shadowOf(picker).receiveResult(create, Activity.RESULT_OK, shadowOf(maker).getResultIntent());
        TestSupport.waitFor(() -> Browse.texts(picker.findViewById(R.id.textview_label)).contains("e2new"));
        Browse.loaded(picker);

        TestSupport.click(picker, R.id.button_selected);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Browse.item("e2new").id, picked.getStringExtra("folderid"));
        // A folder on the own disk comes back with group id "0".
        assertEquals("0", picked.getStringExtra("group_id"));

        // a shared disk the user made
        DiskShareEntry disk = service.getDiskShareManager().createGroup("e2disk", "", 0, 1);
        // The shared disk must report status 1 before the picker is opened on it.
        assertEquals(1, disk.getStatus());
        DirectorySelected shared = Browse.open(DirectorySelected.class, DirectorySelected.createIntent(service, 3, true));
        enter(shared, SHARED);
        enter(shared, "e2disk");
        enter(shared, OWN); // the disk's files
        TestSupport.click(shared, R.id.button_selected);
        // The expected group is the stub server's id for the disk named e2disk.
        String group = StubServer.diskGroups().stream().filter(g -> "e2disk".equals(g.name)).findFirst().get().id;
        assertEquals(group, shadowOf(shared).getResultIntent().getStringExtra("group_id"));
    }

    @Test
    public void aListingLeftWhileLoadingLoadsOnReturn() throws Exception {
        MyPocketService service = Browse.service();
        Browse.folder(service, null, "e2back");
        ActivityController<DirectorySelected> screen = Robolectric.buildActivity(DirectorySelected.class,
                DirectorySelected.createIntent(service, 3, true)).setup();
        AbsListView rows = (AbsListView) screen.get().findViewById(R.id.listview_folder);
        TestSupport.waitFor(() -> Browse.row(rows, OWN) >= 0);
        // the user taps the own disk and goes home before its folders are listed, then comes back
        int own = Browse.row(rows, OWN);
        // The tap starts listing the own disk's folders, and the immediate pause to resume cycle
        // leaves the screen before that listing can finish.
        rows.performItemClick(TestSupport.shownRow(rows, own), own, rows.getItemIdAtPosition(own));
        screen.pause().stop().restart().start().resume();
        // After returning, the interrupted listing must still come through and show e2back.
        TestSupport.waitFor(() -> Browse.row(rows, "e2back") >= 0);
    }
}
