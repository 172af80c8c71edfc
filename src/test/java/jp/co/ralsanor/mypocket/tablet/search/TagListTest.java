package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.MovieList;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;
import stubserver.StubServer;

/** B6: the tag lists and their files. */
@RunWith(RobolectricTestRunner.class)
public class TagListTest {

    @Test
    public void tagListsShowTheTagsAndOpenTheirFiles() throws Exception {
        MyPocketService service = Browse.service();
        String tag = Browse.tag(service, "b6tag");
        Browse.upload(service, null, "b6pic.jpg", null, null, null, Arrays.asList(tag));
        Browse.upload(service, null, "b6clip.mp4", null, null, null, Arrays.asList(tag));

        TagList tags = Browse.open(TagList.class, new Intent().putExtra("title", service.getString(R.string.T1001)));
        AbsListView rows = (AbsListView) tags.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(rows, "b6tag") >= 0);
        Browse.tap(rows, "b6tag");
        Intent detail = Browse.next(TagDetailList.class);
        assertEquals(tag, detail.getStringExtra("search_key"));
        TagDetailList files = Browse.open(TagDetailList.class, detail);
        AbsListView fileRows = (AbsListView) files.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(fileRows, "b6pic.jpg") >= 0 && Browse.row(fileRows, "b6clip.mp4") >= 0);

        PhotoTagList photoTags = Browse.open(PhotoTagList.class, new Intent().putExtra("title", "tags"));
        AbsListView cells = (AbsListView) photoTags.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(cells, "b6tag") >= 0);
        Browse.tap(cells, "b6tag");
        assertEquals(tag, Browse.next(PhotoList.class).getStringExtra("search_key"));

        MovieTagList movieTags = Browse.open(MovieTagList.class, new Intent().putExtra("title", "tags"));
        AbsListView movieCells = (AbsListView) movieTags.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(movieCells, "b6tag") >= 0);
        Browse.tap(movieCells, "b6tag");
        assertEquals(tag, Browse.next(MovieList.class).getStringExtra("search_key"));
    }

    @Test
    public void theFavouriteTagStaysChosenWhenItsFilesAreTagged() throws Exception {
        MyPocketService service = Browse.service();
        String favourite = service.getString(R.string.F128);
        // the favourite tag, as the photo menu makes it when the user has none
        String favouriteId = StubServer.tags(Browse.USER).entrySet().stream().filter(e -> favourite.equals(e.getValue()))
                .map(Map.Entry::getKey).findFirst().orElseGet(() -> Browse.tag(service, favourite));
        Browse.upload(service, null, "b6fav.jpg", null, null, null, Arrays.asList(favouriteId));

        TagList tags = Browse.open(TagList.class, new Intent().putExtra("title", "tags"));
        AbsListView rows = (AbsListView) tags.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(rows, "\u2605" + favourite) >= 0);
        Browse.tap(rows, "\u2605" + favourite);
        TagDetailList files = Browse.open(TagDetailList.class, Browse.next(TagDetailList.class));
        AbsListView fileRows = (AbsListView) files.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(fileRows, "b6fav.jpg") >= 0);
        Browse.click(files, R.id.button_multiple);
        TagDetailListMultiple multiple = Browse.open(TagDetailListMultiple.class, Browse.next(TagDetailListMultiple.class));
        AbsListView checks = (AbsListView) multiple.findViewById(R.id.listview);
        Browse.waitFor(() -> Browse.row(checks, "b6fav.jpg") >= 0);
        Browse.tap(checks, "b6fav.jpg");
        Browse.click(multiple, R.id.button_tag);

        // the list's tag is the one chosen already in TagEdit
        TagEdit edit = Browse.open(TagEdit.class, Browse.next(TagEdit.class));
        AbsListView tagRows = (AbsListView) edit.findViewById(R.id.tagedit_listview);
        Browse.waitFor(() -> Browse.row(tagRows, favourite) >= 0);
        int row = Browse.row(tagRows, favourite);
        assertTrue(((CheckBox) tagRows.getAdapter().getView(row, null, tagRows).findViewById(R.id.tagedit_checkbox)).isChecked());
    }
}
