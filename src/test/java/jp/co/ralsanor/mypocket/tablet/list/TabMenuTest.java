/*
 * Checks the three tab menus for files, movies and photos. Each is an ActivityGroup whose radio
 * buttons swap the embedded screen for tags, dates or places. A lifecycle callback, registered
 * first, gives every embedded activity its group as parent, as a device does. Beyond the tabs, the
 * test drives the files menu's slide menu and month calendar. It follows the photo menu's
 * favourites entry into a tagged photo grid and its tag screen, then its people and labels
 * entries. The slide menu animates, so most taps on it are followed by frames, which draw the
 * screen and advance the main looper.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.search.LocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.MovieLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.MovieTagList;
import jp.co.ralsanor.mypocket.tablet.search.PhotoLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.PhotoTagList;
import jp.co.ralsanor.mypocket.tablet.search.TagList;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalTagList;
import stubserver.StubServer;

/** The tab menus Home opens host their tag, date and place screens; the photo menu's extra entries. */
@RunWith(RobolectricTestRunner.class)
public class TabMenuTest {

    /**
     * Class of the activity that the group's LocalActivityManager shows now; the tests compare it
     * after each tab press.
     */
    private static Class<?> shown(ActivityGroup menu) {
        return menu.getLocalActivityManager().getCurrentActivity().getClass();
    }

    /**
     * Expects the tag screen first, then presses date, place and tag in turn and checks each
     * switch; it ends back on the tag tab, where the next step starts.
     */
    private static void tabs(ActivityGroup menu, Class<?> tags, Class<?> dates, Class<?> places) {
        assertEquals(tags, shown(menu));
        TestSupport.click(menu, R.id.radiobutton_date);
        assertEquals(dates, shown(menu));
        TestSupport.click(menu, R.id.radiobutton_location);
        assertEquals(places, shown(menu));
        TestSupport.click(menu, R.id.radiobutton_tag);
        assertEquals(tags, shown(menu));
    }

    /** Opens the slide menu with its button; the drawer slides in as the screen is drawn. */
    private static void slideMenu(Activity menu) {
        TestSupport.click(menu, R.id.imagebutton_slide_menu);
        frames(menu);
    }

    /** Draws the screen's frames for half a second, as the device does while the drawer slides. */
    private static void frames(Activity screen) {
        View root = screen.getWindow().getDecorView();
        // The bitmap takes the root's laid-out size, so the screen must already be measured when
        // this runs.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Thirty steps of 16 ms give 480 ms of looper time, and a draw follows each step so that
        // animations driven by drawing move on.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(frame));
        }
    }

    @Test
    public void eachMenuShowsItsScreensAndThePhotoMenuItsFavouritesAndPeople() throws Exception {
        MyPocketService service = Browse.service();
        // Android gives an activity that LocalActivityManager embeds its group as parent; Robolectric's
        // Activity reports the parent it was told, so it is told before the activity's onCreate
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle state) {
                // Reads the parent that the group passed in through Activity's private field;
                // top-level activities have null there and are left alone.
                Activity parent = ReflectionHelpers.getField(activity, "mParent");
                if (parent != null) {
                    shadowOf(activity).setParent(parent);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        FileListTabMenu files = Browse.open(FileListTabMenu.class, new Intent());
        // Files menu: the tag list, the month list and the place search.
        tabs(files, TagList.class, FileMonthlyList.class, LocationSearch.class);
        // the slide menu's Dates checks the date tab, so the tag tab can be chosen again
        slideMenu(files);
        // The Dates entry switches the group to the month list, as the date tab does.
        TestSupport.click(files, R.id.linearlayout_menu_date);
        frames(files);
        assertEquals(FileMonthlyList.class, shown(files));
        // the month calendar goes to a chosen month, and Today back to this one
        TextView month = files.getLocalActivityManager().getCurrentActivity().findViewById(R.id.textview_date);
        TestSupport.click(files, R.id.button_date_select);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 0 is January and the picker is set to 1 January
        // 2001.
        picker.updateDate(2001, 0, 1);
        TestSupport.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE), "OK");
        frames(files);
        // The expected label text is built with the app's own date pattern, so the check follows
        // whatever format that resource holds.
        SimpleDateFormat format = new SimpleDateFormat(files.getString(R.string.T99));
        // GregorianCalendar also counts months from 0, which matches the date set on the picker.
        assertEquals(format.format(new GregorianCalendar(2001, 0, 1).getTime()), month.getText().toString());
        TestSupport.click(files, R.id.button_today);
        frames(files);
        assertEquals(format.format(new Date()), month.getText().toString());
        // After the slide menu has checked the date tab, the tag radio button can switch back.
        TestSupport.click(files, R.id.radiobutton_tag);
        assertEquals(TagList.class, shown(files));
        tabs(Browse.open(MovieTabMenu.class, new Intent()), MovieTagList.class, MovieMonthlyList.class,
                MovieLocationSearch.class);
        PhotoTabMenu photos = Browse.open(PhotoTabMenu.class, new Intent());
        tabs(photos, PhotoTagList.class, PhotoMonthlyList.class, PhotoLocationSearch.class);

        // favourites: the favourite tag (made when the user has none) lists its photos
        String favourite = service.getString(R.string.F128);
        // The photo menu creates the favourite tag on the server when the user has none; the test
        // waits for its name to appear in the user's tag map.
        TestSupport.waitFor(() -> StubServer.tags(Browse.USER).containsValue(favourite));
        // The map goes from tag id to name, so the key of the first entry with the favourite name
        // is the tag's id.
        String favouriteId = StubServer.tags(Browse.USER).entrySet().stream()
                .filter(e -> favourite.equals(e.getValue())).findFirst().get().getKey();
        // A photo with that tag id gives the favourites list exactly one item.
        Browse.upload(service, null, "b5fav.jpg", null, null, null, Collections.singletonList(favouriteId));
        slideMenu(photos);
        TestSupport.click(photos, R.id.linearlayout_menu_favorite);
        frames(photos);
        Intent list = TestSupport.next(PhotoList.class);
        // Search flag 3 with a tag id as the key is how this grid lists a tag's photos.
        assertEquals("3", list.getStringExtra("search_flag"));
        assertEquals(favouriteId, list.getStringExtra("search_key"));
        // tagging its photos keeps the favourite tag chosen
        PhotoList favourites = Browse.open(PhotoList.class, list);
        GridView grid = (GridView) favourites.findViewById(R.id.listview);
        TestSupport.waitFor(() -> grid.getChildCount() == 1);
        TestSupport.click(favourites, R.id.button_multiple);
        PhotoListMultiple multiple = TestSupport.nextScreen(PhotoListMultiple.class);
        GridView checks = (GridView) multiple.findViewById(R.id.listview);
        TestSupport.waitFor(() -> checks.getChildCount() == 1);
        TestSupport.tapRow(checks, 0);
        TestSupport.click(multiple, R.id.button_tag);
        // The tag screen opened from the favourites grid must already have the favourite tag
        // ticked.
        Browse.assertTagChecked(favourite);

        slideMenu(photos);
        TestSupport.click(photos, R.id.linearlayout_menu_personal);
        frames(photos);
        assertEquals(PersonalTagList.class, shown(photos));
        // people keeps the slide menu's button
        slideMenu(photos);
        // The labels entry returns to the photo tag list at once: no frames are drawn before the
        // check.
        TestSupport.click(photos, R.id.linearlayout_menu_label);
        assertEquals(PhotoTagList.class, shown(photos));
    }
}
