/*
 * Shows the backup settings screen for the current user: sync timing, whether address data and
 * photo/video files are backed up, the folder to back up and the daily start time. All preferences
 * read and write the per-user SharedPreferences file named by CommonUtils.getUserId(), which
 * onCreate selects before inflating the XML. Changes to sync timing or start time are pushed to
 * the bound MyPocketService so its backup manager reschedules; the service reference arrives
 * asynchronously, so those pushes are skipped until the connection is up. Enabling address or file
 * backup goes through confirmation dialogs, and the folder choice and address book setup run in
 * child activities whose results come back through onActivityResult.
 */
package jp.co.ralsanor.mypocket.tablet.settings;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.ui.init.InitStartSetting;
import jp.co.ralsanor.mypocket.addressbook.ui.setting.LocalFileList;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.service.address.AddressManager;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootPreferenceActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;

/**
 * バックアップ設定
 *
 */
public class BackupSettings extends RootPreferenceActivity implements Preference.OnPreferenceChangeListener, TimePickerDialog.OnTimeSetListener {

	private static final String TAG = "BackupSettings";

	private ListPreference mSyncTimingPrefs;			//同期タイミング設定
	private CheckBoxPreference backup_setting_address;	//アドレスデータバックアップ設定
	private CheckBoxPreference backup_setting_file;		//写真・動画ファイルバックアップ設定
	private BackupSelectPreference mBackupSelect;		//バックアップフォルダ設定
	private Preference mBackupTime;						//バックアップミドル稼働時間設定
	private PreferenceManager mPreferenceManager;
	private MyPocketService mService;
	/**
	 * True only when bindService accepted the request in onCreate; onDestroy unbinds only in that
	 * case.
	 */
	private boolean mBound = false;
	private CommonDialog.ProgressWindow mProgress = null;	// プログレス
	private ListView mListView;

	private boolean mIsFinished = false;				//終了済みかどうか
	private boolean mPrepareSync = false;
	/**
	 * An empty string means no address book is registered; the ID is read again after the address
	 * book setup activity returns.
	 */
	private String mAddressBookId = null; 				//アドレス帳ID
	/**
	 * The two request codes keep the address-book setup result apart from the folder picker result
	 * in onActivityResult.
	 */
	private static final int REQUEST_CHANGE_ADDRBOOK  = 2000;
	
	// 共通設定
	private SharedPreferences sp;
	private static final int REQUEST_BACKUP_SELECT = 3000;

	/**
	 * プログレスの表示
	 */
	private DialogInterface.OnClickListener mListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Checks mIsFinished and shows the progress window under the activity's lock, so the
			// window is created only while the screen is not marked finished.
			synchronized (BackupSettings.this) {
				if (!mIsFinished) {
					mProgress = new CommonDialog.ProgressWindow(BackupSettings.this);
					mProgress.show();
				}
			}
		}
	};


	/**
	 * 設定画面作成
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preference widgets must use the per-user file before addPreferencesFromResource
		// runs; otherwise their values would be read from and saved to the default file instead of
		// the one sp opens below.
		mPreferenceManager = getPreferenceManager();
		// アカウント別の設定データを保持するファイルを読み込むのに必要
		mPreferenceManager.setSharedPreferencesName(CommonUtils.getUserId());

		// アドレス帳IDを取得する
		AddressManager mng = AddressManager.getInstance();
		// Relies on getAddressId returning a non-null string, since the result is compared with
		// equals below.
		mAddressBookId = mng.getAddressId(getApplicationContext());

		// 共通設定から保持した情報を取得
		// アカウント別の設定データを保持するファイル名を取得
		sp = this.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
		if (CommonUtils.getUserId() != null) {
			CommonUtils.getUserId();
		}
		// 設定画面の部品セット
		addPreferencesFromResource(R.xml.backup_settings_prefs);

		// UI コントロール設定
		Boolean backup_setting_address_flag = sp.getBoolean("backup_setting_address", false);

		//同期タイミング設定
		mSyncTimingPrefs = (ListPreference) findPreference("sync_timing");
		// Value changes go to onPreferenceChange, which returns false and stores the value itself
		// through updateSyncTiming.
		mSyncTimingPrefs.setOnPreferenceChangeListener(this);

		//アドレスデータバックアップ設定
		backup_setting_address = (CheckBoxPreference) findPreference("backup_setting_address");

		// アドレス帳IDが登録されていないなら、バックアップ時にアドレスデータはバックアップしない
		if (mAddressBookId.equals("")) {
			// The checkbox follows the registered address book, not the stored value: with no ID
			// it is forced off, otherwise on, and setChecked saves that state to the per-user
			// file.
			backup_setting_address.setChecked(false);
		} else {
			backup_setting_address.setChecked(true);
		}
		// The click listener runs after the checkbox has toggled, so isChecked() gives the new
		// state. Turning it on is first undone when the address data packet is received (the D29
		// confirmation then decides) or when no address book exists (the setup prompt appears);
		// with no packet and an ID present the box simply stays checked. Every click, on or off,
		// sends a settings action log.
		backup_setting_address.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// チェックが入る時
				if (backup_setting_address.isChecked()) {

					if (checkPacketAddressExist()) {
						// データパケット「アドレス プラス」が「受信済み」の場合
						backup_setting_address.setChecked(false);
						startAddressBackupDig(); //ダイアログを立ち上げる

					} else if (mAddressBookId.equals("")) {
						// データパケット「アドレス プラス」が「未受信」の場合、アドレス帳IDが設定されていないなら
						backup_setting_address.setChecked(false);
						Boolean backup_setting_address_flag = sp.getBoolean("backup_setting_address", false);
						startInitSettingsDig();
					}
					SharedPreferences sp = BackupSettings.this.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
					ActionLogManager.getInstance().sendSettingActionLog(sp);

					return true;
				} else {
					SharedPreferences sp = BackupSettings.this.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
					ActionLogManager.getInstance().sendSettingActionLog(sp);
					return false;
				}
			}
		});

		//写真・動画ファイルバックアップ設定
		backup_setting_file = (CheckBoxPreference) findPreference("backup_setting_file");
		// Same pattern for files: if either the photo or the movie data packet is received, the
		// check is undone and the D30 confirmation decides; otherwise the new state stands.
		backup_setting_file.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// チェックが入る時
				if (backup_setting_file.isChecked()) {
					if (checkPacketPhotoExist() || checkPacketMovieExist()) {
						// データパケット「フォト プラス」もしくは「ムービー プラス」が「受信済み」の場合
						backup_setting_file.setChecked(false);
						startFileBackupDig(); //ダイアログを立ち上げる
					}
					return true;
				} else {
					return false;
				}
			}
		});

		//バックアップ対象フォルダ
		mBackupSelect = (BackupSelectPreference) findPreference("backup_select");
		// Checking the box opens the folder picker only when no folder is stored yet, while the
		// select button always opens it; the picker's answer arrives in onActivityResult under
		// REQUEST_BACKUP_SELECT.
		mBackupSelect.setOnCustomClickListener(new BackupSelectPreference.OnCustomClickListener() {
			@Override
			public void onCheckBoxClicked() {
				// Unchecking needs no picker.
				if (!mBackupSelect.isChecked()) return;

				Intent intent = new Intent(BackupSettings.this, 
										   LocalFileList.class);
				if (mBackupSelect.getPath().equals("")) {
					startActivityForResult(intent, REQUEST_BACKUP_SELECT);
				}
			}
			@Override
			public void onSelectButtonClicked() {
				Intent intent = new Intent(BackupSettings.this, 
						   				   LocalFileList.class);
				startActivityForResult(intent, REQUEST_BACKUP_SELECT);
			}
		});

		//稼働開始時刻
		mBackupTime = findPreference("backup_time");
		// The summary and the picker both start from the stored start time string, which
		// showTimePicker parses as HH:mm or treats as unset when it is "--:--".
		mBackupTime.setSummary(jp.co.ralsanor.mypocket.backup.common.CommonUtils.getBackupTime(this));
		mBackupTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showTimePicker(getString(R.string.F205), jp.co.ralsanor.mypocket.backup.common.CommonUtils.getBackupTime(BackupSettings.this));
				return true;
			}
		});

		// Needs the inflated preferences, because it looks up button_setting with findPreference.
		createLayout();
		// This first call runs before bindService, so mService is still null and only the list
		// value and summary are updated.
		updateSyncTiming(sp.getString("sync_timing", (String) mSyncTimingPrefs.getEntry()));
        Intent i = new Intent(this, MyPocketService.class);
        // The connection completes later through mServiceConnection; until then schedule updates
        // are skipped.
        mBound = bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

    @Override
    protected void onDestroy() {
        // Unbinding happens whenever bindService succeeded.
        if (mBound) {
            mBound = false;
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

	/**
	 * Rebuilds the window as a vertical stack of the common header, titled F200, and the
	 * preference list, then wires the close button to finish().
	 */
	private void createLayout() {

		FrameLayout content = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		content.removeAllViews();

		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.common_header, null);
		TextView title = (TextView) header.findViewById(R.id.textview_common_header_title);
		title.setText(getString(R.string.F200));

		mListView = getListView();
		mListView.setItemsCanFocus(true);
		mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
		// The list is detached from its current parent first because a view that already has a
		// parent cannot be added to mainLayout; addView would throw.
		try {
			ViewGroup parent = (ViewGroup) mListView.getParent();
			if (parent != null) {
				parent.removeView(mListView);
			}
		} catch (Throwable e) {
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mainLayout.addView(header, lp);
		mainLayout.addView(mListView, lp);
		setContentView(mainLayout);

        // 閉じるボタンのハンドラ設定
        ButtonPreference bpSetting = (ButtonPreference) findPreference("button_setting");
        bpSetting.setOnCustomClickListener(new ButtonPreference.OnCustomClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
	}


	/**
	 * 設定画面一時停止時
	 */
	protected void onPause() {
		super.onPause();
	}


	/**
	 * 設定画面再表示時
	 */

	protected void onResume() {
		super.onResume();

		// A picker cancelled after checking the box leaves the path empty; onResume runs after
		// onActivityResult, so the box is unchecked again here.
		if(mBackupSelect.getPath() != null)
		{
			if (mBackupSelect.getPath().equals("")){
				mBackupSelect.setChecked(false);
			}
		}
		DebugUtil.LOG.v(TAG, "onResume()");
	}

	/**
	 * Selects the list entry whose value equals the given string and shows its label as summary,
	 * e.g. values {"0","1"} and labels {"A","B"} with "1" select index 1 and show "B". With no
	 * match index 0 is selected and the summary keeps its previous text. setValueIndex saves the
	 * value, and the bound service, if any, reschedules.
	 */
	private void updateSyncTiming( String summary ){

	    final CharSequence[] data = mSyncTimingPrefs.getEntryValues();
	    final CharSequence[] label = mSyncTimingPrefs.getEntries();

	    int index = 0;
	    for( int i = 0 ; i < data.length ; i++ ){
	        final String entry = (String) data[i];
	        if( entry.equals( summary ) ){
	            index = i;
	            mSyncTimingPrefs.setSummary( label[i] );
	            break;
	        }
	    }
	    mSyncTimingPrefs.setValueIndex( index );

	    if( mService != null ){
	        mService.getBackupManager().updateSyncSchedule();
	    }

	}


	/**
	 * リスト選択時にトリガーされる関数
	 */
	public boolean onPreferenceChange(Preference preference, final Object newValue) {
		// Returning false keeps the framework from storing newValue itself; updateSyncTiming has
		// already stored it through setValueIndex.
		if (preference.getKey().equals("sync_timing")) {

			// アクションログ
			updateSyncTiming( (String) newValue );
			SharedPreferences sp = this.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
			ActionLogManager.getInstance().sendSettingActionLog(sp);
		}
		return false;
	}


	/**
	 * アドレスデータバックアップ設定(関数)
	 */
	public void put_backup_address_Value(Boolean value) {
		// 共通設定へ転送
		SharedPreferences sp = this.getSharedPreferences(CommonUtils.getUserId(), Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is on disk when this method returns.
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("backup_setting_address", value);
		editor.commit();
	}


	/**
	 * アドレスデータ初期設定ダイアログ
	 */
	private void startInitSettingsDig() {
		// Confirming starts InitStartSetting in HOME mode; when it returns, whatever its result
		// code, onActivityResult re-reads the address book ID.
		int str_id = R.string.backup_07;
		CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(this, getString(str_id));
		cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			public void confirm(final Boolean result) {
				if (result) {
					Intent i = new Intent(BackupSettings.this, InitStartSetting.class);
					i.putExtra("init_type", "HOME");
					startActivityForResult(i, REQUEST_CHANGE_ADDRBOOK);
				}
			}
		});
		cw.show();
	}


	/**
	 * アドレスデータバックアップ設定ダイアログ
	 */
	private void startAddressBackupDig() {

		// On confirm the box is checked, but if no address book ID exists it is unchecked again
		// and the setup prompt follows; declining leaves it unchecked as the click listener set
		// it.
		int str_id = R.string.D29;
		CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(this, getString(str_id));
		cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

			public void confirm(final Boolean result) {
				if (result) {
					backup_setting_address.setChecked(result);

					// チェックを入れた時、アドレス帳IDが設定されていないなら
					if (result && mAddressBookId.equals("") ) {
						backup_setting_address.setChecked(false);
						Boolean backup_setting_address_flag = sp.getBoolean("backup_setting_address", false);
						// アドレス初期設定ダイアログを起動
						startInitSettingsDig();
					}
				}
			}
		});
		cw.show();
	}


	/**
	 * 写真・動画ファイルバックアップ設定ダイアログ
	 */
	private void startFileBackupDig() {

		// The dialog's answer becomes the checkbox state, so declining keeps it off.
		int str_id = R.string.D30;
		CommonDialog.ConfirmWindow cw = new CommonDialog.ConfirmWindow(this, getString(str_id));
		cw.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(final Boolean result) {
				backup_setting_file.setChecked(result);
			}
		});
		cw.show();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// OK with a path stores it under backup_select_folder_name and checks the box; OK without
		// a path unchecks it; any other result changes nothing here, and onResume then unchecks
		// the box if no path is stored.
		if (requestCode == REQUEST_BACKUP_SELECT) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				String path = data.getStringExtra("key_backup_select_folder");
				if (path != null) {
					SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
					sp.edit().putString("backup_select_folder_name", path).commit();
					mBackupSelect.setPath(path);
					mBackupSelect.setChecked(true);
				} else {
					mBackupSelect.setChecked(false);
				}
			}
		} else if (requestCode == REQUEST_CHANGE_ADDRBOOK) {
			// アドレス帳IDを取得する
			AddressManager mng = AddressManager.getInstance();
			// The address book may have been created in the setup activity, so the ID is read
			// again and the checkbox follows it as in onCreate.
			mAddressBookId = mng.getAddressId(getApplicationContext());

			// アドレス帳IDが登録されていないなら、バックアップ時にアドレスデータはバックアップしない
			if (mAddressBookId.equals("")) {
				backup_setting_address.setChecked(false);
			} else {
				backup_setting_address.setChecked(true);
			}
		}
	}

	/**
	 * "--:--" means no stored time, so the current time is offered; otherwise the value is split
	 * as HH:mm, e.g. "07:30" gives 7 and 30. The last constructor argument selects the 24-hour
	 * view, and this activity receives the result in onTimeSet.
	 */
	private void showTimePicker(String title, String value) {

		final Calendar calendar = Calendar.getInstance();
		int hour = 0;
		int minute = 0;
		if (value.equals("--:--")) {
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		} else {
			String[] time = value.split(":");
			hour = Integer.parseInt(time[0]);
			minute = Integer.parseInt(time[1]);
		}
		final TimePickerDialog dialog = new TimePickerDialog(this, R.style.Picker_Theme, this, hour, minute, true);
		dialog.setTitle(title);
		dialog.show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		String hour, minutes;

		// Pads both parts to two digits so the stored value has the HH:mm form showTimePicker
		// parses, e.g. 7 and 5 become "07:05".
		if (hourOfDay < 10) {
			hour = "0" + Integer.toString(hourOfDay);
		} else {
			hour = Integer.toString(hourOfDay);
		}

		if (minute < 10) {
			minutes = "0" + Integer.toString(minute);
		} else {
			minutes = Integer.toString(minute);
		}

		String value = hour + ":" + minutes;

		mBackupTime.setSummary(value);
		// Stores the time, then asks the backup manager to reschedule if the service is connected.
		jp.co.ralsanor.mypocket.backup.common.CommonUtils.setBackupTime(this, value);
	    if( mService != null ){
	        mService.getBackupManager().updateSyncSchedule();
	    }
	}

	/**
	 * These checks decide whether enabling a backup option needs a confirmation dialog first, by
	 * asking MyPocketUtils through the package manager.
	 */
	private boolean checkPacketAddressExist() {
		return MyPocketUtils.checkPocketAddress(getPackageManager());
	}

	private boolean checkPacketPhotoExist() {
		return MyPocketUtils.checkPocketPhoto(getPackageManager());
		}

	private boolean checkPacketMovieExist() {
		return MyPocketUtils.checkPocketMovie(getPackageManager());
	}

	/**
	 * mService is set when the binding connects and cleared on disconnect; each caller checks it
	 * for null before rescheduling.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((MyPocketService.MyPocketBinder) service).getService();
        }

    };

}
