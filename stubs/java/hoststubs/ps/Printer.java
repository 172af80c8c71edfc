package hoststubs.ps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Stand-in for the printer side of the pr_sc_jni driver library (print.Print's natives) and for
 * the one network printer on this machine. The printer has a paper tray, four inks and an output
 * folder (system property stub.printer.dir, default target/printer) where each printed page lands
 * as a JPEG image.
 */
public final class Printer {
    public static final String NAME = "PX-Stand";
    public static final String ADDRESS = "127.0.0.2";

    // Driver codes (print.PrintErrorCodes).
    private static final int ERR_NONE = 0;
    private static final int ERR_PRINTER_NOT_FOUND = -1300;
    private static final int ERR_PRINTER_NOT_SET = -1351;
    private static final int ERR_INV_ARG_DATA = -1600;
    private static final int ST_IDLE = 0, ST_PRINTING = 1, ST_ERROR = 4;
    private static final int PRNERR_PAPEROUT = 7;
    private static final int JOB_CANCELED = 40;

    // Sizes (PsValue ids) with the paper types each takes; types: 0 plain, 11 photo, 5 matte,
    // 44 photo glossy, 27/28/42 postcards.
    private static final int[] SIZES = {0, 1, 3, 5, 4, 15, 28, 16};
    private static final int[] PLAIN_TYPES = {0, 11, 5};
    private static final int[] PHOTO_TYPES = {11, 44};
    private static final int[] CARD_TYPES = {27, 28, 42};
    private static final int[] INK_COLORS = {0, 1, 2, 3};

    private static final NetworkDevice DEVICE = new NetworkDevice(NAME, ADDRESS, "Printer", ERR_PRINTER_NOT_FOUND);
    private static volatile boolean printCancelled;
    private static int status = ST_IDLE;
    private static int error;
    private static int paper = 100;
    private static final int[] ink = {100, 100, 100, 100};
    private static int jobs;
    private static final Object lock = new Object();
    private static Boolean answer;

    private Printer() {
    }

    /** Loads the tray with the given number of sheets (what a user does at the printer). */
    public static synchronized void loadPaper(int sheets) {
        paper = sheets;
    }

    public static File outputFolder() {
        return new File(System.getProperty("stub.printer.dir", "target/printer"));
    }

    static int initDriver(Object driver) {
        return ERR_NONE;
    }

    static int releaseDriver(Object driver) {
        return DEVICE.release();
    }

    static int find(Object driver, int timeout) {
        return DEVICE.find(driver);
    }

    static int cancelFind(Object driver) {
        return DEVICE.cancelFind();
    }

    static int probe(Object driver, String address, int network) {
        return DEVICE.probe(address);
    }

    static int select(Object driver, String address) {
        return DEVICE.select(address);
    }

    private static int fill(int[] out, int... ids) {
        int n = Math.min(out.length, ids.length);
        System.arraycopy(ids, 0, out, 0, n);
        return n;
    }

    private static boolean supported(int size) {
        for (int s : SIZES) {
            if (s == size) {
                return true;
            }
        }
        return false;
    }

    private static int[] types(int size) {
        if (!supported(size)) {
            return new int[0];
        }
        if (size == 16) {
            return CARD_TYPES;
        }
        return (size == 4 || size == 15 || size == 28) ? PHOTO_TYPES : PLAIN_TYPES;
    }

    private static boolean takes(int size, int type) {
        for (int t : types(size)) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    static int paperSizes(Object driver, int[] ids) {
        return !DEVICE.isSelected() ? ERR_PRINTER_NOT_SET : fill(ids, SIZES);
    }

    static int paperTypes(Object driver, int size, int[] ids) {
        return !DEVICE.isSelected() ? ERR_PRINTER_NOT_SET : fill(ids, types(size));
    }

    // Layouts: 1 borderless, 2 with borders (plain paper prints with borders only).
    static int layouts(Object driver, int size, int type, int[] ids) {
        if (!DEVICE.isSelected()) {
            return ERR_PRINTER_NOT_SET;
        }
        if (!takes(size, type)) {
            return 0;
        }
        return type == 0 ? fill(ids, 2) : fill(ids, 1, 2);
    }

    // Qualities: 1 fast, 2 standard, 4 fine (photo papers only).
    static int qualities(Object driver, int size, int type, int[] ids) {
        if (!DEVICE.isSelected()) {
            return ERR_PRINTER_NOT_SET;
        }
        if (!takes(size, type)) {
            return 0;
        }
        return type == 0 ? fill(ids, 2, 1) : fill(ids, 4, 2);
    }

    static synchronized int status(Object driver, int[] st, int[] err) {
        if (!DEVICE.isSelected()) {
            return ERR_PRINTER_NOT_SET;
        }
        st[0] = status;
        err[0] = status == ST_ERROR ? error : 0;
        return ERR_NONE;
    }

    static synchronized int ink(Object driver, int[] colors, int[] remainings) {
        if (!DEVICE.isSelected()) {
            return ERR_PRINTER_NOT_SET;
        }
        fill(remainings, ink);
        return fill(colors, INK_COLORS);
    }

    static int cancelPrint(Object driver) {
        printCancelled = true;
        answer(false);
        return ERR_NONE;
    }

    static int continueOnError(Object driver) {
        answer(true);
        return ERR_NONE;
    }

    static int cancelOnError(Object driver) {
        answer(false);
        return ERR_NONE;
    }

    private static void answer(boolean go) {
        synchronized (lock) {
            answer = go;
            lock.notifyAll();
        }
    }

    /** Runs the job on the driver's print thread: every copy of every page, in order. */
    static int print(Object driver, Object param, String[] paths) {
        if (!DEVICE.isSelected()) {
            DriverEvents.report(driver, "OnPrintError", ERR_PRINTER_NOT_SET, 0);
            return ERR_PRINTER_NOT_SET;
        }
        printCancelled = false;
        int copies = Math.max(1, intField(param, "nCopies"));
        int job;
        synchronized (Printer.class) {
            job = ++jobs;
            status = ST_PRINTING;
        }
        File out = outputFolder();
        out.mkdirs();
        long stamp = System.currentTimeMillis();
        try {
            for (int c = 1; c <= copies; c++) {
                for (int i = 0; i < paths.length; i++) {
                    if (!feedSheet(driver)) {
                        DriverEvents.report(driver, "OnPrintError", JOB_CANCELED, 0);
                        return JOB_CANCELED;
                    }
                    if (printCancelled) {
                        return JOB_CANCELED;
                    }
                    DriverEvents.report(driver, "OnPrintProgress", c, i, 0);
                    File page = new File(out, "job" + stamp + "-" + job + "_copy" + c + "_page" + (i + 1) + ".jpg");
                    if (!printPage(param, i, paths[i], page)) {
                        DriverEvents.report(driver, "OnPrintError", ERR_INV_ARG_DATA, 0);
                        return ERR_INV_ARG_DATA;
                    }
                    DriverEvents.report(driver, "OnPrintProgress", c, i + 1, 100);
                }
            }
        } finally {
            synchronized (Printer.class) {
                status = ST_IDLE;
            }
        }
        DriverEvents.report(driver, "OnPrintFinished");
        return ERR_NONE;
    }

    /** Takes a sheet from the tray; when it is empty, reports it and waits for the user to continue or cancel. */
    private static boolean feedSheet(Object driver) {
        while (true) {
            synchronized (Printer.class) {
                if (paper > 0) {
                    paper--;
                    status = ST_PRINTING;
                    return true;
                }
                status = ST_ERROR;
                error = PRNERR_PAPEROUT;
            }
            synchronized (lock) {
                answer = null;
            }
            DriverEvents.report(driver, "OnPrintError", PRNERR_PAPEROUT, 1);
            // No answer within a minute cancels the job, so a forgotten error does not hold the print thread.
            long end = System.currentTimeMillis() + 60000;
            synchronized (lock) {
                while (answer == null && System.currentTimeMillis() < end) {
                    try {
                        lock.wait(1000);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                if (answer == null || !answer) {
                    return false;
                }
            }
        }
    }

    /**
     * The page as printed: the chosen part of the image, turned for the paper, toned, bordered,
     * dated. The pixels are worked one by one, so the page is right under every graphics mode of
     * the host.
     */
    private static boolean printPage(Object param, int i, String path, File page) {
        Bitmap src = BitmapFactory.decodeFile(path);
        if (src == null) {
            return false;
        }
        int x = clamp(element(param, "Xs", i, 0), 0, src.getWidth() - 1);
        int y = clamp(element(param, "Ys", i, 0), 0, src.getHeight() - 1);
        int w = clamp(element(param, "Widths", i, src.getWidth()), 1, src.getWidth() - x);
        int h = clamp(element(param, "Heights", i, src.getHeight()), 1, src.getHeight() - y);
        int[] cut = new int[w * h];
        src.getPixels(cut, 0, w, x, y, w, h);
        boolean turn = element(param, "bRotations", i, 0) == 1;
        int pw = turn ? h : w, ph = turn ? w : h;
        // Layout 2 prints with borders: a white margin round the picture.
        int b = intField(param, "nPrintLayout") == 2 ? Math.max(1, Math.min(pw, ph) / 30) : 0;
        int[] sheet = new int[(pw + 2 * b) * (ph + 2 * b)];
        Arrays.fill(sheet, Color.WHITE);
        float[] m = tone(param).getArray();
        for (int py = 0; py < ph; py++) {
            for (int px = 0; px < pw; px++) {
                // Turned a quarter clockwise: the sheet's column px is the image's row h-1-px.
                int c = turn ? cut[(h - 1 - px) * w + py] : cut[py * w + px];
                sheet[(py + b) * (pw + 2 * b) + px + b] = apply(m, c);
            }
        }
        pw += 2 * b;
        ph += 2 * b;
        String[] dates = (String[]) field(param, "dateImagePaths");
        if (dates != null && dates[i] != null) {
            Bitmap date = BitmapFactory.decodeFile(dates[i]);
            if (date != null) {
                int dw = Math.min(date.getWidth(), pw), dh = Math.min(date.getHeight(), ph);
                int[] d = new int[dw * dh];
                date.getPixels(d, 0, dw, 0, 0, dw, dh);
                for (int dy = 0; dy < dh; dy++) {
                    System.arraycopy(d, dy * dw, sheet, (ph - dh + dy) * pw + pw - dw, dw);
                }
            }
        }
        useInk(intField(param, "nColorMode") == 1);
        Bitmap out = Bitmap.createBitmap(sheet, pw, ph, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(page)) {
            return out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return false;
        }
    }

    private static int apply(float[] m, int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return Color.rgb(channel(m, 0, r, g, b), channel(m, 5, r, g, b), channel(m, 10, r, g, b));
    }

    private static int channel(float[] m, int row, int r, int g, int b) {
        return clamp(Math.round(m[row] * r + m[row + 1] * g + m[row + 2] * b + m[row + 4]), 0, 255);
    }

    // Colour mode 1 is monochrome; brightness, contrast and saturation run from -50 to 50.
    private static ColorMatrix tone(Object param) {
        float saturation = intField(param, "nColorMode") == 1 ? 0 : 1 + intField(param, "nSaturation") / 50f;
        float contrast = 1 + intField(param, "nContrast") / 50f;
        float brightness = intField(param, "nBrightness") * 255 / 100f;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        float t = brightness + 128 * (1 - contrast);
        cm.postConcat(new ColorMatrix(new float[] {
                contrast, 0, 0, 0, t,
                0, contrast, 0, 0, t,
                0, 0, contrast, 0, t,
                0, 0, 0, 1, 0}));
        return cm;
    }

    private static synchronized void useInk(boolean mono) {
        for (int k = 0; k < ink.length; k++) {
            if ((k == 0 || !mono) && ink[k] > 0) {
                ink[k]--;
            }
        }
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static Object field(Object param, String name) {
        try {
            Field f = param.getClass().getField(name);
            return f.get(param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intField(Object param, String name) {
        return (Integer) field(param, name);
    }

    private static int element(Object param, String name, int i, int dflt) {
        int[] a = (int[]) field(param, name);
        return (a == null || i >= a.length) ? dflt : a[i];
    }
}
