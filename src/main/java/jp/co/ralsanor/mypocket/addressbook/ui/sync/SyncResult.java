/*
 * Shows the outcome of the last sync for two kinds of data, address book and file backup, each as
 * a small table plus a link to error details when errors were counted. onCreate binds to
 * MyPocketService, and nothing is drawn until onServiceConnected delivers the service; then
 * setLayout builds the screen and the error links, and updateGrid fills both grids from the
 * service's backup manager. While the activity is resumed, a broadcast receiver redraws on a
 * sync-finish broadcast that asks for it, or passes a finish to CommonDialog when the session is
 * no longer logged in. mLastSyncDate holds the sync time already shown, so onResume redraws only
 * when the manager reports a newer valid time.
 */
package jp.co.ralsanor.mypocket.addressbook.ui.sync;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.addressbook.common.CommonDialog;
import jp.co.ralsanor.mypocket.addressbook.common.GridViewEx;
import jp.co.ralsanor.mypocket.backup.common.BackupType;
import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.backup.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.SessionManager;

/**
 * 同期結果 表示画面
 */
public class SyncResult extends RootActivity {

	/** LOG TAG */
	private static final String TAG = "SyncResult";

	/** Service */
	private MyPocketService mService = null;

	/** Handler */
	private Handler mHandler = new Handler();

	/** Last sync time */
	private long mLastSyncDate = -1;

	/** Whether bindService succeeded */
	private boolean mBound = false;

	/** ServiceConnection */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        // Clearing mService turns the receiver, setLayout and updateGrid into no-ops until the
        // service connects again.
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
        	// Binding is asynchronous, so this is the first point where the service is available
        	// and the screen can be built; the first onResume usually runs before this and finds
        	// mService still null.
        	mService = ((MyPocketService.MyPocketBinder)service).getService();
        	setLayout();
        	updateGrid();
        }
    };

    /**
     * BroadcastReceiver
     * @see BroadcastReceiver#onReceive()
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, final Intent intent) {
	        // Broadcasts that arrive while no service is connected are dropped without any redraw.
	        if (mService == null) return;

	        // The work is posted to mHandler, which is created with the activity and so uses its
	        // thread's looper; the UI changes run after onReceive has returned.
	        mHandler.post(new Runnable() {

	        	/*
	        	 * (non-Javadoc)
	        	 * @see java.lang.Runnable#run()
	        	 */
	        	@Override
				public void run() {

		    		String action = intent.getAction();
		    		if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
		    			// A finish broadcast redraws the screen only when its param_update_layout
		    			// extra is true; a missing extra counts as false.
		    			if (intent.getBooleanExtra("param_update_layout", false)) {
				    		setLayout();
				    		updateGrid();
		    			}
		    		}
		    		// This login check runs for every registered action, but only a finish
		    		// broadcast acts on it: CommonDialog receives the intent and service to report
		    		// the failure, and then resumeSyncErrorHandle is called.
		    		if(!SessionManager.getInstance().isLogIn()){
		    			if (action.equals(CommonConstants.BC_SYNC_FINISH)) {
		    				//ログイン失敗、エラー
		    				CommonDialog.syncReceiver(intent, SyncResult.this, mService, null);
		    				
		    				CommonDialog.resumeSyncErrorHandle(SyncResult.this); 
		    			}
		    		}
				}
	        });
		}
    };

    /*
     * (non-Javadoc)
     * @see jp.co.ralsanor.mypocket.tablet.common.RootActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Hide the soft keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        //Service Start
        Intent serviceIntent = new Intent(this, MyPocketService.class);
        // The result of bindService is kept so that onDestroy unbinds only a binding that actually
        // succeeded.
        mBound = bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // setLayout inflates the content view again for the new configuration, and updateGrid must
        // follow because the freshly inflated grids are empty; both do nothing while no service is
        // connected.
        setLayout();
        updateGrid();
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {

        // mBound is reset after unbinding, so a second pass through here does nothing.
        if(mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }

        super.onDestroy();
    }
    /**
     * Set the layout.
     */
    private void setLayout() {
        if(mService != null) {
            // Replaces the whole content view, so every view looked up below is new and listeners
            // set on earlier views are gone with them.
            setContentView(R.layout.addressbook_sync_result, R.id.addressbook_FrameLayout01);

            // メニュー表示
            findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
            findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

            //同期のエラー件数を取得
            int addressDeviceError = CommonUtils.getProcCount(getApplicationContext(), BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_ERROR, false);
            // Four error counts are read: address book and file, each on the device side and the
            // MyPocket side.
            int addressMypocketError = CommonUtils.getProcCount(getApplicationContext(), BackupType.ADDRESSBOOK, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ERROR, false);
            int fileDeviceError = CommonUtils.getProcCount(getApplicationContext(), BackupType.FILE, CommonConstants.PLATFORM_DEVICE, CommonConstants.PROC_ERROR, false);
            int fileMypocketError = CommonUtils.getProcCount(getApplicationContext(), BackupType.FILE, CommonConstants.PLATFORM_MYPOCKET, CommonConstants.PROC_ERROR, false);

            //Link to the error details.
            TextView textView = (TextView)findViewById(R.id.addressbook_textView_err_detail);
            // デバイスエラーとmypocketエラーが１件もない場合
            if(addressDeviceError == 0 && addressMypocketError == 0){
                // A link is shown only when at least one of its two counts is non-zero; for
                // example, device 0 and MyPocket 2 still shows the address book link.
                textView.setVisibility(View.GONE);
                textView.setFocusable(false);
            }else{
                // Tapping the link opens ErrorDetail with detail_type set to ADDRESSBOOK.
                textView.setText(CommonUtils.urlSpannedString(getString(R.string.addressbook_LNK02),""));
                textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                		Intent intent = new Intent(SyncResult.this, ErrorDetail.class);
                        intent.putExtra("detail_type", BackupType.ADDRESSBOOK);
                		startActivity(intent);
                	}
                });
                textView.setVisibility(View.VISIBLE);
                textView.setFocusable(true);
            }

            // The file link gets the same treatment with its own counts, reusing the textView
            // variable.
            textView = (TextView)findViewById(R.id.file_textView_err_detail);
            // デバイスエラーとmypocketエラーが１件もない場合
            if(fileDeviceError == 0 && fileMypocketError == 0){
                textView.setVisibility(View.GONE);
                textView.setFocusable(false);
            }else{
                textView.setText(CommonUtils.urlSpannedString(getString(R.string.addressbook_LNK02),""));
                textView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                		Intent intent = new Intent(SyncResult.this, ErrorDetail.class);
                        // Same screen as the address book link, opened with detail_type FILE.
                        intent.putExtra("detail_type", BackupType.FILE);
                		startActivity(intent);
                	}
                });
                textView.setVisibility(View.VISIBLE);
                textView.setFocusable(true);
            }
        }
    }

    /**
     * Update the grid.
     */
    private void updateGrid() {

    	// Both grid builders read the backup manager through mService, so neither runs without it.
    	if (mService == null) return;
    	updateAddressGrid();
    	updateFileGrid();
    }

    /**
     * 同期結果の表示（アドレス帳）
     */
    private void updateAddressGrid() {

    	//Get the sync result
    	int[] res = null;
    	if (mService != null) {
    		// The address result array is read at indexes 0 to 7; when it is null, every count
    		// cell shows the R06 placeholder instead.
    		res = mService.getBackupManager().getAddressSyncResult();
    	}
    	long milliTimes = mService.getBackupManager().getSyncDate();
		// The sync time is stored only when it is valid (above -1) and differs from the stored
		// one, so a later onResume that sees the same time skips the redraw.
		if (milliTimes > -1 && mLastSyncDate != milliTimes) {
    		mLastSyncDate = milliTimes;
    	}

		final String format = getString(R.string.addressbook_R05);
        final GridViewEx gridView = (GridViewEx)findViewById(R.id.addressbook_gridView_result);
        gridView.setFocusable(false);
        gridView.setFocusableInTouchMode(false);
        // The grid stays hidden while its cells are rebuilt and becomes visible again once the new
        // adapter is set.
        gridView.setVisibility(View.GONE);

        // Builds 15 cells in row order; the adapter colours positions 0 to 2 as the header row and
        // 3, 6, 9 and 12 as row labels, which matches a table of three columns.
        final ArrayList<String> list = new ArrayList<String>();
        list.add(getString(R.string.addressbook_R17));
        list.add(getString(R.string.addressbook_R18));
        list.add(getString(R.string.addressbook_R19));
        list.add(getString(R.string.addressbook_R20));
        if(res == null){
            list.add(getString(R.string.addressbook_R06));
            list.add(getString(R.string.addressbook_R06));
        } else{
            // Each row shows res[i] in the first count column and res[i + 4] in the second, for i
            // from 0 to 3; the R21 row, for example, shows res[1] and res[5].
            list.add(String.format(format, res[0]));
            list.add(String.format(format, res[4]));
        }
        list.add(getString(R.string.addressbook_R21));
        if(res == null){
            list.add(getString(R.string.addressbook_R06));
            list.add(getString(R.string.addressbook_R06));
        } else{
        	list.add(String.format(format, res[1]));
        	list.add(String.format(format, res[5]));
        }
        list.add(getString(R.string.addressbook_R22));
        if(res == null){
            list.add(getString(R.string.addressbook_R06));
            list.add(getString(R.string.addressbook_R06));
        } else{
            list.add(String.format(format, res[2]));
            list.add(String.format(format, res[6]));
        }
        list.add(getString(R.string.addressbook_R23));
        if(res == null){
            list.add(getString(R.string.addressbook_R06));
            list.add(getString(R.string.addressbook_R06));
        } else{
            list.add(String.format(format, res[3]));
            list.add(String.format(format, res[7]));
        }
        // The resource id passed is 0 because getView inflates addressbook_cell itself and never
        // relies on it.
        final AddressTableAdapter adapter = new AddressTableAdapter(this, 0, list);
        gridView.setAdapter(adapter);
        // The table only displays data: focus is turned off above, and touch is switched off
        // through GridViewEx.
        gridView.setDisabledTouchEvent(true);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * 同期結果の表示(ファイルバックアップ)
     */
    private void updateFileGrid() {

    	//Get the sync result
    	int[] res = null;
    	if (mService != null) {
    	    // Only indexes 0 and 1 of the file result array are read.
    	    res = mService.getBackupManager().getFileSyncResult();
    	}
    	long milliTimes = mService.getBackupManager().getSyncDate();
    	// Uses the same sync-time rule as the address grid; both read the same getSyncDate value.
    	if (milliTimes > -1 && mLastSyncDate != milliTimes) {
    	    mLastSyncDate = milliTimes;
    	}

    	final String format = getString(R.string.addressbook_R05);
    	final GridViewEx gridView = (GridViewEx)findViewById(R.id.file_gridView_result);
    	gridView.setFocusable(false);
    	gridView.setFocusableInTouchMode(false);
    	gridView.setVisibility(View.GONE);

    	// Builds 9 cells in three rows of three: headers R17 and R19, then R20 with res[0], then
    	// R23 with res[1]; the empty strings fill the third column.
    	final ArrayList<String> list = new ArrayList<String>();
    	list.add(getString(R.string.addressbook_R17));
    	list.add(getString(R.string.addressbook_R19));
    	list.add("");
    	list.add(getString(R.string.addressbook_R20));
    	if(res == null){
    	    list.add(getString(R.string.addressbook_R06));
    	} else{
    	    list.add(String.format(format, res[0]));
    	}
    	list.add("");
    	list.add(getString(R.string.addressbook_R23));
    	if(res == null){
    	    list.add(getString(R.string.addressbook_R06));
    	} else{
    	    list.add(String.format(format, res[1]));
    	}
    	list.add("");
    	final FileTableAdapter adapter = new FileTableAdapter(this, 0, list);
    	gridView.setAdapter(adapter);
    	gridView.setDisabledTouchEvent(true);
    	gridView.setVisibility(View.VISIBLE);

    	//高さを指定する
    	mHandler.post(new Runnable() {

    		/*
    		 * (非 Javadoc)
    		 * @see java.lang.Runnable#run()
    		 */
    		@Override
    		public void run() {
    	        // Posted so that it runs after the grid has laid out its children, and it needs at
    	        // least four of them. h is one row pitch, the distance between the tops of cells 0
    	        // and 3, and space is the gap between rows; with a pitch of 50 and a gap of 10 the
    	        // grid gets 160.
    	        int h = gridView.getChildAt(3).getTop() - gridView.getChildAt(0).getTop();
    	        int space = gridView.getChildAt(3).getTop() - gridView.getChildAt(0).getBottom();
    	        ViewGroup.LayoutParams params = gridView.getLayoutParams();
    	        params.height = h * 3 + space;
    	        gridView.setLayoutParams(params);
    	        gridView.invalidate();
    		}
    	});
    }

    /**
     * The adapter of GridView.
     */
    public class AddressTableAdapter extends ArrayAdapter<String> {

        /**
         * Constructor.
         * @param context Context
         * @param textViewResourceId Use the layout files XML.
         * @param objects Cell texts
         */
        public AddressTableAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled cell is reused, and only a missing one is inflated, without a parent.
            View row = convertView;
            if(row == null) {
                row = mInflater.inflate(R.layout.addressbook_cell, null);
            }

            TextView textView = (TextView)row.findViewById(R.id.addressbook_textViewCell);

            //String color specified.
            if(position == 0){
            	// Both the cell and its text view get the same colour, so the fill covers the text
            	// area too.
            	row.setBackgroundResource(R.color.addressbook_color_cell_2);
            	textView.setBackgroundResource(R.color.addressbook_color_cell_2);

            //Items specified string color.
            }else if(position == 1 || position == 2){
            	// Positions 1 and 2 are the other two header cells.
            	row.setBackgroundResource(R.color.addressbook_color_cell_3);
            	textView.setBackgroundResource(R.color.addressbook_color_cell_3);

            //Row header color specification.
            }else if(position == 3 || position == 6 || position == 9 || position == 12){
            	// Positions 3, 6, 9 and 12 begin each data row, the labels R20 to R23.
            	row.setBackgroundResource(R.color.addressbook_color_cell_4);
            	textView.setBackgroundResource(R.color.addressbook_color_cell_4);

            }else{
            	// Every other position is a count cell.
            	row.setBackgroundResource(R.color.addressbook_color_cell_1);
            	textView.setBackgroundResource(R.color.addressbook_color_cell_1);
            }
            textView.setText(getItem(position));

            return row;
        }

        private LayoutInflater mInflater;
    }

    /**
     * The adapter of GridView.
     */
    public class FileTableAdapter extends ArrayAdapter<String> {

    	/**
    	 * Constructor.
    	 * @param context Context
    	 * @param textViewResourceId Use the layout files XML.
    	 * @param objects Cell texts
    	 */
        public FileTableAdapter(Context context, int textViewResourceId, List<String> objects) {
        	super(context, textViewResourceId, objects);

            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	View row = convertView;
        	if(row == null) {
        		row = mInflater.inflate(R.layout.addressbook_cell, null);
        	}

        	TextView textView = (TextView)row.findViewById(R.id.addressbook_textViewCell);

        	//String color specified.
        	if(position == 0){
        		// Position 0 is the top-left header, R17.
        		row.setBackgroundResource(R.color.addressbook_color_cell_2);
        		textView.setBackgroundResource(R.color.addressbook_color_cell_2);

        		//Items specified string color.
        	}else if(position == 1){
        		// Only position 1 is a header here, because position 2 in the file table is an
        		// empty filler cell.
        		row.setBackgroundResource(R.color.addressbook_color_cell_3);
        		textView.setBackgroundResource(R.color.addressbook_color_cell_3);

        		//Row header color specification.
        	}else if(position == 3 || position == 6){
        		// The row labels R20 and R23.
        		row.setBackgroundResource(R.color.addressbook_color_cell_4);
        		textView.setBackgroundResource(R.color.addressbook_color_cell_4);

        		//Count color specification.
        	}else if(position == 4 || position == 7){
        		// The two count cells.
        		row.setBackgroundResource(R.color.addressbook_color_cell_1);
        		textView.setBackgroundResource(R.color.addressbook_color_cell_1);

        	}else{
        		// Positions 2, 5 and 8 are empty fillers and get the plain cell background.
        		row.setBackgroundResource(R.color.addressbook_cell_background);
        		textView.setBackgroundResource(R.color.addressbook_cell_background);
        	}
        	textView.setText(getItem(position));

        	return row;
        }

        private LayoutInflater mInflater;
    }

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
    @Override
    protected void onPause() {
        super.onPause();

		//Unregister BroadcastReceiver
		unregisterReceiver(mReceiver);

		DebugUtil.LOG.v(TAG, "onPause()");
    }

    /*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    @Override
    protected void onResume() {
        super.onResume();

        if (mService != null) {
        	// A stored last sync result takes priority: it is shown through resumeSyncErrorHandle
        	// and then cleared, so it is reported once. Otherwise the sync date decides: a stored
        	// time of 1000 against a reported 2000 redraws, and a reported -1 does nothing.
        	Result result = mService.getBackupManager().getLastSyncResult();
        	if (result != null) {
		        CommonDialog.resumeSyncErrorHandle(SyncResult.this, result);
		        mService.getBackupManager().clearLastSyncResult();
        	} else {
        		long milliTimes = mService.getBackupManager().getSyncDate();
        		if (milliTimes > -1 && mLastSyncDate != milliTimes) {
        			DebugUtil.LOG.v(TAG, "onResume() - update layout");
		    		mLastSyncDate = milliTimes;
		    		setLayout();
		    		updateGrid();
        		}
        	}
        }

		//BroadcastReceiver Register
		IntentFilter filter = new IntentFilter();
		// All three actions are registered, but the receiver acts only on the finish action.
		filter.addAction(CommonConstants.BC_SYNC_START);
		filter.addAction(CommonConstants.BC_SYNC_FINISH);
		filter.addAction(CommonConstants.BC_SYNC_PROGRESS);
		registerReceiver(mReceiver, filter);

		DebugUtil.LOG.v(TAG, "onResume()");
    }
}
