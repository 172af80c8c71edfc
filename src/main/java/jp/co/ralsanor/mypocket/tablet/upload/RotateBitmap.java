package jp.co.ralsanor.mypocket.tablet.upload;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (degrees, a multiple of 90) it is shown at.
 */
public class RotateBitmap {

	private final Bitmap mBitmap;
	private final int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	private boolean isOrientationChanged() {
		return (mRotation / 90) % 2 != 0;
	}

	/** Width as shown, after the rotation. */
	public int getWidth() {
		if (mBitmap == null) return 0;
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	/** Height as shown, after the rotation. */
	public int getHeight() {
		if (mBitmap == null) return 0;
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/** Turns the bitmap about its centre and moves the result to the origin. */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mBitmap != null && mRotation != 0) {
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}
}
