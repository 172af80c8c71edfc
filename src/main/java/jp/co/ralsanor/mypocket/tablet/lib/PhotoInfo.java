/*
 * Holds one photo's metadata, filled through package-private setters and read through public
 * getters. Date setters turn text into Date values with Util.getDate, and setTagIds splits
 * comma-separated ids into a list. String fields start as empty strings and date fields start as
 * null until set.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 写真情報です。<br>
 */
public class PhotoInfo extends Result {


    PhotoInfo() {
        super();
    }

    void setFileId(String fileId){
        mFileId = fileId;
    }

    void setPhotoName(String photoName){
        mPhotoName = photoName;
    }

    void setSummary(String summary) {
        mSummary = summary;
    }

    void setShotDate(String shotDate) {
        // All three date setters share one pattern: year-month-day, a literal T, then hours and
        // minutes, with nothing finer than minutes.
        mShotDate = Util.getDate(shotDate,"yyyy-MM-dd'T'HH:mm");
    }

    void setLatitude(String latitude) {
        mLatitude = latitude;
    }
    void setLongitude(String longitude) {
        mLongitude = longitude;
    }
    void setModified(String modified) {
        mModified = Util.getDate(modified,"yyyy-MM-dd'T'HH:mm");
    }
    void setTagIds(String tagIds) {
        // Ids are appended and never cleared, so each call adds to what earlier calls stored; a
        // null argument throws at indexOf.
        if(tagIds.indexOf(",")!=-1){
            // StringTokenizer skips empty tokens, so "a,,b" gives a and b, and "a," gives only a.
            StringTokenizer st = new StringTokenizer(tagIds, ",");
            while (st.hasMoreTokens()) {
                mTagIds.add(st.nextToken());
            }
        }else{
            mTagIds.add(tagIds);
        }
    }
    void setIssued(String issued) {
        mIssued = Util.getDate(issued,"yyyy-MM-dd'T'HH:mm");
    }
    void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
    void setNoRetry(boolean noRetry) {
        mNoRetry = noRetry;
    }
    void setBreadcrumbs(String breadcrumbs) {
        mBreadcrumbs = breadcrumbs;
    }

    /**
     * 指定の写真に設定されている全てのパンくずリストIDを取得します。<br>
     * @return 指定の写真に設定されている全てのパンくずリストID
     */
    public List<String> getTagIdList (){
        // Returns the live list, so a caller's changes alter this object's tag ids.
        return mTagIds;
    }
    /**
     * 写真名を取得します。<br>
     * @return 写真名
     */
    public String getPhotoName (){
        return mPhotoName;
    }
    /**
     * 写真概要を取得します。<br>
     * @return 写真概要
     */
    public  String getSummary (){
        return mSummary;
    }
    /**
     * 撮影地点緯度を取得します。<br>
     * @return 撮影地点緯度
     */
    public String getLatitude (){
        return mLatitude;
    }
    /**
     * 撮影地点経度を取得します。<br>
     * @return 撮影地点経度
     */
    public String getLongitude (){
        return mLongitude;
    }
    /**
     * 撮影日を取得します。<br>
     * @return 撮影日
     */
    public Date getShotDate  (){
        return mShotDate;

    }
    /**
     * 更新日を取得します。<br>
     * @return 更新日
     */
    public Date getModified() {
        return mModified;
    }
    /**
     * 投稿日を取得します。<br>
     * @return 投稿日
     */
    public Date getIssued  (){
        return mIssued;
    }
    /**
     * 写真情報を取得します。<br>
     * @return 写真情報
     */
    public Bitmap getBitmap (){
        return mBitmap;
    }
    /**
     * 外部リソースから画像を取得したことにより、リトライしないフラグを取得します。<br>
     * @return リトライしないフラグ
     */
    public boolean isNoRetry (){
        return mNoRetry;
    }

    /**
     * 画像をアップする際に取得するIDです。<br>
     * @return 写真ID
     */
    public String getFileId(){
        return mFileId;
    }
    /**
     * アップロード時にエラーになったパンくずリストIDを取得する
     */
    public String getBreadcrumbs(){
        return mBreadcrumbs;
    }

    /**
     * Defaults: empty strings, null dates and bitmap, an empty id list and no-retry set to false.
     */
    private String mPhotoName = "";
    private String mSummary = "";
    private String mLatitude = "";
    private String mLongitude = "";
    private Date mShotDate = null;
    private Date mModified = null;
    private Date mIssued = null;
    private List<String> mTagIds = new ArrayList<String>();
    private Bitmap mBitmap = null;
    private boolean mNoRetry = false;
    private String mBreadcrumbs = "";
    private String mFileId = "";
}
