package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.Context;
import android.provider.ContactsContract;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/*
 * Helpers that copy contact data rows (email, event, group membership, IM, nickname and note)
 * into an AddressDetail.
 */
public class AddressManager {

	/**
	 * Copies email rows into the address. The rows are handled in list order, and that order
	 * decides which home address and which mobile address become the single basic value. A row
	 * with a null address adds nothing. So does a row whose type is not home, mobile, work, other
	 * or custom. Example: home rows "a" then "b" give sync:e_mail_addr = "a" and one
	 * syncaddrext:e_mail_addr entry holding "b".
	 */
	private void setEmail(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		// 既設のパラメータ以外は、拡張パラメータ（syncaddrext:）に登録する。
		// 最初に見つかった自宅メールアドレスのみ既設のパラメータ、それ以外は拡張パラメータに登録
		boolean isSetHomeEmail = false;
		// 最初に見つかったmobileメールアドレスのみ既設のパラメータ、それ以外は拡張パラメータに登録
		boolean isSetMobileEmail = false;
		for (Map<String, String> detail : detailList) {
			String typeString = detail
					.get(ContactsContract.CommonDataKinds.Email.DATA2);
			int type;
			// Integer.parseInt throws NumberFormatException for a null or non-numeric DATA2. The
			// stack trace is printed and the type becomes -1, which matches no branch below, so
			// the row is skipped rather than stopping the loop.
			try {
				type = Integer.parseInt(typeString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				type = -1;
			}
			String value = detail
					.get(ContactsContract.CommonDataKinds.Email.DATA1);

			if (value != null) {
				if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
					// Only the first home address goes to sync:e_mail_addr. Every later one is
					// appended to the extension list, so a second home address never overwrites
					// the first.
					if (isSetHomeEmail) {
						// 既に自宅メールアドレス登録済の場合
						Map<String, String> memberMap = new HashMap<String, String>();
						memberMap.put("syncaddrext:e_mail_addr", value);
						address.addAddressExtParamList("syncaddrext:e_mail_addr",
								memberMap);
					} else {
						// 未だ登録されていない場合
						address.putAddressBasicParam(
								"sync:e_mail_addr", value);
						isSetHomeEmail = true;
					}
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE) {
					// This follows the same first-wins rule as home addresses, for
					// sync:mobile_mail_addr.
					if (isSetMobileEmail) {
						// 既にmobileメールアドレス登録済の場合
						Map<String, String> memberMap = new HashMap<String, String>();
						memberMap.put("syncaddrext:mobile_mail_addr", value);
						address.addAddressExtParamList("syncaddrext:mobile_mail_addr",
								memberMap);
					} else {
						// 未だ登録されていない場合
						address.putAddressBasicParam(
								"sync:mobile_mail_addr", value);
						isSetMobileEmail = true;
					}
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_WORK) {
					// Work and other addresses have no basic parameter. Each row always becomes
					// its own extension entry, and duplicates are kept.
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:email_work", value);
					address.addAddressExtParamList("syncaddrext:email_work", memberMap);
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:email_other", value);
					address.addAddressExtParamList("syncaddrext:email_other", memberMap);
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
					// When DATA3 is null the label key is left out, so a custom entry may hold
					// only syncaddrext:email_custom_address.
					String customLabel = detail
							.get(ContactsContract.CommonDataKinds.Email.DATA3);
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:email_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:email_custom_address", value);
					address.addAddressExtParamList("syncaddrext:email_custom",
							memberMap);
				}
			}
		}
	}

	/**
	 * Every event row goes to the extension list and none goes to a basic parameter. A null or
	 * non-numeric DATA2 gives -1, and the row is skipped. Types other than birthday, anniversary,
	 * other and custom are also skipped.
	 */
	private void setEvent(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}
		
		for (Map<String, String> detail : detailList) {
			String typeString = detail
					.get(ContactsContract.CommonDataKinds.Event.DATA2);
			int type;
			try {
				type = Integer.parseInt(typeString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				type = -1;
			}
			String startDate = detail
					.get(ContactsContract.CommonDataKinds.Event.DATA1);

			if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:event_birthday", startDate);
				address.addAddressExtParamList("syncaddrext:event_birthday",
						memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:event_anniversary", startDate);
				address.addAddressExtParamList(
						"syncaddrext:event_anniversary", memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:event_other", startDate);
				address.addAddressExtParamList("syncaddrext:event_other",
						memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
				String customLabel = detail
						.get(ContactsContract.CommonDataKinds.Event.DATA3);
				Map<String, String> memberMap = new HashMap<String, String>();
				if (customLabel != null) {
					memberMap.put("syncaddrext:event_custom_label", customLabel);
				}
				memberMap.put("syncaddrext:event_custom_date", startDate);
				address.addAddressExtParamList("syncaddrext:event_custom",
						memberMap);
			}
		}
	}

	/**
	 * Adds one syncaddrext:group entry for each membership row whose DATA1 is not null and whose
	 * group resolves to a title. Rows whose group has no title add nothing.
	 */
	private void setGroupMembership(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address, Context context) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		for (Map<String, String> detail : detailList) {
			String groupId = detail
					.get(ContactsContract.CommonDataKinds.GroupMembership.DATA1);
			if (groupId != null) {
				// The result is read as at least three entries: [0] the title, [1] the account
				// type and [2] the account name. Only [0] is checked for null, so the two account
				// fields can be stored as null values.
				String[] groupInfo = getGroupById(context, groupId);
				// DATA1(GROUPID)からグループ名を取得、グループ名が取得できない場合は処理をしない
				if (groupInfo[0] != null) {
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:group_title", groupInfo[0]);
					memberMap.put("syncaddrext:group_account_type", groupInfo[1]);
					memberMap.put("syncaddrext:group_account_name", groupInfo[2]);
					address.addAddressExtParamList("syncaddrext:group",
							memberMap);
				}
			}
		}
	}

	/**
	 * Copies IM rows into extension entries whose key joins the type and the protocol. Example:
	 * TYPE_WORK with PROTOCOL_SKYPE gives syncaddrext:im_work_skype. No IM row ever becomes a
	 * basic parameter. A row is skipped if its DATA1 is null, if its type is not home, work, other
	 * or custom, or if its protocol is none of those listed.
	 */
	private void setIm(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		for (Map<String, String> detail : detailList) {
			String typeString = detail
					.get(ContactsContract.CommonDataKinds.Im.DATA2);
			int type;
			try {
				type = Integer.parseInt(typeString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				type = -1;
			}
			String protocolString = detail
					.get(ContactsContract.CommonDataKinds.Im.DATA5);
			int protocol;
			// A null or non-numeric DATA5 becomes -1, the same value as the platform's
			// PROTOCOL_CUSTOM. Such rows therefore take the custom-protocol branch instead of
			// being skipped.
			try {
				protocol = Integer.parseInt(protocolString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				protocol = -1;
			}
			String data = detail
					.get(ContactsContract.CommonDataKinds.Im.DATA1);

			// A null DATA1 skips the row whatever its type and protocol, so no IM entry is ever
			// stored without data.
			if (data == null) {
				// データが無い場合は登録しない
				continue;
			}

			if (type == ContactsContract.CommonDataKinds.Im.TYPE_HOME) {
				if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM) {
					// AIM
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_aim", data);
					address.addAddressExtParamList("syncaddrext:im_home_aim",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) {
					// MSN
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_msn", data);
					address.addAddressExtParamList("syncaddrext:im_home_msn",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO) {
					// YAHOO
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_yahoo", data);
					address.addAddressExtParamList("syncaddrext:im_home_yahoo",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
					// SKYPE
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_skype", data);
					address.addAddressExtParamList("syncaddrext:im_home_skype",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ) {
					// QQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_qq", data);
					address.addAddressExtParamList("syncaddrext:im_home_qq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK) {
					// GOOGLE_TALK
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_google_talk", data);
					address.addAddressExtParamList(
							"syncaddrext:im_home_google_talk", memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ) {
					// ICQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_icq", data);
					address.addAddressExtParamList("syncaddrext:im_home_icq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) {
					// JABBER
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_jabber", data);
					address.addAddressExtParamList("syncaddrext:im_home_jabber",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING) {
					// NETMEETING
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_home_netmeeting", data);
					address.addAddressExtParamList(
							"syncaddrext:im_home_netmeeting", memberMap);
				} else if (protocol == -1) {
					String customProtocol = detail
							.get(ContactsContract.CommonDataKinds.Im.DATA6);
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customProtocol != null) {
						memberMap.put("syncaddrext:im_home_custom_protocol", customProtocol);
					}
					memberMap.put("syncaddrext:im_home_custom_data", data);
					address.addAddressExtParamList("syncaddrext:im_home_custom",
							memberMap);
				}
			} else if (type == ContactsContract.CommonDataKinds.Im.TYPE_WORK) {
				if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM) {
					// AIM
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_aim", data);
					address.addAddressExtParamList("syncaddrext:im_work_aim",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) {
					// MSN
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_msn", data);
					address.addAddressExtParamList("syncaddrext:im_work_msn",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO) {
					// YAHOO
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_yahoo", data);
					address.addAddressExtParamList("syncaddrext:im_work_yahoo",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
					// SKYPE
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_skype", data);
					address.addAddressExtParamList("syncaddrext:im_work_skype",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ) {
					// QQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_qq", data);
					address.addAddressExtParamList("syncaddrext:im_work_qq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK) {
					// GOOGLE_TALK
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_google_talk", data);
					address.addAddressExtParamList(
							"syncaddrext:im_work_google_talk", memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ) {
					// ICQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_icq", data);
					address.addAddressExtParamList("syncaddrext:im_work_icq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) {
					// JABBER
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_jabber", data);
					address.addAddressExtParamList("syncaddrext:im_work_jabber",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING) {
					// NETMEETING
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_work_netmeeting", data);
					address.addAddressExtParamList(
							"syncaddrext:im_work_netmeeting", memberMap);
				} else if (protocol == -1) {
					String customProtocol = detail
							.get(ContactsContract.CommonDataKinds.Im.DATA6);
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customProtocol != null) {
						memberMap.put("syncaddrext:im_work_custom_protocol",
								customProtocol);
					}
					memberMap.put("syncaddrext:im_work_custom_data", data);
					address.addAddressExtParamList("syncaddrext:im_work_custom",
							memberMap);
				}
			} else if (type == ContactsContract.CommonDataKinds.Im.TYPE_OTHER) {
				if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM) {
					// AIM
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_aim", data);
					address.addAddressExtParamList("syncaddrext:im_other_aim",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) {
					// MSN
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_msn", data);
					address.addAddressExtParamList("syncaddrext:im_other_msn",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO) {
					// YAHOO
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_yahoo", data);
					address.addAddressExtParamList("syncaddrext:im_other_yahoo",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
					// SKYPE
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_skype", data);
					address.addAddressExtParamList("syncaddrext:im_other_skype",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ) {
					// QQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_qq", data);
					address.addAddressExtParamList("syncaddrext:im_other_qq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK) {
					// GOOGLE_TALK
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_google_talk", data);
					address.addAddressExtParamList(
							"syncaddrext:im_other_google_talk", memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ) {
					// ICQ
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_icq", data);
					address.addAddressExtParamList("syncaddrext:im_other_icq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) {
					// JABBER
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_jabber", data);
					address.addAddressExtParamList("syncaddrext:im_other_jabber",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING) {
					// NETMEETING
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:im_other_netmeeting", data);
					address.addAddressExtParamList(
							"syncaddrext:im_other_netmeeting", memberMap);
				} else if (protocol == -1) {
					String customProtocol = detail
							.get(ContactsContract.CommonDataKinds.Im.DATA6);
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customProtocol != null) {
						memberMap.put("syncaddrext:im_other_custom_protocol",
								customProtocol);
					}
					memberMap.put("syncaddrext:im_other_custom_data", data);
					address.addAddressExtParamList("syncaddrext:im_other_custom",
							memberMap);
				}
			} else if (type == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM) {
				// The label is read once for all protocols. Every custom-type entry carries it
				// under the shared key syncaddrext:im_custom_label, while the data key names the
				// protocol.
				String customLabel = detail
						.get(ContactsContract.CommonDataKinds.Im.DATA3);
				if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM) {
					// AIM
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_aim", data);
					address.addAddressExtParamList("syncaddrext:im_custom_aim",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN) {
					// MSN
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_msn", data);
					address.addAddressExtParamList("syncaddrext:im_custom_msn",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO) {
					// YAHOO
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_yahoo", data);
					address.addAddressExtParamList("syncaddrext:im_custom_yahoo",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
					// SKYPE
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_skype", data);
					address.addAddressExtParamList("syncaddrext:im_custom_skype",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ) {
					// QQ
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_qq", data);
					address.addAddressExtParamList("syncaddrext:im_custom_qq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK) {
					// GOOGLE_TALK
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_google_talk", data);
					address.addAddressExtParamList(
							"syncaddrext:im_custom_google_talk", memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ) {
					// ICQ
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_icq", data);
					address.addAddressExtParamList("syncaddrext:im_custom_icq",
							memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER) {
					// JABBER
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_jabber", data);
					address.addAddressExtParamList(
							"syncaddrext:im_custom_jabber", memberMap);
				} else if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING) {
					// NETMEETING
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					memberMap.put("syncaddrext:im_custom_netmeeting", data);
					address.addAddressExtParamList(
							"syncaddrext:im_custom_netmeeting", memberMap);
				} else if (protocol == -1) {
					String customProtocol = detail
							.get(ContactsContract.CommonDataKinds.Im.DATA6);
					Map<String, String> memberMap = new HashMap<String, String>();
					if (customLabel != null) {
						memberMap.put("syncaddrext:im_custom_label", customLabel);
					}
					if (customProtocol != null) {
						memberMap.put("syncaddrext:im_custom_custom_protocol",
								customProtocol);
					}
					memberMap.put("syncaddrext:im_custom_custom_data", data);
					address.addAddressExtParamList(
							"syncaddrext:im_custom_custom", memberMap);
				}
			}
		}
	}

	/**
	 * Copies nickname rows into the address. In list order, the first default nickname becomes the
	 * basic value.
	 */
	private void setNickname(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		boolean isSetNickname = false;
		for (Map<String, String> detail : detailList) {
			String typeString = detail
					.get(ContactsContract.CommonDataKinds.Nickname.DATA2);
			int type;
			// Unlike the other helpers, a null DATA2 counts as TYPE_DEFAULT instead of being
			// skipped. Only a DATA2 that is present but not numeric gives -1 and skips the row.
			if (typeString != null) {
				try {
					type = Integer.parseInt(typeString);
				} catch (Throwable e) {
					DebugUtil.printStackTrace(e);
					type = -1;
				}
			} else {
				// デフォルトはユーザーが定義したニックネーム
				type = ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT;
			}
			String name = detail
					.get(ContactsContract.CommonDataKinds.Nickname.DATA1);

			// A null DATA1 skips the row after the type is worked out, so it neither fills nor
			// blocks sync:nick_name.
			if (name == null) {
				continue;
			}

			// Only the first default nickname goes to sync:nick_name, and later ones are appended
			// as extension entries. A row with a null DATA2 competes here like any explicit
			// TYPE_DEFAULT row.
			if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT) {
				// ユーザーが定義したニックネーム
				if (isSetNickname) {
					// 既にニックネーム登録済の場合
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:nick_name", name);
					address.addAddressExtParamList("syncaddrext:nick_name",
							memberMap);
				} else {
					// 未だ登録されていない場合
					address.putAddressBasicParam(
							"sync:nick_name", name);
					isSetNickname = true;
				}
			} else if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_OTHER_NAME) {
				// 既知の名前（ミドルネーム、または友人の呼び方など）
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:nick_name_other_name", name);
				address.addAddressExtParamList(
						"syncaddrext:nick_name_other_name", memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_MAINDEN_NAME) {
				// 旧姓
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:nick_name_maiden_name", name);
				address.addAddressExtParamList(
						"syncaddrext:nick_name_maiden_name", memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_SHORT_NAME) {
				// 短縮名
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:nick_name_short_name", name);
				address.addAddressExtParamList(
						"syncaddrext:nick_name_short_name", memberMap);
			}  else if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_INITIALS) {
				// 頭文字
				Map<String, String> memberMap = new HashMap<String, String>();
				memberMap.put("syncaddrext:nick_name_initials", name);
				address.addAddressExtParamList("syncaddrext:nick_name_initials",
						memberMap);
			} else if (type == ContactsContract.CommonDataKinds.Nickname.TYPE_CUSTOM) {
				// When DATA3 is null the label key is left out, and the name key is always
				// present.
				String customLabel = detail
						.get(ContactsContract.CommonDataKinds.Nickname.DATA3);
				Map<String, String> memberMap = new HashMap<String, String>();
				if (customLabel != null) {
					memberMap.put("syncaddrext:nick_name_custom_label",
							customLabel);
				}
				memberMap.put("syncaddrext:nick_name_custom_name", name);
				address.addAddressExtParamList("syncaddrext:nick_name_custom",
						memberMap);
			}
		}
	}
	
	/**
	 * Note rows carry no type. The first non-null note in list order becomes sync:comment, and
	 * each later one becomes a syncaddrext:comment entry. Example: notes "a", null, "b" give
	 * sync:comment = "a" and one extension entry holding "b".
	 */
	private void setNote(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		boolean isSetNote = false;
		for (Map<String, String> detail : detailList) {
			String note = detail
					.get(ContactsContract.CommonDataKinds.Note.DATA1);

			if (note != null) {
				if (isSetNote) {
					// 既にノート登録済の場合
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:comment", note);
					address.addAddressExtParamList("syncaddrext:comment", memberMap);
				} else {
					// 未だ登録されていない場合
					address.putAddressBasicParam(
							"sync:comment", note);
					isSetNote = true;
				}
			}
		}
	}

}
