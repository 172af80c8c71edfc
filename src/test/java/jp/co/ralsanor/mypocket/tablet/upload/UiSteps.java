/*
 * Helpers that the upload tests share. screen reads the class an intent targets. type and text
 * write and read a view's text. jpeg writes a small JPEG file. uploadPhoto uses jpeg to make a
 * photo under external storage, sends it through UploadInfo with without_confirm set, and polls
 * StubServer until the user's file appears.
 */
package jp.co.ralsanor.mypocket.tablet.upload;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.ralsanor.mypocket.TestSupport;
import stubserver.Store;
import stubserver.StubServer;

/** Steps the upload and share tests share: start screens, type, read texts, upload photos. */
public final class UiSteps {
    private UiSteps() {}

    /**
     * Expects an intent that names its target class, as the intents these tests capture do.
     */
    public static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Lets whatever the new text sets off settle before the caller's next step.
        TestSupport.idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Uploads a new photo as UploadInfo does without confirmation; returns it as the server stored it. */
    public static Store.Item uploadPhoto(String name) {
        // Storage must read as mounted before the photo is written under the external storage
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File f = jpeg(new File(Environment.getExternalStorageDirectory(), "photos"), name);
        // The extras describe a local file pick. without_confirm true makes UploadInfo queue the
        // upload without showing its confirmation screen.
        TestSupport.start(UploadInfo.class, new Intent(RuntimeEnvironment.getApplication(), UploadInfo.class)
                .putExtra("without_confirm", true).putExtra("filepath", f.getAbsolutePath()).putExtra("filename", name)
                .putExtra("filescheme", "file").putExtra("filetype", 1).putExtra("fileid", "").putExtra("filekind", 0));
        // The upload runs in the background, so this polls until StubServer lists the name for
        // TestSupport.USER. The file is then read again because the lambda can't hand its value
        // out.
        TestSupport.waitFor(() -> StubServer.file(TestSupport.USER, name) != null);
        return StubServer.file(TestSupport.USER, name);
    }

    /** Writes a small JPEG photo. */
    public static File jpeg(File dir, String name) {
        dir.mkdirs();
        File f = new File(dir, name);
        // A 64 by 48 bitmap filled with one colour is enough for a valid JPEG of a few hundred
        // bytes.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // Wraps the IOException in an unchecked one, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        return f;
    }
}
