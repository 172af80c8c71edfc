/*
 * Generic Atom SAX handler base that forwards link attributes and tag values to a typed BaseEntry
 * and reports whether an entry has collected any links or tag values.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import org.xml.sax.Attributes;

public class BaseAtomHandler<T extends BaseEntry> extends AtomHandler {

	protected void addLink(T entry, Attributes attrs){
		entry.addLink(attrs);
	}

	@SuppressWarnings("unchecked")
	protected void putTagValue(T entry, String tag, String value){
		entry.putTagValue(tag, value);
	}

	/**
	 * このElementが子Elementを持っているかどうかを判断する
	 */
	@SuppressWarnings("unchecked")
	protected boolean hasChild(T entry){
		// An entry holding only links, or only tag values, still counts as having children.
		if (entry.linkList.size() > 0 || entry.tagMap.size() > 0){
			return true;
		}
		return false;
	}

}
