/*
 * Plain holder for one server address book: its id, its name and how many addresses it holds.
 */
package jp.co.ralsanor.mypocket.backup.service.data;

/**
 * An address book (sync group) on the server.
 */
public class AddressBook {

    /**
     * The id starts as "" and the name as null, so a name that was never set reads back as null.
     */
    private String mId = "";
    private String mName = null;
    private int mAddressNum = 0;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getAddressNum() {
        return mAddressNum;
    }

    public void setAddressNum(int addressNum) {
        mAddressNum = addressNum;
    }
}
