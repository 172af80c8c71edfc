/*
 * Shows a Google map of where photos were shot, with one marker for each place entry the service
 * returns. Each camera change goes to updateCheck. It measures a grid cell size in degrees for the
 * current integer zoom and caches it in unit_degree, which is saved across recreation. When the
 * zoom changes or the center moves by at least one cell, it starts an UpdatePhotoPlaceTask. That
 * task builds a search rectangle with PlaceArea, waits for the bound MyPocketService, fetches the
 * place list and replaces the markers, pairing each with a SearchInfo record that a tapped info
 * window uses to open PhotoList. The service is bound in onResume and unbound in onPause, which
 * also stores the last searched center and zoom in per-user preferences for onCreate to restore.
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
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

public class PhotoLocationSearch extends RootFragmentActivity {

    // 地図の初期表示位置とズームレベル
    private static final float DEFAULT_ZOOMLEVEL = 5f;
    
    /**
     * Also the origin of the search grid in PlaceArea, so cell edges fall at whole multiples of
     * the cell size away from 38,137.
     */
    private static final LatLng DEFAULT_CENTER = new LatLng((double)38, (double)137);
    
    private final String TAG = "LocationSearch";

    private GoogleMap mMap;
    
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    
    /**
     * Start values: the integer part -1 of mLastZoomLevel differs from any real zoom, so the first
     * camera change always starts a search.
     */
    private LatLng mLastCenter = new LatLng((double)-999,(double)-999);
    
    private float mLastZoomLevel = -1;
    
    /**
     * Cells per side of the search rectangle; get_unit_degree divides the visible span by
     * splitsize-2, so the rectangle reaches one cell past the screen on each side.
     */
    private int splitsize = 24;
    
    /**
     * Cell size in degrees per integer zoom level, indexed by zoom-1; a 0 entry means that zoom
     * has not been measured yet.
     */
    private double[] unit_degree = null;
    
    private final String KEY_UNIT_DEGREE = "key_unit_degree";
    
    private String mSearchFlg = null;
    
    /**
     * Used by showPhotoList when a marker's entry supplied no search flag.
     */
    private final String DEFAULT_SEARCH_FLAG = "5";

    private ImageButton     mButtonLocation;

    private CommonDialog.LocationWindow  mLocationWindow;
    
    /**
     * Links a marker id to the search flag and key of the entry that marker shows.
     */
    static public class SearchInfo {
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
     * Rebuilt on each successful fetch, in the same order as the markers added to the map.
     */
    private List<SearchInfo> mSearchInfoList;
    
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The returned flag decides below whether the buttons are looked up in the action bar or
        // in the layout.
        boolean isActionBar = setContentView(R.layout.location_search_v2, R.id.framelayout_header);

        // 画面 Initialize Title
        TextView title = (TextView)findViewById(R.id.textview_title);
        title.setText(getIntent().getStringExtra("title"));
        
        // グローバルメニューを表示有効にする
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);

        // All of the setup below depends on the map, so if the fragment gives no map, only the
        // header and menus are set up.
        mMap = ((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
        // Check if we were successful in obtaining the map.
        if (mMap != null) {
            try {
                // finish() only schedules the close, so the rest of this block still runs after a
                // failure.
                MapsInitializer.initialize(this);
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.d(TAG, "You must update Google Maps.");
                finish();
            }
            
            // 地図の回転を無効とする(デフォルトは有効)
            UiSettings settings = mMap.getUiSettings();
            settings.setCompassEnabled(false);
            // With rotation and tilt off, the visible bounds stay aligned with latitude and
            // longitude lines, and get_unit_degree reads its corners from those bounds.
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);

            int maxzoomlevel = (int)(mMap.getMaxZoomLevel());
            
            // One slot per integer zoom from 1 to the maximum; a maximum of 21 gives indexes 0 to
            // 20.
            unit_degree = new double[maxzoomlevel];
            
            LatLng center = DEFAULT_CENTER;
            float zoomlevel = DEFAULT_ZOOMLEVEL;
            
            SharedPreferences sp = CommonUtils.getSharedPreferences(
                    this, CommonUtils.getUserId());

            LatLng preference_center = CommonUtils.getPreferenceLocation(sp);
            if (preference_center != null) {
                center = preference_center;
            }

            float preference_zoomlevel = CommonUtils.getPreferenceZoomLevel(sp);
            // A zoom is taken from preferences only if it is above -1, so the -1 that onPause
            // writes before any camera change leaves the default of 5 in place.
            if (preference_zoomlevel > -1) {
                zoomlevel = preference_zoomlevel;
            }
            
            if(savedInstanceState != null) {
                // Replaces the freshly sized empty array with the cell sizes measured before
                // recreation.
                unit_degree = savedInstanceState.getDoubleArray(KEY_UNIT_DEGREE);
            }

            ImageButton buttonLayer;
            if (isActionBar) {
                mButtonLocation = (ImageButton)getUiComponentFromActionBar(R.id.current_location);
                buttonLayer = (ImageButton)getUiComponentFromActionBar(R.id.layer);
            } else {
                mButtonLocation = (ImageButton)findViewById(R.id.current_location);
                buttonLayer = (ImageButton)findViewById(R.id.layer);
            }

            mButtonLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLocationWindow != null) {
                        // Cancels any earlier lookup window before starting a new one, so only the
                        // newest window reports to mCallback.
                        mLocationWindow.cancel();
                    }
                    mLocationWindow = new CommonDialog.LocationWindow(PhotoLocationSearch.this, null);
                    mLocationWindow.setLocationCallbakc(mCallback);
                    // 有効か無効で処理を変える
                    if (mLocationWindow.isEnable()) {
                        mLocationWindow.run(true);
                    } else {
                        CommonUtils.hintPopup(PhotoLocationSearch.this, getString(R.string.H33));
                    }
                }
            });
            // 位置情報が使えるかどうかでボタンの有効/無効を決める
            {
                CommonDialog.LocationWindow locationWindow;
                // A throwaway window, used only to ask whether location can be used; if it can't,
                // the button starts out disabled.
                locationWindow = new CommonDialog.LocationWindow(this, null);
                mButtonLocation.setEnabled(locationWindow.isEnable());
            }
            
            buttonLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GoogleMap.MAP_TYPE_NORMAL == mMapType) {
                        // The choice is kept in mMapType so that get_unit_degree can restore it
                        // after its temporary switch.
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
                    // Every camera change runs through here, including the initial moveCamera at
                    // the end of onCreate, and that initial change loads the first markers.
                    updateCheck();
                }
            });
            
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    marker.showInfoWindow();
                    // Returning true consumes the click, so only the info window opens and the
                    // default camera move to the marker does not happen.
                    return true;
                }
            });
            
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // Matches the marker id against SearchInfo records; a marker with no match
                    // does nothing.
                    for ( int n=0; n<mSearchInfoList.size(); n++ ) {
                        if ( marker.getId().equals(mSearchInfoList.get(n).id) ) {
                            showPhotoList(mSearchInfoList.get(n));
                            break;
                        }
                    }
                }
            });

            CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(center, zoomlevel);
            mMap.moveCamera(camera);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        Intent intent = new Intent(this, MyPocketService.class);
        // Bound through the application context and unbound through the same context in onPause;
        // UpdatePhotoPlaceTask polls until onServiceConnected sets mService.
        this.getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if ( mLocationWindow != null ) {
            if ( mLocationWindow.isRun() ) {
                mLocationWindow.cancel();
            }
        }
        if (mUpdatePlaceTask != null) {
            // cancel(true) interrupts the worker thread, which ends the service polling with null;
            // because the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute.
            mUpdatePlaceTask.cancel(true);
            mUpdatePlaceTask = null;
        }
        SharedPreferences sp = CommonUtils.getSharedPreferences(
                PhotoLocationSearch.this,
                CommonUtils.getUserId());
        // Stores the center and zoom of the last search started, not the current camera, because
        // these fields only change when a search starts.
        CommonUtils.setPreferenceZoomLevel(sp, mLastZoomLevel);
        CommonUtils.setPreferenceLocation(sp, mLastCenter);

        if (mServiceConnection != null) {
            this.getApplicationContext().unbindService(mServiceConnection);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // 計算済みのズームレベルごとの単位角度を保存する
        if(unit_degree != null)
            outState.putDoubleArray(KEY_UNIT_DEGREE, unit_degree);
    }
    
    /**
     * Decides whether a camera move warrants a new fetch. Example: at zoom 5.7 the index is 4;
     * with a 2.0-degree cell, a move of 1.5 degrees in latitude at the same integer zoom does
     * nothing, while a move of 2.1 degrees starts a search.
     */
    private void updateCheck() {
        CameraPosition cp = mMap.getCameraPosition();

        float zoomlevel = cp.zoom;

        if ( unit_degree[(int)zoomlevel-1] == 0 ) {
            get_unit_degree((int)zoomlevel-1);
        }
        
        // A move made while a fetch is running is dropped, not queued; the next camera change is
        // compared against the unchanged last center.
        if (mUpdatePlaceTask != null 
                && mUpdatePlaceTask.getStatus() != AsyncTask.Status.FINISHED) {
        } else {
            LatLng center = cp.target;

            double unitdegree = unit_degree[(int)zoomlevel-1];
            double latVar = Math.abs(mLastCenter.latitude - center.latitude);
            double lngVar = Math.abs(mLastCenter.longitude - center.longitude);
            
            if ( ((int)zoomlevel != (int)mLastZoomLevel) || latVar >= unitdegree || lngVar >= unitdegree ) {
                // Recorded before the task starts, so later moves are measured from this search's
                // center.
                mLastCenter = center;
                mLastZoomLevel = zoomlevel;

                PlaceArea place = new PlaceArea(zoomlevel, center);
                mUpdatePlaceTask = new UpdatePhotoPlaceTask(place);
                mUpdatePlaceTask.execute();
            }
        }
    }
    
    // 表示範囲から1区画分の角度を求める
    private void get_unit_degree(int index){
        // Switches to satellite and back to mMapType at the end. The cell size is the visible span
        // along the longer screen side divided by splitsize-2: a landscape view spanning 44
        // degrees of longitude gives 44/22 = 2.0 degrees, and abs discards the sign of the
        // difference.
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        
        LatLng latLng_ne = mMap.getProjection().getVisibleRegion().latLngBounds.northeast;
        LatLng latLng_sw = mMap.getProjection().getVisibleRegion().latLngBounds.southwest;
        
        double difference = 0;
        
        if(width > height){
            difference = (latLng_sw.longitude - latLng_ne.longitude)/(splitsize - 2);
        }else{
            difference = (latLng_sw.latitude - latLng_ne.latitude)/(splitsize - 2);
        }
        
        unit_degree[index] = Math.abs(difference);
        mMap.setMapType(mMapType);
    }
    
    /**
     * Snapshot of one search: integer zoom, center, and that zoom's cell size, copied in the
     * constructor on the UI thread so the worker thread never reads the shared array.
     */
    private class PlaceArea {
        private int zoomLevel;
        private LatLng center;
        private double unit_degree;
        
        PlaceArea(float zoomLevel, LatLng center) {
            this.zoomLevel = (int)zoomLevel;
            this.center = center;
            this.unit_degree = PhotoLocationSearch.this.unit_degree[this.zoomLevel-1];
        }
        
        /**
         * Snaps the center to the grid anchored at DEFAULT_CENTER and extends splitsize/2 cells
         * each way. Example: with a 2.0-degree cell and center latitude 43.5, ltn = 2.75 truncates
         * to 2, the SW latitude is 38+(2-12)*2 = 18 and the NE latitude is 38+(2+12)*2 = 66.
         */
        public LatLng[] getSearchArea(int[] split) {
            DebugUtil.LOG.d(TAG, "getSearchArea:%s", center);


            // split[0] counts latitude cells and split[1] longitude cells; only split[0] is
            // reduced below.
            split[0] = splitsize;
            split[1] = splitsize;

            double ltn = (center.latitude - DEFAULT_CENTER.latitude) / unit_degree;
            // The int cast truncates toward zero, so south or west of the origin an offset of
            // -2.75 becomes -2.
            double lgn = (center.longitude - DEFAULT_CENTER.longitude) / unit_degree;
            
            double getSW_latitude = DEFAULT_CENTER.latitude + ((int)ltn - splitsize/2) * unit_degree;
            double getSW_longitude = DEFAULT_CENTER.longitude + ((int)lgn - splitsize/2) * unit_degree;
            
            // Corners beyond ±80 latitude are pulled in one cell at a time, with split[0] reduced
            // for each step; longitude is not limited.
            while ( getSW_latitude < -80 ) {
                getSW_latitude = getSW_latitude + unit_degree;
                --split[0];
            }

            LatLng getSW = new LatLng(getSW_latitude, getSW_longitude);
            
            DebugUtil.LOG.d(TAG, "getSW = (%f,%f)", getSW_latitude, getSW_longitude);
            
            double getNE_latitude = DEFAULT_CENTER.latitude + ((int)ltn + splitsize/2) * unit_degree;
            double getNE_longitude = DEFAULT_CENTER.longitude + ((int)lgn + splitsize/2) * unit_degree;

            while ( getNE_latitude > 80 ) {
                getNE_latitude = getNE_latitude - unit_degree;
                --split[0];
            }
            
            LatLng getNE = new LatLng(getNE_latitude, getNE_longitude);
            
            DebugUtil.LOG.d(TAG, "getNE = (%f,%f)", getNE_latitude, getNE_longitude);

            return new LatLng[]{ getSW,getNE };
        }
    }
    
    /**
     * Computes the area off the main thread, waits for the service, queries getShotPlaceList, then
     * replaces the markers on the main thread.
     */
    private class UpdatePhotoPlaceTask extends AsyncTask<Void, Void, EntryList> {
        
        private final String TAG = "UpdatePhotoPlaceTask";
        
        private PlaceArea mPlaceArea;
        
        public UpdatePhotoPlaceTask(PlaceArea place) {
            mPlaceArea = place;
        }
        
        @Override
        protected EntryList doInBackground(Void... params) {
            int[] split = new int[2];
            LatLng[] area = mPlaceArea.getSearchArea(split);
            // Polls every 500 ms until the volatile mService is set; an interrupt, such as
            // cancel(true) in onPause, ends the task with null.
            while ( mService == null ) {
                try {
                    DebugUtil.LOG.d(TAG, "mService is null.");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            DebugUtil.LOG.d(TAG, "doInBackground: getShotPlaceList(%s/%s)", area[0], area[1]);
            return mService.getPhotoManager().getShotPlaceList(area[0], area[1], split[0], split[1]);
        }
        
        @Override
        protected void onPostExecute(EntryList result) {
            DebugUtil.LOG.v(TAG, "onPostExecute:" + result);
            if (result != null) {
                // Status 1 is treated as success, and any other status goes to errorHandle; a null
                // result leaves the map as it is.
                if (result.getStatus() == 1) {
                    // Clearing all markers before rebuilding the list keeps markers and SearchInfo
                    // records in step.
                    mMap.clear();
                    Marker marker;
                    
                    mSearchInfoList = new ArrayList<SearchInfo>();
                    
                    for(int i=0; i < result.getEntryList().size(); i++) {
                        EntryList.Entry entry = result.getEntryList().get(i);
                        DebugUtil.LOG.d(TAG, "Place(%s,%s)", entry.getLatitude(), entry.getLongitude());
                        int count = entry.getCount();
                        // Coordinates arrive as strings; parseDouble throws on text that is not a
                        // number.
                        double latitude = Double.parseDouble(entry.getLatitude());
                        double longititude = Double.parseDouble(entry.getLongitude());
                        LatLng latlng = new LatLng(latitude, longititude);
                        // Each marker keeps the flag of its own entry.
                        mSearchFlg = entry.getSearchFlag();
                        
                        MarkerOptions options = new MarkerOptions();
                        options.position(latlng);
                        options.title(MessageFormat.format(getString(R.string.F50_count), count));
                        options.snippet(getString(R.string.F50_display));
                        
                        marker = mMap.addMarker(options);
                        
                        // The marker id stored here is the key the info window click matches on.
                        mSearchInfoList.add(new SearchInfo(marker.getId(), mSearchFlg, entry.getSearchKey()));
                    }
                } else {
                    CommonUtils.errorHandle(PhotoLocationSearch.this, result, false);
                }
            }
        }
    }
    
    private void showPhotoList(SearchInfo info) {
        Intent intent = new Intent(this, PhotoList.class);
        // Falls back to DEFAULT_SEARCH_FLAG when the marker's entry supplied no flag.
        intent.putExtra("search_flag", (info.searchFlg != null)?info.searchFlg:DEFAULT_SEARCH_FLAG); 
        intent.putExtra("search_key", info.searchKey);
        intent.putExtra("title", getString(R.string.F11));
        intent.setAction("location");
        startActivity(intent);
    }
    
    /**
     * Receives the result of a location lookup started by the button. A location moves the camera,
     * which triggers updateCheck; a null location with a timeout shows a hint. The callback does
     * nothing when mLocationWindow is already null, and otherwise clears it.
     */
    private CommonDialog.LocationWindow.OnLocationCallback mCallback = new CommonDialog.LocationWindow.OnLocationCallback() {
        @Override
        public void onFinish(Location location, GeoPoint geopoint) {
            if ( mLocationWindow != null ) {
                if ( location != null ) {
                    LatLng  latlng = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate camera = CameraUpdateFactory.newLatLng(latlng);
                    mMap.moveCamera(camera);
                } else {
                    DebugUtil.LOG.d(TAG, "cancel Location timeout=" + mLocationWindow.getTimeout());
                    if ( mLocationWindow == null ) {
                    } else if ( mLocationWindow.getTimeout() ){
                        // 現在位置の取得がタイムアウトした
                        CommonUtils.hintPopup(PhotoLocationSearch.this, getString(R.string.H32));
                    }
                }
                mLocationWindow = null;
            }
        }
    };
    
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyPocketService.MyPocketBinder binder = (MyPocketService.MyPocketBinder)service;
            mService = binder.getService();
        }
    };
    
    /**
     * Volatile because the connection callbacks write it on the main thread while doInBackground
     * reads it on a worker thread.
     */
    private volatile MyPocketService mService;
    
    /**
     * The most recent task; updateCheck checks it to avoid overlapping fetches, and onPause
     * cancels it.
     */
    private UpdatePhotoPlaceTask mUpdatePlaceTask;
}
