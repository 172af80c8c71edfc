/*
 * Uploads dated files for a fresh account, then opens the month calendars for files, photos and
 * movies. Before tapping today's cell it waits until the cell shows a thumbnail and has a touch
 * listener. Each tap must start the matching list with today's date as a yyyy-MM-dd search key.
 * The week view must list today's files, including after the activity is recreated.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.search.DateSearch;
import jp.co.ralsanor.mypocket.tablet.search.SearchResultList;

/** The month and week calendars mark the days that hold files; a day opens its files. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /** Waits for the day's mark (its thumbnail) in the month grid and taps the day. */
    private static void tapMarkedDay(BaseMonthlyList month, int day) {
        // Day cells are found by their tag, the Integer day number, anywhere under the month's
        // content view.
        View grid = month.findViewById(R.id.content_view);
        // a day that holds files shows a thumbnail and takes taps
        TestSupport.waitFor(() -> {
            View text = Browse.tagged(grid, day);
            // The mark is taken to be the second child of the day text's parent. The wait retries
            // until it has a visible drawable and the text has a touch listener.
            ImageView mark = (ImageView) ((ViewGroup) text.getParent()).getChildAt(1);
            return mark.getDrawable() != null && mark.getVisibility() == View.VISIBLE
                    && shadowOf(text).getOnTouchListener() != null;
        });
        Browse.touch(Browse.tagged(grid, day));
    }

    @Test
    public void calendarsMarkTheDaysWithFilesAndOpenThem() throws Exception {
        MyPocketService service = Browse.service();
        Date today = new Date();
        // Taken from the default Calendar, so it matches the date the uploads below are stamped
        // with.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String key = new SimpleDateFormat("yyyy-MM-dd").format(today);
        Browse.upload(service, null, "b7day.jpg", today, null, null);
        Browse.upload(service, null, "b7day.mp4", today, null, null);
        // a file of another day of last month marks no day of this month
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // day % 28 + 1 is always a different day and exists in every month. Day 28 gives 1, day 5
        // gives 6, and day 31 gives 4.
        lastMonth.set(Calendar.DAY_OF_MONTH, day % 28 + 1);
        Browse.upload(service, null, "b7last.txt", lastMonth.getTime(), null, null);

        FileMonthlyList files = Browse.open(FileMonthlyList.class, new Intent().putExtra("title", "dates"));
        tapMarkedDay(files, day);
        // The same day number in this month holds no file, so its cell gets no touch listener;
        // only last month's date carries that file.
        assertNull(shadowOf(Browse.tagged(files.findViewById(R.id.content_view), day % 28 + 1)).getOnTouchListener());
        // The tap is expected to start SearchResultList with action "date" and today's key.
        Intent results = TestSupport.next(SearchResultList.class);
        assertEquals("date", results.getAction());
        assertEquals(key, results.getStringExtra("search_key"));
        SearchResultList list = Browse.open(SearchResultList.class, results);
        // Waits until both of today's uploads appear as rows; the text file of last month is not
        // required.
        AbsListView rows = Browse.list(list, "b7day.jpg", "b7day.mp4");

        tapMarkedDay(Browse.open(PhotoMonthlyList.class, new Intent().putExtra("title", "dates")), day);
        assertEquals(key, TestSupport.next(PhotoList.class).getStringExtra("search_key"));
        tapMarkedDay(Browse.open(MovieMonthlyList.class, new Intent().putExtra("title", "dates")), day);
        assertEquals(key, TestSupport.next(MovieList.class).getStringExtra("search_key"));

        // the week of today, as the month's week button opens it
        DateSearch week = Browse.open(DateSearch.class, new Intent().putExtra("DATE", Calendar.getInstance()));
        TestSupport.waitFor(() -> Browse.texts(week.findViewById(R.id.linearlayout_weekly_list)).contains("b7day"));
    }

    @Test
    public void theWeekIsShownAgainWhenTheScreenIsRecreated() throws Exception {
        MyPocketService service = Browse.service();
        Browse.upload(service, null, "b7turn.jpg", new Date(), null, null);
        // the week of today, as the month's week button opens it; turning the tablet recreates the screen
        ActivityController<DateSearch> week = Robolectric.buildActivity(DateSearch.class, new Intent()
                .setClassName(RuntimeEnvironment.getApplication(), DateSearch.class.getName())
                .putExtra("DATE", Calendar.getInstance())).setup();
        TestSupport.waitFor(() -> Browse.texts(week.get().findViewById(R.id.linearlayout_weekly_list)).contains("b7turn"));
        // recreate destroys and rebuilds the activity; the second wait shows that the rebuilt
        // screen lists the file again.
        week.recreate();
        TestSupport.waitFor(() -> Browse.texts(week.get().findViewById(R.id.linearlayout_weekly_list)).contains("b7turn"));
    }
}
