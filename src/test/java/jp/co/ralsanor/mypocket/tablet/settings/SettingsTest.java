/*
 * Robolectric tests that drive the tablet's settings screens from a logged-in account, tapping
 * rows as a user does and checking the result both on screen and in the per-user preference file
 * that Ui.prefs resolves. They cover the setting menu's navigation, SettingsMain's switches, list
 * choice, time picker, folder pick and logout, the printer and scanner search, the automatic tag
 * chain through AutoTagSetting, CreateTagSetting and CreateTag, BackupSettings, and a tag period
 * surviving a trip to CreateTag. Activities built separately do not pass results to each other, so
 * every screen opened for a result gets its result handed back with receiveResult.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import hoststubs.ps.Printer;
import hoststubs.ps.Scanner;

import jp.co.ralsanor.mypocket.TestSupport;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.help.Help;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.DownloadFileList;
import jp.co.ralsanor.mypocket.tablet.share.ShareTop;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The logged-in service from logIn; the logout step checks its isLogIn afterwards.
     */
    private MyPocketService service;

    /**
     * Runs before each test, so every test starts from a logged-in account with external storage
     * mounted.
     */
    @Before
    public void logIn() {
        service = TestSupport.loggedInUser();
        Ui.device();
    }

    /** SettingMenu opens SettingsMain, which shows the account and disk usage, keeps its switches and logs out. */
    @Test
    public void settingsMain() {
        // setup() runs create, start and resume, so the menu's list has its rows before any item
        // is clicked.
        SettingMenu menu = Robolectric.buildActivity(SettingMenu.class).setup().get();
        ListView entries = menu.findViewById(R.id.listview_settingmenu);
        // Rows 1 to 3 of the menu open these screens in this order. Row 0 opens SettingsMain and
        // is checked apart, because its Intent is reused to build that screen.
        Class<?>[] opened = {ShareTop.class, DownloadFileList.class, Help.class};
        for (int i = 0; i < opened.length; i++) {
            // A null view still fires the list's item listener for the position. For example, i =
            // 0 clicks position 1 and expects ShareTop. getNextStartedActivity consumes each
            // Intent, so each pass reads its own.
            entries.performItemClick(null, i + 1, 0);
            assertEquals(opened[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        entries.performItemClick(null, 0, 0);
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsMain.class.getName(), next.getComponent().getClassName());
        // Building SettingsMain from the menu's own Intent gives it whatever extras the menu put
        // there.
        final SettingsMain s = Robolectric.buildActivity(SettingsMain.class, next).setup().get();

        // The total disk space shows " - " until its load completes, so waitFor polls until the
        // text changes before anything else is checked.
        TestSupport.waitFor(() -> !" - ".equals(((TextView) Ui.row(s, "disk_space").findViewById(R.id.textview_total)).getText().toString()));
        // The login id row's title is a fixed string followed by the account's id as the server
        // knows it.
        String id = s.getString(R.string.F14) + StubServer.cocoaId(TestSupport.USER);
        TestSupport.waitFor(() -> id.equals(s.findPreference("login_id").getTitle().toString()));
        // A new user's switches show what the code reads when nothing is stored.
        for (String key : new String[] {"upload_wifi", "sync_without_wifi", "auto_label"}) {
            // android.R.id.checkbox is the framework's widget id inside a CheckBoxPreference row.
            // The key is the assertion message, so a failure names the switch.
            assertTrue(key, ((CheckBox) Ui.row(s, key).findViewById(android.R.id.checkbox)).isChecked());
        }

        // File backup and auto upload exclude each other: turning auto upload on asks to turn file backup off.
        Ui.tapRow(s, "backup_setting_file");
        // File backup is on after the tap above, so this tap raises the confirmation that
        // confirm(true) accepts.
        Ui.tapRow(s, "upload_auto");
        TestSupport.confirm(true);
        assertTrue(Ui.prefs().getBoolean("upload_auto", false));
        // Both the preference object and the stored value are checked. The default true passed to
        // getBoolean makes the check fail if the key was never written.
        assertFalse(((CheckBoxPreference) s.findPreference("backup_setting_file")).isChecked());
        assertFalse(Ui.prefs().getBoolean("backup_setting_file", true));

        Ui.tapRow(s, "upload_wifi");
        // The default true makes an unwritten key fail, so the tap must have stored false.
        assertFalse(Ui.prefs().getBoolean("upload_wifi", true));
        // Any broadcast sent to the application during the test counts, so this only proves that
        // an upload-wifi change was broadcast at some point.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MyPocketService.BC_CHANGE_UPLOAD_WIFI.equals(i.getAction())));

        // the cache expiry shows the no-limit default that the cache reads while nothing is stored
        assertEquals(s.getString(R.string.cache_limit_none), s.findPreference("cache_expired").getSummary());
        // The default "" differs from "0", so this passes only if "0" is actually stored.
        assertEquals("0", Ui.prefs().getString("cache_expired", ""));
        Ui.tapRow(s, "cache_expired");
        // pick(2) clicks the third entry, which stores "3": index and stored value differ by one
        // for this list.
        Ui.pick(2);
        assertEquals("3", Ui.prefs().getString("cache_expired", ""));
        assertEquals(s.getString(R.string.cache_limit_week), s.findPreference("cache_expired").getSummary());

        Ui.tapRow(s, "backup_time");
        // The tap on backup_time must have left a TimePickerDialog as the latest dialog, or this
        // cast fails.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime(7, 5) sets 7 hours and 5 minutes. The summary is expected zero-padded as
        // "07:05".
        picker.updateTime(7, 5);
        // Ui.tap asserts the OK button is shown and enabled before clicking it.
        Ui.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("07:05", s.findPreference("backup_time").getSummary());

        // The folder button sits inside the preference row, so the click goes to that inner view
        // rather than to the row.
        Ui.tap(Ui.row(s, "backup_select").findViewById(R.id.backup_select_button));
        Intent pick = shadowOf(s).getNextStartedActivity();
        // The folder screen's result is handed back as RESULT_OK with the chosen path under
        // key_backup_select_folder. SettingsMain then stores it under backup_select_folder_name.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key_backup_select_folder", "/sdcard/DCIM"));
        assertEquals("/sdcard/DCIM", Ui.prefs().getString("backup_select_folder_name", ""));

        // Logout is also an inner button of its row. The confirmation that follows must be
        // accepted before the service logs out and Main is started.
        Ui.tap(Ui.row(s, "button_logout").findViewById(R.id.inner_button_preference));
        TestSupport.confirm(true);
        assertFalse(service.isLogIn());
        assertEquals(Main.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** The settings' device search finds the printer and the scanner and stores them with their defaults, kept when found again. */
    @Test
    public void searchFindsPrinterAndScanner() {
        // SettingsMain is built without an Intent here, unlike in the first test.
        final SettingsMain s = Robolectric.buildActivity(SettingsMain.class).setup().get();
        // Two full searches run. The second finds the same devices, and the checks after the loop
        // show that what the first stored is kept.
        for (int search = 0; search < 2; search++) {
            Ui.tap(Ui.row(s, "button_ps_search").findViewById(R.id.inner_button_preference2));
            // The status row's title turning into the D918 string marks the end of one search.
            // String.valueOf turns a null title into "null" instead of throwing.
            TestSupport.waitFor(() -> s.getString(R.string.D918).equals(String.valueOf(s.findPreference("search_status").getTitle())));
        }
        assertEquals(Printer.NAME, s.findPreference("printer").getSummary());
        assertEquals(Scanner.NAME, s.findPreference("scanner").getSummary());
        assertEquals(Scanner.ADDRESS, Ui.prefs().getString("SCAN_ADDRESS", ""));
        // 75 is the resolution stored with the scanner when it is found. The default 0 makes a
        // missing value fail.
        assertEquals(75, Ui.prefs().getInt("SCAN_RESOLUTION", 0));
        // With a printer stored, its row opens PrinterSettings.
        Ui.tapRow(s, "printer");
        assertEquals(PrinterSettings.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    /** Settings -> AutoTagSetting -> CreateTagSetting -> CreateTag makes a tag on the server, which becomes one automatic tag even with a comma in its name. */
    @Test
    public void autoTag() {
        SettingsMain s = Robolectric.buildActivity(SettingsMain.class).setup().get();
        Ui.tapRow(s, "auto_tag");
        Intent toAuto = shadowOf(s).getNextStartedActivity();
        assertEquals(AutoTagSetting.class.getName(), toAuto.getComponent().getClassName());
        AutoTagSetting auto = Robolectric.buildActivity(AutoTagSetting.class, toAuto).setup().get();
        // Each screen in the chain is opened for a result, so each next Intent is captured to
        // build the next screen and, later, to return its result.
        Ui.click(auto, R.id.button_tag_settings_default_add);
        Intent toSetting = shadowOf(auto).getNextStartedActivity();
        final CreateTagSetting setting = Robolectric.buildActivity(CreateTagSetting.class, toSetting).setup().get();
        Ui.click(setting, R.id.button_tag_settings_edit_create);
        Intent toCreate = shadowOf(setting).getNextStartedActivity();
        final CreateTag create = Robolectric.buildActivity(CreateTag.class, toCreate).setup().get();
        ((EditText) create.findViewById(R.id.edittext_tag_settings_create_tag_name)).setText("Holiday, trip");
        Ui.click(create, R.id.button_tag_settings_create_add);
        // CreateTag finishes only once the server accepted the tag, so waiting on isFinishing
        // orders the server check after the request.
        TestSupport.waitFor(create::isFinishing);
        assertTrue(StubServer.tags(TestSupport.USER).containsValue("Holiday, trip"));

        // CreateTag's result Intent goes back to CreateTagSetting together with the Intent that
        // opened CreateTag, as a result delivery needs.
        shadowOf(setting).receiveResult(toCreate, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        // The spinner reloads its tags after the result and then selects the new name; waitFor
        // covers that reload.
        TestSupport.waitFor(() -> "Holiday, trip".equals(((Spinner) setting.findViewById(R.id.spinner_tag_name)).getSelectedItem()));
        // Tapping the setting button stores the tag and finishes the screen. The stored tag_name
        // is checked only for containing the name's first word.
        Ui.click(setting, R.id.button_tag_settings_edit_setting);
        assertTrue(setting.isFinishing());
        assertTrue(Ui.prefs().getString("tag_name", "").contains("Holiday"));
        // AutoTagSetting gets RESULT_OK with no data. Its list must then hold exactly one entry,
        // so the comma did not split the name into two tags.
        shadowOf(auto).receiveResult(toSetting, Activity.RESULT_OK, null);
        assertEquals(1, ((ListView) auto.findViewById(R.id.listview_default_tag_list)).getAdapter().getCount());
    }

    /** BackupSettings shows and stores its preferences. */
    @Test
    public void backupSettings() {
        // BackupSettings writes the same per-user preference file as SettingsMain.
        BackupSettings b = Robolectric.buildActivity(BackupSettings.class).setup().get();
        Ui.tapRow(b, "backup_setting_file");
        // The default false makes an unwritten key fail, so the tap stored true.
        assertTrue(Ui.prefs().getBoolean("backup_setting_file", false));
        Ui.tapRow(b, "sync_timing");
        // pick(1) clicks the second entry, which stores "2", and the summary follows it to the
        // daily schedule label.
        Ui.pick(1);
        assertEquals("2", Ui.prefs().getString("sync_timing", ""));
        assertEquals(b.getString(R.string.sync_schedule_daily), b.findPreference("sync_timing").getSummary());
    }

    /** A period entered in CreateTagSetting stays when the user makes a new tag in CreateTag and comes back. */
    @Test
    public void newTagKeepsTheEnteredPeriod() {
        CreateTagSetting setting = Robolectric.buildActivity(CreateTagSetting.class).setup().get();
        // Checking the period box enables the date fields that onDateSet fills.
        Ui.click(setting, R.id.checkbox_tag_settings_edit_period);
        // onDateSet is called directly with a null picker instead of going through a dialog. The
        // text it writes is read back rather than predicted, so the check does not depend on the
        // date format.
        setting.onDateSet(null, 2024, 4, 10);
        String start = ((EditText) setting.findViewById(R.id.edittext_tag_settings_edit_period_start_date)).getText().toString();
        Ui.click(setting, R.id.button_tag_settings_edit_create);
        Intent toCreate = shadowOf(setting).getNextStartedActivity();
        // CreateTag's result is handed back with a tag_create extra. The period checkbox and the
        // start date must still hold what was entered before.
        shadowOf(setting).receiveResult(toCreate, Activity.RESULT_OK, new Intent().putExtra("tag_create", "Holiday"));
        assertTrue(((CheckBox) setting.findViewById(R.id.checkbox_tag_settings_edit_period)).isChecked());
        assertEquals(start, ((EditText) setting.findViewById(R.id.edittext_tag_settings_edit_period_start_date)).getText().toString());
    }
}
