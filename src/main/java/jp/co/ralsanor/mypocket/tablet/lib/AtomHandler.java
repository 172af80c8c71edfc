/*
 * Base SAX-style callback handler for reading Atom XML: startElement and endElement keep a stack
 * of open element names, and each start tag clears a text buffer that subclasses fill through
 * appendBufString and read through getBufString. Helpers let a subclass test which elements
 * enclose the current one and pull a rel/title/href link out of a tag's attributes. The callbacks
 * here collect no text and getResult returns null, so a driver such as AtomParser calls
 * startDocument, the element and text callbacks, and endDocument in document order, then asks for
 * the result.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.Stack;

import org.xml.sax.Attributes;

/**
 * ATOM 情報を読み取るためのインターフェース<br>
 *
 */
class AtomHandler {

    /**
     * 自信のタグ
     */
    private static final String TAG = "AtomHandler";


    /**
     * 収集データ
     */
    private StringBuilder mBuilder = null;

    /**
     * 現在の要素のスタック
     */
    private Stack<String> mElementStack = null;

    /**
     * コンストラクタ
     *
     */
    protected AtomHandler() {
        // Initial capacity of 256 chars; the buffer and the stack live as long as the handler and
        // are shared by every callback.
        mBuilder = new StringBuilder(256);
        mElementStack = new Stack<String>();
    }

    /**
     * 開始の宣言
     *
     */
    public void startDocument(Result result) {}
    /**
     * 要素の開始を処理する
     *
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // The qualified name wins when it is non-empty; only an empty qName falls back to
        // localName.
        String name = "";
        if(qName.length() != 0) {
            name = qName;
        }else {
            name = localName;
        }
        // 要素スタックに追加
        mElementStack.push(name);

        // 文字列収集用文字列メンバのクリア
        if(mBuilder.length() > 0) {
            // Clearing here means the buffer holds only text gathered since the most recent start
            // tag, so text collected for an outer element is discarded once a child element opens.
            mBuilder.delete(0, mBuilder.length());
        }
    }

    /**
     * 文字列情報の取得(characters(ch[]) が空文字列に取れることがあるので注意せよ)
     *
     */
    public void characters(char[] ch, int start, int length) {
    }
    /**
     * 要素の終了を処理する
     *
     */
    public void endElement(String uri, String localName, String qName) {
        // 要素スタックから取り除く
        mElementStack.pop();
    }
    /**
     * XMLの文書の参照終了
     *
     */
    public void endDocument() {}

    /**
     * 保持しているResultを返す。
     * @return
     */
    public Result getResult() {
        return null;
    }

    /* 利便化のための関数群 */

    /**
     * 要素の文字列データを取得する
     * @return 収集データを保持した文字列
     */
    protected final String getBufString() {
        return mBuilder.toString();
    }

    /**
     * 文字列データを追加する
     * @param str 追加するデータ文字
     */
    protected final void appendBufString(String str) {
        mBuilder.append(str);
    }

    /**
     * 収集データの文字列長を返す
     * @return 収集データの文字列長
     */
    protected final int getBufStringLength() {
        return mBuilder.length();
    }

    /**
     * 期待する要素の系列を一致するか
     * @param expects 期待する要素の系列
     * @return 一致するかどうか
     */
    protected final boolean expectElementSequence(String expects[]) {
        // expects[0] is compared with the innermost open element, expects[1] with its parent, and
        // so on outward; a sequence longer than the stack fails at once, and an empty one returns
        // true.
        boolean sequence = false;
        final int stackSize = mElementStack.size();
        if(expects.length > stackSize) return false;
        for(int i=0;i<expects.length;++i) {
            String parent = mElementStack.elementAt(stackSize-i-1);
            // This is a suffix match: expects "atom:entry" accepts a stacked "entry", but expects
            // "entry" does not accept a stacked "atom:entry".
            if(!expects[i].endsWith(parent)) {
                return false;
            }
        }
        sequence = true;
        return sequence;
    }


    /**
     * ATOMにおけるリンク情報を取得する。
     *
     * @param attributes 属性の参照
     * @return リンク(REL,TITLE,HREFの順)
     */
    protected final String[] getLink(Attributes attributes) {
        // The result stays null unless rel, title and href all end up non-empty; the array order
        // matches the REL, TITLE and HREF indexes declared below.
        String link[] = null;
        String href = "", title="", rel="";
        for(int i=0;i<attributes.getLength();++i) {
            if(attributes.getLocalName(i).equals("href")) {
                href = attributes.getValue(i);
            }else if(attributes.getLocalName(i).equals("title")) {
                title = attributes.getValue(i);
            }else if(attributes.getLocalName(i).equals("rel")) {
                rel = attributes.getValue(i);
            }else if(attributes.getLocalName(i).equals("ref")) {
                // A "ref" attribute fills rel as well, so whichever of rel or ref comes later in
                // the attribute list wins.
                rel = attributes.getValue(i);

            }
        }
        if(rel.length() > 0 && title.length() > 0 && href.length() > 0) {
            // 属性のそろった場合
            link = new String[]{rel,title,href};
        }
        return link;
    }



    // 適当な値

    /**「現在の」特定のフォルダID */
    protected static final int CURRENT_FOLDER_ID = 0;


    /** カテゴリ・フラグ */
    protected static final int CATEGORY_FLG = 0;

    /** 「IDの」フォルダID */
    protected static final int FOLDER_ID = 1;


    /** リンク情報: 選択 */
    protected static final int REL = 0;

    /** リンク情報: タイトル */
    protected static final int TITLE = 1;

    /** リンク情報: URL */
    protected static final int HREF = 2;

    /** 絞込検索のためのキー */
    protected static final int SEARCH_KEY = 1;

}
