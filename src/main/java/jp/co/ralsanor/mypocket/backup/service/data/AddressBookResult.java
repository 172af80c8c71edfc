/*
 * Wraps one AddressBook in a Result; getAddressBook gives null until setAddressBook is called.
 */
package jp.co.ralsanor.mypocket.backup.service.data;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * Result carrying one address book.
 */
public class AddressBookResult extends Result {

    private AddressBook mAddressBook = null;

    public AddressBook getAddressBook() {
        return mAddressBook;
    }

    public void setAddressBook(AddressBook addressBook) {
        mAddressBook = addressBook;
    }
}
