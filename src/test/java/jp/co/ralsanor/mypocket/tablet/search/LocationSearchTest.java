/*
 * Uploads a photo and a movie at one place, then opens each map search: all files, photos only and
 * movies only. On each map, openMarker taps the first marker and then the info window, and returns
 * the intent of the list that opens. The tests check that the all-files list shows the photo and
 * that the photo map uses the same search key for the place.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.list.MovieList;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

/** The map searches show markers for the files' places and open their lists. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchTest {

    /** Waits for a marker on the map, taps it and then its info window; returns the list it opens. */
    private static Intent openMarker(FragmentActivity map, Class<? extends android.app.Activity> list) {
        // The children of the map fragment's view are taken as the marker and info-window views
        // that are tapped below.
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.mapview).getView();
        String display = map.getString(R.string.F50_display);
        // The markers appear after loading, so the test waits for at least one child.
        TestSupport.waitFor(() -> view.getChildCount() > 0);
        TestSupport.tap(view.getChildAt(0), "marker");
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Each child is cast to TextView, and every one whose text contains the F50_display
            // string is tapped as the info window.
            if (((TextView) child).getText().toString().contains(display)) {
                TestSupport.tap(child, "info window");
            }
        }
        // The info window must have started an activity of the given list class.
        return TestSupport.next(list);
    }

    @Test
    public void mapsShowMarkersForPlacesAndOpenTheirFiles() throws Exception {
        MyPocketService service = Browse.service();
        Browse.upload(service, null, "b8tokyo.jpg", null, "35.681236", "139.767125");
        Browse.upload(service, null, "b8tokyo.mp4", null, "35.681236", "139.767125");

        Intent files = openMarker(Browse.open(LocationSearch.class, new Intent().putExtra("title", "places")), FileList.class);
        FileList list = Browse.open(FileList.class, files);
        // Both files share the place, so the marker's list shows the photo.
        AbsListView rows = Browse.list(list, "b8tokyo.jpg");

        Intent photos = openMarker(Browse.open(PhotoLocationSearch.class, new Intent().putExtra("title", "places")),
                PhotoList.class);
        // The photo map gives the same search key for the place as the all-files map.
        assertEquals(files.getStringExtra("search_key"), photos.getStringExtra("search_key"));
        // The movie map is only checked to start MovieList.
        openMarker(Browse.open(MovieLocationSearch.class, new Intent().putExtra("title", "places")), MovieList.class);
    }
}
