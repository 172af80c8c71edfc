/*
 * One planned sync step, with its type, the device contact's contact id, lookup key and version,
 * the server id and date, and a display name, all fixed when the step is built. The AddressDetail
 * can be replaced later, and the finished flag marks the step as done.
 */
package jp.co.ralsanor.mypocket.backup.service.data;

/**
 * One step of an address-book sync: add (16387), update (16388) or delete (16389) of one contact,
 * with the device contact's ids and version and the server address id and date.
 */
public class SyncProcInfo {

    private final int mType;
    private final String mContactId;
    private final String mLookupKey;
    private final String mVersion;
    private final String mId;
    private final String mDate;
    private final String mDisplayName;
    /**
     * The only content field that is not final, so setAddress can swap in a different
     * AddressDetail after the step is built.
     */
    private AddressDetail mAddress;
    /**
     * False until setFinished(true). Nothing in this class sets it on its own.
     */
    private boolean mFinished = false;

    public SyncProcInfo(int type, String contactId, String lookupKey, String version, String id, String date, String displayName, AddressDetail address) {
        mType = type;
        mContactId = contactId;
        mLookupKey = lookupKey;
        mVersion = version;
        mId = id;
        mDate = date;
        mDisplayName = displayName;
        mAddress = address;
    }

    public int getType() {
        return mType;
    }

    public String getContactId() {
        return mContactId;
    }

    public String getLookupKey() {
        return mLookupKey;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public AddressDetail getAddress() {
        return mAddress;
    }

    public void setAddress(AddressDetail address) {
        mAddress = address;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
    }
}
