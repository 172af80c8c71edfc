package jp.co.ralsanor.mypocket.backup.service.address;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.backup.service.data.SyncProcInfo;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Single shared instance. Every database use goes through mLock, and each method opens and closes
 * its own database handle inside the lock.
 */
public class AddressManager {

	private static final String TAG = "AddressManager";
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

	private AddressManager() {
	}

	public static AddressManager getInstance() {
		return mInstance;
	}

	public Map<String, Void> createAddressIdList(final Context context) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final Map<String, Void> map = db.createAddressIdList();
            db.close();

            return map;
        }
    }

	/**
	 * The id is cached after the first database read. A null from the database is not cached, so
	 * the database is read again on every call until an id is set.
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

                mConnectedAddressBookId = addressId;
            }

            return addressId;
        }
    }

	/**
	 * The database row and both cached values change together under mLock, so later reads never
	 * mix old and new values. The id is also written to the per-user preferences with commit,
	 * which writes synchronously.
	 */
	public void setAddressId(final Context context, final String addressId, final boolean isShifted) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            db.setAddressId(addressId, isShifted);
            db.close();

            mShifted = new Boolean(isShifted);
            mConnectedAddressBookId = addressId;

            final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
            pref.edit().putString("pref_pre_address_group_id", addressId).commit();
        }
    }

	/**
	 * Stored per user and outside mLock. getDownloadAddreddId returns null until this has been
	 * called.
	 */
	public void setDownloadAddreddId(final Context context, final String addressId){
	    final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
        pref.edit().putString("pref_sync_download_addressbook", addressId).commit();
	}

	public String getDownloadAddreddId(final Context context){
        final SharedPreferences pref = CommonUtils.getSharedPreferences(context, CommonUtils.getUserId());
        return pref.getString("pref_sync_download_addressbook",
                              null);
	}

	/**
	 * The first answer from the database is cached until setAddressId or resetAddressId changes
	 * it.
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
	 * Clearing both cached values makes the next getAddressId and isShiftAddressBook read the
	 * database again.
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
	 * When reloadFlag is set, progress is reported at 0, 30, 50, 70 and 100 out of 100; otherwise
	 * the listener is only polled for cancel. A cancel returns an empty list and a failure returns
	 * null, so callers must tell the two apart.
	 */
	public List<SyncProcInfo> createSyncProcInfoList(final Context context, final boolean rootDirFlag, final boolean reloadFlag, final AddressListener listener) {
        if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, 20225, 0, 100) : listener.isCancel();
            if (res) return new ArrayList<SyncProcInfo>();
        }
        final Map<String, String[]> iMap;
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            iMap = db.createLinkInfoList(listener);
            // A null from createLinkInfoList aborts the whole result with null.
            if (iMap == null) return null;

            if (listener != null) {
                final boolean res = reloadFlag ? listener.onProgress(context, 20225, 30, 100) : listener.isCancel();
                if (res) return new ArrayList<SyncProcInfo>();
            }

            // Re-checks each stored link against the contacts provider. When the contact id or
            // lookup key has changed, the array is updated in place so iMap carries the new values
            // into the merge below, and the row is rewritten.
            final Set<Map.Entry<String, String[]>> set = iMap.entrySet();
            for(final Iterator<Map.Entry<String, String[]>> itr = set.iterator(); itr.hasNext();){
                // A cancel only ends the loop early; db is still closed after it.
                if (listener != null && listener.isCancel()) break;
                // Link arrays follow the IND_ constants: contact id, lookup, version, address id,
                // date.
                final String[] i = itr.next().getValue();
                final String[] c = getConactsIdById(context, i[0], null, false);
                if (listener != null && listener.isCancel()) break;
                DebugUtil.LOG.d(TAG, "createSyncProcInfoList: check: i=(%s, %s, %s)", i[0] ,i[1], i[2]);
                if(c != null){
                    DebugUtil.LOG.d(TAG, "createSyncProcInfoList: check: => c=(%s, %s, %s)", c[0], c[1], c[2]);
                    // A non-null c must have non-null first and second elements, since equals is
                    // called on both.
                    if(c[0].equals(i[0]) == false ||
                       c[1].equals(i[1]) == false){
                        i[0] = c[0];
                        i[1] = c[1];
                        if(db.updateLinkInfo(i[0], i[1], i[2], i[3], i[4]) == false) return null;
                    }

                }else{
                    DebugUtil.LOG.d(TAG,"createSyncProcInfoList: check: => not found");
                }
            }
            db.close();
        }

	    if (listener != null) {
	        final boolean res = reloadFlag ? listener.onProgress(context, 20225, 50, 100) : listener.isCancel();
	        if (res) return new ArrayList<SyncProcInfo>();
        }

		final Map<String, String[]> cMap = createContactsList(context, listener);
		if (cMap == null) return null;

		if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, 20225, 70, 100) : listener.isCancel();
            if (res) return new ArrayList<SyncProcInfo>();
        }

        final List<SyncProcInfo> list = createSyncProcInfoList(iMap, cMap, rootDirFlag, listener);

        if (listener != null) {
            final boolean res = reloadFlag ? listener.onProgress(context, 20225, 100, 100)
                : listener.isCancel();

            if (res) {
                return new ArrayList<SyncProcInfo>();
            }
        }

        return list;
	}

	public void clearLinkInfo(final Context context) {
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
	        db.clearLinkInfo();
	        db.close();
        }
	}

	public boolean updateLinkInfo(final Context context, final String contactsId, final String lookup, final String version, final String addressId, final String date) {
	    synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.updateLinkInfo(contactsId, lookup, version, addressId, date);
            db.close();

            return res;
        }
	}

    public boolean deleteLinkInfo(final Context context, final String addressId) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.deleteLinkInfo(addressId);
            db.close();

            return res;
        }
    }

    public boolean deleteAllLinkInfo(final Context context) {
        synchronized (mLock) {
            final AddrInfoDatabase db = new AddrInfoDatabase(context);
            final boolean res = db.deleteAllLinkInfo();
            db.close();

            return res;
        }
    }

	public boolean updateAddressForDevice(final Context context, final AddressDetail addrData, final byte[] image) {
        boolean res = false;
	    final ContentResolver resolver = context.getContentResolver();

        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            final List<ContentProviderOperation> tmp = new ArrayList<ContentProviderOperation>();

            // Group membership operations are collected apart from ops so they can be appended
            // last.
            addGroupMembership(tmp, addrData, context);

            // The photo insert below takes its raw contact id from result 0 by back reference, so
            // this insert must stay at index 0. Putting any operation before it would point the
            // photo at whatever row that operation created.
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

            if (image != null) {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                            .withValueBackReference(CommonDataKinds.Photo.RAW_CONTACT_ID, 0)
                            .withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(CommonDataKinds.Photo.PHOTO, image)
                            .build());
            }

            // tmp's operations are appended after every data row. When tmp is not empty, its last
            // entry produces the final result, and the private updateLinkInfo queries that result
            // for the contact id and lookup key.
            if (tmp.isEmpty() == false) {
                for(final Iterator<ContentProviderOperation> itr = tmp.iterator(); itr.hasNext(); ) {
                    ops.add(itr.next());
                }
            }

            // One batch covers the whole contact. Any exception while building or applying it is
            // logged and the method returns false, the same as when no link row could be recorded.
            final ContentProviderResult[] cpresults = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            res = updateLinkInfo(context, cpresults, addrData);

        } catch (final Throwable t) {
            DebugUtil.printStackTrace(t);
        }

        return res;
	}

	/**
	 * Returns null when contactsId is null or the query fails. Returns a one-byte array when the
	 * contact has no photo row or its blob is null, and the stored photo otherwise. With several
	 * photo rows, the one with the lowest _ID is used.
	 */
	public byte[] getAddressImage(final Context context, final String contactsId) {
        byte[] image = null;
        final ContentResolver resolver = context.getContentResolver();

        if (contactsId != null) {
            Cursor cursor = null;
            try {
                image = new byte[1];
                final StringBuilder builder = new StringBuilder();
                builder.append(Data.CONTACT_ID);
                builder.append("=?");
                builder.append(" AND ");
                builder.append(Data.MIMETYPE);
                builder.append("=\"");
                builder.append(CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                builder.append("\"");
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
     * cMap1 and cMap2 are lookups keyed by contact id, in the shape built by
     * createContactsDataInfo and createContactsInfo. Each one left null is loaded for this contact
     * only. Returns null only when such a load fails; a contact absent from the maps yields an
     * AddressDetail filled from an empty column map.
     */
    public AddressDetail getAddress(final Context context, final String contactsId, final Map<String, Map<String, List<Map<String, String>>>> cMap1, final Map<String, AddressDetail> cMap2) {
	    AddressDetail address = null;

        final ContentResolver resolver = context.getContentResolver();
        Map<String, Map<String, List<Map<String, String>>>> columnsMapList = cMap1;
        if (columnsMapList == null) {
            columnsMapList = new HashMap<String, Map<String, List<Map<String, String>>>>();
            final boolean res = setContactsDataInfo(resolver, contactsId, columnsMapList);
            if (res == false) return address;
        }

        Map<String, AddressDetail> addressMap = cMap2;
        if (addressMap == null) {
            addressMap = new HashMap<String, AddressDetail>();
            final boolean res = setContactsInfo(resolver, contactsId, addressMap);
            if (res == false) return address;
        }

        Map<String, List<Map<String, String>>> columnsMap = columnsMapList.get(contactsId);
        if (columnsMap == null) columnsMap = new HashMap<String, List<Map<String,String>>>();
        address = addressMap.get(contactsId);
        if (address == null) address = new AddressDetail();
        setAddressDetail(columnsMap, address, context);

        return address;
	}

    /**
     * Returns null rather than a partly filled map when loading fails.
     */
    public Map<String, Map<String, List<Map<String, String>>>> createContactsDataInfo(final Context context) {
        Map<String, Map<String, List<Map<String, String>>>> columnsMapList = new HashMap<String, Map<String, List<Map<String, String>>>>();
        final ContentResolver resolver = context.getContentResolver();
        final boolean res = setContactsDataInfo(resolver, null, columnsMapList);
        if (res == false) columnsMapList = null;

        return columnsMapList;
    }

    /**
     * Returns null rather than a partly filled map when loading fails.
     */
    public Map<String, AddressDetail> createContactsInfo(final Context context) {
        Map<String, AddressDetail> addressMap = new HashMap<String, AddressDetail>();
        final ContentResolver resolver = context.getContentResolver();
        final boolean res = setContactsInfo(resolver, null, addressMap);
        if (res == false) addressMap = null;

        return addressMap;
    }

	/**
	 * Reads the contact id and lookup key from the uri of the last batch result and resolves the
	 * current ids through getConactsIdById. It then records them in the link table with the
	 * address id and date, and copies them onto addrData. Returns false when there is no usable
	 * last uri or either value is missing.
	 */
	private boolean updateLinkInfo(final Context context, final ContentProviderResult[] results, final AddressDetail addrData) {
        if (results != null && results.length > 0 && results[results.length - 1].uri != null) {
            String lookup = null;
            String contactsId = null;
            Cursor cursor0 = null;
            try {
                final ContentResolver resolver0 = context.getContentResolver();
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
                String[] ids = getConactsIdById(context, contactsId, lookup, false);
                if (ids == null) {
                    // lookupキーで見つからない場合はIDのみで再検索
                    ids = getConactsIdById(context, contactsId, null, false);
                }

                if (ids != null) {
                    final String addressId = addrData.getId();
                    final String date = addrData.getDate();
                    synchronized (mLock) {
                        final AddrInfoDatabase db = new AddrInfoDatabase(context);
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
     * Inserts a visible, not deleted group titled gt under account type at and name an, then reads
     * back its _id and source id. Returns {id, sid}, where sid may be null, or null when the
     * insert or the read-back fails.
     */
    private String[] createGroupMembership(final Context context, final String gt, final String at, final String an) {
        String id = null;
        String sid = null;
        final ContentResolver resolver = context.getContentResolver();

        try {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(Groups.CONTENT_URI)
                .withValue(Groups.TITLE, gt)
                .withValue(Groups.ACCOUNT_NAME, an)
                .withValue(Groups.ACCOUNT_TYPE, at)
                .withValue(Groups.GROUP_VISIBLE, Integer.valueOf(1))
                .withValue(Groups.DELETED, Integer.valueOf(0))
                .build());

            Cursor cursor0 = null;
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

        return id != null ? new String[] { id, sid } : null;
    }

    /**
     * where is passed with no selection arguments, so any values in it must already be quoted.
     * Only the first matching group is read. Returns {id, sid, note, at, an}, or null when nothing
     * matches or the query fails.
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

    /**
     * Template for a single-column equality selection; the column name is formatted in and the
     * value is bound as an argument.
     */
    private static final String WHERE_CLAUSE = "%s=?";

    private final Object mLock = new Object();
    private Boolean mShifted = null;
    private String mConnectedAddressBookId = null;

    private static final String DB_NAME = "addr_info.db";
    private static final int DB_VERSION = 1;
    private static final String SYNC_ADDR_TBL_NAME = "sync_addr_tbl";
    private static final String FLD_ADDRESS_ID = "address_id";
    private static final String FLD_CHANGED = "changed";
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
     * Column positions line up with the IND_ constants below. The address id given to
     * updateLinkInfo sits at index 3, matching _id.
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

	final String[] IMAGE_NAMES = new String[] {
            Photo.PHOTO,
    };

    final String[] ADDR_IDS = new String[] {
            Contacts._ID,
    };

    /**
     * Indexes into link arrays, in the same order as the link table columns and the arguments of
     * updateLinkInfo.
     */
    private static final int IND_ID = 3;
    private static final int IND_LOOKUP = 1;
    private static final int IND_VERSION = 2;
    private static final int IND_CONTACT_ID = 0;
    private static final int IND_DATE = 4;

    private static final int IND_DISPLAY_NAME = 3;

    /**
     * Sorting by contact id, then row id, keeps each contact's data rows together and in _ID
     * order.
     */
    private static final String SORT_ORDER = Data.CONTACT_ID+", "+Data._ID;

    private static final int TYPE_HOME  = 1;
    private static final int TYPE_WORK  = 2;
    private static final int TYPE_OTHER = 3;

    /**
     * Mimetype and generic column names for SIP address rows: data1 holds the address, data2 the
     * type and data3 the label.
     */
    private static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/sip_address";
    private static final String COM_GOOGLE = "com.google";
    private static final String SIP_ADDRESS = "data1";
    private static final String TYPE = "data2";
    private static final String LABEL = "data3";
    private static final String MY_CONTACTS = "System Group: My Contacts";
}
