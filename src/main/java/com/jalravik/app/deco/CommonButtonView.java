/*
 * A horizontal bar of six buttons, each wrapped in its own FrameLayout, whose clicks are forwarded
 * to one listener as the button's id constant. The type picks which frames are shown, either
 * normal or trimming, and the switch button appears in both. The state then hides or shows the
 * type's other buttons and the bar background, while the switch stays visible. Call setType before
 * setState, since setState acts on the current type and setType resets visibility.
 */
package com.jalravik.app.deco;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CommonButtonView extends LinearLayout implements View.OnClickListener {

    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_TRIMMING = 1;

    public static final int STATE_VISIBLE = 0;
    public static final int STATE_INVISIBLE = 1;
    
    /**
     * These values become the buttons' view ids, so onClick can map a click back to a constant.
     */
    public static final int
        BUTTON_ID_RESET         = 0,
        BUTTON_ID_UPLOAD        = 1,
        BUTTON_ID_ROTATE        = 2,
        BUTTON_ID_TRIMMING_DECIDE   = 3,
        BUTTON_ID_TRIMMING_RESET    = 4,
        BUTTON_ID_SWITCH        = 5;
    
    private Context mContext;
    private OnClickCommonButtonListener mListener = null;

    private FrameLayout 
        mFrameReset, mFrameUpload, mFrameRotate, 
        mFrameTrimDecide, mFrameTrimReset, mFrameSwitch;
    private int mType, mState;
    
    public CommonButtonView(Context context) {
        super(context);
        mContext = context;
        init();
    }
    
    public CommonButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The frames must exist before setType, which changes their visibility. The bar starts as the
     * normal type and visible.
     */
    private void init(){
        
        mFrameReset         = new FrameLayout(mContext);
        mFrameUpload        = new FrameLayout(mContext);
        mFrameRotate        = new FrameLayout(mContext);
        mFrameTrimDecide    = new FrameLayout(mContext);
        mFrameTrimReset     = new FrameLayout(mContext);
        mFrameSwitch        = new FrameLayout(mContext);
        
        initButton(mFrameReset, new Button(mContext), BUTTON_ID_RESET, R.drawable.reset_state);
        initButton(mFrameUpload, new Button(mContext), BUTTON_ID_UPLOAD, R.drawable.upload_graphics_state);
        initButton(mFrameRotate, new Button(mContext), BUTTON_ID_ROTATE, R.drawable.select_rotate_state);
        initButton(mFrameTrimDecide , new Button(mContext), BUTTON_ID_TRIMMING_DECIDE, R.drawable.trimming_decide_state);
        initButton(mFrameTrimReset, new Button(mContext), BUTTON_ID_TRIMMING_RESET, R.drawable.trimming_reset_state);
        initButton(mFrameSwitch, new Button(mContext), BUTTON_ID_SWITCH, R.drawable.menu_switch_state);
        
        setBackgroundColor(0x88888888);
        setType(TYPE_NORMAL);
        
        mState = STATE_VISIBLE;
    }

    private void initButton(FrameLayout frameLayout, Button button, 
            int buttonId, int backgroundResource){
        
        // Frames get zero width and share the row by weight: the switch takes 0.7 against 1.0 for
        // each other visible frame, so in the normal type it gets 0.7/3.7 of the width. Frames set
        // to GONE take no share.
        float weight = (buttonId == BUTTON_ID_SWITCH)?0.7f:1.0f;
        
        // Add frameLayout to this.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                weight);
        frameLayout.setLayoutParams(layoutParams);
        
        // Add button to frameLayout.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        
        // The switch button sits at the right edge of its frame; the others are centred.
        frameLayoutParams.gravity = (buttonId == BUTTON_ID_SWITCH)?Gravity.RIGHT:Gravity.CENTER;
        
        button.setLayoutParams(frameLayoutParams);
        
        // Set button parameters.
        button.setId(buttonId);
        button.setOnClickListener(this);
        button.setBackgroundResource(backgroundResource);
        
        // Add button and frameLayout.
        frameLayout.addView(button);
        addView(frameLayout);
    }
    
    /**
     * With no listener set, clicks are dropped.
     */
    private void notifyOnClick(int buttonId) {
        if (mListener != null) {
            mListener.onClickCommonButton(buttonId);
        }
    }

    public void onClick(View v) {
        notifyOnClick(v.getId());
    }
    
    public void setListener(OnClickCommonButtonListener listener) {
        mListener = listener;
    }

    public interface OnClickCommonButtonListener {
        void onClickCommonButton(int button);
    }
    
    /**
     * Visibility is set without looking at mState. A bar hidden by setState shows its buttons
     * again after setType, while mState and the transparent background stay as they were. Any
     * other type value is stored but changes nothing.
     */
    public void setType(int type) {
        mType = type;
        switch (mType) {
        case TYPE_NORMAL:
            mFrameReset.setVisibility(View.VISIBLE);
            mFrameUpload.setVisibility(View.VISIBLE);
            mFrameRotate.setVisibility(View.VISIBLE);
            mFrameTrimDecide.setVisibility(View.GONE);
            mFrameTrimReset.setVisibility(View.GONE);
            mFrameSwitch.setVisibility(View.VISIBLE);
            break;
            
        case TYPE_TRIMMING:
            mFrameReset.setVisibility(View.GONE);
            mFrameUpload.setVisibility(View.GONE);
            mFrameRotate.setVisibility(View.GONE);
            mFrameTrimDecide.setVisibility(View.VISIBLE);
            mFrameTrimReset.setVisibility(View.VISIBLE);
            mFrameSwitch.setVisibility(View.VISIBLE);
            break;
        }
    }
    
    /**
     * Any value other than STATE_VISIBLE hides the buttons. Hidden buttons become INVISIBLE and
     * keep their place in the row, and the background turns fully transparent. The switch frame is
     * never touched here, so it stays visible.
     */
    public void setState(int state) {
        int backgroundArgb = 0x88888888, viewState = View.VISIBLE;
        mState = state;
        
        if (mState != STATE_VISIBLE){
            backgroundArgb = 0x00000000;
            viewState = View.INVISIBLE;
        }
        
        setBackgroundColor(backgroundArgb);
        
        switch (mType) {
        case TYPE_NORMAL:
            mFrameReset.setVisibility(viewState);
            mFrameUpload.setVisibility(viewState);
            mFrameRotate.setVisibility(viewState);
            break;
            
        case TYPE_TRIMMING:
            mFrameTrimDecide.setVisibility(viewState);
            mFrameTrimReset.setVisibility(viewState);
            break;
        }
    }
    
    public int getState () {
        return mState;
    }
}
