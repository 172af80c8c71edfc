/*
 * Engines live in a static map under the int handle that createNativeObject hands out, counting up
 * from 1. finish, prepareEffect, doEffectPicture, setPaletImageData and saveEditPicture look the
 * handle up and give ERROR_PARAM for an unknown one; the other calls never read it. finish clears
 * the overlay but keeps the engine in the map. prepareEffect keeps only the effect name and size,
 * ignoring the strength, smoothing and face arguments, and doEffectPicture applies that stored
 * effect at the output bitmap's size. saveEditPicture blends in the overlay kept by
 * setPaletImageData but applies the effect passed to it, not the stored one. decodePng ignores its
 * shrink argument and never turns the picture, and getFaceRect and decodeAndGetFaceRect always
 * report zero faces.
 */
package hoststubs.deco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the photo effect engine behind the native library morpho_effect_library
 * (com.jalravik.app.deco.MorphoEffectEngineJNI). stubs/native/morpho_effect_library.c hands each
 * native method the editor reaches to the static method of the same name here, with the
 * engine handle first. Plain work with Android's classes: image size and EXIF read from the file,
 * decoding with BitmapFactory (a region, shrunk to the target bitmap, turned by the EXIF
 * orientation), a face detector that finds none, each ES_* effect as a simple per-pixel change of
 * its own, and saving as JPEG: the trimmed region at full size, turned by the user's rotation, with
 * the effect and the overlay from setPaletImageData, EXIF kept when asked.
 */
public final class EffectEngineStandIn {
    static final int OK = 0;
    static final int ERROR_PARAM = 0x80000001;
    static final int ERROR_MALLOC = 0x80000004;
    static final int ERROR_IO = 0x80000008;

    private static final class Engine {
        String effect = "ES_NONE";
        int width, height;
        int[] palet;
        int paletW, paletH;
    }

    private static final Map<Integer, Engine> engines = new HashMap<>();
    private static int lastHandle;

    private EffectEngineStandIn() {
    }

    private static synchronized Engine engine(int handle) {
        return engines.get(handle);
    }

    public static synchronized int createNativeObject() {
        engines.put(++lastHandle, new Engine());
        return lastHandle;
    }

    public static int finish(int handle) {
        Engine e = engine(handle);
        if (e == null) return ERROR_PARAM;
        e.palet = null;
        return OK;
    }

    public static int prepareEffect(int handle, int width, int height, String effect, int[] param, int pretty,
            int smooth, int[] faceParams, int faceNum, int[] faceRects, int[] faceAngles) {
        Engine e = engine(handle);
        if (e == null || effect == null) return ERROR_PARAM;
        e.effect = effect;
        e.width = width;
        e.height = height;
        return OK;
    }

    public static int doEffectPicture(int handle, int[] argb, Bitmap out) {
        Engine e = engine(handle);
        if (e == null || argb == null || out == null) return ERROR_PARAM;
        int w = out.getWidth(), h = out.getHeight();
        int[] px = argb.clone();
        applyEffect(e.effect, px, w, h);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return OK;
    }

    /** info: width, height (as shown, after the EXIF orientation), has EXIF, orientation, interlaced PNG. */
    public static int getImageInfo(int handle, String path, int[] info, int isPng) {
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0 || o.outHeight <= 0) return ERROR_IO;
        byte[] head = readHead(path);
        int orientation = 1;
        boolean exif = false;
        if (isPng == 0) {
            int[] app1 = findExif(head);
            exif = app1 != null;
            if (exif) orientation = exifOrientation(head, app1[0], app1[1], 0);
        }
        boolean swap = orientation >= 5 && orientation <= 8;
        info[0] = swap ? o.outHeight : o.outWidth;
        info[1] = swap ? o.outWidth : o.outHeight;
        info[2] = exif ? 1 : 0;
        info[3] = orientation;
        info[4] = (isPng != 0 && head.length > 28 && head[28] == 1) ? 1 : 0;
        return OK;
    }

    public static int getFaceRect(int handle, Bitmap bitmap, int[] num, int[] rects, int[] angles, int max) {
        num[0] = 0;
        return OK;
    }

    public static int decodePng(int handle, String path, Bitmap out, int[] bounds, int shrink) {
        return decodeInto(path, out, bounds, 1);
    }

    public static int decodeAndGetFaceRect(int handle, String path, Bitmap out, int[] bounds, int[] num, int[] rects,
            int[] angles, int max, int isPng) {
        int orientation = 1;
        if (isPng == 0) {
            byte[] head = readHead(path);
            int[] app1 = findExif(head);
            if (app1 != null) orientation = exifOrientation(head, app1[0], app1[1], 0);
        }
        int ret = decodeInto(path, out, bounds, orientation);
        num[0] = 0;
        return ret;
    }

    public static int setPaletImageData(int handle, int w, int h, int canvasW, int canvasH, int[] data) {
        Engine e = engine(handle);
        if (e == null || data == null || data.length < w * h) return ERROR_PARAM;
        e.palet = data.clone();
        e.paletW = w;
        e.paletH = h;
        return OK;
    }

    /** rotate: 0-3 quarter turns counter-clockwise (the editor's ROTATE_0/90/180/270). */
    public static int saveEditPicture(int handle, String effect, String src, String dst, int[] bounds, int rotate,
            int isPng, int withExif) {
        Engine e = engine(handle);
        if (e == null) return ERROR_PARAM;
        try {
            byte[] head = readHead(src);
            int[] app1 = isPng == 0 ? findExif(head) : null;
            int orientation = app1 == null ? 1 : exifOrientation(head, app1[0], app1[1], 0);
            int bw = bounds[2] - bounds[0], bh = bounds[3] - bounds[1];
            if (bw <= 0 || bh <= 0) return ERROR_PARAM;
            boolean swap = orientation >= 5 && orientation <= 8;
            int w = swap ? bh : bw, h = swap ? bw : bh;
            int[] px = decodeRegion(src, bounds, orientation, w, h);
            if (px == null) return ERROR_IO;
            for (int r = (4 - rotate % 4) % 4; r > 0; r--) {
                px = turnClockwise(px, w, h);
                int t = w; w = h; h = t;
            }
            applyEffect(effect, px, w, h);
            if (e.palet != null) overlay(px, w, h, e.palet, e.paletW, e.paletH);
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, jpeg)) return ERROR_IO;
            byte[] out = jpeg.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(dst)) {
                if (withExif != 0 && app1 != null && out.length > 2) {
                    // The source's EXIF segment goes right after SOI, its orientation set to
                    // normal because the pixels are already turned.
                    byte[] seg = new byte[app1[1] + 2];
                    System.arraycopy(head, app1[0] - 2, seg, 0, seg.length);
                    exifOrientation(seg, 2, app1[1], 1);
                    fos.write(out, 0, 2);
                    fos.write(seg);
                    fos.write(out, 2, out.length - 2);
                } else {
                    fos.write(out);
                }
            }
            return OK;
        } catch (OutOfMemoryError oom) {
            return ERROR_MALLOC;
        } catch (IOException ex) {
            new File(dst).delete();
            return ERROR_IO;
        }
    }

    // ---- decoding ----

    private static int decodeInto(String path, Bitmap out, int[] bounds, int orientation) {
        if (out == null) return ERROR_PARAM;
        try {
            int[] px = decodeRegion(path, bounds, orientation, out.getWidth(), out.getHeight());
            if (px == null) return ERROR_IO;
            out.setPixels(px, 0, out.getWidth(), 0, 0, out.getWidth(), out.getHeight());
            return OK;
        } catch (OutOfMemoryError oom) {
            return ERROR_MALLOC;
        }
    }

    /**
     * The region bounds (file coordinates, whole image when null or empty) turned upright by the
     * EXIF orientation and scaled (nearest pixel) to ow x oh. Bounds past the file's sides that fit
     * the turned picture are in its shown coordinates, as the editor's first decode asks for the
     * whole picture (Rect(0, 0, shown width, shown height)).
     */
    private static int[] decodeRegion(String path, int[] bounds, int orientation, int ow, int oh) {
        BitmapFactory.Options o = bounds(path);
        int fw = o.outWidth, fh = o.outHeight;
        if (fw <= 0 || fh <= 0) return null;
        int l = 0, t = 0, r = fw, b = fh;
        boolean swap = orientation >= 5 && orientation <= 8;
        if (swap && bounds != null && (bounds[2] > fw || bounds[3] > fh) && bounds[2] <= fh && bounds[3] <= fw) {
            bounds = shownToFile(bounds, orientation, fw, fh);
        }
        if (bounds != null && bounds[2] > bounds[0] && bounds[3] > bounds[1]) {
            l = bounds[0]; t = bounds[1]; r = Math.min(bounds[2], fw); b = Math.min(bounds[3], fh);
        }
        int sample = 1;
        while ((r - l) / (sample * 2) >= (swap ? oh : ow) && (b - t) / (sample * 2) >= (swap ? ow : oh)) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        d.inPreferredConfig = Bitmap.Config.ARGB_8888;
        byte[] file = readFile(path);
        Bitmap src = file == null ? null : BitmapFactory.decodeByteArray(file, 0, file.length, d);
        if (src == null) return null;
        int sw = src.getWidth(), sh = src.getHeight();
        int[] in = new int[sw * sh];
        src.getPixels(in, 0, sw, 0, 0, sw, sh);
        src.recycle();
        double fx = (double) sw / fw, fy = (double) sh / fh;
        int rw = r - l, rh = b - t;
        int dw = swap ? rh : rw, dh = swap ? rw : rh;
        int[] out = new int[ow * oh];
        for (int y = 0; y < oh; y++) {
            int dy = (int) ((long) y * dh / oh);
            for (int x = 0; x < ow; x++) {
                int dx = (int) ((long) x * dw / ow);
                int sx, sy;
                switch (orientation) {
                    case 2: sx = rw - 1 - dx; sy = dy; break;
                    case 3: sx = rw - 1 - dx; sy = rh - 1 - dy; break;
                    case 4: sx = dx; sy = rh - 1 - dy; break;
                    case 5: sx = dy; sy = dx; break;
                    case 6: sx = dy; sy = rh - 1 - dx; break;
                    case 7: sx = rw - 1 - dy; sy = rh - 1 - dx; break;
                    case 8: sx = rw - 1 - dy; sy = dx; break;
                    default: sx = dx; sy = dy; break;
                }
                int px = Math.min(sw - 1, (int) ((l + sx) * fx));
                int py = Math.min(sh - 1, (int) ((t + sy) * fy));
                out[y * ow + x] = in[py * sw + px];
            }
        }
        return out;
    }

    /** A rect of the shown (turned) picture, for orientations 5 to 8, in file coordinates. */
    private static int[] shownToFile(int[] s, int orientation, int fw, int fh) {
        boolean flipX = orientation == 7 || orientation == 8, flipY = orientation == 6 || orientation == 7;
        return new int[] {flipX ? fw - s[3] : s[1], flipY ? fh - s[2] : s[0], flipX ? fw - s[1] : s[3],
                flipY ? fh - s[0] : s[2]};
    }

    private static int[] turnClockwise(int[] px, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                out[x * h + (h - 1 - y)] = px[y * w + x];
        return out;
    }

    private static void overlay(int[] px, int w, int h, int[] pal, int pw, int ph) {
        for (int y = 0; y < h; y++) {
            int py = (int) ((long) y * ph / h);
            for (int x = 0; x < w; x++) {
                int o = pal[py * pw + (int) ((long) x * pw / w)];
                int a = o >>> 24;
                if (a == 0) continue;
                int p = px[y * w + x];
                int rr = (((o >> 16) & 255) * a + ((p >> 16) & 255) * (255 - a)) / 255;
                int gg = (((o >> 8) & 255) * a + ((p >> 8) & 255) * (255 - a)) / 255;
                int bb = ((o & 255) * a + (p & 255) * (255 - a)) / 255;
                px[y * w + x] = 0xFF000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
    }

    // ---- effects: one simple per-pixel change each ----

    static void applyEffect(String effect, int[] px, int w, int h) {
        if (effect == null) return;
        int cx = w / 2, cy = h / 2;
        double maxd = Math.sqrt((double) cx * cx + (double) cy * cy) + 1;
        int[] src = "ES_PENCIL".equals(effect) ? px.clone() : null;
        for (int i = 0; i < px.length; i++) {
            int p = px[i], a = p >>> 24, r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            int gray = (r * 30 + g * 59 + b * 11) / 100;
            switch (effect) {
                case "ES_BAKE": { // darkened corners
                    int x = i % w - cx, y = i / w - cy;
                    double f = 1.0 - 0.6 * Math.sqrt((double) x * x + (double) y * y) / maxd;
                    r = (int) (r * f); g = (int) (g * f); b = (int) (b * f);
                    break;
                }
                case "ES_COUNTRY": r = (r + gray) / 2 + 10; g = (g + gray) / 2 + 15; b = (b + gray) / 2 - 10; break;
                case "ES_NATURE": r = (r - 128) * 135 / 100 + 138; g = (g - 128) * 135 / 100 + 148; b = (b - 128) * 135 / 100 + 138; break;
                case "ES_NOSTALGY": r = 40 + r * 3 / 4; g = 35 + g * 3 / 4; b = 20 + b * 3 / 5; break;
                case "ES_SEPIAN": r = gray * 107 / 100 + 20; g = gray * 74 / 100 + 20; b = gray * 43 / 100 + 20; break;
                case "ES_WARM": r = r + 30; g = g + 10; b = b - 30; break;
                case "ES_LIGHTEN": r = r + (255 - r) / 3; g = g + (255 - g) / 3; b = b + (255 - b) / 3; break;
                case "ES_VIVID": r = gray + (r - gray) * 2; g = gray + (g - gray) * 2; b = gray + (b - gray) * 2; break;
                case "ES_HIGHCONTRAST": r = (r - 128) * 2 + 128; g = (g - 128) * 2 + 128; b = (b - 128) * 2 + 128; break;
                case "ES_INFRARED": { int t = r; r = 255 - g; g = t; b = 255 - b; break; }
                case "ES_COMIC": r = (r / 64) * 85; g = (g / 64) * 85; b = (b / 64) * 85; break;
                case "ES_PENCIL": { // dark where the brightness changes towards the right neighbour
                    int q = src[(i % w) < w - 1 ? i + 1 : i];
                    int g2 = (((q >> 16) & 255) * 30 + ((q >> 8) & 255) * 59 + (q & 255) * 11) / 100;
                    r = g = b = 255 - Math.min(255, Math.abs(gray - g2) * 4) - (255 - gray) / 4;
                    break;
                }
                case "ES_PRETTY": r = r + (255 - r) / 4 + 10; g = g + (255 - g) / 5; b = b + (255 - b) / 4; break;
                default: continue;
            }
            px[i] = (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // ---- JPEG EXIF (APP1 "Exif") ----

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        byte[] file = readFile(path);
        if (file != null) BitmapFactory.decodeByteArray(file, 0, file.length, o);
        return o;
    }

    private static byte[] readFile(String path) {
        try {
            return java.nio.file.Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readHead(String path) {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            byte[] b = new byte[(int) Math.min(f.length(), 256 * 1024)];
            f.readFully(b);
            return b;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** {offset of the segment length field, segment length} of the Exif APP1 segment, or null. */
    private static int[] findExif(byte[] b) {
        if (b.length < 4 || (b[0] & 255) != 0xFF || (b[1] & 255) != 0xD8) return null;
        int i = 2;
        while (i + 4 <= b.length && (b[i] & 255) == 0xFF) {
            int marker = b[i + 1] & 255;
            int len = ((b[i + 2] & 255) << 8) | (b[i + 3] & 255);
            if (marker == 0xDA || marker == 0xD9) break;
            if (marker == 0xE1 && i + 10 <= b.length && b[i + 4] == 'E' && b[i + 5] == 'x' && b[i + 6] == 'i'
                    && b[i + 7] == 'f' && i + 2 + len <= b.length) {
                return new int[] {i + 2, len};
            }
            i += 2 + len;
        }
        return null;
    }

    /** Reads tag 0x0112 of IFD0 (1 when absent); when set > 0, also writes that value there. */
    private static int exifOrientation(byte[] b, int lenAt, int len, int set) {
        int tiff = lenAt + 8, end = lenAt + len;
        if (tiff + 8 > end) return 1;
        boolean le = b[tiff] == 'I';
        int ifd = tiff + u32(b, tiff + 4, le);
        if (ifd + 2 > end) return 1;
        int n = u16(b, ifd, le);
        for (int k = 0; k < n && ifd + 2 + k * 12 + 12 <= end; k++) {
            int e = ifd + 2 + k * 12;
            if (u16(b, e, le) == 0x0112) {
                if (set > 0) {
                    b[e + 8] = (byte) (le ? set : 0);
                    b[e + 9] = (byte) (le ? 0 : set);
                }
                return u16(b, e + 8, le);
            }
        }
        return 1;
    }

    private static int u16(byte[] b, int i, boolean le) {
        return le ? (b[i] & 255) | ((b[i + 1] & 255) << 8) : ((b[i] & 255) << 8) | (b[i + 1] & 255);
    }

    private static int u32(byte[] b, int i, boolean le) {
        return le ? u16(b, i, true) | (u16(b, i + 2, true) << 16) : (u16(b, i, false) << 16) | u16(b, i + 2, false);
    }
}
