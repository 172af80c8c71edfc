package jp.co.ralsanor.mypocket.tablet.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;
import stubserver.StubServer;

/** B11: the photo viewer PhotoPreview and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

    private static boolean favourite(String name, String favourite) {
        return Browse.item(name).tags.stream().anyMatch(id -> favourite.equals(StubServer.tags(Browse.USER).get(id)));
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

        TestSupport.click(preview, R.id.button_download);
        TestSupport.waitFor(() -> Browse.local(starred) != null && Browse.local(starred).length() > 0);
        assertTrue(Arrays.equals(Browse.item(starred).bytes(), Files.readAllBytes(Browse.local(starred).toPath())));

        TestSupport.click(preview, R.id.button_detail);
        Intent detail = TestSupport.next(DetailInfo.class);
        assertEquals(Browse.item(starred).id, detail.getStringExtra("file_id"));

        // edit: the photo goes to the editor; its result goes on to the upload confirmation
        PhotoPreview again = Browse.open(PhotoPreview.class, intent);
        TestSupport.waitFor(() -> "1/2".equals(((TextView) again.findViewById(R.id.textview_title)).getText().toString()));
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
        TestSupport.click(again, R.id.button_face_detect);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok) != null);
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("estimate_attribute")));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok).performClick();
        assertEquals(Browse.item("b11first.jpg").id, TestSupport.next(PersonalGroupList.class).getStringExtra("file_id"));

        // delete asks first, then removes the photo on the server
        TestSupport.click(again, R.id.button_delete);
        Browse.yes();
        TestSupport.waitFor(() -> Browse.item("b11first.jpg") == null || Browse.item("b11second.jpg") == null);
    }
}
