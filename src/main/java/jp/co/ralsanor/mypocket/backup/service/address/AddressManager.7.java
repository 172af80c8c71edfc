package jp.co.ralsanor.mypocket.backup.service.address;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.backup.service.data.SyncProcInfo;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * Projection for the Data query. Index 0 and 1 are read back by position in setContactsDataInfo,
 * and each value is stored under its column name, so the order of the first two entries must not
 * change.
 */
public class AddressManager {
    /** アドレス情報を取得する情報のプロジェクト */
    private static final String[] ADDR_NAMES = {
        ContactsContract.Data.CONTACT_ID,      //0, ID
        ContactsContract.Data.MIMETYPE,        //1, コンテンツデータ種類
        // Website URL
        ContactsContract.Data.DATA1,
        // 種別
        ContactsContract.Data.DATA2,
        // ラベル
        ContactsContract.Data.DATA3,
        // 上記以降の住所
        ContactsContract.Data.DATA4,
        // 私書箱
        ContactsContract.Data.DATA5,
        // アパート/ビル名
        ContactsContract.Data.DATA6,
        // 市区町村
        ContactsContract.Data.DATA7,
        // 都道府県
        ContactsContract.Data.DATA8,
        // 郵便番号
        ContactsContract.Data.DATA9,
        // 国名
        ContactsContract.Data.DATA10,
    };


    /**
     * Callback for progress and cancellation. isCancel is polled once per map entry in
     * createSyncProcInfoList.
     */
    public interface AddressListener
    {
        /**
         * アドレス情報の処理状態を受け取る。
         */
        boolean onProgress(Context context, int processedCount, int totalCount, int errorCount);
        boolean isCancel();
    }

    /**
     * PostaのContentInfoをCotactsDataInfoに設定
     * @param contactsData ContactsData格納用
     * @param contactsDetail 設定データ
     */
    private void setStructuredPostal(Map<String,
                                     List<Map<String, String>>> contactsData, AddressDetail contactsDetail) {
        // The row maps are keyed by the generic DATA column names from ADDR_NAMES.
        // StructuredPostal.TYPE, STREET and the others are aliases of those same columns, so these
        // lookups find them.
        List<Map<String, String>> infoList =
                        contactsData.get(StructuredPostal.CONTENT_ITEM_TYPE);

        if (null != infoList && !infoList.isEmpty()) {
            boolean flgHome = false;
            boolean flgWork = false;
            // Rows are in Data._ID order for each contact, because of the sort in
            // setContactsDataInfo. That makes the first home or work address here the earliest
            // stored one.
            for (Map<String, String> infoMap : infoList) {
                //住所区分(0:custom|1:home|2:work|3:other)
                int type = -1;
                try {
                    // A missing or non-numeric TYPE leaves type at -1. No branch below matches -1,
                    // so the entry is dropped.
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

                // A row whose seven address fields are all null is skipped before any flag is set.
                // LABEL is not part of this test, so a custom entry holding only a label is
                // dropped too.
                if (null == addr_street && null == addr_pobox && null == addr_neighborhood
                        && null == addr_city && null == addr_region
                        && null == addr_postcode && null == addr_country) {
                    continue;
                }

                // The first home address with any field fills the basic sync:* parameters. Every
                // later home address goes wholly into its own ext map. A postal_home ext map is
                // still added for the first one, holding only pobox and country, and it may be
                // empty. Example: two home addresses give the basic zip, pref, city, other and
                // apart from the first, plus two postal_home maps.
                if (type == StructuredPostal.TYPE_HOME) { // 1:home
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
                    // P.O. box and country have no basic parameter, so they always go to the ext
                    // map.
                    if (null != addr_pobox) {
                        paramMap.put("syncaddrext:addr_pobox", addr_pobox);
                    }
                    if (null != addr_country) {
                        paramMap.put("syncaddrext:addr_country", addr_country);
                    }
                    contactsDetail.addAddressExtParamList("syncaddrext:postal_home", paramMap);
                    // The flag is set even when the first home address gave only pobox or country.
                    // The basic fields then stay unset for this contact.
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
                        // The ext key spellings here are matched as they stand. Renaming one
                        // changes the stored data.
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
        // Website rows come from the same per-contact map. Website.URL, TYPE and LABEL are the
        // DATA1, DATA2 and DATA3 columns.
        List<Map<String, String>> infoList =
                        contactsData.get(Website.CONTENT_ITEM_TYPE);
        if (null != infoList && !infoList.isEmpty()) {
            boolean flgHome = false;
            boolean flgWork = false;
            for (Map<String, String> infoMap : infoList) {
                //URL区分(0:custom|1:homepage|2:blog|3:profile|4:home|
                //        5:work|6:ftp|7:other)
                int type = -1;
                try {
                    type = Integer.parseInt(infoMap.get(Website.TYPE));
                } catch (Throwable th) {
                    DebugUtil.printStackTrace(th);
                }
                //URL
                String url = infoMap.get(Website.URL);
                // An entry with no URL is ignored whatever its type, and it does not set flgHome
                // or flgWork.
                if (null != url) {
                    // The first homepage URL becomes sync:web_addr. Later ones are added as
                    // separate syncaddrext:web_addr maps.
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
        // Returns false when an argument is null or the query throws. A null cursor throws at
        // getCount and lands in the catch. Rows are added to contactsDataMap, which may already
        // hold entries.
        boolean result = false;
        if (null == contentResolver || null == contactsDataMap) {
            result = false;
        }else {
            result = true;

            Cursor cur = null;
            try {
                String where = null;
                // With a null id every contact's Data rows are read.
                if (id != null) {
                    where = ContactsContract.Data.CONTACT_ID + "=" + id;
                }

                // Sorting by contact then row id groups each contact's rows and fixes the order
                // within each MIME type list. The setters rely on that order when they pick the
                // basic entry.
                cur = contentResolver.query(ContactsContract.Data.CONTENT_URI, ADDR_NAMES, where,
                                        null, ContactsContract.Data.CONTACT_ID + ", "
                                        + ContactsContract.Data._ID);

                int count = cur.getCount();
                DebugUtil.LOG.d("AddressManager", "setContactsDataInfo: count=%d ", count);
                // At 5000 rows or more nothing is copied, and the method still returns true.
                if (count < 5000) {
                    while (cur.moveToNext()) {
                        Map<String, String> tmpInfo = new HashMap<String, String>();
                        // 各カラムの値を取得して格納
                        for (int i = 0; i < ADDR_NAMES.length; i++) {
                            // Column i matches ADDR_NAMES[i] because the projection is that array.
                            // Null columns are left out of the map, so a later get returning null
                            // means the column was null.
                            String value = cur.getString(i);
                            if (null != value) {
                                tmpInfo.put(ADDR_NAMES[i], value);
                            }
                        }
                        // PropertyIDをKeyに設定されているconstactDataInfoを取得。
                        String propId = tmpInfo.get(ADDR_NAMES[0]);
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
                            // A new list is created per contact and MIME type the first time that
                            // pair is seen.
                            infoList = new LinkedList<Map<String, String>>();
                            contactsData.put(type, infoList);
                        }
                        infoList.add(tmpInfo);
                    }
                }
            } catch (Throwable e) {
                DebugUtil.printStackTrace(e);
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
        // Returns true unless an argument is null or the query throws. Existing AddressDetail
        // objects in addressMap are kept, and new ones are created only for unseen ids.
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
                // This if has no braces, so the whole while loop is its body. At 500 contacts or
                // more no AddressDetail is created, yet true is returned.
                if (count < 500)
                while (cur.moveToNext()) {
                    int idColIdx = cur.getColumnIndex(Contacts._ID);
                    if (idColIdx >= 0) {
                        String contactId = cur.getString(idColIdx);
                        if (null != contactId) {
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
    private List<SyncProcInfo> createSyncProcInfoList(
                Map<String, String[]> addressLMap,
                Map<String, String[]> addressCMap,
                boolean flgIncAll,
                AddressListener observer) {
        // Map values are arrays read as [0] id, [1] lookup key, [2] version, [3], [4]. The L
        // arrays need five elements and the C arrays four, and cInfo[0..2] must be non-null for
        // the equals calls.
        List<SyncProcInfo> infoList = new LinkedList<SyncProcInfo>();

        SyncProcInfo procInfo;
        String[] lInfo;
        String[] cInfo;
        Set<Map.Entry<String, String[]>> lSet = addressLMap.entrySet();
        for (Iterator<Map.Entry<String, String[]>> it = lSet.iterator();it.hasNext();) {
            // On cancel an empty list is returned rather than the records found so far.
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
            // A key present in both maps yields a record only when id and lookup key match and the
            // version differs. If the id or lookup key differs, nothing is produced for that key.
            // Example: the same id and lookup with version "3" against "5" gives one record
            // carrying the C version "5" and C name cInfo[3].
            if (addressCMap.containsKey(key)) {
                cInfo = addressCMap.get(key);
                DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: loop1: cInfo=(%s, %s, %s)", cInfo[0], cInfo[1],
                                                                                        cInfo[2]);
                if (cInfo[0].equals(lInfo[0])
                        && cInfo[1].equals(lInfo[1])
                        && !cInfo[2].equals(lInfo[2])) {
                    //UPD
                    procInfo = new SyncProcInfo(16388,
                                                        lInfo[0], lInfo[1], cInfo[2],
                                                        lInfo[3], lInfo[4], cInfo[3],
                                                        null);
                    DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: UPD id=%s name=%s", lInfo[0], cInfo[3]);
                    infoList.add(procInfo);
                    // Without flgIncAll, scanning stops at the first record found, so the list
                    // holds at most one entry and the second loop is not run.
                    if (!flgIncAll) {
                        break;
                    }else {
                        continue;
                    }
                }
            }else {
                //DEL
                procInfo = new SyncProcInfo(16389,
                                                    lInfo[0], lInfo[1], null,
                                                    lInfo[3], lInfo[4], null,
                                                    null);
                DebugUtil.LOG.d("AddressManager", "createSyncProcInfoList: DEL id=%s", lInfo[0]);
                infoList.add(procInfo);
                if (!flgIncAll) {
                    break;
                }else {
                    continue;
                }
            }
        }
        // Keys present only in addressCMap give records built from the C values. This pass runs
        // only when flgIncAll is set.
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
                    procInfo = new SyncProcInfo(16387,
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
     * Returns {contact id, lookup key, version, null}, or null unless all of the first three were
     * found. Index 3 is never filled here. A null id means no query is made and null is returned.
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
            // With a lookup key the lookup URI is queried. Otherwise the contact is selected by
            // _ID alone. A non-numeric id throws in parseLong, which leaves the result null.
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

                // Only the first matching row is read.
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
                // No raw contact row with a version column leaves index 2 null, so the method
                // returns null.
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
}
