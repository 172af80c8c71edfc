/*
 * Wraps one entry of a photo-sharing feed as typed read access plus a few writers. Almost every
 * getter passes a tag name, mostly with the phfr: prefix, to an inherited lookup (getString,
 * getInt, getInteger or getDate), and comma-joined tags go through parseComma to become lists.
 * Link-based values come either from getLink, which scans linkList by title, or from the inherited
 * findValueFromLink. setShareOption and setPublicOption store every value as a string through
 * putTagValue. Each entry also holds its own list of child entries and a bitmap that only code in
 * this package can set.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhfrEntry extends BaseEntry {

    /**
     * Status codes named for the phfr:status field; the numbering jumps from 3 straight to 9, so
     * code must compare against these names rather than assume a contiguous range.
     */
    public static final int STATUS_PHFR_UNINVITED = 0;
    public static final int STATUS_PHFR_UNREGISTERED = 1;
    public static final int STATUS_PHFR_EXPIRED = 2;
    public static final int STATUS_PHFR_REGISTERED = 3;
    public static final int STATUS_PHFR_CANCELED = 9;

    public static final int PRIVACY_PRIVATE = 0;
    public static final int PRIVACY_PUBLIC = 1;

    /**
     * ALLOWDOWNLOAD_ALLOW_PRIVATE is 3, not 2, which matches the 0/1/3 set listed for
     * getAllowdownload.
     */
    public static final int ALLOWDOWNLOAD_DENY = 0;
    public static final int ALLOWDOWNLOAD_ALLOW_PUBLIC = 1;
    public static final int ALLOWDOWNLOAD_ALLOW_PRIVATE = 3;
    public static final int ALLOWCOMMENT_DENY = 0;
    public static final int ALLOWCOMMENT_ALLOW = 1;
    public static final int GROUP_DIV_FAMILY = 1;
    public static final int GROUP_DIV_FRIEND = 2;
    public static final int GROUP_DIV_OTHER = 3;

    public static final int SHARE_MEMBER_CHECK_OK = 0;
    public static final int SHARE_MEMBER_CHECK_NG = 1;

    public static final int SHARE_PRIVACY_PRIVATE = 0;
    public static final int SHARE_PRIVACY_PUBLIC = 1;

    public static final int HIDE_FALSE = 0;
    public static final int HIDE_TRUE = 1;

    /**
     * The non-zero ids are distinct powers of two (524288 is 2 to the 19th), while the Javadoc of
     * getSnsId lists only 0 and 1.
     */
    public static final int SNS_ID_UNREGISTERED = 0;
    public static final int SNS_ID_TWITTER = 1;
    public static final int SNS_ID_FACEBOOK = 2;
    public static final int SNS_ID_MIXI = 4;
    public static final int SNS_ID_PHOTOFRIEND = 524288;

    public static final int SNS_PERM_OFF = 0;
    public static final int SNS_PERM_ON = 1;

    public static final int DIV_SHARE_TIMELINE = 0;
    public static final int DIV_INVITED_TIMELINE = 1;
    public static final int DIV_PRIVACY_TIMELINE = 2;

    /* フレンド相互登録情報 */
    public String getMId() {
        // The key passed in is the full tag name, prefix included, so a misspelled key reads a
        // different tag instead of failing to compile.
        return getString("phfr:m_id");
    }

    public String getMPassword() {
        return getString("phfr:m_password");
    }

    public String getShareMId() {
        return getString("phfr:share_m_id");
    }

    public String getShareMPassword() {
        return getString("phfr:share_m_password");
    }

    public String getShareMName() {
        return getString("phfr:share_m_name");
    }

    /* 写真共有情報 */
    public String getFileId() {
        return getString("phfr:file_id");
    }

    public List<String> getFileIdList() {
        // The tag holds one comma-joined string, which the inherited parseComma turns into the
        // returned list.
        return parseComma(getString("phfr:file_id_list"));
    }

    public int getFileSize() {
        return getInt("phfr:file_size");
    }

    public Date getShotDate() {
        // Dates are converted by the inherited getDate, so the expected text format is set there,
        // not here.
        return getDate("phfr:shot_date");
    }

    /* 共有属性 */
    /**
     * 写真共有のプライバシーを取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 写真共有のプライバシー（非公開：0　公開：1）
     */
    public int getSharePrivacy() {
        return getInt("phfr:share_privacy");
    }

    /**
     * ページのプライバシーを取得します。
     * お気に入りページ詳細のGETに「pagination」が含まれる場合は取得できません。
     * @return ページのプライバシー（公開：1　非公開：0）
     */
    public int getPrivacy() {
        return getInt("phfr:privacy");
    }

    /**
     * 公開グループIDを取得します。
     * ＜簡易写真共有のみ＞
     * @return 公開グループID
     */
    public String getGroupId() {
        return getString("phfr:group_id");
    }

    /**
     * グループ区分を取得します。
     * ＜簡易写真共有のみ＞
     * @return グループ区分（家族：1　友達：2　その他：3）
     */
    public int getGroupDiv() {
        return getInt("phfr:group_div");
    }

    /**
     * 公開グループ名を取得します。
     * ＜簡易写真共有のみ＞
     * @return 公開グループ名
     */
    public String getGroupName() {
        return getString("phfr:group_name");
    }

    /**
     * EXIF情報を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return EXIF情報（表示：0　非表示：1）
     */
    public int getHideexif() {
        return getInt("phfr:hideexif");
    }

    /**
     * 撮影日を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 撮影日（表示：0　非表示：1）
     */
    public int getHidetaken() {
        return getInt("phfr:hidetaken");
    }

    /**
     * 緯度経度情報を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 緯度経度情報（表示：0　非表示：1）
     */
    public int getHidegps() {
        return getInt("phfr:hidegps");
    }

    /**
     * メーカー情報を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return メーカー情報
     */
    public String getMaker() {
        return getString("phfr:maker");
    }

    /**
     * カメラ名を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return カメラ名
     */
    public String getCameraName() {
        return getString("phfr:camera_name");
    }

    /**
     * 画像幅を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 画像幅
     */
    public int getPicWidth() {
        return getInt("phfr:pic_width");
    }

    /**
     * 画像高さを取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 画像高さ
     */
    public int getPicHeight() {
        return getInt("phfr:pic_height");
    }

    /**
     * 露出を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 露出
     */
    public String getExposure() {
        return getString("phfr:exposure");
    }

    /**
     * 絞りを取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 絞り
     */
    public String getAperture() {
        return getString("phfr:aperture");
    }

    /**
     * ピントを取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return ピント
     */
    public String getFocus() {
        return getString("phfr:focus");
    }

    /**
     * ISO感度を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return ISO感度
     */
    public String getIso() {
        return getString("phfr:iso");
    }

    /**
     * 緯度を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 緯度
     */
    public String getLatitude() {
        return getString("phfr:latitude");
    }

    /**
     * 経度を取得します。
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * @return 経度
     */
    public String getLongitud() {
        return getString("phfr:longitude");
    }

    /**
     * ダウンロード許可フラグを取得します。
     * ＜簡易写真共有のみ＞
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * 共有写真タイムラインでの取得位置に影響を与える設定値を変更した場合は取得できません。
     * @return ダウンロード許可フラグ（共有、プライベート不可:0 共有可:1 3：プライベート可）
     */
    public int getAllowdownload() {
        return getInt("phfr:allowdownload");
    }

    /**
     * コメント許可フラグを取得します。
     * ＜簡易写真共有のみ＞
     * 共有写真タイムラインのGETに、共有フレンドで絞り込みを行った場合は取得できません。
     * 共有写真タイムラインでの取得位置に影響を与える設定値を変更した場合は取得できません。
     * @return コメント許可フラグ（許可しない:0　許可する:1）
     */
    public int getAllowcomment() {
        return getInt("phfr:allowcomment");
    }

    /**
     * メールアドレスを取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return メールアドレス
     */
    public String getMailAddress() {
        return getString("phfr:mail_address");
    }

    /**
     * 連携SNS IDを取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return 連携SNS ID（SNS連携無：0　Twitter：1）
     */
    public int getSnsId() {
        return getInt("phfr:sns_id");
    }

    /**
     * 連携SNS名を取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return 連携SNS名
     */
    public String getSnsName() {
        return getString("phfr:sns_name");
    }

    /**
     * SNS連携権限フラグを取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return SNS連携権限フラグ（off：0　on：1）
     */
    public int getSnsPerm() {
        return getInt("phfr:sns_perm");
    }

    /**
     * SNSアカウント名を取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return SNSアカウント名
     */
    public String getSnsAccountName() {
        return getString("phfr:sns_account_name");
    }

    /**
     * SNSアカウントアイコンURLを取得します。
     * ＜招待写真タイムラインのGETときのみ＞
     * @return SNSアカウントアイコンURL
     */
    public String getSnsAccountIconUrl() {
        return getString("phfr:sns_account_icon_url");
    }

    /**
     * 全写真数を取得します。
     * ＜TL以外のGETのとき＞
     * @return 全写真数
     */
    public int getPhotoCount() {
        return getInt("phfr:photo_count");
    }


    /**
     * 取得位置に影響を与える設定値を変更した場合は取得できません
     * &lt;简单照片共享的时候&gt;
     * 获取共享照片
     * (所有者共享照片时仅获取)
     * @return 共享照片
     */
    public int getSharePhotoCount() {
        return getInt("phfr:share_photo_count");
    }

    /**
     * 取得位置に影響を与える設定値を変更した場合は取得できません
     * &lt;简单照片共享的时候&gt;
     * 获取所有家庭共享照片数量
     * (获取个人照片数量)
     * @return 所有家庭共享照片数量
     */
    public int getNSharePhotoCount() {
        return getInt("phfr:n_share_photo_count");
    }

    /**
     * 简单照片共享的相册、群组、页面成员数量
     * @return 成员数量
     */
    public int getMemberCount() {
        return getInt("phfr:member_count");
    }

    /**
     * 简单照片共享的相册、群组、页面的浏览数量
     * @return 浏览数量
     */
    public int getViewCount() {
        return getInt("phfr:view_count");
    }

    /**
     * 评论的数量
     * @return 评论的数量
     */
    public int getCommentCount() {
        return getInt("phfr:comment_count");
    }

    /**
     * 邀请者的用户ID
     * &lt;照片邀请时间轴获取的时候&gt;
     * @return 邀请者的用户ID
     */
    public String getInviteMId() {
        return getString("phfr:invite_m_id");
    }

    /**
     * 邀请者的用户昵称
     * &lt;照片邀请时间轴获取的时候&gt;
     * @return 邀请者的用户昵称
     */
    public String getInviteMName() {
        return getString("phfr:invite_m_name");
    }

    /**
     * 获取状态
     * &lt;照片邀请时间轴获取的时候&gt;
     * @return 状态
     */
    public int getStatusPhfr() {
        return getInt("phfr:status");
    }

    /**
     * 被允许的评论者昵称列表
     * @return 被允许的评论者昵称列表
     */
    public List<String> getAllowcommentMNameList() {
        // The raw tag text is unescaped first and only then handed to parseReturn, so the
        // splitting works on unescaped characters.
        return parseReturn(unescapeText(getString("phfr:allowcomment_m_name_list")));
    }

    /**
     *  被邀请人的用户ID
     * &lt;Get in the case of invitation information public &gt;
     * @return  被邀请人的用户ID
     */
    public String getInvitedMId() {
        return getString("phfr:invited_m_id");
    }

    /**
     * 被邀请人的用户昵称
     * &lt;Get in the case of invitation information public &gt;
     * @return 被邀请人的用户昵称
     */
    public String getInvitedMName() {
        return getString("phfr:invited_m_name");
    }

    public int getInvitedPhotoCount() {
        return getInt("phfr:invited_photo_count");
    }


    /* リンク情報 */
    public String getCommentId() {
        // Read from the entry's links through findValueFromLink, not from a tag, so it is present
        // only when a link carries comment_id.
        return findValueFromLink("comment_id");
    }

    /* ソート・絞り込み情報 */
    /* カスタムタグ */
    public Date getTlDate() {
        return getDate("phfr:tl_date");
    }

    public int getPageNo() {
        return getInt("phfr:page_no");
    }

    public int getShowLimit() {
        return getInt("phfr:show_limit");
    }

    public int getCount() {
        return getInt("phfr:count");
    }

    public List<String> getGroupIdList() {
        return parseComma(getString("phfr:group_id_list"));
    }

    public List<String> getGroupNameList() {
        return parseComma(getString("phfr:group_name_list"));
    }

    /**
     * 共有フレンド名を取得します。
     * 共有写真タイムラインのGETにおいてのみ利用するパラメータです。
     * ＜簡易写真共有のみ＞
     * @return 共有フレンド名
     */
    public String getShareName() {
        return getString("phfr:share_name");
    }

    public int getDiv() {
        return getInt("phfr:div");
    }

    /**
     * These four keys have no phfr: prefix, unlike the other tags read by this class.
     */
    public String getTitle() {
        return getString("title");
    }

    public Date getIssued() {
        return getDate("issued");
    }

    public Date getModified() {
        return getDate("modified");
    }

    public String getSummary() {
        return getString("summary");
    }

    /**
     * 子エントリを取得します。
     * Library独自のメソッドです。
     * @return 子エントリ
     */
    @Override
    public List<PhfrEntry> getEntrys() {
        // Returns the internal childList itself rather than a copy, so adding to or removing from
        // the result changes this entry's children.
        return childList;
    }

    /**
     * 写真情報を取得します。
     * Library独自のメソッドです。
     * @return 写真
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Package-private, so only library code attaches the image; outside callers can only read it
     * through getBitmap.
     */
    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * 次の写真のファイルIDを取得します。
     * 共有写真詳細のGETのときのみ利用します。
     * @return 次の写真のファイルID。存在しない場合""を返します。
     */
    public String getNextId() {
        // Two different results mark absence: null when no link titled nextFileId exists, and an
        // empty string when the link exists but findValueFromUri finds no /file_id= value in its
        // href.
        String temp = getLink("nextFileId");
        if (temp == null) {
            return null;
        }
        String id = findValueFromUri(temp, "/file_id=");
        return ((id == null) ? "" : id);
    }

    /**
     * 前の写真のファイルIDを取得します。
     * 共有写真詳細のGETのときのみ利用します。
     * @return 前の写真のファイルID。存在しない場合""を返します。
     */
    public String getPrevId() {
        // Same two-step lookup as getNextId, but on the link titled prevFileId.
        String temp = getLink("prevFileId");
        if (temp == null) {
            return null;
        }
        String id = findValueFromUri(temp, "/file_id=");
        return ((id == null) ? "" : id);
    }

    /**
     * 現在の写真のファイルIDを取得します。
     * 共有写真詳細のGET以外のときに利用します。
     * @return 現在の写真のファイルID
     */
    public String getCurrentFileId() {
        // The current file id is pulled from the href of the sharePhotoCommentFeed link, with the
        // same null-versus-empty-string split as getNextId.
        String temp = getLink("sharePhotoCommentFeed");
        if (temp == null) {
            return null;
        }
        String id = findValueFromUri(temp, "/file_id=");
        return ((id == null) ? "" : id);
    }

    /**
     * 共有設定を登録します。
     * 共有設定の登録のPUTのときのみ利用します。
     * @param groupId 公開グループID
     * @param hideexif EXIF情報
     * @param hidetaken 撮影日
     * @param hidegps 緯度経度情報
     * @param allowdownload ダウンロード許可可否フラグ
     */
    public void setShareOption(String groupId, int hideexif, int hidetaken, int hidegps, int allowdownload) {
        // groupId is written under phfr:group_id_list, not phfr:group_id, so getGroupIdList rather
        // than getGroupId reads it back.
        putTagValue("phfr:group_id_list", groupId);
        // Integers are stored as decimal strings built by concatenation; for example, hideexif 1
        // becomes "1".
        putTagValue("phfr:hideexif", hideexif + "");
        putTagValue("phfr:hidetaken", hidetaken + "");
        putTagValue("phfr:hidegps", hidegps + "");
        putTagValue("phfr:allowdownload", allowdownload + "");
    }

    /**
     * Besides the display flags, this writes the SNS id and the untagged summary key, and unlike
     * setShareOption it sets no group.
     */
    public void setPublicOption(int snsId, String summary, int hideexif, int hidetaken, int hidegps,
            int allowdownload, int allowcomment) {
        putTagValue("phfr:sns_id", snsId + "");
        putTagValue("summary", summary);
        putTagValue("phfr:hideexif", hideexif + "");
        putTagValue("phfr:hidetaken", hidetaken + "");
        putTagValue("phfr:hidegps", hidegps + "");
        putTagValue("phfr:allowdownload", allowdownload + "");
        putTagValue("phfr:allowcomment", allowcomment + "");
    }

    public Integer getShareMCheck() {
        // Uses getInteger and returns a boxed Integer, where the other numeric getters return a
        // primitive int from getInt.
        return getInteger("phfr:share_m_check");
    }


    /**
     * リンクに設定されている公開グループIDを取得します。<br>
     * @return 公開グループID
     */
    public String findGroupId() {
        return findValueFromLink("group_id");
    }

    /**
     * リンクに設定されているファイルIDを取得します。<br>
     * @return ファイルID
     */
    public String findFileId() {
        return findValueFromLink("file_id");
    }

    /**
     * Final and created with the entry; getEntrys hands out this same instance.
     */
    private final List<PhfrEntry> childList = new ArrayList<PhfrEntry>();

    /**
     * Stays null until setBitmap is called.
     */
    private Bitmap bitmap;

    /**
     * Matches rel against each link's title field, not a rel attribute; rel must be non-null,
     * because rel.equals is called on it.
     */
    public String getLink(final String rel) {
        String res = null;

        // Walks linkList in order and stops at the first matching title, so with duplicate titles
        // the earlier link wins.
        for (Link link : linkList) {
            if (rel.equals(link.title)) {
                res = link.href;
                break;
            }
        }

        // Null when no title matches, including when linkList is empty.
        return res;
    }

    /**
     * インスタンスを生成します。
     */
    public PhfrEntry() {
        super();
    }

    /**
     * Builds an error-result entry: the status and message go to the inherited fields, and no tags
     * or links are filled.
     */
    PhfrEntry(final int status, final String error) {
        super();
        setStatus(status);
        setErrorMessage(error);
    }
}
