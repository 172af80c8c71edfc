/*
 * Carries the basic user data that a user API response yields: mail address, nickname, full name
 * and an id.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

/**
 * ユーザ情報を保持するクラス<br>
 */
public class UserEntry extends Result {	
	/**
	 *ユーザーのメールアドレス
	 */
	private String mMailAddress;

	/**
	 *ニックネーム
	 */
	private String mNickName;

	/**
	 *氏名
	 */
	private String mUserName;

	/**
	 *ココアID
	 */
	private String mCocoaId = "";
	
	/**
	 * メールアドレスを設定する
	 */
	void setMailAddress(String mailAddress) {
		mMailAddress = mailAddress;
	}
	
	/**
	 * ニックネームを設定する
	 */
	void setNickName(String nickName) {
		mNickName = nickName;
	}
	
	/**
	 * 氏名を設定する
	 */
	void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * ココアIDを設定する
	 */
	void setCocoaId(String cocoaId) {
		mCocoaId = cocoaId;
	}
	
	public String getMailAddress() {
		return mMailAddress;
	}

	public String getNickName() {
		return mNickName;
	}

	public String getUserName() {
		return mUserName;
	}
	
	/**
	 * Returns an empty string until it is set, while the other fields start as null. The setters
	 * are package-private, so only code in this package fills this object.
	 */
	public String getCocoaId() {
		return mCocoaId;
	}
}
