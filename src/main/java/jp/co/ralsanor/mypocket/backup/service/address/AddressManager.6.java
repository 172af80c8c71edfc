package jp.co.ralsanor.mypocket.backup.service.address;

import android.provider.ContactsContract;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Copies contact data rows into an AddressDetail. columnsMap is keyed by a ContactsContract
 * CONTENT_ITEM_TYPE, and each list holds one map per data row, from column name to string value.
 * Fields with a single slot are filled from the first matching row, and every other row goes to
 * the extension lists.
 */
public class AddressManager {

	/**
	 * Maps Organization rows. Only TYPE_WORK, TYPE_OTHER and TYPE_CUSTOM rows are kept, and rows
	 * of any other type add nothing.
	 */
	private void setOrganization(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		// This flag is set by the first work row that has any field, not by the first row that has
		// a company. If the first work row holds only an office location, a later row's company
		// goes to the extension list and sync:company_name is never set.
		boolean setWork = false;
		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			// If TYPE is missing or not a number, parseInt throws and the value stays -1. No
			// constant is tested against -1, so the row is skipped rather than aborting the loop.
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.Organization.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String company = map.get(
					ContactsContract.CommonDataKinds.Organization.COMPANY);
			String title = map.get(
					ContactsContract.CommonDataKinds.Organization.TITLE);
			String department = map.get(
					ContactsContract.CommonDataKinds.Organization.DEPARTMENT);
			String jobDescription = map.get(
					ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION);
			String symbol = map.get(
					ContactsContract.CommonDataKinds.Organization.SYMBOL);
			String phoneticName = map.get(
					ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME);
			String officeLocation = map.get(
					ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION);

			// A row with every field null is skipped entirely. It neither adds an extension entry
			// nor claims the work slot.
			if (company != null
					|| title != null
					|| department != null
					|| jobDescription != null
					|| symbol != null
					|| phoneticName != null
					|| officeLocation != null) {
				// 組織説明が全てnullの場合は保存しない

				if (type == ContactsContract.CommonDataKinds.Organization.TYPE_WORK) {
					// 複数ある場合は1件目のみ勤務先フィールド、それ以降は拡張リストに保存
					Map<String, String> params = new HashMap<>();
					// In the first work row, company, title, department and phonetic name go to
					// the basic fields. Office location, job description and symbol have no basic
					// field, so they go to the extension map on every row.
					if (company != null) {
						if (!setWork) {
							address.putAddressBasicParam(
									"sync:company_name",
									company);
						} else {
							params.put(
									"syncaddrext:company_name",
									company);
						}
					}
					if (title != null) {
						if (!setWork) {
							address.putAddressBasicParam(
									"sync:company_position",
									title);
						} else {
							params.put(
									"syncaddrext:company_position",
									title);
						}
					}
					if (department != null) {
						if (!setWork) {
							address.putAddressBasicParam(
									"sync:company_post",
									department);
						} else {
							params.put(
									"syncaddrext:company_post",
									department);
						}
					}
					if (phoneticName != null) {
						if (!setWork) {
							address.putAddressBasicParam(
									"sync:company_name_kana",
									phoneticName);
						} else {
							params.put(
									"syncaddrext:company_name_kana",
									phoneticName);
						}
					}
					if (officeLocation != null) {
						params.put(
								"syncaddrext:company_office_location",
								officeLocation);
					}
					if (jobDescription != null) {
						params.put(
								"syncaddrext:company_job_description",
								jobDescription);
					}
					if (symbol != null) {
						params.put(
								"syncaddrext:company_symbol",
								symbol);
					}

					// Each work row adds one org_work entry, including the first one. That entry
					// can be an empty map when the first row held only basic-field values.
					address.addAddressExtParamList(
							"syncaddrext:org_work", params);

					// This is set after all fields of the row are handled, so one row never splits
					// between basic and extension keys.
					setWork = true;

				} else if (type == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER) {
					// その他

					Map<String, String> params = new HashMap<>();
					// Other and custom rows never use the basic fields, however many there are.
					if (company != null) {
						params.put(
								"syncaddrext:org_other_company",
								company);
					}
					if (title != null) {
						params.put(
								"syncaddrext:org_other_title",
								title);
					}
					if (department != null) {
						params.put(
								"syncaddrext:org_other_department",
								department);
					}
					if (phoneticName != null) {
						params.put(
								"syncaddrext:org_other_phonetic_name",
								phoneticName);
					}
					if (officeLocation != null) {
						params.put(
								"syncaddrext:org_other_office_location",
								officeLocation);
					}
					if (jobDescription != null) {
						params.put(
								"syncaddrext:org_other_job_description",
								jobDescription);
					}
					if (symbol != null) {
						params.put(
								"syncaddrext:org_other_symbol",
								symbol);
					}

					address.addAddressExtParamList(
							"syncaddrext:org_other", params);

				} else if (type == ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM) {
					// カスタム

					String label = map.get(
							ContactsContract.CommonDataKinds.Organization.LABEL);

					// The label is optional. The entry is still added without it.
					Map<String, String> params = new HashMap<>();
					if (label != null) {
						params.put(
								"syncaddrext:org_custom_label",
								label);
					}
					if (company != null) {
						params.put(
								"syncaddrext:org_custom_company",
								company);
					}
					if (title != null) {
						params.put(
								"syncaddrext:org_custom_title",
								title);
					}
					if (department != null) {
						params.put(
								"syncaddrext:org_custom_department",
								department);
					}
					if (phoneticName != null) {
						params.put(
								"syncaddrext:org_custom_phonetic_name",
								phoneticName);
					}
					if (officeLocation != null) {
						params.put(
								"syncaddrext:org_custom_office_location",
								officeLocation);
					}
					if (jobDescription != null) {
						params.put(
								"syncaddrext:org_custom_job_description",
								jobDescription);
					}
					if (symbol != null) {
						params.put(
								"syncaddrext:org_custom_symbol",
								symbol);
					}

					address.addAddressExtParamList(
							"syncaddrext:org_custom", params);
				}
			}
		}
	}

	/**
	 * Maps Phone rows. Home, mobile, work, work fax and home fax each have one basic field, which
	 * takes the first number of that type. Later numbers of that type, and all other types, go to
	 * extension lists. For example, two TYPE_MOBILE rows "A" then "B" give sync:mobile_phone_no =
	 * "A", plus one syncaddrext:mobile_phone_no entry holding {syncaddrext:mobile_phone_no: "B"}.
	 */
	private void setPhone(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		// There is one flag per basic field, so a home number never blocks the first mobile or
		// work number.
		boolean setHome = false;
		boolean setFax = false;
		boolean setMobile = false;
		boolean setWork = false;
		boolean setWorkFax = false;
		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			// A missing or unparsable TYPE leaves -1, which matches no branch, so the number is
			// dropped.
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.Phone.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String number = map.get(
					ContactsContract.CommonDataKinds.Phone.NUMBER);
			// A row without a number is skipped before it can claim a basic slot.
			if (number == null) {
				continue;
			}

			// TYPE_HOME and TYPE_FAX_HOME use separate slots: sync:tele_phone_no and sync:fax_no.
			if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
				// 複数ある場合は1件目のみ自宅電話番号フィールド、それ以降は拡張リストに保存
				if (setHome) {
					Map<String, String> params = new HashMap<>();

					params.put(
							"syncaddrext:tele_phone_no",
							number);

					address.addAddressExtParamList(
							"syncaddrext:tele_phone_no", params);
				} else {
					address.putAddressBasicParam(
							"sync:tele_phone_no",
							number);

					setHome = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
				// 複数ある場合は1件目のみ携帯電話フィールド、それ以降は拡張リストに保存
				if (setMobile) {
					Map<String, String> params = new HashMap<>();

					params.put(
							"syncaddrext:mobile_phone_no",
							number);

					address.addAddressExtParamList(
							"syncaddrext:mobile_phone_no", params);
				} else {
					address.putAddressBasicParam(
							"sync:mobile_phone_no",
							number);

					setMobile = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
				// 複数ある場合は1件目のみ職場電話フィールド、それ以降は拡張リストに保存
				if (setWork) {
					Map<String, String> params = new HashMap<>();

					params.put(
							"syncaddrext:company_tele_phone_no",
							number);

					address.addAddressExtParamList(
							"syncaddrext:company_tele_phone_no", params);
				} else {
					address.putAddressBasicParam(
							"sync:company_tele_phone_no",
							number);

					setWork = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK) {
				// 複数ある場合は1件目のみ職場FAXフィールド、それ以降は拡張リストに保存
				if (setWorkFax) {
					Map<String, String> params = new HashMap<>();

					params.put(
							"syncaddrext:company_fax_no",
							number);

					address.addAddressExtParamList(
							"syncaddrext:company_fax_no", params);
				} else {
					address.putAddressBasicParam(
							"sync:company_fax_no",
							number);

					setWorkFax = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME) {
				// 複数ある場合は1件目のみFAXフィールド、それ以降は拡張リストに保存
				if (setFax) {
					Map<String, String> params = new HashMap<>();

					params.put(
							"syncaddrext:fax_no",
							number);

					address.addAddressExtParamList(
							"syncaddrext:fax_no", params);
				} else {
					address.putAddressBasicParam(
							"sync:fax_no",
							number);

					setFax = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_PAGER) {
				// ポケベル
				Map<String, String> params = new HashMap<>();

				// For extension-only types, each number becomes a one-entry map under a key equal
				// to the list name.
				params.put(
						"syncaddrext:phone_pager",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_pager", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK) {
				// コールバック
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_callback",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_callback", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CAR) {
				// 車載電話
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_car",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_car", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN) {
				// 本社
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_company_main",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_company_main", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_ISDN) {
				// ISDN
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_isdn",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_isdn", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MAIN) {
				// メイン
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_main",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_main", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX) {
				// その他のFAX
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_fax_other",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_fax_other", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_RADIO) {
				// 無線
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_radio",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_radio", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_TELEX) {
				// テレックス
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_telex",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_telex", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD) {
				// TTY_TDD
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_tty_tdd",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_tty_tdd", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
				// 仕事用携帯
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_work_mobile",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_work_mobile", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER) {
				// 仕事用ポケベル
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_work_pager",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_work_pager", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT) {
				// アシスタント
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_assistant",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_assistant", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MMS) {
				// MMS
				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_mms",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_mms", params);
			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER) {
				// その他

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:phone_other",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_other", params);

			} else if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
				// カスタム

				String label = map.get(
						ContactsContract.CommonDataKinds.Phone.LABEL);

				// A custom entry always carries the number. The label is added only when it is
				// present.
				Map<String, String> params = new HashMap<>();
				if (label != null) {
					params.put(
							"syncaddrext:phone_custom_label",
							label);
				}
				params.put(
						"syncaddrext:phone_custom_number",
						number);

				address.addAddressExtParamList(
						"syncaddrext:phone_custom", params);
			}
		}
	}

	/**
	 * Maps Relation rows. Every known type goes only to its own extension list. There are no basic
	 * fields, so order and duplicates keep one entry per row.
	 */
	private void setRelation(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			// A missing or unparsable TYPE leaves -1, and the row adds nothing.
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.Relation.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String name = map.get(
					ContactsContract.CommonDataKinds.Relation.NAME);

			if (type == ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT) {
				// アシスタント

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_assistant",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_assistant", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_BROTHER) {
				// 兄弟

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_brother",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_brother", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_CHILD) {
				// 子

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_child",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_child", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER) {
				// 同居パートナー

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_domestic_partner",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_domestic_partner", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_FATHER) {
				// 父

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_father",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_father", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_FRIEND) {
				// フレンド

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_friend",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_friend", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_MANAGER) {
				// マネージャー

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_manager",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_manager", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_MOTHER) {
				// 母

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_mother",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_mother", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_PARENT) {
				// 親

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_parent",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_parent", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_PARTNER) {
				// パートナー

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_partner",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_partner", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_REFERRED_BY) {
				// ReferredBy

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_referred_by",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_referred_by", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_RELATIVE) {
				// 親戚

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_relative",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_relative", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_SISTER) {
				// 姉妹

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_sister",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_sister", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE) {
				// 配偶者

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:relation_spouse",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_spouse", params);

			} else if (type == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM) {
				// カスタム

				Map<String, String> params = new HashMap<>();

				// The label is optional, and the name key is written whether or not the label
				// exists.
				String label = map.get(
						ContactsContract.CommonDataKinds.Relation.LABEL);
				if (label != null) {
					params.put(
							"syncaddrext:relation_custom_label",
							label);
				}
				params.put(
						"syncaddrext:relation_custom_name",
						name);

				address.addAddressExtParamList(
						"syncaddrext:relation_custom", params);
			}
		}
	}

	/**
	 * Maps SipAddress rows. Home, work, other and custom each go to an extension list, and no
	 * basic field is set.
	 */
	private void setSipAddress(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			// A missing or unparsable TYPE leaves -1, and the row adds nothing.
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.SipAddress.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String sipAddress = map.get(
					ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
			// A row without an address is skipped, whatever its type.
			if (sipAddress == null) {
				continue;
			}

			if (type == ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME) {
				// 自宅

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:sipaddress_home",
						sipAddress);

				address.addAddressExtParamList(
						"syncaddrext:sipaddress_home", params);

			} else if (type == ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK) {
				// 仕事用

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:sipaddress_work",
						sipAddress);

				address.addAddressExtParamList(
						"syncaddrext:sipaddress_work", params);

			} else if (type == ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER) {
				// その他

				Map<String, String> params = new HashMap<>();

				params.put(
						"syncaddrext:sipaddress_other",
						sipAddress);

				address.addAddressExtParamList("syncaddrext:sipaddress_other", params);

			} else if (type == ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM) {
				// カスタム

				String label = map.get(
						ContactsContract.CommonDataKinds.SipAddress.LABEL);

				Map<String, String> params = new HashMap<>();
				if (label != null) {
					params.put(
							"syncaddrext:sipaddress_custom_label",
							label);
				}
				params.put(
						"syncaddrext:sipaddress_custom_sip_address",
						sipAddress);

				address.addAddressExtParamList(
						"syncaddrext:sipaddress_custom", params);
			}
		}
	}

	/**
	 * Maps StructuredName rows. This method has no TYPE column to check. The first row with any
	 * name part fills the basic first name, last name and their kana fields. Every such row,
	 * including the first, adds one syncaddrext:name entry.
	 */
	private void setStructuredName(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		// This is set by the first row that has any name part, even a row holding only a display
		// name. In that case a later row's given name goes to the extension map and
		// sync:first_name stays unset.
		boolean setName = false;
		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			String displayName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
			String givenName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
			String familyName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
			String prefix = map.get(
					ContactsContract.CommonDataKinds.StructuredName.PREFIX);
			String middleName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME);
			String suffix = map.get(
					ContactsContract.CommonDataKinds.StructuredName.SUFFIX);
			String phoneticGivenName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME);
			String phoneticMiddleName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME);
			String phoneticFamilyName = map.get(
					ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME);

			// A row with every part null is skipped, and it leaves the basic fields free for the
			// next row.
			if (displayName != null
					|| givenName != null
					|| familyName != null
					|| prefix != null
					|| middleName != null
					|| suffix != null
					|| phoneticGivenName != null
					|| phoneticMiddleName != null
					|| phoneticFamilyName != null) {
				// 名前が全てnullの場合は保存しない

				Map<String, String> params = new HashMap<>();
				// In the first row, given and family names go to the basic fields. In later rows
				// they go under matching syncaddrext keys in the same entry.
				if (givenName != null) {
					if (!setName) {
						address.putAddressBasicParam(
								"sync:first_name",
								givenName);
					} else {
						params.put(
								"syncaddrext:first_name",
								givenName);
					}
				}
				if (familyName != null) {
					if (!setName) {
						address.putAddressBasicParam(
								"sync:last_name",
								familyName);
					} else {
						params.put(
								"syncaddrext:last_name",
								familyName);
					}
				}
				// Prefix, middle name, suffix, phonetic middle name and display name have no basic
				// field, so they are always written to the extension map.
				if (prefix != null) {
					params.put(
							"syncaddrext:prefix",
							prefix);
				}
				if (middleName != null) {
					params.put(
							"syncaddrext:middle_name",
							middleName);
				}
				if (suffix != null) {
					params.put(
							"syncaddrext:suffix",
							suffix);
				}
				if (phoneticGivenName != null) {
					if (!setName) {
						address.putAddressBasicParam(
								"sync:first_name_kana",
								phoneticGivenName);
					} else {
						params.put(
								"syncaddrext:first_name_kana",
								phoneticGivenName);
					}
				}
				if (phoneticMiddleName != null) {
					params.put(
							"syncaddrext:phonetic_middle_name",
							phoneticMiddleName);
				}
				if (phoneticFamilyName != null) {
					if (!setName) {
						address.putAddressBasicParam(
								"sync:last_name_kana",
								phoneticFamilyName);
					} else {
						params.put(
								"syncaddrext:last_name_kana",
								phoneticFamilyName);
					}
				}
				if (displayName != null) {
					params.put(
							"syncaddrext:display_name",
							displayName);
				}

				// For example, two rows with given names "A" and "B" give sync:first_name = "A".
				// They also give two name entries: the first without a first_name key, and the
				// second with syncaddrext:first_name = "B".
				address.addAddressExtParamList(
						"syncaddrext:name", params);

				// This is set after the whole row is handled, so the basic and extension fields of
				// one row never mix.
				setName = true;
			}
		}
	}

}
