/*
 * Checks the small editor screens. Each one is opened with its input extras and edited through its
 * views. result() then requires that it finishes with RESULT_OK, and the returned value is read
 * from the result intent. The comment and file name editors refuse text that is too long or empty.
 * TagEdit and SceneEdit also write to the stub server: a new tag whose id is returned, and scenes
 * stored on the file. LocationEdit returns the point where a tap on its map dropped the pin.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import stubserver.StubServer;

/** The editors of the upload confirmation and the lists return or store what was entered. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    /**
     * Shared check for an editor that has just accepted its input: it must be finishing with
     * RESULT_OK. Returns the result intent so the caller can read its extras.
     */
    private static Intent result(Activity editor) {
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    @Test
    public void commentAndFileNameAreReturnedAndTooLongOrEmptyRefused() {
        Browse.service();
        CommentEdit comment = Browse.open(CommentEdit.class, new Intent().putExtra("comment", "old").putExtra("comment_mode", true));
        // A comment of 251 wide characters is over the limit.
        char[] wide = new char[251];
        Arrays.fill(wide, '\u3042'); // 502 bytes in the service's encoding
        ((TextView) comment.findViewById(R.id.edittext_comment)).setText(new String(wide));
        TestSupport.click(comment, R.id.button_comment_edit_setting);
        // The over-long comment is refused, so the screen stays open. The shorter text that
        // follows then finishes it.
        assertFalse(comment.isFinishing());
        ((TextView) comment.findViewById(R.id.edittext_comment)).setText("a new comment");
        TestSupport.click(comment, R.id.button_comment_edit_setting);
        assertEquals("a new comment", result(comment).getStringExtra("comment"));

        FilenameEdit name = Browse.open(FilenameEdit.class, new Intent().putExtra("file_name", "report.txt").putExtra("filename_mode", true));
        TextView field = (TextView) name.findViewById(R.id.edittext_filename_edit_filename);
        // The editor shows the name without its extension and adds .txt back to whatever is typed,
        // as the summary.txt result shows.
        assertEquals("report", field.getText().toString());
        field.setText("");
        // An empty name disables the setting button, so empty input cannot be submitted at all.
        assertFalse(name.findViewById(R.id.button_filename_edit_setting).isEnabled());
        field.setText("summary");
        TestSupport.click(name, R.id.button_filename_edit_setting);
        assertEquals("summary.txt", result(name).getStringExtra("file_name"));

        long shot = 1700000000000L;
        DateEdit date = Browse.open(DateEdit.class, new Intent().putExtra("shot_date", shot));
        TestSupport.click(date, R.id.button_date_edit_setting);
        // Only minute precision is compared: 1700000000000 / 60000 = 28333333 on both sides.
        assertEquals(shot / 60000, result(date).getLongExtra("shot_date", 0) / 60000);
    }

    @Test
    public void tagsAreReturnedOrStoredAndScenesStored() throws Exception {
        MyPocketService service = Browse.service();
        TagEdit tags = Browse.open(TagEdit.class, new Intent());
        AbsListView rows = (AbsListView) tags.findViewById(R.id.tagedit_listview);
        ((TextView) tags.findViewById(R.id.tagedit_edit_tagname)).setText("e1tag");
        // The add button is awaited because it is not enabled as soon as the name is typed.
        TestSupport.waitFor(() -> tags.findViewById(R.id.tagedit_button_add).isEnabled());
        TestSupport.click(tags, R.id.tagedit_button_add);
        TestSupport.waitFor(() -> Browse.row(rows, "e1tag") >= 0);
        TestSupport.click(tags, R.id.tagedit_button_ok);
        Intent chosen = result(tags);
        assertArrayEquals(new String[] {"e1tag"}, chosen.getStringArrayExtra("tag_name"));
        // The returned tag id must name a server tag called e1tag, so the tag was really created
        // and not only echoed back.
        assertEquals("e1tag", StubServer.tags(Browse.USER).get(chosen.getStringArrayExtra("tag_id")[0]));

        // scenes chosen for files are stored on them
        String photo = Browse.upload(service, null, "e1scene.jpg");
        SceneEdit scenes = Browse.open(SceneEdit.class, new Intent().putExtra("file_id", new String[] {photo}));
        AbsListView sceneRows = (AbsListView) scenes.findViewById(R.id.listview_scene);
        // The scene rows load asynchronously, so the Pet row is awaited before it is tapped.
        TestSupport.waitFor(() -> Browse.row(sceneRows, "Pet") >= 0);
        Browse.tap(sceneRows, "Pet");
        TestSupport.click(scenes, R.id.button_ok);
        // The file's sceneId holds several ids split by commas or underscores, and choosing Pet
        // must add 201 among them.
        TestSupport.waitFor(() -> Arrays.asList(Browse.item("e1scene.jpg").sceneId.split("[,_]")).contains("201"));
    }

    @Test
    public void placeIsPickedOnTheMapAndReturned() {
        Browse.service();
        LocationEdit place = Browse.open(LocationEdit.class, new Intent().putExtra("latitude", "35.0").putExtra("longitude", "139.0"));
        // Raw touch events go to the root view of the map fragment.
        ViewGroup map = (ViewGroup) place.getSupportFragmentManager().findFragmentById(R.id.map_view).getView();
        // a tap on the map, up and left of the centre, moves the pin there
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10), 20 ms apart, form a tap near the top-left corner of the
        // map.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.tap(map, "the map");
        View window = null;
        // Scans the map's children for the pin window, whose text contains string F61. The last
        // match wins, and window stays null when nothing matches.
        for (int i = 0; i < map.getChildCount(); i++) {
            if (((TextView) map.getChildAt(i)).getText().toString().contains(place.getString(R.string.F61))) {
                window = map.getChildAt(i);
            }
        }
        TestSupport.tap(window, "the pin's window");
        assertEquals("Set", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm_window_yes)).getText().toString());
        Browse.yes();
        Intent picked = result(place);
        // The pin lies up and left of 35.0, 139.0, so latitude must grow and longitude must
        // shrink.
        assertTrue(Double.parseDouble(picked.getStringExtra("latitude")) > 35.0);
        assertTrue(Double.parseDouble(picked.getStringExtra("longitude")) < 139.0);
    }
}
