/*
 * Shows a bitmap that the user can pan with one finger and pinch-zoom with two, and overlays
 * rounded boxes for detected faces, with optional smile or baby-face percentage labels. One
 * Matrix, mMatrix, holds the image-to-view transform. init and fitScale rebuild it when the
 * drawable or view size changes, while touch handling and zoomIn/zoomOut post scales and
 * translations to it; onDraw applies it and records each face box in view coordinates. A tap that
 * did not move is tested against those recorded boxes and reported to a FaceBoxClickListener. The
 * inner GetEstimateFaceTask fetches the face list in the background behind a cancellable progress
 * dialog and passes it to setFaceList.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.FaceList;
import jp.co.ralsanor.mypocket.tablet.lib.FacialRecognitionManager;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

@SuppressLint("FloatMath")
public class FaceImageViewScalable extends ImageView implements View.OnTouchListener, GestureDetector.OnGestureListener {

	/**
	 * Face results to overlay. While null, onDraw draws no boxes and a tap is not tested against
	 * boxes; setImageDrawable clears it.
	 */
	private FaceList mFaceList;

	/**
	 * Caps how many boxes and labels one onDraw pass draws; GetEstimateFaceTask shows a help popup
	 * when a result holds more faces than this.
	 */
	public static final int MAX_FACIAL_NUNBER = 1023;

	private static final boolean FACE_DEBUG = false;
	/**
	 * Lower bound that filterScale enforces on the matrix X scale. It is 0 until init computes it
	 * with getMinScale, so until then any scale-down passes.
	 */
	private float mMinScale = 0;
	private static final float MAX_SCALE = 30.0f;
	/**
	 * Scratch array shared by filterScale, postTranslate and getMinScale; its contents are only
	 * meaningful right after a getValues call.
	 */
	private float[] mValues = new float[9];
	/**
	 * Copy of mMatrix taken when a gesture starts. Each move event restarts from it, so the drag
	 * offset and pinch ratio are measured from the gesture start instead of piling up per event.
	 */
	private Matrix mMoveMatrix = new Matrix();
	private Matrix mMatrix = new Matrix();
	/**
	 * First finger position at ACTION_DOWN; it is the drag origin, the base of the move threshold
	 * and the tap point used by notifyFaceBoxClick.
	 */
	private PointF mPoint = new PointF();
	/**
	 * Midpoint of the two fingers at pinch start, used as the scaling pivot.
	 */
	private PointF mMiddle = new PointF();
	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;
	private int mMode = MODE_NONE;
	/**
	 * Finger distance at pinch start; the current distance divided by it gives the zoom factor, so
	 * 200 px growing to 300 px gives 1.5.
	 */
	private float mInitLength = 1.0f;
	/**
	 * True when the mapped image fits inside the view on both axes, as set by imageInside; drags
	 * are ignored while it is true.
	 */
	private boolean mInside = false;
	/**
	 * Receives every touch event, but each of its callbacks in this class returns false or does
	 * nothing.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(this);
	/**
	 * Becomes true once the finger travels past the move threshold or a second finger lands; only
	 * a release with it still false counts as a tap.
	 */
	private boolean mIsMove;
	/**
	 * Pixels added to the bitmap size in fitScale, so the fitted image comes out slightly smaller
	 * than the view.
	 */
	private static final int FIT_IMAGE_PADDING = 5;

	/**
	 * When false, onTouch resets the mode after every event, so move events neither drag nor zoom;
	 * taps still reach notifyFaceBoxClick.
	 */
	private boolean mZoomMode = true;

	/**
	 * View size from onSizeChanged; the clamping, centring and fitting maths all compare the
	 * mapped image against it.
	 */
	private int mViewWidth;
	private int mViewHeight;
	/**
	 * Drawable size in its own units versus the bitmap's pixel size; their ratio converts between
	 * drawable space and the bitmap pixel space used by face coordinates.
	 */
	private int mIntrinsicWidth;
	private int mIntrinsicHeight;
	private int mBmpWidth;
	private int mBmpHeight;

	private static final int FACIAL_FILL_TEXTBOX_COLOR = 0xFFFFFFFF;
	private static final int FACIAL_STROKE_RECT_COLOR = 0xFFFFFFFF;
	private static final int FACIAL_TEXT_COLOR = 0xFF000000;
	/**
	 * zoomIn multiplies the scale by 1.25 and zoomOut by 0.75.
	 */
	private static final float SCALE_RATE = 0.25f;
	/**
	 * Face boxes are grown by this factor about their centre before drawing.
	 */
	private static final float FACIAL_SCALE = 1.3f;
	/**
	 * Label text size in dp; onDraw converts it with the display density and undoes the canvas
	 * scale.
	 */
	private static final float FACIAL_TEXT_SIZE = 16.0f;
	private static final String TAG = "FaceImageViewScalable";

	private Paint mBlackFillPaint = new Paint();
	private Paint mWhiteStrokePaint = new Paint();
	private Paint mWhiteFillPaint = new Paint();
	private Paint mTextPaint = new Paint();
	/**
	 * Chooses the label text in onDraw; only NORMAL enables hit-testing of taps against boxes.
	 */
	private FaceType mFaceType;

	/**
	 * NORMAL draws bare boxes that can be tapped; SMILING and BABYFACE add a percentage label
	 * under each box.
	 */
	public static enum FaceType {
		SMILING,
		BABYFACE,
		NORMAL,
	};

	/**
	 * Registers the view as its own touch listener and clears the will-not-draw flag so onDraw
	 * always runs; the other constructors delegate here.
	 */
	public FaceImageViewScalable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setOnTouchListener(this);
		setWillNotDraw(false);
	}

	public void setFaceBoxClickListener(FaceBoxClickListener listener) {
		fbcListener = listener;
	}

	public boolean hasFaceBoxClickListener() {
		return fbcListener != null;
	}

	public FaceImageViewScalable(Context context) {
		this(context, null, 0);
	}

	public FaceImageViewScalable(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setZoomMode(boolean enabled) {
		mZoomMode = enabled;
	}

	/**
	 * Handles each raw action to drive drag, pinch and tap detection, then passes the event to the
	 * gesture detector and always returns true so the rest of the gesture keeps arriving.
	 */
	@SuppressLint("FloatMath")
	public boolean onTouch(View v, MotionEvent ev) {

		switch (ev.getAction()) {

		// 指が画面から離れた場合
		case MotionEvent.ACTION_UP:
			// A release with no movement is a tap; the hit test uses mPoint from ACTION_DOWN, not
			// the release position.
			if (!mIsMove) {
				if (mFaceList != null) {
					notifyFaceBoxClick();
				} 
			}

		// 指が画面から離れOKになった場合

		case MotionEvent.ACTION_POINTER_2_UP:
		// ACTION_UP falls through to here with no break, so every release or cancel clears the
		// mode.
		case MotionEvent.ACTION_POINTER_1_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = MODE_NONE;
			// Only a full release or cancel clears mIsMove. Lifting one of two fingers keeps it
			// set, so the final lift after a pinch is not taken as a tap.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				mIsMove = false;
			}

			break;

		// 指が画面に触れた場合
		case MotionEvent.ACTION_DOWN:
			// Starts a drag: records the touch point and snapshots the matrix that the move events
			// start from.
			mMode = MODE_DRAG;
			mIsMove = false;
			mPoint.set(ev.getX(), ev.getY());
			mMoveMatrix.set(mMatrix);
			break;

		// 指が画面に触れOKになった場合
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// A second finger switches to zoom and records the start distance and pivot; setting
			// mIsMove keeps the gesture from counting as a tap.
			mInitLength = getLength(ev);
			mIsMove = true;
			mMoveMatrix.set(mMatrix);
			mMode = MODE_ZOOM;
			mMiddle = getMiddle(ev, mMiddle);

			break;

		// ドラッグした場合
		case MotionEvent.ACTION_MOVE:

			// The threshold is the Manhattan distance, so 15 px right plus 10 px down gives 25 and
			// marks a move.
			if ((Math.abs(ev.getX() - mPoint.x) + Math.abs(ev.getY() - mPoint.y)) > 20) {
				mIsMove = true;
			}

			switch (mMode) {
			
			case MODE_DRAG:
				
				// Panning applies only when the image overflows the view; the offset from the
				// start point goes onto the snapshot and postTranslate clamps it at the edges.
				if (!mInside) {
					mMatrix.set(mMoveMatrix);
					postTranslate(ev.getX() - mPoint.x, ev.getY() - mPoint.y);
					invalidate();
				}

				break;

			case MODE_ZOOM:

				if (mMode == MODE_ZOOM) {
					float len = getLength(ev);
					mMatrix.set(mMoveMatrix);
					// The ratio to the start distance goes onto the snapshot, is clamped by
					// filterScale and pivots on the start midpoint; center then recentres or pulls
					// the edges back.
					float scale = len / mInitLength;
					scale = filterScale(mMatrix, scale);
					mMatrix.postScale(scale, scale, mMiddle.x, mMiddle.y);
					center(true, true);
					invalidate();

				}
			}

			break;
		}

		// Runs after the switch, so the mode set by ACTION_DOWN or the second finger is cancelled
		// before any move can use it.
		if (!mZoomMode) {
			mMode = MODE_NONE;
		}
		mGestureDetector.onTouchEvent(ev);

		return true;
	}

	/**
	 * Face boxes in view coordinates recorded by the last onDraw. It stays null until a draw with
	 * faces happens, and setFaceList(null) clears it.
	 */
	private FaceCoordinates mCoordinate;

	/**
	 * NORMAL mode only. Counts the recorded boxes that contain the tap point, stopping at a second
	 * hit, and calls the listener only when exactly one box matches. It passes that face's eight
	 * corner values; index i lines up with the face list because onDraw fills the arrays in list
	 * order.
	 */
	private void notifyFaceBoxClick() {
		if (null == mCoordinate) return;
		if (mFaceType == FaceType.NORMAL) {
			int size = 0;
			int[] coordinate = null;
			for (int i = 0; i < mCoordinate.mSize; i++){
				if (size >= 2) {
					break;
				}
				
				if (mCoordinate.mLefts[i] <= mPoint.x &&
					mCoordinate.mTops[i] <= mPoint.y &&
					mCoordinate.mRights[i] >= mPoint.x &&
					mCoordinate.mBottoms[i] >= mPoint.y) {
					size++;

					List<FaceList.Face> faceList = mFaceList.getFaceList();
					FaceList.Face temp = faceList.get(i);
					coordinate = new int[]{
							temp.getLeftTopX(),
							temp.getLeftTopY(),
							temp.getRightTopX(),
							temp.getRightTopY(),
							temp.getLeftBottomX(),
							temp.getLeftBottomY(),
							temp.getRightBottomX(),
							temp.getRightBottomY()
					};
				}
			}
			if (size == 1 && fbcListener != null) {
				fbcListener.onFaceBoxClick(coordinate);
			}
			return;
		}
	}
	
	/**
	 * Shifts the image by dx, dy without opening a gap at an edge. A mapped width at or below the
	 * view width blocks horizontal movement. For a 1000 px view, a 1500 px image with left -100
	 * and dx 300 would land left at 200, so dx becomes 100 and the left edge stops at 0.
	 */
	private void postTranslate(float dx, float dy) {

		mMatrix.getValues(mValues);
		Matrix m = new Matrix();
		m.setValues(mValues);
		m.postTranslate(dx, dy);
		RectF rect = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
		m.mapRect(rect);

		float right = rect.right;
		float left = rect.left;
		float top = rect.top;
		float bottom = rect.bottom;

		if (rect.width() <= mViewWidth) {
			dx = 0f;
		} else if (right > mViewWidth && left > 0f) {
			dx = dx - left;
		} else if (left < 0f && right < mViewWidth) {
			dx = dx + (mViewWidth - right);
		}
		if (rect.height() <= mViewHeight) {
			dy = 0f;
		} else if (bottom > mViewHeight && top > 0f) {
			dy = dy - top;
		} else if (top < 0f && bottom < mViewHeight) {
			dy = dy + (mViewHeight - bottom);
		}

		mMatrix.postTranslate(dx, dy);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mViewWidth = w;
		mViewHeight = h;
		if (getDrawable() != null) {
			init();
			fitScale();
		}
	}

	/**
	 * Resets mMatrix to the scale that maps drawable units to bitmap pixels, reads the sizes, and
	 * computes mMinScale. The drawable must be a BitmapDrawable, or the cast throws
	 * ClassCastException.
	 */
	private void init() {
		mMatrix = new Matrix();
		mMatrix.setScale(1.0f, 1.0f);
		mMatrix.setTranslate(0f, 0f);
		mMinScale = 0f;
		Drawable d = getDrawable();
		if (d != null) {
			BitmapDrawable bd = (BitmapDrawable) d;
			Bitmap bmp = bd.getBitmap();
			mIntrinsicWidth = d.getIntrinsicWidth();
			mIntrinsicHeight = d.getIntrinsicHeight();
			mBmpWidth = bmp.getWidth();
			mBmpHeight = bmp.getHeight();
			// A 1000 px bitmap with an intrinsic width of 500 gives 2, so before fitting one
			// bitmap pixel covers one view pixel.
			float scale = (float)mBmpWidth / mIntrinsicWidth;
			mMatrix.setScale(scale, scale);
			DebugUtil.LOG.d(TAG, "init scale=" + scale);
			invalidate();
		
			mMinScale = getMinScale();
			// Set provisionally; center recomputes it through imageInside once the final scale is
			// applied.
			mInside = true;
		}
	}

	/**
	 * Rebuilds the matrix and asks filterScale for a factor of 0, which falls below mMinScale and
	 * is raised to it, leaving the smallest allowed size centred.
	 */
	public void minScale() {

		DebugUtil.LOG.d(TAG, "minScale mMinScale=%f", mMinScale);
		init(); 

		float scale = filterScale(mMatrix, 0.0f);
		mMatrix.postScale(scale, scale);
		center(true, true);
	}

	@SuppressLint("FloatMath")
	public void fitScale() {

		init();

		float scaleW = (float)mViewWidth / (mBmpWidth + FIT_IMAGE_PADDING);
		float scaleH = (float)mViewHeight / (mBmpHeight + FIT_IMAGE_PADDING);
		float scale = scaleW > scaleH ? scaleH : scaleW; 
		
		if (scale > 3) scale = 3.0f;
		
		scale = filterScale(mMatrix, scale);
		mMatrix.postScale(scale, scale);
		center(true, true);
		
	}

	/**
	 * Returns the matrix X scale at which the whole image fits the view, or 0 while the view size
	 * is unknown. A 2000x1000 mapped image in a 1000x800 view gives 0.5, and the height then fits.
	 * An image already smaller than the view keeps factor 1, so it cannot shrink below its pixel
	 * size.
	 */
	private float getMinScale() {

		float minScale = 0f;
		if (mViewWidth != 0 && mViewHeight != 0) {
			float initScale = (float)mBmpWidth / mIntrinsicWidth;
			Matrix m = new Matrix();
			m.setScale(initScale, initScale);
			RectF rect = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
			m.mapRect(rect);
			m.getValues(mValues);

			float scale = 1f;
			float w = rect.width();
			float h = rect.height();

			if (w > mViewWidth) {
				scale = (float) mViewWidth / w;
				DebugUtil.LOG.d(TAG, "width > viewWidth ");
			}
			if (h * scale > mViewHeight) {
				scale = scale * (mViewHeight / (h * scale));
				DebugUtil.LOG.d(TAG, "height > viewHeigth ");
			}

			DebugUtil.LOG.d(TAG, "getMinScale scale= " + mValues[0] * scale);

			minScale = mValues[0] * scale;

		}

		return minScale;

	}

	protected boolean isInside() {
		return mInside;
	}

	private void imageInside() {

		RectF rect = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);
		mMatrix.mapRect(rect);

		// The floor drops fractional overflow, so a width of 1000.4 in a 1000 px view still counts
		// as inside.
		if (Math.floor(rect.height()) > mViewHeight
				|| Math.floor(rect.width()) > mViewWidth) {
			mInside = false;
		} else {
			mInside = true;
		}

	}

	/**
	 * For each requested axis, an image smaller than the view is centred, and a larger one is
	 * moved to close any gap at its leading or trailing edge. For example, a 500 px tall image at
	 * top 0 in an 800 px view gets deltaY 150. It then refreshes mInside, which decides whether
	 * drags apply.
	 */
	private void center(boolean horizontal, boolean vertical) {

		Matrix m = mMatrix;
		RectF rect = new RectF(0, 0, mIntrinsicWidth, mIntrinsicHeight);

		Drawable drawable = getDrawable();
		if (drawable == null)
			return;

		m.mapRect(rect);

		float height = rect.height();
		float width = rect.width();
		DebugUtil.LOG.d(TAG, "center rect=" + rect);
		DebugUtil.LOG.d(TAG, "center width=%f height=%f", width, height);
		float deltaX = 0, deltaY = 0;

		if (vertical) {
			if (height < mViewHeight) {
				deltaY = (mViewHeight - height) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < mViewHeight) {
				deltaY = getHeight() - rect.bottom;
			}
		}

		if (horizontal) {
			if (width < mViewWidth) {
				deltaX = (mViewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < mViewWidth) {
				deltaX = mViewWidth - rect.right;
			}
		}
		mMatrix.postTranslate(deltaX, deltaY);
		invalidate();
		imageInside();

	}

	/**
	 * Zooms by 25 percent about the view centre, clamped by filterScale, then recentres.
	 */
	public void zoomIn() {
		float scale = SCALE_RATE + 1.0f;
		scale = filterScale(mMatrix, scale);
		mMatrix.postScale(scale, scale, mViewWidth / 2, mViewHeight / 2);
		invalidate();
		center(true, true);

	}

	public void zoomOut() {
		float scale = 1.0f - SCALE_RATE;
		scale = filterScale(mMatrix, scale);
		mMatrix.postScale(scale, scale, mViewWidth / 2, mViewHeight / 2);
		invalidate();
		center(true, true);

	}

	/**
	 * Returns a factor that keeps the resulting X scale within mMinScale and MAX_SCALE. At a
	 * current scale of 20, a requested 2 would give 40, so 1.5 is returned and the scale becomes
	 * 30.
	 */
	private float filterScale(Matrix m, float scale) {
		if (mValues == null) {
			mValues = new float[9];
		}
		m.getValues(mValues);
		float next = mValues[0] * scale;
		if (next > MAX_SCALE) {
			scale = MAX_SCALE / mValues[0];
		} else if (next < mMinScale) {
			scale = mMinScale / mValues[0];
		}
		return scale;
	}

	@SuppressLint("FloatMath")
	private float getLength(MotionEvent e) {

		float length = 0;
		try {
			Method getX = e.getClass().getMethod("getX", new Class[] { int.class });
			Method getY = e.getClass().getMethod("getY", new Class[] { int.class });
			if (getX != null && getY != null) {
				float dx = (Float) getX.invoke(e, 1) - (Float) getX.invoke(e, 0);
				float dy = (Float) getY.invoke(e, 1) - (Float) getY.invoke(e, 0);
				length = FloatMath.sqrt(dx * dx + dy * dy);
			}

		} catch (SecurityException ex) {
		} catch (NoSuchMethodException ex) {
		} catch (IllegalArgumentException ex) {
		} catch (IllegalAccessException ex) {
		} catch (InvocationTargetException ex) {
		}
		return length;
	}

	/**
	 * Writes the midpoint of pointers 0 and 1 into p and returns it; if reflection fails, p keeps
	 * its previous value.
	 */
	private PointF getMiddle(MotionEvent e, PointF p) {

		try {

			Method getX = e.getClass().getMethod("getX", new Class[] { int.class });
			Method getY = e.getClass().getMethod("getY", new Class[] { int.class });
			if (getX != null && getY != null) {
				float x = (Float) getX.invoke(e, 0) + (Float) getX.invoke(e, 1);
				float y = (Float) getY.invoke(e, 0) + (Float) getY.invoke(e, 1);
				p.set(x / 2, y / 2);

			}
		} catch (SecurityException ex) {
		} catch (NoSuchMethodException ex) {
		} catch (IllegalArgumentException ex) {
		} catch (IllegalAccessException ex) {
		} catch (InvocationTargetException ex) {
		}
		return p;
	}

	/**
	 * The gesture callbacks below do nothing; all touch behaviour lives in onTouch.
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * On-screen size of the image under the current matrix, truncated to int; 0 when there is no
	 * drawable.
	 */
	protected int getBitmapWidth() {
		Matrix m = mMatrix;
		RectF rect = new RectF(0, 0, mIntrinsicWidth,
				mIntrinsicHeight);

		Drawable drawable = getDrawable();
		if (drawable == null)
			return 0;

		m.mapRect(rect);
		return (int) rect.width();
	}

	protected int getBitmapHeight() {
		Matrix m = mMatrix;
		RectF rect = new RectF(0, 0, mIntrinsicWidth,
				mIntrinsicHeight);

		Drawable drawable = getDrawable();
		if (drawable == null)
			return 0;

		m.mapRect(rect);
		return (int) rect.height();
	}
	
	/**
	 * Stores the faces and their display type and redraws; onDraw rebuilds mCoordinate. A null
	 * list also drops the stored boxes so taps match nothing.
	 */
	public void setFaceList(FaceList obj, FaceType type) {
		mFaceList = obj;
		mFaceType = type;
		if (obj == null) {
			mCoordinate = null;
		}
		invalidate();
	}

    @SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {

    	mBlackFillPaint.setColor(Color.BLACK);
    	mBlackFillPaint.setStyle(Paint.Style.FILL);
    	canvas.drawRect(0, 0, getWidth(), getHeight(), mBlackFillPaint);
    	
		if (getDrawable() != null) {
			canvas.concat(mMatrix);
	        getDrawable().draw(canvas);
	        
	        // Undoes init's drawable-to-bitmap scale, so the coordinates below are bitmap pixels,
	        // the space the face corners use.
	        float xRatio = (float)mIntrinsicWidth / mBmpWidth;
	        float yRatio = (float)mIntrinsicHeight / mBmpHeight;
	        canvas.scale(xRatio, yRatio);
	        
	        if (mFaceList != null) {
	            mWhiteStrokePaint.setColor(FACIAL_STROKE_RECT_COLOR);
	            mWhiteStrokePaint.setStyle(Paint.Style.STROKE);
	            mWhiteStrokePaint.setStrokeWidth(3.0f);
	            mWhiteStrokePaint.setAntiAlias(true);
	            
	            mWhiteFillPaint.setColor(FACIAL_FILL_TEXTBOX_COLOR);
	            mWhiteFillPaint.setStyle(Paint.Style.FILL);
	
	    		mTextPaint.setColor(FACIAL_TEXT_COLOR);
	    		mTextPaint.setStyle(Paint.Style.STROKE);
	    		mTextPaint.setTextAlign(Paint.Align.CENTER);
	    		mTextPaint.setStrokeWidth(0.0f);
	    		mTextPaint.setAntiAlias(true);
	    		float values[] = new float[9];
	    		mMatrix.getValues(values);
	            
	            // Divides by the matrix scale and xRatio so labels keep a fixed screen size at any
	            // zoom. At density 2 the target is 32 px; with matrix scale 2 and xRatio 0.5 the
	            // total canvas scale is 1, so the size stays 32.
	            mTextPaint.setTextSize((FACIAL_TEXT_SIZE * getContext().getResources().
	            		getDisplayMetrics().density) / values[Matrix.MSCALE_X] / xRatio);
	            
	            // ascent is negative, so bottom - baseLine + gap is the bottom of a label band
	            // below the box, 1.2 times the font's ascent plus descent tall.
	            float baseLine = mTextPaint.ascent() * 1.2f;
	            float gap = mTextPaint.descent() * 1.2f;
	            List<FaceList.Face> faces = mFaceList.getFaceList();
	            // The plain arrays hold the boxes in bitmap pixels for the label pass; the
	            // coordinate arrays hold them in view pixels for tap hit-testing.
	            final float[] lefts = new float[faces.size()];
	            final float[] tops = new float[faces.size()];
	            final float[] rights = new float[faces.size()];
	            final float[] bottoms = new float[faces.size()];
	            final float[] coordinateLefts = new float[faces.size()];
	            final float[] coordinateTops = new float[faces.size()];
	            final float[] coordinateRights = new float[faces.size()];
	            final float[] coordinateBottoms = new float[faces.size()];
	            int count = 0;
	            int i;
	            for (i = 0; i < faces.size(); i++) {
	            	FaceList.Face face = faces.get(i);
	            	
	            	// 顔座標の四点から左上と右下の点を算出
	                float left = min(face.getLeftTopX(), face.getRightTopX(),
	                		face.getRightBottomX(),
	            			face.getLeftBottomX());
	                float top = min(face.getLeftTopY(), face.getRightTopY(),
	                		face.getLeftBottomY(),
	            			face.getRightBottomY());
	                float right = max(
	                		face.getLeftTopX(), face.getRightTopX(),
	                		face.getRightBottomX(),
	            			face.getLeftBottomX());
	                float bottom = max(
	                		face.getLeftTopY(), face.getRightTopY(),
	                		face.getLeftBottomY(),
	            			face.getRightBottomY());
	                
	                // 短形サイズを1.3倍に拡大
	                float px = (left + right) / 2;
	                float py = (top + bottom) / 2;
	                // A box spanning 100 to 200 has centre 150 and half-width 50; growing the
	                // half-width to 65 gives 85 to 215.
	                left = px - ((px - left) * FACIAL_SCALE);
	                top = py - ((py - top) * FACIAL_SCALE);
	                right = px + ((right - px) * FACIAL_SCALE);
	                bottom = py + ((bottom - py) * FACIAL_SCALE);
	                
	                if (left < 0) left = 0;
	                if (top < 0) top = 0;
	                if (right > mBmpWidth) right = mBmpWidth;
	                if (bottom > mBmpHeight) bottom = mBmpHeight;
	                
	                lefts[i] = left;
	                tops[i] = top;
	                rights[i] = right;
	                bottoms[i] = bottom;
	                
	                float p[] = new float[] { left, top, right, bottom };
	                // Maps the box through the canvas's current matrix, giving the coordinates
	                // that notifyFaceBoxClick compares with touch points.
	                canvas.getMatrix().mapPoints(p);
	                coordinateLefts[i] = p[0];
	                coordinateTops[i] = p[1];
	                coordinateRights[i] = p[2];
	                coordinateBottoms[i] = p[3];
	                
	                // 描画サイズを越えたら飛ばす
	                if (mBmpWidth < left || mBmpHeight < top ||
	                		right < 0 || bottom < 0) continue;

	                // 枠線描画
	                RectF r = new RectF(left, top, right, bottom);
		            // 角の丸い枠線
		            canvas.drawRoundRect(r, 10, 10, mWhiteStrokePaint);

		            // Only drawn boxes are counted toward the cap.
		            if (MAX_FACIAL_NUNBER <= ++count) break;
	            }
	            
	            mCoordinate = new FaceCoordinates(coordinateLefts, coordinateTops, coordinateRights, coordinateBottoms);
	            
	            count = 0;
	            
	            String smileHeader = getResources().getString(R.string.smiling);
	            String babyHeader = getResources().getString(R.string.babyfacing);
	            
	            // Labels are drawn in a separate pass after every outline, so no later outline is
	            // painted over an earlier label.
	            for (i = 0; i < faces.size(); i++) {
	            	FaceList.Face face = faces.get(i);
	            	
	                float left = lefts[i];
	                float top = tops[i];
	                float right = rights[i];
	                float bottom = bottoms[i];
	                
	                if (mBmpWidth < left || mBmpHeight < top ||
	                		right < 0 || bottom < 0) continue;
	                
	                // 表示用パーセント取得
	            	String string = "";
	            	switch (mFaceType) {
	            	case SMILING:
		                // 笑顔度希望
	            		string = smileHeader + String.valueOf(face.getmSmileScore()) + "%";
	                	break;
	            	case BABYFACE:
		                // 赤ちゃん顔
	            		string = babyHeader + String.valueOf(face.getmBabyScore()) + "%";
	                	break;
	            	case NORMAL: 
	            		break;
	            	default:
	            		throw new Error();
	            	}
	                
	            	if (mFaceType != FaceType.NORMAL) {
	                	
		                // Sums the glyph widths and adds 0.4 of the text size as margin. A
		                // narrower box is widened evenly, so an 80 px box with a 120 px label
		                // grows by 20 on each side.
		                float[] diff = new float[string.length()];
		                for (int loop = 0; loop < diff.length; loop++) diff[loop] = 0;
		                mTextPaint.getTextWidths(string, diff);
		                // 表示文字の幅取得
		                float textWidth = 0;
		                for (int j = 0; j < diff.length; j++) {
		                	textWidth += diff[j];
		                }
		                textWidth += mTextPaint.getTextSize() * 0.4f;
		                
		                if (right - left < textWidth) {
		                	// 矩形の横幅が足りない場合
		                	float dx = (left + textWidth - right) / 2;
		                	left = left - dx;
		                	right = right + dx;
		                }
	            		
	            	}

	                // Raises the box bottom so the label band ends at the bitmap's bottom edge.
	                if (bottom - baseLine + gap > mBmpHeight) {
	                	bottom = mBmpHeight + baseLine - gap;
	                }
	                
	                // Slides the widened box back inside the bitmap horizontally while keeping its
	                // width.
	                if (left < 0) {
	                	right -= left;
	                	left = 0f; 
	                }
	                if (right > mBmpWidth) {
	                	left -= right - mBmpWidth;
	                	right = mBmpWidth;
	                }
	                
	                canvas.save();
	                // Clips to the box plus its label band with a 1 px margin; save and restore
	                // keep the clip from carrying over to the next face.
	                canvas.clipRect(left - 1f, top - 1f, right + 1f, bottom - baseLine + gap + 1f);

	                if (mFaceType != FaceType.NORMAL) {

	                	// 表示文字の背景を四角で描画
		                // 角の丸い枠線
		                final RectF textRect = new RectF(left, bottom, right, bottom - baseLine + gap);
		                canvas.drawRoundRect(textRect, 5, 10, mWhiteFillPaint);
		                
		                // 表示文字の描画位置の計算
		                float x = (left + right) / 2;
		                // The text is centred horizontally by the CENTER alignment, and its
		                // baseline sits 1.2 ascents below the box bottom, inside the band.
		                float y = bottom - baseLine;
		                canvas.drawText(string, x, y, mTextPaint);
		                
	            	}
	                
	                canvas.restore();
	                if (MAX_FACIAL_NUNBER <= ++count) break;
	            }
				
			}
		}
		
	}

	/**
	 * Gives the axis-aligned bounds of the four corners, whatever their order or tilt.
	 */
	private float min(float a, float b, float c, float d) {
		return Math.min(a, Math.min(b, Math.min(c, d)));
	}
	
	private float max(float a, float b, float c, float d) {
		return Math.max(a, Math.max(b, Math.max(c, d)));
	}
	
	/**
	 * Creates and starts the fetch task and returns it so the caller can keep or cancel it; the
	 * last argument becomes the file name recorded in the action log.
	 */
	public GetEstimateFaceTask startGetEstimateFaceTask(
			Context context,
			FacialRecognitionManager facialRecognitionManager,
			FaceType faceType,
			String fileId,
			GetEstimateFaceTaskListener listener, String name) {
		
		GetEstimateFaceTask task = new GetEstimateFaceTask(context, facialRecognitionManager, faceType, fileId, listener, name);
		task.execute();
		return task;
	}
	
	/**
	 * Receives the tapped face's corners as x,y pairs in the order left-top, right-top,
	 * left-bottom, right-bottom.
	 */
	public interface FaceBoxClickListener {
		public void onFaceBoxClick(int[] objects);
	}
	private FaceBoxClickListener fbcListener;
	/**
	 * Called when the NORMAL-mode no-face error dialog reports a true dismiss status.
	 */
	public interface OnDismissListener{
		public void onDismisStatus();
	}
	private OnDismissListener odListener;
	
	public void setOnDismissListener(OnDismissListener odl){
		odListener = odl;
	}
	
	/**
	 * Shows a progress dialog on the UI thread, queries facialRecognitionManager in the
	 * background, and on success installs the faces on the enclosing view. As an AsyncTask, each
	 * instance can execute once.
	 */
	public class GetEstimateFaceTask extends AsyncTask<Void, Void, Result> implements DialogInterface.OnCancelListener {

		private final Context context;
		private final FacialRecognitionManager facialRecognitionManager;
		private final jp.co.ralsanor.mypocket.tablet.common.
				FaceImageViewScalable.FaceType faceType;
		private final String fileId;
		private final GetEstimateFaceTaskListener listener;
		private CommonDialog.ProgressWindow progressWindow;
		private String mFileName;

		private String mActDate;
		
		public GetEstimateFaceTask(
				Context context, FacialRecognitionManager facialRecognitionManager,
				FaceType faceType, String fileId, GetEstimateFaceTaskListener listener, String fileName) {
			this.context = context;
			this.facialRecognitionManager = facialRecognitionManager;
			this.faceType = faceType;
			this.fileId = fileId;
			this.listener = listener;
			this.mFileName = fileName;
			// The action date is captured at construction, so a log entry carries the time the
			// request started.
			mActDate = ActionLogUtil.getActDate();
		}

		@Override
		protected void onPreExecute() {
			progressWindow = new CommonDialog.ProgressWindow(context);
			progressWindow.setCancelable(true);
			// Cancelling the dialog only calls listener.onCancel; stopping the task is left to the
			// listener.
			progressWindow.setOnCancelListener(this);
			progressWindow.show();
		}
		
		@Override
		protected Result doInBackground(Void... params) {
			// NORMAL mode calls the two-argument overload with true; a task cancelled before
			// starting skips the request and returns null.
			return isCancelled()
					? null
					: faceType == FaceType.NORMAL
						? facialRecognitionManager.getEstimateFace(fileId, true)
						: facialRecognitionManager.getEstimateFace(fileId);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			if (progressWindow != null) {
				progressWindow.dismiss();
				progressWindow = null;
			}
			// A cancelled task or a null result ends here without calling listener.onFinished.
			if (!isCancelled() && result != null) {
				if (result.getStatus() != 1) {
					// エラーハンドリング
					CommonUtils.errorHandle(context, result, true);
					listener.onFinished(this);
				} else {
					// 正常終了
					if (result instanceof FaceList) {
						
						FaceList fl = (FaceList) result;
						// An empty list shows an error whose message depends on the type, and
						// returns before setFaceList, so the boxes already shown stay.
						if (fl.getFaceList().size() == 0) {
							CommonDialog.ErrorWindow em = new CommonDialog.ErrorWindow(
									context,
									null,
									context.getString(
											faceType == FaceType.NORMAL ? R.string.D44 : R.string.D402));
							if(FaceType.NORMAL == faceType){
								em.setOnDissmissStatusListener(new CommonDialog.ErrorWindow.OnDissmissStatusListener() {
									
									@Override
									public void onDismissStatus(Boolean dismisStatus) {
										if(dismisStatus){
											odListener.onDismisStatus();
										}
									}
								});
							}
							em.show();
							listener.onFinished(this);
							return;
						}

						// An oversized list only triggers the help popup and skips logging; its
						// faces are still installed, and onDraw draws up to the cap.
						if (MAX_FACIAL_NUNBER < fl.getFaceList().size()) {
                            CommonUtils.helpPopup(context, 
                            		context.getString(R.string.H402, MAX_FACIAL_NUNBER));
						} else if (faceType == FaceType.SMILING) { 
							// SMILING and BABYFACE each log an action entry with their own id and
							// send it right away; NORMAL logs nothing here.
							ActionLogData data = new ActionLogData();
							data.setActDate(mActDate);
							data.setActId(21);
							data.setFileName(mFileName);
							data.setFileKind(ActionLogUtil.getFileKind(mFileName));
							ActionLogManager.getInstance().addActionLog(data);
							ActionLogManager.getInstance().sendActionLog();
						} else if(faceType == FaceType.BABYFACE){
							ActionLogData data = new ActionLogData();
							data.setActDate(mActDate);
							data.setActId(22);
							data.setFileName(mFileName);
							data.setFileKind(ActionLogUtil.getFileKind(mFileName));
							ActionLogManager.getInstance().addActionLog(data);
							ActionLogManager.getInstance().sendActionLog();
						}
						setFaceList((FaceList) result, faceType);
						
						if (faceType == FaceType.NORMAL) {
							//顔登録モードの時には、メッセージを表示
							Toast
							.makeText(getContext(), "白枠をタップして人物登録", Toast.LENGTH_LONG)
							.show();
						}
					}
					// Also reached when a successful result is not a FaceList, which installs
					// nothing.
					listener.onFinished(this);
				}
			}
		}
		
		/**
		 * When the task is cancelled, AsyncTask runs this instead of onPostExecute, so
		 * listener.onFinished is not called.
		 */
		@Override
		protected void onCancelled() {
			if (progressWindow != null) {
				progressWindow.dismiss();
				progressWindow = null;
			}
		}
		
		public void onCancel(DialogInterface dialog) {
			listener.onCancel(this);
		}
	}
	
	public interface GetEstimateFaceTaskListener {
		public void onFinished(GetEstimateFaceTask task);
		public void onCancel(GetEstimateFaceTask task);
	}
	
	/**
	 * An inner class, so it can only be created through a FaceImageViewScalable instance, which
	 * getFaceImageViewScalable returns.
	 */
	public class ImageViewContainer extends ImageView {

		public ImageViewContainer(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public ImageViewContainer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ImageViewContainer(Context context) {
			super(context);
		}

		public FaceImageViewScalable getFaceImageViewScalable() {
			return FaceImageViewScalable.this;
		}

	}
	
	/**
	 * Sets the bounds to the intrinsic size so the drawable matches the mIntrinsic sizes used in
	 * the matrix maths, then rebuilds and fits. It clears the face list, so an earlier image's
	 * boxes are not drawn over the new one.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
			init();
			fitScale();
		}
		mFaceList = null;
	}
	
	/**
	 * Parallel arrays of face boxes in view pixels, indexed like the face list; mSize is the face
	 * list's length.
	 */
	@SuppressWarnings("unused")
	private class FaceCoordinates {
		int mSize;
		float[] mLefts;
		float[] mTops;
		float[] mRights;
		float[] mBottoms;

		public FaceCoordinates(float[] lefts, float[] tops, float[] rights,
				float[] bottoms) {
			mSize = lefts.length;
			mLefts = lefts;
			mTops = tops;
			mRights = rights;
			mBottoms = bottoms;
		}

	}

}
