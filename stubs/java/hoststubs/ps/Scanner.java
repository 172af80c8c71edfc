package hoststubs.ps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the scanner side of the pr_sc_jni driver library (scan.Scan's natives) and for the
 * one network scanner on this machine: a flatbed of 216 x 297 mm and a document feeder that scans
 * one or both sides. Documents are images put on the glass or into the feeder; an empty glass
 * scans as a white page. Each scanned page is written as a JPEG into the folder the caller names.
 */
public final class Scanner {
    public static final String NAME = "ES-Stand";
    public static final String ADDRESS = "127.0.0.3";

    // Driver codes (scan.ScanErrorCodes, scan.ScanDefines).
    private static final int ERR_NONE = 0;
    private static final int ERR_SCANNER_NOT_FOUND = -1300;
    private static final int ERR_SCANNER_NOT_SET = -1351;
    private static final int ERR_INVALID_RESOLUTION = -1401;
    private static final int ERR_INVALID_SCANAREA = -1402;
    private static final int ERR_NO_SDCARD_MOUNTED = -1800;
    private static final int ERROR_PAPEROUT = 4;
    private static final int[] RESOLUTIONS = {75, 150, 300, 600};
    private static final float GLASS_WIDTH_MM = 216, GLASS_HEIGHT_MM = 297;
    private static final float[][] SIZES_MM = { // id, width, height (ScanDefines.SCAN_MEDIA_SIZES)
        {5, 182, 257}, {1, 215.9f, 279.4f}, {0, 210, 297}, {63, 257, 364}, {62, 297, 420}};
    private static final int SIZE_MAX = 100;

    private static final NetworkDevice DEVICE = new NetworkDevice(NAME, ADDRESS, "Scanner", ERR_SCANNER_NOT_FOUND);
    private static volatile boolean scanCancelled;
    private static String glass;
    private static final Deque<String> feeder = new ArrayDeque<String>();

    private Scanner() {
    }

    /** Puts a document (an image file) on the glass; null takes it off. */
    public static synchronized void placeOnGlass(String imagePath) {
        glass = imagePath;
    }

    /** Loads sheets (image files) into the document feeder. */
    public static synchronized void loadFeeder(String... imagePaths) {
        for (String p : imagePaths) {
            feeder.add(p);
        }
    }

    static int initDriver(Object driver) {
        return ERR_NONE;
    }

    static int releaseDriver(Object driver) {
        return DEVICE.release();
    }

    static int find(Object driver, int findType) {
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

    /** Resolutions end with 0; adf[0] is 1: the feeder can scan both sides. */
    static int options(Object driver, int[] resolutions, int[] adf) {
        if (!DEVICE.isSelected()) {
            return ERR_SCANNER_NOT_SET;
        }
        java.util.Arrays.fill(resolutions, 0);
        System.arraycopy(RESOLUTIONS, 0, resolutions, 0, Math.min(RESOLUTIONS.length, resolutions.length - 1));
        adf[0] = 1;
        return ERR_NONE;
    }

    /** The glass in pixels at the given resolution. */
    static int scannableSize(Object driver, int resolution, int[] width, int[] height) {
        if (!DEVICE.isSelected()) {
            return ERR_SCANNER_NOT_SET;
        }
        width[0] = pixels(GLASS_WIDTH_MM, resolution);
        height[0] = pixels(GLASS_HEIGHT_MM, resolution);
        return ERR_NONE;
    }

    static int cancelScan(Object driver) {
        scanCancelled = true;
        return ERR_NONE;
    }

    private static int pixels(float mm, int resolution) {
        return Math.round(mm * resolution / 25.4f);
    }

    /**
     * Option control 0 scans the glass, 1 each sheet in the feeder, 2 both sides of each sheet.
     * Size 100 is the whole glass. Brightness runs 0 (lightest) to 255 (darkest), 128 is neutral;
     * pixel format 2 is greyscale and 3 black and white. The document's tones are what the sensor
     * reads: gamma 0 (1.0) gives them as they are, gamma 1 (1.8) corrects them (lighter mid-tones).
     */
    static int scan(Object driver, String folder, int size, int resolution, int pixelFormat,
            int optionControl, int gamma, int brightness) {
        scanCancelled = false;
        int code = check(folder, size, resolution);
        if (code != ERR_NONE) {
            DriverEvents.report(driver, "OnScanError", code);
            return code;
        }
        float w = GLASS_WIDTH_MM, h = GLASS_HEIGHT_MM;
        for (float[] s : SIZES_MM) {
            if ((int) s[0] == size) {
                w = s[1];
                h = s[2];
            }
        }
        int pages = 0;
        String stamp = Long.toString(System.currentTimeMillis());
        while (!scanCancelled) {
            String document;
            synchronized (Scanner.class) {
                if (optionControl == 0) {
                    if (pages > 0) {
                        break;
                    }
                    document = glass;
                } else {
                    if (feeder.isEmpty()) {
                        if (pages == 0) {
                            DriverEvents.report(driver, "OnScanError", ERROR_PAPEROUT);
                            return ERROR_PAPEROUT;
                        }
                        break;
                    }
                    document = feeder.poll();
                }
            }
            int sides = optionControl == 2 ? 2 : 1;
            for (int side = 0; side < sides; side++) {
                File file = new File(folder, "scan_" + stamp + "_" + (++pages) + ".jpg");
                DriverEvents.report(driver, "OnScanProgress", file.getPath());
                // The back of a sheet comes out blank.
                Bitmap page = render(side == 0 ? document : null, pixels(w, resolution), pixels(h, resolution),
                        pixelFormat, gamma, brightness);
                try (FileOutputStream os = new FileOutputStream(file)) {
                    page.compress(Bitmap.CompressFormat.JPEG, 90, os);
                } catch (IOException e) {
                    DriverEvents.report(driver, "OnScanError", ERR_NO_SDCARD_MOUNTED);
                    return ERR_NO_SDCARD_MOUNTED;
                }
                DriverEvents.report(driver, "OnScanCompleted", file.getPath());
            }
        }
        DriverEvents.report(driver, "OnScanFinished");
        return ERR_NONE;
    }

    private static int check(String folder, int size, int resolution) {
        if (!DEVICE.isSelected()) {
            return ERR_SCANNER_NOT_SET;
        }
        boolean known = false;
        for (int r : RESOLUTIONS) {
            known |= r == resolution;
        }
        if (!known) {
            return ERR_INVALID_RESOLUTION;
        }
        if (size != SIZE_MAX) {
            boolean fits = false;
            for (float[] s : SIZES_MM) {
                fits |= (int) s[0] == size && s[1] <= GLASS_WIDTH_MM && s[2] <= GLASS_HEIGHT_MM;
            }
            if (!fits) {
                return ERR_INVALID_SCANAREA;
            }
        }
        File dir = new File(folder);
        dir.mkdirs();
        return dir.isDirectory() ? ERR_NONE : ERR_NO_SDCARD_MOUNTED;
    }

    /** The document scaled onto the page, pixel by pixel (right under every graphics mode of the host). */
    private static Bitmap render(String document, int width, int height, int pixelFormat, int gamma, int brightness) {
        int[] page = new int[width * height];
        java.util.Arrays.fill(page, Color.WHITE);
        Bitmap doc = document == null ? null : BitmapFactory.decodeFile(document);
        if (doc != null) {
            int dw = doc.getWidth(), dh = doc.getHeight();
            int[] d = new int[dw * dh];
            doc.getPixels(d, 0, dw, 0, 0, dw, dh);
            int shift = 128 - brightness;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = d[(int) ((long) y * dh / height) * dw + (int) ((long) x * dw / width)];
                    int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                    if (pixelFormat >= 2) {
                        r = g = b = (r * 30 + g * 59 + b * 11) / 100;
                    }
                    r = tone(r + shift, gamma);
                    g = tone(g + shift, gamma);
                    b = tone(b + shift, gamma);
                    if (pixelFormat == 3) {
                        r = g = b = r < 128 ? 0 : 255;
                    }
                    page[y * width + x] = Color.rgb(r, g, b);
                }
            }
        }
        return Bitmap.createBitmap(page, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int level(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int tone(int v, int gamma) {
        v = level(v);
        return gamma == 1 ? Math.round(255 * (float) Math.pow(v / 255f, 1 / 1.8f)) : v;
    }
}
