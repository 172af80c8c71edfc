/*
 * Reads one address-book entry in the syncaddrext format from SAX events and fills an
 * AddressDetail with extension parameters, each stored as a small map keyed by element name.
 * startElement opens a group when the element path matches one of the grouping sequences, such as
 * syncaddrext:name under entry, by creating a fresh map in mMap and recording the group's name in
 * mParent. characters collects element text into the base handler's buffer. endElement then does
 * one of three things: it stores a child's text in the open group map, adds the finished map to
 * the detail when the group element itself closes, or, with no group open, adds a one-key map for
 * a recognised standalone element. Any exception raised while handling an element sets parseError,
 * which endDocument turns into a status on the detail, and getResult returns the filled
 * AddressDetail.
 */
package jp.co.ralsanor.mypocket.backup.service.address;

import java.util.HashMap;
import java.util.Map;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.AtomHandler;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;

/**
 * アドレス帳の個別情報ハンドラ（3410形式）.
 */
public class AtomAddressDetailExtBuilder extends AtomHandler {
	
	/** Debug tag. */
    private static final String TAG = AtomAddressDetailExtBuilder.class.getSimpleName();
    
    /** タイプ：Atom（3410形式）. */
    public static final int TYPE_ATOM3410_EXT = 996368;
    
    /** タグ：entry. **/
    private static final String T_ENTRY = "entry";
    
    /** タグ：入れ子の要素： syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_NAME = new String[]{
    		"syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:last_name -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_LAST_NAME = new String[]{
    		"syncaddrext:last_name", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:first_name -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_FIRST_NAME = new String[]{
    		"syncaddrext:first_name", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:prefix -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_PREFIX = new String[]{
    		"syncaddrext:prefix", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:middle_name -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_MIDDLE_NAME = new String[]{
    		"syncaddrext:middle_name", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:suffix -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_SUFFIX = new String[]{
    		"syncaddrext:suffix", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:last_name_kana -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_LAST_NAME_KANA = new String[]{
    		"syncaddrext:last_name_kana", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:first_name_kana -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_FIRST_NAME_KANA = new String[]{
    		"syncaddrext:first_name_kana", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phonetic_middle_name -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_PHONETIC_MIDDLE_NAME = new String[]{
    		"syncaddrext:phonetic_middle_name", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:display_name -> syncaddrext:name -> entry. **/
    private static final String[] SEQ_ENT_DISPLAY_NAME = new String[]{
    		"syncaddrext:display_name", "syncaddrext:name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_custom -> entry. **/
    private static final String[] SEQ_ENT_PHONE_CUSTOM = new String[]{
    		"syncaddrext:phone_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_custom_label -> syncaddrext:phone_custom -> entry. **/
    private static final String[] SEQ_ENT_PHONE_CUSTOM_LABEL = new String[]{
    		"syncaddrext:phone_custom_label", "syncaddrext:phone_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_custom_number -> syncaddrext:phone_custom -> entry. **/
    private static final String[] SEQ_ENT_PHONE_CUSTOM_NUMBER = new String[]{
    		"syncaddrext:phone_custom_number", "syncaddrext:phone_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:email_custom -> entry. **/
    private static final String[] SEQ_ENT_EMAIL_CUSTOM = new String[]{
    		"syncaddrext:email_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:email_custom_label -> syncaddrext:email_custom -> entry. **/
    private static final String[] SEQ_ENT_EMAIL_CUSTOM_LABEL = new String[]{
    		"syncaddrext:email_custom_label", "syncaddrext:email_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:email_custom_address -> syncaddrext:email_custom -> entry. **/
    private static final String[] SEQ_ENT_EMAIL_CUSTOM_ADDRESS = new String[]{
    		"syncaddrext:email_custom_address", "syncaddrext:email_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:group -> entry. **/
    private static final String[] SEQ_ENT_GROUP = new String[]{
    		"syncaddrext:group", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:group_title -> syncaddrext:group -> entry. **/
    private static final String[] SEQ_ENT_GROUP_TITLE = new String[]{
    		"syncaddrext:group_title", "syncaddrext:group", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:group_account_type -> syncaddrext:group -> entry. **/
    private static final String[] SEQ_ENT_GROUP_ACCOUNT_TYPE = new String[]{
    		"syncaddrext:group_account_type", "syncaddrext:group", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:group_account_name -> syncaddrext:group -> entry. **/
    private static final String[] SEQ_ENT_GROUP_ACCOUNT_NAME = new String[]{
    		"syncaddrext:group_account_name", "syncaddrext:group", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_HOME = new String[]{
    		"syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:zip_code -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ZIP_CODE = new String[]{
    		"syncaddrext:zip_code", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_pref -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_PREF = new String[]{
    		"syncaddrext:addr_pref", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_city -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_CITY = new String[]{
    		"syncaddrext:addr_city", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_other -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_OTHER = new String[]{
    		"syncaddrext:addr_other", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_apart -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_APART = new String[]{
    		"syncaddrext:addr_apart", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_pobox -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_POBOX = new String[]{
    		"syncaddrext:addr_pobox", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:addr_country -> syncaddrext:postal_home -> entry. **/
    private static final String[] SEQ_ENT_ADDR_COUNTRY = new String[]{
    		"syncaddrext:addr_country", "syncaddrext:postal_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_WORK = new String[]{
    		"syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_zip_code -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ZIP_CODE = new String[]{
    		"syncaddrext:company_zip_code", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_pref -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_PREF = new String[]{
    		"syncaddrext:company_addr_pref", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_city -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_CITY = new String[]{
    		"syncaddrext:company_addr_city", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_other -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_OTHER = new String[]{
    		"syncaddrext:company_addr_other", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_apart -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_APART = new String[]{
    		"syncaddrext:company_addr_apart", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_pobox -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_POBOX = new String[]{
    		"syncaddrext:company_addr_pobox", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_addr_country -> syncaddrext:postal_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_ADDR_COUNTRY = new String[]{
    		"syncaddrext:company_addr_country", "syncaddrext:postal_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER = new String[]{
    		"syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_postcode -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_POSTCODE = new String[]{
    		"syncaddrext:postal_other_postcode", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_region -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_REGION = new String[]{
    		"syncaddrext:postal_other_region", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_city -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_CITY = new String[]{
    		"syncaddrext:postal_other_city", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_street -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_STREET = new String[]{
    		"syncaddrext:postal_other_street", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_neighborhod -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_NEIGHBORHOD = new String[]{
    		"syncaddrext:postal_other_neighborhod", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_pobox -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_POBOX = new String[]{
    		"syncaddrext:postal_other_pobox", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_other_country -> syncaddrext:postal_other -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_OTHER_COUNTRY = new String[]{
    		"syncaddrext:postal_other_country", "syncaddrext:postal_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM = new String[]{
    		"syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_label -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_LABEL = new String[]{
    		"syncaddrext:postal_custom_label", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_postcode -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_POSTCODE = new String[]{
    		"syncaddrext:postal_custom_postcode", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_region -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_REGION = new String[]{
    		"syncaddrext:postal_custom_region", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_city -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_CITY = new String[]{
    		"syncaddrext:postal_custom_city", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_street -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_STREET = new String[]{
    		"syncaddrext:postal_custom_street", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_neighborhod -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_NEIGHBORHOD = new String[]{
    		"syncaddrext:postal_custom_neighborhod", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_pobox -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_POBOX = new String[]{
    		"syncaddrext:postal_custom_pobox", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:postal_custom_country -> syncaddrext:postal_custom -> entry. **/
    private static final String[] SEQ_ENT_POSTAL_CUSTOM_COUNTRY = new String[]{
    		"syncaddrext:postal_custom_country", "syncaddrext:postal_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_ORG_WORK = new String[]{
    		"syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_name -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_NAME = new String[]{
    		"syncaddrext:company_name", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_position -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_POSITION = new String[]{
    		"syncaddrext:company_position", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_post -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_POST = new String[]{
    		"syncaddrext:company_post", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_name_kana -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_NAME_KANA = new String[]{
    		"syncaddrext:company_name_kana", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_office_location -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_OFFICE_LOCATION = new String[]{
    		"syncaddrext:company_office_location", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_job_description -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_JOB_DESCRIPTION = new String[]{
    		"syncaddrext:company_job_description", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_symbol -> syncaddrext:org_work -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_SYMBOL = new String[]{
    		"syncaddrext:company_symbol", "syncaddrext:org_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER = new String[]{
    		"syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_company -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_COMPANY = new String[]{
    		"syncaddrext:org_other_company", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_title -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_TITLE = new String[]{
    		"syncaddrext:org_other_title", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_department -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_DEPARTMENT = new String[]{
    		"syncaddrext:org_other_department", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_phonetic_name -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_PHONETIC_NAME = new String[]{
    		"syncaddrext:org_other_phonetic_name", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_office_location -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_OFFICE_LOCATION = new String[]{
    		"syncaddrext:org_other_office_location", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_job_description -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_JOB_DESCRIPTION = new String[]{
    		"syncaddrext:org_other_job_description", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_other_symbol -> syncaddrext:org_other -> entry. **/
    private static final String[] SEQ_ENT_ORG_OTHER_SYMBOL = new String[]{
    		"syncaddrext:org_other_symbol", "syncaddrext:org_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM = new String[]{
    		"syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_label -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_LABEL = new String[]{
    		"syncaddrext:org_custom_label", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_company -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_COMPANY = new String[]{
    		"syncaddrext:org_custom_company", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_title -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_TITLE = new String[]{
    		"syncaddrext:org_custom_title", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_department -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_DEPARTMENT = new String[]{
    		"syncaddrext:org_custom_department", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_phonetic_name -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_PHONETIC_NAME = new String[]{
    		"syncaddrext:org_custom_phonetic_name", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_office_location -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_OFFICE_LOCATION = new String[]{
    		"syncaddrext:org_custom_office_location", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_job_description -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_JOB_DESCRIPTION = new String[]{
    		"syncaddrext:org_custom_job_description", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:org_custom_symbol -> syncaddrext:org_custom -> entry. **/
    private static final String[] SEQ_ENT_ORG_CUSTOM_SYMBOL = new String[]{
    		"syncaddrext:org_custom_symbol", "syncaddrext:org_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_CUSTOM = new String[]{
    		"syncaddrext:im_home_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_custom_protocol -> syncaddrext:im_home_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_CUSTOM_PROTOCOL = new String[]{
    		"syncaddrext:im_home_custom_protocol", "syncaddrext:im_home_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_custom_data -> syncaddrext:im_home_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_CUSTOM_DATA = new String[]{
    		"syncaddrext:im_home_custom_data", "syncaddrext:im_home_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_CUSTOM = new String[]{
    		"syncaddrext:im_work_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_custom_protocol -> syncaddrext:im_work_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_CUSTOM_PROTOCOL = new String[]{
    		"syncaddrext:im_work_custom_protocol", "syncaddrext:im_work_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_custom_data -> syncaddrext:im_work_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_CUSTOM_DATA = new String[]{
    		"syncaddrext:im_work_custom_data", "syncaddrext:im_work_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_CUSTOM = new String[]{
    		"syncaddrext:im_other_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_custom_protocol -> syncaddrext:im_other_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_CUSTOM_PROTOCOL = new String[]{
    		"syncaddrext:im_other_custom_protocol", "syncaddrext:im_other_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_custom_data -> syncaddrext:im_other_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_CUSTOM_DATA = new String[]{
    		"syncaddrext:im_other_custom_data", "syncaddrext:im_other_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM = new String[]{
    		"syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_label -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_LABEL = new String[]{
    		"syncaddrext:im_custom_label", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_aim -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_AIM = new String[]{
    		"syncaddrext:im_custom_aim", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_msn -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_MSN = new String[]{
    		"syncaddrext:im_custom_msn", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_yahoo -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_YAHOO = new String[]{
    		"syncaddrext:im_custom_yahoo", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_skype -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_SKYPE = new String[]{
    		"syncaddrext:im_custom_skype", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_qq -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_QQ = new String[]{
    		"syncaddrext:im_custom_qq", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_google_talk -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_GOOGLE_TALK = new String[]{
    		"syncaddrext:im_custom_google_talk", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_icq -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_ICQ = new String[]{
    		"syncaddrext:im_custom_icq", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_jabber -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_JABBER = new String[]{
    		"syncaddrext:im_custom_jabber", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_netmeeting -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_NETMEETING = new String[]{
    		"syncaddrext:im_custom_netmeeting", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_custom_protocol -> syncaddrext:im_custom_custom -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_CUSTOM_PROTOCOL = new String[]{
    		"syncaddrext:im_custom_custom_protocol", "syncaddrext:im_custom_custom", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_custom_custom_data -> syncaddrext:im_custom_custom -> syncaddrext:im_custom -> entry. **/
    private static final String[] SEQ_ENT_IM_CUSTOM_CUSTOM_DATA = new String[]{
    		"syncaddrext:im_custom_custom_data", "syncaddrext:im_custom_custom", "syncaddrext:im_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_custom -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_CUSTOM = new String[]{
    		"syncaddrext:website_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_custom_label -> syncaddrext:website_custom -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_CUSTOM_LABEL = new String[]{
    		"syncaddrext:website_custom_label", "syncaddrext:website_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_custom_url -> syncaddrext:website_custom -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_CUSTOM_URL = new String[]{
    		"syncaddrext:website_custom_url", "syncaddrext:website_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_custom -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_CUSTOM = new String[]{
    		"syncaddrext:nick_name_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_custom_label -> syncaddrext:nick_name_custom -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_CUSTOM_LABEL = new String[]{
    		"syncaddrext:nick_name_custom_label", "syncaddrext:nick_name_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_custom_name -> syncaddrext:nick_name_custom -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_CUSTOM_NAME = new String[]{
    		"syncaddrext:nick_name_custom_name", "syncaddrext:nick_name_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_custom -> entry. **/
    private static final String[] SEQ_ENT_EVENT_CUSTOM = new String[]{
    		"syncaddrext:event_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_custom_label -> syncaddrext:event_custom -> entry. **/
    private static final String[] SEQ_ENT_EVENT_CUSTOM_LABEL = new String[]{
    		"syncaddrext:event_custom_label", "syncaddrext:event_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_custom_date -> syncaddrext:event_custom -> entry. **/
    private static final String[] SEQ_ENT_EVENT_CUSTOM_DATE = new String[]{
    		"syncaddrext:event_custom_date", "syncaddrext:event_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_custom -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_CUSTOM = new String[]{
    		"syncaddrext:sipaddress_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_custom_label -> syncaddrext:sipaddress_custom -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_CUSTOM_LABEL = new String[]{
    		"syncaddrext:sipaddress_custom_label", "syncaddrext:sipaddress_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_custom_sip_address -> syncaddrext:sipaddress_custom -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_CUSTOM_SIP_ADDRESS = new String[]{
    		"syncaddrext:sipaddress_custom_sip_address", "syncaddrext:sipaddress_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:mobile_phone_no -> entry. **/
    private static final String[] SEQ_ENT_MOBILE_PHONE_NO = new String[]{
    		"syncaddrext:mobile_phone_no", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:tele_phone_no -> entry. **/
    private static final String[] SEQ_ENT_TELE_PHONE_NO = new String[]{
    		"syncaddrext:tele_phone_no", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_tele_phone_no -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_TELE_PHONE_NO = new String[]{
    		"syncaddrext:company_tele_phone_no", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_work_mobile -> entry. **/
    private static final String[] SEQ_ENT_PHONE_WORK_MOBILE = new String[]{
    		"syncaddrext:phone_work_mobile", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_work_pager -> entry. **/
    private static final String[] SEQ_ENT_PHONE_WORK_PAGER = new String[]{
    		"syncaddrext:phone_work_pager", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_fax_no -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_FAX_NO = new String[]{
    		"syncaddrext:company_fax_no", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:fax_no -> entry. **/
    private static final String[] SEQ_ENT_FAX_NO = new String[]{
    		"syncaddrext:fax_no", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_fax_other -> entry. **/
    private static final String[] SEQ_ENT_PHONE_FAX_OTHER = new String[]{
    		"syncaddrext:phone_fax_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_pager -> entry. **/
    private static final String[] SEQ_ENT_PHONE_PAGER = new String[]{
    		"syncaddrext:phone_pager", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_iphone -> entry. **/
    private static final String[] SEQ_ENT_PHONE_IPHONE = new String[]{
    		"syncaddrext:phone_iphone", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_main -> entry. **/
    private static final String[] SEQ_ENT_PHONE_MAIN = new String[]{
    		"syncaddrext:phone_main", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_company_main -> entry. **/
    private static final String[] SEQ_ENT_PHONE_COMPANY_MAIN = new String[]{
    		"syncaddrext:phone_company_main", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_callback -> entry. **/
    private static final String[] SEQ_ENT_PHONE_CALLBACK = new String[]{
    		"syncaddrext:phone_callback", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_car -> entry. **/
    private static final String[] SEQ_ENT_PHONE_CAR = new String[]{
    		"syncaddrext:phone_car", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_isdn -> entry. **/
    private static final String[] SEQ_ENT_PHONE_ISDN = new String[]{
    		"syncaddrext:phone_isdn", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_telex -> entry. **/
    private static final String[] SEQ_ENT_PHONE_TELEX = new String[]{
    		"syncaddrext:phone_telex", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_tty_tdd -> entry. **/
    private static final String[] SEQ_ENT_PHONE_TTY_TDD = new String[]{
    		"syncaddrext:phone_tty_tdd", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_assistant -> entry. **/
    private static final String[] SEQ_ENT_PHONE_ASSISTANT = new String[]{
    		"syncaddrext:phone_assistant", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_mms -> entry. **/
    private static final String[] SEQ_ENT_PHONE_MMS = new String[]{
    		"syncaddrext:phone_mms", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_radio -> entry. **/
    private static final String[] SEQ_ENT_PHONE_RADIO = new String[]{
    		"syncaddrext:phone_radio", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:phone_other -> entry. **/
    private static final String[] SEQ_ENT_PHONE_OTHER = new String[]{
    		"syncaddrext:phone_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:mobile_mail_addr -> entry. **/
    private static final String[] SEQ_ENT_MOBILE_MAIL_ADDR = new String[]{
    		"syncaddrext:mobile_mail_addr", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:e_mail_addr -> entry. **/
    private static final String[] SEQ_ENT_E_MAIL_ADDR = new String[]{
    		"syncaddrext:e_mail_addr", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:email_work -> entry. **/
    private static final String[] SEQ_ENT_EMAIL_WORK = new String[]{
    		"syncaddrext:email_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:email_other -> entry. **/
    private static final String[] SEQ_ENT_EMAIL_OTHER = new String[]{
    		"syncaddrext:email_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_aim -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_AIM = new String[]{
    		"syncaddrext:im_home_aim", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_msn -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_MSN = new String[]{
    		"syncaddrext:im_home_msn", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_yahoo -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_YAHOO = new String[]{
    		"syncaddrext:im_home_yahoo", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_skype -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_SKYPE = new String[]{
    		"syncaddrext:im_home_skype", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_qq -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_QQ = new String[]{
    		"syncaddrext:im_home_qq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_google_talk -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_GOOGLE_TALK = new String[]{
    		"syncaddrext:im_home_google_talk", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_icq -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_ICQ = new String[]{
    		"syncaddrext:im_home_icq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_jabber -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_JABBER = new String[]{
    		"syncaddrext:im_home_jabber", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_home_netmeeting -> entry. **/
    private static final String[] SEQ_ENT_IM_HOME_NETMEETING = new String[]{
    		"syncaddrext:im_home_netmeeting", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_aim -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_AIM = new String[]{
    		"syncaddrext:im_work_aim", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_msn -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_MSN = new String[]{
    		"syncaddrext:im_work_msn", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_yahoo -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_YAHOO = new String[]{
    		"syncaddrext:im_work_yahoo", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_skype -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_SKYPE = new String[]{
    		"syncaddrext:im_work_skype", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_qq -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_QQ = new String[]{
    		"syncaddrext:im_work_qq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_google_talk -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_GOOGLE_TALK = new String[]{
    		"syncaddrext:im_work_google_talk", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_icq -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_ICQ = new String[]{
    		"syncaddrext:im_work_icq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_jabber -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_JABBER = new String[]{
    		"syncaddrext:im_work_jabber", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_work_netmeeting -> entry. **/
    private static final String[] SEQ_ENT_IM_WORK_NETMEETING = new String[]{
    		"syncaddrext:im_work_netmeeting", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_aim -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_AIM = new String[]{
    		"syncaddrext:im_other_aim", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_msn -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_MSN = new String[]{
    		"syncaddrext:im_other_msn", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_yahoo -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_YAHOO = new String[]{
    		"syncaddrext:im_other_yahoo", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_skype -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_SKYPE = new String[]{
    		"syncaddrext:im_other_skype", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_qq -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_QQ = new String[]{
    		"syncaddrext:im_other_qq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_google_talk -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_GOOGLE_TALK = new String[]{
    		"syncaddrext:im_other_google_talk", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_icq -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_ICQ = new String[]{
    		"syncaddrext:im_other_icq", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_jabber -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_JABBER = new String[]{
    		"syncaddrext:im_other_jabber", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:im_other_netmeeting -> entry. **/
    private static final String[] SEQ_ENT_IM_OTHER_NETMEETING = new String[]{
    		"syncaddrext:im_other_netmeeting", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:comment -> entry. **/
    private static final String[] SEQ_ENT_COMMENT = new String[]{
    		"syncaddrext:comment", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME = new String[]{
    		"syncaddrext:nick_name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_other_name -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_OTHER_NAME = new String[]{
    		"syncaddrext:nick_name_other_name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_maiden_name -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_MAIDEN_NAME = new String[]{
    		"syncaddrext:nick_name_maiden_name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_short_name -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_SHORT_NAME = new String[]{
    		"syncaddrext:nick_name_short_name", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:nick_name_initials -> entry. **/
    private static final String[] SEQ_ENT_NICK_NAME_INITIALS = new String[]{
    		"syncaddrext:nick_name_initials", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:web_addr -> entry. **/
    private static final String[] SEQ_ENT_WEB_ADDR = new String[]{
    		"syncaddrext:web_addr", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_blog -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_BLOG = new String[]{
    		"syncaddrext:website_blog", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_profile -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_PROFILE = new String[]{
    		"syncaddrext:website_profile", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_home -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_HOME = new String[]{
    		"syncaddrext:website_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:company_web_addr -> entry. **/
    private static final String[] SEQ_ENT_COMPANY_WEB_ADDR = new String[]{
    		"syncaddrext:company_web_addr", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_ftp -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_FTP = new String[]{
    		"syncaddrext:website_ftp", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:website_other -> entry. **/
    private static final String[] SEQ_ENT_WEBSITE_OTHER = new String[]{
    		"syncaddrext:website_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_anniversary -> entry. **/
    private static final String[] SEQ_ENT_EVENT_ANNIVERSARY = new String[]{
    		"syncaddrext:event_anniversary", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_birthday -> entry. **/
    private static final String[] SEQ_ENT_EVENT_BIRTHDAY = new String[]{
    		"syncaddrext:event_birthday", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:event_other -> entry. **/
    private static final String[] SEQ_ENT_EX_EVENT_OTHER = new String[]{
    		"syncaddrext:event_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_home -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_HOME = new String[]{
    		"syncaddrext:sipaddress_home", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_work -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_WORK = new String[]{
    		"syncaddrext:sipaddress_work", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:sipaddress_other -> entry. **/
    private static final String[] SEQ_ENT_SIPADDRESS_OTHER = new String[]{
    		"syncaddrext:sipaddress_other", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_assistant -> entry. **/
    private static final String[] SEQ_ENT_RELATION_ASSISTANT = new String[]{
    		"syncaddrext:relation_assistant", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_brother -> entry. **/
    private static final String[] SEQ_ENT_RELATION_BROTHER = new String[]{
    		"syncaddrext:relation_brother", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_child -> entry. **/
    private static final String[] SEQ_ENT_RELATION_CHILD = new String[]{
    		"syncaddrext:relation_child", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_domestic_partner -> entry. **/
    private static final String[] SEQ_ENT_RELATION_DOMESTIC_PARTNER = new String[]{
    		"syncaddrext:relation_domestic_partner", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_father -> entry. **/
    private static final String[] SEQ_ENT_RELATION_FATHER = new String[]{
    		"syncaddrext:relation_father", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_friend -> entry. **/
    private static final String[] SEQ_ENT_RELATION_FRIEND = new String[]{
    		"syncaddrext:relation_friend", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_manager -> entry. **/
    private static final String[] SEQ_ENT_RELATION_MANAGER = new String[]{
    		"syncaddrext:relation_manager", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_mother -> entry. **/
    private static final String[] SEQ_ENT_RELATION_MOTHER = new String[]{
    		"syncaddrext:relation_mother", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_parent -> entry. **/
    private static final String[] SEQ_ENT_RELATION_PARENT = new String[]{
    		"syncaddrext:relation_parent", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_partner -> entry. **/
    private static final String[] SEQ_ENT_RELATION_PARTNER = new String[]{
    		"syncaddrext:relation_partner", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_referred_by -> entry. **/
    private static final String[] SEQ_ENT_RELATION_REFERRED_BY = new String[]{
    		"syncaddrext:relation_referred_by", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_relative -> entry. **/
    private static final String[] SEQ_ENT_RELATION_RELATIVE = new String[]{
    		"syncaddrext:relation_relative", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_sister -> entry. **/
    private static final String[] SEQ_ENT_RELATION_SISTER = new String[]{
    		"syncaddrext:relation_sister", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_spouse -> entry. **/
    private static final String[] SEQ_ENT_RELATION_SPOUSE = new String[]{
    		"syncaddrext:relation_spouse", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_custom -> entry. **/
    private static final String[] SEQ_ENT_RELATION_CUSTOM = new String[]{
    		"syncaddrext:relation_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_custom_label -> syncaddrext:relation_custom -> entry. **/
    private static final String[] SEQ_ENT_RELATION_CUSTOM_LABEL = new String[]{
    		"syncaddrext:relation_custom_label", "syncaddrext:relation_custom", T_ENTRY};
    
    /** タグ：入れ子の要素： syncaddrext:relation_custom_name -> syncaddrext:relation_custom -> entry. **/
    private static final String[] SEQ_ENT_RELATION_CUSTOM_NAME = new String[]{
    		"syncaddrext:relation_custom_name", "syncaddrext:relation_custom", T_ENTRY};
    
    /** 結果：詳細情報. **/
    private AddressDetail mDetail = null;
    
    /** Map：一時保存用. **/
    private Map<String, String> mMap = null;
    
    /** 解析中の親要素名. **/
    private String mParent = null;
    
    /** Flag：解析で問題があったかどうか. **/
    private boolean parseError = false;
    
    /**
     * Constructor.
     */
    public AtomAddressDetailExtBuilder(Result result) {
        // A Result that is an AddressDetail becomes the target, so the caller's own object is
        // filled in place and is the one getResult later returns. A null argument or any other
        // Result type leaves mDetail null at this point, and init supplies an object below.
        if (result != null && result instanceof AddressDetail) {
            mDetail = (AddressDetail) result;
        }
        // init runs after the type check so that it creates a new AddressDetail only when the
        // argument could not be used. Without this call a null mDetail would reach the
        // addAddressExtParamList calls in endElement and the setStatus call in endDocument.
        init();
    }
    
    /**
     * The text of one element can arrive split over several characters calls, so each chunk is
     * appended to the handler's buffer rather than replacing it, and endElement reads the joined
     * value. For example, the text abc delivered as a and then bc ends up in the buffer as abc.
     */
    @Override
    public void characters(char[] ch, int start,
            int length) {
        // Only the slice from start for length chars belongs to this event, and SAX parsers may
        // reuse the array afterwards, so the chars are copied into a new String before being
        // handed on.
        String tmp = new String(ch, start, length);
        appendBufString(tmp);
    }

    /**
     * Dispatches on the element that is closing. With no group open, a recognised standalone
     * element becomes a one-key map added to mDetail. Inside a group, the group element's own
     * close adds the collected map and resets the group state, while a recognised child stores its
     * text under its own name. Elements that match no branch are dropped without error. All
     * matching runs before super.endElement is called at the end.
     */
    @Override
    public void endElement(String uri, String localName, String qName) {
    	// Everything that touches parsed data sits inside one try block. A failure, including a
    	// runtime error thrown by a helper, therefore sets parseError instead of ending the parse,
    	// and the super.endElement call after the block still runs for this element.
    	try {
	    	// The buffered text is read for every closing element, including a group's own close,
	    	// where the value is not used.
	    	String val = getBufString();
	        
	    	// Unescaping happens once, here, so every value stored below is already unescaped,
	    	// whether it goes into a one-key map or into a group map. No later step in this class
	    	// unescapes a value again.
	    	val = CommonUtils.unescapeText(val);
	        
	        // This local holds the open group map, and null means no group element is open, which
	        // selects the standalone chain below. Inside a group it is the same object as mMap, so
	        // puts through the local fill the map that is added when the group closes.
	        Map<String, String> map = this.mMap;
	        
	        // The log line shows both element names, the unescaped value, and whether a group was
	        // open (true means none), which is enough to tell which branch below handled the
	        // element.
	        DebugUtil.LOG.d(TAG, "endElement: [%s][%s]-[%s][%s]",
	        		localName, qName, val, (map == null));
	        
	        // startElement sets mMap and mParent together and every group close clears them
	        // together, so a null map here also means mParent is null. The mParent.equals tests in
	        // the else branches are reached only while a group is open, so they do not meet a null
	        // mParent in that normal flow.
	        if (map == null) {
				// 親要素の中にない要素はそのまま追加する.
				if (expectElementSequence(SEQ_ENT_MOBILE_PHONE_NO)) {
					// Each standalone element gets its own new map, so two mobile_phone_no
					// elements in one entry produce two separate maps passed to mDetail, rather
					// than one value overwriting the other.
					Map<String, String> map2 = new HashMap<String, String>();
					// Index 0 of every sequence array is the element itself, followed by its
					// ancestors up to entry, so [0] gives the element's qualified name. That name
					// serves both as the key inside the map and as the key passed to mDetail.
					map2.put(SEQ_ENT_MOBILE_PHONE_NO[0], val);
					// For <syncaddrext:mobile_phone_no>123</syncaddrext:mobile_phone_no> under
					// entry, this call receives the key syncaddrext:mobile_phone_no and the map
					// {syncaddrext:mobile_phone_no=123}.
					mDetail.addAddressExtParamList(SEQ_ENT_MOBILE_PHONE_NO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_TELE_PHONE_NO)) {
					// Every standalone branch from here to the spouse branch repeats the three
					// steps shown for the mobile number, with a different sequence constant. A
					// closing element is tested against the branches in order and the first match
					// wins.
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_TELE_PHONE_NO[0], val);
					// syncaddrext:tele_phone_no is a separate key from
					// syncaddrext:mobile_phone_no, so a fixed line and a mobile line in the same
					// entry reach mDetail under different keys.
					mDetail.addAddressExtParamList(SEQ_ENT_TELE_PHONE_NO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_TELE_PHONE_NO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_COMPANY_TELE_PHONE_NO[0], val);
					// The company telephone is handled as a standalone element here, not as a
					// child of the org_work group, because this chain is reached only while no
					// group map is open.
					mDetail.addAddressExtParamList(SEQ_ENT_COMPANY_TELE_PHONE_NO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_WORK_MOBILE)) {
					// No branch in this chain checks whether val is empty, so an element with no
					// text still produces a one-key map instead of being skipped.
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_WORK_MOBILE[0], val);
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_WORK_MOBILE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_WORK_PAGER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_WORK_PAGER[0], val);
					// Values are kept exactly as unescaped text, with no check on digits or
					// format, so a value such as 123-456 is stored unchanged under
					// syncaddrext:phone_work_pager.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_WORK_PAGER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_FAX_NO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_COMPANY_FAX_NO[0], val);
					// syncaddrext:company_fax_no and syncaddrext:fax_no are matched by different
					// sequences and added under different keys, and nothing here merges them.
					mDetail.addAddressExtParamList(SEQ_ENT_COMPANY_FAX_NO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_FAX_NO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_FAX_NO[0], val);
					// Adds happen in document order, not in the order of this chain. A fax_no that
					// appears in the XML before a company_fax_no reaches mDetail first, even
					// though its branch is tested later.
					mDetail.addAddressExtParamList(SEQ_ENT_FAX_NO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_FAX_OTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_FAX_OTHER[0], val);
					// syncaddrext:phone_fax_other is a third fax key, alongside the company and
					// personal fax keys above.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_FAX_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_PAGER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_PAGER[0], val);
					// syncaddrext:phone_pager is distinct from syncaddrext:phone_work_pager, which
					// matched earlier in the chain, so the two pager values never share a key.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_PAGER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_IPHONE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_IPHONE[0], val);
					// Like the other standalone phones, this value is wrapped in its own
					// single-entry map whose only key equals the key passed to mDetail.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_IPHONE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_MAIN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_MAIN[0], val);
					// syncaddrext:phone_main and the company main number in the next branch are
					// kept apart by their element names alone.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_MAIN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_COMPANY_MAIN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_COMPANY_MAIN[0], val);
					// The company main number is stored under syncaddrext:phone_company_main,
					// separate from the company telephone key handled near the top of the chain.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_COMPANY_MAIN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_CALLBACK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_CALLBACK[0], val);
					// The callback number goes to mDetail as its own one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_CALLBACK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_CAR)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_CAR[0], val);
					// The car phone follows the same pattern, with key syncaddrext:phone_car.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_CAR[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_ISDN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_ISDN[0], val);
					// The ISDN number is added under syncaddrext:phone_isdn, and its text is not
					// validated.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_ISDN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_TELEX)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_TELEX[0], val);
					// The telex value is stored as plain text under syncaddrext:phone_telex.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_TELEX[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_TTY_TDD)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_TTY_TDD[0], val);
					// The tty/tdd value is added under syncaddrext:phone_tty_tdd, with the
					// underscore spelling taken directly from the element name.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_TTY_TDD[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_ASSISTANT)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_ASSISTANT[0], val);
					// The assistant's phone is stored as syncaddrext:phone_assistant. It is
					// unrelated to syncaddrext:relation_assistant further down, which is a
					// separate key.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_ASSISTANT[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_MMS)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_MMS[0], val);
					// The MMS number is added under syncaddrext:phone_mms.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_MMS[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_RADIO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_RADIO[0], val);
					// The radio phone is added under syncaddrext:phone_radio.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_RADIO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_OTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_PHONE_OTHER[0], val);
					// syncaddrext:phone_other ends the phone elements in the chain. Any further
					// phone-like element name not listed here falls through every branch and is
					// dropped.
					mDetail.addAddressExtParamList(SEQ_ENT_PHONE_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_MOBILE_MAIL_ADDR)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_MOBILE_MAIL_ADDR[0], val);
					// The mobile mail address is kept under its own key, separate from the general
					// e_mail_addr key in the next branch.
					mDetail.addAddressExtParamList(SEQ_ENT_MOBILE_MAIL_ADDR[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_E_MAIL_ADDR)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_E_MAIL_ADDR[0], val);
					// syncaddrext:e_mail_addr is stored as given, so an address containing an
					// escaped character is stored in its unescaped form because of the unescape
					// step above.
					mDetail.addAddressExtParamList(SEQ_ENT_E_MAIL_ADDR[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_EMAIL_WORK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_EMAIL_WORK[0], val);
					// The work email goes to mDetail under syncaddrext:email_work, independent of
					// any email_custom group map.
					mDetail.addAddressExtParamList(SEQ_ENT_EMAIL_WORK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_EMAIL_OTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_EMAIL_OTHER[0], val);
					// syncaddrext:email_other ends the standalone email keys. Labelled addresses
					// come through the email_custom group instead.
					mDetail.addAddressExtParamList(SEQ_ENT_EMAIL_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_AIM)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_AIM[0], val);
					// The next nine branches handle the home IM addresses, one element per
					// service, each stored as a one-key map named after its element. Labelled or
					// custom-protocol home IM data uses the im_home_custom group instead.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_AIM[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_MSN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_MSN[0], val);
					// This is the second home IM key, with the same single-entry map pattern.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_MSN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_YAHOO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_YAHOO[0], val);
					// This is the third home IM key. Its value is an account identifier stored as
					// text.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_YAHOO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_SKYPE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_SKYPE[0], val);
					// This is the fourth home IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_SKYPE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_QQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_QQ[0], val);
					// This is the fifth home IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_QQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_GOOGLE_TALK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_GOOGLE_TALK[0], val);
					// This is the sixth home IM key. The element name contains two underscores,
					// and the map key repeats it unchanged.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_GOOGLE_TALK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_ICQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_ICQ[0], val);
					// This is the seventh home IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_ICQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_JABBER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_JABBER[0], val);
					// This is the eighth home IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_JABBER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_HOME_NETMEETING)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_HOME_NETMEETING[0], val);
					// This is the last of the nine home IM keys. After it, the same nine services
					// repeat for work addresses.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_HOME_NETMEETING[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_AIM)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_AIM[0], val);
					// The work IM branches mirror the home ones, with im_work in place of im_home
					// in each key, so a service used both at home and at work yields two distinct
					// keys.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_AIM[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_MSN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_MSN[0], val);
					// This is the second work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_MSN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_YAHOO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_YAHOO[0], val);
					// This is the third work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_YAHOO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_SKYPE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_SKYPE[0], val);
					// This is the fourth work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_SKYPE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_QQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_QQ[0], val);
					// This is the fifth work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_QQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_GOOGLE_TALK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_GOOGLE_TALK[0], val);
					// This is the sixth work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_GOOGLE_TALK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_ICQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_ICQ[0], val);
					// This is the seventh work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_ICQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_JABBER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_JABBER[0], val);
					// This is the eighth work IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_JABBER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_WORK_NETMEETING)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_WORK_NETMEETING[0], val);
					// This is the last work IM key. The same nine services follow again under
					// im_other.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_WORK_NETMEETING[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_AIM)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_AIM[0], val);
					// The other IM branches repeat the nine services a third time with im_other in
					// the key, so one service can appear under up to three standalone keys.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_AIM[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_MSN)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_MSN[0], val);
					// This is the second other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_MSN[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_YAHOO)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_YAHOO[0], val);
					// This is the third other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_YAHOO[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_SKYPE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_SKYPE[0], val);
					// This is the fourth other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_SKYPE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_QQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_QQ[0], val);
					// This is the fifth other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_QQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_GOOGLE_TALK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_GOOGLE_TALK[0], val);
					// This is the sixth other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_GOOGLE_TALK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_ICQ)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_ICQ[0], val);
					// This is the seventh other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_ICQ[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_JABBER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_JABBER[0], val);
					// This is the eighth other IM key.
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_JABBER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_IM_OTHER_NETMEETING)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_IM_OTHER_NETMEETING[0], val);
					// This is the last of the twenty-seven standalone IM keys (nine services for
					// each of home, work and other).
					mDetail.addAddressExtParamList(SEQ_ENT_IM_OTHER_NETMEETING[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_COMMENT)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_COMMENT[0], val);
					// Comment text can contain escaped markup characters, and it is stored after
					// the unescape step above, so the saved value holds the literal characters.
					mDetail.addAddressExtParamList(SEQ_ENT_COMMENT[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_NICK_NAME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_NICK_NAME[0], val);
					// syncaddrext:nick_name is a single standalone value. Labelled nicknames
					// arrive through the nick_name_custom group, which has its own key.
					mDetail.addAddressExtParamList(SEQ_ENT_NICK_NAME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_NICK_NAME_OTHER_NAME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_NICK_NAME_OTHER_NAME[0], val);
					// The other name is stored under its own key and is not merged into the
					// nick_name value.
					mDetail.addAddressExtParamList(SEQ_ENT_NICK_NAME_OTHER_NAME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_NICK_NAME_MAIDEN_NAME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_NICK_NAME_MAIDEN_NAME[0], val);
					// The maiden name is added as a separate one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_NICK_NAME_MAIDEN_NAME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_NICK_NAME_SHORT_NAME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_NICK_NAME_SHORT_NAME[0], val);
					// The short name is added as a separate one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_NICK_NAME_SHORT_NAME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_NICK_NAME_INITIALS)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_NICK_NAME_INITIALS[0], val);
					// The initials end the nickname variants. There are five standalone nickname
					// keys in all.
					mDetail.addAddressExtParamList(SEQ_ENT_NICK_NAME_INITIALS[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEB_ADDR)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEB_ADDR[0], val);
					// The web address text is stored as given, with no URL parsing or checking.
					mDetail.addAddressExtParamList(SEQ_ENT_WEB_ADDR[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEBSITE_BLOG)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEBSITE_BLOG[0], val);
					// The blog URL is stored under syncaddrext:website_blog.
					mDetail.addAddressExtParamList(SEQ_ENT_WEBSITE_BLOG[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEBSITE_PROFILE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEBSITE_PROFILE[0], val);
					// The profile URL is stored under syncaddrext:website_profile.
					mDetail.addAddressExtParamList(SEQ_ENT_WEBSITE_PROFILE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEBSITE_HOME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEBSITE_HOME[0], val);
					// The home page URL is stored under syncaddrext:website_home, separate from
					// web_addr above.
					mDetail.addAddressExtParamList(SEQ_ENT_WEBSITE_HOME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_WEB_ADDR)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_COMPANY_WEB_ADDR[0], val);
					// The company web address is a standalone key, not part of any org group map.
					mDetail.addAddressExtParamList(SEQ_ENT_COMPANY_WEB_ADDR[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEBSITE_FTP)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEBSITE_FTP[0], val);
					// The FTP site is stored under syncaddrext:website_ftp.
					mDetail.addAddressExtParamList(SEQ_ENT_WEBSITE_FTP[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_WEBSITE_OTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_WEBSITE_OTHER[0], val);
					// syncaddrext:website_other ends the website keys. Labelled URLs come through
					// the website_custom group.
					mDetail.addAddressExtParamList(SEQ_ENT_WEBSITE_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_EVENT_ANNIVERSARY)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_EVENT_ANNIVERSARY[0], val);
					// The anniversary value is kept as text. No date parsing happens here, so
					// whatever format the XML uses is passed on unchanged.
					mDetail.addAddressExtParamList(SEQ_ENT_EVENT_ANNIVERSARY[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_EVENT_BIRTHDAY)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_EVENT_BIRTHDAY[0], val);
					// The birthday is likewise stored as the raw unescaped string.
					mDetail.addAddressExtParamList(SEQ_ENT_EVENT_BIRTHDAY[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_EX_EVENT_OTHER)) {
					// The constant name carries an EX, but its index 0 is syncaddrext:event_other,
					// and that element name is the key that is used.
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_EX_EVENT_OTHER[0], val);
					mDetail.addAddressExtParamList(SEQ_ENT_EX_EVENT_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_SIPADDRESS_HOME)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_SIPADDRESS_HOME[0], val);
					// The home SIP address is stored under syncaddrext:sipaddress_home.
					mDetail.addAddressExtParamList(SEQ_ENT_SIPADDRESS_HOME[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_SIPADDRESS_WORK)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_SIPADDRESS_WORK[0], val);
					// The work SIP address is stored under syncaddrext:sipaddress_work.
					mDetail.addAddressExtParamList(SEQ_ENT_SIPADDRESS_WORK[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_SIPADDRESS_OTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_SIPADDRESS_OTHER[0], val);
					// The other SIP address ends the SIP keys. Labelled ones use the
					// sipaddress_custom group.
					mDetail.addAddressExtParamList(SEQ_ENT_SIPADDRESS_OTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_ASSISTANT)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_ASSISTANT[0], val);
					// The relation branches store the related person's name as text under one key
					// per relation type. Nothing here looks up other entries.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_ASSISTANT[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_BROTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_BROTHER[0], val);
					// The brother relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_BROTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_CHILD)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_CHILD[0], val);
					// The child relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_CHILD[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_DOMESTIC_PARTNER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_DOMESTIC_PARTNER[0], val);
					// The domestic partner key is distinct from syncaddrext:relation_partner
					// below.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_DOMESTIC_PARTNER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_FATHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_FATHER[0], val);
					// The father relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_FATHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_FRIEND)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_FRIEND[0], val);
					// The friend relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_FRIEND[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_MANAGER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_MANAGER[0], val);
					// The manager relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_MANAGER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_MOTHER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_MOTHER[0], val);
					// The mother relation is distinct from the broader syncaddrext:relation_parent
					// key in the next branch.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_MOTHER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_PARENT)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_PARENT[0], val);
					// The parent relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_PARENT[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_PARTNER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_PARTNER[0], val);
					// The partner relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_PARTNER[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_REFERRED_BY)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_REFERRED_BY[0], val);
					// The referred-by relation is stored under syncaddrext:relation_referred_by.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_REFERRED_BY[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_RELATIVE)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_RELATIVE[0], val);
					// The relative relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_RELATIVE[0], map2);
				} else
				if (expectElementSequence(SEQ_ENT_RELATION_SISTER)) {
					Map<String, String> map2 = new HashMap<String, String>();
					map2.put(SEQ_ENT_RELATION_SISTER[0], val);
					// The sister relation is a one-key map.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_SISTER[0], map2);
					
				} else 
				if (expectElementSequence(SEQ_ENT_RELATION_SPOUSE)) {
					// This branch reassigns the local map instead of a separate map2. Only the
					// local variable changes, so mMap stays null and the next closing element is
					// still handled as standalone.
					map = new HashMap<String, String>();
					map.put(SEQ_ENT_RELATION_SPOUSE[0], val);
					// This adds {syncaddrext:relation_spouse=value} under key
					// syncaddrext:relation_spouse and ends the standalone chain. An element
					// matching none of the branches above leaves mDetail untouched.
					mDetail.addAddressExtParamList(SEQ_ENT_RELATION_SPOUSE[0], map);
				}
				
			} else
			if (mParent.equals(SEQ_ENT_NAME[0])) {
		        
		        // The name group's own close means all of its children have been handled. The
		        // collected map goes to mDetail under syncaddrext:name, and the group state is
		        // cleared so that the next element is treated as standalone or opens a new group.
		        if (expectElementSequence(SEQ_ENT_NAME)) {
		        	// The map object itself is handed over. After mMap is cleared, this handler no
		        	// longer writes to it, and the next name group gets a new HashMap from
		        	// startElement.
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	// mParent is cleared together with mMap to keep the pair in step. A non-null
		        	// mMap with a null mParent would make the mParent.equals tests throw, and the
		        	// catch below would then record a parse error.
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_LAST_NAME)) {
		        	// A child's value is stored under the child's own name. If last_name appears
		        	// twice in one name group, HashMap.put keeps only the later value: for A then
		        	// B the map holds syncaddrext:last_name=B.
		        	map.put(SEQ_ENT_LAST_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_FIRST_NAME)) {
		        	// A child that never appears is absent from the map rather than stored as
		        	// empty. A name group with only a first name yields
		        	// {syncaddrext:first_name=value}.
		        	map.put(SEQ_ENT_FIRST_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_PREFIX)) {
		        	// The prefix is stored under syncaddrext:prefix inside the same name map.
		        	map.put(SEQ_ENT_PREFIX[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_MIDDLE_NAME)) {
		        	// The middle name is stored under syncaddrext:middle_name.
		        	map.put(SEQ_ENT_MIDDLE_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_SUFFIX)) {
		        	// The suffix is stored under syncaddrext:suffix.
		        	map.put(SEQ_ENT_SUFFIX[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_LAST_NAME_KANA)) {
		        	// The kana reading of the last name is kept as a separate key next to
		        	// last_name.
		        	map.put(SEQ_ENT_LAST_NAME_KANA[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_FIRST_NAME_KANA)) {
		        	// The kana reading of the first name is kept as a separate key next to
		        	// first_name.
		        	map.put(SEQ_ENT_FIRST_NAME_KANA[0], val);
		        } else
				if (expectElementSequence(SEQ_ENT_PHONETIC_MIDDLE_NAME)) {
					// The phonetic middle name is stored in the same name map.
					map.put(SEQ_ENT_PHONETIC_MIDDLE_NAME[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_DISPLAY_NAME)) {
					// The display name is stored as given. No branch here builds it from the other
					// name parts. A child element not listed in this group is ignored.
					map.put(SEQ_ENT_DISPLAY_NAME[0], val);
				}
				
			} else 
			if (mParent.equals(SEQ_ENT_PHONE_CUSTOM[0])) {
			
				// Closing phone_custom adds a map holding up to two entries. For label L and
				// number 123 it adds {syncaddrext:phone_custom_label=L,
				// syncaddrext:phone_custom_number=123} under key syncaddrext:phone_custom.
				if (expectElementSequence(SEQ_ENT_PHONE_CUSTOM)) {
					// Each phone_custom group leads to its own call, so an entry with three custom
					// phones produces three calls with the same key.
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_CUSTOM_LABEL)) {
					// The label text is stored unchanged, and no check ties it to a fixed list of
					// labels.
					map.put(SEQ_ENT_PHONE_CUSTOM_LABEL[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_PHONE_CUSTOM_NUMBER)) {
					// The number is stored as text alongside the label in the same map.
					map.put(SEQ_ENT_PHONE_CUSTOM_NUMBER[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_EMAIL_CUSTOM[0])) {
				
				// Closing email_custom adds its label/address map under syncaddrext:email_custom
				// and clears the group state.
				if (expectElementSequence(SEQ_ENT_EMAIL_CUSTOM)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_EMAIL_CUSTOM_LABEL)) {
					// The label is stored under syncaddrext:email_custom_label.
					map.put(SEQ_ENT_EMAIL_CUSTOM_LABEL[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_EMAIL_CUSTOM_ADDRESS)) {
					// The address is stored under syncaddrext:email_custom_address.
					map.put(SEQ_ENT_EMAIL_CUSTOM_ADDRESS[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_GROUP[0])) {
				
				// Closing group adds a map of title, account type and account name under
				// syncaddrext:group. Each group membership in the entry becomes one call.
				if (expectElementSequence(SEQ_ENT_GROUP)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_GROUP_TITLE)) {
					// The group title is stored under syncaddrext:group_title.
					map.put(SEQ_ENT_GROUP_TITLE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_GROUP_ACCOUNT_TYPE)) {
					// The account type is stored alongside the title, so a title paired with
					// different accounts produces different maps.
					map.put(SEQ_ENT_GROUP_ACCOUNT_TYPE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_GROUP_ACCOUNT_NAME)) {
					// The account name completes the three possible keys of a group map.
					map.put(SEQ_ENT_GROUP_ACCOUNT_NAME[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_POSTAL_HOME[0])) {
				
				// Closing postal_home adds the home address map, with up to seven parts, under
				// syncaddrext:postal_home.
				if (expectElementSequence(SEQ_ENT_POSTAL_HOME)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_ZIP_CODE)) {
					// Postal codes are stored as strings, so a value such as 0123 keeps its
					// leading zero.
					map.put(SEQ_ENT_ZIP_CODE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_PREF)) {
					// The prefecture part is stored under syncaddrext:addr_pref.
					map.put(SEQ_ENT_ADDR_PREF[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_CITY)) {
					// The city part is stored under syncaddrext:addr_city.
					map.put(SEQ_ENT_ADDR_CITY[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_OTHER)) {
					// The remaining street part is stored under syncaddrext:addr_other.
					map.put(SEQ_ENT_ADDR_OTHER[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_APART)) {
					// The building or apartment part is stored under syncaddrext:addr_apart.
					map.put(SEQ_ENT_ADDR_APART[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_POBOX)) {
					// The PO box is stored under syncaddrext:addr_pobox.
					map.put(SEQ_ENT_ADDR_POBOX[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_ADDR_COUNTRY)) {
					// The country is the last home address part. Elements not named here are
					// ignored inside this group.
					map.put(SEQ_ENT_ADDR_COUNTRY[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_POSTAL_WORK[0])) {
		        
				// Closing postal_work adds the work address map. Its keys carry a company_ prefix
				// and are kept apart from the home address keys.
				if (expectElementSequence(SEQ_ENT_POSTAL_WORK)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ZIP_CODE)) {
					// The work postal code is stored as a string under
					// syncaddrext:company_zip_code.
					map.put(SEQ_ENT_COMPANY_ZIP_CODE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_PREF)) {
					// The work prefecture is stored under syncaddrext:company_addr_pref.
					map.put(SEQ_ENT_COMPANY_ADDR_PREF[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_CITY)) {
					// The work city is stored under syncaddrext:company_addr_city.
					map.put(SEQ_ENT_COMPANY_ADDR_CITY[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_OTHER)) {
					// The remaining work street part is stored under
					// syncaddrext:company_addr_other.
					map.put(SEQ_ENT_COMPANY_ADDR_OTHER[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_APART)) {
					// The work building part is stored under syncaddrext:company_addr_apart.
					map.put(SEQ_ENT_COMPANY_ADDR_APART[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_POBOX)) {
					// The work PO box is stored under syncaddrext:company_addr_pobox.
					map.put(SEQ_ENT_COMPANY_ADDR_POBOX[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_COMPANY_ADDR_COUNTRY)) {
					// The work country is the last of the seven work address keys.
					map.put(SEQ_ENT_COMPANY_ADDR_COUNTRY[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_POSTAL_OTHER[0])) {
			       
				// Closing postal_other adds its map under syncaddrext:postal_other. This group
				// uses postcode/region/street names instead of the zip/pref names of the home and
				// work groups.
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_POSTCODE)) {
					// The postcode is stored as text.
					map.put(SEQ_ENT_POSTAL_OTHER_POSTCODE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_REGION)) {
					// The region is stored under syncaddrext:postal_other_region.
					map.put(SEQ_ENT_POSTAL_OTHER_REGION[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_CITY)) {
					// The city is stored under syncaddrext:postal_other_city.
					map.put(SEQ_ENT_POSTAL_OTHER_CITY[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_STREET)) {
					// The street is stored under syncaddrext:postal_other_street.
					map.put(SEQ_ENT_POSTAL_OTHER_STREET[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_NEIGHBORHOD)) {
					// The key keeps the element's own spelling, neighborhod, so a maintainer
					// matching these keys elsewhere must use that exact string.
					map.put(SEQ_ENT_POSTAL_OTHER_NEIGHBORHOD[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_POBOX)) {
					// The PO box is stored under syncaddrext:postal_other_pobox.
					map.put(SEQ_ENT_POSTAL_OTHER_POBOX[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_OTHER_COUNTRY)) {
					// The country is the last key of the postal_other map.
					map.put(SEQ_ENT_POSTAL_OTHER_COUNTRY[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_POSTAL_CUSTOM[0])) {
				
				// Closing postal_custom adds its map. It has the same parts as postal_other plus a
				// label.
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM)) {
					mDetail.addAddressExtParamList(mParent, map);
					mMap = null;
					mParent = null;
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_LABEL)) {
					// The label is stored with the address parts, so each custom address carries
					// its own label in the same map.
					map.put(SEQ_ENT_POSTAL_CUSTOM_LABEL[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_POSTCODE)) {
					// The postcode is stored as text.
					map.put(SEQ_ENT_POSTAL_CUSTOM_POSTCODE[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_REGION)) {
					// The region is stored under syncaddrext:postal_custom_region.
					map.put(SEQ_ENT_POSTAL_CUSTOM_REGION[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_CITY)) {
					// The city is stored under syncaddrext:postal_custom_city.
					map.put(SEQ_ENT_POSTAL_CUSTOM_CITY[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_STREET)) {
					// The street is stored under syncaddrext:postal_custom_street.
					map.put(SEQ_ENT_POSTAL_CUSTOM_STREET[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_NEIGHBORHOD)) {
					// The neighborhod spelling is kept as in the element name.
					map.put(SEQ_ENT_POSTAL_CUSTOM_NEIGHBORHOD[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_POBOX)) {
					// The PO box is stored under syncaddrext:postal_custom_pobox.
					map.put(SEQ_ENT_POSTAL_CUSTOM_POBOX[0], val);
				} else
				if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM_COUNTRY)) {
					// The country is the last key of the postal_custom map.
					map.put(SEQ_ENT_POSTAL_CUSTOM_COUNTRY[0], val);
				}
			
			} else 
			if (mParent.equals(SEQ_ENT_ORG_WORK[0])) {
				
		        // Closing org_work adds the work organisation map under syncaddrext:org_work, with
		        // up to seven company_* keys.
		        if (expectElementSequence(SEQ_ENT_ORG_WORK)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_NAME)) {
		        	// The company name is stored under syncaddrext:company_name.
		        	map.put(SEQ_ENT_COMPANY_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_POSITION)) {
		        	// The position is stored under syncaddrext:company_position.
		        	map.put(SEQ_ENT_COMPANY_POSITION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_POST)) {
		        	// The department is stored under syncaddrext:company_post.
		        	map.put(SEQ_ENT_COMPANY_POST[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_NAME_KANA)) {
		        	// The kana reading of the company name sits in the same map as the name.
		        	map.put(SEQ_ENT_COMPANY_NAME_KANA[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_OFFICE_LOCATION)) {
		        	// The office location is stored under syncaddrext:company_office_location.
		        	map.put(SEQ_ENT_COMPANY_OFFICE_LOCATION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_JOB_DESCRIPTION)) {
		        	// The job description is stored under syncaddrext:company_job_description.
		        	map.put(SEQ_ENT_COMPANY_JOB_DESCRIPTION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_COMPANY_SYMBOL)) {
		        	// The symbol is the last org_work key.
		        	map.put(SEQ_ENT_COMPANY_SYMBOL[0], val);
		        }
				
			} else 
			if (mParent.equals(SEQ_ENT_ORG_OTHER[0])) {
				
		        // Closing org_other adds a map under syncaddrext:org_other whose keys repeat the
		        // org_work fields with an org_other_ prefix.
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_COMPANY)) {
		        	// The company is stored under syncaddrext:org_other_company.
		        	map.put(SEQ_ENT_ORG_OTHER_COMPANY[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_TITLE)) {
		        	// The title is stored under syncaddrext:org_other_title.
		        	map.put(SEQ_ENT_ORG_OTHER_TITLE[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_DEPARTMENT)) {
		        	// The department is stored under syncaddrext:org_other_department.
		        	map.put(SEQ_ENT_ORG_OTHER_DEPARTMENT[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_PHONETIC_NAME)) {
		        	// The phonetic name is stored under syncaddrext:org_other_phonetic_name.
		        	map.put(SEQ_ENT_ORG_OTHER_PHONETIC_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_OFFICE_LOCATION)) {
		        	// The office location is stored under syncaddrext:org_other_office_location.
		        	map.put(SEQ_ENT_ORG_OTHER_OFFICE_LOCATION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_JOB_DESCRIPTION)) {
		        	// The job description is stored under syncaddrext:org_other_job_description.
		        	map.put(SEQ_ENT_ORG_OTHER_JOB_DESCRIPTION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_OTHER_SYMBOL)) {
		        	// The symbol is the last org_other key.
		        	map.put(SEQ_ENT_ORG_OTHER_SYMBOL[0], val);
		        }			
			
			} else 
			if (mParent.equals(SEQ_ENT_ORG_CUSTOM[0])) {
				
		        // Closing org_custom adds a map like org_other plus a label, under
		        // syncaddrext:org_custom.
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_LABEL)) {
		        	// The label is stored alongside the organisation fields in the same map.
		        	map.put(SEQ_ENT_ORG_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_COMPANY)) {
		        	// The company is stored under syncaddrext:org_custom_company.
		        	map.put(SEQ_ENT_ORG_CUSTOM_COMPANY[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_TITLE)) {
		        	// The title is stored under syncaddrext:org_custom_title.
		        	map.put(SEQ_ENT_ORG_CUSTOM_TITLE[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_DEPARTMENT)) {
		        	// The department is stored under syncaddrext:org_custom_department.
		        	map.put(SEQ_ENT_ORG_CUSTOM_DEPARTMENT[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_PHONETIC_NAME)) {
		        	// The phonetic name is stored under syncaddrext:org_custom_phonetic_name.
		        	map.put(SEQ_ENT_ORG_CUSTOM_PHONETIC_NAME[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_OFFICE_LOCATION)) {
		        	// The office location is stored under syncaddrext:org_custom_office_location.
		        	map.put(SEQ_ENT_ORG_CUSTOM_OFFICE_LOCATION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_JOB_DESCRIPTION)) {
		        	// The job description is stored under syncaddrext:org_custom_job_description.
		        	map.put(SEQ_ENT_ORG_CUSTOM_JOB_DESCRIPTION[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_ORG_CUSTOM_SYMBOL)) {
		        	// The symbol is the last org_custom key.
		        	map.put(SEQ_ENT_ORG_CUSTOM_SYMBOL[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_IM_HOME_CUSTOM[0])) {
				
		        // Closing im_home_custom adds a protocol/data pair map. It is separate from the
		        // nine standalone im_home_* keys handled when no group is open.
		        if (expectElementSequence(SEQ_ENT_IM_HOME_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_HOME_CUSTOM_PROTOCOL)) {
		        	// The protocol name is stored as text, so any protocol string is accepted.
		        	map.put(SEQ_ENT_IM_HOME_CUSTOM_PROTOCOL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_HOME_CUSTOM_DATA)) {
		        	// The account data for that protocol is stored under
		        	// syncaddrext:im_home_custom_data.
		        	map.put(SEQ_ENT_IM_HOME_CUSTOM_DATA[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_IM_WORK_CUSTOM[0])) {
				
		        // Closing im_work_custom adds its protocol/data map under
		        // syncaddrext:im_work_custom.
		        if (expectElementSequence(SEQ_ENT_IM_WORK_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_WORK_CUSTOM_PROTOCOL)) {
		        	// The protocol is stored under syncaddrext:im_work_custom_protocol.
		        	map.put(SEQ_ENT_IM_WORK_CUSTOM_PROTOCOL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_WORK_CUSTOM_DATA)) {
		        	// The data is stored under syncaddrext:im_work_custom_data.
		        	map.put(SEQ_ENT_IM_WORK_CUSTOM_DATA[0], val);
		        }	
				
			} else 
			if (mParent.equals(SEQ_ENT_IM_OTHER_CUSTOM[0])) {
				
		        // Closing im_other_custom adds its protocol/data map under
		        // syncaddrext:im_other_custom.
		        if (expectElementSequence(SEQ_ENT_IM_OTHER_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_OTHER_CUSTOM_PROTOCOL)) {
		        	// The protocol is stored under syncaddrext:im_other_custom_protocol.
		        	map.put(SEQ_ENT_IM_OTHER_CUSTOM_PROTOCOL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_OTHER_CUSTOM_DATA)) {
		        	// The data is stored under syncaddrext:im_other_custom_data.
		        	map.put(SEQ_ENT_IM_OTHER_CUSTOM_DATA[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_IM_CUSTOM[0])) {
				
		        // Closing im_custom adds a single map that can hold a label, any of the nine
		        // service accounts, and one custom protocol/data pair, up to twelve keys.
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:im_custom_label.
		        	map.put(SEQ_ENT_IM_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_AIM)) {
		        	// The first of the nine service keys is stored inside this one labelled map.
		        	map.put(SEQ_ENT_IM_CUSTOM_AIM[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_MSN)) {
		        	// The second service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_MSN[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_YAHOO)) {
		        	// The third service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_YAHOO[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_SKYPE)) {
		        	// The fourth service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_SKYPE[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_QQ)) {
		        	// The fifth service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_QQ[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_GOOGLE_TALK)) {
		        	// The sixth service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_GOOGLE_TALK[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_ICQ)) {
		        	// The seventh service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_ICQ[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_JABBER)) {
		        	// The eighth service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_JABBER[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_NETMEETING)) {
		        	// The ninth service key is stored in the same map.
		        	map.put(SEQ_ENT_IM_CUSTOM_NETMEETING[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_CUSTOM_PROTOCOL)) {
		        	// This sequence is three levels deep, under im_custom_custom, but startElement
		        	// opens no group for im_custom_custom. mParent therefore stays im_custom and
		        	// the value lands in the im_custom map, while the close of im_custom_custom
		        	// itself matches no branch.
		        	map.put(SEQ_ENT_IM_CUSTOM_CUSTOM_PROTOCOL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_IM_CUSTOM_CUSTOM_DATA)) {
		        	// The custom data goes into the same im_custom map next to its protocol.
		        	map.put(SEQ_ENT_IM_CUSTOM_CUSTOM_DATA[0], val);
				}					
				
			} else 
			if (mParent.equals(SEQ_ENT_WEBSITE_CUSTOM[0])) {
				
		        // Closing website_custom adds its label/URL map under syncaddrext:website_custom.
		        if (expectElementSequence(SEQ_ENT_WEBSITE_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
				} else
		        if (expectElementSequence(SEQ_ENT_WEBSITE_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:website_custom_label.
		        	map.put(SEQ_ENT_WEBSITE_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_WEBSITE_CUSTOM_URL)) {
		        	// The URL is stored as text, with no parsing.
		        	map.put(SEQ_ENT_WEBSITE_CUSTOM_URL[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_NICK_NAME_CUSTOM[0])) {
				
		        // Closing nick_name_custom adds its label/name map. It is separate from the five
		        // standalone nickname keys.
		        if (expectElementSequence(SEQ_ENT_NICK_NAME_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
				} else
		        if (expectElementSequence(SEQ_ENT_NICK_NAME_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:nick_name_custom_label.
		        	map.put(SEQ_ENT_NICK_NAME_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_NICK_NAME_CUSTOM_NAME)) {
		        	// The name is stored under syncaddrext:nick_name_custom_name.
		        	map.put(SEQ_ENT_NICK_NAME_CUSTOM_NAME[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_EVENT_CUSTOM[0])) {
				
		        // Closing event_custom adds its label/date map under syncaddrext:event_custom.
		        if (expectElementSequence(SEQ_ENT_EVENT_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
				} else
		        if (expectElementSequence(SEQ_ENT_EVENT_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:event_custom_label.
		        	map.put(SEQ_ENT_EVENT_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_EVENT_CUSTOM_DATE)) {
		        	// The date is stored as the raw string, as with the standalone birthday and
		        	// anniversary.
		        	map.put(SEQ_ENT_EVENT_CUSTOM_DATE[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_SIPADDRESS_CUSTOM[0])) {
				
		        // Closing sipaddress_custom adds its label/address map under
		        // syncaddrext:sipaddress_custom.
		        if (expectElementSequence(SEQ_ENT_SIPADDRESS_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
				} else
		        if (expectElementSequence(SEQ_ENT_SIPADDRESS_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:sipaddress_custom_label.
		        	map.put(SEQ_ENT_SIPADDRESS_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_SIPADDRESS_CUSTOM_SIP_ADDRESS)) {
		        	// The SIP address is stored under syncaddrext:sipaddress_custom_sip_address.
		        	map.put(SEQ_ENT_SIPADDRESS_CUSTOM_SIP_ADDRESS[0], val);
		        }					
				
			} else 
			if (mParent.equals(SEQ_ENT_RELATION_CUSTOM[0])) {
				
		        // Closing relation_custom adds its label/name map. This is the last group branch,
		        // and an open group whose name matched none of the branches would leave the
		        // element unhandled.
		        if (expectElementSequence(SEQ_ENT_RELATION_CUSTOM)) {
		        	mDetail.addAddressExtParamList(mParent, map);
		        	mMap = null;
		        	mParent = null;
				} else
		        if (expectElementSequence(SEQ_ENT_RELATION_CUSTOM_LABEL)) {
		        	// The label is stored under syncaddrext:relation_custom_label.
		        	map.put(SEQ_ENT_RELATION_CUSTOM_LABEL[0], val);
		        } else
		        if (expectElementSequence(SEQ_ENT_RELATION_CUSTOM_NAME)) {
		        	// The related person's name is stored under syncaddrext:relation_custom_name.
		        	map.put(SEQ_ENT_RELATION_CUSTOM_NAME[0], val);
		        }					
				
			}
			
    	} catch (Throwable e) {
    		// The stack trace is printed and the error only recorded. Parsing continues with the
    		// next SAX event, so one failing element does not stop the rest of the entry from
    		// being read.
    		DebugUtil.printStackTrace(e);
            // Nothing in this class ever resets parseError, so a single failure anywhere in the
            // document makes endDocument mark the detail.
            this.parseError = true;
    	}
    	
        // This call comes after the try/catch, so the base handler's end-of-element step runs for
        // this element whether or not the body threw.
        super.endElement(uri, localName, qName);
    }

    /**
     * Only the error case touches the detail. A clean parse leaves whatever status mDetail already
     * had, including one set on an AddressDetail passed to the constructor.
     */
    @Override
    public void endDocument() {
    	// 解析でエラーがあった場合のみにステータスを設定する.
    	if (parseError) {
    		// 10 is the only status value this handler ever writes.
    		mDetail.setStatus(10);
    	}
    }

    /**
     * Creates a detail only when none is set, so calling init again after construction keeps the
     * object already being filled.
     */
    public void init() {
		if (mDetail == null) {
			mDetail = new AddressDetail();
		}
	}
	
    /**
     * Passes the event to the base handler, then checks whether the opening element starts one of
     * the grouping elements. On a match, a new map and the group's name are stored for endElement
     * to fill. Any other element changes nothing here.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
    		Attributes attributes) {
        // Here the base handler is called before the sequence checks, whereas endElement calls it
        // after them. Both sides test the same constants, for example SEQ_ENT_NAME opens the name
        // group here and closes it there.
        super.startElement(uri, localName, qName, attributes);
        
		// If a second name group opened before the first closed, the earlier map would be replaced
		// here and its values never added to mDetail.
		if (expectElementSequence(SEQ_ENT_NAME)) { 
			// A new HashMap for each group instance keeps values from two groups of the same kind,
			// such as two phone_custom elements, in separate maps.
			mMap = new HashMap<String, String>();
			// mParent is set from the same array index that endElement compares with
			// mParent.equals(SEQ_ENT_NAME[0]), so both sides always use the same string.
			mParent = SEQ_ENT_NAME[0];
		} else 
		if (expectElementSequence(SEQ_ENT_PHONE_CUSTOM)) {
			// This opens a phone_custom group, whose label and number children are collected until
			// the group closes.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_PHONE_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_EMAIL_CUSTOM)) {
			// This opens an email_custom group, collecting label and address.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_EMAIL_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_GROUP)) {
			// This opens a group membership map, collecting title and account fields.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_GROUP[0];
		} else 
		if (expectElementSequence(SEQ_ENT_POSTAL_HOME)) {
			// This opens a home address map that receives up to seven address parts.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_POSTAL_HOME[0];
		} else 
		if (expectElementSequence(SEQ_ENT_POSTAL_WORK)) {
			// This opens a work address map with company_-prefixed parts.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_POSTAL_WORK[0];
		} else 
		if (expectElementSequence(SEQ_ENT_POSTAL_OTHER)) {
			// This opens a postal_other address map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_POSTAL_OTHER[0];
		} else 
		if (expectElementSequence(SEQ_ENT_POSTAL_CUSTOM)) {
			// This opens a labelled postal_custom address map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_POSTAL_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_ORG_WORK)) {
			// This opens the work organisation map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_ORG_WORK[0];
		} else 
		if (expectElementSequence(SEQ_ENT_ORG_OTHER)) {
			// This opens the org_other organisation map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_ORG_OTHER[0];
		} else 
		if (expectElementSequence(SEQ_ENT_ORG_CUSTOM)) {
			// This opens the labelled org_custom organisation map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_ORG_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_IM_HOME_CUSTOM)) {
			// This opens a home custom-IM map for one protocol/data pair.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_IM_HOME_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_IM_WORK_CUSTOM)) {
			// This opens a work custom-IM map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_IM_WORK_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_IM_OTHER_CUSTOM)) {
			// This opens an other custom-IM map.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_IM_OTHER_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_IM_CUSTOM)) {
			// This opens the im_custom map. Its nested im_custom_custom children also write into
			// this map, because no separate group opens for them.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_IM_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_WEBSITE_CUSTOM)) {
			// This opens a website_custom map for one label/URL pair.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_WEBSITE_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_NICK_NAME_CUSTOM)) {
			// This opens a nick_name_custom map for one label/name pair.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_NICK_NAME_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_EVENT_CUSTOM)) {
			// This opens an event_custom map for one label/date pair.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_EVENT_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_SIPADDRESS_CUSTOM)) {
			// This opens a sipaddress_custom map for one label/address pair.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_SIPADDRESS_CUSTOM[0];
		} else 
		if (expectElementSequence(SEQ_ENT_RELATION_CUSTOM)) {
			// This opens a relation_custom map, the last group kind. An element matching none of
			// these sequences leaves mMap and mParent unchanged.
			mMap = new HashMap<String, String>();
			mParent = SEQ_ENT_RELATION_CUSTOM[0];
		}
    }

	/**
	 * Returns the AddressDetail passed to the constructor when it was one, otherwise the one init
	 * created. If it is read before endDocument, a parse error's status has not yet been set.
	 */
	@Override
	public Result getResult() {
		return mDetail;
	}
	
}
