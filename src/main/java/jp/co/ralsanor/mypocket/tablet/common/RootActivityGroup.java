/*
 * Base class for an ActivityGroup that builds the same global_menu frame and ActionBar header as
 * the plain activity base. A subclass calls a setContentView overload, which detaches any earlier
 * header, wraps its layout in linearlayout_global, restores the footer selection and background
 * from GlobalManager, and passes the navigation bar id to setActionBar. Child activities hosted by
 * the group have a parent, so isActionBarSet is false in them and only the group itself configures
 * the ActionBar. mHeader is private here, but removeHeader is protected so subclasses can detach a
 * header themselves. Footer clicks store the selection and return to DummyHome.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActivityGroup;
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
 * Suppresses warnings from ActivityGroup being deprecated.
 */
@SuppressWarnings("deprecation")
public abstract class RootActivityGroup extends ActivityGroup 
implements OnClickListener{
	
	/** フッターのRadioGroup */
	private RadioGroup mGlobalMenuRadioGroup;
	
	/**
	 * 共通ナビゲーションバー
	 */
	private View mHeader = null;
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The feature request must come before content is set; the first setContentView overload
		// call comes after onCreate.
		super.onCreate(savedInstanceState);
		if(isActionBarSet()){
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
	}
	
	/**
	 * グローバルメニューの中にレイアウトを設定し、ActionBarを表示する
	 */
	protected boolean setContentView(final int layoutResID, final int naviBar) {
		// Before the new content exists this finds the bar only in a layout already shown, such as
		// on a repeated call, and otherwise leaves mHeader null.
		removeHeader(naviBar);
		setContentView(R.layout.global_menu);
		
		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);
		
		// attachToRoot false keeps the parent's layout params without attaching twice; addView
		// does the attaching.
		View view = getLayoutInflater().inflate(layoutResID, activityLinearLayout, false);
		activityLinearLayout.addView(view);		
		
		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		
		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			// Both overloads here restore the selection stored by onClick, so the footer matches
			// whichever screen the user came from.
			int selectMenuId = GlobalManager.getInstance().getSelectMenuId();
			mGlobalMenuRadioGroup.check(selectMenuId);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
		}
		
		// False means no ActionBar was configured; the content is set regardless.
		return setActionBar(naviBar);
		
	}
	
	// タイトル付きでレイアウトを設定する
	protected boolean setContentView(final int layoutResID, 
			final int naviBar,
			final int titleId,
			final String title) {
		removeHeader(naviBar);
		setContentView(R.layout.global_menu);
		
		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);
		
		View view = getLayoutInflater().inflate(layoutResID, activityLinearLayout, false);
		activityLinearLayout.addView(view);		
		
		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		
		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			// Same restore as the two-argument overload, unlike the plain activity base, which
			// always checks home in its title variant.
			int selectMenuId = GlobalManager.getInstance().getSelectMenuId();
			mGlobalMenuRadioGroup.check(selectMenuId);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
		}
		
		// Also false for an empty title.
		return setActionBar(naviBar, titleId, title);
		
	}
	

	/**
	 * ヘッダーを消す
	 * @param naviBar 
	 * @return	true 成功<br>
	 * 			false 失敗
	 */
	protected boolean removeHeader(int naviBar){
		boolean removeFlg = false;
		// Reset on every call, to null when the id is missing from the current content;
		// getUiComponentFromActionBar reads this value.
		mHeader = findViewById(naviBar);
		
		if(mHeader != null){
			ViewGroup parentView = (ViewGroup)mHeader.getParent();
			// Detaching is required because Android throws IllegalStateException when a view that
			// still has a parent is added to another container such as the ActionBar.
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
			
			// At this point the subclass layout is in place, so the navigation bar is found there
			// and pulled out for the ActionBar.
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
				// Without a matching view, setCustomView(int) inflates the integer as a layout
				// resource, so naviBar then has to be a layout id.
				actionBar.setCustomView(naviBar);
					
			}
			
			// True on either branch.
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
		// An empty title returns false and leaves the header text as inflated. The title view is
		// looked up in the header set on the ActionBar.
		if(setActionBar(naviBar)
				&& !"".equals(title)){
			//ActionBarセット済み
			TextView titleView = (TextView)getUiComponentFromActionBar(titleId);
			// titleId must name a TextView in the header, because the lookup result is cast and
			// used at once.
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
		// The detached header is searched first; the ActionBar's own custom view is used only when
		// the bar was inflated from the id.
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
		// Level 11 is where the framework ActionBar starts, and a non-null getParent() means this
		// group is itself embedded, in which case the ActionBar is left alone.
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
			// Searches the ActionBar's custom view, which is mHeader when it was moved there.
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
		// No isActionBarSet guard here; callers must ensure an ActionBar exists.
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
			// invalidateOptionsMenu is an API level 11 method, hence the guard.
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
			// The stored id is what both setContentView overloads check on the next screen.
			GlobalManager.getInstance().setSelectMenuId(v.getId());
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			// Read after storing the selection, so it reflects GlobalManager's updated state.
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
			Intent intent = new Intent(this, DummyHome.class);
			// CLEAR_TOP finishes the activities above an existing DummyHome in the task instead of
			// adding another instance.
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
