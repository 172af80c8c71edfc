/*
 * Result holding a login token and its issue time, parsed from yyyy-MM-dd'T'HH:mm text by
 * Util.getDate.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Date;

public class LoginInfo extends Result {

    private String mToken = null;

    private Date mIssued = null;

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setIssued(String issued) {
        mIssued = Util.getDate(issued, "yyyy-MM-dd'T'HH:mm");
    }

    public Date getIssued() {
        return mIssued;
    }
}
