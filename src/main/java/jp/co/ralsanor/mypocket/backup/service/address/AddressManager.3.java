package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import java.util.List;
import java.util.Map;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Builds contact data-row inserts from an AddressDetail and appends them to a list the caller
 * owns. Nothing here clears, reads back or applies that list.
 */
public class AddressManager {

	/**
	 * Appends one IM row per extension entry, in the fixed protocol order below. Every row is
	 * typed TYPE_CUSTOM whatever the protocol. All protocols read the label from the same shared
	 * key.
	 */
	private void addCustomIm(List<ContentProviderOperation> opList, AddressDetail addrData) {
		List<Map<String, String>> contents = addrData.getAddressExtParamList("syncaddrext:im_custom_aim");

		// A null or empty list adds nothing. A missing key in an entry yields null, which addImOps
		// leaves out of the row.
		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_aim");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_AIM,
						data,
						label,
						null );
			}
		}
		// Each protocol list is read on its own, so an absent list for one protocol does not
		// affect the others.
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_msn");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_msn");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_MSN,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_yahoo");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_yahoo");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_YAHOO,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_skype");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_skype");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_SKYPE,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_qq");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_qq");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_QQ,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_google_talk");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_google_talk");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_GOOGLE_TALK,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_icq");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_icq");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_ICQ,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_jabber");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_jabber");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_JABBER,
						data,
						label,
						null );
			}
		}
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_netmeeting");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_netmeeting");
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_NETMEETING,
						data,
						label,
						null );
			}
		}
		// Unlike the other protocols, the address here is read from a key that differs from the
		// list key. Only this branch passes a custom protocol string.
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_custom");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_custom_data");
				String label = content.get("syncaddrext:im_custom_label");
				String custom_protocol = content.get("syncaddrext:im_custom_custom_protocol");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_CUSTOM,
						data,
						label,
						custom_protocol );
			}
		}
	}

	/**
	 * Only TYPE and PROTOCOL are always set. Address, label and custom protocol are written only
	 * when non-null, so an entry with none of them still inserts a row.
	 */
	private void addImOps(List<ContentProviderOperation> opList,
			final int data2_type,
			final int data5_protocol,
			final String data1_imAddress,
			final String data3_label,
			final String data6_protocolString) {

		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		// Every row points its raw contact id at the result of operation 0 in the same batch. So
		// the raw contact insert must already be at index 0 of opList, and the list must be
		// applied as one batch. Appending here never moves index 0.
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID,0);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

		builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,data2_type);
		builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,data5_protocol);
		if (data1_imAddress!=null) {
			builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,data1_imAddress);
		}
		if (data3_label!=null) {
			builder.withValue(ContactsContract.CommonDataKinds.Im.LABEL,data3_label);
		}
		if (data6_protocolString!=null) {
			builder.withValue(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,data6_protocolString);
		}
		opList.add(builder.build());
	}

	/**
	 * Appends the basic nickname first, then the extension lists in the order below. The same name
	 * present in both produces two rows, because nothing is deduplicated.
	 */
	private void addNickname(List<ContentProviderOperation> opList, AddressDetail addrData) {
		String sync_nick_name = addrData.getAddressBasicParam("sync:nick_name");
		if (sync_nick_name !=null ) {
			this.addNicknameOps(opList,
					ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
					sync_nick_name,
					null );
		}

		List<Map<String, String>> extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:nick_name");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
						data,
						null );
			}
		}
		// Each list maps to one fixed nickname type, and its entries are read under the same key
		// as the list.
		extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name_other_name");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:nick_name_other_name");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME,
						data,
						null );
			}
		}
		extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name_maiden_name");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:nick_name_maiden_name");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_MAIDEN_NAME,
						data,
						null );
			}
		}
		extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name_short_name");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:nick_name_short_name");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME,
						data,
						null );
			}
		}
		extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name_initials");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:nick_name_initials");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS,
						data,
						null );
			}
		}
		// Custom entries are the only nicknames that carry a label. Name and label come from keys
		// that differ from the list key.
		extParamList = addrData.getAddressExtParamList("syncaddrext:nick_name_custom");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String label = null;
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				label = data_disp.get("syncaddrext:nick_name_custom_label");
				data = data_disp.get("syncaddrext:nick_name_custom_name");
				this.addNicknameOps(opList,
						ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM,
						data,
						label );
			}
		}
	}

	/**
	 * Inserts one nickname row unless the name is the skipped value checked below.
	 */
	private void addNicknameOps(List<ContentProviderOperation> opList,
			final int data2_type,
			final String data1_nickName,
			final String data3_label) {

		if ((data1_nickName != null) && data1_nickName.equals("\uff0d")) {
			/*NOP*/
		}
		else {
			ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,0);
			builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Nickname.TYPE,data2_type);
			if (data1_nickName!=null) {
				builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME,data1_nickName);
			}
			if (data3_label!=null) {
				builder.withValue(ContactsContract.CommonDataKinds.Nickname.LABEL,data3_label);
			}
			opList.add(builder.build());
		}
	}

	/**
	 * The basic comment is inserted only when non-null. Every extension entry, however, inserts a
	 * note row, and a missing comment leaves NOTE unset in that row.
	 */
	private void addNote(List<ContentProviderOperation> opList, AddressDetail addrData) {
		{
			String sync_comment = addrData.getAddressBasicParam("sync:comment");
			if (sync_comment!=null ) {
				ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,sync_comment);
				opList.add(builder.build());
			}
		}

		List<Map<String, String>> extParamList = addrData.getAddressExtParamList("syncaddrext:comment");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:comment");
				ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				if (data!=null) {
					builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,data);
				}
				opList.add(builder.build());
			}
		}
	}

	/**
	 * Writes WORK rows from the basic fields and the WORK extension entries, then OTHER and CUSTOM
	 * rows straight from their own entries.
	 */
	private void addOrganization(List<ContentProviderOperation> opList, AddressDetail addrData) {
		String company_name = null;
		String company_position_title = null;
		String company_post_department = null;
		String company_name_kana_phonetic_name = null;
		{
			// 基本情報はデフォルトの会社情報とする。

			company_name = addrData.getAddressBasicParam("sync:company_name");
			company_position_title = addrData.getAddressBasicParam("sync:company_position");
			company_post_department = addrData.getAddressBasicParam("sync:company_post");
			company_name_kana_phonetic_name = addrData.getAddressBasicParam("sync:company_name_kana");

			// ジョブディスクリプション、シンボル、ロケーションは、ANDROIDの標準ではdata_default側の保存先がない。
			// 基本情報より拡張側WORKにデータがあれば、それを優先して利用することにする。
			final String TAG_ORG_WORK = "syncaddrext:org_work";
			List<Map<String, String>> extParamList = addrData.getAddressExtParamList(TAG_ORG_WORK);

			if ((extParamList != null) && !extParamList.isEmpty()) {
				boolean change_default_data_flag = false;
				// The first WORK entry keeps the four basic company values and takes only job
				// description and symbol from the entry. From the second entry on, all four are
				// overwritten by that entry's values, null included. For example, a basic name A
				// with entries named B and C gives rows named A and C, and B is never written.
				for ( Map<String, String> org_work_data : extParamList) {
					if (change_default_data_flag) {
						// 2回目以降のWORK情報を優先してデフォルト会社情報とする。
						company_name 						= org_work_data.get("syncaddrext:company_name");
						company_position_title 				= org_work_data.get("syncaddrext:company_position");
						company_post_department 			= org_work_data.get("syncaddrext:company_post");
						company_name_kana_phonetic_name		= org_work_data.get("syncaddrext:company_name_kana");
					} else {
						change_default_data_flag = true;
					}
					this.addOrgOps(opList,
							ContactsContract.CommonDataKinds.Organization.TYPE_WORK,
							company_name,
							company_position_title,
							company_post_department,
							org_work_data.get("syncaddrext:company_job_description"),
							org_work_data.get("syncaddrext:company_symbol"),
							company_name_kana_phonetic_name,
							org_work_data.get("syncaddrext:company_office_location"),
							null );
				}
			} else if ((company_name != null) || (company_position_title != null) || (company_post_department != null) || (company_name_kana_phonetic_name != null)) {
				this.addOrgOps(opList,
						ContactsContract.CommonDataKinds.Organization.TYPE_WORK,
						company_name,
						company_position_title,
						company_post_department,
						null,
						null,
						company_name_kana_phonetic_name,
						null,
						null );
			}
		}

		// OTHER entries take every field from the entry itself and never from the basic company
		// fields.
		List<Map<String, String>> extParamList = addrData.getAddressExtParamList("syncaddrext:org_other");

		if ((extParamList != null) && !extParamList.isEmpty()) {

			for ( Map<String, String> org_other_data : extParamList) {
				this.addOrgOps(opList,
						ContactsContract.CommonDataKinds.Organization.TYPE_OTHER,
						org_other_data.get("syncaddrext:org_other_company"),
						org_other_data.get("syncaddrext:org_other_title"),
						org_other_data.get("syncaddrext:org_other_department"),
						org_other_data.get("syncaddrext:org_other_job_description"),
						org_other_data.get("syncaddrext:org_other_symbol"),
						org_other_data.get("syncaddrext:org_other_phonetic_name"),
						org_other_data.get("syncaddrext:org_other_office_location"),
						null );
			}
		}

		// CUSTOM entries are the only organization rows given a label.
		extParamList = addrData.getAddressExtParamList("syncaddrext:org_custom");

		if ((extParamList != null) && !extParamList.isEmpty()) {

			for ( Map<String, String> org_custom_data : extParamList) {
				this.addOrgOps(opList,
						ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM,
						org_custom_data.get("syncaddrext:org_custom_company"),
						org_custom_data.get("syncaddrext:org_custom_title"),
						org_custom_data.get("syncaddrext:org_custom_department"),
						org_custom_data.get("syncaddrext:org_custom_job_description"),
						org_custom_data.get("syncaddrext:org_custom_symbol"),
						org_custom_data.get("syncaddrext:org_custom_phonetic_name"),
						org_custom_data.get("syncaddrext:org_custom_office_location"),
						org_custom_data.get("syncaddrext:org_custom_label") );
			}
		}
	}

	/**
	 * TYPE is always set. Each column below is written only when its argument is non-null, so an
	 * all-null call still inserts a row holding just the type.
	 */
	private void addOrgOps(List<ContentProviderOperation> opList,
			final int type,
			final String company,
			final String position,
			final String department,
			final String job_description,
			final String symbol,
			final String phonetic_name,
			final String office_location,
			final String label) {

		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,0);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

		builder.withValue(ContactsContract.CommonDataKinds.Organization.TYPE,type);
		if (company != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,company);
		}
		if (position != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,position);
		}
		if (department != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT,department);
		}
		if (job_description != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,job_description);
		}

		if (symbol != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.SYMBOL,symbol);
		}
		if (phonetic_name != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,phonetic_name);
		}
		if (label != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,label);
		}
		opList.add(builder.build());
	}

	/**
	 * Basic numbers go in first, in the order home, mobile, work, work fax, home fax, and then
	 * each extension list follows. Rows keep that order in opList, and equal numbers are not
	 * merged.
	 */
	private void addPhone(List<ContentProviderOperation> opList, AddressDetail addrData) {

		// Basic values are skipped when null. The extension entries below always insert a row,
		// even without a number.
		String data = addrData.getAddressBasicParam("sync:tele_phone_no");
		if (data != null) {
			this.addPhoneOps(opList,
					Phone.TYPE_HOME,
					data,
					null );
		}

		data = addrData.getAddressBasicParam("sync:mobile_phone_no");
		if (data != null) {
			this.addPhoneOps(opList,
					Phone.TYPE_MOBILE,
					data,
					null );
		}

		data = addrData.getAddressBasicParam("sync:company_tele_phone_no");
		if (data != null) {
			this.addPhoneOps(opList,
					Phone.TYPE_WORK,
					data,
					null );
		}

		data = addrData.getAddressBasicParam("sync:company_fax_no");
		if (data != null) {
			this.addPhoneOps(opList,
					Phone.TYPE_FAX_WORK,
					data,
					null );
		}

		data = addrData.getAddressBasicParam("sync:fax_no");
		if (data != null) {
			this.addPhoneOps(opList,
					Phone.TYPE_FAX_HOME,
					data,
					null );
		}

		// A null or empty list adds nothing. Each entry's number is read under the same key as the
		// list.
		List<Map<String, String>> extParamList = addrData.getAddressExtParamList("syncaddrext:mobile_phone_no");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:mobile_phone_no");
				this.addPhoneOps(opList,
						Phone.TYPE_MOBILE,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:tele_phone_no");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:tele_phone_no");
				this.addPhoneOps(opList,
						Phone.TYPE_HOME,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:company_tele_phone_no");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:company_tele_phone_no");
				this.addPhoneOps(opList,
						Phone.TYPE_WORK,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_work_mobile");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_work_mobile");
				this.addPhoneOps(opList,
						Phone.TYPE_WORK_MOBILE,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_work_pager");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_work_pager");
				this.addPhoneOps(opList,
						Phone.TYPE_WORK_PAGER,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:company_fax_no");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:company_fax_no");
				this.addPhoneOps(opList,
						Phone.TYPE_FAX_WORK,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:fax_no");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:fax_no");
				this.addPhoneOps(opList,
						Phone.TYPE_FAX_HOME,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_fax_other");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_fax_other");
				this.addPhoneOps(opList,
						Phone.TYPE_OTHER_FAX,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_pager");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_pager");
				this.addPhoneOps(opList,
						Phone.TYPE_PAGER,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_main");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_main");
				this.addPhoneOps(opList,
						Phone.TYPE_MAIN,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_company_main");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_company_main");
				this.addPhoneOps(opList,
						Phone.TYPE_COMPANY_MAIN,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_callback");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_callback");
				this.addPhoneOps(opList,
						Phone.TYPE_CALLBACK,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_car");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_car");
				this.addPhoneOps(opList,
						Phone.TYPE_CAR,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_isdn");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_isdn");
				this.addPhoneOps(opList,
						Phone.TYPE_ISDN,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_telex");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_telex");
				this.addPhoneOps(opList,
						Phone.TYPE_TELEX,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_tty_tdd");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_tty_tdd");
				this.addPhoneOps(opList,
						Phone.TYPE_TTY_TDD,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_assistant");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_assistant");
				this.addPhoneOps(opList,
						Phone.TYPE_ASSISTANT,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_mms");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_mms");
				this.addPhoneOps(opList,
						Phone.TYPE_MMS,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_radio");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_radio");
				this.addPhoneOps(opList,
						Phone.TYPE_RADIO,
						data_disp,
						null );
			}
		}

		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_other");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				data_disp = data_disptmp.get("syncaddrext:phone_other");
				this.addPhoneOps(opList,
						Phone.TYPE_OTHER,
						data_disp,
						null );
			}
		}

		// Only custom entries carry a label. It is read from its own key alongside the number.
		extParamList = addrData.getAddressExtParamList("syncaddrext:phone_custom");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data_disp = null;
			String label_disp = null;
			for (Map<String,String> data_disptmp: extParamList ) {
				label_disp = data_disptmp.get("syncaddrext:phone_custom_label");
				data_disp = data_disptmp.get("syncaddrext:phone_custom_number");
				this.addPhoneOps(opList,
						Phone.TYPE_CUSTOM,
						data_disp,
						label_disp );
			}
		}
	}

	/**
	 * TYPE is always set; NUMBER and LABEL are set only when non-null. Each value is logged as it
	 * is added, before the operation is built.
	 */
	private void addPhoneOps(List<ContentProviderOperation> opList,
			final int type,
			final String number,
			final String label) {

		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
		builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,0);
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

		builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,type);
		DebugUtil.LOG.d("AddressManager", "addPhoneOps: TYPE=%d", type);

		if (number != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,number);
			DebugUtil.LOG.d("AddressManager", "addPhoneOps: NUMBER=%s", number);
		}
		if (label != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,label);
			DebugUtil.LOG.d("AddressManager", "addPhoneOps: LABEL=%s", label);
		}

		DebugUtil.LOG.d("AddressManager", "addPhoneOps: => add");
		opList.add(builder.build());
	}
}
