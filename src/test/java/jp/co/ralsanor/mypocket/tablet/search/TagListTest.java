/*
 * Covers the tag lists. A tag given to a photo and a movie appears in TagList with the photo's
 * picture, and opens TagDetailList listing both files. PhotoTagList and MovieTagList open
 * PhotoList and MovieList with the tag id as search key. Untagged files are reached through the
 * "No label set" row, and that row's list leaves out a file tagged later. Choosing tags for files
 * of the favourite tag's list shows that tag already checked in TagEdit.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.TagEdit;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.FileListTabMenu;
import jp.co.ralsanor.mypocket.tablet.list.MovieList;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;
import stubserver.StubServer;

/** The tag lists and their files. */
@RunWith(RobolectricTestRunner.class)
public class TagListTest {

    @Test
    public void tagListsShowTheTagsAndOpenTheirFiles() throws Exception {
        MyPocketService service = Browse.service();
        String tag = Browse.tag(service, "b6tag");
        // The place arguments are null and the tag list holds only the new tag.
        Browse.upload(service, null, "b6pic.jpg", null, null, null, Arrays.asList(tag));
        Browse.upload(service, null, "b6clip.mp4", null, null, null, Arrays.asList(tag));

        TagList tags = Browse.open(TagList.class, new Intent().putExtra("title", service.getString(R.string.T1001)));
        AbsListView rows = Browse.list(tags, "b6tag");
        // the tag's row shows its photo (the black test picture), not a file-type mark
        TestSupport.waitFor(() -> {
            Drawable icon = ((ImageView) rows.getChildAt(Browse.row(rows, "b6tag")).findViewById(R.id.imageview_filelistitem_icon)).getDrawable();
            // The mask drops alpha and the low four bits of each channel, so a near-black pixel
            // passes. For example, 0xFF0A0B0C & 0xF0F0F0 gives 0, while a coloured icon pixel
            // would not.
            return icon instanceof BitmapDrawable && (((BitmapDrawable) icon).getBitmap().getPixel(20, 20) & 0xf0f0f0) == 0;
        });
        Browse.tap(rows, "b6tag");
        Intent detail = TestSupport.next(TagDetailList.class);
        // TagDetailList receives the tag's id, not its name.
        assertEquals(tag, detail.getStringExtra("search_key"));
        TagDetailList files = Browse.open(TagDetailList.class, detail);
        // Both the photo and the movie carry the tag.
        AbsListView fileRows = Browse.list(files, "b6pic.jpg", "b6clip.mp4");

        PhotoTagList photoTags = Browse.open(PhotoTagList.class, new Intent().putExtra("title", "tags"));
        AbsListView cells = Browse.list(photoTags, "b6tag");
        Browse.tap(cells, "b6tag");
        // The photo tag list passes the same tag id to PhotoList.
        assertEquals(tag, TestSupport.next(PhotoList.class).getStringExtra("search_key"));

        MovieTagList movieTags = Browse.open(MovieTagList.class, new Intent().putExtra("title", "tags"));
        AbsListView movieCells = Browse.list(movieTags, "b6tag");
        Browse.tap(movieCells, "b6tag");
        // The movie tag list passes the same tag id to MovieList.
        assertEquals(tag, TestSupport.next(MovieList.class).getStringExtra("search_key"));
    }

    /** An account whose files have no tag reaches them from Home's file button, through the tag list's "No label set". */
    @Test
    public void untaggedFilesAreReachedFromHome() throws Exception {
        MyPocketService service = Browse.service();
        Browse.upload(service, null, "b6plain.txt");
        Home home = Browse.open(Home.class, new Intent());
        TestSupport.click(home, R.id.button_home_file);
        // Only the start of the tab menu is checked; the tag list is opened directly below.
        TestSupport.next(FileListTabMenu.class);
        // the file menu opens on its tag tab (TabMenuTest: the menu hosts it)
        TagList tags = Browse.open(TagList.class, new Intent().putExtra("title", service.getString(R.string.T1001)));
        AbsListView rows = Browse.list(tags, "No label set");
        // "All", then the entry of files without a tag with their count
        assertEquals(Arrays.asList("All", "No label set(1)"), Browse.rows(rows).stream().map(row -> row.replace("|", ""))
                .collect(Collectors.toList()));
        // a file tagged meanwhile is not among them
        Browse.upload(service, null, "b6tagged.txt", null, null, null, Arrays.asList(Browse.tag(service, "b6label")));
        Browse.tap(rows, "No label set");
        AbsListView files = Browse.list(TestSupport.nextScreen(TagDetailList.class), "b6plain.txt");
        // The count of 1 shows that only b6plain.txt is listed.
        assertEquals(1, files.getAdapter().getCount());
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
        // The favourite tag's row is its name prefixed by a mark character.
        AbsListView rows = Browse.list(tags, "\u2605" + favourite);
        Browse.tap(rows, "\u2605" + favourite);
        TagDetailList files = TestSupport.nextScreen(TagDetailList.class);
        AbsListView fileRows = Browse.list(files, "b6fav.jpg");
        // The multiple button opens the selection screen for the tag's files.
        TestSupport.click(files, R.id.button_multiple);
        TagDetailListMultiple multiple = TestSupport.nextScreen(TagDetailListMultiple.class);
        AbsListView checks = Browse.list(multiple, "b6fav.jpg");
        Browse.tap(checks, "b6fav.jpg");
        // With the file checked, the tag button opens tag editing for it.
        TestSupport.click(multiple, R.id.button_tag);

        // the list's tag is the one chosen already in TagEdit
        Browse.assertTagChecked(favourite);
    }
}
