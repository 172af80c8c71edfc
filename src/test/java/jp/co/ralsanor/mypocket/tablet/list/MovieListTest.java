/*
 * Checks movie listing and playback against the stub server. The first test opens the movie list
 * with the all-movies search flag and expects only the movie row. A tap on that row opens the
 * preview, which fetches a stream address and gives it to the video view. The second test pauses
 * and resumes the preview while the address is being fetched, and checks that the stream still
 * arrives. After the stream is set, another pause and resume must show no new progress dialog.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;

/** MovieList lists the movies and MoviePreview plays the stream the server names. */
@RunWith(RobolectricTestRunner.class)
public class MovieListTest {

    @Test
    public void listsMoviesAndPlaysTheStreamUrl() throws Exception {
        MyPocketService service = Browse.service();
        String movie = Browse.upload(service, null, "b4clip.mp4");
        Browse.upload(service, null, "b4still.jpg");

        // as MovieTop opens it: every movie
        MovieList list = Browse.open(MovieList.class, new Intent().putExtra("search_flag", "90006")
                .putExtra("title", service.getString(R.string.T112)));
        AbsListView rows = Browse.list(list, "b4clip.mp4");
        // A row index of -1 means the photo uploaded beside the movie is left out of the list.
        assertEquals(-1, Browse.row(rows, "b4still.jpg"));

        Browse.tap(rows, "b4clip.mp4");
        Intent play = TestSupport.next(MoviePreview.class);
        assertEquals(movie, play.getStringExtra("movie_file_id"));
        MoviePreview preview = Browse.open(MoviePreview.class, play);
        VideoView video = (VideoView) preview.findViewById(R.id.videoview_preview);
        // The stream address comes from the server asynchronously; the shadow's URI string stays
        // null until it arrives.
        TestSupport.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        // the stream of the stored movie: its ranged download URL
        String url = shadowOf(video).getVideoURIString();
        // The address must use https and contain the movie's file id.
        assertTrue(url, url.startsWith("https://") && url.contains(movie));
    }

    @Test
    public void theStreamLoadsWhenTheScreenIsCoveredWhileFetchingIt() throws Exception {
        MyPocketService service = Browse.service();
        String movie = Browse.upload(service, null, "b4cover.mp4");
        // Built directly with setup so the test controls the lifecycle; the intent carries the
        // movie id and name as the list sends them.
        ActivityController<MoviePreview> screen = Robolectric.buildActivity(MoviePreview.class, new Intent()
                .setClassName(RuntimeEnvironment.getApplication(), MoviePreview.class.getName())
                .putExtra("movie_file_id", movie).putExtra("movie_file_name", "b4cover.mp4")).setup();
        // the stream's address is being fetched (its progress shows) when a dialog covers the screen for a moment
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Pauses and resumes while the fetch is running; the stream must still be set afterwards.
        screen.pause().resume();
        VideoView video = (VideoView) screen.get().findViewById(R.id.videoview_preview);
        TestSupport.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        // covered again once the stream is set: it is not fetched anew
        Dialog progress = ShadowDialog.getLatestDialog();
        screen.pause().resume();
        TestSupport.idle();
        // The same instance means the resume started no new fetch with a progress dialog of its
        // own.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
