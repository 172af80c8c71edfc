/*
 * Draws an on-screen editing frame for placing an image: a region view, a corner handle and a
 * left-side invert button, all children of one FrameLayout. Dragging the region moves the region
 * and the handle together. Dragging the handle rotates and resizes the region about its centre,
 * within a minimum and maximum scale. Touch handling only writes target Rects and the current
 * LayoutInfo, then calls requestLayout so onLayout places the children, and then notifies the
 * listener. setBase fixes the base size that every scale is measured against, and callbacks fire
 * only between startEdit and stopEdit.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class LayoutEditor extends FrameLayout {
	/**
	 * onLayoutChanged receives the live base and current LayoutInfo objects and the stored Rects,
	 * which later edits keep changing in place.
	 */
	public interface OnLayoutChangedListener {
		void onInvertHorizontal();
		void onLayoutChanged(LayoutInfo baseInfo, LayoutInfo newInfo, Rect regionRect, Rect handleRect, Rect invertLeftRect);
	}
	
	private OnLayoutChangedListener mListener = null;
	private Rect mHandleRect = null;
	private Rect mRegionRect = null;
	private Rect mInverterLeftRect = null;
	
	/**
	 * Limits on the current scale, compared inclusively against the region width divided by
	 * mBaseSize during a handle drag; they can be set directly or through the setters below.
	 */
	public float mMinScale = 1.0f;
	public float mMaxScale = 5.0f;
	/**
	 * Unscaled region width in pixels, set by setBase as width divided by scale; a 300 px region
	 * at scale 1.5 gives 200.
	 */
	private int mBaseSize;
	
	/**
	 * class LayoutInfo
	 * レイアウト情報
	 */
	class LayoutInfo{
		/**
		 * Top-left corner of the region, in this editor's own coordinates.
		 */
		public int y = 0;
		public int x = 0;
		public float scale = 1.0f;		// 拡大率
		/**
		 * Set during a handle drag from calcDegree plus mDegreeOffset.
		 */
		public float degree = 0.0f;		// 角度
		public LayoutInfo(){
			;
		}
	}
	
	private LayoutInfo mBaseInfo;
	private LayoutInfo mCurInfo;
	
	/**
	 * Ids given to the three children in init; onTouch switches on them to tell the handle from
	 * the region.
	 */
	private final int VIEW_ID_HANDLE = 0;
	private final int VIEW_ID_REGION = 1;
	private final int VIEW_ID_INVERT = 2;
	
	/**
	 * Half-sizes of the invert button in dp, converted to pixels in init.
	 */
	private final int DEFAULT_INVERT_HALF_WIDTH = 10;
	private final int DEFAULT_INVERT_HALF_HEIGHT = 20;
	
	private View mEditRegion;
	private View mEditHandle;
	private View mEditInverterLeft;
	private int mInvertHalfWidth;
	private int mInvertHalfHeight;
	
	private Context mContext;
	/**
	 * Gates both listener notifications and invert clicks.
	 */
	private boolean mIsEditing;
	
	/**
	 * Geometry helper for the rotate-and-resize math: a line through p1 and p2, treated as
	 * infinite, as a ray from p1, or as a segment, depending on its type.
	 */
	static class Line
	{
		enum LineType 
		{
			STRAIGHT,
			HALF,
			SEGMENT;
		}
		
		public PointF p1;
		public PointF p2;
		public LineType type;
		
		public Line(PointF p1, PointF p2) 
		{
			this(p1, p2, LineType.STRAIGHT);
		}
		
		public Line(PointF p1, PointF p2, LineType type)
		{
			this.p1 = p1;
			this.p2 = p2;

			// A null type falls back to STRAIGHT, so validateIntersect and toString never see
			// null.
			if (type == null) 
			{
				type = LineType.STRAIGHT;
			}

			this.type = type;
		}

		/**
		 * 線分間の交点を求める
		 * @param line 線分
		 * @return 交点の座標
		 */
		public PointF getIntersectionPoint(Line line)
		{
			// Solves p1 + s·v1 = line.p1 + t·v2 with cross products, and parallel lines, whose
			// cross product is zero, return null. For (0,0)->(2,0) and (1,-1)->(1,1), v1 = (2,0)
			// and v2 = (0,2), so s = -2 / -4 = 0.5 and t = 0.5, giving (1,0). The point is written
			// into this line's p1 and that same object is returned.
			PointF retVal = null;
			
			PointF vec1 = getVector();
			PointF vec2 = line.getVector();
			
			if (cross(vec1, vec2) != 0)
			{
				float s = cross(vec2, subtract(line.p1, this.p1)) / cross(vec2, vec1);
				float t = cross(vec1, subtract(this.p1, line.p1)) / cross(vec1, vec2);
				
				if (this.validateIntersect(s) && line.validateIntersect(t))
				{
					vec1.x *= s;
					vec1.y *= s;

					this.p1.set(this.p1.x + vec1.x, this.p1.y + vec1.y);
					
					retVal = this.p1;
				}
			}
			
			return retVal;
		}
		
		/**
		 * 2つの線分の角度(ラジアン)を求める
		 * @param line 線分
		 * @return 角度(ラジアン)
		 */
		public float getAngle(Line line)
		{
			PointF v1 = this.getVector();
			PointF v2 = line.getVector();

			// Signed angle from this line's direction to the other's, as atan2 of cross over dot,
			// in radians between -π and π. For (1,0) and (0,1) the cross is 1 and the dot 0,
			// giving π/2.
			return (float) Math.atan2((v1.x * v2.y) - (v1.y * v2.x), (v1.x * v2.x) + (v1.y * v2.y));
		}
		
		/**
		 * 線分の長さを取得する
		 * @return 線分の長さ
		 */
		public float getDistance()
		{
			float dx = p2.x - p1.x;
			float dy = p2.y - p1.y;
			return FloatMath.sqrt(dx * dx + dy * dy);
		}
		
		/**
		 * 線分を表すベクトルを取得する
		 * @return 線分を表すベクトル
		 */
		public PointF getVector()
		{
			return new PointF(p2.x - p1.x, p2.y - p1.y);
		}
		
		public PointF subtract(PointF vec1, PointF vec2)
		{
			return new PointF(vec1.x - vec2.x, vec1.y - vec2.y);
		}

		/**
		 * STRAIGHT accepts any parameter, HALF needs s >= 0 and SEGMENT needs 0 <= s <= 1.
		 */
		private boolean validateIntersect(float s)
		{
			boolean retFlg = true;

			if (LineType.HALF.equals(this.type))
			{
				if (!(0 <= s))
				{
					retFlg = false;
				}
			}
			else if (LineType.SEGMENT.equals(this.type))
			{
				if (!(0 <= s && s <= 1))
				{
					retFlg = false;
				}
			}
			
			return retFlg;
		}

		/**
		 * Z component of the 2D cross product; zero when the vectors are parallel.
		 */
		private float cross(PointF vec1, PointF vec2)
		{
			return vec1.x * vec2.y - vec1.y * vec2.x;
		}

		/**
		 * The arrows show which ends extend: a leading one for STRAIGHT, and a trailing one for
		 * STRAIGHT and HALF.
		 */
		@Override
		public String toString() 
		{

			String retStr = "";

			if (LineType.STRAIGHT.equals(this.type))
			{
				retStr += "---> ";
			}

			retStr += "(" + p1.x + ", " + p1.y + ") ---> (" + p2.x + ", " + p2.y + ")";

			if (LineType.STRAIGHT.equals(this.type) || LineType.HALF.equals(this.type))
			{
				retStr += " --->";
			}

			return retStr;
		}

	}
	
	/**
	 * Rotation added on top of the measured handle angle; reset to zero by setBase and accumulated
	 * by setDegreeOffset.
	 */
	private float mDegreeOffset = 0.0f;
	
	public LayoutEditor(Context context){
		super(context);
		mContext = context;
		init();
	}
	
	public LayoutEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}
	
	public LayoutEditor(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	public void startEdit(){
		mIsEditing = true;
		setVisibility(View.VISIBLE);
	}
	
	public void stopEdit(){
		mIsEditing = false;
		setVisibility(View.INVISIBLE);
	}
	
	public boolean isEditing(){
		return mIsEditing;
	}
	
	/**
	 * 初期化
	 */
	private void init(){
		// Sizes are given in dp and scaled by display density; at density 1.5 the 40 dp handle is
		// 60 px and the invert button is 30 by 60 px.
		float tmpDensity = getContext().getResources().getDisplayMetrics().density;
		
		int handleWidth = (int) (40 * tmpDensity);
		int handleHeight = (int) (40 * tmpDensity);
		mInvertHalfWidth = (int) (DEFAULT_INVERT_HALF_WIDTH * tmpDensity);
		mInvertHalfHeight = (int) (DEFAULT_INVERT_HALF_HEIGHT * tmpDensity);
		
		// 編集領域
		mEditRegion = new ImageView(mContext);
		mEditRegion.setId(VIEW_ID_REGION);
		mEditRegion.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		// 編集ハンドル
		mEditHandle = new ImageView(mContext);
		mEditHandle.setId(VIEW_ID_HANDLE);
		mEditHandle.setLayoutParams(new FrameLayout.LayoutParams(handleWidth, handleHeight));
		
		// 左反転ボタン
		mEditInverterLeft = new View(mContext);
		mEditInverterLeft.setId(VIEW_ID_INVERT);
		mEditInverterLeft.setLayoutParams(new FrameLayout.LayoutParams((mInvertHalfWidth << 1), mInvertHalfHeight << 1));
		mEditInverterLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsEditing){
					if(mListener != null){
						mListener.onInvertHorizontal();
					}
				}
			}
		});
		
		// タッチリスナーの生成と登録
		MyOnTouchListener touch_listener = new MyOnTouchListener();
		// A single listener instance serves both views, so its saved down offsets are shared
		// between them.
		mEditHandle.setOnTouchListener(touch_listener);
		mEditRegion.setOnTouchListener(touch_listener);
		
		// 各種Viewの追加
		this.addView(mEditRegion);
		this.addView(mEditHandle);
		this.addView(mEditInverterLeft);
		
		mBaseInfo = new LayoutInfo();
		mCurInfo = new LayoutInfo();
		mIsEditing = false;
	}
	
	public void setMinScale(float scale){
		mMinScale = scale;
	}
	
	public void setMaxScale(float scale){
		mMaxScale = scale;
	}
	
	/**
	 * オプション：リスナー
	 * @param listener リスナー
	 */
	public void setListener(OnLayoutChangedListener listener){
		mListener = listener;
	}
	
	/**
	 * 基準となるパラメータを設定する
	 * @param l left座標
	 * @param t top座標
	 * @param r right座標
	 * @param b bottom座標
	 * @param scale 拡大率
	 * @param degree 角度
	 */
	public void setBase(int l, int t, int r, int b, float scale, float degree){
		// The listener only hears of this call while editing.
		int width = r - l;
		int height = b - t;
		
		// 編集範囲のセット
		setRegionRect(l, t, l + width, t + height);
		
		mDegreeOffset = 0.0f;
		
		// 基準となるLayoutInfoの値の設定
		mBaseInfo.x = l;
		mBaseInfo.y = t;
		mBaseInfo.scale = scale;
		mBaseInfo.degree = degree;
		
		// The int cast truncates: width 250 at scale 1.5 gives 166.
		mBaseSize = (int) (width / scale);
		
		// mCurInfo starts from the same values but stays a separate object, so later drags leave
		// the values passed as baseInfo as set here.
		mCurInfo.x = l;
		mCurInfo.y = t;
		mCurInfo.scale = scale;
		mCurInfo.degree = degree;
		
		// ハンドルの位置
		Rect handle_r = new Rect();
		mEditHandle.getHitRect(handle_r);
		// Centres the handle on the region's bottom-right corner (r, b), the same corner
		// calcDegree measures from, so a handle left there reads 0 degrees.
		l = r - handle_r.width() / 2;
		t = b - handle_r.height() / 2;
		r = l + handle_r.width();
		b = t + handle_r.height();
		
		setHandleRect(l, t, r, b);
		
		// layoutの変更通知
		notifyOnLayoutChanged();
		
		requestLayout();
	}
	
	/**
	 * Adds to both the offset and the current degree, with no notification or layout; two calls
	 * with 90 leave an offset of 180.
	 */
	public void setDegreeOffset(float degree){
		mDegreeOffset += degree;
		mCurInfo.degree += degree;
	}
	
	public void setBase(int center_x, int center_y){
		
	}
	
	public LayoutInfo getLayoutInfo(){
		// Returns the live current info, not a copy, so later drags change its fields.
		return mCurInfo;
	}
	
	/**
	 * 外部にlayoutが変更されたことを通知する
	 */
	private void notifyOnLayoutChanged(){
		if(mIsEditing){
			if(mListener != null){
				mListener.onLayoutChanged(mBaseInfo, mCurInfo, mRegionRect, mHandleRect, mInverterLeftRect);
			}
		}
	}
	
	/**
	 * ハンドルのレイアウトする(内部使用)<br>
	 * requestLayout()が必要<br>
	 * notifyOnLayoutChanged()が必要
	 * @param l Left
	 * @param t Top
	 * @param r Right
	 * @param b Bottom
	 */
	private void setHandleRect(int l, int t, int r, int b){
		// After the first call the same Rect is reused, so Rects handed to the listener update in
		// place.
		if(mHandleRect == null){
			mHandleRect = new Rect();
		}
		mHandleRect.set(l, t, r, b);
	}
	
	/**
	 * 編集領域のレイアウトする(内部使用)<br>
	 * requestLayout()が必要<br>
	 * notifyOnLayoutChanged()が必要
	 * @param l Left
	 * @param t Top
	 * @param r Right
	 * @param b Bottom
	 */
	private void setRegionRect(int l, int t, int r, int b){
		if(mRegionRect == null){
			mRegionRect = new Rect();
		}
		mRegionRect.set(l, t, r, b);
		
		// Vertical centre of the region, where the invert button sits centred on the left edge;
		// for t 100 and b 300, c is 200.
		int c = t + ((b - t) >> 1);
		setInverterLeftRect(l - mInvertHalfWidth, c - mInvertHalfHeight, l + mInvertHalfWidth, c + mInvertHalfHeight);
	}
	
	/**
	 * 左反転ボタンのレイアウトする(内部使用)<br>
	 * requestLayout()が必要<br>
	 * notifyOnLayoutChanged()が必要
	 * @param l Left
	 * @param t Top
	 * @param r Right
	 * @param b Bottom
	 */
	private void setInverterLeftRect(int l, int t, int r, int b){
		if(mInverterLeftRect == null){
			mInverterLeftRect = new Rect();
		}
		mInverterLeftRect.set(l, t, r, b);
	}
	
	/**
	 * 画像の傾きを計算して（補正されていない画像データ）その角度を返す
	 */
	private float calcDegree(){
		Rect r = new Rect();
		mEditRegion.getHitRect(r);
		
		LayoutEditor.Line line_base = new LayoutEditor.Line(
				new PointF(r.left + r.width() / 2, r.top + r.height() / 2),
				new PointF(r.right, r.bottom));
		
		LayoutEditor.Line line_target = new LayoutEditor.Line(
				new PointF(r.left + r.width() / 2, r.top + r.height() / 2),
				new PointF(mEditHandle.getLeft() + mEditHandle.getWidth() / 2,
						mEditHandle.getTop() + mEditHandle.getHeight() / 2));

		// Angle from the centre-to-corner line to the centre-to-handle line, in degrees between
		// -180 and 180.
		float degree = (float)(line_base.getAngle(line_target) * 180.0f / Math.PI);
		
		return degree;
	}
	
	/**
	 * down_x and down_y hold the finger's offset from the region's top-left; they are set on
	 * ACTION_DOWN over the region and used by each later region move.
	 */
	private class MyOnTouchListener implements OnTouchListener{
		private int down_x;
		private int down_y;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 位置の取得
			int raw_x = (int)event.getRawX();
			int raw_y = (int)event.getRawY();
			
			// LayoutEditor自身の現在の位置
			int[] pos = new int[2];
			getLocationOnScreen(pos);
			
			// LayoutEditorでの座標
			int x = raw_x - pos[0];
			int y = raw_y - pos[1];
			
			// イベント種別で分岐
			switch(event.getAction()){
			// 押したとき
			case MotionEvent.ACTION_DOWN:
				
				// 編集枠のタッチなら相対位置を算出する
				if(v.getId() == VIEW_ID_REGION){
					Rect r = new Rect();
					mEditRegion.getHitRect(r);
					// Keeps the grabbed point under the finger instead of snapping the region's
					// top-left to it.
					down_x = x - r.left;
					down_y = y - r.top;
				}
				
				break;
			// ドラッグ中
			case MotionEvent.ACTION_MOVE:
				switch(v.getId()){
				
				// ハンドルのタッチ
				case VIEW_ID_HANDLE:
				{
					// 変更後のハンドルの配置を計算する
					int handle_width = mEditHandle.getWidth() / 2;
					int handle_height = mEditHandle.getHeight() / 2;
					
					int l, t, r, b; 
					
					l = x - handle_width;
					t = y - handle_height;
					r = l + mEditHandle.getWidth();
					b = t + mEditHandle.getHeight();
					
					setHandleRect(l, t, r, b);

					// 角度計算
					mCurInfo.degree = calcDegree();
					
					// 角度を0～360にあわせる
					if(mCurInfo.degree < 0){
						// A negative angle is shifted up before the offset is added and the sum
						// wrapped; -30 with offset 90 becomes 330, then 420 % 360 = 60.
						mCurInfo.degree += 360.0f;
					}
					mCurInfo.degree = (mCurInfo.degree + mDegreeOffset) % 360.0f;
					
					Rect r_edit_region = new Rect();
					mEditRegion.getHitRect(r_edit_region);
					
					PointF src_p1 = new PointF(r_edit_region.left + r_edit_region.width() / 2, r_edit_region.top + r_edit_region.height() / 2);
					PointF src_p2 = new PointF(r_edit_region.right, r_edit_region.bottom);
					PointF trg_p = new PointF(mEditHandle.getWidth() / 2 + l, mEditHandle.getHeight() / 2 + t);
					LayoutEditor.Line src_line = new LayoutEditor.Line(src_p1, src_p2);
					LayoutEditor.Line trg_line = new LayoutEditor.Line(src_p1, trg_p);
					
					// Scale relative to the current size: the centre-to-handle distance over the
					// centre-to-corner distance. A 200 by 100 region has a 111.8 px corner
					// distance, so a handle 167.7 px away gives 1.5 and a new width of 300.
					float scale = trg_line.getDistance() / src_line.getDistance();
					
					int new_w = Math.round(r_edit_region.width() * scale);
					float edit_scale = (float)new_w / mBaseSize;
					
					if(edit_scale >= mMaxScale){
						// At a limit the width comes from the base size, and scale is recomputed
						// from it so the height keeps the aspect ratio; with a base of 200 and a
						// maximum of 5 the width stops at 1000.
						new_w = Math.round(mBaseSize * mMaxScale);
						scale = (float)new_w / r_edit_region.width();
					}
					else if(edit_scale <= mMinScale){
						new_w = Math.round(mBaseSize * mMinScale);
						scale = (float)new_w / r_edit_region.width();
					}
					
					int new_h = Math.round(r_edit_region.height() * scale);
					// Taken from the rounded width, so it can differ slightly from edit_scale.
					mCurInfo.scale = (float)new_w / mBaseSize;
					mEditRegion.getLayoutParams().width = new_w;
					mEditRegion.getLayoutParams().height = new_h;
					
					// Half the width change, applied to the left and right sides, and half the
					// height change to the top and bottom, so the centre stays put. Going from 200
					// to 300 px gives 50. Integer division drops an odd pixel.
					int diff = (new_w - r_edit_region.width()) / 2;
					int diff_h = (new_h - r_edit_region.height()) / 2;
					
					setRegionRect(
							r_edit_region.left - diff,
							r_edit_region.top - diff_h,
							r_edit_region.right + diff,
							r_edit_region.bottom + diff_h);
					
					mCurInfo.x = r_edit_region.left - diff;
					mCurInfo.y = r_edit_region.top - diff_h;
					
					// レイアウトの要求
					LayoutEditor.this.requestLayout();
					// 外部への通知
					notifyOnLayoutChanged();
				}
				break;
				
				// 編集領域のタッチ
				case VIEW_ID_REGION:
				{
					// Layout params are kept equal to the region Rect by the handle branch and by
					// onLayout.
					int region_width = mEditRegion.getLayoutParams().width;
					int region_height = mEditRegion.getLayoutParams().height;
					
					int l, t, r, b;
					l = x - down_x;
					t = y - down_y;
					r = l + region_width;
					b = t + region_height;
					
					// How far the region moves from its laid-out position; the handle is shifted
					// by the same amount below so it stays on the corner.
					int diff_x = l - mEditRegion.getLeft();
					int diff_y = t - mEditRegion.getTop();
					
					setRegionRect(l, t, r, b);
					
					mCurInfo.x = l;
					mCurInfo.y = t;
					
					Rect handle_r = new Rect();
					mEditHandle.getHitRect(handle_r);
					
					l = handle_r.left + diff_x;
					t = handle_r.top + diff_y;
					r = handle_r.right + diff_x;
					b = handle_r.bottom + diff_y;
					
					setHandleRect(l, t, r, b);
					
					LayoutEditor.this.requestLayout();
					notifyOnLayoutChanged();
					
				}
				break;
				}
				break;
				
			} // End of switch
			
			// 判定はTrueとする
			return true;
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// FrameLayout places the children first, and the explicit layout calls after it override
		// those positions with the stored Rects.
		super.onLayout(changed, left, top, right, bottom);
		if(mHandleRect != null){
			mEditHandle.layout(mHandleRect.left, mHandleRect.top, mHandleRect.right, mHandleRect.bottom);
		}
		
		if(mRegionRect != null){
			// Keeps the layout params in step with the Rect, so the next measure pass uses the
			// same size.
			mEditRegion.getLayoutParams().width = mRegionRect.width();
			mEditRegion.getLayoutParams().height = mRegionRect.height();
			mEditRegion.layout(mRegionRect.left, mRegionRect.top, mRegionRect.right, mRegionRect.bottom);
		}
		
		if(mInverterLeftRect != null){
			mEditInverterLeft.layout(mInverterLeftRect.left, mInverterLeftRect.top, mInverterLeftRect.right, mInverterLeftRect.bottom);
		}
	}
}
