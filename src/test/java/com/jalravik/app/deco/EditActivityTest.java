/*
 * Drives the photo decoration editor under Robolectric the way the photo preview launches it:
 * start() sends the input and output paths as URIs, then the tests tap through dialogs and panels,
 * drag on the picture and check the result code, the saved file's pixels and the parcelled action
 * log. Background tasks run inline and the main looper is drained after every step, so each helper
 * returns with the screen settled. editor() gives the picture view a bitmap-backed surface, and
 * the later touch and pixel checks depend on it. The last test but one exercises LayoutEditor on
 * its own.
 */
package com.jalravik.app.deco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.robolectric.RuntimeEnvironment;

import com.jalravik.app.deco.actionlog.DecoLogData;

import jp.co.ralsanor.mypocket.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The photo decoration editor, started as PhotoPreview starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Every test shares this one application context; the cache directory under it holds the
     * generated inputs and the outputs.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * start() sets controller and activity; recreatedEditorStartsAgain replaces activity after
     * controller.recreate().
     */
    private ActivityController<EditActivity> controller;
    private EditActivity activity;
    /**
     * editor() sets this the first time it installs a surface, so surface.bitmap can be read only
     * after editor() has run.
     */
    private Surface surface;

    /**
     * Runs before each test, so every test gets inline AsyncTask execution, plenty of free memory
     * and plenty of free cache space.
     */
    @Before
    public void setUp() {
        // The editor's tasks run in order on the calling thread; the device has memory and storage to spare.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // 1 << 30 bytes is 1 GiB of available memory.
        mi.availMem = 1L << 30;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // Registers 100000 blocks as total, free and available for the cache directory.
        ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
    }

    @Test
    public void decoratesAndSavesJpegAndPng() throws Exception {
        // The JPEG gets orientation 1 and so carries an EXIF block; the PNG gets none.
        File jpeg = image("in.jpg", 240, 180, Bitmap.CompressFormat.JPEG, 1);
        File png = image("in.png", 200, 160, Bitmap.CompressFormat.PNG, 0);
        Bitmap first = null;
        // Three passes: JPEG keeping EXIF, JPEG without EXIF, PNG without EXIF. The two JPEG
        // passes must produce the same pixels (see the sameAs check below).
        for (Object[] run : new Object[][] {{jpeg, true}, {jpeg, false}, {png, false}}) {
            File in = (File) run[0];
            boolean keepExif = (Boolean) run[1];
            // A fresh nanoTime directory per pass keeps one pass's output from being read by the
            // next.
            File out = new File(context.getCacheDir(), "edit/" + System.nanoTime() + "/out.jpg");
            start(in, out);
            clickDialog(DialogInterface.BUTTON_POSITIVE);              // trim first: yes
            click(R.id.title_bar_trim_decide);                        // the centred square
            click(R.id.select_effect);
            // Item 5 is sepia; item 13 is then chosen on top of it, and the log check below
            // expects "Sepia" to survive.
            menuItem(R.id.EditMenuEffect, R.id.layout_effect, 5).performClick();   // Sepia
            menuItem(R.id.EditMenuEffect, R.id.layout_effect, 13).performClick();  // Pretty: face retouch, Sepia kept
            ImageView face = find(activity.findViewById(R.id.EditMenuFace), ImageView.class);   // the shown (first) item lit
            assertEquals(R.drawable.face_sharpness_on, shadowOf(face.getDrawable()).getCreatedFromResId());
            activity.onBackPressed();
            click(R.id.select_frame);                                 // first frame, one of the next category, the first again
            ViewGroup categories = activity.findViewById(R.id.layout_frame_category);
            // Categories 0, 1, 0, each followed by its item at 2 * c; so frame 0 is chosen last,
            // after item 2 of category 1.
            for (int c : new int[] {0, 1, 0}) {
                TestSupport.tap(categories.getChildAt(c).findViewById(c), "frame category " + c);
                TestSupport.tap(menuItem(R.id.PaintMenuFrame, R.id.layout_frame, 2 * c), "frame " + c);
            }
            activity.onBackPressed();
            click(R.id.select_stamp);
            touch(0.5f, 0.35f, 0.5f, 0.35f);
            activity.onBackPressed();
            click(R.id.select_paint);                                 // text in the font shown chosen (tapped in the 2nd run)
            // The font is tapped only in passes 2 and 3, so passes 1 and 2 compare equal only if
            // the tapped font is the one already shown.
            if (!keepExif) TestSupport.tap(((ViewGroup) activity.findViewById(R.id.layout_keyboard_font)).getChildAt(0), "font 1");
            touch(0.4f, 0.6f, 0.4f, 0.6f);
            // The text tool's tap opens an input dialog; its EditText gets the text and OK applies
            // it.
            AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
            find(input.getWindow().getDecorView(), EditText.class).setText("Hello");
            input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            find(activity.findViewById(R.id.PaintMenuText), R.id.keyboard_change_pen).performClick();  // pen
            touch(0.5f, 0.5f, 0.9f, 0.5f);
            activity.onBackPressed();
            click(R.id.image_lotate);
            click(R.id.title_bar_save);
            Dialog upload = ShadowDialog.getLatestDialog();
            RadioButton with = upload.findViewById(R.id.UploadWithExif);
            // The with-EXIF choice must be enabled for the JPEG input and disabled for the PNG.
            assertEquals(in == jpeg, with.isEnabled());
            if (!keepExif) upload.findViewById(R.id.UploadWithoutExif).performClick();
            upload.findViewById(R.id.UploadBtnYes).performClick();
            idle();

            // A finished save is expected to report result code 0.
            assertEquals(0, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals(out.getPath(), result.getData().getPath());
            byte[] saved = Files.readAllBytes(out.toPath());
            // The raw bytes are searched as ISO-8859-1 so every byte maps to one char; "Exif\0\0"
            // appears only when EXIF was kept.
            assertEquals(keepExif, new String(saved, "ISO-8859-1").contains("Exif\0\0"));
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(saved, 0, saved.length, o);
            // The trimmed square must be wider than 64 and narrower than the input's shorter side
            // (180 for the JPEG, 160 for the PNG).
            assertTrue(o.outWidth > 64 && o.outWidth == o.outHeight && o.outWidth < (in == jpeg ? 180 : 160));
            // Sepia everywhere, turned a quarter clockwise: the input's brightest corner (bottom
            // right) is now bottom left, its darkest (top left) top right.
            Bitmap b = BitmapFactory.decodeByteArray(saved, 0, saved.length);
            // In the first pass, first is still null, so nothing is compared.
            if (in == jpeg && first != null) assertTrue(first.sameAs(b));   // the same picture, EXIF aside
            first = b;
            // d is a fifth of the edge, so the corner samples lie inside the frame. For example, a
            // 150-pixel output gives w = 149 and d = 29.
            int w = b.getWidth() - 1, h = b.getHeight() - 1, d = w / 5;
            int tl = b.getPixel(d, d), tr = b.getPixel(w - d, d), bl = b.getPixel(d, h - d), br = b.getPixel(w - d, h - d);
            for (int c : new int[] {tl, tr, bl, br}) {
                // The hex colour is the failure message. Sepia here means red above green by more
                // than 8, and green above blue by more than 16.
                assertTrue(Integer.toHexString(c), red(c) > green(c) + 8 && green(c) > blue(c) + 16);
            }
            // The first clause fails for an unturned picture, whose top-left is the darkest
            // corner. The second fails for a counter-clockwise turn, which moves the brightest
            // corner to the top right.
            assertTrue(red(tl) > red(br) + 30 && red(bl) > red(tr) + 30);
            // The white text and pen stroke are drawn over it (sepia has no such blue).
            boolean white = false;
            // Scans every pixel: at least one must have blue above 220.
            for (int y = 0; y <= h; y++) for (int x = 0; x <= w; x++) white |= blue(b.getPixel(x, y)) > 220;
            assertTrue(white);
            // Column 1 at half height lies inside the frame; a violet frame gives blue exceeding
            // red by more than 32.
            int frame = b.getPixel(1, h / 2);                         // the frame (violet) all round
            assertTrue(Integer.toHexString(frame), blue(frame) > red(frame) + 32);

            // Writing the result intent to a Parcel and reading it back checks that the
            // DecoLogData extra survives being passed to the caller.
            Parcel parcel = Parcel.obtain();                              // as the caller receives it
            result.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            DecoLogData log = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("deco_log");
            assertEquals("Sepia", log.getDecoEffect());
            assertEquals("kirakira_001", log.getDecoStamp());
            // The pen entry is six upper-case hex digits, an underscore and a number; the text
            // entry is the same but must end in _1.
            assertTrue(log.getDecoPen(), log.getDecoPen().matches("[0-9A-F]{6}_\\d+"));
            assertTrue(log.getDecoKey(), log.getDecoKey().matches("[0-9A-F]{6}_1"));
            assertEquals("deco_rotate", log.getDecoRotate());
            assertEquals("deco_trim", log.getDecoTrim());
            assertEquals("frame_mode_0001", log.getDecoFrame());
        }
    }

    /**
     * Decoding must apply the EXIF turn before display, and every panel must open without resizing
     * the picture area.
     */
    @Test
    public void turnedCameraJpegShowsWholeAndUprightUnderEveryPanel() throws Exception {
        // stored 240x180 with EXIF orientation 6: shown 180x240, the stored picture turned a quarter clockwise
        start(image("turned.jpg", 240, 180, Bitmap.CompressFormat.JPEG, 6), new File(context.getCacheDir(), "o/out.jpg"));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);              // no trimming
        // editor() must run before surface.bitmap is read below, since it installs the surface.
        Rect r = editor().getRect();
        assertTrue(r.toString(), r.height() > r.width());
        // the stored red grows to the right: shown, from none at the top to full at the very bottom;
        // the stored green grows downwards: shown, from the right to the left
        int top = surface.bitmap.getPixel(r.centerX(), r.top + 1), bottom = surface.bitmap.getPixel(r.centerX(), r.bottom - 2);
        int left = surface.bitmap.getPixel(r.left + 1, r.centerY()), right = surface.bitmap.getPixel(r.right - 2, r.centerY());
        // In the stored image, red grows from 0 to about 255 left to right. After a quarter
        // clockwise turn, the top of the display must show almost none and the bottom almost full.
        assertTrue(Integer.toHexString(top) + " " + Integer.toHexString(bottom), red(top) < 30 && red(bottom) > 225);
        assertTrue(green(left) > green(right) + 150);

        // each panel opens over the picture, whose area keeps the size the editor measured
        View image = activity.findViewById(R.id.EditImageLayout);
        // The height is read once, before any panel opens, and each panel must leave it unchanged.
        int height = image.getHeight();
        int[][] panels = {{R.id.select_effect, R.id.EditMenuEffect}, {R.id.select_frame, R.id.PaintMenuFrame},
                {R.id.select_stamp, R.id.PaintMenuStamp}, {R.id.select_paint, R.id.PaintMenuText}, {R.id.keyboard_change_pen, R.id.PaintMenuPen}};
        for (int[] panel : panels) {
            click(panel[0]);
            assertTrue(activity.getResources().getResourceEntryName(panel[1]), activity.findViewById(panel[1]).isShown());
            assertEquals(height, image.getHeight());
            // The text panel stays open because the next entry's button, the pen switch, sits on
            // it.
            if (panel[1] != R.id.PaintMenuText) activity.onBackPressed();   // the pen switch is on the text panel
            idle();
        }
    }

    @Test
    public void missingInputEndsWithInputNone() {
        start(new File(context.getCacheDir(), "none.jpg"), new File(context.getCacheDir(), "o/out.jpg"));
        // The input file was never written, so the editor must stop with ERROR_INPUT_NONE.
        assertEquals(ResultCode.ERROR_INPUT_NONE, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooSmallImageEndsWithInputSize() throws Exception {
        // A 32x32 picture is expected to be rejected with ERROR_INPUT_SIZE.
        start(image("small.jpg", 32, 32, Bitmap.CompressFormat.JPEG, 0), new File(context.getCacheDir(), "o/out.jpg"));
        assertEquals(ResultCode.ERROR_INPUT_SIZE, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutEditsCancels() throws Exception {
        File out = new File(context.getCacheDir(), "o/out.jpg");
        start(image("in.jpg", 240, 180, Bitmap.CompressFormat.JPEG, 0), out);
        // Declining the trim leaves nothing edited, so back must cancel without writing the
        // output.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);              // no trimming
        activity.onBackPressed();
        idle();
        assertEquals(ResultCode.CANCEL, shadowOf(activity).getResultCode());
        assertFalse(out.exists());
    }

    @Test
    public void layoutEditorHandleResizesInShapeAndKeepsTheBase() {
        // A LayoutEditor is built directly, with no activity. layOut() measures and places it at
        // 1000x1000 so its children get real bounds before and after each change.
        LayoutEditor editor = new LayoutEditor(context);
        LayoutEditor.LayoutInfo[] seen = new LayoutEditor.LayoutInfo[2];
        editor.setListener(new LayoutEditor.OnLayoutChangedListener() {
            public void onInvertHorizontal() { }
            public void onLayoutChanged(LayoutEditor.LayoutInfo base, LayoutEditor.LayoutInfo cur, Rect region, Rect handle, Rect invert) {
                seen[0] = base;
                seen[1] = cur;
            }
        });
        editor.startEdit();
        layOut(editor);
        // The region is (100, 100)-(300, 200) at scale 1.0.
        editor.setBase(100, 100, 300, 200, 1.0f, 0.0f);            // a 200x100 region
        layOut(editor);
        // the handle, from the corner (300, 200) half as far again from the centre (200, 150)
        long t = SystemClock.uptimeMillis();
        // Child 1 is the handle; dragging it by (50, 25) from the corner moves the corner's offset
        // from the centre from (100, 50) to (150, 75), a scale of 1.5.
        editor.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        editor.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 350, 225, 0));
        layOut(editor);
        Rect region = new Rect();
        editor.getChildAt(0).getHitRect(region);
        // Child 0 is the region. Scaling 1.5 about (200, 150) gives (50, 75)-(350, 225).
        assertEquals(new Rect(50, 75, 350, 225), region);          // 300x150 about the same centre
        assertEquals(50, seen[1].x);
        assertEquals(75, seen[1].y);
        assertEquals(1.5f, seen[1].scale, 0.01f);
        // The base passed to the listener must still be the one set, not the dragged layout.
        assertEquals(100, seen[0].x);                               // the base as set
        assertEquals(100, seen[0].y);
        assertEquals(1.0f, seen[0].scale, 0.0f);
    }

    // ---- helpers ----

    private static void layOut(View v) {
        // Exact 1000x1000 specs, so the view's size does not depend on its content.
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 1000);
    }

    /**
     * The paths go in as URIs made from plain file paths. Window focus is given only if the editor
     * did not already finish while starting, as the bad-input tests expect.
     */
    private void start(File in, File out) {
        Intent intent = new Intent();
        intent.setClassName("jp.co.ralsanor.mypocket.tablet", "com.jalravik.app.deco.EditActivity");
        intent.putExtra("InputImagePath", Uri.parse(in.getPath()));
        intent.putExtra("OutputImagePath", Uri.parse(out.getPath()));
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        activity = controller.get();
        idle();
        if (!activity.isFinishing()) {
            controller.windowFocusChanged(true);
            idle();
        }
    }

    private void idle() {
        // Runs every task queued on the main looper, including work posted by the inline
        // AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        TestSupport.click(activity, id);
    }

    private void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private View menuItem(int menu, int list, int index) {
        // Returns the index-th child of the list container inside the given panel.
        return ((ViewGroup) activity.findViewById(menu).findViewById(list)).getChildAt(index);
    }

    /** A finger down at one point of the picture, moved to a second and lifted (fractions of the picture). */
    private void touch(float x1, float y1, float x2, float y2) throws Exception {
        // The coordinates are fractions of the picture rect, not of the view. For example, with
        // r.left = 100 and width 400, x1 = 0.5 gives 300.
        EditArtView.Editor editor = editor();
        Rect r = editor.getRect();
        long t = SystemClock.uptimeMillis();
        float ax = r.left + r.width() * x1, ay = r.top + r.height() * y1;
        float bx = r.left + r.width() * x2, by = r.top + r.height() * y2;
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ax, ay, 0));
        // A single move to the midpoint between the two points.
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (ax + bx) / 2, (ay + by) / 2, 0));
        editor.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bx, by, 0));
        idle();
    }

    /**
     * The picture view; Robolectric gives a SurfaceView no surface, so it gets one here as the
     * device would give it (a canvas over a bitmap of the view's size).
     */
    private EditArtView.Editor editor() throws Exception {
        // The first EditArtView below the picture layout in depth-first order.
        EditArtView art = find(activity.findViewById(R.id.EditImageLayout), EditArtView.class);
        EditArtView.Editor editor = art.mEditor;
        Field f = EditArtView.Editor.class.getDeclaredField("mHolder");
        f.setAccessible(true);
        // The surface is installed only once; later calls find the Surface already set and return
        // the same editor.
        if (!(f.get(editor) instanceof Surface)) {
            surface = new Surface(art.getWidth(), art.getHeight());
            f.set(editor, surface);
            // surfaceChanged is called with the view's own size so the editor can lay out the
            // picture against it.
            editor.surfaceChanged(surface, 0, art.getWidth(), art.getHeight());
        }
        return editor;
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(View v, Class<T> type) {
        // Depth-first, parent before children: returns the first match, or null if no view of that
        // type is found.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static View find(View root, int id) {
        // Delegates to View.findViewById, which checks root itself and then its descendants.
        return root.findViewById(id);
    }

    /**
     * Extract the red, green and blue channels of an ARGB colour int.
     */
    private static int red(int c) { return (c >> 16) & 255; }
    private static int green(int c) { return (c >> 8) & 255; }
    private static int blue(int c) { return c & 255; }

    /** A picture with a colour gradient; a JPEG can carry an EXIF block with an orientation (0: none). */
    private File image(String name, int w, int h, Bitmap.CompressFormat format, int orientation) throws Exception {
        int[] px = new int[w * h];
        // Red is column * 255 / w and green is row * 255 / h; blue is fixed at 0x60. For example,
        // column 120 of a 240-wide image has red 127, so the top left is darkest and the bottom
        // right brightest.
        for (int i = 0; i < px.length; i++) px[i] = 0xFF000000 | ((i % w) * 255 / w) << 16 | ((i / w) * 255 / h) << 8 | 0x60;
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.setPixels(px, 0, w, 0, 0, w, h);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.compress(format, 95, bytes);
        byte[] data = bytes.toByteArray();
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The first two bytes of the compressed data are written on their own, so the EXIF
            // block can go straight after them. Without an orientation, the file is the data
            // unchanged.
            out.write(data, 0, 2);
            if (orientation > 0) {
                byte[] tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) orientation, 0, 0, 0, 0, 0, 0};
                // The length field counts its own 2 bytes, the 6 of "Exif\0\0" and the 26-byte
                // TIFF block: 34.
                int len = 2 + 6 + tiff.length;
                out.write(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (len >> 8), (byte) len, 'E', 'x', 'i', 'f', 0, 0});
                out.write(tiff);
            }
            out.write(data, 2, data.length - 2);
        }
        return f;
    }

    /** The device's surface for the picture view: a canvas over a bitmap. */
    private static class Surface implements SurfaceHolder {
        private final Bitmap bitmap;

        Surface(int w, int h) {
            // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
            // gets a 1x1 bitmap.
            bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        }

        public Canvas lockCanvas() { return new Canvas(bitmap); }
        public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
        public void unlockCanvasAndPost(Canvas canvas) { }
        public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        public android.view.Surface getSurface() { return null; }
        public void addCallback(Callback callback) { }
        public void removeCallback(Callback callback) { }
        public boolean isCreating() { return false; }
        public void setType(int type) { }
        public void setFixedSize(int width, int height) { }
        public void setSizeFromLayout() { }
        public void setFormat(int format) { }
        public void setKeepScreenOn(boolean screenOn) { }
    }

    /**
     * After recreation, the editor must start over: it asks about trimming again, and back then
     * cancels.
     */
    @Test
    public void recreatedEditorStartsAgain() throws Exception {
        // the system recreates the editor (a change it does not handle, or a return after its process ended)
        start(image("in.jpg", 240, 180, Bitmap.CompressFormat.JPEG, 0), new File(context.getCacheDir(), "o/out.jpg"));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);              // no trimming
        controller.recreate();
        activity = controller.get();
        controller.windowFocusChanged(true);
        idle();
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        activity.onBackPressed();
        idle();
        assertEquals(ResultCode.CANCEL, shadowOf(activity).getResultCode());
    }
}
