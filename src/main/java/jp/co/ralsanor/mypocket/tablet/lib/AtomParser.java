/*
 * Runs an AtomHandler over Atom XML held in a byte array, using Android's XmlPull parser and
 * turning its pull events into SAX-style handler calls. parse enters doParse, which wraps the
 * bytes in a stream and hands it to parseDocument; that loop forwards start tags with their
 * attributes, text and end tags to the handler until the end of the document. Afterwards the
 * handler's result becomes this parser's result, and any failure yields a fresh Result with status
 * 5 instead. One MyAttributes instance is refilled for every start tag.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class AtomParser {
    /**
     * 自信のタグ
     */
    private static final String TAG = "AtomParser";

    /**
     * Receives every event in document order; its element stack relies on balanced start and end
     * calls.
     */
    private AtomHandler mHandler = null;
    private byte[] mByte = null;
    private Result mResult = null;

    /**
     * コンストラクタ
     *
     * @param handler ハンドラの参照
     * @param byt XMLデータ本体
     */
    AtomParser(AtomHandler handler,byte[] byt) {
    	mHandler = handler;
    	mByte = byt;
    }
    /**
     * コンストラクタ
     *
     * @param handler ハンドラの参照
     * @param byt XMLデータ本体
     * @param result 戻り値
     */
    AtomParser(AtomHandler handler,byte[] byt,Result result) {
        // The given Result is what startDocument receives; a successful parse replaces it with the
        // handler's own result.
        this(handler,byt);
        mResult = result;
    }
    /**
     * パーサの実行
     *
     * @return 実行結果
     */
    boolean parse() {
        return doParse();
    }

    /**
     * 結果の取得
     *
     * @return 結果
     */
    Result getResult() {return mResult;}



    /**
     * パーサの実行
     *
     * @return 実行結果
     */
    private boolean doParse() {
        // Any Throwable from parsing or from the handler, including malformed XML or an end tag
        // that pops an empty element stack, is caught below, so callers see false rather than an
        // exception.
        boolean success = true;
    	InputStream is = null;
        try {
            is = new ByteArrayInputStream(mByte);

            parseDocument(is);

            // If the handler's getResult returns null, getResult on this parser returns null as
            // well.
            mResult = mHandler.getResult();
        }catch (Throwable e2) {
            DebugUtil.printStackTrace(e2);
            success = false;
            // On failure the result is never null: a new Result with status 5 replaces whatever
            // was held before.
            mResult = new Result();
            mResult.setStatus(5);
        }
        finally {

            // 閉じておく
            if(is != null) try {
                // Closing a ByteArrayInputStream leaves the bytes untouched; any failure here is
                // only printed and does not change success.
                is.close();
            }catch(Throwable e3) {
                DebugUtil.printStackTrace(e3);
            }
        }
    	return success;
    }





    private void parseDocument(InputStream in)
     throws XmlPullParserException,IOException
     {
         // Reused for every start tag and cleared each time, so a handler must read or copy
         // attribute values inside startElement rather than keep the object.
         MyAttributes mAttr = new MyAttributes();
         // Factoryクラスを取得
         XmlPullParserFactory XmlFactoryObject = XmlPullParserFactory.newInstance();
         // パーサーを取得
         XmlPullParser myparser = XmlFactoryObject.newPullParser();
         // パーサーを緩和モードに
         myparser.setFeature(Xml.FEATURE_RELAXED, true);
         // パーサーに解析したいXML入力を接続
         myparser.setInput(new InputStreamReader(in));
         // ハンドラオブジェクト取得
         AtomHandler handler = mHandler;

         // 解析開始
         boolean flg = true;
         // The handler sees startDocument before the first pulled event.
         handler.startDocument(mResult);
         while(flg)
         {
           // Any event type other than the four handled cases falls through to default and is
           // ignored.
           int eventType = myparser.next();
           switch(eventType) {
           case XmlPullParser.START_TAG:
           {
             // タグ開始時イベント
               String currentTag = myparser.getName();
               int num = myparser.getAttributeCount();
               mAttr.clear();
               for (int i = 0; i < num; i++) {
                   String name = myparser.getAttributeName(i);
                   String value = myparser.getAttributeValue(i);

                   // Attributes whose name or value is null are dropped, so an index in mAttr can
                   // differ from the parser's own index.
                   if (name != null && value != null) {
                       mAttr.add(name,value);
                   }
               }
               // uri and localName are passed as null and the tag name as qName, so
               // AtomHandler.startElement takes the qName branch whenever the tag name is
               // non-empty.
               handler.startElement(null, null, currentTag, mAttr);
           }
           break;
           case XmlPullParser.TEXT:
           {
             // 途中のテキストイベント
               String text = myparser.getText();
               // Empty text is not forwarded; each text event reaches characters as one whole
               // array starting at 0.
               if (text != null && text.length() > 0) {
                   char [] ch = text.toCharArray();
                   handler.characters(ch, 0, ch.length);
               }
           }
           break;
           case XmlPullParser.END_TAG:
           {
             // タグ終了時イベント
               String currentTag = myparser.getName();
               handler.endElement(null, null, currentTag);
           }
           break;
           case XmlPullParser.END_DOCUMENT:
           {
             // ドキュメント終了検知イベント
             handler.endDocument();
             // The loop ends only here, after endDocument has been called.
             flg = false;
           }
           break;
           default:
             break;
           }
       }
     }
    /**
     * Minimal Attributes backed by two parallel lists; only getLength, getLocalName(int) and
     * getValue(int) return data, which is what AtomHandler.getLink reads.
     */
    private class MyAttributes implements Attributes {
        private ArrayList<String> mAttrNameList = new ArrayList<String>();
        private ArrayList<String> mAttrValueList =  new ArrayList<String>();
        // 取得した属性の数を返す
        @Override
        public int getLength() {
            return mAttrNameList.size();
        }
        @Override
        public int getIndex(String qName) {
            // Lookups by name are not backed by the lists: getIndex returns 0, and the getValue,
            // getType, getQName and getURI overloads return null.
            return 0;
        }
        @Override
        public int getIndex(String uri,String localName) {
            return 0;
        }
        // index 番目のローカルネームを返す
        @Override
        public String getLocalName(int index) {
            return mAttrNameList.get(index);
        }
        // index 番目のQualified nameを返す
        @Override
        public String getQName(int index) {
            return null;
        }
        // index 番目のURIを返す
        @Override
        public String getURI(int index) {
            return null;
        }
        // index 番目の型を返す
        @Override
        public String getType(int index) {
            return null;
        }
        // Qualified nameで与えられた属性の型を返す
        @Override
        public String getType(String qName) {
            return null;
        }
        // Qualified nameで与えられた属性の型を返す
        @Override
        public String getType(String uri,String localName) {
            return null;
        }
        // index 番目の属性値を返す
        @Override
        public String getValue(int index) {
            return mAttrValueList.get(index);
        }
        // Qualified nameで属性値を返す
        @Override
        public String getValue(String qName) {
            return null;
        }

        // Qualified nameで属性値を返す
        @Override
        public String getValue(String uri,String localName) {
            return null;
        }

        /**
         * Adding to both lists together keeps them the same length, so one index addresses a name
         * and its value.
         */
        public void add(String localName,String value) {
            mAttrNameList.add(localName);
            mAttrValueList.add(value);
        }
        public void clear() {
            mAttrNameList.clear();
            mAttrValueList.clear();
        }
    }
}
