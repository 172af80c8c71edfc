/*
 * Holds the string constants used to write and read PHFR Atom XML. It covers the charset name, the
 * namespace attribute names and values, the attribute names, the plain Atom element names, and the
 * "phfr:"-prefixed element names that PhfrAtomHandler matches when an element closes. Everything
 * is a public static final String, so the values are inlined wherever they are used.
 */
package jp.co.ralsanor.mypocket.tablet.lib.phfr;

/**
 * @brief PHFR API定義
 */
public class PhfrNS {
	/**
	 * Java charset lookups ignore case, so this lower-case name resolves to the same charset as
	 * "UTF-8".
	 */
	public static final String ENCODING = "utf-8";

	// xml 系
	public static final String A_XMLNS = "xmlns";
	/**
	 * Attribute that binds the "phfr" prefix to the V_XMLNS_GROUP namespace. Its part after the
	 * colon must stay equal to T_PHFR_PREFIX without the colon, or the prefixed element names
	 * below fall outside the declared namespace.
	 */
	public static final String A_XMLNS_GROUP = "xmlns:phfr";

	// 固定値
	public static final String V_XMLNS = "http://purl.org/atom/ns#";
	public static final String V_XMLNS_GROUP = "http://photo-service.example/atom/ns/phfr";
	/**
	 * Standard media type names.
	 */
	public static final String V_TEXT_HTML = "text/html" ;
	public static final String V_TEXT_PLAIN = "text/plain" ;
	public static final String V_EXCAPED = "escaped" ;
	public static final String V_LINK_TITLE_COMMENT_EDIT = "sharePhotoCommentEdit";
	
	// 属性
	public static final String A_TYPE = "type";
	public static final String A_MODE = "mode";
	public static final String A_HREF = "href";
	public static final String A_REL = "rel";
	public static final String A_TITLE = "title";
	
	// Atom.
	public static final String T_FEED = "feed";
	public static final String T_ENTRY = "entry";
	/**
	 * PhfrAtomHandler's TAG_LIST contains title, modified, issued and summary and matches them
	 * without a prefix. Feed, entry and link are spelled as literals in that handler's element
	 * paths, so renaming those constants does not change parsing.
	 */
	public static final String T_TITLE = "title";
	public static final String T_MODIFIED = "modified";
	public static final String T_ISSUED = "issued";
	public static final String T_LINK = "link";
	public static final String T_SUMMARY = "summary";
	
	// PHFR API
	public static final String T_PHFR_PREFIX = "phfr:";
	/**
	 * Every element constant from here down begins with T_PHFR_PREFIX and appears in the same
	 * order in PhfrAtomHandler's TAG_LIST. A newly added name must also go into that list, or its
	 * element text is never stored.
	 */
	public static final String T_PHFR_M_ID = "phfr:m_id";
	public static final String T_PHFR_M_PASSWORD = "phfr:m_password";
	public static final String T_PHFR_SHARE_M_ID = "phfr:share_m_id";
	public static final String T_PHFR_SHARE_M_PASSWORD = "phfr:share_m_password";
	public static final String T_PHFR_SHARE_M_NAME = "phfr:share_m_name";
	public static final String T_PHFR_FILE_ID = "phfr:file_id";
	public static final String T_PHFR_FILE_ID_LIST = "phfr:file_id_list";
	public static final String T_PHFR_FILE_SIZE = "phfr:file_size";
	public static final String T_PHFR_SHOT_DATE = "phfr:shot_date";
	public static final String T_PHFR_SHARE_PRIVACY = "phfr:share_privacy";
	public static final String T_PHFR_PRIVACY = "phfr:privacy";
	public static final String T_PHFR_GROUP_ID = "phfr:group_id";
	public static final String T_PHFR_GROUP_ID_LIST = "phfr:group_id_list";
	public static final String T_PHFR_GROUP_DIV = "phfr:group_div";
	public static final String T_PHFR_GROUP_NAME = "phfr:group_name";
	public static final String T_PHFR_HIDEEXIF = "phfr:hideexif";
	public static final String T_PHFR_HIDETAKEN = "phfr:hidetaken";
	public static final String T_PHFR_HIDEGPS = "phfr:hidegps";
	public static final String T_PHFR_MAKER = "phfr:maker";
	public static final String T_PHFR_CAMERA_NAME = "phfr:camera_name";
	public static final String T_PHFR_PIC_WIDTH = "phfr:pic_width";
	public static final String T_PHFR_PIC_HEIGHT = "phfr:pic_height";
	public static final String T_PHFR_EXPOSURE = "phfr:exposure";
	public static final String T_PHFR_APERTURE = "phfr:aperture";
	public static final String T_PHFR_FOCUS = "phfr:focus";
	public static final String T_PHFR_ISO = "phfr:iso";
	public static final String T_PHFR_LATITUDE = "phfr:latitude";
	public static final String T_PHFR_LONGITUDE = "phfr:longitude";
	public static final String T_PHFR_ALLOWDOWNLOAD = "phfr:allowdownload";
	public static final String T_PHFR_ALLOWCOMMENT = "phfr:allowcomment";
	public static final String T_PHFR_MAIL_ADDRESS = "phfr:mail_address";
	public static final String T_PHFR_SNS_ID = "phfr:sns_id";
	public static final String T_PHFR_SNS_NAME = "phfr:sns_name";
	public static final String T_PHFR_SNS_PERM = "phfr:sns_perm";
	public static final String T_PHFR_SNS_ACCOUNT_NAME = "phfr:sns_account_name";
	public static final String T_PHFR_SNS_ACCOUNT_ICON_URL = "phfr:sns_account_icon_url";
	public static final String T_PHFR_PHOTO_COUNT = "phfr:photo_count";
	public static final String T_PHFR_SHARE_PHOTO_COUNT = "phfr:share_photo_count";
	public static final String T_PHFR_N_SHARE_PHOTO_COUNT = "phfr:n_share_photo_count";
	public static final String T_PHFR_MEMBER_COUNT = "phfr:member_count";
	public static final String T_PHFR_VIEW_COUNT = "phfr:view_count";
	public static final String T_PHFR_COMMENT_COUNT = "phfr:comment_count";
	public static final String T_PHFR_INVITE_M_ID = "phfr:invite_m_id";
	public static final String T_PHFR_INVITE_M_ID_LIST = "phfr:invite_m_id_list";
	public static final String T_PHFR_INVITE_M_NAME = "phfr:invite_m_name";
	public static final String T_PHFR_STATUS = "phfr:status";
	public static final String T_PHFR_ALLOWCOMMENT_M_NAME_LIST = "phfr:allowcomment_m_name_list";
	public static final String T_PHFR_MAIL_CHANGE = "phfr:mail_change";
	public static final String T_PHFR_INVITED_M_ID = "phfr:invited_m_id";
	public static final String T_PHFR_INVITED_M_NAME = "phfr:invited_m_name";
	public static final String T_PHFR_INVITED_PHOTO_COUNT = "phfr:invited_photo_count";
	public static final String T_PHFR_TL_DATE = "phfr:tl_date";
	public static final String T_PHFR_PAGE_NO = "phfr:page_no";
	public static final String T_PHFR_SHOW_LIMIT = "phfr:show_limit";
	public static final String T_PHFR_COUNT = "phfr:count";
	public static final String T_PHFR_GROUP_NAME_LIST = "phfr:group_name_list";
	public static final String T_PHFR_SHARE_NAME = "phfr:share_name";
	public static final String T_PHFR_DIV = "phfr:div";
	/**
	 * TAG_LIST also ends with this constant, so a name appended after it should be appended there
	 * too.
	 */
	public static final String T_PHFR_SHARE_M_CHECK = "phfr:share_m_check";
}
