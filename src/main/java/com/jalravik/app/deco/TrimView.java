/*
 * A full-size overlay lets the user pick a rectangular crop area by dragging it, dragging one of
 * its four edge handles, or dragging the bottom-right corner handle to scale it with its aspect
 * ratio kept. The area and handle positions live in mRects and are set by setRect. One transparent
 * child view is laid out over the area, widened by mTrimMargin on every side, so it receives the
 * touches for the area and all handles. MyOnTouchListener picks a mode on ACTION_DOWN and
 * recomputes the area on each ACTION_MOVE. onLayout then repositions the child, and onDraw dims
 * everything outside the area and paints the handles.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TrimView extends FrameLayout {
	/**
	 * Touch target covering the crop area plus mTrimMargin on each side; its id 0 matches
	 * VIEW_ID_REGION, which the listener checks.
	 */
	private View mEditRegion;
	/**
	 * Bounds that moving, resizing and scaling are clamped to, in this view's coordinates; empty
	 * until setEditRect is called.
	 */
	private Rect mEditRect = null;
	/**
	 * Copy of the area last passed to setTrimRect, which reset() restores.
	 */
	private Rect mDefRect = null;
	/**
	 * Each handle image pair holds the idle image at index 0 and the image shown while that handle
	 * is dragged at index 1.
	 */
	private Bitmap[] mBmpResizeH = new Bitmap[2];
	private Bitmap[] mBmpResizeV = new Bitmap[2];
	private Bitmap[] mBmpScale = new Bitmap[2];
	/**
	 * Source rectangle taken from the idle horizontal resize image and used for every handle
	 * bitmap, so all handle images are drawn from that size into their handle rect.
	 */
	private Rect mBmpResizeRect = null;
	
	private final int DEFAULT_MARGIN = 20;
	/**
	 * Handle half-size and touch padding in pixels, set from DEFAULT_MARGIN in density-independent
	 * units, e.g. density 2.0 gives 40 px.
	 */
	private int mTrimMargin = 0;

	private Paint mPaintBack;
	private Paint mPaintRegion;
	private Paint mPaintScaler;
	
	/**
	 * Indexes into mRects; VIEW_ID_REGION also serves as the child view id compared in the touch
	 * listener.
	 */
	private final int VIEW_ID_REGION    = 0;
	private final int VIEW_ID_SCALER_RB = 1;
	private final int VIEW_ID_RESIZER_L = 2;
	private final int VIEW_ID_RESIZER_T = 3;
	private final int VIEW_ID_RESIZER_R = 4;
	private final int VIEW_ID_RESIZER_B = 5;
	private final int VIEW_NUM = 6;
	/**
	 * Slots stay null until the first setRect on the area, and onDraw and onLayout skip null
	 * slots.
	 */
	private Rect[] mRects = new Rect[VIEW_NUM];
	/**
	 * Current drag mode; onDraw reads it to show the highlighted image of the active handle.
	 */
	private int mMode;
	private int mMinHeight;
	private int mMinWidth;
	private final int MODE_NONE = 0;
	private final int MODE_MOVE = 1;
	private final int MODE_SCALE = 2;
	private final int MODE_RESIZE_L = 3;
	private final int MODE_RESIZE_T = 4;
	private final int MODE_RESIZE_R = 5;
	private final int MODE_RESIZE_B = 6;
	
	private Context mContext;
	
	public TrimView(Context context) {
		super(context);
		
		mContext = context;
		init();
	}

	public TrimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		init();
	}

	public TrimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mContext = context;
		init();
	}

	private void init() {
		final float tmpDensity = getContext().getResources().getDisplayMetrics().density;
		mTrimMargin = (int)(DEFAULT_MARGIN * tmpDensity);
		
		setBackgroundColor(Color.TRANSPARENT);
		
		MyOnTouchListener touch_listener = new MyOnTouchListener();

		mPaintBack = new Paint();
		mPaintBack.setColor(0x88000000);

		mPaintBack.setAntiAlias(true);

		mPaintRegion = new Paint();
		mPaintRegion.setStyle(Paint.Style.STROKE);
		mPaintRegion.setColor(0xffcccccc);
		
		mPaintScaler = new Paint();
		mPaintScaler.setStyle(Paint.Style.FILL);
		mPaintScaler.setColor(0xffff0000);
		
		mEditRect = new Rect();
		
		mEditRegion = new View(mContext);
		mEditRegion.setId(0);
		mEditRegion.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		mEditRegion.setOnTouchListener(touch_listener);
		addView(mEditRegion);
		
		mMode = MODE_NONE;
		// Default minimum area size in pixels, replaceable through setMin.
		mMinHeight = 64;
		mMinWidth = 64;
		
		mBmpResizeH[0] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_resize_h_off);
		mBmpResizeH[1] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_resize_h_on);
		mBmpResizeV[0] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_resize_v_off);
		mBmpResizeV[1] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_resize_v_on);
		mBmpScale[0] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_scale_off);
		mBmpScale[1] = BitmapFactory.decodeResource(getResources(), R.drawable.trimming_scale_on);
		// Requires the idle horizontal image to decode, since its size is read here without a null
		// check.
		mBmpResizeRect = new Rect(0, 0, mBmpResizeH[0].getWidth(), mBmpResizeH[0].getHeight());
	}
    
    /**
     * Draws four rectangles around the area (full-height strips left and right, then the strips
     * above and below between them) so the area itself stays undimmed. Handles are drawn last, on
     * top. Each handle falls back to a red square, or a red circle for the corner, once release()
     * has nulled its images.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        /* 背景を塗りつぶし、矩形領域と各ハンドルを描画 */
    	Rect r;
    	
    	r = mRects[VIEW_ID_REGION];
        if (r != null){
        	/* 矩形領域をくり貫いて背景を塗りつぶし */
        	canvas.drawRect(0, 0, r.left, getHeight(), mPaintBack);
        	canvas.drawRect(r.right, 0, getWidth(), getHeight(), mPaintBack);
        	canvas.drawRect(r.left, 0, r.right, r.top, mPaintBack);
        	canvas.drawRect(r.left, r.bottom, r.right, getHeight(), mPaintBack);
        	canvas.drawRect(r, mPaintRegion);
        }
        
        r = mRects[VIEW_ID_RESIZER_L];
        if (r != null) {
        	if(mBmpResizeH[0] == null || mBmpResizeH[1] == null) {
        		canvas.drawRect(r, mPaintScaler);
        	} else {
        		Bitmap tmpBmp = mMode == MODE_RESIZE_L? mBmpResizeH[1] : mBmpResizeH[0];
        		canvas.drawBitmap(tmpBmp, mBmpResizeRect, r, null);
        	}
        }

        r = mRects[VIEW_ID_RESIZER_T];
        if (r != null) {
        	if(mBmpResizeV[0] == null || mBmpResizeV[1] == null) {
        		canvas.drawRect(r, mPaintScaler);
        	} else {
        		Bitmap tmpBmp = mMode == MODE_RESIZE_T? mBmpResizeV[1] : mBmpResizeV[0];
        		canvas.drawBitmap(tmpBmp, mBmpResizeRect, r, null);
        	}
        }
        
        r = mRects[VIEW_ID_RESIZER_R];
        if (r != null) {
        	if(mBmpResizeH[0] == null || mBmpResizeH[1] == null) {
        		canvas.drawRect(r, mPaintScaler);
        	} else {
        		Bitmap tmpBmp = mMode == MODE_RESIZE_R? mBmpResizeH[1] : mBmpResizeH[0];
        		canvas.drawBitmap(tmpBmp, mBmpResizeRect, r, null);
        	}
        }

        r = mRects[VIEW_ID_RESIZER_B];
        if (r != null) {
        	if(mBmpResizeV[0] == null || mBmpResizeV[1] == null) {
        		canvas.drawRect(r, mPaintScaler);
        	} else {
        		Bitmap tmpBmp = mMode == MODE_RESIZE_B? mBmpResizeV[1] : mBmpResizeV[0];
        		canvas.drawBitmap(tmpBmp, mBmpResizeRect, r, null);
        	}
        }
        
        r = mRects[VIEW_ID_SCALER_RB];
        if (r != null) {
        	if(mBmpScale[0] == null || mBmpScale[1] == null) {
        		canvas.drawCircle(r.left + (r.width() >> 1), r.top + (r.height() >> 1), r.width() >> 1, mPaintScaler);
        	} else {
        		Bitmap tmpBmp = mMode == MODE_SCALE? mBmpScale[1] : mBmpScale[0];
        		canvas.drawBitmap(tmpBmp, mBmpResizeRect, r, null);
        	}
        }
    }
    
    /**
     * Only stored; the values take effect on the next edge drag or scale, and moving never checks
     * them.
     */
    public void setMin (int width, int height) {
    	mMinWidth = width;
    	mMinHeight = height;
    }
    
    /**
     * The rect is copied, so later changes to the caller's object do not affect the bounds.
     */
    public void setEditRect (Rect rect) {
    	mEditRect.set(rect);
    }
    
    public void setTrimRect(int left, int top, int right, int bottom){
    	int width = right - left;
    	int height = bottom - top;
    	
    	right = left + width;
    	bottom = top + height;

        // Coordinates are in this view's space; setRect also recomputes all five handle rects from
        // them.
        setRect(VIEW_ID_REGION, left, top, right, bottom);
        mDefRect = new Rect(left, top, right, bottom);

        requestLayout();
        invalidate();
    }
    
    /**
     * Returns the area relative to the top-left of the edit bounds, e.g. area (120,80)-(320,280)
     * with bounds at (100,50) gives (20,30)-(220,230).
     */
    public Rect getTrimRect(){
    	Rect r = new Rect(mRects[VIEW_ID_REGION]);
    	r.offset(-mEditRect.left, -mEditRect.top);
    	
    	return r;
    }
    
    public void reset(){
    	if(mDefRect != null){
    		setRect(VIEW_ID_REGION, mDefRect.left, mDefRect.top, mDefRect.right, mDefRect.bottom);
            requestLayout();
            invalidate();
    	}
    }
    
    /**
     * Frees all six handle images; afterwards onDraw paints plain shapes instead.
     */
    public void release(){
    	int i;
    	for(i = 0; i < mBmpResizeH.length; i++){
    		if(mBmpResizeH[i] != null){
    			mBmpResizeH[i].recycle();
    			mBmpResizeH[i] = null;
    		}
    	}
    	for(i = 0; i < mBmpResizeV.length; i++){
    		if(mBmpResizeV[i] != null){
    			mBmpResizeV[i].recycle();
    			mBmpResizeV[i] = null;
    		}
    	}
    	for(i = 0; i < mBmpScale.length; i++){
    		if(mBmpScale[i] != null){
    			mBmpScale[i].recycle();
    			mBmpScale[i] = null;
    		}
    	}
    }

    private class MyOnTouchListener implements OnTouchListener {
    	/**
    	 * Touch offset from the area's top-left corner at ACTION_DOWN, so moving keeps the finger
    	 * at the same point within the area.
    	 */
    	private int down_x;
    	private int down_y;
    	/**
    	 * Area centre at ACTION_DOWN; the scale mode measures finger distance from it.
    	 */
    	private PointF center_point;
    	/**
    	 * Area size at ACTION_DOWN, without the margins; scaling keeps this width-to-height ratio.
    	 */
    	private int base_w;
    	private int base_h;
    	/**
    	 * Finger distance from the centre along each axis when the corner handle was grabbed; the
    	 * scale mode divides by these.
    	 */
    	private int scale_base_w;
    	private int scale_base_h;
    	
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touch positions are converted from raw screen coordinates into this view's
            // coordinates, the same space as mRects, whichever child delivered the event.
            int[] location = new int[2];
            getLocationOnScreen(location);
            int view_x = (int)event.getRawX() - location[0];
            int view_y = (int)event.getRawY() - location[1];
            
        	int left = 0, top = 0, right = 0, bottom = 0;

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	if (v.getId() == VIEW_ID_REGION) {
            		Rect r = new Rect();
            		mEditRegion.getHitRect(r);
            		// The hit rect of the child is the area grown by mTrimMargin, so adding the
            		// margin back gives the offset from the area's own top-left corner.
            		down_x = view_x - r.left - mTrimMargin;
            		down_y = view_y - r.top - mTrimMargin;
            		center_point = new PointF(r.left + (r.width()>>1), r.top + (r.height()>>1));
            		base_w = r.width() - (mTrimMargin << 1);
            		base_h = r.height() - (mTrimMargin << 1);
            		mMode = MODE_MOVE;
            		
            		// Handles are tested in a fixed order and a later hit overrides an earlier
            		// one, so the corner handle wins where it overlaps the right or bottom handle;
            		// a touch on no handle keeps MODE_MOVE.
            		r = mRects[VIEW_ID_RESIZER_L];
            		if (r != null) {
            			if (r.contains(view_x, view_y)) {
            				mMode = MODE_RESIZE_L;
            			}
            		}
            		r = mRects[VIEW_ID_RESIZER_T];
            		if (r != null) {
            			if (r.contains(view_x, view_y)) {
            				mMode = MODE_RESIZE_T;
            			}
            		}
            		r = mRects[VIEW_ID_RESIZER_R];
            		if (r != null) {
            			if (r.contains(view_x, view_y)) {
            				mMode = MODE_RESIZE_R;
            			}
            		}
            		r = mRects[VIEW_ID_RESIZER_B];
            		if (r != null) {
            			if (r.contains(view_x, view_y)) {
            				mMode = MODE_RESIZE_B;
            			}
            		}
            		r = mRects[VIEW_ID_SCALER_RB];
            		if (r != null) {
            			if (r.contains(view_x, view_y)) {
            				mMode = MODE_SCALE;
            				scale_base_w = (int) Math.abs(center_point.x - view_x);
            				scale_base_h = (int) Math.abs(center_point.y - view_y);
            			}
            		}
            	}
                break;
                
            case MotionEvent.ACTION_MOVE:
            	if (v.getId() == VIEW_ID_REGION) {
            		Rect r;

                    switch (mMode) {
                    case MODE_MOVE:
                    	left = view_x - down_x;
                    	top = view_y - down_y;
                    	// The area size comes from the child's layout params, which onLayout keeps
                    	// at area size plus two margins; subtracting the margins gives the current
                    	// area width and height.
                    	right = left + mEditRegion.getLayoutParams().width - (mTrimMargin * 2);
                    	bottom = top + mEditRegion.getLayoutParams().height - (mTrimMargin * 2);
                    	
                    	// Only one side per axis is clamped, and the left and top checks run
                    	// first, so they take precedence when the area is wider or taller than the
                    	// bounds.
                    	if(left < mEditRect.left){
                    		left = mEditRect.left;
                    		right = left + mEditRegion.getLayoutParams().width - (mTrimMargin * 2);
                    	}else if(right > mEditRect.right){
                    		right = mEditRect.right;
                    		left = right - mEditRegion.getLayoutParams().width + (mTrimMargin * 2);
                    	}
                    	if(top < mEditRect.top){
                    		top = mEditRect.top;
                    		bottom = top + mEditRegion.getLayoutParams().height - (mTrimMargin * 2);
                    	}else if(bottom > mEditRect.bottom){
                    		bottom = mEditRect.bottom;
                    		top = bottom - mEditRegion.getLayoutParams().height + (mTrimMargin * 2);
                    	}
                        break;
                        
                    case MODE_RESIZE_L:
                        r = mRects[VIEW_ID_REGION];
                    	left = view_x;
                    	top = r.top;
                    	right = r.right;
                    	bottom = r.bottom;
                    	
                    	// The minimum width is applied before the bounds clamp, so the bounds win:
                    	// e.g. right 300, minimum 64, finger at 280 gives left 236, and if bounds
                    	// start at 250, left ends at 250.
                    	if(right - left < mMinWidth){
                    		left = right - mMinWidth;
                    	}
                    	if(left < mEditRect.left){
                    		left = mEditRect.left;
                    	}
                        break;
                        
                    case MODE_RESIZE_R:
                        r = mRects[VIEW_ID_REGION];
                    	left = r.left;
                    	top = r.top;
                    	right = view_x;
                    	bottom = r.bottom;
                    	
                    	// Same order as the left edge: minimum width first, then the right bound,
                    	// which has the last word.
                    	if(right - left < mMinWidth){
                    		right = left + mMinWidth;
                    	}
                    	if(right > mEditRect.right){
                    		right = mEditRect.right;
                    	}
                        break;
                        
                    case MODE_RESIZE_T:
                        r = mRects[VIEW_ID_REGION];
                    	left = r.left;
                    	top = view_y;
                    	right = r.right;
                    	bottom = r.bottom;
                    	
                    	if(bottom - top < mMinHeight){
                    		top = bottom - mMinHeight;
                    	}
                    	if(top < mEditRect.top){
                    		top = mEditRect.top;
                    	}
                        break;
                        
                    case MODE_RESIZE_B:
                        r = mRects[VIEW_ID_REGION];
                    	left = r.left;
                    	top = r.top;
                    	right = r.right;
                    	bottom = view_y;
                    	
                    	if(bottom - top < mMinHeight){
                    		bottom = top + mMinHeight;
                    	}
                    	if(bottom > mEditRect.bottom){
                    		bottom = mEditRect.bottom;
                    	}
                        break;
                        
                    // The top-left corner stays fixed while the finger sets the new size.
                    case MODE_SCALE:
                    	//スケーリング開始時点からの変化率を求める
                    	float x_scale = Math.abs(center_point.x - view_x) / scale_base_w;
                    	float y_scale = Math.abs(center_point.y - view_y) / scale_base_h;
                    	float scale;;
                        r = mRects[VIEW_ID_REGION];
                    	left = r.left;
                    	top = r.top;
                    	
                    	//スケーリング開始時点の領域のアスペクト比を維持するようにする
                    	if(x_scale > y_scale){
                    		right = view_x;
                    		scale = (float)(right - left) / base_w;
                    		bottom = (int)(top + (base_h * scale));
                    	}else{
                    		bottom = view_y;
                    		scale = (float)(bottom - top) / base_h;
                    		right = (int)(left + (base_w * scale));
                    	}
                    	
                    	//最小サイズから小さくなったら最小サイズに設定
                    	if(right - left < mMinWidth){
                    		right = left + mMinWidth;
                    		scale = (float)(right - left) / base_w;
                    		bottom = (int)(top + (base_h * scale));
                    	}
                    	if(bottom - top < mMinHeight){
                    		bottom = top + mMinHeight;
                    		scale = (float)(bottom - top) / base_h;
                    		right = (int)(left + (base_w * scale));
                    	}

                    	//画像サイズから大きくなったら画像サイズに戻す
                    	if(right > mEditRect.right){
                    		right = mEditRect.right;
                    		scale = (float)(right - left) / base_w;
                    		bottom = (int)(top + (base_h * scale));
                    	}
                    	if(bottom > mEditRect.bottom){
                    		bottom = mEditRect.bottom;
                    		scale = (float)(bottom - top) / base_h;
                    		right = (int)(left + (base_w * scale));
                    	}
                    	break;
                    }
                    // Commits the new area and handle positions; requestLayout makes onLayout move
                    // the child to match.
                    setRect(VIEW_ID_REGION, left, top, right, bottom);
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	// Clearing the mode returns the handles to their idle images on the redraw below.
            	mMode = MODE_NONE;
                break;
            }

            invalidate();
            // Consuming every event keeps the following move and up events of a gesture coming to
            // this listener.
            return true;
        }
    }
    
    /**
     * For the area id, it also rebuilds the five handles as 2*mTrimMargin squares centred on the
     * bottom-right corner and on each edge midpoint; calls for a handle id only set that one rect.
     */
    private void setRect(int id, int left, int top, int right, int bottom) {
    	if (mRects[id] == null) mRects[id] = new Rect();
    	mRects[id].set(left, top, right, bottom);
    	if (id == VIEW_ID_REGION) {
        	setRect(VIEW_ID_SCALER_RB, right - mTrimMargin, bottom - mTrimMargin, right + mTrimMargin, bottom + mTrimMargin);
        	int half_w = (right - left) >> 1;
        	int half_h = (bottom - top) >> 1;
        	setRect(VIEW_ID_RESIZER_L, left - mTrimMargin, top + half_h - mTrimMargin, left + mTrimMargin, top + half_h + mTrimMargin);
        	setRect(VIEW_ID_RESIZER_T, left + half_w - mTrimMargin, top - mTrimMargin, left + half_w + mTrimMargin, top + mTrimMargin);
        	setRect(VIEW_ID_RESIZER_R, right - mTrimMargin, top + half_h - mTrimMargin, right + mTrimMargin, top + half_h + mTrimMargin);
        	setRect(VIEW_ID_RESIZER_B, left + half_w - mTrimMargin, bottom - mTrimMargin, left + half_w + mTrimMargin, bottom + mTrimMargin);        	
    	}
    }

    /**
     * Resizes and places the child so it spans the area plus the margin on every side, which
     * covers the handles, because they reach mTrimMargin beyond the area edges.
     */
    @Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Rect r;
        r = mRects[VIEW_ID_REGION];
        if (r != null) {
        	// モードによって決定した位置までトリミング領域を移動
        	mEditRegion.getLayoutParams().width = r.width() + (mTrimMargin * 2);
        	mEditRegion.getLayoutParams().height = r.height() + (mTrimMargin * 2);
        	mEditRegion.layout(r.left - mTrimMargin, r.top - mTrimMargin, r.right + mTrimMargin, r.bottom + mTrimMargin);
        }
    }
}
