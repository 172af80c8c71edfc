/*
 * Extends Result with a tag name, a tag id, and issued and modified dates. The constructor and
 * setters are package-private, so code in this package fills an instance, and the date setters
 * turn strings into Date values through Util.getDate.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;

public class TagInfo extends Result {

    private String mTag = "";
    private Date mIssued = null;
    private Date mModified = null;
    private String mTagId = "";
    
    TagInfo() {}
    void setTag(String tag) {
        mTag = tag;
    }
    void setTagId(String tagId) {
        mTagId = tagId;
    }
    void setIssued(String issued) {
        // The pattern is year-month-day, a literal T, then hours and minutes, with no seconds or
        // zone.
        mIssued = Util.getDate(issued, "yyyy-MM-dd'T'HH:mm");
    }
    void setModified(String modified) {
        mModified = Util.getDate(modified, "yyyy-MM-dd'T'HH:mm");
    }
    public String getTagId() {
        return mTagId;
    }
    public String getTag() {
        return mTag;
    }
    public Date getIssued() {
        return mIssued;
    }
    public Date getModified() {
        return mModified;
    }
}
