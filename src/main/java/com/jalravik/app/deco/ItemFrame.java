/*
 * Draws a highlight outline as a rectangle, by default an opaque yellow 8 px stroke with a solid
 * blur, inset from the view edges by mWidth.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ItemFrame extends View
{

    private final int DEFAULT_COLOR = 0xFFFFFF00;
    private final int DEFAULT_WIDTH = 8;

    private int mWidth;
    private Paint mPaint;

    public ItemFrame(Context context)
    {
    	super(context);
        init();
    }

    public ItemFrame(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
        init();
    }

    private void init()
    {
    	mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DEFAULT_WIDTH);
        mPaint.setColor(DEFAULT_COLOR);
        // The blur radius is 8 / 3.2 = 2.5 px; setWidth does not change it.
        mPaint.setMaskFilter(new BlurMaskFilter(DEFAULT_WIDTH / 3.2F, BlurMaskFilter.Blur.SOLID));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // With mWidth at 0, the stroke is centered on the view edge, so half of it lies outside
        // and is clipped. setWidth sets both the inset and the stroke width.
        canvas.drawRect(mWidth, mWidth,
                    getWidth() - mWidth, getHeight() - mWidth, mPaint);
    }

    public void setColor(int color)
    {
    	mPaint.setColor(color);
    	invalidate();
    }

    public void setWidth(int width)
    {
    	mWidth = width;
        mPaint.setStrokeWidth(width);
        invalidate();
    }
}
