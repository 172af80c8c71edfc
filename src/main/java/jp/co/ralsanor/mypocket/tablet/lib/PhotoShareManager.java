/*
 * Builds requests to the photo-sharing service, sends them through the inherited request helpers,
 * and returns a PhfrEntry from every public method. Each public method first checks its required
 * arguments; when one is null or invalid, it returns a PhfrEntry built from 0 and a short message
 * and builds no request. Some optional identifiers are instead replaced by an empty string in the
 * URL. The URL is the endpoint read through mService.getConst() plus a path of name=value
 * segments, wrapped in a PhfrProcess and passed to getEntry, postEntry, putEntry, deleteEntry or
 * getBitmap. POST and PUT calls first render an Atom-style entry document through a
 * package-private builder, and any Throwable raised while building or sending it becomes a
 * 0-status PhfrEntry carrying the exception message.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.graphics.Bitmap;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.lib.phfr.PhfrProcess;

import org.xmlpull.v1.XmlSerializer;

/**
 * 写真共有APIの呼び出しを行うマネージャ
 */
public class PhotoShareManager extends BaseManager<PhfrEntry> {

    /** 共有グループ一覧フィードのキャッシュ種別とファイル名 */
    static final String GET_SHARE_GROUP_LIST_FEED_TYPE = "16";
    /**
     * Passed with its type code as the second and third CacheConfig arguments in
     * getShareGroupList.
     */
    static final String GET_SHARE_GROUP_LIST_FEED_FILE = "feed16.xml";

    /** タイムラインフィードのキャッシュ種別とファイル名 */
    static final String GET_TIMELINE_FEED_TYPE = "18";
    /**
     * Paired with GET_TIMELINE_FEED_TYPE in the CacheConfig built by getTimeline.
     */
    static final String GET_TIMELINE_FEED_FILE = "feed18.xml";

    /** 招待された共有一覧フィードのキャッシュ種別とファイル名 */
    static final String GET_INVITED_SHARE_LIST_FEED_TYPE = "17";
    /**
     * Paired with GET_INVITED_SHARE_LIST_FEED_TYPE in the CacheConfig built by
     * getInvitedShareList.
     */
    static final String GET_INVITED_SHARE_LIST_FEED_FILE = "feed17.xml";

    /** 日付形式（yyyy-MM-dd'T'HH:mm:ss） */
    private static final String DATE_FORMAT_WITH_SEC = "yyyy-MM-dd'T'HH:mm:ss";

    /** 送信XMLの名前空間と名前空間URI */
    private static final String NAME_SPACE = "";
    /**
     * Declared as the default namespace on the root entry element of every request body, so
     * unprefixed children such as summary fall in it.
     */
    private static final String URL_ATOM = "http://purl.org/atom/ns#";
    /**
     * Bound to the phfr prefix through an xmlns:phfr attribute on the root, which gives meaning to
     * the phfr:-prefixed element names that the builders write literally.
     */
    private static final String URL_PHFR = "http://share-service.example/atom/ns/phfr";

    /***************************************
     ****************【共有設定】*************
     ***************************************/

    /**
     * 共有設定対象のユーザ情報の取得
     */
    public PhfrEntry getMemberId(String shareMId, String inviteMId) {
        // A null shareMId or inviteMId becomes an empty path value rather than an error, so
        // getMemberId(null, "7") still sends a request to
        // .../share_privacy/edit/share_m_id=/invite_m_id=7.
        final String url = String.format("%s/share_privacy/edit/share_m_id=%s/invite_m_id=%s",
                mService.getConst().END_POINT_PHFR,
                (null == shareMId) ? "" : shareMId,
                (null == inviteMId) ? "" : inviteMId);
        // Wraps the URL for the inherited request helpers; a new one is built for each call rather
        // than reused.
        PhfrProcess current = new PhfrProcess(url);
        // Passes no CacheConfig, as getState, getOption, getShareGroup and mode 0 of getSharePhoto
        // also do; the list reads pass one instead.
        return getEntry(current, null);
    }

    /**
     * 共有設定状態の取得
     */
    public PhfrEntry getState(String fileId) {

        PhfrEntry entry;

        // A missing fileId is answered with a 0-status entry whose message names the argument, and
        // the method returns before any PhfrProcess is created.
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        // fileId is inserted into the path exactly as given, with no encoding, so 123 gives
        // .../share_privacy/state/edit/file_id=123.
        final String url =
                String.format("%s/share_privacy/state/edit/file_id=%s",
                        mService.getConst().END_POINT_PHFR, fileId);

        PhfrProcess current = new PhfrProcess(url);
        return getEntry(current, null);
    }

    /**
     * サイトアカウントの作成
     */
    public PhfrEntry createSiteAcount(String mail, String memberName, String inviteMemberId) {

        // Starts as null but is assigned on every path below, either by a guard, by postEntry or
        // in the catch block.
        PhfrEntry entry = null;

        if (null == mail) {
            entry = new PhfrEntry(0, "mail is null");
            return entry;
        }

        // inviteMemberId is not checked because the builder leaves its element out when it is
        // null.
        if (null == memberName) {
            entry = new PhfrEntry(0, "memberName is null");
            return entry;
        }

        // The account data travels in the request body, so this URL carries no parameters.
        final String url = String.format("%s/share/account/post",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            // The body is built inside the try, so a serializer failure such as an IOException is
            // reported the same way as a failed send.
            String xml = createCreateSiteAcountXml(mail, memberName, inviteMemberId);
            // The third argument is true in every postEntry and putEntry call in this class.
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            // The stack trace goes to DebugUtil, and the exception message becomes the entry's
            // message; a Throwable without a message yields an entry whose message is null.
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Renders the account request as a UTF-8 entry document. With inviteMemberId null, the entry
     * holds only phfr:mail_address and phfr:share_m_name; otherwise phfr:invite_m_id follows them.
     */
    String createCreateSiteAcountXml(String mail, String memberName,
                                     String inviteMemberId) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Each builder creates its own serializer and StringWriter, so the builders share no state
        // and can be called in any order.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        // startDocument must come before any tag; a null standalone argument means no standalone
        // attribute is written in the XML declaration.
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        // The namespace declarations are written as ordinary attributes with an empty namespace,
        // so they appear verbatim on the root. They must follow startTag directly, because
        // XmlSerializer only accepts attributes before any child or text is written.
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:mail_address");
        // text() escapes markup characters such as < and &, so the address is sent as literal
        // character data.
        serializer.text(mail);
        serializer.endTag(NAME_SPACE, "phfr:mail_address");

        serializer.startTag(NAME_SPACE, "phfr:share_m_name");
        // The type and mode attributes mark this name as escaped plain text, while the group and
        // invite-member names elsewhere are marked text/html.
        serializer.attribute(NAME_SPACE, "type", "text/plain");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(memberName);
        serializer.endTag(NAME_SPACE, "phfr:share_m_name");

        // 招待メンバーIDは指定された場合のみ送る
        if (null != inviteMemberId) {
            serializer.startTag(NAME_SPACE, "phfr:invite_m_id");
            serializer.text(inviteMemberId);
            serializer.endTag(NAME_SPACE, "phfr:invite_m_id");
        }

        // Closing tags must mirror the opening order. endDocument closes anything still open, and
        // flush pushes buffered output into the StringWriter before toString reads it.
        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 共有設定の保存
     */
    public PhfrEntry action(String[] fileId, String[] groupId,
                            int hideexif, int hidetaken, int hidegps,
                            int allowdownload) {

        PhfrEntry entry;
        // Both arrays are required; an empty array is not rejected here.
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        // The file and group lists and the four flags all go in the body, so the URL is fixed.
        final String url = String.format("%s/share/action/post",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            // The four int flags are written unchanged through String.valueOf, so hidegps 1
            // produces <phfr:hidegps>1</phfr:hidegps>; no range check is made on any of them.
            String xml = createActionXml(fileId, groupId, hideexif, hidetaken,
                    hidegps, allowdownload);
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Produces one entry with six phfr children in a fixed order: file_id_list, group_id_list,
     * hideexif, hidetaken, hidegps and allowdownload.
     */
    String createActionXml(String[] fileId, String[] groupId, int hideexif, int hidetaken,
                           int hidegps, int allowdownload) throws IllegalArgumentException,
            IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:file_id_list");
        // The whole array becomes a single text node through the inherited getCommaString, not one
        // element per id.
        serializer.text(getCommaString(fileId));
        serializer.endTag(NAME_SPACE, "phfr:file_id_list");

        serializer.startTag(NAME_SPACE, "phfr:group_id_list");
        serializer.text(getCommaString(groupId));
        serializer.endTag(NAME_SPACE, "phfr:group_id_list");

        serializer.startTag(NAME_SPACE, "phfr:hideexif");
        serializer.text(String.valueOf(hideexif));
        serializer.endTag(NAME_SPACE, "phfr:hideexif");

        serializer.startTag(NAME_SPACE, "phfr:hidetaken");
        serializer.text(String.valueOf(hidetaken));
        serializer.endTag(NAME_SPACE, "phfr:hidetaken");

        serializer.startTag(NAME_SPACE, "phfr:hidegps");
        serializer.text(String.valueOf(hidegps));
        serializer.endTag(NAME_SPACE, "phfr:hidegps");

        serializer.startTag(NAME_SPACE, "phfr:allowdownload");
        serializer.text(String.valueOf(allowdownload));
        serializer.endTag(NAME_SPACE, "phfr:allowdownload");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 指定画像の共有設定状態
     */
    public PhfrEntry getOption(String fileId) {

        // A null fileId becomes an empty value, so getOption(null) requests a URL ending in
        // /share/option/edit/file_id=, while getState returns an error entry in the same case.
        final String url = String.format("%s/share/option/edit/file_id=%s",
                mService.getConst().END_POINT_PHFR,
                (null == fileId) ? "" : fileId);
        PhfrProcess current = new PhfrProcess(url);
        return getEntry(current, null);
    }

    /**
     * 共有解除
     */
    public PhfrEntry cancel(String[] fileId) {

        PhfrEntry entry;

        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        // The ids to unshare are sent in a PUT body to a fixed URL rather than through
        // deleteEntry.
        final String url = String.format("%s/share/remove/edit",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createCancelXml(fileId);
            // Sent with putEntry, as editInviteMember and editShareGroupName also are.
            entry = putEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Yields an entry holding only phfr:file_id_list, built the same way as the list in
     * createActionXml.
     */
    String createCancelXml(String[] fileId) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:file_id_list");
        serializer.text(getCommaString(fileId));
        serializer.endTag(NAME_SPACE, "phfr:file_id_list");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /***************************************
     ****************【共有先編集】*************
     ***************************************/

    /**
     * 招待ユーザの新規追加
     */
    public PhfrEntry addInviteMember(String groupId, String inviteMemberName,
                                     String mail) {

        PhfrEntry entry;
        // The three checks run in the order groupId, inviteMemberName, mail, and only the first
        // missing argument is reported.
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        if (null == inviteMemberName) {
            entry = new PhfrEntry(0, "inviteMemberName is null");
            return entry;
        }

        if (null == mail) {
            entry = new PhfrEntry(0, "mail is null");
            return entry;
        }

        final String url = String.format("%s/share/member/post",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createAddInviteMemberXml(groupId, inviteMemberName, mail);
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * The single groupId is written into an element named group_id_list, and the member name is
     * marked text/html in escaped mode; the order is group, name, mail address.
     */
    String createAddInviteMemberXml(String groupId, String inviteMemberName,
                                    String mail) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:group_id_list");
        serializer.text(groupId);
        serializer.endTag(NAME_SPACE, "phfr:group_id_list");

        serializer.startTag(NAME_SPACE, "phfr:invite_m_name");
        serializer.attribute(NAME_SPACE, "type", "text/html");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(inviteMemberName);
        serializer.endTag(NAME_SPACE, "phfr:invite_m_name");

        serializer.startTag(NAME_SPACE, "phfr:mail_address");
        serializer.text(mail);
        serializer.endTag(NAME_SPACE, "phfr:mail_address");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 招待ユーザ情報の編集
     */
    public PhfrEntry editInviteMember(String inviteMemberId, String inviteMemberName,
                                      String groupId, String mail, int mailChange) {

        PhfrEntry entry;
        // Four references are required; mailChange is a primitive and is sent as given.
        if (null == inviteMemberId) {
            entry = new PhfrEntry(0, "inviteMemberId is null");
            return entry;
        }

        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        if (null == inviteMemberName) {
            entry = new PhfrEntry(0, "inviteMemberName is null");
            return entry;
        }

        if (null == mail) {
            entry = new PhfrEntry(0, "mail is null");
            return entry;
        }

        // inviteMemberId selects the member through the path; it is also passed to the builder,
        // which does not write it into the body.
        final String url = String.format("%s/share/member/edit/invite_m_id=%s",
                mService.getConst().END_POINT_PHFR, inviteMemberId);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createEditInviteMemberXml(inviteMemberId, inviteMemberName,
                    groupId, mail, mailChange);
            entry = putEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Child order is invite_m_name, group_id_list, mail_address, mail_change; mailChange goes
     * through String.valueOf, so 0 becomes the text 0.
     */
    String createEditInviteMemberXml(String inviteMemberId, String inviteMemberName,
                                     String groupId, String mail, int mailChange) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:invite_m_name");
        serializer.attribute(NAME_SPACE, "type", "text/html");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(inviteMemberName);
        serializer.endTag(NAME_SPACE, "phfr:invite_m_name");

        serializer.startTag(NAME_SPACE, "phfr:group_id_list");
        serializer.text(groupId);
        serializer.endTag(NAME_SPACE, "phfr:group_id_list");

        serializer.startTag(NAME_SPACE, "phfr:mail_address");
        serializer.text(mail);
        serializer.endTag(NAME_SPACE, "phfr:mail_address");

        serializer.startTag(NAME_SPACE, "phfr:mail_change");
        serializer.text(String.valueOf(mailChange));
        serializer.endTag(NAME_SPACE, "phfr:mail_change");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 招待ユーザの削除
     */
    public PhfrEntry deleteInviteMember(String inviteMemberId, String groupId) {

        PhfrEntry entry;
        // Only inviteMemberId is required; a null groupId leaves its segment empty, as in
        // .../invite_m_id=5/group_id=.
        if (null == inviteMemberId) {
            entry = new PhfrEntry(0, "inviteMemberId is null");
            return entry;
        }

        final String url = String.format
                ("%s/share/member/edit/invite_m_id=%s/group_id=%s",
                        mService.getConst().END_POINT_PHFR, inviteMemberId,
                        (null == groupId) ? "" : groupId);
        PhfrProcess current = new PhfrProcess(url);
        // deleteEntry takes neither a body nor a cache configuration, so everything the server
        // receives for this call is in the URL.
        return deleteEntry(current);
    }

    /**
     * 指定画像に対するグループ一覧の取得
     */
    public PhfrEntry getGroupList(String fileId) {

        // A null fileId is allowed here and is sent as an empty segment.
        final String url = String.format("%s/share/group/list/feed/file_id=%s",
                mService.getConst().END_POINT_PHFR,
                (null == fileId) ? "" : fileId);
        PhfrProcess current = new PhfrProcess(url);
        // Uses true as the first flag but no type code or file name, whereas getShareGroupList
        // supplies both.
        CacheConfig config = new CacheConfig(true, null, null, false);
        return getEntry(current, config);
    }

    /**
     * グループのメンバーリストの取得
     */
    public PhfrEntry getGroupMemberList(String groupId) {

        PhfrEntry entry;
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        final String url = String.format("%s/share/group/member/feed/group_id=%s",
                mService.getConst().END_POINT_PHFR, groupId);
        PhfrProcess current = new PhfrProcess(url);
        // Same CacheConfig arguments as getOtherMemberList and getSharePhotoList: false, no type,
        // no file, false.
        CacheConfig config = new CacheConfig(false, null, null, false);
        return getEntry(current, config);
    }

    /**
     * グループに追加できるメンバーリストの取得
     */
    public PhfrEntry getOtherMemberList(String groupId) {

        PhfrEntry entry;
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        // Differs from getGroupMemberList only in the add_member path segment.
        final String url = String.format("%s/share/group/add_member/feed/group_id=%s",
                mService.getConst().END_POINT_PHFR, groupId);
        PhfrProcess current = new PhfrProcess(url);
        CacheConfig config = new CacheConfig(false, null, null, false);
        return getEntry(current, config);
    }

    /**
     * 招待ユーザのグループへの追加
     */
    public PhfrEntry addGroupMember(String groupId, String inviteMemberId, String inviteMemberName,
                                    String mail) {

        PhfrEntry entry;
        // The four checks run in parameter order and stop at the first null.
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        if (null == inviteMemberId) {
            entry = new PhfrEntry(0, "inviteMemberId is null");
            return entry;
        }

        if (null == inviteMemberName) {
            entry = new PhfrEntry(0, "inviteMemberName is null");
            return entry;
        }

        if (null == mail) {
            entry = new PhfrEntry(0, "mail is null");
            return entry;
        }

        final String url = String.format("%s/share/member/add_group/post",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createAddGroupMemberXml(groupId, inviteMemberId, inviteMemberName, mail);
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Child order is group_id_list, invite_m_id, invite_m_name, mail_address; compared with
     * createAddInviteMemberXml, the only addition is the member id.
     */
    String createAddGroupMemberXml(String groupId, String inviteMemberId, String inviteMemberName,
                                   String mail) throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:group_id_list");
        serializer.text(groupId);
        serializer.endTag(NAME_SPACE, "phfr:group_id_list");

        serializer.startTag(NAME_SPACE, "phfr:invite_m_id");
        serializer.text(inviteMemberId);
        serializer.endTag(NAME_SPACE, "phfr:invite_m_id");

        serializer.startTag(NAME_SPACE, "phfr:invite_m_name");
        serializer.attribute(NAME_SPACE, "type", "text/html");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(inviteMemberName);
        serializer.endTag(NAME_SPACE, "phfr:invite_m_name");

        serializer.startTag(NAME_SPACE, "phfr:mail_address");
        serializer.text(mail);
        serializer.endTag(NAME_SPACE, "phfr:mail_address");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * グループの新規作成
     */
    public PhfrEntry createShareGroup(String groupName, int allowcomment) {

        PhfrEntry entry;

        // allowcomment is a primitive, so only the name can be missing.
        if (null == groupName) {
            entry = new PhfrEntry(0, "groupName is null");
            return entry;
        }

        final String url = String.format("%s/share/group/post",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createCreateShareGroupXml(groupName, allowcomment);
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /**
     * Writes phfr:group_name as escaped text/html, followed by phfr:allowcomment; for example,
     * allowcomment 1 gives <phfr:allowcomment>1</phfr:allowcomment>.
     */
    String createCreateShareGroupXml(String groupName,
                                     int allowcomment) throws IllegalArgumentException,
            IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:group_name");
        serializer.attribute(NAME_SPACE, "type", "text/html");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(groupName);
        serializer.endTag(NAME_SPACE, "phfr:group_name");

        serializer.startTag(NAME_SPACE, "phfr:allowcomment");
        serializer.text(String.valueOf(allowcomment));
        serializer.endTag(NAME_SPACE, "phfr:allowcomment");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 共有グループ情報の取得
     */
    public PhfrEntry getShareGroup(String groupId) {

        PhfrEntry entry;
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        // Same URL as editShareGroupName and deleteShareGroup; the three operations differ only in
        // calling getEntry, putEntry or deleteEntry.
        final String url = String.format("%s/share/group/edit/group_id=%s",
                mService.getConst().END_POINT_PHFR, groupId);

        PhfrProcess current = new PhfrProcess(url);
        return getEntry(current, null);
    }

    /**
     * 共有グループ名の編集
     */
    public PhfrEntry editShareGroupName(String groupId, String groupName) {

        PhfrEntry entry;
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        if (null == groupName) {
            entry = new PhfrEntry(0, "groupName is null");
            return entry;
        }

        // Both the id and the name are required, even though the id only reaches the URL.
        final String url = String.format
                ("%s/share/group/edit/group_id=%s",
                        mService.getConst().END_POINT_PHFR, groupId);
        PhfrProcess current = new PhfrProcess(url);

        try {
            String xml = createEditShareGroupNameXml(groupId, groupName);
            entry = putEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return entry;
    }

    /** groupIdはXMLには含めない */
    String createEditShareGroupNameXml(String groupId, String groupName) throws IllegalArgumentException, IllegalStateException, IOException {
        // The body holds a single phfr:group_name element, written as in createCreateShareGroupXml
        // but without allowcomment.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "phfr:group_name");
        serializer.attribute(NAME_SPACE, "type", "text/html");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(groupName);
        serializer.endTag(NAME_SPACE, "phfr:group_name");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 共有グループの削除
     */
    public PhfrEntry deleteShareGroup(String groupId) {

        PhfrEntry entry;
        if (null == groupId) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        final String url = String.format("%s/share/group/edit/group_id=%s",
                mService.getConst().END_POINT_PHFR, groupId);
        PhfrProcess current = new PhfrProcess(url);
        // Removes the group by URL alone, as deleteInviteMember does.
        return deleteEntry(current);
    }

    /**
     * ログインユーザが登録しているグループ一覧の取得
     */
    public PhfrEntry getShareGroupList() {

        final String url = String.format("%s/share/photo/group/feed",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);
        // Only this call passes GET_SHARE_GROUP_LIST_FEED_TYPE and its file name, with true as the
        // first flag and false as the last.
        CacheConfig config = new CacheConfig(true, GET_SHARE_GROUP_LIST_FEED_TYPE, GET_SHARE_GROUP_LIST_FEED_FILE, false);
        return getEntry(current, config);
    }

    /**
     * 共有写真一覧の取得（mode 2 の場合は groupId 必須）
     */
    public PhfrEntry getSharePhotoList(String groupId, int mode, int page, int showLimit) {

        PhfrEntry entry;
        // groupId is required only when mode is 2. For any other mode a null groupId is sent as an
        // empty segment, so (null, 1, 3, 20) gives .../group_id=/mode=1/page_no=3/show_limit=20.
        if ((2 == mode) && (null == groupId)) {
            entry = new PhfrEntry(0, "groupId is null");
            return entry;
        }

        // mode is formatted with %s and the counts with %d; for int values both print the same
        // decimal digits. page and showLimit are not range-checked.
        final String url = String.format("%s/share/photo/list/feed/group_id=%s/mode=%s/page_no=%d/show_limit=%d",
                mService.getConst().END_POINT_PHFR,
                (null == groupId) ? "" : groupId, mode, page, showLimit);
        PhfrProcess current = new PhfrProcess(url);
        CacheConfig config = new CacheConfig(false, null, null, false);
        return getEntry(current, config);
    }

    /**
     * 招待された共有の一覧取得
     */
    public PhfrEntry getInvitedShareList() {

        final String url = String.format("%s/share/invited/photo/member/feed",
                mService.getConst().END_POINT_PHFR);
        PhfrProcess current = new PhfrProcess(url);
        // The last flag is true here, whereas getShareGroupList passes false.
        CacheConfig config = new CacheConfig(false, GET_INVITED_SHARE_LIST_FEED_TYPE,
                GET_INVITED_SHARE_LIST_FEED_FILE, true);
        return getEntry(current, config);
    }

    /**
     * 招待された共有の写真一覧取得
     */
    public PhfrEntry getInvitedSharePhotoList(String invitedMemberId, int pageNo, int showLimit) {

        // A null invitedMemberId becomes an empty invited_m_id segment; pageNo and showLimit are
        // sent as given.
        final String url = String.format("%s/share/invited/photo/list/feed/invited_m_id=%s/page_no=%d/show_limit=%d",
                mService.getConst().END_POINT_PHFR,
                (null == invitedMemberId) ? "" : invitedMemberId, pageNo, showLimit);
        PhfrProcess current = new PhfrProcess(url);
        CacheConfig config = new CacheConfig(false, null, null, true);
        return getEntry(current, config);
    }

    /**
     *  共有写真の取得
     *  mode 0: 写真情報、2: サムネイル、3: 画像
     *  mode 2, 3 の場合は lastModified 必須
     */
    public PhfrEntry getSharePhoto(String fileId, Date lastModified, int mode, boolean cacheFlag) {

        PhfrEntry entry;
        // Checks run in the order fileId, mode, lastModified, so an invalid mode is reported even
        // when lastModified is also missing.
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        // Only modes 0, 2 and 3 pass; mode 1 or 4, for example, returns the invalid mode entry
        // here.
        if ((0 != mode) && (2 != mode) && (3 != mode)) {
            entry = new PhfrEntry(0, "invalid mode");
            return entry;
        }

        // lastModified is needed only for the two image modes; mode 0 does not use it.
        if ((2 == mode) || (3 == mode)) {
            if (null == lastModified) {
                entry = new PhfrEntry(0, "lastModified is null");
                return entry;
            }
        }

        final String url = String.format("%s/share/photo/edit/file_id=%s/mode=%d",
                mService.getConst().END_POINT_PHFR, fileId, mode);
        PhfrProcess current = new PhfrProcess(url);
        // The last flag is the inverse of cacheFlag, so cacheFlag true passes false; mode 0 does
        // not use this config.
        CacheConfig config = new CacheConfig(false, null, null, !cacheFlag);

        Bitmap bitmap;

        switch (mode) {
            case 0:
                // Photo information goes through getEntry with no cache config.
                entry = getEntry(current, null);
                break;
            case 2:
                // The fifth argument is true for thumbnails and false for full images; the bytes
                // on the returned entry are then decoded by ImageUtil.
                entry = getBitmap(current, config, fileId, lastModified, true);
                bitmap = ImageUtil.getInstance().createThumbnail(entry.getByte());
                // The decoded Bitmap is stored on the same entry that getBitmap returned, so the
                // caller receives the image on that entry.
                entry.setBitmap(bitmap);
                break;
            case 3:
                entry = getBitmap(current, config, fileId, lastModified, false);
                // Full images use createBitmap instead of createThumbnail; otherwise this branch
                // matches mode 2.
                bitmap = ImageUtil.getInstance().createBitmap(entry.getByte());
                entry.setBitmap(bitmap);
                break;
            case 1:
            default:
                entry = new PhfrEntry(0, "invalid mode");
        }

        return entry;
    }

    /**
     *  共有画像ファイルのダウンロード
    */
    public PhfrEntry getFile(String fileId, File filePath) {

        PhfrEntry entry;
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        if (null == filePath) {
            entry = new PhfrEntry(0, "filePath is null");
            return entry;
        }

        // Mode 1 is fixed here, and getSharePhoto does not accept it. The three-argument getBitmap
        // overload takes the target File instead of a CacheConfig.
        final String url = String.format("%s/share/photo/edit/file_id=%s/mode=%d",
                mService.getConst().END_POINT_PHFR, fileId, 1);
        PhfrProcess current = new PhfrProcess(url);
        return getBitmap(current, fileId, filePath);
    }

    /**
     * 写真に対する親コメント一覧の取得
     */
    public PhfrEntry getShareParentCommentList(String fileId, int pageNo, int pageCount) {

        PhfrEntry entry;
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        // pageNo and pageCount are sent as given, with no check for zero or negative values.
        final String url = String.format("%s/share/photo/comment/parent/feed/file_id=%s/page_no=%d/page_count=%d",
                mService.getConst().END_POINT_PHFR, fileId, pageNo, pageCount);
        PhfrProcess current = new PhfrProcess(url);
        CacheConfig config = new CacheConfig(false, null, null, true);
        entry = getEntry(current, config);

        // The pattern is set after getEntry returns, on whichever entry came back.
        entry.setDateFormat(DATE_FORMAT_WITH_SEC);

        return entry;
    }

    /**
     * 親コメントに対する返信一覧の取得
     * 投稿日時のフォーマットは yyyy-MM-dd'T'HH:mm:ss
     */
    public PhfrEntry getShareCommentList(String fileId, String commentId, int pageNo, int pageCount) {

        PhfrEntry entry;
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }
        if (null == commentId) {
            entry = new PhfrEntry(0, "commentId is null");
            return entry;
        }

        // Both fileId and commentId are required here, while addSharePhotoComment accepts a null
        // commentId.
        final String url = String.format("%s/share/photo/comment/feed/file_id=%s/comment_id=%s/page_no=%d/page_count=%d",
                mService.getConst().END_POINT_PHFR, fileId, commentId, pageNo, pageCount);
        PhfrProcess current = new PhfrProcess(url);
        CacheConfig config = new CacheConfig(false, null, null, true);
        entry = getEntry(current, config);

        // Replies use the same seconds-precision pattern as parent comments.
        entry.setDateFormat(DATE_FORMAT_WITH_SEC);

        return entry;
    }

    /**
     * Posts a comment on a photo. A null commentId leaves the comment_id segment empty; otherwise
     * it goes into the path, so fileId 10 and commentId 4 give .../file_id=10/comment_id=4.
     */
    public PhfrEntry addSharePhotoComment(String fileId, String commentId, String summary) {

        PhfrEntry entry;
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return  entry;
        }

        if (null == summary) {
            entry = new PhfrEntry(0, "summary is null");
            return entry;
        }

        final String url = String.format("%s/share/photo/comment/post/file_id=%s/comment_id=%s",
                mService.getConst().END_POINT_PHFR, fileId, (null != commentId) ? commentId : "");
        PhfrProcess current = new PhfrProcess(url);

        try {
            // fileId and commentId are passed to the builder, but only summary is written into the
            // body; the ids travel in the URL.
            String xml = createAddSharePhotoCommentXml(fileId, commentId, summary);
            entry = postEntry(current, xml, true);
        } catch (Throwable t) {
            DebugUtil.printStackTrace(t);
            entry = new PhfrEntry(0, t.getMessage());
        }

        return  entry;
    }

    /**
     * Unlike the other builders, this one writes its text in an unprefixed summary element, which
     * falls in the default Atom namespace and is marked text/plain in escaped mode.
     */
    String createAddSharePhotoCommentXml(String fileId, String commentId, String summary)
            throws IllegalArgumentException, IllegalStateException, IOException {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("utf-8", null);
        serializer.startTag(NAME_SPACE, "entry");
        serializer.attribute(NAME_SPACE, "xmlns", URL_ATOM);
        serializer.attribute(NAME_SPACE, "xmlns:phfr", URL_PHFR);

        serializer.startTag(NAME_SPACE, "summary");
        serializer.attribute(NAME_SPACE, "type", "text/plain");
        serializer.attribute(NAME_SPACE, "mode", "escaped");
        serializer.text(summary);
        serializer.endTag(NAME_SPACE, "summary");

        serializer.endTag(NAME_SPACE, "entry");
        serializer.endDocument();
        serializer.flush();

        return writer.toString();
    }

    /**
     * 共有写真のコメント削除
     */
    public PhfrEntry deleteSharePhotoComment(String fileId, String commentId) {

        PhfrEntry entry;
        if (null == fileId) {
            entry = new PhfrEntry(0, "fileId is null");
            return entry;
        }

        if (null == commentId) {
            entry = new PhfrEntry(0, "commentId is null");
            return entry;
        }

        // Both ids are required and identify the comment only through the path.
        final String url = String.format("%s/share/photo/comment/edit/file_id=%s/comment_id=%s",
                mService.getConst().END_POINT_PHFR, fileId, commentId);
        PhfrProcess current = new PhfrProcess(url);
        return deleteEntry(current);
    }

    /***************************************
     *************【TLページ関連取得】***************
     ***************************************/

    /**
     * 現在日時を起点としたタイムラインの取得
     */
    public PhfrEntry getTimeline() {

        // A SimpleDateFormat built from a pattern alone uses the default time zone and locale, so
        // tl_date is local time with no zone suffix. A new instance per call avoids sharing a
        // formatter that is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_WITH_SEC);

        // tl_count, share_mode, invited_mode and privacy_mode are always sent empty, so only the
        // current time varies between calls; the formatted time, colons included, is inserted
        // unencoded.
        final String url = String.format("%s/timeline/feed/tl_date=%s/tl_count=%s/share_mode=%s/invited_mode=%s/privacy_mode=%s",
                mService.getConst().END_POINT_PHFR, sdf.format(new Date()), "", "", "", "");
        PhfrProcess current = new PhfrProcess(url);
        // Same last flag as getInvitedShareList, here with the timeline type and file pair.
        CacheConfig config = new CacheConfig(false, GET_TIMELINE_FEED_TYPE, GET_TIMELINE_FEED_FILE, true);
        return getEntry(current, config);
    }
}
