/*
 * Turns image and video files into JPEG bytes and square thumbnails, and writes mini thumbnails
 * into the MediaStore for photos and videos. The decoding paths first read only the bounds, pick
 * an inSampleSize, decode, then pass the bitmap to createThumbnailBitmap. That method scales the
 * short side down to THUMBNAIL_LENGTH when both sides exceed it, then crops the centred square.
 * Video frames come from different sources by SDK level: reflective MediaMetadataRetriever at 7
 * and below, reflective platform ThumbnailUtils for 8 to 10, and the MediaStore from 11 up.
 * Intermediate bitmaps are recycled only when a distinct result object exists.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

class ImageUtil {

    // サムネイルの長さ
    static final int THUMBNAIL_LENGTH = 150;
    // JPEG Compress
    static final int JPEG_COMPRESS = 60;

    private static final String TAG = "ImageUtil";

    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static ImageUtil mInstance = new ImageUtil();

    private ImageUtil() {
    }

    static ImageUtil getInstance() {
        return mInstance;
    }

    /**
     * Returns raw file bytes for JPEG content, otherwise the decoded image re-encoded at
     * JPEG_COMPRESS quality; returns null when decoding or compression fails.
     */
    byte[] getImageBytes(String filePath, String mimeType) {
        // jpegファイルの場合ファイルそのままを返し、それ以外はjpegに変換して返す
        boolean isJpeg = false;
        // A non-empty MIME type decides alone and only the exact string "image/jpeg" counts; with
        // no MIME type the path is checked with Util.isPhotoFile instead.
        if (mimeType != null && mimeType.length() > 0) {
            isJpeg = mimeType.equals("image/jpeg");
        } else {
            isJpeg = Util.isPhotoFile(filePath);
        }
        byte[] imageBytes = null;
        if (isJpeg) {
            imageBytes = FileSystemManager.getInstance().getByteDataFromFile(filePath);
        } else {
            // A file that cannot be decoded leaves imageBytes null, so the caller gets null rather
            // than an exception.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                imageBytes = decodeJpeg(bitmap);
                // The pixels are freed only after decodeJpeg has copied them into a byte array,
                // which no longer depends on the bitmap.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        return imageBytes;
    }

    /**
     * Bitmap生成
     */
    Bitmap createBitmap(byte[] imgBytes) {
        // RGB_565 uses two bytes per pixel and drops alpha; a null imgBytes throws
        // NullPointerException at imgBytes.length.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opts);

        return bitmap;
    }

    /**
     * Bitmapを生成し、長さ制限をかけたサムネイル用のBitmapを生成
     */
    Bitmap createThumbnail(byte[] imgBytes) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // First pass fills outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opts);

        // The sample size is the smaller integer ratio, e.g. 1200x900 gives min(8,6)=6, so the
        // short side stays near THUMBNAIL_LENGTH; if either side is 150 or less the image decodes
        // at full size.
        if (opts.outWidth > THUMBNAIL_LENGTH && opts.outHeight > THUMBNAIL_LENGTH) {
            int scaleW = opts.outWidth / THUMBNAIL_LENGTH;
            int scaleH = opts.outHeight / THUMBNAIL_LENGTH;
            int scale = Math.min(scaleW, scaleH);
            opts.inSampleSize = scale;
        }
        opts.inJustDecodeBounds = false;

        Bitmap orig = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length, opts);
        Bitmap thum = null;
        if (orig == null) {
            return null;
        }
        // After the real decode, opts.outWidth and opts.outHeight hold the sampled bitmap's size,
        // so the crop works on the actual dimensions.
        thum = createThumbnailBitmap(orig, opts.outWidth, opts.outHeight);
        // createThumbnailBitmap returns its input unchanged for a square image, so orig is
        // recycled only when a different bitmap came back.
        if (thum != orig && !orig.isRecycled()) {
            orig.recycle();
        }

        return thum;
    }

    /**
     * Same two-pass sampling and crop as createThumbnail, decoding straight from a path; returns
     * null if the file cannot be decoded.
     */
    Bitmap createThumbnailFromFile(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, opts);

        if (opts.outWidth > THUMBNAIL_LENGTH && opts.outHeight > THUMBNAIL_LENGTH) {
            int scaleW = opts.outWidth / THUMBNAIL_LENGTH;
            int scaleH = opts.outHeight / THUMBNAIL_LENGTH;
            int scale = Math.min(scaleW, scaleH);
            opts.inSampleSize = scale;
        }
        opts.inJustDecodeBounds = false;

        Bitmap orig = BitmapFactory.decodeFile(path, opts);
        Bitmap bmp = null;
        if (orig == null) {
            return null;
        }
        bmp = createThumbnailBitmap(orig, opts.outWidth, opts.outHeight);
        if (bmp != orig && !orig.isRecycled()) {
            orig.recycle();
        }

        return bmp;
    }

    /**
     * Bitmapからjpeg形式のbyte[]を生成
     */
    byte[] decodeJpeg(Bitmap bitmap) {
        byte[] imgBytes = null;
        // getRowBytes (one pixel row) is only the initial capacity; the stream grows as the JPEG
        // is written.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(bitmap.getRowBytes());
        // Returns null when compress reports failure.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_COMPRESS, stream)) {
            imgBytes = stream.toByteArray();
        }
        return imgBytes;
    }

    /**
     * ギャラリーのサムネイルを作成
     */
    void saveMediaStorePhotoThumbnail(ContentResolver cr, String id, final String file) {
        // Without a MediaStore image id there is no row to attach the thumbnail to.
        if (id == null) {
            return;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, opts);
        // Non-positive bounds mean the file could not be read as an image, so nothing is written.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return;
        }
        int inSampleSize = Math.min(opts.outWidth / 320, opts.outHeight / 320); // length of thumbnail is 320
        // Aims for a short side of about 320: ratios up to 8 round up to a power of two, larger
        // ones up to a multiple of 8, e.g. ratio 3 becomes 4, ratio 9 becomes (9+7)/8*8=16, and 0
        // (an image under 320) becomes 1.
        if (inSampleSize <= 8) {
            int n = 1;
            while (n < inSampleSize) {
                n <<= 1;
            }
            inSampleSize = n;
        } else {
            inSampleSize = ((inSampleSize + 7) / 8) * 8;
        }

        opts.inSampleSize = inSampleSize;
        opts.inJustDecodeBounds = false;

        Bitmap bmp = BitmapFactory.decodeFile(file, opts);
        if (bmp == null) {
            return;
        }
        try {
            Uri thumbnailUri = null;
            Uri baseUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            String[] columns = new String[] {
                MediaStore.Images.Thumbnails._ID
            };
            final String whereClause = MediaStore.Images.Thumbnails.IMAGE_ID + "=? AND "
                    + MediaStore.Images.Thumbnails.KIND + "=?";
            String[] selectionArgs = new String[] {
                    id,
                    String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND)
            };
            // Looks for an existing mini thumbnail row for this image so it is overwritten instead
            // of duplicated.
            Cursor c = cr.query(baseUri, columns, whereClause, selectionArgs, null);
            if (c != null) {
                if (c.moveToNext()) {
                    thumbnailUri = ContentUris.withAppendedId(baseUri, c.getLong(0));
                }
                c.close();
            }
            // No row yet: insert one sized from the decoded bitmap; Long.parseLong throws on a
            // non-numeric id, and the outer catch logs it.
            if (thumbnailUri == null) {
                final ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
                values.put(MediaStore.Images.Thumbnails.IMAGE_ID, Long.parseLong(id));
                values.put(MediaStore.Images.Thumbnails.HEIGHT, bmp.getHeight());
                values.put(MediaStore.Images.Thumbnails.WIDTH, bmp.getWidth());
                thumbnailUri = cr.insert(baseUri, values);
            }
            if (thumbnailUri == null) {
                return;
            }
            // The quality-85 JPEG goes into the storage behind the thumbnail row; the inner
            // finally closes the stream even if compress throws.
            OutputStream thumbOut = cr.openOutputStream(thumbnailUri);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
            } finally {
                thumbOut.close();
            }
        } catch (Throwable tr) {
            // Any failure is logged and swallowed, because the method reports nothing to its
            // caller.
            DebugUtil.printStackTrace(tr);
        } finally {
            // bmp never leaves this method, so it is recycled whether the write succeeded or not.
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }

        return;
    }

    /**
     * Returns a cropped thumbnail for a video, or null when id is null or no frame could be
     * obtained.
     */
    Bitmap saveMediaStoreMovieThumbnail(ContentResolver cr, String id, String file) {

        Bitmap bmp = null;
        if (id == null) {
            return bmp;
        }
        // SDK 7 and below: grab a frame through reflective MediaMetadataRetriever, and at SDK 5 or
        // above also store it in the MediaStore.
        if (Build.VERSION.SDK_INT <= 7) {
            Bitmap orig = createVideoThumbnail(file);
            if (orig != null) {
                bmp = createThumbnailBitmap(orig, orig.getWidth(), orig.getHeight());

                // サムネイルを作成
                if (Build.VERSION.SDK_INT >= 5) {
                    // saveMediaStoreThumbnail recycles what it receives, so when bmp is the same
                    // object as orig a copy is stored to keep the returned bmp usable; otherwise
                    // orig itself is stored and consumed.
                    ThumbnailUtils.saveMediaStoreThumbnail(
                            bmp == orig ? orig.copy(orig.getConfig(), false) : orig, cr, id);
                }
            }
            DebugUtil.LOG.d(TAG, "create thumbnail MediaMetadataRetriever = " + orig);
        } else {
            Bitmap orig;
            // From SDK 11 the MediaStore supplies its mini thumbnail by id; for SDK 8 to 10 the
            // platform ThumbnailUtils is called through reflection.
            if (Build.VERSION.SDK_INT >= 11) {
                orig = ThumbnailUtils.getThumbnail(cr, Long.parseLong(id));
            } else {
                orig = ThumbnailUtils.createVideoThumbnail(file);
            }
            if (orig != null) {
                bmp = createThumbnailBitmap(orig, orig.getWidth(), orig.getHeight());
            }
            DebugUtil.LOG.d(TAG, "create thumbnail ThumbnailUtils = " + orig);
        }

        return bmp;
    }

    /**
     * サムネイルBitmapを生成する。長さ制限をかけ、大きかったら縮める。その後画像の短い方に合わせあまったところを切る。
     */
    private Bitmap createThumbnailBitmap(Bitmap orig, int width, int height) {

        DebugUtil.LOG.d(TAG, "createThumbnailBitmap(): start: orig=(%d,%d)",
                orig.getWidth(), orig.getHeight());

        // Set once a scaled copy exists, so only that copy, never the caller's bitmap, is recycled
        // after cropping.
        boolean noOrig = false;
        // Worked example: 400x300 gives scale 150/300=0.5, a 200x150 copy, then a crop at
        // x=(200-150)/2=25 to 150x150.
        if (width > THUMBNAIL_LENGTH && height > THUMBNAIL_LENGTH) {
            // 短辺をサムネイルの長さに合わせる
            float scale;
            if (width < height) {
                scale = (float) THUMBNAIL_LENGTH / (float) width;
            } else {
                scale = (float) THUMBNAIL_LENGTH / (float) height;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            orig = Bitmap.createBitmap(
                    orig, 0, 0, width, height, matrix, false);
            noOrig = true;

            // The compound multiply truncates the float product back to int.
            width *= scale;
            height *= scale;
        }

        // A square result is returned as is, which may be the caller's own bitmap; callers compare
        // identity before recycling.
        if (width == height) {
            // そのまま
            DebugUtil.LOG.d(TAG, "createThumbnailBitmap(): finish: trim=(%d,%d)=orig",
                    orig.getWidth(), orig.getHeight());
            return orig;
        }

        int size, x = 0, y = 0;
        // Otherwise the centred square of the short side is cut out, e.g. an unscaled 300x100
        // yields 100x100 starting at x=100.
        if (width > height) {
            // 横長の場合
            size = height;
            x = (width - height) / 2;
        } else {
            // 縦長の場合
            size = width;
            y = (height - width) / 2;
        }

        Bitmap trim = Bitmap.createBitmap(orig, x, y, size, size);
        // trim is always a new bitmap here because size is smaller than the long side, so
        // recycling the scaled copy cannot free the result.
        if (noOrig && !orig.isRecycled()) {
            orig.recycle();
        }

        DebugUtil.LOG.d(TAG, "createThumbnailBitmap(): finish: trim=(%d,%d)",
                trim.getWidth(), trim.getHeight());

        return trim;
    }

    /**
     * Captures one frame through MediaMetadataRetriever looked up by reflection, calling setMode,
     * setDataSource and captureFrame in that order; any failure is logged and null is returned.
     */
    static Bitmap createVideoThumbnail(String filePath) {
        Class<?> clazz = null;
        Object instance = null;

        Bitmap bitmap = null;

        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            Constructor<?> constructor = clazz.getConstructor();
            instance = constructor.newInstance();

            Method method = clazz.getMethod("setMode", int.class);
            method.invoke(instance, /* MODE_CAPTURE_FRAME_ONLY */2);

            method = clazz.getMethod("setDataSource", String.class);
            method.invoke(instance, filePath);

            method = clazz.getMethod("captureFrame");
            bitmap = (Bitmap) method.invoke(instance);
        } catch (Throwable tr) {
            DebugUtil.printStackTrace(tr);
        } finally {
            // release is attempted whenever the class loaded, even if construction failed; then
            // instance is null, the reflective call throws and that is only logged.
            if (clazz != null) {
                try {
                    Method method = clazz.getMethod("release");
                    method.invoke(instance);
                } catch (Throwable tr) {
                    DebugUtil.printStackTrace(tr);
                }
            }
        }

        return bitmap;
    }

    // 動画サムネイルの取得・保存を行うユーティリティ
    static class ThumbnailUtils {

        private static final String TAG = "ThumbnailUtils";

        /**
         * getThumbnailPath reads only the thumbnail file path column.
         */
        private static final String[] THUMBNAIL_COLUMNS = new String[] {
            MediaStore.Video.Thumbnails.DATA
        };
        /**
         * Matches one video id and one thumbnail kind; getThumbnailPath uses it for both the
         * lookup and the delete of a stale row.
         */
        private static final String THUMB_SELECTION = MediaStore.Video.Thumbnails.VIDEO_ID
                + "=? AND " + MediaStore.Video.Thumbnails.KIND
                + "=?";

        /**
         * If thumbnail isn't exist or old thumbnail, return null
         */
        static String getThumbnailPath(ContentResolver cr, Date modified, String videoId) {
            if (modified == null || videoId == null) {
                return null;
            }

            // -1 marks an id that failed to parse, and such ids return null without querying.
            long id = -1;
            try {
                id = Long.parseLong(videoId);
            } catch (Throwable tr) {
            }
            if (id == -1) {
                return null;
            }

            String file = null;
            String[] selectionArgs = new String[] {
                    String.valueOf(id),
                    String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)
            };
            Cursor c = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                    THUMBNAIL_COLUMNS, THUMB_SELECTION, selectionArgs, null);
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        File thumb = new File(c.getString(0));
                        // A thumbnail file older than the video's modified time, or one missing on
                        // disk, is deleted together with its MediaStore row, and null is returned.
                        if ((thumb.isFile() && thumb.lastModified() < modified.getTime())
                                || !thumb.exists()) {
                            // old thumbnail or thumbnail doesn't exist
                            DebugUtil.LOG.d(TAG, "old movie thumbnail! " + c.getString(0));
                            thumb.delete();
                            cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                    THUMB_SELECTION, selectionArgs);
                            file = null;
                        } else {
                            file = c.getString(0);
                        }
                    }
                } finally {
                    c.close();
                }
            }

            return file;
        }

        /**
         * Same find-or-insert-then-write sequence as the photo version, but on video thumbnails;
         * past the null check the bitmap is recycled in every outcome, so callers must not use it
         * afterwards.
         */
        static void saveMediaStoreThumbnail(Bitmap bitmap, ContentResolver cr, String id) {
            if (id == null || bitmap == null) {
                return;
            }
            try {
                Uri thumbnailUri = null;
                Uri baseUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                String[] columns = new String[] {
                        MediaStore.Video.Thumbnails._ID
                };
                final String whereClause = MediaStore.Video.Thumbnails.VIDEO_ID
                        + "=? AND " + MediaStore.Video.Thumbnails.KIND
                        + "=?";
                String[] selectionArgs = new String[] {
                        id,
                        String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)
                };
                Cursor c = cr.query(baseUri, columns, whereClause, selectionArgs, null);
                if (c != null) {
                    if (c.moveToNext()) {
                        thumbnailUri = ContentUris.withAppendedId(baseUri, c.getLong(0));
                    }
                    c.close();
                }
                if (thumbnailUri == null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Thumbnails.KIND, MediaStore.Video.Thumbnails.MINI_KIND);
                    values.put(MediaStore.Video.Thumbnails.VIDEO_ID, Long.parseLong(id));
                    values.put(MediaStore.Video.Thumbnails.HEIGHT, bitmap.getHeight());
                    values.put(MediaStore.Video.Thumbnails.WIDTH, bitmap.getWidth());
                    thumbnailUri = cr.insert(baseUri, values);
                }
                if (thumbnailUri == null) {
                    return;
                }
                OutputStream thumbOut = cr.openOutputStream(thumbnailUri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
                    DebugUtil.LOG.d(TAG, "thumbnail save ok");
                } finally {
                    thumbOut.close();
                }
            } catch (Throwable tr) {
                DebugUtil.LOG.w(tr, TAG);
            } finally {
                bitmap.recycle();
            }
        }

        /**
         * Calls the platform android.media.ThumbnailUtils.createVideoThumbnail with MINI_KIND by
         * reflection; an exception thrown inside it is unwrapped before logging, and any failure
         * yields null.
         */
        static Bitmap createVideoThumbnail(String filePath) {
            Bitmap bitmap = null;
            try {
                Class<?> thumbUtilClass = Class.forName("android.media.ThumbnailUtils");
                Method method = thumbUtilClass.getMethod("createVideoThumbnail",
                        String.class, int.class);
                bitmap = (Bitmap) method.invoke(null, filePath,
                        MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (InvocationTargetException ex) {
                DebugUtil.LOG.w(ex.getCause(), TAG);
            } catch (Throwable tr) {
                tr.printStackTrace();
                DebugUtil.LOG.w(tr, TAG);
            }
            return bitmap;
        }

        /**
         * Delegates to the MediaStore with MINI_KIND and no decode options.
         */
        static Bitmap getThumbnail(ContentResolver cr, long id) {
            return MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
    }
}
