/*
 * Base class for plain activities that wraps each screen's layout in the shared global_menu frame
 * and moves a navigation bar view into the ActionBar. A subclass calls one of the setContentView
 * overloads after onCreate. These detach any earlier header, set global_menu, add the subclass
 * layout to linearlayout_global, and sync the footer RadioGroup with GlobalManager's selection and
 * background. They then hand the navigation bar id to setActionBar. All ActionBar work depends on
 * isActionBarSet, and mHeader, rewritten by every removeHeader call, decides where
 * getUiComponentFromActionBar looks; footer clicks update GlobalManager and return to DummyHome.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.DummyHome;

/**
 * Listens to its own footer buttons, so subclasses get the menu navigation in onClick without
 * registering anything.
 */
public abstract class RootActivity extends Activity 
implements OnClickListener{
	
	/** フッターのRadioGroup */
	private RadioGroup mGlobalMenuRadioGroup;
	
	/**
	 * 共通ナビゲーションバー
	 */
	public View mHeader = null;
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before any content is set, which is why this sits
		// in onCreate ahead of the setContentView overloads; an activity embedded in a parent
		// skips it.
		if(isActionBarSet()){
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
	}
	
	/**
	 * グローバルメニューの中にレイアウトを設定し、ActionBarを表示する
	 */
	protected boolean setContentView(final int layoutResID, final int navigationBarId) {
		// Runs before the new content is set, so it only finds the navigation bar in a layout the
		// activity already shows (for example on a second call) and detaches it; on a first call
		// it finds nothing and leaves mHeader null.
		removeHeader(navigationBarId);
		setContentView(R.layout.global_menu);
		
		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);
		
		// Inflating against the parent with attachToRoot false gives the view LinearLayout layout
		// params from its XML; addView then attaches it.
		View view = getLayoutInflater().inflate(layoutResID, activityLinearLayout, false);
		activityLinearLayout.addView(view);		
		
		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		
		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			// Restores the menu item that onClick last stored in GlobalManager, so the footer
			// selection carries across screens.
			int selectMenuId = GlobalManager.getInstance().getSelectMenuId();
			mGlobalMenuRadioGroup.check(selectMenuId);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
		}
		
		// Returns false when no ActionBar is available; the layout above is in place either way.
		return setActionBar(navigationBarId);
		
	}
	
	// タイトル付きでレイアウトを設定する
	protected boolean setContentView(
			final int layoutResID, 
			final int navigationBarId,
			final int titleId,
			final String title) {
		
		removeHeader(navigationBarId);
		setContentView(R.layout.global_menu);
		
		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);
		
		View view = getLayoutInflater().inflate(
				layoutResID, 
				activityLinearLayout, 
				false);
		activityLinearLayout.addView(view);		
		
		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		
		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			
			// Unlike the two-argument overload, this checks the home button rather than the stored
			// selection.
			mGlobalMenuRadioGroup.check(R.id.radiobutton_home);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
		}
		
		// Also returns false when title is empty, because the title variant of setActionBar skips
		// the text then.
		return setActionBar(navigationBarId, titleId, title);
		
	}
	
	/**
	 * ヘッダーを消す
	 * @param naviBar 
	 * @return	true 成功<br>
	 * 			false 失敗
	 */
	private boolean removeHeader(int naviBar){
		boolean removeFlg = false;
		// mHeader is overwritten on every call and becomes null when the id is absent from the
		// current content; getUiComponentFromActionBar depends on that value.
		mHeader = findViewById(naviBar);
		
		if(mHeader != null){
			ViewGroup parentView = (ViewGroup)mHeader.getParent();
			// The view must leave its parent first, since Android throws IllegalStateException
			// when a view that still has a parent is added elsewhere.
			parentView.removeView(mHeader);
			removeFlg = true;
		}
		
		return removeFlg;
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
	protected boolean setActionBar(int naviBar){
		boolean flg = false;
		if(isActionBarSet()){
			
			// This call runs after global_menu and the subclass layout are in place, so it finds
			// the navigation bar there and detaches it for the ActionBar.
			removeHeader(naviBar);
			
			//header != null
			if(mHeader != null){
				
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(mHeader);
				
			}else{
				
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				// When the id is not in the content, the same integer goes to setCustomView(int),
				// which inflates it as a layout resource, so naviBar must then name a layout.
				actionBar.setCustomView(naviBar);
					
			}
			
			// Success is reported whichever branch ran.
			flg = true;
		}
		return flg;
	}
	
	/**
	 *ActionBarを表示する(title付き) 
	 * 
	 * @param naviBar ActionBarに表示するViewのID
	 * 
	 * @return	true	成功<br>
	 * 			false	失敗<br>
	 */
	@SuppressLint("NewApi")
	private boolean setActionBar(
			final int naviBar, 
			final int titleId, 
			final String title){
		boolean flg = false;
		// Only an empty string skips the title, and the method then returns false. titleId is
		// looked up inside the view set in the ActionBar.
		if(setActionBar(naviBar)
				&& !"".equals(title)){
			//ActionBarセット済み
			TextView titleView = (TextView)getUiComponentFromActionBar(titleId);
			// titleId has to name a TextView inside the header, since the result is cast and used
			// directly.
			titleView.setText(title);
			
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
	 protected View getUiComponentFromActionBar(int id){
		View view = null;
		// The detached header comes first; otherwise the lookup searches the view the ActionBar
		// inflated from the layout id.
		if(mHeader != null){
			view = mHeader.findViewById(id);
		}else{
			view = getActionBar().getCustomView().findViewById(id);
		}
		return view;
	}
	
	/**
	 * 共通ナビゲーションバーの背景を変更する
	 * 
	 * @param d 変更する背景のデータ
	 */
	@SuppressLint("NewApi")
	protected void setActionBarBackground(Drawable d){
		if(isActionBarSet()){
			getActionBar().setBackgroundDrawable(d);
		}
	}
	
	/**
	 * ActionBarが表示できるか
	 * @return	true 表示できる<br>
	 * 			false 表示できない
	 */
	protected boolean isActionBarSet(){
		// API level 11 is the first with the framework ActionBar, and getParent() is non-null when
		// the activity is embedded in a parent, so an embedded child never requests or configures
		// one.
		return Build.VERSION.SDK_INT > 10
			&& isRootActivity();
	}
	
	/**
	 * RootActivityかどうかを判定する
	 * @return	true RootActivity<br>
	 * 			false RootActivityではない
	 */
	protected boolean isRootActivity(){
		//Activityを持っているか(RootActivityの判定) 
		return getParent() == null;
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
			// The id is looked up in the ActionBar's custom view, which is mHeader when
			// setActionBar moved it there.
			getActionBar().getCustomView()
								.findViewById(id)
								.setOnClickListener(listener);
		}
	}
	
	/**
	 * ActionBarを非表示にする
	 */
	@SuppressLint("NewApi")
	protected void hideActionBar(){
		// This has no isActionBarSet guard, so call it only where an ActionBar exists.
		getActionBar().hide();
	}
	
	/**
	 * ActionBarを表示する
	 */
	@SuppressLint("NewApi")
	protected void showActionBar(){
		getActionBar().show();
	}
	
	@SuppressLint("NewApi")
	public void invalidateActionBarMenu(){
		if(isActionBarSet()){
			// invalidateOptionsMenu exists only from API level 11, hence the guard.
			super.invalidateOptionsMenu();
		}
	}

	/*
	 * (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.radiobutton_home:
		case R.id.radiobutton_upload:
		case R.id.radiobutton_search:
			// Stores the clicked button's id as the shared selection, which the setContentView
			// overloads read back on the next screen.
			GlobalManager.getInstance().setSelectMenuId(v.getId());
			
			// The background is read after the store, so it comes from GlobalManager's state after
			// the change.
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
			Intent intent = new Intent(this, DummyHome.class);
			// If DummyHome is already in the task, CLEAR_TOP finishes the activities above it
			// rather than stacking another copy.
			intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
