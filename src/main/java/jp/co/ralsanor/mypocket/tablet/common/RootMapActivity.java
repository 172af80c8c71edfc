/*
 * Base class for Google Maps MapActivity screens that wraps the layout in global_menu, syncs the
 * footer RadioGroup with GlobalManager and moves a navigation bar into the ActionBar. Subclasses
 * call the two-argument setContentView after onCreate, and it ends by calling the private
 * setActionBar, which detaches the header and keeps it in mHeader. getUiComponentFromActionBar
 * searches that header first and touches the ActionBar only when isActionBarSet holds, so it can
 * return null instead. Footer clicks store the selection and go back to DummyHome.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.google.android.maps.MapActivity;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.DummyHome;

public abstract class RootMapActivity extends MapActivity 
implements OnClickListener{
	/**
	 * Assigned in setContentView and repainted by onClick.
	 */
	private RadioGroup mGlobalMenuRadioGroup;
	/**
	 * The header moved into the ActionBar, or null when it was inflated from the id or
	 * setActionBar has not run.
	 */
	private View mHeader;
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(isActionBarSet()){
			// Must precede any content being set, which the later setContentView call does.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
	}
	
	/**
	 * グローバルメニューの中にレイアウトを設定し、ActionBarを表示する
	 */
	protected boolean setContentView(final int layoutResID, final int naviBar) {
		
		// Nothing is detached beforehand, so only the newly set content is searched afterwards.
		setContentView(R.layout.global_menu);
		
		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);
		
		// attachToRoot false keeps LinearLayout layout params; addView attaches the view.
		View view = getLayoutInflater().inflate(layoutResID, activityLinearLayout, false);
		activityLinearLayout.addView(view);		
		
		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		
		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			// Restores the selection stored by onClick.
			int selectMenuId = GlobalManager.getInstance().getSelectMenuId();
			mGlobalMenuRadioGroup.check(selectMenuId);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
		}
		// False when no ActionBar is available; the content is set regardless.
		return setActionBar(naviBar);
		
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
	private boolean setActionBar(int naviBar){
		boolean flg = false;
		if(isActionBarSet()){
			// Runs after the subclass layout is added, so a navigation bar from that layout is
			// found here.
			mHeader = findViewById(naviBar);
			if(mHeader != null){
				ViewGroup parentView = (ViewGroup)mHeader.getParent();
				// A view still attached to a parent cannot go into the ActionBar; Android throws
				// IllegalStateException.
				parentView.removeView(mHeader);
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(mHeader);
			}else{
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				// Otherwise setCustomView(int) inflates naviBar as a layout resource.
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
	 protected View getUiComponentFromActionBar(int id){
		View view = null;
		if(mHeader != null){
			view = mHeader.findViewById(id);
		}else if(isActionBarSet()){
			view = getActionBar().getCustomView().findViewById(id);
		}
		return view;
	}
	
	/**
	 * ActionBarが表示できるか
	 * @return	true 表示できる<br>
	 * 			false 表示できない
	 */
	private boolean isActionBarSet(){
		// API level 11 introduced the framework ActionBar; an activity with a parent is embedded
		// and skips it.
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
			getActionBar().getCustomView()
								.findViewById(id)
								.setOnClickListener(listener);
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
			// Read back by setContentView on the next screen.
			GlobalManager.getInstance().setSelectMenuId(v.getId());
			
			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);
			
			
			// CLEAR_TOP finishes the activities above an existing DummyHome in the task.
			Intent intent = new Intent(this, DummyHome.class);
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
