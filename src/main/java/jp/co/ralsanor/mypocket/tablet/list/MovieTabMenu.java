/*
 * Supplies the movie-specific parts of the BaseTabMenu screen: its layout and the intents for the
 * tag, date and location entries, each titled with its own string resource. There is no person
 * entry for movies, so getPersonActivityIntent returns null. Only the other three menu rows get a
 * click listener.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.search.MovieLocationSearch;
import jp.co.ralsanor.mypocket.tablet.search.MovieTagList;

public class MovieTabMenu extends BaseTabMenu {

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
		return R.layout.movie_tab_menu;
	}

    @Override
    protected Intent getTagActivityIntent() {
    	Intent tagIntent = new Intent(this, MovieTagList.class);
    	// Each entry sets its own title string, so the screen it opens can show it through the
    	// "title" extra.
    	tagIntent.putExtra("title", getString(R.string.T1001));
    	return tagIntent;
    }

    @Override
    protected Intent getDateActivityIntent() {
    	Intent dateIntent = new Intent(this, MovieMonthlyList.class);
    	dateIntent.putExtra("title", getString(R.string.T1002));
    	return dateIntent;
    }

    @Override
    protected Intent getLocationActivityIntent() {
    	Intent locationIntent = new Intent(this, MovieLocationSearch.class);
    	locationIntent.putExtra("title", getString(R.string.T1003));
    	return locationIntent;
    }

    @Override
    protected Intent getPersonActivityIntent() {
    	return null;
    }

    @Override
    protected void setSlideMenuClickListener() {
    	// The activity itself is the listener for the three rows; no person row is registered.
    	findViewById(R.id.linearlayout_menu_label).setOnClickListener(this);
    	findViewById(R.id.linearlayout_menu_date).setOnClickListener(this);
    	findViewById(R.id.linearlayout_menu_location).setOnClickListener(this);
    }
}
