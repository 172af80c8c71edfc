/*
 * A GridView that passes layout, size-change and animation-end events to optional listeners, can
 * block vertical scrolling, and caps vertical overscroll at 150 px. Blocking keeps only down and
 * up touch events, so taps still reach the grid. Once a positive vertical overscroll reaches 50
 * px, the position is held at 50 instead of settling back, until a negative scroll clears the
 * latch.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * オーバースクロール量を制御するグリッドビュー
 */
public class OverGridView extends GridView
{
    /** オーバースクロールの最大量 */
    protected static final int OVER_SCROLL_MAX_Y = 150;
	/** オーバースクロール後に留める位置 */
    private static final int OVER_SCROLL_FIN_Y = 50;
    public static interface OnLayoutListener
    {
        void onLayout(OverGridView view, boolean changed, int left, int top, int right, int bottom);
    }

    public static interface OnSizeChangedListener
    {
        void onSizeChanged(OverGridView view, int w, int h, int oldw, int oldh);
    }

    public static interface OnAnimationEndListener
    {
        void onAnimationEnd(OverGridView view);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param context
     */
    public OverGridView(Context context)
    {
        super(context);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param context
     * @param attrs
     */
    public OverGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param context
     * @param attrs
     * @param defStyle
     */
    public OverGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setOnLayoutListener(OnLayoutListener l)
    {
        mOnLayoutListener = l;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l)
    {
        mOnSizeChangedListener = l;
    }

    public void setOnAnimationEndListener(OnAnimationEndListener l)
    {
        mOnAnimationEndListener = l;
    }

    public void setVerticalScrollDisabled(boolean b)
    {
        mVerticalScrollDisabled = b;
    }

    @SuppressLint("WrongCall")
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The listener runs after the grid has laid out its children, so it sees the final
        // positions.
        super.onLayout(changed, l, t, r, b);

        if (mOnLayoutListener != null)
        {
            mOnLayoutListener.onLayout(this, changed, l, t, r, b);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mOnSizeChangedListener != null)
        {
            mOnSizeChangedListener.onSizeChanged(this, w, h, oldw, oldh);
        }
    }

    @Override
    protected void onAnimationEnd()
    {
        super.onAnimationEnd();

        if (mOnAnimationEndListener != null)
        {
            mOnAnimationEndListener.onAnimationEnd(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean result;

        if (mVerticalScrollDisabled)
        {
            // Only down and up reach GridView, so taps still register while move events are
            // consumed without scrolling.
            if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_UP)
            {
                result = super.onTouchEvent(ev);
            }
            else {
                result = true;
            }
        }
        else
        {
            result = super.onTouchEvent(ev);
        }

        return result;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        // Only the vertical overscroll limit is replaced; the horizontal limit passes through
        // unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, OVER_SCROLL_MAX_Y, isTouchEvent);
    }

    protected OnLayoutListener       mOnLayoutListener;
    protected OnSizeChangedListener  mOnSizeChangedListener;
    protected OnAnimationEndListener mOnAnimationEndListener;
    protected boolean                    mVerticalScrollDisabled;

	/**
	 * Latch that holds the overscroll at OVER_SCROLL_FIN_Y once it has reached it.
	 */
	private boolean overScrollBottom = false;

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
			boolean clampedY)
	{
		// Example: scrollY 60 sets the latch, a later 20 is raised to 50, and -5 clears the latch
		// and passes through.
		if(scrollY >= OVER_SCROLL_FIN_Y)
		{
			overScrollBottom = true;
		} else if(scrollY < 0)
		{
			 overScrollBottom = false;
		}
		if (overScrollBottom && scrollY < OVER_SCROLL_FIN_Y) {
			scrollY = OVER_SCROLL_FIN_Y;
		}
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
	}

}
