/*
 * Stand-in for the cloud service's servers that the app talks to (they can't be had here): the Atom 0.3 storage
 * service (login, photos, movies, files and folders, memos, person tags, disk-share groups, photo shares and
 * privacy), the address-book sync service, the REST user service, the action-log, push-registration, streaming and
 * face-estimation URLs and the upload-size file. A small HTTPS server on the JDK's com.sun.net.httpserver at
 * 127.0.0.1:443; every *.example host goes here through -Djdk.net.hosts.file=stubs/hosts. Data lives in memory with
 * file contents in a temp directory; every answer is computed from what was stored.
 *
 * Use from tests: StubServer.start(); StubServer.addAccount(id, password); setSubscribed(id, false) for one not subscribed.
 * Standalone: java -Dstub.keystore=KS -cp ... stubserver.StubServer id:password [id:password ...]
 *
 * Inspection for tests (all static, by account id; the returned objects are the live stored ones):
 *   files(id)                 the user's own files, folders and albums (Store.Item: id, kind 0 file/1 folder/3 album,
 *                             name, parent (folder id), groupId, comment, tags (tag ids), faces, sceneId, shotDate,
 *                             lat, lng, privacy, sharePrivacy, bytes(), size(), isFolder())
 *   cocoaId(id)               the user's service id (user_id= in the user links, the push registration key)
 *   file(id, name)            the first stored non-folder item named so (or null)
 *   tags(id)                  the user's tag titles by tag id
 *   memos(id)                 the user's diaries (Store.Memo)
 *   persons(id), personGroups(id)       person tags and person groups
 *   diskGroups()              disk-share groups (Store.DiskGroup: id, owner, name, summary, fields (group:*), members
 *                             (account ids), broken, itemList() = the group disk's files and folders)
 *   shareGroups(id)           photo-share groups (Store.ShareGroup: id, name, fields, members by invite id, files)
 *   shares(id)                shared file ids by photo-share group id
 *   comments(id)              comments on the user's shared photos (Store.Comment: fileId, parentId, author, text)
 *   privacy(id)               privacy options by file id
 *   addressBooks(id)          address books (Store.Book: id, name, addresses by id (Store.Address: xml = the sync:*
 *                             elements as sent, photo bytes))
 *   actionLogs()              every action-log XML received (raw form value "xml")
 *   pushRegistrations()       push registrations (cocoaid -> registration id)
 *   requests()                every "METHOD https://host/path" received, in order
 *   reset()                   forget all data (accounts too)
 *   silenceActionLog(silent)  the action-log URL answers nothing while silent
 */
package stubserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static HttpsServer server;
    static final Store STORE = new Store();
    static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());

    private StubServer() {}

    /** Starts the server once per JVM (later calls do nothing). A second class loader (another Robolectric sandbox)
     * takes over the running server: its requests then go to that loader's store. */
    public static synchronized void start() {
        if (server != null) return;
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        Object running = System.getProperties().get("stubserver.instance");
        if (running instanceof HttpsServer) {
            server = (HttpsServer) running;
            server.removeContext("/");
            server.createContext("/", new Router());
            return;
        }
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.jks"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", new Router());
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.getProperties().put("stubserver.instance", s);
        } catch (Exception e) {
            throw new IllegalStateException("stub server: " + e, e);
        }
    }

    /** Creates an account (nothing happens when it exists). */
    public static void addAccount(String id, String password) {
        STORE.addAccount(id, password);
    }

    /** Makes the action-log URL answer nothing while silent; false lets the waiting requests through. */
    public static void silenceActionLog(boolean silent) {
        Misc.silenceActionLog(silent);
    }

    /** Marks the account subscribed to the service or not (accounts are subscribed when created). */
    public static void setSubscribed(String id, boolean subscribed) {
        STORE.user(id).subscribed = subscribed;
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf(':');
            addAccount(a.substring(0, i), a.substring(i + 1));
        }
        start();
        System.out.println("stub server on https://127.0.0.1:443 (" + args.length + " accounts)");
        Thread.currentThread().join();
    }

    // ---- inspection ----
    public static List<Store.Item> files(String user) { return STORE.user(user).itemList(); }
    public static Store.Item file(String user, String name) { return STORE.user(user).findFile(name); }
    public static String cocoaId(String user) { return STORE.user(user).cocoaId; }
    public static Map<String, String> tags(String user) { return STORE.user(user).tagMap(); }
    public static List<Store.Memo> memos(String user) { return new ArrayList<>(STORE.user(user).memos.values()); }
    public static List<Store.Person> persons(String user) { return new ArrayList<>(STORE.user(user).persons.values()); }
    public static List<Store.PersonGroup> personGroups(String user) { return new ArrayList<>(STORE.user(user).personGroups.values()); }
    public static List<Store.DiskGroup> diskGroups() { return new ArrayList<>(STORE.diskGroups.values()); }
    public static List<Store.ShareGroup> shareGroups(String user) { return new ArrayList<>(STORE.user(user).shareGroups.values()); }
    public static Map<String, List<String>> shares(String user) { return STORE.user(user).shareMap(); }
    public static List<Store.Comment> comments(String user) { return new ArrayList<>(STORE.user(user).comments.values()); }
    public static Map<String, Map<String, String>> privacy(String user) { return STORE.user(user).privacy; }
    public static List<Store.Book> addressBooks(String user) { return new ArrayList<>(STORE.user(user).books.values()); }
    public static List<String> actionLogs() { return new ArrayList<>(STORE.actionLogs); }
    public static Map<String, String> pushRegistrations() { return STORE.push; }
    public static List<String> requests() { synchronized (REQUESTS) { return new ArrayList<>(REQUESTS); } }
    public static void reset() { STORE.reset(); REQUESTS.clear(); }
}
