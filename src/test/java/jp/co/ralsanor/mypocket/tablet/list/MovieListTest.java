package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.preview.MoviePreview;

/** B4: MovieList lists the movies and MoviePreview plays the stream the server names. */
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
        assertEquals(-1, Browse.row(rows, "b4still.jpg"));

        Browse.tap(rows, "b4clip.mp4");
        Intent play = TestSupport.next(MoviePreview.class);
        assertEquals(movie, play.getStringExtra("movie_file_id"));
        MoviePreview preview = Browse.open(MoviePreview.class, play);
        VideoView video = (VideoView) preview.findViewById(R.id.videoview_preview);
        TestSupport.waitFor(() -> shadowOf(video).getVideoURIString() != null);
        // the stream of the stored movie: its ranged download URL
        String url = shadowOf(video).getVideoURIString();
        assertTrue(url, url.startsWith("https://") && url.contains(movie));
    }
}
