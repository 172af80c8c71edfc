/* Stand-in for the cloud service's disk-share groups and its photo-share/privacy service (part of the stub server,
 * see StubServer.java): groups, members, shared photos, comments, privacy settings and SNS links as stored. */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubserver.Store.Comment;
import stubserver.Store.DiskGroup;
import stubserver.Store.Item;
import stubserver.Store.ShareGroup;
import stubserver.Store.User;

final class Groups {
    private Groups() {}

    // ------------------------------------------------------------------ disk share (group:)
    static void disk(Req r) throws IOException {
        User u = r.user;
        String base = Router.BASES.get("END_POINT_GROUP"), route = r.route();
        Store store = StubServer.STORE;
        if (route.equals("feed")) {
            Xml.Doc d = new Xml.Doc("feed", "group");
            d.el("title", "group");
            for (DiskGroup g : diskGroups()) if (!g.broken && (g.owner.equals(u.id) || g.members.contains(u.id))) diskEntry(d, base, g, u);
            r.atom(200, d);
            return;
        }
        if (route.equals("post")) {
            Map<String, List<String>> x = r.xml();
            String name = Xml.first(x, "title");
            if (r.missing(name, "ATOM0010E", "title")) return;
            long cap = Misc.parseLong(Xml.first(x, "group:capacity_storage")), free = Files.DISK_TOTAL_MB - (Files.usedBytes(u) >> 20);
            for (DiskGroup g : diskGroups()) if (!g.broken && g.owner.equals(u.id)) free -= Misc.parseLong(g.fields.get("group:capacity_storage"));
            if (cap > free) { r.error(400, "GROUP0001E", "not enough disk space"); return; }
            DiskGroup g = new DiskGroup(store, store.newId(), u.id);
            readGroup(x, g);
            store.diskGroups.put(g.id, g);
            r.atom(201, Files.unwrap(diskEntry(new Xml.Doc("feed", "group"), base, g, u)));
            return;
        }
        DiskGroup g = store.diskGroups.get(r.p("group_id", ""));
        if (g == null || g.broken || !(g.owner.equals(u.id) || g.members.contains(u.id))) { r.error(404, "GROUP0002E", "no such group"); return; }
        boolean owner = g.owner.equals(u.id);
        switch (route) {
            case "edit":
                if (r.is("GET")) { r.atom(200, Files.unwrap(diskEntry(new Xml.Doc("feed", "group"), base, g, u))); return; }
                if (!owner) { r.error(403, "GROUP0003E", "only the owner may change the group"); return; }
                readGroup(r.xml(), g);
                r.atom(200, Files.unwrap(diskEntry(new Xml.Doc("feed", "group"), base, g, u)));
                return;
            case "breakup":
                if (!owner) { r.error(403, "GROUP0003E", "only the owner may break up the group"); return; }
                g.broken = true;
                r.ok();
                return;
            case "member/feed": {
                Xml.Doc d = new Xml.Doc("feed", "group");
                d.el("title", g.name);   // the invited members (the owner is none of them)
                for (String m : new ArrayList<>(g.members)) memberEntry(d, base, g, m, 1).close();
                r.atom(200, d);
                return;
            }
            case "member/post": {
                if (!owner) { r.error(403, "GROUP0003E", "only the owner may invite"); return; }
                Map<String, List<String>> x = r.xml();
                String data = Xml.first(x, "group:member_data");
                User m = null;
                for (User c : store.users.values()) if (c.mail.equals(data) || c.cocoaId.equals(data) || c.id.equals(data)) m = c;
                if (m == null) { r.error(400, "GROUP0004E", "no such member: " + data); return; }
                if (m.id.equals(g.owner) || g.members.contains(m.id)) { r.error(400, "GROUP0005E", "already a member"); return; }
                g.members.add(m.id);
                g.inviteNicknames.put(m.id, str(Xml.first(x, "group:member_invite_nickname")));
                Xml.Doc d = new Xml.Doc("feed", "group");
                memberEntry(d, base, g, m.id, 1).el("group:member_data", data).close();
                r.atom(201, Files.unwrap(d));
                return;
            }
            case "member/leave": {
                String ids = Xml.first(r.xml(), "group:member_id");
                if (ids == null) ids = owner ? "" : u.id;
                for (String id : ids.split(",")) {
                    if (!owner && !id.equals(u.id)) { r.error(403, "GROUP0003E", "only the owner may remove members"); return; }
                    g.members.remove(id.trim());
                }
                r.ok();
                return;
            }
            default: break;
        }
    }

    static List<DiskGroup> diskGroups() { synchronized (StubServer.STORE.diskGroups) { return new ArrayList<>(StubServer.STORE.diskGroups.values()); } }

    static void readGroup(Map<String, List<String>> x, DiskGroup g) {
        for (Map.Entry<String, List<String>> e : x.entrySet()) {
            String v = e.getValue().get(0);
            if (e.getKey().equals("title")) g.name = v;
            else if (e.getKey().equals("summary")) g.summary = v;
            else if (e.getKey().startsWith("group:")) g.fields.put(e.getKey(), v);
        }
    }

    static Xml.Doc diskEntry(Xml.Doc d, String base, DiskGroup g, User viewer) {
        User owner = StubServer.STORE.users.get(g.owner);
        d.open("entry").el("title", g.name).el("summary", g.summary).el("modified", Xml.date(new Date()));
        for (Map.Entry<String, String> f : new LinkedHashMap<>(g.fields).entrySet()) d.el(f.getKey(), f.getValue());
        d.el("group:member_status", g.owner.equals(viewer.id) ? 0 : 1).el("group:member_number", g.members.size());
        if (owner != null) d.el("group:admin_nickname", owner.nickName).el("group:admin_last_name", owner.lastName).el("group:admin_first_name", owner.firstName);
        return d.link("service.edit", "groupEdit", base + "/edit/group_id=" + g.id)
                .link("service.feed", "fileList", Router.BASES.get("END_POINT_FILE") + "/file/feed/category_flg=1/search_key=" + g.root.id + "/group_id=" + g.id)
                .close();
    }

    /** A member's entry, left open for what the caller adds. */
    static Xml.Doc memberEntry(Xml.Doc d, String base, DiskGroup g, String id, int status) {
        User m = StubServer.STORE.users.get(id);
        d.open("entry").el("title", m == null ? id : m.nickName).el("group:member_id", id).el("group:member_status", status)
                .el("group:member_invite_nickname", g.inviteNicknames.get(id));
        if (m != null) d.el("group:member_nickname", m.nickName).el("group:mailaddress", m.mail).el("group:member_last_name", m.lastName).el("group:member_first_name", m.firstName);
        return d.link("service.edit", "memberEdit", base + "/member/feed/group_id=" + g.id + "/member_id=" + id);
    }

    // ------------------------------------------------------------------ photo share and privacy (phfr:)
    static void phfr(Req r) throws IOException {
        User u = r.user;
        String base = Router.BASES.get("END_POINT_PHFR"), route = r.route();
        Map<String, List<String>> x = r.is("GET") || r.is("DELETE") ? new LinkedHashMap<>() : r.xml();
        Xml.Doc d = new Xml.Doc("feed", "phfr");
        int code = r.is("POST") ? 201 : 200;
        switch (route) {
            case "share_privacy/edit": {
                // registration check: the member id is set once the share site account exists
                account(d.open("entry"), u).close();
                break;
            }
            case "share/account/post": case "privacy/account/post": {
                u.shareAccount.putIfAbsent("m_id", "m" + u.cocoaId);
                u.shareAccount.putIfAbsent("m_password", java.util.UUID.randomUUID().toString());
                String mail = Xml.first(x, "phfr:mail_address"), name = Xml.first(x, "phfr:share_m_name");
                if (route.startsWith("share")) {
                    if (r.missing(mail, "PHFR0001E", "mail address")) return;
                    u.shareAccount.put("share_m_id", "s" + u.cocoaId);
                    u.shareAccount.put("mail_address", mail);
                    u.shareAccount.put("share_m_name", name == null ? u.nickName : name);
                    String invite = Xml.first(x, "phfr:invite_m_id");   // the invitation the mail link named: this account takes it up
                    if (invite != null && !invite.isEmpty()) u.shareAccount.put("invite_m_id", invite);
                } else {
                    u.shareAccount.put("privacy", "1");
                }
                account(d.open("entry"), u).close();
                break;
            }
            case "share_privacy/state/edit": {
                String f = r.p("file_id", "");
                d.open("entry").el("phfr:file_id", f).el("phfr:share_privacy", sharedIn(u, f).isEmpty() ? 0 : 1)
                        .el("phfr:privacy", u.privacy.containsKey(f) ? 1 : 0).close();
                break;
            }
            case "share/action/post": {
                List<String> files = csv(Xml.first(x, "phfr:file_id_list")), groups = csv(Xml.first(x, "phfr:group_id_list"));
                for (String f : files) if (!u.items.containsKey(f)) { r.error(400, "PHFR0002E", "no such file: " + f); return; }
                for (String g : groups) if (!u.shareGroups.containsKey(g)) { r.error(400, "PHFR0003E", "no such group: " + g); return; }
                for (String f : files) {
                    for (ShareGroup g : shareGroups(u)) {
                        if (groups.contains(g.id) && !g.files.contains(f)) g.files.add(f);
                        if (!groups.contains(g.id)) g.files.remove(f);
                    }
                    Map<String, String> o = u.shareOptions.computeIfAbsent(f, k -> new LinkedHashMap<>());
                    for (String k : new String[] {"phfr:hideexif", "phfr:hidetaken", "phfr:hidegps", "phfr:allowdownload", "phfr:allowcomment"})
                        if (Xml.first(x, k) != null) o.put(k, Xml.first(x, k));
                    Item i = u.items.get(f);
                    i.sharePrivacy = sharedIn(u, f).isEmpty() ? 0 : 1;
                }
                d.open("entry").el("phfr:file_id_list", String.join(",", files)).el("phfr:group_id_list", String.join(",", groups)).close();
                break;
            }
            case "share/remove/edit": {
                for (String f : csv(Xml.first(x, "phfr:file_id_list"))) {
                    for (ShareGroup g : shareGroups(u)) g.files.remove(f);
                    if (u.items.containsKey(f) && !u.stoppedShares.contains(f)) u.stoppedShares.add(f);
                    u.shareOptions.remove(f);
                    Item i = u.items.get(f);
                    if (i != null) i.sharePrivacy = 0;
                }
                d.open("entry").close();
                break;
            }
            case "share/option/edit": {
                String f = r.p("file_id", "");
                List<ShareGroup> in = sharedIn(u, f);
                List<String> ids = new ArrayList<>(), names = new ArrayList<>();
                for (ShareGroup g : in) { ids.add(g.id); names.add(g.name); }
                d.open("entry").el("phfr:file_id", f).el("phfr:group_id_list", String.join(",", ids)).el("phfr:group_name_list", String.join(",", names));
                for (Map.Entry<String, String> e : u.shareOptions.getOrDefault(f, new LinkedHashMap<>()).entrySet()) d.el(e.getKey(), e.getValue());
                d.close();
                break;
            }
            case "share/group/post": {
                String name = Xml.first(x, "phfr:group_name");
                if (name == null) name = Xml.first(x, "title");
                if (r.missing(name, "PHFR0004E", "group name")) return;
                ShareGroup g = new ShareGroup(StubServer.STORE.newId());
                g.name = name;
                fields(x, g.fields, "phfr:group_name");
                u.shareGroups.put(g.id, g);
                groupEntry(d, base, u, g, null);
                break;
            }
            case "share/group/edit": {
                ShareGroup g = u.shareGroups.get(r.p("group_id", ""));
                if (g == null) { r.error(404, "PHFR0003E", "no such group"); return; }
                if (r.is("DELETE")) { u.shareGroups.remove(g.id); d.open("entry").close(); break; }
                if (r.is("PUT")) {
                    String name = Xml.first(x, "phfr:group_name");
                    if (name != null && !name.isEmpty()) g.name = name;
                    fields(x, g.fields, "phfr:group_name");
                }
                groupEntry(d, base, u, g, null);
                break;
            }
            case "share/photo/group/feed": case "share/group/list/feed": {
                String f = r.p("file_id");
                if (f == null) d.el("phfr:share_photo_count", sharedFiles(u).size()).el("phfr:n_share_photo_count", stoppedFiles(u).size());
                for (ShareGroup g : shareGroups(u)) groupEntry(d, base, u, g, f);
                break;
            }
            case "share/group/member/feed": case "share/group/add_member/feed": {
                ShareGroup g = u.shareGroups.get(r.p("group_id", ""));
                if (g == null) { r.error(404, "PHFR0003E", "no such group"); return; }
                Map<String, Map<String, String>> members = new LinkedHashMap<>();
                if (route.contains("add_member")) {
                    for (ShareGroup o : shareGroups(u)) if (o != g) for (Map.Entry<String, Map<String, String>> m : o.members.entrySet())
                        if (!g.members.containsKey(m.getKey())) members.put(m.getKey(), m.getValue());
                } else members.putAll(g.members);
                for (Map.Entry<String, Map<String, String>> m : members.entrySet()) memberEntry(d, base, u, m.getKey(), m.getValue(), g);
                break;
            }
            case "share/member/post": case "share/member/add_group/post": {
                String gid = str(Xml.first(x, "phfr:group_id"));
                if (gid.isEmpty()) gid = str(Xml.first(x, "phfr:group_id_list")).split(",")[0].trim();
                ShareGroup g = u.shareGroups.get(gid);
                if (g == null) { r.error(400, "PHFR0003E", "no such group"); return; }
                String id = Xml.first(x, "phfr:invite_m_id");
                Map<String, String> m = null;
                if (id != null) for (ShareGroup o : shareGroups(u)) if (o.members.containsKey(id)) m = o.members.get(id);
                if (m == null) {
                    String mail = Xml.first(x, "phfr:mail_address");
                    if (r.missing(mail, "PHFR0001E", "mail address")) return;
                    id = StubServer.STORE.newId();
                    m = new LinkedHashMap<>();
                    m.put("phfr:mail_address", mail);
                }
                String name = Xml.first(x, "phfr:invite_m_name");
                if (name != null) m.put("phfr:invite_m_name", name);
                g.members.put(id, m);
                memberEntry(d, base, u, id, m, g);
                break;
            }
            case "share/member/edit": {
                String id = r.p("invite_m_id", "");
                boolean found = false;
                for (ShareGroup g : shareGroups(u)) {
                    Map<String, String> m = g.members.get(id);
                    if (m == null) continue;
                    if (r.is("DELETE")) { if (r.p("group_id", g.id).equals(g.id)) g.members.remove(id); found = true; continue; }
                    String mail = Xml.first(x, "phfr:mail_address");
                    if (mail != null && !mail.equals(m.get("phfr:mail_address"))) { m.put("phfr:mail_address", mail); m.put("phfr:mail_change", "1"); }
                    String name = Xml.first(x, "phfr:invite_m_name");
                    if (name != null) m.put("phfr:invite_m_name", name);
                    found = true;
                }
                if (!found) { r.error(404, "PHFR0005E", "no such member"); return; }
                d.open("entry").el("phfr:invite_m_id", id).close();
                break;
            }
            case "share/photo/list/feed": {
                int mode = r.pi("mode", 2);
                ShareGroup g = u.shareGroups.get(r.p("group_id", ""));
                if (mode != 0 && mode != 3 && g == null) { r.error(404, "PHFR0003E", "no such group"); return; }
                photoFeed(d, base, owned(u, mode == 0 ? sharedFiles(u) : mode == 3 ? stoppedFiles(u) : g.files), r);
                break;
            }
            case "share/invited/photo/member/feed": {
                d.el("phfr:invited_photo_count", invited(u, "").size());
                for (User o : StubServer.STORE.users.values()) {
                    if (o == u) continue;
                    List<String> files = invitedFiles(o, u);
                    if (files.isEmpty()) continue;
                    d.open("entry").el("title", o.nickName).el("phfr:invited_m_id", o.cocoaId).el("phfr:invited_m_name", o.shareAccount.getOrDefault("share_m_name", o.nickName))
                            .el("phfr:photo_count", files.size())
                            .link("service.feed", "invitedList", base + "/share/invited/photo/list/feed/invited_m_id=" + o.cocoaId).close();
                }
                break;
            }
            case "share/invited/photo/list/feed": {
                Map<String, User> files = invited(u, r.p("invited_m_id", ""));
                if (files == null) { r.error(404, "PHFR0005E", "no such member"); return; }
                photoFeed(d, base, files, r);
                break;
            }
            case "share/photo/edit": {
                User o = ownerOf(u, r.p("file_id", ""));
                if (o == null) { r.error(404, "PHFR0002E", "no such shared photo"); return; }
                Item i = o.items.get(r.p("file_id"));
                int mode = r.pi("mode", 0);
                if (mode != 0) { Files.image(r, i, mode == 1 ? 2 : mode == 2 ? 1 : 3); return; } // 1 the file, 2 thumbnail, 3 image
                photoEntry(d, base, o, i, u);
                List<String> listed = u.listedShares;
                int at = listed.indexOf(i.id);
                if (at > 0) d.link("related", "prevFileId", base + "/share/photo/edit/file_id=" + listed.get(at - 1) + "/mode=0");
                if (at >= 0 && at + 1 < listed.size()) d.link("related", "nextFileId", base + "/share/photo/edit/file_id=" + listed.get(at + 1) + "/mode=0");
                d.close();
                break;
            }
            case "share/photo/comment/parent/feed": case "share/photo/comment/feed": {
                String f = r.p("file_id", ""), parent = route.contains("parent") ? "" : r.p("comment_id", "");
                User o = ownerOf(u, f);
                if (o == null) { r.error(404, "PHFR0002E", "no such shared photo"); return; }
                List<Comment> cs = new ArrayList<>();
                synchronized (o.comments) { for (Comment c : o.comments.values()) if (c.fileId.equals(f) && c.parentId.equals(parent)) cs.add(c); }
                d.el("phfr:count", cs.size()).el("phfr:page_no", r.pi("page_no", 1)).el("phfr:show_limit", r.pi("page_count", 20));
                for (Comment c : Files.page(cs, Math.max(1, r.pi("page_no", 1)), Math.max(1, r.pi("page_count", 20)))) {
                    int replies = 0;
                    synchronized (o.comments) { for (Comment k : o.comments.values()) if (k.parentId.equals(c.id)) replies++; }
                    d.open("entry").el("title", c.author).el("summary", c.text).el("issued", Xml.date(c.date)).el("modified", Xml.date(c.date))
                            .el("phfr:share_m_name", c.author).el("phfr:share_name", c.author).el("phfr:comment_count", replies)
                            .link("service.feed", "sharePhotoCommentReplies", base + "/share/photo/comment/feed/file_id=" + f + "/comment_id=" + c.id);
                    // the edit (delete) link goes to the comment's writer and the photo's owner
                    if (o == u || u.id.equals(c.writer)) d.link("service.edit", "sharePhotoCommentEdit", base + "/share/photo/comment/edit/file_id=" + f + "/comment_id=" + c.id);
                    d.close();
                }
                break;
            }
            case "share/photo/comment/post": {
                String f = r.p("file_id", ""), parent = r.p("comment_id", "");
                User o = ownerOf(u, f);
                String text = Xml.first(x, "summary");
                if (o == null) { r.error(404, "PHFR0002E", "no such shared photo"); return; }
                if (r.missing(text, "PHFR0006E", "comment")) return;
                Comment c = new Comment(StubServer.STORE.newId(), f, parent, u.shareAccount.getOrDefault("share_m_name", u.nickName), u.id, text);
                o.comments.put(c.id, c);
                d.open("entry").el("summary", c.text).el("issued", Xml.date(c.date))
                        .link("service.edit", "sharePhotoCommentEdit", base + "/share/photo/comment/edit/file_id=" + f + "/comment_id=" + c.id).close();
                break;
            }
            case "share/photo/comment/edit": {
                User o = ownerOf(u, r.p("file_id", ""));
                Comment c = o == null ? null : o.comments.get(r.p("comment_id", ""));
                if (c == null) { r.error(404, "PHFR0007E", "no such comment"); return; }
                o.comments.remove(c.id);
                synchronized (o.comments) { o.comments.values().removeIf(k -> k.parentId.equals(c.id)); }
                d.open("entry").close();
                break;
            }
            case "timeline/feed": {
                List<String> files = sharedFiles(u);
                for (String f : u.privacy.keySet()) if (!files.contains(f)) files.add(f);
                for (String f : files) {
                    Item i = u.items.get(f);
                    if (i == null) continue;
                    d.open("entry").el("title", i.name).el("phfr:file_id", f).el("phfr:tl_date", Xml.date(i.modified))
                            .el("phfr:share_privacy", sharedIn(u, f).isEmpty() ? 0 : 1).el("phfr:privacy", u.privacy.containsKey(f) ? 1 : 0)
                            .link("alternate", "thumbnail", base + "/share/photo/edit/file_id=" + f + "/mode=2").close();
                }
                break;
            }
            case "privacy/action/post": case "privacy/option/edit": {
                if (r.is("GET")) {
                    String f = r.p("file_id", "");
                    d.open("entry").el("phfr:file_id", f).el("phfr:privacy", u.privacy.containsKey(f) ? 1 : 0);
                    for (Map.Entry<String, String> e : u.privacy.getOrDefault(f, new LinkedHashMap<>()).entrySet()) d.el(e.getKey(), e.getValue());
                    d.close();
                    break;
                }
                List<String> files = route.startsWith("privacy/option") ? List.of(r.p("file_id", "")) : csv(Xml.first(x, "phfr:file_id_list"));
                for (String f : files) {
                    if (!u.items.containsKey(f)) { r.error(400, "PHFR0002E", "no such file: " + f); return; }
                    Map<String, String> o = u.privacy.computeIfAbsent(f, k -> new LinkedHashMap<>());
                    for (Map.Entry<String, List<String>> e : x.entrySet())
                        if ((e.getKey().startsWith("phfr:") || e.getKey().equals("summary")) && !e.getKey().equals("phfr:file_id_list")) o.put(e.getKey(), e.getValue().get(0));
                    u.items.get(f).privacy = 1;
                }
                d.open("entry").el("phfr:file_id_list", String.join(",", files)).close();
                break;
            }
            case "privacy/remove/edit": {
                for (String f : csv(Xml.first(x, "phfr:file_id_list"))) {
                    u.privacy.remove(f);
                    Item i = u.items.get(f);
                    if (i != null) i.privacy = 0;
                }
                d.open("entry").close();
                break;
            }
            case "privacy/sns/feed": {
                // the SNS the account can publish to (ids as the app's bits: Twitter 1, Facebook 2, mixi 4), linked as snsLink stored
                String[][] sns = {{"1", "twitter", "tw"}, {"2", "facebook", "fb"}, {"4", "mixi", "mixi"}};
                for (String[] s : sns) {
                    String name = u.shareAccount.get("sns_" + s[2]);
                    d.open("entry").el("title", s[1]).el("phfr:sns_id", s[0]).el("phfr:sns_name", s[1]).el("phfr:sns_perm", name == null ? 0 : 1);
                    if (name != null) d.el("phfr:sns_account_name", name);
                    d.close();
                }
                break;
            }
            case "privacy/sns/edit": {
                // a photo's SNS bits as its publishing stored them (photo friends 0x80000)
                String f = r.p("file_id", "");
                d.open("entry").el("phfr:file_id", f)
                        .el("phfr:sns_id", u.privacy.getOrDefault(f, new LinkedHashMap<>()).getOrDefault("phfr:sns_id", "0")).close();
                break;
            }
            default:
                return;
        }
        String body = d.toString();   // one entry is read at the top level, as a bare entry
        if (!route.contains("feed") && body.indexOf("<entry>") >= 0 && body.indexOf("<entry>") == body.lastIndexOf("<entry>")) r.atom(code, Files.unwrap(d));
        else r.atom(code, d);
    }

    /** The share site's SNS link pages (account-sns/mp-request-{tw,fb,mixi}-perm, mp-revoke-{tw,fb,mixi}-access): the
     * member m_id with m_token links the SNS (the sign-in is a stand-in: its account is named after the member) or
     * unlinks it, and the page goes on to account-sns/. Other pages are left to the caller. */
    static void snsLink(Req r) throws IOException {
        Matcher m = Pattern.compile("account-sns/mp-(?:request-(tw|fb|mixi)-perm|revoke-(tw|fb|mixi)-access)").matcher(r.route());
        if (!m.matches()) return;
        User u = null;
        for (User c : StubServer.STORE.users.values())
            if (r.p("m_id", "").equals(c.shareAccount.get("m_id")) && r.p("m_token", "").equals(c.shareAccount.get("m_password"))) u = c;
        if (u == null) { r.error(403, "PHFR0003E", "no such member"); return; }
        if (m.group(1) != null) u.shareAccount.put("sns_" + m.group(1), u.shareAccount.get("m_id"));
        else u.shareAccount.remove("sns_" + m.group(2));
        r.ex.getResponseHeaders().set("Location", Router.BASES.get("URL_PHOTOFRIEND") + "/account-sns/");
        r.send(302, null, new byte[0]);
    }

    static Xml.Doc account(Xml.Doc d, User u) {
        return d.el("phfr:m_id", u.shareAccount.getOrDefault("m_id", "")).el("phfr:m_password", u.shareAccount.getOrDefault("m_password", ""))
                .el("phfr:share_m_id", u.shareAccount.getOrDefault("share_m_id", ""))
                .el("phfr:share_m_name", u.shareAccount.getOrDefault("share_m_name", "")).el("phfr:mail_address", u.shareAccount.getOrDefault("mail_address", ""));
    }

    static List<ShareGroup> shareGroups(User u) { synchronized (u.shareGroups) { return new ArrayList<>(u.shareGroups.values()); } }

    static List<ShareGroup> sharedIn(User u, String file) {
        List<ShareGroup> l = new ArrayList<>();
        for (ShareGroup g : shareGroups(u)) if (g.files.contains(file)) l.add(g);
        return l;
    }

    static List<String> csv(String s) {
        List<String> l = new ArrayList<>();
        if (s != null) for (String t : s.split(",")) if (!t.trim().isEmpty()) l.add(t.trim());
        return l;
    }

    static String str(String s) { return s == null ? "" : s; }

    static void fields(Map<String, List<String>> x, Map<String, String> into, String except) {
        for (Map.Entry<String, List<String>> e : x.entrySet())
            if (e.getKey().startsWith("phfr:") && !e.getKey().equals(except)) into.put(e.getKey(), e.getValue().get(0));
    }

    static void groupEntry(Xml.Doc d, String base, User u, ShareGroup g, String file) {
        d.open("entry").el("title", g.name).el("phfr:group_id", g.id).el("phfr:group_name", g.name).el("issued", Xml.date(g.created))
                .el("phfr:photo_count", g.files.size()).el("phfr:member_count", g.members.size());
        for (Map.Entry<String, String> e : g.fields.entrySet()) d.el(e.getKey(), e.getValue());
        if (file != null) d.el("phfr:share_privacy", g.files.contains(file) ? 1 : 0);
        if (!g.files.isEmpty()) d.link("alternate", "thumbnail", base + "/share/photo/edit/file_id=" + g.files.get(g.files.size() - 1) + "/mode=2");
        d.link("service.edit", "shareGroupEdit", base + "/share/group/edit/group_id=" + g.id).close();
    }

    static void memberEntry(Xml.Doc d, String base, User u, String id, Map<String, String> m, ShareGroup g) {
        d.open("entry").el("title", m.getOrDefault("phfr:invite_m_name", "")).el("phfr:invite_m_id", id);
        for (Map.Entry<String, String> e : m.entrySet()) d.el(e.getKey(), e.getValue());
        List<String> in = new ArrayList<>();   // the groups of the sharer the member is in
        boolean invited = false, registered = false;
        for (ShareGroup o : shareGroups(u)) if (o.members.containsKey(id)) { in.add(o.name); invited |= !o.files.isEmpty(); }
        String mail = m.getOrDefault("phfr:mail_address", "");
        for (User c : StubServer.STORE.users.values())
            registered |= c.shareAccount.containsKey("share_m_id") && (mail.equals(c.shareAccount.get("mail_address")) || mail.equals(c.mail) || id.equals(c.shareAccount.get("invite_m_id")));
        // 3 registered with the share site, 1 invited (a photo is shared with a group of the member), 0 nothing shared yet
        d.el("phfr:group_name_list", String.join(",", in)).el("phfr:status", registered ? 3 : invited ? 1 : 0);
        d.link("service.edit", "shareMemberEdit", base + "/share/member/edit/invite_m_id=" + id + "/group_id=" + g.id).close();
    }

    /** Files of owner o shared in groups that list viewer v (by mail) as a member. */
    static List<String> invitedFiles(User o, User v) {
        List<String> l = new ArrayList<>();
        for (ShareGroup g : shareGroups(o)) if (member(g, v)) for (String f : g.files) if (!l.contains(f)) l.add(f);
        return l;
    }

    /** Whether viewer v is a member of group g (by mail or the invitation taken up). */
    static boolean member(ShareGroup g, User v) {
        String mail = v.shareAccount.getOrDefault("mail_address", v.mail);
        boolean member = false;
        for (Map.Entry<String, Map<String, String>> m : g.members.entrySet())
            member |= mail.equals(m.getValue().get("phfr:mail_address")) || v.mail.equals(m.getValue().get("phfr:mail_address")) || m.getKey().equals(v.shareAccount.get("invite_m_id"));
        return member;
    }

    /** The owner of a shared file the viewer may see: the viewer's own, or one shared with the viewer. */
    static User ownerOf(User v, String file) {
        if (v.items.containsKey(file)) return v;
        for (User o : StubServer.STORE.users.values()) if (o != v && invitedFiles(o, v).contains(file)) return o;
        return null;
    }

    /** The owner's photos shared now, in any group. */
    static List<String> sharedFiles(User u) {
        List<String> l = new ArrayList<>();
        for (ShareGroup g : shareGroups(u)) for (String f : g.files) if (!l.contains(f)) l.add(f);
        return l;
    }

    /** The owner's photos whose sharing was stopped and that are not shared again. */
    static List<String> stoppedFiles(User u) {
        List<String> l = new ArrayList<>();
        synchronized (u.stoppedShares) { for (String f : u.stoppedShares) if (u.items.containsKey(f) && sharedIn(u, f).isEmpty()) l.add(f); }
        return l;
    }

    static Map<String, User> owned(User o, List<String> files) {
        Map<String, User> m = new LinkedHashMap<>();
        for (String f : new ArrayList<>(files)) m.put(f, o);
        return m;
    }

    /** Photos shared with viewer v by the sharer with that member id, or by every sharer for ""; null: no such sharer. */
    static Map<String, User> invited(User v, String sharer) {
        Map<String, User> m = new LinkedHashMap<>();
        boolean found = sharer.isEmpty();
        for (User o : StubServer.STORE.users.values()) {
            if (o == v || !(sharer.isEmpty() || o.cocoaId.equals(sharer))) continue;
            found = true;
            for (String f : invitedFiles(o, v)) m.put(f, o);
        }
        return found ? m : null;
    }

    static void photoFeed(Xml.Doc d, String base, Map<String, User> files, Req r) {
        int page = Math.max(1, r.pi("page_no", 1)), limit = Math.max(1, r.pi("show_limit", 100));
        r.user.listedShares = new ArrayList<>(files.keySet());
        d.el("phfr:count", files.size()).el("phfr:page_no", page).el("phfr:show_limit", limit);
        for (String f : Files.page(new ArrayList<>(files.keySet()), page, limit)) {
            Item i = files.get(f).items.get(f);
            if (i != null) photoEntry(d, base, files.get(f), i, r.user).close();
        }
    }

    /** A shared photo's entry as viewer v sees it, left open for what the caller adds. */
    static Xml.Doc photoEntry(Xml.Doc d, String base, User o, Item i, User v) {
        int comments = 0;
        synchronized (o.comments) { for (Comment c : o.comments.values()) if (c.fileId.equals(i.id)) comments++; }
        d.open("entry").el("title", i.name).el("summary", i.comment).el("issued", Xml.date(i.created)).el("modified", Xml.date(i.modified))
                .el("phfr:file_id", i.id).el("phfr:file_size", (i.size() + 1023) / 1024).el("phfr:shot_date", Xml.date(Files.dateOf(i)))
                .el("phfr:share_privacy", sharedIn(o, i.id).isEmpty() ? 0 : 1).el("phfr:privacy", o.privacy.containsKey(i.id) ? 1 : 0)
                .el("phfr:comment_count", comments).el("phfr:share_m_name", o.shareAccount.getOrDefault("share_m_name", o.nickName));
        if (i.lat != null) d.el("phfr:latitude", i.lat).el("phfr:longitude", i.lng);
        for (Map.Entry<String, String> e : o.shareOptions.getOrDefault(i.id, new LinkedHashMap<>()).entrySet()) d.el(e.getKey(), e.getValue());
        int[] size = Files.pictureSize(i);
        if (size != null) d.el("phfr:pic_width", size[0]).el("phfr:pic_height", size[1]);
        int allow = 0;
        List<String> names = new ArrayList<>();   // the members of the groups that allow comments
        for (ShareGroup g : sharedIn(o, i.id)) if ("1".equals(g.fields.get("phfr:allowcomment"))) {
            if (v == o || member(g, v)) allow = 1;   // an invited member may comment only through a group of theirs
            for (Map<String, String> m : g.members.values()) {
                String n = m.getOrDefault("phfr:invite_m_name", "");
                if (!n.isEmpty() && !names.contains(n)) names.add(n);
            }
        }
        d.el("phfr:allowcomment", allow).el("phfr:allowcomment_m_name_list", String.join("\n", names)).link("service.feed", "sharePhotoCommentFeed", base + "/share/photo/comment/parent/feed/file_id=" + i.id);
        return d.link("alternate", "thumbnail", base + "/share/photo/edit/file_id=" + i.id + "/mode=2");
    }
}
