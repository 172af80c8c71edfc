/*
 * Checks how the photo manager's album list uses the cache, counting album-feed GETs in the stub
 * server's request log. A first read fetches, while later reads, online or offline, make no
 * request. Expiry forces a new fetch, and syncCache fetches ahead so the next read is free. After
 * clearAllCache, an offline read fails. The network is switched off by clearing the
 * ConnectivityManager shadow's active network, and restored from the saved NetworkInfo.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.ralsanor.mypocket.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Feeds are kept offline; expiry, sync and clear do what their names say. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Test
    public void albumListIsServedFromCacheAndFollowsExpirySyncAndClear() throws Exception {
        MyPocketService service = TestSupport.loggedInService();
        PhotoManager photos = service.getPhotoManager();
        // An album on the stub server gives every read something to find.
        assertEquals(1, photos.addAlbum("Cached trip", "").getStatus());

        // Counts are taken relative to this starting value, since earlier steps may already have
        // read the album feed.
        int before = albumReads();
        assertAlbumListed(photos.getAlbumList());
        int reads = albumReads();
        assertEquals(before + 1, reads);

        // a fresh copy is served from the cache, online and offline
        assertAlbumListed(photos.getAlbumList());
        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertAlbumListed(photos.getAlbumList());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Two more reads, one of them offline, leave the request count where the first read put
        // it.
        assertEquals(reads, albumReads());

        // expired feeds are read again from the server
        service.setAllFeedsExpired();
        assertAlbumListed(photos.getAlbumList());
        assertEquals(reads + 1, albumReads());

        // syncCache reads the lists again, so the next read needs no request
        service.setAllFeedsExpired();
        // syncCache fetches the expired list again, so the count rises by one here and not again
        // on the read after it.
        assertEquals(1, service.syncCache().getStatus());
        assertEquals(reads + 2, albumReads());
        assertAlbumListed(photos.getAlbumList());
        assertEquals(reads + 2, albumReads());

        // after clearAllCache nothing is left for offline use
        final CountDownLatch cleared = new CountDownLatch(1);
        // clearAllCache reports completion through this listener; the latch lets the test wait up
        // to ten seconds for it.
        service.getCache().setOnDeleteAllListener(new CacheManager.OnDeleteAllListener() {
            @Override
            public void onDeleteAllComplete() {
                cleared.countDown();
            }
        });
        service.clearAllCache();
        assertTrue(cleared.await(10, TimeUnit.SECONDS));
        shadowOf(cm).setActiveNetworkInfo(null);
        EntryList offline = photos.getAlbumList();
        shadowOf(cm).setActiveNetworkInfo(network);
        // With nothing cached and no network, the list reports status 2 and network status 2,
        // where a listed read reports status 1.
        assertEquals(2, offline.getStatus());
        assertEquals(2, offline.getNetworkStatus());
    }

    private static void assertAlbumListed(EntryList list) {
        assertEquals(1, list.getStatus());
        boolean found = false;
        for (EntryList.Entry e : list.getEntryList()) {
            found |= "Cached trip".equals(e.getTitle());
        }
        assertTrue(found);
    }

    private static int albumReads() {
        int n = 0;
        for (String r : StubServer.requests()) {
            // Only GETs whose path contains both the album feed and photo are counted; other
            // requests are ignored.
            if (r.startsWith("GET ") && r.contains("/category/album/feed") && r.contains("/photo")) n++;
        }
        return n;
    }
}
