/*
 * Shows the user's tags as a file-style list and opens a search screen for the one tapped.
 * getEntryList fetches the tag entries from the file manager. createItemList turns each entry with
 * files into a TagItem, moves any entry titled with string resource F128 to the front, and puts
 * one "all" row at the top. onItemClick sends the "all" row to FileList and any other row to
 * TagDetailList with that tag's extras. onRefresh expires the cache and reloads with swipe
 * disabled, and onFinish turns swipe back on and clears both refreshing indicators.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;
import jp.co.ralsanor.mypocket.tablet.list.FileList;

/**
 * タグ一覧.
 */
public class TagList extends BaseFileList {

    /**
     * Passed as "search_flag" when the "all" row is chosen; tag rows pass the flag carried by
     * their own entry.
     */
    private final String SEARCH_FLAG = "1";

    /**
     * Row model; fileId, kind, upperLeftText and lowerLeftText come from BaseItem. mAllFlag marks
     * the one synthetic "all" row, whose tag fields stay null.
     */
    static class TagItem extends BaseFileList.BaseItem {
        String mTagId;
        String mTagName;
        int mFileCount;
        String mSearchFlag;
        String mScheme;
        String mFileName;
        File mLocalPath;
        Date mModified;
        Boolean mAllFlag = false;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-applies the same title and info-icon state that onCreate set.
        initViews();
    }

    private void initViews() {
        // The title comes from the launching intent's "title" extra, and the info icon is hidden.
        setInitTitleText(getIntent().getStringExtra("title"));
        setInfoIcomDisp(false);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
        // Positions match the list built in createItemList, so index 0 is the "all" row whenever
        // the list is not empty.
        TagItem item = (TagItem) getItem(position);
        if (item.mAllFlag) {
            Intent intent = new Intent(this, FileList.class);
            intent.putExtra("search_flag", SEARCH_FLAG);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TagDetailList.class);
            intent.putExtra("search_key", item.mTagId);
            intent.putExtra("title", item.mTagName);
            intent.putExtra("search_flag", item.mSearchFlag);
            intent.putExtra("tag_name", item.mTagName);
            // The inherited mFromFileSearch value is passed on as "file_search".
            intent.putExtra("file_search", mFromFileSearch);
            startActivity(intent);
        }
	}

	@Override
	protected EntryList getEntryList(String scheme, String path, int feedType,
			int order, int orientation, String next) {

		// Every parameter is ignored, so scheme, path, order and paging give the same tag list.
		return getService().getFileManager().getTagList();
	}

    @Override
    protected List<BaseItem> createItemList(EntryList entryList) {

        ArrayList<BaseItem> itemList = new ArrayList<BaseItem>();
        EntryList.Entry entry = null;

        // Example: entries A (count 3), one titled F128 (count 2) and B (count 0) give [F128, A]
        // after the loop, then [All, F128, A]; B is dropped.
        for (int i = 0; i < entryList.getEntryList().size(); i++) {
            entry = entryList.getEntryList().get(i);

            if (entry.getCount() != 0) {
                // The raw entry title is compared with resource F128; if several entries match,
                // each later one is inserted at 0, ahead of the earlier ones.
                if (getString(R.string.F128).equals(entry.getTitle())) {
                    itemList.add(0, createTagItem(entry));
                } else {
                    itemList.add(createTagItem(entry));
                }
            }
        }
        // The "all" row is added only when some tag has files, so an empty result stays an empty
        // list.
        if (itemList.size() > 0) {
            itemList.add(0, createAllItem());
        }

        return itemList;
    }

    @Override
    protected Object loadItemIcon(BaseItem item) {

        Object icon = null;
        TagItem tagItem = (TagItem) item;
        // The "all" row has no file behind it, so it uses a fixed drawable; tag rows ask for a
        // thumbnail of the entry's file.
        if (tagItem.mAllFlag) {
            icon = getResources().getDrawable(R.drawable.ic_file);
        } else {
            icon = getService().getFileManager().getThumbnail(tagItem.mScheme, tagItem.fileId, tagItem.mFileName, tagItem.kind,
                                                              tagItem.mLocalPath, tagItem.mModified);
        }
        return icon;
    }

    private TagItem createAllItem() {

        TagItem item = new TagItem();

        // Label from resource B36; lowerLeftText stays unset, so this row shows no count.
        item.mTagName = getString(R.string.B36);
        item.upperLeftText = item.mTagName;
        item.mAllFlag = true;

        return item;
    }

    private TagItem createTagItem(EntryList.Entry entry) {

        TagItem item = new TagItem();

        item.fileId = entry.getFileId();
        item.mTagName = entry.getTitle();
        if (getString(R.string.B203).equals(item.mTagName)) {
            item.mTagName = getString(R.string.B204);
        } else if (getString(R.string.F128).equals(item.mTagName)) {
            item.mTagName = "\u2605" + getString(R.string.F128);
        }

        item.mFileCount = entry.getCount();
        item.mTagId = entry.getSearchKey();
        item.mSearchFlag = entry.getSearchFlag();
        item.mScheme = entry.getScheme();
        item.mFileName = entry.getFileName();
        item.kind = entry.getKind();
        item.mLocalPath = entry.getLocalPath();
        item.mModified = entry.getModified();

        item.upperLeftText = item.mTagName;
        // For example, a count of 12 shows as "(12)".
        item.lowerLeftText = "(" + item.mFileCount + ")";

        return item;
    }

    /*
     * 最新(更新)のタグ一覧を取得.
     */
    @Override
    public void onRefresh() {
        // Expires every cached feed so that reloadItems fetches fresh data instead of cached data.
        getService().getCache().setAllFeedsExpired();

        reloadItems();

        // Both swipe layouts are disabled so no second pull can start another reload before
        // onFinish.
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }

    /*
     * リスト読み直し完了後
     * スワイプインジケータを非表示にする.
     */
    @Override
    public void onFinish() {
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }


}
