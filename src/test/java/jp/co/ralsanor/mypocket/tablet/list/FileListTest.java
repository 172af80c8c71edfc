/*
 * Walks through the file browser against the stub server. The test uploads a photo, a movie and a
 * text file into a new folder, opens the list at the top level, enters the folder, and checks
 * where a tap on each kind of file leads. The photo and the movie open their own preview screens,
 * which receive the file id under different extra keys. The info mark opens the detail screen, and
 * the search bar narrows the rows to the names that match.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;

/** The file browser FileList. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {

    @Test
    public void browsesFoldersFiltersByNameAndOpensFiles() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "b1folder");
        String photo = Browse.upload(service, folder, "b1photo.jpg");
        String movie = Browse.upload(service, folder, "b1movie.mp4");
        Browse.upload(service, folder, "b1notes.txt");

        // as home/DummyHome opens it: the search title and the folder search flag
        Intent intent = new Intent().putExtra("title", service.getString(R.string.T1011)).putExtra("search_flag", "1");
        FileList list = Browse.open(FileList.class, intent);
        AbsListView rows = Browse.list(list, "b1folder");

        Browse.tap(rows, "b1folder");
        // Entering the folder reloads the rows asynchronously, so the test waits for one of its
        // files before checking another.
        TestSupport.waitFor(() -> Browse.row(rows, "b1notes.txt") >= 0);
        // The failure message lists every row, so a failed check shows what was loaded.
        assertTrue(Browse.rows(rows).toString(), Browse.row(rows, "b1photo.jpg") >= 0);

        Browse.tap(rows, "b1photo.jpg");
        Intent preview = TestSupport.next(PhotoPreview.class);
        assertEquals(photo, preview.getStringExtra("file_id"));
        Browse.tap(rows, "b1movie.mp4");
        // Movies carry their id under movie_file_id, not under file_id.
        assertEquals(movie, TestSupport.next(MoviePreview.class).getStringExtra("movie_file_id"));

        // the info mark of a file opens its details
        int i = Browse.row(rows, "b1photo.jpg");
        // The mark is looked up in the view shown for that row's position and tapped as the file's
        // info button.
        TestSupport.tap(TestSupport.shownRow(rows, i).findViewById(R.id.imageview_filelistitem_directorymark), "info mark");
        assertEquals(photo, TestSupport.next(DetailInfo.class).getStringExtra("file_id"));

        // the name filter of the search bar
        ((TextView) list.findViewById(R.id.edittext_search)).setText("movie");
        TestSupport.click(list, R.id.button_search);
        // Filtering by "movie" must drop the photo row and keep the movie row.
        TestSupport.waitFor(() -> Browse.row(rows, "b1photo.jpg") < 0 && Browse.row(rows, "b1movie.mp4") >= 0);
    }
}
