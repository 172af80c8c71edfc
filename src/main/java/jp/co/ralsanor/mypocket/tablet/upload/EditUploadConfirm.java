/*
 * Shows a yes/no dialog asking whether an uploaded file should be edited, and on "yes" queues that
 * file with the service's edit manager, tagged with coordinates when a location can be obtained.
 * onCreate reads the file path and user id from the intent and binds MyPocketService; the dialog
 * is only opened from onServiceConnected, so mService is ready before any answer arrives. The
 * path, user id, dialog and location callback are static, so every instance shares them. While a
 * dialog is open, any further instance closes itself instead of showing a second one.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.maps.GeoPoint;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * アップロードした画像を編集するかどうか選択するダイアログの制御
 * 
 */
public class EditUploadConfirm extends Activity {

	private static final String TAG = "EditUploadConfirm";

	/**
	 * Static so a new instance, or a later onNewIntent, replaces the values used by the pending
	 * dialog; they are reset to null once the dialog is answered.
	 */
	private static String mUserId = null;
	private static String mFilePath = null;

	private CommonDialog.LocationWindow mLocationWindow;
	/**
	 * A non-null value means a confirmation is already on screen, which makes showConfirmDialog
	 * finish the calling instance instead of creating another dialog.
	 */
	private static CommonDialog.ConfirmWindow mConfirmDialog;
	/**
	 * True only in the instance that created the shared dialog, so onDestroy of an instance that
	 * merely finished at once leaves the other instance's dialog reference alone.
	 */
	private boolean mOwnsDialog = false;
	/**
	 * Static so checkIntent can redirect an existing callback to the newest path and user id.
	 */
	private static MyLocationCallback mCallback;
	private MyPocketService mService;
	private MyServiceConnection mServiceConnection;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugUtil.LOG.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		checkIntent(getIntent());
		mServiceConnection = new MyServiceConnection();
		bindService(new Intent(this, MyPocketService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate, whether or not it has connected.
		if(mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
		if(mOwnsDialog) {
			mConfirmDialog = null;
			mOwnsDialog = false;
		}
        super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		DebugUtil.LOG.d(TAG, "onNewIntent");
		super.onNewIntent(intent);
		checkIntent(intent);
	}

	private void checkIntent(Intent intent) {
		DebugUtil.LOG.d(TAG, "checkIntent");
		if(intent != null) {
			String path = intent.getStringExtra("extra_file_path");
			String userId = intent.getStringExtra("extra_user_id");
			// Missing extras become empty strings, so both values are non-null after this point.
			if(path == null) path = "";
			if(userId == null) userId = "";
			DebugUtil.LOG.d(TAG, "userId:" + userId);
			DebugUtil.LOG.d(TAG, "path:" + path);
			if(mCallback != null) {
				mCallback.path = path;
				mCallback.userId = userId;
			}
			mFilePath = path;
			mUserId = userId;
		}
	}

	private void showConfirmDialog() {

		if(mCallback == null) {
			mCallback = new MyLocationCallback();
		}
		mCallback.userId = mUserId;
		mCallback.path = mFilePath;

		if(mConfirmDialog == null) {
			DebugUtil.LOG.d(TAG, "showConfirmDialog");
			mConfirmDialog = new CommonDialog.ConfirmWindow(this, getString(R.string.D19));
			mOwnsDialog = true;
			mConfirmDialog.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

				@Override
				public void confirm(Boolean result) {
					// On "yes", if LocationWindow reports it is enabled it runs with mCallback;
					// otherwise onFinish is called directly with no location, so the file is still
					// queued, only without coordinates.
					if(result) {
						mLocationWindow = new CommonDialog.LocationWindow(EditUploadConfirm.this, mCallback);
						DebugUtil.LOG.d(TAG, "Location isEnable=" + mLocationWindow.isEnable());
						if(mLocationWindow.isEnable()) {
							mLocationWindow.run(false);
						} else {
							mCallback.onFinish(null, null);
						}
					}
					// Whatever the answer, the shared state is cleared and the activity finishes;
					// the LocationWindow keeps the callback object it was constructed with.
					mUserId = null;
					mFilePath = null;
					mConfirmDialog = null;
					mOwnsDialog = false;
					mCallback = null;
					finish();
				}
			});
			mConfirmDialog.show();
		} else {
			// Another instance already shows the dialog, so this one closes.
			finish();
		}
	}

	private class MyLocationCallback implements CommonDialog.LocationWindow.OnLocationCallback {

		String userId;
		String path;

		@Override
		public void onFinish(Location location, GeoPoint geopoint) {

			String lat = null;
			String lng = null;

			// Coordinates become strings by concatenation, e.g. latitude 35.5 gives "35.5"; with
			// no location both stay null.
			if(location != null) {
				lat = location.getLatitude() + "";
				lng = location.getLongitude() + "";
			}

			DebugUtil.LOG.d(TAG, "lat=%s lng=%s", lat, lng);
			// If the service has disconnected by now, nothing is queued.
			if(mService != null) {
				mService.getEditManager().addUploadList(userId, path, lat, lng);
			}

		}

	}

	private class MyServiceConnection implements ServiceConnection {

		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder)service).getService();
			showConfirmDialog();
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

	}
}
