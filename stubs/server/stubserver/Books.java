/* Stand-in for the address-book sync service (part of the stub server, see StubServer.java): address books, their
 * addresses as sent (sync:* elements, the sync:extension CDATA kept verbatim) and the addresses' photos. */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;
import stubserver.Store.Address;
import stubserver.Store.Book;
import stubserver.Store.User;

final class Books {
    private static final Pattern ADDRESS_ID = Pattern.compile("<sync:address_id>.*?</sync:address_id>|<sync:address_id\\s*/>", Pattern.DOTALL);

    private Books() {}

    static void handle(Req r) throws IOException {
        User u = r.user;
        String base = Router.BASES.get("END_POINT_ADDRESS"), route = r.route();
        switch (route) {
            case "group/feed": {
                Xml.Doc d = new Xml.Doc("feed", "sync");
                d.el("title", "address book");
                for (Book b : books(u)) bookEntry(d, base, b);
                r.atom(200, d);
                return;
            }
            case "group/post": {
                String name = Xml.first(r.xml(), "title");
                if (r.missing(name, "AB0010E", "name")) return;
                if (named(u, name) != null) { r.error(400, "AB0029E", "an address book with this name exists"); return; }
                Book b = new Book(StubServer.STORE.newId(), name);
                u.books.put(b.id, b);
                r.atom(201, Files.unwrap(bookEntry(new Xml.Doc("feed", "sync"), base, b)));
                return;
            }
            default: break;
        }
        Book b = u.books.get(r.p("syncgroup_id", ""));
        if (b == null) { r.error(400, "AB0030E", "no such address book"); return; }
        if (route.equals("group/edit")) {
            if (r.is("GET")) { r.atom(200, Files.unwrap(bookEntry(new Xml.Doc("feed", "sync"), base, b))); return; }
            if (r.is("DELETE")) { u.books.remove(b.id); r.ok(); return; }
            if (r.is("PUT")) {
                String name = Xml.first(r.xml(), "title");
                if (r.missing(name, "AB0010E", "name")) return;
                Book other = named(u, name);
                if (other != null && other != b) { r.error(400, "AB0029E", "an address book with this name exists"); return; }
                b.name = name;
                r.atom(200, Files.unwrap(bookEntry(new Xml.Doc("feed", "sync"), base, b)));
            }
            return;
        }
        if (route.equals("address/feed")) {
            Xml.Doc d = new Xml.Doc("feed", "sync");
            d.el("title", b.name);
            for (Address a : addresses(b)) {
                d.open("entry").el("sync:address_id", a.id).el("issued", Xml.date(a.created)).el("modified", Xml.date(a.modified))
                        .el("sync:rel_file_del_flg", a.photo == null ? 0 : 1);
                d.link("service.edit", "addressEdit", base + "/address/edit/syncgroup_id=" + b.id + "/address_id=" + a.id).close();
            }
            r.atom(200, d);
            return;
        }
        if (route.equals("address/post")) {
            Address a = new Address(StubServer.STORE.newId());
            if (!read(r, a)) return;
            b.addresses.put(a.id, a);
            r.atom(201, addressEntry(base, b, a, false));
            return;
        }
        Address a = b.addresses.get(r.p("address_id", ""));
        if (a == null) { r.error(400, "AB0031E", "no such address"); return; }
        if (route.equals("address/edit")) {
            if (r.is("GET")) { r.atom(200, addressEntry(base, b, a, true)); return; }
            if (r.is("DELETE")) { b.addresses.remove(a.id); r.ok(); return; }
            if (r.is("PUT")) {
                if (!read(r, a)) return;
                a.modified = new Date();
                r.atom(200, addressEntry(base, b, a, false));
            }
            return;
        }
        if (route.equals("address/rel_file/post")) {
            if (r.body.length == 0) { r.error(400, "AB0033E", "no image"); return; }
            a.photo = r.body;
            a.photoType = r.header("Content-Type");
            a.modified = new Date();
            r.atom(201, addressEntry(base, b, a, false));
            return;
        }
        if (route.equals("address/rel_file/edit")) {
            if (a.photo == null) { r.error(400, "AB0032E", "the address has no image"); return; }
            if (r.is("GET")) { r.send(200, a.photoType == null ? "image/jpeg" : a.photoType, a.photo); return; }
            if (r.is("DELETE")) { a.photo = null; a.modified = new Date(); r.ok(); }
        }
    }

    static List<Book> books(User u) { synchronized (u.books) { return new ArrayList<>(u.books.values()); } }
    static List<Address> addresses(Book b) { synchronized (b.addresses) { return new ArrayList<>(b.addresses.values()); } }

    static Book named(User u, String name) {
        for (Book b : books(u)) if (b.name.equals(name)) return b;
        return null;
    }

    static Xml.Doc bookEntry(Xml.Doc d, String base, Book b) {
        return d.open("entry").el("title", b.name).el("sync:syncgroup_id", b.id).el("sync:address_count", b.addresses.size())
                .link("service.edit", "syncgroupEdit", base + "/group/edit/syncgroup_id=" + b.id)
                .link("service.feed", "addressList", base + "/address/feed/syncgroup_id=" + b.id).close();
    }

    /** Keeps the entry's content as sent (without any address id), to be handed back on GET. */
    static boolean read(Req r, Address a) throws IOException {
        String s = r.text();
        int start = s.indexOf("<entry");
        int open = start < 0 ? -1 : s.indexOf('>', start);
        int end = s.lastIndexOf("</entry>");
        if (open < 0 || end < open) { r.error(400, "AB0011E", "no entry"); return false; }
        a.xml = ADDRESS_ID.matcher(s.substring(open + 1, end)).replaceAll("");
        return true;
    }

    static String addressEntry(String base, Book b, Address a, boolean full) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<entry xmlns=\"").append(Xml.ATOM)
                .append("\" xmlns:sync=\"http://service.example/atom/ns/sync\" xmlns:syncaddrext=\"http://service.example/atom/ns/syncaddrext\">");
        if (full && a.xml != null) sb.append(a.xml);
        sb.append("<sync:address_id>").append(a.id).append("</sync:address_id>")
                .append("<issued>").append(Xml.date(a.created)).append("</issued><modified>").append(Xml.date(a.modified)).append("</modified>")
                .append("<link rel=\"service.edit\" type=\"application/x.atom+xml\" title=\"addressEdit\" href=\"")
                .append(Xml.esc(base + "/address/edit/syncgroup_id=" + b.id + "/address_id=" + a.id)).append("\"/></entry>");
        return sb.toString();
    }
}
