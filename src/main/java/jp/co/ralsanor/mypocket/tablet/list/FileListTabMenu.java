/*
 * Fills in BaseTabMenu for the file list: it supplies the layout plus the intents for the tag,
 * date and location screens. Each intent carries a title taken from a string resource. There is no
 * person screen, so that intent is null, and only the three matching slide-menu rows get this
 * Activity as their click listener.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.search.LocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.TagList;

/**
 * ファイル一覧タブメニュー画面Activityクラス
 *
 */
public class FileListTabMenu extends BaseTabMenu {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.file_list_tab_menu;
	}

	@Override
	protected Intent getTagActivityIntent() {
		Intent intent = new Intent(this,TagList.class);
		intent.putExtra("title", getString(R.string.T1001));
		return intent;
	}

	@Override
	protected Intent getDateActivityIntent() {
		Intent intent = new Intent(this,FileMonthlyList.class);
		intent.putExtra("title", getString(R.string.T1002));
		return intent;
	}

	@Override
	protected Intent getLocationActivityIntent() {
		Intent intent = new Intent(this,LocationSearch.class);
		intent.putExtra("title", getString(R.string.T1003));
		return intent;
	}

	@Override
	protected Intent getPersonActivityIntent() {
		// No person screen is offered from this menu.
		return null;
	}

	@Override
	protected void setSlideMenuClickListener() {
		// Only these three rows are wired, with this Activity handling their clicks.
		findViewById(R.id.linearlayout_menu_label).setOnClickListener(this);
		findViewById(R.id.linearlayout_menu_date).setOnClickListener(this);
		findViewById(R.id.linearlayout_menu_location).setOnClickListener(this);
	}
}
