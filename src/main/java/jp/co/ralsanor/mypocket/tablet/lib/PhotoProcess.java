/*
 * Wraps a remote photo service and the device MediaStore in calls that each return a result object
 * carrying a status and an HTTP code. Feed listings build a URL and pass it with a numeric process
 * type to Util.getEntryList. Single-item calls check cancel, arguments and login, send an
 * HttpProcess with an X-WSSE header while it is registered with the process manager, then map the
 * HTTP outcome onto the result. Thumbnail and preview calls try the CacheManager first, and calls
 * that change server data expire cached feeds. getFileIdString fills mFileIds, which
 * getDownloadUrl(String[], int[]) reads right after.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

class PhotoProcess extends Process {

	private static final String TAG = "PhotoProcess";
	
	/**
	 * The two placeholders are bound in order to SELECTION_ARGS, so the local scan returns only
	 * rows whose MIME type is JPEG or PNG.
	 */
	private static final String SELECTION = MediaStore.Images.Media.MIME_TYPE + "=? OR "
                        + MediaStore.Images.Media.MIME_TYPE + "=?";	
	private static final String[] SELECTION_ARGS = {
        "image/jpeg",
        "image/png",
	};
	/**
	 * Newest-added images come first in getLocalImageList's result.
	 */
	private static final String SORT_ORDER = MediaStore.Images.Media.DATE_ADDED + " desc";

	/**
	 * The order of these columns must match the COLUMNS_* indexes below; reordering one without
	 * the other makes the cursor reads return the wrong fields.
	 */
	private static final String[] IMAGEFILE_COLUMNS = {
		MediaStore.Images.Media._ID,
		MediaStore.Images.Media.DATA,
		MediaStore.Images.Media.MIME_TYPE,
		MediaStore.Images.Media.LATITUDE,
		MediaStore.Images.Media.LONGITUDE,
		MediaStore.Images.Media.DATE_TAKEN,
		MediaStore.Images.Media.DATE_ADDED
	};

	/**
	 * COLUMNS_ID (0) and COLUMNS_DATA (1) are also used on cursors built from ID_COLUMNS and
	 * THUMBNAIL_COLUMNS, whose _ID and DATA sit at those same positions.
	 */
	private static final int COLUMNS_ID = 0;
	private static final int COLUMNS_DATA = 1;
	private static final int COLUMNS_MIMETYPE = 2;
	private static final int COLUMNS_LATITUDE = 3;
	private static final int COLUMNS_LONGITUDE = 4;
	private static final int COLUMNS_DATETAKEN= 5;
	private static final int COLUMNS_DATE_ADDED = 6;
	
	/**
	 * CAT_ALBUM is the search flag for entries of kind 3 or 4, keyed by their id; CAT_OTHER_ALBUM
	 * is used for any other non-zero kind, with an empty key.
	 */
	private static final String CAT_ALBUM = "1";
	private static final String CAT_OTHER_ALBUM = "2";
	/**
	 * Page size for the paging loops in getFilesFromAlbums and getFileIdString.
	 */
	private static final int MAX_SHOW_LIMIT = 200;

	private static final String[] THUMBNAIL_COLUMNS = {
		MediaStore.Images.Thumbnails._ID,
		MediaStore.Images.Thumbnails.DATA,
		MediaStore.Images.Thumbnails.IMAGE_ID
	};

	/**
	 * Bound with the image id first and the thumbnail kind second, in that order.
	 */
	private static final String THUMB_SELECTION = MediaStore.Images.Thumbnails.IMAGE_ID + "=?" + " AND "
                      + MediaStore.Images.Thumbnails.KIND  + "=?";
	
	/**
	 * Finds a MediaStore row by its file path so getLocalThumbnail can recover an image id when
	 * only a path is given.
	 */
	private static final String ID_SELECTION = MediaStore.Images.Media.DATA + "=?";
	
	private static final String[] ID_COLUMNS = {
		MediaStore.Images.Media._ID,
	};

	/**
	 * Comma-separated file ids built by getFileIdString and read by getDownloadUrl(String[],
	 * int[]); it is only written when getFileIdString runs to the end.
	 */
	private String mFileIds;

	PhotoProcess() {
	}
	
	/**
	 * The process type goes to the Process base class; mFileIds stays null until getFileIdString
	 * runs.
	 */
	PhotoProcess(int procType) {
		super(procType);
		mFileIds = null;
	}

	EntryList getAlbumList() {
		// Process type 1 with no forced cache refresh; Util.getEntryList performs the request and
		// parsing.
		String contentUrl = String.format("%s/category/album/feed", getConst().END_POINT_PHOTO);
	
		return Util.getEntryList(this, 1, contentUrl, false);
	}
	
	EntryList getTagList() {
		// The png_mode=1 segment is part of the feed path; process type 177 selects how
		// Util.getEntryList handles it.
		String contentUrl = String.format("%s/category/tag/feed/png_mode=1", getConst().END_POINT_PHOTO);
	
		return Util.getEntryList(this, 177, contentUrl, false);
	}

	EntryList getShotPlaceList(double cordswlat, double cordswlng, double cordnelat, double cordnelng, int latpartition, int longpartition) {
		// Each coordinate is printed with 13 decimals, so 35.5 becomes "35.5000000000000" in the
		// path; the partition counts go in as plain integers.
		String contentUrl = String.format(
							"%s/category/place/feed/cordswlat=%3.13f/cordswlng=%3.13f/cordnelat=%3.13f/cordnelng=%3.13f/latpartition=%d/longpartition=%d", 
							getConst().END_POINT_PHOTO,
							cordswlat, cordswlng, cordnelat, cordnelng, latpartition, longpartition);
	
		return Util.getEntryList(this, 179, contentUrl, false);
	}

	EntryList getShotDateList(int shotYear, int shotMonth) {
		// Clamping keeps the %04d-%02d format at exactly four and two digits: year 0 with month 13
		// becomes "0001-12", and year 12345 becomes 9999.
		if (shotYear > 9999) {
			shotYear = 9999;
		} else if (shotYear < 1) {
			shotYear = 1;
		}
	
		if (shotMonth > 12) {
			shotMonth = 12;
		} else if (shotMonth < 1) {
			shotMonth = 1;
		}
	
		String contentUrl = String.format("%s/category/date/feed/shotdate=%04d-%02d", getConst().END_POINT_PHOTO, shotYear, shotMonth);
	
		return Util.getEntryList(this, 178, contentUrl, false);
	}

	EntryList getPhotoList(String searchFlag, String searchKey, int pageNo, int showLimit) {
		// Flag "6" is the only one that forces a cache refresh, and flag "7" alone switches to
		// process type 11; mode and png_mode are always 1. searchKey is placed in the path as
		// given.
		boolean cacheRefresh = searchFlag.equals("6");
		String contentUrl = String.format(
							"%s/photo/feed/category_flg=%s/search_key=%s/page_no=%d/show_limit=%d/mode=%d/png_mode=%d",
							getConst().END_POINT_PHOTO,
							searchFlag, searchKey, pageNo, showLimit, 1, 1);
		int procType;
		if (searchFlag.equals("7")) {
			procType = 11;
		} else {
			procType = 2;
		}
	
		return Util.getEntryList(this, procType, contentUrl, cacheRefresh);
	}
	
	/**
	 * Fetches the metadata (mode=0) of one remote photo and parses it with process type 17 into a
	 * PhotoInfo. A cancel at entry returns status 2; a null fileId returns a bare PhotoInfo with
	 * no status set; no login gives status 4.
	 */
	PhotoInfo getPhotoInfo(String fileId) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		PhotoInfo photoInfo = null;
		
		// These starting values are what the result carries when an exception is thrown before
		// they are updated.
		int status = 0;
		int httpStatusCode = -1;
		
		// The do-while(false) lets each early exit use break to jump to the single return.
		do {
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				return photoInfo;
			}
	    
			if (fileId == null) {
				photoInfo = new PhotoInfo();
				break;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(4);
				break;
			}
	
			String contentUrl = String.format("%s/photo/edit/file_id=%s/mode=%d", getConst().END_POINT_PHOTO, fileId, 0);
	
			ProcessManager procMgr = getService().getProcessManager();
			
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
				
				// A break inside the try still runs the finally block, so this empty PhotoInfo
				// leaves with status 0 and code -1.
				if (isCancel()) {
					photoInfo = new PhotoInfo();
					break;
				}
				// Registering inside try/finally makes sure the process is removed from the
				// process manager even if building the header or doProcess throws.
				try {
					procMgr.registProcess(proc);
					// The header carries the session's user id, password, client code and id type;
					// every request in this class sends it the same way.
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					
					proc.setRequestHeader("X-WSSE", wsseStr);
	
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				// The status is read after unregistering, so it reflects the request that has
				// already finished.
				httpStatusCode = proc.getHttpStatus();
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					// On a cancel after a 200 response, the finally block stamps status 1 and code
					// 200 onto an empty PhotoInfo.
					if (isCancel()) {
						photoInfo = new PhotoInfo();
						break;
					}
					photoInfo = Util.handlePhotoInfoParseProcess(17, proc);
					
					// A parser status of 5 is reported as status 3 with code 0, because the
					// finally block overwrites the parser's own status.
					if (photoInfo.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
				} else {
					// On a network error photoInfo is still null, so the finally block creates one
					// carrying status 2 and code 0.
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						// The server's error code and message are copied over; the break still
						// passes through the finally block, which adds status 3 and the real HTTP
						// code.
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						break;
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				// Runs on normal completion, break and exception alike, so every path through the
				// try returns a non-null object stamped with the local status and code.
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
			
		} while (false);
		
		return photoInfo;
	}

	/**
	 * Returns a decoded thumbnail (mode=1) for a remote photo, trying the cache before the
	 * network. A cache hit is treated as an HTTP 200, so both sources share the decoding path;
	 * offline with no cached copy ends as status 2.
	 */
	PhotoInfo getThumbnail(String fileId, Date lastUpdated) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		
		PhotoInfo photoInfo = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			// This break happens before the try, so no finally runs and status 2 with code 0 is
			// kept.
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				break;
			}
	    
			if (fileId == null) {
				photoInfo = new PhotoInfo();
				break;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(4);
				break;
			}
	
			String contentUrl = String.format("%s/photo/edit/file_id=%s/mode=%d", getConst().END_POINT_PHOTO, fileId, 1);
	
			ProcessManager procMgr = getService().getProcessManager();
			
			boolean error = false;
			CacheManager cache = getService().getCache();
			byte[] imageData = null;

			try {
				if (cache != null && cache.isCacheManagerEnabled()) {
					// The third argument is true when the device is offline; a non-null result
					// skips the network entirely.
					imageData = cache.getThumbnailImage(fileId, lastUpdated, !isNetworkState());
					if (imageData != null) {
						httpStatusCode = HttpURLConnection.HTTP_OK;
					}
				}

				// With no cached data and no network, error is set and the request is skipped,
				// giving status 2.
				if (imageData == null) {
					if (isNetworkState()) {
						URL url = new URL(contentUrl);
						proc = new HttpProcess(url);
						
						if (isCancel()) {
							photoInfo = new PhotoInfo();
							break;
						}
						try {
							procMgr.registProcess(proc);
							String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
									sessionMgr.getUserId(),
									sessionMgr.getPassword(),
									sessionMgr.getClientCode(),
									sessionMgr.getIdType());
							
							proc.setRequestHeader("X-WSSE", wsseStr);
			
							proc.doProcess();
						} finally {
							procMgr.unregistProcess(proc);
						}
			
						httpStatusCode = proc.getHttpStatus();
						error = proc.isNetworkError();
					} else {
						error = true;
					}
				}

				// Reached both on a cache hit and on a real 200 response.
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					
					photoInfo = new PhotoInfo();
	
					// On cancel the empty PhotoInfo still leaves with status 1 and code 200
					// through the finally block.
					if (isCancel()) {
						photoInfo = new PhotoInfo();
						break;
					}
					byte[] bytes = null;
					// Cached bytes take priority; response bytes are used only when the network
					// was actually hit.
					if (imageData != null) {
						bytes = imageData;
					} else if (proc != null){
						bytes = proc.getResponseData();
					}

					if (bytes != null && bytes.length > 0) {
						// If decoding fails, the result still has status 1 but carries no bitmap.
						Bitmap bm = ImageUtil.getInstance().createThumbnail(bytes);
						if (bm != null) {
							photoInfo.setBitmap(bm);
	
							// Only bytes fetched from the network while still online are written,
							// so a cache hit is never written back.
							if (cache != null && cache.isCacheManagerEnabled() && imageData == null && isNetworkState()) {
								cache.putThumbnailImage(fileId, bytes);
							}
						}
					}
				} else {
					// error is true both for an offline miss and for a network failure of the
					// request.
					if (error) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						// proc is non-null here: error is false only after the network request
						// ran, since a cache hit would have produced code 200.
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						break;
					}
	
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
	
		} while (false);
		
		return photoInfo;
	}

	/**
	 * Same flow as getThumbnail but for the preview image (mode=2) and its own cache slot,
	 * decoding with createBitmap. With metaOnly the call stops after the bytes are obtained and
	 * cached, returning status 1 and code 200 without a bitmap.
	 */
	PhotoInfo getPhoto(String fileId, Date lastUpdated, boolean metaOnly) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		
		PhotoInfo photoInfo = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				break;
			}
	    
			if (fileId == null) {
				photoInfo = new PhotoInfo();
				break;
			}

			if (!sessionMgr.isLogIn()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(4);
				break;
			}
	
			String contentUrl = String.format("%s/photo/edit/file_id=%s/mode=%d", getConst().END_POINT_PHOTO, fileId, 2);
	
			ProcessManager procMgr = getService().getProcessManager();
			
			boolean error = false;
			CacheManager cache = getService().getCache();
			byte[] imageData = null;

			try {
				if (cache != null && cache.isCacheManagerEnabled()) {
					imageData = cache.getPreviewImage(fileId, lastUpdated, !isNetworkState());
					if (imageData != null) {
						httpStatusCode = HttpURLConnection.HTTP_OK;
					}
				}

				if (imageData == null) {
					if (isNetworkState()) {
						URL url = new URL(contentUrl);
						proc = new HttpProcess(url);
						
						if (isCancel()) {
							photoInfo = new PhotoInfo();
							break;
						}
						try {
							procMgr.registProcess(proc);
							String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
									sessionMgr.getUserId(),
									sessionMgr.getPassword(),
									sessionMgr.getClientCode(),
									sessionMgr.getIdType());
							
							proc.setRequestHeader("X-WSSE", wsseStr);
			
							proc.doProcess();
						} finally {
							procMgr.unregistProcess(proc);
						}
			
						httpStatusCode = proc.getHttpStatus();
						error = proc.isNetworkError();
					} else {
						error = true;
					}
				}

				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					
					photoInfo = new PhotoInfo();

					byte[] bytes = null;
					if (imageData != null) {
						bytes = imageData;
					} else if (proc != null){
						bytes = proc.getResponseData();
						// Unlike getThumbnail, the preview is cached before the cancel and
						// metaOnly checks, so a cancelled or metadata-only call still fills the
						// cache.
						if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
							cache.putPreviewImage(fileId, bytes);
						}
					}

					// Cancel and metaOnly both break with status already 1, so the finally block
					// reports success with no bitmap.
					if (isCancel()) {
						break;
					}

					if (metaOnly) {
						break;
					}
					if (bytes != null && bytes.length > 0) {
						Bitmap bm = ImageUtil.getInstance().createBitmap(bytes);
						if (bm != null) {
							photoInfo.setBitmap(bm);
						}
					}
				} else {
					if (error) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						break;
					}
	
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
	
		} while (false);
		
		return photoInfo;
	}

	/**
	 * Uploads a local image, optionally into an album, and returns the server's PhotoInfo; when
	 * tags are given a follow-up changePhotoInfo applies them. Missing path or name, a missing
	 * JPEG file or unreadable image bytes all return status 3 before any request.
	 */
	PhotoInfo addPhoto(String albumId, String filePath, String mimeType, String photoName,
			Date shootingDate, String latitude, String longitude, String comment, List<String> tags, IListener listener) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		PhotoInfo photoInfo = null;
		
		DebugUtil.LOG.d(TAG, "addPhoto(): filePath=%s fileName=%s", filePath, photoName);
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				return photoInfo;
			}

			if (filePath == null || photoName == null) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(3);
				return photoInfo;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(4);
				return photoInfo;
			}

			byte[] fileBytes = null;
			File uploadFile = null;
			boolean jpegFlag;
			// An explicit MIME type decides the path; without one, Util.isPhotoFile on the name
			// decides. JPEGs are streamed from the file, anything else is turned into bytes by
			// ImageUtil.getImageBytes.
			if (mimeType != null && mimeType.length() > 0) {
				jpegFlag = mimeType.equals("image/jpeg");
			} else {
				jpegFlag = Util.isPhotoFile(photoName);
			}
			if (jpegFlag) {
				uploadFile = new File(filePath);
				if (!uploadFile.exists()) {
					photoInfo = new PhotoInfo();
					photoInfo.setStatus(3);
					return photoInfo;
				}
			} else {
				fileBytes = ImageUtil.getInstance().getImageBytes(filePath, mimeType);
				if (fileBytes == null) {
					photoInfo = new PhotoInfo();
					photoInfo.setStatus(3);
					return photoInfo;
				}
			}
	
			ProcessManager procMgr = getService().getProcessManager();
	
			String contentUrl = null;
			// A non-null albumId selects the album upload URL template, which takes the album id
			// as its second argument.
			if (albumId != null) {
				contentUrl = String.format(getConst().URL_PHOTO_POST_PHOTO_TO_ALBUM, getConst().END_POINT_PHOTO, albumId);
			} else {
				contentUrl = String.format(getConst().URL_PHOTO_POST_PHOTO, getConst().END_POINT_PHOTO);
			}
	
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
	
				if (isCancel()) {
					photoInfo = new PhotoInfo();
					photoInfo.setStatus(2);
					photoInfo.setHttpStatusCode(0);
					return photoInfo;
				}
				try {
					procMgr.registProcess(proc);
	
					// Method code 1, the same one used by the download URL requests that send a
					// body.
					proc.setHttpMethod(1);
					
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					proc.setRequestHeader("X-WSSE", wsseStr);
					// Content-Type is image/jpeg on both the file and the byte path.
					proc.setRequestHeader("Content-Type", "image/jpeg");
					String photoSlug = null;
					// For non-JPEG input the Slug name is passed through Util.convertFileName;
					// both forms are URL-encoded before being sent.
					if (jpegFlag) {
						photoSlug = photoName;
					} else {
						photoSlug = Util.convertFileName(photoName);
					}
					proc.setRequestHeader("Slug", Util.encodeURL(photoSlug));
					if (comment != null && comment.length() > 0) {
						proc.setRequestHeader("X-Comment", Util.encodeURL(comment));
					}
					// Date.getYear() returns the year minus 1900, so 2020 gives 120 and the check
					// admits years 1901 to 11899; other dates send no X-ShootingDate header.
					if (shootingDate != null && shootingDate.getYear() > 0 && shootingDate.getYear() < 10000) {
						String dateStr = Util.getDateFormatString(shootingDate, "yyyy-MM-dd'T'HH:mm");
						proc.setRequestHeader("X-ShootingDate", dateStr);
					}
					
					if (latitude != null && latitude.length() > 0) {
						// An unparsable latitude or longitude is logged and its header is left
						// out; the upload itself continues.
						try {
							double dLatitude = Double.parseDouble(latitude);
							proc.setRequestHeader("X-Latitude", String.format("%3.13f", dLatitude));
						} catch (Throwable e) {
							DebugUtil.printStackTrace(e);
						}
					}
					if (longitude != null && longitude.length() > 0) {
						try {
							double dLongitude = Double.parseDouble(longitude);
							proc.setRequestHeader("X-Longitude", String.format("%3.13f", dLongitude));
						} catch (Throwable e) {
							DebugUtil.printStackTrace(e);
						}
					}

					proc.setListener(listener);

					// The file path streams the JPEG via setUploadFile; other formats send the
					// converted bytes held in memory.
					if (jpegFlag) {
						proc.setUploadFile(uploadFile);
					} else {
						proc.setRequestBody(fileBytes);
					}
									
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
				
				// Upload success is HTTP 201, not 200 as in the other calls.
				if (httpStatusCode == HttpURLConnection.HTTP_CREATED) {
					status = 1;
					photoInfo = Util.handlePhotoInfoParseProcess(18, proc);
					if (photoInfo.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
					
					// Set explicitly because this method's finally block only fills objects it
					// creates itself.
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);

					// The tag update reuses the parsed file id and name plus the original comment,
					// and its result replaces the upload result, so its status is what the caller
					// sees.
					if (!isCancel() && tags != null) {
						PhotoInfo tempInfo = changePhotoInfo(photoInfo.getFileId(), photoInfo.getPhotoName(), comment, tags);
						photoInfo = tempInfo;
					}

				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						photoInfo.setStatus(status);
						photoInfo.setHttpStatusCode(httpStatusCode);
						break;
					}
				}
			} catch (Throwable e) {
				// Unlike the other calls, an exception here is reported as status 3 with code -1.
				status = 3;
				httpStatusCode = -1;
			} finally {
				// Only a result still null, such as after a network error, gets the status and
				// code here; objects built earlier keep what was set on them.
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
						photoInfo.setStatus(status);
						photoInfo.setHttpStatusCode(httpStatusCode);
					}
				} while (false);
			}
		} while (false);
		
		// Reached after success, network error, server error or exception, but not after any of
		// the early returns above.
		CacheManager cache = getService().getCache();
		if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
			cache.setAllFeedsExpired();
		}
		return photoInfo;
	}

	/**
	 * Updates a remote photo's name, comment and tags with method code 2 and an XML body from
	 * AtomSerializer, then parses the reply with process type 19. A null fileId returns a bare
	 * PhotoInfo with no status; feeds are expired only when the loop ends normally.
	 */
	PhotoInfo changePhotoInfo(String fileId, String photoName, String comment, List<String> tags) {
		
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		PhotoInfo photoInfo = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				return photoInfo;
			}
	    
			if (fileId == null) {
				photoInfo = new PhotoInfo();
				return photoInfo;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(4);
				return photoInfo;
			}
	
			String contentUrl = String.format(getConst().URL_PHOTO_CHANGE_PHOTO, getConst().END_POINT_PHOTO, fileId);
			
			ProcessManager procMgr = getService().getProcessManager();
			
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
				
				// This return still runs the finally block, which stamps status 0 and code -1 onto
				// the returned object.
				if (isCancel()) {
					photoInfo = new PhotoInfo();
					return photoInfo;
				}
				try {
					procMgr.registProcess(proc);

					proc.setHttpMethod(2);
	
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					
					proc.setRequestHeader("X-WSSE", wsseStr);
	
					// Non-empty tags are joined with commas, skipping null and empty ones: ["a",
					// "", "b", null] gives "a,b"; null tags give an empty string.
					StringBuilder sb = new StringBuilder();
					if (tags != null) {
						for (int i = 0; i < tags.size(); i++) {
							String tag = tags.get(i);
							if (tag != null && tag.length() != 0) {
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append(tag);
							}
						}
					}
					proc.setRequestBody(AtomSerializer.getInstance().createChangePhotoXml(photoName, comment, sb.toString()).getBytes());
	
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
	
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					// The finally block stamps status 1 and code 200 onto the empty PhotoInfo
					// returned here.
					if (isCancel()) {
						photoInfo = new PhotoInfo();
						return photoInfo;
					}
					photoInfo = Util.handlePhotoInfoParseProcess(19, proc);
					
					if (photoInfo.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						break;
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
	
		} while (false);
		
		CacheManager cache = getService().getCache();
		if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
			cache.setAllFeedsExpired();
		}

		return photoInfo;
	}

	/**
	 * Deletes a remote photo with method code 3 and, on HTTP 200, removes its cached images; feeds
	 * are expired afterwards. The result is created up front, so a null fileId returns it with no
	 * status set.
	 */
	PhotoInfo deletePhoto(String fileId) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		PhotoInfo photoInfo = new PhotoInfo();
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				photoInfo = new PhotoInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				return photoInfo;
			}
	    
			if (fileId == null) {
				return photoInfo;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo.setStatus(4);
				return photoInfo;
			}
	
			String contentUrl = String.format(getConst().URL_PHOTO_DELETE_PHOTO, getConst().END_POINT_PHOTO, fileId);
			
			ProcessManager procMgr = getService().getProcessManager();
			
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
				
				// The locals are set before returning because the finally block copies them onto
				// the object being returned, giving status 2 and code 0.
				if (isCancel()) {
					photoInfo = new PhotoInfo();
					status = 2;
					httpStatusCode = 0;
					return photoInfo;
				}
				try {
					procMgr.registProcess(proc);
	
					proc.setHttpMethod(3);
	
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					
					proc.setRequestHeader("X-WSSE", wsseStr);
	
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
	
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					CacheManager cache = getService().getCache();
					if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
						// Removal from the local cache happens only after the server confirms the
						// delete and while online.
						cache.deleteImage(fileId);
					}
				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new PhotoInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (photoInfo == null) {
						photoInfo = new PhotoInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
	
		} while (false);
			
		CacheManager cache = getService().getCache();
		if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
			cache.setAllFeedsExpired();
		}
		return photoInfo;
	}

	/**
	 * Resolves the given ids and kinds into a flat list of file ids via getFileIdString, then
	 * posts them to get download URLs, parsed with process type 50. Any non-1 outcome of the
	 * resolution, including status 5 for an empty id list, is returned unchanged.
	 */
	UriList getDownloadUrl(String[] ids, int[] kinds) {
		
		UriList uriList = getFileIdString(ids, kinds);
		
		if (uriList.getStatus() != 1) {
			return uriList;
		}
		
		// Read right after getFileIdString filled it, since it only updates the field when it
		// completes with status 1 or 5.
		String fileId = mFileIds;

		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		UriList downloadUrlList = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				downloadUrlList = new UriList();
				downloadUrlList.setStatus(2);
				downloadUrlList.setHttpStatusCode(0);
				break;
			}
			
			if (!sessionMgr.isLogIn()) {
				downloadUrlList = new UriList();
				downloadUrlList.setStatus(4);
				break;
			}
	
			ProcessManager procMgr = getService().getProcessManager();
	
			String contentUrl = String.format(getConst().URL_PHOTO_DOWNLOAD_URL, getConst().END_POINT_PHOTO);
				
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
	
				// Breaking here runs the finally block, so the empty list leaves with status 0 and
				// code -1.
				if (isCancel()) {
					downloadUrlList = new UriList();
					break;
				}
				try {
					procMgr.registProcess(proc);
	
					proc.setHttpMethod(1);
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					
					proc.setRequestHeader("X-WSSE", wsseStr);
					
					String body = AtomSerializer.getInstance().createPhotoDownloadUrlXml(fileId);
					
					DebugUtil.LOG.d(TAG, "getDownloadUrl: body=%s", body);
					
					proc.setRequestBody(body.getBytes());
	
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
	
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					if (isCancel()) {
						downloadUrlList = new UriList();
						break;
					}
					
					downloadUrlList = Util.handleUriListParseProcess(50, proc);
					if (downloadUrlList.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						downloadUrlList = new UriList();
						downloadUrlList.setErrorCode(res.getErrorCode());
						downloadUrlList.setErrorMessage(res.getErrorMessage());
						break;
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (downloadUrlList == null) {
						downloadUrlList = new UriList();
					}
					downloadUrlList.setStatus(status);
					downloadUrlList.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
		} while (false);
		
		return downloadUrlList;
	}

	/**
	 * Lists local JPEG and PNG images from external MediaStore, newest first, as file-scheme
	 * entries with kind 0 and file type 1. Rows whose file is missing are skipped and the count
	 * covers only added entries: ten rows with two missing files give "8". Status is always 1,
	 * even after a cancel or an exception stops the scan early.
	 */
	EntryList getLocalImageList() {
		Context context = getService().getApplicationContext();
		
		EntryList entryList = new EntryList();
		
		String[] projection = IMAGEFILE_COLUMNS;
	
		ContentResolver cr = context.getContentResolver();
		
		Cursor cur = null;
		int count = 0;
		try {
			cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, SELECTION, SELECTION_ARGS, SORT_ORDER);
	
			while (cur.moveToNext()) {
				String path = cur.getString(COLUMNS_DATA);
				File file = new File(path);
				if (file.exists()) {
					EntryList.Entry entry = new EntryList.Entry();
					entry.setScheme("file");
					entry.setLocalPath(path);
					// The size comes from the file on disk, not from MediaStore.
					entry.setFileSize(String.valueOf(file.length()));
					int id = cur.getInt(COLUMNS_ID);
					entry.setFileId(String.valueOf(id));
					String fileName = file.getName();
					entry.setFileName(fileName);
					String mimeType = cur.getString(COLUMNS_MIMETYPE);
					entry.setMimeType(mimeType);
	
					if (!cur.isNull(COLUMNS_LATITUDE)) {
						String latitude = cur.getString(COLUMNS_LATITUDE);
						// Empty coordinates and the exact string "0" are both treated as unset.
						if (latitude != null && latitude.length() > 0 && !latitude.equals("0")) {
							entry.setLatitude(latitude);
						}
					}
					if (!cur.isNull(COLUMNS_LONGITUDE)) {
						String longitude = cur.getString(COLUMNS_LONGITUDE);
						if (longitude != null && longitude.length() > 0 && !longitude.equals("0")) {
							entry.setLongitude(longitude);
						}
					}
					if (!cur.isNull(COLUMNS_DATETAKEN)) {
						long dateTaken = cur.getLong(COLUMNS_DATETAKEN);
						// DATE_TAKEN is milliseconds since the epoch; zero or negative values
						// leave the shot date unset.
						if (dateTaken > 0) {
							Date date = new Date(dateTaken);
							entry.setShotDate(date);
						}
					}
					if (!cur.isNull(COLUMNS_DATE_ADDED)) {
						long dateAdded = cur.getLong(COLUMNS_DATE_ADDED);
						// DATE_ADDED is stored as the raw column value with no conversion.
						entry.setAddedDate(dateAdded);
					}
					entry.setKind(0);
					entry.setFileType(1);
					entryList.addEntry(entry);
					count++;
				}
	
				// Checked after each row, so a cancel returns the entries gathered so far.
				if (isCancel()) {
					break;
				}
			}
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
	
		entryList.setCount(Integer.toString(count));
		entryList.setStatus(1);
		return entryList;
	}

	/**
	 * Builds a thumbnail for a local image, preferring the MediaStore MINI_KIND thumbnail rotated
	 * by the image's ORIENTATION and otherwise decoding the source file at path. Status is set to
	 * 1 only when a bitmap is obtained; a cancel during the thumbnail lookup returns with no
	 * bitmap.
	 */
	PhotoInfo getLocalThumbnail(String fileId, String path) {
		Context context = getService().getApplicationContext();
		
		PhotoInfo photoInfo = new PhotoInfo();
		
		ContentResolver cr = context.getContentResolver();
		String[] projection = THUMBNAIL_COLUMNS;

		Cursor cur = null;
		Bitmap bitmap = null;

		ImageUtil iUtl = ImageUtil.getInstance();
		String imageId = null;
		// A given fileId is used as the MediaStore image id; otherwise the id is looked up from
		// the path, and stays null when no row matches.
		if (fileId != null) {
			imageId = fileId;
		} else if (path !=null) {
			String[] cols = ID_COLUMNS;
			String[] selectionArgs = {path };
			try {
				cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						cols, ID_SELECTION, selectionArgs, null);
			if (cur != null && cur.getCount() > 0) {
					cur.moveToFirst();
					// Index 0 is the only column in ID_COLUMNS, the image _ID.
					imageId = cur.getString(COLUMNS_ID);
				}
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			} finally {
				if (cur != null) {
					cur.close();
					cur = null;
				}
			}
		}
			
		do {
			if (imageId == null) {
				break;
			}
			
			String[] thumbSelectionArgs = {imageId, String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND) };
			Cursor orientationCur = null;
			try {
				cur = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					projection, THUMB_SELECTION, thumbSelectionArgs, null);
				if (cur != null) {
					cur.moveToFirst();					
					// A one-pass do-while so break can leave as soon as a thumbnail is produced.
					do {
						if (isCancel()) {
							// cancelled: return without falling back to decoding the source file
							return photoInfo;
						}
	                	// With no matching thumbnail row nothing is read and the code falls back
	                	// to decoding the source file.
	                	if (cur.getCount() > 0) {
	                		File thumbPath = new File(cur.getString(COLUMNS_DATA));
	                		if (thumbPath.exists()) {	                			
	                			Bitmap tmpBitmap = iUtl.createThumbnailFromFile(thumbPath.toString());
	            				
	                			// imageId must be numeric because it is parsed to build the
	                			// content URI for the orientation lookup.
	                			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.parseInt(imageId));
	                			orientationCur = cr.query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION},null, null, null);
	                			orientationCur.moveToFirst();
	                			int orientation = orientationCur.getInt(0);
	                			
	                			// The bitmap is rotated by the stored degrees, for example 90, and
	                			// the rotated copy replaces it; at 0 the decoded bitmap is used as
	                			// is.
	                			if (orientation != 0) {
	                				int width = tmpBitmap.getWidth();
	                				int height = tmpBitmap.getHeight();
	                			
		                			Matrix matrix = new Matrix();  
		                			matrix.postRotate(orientation);
		                		       
		                			bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, width, height,    
		                				    matrix, true);
	                			} else {
	                				bitmap = tmpBitmap;
	                			}
	                			break;
	                		}
	                	}
	                	
	                } while (false);
					
				}
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			} finally {
				if (orientationCur != null) {
					orientationCur.close();
				}
				if (cur != null) {
					cur.close();
				}
			}
		} while (false);

		// Fallback when there is no id, no thumbnail row, no thumbnail file or an exception
		// occurred.
		if (bitmap == null) {
			File sourcePath = new File(path);
			if (sourcePath.exists()) {
				Bitmap bm = iUtl.createThumbnailFromFile(sourcePath.toString());
				bitmap = bm;
				// Files under the edit folder are decoded but no MediaStore thumbnail is saved for
				// them.
				if (!sourcePath.getAbsolutePath().startsWith(FileSystemManager.getInstance().getEditFolderPath())) {
					iUtl.saveMediaStorePhotoThumbnail(context.getContentResolver(), imageId, sourcePath.toString());
				}
			}
		}
		
		if (bitmap != null) {
			photoInfo.setBitmap(bitmap);
			photoInfo.setStatus(1);
		}
		
		return photoInfo;
	}

	/**
	 * Creates a remote album on END_POINT_PHOTO_EX with an XML body from AtomSerializer, parsing
	 * the reply with process type 71 into a FileInfo. No method code is set, so the HttpProcess
	 * default is used; success expires only the album list cache.
	 */
	FileInfo addAlbum(String title, String comment) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		FileInfo photoInfo = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				photoInfo = new FileInfo();
				photoInfo.setStatus(2);
				photoInfo.setHttpStatusCode(0);
				break;
			}
	    
			if (title == null ) {
				photoInfo = new FileInfo();
				break;
			}
	
			if (!sessionMgr.isLogIn()) {
				photoInfo = new FileInfo();
				photoInfo.setStatus(4);
				break;
			}
	
			String contentUrl = String.format(getConst().URL_PHOTO_ADD_ALBUM, getConst().END_POINT_PHOTO_EX);
	
			ProcessManager procMgr = getService().getProcessManager();
	
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
				
				// Breaking here runs the finally block, so the empty FileInfo leaves with status 0
				// and code -1.
				if (isCancel()) {
					photoInfo = new FileInfo();
					break;
				}
				try {
					procMgr.registProcess(proc);
	
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					proc.setRequestHeader("X-WSSE", wsseStr);
	
					proc.setRequestBody(AtomSerializer.getInstance().createAddAlbumXml(title, comment).getBytes());
					
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
	
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					// The finally block stamps status 1 and code 200 onto the empty FileInfo
					// returned on this cancel.
					if (isCancel()) {
						photoInfo = new FileInfo();
						break;
					}
					photoInfo = Util.handleFileInfoParseProcess(71, proc);
					
					if (photoInfo.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
					CacheManager cache = getService().getCache();
					if (cache != null && cache.isCacheManagerEnabled() && isNetworkState()) {
						cache.setPhotoAlbumListExpired();
					}					
				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						photoInfo = new FileInfo();
						photoInfo.setErrorCode(res.getErrorCode());
						photoInfo.setErrorMessage(res.getErrorMessage());
						break;
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (photoInfo == null) {
						photoInfo = new FileInfo();
					}
					photoInfo.setStatus(status);
					photoInfo.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
	
		} while (false);
		
		return photoInfo;
	}

	EntryList getFilesFromAlbums(String meId, int meKind) {
		String[] meIds = {meId };
		int[] meKinds = {meKind };
		return getFilesFromAlbums(meIds, meKinds);
	}

	/**
	 * Collects every remote entry for the selected items: kinds 3 and 4 page through that album by
	 * id, any other non-zero kind pages through the CAT_OTHER_ALBUM feed at most once per call,
	 * and kind 0 is ignored. meIds must be at least as long as meKinds.
	 */
	EntryList getFilesFromAlbums(String[] meIds, int[] meKinds) {

		EntryList entryList = new EntryList();
		boolean albumSearchFlag = false;
		boolean getTitle = false;
		// The feed title is kept only when a single id is requested.
		if (meIds.length == 1) {
			getTitle = true;
		}

		String feedTitle = null;
		for (int i = 0; i < meKinds.length; i++) {
			if (isCancel()) {
				entryList.setStatus(2);
				entryList.setHttpStatusCode(0);
				return entryList;
			}
			
			if (meKinds[i] != 0) {
				String searchFlag = null;
				String pathName = null;
				
				if (meKinds[i] == 4 || meKinds[i] == 3) {
					searchFlag = CAT_ALBUM;
					pathName = meIds[i];
				} else {
					if (albumSearchFlag) {
						continue;
					}
					searchFlag = CAT_OTHER_ALBUM;
					pathName = "";
					albumSearchFlag = true;
				}
		
				int page = 1;
				boolean remainFlag = true;
				int remainCount = -1;
				int showLimit = MAX_SHOW_LIMIT;
				// The first page's count is the total and each entry counts it down; a total of
				// 450 with 200 per page gives pages of 200, 200 and 50, reaching 0 and stopping
				// after page 3. An empty page also ends the loop.
				while (remainFlag && searchFlag != null && pathName != null) {
					EntryList tempEntryList = getPhotoList(searchFlag, pathName, page, showLimit);
					// A failed page copies its result onto the list and returns the entries
					// gathered so far.
					if (tempEntryList.getStatus() != 1) {
						entryList.setResult(tempEntryList);
						return entryList;
					}
					if (remainCount == -1) {
						remainCount = tempEntryList.getCount();
						DebugUtil.LOG.d(TAG, "getFilesFromAlbums: get => max=%d", remainCount);
					}
					if (getTitle && feedTitle == null) {
						feedTitle = tempEntryList.getTitle();
					}
					List<EntryList.Entry> entries = tempEntryList.getEntryList();
					if (entries.isEmpty()) {
						break;
					}
					Iterator<EntryList.Entry> itr = entries.iterator();
					while (itr.hasNext()) {
						if (isCancel()) {
							entryList.setStatus(2);
							entryList.setHttpStatusCode(0);
							return entryList;
						}
						EntryList.Entry entry = itr.next();
						entryList.addEntry(entry);
						remainCount--;
						DebugUtil.LOG.d(TAG, "getFilesFromAlbums: addEntry => id=%s max=%d", entry.getFileId(), remainCount);
					}
					
					if (remainCount > 0) {
						page++;
					} else {
						remainFlag = false;
					}
				}
			}
		}

		DebugUtil.LOG.d(TAG, "getFilesFromAlbums: entries=%d", entryList.getEntryList().size());
		
        entryList.setStatus(1);
        if (feedTitle != null) {
        	entryList.setTitle(feedTitle);
        }
		return entryList;
	}

	EntryList getSceneCategoryList() {
		String contentUrl = String.format("%s/scene/feed", getConst().END_POINT_PHOTO);
		DebugUtil.LOG.d(TAG, "getSceneCategoryList: " + contentUrl);
		return Util.getEntryList(this, 4098, contentUrl, false);
	}

	/**
	 * %s prints the int id as its decimal string; process type 4099 selects the parsing.
	 */
	EntryList getSceneList(int sceneCategoryId) {
		String contentUrl = String.format("%s/scene/category/feed/scene_category_id=%s", getConst().END_POINT_PHOTO, sceneCategoryId);
		DebugUtil.LOG.d(TAG, "getSceneList: " + contentUrl);
		return Util.getEntryList(this, 4099, contentUrl, false);
	}

	/**
	 * Posts a single id to the scene download URL endpoint and parses the reply with process type
	 * 4100. fileId is handed to AtomSerializer as given, with no null check.
	 */
	UriList getDownloadUrl(String fileId) {
		HttpProcess proc = null;
		SessionManager sessionMgr = SessionManager.getInstance();
		UriList downloadUrlList = null;
		
		int status = 0;
		int httpStatusCode = -1;
		
		do {
			if (isCancel()) {
				downloadUrlList = new UriList();
				downloadUrlList.setStatus(2);
				downloadUrlList.setHttpStatusCode(0);
				break;
			}
			
			if (!sessionMgr.isLogIn()) {
				downloadUrlList = new UriList();
				downloadUrlList.setStatus(4);
				break;
			}
			
			ProcessManager procMgr = getService().getProcessManager();
	
			String contentUrl = String.format("%s/scene/downloadurl/post", getConst().END_POINT_PHOTO);
			
			DebugUtil.LOG.d(TAG, "getDownloadUrl: contentUrl=%s", contentUrl);
				
			try {
				URL url = new URL(contentUrl);
				proc = new HttpProcess(url);
	
				// Both cancel checks set status 2 and code 0 before breaking, so the finally block
				// reports them as cancellations.
				if (isCancel()) {
					downloadUrlList = new UriList();
					status = 2;
					httpStatusCode = 0;
					break;
				}
				try {
					procMgr.registProcess(proc);
	
					proc.setHttpMethod(1);
					String wsseStr = String.format("UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"",
							sessionMgr.getUserId(),
							sessionMgr.getPassword(),
							sessionMgr.getClientCode(),
							sessionMgr.getIdType());
					
					proc.setRequestHeader("X-WSSE", wsseStr);
					
					String body = AtomSerializer.getInstance().createPhotoSceneDownloadUrlXml(fileId);
					
					DebugUtil.LOG.d(TAG, "getDownloadUrl: body=%s", body);
					
					proc.setRequestBody(body.getBytes());
	
					proc.doProcess();
				} finally {
					procMgr.unregistProcess(proc);
				}
	
				httpStatusCode = proc.getHttpStatus();
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					status = 1;
					if (isCancel()) {
						downloadUrlList = new UriList();
						status = 2;
						httpStatusCode = 0;
						break;
					}
					Log.d(TAG, "point 001");
					downloadUrlList = Util.handleUriListParseProcess(4100, proc);
					if (downloadUrlList.getStatus() == 5) {
						status = 3;
						httpStatusCode = 0;
					}
				} else {
					if (proc.isNetworkError()) {
						status = 2;
						httpStatusCode = 0;
					} else {
						status = 3;
						Result res = Util.handleBadRequestProcess(proc);
						downloadUrlList = new UriList();
						downloadUrlList.setErrorCode(res.getErrorCode());
						downloadUrlList.setErrorMessage(res.getErrorMessage());
						break;
					}
				}
			} catch (Throwable e) {
				status = 0;
				httpStatusCode = -1;
			} finally {
				do {
					if (downloadUrlList == null) {
						downloadUrlList = new UriList();
					}
					downloadUrlList.setStatus(status);
					downloadUrlList.setHttpStatusCode(httpStatusCode);
				} while (false);
			}
		} while (false);
		
		return downloadUrlList;
	}

	/**
	 * Flattens ids and kinds into the comma-separated mFileIds: kind 0 ids are added as they are,
	 * while kinds 3, 4 and others page through their albums as getFilesFromAlbums does and add
	 * each entry's file id. For ids ["10", "A"] with kinds [0, 4], where album A holds photos 11
	 * and 12, the result is "10,11,12".
	 */
	private UriList getFileIdString(String[] meIds, int[] meKinds) {

		UriList uriList = new UriList();
		
		StringBuilder sbuf = new StringBuilder();
		boolean albumSearchFlag = false;
		for (int i = 0; i < meKinds.length; i++) {
			if (isCancel()) {
				uriList.setStatus(2);
				uriList.setHttpStatusCode(0);
				return uriList;
			}
			
			if (meKinds[i] != 0) {
				String searchFlag = null;
				String pathName = null;
				
				if (meKinds[i] == 4 || meKinds[i] == 3) {
					searchFlag = CAT_ALBUM;
					pathName = meIds[i];
				} else {
					if (albumSearchFlag) {
						continue;
					}
					searchFlag = CAT_OTHER_ALBUM;
					pathName = "";
					albumSearchFlag = true;
				}
		
				int page = 1;
				boolean remainFlag = true;
				int remainCount = -1;
				int showLimit = MAX_SHOW_LIMIT;
				while (remainFlag && searchFlag != null && pathName != null) {
					EntryList tempEntryList = getPhotoList(searchFlag, pathName, page, showLimit);
					// A failed page or a cancel returns before mFileIds is assigned, leaving the
					// field as it was.
					if (tempEntryList.getStatus() != 1) {
						uriList.setResult(tempEntryList);
						return uriList;
					}
					if (remainCount == -1) {
						remainCount = tempEntryList.getCount();
					}
					List<EntryList.Entry> entries = tempEntryList.getEntryList();
					if (entries.isEmpty()) {
						break;
					}
					Iterator<EntryList.Entry> itr = entries.iterator();
					while (itr.hasNext()) {
						if (isCancel()) {
							uriList.setStatus(2);
							uriList.setHttpStatusCode(0);
							return uriList;
						}
						EntryList.Entry entry = itr.next();
						if (sbuf.length() > 0) {
							sbuf.append(",");
						}
						sbuf.append(entry.getFileId());
						remainCount--;
					}
					
					if (remainCount > 0) {
						page++;
					} else {
						remainFlag = false;
					}
				}
			} else {
				if (sbuf.length() > 0) {
					sbuf.append(",");
				}
				sbuf.append(meIds[i]);
			}
		}
		
		mFileIds = sbuf.toString();
		DebugUtil.LOG.d(TAG, "getFileIdString: FileId=%s", mFileIds);
		// Status 1 means at least one id was collected; an empty string gives status 5.
		if (mFileIds.length() > 0) {
			uriList.setStatus(1);
		} else {
			uriList.setStatus(5);
		}

		return uriList;
	}
}
