/*
 * Builds and drives a per-user settings screen. It inflates a preference hierarchy whose values
 * live in a SharedPreferences file named after the current user id. It binds to MyPocketService
 * and, once connected, loads disk usage, the login id and the registered address book name in
 * background tasks. Click and change listeners turn user actions into service calls, confirmation
 * dialogs, sub-activities whose results return through onActivityResult, and action-log uploads. A
 * combined printer and scanner search reports through Print and Scan callbacks to a main-thread
 * Handler, which stores found devices, writes default print and scan parameters and tracks search
 * progress in a bit flag.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonUiUtils;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.AddressList;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.LocalFileList;
import jp.co.ralsanor.mypocket.backup.service.address.AddressManager;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBook;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookListResult;
import jp.co.ralsanor.mypocket.backup.service.data.AddressBookResult;
import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.PrintCallback;
import jp.co.ralsanor.mypocket.scan.Scan;
import jp.co.ralsanor.mypocket.scan.ScanCallback;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ErrorWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;
import jp.co.ralsanor.mypocket.tablet.edit.DirectorySelected;
import jp.co.ralsanor.mypocket.tablet.home.Main;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.ServerInfo;
import jp.co.ralsanor.mypocket.tablet.lib.UserEntry;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;

/**
 * Serves as the change listener for the list and checkbox preferences registered with it in
 * onCreate, and as the time-set listener for the backup time picker; other rows get their own
 * anonymous listeners.
 */
public class SettingsMain extends RootPreferenceActivity implements
        OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener{

    /** Preference keys */
	private static final String KEY_CATEGORY_ID = "login_id";
    /**
     * Together with the key above, names the two header categories: the first shows the stored id,
     * the second shows the login user id and is removed in onCreate when there is no user id or it
     * equals the stored id.
     */
    private static final String KEY_CATEGORY_MY_ID = "mycocoa_id";
    /**
     * Row whose summary shows the registered address book name; clicking it loads the address book
     * list when the service is bound.
     */
    private static final String KEY_CATEGORY_ADDR_NAME = "address_id";
    /**
     * Custom button rows wired in onCreate for cache sync, cache clear and logout; each asks for
     * confirmation before acting.
     */
    private static final String KEY_BUTTON_SYNC = "button_sync",
            KEY_BUTTON_CACHE = "button_cache",
            KEY_BUTTON_LOGOUT = "button_logout";
    /**
     * Button that starts the printer and scanner search at the same time.
     */
    private static final String KEY_PS_SEARCH = "button_ps_search";
    
    /**
     * Button that replaces an already registered address book; updateAddressBookName keeps it
     * disabled while no address id is stored.
     */
    private static final String KEY_SCREEN_ADDR_BOOK = "setting_addrBook";

	/**
	 * Request codes told apart in onActivityResult. REQUEST_CHANGE_ADDRBOOK is shared by
	 * InitStartSetting and AddressList, so both results run the same branch. The printer and
	 * scanner setting screens are started with 0 and 1, which onActivityResult does not handle;
	 * onResume refreshes those rows on return instead.
	 */
	private static final int REQUEST_CHANGE_ADDRBOOK = 2000;
	
	private static final int REQUEST_BACKUP_SELECT = 3000;
	private static final int REQUEST_BACKUP_UPLOAD_FOLDER_SELECT = 4000;
	private static final int REQUEST_UPLOAD_FOLDER_SELECT = 5000;

	/**
	 * Public preference keys; auto label changes go through onPreferenceChange, while auto upload
	 * has its own click listener in onCreate.
	 */
	public static final String KEY_AUTO_LABEL ="auto_label";
    public static final String KEY_UPLOAD_AUTO="upload_auto";
	
    //For Print/Scan
    private int psFindFlag;
    //Event notification category
    private static final int PR_EVENT_PRINTER_FOUND	= 100;
    /**
     * Handler codes for printer events. A found event carries a PrinterScannerInfo as Message.obj;
     * completion carries the printer count and errors carry the error code, both as decimal
     * strings that the handler parses back.
     */
    private static final int PR_EVENT_FIND_PRINTER_COMPLETED = 101;
    private static final int PR_EVENT_ERROR = 104;
    //string for displaying installed printers in Devices setting
    private SpannableString mPrinterTitle;
    /**
     * Grey placeholder title and summary shown, with the row disabled, while neither a printer
     * name nor an address is stored.
     */
    private SpannableString mPrinterSummary;   
    // CODE FOR UPDATING UI
    private static final int CODE_PRINT_HIT = 1;
    private static final int CODE_SCAN_HIT = 2;
    private static final int CODE_PRINT_FINISH = 4;
    //string for displaying installed scanners in Devices setting
    private SpannableString mScannerTitle;
    /**
     * Grey placeholders for the scanner row, used under the same rule as the printer ones.
     */
    private SpannableString mScannerSummary;
    //Event notification category
    private static final int SC_EVENT_SCANNER_FOUND = 200;
    /**
     * Scanner counterparts of the printer event codes, with the same Message.obj payloads.
     */
    private static final int SC_EVENT_FIND_SCANNER_COMPLETED = 201;
    private static final int SC_EVENT_ERROR = 204;

    private static final int CODE_SCAN_FINISH = 8;
    
	/**
	 * Stored id read from the per-user preferences, and the login user id; when no user id exists
	 * or they match, mMycocoaId is blanked.
	 */
	private String mCocoaId;
	private String mMycocoaId;

    private PreferenceCategory mPreferenceCategoryId;
    private PreferenceCategory mPreferenceCategoryMyId;

    private PreferenceScreen mPreferenceScreenPrinter;
    private PreferenceScreen mPreferenceScreenScanner;
    private PreferenceScreen mPreferenceScreenSearchStatus;
	
    private ListPreference mCachePrefs;
    private ListPreference mSyncTimingPrefs;
    private ListPreference mHomeLayoutPrefs;
    private CheckBoxPreference mUploadAuto;
    private CheckBoxPreference mBackupSametime;
    private CheckBoxPreference mPicAfterCheck;
    private CheckBoxPreference mUploadWithoutWifi;
    private CheckBoxPreference mBackupWithoutWifi;
    private CheckBoxPreference mAutoLabel;
    private CheckBoxPreference mSaveLocal;
    private CheckBoxPreference backup_setting_address;
    private CheckBoxPreference mBackupSettingFile;
    private ButtonPreference mSettingAddrBookButton;

    /**
     * Cached confirmation dialogs: a click reuses the dialog while the field is set, and the
     * dialog's listener nulls the field after any answer, so the next click builds a fresh one.
     */
    private ConfirmWindow mClearCacheDialog;
    private ConfirmWindow mCorrespondDialog;
    private ConfirmWindow mLogoutDialog;

    /**
     * Disk usage row, filled from ServerInfo after the service connects.
     */
    private ProgressPreference mProgress;
    private ButtonPreference2 mPSSearch;
    /**
     * Preference list view, moved into the custom layout by createLayout and invalidated so rows
     * changed by background results redraw.
     */
    private ListView mListView;

    private PreferenceManager mPreferenceManager;
    
    /**
     * Set and cleared by mServiceConnection; null until the asynchronous bind completes, so most
     * uses check it first.
     */
    private MyPocketService mService;
    /**
     * True only when bindService accepted the request; onDestroy unbinds only in that case.
     */
    private boolean mServiceBound;

    /**
     * Working parameter objects built as inner instances of the Print and Scan singletons;
     * printDefaultSettings and scanDefaultSettings fill them and copy them into preferences.
     */
    private Print.PrintParam mPrintParam;
    private Scan.ScanParam mScanParam;

    private Preference mBackupTime;
    private Preference mPreferenceAddressName;
	/**
	 * Name of the registered address book, set by updateAddressBookName and handed to AddressList
	 * as the current name; null until the first successful lookup.
	 */
	private String mAddressName = null;
    private BackupSelectPreference mBackupSelect;
    private BackupSelectPreference mAutoUploadFolderSelect;
    private BackupSelectPreference mBackupUploadFolderSelect;
    
	/**
	 * Runs when the bind made in onCreate completes. Disk figures and, when needed, the login id
	 * are fetched in the background and shown afterwards on the main thread, while the address
	 * book name lookup starts right away in parallel.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Written by the background step and read in onPostExecute; stays null when the server
        // status is not 1 or the stored id was already known.
        UserEntry userEntry;

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later clicks see null and skip their service calls.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MyPocketService.MyPocketBinder) service).getService();

            // The server call runs off the main thread; AsyncTask hands its result and the fields
            // written here to onPostExecute on the main thread.
            new AsyncTask<Void, Void, ServerInfo>() {
                @Override
                protected ServerInfo doInBackground(Void... params) {
                    // Status 1 is treated as success, as in every result check in this class.
                    ServerInfo info = mService.getServerInfo();
                    if (info.getStatus() == 1) {
                        // Empty disk strings are read as zero so Double.valueOf does not throw on
                        // them: "" gives 0.0, "512" gives 512.0.
                        Double total = Double.valueOf(info.getDiskTotal().equals("") ? "0" : info.getDiskTotal());
                        Double used = Double.valueOf(info.getDiskPrivateUsed().equals("") ? "0" : info.getDiskPrivateUsed());
                        Double group = Double.valueOf(info.getDiskGroup().equals("") ? "0" : info.getDiskGroup());

                        // Values are only stored here; setProgress in onPostExecute draws them on
                        // the main thread.
                        mProgress.setTotal(total);
                        mProgress.setUsed(used);
                        mProgress.setGroup(group);
                        
                        // The id is fetched only when none was stored, so the header title can be
                        // completed below.
                        if (mCocoaId == null || mCocoaId.length() == 0) {
                        	userEntry = mService.getCocoaId();
                        }
                    }
                    return info;
                }

                @Override
                protected void onPostExecute(ServerInfo result) {
                    super.onPostExecute(result);
                    // On failure errorHandle reports the result and the disk row is left without
                    // new values.
                    if (result.getStatus() == 1) {
                    	mProgress.setProgress();
                    	if (mListView != null) {
                    		mListView.invalidateViews();
                    	}
                    } else {
                        CommonUtils.errorHandle(SettingsMain.this, result, false);
                    }

                    // onCreate opened preferences under a null name in this case, so the login id
                    // is fetched and stored, and the screen is restarted so a fresh onCreate reads
                    // the file named after it.
                    if (CommonUtils.getUserId() == null) {
                        CommonUtils.setUserId(mService.getLoginUserId());
                        mPreferenceCategoryId.setTitle(CommonUtils.getUserId());
                        mPreferenceManager.setSharedPreferencesName(CommonUtils.getUserId());
                        Intent intent = new Intent(SettingsMain.this, SettingsMain.class);
                        startActivity(intent);
                        SettingsMain.this.finish();
                    }

                    // The header title is replaced with the fetched id only when it was missing in
                    // onCreate and the lookup itself succeeded.
                    if (mCocoaId == null || mCocoaId.length() == 0) {
	                    if (userEntry != null ) {
		                	if (userEntry.getStatus() == 1) {
			                    mPreferenceCategoryId.setTitle(getString(R.string.F14) + userEntry.getCocoaId());
			                    mListView.invalidate();
		                	} else {
		                		CommonUtils.errorHandle(SettingsMain.this, userEntry, false);
		                	}
	                    }
                    }
                }
            }.execute();

            // Needs mService, so it runs here once connected; the onResume call does nothing while
            // unbound.
            updateAddressBookName();
        }
    };
	
    /**
     * Shared click listener for the printer and scanner rows, told apart by key. Returning false
     * leaves the click unconsumed.
     */
    private final OnPreferenceClickListener mOnPreferenceClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference pref) {
            Log.d("SF", "onPreferenceClick");
            String key = pref.getKey();
            if (key.equals("printer")) {
                Log.d("SF", "printer");
                final Intent intent = new Intent(SettingsMain.this,
                        PrinterSettings.class);
                SettingsMain.this.startActivityForResult(intent, 0);
            }
            else if (key.equals("scanner")) {
                Log.d("SF", "scanner");
                final Intent intent = new Intent(SettingsMain.this,
                        ScanSettings.class);
                SettingsMain.this.startActivityForResult(intent, 1);
            }
            return false;
        }
    };

    /**
     * Sets the screen up in order: window feature, preference file and inflation, header titles,
     * listeners, placeholder strings, custom layout, list summaries, then the service bind.
     * Listeners may use fields assigned later in this method because they only run after it
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Action bar windows exist from API 11 on, and a window feature has to be requested before
        // any content is added, so this comes ahead of super.onCreate and createLayout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
        	this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }
        super.onCreate(savedInstanceState);

        mPreferenceManager = getPreferenceManager();
        // The file name must be set before addPreferencesFromResource so the inflated preferences
        // read and persist their values in the same per-user file that sp opens.
        mPreferenceManager.setSharedPreferencesName(CommonUtils.getUserId());
        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings_prefs);

        mPreferenceCategoryId = (PreferenceCategory) findPreference(KEY_CATEGORY_ID);
        mPreferenceCategoryMyId = (PreferenceCategory) findPreference(KEY_CATEGORY_MY_ID);
        
        mCocoaId = MyPocketUtils.getPreferenceCocoaId(sp);
        mMycocoaId = CommonUtils.getUserId();
        // When there is no user id, or the stored id equals it, the second category is removed and
        // mMycocoaId blanked before its title is built.
        if(mMycocoaId == null || mCocoaId.equals(mMycocoaId)){
        	PreferenceScreen preferenceScreen = this.getPreferenceScreen();
        	preferenceScreen.removePreference(mPreferenceCategoryMyId);
        	mMycocoaId = "";
        }
        mPreferenceCategoryId.setTitle(getString(R.string.F1003) + mCocoaId);
        mPreferenceCategoryMyId.setTitle(getString(R.string.F1004) + mMycocoaId);

        // Each confirmation dialog below follows the caching pattern described at the dialog
        // fields.
        ButtonPreference bpLogout = (ButtonPreference) findPreference(KEY_BUTTON_LOGOUT);
        bpLogout.setOnCustomClickListener(new ButtonPreference.OnCustomClickListener() {
            @Override
            public void onClick() {
                if (mLogoutDialog == null) {
                    ConfirmWindow cw = new ConfirmWindow(SettingsMain.this,
                    		getString(R.string.D10));
                    cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean result) {
                            // On confirm, an action record with id 1 and the current time is
                            // queued and the log sent before logout; then Main is brought forward
                            // with the activities above it cleared, and this screen finishes.
                            if (result) {
                                ActionLogData data = new ActionLogData();
                                data.setActDate(Long.toString(System.currentTimeMillis()));
                                data.setActId(1);
                                ActionLogManager.getInstance().addActionLog(data);
                                ActionLogManager.getInstance().sendActionLog();

                                if (mService != null) {
                                    mService.logOut();
                                }

                                Intent i = new Intent(SettingsMain.this, Main.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                SettingsMain.this.finish();
                            }
                            mLogoutDialog = null;
                        }
                    });
                    mLogoutDialog = cw;
                }

                // Guards against showing the reused dialog twice on a quick repeat click.
                if (!mLogoutDialog.isShowing()) {
                    mLogoutDialog.show();
                }
            }
        });

        ButtonPreference bpSync = (ButtonPreference) findPreference(KEY_BUTTON_SYNC);
        bpSync.setOnCustomClickListener(new ButtonPreference.OnCustomClickListener() {
            @Override
            public void onClick() {
                if (mCorrespondDialog == null) {
                    ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D11));
                    cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean result) {
                            if (result) {
                                // Sync only runs while bound; otherwise confirming does nothing. A
                                // progress window stays up until syncCache returns in the
                                // background, and only statuses other than 1 are reported.
                                if (mService != null) {
                                    final ProgressWindow progress = new ProgressWindow(SettingsMain.this);
                                    progress.show();

                                    new AsyncTask<Void, Void, Result>() {
                                        @Override
                                        protected Result doInBackground(Void... params) {
                                            Result result = mService.syncCache();
                                            return result;
                                        }

                                        @Override
                                        protected void onPostExecute(Result result) {
                                            progress.dismiss();
                                            if (result.getStatus() != 1) {
                                                CommonUtils.errorHandle(SettingsMain.this, result);
                                            }
                                        }
                                    }.execute();
                                }
                            }
                            mCorrespondDialog = null;
                        }
                    });
                    mCorrespondDialog = cw;
                }

                if (!mCorrespondDialog.isShowing()) {
                    mCorrespondDialog.show();
                }
            }
        });

        ButtonPreference bpCache = (ButtonPreference) findPreference(KEY_BUTTON_CACHE);
        bpCache.setOnCustomClickListener(new ButtonPreference.OnCustomClickListener() {
            @Override
            public void onClick() {
                if (mClearCacheDialog == null) {
                    ConfirmWindow window = new ConfirmWindow(SettingsMain.this, getString(R.string.D09));
                    window.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean result) {
                            if (result) {
                                // Copied into a final local so the thread uses the service seen at
                                // confirmation even if onServiceDisconnected nulls the field
                                // meanwhile; no progress window is shown and the result is not
                                // checked.
                                final MyPocketService service = mService;
                                if (service != null) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            service.clearAllCache();
                                        }
                                    }).start();
                                }
                            }
                            mClearCacheDialog = null;
                        }
                    });
                    mClearCacheDialog = window;
                }

                if (!mClearCacheDialog.isShowing()) {
                    mClearCacheDialog.show();
                }
            }
        });

        mPSSearch = (ButtonPreference2)findPreference(KEY_PS_SEARCH);
        mPSSearch.setOnCustomClickListener(new ButtonPreference2.OnCustomClickListener2() {
            @Override
            public void onClick() {
                // Starting a search sets the status title, shows the indicator and clears
                // psFindFlag so the bit tests in setFindStatus start fresh.
                mPreferenceScreenSearchStatus.setTitle(R.string.D917);
                mPSSearch.visibleIndicator();
                psFindFlag = 0x00;
                
                // Callbacks are installed before each find call so this search reports to
                // mUpdateUIHandler; both searches run at once and report independently.
                Print.SetCallback(mPrintCallback);
                Print.getInstance().FindPrinter(30);
                Scan.SetCallback(mScanCallback);
                Scan.getInstance().FindScanner(30);

            }
        });

        // Stays empty until the service connection fills it.
        mProgress = (ProgressPreference) findPreference("disk_space");

        //アドレス帳登録，変更
        mSettingAddrBookButton = (ButtonPreference)findPreference(KEY_SCREEN_ADDR_BOOK);
        mSettingAddrBookButton.setOnCustomClickListener( new ButtonPreference.OnCustomClickListener() {
            @Override
            public void onClick() {
                // Acts only when an address id is stored. Confirming resets the service's address
                // book if bound, then opens InitStartSetting, whose result returns under
                // REQUEST_CHANGE_ADDRBOOK.
                if (!AddressManager.getInstance().getAddressId(SettingsMain.this).equals("")) {
                    ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.addressbook_M10));
                    cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                        @Override
                        public void confirm(Boolean result) {
                            if (result) {
                                if (mService != null){
                                    mService.getBackupManager().resetAddressBook();
                                }
                                Intent i = new Intent( SettingsMain.this, InitStartSetting.class);
                                startActivityForResult(i , REQUEST_CHANGE_ADDRBOOK);
                            }
                        }
                    });
                    cw.show();
                }
            }
        });

        backup_setting_address = (CheckBoxPreference) findPreference("backup_setting_address");
        backup_setting_address.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // isChecked already shows the toggled state here. Turning the box on with the
                // address book app installed asks for confirmation first, and declining unchecks
                // it. Without a stored address id the user is sent to showInitStartDialog; with
                // one, the change is logged. Turning it off only logs.
                if (backup_setting_address.isChecked()) {
                    if (CommonUtils.checkInstalled(SettingsMain.this,
                            "jp.co.ralsanor.mypocket.addressbook")) {
                        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this,
                                getString(R.string.D36));
                        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                            @Override
                            public void confirm(Boolean result) {
                                if (result) {
                                    // Same address id check as in the branch without the address
                                    // book app, run only after the user agreed.
                                    if (AddressManager.getInstance().getAddressId(SettingsMain.this).equals("")) {
                                    	showInitStartDialog();
                                    }else{
                                        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                                        ActionLogManager.getInstance().sendSettingActionLog(sp);
                                    }
                                } else {
                                    backup_setting_address.setChecked(false);
                                }
                            }
                        });
                        cw.show();
                        return true;
                    } else {
                        if (AddressManager.getInstance().getAddressId(SettingsMain.this).equals("")) {
                        	showInitStartDialog();
                        }else {
                            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                            ActionLogManager.getInstance().sendSettingActionLog(sp);
                        }
                    }

                }else {
                    SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                    ActionLogManager.getInstance().sendSettingActionLog(sp);
                }
                return false;
            }

        });

        // Auto upload and setting-file backup are kept exclusive. Turning this on while
        // mBackupSettingFile is checked asks whether to uncheck the other, and declining unchecks
        // this box. With the movie or photo app installed, an extra confirmation comes first, and
        // declining it also unchecks this box. mBackupSettingFile is assigned further down, which
        // works because this listener only runs after onCreate.
        mUploadAuto = (CheckBoxPreference) findPreference(KEY_UPLOAD_AUTO);
        mUploadAuto.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mUploadAuto.isChecked()) {
                    if (CommonUtils.checkInstalled(SettingsMain.this, "jp.co.ralsanor.mypocket.movie") ||
                            CommonUtils.checkInstalled(SettingsMain.this, "jp.co.ralsanor.mypocket.photo")) {
                        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D35));
                        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                            @Override
                            public void confirm(Boolean result) {
                                if (result) {
                                    if (mBackupSettingFile.isChecked()) {
                                        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D24));
                                        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                                            @Override
                                            public void confirm(Boolean result) {
                                                if (result) {
                                                    mBackupSettingFile.setChecked(false);
                                                } else {
                                                    mUploadAuto.setChecked(false);
                                                }
                                            }
                                        });
                                        cw.show();
                                    }
                                } else {
                                    mUploadAuto.setChecked(false);
                                }
                            }
                        });
                        cw.show();
                    } else {
                        if (mBackupSettingFile.isChecked()) {
                            ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D24));
                            cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                                @Override
                                public void confirm(Boolean result) {
                                    if (result) {
                                        mBackupSettingFile.setChecked(false);
                                        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                                        ActionLogManager.getInstance().sendSettingActionLog(sp);
                                    } else {
                                        mUploadAuto.setChecked(false);
                                    }
                                }
                            });
                            cw.show();
                        }else {
                            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                            ActionLogManager.getInstance().sendSettingActionLog(sp);
                        }
                    }
                }else {
                    SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                    ActionLogManager.getInstance().sendSettingActionLog(sp);
                }
                // Returning false leaves the click unconsumed; the toggle itself already stored
                // the new checkbox value.
                return false;
            }
        });


        // Mirror of the auto upload listener with the roles swapped: enabling this while auto
        // upload is on asks to uncheck auto upload, and declining unchecks this box. Unlike that
        // listener, this one returns true, marking the click as handled.
        mBackupSettingFile = (CheckBoxPreference) findPreference("backup_setting_file");
        mBackupSettingFile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (mBackupSettingFile.isChecked()){
                    if (CommonUtils.checkInstalled(SettingsMain.this, "jp.co.ralsanor.mypocket.movie") ||
                            CommonUtils.checkInstalled(SettingsMain.this, "jp.co.ralsanor.mypocket.photo")){
                        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D30));
                        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                            @Override
                            public void confirm(Boolean result) {
                                if (result){
                                    if (mUploadAuto.isChecked()){
                                        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D23));
                                        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                                            @Override
                                            public void confirm(Boolean result) {
                                                if (result){
                                                    mUploadAuto.setChecked(false);
                                                }else {
                                                    mBackupSettingFile.setChecked(false);
                                                }

                                            }
                                        });
                                        cw.show();

                                        }
                                }else {
                                    mBackupSettingFile.setChecked(false);
                                    }
                                }
                        });
                        cw.show();
                    } else {
                        if (mUploadAuto.isChecked()){
                            ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.D23));
                            cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
                                @Override
                                public void confirm(Boolean result) {
                                    if (result){
                                        mUploadAuto.setChecked(false);
                                        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                                        ActionLogManager.getInstance().sendSettingActionLog(sp);
                                    }else {
                                        mBackupSettingFile.setChecked(false);
                                    }

                                }
                            });
                            cw.show();
                        }else {
                            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                            ActionLogManager.getInstance().sendSettingActionLog(sp);
                        }
                    }
                }else {
                    SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                    ActionLogManager.getInstance().sendSettingActionLog(sp);
                }
                return true;
            }
        });

        // This checkbox needs a chosen folder: checking it with an empty path opens LocalFileList,
        // and onActivityResult then stores the path and checks the box or unchecks it. onResume
        // also unchecks it while the path is empty.
        mBackupSelect = (BackupSelectPreference) findPreference("backup_select");
        mBackupSelect.setOnCustomClickListener(new BackupSelectPreference.OnCustomClickListener() {
            @Override
            public void onSelectButtonClicked() {
                Intent intent = new Intent(SettingsMain.this, LocalFileList.class);
                startActivityForResult(intent, REQUEST_BACKUP_SELECT);
            }

            @Override
            public void onCheckBoxClicked() {
                if (mBackupSelect.isChecked() && mBackupSelect.getPath().equals("")) {
                    Intent intent = new Intent(SettingsMain.this, LocalFileList.class);
                    startActivityForResult(intent, REQUEST_BACKUP_SELECT);
                }
            }
        });

        // Same pattern for the backup upload folder, routed through startBackupFolderSelect so a
        // notice is shown first when a folder is already chosen.
        mBackupUploadFolderSelect = (BackupSelectPreference) findPreference("backup_upload_folder_select");
        mBackupUploadFolderSelect.setOnCustomClickListener(new BackupSelectPreference.OnCustomClickListener() {

            @Override
            public void onSelectButtonClicked() {
                startBackupFolderSelect();
            }

            @Override
            public void onCheckBoxClicked() {
                if (mBackupUploadFolderSelect.isChecked() && mBackupUploadFolderSelect.getPath().equals("")) {
                    startBackupFolderSelect();
                }
            }
        });
        // Same pattern for the auto upload folder; its picker opens directly under
        // REQUEST_UPLOAD_FOLDER_SELECT.
        mAutoUploadFolderSelect = (BackupSelectPreference) findPreference("auto_upload_folder_select" );
        mAutoUploadFolderSelect.setOnCustomClickListener( new BackupSelectPreference.OnCustomClickListener() {
			@Override
			public void onSelectButtonClicked() {
                Intent intent = DirectorySelected.createIntent(SettingsMain.this, 3, true);
                startActivityForResult(intent, REQUEST_UPLOAD_FOLDER_SELECT);
			}

			@Override
			public void onCheckBoxClicked() {
                if (mAutoUploadFolderSelect.isChecked() && mAutoUploadFolderSelect.getPath().equals("")) {
                    Intent intent = DirectorySelected.createIntent(SettingsMain.this, 3, true);
                    startActivityForResult(intent, REQUEST_UPLOAD_FOLDER_SELECT);
                }
			}
		});
        mSyncTimingPrefs = (ListPreference) findPreference("sync_timing");
        // Changes go to onPreferenceChange, which stores the value itself and reschedules sync.
        mSyncTimingPrefs.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        mBackupTime = findPreference( "backup_time" );
        // Backup time is read and written through the backup CommonUtils instead of this
        // preference's own value; the summary shows the stored time and a click opens the picker
        // seeded with it, while onTimeSet writes the new time back.
        mBackupTime.setSummary(jp.co.ralsanor.mypocket.backup.common.CommonUtils.getBackupTime(this));
        mBackupTime.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimePicker(getString(R.string.F205),
						jp.co.ralsanor.mypocket.backup.common.CommonUtils.getBackupTime(SettingsMain.this));
				return true;
			}
		});
        
        mPreferenceAddressName = findPreference(KEY_CATEGORY_ADDR_NAME);
        // Placeholder summary until updateAddressBookName finds the real name. While unbound the
        // click does nothing and returns false.
        mPreferenceAddressName.setSummary(getString(R.string.addressbook_G03B));
        mPreferenceAddressName.setOnPreferenceClickListener( new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
            	boolean res = false;
				if (mService != null){
					requestAddressBookLIst();
					res = true;
				}
				return res;
			}
		});

        // These checkboxes and lists route changes to onPreferenceChange; the two Wi-Fi checkboxes
        // also broadcast an action defined in MyPocketService.
        mBackupWithoutWifi = (CheckBoxPreference) findPreference("sync_without_wifi");
        mBackupWithoutWifi.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);

        mCachePrefs = (ListPreference) findPreference("cache_expired");
        mCachePrefs.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        mUploadWithoutWifi = (CheckBoxPreference) findPreference("upload_wifi");
        mUploadWithoutWifi.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        mPreferenceScreenPrinter= (PreferenceScreen) findPreference("printer");
        mPreferenceScreenScanner = (PreferenceScreen) findPreference("scanner");
        mPreferenceScreenSearchStatus = (PreferenceScreen) findPreference("search_status");

        // Rows open their setting screens; onResume and the search handler enable or disable them
        // depending on whether a device is stored.
        mPreferenceScreenPrinter.setOnPreferenceClickListener(mOnPreferenceClickListener);
        mPreferenceScreenScanner.setOnPreferenceClickListener(mOnPreferenceClickListener);
        
        // A grey span over the whole text makes the placeholders look disabled; the spans are
        // built once and reused on every refresh.
        mPrinterTitle = new SpannableString(getString(R.string.F957));
        mPrinterTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mPrinterTitle.length(), 0);
        mPrinterSummary = new SpannableString(getString(R.string.F993));
        mPrinterSummary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mPrinterSummary.length(), 0);

        mScannerTitle = new SpannableString(getString(R.string.F958));
        mScannerTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mScannerTitle.length(), 0);
        mScannerSummary = new SpannableString(getString(R.string.F993));
        mScannerSummary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, mScannerSummary.length(), 0);

        // Inner-class instances bound to the Print and Scan singletons, filled later by the
        // default-setting methods.
        mPrintParam = Print.getInstance().new PrintParam();
        mScanParam = Scan.getInstance().new ScanParam();

        mBackupSametime = (CheckBoxPreference) findPreference("sync_realtime");
        mBackupSametime.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        mPicAfterCheck = (CheckBoxPreference) findPreference("auto_upload_confirm");
        mPicAfterCheck.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);

        mSaveLocal = (CheckBoxPreference) findPreference("saves_edit_file");
        mSaveLocal.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        mAutoLabel = (CheckBoxPreference) findPreference(KEY_AUTO_LABEL);
        mAutoLabel.setOnPreferenceChangeListener((OnPreferenceChangeListener) this);
        
        // Replaces the content view with a header and the preference list.
        createLayout();

        // Initial summaries come from the per-user file; when a key is missing, the current entry
        // label is passed instead, and if it equals no entry value the helper falls back to index
        // 0. mService is still null here, so updateSyncTiming skips rescheduling.
        updateSyncTiming(sp.getString("sync_timing", (String) mSyncTimingPrefs.getEntry()));
        updateValue(sp.getString("cache_expired", (String) mCachePrefs.getEntry()));

        Intent i = new Intent(this, MyPocketService.class);
        // Creates the service if needed; the result tells onDestroy whether to unbind, and
        // mServiceConnection runs later on the main thread.
        mServiceBound = bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
	private void startBackupFolderSelect() {
	    // With a folder already chosen, a notice is shown first and the picker opens only after it
	    // is dismissed; with none, the picker opens at once with the same intent extras.
	    if (!mBackupUploadFolderSelect.getPath().equals("")) {
            ErrorWindow window = new ErrorWindow(SettingsMain.this, "", getString(R.string.D306));
            window.setOnDissmissListener(new ErrorWindow.OnDissmissListener() {
                @Override
                public void onDissmiss() {
                    Intent intent = DirectorySelected.createIntent(SettingsMain.this, 3, false);
                    intent.putExtra("upload_mode", 4);
                    startActivityForResult(intent, REQUEST_BACKUP_UPLOAD_FOLDER_SELECT);                
                }
            });
            window.show();
        }else {
            Intent intent = DirectorySelected.createIntent(SettingsMain.this, 3, false);
            intent.putExtra("upload_mode", 4);
            startActivityForResult(intent, REQUEST_BACKUP_UPLOAD_FOLDER_SELECT);
        }
    }

    /**
     * Asks whether to set up an address book. Confirming opens InitStartSetting under
     * REQUEST_CHANGE_ADDRBOOK; declining unchecks the address backup box the user just ticked.
     */
    private void showInitStartDialog() {
        ConfirmWindow cw = new ConfirmWindow(SettingsMain.this, getString(R.string.backup_07)); 
        cw.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
            @Override
            public void confirm(final Boolean result) {
                if (result) {
                    Intent i = new Intent( SettingsMain.this, InitStartSetting.class);
                    startActivityForResult(i , REQUEST_CHANGE_ADDRBOOK);
                }else {
                    backup_setting_address.setChecked(false);
                }
            }
        });
        cw.show();
    }

    /**
     * Refreshes the screen each time it returns to the front, for example after the printer or
     * scanner settings. The search status title is cleared and the indicator hidden, so a search
     * left running shows no progress.
     */
    @Override
	protected void onResume() {
		super.onResume();
		mPreferenceScreenSearchStatus.setTitle("");

        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(),MODE_PRIVATE );
        String printerDeviceName = sp.getString("PRINT_NAME", "");
        String printerDeviceAddress = sp.getString("PRINT_ADDRESS","");
        
        String scannerDeviceName = sp.getString("SCAN_NAME", "");
        String scannerDeviceAddress = sp.getString("SCAN_ADDRESS", "");
        
        // A device counts as absent only when both name and address are empty; the row is then
        // disabled with the grey placeholders.
        if ( (printerDeviceName.equals("")) && (printerDeviceAddress.equals("")) ){
        	mPreferenceScreenPrinter.setEnabled(false);
        	mPreferenceScreenPrinter.setTitle(mPrinterTitle);
            mPreferenceScreenPrinter.setSummary(mPrinterSummary);
        }
        else{
        	mPreferenceScreenPrinter.setEnabled(true);
        	mPreferenceScreenPrinter.setTitle(R.string.F957);
        	// Names longer than PsValue.STRING_MAX_LENGTH show only their first 10 characters; the
        	// same rule is used by the search handler.
        	if ( printerDeviceName.length() <= PsValue.STRING_MAX_LENGTH ){
        		mPreferenceScreenPrinter.setSummary(printerDeviceName);
        	}
        	else{
        		mPreferenceScreenPrinter.setSummary(printerDeviceName.substring(0, 10));
        	}
        }
        if ( (scannerDeviceName.equals("")) && (scannerDeviceAddress.equals("")) ){
        	mPreferenceScreenScanner.setEnabled(false);
        	mPreferenceScreenScanner.setTitle(mScannerTitle);
            mPreferenceScreenScanner.setSummary(mScannerSummary);
        }
        else{
        	mPreferenceScreenScanner.setEnabled(true);
        	mPreferenceScreenScanner.setTitle(R.string.F958);
        	if (scannerDeviceName.length() <= PsValue.STRING_MAX_LENGTH ){
        		mPreferenceScreenScanner.setSummary(scannerDeviceName);
        	}
        	else{
        		mPreferenceScreenScanner.setSummary(scannerDeviceName.substring(0, 10));
        	}
            mPreferenceScreenScanner.setEnabled(true);
        }
        
        // A backup selection with no stored path is unchecked.
        if(mBackupSelect.getPath() != null && mBackupSelect.getPath().equals("")) {
        	mBackupSelect.setChecked(false);
        }
        
        mPSSearch.invisibleIndicator();

        // Resyncs the address name and the address backup checkbox with the stored address id,
        // which InitStartSetting or AddressList may have changed.
        updateAddressBookName();
        setAddBackUpChecked();
	}

	@Override
    protected void onDestroy() {
        // Unbinding is skipped when the bind request failed.
        if (mServiceBound) {
            unbindService(mServiceConnection);
            // Reset so a second call does not unbind again, which unbindService would reject.
            mServiceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Replaces the window content with a vertical layout holding an optional header and the
     * preference list. If setActionBar accepts the header layout, the title goes into the action
     * bar and no header row is added; otherwise the inflated header becomes the first child.
     */
    @SuppressLint("NewApi")
	private void createLayout() {
        // Change Layout
        FrameLayout content = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        content.removeAllViews();

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        mListView = getListView();
        mListView.setItemsCanFocus(true);
        mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

        try {
            // A view that still has a parent cannot be added to another layout, so the list is
            // detached first; any failure in this step is swallowed.
            ViewGroup parent = (ViewGroup) mListView.getParent();
            if (parent != null) {
                parent.removeView(mListView);
            }
        } catch (Throwable e) {
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

		// HEADER
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
        if( setActionBar( R.layout.common_header )){
			TextView title = (TextView) getUiComponentFromActionBar( R.id.textview_common_header_title );
			title.setText(getString( R.string.T18) );
        }else{
	        TextView title = (TextView) header.findViewById(R.id.textview_common_header_title);
	        title.setText(getString(R.string.T18));
	        mainLayout.addView(header, lp);
        }
		// LISTVIEW
        mainLayout.addView(mListView, lp);
        setContentView(mainLayout);
    }

    /**
     * Returning false tells the framework not to store newValue, so the checkbox and list branches
     * apply it themselves through setChecked or a helper calling setValueIndex, which persist it.
     * A key with no branch here is dropped. Several branches then pass the per-user preferences to
     * sendSettingActionLog.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey().equals("cache_expired")) {
            updateValue(newValue);
        } else if ( preference.getKey().equals("home_screen_layout") ){
            updateHomeLayoutValue(newValue);
        }else if ( preference.getKey().equals("upload_wifi") ){
            // The broadcast follows the stored change so receivers see the new value.
            mUploadWithoutWifi.setChecked((Boolean) newValue);
            
            Intent intent = new Intent();
            intent.setAction(MyPocketService.BC_CHANGE_UPLOAD_WIFI);
            sendBroadcast(intent);
        }
        else if ( preference.getKey().equals("sync_timing") ){
            updateSyncTiming((String) newValue);

            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);
        }
        else if ( preference.getKey().equals("sync_without_wifi") ){
            mBackupWithoutWifi.setChecked((Boolean) newValue);

            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);

            Intent intent = new Intent();
            intent.setAction(MyPocketService.BC_CHANGE_SYNC_WIFI);
            sendBroadcast(intent);
        }else if ( preference.getKey().equals("backup_time") ){
            // Only reschedules when bound; the time value itself is written by onTimeSet.
            if (mService != null) {
                mService.getBackupManager().updateSyncSchedule();
            }
        }else if ( preference.getKey().equals("sync_realtime") ){
            mBackupSametime.setChecked((Boolean) newValue);
            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);
        }
        else if ( preference.getKey().equals("auto_upload_confirm") ){
            mPicAfterCheck.setChecked((Boolean) newValue);
            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);
        }
        else if ( preference.getKey().equals("saves_edit_file") ){
            mSaveLocal.setChecked((Boolean) newValue);
            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);
        }
        else if (preference.getKey().equals(KEY_AUTO_LABEL)) {
            mAutoLabel.setChecked((Boolean) newValue);
            SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
            ActionLogManager.getInstance().sendSettingActionLog(sp);
        }
        return false;
    }
        
    /**
     * Maps a stored value to its list index and label by scanning entry values in order. If
     * nothing matches, the summary is left as it was and index 0 is stored. Example: with entry
     * values {"1","7","30"} and value "7", index 1 is found, the summary becomes entries[1] and
     * "7" is written back.
     */
    private void updateValue(Object value) {
        String summary = (String) value;
        int index = 0;
        CharSequence[] data = mCachePrefs.getEntryValues();
        CharSequence[] label = mCachePrefs.getEntries();
        for (int i = 0; i < data.length; i++) {
            String entry = (String) data[i];
            if (entry.equals(summary)) {
                index = i;
                mCachePrefs.setSummary(label[i]);
                break;
            }
        }
        mCachePrefs.setValueIndex(index);
    }
    
    /**
     * Same lookup for the home layout list.
     */
    private void updateHomeLayoutValue(Object value) {
        String summary = (String) value;
        int index = 0;
        CharSequence[] data = mHomeLayoutPrefs.getEntryValues();
        CharSequence[] label = mHomeLayoutPrefs.getEntries();
        for (int i = 0; i < data.length; i++) {
            String entry = (String) data[i];
            if (entry.equals(summary)) {
                index = i;
                mHomeLayoutPrefs.setSummary(label[i]);
                break;
            }
        }
        mHomeLayoutPrefs.setValueIndex(index);
    }
    
    /**
     * psFindFlag collects search progress as bits: 0x01 printer found, 0x02 scanner found, 0x04
     * printer search ended by completion or error, 0x08 scanner search ended the same way. The
     * title depends only on the two found bits, and the indicator is hidden once both end bits are
     * set. Example: printer found gives 0x01 and its title; printer done gives 0x05, which matches
     * nothing, so the title stays; scanner done with none found gives 0x0d, the 0x01 title again,
     * and the indicator hides.
     */
    private void setFindStatus(){
    	// Only 0x00/0x0c, 0x01/0x0d, 0x02/0x0e and 0x03/0x0f change the title. Other values such as
    	// 0x04 or 0x08 leave the current title as it is.
    	if ((psFindFlag == 0x00)||(psFindFlag == 0x0c))
    		mPreferenceScreenSearchStatus.setTitle(R.string.D921);
    	if ((psFindFlag == 0x01)||(psFindFlag == 0x0d))
    		mPreferenceScreenSearchStatus.setTitle(R.string.D919);
    	if ((psFindFlag == 0x02)||(psFindFlag == 0x0e))
    		mPreferenceScreenSearchStatus.setTitle(R.string.D920);
    	if ((psFindFlag == 0x03)||(psFindFlag == 0x0f))
    		mPreferenceScreenSearchStatus.setTitle(R.string.D918);
    	if ((psFindFlag == 0x0c)||(psFindFlag == 0x0d)||(psFindFlag == 0x0e)||(psFindFlag == 0x0f))
    		mPSSearch.invisibleIndicator();
    }
	/**
	 * Carries a found device's name and address from a callback to the handler as Message.obj.
	 */
	private class PrinterScannerInfo{
    	String modelName;
    	String IPAddress;
    }

    /**
     * Created on the main thread together with the activity, so messages posted from Print and
     * Scan callbacks are handled on the UI thread, where preferences and rows are updated. Each
     * message commits its own preference edits.
     */
    final Handler mUpdateUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if ( msg != null ){
				int nErrorCode, nNums;
				PrinterScannerInfo ps;
				SharedPreferences preferences = getSharedPreferences(CommonUtils.getUserId(),MODE_PRIVATE);
				Editor editor = preferences.edit();
				
				switch(msg.what){
				// printer event
				case PR_EVENT_PRINTER_FOUND:
					// The found printer is made current, and its name and address are committed
					// before printDefaultSettings, which reads PRINT_NAME back to build per-device
					// keys. The search is cancelled afterwards, so only the first printer found is
					// kept.
					ps = (PrinterScannerInfo)msg.obj;
					Log.i("SF","<<SettingMain OnPrinterFound>> "+ps.modelName+"@"+ps.IPAddress);
					editor.putInt("PRINT_FIND", 0x01);
					Print.getInstance().SetPrinter(ps.IPAddress);
					editor.putString("PRINT_NAME", ps.modelName);
					editor.putString("PRINT_ADDRESS", ps.IPAddress);
					editor.commit();
					printDefaultSettings();
					
					mPreferenceScreenPrinter.setTitle(R.string.F957);
					// Same display rule as onResume: at most STRING_MAX_LENGTH characters,
					// otherwise the first 10.
					if ( ps.modelName.length() <= PsValue.STRING_MAX_LENGTH ){
						mPreferenceScreenPrinter.setSummary(ps.modelName);
	                }
		            else{
		            	mPreferenceScreenPrinter.setSummary(ps.modelName.substring(0, 10));
		            }
					
					mPreferenceScreenPrinter.setEnabled(true);
					psFindFlag |= 0x01;
					setFindStatus();
					
					Print.getInstance().CancelFindPrinter();
					break;
					
				// With zero printers the row falls back to any stored device and PRINT_FIND
				// becomes 0 in both branches; with one or more, the found event already set the
				// row. The end bit is added in every case.
				case PR_EVENT_FIND_PRINTER_COMPLETED:
					nNums = Integer.parseInt((String)msg.obj);
					Log.i("SF","<<SettingMain OnFindPrinterCompleted>> " + nNums + " printers found");
					
					if (nNums == 0){
						String printerDeviceName = preferences.getString("PRINT_NAME", "");
						String printerDeviceAddress = preferences.getString("PRINT_ADDRESS", "");
						
						// Nothing stored: disabled row with grey placeholders. Something stored:
						// the stored device stays shown and usable.
						if (( printerDeviceName.equals("") && printerDeviceAddress.equals(""))) {
							editor.putInt("PRINT_FIND", 0x00);
							editor.commit();
				        	mPreferenceScreenPrinter.setEnabled(false);
				        	mPreferenceScreenPrinter.setTitle(mPrinterTitle);
				            mPreferenceScreenPrinter.setSummary(mPrinterSummary);
						} else {
							editor.putInt("PRINT_FIND", 0x00);
							editor.commit();
							mPreferenceScreenPrinter.setTitle(R.string.F957);
				            if ( printerDeviceName.length() <= PsValue.STRING_MAX_LENGTH ){
				            	mPreferenceScreenPrinter.setSummary(printerDeviceName);
				            }
				            else{
				            	mPreferenceScreenPrinter.setSummary(printerDeviceName.substring(0, 10));
				            }
							mPreferenceScreenPrinter.setEnabled(true);
						}						
					}
					psFindFlag |= 0x04;
					setFindStatus();
					
					break;
					
				// Handled like a search that found nothing: the row falls back to the stored
				// device, PRINT_FIND becomes 0 and the printer end bit is added.
				case PR_EVENT_ERROR:
					nErrorCode = Integer.parseInt((String)msg.obj);
					Log.i("SF","<<SettingMain OnPrintError>> "+nErrorCode);
					String printerDeviceName = preferences.getString("PRINT_NAME", "");
					String printerDeviceAddress = preferences.getString("PRINT_ADDRESS", "");
					
					if (( printerDeviceName.equals("") && printerDeviceAddress.equals(""))) {
						editor.putInt("PRINT_FIND", 0x00);
						editor.commit();
			        	mPreferenceScreenPrinter.setEnabled(false);
			        	mPreferenceScreenPrinter.setTitle(mPrinterTitle);
			            mPreferenceScreenPrinter.setSummary(mPrinterSummary);
					} else {
						editor.putInt("PRINT_FIND", 0x00);
						editor.commit();
						mPreferenceScreenPrinter.setTitle(R.string.F957);
			            if ( printerDeviceName.length() <= PsValue.STRING_MAX_LENGTH ){
			            	mPreferenceScreenPrinter.setSummary(printerDeviceName);
			            }
			            else{
			            	mPreferenceScreenPrinter.setSummary(printerDeviceName.substring(0, 10));
			            }
						mPreferenceScreenPrinter.setEnabled(true);
					}
					setFindStatus();
					psFindFlag |= 0x04;
					setFindStatus();
					
					break;
				// scanner event
				case SC_EVENT_SCANNER_FOUND:
					// Same as a found printer: committed before scanDefaultSettings reads
					// SCAN_NAME, then further searching is cancelled so the first scanner is kept.
					ps = (PrinterScannerInfo)msg.obj;
					Log.i("SF","<<SettingMain OnScannerFound>> "+ps.modelName+"@"+ps.IPAddress);
					Scan.getInstance().SetScanner(ps.IPAddress);
					editor.putInt("SCAN_FIND", 0x01);
					editor.putString("SCAN_NAME", ps.modelName);
					editor.putString("SCAN_ADDRESS",ps.IPAddress);
					editor.commit();
					scanDefaultSettings();
					
					mPreferenceScreenScanner.setTitle(R.string.F958);
					if ( ps.modelName.length() <= PsValue.STRING_MAX_LENGTH ){
						mPreferenceScreenScanner.setSummary(ps.modelName);
		            }
		            else{
		            	mPreferenceScreenScanner.setSummary(ps.modelName.substring(0, 10));
		            }
					
					mPreferenceScreenScanner.setEnabled(true);
					psFindFlag |= 0x02;
					setFindStatus();
					
					Scan.getInstance().CancelFindScanner();
					break;
					
				// The stored name and address are read up front but only used when no scanner was
				// found.
				case SC_EVENT_FIND_SCANNER_COMPLETED:
					nNums = Integer.parseInt((String)msg.obj);
					Log.i("SF","<<SettingMain OnFindScannerCompleted>> "+nNums+" scanners found");
					
					String scannerDeviceName = preferences.getString("SCAN_NAME", "");
					String scannerDeviceAddress = preferences.getString("SCAN_ADDRESS", "");
					
					if (nNums == 0){
						if (( scannerDeviceName.equals("") && scannerDeviceAddress.equals("")) ) {
							editor.putInt("SCAN_FIND", 0x00);
							editor.commit();
				        	mPreferenceScreenScanner.setEnabled(false);
				        	mPreferenceScreenScanner.setTitle(mScannerTitle);
				            mPreferenceScreenScanner.setSummary(mScannerSummary);
						} else {
							editor.putInt("SCAN_FIND", 0x00);
							editor.commit();
							mPreferenceScreenScanner.setTitle(R.string.F958);
				            if ( scannerDeviceName.length() <= PsValue.STRING_MAX_LENGTH ){
				            	mPreferenceScreenScanner.setSummary(scannerDeviceName);
				            }
				            else{
				            	mPreferenceScreenScanner.setSummary(scannerDeviceName.substring(0, 10));
				            }
							mPreferenceScreenScanner.setEnabled(true);
						}
					}
					// The scanner end bit is added whatever the count was.
					psFindFlag |= 0x08;
					setFindStatus();
					
					break;
					
				// Handled like a scanner search that found nothing, with the same fallback to the
				// stored device.
				case SC_EVENT_ERROR:
					nErrorCode = Integer.parseInt((String)msg.obj);
					Log.i("SF","<<SettingMain OnScanError>> "+nErrorCode);
					
					String scannerDeviceName2 = preferences.getString("SCAN_NAME", "");
					String scannerDeviceAddress2 = preferences.getString("SCAN_ADDRESS", "");
					
					if (( scannerDeviceName2.equals("") && scannerDeviceAddress2.equals("")) ) {
						editor.putInt("SCAN_FIND", 0x00);
						editor.commit();
			        	mPreferenceScreenScanner.setEnabled(false);
			        	mPreferenceScreenScanner.setTitle(mScannerTitle);
			            mPreferenceScreenScanner.setSummary(mScannerSummary);
					} else {
						editor.putInt("SCAN_FIND", 0x00);
						editor.commit();
						mPreferenceScreenScanner.setTitle(R.string.F958);
			            if ( scannerDeviceName2.length() <= PsValue.STRING_MAX_LENGTH ){
			            	mPreferenceScreenScanner.setSummary(scannerDeviceName2);
			            }
			            else{
			            	mPreferenceScreenScanner.setSummary(scannerDeviceName2.substring(0, 10));
			            }
						mPreferenceScreenScanner.setEnabled(true);
					}
					setFindStatus();
					
					psFindFlag |= 0x08;
					setFindStatus();
					
					break;
				default:
					break;
				}
			}
		}
    };
    
    /**
     * Forwards printer search events to mUpdateUIHandler as messages; print progress and finish
     * events are ignored here.
     */
    final PrintCallback mPrintCallback = new PrintCallback() {

		@Override
		public void OnPrinterFound(String strName, String strIPAddress) {
	    	PrinterScannerInfo ps = new PrinterScannerInfo();
	    	ps.modelName = strName;
	    	ps.IPAddress = strIPAddress;
	    	
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(PR_EVENT_PRINTER_FOUND, ps));
		}

		@Override
		public void OnFindPrinterCompleted(int nNums) {
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(PR_EVENT_FIND_PRINTER_COMPLETED, Integer.toString(nNums)));
			
		}

		@Override
		public void OnPrintError(int nCode, int nContinue) {
			// Only the error code is forwarded; nContinue is dropped.
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(PR_EVENT_ERROR, Integer.toString(nCode)));
		}

		@Override
		public void OnPrintFinished() {
			
		}

		@Override
		public void OnPrintProgress(int nCopy, int nFileCount, int nPercentage) {
			
		}
    };
    
    /**
     * Scanner counterpart; only found, completed and error events are forwarded.
     */
    final ScanCallback mScanCallback = new ScanCallback() {

		@Override
		public void OnScanFinished() {
			
		}

		@Override
		public void OnScannerFound(String strName, String strIPAddress) {
			PrinterScannerInfo ps = new PrinterScannerInfo();
			ps.modelName = strName;
			ps.IPAddress = strIPAddress;
			
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(SC_EVENT_SCANNER_FOUND, ps));
		}

		@Override
		public void OnFindScannerCompleted(int nNums) {
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(SC_EVENT_FIND_SCANNER_COMPLETED, Integer.toString(nNums)));
			
		}

		@Override
		public void OnScanError(int nCode) {
			mUpdateUIHandler.sendMessage(mUpdateUIHandler.obtainMessage(SC_EVENT_ERROR, Integer.toString(nCode)));
			
		}

		@Override
		public void OnScanProgress(String filePath) {
			
		}

		@Override
		public void OnScanCompleted(String filePath) {
			
		}
    	
    };
    
    /***********************************************************************************
     *   初期値設定
     ***********************************************************************************/
    private void printDefaultSettings() {
    	// Chooses print parameters for the device named in PRINT_NAME and copies them to the
    	// global PRINT_ keys. The Print library fills these fixed-size arrays, and index 0 of each
    	// serves as the default.
    	int[] paperTypeIDs = new int[20];
    	String DeviceName, MediaType, Layout, Quality;
    	boolean bPrintDate;

        int[] layoutIDs = new int[4];
        int[] qualityIDs = new int[3];

    	SharedPreferences preferences = getSharedPreferences(CommonUtils.getUserId(),MODE_PRIVATE);
        Editor editor = preferences.edit();

    	DeviceName = preferences.getString("PRINT_NAME", "");

        // A value of 1 under DeviceName_PRINT_FIND means the device was set up before: size and
        // color mode come from per-device keys, while copies and image adjustments come from
        // global keys. Margins are zero on both paths.
        if (preferences.getInt(DeviceName + "_PRINT_FIND", 0) == 0x01) {
        	mPrintParam.nMediaSize = preferences.getInt(DeviceName + "_PRINT_MEDIA_SIZE", 0);
        	mPrintParam.nColorMode = preferences.getInt(DeviceName + "_PRINT_COLOR_MODE", 0);
        	mPrintParam.nTopMargin = 0;
        	mPrintParam.nLeftMargin = 0;
        	mPrintParam.nBottomMargin = 0;
        	mPrintParam.nRightMargin = 0;
        	mPrintParam.nCopies = preferences.getInt("PRINT_COPIES", 0);
        	mPrintParam.nBrightness = preferences.getInt("PRINT_BRIGHTNESS", 0);
        	mPrintParam.nContrast = preferences.getInt("PRINT_CONTRAST", 0);
        	mPrintParam.nSaturation = preferences.getInt("PRINT_SATURATION", 0);
        	bPrintDate = preferences.getBoolean("PRINT_DATE", false);

        	Print.getInstance().GetSupportedPaperTypeIDs(mPrintParam.nMediaSize, paperTypeIDs);
        	// Example: device "P1" with media size 3 reads "P1_PRINT_3_MEDIA_TYPE"; an empty
        	// result picks paperTypeIDs[0]. The chosen type then keys layout and quality, as in
        	// "P1_PRINT_3_5_LAYOUT" for type 5.
        	MediaType = preferences.getString(DeviceName + "_PRINT_" + mPrintParam.nMediaSize+ "_MEDIA_TYPE", "");

        	// Stored IDs are parsed as decimal strings; empty means none saved yet.
        	if (MediaType.equals(""))
        		mPrintParam.nMediaType = paperTypeIDs[0];
        	else
        		mPrintParam.nMediaType = Integer.parseInt(MediaType);

        	Print.getInstance().GetSupportedLayoutIDs(mPrintParam.nMediaSize, mPrintParam.nMediaType, layoutIDs);
        	Layout = preferences.getString(DeviceName + "_PRINT_" + mPrintParam.nMediaSize+ "_" + 
        			mPrintParam.nMediaType+ "_LAYOUT","");
        	
        	if (Layout.equals(""))
        		mPrintParam.nPrintLayout = layoutIDs[0];
        	else
        		mPrintParam.nPrintLayout = Integer.parseInt(Layout);

        	Print.getInstance().GetSupportedQualityIDs(mPrintParam.nMediaSize, mPrintParam.nMediaType, qualityIDs);
        	Quality = preferences.getString(DeviceName + "_PRINT_" + mPrintParam.nMediaSize+ "_" + 
        			mPrintParam.nMediaType+ "_QUALITY","");
        	
        	if (Quality.equals(""))
        		mPrintParam.nPrintQuality = qualityIDs[0];
        	else
        		mPrintParam.nPrintQuality = Integer.parseInt(Quality);
        }
        else {
            // First-time path: each lookup uses the first ID of the previous list, so the defaults
            // form one consistent chain from size to type to layout to quality, with one copy.
            int[] supportedPaperSizeIDs = new int[50];
            Print.getInstance().GetSupportedPaperSizeIDs(supportedPaperSizeIDs);
            Print.getInstance().GetSupportedPaperTypeIDs(supportedPaperSizeIDs[0], paperTypeIDs);
            Print.getInstance().GetSupportedLayoutIDs(supportedPaperSizeIDs[0],paperTypeIDs[0], layoutIDs);
            Print.getInstance().GetSupportedQualityIDs(supportedPaperSizeIDs[0], paperTypeIDs[0], qualityIDs);
            mPrintParam.nMediaSize = supportedPaperSizeIDs[0];
            mPrintParam.nMediaType = paperTypeIDs[0];
            mPrintParam.nPrintLayout = layoutIDs[0];
            mPrintParam.nPrintQuality = qualityIDs[0];
            mPrintParam.nColorMode = 0;
            mPrintParam.nTopMargin = 0;
            mPrintParam.nLeftMargin = 0;
            mPrintParam.nBottomMargin = 0;
            mPrintParam.nRightMargin = 0;
            mPrintParam.nCopies = 1;
            mPrintParam.nBrightness = 0;
            mPrintParam.nContrast = 0;
            mPrintParam.nSaturation = 0;
            bPrintDate = false;
            // On this path only the seen marker is written under the device name.
            editor.putInt(DeviceName + "_PRINT_FIND", 0x01);
        }

        //設定値登録
        editor.putInt("PRINT_MEDIA_SIZE", mPrintParam.nMediaSize);
        editor.putInt("PRINT_MEDIA_TYPE", mPrintParam.nMediaType);
        editor.putInt("PRINT_LAYOUT", mPrintParam.nPrintLayout);
        editor.putInt("PRINT_QUALITY", mPrintParam.nPrintQuality);
        editor.putInt("PRINT_COLOR_MODE", mPrintParam.nColorMode);
        editor.putInt("PRINT_TOP_MARGIN", mPrintParam.nTopMargin);
        editor.putInt("PRINT_LEFT_MARGIN", mPrintParam.nLeftMargin);
        editor.putInt("PRINT_BOTTOM_MARGIN", mPrintParam.nBottomMargin);
        editor.putInt("PRINT_RIGHT_MARGIN", mPrintParam.nRightMargin);
        editor.putInt("PRINT_COPIES", mPrintParam.nCopies);
        editor.putInt("PRINT_BRIGHTNESS", mPrintParam.nBrightness);
        editor.putInt("PRINT_CONTRAST", mPrintParam.nContrast);
        editor.putInt("PRINT_SATURATION", mPrintParam.nSaturation);
        editor.putBoolean("PRINT_DATE", bPrintDate);
        
        // One commit writes the seen marker together with all global values.
        editor.commit();
    };


    /**
     * Same scheme for the scanner named in SCAN_NAME: a device seen before gets its stored
     * per-device values; otherwise it gets the first supported resolution, brightness 128 and
     * zeros for the rest, which are also written under per-device keys. Either way the values are
     * copied to the global SCAN_ keys in one commit.
     */
    private void scanDefaultSettings() {
        int[] resolutions = new int [64];
        int[] ADFDuplexEnable = new int[1];
    	String DeviceName;

    	SharedPreferences preferences = getSharedPreferences(CommonUtils.getUserId(),MODE_PRIVATE);
        Editor editor = preferences.edit();

    	DeviceName = preferences.getString("SCAN_NAME", "");

        if (preferences.getInt(DeviceName + "_SCAN_FIND", 0) == 0x01) {
        	mScanParam.nResolution = preferences.getInt(DeviceName + "_SCAN_RESOLUTION", 0);
        	mScanParam.nPixelFormat = preferences.getInt(DeviceName + "_SCAN_PIXEL_FORMAT", 0);
        	mScanParam.nOptionControl = preferences.getInt(DeviceName + "_SCAN_OPTION_CONTROL", 0);
        	mScanParam.nGamma = preferences.getInt(DeviceName + "_SCAN_GAMMA", 0);
        	mScanParam.nBrightness = preferences.getInt(DeviceName + "_SCAN_BRIGHTNESS", 0);
        }
        else {
        	// The library fills the resolution list; only its first entry is used.
        	Scan.getInstance().GetSupportedOption(resolutions, ADFDuplexEnable);
        	mScanParam.nResolution = resolutions[0];
        	mScanParam.nPixelFormat = 0;
        	mScanParam.nOptionControl = 0;
        	mScanParam.nGamma = 0;
        	mScanParam.nBrightness = 128;
            editor.putInt(DeviceName + "_SCAN_FIND", 0x01);
            editor.putInt(DeviceName + "_SCAN_RESOLUTION", mScanParam.nResolution);
            editor.putInt(DeviceName + "_SCAN_PIXEL_FORMAT", mScanParam.nPixelFormat);
            editor.putInt(DeviceName + "_SCAN_OPTION_CONTROL", mScanParam.nOptionControl);
            editor.putInt(DeviceName + "_SCAN_GAMMA", mScanParam.nGamma);
            editor.putInt(DeviceName + "_SCAN_BRIGHTNESS", mScanParam.nBrightness);
        }

        //設定値登録
        editor.putInt("SCAN_RESOLUTION", mScanParam.nResolution);
        editor.putInt("SCAN_PIXEL_FORMAT", mScanParam.nPixelFormat);
        editor.putInt("SCAN_OPTION_CONTROL", mScanParam.nOptionControl);
        editor.putInt("SCAN_GAMMA", mScanParam.nGamma);
        editor.putInt("SCAN_BRIGHTNESS", mScanParam.nBrightness);
        
        editor.commit();
    };

	/**
	 * Dispatches by request code. The two upload folder pickers follow one rule: a returned path
	 * is stored with its group id and checks the box, a missing path unchecks it, and a cancelled
	 * pick unchecks it only if no path was stored before.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if( requestCode == REQUEST_CHANGE_ADDRBOOK && resultCode == RESULT_OK ){
			//すでに登録されているアドレス帳の変更
			if(data != null){
                // Address book results act only while bound and when the caller flagged a name
                // update. A false key_address_list_result checks the address backup box,
                // key_address_list_conn_del resets the service's address book, and each change is
                // passed to the action log.
                if (mService != null && mPreferenceAddressName != null
                        && data.getBooleanExtra("key_update_addrbook_name", false)){
                    updateAddressBookName();
                    if (!data.getBooleanExtra("key_address_list_result", false)){
                        backup_setting_address.setChecked(true);
                        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                        ActionLogManager.getInstance().sendSettingActionLog(sp);
                    }

                    if (data.getBooleanExtra("key_address_list_conn_del", false)){
                        if (mService != null){
                            mService.getBackupManager().resetAddressBook();
                        }

                        SharedPreferences sp = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
                        ActionLogManager.getInstance().sendSettingActionLog(sp);
                    }

                }
			}
		}else if (requestCode == REQUEST_BACKUP_SELECT && resultCode == RESULT_OK && data != null) {
		    // Unlike the upload folder pickers, a cancelled or data-less result leaves this box as
		    // it is; onResume unchecks it while the path is empty.
		    final String path = data.getStringExtra("key_backup_select_folder");
            if (path != null) {
                final SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
                sp.edit().putString("backup_select_folder_name", path).commit();
                mBackupSelect.setPath(path);
                mBackupSelect.setChecked(true);
            }else {
                mBackupSelect.setChecked(false);
            }
		}else if (requestCode == REQUEST_BACKUP_UPLOAD_FOLDER_SELECT) {
		    // The group id is stored next to the path even when it is absent from the result.
		    if (resultCode == RESULT_OK && data != null) {
		        final String path = data.getStringExtra("foldername");
		        final String groupId = data.getStringExtra("group_id");

	            if (path != null) {
	                final SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
	                final Editor editor = sp.edit();
	                editor.putString("backup_upload_folder_name", path);
	                editor.putString("backup_upload_folder_group_id", groupId);
	                editor.commit();

	                mBackupUploadFolderSelect.setPath(path);
	                mBackupUploadFolderSelect.setChecked(true);
	            }else {
	                mBackupUploadFolderSelect.setChecked(false);
	            }
            }else {
                // A cancelled pick keeps the box only if a folder was chosen earlier.
                final String path = mBackupUploadFolderSelect.getPath();
                if (path == null || path.equals("")) {
                    mBackupUploadFolderSelect.setChecked(false);
                }
            }
		}else if (requestCode == REQUEST_UPLOAD_FOLDER_SELECT) {
            if (resultCode == RESULT_OK && data != null) {
                final String path = data.getStringExtra("foldername");
                final String groupId = data.getStringExtra("group_id");

                if (path != null) {
                    final SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
                    final Editor editor = sp.edit();
                    editor.putString("auto_upload_folder_name", path);
                    editor.putString("auto_upload_folder_group_id", groupId);
                    editor.commit();

                    mAutoUploadFolderSelect.setPath(path);
                    mAutoUploadFolderSelect.setChecked(true);
                }else {
                    mAutoUploadFolderSelect.setChecked(false);
                }
            }else {
                final String path = mAutoUploadFolderSelect.getPath();
                if (path == null || path.equals("")) {
                    mAutoUploadFolderSelect.setChecked(false);
                }
            }
        }
	}

	/**
	 * Same lookup as updateValue for the sync timing list, then asks the backup manager to rebuild
	 * its schedule when bound.
	 */
	private void updateSyncTiming( String summary ) {
		int index = 0;
		CharSequence[] data = mSyncTimingPrefs.getEntryValues();
		CharSequence[] label = mSyncTimingPrefs.getEntries();
		for( int i=0;i<data.length;i++ ){
			String entry = (String) data[i];
			if(entry.equals(summary)){
				index = i;
				mSyncTimingPrefs.setSummary(label[i]);
				break;
			}
		}
		mSyncTimingPrefs.setValueIndex(index);
		if(mService!=null){
			mService.getBackupManager().updateSyncSchedule();
		}
		
	}

	/**
	 * Loads address books in the background behind a progress window and opens AddressList with
	 * three parallel arrays, where index i of ids, names and counts describes the same book, plus
	 * the current name. An empty or non-list result shows a hint instead, and a failed status goes
	 * to errorHandle. Only called while mService is set.
	 */
	private void requestAddressBookLIst() {
        final ProgressWindow progress = new ProgressWindow(this);
        progress.show();

        new AsyncTask<Void, Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				return mService.getBackupManager().getAddressBookList();
			}
        	@Override
        	protected void onPostExecute(Result result) {
        		// Posts the dismissal to onProgressUpdate on the main thread, so the window closes
        		// after this method returns rather than at once.
        		publishProgress();
        		if (result.getStatus() == 1) {
        			List<AddressBook> list = null;
        			if( result instanceof AddressBookListResult) {
        				list = ((AddressBookListResult)result).getAddressBookList();
        			}
        			// The results come back under REQUEST_CHANGE_ADDRBOOK and are handled like
        			// those of InitStartSetting.
        			if( list != null && !list.isEmpty()){
        				Intent intent = new Intent( SettingsMain.this, AddressList.class );
        				
        				String[] ids = new String[list.size()];
        				String[] names = new String[list.size()];
        				int[] nums = new int[list.size()];
        				Iterator<AddressBook> itr = list.iterator();
        				int i = 0;
        				while(itr.hasNext()) {
        					AddressBook tmp = itr.next();
        					ids[i] = tmp.getId();
        					names[i] = tmp.getName();
        					nums[i] = tmp.getAddressNum();
        					i++;
        				}
        				
        				intent.putExtra("addr_ids", ids);
        				intent.putExtra("addr_names", names);
        				intent.putExtra("addr_nums", nums);
        				intent.putExtra("cur_addr_name", mAddressName);
        				startActivityForResult( intent, REQUEST_CHANGE_ADDRBOOK );
        			} else {
        				CommonUtils.hintPopup(SettingsMain.this, getString(R.string.addressbook_HI11));
        			}
                } else {
                	CommonUiUtils.errorHandle(SettingsMain.this, result);
                }
        	}

        	@Override
			protected void onProgressUpdate(Void... values) {
				progress.dismiss();
			}
        }.execute();
	}
	

    /**
     * Does nothing while unbound. Resets the summary to the placeholder and enables the change
     * button only when an address id is stored, then fetches the name in the background. Like the
     * connection callback, it restarts the screen when no user id is known yet.
     */
    private void updateAddressBookName() {
        if (mService != null) {
            mPreferenceAddressName.setSummary(getString(R.string.addressbook_G03B));
            // アドレス帳未登録の際は設定を無効化
    		if (!AddressManager.getInstance().getAddressId( this ).equals( "" )){
    			mSettingAddrBookButton.setEnabled(true);
    		}else{
    			mSettingAddrBookButton.setEnabled(false);
    		}
            new AsyncTask<Void, Void, Result>() {
                @Override
                protected Result doInBackground(Void... params) {
                    return mService.getBackupManager().getAddressBookName();
                }

                @Override
                protected void onPostExecute(Result result) {
                    // Only an AddressBookResult updates the summary and mAddressName; any other
                    // successful result leaves the placeholder.
                    if (result.getStatus() == 1) {
                    	if( result instanceof AddressBookResult) {
                    		AddressBook book = ((AddressBookResult)result).getAddressBook();
                    		String addressName = book.getName();
                        	mPreferenceAddressName.setSummary(addressName);
                        	mAddressName = addressName;
                    	}
                    } else {
                        CommonUiUtils.errorHandle(SettingsMain.this, result, false);
                    }

                    if (CommonUtils.getUserId() == null) {
                        CommonUtils.setUserId(mService.getLoginUserId());
                        mPreferenceCategoryId.setTitle(CommonUtils.getUserId());
                        mPreferenceManager.setSharedPreferencesName(CommonUtils.getUserId());
                        Intent intent = new Intent(SettingsMain.this, SettingsMain.class);
                        startActivity(intent);
                        SettingsMain.this.finish();
                    }
                }
            }.execute();
        }
    }
    
    private void showTimePicker(String title, String text) {
    	Calendar calendar = Calendar.getInstance();
    	int h;
    	int m;
    	// "--:--" marks an unset time and seeds the picker with the current hour and minute; other
    	// text is split on the colon, so "07:30" gives 7 and 30.
    	if(text.equals("--:--")){
    		h = calendar.get(Calendar.HOUR_OF_DAY);
    		m = calendar.get(Calendar.MINUTE);
    	}else{
    		String[] time = text.split(":");
    		h = Integer.parseInt(time[0]);
    		m = Integer.parseInt(time[1]);
    	}
    	CommonDialog.CommonTimePicker dialog = new CommonDialog.CommonTimePicker(this,R.style.Picker_Theme, this, h, m, true);
    	dialog.setTitle(title);
    	dialog.show();
	}

	/**
	 * Keeps the address backup box off while no address id is stored; a stored id leaves it
	 * unchanged.
	 */
	private void setAddBackUpChecked() {
    	AddressManager mng = AddressManager.getInstance();
    	if (mng.getAddressId( getApplicationContext() ).equals("")) {
    		backup_setting_address.setChecked(false);
    	}
    }

	/**
	 * Zero-pads both fields to HH:MM, e.g. 7 and 5 give "07:05" and 18 and 45 give "18:45", the
	 * form showTimePicker parses. The time is shown, stored, and the sync schedule rebuilt when
	 * bound.
	 */
	@Override
	public void onTimeSet( TimePicker view, int hourOfDay, int minute ) {
		String h;
		String m;
		if( hourOfDay < 10 ){
			h = "0"+Integer.toString(hourOfDay);
		}else{
			h = Integer.toString(hourOfDay);
		}
		if( minute < 10 ){
			m = "0"+Integer.toString(minute);
		}else{
			m = Integer.toString(minute);
		}
		String time = h+":"+m;
        mBackupTime.setSummary(time);
        jp.co.ralsanor.mypocket.backup.common.CommonUtils.setBackupTime(this, time);
        if (mService != null) {
            mService.getBackupManager().updateSyncSchedule();
        }
	}
}
