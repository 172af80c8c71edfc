/*
 * Holds one user action as a mutable record of strings plus an integer action id, filled through
 * setters and read back through getters. Every string field starts as the empty string and mActId
 * starts at -1, so a fresh object reads as no action with blank details until it is set. setActId
 * is the only setter with logic: it also looks up the action's text key in ACT_ID_TEXT, so the int
 * constants and that array must stay aligned by index. The public string constants name values for
 * the kind, search, print, upload type and setup fields, and ActionLogDbHelper defines one column
 * per field except the action text.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

/**
 * ログアクションデータ
 */
public class ActionLogData {
    /**
     * Action date kept as text; no format is checked here, so whatever the caller passes to
     * setActDate is what getActDate returns.
     */
    private String mActDate = "";
    /**
     * -1 marks an unset action id; it lies below index 0, so it has no entry in ACT_ID_TEXT and
     * mActIdText stays empty.
     */
    private int mActId = -1;
    /**
     * Text key for mActId, written only inside setActId; there is no separate setter, so it can
     * only come from ACT_ID_TEXT.
     */
    private String mActIdText = "";
    private String mCocoaId = "";
    /**
     * Terminal details; the TERMINAL_KIND_* and TERMINAL_NETWORK_KIND_* constants below name
     * values for mTermKind and mTermNetKind, but the setters accept any string.
     */
    private String mTermAplName = "";
    private String mTermAplVer = "";
    private String mTermModel = "";
    private String mTermKind = "";
    private String mTermOsVer = "";
    private String mTermCarrier = "";
    private String mTermNetKind = "";
    /**
     * File details; mFileUptype pairs with the FILE_UPTYPE_* values and each field has a matching
     * file_* column in ActionLogDbHelper.
     */
    private String mFileName = "";
    private String mFileKind = "";
    private String mFileComment = "";
    private String mFileTag = "";
    private String mFilePersonLabel = "";
    private String mFileUptype = "";
    /**
     * Search details; SEARCH_KIND_* name values for mSearchKind, while mSearchValue is free text.
     */
    private String mSearchKind = "";
    private String mSearchValue = "";
    private String mPrintKind = "";
    /**
     * Setup fields: each of these nine has a SETUP_* constant below whose string equals its column
     * name in ActionLogDbHelper. For example, SETUP_BACKUP_ADDRESS and COLUMN_BACKUP_ADDRESS are
     * both "backup_address".
     */
    private String mBackupAddress = "";
    private String mBackupGallery = "";
    private String mBackupSametime = "";
    private String mBackupNowifi = "";
    private String mBackupTiming = "";
    private String mRealtimeUpload = "";
    private String mPicAfterCheck = "";
    private String mSaveLocal = "";
    private String mAutoLabel = "";
    /**
     * Twelve decoration fields, kept as text like the rest; no constants here name their values.
     */
    private String mDecoTrim = "";
    private String mDecoEffect = "";
    private String mDecoFrame = "";
    private String mDecoStamp = "";
    private String mDecoKey = "";
    private String mDecoPen = "";
    private String mDecoRotate = "";
    private String mDecoFaceMiniface = "";
    private String mDecoFaceBigeye = "";
    private String mDecoFaceWhite = "";
    private String mDecoFaceBignose = "";
    private String mDecoFaceEyelash = "";
    /**
     * Last field; like the others it defaults to empty and has a push_message column in
     * ActionLogDbHelper.
     */
    private String mPushMessage = "";

    /**
     * Action ids double as indexes into ACT_ID_TEXT: id n maps to ACT_ID_TEXT[n]. For example,
     * ACT_ID_FILE_SEARCH = 10 gives "ak_file_search". A new id must take the next number, with its
     * text appended at the same array index.
     */
    public static final int ACT_ID_LOGIN = 0;
    public static final int ACT_ID_LOGOUT = 1;
    public static final int ACT_ID_FILE_UPLOAD = 2;
    public static final int ACT_ID_FILE_VIEW = 3;
    public static final int ACT_ID_FILE_EDIT = 4;
    public static final int ACT_ID_FILE_DELETE = 5;
    public static final int ACT_ID_FILE_DECO = 6;
    public static final int ACT_ID_FILE_SET_TAG = 7;
    public static final int ACT_ID_FILE_SEND = 8;
    public static final int ACT_ID_FILE_SHARE_MYPOCKET = 9;
    public static final int ACT_ID_FILE_SEARCH = 10;
    public static final int ACT_ID_FILE_MOVE = 11;
    public static final int ACT_ID_FOLDER_LIST = 12;
    public static final int ACT_ID_FOLDER_INFO = 13;
    public static final int ACT_ID_FOLDER_CREATE = 14;
    public static final int ACT_ID_FOLDER_EDIT = 15;
    public static final int ACT_ID_FOLDER_MOVE = 16;
    public static final int ACT_ID_FOLDER_DELETE = 17;
    public static final int ACT_ID_SETUP = 18;
    public static final int ACT_ID_PUSH = 19;
    public static final int ACT_ID_FILE_SHARE_SNS = 20;
    public static final int ACT_ID_FILE_SMILE = 21;
    public static final int ACT_ID_FILE_BABYFACE = 22;
    public static final int ACT_ID_FILE_PERSON_LABEL = 23;
    public static final int ACT_ID_FILE_PRINT = 24;
    /**
     * Highest id; ACT_ID_TEXT has 26 entries, so 25 is the last index that setActId can map.
     */
    public static final int ACT_ID_SCANNER = 25;

    /**
     * Text keys in id order; inserting or reordering an entry shifts every later id onto the wrong
     * key, because setActId uses the id directly as the index.
     */
    public static final String[] ACT_ID_TEXT = {"ak_login", "ak_logout", "ak_file_upload", "ak_file_view", "ak_file_edit",
            "ak_file_delete", "ak_file_deco", "ak_file_set_tag", "ak_file_send", "ak_file_share_mypocket", "ak_file_search",
            "ak_file_move", "ak_folder_list", "ak_folder_info", "ak_folder_create", "ak_folder_edit", "ak_folder_move",
            "ak_folder_delete", "ak_setup", "ak_push", "ak_file_share_sns", "ak_file_smile", "ak_file_babyface", "ak_file_person_label",
            "ak_file_print", "ak_scanner"};

    /**
     * Fixed folder name strings; the three Japanese ones are the labels for all items, all photos
     * and all movies.
     */
    public static final String FOLDER_NAME_ROOT = "root";
    public static final String FOLDER_NAME_ALL = "すべて";
    public static final String FOLDER_NAME_PHOTO_ALL = "すべてのフォト";
    public static final String FOLDER_NAME_MOVIE_ALL = "すべてのムービー";

    public static final String UNKNOWN = "unknown";

    /**
     * Values for mTermKind; TERMINAL_KIND_OTHER and TERMINAL_NETWORK_KIND_OTHER share the string
     * "other", but they belong to different fields.
     */
    public static final String TERMINAL_KIND_ANDROID_TABLET = "android_tablet";
    public static final String TERMINAL_KIND_ANDROID_PHONE = "android_phone";
    public static final String TERMINAL_KIND_OTHER = "other";

    public static final String TERMINAL_NETWORK_KIND_MOBILE = "mobile";
    public static final String TERMINAL_NETWORK_KIND_OTHER = "other";

    /**
     * Values for mSearchKind, all lowercase; setSearchKind does not check against them.
     */
    public static final String SEARCH_KIND_DATE = "date";
    public static final String SEARCH_KIND_PERSON = "person";
    public static final String SEARCH_KIND_PERSON_GROUP = "person_group";
    public static final String SEARCH_KIND_TAGNAME = "tagname";
    public static final String SEARCH_KIND_LOCATION = "location";
    public static final String SEARCH_KIND_FILENAME = "filename";
    public static final String SEARCH_KIND_FILEKIND = "filekind";

    /**
     * Values for mPrintKind.
     */
    public static final String PRINT_KIND_ONLINE_PRINT = "online_print";
    public static final String PRINT_KIND_PRINTER = "printer";

    /**
     * Values for mFileUptype.
     */
    public static final String FILE_UPTYPE_AUTO = "auto";
    public static final String FILE_UPTYPE_MANUAL = "manual";
    public static final String FILE_UPTYPE_APL = "apl";

    /**
     * Setup keys; each string equals a column name in ActionLogDbHelper and the name of one of the
     * nine setup fields above.
     */
    public static final String SETUP_BACKUP_ADDRESS = "backup_address";
    public static final String SETUP_BACKUP_GALLERY = "backup_gallery";
    public static final String SETUP_BACKUP_SAMETIME = "backup_sametime";
    public static final String SETUP_BACKUP_NOWIFI = "backup_nowifi";
    public static final String SETUP_BACKUP_TIMING = "backup_timing";
    public static final String SETUP_REALTIME_UPLOAD = "realtime_upload";
    public static final String SETUP_PIC_AFTER_CHECK = "pic_after_check";
    public static final String SETUP_SAVE_LOCAL = "save_local";
    public static final String SETUP_AUTO_LABEL = "auto_label";

    /**
     * Japanese labels, one for the all-people search value and one for the no-label tag.
     */
    public static final String SEARCH_VALUE_PERSON_ALL = "すべての人";
    public static final String TAG_NAME_NON = "ラベルなし";

    /**
     * 行動日付を取得する
     *
     * @return 行動日付
     */
    public String getActDate() {
        return mActDate;
    }

    /**
     * 行動日付を設定する
     *
     * @param actDate 行動日付
     */
    public void setActDate(String actDate) {
        // Stored as given, like every setter in this class. A null argument replaces the empty
        // default, so getActDate can then return null.
        this.mActDate = actDate;
    }

    /**
     * 行動IDを取得する
     *
     * @return 行動ID
     */
    public int getActId() {
        // Returns -1 until setActId is called; any int passed there is returned here, even one
        // outside 0..25.
        return mActId;
    }

    /**
     * 行動ID文字列を取得する
     *
     * @return 行動ID文字列
     */
    public String getActIdText() {
        // Empty until setActId receives an id in 0..25; after that it holds the last key that was
        // mapped.
        return mActIdText;
    }

    /**
     * 行動IDを設定する
     *
     * @param actId 行動ID
     */
    public void setActId(int actId) {
        // The id is stored before the range check, so an out-of-range id is kept even though no
        // text is looked up for it.
        this.mActId = actId;

        // Both bounds are required, because a negative or too-large index would throw
        // ArrayIndexOutOfBoundsException. When the check fails, mActIdText keeps its previous
        // value. For example, setActId(3) then setActId(99) leaves id 99 with text "ak_file_view".
        if ((actId >= 0) && (ACT_ID_TEXT.length > actId)) {
            mActIdText = ACT_ID_TEXT[actId];
        }
    }

    /**
     * Cocoa IDを取得する
     *
     * @return Cocoa ID
     */
    public String getCocoaId() {
        return mCocoaId;
    }

    /**
     * Cocoa IDを設定する
     *
     * @param cocoaId Cocoa ID
     */
    public void setCocoaId(String cocoaId) {
        this.mCocoaId = cocoaId;
    }

    /**
     * 端末のアプリ名を取得する
     *
     * @return 端末のアプリ名
     */
    public String getTermAplName() {
        return mTermAplName;
    }

    /**
     * 端末のアプリ名を設定する
     *
     * @param termAplName 端末のアプリ名
     */
    public void setTermAplName(String termAplName) {
        this.mTermAplName = termAplName;
    }

    /**
     * 端末のアプリバージョンを取得する
     *
     * @return 端末のアプリバージョン
     */
    public String getTermAplVer() {
        return mTermAplVer;
    }

    /**
     * 端末のアプリバージョンを設定する
     *
     * @param termAplVer 端末のアプリバージョン
     */
    public void setTermAplVer(String termAplVer) {
        this.mTermAplVer = termAplVer;
    }

    /**
     * 端末のモデルを取得する
     *
     * @return 端末のモデル名
     */
    public String getTermModel() {
        return mTermModel;
    }

    /**
     * 端末のモデルを設定する
     *
     * @param termModel 端末のモデル名
     */
    public void setTermModel(String termModel) {
        this.mTermModel = termModel;
    }

    /**
     * 端末種別を取得する
     *
     * @return 端末種別
     */
    public String getTermKind() {
        return mTermKind;
    }

    /**
     * 端末種別を設定する
     *
     * @param termKind 端末種別
     */
    public void setTermKind(String termKind) {
        // No check against the TERMINAL_KIND_* values; any string, including null, is kept.
        this.mTermKind = termKind;
    }

    /**
     * 端末のOS名バージョンを取得する
     *
     * @return 端末のOS名バージョン
     */
    public String getTermOsVer() {
        return mTermOsVer;
    }

    /**
     * 端末のOS名バージョンを設定する
     *
     * @param termOsVer 端末のOS名バージョン
     */
    public void setTermOsVer(String termOsVer) {
        this.mTermOsVer = termOsVer;
    }

    /**
     * 携帯回線の通信事業者を取得する
     *
     * @return 携帯回線の通信事業者
     */
    public String getTermCarrier() {
        return mTermCarrier;
    }

    /**
     * 携帯回線の通信事業者を設定する
     *
     * @param termCarrier 携帯回線の通信事業者
     */
    public void setTermCarrier(String termCarrier) {
        this.mTermCarrier = termCarrier;
    }

    /**
     * ネットワーク種別を取得する
     *
     * @return ネットワーク種別
     */
    public String getTermNetKind() {
        return mTermNetKind;
    }

    /**
     * ネットワーク種別を設定する
     *
     * @param termNetKind ネットワーク種別
     */
    public void setTermNetKind(String termNetKind) {
        // Any string is accepted; TERMINAL_NETWORK_KIND_MOBILE and TERMINAL_NETWORK_KIND_OTHER are
        // the named choices.
        this.mTermNetKind = termNetKind;
    }

    /**
     * ファイル名を取得する
     *
     * @return ファイル名
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * ファイル名を設定する
     *
     * @param fileName ファイル名
     */
    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    /**
     * ファイル種別を取得する
     *
     * @return ファイル種別
     */
    public String getFileKind() {
        return mFileKind;
    }

    /**
     * ファイル種別を設定する
     *
     * @param FileKind ファイル種別
     */
    public void setFileKind(String FileKind) {
        this.mFileKind = FileKind;
    }

    /**
     * ファイルコメントを取得する
     *
     * @return ファイルコメント
     */
    public String getFileComment() {
        return mFileComment;
    }

    /**
     * ファイルコメントを設定する
     *
     * @param fileComment ファイルコメント
     */
    public void setFileComment(String fileComment) {
        this.mFileComment = fileComment;
    }

    /**
     * ファイルタグを取得する
     *
     * @return ファイルタグ
     */
    public String getFileTag() {
        return mFileTag;
    }

    /**
     * ファイルタグを設定する
     *
     * @param fileTag ファイルタグ
     */
    public void setFileTag(String fileTag) {
        this.mFileTag = fileTag;
    }

    /**
     * ファイル人物ラベルを取得する
     *
     * @return ファイル人物ラベル
     */
    public String getFilePersonLabel() {
        return mFilePersonLabel;
    }

    /**
     * ファイル人物ラベルを設定する
     *
     * @param filePersonLabel ファイル人物ラベル
     */
    public void setFilePersonLabel(String filePersonLabel) {
        this.mFilePersonLabel = filePersonLabel;
    }

    /**
     * ファイルアップロード種別を取得する
     *
     * @return ファイルアップロード種別
     */
    public String getFileUptype() {
        return mFileUptype;
    }

    /**
     * ファイルアップロード種別を設定する
     *
     * @param fileUptype ファイルアップロード種別
     */
    public void setFileUptype(String fileUptype) {
        // Any string is kept; FILE_UPTYPE_* are the named choices.
        this.mFileUptype = fileUptype;
    }

    /**
     * 検索種別を取得する
     *
     * @return 検索種別
     */
    public String getSearchKind() {
        return mSearchKind;
    }

    /**
     * 検索種別を設定する
     *
     * @param searchKind 検索種別
     */
    public void setSearchKind(String searchKind) {
        // Any string is kept; SEARCH_KIND_* are the named choices.
        this.mSearchKind = searchKind;
    }

    /**
     * 検索値を取得する
     *
     * @return 検索値
     */
    public String getSearchValue() {
        return mSearchValue;
    }

    /**
     * 検索値を設定する
     *
     * @param searchValue 検索値
     */
    public void setSearchValue(String searchValue) {
        this.mSearchValue = searchValue;
    }

    /**
     * プリント種別を取得する
     *
     * @return プリント種別
     */
    public String getPrintKind() {
        return mPrintKind;
    }

    /**
     * プリント種別を設定する
     *
     * @param printKind プリント種別
     */
    public void setPrintKind(String printKind) {
        // Any string is kept; PRINT_KIND_ONLINE_PRINT and PRINT_KIND_PRINTER are the named
        // choices.
        this.mPrintKind = printKind;
    }

    /**
     * バックアップアドレスを取得する
     *
     * @return バックアップアドレス
     */
    public String getBackupAddress() {
        return mBackupAddress;
    }

    /**
     * バックアップアドレスを設定する
     *
     * @param backupAddress バックアップアドレス
     */
    public void setBackupAddress(String backupAddress) {
        // The field name matches SETUP_BACKUP_ADDRESS, but the value stored here is free text that
        // the caller supplies.
        this.mBackupAddress = backupAddress;
    }

    /**
     * バックアップギャラリーを取得する
     *
     * @return バックアップギャラリー
     */
    public String getBackupGallery() {
        return mBackupGallery;
    }

    /**
     * バックアップギャラリーを設定する
     *
     * @param backupGallery バックアップギャラリー
     */
    public void setBackupGallery(String backupGallery) {
        this.mBackupGallery = backupGallery;
    }

    /**
     * バックアップ同時を取得する
     *
     * @return バックアップ同時
     */
    public String getBackupSametime() {
        return mBackupSametime;
    }

    /**
     * バックアップ同時を設定する
     *
     * @param backupSametime バックアップ同時
     */
    public void setBackupSametime(String backupSametime) {
        this.mBackupSametime = backupSametime;
    }

    /**
     * バックアップ無線LAN以外を取得する
     *
     * @return バックアップ無線LAN以外
     */
    public String getBackupNowifi() {
        return mBackupNowifi;
    }

    /**
     * バックアップ無線LAN以外を設定する
     *
     * @param backupNowifi バックアップ無線LAN以外
     */
    public void setBackupNowifi(String backupNowifi) {
        this.mBackupNowifi = backupNowifi;
    }

    /**
     * バックアップ時間指定を取得する
     *
     * @return バックアップ時間指定
     */
    public String getBackupTiming() {
        return mBackupTiming;
    }

    /**
     * バックアップ時間指定を設定する
     *
     * @param backupTiming バックアップ時間指定
     */
    public void setBackupTiming(String backupTiming) {
        this.mBackupTiming = backupTiming;
    }

    /**
     * リアルタイムアップロードを取得する
     *
     * @return リアルタイムアップロード
     */
    public String getRealtimeUpload() {
        return mRealtimeUpload;
    }

    /**
     * リアルタイムアップロードを設定する
     *
     * @param realtimeUpload リアルタイムアップロード
     */
    public void setRealtimeUpload(String realtimeUpload) {
        this.mRealtimeUpload = realtimeUpload;
    }

    /**
     * ピクチャーアフターチェックを取得する
     *
     * @return ピクチャーアフターチェック
     */
    public String getPicAfterCheck() {
        return mPicAfterCheck;
    }

    /**
     * ピクチャーアフターチェックを設定する
     *
     * @param picAfterCheck ピクチャーアフターチェック
     */
    public void setPicAfterCheck(String picAfterCheck) {
        this.mPicAfterCheck = picAfterCheck;
    }

    /**
     * ローカル保存を取得する
     *
     * @return ローカル保存
     */
    public String getSaveLocal() {
        return mSaveLocal;
    }

    /**
     * ローカル保存を設定する
     *
     * @param saveLocal ローカル保存
     */
    public void setSaveLocal(String saveLocal) {
        this.mSaveLocal = saveLocal;
    }

    /**
     * オートラベルを取得する
     *
     * @return オートラベル
     */
    public String getAutoLabel() {
        return mAutoLabel;
    }

    /**
     * オートラベルを設定する
     *
     * @param autoLabel オートラベル
     */
    public void setAutoLabel(String autoLabel) {
        this.mAutoLabel = autoLabel;
    }

    /**
     * デコトリムを取得する
     *
     * @return デコトリム
     */
    public String getDecoTrim() {
        return mDecoTrim;
    }

    /**
     * デコトリムを設定する
     *
     * @param decoTrim デコトリム
     */
    public void setDecoTrim(String decoTrim) {
        // First of the twelve decoration setters; each is a plain assignment with no check on the
        // value.
        this.mDecoTrim = decoTrim;
    }

    /**
     * デコエフェクトを取得する
     *
     * @return デコエフェクト
     */
    public String getDecoEffect() {
        return mDecoEffect;
    }

    /**
     * デコエフェクトを設定する
     *
     * @param decoEffect デコエフェクト
     */
    public void setDecoEffect(String decoEffect) {
        this.mDecoEffect = decoEffect;
    }

    /**
     * デコフレームを取得する
     *
     * @return デコフレーム
     */
    public String getDecoFrame() {
        return mDecoFrame;
    }

    /**
     * デコフレームを設定する
     *
     * @param decoFrame デコフレーム
     */
    public void setDecoFrame(String decoFrame) {
        this.mDecoFrame = decoFrame;
    }

    /**
     * デコスタンプを取得する
     *
     * @return デコスタンプ
     */
    public String getDecoStamp() {
        return mDecoStamp;
    }

    /**
     * デコスタンプを設定する
     *
     * @param decoStamp デコスタンプ
     */
    public void setDecoStamp(String decoStamp) {
        this.mDecoStamp = decoStamp;
    }

    /**
     * デコキーを取得する
     *
     * @return デコキー
     */
    public String getDecoKey() {
        return mDecoKey;
    }

    /**
     * デコキーを設定する
     *
     * @param decoKey デコキー
     */
    public void setDecoKey(String decoKey) {
        this.mDecoKey = decoKey;
    }

    /**
     * デコペンを取得する
     *
     * @return デコペン
     */
    public String getDecoPen() {
        return mDecoPen;
    }

    /**
     * デコペンを設定する
     *
     * @param decoPen デコペン
     */
    public void setDecoPen(String decoPen) {
        this.mDecoPen = decoPen;
    }

    /**
     * デコ回転を取得する
     *
     * @return デコ回転
     */
    public String getDecoRotate() {
        return mDecoRotate;
    }

    /**
     * デコ回転を設定する
     *
     * @param decoRotate デコ回転
     */
    public void setDecoRotate(String decoRotate) {
        this.mDecoRotate = decoRotate;
    }

    /**
     * デコ小顔を取得する
     *
     * @return デコ小顔
     */
    public String getDecoFaceMiniface() {
        return mDecoFaceMiniface;
    }

    /**
     * デコ小顔を設定する
     *
     * @param decoFaceMiniface デコ小顔
     */
    public void setDecoFaceMiniface(String decoFaceMiniface) {
        this.mDecoFaceMiniface = decoFaceMiniface;
    }

    /**
     * デコ大目を取得する
     *
     * @return デコ大目
     */
    public String getDecoFaceBigeye() {
        return mDecoFaceBigeye;
    }

    /**
     * デコ大目を設定する
     *
     * @param decoFaceBigeye デコ大目
     */
    public void setDecoFaceBigeye(String decoFaceBigeye) {
        this.mDecoFaceBigeye = decoFaceBigeye;
    }

    /**
     * デコ美肌を取得する
     *
     * @return デコ美肌
     */
    public String getDecoFaceWhite() {
        return mDecoFaceWhite;
    }

    /**
     * デコ美肌を設定する
     *
     * @param decoFaceWhite デコ美肌
     */
    public void setDecoFaceWhite(String decoFaceWhite) {
        this.mDecoFaceWhite = decoFaceWhite;
    }

    /**
     * デコ大鼻を取得する
     *
     * @return デコ大鼻
     */
    public String getDecoFaceBignose() {
        return mDecoFaceBignose;
    }

    /**
     * デコ大鼻を設定する
     *
     * @param decoFaceBignose デコ大鼻
     */
    public void setDecoFaceBignose(String decoFaceBignose) {
        this.mDecoFaceBignose = decoFaceBignose;
    }

    /**
     * デコまつ毛を取得する
     *
     * @return デコまつ毛
     */
    public String getDecoFaceEyelash() {
        return mDecoFaceEyelash;
    }

    /**
     * デコまつ毛を設定する
     *
     * @param decoFaceEyelash デコまつ毛
     */
    public void setDecoFaceEyelash(String decoFaceEyelash) {
        this.mDecoFaceEyelash = decoFaceEyelash;
    }

    /**
     * プッシュメッセージを取得する
     *
     * @return プッシュメッセージ
     */
    public String getPushMessage() {
        return mPushMessage;
    }

    /**
     * プッシュメッセージを設定する
     *
     * @param pushMessage プッシュメッセージ
     */
    public void setPushMessage(String pushMessage) {
        // Same plain assignment as the other setters; the push_message column in ActionLogDbHelper
        // is SQLite text, which has no declared length limit.
        this.mPushMessage = pushMessage;
    }

}
