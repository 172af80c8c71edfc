/*
 * Base for screens that load member entries in the background and show them in a checkable list.
 * startInitialTask starts one GetMemberListTask. Its doInBackground shows the progress bar and
 * calls the subclass receiveList. onPostExecute clears mGetTask, and for a null result or status 1
 * it asks the subclass getList for items and posts the UI update. That update switches between the
 * no-item view and the list, builds the Adapter on the first load and refreshes it on later ones,
 * updates the OK button and calls onGetEnd. Any other status goes to CommonUtils.errorHandle.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 共有メンバーリスト画面の基底クラス
 *
 */
public abstract class ShareMemberList extends ShareSelectList {

    private AbsListView mListView;

    /**
     * Non-null while a load runs. startInitialTask starts nothing while it is set, and
     * onPostExecute clears it so a later call can load again.
     */
    private GetListTask mGetTask;

    /**
     * onCreate()
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * 初期化時に実行される処理
     */
    @Override
    protected void startInitialTask() {
        // Repeated calls during a load keep the running task instead of starting a second one.
        if (mGetTask == null) {
            mGetTask = new GetMemberListTask();
            mGetTask.execute();
        }
    }

    /* (非 Javadoc)
     * @see jp.co.ralsanor.mypocket.tablet.share.ShareSelectList#stopInitialTask()
     */
    @Override
    protected void stopInitialTask() {
        if (mGetTask != null) {
            // cancel(true) leads to onCancelled, which runs onPostExecute(null) unless a newer load
            // has started by then. getList(null) is then still called and the no-item view is shown.
            mGetTask.cancel(true);
            mGetTask = null;
        }
    }

    /**
     * 初期化
     */
    private void initView() {
        // Looked up once in onCreate; each load result toggles its visibility and attaches or
        // refreshes the adapter.
        mListView = (AbsListView)findViewById(R.id.listview_share_list);
    }

    /**
     * リスト取得取得完了時の処理（継承先実装用）
     *
     * @param result リザルト
     */
    protected abstract void onGetEnd(Result result);

    /**
     * メンバー一覧取得タスク
     *
     */
    private class GetMemberListTask extends GetListTask {

        /* (非 Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Result doInBackground(Void... params) {
            // The progress bar is shown through a post because this runs off the UI thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });

            // The subclass loading runs here, on the background thread.
            Result result = receiveList();
            return result;
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onCancelled()
         */
        @Override
        protected void onCancelled() {
            // A newer load already stored keeps its reference and its progress bar.
            if (mGetTask == null || mGetTask == this) {
                onPostExecute(null);
            }
        }

        /* (非 Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(final Result result) {
            // Cleared first, so startInitialTask can start a new load once this one has ended,
            // whatever the status.
            mGetTask = null;

            // A null result, from a cancelled load, is handled like success, so the progress bar
            // is hidden and the empty view shown; getList must therefore accept null.
            if (result == null || result.getStatus() == 1) {
                final List<ShareListItem> list = getList(result);
    
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows the empty view even if getList returned items.
                        if (result == null || list == null || list.size() == 0) {
                            mNoListItemView.setVisibility(View.VISIBLE);
                            mListView.setVisibility(View.GONE);
                        } else {
                            mNoListItemView.setVisibility(View.GONE);
                            mListView.setVisibility(View.VISIBLE);
                            // The first load builds the adapter and attaches the item click
                            // listener; later loads only hand it the new list.
                            if (mAdapter == null) {
                                mAdapter = new Adapter(list);
                                mListView.setAdapter(mAdapter);
                                if (mItemClickListener != null) {
                                    mListView.setOnItemClickListener(mItemClickListener);
                                }
                            } else {
                                mAdapter.updateListItem(list);
                            }
                        }
                        
                        // 選択状態に応じたOKボタンの表記を行う
                        manageOkButton();

                        onGetEnd(result);
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                // Error statuses leave the displayed list as it was and only hide the progress
                // bar.
                CommonUtils.errorHandle(ShareMemberList.this, result, false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
         }
    }

    /**
     * メンバーアイテム
     * 
     */
    public final class ShareMemberListItem extends ShareListItem {

        // メンバー識別番号
        private String mMemberId;
        // サブ情報（メールアドレス）
        private String mSubInfo;
        /**
         * コンストラクタ
         * 
         * @param name リスト項目名
         * @param subInfo サブ情報
         */
        public ShareMemberListItem(String name, String subInfo) {
            // Without an id, the member id is an empty string and the item starts unchecked.
            this("", name, subInfo);
        }
        /**
         * コンストラクタ
         * 
         * @param memberId　メンバー識別番号
         * @param name リスト項目名
         * @param subInfo サブ情報
         */
        public ShareMemberListItem(String memberId, String name, String subInfo) {
            this(memberId, name, subInfo, false);
        }
        /**
         * コンストラクタ
         * 
         * @param memberId　メンバー識別番号
         * @param name リスト項目名
         * @param subInfo サブ情報
         * @param isChecked チェック済みか否か
         */
        public ShareMemberListItem(String memberId, String name, String subInfo, boolean isChecked) {
            super(name);
            mMemberId = memberId;
            // mChecked belongs to ShareListItem; the value set here is the item's initial check
            // state.
            mChecked = isChecked;
            mSubInfo = subInfo;
        }
        public String getMemberId() {
            return mMemberId;
        }
        @Override
        public String getSubInfo() {
            return mSubInfo;
        }
    }

    protected class Adapter extends ShareAdapter {

        private LayoutInflater mInflater;

        public Adapter(List<ShareListItem> items) {
            super(items);
            // The inflater comes from the activity's layout inflater service.
            mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every bound field is set again below.
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.share_list_member_listitem, parent, false);
            }

            // Reads from the outer screen's mItems by position rather than from the list passed to
            // the constructor, and expects each entry to be a ShareMemberListItem.
            ShareMemberListItem item = (ShareMemberListItem)ShareMemberList.this.mItems.get(position);

            if (item != null) {
                // The checkbox is bound to the item each time the row is drawn, since a recycled
                // view may have shown another item.
                CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkbox_share_listitem_check);
                // チェックボックスを設定
                item.setCheckBox(checkbox);

                if (mShowCheckBox) {
                    checkbox.setVisibility(View.VISIBLE);
                }

                TextView nameView = (TextView)view.findViewById(R.id.textview_share_listitem_name);
                String nametext = item.getName();
                nameView.setText(nametext);
                TextView subinfoView =
                        (TextView)view.findViewById(R.id.textview_share_listitem_subinfo);
                String subinfoText = item.getSubInfo();
                subinfoView.setText(subinfoText);
            }

            return view;
        }
    }

}
