package jp.co.ralsanor.mypocket.backup.service.data;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * Result carrying the addresses of an address book feed, in feed order.
 */
public class AddressListResult extends Result {

    private final List<Address> mAddressList = new ArrayList<Address>();

    public void addAddress(Address address) {
        mAddressList.add(address);
    }

    public List<Address> getAddressList() {
        return mAddressList;
    }
}
