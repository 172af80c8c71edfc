/*
 * Shows a horizontal strip of effect thumbnails and defines the default parameter table for the
 * effects. init() makes a 160x120 dp center crop of the base image and builds one EffectBindData
 * per entry of the effect name arrays. For each entry it renders a thumbnail through
 * EffectApplication under a lock shared with the caller, halves it and rotates it by the app's
 * rotation code. A click moves the focus frame and passes the library effect name to the listener.
 * init() must run before setFocus, setFocusItem or getEffectName, because mBindDatas stays null
 * until then.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HorizontalMenuEffect extends LinearLayout {
	/* Item ID
	 */
	public static final int ITEM_ID_NONE 		= 0;
	/**
	 * setFocus uses these IDs directly as indexes into mBindDatas, so each one must match that
	 * effect's position in the effect_names arrays; ITEM_ID_NONE shares index 0 with the first
	 * item.
	 */
	public static final int ITEM_ID_BAKE 		= 1;
	public static final int ITEM_ID_COUNTRY 	= 2;
	public static final int ITEM_ID_NATURE 		= 3;
	public static final int ITEM_ID_NOSTALGY 	= 4;
	public static final int ITEM_ID_SEPIAN		= 5;
	public static final int ITEM_ID_WARM		= 6;
	public static final int ITEM_ID_LIGHTEN		= 7;
	public static final int ITEM_ID_VIVID 		= 8;
	public static final int ITEM_ID_HIGHCONTRAST= 9;
	public static final int ITEM_ID_INFRARED 	= 10;
	public static final int ITEM_ID_COMIC		= 11;
	public static final int ITEM_ID_PENCIL 		= 12;
	public static final int ITEM_ID_PRETTY 		= 13;
	
	/* PARAM_INDEX
	 */
	public static final int EFFECT_PRM_IDX_BAKE = 0;
	/**
	 * Row indexes of the params table that initParams fills; callers need at least
	 * EFFECT_PRM_IDX_MAX (9) rows, and COUNTRY, SEPIAN and INFRARED have no row index here.
	 */
	public static final int EFFECT_PRM_IDX_NATURE = 1;
	public static final int EFFECT_PRM_IDX_NOSTALGY = 2;
	public static final int EFFECT_PRM_IDX_WARM = 3;
	public static final int EFFECT_PRM_IDX_LIGHTEN = 4;
	public static final int EFFECT_PRM_IDX_VIVID = 5;
	public static final int EFFECT_PRM_IDX_HIGHCONTRAST = 6;
	public static final int EFFECT_PRM_IDX_COMIC = 7;
	public static final int EFFECT_PRM_IDX_PENCIL = 8;
	public static final int EFFECT_PRM_IDX_MAX = 9;


	/**
	 * Column count per row; COMIC uses columns 0 to 7, so every row needs 8 columns.
	 */
	public static final int MAX_NUM_EFFECT_PARAM = 8;
	public static final int PRM_IDX_BAKE_RADIUS_IN = 0;
	public static final int PRM_IDX_BAKE_RADIUS_OUT = 1;
	
	public static final int PRM_IDX_NATURE_CONTRAST = 0;
	public static final int PRM_IDX_NATURE_BRIGHTNESS = 1;
	public static final int PRM_IDX_NATURE_SHADOW = 2;
	public static final int PRM_IDX_NATURE_RADIUS_IN = 3;
	public static final int PRM_IDX_NATURE_RADIUS_OUT = 4;

	public static final int PRM_IDX_NOSTALGY_RADIUS = 0;
	public static final int PRM_IDX_NOSTALGY_TONE_CURVE_STRENGTH = 1;
	public static final int PRM_IDX_NOSTALGY_TONE_MAP_STRENGTH = 2;
	public static final int PRM_IDX_NOSTALGY_CROSS_PROCESSINGR_MODE = 3;

	public static final int PRM_IDX_WARM_GREEN_HIGH = 0;
	public static final int PRM_IDX_WARM_BLUE_LOW = 1;
	public static final int PRM_IDX_WARM_BLUE_HIGH = 2;

	public static final int PRM_IDX_LIGHTEN_STRENGTH = 0;
	
	public static final int PRM_IDX_VIVID_STRENGTH = 0;
	
	public static final int PRM_IDX_HIGHCONTRAST_STRENGTH = 0;
	public static final int PRM_IDX_HIGHCONTRAST_DARKEDGE = 1;

	public static final int PRM_IDX_COMIC_GAUSSIAN = 0;
	public static final int PRM_IDX_COMIC_EDGE_KERNEL = 1;
	public static final int PRM_IDX_COMIC_EDGE_A = 2;
	public static final int PRM_IDX_COMIC_EDGE_B = 3;
	public static final int PRM_IDX_COMIC_INTENSY_A = 4;
	public static final int PRM_IDX_COMIC_THINNING = 5;
	public static final int PRM_IDX_COMIC_TARGET_WIDTH = 6;
	public static final int PRM_IDX_COMIC_TARGET_HEIGHT = 7;

	public static final int PRM_IDX_PENCIL_TOUCH = 0;
	public static final int PRM_IDX_PENCIL_LINEDENSITY = 1;
	public static final int PRM_IDX_PENCIL_TARGET_WIDTH = 2;
	public static final int PRM_IDX_PENCIL_TARGET_HEIGHT = 3;



	/**
	 * Default values that initParams writes; the 640x480 COMIC and PENCIL target sizes are
	 * overwritten by setTargetSizeForParams.
	 */
	public static final int PRM_VAL_BAKE_RADIUS_IN = 65;
	public static final int PRM_VAL_BAKE_RADIUS_OUT = 95;
	
	public static final int PRM_VAL_NATURE_CONTRAST = 35;
	public static final int PRM_VAL_NATURE_BRIGHTNESS = 10;
	public static final int PRM_VAL_NATURE_SHADOW = 30;
	public static final int PRM_VAL_NATURE_RADIUS_IN = 55;
	public static final int PRM_VAL_NATURE_RADIUS_OUT = 75;
	
	public static final int PRM_VAL_NOSTALGY_RADIUS = 115;
	public static final int PRM_VAL_NOSTALGY_TONE_CURVE_STRENGTH = 256;
	public static final int PRM_VAL_NOSTALGY_TONE_MAP_STRENGTH = 256;
	public static final int PRM_VAL_NOSTALGY_CROSS_PROCESSINGR_MODE = 0;
	
	public static final int PRM_VAL_WARM_GREEN_HIGH = 40;
	public static final int PRM_VAL_WARM_BLUE_LOW = 80;
	public static final int PRM_VAL_WARM_BLUE_HIGH = 40;
	
	public static final int PRM_VAL_LIGHTEN_STRENGTH = 64;
	
	public static final int PRM_VAL_VIVID_STRENGTH = 192;
	
	public static final int PRM_VAL_HIGHCONTRAST_STRENGTH = 128;
	public static final int PRM_VAL_HIGHCONTRAST_DARKEDGE = 1;

	public static final int PRM_VAL_COMIC_GAUSSIAN = 0;
	public static final int PRM_VAL_COMIC_EDGE_KERNEL = 0;
	public static final int PRM_VAL_COMIC_EDGE_A = 200;
	public static final int PRM_VAL_COMIC_EDGE_B = 170;
	public static final int PRM_VAL_COMIC_INTENSY_A = 50;
	public static final int PRM_VAL_COMIC_THINNING = 0;
	public static final int PRM_VAL_COMIC_TARGET_WIDTH = 640;
	public static final int PRM_VAL_COMIC_TARGET_HEIGHT = 480;

	public static final int PRM_VAL_PENCIL_TOUCH = 4;
	public static final int PRM_VAL_PENCIL_LINEDENSITY = 117;
	public static final int PRM_VAL_PENCIL_TARGET_WIDTH = 640;
	public static final int PRM_VAL_PENCIL_TARGET_HEIGHT = 480;




    private Context mContext;
    private LinearLayout mGalleryParent;
    private OnSelectEffectListener mListener = null;
    /**
     * Index into mBindDatas of the item whose frame is shown; it starts at 0, which getEffectName
     * reads as "no effect".
     */
    private int mFocusPosition = 0;
    private EffectApplication mApp;
    /**
     * Cropped thumbnail source owned by this view; it is recycled when replaced or released, and
     * it is null after releaseBitmap.
     */
    private Bitmap mBaseBmp = null;
    private EffectBindData[] mBindDatas = null;
    /**
     * Lock object supplied by init's caller, so that prepare/effect pairs here do not interleave
     * with other users of the same EffectApplication.
     */
    private Object mEffectLock;
    
    public HorizontalMenuEffect(Context context) {
        super(context);
        mContext = context;
    }

    public HorizontalMenuEffect(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Writes only the cells listed below; all other cells keep their values, and a table smaller
     * than 9x8 throws ArrayIndexOutOfBoundsException.
     */
    public static void initParams(int params[][]) {
    	int idx = 0;
    	idx = EFFECT_PRM_IDX_BAKE;
    	params[idx][PRM_IDX_BAKE_RADIUS_IN] = PRM_VAL_BAKE_RADIUS_IN;
    	params[idx][PRM_IDX_BAKE_RADIUS_OUT] = PRM_VAL_BAKE_RADIUS_OUT;
    	
    	idx = EFFECT_PRM_IDX_NATURE;
    	params[idx][PRM_IDX_NATURE_CONTRAST] = PRM_VAL_NATURE_CONTRAST;
    	params[idx][PRM_IDX_NATURE_BRIGHTNESS] = PRM_VAL_NATURE_BRIGHTNESS;
    	params[idx][PRM_IDX_NATURE_SHADOW] = PRM_VAL_NATURE_SHADOW;
    	params[idx][PRM_IDX_NATURE_RADIUS_IN] = PRM_VAL_NATURE_RADIUS_IN;
    	params[idx][PRM_IDX_NATURE_RADIUS_OUT] = PRM_VAL_NATURE_RADIUS_OUT;
    	
    	idx = EFFECT_PRM_IDX_NOSTALGY;
    	params[idx][PRM_IDX_NOSTALGY_RADIUS] = PRM_VAL_NOSTALGY_RADIUS;
    	params[idx][PRM_IDX_NOSTALGY_TONE_CURVE_STRENGTH] = PRM_VAL_NOSTALGY_TONE_CURVE_STRENGTH;
    	params[idx][PRM_IDX_NOSTALGY_TONE_MAP_STRENGTH] = PRM_VAL_NOSTALGY_TONE_MAP_STRENGTH;
    	params[idx][PRM_IDX_NOSTALGY_CROSS_PROCESSINGR_MODE] = PRM_VAL_NOSTALGY_CROSS_PROCESSINGR_MODE;
    	
    	idx = EFFECT_PRM_IDX_WARM;
    	params[idx][PRM_IDX_WARM_GREEN_HIGH] = PRM_VAL_WARM_GREEN_HIGH;
    	params[idx][PRM_IDX_WARM_BLUE_LOW] = PRM_VAL_WARM_BLUE_LOW;
    	params[idx][PRM_IDX_WARM_BLUE_HIGH] = PRM_VAL_WARM_BLUE_HIGH;
     	
    	idx = EFFECT_PRM_IDX_LIGHTEN;
    	params[idx][PRM_IDX_LIGHTEN_STRENGTH] = PRM_VAL_LIGHTEN_STRENGTH;
    	
    	idx = EFFECT_PRM_IDX_VIVID;
    	params[idx][PRM_IDX_VIVID_STRENGTH] = PRM_VAL_VIVID_STRENGTH;
    	
    	idx = EFFECT_PRM_IDX_HIGHCONTRAST;
    	params[idx][PRM_IDX_HIGHCONTRAST_STRENGTH] = PRM_VAL_HIGHCONTRAST_STRENGTH;
    	params[idx][PRM_IDX_HIGHCONTRAST_DARKEDGE] = PRM_VAL_HIGHCONTRAST_DARKEDGE;
    	
       	idx = EFFECT_PRM_IDX_COMIC;
    	params[idx][PRM_IDX_COMIC_GAUSSIAN] = PRM_VAL_COMIC_GAUSSIAN;
    	params[idx][PRM_IDX_COMIC_EDGE_KERNEL] = PRM_VAL_COMIC_EDGE_KERNEL;
    	params[idx][PRM_IDX_COMIC_EDGE_A] = PRM_VAL_COMIC_EDGE_A;
    	params[idx][PRM_IDX_COMIC_EDGE_B] = PRM_VAL_COMIC_EDGE_B;
    	params[idx][PRM_IDX_COMIC_INTENSY_A] = PRM_VAL_COMIC_INTENSY_A;
    	params[idx][PRM_IDX_COMIC_THINNING] = PRM_VAL_COMIC_THINNING;
    	params[idx][PRM_IDX_COMIC_TARGET_WIDTH] = PRM_VAL_COMIC_TARGET_WIDTH;
    	params[idx][PRM_IDX_COMIC_TARGET_HEIGHT] = PRM_VAL_COMIC_TARGET_HEIGHT;

    	idx = EFFECT_PRM_IDX_PENCIL;
    	params[idx][PRM_IDX_PENCIL_TOUCH] = PRM_VAL_PENCIL_TOUCH;
    	params[idx][PRM_IDX_PENCIL_LINEDENSITY] = PRM_VAL_PENCIL_LINEDENSITY;
    	params[idx][PRM_IDX_PENCIL_TARGET_WIDTH] = PRM_VAL_PENCIL_TARGET_WIDTH;
    	params[idx][PRM_IDX_PENCIL_TARGET_HEIGHT] = PRM_VAL_PENCIL_TARGET_HEIGHT;
    }
    /**
     * Call this after initParams, because initParams resets these four cells to 640x480.
     */
    public static void setTargetSizeForParams(int params[][], int width, int height) {
   		int idx = EFFECT_PRM_IDX_COMIC;
    	params[idx][PRM_IDX_COMIC_TARGET_WIDTH] = width;
    	params[idx][PRM_IDX_COMIC_TARGET_HEIGHT] = height;

   		idx = EFFECT_PRM_IDX_PENCIL;
    	params[idx][PRM_IDX_PENCIL_TARGET_WIDTH] = width;
    	params[idx][PRM_IDX_PENCIL_TARGET_HEIGHT] = height;
    }
    /**
     * Returns null when baseImage is null (for example after releaseBitmap). Otherwise it returns
     * the effect output scaled by half: a 320x240 effect result becomes 160x120.
     */
    private Bitmap doEffect(EffectApplication app, Bitmap baseImage, String strEffectName) {
    	Bitmap bmpReprocess, bmpRet = null;
		if (baseImage != null) {
			int width = baseImage.getWidth();
			int height = baseImage.getHeight();
	    	// prepare and effect are held under one lock so that another thread cannot re-prepare
	    	// the shared app between the two calls.
	    	synchronized(mEffectLock) {
				app.prepare(width, height, strEffectName, null);
				bmpReprocess = app.effect(baseImage);
				
				Matrix mtx = new Matrix();
				mtx.postScale(0.5f, 0.5f);
				bmpRet = Bitmap.createBitmap(bmpReprocess, 0, 0, bmpReprocess.getWidth(), bmpReprocess.getHeight(), mtx, true);
	    	}
		}
		return bmpRet;
    }
    // Maps the rotation code reported by EffectApplication.getRotate() to degrees
    private float getDegrees(int rotate){
    	// Any other code, including 0, leaves the thumbnail unrotated.
    	float degrees = 0;
    	switch (rotate){
	        case 2:
	        	degrees = 270;
	            break;
	        case 4:
	        	degrees = 180;
	            break;
	        case 8:
	        	degrees = 90;
	            break;
	        default:
	            break;
    	}
    	return degrees;
    }
    /**
     * Center-crops the source to the 4:3 frame and scales it to fill the frame. Example at density
     * 2: the frame is 320x240. A 1000x600 source gives ratio_w 3.125 and ratio_h 2.5, so the else
     * branch runs with crop_w = 600*320/240 = 800 and crop_h = 600. The source rect is
     * (100,0)-(900,600).
     */
    private void createBaseBmp(Bitmap baseBmp) {
    	float density = getContext().getResources().getDisplayMetrics().density;
    	int frame_width = (int)(160* density);
    	int frame_height = (int)(120* density);
    	int base_w = baseBmp.getWidth();
    	int base_h = baseBmp.getHeight();
    	double ratio_w = (double)base_w / (double)frame_width;
		double ratio_h = (double)base_h / (double)frame_height;
		int crop_w = 0, crop_h = 0;
    	// The doubles are compared exactly; nearly equal ratios go to the other branches, which
    	// produce an almost identical crop.
    	if (ratio_w == ratio_h) {
			crop_w = base_w;
			crop_h = base_h;
    	} else if (ratio_w < ratio_h) {
			crop_w = base_w;
			crop_h = (base_w * frame_height) / frame_width;
		} else {
			crop_w = (base_h * frame_width) / frame_height;
			crop_h = base_h;
		}
		// The old crop is recycled before it is replaced; the thumbnails are separate bitmaps made
		// by doEffect.
		if (mBaseBmp != null) {
			mBaseBmp.recycle();
			mBaseBmp = null;
		}
		mBaseBmp = Bitmap.createBitmap(frame_width, frame_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBaseBmp);
		Rect src_rect = new Rect( (base_w - crop_w) / 2,  (base_h - crop_h) / 2, base_w - (base_w - crop_w) / 2, base_h - (base_h - crop_h) / 2);
		Rect dst_rect = new Rect( 0,  0, frame_width, frame_height);
		canvas.drawBitmap(baseBmp, src_rect, dst_rect, null);
    }
    /**
     * mApp and mEffectLock must be set before initEffect, which uses both for every thumbnail.
     */
    public void init(EffectApplication app, Bitmap baseImage, Object effect_lock_obj) {
    	mApp = app;
    	mEffectLock = effect_lock_obj;
    	createBaseBmp(baseImage);

    	// Attaches the effect_menu layout to this view; the items go into its layout_effect
    	// container.
    	LinearLayout layout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.effect_menu, this);
        mGalleryParent = (LinearLayout)layout.findViewById(R.id.layout_effect);
        String[] names_lib = getResources().getStringArray(R.array.effect_names_for_lib);
        String[] names = getResources().getStringArray(R.array.effect_names);
        // The array size comes from names, so effect_names_for_lib needs at least as many entries.
        mBindDatas = new EffectBindData[names.length];
        for (int i = 0; i < names.length; i++) {
        	mBindDatas[i] = new EffectBindData(names_lib[i], names[i]); 
        }
        // Runs before any item view exists, so it only sets mFocus on item 0 (mItemFrame is still
        // null). initEffectItems then shows that item's frame.
        setFocusItem(0); 
        initEffect();
    }
    /**
     * Discards all item views and renders every thumbnail again on the calling thread, one effect
     * run per item.
     */
    private void initEffect() {
        mGalleryParent.removeAllViews();
        for (int i = 0; i < mBindDatas.length; i++) {
        	initEffectItems(i, mGalleryParent, i);
        }    	
    }
    /**
     * res_id becomes the view id, and OnClickEffectItem uses that id as an index into mBindDatas;
     * initEffect passes the same value for both arguments.
     */
    private void initEffectItems(final int item_index, LinearLayout parent, final int res_id) {
        LinearLayout effectItemView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.effect_item, null);
        EffectBindData data = mBindDatas[item_index];
        ImageView imageView = (ImageView)effectItemView.findViewById(R.id.ImageView_effect);
        TextView textView = (TextView)effectItemView.findViewById(R.id.TextView_effect);
        // This replaces the frame reference on every rebuild, so setFocusItem always acts on the
        // frame currently shown.
        data.mItemFrame = (ItemFrame)effectItemView.findViewById(R.id.EffectItemFrame);
        Bitmap bmpEffect = doEffect(mApp, mBaseBmp, data.mEffectName);
        Matrix image_matrix = new Matrix();
        if (bmpEffect != null) {
            // Rotates around the thumbnail center; width >> 1 is half the width, for example 80
            // for a 160-pixel thumbnail.
            image_matrix.setRotate(getDegrees(mApp.getRotate()), bmpEffect.getWidth() >> 1 , bmpEffect.getHeight() >> 1);
        }
        effectItemView.setId(res_id);
        effectItemView.setOnClickListener(new OnClickEffectItem());
        imageView.setImageBitmap(bmpEffect);
        imageView.setImageMatrix(image_matrix);
        textView.setText(data.mTitle);
        // The item views are newly inflated, so the frame of the focused item is shown again here.
        if (data.mFocus && data.mItemFrame != null) {
        	data.mItemFrame.setVisibility(View.VISIBLE);
        }
        parent.addView(effectItemView);
        
    }
    public interface OnSelectEffectListener {
    	public void onSelectEffect(View v, String strEffectName);
    }
    /**
     * Depends on the view id equal to the item index, as set in initEffectItems.
     */
    private class OnClickEffectItem implements View.OnClickListener {
    	@Override
        public void onClick(View v) {
           	setFocusItem(v.getId());
           	notifyOnClickEffectItem(mBindDatas[v.getId()]);
        }
    }
    private void notifyOnClickEffectItem(EffectBindData data) {
    	if (mListener != null) {
    		mListener.onSelectEffect(this, data.mEffectName);
    	}
    }
    public void setListener(OnSelectEffectListener listener) {
    	mListener = listener;
    }
    /**
     * The argument is not read; the rebuilt thumbnails take their rotation from mApp.getRotate().
     */
    public void changeRotate( int rotate) {
    	initEffect();
    }
    /**
     * Compares the name with each EffectApplication.Effect constant's toString(). A null or
     * unmatched name, and PRETTY, fall back to ITEM_ID_NONE, which focuses index 0.
     */
    public void setFocus(String strEffectName) {
    	int next_position = ITEM_ID_NONE;
        if (EffectApplication.Effect.BAKE.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_BAKE;
        }
        else if (EffectApplication.Effect.COUNTRY.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_COUNTRY;
        }
        else if (EffectApplication.Effect.NATURE.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_NATURE;
        }
        else if (EffectApplication.Effect.NOSTALGY.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_NOSTALGY;
        }
        else if (EffectApplication.Effect.SEPIAN.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_SEPIAN;
        }
        else if (EffectApplication.Effect.WARM.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_WARM;
        }
        else if (EffectApplication.Effect.LIGHTEN.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_LIGHTEN;
        }
        else if (EffectApplication.Effect.VIVID.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_VIVID;
        }
        else if (EffectApplication.Effect.HIGHCONTRAST.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_HIGHCONTRAST;
        }
        else if (EffectApplication.Effect.INFRARED.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_INFRARED;
        }
        else if (EffectApplication.Effect.COMIC.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_COMIC;
        }
        else if (EffectApplication.Effect.PENCIL.toString().equals(strEffectName)) {
        	next_position = ITEM_ID_PENCIL;
        }
        setFocusItem(next_position);
    }
    /**
     * After this, doEffect returns null, so a rebuild shows empty thumbnails until
     * changeBaseBitmap supplies a new image.
     */
    public void releaseBitmap() {
		if (mBaseBmp != null) {
			mBaseBmp.recycle();
			mBaseBmp = null;
		}
    }
    /**
     * Rebuilds the thumbnails from the new image with the app and lock stored by init.
     */
    public void changeBaseBitmap(EffectApplication app, Bitmap baseImage) {
    	createBaseBmp(baseImage);
        initEffect();
    }
    /**
     * Schedules a rebuild about one second later; the call itself returns at once.
     */
    public void reconstruct() {
    	ReconstructAsync reconstructEffect = new ReconstructAsync();
    	reconstructEffect.execute();
    }
    /**
     * Clears the old focus before setting the new one, so passing the current position leaves it
     * focused. position must lie within mBindDatas, and init must have run.
     */
    public void setFocusItem(int position) {
    	EffectBindData data = mBindDatas[mFocusPosition];
    	data.mFocus = false;
    	if (data.mItemFrame != null) {
    		data.mItemFrame.setVisibility(View.INVISIBLE);
    	}
    	data = mBindDatas[position];
    	data.mFocus = true;
    	if (data.mItemFrame != null) {
    		data.mItemFrame.setVisibility(View.VISIBLE);
    	}
    	mFocusPosition = position;
    }
    /**
     * Returns the display title, not the library name passed to the listener; position 0 gives an
     * empty string.
     */
    public String getEffectName() {
    	return ((mFocusPosition != ITEM_ID_NONE) ? mBindDatas[mFocusPosition].mTitle:"");
    }
    /**
     * Pairs the library effect name (sent to app.prepare and to the listener) with the displayed
     * title. mItemFrame is null until the item view is built.
     */
    private class EffectBindData {
    	
    	public EffectBindData(String name, String title) {
    		mEffectName = new String(name);
    		mTitle = new String(title);
    	}
    	
        public String mEffectName;
        public String mTitle;
        public boolean mFocus;
        public ItemFrame mItemFrame;
    }
    private class ReconstructAsync extends AsyncTask<Void, Void, Void>{
    	/**
    	 * limit / interval = 100 sleeps of 10 ms, about 1000 ms in all. An interrupt only skips
    	 * one sleep, and the counter still advances.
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
		protected void onPostExecute(Void result) {
			// エフェクトを再初期化する
			initEffect();
			// onPostExecute runs on the UI thread, so initEffect above can touch the views safely.
			super.onPostExecute(result);
		}
    }
}
