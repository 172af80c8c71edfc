/*
 * Shows a bitmap drawable through an image matrix that the user can pan with one finger,
 * pinch-zoom with two, or step with zoomIn and zoomOut. Setting a drawable or a size change runs
 * init and then minScale, which fit the image to the view and centre it. That fit scale is the
 * lower bound filterScale enforces; MAX_SCALE is the upper bound. onTouch keeps a mode and a
 * snapshot matrix taken when a gesture starts, and each move rebuilds mMatrix from that snapshot,
 * so moves and scales are measured from the gesture start rather than added up. After every zoom,
 * center realigns the edges and recomputes mInside, which decides whether dragging moves the
 * image.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;

/**
 * 拡大・縮小可能な ImageView<br>
 */
public class ImageViewScalable extends ImageView implements View.OnTouchListener, GestureDetector.OnGestureListener
{
    /** Logging tag */
    private static final String TAG = "ImageViewScalable";
    /** ズームイン・ズームアウト時の拡大縮小率の増減幅 */
    private static final float SCALE_RATE = 0.25F;
    /** 最大スケール */
    private static final float MAX_SCALE = 5.0F;
    /** Mode : No operation */
    private static final int MODE_NONE = 0;
    /** Mode : Drag operation (one finger) */
    private static final int MODE_DRAG = 1;
    /** Mode : Zoom operation (two fingers) */
    private static final int MODE_ZOOM = 2;
    /** Viewの幅 */
    private int mViewWidth;
    /** Viewの高さ */
    private int mViewHeight;
    /** 画像の幅 */
    private int mIntrinsicWidth;
    /** 画像の高さ */
    private int mIntrinsicHeight;
    /** minimum ratio for zoom operation */
    private float mMinScale = 0;
    /** Matrixの値の取得用 */
    private float[] mValues = new float[9];
    /** 移動後Matrix */
    private Matrix mMoveMatrix = new Matrix();
    /** 現在のMatrix */
    private Matrix mMatrix = new Matrix();
    /** タッチ保持用 */
    private PointF mPoint = new PointF();
    /** ズーム操作中のMid */
    private PointF mMiddle = new PointF();
    /** Operation mode */
    private int mMode = MODE_NONE;
    /** ズーム操作の初期間隔 */
    private float mInitLength = 1f;
    /** 画像が画面内に収まっている場合、true */
    private boolean mInside = false;
    /** BMPの幅 */
    private int mBmpWidth;
    /** Touch event gesture processing */
    GestureDetector mGestureDetector = new GestureDetector(this);

    /**
     * コンストラクタ
     */
    public ImageViewScalable(Context context) {
        this(context, null);
    }

    /**
     * コンストラクタ
     */
    public ImageViewScalable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * コンストラクタ
     */
    public ImageViewScalable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
    }

    /**
     * タッチイベント
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The raw getAction() value is compared, so pointer-index bits stay in it; that is why the
        // second finger going down is matched by ACTION_POINTER_2_DOWN rather than
        // ACTION_POINTER_DOWN.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ドラッグ操作中の処理
                mMode = MODE_DRAG;
                // タッチされたところをPOINTに保持
                mPoint.set(event.getX(), event.getY());
                // Snapshot of the matrix at touch-down; each MOVE restarts from it and applies the
                // total finger offset since the down.
                mMoveMatrix.set(mMatrix);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Lifting any finger ends both drag and zoom; the finger left on screen does nothing
            // until a new ACTION_DOWN starts a drag.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
                // 何もしてない状態
                mMode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // ズーム操作中の処理
                switch (mMode) {
                case MODE_DRAG:
                    // Dragging is only allowed while the image overflows the view; an image that
                    // fits stays where center put it.
                    if (!mInside)
                    {
                        // ドラッグ操作中の処理
                        mMatrix.set(mMoveMatrix);
                        // The offset is the whole distance from the down point; postTranslate
                        // clamps it so no edge is pulled inside the view.
                        this.postTranslate(event.getX() - mPoint.x, event.getY() - mPoint.y);
                        this.setImageMatrix(mMatrix);
                    }
                    // Each MOVE branch returns early, so the gesture detector has to be fed here
                    // instead of at the end of the method.
                    mGestureDetector.onTouchEvent(event);
                    return true;
                case MODE_ZOOM:
                    if (mMode == MODE_ZOOM) {
                        // ズーム操作中の処理
                        float len = getLength(event);
                        mMatrix.set(mMoveMatrix);
                        // Ratio of the current finger gap to the gap at second-finger down,
                        // applied to the snapshot scale; e.g. 200 px at start and 300 px now gives
                        // 1.5, then clamped by filterScale.
                        float scale = filterScale(mMatrix, len / mInitLength);
                        mMatrix.postScale(scale, scale, mMiddle.x, mMiddle.y);
                        // Recentres after scaling around the midpoint so gaps at the edges are
                        // closed, and refreshes mInside.
                        center(true, true);
                        this.setImageMatrix(mMatrix);
                    }
                    mGestureDetector.onTouchEvent(event);
                    return true;
                default:
                    mGestureDetector.onTouchEvent(event);
                    return true;
                }
            case MotionEvent.ACTION_POINTER_2_DOWN:
                // ズーム操作中の処理
                mInitLength = getLength(event);
                mMoveMatrix.set(mMatrix);
                mMode = MODE_ZOOM;
                // The midpoint of the two fingers is the pivot for every scale step in this zoom.
                mMiddle = getMiddle(event, mMiddle);
                break;
        }
        // Events that broke out of the switch reach the detector here; the method returns true on
        // every path, so the view consumes all touches.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 移動後のMatrixをセットします<br>
     */
    private void postTranslate(float x, float y) {
        // The matrix is copied through mValues so the trial move below leaves mMatrix untouched
        // until the clamped offset is known.
        mMatrix.getValues(mValues);
        Matrix m = new Matrix();
        m.setValues(mValues);
        m.postTranslate(x, y);
        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        m.mapRect(r);
        // マップされた矩形が画面の幅以下の時は移動しない
        if (r.width() <= mViewWidth) {
            x = 0;
        // 画面より左に出ない
        } else if (r.right > mViewWidth && r.left > 0) {
            x -= r.left;
        // 画面より右に出ない
        } else if (r.left < 0 && r.right < mViewWidth) {
            x += mViewWidth - r.right;
        }
        if (r.height() <= mViewHeight) {
            y = 0;
        // 画面より上に出ない
        } else if (r.bottom > mViewHeight && r.top > 0) {
            y -= r.top;
        // 画面より下に出ない
        } else if (r.top < 0 && r.bottom < mViewHeight) {
            y += mViewHeight - r.bottom;
        }
        mMatrix.postTranslate(x, y);
    }

    /**
     * 画面の表示サイズ取得
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The size is stored first because getMinScale returns 0 while either dimension is still
        // 0.
        mViewWidth = w;
        mViewHeight = h;
        if (getDrawable() != null)
        {
            init();
            minScale();
        }
    }

    /**
     * ドローアブルセット
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Every new drawable is refitted, which discards any previous zoom and pan.
        super.setImageDrawable(drawable);
        // During inflation the fields are not yet initialised; onSizeChanged sets up the matrix later.
        if (drawable != null && mValues != null)
        {
            init();
            minScale();
        }
    }

    /**
     * 初期化
     */
    private void init() {
        // マトリクスのスケーリングを1に初期化
        mMatrix = new Matrix();
        // The matrix is reset here and set again below once the bitmap is known.
        mMatrix.setScale(1, 1);

        // 最初は平行移動なし
        mMatrix.setTranslate(0, 0);
        mMinScale = 0;

        // 元のイメージのサイズを変数に設定
        Drawable drawable = this.getDrawable();
        if (drawable != null)
        {
            // The cast means only BitmapDrawable is supported as the image source.
            Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
            mIntrinsicWidth = drawable.getIntrinsicWidth();
            mIntrinsicHeight = drawable.getIntrinsicHeight();
            mBmpWidth = bmp.getWidth();
            // Bitmap pixel width over intrinsic width, e.g. 1200 / 800 = 1.5, so the matrix draws
            // the intrinsic-sized rectangle at the bitmap's own pixel width.
            float scale = (float)mBmpWidth / (float)mIntrinsicWidth;
            mMatrix.setScale(scale,scale);
            DebugUtil.LOG.d(TAG, "init scale=" + scale);
            this.setImageMatrix(mMatrix);
            mMinScale = getMinScale();
            // Assumed to fit until center recalculates it with imageInside.
            mInside = true;
        }
    }

    /**
     * 画像を画面にフィットするように設定
     */
    public void minScale() {
        DebugUtil.LOG.d(TAG, "minScale mMinScale=%f", mMinScale);
        // Starting again from init gives a known scale to clamp from.
        init();
        // When mMinScale is positive, a ratio of 0 always hits the lower clamp, so the returned
        // factor takes the matrix scale to exactly mMinScale.
        float scale = filterScale(mMatrix, 0);
        mMatrix.postScale(scale, scale);
        center(true, true);
    }

    /**
     * ズームアウトの最小スケールを取得
     */
    private float getMinScale() {
        // Before layout there is no view size to fit against.
        if (mViewWidth == 0 || mViewHeight == 0) {
            return 0;
        }
        float scale = 1.0F;
        // Example: view 800x600 and image mapped to 1600x900; width gives 0.5, the height is then
        // 450, which fits, so 0.5 stays. An image already smaller than the view keeps scale 1, so
        // it is never enlarged to fit.
        float bmpScale = (float)mBmpWidth / (float)mIntrinsicWidth;
        // 最小スケール計算
        Matrix m = new Matrix();
        m.setScale(bmpScale, bmpScale);

        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        // マトリクスから出力
        m.mapRect(r);

        // mValues is shared scratch space; filled from the local matrix, mValues[0] is bmpScale,
        // so the result is bmpScale times the fit factor.
        m.getValues(mValues);
        float width = r.width();
        float height = r.height();
        if (width > mViewWidth) {
            scale = mViewWidth / width;
            DebugUtil.LOG.d(TAG, "width > viewWidth ");
        }
        if (height * scale > mViewHeight) {
            scale = scale * (mViewHeight / (height * scale));
            DebugUtil.LOG.d(TAG, "height > viewHeigth ");
        }
        DebugUtil.LOG.d(TAG, "getMinScale scale= " + mValues[0] * scale);
        return mValues[0] * scale;
    }

    /**
     * 画像が画面内に収まっている場合、true
     */
    protected boolean isInside()
    {
        return mInside;
    }

    /**
     * 画面の中か
     * mInsideがtrue, falseの判定をします
     */
    private void imageInside()
    {
        // Uses the matrix last handed to the view; floor lets a fractional overshoot such as 800.6
        // against 800 still count as inside.
        Matrix m = getImageMatrix();
        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        m.mapRect(r);
        if (Math.floor(r.height()) > mViewHeight ||
                Math.floor(r.width()) > mViewWidth)
        {
            mInside = false;
        }
        else
        {
            mInside = true;
        }
    }

    /**
     * 中心に座標を移動
     */
    private void center(boolean horizontal, boolean vertical) {
        float deltaX = 0, deltaY = 0;
        // m is the same object as mMatrix, so mapRect reads the current transform and the
        // translation below changes it in place.
        Matrix m = mMatrix;
        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        Drawable drawable = this.getDrawable();
        if (drawable != null)
        {
            m.mapRect(r);
            float height = r.height();
            float width = r.width();
            DebugUtil.LOG.d(TAG, "center rect=" + r);
            DebugUtil.LOG.d(TAG, "center width=%f height=%f", width, height);

            // 垂直方向の計算
            if (vertical) {
                // 画面より小さいとき
                // 中央へもってくる
                if (height < mViewHeight) {
                    // Example: view height 600, image height 400 with top 50; (600 - 400) / 2 - 50
                    // = 50, which moves the image to the vertical centre.
                    deltaY = (mViewHeight - height) / 2 - r.top;
                // 画面より上に出ない
                } else if (r.top > 0) {
                    deltaY = -r.top;
                // 画面より下に出ない
                } else if (r.bottom < mViewHeight) {
                    deltaY = this.getHeight() - r.bottom;
                }
            }
            // 水平方向の計算
            if (horizontal) {
                // 画面より小さいとき
                // 中央へもってくる
                if (width < mViewWidth) {
                    deltaX = (mViewWidth - width) / 2 - r.left;
                // 画面より左に出ない
                } else if (r.left > 0) {
                    deltaX = -r.left;
                // 画面より右に出ない
                } else if (r.right < mViewWidth) {
                    deltaX = mViewWidth - r.right;
                }
            }
            mMatrix.postTranslate(deltaX, deltaY);
            this.setImageMatrix(mMatrix);
            // mInside is recomputed after each recentre, so drag permission follows the latest
            // zoom.
            imageInside();
        }
    }

    /**
     * Zoomin
     */
    public void zoomIn() {
        // Steps by 1.25 around the view centre; e.g. at scale 4.5 the product 5.625 exceeds 5, so
        // the factor becomes 5 / 4.5 ≈ 1.11.
        float scale = filterScale(mMatrix, 1.0f + SCALE_RATE);
        mMatrix.postScale(scale, scale, mViewWidth/2, mViewHeight/2);
        this.setImageMatrix(mMatrix);
        center(true, true);
    }

    /**
     * Zoomout
     */
    public void zoomOut() {
        // Steps by 0.75 around the view centre and is clamped so the scale stays at or above the
        // fitted minimum.
        float scale = filterScale(mMatrix, 1.0f - SCALE_RATE);
        mMatrix.postScale(scale, scale, mViewWidth/2, mViewHeight/2);
        this.setImageMatrix(mMatrix);
        center(true, true);
    }

    /**
     * Bitmapの幅を取得します<br>
     */
    protected int getBitmapWidth()
    {
        // Returns the displayed width in view pixels under the current matrix, truncated to int; 0
        // when there is no drawable.
        Matrix m = mMatrix;
        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        Drawable drawable = this.getDrawable();
        int width = 0;
        if (drawable != null)
        {
            m.mapRect(r);
            width = (int)r.width();
        }
        return width;
    }
    /**
     * Bitmapの高さを取得します<br>
     */
    protected int getBitmapHeight()
    {
        // Returns the displayed height in view pixels under the current matrix, truncated to int;
        // 0 when there is no drawable.
        Matrix m = mMatrix;
        RectF r = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
        Drawable drawable = this.getDrawable();
        int height = 0;
        if (drawable != null)
        {
            m.mapRect(r);
            height = (int)r.height();
        }
        return height;
    }

    /**
     * 拡大縮小率を最小スケールと最大スケールの範囲に制限します
     */
    private float filterScale(Matrix m, float scale) {
        // mValues[0] is the x scale, which is taken as the scale of a matrix with no rotation and
        // equal x and y scaling. Example: minimum 0.5, current 0.6, ratio 0.75 gives 0.45, so the
        // factor becomes 0.5 / 0.6 ≈ 0.83.
        m.getValues(mValues);
        float nextScale = mValues[0] * scale;
        if (nextScale > MAX_SCALE){
            scale = MAX_SCALE / mValues[0];
        }
        else if (nextScale < mMinScale)
        {
            scale = mMinScale / mValues[0];
        }
        return scale;
    }

    /**
     * MotionEventからLengthを取得します
     */
    private float getLength(MotionEvent event) {
        float length = 0;
        try
        {
            // getX(int) and getY(int) are looked up by reflection; pointers 0 and 1 are the two
            // fingers, and any reflection failure leaves a length of 0.
            Method getX = event.getClass().getMethod("getX", new Class[]{Integer.TYPE});
            Method getY = event.getClass().getMethod("getY", new Class[]{Integer.TYPE});
            if (getX != null && getY != null)
            {
                float x = (Float) getX.invoke(event, 1) - (Float) getX.invoke(event, 0);
                float y = (Float) getY.invoke(event, 1) - (Float) getY.invoke(event, 0);
                length = FloatMath.sqrt(x * x + y * y);
            }
        }
        catch (SecurityException e)
        {
            length = 0;
        }
        catch (NoSuchMethodException e)
        {
            length = 0;
        }
        catch (IllegalArgumentException e)
        {
            length = 0;
        }
        catch (IllegalAccessException e)
        {
            length = 0;
        }
        catch (InvocationTargetException e)
        {
            length = 0;
        }
        return length;
    }

    /**
     * MotionEventからMidを取得します
     */
    private PointF getMiddle(MotionEvent event, PointF point) {
        try
        {
            // Same reflective lookup as getLength; on failure the passed point comes back
            // unchanged, so the previous midpoint is reused.
            Method getX = event.getClass().getMethod("getX", new Class[]{Integer.TYPE});
            Method getY = event.getClass().getMethod("getY", new Class[]{Integer.TYPE});
            if (getX != null && getY != null)
            {
                float x = (Float) getX.invoke(event, 0) + (Float) getX.invoke(event, 1);
                float y = (Float) getY.invoke(event, 0) + (Float) getY.invoke(event, 1);
                point.set(x / 2, y / 2);
            }
        }
        catch (SecurityException e) {}
        catch (NoSuchMethodException e) {}
        catch (IllegalArgumentException e) {}
        catch (IllegalAccessException e) {}
        catch (InvocationTargetException e) {}
        return point;
    }

    /**
     * Every gesture callback is a no-op, so feeding the detector has no visible effect.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
