/*
 * Base activity for group lists that sets up the header title, a progress bar and an AbsListView
 * bound to an adapter over mItems. startInitialTask runs GetListTask, which calls the subclass's
 * getEntryList off the main thread. On status 1, GetListTask replaces mItems with what
 * createItemList returns; any other status goes to the common error handler. Rows are reused when
 * the recycled view is a BaseItemView, and their icons are cleared when they move to the scrap
 * heap. Subclasses supply data through the two abstract methods and can change rows by overriding
 * setupItemView or inflateLayout.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.share.ShareList;

/**
 * グループ一覧の基底クラス
 */
public abstract class BaseGroupList extends ShareList implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    
    /**
     * Row data, where iconId is a drawable resource ID and count is the photo count shown in the
     * row.
     */
    static class ListItem {
        int iconId;
        String title;
        int count;
        int mode;
        String commonId;
    }
    
    static class BaseItemView extends FrameLayout {
        
        public ImageView iconView;
        public TextView textViewLeft;
        public TextView textViewRight;
        
        public BaseItemView(Context context) {
            super(context);
        }
        
        /**
         * The layout must be inflated before the child views are looked up; an overriding
         * inflateLayout has to provide the same view IDs.
         */
        protected void initViews(LayoutInflater inflater) {
            inflateLayout(inflater);
            iconView = (ImageView)findViewById(R.id.imageview_icon);
            textViewLeft = (TextView)findViewById(R.id.textview_left);
            textViewRight = (TextView)findViewById(R.id.textview_right);
        }
        
        protected void inflateLayout(LayoutInflater inflater) {
            inflater.inflate(R.layout.share_photo_group_list_item, this);
        }
    }
    
    class BaseItemListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ListItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return getItemView(position, view, parent);
        }
    }
    
    protected ArrayList<ListItem> mItems;
    protected BaseItemListAdapter mAdapter;
    
    /** actionBarの有無 */ 
    private boolean mIsActionBar = false;
    
    private class GetListTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {
        @Override
        protected void onPreExecute() {
            mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
            return getEntryList();
        }
        
        @Override
        protected void onCancelled() {
            // Cancellation goes through onPostExecute with null, which hides the progress bar but
            // leaves mItems as it is.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            mProgress.setVisibility(View.GONE);
            if (result != null) {
                // Any non-null result empties the list first: status 1 refills it, any other
                // status leaves it empty and reports the error, and the adapter refreshes in both
                // cases.
                mItems.clear();
                if (result.getStatus() == 1) {
                    mItems.addAll(createItemList(result));
                } else {
                    CommonUtils.errorHandle(BaseGroupList.this, result, false);
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected ProgressBar mProgress;
    
    protected AbsListView mListView;
    
    protected GetListTask mGetTask;
    
    /** タイトル文字列 */ 
    protected String mTitle;
    
    public void setTitle(String title){
        mTitle = title;
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        // The action bar feature has to be requested before super.onCreate and before any content
        // view is set.
        if (Build.VERSION.SDK_INT > 10) {
            // API 11以上ならアクションバーを有効にする
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        }
        super.onCreate(bundle);
        
        mIsActionBar = setContentView(R.layout.share_photo_group_list, R.id.linearlayout_header);
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
        
        // The list and adapter must exist before initViews binds the adapter to the list view.
        mItems = new ArrayList<ListItem>();
        mAdapter = new BaseItemListAdapter();
        initViews();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Looks the views up again and rebinds them after a configuration change; mItems and
        // mAdapter keep their data.
        initViews();
    }
    
    @SuppressLint("NewApi")
    void initViews() {
        if(mIsActionBar){
            ((TextView) getUiComponentFromActionBar(R.id.textview_title)).setText(mTitle);
        }else{
            ((TextView) findViewById(R.id.textview_title)).setText(mTitle);
        }
        mProgress = (ProgressBar) findViewById(R.id.progressbar_loading);
        
        mListView = (AbsListView)findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);
        mListView.setFocusableInTouchMode(false);
    }
    
    public ListItem getItem(int position) {
        return mItems.get(position);
    }
    
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        ListItem item = getItem(position);
        BaseItemView view;
        // Reuses the recycled view only if it is a BaseItemView; otherwise a new row is inflated.
        if (convertView instanceof BaseItemView) {
            view = (BaseItemView)convertView;
        } else {
            view = new BaseItemView(this);
            view.initViews(getLayoutInflater());
        }
        setupItemView(position, item, view);
        return view;
    }
    
    protected void setupItemView(int position, ListItem item, BaseItemView view) {
        view.textViewRight.setText(item.title);
        // 写真数
        view.textViewLeft.setText(String.format(getString(R.string.F333),item.count));
        view.iconView.setImageResource(item.iconId);
    }
    
    @Override
    protected void startInitialTask() {
        // Cancels any running load first, so only the newest GetListTask fills mItems.
        cancelTask();
        mGetTask = new GetListTask();
        mGetTask.execute();
    }
    
    @Override
    protected void stopInitialTask() {
        cancelTask();
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
    
    @Override
    public void onMovedToScrapHeap(View view) {
        // Clears the icon of rows leaving the screen so their images can be released.
        if (view instanceof BaseItemView) {
            BaseItemView v = (BaseItemView)view;
            v.iconView.setImageDrawable(null);
        }
    }
    
    void cancelTask() {
        if (mGetTask != null) {
            // mGetTask is not cleared, and calling cancel on a task that has already finished has
            // no effect.
            mGetTask.cancel(true);
        }
    }
    
    /**
     * createItemList runs on the main thread with a status-1 result; getEntryList runs on a
     * background thread, and if it returns null the list is left unchanged.
     */
    protected abstract List<ListItem> createItemList(jp.co.ralsanor.mypocket.tablet.lib.Result result);
    protected abstract jp.co.ralsanor.mypocket.tablet.lib.Result getEntryList();
}
