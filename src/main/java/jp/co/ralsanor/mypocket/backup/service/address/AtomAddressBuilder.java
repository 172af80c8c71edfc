/*
 * Parses a SAX stream of an Atom response into a result object chosen by the type code given to
 * the constructor. init creates the result container for that type. startElement opens per-entry
 * AddressBook or Address objects and reads ids from link href attributes. characters collects the
 * text of the tags relevant to that type into the base handler's buffer, and endElement turns that
 * text into fields and moves finished entries into the container. Exceptions inside any callback
 * are caught and only set parseError, which endDocument turns into a status on the same container
 * that getResult returns.
 */
package jp.co.ralsanor.mypocket.backup.service.address;

import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.backup.service.AtomHandler;
import jp.co.ralsanor.mypocket.backup.service.data.Address;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBook;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookListResult;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookResult;
import jp.co.ralsanor.mypocket.backup.service.data.AddressListResult;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;

/**
 * Address book Atom message processor
 * アドレス帳Atom電文処理クラス
 */
public class AtomAddressBuilder extends AtomHandler {

	private static final String TAG = "AtomAddressBuilder";
	
	/**
	 * Type codes select which branch each callback takes. Only the values tested below have
	 * handling; any other code leaves every result field null, so getResult returns null.
	 */
	public static final int TYPE_ATOM3401 = 0x3401;  
	public static final int TYPE_ATOM3402 = 0x3402;
	public static final int TYPE_ATOM3403 = 0x3403;
	public static final int TYPE_ATOM3404 = 0x3404;
	public static final int TYPE_ATOM3405 = 0x3405;
	public static final int TYPE_ATOM3407 = 0x3407;
	public static final int TYPE_ATOM3408 = 0x3408;
	public static final int TYPE_ATOM3409 = 0x3409;
	public static final int TYPE_ATOM3411 = 0x3411;
	public static final int TYPE_ATOM3413 = 0x3413;

	/**
	 * Error responses: the text of the code and message elements under an error element is copied
	 * into a plain Result.
	 */
	public static final int TYPE_ATOM_ERR = 0xFFF1;
	
	//For XML tags 可読性向上のためXMLタグの固定部分をそのまま持つ
	private static final String T_LINK = "link";
	private static final String T_MESSAGE = "message";

	private static final String T_CODE = "code";
	private static final String T_TITLE = "title";
	private static final String T_ISSUED = "issued";
	private static final String T_MODIFIED = "modified";

	private static final String T_ENTRY = "entry";
	private static final String T_FEED = "feed";
	private static final String T_ERROR = "error";
	
	// Tree sequence tags 複数タグ階層的に利用するためまとめて構造体にする
	private static final String[] SEQ_FEED_ENTRY = {T_ENTRY, T_FEED};
	// <feed 配下 entry の title
	private static final String[] SEQ_FEED_ENT_TITLE 
		= {T_TITLE, T_ENTRY, T_FEED};
	private static final String[] SEQ_FEED_ENT_LINK 
		= {T_LINK, T_ENTRY, T_FEED};
	/**
	 * Each sequence array names a tag followed by the tags enclosing it, innermost first, so this
	 * one is an address count element inside an entry inside a feed. The same inner tags under a
	 * bare entry use the separate SEQ_ENT arrays.
	 */
	private static final String[] SEQ_FEED_ENT_ADDRCNT 
		= {"sync:address_count", T_ENTRY, T_FEED};
	private static final String[] SEQ_FEED_ENT_MODIFIED 
		= {T_MODIFIED, T_ENTRY, T_FEED};
	private static final String[] SEQ_FEED_ENT_ADDRID 
		= {"sync:address_id", T_ENTRY, T_FEED};
	private static final String[] SEQ_FEED_ENT_DELFLG
		= {"sync:rel_file_del_flg", T_ENTRY, T_FEED};
	// <feedでない entry tag
	private static final String[] SEQ_ENT = {T_ENTRY};
	// <entry 配下 title
	private static final String[] SEQ_ENT_TITLE = {T_TITLE, T_ENTRY};
	// <entry 配下 link
	private static final String[] SEQ_ENT_LINK = {T_LINK, T_ENTRY};
	/**
	 * Issued and modified dates of a bare entry, used by the types that fill a single Address
	 * rather than a list.
	 */
	private static final String[] SEQ_ENT_ISSUED = {T_ISSUED, T_ENTRY};
	private static final String[] SEQ_ENT_MODIFIED = {T_MODIFIED, T_ENTRY};
	// <entry sync:syncgroup_id 同期グループID
	private static final String[] SEQ_ENT_SYNCGRPID 
		= {"sync:syncgroup_id", T_ENTRY};
	private static final String[] SEQ_ENT_ADDRID 
		= {"sync:address_id", T_ENTRY};
	// <error 配下 code
	private static final String[] SEQ_ERROR_CODE = {T_CODE, T_ERROR};
	// <error 配下 message
	private static final String[] SEQ_ERROR_MESSAGE = {T_MESSAGE, T_ERROR};
	
	/**
	 * Atom processing type(Atom specific) Atom処理種類（各Atomに特有のもの） 
	 */
	private int mAtomType = 0;
	/**
	 * init creates only the container matching mAtomType and leaves the others null, so each
	 * callback branch must touch only its own type's fields.
	 */
	private AddressBookResult mAddressBookResult = null;
	private AddressBookListResult mAddressBookListResult = null;
	private AddressListResult mAddressListResult = null;
	/**
	 * For the list type this holds the entry being built between its opening and closing tags; for
	 * the single-address types it is the result object itself.
	 */
	private Address mAddressResult = null;
	/**
	 * Entry under construction for the address book types. It is cleared after being handed to a
	 * container, so text seen outside an entry is not applied to it.
	 */
	private AddressBook mAddressBook = null;
	private Result mResult = null;
	
	/**
	 * Set by any caught exception and never cleared inside this class; endDocument reads it once.
	 */
	private boolean parseError = false;

	/**
	 * Constructor コンストラクタ
	 * @param type int Atom type
	 */
	public AtomAddressBuilder(int type) {
		mAtomType = type;
		// init runs here so the container exists before the parser delivers any callback;
		// getResult on a builder that has parsed nothing returns that empty container.
		init();
	}
	
	/**
	 * Processes specific bodies for each Atom 各Atom固有の本文処理
	 * @param ch char[]
	 * @param start int
	 * @param length int
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// One element's text may arrive in several chunks, so each chunk is appended and only
		// converted into a value when the element closes.
		try {
			if(mAtomType == TYPE_ATOM_ERR){
				if (expectElementSequence(SEQ_ERROR_CODE)) {
					appendBufString(new String(ch, start, length));
				} else if (expectElementSequence(SEQ_ERROR_MESSAGE)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3402) {
				// Text is gathered only while an entry object is open; titles or counts seen
				// outside an entry are dropped.
				if (mAddressBook != null){
					if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
						appendBufString(new String(ch, start, length));
					} else if (expectElementSequence(SEQ_FEED_ENT_ADDRCNT)) {
						appendBufString(new String(ch, start, length));
					}
				}
			} else if (mAtomType == TYPE_ATOM3403) {
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3404) {
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3405) {
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3407) {
				if (expectElementSequence(SEQ_ENT_TITLE)) {
					appendBufString(new String(ch, start, length));
				} else if (expectElementSequence(SEQ_ENT_SYNCGRPID)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3408) {
				// Three fields per feed entry are collected here: the modified date, the address
				// id and the delete flag.
				if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
					appendBufString(new String(ch, start, length));
				} else if (expectElementSequence(SEQ_FEED_ENT_ADDRID)) {
					appendBufString(new String(ch, start, length));
				} else if (expectElementSequence(SEQ_FEED_ENT_DELFLG)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3409) {
				if (expectElementSequence(SEQ_ENT_ISSUED)) {
					appendBufString(new String(ch, start, length));
				} else if (expectElementSequence(SEQ_ENT_ADDRID)) {
					appendBufString(new String(ch, start, length));
				}
			} else if (mAtomType == TYPE_ATOM3411) {
				if (expectElementSequence(SEQ_ENT_MODIFIED)) {
					appendBufString(new String(ch, start, length));
				}
			}
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			// Catching everything keeps the SAX parse running; the failure surfaces only through
			// the status that endDocument sets.
			parseError = true;
		}
	}
	
	/**
	 * Processes specific bodies for each Atom 各Atom固有の本文処理
	 * @param uri
	 * @param localName
	 * @param qName
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		try {
			if(mAtomType == TYPE_ATOM_ERR){
				if (expectElementSequence(SEQ_ERROR_CODE)) {
					// The code is unescaped before it is stored in mResult, which init creates for
					// this type.
					String code = CommonUtils.unescapeText(getBufString());
					mResult.setErrorCode(code);
					DebugUtil.LOG.d(TAG, "endElement: ErrorCode=%s", code);
				} else if (expectElementSequence(SEQ_ERROR_MESSAGE)) {
					String message = CommonUtils.unescapeText(getBufString());
					mResult.setErrorMessage(message);
					DebugUtil.LOG.d(TAG, "endElement: ErrorMessage=%s", message);
				}
			} else if (mAtomType == TYPE_ATOM3402) {
				// Closing an entry inside a feed appends the finished book and clears the field,
				// so the next entry starts from a new object created in startElement.
				if (expectElementSequence(SEQ_FEED_ENTRY)) {
					if (mAddressBook != null){
						mAddressBookListResult.addAddressBook(mAddressBook);
						mAddressBook = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressBook != null ) {
					if (expectElementSequence(SEQ_FEED_ENT_TITLE)) {
						String name = CommonUtils.unescapeText(getBufString());
						mAddressBook.setName(name);
					} else if (expectElementSequence(SEQ_FEED_ENT_ADDRCNT)) {
						String addrCntstr = getBufString();
						// A non-numeric count throws NumberFormatException. It is caught below and
						// marks the whole parse as failed rather than skipping just this entry.
						int addressNum = Integer.parseInt(addrCntstr);
						mAddressBook.setAddressNum(addressNum);
					}
				}
			} else if (mAtomType == TYPE_ATOM3403) {
				// The single-book types keep one book only: each closed entry overwrites the
				// previous one in the result, so when there are several entries the last one wins.
				if (expectElementSequence(SEQ_ENT) ) {
					if (mAddressBook != null){
						mAddressBookResult.setAddressBook(mAddressBook);
						mAddressBook = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressBook != null ) {
					if (expectElementSequence(SEQ_ENT_TITLE)) {
						String name = CommonUtils.unescapeText(getBufString());
						mAddressBook.setName(name);
					}
				}
			} else if (mAtomType == TYPE_ATOM3404) {
				if (expectElementSequence(SEQ_ENT) ) {
					if (mAddressBook != null){
						mAddressBookResult.setAddressBook(mAddressBook);
						mAddressBook = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressBook != null ) {
					if (expectElementSequence(SEQ_ENT_TITLE)) {
						String name = CommonUtils.unescapeText(getBufString());
						mAddressBook.setName(name);
					}
				}
			} else if (mAtomType == TYPE_ATOM3405) {
				if (expectElementSequence(SEQ_ENT) ) {
					if (mAddressBook != null){
						mAddressBookResult.setAddressBook(mAddressBook);
						mAddressBook = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressBook != null ) {
					if (expectElementSequence(SEQ_ENT_TITLE)) {
						String name = CommonUtils.unescapeText(getBufString());
						mAddressBook.setName(name);
					}
				}
			} else if (mAtomType == TYPE_ATOM3407) {
				if (expectElementSequence(SEQ_ENT) ) {
					if (mAddressBook != null){
						mAddressBookResult.setAddressBook(mAddressBook);
						mAddressBook = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressBook != null ) {
					if (expectElementSequence(SEQ_ENT_TITLE)) {
						String name = CommonUtils.unescapeText(getBufString());
						mAddressBook.setName(name);
					} else if (expectElementSequence(SEQ_ENT_SYNCGRPID)) {
						// Here the id comes from the element text, not from a link href.
						String id = getBufString();
						mAddressBook.setId(id);
					}
				}
			} else if (mAtomType == TYPE_ATOM3408) {
				if (expectElementSequence(SEQ_ENT) ) {
					if (mAddressResult != null){
						// The finished address is added to the list and the field cleared; later
						// text is then ignored until startElement opens the next one.
						mAddressListResult.addAddress(mAddressResult);
						mAddressResult = null;
					}
				} else if ( getBufStringLength() > 0 && mAddressResult != null ) {
					if (expectElementSequence(SEQ_FEED_ENT_MODIFIED)) {
						String date = getBufString();
						mAddressResult.setDate(date);
					} else if (expectElementSequence(SEQ_FEED_ENT_ADDRID)) {
						String id = getBufString();
						mAddressResult.setId(id);
					} else if (expectElementSequence(SEQ_FEED_ENT_DELFLG)) {
						String flagStr = getBufString();
						int flag = Integer.parseInt(flagStr);
						// Only 0 and 1 are accepted, mapped as follows: "0" sets image-deleted to
						// true and "1" sets it to false. Any other number leaves the field as it
						// was.
						if ((flag == 0) || (flag == 1)) {
							mAddressResult.setImageDeleted((flag != 1) ? true : false );
						}
					}
				}
			} else if (mAtomType == TYPE_ATOM3409) {
				// No per-entry object is created for these types. Text updates the single Address
				// made in init, so a repeated element overwrites the earlier value.
				if ( getBufStringLength() > 0 && mAddressResult != null ) {
					if (expectElementSequence(SEQ_ENT_ISSUED)) {
						String date = getBufString();
						mAddressResult.setDate(date);
					} else if (expectElementSequence(SEQ_ENT_ADDRID)) {
						String id = getBufString();
						mAddressResult.setId(id);
					}
				}
			} else if (mAtomType == TYPE_ATOM3411) {
				if ( getBufStringLength() > 0 && mAddressResult != null ) {
					if (expectElementSequence(SEQ_ENT_MODIFIED)) {
						String date = getBufString();
						mAddressResult.setDate(date);
					}
				}
			}
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			parseError = true;
		}
		// The base handler runs after the checks and outside the try. The checks above therefore
		// see the state from before this closing tag is processed, and the base bookkeeping
		// happens even when a conversion failed.
		super.endElement(uri, localName, qName);
	}

	/**
	 * Processes specific bodies for each Atom. This class sets syncgroupid. 各Atom固有の本文処理。本クラスでは同期グループID設定
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The checks below run after the base handler has processed the opening tag, which lets
		// them match the element just opened, such as a link whose attributes are passed in here.
		super.startElement(uri, localName, qName, attributes);
		try {
			if (mAtomType == TYPE_ATOM3402) {
				if (expectElementSequence(SEQ_FEED_ENTRY) ) {
					mAddressBook = new AddressBook();
				} else if (expectElementSequence(SEQ_FEED_ENT_LINK)) {
					// The link's href supplies the group id. The call does nothing if no entry is
					// open or the entry already has an id.
					setSyncGroupId(mAddressBook, attributes);
				}
			} else if (mAtomType == TYPE_ATOM3403) {
				if (expectElementSequence(SEQ_ENT)) {
					mAddressBook = new AddressBook();
				} else if (expectElementSequence(SEQ_ENT_LINK)) {
					setSyncGroupId(mAddressBook, attributes);
				}
			} else if (mAtomType == TYPE_ATOM3404) {
				if (expectElementSequence(SEQ_ENT)) {
					mAddressBook = new AddressBook();
				}
			} else if (mAtomType == TYPE_ATOM3405) {
				if (expectElementSequence(SEQ_ENT)) {
					mAddressBook = new AddressBook();
				} else if (expectElementSequence(SEQ_ENT_LINK)) {
					setSyncGroupId(mAddressBook, attributes);
				}
			} else if (mAtomType == TYPE_ATOM3407) {
				if (expectElementSequence(SEQ_ENT)) {
					mAddressBook = new AddressBook();
				}
			} else if (mAtomType == TYPE_ATOM3408) {
				if (expectElementSequence(SEQ_FEED_ENTRY) ) {
					// Each feed entry starts a new Address; one not yet added to the list is
					// replaced.
					mAddressResult = new Address();
				} 
			} else if (mAtomType == TYPE_ATOM3411) {
				// For this type the address id is taken from the entry's link href instead of from
				// element text.
				if (expectElementSequence(SEQ_ENT_LINK)) {
					setAddressId(mAddressResult, attributes);
				}
			}
		} catch (Throwable t) {
			DebugUtil.printStackTrace(t);
			parseError = true;
		}
	}
	
	/**
	 * 解析終了　処理
	 */
	@Override
	public void endDocument() {
		// A failure in any callback marks the result for this type with status 10.
		if (parseError) {
			if (mAtomType == TYPE_ATOM_ERR
					|| mAtomType == TYPE_ATOM3401
					|| mAtomType == TYPE_ATOM3413) {
				// The status is set on the same container that getResult returns, so callers can
				// detect the failure from the returned object alone. Without a parse error the
				// status is left untouched.
				mResult.setStatus(10);
			} else if (mAtomType == TYPE_ATOM3402) {
				mAddressBookListResult.setStatus(10);
			} else if ((mAtomType == TYPE_ATOM3403)
					|| (mAtomType == TYPE_ATOM3404)
					|| (mAtomType == TYPE_ATOM3405)
					|| (mAtomType == TYPE_ATOM3407)) {
				mAddressBookResult.setStatus(10);
			} else if (mAtomType == TYPE_ATOM3408) {
				mAddressListResult.setStatus(10);
			} else if ((mAtomType == TYPE_ATOM3409)
					|| (mAtomType == TYPE_ATOM3411)) {
				mAddressResult.setStatus(10);
			}
		}
	}

	/**
	 * initialize 初期化 <br>
	 * Atom type is decided by constructor parameter. 本クラスでどのAtomをハンドリングするかはコンストラクタのパラメタとして決定 
	 */
	public void init() {
		// The same grouping of type codes appears in endDocument and getResult. A new type has to
		// be added to all three for its container to exist, to be marked on error and to be
		// returned.
		if (mAtomType == TYPE_ATOM_ERR
				|| mAtomType == TYPE_ATOM3401
				|| mAtomType == TYPE_ATOM3413) {
			mResult = new Result();
		} else if (mAtomType == TYPE_ATOM3402) {
			mAddressBookListResult = new AddressBookListResult();
		} else if ((mAtomType == TYPE_ATOM3403)
				|| (mAtomType == TYPE_ATOM3404)
				|| (mAtomType == TYPE_ATOM3405)
				|| (mAtomType == TYPE_ATOM3407)) {
			mAddressBookResult = new AddressBookResult();
		} else if (mAtomType == TYPE_ATOM3408) {
			mAddressListResult = new AddressListResult();
		} else if ((mAtomType == TYPE_ATOM3409)
				|| (mAtomType == TYPE_ATOM3411)){
			mAddressResult = new Address();
		}
	}

	/**
	 * get result 結果取得
	 * @return Result AtomについてはResultのサブクラスを取得
	 */
	@Override
	public Result getResult() {
		// Stays null for any type code not listed, since init created nothing for it.
		Result result = null;
		if (mAtomType == TYPE_ATOM_ERR
				|| mAtomType == TYPE_ATOM3401
				|| mAtomType == TYPE_ATOM3413) {
			result = mResult;
		} else if (mAtomType == TYPE_ATOM3402) {
			result = mAddressBookListResult;
		} else if ((mAtomType == TYPE_ATOM3403)
				|| (mAtomType == TYPE_ATOM3404)
				|| (mAtomType == TYPE_ATOM3405)
				|| (mAtomType == TYPE_ATOM3407)) {
			result = mAddressBookResult;
		} else if (mAtomType == TYPE_ATOM3408) {
			result = mAddressListResult;
		} else if ((mAtomType == TYPE_ATOM3409)
				|| (mAtomType == TYPE_ATOM3411)){
			result = mAddressResult;
		}

		return result;
	}
	
	/**
	 * Only the first href that yields a non-empty group id is used. The length check also skips
	 * later links once an id has been set. If getId returned null, the exception would be caught
	 * by startElement and mark a parse error.
	 */
	private void setSyncGroupId(AddressBook addrbook, Attributes attrs){
		if ((addrbook != null) && (addrbook.getId().length() == 0)){
			for( int i = 0; i < attrs.getLength(); i++ ){
				// Matching uses the attribute's local name, not its qualified name.
				if(attrs.getLocalName(i).equals("href")){
					String attrval = attrs.getValue(i);
					String id = CommonUtils.getSyncGroupIdFromUri(attrval);
					if ((id != null) && (id.length() > 0)){
						addrbook.setId(id);
						break;
					}
				}
			}
		}
	}

	/**
	 * Same pattern as setSyncGroupId, but it extracts an address id from the href; only the
	 * single-address type that reads ids from links calls it.
	 */
	private void setAddressId(Address address, Attributes attrs){
		if ((address != null) && (address.getId().length() == 0)){
			for( int i = 0; i < attrs.getLength(); i++ ){
				if(attrs.getLocalName(i).equals("href")){
					String attrval = attrs.getValue(i);
					String id = CommonUtils.getAddressIdFromUri(attrval);
					if ((id != null) && (id.length() > 0)){
						address.setId(id);
						break;
					}
				}
			}
		}
	}
}
