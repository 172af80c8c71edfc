/*
 * Draws a 1600×1200 JPEG that is black except for one skin-coloured 400×400 square, and uploads it
 * through the logged-in service's FileManager. It then fetches the preview bitmap and the face
 * estimate for the same file id. The estimate's corners are compared in preview pixels, so the
 * square's drawn corners are scaled by the preview width over 1600.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Date;

import javax.imageio.ImageIO;

import jp.co.ralsanor.mypocket.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Face search: the faces found lie where the preview shows them, as PhotoPreview draws their boxes on it. */
@RunWith(RobolectricTestRunner.class)
public class FaceEstimateTest {

    @Test
    public void facesOfALargePhotoLieOnItsPreview() throws Exception {
        MyPocketService service = TestSupport.loggedInService();
        // TYPE_INT_RGB starts all black, so the filled square is the only coloured region in the
        // picture.
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(224, 172, 140));   // a face in the right half
        g.fillRect(1000, 400, 400, 400);
        g.dispose();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b11face.jpg");
        ImageIO.write(image, "jpg", file);
        FileInfo up = service.getFileManager().addFile("", file.getPath(), file.getName(), new Date(), "", "", "", null, "");
        assertEquals(1, up.getStatus());

        Bitmap shown = service.getFileManager().getPreviewPhoto(up.getFileId(), "0", null).getBitmap();
        FaceList faces = service.getFacialRecognitionManager().getEstimateFace(up.getFileId(), true);
        assertEquals(1, faces.getStatus());
        FaceList.Face face = faces.getFaceList().get(0);
        // Maps photo pixels to preview pixels. For an 800-px-wide preview the scale is 0.5, so the
        // left edge is expected near 500 and the bottom edge near 400, each within 4 px.
        float scale = shown.getWidth() / 1600f;
        // The message carries the measured coordinate and the preview size, so a failure shows
        // what was found against what.
        assertTrue(face.getLeftTopX() + " on " + shown.getWidth(), Math.abs(face.getLeftTopX() - 1000 * scale) < 4);
        assertTrue(face.getRightBottomY() + " on " + shown.getHeight(), Math.abs(face.getRightBottomY() - 800 * scale) < 4);
    }
}
