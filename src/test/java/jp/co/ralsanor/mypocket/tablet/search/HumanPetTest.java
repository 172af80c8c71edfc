package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

/** B10: HumanPetSelected counts the photos per subject and SceneRefinement narrows the search. */
@RunWith(RobolectricTestRunner.class)
public class HumanPetTest {

    @Test
    public void countsPhotosPerSubjectAndNarrowsThem() throws Exception {
        MyPocketService service = Browse.service();
        String photo = Browse.upload(service, null, "b10pet.jpg");
        // the photo's scene: pets
        assertEquals(1, service.getFileManager().changeFileInfo(photo, "b10pet.jpg", null, null, null, "",
                Collections.<String>emptyList(), Arrays.asList("201"), Collections.<String>emptyList()).getStatus());

        HumanPetSelected subjects = Browse.open(HumanPetSelected.class, new Intent().putExtra("search_flag", "8"));
        AbsListView rows = (AbsListView) subjects.findViewById(R.id.listview_human_pet);
        TestSupport.waitFor(() -> Browse.row(rows, "Pets|") >= 0);
        assertEquals("Pets|1 photos|", Browse.rows(rows).get(Browse.row(rows, "Pets|")));
        Browse.tap(rows, "Pets|");
        Intent pets = TestSupport.next(PhotoList.class);
        assertEquals("201", pets.getStringExtra("search_key"));
        PhotoList list = Browse.open(PhotoList.class, pets);
        GridView grid = (GridView) list.findViewById(R.id.listview);
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);

        // refining: one person (the preset) and pets; spinners report a selection on layout, as Android's do
        Browse.tap(rows, "Refine");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            SceneRefinement refine = TestSupport.nextScreen(SceneRefinement.class);
            ((Spinner) refine.findViewById(R.id.spinner_pet)).setSelection(2);
            refine.getWindow().getDecorView().requestLayout();
            TestSupport.idle();
            TestSupport.click(refine, R.id.button_ok);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Intent refined = TestSupport.next(PhotoList.class);
        assertEquals("8", refined.getStringExtra("search_flag"));
        assertEquals("101_201", refined.getStringExtra("search_key"));
    }
}
