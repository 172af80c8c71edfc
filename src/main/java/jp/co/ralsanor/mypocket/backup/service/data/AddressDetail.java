/*
 * Holds one address as the parsers and the sync see it. Basic values are single strings keyed by
 * element name, and a later put under the same key replaces the earlier value. Extension values
 * are lists of maps that grow as entries are added. The id and date come from the server entry,
 * while the contact id, lookup key and account fields tie the address to a device contact.
 */
package jp.co.ralsanor.mypocket.backup.service.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * One address (contact) as exchanged with the address-book server: the basic "sync:" values, the
 * "syncaddrext:" lists (one map per occurrence, in the order added), and the link to the device
 * contact.
 */
public class AddressDetail extends Result {

    /**
     * A HashMap, so basic keys have no order. Only the extension map below keeps its keys in the
     * order they were first added.
     */
    private final Map<String, String> mBasicParams = new HashMap<String, String>();
    /**
     * The LinkedHashMap keeps each key where it was first added. Adding under the same key again
     * appends to that key's list and does not move the key.
     */
    private final Map<String, List<Map<String, String>>> mExtParams = new LinkedHashMap<String, List<Map<String, String>>>();
    private String mId = "";
    /**
     * Stays null until setDate is called. AtomAddressDetailBuilder uses this null to take "issued"
     * only when "modified" did not already set a date.
     */
    private String mDate = null;
    private String mContactId = null;
    private String mLookupKey = null;
    private String mAccountType = null;
    private String mAccountName = null;
    /**
     * Starts as true, which is the opposite of Address, whose flag starts as false.
     */
    private boolean mImageDeleted = true;

    public String getAddressBasicParam(String key) {
        return mBasicParams.get(key);
    }

    public void putAddressBasicParam(String key, String value) {
        mBasicParams.put(key, value);
    }

    /** Returns null when nothing was added under the key. */
    public List<Map<String, String>> getAddressExtParamList(String key) {
        return mExtParams.get(key);
    }

    public void addAddressExtParamList(String key, Map<String, String> param) {
        // The list is created on the first add for a key. For example, two adds under "k" give a
        // list of two maps, in the order they were added.
        List<Map<String, String>> list = mExtParams.get(key);
        if (list == null) {
            list = new ArrayList<Map<String, String>>();
            mExtParams.put(key, list);
        }
        list.add(param);
    }

    public Set<Map.Entry<String, List<Map<String, String>>>> getSyncExtMultipleSet() {
        // Returns the map's live entry view, not a copy, so changes to it show up in this object.
        return mExtParams.entrySet();
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDate() {
        return mDate;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public void setContactId(String contactId) {
        mContactId = contactId;
    }

    public void setLookupKey(String lookupKey) {
        mLookupKey = lookupKey;
    }

    public String getAccountType() {
        return mAccountType;
    }

    public void setAccountType(String accountType) {
        mAccountType = accountType;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public boolean isImageDeleted() {
        return mImageDeleted;
    }

    public void setImageDeleted(boolean imageDeleted) {
        mImageDeleted = imageDeleted;
    }
}
