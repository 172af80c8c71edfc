/*
 * Shows a map of places where movies were shot, with one marker for each place the service reports
 * inside a grid around the map center. Every camera change runs updateCheck. It measures how many
 * degrees wide one grid cell is at the current zoom and caches that in unit_degree. It then starts
 * UpdateMoviePlaceTask only when the integer zoom changes or the center has moved by at least one
 * cell. The task builds its search rectangle through PlaceArea, waits for the service bound in
 * onResume, queries it off the main thread and redraws the markers; each marker id maps to a
 * SearchInfo that the info-window click uses to open MovieList. onPause cancels pending work,
 * stores the last searched center and zoom for the next onCreate, and unbinds the service.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootFragmentActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.MovieList;

/**
 * 位置から動画を検索する.
 * 
 */
public class MovieLocationSearch extends RootFragmentActivity {

	private final String TAG = "LocationSearch";

	private GoogleMap mMap = null;
	private static final float DEFAULT_ZOOMLEVEL = 5.0f;
	/**
	 * Anchor of the search grid as well as the fallback map center; PlaceArea snaps every search
	 * rectangle to whole cells counted from this point.
	 */
	private static final LatLng DEFAULT_CENTER = new LatLng(38, 137);
	private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
	private ImageButton mButtonLocation;

	private CommonDialog.LocationWindow mLocationWindow;

	/**
	 * Written on the main thread by mServiceConnection and read by the task's background polling
	 * loop, hence volatile.
	 */
	private volatile MyPocketService mService;
	/**
	 * Sentinels for the center and zoom of the last search started; a zoom of -1 differs from
	 * every map zoom, so the first camera change always starts a search.
	 */
	private LatLng mLastCenter = new LatLng(-999, -999);
	private float mLastZoomLevel = -1f;
	private UpdateMoviePlaceTask mUpdatePlaceTask;
	/**
	 * Number of grid cells per side of the search rectangle; get_unit_degree also divides the
	 * visible span by this value minus 2.
	 */
	private int splitsize = 24;

	private double[] unit_degree = null;
	private final String KEY_UNIT_DEGREE = "key_unit_degree";

	private String mSearchFlg = null;
	private final String DEFAULT_SEARCH_FLAG = "5"; // デフォルトの検索フラグ

	/**
	 * Links one marker id to the search flag and key of the entry it was drawn from.
	 */
	public static class SearchInfo {
		private String id = null;
		private String searchFlg = null;
		private String searchKey = null;

		public SearchInfo(String id, String searchFlg, String searchKey) {
			this.id = id;
			this.searchFlg = searchFlg;
			this.searchKey = searchKey;
		}
	}
	/**
	 * Rebuilt on each successful result, in the same order the markers were added.
	 */
	private List<SearchInfo> mSearchInfoList;

	/**
	 * onCreate.
	 *
	 * @param savedInstanceState Bundle
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This setContentView returns whether the header is an action bar, which decides below
		// where the location and layer buttons are looked up.
		boolean isActionBar = setContentView(R.layout.location_search_v2, R.id.framelayout_header);

		TextView titleView = (TextView) findViewById(R.id.textview_title);
		titleView.setText(getIntent().getStringExtra("title"));

		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

		// All map setup, listeners included, runs only when the fragment yields a map.
		mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();

		if (mMap != null) {
			try {
				MapsInitializer.initialize(this);
			} catch (GooglePlayServicesNotAvailableException e) {
				Log.d(TAG, "You must update Google Maps.");
				finish();
			}

			UiSettings settings = mMap.getUiSettings();
			settings.setCompassEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setTiltGesturesEnabled(false);

			int zoomMax = (int) mMap.getMaxZoomLevel();
			// One slot per integer zoom level, indexed by zoom minus one; 0 means that level's
			// cell size has not been measured yet.
			unit_degree = new double[zoomMax];

			LatLng center = DEFAULT_CENTER;
			float zoomLevel = DEFAULT_ZOOMLEVEL;
			// 前回の情報を取得.
			SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
			LatLng point = CommonUtils.getPreferenceLocation(sp);
			if (point != null) {
				center = point;
			}
			float level = CommonUtils.getPreferenceZoomLevel(sp);
			// A stored level of -1, the value mLastZoomLevel holds before any search, counts as no
			// saved zoom, so the default is kept.
			if (level > -1.0f) {
				zoomLevel = level;
			}

			if (savedInstanceState != null) {
				// Restoring the measured cell sizes avoids measuring them again after a
				// configuration change.
				unit_degree = savedInstanceState.getDoubleArray(KEY_UNIT_DEGREE);
			}

			// 現在地、地図タイプ切り替えボタンの取得とイベントリスナーの登録.
			ImageButton layer;
			if (isActionBar) {
				mButtonLocation = (ImageButton) getUiComponentFromActionBar(R.id.current_location);
				layer = (ImageButton) getUiComponentFromActionBar(R.id.layer);
			} else {
				mButtonLocation = (ImageButton) findViewById(R.id.current_location);
				layer = (ImageButton) findViewById(R.id.layer);
			}

			mButtonLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 現在地を取得
					if (mLocationWindow != null) {
						mLocationWindow.cancel();
					}
					mLocationWindow = new CommonDialog.LocationWindow(MovieLocationSearch.this, null);
					mLocationWindow.setLocationCallbakc(mCallback);
					if (mLocationWindow.isEnable()) {
						mLocationWindow.run(true);
					} else {
						CommonUtils.hintPopup(MovieLocationSearch.this, getString(R.string.H33));
					}
				}
			});
			// This instance is created only to ask whether a location lookup is available, which
			// sets the button's enabled state.
			CommonDialog.LocationWindow local = new CommonDialog.LocationWindow(this, null);
			mButtonLocation.setEnabled(local.isEnable());

			layer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The choice is kept in mMapType so get_unit_degree can restore it after its
					// own switch to satellite.
					if (GoogleMap.MAP_TYPE_NORMAL == mMapType) {
						mMapType = GoogleMap.MAP_TYPE_SATELLITE;
					} else {
						mMapType = GoogleMap.MAP_TYPE_NORMAL;
					}
					mMap.setMapType(mMapType);
				}
			});

			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cp) {
					updateCheck();
				}
			});

			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					// Returning true consumes the click, so only the info window opens and the
					// map's default marker handling does not run.
					marker.showInfoWindow();
					return true;
				}
			});

			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// Markers are matched to their entry by the marker id that onPostExecute
					// stored when adding them.
					for (int i = 0; i < mSearchInfoList.size(); i++) {
						if (marker.getId().equals(mSearchInfoList.get(i).id)) {
							showMovieList(mSearchInfoList.get(i));
							break;
						}
					}
				}
			});

			// 座標とズームレベルの設定.
			CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoomLevel);
			mMap.moveCamera(cu);
		}
	}

	/**
	 * onResume.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// サービスとのバインド
		Intent intent = new Intent(MovieLocationSearch.this, MyPocketService.class);
		// Bound on every resume and unbound in onPause; until onServiceConnected sets mService, a
		// running task keeps polling.
		getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mLocationWindow != null) {
			if (mLocationWindow.isRun()) {
				mLocationWindow.cancel();
			}
		}
		if (mUpdatePlaceTask != null) {
			// cancel(true) interrupts the task's sleep loop, which then returns null, and no
			// markers are drawn after leaving.
			mUpdatePlaceTask.cancel(true);
			mUpdatePlaceTask = null;
		}

		// ズームレベル、中心位置を保存.
		SharedPreferences sp = CommonUtils.getSharedPreferences(this, CommonUtils.getUserId());
		// These are the values of the last search started, not always the current camera; if no
		// search ran, -1 is stored and ignored at the next onCreate.
		CommonUtils.setPreferenceZoomLevel(sp, mLastZoomLevel);
		CommonUtils.setPreferenceLocation(sp, mLastCenter);

		if (mServiceConnection != null) {
			getApplicationContext().unbindService(mServiceConnection);
		}
	}

	/**
	 * onSaveInstanceState.
	 *
	 * @param outState Bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (unit_degree != null) {
			outState.putDoubleArray(KEY_UNIT_DEGREE, unit_degree);
		}
	}

	private void updateCheck() {

		// カメラ位置を取得する
		CameraPosition cp = mMap.getCameraPosition();
		
		// 現在のズームレベルを取得する
		float zoomLevel = cp.zoom;
		
		// unit_degree[ズームレベル]に値が入っていなかった場合に値を求める
		if (unit_degree[(int) zoomLevel - 1] == 0) {
			get_unit_degree((int) zoomLevel - 1);
		}
		
		// UpdateMoviePlaceTaskが別のタスクが走っていない　または、終了していたら
		if (mUpdatePlaceTask == null || mUpdatePlaceTask.getStatus() == AsyncTask.Status.FINISHED) {
		    // 地図の中心の位置を取得する
			LatLng center = cp.target;
			
			// unit_degreeの値を取得する
			double unitDegree = unit_degree[(int) zoomLevel - 1];
			
			// LatLngに登録している緯度と現在の緯度の距離を算出する
			double moveY = Math.abs(mLastCenter.latitude - center.latitude);
			// LatLngに登録している経度と現在の経度の距離を求める
			double moveX = Math.abs(mLastCenter.longitude - center.longitude);

			// 今回の中心座標と前回の座標・前回のズームレベルと現在のズームレベルを比較する
			// そして、移動距離 ≧ unit_degree[ズームレベル]の値　だったらUpdateMoviePlaceTaskオブジェクトを生成。
			if ((int) zoomLevel != (int) mLastZoomLevel ||
					(moveY >= unitDegree || moveX >= unitDegree)) {
				// Recorded before the task runs, so the next camera change measures movement from
				// this search's center.
				mLastCenter = center;
				mLastZoomLevel = zoomLevel;
				mUpdatePlaceTask = new UpdateMoviePlaceTask(new PlaceArea(
						zoomLevel, center));
				mUpdatePlaceTask.execute();
			}
		}
	}

	/**
	 * Snapshot of the zoom, center and cell size, taken on the main thread when the task is
	 * created, so the background thread reads fixed values.
	 */
	private class PlaceArea {
		private int zoomLevel;
		private LatLng center;
		private double unit_degree;

		PlaceArea(float zoomLevel, LatLng center) {
			this.zoomLevel = (int) zoomLevel;
			this.center = center;
			this.unit_degree = MovieLocationSearch.this.unit_degree[this.zoomLevel - 1];
		}

		/**
		 * Returns the south-west and north-east corners of a splitsize by splitsize cell rectangle
		 * around the snapped center; split[0] is the latitude cell count and drops for each row
		 * clipped off, while split[1] stays splitsize.
		 */
		public LatLng[] getSearchArea(int[] split) {
			DebugUtil.LOG.d(TAG, "getSearchArea:%s", center);

			split[0] = splitsize;
			split[1] = splitsize;

			// Offsets from DEFAULT_CENTER in cells, truncated toward zero by the casts below.
			// Example: center (40.5, 139.2) with unit_degree 1.0 gives 2.5 and 2.2, truncated to 2
			// and 2, so SW is (38 + (2 - 12), 137 + (2 - 12)) = (28, 127) and NE is (52, 151).
			double ltn = (center.latitude - DEFAULT_CENTER.latitude) / unit_degree;
			double lgn = (center.longitude - DEFAULT_CENTER.longitude) / unit_degree;

			double getSW_latitude = DEFAULT_CENTER.latitude + ((int) ltn - splitsize / 2) * unit_degree;
			double getSW_longitude = DEFAULT_CENTER.longitude + ((int) lgn - splitsize / 2) * unit_degree;

			// Keeps the south edge at or above -80 by dropping whole rows. Example: center
			// latitude -70 with unit_degree 2 gives ltn -54 and SW latitude -94, so seven rows are
			// dropped, ending at -80 with split[0] at 17.
			while (getSW_latitude < -80) {
				getSW_latitude += unit_degree;
				split[0]--;
			}
			LatLng getSW = new LatLng(getSW_latitude, getSW_longitude);
			DebugUtil.LOG.d(TAG, "getSW = (%f,%f)", getSW_latitude, getSW_longitude);

			double getNE_latitude = DEFAULT_CENTER.latitude + ((int) ltn + splitsize / 2) * unit_degree;
			double getNE_longitude = DEFAULT_CENTER.longitude + ((int) lgn + splitsize / 2) * unit_degree;

			// The north edge is held at or below 80 the same way, lowering the same split[0]
			// count.
			while (getNE_latitude > 80) {
				getNE_latitude -= unit_degree;
				split[0]--;
			}

			LatLng getNE = new LatLng(getNE_latitude, getNE_longitude);
			DebugUtil.LOG.d(TAG, "getNE = (%f,%f)", getNE_latitude, getNE_longitude);

			return new LatLng[] { getSW, getNE };
		}
	}

	/**
	 * Sets one cell's width in degrees for the given zoom index: the visible span along the
	 * screen's longer side divided by splitsize - 2, which is 22. Example: a portrait screen
	 * showing 44 degrees of latitude gives 2.0 per cell.
	 */
	private void get_unit_degree(int zoomIndex) {

		mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();

		LatLng ne = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
		LatLng sw = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;

		double degree;

		if (width > height) {
			degree = (sw.longitude - ne.longitude) / (splitsize - 2);
		} else {
			degree = (sw.latitude - ne.latitude) / (splitsize - 2);
		}

		// abs turns the south-west minus north-east difference, which is negative here, into a
		// positive width.
		unit_degree[zoomIndex] = Math.abs(degree);

		mMap.setMapType(mMapType);

	}

	/**
	 * 撮影場所のマーカーの更新を行う.
	 */
	private class UpdateMoviePlaceTask extends AsyncTask<Void, Void, EntryList> {
		private final String TAG = "UpdateMoviePlaceTask";

		private PlaceArea mPlaceArea;

		public UpdateMoviePlaceTask(PlaceArea moviePlaceArea) {
			mPlaceArea = moviePlaceArea;
		}

		/**
		 * doInBackground:.
		 *
		 * @param arg1 Void...
		 * @return EntryList
		 */
		@Override
		protected EntryList doInBackground(Void... arg1) {
			int[] split = new int[2];
			LatLng[] area = mPlaceArea.getSearchArea(split);

			// サービスの起動を待つ.
			while (mService == null) {
				try {
					DebugUtil.LOG.d(TAG, "mService is null.");
					
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return null;
				}
			}
			
			DebugUtil.LOG.d(TAG, "doInBackground: getShotPlaceList(%s/%s)", area[0], area[1]);
			EntryList entryList = mService.getMovieManager().getShotPlaceList(area[0], area[1], split[0], split[1]);
			
			return entryList;
		}

		/**
		 * onPostExecute:.
		 *
		 * @param results EntryList
		 */
		@Override
		protected void onPostExecute(EntryList results) {
			DebugUtil.LOG.v(TAG, "onPostExecute:" + results);
			if (results != null) {
				// A status other than 1 goes to the common error handler and leaves the markers
				// already on the map.
				if (results.getStatus() != 1) {
					CommonUtils.errorHandle(MovieLocationSearch.this, results, false);

				} else {
					// Old markers are cleared and the list is rebuilt together, so every
					// SearchInfo id belongs to a marker now on the map.
					mMap.clear();
					mSearchInfoList = new ArrayList<SearchInfo>();
					for (int i = 0; i < results.getEntryList().size(); i++) {
						EntryList.Entry entry = results.getEntryList().get(i);
						DebugUtil.LOG.d(TAG, "Place(%s,%s)", entry.getLatitude(),
								entry.getLongitude());
						int count = entry.getCount();
						double latitude = Double.parseDouble(entry.getLatitude());
						double longititude = Double.parseDouble(entry.getLongitude());
						LatLng point = new LatLng(latitude, longititude);
						// Each marker keeps the search flag of its own entry.
						mSearchFlg = entry.getSearchFlag();
						MarkerOptions options = new MarkerOptions();
						options.position(point);
						// The title shows the entry's movie count through a format string
						// resource.
						options.title(MessageFormat.format(
								getString(R.string.F50_count), count));
						options.snippet(getString(R.string.F50_display));
						Marker marker = mMap.addMarker(options);
						// Keyed by the marker id the map assigned, so the info-window listener can
						// find this entry's flag and key.
						mSearchInfoList.add(new SearchInfo(marker.getId(), mSearchFlg, entry.getSearchKey()));
					}
				}
			}
		}
	}

	/**
	 * LocationWindowの現在地取得時のコールバック.
	 */
	private CommonDialog.LocationWindow.OnLocationCallback mCallback = new CommonDialog.LocationWindow.OnLocationCallback() {

		/**
		 * 現在地取得時のコールバック.
		 */
		@Override
		public void onFinish(Location location, GeoPoint geopoint) {
			// Only a lookup still held by this screen is handled; mLocationWindow is reset
			// afterwards so the next button press starts a new one.
			if (mLocationWindow != null) {
				if (location != null) {
					// マップの中心を取得した現在地へ移動する
					LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
					CameraUpdate cu = CameraUpdateFactory.newLatLng(point);
					mMap.moveCamera(cu);
				} else {
					DebugUtil.LOG.d(TAG, "cancel Location timeout=" + mLocationWindow.getTimeout());
					// A null location shows the hint only when the lookup timed out.
					if (mLocationWindow != null && mLocationWindow.getTimeout()) {
						CommonUtils.hintPopup(MovieLocationSearch.this, getString(R.string.H32));
					}
				}
				mLocationWindow = null;
			}
		}
	};

	// サービスのコネクション.
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		/**
		 * サービス切断時.
		 *
		 * @param name ComponentName
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		/**
		 * サービス接続時.
		 *
		 * @param name ComponentName
		 * @param service IBinder Binder
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((MyPocketService.MyPocketBinder) service).getService();
		}
	};

	/**
	 * 指定の場所の動画一覧画面を表示.
	 * @param searchInfo SearchInfo
	 */
	private void showMovieList(SearchInfo searchInfo) {
		Intent intent = new Intent(this, MovieList.class);
		// Entries without their own flag fall back to DEFAULT_SEARCH_FLAG.
		intent.putExtra("search_flag", searchInfo.searchFlg != null ? searchInfo.searchFlg : DEFAULT_SEARCH_FLAG);
		intent.putExtra("search_key", searchInfo.searchKey);
		intent.putExtra("title", getString(R.string.F11));
		intent.setAction("location"); //位置から検索結果から画面表示する場合にセット
		startActivity(intent);
	}
}
