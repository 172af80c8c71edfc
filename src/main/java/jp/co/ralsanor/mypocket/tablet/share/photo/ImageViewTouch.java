/*
 * Scalable image view that forwards touches, horizontal flings and single taps to the
 * BasePhotoPreview it was created in, turning a left swipe into goNext and a right swipe into
 * goPrev.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.ralsanor.mypocket.tablet.common.ImageViewScalable;

/**
 * 表示することを目的としたImageViewクラス
 */
public class ImageViewTouch extends ImageViewScalable {
    private final BasePhotoPreview mPhotoPrevie;
	
	
	public ImageViewTouch(Context context) {
        super(context);
        // The cast requires the view to be created with a BasePhotoPreview as its context; any
        // other context throws ClassCastException.
        mPhotoPrevie = (BasePhotoPreview)context;
    }
    
    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPhotoPrevie = (BasePhotoPreview)context;
    }

	@Override
    public boolean onTouch(final View v, final MotionEvent event) {
		mPhotoPrevie.onImageTouch(v, event);
    	return super.onTouch(v, event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        boolean ret = false;
        if (e1 != null && e2 != null) {
            float x = Math.abs(e2.getX() - e1.getX());
            float y = Math.abs(e2.getY() - e1.getY());
            // Example: dx 150 with dy 40 passes, dx 90 does not; a passing fling is consumed even
            // when isInside() returns false and no page change happens.
            if (x > y && x > 100) {
                if (isInside()) {
                    if (e1.getX() > e2.getX()) {
                        mPhotoPrevie.goNext();
                    }
                    else {
                        mPhotoPrevie.goPrev();
                    }
                }
                ret = true;
            }
		}

		return ret;
	}

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	mPhotoPrevie.onImageClick(this);    	
    	
    	return super.onSingleTapUp(e);
    }
}
