/*
 * Shows photo tags in a TagGrid and opens PhotoList for the tapped tag. It supplies the tag-list
 * fetch and icon loading, and sets the title from the intent both on creation and on configuration
 * changes. A pull to refresh expires cached feeds, reloads, and disables both swipe views until
 * onFinish turns them back on.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileGrid;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

public class PhotoTagList extends TagGrid {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViews();
    }
    
    /**
     * 各Viewの設定を行います.
     */
    private void initViews() {
        Intent intent = getIntent();
        setInitTitleText(intent.getStringExtra("title"));
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TagGrid.TagItem tagItem =(TagGrid.TagItem)getItem(position);
        // The all-tags item opens PhotoList with a fixed flag, with no search key or file_search
        // extra; other items pass their own flag, their tag id as the key, and their name.
        if(tagItem.allFlag){
            Intent intent = new Intent(this, PhotoList.class);
            intent.putExtra("search_flag", "90006");
            intent.putExtra("title",getString(R.string.T111));
            startActivity(intent);
        }else{
            Intent intent = new Intent(this, PhotoList.class);
            intent.putExtra("search_flag", tagItem.mSearchFlag);
            intent.putExtra("search_key", tagItem.mTagId);
            intent.putExtra("title",tagItem.mTagName);
            intent.putExtra("tag_name",tagItem.mTagName);
            // ファイル検索から来たかどうかを引き継ぐ
            intent.putExtra("file_search", mFromFileSearch);
            startActivity(intent);
        }
    }
    
    @Override
    protected EntryList getEntryList(String searchFlag, String searchKey,
            int searchTarget, int pageNo, int showLimit, String searchFileName) {
        // All parameters are ignored, so every page or search request returns the same full tag
        // list.
        return getService().getPhotoManager().getTagList();
    }

    @Override
    protected Object loadItemIcon(BaseFileGrid.BaseItem targetItem) {
        TagGrid.TagItem tagItem = (TagGrid.TagItem)targetItem;
        if(tagItem.allFlag){
            // The all-tags item uses a generic file icon; other items get a thumbnail from the
            // photo manager.
            return getResources().getDrawable(R.drawable.ic_file);
        }else{
            return getService().getPhotoManager().getThumbnail(
                   tagItem.mScheme, tagItem.fileId,
                   tagItem.mLocalPath, tagItem.mModified);
        }
    }
    
    @Override
    public void onRefresh() {
        getService().getCache().setAllFeedsExpired();
        reloadItems();
        // Both swipe views stay disabled until onFinish, so another pull cannot start in the
        // meantime.
        mSwipeRefreshList.setEnabled(false);
        mSwipeRefreshEmpty.setEnabled(false);
    }

    @Override
    public void onFinish() {
        // Re-enables both the list and empty-state swipe views and stops their spinners.
        mSwipeRefreshList.setEnabled(true);
        mSwipeRefreshEmpty.setEnabled(true);
        mSwipeRefreshList.setRefreshing(false);
        mSwipeRefreshEmpty.setRefreshing(false);
    }
    
}
