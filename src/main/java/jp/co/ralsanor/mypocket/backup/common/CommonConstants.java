/*
 * Gathers the backup module's shared constants in one holder with no state and no methods. It
 * covers status and result codes, HTTP and network values, string keys, sync phase and process
 * numbers, and request header texts. Every member is static final. Primitive and string-literal
 * members are compile-time constants, so code that uses them gets the value copied in when it is
 * compiled. COMMON_BACKGROUND_COLOR and the BC_ aliases are instead read when the class is
 * initialised.
 */
package jp.co.ralsanor.mypocket.backup.common;

import android.graphics.Color;

import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

public class CommonConstants {

    /**
     * Result status codes. The values 5 and 9 are not assigned here. Each value must stay distinct
     * from the others so that one status cannot be taken for another.
     */
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_OK = 1;
    public static final int STATUS_NETWORK_ERROR = 2;
    public static final int STATUS_SERVER_ERROR = 3;
    public static final int STATUS_LOGIN_ERROR = 4;
    public static final int STATUS_DB_ERROR = 6;
    public static final int STATUS_CANCEL = 7;
    public static final int STATUS_NOT_FOUND_ID = 8; // 対象済み見つかりません.
    public static final int STATUS_PARSER_ERROR = 10; // パースエラー
    public static final int STATUS_FORCE_CANCEL = 11; // 強制キャンセル
    public static final int STATUS_SAME_NAME_ERROR = 12;
    public static final int STATUS_NOT_FOUND_FOLDER_ID = 13;
    public static final int STATUS_NOT_FOUND_GROUP_ID = 14;

    /**
     * These four strings are exactly ATOM0052E, ATOM0030E, ATOM0003E and ATOM0176E, the same texts
     * as the ATOM constants further down. A code matching one name therefore matches its twin too.
     */
    public static final String CERTIFICATION_ERROR1 = "ATOM0052E";
    public static final String CERTIFICATION_ERROR2 = "ATOM0030E";
    public static final String CERTIFICATION_ERROR3 = "ATOM0003E";
    public static final String CERTIFICATION_ERROR4 = "ATOM0176E";

    public static final String DEFAULT_STRING = "";

    public static final int INIT_SETTING = 136;

    /**
     * 200 and 201 are the standard HTTP success statuses OK and Created. HTTP_BAD_REQUEST holds
     * the same 400 as HTTP_BAD_REQUEST_CODE further down.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    /**
     * Standard default port for plain HTTP, the counterpart of HTTPS_PORT 443 further down.
     */
    public static final int HTTP_PORT = 80;
    public static final int HTTP_BAD_REQUEST = 400;
    /**
     * -1 lies outside the 100 to 599 range of HTTP status codes, so it cannot be mistaken for a
     * real response code.
     */
    public static final int ERROR = -1;

    /**
     * These are indices into METHOD. For example, METHOD[METHOD_PUT] is METHOD[2], which is "PUT".
     * The array must keep the order GET, POST, PUT, DELETE to match these numbers, and any index
     * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_PUT = 2;
    public static final int METHOD_DELETE = 3;
    public static final String[] METHOD = {
            "GET", "POST", "PUT", "DELETE"
    };

    /**
     * Each KEY_RESULT_ name has a PARAM_RESULT_ counterpart with the same suffix. Only
     * PARAM_RESULT_DEL_FLG has no KEY_ twin. Changing a string value changes the key itself, so
     * anything already stored under the old text would no longer be found through this name.
     */
    public static final String KEY_RESULT_STATUS = "key_result_status";
    public static final String KEY_RESULT_ERROR_MSG = "key_result_error_msg";
    public static final String KEY_RESULT_ERROR_CODE = "key_result_error_code";
    public static final String KEY_RESULT_HTTP_CODE = "key_result_http_code";
    public static final String KEY_RESULT_NW_STATUS = "key_result_nw_status";
    public static final String PARAM_RESULT_STATUS = "param_result_status";
    public static final String PARAM_RESULT_ERROR_MSG = "param_result_error_msg";
    public static final String PARAM_RESULT_ERROR_CODE = "param_result_error_code";
    public static final String PARAM_RESULT_HTTP_CODE = "param_result_http_code";
    public static final String PARAM_RESULT_NW_STATUS = "param_result_nw_status";
    public static final String PARAM_RESULT_DEL_FLG = "param_result_del_flg";

    public static final String KEY_BACKUP_TIME = "backup_time";
    public static final String KEY_BACKUP_SELECT = "backup_select";

    public static final String KEY_CREATE_ADDR_BOOK_NAME = "create_addr_book_name";
    public static final String KEY_CREATE_NEW_ADDR_BOOK_NAME = "new_addr_book_name";
    public static final String KEY_CREATE_OLD_ADDR_BOOK_NAME = "old_addr_book_name";
    public static final String KEY_RENAME_ADDR_BOOK_NAME = "rename_addr_book_name";
    public static final String KEY_RENAME_ADDR_BOOK_ID = "rename_addr_book_ide";
    public static final String PARAM_RESET_ADDR_BOOK = "param_reset_addr_book";

    public static final String KEY_LAST_LOGIN_ID = "last_login";
    public static final String KEY_AUTO_LABEL = "auto_label";

    public static final String KEY_SYNC_TIMING = "sync_timing";
    public static final String KEY_SYNC_REALTIME = "sync_realtime";
    public static final String KEY_SYNC_WITHOUT_WIFI = "sync_without_wifi";
    public static final String KEY_HELP = "help";
    public static final String KEY_INIT_SETTINGS = "init_settings";
    public static final String KEY_SAVES_EDIT_FILE = "saves_edit_file";

    // フォルダバックアップ用
    public static final String PARAM_SYNC_PROC_TYPE = "param_proc_type";
    public static final String PARAM_PHASE = "param_phase";
    public static final String PARAM_UPDATE_LAYOUT = "param_update_layout";
    /**
     * The file phase numbers continue right after the address phases, which end at 20228. As a
     * result, every SYNC_PHASE_ value in this class differs from the others, and one phase field
     * can hold either kind without ambiguity.
     */
    public static final int SYNC_PHASE_FILE_PREPARE = 20229;
    public static final int SYNC_PHASE_FILE_EXECUTE = 20230;
    public static final int SYNC_PHASE_FILE_NW_WAIT = 20231;
    public static final String PARAM_CURRENT_NUM = "param_current_num";
    public static final String PARAM_ALL_NUM = "param_all_num";
    public static final String KEY_BACKUP_SELECT_FOLDER = "key_backup_select_folder";
    /**
     * The local counts come in the order add, update, delete, error, the same order as PROC_ADD,
     * PROC_UPDATE, PROC_DELETE and PROC_ERROR.
     */
    public static final String PREF_LOCAL_ADD_COUNT = "pref_local_add_count";
    public static final String PREF_LOCAL_UPD_COUNT = "pref_local_upd_count";
    public static final String PREF_LOCAL_DEL_COUNT = "pref_local_del_count";
    public static final String PREF_LOCAL_ERR_COUNT = "pref_local_err_count";

    // フォルダバックアップ設定フォルダ
    public static final String KEY_BACKUP_SETTING_ADDRESS = "backup_setting_address";
    public static final String KEY_BACKUP_SETTING_FILE = "backup_setting_file";
    public static final String PREF_DEFAULT_GALLERY_BACKUP_FOLDER = "pref_default_gallery_backup_folder";
    public static final String PREF_DEFAULT_FILE_BACKUP_FOLDER = "pref_default_file_backup_folder";

    // ファイルバックアップ
    public static final String KEY_BACKUP_SELECT_FOLDER_NAME = "backup_select_folder_name";
    public static final String KEY_BACKUP_UPLOAD_FOLDER_SELECT = "backup_upload_folder_select";
    public static final String KEY_BACKUP_UPLOAD_FOLDER_NAME = "backup_upload_folder_name";
    public static final String KEY_BACKUP_UPLOAD_FOLDER_GROUP_ID = "backup_upload_folder_group_id";
    public static final String KEY_BACKUP_OLD_SELECT_FOLDER_NAME = "backup_old_select_folder_name";
    public static final String KEY_BACKUP_OLD_UPLOAD_FOLDER_NAME = "backup_old_upload_folder_name";
    public static final String KEY_BACKUP_OLD_UPLOAD_FOLDER_GROUP_ID = "backup_old_upload_folder_group_id";
    public static final String KEY_AUTO_UPLOAD_CONFIRM = "auto_upload_confirm";
    public static final String KEY_UPLOAD_AUTO = "upload_auto";

    //件数
    public static final String PREF_SERVER_ADD_COUNT = "pref_server_add_count";
    public static final String PREF_SERVER_UPD_COUNT = "pref_server_upd_count";
    public static final String PREF_SERVER_DEL_COUNT = "pref_server_del_count";
    public static final String PREF_SERVER_ERR_COUNT = "pref_server_err_count";
    public static final String PREF_SERVER_FILE_ADD_COUNT = "pref_server_file_add_count";
    public static final String PREF_SERVER_FILE_ERR_COUNT = "pref_server_file_err_count";
    /**
     * Each PREF_NEW_ key repeats a key above with NEW_ inserted. There are four local counts and
     * six server counts, so a count added to one set needs a matching entry in the other.
     */
    public static final String PREF_NEW_LOCAL_ADD_COUNT = "pref_new_local_add_count";
    public static final String PREF_NEW_LOCAL_UPD_COUNT = "pref_new_local_upd_count";
    public static final String PREF_NEW_LOCAL_DEL_COUNT = "pref_new_local_del_count";
    public static final String PREF_NEW_LOCAL_ERR_COUNT = "pref_new_local_err_count";
    public static final String PREF_NEW_SERVER_ADD_COUNT = "pref_new_server_add_count";
    public static final String PREF_NEW_SERVER_UPD_COUNT = "pref_new_server_upd_count";
    public static final String PREF_NEW_SERVER_DEL_COUNT = "pref_new_server_del_count";
    public static final String PREF_NEW_SERVER_ERR_COUNT = "pref_new_server_err_count";
    public static final String PREF_NEW_SERVER_FILE_ADD_COUNT = "pref_new_server_file_add_count";
    public static final String PREF_NEW_SERVER_FILE_ERR_COUNT = "pref_new_server_file_err_count";

    //直近実行日時
    public static final String PREF_LAST_START_DATE = "pref_last_start_date";
    /**
     * Mirrors PREF_LAST_START_DATE in the same way that the PREF_NEW_ counts mirror their plain
     * twins.
     */
    public static final String PREF_NEW_LAST_START_DATE = "pref_new_last_start_date";
    public static final String PREF_LAST_RESULT = "pref_last_result";

    public static final String PREF_LAST_MODIFIED = "pref_last_modified";
    public static final String PREF_PRE_ADDRESS_GROUP_ID = "pref_pre_address_group_id";

    public static final String EXTRA_KEY_BACKUP_PROGRESS_TAP = "extra_key_backup_progress_tap";

    // 同期処理中判別フラグ
    public static final String PREF_SYNC_EXECUTING = "pref_sync_executing";
    public static final String PREF_SYNC_PROCESS = "pref_sync_process";
    public static final String PREF_SYNC_DOWNLOAD_ADDRESSBOOK = "pref_sync_download_addressbook";

    // BC関連.
    public static final String BC_CHANGE_SYNC_WIFI = MyPocketService.BC_CHANGE_SYNC_WIFI;
    /**
     * These take their values from MyPocketService, so broadcast action strings used here stay
     * equal to that service's own.
     */
    public static final String BC_SYNC_START = MyPocketService.BC_SYNC_START;
    public static final String BC_SYNC_FINISH = MyPocketService.BC_SYNC_FINISH;
    public static final String BC_SYNC_PROGRESS = MyPocketService.BC_SYNC_PROGRESS;
    public static final String BC_REQUEST_SYNC = MyPocketService.BC_REQUEST_SYNC;

    // LICENSE定義.
    public static final String LICENSE_SITE = "https://terms.example/sp/system/keiyaku_a.html";

    // 共通領域色.
    public static final int COMMON_BACKGROUND_COLOR = Color.rgb(201, 207, 214);

    public static final String KEY_ADDRESS_LIST_CONN_DEL = "key_address_list_conn_del";
    public static final String KEY_ADDRESS_LIST_RESULT = "key_address_list_result";

    // NWステータスコード.
    public static final int NETWORK_SUCCESS = 0;
    /**
     * NETWORK_SUCCESS is 0, the same number as STATUS_ERROR. Network codes and status codes must
     * therefore never be compared with each other.
     */
    public static final int NETWORK_TIMEOUT = 1;
    public static final int NETWORK_DISCONNECT = 2;

    // アドレス帳関連の保存キー.
    public static final String KEY_ADDR_CUR_ADDR_NAME = "cur_addr_name";
    public static final String KEY_ADDR_ADDRESS_NUM = "addr_nums";
    public static final String KEY_ADDR_NAMES = "addr_names";
    public static final String KEY_ADDR_IDS = "addr_ids";

    public static final String KEY_UPDATE_ADDRBOOK_NAME = "key_update_addrbook_name";
    /**
     * SLUG and X_WSSE are HTTP header names. HTTP treats header names case-insensitively, so a
     * response lookup should not rely on exact case.
     */
    public static final String SLUG = "Slug";
    public static final String X_WSSE = "X-WSSE";
    /**
     * The format string has four %s slots, filled in order: Username, PasswordText, ClientCode,
     * UsernameType. String.format with fewer than four arguments throws
     * MissingFormatArgumentException. Quotes inside the arguments are not escaped by this format.
     */
    public static final String WSSE = "UsernameToken Username=\"%s\", PasswordText=\"%s\", ClientCode=\"%s\", UsernameType=\"%s\"";

    public static final int RESULT_FINISHED = 119;
    public static final int RESULT_ERROR = 153;

    public static final String X_ATOM_XML = "application/x.atom+xml";

    // ネットワーク関連定数.
    public static final String HTTP_PROTOCOL = "http";
    /**
     * Scheme names without "://". HTTPS_PORT is the standard default port for https, just as
     * HTTP_PORT is for http.
     */
    public static final String HTTPS_PROTOCOL = "https";
    public static final int HTTPS_PORT = 443;

    public static final String EXT_JPG = ".jpg";
    public static final String EXT_PNG = ".png";

    /**
     * EXT_JPG pairs with MIME_JPG, and EXT_PNG with MIME_PNG. A new image type needs both an
     * extension constant and a MIME constant.
     */
    public static final String MIME_JPG = "image/jpeg";
    public static final String MIME_PNG = "image/png";

    public static final int MIN_IMAGE_SIZE = 24;
    /**
     * The PLATFORM_ and PROC_ values run consecutively from 16385 to 16391. This means no platform
     * value equals a process value.
     */
    public static final int PLATFORM_DEVICE = 16385;
    public static final int PLATFORM_MYPOCKET = 16386;

    // 処理種別.
    public static final int PROC_ADD = 16387;
    public static final int PROC_UPDATE = 16388;
    public static final int PROC_DELETE = 16389;
    public static final int PROC_ERROR = 16390;
    public static final int PROC_OTHER = 16391;

    // 同期フェーズ.
    public static final int SYNC_PHASE_ADDRESS_PREPARE = 20225;
    public static final int SYNC_PHASE_ADDRESS_EXECUTE = 20226;
    public static final int SYNC_PHASE_ADDRESS_SHIFT = 20227;
    public static final int SYNC_PHASE_ADDRESS_NW_WAIT = 20228;
    public static final String HYPHEN = "\uff0d";

    /**
     * The ATOM codes repeat CERTIFICATION_ERROR1 to 4 above. A received code must be compared with
     * equals, not ==, because a string read from a response is a different object from these
     * literals.
     */
    public static final String ATOM0003E = "ATOM0003E";
    public static final String ATOM0030E = "ATOM0030E";
    public static final String ATOM0052E = "ATOM0052E";
    public static final String ATOM0176E = "ATOM0176E";
    public static final String AB0029E = "AB0029E";
    public static final String AB0030E = "AB0030E";
    public static final String AB0032E = "AB0032E";

    /**
     * Same value as HTTP_BAD_REQUEST above. Both names compare equal to a 400 response.
     */
    public static final int HTTP_BAD_REQUEST_CODE = 400;
    /**
     * Length limits. String.length counts UTF-16 chars, so a character outside the Basic
     * Multilingual Plane uses up two.
     */
    public static final int ADDR_BOOK_NAME_MAX_LENGTH = 256;
    // User ID max length.
    public static final int ID_MAX_LENGTH = 50;
    // User ID min length.
    public static final int ID_MIN_LENGTH = 3;
    // Password max length.
    public static final int PASSWORD_MAX_LENGTH = 32;
    // Password min length.
    public static final int PASSWORD_MIN_LENGTH = 1;
}
