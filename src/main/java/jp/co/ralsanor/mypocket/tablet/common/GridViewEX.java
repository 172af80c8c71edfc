/*
 * Lets callers register a layout listener that receives a GridViewEX, by adapting it to
 * OverGridView's listener.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * レイアウト通知付きのグリッドビュー: OverGridView whose layout listener is handed this view's own
 * type.
 */
public class GridViewEX extends OverGridView
{
    public static interface OnLayoutListener
    {
        void onLayout(GridViewEX view, boolean changed, int left, int top, int right, int bottom);
    }

    public GridViewEX(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setOnLayoutListener(final OnLayoutListener l)
    {
        // A null listener clears the parent's listener. Otherwise the adapter passes
        // GridViewEX.this, not its OverGridView argument, so the callback always sees the typed
        // view.
        super.setOnLayoutListener(l == null ? null : new OverGridView.OnLayoutListener() {
            @Override
            public void onLayout(OverGridView view, boolean changed, int left, int top, int right, int bottom)
            {
                l.onLayout(GridViewEX.this, changed, left, top, right, bottom);
            }
        });
    }
}
