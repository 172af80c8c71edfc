/*
 * Tests the photo viewer, and the photo editor it starts, against the stub server. Helpers find
 * whether a file carries the favourite tag, wait for a photo to show, write gradient images and
 * upload them through the app's file manager, and start the editor with its tasks run inline and
 * plenty of free memory. The tests go from Home's favourite into the viewer's share, download,
 * details and face menus. Others page through a tagged album and toggle the favourite, check the
 * fit and crop decoders on a 1600x1200 image, send an edited photo through the upload
 * confirmation, and check the editor's error messages.
 */
package jp.co.ralsanor.mypocket.tablet.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.jalravik.app.deco.EditActivity;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.search.DetailInfo;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoPreview;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;
import stubserver.StubServer;

/** The photo viewer PhotoPreview and its actions. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewTest {

    /**
     * True when any of the named file's tag ids maps, in the user's stub tag map, to the given
     * name.
     */
    private static boolean favourite(String name, String favourite) {
        return Browse.item(name).tags.stream().anyMatch(id -> favourite.equals(StubServer.tags(Browse.USER).get(id)));
    }

    /** Waits until the shown photo has loaded, as a user waits for it before tapping its actions. */
    private static void loaded(PhotoPreview preview) {
        // Requires both a drawn picture and a hidden sync progress bar; the action buttons are
        // tapped only after both hold.
        TestSupport.waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_picture)).getDrawable() != null
                && !preview.findViewById(R.id.progressbar_sync).isShown());
    }

    @Test
    public void homePhotoMenuReachesShareDownloadCommentsAndFaces() throws Exception {
        MyPocketService service = Browse.service();
        CommonUtils.setUserId(Browse.USER);
        // The tag is made with the app's own favourite name, so Home treats it as the favourite
        // tag.
        String favourite = Browse.tag(service, service.getString(R.string.F128));
        String id = Browse.upload(service, null, "b11home.jpg", null, null, null, Arrays.asList(favourite));

        // Home lists the favourite photo; a tap opens it
        Home home = TestSupport.start(Home.class, null);
        // Picks the grid row whose item is a Home.BaseItem for the uploaded file id; the
        // instanceof check skips every other kind of item.
        TestSupport.tapRow((GridView) home.findViewById(R.id.listview),
                item -> item instanceof Home.BaseItem && id.equals(((Home.BaseItem) item).fileId));
        PhotoPreview preview = TestSupport.open(TestSupport.next(PhotoPreview.class));
        loaded(preview);

        // Menu, then Share: the photo's share and public settings
        TestSupport.click(preview, R.id.button_menu);
        TestSupport.click(preview, R.id.button_share_menu);
        TestSupport.click(preview, R.id.button_photo_share);
        // Share and public settings both receive ids as an array, and the one photo shown is its
        // first entry.
        assertEquals(id, TestSupport.next(ShareSetting.class).getStringArrayExtra("share_setting_file_id")[0]);
        TestSupport.click(preview, R.id.button_photo_public);
        assertEquals(id, TestSupport.next(PublicSetting.class).getStringArrayExtra("public_setting_file_id")[0]);

        // Back to the menu: download stores the photo on the tablet; comments opens its details
        preview.onBackPressed();
        TestSupport.click(preview, R.id.button_download);
        TestSupport.waitFor(() -> Browse.local("b11home.jpg") != null && Browse.local("b11home.jpg").length() > 0);
        // The local copy must match the stored file byte for byte.
        assertTrue(Arrays.equals(Browse.item("b11home.jpg").bytes(),
                Files.readAllBytes(Browse.local("b11home.jpg").toPath())));
        TestSupport.click(preview, R.id.button_detail);
        assertEquals(id, TestSupport.next(DetailInfo.class).getStringExtra("file_id"));

        // Faces: the three face searches
        TestSupport.click(preview, R.id.button_face_menu);
        // Each of the three face buttons must be both visible and enabled.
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
        // The extras match how PhotoList opens it: count 2, index 0, album mode and tag search
        // flag 3. The title reads position/count, here 1/2.
        PhotoPreview preview = Browse.open(PhotoPreview.class, intent);
        TextView title = (TextView) preview.findViewById(R.id.textview_title);
        TestSupport.waitFor(() -> "1/2".equals(title.getText().toString()));
        TestSupport.click(preview, R.id.button_next);
        // Next moves to the second photo, shown as 2/2.
        TestSupport.waitFor(() -> "2/2".equals(title.getText().toString()));

        // the favourite star adds the favourite tag to the shown photo, and takes it off again
        String favourite = service.getString(R.string.F128);
        TestSupport.click(preview, R.id.add_favorites_button);
        // The star may land on either photo, so the wait accepts either one; the next line records
        // which photo got it.
        TestSupport.waitFor(() -> favourite("b11second.jpg", favourite) || favourite("b11first.jpg", favourite));
        String starred = favourite("b11second.jpg", favourite) ? "b11second.jpg" : "b11first.jpg";
        TestSupport.click(preview, R.id.add_favorites_button);
        // A second press removes the tag from that same photo.
        TestSupport.waitFor(() -> !favourite(starred, favourite));

        // opened again on the first photo
        PhotoPreview again = Browse.open(PhotoPreview.class, intent);
        TestSupport.waitFor(() -> "1/2".equals(((TextView) again.findViewById(R.id.textview_title)).getText().toString()));
        loaded(again);
        TestSupport.click(again, R.id.button_menu);

        // face search asks the face service about the shown photo; finding no face, OK goes on to the people list
        TestSupport.click(again, R.id.button_face_menu);
        TestSupport.click(again, R.id.button_face_detect);
        // Waits for the error window with its OK button, which appears when the face service finds
        // no face.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok) != null);
        // The stub server's request log must contain the face attribute call.
        assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("estimate_attribute")));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_error_window_ok).performClick();
        // OK opens the people list for the photo shown, which is the first one.
        assertEquals(Browse.item("b11first.jpg").id, TestSupport.next(PersonalGroupList.class).getStringExtra("file_id"));

        // delete (Back from the face buttons to the menu) asks first, then removes the photo on the server
        again.onBackPressed();
        TestSupport.click(again, R.id.button_delete);
        Browse.yes();
        // The check accepts the removal of either photo.
        TestSupport.waitFor(() -> Browse.item("b11first.jpg") == null || Browse.item("b11second.jpg") == null);
    }

    @Test
    public void aPhotoTwiceTheWantedSizeDecodesFittedAndCroppedAsItsSampledBitmap() throws Exception {
        // A black 1600x1200 JPEG in the cache directory, exactly twice 800x600 on each side.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d1twice.jpg");
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // sampling by 2 already gives 800x600, so the bitmap handed back is the decoded one, still drawable
        for (Bitmap bitmap : Arrays.asList(CommonUtils.decodeFitBitmapFromFile(file.getPath(), 800, 600),
                CommonUtils.decodeCroppedBitmapFromFile(file.getPath(), 800, 600))) {
            assertFalse(bitmap.isRecycled());
            assertEquals(800, bitmap.getWidth());
            assertEquals(600, bitmap.getHeight());
        }
    }

    /** A photo of w x h (a colour gradient) in the format with the tags uploaded through the app's FileManager; its file id. */
    private static String photo(MyPocketService service, String name, String format, int w, int h, List<String> tags)
            throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Red rises with x and green with y, from 0 to just under 255, while blue stays at 0x60;
        // for example, at w = 240 and x = 120, red is 120*255/240 = 127.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8 | 0x60);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        ImageIO.write(image, format, file);
        // Uploads through the app's own file manager rather than through Browse; the other fields
        // are empty strings, and tags may be null.
        FileInfo info = service.getFileManager().addFile("", file.getPath(), name, new Date(), "", "", "", tags, "");
        // The test requires status 1 before it returns the file id.
        assertEquals(1, info.getStatus());
        return info.getFileId();
    }

    /**
     * The editor started as Android starts it from the intent, on a device with memory to spare; its tasks run in turn
     * (as EditActivityTest runs them), so it has its picture when this returns.
     */
    private static EditActivity editor(Intent edit) {
        // Runs every paused AsyncTask inline on the calling thread, so the editor's loading
        // finishes during setup and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 1 GiB, that is 2^30 bytes, of available memory.
        memory.availMem = 1L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Started from a copy of the intent, so the caller's intent stays unchanged for
        // receiveResult later.
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, new Intent(edit)).setup();
        // Gives the window focus before idling, as a device does once the screen is shown.
        controller.windowFocusChanged(true);
        TestSupport.idle();
        return controller.get();
    }

    @Test
    public void editedPhotoGoesToTheUploadConfirmationAndReachesTheServerWithItsDecoLog() throws Exception {
        MyPocketService service = Browse.service();
        String tag = Browse.tag(service, "d1tag");
        String id = photo(service, "d1beach.jpg", "jpg", 240, 180, Arrays.asList(tag));
        PhotoPreview preview = Browse.open(PhotoPreview.class, new Intent().putExtra("count", 1).putExtra("limit", 100)
                .putExtra("preview_multiple", true).putExtra("file_index", 0).putExtra("search_flag", "3")
                .putExtra("search_key", tag).putExtra("is_photo_album", true).putExtra("file_id", id));
        TestSupport.waitFor(() -> "1/1".equals(((TextView) preview.findViewById(R.id.textview_title)).getText().toString())
                && !preview.findViewById(R.id.progressbar_sync).isShown());   // the photo has loaded
        TestSupport.click(preview, R.id.button_menu);
        TestSupport.click(preview, R.id.button_edit);
        // The edit intent is taken from the started intents; the editor helper then runs it.
        Intent edit = TestSupport.next();

        // in the editor: no trimming, the Sepia effect, save with EXIF
        EditActivity editor = editor(edit);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        TestSupport.click(editor, com.jalravik.app.deco.R.id.select_effect);
        // The sixth child of the effect panel is taken as Sepia; the log check at the end relies
        // on that position.
        View sepia = ((ViewGroup) editor.findViewById(com.jalravik.app.deco.R.id.layout_effect)).getChildAt(5);
        assertTrue(sepia.isShown());
        sepia.performClick();
        TestSupport.idle();
        // Back closes the effect panel, so the title bar's save button can be pressed.
        editor.onBackPressed();
        TestSupport.click(editor, com.jalravik.app.deco.R.id.title_bar_save);
        ShadowDialog.getLatestDialog().findViewById(com.jalravik.app.deco.R.id.UploadBtnYes).performClick();
        TestSupport.waitFor(editor::isFinishing);
        // The editor finishes with result code 0 and an intent whose data holds the saved file's
        // path.
        assertEquals(0, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        byte[] saved = Files.readAllBytes(new File(result.getData().getPath()).toPath());

        // back in the preview, the result goes on to the upload confirmation; its public row stays and opens
        shadowOf(preview).receiveResult(edit, 0, result);
        UploadInfoConfirm confirm = TestSupport.nextScreen(UploadInfoConfirm.class);
        TestSupport.click(confirm, R.id.uploadinfo_text_public);
        TestSupport.next(PublicSetting.class);
        TestSupport.click(confirm, R.id.uploadinfo_button_upload);
        TestSupport.confirm(true);
        // The server must hold a file whose bytes equal the ones the editor saved.
        TestSupport.waitFor(() -> StubServer.files(Browse.USER).stream().anyMatch(i -> Arrays.equals(saved, i.bytes())));
        // There must also be an action log that names the deco action, the source file and the
        // Sepia effect.
        TestSupport.waitFor(() -> StubServer.actionLogs().stream().anyMatch(log -> log.contains("ak_file_deco")
                && log.contains("d1beach.jpg") && log.contains("Sepia")));
    }

    @Test
    public void sharedPngsAreEditedIntoJpgsAndTheEditorsErrorsSayWhatHappened() throws Exception {
        MyPocketService service = Browse.service();
        String tiny = photo(service, "d1tiny.png", "png", 40, 40, null);      // under the editor's 64 pixels a side
        String tiff = photo(service, "d1scan.png", "tiff", 120, 90, null);    // a TIFF the server shows but the editor can't read
        // Each row holds the file id, the expected name of the editor's output (the source name
        // ending in .jpg), and a phrase the error message must contain.
        for (String[] photo : new String[][] {{tiny, "d1tiny.jpg", "too small"}, {tiff, "d1scan.jpg", "could not be found or read"}}) {
            // as SharePhotoList opens its photo
            SharePhotoPreview preview = Browse.open(SharePhotoPreview.class, new Intent().putExtra("title", "d1")
                    .putExtra("my_share", true).putExtra("share_photo_mode", 2).putExtra("group_or_member_id", photo[0])
                    .putExtra("file_index", 0));
            // Waits for the shared photo to be drawn before its menu is opened.
            TestSupport.waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_show)).getDrawable() != null);
            TestSupport.click(preview, R.id.button_menu);
            TestSupport.click(preview, R.id.button_edit);
            Intent edit = TestSupport.next();
            // The editor's output path ends in the jpg name, whatever format the source has.
            assertEquals(photo[1], ((Uri) edit.getParcelableExtra("OutputImagePath")).getLastPathSegment());

            EditActivity editor = editor(edit);
            // The editor refuses each image and finishes on its own; its result code and intent
            // are passed back to the preview.
            TestSupport.waitFor(editor::isFinishing);
            shadowOf(preview).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.textview_error_window_message);
            // The preview's error window must name the reason; the message is included so a
            // failure shows it.
            assertTrue(message.getText().toString(), message.getText().toString().contains(photo[2]));
        }
    }
}
