/*
 * Result carrying one memo: id, title, content, year, month and day, latitude and longitude text,
 * an attached file's id, name, URL and modified time, and an optional Bitmap. Package-private
 * setters fill it from text, parsing numbers and the date, and public getters expose it outside
 * the package.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;

import java.util.Date;

public class MemoInfo extends Result {

    private Date mFileModified = null;
    private String mLatitude = "";
    private String mLongitude = "";

    private Bitmap mBitmap = null;
    /**
     * String fields start as "", so getters return "" until set; a setter given null stores null.
     */
    private String mFileName = "";
    private String mFileId = "";
    private String mUrl = "";
    /**
     * -1 means unset or unparsable, because setDay, setMonth and setYear store -1 on
     * NumberFormatException.
     */
    private int mDay = -1;
    private int mMonth = -1;
    private int mYear = -1;
    private String mContent = "";
    private String mTitle = "";
    private String mMemoId = "";

    MemoInfo() {
    }

    void setFileModified(String fileModified) {
        // Text must follow yyyy-MM-dd'T'HH:mm, with minutes but no seconds or zone; parsing is
        // left to Util.getDate.
        mFileModified = Util.getDate(fileModified, "yyyy-MM-dd'T'HH:mm");
    }

    public Date getFileModified() {
        return mFileModified;
    }

    void setFileName(String fileName) {
        mFileName = fileName;
    }

    void setFileId(String fileId) {
        mFileId = fileId;
    }

    void setUrl(String url) {
        mUrl = url;
    }

    void setDay(String day) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well as non-numeric text
            // such as "3a", so both reset the day to -1 instead of keeping the old value.
            mDay = Integer.parseInt(day);
        } catch (NumberFormatException ex) {
            mDay = -1;
        }
    }

    void setMonth(String month) {
        try {
            mMonth = Integer.parseInt(month);
        } catch (NumberFormatException ex) {
            mMonth = -1;
        }
    }

    void setYear(String year) {
        try {
            mYear = Integer.parseInt(year);
        } catch (NumberFormatException ex) {
            mYear = -1;
        }
    }

    void setContent(String content) {
        mContent = content;
    }

    void setTitle(String title) {
        mTitle = title;
    }

    void setMemoId(String memoId) {
        mMemoId = memoId;
    }

    void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    /**
     * Kept by reference; this holder never copies or recycles the bitmap.
     */
    void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public String getMemoId() {
        return mMemoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public String getURL() {
        return mUrl;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getFileName() {
        return mFileName;
    }
}
