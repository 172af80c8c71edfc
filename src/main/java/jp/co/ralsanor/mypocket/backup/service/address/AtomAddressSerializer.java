/*
 * Turns a group name or an AddressDetail into Atom-style entry XML text. createGroupXml writes an
 * entry holding one title. createAddressXml writes an element for each name in SyncNS.BS_TAGS and
 * places the document built by createAddrExtXml, a second entry with its own XML declaration, in
 * the last of them as CDATA. createAddrExtXml maps each extension key to a category code through
 * SyncNS.EXT_TAGMAP and calls one writer method per category, which reads lists of string maps
 * from the address. All output passes through MyXmlSerializer, which keeps a start tag open for
 * attributes and escapes text; exceptions are logged and the partial text is returned.
 */
package jp.co.ralsanor.mypocket.backup.service.address;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.ralsanor.mypocket.backup.common.SyncNS;
import jp.co.ralsanor.mypocket.backup.service.data.AddressDetail;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

import org.xmlpull.v1.XmlSerializer;

/**
 * The class has no instance fields, and every public call creates its own MyXmlSerializer and
 * StringWriter, so nothing written by one call carries into the next.
 */
public class AtomAddressSerializer {
    /**
     * Log tag used for the debug output of the finished address document.
     */
    private static final String TAG = "AtomAddressSerializer";
    /**
     * Passed to startDocument, which only writes it into the XML declaration; the text itself is
     * collected as characters in a StringWriter, so this value does not change how anything is
     * stored.
     */
    private static final String ENCODING = "utf-8";

    /**
     * Default namespace declared on every entry element this class writes: the group entry, the
     * outer address entry and the inner extension entry.
     */
    private static final String V_XMLNS = "http://purl.org/atom/ns#";
    /**
     * Declared under the sync prefix on the outer address entry only.
     */
    private static final String V_XMLNS_SYNC = "http://cocoa.ntt.com/atom/ns/sync";
    /**
     * Declared under the syncaddrext prefix on the inner extension entry; the category writers use
     * element names that already carry this prefix as literal text, such as "syncaddrext:name".
     */
    private static final String V_XMLNS_SYNCADDREXT = "http://cocoa.ntt.com/atom/ns/syncaddrext";
    /**
     * Value of the type attribute on the group title.
     */
    private static final String V_TEXT_PLAIN = "text/plain";
    /**
     * Value of the mode attribute on the group title, written as this constant spells it.
     */
    private static final String V_EXCAPED = "escaped";

    private static final String T_ENTRY = "entry";
    private static final String T_TYPE = "type";
    private static final String T_MODE = "mode";
    private static final String T_TITLE = "title";
    private static final String T_XMLNS = "xmlns";
    /**
     * Written as an ordinary attribute name, because MyXmlSerializer ignores namespace arguments
     * and writes prefixed names and xmlns declarations verbatim.
     */
    private static final String T_XMLNS_SYNC = "xmlns:sync";
    private static final String T_XMLNS_SYNCADDREXT = "xmlns:syncaddrext";

    /**
     * Shared instance, created once by the static block at class load and handed out by
     * getInstance.
     */
    private static AtomAddressSerializer mInstance;

    static {
        mInstance = new AtomAddressSerializer();
    }

    private AtomAddressSerializer() {
    }

    /**
     * There is no lazy creation, so this never returns null once the class has loaded.
     */
    public static AtomAddressSerializer getInstance() {
        return mInstance;
    }

    /**
     * Returns a declaration followed by an entry with one title. Example: groupName "A&B" gives
     * <?xml version='1.0' encoding='utf-8' ?><entry xmlns="(V_XMLNS)"><title type="text/plain"
     * mode="escaped">A&amp;B</title></entry>. A null groupName produces an empty title element.
     */
    public String createGroupXml(String groupName) {
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        try {
            // setOutput must come first: it points the serializer at the writer and creates the
            // attribute lists that attribute and outputAttrs rely on.
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);

            // startTag writes only "<entry"; the closing '>' is written later, once the xmlns
            // attribute below has been buffered and the title tag starts.
            serializer.startTag("", T_ENTRY);
            // An attribute must follow its startTag directly, because the serializer holds it
            // until the next call closes the open tag.
            serializer.attribute("", T_XMLNS, V_XMLNS);

            serializer.startTag("", T_TITLE);
            serializer.attribute("", T_TYPE, V_TEXT_PLAIN);
            serializer.attribute("", T_MODE, V_EXCAPED);
            // text escapes the five XML special characters, so markup characters in the group name
            // reach the output as entities.
            serializer.text(groupName);
            serializer.endTag("", T_TITLE);
            
            serializer.endTag("", T_ENTRY);
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
        return writer.toString();
    }
    
    /**
     * Returns the full address document, or the empty string for a null address. If any step
     * throws, the text written so far is still logged and returned.
     */
    public String createAddressXml(AddressDetail address) {
        if (address == null) {
            return "";
        }

        String data = "";
        XmlSerializer serializer = new MyXmlSerializer();
        // Only an initial capacity; the StringWriter grows as needed.
        StringWriter writer = new StringWriter(1024);
        try {
        	serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);

            // The outer entry carries both the default and the sync namespace declarations, which
            // are written when the first basic tag closes this start tag.
            serializer.startTag("", T_ENTRY);
            // 名前空間の登録
            serializer.attribute("", T_XMLNS, V_XMLNS);
            // 名前空間の登録
            serializer.attribute("", T_XMLNS_SYNC, V_XMLNS_SYNC);
            // 基本タグの出力
            for (int i = 0; i < SyncNS.BS_TAGS.length - 1; ++i) {
                // Every basic tag except the last is written even when its value is null, giving
                // an empty element such as <tag></tag>, because endTag never self-closes. The code
                // relies on BS_TAGS holding at least one name, since the last index is used below.
                String value = address.getAddressBasicParam(SyncNS.BS_TAGS[i]);
                serializer.startTag("", SyncNS.BS_TAGS[i]);
                if (value != null) {
                    // Non-null values are escaped by text before they are written.
                    serializer.text(value);
                }
                serializer.endTag("", SyncNS.BS_TAGS[i]);
            }
            // 最後の基本タグには拡張部分のXMLをCDATAで出力
            serializer.startTag("", SyncNS.BS_TAGS[SyncNS.BS_TAGS.length - 1]);
            // createAddrExtXml uses its own serializer and writer, so building it leaves this
            // serializer's state untouched. The inner result, XML declaration included, is copied
            // verbatim between the CDATA markers, after cdsect has closed the open start tag.
            serializer.cdsect(createAddrExtXml(address));
            serializer.endTag("", SyncNS.BS_TAGS[SyncNS.BS_TAGS.length - 1]);

            // Closing the outer entry is reached only if nothing above threw.
            serializer.endTag("", T_ENTRY);
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
        // data begins as the empty string but is always replaced here, even after an exception was
        // caught.
        data = writer.toString();
        // The whole document, including every address field, goes to the debug log.
        DebugUtil.LOG.d(TAG, data);
        return data;
    }

    // syncaddrextタグ部分
    private String createAddrExtXml(AddressDetail address) {
        // A separate serializer lets the extension document be finished on its own before it is
        // embedded as CDATA in the outer one.
        XmlSerializer serializer = new MyXmlSerializer();
        StringWriter writer = new StringWriter();
        // One flag per category code, indexed by the code, so codes 0 to 13 fit. It stops a
        // category from being written twice when several keys in the extension set map to the same
        // code. Example: if two phone keys both map to 2, the first runs setAddrExtPhone, which
        // writes every phone tag itself, and the second is skipped. A code above 13 would throw
        // here, and the catch below would leave the document cut short.
        boolean[] finished = new boolean[14];
        try {
            serializer.setOutput(writer);
            serializer.startDocument(ENCODING, null);
            
            serializer.startTag("", T_ENTRY);
            // 名前空間の登録
            serializer.attribute("", T_XMLNS, V_XMLNS);
            // 名前空間の登録
            serializer.attribute("", T_XMLNS_SYNCADDREXT, V_XMLNS_SYNCADDREXT);

            // Sections come out in the iteration order of this set, not in code order and not in
            // the order of the if chain below.
            Set<Map.Entry<String, List<Map<String, String>>>> set = address.getSyncExtMultipleSet();
            Iterator<Map.Entry<String, List<Map<String, String>>>> itr = set.iterator();
            while (itr.hasNext()) {
                Map.Entry<String, List<Map<String, String>>> entry = itr.next();
                // Keys with no category code in EXT_TAGMAP are skipped and produce no output.
                Integer typeObj = SyncNS.EXT_TAGMAP.get(entry.getKey());
                if (typeObj == null) {
                    continue;
                }
                // Null codes were filtered out just above, so unboxing always yields a value.
                int type = typeObj;
                if (finished[type]) {
                    continue;
                }
               // 拡張項目に対応したTextのXML生成
                if (type == 1) {
                	// 名前
                    setAddrExtName(serializer, address);
                } else if (type == 2) {
                	// 電話
                	setAddrExtPhone(serializer, address);
                } else if (type == 3) {
                	// メール
                	 setAddrExtEmail(serializer, address);
                } else if (type == 12) {
                	// グループ
                    setAddrExtGroup(serializer, address);
                } else if (type == 4) {
                	// 住所
                    setAddrExtPostal(serializer, address);
                } else if (type == 5) {
                	// 所属
                    setAddrExtOrg(serializer, address);
                } else if (type == 6) {
                	// IM
                    setAddrExtIm(serializer, address);
                } else if (type == 13) {
                	// メモ
                    setAddrExtMemo(serializer, address);
                } else if (type == 7) {
                	// ニックネーム
                    setAddrExtNickname(serializer, address);
                } else if (type == 8) {
                	// Web
                    setAddrExtWebsite(serializer, address);
                } else if (type == 9) {
                	// 記念日
                    setAddrExtEvent(serializer, address);
                } else if (type == 10) {
                	// 電話帳SIPアドレス
                    setAddrExtSipAddress(serializer, address);
                } else if (type == 11) {
                	// 電話帳関係
                    setAddrExtRelation(serializer, address);
                }
                // Set after dispatch even for a code with no matching branch, such as 0, so that
                // code writes nothing and later keys with the same code are skipped as well.
                finished[type] = true;
            }
            // If any category writer threw, control goes to the catch instead, and the returned
            // text lacks this closing tag.
            serializer.endTag("", T_ENTRY);
            serializer.endDocument();
        } catch (Throwable e) {
            DebugUtil.printStackTrace(e);
        }
        // The returned text begins with its own XML declaration, because startDocument was called
        // on this serializer.
        return writer.toString();
    }

    // 名前
    private void setAddrExtName(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Each map in the list becomes one name element whose children are the EX_NAME_TAGS keys
        // present in that map, in array order. Missing keys are left out, a map with none of them
        // still yields an empty name element, and a null list writes nothing.
        List<Map<String, String>> list = address
                .getAddressExtParamList("syncaddrext:name");
        if (list == null) {
            return;
        }
        Iterator<Map<String, String>> itr = list.iterator();
        while (itr.hasNext()) {
            Map<String, String> map = itr.next();
            serializer.startTag("", "syncaddrext:name");
            for (int j = 0; j < SyncNS.EX_NAME_TAGS.length; ++j) {
                String value = map.get(SyncNS.EX_NAME_TAGS[j]);
                if (value != null) {
                    serializer.startTag("", SyncNS.EX_NAME_TAGS[j]);
                    serializer.text(value);
                    serializer.endTag("", SyncNS.EX_NAME_TAGS[j]);
                }
            }
            serializer.endTag("", "syncaddrext:name");
        }
    }

    // 電話
    private void setAddrExtPhone(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Each phone tag is looked up on its own, so output is grouped by tag in EX_PHONE_TAGS
        // order rather than by position in any one list.
        for (int i = 0; i < SyncNS.EX_PHONE_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_PHONE_TAGS[i]);
            // A null list for one tag skips only that tag; an empty list writes nothing for it.
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_PHONE_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        // A single-value entry is read from its map under the same key as the tag
                        // itself, and a map without that key writes no element.
                        String value = map.get(SyncNS.EX_PHONE_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_PHONE_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_PHONE_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        // The container is opened for every map, even when none of the custom
                        // child keys are present, which gives an empty container element. Example:
                        // a map holding only the second custom key yields the container with just
                        // that one child.
                        serializer.startTag("", SyncNS.EX_PHONE_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_PHONE_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_PHONE_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_PHONE_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_PHONE_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_PHONE_TAGS[i]);
                    }
                }
            }
        }
    }

    // メール
    private void setAddrExtEmail(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Mirrors setAddrExtPhone with the email tag arrays, including the same handling of null
        // lists and missing keys.
        for (int i = 0; i < SyncNS.EX_EMAIL_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_EMAIL_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_EMAIL_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_EMAIL_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_EMAIL_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_EMAIL_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_EMAIL_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_EMAIL_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_EMAIL_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_EMAIL_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_EMAIL_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_EMAIL_TAGS[i]);
                    }
                }
            }
        }
    }

    // グループ
    private void setAddrExtGroup(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Same shape as setAddrExtName: one group container per map, holding whichever
        // EX_GROUP_TAGS keys that map contains.
        List<Map<String, String>> list = address
                .getAddressExtParamList("syncaddrext:group");
        if (list == null) {
            return;
        }
        Iterator<Map<String, String>> itr = list.iterator();
        while (itr.hasNext()) {
            Map<String, String> map = itr.next();
            serializer.startTag("", "syncaddrext:group");
            for (int j = 0; j < SyncNS.EX_GROUP_TAGS.length; ++j) {
                String value = map.get(SyncNS.EX_GROUP_TAGS[j]);
                if (value != null) {
                    serializer.startTag("", SyncNS.EX_GROUP_TAGS[j]);
                    serializer.text(value);
                    serializer.endTag("", SyncNS.EX_GROUP_TAGS[j]);
                }
            }
            serializer.endTag("", "syncaddrext:group");
        }
    }

    // 住所
    private void setAddrExtPostal(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // EX_POSTAL_CHILD_TAGS runs parallel to EX_POSTAL_TAGS: row i lists the child keys for tag
        // i, so it needs at least as many rows as there are tags. Unlike the phone writer, every
        // postal tag, the last one included, is written as a container.
        for (int i = 0; i < SyncNS.EX_POSTAL_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_POSTAL_TAGS[i]);
            if (list == null) {
                continue;
            }
            Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                Map<String, String> map = itr.next();
                serializer.startTag("", SyncNS.EX_POSTAL_TAGS[i]);
                // Example: if row i holds two child keys and a map contains only the second, the
                // container gets just that one child, still in row order.
                for (int j = 0; j < SyncNS.EX_POSTAL_CHILD_TAGS[i].length; ++j) {
                    String value = map.get(SyncNS.EX_POSTAL_CHILD_TAGS[i][j]);
                    if (value != null) {
                        serializer.startTag("", SyncNS.EX_POSTAL_CHILD_TAGS[i][j]);
                        serializer.text(value);
                        serializer.endTag("", SyncNS.EX_POSTAL_CHILD_TAGS[i][j]);
                    }
                }
                serializer.endTag("", SyncNS.EX_POSTAL_TAGS[i]);
            }
        }
    }

    // 所属
    private void setAddrExtOrg(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Uses the same parallel-array layout as setAddrExtPostal, with row i of EX_ORG_CHILD_TAGS
        // giving the children of EX_ORG_TAGS[i].
        for (int i = 0; i < SyncNS.EX_ORG_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_ORG_TAGS[i]);
            if (list == null) {
                continue;
            }
            Iterator<Map<String, String>> itr = list.iterator();
            while (itr.hasNext()) {
                Map<String, String> map = itr.next();
                serializer.startTag("", SyncNS.EX_ORG_TAGS[i]);
                for (int j = 0; j < SyncNS.EX_ORG_CHILD_TAGS[i].length; ++j) {
                    String value = map.get(SyncNS.EX_ORG_CHILD_TAGS[i][j]);
                    if (value != null) {
                        serializer.startTag("", SyncNS.EX_ORG_CHILD_TAGS[i][j]);
                        serializer.text(value);
                        serializer.endTag("", SyncNS.EX_ORG_CHILD_TAGS[i][j]);
                    }
                }
                serializer.endTag("", SyncNS.EX_ORG_TAGS[i]);
            }
        }
    }

    // IM
    private void setAddrExtIm(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // IM tags take four forms. Three tags before the last, picked by exact name, get
        // containers with their own child arrays. Any other tag before the last holds a single
        // value. The last tag gets a container of EX_IM_CUSTOM_TAGS children followed by one
        // combined element.
        for (int i = 0; i < SyncNS.EX_IM_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_IM_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                if (i < SyncNS.EX_IM_TAGS.length - 1) {
                    // These name checks apply only to tags before the last, so a matching name in
                    // the final position would take the last-tag branch instead.
                    if (SyncNS.EX_IM_TAGS[i].equals("syncaddrext:im_home_custom")) {
                        while (itr.hasNext()) {
                            Map<String, String> map = itr.next();
                            serializer.startTag("", SyncNS.EX_IM_TAGS[i]);
                            for (int j = 0; j < SyncNS.EX_IM_HOME_CUSTOM_TAGS.length; ++j) {
                                String value = map.get(SyncNS.EX_IM_HOME_CUSTOM_TAGS[j]);
                                if (value != null) {
                                    serializer.startTag("", SyncNS.EX_IM_HOME_CUSTOM_TAGS[j]);
                                    serializer.text(value);
                                    serializer.endTag("", SyncNS.EX_IM_HOME_CUSTOM_TAGS[j]);
                                }
                            }
                            serializer.endTag("", SyncNS.EX_IM_TAGS[i]);
                        }
                    } else if (SyncNS.EX_IM_TAGS[i].equals("syncaddrext:im_work_custom")) {
                        while (itr.hasNext()) {
                            Map<String, String> map = itr.next();
                            serializer.startTag("", SyncNS.EX_IM_TAGS[i]);
                            for (int j = 0; j < SyncNS.EX_IM_WORK_CUSTOM_TAGS.length; ++j) {
                                String value = map.get(SyncNS.EX_IM_WORK_CUSTOM_TAGS[j]);
                                if (value != null) {
                                    serializer.startTag("", SyncNS.EX_IM_WORK_CUSTOM_TAGS[j]);
                                    serializer.text(value);
                                    serializer.endTag("", SyncNS.EX_IM_WORK_CUSTOM_TAGS[j]);
                                }
                            }
                            serializer.endTag("", SyncNS.EX_IM_TAGS[i]);
                        }
                    } else if (SyncNS.EX_IM_TAGS[i].equals("syncaddrext:im_other_custom")) {
                        while (itr.hasNext()) {
                            Map<String, String> map = itr.next();
                            serializer.startTag("", SyncNS.EX_IM_TAGS[i]);
                            for (int j = 0; j < SyncNS.EX_IM_OTHER_CUSTOM_TAGS.length; ++j) {
                                String value = map.get(SyncNS.EX_IM_OTHER_CUSTOM_TAGS[j]);
                                if (value != null) {
                                    serializer.startTag("", SyncNS.EX_IM_OTHER_CUSTOM_TAGS[j]);
                                    serializer.text(value);
                                    serializer.endTag("", SyncNS.EX_IM_OTHER_CUSTOM_TAGS[j]);
                                }
                            }
                            serializer.endTag("", SyncNS.EX_IM_TAGS[i]);
                        }
                    } else {
                        // A tag before the last that matches none of the three names is
                        // single-value, read from its map under the tag's own key.
                        while (itr.hasNext()) {
                            Map<String, String> map = itr.next();
                            String value = map.get(SyncNS.EX_IM_TAGS[i]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_IM_TAGS[i]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_IM_TAGS[i]);
                            }
                        }
                    }
                } else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        // As in the other containers, it is opened for every map even when none of
                        // its child keys are present.
                        serializer.startTag("", SyncNS.EX_IM_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_IM_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_IM_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_IM_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_IM_CUSTOM_TAGS[j]);
                            }
                        }
                        {
                            // Only indexes 0 and 1 are read, so EX_IM_CUSTOM_CUSTOM_TAGS must hold
                            // at least two keys.
                            String value0 = map.get(SyncNS.EX_IM_CUSTOM_CUSTOM_TAGS[0]);
                            String value1 = map.get(SyncNS.EX_IM_CUSTOM_CUSTOM_TAGS[1]);
                            // Both values go as escaped text into one element with no separator
                            // between them. Example: value0 "abc" and value1 "xyz" give
                            // <syncaddrext:im_custom_custom>abcxyz</syncaddrext:im_custom_custom>;
                            // if both are null, the element is left out.
                            if (value0 != null || value1 != null) {
                                serializer.startTag("", "syncaddrext:im_custom_custom");
                                if (value0 != null) {
                                    serializer.text(value0);
                                }
                                if (value1 != null) {
                                    serializer.text(value1);
                                }
                                serializer.endTag("", "syncaddrext:im_custom_custom");
                            }
                        }
                        // Closing here places the combined element after all EX_IM_CUSTOM_TAGS
                        // children, as the final child of the container.
                        serializer.endTag("", SyncNS.EX_IM_TAGS[i]);
                    }
                }
            }
        }
    }

    // 電話帳メモ
    private void setAddrExtMemo(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Reads the list stored under the comment key and writes one comment element for each map
        // that has a value under that same key.
        List<Map<String, String>> list = address
                .getAddressExtParamList("syncaddrext:comment");
        if (list == null) {
            return;
        }
        Iterator<Map<String, String>> itr = list.iterator();
        while (itr.hasNext()) {
            Map<String, String> map = itr.next();
            String value = map.get("syncaddrext:comment");
            if (value != null) {
                serializer.startTag("", "syncaddrext:comment");
                serializer.text(value);
                serializer.endTag("", "syncaddrext:comment");
            }
        }
    }

    // ニックネーム
    private void setAddrExtNickname(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Mirrors setAddrExtPhone with the nickname arrays: earlier tags hold single values, and
        // the final tag is a container of EX_NICK_NAME_CUSTOM_TAGS children.
        for (int i = 0; i < SyncNS.EX_NICK_NAME_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_NICK_NAME_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_NICK_NAME_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_NICK_NAME_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_NICK_NAME_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_NICK_NAME_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_NICK_NAME_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_NICK_NAME_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_NICK_NAME_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_NICK_NAME_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_NICK_NAME_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_NICK_NAME_TAGS[i]);
                    }
                }
            }
        }
    }

    // Web
    private void setAddrExtWebsite(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Same layout as the nickname writer, driven by EX_WEBSITE_TAGS and
        // EX_WEBSITE_CUSTOM_TAGS.
        for (int i = 0; i < SyncNS.EX_WEBSITE_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_WEBSITE_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_WEBSITE_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_WEBSITE_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_WEBSITE_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_WEBSITE_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_WEBSITE_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_WEBSITE_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_WEBSITE_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_WEBSITE_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_WEBSITE_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_WEBSITE_TAGS[i]);
                    }
                }
            }
        }
    }

    // 記念日
    private void setAddrExtEvent(XmlSerializer serializer, AddressDetail address) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Same layout again, using EX_EVENT_TAGS and, for the final tag's children,
        // EX_EVENT_CUSTOM_TAGS.
        for (int i = 0; i < SyncNS.EX_EVENT_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_EVENT_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_EVENT_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_EVENT_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_EVENT_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_EVENT_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_EVENT_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_EVENT_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_EVENT_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_EVENT_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_EVENT_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_EVENT_TAGS[i]);
                    }
                }
            }
        }
    }

    // 電話帳SIPアドレス
    private void setAddrExtSipAddress(XmlSerializer serializer, AddressDetail address)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Same layout, using EX_SIPADDRESS_TAGS and EX_SIPADDRESS_CUSTOM_TAGS; a null list skips
        // only its own tag.
        for (int i = 0; i < SyncNS.EX_SIPADDRESS_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_SIPADDRESS_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_SIPADDRESS_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_SIPADDRESS_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_SIPADDRESS_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_SIPADDRESS_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_SIPADDRESS_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_SIPADDRESS_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_SIPADDRESS_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_SIPADDRESS_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_SIPADDRESS_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_SIPADDRESS_TAGS[i]);
                    }
                }
            }
        }
    }

    // 電話帳関係
    private void setAddrExtRelation(XmlSerializer serializer, AddressDetail address)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Same layout, using EX_RELATION_TAGS and EX_RELATION_CUSTOM_TAGS; the container for the
        // final tag is written once per map.
        for (int i = 0; i < SyncNS.EX_RELATION_TAGS.length; ++i) {
            List<Map<String, String>> list = address
                    .getAddressExtParamList(SyncNS.EX_RELATION_TAGS[i]);
            if (list != null) {
                Iterator<Map<String, String>> itr = list.iterator();
                // 値のみのタグ
                if (i < SyncNS.EX_RELATION_TAGS.length - 1) {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        String value = map.get(SyncNS.EX_RELATION_TAGS[i]);
                        if (value != null) {
                            serializer.startTag("", SyncNS.EX_RELATION_TAGS[i]);
                            serializer.text(value);
                            serializer.endTag("", SyncNS.EX_RELATION_TAGS[i]);
                        }
                    }
                }
                // 最後のタグは子要素付きのカスタムタグ
                else {
                    while (itr.hasNext()) {
                        Map<String, String> map = itr.next();
                        serializer.startTag("", SyncNS.EX_RELATION_TAGS[i]);
                        for (int j = 0; j < SyncNS.EX_RELATION_CUSTOM_TAGS.length; ++j) {
                            String value = map.get(SyncNS.EX_RELATION_CUSTOM_TAGS[j]);
                            if (value != null) {
                                serializer.startTag("", SyncNS.EX_RELATION_CUSTOM_TAGS[j]);
                                serializer.text(value);
                                serializer.endTag("", SyncNS.EX_RELATION_CUSTOM_TAGS[j]);
                            }
                        }
                        serializer.endTag("", SyncNS.EX_RELATION_TAGS[i]);
                    }
                }
            }
        }
    }
    
    /**
     * A minimal XmlSerializer that writes straight to a Writer. Namespace arguments are ignored
     * and names are written as given, a start tag stays open until the next call so attributes can
     * be added, and no depth or element names are tracked. Each instance keeps only its own
     * writer, attribute buffers and open-tag flag.
     */
    private class MyXmlSerializer implements XmlSerializer {
        /**
         * Characters that escaped replaces, paired one for one with the entity strings below.
         */
        private static final char UNESCAPE_CHAR_LT = '<';
        private static final char UNESCAPE_CHAR_GT = '>';
        private static final char UNESCAPE_CHAR_APOS = '\'';
        private static final char UNESCAPE_CHAR_QUOT = '"';
        private static final char UNESCAPE_CHAR_AMP = '&';
        private static final String ESCAPE_LT = "&lt;";
        private static final String ESCAPE_GT = "&gt;";
        private static final String ESCAPE_APOS = "&apos;";
        private static final String ESCAPE_QUOT = "&quot;";
        private static final String ESCAPE_AMP = "&amp;";
        
        /**
         * Set by setOutput. startDocument and escaped write to it without checking for null, so
         * setOutput must be called before either of them.
         */
        private Writer mWriter = null;
        /**
         * Pending attribute names and values for the start tag that is currently open. attribute
         * appends to both lists together, so they stay in matching order and equal length.
         */
        private LinkedList<String> mAttrNameList = null;
        private LinkedList<String> mAttrValueList = null;
        /**
         * True from startTag until outputAttrs writes the closing '>' of that tag.
         */
        private boolean mStartTag = false;

        
        /**
         * Closes the open start tag by writing each buffered pair as name="value", then '>', and
         * then clearing the buffers. Example: after startTag entry and attribute xmlns=X it writes
         * ' xmlns="X">', so the output reads <entry xmlns="X">. With no open tag it returns early
         * and leaves the buffers as they are, so any attribute added then waits for the next start
         * tag.
         */
        private void outputAttrs() throws IOException {
            if (!mStartTag) {
                return;
            }
            if (mWriter != null && mAttrNameList != null && mAttrValueList != null) {
                Iterator<String> nitr = mAttrNameList.iterator();
                Iterator<String> vitr = mAttrValueList.iterator();
                while (nitr.hasNext() && vitr.hasNext()) {
                    String name = nitr.next();
                    String value = vitr.next();
                    mWriter.write(" ");
                    mWriter.write(name);
                    mWriter.write("=\"");
                    mWriter.write(value);
                    mWriter.write("\"");
                }
                mWriter.write(">");
            }
            // Cleared outside the null check above, so the lists must already exist; setOutput
            // creates them.
            mAttrNameList.clear();
            mAttrValueList.clear();
            mStartTag = false;
        }
        
        /**
         * Replaces the five XML special characters with entities and copies every other character
         * unchanged. Example: "A&B<C" becomes "A&amp;B&lt;C". A null text writes nothing.
         */
        private void escaped(String text) throws IOException {
            if (text == null) {
                return;
            }
            int length = text.length();
            for (int i = 0; i < length; ++i) {
                char c = text.charAt(i);
                switch (c) {
                case UNESCAPE_CHAR_LT:
                    mWriter.write(ESCAPE_LT);
                    break;
                case UNESCAPE_CHAR_GT:
                    mWriter.write(ESCAPE_GT);
                    break;
                case UNESCAPE_CHAR_APOS:
                    mWriter.write(ESCAPE_APOS);
                    break;
                case UNESCAPE_CHAR_QUOT:
                    mWriter.write(ESCAPE_QUOT);
                    break;
                case UNESCAPE_CHAR_AMP:
                    mWriter.write(ESCAPE_AMP);
                    break;
                default:
                    // Every other character is copied unchanged, one char at a time.
                    mWriter.write(c);
                    break;
                }
            }
        }
        
        /**
         * Resets per-document state so a serializer can be pointed at a new writer; the lists are
         * created once and reused after that.
         */
        public void setOutput(Writer writer) throws IOException, IllegalArgumentException, IllegalStateException {
            mWriter = writer;
            if (mAttrNameList == null) {
                mAttrNameList = new LinkedList<String>();
            }
            if (mAttrValueList == null) {
                mAttrValueList = new LinkedList<String>();
            }
            mAttrNameList.clear();
            mAttrValueList.clear();
            mStartTag = false;
        }
        
        /**
         * Only the Writer form is used in this file; this form leaves mWriter and the buffers as
         * they were.
         */
        public void setOutput(OutputStream os, String encoding) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        /**
         * Writes the declaration with single-quoted values and a space before '?>'. Example:
         * startDocument("utf-8", null) writes <?xml version='1.0' encoding='utf-8' ?>. A null
         * encoding drops that part, and a non-null standalone adds standalone='yes' or
         * standalone='no'.
         */
        public void startDocument(String encoding, Boolean standalone) throws IOException, IllegalArgumentException,
                IllegalStateException {
            mWriter.write("<?xml version='1.0' ");
            if (encoding != null) {
                mWriter.write("encoding='");
                mWriter.write(encoding);
                mWriter.write("' ");
            }
            if (standalone != null) {
                mWriter.write("standalone='");
                mWriter.write((standalone.booleanValue()) ? "yes" : "no");
                mWriter.write("' ");
            }
            mWriter.write("?>");
        }
        
        /**
         * Closes any start tag still open and then flushes; elements left open are not closed
         * here.
         */
        public void endDocument() throws IOException, IllegalArgumentException, IllegalStateException {
            outputAttrs();
            mWriter.flush();
        }
        
        public void setPrefix(String prefix, String namespace) throws IOException, IllegalArgumentException,
                IllegalStateException {
        }
        
        /**
         * No prefix or namespace bookkeeping is kept, so these queries return fixed values
         * whatever has been written.
         */
        public String getPrefix(String namespace, boolean generatePrefix) throws IllegalArgumentException {
            return null;
        }
        
        public int getDepth() {
            return 0;
        }
        
        public String getNamespace() {
            return null;
        }
        
        public String getName() {
            return null;
        }
        
        /**
         * Closes the previous start tag first, then writes '<' and the name, leaving the tag open
         * for attributes. It returns null, so calls cannot be chained off it, unlike endTag and
         * text, which return this.
         */
        public XmlSerializer startTag(String namespace, String name) throws IOException, IllegalArgumentException,
                IllegalStateException {
            outputAttrs();
            if (mWriter != null) {
                mWriter.write("<");
                mWriter.write(name);
            }
            mStartTag = true;
            return null;
        }
        
        /**
         * Only buffers the pair. It reaches the output when the open tag is closed by the next
         * startTag, text, endTag, cdsect or endDocument call.
         */
        public XmlSerializer attribute(String namespace, String name, String value) throws IOException,
                IllegalArgumentException, IllegalStateException {
            mAttrNameList.add(name);
            mAttrValueList.add(value);
            return null;
        }
        
        /**
         * Never self-closes: an element with no content comes out as <name></name>, because
         * outputAttrs first writes the '>' of the still-open start tag.
         */
        public XmlSerializer endTag(String namespace, String name) throws IOException, IllegalArgumentException,
                IllegalStateException {
            outputAttrs();
            if (mWriter != null) {
                mWriter.write("</");
                mWriter.write(name);
                mWriter.write(">");
            }
            return this;
        }
        
        /**
         * Closes any open start tag, then writes the text through escaped; a null text writes
         * nothing but still closes the tag.
         */
        public  XmlSerializer  text(String text) throws IOException, IllegalArgumentException, IllegalStateException {
            outputAttrs();
            if (mWriter != null) {
                escaped(text);
            }
            return this;
        }
        
        public  XmlSerializer  text(char[] buf, int start, int len) throws IOException, IllegalArgumentException,
                IllegalStateException {
            return null;
        }
        
        /**
         * Writes the text between the CDATA markers without escaping, which is how the extension
         * document keeps its markup intact inside the outer element.
         */
        public void cdsect(String text) throws IOException, IllegalArgumentException, IllegalStateException {
            outputAttrs();
            if (mWriter != null) {
                mWriter.write("<![CDATA[");
                mWriter.write(text);
                mWriter.write("]]>");
            }
        }
        
        public void entityRef(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        public void processingInstruction(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        public void comment(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        public void docdecl(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        public void ignorableWhitespace(String text) throws IOException, IllegalArgumentException, IllegalStateException {
        }
        
        /**
         * Does nothing; endDocument flushes mWriter directly instead.
         */
        public void flush() throws IOException {
        }
        
        public Object getProperty(String name) {
            return null;
        }
        
        public boolean getFeature(String name) {
            return false;
        }
        
        public void setProperty(String name, Object value) throws IllegalArgumentException, IllegalStateException {
        }
        
        public void setFeature(String name, boolean state) throws IllegalArgumentException, IllegalStateException {
        }
    }

}
