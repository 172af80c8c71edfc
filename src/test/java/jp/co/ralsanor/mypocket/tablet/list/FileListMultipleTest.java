/*
 * Drives the multi-select file list end to end against the stub server. The test uploads four
 * files into a new folder, then for each action calls select, which reopens the file list on that
 * folder, switches to the multi-select screen and ticks one file by name. The test presses one
 * action for that file and waits until the stub server or the tablet's storage shows the effect.
 * select reads mFolder, so the test must set that field before its first call to select.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.home.PrintService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import stubserver.StubServer;

/** The actions of the multi-select file list: delete, download, mail a link, online print, tag, copy. */
@RunWith(RobolectricTestRunner.class)
public class FileListMultipleTest {

    /**
     * Service the test passes to the Browse helpers when it makes folders and uploads files; it is
     * set at the start of the test.
     */
    private MyPocketService mService;
    /**
     * Id of the folder that select opens, sent as the search key with search flag 1; select cannot
     * work until this is set.
     */
    private String mFolder;

    /** FileList opened on the folder, then its select button, as the user goes there. */
    private FileListMultiple select(String name) {
        // Opens the list straight inside the folder: search flag 1 with the folder id as its key.
        FileList list = Browse.open(FileList.class, new Intent().putExtra("search_flag", "1").putExtra("search_key", mFolder));
        AbsListView rows = Browse.list(list, name);
        TestSupport.click(list, R.id.button_multiple);
        FileListMultiple multiple = TestSupport.nextScreen(FileListMultiple.class);
        AbsListView checks = Browse.list(multiple, name);
        // With nothing ticked, the copy button must be disabled; every call to select checks this
        // starting state again.
        assertFalse("Copy with nothing checked", multiple.findViewById(R.id.button_copy).isEnabled());
        // Ticks the named file's box; the caller then presses one action button on the returned
        // screen.
        Browse.tap(checks, name);
        return multiple;
    }

    @Test
    public void deletesDownloadsTagsAndCopiesTheChosenFiles() throws Exception {
        mService = Browse.service();
        mFolder = Browse.folder(mService, null, "b2folder");
        String dest = Browse.folder(mService, null, "b2dest");
        Browse.upload(mService, mFolder, "b2gone.txt");
        Browse.upload(mService, mFolder, "b2down.txt");
        String tagged = Browse.upload(mService, mFolder, "b2tagged.txt");
        Browse.upload(mService, mFolder, "b2copied.txt");

        // Delete first asks for confirmation; after yes, the test waits until Browse.item no
        // longer finds the file.
        TestSupport.click(select("b2gone.txt"), R.id.button_delete);
        Browse.yes();
        TestSupport.waitFor(() -> Browse.item("b2gone.txt") == null);

        TestSupport.click(select("b2down.txt"), R.id.button_download);
        // The download writes local storage asynchronously, so the test waits for a non-empty
        // local file before reading it as UTF-8.
        TestSupport.waitFor(() -> Browse.local("b2down.txt") != null && Browse.local("b2down.txt").length() > 0);
        assertEquals("content of b2down.txt", new String(Files.readAllBytes(Browse.local("b2down.txt").toPath()), "UTF-8"));

        // a mail with the file's download link; online print of the chosen file
        FileListMultiple mail = select("b2down.txt");
        // The share menu has to be opened first; its send button then hands off a mail intent
        // whose text must contain an https link.
        TestSupport.click(mail, R.id.button_share_menu);
        TestSupport.click(mail, R.id.button_send);
        Intent sendTo = TestSupport.next();
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertTrue(sendTo.getStringExtra(Intent.EXTRA_TEXT), sendTo.getStringExtra(Intent.EXTRA_TEXT).contains("https://"));
        mail.onBackPressed(); // the Back key returns to the main menu
        TestSupport.click(mail, R.id.button_print_menu);
        TestSupport.click(mail, R.id.button_online_print);
        // Online print passes the server ids of the ticked files as an array; one ticked file
        // gives an array of one id.
        assertArrayEquals(new String[] {Browse.item("b2down.txt").id}, TestSupport.next(PrintService.class).getStringArrayExtra("file_id"));

        TestSupport.click(select("b2tagged.txt"), R.id.button_tag);
        Intent tagIntent = TestSupport.next(TagEdit.class);
        // The id returned by upload must be the only one passed to the tag screen.
        assertArrayEquals(new String[] {tagged}, tagIntent.getStringArrayExtra("file_id"));
        // TagEdit is started from the very intent the list produced, so it edits the same file.
        TagEdit tags = Browse.open(TagEdit.class, tagIntent);
        ((TextView) tags.findViewById(R.id.tagedit_edit_tagname)).setText("b2tag");
        TestSupport.waitFor(() -> tags.findViewById(R.id.tagedit_button_add).isEnabled()); // once the tag list is read
        TestSupport.click(tags, R.id.tagedit_button_add);
        AbsListView tagRows = (AbsListView) tags.findViewById(R.id.tagedit_listview);
        // Waits for the added tag to appear in the edit list before OK is pressed.
        TestSupport.waitFor(() -> Browse.row(tagRows, "b2tag") >= 0);
        TestSupport.click(tags, R.id.tagedit_button_ok);
        // A file's tags are ids, so each id is looked up in the user's stub id-to-name map to find
        // the new tag's name.
        TestSupport.waitFor(() -> Browse.item("b2tagged.txt").tags.stream()
                .anyMatch(id -> "b2tag".equals(StubServer.tags(Browse.USER).get(id))));

        TestSupport.click(select("b2copied.txt"), R.id.button_copy);
        // Copy opens a folder chooser; the test walks from its top entry into the destination
        // folder.
        CopyingDirectorySelected folders = TestSupport.nextScreen(CopyingDirectorySelected.class);
        AbsListView rows = (AbsListView) folders.findViewById(R.id.listview_folder);
        TestSupport.waitFor(() -> Browse.row(rows, "\u30d5\u30a1\u30a4\u30eb") >= 0); // the own disk's entry
        Browse.tap(rows, "\u30d5\u30a1\u30a4\u30eb");
        TestSupport.waitFor(() -> Browse.row(rows, "b2dest") >= 0);
        Browse.tap(rows, "b2dest");
        // The label names the folder the chooser is in, so this waits until it has moved into the
        // destination.
        TestSupport.waitFor(() -> Browse.texts(folders.findViewById(R.id.textview_label)).contains("b2dest"));
        Browse.loaded(folders);
        TestSupport.click(folders, R.id.button_selected);
        Browse.yes();
        // The copy is found by its name and by a parent equal to the destination folder's id.
        TestSupport.waitFor(() -> StubServer.files(Browse.USER).stream()
                .anyMatch(i -> "b2copied.txt".equals(i.name) && dest.equals(i.parent)));
    }
}
