package jp.co.ralsanor.mypocket.tablet.upload;

import jp.co.ralsanor.mypocket.tablet.scan.easing.Cubic;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a RotateBitmap through two matrices: the base matrix makes the image
 * cover the view, centred (the larger of the two fit scales, as PrintViewActivity computes the
 * print area), and the supplementary matrix holds the user's zoom and pan on top of it.
 */
public class ImageViewTouchBase extends ImageView implements IDisposable {

	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null, 0);
	protected Handler mHandler = new Handler();

	private boolean mPendingReset;
	private Matrix mPendingSupp;

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || mPendingSupp != null || mPendingReset) {
			applyBitmap(mPendingReset, mPendingSupp != null ? mPendingSupp : mSuppMatrix);
		}
	}

	public void setImageRotateBitmapReset(RotateBitmap bitmap, final boolean reset) {
		setImageBitmap(bitmap, reset, null);
	}

	/**
	 * Shows the bitmap; reset clears the user's zoom and pan, supp (if given) replaces them.
	 */
	public void setImageBitmap(RotateBitmap bitmap, boolean reset, Matrix supp) {
		mHandler.removeCallbacksAndMessages(null);
		mBitmapDisplayed = bitmap != null ? bitmap : new RotateBitmap(null, 0);
		super.setImageBitmap(mBitmapDisplayed.getBitmap());
		if (getWidth() <= 0) {
			mPendingReset = reset;
			mPendingSupp = supp != null ? new Matrix(supp) : null;
			return;
		}
		applyBitmap(reset, supp);
	}

	private void applyBitmap(boolean reset, Matrix supp) {
		mPendingReset = false;
		mPendingSupp = null;
		mBaseMatrix.reset();
		if (mBitmapDisplayed.getBitmap() != null) {
			float vw = getWidth(), vh = getHeight();
			float w = mBitmapDisplayed.getWidth(), h = mBitmapDisplayed.getHeight();
			float scale = Math.max(vw / w, vh / h);
			mBaseMatrix.set(mBitmapDisplayed.getRotateMatrix());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate((vw - w * scale) / 2F, (vh - h * scale) / 2F);
		}
		if (supp != null) {
			mSuppMatrix.set(supp);
		} else if (reset) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** A copy of the user's zoom and pan. */
	public Matrix getSuppMatrix() {
		return new Matrix(mSuppMatrix);
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/** Up to four times the image's own pixel size on screen, and never below the cover scale. */
	public float getMaxZoom() {
		if (mBitmapDisplayed.getBitmap() == null || getWidth() <= 0) return 1f;
		float fw = (float) mBitmapDisplayed.getWidth() / getWidth();
		float fh = (float) mBitmapDisplayed.getHeight() / getHeight();
		return Math.max(1f, Math.min(fw, fh) * 4);
	}

	protected void onZoom(float scale) {
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	public void zoomTo(float scale, float centerX, float centerY) {
		float maxZoom = getMaxZoom();
		if (scale > maxZoom) scale = maxZoom;
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		onZoom(getScale());
	}

	/** Zooms to the scale over durationMs, easing out (Cubic). */
	public void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final float change = Math.min(scale, getMaxZoom()) - oldScale;
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float time = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(Cubic.easeOut(time, oldScale, change, durationMs), centerX, centerY);
				if (time < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	public void scrollBy(float x, float y) {
		mSuppMatrix.postTranslate(x, y);
		setImageMatrix(getImageViewMatrix());
	}

	/** Pans by (x, y) over durationMs, easing out (Cubic). */
	public void scrollBy(final float x, final float y, final double durationMs) {
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			float oldX = 0, oldY = 0;

			public void run() {
				float time = (float) Math.min(durationMs, System.currentTimeMillis() - startTime);
				float newX = Cubic.easeOut(time, 0, x, (float) durationMs);
				float newY = Cubic.easeOut(time, 0, y, (float) durationMs);
				scrollBy(newX - oldX, newY - oldY);
				oldX = newX;
				oldY = newY;
				if (time < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	/** Stops running animations and lets go of the shown bitmap (its owner recycles it). */
	@Override
	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
		mBitmapDisplayed = new RotateBitmap(null, 0);
		super.setImageBitmap(null);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		dispose();
	}
}
