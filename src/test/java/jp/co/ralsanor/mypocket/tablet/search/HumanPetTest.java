/*
 * Gives photos scene codes through the file manager, then checks the subject search.
 * HumanPetSelected lists a photo count for each subject and opens PhotoList with the scene code as
 * search key. SceneRefinement joins two spinner choices into one key that narrows the photos.
 * PersonalTagList's All row opens the photos that have a named person. All three screens read the
 * same service data made at the start of the test.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
import jp.co.ralsanor.mypocket.tablet.lib.PersonInfo;
import jp.co.ralsanor.mypocket.tablet.list.BasePhotoList.BaseItem;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalTagList;

/** HumanPetSelected counts the photos per subject and SceneRefinement narrows the search; the persons list's All. */
@RunWith(RobolectricTestRunner.class)
public class HumanPetTest {

    @Test
    public void countsPhotosPerSubjectAndNarrowsThem() throws Exception {
        MyPocketService service = Browse.service();
        String pet = scenes(service, "b10pet.jpg", "201");
        // b10pet.jpg has only scene 201, and b10both.jpg has 101 and 201.
        String both = scenes(service, "b10both.jpg", "101", "201");
        // a photo of two scenes counts under each
        assertEquals(2, service.getPhotoManager().getSceneList(201).getEntryList().get(0).getCount());

        // Search flag "8" selects the subject lists.
        HumanPetSelected subjects = Browse.open(HumanPetSelected.class, new Intent().putExtra("search_flag", "8"));
        AbsListView rows = (AbsListView) subjects.findViewById(R.id.listview_human_pet);
        TestSupport.waitFor(() -> Browse.row(rows, "Pets|") >= 0);
        // Pets counts both photos (each has 201); One person counts 1, since only b10both has 101.
        assertEquals("Pets|Photos: 2|", Browse.rows(rows).get(Browse.row(rows, "Pets|")));
        assertEquals("One person|Photos: 1|", Browse.rows(rows).get(Browse.row(rows, "One person|")));
        Browse.tap(rows, "Pets|");
        Intent pets = TestSupport.next(PhotoList.class);
        // The subject row opens PhotoList with its scene code, "201", as search key.
        assertEquals("201", pets.getStringExtra("search_key"));
        PhotoList list = Browse.open(PhotoList.class, pets);
        GridView grid = (GridView) list.findViewById(R.id.listview);
        // The grid fills asynchronously, so the test waits until both photos of scene 201 are in
        // the adapter.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // refining: pets, then no people; spinners report a selection on layout, as Android's do
        Browse.tap(rows, "Refine");
        // The property is set before SceneRefinement is built, so its spinners report selections
        // on layout. It is cleared in finally so later code runs with the default.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            SceneRefinement refine = TestSupport.nextScreen(SceneRefinement.class);
            choose(refine, R.id.spinner_pet, "Pets");
            choose(refine, R.id.spinner_human, "No people");
            TestSupport.click(refine, R.id.button_ok);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Intent refined = TestSupport.next(PhotoList.class);
        assertEquals("8", refined.getStringExtra("search_flag"));
        // The two choices give the key "100_201", with the no-people code before the pets code,
        // still under flag "8".
        assertEquals("100_201", refined.getStringExtra("search_key"));
        GridView found = (GridView) Browse.open(PhotoList.class, refined).findViewById(R.id.listview);
        TestSupport.waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
        // Only b10pet has 201 without the person scene, so it is the one result.
        assertEquals(pet, ((BaseItem) found.getAdapter().getItem(0)).fileId);

        // the persons list's All row: the photos of any person
        PersonInfo hana = service.getPersonTagManager().addPerson("Hana", both, "10,10,20,20");
        // Status 1 means the person was added.
        assertEquals(1, hana.getStatus());
        // the person's details carry when it was last changed
        assertNotNull(service.getPersonTagManager().getPerson(hana.getId()).getModified());
        AbsListView persons = (AbsListView) Browse.open(PersonalTagList.class, new Intent().putExtra("title", "People")).findViewById(R.id.listview);
        TestSupport.waitFor(() -> Browse.row(persons, "All") >= 0);
        Browse.tap(persons, "All");
        GridView all = (GridView) Browse.open(PhotoList.class, TestSupport.next(PhotoList.class)).findViewById(R.id.listview);
        TestSupport.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 1);
        // Only b10both has a person, so All lists just that photo.
        assertEquals(both, ((BaseItem) all.getAdapter().getItem(0)).fileId);
    }

    /** A photo uploaded and given these scenes through the app's FileManager; its id. */
    private static String scenes(MyPocketService service, String name, String... scenes) throws Exception {
        String photo = Browse.upload(service, null, name);
        // Only the scene list is filled; tags and the last list are empty, and the name is passed
        // back unchanged. Status 1 is required.
        assertEquals(1, service.getFileManager().changeFileInfo(photo, name, null, null, null, "",
                Collections.<String>emptyList(), Arrays.asList(scenes), Collections.<String>emptyList()).getStatus());
        return photo;
    }

    /**
     * Selects every position whose item equals the label; if none matches, the spinner keeps its
     * selection.
     */
    private static void choose(SceneRefinement refine, int spinnerId, String label) {
        Spinner spinner = (Spinner) refine.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // With real spinner selection the choice is reported during layout, so the layout request
        // and idle are needed for SceneRefinement's listener to see it.
        refine.getWindow().getDecorView().requestLayout();
        TestSupport.idle();
    }
}
