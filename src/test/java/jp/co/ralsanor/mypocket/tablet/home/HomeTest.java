/*
 * Drives a logged-in Home against the stub server and checks what it shows and opens. It waits for
 * the favourite tag the app creates, then adds a photo under that tag through the service's file
 * manager. A second Home is then opened so that its grid loads the photo. The test checks that
 * picking the photo's cell opens PhotoPreview with its file id, and that each bottom button and
 * the global Upload entry start their screens. The position helper is polled until the photo's
 * cell shows up.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.list.FileListTabMenu;
import jp.co.ralsanor.mypocket.tablet.list.MovieTabMenu;
import jp.co.ralsanor.mypocket.tablet.list.PhotoTabMenu;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.settings.SettingMenu;
import jp.co.ralsanor.mypocket.tablet.upload.UploadList;
import jp.co.ralsanor.mypocket.tablet.upload.UploadTop;
import stubserver.StubServer;

/** Home, the favourite photos and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeListsFavouritePhotosAndOpensItsScreens() throws Exception {
        TestSupport.service();
        Home home = Flow.logIn();
        // the favourite tag is created when the user has none
        String favorite = home.getString(R.string.F128);
        // Tag creation runs after login, so the test polls the stub server until the tag appears
        // instead of reading the tags once.
        TestSupport.waitFor(() -> StubServer.tags(TestSupport.USER).containsValue(favorite));
        // If several tags have the favourite's name, the loop keeps the last one's id; the wait
        // above ensures at least one matches.
        String tagId = null;
        for (Map.Entry<String, String> tag : StubServer.tags(TestSupport.USER).entrySet()) {
            if (favorite.equals(tag.getValue())) {
                tagId = tag.getKey();
            }
        }

        File photo = new File(home.getFilesDir(), "fav.jpg");
        // A blank 64 by 48 RGB image written as JPEG gives the file manager a real image file to
        // add.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The one-element tag list ties the photo to the favourite tag, which is what puts it on
        // Home; the test expects status 1 back.
        FileInfo added = home.getService().getFileManager().addFile("", photo.getPath(), "fav.jpg", new Date(),
                "", "", "", Collections.singletonList(tagId), "");
        assertEquals(1, added.getStatus());

        // A new Home is built rather than reusing the first one, so its grid reads the favourites
        // after the photo exists.
        Home again = Robolectric.buildActivity(Home.class, new Intent(home, Home.class)).setup().get();
        GridView grid = (GridView) again.findViewById(R.id.listview);
        // the grid fills its page with placeholder cells; the favourite photos' cells can be chosen
        TestSupport.waitFor(() -> position(grid, added.getFileId()) >= 0);
        // The position is looked up again because the lambda above only reports that a match
        // exists.
        int position = position(grid, added.getFileId());
        // performItemClick needs a cell view, so the adapter builds one for that position.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        assertEquals(added.getFileId(), TestSupport.next(PhotoPreview.class).getStringExtra("file_id"));

        // TestSupport.next returns the started intent, which is enough to check which screen each
        // button asks for.
        TestSupport.click(again, R.id.button_home_file);
        TestSupport.next(FileListTabMenu.class);
        TestSupport.click(again, R.id.button_home_photo);
        TestSupport.next(PhotoTabMenu.class);
        TestSupport.click(again, R.id.button_home_movie);
        TestSupport.next(MovieTabMenu.class);
        TestSupport.click(again, R.id.button_setting);
        TestSupport.next(SettingMenu.class);
        // the global menu's Upload opens the upload menu, whose queue goes back Home
        TestSupport.click(again, R.id.radiobutton_upload);
        // Upload goes through DummyHome before UploadTop, so both are expected in that order.
        TestSupport.nextScreen(DummyHome.class);
        UploadTop upload = TestSupport.nextScreen(UploadTop.class);
        TestSupport.click(upload, R.id.linearlayout_upload_list);
        TestSupport.click(TestSupport.nextScreen(UploadList.class), R.id.button_home);
        TestSupport.next(Home.class);
    }

    /**
     * Returns the adapter index of the first enabled cell whose item's fileId equals fileId, or -1
     * while none does, for instance when the grid still shows only placeholders. isEnabled is
     * checked first and short-circuits, so disabled cells are never cast to Home.BaseItem.
     */
    private static int position(GridView grid, String fileId) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().isEnabled(i) && fileId.equals(((Home.BaseItem) grid.getAdapter().getItem(i)).fileId)) {
                return i;
            }
        }
        return -1;
    }
}
