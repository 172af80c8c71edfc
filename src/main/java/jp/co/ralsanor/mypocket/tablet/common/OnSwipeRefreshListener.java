/*
 * Extends the support-library SwipeRefreshLayout refresh listener with an extra onFinish callback
 * that implementers must also provide.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.support.v4.widget.SwipeRefreshLayout;

/**
 * リストビューの引っ張り更新機能用のリスナー
 * 
 * 更新後に呼び出す処理を追加しているだけ。
 * */
public interface OnSwipeRefreshListener extends SwipeRefreshLayout.OnRefreshListener
{
    public void onFinish();
}
