package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;

/** B9: the search menu's name and kind searches. */
@RunWith(RobolectricTestRunner.class)
public class FileSearchTest {

    @Test
    public void findsFilesByNameAndByKind() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "b9folder");
        Browse.upload(service, folder, "b9needle.txt");
        Browse.upload(service, folder, "b9hay.jpg");

        FileSearchTop top = Browse.open(FileSearchTop.class, new Intent());
        Browse.click(top, R.id.linearlayout_searchtop_name);
        FilenameSearch byName = Browse.open(FilenameSearch.class, Browse.next(FilenameSearch.class));
        ((TextView) byName.findViewById(R.id.edittext_search)).setText("needle");
        Browse.click(byName, R.id.button_search);
        AbsListView rows = (AbsListView) byName.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(rows, "b9needle.txt") >= 0);
        assertEquals(-1, Browse.row(rows, "b9hay.jpg"));

        Browse.click(top, R.id.linearlayout_searchtop_kind);
        FileKindSelect kinds = Browse.open(FileKindSelect.class, Browse.next(FileKindSelect.class));
        AbsListView kindCells = (AbsListView) kinds.findViewById(R.id.listview_file_kind_select);
        String other = "\u305d\u306e\u4ed6"; // the server's name of the kind "other"
        Browse.waitFor(() -> Browse.row(kindCells, other) >= 0);
        Browse.tap(kindCells, other);
        FileKindList ofKind = Browse.open(FileKindList.class, Browse.next(FileKindList.class));
        AbsListView kindRows = (AbsListView) ofKind.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(kindRows, "b9needle.txt") >= 0);
        assertEquals(-1, Browse.row(kindRows, "b9hay.jpg"));
    }
}
