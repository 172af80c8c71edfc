/* Stand-in for the cloud service's login, user, option, diary, REST, streaming, face-estimation, action-log,
 * push-registration and upload-size endpoints (part of the stub server, see StubServer.java). */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubserver.Store.Item;
import stubserver.Store.Memo;
import stubserver.Store.User;

final class Misc {
    private Misc() {}

    /** GET END_POINT: the service document, a feed of links to the services; 400 ATOM0030E for an account not subscribed. */
    static void login(Req r) throws IOException {
        if (!r.is("GET")) return;
        if (!r.user.subscribed) { r.error(400, "ATOM0030E", "the account has not subscribed to the service"); return; }
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.el("title", r.user.id);
        for (Map.Entry<String, String> e : Router.BASES.entrySet())
            if (e.getKey().startsWith("END_POINT_")) d.link("service.feed", e.getKey().substring(10).toLowerCase(), e.getValue());
        r.atom(200, d);
    }

    /** GET EP_USER (links "user" and "name"), user/edit/user_id=X (mail), name/edit/user_id=X (names). */
    static void user(Req r) throws IOException {
        if (!r.is("GET")) return;
        User u = r.user;
        String base = Router.BASES.get("END_POINT_USER"), route = r.route();
        if (route.isEmpty()) {
            Xml.Doc d = new Xml.Doc("feed", "user");
            d.el("title", "user");
            d.link("service.edit", "user", base + "/user/edit/user_id=" + u.cocoaId);
            d.link("service.edit", "name", base + "/name/edit/user_id=" + u.cocoaId);
            r.atom(200, d);
            return;
        }
        if (!u.cocoaId.equals(r.p("user_id"))) { r.error(404, "ATOM0041E", "no such user"); return; }
        Xml.Doc d = new Xml.Doc("feed", "user");
        d.open("entry").el("title", u.id);
        if (route.equals("user/edit")) d.el("user:mail_address", u.mail);
        else if (route.equals("name/edit")) d.el("user:nick_name", u.nickName).el("user:last_name", u.lastName).el("user:first_name", u.firstName);
        else return;
        d.link("service.edit", route.substring(0, route.indexOf('/')), base + "/" + route + "/user_id=" + u.cocoaId).close();
        r.atom(200, Files.unwrap(d));
    }

    /** GET EP_OPTION/disk/edit: sizes in bytes computed from what the user stored and the groups the user owns. */
    static void option(Req r) throws IOException {
        if (!r.is("GET") || !r.route().equals("disk/edit")) return;
        long group = 0;
        synchronized (StubServer.STORE.diskGroups) {
            for (Store.DiskGroup g : StubServer.STORE.diskGroups.values())
                if (!g.broken && g.owner.equals(r.user.id)) group += parseLong(g.fields.get("group:capacity_storage"));
        }
        Xml.Doc d = new Xml.Doc("feed", "option");
        long mb = 1024 * 1024;   // the app reads these sizes in bytes (ShareDiskGroupList, ShareDiskGroupInfo)
        d.el("title", "disk").el("option:disk_total", Files.DISK_TOTAL_MB * mb).el("option:disk_private", (Files.DISK_TOTAL_MB - group) * mb)
                .el("option:disk_private_used", Files.usedBytes(r.user)).el("option:disk_group", group * mb);
        r.atom(200, d);
    }

    static long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    /** The upload-size file: the largest upload in MB (system property stub.uploadFileSize, 1000 unless set). */
    static void serverConf(Req r) throws IOException {
        r.text(200, "text/plain", "uploadFileSize=" + System.getProperty("stub.uploadFileSize", "1000") + "\n");
    }

    /** Push registration: form cocoaid, registraitonid (empty = unregister), aplinfo. */
    static void push(Req r) throws IOException {
        Map<String, String> f = r.formBody();
        String cocoa = f.get("cocoaid"), reg = f.get("registraitonid");
        if (cocoa == null || reg == null) { r.text(400, "text/plain", "cocoaid and registraitonid are required"); return; }
        if (reg.isEmpty()) StubServer.STORE.push.remove(cocoa); else StubServer.STORE.push.put(cocoa, reg);
        r.text(200, "text/plain", "OK");
    }

    private static boolean actionLogSilent;

    /** While silent, the action-log URL answers nothing (a log server that stopped responding); the wait ends when cleared. */
    static synchronized void silenceActionLog(boolean silent) {
        actionLogSilent = silent;
        Misc.class.notifyAll();
    }

    /** Action log: form xml=<actionlog><action>...</action>...</actionlog>&request_id=; answers error_code 0 once stored. */
    static void actionLog(Req r) throws IOException {
        synchronized (Misc.class) {
            while (actionLogSilent) {
                try { Misc.class.wait(); } catch (InterruptedException e) { return; }
            }
        }
        Map<String, String> f = r.formBody();
        String xml = f.get("xml");
        String id = String.valueOf(StubServer.STORE.ids.incrementAndGet());
        int code = 0;
        String msg = "";
        if (xml == null || !xml.contains("<actionlog") || !xml.contains("<action>")) { code = 1; msg = "no action"; }
        else StubServer.STORE.actionLogs.add(xml);
        r.text(200, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><request_id>" + id
                + "</request_id><error_code>" + code + "</error_code><error_msg>" + Xml.esc(msg) + "</error_msg></result>");
    }

    /** Streaming: form sourceURL=<range download url>; answers streamURL=<url of the stored movie>. */
    static void streaming(Req r) throws IOException {
        Map<String, String> f = r.formBody();
        Item i = fileOf(f.get("sourceURL"));
        if (i == null) { r.text(500, "text/plain", "resultCode=406"); return; }
        if (!Files.isMovie(i.name)) { r.text(500, "text/plain", "resultCode=803"); return; }
        r.text(200, "text/plain", "streamURL=" + f.get("sourceURL"));
    }

    private static final Pattern FILE_ID = Pattern.compile("file_id=([^/&]*)");

    static Item fileOf(String url) {
        if (url == null) return null;
        Matcher m = FILE_ID.matcher(url);
        if (!m.find()) return null;
        for (User u : StubServer.STORE.users.values()) { Item i = u.items.get(m.group(1)); if (i != null) return i; }
        synchronized (StubServer.STORE.diskGroups) {
            for (Store.DiskGroup g : StubServer.STORE.diskGroups.values()) { Item i = g.items.get(m.group(1)); if (i != null) return i; }
        }
        return null;
    }

    /** Face estimation: form sourceURL=<photo url>; finds the skin-coloured region of the stored image as one face, in
     * the pixels of the preview (Files.image mode 3), on which the app draws the face boxes (FaceImageViewScalable). */
    static void face(Req r) throws IOException {
        Map<String, String> f = r.formBody();
        Item i = fileOf(f.get("sourceURL"));
        BufferedImage img = i == null ? null : Files.picture(Files.scaled(i.bytes(), 640));
        if (img == null) { r.text(400, "application/xml", "<estimationResult><faceCount>0</faceCount></estimationResult>"); return; }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        long skin = 0, bright = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y), R = p >> 16 & 255, G = p >> 8 & 255, B = p & 255;
                bright += R + G + B;
                if (R > 95 && G > 40 && B > 20 && R > G && R > B && R - Math.min(G, B) > 15) {
                    skin++;
                    minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x); maxY = Math.max(maxY, y);
                }
            }
        }
        long area = (long) img.getWidth() * img.getHeight();
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><estimationResult>");
        if (skin * 50 < area) {
            sb.append("<faceCount>0</faceCount>");
        } else {
            int smile = (int) Math.min(100, bright / (area * 765 / 100 + 1));
            int baby = (int) Math.min(100, skin * 100 / area);
            sb.append("<faceCount>1</faceCount><face>")
                    .append("<leftTopX>").append(minX).append("</leftTopX><leftTopY>").append(minY).append("</leftTopY>")
                    .append("<rightTopX>").append(maxX).append("</rightTopX><rightTopY>").append(minY).append("</rightTopY>")
                    .append("<leftBottomX>").append(minX).append("</leftBottomX><leftBottomY>").append(maxY).append("</leftBottomY>")
                    .append("<rightBottomX>").append(maxX).append("</rightBottomX><rightBottomY>").append(maxY).append("</rightBottomY>")
                    .append("<smileScore>").append(smile).append("</smileScore><babyScore>").append(baby).append("</babyScore></face>");
        }
        r.text(200, "application/xml; charset=utf-8", sb.append("</estimationResult>").toString());
    }

    // ------------------------------------------------------------------ REST users (JSON)
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static void rest(Req r) throws IOException {
        String route = r.route();
        if (route.equals("v1/token")) {
            Map<String, String> w = Router.wsse(r.header("X-WSSE"));
            User u = w.get("Username") == null ? null : StubServer.STORE.users.get(w.get("Username"));
            if (u == null || !u.password.equals(w.get("PasswordText"))) { json(r, 401, "{\"errors\":{\"code\":\"ATOM0003E\",\"message\":\"user id or password is wrong\"}}"); return; }
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, u.id);
            json(r, 200, "{\"token\":\"" + token + "\",\"issued\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date()) + "\"}");
            return;
        }
        if (route.equals("v1/user")) {
            String a = r.header("Authorization");
            String id = a != null && a.startsWith("Bearer ") ? TOKENS.get(a.substring(7).trim()) : null;
            if (id == null) { json(r, 401, "{\"errors\":{\"code\":\"ATOM0030E\",\"message\":\"token is not valid\"}}"); return; }
            User u = StubServer.STORE.user(id);
            long used = (Files.usedBytes(u) + 1024 * 1024 - 1) / (1024 * 1024);
            String[][] kv = {{"mailAddress", u.mail}, {"nickName", u.nickName}, {"lastName", u.lastName}, {"firstName", u.firstName},
                {"lastNameKana", ""}, {"firstNameKana", ""}, {"cellularMail", ""}, {"cocoaid", u.cocoaId}, {"mycocoaid", u.id},
                {"diskTotal", String.valueOf(Files.DISK_TOTAL_MB)}, {"diskPrivate", String.valueOf(Files.DISK_TOTAL_MB)},
                {"diskPrivateUsed", String.valueOf(used)}, {"diskGroup", "0"}, {"diskAddNow", "0"}, {"diskAddPossible", "0"}, {"notes", ""}};
            StringBuilder sb = new StringBuilder("{");
            for (String[] e : kv) sb.append(sb.length() > 1 ? "," : "").append('"').append(e[0]).append("\":\"").append(e[1].replace("\"", "\\\"")).append('"');
            json(r, 200, sb.append('}').toString());
            return;
        }
        json(r, 404, "{\"errors\":{\"code\":\"REST0404E\",\"message\":\"no such resource\"}}");
    }

    static void json(Req r, int code, String s) throws IOException { r.text(code, "application/json; charset=utf-8", s); }

    // ------------------------------------------------------------------ diary (memos)
    static void diary(Req r) throws IOException {
        User u = r.user;
        String base = Router.BASES.get("END_POINT_DIARY"), route = r.route();
        if (r.is("GET")) {
            if (route.equals("category/date/feed")) { diaryDays(r, u, base); return; }
            if (route.equals("search/feed")) { diarySearch(r, u, base); return; }
            if (route.equals("diary/edit")) {
                Memo m = u.memos.get(r.p("diary_id", ""));
                if (m == null) { r.error(404, "DIARY0001E", "no such diary"); return; }
                memoReply(r, 200, u, base, m);
            }
            return;
        }
        if (r.is("POST")) {
            Memo m = new Memo(StubServer.STORE.newId());
            if (!readMemo(r, m)) return;
            u.memos.put(m.id, m);
            memoReply(r, 201, u, base, m);
            return;
        }
        Memo m = u.memos.get(r.p("diary_id", ""));
        if (m == null) { r.error(404, "DIARY0001E", "no such diary"); return; }
        if (r.is("DELETE")) { u.memos.remove(m.id); r.ok(); return; }
        if (r.is("PUT")) {
            String fileId = r.p("file_id");
            if (fileId != null) {
                if (!u.items.containsKey(fileId)) { r.error(404, "ATOM0021E", "no such file"); return; }
                m.files.remove(fileId);
                m.files.add(fileId);
            } else if (!readMemo(r, m)) return;
            m.modified = new Date();
            memoReply(r, 200, u, base, m);
        }
    }

    static boolean readMemo(Req r, Memo m) throws IOException {
        Map<String, List<String>> x = r.xml();
        String t = Xml.first(x, "title");
        if (t == null) { r.error(400, "DIARY0002E", "title is required"); return false; }
        m.title = t;
        m.content = str(Xml.first(x, "content"));
        m.url = str(Xml.first(x, "diary:url"));
        try {
            m.year = Integer.parseInt(Xml.first(x, "diary:year"));
            m.month = Integer.parseInt(Xml.first(x, "diary:month"));
            m.day = Integer.parseInt(Xml.first(x, "diary:day"));
        } catch (Exception e) { r.error(400, "DIARY0003E", "date is required"); return false; }
        m.lat = Xml.parseDouble(Xml.first(x, "diary:latitude"));
        m.lng = Xml.parseDouble(Xml.first(x, "diary:longitude"));
        return true;
    }

    static String str(String s) { return s == null ? "" : s; }
    static String key(Memo m) { return String.format("%04d%02d%02d", m.year, m.month, m.day); }

    static void memoReply(Req r, int code, User u, String base, Memo m) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "diary");
        d.open("entry").el("title", m.title).el("content", m.content).el("modified", Xml.date(m.modified)).el("issued", Xml.date(m.created))
                .el("diary:year", m.year).el("diary:month", m.month).el("diary:day", m.day).el("diary:url", m.url);
        if (m.lat != null && m.lng != null) d.el("diary:latitude", String.format(java.util.Locale.ROOT, "%3.13f", m.lat)).el("diary:longitude", String.format(java.util.Locale.ROOT, "%3.13f", m.lng));
        Item f = photo(u, m);
        if (f != null) d.el("diary:file_id", f.id).el("diary:file_name", f.name);
        d.link("service.edit", "diaryEdit", base + "/diary/edit/group_id=0/diary_id=" + m.id).close();
        r.atom(code, Files.unwrap(d));
    }

    /** The file last related to the memo, while it is stored. */
    static Item photo(User u, Memo m) { return m.files.isEmpty() ? null : u.items.get(m.files.get(m.files.size() - 1)); }

    /** target_date=yyyyMMdd, show_flag=2 a month from the 1st, else a week from that Sunday: one entry per day with diaries. */
    static void diaryDays(Req r, User u, String base) throws IOException {
        Date from = Xml.parseDate(r.p("target_date", ""));
        if (from == null) { r.error(400, "DIARY0003E", "target_date is required"); return; }
        String lo = new SimpleDateFormat("yyyyMMdd").format(from), hi = new SimpleDateFormat("yyyyMMdd").format(Xml.spanEnd(from, r.p("show_flag")));
        TreeMap<String, List<Memo>> by = new TreeMap<>();
        for (Memo m : new ArrayList<>(u.memos.values())) {
            String k = key(m);
            if (k.compareTo(lo) >= 0 && k.compareTo(hi) < 0) by.computeIfAbsent(k, x -> new ArrayList<>()).add(m);
        }
        Xml.Doc d = new Xml.Doc("feed", "diary");
        d.el("title", lo);
        for (Map.Entry<String, List<Memo>> e : by.entrySet()) {
            Memo m = e.getValue().get(0);
            d.open("entry").el("title", m.title).el("content", m.content).el("diary:year", m.year).el("diary:month", m.month).el("diary:day", m.day)
                    .el("diary:count", e.getValue().size()).el("modified", Xml.date(m.modified));
            if (photo(u, m) != null) d.el("diary:file_id", photo(u, m).id);
            d.link("service.feed", e.getKey(), base + "/search/feed/group_id=0/category_flag=1/search_key=" + e.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    static void diarySearch(Req r, User u, String base) throws IOException {
        String k = r.p("search_key", "");
        Xml.Doc d = new Xml.Doc("feed", "diary");
        d.el("title", k);
        if (k.length() == 8) d.el("diary:year", k.substring(0, 4)).el("diary:month", Integer.parseInt(k.substring(4, 6))).el("diary:day", Integer.parseInt(k.substring(6)));
        for (Memo m : new ArrayList<>(u.memos.values())) {
            if (!key(m).equals(k)) continue;
            d.open("entry").el("title", m.title).el("modified", Xml.date(m.modified));
            if (photo(u, m) != null) d.el("diary:file_id", photo(u, m).id);
            d.link("service.edit", "diaryEdit", base + "/diary/edit/group_id=0/diary_id=" + m.id).close();
        }
        r.atom(200, d);
    }
}
