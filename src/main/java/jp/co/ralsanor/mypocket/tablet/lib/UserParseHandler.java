/*
 * Parses a user API Atom response with SAX, in one of three modes fixed at construction.
 * startDocument creates the result object: a UserEntry for the info and name modes, or a UriList
 * for the service-URI mode. characters buffers text from the entry elements that the mode wants,
 * endElement copies that text into the UserEntry, and startElement files feed link attributes into
 * the UriList. startDocument must run before any element callback, because the other callbacks
 * write into the object it creates; getResult then hands that object back.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import org.xml.sax.Attributes;

/**
 * ユーザAPIを処理するクラス。<br>
 * 
 * ユーザ情報または各種ユーザサービスを取得する。<br>
 */
class UserParseHandler extends AtomHandler {
	static final int TYPE_USER_INFO = 1;
	static final int TYPE_USER_NAME = 2;
	static final int TYPE_USER_SERVICE_URI = 3;

	static final String LINK_NAME_TITLE = "name";
	static final String LINK_USER_TITLE = "user";

	// 要素のパスを指定することでパスとマッチするか判定できる形にしておく
	private static final String[] SEQ_ENT_MAIL_ADDRESS = {
			"user:mail_address", "entry" };
	private static final String[] SEQ_ENT_NICK_NAME = { "user:nick_name",
			"entry" };
	private static final String[] SEQ_ENT_LAST_NAME = { "user:last_name",
			"entry" };
	private static final String[] SEQ_ENT_FIRST_NAME = { "user:first_name",
			"entry" };
	private static final String[] SEQ_FEED_LINK = { "link", "feed" };

	/**
	 * ユーザー基本情報が格納される
	 */
	public UserEntry mUserEntry = null;

	/**
	 * URIリストが格納される
	 */
	private UriList mUriList = null;

	private String mLastName = "";
	private String mFirstName = "";

	/**
	 * インスタンス取得時に設定された取得したいユーザ情報の種類
	 */
	private int mType;

	/**
	 * 取得したいユーザ情報の種類を指定してインスタンスを生成する。
	 * 
	 * @param type
	 *            {@link #TYPE_USER_INFO} {@link #TYPE_USER_NAME}
	 *            {@link #TYPE_USER_SERVICE_URI}
	 */
	UserParseHandler(int type) {
		// どのタイプか
		mType = type;
	}

	/**
	 * 要素の値を取得
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// The text of one element can arrive over several calls, so it is appended to the buffer
		// rather than stored directly.
		super.characters(ch, start, length);
		if (mType == TYPE_USER_INFO) {
			if (expectElementSequence(SEQ_ENT_MAIL_ADDRESS)) {
				appendBufString(new String(ch, start, length));
			}
		} else if (mType == TYPE_USER_NAME) {
			if (expectElementSequence(SEQ_ENT_NICK_NAME)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_ENT_LAST_NAME)) {
				appendBufString(new String(ch, start, length));
			} else if (expectElementSequence(SEQ_ENT_FIRST_NAME)) {
				appendBufString(new String(ch, start, length));
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The base handler sees the new element first, so the feed/link path check includes it.
		super.startElement(uri, localName, qName, attributes);
		try {
			if (mType == TYPE_USER_SERVICE_URI) {
				if (expectElementSequence(SEQ_FEED_LINK)) {
					// The array is passed on as rel, title and URI, and a null return skips the
					// link.
					String[] arr = getLink(attributes);
					if (arr != null) {
						mUriList.setUri(arr[0], arr[1], arr[2]);
					}
				}
			}
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (mType == TYPE_USER_INFO) {
			if (expectElementSequence(SEQ_ENT_MAIL_ADDRESS)) {
				mUserEntry.setMailAddress(getBufString());
			}
		} else if (mType == TYPE_USER_NAME) {
			if (expectElementSequence(SEQ_ENT_NICK_NAME)) {
				mUserEntry.setNickName(getBufString());
			} else if (expectElementSequence(SEQ_ENT_LAST_NAME)) {
				// The name follows document order. With last_name first, the interim value is the
				// last name alone, then first_name rewrites it, e.g. "Last" then "First" gives
				// "Last First". With first_name first, the final value is also "Last First".
				mLastName = getBufString();
				mUserEntry.setUserName(mFirstName.length() == 0 ? mLastName
						: mLastName + " " + mFirstName);
			} else if (expectElementSequence(SEQ_ENT_FIRST_NAME)) {
				mFirstName = getBufString();
				// mLastName is not checked here, so when first_name comes first the interim name
				// is " First" with a leading space.
				mUserEntry.setUserName(mLastName + " " + mFirstName);
			}
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument(Result result) {
		// Any other type creates nothing, and getResult then returns null.
		if (mType == TYPE_USER_INFO || mType == TYPE_USER_NAME) {
			mUserEntry = new UserEntry();
		} else if (mType == TYPE_USER_SERVICE_URI) {
			mUriList = new UriList();
		}
	}

	@Override
	public Result getResult() {
		if (mType == TYPE_USER_INFO || mType == TYPE_USER_NAME) {
			return mUserEntry;
		} else if (mType == TYPE_USER_SERVICE_URI) {
			return mUriList;
		}
		return null;
	}
}
