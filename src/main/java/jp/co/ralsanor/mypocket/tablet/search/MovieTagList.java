/*
 * Tag grid for movie search. The items come from the movie manager's tag list, and each tile shows
 * a movie thumbnail, or a fixed icon for the all-items tile. Tapping a tile opens MovieList
 * filtered by that tag. The title is set from the launching intent on creation and again after
 * rotation. A swipe refresh expires the service's feed cache and reloads, and both swipe layouts
 * stay disabled until onFinish enables them again and stops their spinners.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileGrid;
import jp.co.ralsanor.mypocket.tablet.list.MovieList;

/**
 * 動画検索 タグ.
 *
 */
public class MovieTagList extends TagGrid {

	/**
	 * onCreate.
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initViews();

	}

	/**
	 * onConfigurationChanged.
	 *
	 * @param newConfig Configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 画面回転時.
		super.onConfigurationChanged(newConfig);

		initViews();
	}

	/**
	 * onCreate / onConfigurationChanged 共通のビュー初期化処理.
	 */
	private void initViews() {

		setInitTitleText(getIntent().getStringExtra("title"));

	}

	/**
	 * リストアイテムをクリックした時 抽象メソッド.
	 * (※オーバーライド※)
	 *
	 * @param adapterview AdapterView<?>
	 * @param view View
	 * @param position int
	 * @param id long
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {

		// The all-items tile opens MovieList with a fixed search flag; any other tile passes its
		// tag id as search key, with its name, its own flag and mFromFileSearch.
		TagItem items = (TagItem) getItem(position);

		if (items.allFlag) {
			Intent intent = new Intent(this, MovieList.class);

			intent.putExtra("search_flag", "90006");
			intent.putExtra("title", getString(R.string.T112));

			startActivity(intent);

		} else {
			Intent intent = new Intent(this, MovieList.class);
			intent.putExtra("search_key", items.mTagId);
			intent.putExtra("title", items.mTagName);
			intent.putExtra("search_flag", items.mSearchFlag);
            intent.putExtra("tag_name", items.mTagName);
            intent.putExtra("file_search", mFromFileSearch);
			startActivity(intent);
		}

	}

	/**
	 * EntryListを返却.
	 * (※オーバーライド※)
	 *
	 * @param searchFlag String
	 * @param searchKey String
	 * @param searchTarget int
	 * @param pageNo int
	 * @param showLimit int
	 * @param fileName String
	 * @return EntryList
	 */
	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey,
			int searchTarget, int pageNo, int showLimit, String fileName) {
		// The paging and search arguments are not used; the whole tag list is fetched from the
		// service on each call.
		EntryList entryList = getService().getMovieManager().getTagList();
		return entryList;
	}

	/**
	 * タグアイコンの読み込み.
	 */
	@Override
	protected Object loadItemIcon(BaseFileGrid.BaseItem items) {

		TagItem tag = (TagItem) items;
		Object result;

		if (tag.allFlag) {
			@SuppressWarnings("deprecation")
			Drawable d = getResources().getDrawable(R.drawable.ic_file);
			result = d;
		} else {
			// Thumbnail lookup uses the tag's scheme, file id, local path and modified time.
			result = getService().getMovieManager().getThumbnail(tag.mScheme, tag.fileId,
                    tag.mLocalPath, tag.mModified);
		}
		return result;
	}

	/**
	 * 表示更新時.(※オーバーライド※)
	 */
	@Override
	public void onRefresh() {
		// Cached feeds are marked expired before the reload starts.
		getService().getCache().setAllFeedsExpired();
		reloadItems();
		// 更新中はスワイプによる更新を無効にする
		mSwipeRefreshList.setEnabled(false);
		// onFinish enables both layouts again, covering both the list and the empty-view states.
		mSwipeRefreshEmpty.setEnabled(false);
	}

	/**
	 * 処理終了時.(※オーバーライド※)
	 */
	@Override
	public void onFinish() {
		mSwipeRefreshList.setEnabled(true);
		mSwipeRefreshEmpty.setEnabled(true);
		mSwipeRefreshList.setRefreshing(false);
		mSwipeRefreshEmpty.setRefreshing(false);
	}
}
