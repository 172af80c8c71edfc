/*
 * Defines the string keys that the share screens use to put and read Intent extras, grouped by the
 * screen or flow that passes them. A receiver finds an extra only by its exact key string, so
 * sender and receiver must both use the same constant here rather than a literal.
 */
package jp.co.ralsanor.mypocket.tablet.share;

public class ShareConstants {
	
	// Intentエクストラ
	// 共有写真一覧画面に渡すEXTRA
	public final static String INTENT_EXTRA_SHARE_PHOTO_LIST_ID = "group_or_member_id";
	/**
	 * Read together with the id key above when the shared photo list is opened, so both must be
	 * put into the same Intent.
	 */
	public final static String INTENT_EXTRA_SHARE_PHOTO_LIST_MODE = "share_photo_mode";
	public final static String INTENT_EXTRA_SHARE_PHOTO_LIST_MY_SHARE = "my_share";	// マイシェア画面からの遷移
	public final static String INTENT_EXTRA_SHARE_PHOTO_MAIL_URI = "share_photo_mail_uri";	// 招待URL
	/**
	 * Sent alongside the invite URL key above, and the flag key below completes this set of
	 * mail-invite extras.
	 */
	public final static String INTENT_EXTRA_SHARE_PHOTO_MAIL_INVITE_M_ID = "share_photo_mail_invite_m_id";
	public final static String INTENT_EXTRA_SHARE_PHOTO_MAIL_FLAG = "share_photo_mail_flag";
	/**
	 * Removal travels under two distinct keys, the second for a list, so both can sit in one
	 * Intent without replacing each other.
	 */
	public final static String INTENT_EXTRA_SHARE_PHOTO_GROUP_REMOVED = "group_removed";
	public final static String INTENT_EXTRA_SHARE_PHOTO_GROUP_REMOVED_LIST = "group_removed_list";
	
	// グループ作成画面
	public final static String INTENT_EXTRA_SHARE_MEMBER_ADD_GROUP_NAME = "group_name";	// 確認画面からの遷移
	/**
	 * These four keys describe one selected member; the icon key's string is status_icon, and a
	 * receiver must look up exactly that.
	 */
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_MEMBER_ID = "member_id";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_MEMBER_NAME = "member_name";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_MEMBER_ADDRESS = "member_address";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_MEMBER_ICON = "status_icon";



	// "公開設定"画面
	public static final String INTENT_EXTRA_PUBLIC_SETTING_GPS = "public_setting_gps";						/** GPS */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_CANERA = "public_setting_camera";
	public static final String INTENT_EXTRA_PUBLIC_SETTING_SNS = "public_setting_sns";
	public static final String INTENT_EXTRA_PUBLIC_SETTING_MEMBER_ID = "public_setting_m_id";				/**# アカウント名（会員ID） */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_MEMBER_PASSWIRD = "public_setting_m_password";	/**# アカウントパスワード */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_COMMENT = "public_setting_comment";				/**# コメント */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_SHOT_DATE = "public_setting_shot_date";			/**# 撮影日の表示・非表示 */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_STATE = "public_setting_state";
	public static final String INTENT_EXTRA_PUBLIC_SETTING_ALLOW_COMMENT = "public_setting_allow_comment"; // コメント許可
	public static final String INTENT_EXTRA_PUBLIC_SETTING_ALLOW_DOWNLOAD = "public_setting_allow_download";// ダウンロード許可
	/**
	 * File name and id identify the photo that the public-setting screen works on, and they use
	 * the public_setting_ prefix.
	 */
	public static final String INTENT_EXTRA_PUBLIC_SETTING_FILE_NAME = "public_setting_file_name";
	public static final String INTENT_EXTRA_PUBLIC_SETTING_FILE_ID = "public_setting_file_id";
	
	//共有ディスク
	public static final String INTENT_EXTRA_SHARE_DISK_GROUP_TOTAL_STRAGE = "total_strage";
	/**
	 * Total and free storage, summary, capacity and member count of a shared-disk group each have
	 * their own key.
	 */
	public static final String INTENT_EXTRA_SHARE_DISK_GROUP_FREE_STRAGE = "free_strage";
	public static final String INTENT_EXTRA_SHARE_DISK_GROUP_SUMMARY = "group_summary";
	public static final String INTENT_EXTRA_SHARE_DISK_GROUP_CAPACITY = "group_capacity";
	public static final String INTENT_EXTRA_SHARE_DISK_GROUP_MEMBER_COUNT = "group_member_count";
	
	//実寸サイズ
	public static final String INTENT_EXTRA_SHARE_GROUP_GROUPSIZE = "group_size";
	/**
	 * Group, private and total sizes use plain keys with no screen prefix, so no other value may
	 * be put under these strings in the same Intent.
	 */
	public static final String INTENT_EXTRA_SHARE_GROUP_PRIVATESIZE = "private_size";
	public static final String INTENT_EXTRA_SHARE_GROUP_TOTALSIZE = "total_size";
	
	//フォトトップ画面からの遷移
	public static final String INTENT_EXTRA_FROM_PHOTO_TOP = "from_phototop";
		
	// 写真共有設定画面
	public final static String INTENT_EXTRA_SHARE_SETTING_FILE_ID = "share_setting_file_id";
	/**
	 * Every share-setting key starts with share_setting_, which keeps these apart from the
	 * public_setting_ keys above even where the meaning matches.
	 */
	public final static String INTENT_EXTRA_SHARE_SETTING_FILE_NAME = "share_setting_file_name";
	public final static String INTENT_EXTRA_SHARE_SETTING_SHOT_DATE = "share_setting_shot_date";
	public final static String INTENT_EXTRA_SHARE_SETTING_GPS = "share_setting_gps";
	public final static String INTENT_EXTRA_SHARE_SETTING_CANERA = "share_setting_camera";
	public final static String INTENT_EXTRA_SHARE_SETTING_DOWNLOAD = "share_setting_download";
	public final static String INTENT_EXTRA_SHARE_SETTING_GROUP_NAMES = "share_setting_group_names";
	public final static String INTENT_EXTRA_SHARE_SETTING_GROUP_IDS = "share_setting_group_ids";
	
	// 写真共有を設定する・しないグループ選択画面(マイシェア)
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_GROUP_ID = "group_id";
	/**
	 * Same key string, group_name, as INTENT_EXTRA_SHARE_MEMBER_ADD_GROUP_NAME. Extras are stored
	 * in a Bundle by key, so the two cannot carry different values in one Intent.
	 */
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_GROUP_NAME = "group_name";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_GROUP_COMMENT = "comment";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_GROUP_MEMBER_COUNT = "member_count";
	public final static String INTENT_EXTRA_SHARE_PHOTO_SELECT_GROUP_DIV = "group_div";
	
	// 端末アドレス帳に保存されている連絡先リストからの公開設定画面からの遷移
	public final static String INTENT_EXTRA_SHARE_SELECT_MEMBER_FROM_ADDRESSBOOK_NAME = "name";
	/**
	 * The name and mail keys are generic strings, and any other extra put under the same string
	 * into one Intent replaces these values.
	 */
	public final static String INTENT_EXTRA_SHARE_SELECT_MEMBER_FROM_ADDRESSBOOK_MAIL = "mail";
}
