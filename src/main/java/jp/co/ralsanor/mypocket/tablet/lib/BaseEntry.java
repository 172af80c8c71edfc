/*
 * Models one parsed feed entry as a bag of element values keyed by tag name, plus the link
 * elements seen while parsing. A parser fills it through putTagValue and addLink, and subclasses
 * expose typed getters that read the map back through getString, getInt, getLong, getDate and the
 * comma or newline splitters. Missing or malformed values never throw from those getters: they
 * fall back to an empty string, zero or null. Identifiers carried only in link URLs are pulled out
 * of the stored hrefs by key.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

public abstract class BaseEntry extends Result {

	/**
	 * Minute precision with no seconds and no zone, so getDate reads values in the default time
	 * zone unless setDateFormat swaps the pattern.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";

	/**
	 * Package-private so subclasses and the copy in setBaseEntry can read these directly; both
	 * start empty and only grow through addLink and putTagValue.
	 */
	final List<Link>			linkList	= new ArrayList<Link>();
	final Map<String,String>	tagMap		= new HashMap<String,String>();

	private String	dateFormat	= null;

	public BaseEntry() {
		super();
		this.dateFormat	= DATE_FORMAT;
	}

	class Link {

		final String	type;
		final String	rel;
		final String	href;
		final String	title;

		public Link(String type, String rel, String href, String title) {
			super();
			this.type	= type;
			this.rel	= rel;
			this.href	= href;
			this.title	= title;
		}

	}

	protected abstract List<? extends BaseEntry> getEntrys();

	/**
	 * Replaces rather than merges, so after the call this entry holds exactly the other entry's
	 * links and tags; the Link objects themselves are shared, not rebuilt.
	 */
	void setBaseEntry(BaseEntry entry) {
		this.linkList.clear();
		this.linkList.addAll(entry.linkList);
		this.tagMap.clear();
		this.tagMap.putAll(entry.tagMap);
	}

	/**
	 * Attributes are matched by local name, so a namespace prefix does not matter; any of the four
	 * that is absent stays an empty string, and other attributes are ignored.
	 */
	void addLink(Attributes attributes) {
		String type		= "";
		String rel		= "";
		String href		= "";
		String title	= "";

		for (int i = 0; i < attributes.getLength(); ++i) {
			if (attributes.getLocalName(i).equals("href")) {
				href = attributes.getValue(i);
			} else if (attributes.getLocalName(i).equals("title")) {
				title = attributes.getValue(i);
			} else if (attributes.getLocalName(i).equals("rel")) {
				rel = attributes.getValue(i);
			} else if (attributes.getLocalName(i).equals("type")) {
				type = attributes.getValue(i);
			}
		}

		final Link link = new Link(type, rel, href, title);
		this.linkList.add(link);
	}

	/**
	 * Links are searched in the order they were added and the first hit wins; for key "group_id"
	 * and href ".../group_id=42/members" this returns "42", and it returns "" when no href has the
	 * key.
	 */
	String findValueFromLink(String key) {
		final String gid = "/" + key + "=";
		String s;

		for (Link link : this.linkList) {
			s = findValueFromUri(link.href, gid);
			if (s != null) {
				return s;
			}
		}

		return "";
	}

	/**
	 * lastIndexOf picks the last occurrence, and the value runs to the next '/' or the end;
	 * "a/id=7/b" with key "/id=" gives "7", and "a/id=" gives "". Returns null when the key is
	 * absent.
	 */
	String findValueFromUri(String uri, String key) {
		String value;

		final int index = uri.lastIndexOf(key);
		if (index == -1) {
			value = null;
		} else {
			value			= uri.substring(index + key.length());
			final int idx	= value.indexOf('/');
			if (idx != -1) {
				value = value.substring(0, idx);
			}
		}

		return value;
	}

	public void putTagValue(String tag, String value) {
		this.tagMap.put(tag, value);
	}

	/**
	 * An absent tag and a tag stored with an empty value both come back as "".
	 */
	String getString(String tag) {
		String value = this.tagMap.get(tag);
		if (value == null) {
			value = "";
		}
		return value;
	}

	/**
	 * Returns 0 both when the tag is absent and when it does not parse, so callers cannot tell
	 * those cases from a real 0.
	 */
	int getInt(String tag) {
		int value		= 0;
		final String s	= this.tagMap.get(tag);
		if (s != null) {
			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				DebugUtil.printStackTrace(e);
			}
		}
		return value;
	}

	/**
	 * Unlike getInt, an absent or unparsable value yields null, which keeps "no value" distinct
	 * from 0.
	 */
	Integer getInteger(String tag) {
		Integer value	= null;
		final String s	= this.tagMap.get(tag);
		if (s != null) {
			try {
				value = Integer.valueOf(s);
			} catch (NumberFormatException e) {
				DebugUtil.printStackTrace(e);
			}
		}
		return value;
	}

	long getLong(String tag) {
		long value		= 0;
		final String s	= this.tagMap.get(tag);
		if (s != null) {
			try {
				value = Long.parseLong(s);
			} catch (NumberFormatException e) {
				DebugUtil.printStackTrace(e);
			}
		}
		return value;
	}

	/**
	 * The formatter is built on each call from the current pattern, so a later setDateFormat takes
	 * effect here; absent or unparsable text yields null.
	 */
	Date getDate(String tag) {
		Date value					= null;
		final SimpleDateFormat sdf	= new SimpleDateFormat(this.dateFormat);
		final String s				= this.tagMap.get(tag);
		if (s != null) {
			try {
				value = sdf.parse(s);
			} catch (ParseException e) {
				DebugUtil.printStackTrace(e);
			}
		}
		return value;
	}

	/**
	 * StringTokenizer drops empty pieces and does not trim, so "a,,b" gives [a, b], " a" keeps its
	 * space, and "" gives an empty list.
	 */
	List<String> parseComma(String str) {
		final List<String>			value	= new ArrayList<String>();
		final StringTokenizer	st		= new StringTokenizer(str, ",");

		while (st.hasMoreTokens()) {
			value.add(st.nextToken());
		}

		return value;
	}

	/**
	 * Numeric character references are expanded here, and the result is then passed to
	 * Util.unescapeText for the remaining unescaping.
	 */
	static String unescapeText(String text) {
		final StringBuilder	sb = new StringBuilder(text);

		int index = 0;
		while (true) {
			index = sb.indexOf("&#", index);
			if (index == -1) {
				return Util.unescapeText(sb.toString());
			}
			final int next = sb.indexOf(";", index);
			if (next == -1) {
				throw new NumberFormatException();
			}
			// Hex (&#x41;) and decimal references both become one character, which may take two
			// chars. Stepping past it keeps a produced '&' from starting a new reference. A
			// missing ';' throws NumberFormatException.
			if (sb.charAt(index + 2) == 'x') {
				final String c = codePointText(Integer.parseInt(sb.substring(index + 3, next), 16));
				sb.replace(index, next + 1, c);
				index += c.length();
			} else {
				final String c = codePointText(Integer.parseInt(sb.substring(index + 2, next)));
				sb.replace(index, next + 1, c);
				index += c.length();
			}
		}
	}

	/**
	 * A code point above the BMP becomes a surrogate pair; a value outside the Unicode range falls
	 * back to a single char holding its low 16 bits.
	 */
	private static String codePointText(int cp) {
		if (Character.isValidCodePoint(cp)) {
			return new String(Character.toChars(cp));
		}
		return Character.toString((char)cp);
	}

	/**
	 * Splits on '\n' only, so a trailing '\r' from CRLF text stays on each line, and blank lines
	 * are dropped.
	 */
	List<String> parseReturn(String str) {
		List<String>			value	= new ArrayList<String>();
		final StringTokenizer	st		= new StringTokenizer(str, "\n");

		while (st.hasMoreTokens()) {
			value.add(st.nextToken());
		}

		return value;
	}

	/**
	 * Only affects getDate calls made afterwards.
	 */
	public void setDateFormat(String value) {
		this.dateFormat = value;
	}

}
