/*
 * Shows tags as a grid. Tags from the file manager become TagItems; tags with no files are
 * dropped, the tag titled F128 is moved to the front, and an "all" item is put first whenever any
 * tag remains. Tapping the all item opens FileList with search flag "1". Tapping a tag opens
 * TagDetailList with that tag's id, name and search flag. Refresh expires cached feeds and
 * reloads, and both swipe views stay disabled until onFinish.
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
import jp.co.ralsanor.mypocket.tablet.list.BaseFileGrid;
import jp.co.ralsanor.mypocket.tablet.list.FileList;

/**
 * タググリッド画面.
 * 
 */
public class TagGrid extends BaseFileGrid{
	
	/**
	 * Flag sent to FileList for the all item; createAllItem stores the same value "1".
	 */
	private final String SEARCH_FLAG = "1";
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        initViews();
    }
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    // アイテムのレイアウトが変わるので、画面を再描画する
	    initViews();
	}
	
	private void initViews() {		
		// The intent's title is passed on without a null check, unlike the list screens.
		setInitTitleText(getIntent().getStringExtra("title"));
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final TagItem item = (TagItem) getItem(position);
        // allFlag is set only by createAllItem, so this branch is the leading all item.
        if(item.allFlag) {
	        // フォルダファイル一覧画面へ
	        final Intent intent = new Intent(this, FileList.class);
	        intent.putExtra("search_flag", SEARCH_FLAG);
	        startActivity(intent);
        } else {
            // タグのファイル一覧画面へ
	        final Intent intent = new Intent(this, TagDetailList.class);
	        intent.putExtra("search_key", item.mTagId);
	        intent.putExtra("title", item.mTagName);
	        intent.putExtra("search_flag", item.mSearchFlag);
	        intent.putExtra("tag_name", item.mTagName);
	        intent.putExtra("file_search", mFromFileSearch);
	        startActivity(intent);
        }
        
	}
	
	@Override
	protected EntryList getEntryList(String folderId, String searchKey, int sortKey,
            int order, int limit, String sortItem) {
		// Ignores every argument and fetches the whole tag list.
		return getService().getFileManager().getTagList();
	}	
	
	
    /**
     * The m-prefixed file fields describe the file whose thumbnail stands for the tag; mTagId and
     * mSearchFlag become TagDetailList's search key and flag.
     */
    static class TagItem extends BaseItem {
        String mTagName;
        int mFileCount;
        String mTagId;
        String mSearchFlag;
        
        String mScheme;
        String mFileName;
        File mLocalPath;
        Date mModified;
    }

	@Override
	protected List<BaseItem> createItemList(EntryList entryList) {
		final ArrayList<BaseItem> items = new ArrayList<BaseItem>();
        for (int i = 0; i < entryList.getEntryList().size(); i++) {
            final EntryList.Entry entry = entryList.getEntryList().get(i);
            // For example, entries A(3), F128(2) and B(0) give [F128, A], and then [all, F128, A].
            // If more than one F128 entry appears, the later one ends up first.
            if (entry.getCount() != 0) {
            	if (getString(R.string.F128).equals(entry.getTitle())) { // リーダーをメインリストの先頭に移動
                    items.add(0, createTagItem(entry));
                } else {
                    items.add(createTagItem(entry));
                }
            }
        }
        // With no tag holding files, no all item is added, so the grid stays empty.
        if (items.size() > 0) {
            items.add(0, createAllItem());
        }
        return items;
	}
	
	@Override
	protected Object loadItemIcon(BaseFileGrid.BaseItem item) {
		Object result;
	    final TagItem feedItem = (TagItem) item;
	    // The all item has no file of its own, so it takes a fixed drawable instead of a
	    // thumbnail.
	    if (feedItem.allFlag) {
	        // すべてアイテムは全てアイコンを使用
	        result = getResources().getDrawable(R.drawable.ic_file);
	    } else {
	        result = getService().getFileManager().getThumbnail(
	            feedItem.mScheme, feedItem.fileId, feedItem.mFileName, feedItem.kind,
	            feedItem.mLocalPath, feedItem.mModified);
	    }
	    return result;
	}


	private TagItem createAllItem() {
        final TagItem item = new TagItem();
        item.mTagName = getString(R.string.B36);
        item.mSearchFlag = "1";
        item.upperLeftText = item.mTagName;
        item.allFlag = true;
        return item;
    }
	
	
	private TagItem createTagItem(EntryList.Entry entry) {
    	final TagItem item = new TagItem();
        item.fileId = entry.getFileId();
        item.mTagName = entry.getTitle();
        
        // The B203 title is shown as B204, and the F128 title gets a star prefix. The changed name
        // is also what TagDetailList receives as title and tag_name.
        if (getString(R.string.B203).equals(item.mTagName)) {
            // ラベルなし→ラベル無設定に表示を変更
            item.mTagName = getString(R.string.B204);
        } else {
            if ((getString(R.string.F128).equals(item.mTagName))) {
                item.mTagName = "★" + getString(R.string.F128);
            }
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
        // The file count is shown as the lower-right text.
        item.lowerRightText = Integer.toString(item.mFileCount);
        return item;
    }
    
    @Override
    public void onRefresh() {
        getService().getCache().setAllFeedsExpired();
        reloadItems();
        
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }
    
    @Override
    public void onFinish() {
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }
}
