/*
 * Holds the shared constant values for the tablet app: error codes, web addresses, other apps'
 * package names, key strings for stored settings and Intent extras, text delimiters and
 * placeholders, length limits, action names and one background colour. Every member is a public
 * static final field, and there are no methods, so callers read the values directly. String
 * constants must be compared with equals. Several differently named keys hold the same text, which
 * makes them one key wherever they meet.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.graphics.Color;

/**
 * The String and int fields with literal values are compile-time constants, so code that refers to
 * them gets the value copied in at compile time, and changing one means rebuilding the code that
 * uses it. COMMON_BACKGROUND_COLOR is set by a method call, so it is not a compile-time constant
 * and is read at run time.
 */
public class CommonConstants {
	/**
	 * Error codes are held as whole strings, so matching against them must compare the full text
	 * with equals.
	 */
	public static final String MPRS1283E = "MPRS1283E";
	public static final String UA0019E = "UA0019E";
	public static final String ST0010E = "ST0010E";
	/**
	 * Four separate codes share the certification meaning, and nothing here groups them into a
	 * set, so a check for this case has to test each of the four.
	 */
	public static final String CERTIFICATION_ERROR1 = "ATOM0052E";
    public static final String CERTIFICATION_ERROR2 = "ATOM0030E";
    public static final String CERTIFICATION_ERROR3 = "ATOM0003E";
    public static final String CERTIFICATION_ERROR4 = "ATOM0176E";

	/**
	 * Absolute https addresses. WEB_SITE, SIGNUP_URL and SERVICEINFO_URL end with a slash, while
	 * SIGNUP_SUCCESS_URL and PRINTSERVICE_URL do not, so appending a path segment needs different
	 * joining for each. CHARGING_URL sits on a different host from the rest.
	 */
	public static final String WEB_SITE = "https://app.example/sp/";
	public static final String CUSTOMER_MAIL = "info@app.example";
	public static final String SIGNUP_URL = "https://app.example/app/login/";
	public static final String SIGNUP_SUCCESS_URL = "https://app.example/app/signup/regist";
	public static final String CHARGING_URL = "https://billing.example/cc_pc/UA201";
	public static final String LICENSE_SITE = "https://app.example/sp/system/keiyaku_a.html";
	public static final String SERVICEINFO_URL = "https://app.example/app/apply/";
	public static final String PRINTSERVICE_URL = "https://app.example/app/print";

	/**
	 * Package names of three separate applications. They differ from the tablet package that
	 * prefixes ACTION_CAMERA_AUTO.
	 */
	public static final String PACKAGE_POCKET_PHOTO = "jp.co.ralsanor.mypocket.photo";
	public static final String PACKAGE_POCKET_MOVIE = "jp.co.ralsanor.mypocket.movie";
	public static final String PACKAGE_POCKET_ADDRESS = "jp.co.ralsanor.mypocket.addressbook";

	//UBI LIVE
    public static final String UBI_LIVE_SYSTEM_ERROR = "ubi_live_error";
    /**
     * Status codes are kept as strings, so a numeric status must be turned into text before
     * comparing: "406" equals UBI_LIVE_BUSY1, but the int 406 never does. The busy case spans
     * three codes, the format case two and not-found one.
     */
    public static final String UBI_LIVE_BUSY1 = "406";
    public static final String UBI_LIVE_BUSY2 = "801";
    public static final String UBI_LIVE_BUSY3 = "803";
    public static final String UBI_LIVE_FORMAT1 = "502";
    public static final String UBI_LIVE_FORMAT2 = "505";
    public static final String UBI_LIVE_NOTFOUND1 = "403";

	/**
	 * Placeholders for missing values. DEFAULT_DATE keeps the separators of a year/month/day date
	 * followed by a one-character day name in brackets, and DEFAULT_TIME keeps those of
	 * hours:minutes.
	 */
	public static final String DEFAULT_STRING = "";
    public static final String DEFAULT_DATE = "----/--/--(-)";
    public static final String DEFAULT_TIME = "--:--";

	public static final String DELIMITER_COMMA = ",";
	public static final String DELIMITER_SLASH = "/";
	public static final String DELIMITER_COLON = ":";
	public static final String DELIMITER_UNDER_BAR = "_";
	/**
	 * These two pad the separator with a space on each side, unlike the bare delimiters above
	 * them.
	 */
	public static final String DELIMITER_BRANK_SLASH = " / ";
	public static final String DELIMITER_BRANK_HYPHEN = " - ";
	/**
	 * A full-width wave dash for ranges and the ideographic comma, as opposed to the ASCII comma
	 * in DELIMITER_COMMA.
	 */
	public static final String DELIMITER_DATE = "～";
	public static final String DELIMITER_LARGE_COMMA = "、";

    /**
     * Two line feeds, which leave one empty line between joined blocks of text.
     */
    public static final String NEW_LINES = "\n\n";

	/**
	 * Key strings for stored settings. They are only names; the type of each value stored under
	 * them is set wherever it is written and read.
	 */
	public static final String KEY_AUTO_UPLOAD_CONFIRM = "auto_upload_confirm";
	public static final String KEY_UPLOAD_WIFI = "upload_wifi";
	public static final String KEY_UPLOAD_LOCAL = "upload_local";
	public static final String KEY_LOCATION_LAT = "location_lat";
	public static final String KEY_LOCATION_LNG = "location_lng";
	public static final String KEY_LAST_LOGIN_ID = "last_login";

	public static final String KEY_TAG_CREATE = "tag_create";
    public static final String KEY_TAG_INDEX = "tag_index";
    public static final String KEY_TAG_DATA = "tag_data";
    public static final String KEY_TAG_FAVORITE_ID = "tag_favorite_id";
    public static final String KEY_TAG_AUTO = "tag_auto";
    public static final String KEY_TAG_SETTINGS_DEFAULT = "tag_default";
    /**
     * The text "tag_id" is also the value of INTENT_EXTRA_TAGEDIT_TAG_ID. Likewise, "tag_name" on
     * the next line is shared with INTENT_EXTRA_TAGEDIT_TAG_NAME and
     * INTENT_EXTRA_THUMBNAIL_TAG_NAME, so in any one key-value store these names denote a single
     * entry.
     */
    public static final String KEY_TAG_SETTINGS_TAGID = "tag_id";
    public static final String KEY_TAG_SETTINGS_TAGNAME = "tag_name";
    public static final String KEY_TAG_SETTINGS_START_DATE = "tag_start_date";
    public static final String KEY_TAG_SETTINGS_START_TIME = "tag_start_time";
    public static final String KEY_TAG_SETTINGS_END_DATE = "tag_end_date";
    public static final String KEY_TAG_SETTINGS_END_TIME = "tag_end_time";
    /**
     * A display string meaning "no label", unlike the key strings around it.
     */
    public static final String DEFAULT_TAG_LIST = "ラベルなし";

	public static final String KEY_TUTORIAL_DISPLAY = "tutorial_display";
    public static final String KEY_CACHE = "cache_expired";
	public static final String KEY_INIT_SETTINGS = "init_settings";
	public static final String KEY_ZOOM_LEVEL = "zoom_level";

	public static final String KEY_HOME_SCREEN_LAYOUT = "home_screen_layout";
	/**
	 * HOME_SCREEN_LAYOUT_DEFAULT and HOME_SCREEN_LAYOUT_CLASSIC are both 0, so the default layout
	 * is the classic one and a stored 0 cannot tell the two apart. The timeline layout is 1.
	 */
	public static final int HOME_SCREEN_LAYOUT_DEFAULT = 0;
	public static final int HOME_SCREEN_LAYOUT_CLASSIC = 0;
	public static final int HOME_SCREEN_LAYOUT_TIMELINE = 1;
	public static final String TIMELINE_KEY_LINK_TITLE = "privacyPhotoEdit";

	public static final String KEY_SEARCH_STATUS = "search_status";

    /**
     * Intent extra keys are matched by exact text, so constants with different names but the same
     * value read and write one extra. "title" is shared by four constants, "file_id" by three, and
     * "search_key", "latitude", "longitude" and "group_id" by two each. Putting two such extras
     * into one Intent keeps only the value written last.
     */
    public static final String INTENT_EXTRA_INIT_TYPE_ID = "init_type";
    public static final String INIT_TYPE_HOME = "HOME";

    public static final String KEY_HELP = "help";
    public static final String KEY_LICENSE  = "license_version";
    public static final String KEY_PROMOTION = "promotion";
    public static final String KEY_BACKUP_SETTINGS = "backup_settings";

    public static final String INTENT_EXTRA_FILE_SEARCH = "file_search";
    public static final String INTENT_EXTRA_FROM_LOGIN = "from_login";
    public static final String INTENT_EXTRA_FROM_SHARE_TOP = "from_sharetop";
    public static final String INTENT_EXTRA_FROM_FILES = "from_files";
    public static final String INTENT_EXTRA_MEMOLIST_DATE = "date";
    public static final String INTENT_EXTRA_MEMOEDIT_MEMO_DATE = "memo_date";
    public static final String INTENT_EXTRA_MEMOEDIT_MEMO_ID = "memo_id";
    public static final String INTENT_EXTRA_SCENE_ID = "scene_id";
    /**
     * The two deselect-warning keys differ in text ("warn_deselect" and
     * "sceneedit_warn_deselect"), so both can travel in one Intent without clashing.
     */
    public static final String INTENT_EXTRA_TAGEDIT_WARN_DESELECT = "warn_deselect";
    public static final String INTENT_EXTRA_SCENEEDIT_WARN_DESELECT = "sceneedit_warn_deselect";
    public static final String INTENT_EXTRA_OVERWRITE = "overwrite";
    public static final String INTENT_EXTRA_OVERWRITE_ID = "overwrite_id";
    public static final String INTENT_EXTRA_CAN_CREATE = "can_create";

    public static final String INTENT_EXTRA_FILELIST_FILEID = "file_id";
    public static final String INTENT_EXTRA_FILELIST_TITLE = "title";
    public static final String INTENT_EXTRA_FILELIST_SEARCHKEY = "search_key";
    public static final String INTENT_EXTRA_FILELIST_SEARCHTARGET = "search_target";
    public static final String INTENT_EXTRA_FILELIST_SEARCHFLAG = "search_flag";
    public static final String INTENT_EXTRA_FILELIST_SEARCHFILENAME = "search_file_name";
    public static final String INTENT_EXTRA_FILELIST_MY_SHAREGROUP = "my_sharegroup";
    public static final String INTENT_EXTRA_FILELIST_READONLY_SHAREGROUP = "read_only_sharegroup";
    public static final String INTENT_EXTRA_FILELIST_SHAREGROUP_ID = "sharegroup_id";
    public static final String INTENT_EXTRA_FILELIST_ROOT_KEY = "root_key";
    public static final String INTENT_EXTRA_FILE_MODIFIED = "file_modified";

    public static final String INTENT_EXTRA_TAGEDIT_TAG_ID = "tag_id";
    public static final String INTENT_EXTRA_TAGEDIT_TAG_NAME = "tag_name";
    public static final String INTENT_EXTRA_EDIT_SHOT_DATE = "shot_date";
    public static final String INTENT_EXTRA_EDIT_LATITUDE = "latitude";
    public static final String INTENT_EXTRA_EDIT_LONGITUDE = "longitude";

    public static final String INTENT_EXTRA_MOVIELIST_TITLE = "title";
    public static final String INTENT_EXTRA_MOVIELIST_FILEID = "file_id";

    public static final String INTENT_EXTRA_FOLDER_IS_ROOT = "is_root";
    public static final String INTENT_EXTRA_FOLDER_IS_MOVIE_ALBUM = "is_movie_album";
    public static final String INTENT_EXTRA_FOLDER_IS_PHOTO_ALBUM = "is_photo_album";
	public static final String INTENT_EXTRA_FILE_INDEX = "file_index";
    public static final String INTENT_EXTRA_FOLDER_KIND = "folder_kind";
    /**
     * "file_kind" here and "filekind" for INTENT_EXTRA_UPLOAD_KIND differ only by the underscore,
     * so they are separate extras.
     */
    public static final String INTENT_EXTRA_DETAIL_KIND = "file_kind";
    public static final String INTENT_EXTRA_FILENAME = "file_name";
    public static final String INTENT_EXTRA_FOLDER_SEARCHKEY = "search_key";

    public static final String INTENT_EXTRA_UPLOAD_KIND = "filekind";
    public static final String INTENT_EXTRA_UPLOAD_TYPE = "filetype";
    public static final String INTENT_EXTRA_UPLOAD_FILEID = "fileid";
    public static final String INTENT_EXTRA_UPLOAD_SUMMARY = "summary";
    public static final String INTENT_EXTRA_UPLOAD_SCHEME = "filescheme";
    public static final String INTENT_EXTRA_UPLOAD_FILECOUNT = "filecount";
    public static final String INTENT_EXTRA_UPLOAD_MULTIPLE = "multiple";
    public static final String INTENT_EXTRA_UPLOAD_PARENT = "parent";
    public static final String INTENT_EXTRA_UPLOAD_LATITUDE = "latitude";
    public static final String INTENT_EXTRA_UPLOAD_LONGITUDE = "longitude";
    public static final String INTENT_EXTRA_UPLOAD_FILENAME = "filename";
    public static final String INTENT_EXTRA_UPLOAD_MODE = "upload_mode";
    public static final String INTENT_EXTRA_UPLOAD_MIMETYPE = "mimetype";
    public static final String INTENT_EXTRA_UPLOAD_FILESIZE = "filesize";
    public static final String INTENT_EXTRA_UPLOAD_FROM_CAMERA = "from_camera";
    public static final String INTENT_EXTRA_UPLOAD_FILEPATH = "filepath";
    public static final String INTENT_EXTRA_UPLOAD_FOLDERNAME = "foldername";
    public static final String INTENT_EXTRA_UPLOAD_FOLDERID = "folderid";
    public static final String INTENT_EXTRA_UPLOAD_DECO_LOG = "deco_log";
    public static final String INTENT_EXTRA_UPLOAD_DURATION = "duration";
    public static final String INTENT_EXTRA_UPLOAD_DELETE_FILE = "delete_original_file";
    /**
     * "group_id" is also the value of INTENT_EXTRA_PERSONAL_ID, so an Intent cannot carry an
     * upload group id and a personal id at the same time; the second value put overwrites the
     * first.
     */
    public static final String INTENT_EXTRA_UPLOAD_GROUP_ID = "group_id";
    public static final String INTENT_EXTRA_UPLOAD_ADDITIONAL_TAG_ID = "additional_tag_id";
    public static final String INTENT_EXTRA_UPLOAD_WITHOUT_CONFIRM = "without_confirm";

    public static final String INTENT_EXTRA_TAG_POS = "tag_pos";
    public static final String INTENT_EXTRA_SELECTED_IDS = "selected_ids";
    /**
     * These two keys contain capital letters, and Intent extra keys are case-sensitive, so
     * "checkedindices" or "sheets" would name different extras.
     */
    public static final String INTENT_EXTRA_CHECKED_INDICES = "CheckedIndices";
    public static final String INTENT_EXTRA_SHEETS = "Sheets";
    public static final String INTENT_EXTRA_PERSON_LIST = "person_list";
    public static final String INTENT_EXTRA_LOCATION_PATH = "location_path";
    public static final String INTENT_EXTRA_UPDATE_PERSON = "update_person";

    public static final String INTENT_EXTRA_THUMBNAIL_PAGE = "page";
    public static final String INTENT_EXTRA_THUMBNAIL_TITLE = "title";
    public static final String INTENT_EXTRA_THUMBNAIL_FOLDER_ID = "folder_id";
    public static final String INTENT_EXTRA_THUMBNAIL_SIZE = "size";
    public static final String INTENT_EXTRA_THUMBNAIL_TAG_NAME = "tag_name";
    public static final String INTENT_EXTRA_THUMBNAIL_PERSONAL_TAG_ID = "personal_tag_id";
    public static final String INTENT_EXTRA_THUMBNAIL_PERSONAL_TAG_NAME = "personal_tag_name";
    public static final String INTENT_EXTRA_COORDINATES = "coordinates";
    public static final String INTENT_EXTRA_DELETE_SHOT_DATE = "delete_shot_date";
    public static final String INTENT_EXTRA_DELETE_LOCATION = "delete_location";

    public static final String INTENT_EXTRA_COMMENT_MODE = "comment_mode";
    public static final String INTENT_EXTRA_COMMENT = "comment";
    public static final String INTENT_EXTRA_FILENAME_MODE = "filename_mode";

    public static final String INTENT_EXTRA_SERVICEINFO_ID = "serviceinfo_id";
    public static final String INTENT_EXTRA_SERVICEINFO_PASSWORD = "serviceinfo_password";
    public static final String INTENT_EXTRA_SERVICEINFO_REQUEST = "serviceinfo_request";
    public static final String INTENT_EXTRA_LOGINID = "loginid";
    public static final String INTENT_EXTRA_LOGINPASSWORD = "loginpassword";
    public static final String INTENT_EXTRA_PREVIEW_MULTIPLE = "preview_multiple";
    public static final String INTENT_EXTRA_PREVIEW_LIMIT = "limit";
    public static final String INTENT_EXTRA_PREVIEW_PHOTO_COUNT = "count";

    public static final String INTENT_EXTRA_SUBJECT = "extra_subject";
    public static final String INTENT_EXTRA_TEXT = "extra_text";

    public static final String INTENT_EXTRA_IS_PERSONAL_GROUP = "is_personal_group";
    public static final String INTENT_EXTRA_PERSONAL_ID = "group_id";
    public static final String INTENT_EXTRA_GROUP_NAME = "group_name";
    public static final String INTENT_EXTRA_IS_UPLOAD = "is_upload";

    public static final String INTENT_EXTRA_REFRESH = "refresh";

	/**
	 * The key text is "show_favorite" even though the constant's name says hide. Anything matching
	 * by literal text must use "show_favorite", and the meaning of a true value is set by
	 * whichever code reads it.
	 */
	public static final String INTENT_EXTRA_HIDE_FAVORITE = "show_favorite";
	public static final String INTENT_EXTRA_NEEDS_ONE = "needs_one";

    public static final String INTENT_EXTRA_UPLOAD_DATETIME = "datetime";

    public static final String INTENT_EXTRA_PRINTSERVICE_FILE_ID = "file_id";

    public static final String INTENT_EXTRA_TITLE = "title";

    /**
     * An upper-case key, kept distinct from the several "title" keys above.
     */
    public static final String EXTRA_THUMB_LIST_TITLE = "THUMB_LIST_TITLE";

    public static final String INTENT_EXTRA_MOVIE_FILE_ID = "movie_file_id";
    public static final String INTENT_EXTRA_MOVIE_FILE_NAME = "movie_file_name";

    /**
     * Bare file names with no folder part; the folder is chosen by whatever code opens them.
     */
    public static final String LICENSE_FILE  = "license.txt";
	public static final String LICENSE_VERSION_FILE  = "license_version.txt";
	public static final String LICENSE_ATTENTION_FILE = "license_attention.txt";
	public static final String PHOTO_FRIEND_CONFIRM = "photo_friend_confirm.txt";

	public static final String KEY_SCANNER = "scanner";
    public static final String KEY_PRINTER = "printer";
    public static final String KEY_TOGGLE_SCAN_BRIGHTNESS = "toggle_scan_brightness";
    public static final String KEY_SCAN_BRIGHTNESS = "scan_brightness";
    public static final String KEY_SEEK_SCAN_BRIGHTNESS = "seek_scan_brightness";
    public static final String KEY_SCAN_RESOLUTION = "scan_resolution";
    public static final String KEY_SCAN_GAMMA = "scan_gamma";
    public static final String KEY_SCAN_IMAGE_TYPE = "scan_image_type";
    public static final String KEY_SCAN_2_SIDED = "scan_2_sided";
    public static final String KEY_SCAN_SOURCE = "scan_source";
    public static final String KEY_SCAN_ADVANCED_SETTINGS = "scan_advanced_settings";
    /**
     * The stored key text is "disk_space", while the constant keeps its own spelling, so
     * references must use the name exactly as written.
     */
    public static final String KEY_DSIK_SPACE = "disk_space";

    public static final String FROM_DETAIL_INFO = "detail_info";

    public static final String KEY_PRINT_DEVICE = "print_device";
    public static final String KEY_PRINT_SOURCE = "print_source";
    public static final String KEY_PRINT_PAPER_SIZE = "print_paper_size";
    public static final String KEY_PRINT_MEDIA_TYPE = "print_media_type";
    public static final String KEY_PRINT_COLOR = "print_color";
    public static final String KEY_PRINT_LAYOUT = "print_layout";
    public static final String KEY_PRINT_DATE = "print_date";
    public static final String KEY_PRINT_ADVANCED_SETTINGS = "print_advanced_settings";
    public static final String KEY_PRINT_COPIES = "print_copies";
    /**
     * The text is "printer_status", not the "print_" prefix that the neighbouring print keys
     * share.
     */
    public static final String KEY_PRINT_STATUS = "printer_status";
    public static final String KEY_PRINT_QUALITY= "print_quality";
    public static final String KEY_PRINT_BRIGHTNESS = "print_brightness";
    public static final String KEY_PRINT_CONTRAST = "print_contrast";
    public static final String KEY_PRINT_SATURATION = "print_saturation";

    /**
     * Length bounds come in pairs: ids run from 3 to 50 and passwords from 1 to 32.
     */
    public static final int ID_MAX_LENGTH = 50;
    public static final int ID_MIN_LENGTH = 3;
    public static final int PASSWORD_MAX_LENGTH = 32;
    public static final int PASSWORD_MIN_LENGTH = 1;

    /**
     * These limits are counted in bytes, not characters, so text made of multi-byte characters
     * reaches them sooner. For example, at 3 bytes per character only 166 characters fit in 500
     * bytes.
     */
    public static final int COMMENT_MAX_BYTES_LENGTH = 500;
    public static final int URL_MAX_BYTES_LENGTH = 2048;
	public static final int FILENAME_MAX_BYTES_LENGTH = 256;

	public static final int MEMO_BODY_MAX_BYTES_LENGTH = 2000;
	public static final int MEMO_TITLE_MAX_BYTES_LENGTH = 256;

	public static final int MOVIE_SHOW_LIMIT = 100;

	/**
	 * The thumbnail and file-list action names overlap: "download", "delete", "share", "tag",
	 * "print" and "printservice" are the same text in both sets, so an action string alone does
	 * not show which set it came from.
	 */
	public static final String ACTION_THUMBNAIL_DOWNLOAD     = "download";
	public static final String ACTION_THUMBNAIL_DELETE       = "delete";
	public static final String ACTION_THUMBNAIL_SHARE        = "share";
	public static final String ACTION_THUMBNAIL_PHOTO_SHARE  = "photo_share";
	public static final String ACTION_THUMBNAIL_PHOTO_PUBLIC = "photo_public";
	public static final String ACTION_THUMBNAIL_TAG          = "tag";
    public static final String ACTION_THUMBNAIL_SCENE        = "scene";
	public static final String ACTION_THUMBNAIL_PRINTSERVICE = "printservice";
    public static final String ACTION_THUMBNAIL_PRINT = "print";

	public static final String ACTION_FILELIST_COPY             = "copy";
	public static final String ACTION_FILELIST_DELETE           = "delete";
	public static final String ACTION_FILELIST_DOWNLOAD         = "download";
	public static final String ACTION_FILELIST_SHARE            = "share";
	public static final String ACTION_FILELIST_TAG              = "tag";
	public static final String ACTION_FILELIST_SEARCH_LOCATION  = "location";
	public static final String ACTION_FILELIST_SEARCH_DATE      = "date";
	public static final String ACTION_FILELIST_PRINT            = "print";
	public static final String ACTION_FILELIST_PRINTSERVICE     = "printservice";

    /**
     * Unlike the short action names above, this action is fully qualified under the tablet
     * package, which is the usual form for a custom Intent action on Android.
     */
    public static final String ACTION_CAMERA_AUTO		  = "jp.co.ralsanor.mypocket.tablet.upload.CAMERA";

    /**
     * Color.rgb packs an opaque colour as ARGB: alpha 0xFF, red 201 = 0xC9, green 207 = 0xCF and
     * blue 214 = 0xD6. The result is the int 0xFFC9CFD6, which is negative in Java because its top
     * bit is set.
     */
    public static final int COMMON_BACKGROUND_COLOR = Color.rgb(201, 207, 214);
}
