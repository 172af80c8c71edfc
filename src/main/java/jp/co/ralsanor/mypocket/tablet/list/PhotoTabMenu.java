/*
 * Photo version of the slide menu. It gives the base class the menu layout and the intents for the
 * tag, date, location and person screens. Each intent carries a title taken from a string
 * resource. It registers this activity as the click handler for five menu rows.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.search.PhotoLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.PhotoTagList;
import jp.co.ralsanor.mypocket.tablet.share.person.PersonalTagList;

/**
 * 画像情報のスライドメニュークラス
 */
public class PhotoTabMenu extends BaseTabMenu {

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
		return R.layout.photo_tab_menu;
	}

	@Override
	protected Intent getTagActivityIntent() {
		Intent intent = new Intent( this, PhotoTagList.class );
		intent.putExtra("title", getString( R.string.T1001 ) );

		return intent;
	}

	@Override
	protected Intent getDateActivityIntent() {
		// The date entry opens the photo month calendar.
		Intent intent = new Intent( this, PhotoMonthlyList.class );
		intent.putExtra("title", getString( R.string.T1002 ) );

		return intent;
	}

	@Override
	protected Intent getLocationActivityIntent() {
		Intent intent = new Intent( this, PhotoLocationSearch.class );
		intent.putExtra("title", getString( R.string.T1003 ) );

		return intent;
	}

	@Override
	protected void setSlideMenuClickListener() {
		// Clicks on all five rows, including the favorite row, arrive in this activity's onClick.
		findViewById( R.id.linearlayout_menu_label ).setOnClickListener( this );
		findViewById( R.id.linearlayout_menu_date ).setOnClickListener( this );
		findViewById( R.id.linearlayout_menu_location ).setOnClickListener( this );
		findViewById( R.id.linearlayout_menu_favorite ).setOnClickListener( this );
		findViewById( R.id.linearlayout_menu_personal ).setOnClickListener( this );
	}

	@Override
	protected Intent getPersonActivityIntent() {
		Intent intent = new Intent( this, PersonalTagList.class );
		intent.putExtra("title", getString( R.string.T1005 ) );

		return intent;
	}

}
