/* Stand-in for the cloud service's request reading (part of the stub server, see StubServer.java). */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One request: method, the path under its endpoint split into words and key=value parameters, body. */
final class Req {
    final HttpExchange ex;
    final String method;
    final List<String> words = new ArrayList<>();
    final Map<String, String> params = new LinkedHashMap<>();
    final byte[] body;
    Store.User user;
    boolean answered;

    Req(HttpExchange ex, String rest) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        for (String seg : rest.split("/")) {
            if (seg.isEmpty()) continue;
            int i = seg.indexOf('=');
            if (i > 0) params.put(seg.substring(0, i), dec(seg.substring(i + 1)));
            else words.add(seg);
        }
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, params);
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
    }

    static void form(String q, Map<String, String> into) {
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) into.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    static String dec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    String route() { return String.join("/", words); }
    String p(String key) { return params.get(key); }
    String p(String key, String def) { String v = params.get(key); return v == null ? def : v; }
    int pi(String key, int def) {
        try { return Integer.parseInt(params.get(key)); } catch (Exception e) { return def; }
    }
    /** A header's value; raw UTF-8 bytes (the app sends some names unencoded) are read as UTF-8. */
    String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        if (v == null) return null;
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) > 0x7f) return new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        return v;
    }
    String text() { return new String(body, StandardCharsets.UTF_8); }
    Map<String, List<String>> xml() { return Xml.read(text()); }
    Map<String, String> formBody() { Map<String, String> m = new LinkedHashMap<>(); form(text(), m); return m; }
    boolean is(String m) { return method.equalsIgnoreCase(m); }

    void send(int code, String contentType, byte[] data) throws IOException {
        answered = true;
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
    void atom(int code, Object doc) throws IOException {
        send(code, "application/x.atom+xml; charset=utf-8", String.valueOf(doc).getBytes(StandardCharsets.UTF_8));
    }
    void text(int code, String contentType, String s) throws IOException {
        send(code, contentType, s.getBytes(StandardCharsets.UTF_8));
    }
    void ok() throws IOException {
        Xml.Doc d = new Xml.Doc("entry");
        atom(200, d);
    }
    /** A required value that is missing or empty: answers 400 with the error code and says so. */
    boolean missing(String value, String errorCode, String what) throws IOException {
        if (value != null && !value.isEmpty()) return false;
        error(400, errorCode, what + " is required");
        return true;
    }
    void error(int code, String errorCode, String message) throws IOException {
        text(code, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><error><code>" + errorCode
                + "</code><message>" + Xml.esc(message) + "</message></error>");
    }
}
