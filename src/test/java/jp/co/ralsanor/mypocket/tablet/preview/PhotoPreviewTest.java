package jp.co.ralsanor.mypocket.tablet.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;
import stubserver.StubServer;

/** B11: the photo viewer PhotoPreview and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

    private static boolean favourite(String name, String favourite) {
        return Browse.item(name).tags.stream().anyMatch(id -> favourite.equals(StubServer.tags(Browse.USER).get(id)));
    }

    /** Waits until the shown photo has loaded, as a user waits for it before tapping its actions. */
    private static void loaded(PhotoPreview preview) {
        TestSupport.waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_picture)).getDrawable() != null
                && !preview.findViewById(R.id.progressbar_sync).isShown());
    }

    @Test
    public void homePhotoMenuReachesShareDownloadCommentsAndFaces() throws Exception {
        MyPocketService service = Browse.service();
        CommonUtils.setUserId(Browse.USER);
        String favourite = Browse.tag(service, service.getString(R.string.F128));
        String id = Browse.upload(service, null, "b11home.jpg", null, null, null, Arrays.asList(favourite));

        // Home lists the favourite photo; a tap opens it
        Home home = TestSupport.start(Home.class, null);
        TestSupport.tapRow((GridView) home.findViewById(R.id.listview),
                item -> item instanceof Home.BaseItem && id.equals(((Home.BaseItem) item).fileId));
        PhotoPreview preview = TestSupport.open(TestSupport.next(PhotoPreview.class));
        loaded(preview);

        // Menu, then Share: the photo's share and public settings
        TestSupport.click(preview, R.id.button_menu);
        TestSupport.click(preview, R.id.button_share_menu);
        TestSupport.click(preview, R.id.button_photo_share);
        assertEquals(id, TestSupport.next(ShareSetting.class).getStringArrayExtra("share_setting_file_id")[0]);
        TestSupport.click(preview, R.id.button_photo_public);
        assertEquals(id, TestSupport.next(PublicSetting.class).getStringArrayExtra("public_setting_file_id")[0]);

        // Back to the menu: download stores the photo on the tablet; comments opens its details
        preview.onBackPressed();
        TestSupport.click(preview, R.id.button_download);
        TestSupport.waitFor(() -> Browse.local("b11home.jpg") != null && Browse.local("b11home.jpg").length() > 0);
        assertTrue(Arrays.equals(Browse.item("b11home.jpg").bytes(),
                Files.readAllBytes(Browse.local("b11home.jpg").toPath())));
        TestSupport.click(preview, R.id.button_detail);
        assertEquals(id, TestSupport.next(DetailInfo.class).getStringExtra("file_id"));

        // Faces: the three face searches
        TestSupport.click(preview, R.id.button_face_menu);
        for (int face : new int[] {R.id.button_face_detect, R.id.button_smiling, R.id.button_babyface}) {
            assertTrue(preview.findViewById(face).isShown() && preview.findViewById(face).isEnabled());
        }
    }

    @Test
    public void pagesTogglesTheFavouriteAndActsOnThePhoto() throws Exception {
        MyPocketService service = Browse.service();
        String tag = Browse.tag(service, "b11tag");
        Browse.upload(service, null, "b11first.jpg", null, null, null, Arrays.asList(tag));
        Browse.upload(service, null, "b11second.jpg", null, null, null, Arrays.asList(tag));

        // as PhotoList opens it on its first photo
        Intent intent = new Intent().putExtra("count", 2).putExtra("limit", 100).putExtra("preview_multiple", true)
                .putExtra("file_index", 0).putExtra("search_flag", "3").putExtra("search_key", tag)
                .putExtra("is_photo_album", true).putExtra("file_id", Browse.item("b11first.jpg").id);
        PhotoPreview preview = Browse.open(PhotoPreview.class, intent);
        TextView title = (TextView) preview.findViewById(R.id.textview_title);
        TestSupport.waitFor(() -> "1/2".equals(title.getText().toString()));
        TestSupport.click(preview, R.id.button_next);
        TestSupport.waitFor(() -> "2/2".equals(title.getText().toString()));

        // the favourite star adds the favourite tag to the shown photo, and takes it off again
        String favourite = service.getString(R.string.F128);
        TestSupport.click(preview, R.id.add_favorites_button);
        TestSupport.waitFor(() -> favourite("b11second.jpg", favourite) || favourite("b11first.jpg", favourite));
        String starred = favourite("b11second.jpg", favourite) ? "b11second.jpg" : "b11first.jpg";
        TestSupport.click(preview, R.id.add_favorites_button);
        TestSupport.waitFor(() -> !favourite(starred, favourite));

        // edit: the photo goes to the editor; its result goes on to the upload confirmation
        PhotoPreview again = Browse.open(PhotoPreview.class, intent);
        TestSupport.waitFor(() -> "1/2".equals(((TextView) again.findViewById(R.id.textview_title)).getText().toString()));
        loaded(again);
        TestSupport.click(again, R.id.button_menu);
        TestSupport.click(again, R.id.button_edit);
        Intent edit = TestSupport.next();
        assertEquals("com.jalravik.app.deco.EditActivity", edit.getComponent().getClassName());
        Uri input = edit.getParcelableExtra("InputImagePath");
        Uri output = edit.getParcelableExtra("OutputImagePath");
        assertTrue(new File(input.getPath()).length() > 0);
        File saved = new File(output.getPath());
        saved.getParentFile().mkdirs();
        Files.copy(new File(input.getPath()).toPath(), saved.toPath());
        shadowOf(again).receiveResult(edit, 0, new Intent(edit).setData(Uri.fromFile(saved)));
        Intent confirm = TestSupport.next(UploadInfoConfirm.class);
        assertEquals(saved.getAbsolutePath(), confirm.getStringExtra("filepath"));

        // face search asks the face service about the shown photo; finding no face, OK goes on to the people list
        TestSupport.click(again, R.id.button_face_menu);
        TestSupport.click(again, R.id.button_face_detect);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok) != null);
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("estimate_attribute")));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok).performClick();
        assertEquals(Browse.item("b11first.jpg").id, TestSupport.next(PersonalGroupList.class).getStringExtra("file_id"));

        // delete (Back from the face buttons to the menu) asks first, then removes the photo on the server
        again.onBackPressed();
        TestSupport.click(again, R.id.button_delete);
        Browse.yes();
        TestSupport.waitFor(() -> Browse.item("b11first.jpg") == null || Browse.item("b11second.jpg") == null);
    }
}
