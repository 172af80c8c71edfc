/*
 * Drives the scan flow end to end under Robolectric, against a stub scanner and a stub server. A
 * solid green PNG is placed on the scanner glass. The device settings screen finds the scanner and
 * stores its address and name in preferences. UploadTop then opens ScanView, which scans an A4
 * page whose preview bitmap is measured. Settings screens are opened and paused between scans, and
 * each later scanA4 call checks that the next scan follows the saved choices: preview width for
 * resolution, centre pixel colour for gamma and image type. The second test tears down the search
 * screen and reads the static callback left in Scan.
 */
package jp.co.ralsanor.mypocket.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import hoststubs.ps.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.settings.Scan2SidedSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanAdvancedSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanBrightnessSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanDeviceSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanGammaSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanImageTypeSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanResolutionSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanSettings;
import jp.co.ralsanor.mypocket.tablet.settings.ScanSourceSettings;
import jp.co.ralsanor.mypocket.tablet.settings.Ui;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfo;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoConfirm;
import jp.co.ralsanor.mypocket.tablet.upload.UploadTop;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScanViewTest {

    /**
     * Depth-first search of the view tree for the first Button whose label starts with text, or
     * null when none does. The prefix match lets a label that begins with the text but carries
     * more still be found.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().startsWith(text)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** Opens the scan screen from UploadTop and scans an A4 page from the glass. */
    private static ScanView scanA4(UploadTop top) {
        Ui.click(top, R.id.linearlayout_scan);
        // The scan screen is built from the intent UploadTop just started, so it receives whatever
        // extras UploadTop put on it.
        final ScanView scan = Robolectric.buildActivity(ScanView.class, shadowOf(top).getNextStartedActivity()).setup().get();
        Ui.click(scan, R.id.button_scan);
        // The scan button opens a paper size dialog, and the A4 entry is found in that dialog's
        // decor view by its label.
        Dialog sizes = ShadowDialog.getLatestDialog();
        Ui.tap(button(sizes.getWindow().getDecorView(), "A4"));
        // Waits until the page counter reads one of one and the progress layout is hidden again,
        // so the page is scanned and shown before the caller reads the preview.
        TestSupport.waitFor(() -> "1 / 1".equals(((TextView) scan.findViewById(R.id.textview_scan_page)).getText().toString())
                && scan.findViewById(R.id.layout_scan_progress).getVisibility() == View.INVISIBLE);
        return scan;
    }

    /**
     * Assumes the preview ImageView already holds a BitmapDrawable, which scanA4's wait provides.
     */
    private static Bitmap preview(ScanView scan) {
        return ((BitmapDrawable) ((ImageView) scan.findViewById(R.id.imageview_scan_preview)).getDrawable()).getBitmap();
    }

    /**
     * Takes the pixel at the integer centre, for example (50, 70) of a 100 x 140 bitmap, away from
     * any edge effects.
     */
    private static int middle(Bitmap shown) {
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Opens a settings screen, taps the view with the given id when it is not negative, and pauses
     * the screen. The resolution and brightness steps read their preference only after pause, and
     * pick follows the same order. A negative id just opens and pauses the screen.
     */
    private static <T extends Activity> void pick(Class<T> screen, int id) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        if (id >= 0) {
            Ui.tap(c.get().findViewById(id));
        }
        c.pause();
    }

    /** The scanner is found (twice, keeping its defaults) and set up, a page on the glass is scanned, previewed and uploaded. */
    @Test
    public void scanPreviewUpload() throws IOException {
        TestSupport.loggedInUser();
        Ui.device();
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "document.png");
        // The page is filled with the single colour rgb(0, 100, 0), so one centre pixel is enough
        // to check how each setting changed the scan.
        Bitmap page = Bitmap.createBitmap(100, 140, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.rgb(0, 100, 0));
        try (FileOutputStream os = new FileOutputStream(document)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        Scanner.placeOnGlass(document.getPath());

        ScanDeviceSettings device = Robolectric.buildActivity(ScanDeviceSettings.class).setup().get();
        // The device screen starts searching on its own, so the test waits for the stored address
        // before asking it to search again.
        TestSupport.waitFor(() -> Scanner.ADDRESS.equals(Ui.prefs().getString("SCAN_ADDRESS", "")));
        Ui.searchAgain(device);
        assertEquals(Scanner.NAME, Ui.prefs().getString("SCAN_NAME", ""));
        UploadTop top = Robolectric.buildActivity(UploadTop.class).setup().get();
        // Found a second time, the scanner scans at its default resolution (the first it offers, 75 dpi).
        assertEquals(Math.round(210 * 75 / 25.4f), preview(scanA4(top)).getWidth());

        ActivityController<ScanResolutionSettings> resolution = Robolectric.buildActivity(ScanResolutionSettings.class).setup();
        // The resolution choices are tapped by view id, here 150, and after the pause the stored
        // resolution is 150.
        Ui.tap(resolution.get().findViewById(150));
        resolution.pause();
        assertEquals(150, Ui.prefs().getInt("SCAN_RESOLUTION", 0));
        ActivityController<ScanBrightnessSettings> brightness = Robolectric.buildActivity(ScanBrightnessSettings.class).setup();
        // Only the brightness toggle is switched on, and the stored brightness is 128.
        Ui.click(brightness.get(), R.id.toggleButtoUseBrightness);
        brightness.pause();
        assertEquals(128, Ui.prefs().getInt("SCAN_BRIGHTNESS", 0));
        ScanSettings settings = Robolectric.buildActivity(ScanSettings.class).setup().get();
        assertEquals("150dpi", settings.findPreference("scan_resolution").getSummary());
        assertEquals("Advanced settings", String.valueOf(settings.findPreference("scan_advanced_settings").getTitle()));

        ScanView scan = scanA4(top);
        Bitmap shown = preview(scan);
        // A4 is 210 mm wide, so at 150 dpi the width is 210 * 150 / 25.4 = 1240.2, rounded to 1240
        // pixels, twice the 620 of the 75 dpi scan.
        assertEquals(Math.round(210 * 150 / 25.4f), shown.getWidth());
        int pixel = middle(shown);
        // Green is accepted anywhere from 91 to 109 rather than exactly 100, and red must stay
        // under 20.
        assertTrue(Color.green(pixel) > 90 && Color.green(pixel) < 110 && Color.red(pixel) < 20);

        Ui.click(scan, R.id.button_upload);
        // The upload button starts UploadInfo with the file's name and a path that must exist as a
        // file.
        Intent upload = shadowOf(scan).getNextStartedActivity();
        assertEquals(UploadInfo.class.getName(), upload.getComponent().getClassName());
        final String name = upload.getStringExtra("filename");
        assertTrue(new File(upload.getStringExtra("filepath")).isFile());
        UploadInfo info = Robolectric.buildActivity(UploadInfo.class, upload).setup().get();
        // UploadInfo in turn starts the confirmation screen. Its upload button, followed by yes on
        // the confirm dialog, sends the file to the stub server under the test user.
        UploadInfoConfirm confirm = Robolectric.buildActivity(UploadInfoConfirm.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        Ui.click(confirm, R.id.uploadinfo_button_upload);
        TestSupport.confirm(true);
        TestSupport.waitFor(() -> StubServer.file(TestSupport.USER, name) != null);
        assertNotNull(StubServer.file(TestSupport.USER, name));

        // Gamma 1.8 lightens the mid-tones (100 -> 152); black and white makes this green black.
        pick(ScanGammaSettings.class, 1);
        // The delta of 8 accepts a green value from 144 to 160.
        assertEquals(152, Color.green(middle(preview(scanA4(top)))), 8);
        pick(ScanImageTypeSettings.class, 3);
        pixel = middle(preview(scanA4(top)));
        // In black and white, both green and red must fall under 10.
        assertTrue(Color.green(pixel) < 10 && Color.red(pixel) < 10);

        // Feeder, both sides; looking at the source again keeps both sides.
        pick(ScanSourceSettings.class, 1);
        pick(Scan2SidedSettings.class, 0);
        // An id of -1 opens the source screen and pauses it without tapping anything. The
        // assertions that follow check that this keeps the two-sided choice.
        pick(ScanSourceSettings.class, -1);
        ScanAdvancedSettings advanced = Robolectric.buildActivity(ScanAdvancedSettings.class).setup().get();
        assertEquals(PsValue.SCAN_2_SIDE[0], advanced.findPreference("scan_2_sided").getSummary());
        assertEquals("1.8", advanced.findPreference("scan_gamma").getSummary());
    }

    /** The user leaves the scanner search screen while it searches: the driver no longer holds the screen's callback. */
    @Test
    public void leavingTheSearchReleasesTheScreen() throws ReflectiveOperationException {
        TestSupport.loggedInUser();
        // The whole lifecycle runs in one chain, from setup through destroy, while the search may
        // still be running.
        Robolectric.buildActivity(ScanDeviceSettings.class).setup().pause().stop().destroy();
        Field callback = Scan.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // get(null) can read mCallback only because the field is static, so this checks the
        // class-wide value left after the screen is destroyed.
        assertNull(callback.get(null));
    }
}
