/*
 * Builds a face-adjustment menu: a row of five icon buttons with, above them, a single slot
 * holding each item's control (three seek bars and two radio groups), where only the selected
 * item's control is visible. Each item keeps a state index in mState and the value looked up from
 * mValues in mParams. Seek bars commit a new state only when the finger lifts, and radio groups
 * commit on each user check; both then pass the whole mParams array to the listener. setState and
 * reset rewrite state and controls without notifying anyone. Item indexes double as view ids, so
 * the arrays, the ids and the mValues rows must stay in the same order.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

/**
 * The menu listens to its own buttons, seek bars and radio groups, and the view ids it assigns let
 * each callback find the item index.
 */
public class HorizontalMenuFace extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {
	
	// メニューの数
	public static final int ITEM_NUM = 5;
	
	// 上から順のアイテムID
	public static final int ITEM_ID_SMALLNESS = 0;
	/**
	 * These ids index mValues, mState, mParams and mParamViews, and setState and reset treat ids
	 * up to ITEM_ID_COLOR as seek bars and the rest as radio groups.
	 */
	public static final int ITEM_ID_EYEWIDENESS = 1;
	public static final int ITEM_ID_COLOR = 2;
	public static final int ITEM_ID_BALLOON = 3;
	public static final int ITEM_ID_EYELASH = 4;
	
	// アイテム毎のラジオボタンID定義
	private static final int RADIO_BTN_ID_BALLONN_OFF = 0;
	/**
	 * Radio button ids are also state values: onCheckedChanged uses the checked id as the index
	 * into the item's mValues row, so each group's ids must run 0, 1, 2 with no gaps.
	 */
	private static final int RADIO_BTN_ID_BALLONN_ON = 1;
	private static final int RADIO_BTN_ID_EYELASH_NONE = 0;
	private static final int RADIO_BTN_ID_EYELASH_TYPE1 = 1;
	private static final int RADIO_BTN_ID_EYELASH_TYPE2 = 2;
	
	
	// アイテム毎のシークバーの最大幅
	private static final int SEEKBAR_MAX_WIDTH_DP = 360;
	
	// シークバーの幅
	private int mSeekBarWidth;
	
	private Context mContext;
	private OnFaceParamChangedListener mListener = null;
	/**
	 * Current value per item, read from mValues by state; getParams and the listener receive this
	 * very array, so later changes show through to them.
	 */
	private int[] mParams = new int[ITEM_NUM];
	/**
	 * Per item, the index into its mValues row: seek position 0..9 for the first three items, the
	 * checked radio id for the other two.
	 */
	private int[] mState = new int[ITEM_NUM];
	/**
	 * SeekBar at indexes 0..2 and RadioGroup at 3 and 4; the casts in setState and reset depend on
	 * this.
	 */
	private View[] mParamViews = new View[ITEM_NUM];
	private ImageButton[] mButtons = new ImageButton[ITEM_NUM];
	/**
	 * Index of the highlighted button and the visible control; it starts at 0, matching the only
	 * seek bar left visible and the only button highlighted in init.
	 */
	private int mSelectedId;
	
	// プログラムからのチェック変更時にリスナー処理を抑止する
	private boolean mThroughOnCheckedChanged = false;

	// ラジオボタンの各アイテム定義（ID,文字定義の順）
	private static final int[][] mRadioBtnInfo_Balloon = {
		{RADIO_BTN_ID_BALLONN_OFF, R.string.off_btn},
		{RADIO_BTN_ID_BALLONN_ON, R.string.on_btn}
	};
	private static final int[][] mRadioBtnInfo_Eyelash = {
		{RADIO_BTN_ID_EYELASH_NONE, R.string.face_effect_eyelash_none},
		{RADIO_BTN_ID_EYELASH_TYPE1, R.string.face_effect_eyelash_type1},
		{RADIO_BTN_ID_EYELASH_TYPE2, R.string.face_effect_eyelash_type2},
	};

	// アイテム毎の各数値定義（一番目に設定されている数値がシーク位置0、以下 シーク位置ごとの値)
	private static final int[][] mValues = {
									{0, 28, 57, 85, 114, 142, 171, 199, 228, 256},		// 小顔
									{0, 28, 57, 85, 114, 142, 171, 199, 228, 256},		// 目幅広
									{0, 28, 57, 85, 114, 142, 171, 199, 228, 256},		// 美白
									{0, 1},											// バルーンノーズ
									{0, RADIO_BTN_ID_EYELASH_TYPE1, RADIO_BTN_ID_EYELASH_TYPE2	}		// エフェクト
	};
	
	/**
	 * Per item, the plain icon at [0] and the highlighted icon at [1].
	 */
	private static final int[][] mIconResourceId = {	{R.drawable.face_sharpness, R.drawable.face_sharpness_on},
													{R.drawable.face_eyes, R.drawable.face_eyes_on},
													{R.drawable.face_whitening, R.drawable.face_whitening_on},
													{R.drawable.face_nose, R.drawable.face_nose_on},
													{R.drawable.face_eyelashes, R.drawable.face_eyelashes_on}	};

	
	/**
	 * Receives the menu and the shared mParams array after each user change; a receiver that keeps
	 * values should copy them.
	 */
	public interface OnFaceParamChangedListener{
		public void onFaceParamChanged(View v, int[] Params);
	}
	
	
	public HorizontalMenuFace(Context context) {
		super(context);
		mContext = context;
		init();
	}
    public HorizontalMenuFace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();		
    }

    /**
     * Fills a caller's array with each item's default, the first entry of its mValues row (0 for
     * every item); the array needs at least ITEM_NUM slots.
     */
    public static void initParams(int[] params) {
    	for(int i=0; i<ITEM_NUM; i++){
    		params[i] = mValues[i][0];
    	}
    }
    
    
	private void init(){
	    // Seek bar width is the smaller of 360 dp and 70% of the display's shorter side; at
	    // density 2.0 on a 1080x1920 display, 720 px against 756 px gives 720 px.
	    Display disp = ((WindowManager)mContext.getSystemService("window")).getDefaultDisplay();
	    int max_px = (int)(SEEKBAR_MAX_WIDTH_DP * getContext().getResources().getDisplayMetrics().density);
	    int fill_px = (int) (Math.min(disp.getWidth(), disp.getHeight()) * 0.7f);
	    mSeekBarWidth = Math.min(max_px, fill_px);

		for (int i = 0; i < ITEM_NUM; ++i) {
			mState[i] = 0;
			mParams[i] = mValues[i][0];
		}

		// All five controls are stacked in this one FrameLayout, so switching visibility shows one
		// at a time in the same place.
		FrameLayout Frame_param = new FrameLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.bottomMargin = 10;
		lp.topMargin = 10;
		lp.rightMargin = 30;
		lp.leftMargin = 30;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		Frame_param.setLayoutParams(lp);
		this.addView(Frame_param);
		// The item ids below are indexes that other views share, so this menu keeps no view state.
		setSaveFromParentEnabled(false);

		// Each call's index becomes the mParamViews slot, and it equals the item id used as the
		// view id, which the callbacks rely on when they use getId() as an array index.
		int index = 0;
		// シークバー or ラジオボタンの配置
		initSeekBar(index++, Frame_param, ITEM_ID_SMALLNESS );		// 小顔
		initSeekBar(index++, Frame_param, ITEM_ID_EYEWIDENESS );	// 目幅広
		initSeekBar(index++, Frame_param, ITEM_ID_COLOR );			// 美白
		initRadioButton(index++, Frame_param, ITEM_ID_BALLOON, mRadioBtnInfo_Balloon);  // バルーンノーズ
		initRadioButton(index++, Frame_param, ITEM_ID_EYELASH, mRadioBtnInfo_Eyelash);  // エフェクト

		// メニュー画像の配置
		LinearLayout layout = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.face_menu, this);

		// Buttons are found by resource id and then renumbered 0..4 in this order, so the order
		// must match the item ids.
		index = 0;
		initButton(index++, layout, R.id.face_sharpness);	// 小顔
		initButton(index++, layout, R.id.face_eyes);	// 目幅広
		initButton(index++, layout, R.id.face_whitening); 	// 美白
		initButton(index++, layout, R.id.face_nose);		// バルーンノーズ
		initButton(index++, layout, R.id.face_eyelashes); // エフェクト
	}

	private void initSeekBar(int item_index, FrameLayout parent, int id) {
		LinearLayout linear = new LinearLayout(mContext);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		linear.setLayoutParams(lp);

		mParamViews[item_index] = new SeekBar(mContext);
		SeekBar sb = (SeekBar) mParamViews[item_index];
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(mSeekBarWidth, LayoutParams.WRAP_CONTENT, 1);
		param.gravity = Gravity.CENTER;
		sb.setLayoutParams(param);
		// Positions 0..9 match the ten entries of these items' mValues rows; position 4, for
		// example, stores state 4 and value 114.
		sb.setMax(9);
		sb.setId(id);
		sb.setOnSeekBarChangeListener(this);
		if (id != 0) {
			sb.setVisibility(View.INVISIBLE);
		}
		linear.addView(sb);
		parent.addView(linear);
	}

	private void initRadioButton(int item_index, FrameLayout parent, int id, int[][] info) {
		LinearLayout linear = new LinearLayout(mContext);
		linear.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		linear.setLayoutParams(lp);

		mParamViews[item_index] = new RadioGroup(mContext);
		RadioGroup rg = (RadioGroup) mParamViews[item_index];
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		rg.setOrientation(RadioGroup.HORIZONTAL);
		rg.setLayoutParams(param);
		rg.setId(id);
		rg.setOnCheckedChangeListener(this);
		rg.setVisibility(View.INVISIBLE);
		for (int i = 0; i < info.length; ++i) {
			RadioButton btn = new RadioButton(mContext);
			LinearLayout.LayoutParams params_radio = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			params_radio.rightMargin = 20;
			btn.setLayoutParams(params_radio);
			btn.setText(info[i][1]);
			btn.setId(info[i][0]);
			rg.addView(btn);
		}
		// The flag keeps onCheckedChanged from storing state or notifying while the default button
		// with id 0 is checked.
		mThroughOnCheckedChanged = true;
		rg.check(0);
		mThroughOnCheckedChanged = false;

		linear.addView(rg);
		parent.addView(linear);
	}

	private void initButton(int item_index, LinearLayout parent, int resId) {
		int p;
		mButtons[item_index] = (ImageButton) parent.findViewById(resId);
		mButtons[item_index].setOnClickListener(this);
		// Replacing the layout id with the item index lets onClick use getId() as an array index.
		mButtons[item_index].setId(item_index);
		// Only the first button starts highlighted; the padding is read before the background
		// change and applied again after it, so the new drawable cannot alter it.
		if (resId == R.id.face_sharpness) {
			p = mButtons[mSelectedId].getPaddingBottom();
			mButtons[item_index].setImageResource(mIconResourceId[item_index][1]);
			mButtons[item_index]
					.setBackgroundResource(R.drawable.btn_global_action_common_on);
			mButtons[item_index].setPadding(p, p, p, p);
		}
	}

	/**
	 * The id argument is not used; the listener gets the whole mParams array.
	 */
	private void notifyOnClick(int id) {
		if(mListener != null) {
			mListener.onFaceParamChanged(this, mParams);
		}
	}
	
	/**
	 * state must be a valid index into mValues[id], or the lookup throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void changeState(int id, int state) {
		mState[id] = state;
		mParams[id] = mValues[id][mState[id]];
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// A click on the selected button does nothing; otherwise the old button returns to its
		// plain look and hides its control, and the clicked one is highlighted and shows its
		// control.
		if (id != mSelectedId) {
			int p = mButtons[mSelectedId].getPaddingBottom();
			mButtons[mSelectedId].setBackgroundResource(R.drawable.btn_global_action_common);
			mButtons[mSelectedId].setImageResource(mIconResourceId[mSelectedId][0]);
			mButtons[mSelectedId].setPadding(p, p, p, p);
			p = mButtons[id].getPaddingBottom();
			mButtons[id].setBackgroundResource(R.drawable.btn_global_action_common_on);
			mButtons[id].setImageResource(mIconResourceId[id][1]);
			mButtons[id].setPadding(p, p, p, p);
			mParamViews[mSelectedId].setVisibility(View.INVISIBLE);
			mParamViews[id].setVisibility(View.VISIBLE);
			mSelectedId = id;
		}
	}

	public int[] getParams() {
		return mParams;
	}
	
	/**
	 * True as soon as any item's value is above 0, which is the default of every item.
	 */
	public boolean isEdited() {
		boolean ret = false;
		for(int i=0; i<ITEM_NUM; i++) {
			if(mParams[i] > 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	public int[] getState() {
		// Returns a copy, so a caller can keep it as a snapshot and pass it back to setState.
		int[] out = new int[mState.length];
		System.arraycopy(mState, 0, out, 0, mState.length);
		return out;
	}
	public void setState(int[] state) {
		// Only state.length entries are copied, so a shorter array leaves the remaining items'
		// state as it was; a longer one makes arraycopy throw.
		System.arraycopy(state, 0, mState, 0, state.length);
		
		// Seek bar updates reach only the empty onProgressChanged, and the flag mutes the radio
		// callbacks, so the listener is not called here.
		mThroughOnCheckedChanged = true;
		for(int i = 0; i < ITEM_NUM; i++){
			mParams[i] = mValues[i][mState[i]];
			if(i <= ITEM_ID_COLOR) {
				((SeekBar)(mParamViews[i])).setProgress(mState[i]);
			}
			else {
				((RadioGroup)(mParamViews[i])).check(mState[i]);
			}
		}
		mThroughOnCheckedChanged = false;
	}
	
	
	public void reset() {
		mThroughOnCheckedChanged = true;
		for(int i = 0; i < ITEM_NUM; i++){
			mState[i] = 0;
			mParams[i] = mValues[i][0];
			if(i <= ITEM_ID_COLOR) ((SeekBar)(mParamViews[i])).setProgress(0);
			else ((RadioGroup)(mParamViews[i])).check(0);
		}
		mThroughOnCheckedChanged = false;
	}
	
	
	public void setListener(OnFaceParamChangedListener Listener){
		mListener = Listener;
	}
	
	/**
	 * Dragging changes nothing; the value is taken in onStopTrackingTouch.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seek bar ids equal item indexes 0..2, so the id picks the mValues row and the progress
		// picks the entry.
		this.changeState(seekBar.getId(), seekBar.getProgress());
		notifyOnClick(seekBar.getId());
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Skips checks made by initRadioButton, setState and reset.
		if(mThroughOnCheckedChanged) return;
		int id = group.getId();
		mState[id] = checkedId;
		mParams[id] = mValues[id][mState[id]];
		notifyOnClick(id);
	}
	
	
	public boolean usedMiniface() {
		return (mParams[ITEM_ID_SMALLNESS] != 0);
	}
	public boolean usedBigeye() {
		return (mParams[ITEM_ID_EYEWIDENESS] != 0);
	}
	public boolean usedWhite() {
		return (mParams[ITEM_ID_COLOR] != 0);
	}
	public boolean usedBignose() {
		return (mParams[ITEM_ID_BALLOON] != 0);
	}
	public boolean usedEyelash() {
		return (mParams[ITEM_ID_EYELASH] != 0);
	}
}
