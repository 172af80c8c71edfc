/*
 * Helpers for the MediaStore video thumbnail table, all working on MINI_KIND rows.
 * getThumbnailPath returns a stored thumbnail path for a video id, or deletes that thumbnail when
 * its file is missing or older than a given date. saveMediaStoreThumbnail writes a bitmap as a
 * video's thumbnail. createVideoThumbnail and getThumbnail produce bitmaps from a file path or a
 * row id.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class ThumbnailUtils {
	
	private static final String TAG = "ThumbnailUtils";
	
	/**
	 * Shared by the query and the delete in getThumbnailPath, so a stale entry is removed with the
	 * same video id and kind that found it.
	 */
	private static final String THUMB_SELECTION = MediaStore.Video.Thumbnails.VIDEO_ID + "=? AND " + MediaStore.Video.Thumbnails.KIND + "=?";
	private static final String[] THUMBNAIL_COLUMNS = { MediaStore.Video.Thumbnails.DATA };
	
	public static String getThumbnailPath(ContentResolver cr, Date fileDate, String movieId) {
		String ret = null;
		
		if (fileDate != null && movieId != null) {
			// A non-numeric id leaves -1, and the method returns null without querying.
			long videoId = -1;
			try {
				videoId = Long.parseLong(movieId);
			}
			catch (Throwable t) {}
			
			if (videoId != -1L) {
				String[] args = { String.valueOf(videoId),
						String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND)
						};
				
				Cursor c = cr.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, THUMBNAIL_COLUMNS,
						THUMB_SELECTION, args, null);
				if (c != null) {
					try {
						// Only the first matching row is examined; the break after either branch
						// skips the rest.
						while (c.moveToNext()) {
							File file = new File(c.getString(0));
							// drop thumbnails that are older than the movie or missing
							if ((file.isFile() && file.lastModified() < fileDate.getTime()) || !file.exists()) {
								DebugUtil.LOG.d(TAG, "old movie thumbnail! " + c.getString(0));
								file.delete();
								cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, THUMB_SELECTION, args);
							}
							else {
								ret = c.getString(0);
							}
							break;
						}
						
					}
					finally {
						c.close();
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Reuses the MINI_KIND row for movieId, or inserts one with kind, video id and size, then
	 * writes the bitmap as JPEG at quality 85 through that row's stream. Failures, a non-numeric
	 * movieId included, are only logged. Past the null check the bitmap is recycled in every case,
	 * so callers must not use it afterwards.
	 */
	public static void saveMediaStoreThumbnail(Bitmap bitmap, ContentResolver cr, String movieId)
    {
    	if (movieId == null || bitmap == null)
    		return;
    	
        try
        {
            Uri uri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

            Uri curi = null;
            Cursor c = cr.query(uri,
                    new String[] { MediaStore.Video.Thumbnails._ID },
                    MediaStore.Video.Thumbnails.VIDEO_ID + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=?",
                    new String[] { movieId, String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND) },
                    null);
            
            if (c != null) {
                if (c.moveToNext()) {
                	curi = ContentUris.withAppendedId(uri, c.getLong(0));
                }
                c.close();
            }
       
            if (curi == null) {
        		ContentValues values = new ContentValues();

        		values.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MINI_KIND);
        		values.put(MediaStore.Video.Thumbnails.VIDEO_ID, Long.parseLong(movieId));
        		values.put(MediaStore.Images.Thumbnails.HEIGHT, bitmap.getHeight());
        		values.put(MediaStore.Images.Thumbnails.WIDTH, bitmap.getWidth());
        		curi = cr.insert(uri, values);
            }

            if (curi == null)
                return;

            OutputStream thumbOut = cr.openOutputStream(curi);

            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, thumbOut);
                DebugUtil.LOG.d(TAG, "thumbnail save ok");
            } finally {
                thumbOut.close();
            }
        }
        
        catch (Throwable t) {
        	DebugUtil.LOG.w(t, TAG);
        }
        
        finally {
        	bitmap.recycle();
        }
    }

	/**
	 * Looks up the platform createVideoThumbnail through reflection, so when the class or method
	 * is unavailable the lookup throws and null is returned. Exceptions raised inside the call are
	 * logged through their cause.
	 */
	public static Bitmap createVideoThumbnail(final String path) {
		Bitmap res = null;
		
		try {
			Class<?> cls = Class.forName("android.media.ThumbnailUtils");
			Method method = cls.getMethod("createVideoThumbnail", String.class, int.class);
			
			res = (Bitmap)method.invoke(null, path, MediaStore.Video.Thumbnails.MINI_KIND);
		}
		catch (InvocationTargetException e) {
			DebugUtil.LOG.w(e.getCause(), TAG);
		}
		catch (Throwable t) {
			t.printStackTrace();
			DebugUtil.LOG.w(t, TAG);
		}

		return res;
	}
	
	/**
	 * Returns the platform's MINI_KIND thumbnail for a video row id.
	 */
	public static Bitmap getThumbnail(ContentResolver cr, long origId) {
		return MediaStore.Video.Thumbnails.getThumbnail(cr, origId, MediaStore.Video.Thumbnails.MINI_KIND, null);
	}

}
