/*
 * A disk cache for feed XML and JPEG images that keeps an index in an SQLite database and the
 * bytes in files under a base directory. The get methods read on the caller's thread. They first
 * look in mRawBypass for a task still queued under the same key, and otherwise query the table for
 * the cache time and the expired flag, then read the file named by the key or by that time.
 * Writes, expirations and deletions are Runnable tasks that register themselves in mRawBypass, run
 * one at a time on a single low-priority worker thread, and unregister when done. The byte
 * counters mUsedBytes and mAvailableBytes are guarded by mLock and drive an auto-delete that
 * evicts the oldest images and switches the cache off when free space stays low. The get, put,
 * expire and delete methods do nothing until enableCacheManager has found an existing base
 * directory.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.StatFs;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


/**
 * Fields set by enableCacheManager only have meaning while mEnabled is true. The public methods
 * read mEnabled without taking mLock. Table names are compared with == in several places, so every
 * table argument must be one of the Tables constants, not an equal string built elsewhere.
 */
public class CacheManager {

    private static final String TAG = "CacheManager";
    /**
     * Passed to Context.openOrCreateDatabase, so the index lives in the app's database directory,
     * not under mBaseDir.
     */
    public static final String DB_NAME = "cache";

    /**
     * prepareDB drops and recreates every table whenever the stored version differs from this
     * value, so raising it discards all cached rows on the next enable.
     */
    private static final int DB_VERSION = 3;

    /**
     * Twelve table names. FEED holds the fixed-type feeds and is keyed by feed_type. The image
     * tables are keyed by file_id, and the other feed tables by uri, or by feed_type for the ones
     * created with that column first.
     */
    private static class Tables {

        static final String FEED = "feed";
        static final String DATE_FEED = "date_feed";
        static final String DIARY_DATE_FEED = "diary_date_feed";
        static final String DIARY_FEED = "diary_feed";
        static final String FILE_FEED = "file_feed";
        static final String THUMBNAIL_FEED = "thumbnail_feed";
        static final String THUMBNAIL_IMAGE = "thumbnail_image";
        static final String PREVIEW_IMAGE = "preview_image";
        static final String COMMON_FEED = "common_feed";
        static final String SYNC_FEED = "sync_feed";
        static final String SCENE_FEED = "scene_feed";
        static final String FACE_FEED = "face_feed";

    }

    /**
     * The first column passed to doCreateTable becomes the table's PRIMARY KEY, so each key value
     * appears in at most one row.
     */
    private static class Columns {

        static final String FEED_TYPE = "feed_type";
        static final String URI = "feed_uri";
        static final String CACHE_TIME = "cache_time";
        static final String EXPIRED = "feed_expired";

        static final String FILE_ID = "file_id";
        static final String FILE_SIZE = "file_size";

    }

    /**
     * Values stored in the feed_type column of FEED. Each one pairs with the file name of the same
     * member in Feeds.
     */
    private static class FeedTypes {

        static final String PHOTO_ALBUM = "1";
        static final String PHOTO_TAG = "2";
        static final String PHOTO_PLACE = "3";
        static final String TAG_LIST = "4";
        static final String MOVIE_ALBUM = "5";
        static final String MOVIE_TAG = "6";
        static final String MOVIE_PLACE = "7";
        static final String FILE_TAG = "8";
        static final String FILE_PLACE = "9";
        static final String FILE_TYPE = "10";
        static final String PHOTO_SCENE_CATEGORY_LIST = "19";
    }

    /**
     * Fixed file names under mFeedDir for FEED rows. A row stored with a null file name uses
     * "<cacheTime>.xml" instead, so each write gets a new file.
     */
    private static class Feeds {

        static final String PHOTO_ALBUM = "feed1.xml";
        static final String PHOTO_TAG = "feed2.xml";
        static final String PHOTO_PLACE = "feed3.xml";
        static final String TAG_LIST = "feed4.xml";
        static final String MOVIE_ALBUM = "feed5.xml";
        static final String MOVIE_TAG = "feed6.xml";
        static final String MOVIE_PLACE = "feed7.xml";
        static final String FILE_TAG = "feed8.xml";
        static final String FILE_PLACE = "feed9.xml";
        static final String FILE_TYPE = "feed10.xml";
        static final String PHOTO_SCENE_CATEGORY_LIST = "feed19.xml";
    }

    /**
     * One row of an image table, collected by doDeleteImageFromOldest so that rows from both image
     * tables can be sorted together by age.
     */
    private static class ImageInfo {

        /**
         * The ternary comparison avoids casting a long difference to int, which could overflow and
         * flip the sign for times far apart.
         */
        static final Comparator<ImageInfo> cacheTimeAscendingOrder = new Comparator<ImageInfo>() {

            public int compare(ImageInfo o1, ImageInfo o2) {
                return (o1.cacheTime < o2.cacheTime) ? -1 : (o1.cacheTime > o2.cacheTime) ? 1 : 0;
            }

        };

        String table;
        File dir;
        String fileId;
        long cacheTime;
        int fileSize;

    }

    /**
     * Byte sizes below are expressed in mebibytes (1024 * 1024 bytes).
     */
    private static final long MEGABYTES = 1024L * 1024L;

    /**
     * Durations in milliseconds, chosen by the cache-expiry preference in isCacheTimeExpired.
     */
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;
    private static final long WEEK = 7L * DAY;
    /**
     * INFINITY as the allowed age means the age check "now - cacheTime > d" is never true for a
     * cache time at or after the epoch, so entries never expire by age.
     */
    private static final long INFINITY = Long.MAX_VALUE;
    private static final long SECOND = 1000L;

    /**
     * Auto-delete starts when used bytes exceed 200 MB or available bytes fall under 20 MB.
     */
    private static final long AVAILABLE_BYTES_LIMIT = 20L * MEGABYTES;
    private static final long USED_BYTES_LIMIT = 200L * MEGABYTES;
    /**
     * Eviction then runs until used bytes would fall under 180 MB and at least 40 MB are
     * available. The gap between the start limits and these goals keeps one more put from starting
     * another eviction right away.
     */
    private static final long AVAILABLE_BYTES_DELETE_GOAL = 40L * MEGABYTES;
    private static final long USED_BYTES_DELETE_GOAL = 180L * MEGABYTES;

    /**
     * Guards enable and disable, the byte counters, cache-time generation and
     * mAutoDeleteScheduled. Task bookkeeping uses mRawBypass's own monitor instead.
     */
    private Object mLock = new Object();

    /**
     * Passed to Util.encodeAes and Util.decodeAes for feed files. Image files are written and read
     * as raw bytes. It is set by enableCacheManager and cleared by disableCacheManager.
     */
    private String mSecretText;
    private SharedPreferences mSharedPreferences;

    private boolean mEnabled;

    /**
     * mBaseDir must already exist for enable to succeed. The three subdirectories are created
     * lazily, by mkdirs in a put task's retry.
     */
    private File mBaseDir;
    private File mFeedDir;
    private File mThumbnailDir;
    private File mPreviewDir;
    /**
     * Created by enableCacheManager with exactly one worker, so tasks run strictly in the order
     * they were queued.
     */
    private ThreadPoolExecutor mThreadPool;

    /**
     * mAvailableBytes is read from StatFs at enable and on refreshAvailableBytes. In between it is
     * adjusted by each image write and delete, so it is an estimate. mUsedBytes counts only image
     * bytes that have index rows.
     */
    private long mAvailableBytes;
    private long mUsedBytes;
    /**
     * The last value handed out by generateCacheTime. Cache times double as file names, so they
     * must not repeat.
     */
    private long mLastCacheTime;
    /**
     * Sweep threshold for doDeleteInvalidCacheFile. Its starting value of -1 is below any file
     * name a cache time produces, and doAutoDelete always resets it before sweeping.
     */
    private long mOldestCacheTime;

    /**
     * True while an AutoDeleteTask is queued or running, so startAutoDelete queues at most one at
     * a time.
     */
    private boolean mAutoDeleteScheduled;

    private SQLiteDatabase mDatabase;

    private OnDeleteAllListener mOnDeleteAllListener;

    /**
     * mRawBypass is declared further down without an initializer. It must be created here because
     * disableCacheManager, which enable calls first, clears it.
     */
    public CacheManager() {
        mRawBypass = new HashMap<String, Object>();
    }

    /**
     * Calls disable first, so enabling again tears down the previous pool and database. If baseDir
     * does not exist, mEnabled stays false, but mSecretText, mSharedPreferences and mBaseDir are
     * still assigned. The database is opened and prepared before doGetUsedBytes queries it, the
     * pool exists before startAutoDelete schedules onto it, and mEnabled is set last.
     */
    public void enableCacheManager(Context context, File baseDir, SharedPreferences sp) {
        synchronized (mLock) {
            disableCacheManager();
            mSecretText = getClass().getName();
            mSharedPreferences = sp;
            mBaseDir = baseDir;
            if (mBaseDir.exists()) {
                mFeedDir = new File(mBaseDir, ".feed");
                mThumbnailDir = new File(mBaseDir, ".thumbs");
                mPreviewDir = new File(mBaseDir, ".view");

                // A null factory gives default cursors.
                final SQLiteDatabase.CursorFactory cursorFactory = null;
                mDatabase = context.openOrCreateDatabase(DB_NAME,
                        SQLiteDatabase.OPEN_READWRITE, cursorFactory);

                prepareDB();

                mAvailableBytes = getAvailableBytes();
                mUsedBytes = doGetUsedBytes();

                DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
                DebugUtil.LOG.d(TAG, "mUsedBytes=%,d", mUsedBytes);

                // Seeding with the current time makes the first generated cache time at least one
                // millisecond later than any time issued before this enable in the same clock.
                mLastCacheTime = System.currentTimeMillis();
                mOldestCacheTime = -1L;

                // One core and one maximum thread. The 3-second keep-alive does not apply to the
                // core thread. SimpleBlockingQueue always accepts an offer, so execute never
                // rejects a task while the pool is running.
                mThreadPool = new ThreadPoolExecutor(1, 1, 3L, TimeUnit.SECONDS,
                        new SimpleBlockingQueue<Runnable>(),
                        new MyThreadFactory());

                mThreadPool.prestartCoreThread();

                // Can queue an eviction at once when the space measured at start-up is already
                // past a limit.
                startAutoDelete();

                mEnabled = true;
            }
        }
    }

    /**
     * mEnabled goes false first, so public calls stop scheduling. shutdownNow drops the queued
     * tasks and interrupts the worker. The delete loops check Thread.interrupted and abort. The
     * database is closed only after the worker has stopped or the 3-second wait has run out.
     */
    public void disableCacheManager() {
        synchronized (mLock) {
            mEnabled = false;
            mSecretText = null;
            if (mThreadPool != null) {
                mThreadPool.shutdownNow();
                try {
                    mThreadPool.awaitTermination(3L, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DebugUtil.LOG.w(e, TAG);
                    // Restores the interrupt flag swallowed by the catch, so the caller can still
                    // see it.
                    Thread.currentThread().interrupt();
                }
                mThreadPool = null;
                // Any queued AutoDeleteTask was dropped by shutdownNow, so the flag must be reset
                // or startAutoDelete would never queue another one.
                mAutoDeleteScheduled = false;
            }
            if (mDatabase != null) {
                mDatabase.close();
                mDatabase = null;
            }
            mSharedPreferences = null;
            // Entries for tasks that will never run must not keep hiding or serving data after a
            // later enable.
            mRawBypass.clear();
        }
    }

    /**
     * A plain read of the field without mLock. A concurrent disable may not be seen at once.
     */
    public boolean isCacheManagerEnabled() {
        return mEnabled;
    }

    /**
     * Each one-argument getter passes ignoreExpired false, so an entry that is flagged expired or
     * too old yields null.
     */
    public byte[] getPhotoAlbumCategoryList() {
        return getPhotoAlbumCategoryList(false);
    }

    /**
     * Returns null when disabled, on a miss, on expiry unless ignoreExpired is set, or when the
     * read or decode fails with an error getFeed catches.
     */
    public byte[] getPhotoAlbumCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.PHOTO_ALBUM, null,
                    mFeedDir, Feeds.PHOTO_ALBUM, ignoreExpired);
        }
        return result;
    }

    public byte[] getPhotoTagCategoryList() {
        return getPhotoTagCategoryList(false);
    }

    public byte[] getPhotoTagCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.PHOTO_TAG, null,
                    mFeedDir, Feeds.PHOTO_TAG, ignoreExpired);
        }
        return result;
    }

    /**
     * A null uri throws NullPointerException even while the cache is disabled.
     */
    public byte[] getPhotoPlaceCategoryList(Uri uri) {
        return getPhotoPlaceCategoryList(uri, false);
    }

    /**
     * FEED keeps one row per type, and doPutFeed matches on the type alone. A database hit also
     * needs the stored uri to equal this one, so storing a second uri replaces the first.
     */
    public byte[] getPhotoPlaceCategoryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.PHOTO_PLACE, uri,
                    mFeedDir, Feeds.PHOTO_PLACE, ignoreExpired);
        }
        return result;
    }

    public byte[] getTagList() {
        return getTagList(false);
    }

    public byte[] getTagList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.TAG_LIST, null,
                    mFeedDir, Feeds.TAG_LIST, ignoreExpired);
        }
        return result;
    }

    public byte[] getMovieAlbumCategoryList() {
        return getMovieAlbumCategoryList(false);
    }

    public byte[] getMovieAlbumCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.MOVIE_ALBUM, null,
                    mFeedDir, Feeds.MOVIE_ALBUM, ignoreExpired);
        }
        return result;
    }

    public byte[] getMovieTagCategoryList() {
        return getMovieTagCategoryList(false);
    }

    public byte[] getMovieTagCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.MOVIE_TAG, null,
                    mFeedDir, Feeds.MOVIE_TAG, ignoreExpired);
        }
        return result;
    }

    public byte[] getMoviePlaceCategoryList(Uri uri) {
        return getMoviePlaceCategoryList(uri, false);
    }

    public byte[] getMoviePlaceCategoryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.MOVIE_PLACE, uri,
                    mFeedDir, Feeds.MOVIE_PLACE, ignoreExpired);
        }
        return result;
    }

    public byte[] getFileTagCategoryList() {
        return getFileTagCategoryList(false);
    }

    public byte[] getFileTagCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.FILE_TAG, null,
                    mFeedDir, Feeds.FILE_TAG, ignoreExpired);
        }
        return result;
    }

    public byte[] getFilePlaceCategoryList(Uri uri) {
        return getFilePlaceCategoryList(uri, false);
    }

    public byte[] getFilePlaceCategoryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.FILE_PLACE, uri,
                    mFeedDir, Feeds.FILE_PLACE, ignoreExpired);
        }
        return result;
    }

    public byte[] getFileTypeList() {
        return getFileTypeList(false);
    }

    public byte[] getFileTypeList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.FILE_TYPE, null,
                    mFeedDir, Feeds.FILE_TYPE, ignoreExpired);
        }
        return result;
    }

    public byte[] getDateCategoryList(Uri uri) {
        return getDateCategoryList(uri, false);
    }

    /**
     * DATE_FEED rows are keyed by uri alone, and the file is named by the row's cache time.
     */
    public byte[] getDateCategoryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.DATE_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getDiaryDateCategoryList(Uri uri) {
        return getDiaryDateCategoryList(uri, false);
    }

    public byte[] getDiaryDateCategoryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.DIARY_DATE_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getDiaryList(Uri uri) {
        return getDiaryList(uri, false);
    }

    public byte[] getDiaryList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.DIARY_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getFileList(Uri uri) {
        return getFileList(uri, false);
    }

    public byte[] getFileList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FILE_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getThumbnailList(Uri uri) {
        return getThumbnailList(uri, false);
    }

    /**
     * The free space is refreshed from StatFs before the enabled check, so the refresh also runs
     * while the cache is disabled.
     */
    public byte[] getThumbnailList(Uri uri, boolean ignoreExpired) {
        if (uri == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        refreshAvailableBytes();
        if (mEnabled) {
            result = getFeed(Tables.THUMBNAIL_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getThumbnailImage(String fileId, Date lastModified) {
        return getThumbnailImage(fileId, lastModified, false);
    }

    /**
     * A null lastModified returns null without a lookup. A hit also needs the cached copy's time
     * to be at or after lastModified.
     */
    public byte[] getThumbnailImage(String fileId, Date lastModified, boolean ignoreExpired) {
        if (fileId == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if ((lastModified != null) && mEnabled) {
            result = getImage(Tables.THUMBNAIL_IMAGE, mThumbnailDir, fileId, lastModified,
                    ignoreExpired);
        }
        return result;
    }

    public byte[] getPreviewImage(String fileId, Date lastModified) {
        return getPreviewImage(fileId, lastModified, false);
    }

    /**
     * Refreshes the free space only when lastModified is non-null, and does so before the enabled
     * check.
     */
    public byte[] getPreviewImage(String fileId, Date lastModified, boolean ignoreExpired) {
        if (fileId == null) {
            throw new NullPointerException();
        }
        byte[] result = null;
        if (lastModified != null) {
            refreshAvailableBytes();
            if (mEnabled) {
                result = getImage(Tables.PREVIEW_IMAGE, mPreviewDir, fileId, lastModified,
                        ignoreExpired);
            }
        }
        return result;
    }

    /**
     * name is used as the feed type and subName as a fixed file name. With a null name the row is
     * keyed by uri, which must then be non-null. With a null subName the file is named by cache
     * time.
     */
    public byte[] getCommonFeed(Uri uri, String name, String subName, boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.COMMON_FEED, name, uri, mFeedDir, subName, ignoreExpired);
        }
        return result;
    }

    public byte[] getSyncFeed(Uri uri, String name, String subName, boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.SYNC_FEED, name, uri, mFeedDir, subName, ignoreExpired);
        }
        return result;
    }

    public byte[] getSceneCategoryList() {
        return getSceneCategoryList(false);
    }

    public byte[] getSceneCategoryList(boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FEED, FeedTypes.PHOTO_SCENE_CATEGORY_LIST, null,
                    mFeedDir, Feeds.PHOTO_SCENE_CATEGORY_LIST, ignoreExpired);
        }
        return result;
    }

    /**
     * No null check here. A null uri fails inside getFeed with a NullPointerException when the
     * cache is enabled.
     */
    public byte[] getSceneList(Uri uri) { return getSceneList(uri, false); }

    public byte[] getSceneList(Uri uri, boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.SCENE_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    public byte[] getEstimateFaceList(Uri uri, boolean ignoreExpired) {
        byte[] result = null;
        if (mEnabled) {
            result = getFeed(Tables.FACE_FEED, null, uri, mFeedDir, null, ignoreExpired);
        }
        return result;
    }

    /**
     * The write happens later on the worker. Until then the PutFeedTask registered in mRawBypass
     * lets a getter return these same bytes.
     */
    public void putPhotoAlbumCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.PHOTO_ALBUM, null,
                    mFeedDir, Feeds.PHOTO_ALBUM, data);
        }
    }

    public void putPhotoTagCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.PHOTO_TAG, null,
                    mFeedDir, Feeds.PHOTO_TAG, data);
        }
    }

    /**
     * Both arguments are checked even when the cache is disabled. The single FEED row for this
     * type is replaced whatever uri it held before.
     */
    public void putPhotoPlaceCategoryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.PHOTO_PLACE, uri,
                    mFeedDir, Feeds.PHOTO_PLACE, data);
        }
    }

    public void putTagList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.TAG_LIST, null,
                    mFeedDir, Feeds.TAG_LIST, data);
        }
    }

    public void putMovieAlbumCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.MOVIE_ALBUM, null,
                    mFeedDir, Feeds.MOVIE_ALBUM, data);
        }
    }

    public void putMovieTagCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.MOVIE_TAG, null,
                    mFeedDir, Feeds.MOVIE_TAG, data);
        }
    }

    public void putMoviePlaceCategoryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.MOVIE_PLACE, uri,
                    mFeedDir, Feeds.MOVIE_PLACE, data);
        }
    }

    public void putFileTagCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.FILE_TAG, null,
                    mFeedDir, Feeds.FILE_TAG, data);
        }
    }

    public void putFilePlaceCategoryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.FILE_PLACE, uri,
                    mFeedDir, Feeds.FILE_PLACE, data);
        }
    }

    public void putFileTypeList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.FILE_TYPE, null,
                    mFeedDir, Feeds.FILE_TYPE, data);
        }
    }

    public void putDateCategoryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.DATE_FEED, null, uri, mFeedDir, null, data);
        }
    }

    public void putDiaryDateCategoryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.DIARY_DATE_FEED, null, uri, mFeedDir, null, data);
        }
    }

    public void putDiaryList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.DIARY_FEED, null, uri, mFeedDir, null, data);
        }
    }

    public void putFileList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FILE_FEED, null, uri, mFeedDir, null, data);
        }
    }

    public void putThumbnailList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.THUMBNAIL_FEED, null, uri, mFeedDir, null, data);
        }
    }

    /**
     * The cache time is taken now, on the caller's thread. A later getPreviewImage hits only if
     * its lastModified is no later than that time.
     */
    public void putPreviewImage(String fileId, byte[] data) {
        if ((fileId == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putImage(Tables.PREVIEW_IMAGE, fileId, mPreviewDir, data);
        }
    }

    public void putThumbnailImage(String fileId, byte[] data) {
        if ((fileId == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putImage(Tables.THUMBNAIL_IMAGE, fileId, mThumbnailDir, data);
        }
    }

    /**
     * name and uri must not both be null. schedule builds its key from the uri when name is null,
     * so a null uri as well throws NullPointerException on the caller's thread.
     */
    public void putCommonFeed(Uri uri, String name, String subName, byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.COMMON_FEED, name, uri, mFeedDir, subName, data);
        }
    }

    public void putSyncFeed(Uri uri, String name, String subName, byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.SYNC_FEED, name, uri, mFeedDir, subName, data);
        }
    }

    public void putSceneCategoryList(byte[] data) {
        if (data == null) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FEED, FeedTypes.PHOTO_SCENE_CATEGORY_LIST, null,
                    mFeedDir, Feeds.PHOTO_SCENE_CATEGORY_LIST, data);
        }
    }

    public void putSceneList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.SCENE_FEED, null, uri, mFeedDir, null, data);
        }
    }

    /**
     * Stores a FACE_FEED row keyed by the uri, under the method name as written. It is read back
     * by getEstimateFaceList.
     */
    public void petEstimateFaceList(Uri uri, byte[] data) {
        if ((uri == null) || (data == null)) {
            throw new NullPointerException();
        }
        if (mEnabled) {
            putFeed(Tables.FACE_FEED, null, uri, mFeedDir, null, data);
        }
    }

    /**
     * Covers the ten feed tables and leaves the two image tables alone. Each task, as soon as it
     * is scheduled, flags queued puts in its table as expired and registers itself at table level,
     * so getFeed misses, unless ignoreExpired is set, before the database update has run.
     */
    public void setAllFeedsExpired() {
        if (mEnabled) {
            new SetFeedExpiredTask(Tables.FEED, null).schedule();
            new SetFeedExpiredTask(Tables.DATE_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.DIARY_DATE_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.DIARY_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.FILE_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.THUMBNAIL_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.COMMON_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.SYNC_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.SCENE_FEED, null).schedule();
            new SetFeedExpiredTask(Tables.FACE_FEED, null).schedule();
        }
    }

    /**
     * If a put for this type is still queued, it is flagged expired and will be written with "Y".
     * Otherwise the task registers under "feed:4" and hides the row until it runs.
     */
    public void setTagListExpired() {
        if (mEnabled) {
            new SetFeedExpiredTask(Tables.FEED, FeedTypes.TAG_LIST).schedule();
        }
    }

    public void setPhotoAlbumListExpired() {
        if (mEnabled) {
            new SetFeedExpiredTask(Tables.FEED, FeedTypes.PHOTO_ALBUM).schedule();
        }
    }

    /**
     * Each of the three place types has one FEED row and one fixed-name file. Only those rows and
     * files are deleted.
     */
    public void deletePlaceCategoryList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.FEED, FeedTypes.PHOTO_PLACE, mFeedDir,
                    Feeds.PHOTO_PLACE).schedule();
            new DeleteFeedTask(Tables.FEED, FeedTypes.MOVIE_PLACE, mFeedDir,
                    Feeds.MOVIE_PLACE).schedule();
            new DeleteFeedTask(Tables.FEED, FeedTypes.FILE_PLACE, mFeedDir,
                    Feeds.FILE_PLACE).schedule();
        }
    }

    /**
     * A null type deletes every DATE_FEED row, along with the time-named file of each one.
     */
    public void deleteDateCategoryList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.DATE_FEED, null, mFeedDir, null).schedule();
        }
    }

    public void deleteDiaryDateCategoryList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.DIARY_DATE_FEED, null, mFeedDir, null).schedule();
        }
    }

    public void deleteDiaryList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.DIARY_FEED, null, mFeedDir, null).schedule();
        }
    }

    public void deleteFileList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.FILE_FEED, null, mFeedDir, null).schedule();
        }
    }

    public void deleteThumbnailList() {
        if (mEnabled) {
            new DeleteFeedTask(Tables.THUMBNAIL_FEED, null, mFeedDir, null).schedule();
        }
    }

    /**
     * A null name deletes every SYNC_FEED row. A non-null subName deletes only that one file,
     * while each row matching the name is still removed.
     */
    public void deleteSyncFeed(String name, String subName) {
        if (mEnabled) {
            new DeleteFeedTask(Tables.SYNC_FEED, name, mFeedDir, subName).schedule();
        }
    }

    /**
     * Clearing the queue drops pending tasks, so queued puts never reach disk. The task that is
     * already running finishes. DeleteAllTask.schedule empties mRawBypass and registers under "",
     * so every lookup then misses until the delete completes. Any queued AutoDeleteTask was
     * dropped too, hence the flag reset.
     */
    public void deleteAll() {
        if (mEnabled) {
            mThreadPool.getQueue().clear();
            new DeleteAllTask().schedule();
            mAutoDeleteScheduled = false;
            Util.removeRootSearch(mSharedPreferences);
        }
    }

    /**
     * Called on the worker thread after the delete, even when the database step failed. An
     * exception it throws is caught and logged.
     */
    public interface OnDeleteAllListener {

        void onDeleteAllComplete();

    }

    public void setOnDeleteAllListener(OnDeleteAllListener listener) {
        mOnDeleteAllListener = listener;
    }

    /**
     * Schedules deletion of both the preview and the thumbnail entry for the file id, each through
     * its own task and bypass entry.
     */
    public void deleteImage(String fileId) {
        if (mEnabled) {
            new DeleteImageTask(Tables.PREVIEW_IMAGE, mPreviewDir, fileId).schedule();
            new DeleteImageTask(Tables.THUMBNAIL_IMAGE, mThumbnailDir, fileId).schedule();
        }
    }

    /**
     * A new database reports version 0, so it takes this path too. There is no migration: every
     * table is dropped and recreated empty, then the version is stored.
     */
    private void prepareDB() {
        if (mDatabase.getVersion() != DB_VERSION) {
            DebugUtil.LOG.d(TAG, "Upgrading database...");

            doDropTable(Tables.FEED);
            doDropTable(Tables.DATE_FEED);
            doDropTable(Tables.DIARY_DATE_FEED);
            doDropTable(Tables.DIARY_FEED);
            doDropTable(Tables.FILE_FEED);
            doDropTable(Tables.THUMBNAIL_FEED);
            doDropTable(Tables.THUMBNAIL_IMAGE);
            doDropTable(Tables.PREVIEW_IMAGE);
            doDropTable(Tables.COMMON_FEED);
            doDropTable(Tables.SYNC_FEED);
            doDropTable(Tables.SCENE_FEED);
            doDropTable(Tables.FACE_FEED);

            doCreateTable(Tables.FEED,
                    Columns.FEED_TYPE, Columns.CACHE_TIME, Columns.URI, Columns.EXPIRED);

            doCreateTable(Tables.DATE_FEED,
                    Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.DIARY_DATE_FEED,
                    Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.DIARY_FEED,
                    Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.FILE_FEED,
                    Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.THUMBNAIL_FEED,
                    Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.THUMBNAIL_IMAGE,
                    Columns.FILE_ID, Columns.CACHE_TIME, Columns.FILE_SIZE);

            doCreateTable(Tables.PREVIEW_IMAGE,
                    Columns.FILE_ID, Columns.CACHE_TIME, Columns.FILE_SIZE);

            doCreateTable(Tables.COMMON_FEED,
                    Columns.FEED_TYPE, Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.SYNC_FEED,
                    Columns.FEED_TYPE, Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.SCENE_FEED,
                    Columns.FEED_TYPE, Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            doCreateTable(Tables.FACE_FEED,
                    Columns.FEED_TYPE, Columns.URI, Columns.CACHE_TIME, Columns.EXPIRED);

            mDatabase.setVersion(DB_VERSION);
        }
    }

    private void doDropTable(String table) {
        mDatabase.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * For example, ("date_feed", "feed_uri", "cache_time", "feed_expired") produces "CREATE TABLE
     * date_feed (feed_uri PRIMARY KEY,cache_time,feed_expired)". The columns get no declared
     * types.
     */
    private void doCreateTable(String table, String pk, String... columns) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ");
        sql.append(table);
        sql.append(" (");
        sql.append(pk);
        sql.append(" PRIMARY KEY");
        for (String s : columns) {
            sql.append(",");
            sql.append(s);
        }
        sql.append(")");
        mDatabase.execSQL(sql.toString());
    }

    /**
     * Both factors are widened to long before multiplying, so the int block count times the block
     * size cannot overflow. A failing StatFs returns 0, which is under AVAILABLE_BYTES_LIMIT, so
     * the next check triggers auto-delete.
     */
    private long getAvailableBytes() {
        long availableBytes;
        try {
            StatFs statFs = new StatFs(mBaseDir.getAbsolutePath());
            availableBytes = (long) statFs.getAvailableBlocks()
                    * (long) statFs.getBlockSize();
        } catch (IllegalArgumentException e) {
            DebugUtil.LOG.w(e, TAG);
            availableBytes = 0;
        }
        return availableBytes;
    }

    /**
     * Replaces the running estimate with a fresh StatFs reading under mLock.
     */
    private void refreshAvailableBytes() {
        synchronized (mLock) {
            mAvailableBytes = getAvailableBytes();
            DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
        }
    }

    /**
     * Sums file_size over both image tables. Feed files are not counted, so the limits apply only
     * to images.
     */
    private long doGetUsedBytes() throws SQLiteException {
        long result = 0;
        final String[] tables = {Tables.THUMBNAIL_IMAGE, Tables.PREVIEW_IMAGE};
        final String[] columns = {"SUM(" + Columns.FILE_SIZE + ")"};
        for (String table : tables) {
            Cursor cr = mDatabase.query(table, columns, null, null, null, null, null);
            try {
                if (cr.moveToNext()) {
                    result += cr.getLong(0);
                }
            } finally {
                cr.close();
            }
        }
        return result;
    }

    /**
     * Image tables have no expired column, so images expire by age alone.
     */
    private boolean isCacheTimeExpired(long cacheTime) {
        return isCacheTimeExpired(cacheTime, "N");
    }

    /**
     * A flag of "Y" always counts as expired. Otherwise the preference picks the allowed age: "1"
     * an hour, "2" a day, "3" a week, anything else unlimited. With "2", an entry cached 25 hours
     * ago is expired, while one exactly 24 hours old is not, because the test is strictly greater.
     */
    private boolean isCacheTimeExpired(long cacheTime, String expired) {
        boolean result;
        if ("Y".equals(expired)) {
            result = true;
        } else {
            long d;
            String timer = Util.getPreferenceCacheExpired(mSharedPreferences);
            if ("1".equals(timer)) {
                d = HOUR;
            } else if ("2".equals(timer)) {
                d = DAY;
            } else if ("3".equals(timer)) {
                d = WEEK;
            } else {
                d = INFINITY;
            }
            result = (System.currentTimeMillis() - cacheTime) > d;
        }
        return result;
    }

    /**
     * A queued PutFeedTask under the key serves its bytes from memory. Any other queued task under
     * the key, or at table or global level, sends the lookup to the database but allows a hit only
     * with ignoreExpired. With no task queued, the row's age and flag decide.
     */
    private byte[] getFeed(String table, String typeId, Uri uri, File dir, String fileName,
        boolean ignoreExpired) {
        byte[] result = null;

        // The key is the type when given, otherwise the uri, which must then be non-null. It
        // matches the key PutFeedTask.schedule uses.
        final Object rawBypass = getRawBypass(table, (typeId != null) ? typeId : uri.toString());
        if (rawBypass instanceof PutFeedTask) {
            final PutFeedTask putFeedTask = (PutFeedTask) rawBypass;
            if (ignoreExpired || !isCacheTimeExpired(putFeedTask.cacheTime, putFeedTask.expired)) {
                result = putFeedTask.data;
                DebugUtil.LOG.d(TAG, "Cache hit: table=%s, type=%s, uri=%s, cacheTime=%s, "
                        + "expired=%s", table, typeId, uri, formatDate(putFeedTask.cacheTime),
                        putFeedTask.expired);
            } else {
                DebugUtil.LOG.d(TAG, "Cache expired: table=%s, typeId=%s, uri=%s, cacheTime=%s, "
                        + "expired=%s", table, typeId, uri, formatDate(putFeedTask.cacheTime),
                        putFeedTask.expired);
            }
        } else {
            final String[] columns = {Columns.CACHE_TIME, Columns.EXPIRED};
            final String selection;
            final String[] selectionArgs;
            // A type plus a uri must match both columns. A type alone matches the FEED row for
            // that type. Otherwise the uri alone is the key.
            if ((typeId != null) && (uri != null)) {
                selection = Columns.FEED_TYPE + "=? AND " + Columns.URI + "=?";
                selectionArgs = new String[]{typeId, uri.toString()};
            } else if (typeId != null) {
                selection = Columns.FEED_TYPE + "=?";
                selectionArgs = new String[]{typeId};
            } else {
                selection = Columns.URI + "=?";
                selectionArgs = new String[]{uri.toString()};
            }
            try {
                Cursor cr = mDatabase.query(table, columns, selection, selectionArgs,
                        null, null,
                        null);
                try {
                    if (cr.moveToNext()) {
                        long cacheTime = cr.getLong(0);
                        String expired = cr.getString(1);
                        // Here a non-null rawBypass is a pending expire, delete or delete-all
                        // task, so the row is treated as stale unless the caller ignores expiry.
                        if (ignoreExpired || ((rawBypass == null)
                                && !isCacheTimeExpired(cacheTime, expired))) {
                            // A null file name falls back to the name doPutFeed gives time-named
                            // feeds, for example 1700000000123 becomes "1700000000123.xml".
                            if (fileName == null) {
                                fileName = cacheTime + ".xml";
                            }
                            DebugUtil.LOG.d(TAG, "Cache hit: table=%s, type=%s, uri=%s, "
                                    + "cacheTime=%s, expired=%s", table, typeId, uri,
                                    formatDate(cacheTime), expired);
                            final File file = new File(dir, fileName);
                            final byte[] encoded = doReadFile(file);
                            result = Util.decodeAes(encoded, mSecretText);
                        } else {
                            DebugUtil.LOG.d(TAG, "Cache expired: table=%s, typeId=%s, uri=%s, "
                                    + "cacheTime=%s, expired=%s", table, typeId, uri,
                                    formatDate(cacheTime), expired);
                        }
                    } else {
                        DebugUtil.LOG.d(TAG, "Cache miss: table=%s, type=%s, uri=%s", table,
                                typeId, uri);
                    }
                } finally {
                    cr.close();
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "getFeed(%s, %s, %s, %s, %s, %s)", table, typeId, uri,
                        dir, fileName, ignoreExpired);
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(e, TAG, "getFeed(%s, %s, %s, %s, %s, %s)", table, typeId, uri,
                        dir, fileName, ignoreExpired);
            }
        }

        return result;
    }

    /**
     * A copy cached before the source's lastModified counts as stale. For example, lastModified
     * 1000 and cacheTime 900 gives a miss even with ignoreExpired.
     */
    private byte[] getImage(String table, File dir, String fileId, Date lastModified,
        boolean ignoreExpired) {
        if (lastModified == null) {
            return null;
        }
        byte[] result = null;

        final Object rawBypass = getRawBypass(table, fileId);
        if (rawBypass instanceof PutImageTask) {
            final PutImageTask putImageTask = (PutImageTask) rawBypass;
            if ((putImageTask.cacheTime >= lastModified.getTime())
                    && (ignoreExpired || !isCacheTimeExpired(putImageTask.cacheTime))) {
                result = putImageTask.data;
                DebugUtil.LOG.d(TAG, "Cache hit: table=%s, fileId=%s, lastModified=%s, "
                        + "cacheTime=%s", table, fileId, formatDate(lastModified),
                        formatDate(putImageTask.cacheTime));
            } else {
                DebugUtil.LOG.d(TAG, "Cache expired: table=%s, fileId=%s, lastModified=%s, "
                        + "cacheTime=%s", table, fileId, formatDate(lastModified),
                        formatDate(putImageTask.cacheTime));
            }
        } else {
            final String[] columns = {Columns.CACHE_TIME, Columns.FILE_SIZE};
            final String selection = Columns.FILE_ID + "=?";
            final String[] selectionArgs = {fileId};
            try {
                Cursor cr = mDatabase.query(table, columns, selection, selectionArgs,
                        null, null, null);
                try {
                    if (cr.moveToNext()) {
                        long cacheTime = cr.getLong(0);
                        final int fileSize = cr.getInt(1);
                        if ((cacheTime >= lastModified.getTime())
                                && (ignoreExpired || ((rawBypass == null)
                                && !isCacheTimeExpired(cacheTime)))) {
                            DebugUtil.LOG.d(TAG, "Cache hit: table=%s, fileId=%s, "
                                    + "lastModified=%s, cacheTime=%s", table, fileId,
                                    formatDate(lastModified), formatDate(cacheTime));
                            // The stored file_size is passed on, so doReadFile rejects a file
                            // whose length differs, and the caller gets null.
                            final File file = new File(dir, cacheTime + ".jpg");
                            result = doReadFile(file, fileSize);
                        } else {
                            DebugUtil.LOG.d(TAG, "Cache expired: table=%s, fileId=%s, "
                                    + "lastModified=%s, cacheTime=%s", table, fileId,
                                    formatDate(lastModified), formatDate(cacheTime));
                        }
                    } else {
                        DebugUtil.LOG.d(TAG, "Cache miss: table=%s, fileId=%s", table, fileId);
                    }
                } finally {
                    cr.close();
                }
            } catch (IOException e) {
                DebugUtil.LOG.e(e, TAG, "getImage(%s, %s, %s, %s, %s)", table, dir, fileId,
                        formatDate(lastModified), ignoreExpired);
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(e, TAG, "getImage(%s, %s, %s, %s, %s)", table, dir, fileId,
                        formatDate(lastModified), ignoreExpired);
            }
        }

        return result;
    }

    /**
     * The task takes its cache time in its constructor, on the caller's thread, so put order
     * decides the order of the times.
     */
    private void putFeed(String table, String typeId, Uri uri, File dir, String fileName,
            byte[] data) {
        new PutFeedTask(table, typeId, uri, dir, fileName, data).schedule();
    }

    private void putImage(String table, String fileId, File dir, byte[] data) {
        new PutImageTask(table, dir, fileId, data).schedule();
    }

    // Tasks still queued, keyed by "" (all), table, or table:id; consulted before the database.
    private HashMap<String, Object> mRawBypass;

    /**
     * Looks from most to least specific: "table:id", then "table", then "" for a pending
     * delete-all. For example, type "4" in FEED checks "feed:4", then "feed", then "".
     */
    private Object getRawBypass(String table, String id) {
        synchronized (mRawBypass) {
            Object entry;
            if (id != null) {
                entry = mRawBypass.get(table + ":" + id);
                if (entry != null) {
                    return entry;
                }
            }
            if (table != null) {
                entry = mRawBypass.get(table);
                if (entry != null) {
                    return entry;
                }
            }
            return mRawBypass.get("");
        }
    }

    /**
     * Chosen over the Runnable overload because SetFeedExpiredTask.schedule passes this as a
     * SetFeedExpiredTask. Queued puts are kept and only flagged "Y", so their bytes stay in memory
     * but count as expired, and they are later written as expired. Other entries in the table are
     * replaced by this task.
     */
    private void setRawBypass(String table, String id, SetFeedExpiredTask data) {
        synchronized (mRawBypass) {
            if (id == null) {
                final String prefix = table + ":";
                Iterator<Map.Entry<String, Object>> i;
                i = mRawBypass.entrySet().iterator();
                while (i.hasNext()) {
                    Map.Entry<String, Object> entry = i.next();
                    if (entry.getKey().startsWith(prefix)) {
                        final Object value = entry.getValue();
                        if (value instanceof PutFeedTask) {
                            ((PutFeedTask) value).expired = "Y";
                        } else {
                            i.remove();
                        }
                    }
                }
                mRawBypass.put(table, data);
            } else {
                final Object value = mRawBypass.get(table + ":" + id);
                if (value instanceof PutFeedTask) {
                    ((PutFeedTask) value).expired = "Y";
                } else {
                    mRawBypass.put(table + ":" + id, data);
                }
            }
        }
    }

    /**
     * A null table is a delete-all: everything is dropped and the task goes under "". A null id
     * covers the whole table, so every "table:..." entry, queued puts included, is removed and one
     * table-level entry remains.
     */
    private void setRawBypass(String table, String id, Runnable data) {

        synchronized (mRawBypass) {

            if (table == null) {

                mRawBypass.clear();
                mRawBypass.put("", data);

            } else if (id == null) {

                final String prefix = table + ":";
                Iterator<String> i = mRawBypass.keySet().iterator();
                while (i.hasNext()) {
                    if (i.next().startsWith(prefix)) {
                        i.remove();
                    }
                }
                mRawBypass.put(table, data);

            } else {

                mRawBypass.put(table + ":" + id, data);

            }

        }

    }

    /**
     * Removes the entry only if it is still this same task. For example, put A and then put B
     * under one key: when A finishes, the entry is B, so B stays visible until B finishes.
     */
    private void deleteRawBypass(String table, String id, Runnable data) {
        final String idx;
        if (table == null) {
            idx = "";
        } else if (id == null) {
            idx = table;
        } else {
            idx = table + ":" + id;
        }
        synchronized (mRawBypass) {
            if (mRawBypass.get(idx) == data) {
                mRawBypass.remove(idx);
            }
        }
    }

    /**
     * Cache times strictly increase even if the clock stalls or steps back. With last 5000 and now
     * 5000, it returns 5001 and stores 5001.
     */
    private long generateCacheTime() {
        long now = System.currentTimeMillis();
        synchronized (mLock) {
            if (now <= mLastCacheTime) {
                now = mLastCacheTime + 1;
            }
            mLastCacheTime = now;
        }
        return now;
    }

    private boolean shouldStartAutoDelete() {
        boolean result;
        synchronized (mLock) {
            result = (mUsedBytes > USED_BYTES_LIMIT) || (mAvailableBytes < AVAILABLE_BYTES_LIMIT);
        }
        return result;
    }

    /**
     * The cheap check runs without holding mLock across both steps. The flag, checked and set
     * under mLock, keeps it to one queued AutoDeleteTask, and AutoDeleteTask clears it when it
     * ends.
     */
    private void startAutoDelete() {
        if (shouldStartAutoDelete()) {
            synchronized (mLock) {
                if (!mAutoDeleteScheduled) {
                    new AutoDeleteTask().schedule();
                    mAutoDeleteScheduled = true;
                }
            }
        }
    }

    /**
     * Evicts old images, then sweeps image files with no row. If available space is still under 20
     * MB, the cache switches itself off: queued tasks are dropped, and disableCacheManager runs on
     * a new thread, because it waits for the pool's only worker, which is the thread running here.
     */
    private void doAutoDelete() throws SQLiteException {

        doDeleteImageFromOldest();
        doDeleteInvalidCacheFile(Tables.PREVIEW_IMAGE, mPreviewDir);
        doDeleteInvalidCacheFile(Tables.THUMBNAIL_IMAGE, mThumbnailDir);

        DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
        DebugUtil.LOG.d(TAG, "mUsedBytes=%,d", mUsedBytes);

        if (mAvailableBytes < AVAILABLE_BYTES_LIMIT) {
            mEnabled = false;
            mThreadPool.getQueue().clear();
            mAutoDeleteScheduled = false;
            new Thread() {

                @Override public void run() {
                    disableCacheManager();
                }

            }.start();
        }

    }

    /**
     * Rows from both image tables are merged and sorted by cache time, then deleted oldest first.
     * The loop stops at the first image whose removal would push used bytes under 180 MB while at
     * least 40 MB is available. That image is kept, and its time becomes the sweep threshold.
     */
    private void doDeleteImageFromOldest() throws SQLiteException {
        final List<ImageInfo> imageInfoList = new ArrayList<ImageInfo>();
        final String[] tables = new String[]{Tables.THUMBNAIL_IMAGE, Tables.PREVIEW_IMAGE};
        final String[] columns = new String[]{Columns.FILE_ID, Columns.CACHE_TIME,
                Columns.FILE_SIZE};
        for (String table : tables) {
            Cursor cr = mDatabase.query(table, columns, null, null, null, null, null);
            try {
                while (cr.moveToNext()) {
                    final ImageInfo imageInfo = new ImageInfo();
                    imageInfo.table = table;
                    // == works because table comes from the local array of Tables constants.
                    imageInfo.dir = (table == Tables.PREVIEW_IMAGE)
                            ? mPreviewDir : mThumbnailDir;
                    imageInfo.fileId = cr.getString(0);
                    imageInfo.cacheTime = cr.getLong(1);
                    imageInfo.fileSize = cr.getInt(2);
                    imageInfoList.add(imageInfo);
                }
            } finally {
                cr.close();
            }
            // The interrupt comes from shutdownNow in disableCacheManager. The RuntimeException
            // ends the task, and the thread's uncaught handler logs it.
            if (Thread.interrupted()) {
                throw new RuntimeException("interrupted");
            }
        }

        synchronized (mLock) {
            // If the loop deletes every image, mOldestCacheTime stays at this time. The later
            // sweep then removes every .jpg named with an earlier time. mLastCacheTime is kept, so
            // cache times already issued are never issued again.
            mOldestCacheTime = Math.max(mLastCacheTime, System.currentTimeMillis());
        }
        Collections.sort(imageInfoList, ImageInfo.cacheTimeAscendingOrder);
        // For example, used 190 MB with available 50 MB and sizes 4, 4, 5 MB: 186 and then 182 are
        // not under 180, so two images go. 182 - 5 = 177 is under 180, so the third is kept.
        for (ImageInfo imageInfo : imageInfoList) {
            if (((mUsedBytes - imageInfo.fileSize) < USED_BYTES_DELETE_GOAL)
                    && (mAvailableBytes >= AVAILABLE_BYTES_DELETE_GOAL)) {
                mOldestCacheTime = imageInfo.cacheTime;
                break;
            } else {
                DebugUtil.LOG.d(TAG, "Delete: table=%s, fileId=%s, cacheTime=%s",
                        imageInfo.table, imageInfo.fileId, formatDate(imageInfo.cacheTime));
                doDeleteImage(imageInfo.table, imageInfo.dir, imageInfo.fileId,
                        imageInfo.cacheTime, imageInfo.fileSize);
                if (Thread.interrupted()) {
                    throw new RuntimeException("interrupted");
                }
            }
        }
    }

    /**
     * Removes *.jpg files named with a time before mOldestCacheTime. Every row that eviction kept
     * has a time at or after that value, so these files have no row. For example, with threshold
     * 5000, "4999.jpg" goes and "5000.jpg" stays, while a non-numeric name is only logged. Their
     * bytes were never counted, so the counters are left alone.
     */
    private void doDeleteInvalidCacheFile(String table, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                final String name = file.getName();
                if (name.endsWith(".jpg")) {
                    try {
                        long cacheTime = Long.parseLong(name.substring(0, name.length() - 4));
                        if (cacheTime < mOldestCacheTime) {
                            file.delete();
                            DebugUtil.LOG.d(TAG, "Delete: %s", file);
                        }
                    } catch (NumberFormatException e) {
                        DebugUtil.LOG.w(e, TAG);
                    }
                }
                if (Thread.interrupted()) {
                    throw new RuntimeException("interrupted");
                }
            }
        }
    }

    /**
     * Looks up the row's time and size to find the file. No row means nothing to delete. The
     * return inside try still closes the cursor through finally.
     */
    private void doDeleteImage(String table, File dir, String fileId) throws SQLiteException {
        final String[] columns = {Columns.CACHE_TIME, Columns.FILE_SIZE};
        final String selection = Columns.FILE_ID + "=?";
        final String[] selectionArgs = {fileId};
        Cursor cr = mDatabase.query(table, columns, selection, selectionArgs, null, null, null);
        long cacheTime;
        int fileSize;
        try {
            if (cr.moveToNext()) {
                cacheTime = cr.getLong(0);
                fileSize = cr.getInt(1);
            } else {
                return;
            }
        } finally {
            cr.close();
        }
        doDeleteImage(table, dir, fileId, cacheTime, fileSize);
    }

    /**
     * The counters move only when a row was actually removed, so deleting the same image twice
     * does not count its bytes twice.
     */
    private void doDeleteImage(String table, File dir, String fileId, long cacheTime, int fileSize)
            throws SQLiteException {
        final File file = new File(dir, cacheTime + ".jpg");
        file.delete();
        final String whereClause = Columns.FILE_ID + "=?";
        final String[] whereArgs = {fileId};
        int count = mDatabase.delete(table, whereClause, whereArgs);
        if (count > 0) {
            synchronized (mLock) {
                mAvailableBytes += fileSize;
                mUsedBytes -= fileSize;
                DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
                DebugUtil.LOG.d(TAG, "mUsedBytes=%,d", mUsedBytes);
            }
        }
    }

    /**
     * A null type deletes every row in the table. A non-null file name deletes that one fixed
     * file. Otherwise the time-named file of each matching row is deleted before the rows go.
     */
    private void doDeleteFeed(String table, String typeId, File dir, String fileName)
            throws SQLiteException {
        String whereClause = null;
        String[] whereArgs = null;
        if (typeId != null) {
            whereClause = Columns.FEED_TYPE + "=?";
            whereArgs = new String[]{typeId};
        }
        if (fileName != null) {
            final File file = new File(dir, fileName);
            file.delete();
        } else {
            final String[] columns = {Columns.CACHE_TIME};
            Cursor cr = mDatabase.query(table, columns, whereClause, whereArgs, null, null,
                    null);
            try {
                while (cr.moveToNext()) {
                    final long cacheTime = cr.getLong(0);
                    final File file = new File(dir, cacheTime + ".xml");
                    file.delete();
                }
            } finally {
                cr.close();
            }
        }
        mDatabase.delete(table, whereClause, whereArgs);
    }

    /**
     * Only files with the cache's extensions are removed, then all twelve tables are emptied. The
     * used bytes are credited back to available and the used count resets to 0.
     */
    private void doDeleteAll() throws SQLiteException {
        File[] files = mFeedDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".xml")) {
                    file.delete();
                }
                if (Thread.interrupted()) {
                    throw new RuntimeException("interrupted");
                }
            }
        }

        files = mPreviewDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg")) {
                    file.delete();
                }
                if (Thread.interrupted()) {
                    throw new RuntimeException("interrupted");
                }
            }
        }

        files = mThumbnailDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".jpg")) {
                    file.delete();
                }
                if (Thread.interrupted()) {
                    throw new RuntimeException("interrupted");
                }
            }
        }

        mDatabase.delete(Tables.FEED, null, null);
        mDatabase.delete(Tables.DATE_FEED, null, null);
        mDatabase.delete(Tables.DIARY_DATE_FEED, null, null);
        mDatabase.delete(Tables.DIARY_FEED, null, null);
        mDatabase.delete(Tables.FILE_FEED, null, null);
        mDatabase.delete(Tables.THUMBNAIL_FEED, null, null);
        mDatabase.delete(Tables.THUMBNAIL_IMAGE, null, null);
        mDatabase.delete(Tables.PREVIEW_IMAGE, null, null);
        mDatabase.delete(Tables.COMMON_FEED, null, null);
        mDatabase.delete(Tables.SYNC_FEED, null, null);
        mDatabase.delete(Tables.SCENE_FEED, null, null);
        mDatabase.delete(Tables.FACE_FEED, null, null);

        DebugUtil.LOG.d(TAG, "Delete all tables");

        synchronized (mLock) {
            mAvailableBytes += mUsedBytes;
            mUsedBytes = 0;
            DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
            DebugUtil.LOG.d(TAG, "mUsedBytes=%,d", mUsedBytes);
        }
    }

    /**
     * Files stay on disk. getFeed then treats the flagged rows as expired unless ignoreExpired is
     * set. A null type flags every row in the table.
     */
    private void doSetFeedExpired(String table, String typeId) throws SQLiteException {
        final ContentValues cv = new ContentValues();
        cv.put(Columns.EXPIRED, "Y");
        if (typeId == null) {
            mDatabase.update(table, cv, null, null);
        } else {
            final String whereClause = Columns.FEED_TYPE + "=?";
            final String[] whereArgs = {typeId};
            mDatabase.update(table, cv, whereClause, whereArgs);
        }
    }

    /**
     * When a type is given it replaces the uri as the match key, so a FEED row is found by type
     * alone while the uri is still stored. The index row is written first, then the file. If the
     * file write fails, the row and the partial file are removed, and the write error is thrown
     * again.
     */
    private void doPutFeed(String table, String typeId, Uri uri, File dir, String fileName,
            long cacheTime, String expired, byte[] data) throws IOException, SQLiteException {
        final boolean timeNamed = (fileName == null);
        if (timeNamed) {
            fileName = cacheTime + ".xml";
        }
        String whereClause = null;
        String[] whereArgs = null;
        final ContentValues values = new ContentValues();
        if (uri != null) {
            values.put(Columns.URI, uri.toString());
            whereClause = Columns.URI + "=?";
            whereArgs = new String[]{uri.toString()};
        }
        if (typeId != null) {
            values.put(Columns.FEED_TYPE, typeId);
            whereClause = Columns.FEED_TYPE + "=?";
            whereArgs = new String[]{typeId};
        }
        if (whereClause == null) {
            // Both type and uri were null, so no row can be identified.
            throw new AssertionError();
        }
        values.put(Columns.CACHE_TIME, cacheTime);
        values.put(Columns.EXPIRED, expired);

        File oldFile = null;
        if (timeNamed) {
            final String[] columns = {Columns.CACHE_TIME};
            Cursor cr = mDatabase.query(table, columns, whereClause, whereArgs, null, null,
                    null);
            try {
                // Skips deletion when the row already carries this cache time, as on the retry in
                // PutFeedTask.run, so the file about to be written is not deleted.
                if (cr.moveToNext() && (cr.getLong(0) != cacheTime)) {
                    oldFile = new File(dir, cr.getLong(0) + ".xml");
                }
            } finally {
                cr.close();
            }
        }

        int count = mDatabase.update(table, values, whereClause, whereArgs);
        if (count == 0) {
            // The uri column is given to insert as the column it may set to null if values were
            // ever empty.
            mDatabase.insert(table, Columns.URI, values);
        }
        if (oldFile != null) {
            oldFile.delete();
        }

        final File file = new File(dir, fileName);
        try {
            final byte[] encoded = Util.encodeAes(data, mSecretText);
            doWriteFile(file, encoded);
        } catch (IOException e) {
            mDatabase.delete(table, whereClause, whereArgs);
            file.delete();
            throw e;
        }
    }

    /**
     * Uses a plain insert, so callers must remove any existing row for the file id first, as
     * PutImageTask.run does through doDeleteImage. The counters move only after the file is fully
     * written.
     */
    private void doPutImage(String table, File dir, String fileId, long cacheTime, byte[] data)
            throws IOException, SQLiteException {
        final int fileSize = data.length;

        final ContentValues values = new ContentValues();
        values.put(Columns.FILE_ID, fileId);
        values.put(Columns.CACHE_TIME, cacheTime);
        values.put(Columns.FILE_SIZE, fileSize);
        mDatabase.insert(table, Columns.FILE_ID, values);

        final File file = new File(dir, cacheTime + ".jpg");
        try {
            doWriteFile(file, data);
        } catch (IOException e) {
            final String whereClause = Columns.FILE_ID + "=?";
            final String[] whereArgs = {fileId};
            mDatabase.delete(table, whereClause, whereArgs);
            file.delete();
            throw e;
        }

        synchronized (mLock) {
            mUsedBytes += fileSize;
            mAvailableBytes -= fileSize;
            DebugUtil.LOG.d(TAG, "mAvailableBytes=%,d", mAvailableBytes);
            DebugUtil.LOG.d(TAG, "mUsedBytes=%,d", mUsedBytes);
        }
    }

    /**
     * A size of -1 tells doReadFile to take the length from the file itself.
     */
    private static byte[] doReadFile(File file) throws IOException {

        return doReadFile(file, -1);

    }

    /**
     * A file that is empty, or longer than an int can index, is rejected when no size is given. A
     * given size must equal the file length. The loop is needed because read may return fewer
     * bytes than asked, and end-of-file before size bytes throws IOException.
     */
    private static byte[] doReadFile(File file, int size) throws IOException {

        DebugUtil.LOG.d(TAG, "doReadFile: %s", file);

        if (size < 0) {
            long l = file.length();
            if ((l <= 0) || (l > Integer.MAX_VALUE)) {
                throw new IOException();
            }
            size = (int) l;
        } else if (size != file.length()) {
            DebugUtil.LOG.d(TAG, "doReadFile: size=%s file=%s", size, file.length());
            throw new IOException();
        }
        byte[] result = new byte[size];

        FileInputStream fin = new FileInputStream(file);
        try {
            int pos = 0;
            while (pos < size) {
                int rest = size - pos;
                int n = fin.read(result, pos, rest);
                if (n <= 0) {
                    throw new IOException();
                }
                pos += n;
            }
        } finally {
            fin.close();
        }

        return result;

    }

    /**
     * Writes the whole array and always closes the stream. A failure leaves a partial file, which
     * the callers delete.
     */
    private static void doWriteFile(File file, byte[] data) throws IOException {

        DebugUtil.LOG.d(TAG, "doWriteFile: %s", file);

        FileOutputStream fout = new FileOutputStream(file);
        try {
            fout.write(data);
        } finally {
            fout.close();
        }

    }

    /**
     * Holds the bytes in memory until it runs, so getFeed can serve them while it is queued.
     * expired starts as "N" and may be switched to "Y" by setRawBypass before the task runs.
     */
    private class PutFeedTask implements Runnable {

        String table;
        String type;
        Uri uri;
        File dir;
        String name;
        byte[] data;
        String expired;
        long cacheTime;

        public PutFeedTask(String table, String type, Uri uri, File dir, String name,
                byte[] data) {
            this.table = table;
            this.type = type;
            this.uri = uri;
            this.dir = dir;
            this.name = name;
            this.data = data;
            this.expired = "N";
            this.cacheTime = generateCacheTime();
        }

        /**
         * Registers in mRawBypass before queuing, so a get right after the put already sees the
         * data.
         */
        public void schedule() {
            DebugUtil.LOG.d(TAG, "PutFeedTask(%s, %s, %s) schedule", table, type, uri);
            setRawBypass(table, (type != null) ? type : uri.toString(), this);
            mThreadPool.execute(this);
        }

        /**
         * Any failure on the first attempt leads to a retry after creating the directory, which
         * enable does not create. A second failure runs doAutoDelete directly on this worker to
         * free space. A successful THUMBNAIL_FEED write checks the space limits instead.
         */
        @Override public void run() {

            DebugUtil.LOG.d(TAG, "PutFeedTask(%s, %s, %s) run", table, type, uri);

            boolean retry = false;
            try {
                retry = true;
                doPutFeed(table, type, uri, dir, name, cacheTime, expired, data);
                retry = false;
            } catch (Throwable e) {
            }

            if (retry) {
                dir.mkdirs();
                try {
                    doPutFeed(table, type, uri, dir, name, cacheTime, expired, data);
                    retry = false;
                } catch (Throwable e) {
                    DebugUtil.LOG.e(TAG, "PutFeedTask(%s, %s, %s) error", table, type, uri);
                    retry = true;
                }
            }

            // Unregisters before any auto-delete, so a failed write stops being served from
            // memory.
            deleteRawBypass(table, (type != null) ? type : uri.toString(), this);

            if (retry) {
                try {
                    doAutoDelete();
                } catch (SQLiteException e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            } else if (table == Tables.THUMBNAIL_FEED) {
                startAutoDelete();
            }

            DebugUtil.LOG.d(TAG, "PutFeedTask(%s, %s, %s) done", table, type, uri);

        }

    }

    /**
     * Not registered in mRawBypass, so pending eviction does not affect lookups.
     */
    private class AutoDeleteTask implements Runnable {

        public void schedule() {
            DebugUtil.LOG.d(TAG, "AutoDeleteTask schedule");
            mThreadPool.execute(this);
        }

        @Override public void run() {
            DebugUtil.LOG.d(TAG, "AutoDeleteTask run");
            try {
                doAutoDelete();
            } catch (SQLiteException e) {
                DebugUtil.LOG.w(e, TAG);
            } finally {
                // Reset in finally so that an interrupt or error still lets a later
                // startAutoDelete queue a new task.
                synchronized (mLock) {
                    mAutoDeleteScheduled = false;
                }
            }
            DebugUtil.LOG.d(TAG, "AutoDeleteTask done");
        }

    }

    /**
     * While registered under "", every lookup misses unless ignoreExpired lets the database rows
     * through.
     */
    private class DeleteAllTask implements Runnable {

        public void schedule() {
            DebugUtil.LOG.d(TAG, "DeleteAllTask schedule");
            setRawBypass(null, null, this);
            mThreadPool.execute(this);
        }

        @Override public void run() {
            DebugUtil.LOG.d(TAG, "DeleteAllTask run");
            try {
                doDeleteAll();
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(TAG, "DeleteAllTask error");
            }
            deleteRawBypass(null, null, this);
            DebugUtil.LOG.d(TAG, "DeleteAllTask done");
            try {
                OnDeleteAllListener listener = mOnDeleteAllListener;
                if (listener != null) {
                    listener.onDeleteAllComplete();
                }
            } catch (Throwable e) {
                DebugUtil.LOG.w(e, TAG);
            }
        }

    }

    /**
     * A null type flags the whole table.
     */
    private class SetFeedExpiredTask implements Runnable {

        String table;
        String type;

        SetFeedExpiredTask(String table, String type) {
            this.table = table;
            this.type = type;
        }

        public void schedule() {
            DebugUtil.LOG.d(TAG, "SetFeedExpiredTask(%s, %s) schedule", table, type);
            setRawBypass(table, type, this);
            mThreadPool.execute(this);
        }

        @Override public void run() {
            DebugUtil.LOG.d(TAG, "SetFeedExpiredTask(%s, %s) run", table, type);
            try {
                doSetFeedExpired(table, type);
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(TAG, "SetFeedExpiredTask(%s, %s) error", table, type);
            }
            deleteRawBypass(table, type, this);
            DebugUtil.LOG.d(TAG, "SetFeedExpiredTask(%s, %s) done", table, type);
        }

    }

    /**
     * While queued, its bypass entry makes getFeed miss for the key, unless ignoreExpired is set,
     * so rows about to be deleted are not served.
     */
    private class DeleteFeedTask implements Runnable {

        String table;
        String type;
        File dir;
        String name;

        DeleteFeedTask(String table, String type, File dir, String name) {
            this.table = table;
            this.type = type;
            this.dir = dir;
            this.name = name;
        }

        public void schedule() {
            DebugUtil.LOG.d(TAG, "DeleteFeedTask(%s, %s) schedule", table, type);
            setRawBypass(table, type, this);
            mThreadPool.execute(this);
        }

        @Override public void run() {
            DebugUtil.LOG.d(TAG, "DeleteFeedTask(%s, %s) run", table, type);
            try {
                doDeleteFeed(table, type, dir, name);
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(TAG, "DeleteFeedTask(%s, %s) error", table, type);
            }
            deleteRawBypass(table, type, this);
            DebugUtil.LOG.d(TAG, "DeleteFeedTask(%s, %s) done", table, type);
        }

    }

    /**
     * Any earlier row and file for the id are removed before the insert, which keeps one row per
     * file id and keeps the byte counters right.
     */
    private class PutImageTask implements Runnable {

        String table;
        File dir;
        String fileId;
        byte[] data;
        long cacheTime;

        public PutImageTask(String table, File dir, String fileId, byte[] data) {
            this.table = table;
            this.dir = dir;
            this.fileId = fileId;
            this.data = data;
            this.cacheTime = generateCacheTime();
        }

        public void schedule() {
            DebugUtil.LOG.d(TAG, "PutImageTask(%s, %s) schedule", table, fileId);
            setRawBypass(table, fileId, this);
            mThreadPool.execute(this);
        }

        @Override public void run() {

            DebugUtil.LOG.d(TAG, "PutImageTask(%s, %s) run", table, fileId);

            boolean retry = false;
            try {
                retry = true;
                doDeleteImage(table, dir, fileId);
                doPutImage(table, dir, fileId, cacheTime, data);
                retry = false;
            } catch (Throwable e) {
            }

            if (retry) {
                dir.mkdirs();
                try {
                    doDeleteImage(table, dir, fileId);
                    doPutImage(table, dir, fileId, cacheTime, data);
                    retry = false;
                } catch (Throwable e) {
                    DebugUtil.LOG.e(TAG, "PutImageTask(%s, %s) run", table, fileId);
                    retry = true;
                }
            }

            deleteRawBypass(table, fileId, this);

            // Two failures are taken as a sign of low space, so eviction runs right away. A
            // successful PREVIEW_IMAGE write checks the limits instead.
            if (retry) {
                try {
                    doAutoDelete();
                } catch (SQLiteException e) {
                    DebugUtil.LOG.w(e, TAG);
                }
            } else if (table == Tables.PREVIEW_IMAGE) {
                startAutoDelete();
            }

            DebugUtil.LOG.d(TAG, "PutImageTask(%s, %s) done", table, fileId);

        }

    }

    /**
     * Deletes the row and file for one id in one table. An id with no row is a no-op.
     */
    private class DeleteImageTask implements Runnable {

        String table;
        File dir;
        String fileId;

        DeleteImageTask(String table, File dir, String fileId) {
            this.table = table;
            this.dir = dir;
            this.fileId = fileId;
        }

        public void schedule() {
            DebugUtil.LOG.d(TAG, "DeleteImageTask(%s, %s) schedule", table, fileId);
            setRawBypass(table, fileId, this);
            mThreadPool.execute(this);
        }

        @Override public void run() {
            DebugUtil.LOG.d(TAG, "DeleteImageTask(%s, %s) run", table, fileId);
            try {
                doDeleteImage(table, dir, fileId);
            } catch (SQLiteException e) {
                DebugUtil.LOG.e(TAG, "DeleteImageTask(%s, %s) error", table, fileId);
            }
            deleteRawBypass(table, fileId, this);
            DebugUtil.LOG.d(TAG, "DeleteImageTask(%s, %s) done", table, fileId);
        }

    }

    /**
     * Workers run at minimum priority. An exception escaping a task, such as the RuntimeException
     * thrown on interrupt, goes to this handler and is only logged.
     */
    private static class MyThreadFactory implements ThreadFactory, Thread.UncaughtExceptionHandler {

        ThreadFactory mThreadFactory;

        public MyThreadFactory() {
            this.mThreadFactory = Executors.defaultThreadFactory();
        }

        public Thread newThread(Runnable r) {
            Thread result = mThreadFactory.newThread(r);
            result.setPriority(Thread.MIN_PRIORITY);
            result.setUncaughtExceptionHandler(this);
            return result;
        }

        public void uncaughtException(Thread thread, Throwable ex) {
            DebugUtil.LOG.e(ex, TAG, "Uncaught exception in " + thread);
        }

    }

    /**
     * An unbounded FIFO guarded by its own list monitor. offer wakes threads blocked in take or
     * poll, and the pool's worker waits on those.
     */
    public class SimpleBlockingQueue<E> extends AbstractQueue<E> implements BlockingQueue<E> {

        private final LinkedList<E> mList = new LinkedList<E>();

        /**
         * Used by deleteAll and doAutoDelete to drop every pending task at once.
         */
        public void clear() {
            synchronized (mList) {
                mList.clear();
            }
        }

        /**
         * Iterates over a snapshot, so later changes do not affect an iteration in progress, and
         * the iterator cannot remove elements.
         */
        public Iterator<E> iterator() {
            synchronized (mList) {
                return Collections.unmodifiableList(new ArrayList<E>(mList)).iterator();
            }
        }

        public int size() {
            synchronized (mList) {
                return mList.size();
            }
        }

        /**
         * Always reports room, so the executor never sees the queue as full.
         */
        public int remainingCapacity() {
            return Integer.MAX_VALUE;
        }

        public boolean offer(E e) {
            if (e == null) {
                throw new NullPointerException();
            }
            synchronized (mList) {
                mList.offer(e);
                mList.notifyAll();
            }
            return true;
        }

        public boolean offer(E e, long timeout, TimeUnit unit)
                throws InterruptedException {
            return offer(e);
        }

        public void put(E e) throws InterruptedException {
            offer(e);
        }

        public E peek() {
            synchronized (mList) {
                return mList.peek();
            }
        }

        public E poll() {
            synchronized (mList) {
                return mList.poll();
            }
        }

        /**
         * The deadline saturates at Long.MAX_VALUE instead of overflowing. For example, now 1000
         * and millis Long.MAX_VALUE gives Long.MAX_VALUE. The loop waits again after an early
         * wake-up. An interrupt during wait throws InterruptedException, which lets shutdownNow
         * stop an idle worker.
         */
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            E result = null;
            long timeLimit;
            {
                long now = SystemClock.uptimeMillis();
                long millis = unit.toMillis(timeout);
                if (Long.MAX_VALUE - now < millis) {
                    timeLimit = Long.MAX_VALUE;
                } else {
                    timeLimit = now + millis;
                }
            }
            synchronized (mList) {
                for (;;) {
                    result = mList.poll();
                    if (result != null) {
                        break;
                    }
                    long now = SystemClock.uptimeMillis();
                    if (now >= timeLimit) {
                        break;
                    }
                    mList.wait(timeLimit - now);
                }
            }
            return result;
        }

        /**
         * Blocks without a time limit until an element arrives or the thread is interrupted.
         */
        public E take() throws InterruptedException {
            E result = null;
            synchronized (mList) {
                for (;;) {
                    result = mList.poll();
                    if (result != null) {
                        break;
                    }
                    mList.wait();
                }
            }
            return result;
        }

        public int drainTo(Collection<? super E> c) {
            return drainTo(c, Integer.MAX_VALUE);
        }

        /**
         * Moves at most maxElements in FIFO order. ThreadPoolExecutor.shutdownNow uses drainTo to
         * collect the tasks that were never run.
         */
        public int drainTo(Collection<? super E> c, int maxElements) {
            synchronized (mList) {
                int n = 0;
                while ((n < maxElements) && !mList.isEmpty()) {
                    c.add(mList.poll());
                    ++n;
                }
                return n;
            }
        }

    }

    private static String formatDate(long t) {
        return formatDate(new Date(t));
    }

    /**
     * A new SimpleDateFormat on each call, because instances are not safe to share across threads.
     * A null date gives null for the log line.
     */
    private static String formatDate(Date d) {
        if (d == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy/MM/dd.HH:mm:ss").format(d);
    }

}
