package jp.co.ralsanor.mypocket.addressbook.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * タッチ操作を無効にできるグリッドビュー: a GridView that can be made to ignore touches, so a
 * grid used as a table does not scroll or highlight cells.
 */
public class GridViewEx extends GridView {

    private boolean mDisabledTouchEvent = false;

    public GridViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisabledTouchEvent(boolean disabled) {
        mDisabledTouchEvent = disabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mDisabledTouchEvent ? false : super.onTouchEvent(ev);
    }
}
