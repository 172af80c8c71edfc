/*
 * Base activity for screens that show on-device media as a thumbnail grid with optional check
 * marks. A subclass sets the layout ID and check-box flag before onCreate, which builds the views,
 * binds MyPocketService and listens for media mount and scanner broadcasts. Loading starts only
 * once the screen is resumed, the grid has laid out and the service connection exists; a
 * background task then fetches the local media list and an async loader fetches and crops each
 * thumbnail. Selection is kept both as grid positions and as file paths, and positions are rebuilt
 * from paths after every reload.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.GridViewEX;
import jp.co.ralsanor.mypocket.tablet.common.ImageGridMetrics;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.FileInfo;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 *
 * 端末内のメディアをグリッド表示する画面の基底クラス。
 *
 */
abstract class BaseLocalView extends RootActivity  implements
    AdapterView.OnItemClickListener,
    RadioGroup.OnCheckedChangeListener {

    /**
     * onCheckedChanged uses 8 columns for the large radio button and 4 for the small one; 4 is
     * also mNumColumns' starting value.
     */
    protected static final int THUMBNAIL_LARGE_COLUMNS = 8;
    protected static final int THUMBNAIL_SMALL_COLUMNS = 4;
    /**
     * Static, so one metrics object is shared by every instance of every subclass;
     * onGridViewLayout recomputes it before each use.
     */
    private static ImageGridMetrics sGridViewMetrics = new ImageGridMetrics();

    private int mLayoutId;
    private TextView mTitleView;
    private GridViewEX mGridView;
    private ProgressBar mProgressBar;
    /**
     * Replaced by a new adapter each time initViews runs.
     */
    private MyGridViewAdapter mAdapter = new MyGridViewAdapter();

    private RadioGroup mTumbnailSizeRadioGroup;

    private boolean mShowCheckBox;

    /**
     * Bit i set means grid position i is checked; positions only hold meaning for the current
     * mEntryList.
     */
    private BitSet mCheckedItems = new BitSet();

    /**
     * Absolute paths of checked files; this set survives reloads and is the source mCheckedItems
     * is rebuilt from.
     */
    private HashSet<String> mCheckedFiles = new HashSet<String>();

    private int mNumColumns = THUMBNAIL_SMALL_COLUMNS;
    /**
     * False until the first layout computes cell sizes; reloadItems starts nothing before then.
     */
    private boolean mGridViewReady;
    private int mImageWidth;
    private int mImageHeight;
    private Handler mHandler = new Handler();
    /**
     * Starts true so no load begins before onResume.
     */
    private boolean mPaused = true;
    /**
     * Set after each list load that returned zero entries; later layouts then report
     * completeImageListTask(0) again.
     */
    private boolean mNoItems = false;

    private EntryList mEntryList;

    private MyServiceConnection mServiceConnection;
    private MyPocketService mMyPocketService;

    private ImageListTask mImageListTask;

    private MyBroadcastReceiver mBroadcastReceiver;

    /**
     * Must be called before this class's onCreate runs, because initViews inflates this layout and
     * grid metrics are computed from it.
     */
    public void setLayoutId(int layoutId) {
        mLayoutId = layoutId;
    }

    /**
     * Read when each thumbnail cell is constructed, so it must be set before the grid builds
     * cells.
     */
    public void showCheckBox(boolean showCheckBox) {
        mShowCheckBox = showCheckBox;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        mServiceConnection = new MyServiceConnection();
        bindService(new Intent(this, MyPocketService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // With a data scheme added, only intents whose data URI uses the file scheme match this
        // filter.
        filter.addDataScheme("file");
        mBroadcastReceiver = new MyBroadcastReceiver();
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SparseArray<Parcelable> states = new SparseArray<Parcelable>();
        // The views are rebuilt for the new configuration, so the decor view's saved state is
        // captured first and restored onto the new hierarchy.
        getWindow().getDecorView().saveHierarchyState(states);
        initViews();
        getWindow().getDecorView().restoreHierarchyState(states);
    }

    private void initViews() {
        // The setContentView result decides where the title lives: in the action bar when it
        // returns true, otherwise in the inflated layout.
        if (setContentView(mLayoutId, R.id.linearlayout_header)) {
            mTitleView = (TextView) getUiComponentFromActionBar(R.id.local_view_title);
        } else {
            mTitleView = (TextView) findViewById(R.id.local_view_title);
        }
        mGridView = (GridViewEX) findViewById(R.id.local_view_grid);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnLayoutListener(new MyLayoutListener());
        // The new adapter gets the last computed cell size so cells keep it until the next layout
        // recomputes it.
        MyGridViewAdapter adapter = new MyGridViewAdapter();
        adapter.setItemSize(mImageWidth, mImageHeight);
        mGridView.setAdapter(adapter);
        mAdapter = adapter;
        mTitleView.setText(R.string.F72);
        mProgressBar = (ProgressBar) findViewById(R.id.local_view_progressbar);
        // The progress bar stays hidden unless a list load is in flight.
        if (mImageListTask == null) {
            mProgressBar.setVisibility(View.GONE);
        }
        mTumbnailSizeRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_thumbnail_size);
        mTumbnailSizeRadioGroup.setOnCheckedChangeListener(this);
        // If this changes the selection, the listener attached just above fires, setting 4 columns
        // and running onGridViewLayout.
        mTumbnailSizeRadioGroup.check(R.id.radiobutton_thumbnail_small);
    }

    /**
     * GridView#onLayoutのコールバックの処理
     *   calc thumbnail size
     */
    private void onGridViewLayout() {

        // Cell width and row height come from the layout, the grid's ID and the current column
        // count; apply pushes them to the grid.
        sGridViewMetrics.compute(this, mLayoutId, R.id.local_view_grid, mNumColumns, true);
        sGridViewMetrics.apply(mGridView);

        mImageWidth = sGridViewMetrics.mColumnWidth;
        mImageHeight = sGridViewMetrics.mRowHeight;
        mAdapter.setItemSize(mImageWidth, mImageHeight);
        mAdapter.notifyDataSetChanged();

        // The first layout marks the grid ready and triggers the initial load; later layouts only
        // resize, except that an empty list is reported to completeImageListTask again.
        if (!mGridViewReady) {
            mGridViewReady = true;
            reloadItems();
        } else if (mNoItems) {
            completeImageListTask(0);
        }
    }

    @Override
    protected void onDestroy() {
        if (mServiceConnection != null) {
            // Clearing the field also makes reloadItems' connection check fail, so no new list
            // task starts afterwards.
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        mImageLoader.cancelLoadImage();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Every resume reloads the list, so media changed while paused appears.
        reloadItems();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        // Thumbnail and list loading stop here; mPaused blocks new reloads until onResume.
        mImageLoader.cancelLoadImage();
        if (mImageListTask != null) {
            mImageListTask.cancel(true);
            mImageListTask = null;
        }
    }

    private void onMyPocketServiceConnected(MyPocketService service) {
        mMyPocketService = service;
        // When logged in, the service's login user ID becomes CommonUtils' current user before
        // loading.
        if (service != null && service.isLogIn()) {
            CommonUtils.setUserId(service.getLoginUserId());
        }
        reloadItems();
    }

    private void onMyPocketServiceDisconnected() {
        mMyPocketService = null;
        mImageLoader.cancelLoadImage();
        if (mImageListTask != null) {
            mImageListTask.cancel(true);
            mImageListTask = null;
        }
    }

    private class MyServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onMyPocketServiceConnected(((MyPocketService.MyPocketBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            onMyPocketServiceDisconnected();
        }
    }

    public EntryList getEntryList() {
        return mEntryList;
    }

    public boolean isItemChecked(int position) {
        return mCheckedItems.get(position);
    }

    public int getCheckedItemCount() {
        return mCheckedItems.cardinality();
    }

    public int[] getCheckedItemIndices() {
        int[] checkedItems = new int[mCheckedItems.cardinality()];
        int offset = 0;
        // Visits set bits in ascending order: with bits 1 and 4 set the result is [1, 4].
        for (int i = mCheckedItems.nextSetBit(0); i >= 0; i = mCheckedItems.nextSetBit(i + 1)) {
            checkedItems[offset++] = i;
        }
        return checkedItems;
    }

    public String[] getCheckedFileNames() {
        // Order follows HashSet iteration and is not tied to grid position.
        return mCheckedFiles.toArray(new String[mCheckedFiles.size()]);
    }

    /**
     * Updates both the bit and the path set; while mEntryList is null only the bit changes, and
     * the next list load rebuilds bits from paths, so that change is lost.
     */
    public void setItemChecked(int position, boolean checked) {
        mCheckedItems.set(position, checked);
        mAdapter.notifyDataSetChanged();
        if (mEntryList != null) {
            EntryList.Entry entry = mEntryList.getEntryList().get(position);
            if (entry != null) {
                String fileName = entry.getLocalPath().getAbsolutePath();
                if (fileName != null) {
                    if (checked) {
                        mCheckedFiles.add(fileName);
                    } else {
                        mCheckedFiles.remove(fileName);
                    }
                }
            }
        }
        onCheckedItemsChanged();
    }

    /**
     * Changes paths only and then rebuilds the bits, so files not currently listed can be marked;
     * they show as checked once a loaded entry has that path.
     */
    public void setFileNamesChecked(String[] fileNames, boolean checked) {
        if (fileNames != null) {
            if (checked) {
                mCheckedFiles.addAll(Arrays.asList(fileNames));
            } else {
                mCheckedFiles.removeAll(Arrays.asList(fileNames));
            }
            updateCheckedItemsFromCheckedFiles();
        }
    }

    private void updateCheckedItemsFromCheckedFiles() {
        // Bits are rebuilt from paths: a checked file at position 3 that a reload moves to
        // position 5 gets bit 5 set and bit 3 cleared.
        mCheckedItems.clear();
        if (mEntryList != null) {
            List<EntryList.Entry> entries = mEntryList.getEntryList();
            if (entries != null && !mCheckedFiles.isEmpty()) {
                final int entryCount = entries.size();
                for (int i = 0; i < entryCount; i++) {
                    EntryList.Entry entry = entries.get(i);
                    if (entry != null) {
                        String fileName = entry.getLocalPath().getAbsolutePath();
                        if (mCheckedFiles.contains(fileName)) {
                            mCheckedItems.set(i);
                        }
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        onCheckedItemsChanged();
    }

    /**
     * Empty hook for subclasses; runs after each single toggle and each rebuild from paths.
     */
    public void onCheckedItemsChanged() {

    }

    public void toggleItemChecked(int position) {
        boolean checked = !isItemChecked(position);
        setItemChecked(position, checked);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        switch (checkedId) {
        case R.id.radiobutton_thumbnail_small:
            mNumColumns = THUMBNAIL_SMALL_COLUMNS;
            break;
        case R.id.radiobutton_thumbnail_large:
            mNumColumns = THUMBNAIL_LARGE_COLUMNS;
            break;
        }
        // Recomputes cell sizes at once for the new column count instead of waiting for a layout
        // change.
        onGridViewLayout();
    }

    public void reloadItems() {
        // A running load is cancelled first so at most one list task exists at a time.
        if (mImageListTask != null) {
            mImageListTask.cancel(true);
            mImageListTask = null;
        }
        // If any gate fails, the old task is still cancelled and nothing replaces it.
        if (!mPaused && mGridViewReady && mServiceConnection != null) {

            // Subclass hook with false marks the start; ImageListTask calls it with true when its
            // result is applied.
            onReloadItems(false);
            // The list and image cache are cleared so the grid empties until the new result
            // arrives.
            mEntryList = null;
            mImageLoader.clearImageCache();
            mAdapter.notifyDataSetChanged();
            mProgressBar.setVisibility(View.VISIBLE);
            // While the scanner runs no task starts and the progress bar stays visible; a later
            // scanner broadcast calls reloadItems again.
            if (!isMediaScannerRunning()) {
                mImageListTask = new ImageListTask();
                mImageListTask.execute();
            }
        }
    }

    protected void onReloadItems(boolean completed) {

    }

    private class ImageListTask extends AsyncTask<Void, Void, EntryList> {

        @Override
        protected EntryList doInBackground(Void... params) {
            MyPocketService service = mMyPocketService;
            // Null when the service has disconnected, which onPostExecute counts as zero items.
            return service == null ? null : service.getLocalMediaList();
        }

        @Override
        protected void onPostExecute(EntryList result) {
            // Only the current task applies its result; one replaced or cleared by reloadItems,
            // onPause or a disconnect is ignored.
            if (this == mImageListTask) {
                mImageListTask = null;
                mProgressBar.setVisibility(View.GONE);
                mEntryList = result;

                mAdapter.notifyDataSetChanged();
                // Bits are rebuilt against the new entries so checks follow file paths rather than
                // old positions.
                updateCheckedItemsFromCheckedFiles();
                int count = mEntryList == null ? 0 : mEntryList.getCount();
                mNoItems = count == 0;
                completeImageListTask(count);
                onReloadItems(true);
            }
        }
    }

    /**
     * Hook receiving the loaded item count; also called with 0 from onGridViewLayout when the list
     * is empty.
     */
    protected void completeImageListTask(int count) {

    }

    private class MyLayoutListener implements GridViewEX.OnLayoutListener {

        @Override
        public void onLayout(GridViewEX view, boolean changed, int l, int t, int r, int b) {
            // Only layouts that changed the grid's bounds recompute sizes.
            if (changed) {
                onGridViewLayout();
                // The refresh is posted to run after the current layout pass instead of inside it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Queries the media scanner URI; a non-empty volume name in the first row means a scan is
     * running, while no row or an empty name gives false.
     */
    public boolean isMediaScannerRunning() {
        Cursor cursor = getContentResolver().query(MediaStore.getMediaScannerUri(),
            new String[]{
                MediaStore.MEDIA_SCANNER_VOLUME
            }, null, null, null);

        boolean scanning = false;
        if (cursor != null) {
            try {
                // 先頭行のボリューム名が空でなければスキャン中
                if (cursor.moveToNext()) {
                    String volume = cursor.getString(0);
                    if (volume != null && volume.length() > 0) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return scanning;
    }

    private AsyncImageLoader<EntryList.Entry> mImageLoader = new AsyncImageLoader<EntryList.Entry>() {

        @Override
        protected Drawable getImageInBackground(EntryList.Entry entry) {
            // Runs off the UI thread; null is returned when the service is gone, no thumbnail info
            // exists or it has no bitmap.
            MyPocketService service = mMyPocketService;
            if (service == null) {
                return null;
            } else {
                FileInfo fileInfo = service.getFileManager().getThumbnail(entry.getScheme(),
                        entry.getFileId(), entry.getFileName(), entry.getKind(),
                        entry.getLocalPath(), entry.getModified());

                if (fileInfo == null) {
                    return null;
                } else {
                    Bitmap bitmap = fileInfo.getBitmap();
                    if (bitmap == null) {
                        return null;
                    }
                    // Thumbnails larger than a cell in either dimension are cropped to the cell
                    // size, such as a 200×150 bitmap in 120×120 cells; smaller ones are kept as
                    // they are.
                    if (bitmap.getWidth() > mImageWidth
                            || bitmap.getHeight() > mImageHeight) {

                        bitmap = CommonUtils.cropBitmap(bitmap, mImageWidth,
                                mImageHeight);
                    }

                    return new MyBitmapDrawable(bitmap);
                }
            }
        }
    };

    private static class MyBitmapDrawable extends BitmapDrawable {

        MyBitmapDrawable(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            // The bounds are filled black first so any area the bitmap leaves uncovered shows
            // black.
            canvas.drawRect(getBounds(), paint);
            super.draw(canvas);

        }
    }

    private class MyGridViewAdapter extends BaseAdapter {

        private AbsListView.LayoutParams mLayoutParams;

        void setItemSize(int width, int height) {
            // Every cell gets the same fixed size from the latest grid metrics.
            mLayoutParams = new AbsListView.LayoutParams(width, height);
        }

        @Override
        public int getCount() {
            return mEntryList == null ? 0 : mEntryList.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyThumbnailView thumbnailView;
            // Recycled thumbnail cells are reused; any other view is replaced by a new cell.
            if (convertView instanceof MyThumbnailView) {
                thumbnailView = (MyThumbnailView) convertView;
            } else {
                thumbnailView = new MyThumbnailView(parent.getContext());
            }
            // mEntryList is non-null here because getCount returns 0 without a list.
            EntryList.Entry entry = mEntryList.getEntryList().get(position);

            String mimeType = entry.getMimeType();
            boolean isMovie = mimeType != null && mimeType.startsWith("video/");

            mImageLoader.asyncLoadImage(thumbnailView.mImageView, entry, -position);
            // The checked flag is set before refreshDrawableState so the rebuilt drawable state
            // includes state_checked.
            thumbnailView.mChecked = mCheckedItems.get(position);
            thumbnailView.refreshDrawableState();

            thumbnailView.setLayoutParams(mLayoutParams);

            thumbnailView.mMovieMark.setVisibility(isMovie ? View.VISIBLE : View.GONE);
            return thumbnailView;
        }
    }

    private class MyThumbnailView extends FrameLayout {

        ImageView mImageView;
        boolean mChecked;
        ImageView mMovieMark;

        MyThumbnailView(Context context) {
            super(context);
            getLayoutInflater().inflate(R.layout.thumbnail_imagecell, this);
            mImageView = (ImageView) findViewById(R.id.thumbnail_image);
            mMovieMark = (ImageView) findViewById(R.id.thumbnail_moviemark);
            // Check-mark visibility is fixed from mShowCheckBox when the cell is built.
            findViewById(R.id.thumbnail_checkmark).setVisibility(
                    mShowCheckBox ? View.VISIBLE : View.GONE);
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved so state_checked can be merged in when the cell is
            // checked.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (mChecked) {
                mergeDrawableStates(drawableState, new int[] {
                    android.R.attr.state_checked
                });
            }
            return drawableState;
        }
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any matching media broadcast reloads; while the scanner reports a running scan, the
            // reload shows progress without starting a task.
            reloadItems();
        }
    }
}
