/*
 * Builds small Atom XML request bodies and returns each one as a String. Each public method
 * creates its own StringWriter and MyXmlSerializer, then writes a fixed sequence: prolog, an entry
 * element with namespace attributes, and then the child elements the method needs. The private
 * set*Tag helpers write the shared elements. MyXmlSerializer handles the XmlSerializer calls this
 * class makes and writes straight to the Writer. It holds attributes in a buffer until the next
 * structural call, and that call closes the open start tag. Calls share no state, because each
 * builder method makes new serializer and writer objects.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlSerializer;

/**
 * ATOM.
 * 
 */
class AtomSerializer {
    /**
     * This value goes only into the encoding pseudo-attribute of the prolog that startDocument
     * writes. The output stays a Java String, so this class never encodes any bytes.
     */
    private static final String ENCODING = "utf-8";
    
    /**
     * Created eagerly when the class loads. The class has no fields apart from this one, so
     * sharing one instance carries no state from one call to the next.
     */
    private static AtomSerializer mInstance = new AtomSerializer();
    
    /**
     * コンストラクタ
     */
    private AtomSerializer() {
    }

    /**
     * インスタンスを取得します。
     * 
     * @return インスタンス
     */
    static AtomSerializer getInstance(){
        return mInstance;
    }
    
    /**
     * 写真情報変更XMLの作成
     * 
     * @param title タイトル
     * @param summary 説明
     * @param tagId タグID
     * @return 写真情報変更XMLを返します。
     */
    String createChangePhotoXml(String title, String summary, String tagId) {
        // Each call builds a new serializer and writer, so attribute buffers and open-tag state
        // never leak from one document into another.
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            // setOutput has to come first. It stores the writer and creates the attribute lists
            // that attribute() and the flush step use. startDocument writes to that writer
            // directly.
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            // Attributes are held until the next startTag, text or endTag call. The namespace
            // argument is ignored and the name is written as given, so "xmlns:smart" appears
            // literally as a normal attribute.
            serializer.attribute("", "version", "0.3");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:smart", "http://service.example/atom/ns/smart");
            // The title element is always written, even when title is null. The summary element is
            // written only when summary is non-null.
            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            serializer.startTag("", "smart:tag_id");
            // A null tagId still produces the element but with no content, giving
            // <smart:tag_id></smart:tag_id>.
            serializer.text(tagId);
            serializer.endTag("", "smart:tag_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        // For title "T", summary null and tagId "5", the result is the prolog followed by <entry
        // version="0.3" xmlns=... xmlns:smart=...><title type="text/plain"
        // mode="escaped">T</title><smart:tag_id>5</smart:tag_id></entry>.
        return writer.toString();
    }

    /**
     * タグ追加・変更XMLの作成
     * 
     * @param tag タグ
     * @return タグ追加・変更XMLを返します。
     */
    String createAddChangeTagXml(String tag) {
        // Example: createAddChangeTagXml("A&B") returns <?xml version='1.0' encoding='utf-8'
        // ?><entry xmlns="..."><title type="text/plain" mode="escaped">A&amp;B</title></entry> on
        // one line with no line breaks.
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            // Only the default Atom namespace is declared, since this body holds nothing but the
            // title.
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            setTitleTag(serializer, tag);
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * 写真ダウンロード用URL情報作成XMLの作成
     * 
     * @param fields 写真ID
     * @return 写真ダウンロード用URL情報作成XMLを返します。
     */
    String createPhotoDownloadUrlXml(String fields) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:smart", "http://service.example/atom/ns/smart");
            serializer.startTag("", "smart:send_file_id");
            // The whole argument is written, escaped, as one text node. The method does not split
            // or check it.
            serializer.text(fields);
            serializer.endTag("", "smart:send_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * アルバムを追加するためのXMLの作成
     * 
     * @param title タイトル
     * @param summary サマリ
     * @return アルバムを追加するためのXMLを返します。
     */
    String createAddAlbumXml(String title, String summary) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            setTitleTag(serializer, title);
            // Any summary value, empty string included, produces a summary element. Only null
            // leaves it out.
            setSummaryTag(serializer, summary);
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * 動画情報変更XMLの作成
     * 
     * @param title タイトル
     * @param summary 詳細
     * @param tagid タグID
     * @return 動画情報変更XMLを返します。
     */
    String createChangeMovieXml(String title, String summary, String tagid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            // The version attribute sits in the buffer alongside the two namespace attributes and
            // comes out in the order they were added, because the lists are walked in insertion
            // order.
            serializer.attribute("", "version", "0.3");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spmovie", "http://service.example/atom/ns/spmovie");
            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            serializer.startTag("", "spmovie:tag_id");
            // Unlike sceneid and faceid in createChangeFileXml, tagid is not checked, so null
            // gives an empty spmovie:tag_id element.
            serializer.text(tagid);
            serializer.endTag("", "spmovie:tag_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * 動画ダウンロード用URL情報作成XMLの作成
     * 
     * @param fileid ファイルID
     * @return 動画ダウンロード用URL情報作成XMLを返します。
     */
    String createMovieDownloadUrlXml(String fileid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spmovie", "http://service.example/atom/ns/spmovie");
            // Same layout as the photo variant, but with the spmovie prefix and no version
            // attribute.
            serializer.startTag("", "spmovie:send_file_id");
            serializer.text(fileid);
            serializer.endTag("", "spmovie:send_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * 動画範囲ダウンロード用JobID情報作成XMLの作成
     * 
     * @param fileid ファイルID
     * @return 動画範囲ダウンロード用JobID情報作成XMLを返します。
     */
    String createMovieRangeDownloadUrlXml(String fileid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spmovie", "http://service.example/atom/ns/spmovie");
            // The rangedl_file_id element differs from the send_file_id element only by name. The
            // layout around it is the same as createMovieDownloadUrlXml.
            serializer.startTag("", "spmovie:rangedl_file_id");
            serializer.text(fileid);
            serializer.endTag("", "spmovie:rangedl_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
   
    /**
     * 部分ファイルダウンロードXML
     * 
     * @param fileid ファイルID
     * @return 部分ファイルダウンロードXMLを返します。
     */
    String createSpfileRangeDownloadUrlXml(String fileid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spfile", "http://service.example/atom/ns/spfile");
            // Same layout as createMovieRangeDownloadUrlXml, but under the spfile prefix.
            serializer.startTag("", "spfile:rangedl_file_id");
            serializer.text(fileid);
            serializer.endTag("", "spfile:rangedl_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * ファイル情報変更XMLの作成
     * 
     * @param title タイトル
     * @param summary 詳細
     * @param tagid タグID
     * @param sceneid シーンID
     * @param faceid 顔ID
     * @return ファイル情報変更XMLを返します。
     */
    String createChangeFileXml(String title, String summary, String tagid, String sceneid, String faceid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "version", "0.3");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spfile", "http://service.example/atom/ns/spfile");

            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            // The tag id element is written every time, while the scene and face elements below it
            // are optional.
            serializer.startTag("", "spfile:tag_id");
            serializer.text(tagid);
            serializer.endTag("", "spfile:tag_id");

            // A null sceneid leaves the element out entirely. An empty string still produces an
            // empty element.
            if (sceneid != null) {
                serializer.startTag("", "spfile:scene_id");
                serializer.text(sceneid);
                serializer.endTag("", "spfile:scene_id");
            }

            // The order is fixed as tag, scene, face. For sceneid null and faceid "9", the output
            // is ...<spfile:tag_id>…</spfile:tag_id><spfile:face_id>9</spfile:face_id></entry>.
            if (faceid != null) {
                serializer.startTag("", "spfile:face_id");
                serializer.text(faceid);
                serializer.endTag("", "spfile:face_id");
            }

            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * コピーXMLの作成
     * 
     * @return コピーXMLを返します。
     */
    String createCopyFileXml() {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            // endTag calls outputAttrs first, which writes the buffered xmlns attribute and ">".
            // The result is <entry xmlns="..."></entry>, never a self-closing tag.
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * フォルダ情報変更XMLの作成
     * 
     * @param title タイトル
     * @param summary 詳細
     * @return フォルダ情報変更XMLを返します。
     */
    String createChangeFolderInfoXml(String title, String summary) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            // Declares the file prefix, but only title and summary follow.
            serializer
                    .attribute("", "xmlns:file", "http://service.example/atom/ns/file");
            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * ファイル情報変更XMLの作成
     * 
     * @param title タイトル
     * @param summary 詳細
     * @param tagid タグID
     * @return ファイル情報変更XMLを返します。
     */
    String createChangeBackupFileXml(String title, String summary, String tagid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:file", "http://service.example/atom/ns/file");

            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            // tagid is optional here: null leaves out file:tag_id entirely, while
            // createChangeFileXml always writes its tag id element.
            if (tagid != null) {
                serializer.startTag("", "file:tag_id");
                serializer.text(tagid);
                serializer.endTag("", "file:tag_id");
            }
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * ファイルダウンロード用URL情報作成XMLの作成
     * 
     * @param fields ファイルID
     * @return ファイルダウンロード用URL情報作成XMLを返します。
     */
    String createFileDownloadUrlXml(String fields) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:spfile", "http://service.example/atom/ns/spfile");
            // Same layout as createPhotoDownloadUrlXml, but with the spfile prefix.
            serializer.startTag("", "spfile:send_file_id");
            serializer.text(fields);
            serializer.endTag("", "spfile:send_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * フォルダ追加・変更XMLの作成
     * 
     * @param title タイトル
     * @param summary サマリ
     * @return フォルダ追加・変更XMLを返します。
     */
    String createAddChangeFolderXml(String title, String summary) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer
                    .attribute("", "xmlns:file", "http://service.example/atom/ns/file");

            // The body is the same as createChangeFolderInfoXml: namespaces, title, and the
            // optional summary.
            setTitleTag(serializer, title);
            setSummaryTag(serializer, summary);
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * ダイアリー追加XMLの作成
     * 
     * @param title タイトル
     * @param content 本文
     * @param year 年
     * @param month 月
     * @param day 日
     * @param url ファイルURL
     * @param latitude 緯度
     * @param longitude 経度
     * @return ダイアリー追加XMLを返します。
     */
    String createAddDiaryXml(String title, String content, String year, String month, String day, String url, String latitude, String longitude) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:diary", "http://service.example/atom/ns/diary");
            
            setTitleTag(serializer, title);
            // Unlike summary, content is written even when null, which gives an empty content
            // element.
            setContentTag(serializer, content);
            // The six setTag calls always write their elements in this order: year, month, day,
            // url, latitude, longitude. A null value gives an empty element rather than leaving
            // the element out.
            setTag(serializer, "diary:year", year);
            setTag(serializer, "diary:month", month);
            setTag(serializer, "diary:day", day);
            setTag(serializer, "diary:url", url);
            setTag(serializer, "diary:latitude", latitude);
            setTag(serializer, "diary:longitude", longitude);
            
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
        
        return writer.toString();
    }

    /**
     * ダイアリーに写真を紐付けるためのXMLの作成
     * 
     * @return ダイアリーに写真を紐付けるためのXMLを返します。
     */
    String createRelatePhotoXml() {
        // The output is the same as createCopyFileXml: an entry holding only the Atom namespace
        // declaration.
        final XmlSerializer serializer = new MyXmlSerializer();
        final StringWriter writer = new StringWriter();
        
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * ダイアリー編集XMLの作成
     * 
     * @param title タイトル
     * @param content 本文
     * @param year 年
     * @param month 月
     * @param day 日
     * @param url ファイルURL
     * @param latitude 緯度
     * @param longitude 経度
     * @return ダイアリー編集XMLを返します。
     */
    String createChangeDiaryXml(String title, String content, String year, String month, String day, String url, String latitude, String longitude) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:diary", "http://service.example/atom/ns/diary");
            
            // The element sequence is the same as createAddDiaryXml, so for the same arguments
            // both return identical strings.
            setTitleTag(serializer, title);
            setContentTag(serializer, content);
            setTag(serializer, "diary:year", year);
            setTag(serializer, "diary:month", month);
            setTag(serializer, "diary:day", day);
            setTag(serializer, "diary:url", url);
            setTag(serializer, "diary:latitude", latitude);
            setTag(serializer, "diary:longitude", longitude);
            
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
        
        return writer.toString();
    }
  
    /**
     * 通信用xmlの作成
     * 
     * @param fileid ファイルID
     * @return 通信用xmlを返します。
     */
    String createPhotoSceneDownloadUrlXml(String fileid) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:smart", "http://service.example/atom/ns/smart");
            // download_file_id under the smart prefix, and the only child element in this entry.
            serializer.startTag("", "smart:download_file_id");
            serializer.text(fileid);
            serializer.endTag("", "smart:download_file_id");
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * 顔編集でのグループの新規登録XMLの作成
     * 
     * @param name 名前
     * @param id faceID
     * @return 顔編集でのグループの新規登録XMLを返します。
     */
    String createAddPersonGroupXml(String name, String id) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:smart", "http://service.example/atom/ns/smart");
            
            setTitleTag(serializer, name);
            // The face id element is always written, and a null id leaves it empty.
            setTag(serializer, "smart:face_id", id);
            
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }

    /**
     * 顔編集の新規登録・編集XMLの作成
     * 
     * @param name 名前
     * @param faceFileId 顔画像のファイルID
     * @param faceCoordinates 顔領域の座標
     * @return 顔編集の新規登録・編集XMLを返します。
     */
    String createAddEditPersonXml(String name, String faceFileId, String faceCoordinates) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            serializer.startTag("", "entry");
            serializer.attribute("", "xmlns", "http://purl.org/atom/ns#");
            serializer.attribute("", "xmlns:smart", "http://service.example/atom/ns/smart");
            
            setTitleTag(serializer, name);
            
            // The two elements are a pair: if either argument is null, neither is written, and the
            // entry holds only the title.
            if(faceFileId != null && faceCoordinates != null){
                setTag(serializer, "smart:face_file_id", faceFileId);
                setTag(serializer, "smart:face_coordinates", faceCoordinates);
            }
            
            serializer.endTag("", "entry");
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }

        return writer.toString();
    }
    
    /**
     * タイトルタグを設定する
     * 
     * @param serializer 設定対象のシリアライザ
     * @param title タイトル
     * @throws Throwable Exceptionを含むThrowable
     */
    private void setTitleTag(XmlSerializer serializer, String title) throws Throwable{
        // Writes <title type="text/plain" mode="escaped">, then the escaped text, then </title>.
        // The attributes come out when text() flushes the buffer.
        serializer.startTag("", "title");
        serializer.attribute("", "type", "text/plain");
        serializer.attribute("", "mode", "escaped");
        serializer.text(title);
        serializer.endTag("", "title");
    }
    
    /**
     * サマリタグを設定する
     * 
     * @param serializer 設定対象のシリアライザ
     * @param summary サマリ
     * @throws Throwable Exceptionを含むThrowable
     */
    private void setSummaryTag(XmlSerializer serializer, String summary) throws Throwable{
        // Null is the only value that skips the element, and there is no else branch, so nothing
        // is written in that case.
        if (summary != null) {
            serializer.startTag("", "summary");
            serializer.attribute("", "type", "text/plain");
            serializer.attribute("", "mode", "escaped");
            serializer.text(summary);
            serializer.endTag("", "summary");
        }

    }
    
    /**
     * コンテントタグを設定する
     * 
     * @param serializer 設定対象のシリアライザ
     * @param content コンテント
     * @throws Throwable Exceptionを含むThrowable
     */
    private void setContentTag(XmlSerializer serializer, String content) throws Throwable{
        // Same shape as the title element. The content is not checked for null, so null gives an
        // empty element.
        serializer.startTag("", "content");
        serializer.attribute("", "type", "text/plain");
        serializer.attribute("", "mode", "escaped");
        serializer.text(content);
        serializer.endTag("", "content");
    }
    
    /**
     * タグを設定する
     * 
     * @param serializer 設定対象のシリアライザ
     * @param tag タグ名
     * @param content コンテント
     * @throws Throwable Exceptionを含むThrowable
     */
    private void setTag(XmlSerializer serializer, String tag, String content) throws Throwable{
        // The tag string is used as the element name exactly as given, prefix included, such as
        // "diary:year". Only the content is escaped.
        serializer.startTag("", tag);
        serializer.text(content);
        serializer.endTag("", tag);
    }
    
    /**
     * XMLシリアライザ実装クラス
     *
     */
    private class MyXmlSerializer implements XmlSerializer{
        /**
         * Replacement entities for the five characters that escaped() changes. Each pairs with one
         * of the UNESCAPE_CHAR constants below.
         */
        private static final String ESCAPE_AMP     = "&amp;";
        private static final String ESCAPE_LT      = "&lt;";
        private static final String ESCAPE_GT      = "&gt;";
        private static final String ESCAPE_QUOT    = "&quot;";
        private static final String ESCAPE_APOS    = "&apos;";
        private static final char   UNESCAPE_CHAR_AMP  = '&';
        private static final char   UNESCAPE_CHAR_LT   = '<';
        private static final char   UNESCAPE_CHAR_GT   = '>';
        private static final char   UNESCAPE_CHAR_QUOT = '\"';
        private static final char   UNESCAPE_CHAR_APOS = '\'';
        /**
         * Stays null until setOutput. startDocument and endDocument use it without a null check,
         * so setOutput must be called before them.
         */
        private Writer mWriter = null;
        /**
         * Parallel lists: the name at position i belongs to the value at position i in
         * mAttrValueList. They are filled by attribute() and emptied each time a start tag is
         * closed.
         */
        private LinkedList<String> mAttrNameList = null;
        private LinkedList<String> mAttrValueList = null;
        /**
         * True from startTag until the next flush. During that time "<name" has been written but
         * the attributes and ">" have not.
         */
        private boolean isStartTag = false; 
        
        /**
         * コンストラクタ
         */
        public MyXmlSerializer() {
        }
        
        /**
         * 属性を出力する。
         * 
         * @exception IOException IO例外 
         */
        private void outputAttrs() throws IOException{
            // Does nothing when no start tag is open, so endTag after text, or a second text call,
            // adds no extra ">".
            if (isStartTag == true){
                if (mWriter != null && mAttrNameList != null && mAttrValueList != null) {
                    Iterator<String> nitr = mAttrNameList.iterator();
                    Iterator<String> vitr = mAttrValueList.iterator();
                    // Walks both lists together and stops when the shorter one runs out. With
                    // attributes xmlns=A and version=B, it writes  xmlns="A" version="B".
                    while(nitr.hasNext() && vitr.hasNext()){
                        String name = nitr.next();
                        String value = vitr.next();
                        mWriter.write(" ");
                        mWriter.write(name);
                        mWriter.write("=\"");
                        mWriter.write(value);
                        mWriter.write("\"");
                    }
                    // The closing bracket is written only here, so a start tag is completed only
                    // by a later startTag, text, cdsect, endTag or endDocument call.
                    mWriter.write(">");
                }
                
                // Clearing the buffers stops the attributes of one element from being written
                // again on the next element.
                mAttrNameList.clear();
                mAttrValueList.clear();
                isStartTag = false;
            }
        }
        
        /**
         * エスケープ文字を変換する
         * 
         * @param text 文字列
         * @exception IOException IO例外
         */
        private void escaped(String text) throws IOException{
            // Null text writes nothing, so the surrounding element is still emitted but empty. For
            // example, a null title gives <title type="text/plain" mode="escaped"></title>. Only
            // the five XML special characters are replaced: "A&B <1>" becomes "A&amp;B &lt;1&gt;".
            // Every other character, including non-ASCII, is written unchanged.
            if (text != null) {
                int length = text.length();
                for(int index = 0; index < length; index++){
                    char ch = text.charAt(index);
                    switch(ch){
                        // 「&」
                        case UNESCAPE_CHAR_AMP:
                            mWriter.write(ESCAPE_AMP);
                            break;
                            // 「<」
                        case UNESCAPE_CHAR_LT:
                            mWriter.write(ESCAPE_LT);
                            break;
                            // 「>」
                        case UNESCAPE_CHAR_GT:
                            mWriter.write(ESCAPE_GT);
                            break;
                            // 「'」
                        case UNESCAPE_CHAR_APOS:
                            mWriter.write(ESCAPE_APOS);
                            break;
                            // 「"」
                        case UNESCAPE_CHAR_QUOT:
                            mWriter.write(ESCAPE_QUOT);
                            break;
                        default:
                            // Every other char is written one at a time, so surrogate pairs and
                            // multibyte characters pass through unchanged.
                            mWriter.write(ch);
                            break;
                    }
                }
            }
        }
        
        /**
         * シリアライザの設定を行います。
         * 
         * @param writer Writer 
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         */
        @Override
        public void setOutput(Writer writer) throws IOException,
                IllegalArgumentException, IllegalStateException {
            // Calling this again on the same serializer points output at the new writer and throws
            // away any pending attributes and open-tag state.
            mWriter = writer;
            if (mAttrNameList == null) {
                mAttrNameList = new LinkedList<String>();
            }
            if (mAttrValueList == null) {
                mAttrValueList = new LinkedList<String>();
            }
            
            mAttrNameList.clear();
            mAttrValueList.clear();
            isStartTag = false;
        }
        
        /**
         * 属性を設定します。
         * 
         * @param namespace 名前空間
         * @param name 名前
         * @param value 値
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         * @return 常にnull
         */
        @Override
        public XmlSerializer attribute(String namespace, String name, String value)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            // The pair is only stored in the buffer here. outputAttrs writes the value later
            // exactly as it was given, and it must be called between startTag and the next content
            // or tag call.
            mAttrNameList.add(name);  // 名前
            mAttrValueList.add(value);  // 値
            // Returns null, not this, so further calls cannot be chained off it; every call in
            // this class is a separate statement.
            return null;
        }
        
        /**
         * ブロックテキストを出力します。
         * 
         * @param text ブロックテキスト
         * @exception IOException IO例外
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合
         */
        @Override
        public void cdsect(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            // Closes any open start tag first, so the CDATA section lands inside the element. The
            // text goes between the markers without escaping.
            outputAttrs();
            
            if (mWriter != null) {
                mWriter.write("<![CDATA[");
                mWriter.write(text);
                mWriter.write("]]>");
            }
        }
        
        /**
         * コメント文の出力（未サポート）
         * 
         * @param text コメント文
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */
        @Override
        public void comment(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * ドキュメント定義の出力（未サポート）
         * 
         * @param text 定義
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */        
        @Override
        public void docdecl(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * ドキュメントの終了を指定します。
         * 
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         */
        @Override
        public void endDocument() throws IOException, IllegalArgumentException,
                IllegalStateException {
            // Closes any start tag still open, then flushes the writer. For the StringWriter used
            // here, flushing has no further effect.
            outputAttrs();
            mWriter.flush();
        }
        
        /**
         * エレメントの終了を指定します。
         * 
         * @param namespace 名前空間
         * @param name 名前 
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         */
        @Override
        public XmlSerializer endTag(String namespace, String name)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            // Always writes an explicit closing tag. The namespace argument is ignored, and the
            // name is written as given.
            outputAttrs();
            
            if (mWriter != null) {
                mWriter.write("</");
                mWriter.write(name);
                mWriter.write(">");
            }
            
            return this;
        }
        
        /**
         * エンティティリファレンスの出力（未サポート）
         * 
         * @param text 文字列
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */
        @Override
        public void entityRef(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * フラッシュ（未サポート）
         * 
         * @exception IOException （未サポート）IO例外
         */
        @Override
        public void flush() throws IOException {
            
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @return 常に0
         */
        @Override
        public int getDepth() {
            // This serializer does not track nesting, so depth is always reported as 0 whatever
            // has been written.
            return 0;
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param name 名前
         * @return 常にfalse
         */
        @Override
        public boolean getFeature(String name) {
            return false;
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @return 常にnull
         */
        @Override
        public String getName() {
            return null;
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @return 常にnull
         */
        @Override
        public String getNamespace() {
            return null;
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param namespace 名前空間 
         * @param generatePrefix プレフィックスを生成するか否か
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @return 常にnull
         */
        @Override
        public String getPrefix(String namespace, boolean generatePrefix)
                throws IllegalArgumentException {
            return null;
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param name 名前
         * @return 常にnull
         */
        @Override
        public Object getProperty(String name) {
            return null;
        }
        
        /**
         * ダミーのホワイトスペースの出力（未サポート）
         * 
         * @param text 文字列
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */      
        @Override
        public void ignorableWhitespace(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * 処理命令の出力（未サポート）
         * 
         * @param text 処理命令
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */
        @Override
        public void processingInstruction(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param name 名前
         * @param state 状態
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */      
        @Override
        public void setFeature(String name, boolean state)
                throws IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param name 名前
         * @param value 値
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */      
        @Override
        public void setProperty(String name, Object value)
                throws IllegalArgumentException, IllegalStateException {
            
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param outStream OutputStream
         * @param encoding エンコーディング
         * @exception IOException （未サポート）IO例外
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合 
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */
        @Override
        public void setOutput(OutputStream outStream, String encoding)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            
        }
        
        /**
         * 本属性は未サポートです。
         * 
         * @param prefix プレフィックス
         * @param namespace 名前空間
         * @exception IOException （未サポート）IO例外 
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         */ 
        @Override
        public void setPrefix(String prefix, String namespace)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            
        }
        
        /**
         * ドキュメントの開始を指定します。
         * 
         * @param encoding エンコーディング
         * @param standalone スタンドアローンか否か
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         */      
        @Override
        public void startDocument(String encoding, Boolean standalone)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            // Writes straight to the writer without flushing attributes, so it only produces a
            // valid prolog when called before the first startTag.
            mWriter.write("<?xml version='1.0' ");
            if (encoding!= null) {
                mWriter.write("encoding='");
                mWriter.write(encoding);
                mWriter.write("' ");
            }
            if (standalone != null) {
                mWriter.write("standalone='");
                // A non-null Boolean adds standalone='yes' or standalone='no'. Every caller here
                // passes null, so this part is never written.
                mWriter.write(standalone.booleanValue()?"yes":"no");
                mWriter.write("' ");
            }
            mWriter.write("?>");
        }
        
        /**
         * エレメントの開始を指定します。
         *  
         * @param namespace 名前空間
         * @param name 名前
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         * @return 常にnull
         */
        @Override
        public XmlSerializer startTag(String namespace, String name)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            // Closes the previous start tag before opening this one. After startTag("entry") and
            // attribute("xmlns", "A"), a startTag("title") call writes  xmlns="A"> and then
            // <title.
            outputAttrs();
            
            if (mWriter != null) {
                mWriter.write("<");
                mWriter.write(name);
            }
            // Set after "<name" is written, so the attribute() calls that follow go into this
            // element's buffer.
            isStartTag = true;
            return null;
        }
        
        
        /**
         * テキストを出力します。
         * 
         * @param text 文字列
         * @exception IOException IO例外 
         * @exception IllegalArgumentException 引数の指定が不正な場合
         * @exception IllegalStateException 前提となる条件を満たしていない場合 
         */  
        @Override
        public XmlSerializer text(String text) throws IOException,
                IllegalArgumentException, IllegalStateException {
            // Closes the open start tag first, so text always lands after the ">" of its element
            // rather than inside the tag.
            outputAttrs();
            
            if (mWriter != null) {
                escaped(text);
            }
            
            return this;
        }
        
        
        /**
         * 本属性は未サポートです。
         * 
         * @param string 文字列
         * @param start 開始位置
         * @param len 長さ
         * @exception IOException （未サポート）IO例外
         * @exception IllegalArgumentException （未サポート）引数の指定が不正な場合 
         * @exception IllegalStateException （未サポート）前提となる条件を満たしていない場合 
         * @return 常にnull
         */
        @Override
        public XmlSerializer text(char[] string, int start, int len)
                throws IOException, IllegalArgumentException,
                IllegalStateException {
            
            return null;
        }
    }
}
