/*
 * Shows the backup sync errors for either the address book or files, chosen by the BackupType
 * passed under KEY_DETEAIL_TYPE. onCreate binds MyPocketService, and once it connects,
 * updateErrorDetail shows a progress window and runs updateDetails on an AsyncTask thread. That
 * step reads the error list from the backup manager, builds ItemBean rows and posts a new
 * ListAdapter to the UI thread through mHandler. mLastSyncDate remembers the last sync time seen,
 * so onResume refreshes only after a newer sync. A broadcast receiver, registered in onResume and
 * removed in onPause, refreshes after a sync finishes and passes session errors to CommonDialog.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.sync;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.service.data.SyncError;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

/**
 * バックアップエラー詳細画面.<br>
 *
 */
public class ErrorDetail extends RootActivity {

    /** デバッグタグ. */
    private static final String TAG = "ErrorDetail";

    /** Intentに設定する詳細種別を示すキー. */
    public static final String KEY_DETEAIL_TYPE = "detail_type";

    /** サービス. */
    private MyPocketService mService = null;

    /** サービスにバインド済みかどうか. */
    private boolean mBound = false;

    /** UIスレッドハンドラ. */
    private Handler mHandler = new Handler();

    /** 最終同期日時. */
    private long mLastSyncDate = -1;

    /**
     * サービス接続を管理する.<br>
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // Cleared so that broadcasts skip the service once it is gone.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, mService is null and every path that reads it skips its work.
            mService = ((MyPocketService.MyPocketBinder)service).getService();
            // The refresh is posted to mHandler, which was created along with the activity on the
            // main thread, so the progress window in updateErrorDetail is created from the UI
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateErrorDetail();
                }
            });
        }
    };

    /**
     * ブロードキャストイベントを管理する.<br>
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts that arrive before the service connects or after it disconnects are
            // dropped, because everything below needs mService.
            if (mService != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String action = intent.getAction();

                        if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
                            // A finish broadcast refreshes the list only when it carries
                            // param_update_layout set to true.
                            if (intent.getBooleanExtra("param_update_layout", false)) {
                                updateErrorDetail();
                            }
                        }
                        // セッションエラーがあった場合はダイアログを表示させる.
                        if (!SessionManager.getInstance().isLogIn()) {
                            // When the session is no longer logged in, a sync-finish broadcast is
                            // passed to CommonDialog together with this activity and the service,
                            // and then resumeSyncErrorHandle runs; start and progress broadcasts
                            // do nothing here.
                            if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
                                CommonDialog.syncReceiver(intent, ErrorDetail.this, mService, null);
                                CommonDialog.resumeSyncErrorHandle(ErrorDetail.this);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * {@inheritDoc}
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ソフトウェアキーボードを非表示にしておく.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView titleView;

        // This is the RootActivity overload of setContentView; its boolean result decides whether
        // the title view is taken from the action bar or from the layout itself.
        if (setContentView(R.layout.addressbook_error_detail,
                R.id.addressbook_FrameLayout01)) {
            // 3.0-style ActionBar is displayed.
            titleView = (TextView) getUiComponentFromActionBar(R.id.addressbook_textview_home_title);
        } else {
            titleView = (TextView) findViewById(R.id.addressbook_textview_home_title);
        }

        // Only ADDRESSBOOK and FILE set a title; any other value, or a missing extra (null),
        // leaves the title as laid out.
        BackupType backupType = (BackupType) getIntent().getSerializableExtra(KEY_DETEAIL_TYPE);
        if (backupType == BackupType.ADDRESSBOOK) {
            titleView.setText(R.string.addressbook_D051);
        } else if (backupType == BackupType.FILE) {
            titleView.setText(R.string.addressbook_D052);
        }

        Intent intent = new Intent(this, MyPocketService.class);
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // onServiceConnected, not during this call.
        mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // The service is unbound whenever the bind request succeeded, connected or not.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onDestroy();
    }

    /**
     * エラー詳細データで画面を更新する.<br>
     *
     */
    private void updateDetails() {
        // Runs on the AsyncTask worker thread; without a service nothing is built and the list
        // keeps its current adapter.
        if (mService != null) {
            long milliTimes = mService.getBackupManager().getSyncDate();
            // Only a sync date above -1 is recorded; storing it here keeps onResume from posting a
            // second refresh for the same sync.
            if (milliTimes > -1) {
                if (mLastSyncDate != milliTimes) {
                    mLastSyncDate = milliTimes;
                }
            }

            List<SyncError> errDetails;
            // The type is read from the intent again rather than kept from onCreate; an unknown or
            // missing type yields an empty list.
            BackupType backupType = (BackupType) getIntent().getSerializableExtra(KEY_DETEAIL_TYPE);
            if (backupType == BackupType.ADDRESSBOOK) {
                errDetails = mService.getBackupManager().getAddressSyncError();
            } else if (backupType == BackupType.FILE) {
                errDetails = mService.getBackupManager().getFileSyncError();
            } else {
                errDetails = new ArrayList<SyncError>();
            }

            final ListView listView = (ListView) findViewById(R.id.addressbook_listView1);
            listView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

            List<ItemBean> list = new ArrayList<ItemBean>();
            for (final SyncError err : errDetails) {
                ItemBean item = new ItemBean();
                item.setPlatform(err.getPlatform());
                item.setProcType(err.getProcType());
                item.setDetail(err.getMessage());
                String name = err.getName();
                // Null or empty names are replaced by the R.string.addressbook_R24 text, so every
                // row gets a title.
                if (name == null || name.length() == 0) {
                    name = getString(R.string.addressbook_R24);
                }
                item.setTitle(name);
                list.add(item);
            }

            // リストアダプタを設定する(UIスレッド).
            ListAdapter adapter = new ListAdapter(this, list);
            final ListAdapter fAdap = adapter;

            // The adapter is built on the worker thread, but only the UI thread attaches it,
            // through this posted runnable.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // リストアダプタを設定する.
                    listView.setAdapter(fAdap);
                }
            });
        }
    }

    /**
     * エラー詳細データで画面を更新する.<br>
     *
     */
    private void updateErrorDetail() {
        // The window is created and shown on the calling thread; each caller shown reaches this
        // through a runnable posted to mHandler.
        final CommonDialog.ProgressWindow progress = new CommonDialog.ProgressWindow(this);
        progress.show();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                updateDetails();
                // publishProgress makes onProgressUpdate run on the UI thread, where the window is
                // dismissed, so the dismissal always waits for updateDetails to return.
                publishProgress();

                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                progress.dismiss();
            }
        }.execute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with registration in onResume, so broadcasts are handled only while the screen is
        // in the foreground.
        unregisterReceiver(this.mReceiver);
        DebugUtil.LOG.v(TAG, "onPause()");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // When the service has not connected yet, this block is skipped and onServiceConnected
        // performs the first refresh.
        if (mService != null) {
            Result result = mService.getBackupManager().getLastSyncResult();
            // A pending sync result takes priority: CommonDialog shows it and it is cleared so it
            // is reported only once, and no list refresh happens in that case.
            if (result != null) {
                CommonDialog.resumeSyncErrorHandle(this, result);
                mService.getBackupManager().clearLastSyncResult();
            } else {
                long milliTimes = mService.getBackupManager().getSyncDate();
                if (milliTimes > -1) {
                    // Example: with mLastSyncDate at 1000 and a sync date of 2000, the stored
                    // value becomes 2000 and a refresh is posted; resuming again while the date is
                    // still 2000 posts nothing.
                    if (mLastSyncDate != milliTimes) {
                        DebugUtil.LOG.v(TAG, "onResume() - update layout");
                        mLastSyncDate = milliTimes;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateErrorDetail();
                            }
                        });
                    }
                }
            }
        }

        // All three sync actions are registered, though the receiver only acts on BC_SYNC_FINISH.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommonConstants.BC_SYNC_START);
        intentFilter.addAction(CommonConstants.BC_SYNC_FINISH);
        intentFilter.addAction(CommonConstants.BC_SYNC_PROGRESS);
        registerReceiver(this.mReceiver, intentFilter);
        DebugUtil.LOG.v(TAG, "onResume()");
    }

    /**
     * アイテムDTOを保持する.<br>
     *
     */
    public class ItemBean {

        /** アイテムの名前. */
        private String mTitle = "";
        /** アイテムの詳細. */
        private String mDetail = "";
        /** プラットフォーム. */
        private int mPlatform = 0;
        /** 作業. */
        private int mProcType = 0;

        /**
         * @return platform
         */
        public int getPlatform() {
            return mPlatform;
        }

        /**
         * @param platform セットする platform
         */
        public void setPlatform(int platform) {
            this.mPlatform = platform;
        }

        /**
         * @return procType
         */
        public int getProcType() {
            return mProcType;
        }

        /**
         * @param procType セットする procType
         */
        public void setProcType(int procType) {
            this.mProcType = procType;
        }

        /**
         * 名前を設定する.<br>
         * @param title 設定する名前
         */
        public void setTitle(String title) {
            // A null title is ignored, so the title keeps its previous value (empty by default)
            // and getView never receives null text.
            if (title == null) {
                return;
            }
            this.mTitle = title;
        }

        /**
         * 名前を取得する.<br>
         * @return 名前
         */
        public String getTitle() {
            return this.mTitle;
        }

        /**
         * 詳細を設定する.<br>
         * @param detail 設定する詳細
         */
        public void setDetail(String detail) {
            // Same null rule as setTitle, applied to the detail text.
            if (detail == null) {
                return;
            }
            this.mDetail = detail;
        }

        /**
         * 詳細を取得する.<br>
         * @return 詳細
         */
        public String getDetail() {
            return this.mDetail;
        }
    }

    /**
     * リストのアダプタクラス.<br>
     *
     */
    class ListAdapter extends ArrayAdapter<ItemBean> {

        /** layoutインフレータ. */
        private LayoutInflater mInflater;

        /** 氏名テキストViewオブジェクト. */
        private TextView mTitle;
        /** 詳細テキストViewオブジェクト. */
        private TextView mDetail;

        /** アイテム種別アイコンImageViewオブジェクト. */
        private ImageView mTypeImage;
        /** 作業種別アイコンImageViewオブジェクト. */
        private ImageView mProcImage;

        /**
         * コンストラクタ.<br>
         * @param context Context
         * @param objects List<ItemBean>
         */
        public ListAdapter(Context context, List<ItemBean> objects) {
            // Resource id 0 is passed because getView inflates addressbook_row itself instead of
            // relying on the ArrayAdapter default layout.
            super(context, 0, objects);

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as given; only a missing convertView is inflated, with no
            // parent.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.addressbook_row, null);
            }
            ItemBean item = getItem(position);
            if (item != null) {
                // These view fields are reassigned for every row, so they only hold the views of
                // the row bound most recently.
                mTitle = (TextView) convertView.findViewById(R.id.addressbook_textView1);
                mTitle.setText(item.getTitle());

                mDetail = (TextView) convertView.findViewById(R.id.addressbook_textView2);
                mDetail.setText(item.getDetail());

                mTypeImage = (ImageView) convertView.findViewById(R.id.addressbook_imageView1);
                mProcImage = (ImageView) convertView.findViewById(R.id.addressbook_imageView2);

                // プラットフォーム: 16385=ローカル, 16386=サーバ
                if (item.getPlatform() == CommonConstants.PLATFORM_DEVICE) {
                    mTypeImage.setImageResource(R.drawable.addressbook_item_local);
                } else if (item.getPlatform() == CommonConstants.PLATFORM_MYPOCKET) {
                    mTypeImage.setImageResource(R.drawable.addressbook_item_server);
                }

                // 作業種別: 16387=追加, 16388=更新, 16389=削除
                if (item.getProcType() == CommonConstants.PROC_ADD) {
                    mProcImage.setImageResource(R.drawable.addressbook_item_add);
                } else if (item.getProcType() == CommonConstants.PROC_UPDATE) {
                    mProcImage.setImageResource(R.drawable.addressbook_item_update);
                } else if (item.getProcType() == CommonConstants.PROC_DELETE) {
                    mProcImage.setImageResource(R.drawable.addressbook_item_delete);
                } else {
                    // Any process type other than add, update or delete gets the generic icon.
                    mProcImage.setImageResource(R.drawable.addressbook_item_other);
                }
            }

            // The view is returned even when getItem gives null; in that case its content is not
            // rebound.
            return convertView;
        }

    }
}
