/*
 * Adds touch handling to ImageViewTouchBase: one-finger drag and fling scroll the image, a
 * two-finger pinch zooms around the fingers' midpoint, and a double tap switches between two fixed
 * scales. onTouchEvent keeps a NONE/DRAG/ZOOM state that decides which handler acts. It feeds the
 * GestureDetector only outside ZOOM, and onScroll and onFling act only in DRAG. onZoom keeps
 * mCurrentScaleFactor equal to the latest scale, which each pinch takes as its starting point.
 * When a finger lifts, a scale below the view-to-bitmap ratio is zoomed back up to that ratio.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {

	/**
	 * Finger spacing when the pinch began; it is the divisor in onScale.
	 */
	float oldDist;
	PointF start = new PointF();
	/**
	 * Pinch focus point, fixed at the start of the pinch and used as the zoom centre.
	 */
	PointF mid = new PointF();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Holds NONE, DRAG or ZOOM.
	 */
	private int touchState = NONE;

	/**
	 * Minimum finger spacing in pixels for a pinch to start or for a move to be applied; it also
	 * keeps oldDist well away from zero.
	 */
	protected static final float MIN_DIST = 10;

    protected float mCurrentScaleFactor;

    protected GestureDetector mGestureDetector;
    protected GestureListener mGestureListener;
    protected int mTouchSlop;

    /**
     * 1 means the next double tap goes to the view-to-bitmap ratio, -1 means it goes back to 1.
     */
    protected int mDoubleTapDirection;

    /**
     * Scale when the pinch started; each pinch move multiplies it by the spacing ratio.
     */
    protected float mPreScaleFactor;
    protected float mScaleFactor;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init() {
        super.init();
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mGestureListener = new GestureListener();
        mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        mCurrentScaleFactor = 1f;
        mDoubleTapDirection = 1;
    }

    public void setImageRotateBitmapReset( RotateBitmap bitmap, final boolean reset ) {
        super.setImageRotateBitmapReset( bitmap, reset );
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap( MotionEvent e ) {

        	Log.i("SF", "ImageViewTouch - onDoubleTap");

        	float scale = getScale();

        	// The target comes from onDoubleTapPost, which alternates between the two scales;
        	// zooming is centred on the tap point.
        	float targetScale = onDoubleTapPost( scale, getMaxZoom() );
        	mCurrentScaleFactor = targetScale;
            zoomTo( targetScale, e.getX(), e.getY(), 200 );
            invalidate();

            return super.onDoubleTap( e );
        }

        @Override
        public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {

        	Log.i("SF", "ImageViewTouch - onScroll");

        	if ( e1 == null || e2 == null ) return false;
            // Scrolling applies only while one finger drags; during a pinch the state is ZOOM.
            if ( touchState != DRAG ) return false;

            // GestureDetector reports the previous position minus the current one, so the values
            // are negated to move the image with the finger.
            scrollBy( -distanceX, -distanceY );
            invalidate();
            return super.onScroll( e1, e2, distanceX, distanceY );
        }

        @Override
        public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {
        	if ( e1 == null || e2 == null ) return false;
        	Log.i("SF", "ImageViewTouch - onFling");
        	if ( touchState != DRAG ) return false;
        	float diffX = e2.getX() - e1.getX();
        	float diffY = e2.getY() - e1.getY();
        	// A fling counts only past 100 px on either axis, and then scrolls by half the total
        	// movement, e.g. diffX 240 scrolls 120.
        	if( Math.abs( diffX ) > 100f || Math.abs( diffY ) > 100f ) {
        		scrollBy( diffX / 2, diffY / 2, 300 );
        		invalidate();
        	}
            return super.onFling( e1, e2, velocityX, velocityY );
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        Log.i("SF", "ImageViewTouch - onTouchEvent");

        // These scales feed the snap-back on release; mBitmapDisplayed must be set before touches
        // arrive.
        float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = (float) mBitmapDisplayed.getWidth();
		float h = (float) mBitmapDisplayed.getHeight();
		float widthScale = viewWidth / w;
		float heightScale = viewHeight / h;

        // The detector is not fed during a pinch, so a double tap or scroll cannot fire mid-zoom.
        if( touchState != ZOOM ) {
            mGestureDetector.onTouchEvent( event );
        }

    	// ACTION_MASK removes the pointer-index bits, so POINTER_DOWN and POINTER_UP match
    	// whichever finger changed.
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    		start.set(event.getX(), event.getY());
    		touchState = DRAG;
    		break;

    	case MotionEvent.ACTION_POINTER_DOWN:
    		oldDist = spacing(event);
    		if (oldDist > MIN_DIST) {
    			touchState = ZOOM;
    			midPoint(mid, event);
    			// Remembering the current scale makes the pinch relative to where it started
    			// rather than cumulative per move.
    			mPreScaleFactor = mCurrentScaleFactor;
    		}
    		break;

    	case MotionEvent.ACTION_POINTER_UP:
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_UP:
    		// Lifting any finger ends the drag or zoom; with a view of 800x600 and a bitmap of
    		// 400x400 the scales are 2 and 1.5, so any scale below 0.75 is zoomed back to 0.75.
    		touchState = NONE;
    		if(getScale() <  Math.min( widthScale, heightScale )/Math.max( widthScale, heightScale )) {
        		zoomTo(Math.min( widthScale, heightScale ) / Math.max( widthScale, heightScale ), 50);
    		}
    		break;

    	case MotionEvent.ACTION_MOVE:
    		if (touchState == ZOOM) {
    			onScale(event);
    		}
    		break;
    	}

        // Every event is consumed.
        return true;
    }

    /**
     * Reads pointers 0 and 1, so it is only valid while at least two fingers are down.
     */
    private float spacing(MotionEvent event) {
    	float x = event.getX(0) - event.getX(1);
    	float y = event.getY(0) - event.getY(1);
    	return FloatMath.sqrt(x * x + y * y);
    }

    private void midPoint(PointF point, MotionEvent event) {
    	float x = event.getX(0) + event.getX(1);
    	float y = event.getY(0) + event.getY(1);
    	point.set(x / 2, y / 2);
    }

    public boolean onScale(MotionEvent event) {
    	Log.i("SF", "ImageViewTouch - onScale");
    	boolean result = false;
    	float newDist = spacing(event);
		// E.g. a start scale of 1.0, start spacing of 200 and current spacing of 300 give 1.5; the
		// value is applied only if the fingers are more than MIN_DIST apart.
		float targetScale = mPreScaleFactor*newDist/oldDist;
    	if (newDist > MIN_DIST) {
    		zoomTo( targetScale, mid.x, mid.y );
    		invalidate();
    		result = true;
    	}
    	return result;
    }

    @Override
    protected void onZoom( float scale ) {
    	Log.i("SF", "ImageViewTouch - onZoom");
        super.onZoom( scale );
        mCurrentScaleFactor = scale;
    }

    protected float onDoubleTapPost( float scale, float maxZoom ) {
        float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = (float) mBitmapDisplayed.getWidth();
		float h = (float) mBitmapDisplayed.getHeight();
		float widthScale = viewWidth / w;
		float heightScale = viewHeight / h;

        // Each call flips the direction, so double taps alternate between the ratio and 1.
        if ( mDoubleTapDirection == 1 ) {
            mDoubleTapDirection = -1;
            return Math.min( widthScale, heightScale )/Math.max( widthScale, heightScale );
        } else {
            mDoubleTapDirection = 1;
            return 1f;
        }
    }
}
