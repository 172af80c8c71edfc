/*
 * Defines the names and codes that describe one contact record in two families of colon-prefixed
 * element names: a flat "sync:" family and a finer "syncaddrext:" family. The flat family is
 * collected in one ordered array, BS_TAGS. The finer family is split into per-kind parent arrays,
 * such as EX_PHONE_TAGS, and child arrays for custom or structured entries, such as
 * EX_POSTAL_CHILD_TAGS. EXT_TAGMAP links the two levels: a parent element name looks up to one of
 * the thirteen TYPE_ codes, while child names and every "sync:" name return null. Every member is
 * static and filled during class initialization, so callers need no setup call before reading any
 * of them.
 */
package jp.co.ralsanor.mypocket.backup.common;

import java.util.HashMap;

/**
 * Holds only static constants and no methods. The arrays and the map are shared by reference, and
 * final fixes only the reference: a store into an array slot or a put on the map is seen by every
 * reader of this class afterwards.
 */
public class SyncNS {
	/**
     * EPP連絡帳 各種データタイプ
     */
    public static final int TYPE_NAME_TAGS = 0x0001;
    /**
     * The codes run from 1 to 13 with no gaps or repeats, and all thirteen appear as values in
     * EXT_TAGMAP. A new code can only be reached through a lookup once matching put calls are
     * added to that map.
     */
    public static final int TYPE_PHONE_TAGS = 0x0002;
    public static final int TYPE_EMAIL_TAGS = 0x0003;
    public static final int TYPE_POSTAL_TAGS = 0x0004;
    public static final int TYPE_ORG_TAGS = 0x0005;
    public static final int TYPE_IM_TAGS = 0x0006;
    public static final int TYPE_NICK_NAME_TAGS = 0x0007;
    public static final int TYPE_WEBSITE_TAGS = 0x0008;
    public static final int TYPE_EVENT_TAGS = 0x0009;
    public static final int TYPE_SIPADDRESS_TAGS = 0x000a;
    public static final int TYPE_RELATION_TAGS = 0x000b;
    /**
     * Group membership gets 12 although its map entry sits between email and postal. The codes
     * follow declaration order, not map order, and a HashMap keeps no insertion order in any case.
     */
    public static final int TYPE_GROUP_TAGS = 0x000c;
    /**
     * Only the single comment element maps to 13, just as only the single name element maps to 1.
     * Every other code is shared by several parent names.
     */
    public static final int TYPE_COMMENT_TAGS = 0x000d;

    /**
     * EPP連絡帳 スキーマ ドキュメントネーム
     */
    public static final String T_BS_ADDR_APART = "sync:addr_apart"; // 住所（建物名・部屋
    // 番号等）
    public static final String T_BS_ADDR_CITY = "sync:addr_city"; // 住所（市区郡）
    /**
     * Each name in this block is the prefix sync, a colon and a local name. Many local names, such
     * as first_name, addr_city and comment, recur below under the syncaddrext prefix. Only the
     * full strings tell the two families apart, so comparing local parts alone would merge them.
     */
    public static final String T_BS_ADDR_OTHER = "sync:addr_other"; // 住所（丁目・番地等）
    public static final String T_BS_ADDR_PREF = "sync:addr_pref"; // 住所（都道府県）
    public static final String T_BS_ADDR_TOWN = "sync:addr_town"; // 住所（町域）
    /**
     * The count, the address id, both group ids and the resource file delete flag are declared
     * here but are not in BS_TAGS. Code that walks that array never meets these five names.
     */
    public static final String T_BS_ADDRESS_COUNT = "sync:address_count"; // 住所
    public static final String T_BS_ADDRESS_ID = "sync:address_id"; // 連絡帳ID
    public static final String T_BS_E_MAIL_ADDR = "sync:e_mail_addr"; // メールアドレス
    /**
     * Declared among the personal fields but placed last in BS_TAGS, directly after the comment
     * name.
     */
    public static final String T_BS_EXTENSION = "sync:extension"; // 内線番号
    public static final String T_BS_FAX_NO = "sync:fax_no"; // 自宅FAX番号
    /**
     * In BS_TAGS the last name comes before the first name, and the two kana names follow in the
     * same last-then-first order.
     */
    public static final String T_BS_FIRST_NAME = "sync:first_name"; // 名
    public static final String T_BS_FIRST_NAME_KANA = "sync:first_name_kana"; // 名
    // （カナ）
    public static final String T_BS_LAST_NAME = "sync:last_name"; // 姓
    public static final String T_BS_LAST_NAME_KANA = "sync:last_name_kana"; // 姓
    // （カナ）
    public static final String T_BS_MOBILE_MAIL_ADDR = "sync:mobile_mail_addr"; // モバイルメールアドレス
    public static final String T_BS_MOBILE_PHONE_NO = "sync:mobile_phone_no"; // 携帯電話番号
    public static final String T_BS_TELE_PHONE_NO = "sync:tele_phone_no"; // 自宅電話番号
    public static final String T_BS_COMMENT = "sync:comment"; // 備考
    /**
     * Each company address, phone, fax, web and zip name mirrors a home name with a company_
     * prefix. Name, name kana, post and position have no home counterpart in this family.
     */
    public static final String T_BS_COMPANY_ADDR_APART = "sync:company_addr_apart"; // 職場住所（建物名・部屋番号等）
    public static final String T_BS_COMPANY_ADDR_CITY = "sync:company_addr_city"; // 職場住所（市区郡
    // ）
    public static final String T_BS_COMPANY_ADDR_OTHER = "sync:company_addr_other"; // 職場住所（丁目・番地等
    // ）
    public static final String T_BS_COMPANY_ADDR_PREF = "sync:company_addr_pref"; // 職場住所（都道府県
    // ）
    public static final String T_BS_COMPANY_ADDR_TOWN = "sync:company_addr_town"; // 職場住所（町域）
    public static final String T_BS_COMPANY_FAX_NO = "sync:company_fax_no"; // 職場FAX番号
    public static final String T_BS_COMPANY_NAME = "sync:company_name"; // 職場名
    public static final String T_BS_COMPANY_NAME_KANA = "sync:company_name_kana"; // 職場名（カナ）
    public static final String T_BS_COMPANY_POSITION = "sync:company_position"; // 役職
    public static final String T_BS_COMPANY_POST = "sync:company_post"; // 部署
    public static final String T_BS_COMPANY_TELE_PHONE_NO = "sync:company_tele_phone_no"; // 職場電話番号
    public static final String T_BS_COMPANY_WEB_ADDR = "sync:company_web_addr"; // 職場ホームページアドレス
    public static final String T_BS_COMPANY_ZIP_CODE = "sync:company_zip_code"; // 職場郵便番号
    public static final String T_BS_NICK_NAME = "sync:nick_name"; // ニックネーム
    public static final String T_BS_WEB_ADDR = "sync:web_addr"; // 自宅ホームページアドレス
    public static final String T_BS_ZIP_CODE = "sync:zip_code"; // 自宅郵便番号
    /**
     * Neither this id nor the current group id below is part of BS_TAGS, and no sync name is a key
     * of EXT_TAGMAP.
     */
    public static final String T_BS_BEFORE_SYNCGROUP_ID = "sync:before_syncgroup_id"; // 変更前のグループID
    public static final String T_BS_SYNCGROUP_ID = "sync:syncgroup_id"; // 連絡帳のグループID
    public static final String T_BS_REL_FILE_DEL_FLG = "sync:rel_file_del_flg"; // リソースファイル削除フラグ
    /**
     * Holds 32 names in a fixed order: nickname, the name and kana pairs, the two mail addresses,
     * the home address from zip code down to building, the home phones and web address, then the
     * company block in the same shape, and finally comment and extension. Position is the only
     * ordering information an index-based reader has, so inserting a name shifts every later index
     * by one.
     */
    public static final String[] BS_TAGS = { T_BS_NICK_NAME, T_BS_LAST_NAME,
            T_BS_FIRST_NAME, T_BS_LAST_NAME_KANA, T_BS_FIRST_NAME_KANA,
            T_BS_E_MAIL_ADDR, T_BS_MOBILE_MAIL_ADDR, T_BS_ZIP_CODE,
            T_BS_ADDR_PREF, T_BS_ADDR_CITY, T_BS_ADDR_TOWN, T_BS_ADDR_OTHER,
            T_BS_ADDR_APART, T_BS_TELE_PHONE_NO, T_BS_FAX_NO,
            T_BS_MOBILE_PHONE_NO, T_BS_WEB_ADDR, T_BS_COMPANY_NAME,
            T_BS_COMPANY_NAME_KANA, T_BS_COMPANY_POST, T_BS_COMPANY_POSITION,
            T_BS_COMPANY_ZIP_CODE, T_BS_COMPANY_ADDR_PREF,
            T_BS_COMPANY_ADDR_CITY, T_BS_COMPANY_ADDR_TOWN,
            T_BS_COMPANY_ADDR_OTHER, T_BS_COMPANY_ADDR_APART,
            T_BS_COMPANY_TELE_PHONE_NO, T_BS_COMPANY_FAX_NO,
            T_BS_COMPANY_WEB_ADDR, T_BS_COMMENT, T_BS_EXTENSION

    };

    /**
     * EPP連絡帳 スキーマ ドキュメントネーム
     */
    // ContactsContract.CommonDataKinds.StructuredName
    public static final String T_EX_NAME = "syncaddrext:name"; // 名前

    /**
     * T_EX_NAME above is the only name-family key in EXT_TAGMAP, with code 1. This prefix and the
     * other parts down to the display name make up EX_NAME_TAGS, and looking any of them up in the
     * map returns null.
     */
    public static final String T_EX_PREFIX = "syncaddrext:prefix"; // 肩書きなどの冠
    // 語
    public static final String T_EX_FIRST_NAME = "syncaddrext:first_name"; // 名
    public static final String T_EX_MIDDLE_NAME = "syncaddrext:middle_name"; // ミドルネーム
    public static final String T_EX_LAST_NAME = "syncaddrext:last_name"; // 姓
    public static final String T_EX_SUFFIX = "syncaddrext:suffix"; // 接尾辞（Jr.、Sr、PhDなど）

    public static final String T_EX_FIRST_NAME_KANA = "syncaddrext:first_name_kana"; // 名(カナ)
    public static final String T_EX_LAST_NAME_KANA = "syncaddrext:last_name_kana"; // 姓（カナ）
    public static final String T_EX_PHONETIC_MIDDLE_NAME = "syncaddrext:phonetic_middle_name"; // ミドルネーム(カナ）

    /**
     * Last entry of EX_NAME_TAGS. That array starts with last name and then first name, followed
     * by prefix, middle and suffix, and then the phonetic names, so its order differs from the
     * order of declaration here.
     */
    public static final String T_EX_DISPLAY_NAME = "syncaddrext:display_name"; // 表示名(姓名など状況に応じて変換される）

    // ContactsContract.CommonDataKinds.GroupMembership
    public static final String T_EX_GROUP = "syncaddrext:group";
    /**
     * T_EX_GROUP is the parent key, mapped to code 12. These three names are its children in
     * EX_GROUP_TAGS, in the order title, account type, account name, and none of them is a map
     * key.
     */
    public static final String T_EX_GROUP_TITLE = "syncaddrext:group_title"; // グループタイトル
    public static final String T_EX_GROUP_ACCOUNT_TYPE = "syncaddrext:group_account_type"; // グループアカウントタイプ
    public static final String T_EX_GROUP_ACCOUNT_NAME = "syncaddrext:group_account_name"; // グループアカウント名

    // ContactsContract.CommonDataKinds.Phone プラス ContactsContract.CommonDataKinds.Fax
     public static final String T_EX_MOBILE_PHONE_NO = "syncaddrext:mobile_phone_no"; // 携帯電話番号
     /**
      * All 22 phone names, from mobile through custom, appear both in EX_PHONE_TAGS and as keys
      * with code 2, in the same order in both places. The fax and pager kinds count as phones
      * here.
      */
     public static final String T_EX_TELE_PHONE_NO = "syncaddrext:tele_phone_no"; // 自宅電話番号
     public static final String T_EX_COMPANY_TELE_PHONE_NO ="syncaddrext:company_tele_phone_no"; // 職場電話番号
     public static final String T_EX_PHONE_WORK_MOBILE = "syncaddrext:phone_work_mobile"; // 職場携帯
     public static final String T_EX_PHONE_WORK_PAGER = "syncaddrext:phone_work_pager";
     public static final String T_EX_COMPANY_FAX_NO = "syncaddrext:company_fax_no"; // 職場FAX番号
     public static final String T_EX_FAX_NO = "syncaddrext:fax_no"; // 自宅FAX番号
     public static final String T_EX_PHONE_FAX_OTHER = "syncaddrext:phone_fax_other";//その他のFAX
     public static final String T_EX_PHONE_PAGER = "syncaddrext:phone_pager"; // ポケベル
     public static final String T_EX_PHONE_IPHONE = "syncaddrext:phone_iphone"; // iPhone番号
     public static final String T_EX_PHONE_MAIN = "syncaddrext:phone_main"; // 代表（メイン）番号
     public static final String T_EX_PHONE_COMPANY_MAIN = "syncaddrext:phone_company_main"; // 会社代表番号
     public static final String T_EX_PHONE_CALLBACK = "syncaddrext:phone_callback";// コールバック番号
     public static final String T_EX_PHONE_CAR = "syncaddrext:phone_car";      // 車載電話番号
     public static final String T_EX_PHONE_ISDN = "syncaddrext:phone_isdn";// ISDN番号
     public static final String T_EX_PHONE_TELEX = "syncaddrext:phone_telex";// 電報番号
     public static final String T_EX_PHONE_TTY_TDD = "syncaddrext:phone_tty_tdd";// 聴覚障害者対応リレー電報番号
     public static final String T_EX_PHONE_ASSISTANT = "syncaddrext:phone_assistant";// アシスタントの電話番号
     public static final String T_EX_PHONE_MMS = "syncaddrext:phone_mms";// MMS番号
     public static final String T_EX_PHONE_RADIO = "syncaddrext:phone_radio";// 無線番号
     public static final String T_EX_PHONE_OTHER = "syncaddrext:phone_other";// その他の電話番号
     /**
      * The last phone name and the only one with children. Its label and number form
      * EX_PHONE_CUSTOM_TAGS, label first, and neither child is a key of EXT_TAGMAP.
      */
     public static final String T_EX_PHONE_CUSTOM = "syncaddrext:phone_custom"; // 種類無指定番号
    // ContactsContract.CommonDataKinds.Phone用
    public static final String T_EX_PHONE_CUSTOM_LABEL = "syncaddrext:phone_custom_label";
    public static final String T_EX_PHONE_CUSTOM_NUMBER = "syncaddrext:phone_custom_number";
    // ContactsContract.CommonDataKinds.Email
     public static final String T_EX_E_MAIL_ADDR = "syncaddrext:e_mail_addr"; // メールアドレス
     /**
      * EX_EMAIL_TAGS puts the mobile address first and the plain address second, which reverses
      * the declaration order. The map gives code 3 to all five email names.
      */
     public static final String T_EX_EMAIL_WORK = "syncaddrext:email_work";// 職場メール
     public static final String T_EX_EMAIL_OTHER = "syncaddrext:email_other"; //その他のメール
     public static final String T_EX_MOBILE_MAIL_ADDR = "syncaddrext:mobile_mail_addr"; // モバイルメールアドレス
     /**
      * The only email name with children: label and address, in that order, in
      * EX_EMAIL_CUSTOM_TAGS.
      */
     public static final String T_EX_EMAIL_CUSTOM = "syncaddrext:email_custom"; // カスタムメール
    // ContactsContract.CommonDataKinds.Email用
    public static final String T_EX_EMAIL_CUSTOM_LABEL = "syncaddrext:email_custom_label";
    public static final String T_EX_EMAIL_CUSTOM_ADDRESS = "syncaddrext:email_custom_address";
    // ContactsContract.CommonDataKinds.Note
    public static final String T_EX_COMMENT = "syncaddrext:comment"; // 備考
    // ContactsContract.CommonDataKinds.Nickname
     public static final String T_EX_NICK_NAME_OTHER_NAME = "syncaddrext:nick_name_other_name"; // 本名以外を許可する別の名前。
     /**
      * These four kinds, the custom kind and T_EX_NICK_NAME make six keys with code 7.
      * T_EX_NICK_NAME is declared after the custom pair but heads EX_NICK_NAME_TAGS.
      */
     public static final String T_EX_NICK_NAME_MAIDEN_NAME = "syncaddrext:nick_name_maiden_name"; //旧姓を使用する場合に使う名前。
     public static final String T_EX_NICK_NAME_SHORT_NAME = "syncaddrext:nick_name_short_name"; // 本名の短縮形を許可する別名。
     public static final String T_EX_NICK_NAME_INITIALS = "syncaddrext:nick_name_initials"; // 名前のイニシャルを許可する別の名前。
     public static final String T_EX_NICK_NAME_CUSTOM = "syncaddrext:nick_name_custom"; //種類無指定（カスタム）ニックネーム
    // ContactsContract.CommonDataKinds.Nickname用
    public static final String T_EX_NICK_NAME_CUSTOM_NAME = "syncaddrext:nick_name_custom_name";
    /**
     * EX_NICK_NAME_CUSTOM_TAGS holds the label before the name, the reverse of the order in which
     * the two are declared.
     */
    public static final String T_EX_NICK_NAME_CUSTOM_LABEL = "syncaddrext:nick_name_custom_label";
    // ContactsContract.CommonDataKinds.Nickname,ContactsContract.CommonDataKinds.StructuredName
    public static final String T_EX_NICK_NAME = "syncaddrext:nick_name"; // ニックネーム

    // ContactsContract.CommonDataKinds.SipAddress
    public static final String T_EX_SIPADDRESS_HOME = "syncaddrext:sipaddress_home"; // 自宅のSIPアドレス（VoIP使用）
    /**
     * Home, work, other and custom form EX_SIPADDRESS_TAGS, and all four map to code 10. Only the
     * custom kind carries children, the label and the address, in that order.
     */
    public static final String T_EX_SIPADDRESS_WORK = "syncaddrext:sipaddress_work"; // 職場のSIPアドレス（VoIP使用）
    public static final String T_EX_SIPADDRESS_OTHER = "syncaddrext:sipaddress_other"; // その他のSIPアドレス（VoIP使用）
    public static final String T_EX_SIPADDRESS_CUSTOM = "syncaddrext:sipaddress_custom"; // カスタムSIPアドレス（VoIP使用）
    // ContactsContract.CommonDataKinds.SipAddress用(カスタム)

    public static final String T_EX_SIPADDRESS_CUSTOM_LABEL = "syncaddrext:sipaddress_custom_label";
    public static final String T_EX_SIPADDRESS_CUSTOM_SIP_ADDRESS = "syncaddrext:sipaddress_custom_sip_address";
    // ContactsContract.CommonDataKinds.Organization
     public static final String T_EX_ORG_WORK = "syncaddrext:org_work";//会社（職場）
     /**
      * The three organization kinds are the only organization keys in EXT_TAGMAP, with code 5.
      * Every field below sits in a row of EX_ORG_CHILD_TAGS instead, and none of them is a key.
      */
     public static final String T_EX_ORG_OTHER = "syncaddrext:org_other";//その他の組織
     public static final String T_EX_ORG_CUSTOM = "syncaddrext:org_custom"; //カスタム団体
    // ContactsContract.CommonDataKinds.Organization用(会社)
     public static final String T_EX_COMPANY_NAME = "syncaddrext:company_name"; // 職場名
     /**
      * These seven names, starting with the company name, form row 0 of EX_ORG_CHILD_TAGS in the
      * order name, position, post, name kana, office location, job description, symbol.
      */
     public static final String T_EX_COMPANY_POSITION = "syncaddrext:company_position"; //職位を表す文字列。
     public static final String T_EX_COMPANY_POST = "syncaddrext:company_post";
     public static final String T_EX_COMPANY_NAME_KANA = "syncaddrext:company_name_kana";//会社やその他の団体の名前の音声による表現。フリガナ。
     public static final String T_EX_COMPANY_OFFICE_LOCATION = "syncaddrext:company_office_location";//オフィスの位置。
     public static final String T_EX_COMPANY_JOB_DESCRIPTION = "syncaddrext:company_job_description";//この従業員が会社で何をするかの説明を表す文字列。
     public static final String T_EX_COMPANY_SYMBOL = "syncaddrext:company_symbol";//この従業員の会社やその他の団体に関連するシンボル。
    // ContactsContract.CommonDataKinds.Organization用(その他の組織)
     public static final String T_EX_ORG_OTHER_COMPANY = "syncaddrext:org_other_company"; //その他の会社または組織
     /**
      * Row 1 of EX_ORG_CHILD_TAGS has the same seven slots as row 0, with company, title and
      * department in the first three positions.
      */
     public static final String T_EX_ORG_OTHER_TITLE = "syncaddrext:org_other_title"; //その他の組織での地位
     public static final String T_EX_ORG_OTHER_DEPARTMENT = "syncaddrext:org_other_department"; //その他の組織に関連する部門
     public static final String T_EX_ORG_OTHER_PHONETIC_NAME = "syncaddrext:org_other_phonetic_name";//その他の組織の音声による表現。
     public static final String T_EX_ORG_OTHER_OFFICE_LOCATION = "syncaddrext:org_other_office_location";//その他の組織の場所
     public static final String T_EX_ORG_OTHER_JOB_DESCRIPTION = "syncaddrext:org_other_job_description";//その他の組織で彼ら/彼女らが何をするかの説明を表す文字列。
     public static final String T_EX_ORG_OTHER_SYMBOL = "syncaddrext:org_other_symbol";//その他の組織に関連するシンボル。
    // ContactsContract.CommonDataKinds.Organization用(カスタム)
     public static final String T_EX_ORG_CUSTOM_LABEL = "syncaddrext:org_custom_label";//カスタム組織のラベル
     /**
      * Row 2 of EX_ORG_CHILD_TAGS starts with this label, so it has eight entries and each field
      * sits one index later than in rows 0 and 1.
      */
     public static final String T_EX_ORG_CUSTOM_COMPANY = "syncaddrext:org_custom_company";//カスタム会社または組織
     public static final String T_EX_ORG_CUSTOM_TITLE = "syncaddrext:org_custom_title";//カスタム組織での地位
     public static final String T_EX_ORG_CUSTOM_DEPARTMENT = "syncaddrext:org_custom_department";//カスタム組織に関連する部門
     public static final String T_EX_ORG_CUSTOM_PHONETIC_NAME = "syncaddrext:org_custom_phonetic_name";//カスタム組織の音声による表現。
     public static final String T_EX_ORG_CUSTOM_OFFICE_LOCATION = "syncaddrext:org_custom_office_location";//カスタム組織の場所。
     public static final String T_EX_ORG_CUSTOM_JOB_DESCRIPTION = "syncaddrext:org_custom_job_description";//カスタム組織で彼ら/彼女らが何をするかの説明を表す文字列。
     public static final String T_EX_ORG_CUSTOM_SYMBOL = "syncaddrext:org_custom_symbol";//カスタム組織に関連するシンボル。
    // ContactsContract.CommonDataKinds.Event
     public static final String T_EX_EVENT_ANNIVERSARY = "syncaddrext:event_anniversary";//記念日
     /**
      * EX_EVENT_TAGS orders the four kinds as anniversary, birthday, other, custom, and each maps
      * to code 9. Only the custom kind has children, a label and a date.
      */
     public static final String T_EX_EVENT_BIRTHDAY = "syncaddrext:event_birthday";//誕生日
     public static final String T_EX_EVENT_OTHER = "syncaddrext:event_other";//その他のイベント
     public static final String T_EX_EVENT_CUSTOM = "syncaddrext:event_custom"; //誕生日と記念日を除いたイベント
    // ContactsContract.CommonDataKinds.Event用
    public static final String T_EX_EVENT_CUSTOM_LABEL = "syncaddrext:event_custom_label";
    public static final String T_EX_EVENT_CUSTOM_DATE = "syncaddrext:event_custom_date";
    // ContactsContract.CommonDataKinds.Website
     public static final String T_EX_WEB_ADDR = "syncaddrext:web_addr";
     /**
      * The plain web address and the company web address share EX_WEBSITE_TAGS with six other
      * kinds, in first and fifth place. All eight map to code 8, and the custom kind's children
      * are a label and a URL.
      */
     public static final String T_EX_WEBSITE_BLOG = "syncaddrext:website_blog";
     public static final String T_EX_WEBSITE_PROFILE = "syncaddrext:website_profile";
     public static final String T_EX_WEBSITE_HOME = "syncaddrext:website_home";
     public static final String T_EX_COMPANY_WEB_ADDR = "syncaddrext:company_web_addr";
     public static final String T_EX_WEBSITE_FTP = "syncaddrext:website_ftp";
     public static final String T_EX_WEBSITE_OTHER = "syncaddrext:website_other";
     public static final String T_EX_WEBSITE_CUSTOM = "syncaddrext:website_custom";
    // ContactsContract.CommonDataKinds.Website用
    public static final String T_EX_WEBSITE_CUSTOM_LABEL = "syncaddrext:website_custom_label";
    public static final String T_EX_WEBSITE_CUSTOM_URL = "syncaddrext:website_custom_url";
    // ContactsContract.CommonDataKinds.Relation
     public static final String T_EX_RELATION_ASSISTANT = "syncaddrext:relation_assistant";
     /**
      * The 15 relation names run alphabetically by kind, with custom last. They appear in that
      * order in EX_RELATION_TAGS and in EXT_TAGMAP, all with code 11.
      */
     public static final String T_EX_RELATION_BROTHER = "syncaddrext:relation_brother";
     public static final String T_EX_RELATION_CHILD = "syncaddrext:relation_child";
     public static final String T_EX_RELATION_DOMESTIC_PARTNER = "syncaddrext:relation_domestic_partner";
     public static final String T_EX_RELATION_FATHER = "syncaddrext:relation_father";
     public static final String T_EX_RELATION_FRIEND = "syncaddrext:relation_friend";
     public static final String T_EX_RELATION_MANAGER = "syncaddrext:relation_manager";
     public static final String T_EX_RELATION_MOTHER = "syncaddrext:relation_mother";
     public static final String T_EX_RELATION_PARENT = "syncaddrext:relation_parent";
     public static final String T_EX_RELATION_PARTNER = "syncaddrext:relation_partner";
     public static final String T_EX_RELATION_REFERRED_BY = "syncaddrext:relation_referred_by";
     public static final String T_EX_RELATION_RELATIVE = "syncaddrext:relation_relative";
     public static final String T_EX_RELATION_SISTER = "syncaddrext:relation_sister";
     public static final String T_EX_RELATION_SPOUSE = "syncaddrext:relation_spouse";
     public static final String T_EX_RELATION_CUSTOM = "syncaddrext:relation_custom";
    // ContactsContract.CommonDataKinds.Relation用
    public static final String T_EX_RELATION_CUSTOM_LABEL = "syncaddrext:relation_custom_label";
    /**
     * Second of the custom relation's two children in EX_RELATION_CUSTOM_TAGS, after the label.
     */
    public static final String T_EX_RELATION_CUSTOM_NAME = "syncaddrext:relation_custom_name";
    // ContactsContract.CommonDataKinds.StructuredPostal
    public static final String T_EX_POSTAL_HOME = "syncaddrext:postal_home"; // 自宅住所
    /**
     * The four postal kinds are the keys of this family, with code 4, in the same order as the
     * rows of EX_POSTAL_CHILD_TAGS: home, work, other, custom.
     */
    public static final String T_EX_POSTAL_WORK = "syncaddrext:postal_work"; // 職場住所
    public static final String T_EX_POSTAL_OTHER = "syncaddrext:postal_other"; //その他の住所
    public static final String T_EX_POSTAL_CUSTOM = "syncaddrext:postal_custom"; // カスタムラベルの住所
    // ContactsContract.CommonDataKinds.StructuredPostal用(自宅）
    public static final String T_EX_ZIP_CODE = "syncaddrext:zip_code"; // ZIPコード
    /**
     * The zip code above and these six names form row 0 of EX_POSTAL_CHILD_TAGS, in the order zip,
     * prefecture, city, other, building, PO box, country. Unlike the sync family, this row has no
     * town field.
     */
    public static final String T_EX_ADDR_PREF = "syncaddrext:addr_pref"; //指定された住所の都道府県。
    public static final String T_EX_ADDR_CITY = "syncaddrext:addr_city"; //指定された住所の市区郡等。
    public static final String T_EX_ADDR_OTHER = "syncaddrext:addr_other"; //指定された住所の丁目・番地等。
    public static final String T_EX_ADDR_APART = "syncaddrext:addr_apart"; //指定された住所の建物名・ 部屋番号等。
    public static final String T_EX_ADDR_POBOX = "syncaddrext:addr_pobox"; //指定された住所のP.O. Box。
    public static final String T_EX_ADDR_COUNTRY = "syncaddrext:addr_country"; //指定された住所の国名または地域。
    // ContactsContract.CommonDataKinds.StructuredPostal用(職場)
    public static final String T_EX_COMPANY_ZIP_CODE = "syncaddrext:company_zip_code"; // 郵便番号
    /**
     * Row 1 of EX_POSTAL_CHILD_TAGS has the same seven-slot shape as the home row, so the same
     * index picks the same field in either row.
     */
    public static final String T_EX_COMPANY_ADDR_PREF = "syncaddrext:company_addr_pref"; //指定された住所の都道府県。
    public static final String T_EX_COMPANY_ADDR_CITY = "syncaddrext:company_addr_city"; //指定された住所の市区郡等。
    public static final String T_EX_COMPANY_ADDR_OTHER = "syncaddrext:company_addr_other"; //指定された住所の丁目・番地等。
    public static final String T_EX_COMPANY_ADDR_APART = "syncaddrext:company_addr_apart"; //指定された住所の建物名・ 部屋番号等。
    public static final String T_EX_COMPANY_ADDR_POBOX = "syncaddrext:company_addr_pobox"; //指定された住所のP.O. Box。
    public static final String T_EX_COMPANY_ADDR_COUNTRY = "syncaddrext:company_addr_country"; //指定された住所の国名または地域
    // ContactsContract.CommonDataKinds.StructuredPostal用（その他）
    public static final String T_EX_POSTAL_OTHER_POSTCODE = "syncaddrext:postal_other_postcode"; //その他のPostCode
    /**
     * Row 2 uses postcode, region, city, street, neighborhood, PO box and country. It is still
     * seven entries, so indices line up with rows 0 and 1 even though the field names differ.
     */
    public static final String T_EX_POSTAL_OTHER_REGION = "syncaddrext:postal_other_region"; //その他のRegion
    public static final String T_EX_POSTAL_OTHER_CITY = "syncaddrext:postal_other_city"; //その他のCity
    public static final String T_EX_POSTAL_OTHER_STREET = "syncaddrext:postal_other_street"; //その他のStreet
    public static final String T_EX_POSTAL_OTHER_NEIGHBORHOD = "syncaddrext:postal_other_neighborhod"; //その他のNeighborhood
    public static final String T_EX_POSTAL_OTHER_POBOX = "syncaddrext:postal_other_pobox"; //その他のPO Box
    public static final String T_EX_POSTAL_OTHER_COUNTRY = "syncaddrext:postal_other_country"; //その他のCountry
    // ContactsContract.CommonDataKinds.StructuredPostal用（カスタム）
    public static final String T_EX_POSTAL_CUSTOM_LABEL = "syncaddrext:postal_custom_label"; //ラベル
    /**
     * Row 3 starts with the custom label, so it has eight entries and each field sits one index
     * later than the matching field in row 2.
     */
    public static final String T_EX_POSTAL_CUSTOM_POSTCODE = "syncaddrext:postal_custom_postcode";
    public static final String T_EX_POSTAL_CUSTOM_REGION = "syncaddrext:postal_custom_region"; //カスタムRegion
    public static final String T_EX_POSTAL_CUSTOM_CITY = "syncaddrext:postal_custom_city"; //カスタムCity
    public static final String T_EX_POSTAL_CUSTOM_STREET = "syncaddrext:postal_custom_street"; //カスタムStreet
    public static final String T_EX_POSTAL_CUSTOM_NEIGHBORHOD = "syncaddrext:postal_custom_neighborhod"; //カスタムNeighborhood
    public static final String T_EX_POSTAL_CUSTOM_POBOX = "syncaddrext:postal_custom_pobox"; //カスタムPO Box
    public static final String T_EX_POSTAL_CUSTOM_COUNTRY = "syncaddrext:postal_custom_country"; //カスタムCountry
    // ContactsContract.CommonDataKinds.Im
    public static final String T_EX_IM_HOME_AIM = "syncaddrext:im_home_aim"; // AIM（自宅）
    /**
     * The nine home protocols and the home custom entry are the first ten of the 31 entries in
     * EX_IM_TAGS, and all map to code 6. The custom entry's children, protocol and data, are in
     * EX_IM_HOME_CUSTOM_TAGS.
     */
    public static final String T_EX_IM_HOME_MSN = "syncaddrext:im_home_msn"; // MSN（自宅）
    public static final String T_EX_IM_HOME_YAHOO = "syncaddrext:im_home_yahoo"; // YAHOO（自宅）
    public static final String T_EX_IM_HOME_SKYPE = "syncaddrext:im_home_skype"; // SKYPE（自宅）
    public static final String T_EX_IM_HOME_QQ = "syncaddrext:im_home_qq"; // QQ（自宅）
    public static final String T_EX_IM_HOME_GOOGLE_TALK = "syncaddrext:im_home_google_talk"; // GOOGLE_TALK（自宅）
    public static final String T_EX_IM_HOME_ICQ = "syncaddrext:im_home_icq"; // ICQ（自宅）
    public static final String T_EX_IM_HOME_JABBER = "syncaddrext:im_home_jabber"; // JABBER（自宅）
    public static final String T_EX_IM_HOME_NETMEETING = "syncaddrext:im_home_netmeeting"; // NETMEETING（自宅）
    public static final String T_EX_IM_HOME_CUSTOM = "syncaddrext:im_home_custom"; // 任意（自宅）
    // ContactsContract.CommonDataKinds.Im用(自宅)
    public static final String T_EX_IM_HOME_CUSTOM_PROTOCOL = "syncaddrext:im_home_custom_protocol";
    public static final String T_EX_IM_HOME_CUSTOM_DATA = "syncaddrext:im_home_custom_data";
    // ContactsContract.CommonDataKinds.Im
    public static final String T_EX_IM_WORK_AIM = "syncaddrext:im_work_aim"; // AIM（職場）
    /**
     * Entries 10 through 19 of EX_IM_TAGS, in the same protocol order as the home block. The work
     * custom entry's children form EX_IM_WORK_CUSTOM_TAGS.
     */
    public static final String T_EX_IM_WORK_MSN = "syncaddrext:im_work_msn"; // MSN（職場）
    public static final String T_EX_IM_WORK_YAHOO = "syncaddrext:im_work_yahoo"; // YAHOO（職場）
    public static final String T_EX_IM_WORK_SKYPE = "syncaddrext:im_work_skype"; // SKYPE（職場）
    public static final String T_EX_IM_WORK_QQ = "syncaddrext:im_work_qq"; // QQ（職場）
    public static final String T_EX_IM_WORK_GOOGLE_TALK = "syncaddrext:im_work_google_talk"; // GOOGLE_TALK（職場）
    public static final String T_EX_IM_WORK_ICQ = "syncaddrext:im_work_icq"; // ICQ（職場）
    public static final String T_EX_IM_WORK_JABBER = "syncaddrext:im_work_jabber"; // JABBER（職場）
    public static final String T_EX_IM_WORK_NETMEETING = "syncaddrext:im_work_netmeeting"; // NETMEETING（職場）
    public static final String T_EX_IM_WORK_CUSTOM = "syncaddrext:im_work_custom"; // 任意（職場）
    // ContactsContract.CommonDataKinds.Im用(職場)
    public static final String T_EX_IM_WORK_CUSTOM_PROTOCOL = "syncaddrext:im_work_custom_protocol";
    public static final String T_EX_IM_WORK_CUSTOM_DATA = "syncaddrext:im_work_custom_data";
    // ContactsContract.CommonDataKinds.Im
    public static final String T_EX_IM_OTHER_AIM = "syncaddrext:im_other_aim"; // AIM（その他）
    /**
     * Entries 20 through 29 of EX_IM_TAGS, again in the same protocol order. The other custom
     * entry's children form EX_IM_OTHER_CUSTOM_TAGS.
     */
    public static final String T_EX_IM_OTHER_MSN = "syncaddrext:im_other_msn"; // MSN（その他）
    public static final String T_EX_IM_OTHER_YAHOO = "syncaddrext:im_other_yahoo"; // YAHOO（その他）
    public static final String T_EX_IM_OTHER_SKYPE = "syncaddrext:im_other_skype"; // SKYPE（その他）
    public static final String T_EX_IM_OTHER_QQ = "syncaddrext:im_other_qq"; // QQ（その他）
    public static final String T_EX_IM_OTHER_GOOGLE_TALK = "syncaddrext:im_other_google_talk"; // GOOGLE_TALK（その他）
    public static final String T_EX_IM_OTHER_ICQ = "syncaddrext:im_other_icq"; // ICQ（その他）
    public static final String T_EX_IM_OTHER_JABBER = "syncaddrext:im_other_jabber"; // JABBER（その他）
    public static final String T_EX_IM_OTHER_NETMEETING = "syncaddrext:im_other_netmeeting"; // NETMEETING（その他）
    public static final String T_EX_IM_OTHER_CUSTOM = "syncaddrext:im_other_custom"; // 任意（その他）
    // ContactsContract.CommonDataKinds.Im用(その他)
    public static final String T_EX_IM_OTHER_CUSTOM_PROTOCOL = "syncaddrext:im_other_custom_protocol";
    public static final String T_EX_IM_OTHER_CUSTOM_DATA = "syncaddrext:im_other_custom_data";
    // ContactsContract.CommonDataKinds.Im
    public static final String T_EX_IM_CUSTOM = "syncaddrext:im_custom"; // カスタム

    // ContactsContract.CommonDataKinds.Im用(カスタム)
    public static final String T_EX_IM_CUSTOM_LABEL = "syncaddrext:im_custom_label";
    /**
     * The label and these nine protocol names make up the ten entries of EX_IM_CUSTOM_TAGS.
     * T_EX_IM_CUSTOM_CUSTOM below is not in that array; its protocol and data form the separate
     * EX_IM_CUSTOM_CUSTOM_TAGS.
     */
    public static final String T_EX_IM_CUSTOM_AIM = "syncaddrext:im_custom_aim";
    public static final String T_EX_IM_CUSTOM_MSN = "syncaddrext:im_custom_msn";
    public static final String T_EX_IM_CUSTOM_YAHOO = "syncaddrext:im_custom_yahoo";
    public static final String T_EX_IM_CUSTOM_SKYPE = "syncaddrext:im_custom_skype";
    public static final String T_EX_IM_CUSTOM_QQ = "syncaddrext:im_custom_qq";
    public static final String T_EX_IM_CUSTOM_GOOGLE_TALK = "syncaddrext:im_custom_google_talk";
    public static final String T_EX_IM_CUSTOM_ICQ = "syncaddrext:im_custom_icq";
    public static final String T_EX_IM_CUSTOM_JABBER = "syncaddrext:im_custom_jabber";
    public static final String T_EX_IM_CUSTOM_NETMEETING = "syncaddrext:im_custom_netmeeting";
    public static final String T_EX_IM_CUSTOM_CUSTOM = "syncaddrext:im_custom_custom";
    // ContactsContract.CommonDataKinds.Im用(カスタムカスタム)
    public static final String T_EX_IM_CUSTOM_CUSTOM_PROTOCOL = "syncaddrext:im_custom_custom_protocol";
    /**
     * Second of the two entries in EX_IM_CUSTOM_CUSTOM_TAGS. Neither the im_custom_custom name nor
     * its children are keys of EXT_TAGMAP.
     */
    public static final String T_EX_IM_CUSTOM_CUSTOM_DATA = "syncaddrext:im_custom_custom_data";

    /**
     * EPP連絡帳 グループスキーマ ドキュメントネーム
     */
    public static final String[] EX_NAME_TAGS = { T_EX_LAST_NAME,
            T_EX_FIRST_NAME, T_EX_PREFIX, T_EX_MIDDLE_NAME, T_EX_SUFFIX,
            T_EX_LAST_NAME_KANA, T_EX_FIRST_NAME_KANA,
            T_EX_PHONETIC_MIDDLE_NAME, T_EX_DISPLAY_NAME

    };
    /**
     * Only the final entry, T_EX_PHONE_CUSTOM, has a child array, which follows right after. No
     * other phone name in this list carries structured children in this class.
     */
    public static final String[] EX_PHONE_TAGS = { T_EX_MOBILE_PHONE_NO,
            T_EX_TELE_PHONE_NO, T_EX_COMPANY_TELE_PHONE_NO,
            T_EX_PHONE_WORK_MOBILE, T_EX_PHONE_WORK_PAGER, T_EX_COMPANY_FAX_NO,
            T_EX_FAX_NO, T_EX_PHONE_FAX_OTHER, T_EX_PHONE_PAGER,
            T_EX_PHONE_IPHONE, T_EX_PHONE_MAIN, T_EX_PHONE_COMPANY_MAIN,
            T_EX_PHONE_CALLBACK, T_EX_PHONE_CAR, T_EX_PHONE_ISDN,
            T_EX_PHONE_TELEX, T_EX_PHONE_TTY_TDD, T_EX_PHONE_ASSISTANT,
            T_EX_PHONE_MMS, T_EX_PHONE_RADIO, T_EX_PHONE_OTHER,
            T_EX_PHONE_CUSTOM };
    // SyncAddr: phone_custom tag用
    public static final String[] EX_PHONE_CUSTOM_TAGS = {
            T_EX_PHONE_CUSTOM_LABEL, T_EX_PHONE_CUSTOM_NUMBER };

    /**
     * Has five entries; only the last, the custom kind, is paired with a child array.
     */
    public static final String[] EX_EMAIL_TAGS = { T_EX_MOBILE_MAIL_ADDR,
            T_EX_E_MAIL_ADDR, T_EX_EMAIL_WORK, T_EX_EMAIL_OTHER,
            T_EX_EMAIL_CUSTOM };
    // SyncAddr: email_custom tag用
    public static final String[] EX_EMAIL_CUSTOM_TAGS = {
            T_EX_EMAIL_CUSTOM_LABEL, T_EX_EMAIL_CUSTOM_ADDRESS };
    // SyncAddr: group tag用
    public static final String[] EX_GROUP_TAGS = {
            T_EX_GROUP_TITLE, T_EX_GROUP_ACCOUNT_TYPE,
            T_EX_GROUP_ACCOUNT_NAME };

    // SyncAddr: postal_list tag用
    public static final String[] EX_POSTAL_TAGS = { T_EX_POSTAL_HOME,
            T_EX_POSTAL_WORK, T_EX_POSTAL_OTHER, T_EX_POSTAL_CUSTOM };
    /**
     * Rows line up by position with EX_POSTAL_TAGS, so both arrays must be reordered together for
     * index pairing to hold. Row lengths are 7, 7, 7 and 8. For example, the home city is [0][2]
     * (zip 0, prefecture 1, city 2), while the custom city is [3][3] (label 0, postcode 1, region
     * 2, city 3).
     */
    public static final String[][] EX_POSTAL_CHILD_TAGS = {
            { T_EX_ZIP_CODE, T_EX_ADDR_PREF, T_EX_ADDR_CITY, T_EX_ADDR_OTHER,
                    T_EX_ADDR_APART, T_EX_ADDR_POBOX, T_EX_ADDR_COUNTRY },
            { T_EX_COMPANY_ZIP_CODE, T_EX_COMPANY_ADDR_PREF,
                    T_EX_COMPANY_ADDR_CITY, T_EX_COMPANY_ADDR_OTHER,
                    T_EX_COMPANY_ADDR_APART, T_EX_COMPANY_ADDR_POBOX,
                    T_EX_COMPANY_ADDR_COUNTRY },
            { T_EX_POSTAL_OTHER_POSTCODE, T_EX_POSTAL_OTHER_REGION,
                    T_EX_POSTAL_OTHER_CITY, T_EX_POSTAL_OTHER_STREET,
                    T_EX_POSTAL_OTHER_NEIGHBORHOD, T_EX_POSTAL_OTHER_POBOX,
                    T_EX_POSTAL_OTHER_COUNTRY },
            { T_EX_POSTAL_CUSTOM_LABEL, T_EX_POSTAL_CUSTOM_POSTCODE,
                    T_EX_POSTAL_CUSTOM_REGION, T_EX_POSTAL_CUSTOM_CITY,
                    T_EX_POSTAL_CUSTOM_STREET, T_EX_POSTAL_CUSTOM_NEIGHBORHOD,
                    T_EX_POSTAL_CUSTOM_POBOX, T_EX_POSTAL_CUSTOM_COUNTRY },
    };
    /**
     * The three kinds appear in the same order as the rows of EX_ORG_CHILD_TAGS: work, other,
     * custom.
     */
    public static final String[] EX_ORG_TAGS = { T_EX_ORG_WORK, T_EX_ORG_OTHER,
            T_EX_ORG_CUSTOM };

    /**
     * Row lengths are 7, 7 and 8. For example, the work position is [0][1], while the custom title
     * is [2][2] (label 0, company 1, title 2), because the extra label shifts every custom field
     * by one.
     */
    public static final String[][] EX_ORG_CHILD_TAGS = {
            { T_EX_COMPANY_NAME, T_EX_COMPANY_POSITION, T_EX_COMPANY_POST,
                    T_EX_COMPANY_NAME_KANA, T_EX_COMPANY_OFFICE_LOCATION,
                    T_EX_COMPANY_JOB_DESCRIPTION, T_EX_COMPANY_SYMBOL },
            { T_EX_ORG_OTHER_COMPANY, T_EX_ORG_OTHER_TITLE,
                    T_EX_ORG_OTHER_DEPARTMENT, T_EX_ORG_OTHER_PHONETIC_NAME,
                    T_EX_ORG_OTHER_OFFICE_LOCATION,
                    T_EX_ORG_OTHER_JOB_DESCRIPTION, T_EX_ORG_OTHER_SYMBOL },
            { T_EX_ORG_CUSTOM_LABEL, T_EX_ORG_CUSTOM_COMPANY,
                    T_EX_ORG_CUSTOM_TITLE, T_EX_ORG_CUSTOM_DEPARTMENT,
                    T_EX_ORG_CUSTOM_PHONETIC_NAME,
                    T_EX_ORG_CUSTOM_OFFICE_LOCATION,
                    T_EX_ORG_CUSTOM_JOB_DESCRIPTION,
                    T_EX_ORG_CUSTOM_SYMBOL } };

    // SyncAddr: im_list tag用
    public static final String[] EX_IM_TAGS = {
            T_EX_IM_HOME_AIM,
            T_EX_IM_HOME_MSN,
            T_EX_IM_HOME_YAHOO,
            T_EX_IM_HOME_SKYPE,
            T_EX_IM_HOME_QQ,
            T_EX_IM_HOME_GOOGLE_TALK,
            T_EX_IM_HOME_ICQ,
            T_EX_IM_HOME_JABBER,
            T_EX_IM_HOME_NETMEETING,
            T_EX_IM_HOME_CUSTOM,
            T_EX_IM_WORK_AIM,
            T_EX_IM_WORK_MSN,
            T_EX_IM_WORK_YAHOO,
            T_EX_IM_WORK_SKYPE,
            T_EX_IM_WORK_QQ,
            T_EX_IM_WORK_GOOGLE_TALK,
            T_EX_IM_WORK_ICQ,
            T_EX_IM_WORK_JABBER,
            T_EX_IM_WORK_NETMEETING,
            T_EX_IM_WORK_CUSTOM,
            T_EX_IM_OTHER_AIM,
            T_EX_IM_OTHER_MSN,
            T_EX_IM_OTHER_YAHOO,
            T_EX_IM_OTHER_SKYPE,
            T_EX_IM_OTHER_QQ,
            T_EX_IM_OTHER_GOOGLE_TALK,
            T_EX_IM_OTHER_ICQ,
            T_EX_IM_OTHER_JABBER,
            T_EX_IM_OTHER_NETMEETING,
            T_EX_IM_OTHER_CUSTOM,
            T_EX_IM_CUSTOM };

    // SyncAddr: im_home_custom tag用
    public static final String[] EX_IM_HOME_CUSTOM_TAGS = {
            T_EX_IM_HOME_CUSTOM_PROTOCOL, T_EX_IM_HOME_CUSTOM_DATA };
    // SyncAddr: im_work_custom tag用
    public static final String[] EX_IM_WORK_CUSTOM_TAGS = {
            T_EX_IM_WORK_CUSTOM_PROTOCOL, T_EX_IM_WORK_CUSTOM_DATA };
    // SyncAddr: im_other_custom tag用
    public static final String[] EX_IM_OTHER_CUSTOM_TAGS = {
            T_EX_IM_OTHER_CUSTOM_PROTOCOL, T_EX_IM_OTHER_CUSTOM_DATA };
    // SyncAddr: im_custom tag用
    public static final String[] EX_IM_CUSTOM_TAGS = { T_EX_IM_CUSTOM_LABEL,
            T_EX_IM_CUSTOM_AIM, T_EX_IM_CUSTOM_MSN, T_EX_IM_CUSTOM_YAHOO,
            T_EX_IM_CUSTOM_SKYPE, T_EX_IM_CUSTOM_QQ, T_EX_IM_CUSTOM_GOOGLE_TALK,
            T_EX_IM_CUSTOM_ICQ, T_EX_IM_CUSTOM_JABBER,
            T_EX_IM_CUSTOM_NETMEETING };
    // SyncAddr: im_custom_custom tag用
    public static final String[] EX_IM_CUSTOM_CUSTOM_TAGS = {
            T_EX_IM_CUSTOM_CUSTOM_PROTOCOL, T_EX_IM_CUSTOM_CUSTOM_DATA };

    // SyncAddr: nick_name_list tag用
    public static final String[] EX_NICK_NAME_TAGS = {
            T_EX_NICK_NAME, T_EX_NICK_NAME_OTHER_NAME,
            T_EX_NICK_NAME_MAIDEN_NAME, T_EX_NICK_NAME_SHORT_NAME,
            T_EX_NICK_NAME_INITIALS, T_EX_NICK_NAME_CUSTOM };
    // SyncAddr: nick_name_custom tag用
    public static final String[] EX_NICK_NAME_CUSTOM_TAGS = {
            T_EX_NICK_NAME_CUSTOM_LABEL, T_EX_NICK_NAME_CUSTOM_NAME };
    // SyncAddr: website_list tag用
    public static final String[] EX_WEBSITE_TAGS = { T_EX_WEB_ADDR,
            T_EX_WEBSITE_BLOG, T_EX_WEBSITE_PROFILE, T_EX_WEBSITE_HOME,
            T_EX_COMPANY_WEB_ADDR, T_EX_WEBSITE_FTP, T_EX_WEBSITE_OTHER,
            T_EX_WEBSITE_CUSTOM };
    // SyncAddr: website_custom tag用
    public static final String[] EX_WEBSITE_CUSTOM_TAGS = {
            T_EX_WEBSITE_CUSTOM_LABEL, T_EX_WEBSITE_CUSTOM_URL };
    // SyncAddr: event_list tag用
    public static final String[] EX_EVENT_TAGS = { T_EX_EVENT_ANNIVERSARY,
            T_EX_EVENT_BIRTHDAY, T_EX_EVENT_OTHER, T_EX_EVENT_CUSTOM };
    // SyncAddr: event_custom tag用
    public static final String[] EX_EVENT_CUSTOM_TAGS = {
            T_EX_EVENT_CUSTOM_LABEL, T_EX_EVENT_CUSTOM_DATE };

    // SyncAddr: sipaddress_list tag用
    public static final String[] EX_SIPADDRESS_TAGS = {
            T_EX_SIPADDRESS_HOME, T_EX_SIPADDRESS_WORK,
            T_EX_SIPADDRESS_OTHER, T_EX_SIPADDRESS_CUSTOM };
    // SyncAddr: sipaddress_custom tag用
    public static final String[] EX_SIPADDRESS_CUSTOM_TAGS = {
            T_EX_SIPADDRESS_CUSTOM_LABEL, T_EX_SIPADDRESS_CUSTOM_SIP_ADDRESS };
    // SyncAddr: relation_list tag用
    public static final String[] EX_RELATION_TAGS = { T_EX_RELATION_ASSISTANT,
            T_EX_RELATION_BROTHER, T_EX_RELATION_CHILD,
            T_EX_RELATION_DOMESTIC_PARTNER, T_EX_RELATION_FATHER,
            T_EX_RELATION_FRIEND, T_EX_RELATION_MANAGER, T_EX_RELATION_MOTHER,
            T_EX_RELATION_PARENT, T_EX_RELATION_PARTNER,
            T_EX_RELATION_REFERRED_BY, T_EX_RELATION_RELATIVE,
            T_EX_RELATION_SISTER, T_EX_RELATION_SPOUSE, T_EX_RELATION_CUSTOM };
    // SyncAddr: relation_custom tag用
    public static final String[] EX_RELATION_CUSTOM_TAGS = {
            T_EX_RELATION_CUSTOM_LABEL, T_EX_RELATION_CUSTOM_NAME };

    // Sync連絡帳 スキーマのドキュメントネームとタイプの対比マップ
    public static final HashMap<String, Integer> EXT_TAGMAP = new HashMap<String, Integer>() {
        // HashMap is Serializable, so the anonymous subclass created by the double-brace form
        // declares its own serial id. The instance block below runs once, when the static field is
        // initialized during class initialization.
        private static final long serialVersionUID = 2;
        {
            // The map ends up with 105 distinct keys, so no put overwrites another: 1 name, 22
            // phones, 5 emails, 1 group, 4 postals, 3 organizations, 31 IMs, 1 comment, 6
            // nicknames, 8 websites, 4 events, 4 SIP addresses and 15 relations. For example, get
            // on the other-fax name yields 2, but get on the first name yields null. Unboxing that
            // null into an int throws NullPointerException.
            put(T_EX_NAME, TYPE_NAME_TAGS);
            put(T_EX_MOBILE_PHONE_NO, TYPE_PHONE_TAGS);
            put(T_EX_TELE_PHONE_NO, TYPE_PHONE_TAGS);
            put(T_EX_COMPANY_TELE_PHONE_NO, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_WORK_MOBILE, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_WORK_PAGER, TYPE_PHONE_TAGS);
            put(T_EX_COMPANY_FAX_NO, TYPE_PHONE_TAGS);
            put(T_EX_FAX_NO, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_FAX_OTHER, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_PAGER, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_IPHONE, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_MAIN, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_COMPANY_MAIN, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_CALLBACK, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_CAR, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_ISDN, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_TELEX, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_TTY_TDD, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_ASSISTANT, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_MMS, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_RADIO, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_OTHER, TYPE_PHONE_TAGS);
            put(T_EX_PHONE_CUSTOM, TYPE_PHONE_TAGS);
            put(T_EX_MOBILE_MAIL_ADDR, TYPE_EMAIL_TAGS);
            put(T_EX_E_MAIL_ADDR, TYPE_EMAIL_TAGS);
            put(T_EX_EMAIL_WORK, TYPE_EMAIL_TAGS);
            put(T_EX_EMAIL_OTHER, TYPE_EMAIL_TAGS);
            put(T_EX_EMAIL_CUSTOM, TYPE_EMAIL_TAGS);
            // The group key is a parent whose children sit in EX_GROUP_TAGS. Its code, 12, is
            // declared after the relation code 11 even though this put comes earlier.
            put(T_EX_GROUP, TYPE_GROUP_TAGS);
            put(T_EX_POSTAL_HOME, TYPE_POSTAL_TAGS);
            put(T_EX_POSTAL_WORK, TYPE_POSTAL_TAGS);
            put(T_EX_POSTAL_OTHER, TYPE_POSTAL_TAGS);
            put(T_EX_POSTAL_CUSTOM, TYPE_POSTAL_TAGS);
            put(T_EX_ORG_WORK, TYPE_ORG_TAGS);
            put(T_EX_ORG_OTHER, TYPE_ORG_TAGS);
            put(T_EX_ORG_CUSTOM, TYPE_ORG_TAGS);
            // Every one of the 31 entries of EX_IM_TAGS maps to 6, including the four custom
            // kinds. Their protocol, data and label children are not keys.
            put(T_EX_IM_HOME_AIM, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_MSN, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_YAHOO, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_SKYPE, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_QQ, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_GOOGLE_TALK, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_ICQ, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_JABBER, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_NETMEETING, TYPE_IM_TAGS);
            put(T_EX_IM_HOME_CUSTOM, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_AIM, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_MSN, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_YAHOO, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_SKYPE, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_QQ, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_GOOGLE_TALK, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_ICQ, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_JABBER, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_NETMEETING, TYPE_IM_TAGS);
            put(T_EX_IM_WORK_CUSTOM, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_AIM, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_MSN, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_YAHOO, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_SKYPE, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_QQ, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_GOOGLE_TALK, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_ICQ, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_JABBER, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_NETMEETING, TYPE_IM_TAGS);
            put(T_EX_IM_OTHER_CUSTOM, TYPE_IM_TAGS);
            put(T_EX_IM_CUSTOM, TYPE_IM_TAGS);
            // The comment name is a key on its own with no child array; it maps to 13.
            put(T_EX_COMMENT, TYPE_COMMENT_TAGS);
            // T_EX_NICK_NAME is entered first here, as it is in EX_NICK_NAME_TAGS, though the
            // declarations list it last.
            put(T_EX_NICK_NAME, TYPE_NICK_NAME_TAGS);
            put(T_EX_NICK_NAME_OTHER_NAME, TYPE_NICK_NAME_TAGS);
            put(T_EX_NICK_NAME_MAIDEN_NAME, TYPE_NICK_NAME_TAGS);
            put(T_EX_NICK_NAME_SHORT_NAME, TYPE_NICK_NAME_TAGS);
            put(T_EX_NICK_NAME_INITIALS, TYPE_NICK_NAME_TAGS);
            put(T_EX_NICK_NAME_CUSTOM, TYPE_NICK_NAME_TAGS);
            // The eight website kinds follow the same order as EX_WEBSITE_TAGS, including the
            // company web address in fifth place.
            put(T_EX_WEB_ADDR, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_BLOG, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_PROFILE, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_HOME, TYPE_WEBSITE_TAGS);
            put(T_EX_COMPANY_WEB_ADDR, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_FTP, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_OTHER, TYPE_WEBSITE_TAGS);
            put(T_EX_WEBSITE_CUSTOM, TYPE_WEBSITE_TAGS);
            put(T_EX_EVENT_ANNIVERSARY, TYPE_EVENT_TAGS);
            put(T_EX_EVENT_BIRTHDAY, TYPE_EVENT_TAGS);
            put(T_EX_EVENT_OTHER, TYPE_EVENT_TAGS);
            put(T_EX_EVENT_CUSTOM, TYPE_EVENT_TAGS);
            // The four SIP address kinds share code 10. The custom kind's label and address
            // children are left out of the map.
            put(T_EX_SIPADDRESS_HOME, TYPE_SIPADDRESS_TAGS);
            put(T_EX_SIPADDRESS_WORK, TYPE_SIPADDRESS_TAGS);
            put(T_EX_SIPADDRESS_OTHER, TYPE_SIPADDRESS_TAGS);
            put(T_EX_SIPADDRESS_CUSTOM, TYPE_SIPADDRESS_TAGS);
            put(T_EX_RELATION_ASSISTANT, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_BROTHER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_CHILD, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_DOMESTIC_PARTNER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_FATHER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_FRIEND, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_MANAGER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_MOTHER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_PARENT, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_PARTNER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_REFERRED_BY, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_RELATIVE, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_SISTER, TYPE_RELATION_TAGS);
            put(T_EX_RELATION_SPOUSE, TYPE_RELATION_TAGS);
            // Last key. No child name from any custom or structured array, and no sync name, is
            // present, so looking up any of those returns null.
            put(T_EX_RELATION_CUSTOM, TYPE_RELATION_TAGS);
        }
    };
}
