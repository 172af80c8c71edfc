/*
 * Builds a horizontal pen palette: init inflates R.layout.pen_menu into this view, then adds one
 * clickable cell per pen size and per colour. Each cell is a FrameLayout whose id is its table
 * index; it holds an image plus an ItemFrame that is visible only while that cell is selected.
 * Size and colour clicks hide the previous cell's frame, show the new one, update mSize or mColor,
 * and report both current values plus mMaskFilter to the registered OnSelectPenListener. The mode
 * and undo buttons forward to their own callbacks, and release recycles the bitmaps kept in
 * fields.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

// ペン用メニュー
public class HorizontalMenuPen extends LinearLayout{

	private Context mContext;
	/**
	 * Stays null until setListener is called; each notify method checks it before calling.
	 */
	private OnSelectPenListener mListener = null;

	// ペンの色
	public static final int COLOR_ITEM_NUM = 28;
	/**
	 * Indexed by cell id; only the entry also held in mPreSelectedColor is visible.
	 */
	private ItemFrame[] mColorHilightFrames = new ItemFrame[COLOR_ITEM_NUM];
	private ItemFrame mPreSelectedColor = null;
	private int mColorItemWidth;
	private int mColorItemHeight;
	// ペンのサイズ
	public static final int SIZE_ITEM_NUM = 6;
	private ItemFrame[] mSizeHilightFrames = new ItemFrame[SIZE_ITEM_NUM];
	private ItemFrame mPreSelectedSize = null;
	private int mSizeItemWidth;
	private int mSizerItemHeight;

	// ペンのサイズ定義
	private static final int[] mSizeTable = {
		3, 6, 9, 12, 15, 18
	};
	/**
	 * Parallel to mSizeTable, so index i gives both the stroke size and its icon; the first icon's
	 * bounds size every size highlight frame.
	 */
	private static final int[] mSizeImageResIds = {
		R.drawable.pen_size_1,
		R.drawable.pen_size_2,
		R.drawable.pen_size_3,
		R.drawable.pen_size_4,
		R.drawable.pen_size_5,
		R.drawable.pen_size_6
	};

	// ペンの色定義
	private static final int[] mColorTable = {
		-1, -1123148, -483794, -2016396, -6128713, -10841175, -12473957, -8355452,

		-9890, -957919, -3265974, -5683814, -13197094, -9982908, -16711423, -7179941,

		-4039367, -5431517, -8900462, -14921566, -16154560, -737089, -671579, -66119,

		-1970758, -4399685, -4595465, -4673580
	};
	private int mColor;
	private int mSize;
	/**
	 * Nothing in this class sets it to anything but null; it is passed as is to onSelectPen and
	 * getMaskFilter.
	 */
	private MaskFilter mMaskFilter;
	/**
	 * Fully transparent template that initColorItems copies once per colour cell.
	 */
	private Bitmap mTransParentImage = null;
	/**
	 * Holds the copy made for the most recently built colour cell.
	 */
	private Bitmap color_image = null;

	// ボタン
	private OnChangeMode mOnChangeMode =new OnChangeMode();
	private OnUndo mOnUndo =new OnUndo();

	private OnClickSizeItem mOnClickSizeItem =new OnClickSizeItem();
	private OnClickColorItem mOnClickColorItem =new OnClickColorItem();

	public HorizontalMenuPen(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public HorizontalMenuPen(Context context, AttributeSet attrs){
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init(){
		float tmpDensity = getContext().getResources().getDisplayMetrics().density;
		// Colour cells are 40 dp square; at density 2.0 this gives 80 px.
		mColorItemWidth  = (int)(40 * tmpDensity);
		mColorItemHeight = (int)(40 * tmpDensity);

		// レイアウトをロードする
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// With this as root, the inflated views are attached here and the returned view is this
		// menu, so findViewById searches the whole menu.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pen_menu, this);

		LinearLayout size_item_layout =  (LinearLayout)layout.findViewById(R.id.layout_pen_size);
		LinearLayout color_item_layout = (LinearLayout)layout.findViewById(R.id.layout_pen_color);

		if (color_image != null) {
			color_image.recycle();
			color_image = null;
		}
		if (mTransParentImage != null) {
			mTransParentImage.recycle();
			mTransParentImage = null;
		}

		// 追加ボタンの処理
		layout.findViewById(R.id.pen_change_keyboard).setOnClickListener(mOnChangeMode);
		layout.findViewById(R.id.pen_undo).setOnClickListener(mOnUndo);

		// ペンのサイズを設定
		BitmapFactory.Options bmpOption = new BitmapFactory.Options();
		// Reads only the image dimensions; no pixels are decoded.
		bmpOption.inJustDecodeBounds = true;

		BitmapFactory.decodeResource(getResources(), mSizeImageResIds[0], bmpOption);

		// decodeResource fills inDensity with the resource's density and inTargetDensity with the
		// screen's, so this converts to screen pixels: a 30 px icon from a 160 dpi folder on a 320
		// dpi screen gives 60 px.
		mSizeItemWidth  = bmpOption.outWidth*bmpOption.inTargetDensity / bmpOption.inDensity;
		mSizerItemHeight = bmpOption.outHeight*bmpOption.inTargetDensity / bmpOption.inDensity;

		// The loop index doubles as the view id, which OnClickSizeItem uses to index
		// mSizeHilightFrames and mSizeTable.
		for(int i=0;i<SIZE_ITEM_NUM;i++) {
			initSizeItems(i, size_item_layout, i, mSizeImageResIds[i]);
		}


		// ペンの色を設定
		mTransParentImage = Bitmap.createBitmap(mColorItemWidth, mColorItemHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(mTransParentImage);
		// A transparent background means each copy starts empty before its swatch is drawn.
		canvas.drawColor(0x00000000);

		for(int i=0;i<COLOR_ITEM_NUM;i++) {
			initColorItems(i, color_item_layout, i);
		}

		// 初期値を設定
		mColor = mColorTable[0];
		mSize = mSizeTable[0];
		mMaskFilter = null;
	}

	// ペンのサイズテーブルを初期化
	private void initSizeItems(int item_index, LinearLayout parent, int res_id, int image_res_id){
		//アイコン
		ImageView image = new ImageView(mContext);
		image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		image.setImageResource(image_res_id);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		// 選択状態表示用
		FrameLayout frame_layout = new FrameLayout(mContext);
		frame_layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The id must equal the index into mSizeTable and mSizeHilightFrames, because
		// OnClickSizeItem reads it back as that index.
		frame_layout.setId(res_id);
		frame_layout.setOnClickListener(mOnClickSizeItem);
		frame_layout.addView(image);
		mSizeHilightFrames[item_index] = new ItemFrame(mContext);
		mSizeHilightFrames[item_index].setLayoutParams(new FrameLayout.LayoutParams(mSizeItemWidth, mSizerItemHeight));
		// Added after the image, so the FrameLayout draws it on top.
		frame_layout.addView(mSizeHilightFrames[item_index]);

		//初期選択状態を設定
		if (item_index == 0) {
			// Seeds the previous-selection pointer so the first click can hide this frame.
			mPreSelectedSize = mSizeHilightFrames[item_index];
			mSizeHilightFrames[item_index].setVisibility(View.VISIBLE);
		} else {
			mSizeHilightFrames[item_index].setVisibility(View.INVISIBLE);
		}

		parent.addView(frame_layout);
	}

	// ペンテーブルを初期化
	private void initColorItems(int item_index, LinearLayout parent, int res_id){
		//Imageの作成
		ImageView image = new ImageView(mContext);
		FrameLayout frame_layout = new FrameLayout(mContext);
		frame_layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		frame_layout.setId(res_id);
		frame_layout.setOnClickListener(mOnClickColorItem);

		frame_layout.addView(image);

		// The swatch is inset by 10 px so the full-size highlight frame shows around it; with 80
		// px cells the swatches are 70 px.
		FrameLayout.LayoutParams iv_param = new FrameLayout.LayoutParams(mColorItemWidth - 10, mColorItemHeight - 10);
		iv_param.gravity = Gravity.CENTER;
		image.setLayoutParams(iv_param);

		// 選択状態表示用
		mColorHilightFrames[item_index] = new ItemFrame(mContext);
		mColorHilightFrames[item_index].setLayoutParams(new FrameLayout.LayoutParams(mColorItemWidth, mColorItemHeight));
		frame_layout.addView(mColorHilightFrames[item_index]);

		// ペンの色のImageを設定
		Paint p = new Paint();
		p.setColor(mColorTable[item_index]);
		p.setStyle(Paint.Style.FILL);

		// Each swatch gets its own mutable copy of the template, filled with its table colour; the
		// field keeps only the latest copy.
		color_image = mTransParentImage.copy(Bitmap.Config.ARGB_8888, true);
		final Canvas canvas = new Canvas(color_image);
		canvas.drawRect(new Rect(0,0,mColorItemWidth,mColorItemWidth), p);

		image.setImageBitmap(color_image);
		image.setScaleType(ImageView.ScaleType.FIT_XY);

		//初期選択状態を設定
		if (item_index == 0) {
			mPreSelectedColor = mColorHilightFrames[item_index];
			mColorHilightFrames[item_index].setVisibility(View.VISIBLE);
		} else {
			mColorHilightFrames[item_index].setVisibility(View.INVISIBLE);
		}
		parent.addView(frame_layout);
	}

	// モード変更ボタンクリック
	private class OnChangeMode implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			notifyOnChangeMode();
		}
	};

	// 元に戻すボタンクリック
	private class OnUndo implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			notifyOnUndo();
		}
	};

	// サイズ変更ボタンクリック
	private class OnClickSizeItem implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// 前の選択項目のハイライトを消す
			if (mPreSelectedSize != null) {
				mPreSelectedSize.setVisibility(View.INVISIBLE);
			}
			// 選択項目をハイライト表示
			mSizeHilightFrames[v.getId()].setVisibility(View.VISIBLE);
			mPreSelectedSize = mSizeHilightFrames[v.getId()];

			// Colour is left unchanged and both current values are sent; for example, picking the
			// third size sends mColor with size 9.
			mSize = mSizeTable[v.getId()];
			notifyOnClick(mColor, mSize);
		}
	};

	// 色変更ボタンクリック
	private class OnClickColorItem implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			// 前の選択項目のハイライトを消す
			if (mPreSelectedColor != null) {
				mPreSelectedColor.setVisibility(View.INVISIBLE);
			}
			// 選択項目をハイライト表示
			mColorHilightFrames[v.getId()].setVisibility(View.VISIBLE);
			mPreSelectedColor = mColorHilightFrames[v.getId()];

			// Size keeps its last value, so picking cell 0 sends mColorTable[0] with the current
			// mSize.
			mColor = mColorTable[v.getId()];
			notifyOnClick(mColor, mSize);
		}
	};


	// ----------------- コールバック処理 ----------------
	//変更リスナー
	//Callback
	public interface OnSelectPenListener {
		void onChangeMode();
		void onUndo();
		/**
		 * view is this menu, and maskFilter is the current mMaskFilter.
		 */
		void onSelectPen(View view, int color, int size, MaskFilter maskFilter);
	}

	private void notifyOnChangeMode()
	{
		// Clicks made before setListener are dropped.
		if(mListener!=null)
			mListener.onChangeMode();
	}

	private void notifyOnUndo()
	{
		if(mListener!=null)
			mListener.onUndo();
	}

	private void notifyOnClick(int color, int size)
	{
		if(mListener!=null)
			mListener.onSelectPen(this, color, size, mMaskFilter);
	}


	// ----------------- 外部向け ----------------
	//リスナーをセットする
	public void setListener(OnSelectPenListener Listener)
	{
		mListener = Listener;
	}

	//選択中のインクの色
	public int getColor()
	{
		return mColor;
	}

	//選択中のインクの幅
	public int getSize()
	{
		return mSize;
	}

	//選択中のインクのエフェクト
	public MaskFilter getMaskFilter()
	{
		return mMaskFilter;
	}

	// 関連のオブジェクトを開放
	public void release(){
		// Fields are nulled after recycling, so a second call does nothing.
		if (color_image != null) {
			color_image.recycle();
			color_image = null;
		}
		if (mTransParentImage != null) {
			mTransParentImage.recycle();
			mTransParentImage = null;
		}
	}
}
