/*
 * Stand-in for the Android host's media provider (authority "media": MediaStore.Images, MediaStore.Video and
 * their thumbnails, and the media scanner's state), which Robolectric does not have. A small SQLite-backed
 * ContentProvider with the columns the app reads; register() installs it in the running Robolectric host, as
 * Android has it installed on a device. Rows are what the host's scanner or camera would add: insert through
 * the ContentResolver (MediaStore.Images.Media.EXTERNAL_CONTENT_URI ...).
 */
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1, IMAGE_ID = 2, VIDEO = 3, VIDEO_ID = 4, IMAGE_THUMBS = 5, IMAGE_THUMB_ID = 6,
            VIDEO_THUMBS = 7, VIDEO_THUMB_ID = 8, SCANNER = 9;
    private static final String[] TABLES = { null, "images", "images", "video", "video", "thumbnails", "thumbnails",
            "videothumbnails", "videothumbnails" };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "none/media_scanner", SCANNER);   // before the "*" volumes, which would take "none"
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGE_ID);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/images/thumbnails", IMAGE_THUMBS);
        MATCHER.addURI(AUTHORITY, "*/images/thumbnails/#", IMAGE_THUMB_ID);
        MATCHER.addURI(AUTHORITY, "*/video/thumbnails", VIDEO_THUMBS);
        MATCHER.addURI(AUTHORITY, "*/video/thumbnails/#", VIDEO_THUMB_ID);
    }

    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
            + " _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER,"
            + " datetaken INTEGER, latitude DOUBLE, longitude DOUBLE, width INTEGER, height INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, description TEXT";

    private SQLiteOpenHelper mHelper;

    /** Installs a fresh media provider in the running Robolectric host (the host's part on a device). */
    public static void register() {
        HostProviders.register(new MediaProvider(), AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "hoststub_media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ", orientation INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER, resolution TEXT)");
                String thumbs = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, kind INTEGER, width INTEGER,"
                        + " height INTEGER";
                db.execSQL("CREATE TABLE thumbnails (" + thumbs + ", image_id INTEGER)");
                db.execSQL("CREATE TABLE videothumbnails (" + thumbs + ", video_id INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        // Only image and video URIs and the scanner state are matched here, so an audio, file or
        // other MediaStore URI throws IllegalArgumentException in this stub, while Android's media
        // provider serves those URIs.
        if (code == UriMatcher.NO_MATCH) throw new IllegalArgumentException("Unknown URI " + uri);
        return code;
    }

    /** The URI names one row (by its _id). */
    private static boolean namesRow(int code) {
        return code % 2 == 0 && code != SCANNER;
    }

    /** The caller's selection, narrowed to the row the URI names, if it names one. */
    private static String where(int code, String selection) {
        return namesRow(code) ? HostProviders.and("_id=?", selection) : selection;
    }

    private static String[] whereArgs(int code, Uri uri, String[] selectionArgs) {
        return namesRow(code) ? HostProviders.concat(new String[] {uri.getLastPathSegment()}, selectionArgs)
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        if (code == SCANNER) {
            // No volume is being scanned: the scanner state has a column and no row.
            return new MatrixCursor(new String[] { MediaStore.MEDIA_SCANNER_VOLUME });
        }
        Cursor c = mHelper.getReadableDatabase().query(TABLES[code], projection, where(code, selection),
                whereArgs(code, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        // Inserting into the scanner URI throws in this stub, while Android's media provider
        // accepts that insert and records the volume being scanned.
        if (namesRow(code) || code == SCANNER) throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        if (code == IMAGES || code == VIDEO) {
            long now = System.currentTimeMillis() / 1000;
            String data = v.getAsString(MediaStore.MediaColumns.DATA);
            File file = data == null ? null : new File(data);
            if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) v.put(MediaStore.MediaColumns.DATE_ADDED, now);
            if (!v.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
                v.put(MediaStore.MediaColumns.DATE_MODIFIED, file != null && file.exists() ? file.lastModified() / 1000 : now);
            }
            if (file != null) {
                if (!v.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                if (!v.containsKey(MediaStore.MediaColumns.SIZE)) v.put(MediaStore.MediaColumns.SIZE, file.length());
                File parent = file.getParentFile();
                if (parent != null && !v.containsKey("bucket_id")) {
                    v.put("bucket_id", String.valueOf(parent.getPath().toLowerCase().hashCode()));
                    v.put("bucket_display_name", parent.getName());
                }
            }
        }
        long id = mHelper.getWritableDatabase().insert(TABLES[code], null, v);
        if (id < 0) return null;
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == SCANNER) return 0;
        int n = mHelper.getWritableDatabase().update(TABLES[code], values, where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == SCANNER) return 0;
        int n = mHelper.getWritableDatabase().delete(TABLES[code], where(code, selection),
                whereArgs(code, uri, selectionArgs));
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
            case IMAGES: return "vnd.android.cursor.dir/image";
            case IMAGE_ID: return "vnd.android.cursor.item/image";
            case VIDEO: return "vnd.android.cursor.dir/video";
            case VIDEO_ID: return "vnd.android.cursor.item/video";
            default: return null;
        }
    }
}
