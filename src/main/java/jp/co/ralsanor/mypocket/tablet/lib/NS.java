/*
 * Collects, as compile-time String constants, the element names, attribute names and attribute
 * values used for Atom-style XML documents. Constants prefixed T_ hold element names, A_ attribute
 * names, and V_ values written with an attribute. The first group pairs each namespace-declaration
 * attribute with its namespace URI. Extension element names carry a prefix such as smart: or
 * spfile:, so they match only where the document binds that prefix. Each field is a constant
 * variable, so Java inlines it into every class that reads it, and a changed value takes effect
 * only after those classes are recompiled.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

/**
 * AtomAPI（ATOM NAMEや名称）
 *
 */
class NS{

    // feed
    static final String T_FEED                    = "feed";
    /**
     * The default namespace declaration: A_XMLNS is the attribute name and V_XMLNS the URI given
     * to it. Each A_XMLNS_* / V_XMLNS_* pair below declares one extension prefix the same way.
     */
    static final String A_XMLNS                   = "xmlns";
    static final String V_XMLNS                   = "http://purl.org/atom/ns#";
    /**
     * Binds the smart prefix. By the usual XML rules, names such as smart:latitude resolve to this
     * URI only on an element that carries this declaration or inherits it from an ancestor.
     */
    static final String A_XMLNS_SMART             = "xmlns:smart";
    static final String V_XMLNS_SMART             = "http://api.example/atom/ns/smart";
    static final String A_XMLNS_DIARY             = "xmlns:diary";
    static final String V_XMLNS_DIARY             = "http://api.example/atom/ns/diary";
    static final String A_XMLNS_FILE              = "xmlns:file";
    static final String V_XMLNS_FILE              = "http://api.example/atom/ns/file";
    static final String A_XMLNS_SPFILE            = "xmlns:spfile";
    static final String V_XMLNS_SPFILE            = "http://api.example/atom/ns/spfile";
    static final String A_XMLNS_SPMOVIE           = "xmlns:spmovie";
    static final String V_XMLNS_SPMOVIE           = "http://api.example/atom/ns/spmovie";
    // error
    static final String T_ERROR                   = "error";
    /**
     * Child element names read inside an error element: the error code and its message text.
     */
    static final String T_CODE                    = "code";
    static final String T_MESSAGE                 = "message";
    // title, summary
    static final String T_TITLE                   = "title";
    static final String T_SUMMARY                 = "summary";
    /**
     * A_TYPE and T_TYPE hold the same text, so they are interchangeable at runtime; the prefix
     * only records whether the caller means an attribute or a child element.
     */
    static final String A_TYPE                    = "type";
    static final String T_TYPE                    = "type";
    /**
     * Content type value paired with A_TYPE on the title and summary elements grouped here.
     */
    static final String V_TEXT_PLAIN              = "text/plain";
    // content
    static final String T_CONTENT                 = "content";
    /**
     * Same text as T_MODE further down; this one is meant as an attribute, the other as an
     * element.
     */
    static final String A_MODE                    = "mode"; 
    /**
     * Value written with the mode attribute named just above.
     */
    static final String V_EXCAPED                 = "escaped";
    // link
    static final String T_LINK                    = "link";
    /**
     * Attribute names of a link element: rel gives the link's relation and href its target.
     */
    static final String A_REL                     = "rel";
    static final String A_HREF                    = "href";
    // entry
    static final String T_ENTRY                   = "entry";
    /**
     * Entry-level date element names; PersonInfo keeps Date fields for issued and modified.
     */
    static final String T_MODIFIED                = "modified";
    static final String T_ISSUED                  = "issued";
    // author
    static final String T_AUTHOR                  = "author";
    static final String T_NAME                    = "name";

    // Mobile Pocket拡張
    static final String T_MODE                    = "mode";
    /**
     * Value paired with A_VERSION; being a String, it is emitted exactly as written rather than
     * formatted from a number.
     */
    static final String V_VERSION                 = "0.3";
    static final String A_VERSION                 = "version";
    /**
     * Same text as T_TITLE; this constant is for title used as an attribute.
     */
    static final String A_TITLE                   = "title";

    /**
     * Qualified names under the user and option prefixes; the declaration pairs at the top of this
     * class bind smart, diary, file, spfile and spmovie.
     */
    static final String T_USER_NICK_NAME          = "user:nick_name";
    static final String T_USER_MAIL_ADDRESS       = "user:mail_address";
    static final String T_USER_FIRST_NAME         = "user:first_name";
    static final String T_USER_LAST_NAME          = "user:last_name";

    static final String T_OPTION_DISK_TOTAL       = "option:disk_total";
    static final String T_OPTION_DISK_PRIVATE_USED= "option:disk_private_used";
    static final String T_OPTION_DISK_PRIVATE     = "option:disk_private";
    static final String T_OPTION_DISK_GROUP       = "option:disk_group";

    static final String T_SMART_LATITUDE          = "smart:latitude";
    static final String T_SMART_LONGITUDE         = "smart:longitude";
    static final String T_SMART_SHOT_DATE         = "smart:shot_date";
    static final String T_SMART_SHOW_LIMIT        = "smart:show_limit";
    static final String T_SMART_COUNT             = "smart:count";
    static final String T_SMART_PAGE_NO           = "smart:page_no";
    static final String T_SMART_ALBUM_NAME        = "smart:album_name";
    /**
     * Despite PHOTO in their constant names, these two hold smart-prefixed names, so they match
     * elements in the smart namespace.
     */
    static final String T_PHOTO_PRIVACY           = "smart:privacy";
    static final String T_PHOTO_SHARE_PRIVACY     = "smart:share_privacy";
    static final String T_SMART_SEND_FILE_ID      = "smart:send_file_id";
    static final String T_SMART_DOWNLOAD_URL      = "smart:download_url";
    static final String T_SMART_DOWNLOAD_FILE_ID  = "smart:download_file_id";
    static final String T_SMART_BREADCRUMBS       = "smart:breadcrumbs";
    static final String T_SMART_TAG_ID            = "smart:tag_id";
    static final String T_SMART_TAG_NAME          = "smart:tag_name";
    static final String T_SMART_SCENE_CATEGORY_ID = "smart:scene_category_id";
    static final String T_SMART_SCENE_CATEGORY_NAME = "smart:scene_category_name";
    static final String T_SMART_SCENE_ID          = "smart:scene_id";
    /**
     * These face constants are named without SMART but carry the smart prefix; match on the
     * string, not on the constant name.
     */
    static final String T_FACECOORD               = "smart:face_coordinates";
    static final String T_PERSONID                = "smart:face_id";
    static final String T_FILEID                  = "smart:face_file_id";

    /**
     * Diary extension: date parts, location, paging flags, file and link data, all under the diary
     * prefix.
     */
    static final String T_DIARY_YEAR              = "diary:year";
    static final String T_DIARY_MONTH             = "diary:month";
    static final String T_DIARY_DAY               = "diary:day";
    static final String T_DIARY_LATITUDE          = "diary:latitude";
    static final String T_DIARY_LONGITUDE         = "diary:longitude";
    static final String T_DIARY_COUNT             = "diary:count";
    static final String T_DIARY_CURRENT_PAGE      = "diary:current_page";
    static final String T_DIARY_HAS_NEXT_PAGE     = "diary:has_next_page";
    static final String T_DIARY_HAS_PREV_PAGE     = "diary:has_prev_page";
    static final String T_DIARY_FILE_ID           = "diary:file_id";
    static final String T_DIARY_FILE_NAME         = "diary:file_name";
    static final String T_DIARY_TARGET_DATE       = "diary:target_date";
    static final String T_DIARY_NOTIFY            = "diary:notify";
    static final String T_DIARY_URL               = "diary:url";
    static final String T_DIARY_GROUP_NAME        = "diary:group_name";
    static final String T_DIARY_ALBUM_NAME        = "diary:album_name";
    static final String T_DIARY_RELATE_LINK       = "diary:relate_link";
    static final String T_DIARY_PHOTO_LINK        = "diary:photo_link";
    static final String T_DIARY_CATEGORY_LINK     = "diary:category_link";

    // フォト拡張
    static final String T_PHOTO_PAGE_NO           = "photo:page_no";
    static final String T_PHOTO_FILE_NAME         = "photo:file_name";
    static final String T_PHOTO_GROUP_NAME        = "photo:group_name";
    static final String T_PHOTO_FILE_COUNT        = "photo:file_count";
    static final String T_PHOTO_ALBUM_NAME        = "photo:album_name";
    static final String T_PHOTO_SEARCH_COUNT      = "photo:search_count";
    static final String T_PHOTO_NOTIFY_COMMENT    = "photo:notify_comment";
    static final String T_PHOTO_MAIL_TO           = "photo:mail_to";
    static final String T_PHOTO_NOTIFY            = "photo:notify";
    
    // ファイル拡張
    static final String T_FILE_FILE_COMMENT       = "file:file_comment";
    static final String T_FILE_FILE_NAME          = "file:file_name";
    static final String T_FILE_FILE_DOWNLOAD      = "file:file_download";
    static final String T_FILE_FILE_SIZE          = "file:file_size";
    static final String T_FILE_FOLDER_NAME        = "file:folder_name";
    static final String T_FILE_GROUP_NAME         = "file:group_name";
    static final String T_FILE_TAG_ID             = "file:tag_id";
    static final String T_FILE_KIND               = "file:kind";
    /**
     * Grouped with the file: names, but this value carries the spfile prefix.
     */
    static final String T_FILE_PERSONID           = "spfile:face_id";
    
    
 // Mobile Pocket拡張
    // フリーファイル拡張
    static final String T_SPFILE_COUNT            = "spfile:count";
    static final String T_SPFILE_PAGE_NO          = "spfile:page_no";
    static final String T_SPFILE_FILE_NAME        = "spfile:file_name";
    static final String T_SPFILE_KIND             = "spfile:kind";
    static final String T_SPFILE_BREADCRUMBS      = "spfile:breadcrumbs";
    static final String T_SPFILE_DOWNLOAD_URL     = "spfile:download_url";
    static final String T_SPFILE_RANGEDL_URL      = "spfile:rangedl_url";
    static final String T_SPFILE_SEND_FILE_ID     = "spfile:send_file_id";
    static final String T_SPFILE_RANGEDL_FILE_ID  = "spfile:rangedl_file_id";
    static final String T_SPFILE_TAG_ID           = "spfile:tag_id";
    static final String T_SPFILE_CREATE_DATE      = "spfile:create_date";
    static final String T_SPFILE_SHOT_DATE        = "spfile:shot_date";
    static final String T_SPFILE_PRIVACY          = "spfile:privacy";
    static final String T_SPFILE_SHARE_PRIVACY    = "spfile:share_privacy";
    static final String T_SPFILE_SHOW_LIMIT       = "spfile:show_limit";
    static final String T_SPFILE_LATITUDE         = "spfile:latitude";
    static final String T_SPFILE_LONGITUDE        = "spfile:longitude";
    static final String T_SPFILE_MOVIE_TIME       = "spfile:movie_time";
    static final String T_SPFILE_SCENE_ID         = "spfile:scene_id";
    static final String T_SPFILE_UPDATE_FLG       = "spfile:update_flg";
    // フリームービー拡張
    static final String T_SPMOVIE_COUNT           = "spmovie:count";
    static final String T_SPMOVIE_PAGE_NO         = "spmovie:page_no";
    static final String T_SPMOVIE_BREADCRUMBS     = "spmovie:breadcrumbs";
    static final String T_SPMOVIE_DOWNLOAD_URL    = "spmovie:download_url";
    static final String T_SPMOVIE_RANGEDL_URL     = "spmovie:rangedl_url";
    static final String T_SPMOVIE_RANGEDL_FILE_ID = "spmovie:rangedl_file_id";
    static final String T_SPMOVIE_SEND_FILE_ID    = "spmovie:send_file_id";
    static final String T_SPMOVIE_TAG_ID          = "spmovie:tag_id";
    static final String T_SPMOVIE_SHOT_DATE       = "spmovie:shot_date";
    static final String T_SPMOVIE_SHOW_LIMIT      = "spmovie:show_limit";
    static final String T_SPMOVIE_LATITUDE        = "spmovie:latitude";
    static final String T_SPMOVIE_LONGITUDE       = "spmovie:longitude";
    static final String T_SPMOVIE_MOVIE_TIME      = "spmovie:movie_time";
    static final String T_SPMOVIE_UPDATE_FLG      = "spmovie:update_flg";
}
