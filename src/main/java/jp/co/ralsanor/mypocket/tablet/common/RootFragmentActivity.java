/*
 * Base class for support-library FragmentActivity screens that builds the global_menu frame, syncs
 * the footer with GlobalManager and moves a navigation bar into the ActionBar. It offers only the
 * two-argument setContentView, which sets global_menu, adds the subclass layout, restores the
 * footer, and calls the private setActionBar. setActionBar finds and detaches the header itself,
 * storing it in mHeader for getUiComponentFromActionBar. ActionBar work runs only at API level
 * above 10 with no parent activity.
 */
package jp.co.ralsanor.mypocket.tablet.common;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.home.DummyHome;

public abstract class RootFragmentActivity extends FragmentActivity 
implements OnClickListener{
	/**
	 * Set by setContentView; onClick repaints its background.
	 */
	private RadioGroup mGlobalMenuRadioGroup;
	/**
	 * The navigation bar moved into the ActionBar, or null when setActionBar inflated it from the
	 * id instead or never ran.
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
			// Requested in onCreate so it precedes the setContentView call that subclasses make
			// afterwards.
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		}
	}

	/**
	 * グローバルメニューの中にレイアウトを設定し、ActionBarを表示する
	 */
	protected boolean setContentView(final int layoutResID, final int naviBar) {

		// No earlier header is detached first, so setActionBar only sees views from the freshly
		// set content.
		setContentView(R.layout.global_menu);

		LinearLayout activityLinearLayout = (LinearLayout)findViewById(R.id.linearlayout_global);

		// attachToRoot false gives LinearLayout layout params from the XML while addView does the
		// attaching.
		View view = getLayoutInflater().inflate(layoutResID, activityLinearLayout, false);
		activityLinearLayout.addView(view);		

		//グローバルメニューを非表示
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);

		// globalmenu
		mGlobalMenuRadioGroup = (RadioGroup) findViewById(R.id.radiogroup_global_menu);
		if(mGlobalMenuRadioGroup != null){
			// Restores the selection onClick stored, keeping the footer consistent across screens.
			int selectMenuId = GlobalManager.getInstance().getSelectMenuId();
			mGlobalMenuRadioGroup.check(selectMenuId);
			findViewById(R.id.radiobutton_home).setOnClickListener(this);
			findViewById(R.id.radiobutton_upload).setOnClickListener(this);
			findViewById(R.id.radiobutton_search).setOnClickListener(this);

			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);

		}

		// False only when no ActionBar is available.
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
			// Looked up after the subclass layout is added, so a navigation bar declared in that
			// layout is found here.
			mHeader = findViewById(naviBar);
			if(mHeader != null){
				ViewGroup parentView = (ViewGroup)mHeader.getParent();
				// The view must leave its parent before the ActionBar can take it, or Android
				// throws IllegalStateException.
				parentView.removeView(mHeader);
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(mHeader);
			}else{
				ActionBar actionBar = getActionBar();
				// action barにcustom viewをつける
				actionBar.setDisplayShowCustomEnabled(true);
				// With no such view, setCustomView(int) inflates the integer as a layout, so
				// naviBar must then be a layout id.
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
		}else{
			// This fallback reads the custom view inflated by the ActionBar; without an
			// ActionBar or a custom view it leaves null.
			ActionBar actionBar = getActionBar();
			// Returns null when there is no ActionBar or no custom view.
			if(actionBar != null && actionBar.getCustomView() != null){
				view = actionBar.getCustomView().findViewById(id);
			}
		}
		return view;
	}

	/**
	 * ActionBarが表示できるか
	 * @return	true 表示できる<br>
	 * 			false 表示できない
	 */
	private boolean isActionBarSet(){
		// Level 11 is the first with the framework ActionBar; a parent activity means this one is
		// embedded and leaves the bar alone.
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
			// Searches the ActionBar's custom view, which is mHeader when setActionBar moved it
			// there.
			getActionBar().getCustomView()
								.findViewById(id)
								.setOnClickListener(listener);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.radiobutton_home:
		case R.id.radiobutton_upload:
		case R.id.radiobutton_search:
			// The stored id is what setContentView checks on the next screen.
			GlobalManager.getInstance().setSelectMenuId(v.getId());

			int backgroundId = GlobalManager.getInstance().getBackgroundResource();
			mGlobalMenuRadioGroup.setBackgroundResource(backgroundId);

			// CLEAR_TOP finishes activities above an existing DummyHome in the task rather than
			// stacking another copy.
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
