package jp.co.ralsanor.mypocket.tablet.share;

import static jp.co.ralsanor.mypocket.TestSupport.click;
import static jp.co.ralsanor.mypocket.TestSupport.confirm;
import static jp.co.ralsanor.mypocket.TestSupport.next;
import static jp.co.ralsanor.mypocket.TestSupport.position;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.screen;
import static jp.co.ralsanor.mypocket.TestSupport.start;
import static jp.co.ralsanor.mypocket.TestSupport.tapRow;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.type;
import static jp.co.ralsanor.mypocket.tablet.upload.UiSteps.uploadPhoto;
import static jp.co.ralsanor.mypocket.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.Home;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.list.BasePhotoList;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupCreate;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupEditName;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupInfo;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskGroupListSelect;
import jp.co.ralsanor.mypocket.tablet.share.disk.ShareDiskMemberAddList;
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
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoGroupSelectListMultiple;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoInfo;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoPreview;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMail;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberAddList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberAddSelectOthersList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberRemoveSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.SharePhotoMemberSelectList;
import jp.co.ralsanor.mypocket.tablet.share.photo.ShareSiteSetting;
import stubserver.Store;
import stubserver.StubServer;

/** H1-H4: disk share groups, person tags, photo sharing and publishing. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private static final String USER = TestSupport.USER;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StubServer.reset();   // each test registers with the share and photo-friend sites as a new user does
        TestSupport.loggedInUser();
    }

    private static Store.DiskGroup diskGroup(String name) {
        for (Store.DiskGroup g : StubServer.diskGroups()) {
            if (name.equals(g.name) && !g.broken) return g;
        }
        return null;
    }

    private static boolean shareItem(Object item, String name) {
        return item instanceof ShareSelectList.ShareListItem && name.equals(((ShareSelectList.ShareListItem) item).getName());
    }

    @Test
    public void diskShareGroupIsCreatedListedEditedSharedAndDeleted() {
        ShareTop top = start(ShareTop.class, null);
        click(top, R.id.linearlayout_disk_share);
        Intent listIntent = next();
        ShareDiskGroupListSelect list = start(ShareDiskGroupListSelect.class, listIntent);
        click(list, R.id.button_create_new_group);
        Intent createIntent = next();
        assertEquals(ShareDiskGroupCreate.class.getName(), screen(createIntent));

        ShareDiskGroupCreate create = start(ShareDiskGroupCreate.class, createIntent);
        type(create, R.id.edittext_sharegroup_create_name, "h1 team");
        type(create, R.id.edittext_sharegroup_create_summary, "holiday photos");
        type(create, R.id.edittext_sharegroup_create_capacity, "999999999");   // more than is free
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.H303).split("%")[0]));
        type(create, R.id.edittext_sharegroup_create_capacity, "5");
        click(create, R.id.button_sharegroup_create);
        Intent members = next();
        assertEquals(ShareDiskMemberAddList.class.getName(), screen(members));
        Store.DiskGroup group = diskGroup("h1 team");
        assertEquals("holiday photos", group.summary);

        StubServer.addAccount("h1friend", "friendpass1");
        ShareDiskMemberAddList add = start(ShareDiskMemberAddList.class, members);
        type(add, R.id.edittext_sharemember_list_address, "h1friend@mail.example");
        click(add, R.id.button_save);
        waitFor(() -> group.members.contains("h1friend"));

        list = start(ShareDiskGroupListSelect.class, listIntent);
        AbsListView rows = list.findViewById(R.id.listview_share_list);
        tapRow(rows, item -> shareItem(item, "h1 team"));
        Intent files = next();
        assertEquals(FileList.class.getName(), screen(files));
        assertEquals(group.id, files.getStringExtra("sharegroup_id"));

        ShareDiskGroupInfo info = start(ShareDiskGroupInfo.class, new Intent(app, ShareDiskGroupInfo.class).putExtra("group_id", group.id));
        AbsListView infoRows = info.findViewById(R.id.listview_sharegroup_edit);
        waitFor(() -> infoRows.getAdapter() != null && infoRows.getAdapter().getCount() == 5);
        infoRows.performItemClick(null, 0, 0);
        ShareDiskGroupEditName rename = start(ShareDiskGroupEditName.class, next());
        type(rename, R.id.edittext_comment, "h1 crew");
        click(rename, R.id.button_comment_edit_setting);
        waitFor(() -> "h1 crew".equals(group.name));

        ShareDiskMemberRemoveList remove = start(ShareDiskMemberRemoveList.class, new Intent(app, ShareDiskMemberRemoveList.class)
                .putExtra("group_id", group.id).putExtra("group_name", "h1 crew"));
        tapRow(remove.findViewById(R.id.listview_share_list), item -> shareItem(item, "h1friend"));
        click(remove, R.id.button_ok);
        confirm(true);
        waitFor(() -> group.members.isEmpty());

        ShareDiskGroupInfo owner = start(ShareDiskGroupInfo.class, new Intent(app, ShareDiskGroupInfo.class).putExtra("group_id", group.id));
        AbsListView ownerRows = owner.findViewById(R.id.listview_sharegroup_edit);
        waitFor(() -> ownerRows.getAdapter() != null && ownerRows.getAdapter().getCount() == 5);
        shadowOf(owner).clickMenuItem(R.id.menu_remove_member);
        confirm(true);
        waitFor(() -> group.broken);
        assertNull(diskGroup("h1 crew"));
    }

    private static boolean person(Object item, String name) {
        return item instanceof BasePersonList.PersonItem && name.equals(((BasePersonList.PersonItem) item).name);
    }

    @Test
    public void personTagsAreCreatedListedGroupedRenamedAndDeleted() {
        Store.Item photo = uploadPhoto("h2face.jpg");
        PersonalGroupList faces = start(PersonalGroupList.class, new Intent(app, PersonalGroupList.class)
                .putExtra("coordinates", new int[] {10, 10, 40, 40}).putExtra("file_id", photo.id)
                .putExtra("file_name", photo.name).putExtra("can_create", true).putExtra("needs_one", true)
                .putExtra("overwrite", false).putExtra("update_person", true));
        type(faces, R.id.edittext_create_person, "Hana");
        click(faces, R.id.button_create_person);
        waitFor(() -> StubServer.persons(USER).stream().anyMatch(p -> "Hana".equals(p.name) && p.faceFiles.contains(photo.id)));
        String hanaId = StubServer.persons(USER).stream().filter(p -> "Hana".equals(p.name)).findFirst().get().id;

        PersonalTagList persons = start(PersonalTagList.class, null);
        AbsListView personRows = persons.findViewById(R.id.listview);
        waitFor(() -> position(personRows, item -> person(item, "Hana")) >= 0);

        PersonalTagList groups = start(PersonalTagList.class, new Intent(app, PersonalTagList.class).putExtra("is_personal_group", true));
        click(groups, R.id.person_list_create);
        PersonalGroupCreate create = start(PersonalGroupCreate.class, next());
        type(create, R.id.edittext_personal_group_name, "h2 family");
        click(create, R.id.textview_personal_list);
        Intent pickIntent = next();
        PersonalGroupList pick = start(PersonalGroupList.class, pickIntent);
        tapRow(pick.findViewById(R.id.listview), item -> person(item, "Hana"));
        click(pick, R.id.button_ok);
        shadowOf(create).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        click(create, R.id.button_personal_function);
        waitFor(() -> StubServer.personGroups(USER).stream().anyMatch(g -> "h2 family".equals(g.name) && g.faceIds.contains(hanaId)));
        String groupId = StubServer.personGroups(USER).stream().filter(g -> "h2 family".equals(g.name)).findFirst().get().id;

        PersonalGroupEdit edit = start(PersonalGroupEdit.class, new Intent(app, PersonalGroupEdit.class)
                .putExtra("is_personal_group", true).putExtra("group_name", "h2 family").putExtra("group_id", groupId));
        waitFor(() -> ((TextView) edit.findViewById(R.id.edittext_personal_group_name)).getText().length() > 0);
        type(edit, R.id.edittext_personal_group_name, "h2 relatives");
        click(edit, R.id.button_personal_function);
        waitFor(() -> StubServer.personGroups(USER).stream().anyMatch(g -> "h2 relatives".equals(g.name)));

        PersonalGroupEdit delete = start(PersonalGroupEdit.class, new Intent(app, PersonalGroupEdit.class)
                .putExtra("is_personal_group", true).putExtra("group_name", "h2 relatives").putExtra("group_id", groupId));
        shadowOf(delete).clickMenuItem(R.id.menu_delete);
        confirm(true);
        waitFor(() -> StubServer.personGroups(USER).stream().noneMatch(g -> groupId.equals(g.id)));
    }

    private static Store.ShareGroup shareGroup(String name) {
        for (Store.ShareGroup g : StubServer.shareGroups(USER)) {
            if (name.equals(g.name)) return g;
        }
        return null;
    }

    /** The screen opened for a result, run until it returns it to its caller. */
    private static <T extends Activity> T result(Activity caller, Intent opened, Class<T> cls, java.util.function.Consumer<T> steps) {
        T screen = start(cls, opened);
        steps.accept(screen);
        waitFor(screen::isFinishing);
        shadowOf(caller).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.idle();
        return screen;
    }

    @Test
    public void photoIsSharedWithANewGroupAfterRegistrationAndCommented() {
        Store.Item photo = uploadPhoto("h3share.jpg");
        StubServer.addAccount("h3friend", "friendpass1");
        ShareSetting setting = start(ShareSetting.class, new Intent(app, ShareSetting.class)
                .putExtra("share_setting_file_id", new String[] {photo.id})
                .putExtra("share_setting_file_name", new String[] {photo.name}));
        result(setting, next(), ShareSiteSetting.class, site -> {
            type(site, R.id.edittext_mail, USER + "@mail.example");
            type(site, R.id.edittext_nickname, "Tester");
            click(site, R.id.button_ok);
        });

        SharePhotoGroupSelectList groups = start(SharePhotoGroupSelectList.class, null);
        click(groups, R.id.button_sharelist_group_create);
        SharePhotoGroupCreate create = start(SharePhotoGroupCreate.class, next());
        type(create, R.id.edittext_share_photo_group_name, "h3 friends");
        ((Spinner) create.findViewById(R.id.spinner_share_photo_group_comment)).setSelection(1);
        TestSupport.idle();
        click(create, R.id.button_create);
        waitFor(() -> shareGroup("h3 friends") != null);
        SharePhotoGroupInfo info = start(SharePhotoGroupInfo.class, next());
        click(info, R.id.imageview_share_photo_group_member_edit);
        SharePhotoMemberSelectList members = start(SharePhotoMemberSelectList.class, next());
        shadowOf(members).clickMenuItem(R.id.menu_add_member);
        SharePhotoMemberAddList add = start(SharePhotoMemberAddList.class, next());
        type(add, R.id.edittext_sharemember_list_name, "Friend");
        type(add, R.id.edittext_sharemember_list_address, "h3friend@mail.example");
        click(add, R.id.button_save);
        waitFor(() -> shareGroup("h3 friends").members.size() == 1);

        ListView items = setting.findViewById(R.id.listview_item);
        waitFor(() -> {   // the groups row opens once the share options have loaded
            items.performItemClick(null, 1, 0);
            return shadowOf(setting).peekNextStartedActivity() != null;
        });
        result(setting, next(), SharePhotoGroupSelectList.class, select -> {
            AbsListView rows = select.findViewById(R.id.listview_share_list);
            waitFor(() -> position(rows, item -> shareItem(item, "h3 friends")) >= 0);
            click(select, R.id.button_sharelist_group_select);
            result(select, next(), SharePhotoGroupSelectListMultiple.class, multiple -> {
                tapRow(multiple.findViewById(R.id.listview_share_list), item -> shareItem(item, "h3 friends"));
                click(multiple, R.id.button_ok);
            });
        });
        click(setting, R.id.button_ok);
        Store.ShareGroup group = shareGroup("h3 friends");
        waitFor(() -> StubServer.shares(USER).getOrDefault(group.id, java.util.Collections.emptyList()).contains(photo.id));

        SharePhotoList shared = start(SharePhotoList.class, new Intent(app, SharePhotoList.class).putExtra("title", "h3 friends")
                .putExtra("my_share", true).putExtra("group_or_member_id", group.id).putExtra("share_photo_mode", 2));
        AbsListView photos = shared.findViewById(R.id.listview);
        tapRow(photos, item -> item instanceof BasePhotoList.BaseItem && photo.id.equals(((BasePhotoList.BaseItem) item).fileId));
        SharePhotoPreview preview = start(SharePhotoPreview.class, next());
        waitFor(() -> ((ImageView) preview.findViewById(R.id.imageview_show)).getDrawable() != null);
        click(preview, R.id.button_detail);
        SharePhotoDetail detail = start(SharePhotoDetail.class, next());
        type(detail, R.id.edittext_comment, "nice view");
        click(detail, R.id.button_add);
        waitFor(() -> StubServer.comments(USER).stream().anyMatch(c -> "nice view".equals(c.text) && photo.id.equals(c.fileId)));
        shadowOf(detail).clickMenuItem(R.id.menu_info);
        SharePhotoInfo photoInfo = start(SharePhotoInfo.class, next());
        TableLayout table = photoInfo.findViewById(R.id.tablelayout_info);
        waitFor(() -> photo.name.equals(((TextView) table.getChildAt(0).findViewById(R.id.textview_summary)).getText().toString()));

        // the link in an invitation mail: Main (and DummyHome) hand its extras on to Home, which opens the shared photos
        SharePhotoMail mail = start(SharePhotoMail.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://service.example/sharephoto?SHARE_M_ID=&SHARED_M_ID=h3sharer&INVITE_M_ID=")));
        Intent main = next();
        assertEquals(Main.class.getName(), screen(main));
        Home home = start(Home.class, new Intent(app, Home.class).putExtras(main));
        Intent list = next();
        assertEquals(SharePhotoList.class.getName(), screen(list));
        assertEquals("h3sharer", list.getStringExtra("group_or_member_id"));
    }

    private static Intent publicIntent(Store.Item photo, int state) {
        return new Intent(RuntimeEnvironment.getApplication(), PublicSetting.class)
                .putExtra("public_setting_file_id", new String[] {photo.id})
                .putExtra("public_setting_file_name", new String[] {photo.name}).putExtra("public_setting_state", state);
    }

    /** Waits until the screen's loading (its progress window) has ended. */
    private static void loaded() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Taps a row of the settings list, shown as the list shows it when scrolled to. */
    private static void tapSetting(Activity screen, int position) {
        ListView rows = screen.findViewById(R.id.listview_item);
        rows.getAdapter().getView(position, null, rows);
        rows.performItemClick(null, position, 0);
        TestSupport.idle();
    }

    @Test
    public void photoIsPublishedWithOptionsAfterTheTermsAndUnpublished() {
        Store.Item photo = uploadPhoto("h4pub.jpg");
        PublicSetting setting = start(PublicSetting.class, publicIntent(photo, 0));
        result(setting, next(), PhotoFriendConfirm.class, terms -> {
            assertTrue(((TextView) terms.findViewById(R.id.text)).getText().toString().startsWith("Photo friends: terms"));
            click(terms, R.id.button_ok);
        });
        loaded();
        tapSetting(setting, 3);    // photo friends
        tapSetting(setting, 8);    // camera details: off
        click(setting, R.id.button_ok);
        waitFor(() -> StubServer.privacy(USER).containsKey(photo.id));
        assertEquals("1", StubServer.privacy(USER).get(photo.id).get("phfr:hideexif"));

        PublicSetting sns = start(PublicSetting.class, publicIntent(photo, 0));
        ListView snsRows = sns.findViewById(R.id.listview_item);
        loaded();
        snsRows.getAdapter().getView(4, null, snsRows).findViewById(R.id.button).performClick();
        Intent perm = next();
        assertTrue(perm.getDataString(), perm.getDataString().contains("mp-request-tw-perm?m_id="));
        PublicSettingSnsPerm page = start(PublicSettingSnsPerm.class, perm);
        assertEquals(perm.getDataString(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        PublicSetting edit = start(PublicSetting.class, publicIntent(photo, 1));
        ListView editRows = edit.findViewById(R.id.listview_item);
        loaded();
        editRows.getAdapter().getView(2, null, editRows).findViewById(R.id.button).performClick();
        confirm(true);
        waitFor(() -> !StubServer.privacy(USER).containsKey(photo.id));
    }

    @Test
    public void publicSettingFromTheUploadScreenKeepsTheOptionsItWasGiven() {
        PublicSetting setting = start(PublicSetting.class, new Intent(app, PublicSetting.class)
                .putExtra("public_setting_camera", 1).putExtra("public_setting_allow_download", 1));
        result(setting, next(), PhotoFriendConfirm.class, terms -> click(terms, R.id.button_ok));
        loaded();
        click(setting, R.id.button_ok);
        Intent options = shadowOf(setting).getResultIntent();
        assertEquals(1, options.getIntExtra("public_setting_camera", -1));
        assertEquals(1, options.getIntExtra("public_setting_allow_download", -1));
    }

    /** A share group made as SharePhotoGroupSelectList's create button makes it; returns its info screen. */
    private static SharePhotoGroupInfo newShareGroup(String name) {
        SharePhotoGroupCreate create = start(SharePhotoGroupCreate.class, null);
        type(create, R.id.edittext_share_photo_group_name, name);
        ((Spinner) create.findViewById(R.id.spinner_share_photo_group_comment)).setSelection(1);
        TestSupport.idle();
        click(create, R.id.button_create);
        waitFor(() -> shareGroup(name) != null);
        return start(SharePhotoGroupInfo.class, next());
    }

    @Test
    public void shareMembersComeFromTheAddressBookAndOtherGroupsAndGroupsAreRenamedAndDeleted() {
        ShareSiteSetting site = start(ShareSiteSetting.class, null);
        type(site, R.id.edittext_mail, USER + "@mail.example");
        type(site, R.id.edittext_nickname, "Tester");
        click(site, R.id.button_ok);
        waitFor(site::isFinishing);
        ContentValues raw = new ContentValues();
        long contact = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        for (String[] row : new String[][] {{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Aiko"},
                {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "aiko@mail.example"}}) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, contact);
            v.put(ContactsContract.Data.MIMETYPE, row[0]);
            v.put(ContactsContract.Data.DATA1, row[1]);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }

        SharePhotoGroupInfo club = newShareGroup("h3 club");
        click(club, R.id.imageview_share_photo_group_member_edit);
        SharePhotoMemberSelectList members = start(SharePhotoMemberSelectList.class, next());
        shadowOf(members).clickMenuItem(R.id.menu_add_member);
        SharePhotoMemberAddList add = start(SharePhotoMemberAddList.class, next());
        click(add, R.id.button_sharemember_add_from_addressbook);
        result(add, next(), ShareMemberAddressBookSelectList.class, book -> {
            tapRow(book.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
            click(book, R.id.button_ok);
        });
        click(add, R.id.button_save);
        waitFor(() -> shareGroup("h3 club").members.values().stream().anyMatch(m -> "aiko@mail.example".equals(m.get("phfr:mail_address"))));

        SharePhotoGroupInfo team = newShareGroup("h3 team");
        String teamId = shareGroup("h3 team").id;
        SharePhotoMemberAddSelectOthersList others = start(SharePhotoMemberAddSelectOthersList.class,
                new Intent(app, SharePhotoMemberAddSelectOthersList.class).putExtra("group_id", teamId).putExtra("group_name", "h3 team"));
        tapRow(others.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
        click(others, R.id.button_ok);
        waitFor(() -> shareGroup("h3 team").members.size() == 1);

        SharePhotoMemberRemoveSelectList remove = start(SharePhotoMemberRemoveSelectList.class,
                new Intent(app, SharePhotoMemberRemoveSelectList.class).putExtra("group_id", teamId).putExtra("group_name", "h3 team"));
        tapRow(remove.findViewById(R.id.listview_share_list), item -> shareItem(item, "Aiko"));
        click(remove, R.id.button_ok);
        confirm(true);
        waitFor(() -> shareGroup("h3 team").members.isEmpty());

        type(team, R.id.edittext_share_photo_group_name, "h3 crew");
        click(team, R.id.button_share_photo_group_setting);
        waitFor(() -> shareGroup("h3 crew") != null);
        SharePhotoGroupInfo crew = start(SharePhotoGroupInfo.class, new Intent(app, SharePhotoGroupInfo.class)
                .putExtra("group_id", teamId).putExtra("group_name", "h3 crew").putExtra("group_div", 3));
        loaded();
        shadowOf(crew).clickMenuItem(R.id.menu_remove_member);
        confirm(true);
        waitFor(() -> shareGroup("h3 crew") == null);
    }
}
