/*
 * Lets the user pick a point on a map and hands it back to the caller as latitude and longitude
 * strings. onCreate sets up the map and places the camera from saved state or intent extras. Map
 * taps, marker drags and the current-location button all lead into setMarker. setMarker moves the
 * single marker, records its coordinates for state saving and starts a background reverse geocode
 * that later replaces the coordinate title. Confirming from the info window returns the position
 * with RESULT_OK; the optional delete button returns RESULT_OK with no coordinates.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow.OnConfirmListener;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.LocationWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.LocationWindow.OnLocationCallback;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootFragmentActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

public class LocationEdit extends RootFragmentActivity {

	private final String TAG = "LocationEdit";

	/**
	 * Zoom used when no starting position is known; POS_ZOOM_LEVEL is used when a saved or passed
	 * position exists.
	 */
	private static final float DEFAULT_ZOOMLEVEL = 5.0f;
	private static final float POS_ZOOM_LEVEL = 15.0f;
	private static final String STATE_SHOW_STARTUP_HINT = "show_startup_hint";
	private static final LatLng DEFAULT_CENTER = new LatLng(38.0, 137.0);

	private GoogleMap mMap;
	private Marker mMarker;
	private ImageButton mButtonLocation;
	private ImageButton mButtonDelete;
	private AsyncTask<Void, ?, ?> mReverseGeocodingTask;
	private CommonDialog.LocationWindow mLocationWindow;

	/**
	 * Last marker position as text, written by setMarker and saved in onSaveInstanceState; both
	 * stay null until a marker is placed.
	 */
	private String mSaveLat;
	private String mSaveLng;
	private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    /**
     * Saved across recreation so the help popup in onResume appears only once.
     */
    private boolean mShowStartupHint = true;
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isActionBar = setContentView(R.layout.location_edit_v2, R.id.framelayout_header);
		SupportMapFragment f = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_view);
		// When getMap returns null, all of the setup below is skipped, so no listeners or buttons
		// are wired.
		mMap = f.getMap();
		if(mMap != null) {
			try {
				MapsInitializer.initialize(this);
			} catch(GooglePlayServicesNotAvailableException e) {
				Log.d(TAG, "You must update Google Maps.");
				finish();
			}

			UiSettings settings = mMap.getUiSettings();
			settings.setCompassEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setTiltGesturesEnabled(false);

			// 初期表示位置に移動、ズーム設定
			LatLng point = DEFAULT_CENTER;
			float zoomLevel = DEFAULT_ZOOMLEVEL;
			Bundle bundle = getIntent().getExtras();

			String latitude = null;
			String longitude = null;
			
			boolean setPosition = false;
			// Saved state wins over the intent extras, so after recreation the user's last marker
			// is restored rather than the caller's start point. If no marker had been placed, the
			// saved values are null and the default center is used.
			if(savedInstanceState != null) {
				latitude = savedInstanceState.getString("latitude");
				longitude = savedInstanceState.getString("longitude");
			}
			else if(bundle != null) {
				latitude = bundle.getString("latitude");
				longitude = bundle.getString("longitude");
			}

			if(latitude != null && longitude != null && latitude.length() > 0 && longitude.length() > 0) {
				double[] loc = {Double.parseDouble(latitude), Double.parseDouble(longitude)};
				if(loc.length >= 2) {
					point = new LatLng(loc[0], loc[1]);
					zoomLevel = POS_ZOOM_LEVEL;
					setPosition = true;
				}
			}

			// For example, extras "35.0" and "139.0" put the camera there at zoom 15 with a
			// marker. Without usable extras the camera goes to DEFAULT_CENTER at zoom 5 with no
			// marker.
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(point, zoomLevel);
			mMap.moveCamera(cu);

			// 選択した地点にピンを設置
			if(setPosition) {
				setMarker(point);
			}

			mMap.setOnMapClickListener(new OnMapClickListener() {
				@Override
				public void onMapClick(LatLng point) {
					setMarker(point);
				}
			});

			mMap.setOnMarkerDragListener(new OnMarkerDragListener() {
				@Override
				public void onMarkerDragStart(Marker marker) {
				}
				@Override
				public void onMarkerDrag(Marker marker) {
				}
				@Override
				public void onMarkerDragEnd(Marker marker) {
					// Re-running setMarker after a drag updates the saved coordinates and restarts
					// geocoding for the new spot.
					setMarker(marker.getPosition());
				}
			});

			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(final Marker marker) {

					// The title is either the formatted coordinates or the geocoded address,
					// whichever was set last.
					String msg = getString(R.string.D13);
					msg = String.format(msg, mMarker.getTitle());

					ConfirmWindow confirm = new ConfirmWindow(LocationEdit.this, msg);
					confirm.setYesButtonLabel(getString(R.string.B22));
					confirm.setNoButtonLabel(getString(R.string.B96));
					confirm.setOnConfirmListener(new OnConfirmListener() {
						@Override
						public void confirm(Boolean confirm) {
							if(confirm) {
								double lat = marker.getPosition().latitude;
								double lng = marker.getPosition().longitude;
								Intent intent = new Intent();
								// The result uses the same extra keys and string form that
								// onCreate reads, so the returned value can be passed back in as a
								// start point.
								intent.putExtra("latitude", String.valueOf(lat));
								intent.putExtra("longitude",String.valueOf(lng));
								setResult(RESULT_OK, intent);
								finish();
							}
						}});
					confirm.show();
		         }
			});
			
			ImageButton buttonLayer;
			if(isActionBar) {
				mButtonLocation = (ImageButton)this.getUiComponentFromActionBar(R.id.button_location);
				buttonLayer = (ImageButton)this.getUiComponentFromActionBar(R.id.button_layer);
			}
			else {
				mButtonLocation = (ImageButton)this.findViewById(R.id.button_location);
				buttonLayer = (ImageButton)this.findViewById(R.id.button_layer);
			}

			mButtonLocation.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancels any earlier location request before starting a new one, so
					// mLocationWindow always refers to the current request that mCallback checks.
					if(mLocationWindow != null) {
						mLocationWindow.cancel();
					}
					mLocationWindow = new LocationWindow(LocationEdit.this, null);
					mLocationWindow.setLocationCallbakc(mCallback);
					if(mLocationWindow.isEnable()) {
						mLocationWindow.run(true);
					} else {
						CommonUtils.hintPopup(LocationEdit.this, getString(R.string.H33));
					}
				}
			});
			// A throwaway window used only to test whether location is available; if it is not,
			// the button stays disabled.
			LocationWindow win = new LocationWindow(this, null);
			
			mButtonLocation.setEnabled((win.isEnable() ? true : false));

			buttonLayer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles between normal and satellite. mMapType is not saved, so recreation
					// returns to normal.
					if(GoogleMap.MAP_TYPE_NORMAL == mMapType) {
						mMapType = GoogleMap.MAP_TYPE_SATELLITE;
					}
					else {
						mMapType = GoogleMap.MAP_TYPE_NORMAL;
					}
					mMap.setMapType(mMapType);
				}
			});

			// 場所削除ボタン押下有効フラグ
			if(bundle != null && bundle.getBoolean("delete_location", false)) {
				mButtonDelete = (ImageButton)findViewById(R.id.imagebutton_delete);
				mButtonDelete.setVisibility(View.VISIBLE);
				mButtonDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ConfirmWindow confirm = new ConfirmWindow(LocationEdit.this, getString(R.string.D1001));
						confirm.setOnConfirmListener(new OnConfirmListener() {
							@Override
							public void confirm(Boolean confirm) {
								if(confirm) {
									// Unlike the info-window confirmation, this result carries no
									// latitude or longitude extras.
									Intent intent = new Intent();
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						});
						confirm.show();
					}
				});
			}
		}
	}
	

	// 位置情報取得後コールバック
	private OnLocationCallback mCallback = new OnLocationCallback() {
		@Override
		public void onFinish(Location loc, GeoPoint pos) {
			// Acts only while a request is tracked, and clears the field afterwards, so any later
			// callback is ignored until the button is pressed again.
			if(mLocationWindow != null) {
				if(loc != null) {
					LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
					// newLatLng keeps the current zoom and only recenters the camera.
					CameraUpdate cu = CameraUpdateFactory.newLatLng(point);
					mMap.moveCamera(cu);
					setMarker(point);
				}
				else {
					DebugUtil.LOG.d(TAG, "cancel Location timeout=" + mLocationWindow.getTimeout());
					// A null location shows the H32 hint only when the request timed out;
					// otherwise it ends silently.
					if(mLocationWindow != null && mLocationWindow.getTimeout()) {
						CommonUtils.hintPopup(LocationEdit.this, getString(R.string.H32));
					}
				}
				mLocationWindow = null;
			}
		}
	};
	

	// 選択場所にピンを設置する
	private void setMarker(LatLng point) {
		mSaveLat = String.valueOf(point.latitude);
		mSaveLng = String.valueOf(point.longitude);

		// Only one marker exists. It is created draggable on the first call and just moved
		// afterwards.
		if(mMarker == null) {
			MarkerOptions options = new MarkerOptions();
			options.position(point);
			options.draggable(true);
			mMarker = mMap.addMarker(options);
		} else {
			mMarker.setPosition(point);
		}
		// getGeocoding returns formatted coordinates at once; the real address replaces them later
		// through ReverseGeocodingTask.onPostExecute.
		String address = this.getGeocoding(point);
		setInfoWindow(address);
	}


	// インフォウィンドウをセット
	private void setInfoWindow(String address) {
		mMarker.setTitle(address);
		mMarker.setSnippet(getString(R.string.F61));
		mMarker.showInfoWindow();
	}

	
	// 逆ジオコーディング処理
	private String getGeocoding(LatLng point) {
		String address = null;
		try {
			try {
				// Cancelling the previous lookup stops its onPostExecute from running, so a slow
				// older result cannot overwrite the title for a newer point.
				if(mReverseGeocodingTask != null) {
					mReverseGeocodingTask.cancel(true);
				}
				mReverseGeocodingTask = new ReverseGeocodingTask(point.latitude, point.longitude);
				mReverseGeocodingTask.execute();
				// If an exception is thrown before this assignment, address stays null and the
				// marker gets a null title.
				address = CommonUtils.formatLatitude(LocationEdit.this, point.latitude)
						+ ", "
						+ CommonUtils.formatLongitude(LocationEdit.this, point.longitude);
			}
			catch(NumberFormatException e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		catch(Throwable e) {
		}
		return address;
	}


	// 逆ジオコーディング処理
	private class ReverseGeocodingTask extends AsyncTask<Void, Void, String> {
		/**
		 * The coordinates are captured at creation, so later marker moves do not change what this
		 * task looks up.
		 */
		private double mLatitude;
		private double mLongitude;
		ReverseGeocodingTask(double latitude, double longitude) {
			mLatitude = latitude;
			mLongitude = longitude;
		}
		@Override
		protected String doInBackground(Void... params) {
			return CommonUtils.reverseGeocoding(LocationEdit.this, mLatitude, mLongitude);
		}
		@Override
		protected void onPostExecute(String result) {
			// On a null result (the lookup failed), the coordinate title set earlier stays in
			// place.
			if(result != null) {
				setInfoWindow(result);
			}
		}
	}


	// 画面回転に備えて現在の位置を保存しておく
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	   super.onRestoreInstanceState(savedInstanceState);
	   mShowStartupHint = savedInstanceState.getBoolean(STATE_SHOW_STARTUP_HINT, true);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   outState.putBoolean(STATE_SHOW_STARTUP_HINT, mShowStartupHint);
	   // These are null when no marker was placed, which makes onCreate fall back to the default
	   // center.
	   outState.putString("latitude", mSaveLat);
	   outState.putString("longitude", mSaveLng);
	}

    
	@Override
	protected void onResume() {
		super.onResume();

        if (mShowStartupHint) {
            CommonUtils.helpPopup(this, getString(R.string.H35));
            mShowStartupHint = false;
        }
	}


	@Override
	protected void onPause() {
	  super.onPause();
		// Stops a running location request when the screen leaves the foreground.
		if(mLocationWindow != null && mLocationWindow.isRun()) {
			mLocationWindow.cancel();
		}
	}

	
	@Override
	protected void onDestroy() {
	  // Cancels a pending lookup so its onPostExecute cannot touch the marker after the activity
	  // is destroyed.
	  if (mReverseGeocodingTask != null) {
		  mReverseGeocodingTask.cancel(true);
		  mReverseGeocodingTask = null;
	  }
	  super.onDestroy();
	}
}
