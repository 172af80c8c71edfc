/*
 * Base screen for share lists whose rows can be checked before they are confirmed with an OK
 * button. onCreate inflates the shared layout, and initViews binds the title, the list, the
 * empty-state views, the OK/cancel bar and the group buttons, starting with the bar hidden and OK
 * disabled at a count of zero. ShareAdapter keeps its rows in the outer mItems field, so the
 * adapter, the row click listener and manageOkButton all read the same list. After showCheckBox
 * has been called, a tap toggles the row's ShareListItem, and manageOkButton recounts the checked
 * rows and refreshes the OK label through mHandler. Subclasses supply the data through receiveList
 * and getList.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;

public abstract class ShareSelectList extends ShareList {

    /**
     * Set from setContentView's return value; when true, the title view is looked up in the action
     * bar instead of the content layout.
     */
    protected boolean mIsActionBar = false;

    protected List<ShareListItem> mItems;
    protected AbsListView mListView;

    protected View mProgressBar;
    private View mCreateView;
    protected View mNoListItemView;

    protected ShareAdapter mAdapter;

    protected TextView mNoItemCommentView;
    private TextView mTitleView;
    private TextView mTitleCountView;

    protected AdapterView.OnItemClickListener mItemClickListener;
    protected OnItemInfoClickListener mInfoListener;

    private View mOkCancelLayout;
    private Button mOkButton;
    private View mCancelButton;
    private View mGroupCreateView;
    private View mGroupSelectView;

    protected boolean mShowCheckBox;

    protected boolean mShowInfoIcon;

    /**
     * When true, manageOkButton enables OK even if no row is checked.
     */
    private boolean mUsualOkButtonEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsActionBar = setContentView(R.layout.share_list, R.id.framelayout_header);
        initViews();
    }

    @SuppressLint("NewApi")
    private void initViews() {
        // The title text view lives in one of two places, so this lookup must follow mIsActionBar
        // or setTitle would not find the view.
        if(mIsActionBar){
            mTitleView = (TextView) getUiComponentFromActionBar(R.id.textview_sharelist_title);
        }else{
            mTitleView = (TextView) findViewById(R.id.textview_sharelist_title);
        }
        mTitleCountView = (TextView) findViewById(R.id.textview_sharelist_title_count);
        mOkCancelLayout = findViewById(R.id.linearlayout_ok_cancel);
        mProgressBar = findViewById(R.id.progressbar_loading);
        mNoItemCommentView = (TextView) findViewById(R.id.textview_nofiles);
        mNoListItemView = findViewById(R.id.linearlayout_nofiles);
        mListView = (AbsListView) findViewById(R.id.listview_share_list);
        mCreateView = findViewById(R.id.linearlayout_sharelist_create);
        mGroupCreateView = findViewById(R.id.button_sharelist_group_create);
        mGroupSelectView = findViewById(R.id.button_sharelist_group_select);
        mOkButton = (Button) findViewById(R.id.button_ok);
        mCancelButton = findViewById(R.id.button_cancel);
        mOkCancelLayout = findViewById(R.id.linearlayout_ok_cancel);

        // OK starts with a count of zero and disabled; manageOkButton later replaces both the
        // label and the enabled state.
        mOkButton.setText(String.format(getString(R.string.B06), 0));
        mOkButton.setEnabled(false);

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The OK/cancel bar stays hidden until a subclass calls showOkCancelButton(true).
        mOkCancelLayout.setVisibility(View.GONE);
    }

    /**
     * The plain title hides the count view; a null title leaves both views as they were.
     */
    protected final void setTitle(String title){
        if (title != null){
            mTitleView.setText(title);
            mTitleCountView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the count beside the title, formatted from a string resource and followed by a
     * trailing space; a null title changes nothing, including the count view's visibility.
     */
    protected final void setTitle(String title, long titleCount){
        if (title != null){
            mTitleCountView.setVisibility(View.VISIBLE);
            String countText = String.format(getString(R.string.F333), titleCount);
            mTitleView.setText(title);
            mTitleCountView.setText(countText + " ");
        }
    }

    /**
     * Ignored when the comment is null or the layout has no empty-state text view.
     */
    protected final void setNoItemComment(String comment) {
        if(mNoItemCommentView != null && comment != null){
            mNoItemCommentView.setText(comment);
        }
    }

    /**
     * @brief Okボタンやキャンセルボタンの表示非表示を弄る
     * @param visible 表示する場合<code>true</code>、非表示の場合<code>false</code>。
     */
    protected void showOkCancelButton(boolean visible) {
        if (visible) {
            mOkCancelLayout.setVisibility(View.VISIBLE);
        } else {
            mOkCancelLayout.setVisibility(View.GONE);
        }
    }

    /**
     * @brief Okボタンのリスナを登録する
     * @param listener
     */
    protected void setOnOkButtonClickListener(View.OnClickListener listener) {
        if(mOkButton != null){
            mOkButton.setOnClickListener(listener);
        }
    }

    public interface OnItemInfoClickListener {
        public void onItemInfoClick(int position);
    }

    /**
     * ListViewのItemを表すクラス
     */
    public abstract class ShareListItem {
        /**
         * Icon id and member count are -1 when one of the shorter constructors is used.
         */
        private int mIconId;
        private String mName;
        private CheckBox mCheckBox;
        /**
         * Stored check state, kept apart from the CheckBox view so it can be pushed into whichever
         * view is bound later.
         */
        protected boolean mChecked;
        private int mMemberCount;

        public ShareListItem(String name) {
            this(-1, name);
        }

        public ShareListItem(int iconId, String name) {
            this(iconId, name, -1);
        }
        public ShareListItem(int iconId, String name, int memberCount) {
            this.mIconId = iconId;
            this.mName = name;
            this.mMemberCount = memberCount;
        }

        /**
         * Returns null here; a subclass that needs an identifier overrides it.
         */
        public String getId() {
            return null;
        }

        public String getName() {
            // A missing name is reported as an empty string.
            return mName == null ? "" : mName;
        }

        public int getMemberCount() {
            return mMemberCount;
        }

        public String getSubInfo() {
            return null;
        }

        public int getIconId() {
            return mIconId;
        }

        public boolean isChecked(){
            //checkboxが無ければ何もfalseで何もチェックしていない
            return mShowCheckBox ? mChecked : false;
        }

        /**
         * Binds the row's CheckBox and copies the stored state into it, so the view shows this
         * item's state rather than whatever it held before; the argument must not be null.
         */
        public void setCheckBox(CheckBox checkBox) {
            mCheckBox = checkBox;
            mCheckBox.setChecked(mChecked);
        }

        /**
         * The stored state is updated first and the view only if one is bound, so checking works
         * before any view exists.
         */
        public void check(boolean check){
            mChecked = check;
            if(null != mCheckBox) {
                mCheckBox.setChecked(check);
            }
        }

        public void checkToggled(){
            check(!mChecked);
        };
    };

    public abstract class ShareAdapter extends BaseAdapter {
        /**
         * The constructor and updateListItem write the outer mItems field, not an adapter-owned
         * copy, so the click listener and manageOkButton see the same list as the adapter.
         */
        protected ShareAdapter(List<ShareListItem> items) {
            mItems = items;
        }

        public void updateListItem(List<ShareListItem> items) {
            mItems = items;
            // notifyDataSetChanged makes the list view query getCount and the rows again for the
            // new list.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list is shown as empty.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems == null ? null : mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply its position.
            return position;
        }
    }

    protected AdapterView.OnItemClickListener mListItemClickCheckToggleListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// Taps are ignored while no list is loaded.
        	if (mItems == null || mItems.size() < position) {
        		return;
        	}
        	ShareListItem listItem = mItems.get(position);
            if(listItem != null){
                // Only rows whose CheckBox has been bound are toggled and redrawn; the OK button
                // is recounted in either case.
                if(listItem.mCheckBox != null){
                    listItem.checkToggled();
                    mAdapter.notifyDataSetChanged();
                }
                manageOkButton();
            }
        }
    };

    /**
     * @brief チェックボックスを表示する
     */
    protected void showCheckBox() {
        // Turns on the check state reported by ShareListItem.isChecked and makes row taps toggle
        // checks; this replaces any item click listener already set on the list view.
        mShowCheckBox = true;

        mListView.setOnItemClickListener(mListItemClickCheckToggleListener);
    }

    /**
     * Only stores the listener; this class does not attach it to the list view.
     */
    protected void setItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    protected void setInfoIconListener(OnItemInfoClickListener listener) {
        mInfoListener = listener;
    }

    protected void setInfoIconVisivility(boolean showInfoIcon) {
        mShowInfoIcon = showInfoIcon;
    }

    protected void setUsualOkButtonEnabled(boolean enabled) {
        mUsualOkButtonEnabled = enabled;
    }

    protected void manageOkButton(){
        if (mOkButton == null) {
            return;
        }
        // Counts the rows whose isChecked is true; while checkboxes are hidden, the base isChecked
        // reports no row as checked, so the count stays zero.
        int total = 0;
        if(mItems != null && mItems.size() != 0){
            for(ShareListItem item : mItems ){
                if(item != null){
                    if(item.isChecked()){
                        total++;
                    }
                }
            }
        }
        // Copied into a final local because the anonymous Runnable can only capture final locals.
        final int tmp = total;
        // The label and enabled state are applied in a Runnable posted to mHandler; for example, 3
        // of 5 rows checked gives a label formatted with 3 and an enabled button, while 0 checked
        // disables it unless mUsualOkButtonEnabled is set.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mOkButton.setText(String.format(getString(R.string.B06), tmp));
                if(mUsualOkButtonEnabled) {
                    mOkButton.setEnabled(true);
                } else {
                    if(tmp == 0){
                        mOkButton.setEnabled(false);
                    }else{
                        mOkButton.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Subclasses fetch the raw result here and turn it into rows with getList.
     */
    abstract protected jp.co.ralsanor.mypocket.tablet.lib.Result receiveList();

    abstract protected List<ShareListItem> getList(jp.co.ralsanor.mypocket.tablet.lib.Result res);

    /**
     * Empty abstract task types that fix the task result to Result; subclasses provide
     * doInBackground.
     */
    public abstract class GetInfoTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

    }

    public abstract class GetListTask extends GetInfoTask {

    }

    /**
     * The container is always shown, and each of the two buttons is shown or removed
     * independently.
     */
    public void showGroupEditButton(boolean selectButton, boolean createButton) {
        mCreateView.setVisibility(View.VISIBLE);

        if (selectButton) {
            mGroupSelectView.setVisibility(View.VISIBLE);
        } else {
            mGroupSelectView.setVisibility(View.GONE);
        }

        if (createButton) {
            mGroupCreateView.setVisibility(View.VISIBLE);
        } else {
            mGroupCreateView.setVisibility(View.GONE);
        }
    }

    public void setGroupSelectButtonClickListener(View.OnClickListener listener) {
        mGroupSelectView.setOnClickListener(listener);
    }

    public void setGroupCreateButtonClickListener(View.OnClickListener listener) {
        mGroupCreateView.setOnClickListener(listener);
    }
}
