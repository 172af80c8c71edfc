/*
 * Builds and sends group-management requests for a shared-disk service. Each public method
 * validates its arguments, formats a URL from the group endpoint (and usually a group id), wraps
 * it in a DiskShareProcess and passes it to the inherited getEntry, postEntry or putEntry. Write
 * operations first serialize an XML entry body through a package-private builder, and a Throwable
 * from building or sending is turned into a status-0 DiskShareEntry carrying the exception
 * message. getGroupList can call getGroupInfo once per listed group to attach each group's edit
 * details.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.lib.diskshare.DiskShareProcess;

import org.xmlpull.v1.XmlSerializer;

/**
 * Argument checks answer with a DiskShareEntry of status 0 and a short message instead of
 * throwing; getGroupList treats any status other than 1 as a failure.
 */
public class DiskShareManager extends BaseManager<DiskShareEntry> {
	
	/**
	 * フィード種別
	 */
	static final String GET_GROUP_LIST_FEED_TYPE = "11";
	/**
	 * フィードファイル名
	 */
	static final String GET_GROUP_LIST_FEED_FILE = "feed11.xml";
	
	/**
	 * 指定ユーザが所属するグループ一覧を取得します。
	 * @param controlFlag	コントロールフラグ
	 * 						0または1の値を取ります。
	 * 						0の場合, 一覧情報のみ取得
	 * 						1の場合, 一覧情報および各グループの編集情報を取得
	 * 						それ以外の値はエラーになります。
	 * @return	DiskShareEntry	処理結果および取得したグループ一覧
	 */
	public DiskShareEntry getGroupList(int controlFlag) {
		// The list URL carries no group id, so it is "<END_POINT_GROUP>/feed".
		String url = String.format("%s/feed",
				mService.getConst().END_POINT_GROUP);

		DiskShareProcess process = new DiskShareProcess(url);

		// Only this request supplies a feed type and file name to CacheConfig; getGroupMemberList
		// passes false and nulls instead.
		CacheConfig ps = new CacheConfig(true, GET_GROUP_LIST_FEED_TYPE,
				GET_GROUP_LIST_FEED_FILE, true);

		DiskShareEntry entry = getEntry(process, ps);

		// The feed is fetched before controlFlag is checked, so an invalid flag still makes the
		// request and then discards its result.
		switch (controlFlag) {
			case 0: {
				break;
			}
			case 1: {
				// For each listed group its edit info is fetched. The first child whose info has a
				// status other than 1 replaces the whole result and stops the loop. For example,
				// with three groups where the second fails, the caller gets only that failing
				// entry, while the first child already has its info attached.
				List<DiskShareEntry> entrys = entry.getEntrys();
				for (DiskShareEntry child : entrys) {
					DiskShareEntry groupInfo = getGroupInfo(child.getGroupId());
					if (groupInfo.getStatus() != 1) {
						entry = groupInfo;
						break;
					}
					// Reached only when the child's info came back with status 1.
					child.setDiskShareEntry(groupInfo);
				}
				break;
			}
			default: {
				// For example, controlFlag 2 returns status 0 "invalid mode" and drops the fetched
				// feed.
				entry = new DiskShareEntry(0, "invalid mode");
				break;
			}
		}

		return entry;
	}

	/**
	 * 新しいグループを作成します。
	 * @param groupName		グループ名
	 * @param summary			グループ概要
	 * @param capacityStorage	割り当てる容量(バイト単位)
	 * @param memberAccess	メンバのアクセス許可設定
	 * 						負の値の場合は指定しません。
	 * @return	DiskShareEntry	処理結果
	 */
	public DiskShareEntry createGroup(String groupName, String summary,
			long capacityStorage, int memberAccess) {
		// Only a null name or negative capacity is rejected here, so capacity 0 is accepted on
		// create even though changeGroup rejects it. A null summary and a negative memberAccess
		// just leave those elements out.
		if (groupName == null) {
			return new DiskShareEntry(0,
					"groupName is null");
		}
		if (capacityStorage < 0) {
			return new DiskShareEntry(0,
					"capacityStorage < 0");
		}

		String url = String.format("%s/post",
				mService.getConst().END_POINT_GROUP);

		DiskShareProcess process = new DiskShareProcess(url);

		DiskShareEntry entry = null;

		// Catching Throwable covers serializer exceptions as well as anything thrown by postEntry,
		// so the caller always receives an entry from this path.
		try {
			String xml = createCreateGroupXml(groupName, summary,
					capacityStorage, memberAccess);

			// The third argument is true here and in changeGroup and addGroupMember, but false for
			// deleteGroup and deleteGroupMember.
			entry = postEntry(process, xml, true);
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			entry = new DiskShareEntry(0, t.getMessage());
		}

		return entry;
	}

	/**
	 * Writes an entry root holding title, an optional summary, group:capacity_storage and an
	 * optional group:template_id, in that order. Namespace declarations are written as plain
	 * attributes with an empty namespace, so the "group:" prefixes are emitted literally as part
	 * of the element names.
	 */
	String createCreateGroupXml(String groupName, String summary,
			long capacityStorage, int memberAccess)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();

		StringWriter w = new StringWriter();

		s.setOutput(w);

		final String encoding = "utf-8";
		final String namespace = "";

		// Passing null for standalone leaves the standalone attribute out of the XML declaration.
		s.startDocument(encoding, null);

		final String nsEntry = "";
		final String nsEntryVal = "http://purl.org/atom/ns#";
		final String nsGroup = "xmlns:group";
		final String nsGroupVal = "http://cocoa.ntt.com/atom/ns/group";

		String tag = "entry";
		{
			s.startTag(nsEntry, tag);
			{
				s.attribute(namespace, "xmlns", nsEntryVal);
				s.attribute(namespace, nsGroup, nsGroupVal);

				tag = "title";
				{
					s.startTag(namespace, tag);
					{
						s.attribute(namespace, "type", "text/plain");

						s.attribute(namespace, "mode", "escaped");

						// XmlSerializer.text escapes markup characters, so a name containing "<"
						// or "&" is sent as character data.
						s.text(groupName);
					}
					s.endTag(namespace, tag);
				}

				if (summary != null) {
					tag = "summary";
					s.startTag(namespace, tag);
					{
						s.attribute(namespace, "type", "text/plain");

						s.attribute(namespace, "mode", "escaped");

						s.text(summary);
					}
					s.endTag(namespace, tag);
				}

				tag = "group:capacity_storage";
				s.startTag(namespace, tag);
				{
					// The byte count is written in decimal, so 1048576 becomes "1048576".
					s.text(String.valueOf(capacityStorage));
				}
				s.endTag(namespace, tag);

				// A memberAccess of -1 omits the element, while 0 is sent as "0".
				if (memberAccess >= 0) {
					tag = "group:template_id";
					s.startTag(namespace, tag);
					{
						s.text(String.valueOf(memberAccess));
					}
					s.endTag(namespace, tag);
				}
			}
			s.endTag(namespace, "entry");
		}

		s.endDocument();

		// Flushing pushes any buffered serializer output into the StringWriter before its contents
		// are read.
		s.flush();

		String xml = w.toString();

		return xml;

	}

	/**
	 * 指定したグループの編集情報を取得します。
	 * @param groupId グループID
	 * @return DiskShareEntry 処理結果および取得したグループ情報
	 */
	public DiskShareEntry getGroupInfo(String groupId) {
		// The id is placed into the path exactly as given, as
		// "<END_POINT_GROUP>/edit/group_id=<id>". getGroupList relies on this method for each
		// child.
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}

		String url = String.format("%s/edit/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		return getEntry(process, null);
	}

	/**
	 * 指定したグループのメンバー一覧を取得します。
	 * @param groupId グループID
	 * @return DiskShareEntry 処理結果および取得したメンバー一覧
	 */
	public DiskShareEntry getGroupMemberList(String groupId) {
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}

		String url = String.format("%s/member/feed/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		// Unlike getGroupList, this request passes false and null values in its cache settings.
		CacheConfig ps = new CacheConfig(false, null, null, false);

		return getEntry(process, ps);
	}

	/**
	 * 既に存在しているグループの設定を変更します
	 * @param groupId グループID
	 * @param groupName グループ名(nullの場合は変更しない)
	 * @param summary グループ概要(nullの場合は変更しない)
	 * @param capacityStorage 割り当てる容量(バイト単位、負の値の場合は変更しない)
	 * @param memberAccess メンバのアクセス許可設定(負の値の場合は変更しない)
	 * @return DiskShareEntry 処理結果
	 */
	public DiskShareEntry changeGroup(String groupId, String groupName,
			String summary, long capacityStorage, int memberAccess) {
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}
		// Capacity has three cases here: 0 is rejected, a negative value means "leave unchanged"
		// and is omitted from the body, and a positive value such as 500 is sent.
		if (capacityStorage == 0) {
			return new DiskShareEntry(0,
					"capacityStorage is 0");
		}

		String url = String.format("%s/edit/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		DiskShareEntry entry = null;

		try {
			String xml = createChangeGroupXml(groupId, groupName, summary,
					capacityStorage, memberAccess);

			// The update is sent with putEntry to the same edit URL that getGroupInfo reads from.
			entry = putEntry(process, xml, true);
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			entry = new DiskShareEntry(0, t.getMessage());
		}

		return entry;
	}

	/**
	 * Every element here is optional except group:information_mailflag. A call with all of them
	 * unset still produces a body containing just that flag.
	 */
	String createChangeGroupXml(String groupId, String groupName,
			String summary, long capacityStorage, int memberAccess)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();

		StringWriter w = new StringWriter();

		s.setOutput(w);

		final String encoding = "utf-8";
		final String namespace = "";

		s.startDocument(encoding, null);

		final String nsEntry = "";
		final String nsEntryVal = "http://purl.org/atom/ns#";
		final String nsGroup = "xmlns:group";
		final String nsGroupVal = "http://cocoa.ntt.com/atom/ns/group";

		String tag = "entry";
		{
			s.startTag(nsEntry, tag);
			{
				s.attribute(namespace, "xmlns", nsEntryVal);
				s.attribute(namespace, nsGroup, nsGroupVal);

				if (groupName != null) {
					tag = "title";
					{
						s.startTag(namespace, tag);
						{
							s.attribute(namespace, "type", "text/plain");

							s.attribute(namespace, "mode", "escaped");

							s.text(groupName);
						}
						s.endTag(namespace, tag);
					}
				}

				if (summary != null) {
					tag = "summary";
					s.startTag(namespace, tag);
					{
						s.attribute(namespace, "type", "text/plain");

						s.attribute(namespace, "mode", "escaped");

						s.text(summary);
					}
					s.endTag(namespace, tag);
				}

				// Zero never reaches this point because changeGroup returns before building the
				// XML.
				if (0 < capacityStorage) {
					tag = "group:capacity_storage";
					s.startTag(namespace, tag);
					{
						s.text(String.valueOf(capacityStorage));
					}
					s.endTag(namespace, tag);
				}

				if (memberAccess >= 0) {
					tag = "group:template_id";
					s.startTag(namespace, tag);
					{
						s.text(String.valueOf(memberAccess));
					}
					s.endTag(namespace, tag);
				}

				// This element is written with "0" on every change, whatever the arguments are.
				tag = "group:information_mailflag";
				s.startTag(namespace, tag);
				{
					s.text("0");
				}
				s.endTag(namespace, tag);
			}
			s.endTag(namespace, "entry");
		}

		s.endDocument();

		s.flush();

		String xml = w.toString();

		return xml;

	}

	/**
	 * 指定したグループを削除します。
	 * @param groupId グループID
	 * @return DiskShareEntry 処理結果
	 */
	public DiskShareEntry deleteGroup(String groupId) {
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}

		// Removing a group is a PUT to the breakup path with an otherwise empty entry body, not a
		// separate delete call.
		String url = String.format("%s/breakup/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		DiskShareEntry entry = null;

		try {
			String xml = createDeleteGroupXml();

			entry = putEntry(process, xml, false);
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			entry = new DiskShareEntry(0, t.getMessage());
		}

		return entry;
	}

	/**
	 * The body holds only the root entry and its two namespace attributes.
	 */
	String createDeleteGroupXml() throws IllegalArgumentException,
			IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();

		StringWriter w = new StringWriter();

		s.setOutput(w);

		final String encoding = "utf-8";
		final String namespace = "";

		s.startDocument(encoding, null);

		final String nsEntry = "";
		final String nsEntryVal = "http://purl.org/atom/ns#";
		final String nsGroup = "xmlns:group";
		final String nsGroupVal = "http://cocoa.ntt.com/atom/ns/group";

		String tag = "entry";
		{
			s.startTag(nsEntry, tag);
			{
				s.attribute(namespace, "xmlns", nsEntryVal);
				s.attribute(namespace, nsGroup, nsGroupVal);
			}
			s.endTag(namespace, "entry");
		}

		s.endDocument();

		s.flush();

		String xml = w.toString();

		return xml;

	}

	/**
	 * 指定したグループにメンバーを追加します。
	 * @param groupId グループID
	 * @param memberDataFlag 招待情報種別
	 * @param memberData メールアドレス（カンマ区切りで送信）
	 * @param memberInviteNickname ニックネーム（カンマ区切りで送信）
	 * @return DiskShareEntry 処理結果
	 */
	public DiskShareEntry addGroupMember(String groupId, int memberDataFlag,
			String[] memberData, String[] memberInviteNickname) {
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}
		// The nickname array is required before any request is made.
		if (memberInviteNickname == null) {
			return new DiskShareEntry(0,
					"nickname is null");
		}

		String url = String.format("%s/member/post/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		DiskShareEntry entry = null;

		try {
			String xml = createAddGroupMemberXml(memberDataFlag, memberData,
					memberInviteNickname);

			entry = postEntry(process, xml, true);
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			entry = new DiskShareEntry(0, t.getMessage());
		}

		return entry;
	}

	String createAddGroupMemberXml(int memberDataFlag, String[] memberData,
			String[] memberInviteNickname)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();

		StringWriter w = new StringWriter();

		s.setOutput(w);

		final String encoding = "utf-8";
		final String namespace = "";

		s.startDocument(encoding, null);

		final String nsEntry = "";
		final String nsEntryVal = "http://purl.org/atom/ns#";
		final String nsGroup = "xmlns:group";
		final String nsGroupVal = "http://cocoa.ntt.com/atom/ns/group";

		String tag = "entry";
		{
			s.startTag(nsEntry, tag);
			{
				s.attribute(namespace, "xmlns", nsEntryVal);
				s.attribute(namespace, nsGroup, nsGroupVal);

				// Elements are written in a fixed order: data flag, member data, then nicknames.
				tag = "group:member_dataflag";
				{
					s.startTag(namespace, tag);

					s.text(String.valueOf(memberDataFlag));

					s.endTag(namespace, tag);
				}

				tag = "group:member_data";
				{
					s.startTag(namespace, tag);

					// Each array is sent as a single text value built by getCommaString rather
					// than as repeated elements.
					String ids = getCommaString(memberData);

					s.text(ids);

					s.endTag(namespace, tag);
				}

				tag = "group:member_invite_nickname";
				{
					s.startTag(namespace, tag);

					String ids = getCommaString(memberInviteNickname);

					s.text(ids);

					s.endTag(namespace, tag);
				}
			}
			s.endTag(namespace, "entry");
		}

		s.endDocument();

		s.flush();

		String xml = w.toString();

		return xml;
	}

	/**
	 * 指定したメンバーをグループから削除します。
	 *
	 * @param groupId		グループID
	 * @param memberIds	メンバID(カンマ区切りで送信)
     * @return DiskShareEntry 処理結果
	 */
	public DiskShareEntry deleteGroupMember(String groupId, String[] memberIds) {
		if (groupId == null) {
			return new DiskShareEntry(0, "groupId is null");
		}
		// A null array is rejected here so that the builder never receives it.
		if (memberIds == null) {
			return new DiskShareEntry(0, "memberId is null");
		}

		// Members are removed with a PUT to member/leave for the given group.
		String url = String.format("%s/member/leave/group_id=%s",
				mService.getConst().END_POINT_GROUP, groupId);

		DiskShareProcess process = new DiskShareProcess(url);

		DiskShareEntry entry = null;

		try {
			String xml = createDeleteGroupMemberXml(groupId, memberIds);

			entry = putEntry(process, xml, false);
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			entry = new DiskShareEntry(0, t.getMessage());
		}

		return entry;
	}

	String createDeleteGroupMemberXml(String groupId, String[] memberId)
			throws IllegalArgumentException, IllegalStateException, IOException {
		XmlSerializer s = Xml.newSerializer();

		StringWriter w = new StringWriter();

		s.setOutput(w);

		final String encoding = "utf-8";
		final String namespace = "";

		s.startDocument(encoding, null);

		final String nsEntry = "";
		final String nsEntryVal = "http://purl.org/atom/ns#";
		final String nsGroup = "xmlns:group";
		final String nsGroupVal = "http://cocoa.ntt.com/atom/ns/group";

		String tag = "entry";
		{
			s.startTag(nsEntry, tag);
			{
				s.attribute(namespace, "xmlns", nsEntryVal);
				s.attribute(namespace, nsGroup, nsGroupVal);

				// All ids go into one group:member_id element as a single string built by
				// getCommaString.
				tag = "group:member_id";
				{
					s.startTag(namespace, tag);

					String ids = getCommaString(memberId);

					s.text(ids);

					s.endTag(namespace, tag);
				}

			}
			s.endTag(namespace, "entry");
		}

		s.endDocument();

		s.flush();

		String xml = w.toString();

		return xml;
	}
}
