/*
 * Drives the search screens against files uploaded for the test. From FileSearchTop, a name search
 * lists only the file whose name contains the text, and shows the no-files text when nothing
 * matches. A kind search lists only the file of the chosen kind. A folder's result list shows a
 * parent row, and tapping that row reloads the same list with the parent's contents.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;

/** The search menu's name and kind searches. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchTest {

    @Test
    public void findsFilesByNameAndByKind() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "b9folder");
        Browse.upload(service, folder, "b9needle.txt");
        Browse.upload(service, folder, "b9hay.jpg");

        FileSearchTop top = Browse.open(FileSearchTop.class, new Intent());
        TestSupport.click(top, R.id.linearlayout_searchtop_name);
        // Tapping the name row starts FilenameSearch, which nextScreen builds from the started
        // intent.
        FilenameSearch byName = TestSupport.nextScreen(FilenameSearch.class);
        ((TextView) byName.findViewById(R.id.edittext_search)).setText("needle");
        TestSupport.click(byName, R.id.button_search);
        // Browse.list waits until the named row is shown; Browse.row returns -1 for a row that is
        // not there, so the .jpg is absent.
        AbsListView rows = Browse.list(byName, "b9needle.txt");
        assertEquals(-1, Browse.row(rows, "b9hay.jpg"));
        // a name no file has: the no-files text
        ((TextView) byName.findViewById(R.id.edittext_search)).setText("osaka");
        TestSupport.click(byName, R.id.button_search);
        // The search runs after the click, so the test waits until the no-files text becomes
        // visible.
        TestSupport.waitFor(() -> byName.findViewById(R.id.textview_nofiles).isShown());

        // The top screen is still open, so its kind row can be tapped after the name search.
        TestSupport.click(top, R.id.linearlayout_searchtop_kind);
        FileKindSelect kinds = TestSupport.nextScreen(FileKindSelect.class);
        AbsListView kindCells = (AbsListView) kinds.findViewById(R.id.listview_file_kind_select);
        String other = "\u305d\u306e\u4ed6"; // the server's name of the kind "other"
        // The kinds come from the server, so the test waits for the row before tapping it.
        TestSupport.waitFor(() -> Browse.row(kindCells, other) >= 0);
        Browse.tap(kindCells, other);
        FileKindList ofKind = TestSupport.nextScreen(FileKindList.class);
        // The .txt file falls under "other" and the .jpg does not.
        AbsListView kindRows = Browse.list(ofKind, "b9needle.txt");
        assertEquals(-1, Browse.row(kindRows, "b9hay.jpg"));
    }

    @Test
    public void resultsOfAFolderGoUpToItsParent() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "b9inner");
        Browse.upload(service, folder, "b9deep.txt");
        Browse.upload(service, null, "b9top.txt");

        // Search flag "1" with the folder's id as key lists that folder's contents.
        SearchResultList results = Browse.open(SearchResultList.class, new Intent()
                .putExtra("search_flag", "1").putExtra("search_key", folder).putExtra("title", "b9inner"));
        // The parent row's label is the F110 string.
        String parent = results.getString(R.string.F110);
        AbsListView rows = Browse.list(results, parent, "b9deep.txt");
        // the parent-folder row lists the parent folder in place
        Browse.tap(rows, parent);
        // The same list now shows the root: the inner folder and the top-level file, but no longer
        // the file inside the folder.
        Browse.list(results, "b9inner", "b9top.txt");
        assertEquals(-1, Browse.row(rows, "b9deep.txt"));
    }
}
