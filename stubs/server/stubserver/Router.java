/* Stand-in for the cloud service's front door (part of the stub server, see StubServer.java): finds the service a URL
 * names, checks the X-WSSE credentials and hands the request on. */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Router implements HttpHandler {
    /** Service name -> base URL (https://host/path). Defaults; AppConstants' values win when that class is present. */
    static final Map<String, String> BASES = new LinkedHashMap<>();
    static {
        BASES.put("END_POINT", "https://service.example/atom/smart");
        BASES.put("END_POINT_PHOTO", "https://service.example/atom/smart/photo");
        BASES.put("END_POINT_PHOTO_EX", "https://service.example/atom/smart/photoex");
        BASES.put("END_POINT_MOVIE", "https://service.example/atom/smart/movie");
        BASES.put("END_POINT_FILE", "https://service.example/atom/smart/file");
        BASES.put("END_POINT_FILE_EX", "https://service.example/atom/smart/fileex");
        BASES.put("END_POINT_DIARY", "https://service.example/atom/smart/diary");
        BASES.put("END_POINT_GROUP", "https://service.example/atom/smart/group");
        BASES.put("END_POINT_PHFR", "https://photo-service.example/atom/phfr");
        BASES.put("END_POINT_PERSON_TAG", "https://service.example/atom/smart/face");
        BASES.put("END_POINT_PERSON_TAG_GROUP", "https://service.example/atom/smart/facegroup");
        BASES.put("END_POINT_USER", "https://service.example/atom/smart/user");
        BASES.put("END_POINT_OPTION", "https://service.example/atom/smart/option");
        BASES.put("END_POINT_REST_USERS", "https://api.example/rest/users");
        BASES.put("END_POINT_FACE", "https://api.example/face");
        BASES.put("END_POINT_ADDRESS", "https://backup-service.example/atom/sync");
        BASES.put("STREAMING_URL", "https://api.example/streaming/url");
        BASES.put("ACTION_LOG_POST_URL", "https://api.example/actionlog/post");
        BASES.put("URL_PHOTOFRIEND", "https://share-service.example");
        BASES.put("PUSH", "https://service.example/api/push");
        BASES.put("SERVERCONF", "https://config.example/sp/system/serverconf.txt");
        BASES.put("BACKUP_PING", "https://backup-service.example/atom/smart");
        readAppConstants();
    }

    /** Takes the endpoint URLs from the app's AppConstants when that class is on the class path (tests, the start). */
    private static void readAppConstants() {
        try {
            Class<?> c = Class.forName("jp.co.ralsanor.mypocket.tablet.lib.MyPocketService$AppConstants");
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            for (String name : new ArrayList<>(BASES.keySet())) {
                try {
                    Field f = c.getField(name);
                    Object v = f.get(o);
                    if (v instanceof String && ((String) v).startsWith("http")) BASES.put(name, strip((String) v));
                } catch (NoSuchFieldException ignored) { }
            }
        } catch (Throwable ignored) {
            // not on the class path (standalone run): the defaults above hold
        }
    }

    private static String strip(String s) { return s.endsWith("/") ? s.substring(0, s.length() - 1) : s; }

    private static final Pattern WSSE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "service.example";
        int colon = host.indexOf(':');
        if (colon > 0) host = host.substring(0, colon);
        String url = "https://" + host + ex.getRequestURI().getRawPath();
        StubServer.REQUESTS.add(ex.getRequestMethod() + " " + url);
        Req r = null;
        try {
            String service = null, rest = null;
            List<Map.Entry<String, String>> bases = new ArrayList<>(BASES.entrySet());
            bases.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> e.getValue().length()).reversed());
            for (Map.Entry<String, String> e : bases) {
                String b = e.getValue();
                if (url.equals(b) || url.startsWith(b + "/") || (b.endsWith("=") && url.startsWith(b))) {
                    service = e.getKey();
                    rest = url.substring(b.length());
                    break;
                }
            }
            r = new Req(ex, rest == null ? ex.getRequestURI().getRawPath() : rest);
            if (service == null) {
                r.error(404, "ATOM0404E", "no such service: " + url);
                return;
            }
            dispatch(service, r);
            if (!r.answered) r.error(404, "ATOM0404E", "no such resource: " + r.method + " " + url);
        } catch (Throwable t) {
            t.printStackTrace();
            if (r != null && !r.answered) r.error(500, "ATOM0500E", String.valueOf(t));
        } finally {
            ex.close();
        }
    }

    private void dispatch(String service, Req r) throws IOException {
        switch (service) {
            case "SERVERCONF": Misc.serverConf(r); return;
            case "PUSH": Misc.push(r); return;
            case "ACTION_LOG_POST_URL": Misc.actionLog(r); return;
            case "STREAMING_URL": Misc.streaming(r); return;
            case "END_POINT_FACE": Misc.face(r); return;
            case "BACKUP_PING": r.text(200, "text/plain", "ok"); return;
            case "URL_PHOTOFRIEND": Groups.snsLink(r); if (!r.answered) r.text(200, "text/html; charset=utf-8", "<html><body>" + Xml.esc(r.route()) + "</body></html>"); return;
            case "END_POINT_REST_USERS": Misc.rest(r); return;
            default: break;
        }
        if (service.matches("END_POINT_(PHOTO|MOVIE|FILE)(_EX)?") && !r.words.isEmpty() && r.words.get(0).equals("download")) {
            Files.publicDownload(r);
            return;
        }
        if (!auth(r)) return;
        switch (service) {
            case "END_POINT": Misc.login(r); break;
            case "END_POINT_USER": Misc.user(r); break;
            case "END_POINT_OPTION": Misc.option(r); break;
            case "END_POINT_PHOTO": case "END_POINT_PHOTO_EX": Files.photo(r); break;
            case "END_POINT_MOVIE": Files.movie(r); break;
            case "END_POINT_FILE": case "END_POINT_FILE_EX": Files.file(r); break;
            case "END_POINT_DIARY": Misc.diary(r); break;
            case "END_POINT_PERSON_TAG": Persons.person(r); break;
            case "END_POINT_PERSON_TAG_GROUP": Persons.group(r); break;
            case "END_POINT_GROUP": Groups.disk(r); break;
            case "END_POINT_PHFR": Groups.phfr(r); break;
            case "END_POINT_ADDRESS": Books.handle(r); break;
            default: break;
        }
    }

    /** Reads X-WSSE (UsernameToken Username, PasswordText, ...); answers 400 ATOM0003E when it doesn't match an account. */
    static boolean auth(Req r) throws IOException {
        Map<String, String> f = wsse(r.header("X-WSSE"));
        Store.User u = f.get("Username") == null ? null : StubServer.STORE.users.get(f.get("Username"));
        if (u == null || !u.password.equals(f.get("PasswordText"))) {
            r.error(400, "ATOM0003E", "user id or password is wrong");
            return false;
        }
        r.user = u;
        return true;
    }

    static Map<String, String> wsse(String header) {
        Map<String, String> f = new LinkedHashMap<>();
        if (header != null) {
            Matcher m = WSSE.matcher(header);
            while (m.find()) f.put(m.group(1), m.group(2));
        }
        return f;
    }
}
