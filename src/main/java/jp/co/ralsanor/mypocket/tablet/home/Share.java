/*
 * Works out what kind of item another app shared, and gathers its path, name, type and times into
 * a FileData. isWebclipping covers text shares that are web addresses. isShareTypeFromUri
 * classifies a Uri by asking the media store first and the file system second. getFileData then
 * takes that type code to pick the matching lookup, using the context and intent kept by the
 * constructor.
 */
package jp.co.ralsanor.mypocket.tablet.home;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import java.io.File;

import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;

public class Share {

	private final String TAG = "Share";

	/**
	 * Type codes passed from isShareTypeFromUri to getFileData; SHARE_TYPE_NO means the Uri could
	 * not be resolved.
	 */
	public static final int SHARE_TYPE_WEBCLIPPING = 0;
	public static final int SHARE_TYPE_PHOTO = 1;
	public static final int SHARE_TYPE_MOVIE = 2;
	public static final int SHARE_TYPE_MEDIA = 3;
	public static final int SHARE_TYPE_OTHER = 4;
	public static final int SHARE_TYPE_NO = 9;

	private static final String MIME_TYPE_PHOTO1 = "image/jpeg";
	private static final String MIME_TYPE_PHOTO2 = "image/png";
	/**
	 * Matched as a prefix, so any video/ MIME type counts as a movie.
	 */
	private static final String MIME_TYPE_MOVIE = "video";

	private static final String TYPE_CONTENT = "content://media";
	private static final String TYPE_FILE = "file://";
	/**
	 * Matches the media store's file path column against the path taken from a file Uri.
	 */
	private static final String SELECTION = "_data=?";
	private static final String TYPE_WEB_HTTP = "http://";
	private static final String TYPE_WEB_HTTPS = "https://";

	/**
	 * The COLUMNS_ indexes below are positions in this array: 1 is the path, 2 the MIME type and 3
	 * the modification time.
	 */
	private final String[] MEDIAFULL_COLUMNS = { BaseColumns._ID, MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED };

	private final int COLUMNS_DATA = 1;
	private final int COLUMNS_MIMETYPE = 2;
	private final int COLUMNS_MODIFIED = 3;

	/**
	 * Adds the modification time and the byte size to the movie fields; size is filled only by
	 * getFileDataFromUri.
	 */
	public class FileData extends MyPocketUtils.MovieData {

		long dateModified = 0l;
		long size = 0l;

	}

	private Context mContext;
	private Intent mIntent;

	public Share(Context context, Intent intent) {
		super();

		mContext = context;
		mIntent = intent;
	}

	public boolean isWebclipping(Uri uri) {
		boolean result = false;

		if (uri == null) {
			String text = mIntent.getStringExtra(Intent.EXTRA_TEXT);

			if (text != null && (text.startsWith(TYPE_WEB_HTTP) || text.startsWith(TYPE_WEB_HTTPS))) {
				result = true;
			}
		}

		return result;
	}

	public int isShareTypeFromUri(Uri uri) {
		int result = SHARE_TYPE_NO;

		if (uri != null) {
			DebugUtil.LOG.d(TAG, "uri -> %s", uri.toString());

			FileData share = new FileData();

			// A media store hit is classified by type: jpeg or png is a photo, and a video type is
			// a movie. Anything else counts as media only if its path is an existing file;
			// otherwise the code stays SHARE_TYPE_NO. The plain file check runs only when the
			// media store gives nothing.
			share = getMediaDataFromUri(uri);
			if (share != null) {

				if (MIME_TYPE_PHOTO1.equals(share.mimeType)
						|| MIME_TYPE_PHOTO2.equals(share.mimeType)) {
					result = SHARE_TYPE_PHOTO;
				} else {
					if (share.mimeType != null && share.mimeType.startsWith(MIME_TYPE_MOVIE)) {
						result = SHARE_TYPE_MOVIE;
					} else {
						File file = new File(share.data);
						if (file.isFile()) {
							result = SHARE_TYPE_MEDIA;
						}
					}
				}
			} else {
				share = getFileDataFromUri(uri);
				if (share != null) {
					result = SHARE_TYPE_OTHER;
				}
			}
		}

		return result;
	}

	/**
	 * Photos and movies go through the MyPocketUtils lookups and are copied into a FileData. Media
	 * repeats the media store query. Any other code, SHARE_TYPE_OTHER included, reads the file
	 * directly.
	 */
	public FileData getFileData(int shareType, Uri uri) {
		DebugUtil.LOG.d(TAG, "shareType -> %s", Integer.toString(shareType));

		FileData fileData;
		switch (shareType) {
		case SHARE_TYPE_PHOTO:
			MyPocketUtils.ImageData imageData = MyPocketUtils.getImageDataFromUri(mContext, uri);
			fileData = castImageData(imageData);
			break;
		case SHARE_TYPE_MOVIE:
			MyPocketUtils.MovieData movieData = MyPocketUtils.getMovieDataFromUri(mContext, uri);
			fileData = castMovieData(movieData);
			break;
		case SHARE_TYPE_MEDIA:
			fileData = getMediaDataFromUri(uri);
			break;
		default:
			fileData = getFileDataFromUri(uri);
			break;
		}

		return fileData;
	}

	/**
	 * Copies the fields one by one; dateModified and size keep their default of 0.
	 */
	private FileData castImageData(MyPocketUtils.ImageData imageData) {
		FileData result = new FileData();
		result.data = imageData.data;
		result.datetaken = imageData.datetaken;
		result.latitude = imageData.latitude;
		result.longitude = imageData.longitude;
		result.mimeType = imageData.mimeType;
		result.title = imageData.title;
		return result;
	}
	private FileData castMovieData(MyPocketUtils.MovieData movieData) {
		FileData result = new FileData();
		result.data = movieData.data;
		result.datetaken = movieData.datetaken;
		result.latitude = movieData.latitude;
		result.longitude = movieData.longitude;
		result.mimeType = movieData.mimeType; 
		result.title = movieData.title;
		result.duration = movieData.duration; 
		return result;
	}

	private FileData getMediaDataFromUri(Uri uri) {
		FileData result = null;
		Cursor cursor = null;
		try {
			ContentResolver contentResolver = mContext.getContentResolver();

			if (uri.toString().startsWith(TYPE_CONTENT)) {
				cursor = contentResolver.query(uri, MEDIAFULL_COLUMNS, null, null, null);

			} else if (uri.toString().startsWith(TYPE_FILE)) {
				String sql = uri.getPath();
				String[] selectionArgs = { sql };

				File file = new File(sql);

				Uri contentUri;

				if (MyPocketUtils.isPhotoFromLocal(file.getName())) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

				} else if (MyPocketUtils.isMovie(file.getName())) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

				} else {
					return null;

				}

				cursor = contentResolver.query(contentUri, MEDIAFULL_COLUMNS, SELECTION,
						selectionArgs, null);

			}
			if (cursor != null && cursor.getCount() > 0) {
				result = new FileData();
				// Only the first matching row is read.
				cursor.moveToFirst();
				result.data = cursor.getString(COLUMNS_DATA);
				result.title = CommonUtils.convertFileName(result.data);
				result.mimeType = cursor.getString(COLUMNS_MIMETYPE);
				// the media store keeps seconds; the upload screens take milliseconds
				result.dateModified = cursor.getLong(COLUMNS_MODIFIED) * 1000;
			}
		} catch (Throwable slip) {
			// Any failure during the query gives null, which isShareTypeFromUri treats as not a
			// media item; the cursor is still closed below.
			DebugUtil.printStackTrace(slip);
			result = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Treats the Uri path as a file system path whatever the scheme, and a path that is not an
	 * existing regular file gives null. lastModified is already in milliseconds, unlike the media
	 * store value.
	 */
	private FileData getFileDataFromUri(Uri uri) {
		FileData result = new FileData();

		File file = new File(uri.getPath());

		if (file.isFile()) {
			result.data = file.getAbsolutePath();
			result.title = file.getName();
			result.size = file.length();
			result.dateModified = file.lastModified();

		} else {
			result = null;
		}

		return result;
	}

}
