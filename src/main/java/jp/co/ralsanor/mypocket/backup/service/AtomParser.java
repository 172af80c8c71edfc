/*
 * Parses an Atom XML byte array into a Result by replaying pull-parser events as SAX callbacks to
 * a builder chosen by the Atom type. parse runs doParse, which wraps the bytes in a stream and
 * hands them with a SaxHandler to parseDocument, then asks the handler for the builder's Result.
 * parseDocument calls startDocument first, and only there does SaxHandler create its AtomHandler,
 * so every later callback goes to that builder. The outcome is kept in mResult for getResult; any
 * failure swaps it for a fresh Result with status 10.
 */
package jp.co.ralsanor.mypocket.backup.service;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jp.co.ralsanor.mypocket.backup.service.address.AtomAddressBuilder;
import jp.co.ralsanor.mypocket.backup.service.address.AtomAddressDetailBuilder;
import jp.co.ralsanor.mypocket.backup.service.address.AtomAddressDetailExtBuilder;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtomParser {
	/** <p>ログ用タグ</p>		 */
	private static final String TAG = "AtomParser";
	
	/** <p>パース対象ATOMタイプ		 */
	private int mType = 0;
	
	/** <p>解析対象バッファ</p>		 */
	private byte [] mByte = null;
	
	/** <p>対象の解析結果</p>		 */
	private Result mResult = null;
	
	/**
	 * コンストラクタ
	 * @param type
	 * @param bt
	 */
	public AtomParser(int type, byte [] bt) {
		// The byte array is kept as given and is read only when parse runs.
		mType = type;
		mByte = bt;
	}
	
	/**
	 * コンストラクタ
	 * @param type
	 * @param bt
	 * @param result 解析結果
	 */
	public AtomParser(int type, byte [] bt, Result result) {
		this(type, bt);
		// SaxHandler passes this Result only to the AtomAddressDetailExtBuilder constructor; for
		// every type, whatever parse stores later replaces it.
		mResult = result;
	}
	
	/**
	 * Atom解析実行関数
	 * 
	 * @return 解析結果
	 * 			true :解析結果あり
	 * 			false:解析結果なし
	 */
	public boolean parse() {
		// Returns true only when the chosen builder produced a non-null Result; an Atom type
		// outside the handled set, or any exception, gives false.
		return this.doParse();
	}
	
	/**
	 * Atom解析結果を取得する。
	 * @return Result
	 */
	public Result getResult() {
		// Before parse this is the constructor's Result or null; after a failed parse it is a new
		// Result with status 10.
		return this.mResult;
	}
	
	/**
	 * カスタムAttributes。
	 * AtomBuilderにAttributeを連携するために使用する。
	 */
	private class MyAttributes implements Attributes {
		/** <p>属性名リスト</p>		 */
		private ArrayList<String> mAttrNameList = new ArrayList<String>();
		/** <p>属性値リスト</p>		 */
		private ArrayList<String> mAttrValueList = new ArrayList<String>();
		
		/**
		 * Length of attribute list
		 */
		public int getLength() {
			// getLength, getLocalName and getValue(int) are the only members backed by data; the
			// two lists grow in step, so index i names the same attribute in both.
			return mAttrNameList.size();
		}
		/**
		 * 指定index位置の属性ローカル名
		 */
		public String getLocalName(int index) {
			return mAttrNameList.get(index);
		}
		/**
		 * 指定index位置の属性値
		 */
		public String getValue(int index) {
			return mAttrValueList.get(index);
		}
		/**
		 * 属性名・属性値を追加する。
		 * @param localName 属性名
		 * @param value 属性値
		 */
		public void add(String localName, String value) {
			mAttrNameList.add(localName);
			mAttrValueList.add(value);
		}
		/**
		 * リストを空にする。
		 */
		public void clear() {
			// One instance is reused for every start tag and cleared before each one, so a handler
			// must read the attributes during its own startElement call.
			mAttrNameList.clear();
			mAttrValueList.clear();
		}
		
		/**
		 * Lookups by qualified name, type, URI or name are not backed by the lists: they return
		 * null, and both getIndex methods return 0, whatever the argument.
		 */
		public String getQName(int arg0) {
			return null;
		}
		public String getType(int arg0) {
			return null;
		}
		public String getType(String arg0) {
			return null;
		}
		public String getType(String arg0, String arg1) {
			return null;
		}
		public String getURI(int arg0) {
			return null;
		}
		public String getValue(String arg0) {
			return null;
		}
		public int getIndex(String qName) {
			return 0;
		}
		public int getIndex(String uri, String localName) {
			return 0;
		}
		public String getValue(String uri, String localName) {
			return null;
		}
	}
	
	/**
	 * カスタムSAXParser。
	 * AtomBuilderを呼び出す。
	 */
	private static class SaxHandler extends DefaultHandler {
		/** <p>Atomタイプ</p>		 */
		private int mAtomType = 0;
		/** <p>解析結果</p>		 */
		private Result mResult = null;
		/** <p>Atomハンドラ		 */
		private AtomHandler mAtomHandler = null;
		
		/**
		 * コンストラクタ
		 * @param type Atomタイプ
		 */
		public SaxHandler(int type, Result result) {
			super();
			// The AtomHandler is not built here; startDocument creates it, so the type and result
			// are only stored.
			this.mAtomType = type;
			this.mResult = result;
		}
		/**
		 * テキストの解析時に呼ばれる。
		 * @param	ch			テキスト格納用バッファ
		 * @param	start		バッファの開始位置
		 * @param	length		テキストの長さ
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// Text is forwarded only for the listed types and only once startDocument has set
			// mAtomHandler; for any other type the handler stays null and every event is dropped.
			if(this.mAtomType == AtomAddressBuilder.TYPE_ATOM_ERR || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3401 || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3402 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3403 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3404 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3405 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3407 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3408 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3409 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3411 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3413 ||
				this.mAtomType == 13328 ||
				this.mAtomType == AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT) {
			
				if(this.mAtomHandler != null) {
					this.mAtomHandler.characters(ch, start, length);
				}
			}
		}
		/**
		 * 要素の解析終了時に呼ばれる。
		 * @param	uri			名前空間
		 * @param	localName	ローカル名
		 * @param	qName		修飾された名前
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// In AtomHandler this pops the element stack, so each end tag must pair with a
			// forwarded start tag; both callbacks use the same type test to keep them paired.
			if(this.mAtomType == AtomAddressBuilder.TYPE_ATOM_ERR || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3401 || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3402 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3403 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3404 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3405 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3407 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3408 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3409 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3411 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3413 ||
				this.mAtomType == 13328 ||
				this.mAtomType == AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT) {
				
				if(this.mAtomHandler != null) {
					this.mAtomHandler.endElement(uri, localName, qName);
				}
			}
		}
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(this.mAtomType == AtomAddressBuilder.TYPE_ATOM_ERR || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3401 || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3402 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3403 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3404 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3405 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3407 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3408 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3409 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3411 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3413 ||
				this.mAtomType == 13328 ||
				this.mAtomType == AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT) {
				
				if(this.mAtomHandler != null) {
					this.mAtomHandler.startElement(uri, localName, qName, attributes);
				}
			}
		}
		/**
		 * ドキュメント開始時に呼ばれる。
		 */
		@Override
		public void startDocument() throws SAXException {
			// Picks the builder once per document: the eleven constants tested here all get
			// AtomAddressBuilder with the type passed in, 13328 gets AtomAddressDetailBuilder, and
			// the extended type gets AtomAddressDetailExtBuilder with the caller's Result. Any
			// other value leaves mAtomHandler null.
			if(this.mAtomType == AtomAddressBuilder.TYPE_ATOM_ERR || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3401 || 
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3402 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3403 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3404 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3405 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3407 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3408 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3409 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3411 ||
				this.mAtomType == AtomAddressBuilder.TYPE_ATOM3413) {
				
				this.mAtomHandler = new AtomAddressBuilder(this.mAtomType);
				
			} else if(this.mAtomType == 13328) {
				this.mAtomHandler = new AtomAddressDetailBuilder();
				
			} else if(this.mAtomType == AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT) {
				this.mAtomHandler = new AtomAddressDetailExtBuilder(
						this.mResult);
			}
		}
		/**
		 * パースの結果を取得する。
		 * @return Result パース結果
		 */
		public Result getResult() {
			
			if(this.mAtomType == AtomAddressBuilder.TYPE_ATOM_ERR || 
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3401 || 
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3402 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3403 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3404 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3405 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3407 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3408 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3409 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3411 ||
					this.mAtomType == AtomAddressBuilder.TYPE_ATOM3413 ||
					this.mAtomType == 13328 ||
					this.mAtomType == AtomAddressDetailExtBuilder.TYPE_ATOM3410_EXT) {
					
				// Returns null for unlisted types or when no builder exists, which doParse treats
				// as having no result.
				if(this.mAtomHandler != null) {
					return this.mAtomHandler.getResult();
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Result取得実処理
	 * @return 解析結果
	 */
	private boolean doParse() {
		boolean ret = false;
		
		// Catching Throwable covers the RuntimeException from parseDocument as well as errors
		// raised by a builder or by getResult.
		try {
			// SAXパース
			SaxHandler handler = new SaxHandler(this.mType, mResult);
			// parseDocument logs its own parse errors and passes them on, so a malformed document
			// reaches the catch below.
			this.parseDocument(new ByteArrayInputStream(mByte), handler);
			mResult = handler.getResult();
			// A null Result, for example from an unhandled type, yields false and leaves mResult
			// null.
			ret = (mResult != null);
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			ret = false;
			// Any Result supplied to the constructor is discarded here; callers see status 10
			// together with false.
			mResult = new Result();
			mResult.setStatus(10);
		}
		
		return ret;
	}
	
	/**
	 * 受信した応答データを解析する。
	 * @param is 解析対象ByteStream
	 * @param handler 解析ハンドラ
	 */
	private void parseDocument(InputStream is, DefaultHandler handler) {
		
		// Set only once END_DOCUMENT is seen, after endDocument has been called.
		boolean isEndDocument = false;
		
		try {
			// Allocated once per parse and refilled at each start tag.
			MyAttributes attributes = new MyAttributes();
			
			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			// 解析エラー対策
			parser.setFeature(Xml.FEATURE_RELAXED, true); // 解析エラーがあっても続行する
			// Without a charset argument the reader decodes with the platform default charset, so
			// an encoding named in the XML declaration is not used for decoding.
			parser.setInput(new InputStreamReader(is)); // encodingの指定もしない
			// Must run before the first event, because it creates the builder that every later
			// callback is sent to.
			handler.startDocument();
			
			while(!isEndDocument) {
				String tag;
				
				int type = parser.next();
				switch(type) {
				case XmlPullParser.START_TAG:
					tag = parser.getName();
					
					int attrCount = parser.getAttributeCount();
					
					// Attributes with a null name or value are skipped, so the indexes the handler
					// sees count only the kept pairs.
					attributes.clear();
					for(int i = 0; i < attrCount; i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						
						if(attrName != null && attrValue != null) {
							attributes.add(attrName, attrValue);
						}
					}
					
					// uri and localName are passed as null; AtomHandler takes the qualified name
					// whenever it is non-empty, so the tag name reaches its element stack.
					handler.startElement(null, null, tag, attributes);
					break;
				case XmlPullParser.END_TAG:
					tag = parser.getName();
					handler.endElement(null, null, tag);
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					
					// Empty text is not forwarded; each non-empty chunk goes out as a fresh array
					// starting at offset 0.
					if(text != null && text.length() > 0) {
						char [] chars = text.toCharArray();
						handler.characters(chars, 0, chars.length);
					}
					break;
			default:
				break;
				}
				
				// Checked after the switch because END_DOCUMENT has no case there; endDocument
				// runs once and the loop ends.
				if(type == XmlPullParser.END_DOCUMENT) {
					handler.endDocument();
					isEndDocument = true;
				}
			}
		} catch (Throwable e) {
			DebugUtil.printStackTrace(e);
			// Wrapping lets checked exceptions such as XmlPullParserException or IOException leave
			// a method that declares no throws clause.
			throw new RuntimeException(e);
		} finally {
			// The stream is closed on every path; a close failure is only logged, so it cannot
			// replace the parse outcome.
			if(is != null) {
				try {
					is.close();
				} catch (Throwable ignored) {
					DebugUtil.printStackTrace(ignored);
				}
			}
		}
	}
}
