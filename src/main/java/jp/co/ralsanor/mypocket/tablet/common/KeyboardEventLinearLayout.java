/*
 * A LinearLayout that infers the soft keyboard's visibility from its own height. On each measure
 * pass it compares the height it is offered with its current height: a drop of more than 200 px is
 * reported as the keyboard appearing, and a rise of more than 200 px as it disappearing. The
 * callback is posted to the view's handler, so it runs after the measure pass.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * キーボード動作 イベント処理
 */
public class KeyboardEventLinearLayout extends LinearLayout
{
    /** キーボードの最小の高さ */
    private static final int MIN_KEYBOARD_HEIGHT = 200;
    /**　キーボード表示、非表示 リスナ　*/
    public static interface KeyboardListener
    {
        void onKeyboardShown();    // 表示された
        void onKeyboardHidden();   // 非表示になった
    }

    /** KeyboardListener */
    private KeyboardListener mListener;

    public KeyboardEventLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    /**
     * コンストラクタ
     * @param context
     */
    public KeyboardEventLinearLayout(Context context)
    {
        super(context);
    }
    /**
     * リスナ設定
     * @param listener
     */
    public void setKeyboardListener(KeyboardListener listener)
    {
        mListener = listener;
    }

    /**
     * キーボード サイズ取得
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (null != mListener)
        {
            // Example: current height 1200 and proposed 700 gives a difference of 500, which is
            // reported as shown. An actual height of 0 (the first measure) and an unchanged height
            // are skipped.
            final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
            final int actualHeight = getHeight();
            final int difference = actualHeight - proposedheight;
            if (0 != actualHeight && 0 != difference)
            {
                this.getHandler().post(new Runnable()
                {
                    @Override
                    public void run() {
                        // Changes within ±200 px are ignored, so small layout shifts do not fire
                        // either callback.
                        if (difference > MIN_KEYBOARD_HEIGHT)
                        {
                            // キーボードが現れた
                            mListener.onKeyboardShown();
                        }
                        else if (difference < -MIN_KEYBOARD_HEIGHT)
                        {
                            // キーボードが消えた
                            mListener.onKeyboardHidden();
                        }
                    }
                });
            }
        }
    }

}
