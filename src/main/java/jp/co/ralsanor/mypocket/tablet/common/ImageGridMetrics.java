/*
 * Works out square-thumbnail grid geometry for a GridView without rotating the device. It inflates
 * the given layout twice off-screen, once with portrait and once with landscape resources and
 * swapped display sizes. In each copy it measures the grid, then fits thumbnails between the
 * minimum and maximum thumbnail dimensions. compute stores column width, counts, spacing, padding
 * and page size in public fields, and skips the work when its inputs match the last call. apply
 * then copies those fields into a live GridView, so compute must run first.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.lang.reflect.Method;

import jp.co.ralsanor.mypocket.tablet.R;

import static jp.co.ralsanor.mypocket.tablet.lib.DebugUtil.LOG;

/**
 * Results are plain public fields that compute overwrites together, so a reader sees a consistent
 * set only after compute returns.
 */
public class ImageGridMetrics {
    private static final String TAG = "gamen";

    private static final boolean TABLET_MODE = false;

    /**
     * Gap between thumbnails is the thumbnail size divided by this ratio. A row of n thumbnails
     * with n+1 gaps therefore spans n*21+1 twentieths of one thumbnail.
     */
    private static final int SPACING_RATIO = 20;

    /**
     * Chooses which pair of percentage constants scales the display area before the off-screen
     * frame is measured.
     */
    public static enum ComputeMode {
        Activity, Fragment
    }

    /**
     * Percent of the display size, after margins, given to the measured frame when mComputeMode is
     * Activity.
     */
    private static final int ACTIVITY_PORTRAIT_WIDTH_PERCENT = 100;
    private static final int ACTIVITY_LANDSCAPE_WIDTH_PERCENT = 100;
    private static final int ACTIVITY_PORTRAIT_HEIGHT_PERCENT = 100;
    private static final int ACTIVITY_LANDSCAPE_HEIGHT_PERCENT = 100;

    /**
     * Percent of the display size, after margins, given to the measured frame in Fragment mode.
     */
    private static final int PORTRAIT_WIDTH_PERCENT = 100;
    private static final int LANDSCAPE_WIDTH_PERCENT = 100;
    private static final int PORTRAIT_HEIGHT_PERCENT = 100;
    private static final int LANDSCAPE_HEIGHT_PERCENT = 100;

    /**
     * API level at and above which the reflective raw-size and action-bar lookups are attempted.
     */
    private static final int VERSION_HONEYCOMB = 11;

    public ComputeMode mComputeMode = ComputeMode.Fragment;

    public void setComputeMode(ComputeMode mode) {
        mComputeMode = mode;
    }

    /**
     * Cells per page, always taken from the portrait result, including when the device is in
     * landscape.
     */
    public int mPageSize;

    public int mColumnWidth;

    public int mNumColumns;

    public int mNumRows;

    public int mHorizontalSpacing;

    public int mVerticalSpacing;

    public int mPaddingLeft;

    public int mPaddingTop;

    public int mPaddingRight;

    public int mPaddingBottom;

    public int mRowHeight;

    /**
     * Cache key for compute together with mRequestedNumColumns and the two display fields. The
     * initial -1 makes sure the first call never hits the cache.
     */
    public int mLayoutId = -1;
    public int mGridViewId = -1;

    private int mRequestedNumColumns = -1;

    /**
     * Width and height of the window's visible frame at the last compute, not the physical display
     * size.
     */
    public int mDisplayWidth = -1;

    public int mDisplayHeight = -1;

    /**
     * Returns a supplied Resources instead of the base context's. Views inflated or created
     * through it therefore resolve layouts and dimensions for a forced orientation and swapped
     * display metrics.
     */
    private static class ContextResourceWrapper extends ContextWrapper {
        Resources mResources;

        ContextResourceWrapper(Context base, Resources resources) {
            super(base);
            mResources = resources;
        }

        @Override
        public Resources getResources() {
            return mResources;
        }
    }

    /**
     * Preconditions: the root of frameItemId must be a ViewGroup, and gridViewId must name a
     * GridView inside it, or the casts fail. numColumns is only used when the portrait grid width
     * lies between the widths of four minimum and four maximum thumbnails. hasScrollbar reserves
     * R.dimen.scrollbar_size on the right.
     */
    public void compute(Activity activity, int frameItemId,
            int gridViewId, int numColumns, boolean hasScrollbar) {

        DisplayMetrics oldMetrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(oldMetrics);

        Rect decorRect = new Rect();
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(decorRect);
        LOG.d(TAG, "decorRect = %s", decorRect.toString());
        // Nothing that feeds the result has changed since the last call, so the stored fields stay
        // valid.
        if (mLayoutId == frameItemId
                && mGridViewId == gridViewId
                && mDisplayWidth == decorRect.width()
                && mDisplayHeight == decorRect.height()
                && mRequestedNumColumns == numColumns)
        {
            return;
        }

        LOG.d(TAG, "displayMetrics.widthPixels = %d", oldMetrics.widthPixels);
        LOG.d(TAG, "displayMetrics.heightPixels = %d", oldMetrics.heightPixels);
        // Metrics sizes may exclude system bars, so these start as a fallback that the raw values
        // below may replace.
        int realDisplayWidth = oldMetrics.widthPixels;
        int realDisplayHeight = oldMetrics.heightPixels;
        // Prefer the raw display height (including system bars) where the hidden API exists
        if (Build.VERSION.SDK_INT >= VERSION_HONEYCOMB) {
            try {
                Method getRawWidth;
                getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                int rawWidth = (Integer) getRawWidth.invoke(display);
                int rawHeight = (Integer) getRawHeight.invoke(display);
                LOG.d(TAG, "rawWidth = %d", rawWidth);
                LOG.d(TAG, "rawHeight = %d", rawHeight);
                // The raw height is adopted only when the raw width equals the metrics width, so
                // both dimensions describe the same orientation.
                if (realDisplayWidth == rawWidth) {
                    realDisplayHeight = rawHeight;
                }
            } catch (Throwable t) {
                LOG.d(TAG, "Failed to get rawHeight", t);
            }
        }
        LOG.d(TAG, "realDisplayWidth = %d", realDisplayWidth);
        LOG.d(TAG, "realDisplayHeight = %d", realDisplayHeight);
        // Stays 0 when the platform is older, the activity has no action bar, or reflection fails.
        int actionBarHeight = 0;
        if (Build.VERSION.SDK_INT >= VERSION_HONEYCOMB) {
            try {
                Method getActionBar;
                getActionBar = Activity.class.getMethod("getActionBar");
                Class<?> actionBarClass;
                actionBarClass = Class.forName("android.app.ActionBar");
                Method getHeight;
                getHeight = actionBarClass.getMethod("getHeight");
                Object actionBar;
                actionBar = getActionBar.invoke(activity);
                if (actionBar != null) {
                    actionBarHeight = (Integer) getHeight.invoke(actionBar);
                }
            } catch (Throwable t) {
                LOG.d(TAG, "Failed to get actionBarHeight : %s", t);
            }
        }
        LOG.d(TAG, "actionBarHeight = %d", actionBarHeight);
        // Margins are the display area the visible window frame does not cover, plus the action
        // bar height vertically. Example: display 800x1280, visible frame 800x1205, action bar 56
        // gives marginWidth 0 and marginHeight 131. The same margins are later subtracted from
        // both the portrait and the landscape dimensions.
        int marginWidth = realDisplayWidth - decorRect.width();
        int marginHeight;
        marginHeight = realDisplayHeight - decorRect.height() + actionBarHeight;
        LOG.d(TAG, "marginWidth = %d", marginWidth);
        LOG.d(TAG, "marginHeight = %d", marginHeight);

        Resources res = activity.getResources();
        LayoutInflater inflater;
        Configuration portraitConfig;
        FrameLayout frameLayout;
        int portraitDisplayWidth;
        int portraitDisplayHeight;
        DisplayMetrics portraitDisplayMetrics;
        int scrollbarWidth;
        {
            // The shorter side becomes the portrait width, whatever the current orientation.
            portraitDisplayWidth = Math.min(realDisplayWidth, realDisplayHeight);
            portraitDisplayHeight = Math.max(realDisplayWidth, realDisplayHeight);
            LOG.d(TAG, "portraitDisplayWidth = %d", portraitDisplayWidth);
            LOG.d(TAG, "portraitDisplayHeight = %d", portraitDisplayHeight);
            portraitDisplayMetrics = new DisplayMetrics();
            // setTo keeps density and scaling from the real metrics; only the pixel size is
            // swapped.
            portraitDisplayMetrics.setTo(oldMetrics);
            portraitDisplayMetrics.widthPixels = portraitDisplayWidth;
            portraitDisplayMetrics.heightPixels = portraitDisplayHeight;
            if (hasScrollbar) {
                scrollbarWidth = res.getDimensionPixelSize(
                        R.dimen.scrollbar_size);
            } else {
                scrollbarWidth = 0;
            }
            LOG.d(TAG, "scrollbarSize = %d", scrollbarWidth);

            Configuration oldConfig = res.getConfiguration();
            // Orientation is forced on a copy, so orientation-qualified layouts and dimensions are
            // chosen without touching the activity's own configuration.
            portraitConfig = new Configuration(oldConfig);
            portraitConfig.orientation = Configuration.ORIENTATION_PORTRAIT;
            Resources portraitResources = new Resources(res.getAssets(),
                    portraitDisplayMetrics, portraitConfig);
            ContextResourceWrapper newContext = new ContextResourceWrapper(
                    activity, portraitResources);
            LayoutInflater activityInflater = activity.getLayoutInflater();
            // The clone inflates through the wrapper, so the layout resolves against the portrait
            // Resources.
            inflater = activityInflater.cloneInContext(newContext);
            frameLayout = new FrameLayout(newContext);
            inflater.inflate(frameItemId, frameLayout, true);
            // The action button layout is appended to the inflated root, so its size takes part in
            // measuring the grid.
            View actionButtonItem = inflater.inflate(
                    R.layout.thumbnail_list_action_button, null);
            ((ViewGroup) frameLayout.getChildAt(0)).addView(
                    actionButtonItem);

            int portraitFrameWidth;
            int portraitFrameHeight;
            {
                int left = 0;
                int top = 0;
                if (mComputeMode == ComputeMode.Activity) {
                    portraitFrameWidth = ((portraitDisplayWidth - marginWidth)
                            * ACTIVITY_PORTRAIT_WIDTH_PERCENT / 100);
                    portraitFrameHeight = ((portraitDisplayHeight - marginHeight)
                            * ACTIVITY_PORTRAIT_HEIGHT_PERCENT / 100);
                } else {
                    portraitFrameWidth = ((portraitDisplayWidth - marginWidth)
                            * PORTRAIT_WIDTH_PERCENT / 100);
                    portraitFrameHeight = ((portraitDisplayHeight - marginHeight)
                            * PORTRAIT_HEIGHT_PERCENT / 100);
                }
                // Scrollbar width is taken out of the frame width here and added back to the right
                // padding at the end.
                portraitFrameWidth -= scrollbarWidth;
                LOG.d(TAG, "portraitFrameWidth = %d", portraitFrameWidth);
                LOG.d(TAG, "portraitFrameHeight = %d", portraitFrameHeight);
                int wms = MeasureSpec.makeMeasureSpec(portraitFrameWidth,
                        MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(portraitFrameHeight,
                        MeasureSpec.EXACTLY);
                // Exact measure and layout give the detached views real sizes, which makes
                // getWidth and getHeight on the grid valid below.
                frameLayout.measure(wms, hms);
                frameLayout.layout(left, top, portraitFrameWidth, portraitFrameHeight);
            }
        }

        int portraitWidth;
        int portraitHeight;
        GridView portraitGridView;
        int portraitThumbnailSize;
        int portraitSpacing;
        int portraitNumColumns;
        int portraitNumRows;
        int minimumThumbnailSize;
        Rect padding;
        {
            portraitGridView = (GridView) frameLayout.findViewById(
                    gridViewId);
            portraitWidth = portraitGridView.getWidth();
            LOG.d(TAG, "portraitWidth = %d", portraitWidth);
            portraitHeight = portraitGridView.getHeight();
            LOG.d(TAG, "portraitHeight = %d", portraitHeight);

            minimumThumbnailSize = res.getDimensionPixelSize(
                    R.dimen.minimum_thumbnail_size);
            LOG.d(TAG, "minimumThumbnailSize = %d", minimumThumbnailSize);

            int spacingRatio = SPACING_RATIO;

            // Spacing is a twentieth of the thumbnail, but never below 1 pixel.
            int minimumThumbnailSpacing = minimumThumbnailSize / spacingRatio;
            minimumThumbnailSpacing = Math.max(1, minimumThumbnailSpacing);
            LOG.d(TAG, "minimumThumbnailSpacing = %d", minimumThumbnailSpacing);
            // Width needed for four minimum-size thumbnails and their five gaps. Example: minimum
            // 100 gives spacing 5 and minimumWidth 425.
            int minimumWidth = minimumThumbnailSize * 4 + minimumThumbnailSpacing * 5;
            LOG.d(TAG, "minimumWidth = %d" + minimumWidth);

            int maximumThumbnailSize = res.getDimensionPixelSize(
                    R.dimen.maximum_thumbnail_size);
            LOG.d(TAG, "maximumThumbnailSize = %d", maximumThumbnailSize);
            int maximumThumbnailSpacing = maximumThumbnailSize / spacingRatio;
            maximumThumbnailSpacing = Math.max(1, maximumThumbnailSpacing);
            LOG.d(TAG, "maximumThumbnailSpacing = %d", maximumThumbnailSpacing);
            int maximumWidth = maximumThumbnailSize * 4 + maximumThumbnailSpacing * 5;
            LOG.d(TAG, "maximumWidth = %d", maximumWidth);

            // Selector padding is collected here so it can be subtracted from the grid padding at
            // the end; it stays zero when there is no selector.
            padding = new Rect();
            Drawable selector = portraitGridView.getSelector();
            if (selector != null) {
                selector.getPadding(padding);
            }

            // Too narrow for four: as many minimum-size cells as fit, at least 1. Example: width
            // 300, size 100, spacing 5 gives 295/105 = 2 columns.
            if (portraitWidth < minimumWidth) {
                LOG.d(TAG, "portraitWidth - a");
                portraitNumColumns = Math.max(1,
                        (portraitWidth - minimumThumbnailSpacing) /
                        (minimumThumbnailSize + minimumThumbnailSpacing));
            } else if (portraitWidth > maximumWidth) {
                LOG.d(TAG, "portraitWidth - b");
                portraitNumColumns = Math.max(1,
                        (portraitWidth - maximumThumbnailSpacing + maximumThumbnailSize +
                        maximumThumbnailSpacing - 1) /
                        (maximumThumbnailSize + maximumThumbnailSpacing));
            } else {
                LOG.d(TAG, "portraitWidth - c");
                portraitNumColumns = numColumns;
            }
            LOG.d(TAG, "portraitNumColumns = %d", portraitNumColumns);

            // Solves width = n*size + (n+1)*size/20 for size. Example: width 800, 4 columns gives
            // 16000/85 = 188, and the spacing below becomes (800 - 752)/5 = 9.
            portraitThumbnailSize = (portraitWidth * spacingRatio) /
                (portraitNumColumns * (spacingRatio + 1) + 1);
            LOG.d(TAG, "portraitThumbnailSize = %d", portraitThumbnailSize);
            portraitSpacing = (portraitWidth - (portraitNumColumns *
                portraitThumbnailSize)) /
                (portraitNumColumns + 1);
            LOG.d(TAG, "portraitSpacing = %d", portraitSpacing);

            // Whole rows of thumbnail plus one gap that fit the grid height, at least 1. Example:
            // height 1000 with 188+9 gives 5 rows.
            portraitNumRows = Math.max(1,
                    portraitHeight / (portraitThumbnailSize + portraitSpacing));
            LOG.d(TAG, "portraitNumRows = %d", portraitNumRows);
        }

        Configuration landscapeConfig;
        FrameLayout landscapeFrame;
        int landscapeDisplayWidth;
        int landscapeDisplayHeight;
        DisplayMetrics landscapeDisplayMetrics;
        {
            landscapeDisplayWidth = Math.max(realDisplayWidth, realDisplayHeight);
            landscapeDisplayHeight = Math.min(realDisplayWidth, realDisplayHeight);
            LOG.d(TAG, "landscapeDisplayWidth = %d", landscapeDisplayWidth);
            LOG.d(TAG, "landscapeDisplayHeight = %d", landscapeDisplayHeight);

            landscapeDisplayMetrics = new DisplayMetrics();
            landscapeDisplayMetrics.setTo(oldMetrics);
            landscapeDisplayMetrics.widthPixels = landscapeDisplayWidth;
            landscapeDisplayMetrics.heightPixels = landscapeDisplayHeight;

            Configuration oldConfig = res.getConfiguration();
            landscapeConfig = new Configuration(oldConfig);
            landscapeConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
            Resources portraitResources = new Resources(res.getAssets(),
                    landscapeDisplayMetrics, landscapeConfig);
            ContextResourceWrapper newContext = new ContextResourceWrapper(
                    activity, portraitResources);
            LayoutInflater activityInflater = activity.getLayoutInflater();
            inflater = activityInflater.cloneInContext(newContext);
            landscapeFrame = new FrameLayout(newContext);
            inflater.inflate(frameItemId, landscapeFrame, true);
            View actionButtonItem = inflater.inflate(
                    R.layout.thumbnail_list_action_button, null);
            ((ViewGroup) landscapeFrame.getChildAt(0)).addView(
                    actionButtonItem);


            int landscapeFrameWidth;
            int landscapeFrameHeight;
            {
                int left = 0;
                int top = 0;
                if (mComputeMode == ComputeMode.Activity) {
                    landscapeFrameWidth = (landscapeDisplayWidth - marginWidth)
                            * ACTIVITY_LANDSCAPE_WIDTH_PERCENT / 100;
                    landscapeFrameHeight = (landscapeDisplayHeight - marginHeight)
                            * ACTIVITY_LANDSCAPE_HEIGHT_PERCENT / 100;
                } else {
                    landscapeFrameWidth = (landscapeDisplayWidth - marginWidth)
                            * LANDSCAPE_WIDTH_PERCENT / 100;
                    landscapeFrameHeight = (landscapeDisplayHeight - marginHeight)
                            * LANDSCAPE_HEIGHT_PERCENT / 100;
                }
                landscapeFrameWidth -= scrollbarWidth;
                LOG.d(TAG, "landscapeFrameWidth = %d", landscapeFrameWidth);
                LOG.d(TAG, "landscapeFrameHeight = %d", landscapeFrameHeight);
                int wms = MeasureSpec.makeMeasureSpec(landscapeFrameWidth,
                        MeasureSpec.EXACTLY);
                int hms = MeasureSpec.makeMeasureSpec(landscapeFrameHeight,
                        MeasureSpec.EXACTLY);
                landscapeFrame.measure(wms, hms);
                landscapeFrame.layout(left, top, landscapeFrameWidth,
                        landscapeFrameHeight);
            }
        }

        int landscapeWidth;
        int landscapeHeight;
        GridView landscapeGridView;
        int landscapeThumbnailSize;
        int landscapeSpacing;
        int landscapeNumColumns;
        int landscapeNumRows;
        {
            landscapeGridView = (GridView) landscapeFrame.findViewById(
                    gridViewId);
            landscapeWidth = landscapeGridView.getWidth();
            LOG.d(TAG, "landscapeWidth = %d", landscapeWidth);
            landscapeHeight = landscapeGridView.getHeight();
            LOG.d(TAG, "landscapeHeight = %d", landscapeHeight);

            int spacingRatio = SPACING_RATIO;

            // Landscape starts at the portrait thumbnail size and only ever shrinks in the loop
            // below.
            landscapeThumbnailSize = portraitThumbnailSize;
            LOG.d(TAG, "landscapeThumbnailSize = %d", landscapeThumbnailSize);

            LOG.d(TAG, "##########################################");
            // Shrink landscape thumbnails (down to the minimum size) until a landscape page
            // holds at least as many cells as a portrait page; then drop portrait rows instead
            while (true) {

                // Unlike the portrait branch, this spacing has no 1-pixel floor, so it is 0 for
                // sizes under 20.
                int landscapeThumbnailSpacing = landscapeThumbnailSize / spacingRatio;
                LOG.d(TAG, "landscapeThumbnailSpacing - " +
                        landscapeThumbnailSpacing);
                // Column count can be 0 when the grid is narrower than one cell; the divisor below
                // is still at least 1.
                landscapeNumColumns = (landscapeWidth - landscapeThumbnailSpacing) /
                        (landscapeThumbnailSize + landscapeThumbnailSpacing);
                LOG.d(TAG, "landscapeNumColumns = %d", landscapeNumColumns);

                landscapeSpacing =
                        (landscapeWidth - (landscapeNumColumns *
                        landscapeThumbnailSize)) /
                        (landscapeNumColumns + 1);
                LOG.d(TAG, "landscapeSpacing = %d", landscapeSpacing);

                landscapeNumRows = Math.max(1,
                        landscapeHeight / (landscapeThumbnailSize + landscapeSpacing));
                LOG.d(TAG, "landscapeNumRows = %d", landscapeNumRows);

                int landscapeNumCells = landscapeNumColumns * landscapeNumRows;
                LOG.d(TAG, "landscapeNumCells = %d", landscapeNumCells);
                int portraitNumCells = portraitNumColumns * portraitNumRows;
                LOG.d(TAG, "portraitNumCells = %d", portraitNumCells);
                // Done once a landscape page can show every cell of a portrait page, which is what
                // mPageSize counts.
                if (landscapeNumCells >= portraitNumCells) {
                    break;
                }

                // Picks the size at which one more column would fit, never below the minimum.
                // Example: width 1280, height 600, size 188 gives 6 columns, 2 rows, 12 cells
                // against 20. The new size 25600/148 = 172 then yields 7 columns, 3 rows and 21
                // cells.
                if (landscapeThumbnailSize > minimumThumbnailSize) {
                    landscapeThumbnailSize = Math.max(minimumThumbnailSize,
                            landscapeWidth * spacingRatio /
                            ((landscapeNumColumns + 1) * (spacingRatio + 1) + 1));
                    LOG.d(TAG, "landscapeThumbnailSize - %d", landscapeThumbnailSize);
                } else {
                    // At the minimum size, the portrait page loses a row instead, which shrinks
                    // mPageSize until landscape can hold it.
                    if (portraitNumRows > 0) {
                        --portraitNumRows;
                    } else {
                        break;
                    }
                }
            }
        }

        // Orientation comes from the real metrics; a square display counts as portrait.
        boolean isPortrait = (oldMetrics.widthPixels <= oldMetrics.heightPixels);
        if (isPortrait) {
            mRowHeight = portraitThumbnailSize;
            mColumnWidth = portraitThumbnailSize;
            mNumColumns = portraitNumColumns;
            mNumRows = portraitNumRows;
            mHorizontalSpacing = portraitSpacing;
            mVerticalSpacing = portraitSpacing;
        } else {
            mRowHeight = landscapeThumbnailSize;
            mColumnWidth = landscapeThumbnailSize;
            mNumColumns = landscapeNumColumns;
            mNumRows = landscapeNumRows;
            mHorizontalSpacing = landscapeSpacing;
            mVerticalSpacing = landscapeSpacing;
        }
        LOG.d(TAG, "mColumnWidth = %d", mColumnWidth);

        LOG.d(TAG, "mNumColumns = %d", mNumColumns);

        LOG.d(TAG, "mNumRows = %d", mNumRows);

        LOG.d(TAG, "mHorizontalSpacing = %d", mHorizontalSpacing);

        LOG.d(TAG, "mVerticalSpacing = %d", mVerticalSpacing);

        // One page size for both orientations; the loop above makes the landscape grid hold at
        // least this many cells.
        mPageSize = portraitNumColumns * portraitNumRows;

        // Edge padding matches the spacing, minus whatever the selector already insets, and never
        // goes below 0.
        mPaddingLeft = Math.max(0, mHorizontalSpacing - padding.left);

        // The scrollbar width removed from the frame width is returned here as extra right
        // padding.
        mPaddingRight = Math.max(0, mHorizontalSpacing -
        padding.right) + scrollbarWidth;

        mPaddingTop = Math.max(0, mVerticalSpacing - padding.top);
        mPaddingBottom = 0;

        LOG.d(TAG, "##########################################");

        // The cache key is stored only after every result field has been written.
        mLayoutId = frameItemId;
        mGridViewId = gridViewId;
        mRequestedNumColumns = numColumns;
        mDisplayWidth = decorRect.width();
        mDisplayHeight = decorRect.height();

        Context newContext = new ContextResourceWrapper(activity,
                new Resources(res.getAssets(), oldMetrics, res.getConfiguration()));
        activity.getLayoutInflater().cloneInContext(newContext);
    }

    /**
     * Copies the last compute result into a real grid; call compute first so the fields are
     * filled.
     */
    public void apply(GridView gridView) {
        gridView.setColumnWidth(mColumnWidth);
        gridView.setNumColumns(mNumColumns);
        gridView.setHorizontalSpacing(mHorizontalSpacing);
        gridView.setVerticalSpacing(mVerticalSpacing);
        gridView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        // NO_STRETCH keeps the computed column width and spacing, so the grid does not spread
        // leftover pixels into the columns.
        gridView.setStretchMode(GridView.NO_STRETCH);
    }
}
