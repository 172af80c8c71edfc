package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Builds the ContentProviderOperation batch for restoring one contact, and looks up contact
 * groups. Every data row built here takes its raw contact id by back reference to result index 0.
 * So the raw contact insert from addContactsInfo has to be the first op in the list.
 */
public class AddressManager {

    /**
     * グループ情報からグループIDを取得.
     * タイトル・アカウント種別・アカウント名で検索し、見つからなければ条件を順に緩めて再検索する.
     */
    private String[] getGroupIdsByGroupInfo(Context context, String name, String accountType, String accountName) {

    	// String.valueOf turns a null argument into the text "null", which is then quoted. So a
    	// null title, type or account never matches a NULL column; it only matches a stored value
    	// that is literally "null".
    	String WHERE_TITLE = ContactsContract.Groups.TITLE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
    	String WHERE_ACCOUNT_TYPE = ContactsContract.Groups.ACCOUNT_TYPE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(accountType));
    	String WHERE_ACCOUNT_NAME = ContactsContract.Groups.ACCOUNT_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(accountName));

    	StringBuilder buff = new StringBuilder(128);
    	String query;
    	String[] res;
    	// Pass 1 requires title, account type and account name to all match. Each later pass drops
    	// the last condition, so a group with the right title is still found under another account
    	// name (pass 2) or any account at all (pass 3). Every pass excludes rows flagged deleted.
    	buff.append(WHERE_TITLE).append(" AND ")
    		.append(WHERE_ACCOUNT_TYPE).append(" AND ")
    		.append(WHERE_ACCOUNT_NAME).append(" AND ")
    		.append(ContactsContract.Groups.DELETED + "=0");
    	query = buff.toString();
    	// A null result means nothing matched. On a hit, this method reads index 0 and 1 for
    	// logging and index 2 for the My Contacts test.
    	res = getGroupIds(context, query);
    	if (res != null) {
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(1):  id=%s sourceid=%s", String.valueOf(res[0]), String.valueOf(res[1]));
    		// For a com.google request whose hit has the My Contacts system title at index 2, the
    		// result becomes a one-element array holding that title. Callers test ids[0] for it,
    		// so in that case ids[0] is not a row id and the length is 1. The test uses the
    		// requested account type, not the found group's.
    		if (accountType != null && accountType.equalsIgnoreCase("com.google") &&
    				res[2] != null && res[2].equalsIgnoreCase("System Group: My Contacts")) {
    			res = new String[] {"System Group: My Contacts"};
    		}
    		return res;
    	}else{
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(1):  id=null sourceid=null");
    	}

    	// Reset and reuse the builder; the 128-char capacity is kept.
    	buff.delete(0, buff.length());
    	buff.append(WHERE_TITLE).append(" AND ")
    		.append(WHERE_ACCOUNT_TYPE).append(" AND ")
    		.append(ContactsContract.Groups.DELETED + "=0");
    	query = buff.toString();
    	res = getGroupIds(context, query);
    	if (res != null) {
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(2):  id=%s sourceid=%s", String.valueOf(res[0]), String.valueOf(res[1]));
    		if (accountType != null && accountType.equalsIgnoreCase("com.google") &&
    				res[2] != null && res[2].equalsIgnoreCase("System Group: My Contacts")) {
    			res = new String[] {"System Group: My Contacts"};
    		}
    		return res;
    	}else{
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(2):  id=null sourceid=null");
    	}

    	buff.delete(0, buff.length());
    	buff.append(WHERE_TITLE).append(" AND ")
    		.append(ContactsContract.Groups.DELETED + "=0");
    	query = buff.toString();
    	res = getGroupIds(context, query);
    	if (res != null) {
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(3):  id=%s sourceid=%s", String.valueOf(res[0]), String.valueOf(res[1]));
    		if (accountType != null && accountType.equalsIgnoreCase("com.google") &&
    				res[2] != null && res[2].equalsIgnoreCase("System Group: My Contacts")) {
    			res = new String[] {"System Group: My Contacts"};
    		}
    		return res;
    	}else{
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(3):  id=null sourceid=null");
    	}

        // Null only when all three passes found nothing.
        return null;
    }

    /**
     * グループIDからグループ情報(タイトル・アカウント種別・アカウント名)を取得.
     */
    private String[] getGroupById(Context context, String id) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        // Result layout is [0] title, [1] account type, [2] account name. A missing column or no
        // matching row leaves that slot null, so callers always get a 3-element array, never null.
        String[] groups = new String[3];
        try {
            c = cr.query(ContactsContract.Groups.CONTENT_URI,
                    null, ContactsContract.Groups._ID + "=" + id, null, null);
            if (c.moveToNext()) {
                int idx = c.getColumnIndex(ContactsContract.Groups.TITLE);
                if (idx > -1) {
                    groups[0] = c.getString(idx);
                }
                idx = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);
                if (idx > -1) {
                    groups[1] = c.getString(idx);
                }
                idx = c.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
                if (idx > -1) {
                    groups[2] = c.getString(idx);
                }
            }
        } catch (Throwable t) {
        	// On any failure only slot 0 is cleared. Slots 1 and 2 may still hold values read
        	// before the failure, so test slot 0 to tell a failed lookup.
        	DebugUtil.printStackTrace(t);
            groups[0] = null;
        }finally{
            // The cursor is closed on every path, including after an exception.
            if(c != null){
                c.close();
            }
        }
        return groups;
    }

    /**
     * 連絡先ケース追加.
     */
    private void addContactsInfo(List<ContentProviderOperation> ops, AddressDetail addrData, Context context) {

        // Must be added before any data row, because the other builders back-reference result
        // index 0 for RAW_CONTACT_ID.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);
        // The account values are copied into the op now. A later setAccountType or setAccountName
        // on addrData, as addGroupMembership does, does not change this row.
        builder.withValue(RawContacts.ACCOUNT_TYPE, addrData.getAccountType());
        builder.withValue(RawContacts.ACCOUNT_NAME, addrData.getAccountName());
        ops.add(builder.build());
    }

    /**
     * メーアドレス追加.
     */
    private void addEmail(List<ContentProviderOperation> ops, AddressDetail addrData) {
        String value = null;

        // PCメール
        value = addrData.getAddressBasicParam("sync:e_mail_addr");
        // The single basic-field addresses go in before the list entries, so they come first in
        // the batch. A null basic value adds no row here, unlike a list entry.
        if (value != null) {
            addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_HOME, value, null);
        }

        // 携帯メール
        value = addrData.getAddressBasicParam("sync:mobile_mail_addr");
        if (value != null) {
            addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, value, null);
        }

        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // 携帯メール
        list = addrData.getAddressExtParamList("syncaddrext:mobile_mail_addr");
        // Each list entry becomes one row. A map lacking the key still yields a row with only its
        // type set, because addEmailOps skips a null address but always inserts.
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                value = map.get("syncaddrext:mobile_mail_addr");
                addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_MOBILE, value, null);
            }
        }

        // PCメール
        list = addrData.getAddressExtParamList("syncaddrext:e_mail_addr");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                value = map.get("syncaddrext:e_mail_addr");
                addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_HOME, value, null);
            }
        }

        // 勤務先メール
        list = addrData.getAddressExtParamList("syncaddrext:email_work");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                value = map.get("syncaddrext:email_work");
                addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_WORK, value, null);
            }
        }

        // その他メール
        list = addrData.getAddressExtParamList("syncaddrext:email_other");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                value = map.get("syncaddrext:email_other");
                addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_OTHER, value, null);
            }
        }

        // カスタムメール
        list = addrData.getAddressExtParamList("syncaddrext:email_custom");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                // Custom entries keep address and label under their own keys, not under the list
                // name.
                value = map.get("syncaddrext:email_custom_address");
                String label = map.get("syncaddrext:email_custom_label");
                addEmailOps(ops, ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM, value, label);
            }
        }
    }
    /**
     * メーアドレス追加処理.
     */
    private void addEmailOps(List<ContentProviderOperation> ops, int type, String value, String label) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Data.CONTENT_URI);
        // At apply time RAW_CONTACT_ID is taken from the result of op 0 in the same batch.
        builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        // The type is always written; address and label only when non-null. A null value still
        // produces a row.
        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE, type);
        if (value != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, value);
        }
        if (label != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, label);
        }
        ops.add(builder.build());
    }

    /**
     * イベント追加.
     */
    private void addEvent(List<ContentProviderOperation> ops, AddressDetail addrData) {
        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // 記念日
        list = addrData.getAddressExtParamList("syncaddrext:event_anniversary");
        // Same rules as email: each list entry becomes one Event row, and a missing date still
        // inserts a row of that type.
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:event_anniversary");
                addEventOps(ops, ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, value, null);
            }
        }

        // 誕生日
        list = addrData.getAddressExtParamList("syncaddrext:event_birthday");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:event_birthday");
                addEventOps(ops, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, value, null);
            }
        }

        // その他
        list = addrData.getAddressExtParamList("syncaddrext:event_other");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:event_other");
                addEventOps(ops, ContactsContract.CommonDataKinds.Event.TYPE_OTHER, value, null);
            }
        }

        // カスタム
        list = addrData.getAddressExtParamList("syncaddrext:event_custom");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                // Custom events read date and label from their own keys.
                String value = map.get("syncaddrext:event_custom_date");
                String label = map.get("syncaddrext:event_custom_label");
                addEventOps(ops, ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM, value, label);
            }
        }
    }

    /**
     * イベント追加処理.
     */
    private void addEventOps(List<ContentProviderOperation> ops, int type, String value, String label) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, type);
        if (value != null) {
            // The date string is stored as given; no format check or conversion happens here.
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE, value);
        }
        if (label != null) {
            builder.withValue(ContactsContract.CommonDataKinds.Event.LABEL, label);
        }
        ops.add(builder.build());
    }

    /**
     * GROUP追加.
     */
	private void addGroupMembership(List<ContentProviderOperation> ops, AddressDetail addrData,
            Context context) {

    	// flg stays true until the first entry resolves to an existing group. That group decides
    	// the contact's primary account. contacts records a later My Contacts hit that must be
    	// created under that account.
    	boolean flg = true;
    	boolean contacts = false;
    	// Titles with no existing group. They are created after the loop, once the primary account
    	// is known. The list is not deduplicated, so a title listed twice is passed twice.
    	LinkedList<String> adds = new LinkedList<String>();

    	String name;
    	String accountType = null;
        String accountName = null;

		List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:group");
		Iterator<Map<String, String>> itr;
		// A null or empty group list adds no membership at all, not even My Contacts.
		if (list != null && !list.isEmpty()) {
			for (itr = list.iterator(); itr.hasNext();) {
				Map<String, String> map = itr.next();
				name = map.get("syncaddrext:group_title");

				// Before a primary is chosen, each entry is looked up under its own stored
				// account. Afterwards every entry uses the primary account written to addrData
				// below.
				if (!flg) {
					accountType = addrData.getAccountType();
					accountName = addrData.getAccountName();
				} else {
					accountType = map.get("syncaddrext:group_account_type");
					accountName = map.get("syncaddrext:group_account_name");
				}

				DebugUtil.LOG.d("AddressManager", "addGroupMembership: groupName=%s accType=%s accName=%s",
						name, accountType, accountName);
				String[] ids = getGroupIdsByGroupInfo(context, name, accountType, accountName);
				DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> ids=%s", String.valueOf(ids != null));
				if (ids != null) {
					DebugUtil.LOG.d("AddressManager", "addGroupMembership: ->   id=%s", String.valueOf(ids[0]));
					// The My Contacts marker carries no row id to insert, so the entry is skipped.
					// Only once a primary exists does it request creation after the loop.
					if (ids[0] != null && ids[0].equalsIgnoreCase("System Group: My Contacts")) {
						if (!flg) {
							contacts = true;
						}
						continue;
					}
				}else{
					// Unresolved entries do not pick the primary. flg stays true, so the next
					// entry is still looked up under its own account.
					adds.add(name);
					DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> create group");
					continue;
				}

				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValue(Data.MIMETYPE,
						ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				// ids[0] is the row id of the matched group.
				builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ids[0]);
				ops.add(builder.build());

				if (flg) {
					// A 5-element result carries the found group's account type and name at
					// indexes 3 and 4. These replace the requested ones, so the primary is the
					// account the group actually lives in; with fewer elements the requested
					// values stay.
					if (ids.length == 5) {
						accountType = ids[3];
						accountName = ids[4];
					}
					// primary
					addrData.setAccountType(accountType);
					addrData.setAccountName(accountName);
					flg = false;
					if (accountType != null && accountType.equalsIgnoreCase("com.google")) {
						contacts = false;
					}
				}

			}

			// Queued last, so My Contacts is created after the titled groups.
			if (contacts) {
				adds.add("System Group: My Contacts");
				DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> create group(MY_CONTACTS)");
			}
			Iterator<String> itrs = adds.iterator();
			while (itrs.hasNext()) {
				name = itrs.next();
				// Creation uses addrData's account as it stands after the loop: the primary if one
				// was chosen, otherwise whatever addrData held on entry. A null result adds no
				// membership for that title.
				String[] ids = createGroupMembership(context, name, addrData.getAccountType(), addrData.getAccountName());
				if (ids != null) {
					DebugUtil.LOG.d("AddressManager", "addGroupMembership: ->   id=%s", String.valueOf(ids[0]));
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
					builder.withValue(Data.MIMETYPE,
							ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
					builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ids[0]);
					ops.add(builder.build());
				}
			}

		}
    }

    /**
     * IM追加.
     */
    private void addIm(List<ContentProviderOperation> ops, AddressDetail addrData) {

        // The call order fixes the order of IM rows in the batch: home, then work, then other,
        // then custom.
        addHomeIm(ops, addrData);

        addWorkIm(ops, addrData);

        addOtherIm(ops, addrData);

        addCustomIm(ops, addrData);
    }

    /**
     * IM(home)追加.
     */
    private void addHomeIm(List<ContentProviderOperation> ops, AddressDetail addrData) {
        // Each protocol has its own list, keyed by the same string inside each map. Every entry
        // becomes one home-type IM row with that protocol, and a map lacking the key still passes
        // a null value on.
        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // AOL
        list = addrData.getAddressExtParamList("syncaddrext:im_home_aim");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_aim");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM, value, null, null);
            }
        }

        // Windows Live
        list = addrData.getAddressExtParamList("syncaddrext:im_home_msn");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_msn");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN, value, null, null);
            }
        }

        // Yahoo!
        list = addrData.getAddressExtParamList("syncaddrext:im_home_yahoo");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_yahoo");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO, value, null, null);
            }
        }

        // Skype
        list = addrData.getAddressExtParamList("syncaddrext:im_home_skype");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_skype");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE, value, null, null);
            }
        }

        // QQ
        list = addrData.getAddressExtParamList("syncaddrext:im_home_qq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_qq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, value, null, null);
            }
        }

        // Google Talk
        list = addrData.getAddressExtParamList("syncaddrext:im_home_google_talk");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_google_talk");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, value, null, null);
            }
        }

        // ICQ
        list = addrData.getAddressExtParamList("syncaddrext:im_home_icq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_icq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ, value, null, null);
            }
        }

        // JABBER
        list = addrData.getAddressExtParamList("syncaddrext:im_home_jabber");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_jabber");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER, value, null, null);
            }
        }

        // NETMEETING
        list = addrData.getAddressExtParamList("syncaddrext:im_home_netmeeting");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_home_netmeeting");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, value, null, null);
            }
        }

        // カスタム
        list = addrData.getAddressExtParamList("syncaddrext:im_home_custom");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                // Custom entries read the handle and protocol name from separate keys. Only these
                // pass a protocol name, paired with PROTOCOL_CUSTOM.
                String value = map.get("syncaddrext:im_home_custom_data");
                String protocol = map.get("syncaddrext:im_home_custom_protocol");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_HOME,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM, value, null, protocol);
            }
        }
    }

    /**
     * IM(work)追加.
     */
    private void addWorkIm(List<ContentProviderOperation> ops, AddressDetail addrData) {
        // Same layout as addHomeIm, with work type and the im_work keys.
        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // AOL
        list = addrData.getAddressExtParamList("syncaddrext:im_work_aim");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_aim");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM, value, null, null);
            }
        }

        // Windows Live
        list = addrData.getAddressExtParamList("syncaddrext:im_work_msn");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_msn");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN, value, null, null);
            }
        }

        // Yahoo!
        list = addrData.getAddressExtParamList("syncaddrext:im_work_yahoo");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_yahoo");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO, value, null, null);
            }
        }

        // Skype
        list = addrData.getAddressExtParamList("syncaddrext:im_work_skype");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_skype");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE, value, null, null);
            }
        }

        // QQ
        list = addrData.getAddressExtParamList("syncaddrext:im_work_qq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_qq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, value, null, null);
            }
        }

        // Google Talk
        list = addrData.getAddressExtParamList("syncaddrext:im_work_google_talk");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_google_talk");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, value, null, null);
            }
        }

        // ICQ
        list = addrData.getAddressExtParamList("syncaddrext:im_work_icq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_icq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ, value, null, null);
            }
        }

        // JABBER
        list = addrData.getAddressExtParamList("syncaddrext:im_work_jabber");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_jabber");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER, value, null, null);
            }
        }

        // NETMEETING
        list = addrData.getAddressExtParamList("syncaddrext:im_work_netmeeting");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_work_netmeeting");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, value, null, null);
            }
        }

        // カスタム
        list = addrData.getAddressExtParamList("syncaddrext:im_work_custom");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                // Custom work entries read handle and protocol name from their own keys, as in the
                // home case.
                String value = map.get("syncaddrext:im_work_custom_data");
                String protocol = map.get("syncaddrext:im_work_custom_protocol");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_WORK,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM, value, null, protocol);
            }
        }
    }

    /**
     * IM(other)追加.
     */
    private void addOtherIm(List<ContentProviderOperation> ops, AddressDetail addrData) {
        // Same layout as addHomeIm, with other type and the im_other keys.
        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // AOL
        list = addrData.getAddressExtParamList("syncaddrext:im_other_aim");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_aim");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM, value, null, null);
            }
        }

        // Windows Live
        list = addrData.getAddressExtParamList("syncaddrext:im_other_msn");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_msn");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN, value, null, null);
            }
        }

        // Yahoo!
        list = addrData.getAddressExtParamList("syncaddrext:im_other_yahoo");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_yahoo");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO, value, null, null);
            }
        }

        // Skype
        list = addrData.getAddressExtParamList("syncaddrext:im_other_skype");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_skype");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE, value, null, null);
            }
        }

        // QQ
        list = addrData.getAddressExtParamList("syncaddrext:im_other_qq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_qq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ, value, null, null);
            }
        }

        // Google Talk
        list = addrData.getAddressExtParamList("syncaddrext:im_other_google_talk");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_google_talk");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK, value, null, null);
            }
        }

        // ICQ
        list = addrData.getAddressExtParamList("syncaddrext:im_other_icq");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_icq");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ, value, null, null);
            }
        }

        // JABBER
        list = addrData.getAddressExtParamList("syncaddrext:im_other_jabber");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_jabber");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER, value, null, null);
            }
        }

        // NETMEETING
        list = addrData.getAddressExtParamList("syncaddrext:im_other_netmeeting");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                String value = map.get("syncaddrext:im_other_netmeeting");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_NETMEETING, value, null, null);
            }
        }

        // カスタム
        list = addrData.getAddressExtParamList("syncaddrext:im_other_custom");
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                // Custom other entries read handle and protocol name from their own keys, as in
                // the home case.
                String value = map.get("syncaddrext:im_other_custom_data");
                String protocol = map.get("syncaddrext:im_other_custom_protocol");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM, value, null, protocol);
            }
        }
    }
}
