/*
 * Image view for the photo previewer. Every touch first asks the hosting PhotoPreview to fade its
 * controls in, then hands the event to the scalable face view. A mostly horizontal fling is turned
 * into next-image or previous-image navigation.
 */
package jp.co.ralsanor.mypocket.tablet.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.ralsanor.mypocket.tablet.common.FaceImageViewScalable;

/**
 * タッチスクリーンに反応するImageView
 */
class ImageViewTouch extends FaceImageViewScalable {

	/** PhotoPreviewオブジェクト */
	private final PhotoPreview mImagePreview;

	/**
	 * コンストラクタ
	 *
	 * @param context
	 */
	public ImageViewTouch(Context context) {
		super(context);
		// The context is cast to PhotoPreview, so this view can only be inflated inside that
		// activity; any other context throws ClassCastException.
		this.mImagePreview = (PhotoPreview) context;
	}

	/**
	 * コンストラクタ
	 *
	 * @param context
	 * @param attrs
	 */
	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mImagePreview = (PhotoPreview) context;
	}


	/* タッチ時にコントロールをフェードインしてから親メソッドを実行する */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	mImagePreview.controlFadeIn();
    	return super.onTouch(v, event);
    }


	/** フリックと判定する最小移動量 */
	private static final int LIMIT_MOVE = 100;

	/**
	 * 横方向のフリックで前後の画像へ移動する
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if( e1 == null || e2 == null ) return false;

		float xMove = Math.abs(e2.getX() - e1.getX());
		float yMove = Math.abs(e2.getY() - e1.getY());
		// The horizontal travel must beat both the vertical travel and LIMIT_MOVE. For example, dx
		// 150 and dy 40 counts as a fling, while dx 90 does not.
		if (xMove > yMove && xMove > LIMIT_MOVE) {
			// Navigation happens only when isInside() holds, but a qualifying horizontal fling is
			// consumed (returns true) either way.
			if(isInside()) {
				// A start x greater than the end x means a leftward swipe, which shows the next
				// image.
				if (e1.getX() > e2.getX()) {
					// 左方向にフリック
					mImagePreview.goNextImage();
				} else {
					// 右方向にフリック
					mImagePreview.goPrevImage();
				}
			}
			return true;
		}
		return false;
	}
}
