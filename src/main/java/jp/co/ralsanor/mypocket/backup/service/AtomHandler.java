package jp.co.ralsanor.mypocket.backup.service;

import java.util.Stack;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

import org.xml.sax.Attributes;

/**
 * Atomパースイベントハンドラ基底クラス
 */
public class AtomHandler {
	/** <p>ログ用タグ</p>		 */
	private static final String TAG = "AtomHandler";
	
	/** <p>テキストバッファ</p>		 */
	private StringBuilder mBuilder = null;
	
	/** <p>要素スタック</p>		 */
	private Stack<String> mElementStack = null;
	
	/**
	 * コンストラクタ
	 */
	protected AtomHandler() {
		mBuilder = new StringBuilder(256);
		mElementStack = new Stack<String>();
	}
	
	/**
	 * ドキュメント開始時に呼ばれる。
	 */
	public void startDocument(){};
	
	/**
	 * ドキュメント終了時に呼ばれる。
	 */
	public void endDocument(){};
	
	/**
	 * テキストの解析時に呼ばれる。
	 * @param	ch			テキスト格納用バッファ
	 * @param	start		バッファの開始位置
	 * @param	length		テキストの長さ
	 */
	public void characters(char ch[], int start, int length){};

	/**
	 * 要素の解析開始時に呼ばれる。
	 * @param	uri			名前空間
	 * @param	localName	ローカル名
	 * @param	qName		修飾された名前
	 * @param	attr		属性セット
	 */
	public void startElement(String uri, String localName, String qName, Attributes attr) {
		// AtomParser always passes a null localName, so the tag name normally arrives in qName.
		// localName is used only when qName is empty.
		String name = qName.length() != 0 ? qName : localName;
		mElementStack.push(name);
		// Each start tag discards buffered text. At endElement the buffer therefore holds only
		// text gathered since the most recent start tag.
		if( mBuilder.length() > 0 ) {
			mBuilder.delete(0, mBuilder.length()); // テキストバッファを初期化
		}
		return;
	};

	/**
	 * 要素の解析終了時に呼ばれる。
	 * @param	uri			名前空間
	 * @param	localName	ローカル名
	 * @param	qName		修飾された名前
	 */
	public void endElement(String uri, String localName, String qName) {
		// Assumes a matching push; popping an empty stack throws EmptyStackException.
		mElementStack.pop();
		return;
	};
	
	/**
	 * パースの結果を取得する。
	 * @return Result パース結果
	 */
	public Result getResult() {
		return null;
	}
	
	/**
	 * 現在のテキストバッファの要素を文字列に変換して返す。
	 * @return テキストバッファ文字列
	 */
	protected final String getBufString() {
		return mBuilder.toString();
	}
	
	/**
	 * テキストバッファに文字列を追加する。
	 * @param str 追加文字列
	 */
	protected final void appendBufString(String str) {
		mBuilder.append(str);
	}
	
	/**
	 * 現在のテキストバッファの長さを返す。
	 * @return テキストバッファの長さ
	 */
	protected final int getBufStringLength() {
		return mBuilder.length();
	}
	
	/**
	 * 要素スタックの内容が与えられた要素予測列と一致するか判別する。
	 * 要素予測列の先頭をスタックの最上位から順に比較する。
	 * 
	 * @param expects 要素予測列
	 * @return 一致する場合true、不一致の場合false
	 */
	protected final boolean expectElementSequence(String[] expects) {
		// expects[0] is compared with the innermost element and later entries with its ancestors.
		// A match only needs the expected string to end with the element name, so expected
		// "atom:entry" matches a pushed "entry". An empty array returns true, and more entries
		// than the stack depth returns false.
		int stackSize = mElementStack.size();
		
		if(expects.length <= stackSize) {
			for(int i = 0; i < expects.length; i++) {
				String expect = expects[i];							// 配列前方から調べる
				String parent = mElementStack.elementAt(stackSize - i - 1);
				if(!expect.endsWith(parent)) {
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}
}
