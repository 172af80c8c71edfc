/* Stand-in for the cloud service's file, photo and movie services (part of the stub server, see StubServer.java):
 * files and folders stored with their metadata, every list, thumbnail and preview computed from what was stored. */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import stubserver.Store.Item;
import stubserver.Store.User;

final class Files {
    // search flags used in the links this server hands out (the app sends them back; "1", "3", "4", "5", "7" are also
    // fixed in the app's code)
    static final String F_FOLDER = "1", F_DATE = "2", F_TAG = "3", F_NO_TAG = "4", F_PLACE = "5", F_TYPE = "6", F_PERSON = "7",
            F_SCENE = "8", F_ALL_MOVIES = "90006";
    /** Title of the tag lists' entry for files without a tag (the app's CommonConstants.DEFAULT_TAG_LIST). */
    static final String NO_TAG_TITLE = "ラベルなし";
    static final String[][] TYPES = {{"photo", "画像"}, {"movie", "動画"}, {"other", "その他"}};

    private Files() {}

    // ------------------------------------------------------------------ spaces and items
    static Map<String, Item> space(Req r) throws IOException {
        String g = r.p("group_id", "0");
        if (g.isEmpty() || g.equals("0")) return r.user.items;
        Store.DiskGroup dg = StubServer.STORE.diskGroups.get(g);
        if (dg == null || !(dg.owner.equals(r.user.id) || dg.members.contains(r.user.id))) return null;
        return dg.items;
    }

    static Item rootOf(Req r) {
        String g = r.p("group_id", "0");
        Store.DiskGroup dg = StubServer.STORE.diskGroups.get(g);
        return dg == null ? r.user.root : dg.root;
    }

    static List<Item> list(Map<String, Item> space) { synchronized (space) { return new ArrayList<>(space.values()); } }

    static boolean isMovie(String name) { return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|3gp|3g2|mov|m4v|avi|wmv|mpg|mpeg|webm|mkv)"); }
    static boolean isPhoto(String name) { return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|bmp)"); }
    static String typeOf(Item i) { return i.kind != 0 ? "folder" : isPhoto(i.name) ? "photo" : isMovie(i.name) ? "movie" : "other"; }

    static Date dateOf(Item i) { return i.shotDate != null ? i.shotDate : i.created; }

    static String breadcrumbs(Map<String, Item> space, Item i) {
        List<String> names = new ArrayList<>();
        for (Item p = space.get(i.parent); p != null && !p.parent.isEmpty(); p = space.get(p.parent)) names.add(0, p.name);
        return "/" + String.join("/", names);
    }

    static int children(Map<String, Item> space, Item folder) {
        int n = 0;
        for (Item i : list(space)) if (folder.id.equals(i.parent)) n++;
        return n;
    }

    /** Items matching a search flag and key (folders only for the folder flag). */
    static Predicate<Item> search(User u, Map<String, Item> space, String flag, String key) {
        switch (flag) {
            case F_FOLDER: {
                String folder = key == null || key.isEmpty() ? null : key;
                return i -> folder == null ? i.kind == 0 || i.parent.equals(rootId(space)) : folder.equals(i.parent);
            }
            case F_DATE: return i -> i.kind == 0 && Xml.day(dateOf(i)).startsWith(key);
            case F_TAG: return i -> i.kind == 0 && i.tags.contains(key);
            case F_NO_TAG: return i -> i.kind == 0 && i.tags.isEmpty();
            case F_PLACE: {
                double[] b = bounds(key);
                return i -> i.kind == 0 && i.lat != null && b != null && i.lat >= b[0] && i.lat <= b[2] && i.lng >= b[1] && i.lng <= b[3];
            }
            case F_TYPE: return i -> i.kind == 0 && typeOf(i).equals(key);
            case F_PERSON: case "9": {
                Store.Person p = u.persons.get(key);
                // key 199: the persons list's "All" entry, the photos of any person
                if (key.equals("199")) return i -> i.kind == 0 && !Persons.of(u, i).isEmpty();
                return i -> i.kind == 0 && (i.faces.contains(key) || (p != null && p.faceFiles.contains(i.id)));
            }
            case Persons.F_PERSON_GROUP: {
                Store.PersonGroup g = u.personGroups.get(key);
                return i -> i.kind == 0 && g != null && Persons.groupFiles(u, g).contains(i);
            }
            case F_SCENE: return i -> i.kind == 0 && scenesMatch(i.sceneId, key);
            case F_ALL_MOVIES: return i -> i.kind == 0 && isMovie(i.name);
            default: return i -> i.kind == 0;
        }
    }

    /** Whether a photo's scenes (a comma list) match each part of the key ("100_201"): a code ending in 00 matches when
     * the photo has no scene of that group (100: none of 101, 102, 103), any other code when the photo has that scene. */
    static boolean scenesMatch(String scenes, String key) {
        List<String> have = Arrays.asList(scenes.split(","));
        for (String part : key.split("_")) {
            if (!part.endsWith("00")) { if (!have.contains(part)) return false; continue; }
            for (String scene : have) if (scene.startsWith(part.substring(0, part.length() - 1))) return false;
        }
        return true;
    }

    static String rootId(Map<String, Item> space) {
        for (Item i : list(space)) if (i.kind != 0 && i.parent.isEmpty()) return i.id;
        return "";
    }

    static double[] bounds(String key) {
        try {
            String[] s = key.split(",");
            return new double[] {Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2]), Double.parseDouble(s[3])};
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ entries
    /** One item as an Atom entry with the prefix's elements; list entries of files carry no parent link. */
    static void entry(Xml.Doc d, String pfx, String base, Map<String, Item> space, Item i, boolean single) {
        d.open("entry");
        d.el("title", i.name).el("summary", i.comment).el("issued", Xml.date(i.created)).el("modified", Xml.date(i.modified));
        d.el(pfx + ":file_name", i.name).el(pfx + ":kind", i.kind);
        d.el(pfx + ":shot_date", Xml.date(dateOf(i))).el(pfx + ":create_date", Xml.date(i.created));
        if (i.lat != null) d.el(pfx + ":latitude", String.format(Locale.ROOT, "%3.13f", i.lat)).el(pfx + ":longitude", String.format(Locale.ROOT, "%3.13f", i.lng));
        if (!i.tags.isEmpty()) d.el(pfx + ":tag_id", String.join(",", i.tags));
        List<String> faces = i.faces;   // with the persons whose face_file_id names it, in its owner's space
        for (User u : StubServer.STORE.users.values()) if (u.items == space) faces = Persons.of(u, i);
        if (!faces.isEmpty()) d.el(pfx + ":face_id", String.join(",", faces));
        if (!i.sceneId.isEmpty()) d.el(pfx + ":scene_id", i.sceneId);
        if (isMovie(i.name)) d.el(pfx + ":movie_time", movieTime(i));
        d.el(pfx + ":update_flg", 0).el(pfx + ":file_size", i.size());
        d.el(pfx + ":privacy", i.privacy).el(pfx + ":share_privacy", i.sharePrivacy);
        d.el(pfx + ":breadcrumbs", breadcrumbs(space, i));
        String g = i.groupId;
        if (i.kind != 0) {
            d.el(pfx + ":count", children(space, i));
            d.link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + i.id + "/group_id=" + g);
            d.link("service.edit", "folderEdit", base + "/folder/edit/group_id=" + g + "/current_folder_id=" + i.parent + "/folder_id=" + i.id);
        } else {
            // the parent link first: some readers take the file id from every link, the last one winning
            if (single) d.link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + i.parent + "/group_id=" + g);
            d.link("service.edit", "fileEdit", base + "/file/edit/file_id=" + i.id + "/group_id=" + g);
            d.link("alternate", "thumbnail", base + "/file/edit/file_id=" + i.id + "/mode=1/group_id=" + g);
        }
        d.close();
    }

    /** Photo/movie service entry: same data, the service's own link titles. */
    static void mediaEntry(Xml.Doc d, String pfx, String base, Map<String, Item> space, Item i, boolean single) {
        d.open("entry");
        d.el("title", i.name).el("summary", i.comment).el("issued", Xml.date(i.created)).el("modified", Xml.date(i.modified));
        d.el(pfx + ":shot_date", Xml.date(dateOf(i)));
        if (i.lat != null) d.el(pfx + ":latitude", String.format(Locale.ROOT, "%3.13f", i.lat)).el(pfx + ":longitude", String.format(Locale.ROOT, "%3.13f", i.lng));
        if (!i.tags.isEmpty()) d.el(pfx + ":tag_id", String.join(",", i.tags));
        if (isMovie(i.name)) d.el(pfx + ":movie_time", movieTime(i)).el(pfx + ":update_flg", 0);
        d.el(pfx + ":privacy", i.privacy).el(pfx + ":share_privacy", i.sharePrivacy);
        if (single) d.el(pfx + ":breadcrumbs", breadcrumbs(space, i));
        String w = pfx.equals("spmovie") ? "movie" : "photo";
        d.link("service.edit", w + "Edit", base + "/" + w + "/edit/file_id=" + i.id);
        d.thumbnail(base + "/" + w + "/edit", i.id);
        d.close();
    }

    // ------------------------------------------------------------------ file service (spfile)
    static void file(Req r) throws IOException {
        Map<String, Item> space = space(r);
        if (space == null) { r.error(403, "ATOM0403E", "not a member of this group"); return; }
        String base = Router.BASES.get("END_POINT_FILE");
        String route = r.route();
        User u = r.user;
        if (r.is("GET")) {
            if (route.isEmpty()) { serviceDoc(r, base); return; }
            if (route.equals("category/tag/feed")) { tagCategories(r, "spfile", base + "/file/feed", "filelist", space, u); return; }
            if (route.equals("category/date/feed")) { fileDates(r, base, space); return; }
            if (route.equals("category/place/feed")) { places(r, "spfile", base + "/file/feed", "filelist", space); return; }
            if (route.equals("type")) { types(r, base, space); return; }
            if (route.equals("file/feed")) { fileFeed(r, base, space, u); return; }
            if (route.equals("file/edit")) { fileGet(r, base, space, r.pi("mode", 0)); return; }
            return;
        }
        if (r.is("POST")) {
            if (route.startsWith("downloadurl")) { downloadUrl(r, "spfile", Xml.first(r.xml(), "spfile:send_file_id"), base + "/download", ""); return; }
            if (route.startsWith("rangedlurl")) { rangeUrl(r, "spfile", Xml.first(r.xml(), "spfile:rangedl_file_id"), base + "/download", ""); return; }
            String ct = r.header("Content-Type");
            if (r.header("Slug") != null || (ct != null && !ct.contains("atom") && !ct.contains("xml"))) { addFile(r, base, space); return; }
            addFolder(r, base, space);
            return;
        }
        if (r.is("PUT")) {
            if (route.contains("copy")) { copy(r, base, space); return; }
            if (r.p("file_id") == null && (route.contains("folder") || r.p("folder_id") != null)) { changeFolder(r, base, space); return; }
            changeFile(r, base, space, "spfile");
            return;
        }
        if (r.is("DELETE")) {
            String ids = r.p("file_id", r.p("folder_id", ""));
            for (String id : ids.split(",")) {
                Item i = space.get(id);
                if (i == null || i.parent.isEmpty()) { r.error(404, "ATOM0021E", "no such file: " + id); return; }
                delete(space, i);
            }
            r.ok();
        }
    }

    static String targetFolder(Req r) {
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (e.getKey().contains("folder") && !e.getKey().equals("current_folder_id") && !e.getKey().equals("parent_folder_id")) return e.getValue();
        return null;
    }

    static void delete(Map<String, Item> space, Item i) {
        for (Item c : list(space)) if (i.id.equals(c.parent)) delete(space, c);
        space.remove(i.id);
        if (i.data != null) i.data.delete();
        for (User u : StubServer.STORE.users.values()) { // a deleted photo is no longer shared or public
            for (Store.ShareGroup g : Groups.shareGroups(u)) g.files.remove(i.id);
            u.privacy.remove(i.id);
        }
    }

    /** The link handed out by the download-URL calls (mailed to others, fetched without credentials): the file, or a
     * zip of the files when it names several. */
    static void publicDownload(Req r) throws IOException {
        List<Item> items = new ArrayList<>();
        for (String id : r.p("file_id", "").split(",")) {
            Item i = Misc.fileOf("file_id=" + id);
            if (i == null || i.kind != 0) { r.error(404, "ATOM0021E", "no such file: " + id); return; }
            items.add(i);
        }
        if (items.size() == 1) {
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + items.get(0).id + "\"");
            r.send(200, isPhoto(items.get(0).name) ? "image/jpeg" : "application/octet-stream", items.get(0).bytes());
            return;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bo, StandardCharsets.UTF_8)) {
            for (Item i : items) { z.putNextEntry(new java.util.zip.ZipEntry(i.id + "_" + i.name)); z.write(i.bytes()); z.closeEntry(); }
        }
        r.send(200, "application/zip", bo.toByteArray());
    }

    static void serviceDoc(Req r, String base) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "spfile");
        d.el("title", "file");
        synchronized (StubServer.STORE.diskGroups) {
            for (Store.DiskGroup g : StubServer.STORE.diskGroups.values())
                if (!g.broken && (g.owner.equals(r.user.id) || g.members.contains(r.user.id)))
                    d.open("entry").el("title", g.name).link("service.feed", "filelist",   // one entry per group
                            base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + g.root.id + "/group_id=" + g.id).close();
        }
        d.link("service.post", "filepost", base + "/file/post/folder_id=" + r.user.root.id + "/group_id=0");
        d.link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + r.user.root.id + "/group_id=0");
        r.atom(200, d);
    }

    static void fileFeed(Req r, String base, Map<String, Item> space, User u) throws IOException {
        String flag = r.p("category_flg", F_FOLDER), key = r.p("search_key", "");
        int target = r.pi("search_target", 1), page = Math.max(1, r.pi("page_no", 1)), limit = Math.max(1, r.pi("show_limit", 100));
        if (flag.equals(F_FOLDER) && key.isEmpty()) key = rootOf(r).id;
        Item folder = flag.equals(F_FOLDER) ? space.get(key) : null;
        if (flag.equals(F_FOLDER) && folder == null) { r.error(404, "ATOM0021E", "no such folder: " + key); return; }
        String slug = r.header("Slug");
        List<String> words = new ArrayList<>();
        if (slug != null) for (String w : Req.dec(slug).split("[ \u3000,\uff0c]+")) if (!w.isEmpty()) words.add(w.toLowerCase(Locale.ROOT));
        Predicate<Item> p = search(u, space, flag, key);
        List<Item> all = new ArrayList<>();
        for (Item i : list(space)) {
            if (i.parent.isEmpty()) continue;
            if (!words.isEmpty()) {
                // a name search looks through the folder's whole subtree
                boolean under = false;
                for (Item a = i; a != null && !a.parent.isEmpty(); a = space.get(a.parent)) if (a.parent.equals(key)) under = true;
                if (flag.equals(F_FOLDER) ? !under : !p.test(i)) continue;
                boolean hit = false;
                for (String w : words) hit |= i.name.toLowerCase(Locale.ROOT).contains(w);
                if (!hit) continue;
            } else if (!p.test(i)) continue;
            if (target == 2 && i.kind != 0 || target == 3 && i.kind == 0) continue;
            all.add(i);
        }
        all.sort((a, b) -> a.kind != 0 && b.kind == 0 ? -1 : a.kind == 0 && b.kind != 0 ? 1 : b.created.compareTo(a.created));
        Xml.Doc d = new Xml.Doc("feed", "spfile");
        d.el("title", folder != null ? folder.name : key);
        d.el("spfile:page_no", page).el("spfile:show_limit", limit).el("spfile:count", all.size());
        if (folder != null && !folder.parent.isEmpty())
            d.link("service.feed", "parent", base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + folder.parent + "/group_id=" + folder.groupId);
        for (Item i : page(all, page, limit)) entry(d, "spfile", base, space, i, false);
        r.atom(200, d);
    }

    static <T> List<T> page(List<T> all, int page, int limit) {
        int from = Math.min(all.size(), (page - 1) * limit);
        return all.subList(from, Math.min(all.size(), from + limit));
    }

    static void fileGet(Req r, String base, Map<String, Item> space, int mode) throws IOException {
        Item i = space.get(r.p("file_id", ""));
        if (i == null) { r.error(404, "ATOM0021E", "no such file"); return; }
        if (mode == 0) {
            Xml.Doc e = new Xml.Doc("feed", "spfile");
            entry(e, "spfile", base, space, i, true);
            r.atom(200, unwrap(e));
            return;
        }
        image(r, i, mode);
    }

    /** The single entry of a one-entry feed as its own document. */
    static String unwrap(Xml.Doc feed) {
        String s = feed.toString();
        int a = s.indexOf("<entry>"), b = s.lastIndexOf("</entry>");
        String root = s.substring(s.indexOf("<feed") + 5, s.indexOf('>', s.indexOf("<feed")));
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<entry" + root + ">" + s.substring(a + 7, b) + "</entry>";
    }

    /** mode 1 thumbnail, 2 the original, 3 preview. */
    static void image(Req r, Item i, int mode) throws IOException {
        byte[] data = i.bytes();
        if (data == null) { r.error(404, "ATOM0021E", "folder has no image"); return; }
        if (mode == 2) {
            r.ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + i.id + "\"");
            r.send(200, isPhoto(i.name) ? "image/jpeg" : "application/octet-stream", data);
            return;
        }
        byte[] out = scaled(data, mode == 1 ? 160 : 640);
        // X-Result-Code: 1 made from the stored image; 2 no image can be made from this file (e.g. a movie)
        r.ex.getResponseHeaders().set("X-Result-Code", out == null ? "2" : "1");
        r.send(200, "image/jpeg", out == null ? new byte[0] : out);
    }

    /** The stored image, or null when the data is none. */
    static BufferedImage picture(byte[] data) {
        try { return data == null ? null : ImageIO.read(new ByteArrayInputStream(data)); } catch (Exception e) { return null; }
    }

    /** The stored image's width and height as its header gives them (its pixels are not decoded), or null. */
    static int[] pictureSize(Item i) {
        if (i.data == null) return null;
        try (ImageInputStream in = ImageIO.createImageInputStream(i.data)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) return null;
            ImageReader reader = readers.next();
            reader.setInput(in);
            return new int[] {reader.getWidth(0), reader.getHeight(0)};
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] scaled(byte[] data, int size) throws IOException {
        BufferedImage src = picture(data);
        if (src == null) return null;
        double s = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * s)), h = Math.max(1, (int) Math.round(src.getHeight() * s));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(dst, "jpg", bo);
        return bo.toByteArray();
    }

    /** Reads the upload headers the app sends (Slug, X-Comment, X-ShootingDate, X-Latitude, X-Longitude, X-UpdateDate). */
    static void applyHeaders(Req r, Item i) {
        String c = r.header("X-Comment");
        if (c != null) i.comment = Req.dec(c);
        String sd = r.header("X-ShootingDate");
        if (sd != null) i.shotDate = Xml.parseDate(sd);
        String la = r.header("X-Latitude"), lo = r.header("X-Longitude");
        if (la != null || lo != null) { i.lat = Xml.parseDouble(la); i.lng = Xml.parseDouble(lo); if (i.lat == null || i.lng == null) i.lat = i.lng = null; }
        String ud = r.header("X-UpdateDate");
        if (ud != null) i.updateDate = Xml.parseDate(ud);
    }

    private static final Pattern EXIF_DATE = Pattern.compile("(\\d{4}):(\\d\\d):(\\d\\d) (\\d\\d):(\\d\\d):(\\d\\d)");

    /** The shot date written in the file itself (EXIF date text of a JPEG), when there is one. */
    static Date exifDate(byte[] data) {
        String head = new String(data, 0, Math.min(data.length, 65536), StandardCharsets.ISO_8859_1);
        Matcher m = EXIF_DATE.matcher(head);
        if (!m.find()) return null;
        try { return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(m.group()); } catch (Exception e) { return null; }
    }

    /** h:mm:ss from the MP4/3GP movie header (mvhd), 0:00:00 when the file has none. */
    static String movieTime(Item i) {
        byte[] b = i.bytes();
        long secs = 0;
        if (b != null) {
            for (int p = 0; p + 32 < b.length; p++) {
                if (b[p] == 'm' && b[p + 1] == 'v' && b[p + 2] == 'h' && b[p + 3] == 'd') {
                    int v = b[p + 4];
                    int o = p + 8 + (v == 1 ? 16 : 8);
                    long scale = u32(b, o), dur = v == 1 ? (u32(b, o + 4) << 32) | u32(b, o + 8) : u32(b, o + 4);
                    if (scale > 0) secs = dur / scale;
                    break;
                }
            }
        }
        return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    static long u32(byte[] b, int o) {
        if (o + 4 > b.length) return 0;
        return ((b[o] & 0xffL) << 24) | ((b[o + 1] & 0xffL) << 16) | ((b[o + 2] & 0xffL) << 8) | (b[o + 3] & 0xffL);
    }

    static String slug(Req r, String def) {
        String s = r.header("Slug");
        return s == null || s.isEmpty() ? def : Req.dec(s);
    }

    static Item store(Req r, Map<String, Item> space, String folderId, String groupId, String defName) throws IOException {
        synchronized (space) {   // listed only once its upload headers are read
            Item i = StubServer.STORE.file(space, slug(r, defName), folderId, groupId, r.body);
            i.shotDate = exifDate(r.body);
            i.contentType = r.header("Content-Type");
            applyHeaders(r, i);
            i.movie = isMovie(i.name);
            return i;
        }
    }

    static void addFile(Req r, String base, Map<String, Item> space) throws IOException {
        String fileId = r.p("file_id");
        if (fileId != null) { // overwrite
            Item old = space.get(fileId);
            if (old == null) { r.error(404, "ATOM0021E", "no such file"); return; }
            java.nio.file.Files.write(old.data.toPath(), r.body);
            old.name = slug(r, old.name);
            applyHeaders(r, old);
            old.modified = new Date();
            Xml.Doc e = new Xml.Doc("feed", "spfile");
            entry(e, "spfile", base, space, old, true);
            r.atom(201, unwrap(e));
            return;
        }
        String folder = r.p("folder_id", r.p("parent_folder_id", r.p("current_folder_id", "")));
        if (folder.isEmpty() || folder.equals("0")) folder = rootOf(r).id;
        Item f = space.get(folder);
        if (f == null || f.kind == 0) { r.error(404, "ATOM0021E", "no such folder: " + folder); return; }
        if (quotaExceeded(r.user, r.body.length)) { r.error(400, "ST0036E", "disk is full"); return; }
        Item i = store(r, space, folder, r.p("group_id", "0"), "file");
        Xml.Doc e = new Xml.Doc("feed", "spfile");
        entry(e, "spfile", base, space, i, true);
        r.atom(201, unwrap(e));
    }

    static final long DISK_TOTAL_MB = 5120;

    static long usedBytes(User u) {
        long n = 0;
        for (Item i : u.itemList()) n += i.size();
        return n;
    }

    static boolean quotaExceeded(User u, long more) { return usedBytes(u) + more > DISK_TOTAL_MB * 1024 * 1024; }

    static void addFolder(Req r, String base, Map<String, Item> space) throws IOException {
        Map<String, List<String>> x = r.xml();
        String name = Xml.first(x, "title");
        if (r.missing(name, "ATOM0010E", "title")) return;
        String parent = r.p("folder_id", r.p("current_folder_id", r.p("parent_folder_id", "")));
        if (parent.isEmpty() || parent.equals("0")) parent = rootOf(r).id;
        Item p = space.get(parent);
        if (p == null || p.kind == 0) { r.error(404, "ATOM0021E", "no such folder: " + parent); return; }
        for (Item s : list(space)) if (s.kind != 0 && parent.equals(s.parent) && name.equals(s.name)) { r.error(400, "ATOM0022E", "folder exists"); return; }
        Item f = StubServer.STORE.folder(space, name, parent, r.p("group_id", "0"), 1);
        String summary = Xml.first(x, "summary");
        if (summary != null) f.comment = summary;
        Xml.Doc d = new Xml.Doc("feed", "spfile", "file");
        d.open("entry").el("title", f.name).el("summary", f.comment).el("issued", Xml.date(f.created)).el("modified", Xml.date(f.modified))
                .el("file:kind", f.kind)
                .link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_FOLDER + "/search_key=" + f.id + "/group_id=" + f.groupId + "/folder_id=" + f.id)
                .close();
        r.atom(201, d);
    }

    static void changeFile(Req r, String base, Map<String, Item> space, String pfx) throws IOException {
        Item i = space.get(r.p("file_id", ""));
        if (i == null) { r.error(404, "ATOM0021E", "no such file"); return; }
        Map<String, List<String>> x = r.xml();
        String t = Xml.first(x, "title");
        if (t != null && !t.isEmpty()) i.name = t;
        String s = Xml.first(x, "summary");
        if (s != null) i.comment = s;
        String tags = firstOf(x, pfx + ":tag_id", "file:tag_id", "smart:tag_id", "spmovie:tag_id");
        if (tags != null) set(i.tags, tags);
        String scene = Xml.first(x, pfx + ":scene_id");
        if (scene != null) i.sceneId = scene;
        String faces = Xml.first(x, pfx + ":face_id");
        if (faces != null) set(i.faces, faces);
        String sd = r.header("X-ShootingDate");
        if (sd != null) i.shotDate = Xml.parseDate(Req.dec(sd));
        String la = r.header("X-Latitude"), lo = r.header("X-Longitude");
        if (la != null || lo != null) { i.lat = Xml.parseDouble(Req.dec(la)); i.lng = Xml.parseDouble(Req.dec(lo)); if (i.lat == null || i.lng == null) i.lat = i.lng = null; }
        i.modified = new Date();
        Xml.Doc e = new Xml.Doc("feed", "spfile", "smart", "spmovie");
        if (pfx.equals("spfile")) entry(e, pfx, base, space, i, true); else mediaEntry(e, pfx, base, space, i, true);
        r.atom(200, unwrap(e));
    }

    static String firstOf(Map<String, List<String>> x, String... names) {
        for (String n : names) { String v = Xml.first(x, n); if (v != null) return v; }
        return null;
    }

    static void set(List<String> list, String csv) {
        list.clear();
        for (String t : csv.split(",")) if (!t.trim().isEmpty() && !list.contains(t.trim())) list.add(t.trim());
    }

    static void changeFolder(Req r, String base, Map<String, Item> space) throws IOException {
        Item f = space.get(r.p("folder_id", ""));
        if (f == null || f.kind == 0) { r.error(404, "ATOM0021E", "no such folder"); return; }
        Map<String, List<String>> x = r.xml();
        String t = Xml.first(x, "title");
        if (t != null && !t.isEmpty()) f.name = t;
        String s = Xml.first(x, "summary");
        if (s != null) f.comment = s;
        f.modified = new Date();
        Xml.Doc e = new Xml.Doc("feed", "spfile");
        entry(e, "spfile", base, space, f, true);
        r.atom(200, unwrap(e));
    }

    static void copy(Req r, String base, Map<String, Item> space) throws IOException {
        String targetGroup = "0";
        for (Map.Entry<String, String> e : r.params.entrySet())
            if (e.getKey().contains("group") && !e.getKey().equals("group_id")) targetGroup = e.getValue();
        Store.DiskGroup dg = StubServer.STORE.diskGroups.get(targetGroup);
        Map<String, Item> to = dg == null ? r.user.items : dg.items;
        String folder = targetFolder(r);
        if (folder == null || folder.isEmpty() || folder.equals("0")) folder = dg == null ? r.user.root.id : dg.root.id;
        if (!to.containsKey(folder)) { r.error(404, "ATOM0021E", "no such folder: " + folder); return; }
        for (String id : r.p("file_id", "").split(",")) {
            Item i = space.get(id);
            if (i == null) { r.error(404, "ATOM0021E", "no such file: " + id); return; }
            copyInto(i, space, to, folder, dg == null ? "0" : dg.id);
        }
        r.ok();
    }

    static void copyInto(Item i, Map<String, Item> from, Map<String, Item> to, String folder, String group) throws IOException {
        Item c = i.kind != 0 ? StubServer.STORE.folder(to, i.name, folder, group, i.kind)
                : StubServer.STORE.file(to, i.name, folder, group, i.bytes());
        c.comment = i.comment; c.shotDate = i.shotDate; c.lat = i.lat; c.lng = i.lng; c.tags.addAll(i.tags);
        if (i.kind != 0) for (Item k : list(from)) if (i.id.equals(k.parent)) copyInto(k, from, to, c.id, group);
    }

    static void downloadUrl(Req r, String pfx, String ids, String editBase, String suffix) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", pfx);
        if (ids == null || ids.isEmpty()) { r.error(400, "ATOM0010E", "no file id"); return; }
        for (String id : ids.split(",")) if (Misc.fileOf("file_id=" + id) == null) { r.error(404, "ATOM0021E", "no such file: " + id); return; }
        d.open("entry").el(pfx + ":download_url", editBase + "/file_id=" + ids + suffix).close();
        r.atom(200, unwrap(d));
    }

    static void rangeUrl(Req r, String pfx, String id, String editBase, String suffix) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", pfx);
        d.open("entry").el(pfx + ":rangedl_url", editBase + "/file_id=" + id + suffix).close();
        r.atom(200, unwrap(d));
    }

    // ------------------------------------------------------------------ categories shared by the services
    static void tagCategories(Req r, String pfx, String feed, String listTitle, Map<String, Item> space, User u) throws IOException {
        Predicate<Item> kind = kindFilter(pfx);
        Xml.Doc d = new Xml.Doc("feed", pfx);
        d.el("title", "tag");
        Map<String, String> tags = u.tagMap();
        tags.put("", NO_TAG_TITLE); // files without a tag
        for (Map.Entry<String, String> t : tags.entrySet()) {
            String flag = t.getKey().isEmpty() ? F_NO_TAG : F_TAG;
            Predicate<Item> p = search(u, space, flag, t.getKey());
            List<Item> in = new ArrayList<>();
            for (Item i : list(space)) if (kind.test(i) && p.test(i)) in.add(i);
            d.open("entry").el("title", t.getValue()).el(pfx + ":count", in.size()).el("modified", Xml.date(latest(in)));
            if (!in.isEmpty()) d.el(pfx + ":file_name", in.get(0).name).thumbnail(feed.replace("/feed", "/edit"), in.get(0).id);
            d.link("service.feed", listTitle, feed + "/category_flg=" + flag + "/search_key=" + t.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    static Predicate<Item> kindFilter(String pfx) {
        if (pfx.equals("smart")) return i -> i.kind == 0 && isPhoto(i.name);
        if (pfx.equals("spmovie")) return i -> i.kind == 0 && isMovie(i.name);
        return i -> i.kind == 0;
    }

    static Date latest(List<Item> in) {
        Date d = new Date(0);
        for (Item i : in) if (i.modified.after(d)) d = i.modified;
        return d;
    }

    static void fileDates(Req r, String base, Map<String, Item> space) throws IOException {
        // filedate=YYYY-MM-DD as FileManager sends it: show_flag=2 a month from its 1st, else a week from its Sunday; the days holding files
        String day = r.p("filedate", ""), flag = r.p("show_flag", "0");
        Date from = Xml.parseDate(day);
        if (from == null) { r.error(400, "ATOM0010E", "filedate is required"); return; }
        String lo = Xml.day(from), to = Xml.day(Xml.spanEnd(from, flag));
        TreeMap<String, List<Item>> by = new TreeMap<>();
        for (Item i : list(space)) {
            if (i.kind != 0) continue;
            String k = Xml.day(dateOf(i));
            if (k.compareTo(lo) >= 0 && k.compareTo(to) < 0) by.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
        }
        Xml.Doc d = new Xml.Doc("feed", "spfile");
        d.el("title", day);
        for (Map.Entry<String, List<Item>> e : by.descendingMap().entrySet()) {
            d.open("entry").el("title", e.getKey()).el("spfile:count", e.getValue().size()).el("spfile:file_name", e.getValue().get(0).name)
                    .el("modified", Xml.date(latest(e.getValue())));
            d.thumbnail(base + "/file/edit", e.getValue().get(0).id);
            d.link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_DATE + "/search_key=" + e.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    /** Date categories of the photo/movie services: shotdate=YYYY-MM gives feed title YYYY-MM and one entry per day (title dd). */
    static void monthDays(Req r, String pfx, String feed, String listTitle, Map<String, Item> space) throws IOException {
        String month = r.p("shotdate", "");
        Predicate<Item> kind = kindFilter(pfx);
        TreeMap<String, List<Item>> by = new TreeMap<>();
        for (Item i : list(space)) {
            if (!kind.test(i)) continue;
            String k = Xml.day(dateOf(i));
            if (k.startsWith(month)) by.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
        }
        Xml.Doc d = new Xml.Doc("feed", pfx);
        d.el("title", month);
        for (Map.Entry<String, List<Item>> e : by.entrySet()) {
            d.open("entry").el("title", e.getKey().substring(8)).el(pfx + ":count", e.getValue().size()).el("modified", Xml.date(latest(e.getValue())));
            d.thumbnail(feed.replace("/feed", "/edit"), e.getValue().get(0).id);
            d.link("service.feed", listTitle, feed + "/category_flg=" + F_DATE + "/search_key=" + e.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    static void places(Req r, String pfx, String feed, String listTitle, Map<String, Item> space) throws IOException {
        double swLat = num(r.p("cordswlat")), swLng = num(r.p("cordswlng")), neLat = num(r.p("cordnelat")), neLng = num(r.p("cordnelng"));
        int latN = Math.max(1, r.pi("latpartition", 1)), lngN = Math.max(1, r.pi("longpartition", 1));
        double dLat = (neLat - swLat) / latN, dLng = (neLng - swLng) / lngN;
        Predicate<Item> kind = kindFilter(pfx);
        Map<String, List<Item>> cells = new LinkedHashMap<>();
        for (Item i : list(space)) {
            if (!kind.test(i) || i.lat == null || i.lat < swLat || i.lat > neLat || i.lng < swLng || i.lng > neLng) continue;
            int a = Math.min(latN - 1, (int) ((i.lat - swLat) / dLat)), b = Math.min(lngN - 1, (int) ((i.lng - swLng) / dLng));
            String key = String.format(Locale.ROOT, "%.7f,%.7f,%.7f,%.7f", swLat + a * dLat, swLng + b * dLng, swLat + (a + 1) * dLat, swLng + (b + 1) * dLng);
            cells.computeIfAbsent(key, x -> new ArrayList<>()).add(i);
        }
        Xml.Doc d = new Xml.Doc("feed", pfx);
        d.el("title", "place");
        for (Map.Entry<String, List<Item>> e : cells.entrySet()) {
            double lat = 0, lng = 0;
            for (Item i : e.getValue()) { lat += i.lat; lng += i.lng; }
            int n = e.getValue().size();
            d.open("entry").el("title", e.getValue().get(0).name).el(pfx + ":count", n).el("modified", Xml.date(latest(e.getValue())))
                    .el(pfx + ":latitude", String.format(Locale.ROOT, "%3.13f", lat / n)).el(pfx + ":longitude", String.format(Locale.ROOT, "%3.13f", lng / n));
            d.thumbnail(feed.replace("/feed", "/edit"), e.getValue().get(0).id);
            d.link("service.feed", listTitle, feed + "/category_flg=" + F_PLACE + "/search_key=" + e.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    static double num(String s) { Double d = Xml.parseDouble(s); return d == null ? 0 : d; }

    static void types(Req r, String base, Map<String, Item> space) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "spfile");
        d.el("title", "type");
        for (String[] t : TYPES) {
            int n = 0;
            for (Item i : list(space)) if (i.kind == 0 && typeOf(i).equals(t[0])) n++;
            d.open("entry").el("title", t[1]).el("spfile:count", n)
                    .link("service.feed", "filelist", base + "/file/feed/category_flg=" + F_TYPE + "/search_key=" + t[0]).close();
        }
        r.atom(200, d);
    }

    // ------------------------------------------------------------------ photo service (smart)
    static void photo(Req r) throws IOException {
        User u = r.user;
        Map<String, Item> space = u.items;
        String base = Router.BASES.get("END_POINT_PHOTO"), feed = base + "/photo/feed", route = r.route();
        if (r.is("GET")) {
            switch (route) {
                case "tag/feed": tagFeed(r, u); return;
                case "category/album/feed": albums(r, base, space); return;
                case "category/tag/feed": tagCategories(r, "smart", feed, "photolist", space, u); return;
                case "category/date/feed": monthDays(r, "smart", feed, "photolist", space); return;
                case "category/place/feed": places(r, "smart", feed, "photolist", space); return;
                case "photo/feed": mediaFeed(r, "smart", base, space, u); return;
                case "photo/edit": mediaGet(r, "smart", base, space); return;
                case "scene/feed": scenes(r, base, space, null); return;
                case "scene/category/feed": scenes(r, base, space, r.p("scene_category_id")); return;
                default: return;
            }
        }
        if (r.is("POST")) {
            if (route.equals("tag/post")) { addTag(r, u); return; }
            if (route.startsWith("scene/downloadurl")) { downloadUrl(r, "smart", Xml.first(r.xml(), "smart:download_file_id"), base + "/download", ""); return; }
            if (route.startsWith("downloadurl")) { downloadUrl(r, "smart", Xml.first(r.xml(), "smart:send_file_id"), base + "/download", ""); return; }
            if (route.contains("album")) { addAlbum(r, space); return; }
            if (route.startsWith("photo/post")) { addMedia(r, "smart", base, space); return; }
            return;
        }
        if (r.is("PUT") && route.equals("photo/edit")) { changeFile(r, base, space, "smart"); return; }
        if (r.is("DELETE")) {
            if (route.equals("tag/edit")) { deleteTag(r, u); return; }
            if (route.equals("photo/edit")) { deleteMedia(r, space); return; }
        }
    }

    static void tagFeed(Req r, User u) throws IOException {
        String base = Router.BASES.get("END_POINT_PHOTO");
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.el("title", "tag");
        for (Map.Entry<String, String> t : u.tagMap().entrySet())
            tagEntry(d.open("entry"), base, t.getKey(), t.getValue()).close();
        r.atom(200, d);
    }

    static Xml.Doc tagEntry(Xml.Doc d, String base, String id, String title) {
        Date now = new Date();
        return d.el("title", title).el("issued", Xml.date(now)).el("modified", Xml.date(now))
                .link("service.edit", "tagEdit", base + "/tag/edit/tag_id=" + id);
    }

    static void addTag(Req r, User u) throws IOException {
        String title = Xml.first(r.xml(), "title");
        if (r.missing(title, "ATOM0010E", "title")) return;
        String id = null;
        for (Map.Entry<String, String> t : u.tagMap().entrySet()) if (t.getValue().equals(title)) id = t.getKey();
        if (id == null) { id = StubServer.STORE.newId(); u.tags.put(id, title); }
        Xml.Doc d = new Xml.Doc("feed", "smart");
        tagEntry(d.open("entry"), Router.BASES.get("END_POINT_PHOTO"), id, title).close();
        r.atom(201, unwrap(d));
    }

    static void deleteTag(Req r, User u) throws IOException {
        String id = r.p("tag_id", "");
        if (u.tags.remove(id) == null) { r.error(404, "ATOM0031E", "no such tag"); return; }
        for (Item i : u.itemList()) i.tags.remove(id);
        r.ok();
    }

    static void albums(Req r, String base, Map<String, Item> space) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.el("title", "album");
        for (Item a : list(space)) {
            if (a.kind != 3 && a.kind != 4) continue;
            List<Item> in = new ArrayList<>();
            for (Item i : list(space)) if (a.id.equals(i.parent) && isPhoto(i.name)) in.add(i);
            d.open("entry").el("title", a.name).el("issued", Xml.date(a.created)).el("smart:count", in.size()).el("modified", Xml.date(a.modified));
            if (!in.isEmpty()) d.thumbnail(base + "/photo/edit", in.get(0).id);
            d.link("service.feed", "photolist", base + "/photo/feed/category_flg=" + F_FOLDER + "/search_key=" + a.id);
            d.close();
        }
        r.atom(200, d);
    }

    static void addAlbum(Req r, Map<String, Item> space) throws IOException {
        Map<String, List<String>> x = r.xml();
        String name = Xml.first(x, "title");
        if (r.missing(name, "ATOM0010E", "title")) return;
        Item a = StubServer.STORE.folder(space, name, r.user.root.id, "0", 3);
        String s = Xml.first(x, "summary");
        if (s != null) a.comment = s;
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.open("entry").el("title", a.name).el("summary", a.comment).el("issued", Xml.date(a.created)).el("modified", Xml.date(a.modified))
                .link("service.feed", "photolist", Router.BASES.get("END_POINT_PHOTO") + "/photo/feed/category_flg=" + F_FOLDER + "/search_key=" + a.id + "/album_id=" + a.id)
                .close();
        r.atom(200, unwrap(d));
    }

    static void mediaFeed(Req r, String pfx, String base, Map<String, Item> space, User u) throws IOException {
        String flag = r.p("category_flg", F_FOLDER), key = r.p("search_key", "");
        int page = Math.max(1, r.pi("page_no", 1)), limit = Math.max(1, r.pi("show_limit", 100));
        Predicate<Item> kind = kindFilter(pfx);
        Predicate<Item> p = flag.equals(F_FOLDER) && key.isEmpty() ? i -> true : search(u, space, flag, key);
        List<Item> all = new ArrayList<>();
        for (Item i : list(space)) if (kind.test(i) && p.test(i)) all.add(i);
        all.sort((a, b) -> dateOf(b).compareTo(dateOf(a)));
        Xml.Doc d = new Xml.Doc("feed", pfx);
        d.el("title", key).el(pfx + ":page_no", page).el(pfx + ":show_limit", limit).el(pfx + ":count", all.size());
        for (Item i : page(all, page, limit)) mediaEntry(d, pfx, base, space, i, false);
        r.atom(200, d);
    }

    static void mediaGet(Req r, String pfx, String base, Map<String, Item> space) throws IOException {
        Item i = space.get(r.p("file_id", ""));
        if (i == null || i.kind != 0) { r.error(404, "ATOM0021E", "no such file"); return; }
        int mode = r.pi("mode", 0);
        if (mode == 0) {
            Xml.Doc d = new Xml.Doc("feed", pfx);
            mediaEntry(d, pfx, base, space, i, true);
            r.atom(200, unwrap(d));
            return;
        }
        image(r, i, mode == 2 && pfx.equals("smart") ? 3 : mode);
    }

    static void addMedia(Req r, String pfx, String base, Map<String, Item> space) throws IOException {
        String album = r.p("album_id", "");
        String folder = album.isEmpty() ? r.user.root.id : album;
        if (!space.containsKey(folder)) { r.error(404, "ATOM0021E", "no such album"); return; }
        if (quotaExceeded(r.user, r.body.length)) { r.error(400, "ST0036E", "disk is full"); return; }
        Item i = store(r, space, folder, "0", pfx.equals("smart") ? "photo.jpg" : "movie.mp4");
        Xml.Doc d = new Xml.Doc("feed", pfx);
        mediaEntry(d, pfx, base, space, i, true);
        r.atom(201, unwrap(d));
    }

    static void deleteMedia(Req r, Map<String, Item> space) throws IOException {
        Item i = space.get(r.p("file_id", ""));
        if (i == null || i.kind != 0) { r.error(404, "ATOM0021E", "no such file"); return; }
        delete(space, i);
        r.ok();
    }

    /** Scenes: the photos' scene ids (set through the file service, a comma list each) grouped; one category per scene id. */
    static void scenes(Req r, String base, Map<String, Item> space, String category) throws IOException {
        TreeMap<String, List<Item>> by = new TreeMap<>();
        for (Item i : list(space))
            for (String scene : i.sceneId.split(",")) if (i.kind == 0 && !scene.isEmpty()) by.computeIfAbsent(scene, x -> new ArrayList<>()).add(i);
        Xml.Doc d = new Xml.Doc("feed", "smart");
        d.el("title", "scene");
        if (category != null) d.el("smart:scene_category_id", category);
        for (Map.Entry<String, List<Item>> e : by.entrySet()) {
            if (category != null && !category.equals(e.getKey())) continue;
            d.open("entry").el("title", "scene " + e.getKey()).el("smart:count", e.getValue().size());
            if (category == null) d.el("smart:scene_category_id", e.getKey()).el("smart:scene_category_name", "scene " + e.getKey());
            d.el("smart:scene_id", e.getKey());
            d.link("service.feed", "photolist", base + "/photo/feed/category_flg=" + F_SCENE + "/search_key=" + e.getKey());
            d.close();
        }
        r.atom(200, d);
    }

    // ------------------------------------------------------------------ movie service (spmovie)
    static void movie(Req r) throws IOException {
        User u = r.user;
        Map<String, Item> space = u.items;
        String base = Router.BASES.get("END_POINT_MOVIE"), feed = base + "/movie/feed", route = r.route();
        if (r.is("GET")) {
            switch (route) {
                case "category/album/feed": movieAlbums(r, base, space); return;
                case "category/tag/feed": tagCategories(r, "spmovie", feed, "movielist", space, u); return;
                case "category/date/feed": monthDays(r, "spmovie", feed, "movielist", space); return;
                case "category/place/feed": places(r, "spmovie", feed, "movielist", space); return;
                case "movie/feed": mediaFeed(r, "spmovie", base, space, u); return;
                case "movie/edit": mediaGet(r, "spmovie", base, space); return;
                default: return;
            }
        }
        if (r.is("POST")) {
            if (route.startsWith("downloadurl")) { downloadUrl(r, "spmovie", Xml.first(r.xml(), "spmovie:send_file_id"), base + "/download", ""); return; }
            if (route.startsWith("rangedlurl")) { rangeUrl(r, "spmovie", Xml.first(r.xml(), "spmovie:rangedl_file_id"), base + "/download", ""); return; }
            if (route.startsWith("movie/post")) { addMedia(r, "spmovie", base, space); return; }
            return;
        }
        if (r.is("PUT") && route.equals("movie/edit")) { changeFile(r, base, space, "spmovie"); return; }
        if (r.is("DELETE") && route.equals("movie/edit")) deleteMedia(r, space);
    }

    static void movieAlbums(Req r, String base, Map<String, Item> space) throws IOException {
        Xml.Doc d = new Xml.Doc("feed", "spmovie");
        d.el("title", "album");
        for (Item a : list(space)) {
            if (a.kind != 3 && a.kind != 5) continue;
            List<Item> in = new ArrayList<>();
            for (Item i : list(space)) if (a.id.equals(i.parent) && isMovie(i.name)) in.add(i);
            d.open("entry").el("title", a.name).el("issued", Xml.date(a.created)).el("spmovie:count", in.size()).el("modified", Xml.date(a.modified));
            if (!in.isEmpty()) d.thumbnail(base + "/movie/edit", in.get(0).id);
            d.link("service.feed", "movielist", base + "/movie/feed/category_flg=" + F_FOLDER + "/search_key=" + a.id + "/album_id=" + a.id);
            d.close();
        }
        r.atom(200, d);
    }
}
