/*
 * Represents one stamp image on a drawing: it keeps the image source, a size level, a screen
 * density and a size factor, and decodes and scales the bitmap on the first getGraphic call,
 * caching it until releaseGraphic. The inner Coordinates converts between the image centre and its
 * stored top-left corner, using the width fixed at construction. A flip set by invert is applied
 * to the cached bitmap at once, or right after the next decode. The point lists and the continuity
 * and fixed flags are only stored here.
 */
package com.jalravik.app.artobjects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

import com.jalravik.app.deco.LogFilter;

import java.util.ArrayList;

/******************************************************************************
 * ArtStamp
 ******************************************************************************/
public class ArtStamp {

    /**
     * The getters and setters work with the image centre, while the fields hold the top-left
     * corner. Example: with mWidth 100, setX(300) stores 250 and getX returns 300.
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
            return pointX + mWidth / 2;
        }

        public void setX(int x) {
            // Offset coordination for the center of the bitmap.
            pointX = x - mWidth / 2;
        }

        public int getY() {
            return pointY + mHeight / 2;
        }

        public void setY(int y) {
            // Offset coordination for the center of the bitmap.
            pointY = y - mHeight / 2;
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
    private Resources mResources;
    private ArtStampInfo mStampInfo;
    private int mSize;
    private float mDensity;
    private float mSizeAdjustValue;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mStampWidth;
    private int mStampHeight;
    private ArrayList<Point> mPointList;
    private ArrayList<Point> mAllPointList;
    private Coordinates mCoordinates;
    private boolean mInvert;
    private float mInvert_x;
    private float mInvert_y;
    private boolean mContinuity;
    private boolean mFixed;
    
    public ArtStamp(Resources resources, ArtStampInfo stampInfo,
            int size, float size_adjust_value, float density) {

        mBitmap = null;

        mWidth = 0;
        mHeight = 0;
        mStampWidth = 0;
        mStampHeight = 0;
        
    	mPointList = new ArrayList<Point>();
    	mAllPointList = new ArrayList<Point>();
    	
        mInvert = false;
        mInvert_x = 1.0f;
        mInvert_y = 1.0f;
        
        // save resource
        mResources = resources;

        // save stamp information
        mStampInfo = new ArtStampInfo();
        ArtStampInfo.copy(mStampInfo, stampInfo);

        // save size
        mSize = size;

        // save density
        mDensity = density;

        // Must come before calcImageSize, which reads the scale.
        mCoordinates = new Coordinates();
        
        // save size adjust value
        mSizeAdjustValue = size_adjust_value;

        // calc image size
        calcImageSize();
        // Coordinates centres the image with these values, which are set only here;
        // getResizedBitmap later changes mStampWidth and mStampHeight but not these.
        mWidth = mStampWidth;
        mHeight = mStampHeight;
        
        mContinuity = false;
    }

    /**
     * Estimates the stamp size without decoding. Levels 2 to 5 give 30, 50, 70 or 90 times the
     * density, and level 1 or any other value gives 10; the factor and scale then multiply the
     * result. Example: level 4, density 1.5, factor 0.8 and scale 1 give 105, then 84.
     */
    private void calcImageSize() {
        switch (mSize) {
        case 2:
            mStampWidth = (int) (30.0f * mDensity);
            mStampHeight = (int) (30.0f * mDensity);
            break;
        case 3:
            mStampWidth = (int) (50.0f * mDensity);
            mStampHeight = (int) (50.0f * mDensity);
            break;
        case 4:
            mStampWidth = (int) (70.0f * mDensity);
            mStampHeight = (int) (70.0f * mDensity);
            break;
        case 5:
            mStampWidth = (int) (90.0f * mDensity);
            mStampHeight = (int) (90.0f * mDensity);
            break;
        case 1:
        default:
            mStampWidth = (int) (10.0f * mDensity);
            mStampHeight = (int) (10.0f * mDensity);
            break;
        }
        mStampWidth = Math.round(mStampWidth * mSizeAdjustValue * mCoordinates.getScale());
        mStampHeight = Math.round(mStampHeight * mSizeAdjustValue * mCoordinates.getScale());
    }
    
    /**
     * On any exception or OutOfMemoryError it logs and returns mBitmap as it stands. That is null
     * when the failure came before assignment, so a later call decodes again.
     */
    public Bitmap getGraphic() {
        // note: It is neccesary to release mBitmap.
        if (mBitmap == null) {
            try {
                Bitmap bitmap;
                
                switch (mStampInfo.type) {
                case ArtStampInfo.TYPE_RESOURCE:
                    bitmap = BitmapFactory.decodeResource(mResources, mStampInfo.res_id);
                    break;
                // Any type other than TYPE_RESOURCE reads file_name.
                case ArtStampInfo.TYPE_FILE:
                default:
                    bitmap = BitmapFactory.decodeFile(mStampInfo.file_name);
                    break;
                }

                // set adjusted image data to mBitmap
                mBitmap = getResizedBitmap(bitmap, mSize, mSizeAdjustValue);
                
                // createScaledBitmap may return its source when the size already matches, so only
                // a distinct source is recycled.
                if (bitmap != mBitmap) {
                    bitmap.recycle();
                }
                
                if (mInvert) {
                    createInvertImage();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                LogFilter.e("ArtStamp", "getGraphic() error!");
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                LogFilter.e("ArtStamp", "getGraphic() OutOfMemoryError!");
            }
        }
        return mBitmap;
    }

    /**
     * The next getGraphic decodes again with the current size factor and flip state.
     */
    public void releaseGraphic() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public Coordinates getCoordinates() {
        return mCoordinates;
    }

    /**
     * Only stores the factor; a cached bitmap keeps its size until releaseGraphic is called.
     */
    public void changeImage(float size_adjust_value) {
        mSizeAdjustValue = size_adjust_value;
    }

    /**
     * Before the first decode this is the calcImageSize estimate; afterwards it is the scaled
     * bitmap's width.
     */
    public int getWidth() {
        return mStampWidth;
    }

    public int getHeight() {
        return mStampHeight;
    }
    
    /**
     * Unlike calcImageSize, an unknown level keeps the decoded bitmap's own dimensions before the
     * factor and scale apply. The results are written to mStampWidth and mStampHeight.
     */
    private Bitmap getResizedBitmap(Bitmap bitmap, int size, float adjust_value) {

        // get size of original bitmap
        mStampWidth = bitmap.getWidth();
        mStampHeight = bitmap.getHeight();

        // calculate bitmap size
        switch (size) {
        case 2:
            mStampWidth = (int) (30.0f * mDensity);
            mStampHeight = (int) (30.0f * mDensity);
            break;
        case 3:
            mStampWidth = (int) (50.0f * mDensity);
            mStampHeight = (int) (50.0f * mDensity);
            break;
        case 4:
            mStampWidth = (int) (70.0f * mDensity);
            mStampHeight = (int) (70.0f * mDensity);
            break;
        case 5:
            mStampWidth = (int) (90.0f * mDensity);
            mStampHeight = (int) (90.0f * mDensity);
            break;
        case 1:
            mStampWidth = (int) (10.0f * mDensity);
            mStampHeight = (int) (10.0f * mDensity);
            break;
        default:
            // leave size of original bitmap
            break;
        }

        // adjust bitmap size
        mStampWidth = Math.round(mStampWidth * adjust_value * mCoordinates.getScale());
        mStampHeight = Math.round(mStampHeight * adjust_value * mCoordinates.getScale());

        // create bitmap
        Bitmap b = Bitmap.createScaledBitmap(bitmap, mStampWidth, mStampHeight, true);

        return b;
    }

    /**
     * Replaces mBitmap with a copy of the whole image, transformed by a scale of mInvert_x and
     * mInvert_y.
     */
    private void createInvertImage() {
        Matrix mtx = new Matrix();
        mtx.setScale(mInvert_x, mInvert_y);
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), mtx, true);
    }
    
    public ArrayList<Point> getPointList() {
    	return mPointList;
    }
    
    public ArrayList<Point> getAllPointList() {
    	return mAllPointList;
    }
    
    
    public void setContinuity() {
    	mContinuity = true;
    }
    
    public boolean isContinuity() {
    	return mContinuity;
    }
    
    public boolean isFixed() {
        return mFixed;
    }
    
    public void setFixed(boolean mode){
    	mFixed = mode;
    }
    
    /**
     * Toggles the flag and stores the scale factors. A cached bitmap is transformed at once,
     * whether the flag turned on or off; otherwise the next decode applies the flip.
     */
    public void invert(float x, float y) {
        mInvert = !mInvert;
        mInvert_x = x;
        mInvert_y = y;
        if (mBitmap != null) {
            createInvertImage();
        }
    }
}
