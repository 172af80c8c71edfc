/*
 * Extends Result with four disk-usage strings, each "" until set. The constructor and setters are
 * package-private, so only code in this package builds and fills an instance, while callers
 * elsewhere read the values along with the inherited status fields.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

public class ServerInfo extends Result {

    private String mDiskTotal = "";
    private String mDiskPrivate = "";
    private String mDiskPrivateUsed = "";
    private String mDiskGroup = "";
    
    ServerInfo() {}
    void setDiskTotal(String diskTotal) {
        mDiskTotal = diskTotal;
    }
    void setDiskPrivate(String diskPrivate) {
        mDiskPrivate = diskPrivate;
    }
    void setDiskPrivateUsed(String diskPrivateUsed) {
        mDiskPrivateUsed = diskPrivateUsed;
    }
    void setDiskGroup(String diskGroup) {
        mDiskGroup = diskGroup;
    }
    public String getDiskTotal() {
        return mDiskTotal;
    }
    public String getDiskPrivate() {
        return mDiskPrivate;
    }
    public String getDiskPrivateUsed() {
        return mDiskPrivateUsed;
    }
    public String getDiskGroup() {
        return mDiskGroup;
    }
}
