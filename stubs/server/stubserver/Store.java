/* Stand-in for the cloud service's storage (part of the stub server, see StubServer.java): accounts and what they stored. */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, DiskGroup> diskGroups = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<String> actionLogs = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> push = new ConcurrentHashMap<>();
    final AtomicLong ids = new AtomicLong(1000);
    File dir;

    synchronized File dir() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("stub-server").toFile();
                dir.deleteOnExit();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return dir;
    }

    String newId() { return String.valueOf(ids.incrementAndGet()); }

    Item folder(Map<String, Item> space, String name, String parent, String groupId, int kind) {
        Item f = new Item(newId());
        f.kind = kind; f.name = name; f.parent = parent; f.groupId = groupId;
        space.put(f.id, f);
        return f;
    }

    /** Stores an uploaded file's bytes on disk. */
    Item file(Map<String, Item> space, String name, String parent, String groupId, byte[] bytes) throws IOException {
        Item f = new Item(newId());
        f.name = name; f.parent = parent; f.groupId = groupId;
        f.data = new File(dir(), f.id);
        Files.write(f.data.toPath(), bytes);
        f.data.deleteOnExit();
        space.put(f.id, f);
        return f;
    }

    synchronized void addAccount(String id, String password) {
        users.computeIfAbsent(id, k -> new User(this, id, password));
    }

    User user(String id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("no account " + id);
        return u;
    }

    synchronized void reset() {
        users.clear(); diskGroups.clear(); actionLogs.clear(); push.clear();
    }

    /** A stored file, folder or album. */
    public static final class Item {
        public final String id;
        public int kind;               // 0 file, 1 folder, 3 album ...
        public String name, comment = "", parent = "", groupId = "0", contentType = "";
        public final List<String> tags = new ArrayList<>(), faces = new ArrayList<>();
        public String sceneId = "";
        public int privacy, sharePrivacy;
        public Date shotDate, updateDate, created = new Date(), modified = new Date();
        public Double lat, lng;
        public boolean movie;
        File data;
        Item(String id) { this.id = id; }
        public byte[] bytes() {
            try { return data == null ? null : Files.readAllBytes(data.toPath()); } catch (IOException e) { return null; }
        }
        public long size() { return data == null ? 0 : data.length(); }
        public boolean isFolder() { return kind != 0; }
        @Override public String toString() { return "Item[" + id + " kind=" + kind + " " + name + " in " + parent + " tags=" + tags + "]"; }
    }

    public static final class Memo {
        public final String id;
        public String title = "", content = "", url = "";
        public int year, month, day;
        public Double lat, lng;
        public final List<String> files = new ArrayList<>();
        public Date modified = new Date(), created = new Date();
        Memo(String id) { this.id = id; }
    }

    public static final class Person {
        public final String id;
        public String name;
        public final List<String> faceFiles = new ArrayList<>(), coordinates = new ArrayList<>();
        public Date created = new Date(), modified = new Date();
        Person(String id) { this.id = id; }
    }

    public static final class PersonGroup {
        public final String id;
        public String name;
        public final List<String> faceIds = new ArrayList<>();
        public Date created = new Date();
        PersonGroup(String id) { this.id = id; }
    }

    public static final class DiskGroup {
        public final String id, owner;
        public String name = "", summary = "";
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final List<String> members = new ArrayList<>();
        /** The nickname each member was invited under (member id -> nickname), as the inviter gave it. */
        public final Map<String, String> inviteNicknames = new ConcurrentHashMap<>();
        public boolean broken;
        final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
        final Item root;
        DiskGroup(Store s, String id, String owner) { this.id = id; this.owner = owner; root = s.folder(items, "", "", id, 1); }
        public List<Item> itemList() { synchronized (items) { return new ArrayList<>(items.values()); } }
    }

    public static final class ShareGroup {
        public final String id;
        public String name = "";
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, Map<String, String>> members = new LinkedHashMap<>(); // invite id -> phfr fields
        public final List<String> files = new ArrayList<>();
        public Date created = new Date();
        ShareGroup(String id) { this.id = id; }
    }

    public static final class Comment {
        public final String id, fileId, parentId, author, writer;   // author: the name shown; writer: the account
        public final String text;
        public final Date date = new Date();
        Comment(String id, String fileId, String parentId, String author, String writer, String text) {
            this.id = id; this.fileId = fileId; this.parentId = parentId; this.author = author; this.writer = writer; this.text = text;
        }
    }

    public static final class Book {
        public final String id;
        public String name;
        public final Map<String, Address> addresses = Collections.synchronizedMap(new LinkedHashMap<>());
        Book(String id, String name) { this.id = id; this.name = name; }
    }

    public static final class Address {
        public final String id;
        public String xml;             // the entry's sync:* elements as received
        public byte[] photo;
        public String photoType;
        public Date created = new Date(), modified = new Date();
        Address(String id) { this.id = id; }
    }

    /** One account and its data. */
    public static final class User {
        final Store store;
        public final String id, password, cocoaId;
        public String nickName, mail, lastName = "", firstName = "";
        /** Whether the account has subscribed to the service; the login of one that hasn't is refused (ATOM0030E). */
        public boolean subscribed = true;
        final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
        final Item root;
        final Map<String, String> tags = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Memo> memos = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Person> persons = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, PersonGroup> personGroups = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, ShareGroup> shareGroups = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Comment> comments = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Map<String, String>> privacy = new ConcurrentHashMap<>();
        final Map<String, Book> books = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, String> shareAccount = new ConcurrentHashMap<>();
        final Map<String, Map<String, String>> shareOptions = new ConcurrentHashMap<>();
        final List<String> stoppedShares = Collections.synchronizedList(new ArrayList<>());
        /** The shared photos this account listed last, in the order listed: a photo's neighbours there are its next and previous. */
        volatile List<String> listedShares = new ArrayList<>();

        User(Store store, String id, String password) {
            this.store = store; this.id = id; this.password = password;
            this.cocoaId = "c" + store.newId(); this.nickName = id; this.mail = id + "@mail.example";
            root = store.folder(items, "", "", "0", 1);
        }

        List<Item> itemList() { synchronized (items) { return new ArrayList<>(items.values()); } }
        Item findFile(String name) {
            for (Item i : itemList()) if (!i.isFolder() && name.equals(i.name)) return i;
            return null;
        }
        Map<String, String> tagMap() { synchronized (tags) { return new LinkedHashMap<>(tags); } }
        Map<String, List<String>> shareMap() {
            Map<String, List<String>> m = new LinkedHashMap<>();
            synchronized (shareGroups) { for (ShareGroup g : shareGroups.values()) m.put(g.id, new ArrayList<>(g.files)); }
            return m;
        }
    }
}
