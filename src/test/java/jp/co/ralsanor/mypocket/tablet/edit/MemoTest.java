/*
 * Exercises memos against the stub server. Two memos for today are added directly through the memo
 * manager. MemoEdit then creates a third from a date string, and MonthlyMemoList shows image marks
 * on today and on another day. Tapping today's cell opens MemoList, where a row opens MemoEdit to
 * rename the memo. A MemoEdit opened by id deletes it through its menu, and MemoListMultiple
 * deletes the first two memos. Each server change is awaited by polling memo(), which matches
 * memos by title.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MemoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.MemoList;
import jp.co.ralsanor.mypocket.tablet.list.MemoListMultiple;
import jp.co.ralsanor.mypocket.tablet.list.MonthlyMemoList;
import stubserver.Store;
import stubserver.StubServer;

/** MemoEdit creates, changes and deletes a memo; the memo calendar and list show it on its day; the list deletes
 * the memos checked on it. */
@RunWith(RobolectricTestRunner.class)
public class MemoTest {

    /**
     * Returns the test user's first stub server memo with exactly this title, or null. The titles
     * used here are all distinct, so the first match is the one meant.
     */
    private static Store.Memo memo(String title) {
        return StubServer.memos(Browse.USER).stream().filter(m -> title.equals(m.title)).findFirst().orElse(null);
    }

    @Test
    public void createsChangesAndDeletesAMemoShownOnItsDay() throws Exception {
        MyPocketService service = Browse.service();
        Calendar now = Calendar.getInstance();
        for (String title : new String[] {"e3 one", "e3 two"}) {
            // The month is passed as MONTH + 1 because Calendar months count from 0.
            service.getMemoManager().addMemo(title, "", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH), "", "", "", null);
        }
        // as the memo calendar opens it for today
        String today = new SimpleDateFormat(service.getString(R.string.F103)).format(new Date());
        MemoEdit create = Browse.open(MemoEdit.class, new Intent().putExtra("memo_date", today));
        ((TextView) create.findViewById(R.id.memoedit_edit_title)).setText("e3 memo");
        ((TextView) create.findViewById(R.id.memoedit_edit_boby)).setText("written in a test");
        TestSupport.click(create, R.id.memoedit_button_ok);
        TestSupport.waitFor(() -> memo("e3 memo") != null);
        assertEquals("written in a test", memo("e3 memo").content);
        assertEquals("", memo("e3 memo").url); // no URL was entered
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), memo("e3 memo").day);

        // a memo with a photo on another day of the month, the photo deleted since: the day still shows its memo
        int other = now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1;
        File jpeg = new File(service.getCacheDir(), "e3photo.jpg");
        // A 64 x 48 JPEG is written with ImageIO and registered in MediaStore, and its content URI
        // becomes the memo's photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ContentValues media = new ContentValues();
        media.put(MediaStore.Images.Media.DATA, jpeg.getPath());
        media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        MemoInfo withPhoto = service.getMemoManager().addMemo("e3 photo", "", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                other, "", "", "", service.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, media));
        // Deleting the photo must report status 1, while the memo itself stays for the month view.
        assertEquals(1, service.getPhotoManager().deletePhoto(withPhoto.getFileId()).getStatus());

        MonthlyMemoList month = Browse.open(MonthlyMemoList.class, new Intent().putExtra("title", "memos"));
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        View grid = month.findViewById(R.id.content_view);
        for (int d : new int[] {day, other}) {
            // The cell tagged with day d has the mark image as its parent's second child. Once it
            // loads, the mark must not be the no-image thumbnail.
            ImageView mark = (ImageView) ((ViewGroup) Browse.tagged(grid, d).getParent()).getChildAt(1);
            TestSupport.waitFor(() -> mark.getDrawable() != null);
            assertNotEquals(R.drawable.thumbnail_noimage, shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
        Browse.touch(Browse.tagged(grid, day));
        MemoList list = TestSupport.nextScreen(MemoList.class);
        AbsListView rows = Browse.list(list, "e3 memo");
        // The list title is today's date in yyyy/M/d form, with no zero padding of month or day.
        assertEquals(new SimpleDateFormat("yyyy/M/d").format(new Date()), ((TextView) list.findViewById(R.id.textview_title)).getText().toString());
        Browse.tap(rows, "e3 memo");

        MemoEdit change = TestSupport.nextScreen(MemoEdit.class);
        TextView title = (TextView) change.findViewById(R.id.memoedit_edit_title);
        // The memo's title is awaited before it is replaced, because the screen loads it
        // asynchronously.
        TestSupport.waitFor(() -> "e3 memo".equals(title.getText().toString()));
        title.setText("e3 changed");
        TestSupport.click(change, R.id.memoedit_button_ok);
        // Renaming changes the same memo, so the old title must disappear as the new one appears.
        TestSupport.waitFor(() -> memo("e3 changed") != null && memo("e3 memo") == null);

        MemoEdit delete = Browse.open(MemoEdit.class, new Intent().putExtra("memo_id", memo("e3 changed").id));
        TestSupport.waitFor(() -> "e3 changed".equals(((TextView) delete.findViewById(R.id.memoedit_edit_title)).getText().toString()));
        shadowOf(delete).clickMenuItem(R.id.menu_delete);
        Browse.yes();
        TestSupport.waitFor(() -> memo("e3 changed") == null);

        // the day's list: Delete, check two memos, OK and Yes
        TestSupport.click(list, R.id.button_delete);
        MemoListMultiple multiple = TestSupport.nextScreen(MemoListMultiple.class);
        // In multiple-choice mode the create button is not shown.
        assertFalse(multiple.findViewById(R.id.button_create).isShown());
        AbsListView checks = Browse.list(multiple, "e3 one", "e3 two");
        Browse.tap(checks, "e3 one");
        Browse.tap(checks, "e3 two");
        TestSupport.click(multiple, R.id.button_ok);
        Browse.yes();
        // Both checked memos must be gone from the server after OK and yes.
        TestSupport.waitFor(() -> memo("e3 one") == null && memo("e3 two") == null);
    }
}
