/*
 * Scalable image view for the large thumbnail on the detail screen. It starts a preview when a tap
 * lands on the image itself, and it reports horizontal flings. Both constructors cast the context
 * to DetailInfo, so the view works only inside that screen. The layout size comes from DetailInfo
 * and the bitmap size from the base class.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.ralsanor.mypocket.tablet.common.ImageViewScalable;

/**
 * 大サムネイル画面クラス<br>
 *
 * 大きいサムネイルを表示するイメージビューのクラス
 *
 */
class ImageViewTouch extends ImageViewScalable {

	private final DetailInfo mDetailInfo;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public ImageViewTouch(final Context context) {
		super(context);
		mDetailInfo = (DetailInfo) context;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs アトリビュート
	 */
	public ImageViewTouch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		mDetailInfo = (DetailInfo) context;
	}

	/**
	 * {@inheritDoc}<br>
	 *
	 * サムネイル画像エリアをタップした際に、プレビュー再生を指示する。
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent ev) {
		final int contentWidth = mDetailInfo.getThumbnailLayoutWidth();
		final int contentHeight = mDetailInfo.getThumbnailLayoutHeight();
		final int bitmapWidth = getBitmapWidth();
		final int bitmapHeight = getBitmapHeight();

		final int x = (int) ev.getX();
		final int y = (int) ev.getY();
		// The image is assumed centred in its layout; for example, a width of 800 and a bitmap of
		// 600 give padX 100, so taps with x from 101 to 700 count.
		final int padX = (contentWidth - bitmapWidth) / 2;
		final int padY = (contentHeight - bitmapHeight) / 2;
		if ((padX < x && x <= bitmapWidth + padX) && (padY < y && y <= bitmapHeight + padY)) {
			mDetailInfo.startPreview();
		}

		return super.onSingleTapUp(ev);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		boolean result = false;

		// イベントが発生した場合
		if ((e1 != null) && (e2 != null)) {

			// 現在座標とイベント発生座標の差分を絶対値で比較
			float difX = Math.abs(e2.getX() - e1.getX());
			float difY = Math.abs(e2.getY() - e1.getY());

			// Xの変化のほうが大きい、かつX方向の移動量が100を超える場合
			if ((difX > difY) && (difX > 100)) {
				result = true;
			}
		}

		// The result is returned without calling super.onFling.
		return result;
	}
}
