/*
 * Holds a text item for a drawing: the string, a Paint built from the given colour, typeface and
 * mask filter, a text size derived from a size level and a factor, and Coordinates for position,
 * angle and scale. Text bounds are measured with the Paint and cached. The invert and fixed flags
 * are only stored here.
 */
package com.jalravik.app.artobjects;

import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

/******************************************************************************
 * ArtText
 ******************************************************************************/
public class ArtText {

    /**
     * Unlike the stamp's version, X is stored as given. setY adds half the text size set at
     * construction, while setY_overWrite stores Y unchanged. Example: with text size 40, setY(100)
     * stores 120.
     */
    public class Coordinates {
        private int pointX;
        private int pointY;
        private float degree;
        private float scale;

        Coordinates() {
            // initialize
            pointX = 100;
            pointY = 0;
            degree = 0.0f;
            scale = 1.0f;
        }

        public int getX() {
            return pointX;
        }

        public void setX(int x) {
            pointX = x;
        }

        public int getY() {
            return pointY;
        }

        public void setY(int y) {
            pointY = (int) (mTextSize / 2) + y;
        }

        public void setY_overWrite(int y) {
            pointY = y;
        }

        public float getDegree() {
            return degree;
        }

        public void setDegree(float deg) {
            degree = deg;
        }

        public float getScale() {
            return scale;
        }

        public void setScale(float scl) {
            scale = scl;
        }
    }

    // members
    private String mText;
    private int mSize;
    private float mSizeAdjustValue;
    private Paint mPaint;
    private Coordinates mCoordinates;
    private Rect mTextBounds;
    private boolean mIsInvert;
    private float mTextSize;
    private boolean mFixed;
    
    public ArtText(String text, int size, float size_adjust_value, int color, Typeface typeFace, MaskFilter emph) {
        // initialize
        mTextBounds = null;
        mIsInvert = false;

        // save text
        mText = new String(text);

        // save size
        mSize = size;

        // save size adjust value
        mSizeAdjustValue = size_adjust_value;

        // create coordinates and custom pen
        mCoordinates = new Coordinates();

        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStrokeWidth(1.0f);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(typeFace);
        mPaint.setMaskFilter(emph);

        mTextSize = getStringSize(size);
        mPaint.setTextSize(mTextSize);
        
        setFixed(false);
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = new String(text);
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    /**
     * Measures only on first use; later calls return the cached rect. setText and
     * setSizeAdjustValue do not refresh it, so calcRectBound must be called again after either of
     * them.
     */
    public Rect getRectBound() {
        if (mTextBounds == null) {
            calcRectBound();
        }
        return mTextBounds;
    }

    public void calcRectBound() {
        if (mTextBounds == null) {
            mTextBounds = new Rect();
        }
        mPaint.getTextBounds(mText, 0, mText.length(), mTextBounds);
        
        // it is for preserving text region
        mTextBounds.right += 20;
    }

    /**
     * Converts the size level into a base size, overwriting mSize, then applies the factor.
     * Example: level 2 gives mSize 40 and, with factor 1.5, a text size of 60.
     */
    private float getStringSize(int size) {
    	mSize = size * 10 + 20;
        return mSize * mSizeAdjustValue;
    }

    /**
     * Relies on mSize already holding the converted base size. mTextSize, which Coordinates.setY
     * uses, keeps its value from construction.
     */
    public void setSizeAdjustValue(float size_adjust_value) {
        mSizeAdjustValue = size_adjust_value;
        mPaint.setTextSize(mSize * mSizeAdjustValue);
    }
    
    public boolean isFixed() {
        return mFixed;
    }
    
    public void setFixed(boolean mode){
    	mFixed = mode;
    }
    
    public boolean isInvert() {
        return mIsInvert;
    }

    public void invert() {
        mIsInvert = !mIsInvert;
    }
}
