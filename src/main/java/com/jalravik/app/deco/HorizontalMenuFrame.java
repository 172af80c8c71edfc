/*
 * Shows a frame picker: a row of category buttons and a gallery of thumbnails for the chosen
 * category, each a cropped, rotated copy of the caller's image under a frame preview. init must
 * run first; it builds the shared base thumbnail, the category buttons and the gallery for
 * category 0. A category click rebuilds the gallery from nested resource arrays, and a thumbnail
 * click selects or deselects a frame and reports its resource id or -1 to the listener. mFocus
 * remembers, per category, which gallery position carries the focus marker, and setFocusItem keeps
 * it in step with the flags in mBindDatas.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

public class HorizontalMenuFrame extends LinearLayout implements View.OnClickListener {

	public static final int FRAME_ID_NONE = -1;
	private Context mContext;
	private LinearLayout mGalleryParent;
	private Button mSelectedCategory;
	private OnSelectFrameListener mListener = null;
	/**
	 * Resource id of the chosen frame across all categories, FRAME_ID_NONE when none is chosen.
	 */
	private int mSelectedResId = FRAME_ID_NONE;
	private BitmapFactory.Options mOpts;
	/**
	 * Per category index, the gallery position marked as focused, or -1.
	 */
	private int[] mFocus;
	/**
	 * Thumbnail-sized copy of the caller's image, set under every frame preview.
	 */
	private Bitmap mBaseBmp = null;
	/**
	 * Entries for the category shown, indexed by gallery position, which is also each item view's
	 * id.
	 */
	private FrameBindData[] mBindDatas = null;
	private EffectApplication mApp;

	/**
	 * Pairs a frame's resource id with its menu preview id; mFocus marks the entry whose ItemFrame
	 * should be visible, and mItemFrame stays null until the item view is built.
	 */
	private class FrameBindData{
		public int mResId;
		public int mMenuResId;
		public boolean mFocus;
		public ItemFrame mItemFrame;
		
		FrameBindData(int id, int id_menu){
			mResId = id;
			mMenuResId = id_menu;
			mFocus = false;
		}
	}

	public interface OnSelectFrameListener {
		public void onSelectFrame(View v, int id);
	}
	
	public HorizontalMenuFrame(Context context) {
		super(context);
		mContext = context;
	}

	public HorizontalMenuFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * Maps the rotate value to an angle: 8 to 90, 4 to 180, 2 to 270, and any other value to 0.
	 */
	private float getDegrees(int rotate) {
		float degrees = 0.0f;
		switch(rotate) {
			case 8:
				degrees = 90.0f;
				break;
			case 4:
				degrees = 180.0f;
				break;
			case 2:
				degrees = 270.0f;
				break;
			default:
				break;
		}
		return degrees;
	}
	
	private void createBaseBmp(Bitmap baseImage) {
		float tmpDensity = getContext().getResources()
				.getDisplayMetrics().density;
		// サムネイルの大きさ(80x60dp)をpxに変換して保持する
		int frame_width = (int) (80.0f * tmpDensity);
		int frame_height = (int) (60.0f * tmpDensity);

		// 部分切り抜き
		int base_w = baseImage.getWidth();
		int base_h = baseImage.getHeight();
		// The side that is relatively shorter is kept whole and the other is cut to the
		// thumbnail's 4:3 ratio; at density 2.0 (160x120 px) with a 1000x500 image, scale_w 6.25
		// exceeds scale_h 4.17, so crop_h is 500 and crop_w is 500*160/120 = 666.
		double scale_w = (double) base_w / frame_width;
		double scale_h = (double) base_h / frame_height;
		int crop_w;
		int crop_h;
		if (scale_w == scale_h) {
			crop_w = base_w;
			crop_h = base_h;
		} else if (scale_w < scale_h) {
			crop_w = base_w;
			crop_h = crop_w * frame_height / frame_width;
		} else {
			crop_h = base_h;
			crop_w = crop_h * frame_width / frame_height;
		}

		// An earlier thumbnail is recycled before the new one is created.
		if(mBaseBmp != null){
			mBaseBmp.recycle();
			mBaseBmp = null;
		}

		mBaseBmp = Bitmap.createBitmap(frame_width, frame_height,  Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBaseBmp);
        // The crop is centred: in the 1000x500 example the source spans x 167 to 833 over the full
        // height and is scaled into the whole thumbnail.
        Rect src_rect = new Rect(
        		(base_w - crop_w) / 2,
        		(base_h - crop_h) / 2,
        		base_w - (base_w - crop_w) / 2,
        		base_h - (base_h - crop_h) / 2);
        Rect dst_rect = new Rect(
        		0, 0, frame_width, frame_height);
        canvas.drawBitmap(baseImage, src_rect, dst_rect, null);
	}
	
	public int init(File dir, EffectApplication app, Bitmap baseImage) {
		mOpts = new BitmapFactory.Options();
		mOpts.inDither = false;
		// Menu previews are decoded at a quarter of their width and height.
		mOpts.inSampleSize = 4;
		mApp = app;

		createBaseBmp(baseImage);
		
		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.frame_menu, this);
		this.mGalleryParent = (LinearLayout) layout.findViewById(R.id.layout_frame);

		LinearLayout category = (LinearLayout) layout.findViewById(R.id.layout_frame_category);
		String[] names = getResources().getStringArray(R.array.frame_category_names);
		// Every category starts with no focused position; the return value is the number of
		// categories.
		mFocus = new int[names.length];
		for (int i = 0; i < names.length; ++i) {
			initCategoryButton(i, category, names[i]);
			mFocus[i] = -1;
		}
		// Category 0 is shown first, matching the button that initCategoryButton highlights.
		initFrame(0, 0);
		return names.length;
	}
	
	private void initFrame(int category, int focus) {
		if(mBindDatas != null) mBindDatas = null;
		// Each outer array holds, per category, the id of an inner array; the two inner arrays
		// give, per position, the frame resource and its menu preview and are read with the same
		// index, so they need the same order and at least the same length.
		TypedArray list = getResources().obtainTypedArray(R.array.frame_category_list);
		TypedArray list_menu = getResources().obtainTypedArray(R.array.frame_menu_category_list);
		int id = list.getResourceId(category, 0);
		int id_menu = list_menu.getResourceId(category, 0);
		list.recycle();
		list_menu.recycle();
		TypedArray res_id = getResources().obtainTypedArray(id);
		TypedArray res_id_menu = getResources().obtainTypedArray(id_menu);
		mBindDatas = new FrameBindData[res_id.length()];
		boolean isFocus = false;
		
		for (int i = 0; i < mBindDatas.length; ++i) {
			int frame_id = res_id.getResourceId(i, 0);
			int frame_id_menu = res_id_menu.getResourceId(i, 0);
			
			// Records whether the chosen frame belongs to this category.
			if(!isFocus && mSelectedResId == frame_id) isFocus = true;
			mBindDatas[i] = new FrameBindData(frame_id, frame_id_menu);
		}
		res_id.recycle();
		res_id_menu.recycle();
		
		// 選択中のフレームがこのカテゴリにあればフォーカスを設定
		if(isFocus) {
			// This runs before the item views exist, so it only sets the entry's flag;
			// initFrameItems then shows the marker for the flagged entry.
			setFocusItem(focus);
		}
			
		// Old item views are dropped and all are rebuilt from the new mBindDatas.
		mGalleryParent.removeAllViews();
		for (int i = 0; i < mBindDatas.length; ++i) {
			initFrameItems(i, this.mGalleryParent, i);
		}
	}
	private void initFrameItems(int item_index, LinearLayout parent, int res_id) {
		LinearLayout frameItemView = (LinearLayout) LinearLayout.inflate(mContext, R.layout.frame_item, null);
		FrameBindData data = mBindDatas[item_index];
		ImageView imageViewBase = (ImageView) frameItemView.findViewById(R.id.ImageView_frame_base);
		ImageView imageViewFrame = (ImageView) frameItemView.findViewById(R.id.ImageView_frame);
		data.mItemFrame = (ItemFrame) frameItemView.findViewById(R.id.FrameItemFrame);
		// Entries equal to FRAME_ID_NONE get neither images nor a click handler.
		if(data.mResId != FRAME_ID_NONE) {
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), data.mMenuResId, mOpts);
			//回転
			Matrix image_matrix = new Matrix();
			// Rotation is about the centre of the base thumbnail; >> 1 halves the size, so 160x120
			// gives (80, 60).
			if (mBaseBmp != null)
				image_matrix.setRotate(getDegrees(mApp.getRotate()), mBaseBmp.getWidth() >> 1,
						mBaseBmp.getHeight() >> 1);
			frameItemView.setId(res_id);
			frameItemView.setOnClickListener(new OnClickFrameItem());
			imageViewBase.setImageBitmap(mBaseBmp);
			imageViewBase.setImageMatrix(image_matrix);
			imageViewFrame.setImageBitmap(bmp);
		}
		if(data.mFocus && data.mItemFrame != null) {
			data.mItemFrame.setVisibility(View.VISIBLE);			
		}
		parent.addView(frameItemView);
	}
	
	private void initCategoryButton(int categoryId, LinearLayout parent,
			String name) {
		int p;
		LinearLayout frameCategoryItemView = (LinearLayout) LinearLayout.inflate(mContext, R.layout.frame_category_item, null);
		Button btn = (Button) frameCategoryItemView.findViewById(R.id.frame_category);
		// The button id is the category index, which onClick and setFocusItem use to index mFocus
		// and the resource arrays.
		btn.setId(categoryId);
		btn.setText(name);
		btn.setOnClickListener(this);
		// Only category 0 starts highlighted and becomes mSelectedCategory; the padding is saved
		// and reapplied around the background change.
		if (categoryId == 0) {
			p = btn.getPaddingBottom();
			btn.setBackgroundResource(R.drawable.btn_global_action_common_on);
			btn.setTextColor(Color.parseColor("#FFFFFF"));
			btn.setPadding(p, p, p, p);
			mSelectedCategory = btn;
		}
		parent.addView(frameCategoryItemView);
	}
	
	@Override
	public void onClick(View v) {
		// Any category click, including one on the current category, restyles the buttons and
		// rebuilds the gallery.
		int p = mSelectedCategory.getPaddingBottom();
		mSelectedCategory.setBackgroundResource(R.drawable.btn_global_action_common);
		mSelectedCategory.setTextColor(Color.parseColor("#888888"));
		mSelectedCategory.setPadding(p, p, p, p);
		mSelectedCategory = (Button) v;
		p = mSelectedCategory.getPaddingBottom();
		mSelectedCategory.setBackgroundResource(R.drawable.btn_global_action_common_on);
		mSelectedCategory.setTextColor(Color.parseColor("#FFFFFF"));
		mSelectedCategory.setPadding(p, p, p, p);
		// mSelectedCategory is updated first because setFocusItem, called from initFrame, indexes
		// mFocus through it.
		initFrame(v.getId(), mFocus[v.getId()]);
	}
	
	private void notifyOnClickFrameItem(int id) {
		if(mListener != null) {
			mListener.onSelectFrame(this, id);
		}
	}
	
	public void setListener(OnSelectFrameListener Listener) {
		mListener = Listener;
	}
	

	
	/**
	 * Clears the choice and the marker of the category shown; the mFocus entries of other
	 * categories stay as they are.
	 */
	public void reset() {
		mSelectedResId = FRAME_ID_NONE;
		setFocusItem(FRAME_ID_NONE);
	}	
	

	public void changeBaseBitmap(Bitmap baseImage) {
	}	
	
	public void reconstruct(){
		new ReconstructAsync().execute();
	}
	
    // 一定時間待ってからフレーム一覧を作り直す
    private class ReconstructAsync extends AsyncTask<Void, Void, Void>
    {
    	/**
    	 * The background thread sleeps in 10 ms steps until 1000 ms add up, 100 steps; an
    	 * interruption is printed and the step still counts.
    	 */
    	private final int limit = 1000;
    	private final int interval = 10;
    	private int wait = 0;
    	
    	@Override
    	protected Void doInBackground(Void... params) {
			while(wait < limit){
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wait += interval;
			}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void arg) {
    		// onPostExecute runs on the UI thread, so the current category's gallery can be
    		// rebuilt here with its remembered focus.
    		initFrame(mSelectedCategory.getId(), mFocus[mSelectedCategory.getId()]);
    		super.onPostExecute(arg);
    	}
    }
    
    private class OnClickFrameItem implements OnClickListener {	
		@Override
		public void onClick(View v) {
			// Clicking the chosen frame again deselects it and reports -1.
			if(mBindDatas[v.getId()].mResId == mSelectedResId){
				reset();
				notifyOnClickFrameItem(-1);
			}else{
				// Otherwise the tapped entry becomes the chosen frame, its marker replaces any
				// other in the category shown, and the listener gets its resource id.
				mSelectedResId = mBindDatas[v.getId()].mResId;
				setFocusItem(v.getId());
				notifyOnClickFrameItem(mSelectedResId);
			}
		}
	}
    
    /**
     * Hides the marker at the current category's previous position, shows it at position (a
     * negative position means none) and records position in mFocus; positions index the current
     * mBindDatas.
     */
    private void setFocusItem(int position){
		if(mFocus[mSelectedCategory.getId()] >= 0) {
			FrameBindData data = mBindDatas[mFocus[mSelectedCategory.getId()]];
			data.mFocus = false;
			if(data.mItemFrame != null) {
				data.mItemFrame.setVisibility(View.INVISIBLE);
			}
		}
		if(position >= 0) {
			FrameBindData data = mBindDatas[position];
			data.mFocus = true;
			if(data.mItemFrame != null) {
				data.mItemFrame.setVisibility(View.VISIBLE);
			}
		}
		mFocus[mSelectedCategory.getId()] = position;
    }
    
    /**
     * Returns the chosen frame's resource entry name, or an empty string when no frame is chosen.
     */
    public String getFrameName() {
    	String name = "";
    	
    	if(mSelectedResId != FRAME_ID_NONE)
    		name = getResources().getResourceEntryName(mSelectedResId);
    	return name;
    }
}
