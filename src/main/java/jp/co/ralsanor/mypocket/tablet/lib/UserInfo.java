/*
 * Holds a user's profile: mail addresses, name and its kana reading, nickname, ids, disk capacity
 * figures and notes. Every field starts as null and has a public getter and setter, which store or
 * return the value unchanged, with no validation or conversion.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

/**
 * Unlike UserEntry, every setter here is public, so any caller can fill or overwrite a field.
 */
public class UserInfo extends Result {

	/**
	 *ユーザーのメールアドレス
	 */
	private String mMailAddress = null;

	/**
	 *ニックネーム
	 */
	private String mNickName = null;

	/**
	 *姓
	 */
	private String mLastName = null;

	/**
	 *名
	 */
	private String mFirstName = null;

	/**
	 *セイ
	 */
	private String mLastNameKana = null;

	/**
	 *メイ
	 */
	private String mFirstNameKana = null;

	/**
	 *携帯メールアドレス
	 */
	private String mCellularMail = null;

	/**
	 *ココアID
	 */
	private String mCocoaid = null;

	/**
	 *各キャビネットURL
	 */
	private String mMycocoaid = null;

	/**
	 *ディスク容量 全体
	 */
	private String mDiskTotal = null;

	/**
	 *ディスク容量 個人
	 */
	private String mDiskPrivate = null;

	/**
	 *ディスク容量 個人使用中
	 */
	private String mDiskPrivateUsed = null;

	/**
	 *ディスク容量 共有
	 */
	private String mDiskGroup = null;

	/**
	 *ディスク容量 追加要求
	 */
	private String mDiskAddNow = null;

	/**
	 *ディスク容量 要求可能
	 */
	private String mDiskAddPossible = null;

	/**
	 *用途
	 */
	private String mNotes = null;

	/**
	 * ユーザーのメールアドレスを返す
	 */
	public String getMailAddress() {
		return mMailAddress;
	}

	/**
	 * Accepts null, which returns the field to its unset state.
	 */
	public void setMailAddress(String MailAddress) {
		this.mMailAddress = MailAddress;
	}

	/**
	 * ニックネームを返す
	 */
	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String NickName) {
		this.mNickName = NickName;
	}

	/**
	 * 姓を返す
	 */
	public String getLastName() {
		// Last and first names are kept apart here, and no combined name is built from them.
		return mLastName;
	}

	public void setLastName(String LastName) {
		this.mLastName = LastName;
	}

	/**
	 * 名を返す
	 */
	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String FirstName) {
		this.mFirstName = FirstName;
	}

	/**
	 * セイを返す
	 */
	public String getLastNameKana() {
		return mLastNameKana;
	}

	public void setLastNameKana(String LastNameKana) {
		this.mLastNameKana = LastNameKana;
	}

	/**
	 * メイを返す
	 */
	public String getFirstNameKana() {
		return mFirstNameKana;
	}

	public void setFirstNameKana(String FirstNameKana) {
		this.mFirstNameKana = FirstNameKana;
	}

	/**
	 * 携帯メールアドレスを返す
	 */
	public String getCellularMail() {
		return mCellularMail;
	}

	public void setCellularMail(String CellularMail) {
		this.mCellularMail = CellularMail;
	}

	/**
	 * ココアIDを返す
	 */
	public String getCocoaid() {
		return mCocoaid;
	}

	public void setCocoaid(String Cocoaid) {
		this.mCocoaid = Cocoaid;
	}

	/**
	 * 各キャビネットURLを返す
	 */
	public String getMycocoaid() {
		return mMycocoaid;
	}

	public void setMycocoaid(String Mycocoaid) {
		this.mMycocoaid = Mycocoaid;
	}

	/**
	 * ディスク容量 全体を返す
	 */
	public String getDiskTotal() {
		// Disk capacity figures are kept as the text given to the setters, so callers must parse
		// them before doing arithmetic. A null means the figure was never set.
		return mDiskTotal;
	}

	public void setDiskTotal(String DiskTotal) {
		this.mDiskTotal = DiskTotal;
	}

	/**
	 * ディスク容量 個人を返す
	 */
	public String getDiskPrivate() {
		return mDiskPrivate;
	}

	public void setDiskPrivate(String DiskPrivate) {
		this.mDiskPrivate = DiskPrivate;
	}

	/**
	 * ディスク容量 個人使用中を返す
	 */
	public String getDiskPrivateUsed() {
		// The used-space figure is stored independently of the private total, and nothing here
		// keeps it within that total.
		return mDiskPrivateUsed;
	}

	public void setDiskPrivateUsed(String DiskPrivateUsed) {
		this.mDiskPrivateUsed = DiskPrivateUsed;
	}

	/**
	 * ディスク容量 共有を返す
	 */
	public String getDiskGroup() {
		return mDiskGroup;
	}

	public void setDiskGroup(String DiskGroup) {
		this.mDiskGroup = DiskGroup;
	}

	/**
	 * ディスク容量 追加要求を返す
	 */
	public String getDiskAddNow() {
		return mDiskAddNow;
	}

	public void setDiskAddNow(String DiskAddNow) {
		this.mDiskAddNow = DiskAddNow;
	}

	/**
	 * ディスク容量 要求可能を返す
	 */
	public String getDiskAddPossible() {
		return mDiskAddPossible;
	}

	/**
	 * As with the other disk figures, no range or format is enforced on this value.
	 */
	public void setDiskAddPossible(String DiskAddPossible) {
		this.mDiskAddPossible = DiskAddPossible;
	}

	/**
	 * 用途を返す
	 */
	public String getNotes() {
		return mNotes;
	}

	public void setNotes(String Notes) {
		this.mNotes = Notes;
	}

}
