/*
 * Runs the print flow against the Printer class from hoststubs, which prints pages as files in its
 * output folder. setUp logs in, prepares the device, loads 100 sheets and empties the temp print
 * folder. selectPrinter waits for the printer's address and name to be saved in Ui.prefs.
 * printPhoto sends a blue 300x200 bitmap through CommonUtils.goPrint to PrintViewActivity and
 * presses print. The settings screens save their choices to the same prefs when paused; the tests
 * read those choices back and count pages by files.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

import hoststubs.ps.Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.upload.PrintViewActivity;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * Set anew in setUp for each test; printPhoto takes the photo manager from it.
     */
    private MyPocketService service;

    @Before
    public void setUp() {
        service = TestSupport.loggedInUser();
        Ui.device();
        // 100 sheets cover every print here; the paper-out test lowers the count itself.
        Printer.loadPaper(100);
        // Emptying the temp print folder keeps files from an earlier test out of this one.
        for (File f : new File(MyPocketUtils.getTempPrintFolderPath()).listFiles()) {
            f.delete();
        }
    }

    /** PrintDeviceSettings finds the printer and selects it; its header's search button searches again. */
    private PrintDeviceSettings selectPrinter() {
        PrintDeviceSettings dev = Robolectric.buildActivity(PrintDeviceSettings.class).setup().get();
        // Opening the device screen starts the search; the saved address is the sign that the
        // printer was found and selected.
        TestSupport.waitFor(() -> Printer.ADDRESS.equals(Ui.prefs().getString("PRINT_ADDRESS", "")));
        Ui.searchAgain(dev);
        // After a second search, the selected printer's name is still saved.
        assertEquals(Printer.NAME, Ui.prefs().getString("PRINT_NAME", ""));
        return dev;
    }

    private PrintViewActivity printPhoto(Activity from) {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // goPrint must return true and start an activity; that started intent builds the print
        // view.
        assertTrue(CommonUtils.goPrint(from, service.getPhotoManager(), new Date(), new BitmapDrawable(from.getResources(), photo)));
        Intent intent = shadowOf(from).getNextStartedActivity();
        PrintViewActivity view = Robolectric.buildActivity(PrintViewActivity.class, intent).setup().get();
        // Pressing print starts the job; callers wait for the button to be enabled again before
        // counting pages.
        Ui.click(view, R.id.button_print);
        return view;
    }

    /** Opens the row's screen, taps the choice with this id (-1: none) and hands the screen's result back. */
    private static void choose(PreferenceActivity from, String key, Class<? extends Activity> screen, int id) {
        Ui.tapRow(from, key);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The chosen screen is built from the intent the row started, so it sees the same extras
        // as in the app.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
        if (id >= 0) {
            Ui.tap(c.get().findViewById(id));
        }
        // Pausing lets the screen finish its pause work before its result code is read.
        c.pause();
        // Only the result code is returned; the data is null.
        shadowOf(from).receiveResult(intent, shadowOf(c.get()).getResultCode(), null);
    }

    private static void back(Activity screen) {
        // Only the key-down event is sent, which is what the screens react to.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private static Bitmap lastPage() {
        File page = null;
        for (File f : Printer.outputFolder().listFiles()) {
            // The newest file by modification time is taken; on a tie, the file found first is
            // kept.
            if (page == null || f.lastModified() > page.lastModified()) {
                page = f;
            }
        }
        return BitmapFactory.decodeFile(page.getPath());
    }

    private static int printed() {
        String[] pages = Printer.outputFolder().list();
        // A missing output folder makes list() return null, which counts as no pages.
        return pages == null ? 0 : pages.length;
    }

    /** Select the printer, see its status and each ink once, set the print settings, print a photo with them. */
    @Test
    public void printAPhoto() {
        selectPrinter();
        // Selecting the printer saves media size 0.
        assertEquals(0, Ui.prefs().getInt("PRINT_MEDIA_SIZE", -1));

        ActivityController<PrinterSettings> status = Robolectric.buildActivity(PrinterSettings.class).setup();
        PrinterSettings ps = status.get();
        // The status row's title changes after the printer answers, so the test waits until it
        // equals the first PRINT_STATUS_TITLE.
        TestSupport.waitFor(() -> PsValue.PRINT_STATUS_TITLE[0].equals(String.valueOf(ps.findPreference("printer_status").getTitle())));
        // One view for each of the printer's four inks.
        assertEquals(4, ((LinearLayout) Ui.row(ps, "printer_ink").findViewById(R.id.liner_layout_colors)).getChildCount());
        status.pause();

        // L size cascades to the first photo type, layout and quality the printer takes for it.
        ActivityController<PrintMediaSizeSettings> size = Robolectric.buildActivity(PrintMediaSizeSettings.class).setup();
        Ui.tap(size.get().findViewById(15));
        size.pause();
        // The saved size equals the id of the view tapped, and the type, layout and quality below
        // were saved along with it.
        assertEquals(15, Ui.prefs().getInt("PRINT_MEDIA_SIZE", -1));
        assertEquals(11, Ui.prefs().getInt("PRINT_MEDIA_TYPE", -1));
        assertEquals(1, Ui.prefs().getInt("PRINT_LAYOUT", -1));
        assertEquals(4, Ui.prefs().getInt("PRINT_QUALITY", -1));

        ActivityController<PrintSettings> settings = Robolectric.buildActivity(PrintSettings.class).setup();
        Ui.tap(Ui.row(settings.get(), "print_copies").findViewById(R.id.button_increment));
        settings.pause();
        // One increment raises the copies to 2, which is why two pages are expected below.
        assertEquals(2, Ui.prefs().getInt("PRINT_COPIES", -1));

        ActivityController<PrintColorSettings> color = Robolectric.buildActivity(PrintColorSettings.class).setup();
        Ui.tap(color.get().findViewById(1));
        color.pause();
        // The saved colour mode equals the tapped view's id.
        assertEquals(1, Ui.prefs().getInt("PRINT_COLOR_MODE", -1));

        ActivityController<PrintAdvancedSettings> advanced = Robolectric.buildActivity(PrintAdvancedSettings.class).setup();
        assertEquals(advanced.get().getString(R.string.T930), ((TextView) advanced.get().getActionBar().getCustomView()
                .findViewById(R.id.textview_common_header_title)).getText().toString());
        Ui.tap(Ui.row(advanced.get(), "print_brightness").findViewById(R.id.button_increment));
        advanced.pause();
        // One increment raises the brightness to 1.
        assertEquals(1, Ui.prefs().getInt("PRINT_BRIGHTNESS", -1));

        int before = printed();
        PrintViewActivity view = printPhoto(ps);
        TestSupport.waitFor(() -> view.findViewById(R.id.button_print).isEnabled());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.layout_print_progress).getVisibility());
        // Two copies give two new page files.
        assertEquals(before + 2, printed());
        int pixel = lastPage().getPixel(10, 10);
        // The source is pure blue (red 0, blue 255), so red and blue within 8 of each other show
        // the page was not printed in that colour.
        assertEquals(Color.red(pixel), Color.blue(pixel), 8);
        // The menu's size entry shows the image's size.
        RoboMenu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        assertEquals("Image size", menu.findItem(R.id.print_preview_menu_picture_size).getTitle());
        shadowOf(view).clickMenuItem(R.id.print_preview_menu_picture_size);
        // The size dialog reports the bitmap made in printPhoto, 300 by 200.
        assertEquals("Size: W 300 x H 200", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        advanced = Robolectric.buildActivity(PrintAdvancedSettings.class).setup();
        Ui.tapRow(advanced.get(), "print_date");
        advanced.pause();
        // Tapping the date row turns date printing on.
        assertTrue(Ui.prefs().getBoolean("PRINT_DATE", false));

        // Colour picked from the preview's settings, then other screens looked at: the preview shows colour again.
        shadowOf(view).clickMenuItem(R.id.print_preview_menu_setting);
        Intent toSettings = shadowOf(view).getNextStartedActivity();
        PrintSettings fromView = Robolectric.buildActivity(PrintSettings.class, toSettings).setup().get();
        Ui.tapRow(fromView, "print_advanced_settings");
        Intent toAdvanced = shadowOf(fromView).getNextStartedActivity();
        advanced = Robolectric.buildActivity(PrintAdvancedSettings.class, toAdvanced).setup();
        // The colour screen's view 0 is tapped, while the source screen is left without a choice.
        // Each result goes back to the advanced screen.
        choose(advanced.get(), "print_color", PrintColorSettings.class, 0);
        choose(advanced.get(), "print_source", PrintSourceSettings.class, -1);
        back(advanced.get());
        // Back on the advanced screen, its result returns to the settings screen that started it,
        // and that screen's result then returns to the preview.
        shadowOf(fromView).receiveResult(toAdvanced, shadowOf(advanced.get()).getResultCode(), null);
        choose(fromView, "print_layout", PrintLayoutSettings.class, -1);
        back(fromView);
        shadowOf(view).receiveResult(toSettings, shadowOf(fromView).getResultCode(), null);
        Bitmap shown = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image_preview)).getDrawable()).getBitmap();
        pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The centre of the redrawn preview is strongly blue with little red, so the colour choice
        // reached it.
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 50);
    }

    /** Printing with no printer selected says so; the printer running out of paper is reported; after reloading, the job goes on. */
    @Test
    public void paperOutIsShownAndPrintingContinues() {
        // No printer has been selected in this test, so printing from a plain activity shows the
        // not-found error.
        PrintViewActivity none = printPhoto(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals("The printer was not found. Search for it and select it in the settings.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.textview_error_window_message)).getText().toString());
        TestSupport.click(ShadowDialog.getLatestDialog(), R.id.button_error_window_ok);
        none.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PrintDeviceSettings dev = selectPrinter();
        // With no paper, the job started below stops with the E203 message.
        Printer.loadPaper(0);
        int before = printed();
        PrintViewActivity view = printPhoto(dev);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(view.getString(R.string.E203), shadowOf(alert).getMessage().toString());
        // One sheet is loaded before the positive button, so the resumed job can print exactly one
        // page.
        Printer.loadPaper(1);
        Ui.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        TestSupport.waitFor(() -> view.findViewById(R.id.button_print).isEnabled());
        assertEquals(before + 1, printed());
        // A4 plain paper prints with borders (its only layout): white round the blue photo.
        Bitmap page = lastPage();
        // The corner is the white border and the centre is the blue photo.
        assertTrue(Color.red(page.getPixel(0, 0)) > 240);
        assertTrue(Color.red(page.getPixel(page.getWidth() / 2, page.getHeight() / 2)) < 20);
    }

    /** After a print with the date, the preview made again (as when the tablet turns) still shows the one photo. */
    @Test
    public void datePrintLeavesOnlyThePhotoInThePreview() {
        PrintDeviceSettings dev = selectPrinter();
        ActivityController<PrintAdvancedSettings> advanced = Robolectric.buildActivity(PrintAdvancedSettings.class).setup();
        Ui.tapRow(advanced.get(), "print_date");
        advanced.pause();
        PrintViewActivity view = printPhoto(dev);
        TestSupport.waitFor(() -> view.findViewById(R.id.button_print).isEnabled());
        // A second print view built from the same intent stands for the screen being recreated, as
        // when the tablet turns.
        ActivityController<PrintViewActivity> turned = Robolectric.buildActivity(PrintViewActivity.class, view.getIntent()).setup();
        // The sub-preview row holds one image, the photo.
        assertEquals(1, ((LinearLayout) turned.get().findViewById(R.id.layout_sub_preview_images)).getChildCount());
    }
}
