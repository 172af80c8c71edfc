/*
 * End-to-end Robolectric tests of the sharing features, each driven through the screens a user
 * taps: disk share groups reached through Home, Settings and Share, person tags made from a face
 * in the photo preview, photo sharing with its members and options, publishing with an SNS link,
 * and naming a face. Every test resets StubServer and logs the user in, then seeds data either
 * through the service's managers (favourite, shareWithFriend) or through screens. Outcomes are
 * checked both on screen and in StubServer's stores. Screens opened for a result go through
 * result(), which runs them until they finish and hands their result back, because separately
 * built activities do not pass results themselves. Loads are awaited with waitFor rather than
 * assumed. logIn switches accounts on the same service and also sets the id that CommonUtils
 * keeps.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import static jp.co.ralsanor.mypocket.TestSupport.click;
import static jp.co.ralsanor.mypocket.TestSupport.confirm;
import static jp.co.ralsanor.mypocket.TestSupport.next;
import static jp.co.ralsanor.mypocket.TestSupport.nextScreen;
import static jp.co.ralsanor.mypocket.TestSupport.position;
import static jp.co.ralsanor.mypocket.TestSupport.shownRow;
import static jp.co.ralsanor.mypocket.TestSupport.start;
import static jp.co.ralsanor.mypocket.TestSupport.tapRow;
import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.text;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoShareManager;
import jp.co.ralsanor.mypocket.tablet.list.BasePhotoList;
import jp.co.ralsanor.mypocket.tablet.list.Browse;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.preview.PhotoPreview;
import jp.co.ralsanor.mypocket.tablet.settings.SettingMenu;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupCreate;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupEditName;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupInfo;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupListSelect;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskMemberAddList;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskMemberEditList;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskMemberRemoveList;
import jp.co.ralsanor.mypocket.tablet.share.person.BasePersonList;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupCreate;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupEdit;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalGroupList;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalTagList;
import jp.co.ralsanor.mypocket.tablet.share.photo.PhotoFriendConfirm;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.PublicSettingSnsPerm;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSetting;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoDetail;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupCreate;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupInfo;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupSelectListMultiple;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoInfo;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMail;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberAddList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberAddSelectOthersList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberRemoveSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoPreview;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoTop;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSiteSetting;
import stubserver.Store;
import stubserver.StubServer;

/** Disk share groups, person tags, photo sharing and publishing, reached from Home and the photo preview. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The account every test logs in as and reads back from StubServer.
     */
    private static final String USER = TestSupport.USER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The logged-in service from setUp. The tests seed data through its managers and switch
     * accounts on it.
     */
    private MyPocketService service;

    @Before
    public void setUp() {
        StubServer.reset();   // each test registers with the share and photo-friend sites as a new user does
        // Login happens after the reset, so it runs against the emptied server state.
        service = TestSupport.loggedInUser();
    }

    // ------------------------------------------------------------------ the ways in

    /** Home as DummyHome opens it (extras: what it hands on); the backup offer to a user new on the tablet is declined. */
    private Home home(Intent extras) {
        // The given extras are copied onto a fresh Intent addressed to Home.
        Home home = start(Home.class, new Intent(app, Home.class).putExtras(extras));
        Dialog offer = ShadowDialog.getLatestDialog();
        // Only a showing dialog that has the confirm window's No button is declined. With no such
        // dialog, Home is returned as it is.
        if (offer != null && offer.isShowing() && offer.findViewById(R.id.button_confirm_window_no) != null) {
            confirm(false);
        }
        return home;
    }

    /** Home -> Settings -> Share. */
    private ShareTop shareTop() {
        // Each step starts the next screen, and nextScreen takes the one just started.
        click(home(new Intent()), R.id.button_setting);
        SettingMenu menu = nextScreen(SettingMenu.class);
        // The Share row is found by its label: the predicate is the SE01share string's equals,
        // applied to each list item.
        tapRow(menu.findViewById(R.id.listview_settingmenu), app.getString(R.string.SE01share)::equals);
        return nextScreen(ShareTop.class);
    }

    /** Settings -> Share -> Photo share, then its row once shown (after the share-site check); the photo share screen. */
    private SharePhotoTop photoShare(int row) {
        click(shareTop(), R.id.linearlayout_photo_share);
        SharePhotoTop photoTop = nextScreen(SharePhotoTop.class);
        // The row appears only after the share-site check, so the click waits until it is shown.
        waitFor(() -> photoTop.findViewById(row).isShown());
        click(photoTop, row);
        return photoTop;
    }

    /** A photo of one colour, uploaded with the favourite tag so that Home shows it. */
    private Store.Item favourite(String name, int colour) throws IOException {
        // The photo carries the tag named by F128. addTag returns the tag, and its id is what
        // addFile attaches.
        String tag = service.addTag(app.getString(R.string.F128)).getTagId();
        File photo = new File(app.getCacheDir(), name);
        // A 64 by 48 bitmap of one colour, saved as a JPEG at quality 90. These dimensions come
        // back as "64|48|" in SharePhotoInfo.
        Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bm.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Throughout these tests, 1 is the status a successful manager call is expected to return.
        // Here the parent and the last argument are empty, while the disk group test passes its
        // root folder and group id in those places.
        assertEquals(1, service.getFileManager().addFile("", photo.getPath(), name, new Date(), "", "", "",
                Collections.singletonList(tag), "").getStatus());
        // Returns the server's record of the upload, whose id and size later checks compare
        // against.
        return StubServer.file(USER, name);
    }

    /** The photo tapped in Home's grid, shown in PhotoPreview with its menu open (Menu tapped). */
    private PhotoPreview preview(Store.Item photo) {
        AbsListView grid = home(new Intent()).findViewById(R.id.listview);
        // The grid item is matched by fileId rather than by position, so other photos in the grid
        // do not matter.
        tapRow(grid, item -> item instanceof Home.BaseItem && photo.id.equals(((Home.BaseItem) item).fileId));
        PhotoPreview preview = nextScreen(PhotoPreview.class);
        // The menu is tapped only after the picture has a drawable, that is, after it has loaded.
        waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_picture)).getDrawable() != null);
        click(preview, R.id.button_menu);
        return preview;
    }

    /** The screen opened for a result, run until it returns it to its caller. */
    private static <T extends Activity> T result(Activity caller, Class<T> cls, Consumer<T> steps) {
        // next(cls) takes the Intent the caller started. The same Intent builds the screen and is
        // later passed back with its result.
        Intent opened = next(cls);
        T screen = start(cls, opened);
        steps.accept(screen);
        // Results are read only once the screen is finishing, after the steps made it call finish.
        waitFor(screen::isFinishing);
        // The result code and Intent recorded on the screen go to the caller, and idle lets the
        // caller handle them before returning.
        shadowOf(caller).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idle();
        return screen;
    }

    /** Taps a view of a list row, as shown on screen. */
    private static void tapIn(AbsListView list, Predicate<Object> match, int id) {
        // Waits until a matching item exists, then looks up its position again for the tap.
        waitFor(() -> position(list, match) >= 0);
        tapIn(list, position(list, match), id);
    }

    private static void tapIn(AbsListView list, int row, int id) {
        // a user taps the control once the screen has enabled it (ShareSetting enables its rows when its options load)
        waitFor(() -> list.getChildCount() > row - list.getFirstVisiblePosition() && shownRow(list, row).findViewById(id).isEnabled());
        View v = shownRow(list, row).findViewById(id);
        // The tap happens only on a control a user could reach: shown and enabled.
        assertTrue(v.isShown() && v.isEnabled());
        v.performClick();
        TestSupport.idle();
    }

    private static void assertHidden(Activity screen, int... ids) {
        for (int id : ids) {
            // The resource entry name of each id is the assertion message, so a failure names the
            // view that was shown.
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isShown());
        }
    }

    /** Another account of the same tablet, logged in as Login does. */
    private void logIn(String user, String password) {
        TestSupport.logIn(service, user, password);
        // The stored user id changes along with the login, so code that reads
        // CommonUtils.getUserId() sees the new account.
        CommonUtils.setUserId(user);
    }

    private static boolean shareItem(Object item, String name) {
        // Matches rows of the share select lists by their displayed name.
        return item instanceof ShareSelectList.ShareListItem && name.equals(((ShareSelectList.ShareListItem) item).getName());
    }

    private static Store.DiskGroup diskGroup(String name) {
        // Groups marked broken are skipped, so a deleted group no longer matches. Returns null
        // when no group matches.
        return StubServer.diskGroups().stream().filter(g -> name.equals(g.name) && !g.broken).findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ disk share groups

    @Test
    public void diskShareGroupIsCreatedOpenedByOwnerAndMemberEditedAndDeleted() throws Exception {
        // A second account for the invitation; the test later logs in as it.
        StubServer.addAccount("h1friend", "friendpass1");
        ShareTop top = shareTop();
        click(top, R.id.linearlayout_disk_share);
        ShareDiskGroupListSelect list = nextScreen(ShareDiskGroupListSelect.class);
        click(list, R.id.button_create_new_group);
        ShareDiskGroupCreate create = nextScreen(ShareDiskGroupCreate.class);
        type(create, R.id.edittext_sharegroup_create_name, "h1 team");
        type(create, R.id.edittext_sharegroup_create_summary, "holiday photos");
        // A capacity above the free space shows a toast. Only the text before the first % of the
        // H303 format is compared, because the rest is filled in when the toast is made.
        type(create, R.id.edittext_sharegroup_create_capacity, "999999999");   // more than is free
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.H303).split("%")[0]));
        // A small capacity replaces the rejected one before the group is created.
        type(create, R.id.edittext_sharegroup_create_capacity, "5");
        assertEquals(app.getString(R.string.F317), // the choice the code sends as read-only says so
                ((TextView) create.findViewById(R.id.radiobutton_sharegroup_create_access_readonly)).getText().toString());
        click(create, R.id.radiobutton_sharegroup_create_access_readonly);
        // Creating the group opens the member add screen for the first invitation.
        click(create, R.id.button_sharegroup_create);

        // the invitation is reported as sent: the screen closes
        ShareDiskMemberAddList add = nextScreen(ShareDiskMemberAddList.class);
        assertHidden(add, R.id.linearlayout_sharemember_owner_name);   // a disk group's invitation names no owner
        type(add, R.id.edittext_sharemember_list_name, "Friend");
        type(add, R.id.edittext_sharemember_list_address, "h1friend@mail.example");
        click(add, R.id.button_save);
        waitFor(add::isFinishing);
        // The server keeps the account id that the invited address resolved to, and the summary
        // typed on the create screen.
        Store.DiskGroup group = diskGroup("h1 team");
        assertEquals(Collections.singletonList("h1friend"), group.members);
        assertEquals("holiday photos", group.summary);

        // the owner and the member open the group's files
        String root = group.itemList().stream().filter(i -> i.parent.isEmpty()).findFirst().get().id;
        // The root is the group's item with an empty parent. The file is added there with the
        // group's id, so it belongs to the group.
        File doc = new File(app.getCacheDir(), "h1plan.txt");
        Files.write(doc.toPath(), "plan".getBytes("UTF-8"));
        assertEquals(1, service.getFileManager().addFile(root, doc.getPath(), "h1plan.txt", new Date(), "", "", "", null, group.id).getStatus());
        // The member logs in first, then the owner. Both reach the file through the same screens,
        // so list ends up as the owner's group list used below.
        for (String[] user : new String[][] {{"h1friend", "friendpass1"}, {USER, TestSupport.PASSWORD}}) {
            logIn(user[0], user[1]);
            click(top, R.id.linearlayout_disk_share);
            list = nextScreen(ShareDiskGroupListSelect.class);
            tapRow(list.findViewById(R.id.listview_share_list), item -> shareItem(item, "h1 team"));
            FileList files = nextScreen(FileList.class);
            // Browse.list expects the file to be listed in the group's folder.
            Browse.list(files, "h1plan.txt");
            assertEquals("All files", text(files, R.id.textview_title));
        }

        // The row's info icon, not the row itself, opens the group info.
        tapIn(list.findViewById(R.id.listview_share_list), item -> shareItem(item, "h1 team"), R.id.imageview_share_listitem_info);
        ShareDiskGroupInfo info = nextScreen(ShareDiskGroupInfo.class);
        AbsListView infoRows = info.findViewById(R.id.listview_sharegroup_edit);
        // The info list is complete at five rows: row 3 shows the access and row 4 the member
        // count.
        waitFor(() -> infoRows.getAdapter() != null && infoRows.getAdapter().getCount() == 5);
        assertTrue(Browse.rows(infoRows).get(3).contains("Read only"));
        assertTrue(Browse.rows(infoRows).get(4).contains("Members: 1"));   // the one invited
        // Row 0 opens the rename screen.
        infoRows.performItemClick(null, 0, 0);
        ShareDiskGroupEditName rename = nextScreen(ShareDiskGroupEditName.class);
        type(rename, R.id.edittext_comment, "h1 crew");
        click(rename, R.id.button_comment_edit_setting);
        // group is the object StubServer keeps, so its name changes in place once the rename
        // reaches the server.
        waitFor(() -> "h1 crew".equals(group.name));

        // Row 4's edit icon opens the member list.
        tapIn(infoRows, 4, R.id.imageview_sharegroup_group_member_edit);
        ShareDiskMemberEditList members = nextScreen(ShareDiskMemberEditList.class);
        shadowOf(members).clickMenuItem(R.id.menu_delete_member);
        ShareDiskMemberRemoveList remove = nextScreen(ShareDiskMemberRemoveList.class);
        assertHidden(remove, R.id.button_create_new_group, R.id.button_sharelist_group_create, R.id.button_sharelist_group_select);
        AbsListView removable = remove.findViewById(R.id.listview_share_list);
        // The member is listed under the name given at invitation. The list holds one row, so the
        // owner is not among those offered for removal.
        tapRow(removable, item -> shareItem(item, "Friend"));   // named as invited
        assertEquals(1, removable.getAdapter().getCount());   // the owner is not offered
        // The button counts the selection, so "OK (1)" means the tap selected the member.
        waitFor(() -> "OK (1)".equals(text(remove, R.id.button_ok)));
        click(remove, R.id.button_ok);
        confirm(true);
        // The server's member list of the same group object empties after the confirmed removal.
        waitFor(() -> group.members.isEmpty());

        // On the info screen this menu item deletes the whole group, after a confirmation.
        shadowOf(info).clickMenuItem(R.id.menu_remove_member);
        confirm(true);
        waitFor(() -> "The group was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        // Deletion marks the group broken rather than removing it, so diskGroup finds nothing
        // under the new name.
        assertTrue(group.broken);
        assertNull(diskGroup("h1 crew"));
    }

    // ------------------------------------------------------------------ person tags

    private static boolean person(Object item, String name) {
        // Matches rows of the person lists by the person's name.
        return item instanceof BasePersonList.PersonItem && name.equals(((BasePersonList.PersonItem) item).name);
    }

    /** A finger's tap in the middle of the view. */
    private static void touch(View view) {
        // DOWN and UP at the view's centre, 50 ms apart, reach the view's own touch handling,
        // which performClick would bypass.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
    }

    /** The persons list as the photo menu's person tab opens it. */
    private PersonalTagList persons() {
        // The persons list opened with the T1005 title, as the photo menu's person tab opens it.
        return start(PersonalTagList.class, new Intent(app, PersonalTagList.class).putExtra("title", app.getString(R.string.T1005)));
    }

    @Test
    public void personTagsAreMadeFromAFaceGroupedRenamedAndDeleted() throws Exception {
        Store.Item photo = favourite("h2face.jpg", Color.rgb(224, 172, 140));
        PhotoPreview preview = preview(photo);
        click(preview, R.id.button_face_menu);
        click(preview, R.id.button_face_detect);
        View picture = preview.findViewById(R.id.imageview_picture);
        // mFaceList is read by reflection. It stays null until face detection has returned.
        waitFor(() -> ReflectionHelpers.getField(picture, "mFaceList") != null);
        picture.draw(new Canvas(Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888)));   // the box is drawn
        // A tap on the drawn box opens PersonalGroupList for naming the face.
        touch(picture);
        PersonalGroupList faces = nextScreen(PersonalGroupList.class);
        // Opened from a face, the list hides its create and display controls.
        assertHidden(faces, R.id.person_list_create, R.id.person_list_display);
        type(faces, R.id.edittext_create_person, "Hana");
        click(faces, R.id.button_create_person);
        // The new person must hold this photo among its face files, which shows the face itself
        // was tagged.
        waitFor(() -> StubServer.persons(USER).stream().anyMatch(p -> "Hana".equals(p.name) && p.faceFiles.contains(photo.id)));
        String hanaId = StubServer.persons(USER).stream().filter(p -> "Hana".equals(p.name)).findFirst().get().id;

        PersonalTagList persons = persons();
        AbsListView rows = persons.findViewById(R.id.listview);
        // The list loads its rows, so the wait holds until the new person's row appears. Besides
        // it there is an "All" row.
        waitFor(() -> position(rows, item -> person(item, "Hana")) >= 0);
        assertEquals("Persons", text(persons, R.id.textview_title));
        assertTrue(position(rows, item -> person(item, "All")) >= 0);
        // The row's directory mark opens the edit screen, not the row itself.
        tapIn(rows, item -> person(item, "Hana"), R.id.imageview_filelistitem_directorymark);
        PersonalGroupEdit hana = nextScreen(PersonalGroupEdit.class);
        // Editing one person hides the group name field and the person list.
        assertHidden(hana, R.id.edittext_personal_group_name, R.id.textview_personal_list);

        // Switching the display changes the title and also the button's own text.
        click(persons, R.id.person_list_display);
        assertEquals("Person groups", text(persons, R.id.textview_title));
        assertEquals("Show persons", text(persons, R.id.person_list_display));
        click(persons, R.id.person_list_create);
        // Nested results: the picker's selection goes back to the create screen, and the create
        // screen's result then goes back to the persons list.
        result(persons, PersonalGroupCreate.class, create -> {
            assertHidden(create, R.id.edittext_personal_tag_name, R.id.checkbox_person_listitem_check);
            type(create, R.id.edittext_personal_group_name, "h2 family");
            click(create, R.id.textview_personal_list);
            result(create, PersonalGroupList.class, pick -> {
                tapRow(pick.findViewById(R.id.listview), item -> person(item, "Hana"));
                click(pick, R.id.button_ok);
            });
            click(create, R.id.button_personal_function);
        });
        // The new group must contain the person's id, not only its name.
        waitFor(() -> StubServer.personGroups(USER).stream().anyMatch(g -> "h2 family".equals(g.name) && g.faceIds.contains(hanaId)));
        String groupId = StubServer.personGroups(USER).stream().filter(g -> "h2 family".equals(g.name)).findFirst().get().id;

        // A fresh persons list opens showing persons, so the display is switched again to reach
        // the groups.
        PersonalTagList groups = persons();
        click(groups, R.id.person_list_display);
        AbsListView groupRows = groups.findViewById(R.id.listview);
        tapIn(groupRows, item -> person(item, "h2 family"), R.id.imageview_filelistitem_directorymark);
        PersonalGroupEdit edit = nextScreen(PersonalGroupEdit.class);
        // Typing waits until the loaded group name shows in the field.
        waitFor(() -> text(edit, R.id.edittext_personal_group_name).length() > 0);
        type(edit, R.id.edittext_personal_group_name, "h2 relatives");
        click(edit, R.id.button_personal_function);
        waitFor(() -> StubServer.personGroups(USER).stream().anyMatch(g -> "h2 relatives".equals(g.name)));

        shadowOf(edit).clickMenuItem(R.id.menu_delete);
        // The confirmation's message is checked before it is accepted.
        assertEquals("Delete this person group?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm_window_message)).getText().toString());
        confirm(true);
        // Matching on the group id confirms the group is gone under any name.
        waitFor(() -> StubServer.personGroups(USER).stream().noneMatch(g -> groupId.equals(g.id)));
    }

    // ------------------------------------------------------------------ photo sharing

    private static Store.ShareGroup shareGroup(String name) {
        // Returns null when the account has no share group of that name.
        return StubServer.shareGroups(USER).stream().filter(g -> name.equals(g.name)).findFirst().orElse(null);
    }

    /** ShareSetting of the photo, from the preview's share menu. */
    private ShareSetting shareSetting(Store.Item photo) {
        PhotoPreview preview = preview(photo);
        // The share menu must open before its photo share button can be tapped.
        click(preview, R.id.button_share_menu);
        click(preview, R.id.button_photo_share);
        return nextScreen(ShareSetting.class);
    }

    /** Makes a share group from the groups list's create button; returns its info screen. */
    private static SharePhotoGroupInfo newShareGroup(Activity groups, String name) {
        click(groups, R.id.button_sharelist_group_create);
        SharePhotoGroupCreate create = nextScreen(SharePhotoGroupCreate.class);
        // The create screen hides the member edit and setting controls, which appear on the info
        // screen.
        assertHidden(create, R.id.imageview_share_photo_group_member_edit, R.id.button_share_photo_group_setting);
        type(create, R.id.edittext_share_photo_group_name, name);
        ((Spinner) create.findViewById(R.id.spinner_share_photo_group_comment)).setSelection(1);   // comments allowed
        // idle lets the spinner's selection take effect before the create button is tapped.
        TestSupport.idle();
        click(create, R.id.button_create);
        // The wait for the server group comes before nextScreen, which then takes the info screen
        // the creation opened.
        waitFor(() -> shareGroup(name) != null);
        SharePhotoGroupInfo info = nextScreen(SharePhotoGroupInfo.class);
        // The info screen of an existing group hides the create button.
        assertHidden(info, R.id.button_create);
        return info;
    }

    /** The member screen of a group, from its info screen. */
    private static SharePhotoMemberSelectList members(SharePhotoGroupInfo info) {
        // The member edit icon on the info screen opens the member list.
        click(info, R.id.imageview_share_photo_group_member_edit);
        return nextScreen(SharePhotoMemberSelectList.class);
    }

    @Test
    public void photoIsSharedFromThePreviewWithANewGroupAfterRegistration() throws Exception {
        Store.Item photo = favourite("h3share.jpg", Color.BLUE);
        ShareSetting setting = shareSetting(photo);
        // Registration with the share site comes first. Its result goes back to ShareSetting
        // before the options load.
        result(setting, ShareSiteSetting.class, site -> {
            type(site, R.id.edittext_mail, USER + "@mail.example");
            type(site, R.id.edittext_nickname, "Tester");
            click(site, R.id.button_ok);
        });

        ListView items = setting.findViewById(R.id.listview_item);
        // The click is retried inside the wait until a screen has started. peek leaves that Intent
        // in place for next() to take.
        waitFor(() -> {   // the groups row opens once the share options have loaded
            items.performItemClick(null, 1, 0);
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent selectIntent = next(SharePhotoGroupSelectList.class);
        // The select screen is kept as a controller so its lifecycle can be driven again below.
        ActivityController<SharePhotoGroupSelectList> selectScreen = Robolectric.buildActivity(SharePhotoGroupSelectList.class, selectIntent).setup();
        SharePhotoGroupSelectList select = selectScreen.get();
        SharePhotoMemberSelectList members = members(newShareGroup(select, "h3 friends"));
        shadowOf(members).clickMenuItem(R.id.menu_add_member);
        SharePhotoMemberAddList add = nextScreen(SharePhotoMemberAddList.class);
        type(add, R.id.edittext_sharemember_list_name, "Friend");
        type(add, R.id.edittext_sharemember_list_address, "h3friend@mail.example");
        click(add, R.id.button_save);
        // The member is saved on the server before the list is revisited.
        waitFor(() -> shareGroup("h3 friends").members.size() == 1);

        // Running the lifecycle back to resume reloads the groups list, which brings in the new
        // group.
        selectScreen.pause().stop().restart().start().resume();   // back to the groups list
        waitFor(() -> position(select.findViewById(R.id.listview_share_list), item -> shareItem(item, "h3 friends")) >= 0);
        click(select, R.id.button_sharelist_group_select);
        // The multiple selection returns the chosen group to the select screen.
        result(select, SharePhotoGroupSelectListMultiple.class, multiple -> {
            tapRow(multiple.findViewById(R.id.listview_share_list), item -> shareItem(item, "h3 friends"));
            click(multiple, R.id.button_ok);
        });
        waitFor(select::isFinishing);
        // select was built by hand rather than through result(), so its result is passed to
        // ShareSetting here.
        shadowOf(setting).receiveResult(selectIntent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        TestSupport.idle();
        click(setting, R.id.button_ok);
        Store.ShareGroup group = shareGroup("h3 friends");
        // The share is made once the server lists the photo under the group's id; getOrDefault
        // covers a group with no entry yet.
        waitFor(() -> StubServer.shares(USER).getOrDefault(group.id, Collections.emptyList()).contains(photo.id));

        // a deleted photo is no longer among the shared ones
        assertEquals(1, service.getFileManager().deleteFile(photo.id).getStatus());
        // Once the photo is deleted, the share lists are opened through SharePhotoTop.
        photoShare(R.id.linearlayout_toshare_list);
        AbsListView rows = nextScreen(SharePhotoGroupList.class).findViewById(R.id.listview);
        // Three rows of lists. Row 0 counts all shared photos and must read (0) once the only
        // shared photo is deleted.
        waitFor(() -> Browse.rows(rows).size() == 3 && Browse.rows(rows).get(0).contains("(0)"));
    }

    private static boolean photo(Object item, Store.Item photo) {
        // Matches rows of the photo lists by file id.
        return item instanceof BasePhotoList.BaseItem && photo.id.equals(((BasePhotoList.BaseItem) item).fileId);
    }

    private static boolean shows(SharePhotoList list, Store.Item photo) {
        // True once the list shows a row for the photo.
        return position(list.findViewById(R.id.listview), item -> photo(item, photo)) >= 0;
    }

    /** The photo shared, as ShareSetting shares it, in a new group whose member is the account h3friend (invited at
     * another address than the account's); the group's id. */
    private String shareWithFriend(Store.Item photo) {
        // The friend's account exists before the invitation, so the invitation can resolve to it.
        StubServer.addAccount("h3friend", "friendpass1");
        // The owner registers with the share site under a mail address and nickname.
        assertEquals(1, service.getPhotoShareManager().createSiteAcount(USER + "@mail.example", "Tester", null).getStatus());
        // The group, its invited member and the share are made through PhotoShareManager, each
        // call checked for status 1, without any screen.
        String groupId = service.getPhotoShareManager().createShareGroup("h3 family", 1).getGroupId();
        assertEquals(1, service.getPhotoShareManager().addInviteMember(groupId, "Friend", "h3friend@phone.example").getStatus());
        assertEquals(1, service.getPhotoShareManager().action(new String[] {photo.id}, new String[] {groupId}, 0, 0, 0, 1).getStatus());
        return groupId;
    }

    /** The owner's shares: the photos in each list, a shared photo's comments, details and download. */
    @Test
    public void sharedPhotosAreListedCommentedDownloadedStoppedAndSeenByTheInvited() throws Exception {
        Store.Item photo = favourite("h3list.jpg", Color.BLUE);
        String groupId = shareWithFriend(photo);

        // photoTop stays open for the rest of the test and is used again below.
        SharePhotoTop photoTop = photoShare(R.id.linearlayout_toshare_list);
        SharePhotoGroupList lists = nextScreen(SharePhotoGroupList.class);
        AbsListView listRows = lists.findViewById(R.id.listview);
        waitFor(() -> Browse.rows(listRows).size() == 3);
        // The row texts are the assertion message. Row 0 counts all shared photos, here the one.
        assertTrue(Browse.rows(listRows).toString(), Browse.rows(listRows).get(0).contains("(1)"));   // all shared photos
        listRows.performItemClick(null, 0, 0);
        SharePhotoList shared = nextScreen(SharePhotoList.class);
        tapRow(shared.findViewById(R.id.listview), item -> photo(item, photo));
        SharePhotoPreview preview = nextScreen(SharePhotoPreview.class);
        waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_show)).getDrawable() != null);
        click(preview, R.id.button_menu);
        click(preview, R.id.button_download);
        // Browse.local finds the downloaded copy. The wait ends only when its length equals the
        // server's size, so a partial file does not pass.
        waitFor(() -> Browse.local(photo.name) != null && Browse.local(photo.name).length() == photo.size());
        click(preview, R.id.button_detail);
        SharePhotoDetail detail = nextScreen(SharePhotoDetail.class);
        waitFor(() -> detail.findViewById(R.id.textview_no_comment).isShown());   // the comments have loaded
        type(detail, R.id.edittext_comment, "nice view");
        click(detail, R.id.button_add);
        waitFor(() -> StubServer.comments(USER).stream().anyMatch(c -> "nice view".equals(c.text) && photo.id.equals(c.fileId)));
        ListView comments = detail.findViewById(R.id.list_view);
        waitFor(() -> Browse.rows(comments).stream().anyMatch(row -> row.startsWith("Tester|nice view|0|")));   // its author and its replies
        // Tapping a comment row switches the button to replying.
        tapRow(comments, 1);
        waitFor(() -> "Send reply".equals(text(detail, R.id.button_add)));
        shadowOf(detail).clickMenuItem(R.id.menu_info);
        SharePhotoInfo photoInfo = nextScreen(SharePhotoInfo.class);
        TableLayout table = photoInfo.findViewById(R.id.tablelayout_info);
        // Row 0 of the info table holds the file name, which shows the info has loaded.
        waitFor(() -> photo.name.equals(((TextView) table.getChildAt(0).findViewById(R.id.textview_summary)).getText().toString()));
        // The size is shown in KB rounded up: (size + 1023) / 1024. For example, 1500 bytes gives
        // 2 KB and 1024 bytes gives 1.
        assertTrue(Browse.texts(table).contains("|" + (photo.size() + 1023) / 1024 + "KB|"));
        // the picture's size, and the members who may comment (the group allows comments)
        assertEquals("Friend|", Browse.texts(table.getChildAt(5).findViewById(R.id.textview_summary)));
        // Rows 16 and 17 hold the width and height. Joined, they match the 64 by 48 bitmap from
        // favourite.
        assertEquals("64|48|", Browse.texts(table.getChildAt(16).findViewById(R.id.textview_summary)) + Browse.texts(table.getChildAt(17).findViewById(R.id.textview_summary)));

        // stopping the share moves the photo to the stopped list
        ShareSetting setting = shareSetting(photo);
        // The wait ensures the options have loaded past row 2 before its button is tapped.
        ListView options = setting.findViewById(R.id.listview_item);
        waitFor(() -> options.getAdapter() != null && options.getAdapter().getCount() > 2);
        tapIn(options, 2, R.id.button);
        // The group's share list empties once the stop reaches the server.
        waitFor(() -> StubServer.shares(USER).get(groupId).isEmpty());
        // photoTop is still alive from the start, so its row is tapped again without going through
        // Home.
        click(photoTop, R.id.linearlayout_toshare_list);
        AbsListView stoppedRows = nextScreen(SharePhotoGroupList.class).findViewById(R.id.listview);
        // Row 2 of the lists counts stopped photos. The click passes 2 as both position and id.
        waitFor(() -> Browse.rows(stoppedRows).size() == 3 && Browse.rows(stoppedRows).get(2).contains("(1)"));
        stoppedRows.performItemClick(null, 2, 2);
        SharePhotoList stopped = nextScreen(SharePhotoList.class);
        waitFor(() -> shows(stopped, photo));
    }

    @Test
    public void theInvitedRegistersFromTheMailLinkAndSeesThePhotosSharedWithThem() throws Exception {
        Store.Item photo = favourite("h3mail.jpg", Color.BLUE), second = favourite("h3mail2.jpg", Color.RED);
        String groupId = shareWithFriend(photo);
        assertEquals(1, service.getPhotoShareManager().action(new String[] {second.id}, new String[] {groupId}, 0, 0, 0, 1).getStatus());
        assertEquals(1, service.getPhotoShareManager().addSharePhotoComment(photo.id, null, "from the owner").getStatus());

        // the link in the invitation mail: Main (and DummyHome) hand its extras on to Home, which registers the
        // invited user with the share site (taking up the invitation) and then opens the photos shared with them
        logIn("h3friend", "friendpass1");
        // sharer is the owner's id. invite is the first member key of the owner's first group, the
        // id an invitation link carries.
        String sharer = StubServer.cocoaId(USER), invite = StubServer.shareGroups(USER).get(0).members.keySet().iterator().next();
        // The VIEW Intent carries an empty SHARE_M_ID and the two ids as query parameters.
        start(SharePhotoMail.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://service.example/sharephoto?SHARE_M_ID=&SHARED_M_ID=" + sharer + "&INVITE_M_ID=" + invite)));
        Intent main = next(Main.class);
        // home() gets Main's Intent as its extras, so Home receives what the link carried.
        Home home = home(main);
        // The invited account registers with the share site under its own address before its
        // shared photos open.
        result(home, ShareSiteSetting.class, site -> {
            type(site, R.id.edittext_mail, "h3friend@mail.example");
            type(site, R.id.edittext_nickname, "Friend");
            click(site, R.id.button_ok);
        });
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));   // no progress window left
        Intent list = next(SharePhotoList.class);
        // The list opened from the link is the sharer's, by the group_or_member_id extra.
        assertEquals(sharer, list.getStringExtra("group_or_member_id"));
        SharePhotoList fromMail = start(SharePhotoList.class, list);
        waitFor(() -> shows(fromMail, photo));

        photoShare(R.id.linearlayout_shared_list);
        AbsListView sharers = nextScreen(SharePhotoMemberList.class).findViewById(R.id.listview);
        // Two sharer rows, each counting two photos: the first and the second shared photo.
        waitFor(() -> Browse.rows(sharers).size() == 2);
        assertTrue(Browse.rows(sharers).toString(), Browse.rows(sharers).get(0).contains("(2)") && Browse.rows(sharers).get(1).contains("(2)"));
        sharers.performItemClick(null, 0, 0);
        SharePhotoList all = nextScreen(SharePhotoList.class);
        waitFor(() -> shows(all, photo));

        // the preview goes on to the list's next photo; the owner's comment is not the invited's to delete
        tapRow(all.findViewById(R.id.listview), item -> photo(item, photo));
        SharePhotoPreview preview = nextScreen(SharePhotoPreview.class);
        // The next button shows only once a further photo exists in the list.
        waitFor(() -> photo.name.equals(text(preview, R.id.textview_title)) && preview.findViewById(R.id.button_next).isShown());
        click(preview, R.id.button_next);
        // After next the title is the second photo, and prev is shown.
        waitFor(() -> second.name.equals(text(preview, R.id.textview_title)) && preview.findViewById(R.id.button_prev).isShown());
        click(preview, R.id.button_prev);
        waitFor(() -> photo.name.equals(text(preview, R.id.textview_title)));
        click(preview, R.id.button_menu);
        click(preview, R.id.button_detail);
        ListView comments = nextScreen(SharePhotoDetail.class).findViewById(R.id.list_view);
        // The owner's comment is listed with the owner's nickname and 0 replies.
        waitFor(() -> Browse.rows(comments).stream().anyMatch(row -> row.startsWith("Tester|from the owner|0|")));
        // No comment row contains the B56 string between separators.
        assertTrue(Browse.rows(comments).stream().noneMatch(row -> row.contains("|" + app.getString(R.string.B56) + "|")));

        // the owner sees the member registered with the share site
        logIn(USER, TestSupport.PASSWORD);
        // Back as the owner, the group's member list is reached through the group info icon.
        photoShare(R.id.linearlayout_shared_group_list);
        AbsListView groups = nextScreen(SharePhotoGroupSelectList.class).findViewById(R.id.listview_share_list);
        tapIn(groups, item -> shareItem(item, "h3 family"), R.id.imageview_share_listitem_info);
        AbsListView members = members(nextScreen(SharePhotoGroupInfo.class)).findViewById(R.id.listview_share_list);
        waitFor(() -> position(members, item -> shareItem(item, "Friend")) >= 0);
        // The item's position is looked up again after the wait, and its icon id must be the
        // registered-member icon.
        assertEquals(R.drawable.ic_member_registered, ((ShareSelectList.ShareListItem) members.getAdapter().getItem(position(members, item -> shareItem(item, "Friend")))).getIconId());
    }

    // ------------------------------------------------------------------ publishing

    private static void loaded() {
        // Returns only after some dialog has appeared and is no longer showing, which is taken as
        // the end of the screen's load.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a row of the settings list, shown as the list shows it when scrolled to. */
    private static void tapSetting(Activity screen, int position) {
        ListView rows = screen.findViewById(R.id.listview_item);
        // getView builds the row for that position once before the click, as the list would when
        // scrolled to it.
        rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(null, position, 0);
        TestSupport.idle();
    }

    /** PublicSetting of the photo, from the preview's share menu. */
    private PublicSetting publicSetting(Store.Item photo) {
        // Same path as shareSetting, through the public button of the share menu.
        PhotoPreview preview = preview(photo);
        click(preview, R.id.button_share_menu);
        click(preview, R.id.button_photo_public);
        return nextScreen(PublicSetting.class);
    }

    @Test
    public void photoIsPublishedWithOptionsAfterTheTermsAndUnpublished() throws Exception {
        Store.Item photo = favourite("h4pub.jpg", Color.BLUE);
        PublicSetting setting = publicSetting(photo);
        // The terms screen opens first and must be accepted before any option is set.
        result(setting, PhotoFriendConfirm.class, terms -> {
            assertTrue(((TextView) terms.findViewById(R.id.text)).getText().toString().startsWith("Photo friends: terms"));
            click(terms, R.id.button_ok);
        });
        // The options are set only once the screen's load has ended.
        loaded();
        tapSetting(setting, 3);    // photo friends
        tapSetting(setting, 8);    // camera details: off
        click(setting, R.id.button_ok);
        // The publish reaches the server as privacy settings keyed by the photo id.
        waitFor(() -> StubServer.privacy(USER).containsKey(photo.id));
        // Turning off camera details stores "1" under phfr:hideexif.
        assertEquals("1", StubServer.privacy(USER).get(photo.id).get("phfr:hideexif"));

        // a public photo opens its edit screen; its full settings connect an SNS account with the member's token
        PublicSetting edit = publicSetting(photo);
        // Opening PublicSetting for a photo that is already public shows its edit rows.
        ListView editRows = edit.findViewById(R.id.listview_item);
        loaded();
        // Row 3's button opens the full settings as a second PublicSetting.
        tapIn(editRows, 3, R.id.button);
        PublicSetting full = nextScreen(PublicSetting.class);
        loaded();
        // Row 4's button in the full settings starts the SNS permission screen.
        tapIn(full.findViewById(R.id.listview_item), 4, R.id.button);
        Intent perm = next(PublicSettingSnsPerm.class);
        // The data string must carry an m_id starting with m and a token of word characters and
        // dashes. The string is the assertion message.
        assertTrue(perm.getDataString(), perm.getDataString().matches(".*mp-request-tw-perm\\?m_id=m\\w+&m_token=[\\w-]+&.*"));
        PublicSettingSnsPerm page = start(PublicSettingSnsPerm.class, perm);
        // The permission screen loads exactly that URL in its WebView.
        assertEquals(perm.getDataString(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        // Row 2 of the edit screen unpublishes once confirmed, removing the photo's privacy entry.
        tapIn(editRows, 2, R.id.button);
        confirm(true);
        waitFor(() -> !StubServer.privacy(USER).containsKey(photo.id));
    }

    @Test
    public void publicSettingFromTheUploadScreenKeepsTheOptionsItWasGiven() {
        // The extras set camera and allow download to 1, as the upload screen would pass them.
        PublicSetting setting = start(PublicSetting.class, new Intent(app, PublicSetting.class)
                .putExtra("public_setting_camera", 1).putExtra("public_setting_allow_download", 1));
        result(setting, PhotoFriendConfirm.class, terms -> click(terms, R.id.button_ok));
        loaded();
        click(setting, R.id.button_ok);
        Intent options = shadowOf(setting).getResultIntent();
        // The default -1 makes a missing extra fail, so both options must come back unchanged.
        assertEquals(1, options.getIntExtra("public_setting_camera", -1));
        assertEquals(1, options.getIntExtra("public_setting_allow_download", -1));
    }

    // ------------------------------------------------------------------ members

    @Test
    public void shareMembersComeFromTheAddressBookAndOtherGroupsAndGroupsAreRenamedAndDeleted() {
        // The account registers with the share site first, so the photo share screens are open to
        // it.
        assertEquals(1, service.getPhotoShareManager().createSiteAcount(USER + "@mail.example", "Tester", null).getStatus());
        ContentValues raw = new ContentValues();
        // A raw contact is inserted, and its id links the Data rows below.
        long contact = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        for (String[] row : new String[][] {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Aiko"},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "aiko@mail.example"}}) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
            v.put(ContactsContract.Data.MIMETYPE, row[0]);
            v.put(ContactsContract.Data.DATA1, row[1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }

        photoShare(R.id.linearlayout_shared_group_list);
        SharePhotoGroupSelectList groups = nextScreen(SharePhotoGroupSelectList.class);
        SharePhotoMemberSelectList club = members(newShareGroup(groups, "h3 club"));
        shadowOf(club).clickMenuItem(R.id.menu_add_member);
        SharePhotoMemberAddList add = nextScreen(SharePhotoMemberAddList.class);
        click(add, R.id.button_sharemember_add_from_addressbook);
        // The address book picker returns the chosen contact to the add screen, which then saves
        // it as a member.
        result(add, ShareMemberAddressBookSelectList.class, book -> {
            tapRow(book.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
            click(book, R.id.button_ok);
        });
        click(add, R.id.button_save);
        // The new member is recognised on the server by the contact's address under
        // phfr:mail_address.
        waitFor(() -> shareGroup("h3 club").members.values().stream().anyMatch(m -> "aiko@mail.example".equals(m.get("phfr:mail_address"))));

        // The second group is made from the same groups list as the first.
        SharePhotoGroupInfo team = newShareGroup(groups, "h3 team");
        SharePhotoMemberSelectList teamMembers = members(team);
        shadowOf(teamMembers).clickMenuItem(R.id.menu_add_member_from_other);
        // Adding from other groups offers the members of existing groups, without the group create
        // and select buttons.
        SharePhotoMemberAddSelectOthersList others = nextScreen(SharePhotoMemberAddSelectOthersList.class);
        assertHidden(others, R.id.button_sharelist_group_create, R.id.button_sharelist_group_select);
        tapRow(others.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
        click(others, R.id.button_ok);
        waitFor(() -> shareGroup("h3 team").members.size() == 1);

        shadowOf(teamMembers).clickMenuItem(R.id.menu_remove_member);
        SharePhotoMemberRemoveSelectList remove = nextScreen(SharePhotoMemberRemoveSelectList.class);
        // The remove list states that removing applies to this group only.
        waitFor(() -> Browse.rows(remove.findViewById(R.id.listview_share_list)).toString().contains("Aiko|Removed from h3 team only;"));
        tapRow(remove.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
        click(remove, R.id.button_ok);
        confirm(true);
        waitFor(() -> shareGroup("h3 team").members.isEmpty());

        // The group is renamed from its info screen's name field and setting button.
        type(team, R.id.edittext_share_photo_group_name, "h3 crew");
        click(team, R.id.button_share_photo_group_setting);
        waitFor(() -> shareGroup("h3 crew") != null);
        // The rename's load must end before the menu deletes the group.
        loaded();
        shadowOf(team).clickMenuItem(R.id.menu_remove_member);
        confirm(true);
        // The toast confirms deletion, and the group's name then matches nothing on the server.
        waitFor(() -> "The group was deleted.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shareGroup("h3 crew"));
    }

    @Test
    public void aLinkedSnsShowsItsCheckboxTakesThePublishAndIsUnlinkedByRevoke() throws Exception {
        Store.Item photo = favourite("h4sns.jpg", Color.GREEN);
        PublicSetting setting = publicSetting(photo);
        result(setting, PhotoFriendConfirm.class, terms -> click(terms, R.id.button_ok));
        loaded();
        ListView rows = setting.findViewById(R.id.listview_item);
        // Row 5 shows a connect button while no account is linked.
        tapIn(rows, 5, R.id.button);    // Facebook: connect
        // the WebView loads the sign-in page; the share site sends it on to account-sns/, which ends the screen
        Intent perm = next(PublicSettingSnsPerm.class);
        PublicSettingSnsPerm page = start(PublicSettingSnsPerm.class, perm);
        WebView web = page.findViewById(R.id.webview);
        // The first URL the WebView loaded is fetched with redirects off, so that its redirect
        // target can be read.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        // The Location header is given to the WebViewClient's onPageStarted as the next page. The
        // screen must then be finishing.
        shadowOf(web).getWebViewClient().onPageStarted(web, signIn.getHeaderField("Location"), null);
        assertTrue(page.isFinishing());
        // Its result code goes back to PublicSetting with no data.
        shadowOf(setting).receiveResult(perm, shadowOf(page).getResultCode(), null);
        loaded();
        // Once linked, row 5 shows a checkbox in place of the button, already checked.
        waitFor(() -> shownRow(rows, 5).findViewById(R.id.checkbox).isShown());
        assertTrue(((CheckBox) shownRow(rows, 5).findViewById(R.id.checkbox)).isChecked());
        click(setting, R.id.button_ok);
        waitFor(() -> StubServer.privacy(USER).containsKey(photo.id));
        // The publish stores "2" under phfr:sns_id for the linked account.
        assertEquals("2", StubServer.privacy(USER).get(photo.id).get("phfr:sns_id"));

        // the published photo's full settings: tapping the linked account revokes it, and Connect comes back
        ListView editRows = publicSetting(photo).findViewById(R.id.listview_item);
        loaded();
        // Row 4 of the edit screen opens the full settings.
        tapIn(editRows, 4, R.id.button);
        ListView full = nextScreen(PublicSetting.class).findViewById(R.id.listview_item);
        loaded();
        // The title view of row 5 is tapped. After confirming and loading, the connect button
        // comes back.
        tapIn(full, 5, android.R.id.title);
        confirm(true);
        loaded();
        waitFor(() -> shownRow(full, 5).findViewById(R.id.button).isShown());
    }

    /** ShareSetting of a photo shared before this tablet knew of the account's registration shows the photo's groups
     * and options at once; a change reaches the server and shows on reopening. */
    @Test
    public void shareSettingShowsThePhotosGroupsAndOptionsAndTheirChangeOnReopening() throws Exception {
        Store.Item photo = favourite("h3opt.jpg", Color.BLUE);
        String groupId = shareWithFriend(photo);
        // The same share is repeated with a different first option, as happens before this tablet
        // knows of the registration.
        assertEquals(1, service.getPhotoShareManager().action(new String[] {photo.id}, new String[] {groupId}, 1, 0, 0, 1).getStatus());
        ShareSetting setting = shareSetting(photo);
        // OK is enabled once the options have loaded, so they are read only after that.
        waitFor(() -> setting.findViewById(R.id.button_ok).isEnabled());
        assertEquals("h3 family|0111", shareOptions(setting));   // camera details hidden, download allowed
        // Rows 4 and 7 are the first and last of the four options. Tapping them turns "0111" into
        // "1110".
        tapSetting(setting, 4);
        tapSetting(setting, 7);
        click(setting, R.id.button_ok);
        waitFor(setting::isFinishing);
        ShareSetting again = shareSetting(photo);
        waitFor(() -> again.findViewById(R.id.button_ok).isEnabled());
        // A fresh ShareSetting reads the options back from the server, so the change shows on
        // reopening.
        assertEquals("h3 family|1110", shareOptions(again));
    }

    private static String shareOptions(ShareSetting setting) {
        ListView rows = setting.findViewById(R.id.listview_item);
        // Row 1's texts, split on |, give the group name at index 1.
        StringBuilder s = new StringBuilder(Browse.texts(rows.getAdapter().getView(1, null, rows)).split("\\|")[1] + "|");
        for (int i = 4; i < 8; i++) {
            // Rows 4 to 7 each hold a CheckBox as the first child of widget_frame. The result is
            // the name, a |, and four digits, for example "h3 family|0111".
            ViewGroup frame = rows.getAdapter().getView(i, null, rows).findViewById(android.R.id.widget_frame);
            s.append(((CheckBox) frame.getChildAt(0)).isChecked() ? 1 : 0);
        }
        return s.toString();
    }

    /** The invited member's screens follow the sharer's options: no download, camera details and shot date hidden, and
     * no comments where the member's group allows none (another group of the photo allowing them). */
    @Test
    public void theInvitedSeesWhatTheSharersOptionsAllow() throws Exception {
        Store.Item photo = favourite("h3deny.jpg", Color.BLUE);
        shareWithFriend(photo);
        PhotoShareManager share = service.getPhotoShareManager();
        // quiet is made with 0 and others with 1. The friend is invited only to quiet.
        String quiet = share.createShareGroup("h3 quiet", 0).getGroupId(), others = share.createShareGroup("h3 others", 1).getGroupId();
        assertEquals(1, share.addInviteMember(quiet, "Friend", "h3friend@phone.example").getStatus());
        assertEquals(1, share.addInviteMember(others, "Other", "other@phone.example").getStatus());
        // The photo is shared with both groups in one call.
        assertEquals(1, share.action(new String[] {photo.id}, new String[] {quiet, others}, 1, 1, 0, 0).getStatus());
        logIn("h3friend", "friendpass1");
        // The friend registers with the share site under the address it was invited at.
        assertEquals(1, service.getPhotoShareManager().createSiteAcount("h3friend@phone.example", "Friend", null).getStatus());

        photoShare(R.id.linearlayout_shared_list);
        AbsListView sharers = nextScreen(SharePhotoMemberList.class).findViewById(R.id.listview);
        waitFor(() -> Browse.rows(sharers).size() == 2);
        // Row 1 is the sharer's own list.
        sharers.performItemClick(null, 1, 1);   // the sharer's own list
        SharePhotoList list = nextScreen(SharePhotoList.class);
        tapRow(list.findViewById(R.id.listview), item -> photo(item, photo));
        SharePhotoPreview preview = nextScreen(SharePhotoPreview.class);
        waitFor(() -> photo.name.equals(text(preview, R.id.textview_title)));
        click(preview, R.id.button_menu);
        // Neither download nor edit is enabled in the preview's menu.
        assertFalse(preview.findViewById(R.id.button_download).isEnabled() || preview.findViewById(R.id.button_edit).isEnabled());
        click(preview, R.id.button_detail);
        SharePhotoDetail detail = nextScreen(SharePhotoDetail.class);
        // The comment area is checked only after the comments have loaded.
        waitFor(() -> detail.findViewById(R.id.textview_no_comment).isShown());
        // The friend's group allows no comments, so the comment field and its button are hidden.
        assertHidden(detail, R.id.edittext_comment, R.id.button_add);
        assertFalse(detail.findViewById(R.id.button_download).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.menu_info);
        SharePhotoInfo info = nextScreen(SharePhotoInfo.class);
        TableLayout table = info.findViewById(R.id.tablelayout_info);
        waitFor(() -> photo.name.equals(((TextView) table.getChildAt(0).findViewById(R.id.textview_summary)).getText().toString()));
        // Row 5 lists only the member of the group that allows comments.
        assertEquals("Other|", Browse.texts(table.getChildAt(5).findViewById(R.id.textview_summary)));
        // Rows 7 and 16 of the info table are hidden, and download stays disabled.
        assertFalse(table.getChildAt(7).isShown() || table.getChildAt(16).isShown() || info.findViewById(R.id.button_download).isEnabled());
    }

    // ------------------------------------------------------------------ naming a face after a person

    /** PersonalGroupList as a tap on a face box of the photo opens it (PhotoPreview.mfbcListener). */
    private PersonalGroupList faceBox(Store.Item photo) {
        // Eight box coordinates and the photo's id and name, with the flags a face box tap passes.
        PersonalGroupList faces = start(PersonalGroupList.class, new Intent(app, PersonalGroupList.class)
                .putExtra("coordinates", new int[] {10, 10, 30, 10, 10, 30, 30, 30}).putExtra("file_id", photo.id)
                .putExtra("file_name", photo.name).putExtra("can_create", true).putExtra("needs_one", true)
                .putExtra("overwrite", false).putExtra("update_person", true));
        // mNameList is read by reflection; it stays null until the persons have loaded.
        waitFor(() -> ReflectionHelpers.getField(faces, "mNameList") != null);   // the persons have loaded
        return faces;
    }

    /** A face named after a person who is listed below another (the list is sorted by name) is tagged with that person. */
    @Test
    public void aFaceNamedAfterAListedPersonIsTaggedWithThatPerson() throws Exception {
        Store.Item photo = favourite("h2zed.jpg", Color.rgb(224, 172, 140)), other = favourite("h2amy.jpg", Color.BLUE);
        // Two persons on another photo, each with one face box. Sorted by name, Amy comes before
        // Zed.
        assertEquals(1, service.getPersonTagManager().addPerson("Zed", other.id, "1_1_2_1_1_2_2_2").getStatus());
        assertEquals(1, service.getPersonTagManager().addPerson("Amy", other.id, "3_3_4_3_3_4_4_4").getStatus());
        String zed = StubServer.persons(USER).stream().filter(p -> "Zed".equals(p.name)).findFirst().get().id;
        PersonalGroupList faces = faceBox(photo);
        type(faces, R.id.edittext_create_person, "Zed");
        click(faces, R.id.button_create_person);
        // Typing an existing person's name asks whether to use that person, and the screen
        // finishes after yes.
        confirm(true);   // use this person
        waitFor(faces::isFinishing);
        // The photo's faces hold exactly the existing person's id, so no new person was made.
        assertEquals(Collections.singletonList(zed), StubServer.file(USER, photo.name).faces);
    }

    /** The name "Unknown" asks, as a listed person's name does; with no such person a yes leaves the screen as it was. */
    @Test
    public void theUnknownNameWithNoSuchPersonLeavesTheScreenAsItWas() throws Exception {
        Store.Item photo = favourite("h2unknown.jpg", Color.rgb(224, 172, 140));
        PersonalGroupList faces = faceBox(photo);
        // F131 is the name that asks even though no person has it.
        type(faces, R.id.edittext_create_person, app.getString(R.string.F131));
        click(faces, R.id.button_create_person);
        confirm(true);
        // After yes the screen stays open, and neither a person nor a face tag was created.
        assertFalse(faces.isFinishing());
        assertTrue(StubServer.persons(USER).isEmpty() && StubServer.file(USER, photo.name).faces.isEmpty());
    }
}
