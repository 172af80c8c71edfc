/*
 * Sends share intents to Main the way another app would and checks where each one lands. A single
 * stream goes to UploadInfo and several streams go to UploadInfoMultiple. A text goes to MemoEdit,
 * and a bare SEND finishes Main with an error toast. The send helper addresses Main by class name.
 * The file helper writes small files in the app's files directory, each holding its own name as
 * content.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.edit.MemoEdit;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfo;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoMultiple;

/** What other apps share into the app (SEND, SEND_MULTIPLE to Main). */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    @Test
    public void sharedItemsReachTheirScreens() throws Exception {
        TestSupport.service();
        Flow.logIn();
        File a = file("a.jpg");
        File b = file("b.txt");

        // For a file URI, the path, the name and the file's own modification time are passed on;
        // the test expects filetype 1 for the .jpg.
        TestSupport.open(send(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(a)));
        Intent upload = TestSupport.next(UploadInfo.class);
        assertEquals(a.getAbsolutePath(), upload.getStringExtra("filepath"));
        assertEquals("a.jpg", upload.getStringExtra("filename"));
        assertEquals(a.lastModified(), upload.getLongExtra("datetime", 0));
        assertEquals(1, upload.getIntExtra("filetype", 0));

        // a GIF from the gallery (the media store keeps its date in seconds); an item of no file is left out
        File c = file("c.gif");
        // The MediaStore insert yields a content URI whose DATA column points at the GIF, so the
        // app has to get the path through the content resolver.
        ContentValues gif = new ContentValues();
        gif.put(MediaStore.Images.Media.DATA, c.getAbsolutePath());
        gif.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        Uri gallery = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gif);
        TestSupport.open(send(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), gallery, Uri.parse("content://other/1"), Uri.fromFile(b)))));
        Intent multiple = TestSupport.next(UploadInfoMultiple.class);
        assertArrayEquals(new String[] {"a.jpg", "c.gif", "b.txt"}, multiple.getStringArrayExtra("filename"));
        // The expected types are 1 for the JPEG and 3 for both the GIF and the text file.
        assertArrayEquals(new int[] {1, 3, 3}, multiple.getIntArrayExtra("filetype"));
        // Dividing by 1000 and multiplying back drops the milliseconds, e.g. 12345 becomes 12000,
        // matching a date kept in whole seconds and turned back into milliseconds.
        assertEquals(c.lastModified() / 1000 * 1000, multiple.getLongArrayExtra("datetime")[1]);

        TestSupport.open(send(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://example.org/page")
                .putExtra(Intent.EXTRA_SUBJECT, "A page"));
        // A text share with a subject reaches MemoEdit unchanged, under MemoEdit's own extra
        // names.
        Intent memo = TestSupport.next(MemoEdit.class);
        assertEquals("https://example.org/page", memo.getStringExtra("extra_text"));
        assertEquals("A page", memo.getStringExtra("extra_subject"));

        // a SEND with neither a stream nor a text can't be uploaded
        Main main = TestSupport.open(send(Intent.ACTION_SEND));
        // Both the finish and the toast are polled, since Main may report them after open returns.
        TestSupport.waitFor(() -> main.isFinishing());
        TestSupport.waitFor(() -> main.getString(R.string.E1002).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Naming Main by class sends each intent to Main without intent-filter resolution.
     */
    private static Intent send(String action) {
        return new Intent(action).setClassName(RuntimeEnvironment.getApplication(), Main.class.getName());
    }

    private static File file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing the name as content gives each file a non-zero length.
            out.write(name.getBytes("UTF-8"));
        }
        return file;
    }
}
