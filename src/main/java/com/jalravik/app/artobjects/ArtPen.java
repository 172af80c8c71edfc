/*
 * Holds the drawing state of one pen: a round-joined, round-capped stroke Paint with a fixed
 * colour and width, an empty Path, a list of Points, and a size adjustment factor. The getters
 * hand out the live objects, so callers build the path and the points on them directly.
 */
package com.jalravik.app.artobjects;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;

public class ArtPen {
    // members
    private ArrayList<Point> mPointList;
    private Paint mPaint;
    private Path mPath;
    private float mSizeAdjustValue;

    public ArtPen(float size_adjust_value) {
    	mPointList = new ArrayList<Point>();
    	
        // create custom pen
        mPaint = new Paint();
        mPaint.setColor(0xaacc0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12.0f);
        
        // create path
        mPath = new Path();
        
        mSizeAdjustValue = size_adjust_value;
    }

    public Paint getPaint() {
    	return mPaint;
    }
    
    public Path getPath() {
    	return mPath;
    }
    
    /**
     * Returns the stored list itself, so points that callers add stay on this pen.
     */
    public ArrayList<Point> getPointList() {
    	return mPointList;
    }
    
    public void setSizeAdjustValue(float size_adjust_value) {
    	mSizeAdjustValue = size_adjust_value;
    }
    
    public float getSizeAdjustValue() {
    	return mSizeAdjustValue;
    }
}
