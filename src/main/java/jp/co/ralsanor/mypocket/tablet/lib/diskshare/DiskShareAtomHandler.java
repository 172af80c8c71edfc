/*
 * SAX handler that builds a DiskShareEntry tree from an Atom feed. The feed, or a top-level entry,
 * fills the shared result object, while each entry nested in the feed gets its own DiskShareEntry.
 * That nested entry is added to result's entry list when it closes. startElement picks the current
 * target and attaches link attributes, characters buffers text, and endElement stores the buffered
 * text under the matching field name.
 */
package jp.co.ralsanor.mypocket.tablet.lib.diskshare;

import jp.co.ralsanor.mypocket.tablet.lib.BaseAtomHandler;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;

class DiskShareAtomHandler extends
		BaseAtomHandler<DiskShareEntry> {

	/** for element sequence 'feed' */
	private static final String[] SEQ_FEED = { DiskShareNS.T_FEED };
	/** for element sequence 'entry' */
	private static final String[] SEQ_ENTRY = { DiskShareNS.T_ENTRY };
	/** for element sequence 'entry>feed' */
	private static final String[] SEQ_FEED_ENTRY = { DiskShareNS.T_ENTRY,
			DiskShareNS.T_FEED };
	/** for element sequence 'link>feed' */
	private static final String[] SEQ_FEED_LINK = { DiskShareNS.T_LINK,
			DiskShareNS.T_FEED };
	/** for element sequence 'link>entry' */
	private static final String[] SEQ_ENT_LINK = { DiskShareNS.T_LINK,
			DiskShareNS.T_ENTRY };
	/** for element sequence 'feed>entry>link' */
	private static final String[] SEQ_FEED_ENT_LINK = { DiskShareNS.T_LINK,
			DiskShareNS.T_ENTRY, DiskShareNS.T_FEED };

	/**
	 * Element names whose text is stored; group: names match whether or not the document writes
	 * the prefix.
	 */
	private static final String[] TAG_LIST = { DiskShareNS.T_TITLE,
			DiskShareNS.T_MODIFIED, DiskShareNS.T_SUMMARY,

			DiskShareNS.T_GROUP_CAPACITY_STORAGE,
			DiskShareNS.T_GROUP_GROUP_PUBLICFLAG,
			DiskShareNS.T_GROUP_TEMPLATE_ID,
			DiskShareNS.T_GROUP_PROFILE_PUBLICFLAG,
			DiskShareNS.T_GROUP_MEMBER_NICKNAME,
			DiskShareNS.T_GROUP_MEMBER_INVITE_NICKNAME,
			DiskShareNS.T_GROUP_MEMBER_LAST_NAME,
			DiskShareNS.T_GROUP_MEMBER_FIRST_NAME,
			DiskShareNS.T_GROUP_MEMBER_LAST_NAME_KANA,
			DiskShareNS.T_GROUP_MEMBER_FIRST_NAME_KANA,
			DiskShareNS.T_GROUP_MAILADDRESS,
			DiskShareNS.T_GROUP_CEL_MAILADDRESS,
			DiskShareNS.T_GROUP_ADMIN_NICKNAME,
			DiskShareNS.T_GROUP_MEMBER_STATUS,
			DiskShareNS.T_GROUP_ADMIN_LAST_NAME,
			DiskShareNS.T_GROUP_ADMIN_FIRST_NAME,
			DiskShareNS.T_GROUP_ADMIN_LAST_NAME_KANA,
			DiskShareNS.T_GROUP_ADMIN_FIRST_NAME_KANA,
			DiskShareNS.T_GROUP_MEMBER_NUNBER,
			DiskShareNS.T_GROUP_MEMBER_ID,
			DiskShareNS.T_GROUP_INFORMATION_MAILFLAG,
			DiskShareNS.T_GROUP_BACKUP_COMMENT,
			DiskShareNS.T_GROUP_MEMBER_DATAFLAG,
			DiskShareNS.T_GROUP_MEMBER_DATA,
			DiskShareNS.T_GROUP_BREAKUP_COMMENT,
			DiskShareNS.T_GROUP_INVITE_COMMENT,
			DiskShareNS.T_GROUP_LEAVE_COMMENT };

	/** 解析結果保持オブジェクト */
	private final DiskShareEntry result = new DiskShareEntry();
	/** 解析中エントリ保持オブジェクト */
	private DiskShareEntry target = null;

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended to the
		// buffer instead of replacing it.
		appendBufString(new String(ch, start, length));
	}

	@Override
	public void endDocument() {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// For an element written as member_id without a prefix, nsName is group:member_id and
		// matches T_GROUP_MEMBER_ID; title matches T_TITLE directly. The first matching entry in
		// TAG_LIST wins because of the break.
		String name = qName.length() != 0 ? qName : localName;
		String nsName = DiskShareNS.T_GROUP_PREFIX
				+ (qName.length() != 0 ? qName : localName);
		for (int n = 0; n < TAG_LIST.length; n++) {
			if (TAG_LIST[n].equals(name) || TAG_LIST[n].equals(nsName)) {
				putTagValue(target, TAG_LIST[n], getBufString());
				break;
			}
		}

		// When an entry inside the feed closes, it joins result's list only if hasChild accepts
		// it. target then falls back to result, so fields met later outside entries go to the feed
		// object.
		if (expectElementSequence(SEQ_FEED_ENTRY)) {
			if(hasChild(target)){
				result.getEntrys().add(target);
			}
			target = result;
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument(Result result) {
		super.startDocument(result);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		// Called before the checks below, while endElement calls its base method after its checks,
		// so both sides test the same sequence for the element being opened or closed.
		super.startElement(uri, localName, qName, attributes);

		if (expectElementSequence(SEQ_FEED_ENTRY)) {
			target = new DiskShareEntry();
		} else if (expectElementSequence(SEQ_FEED)
				|| expectElementSequence(SEQ_ENTRY)) {
			target = result;
		} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
			// A link inside a feed entry goes to that entry; links directly under the feed or a
			// top-level entry go to result instead.
			if (target != null) {
				addLink(target, attributes);
			}
		} else if (expectElementSequence(SEQ_FEED_LINK)
				|| expectElementSequence(SEQ_ENT_LINK)) {
			addLink(result, attributes);
		}
	}

	/**
	 * Returns the shared root object; nested entries are reached through its entry list.
	 */
	@Override
	public Result getResult() {
		return result;
	}
}
