/*
 * Holds the parsed result of an entry listing: a list of Entry records plus paging values, folder
 * ids, a title and Uri, optional raw bytes, and lists of upload, download and file info.
 * Package-private setters and add methods let parsing code in this package fill it in, and public
 * getters expose the values. Numeric fields start at -1 to mean never set, while the string
 * setters turn unparseable or null text into 0. Getters return the live internal lists and array,
 * not copies. An Entry's latitude and longitude getters can fill in coordinates from its local
 * file the first time they are read.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.net.Uri;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager.DownloadInfo;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager.UploadInfo;

/**
 * MyPocketからすべてのEntryを取得した結果を保持するコンテナクラス
 */
public class EntryList extends Result {
    private static final String TAG = EntryList.class.getSimpleName();

    /**
     * One item of the listing. Strings start empty, numbers at -1, and dates, file and Uri at
     * null, so -1 tells a field that was never set apart from the 0 a failed parse leaves.
     */
    public static class Entry {
        private String mTitle = "";
        private String mFileName = "";
        private String mAlbumName = "";
        private String mMimeType = "";
        private String mLatitude = "";
        private String mLongitude = "";
        private int mCount = -1;
        private Date mModified = null;
        private Date mIssued = null;
        private Date mShotDate = null;
        private long mAddedDate = -1;
        private int mMovieTime = -1;
        private long mFileSize = -1;
        private int mKind = -1;
        private String mSearchFlag = "";
        private String mSearchKey = "";
        private String mScheme = "";
        private String mEntryParentFolderId = "";
        private String mFolderId = "";
        private String mAlbumId = "";
        private String mTagId = "";
        private String mFileId = "";
        private int mFileType = -1;
        private File mLocalPath = null;
        private int mSharePrivacy = -1;
        private int mPrivacy = -1;
        private String mGroupId = "";
        private String mSceneCategoryId = "";
        private String mSceneCategoryName = "";
        private String mSceneId = "";
        private Uri mUri = null;
        Entry() {}
        void setMovieTime(String movieTime) {
            mMovieTime = Util.parseMovieTime(movieTime);
        }
        /**
         * Goes through a Long object to an int, and intValue keeps only the low 32 bits, so values
         * above Integer.MAX_VALUE wrap: 4294967297 becomes 1.
         */
        void setMovieTime(long movieTime) {
            mMovieTime = new Long(String.valueOf(movieTime)).intValue();
        }
        /**
         * Long.parseLong throws NumberFormatException for null as well as non-numeric text, so
         * both cases store 0 rather than keeping -1.
         */
        void setFileSize(String fileSize) {
            try {
                mFileSize = Long.parseLong(fileSize);
            } catch (NumberFormatException e) {
                mFileSize = 0;
            }
        }
        /**
         * Same fallback as setFileSize: "abc" or null gives 0.
         */
        void setKind(String kind) {
            try {
                mKind = Integer.parseInt(kind);
            } catch (NumberFormatException e) {
                mKind = 0;
            }
        }
        void setKind(int kind) {
            mKind = kind;
        }
        void setSearchFlag(String searchFlag) {
            mSearchFlag = searchFlag;
        }
        void setSearchKey(String searchKey) {
            mSearchKey = searchKey;
        }
        void setScheme(String scheme) {
            mScheme = scheme;
        }
        void setParentFolderId(String parentFolderId) {
            mEntryParentFolderId = parentFolderId;
        }
        void setFolderId(String folderId) {
            mFolderId = folderId;
        }
        void setAlbumId(String albumId) {
            mAlbumId = albumId;
        }
        public void setTagId(String tagId) {
            mTagId = tagId;
        }
        void setFileId(String fileId) {
            mFileId = fileId;
        }
        void setFileType(int fileType) {
            mFileType = fileType;
        }
        /**
         * new File(null) throws NullPointerException, which the catch turns into a null path, and
         * a null path keeps the coordinate getters from reading any file.
         */
        void setLocalPath(String localPath) {
            try {
                mLocalPath = new File(localPath);
            } catch (Throwable e) {
                mLocalPath = null;
            }
        }
        void setLocalPath(File localPath) {
            mLocalPath = localPath;
        }
        void setTitle(String title) {
            mTitle = title;
        }
        void setFileName(String fileName) {
            mFileName = fileName;
        }
        void setAlbumName(String albumName) {
            mAlbumName = albumName;
        }
        void setMimeType(String mimeType) {
            mMimeType = mimeType;
        }
        void setLatitude(String latitude) {
            mLatitude = latitude;
        }
        void setLongitude(String longitude) {
            mLongitude = longitude;
        }
        void setModified(long modified) {
            mModified = new Date(modified);
        }
        /**
         * Parses with the minute-precision pattern yyyy-MM-dd'T'HH:mm through Util.getDate, the
         * same pattern setIssued and setShotDate use.
         */
        void setModified(String modified) {
            mModified = Util.getDate(modified, "yyyy-MM-dd'T'HH:mm");
        }
        void setIssued(Date issued) {
            mIssued = issued;
        }
        void setIssued(String issued) {
            mIssued = Util.getDate(issued, "yyyy-MM-dd'T'HH:mm");
        }
        /**
         * Integer.parseInt also throws NumberFormatException on null, so missing or bad text gives
         * a count of 0.
         */
        void setCount(String count) {
            try {
                mCount = Integer.parseInt(count);
            } catch (NumberFormatException e) {
                mCount = 0;
            }
        }
        void setShotDate(String shotDate) {
            mShotDate = Util.getDate(shotDate, "yyyy-MM-dd'T'HH:mm");
        }
        void setShotDate(Date shotDate) {
            mShotDate = shotDate;
        }
        public String getTitle() {
            return mTitle;
        }
        public File getLocalPath() {
            return mLocalPath;
        }
        public String getFileName() {
            return mFileName;
        }
        public String getAlbumName() {
            return mAlbumName;
        }
        public String getMimeType() {
            return mMimeType;
        }
        /**
         * Fills both coordinates lazily. When either one is null or empty and a local file is
         * known, Util.getShotPlace reads that file: element 0 becomes the latitude and element 1
         * the longitude. Once both are non-empty the file is not read again. If the lookup returns
         * null, every later call repeats it, so this getter can change the entry's state.
         */
        public String getLatitude() {
            if ((mLatitude == null || mLongitude == null
                    || mLatitude.length() == 0 || mLongitude
                        .length() == 0) && mLocalPath != null) {
                String[] gps = Util.getShotPlace(mLocalPath.toString());
                if (gps != null) {
                    setLatitude(gps[0]);
                    setLongitude(gps[1]);
                }
            }
            return mLatitude;
        }
        /**
         * Runs the same lazy lookup as getLatitude, so whichever getter is called first fills both
         * fields.
         */
        public String getLongitude() {
            if ((mLatitude == null || mLongitude == null
                    || mLatitude.length() == 0 || mLongitude
                        .length() == 0) && mLocalPath != null) {
                String[] gps = Util.getShotPlace(mLocalPath.toString());
                if (gps != null) {
                    setLatitude(gps[0]);
                    setLongitude(gps[1]);
                }
            }
            return mLongitude;
        }
        public int getCount() {
            return mCount;
        }
        public Date getModified() {
            return mModified;
        }
        public Date getIssued() {
            return mIssued;
        }
        public Date getShotDate() {
            return mShotDate;
        }
        public int getMovieTime() {
            return mMovieTime;
        }
        public long getFileSize() {
            return mFileSize;
        }
        public int getKind() {
            return mKind;
        }
        public String getSearchFlag() {
            return mSearchFlag;
        }
        public String getSearchKey() {
            return mSearchKey;
        }
        public String getScheme() {
            return mScheme;
        }
        public String getParentFolderId() {
            return mEntryParentFolderId;
        }
        public String getFolderId() {
            return mFolderId;
        }
        public String getAlbumId() {
            return mAlbumId;
        }
        public String getFileId() {
            return mFileId;
        }
        public String getTagId() {
            return mTagId;
        }
        public int getFileType() {
            return mFileType;
        }
        /**
         * The getter is also package-private, so only code in this package can read the added
         * date.
         */
        void setAddedDate(long addedDate) {
            mAddedDate = addedDate;
        }
        long getAddedDate() {
            return mAddedDate;
        }
        
        public int getSharePrivacy() {
            return mSharePrivacy;
        }
        
        void setSharePrivacy(int sharePrivacy) {
            mSharePrivacy = sharePrivacy;
        }
        
        public int getPrivacy() {
            return mPrivacy;
        }
        
        void setPrivacy(int privacy) {
            mPrivacy = privacy;
        }

        public String getGroupId() {
            return mGroupId;
        }
        
        void setGroupId(String groupId) {
            mGroupId = groupId;
        }

        public String getSceneCategoryId() {
            return mSceneCategoryId;
        }

        public void setSceneCategoryId(String sceneCategoryId) {
            mSceneCategoryId = sceneCategoryId;
        }

        public String getSceneCategoryName() {
            return mSceneCategoryName;
        }

        public void setSceneCategoryName(String sceneCategoryName) {
            mSceneCategoryName = sceneCategoryName;
        }

        public String getSceneId() {
            return mSceneId;
        }

        public void setSceneId(String sceneId) {
            mSceneId = sceneId;
        }

        public Uri getUri() {
			return mUri;
		}
		/**
		 * Uri.parse does not validate the string, so any text is stored as a Uri.
		 */
		public void setUri(String url) {
			mUri = Uri.parse(url);
		}
    }
    /**
     * Keeps entries in the order they were added. The indexed add methods insert at a position and
     * throw IndexOutOfBoundsException when it is negative or larger than the current size.
     */
    private List<Entry> mEntryList = new LinkedList<Entry>();
    private String mTitle = "";
    private Uri mUri = null;
    /**
     * The page number, show limit and count start at -1 and become 0 when their setters get
     * unparseable text. mCount is never derived from mEntryList, so it can differ from the list's
     * size.
     */
    private int mPageNo = -1;
    private int mShowLimit = -1;
    private int mCount = -1;
    /**
     * setByteData stores the caller's array and getByteData returns that same array, so changes
     * made through either side show in the other.
     */
    private byte[] mByteData = null;
    private List<UploadInfo> mUploadInfoList = new LinkedList<UploadInfo>();
    private List<DownloadInfo> mDownloadInfoList = new LinkedList<DownloadInfo>();
    private List<FileInfo> mFileInfoList = new LinkedList<FileInfo>();
    private String mParentFolderId = "";
    private String mCurrentFolderId = "";
    private File mLocalPath = null;
    private PhfrEntry mPhfrEntry = null;
    private String mSceneCategoryId = "";

    EntryList() {}
    /**
     * Passes the entry to Result.setResult first and keeps a reference to it. Its count is then
     * turned into a String and parsed back through setCount.
     */
    public EntryList(PhfrEntry phfrEntry) {
        setResult(phfrEntry);
        mPhfrEntry = phfrEntry;
        setCount(String.valueOf(phfrEntry.getCount()));
    }

    void addUploadInfo(UploadInfo uploadInfo) {
        mUploadInfoList.add(uploadInfo);
    }

    void addDownloadInfo(DownloadInfo downloadInfo) {
        mDownloadInfoList.add(downloadInfo);
    }

    void addFileInfo(FileInfo fileInfo) {
        mFileInfoList.add(fileInfo);
    }

    void addEntry(Entry entry) {
        mEntryList.add(entry);
    }

    void addUploadInfo(int indext, UploadInfo uploadInfo) {
        mUploadInfoList.add(indext, uploadInfo);
    }

    void addDownloadInfo(int indext, DownloadInfo downloadInfo) {
        mDownloadInfoList.add(indext, downloadInfo);
    }

    void addFileInfo(int indext, FileInfo fileInfo) {
        mFileInfoList.add(indext, fileInfo);
    }

    void addEntry(int indext, Entry entry) {
        mEntryList.add(indext, entry);
    }

    void setParentFolderId(String parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    void setCurrentFolderId(String currentFolderId) {
        mCurrentFolderId = currentFolderId;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    void setUri(String uri) {
        mUri = Uri.parse(uri);
    }

    void setPageNo(String pageNo) {
        try {
            mPageNo = Integer.parseInt(pageNo);
        } catch (NumberFormatException e) {
            mPageNo = 0;
        }
    }

    void setShowLimit(String showLimit) {
        try {
            mShowLimit = Integer.parseInt(showLimit);
        } catch (NumberFormatException e) {
            mShowLimit = 0;
        }
    }

    void setCount(String count) {
        try {
            mCount = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            mCount = 0;
        }
    }

    void setByteData(byte[] byteData) {
        mByteData = byteData;
    }

    byte[] getByteData() {
        return mByteData;
    }

    void setLocalPath(String localPath) {
        try {
            mLocalPath = new File(localPath);
        } catch (Throwable e) {
            mLocalPath = null;
        }
    }

    /**
     * Copies the given list into a new LinkedList, so later changes to the argument do not reach
     * this object. A null list throws NullPointerException.
     */
    public void setEntryList(List<Entry> list) {
        mEntryList = new LinkedList<Entry>(list);
    }

    public File getLocalPath() {
        return mLocalPath;
    }

    /**
     * Returns the internal list itself, so a caller that adds or removes items changes this
     * EntryList. The other list getters work the same way.
     */
    public List<UploadInfo> getUploadInfoList() {
        return mUploadInfoList;
    }

    public List<DownloadInfo> getDownloadInfoList() {
        return mDownloadInfoList;
    }

    public List<FileInfo> getFileInfoList() {
        return mFileInfoList;
    }

    public String getParentFolderId() {
        return mParentFolderId;
    }

    public String getCurrentFolderId() {
        return mCurrentFolderId;
    }

    public List<Entry> getEntryList() {
        return mEntryList;
    }

    public String getTitle() {
        return mTitle;
    }

    public Uri getUri() {
        return mUri;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public int getShowLimit() {
        return mShowLimit;
    }

    public int getCount() {
        return mCount;
    }
    public PhfrEntry getPhfrEntry() {
        return mPhfrEntry;
    }
    /**
     * Unlike the constructor, this does not call setResult, so only the stored entry and the count
     * change. With a null argument, mPhfrEntry is set to null before getCount throws
     * NullPointerException.
     */
    public void setPhfrEntry(PhfrEntry phfrEntry) {
        this.mPhfrEntry = phfrEntry;
        mCount = phfrEntry.getCount();
    }
    public String getSceneCategoryId() {
        return mSceneCategoryId;
    }
    public void setSceneCategoryId(String sceneCategoryId) {
        this.mSceneCategoryId = sceneCategoryId;
    }
}
