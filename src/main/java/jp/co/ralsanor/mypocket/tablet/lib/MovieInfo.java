/*
 * Holds one movie's data: text fields, dates converted from strings, tag ids, links keyed by
 * title, a bitmap and several integer flags. The package-private setters fill the object and
 * convert text where needed, and the public getters return the stored values. String fields start
 * as the empty string, int fields as -1 and dates as null until a setter is called.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 *
 * 用途 : ムービー情報の結果
 *
 */
public class MovieInfo extends Result {
    
    /**
     * Calling setUri again with the same title replaces the Uri stored earlier.
     */
    private HashMap<String, Uri> mUriMap = new HashMap<String, Uri>();      // 取得したuriリスト
    private String mMovieName = "";                                         // ムービー名
    private String mSummary = "";                                           // 概要
    private String mLatitude = "";                                          // 緯度
    private String mLongitude = "";                                         // 経度
    private java.util.Date mShotDate = null;                                // 撮影日時
    private java.util.Date mModified = null;                                // 更新日時
    private java.util.Date mIssued = null;                                // 登録日時
    private List<String> mTagIds = new ArrayList<String>();                 // タグIDリスト
    private Bitmap mBitmap = null;                                          // ビットマップ
    /**
     * These three int fields stay -1 unless a setter stores a parsed value.
     */
    private int mMovieTime = -1;                                            // 時間
    private int mUpdateFlg = -1;                                            // 更新フラグ
    private int mThumbResult = -1;                                          // サムネイル生成結果
    private boolean mNoRetry = false;                                       // 生成リトライ要否
    private String mBreadcrumbs = "";                                       // パンくずリスト
    private String mFileId = "";                                            // ファイルID

    /**
     * The constructor is package-private, so only classes in this package can create an instance.
     */
    MovieInfo() {}

    void setFileId(String fileId) {
        this.mFileId = fileId;
    }
    
    void setUri(String title, String uri) {
        Uri uriObj = Uri.parse(uri);
        this.mUriMap.put(title, uriObj);
    }
    void setMovieName(String movieName) {
        this.mMovieName = movieName;
    }
    void setSummary(String summary) {
        this.mSummary = summary;
    }
    /**
     * 取得したxmlから"yyyy-MM-dd'T'HH:mm"の時刻書式がJAVAの時間型に変換
     * @param shotDate　撮影日時
     */
    void setShotDate(String shotDate) {
        this.mShotDate = Util.getDate(shotDate, "yyyy-MM-dd'T'HH:mm");   // ここで"yyyy-MM-dd'T'HH:mm"の時刻書式がJAVAの時間型に変換。
    }
    void setLatitude(String latitude) {
        this.mLatitude = latitude;
    } 
    void setLongitude(String longitude) {
        this.mLongitude = longitude;
    }
    void setModified(String modified) {
        this.mModified = Util.getDate(modified, "yyyy-MM-dd'T'HH:mm");  // 取得したxmlから"yyyy-MM-dd'T'HH:mm"の時刻書式がJAVAの時間型に変換
    }
    void setTagIds(String tagIds) {
        // Tag ids pile up across calls because the list is never cleared. When a comma is present,
        // StringTokenizer splits the string and drops empty pieces, so "a,,b" adds a and b and
        // ",a" adds only a. With no comma the whole string is added as one id, even when it is
        // empty. tagIds must not be null, since indexOf is called on it.
        if(tagIds.indexOf(",")!=-1) {
            StringTokenizer st = new StringTokenizer(tagIds, ",");
            while(st.hasMoreTokens()) {
                this.mTagIds.add(st.nextToken());
            } 
        } else {
            this.mTagIds.add(tagIds);
        }
    }
    void setIssued(String issued) {
        this.mIssued = Util.getDate(issued, "yyyy-MM-dd'T'HH:mm");  // 取得したxmlから"yyyy-MM-dd'T'HH:mm"の時刻書式がJAVAの時間型に変換
    }
    void setBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }
    void setMovieTime(String movieTime) {
        this.mMovieTime = Util.parseMovieTime(movieTime);
    }
    void setUpdateFlg(String updateFlg) {
        // The field is set back to -1 first, so a null argument or text that Integer.parseInt
        // rejects leaves -1 in place of the old value: "2" gives 2, while "x" or " 2" gives -1.
        this.mUpdateFlg = -1;
        if ( updateFlg != null) {
            try {
                this.mUpdateFlg = Integer.parseInt(updateFlg);
            } catch (Exception e){}
        }
    }
    void setThumbResult(String thumbResult) {
        // Uses the same rule as setUpdateFlg: null or text that does not parse gives -1.
        this.mThumbResult = -1;
        if ( thumbResult != null) {
            try {
                this.mThumbResult = Integer.parseInt(thumbResult);
            } catch (Exception e){}
        }
    }
    void setNoRetry(boolean noRetry) {
        this.mNoRetry = noRetry;
    }
    void setBreadcrumbs(String breadcrumbs) {
        this.mBreadcrumbs = breadcrumbs;
    }

    public List<String> getTagIdList() {
        // Returns the internal list itself, so any change the caller makes also changes this
        // object's tag ids.
        return this.mTagIds; 
    }
    
    public String getMovieName() {
        return this.mMovieName;
    }
   
    public String getSummary() {
        return this.mSummary;
    }
    
    public String getLatitude() {
        return this.mLatitude;
    }

    public String getLongitude() {
        return this.mLongitude;
    }

    public java.util.Date getShotDate() {
        return this.mShotDate;
    }

    public java.util.Date getModified(){
        return this.mModified;
    }
    
    public java.util.Date getIssued(){
        return this.mIssued;
    }
    
    public Bitmap getBitmap(){
    	return this.mBitmap;
    }

    public int getMovieTime(){
        return this.mMovieTime;
    }
    
    public int getUpdateFlg() {
        return this.mUpdateFlg;
    }
    
    public int getThumbResult(){
    	return this.mThumbResult;
    }

    public Uri getUri(String title){
        // Returns null when no link was stored under that title.
        return this.mUriMap.get(title);
    }
    
    public boolean isNoRetry() {
        return this.mNoRetry;
    }

    public String getFileId() {
        return this.mFileId;
    }
    
    public String getBreadcrumbs() {
        return this.mBreadcrumbs;
    }

    
}
