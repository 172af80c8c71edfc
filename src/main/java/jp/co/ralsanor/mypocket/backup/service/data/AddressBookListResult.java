package jp.co.ralsanor.mypocket.backup.service.data;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * Result carrying the address books of a feed, in feed order.
 */
public class AddressBookListResult extends Result {

    private final List<AddressBook> mAddressBookList = new ArrayList<AddressBook>();

    public void addAddressBook(AddressBook addressBook) {
        mAddressBookList.add(addressBook);
    }

    public List<AddressBook> getAddressBookList() {
        return mAddressBookList;
    }
}
