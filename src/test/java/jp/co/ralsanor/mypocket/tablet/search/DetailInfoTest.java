/*
 * Builds a folder, a tag and a photo with a place on the service, publishes the photo to two sites
 * and names a person on it, then opens DetailInfo with the extras a file list passes. It checks
 * the name, tag, place, folder path, person, picture and site marks shown, and that the preview
 * menu item starts PhotoPreview with the same file id and search flag. A movie opened with the
 * movie-album flag must instead start MoviePreview, under its own extra key.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;

/** DetailInfo shows a file's details and opens its preview. */
@RunWith(RobolectricTestRunner.class)
public class DetailInfoTest {

    /**
     * Reads the text of the view with this id on the detail screen; the id must belong to a
     * TextView or the cast throws.
     */
    private static String text(DetailInfo detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDetailsAndOpensThePreview() throws Exception {
        MyPocketService service = Browse.service();
        String folder = Browse.folder(service, null, "b12folder");
        String tag = Browse.tag(service, "b12tag");
        // The place is given as latitude "35.5" and longitude "139.5", and the tag list holds the
        // one tag made above; the call returns the new file's id.
        String photo = Browse.upload(service, folder, "b12photo.jpg", null, "35.5", "139.5", Arrays.asList(tag));
        // published to photo friends and mixi, as PublicSetting publishes it
        assertEquals(1, service.getPhotoPrivacyManager().action(new String[] {photo}, 0x80000 | 4, null, 0, 0, 0, 1, 1)
                .getStatus());
        // a face of the photo named as PersonalGroupList names a face box
        assertEquals(1, service.getPersonTagManager().addPerson("Hana", photo, "10,10,20,20").getStatus());

        // as FileList's info mark opens it
        Intent intent = new Intent().putExtra("file_id", photo).putExtra("file_index", 0).putExtra("search_flag", "1")
                .putExtra("search_key", folder).putExtra("is_root", false).putExtra("folder_kind", 1);
        DetailInfo detail = Browse.open(DetailInfo.class, intent);
        // The filename is the signal that the details have loaded; every assertion below reads
        // fields only after it has appeared.
        TestSupport.waitFor(() -> text(detail, R.id.detailinfo_text_filename).equals("b12photo.jpg"));
        assertEquals("b12tag", text(detail, R.id.detailinfo_text_tag));
        // Only the start of the place text is fixed, since the latitude comes first; the actual
        // text is the failure message.
        assertTrue(text(detail, R.id.detailinfo_text_place), text(detail, R.id.detailinfo_text_place).startsWith("35.5"));
        // The directory shows as the folder's path from the root, so a folder named "b12folder"
        // under the root reads "/b12folder".
        assertEquals("/b12folder", text(detail, R.id.detailinfo_text_directory));
        assertEquals("Hana", text(detail, R.id.detailinfo_text_personal_tag));
        assertNotNull(((ImageView) detail.findViewById(R.id.detail_touch_view)).getDrawable());
        // the public row shows the marks of the sites the photo went to
        LinearLayout marks = (LinearLayout) detail.findViewById(R.id.detailinfo_photo_public);
        // Two sites published above give two marks, mixi first and the photo-friends mark second.
        assertEquals(2, marks.getChildCount());
        assertEquals(R.drawable.ic_mixi, shadowOf(((ImageView) marks.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_photofriend,
                shadowOf(((ImageView) marks.getChildAt(1)).getDrawable()).getCreatedFromResId());

        shadowOf(detail).clickMenuItem(R.id.menu_preview);
        Intent preview = TestSupport.next(PhotoPreview.class);
        assertEquals(photo, preview.getStringExtra("file_id"));
        // The preview receives the search flag unchanged from the detail screen's own intent.
        assertEquals("1", preview.getStringExtra("search_flag"));

        // a movie of the movie list opens in the movie player
        String movie = Browse.upload(service, folder, "b12movie.mp4");
        // The movie is opened with search flag "90006" and is_movie_album set, and with no folder
        // extras.
        DetailInfo movieDetail = Browse.open(DetailInfo.class, new Intent().putExtra("file_id", movie)
                .putExtra("file_index", 0).putExtra("search_flag", "90006").putExtra("is_movie_album", true));
        TestSupport.waitFor(() -> text(movieDetail, R.id.detailinfo_text_filename).equals("b12movie.mp4"));
        shadowOf(movieDetail).clickMenuItem(R.id.menu_preview);
        // The movie preview reads the id under "movie_file_id", not "file_id".
        assertEquals(movie, TestSupport.next(MoviePreview.class).getStringExtra("movie_file_id"));
    }
}
