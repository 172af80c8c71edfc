/* Stand-in for the cloud service's Atom 0.3 reading and writing (part of the stub server, see StubServer.java). */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml {
    static final String ATOM = "http://purl.org/atom/ns#";
    private static final Pattern ELEMENT = Pattern.compile(
            "<([A-Za-z_][\\w.:-]*)(\\s[^>]*?)?(/>|>(.*?)</\\1\\s*>)", Pattern.DOTALL);

    private Xml() {}

    static String esc(Object o) {
        String s = o == null ? "" : String.valueOf(o);
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unesc(String s) {
        if (s == null) return "";
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) return s.substring(9, s.length() - 3);
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Every element's text by qualified name, in document order (nested elements are visited too). */
    static Map<String, List<String>> read(String xml) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (xml != null) collect(xml, m);
        return m;
    }

    private static void collect(String xml, Map<String, List<String>> m) {
        Matcher mt = ELEMENT.matcher(xml);
        while (mt.find()) {
            String inner = mt.group(4) == null ? "" : mt.group(4);
            if (inner.contains("<") && !inner.trim().startsWith("<![CDATA[")) {
                collect(inner, m);
                m.computeIfAbsent(mt.group(1), k -> new ArrayList<>()).add(inner);
            } else {
                m.computeIfAbsent(mt.group(1), k -> new ArrayList<>()).add(unesc(inner.trim()));
            }
        }
    }

    static String first(Map<String, List<String>> m, String name) {
        List<String> l = m.get(name);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    static String date(Date d) { return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(d); }
    static String day(Date d) { return new SimpleDateFormat("yyyy-MM-dd").format(d); }

    static Date parseDate(String s) {
        if (s == null || s.isEmpty() || s.startsWith("%00")) return null;
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd", "yyyyMMdd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (Exception ignored) { }
        }
        return null;
    }

    /** The end (exclusive) of the calendar span from a date: a month for show_flag 2, else a week. */
    static Date spanEnd(Date from, String showFlag) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        if ("2".equals(showFlag)) c.add(Calendar.MONTH, 1); else c.add(Calendar.DATE, 7);
        return c.getTime();
    }

    static Double parseDouble(String s) {
        try { return s == null || s.isEmpty() || s.startsWith("%00") ? null : Double.valueOf(s.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /** An Atom document builder: feed/entry elements and links, namespaces declared at the root. */
    static final class Doc {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        private final List<String> open = new ArrayList<>();

        Doc(String root, String... prefixes) {
            sb.append('<').append(root).append(" version=\"0.3\" xmlns=\"").append(ATOM).append('"');
            for (String p : prefixes) sb.append(" xmlns:").append(p).append("=\"http://service.example/atom/ns/").append(p).append('"');
            sb.append('>');
            open.add(root);
        }

        Doc open(String name) { sb.append('<').append(name).append('>'); open.add(name); return this; }
        Doc close() { sb.append("</").append(open.remove(open.size() - 1)).append('>'); return this; }
        Doc el(String name, Object text) {
            if (text == null) return this;
            sb.append('<').append(name).append('>').append(esc(text)).append("</").append(name).append('>');
            return this;
        }
        Doc raw(String xml) { sb.append(xml); return this; }
        /** The thumbnail link of a file: its edit URL (editUrl + "/file_id=" + id) in thumbnail mode. */
        Doc thumbnail(String editUrl, String fileId) {
            return link("alternate", "thumbnail", editUrl + "/file_id=" + fileId + "/mode=1");
        }
        Doc link(String rel, String title, String href) {
            sb.append("<link rel=\"").append(esc(rel)).append("\" type=\"application/x.atom+xml\" title=\"")
                    .append(esc(title)).append("\" href=\"").append(esc(href)).append("\"/>");
            return this;
        }
        @Override public String toString() {
            while (!open.isEmpty()) close();
            return sb.toString();
        }
    }
}
