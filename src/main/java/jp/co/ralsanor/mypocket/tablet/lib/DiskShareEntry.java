/*
 * Exposes one shared-disk group entry: every getter reads a fixed "group:" tag, or title, summary
 * or modified, from the inherited tag map, and the group id comes from the link hrefs. Integer
 * getters return 0 when a tag is absent, which equals the first constant of several flag groups,
 * so an absent flag reads as mail, private or admin. Child entries are kept in a list that
 * setDiskShareEntry copies and getEntrys returns directly.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DiskShareEntry extends BaseEntry {

	// member_dataflagの値
	public static final int	MEMBER_DATA_FLAG_MAIL		= 0;
	public static final int MEMBER_DATA_FLAG_COCOA_ID	= 1;
	public static final int MEMBER_DATA_FLAG_MYCOCOA_ID	= 2;

	// template_idの値
	public static final int	TEMPLATE_ID_FULLACCESS	= 1;
	public static final int	TEMPLATE_ID_READONLY	= 2;

	// information_mailflagの値
	public static final int	INFORMATION_MAIL_FLAG_FALSE	= 0;
	public static final int INFORMATION_MAIL_FLAG_TRUE	= 1;

	// profile_publicflagの値
	public static final int PROFILE_PUBLIC_FLAG_PRIVATE	= 0;
	public static final int PROFILE_PUBLIC_FLAG_PUBLIC	= 1;

	// group_publicflagの値
	public static final int GROUP_PUBLIC_FLAG_PRIVATE	= 0;
	public static final int GROUP_PUBLIC_FLAG_PUBLIC	= 1;

	// member_statusの値
	public static final int MEMBER_STATUS_ADMIN		= 0;
	public static final int MEMBER_STATUS_MEMBER	= 1;

	/**
	 * Child entries; getEntrys hands out this same list, so changes made through it show up here.
	 */
	private final List<DiskShareEntry>	childList	= new ArrayList<DiskShareEntry>();

	public DiskShareEntry() {
		super();
	}

	/**
	 * Builds a result that carries only a status and an error message, with no tags or links.
	 */
	DiskShareEntry(int status, String errorMessage) {
		this.setStatus(status);
		this.setErrorMessage(errorMessage);
	}

	/**
	 * Copies links, tags and children from the other entry, replacing this entry's own; the child
	 * entries themselves are shared, not duplicated.
	 */
	void setDiskShareEntry(DiskShareEntry entry) {
		super.setBaseEntry(entry);
		this.childList.clear();
		this.childList.addAll(entry.childList);
	}

	/**
	 * Read from the links, not the tag map: an href containing "/group_id=42/" yields "42", and
	 * none yields "".
	 */
	public String getGroupId() {
		return super.findValueFromLink("group_id");
	}

	/**
	 * Returns 0 when the tag is absent or not a valid long.
	 */
	public long getCapacityStorage() {
		return super.getLong("group:capacity_storage");
	}

	/**
	 * An absent flag reads as 0, the same value as GROUP_PUBLIC_FLAG_PRIVATE.
	 */
	public int getGroupPublicflag() {
		return super.getInt("group:group_publicflag");
	}

	public int getTemplateId() {
		return super.getInt("group:template_id");
	}

	public int getProfilePublicflag() {
		return super.getInt("group:profile_publicflag");
	}

	public String getMemberNickname() {
		return super.getString("group:member_nickname");
	}

	public String getMemberInviteNickname() {
		return super.getString("group:member_invite_nickname");
	}

	/**
	 * Splits the comma-separated nicknames, dropping empty items; an absent tag gives an empty
	 * list.
	 */
	public List<String> getMemberInviteNicknameList() {
		return super.parseComma(this.getMemberInviteNickname());
	}

	public String getMemberLastName() {
		return super.getString("group:member_last_name");
	}

	public String getMemberFirstName() {
		return super.getString("group:member_first_name");
	}

	public String getMemberLastNameKana() {
		return super.getString("group:member_last_name_kana");
	}

	public String getMemberFirstNameKana() {
		return super.getString("group:member_first_name_kana");
	}

	public String getMailaddress() {
		return super.getString("group:mailaddress");
	}

	public String getCelMailaddress() {
		return super.getString("group:cel_mailaddress");
	}

	public String getAdminNickname() {
		return super.getString("group:admin_nickname");
	}

	/**
	 * An absent status reads as 0, the same value as MEMBER_STATUS_ADMIN.
	 */
	public int getMemberStatus() {
		return super.getInt("group:member_status");
	}

	public String getAdminLastName() {
		return super.getString("group:admin_last_name");
	}

	public String getAdminFirstName() {
		return super.getString("group:admin_first_name");
	}

	public String getAdminLastNameKana() {
		return super.getString("group:admin_last_name_kana");
	}

	public String getAdminFirstNameKana() {
		return super.getString("group:admin_first_name_kana");
	}

	public int getMemberNumber() {
		return super.getInt("group:member_number");
	}

	public String getMemberId() {
		return super.getString("group:member_id");
	}

	/**
	 * "a,b" gives [a, b], and an absent tag gives an empty list.
	 */
	public List<String> getMemberIdList() {
		return super.parseComma(this.getMemberId());
	}

	public int getInformationMailflag() {
		return super.getInt("group:information_mailflag");
	}

	public int getMemberDataflag() {
		return super.getInt("group:member_dataflag");
	}

	public String getMemberData() {
		return super.getString("group:member_data");
	}

	public List<String> getMemberDataList() {
		return super.parseComma(this.getMemberData());
	}

	public String getInviteComment() {
		return super.getString("group:invite_comment");
	}

	public String getTitle() {
		return super.getString("title");
	}

	/**
	 * Parsed with the current date pattern; null when the tag is absent or does not match.
	 */
	public Date getModified() {
		return super.getDate("modified");
	}

	public String getSummary() {
		return super.getString("summary");
	}

	/**
	 * Returns the live child list, not a copy.
	 */
	@Override
	public List<DiskShareEntry> getEntrys() {
		return this.childList;
	}

}
