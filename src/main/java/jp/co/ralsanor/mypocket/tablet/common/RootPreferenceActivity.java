/*
 * Base class for preference screens that can move a navigation bar view into the ActionBar. Unlike
 * the other base classes it has no global menu, and it is not abstract. A subclass sets content
 * containing the navigation bar and then calls setActionBar, which detaches that view into mHeader
 * or inflates the id as a layout. The static isActionBarSet checks the API level only.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

/**
 * PreferenceActivityの共通親クラス
 */
public class RootPreferenceActivity extends PreferenceActivity {
	
	/**
	 * Header
	 */
	private View mHeader;
	
	/**
	 * RootPreferenceActivityを作成する
	 * @param savedInstanceState Activity復帰時の状態
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//ActionBarにviewを置くなら
		if(isActionBarSet()){
			//ActionBarを有効にする
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
		// Here the feature is requested before super.onCreate runs, and in any case before content
		// is set, which is the rule requestFeature has.
		super.onCreate(savedInstanceState);
		
	}
	
	/**
	 *ActionBarを表示する 
	 * 
	 * @param naviBar ActionBarに表示するViewのID
	 * 
	 * @return	true	成功<br>
	 * 			false	失敗<br>
	 */
	@SuppressLint("NewApi")
	protected boolean setActionBar(final int naviBar){
		boolean flg = false;
		if(isActionBarSet()){
			// Only finds the bar in content the subclass has already set; otherwise the else
			// branch inflates the id as a layout.
			mHeader = findViewById(naviBar);
			if(mHeader != null){
				ViewGroup parentView = (ViewGroup)mHeader.getParent();
				// The view must leave its parent first or Android throws IllegalStateException
				// when the ActionBar adopts it.
				parentView.removeView(mHeader);
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(mHeader);
			}else{
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(naviBar);
					
			}
			flg = true;
		}
		return flg;
	}
	
	/**
	 * ActionBarにセットしたViewからIdで指定したViewを取得する
	 * 
	 * @param id Idで指定したView
	 * 
	 * @return View Viewオブジェクト<br>
	 * 		   null Actionbarから取得できなかった場合
	 */
	@SuppressLint("NewApi")
	 protected View getUiComponentFromActionBar(final int id){
		View view = null;
		// The detached header is searched first, then the ActionBar's custom view.
		if(mHeader != null){
			view = mHeader.findViewById(id);
		}else{
			view = getActionBar().getCustomView().findViewById(id);
		}
		return view;
	}
	
	/**
	 * ActionBarが表示できるか
	 * @return	true 表示できる<br>
	 * 			false 表示できない
	 */
	public static boolean isActionBarSet(){
		// There is no getParent() check here, so an embedded preference screen would still
		// configure an ActionBar; being static, it is callable without an instance.
		return Build.VERSION.SDK_INT > 10;
	}
	
	/**
	 *  ActionBarにセットしているViewに設置されたViewにOnClickListenerをセットする
	 * @param id	Idで指定するView
	 * @param listener OnClickListenerオブジェクト
	 */
	@SuppressLint("NewApi")
	protected void setActionBarOnClickListener(final int id, 
			final OnClickListener listener){
		if(isActionBarSet()){
			// Searches the custom view, which is mHeader when it was moved into the ActionBar.
			getActionBar().getCustomView()
								.findViewById(id)
								.setOnClickListener(listener);
		}
	}
}
