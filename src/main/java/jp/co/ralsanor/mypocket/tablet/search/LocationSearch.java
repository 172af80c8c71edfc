/*
 * Shows a map of places where files were recorded, one marker per place labelled with a file
 * count, and opens a file list for a tapped marker. onCreate prepares the map, restores the last
 * centre and zoom from per-user preferences, and wires the buttons and map listeners. Each camera
 * change runs updateCheck, which starts an UpdateFilePlaceTask when the integer zoom changes or
 * the centre moves at least one grid cell. The task builds a grid-aligned rectangle through
 * PlaceArea, waits for the service bound in onResume, and queries it. On the main thread it
 * replaces all markers and mSearchInfoList. onPause stops running work, saves the last queried
 * camera state and unbinds.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.annotation.SuppressLint;
import android.content.ComponentName;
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
import jp.co.ralsanor.mypocket.tablet.list.FileList;

public class LocationSearch extends RootFragmentActivity {
    private final String TAG = "LocationSearch";
    /**
     * Used when preferences hold no stored zoom; DEFAULT_CENTER is also the grid origin in
     * getSearchArea, so cells line up from one query to the next.
     */
    private final static float DEFAULT_ZOOMLEVEL = 5f;
    private final static LatLng DEFAULT_CENTER = new LatLng(38d, 137d);

    private GoogleMap mMap;
    private volatile MyPocketService mService = null;
    private ImageButton mButtonLocation;
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;

    private UpdateFilePlaceTask mUpdatePlaceTask;
    /**
     * Starting values that no real camera matches, so the first camera change always triggers a
     * query (for example, any zoom truncates to something other than -1).
     */
    private LatLng mLastCenter = new LatLng(-999d, -999d);
    private float mLastZoomLevel = -1;
    /**
     * Grid cells per side of a query rectangle; get_unit_degree divides the visible span by
     * splitsize - 2, so the grid reaches one cell beyond each screen edge.
     */
    private int splitsize = 24;
    /**
     * Cell size in degrees for each integer zoom level, stored at index zoom - 1; a 0 entry means
     * that level has not been measured yet.
     */
    private double unit_degree[] = null;

    private CommonDialog.LocationWindow mLocationWindow;

    private final String KEY_UNIT_DEGREE = "key_unit_degree";

    private String mSearchFlg = null;
    private final String DEFAULT_SEARCH_FLAG = "5";

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned flag decides below whether the location and layer buttons come from the
        // action bar or from the layout.
        boolean bActionBar = setContentView(R.layout.location_search_v2, R.id.framelayout_header);
        // /////////////////
        // ヘッダー・グローバルメニュー
        // /////////////////
        // ヘッダーのタイトル設定
        TextView titleView = (TextView) findViewById(R.id.textview_title);
        titleView.setText(getIntent().getStringExtra("title"));

        // ボタン
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

        // GoogleMapの初期化
        mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview))
                .getMap();
        // When no map is available, no listeners are set and the camera is never moved, so no
        // query runs.
        if (mMap != null) {
            // Google Mapのライブラリを初期化
            try {
                MapsInitializer.initialize(this);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.d(TAG, "You must update Google Maps.");
                finish();
            }

            // コンパス及び回転、傾ける機能を使用しない
            UiSettings settings = mMap.getUiSettings();
            settings.setCompassEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);

            // One slot per integer zoom 1..max_zoom; for example, a maximum of 21 gives 21 slots,
            // indices 0 to 20.
            int max_zoom = (int) mMap.getMaxZoomLevel();
            unit_degree = new double[max_zoom];

            // 前回表示した地図の情報を設定
            LatLng center = DEFAULT_CENTER;
            float zoomLevel = DEFAULT_ZOOMLEVEL;

            // SharedPreferencesから情報を取得し設定
            SharedPreferences sp = CommonUtils.getSharedPreferences(this,
                    CommonUtils.getUserId());
            // Stored values override the defaults; a stored zoom is used only when it is above -1.
            LatLng pos = CommonUtils.getPreferenceLocation(sp);
            if (pos != null) {
                center = pos;
            }
            float zoom = CommonUtils.getPreferenceZoomLevel(sp);
            if (zoom > -1) {
                zoomLevel = zoom;
            }

            // Replaces the freshly sized array with the one kept across recreation, so levels
            // already measured are not measured again.
            if (savedInstanceState != null) {
                unit_degree = savedInstanceState.getDoubleArray(KEY_UNIT_DEGREE);
            }

            // ////
            // 各ボタン設定
            // ////
            ImageButton ibLayer;
            if (bActionBar) {
                mButtonLocation = (ImageButton) getUiComponentFromActionBar(R.id.current_location);
                ibLayer = (ImageButton) getUiComponentFromActionBar(R.id.layer);
            } else {
                mButtonLocation = (ImageButton) findViewById(R.id.current_location);
                ibLayer = (ImageButton) findViewById(R.id.layer);
            }

            mButtonLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any earlier lookup is cancelled before a new window is made; the fix arrives
                    // in mCallback.onFinish.
                    if (mLocationWindow != null) {
                        mLocationWindow.cancel();
                    }
                    mLocationWindow = new CommonDialog.LocationWindow(LocationSearch.this,
                            null);
                    mLocationWindow.setLocationCallbakc(mCallback);

                    if (mLocationWindow.isEnable()) {
                        mLocationWindow.run(true);
                    } else {
                        CommonUtils.hintPopup(LocationSearch.this,
                                getString(R.string.H33));
                    }
                }
            });

            // GPS設定情報を取得して表示設定
            CommonDialog.LocationWindow local = new CommonDialog.LocationWindow(this, null);
            // The enabled state is read once at creation from the current GPS setting.
            mButtonLocation.setEnabled(local.isEnable());

            ibLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between normal and satellite; mMapType is kept so get_unit_degree
                    // can restore the chosen type after measuring.
                    if (GoogleMap.MAP_TYPE_NORMAL == mMapType) {
                        mMapType = GoogleMap.MAP_TYPE_SATELLITE;
                    } else {
                        mMapType = GoogleMap.MAP_TYPE_NORMAL;
                    }
                    mMap.setMapType(mMapType);
                }
            });

            // 移動関係のイベント処理
            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cp) {
                    // 表示範囲の更新要否を確認
                    updateCheck();
                }
            });

            // マーカー選択
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // InfoWindow表示
                    marker.showInfoWindow();
                    // デフォルト動作を行わないため、true
                    return true;
                }
            });
            // InfoWindow選択イベント
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Linear search by marker id; mSearchInfoList is rebuilt together with the
                    // markers in onPostExecute, so every shown marker has an entry.
                    for (int i = 0; i < mSearchInfoList.size(); i++) {
                        if (marker.getId().equals(mSearchInfoList.get(i).id)) {
                            SearchInfo info = mSearchInfoList.get(i);
                            showFileList(info);
                            break;
                        }
                    }
                }
            });

            // 地図の表示位置を変更
            CameraUpdate u = CameraUpdateFactory.newLatLngZoom(center, zoomLevel);
            // This move fires the camera-change listener, which makes the first query.
            mMap.moveCamera(u);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // サービスにバインド
        Intent intent = new Intent(this, MyPocketService.class);
        // Binding is asynchronous; mService is set later in onServiceConnected, and the background
        // task waits for it.
        getApplicationContext().bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 実行中の処理を停止
        if (mLocationWindow != null) {
            // Stops a location lookup still running so its result is not applied while paused.
            if (mLocationWindow.isRun()) {
                mLocationWindow.cancel();
            }
        }
        if (mUpdatePlaceTask != null) {
            // cancel(true) interrupts the background thread; an interrupt during the wait loop
            // makes doInBackground return null, and a cancelled AsyncTask skips onPostExecute.
            // Clearing the field lets the next updateCheck start a fresh task.
            mUpdatePlaceTask.cancel(true);
            mUpdatePlaceTask = null;
        }

        // 現在表示中の地図の情報を設定
        SharedPreferences sp = CommonUtils.getSharedPreferences(this,
                CommonUtils.getUserId());
        // Saves the centre and zoom of the last query rather than the live camera position.
        CommonUtils.setPreferenceZoomLevel(sp, mLastZoomLevel);
        CommonUtils.setPreferenceLocation(sp, mLastCenter);

        if (mServiceConnection != null) {
            getApplicationContext().unbindService(mServiceConnection);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array exists only when the map was available in onCreate.
        if (unit_degree != null) {
            outState.putDoubleArray(KEY_UNIT_DEGREE, unit_degree);
        }
    }

    /**
     * Measures the cell size for the current integer zoom if needed, then queries only when no
     * task is running and the view changed enough. Example: with unitDegree 0.5 and a last centre
     * latitude of 35.0, a new latitude of 35.3 (move 0.3) does nothing at the same zoom, while
     * 35.6 (move 0.6) starts a query. Camera changes arriving while a task runs are dropped and
     * are not checked again after it ends.
     */
    private void updateCheck() {
        CameraPosition cp = mMap.getCameraPosition();
        float zoomLevel = cp.zoom;

        // Zoom 5.7 truncates to level 5, which is index 4.
        if (unit_degree[(int) zoomLevel - 1] == 0) {
            get_unit_degree((int) zoomLevel - 1);
        }

        // At most one query task exists at a time.
        if (mUpdatePlaceTask == null || mUpdatePlaceTask.getStatus() == AsyncTask.Status.FINISHED) {
            LatLng center = cp.target;
            double unitDegree = unit_degree[(int) zoomLevel - 1];
            double moveY = Math.abs(mLastCenter.latitude - center.latitude);
            double moveX = Math.abs(mLastCenter.longitude - center.longitude);
            if (((int) zoomLevel != (int) mLastZoomLevel) || moveY >= unitDegree
                    || moveX >= unitDegree) {

                // Recorded before execution so later moves are measured from this query's centre.
                mLastCenter = center;
                mLastZoomLevel = zoomLevel;
                mUpdatePlaceTask = new UpdateFilePlaceTask(new PlaceArea(zoomLevel, center));
                mUpdatePlaceTask.execute();
            }
        }
    }

    /**
     * Derives one grid cell from the visible region: the span along the display's longer side
     * divided by splitsize - 2. Example: a landscape display showing 11 degrees of longitude gives
     * 11 / 22 = 0.5 degrees per cell.
     */
    private void get_unit_degree(int index) {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        // 画面サイズ取得
        Display disp = getWindowManager().getDefaultDisplay();
        int width = disp.getWidth();
        int height = disp.getHeight();

        // 表示されている領域の北東端と南西端の緯度経度を取得
        LatLng ne = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng sw = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;

        // 1区画の幅を算出
        double n;
        if (width > height) {
            // South-west minus north-east is normally negative, hence the absolute value below.
            n = (sw.longitude - ne.longitude) / (splitsize - 2);
        } else {
            n = (sw.latitude - ne.latitude) / (splitsize - 2);
        }
        unit_degree[index] = Math.abs(n);

        mMap.setMapType(mMapType);
    }

    /**
     * Starts FileList for a marker, passing its search key and its flag, or DEFAULT_SEARCH_FLAG
     * when the marker has none; the "location" action identifies the calling screen.
     */
    private void showFileList(SearchInfo info) {
        // ////////////////
        // インテント設定
        // ////////////////
        // Intent生成
        Intent intent = new Intent(LocationSearch.this, FileList.class);
        String searchFlag = DEFAULT_SEARCH_FLAG;
        if(info.searchFlg != null) {
            searchFlag = info.searchFlg;
        }
        intent.putExtra("search_flag", searchFlag);
        intent.putExtra("search_key", info.searchKey);
        // タイトル表示文字列
        intent.putExtra("title", getString(R.string.F11));
        // 遷移元識別
        intent.setAction("location");
        startActivity(intent);
    }

    private List<SearchInfo> mSearchInfoList;

    // 地図選択範囲
    private class PlaceArea {
        private int zoomLevel;
        private LatLng center;
        private double unit_degree;

        PlaceArea(float zoomLevel, LatLng center) {
            this.zoomLevel = (int) zoomLevel;
            this.center = center;
            this.unit_degree = LocationSearch.this.unit_degree[this.zoomLevel - 1];
        }

        /**
         * Fills split with the row count (split[0]) and column count (split[1]) and returns
         * {south-west, north-east}. The centre's cell index relative to DEFAULT_CENTER is
         * truncated by the int cast, then the rectangle spans splitsize / 2 = 12 cells on each
         * side. Example: cell 0.5 and centre latitude 40.3 give ltn = 4.6, so index 4, south
         * latitude 38 + (4 - 12) * 0.5 = 34.0 and north latitude 38 + (4 + 12) * 0.5 = 46.0, which
         * is 24 rows.
         */
        public LatLng[] getSearchArea(int[] split) {
            DebugUtil.LOG.d(TAG, "getSearchArea:%s", center);
            split[0] = splitsize;
            split[1] = splitsize;

            // 矩形範囲の算出
            double ltn = (center.latitude - DEFAULT_CENTER.latitude) / unit_degree;
            double lgn = (center.longitude - DEFAULT_CENTER.longitude) / unit_degree;
            // 南西(SW)
            double getSW_latitude = DEFAULT_CENTER.latitude
                    + ((int) ltn - splitsize / 2)
                    * unit_degree;
            double getSW_longitude = DEFAULT_CENTER.longitude
                    + ((int) lgn - splitsize / 2)
                    * unit_degree;
            // Rows past 80 degrees south are dropped one at a time, reducing the row count;
            // longitude is not limited, so the column count stays at splitsize.
            while (getSW_latitude < -80) {
                getSW_latitude = getSW_latitude + unit_degree;
                split[0]--;
            }
            LatLng getSW = new LatLng(getSW_latitude, getSW_longitude);
            DebugUtil.LOG.d(TAG, "getSW = (%f,%f)", getSW_latitude, getSW_longitude);

            // 北東(NE)
            double getNE_latitude = DEFAULT_CENTER.latitude
                    + ((int) ltn + splitsize / 2)
                    * unit_degree;
            double getNE_longitude = DEFAULT_CENTER.longitude
                    + ((int) lgn + splitsize / 2)
                    * unit_degree;
            // The same trimming at 80 degrees north, applied to the same row count.
            while (getNE_latitude > 80) {
                getNE_latitude = getNE_latitude - unit_degree;
                split[0]--;
            }
            LatLng getNE = new LatLng(getNE_latitude, getNE_longitude);
            DebugUtil.LOG.d(TAG, "getNE = (%f,%f)", getNE_latitude, getNE_longitude);

            LatLng[] area = { getSW, getNE };
            return area;
        }
    }

    /**
     * ファイル数表示用AsyncTask
     */
    private class UpdateFilePlaceTask extends AsyncTask<Void, Void, EntryList> {
        private final String TAG = "UpdateFilePlaceTask";
        private PlaceArea mPlaceArea;

        public UpdateFilePlaceTask(PlaceArea filePlaceArea) {
            this.mPlaceArea = filePlaceArea;
        }

        @Override
        protected EntryList doInBackground(Void... params) {
            int[] split = new int[2];
            LatLng[] area = mPlaceArea.getSearchArea(split);

            // Polls every 500 ms until the binding completes; mService is volatile so this thread
            // sees the value written on the main thread.
            while (mService == null) {
                try {
                    DebugUtil.LOG.d(TAG, "mService is null.");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
            }

            DebugUtil.LOG.d(TAG, "doInBackground: getShotPlaceList(%s/%s)", area[0], area[1]);
            // Passes both corners and the row and column counts from getSearchArea.
            return mService.getFileManager().getShotPlaceList(area[0], area[1],
                    split[0], split[1]);
        }

        @Override
        protected void onPostExecute(EntryList results) {
            DebugUtil.LOG.v(TAG, "onPostExecute:" + results);
            // A null result (interrupted wait) changes nothing; status 1 redraws the map, and any
            // other status goes to the shared error handler.
            if (results != null) {
                if (results.getStatus() == 1) {
                    // ////////
                    // マーカー表示
                    // ////////
                    mMap.clear();
                    mSearchInfoList = new ArrayList<SearchInfo>();
                    for (int i = 0; i < results.getEntryList().size(); i++) {
                        EntryList.Entry entry = results.getEntryList().get(i);
                        int count = entry.getCount();

                        DebugUtil.LOG.d(TAG, "Place(%s,%s)",
                                entry.getLatitude(), entry.getLongitude());

                        double latitude = Double.parseDouble(entry.getLatitude());
                        double longititude = Double.parseDouble(entry.getLongitude());

                        LatLng point = new LatLng(latitude, longititude);
                        // Each marker keeps the search flag of its own entry.
                        mSearchFlg = entry.getSearchFlag();

                        MarkerOptions options = new MarkerOptions();
                        options.position(point);
                        // The title shows the entry's count through the F50_count pattern.
                        options.title(MessageFormat.format(
                                getString(R.string.F50_count),
                                count));
                        options.snippet(getString(R.string.F50_display));
                        Marker marker = mMap.addMarker(options);

                        // Records the new marker's id with its search parameters for the
                        // info-window lookup.
                        mSearchInfoList.add(new SearchInfo(marker.getId(), mSearchFlg, entry.getSearchKey()));
                    }
                } else {
                    CommonUtils.errorHandle(LocationSearch.this, results, false);
                }
            }
        }
    }

    /**
     * Links a marker id to the flag and key passed to FileList; the outer class reads the private
     * fields directly.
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
     * A non-null location moves the camera, which triggers a new query through updateCheck. A null
     * location shows a hint only when the window reports a timeout. The window reference is
     * cleared afterwards so the next click creates a new one, and results arriving after that are
     * ignored.
     */
    private CommonDialog.LocationWindow.OnLocationCallback mCallback = new CommonDialog.LocationWindow.OnLocationCallback() {
        @Override
        public void onFinish(Location location, GeoPoint geoPoint) {
            if (mLocationWindow != null) {
                if (location != null) {
                    LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate cu = CameraUpdateFactory.newLatLng(point);
                    mMap.moveCamera(cu);
                } else {
                    DebugUtil.LOG.d(TAG, "cancel Location timeout=" + mLocationWindow.getTimeout());
                    if (mLocationWindow != null) {
                        if (mLocationWindow.getTimeout()) {
                            CommonUtils.hintPopup(LocationSearch.this, getString(R.string.H32));
                        }
                    }
                }
                mLocationWindow = null;
            }
        }
    };

    /**
     * Sets mService on connect and clears it on disconnect; UpdateFilePlaceTask waits while it is
     * null.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((MyPocketService.MyPocketBinder) service).getService();
        }
    };
}
