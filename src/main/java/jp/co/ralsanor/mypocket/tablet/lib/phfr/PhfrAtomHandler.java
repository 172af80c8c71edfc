/*
 * SAX handler that builds one PhfrEntry from a PHFR Atom reply. Values of the feed, or of a
 * top-level entry, go into result, while each entry nested in a feed gets its own PhfrEntry, which
 * is added to result's entry list when it closes. startElement uses the current element path to
 * choose target, the object that receives values. characters buffers the element text, and
 * endElement stores that text under the matching TAG_LIST name. Link attributes are attached as
 * each link start tag arrives.
 */
package jp.co.ralsanor.mypocket.tablet.lib.phfr;

import jp.co.ralsanor.mypocket.tablet.lib.BaseAtomHandler;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;

/**
 * @brief PHFR APIのレスポンス解析ハンドラ
 */
class PhfrAtomHandler extends BaseAtomHandler<PhfrEntry> {
	/**
	 * Element paths are written innermost element first; SEQ_FEED_ENT_LINK, for example, is a link
	 * inside an entry inside a feed.
	 */
	private static final String[] SEQ_FEED = {"feed"};
	private static final String[] SEQ_ENTRY = {"entry"};
	private static final String[] SEQ_FEED_ENTRY = {"entry", "feed"};
	private static final String[] SEQ_FEED_LINK = {"link", "feed"};
	private static final String[] SEQ_ENT_LINK = {"link", "entry"};
	private static final String[] SEQ_FEED_ENT_LINK = {"link", "entry", "feed"};

	/**
	 * Only elements named here have their text stored, and a value is kept under the list's own
	 * spelling, for example "phfr:m_id".
	 */
	private static final String[] TAG_LIST = { 
		PhfrNS.T_TITLE,	
		PhfrNS.T_MODIFIED,	
		PhfrNS.T_ISSUED,	
		PhfrNS.T_SUMMARY,	
		PhfrNS.T_PHFR_M_ID,	
		PhfrNS.T_PHFR_M_PASSWORD,	
		PhfrNS.T_PHFR_SHARE_M_ID,	
		PhfrNS.T_PHFR_SHARE_M_PASSWORD,	
		PhfrNS.T_PHFR_SHARE_M_NAME,	
		PhfrNS.T_PHFR_FILE_ID,	
		PhfrNS.T_PHFR_FILE_ID_LIST,	
		PhfrNS.T_PHFR_FILE_SIZE,	
		PhfrNS.T_PHFR_SHOT_DATE,	
		PhfrNS.T_PHFR_SHARE_PRIVACY,	
		PhfrNS.T_PHFR_PRIVACY,	
		PhfrNS.T_PHFR_GROUP_ID,	
		PhfrNS.T_PHFR_GROUP_ID_LIST,	
		PhfrNS.T_PHFR_GROUP_DIV,	
		PhfrNS.T_PHFR_GROUP_NAME,	
		PhfrNS.T_PHFR_HIDEEXIF,	
		PhfrNS.T_PHFR_HIDETAKEN,	
		PhfrNS.T_PHFR_HIDEGPS,	
		PhfrNS.T_PHFR_MAKER,	
		PhfrNS.T_PHFR_CAMERA_NAME,	
		PhfrNS.T_PHFR_PIC_WIDTH,	
		PhfrNS.T_PHFR_PIC_HEIGHT,	
		PhfrNS.T_PHFR_EXPOSURE,	
		PhfrNS.T_PHFR_APERTURE,	
		PhfrNS.T_PHFR_FOCUS,	
		PhfrNS.T_PHFR_ISO,	
		PhfrNS.T_PHFR_LATITUDE,	
		PhfrNS.T_PHFR_LONGITUDE,	
		PhfrNS.T_PHFR_ALLOWDOWNLOAD,	
		PhfrNS.T_PHFR_ALLOWCOMMENT,	
		PhfrNS.T_PHFR_MAIL_ADDRESS,	
		PhfrNS.T_PHFR_SNS_ID,	
		PhfrNS.T_PHFR_SNS_NAME,	
		PhfrNS.T_PHFR_SNS_PERM,	
		PhfrNS.T_PHFR_SNS_ACCOUNT_NAME,	
		PhfrNS.T_PHFR_SNS_ACCOUNT_ICON_URL,	
		PhfrNS.T_PHFR_PHOTO_COUNT,	
		PhfrNS.T_PHFR_SHARE_PHOTO_COUNT,	
		PhfrNS.T_PHFR_N_SHARE_PHOTO_COUNT,	
		PhfrNS.T_PHFR_MEMBER_COUNT,	
		PhfrNS.T_PHFR_VIEW_COUNT,
		PhfrNS.T_PHFR_COMMENT_COUNT,
		PhfrNS.T_PHFR_INVITE_M_ID,
		PhfrNS.T_PHFR_INVITE_M_ID_LIST,
		PhfrNS.T_PHFR_INVITE_M_NAME,
		PhfrNS.T_PHFR_STATUS,
		PhfrNS.T_PHFR_ALLOWCOMMENT_M_NAME_LIST,
		PhfrNS.T_PHFR_MAIL_CHANGE,
		PhfrNS.T_PHFR_INVITED_M_ID,
		PhfrNS.T_PHFR_INVITED_M_NAME,
		PhfrNS.T_PHFR_INVITED_PHOTO_COUNT,
		PhfrNS.T_PHFR_TL_DATE,
		PhfrNS.T_PHFR_PAGE_NO,
		PhfrNS.T_PHFR_SHOW_LIMIT,
		PhfrNS.T_PHFR_COUNT,
		PhfrNS.T_PHFR_GROUP_NAME_LIST,
		PhfrNS.T_PHFR_SHARE_NAME,
		PhfrNS.T_PHFR_DIV,
		PhfrNS.T_PHFR_SHARE_M_CHECK
	};
	
	/**
	 * Root object returned by getResult; nested entries are collected in its entry list.
	 */
	private final PhfrEntry result = new PhfrEntry();
	/**
	 * The object currently receiving values. It is null until the first feed or entry element
	 * starts.
	 */
	private PhfrEntry target = null;

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node across several calls, so each chunk is appended rather than
		// assigned.
		appendBufString(new String(ch, start, length));
	}

	@Override
	public void endDocument() {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		final int len = qName.length();
		String tag;
		String ktag;
		// Uses the qualified name when the parser supplies one and otherwise the local name. ktag
		// adds the prefix so that an element reported as "m_id" still matches "phfr:m_id".
		if (len != 0) {
			tag = qName;
			ktag = PhfrNS.T_PHFR_PREFIX + qName;
		} else {
			tag = localName;
			ktag = PhfrNS.T_PHFR_PREFIX + localName;
		}
		for (int i = 0; i < TAG_LIST.length; ++i) {
			if (TAG_LIST[i].equals(tag) || TAG_LIST[i].equals(ktag)) {
				putTagValue(target, TAG_LIST[i], getBufString());
				// Stops at the first match, so each closing element stores at most one value.
				break;
			}
		}
		
		if (expectElementSequence(SEQ_FEED_ENTRY)) {
			// An entry with no child values is dropped. target then goes back to result so that
			// later feed-level elements are not written into the closed entry.
			if (hasChild(target)) {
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
		// The base handler runs first, so the sequence checks below run after it has taken in the
		// element just opened.
		super.startElement(uri, localName, qName, attributes);

		// This is checked before SEQ_ENTRY so that an entry inside a feed gets its own PhfrEntry
		// instead of writing into result.
		if (expectElementSequence(SEQ_FEED_ENTRY)) {
			target = new PhfrEntry();
		} else if (expectElementSequence(SEQ_FEED) || expectElementSequence(SEQ_ENTRY)) {
			target = result;
		} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
			// Guards against a link arriving while no entry object has been set.
			if (target != null) {
				addLink(target, attributes);
			}
		} else if (expectElementSequence(SEQ_FEED_LINK) || expectElementSequence(SEQ_ENT_LINK)) {
			// Links directly under the feed, or under a top-level entry, belong to the root
			// result.
			addLink(result, attributes);
		}
	}

	@Override
	public Result getResult() {
		return result;
	}
}
