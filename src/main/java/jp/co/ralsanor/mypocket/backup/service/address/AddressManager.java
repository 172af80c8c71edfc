/*
 * Moves contact data between the device address book and the AddressDetail records used by the
 * sync service, and keeps a small SQLite store that links each device contact to a server address
 * ID. updateAddressForDevice turns one AddressDetail into a single ContentProviderOperation batch
 * and applies it: a raw-contact insert first, then data rows that back-reference it, then group
 * memberships. It then records the new contact's ID, lookup key and raw-contact version in
 * link_info_tbl. getAddress goes the other way: it groups Data rows by contact and mimetype and
 * copies each kind into "sync:" basic fields (for some kinds, only the first entry) or into
 * "syncaddrext:" extended lists. The public createSyncProcInfoList compares stored link rows with
 * the current contacts to list updates, deletions and additions, and each AddrInfoDatabase the
 * manager opens is opened and closed inside mLock, which also guards the cached address-book ID
 * and shift flag.
 */
package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.backup.service.data.SyncProcInfo;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * One shared instance whose changing state is only the cached address-book ID and shift flag, both
 * read and written under mLock together with the database so cache and tables stay in step.
 */
public class AddressManager {

	private static final String TAG = "AddressManager";
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking and every caller
	 * shares the same lock and caches.
	 */
	private static final AddressManager mInstance = new AddressManager();

    private static final int MAX_CONTACTS_DATA_CACHE = 5000;
    private static final int MAX_CONTACTS_INFO_CACHE = 500;

    /** 進捗状態を監視するリスナー */
    public interface AddressListener {

        /**
         * 状態監視の進捗
         * 
         * @param context コンテキスト
         * @param stringId ダイアログに表示する文章のリソースID
         * @param progress 現在の進度
         * @param max ゴール
         * @return true = キャンセル, false = 進捗表示を継続
         */
        boolean onProgress(Context context, int stringId, int progress, int max);

        /**
         * 状態監視の進捗
         * 
         * @return true = 進捗表示を取り消す, false = 進捗表示を継続
         */
        boolean isCancel();
    }

	/**
	 * Private so that getInstance is the only way to reach the manager.
	 */
	private AddressManager() {
	}

	public static AddressManager getInstance() {
		return mInstance;
	}

	/**
	 * Returns the server address IDs (the _id column of link_info_tbl) as map keys with null
	 * values, used as a set; null when the query fails. A fresh database handle is opened and
	 * closed on every call.
	 */
	public Map<String, Void> createAddressIdList(final Context context) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final Map<String, Void> map = db.createAddressIdList();
            db.close();

            return map;
        }
    }

	/**
	 * Returns the address-book ID the device is synced with; the database is read only while the
	 * cache is null, which is on first use and after resetAddressId.
	 */
	public String getAddressId(final Context context) {
        synchronized (mLock) {
            final String addressId;
            if (mConnectedAddressBookId != null) {
                addressId = mConnectedAddressBookId;
            } else {
                final AddrInfoDatabase db = new AddrInfoDatabase(context);
                addressId = db.getAddressId();
                db.close();

                // Even an empty string from the database is cached, since only null means "not
                // loaded"; later calls return "" without a query until setAddressId or
                // resetAddressId changes the cache.
                mConnectedAddressBookId = addressId;
            }

            return addressId;
        }
    }

	/**
	 * Stores the chosen address-book ID and shift flag. The database call deletes every link row
	 * when the ID is stored for the first time or differs from the current one, so links from a
	 * previous address book are dropped; both caches are refreshed in the same lock so
	 * getAddressId and isShiftAddressBook see the new values at once.
	 */
	public void setAddressId(final Context context, final String addressId, final boolean isShifted) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            db.setAddressId(addressId, isShifted);
            db.close();

            mShifted = new Boolean(isShifted);
            mConnectedAddressBookId = addressId;

            // The ID is also written to per-user shared preferences under
            // "pref_pre_address_group_id"; commit() writes synchronously while mLock is still
            // held.
            final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
            pref.edit().putString("pref_pre_address_group_id", addressId).commit();
        }
    }

	/**
	 * Saves the address-book ID chosen for download in the per-user preferences; unlike
	 * setAddressId it is not cached and takes no lock.
	 */
	public void setDownloadAddreddId(final Context context, final String addressId){
	    final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
        pref.edit().putString("pref_sync_download_addressbook", addressId).commit();
	}

	/**
	 * Returns the saved download address-book ID, or null when none was ever saved for the current
	 * user.
	 */
	public String getDownloadAddreddId(final Context context){
        final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
        return pref.getString("pref_sync_download_addressbook",
                              null);
	}

	/**
	 * Returns the cached shift flag, loading it once from sync_addr_tbl; the database answers true
	 * when no row exists or the read fails, and that default is cached like any stored value.
	 */
	public boolean isShiftAddressBook(final Context context){
        synchronized (mLock) {
            final boolean isShift;
            if (mShifted != null) {
                isShift = mShifted.booleanValue();
            } else {
                final AddrInfoDatabase db = new AddrInfoDatabase(context);
                isShift = db.isShiftAddressBook();
                db.close();
                mShifted = new Boolean(isShift);
            }

            return isShift;
        }
    }

	/**
	 * Deletes the stored address-book ID and all link rows, then drops both caches so the next
	 * getAddressId and isShiftAddressBook reload from the now empty tables, giving "" and true.
	 */
	public void resetAddressId(final Context context){
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            db.resetAddressId();
            db.close();

            mShifted = null;
            mConnectedAddressBookId = null;
        }
	}

	/**
	 * Builds the list of sync actions for device contacts, and its results differ by meaning: an
	 * empty list means the listener cancelled, null means a database or contacts query failed,
	 * otherwise the list comes from the private overload. With reloadFlag the listener is told
	 * progress 0, 30, 50, 70 and 100 of 100 and its return value cancels; without it only isCancel
	 * is polled at the same points. rootDirFlag is handed on as flgIncAll.
	 */
	public List<SyncProcInfo> createSyncProcInfoList(final Context context, final boolean rootDirFlag, final boolean reloadFlag, final AddressListener listener) {
        if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 0, 100) : listener.isCancel();
            if (res) return new ArrayList<SyncProcInfo>();
        }
        final Map<String, String[]> iMap;
	    // Link rows are read, refreshed and the handle closed inside one lock, so no other manager
	    // call can rewrite link_info_tbl between the read and the per-row updates.
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            iMap = db.createLinkInfoList(listener);
            // null from createLinkInfoList means the link query failed; closing here is needed
            // because the return skips the close at the end of the block.
            if (iMap == null) { db.close(); return null; }

            if (listener != null) {
                final boolean res = reloadFlag ? listener.onProgress(context, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 30, 100) : listener.isCancel();
                if (res) { db.close(); return new ArrayList<SyncProcInfo>(); }
            }

            // Each link row is checked against the live contacts, first by contact ID plus lookup
            // key and then by ID alone, so a row whose stored lookup key no longer resolves can
            // still be matched by its ID.
            final Set<Map.Entry<String, String[]>> set = iMap.entrySet();
            for(final Iterator<Map.Entry<String, String[]>> itr = set.iterator(); itr.hasNext();){
                if (listener != null && listener.isCancel()) break;
                final String[] i = itr.next().getValue();
                // With false, getConactsIdById takes the version of the first raw contact only;
                // only the ID and lookup key found here are copied back into the link row, not the
                // version.
                String[] c = getConactsIdById(context, i[0], i[1], false);
                if (c == null) c = getConactsIdById(context, i[0], null, false);
                if (listener != null && listener.isCancel()) break;
                DebugUtil.LOG.d(TAG, "createSyncProcInfoList: check: i=(%s, %s, %s)", i[0] ,i[1], i[2]);
                if(c != null){
                    DebugUtil.LOG.d(TAG, "createSyncProcInfoList: check: => c=(%s, %s, %s)", c[0], c[1], c[2]);
                    // c is non-null only when its ID, lookup key and version are all set, so these
                    // equals calls cannot hit null; any difference in ID or lookup key means the
                    // link row must be rewritten.
                    if(c[0].equals(i[0]) == false ||
                       c[1].equals(i[1]) == false){
                        // The array is changed in place, so the later comparison in the private
                        // createSyncProcInfoList sees the refreshed ID and lookup key, while the
                        // map key stays the contacts_id read from the table.
                        i[0] = c[0];
                        i[1] = c[1];
                        // The row is matched by its server _id (i[3]); a failed link write aborts
                        // the whole scan with null after closing the handle.
                        if(db.updateLinkInfo(i[0], i[1], i[2], i[3], i[4]) == false) { db.close(); return null; }
                    }

                }else{
                    DebugUtil.LOG.d(TAG,"createSyncProcInfoList: check: => not found");
                }
            }
            db.close();
        }

	    if (listener != null) {
	        final boolean res = reloadFlag ? listener.onProgress(context, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 50, 100) : listener.isCancel();
	        if (res) return new ArrayList<SyncProcInfo>();
        }

		// Current contacts are read outside the lock because they come from the contacts provider,
		// not from addr_info.db.
		final Map<String, String[]> cMap = createContactsList(context, listener);
		if (cMap == null) return null;

		if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 70, 100) : listener.isCancel();
            if (res) return new ArrayList<SyncProcInfo>();
        }

        // iMap holds [contacts_id, lookup, version, _id, date] per link row and cMap holds [ID,
        // lookup key, version sum, display name] per contact, both keyed by contact ID.
        final List<SyncProcInfo> list = createSyncProcInfoList(iMap, cMap, rootDirFlag, listener);

        if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, CommonConstants.SYNC_PHASE_ADDRESS_PREPARE, 100, 100)
                : listener.isCancel();

            // A cancel reported at the final progress step still discards the finished list and
            // returns an empty one.
            if (res) {
                return new ArrayList<SyncProcInfo>();
            }
        }

        return list;
	}

	/**
	 * Removes every link row while keeping the stored address-book ID; unlike deleteAllLinkInfo it
	 * reports no result.
	 */
	public void clearLinkInfo(final Context context) {
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
	        db.clearLinkInfo();
	        db.close();
        }
	}

	/**
	 * Inserts the link row for addressId, or overwrites it when a row with that _id exists; false
	 * when the write fails.
	 */
	public boolean updateLinkInfo(final Context context, final String contactsId, final String lookup, final String version, final String addressId, final String date) {
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.updateLinkInfo(contactsId, lookup, version, addressId, date);
            db.close();

            return res;
        }
	}

    /**
     * Deletes the link row for one server address ID; true unless the delete throws, even when no
     * row matched.
     */
    public boolean deleteLinkInfo(final Context context, final String addressId) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.deleteLinkInfo(addressId);
            db.close();

            return res;
        }
    }

    /**
     * Deletes every link row and reports whether the delete threw.
     */
    public boolean deleteAllLinkInfo(final Context context) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.deleteAllLinkInfo();
            db.close();

            return res;
        }
    }

	/**
	 * Creates one new device contact from addrData, with an optional photo, and links it to
	 * addrData's server ID. Returns true only when the batch succeeds and the new contact's ID,
	 * lookup key and version are found; any exception, including one from applyBatch, is logged
	 * and gives false. On success addrData also receives the new contact ID and lookup key.
	 */
	public boolean updateAddressForDevice(final Context context, final AddressDetail addrData, final byte[] image) {
        boolean res = false;
	    final ContentResolver resolver = context.getContentResolver();

        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Group-membership operations go into their own list and are appended last, so the
            // raw-contact insert stays at index 0 for every back reference.
            final List<ContentProviderOperation> tmp = new ArrayList<ContentProviderOperation>();

            // Runs before addContactsInfo because it may set addrData's account type and name from
            // the first matched group, and the raw-contact insert reads those values. It can also
            // create missing groups at once with their own batch, so those groups exist even if
            // the contact batch later fails.
            addGroupMembership(tmp, addrData, context);

            addContactsInfo(ops, addrData, context); // *must* be first
            addStructuredName(ops, addrData);
            addStructuredPostal(ops, addrData);
            addPhone(ops, addrData);
            addEmail(ops, addrData);
            addOrganization(ops, addrData);
            addNote(ops, addrData);
            addEvent(ops, addrData);
            addNickname(ops, addrData);
            addIm(ops, addrData);
            addSipAddress(ops, addrData);
            addWebsite(ops, addrData);
            addRelation(ops, addrData);

            // The photo row, like every other data row, reaches the raw contact through a back
            // reference to result 0.
            if (image != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Photo.PHOTO, image)
                            .build());
            }

            if (tmp.isEmpty() == false) {
                for(final Iterator<ContentProviderOperation> itr = tmp.iterator(); itr.hasNext(); ) {
                    ops.add(itr.next());
                }
            }

            // applyBatch runs the operations in list order; every Data insert takes the
            // raw-contact ID produced by operation 0.
            final ContentProviderResult[] cpresults = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            // updateLinkInfo reads LOOKUP_KEY and CONTACT_ID from the row behind the last result's
            // URI; if either is absent no link is written and false is returned.
            res = updateLinkInfo(context, cpresults, addrData);

        } catch (final Throwable t) {
            DebugUtil.printStackTrace(t);
        }

        return res;
	}

	/**
	 * Returns the first photo blob of the contact, ordered by Data._ID. null means no ID was given
	 * or the query failed; a one-byte array means the query ran but found no photo row or a null
	 * blob, so callers can tell "no photo" from "error".
	 */
	public byte[] getAddressImage(final Context context, final String contactsId) {
        byte[] image = null;
        final ContentResolver resolver = context.getContentResolver();

        if (contactsId != null) {
            Cursor cursor = null;
            try {
                // The one-byte placeholder is set before querying so a successful query without a
                // photo still returns non-null.
                image = new byte[1];
                final StringBuilder builder = new StringBuilder();
                builder.append(Data.CONTACT_ID);
                builder.append("=?");
                builder.append(" AND ");
                builder.append(Data.MIMETYPE);
                builder.append("=\"");
                builder.append(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                builder.append("\"");
                // The contact ID is bound as a selection argument, while the photo mimetype is
                // quoted into the selection text.
                cursor = resolver.query(Data.CONTENT_URI, IMAGE_NAMES, builder.toString(), new String[] { contactsId }, Data._ID);
                if (cursor.moveToNext()) {
                    final byte[] imageByte  = cursor.getBlob(0);
                    if (imageByte != null) image = imageByte;
                }
            } catch (final Throwable t) {
                DebugUtil.printStackTrace(t);
                image = null;
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return image;
    }

    /**
     * Builds the AddressDetail for one contact. cMap1 and cMap2 are bulk caches from
     * createContactsDataInfo and createContactsInfo; when either is null only this contact is
     * loaded for it. Returns null only when such a load fails; a contact absent from the data
     * gives an empty AddressDetail rather than null.
     */
    public AddressDetail getAddress(final Context context, final String contactsId, final Map<String, Map<String, List<Map<String, String>>>> cMap1, final Map<String, AddressDetail> cMap2) {
	    AddressDetail address = null;

        final ContentResolver resolver = context.getContentResolver();
        Map<String, Map<String, List<Map<String, String>>>> columnsMapList = cMap1;
        // With no cache, setContactsDataInfo filters on this contact ID, costing one Data query
        // per call instead of reusing a bulk map.
        if (columnsMapList == null) {
            columnsMapList = new HashMap<String, Map<String, List<Map<String, String>>>>();
            final boolean res = setContactsDataInfo(resolver, contactsId, columnsMapList);
            if (res == false) return address;
        }

        Map<String, AddressDetail> addressMap = cMap2;
        // With no cache a one-contact map is built; the detail created there is empty and serves
        // only as the object to fill.
        if (addressMap == null) {
            addressMap = new HashMap<String, AddressDetail>();
            final boolean res = setContactsInfo(resolver, contactsId, addressMap);
            if (res == false) return address;
        }

        // A contact without Data rows in the cache gets an empty columns map, so every set* helper
        // returns early.
        Map<String, List<Map<String, String>>> columnsMap = columnsMapList.get(contactsId);
        if (columnsMap == null) columnsMap = new HashMap<String, List<Map<String,String>>>();
        address = addressMap.get(contactsId);
        // A contact missing from cMap2 still gets a fresh AddressDetail, so the result is never
        // null past this point.
        if (address == null) address = new AddressDetail();
        setAddressDetail(columnsMap, address, context);

        return address;
	}

    /**
     * Loads Data rows of all contacts into contact ID to mimetype to rows, meant to be passed to
     * getAddress as cMap1 so each contact needs no query of its own; null when the query fails.
     */
    public Map<String, Map<String, List<Map<String, String>>>> createContactsDataInfo(final Context context) {
        Map<String, Map<String, List<Map<String, String>>>> columnsMapList = new HashMap<String, Map<String, List<Map<String, String>>>>();
        final ContentResolver resolver = context.getContentResolver();
        final boolean res = setContactsDataInfo(resolver, null, columnsMapList);
        if (res == false) columnsMapList = null;

        return columnsMapList;
    }

    /**
     * Builds an empty AddressDetail for every contact ID, meant to be passed to getAddress as
     * cMap2; null when the query fails.
     */
    public Map<String, AddressDetail> createContactsInfo(final Context context) {
        Map<String, AddressDetail> addressMap = new HashMap<String, AddressDetail>();
        final ContentResolver resolver = context.getContentResolver();
        final boolean res = setContactsInfo(resolver, null, addressMap);
        if (res == false) addressMap = null;

        return addressMap;
    }

	/**
	 * Finds the contact created by the batch and records its link. Returns true once the contact's
	 * ID, lookup key and version are resolved, after writing the link row and copying ID and
	 * lookup key into addrData; otherwise false.
	 */
	private boolean updateLinkInfo(final Context context, final ContentProviderResult[] results, final AddressDetail addrData) {
        // A null or empty result array, or a last result without a URI, leaves nothing to look up,
        // so no link is recorded.
        if (results != null && results.length > 0 && results[results.length - 1].uri != null) {
            String lookup = null;
            String contactsId = null;
            Cursor cursor0 = null;
            try {
                final ContentResolver resolver0 = context.getContentResolver();
                // The row behind the last inserted URI is read only for LOOKUP_KEY and CONTACT_ID;
                // the cursor is closed in finally even when reading throws.
                cursor0 = resolver0.query(results[results.length - 1].uri, null, null, null, null);
                if (cursor0.moveToNext()) {
                    int idx = cursor0.getColumnIndex(Contacts.LOOKUP_KEY);
                    if (idx > -1) lookup = cursor0.getString(idx);

                    idx = cursor0.getColumnIndex(Data.CONTACT_ID);
                    if (idx != -1) contactsId = cursor0.getString(idx);
                }
            } catch (final Throwable t) {
                DebugUtil.printStackTrace(t);
            } finally {
                if (cursor0 != null) cursor0.close();
            }

            if (contactsId != null &&
                lookup != null) {
                // The true flag makes getConactsIdById sum the versions of all raw contacts, the
                // same sum createContactsList computes, so a freshly stored link compares equal
                // until the contact changes.
                String[] ids = getConactsIdById(context, contactsId, lookup, true);
                if (ids == null) {
                    // lookupキーで見つからない場合はIDのみで再検索
                    ids = getConactsIdById(context, contactsId, null, true);
                }

                if (ids != null) {
                    // addressId and date come from the server record and become the link row's _id
                    // and date columns.
                    final String addressId = addrData.getId();
                    final String date = addrData.getDate();
                    synchronized (mLock) {
                        final AddrInfoDatabase db = new AddrInfoDatabase(context);
                        // Only the database write is inside mLock; the contacts-provider queries
                        // above run without it.
                        db.updateLinkInfo(ids[0], ids[1], ids[2], addressId, date);
                        db.close();
                    }
                    addrData.setContactId(ids[0]);
                    addrData.setLookupKey(ids[1]);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Inserts one visible, non-deleted group titled gt under account type at and name an in its
     * own batch, then reads back the new row's _ID and SOURCE_ID. Returns [id, sourceId], or null
     * when the insert or read-back fails; sourceId may be null.
     */
    private String[] createGroupMembership(final Context context, final String gt, final String at, final String an) {
        String id = null;
        String sid = null;
        final ContentResolver resolver = context.getContentResolver();

        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // The group is committed by this batch, before the contact batch that will reference
            // its row ID is applied.
            ops.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                .withValue(Groups.TITLE, gt)
                .withValue(Groups.ACCOUNT_NAME, an)
                .withValue(Groups.ACCOUNT_TYPE, at)
                .withValue(Groups.GROUP_VISIBLE, Integer.valueOf(1))
                .withValue(Groups.DELETED, Integer.valueOf(0))
                .build());

            Cursor cursor0 = null;
            // A missing result or URI leaves id null, which becomes a null return; a failure while
            // reading the row resets id for the same outcome.
            final ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            if (results != null && results.length > 0 && results[results.length - 1].uri != null) {
                try {
                    cursor0 = resolver.query(results[results.length - 1].uri, null, null, null, null);
                    if (cursor0.moveToNext()) {
                        int idx = cursor0.getColumnIndex(Groups._ID);
                        if (idx > -1) id = cursor0.getString(idx);

                        idx = cursor0.getColumnIndex(Groups.SOURCE_ID);
                        if (idx > -1) sid = cursor0.getString(idx);
                    }
                } catch (final Throwable t) {
                    DebugUtil.printStackTrace(t);
                    id = null;
                } finally {
                    if (cursor0 != null) cursor0.close();
                }
            }

        } catch (final Throwable t) {
            DebugUtil.printStackTrace(t);
        }

        DebugUtil.LOG.d(TAG, "createGroupMembership: -> id=%s sid=%s", String.valueOf(id), String.valueOf(sid));

        // A group without a source ID is still returned; only a missing row ID gives null.
        return id != null ? new String[] { id, sid } : null;
    }

    /**
     * Runs a Groups query with the given raw selection and reads the first matching row. Returns
     * [id, sourceId, notes, accountType, accountName], or null when nothing matched or the query
     * failed; any of the last four may be null.
     */
    private String[] getGroupIds(final Context context, final String where) {
        Cursor cursor0 = null;
        String id = null;
        String sid = null;
        String note = null;
        String an = null;
        String at = null;

        final ContentResolver resolver = context.getContentResolver();

        try {
            // No sort order is given, so with several matches which row comes first is left to the
            // provider.
            cursor0 = resolver.query(Groups.CONTENT_URI, null, where, null, null);
            if (cursor0.moveToNext()) {
                int idx = cursor0.getColumnIndex(Groups._ID);
                if (idx > -1) id = cursor0.getString(idx);

                idx = cursor0.getColumnIndex(Groups.SOURCE_ID);
                if (idx > -1) sid = cursor0.getString(idx);

                idx = cursor0.getColumnIndex(Groups.NOTES);
                if (idx > -1) note = cursor0.getString(idx);

                idx = cursor0.getColumnIndex(Groups.ACCOUNT_TYPE);
                if (idx > -1) at = cursor0.getString(idx);

                idx = cursor0.getColumnIndex(Groups.ACCOUNT_NAME);
                if (idx > -1) an = cursor0.getString(idx);
            }
        } catch (final Throwable t) {
            DebugUtil.printStackTrace(t);
            id = null;

        } finally {
            if (cursor0 != null) cursor0.close();
        }

        DebugUtil.LOG.d(TAG, "getGroupIdByGroupInfo:  id=%s sourceid=%s", String.valueOf(id), String.valueOf(sid));

        return id != null ? new String[] { id, sid, note, at, an } : null;
    }

    private static final String WHERE_CLAUSE = "%s=?";

    /**
     * Guards both caches below and every AddrInfoDatabase the manager opens, so tables and caches
     * change together.
     */
    private final Object mLock = new Object();
    /**
     * Cached shift flag; null means not yet loaded from sync_addr_tbl.
     */
    private Boolean mShifted = null;
    /**
     * Cached address-book ID; null means not loaded, "" means loaded with none stored.
     */
    private String mConnectedAddressBookId = null;

    private static final String DB_NAME = "addr_info.db";
    private static final int DB_VERSION = 1;
    private static final String SYNC_ADDR_TBL_NAME = "sync_addr_tbl";
    private static final String FLD_ADDRESS_ID = "address_id";
    private static final String FLD_CHANGED = "changed";
    /**
     * Schema of the table holding the synced address-book ID and the shift flag; setAddressId
     * stores the flag as the text "true" or "false".
     */
    private static final String SQL_CREATE_SYNC_ADDR_TBL = "CREATE TABLE IF NOT EXISTS " +
    		SYNC_ADDR_TBL_NAME +
            " (" +
            FLD_ADDRESS_ID + " integer, " +
            FLD_CHANGED + " integer" +   // アドレスが移動した場合は1
            ");";
    private static final String SQL_DROP_SYNC_ADDR_TBL = "DROP TABLE IF EXISTS " +
                                                          SYNC_ADDR_TBL_NAME +
                                                          ";";

    private static final String LINK_INFO_TBL_NAME = "link_info_tbl";
    private static final String FLD_ID = "_id";
    private static final String FLD_LOOKUP = "lookup";
    private static final String FLD_VERSION = "version";
    private static final String FLD_CONTACTS_ID = "contacts_id";
    private static final String FLD_DATE = "date";

    /**
     * Schema of the link table: one row per linked contact with device contact ID, lookup key,
     * summed raw-contact version, the server address ID in _id and the server date, all stored as
     * text.
     */
    private static final String SQL_CREATE_LINK_INFO_TBL = "CREATE TABLE IF NOT EXISTS " +
            LINK_INFO_TBL_NAME +
            " (" + FLD_CONTACTS_ID + " text, " +
            FLD_LOOKUP + " text, " +
            FLD_VERSION + " text, " +
            FLD_ID + " text, "+
            FLD_DATE + " text"+
            ");";
    private static final String SQL_DROP_LINK_INFO_TBL = "DROP TABLE IF EXISTS " +
                                                         LINK_INFO_TBL_NAME +
                                                         ";";

	/**
	 * Projection for setContactsDataInfo: index 0 groups rows by contact, index 1 groups them by
	 * mimetype, and DATA1 to DATA10 carry the values the set* helpers read by column name. Columns
	 * past DATA10 are not read, so a photo row is seen only through its mimetype.
	 */
	private static final String[] ADDR_NAMES = new String[] {
        CommonDataKinds.StructuredName.CONTACT_ID,  // 0
        Data.MIMETYPE,             // 1
        Data.DATA1,                // 2
        Data.DATA2,                // 3
        Data.DATA3,                // 4
        Data.DATA4,                // 5
        Data.DATA5,                // 6
        Data.DATA6,                // 7
        Data.DATA7,                // 8
        Data.DATA8,                // 9
        Data.DATA9,                // 10
        Data.DATA10,               // 11
    };

	/**
	 * Projection for getAddressImage; the blob is read at index 0.
	 */
	final String[] IMAGE_NAMES = new String[] {
            Photo.PHOTO,
    };

    // リンク情報テーブルから ID のみを取得するための射影
    final String[] ADDR_IDS = new String[] {
            Contacts._ID,
    };

    private static final int IND_ID = 3;
    private static final int IND_LOOKUP = 1;
    private static final int IND_VERSION = 2;
    private static final int IND_CONTACT_ID = 0;
    private static final int IND_DATE = 4;

    private static final int IND_DISPLAY_NAME = 3;

    private static final String SORT_ORDER = Data.CONTACT_ID+", "+Data._ID;

    private static final int TYPE_HOME  = 1;
    private static final int TYPE_WORK  = 2;
    private static final int TYPE_OTHER = 3;

    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/sip_address";
    private static final String COM_GOOGLE = "com.google";
    private static final String SIP_ADDRESS = "data1";
    private static final String TYPE = "data2";
    private static final String LABEL = "data3";
    private static final String MY_CONTACTS = "System Group: My Contacts";

    /**
     * グループ情報からグループIDを取得.
     * タイトル・アカウント種別・アカウント名で検索し、見つからなければ条件を順に緩めて再検索する.
     */
    private String[] getGroupIdsByGroupInfo(Context context, String name, String accountType, String accountName) {

    	// String.valueOf turns a null argument into the text "null" before escaping, so a null
    	// account type or name is matched as that literal string; sqlEscapeString quotes each
    	// value.
    	String WHERE_TITLE = ContactsContract.Groups.TITLE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
    	String WHERE_ACCOUNT_TYPE = ContactsContract.Groups.ACCOUNT_TYPE + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(accountType));
    	String WHERE_ACCOUNT_NAME = ContactsContract.Groups.ACCOUNT_NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(accountName));

    	StringBuilder buff = new StringBuilder(128);
    	String query;
    	String[] res;
    	// First attempt: title, account type and account name must all match one non-deleted
    	// group.
    	buff.append(WHERE_TITLE).append(" AND ")
    		.append(WHERE_ACCOUNT_TYPE).append(" AND ")
    		.append(WHERE_ACCOUNT_NAME).append(" AND ")
    		.append(ContactsContract.Groups.DELETED + "=0");
    	query = buff.toString();
    	res = getGroupIds(context, query);
    	if (res != null) {
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(1):  id=%s sourceid=%s", String.valueOf(res[0]), String.valueOf(res[1]));
    		// For a com.google account whose matched group's notes equal the My Contacts system
    		// marker, the IDs are replaced by a one-element array holding the marker text;
    		// addGroupMembership then adds no membership row for that group.
    		if (accountType != null && accountType.equalsIgnoreCase("com.google") &&
    				res[2] != null && res[2].equalsIgnoreCase("System Group: My Contacts")) {
    			res = new String[] {"System Group: My Contacts"};
    		}
    		return res;
    	}else{
    		DebugUtil.LOG.d("AddressManager", "getGroupIdByGroupInfo(1):  id=null sourceid=null");
    	}

    	// Second attempt drops the account name, so a group with the same title and type under
    	// another account can match.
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

    	// Last attempt matches on title alone, so a non-deleted group with that title from any
    	// account is used.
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

        // No non-deleted group with this title exists; addGroupMembership queues the title for
        // creation.
        return null;
    }

    /**
     * グループIDからグループ情報(タイトル・アカウント種別・アカウント名)を取得.
     */
    private String[] getGroupById(Context context, String id) {
        // Returns [title, accountType, accountName] for a group row ID. The array itself is always
        // returned; the title slot is null when no row matched or the query failed, and callers
        // test that slot.
        ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        String[] groups = new String[3];
        try {
            // The ID is concatenated into the selection; setGroupMembership passes the
            // GroupMembership DATA1 value read from the contact.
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
        	DebugUtil.printStackTrace(t);
            groups[0] = null;
        }finally{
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

        // Builds the raw-contact insert that every later data insert back-references to get
        // RAW_CONTACT_ID. The account comes from addrData, possibly set moments before by
        // addGroupMembership; null values are passed as given.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_TYPE, addrData.getAccountType());
        builder.withValue(RawContacts.ACCOUNT_NAME, addrData.getAccountName());
        ops.add(builder.build());
    }

    /**
     * メーアドレス追加.
     */
    private void addEmail(List<ContentProviderOperation> ops, AddressDetail addrData) {
        // Writes email rows: the two basic "sync:" addresses first, then each extended list,
        // mirroring setEmail, which keeps the first home and first mobile address in basic fields
        // and puts the rest in lists.
        String value = null;

        // PCメール
        value = addrData.getAddressBasicParam("sync:e_mail_addr");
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
        // Every map in a list yields a row, even when its address is missing; addEmailOps then
        // leaves ADDRESS unset.
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
                value = map.get("syncaddrext:mobile_mail_addr");
                // Extended mobile addresses follow the basic one, matching the order setEmail uses
                // when it reads them back.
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
        // Custom entries keep address and label under separate keys inside the one
        // "syncaddrext:email_custom" list.
        if (list != null && !list.isEmpty()) {
            for (itr = list.iterator(); itr.hasNext();) {
                Map<String, String> map = itr.next();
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
        // Appends one Email insert linked to operation 0; TYPE is always written, ADDRESS and
        // LABEL only when non-null.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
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
        // Events have no basic field; each extended list maps to one Event type, and setEvent
        // reads rows back into the same keys.
        List<Map<String, String>> list;
        Iterator<Map<String, String>> itr;

        // 記念日
        list = addrData.getAddressExtParamList("syncaddrext:event_anniversary");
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
                // Custom events carry the date and label under separate keys of the same map.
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
        // Appends one Event insert linked to operation 0; the date goes to START_DATE and the
        // label only when present.
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
        builder.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE, type);
        if (value != null) {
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

    	// Adds a GroupMembership row per group in addrData and chooses the account the new contact
    	// is created under. flg stays true until the first group is matched; until then each
    	// entry's own account is searched, and the matched group's account becomes addrData's
    	// account. Later entries are searched under that account, and unmatched titles are created
    	// under addrData's account after the loop. Example: entries "Friends" then "Work", with
    	// "Friends" found as row 12 under type "com.google", name "acct1": a row for 12 is added,
    	// addrData gets that account, and "Work" is then searched under it.
    	boolean flg = true;
    	boolean contacts = false;
    	LinkedList<String> adds = new LinkedList<String>();

    	String name;
    	String accountType = null;
        String accountName = null;

		List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:group");
		Iterator<Map<String, String>> itr;
		if (list != null && !list.isEmpty()) {
			for (itr = list.iterator(); itr.hasNext();) {
				Map<String, String> map = itr.next();
				name = map.get("syncaddrext:group_title");

				// After the first match, later groups are looked up under the primary account
				// instead of the one stored in the entry.
				if (!flg) {
					accountType = addrData.getAccountType();
					accountName = addrData.getAccountName();
				} else {
					accountType = map.get("syncaddrext:group_account_type");
					accountName = map.get("syncaddrext:group_account_name");
				}

				DebugUtil.LOG.d("AddressManager", "addGroupMembership: groupName=%s accType=%s accName=%s",
						name, accountType, accountName);
				// The lookup relaxes its conditions step by step, so a match may come from a group
				// of another account with the same title.
				String[] ids = getGroupIdsByGroupInfo(context, name, accountType, accountName);
				DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> ids=%s", String.valueOf(ids != null));
				if (ids != null) {
					DebugUtil.LOG.d("AddressManager", "addGroupMembership: ->   id=%s", String.valueOf(ids[0]));
					// The My Contacts marker is skipped; when seen after the primary account is
					// set, contacts records that the marker group should be created after the
					// loop.
					if (ids[0] != null && ids[0].equalsIgnoreCase("System Group: My Contacts")) {
						if (!flg) {
							contacts = true;
						}
						continue;
					}
				}else{
					// Titles with no group yet are collected and created only after the loop, once
					// the primary account is known.
					adds.add(name);
					DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> create group");
					continue;
				}

				// The membership row stores the group's row ID and is tied to operation 0 like
				// every other data row.
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Data.RAW_CONTACT_ID, 0);
				builder.withValue(Data.MIMETYPE,
						ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, ids[0]);
				ops.add(builder.build());

				if (flg) {
					// Only the five-element array from getGroupIds carries the group's account;
					// the one-element marker array never reaches here because of the check above.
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

			// A marker seen after the primary account was chosen becomes one more group title to
			// create.
			if (contacts) {
				adds.add("System Group: My Contacts");
				DebugUtil.LOG.d("AddressManager", "addGroupMembership: -> create group(MY_CONTACTS)");
			}
			Iterator<String> itrs = adds.iterator();
			while (itrs.hasNext()) {
				name = itrs.next();
				// New groups are created under addrData's account, which is still the account
				// addrData arrived with when no group matched.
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

        // IM rows are appended in the order home, work, other, custom; setIm puts every IM row in
        // an extended list keyed by type and protocol, so there is no basic IM field.
        addHomeIm(ops, addrData);

        addWorkIm(ops, addrData);

        addOtherIm(ops, addrData);

        addCustomIm(ops, addrData);
    }

    /**
     * IM(home)追加.
     */
    private void addHomeIm(List<ContentProviderOperation> ops, AddressDetail addrData) {
        // Each list key selects one protocol with TYPE_HOME; an entry whose value is missing still
        // produces a row without DATA.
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
                // Custom-protocol entries carry the protocol name, written to CUSTOM_PROTOCOL
                // together with PROTOCOL_CUSTOM.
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
        // Same layout as addHomeIm, using TYPE_WORK and the "im_work_" keys setIm writes for work
        // IMs.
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
        // Same layout as addHomeIm, using TYPE_OTHER and the "im_other_" keys setIm writes for
        // other IMs.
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
                String value = map.get("syncaddrext:im_other_custom_data");
                String protocol = map.get("syncaddrext:im_other_custom_protocol");
                addImOps(ops, ContactsContract.CommonDataKinds.Im.TYPE_OTHER,
                        ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM, value, null, protocol);
            }
        }
    }

	private void addCustomIm(List<ContentProviderOperation> opList, AddressDetail addrData) {
		// TYPE_CUSTOM entries: the label is read from "syncaddrext:im_custom_label" in each map,
		// the key setIm writes for every protocol of this type.
		List<Map<String, String>> contents = addrData.getAddressExtParamList("syncaddrext:im_custom_aim");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				String data = content.get("syncaddrext:im_custom_aim");
				// The label is passed as DATA3 and no custom protocol name is set, since the
				// protocol is a known one.
				String label = content.get("syncaddrext:im_custom_label");
				addImOps(opList,
						Im.TYPE_CUSTOM,
						Im.PROTOCOL_AIM,
						data,
						label,
						null );
			}
		}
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
		contents = addrData.getAddressExtParamList("syncaddrext:im_custom_custom");

		if (contents != null && !contents.isEmpty()) {
			for (Map<String,String> content: contents) {
				// The custom-custom case carries both a label and a protocol name; the protocol
				// name goes to CUSTOM_PROTOCOL.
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

	private void addImOps(List<ContentProviderOperation> opList,
			final int data2_type,
			final int data5_protocol,
			final String data1_imAddress,
			final String data3_label,
			final String data6_protocolString) {

		// Appends one Im insert linked to operation 0; TYPE and PROTOCOL are always set, while
		// address, label and custom protocol are set only when non-null.
		ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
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

	private void addNickname(List<ContentProviderOperation> opList, AddressDetail addrData) {
		// Mirrors setNickname: the basic nickname stands for the first default-type row, and
		// extended lists hold the rest by type.
		String sync_nick_name = addrData.getAddressBasicParam("sync:nick_name");
		if (sync_nick_name !=null ) {
			this.addNicknameOps(opList,
					ContactsContract.CommonDataKinds.Nickname.TYPE_DEFAULT,
					sync_nick_name,
					null );
		}

		// Extra default nicknames become more TYPE_DEFAULT rows after the basic one.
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
		// Custom nicknames carry label and name under separate keys of one map.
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

	private void addNote(List<ContentProviderOperation> opList, AddressDetail addrData) {
		{
			// The basic comment becomes the first Note row, matching setNote, which puts the first
			// non-null note in "sync:comment".
			String sync_comment = addrData.getAddressBasicParam("sync:comment");
			if (sync_comment!=null ) {
				ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,sync_comment);
				opList.add(builder.build());
			}
		}

		// Each extended comment adds another Note row.
		List<Map<String, String>> extParamList = addrData.getAddressExtParamList("syncaddrext:comment");
		if ((extParamList != null) && !extParamList.isEmpty()) {
			String data = null;
			for (Map<String,String> data_disp: extParamList ) {
				data = data_disp.get("syncaddrext:comment");
				ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,0);
				builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				// A map without text still gets a Note row carrying only the mimetype.
				if (data!=null) {
					builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,data);
				}
				opList.add(builder.build());
			}
		}
	}

	private void addOrganization(List<ContentProviderOperation> opList, AddressDetail addrData) {
		// Writes Organization rows. setOrganization puts the first work row's name, title,
		// department and phonetic name in basic fields and the rest in an org_work entry, so here
		// the first org_work entry is joined with the basic fields. Example: basic company "A" and
		// org_work entries e1 and e2 give row 1 with "A" plus e1's job description, symbol and
		// location, and row 2 built from e2's own fields.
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

			// Once any org_work entry exists, the basic fields are written only as part of the
			// first entry; the else branch covers contacts with basic fields and no entries.
			if ((extParamList != null) && !extParamList.isEmpty()) {
				boolean change_default_data_flag = false;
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
					// From the second entry on, the company variables hold that entry's values, so
					// each later row carries its own company fields.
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
				// Basic-only data gives one TYPE_WORK row without job description, symbol or
				// location.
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

		// Other and custom organizations exist only as extended lists, one row per entry.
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

		// Custom rows also carry their label, which addOrgOps writes to LABEL.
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

		// Appends one Organization insert linked to operation 0; TYPE is always set and every
		// other column only when non-null.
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
		if (office_location != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,office_location);
		}
		if (label != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL,label);
		}
		opList.add(builder.build());
	}

	private void addPhone(List<ContentProviderOperation> opList, AddressDetail addrData) {

		// Basic numbers are written first as HOME, MOBILE, WORK, FAX_WORK and FAX_HOME rows, the
		// five types whose first number setPhone keeps in basic fields; all other types come only
		// from extended lists.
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

		// Extended lists follow, one row per map in a fixed order of types; a map without a number
		// still produces a row with only TYPE.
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

		// Custom numbers carry label and number under separate keys of one map.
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

	private void addPhoneOps(List<ContentProviderOperation> opList,
			final int type,
			final String number,
			final String label) {

		// Appends one Phone insert linked to operation 0, logging each value that is set.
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

    private void addRelation(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        // Relations have no basic field. The numeric types written here, 1 to 14 and 0 for custom,
        // are the Relation TYPE values setRelation compares against, so each list round-trips to
        // the same key.
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:relation_assistant");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_assistant");
                // Each map in the list gives one row, including maps whose name is missing.
                addRelationOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_brother");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_brother");
                addRelationOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_child");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_child");
                addRelationOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_domestic_partner");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_domestic_partner");
                addRelationOps(ops, 4, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_father");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_father");
                addRelationOps(ops, 5, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_friend");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_friend");
                addRelationOps(ops, 6, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_manager");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_manager");
                addRelationOps(ops, 7, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_mother");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_mother");
                addRelationOps(ops, 8, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_parent");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_parent");
                addRelationOps(ops, 9, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_partner");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_partner");
                addRelationOps(ops, 10, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_referred_by");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_referred_by");
                addRelationOps(ops, 11, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_relative");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_relative");
                addRelationOps(ops, 12, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_sister");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_sister");
                addRelationOps(ops, 13, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_spouse");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:relation_spouse");
                addRelationOps(ops, 14, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:relation_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String label = map.get("syncaddrext:relation_custom_label");
                final String value = map.get("syncaddrext:relation_custom_name");
                // Custom relations put the label in DATA3, the column Relation.LABEL names.
                addRelationOps(ops, 0, value, label);
            }
        }
    }

    private void addRelationOps(final List<ContentProviderOperation> ops, final int type, final String name,
            final String label) {
        // Appends one Relation insert linked to operation 0; the name is set only when non-null.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        // The literal equals Relation.CONTENT_ITEM_TYPE, the key setRelation reads rows under.
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/relation");
        builder.withValue(ContactsContract.CommonDataKinds.Relation.TYPE, Integer.valueOf(type));
        if (null != name) {
            builder.withValue(ContactsContract.CommonDataKinds.Relation.DATA, name);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    private void addSipAddress(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        // SIP types 1, 2, 3 and 0 are SipAddress TYPE_HOME, TYPE_WORK, TYPE_OTHER and TYPE_CUSTOM,
        // the values setSipAddress compares against.
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:sipaddress_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_home");
                addSipAddressOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_work");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_work");
                addSipAddressOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final String value = itr.next().get("syncaddrext:sipaddress_other");
                addSipAddressOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:sipaddress_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String value = map.get("syncaddrext:sipaddress_custom_sip_address");
                final String label = map.get("syncaddrext:sipaddress_custom_label");
                // Custom SIP entries carry the address and its label; the label goes to DATA3.
                addSipAddressOps(ops, 0, value, label);
            }
        }
    }

    private void addSipAddressOps(final List<ContentProviderOperation> ops, final int type, final String sipAddress,
            final String label) {
        // Appends one SipAddress insert linked to operation 0; the mimetype literal is
        // SipAddress.CONTENT_ITEM_TYPE.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/sip_address");
        builder.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, Integer.valueOf(type));
        if (null != sipAddress) {
            builder.withValue(ContactsContract.CommonDataKinds.SipAddress.DATA, sipAddress);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    private void addStructuredName(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        // Writes StructuredName rows mirroring setStructuredName, which stores the first name
        // row's given, family and phonetic names in basic fields and everything else, plus every
        // later row, in "syncaddrext:name" entries.
        boolean setName = false;
        String givenName = addrData.getAddressBasicParam("sync:first_name");
        String familyName = addrData.getAddressBasicParam("sync:last_name");
        String phoneticGivenName = addrData.getAddressBasicParam("sync:first_name_kana");
        String phoneticFamilyName = addrData.getAddressBasicParam("sync:last_name_kana");
        // Prefix, middle name, suffix, phonetic middle name and display name always come from the
        // entry itself. Example: basic first name "X" and entries e1, e2 give one row with "X"
        // plus e1's other parts and one row built wholly from e2.
        final List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:name");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                // The first entry keeps the basic name fields; later entries take their own
                if (setName) {
                    givenName = map.get("syncaddrext:first_name");
                    familyName = map.get("syncaddrext:last_name");
                    phoneticGivenName = map.get("syncaddrext:first_name_kana");
                    phoneticFamilyName = map.get("syncaddrext:last_name_kana");
                } else {
                    setName = true;
                }
                addStructuredNameOps(ops, map.get("syncaddrext:display_name"), givenName, familyName, map.get("syncaddrext:prefix"), map.get("syncaddrext:middle_name"), map.get("syncaddrext:suffix"), phoneticGivenName, map.get("syncaddrext:phonetic_middle_name"), phoneticFamilyName);
            }
        } else if (givenName != null || familyName != null || phoneticGivenName != null || phoneticFamilyName != null) {
            // Without entries, a name row is written only when some basic name field exists, so a
            // contact without names gets no empty name row.
            addStructuredNameOps(ops, null, givenName, familyName, null, null, null, phoneticGivenName, null, phoneticFamilyName);
        }
    }

    private void addStructuredNameOps(final List<ContentProviderOperation> ops, final String displayName,
            final String givenName, final String familyName, final String prefix, final String middleName,
            final String suffix, final String phoneticGivenName, final String phoneticMiddleName,
            final String phoneticFamilyName) {
        // Appends one StructuredName insert linked to operation 0; the mimetype literal is
        // StructuredName.CONTENT_ITEM_TYPE and only non-null parts are set.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/name");
        if (null != givenName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, givenName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: GIVEN_NAME=%s", givenName);
        }
        if (null != familyName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, familyName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: FAMILY_NAME=%s", familyName);
        }
        if (null != prefix) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PREFIX=%s", prefix);
        }
        if (null != middleName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middleName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: MIDDLE_NAME=%s", middleName);
        }
        if (null != suffix) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: SUFFIX=%s", suffix);
        }
        if (null != phoneticGivenName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_GIVEN_NAME=%s", phoneticGivenName);
        }
        if (null != phoneticMiddleName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_MIDDLE_NAME=%s", phoneticMiddleName);
        }
        if (null != phoneticFamilyName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: PHONETIC_FAMILY_NAME=%s", phoneticFamilyName);
        }
        if (null != displayName) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
            DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: DISPLAY_NAME=%s", displayName);
        }
        DebugUtil.LOG.d("AddressManager", "addStructuredNameOps: ==> add");
        ops.add(builder.build());
    }

    private void addStructuredPostal(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        List<Map<String, String>> list;

        // Home and work addresses follow the same first-entry rule as names: the first postal_home
        // or postal_work entry is joined with the basic address fields, as setStructuredPostal
        // splits them, while PO box and country always come from the entry.
        boolean setHome = false;
        boolean setWork = false;

        String postcode = addrData.getAddressBasicParam("sync:zip_code");
        String region = addrData.getAddressBasicParam("sync:addr_pref");
        String city = addrData.getAddressBasicParam("sync:addr_city");
        String street = addrData.getAddressBasicParam("sync:addr_other");
        String neighborhood = addrData.getAddressBasicParam("sync:addr_apart");
        // Type 1 used below is StructuredPostal.TYPE_HOME, the type setStructuredPostal reads back
        // into basic home fields.
        list = addrData.getAddressExtParamList("syncaddrext:postal_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                if (setHome) {
                    postcode = map.get("syncaddrext:zip_code");
                    region = map.get("syncaddrext:addr_pref");
                    city = map.get("syncaddrext:addr_city");
                    street = map.get("syncaddrext:addr_other");
                    neighborhood = map.get("syncaddrext:addr_apart");
                } else {
                    setHome = true;
                }
                // The first home entry uses the basic street, neighborhood, city, region and
                // postcode; each later entry replaces them with its own.
                addStructuredPostalOps(ops, 1, street, map.get("syncaddrext:addr_pobox"), neighborhood, city, region, postcode, map.get("syncaddrext:addr_country"), null);
            }
        } else if (postcode != null || region != null || city != null || street != null || neighborhood != null) {
            addStructuredPostalOps(ops, 1, street, null, neighborhood, city, region, postcode, null, null);
        }

        // The variables are reloaded with the company address so the work pass starts from its own
        // basic fields.
        postcode = addrData.getAddressBasicParam("sync:company_zip_code");
        region = addrData.getAddressBasicParam("sync:company_addr_pref");
        city = addrData.getAddressBasicParam("sync:company_addr_city");
        street = addrData.getAddressBasicParam("sync:company_addr_other");
        neighborhood = addrData.getAddressBasicParam("sync:company_addr_apart");
        list = addrData.getAddressExtParamList("syncaddrext:postal_work");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                if (setWork) {
                    postcode = map.get("syncaddrext:company_zip_code");
                    region = map.get("syncaddrext:company_addr_pref");
                    city = map.get("syncaddrext:company_addr_city");
                    street = map.get("syncaddrext:company_addr_other");
                    neighborhood = map.get("syncaddrext:company_addr_apart");
                } else {
                    setWork = true;
                }
                // Type 2 is StructuredPostal.TYPE_WORK, paired with the company fields of
                // setStructuredPostal.
                addStructuredPostalOps(ops, 2, street, map.get("syncaddrext:company_addr_pobox"), neighborhood, city, region, postcode, map.get("syncaddrext:company_addr_country"), null);
            }
        } else if (postcode != null || region != null || city != null || street != null || neighborhood != null) {
            addStructuredPostalOps(ops, 2, street, null, neighborhood, city, region, postcode, null, null);
        }

        // Other (type 3) and custom (type 0) addresses exist only as extended entries and are
        // written field by field.
        list = addrData.getAddressExtParamList("syncaddrext:postal_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                addStructuredPostalOps(ops, 3, map.get("syncaddrext:postal_other_street"), map.get("syncaddrext:postal_other_pobox"), map.get("syncaddrext:postal_other_neighborhod"), map.get("syncaddrext:postal_other_city"), map.get("syncaddrext:postal_other_region"), map.get("syncaddrext:postal_other_postcode"), map.get("syncaddrext:postal_other_country"), null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:postal_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                // Custom addresses also carry a label, written to DATA3.
                addStructuredPostalOps(ops, 0, map.get("syncaddrext:postal_custom_street"), map.get("syncaddrext:postal_custom_pobox"), map.get("syncaddrext:postal_custom_neighborhod"), map.get("syncaddrext:postal_custom_city"), map.get("syncaddrext:postal_custom_region"), map.get("syncaddrext:postal_custom_postcode"), map.get("syncaddrext:postal_custom_country"), map.get("syncaddrext:postal_custom_label"));
            }
        }
    }

    private void addStructuredPostalOps(final List<ContentProviderOperation> ops, final int type,
            final String street, final String pobox, final String neighborhood, final String city, final String region,
            final String postcode, final String country, final String label) {
        // Appends one postal-address insert linked to operation 0; the mimetype literal is
        // StructuredPostal.CONTENT_ITEM_TYPE and only non-null parts are set.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/postal-address_v2");
        builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.valueOf(type));
        if (null != street) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, street);
        }
        if (null != pobox) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, pobox);
        }
        if (null != neighborhood) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, neighborhood);
        }
        if (null != city) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city);
        }
        if (null != region) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, region);
        }
        if (null != postcode) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postcode);
        }
        if (null != country) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    private void addWebsite(final List<ContentProviderOperation> ops, final AddressDetail addrData) {
        // Website types 1 homepage, 2 blog, 3 profile, 4 home, 5 work, 6 ftp, 7 other and 0 custom
        // are the Website TYPE values setWebsite reads; the basic homepage and work URLs are
        // written before the extended lists.
        String value = addrData.getAddressBasicParam("sync:web_addr");
        if (value != null) {
            addWebsiteOps(ops, 1, value, null);
        }
        value = addrData.getAddressBasicParam("sync:company_web_addr");
        if (value != null) {
            addWebsiteOps(ops, 5, value, null);
        }
        // Extra homepage and work URLs become more rows of the same types after the basic ones.
        List<Map<String, String>> list = addrData.getAddressExtParamList("syncaddrext:web_addr");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:web_addr");
                addWebsiteOps(ops, 1, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:company_web_addr");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:company_web_addr");
                addWebsiteOps(ops, 5, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_blog");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_blog");
                addWebsiteOps(ops, 2, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_profile");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_profile");
                addWebsiteOps(ops, 3, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_home");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_home");
                addWebsiteOps(ops, 4, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_ftp");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_ftp");
                addWebsiteOps(ops, 6, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_other");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                value = itr.next().get("syncaddrext:website_other");
                addWebsiteOps(ops, 7, value, null);
            }
        }
        list = addrData.getAddressExtParamList("syncaddrext:website_custom");
        if (list != null && !list.isEmpty()) {
            final Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                final Map<String, String> map = itr.next();
                final String url = map.get("syncaddrext:website_custom_url");
                final String label = map.get("syncaddrext:website_custom_label");
                addWebsiteOps(ops, 0, url, label);
            }
        }
    }

    private void addWebsiteOps(final List<ContentProviderOperation> ops, final int type, final String url,
            final String label) {
        // Appends one Website insert linked to operation 0; the label, used by custom URLs, goes
        // to DATA3.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/website");
        builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE, Integer.valueOf(type));
        if (null != url) {
            builder.withValue(ContactsContract.CommonDataKinds.Website.URL, url);
        }
        if (null != label) {
            builder.withValue(ContactsContract.Data.DATA3, label);
        }
        ops.add(builder.build());
    }

    private void setAddressDetail(final Map<String, List<Map<String, String>>> columnsMap,
            final AddressDetail address, final Context context) {
        // Fills address from one contact's rows grouped by mimetype; each helper reads only its
        // own mimetype key and returns at once when that key is missing.
        setEmail(columnsMap, address);
        setEvent(columnsMap, address);
        setGroupMembership(columnsMap, address, context);
        setIm(columnsMap, address);
        setNickname(columnsMap, address);
        setNote(columnsMap, address);
        setOrganization(columnsMap, address);
        setPhone(columnsMap, address);
        setRelation(columnsMap, address);
        setSipAddress(columnsMap, address);
        setStructuredName(columnsMap, address);
        setStructuredPostal(columnsMap, address);
        setWebsite(columnsMap, address);
        // A photo row is detected only by its mimetype key, since the photo data itself is not
        // among the loaded columns; without one the detail's image-deleted flag is left as it was.
        if (columnsMap.containsKey("vnd.android.cursor.item/photo")) {
            address.setImageDeleted(false);
        }
    }

    /*
     * Helpers that copy contact data rows (email, event, group membership, IM, nickname and note)
     * into an AddressDetail.
     */
	private void setEmail(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		// Rows are looked up by Email.CONTENT_ITEM_TYPE; DATA2 holds the type and DATA1 the
		// address, stored by setContactsDataInfo under those column names.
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
			// A missing or non-numeric type becomes -1, which matches no branch, so such a row is
			// dropped.
			try {
				type = Integer.parseInt(typeString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				type = -1;
			}
			String value = detail
					.get(ContactsContract.CommonDataKinds.Email.DATA1);

			// Rows without an address are skipped, and types other than home, mobile, work, other
			// and custom are dropped.
			if (value != null) {
				if (type == ContactsContract.CommonDataKinds.Email.TYPE_HOME) {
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
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:email_work", value);
					address.addAddressExtParamList("syncaddrext:email_work", memberMap);
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_OTHER) {
					Map<String, String> memberMap = new HashMap<String, String>();
					memberMap.put("syncaddrext:email_other", value);
					address.addAddressExtParamList("syncaddrext:email_other", memberMap);
				} else if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
					// The custom label comes from DATA3 and is left out of the map when null.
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

	private void setEvent(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		// Every event goes to an extended list by type; the start date is stored as read, null
		// included, and unknown types are dropped.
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

			// Birthday, anniversary, other and custom match the lists addEvent writes back.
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

	private void setGroupMembership(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address, Context context) {
		// Turns each membership row into a group entry holding title and account, the form
		// addGroupMembership needs to find or create the group again.
		List<Map<String, String>> detailList = columnsMap
				.get(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

		if (detailList == null || detailList.isEmpty()) {
			return;
		}

		for (Map<String, String> detail : detailList) {
			String groupId = detail
					.get(ContactsContract.CommonDataKinds.GroupMembership.DATA1);
			if (groupId != null) {
				// One Groups query per membership row; a row whose group can't be read is dropped.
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

	private void setIm(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		// Every IM row goes to an extended list chosen by type and protocol, with keys such as
		// "syncaddrext:im_home_skype"; rows without an address or with an unknown type are
		// dropped.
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
			// The protocol is parsed with the same -1 fallback as the type.
			try {
				protocol = Integer.parseInt(protocolString);
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
				protocol = -1;
			}
			String data = detail
					.get(ContactsContract.CommonDataKinds.Im.DATA1);

			if (data == null) {
				// データが無い場合は登録しない
				continue;
			}

			// Within each type the protocol picks the key; PROTOCOL_CUSTOM is -1, so a missing or
			// non-numeric protocol also lands in the custom list.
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
					// The custom protocol name is read from DATA6 and left out of the map when
					// null.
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
				// Work IMs follow the same protocol mapping with "im_work_" keys.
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
				// Other IMs follow the same protocol mapping with "im_other_" keys.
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
				// Custom-type IMs share one label key, "syncaddrext:im_custom_label", across
				// protocols, read from DATA3.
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
					// Custom type with custom protocol stores label, protocol name and address
					// together in one map.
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

	private void setNickname(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		// The first default-type nickname goes to "sync:nick_name" and the rest to extended lists
		// by type; rows without a name are skipped.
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
			// A row without a type counts as the default type, while a non-numeric type becomes -1
			// and is dropped.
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

			if (name == null) {
				continue;
			}

			// Only the default type uses the basic field; isSetNickname routes later default rows
			// to the extended list.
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
				// Custom nicknames keep the name and an optional label in one map.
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
	
	private void setNote(Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {
		// The first non-null note goes to "sync:comment" and each later one to the extended
		// comment list, matching addNote.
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

	private void setOrganization(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		// Splits Organization rows into basic company fields and extended entries; rows with all
		// seven read columns null are skipped. Other and custom rows go wholly to extended lists,
		// and unhandled types are dropped.
		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		boolean setWork = false;
		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			// A missing or non-numeric type stays -1 and matches no branch.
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
					// For the first work row, company, title, department and phonetic name go to
					// basic fields and the map gets only location, job description and symbol;
					// later work rows put every value in the map.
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

					// The org_work entry is added for the first row too, even with an empty map,
					// so addOrganization finds a first entry to join with the basic fields.
					address.addAddressExtParamList(
							"syncaddrext:org_work", params);

					setWork = true;

				} else if (type == ContactsContract.CommonDataKinds.Organization.TYPE_OTHER) {
					// その他

					Map<String, String> params = new HashMap<>();
					// Other organizations keep every non-null column under "org_other_" keys.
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

					// Custom organizations store the same columns plus the label under
					// "org_custom_" keys.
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

	private void setPhone(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		// Rows are read by Phone.CONTENT_ITEM_TYPE with TYPE and NUMBER keys; rows without a
		// number are skipped and unknown types are dropped.
		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		// One flag per type with a basic field: the first home, home fax, mobile, work and work
		// fax number goes to "sync:" and later ones to the list of the same name.
		boolean setHome = false;
		boolean setFax = false;
		boolean setMobile = false;
		boolean setWork = false;
		boolean setWorkFax = false;
		Iterator<Map<String, String>> itr = list.iterator();
		while (itr.hasNext()) {
			Map<String, String> map = itr.next();
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.Phone.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String number = map.get(
					ContactsContract.CommonDataKinds.Phone.NUMBER);
			if (number == null) {
				continue;
			}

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

				// Types without a basic field go straight to extended lists named after the type.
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

				// Custom numbers keep the number and an optional label in one map.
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

	private void setRelation(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		// Each relation row goes to an extended list chosen by TYPE; the name is stored as read,
		// null included, and unknown types are dropped.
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

				// Custom relations add the label when present.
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

	private void setSipAddress(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		// Each SIP row with an address goes to a list chosen by type; rows without an address or
		// with an unknown type are dropped.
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
			int type = -1;
			try {
				type = Integer.parseInt(map.get(
						ContactsContract.CommonDataKinds.SipAddress.TYPE));
			} catch (Throwable e) {
				DebugUtil.printStackTrace(e);
			}
			String sipAddress = map.get(
					ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);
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

	private void setStructuredName(
			Map<String, List<Map<String, String>>> columnsMap,
			AddressDetail address) {

		// The first name row with any non-null part puts given, family and phonetic given and
		// family names in basic fields; later rows put them in their map. Every such row, the
		// first included, adds a "syncaddrext:name" entry, which addStructuredName needs to
		// rebuild the first row from the basic fields.
		List<Map<String, String>> list = columnsMap.get(
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		if (list == null) {
			return;
		} else if (list.isEmpty()) {
			return;
		}

		// setName flips only after a row that passed the all-null check, so an empty first row
		// does not use up the basic fields.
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
				// field and always go into the map.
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

				address.addAddressExtParamList(
						"syncaddrext:name", params);

				setName = true;
			}
		}
	}

    /**
     * PostaのContentInfoをCotactsDataInfoに設定
     * @param contactsData ContactsData格納用
     * @param contactsDetail 設定データ
     */
    private void setStructuredPostal(Map<String,
                                     List<Map<String, String>>> contactsData, AddressDetail contactsDetail) {
        // Home and work addresses follow the first-row-to-basic rule with separate flags; other
        // and custom rows go wholly to extended lists.
        List<Map<String, String>> infoList =
                        contactsData.get(StructuredPostal.CONTENT_ITEM_TYPE);

        if (null != infoList && !infoList.isEmpty()) {
            boolean flgHome = false;
            boolean flgWork = false;
            for (Map<String, String> infoMap : infoList) {
                //住所区分(0:custom|1:home|2:work|3:other)
                int type = -1;
                try {
                    // A missing or non-numeric type leaves -1, which matches no branch, so the row
                    // is dropped.
                    type = Integer.parseInt(infoMap.get(StructuredPostal.TYPE));
                } catch (Throwable th) {
                    DebugUtil.printStackTrace(th);
                }
                //住所
                String addr_street = infoMap.get(StructuredPostal.STREET);
                String addr_pobox = infoMap.get(StructuredPostal.POBOX);
                String addr_neighborhood = infoMap.get(StructuredPostal.NEIGHBORHOOD);
                String addr_city = infoMap.get(StructuredPostal.CITY);
                String addr_region = infoMap.get(StructuredPostal.REGION);
                String addr_postcode = infoMap.get(StructuredPostal.POSTCODE);
                String addr_country = infoMap.get(StructuredPostal.COUNTRY);

                // Rows with no address part at all are skipped before either flag is touched.
                if (null == addr_street && null == addr_pobox && null == addr_neighborhood
                        && null == addr_city && null == addr_region
                        && null == addr_postcode && null == addr_country) {
                    continue;
                }

                if (type == StructuredPostal.TYPE_HOME) { // 1:home
                    // First home row: postcode, region, city, street and neighborhood go to basic
                    // fields and the map keeps only PO box and country, but it is still added so
                    // addStructuredPostal sees a first entry.
                    Map<String, String> paramMap = new HashMap<String, String>();
                    if (null != addr_postcode) {
                        if (!flgHome) {
                            contactsDetail.putAddressBasicParam("sync:zip_code",
                                    addr_postcode);
                        }else {
                            paramMap.put("syncaddrext:zip_code", addr_postcode);
                        }
                    }
                    if (null != addr_region) {
                        if (!flgHome) {
                            contactsDetail.putAddressBasicParam("sync:addr_pref",
                                    addr_region);
                        }else {
                            paramMap.put("syncaddrext:addr_pref", addr_region);
                        }
                    }
                    if (null != addr_city) {
                        if (!flgHome) {
                            contactsDetail.putAddressBasicParam("sync:addr_city",
                                    addr_city);
                        }else {
                            paramMap.put("syncaddrext:addr_city", addr_city);
                        }
                    }
                    if (null != addr_street) {
                        if (!flgHome) {
                            contactsDetail.putAddressBasicParam("sync:addr_other",
                                    addr_street);
                        }else {
                            paramMap.put("syncaddrext:addr_other", addr_street);
                        }
                    }
                    if (null != addr_neighborhood) {
                        if (!flgHome) {
                            contactsDetail.putAddressBasicParam("sync:addr_apart",
                                    addr_neighborhood);
                        }else {
                            paramMap.put("syncaddrext:addr_apart", addr_neighborhood);
                        }
                    }
                    if (null != addr_pobox) {
                        paramMap.put("syncaddrext:addr_pobox", addr_pobox);
                    }
                    if (null != addr_country) {
                        paramMap.put("syncaddrext:addr_country", addr_country);
                    }
                    // flgHome routes every later home row's parts into its own map.
                    contactsDetail.addAddressExtParamList("syncaddrext:postal_home", paramMap);
                    flgHome = true;
                    continue;
                }
                else if (type == StructuredPostal.TYPE_WORK) { // 2:work
                    Map<String, String> paramMap = new HashMap<String, String>();
                    if (null != addr_postcode) {
                        if (!flgWork) {
                            contactsDetail.putAddressBasicParam("sync:company_zip_code",
                                    addr_postcode);
                        }else {
                            paramMap.put("syncaddrext:company_zip_code", addr_postcode);
                        }
                    }
                    if (null != addr_region) {
                        if (!flgWork) {
                            contactsDetail.putAddressBasicParam("sync:company_addr_pref",
                                    addr_region);
                        }else {
                            paramMap.put("syncaddrext:company_addr_pref", addr_region);
                        }
                    }
                    if (null != addr_city) {
                        if (!flgWork) {
                            contactsDetail.putAddressBasicParam("sync:company_addr_city",
                                    addr_city);
                        }else {
                            paramMap.put("syncaddrext:company_addr_city", addr_city);
                        }
                    }
                    if (null != addr_street) {
                        if (!flgWork) {
                            contactsDetail.putAddressBasicParam("sync:company_addr_other",
                                    addr_street);
                        }else {
                            paramMap.put("syncaddrext:company_addr_other", addr_street);
                        }
                    }
                    if (null != addr_neighborhood) {
                        if (!flgWork) {
                            contactsDetail.putAddressBasicParam("sync:company_addr_apart",
                                    addr_neighborhood);
                        }else {
                            paramMap.put("syncaddrext:company_addr_apart", addr_neighborhood);
                        }
                    }
                    if (null != addr_pobox) {
                        paramMap.put("syncaddrext:company_addr_pobox", addr_pobox);
                    }
                    if (null != addr_country) {
                        paramMap.put("syncaddrext:company_addr_country", addr_country);
                    }
                    contactsDetail.addAddressExtParamList("syncaddrext:postal_work", paramMap);
                    flgWork = true;
                    continue;
                }
                else if (type == StructuredPostal.TYPE_OTHER) { // 3:other
                    // Other addresses store every non-null part under "postal_other_" keys.
                    Map<String, String> paramMap = new HashMap<String, String>();
                    if (null != addr_postcode) {
                        paramMap.put("syncaddrext:postal_other_postcode", addr_postcode);
                    }
                    if (null != addr_region) {
                        paramMap.put("syncaddrext:postal_other_region", addr_region);
                    }
                    if (null != addr_city) {
                        paramMap.put("syncaddrext:postal_other_city", addr_city);
                    }
                    if (null != addr_street) {
                        paramMap.put("syncaddrext:postal_other_street", addr_street);
                    }
                    if (null != addr_neighborhood) {
                        paramMap.put("syncaddrext:postal_other_neighborhod", addr_neighborhood);
                    }
                    if (null != addr_pobox) {
                        paramMap.put("syncaddrext:postal_other_pobox", addr_pobox);
                    }
                    if (null != addr_country) {
                        paramMap.put("syncaddrext:postal_other_country", addr_country);
                    }
                    contactsDetail.addAddressExtParamList("syncaddrext:postal_other", paramMap);
                    continue;
                }
                else if (type == StructuredPostal.TYPE_CUSTOM) { // 0:custom
                    // Custom addresses also keep their label.
                    String addr_label = infoMap.get(StructuredPostal.LABEL);

                    Map<String, String> paramMap = new HashMap<String, String>();
                    if (null != addr_label) {
                        paramMap.put("syncaddrext:postal_custom_label", addr_label);
                    }
                    if (null != addr_postcode) {
                        paramMap.put("syncaddrext:postal_custom_postcode", addr_postcode);
                    }
                    if (null != addr_region) {
                        paramMap.put("syncaddrext:postal_custom_region", addr_region);
                    }
                    if (null != addr_city) {
                        paramMap.put("syncaddrext:postal_custom_city", addr_city);
                    }
                    if (null != addr_street) {
                        paramMap.put("syncaddrext:postal_custom_street", addr_street);
                    }
                    if (null != addr_neighborhood) {
                        paramMap.put("syncaddrext:postal_custom_neighborhod", addr_neighborhood);
                    }
                    if (null != addr_pobox) {
                        paramMap.put("syncaddrext:postal_custom_pobox", addr_pobox);
                    }
                    if (null != addr_country) {
                        paramMap.put("syncaddrext:postal_custom_country", addr_country);
                    }
                    contactsDetail.addAddressExtParamList("syncaddrext:postal_custom", paramMap);
                    continue;
                }
            }
        }
    }

    /**
     * WebsiteのContentInfoをCotactsDataInfoに設定
     * @param contactsData ContactsData格納用
     * @param contactsDetail 設定データ
     */
    private void setWebsite(Map<String,
                            List<Map<String, String>>> contactsData, AddressDetail contactsDetail) {
        // The first homepage and the first work URL go to basic fields and later ones to extended
        // lists; the other typed URLs always go to lists. Rows without a URL and unknown types are
        // dropped.
        List<Map<String, String>> infoList =
                        contactsData.get(Website.CONTENT_ITEM_TYPE);
        if (null != infoList && !infoList.isEmpty()) {
            boolean flgHome = false;
            boolean flgWork = false;
            for (Map<String, String> infoMap : infoList) {
                //URL区分(0:custom|1:homepage|2:blog|3:profile|4:home|
                //        5:work|6:ftp|7:other)
                int type = -1;
                // A missing or non-numeric type stays -1 and the row is dropped.
                try {
                    type = Integer.parseInt(infoMap.get(Website.TYPE));
                } catch (Throwable th) {
                    DebugUtil.printStackTrace(th);
                }
                //URL
                String url = infoMap.get(Website.URL);
                if (null != url) {
                    if (type == Website.TYPE_HOMEPAGE) { // 1:homepage
                        if (flgHome) {
                            Map<String, String> paramMap = new HashMap<String, String>();
                            paramMap.put("syncaddrext:web_addr", url);
                            contactsDetail.addAddressExtParamList("syncaddrext:web_addr", paramMap);
                        }else {
                            contactsDetail.putAddressBasicParam("sync:web_addr", url);
                            flgHome = true;
                        }
                        continue;
                    }
                    else if (type == Website.TYPE_WORK) { // 5:work
                        if (flgWork) {
                            Map<String, String> paramMap = new HashMap<String, String>();
                            paramMap.put("syncaddrext:company_web_addr", url);
                            contactsDetail.addAddressExtParamList(
                                "syncaddrext:company_web_addr", paramMap);
                        }else {
                            contactsDetail.putAddressBasicParam("sync:company_web_addr", url);
                            flgWork = true;
                        }
                        continue;
                    }
                    else if (type == 2) { // 2:blog
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("syncaddrext:website_blog", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_blog", paramMap);
                        continue;
                    }
                    else if (type == 3) { // 3:profile
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("syncaddrext:website_profile", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_profile", paramMap);
                        continue;
                    }
                    else if (type == 4) { // 4:home
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("syncaddrext:website_home", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_home", paramMap);
                        continue;
                    }
                    else if (type == 6) { // 6:ftp
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("syncaddrext:website_ftp", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_ftp", paramMap);
                        continue;
                    }
                    else if (type == 7) { // 7:other
                        Map<String, String> paramMap = new HashMap<String, String>();
                        paramMap.put("syncaddrext:website_other", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_other", paramMap);
                        continue;
                    }
                    else if (type == 0) { // 0:custom
                        // Custom URLs keep the URL and an optional label in one map.
                        String result = infoMap.get(Website.LABEL);
                        Map<String, String> paramMap = new HashMap<String, String>();
                        if (null != result) {
                            paramMap.put("syncaddrext:website_custom_label", result);
                        }
                        paramMap.put("syncaddrext:website_custom_url", url);
                        contactsDetail.addAddressExtParamList("syncaddrext:website_custom", paramMap);
                        continue;
                    }
                }
            }
        }
    }

    /**
     * 端末のアドレス帳の情報をメモリにコピーする。(連絡先情報)
     * @param contentResolver 端末のアドレス帳からアドレス情報を取得するのに使うContentResolver。
     * @param id アドレスProperty ID
     * @param contactsDataMap アドレスProperty IDをKeyにアドレス情報を格納するマップ。
     * @return true:正常終了, false:異常終了
     */
    private boolean setContactsDataInfo(ContentResolver contentResolver, String id,
                                        Map<String, Map<String, List<Map<String, String>>>>
                                        contactsDataMap) {
        // Copies Data rows into contactsDataMap as contact ID to mimetype to list of row maps,
        // each row map holding the non-null ADDR_NAMES columns under their names. A null id loads
        // every contact, otherwise the ID is concatenated into the selection. Returns false on
        // null arguments or a failed query.
        boolean result = false;
        if (null == contentResolver || null == contactsDataMap) {
            result = false;
        }else {
            result = true;

            Cursor cur = null;
            try {
                String where = null;
                if (id != null) {
                    where = ContactsContract.Data.CONTACT_ID + "=" + id;
                }

                // Sorting by contact ID then row ID keeps each contact's rows of one kind in _ID
                // order, which decides which row counts as "first" in the set* helpers.
                cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, ADDR_NAMES, where,
                                        null, ContactsContract.Data.CONTACT_ID + ", "
                                        + ContactsContract.Data._ID);

                int count = cur.getCount();
                DebugUtil.LOG.d("AddressManager", "setContactsDataInfo: count=%d ", count);
                // Rows are copied only when the cursor holds fewer than 5000 rows; otherwise the
                // map is left unchanged and the result is still true.
                if (count < 5000) {
                    while (cur.moveToNext()) {
                        // A fresh map per row, since each map is kept in the lists.
                        Map<String, String> tmpInfo = new HashMap<String, String>();
                        // 各カラムの値を取得して格納
                        for (int i = 0; i < ADDR_NAMES.length; i++) {
                            String value = cur.getString(i);
                            if (null != value) {
                                tmpInfo.put(ADDR_NAMES[i], value);
                            }
                        }
                        // PropertyIDをKeyに設定されているconstactDataInfoを取得。
                        String propId = tmpInfo.get(ADDR_NAMES[0]);
                        // Rows are grouped first by the contact ID read at projection index 0.
                        Map<String, List<Map<String, String>>> contactsData =
                                                    contactsDataMap.get(propId);
                        // PropertyIDに紐づくconstactDataInfoが未設定の場合は、HashMap新規作成。
                        if (null == contactsData) {
                            contactsData =
                                new HashMap<String, List<Map<String, String>>>();
                            // mapにHashMapを設定。
                            contactsDataMap.put(propId, contactsData);
                        }
                        // ContentItemTypeを取得。
                        String type = tmpInfo.get(ADDR_NAMES[1]);
                        // ContactsData内のContactsDataInfoリスト取得。
                        List<Map<String, String>> infoList = contactsData.get(type);
                        // ContentItemTypeが未設定の場合は、List新規作成。
                        if (null == infoList) {
                            infoList = new LinkedList<Map<String, String>>();
                            contactsData.put(type, infoList);
                        }
                        // The LinkedList keeps rows of one mimetype in cursor order.
                        infoList.add(tmpInfo);
                    }
                }
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
                // Rows copied before a failure stay in the map, but the false result makes callers
                // discard it.
                result = false;
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        return result;
    }

    /**
     * 端末のアドレス帳の情報をメモリにコピーする。（連絡先ID）
     * @param addressMap アドレス情報格納用のMap
     * @return true:正常終了, false:異常終了
     */
    private boolean setContactsInfo(ContentResolver contentResolver,
                                    String id,
                                    Map<String, AddressDetail> addressMap) {
        DebugUtil.LOG.d("AddressManager", "setContactsInfo: start %s", id);
        // Puts an empty AddressDetail into addressMap for each contact ID, or for the one ID
        // given; entries already present are kept. Returns false on null arguments or a failed
        // query.
        boolean result = false;
        if (null != contentResolver && null != addressMap) {
            Cursor cur = null;

            try {
                result = true;
                String where = null;
                if (id != null) {
                    where = ContactsContract.Contacts._ID + "=" + id;
                }

                cur = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
                                            where,
                                            null, null);

                int count = cur.getCount();
                DebugUtil.LOG.d("AddressManager", "setContactsInfo: count=%d ", count);
                // Entries are created only when the query returns fewer than 500 contacts;
                // otherwise nothing is added and the result is still true.
                if (count < 500)
                while (cur.moveToNext()) {
                    int idColIdx = cur.getColumnIndex(Contacts._ID);
                    if (idColIdx >= 0) {
                        String contactId = cur.getString(idColIdx);
                        if (null != contactId) {
                            // An existing detail is kept so a map filled earlier is not reset.
                            AddressDetail contactsDetail = addressMap.get(contactId);
                            if (null == contactsDetail) {
                                contactsDetail = new AddressDetail();
                                addressMap.put(contactId, contactsDetail);
                            }
                        }
                    }
                }
            }catch (Throwable th) {
                DebugUtil.printStackTrace(th);
                result = false;
            }finally {
                if (null != cur) {
                    cur.close();
                }
            }
        }

        DebugUtil.LOG.d("AddressManager", "setContactsInfo: finish %s", id);

        return result;
    }
    /**
     * Compares link rows (addressLMap) with current contacts (addressCMap), both keyed by contact
     * ID. A link whose contact has the same ID and lookup key but another version gives
     * PROC_UPDATE; a link whose key is missing from the contacts gives PROC_DELETE; with flgIncAll
     * each contact absent from the links gives PROC_ADD. Without flgIncAll the scan stops at the
     * first UPDATE or DELETE and lists no ADDs. A cancel returns an empty list.
     */
    private List<SyncProcInfo> createSyncProcInfoList(
                Map<String, String[]> addressLMap,
                Map<String, String[]> addressCMap,
                boolean flgIncAll,
                AddressListener observer) {
        List<SyncProcInfo> infoList = new LinkedList<SyncProcInfo>();

        SyncProcInfo procInfo;
        String[] lInfo;
        String[] cInfo;
        Set<Map.Entry<String, String[]>> lSet = addressLMap.entrySet();
        for (Iterator<Map.Entry<String, String[]>> it = lSet.iterator();it.hasNext();) {
            if (null != observer && observer.isCancel()) {
                infoList.clear();
                return infoList;
            }

            procInfo = null;
            Map.Entry<String, String[]> entry = it.next();
            lInfo = entry.getValue();
            DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: loop1: lInfo=(%s, %s, %s)", lInfo[0], lInfo[1],
                                                                                    lInfo[2]);
            String key = entry.getKey();
            if (addressCMap.containsKey(key)) {
                cInfo = addressCMap.get(key);
                DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: loop1: cInfo=(%s, %s, %s)", cInfo[0], cInfo[1],
                                                                                        cInfo[2]);
                // Example: link (7, k, "3") against contact (7, k, "4", name) gives UPDATE with
                // the new version "4"; the same version gives nothing, and so does a different ID
                // or lookup key.
                if (cInfo[0].equals(lInfo[0])
                        && cInfo[1].equals(lInfo[1])
                        && !cInfo[2].equals(lInfo[2])) {
                    //UPD
                    procInfo = new SyncProcInfo(CommonConstants.PROC_UPDATE,
                                                        lInfo[0], lInfo[1], cInfo[2],
                                                        lInfo[3], lInfo[4], cInfo[3],
                                                        null);
                    DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: UPD id=%s name=%s", lInfo[0], cInfo[3]);
                    infoList.add(procInfo);
                    // Without flgIncAll one change is enough for the caller, so the loop ends
                    // here.
                    if (!flgIncAll) {
                        break;
                    }else {
                        continue;
                    }
                }
            }else {
                //DEL
                procInfo = new SyncProcInfo(CommonConstants.PROC_DELETE,
                                                    lInfo[0], lInfo[1], null,
                                                    lInfo[3], lInfo[4], null,
                                                    null);
                // A deletion takes the contact ID, lookup key, server _id and date from the link
                // row; there is no current version or name.
                DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: DEL id=%s", lInfo[0]);
                infoList.add(procInfo);
                if (!flgIncAll) {
                    break;
                }else {
                    continue;
                }
            }
        }
        // ADD entries take ID, lookup key, version and display name from the contact and have no
        // server ID or date yet.
        if (flgIncAll) {
            Set<Map.Entry<String, String[]>> cSet = addressCMap.entrySet();
            for (Iterator<Map.Entry<String, String[]>> it = cSet.iterator();it.hasNext();) {
                if (null != observer && observer.isCancel()) {
                    infoList.clear();
                    return infoList;
                }

                Map.Entry<String, String[]> entry = it.next();
                cInfo = entry.getValue();
                DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: loop2: cInfo=(%s, %s, %s)", cInfo[0], cInfo[1],
                                                                                        cInfo[2]);
                if (!addressLMap.containsKey(entry.getKey())) {
                    //ADD
                    procInfo = new SyncProcInfo(CommonConstants.PROC_ADD,
                                                        cInfo[0], cInfo[1], cInfo[2],
                                                        null, null, cInfo[3],
                                                        null);
                    DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: ADD id=%s name=%s", cInfo[0], cInfo[3]);
                    infoList.add(procInfo);
                    if (!flgIncAll) {
                        break;
                    }
                }
            }
        }

        return infoList;
    }

    /**
     * Resolves a contact and returns [ID, lookup key, version, null], or null when any of the
     * first three is missing. With id and lookupKey the lookup URI built from them is queried;
     * with id alone Contacts is filtered by _ID; with no id the result is null. flg true sums
     * VERSION over all raw contacts, false takes the first one's only: versions 4 and 6 give "10"
     * or "4".
     */
    private String[] getConactsIdById(Context context, String id, String lookupKey, boolean flg) {
        String[] result;
        String[] contactsIdInfo = new String[4];
        String IdColName = Contacts._ID;
        String lookupColName = Contacts.LOOKUP_KEY;
        String versionColName = "version";

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cur = null;

        String where = null;
        try {
            Uri contactsIdUri = null;
            // Long.parseLong throws for a non-numeric id; the catch below logs it and the result
            // becomes null.
            if (null != id && null != lookupKey) {
                long lId = Long.parseLong(id);
                contactsIdUri = ContactsContract.Contacts.getLookupUri(lId, lookupKey);
            }else if (null != id) {
                contactsIdUri = ContactsContract.Contacts.CONTENT_URI;
                where = Contacts._ID + "=" + id;
            }
            if (null != contactsIdUri) {
                // request
                cur = contentResolver.query(contactsIdUri,
                                            null,
                                            where, null,
                                            null);

                if (cur.moveToNext()) {
                    int idColIdx = cur.getColumnIndex(IdColName);
                    if (idColIdx > -1) {
                        contactsIdInfo[0] = cur.getString(idColIdx);
                    }
                    int lookupColIdx = cur.getColumnIndex(lookupColName);
                    if (lookupColIdx > -1) {
                        contactsIdInfo[1] = cur.getString(lookupColIdx);
                    }
                }
            }
        }catch (Throwable th) {
            DebugUtil.printStackTrace(th);
        }finally {
            if (null != cur) {
                cur.close();
                cur = null;
            }
        }
        // 連絡先IDに紐づくRawContactのversionを取得する。
        if (null != contactsIdInfo[0]) {
            // The raw-contact query runs only when the contact row was found, and uses the
            // resolved contact ID.
            int version = 0;
            boolean flgExist = false;
            Uri rawContactslUri = ContactsContract.RawContacts.CONTENT_URI;
            try {
                String[] project = {versionColName};
                where = ContactsContract.RawContacts.CONTACT_ID + "=" + contactsIdInfo[0];
                // request
                cur = contentResolver.query(rawContactslUri, project, where, null, null);

                while (cur.moveToNext()) {
                    int versionColIdx = cur.getColumnIndex(versionColName);
                    if (versionColIdx > -1) {
                        version += cur.getInt(versionColIdx);
                        flgExist = true;
                        if (!flg) {
                            break;
                        }
                    }
                }
                // The version stays unset when no raw contact row has a version column, which
                // makes the result null.
                if (flgExist) {
                    contactsIdInfo[2] = String.valueOf(version);
                }
            }catch (Throwable th) {
                DebugUtil.printStackTrace(th);
            }finally {
                if (null != cur) {
                    cur.close();
                }
            }
        }

        DebugUtil.LOG.d("AddressManager", "getConactsIdById: check: tmp=(%s, %s, %s)",contactsIdInfo[0],
                                                                  contactsIdInfo[1],
                                                                  contactsIdInfo[2]);
        if (null != contactsIdInfo[0]
                && null != contactsIdInfo[1]
                && null != contactsIdInfo[2]) {
            result = contactsIdInfo;
        }else {
            result = null;
        }

        return result;
    }

    /**
     * 現在の連絡先の一覧を作成します。
     * 
     * @param context
     *            {@link Context} のインスタンス
     * @param l
     *            {@link AddressListener} のインスタンス
     * @return 連絡先を示す Map {@link String} の対象は、ID。 {@link String[]} の対象は、[ID, Lookup Key,
     *         Version, Display Name] である。失敗時は null。<br>
     */
    @SuppressWarnings("boxing")
    private Map<String, String[]> createContactsList(Context context, AddressListener l) {
        // Lists every contact as ID to [ID, lookup key, summed raw-contact version, display name],
        // read in _ID order. Contacts missing ID, lookup key or version are left out. A failed
        // raw-contact query stops the scan and returns null; a cancel stops it and returns what
        // was gathered so far.
        Cursor cur = null;
        Cursor data = null;
        final String[] FLD_ADDS = new String[] {
            ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME
        };
        final String FLD_VERSION = ContactsContract.RawContacts.VERSION;
        final String[] FLD_VERSIONS = new String[] {
            FLD_VERSION
        };
        ContentResolver resolver = context.getContentResolver();
        int i = 0;
        Map<String, String[]> map = new HashMap<String, String[]>();
        String[] tmp = null;
        String value = null;
        boolean isSuccess = true;
        try {

            cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, FLD_ADDS, null, null, ContactsContract.Contacts._ID);
            while (cur.moveToNext() && (l == null || !l.isCancel())) {
                // The array is reused until a row is stored in the map, so skipped rows are simply
                // overwritten by the next contact.
                if (tmp == null) {
                    tmp = new String[4];
                }

                tmp[0] = null;
                tmp[1] = null;
                tmp[2] = null;
                tmp[3] = null;
                // ID
                if ((i = cur.getColumnIndex(FLD_ADDS[0])) > -1) {
                    value = cur.getString(i);
                    tmp[0] = value;
                }

                // lookup key
                if ((i = cur.getColumnIndex(FLD_ADDS[1])) > -1) {
                    value = cur.getString(i);
                    tmp[1] = value;
                }

                // display name
                if ((i = cur.getColumnIndex(FLD_ADDS[2])) > -1) {
                    value = cur.getString(i);
                    tmp[3] = value;
                }

                // version (sum of the raw contacts' versions)
                if (tmp[0] != null) {

                    // One RawContacts query per contact, summing VERSION: raw versions 2 and 5
                    // give "7".
                    try {

                        data = resolver.query(ContactsContract.RawContacts.CONTENT_URI, FLD_VERSIONS,
                                ContactsContract.RawContacts.CONTACT_ID + "=" + tmp[0], null, null);
                        DebugUtil.LOG.d("AddressManager", "createContactsList: %s=%s", ContactsContract.RawContacts.CONTACT_ID, tmp[0]);
                        int version = 0;
                        boolean flgExist = false;
                        // A cancel mid-sum can leave a partial version, but the cancel check after
                        // this query breaks out before it is stored.
                        while (data.moveToNext() && (l == null || !l.isCancel())) {
                            if ((i = data.getColumnIndex(FLD_VERSION)) > -1) {
                                DebugUtil.LOG.d("AddressManager", "createContactsList: ColumnIndex[VERSION]=%d", i);
                                version += data.getInt(i);
                                flgExist = true;
                            }
                        }

                        if (flgExist) {
                            tmp[2] = String.valueOf(version);
                            DebugUtil.LOG.d("AddressManager", "createContactsList: VERSION=%s", tmp[2]);
                        }

                    } catch (Throwable e) {

                        DebugUtil.printStackTrace(e);
                        isSuccess = false;

                    } finally {

                        if (data != null) {
                            data.close();
                            data = null;
                        }
                    }
                }

                if (l != null && l.isCancel()) {
                    break;
                }

                DebugUtil.LOG.d("AddressManager", "createContactsList: (%s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3]);
                if (tmp[0] != null && tmp[1] != null && tmp[2] != null) {

                    DebugUtil.LOG.d("AddressManager", "-> add: (%s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3]);
                    map.put(tmp[0], tmp);
                    // Setting tmp to null hands the stored array over to the map so the next
                    // contact gets a new one.
                    tmp = null;
                }

                // A version-query failure ends the scan after this contact.
                if (!isSuccess) {
                    break;
                }
            }

        } catch (Throwable e) {

            DebugUtil.printStackTrace(e);
            isSuccess = false;

        } finally {

            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        // null signals failure, and the public createSyncProcInfoList returns null in turn.
        return isSuccess ? map : null;
    }

    /**
     * アドレス帳の情報を保有するための DB 機能クラス。
     */
    public class AddrInfoDatabase {

        // アドレスデータベースにアクセスするためのヘルパー
        private AddrInfoDatabaseHelper mSqlHelper;

        // アドレスデータベースへのアクセス
        private SQLiteDatabase mSqlDB;

        /**
         * アドレスデータベース機能を生成し、取得します。このコンストラクタを使用した後は {@link #close()} によって
         * 開放する必要が発生するので留意してください。
         * 
         * @param context
         *            {@link Context} のインスタンス
         */
        public AddrInfoDatabase(Context context) {

            // Opens addr_info.db at version 1 through the helper, which creates or upgrades the
            // tables on first open.
            mSqlHelper = new AddrInfoDatabaseHelper(context, "addr_info.db", null, 1);
            // getWritableDatabase can throw, in which case no handle exists to close.
            mSqlDB = mSqlHelper.getWritableDatabase();
        }

        /**
         * 更新対象となっているアドレス帳のIDを取得します。
         * 
         * @return アドレス帳のID (未登録の場合は空文字列)
         */
        public String getAddressId() {

            // Returns "" when sync_addr_tbl has no non-null address_id.
            return getAddressBookId();
        }

        /**
         * アドレスIDをデータベースに記録します。<br>
         * 既に登録があれば更新処理が行われます。 無ければ新規の追加処理が行われます。<br>
         * 新規に追加した場合や ID が変わった場合は、リンク情報をすべて削除します。
         * 
         * @param addressId
         *            対象となるアドレスのID
         * @param isShift
         *            シフト処理を行う場合は true
         */
        public void setAddressId(String addressId, boolean isShift) {

            // changed is stored as the text "true" or "false" and read back with
            // Boolean.parseBoolean in isShiftAddressBook.
            ContentValues v = new ContentValues();
            v.put("address_id", addressId);
            v.put("changed", String.valueOf(isShift));
            String current = getAddressBookId();

            try {
                boolean isNeedDeleteLinks = false;
                // A non-empty stored ID means a row exists, so it is updated; an empty one means a
                // first insert.
                if (current.length() > 0) {
                    // The update has no where clause, so it rewrites every row of the table.
                    int updatedCount = mSqlDB.update("sync_addr_tbl", v, null, null);
                    // Example: stored "10" and new "10" update the row and keep the links; stored
                    // "10" and new "11" update it and delete every link row.
                    if (updatedCount > 0 && !addressId.equals(current)) {
                        isNeedDeleteLinks = true;
                    }
                } else {
                    // A first successful insert also clears the link table, dropping rows left
                    // without an address book.
                    long rowId = mSqlDB.insert("sync_addr_tbl", "", v);
                    if (rowId != -1) {
                        isNeedDeleteLinks = true;
                    }
                }
                if (isNeedDeleteLinks) {
                    deleteAllRows("link_info_tbl");
                }
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            }
        }

        /**
         * アドレス帳のシフトが必要かどうかを取得します。
         * 
         * @return アドレス帳のシフトが必要なら true
         */
        public boolean isShiftAddressBook() {

            // Defaults to true when there is no row or the read fails.
            boolean isShift = true;
            Cursor c = null;
            try {

                c = mSqlDB.query("sync_addr_tbl", null, null, null, null, null, null);
                if (c.moveToNext()) {
                    int i = c.getColumnIndex("changed");
                    // Stored text other than "true", ignoring case, reads as false.
                    isShift = Boolean.parseBoolean(c.getString(i));
                }

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            DebugUtil.LOG.d("AddressManager", "isShiftAddressBook: isShift=%s", String.valueOf(isShift));
            return isShift;
        }

        /**
         * アドレスIDとリンク情報をすべて削除します。
         */
        public void resetAddressId() {

            // Both tables are emptied; the manager clears its caches right after this.
            deleteAllRows("sync_addr_tbl");
            deleteAllRows("link_info_tbl");
        }

        /**
         * リンク情報をすべて削除します。
         */
        public void clearLinkInfo() {

            deleteAllRows("link_info_tbl");
        }

        /**
         * データベースから現在アドレス帳に保有している IDを取得します。
         * 
         * @return アドレスに属している各データのID ({@link String }) を要素として保有する {@link Map} インスタンス。失敗時は null
         */
        public Map<String, Void> createAddressIdList() {

            Cursor c = null;
            boolean isSuccess = true;
            Map<String, Void> map = new HashMap<String, Void>();

            try {

                // Only the _id column, the server address ID, is projected through ADDR_IDS.
                c = mSqlDB.query("link_info_tbl", ADDR_IDS, null, null, null, null, null);
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (id != null) {
                        // Null IDs are skipped and duplicates collapse into one key.
                        map.put(id, null);
                    }
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;

            } finally {

                if (c != null) {

                    c.close();
                    c = null;
                }
            }

            // null tells the caller the query failed, as distinct from an empty map.
            return isSuccess ? map : null;
        }

        /**
         * データベースから現在保有しているリンク情報を取得します。<br>
         * <br>
         * contacts_id, lookup, version, _id, date を含む {@link String[]} 上記の情報の内のいずれかでも null があった場合は、その情報は対象外となります。
         * 
         * @param l
         *            {@link AddressListener} のインスタンス
         * @return contacts_id の値を KEY として、上記の情報を保有する {@link String[]} を要素として保有する {@link Map} のインスタンス。失敗時は null
         */
        @SuppressWarnings("boxing")
        public Map<String, String[]> createLinkInfoList(AddressListener l) {

            Cursor c = null;
            String value = null;
            Map<String, String[]> map = new HashMap<String, String[]>();
            String[] tmp = null;
            try {

                // すべてのデータを取得する
                c = mSqlDB.query("link_info_tbl", null, null, null, null, null, null);
                int i;
                // The row count is only logged.
                int length = c.getCount();
                DebugUtil.LOG.d("AddressManager", "createLinkInfoList: length=%d", length);
                // A listener cancel stops reading, and the partial map is returned as if complete.
                while (c.moveToNext() && (l == null || !l.isCancel())) {
                    if (tmp == null) {
                        // The array is reused until a complete row is stored; incomplete rows are
                        // overwritten by the next one.
                        tmp = new String[5];
                    }
                    tmp[0] = null;
                    tmp[1] = null;
                    tmp[2] = null;
                    tmp[3] = null;
                    tmp[4] = null;
                    i = c.getColumnIndex("contacts_id");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_CONTACTS_ID=%s", value);
                    if (value != null) {
                        tmp[0] = value;
                    }

                    i = c.getColumnIndex("lookup");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_LOOKUP=%s", value);
                    if (value != null) {
                        tmp[1] = value;
                    }

                    i = c.getColumnIndex("version");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_VERSION=%s", value);
                    if (value != null) {
                        tmp[2] = value;
                    }

                    i = c.getColumnIndex("_id");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_ID=%s", value);
                    if (value != null) {
                        tmp[3] = value;
                    }

                    i = c.getColumnIndex("date");
                    value = c.getString(i);
                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: FLD_DATE=%s", value);
                    if (value != null) {
                        tmp[4] = value;
                    }

                    DebugUtil.LOG.d("AddressManager", "createLinkInfoList: (%s, %s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4]);
                    // Rows with any null column are skipped; since the map is keyed by
                    // contacts_id, a later row with the same contact ID replaces an earlier one.
                    if (tmp[0] != null && tmp[1] != null && tmp[2] != null && tmp[3] != null && tmp[4] != null) {

                        DebugUtil.LOG.d("AddressManager", "-> add: (%s, %s, %s, %s, %s)", tmp[0], tmp[1], tmp[2], tmp[3], tmp[4]);
                        map.put(tmp[0], tmp);
                        tmp = null;
                    }
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                // null means the query failed, unlike the empty or partial map a cancel produces.
                map = null;

            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            return map;
        }

        /**
         * このインスタンスに対する操作を終了します。<br>
         * このインスタンス内に保持している各種DBを解放します。
         */
        public void close() {

            // Closes the database and then the helper; the instance is not usable afterwards.
            mSqlDB.close();
            mSqlHelper.close();
        }

        /**
         * <p>
         * 指定されたIDのコンテンツ情報を削除します。
         * </p>
         * 
         * @param addressId
         *            削除するコンテンツ情報のID
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public boolean deleteLinkInfo(String addressId) {

            boolean isSuccess = true;
            String[] whereArgs = {
                addressId
            };
            try {

                // Matching is by _id, the server address ID, bound as an argument.
                mSqlDB.delete("link_info_tbl", String.format("%s=?", "_id"), whereArgs);

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * アドレス帳の全データの削除を試みる。
         * 
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public boolean deleteAllLinkInfo() {

            boolean isSuccess = true;
            try {

                // Returns true even when the table was already empty.
                mSqlDB.delete("link_info_tbl", null, null);

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * アドレス帳の情報を更新します。
         * 
         * @param contactsId
         *            端末内アドレス帳データ ID
         * @param lookupKey
         *            端末内アドレス帳 KEY
         * @param dataVersion
         *            端末内アドレス帳のデータバージョン
         * @param addressId
         *            サーバーに設定されたアドレス帳のデータ ID
         * @param date
         *            更新日時
         * @return 正常に処理が完了したなら true を、そうでなければ false
         */
        public synchronized boolean updateLinkInfo(String contactsId, String lookupKey, String dataVersion, String addressId, String date) {

            // The method is synchronized on this instance, but each manager call opens its own
            // instance, so serializing writes across calls rests on the manager's mLock.
            boolean isSuccess = true;
            boolean exist;
            String[] whereArgs = {
                addressId
            };

            ContentValues v = new ContentValues();
            v.put("contacts_id", contactsId);
            v.put("lookup", lookupKey);
            v.put("version", dataVersion);
            v.put("_id", addressId);
            v.put("date", date);
            // Existence is checked by _id, the server address ID, to choose between update and
            // insert.
            exist = isExistAddress(addressId);
            DebugUtil.LOG.d("AddressManager", "updateLinkInfo: exist=%s", String.valueOf(exist));
            try {

                // The update's row count is not checked, so true here means only that no exception
                // was thrown.
                if (exist) {

                    DebugUtil.LOG.d("AddressManager", "updateLinkInfo: update=(%s,%s,%s,%s,%s)", contactsId, lookupKey, dataVersion, addressId, date);
                    mSqlDB.update("link_info_tbl", v, String.format("%s=?", "_id"), whereArgs);

                } else {

                    DebugUtil.LOG.d("AddressManager", "updateLinkInfo: insert=(%s,%s,%s,%s,%s)", contactsId, lookupKey, dataVersion, addressId, date);
                    // insert returns -1 on failure, which becomes false.
                    isSuccess = mSqlDB.insert("link_info_tbl", "", v) != -1;
                }

            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
                isSuccess = false;
            }

            return isSuccess;
        }

        /**
         * データベースに保有している現在更新対象となっているアドレスのIDを取得します。
         * 
         * @return アドレス帳のID (未登録の場合は空文字列)
         */
        private String getAddressBookId() {

            Cursor c = null;
            String value = null;
            try {

                // No order is given; the loop keeps the first row whose address_id is non-null.
                c = mSqlDB.query("sync_addr_tbl", null, null, null, null, null, null);
                // 最初に見つかった null でない ID を使う
                while (c.moveToNext()) {
                    int i = c.getColumnIndex("address_id");
                    value = c.getString(i);
                    if (value != null) {
                        break;
                    }
                }

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            // "" stands for "no address book stored", which setAddressId tests through its length.
            if (value == null) {
                value = "";
            }
            return value;
        }

        /**
         * 指定のアドレスデータが存在するかを調べます。
         * 
         * @return アドレスが存在するなら true を、存在しないなら false
         */
        private boolean isExistAddress(String addressId) {

            boolean exist = false;
            String[] selectionArgs = {
                addressId
            };

            Cursor c = null;
            try {

                // Only the count is used, so one match or several give the same answer.
                c = mSqlDB.query("link_info_tbl", null, String.format("%s=?", "_id"), selectionArgs, null, null, null);
                exist = c.getCount() > 0 ? true : false;

            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
                exist = false;
            } finally {

                if (c != null) {
                    c.close();
                    c = null;
                }
            }

            return exist;
        }

        /**
         * <p>
         * データベースの TABLE 内のデータをすべて削除します。<br>
         * TABLE の中身が無い場合に対しての処理を行うことも可能で、その場合は何の処理もおこないません。
         * </p>
         * 
         * @param tblName
         *            削除を行う TABLE の名前
         */
        @SuppressWarnings("static-method")
        private void deleteAllRows(String tblName) {

            try {
                // Failures are only logged; callers cannot tell whether the rows were removed.
                mSqlDB.delete(tblName, null, null);
            } catch (Throwable e) {

                DebugUtil.printStackTrace(e);
            }
        }

        /**
         * アドレス帳のデータベースにアクセスするためのデータベースヘルパークラス。
         */
        public class AddrInfoDatabaseHelper extends SQLiteOpenHelper {

            /**
             * インスタンスを生成するコンストラクタ。下位コンストラクタの呼び出しのみを行う。
             * 
             * @param context
             *            {@link Context} のインスタンス
             * @param name
             *            アドレスデータベースのファイル名
             * @param factory
             *            アクセス時に渡す {@link SQLiteDatabase.CursorFactory} のインスタンス
             * @param version
             *            アドレスデータベースのバージョン
             */
            public AddrInfoDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

                // The name and version passed in are "addr_info.db" and 1, from the
                // AddrInfoDatabase constructor.
                super(context, name, factory, version);
            }

            /** {@inheritDoc} */
            @Override
            public void onCreate(SQLiteDatabase db) {

                try {

                    // The schema matches SQL_CREATE_LINK_INFO_TBL and SQL_CREATE_SYNC_ADDR_TBL; IF
                    // NOT EXISTS makes a repeated run harmless.
                    db.execSQL("CREATE TABLE IF NOT EXISTS link_info_tbl (contacts_id text, lookup text, version text, _id text, date text);");
                    db.execSQL("CREATE TABLE IF NOT EXISTS sync_addr_tbl (address_id integer, changed integer);");

                } catch (Throwable e) {

                    DebugUtil.printStackTrace(e);
                }
            }

            /** {@inheritDoc} */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

                try {

                    // Any version change drops both tables, losing the address-book ID and all
                    // links, before onCreate rebuilds them empty.
                    db.execSQL("DROP TABLE IF EXISTS link_info_tbl;");
                    db.execSQL("DROP TABLE IF EXISTS sync_addr_tbl;");

                } catch (Throwable e) {

                    DebugUtil.printStackTrace(e);
                }

                onCreate(db);
            }
        }
    }
}
