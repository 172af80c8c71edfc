package jp.co.ralsanor.mypocket.tablet.lib.diskshare;

/**
 * MyPocket ディスクシェアに提供されているためのネームスペースを示す定数クラス。
 */
public class DiskShareNS {

	/** Atomフィード要素 */
	public static final String T_FEED = "feed";

	/** Atomエントリ要素 */
	public static final String T_ENTRY = "entry";

	/** Atomリンク要素 */
	public static final String T_LINK = "link";

	/** Atomタイトル要素 */
	public static final String T_TITLE = "title";

	/** Atomサマリ要素 */
	public static final String T_SUMMARY = "summary";

	/** Atom修正日時要素 */
	public static final String T_MODIFIED = "modified";

	/** groupネームスペース接頭辞 */
	public static final String T_GROUP_PREFIX = "group:";

	/** フォルダキャパシティストレージ要素 */
	public static final String T_GROUP_CAPACITY_STORAGE = T_GROUP_PREFIX
			+ "capacity_storage";

	/** フォルダ公開フラグ要素 */
	public static final String T_GROUP_GROUP_PUBLICFLAG = T_GROUP_PREFIX
			+ "group_publicflag";

	/** フォルダテンプレートID要素 */
	public static final String T_GROUP_TEMPLATE_ID = T_GROUP_PREFIX
			+ "template_id";

	/** フォルダプロフィール公開フラグ */
	public static final String T_GROUP_PROFILE_PUBLICFLAG = T_GROUP_PREFIX
			+ "profile_publicflag";

	/** メンバーニックネーム */
	public static final String T_GROUP_MEMBER_NICKNAME = T_GROUP_PREFIX
			+ "member_nickname";

	/** メンバー招待者ニックネーム */
	public static final String T_GROUP_MEMBER_INVITE_NICKNAME = T_GROUP_PREFIX
			+ "member_invite_nickname";

	/** メンバー苗字 */
	public static final String T_GROUP_MEMBER_LAST_NAME = T_GROUP_PREFIX
			+ "member_last_name";

	/** メンバー名前 */
	public static final String T_GROUP_MEMBER_FIRST_NAME = T_GROUP_PREFIX
			+ "member_first_name";

	/** メンバー苗字カナ */
	public static final String T_GROUP_MEMBER_LAST_NAME_KANA = T_GROUP_PREFIX
			+ "member_last_name_kana";

	/** メンバー名前カナ */
	public static final String T_GROUP_MEMBER_FIRST_NAME_KANA = T_GROUP_PREFIX
			+ "member_first_name_kana";

	/** メンバーメールアドレス */
	public static final String T_GROUP_MAILADDRESS = T_GROUP_PREFIX
			+ "mailaddress";

	/** メンバーケータイメールアドレス */
	public static final String T_GROUP_CEL_MAILADDRESS = T_GROUP_PREFIX
			+ "cel_mailaddress";

	/** フォルダ管理者ニックネーム */
	public static final String T_GROUP_ADMIN_NICKNAME = T_GROUP_PREFIX
			+ "admin_nickname";

	/** メンバー状態 */
	public static final String T_GROUP_MEMBER_STATUS = T_GROUP_PREFIX
			+ "member_status";

	/** フォルダ管理者苗字 */
	public static final String T_GROUP_ADMIN_LAST_NAME = T_GROUP_PREFIX
			+ "admin_last_name";

	/** フォルダ管理者名前 */
	public static final String T_GROUP_ADMIN_FIRST_NAME = T_GROUP_PREFIX
			+ "admin_first_name";

	/** フォルダ管理者苗字カナ */
	public static final String T_GROUP_ADMIN_LAST_NAME_KANA = T_GROUP_PREFIX
			+ "admin_last_name_kana";

	/** フォルダ管理者名前カナ */
	public static final String T_GROUP_ADMIN_FIRST_NAME_KANA = T_GROUP_PREFIX
			+ "admin_first_name_kana";

	/** メンバー登録番号 */
	public static final String T_GROUP_MEMBER_NUNBER = T_GROUP_PREFIX
			+ "member_number";

	/** メンバーID */
	public static final String T_GROUP_MEMBER_ID = T_GROUP_PREFIX
			+ "member_id";

	/** お知らせメール送信フラグ */
	public static final String T_GROUP_INFORMATION_MAILFLAG = T_GROUP_PREFIX
			+ "information_mailflag";

	/** フォルダ解除コメント */
	public static final String T_GROUP_BACKUP_COMMENT = T_GROUP_PREFIX
			+ "breakup_comment";
	
	/** データ保有フラグ */
	public static final String T_GROUP_MEMBER_DATAFLAG = T_GROUP_PREFIX
			+ "member_dataflag";

	/** メンバーデータ */
	public static final String T_GROUP_MEMBER_DATA = T_GROUP_PREFIX
			+ "member_data";
	/**
	 * フォルダ解除コメント
	 **/
	public static final String T_GROUP_BREAKUP_COMMENT = T_GROUP_PREFIX
			+ "breakup_comment";
	
	/**
	 * 招待コメント
	 **/
	public static final String T_GROUP_INVITE_COMMENT = T_GROUP_PREFIX
			+ "invite_comment";

	/**
	 * 退出コメント
	 **/
	public static final String T_GROUP_LEAVE_COMMENT = T_GROUP_PREFIX
			+ "leave_comment";


	/** Atomネームスペース属性値 atom ns */
	public static final String V_XMLNS = "http://purl.org/atom/ns#";

	/** groupネームスペース属性値 group ns */
	public static final String V_XMLNS_GROUP = "http://ns.example/atom/ns/group";

	/** 文字エンコーディング属性値 */
	public static final String ENCODING = "utf-8";

	/** エスケープ指定属性値 */
	public static final String V_EXCAPED = "escaped";

	/** text/plain属性値 */
	public static final String V_TEXT_PLAIN = "text/plain";

	/** リンク属性種別 */
	public static final String A_REL = "rel";

	/** リンク属性タイトル */
	public static final String A_TITLE = "title";

	/** リンク属性mode */
	public static final String A_MODE = "mode";

	/** リンク属性xmlns */
	public static final String A_XMLNS = "xmlns";

	/** リンク属性xmlns:group */
	public static final String A_XMLNS_GROUP = "xmlns:group";

	/** リンク属性URL */
	public static final String A_HREF = "href";

	/** リンク属性コンテントタイプ */
	public static final String A_TYPE = "type";
}
