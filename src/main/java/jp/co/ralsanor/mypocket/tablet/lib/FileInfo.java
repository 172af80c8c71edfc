package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * ファイル情報クラス
 */
public class FileInfo extends Result {

    /**
     * Keyed by title; setting the same title again replaces the earlier URI.
     */
    private HashMap<String, Uri> mUriMap = new HashMap<String, Uri>();;

    private String mFileName = "";
    private String mSummary = "";
    private String mLatitude = "";
    private String mLongitude = "";
    private Date mShotDate = null;
    private Date mModified = null;
    private Date mIssued = null;
    private List<String> mTagIds = new ArrayList<String>();
    private Bitmap mBitmap = null;
    private String mBreadcrumbs = "";
    /**
     * -1 means never set. setKind stores 0 for text that is not a number, so the two cases stay
     * distinct.
     */
    private int mKind = -1;
    private String mParentFolderId = "";
    private String mAlbumId = "";
    private String mAlbumName = "";
    private String mFolderId = "";
    private String mFileId = "";
    private boolean mNoRetry = false;
    private File mLocalPath = null;
    /**
     * The int fields start at -1, meaning not set.
     */
    private int mUpdateFlg = -1;
    private int mMovieTime = -1;
    private int mThumbResult = -1;
    private List<String> mSceneIds = new ArrayList<String>();
    private List<String> mFaceIds = new ArrayList<String>();

    /**
     * コンストラクタ
     */
    FileInfo() {

        super();
    }

    /**
     * thumbResultを設定する
     * @param result thumbResult
     */
    /* package */void setThumbResult(String result) {
        // Any parse failure, including null, resets the value to -1.
        try {
            mThumbResult = Integer.parseInt(result);
        } catch (Throwable e) {
            mThumbResult = -1;
        }
    }

    /**
     * movieTimeを設定する
     * @param movieTime movieTime
     */
    /* package */void setMovieTime(String movieTime) {
        mMovieTime = Util.parseMovieTime(movieTime);
    }

    /**
     * 種別を設定する
     * @param kind 種別
     */
    /* package */void setKind(String kind) {
        // parseInt also throws NumberFormatException for null, so null gives 0 as well.
        try {
            mKind = Integer.parseInt(kind);
        } catch (NumberFormatException e) {
            mKind = 0;
        }
    }

    /**
     * parent_folder_idを設定する
     * @param parent_folder_id parent_folder_id
     */
    /* package */void setParentFolderId(String parent_folder_id) {
        mParentFolderId = parent_folder_id;
    }

    /**
     * album_idを設定する
     * @param album_id album_id
     */
    /* package */void setAlbumId(String album_id) {
        mAlbumId = album_id;
    }

    /**
     * folder_idを設定する
     * @param folder_id folder_id
     */
    /* package */void setFolderId(String folder_id) {
        mFolderId = folder_id;
    }

    /**
     * file_idを設定する
     * @param file_id file_id
     */
    /* package */void setFileId(String file_id) {
        mFileId = file_id;
    }

    /**
     * リトライしないフラグを設定する
     * @param noRetry true:リトライなし false:リトライあり
     */
    /* package */void setNoRetry(boolean noRetry) {
        mNoRetry = noRetry;
    }

    /**
     * ローカル上のファイルパスを設定する
     * @param path パス
     */
    /* package */void setLocalPath(String path) {
        // new File(null) throws NullPointerException, which leaves the path null.
        try {
            mLocalPath = new File(path);
        } catch (Throwable e) {
            mLocalPath = null;
        }
    }

    /**
     * アルバム名を設定する
     * @param albumName アルバム名
     */
    /* package */void setAlbumName(String albumName) {
        mAlbumName = albumName;

    }

    /**
     * URIを設定する
     * @param title タイトル
     * @param uri URI
     */
    /* package */void setUri(String title, String uri) {
        Uri u = Uri.parse(uri);
        mUriMap.put(title, u);
    }

    /**
     * ファイル名を設定する
     * @param fileName ファイル名
     */
    /* package */void setFileName(String fileName) {
        mFileName = fileName;
    }

    /**
     * 概要を設定する
     * @param summary 概要
     */
    /* package */void setSummary(String summary) {
        mSummary = summary;
    }

    /**
     * 撮影日時を設定する
     * @param shotDate 撮影日時
     */
    /* package */void setShotDate(String shotDate) {
        // Shot, modified and issued dates all use this minute-precision pattern.
        mShotDate = Util.getDate(shotDate, "yyyy-MM-dd'T'HH:mm");
    }

    /**
     * 緯度を設定する
     * @param latitude 緯度
     */
    /* package */void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    /**
     * 経度を設定する
     * @param longitude 経度
     */
    /* package */void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    /**
     * 最終更新日時を設定する
     * @param modified 最終更新日時
     */
    /* package */void setModified(String modified) {
        mModified = Util.getDate(modified, "yyyy-MM-dd'T'HH:mm");
    }

    /**
     * 関連タグを設定する
     * @param tagIds 関連タグ
     */
    /* package */void setTagIds(String tagIds) {
        // Appends to the ids already stored, so repeated calls accumulate. StringTokenizer skips
        // empty tokens: "a,,b" adds a and b, and "," adds nothing. Text without a comma, even
        // empty text, is added as one id. A null argument throws.
        if (tagIds.indexOf(",") != -1) {
            final StringTokenizer st = new StringTokenizer(tagIds, ",");

            while (st.hasMoreTokens()) {
                mTagIds.add(st.nextToken());
            }
        } else {
            mTagIds.add(tagIds);
        }
    }

    /**
     * 登録日時を設定する
     * @param issued 登録日時
     */
    /* package */void setIssued(String issued) {
        mIssued = Util.getDate(issued, "yyyy-MM-dd'T'HH:mm");
    }

    /**
     * サムネイル画像を設定する
     * @param bitmap サムネイル画像
     */
    /* package */void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * パンくずを設定する
     * @param breadcrumbs パンくず
     */
    /* package */void setBreadcrumbs(String breadcrumbs) {
        mBreadcrumbs = breadcrumbs;
    }

    /**
     * アップデートフラグを設定する
     * @param updateFlg アップデートフラグ
     */
    /* package */void setUpdateFlg(String updateFlg) {
        // Reset first, so null or unparsable input clears an earlier value instead of keeping it.
        mUpdateFlg = -1;
        if (updateFlg != null) {
            try {
                int val = Integer.parseInt(updateFlg);
                mUpdateFlg = val;
            } catch (Exception e) {
            }
        }
    }

    /**
     * シーンIDを設定する
     * @param sceneIds シーンID
     */
    /* package */void setSceneIds(String sceneIds) {
        // Same splitting rules as setTagIds, and it also appends rather than replaces.
        if (sceneIds.indexOf(",") != -1) {
            final StringTokenizer st = new StringTokenizer(sceneIds, ",");
            
            while (st.hasMoreTokens()) {
                mSceneIds.add(st.nextToken());
            }
        } else {
            mSceneIds.add(sceneIds);
        }
    }

    public void setFaceIds(String faceIds) {
        // Unlike tags and scenes, face ids replace the previous list on each call.
        mFaceIds.clear();
        if (faceIds.indexOf(",") != -1) {
            final StringTokenizer st = new StringTokenizer(faceIds, ",");
            
            while (st.hasMoreTokens()) {
                mFaceIds.add(st.nextToken());
            }
        } else {
            mFaceIds.add(faceIds);
        }
    }

    /**
     * 関連タグリストを取得する
     * @return 関連タグリスト
     */
    public List<String> getTagIdList() {
        // Returns the stored list itself, so changes made by the caller change this object.
        return mTagIds;
    }

    /**
     * ローカル上のファイルパスを取得する
     * @return ファイルパス
     */
    public File getLocalPath() {
        return mLocalPath;
    }

    /**
     * ファイル名を取得する
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * 概要を取得する
     * @return 概要
     */
    public String getSummary() {
        return mSummary;
    }

    /**
     * 緯度を取得する
     * @return 緯度
     */
    public String getLatitude() {
        return mLatitude;
    }

    /**
     * 経度を取得する
     * @return 経度
     */
    public String getLongitude() {
        return mLongitude;
    }

    /**
     * 撮影日時を取得する
     * @return 撮影日時
     */
    public Date getShotDate() {
        return mShotDate;
    }

    /**
     * 最終更新日時を取得する
     * @return 最終更新日時
     */
    public Date getModified() {
        return mModified;
    }

    /**
     * 登録日時を取得する
     * @return 登録日時
     */
    public Date getIssued() {
        return mIssued;
    }

    /**
     * サムネイル画像を取得する
     * @return サムネイル画像
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * パンくずを取得する
     * @return パンくず
     */
    public String getBreadcrumbs() {
        return mBreadcrumbs;
    }

    /**
     * 種別を取得する
     * @return 種別
     */
    public int getKind() {
        return mKind;
    }

    /**
     * parent_folder_idを取得する
     * @return parent_folder_id
     */
    public String getParentFolderId() {
        return mParentFolderId;
    }

    /**
     * album_idを取得する
     * @return album_id
     */
    public String getAlbumId() {
        return mAlbumId;
    }

    /**
     * folder_idを取得する
     * @return folder_id
     */
    public String getFolderId() {
        return mFolderId;
    }

    /**
     * file_idを取得する
     * @return file_id
     */
    public String getFileId() {
        return mFileId;
    }

    /**
     * リトライしないフラグを取得する
     * @return true:リトライなし false:リトライあり
     */
    public boolean isNoRetry() {
        return mNoRetry;
    }

    /**
     * アルバム名を取得する
     * @return アルバム名
     */
    public String getAlbumName() {
        return mAlbumName;
    }

    /**
     * アップデートフラグを取得する
     * @return アップデートフラグ
     */
    public int getUpdateFlg() {
        return mUpdateFlg;
    }

    /**
     * MovieTimeを取得する
     * @return mMovieTime
     */
    public int getMovieTime() {
        return mMovieTime;
    }

    /**
     * thumbResultを取得する
     * @return thumbResult
     */
    public int getThumbResult() {
        return mThumbResult;
    }

    /**
     * シーンIDを取得する
     * @return シーンID
     */
    public List<String> getSceneIdList() {
        // Also the live stored list, not a copy.
        return mSceneIds;
    }

    public List<String> getFaceIdList() {
        // Also the live stored list; setFaceIds clears it in place, so a caller holding it sees
        // the new ids.
        return mFaceIds;
    }

}
