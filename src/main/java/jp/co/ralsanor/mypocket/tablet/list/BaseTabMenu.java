/*
 * Hosts one child activity at a time inside linearlayout_child, switching among tag, date and
 * location screens through a radio group and a slide-out drawer, and moves each child's header
 * view into the ActionBar or this screen's header area. Each screen change runs setActivity, then
 * createHeader, then createGlobalMenu; the last two read the child that setActivity just started.
 * Alongside this it binds to MyPocketService and, once connected and on each resume, runs a
 * background task that resolves the favourite tag ID into mFavoriteTagId. The drawer's favourite
 * entry needs that ID to open the photo list.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivityGroup;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.TagInfo;

/**
 * タブメニューのベースとなる抽象クラス。
 *
 */
public abstract class BaseTabMenu extends RootActivityGroup
									implements ServiceConnection
									, RadioGroup.OnCheckedChangeListener
									, View.OnClickListener {
	/** ローカルアクティビティマネージャ. */
	protected LocalActivityManager mLocalActivityManager;
	/** スライドメニュー用のレイアウト. */
	DrawerLayout mDrawerLayout;

	/** 子アクティビティを表示するコンテナ. */
	private LinearLayout container;
	/** マイポケットサービス. */
	private MyPocketService mService;
	/** ActionBarのイメージボタン(スライドメニュー). */
	private ImageButton mSlideMenuButton;
	/** ActionBarのイメージボタンON/OFF. */
	private boolean mIsClosedSlideMenu = true;
	/** ラジオグループ. */
	private RadioGroup mTabMenuRadioGroup;
	/** お気に入り取得タスク. */
	private GetFavoriteTagIdTask mGetTagIdTask;
	/** お気に入りのタグID. */
	private String mFavoriteTagId = null;
	/** サービスのバインド状態. */
	private boolean mIsBound = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(getLayoutId(), R.id.linearlayout_header);
		mLocalActivityManager = getLocalActivityManager();
		container =
			(LinearLayout)findViewById(R.id.linearlayout_child);

		mTabMenuRadioGroup =
			(RadioGroup) findViewById(R.id.radiogroup_tab_menu);
		mTabMenuRadioGroup.setOnCheckedChangeListener(this);

		// The listener is already set, so checking the tag button fires onCheckedChanged and loads
		// the tag screen during onCreate.
		int id = R.id.radiobutton_tag;
		mTabMenuRadioGroup.check(id);

		findViewById(R.id.framelayout_global_menu).
			setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).
			setVisibility(View.VISIBLE);
		//スライドメニュー初期化
		initNavigationDrawer();
		//サービス接続
		mIsBound = getApplicationContext().bindService(new Intent(this,
				MyPocketService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsBound) {
			// Unbinding uses the application context to match the bind in onCreate. It runs only
			// while a binding is registered.
			getApplicationContext().unbindService(this);
			mIsBound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stopping first is needed because startGetTagIdTask does nothing while a task exists. If
		// mService is still null, nothing starts here and onServiceConnected starts the task
		// later.
		stopGetTagIdTask();
		startGetTagIdTask();
	}

	/**
	 * サービス接続時等を通知します。
	 */
	@Override
	public void onServiceConnected(ComponentName name,
									IBinder service) {
		String className = name.getClassName();
		// Only a connection to MyPocketService is used; its binder is cast to MyPocketBinder to
		// reach the service object.
		if (className.equals(MyPocketService.class.getName())) {
			mService = ((MyPocketService.MyPocketBinder)service).getService();
			startGetTagIdTask();
		}
	}

	/**
	 * サービス切断時を通知します。
	 */
	@Override
	public void onServiceDisconnected(ComponentName name) {
		String className = name.getClassName();
		if (className.equals(MyPocketService.class.getName())) {
			// The running lookup is cancelled before mService is cleared, because the task calls
			// into the service.
			stopGetTagIdTask();
			mService = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * レイアウトIDを設定します。
	 * @return レイアウトID
	 */
	abstract protected int getLayoutId();
	abstract protected void setSlideMenuClickListener();
	abstract protected Intent getTagActivityIntent();
	abstract protected Intent getDateActivityIntent();
	abstract protected Intent getLocationActivityIntent();
	abstract protected Intent getPersonActivityIntent();

	/**
	 * コンテンツViewグループの切り替えを通知します。
	 */
	@Override
	public void onCheckedChanged(RadioGroup group,
									int checkedId) {
		// clearCheck fires this callback with -1, which matches no case and changes nothing. Each
		// case passes the header view ID used by that screen's layout.
		switch (checkedId) {
			case R.id.radiobutton_tag:
				setActivity(getTagActivityIntent());
				createHeader(R.id.linearlayout_header);
				createGlobalMenu();
				break;
			case R.id.radiobutton_date:
				setActivity(getDateActivityIntent());
				createHeader(R.id.header);
				createGlobalMenu();
				break;
			case R.id.radiobutton_location:
				setActivity(getLocationActivityIntent());
				createHeader(R.id.framelayout_header);
				createGlobalMenu();
				break;
		}
	}

	/**
	 * コンテンツViewを設定します。
	 * @param intent コンテンツView
	 */
	void setActivity(Intent intent) {
		// Every screen is started under the same fixed ID, so each call addresses one managed
		// slot. The old decor view is removed before the new window's decor view is added with
		// that window's layout attributes.
		Window w =
			mLocalActivityManager.startActivity("", intent);
		container.removeAllViews();
		View view = w.getDecorView();
		ViewGroup.LayoutParams lp = w.getAttributes();
		container.addView(view, lp);
	}

	/**
	 * 各アプリのヘッダ（ActionBar）を作成する。
	 * @param headerResourceId ヘッダレイアウトのリソースID
	 */
	void createHeader(int headerResourceId) {
		Activity childActivity =
			 mLocalActivityManager.getCurrentActivity();
		// If the child has no view with this ID, nothing moves and the slide button is left unset.
		// The header is detached first because a view can have only one parent.
		View childHeader = childActivity.findViewById(headerResourceId);
		if (childHeader != null) {
			ViewGroup childParentView = (ViewGroup) childHeader.getParent();
			childParentView.removeView(childHeader);
			if (isActionBarSet()) {
				ActionBar ab = getActionBar();
				ab.setDisplayShowCustomEnabled(true);
				ab.setCustomView(childHeader);
			} else {
				LinearLayout parentView = (LinearLayout)
					findViewById(R.id.linearlayout_parent_view);
				parentView.removeAllViews();
				parentView.addView(childHeader);
			}
			// The button is looked up in this activity after the child's header has been moved in,
			// which is how it becomes reachable here.
			mSlideMenuButton =
				(ImageButton) findViewById(R.id.imagebutton_slide_menu);
			if (mSlideMenuButton != null) {
				mSlideMenuButton.setVisibility(View.VISIBLE);
				mSlideMenuButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// mIsClosedSlideMenu is kept current by the drawer's open and close
							// callbacks, so one button both opens and closes the drawer.
							if (mIsClosedSlideMenu) {
								mDrawerLayout.openDrawer(Gravity.START);
							} else {
								mDrawerLayout.closeDrawers();
							}
						}
					});
			}
		}
	}

	/**
	 * 各アプリのサブメニューを作成する。
	 */
	void createGlobalMenu() {
		Activity childActivity = mLocalActivityManager.getCurrentActivity();
		childActivity.findViewById(R.id.framelayout_global_menu).
			setVisibility(View.GONE);
		childActivity.findViewById(R.id.framelayout_global_menu_dummy).
			setVisibility(View.GONE);
	}

	/**
	 * スライドメニューを初期化します。
	 */
	private void initNavigationDrawer() {
		mDrawerLayout =
			(DrawerLayout) findViewById(R.id.drawerlayout_slide_menu);
		// Without a drawer layout no toggle is installed, setSlideMenuClickListener is not called,
		// and mDrawerLayout stays null.
		if (mDrawerLayout != null) {
			ActionBarDrawerToggle drawerToggle =
				new ActionBarDrawerToggle(this, mDrawerLayout
											, R.drawable.icon
											, R.string.AC01draweropen
											, R.string.AC02drawerclose) {
				@Override
				public void onDrawerClosed(View drawerView) {
					// The flag and icon change only after createHeader has found the slide button.
					if (mSlideMenuButton != null) {
						mIsClosedSlideMenu = true;
						ImageButton imageButton =
							(ImageButton) findViewById(
											R.id.imagebutton_slide_menu);
						imageButton.setImageResource(
										R.drawable.ic_slide_menu_off);
					}
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					if (mSlideMenuButton != null) {
						mIsClosedSlideMenu = false;
						ImageButton imageButton =
							(ImageButton) findViewById(
											R.id.imagebutton_slide_menu);
						imageButton.setImageResource(
										R.drawable.ic_slide_menu_on);
					}
				}

				@Override
				public void onDrawerSlide(View drawerView,
												float slideOffset) {
					super.onDrawerSlide(drawerView, slideOffset);
					// During a slide the drawer is brought to the front and laid out again so it
					// is drawn above the child content.
					mDrawerLayout.bringChildToFront(drawerView);
					mDrawerLayout.requestLayout();
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}
			};
			mDrawerLayout.setDrawerListener(drawerToggle);
			setSlideMenuClickListener();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// Clearing first makes check fire onCheckedChanged even when that button is already
			// checked, so choosing the current screen reloads it.
			case R.id.linearlayout_menu_label:
				// the tab of the chosen screen is checked, which shows the screen
				mTabMenuRadioGroup.clearCheck();
				mTabMenuRadioGroup.check(R.id.radiobutton_tag);
				mDrawerLayout.closeDrawers();
				break;
			case R.id.linearlayout_menu_date:
				mTabMenuRadioGroup.clearCheck();
				mTabMenuRadioGroup.check(R.id.radiobutton_date);
				mDrawerLayout.closeDrawers();
				break;
			case R.id.linearlayout_menu_location:
				mTabMenuRadioGroup.clearCheck();
				mTabMenuRadioGroup.check(R.id.radiobutton_location);
				mDrawerLayout.closeDrawers();
				break;
			case R.id.linearlayout_menu_favorite:
				startFavoriteListActivity();
				mDrawerLayout.closeDrawers();
				break;
			case R.id.linearlayout_menu_personal:
				mTabMenuRadioGroup.clearCheck();
				// The personal screen has no radio button; the check is cleared so no tab appears
				// selected, and the screen is loaded directly.
				setActivity(getPersonActivityIntent());
				createHeader(R.id.framelayout_header);
				createGlobalMenu();
				mDrawerLayout.closeDrawers();
				break;
			default:
				super.onClick(view);
		}
	}

	/**
	 * お気に入りのタグID取得タスクを開始します。
	 */
	private void startGetTagIdTask() {
		// At most one lookup runs at a time, and none starts until the service is connected.
		if (mGetTagIdTask == null && mService != null) {
			mGetTagIdTask = new GetFavoriteTagIdTask();
			mGetTagIdTask.execute();
		}
	}

	/**
	 * お気に入りのタグID取得タスクを停止します。
	 */
	private void stopGetTagIdTask() {
		if (mGetTagIdTask != null) {
			// After cancel, onCancelled runs and sets mFavoriteTagId to null until a new lookup
			// finishes.
			mGetTagIdTask.cancel(true);
			mGetTagIdTask = null;
		}
	}

	/**
	 * お気に入りのタグIDをサーバから取得します。
	 * @return お気に入りのタグID
	 */
	private String getFavoriteTagId() {

		// Runs on the task's background thread and uses mService through the whole lookup.
		EntryList entryList =
			 mService.getTagInfoList();
		// On status 1 the server list is authoritative: a tag whose title equals R.string.F128
		// supplies the ID, which is also cached in the user's preferences.
		if (entryList.getStatus() == 1) {
			List<EntryList.Entry> tagInfoList =
				entryList.getEntryList();
			for (EntryList.Entry entry : tagInfoList) {
				if (entry.getTitle().equals(getString(R.string.F128))) {
					// 共有設定変数にタグIDを設定
					SharedPreferences  pref =
							CommonUtils.getSharedPreferences(
									this, CommonUtils.getUserId());
					CommonUtils.setPreferenceFavoriteTagId(
							pref, entry.getTagId());
					return entry.getTagId();
				}
			}

			// No tag with that title exists yet, so one is created; its ID is cached and returned
			// only when the add call reports status 1.
			TagInfo tagInfo = mService.addTag(getString(R.string.F128));
			if (tagInfo.getStatus() == 1) {
				SharedPreferences  pref =
						CommonUtils.getSharedPreferences(
								this, CommonUtils.getUserId());
				CommonUtils.setPreferenceFavoriteTagId(
						pref, tagInfo.getTagId());
				return tagInfo.getTagId();
			}
		} else {
			// When the list call fails, the cached ID from the user's preferences is used instead;
			// an empty or whitespace-only value yields null.
			String favoriteTagId = "";
			SharedPreferences  pref =
					CommonUtils.getSharedPreferences(
							this, CommonUtils.getUserId());
			favoriteTagId =
				CommonUtils.getPreferenceFavoriteTagId(pref);
			if (favoriteTagId.equals("")
					|| favoriteTagId.trim().length() <= 0) {
				return null;
			} else {
				return favoriteTagId;
			}


		}
		// Reached when the list call succeeded but adding the tag failed, leaving no favourite ID.
		return null;
	}

	/**
	 * お気に入りリストアクティビティを開始します。
	 */
	private void startFavoriteListActivity() {
		// mFavoriteTagId is still null until a lookup succeeds, so the user gets an error dialog
		// instead of the list.
		if (mFavoriteTagId == null) {
			CommonDialog.ErrorWindow errorWindow =
				new CommonDialog.ErrorWindow(this
								, ""
								, getString(R.string.E1001));
			errorWindow.show();
		} else {
			Intent intent =
				new Intent(this,
							PhotoList.class);

			// The photo list is opened with search flag "3" and the favourite tag ID as the search
			// key, and the tag name is shown with a star prefix.
			intent.putExtra("search_flag"
							, "3");
			intent.putExtra("search_key"
							, mFavoriteTagId);
			intent.putExtra("title"
							, getString(R.string.T1004));
			intent.putExtra("tag_name"
							, "\u2605" + getString(R.string.F128));
			startActivity(intent);
		}
	}

	/**
	 * お気に入りのタグID取得スレッド.
	 */
	private class GetFavoriteTagIdTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			return getFavoriteTagId();
		}

		@Override
		protected void onCancelled() {
			// Cancellation routes through onPostExecute with null, so a cancelled lookup clears
			// mFavoriteTagId.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(String result) {
			mFavoriteTagId = result;
		}
	}
}
