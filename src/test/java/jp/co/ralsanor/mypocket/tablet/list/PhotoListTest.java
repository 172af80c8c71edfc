/*
 * Exercises the photo grid for one tag, and the multi-select photo screen, against the stub
 * server. Two photos with a new tag are uploaded, and the grid opened on that tag must show both
 * with thumbnails. A tap opens the preview in album mode. The multi-select screen's share actions
 * reach the public settings, the share settings and an outside app's send intent, which carries a
 * non-empty file. The test ends on the photo menu, whose first row opens a grid of every photo;
 * that grid holds the same two photos.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.ImageGridMetrics;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;

/** The photo grid PhotoList and the actions of PhotoListMultiple. */
@RunWith(RobolectricTestRunner.class)
public class PhotoListTest {

    @Test
    public void showsTaggedPhotosAndItsActionsReachTheirScreens() throws Exception {
        MyPocketService service = Browse.service();
        String tag = Browse.tag(service, "b3tag");
        Browse.upload(service, null, "b3one.jpg", null, null, null, Collections.singletonList(tag));
        Browse.upload(service, null, "b3two.jpg", null, null, null, Collections.singletonList(tag));

        // as the tag screens open it: search flag 3 and the tag id
        PhotoList list = Browse.open(PhotoList.class, new Intent().putExtra("search_flag", "3")
                .putExtra("search_key", tag).putExtra("title", "b3tag").putExtra("tag_name", "b3tag"));
        GridView grid = (GridView) list.findViewById(R.id.listview);
        // Thumbnails are drawn after the cells exist, so the test also waits for the second cell's
        // image.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 && grid.getChildCount() == 2
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.thumbnail_image)).getDrawable() != null);

        // the same grid measured as a whole screen gets cells of a size too
        ImageGridMetrics metrics = new ImageGridMetrics();
        // Activity mode computes the metrics from the screen's own layout and grid view ids,
        // passed on the next line.
        metrics.setComputeMode(ImageGridMetrics.ComputeMode.Activity);
        metrics.compute(list, R.layout.photo_list, R.id.listview, 4, false);
        // Both the column width and the spacing must come out positive.
        assertTrue(metrics.mColumnWidth > 0 && metrics.mHorizontalSpacing > 0);

        TestSupport.tapRow(grid, 0);
        Intent preview = TestSupport.next(PhotoPreview.class);
        // The preview receives the grid's total of 2, so it can page through both photos.
        assertEquals(2, preview.getIntExtra("count", 0));
        assertTrue(preview.getBooleanExtra("is_photo_album", false));

        TestSupport.click(list, R.id.button_multiple);
        PhotoListMultiple multiple = TestSupport.nextScreen(PhotoListMultiple.class);
        GridView checks = (GridView) multiple.findViewById(R.id.listview);
        TestSupport.waitFor(() -> checks.getChildCount() == 2);
        // If the name is not found among the checkable cells, the first cell is ticked instead;
        // either way exactly one photo is selected.
        int index = Browse.row(checks, "b3one.jpg") < 0 ? 0 : Browse.row(checks, "b3one.jpg");
        TestSupport.tapRow(checks, index);

        TestSupport.click(multiple, R.id.button_share_menu);
        TestSupport.click(multiple, R.id.button_photo_public);
        TestSupport.next(PublicSetting.class);
        TestSupport.click(multiple, R.id.button_photo_share);
        TestSupport.next(ShareSetting.class);
        // This share button targets a fixed package and attaches the photo as a stream extra.
        TestSupport.click(multiple, R.id.button_line);
        Intent line = TestSupport.next();
        assertEquals("jp.naver.line.android", line.getComponent().getPackageName());
        File sent = new File(((Uri) line.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file has content on the tablet, so the photo was downloaded before it was
        // sent.
        assertTrue(sent.getName(), sent.length() > 0);

        // the photo menu (PhotoTop, as SharePhotoTop opens it): its first row lists every photo
        PhotoTop top = Browse.open(PhotoTop.class, new Intent());
        // The first row's joined text must be exactly the all-photos label.
        assertEquals("All photos|", Browse.texts(top.findViewById(R.id.linearlayout_phototop_name)));
        TestSupport.click(top, R.id.linearlayout_phototop_name);
        GridView all = (GridView) TestSupport.nextScreen(PhotoList.class).findViewById(R.id.listview);
        // The all-photos grid counts the same two photos, since this user has no others.
        TestSupport.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2);
    }
}
