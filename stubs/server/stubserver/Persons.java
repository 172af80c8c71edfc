/* Stand-in for the cloud service's person tags and person groups (part of the stub server, see StubServer.java). */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import stubserver.Store.Item;
import stubserver.Store.Person;
import stubserver.Store.PersonGroup;
import stubserver.Store.User;

final class Persons {
    static final String F_PERSON_GROUP = "10";

    private Persons() {}

    /** Files showing a person: those named in its face_file_id list or carrying its face id. */
    static List<Item> files(User u, Person p) {
        List<Item> l = new ArrayList<>();
        for (Item i : u.itemList()) if (i.kind == 0 && (p.faceFiles.contains(i.id) || i.faces.contains(p.id))) l.add(i);
        return l;
    }

    /** The persons on a file: its face ids and the persons whose face_file_id list names it. */
    static List<String> of(User u, Item i) {
        List<String> l = new ArrayList<>(i.faces);
        for (Person p : new ArrayList<>(u.persons.values())) if (p.faceFiles.contains(i.id) && !l.contains(p.id)) l.add(p.id);
        return l;
    }

    /** END_POINT_PERSON_TAG: POST feed (list), POST post (add), GET/PUT/DELETE edit/face_id=X. */
    static void person(Req r) throws IOException {
        User u = r.user;
        String base = Router.BASES.get("END_POINT_PERSON_TAG"), route = r.route();
        if (route.equals("feed")) {
            Xml.Doc d = new Xml.Doc("feed", "smart");
            d.el("title", "person");
            for (Person p : new ArrayList<>(u.persons.values())) {
                List<Item> fs = files(u, p);
                d.open("entry").el("title", p.name).el("smart:count", fs.size()).el("issued", Xml.day(p.created)).el("modified", Xml.date(p.modified));
                if (!fs.isEmpty()) d.thumbnail(Router.BASES.get("END_POINT_PHOTO") + "/photo/edit", fs.get(0).id);
                d.link("service.edit", "personEdit", base + "/edit/face_id=" + p.id);
                d.close();
            }
            r.atom(200, d);
            return;
        }
        if (route.equals("post")) {
            Map<String, List<String>> x = r.xml();
            String name = Xml.first(x, "title");
            if (r.missing(name, "ATOM0010E", "title")) return;
            Person p = new Person(StubServer.STORE.newId());
            p.name = name;
            readFaces(x, p);
            u.persons.put(p.id, p);
            reply(r, 201, base, p);
            return;
        }
        Person p = u.persons.get(r.p("face_id", ""));
        if (p == null) { r.error(404, "ATOM0061E", "no such person"); return; }
        if (r.is("GET")) { reply(r, 200, base, p); return; }
        if (r.is("DELETE")) {
            u.persons.remove(p.id);
            for (PersonGroup g : new ArrayList<>(u.personGroups.values())) g.faceIds.remove(p.id);
            for (Item i : u.itemList()) i.faces.remove(p.id);
            r.ok();
            return;
        }
        if (r.is("PUT")) {
            Map<String, List<String>> x = r.xml();
            String name = Xml.first(x, "title");
            if (name != null && !name.isEmpty()) p.name = name;
            readFaces(x, p);
            p.modified = new Date();
            reply(r, 200, base, p);
        }
    }

    static void readFaces(Map<String, List<String>> x, Person p) {
        String files = Xml.first(x, "smart:face_file_id"), coords = Xml.first(x, "smart:face_coordinates");
        if (files == null || coords == null) return;
        p.faceFiles.clear();
        for (String f : files.split(",")) if (!f.trim().isEmpty()) p.faceFiles.add(f.trim());
        p.coordinates.clear();
        p.coordinates.add(coords);
    }

    static void reply(Req r, int code, String base, Person p) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.open("entry").el("title", p.name).el("smart:face_id", p.id).el("smart:face_file_id", String.join(",", p.faceFiles))
                .el("smart:face_coordinates", String.join(",", p.coordinates)).el("issued", Xml.day(p.created)).el("modified", Xml.date(p.modified))
                .link("service.edit", "personEdit", base + "/edit/face_id=" + p.id).close();
        r.atom(code, Files.unwrap(d));
    }

    /** END_POINT_PERSON_TAG_GROUP: POST feed, POST post (title, smart:face_id list), GET/DELETE edit/facegroup_id=X. */
    static void group(Req r) throws IOException {
        User u = r.user;
        String photo = Router.BASES.get("END_POINT_PHOTO"), route = r.route();
        if (route.equals("feed")) {
            Xml.Doc d = new Xml.Doc("feed", "smart");
            d.el("title", "person group");
            for (PersonGroup g : new ArrayList<>(u.personGroups.values())) {
                List<Item> fs = groupFiles(u, g);
                d.open("entry").el("title", g.name).el("smart:count", fs.size()).el("smart:face_count", g.faceIds.size()).el("issued", Xml.day(g.created));
                if (!fs.isEmpty()) d.thumbnail(photo + "/photo/edit", fs.get(0).id);
                d.link("service.feed", "photolist", photo + "/photo/feed/category_flg=" + F_PERSON_GROUP + "/search_key=" + g.id);
                d.close();
            }
            r.atom(200, d);
            return;
        }
        if (route.equals("post")) {
            Map<String, List<String>> x = r.xml();
            String name = Xml.first(x, "title");
            if (r.missing(name, "ATOM0010E", "title")) return;
            PersonGroup g = new PersonGroup(StubServer.STORE.newId());
            g.name = name;
            String ids = Xml.first(x, "smart:face_id");
            if (ids != null) for (String id : ids.split(",")) if (u.persons.containsKey(id.trim())) g.faceIds.add(id.trim());
            u.personGroups.put(g.id, g);
            groupReply(r, 201, u, g);
            return;
        }
        PersonGroup g = u.personGroups.get(r.p("facegroup_id", ""));
        if (g == null) { r.error(404, "ATOM0062E", "no such person group"); return; }
        if (r.is("DELETE")) { u.personGroups.remove(g.id); r.ok(); return; }
        if (r.is("GET")) groupReply(r, 200, u, g);
    }

    static List<Item> groupFiles(User u, PersonGroup g) {
        List<Item> l = new ArrayList<>();
        for (String id : g.faceIds) {
            Person p = u.persons.get(id);
            if (p != null) for (Item i : files(u, p)) if (!l.contains(i)) l.add(i);
        }
        return l;
    }

    static void groupReply(Req r, int code, User u, PersonGroup g) throws IOException {
        List<String> names = new ArrayList<>();
        for (String id : g.faceIds) { Person p = u.persons.get(id); names.add(p == null ? "" : p.name); }
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.open("entry").el("title", g.name).el("smart:face_id", String.join(",", g.faceIds)).el("smart:face_name", String.join(",", names))
                .el("issued", Xml.day(g.created))
                .link("service.feed", "photolist", Router.BASES.get("END_POINT_PHOTO") + "/photo/feed/category_flg=" + F_PERSON_GROUP + "/search_key=" + g.id)
                .close();
        r.atom(code, Files.unwrap(d));
    }
}
