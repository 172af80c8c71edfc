package jp.co.ralsanor.mypocket.backup.service.data;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * An address as listed or returned by the server: its id, its date (modified or issued) and
 * whether its photo was deleted; isFinished marks it as handled during a sync.
 */
public class Address extends Result {

    private String mId = "";
    private String mDate = null;
    private boolean mImageDeleted = false;
    private boolean mFinished = false;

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

    public boolean isImageDeleted() {
        return mImageDeleted;
    }

    public void setImageDeleted(boolean imageDeleted) {
        mImageDeleted = imageDeleted;
    }

    public boolean isFinished() {
        return mFinished;
    }

    public void setFinished(boolean finished) {
        mFinished = finished;
    }
}
