/*
 * Lists the disk-share groups the user belongs to and routes taps on them. Taps on groups the user
 * owns go straight to the file list. Taps on other groups first run a background group-info lookup
 * that decides whether the file list opens read-only. The inherited list flow calls receiveList
 * for a server result, and getList turns it into items that the listeners here read back from
 * mItems by position. mTask is shared by the item click listener, the progress window's cancel
 * listener and onPostExecute, which keeps lookups to one at a time. Group creation, from the
 * button or the no-groups prompt, calls the inherited getFreeSpace. onReceiveServerInfo opens the
 * create screen only when at least 1 MiB is free.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.list.FileList;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * メンバーシェア共有するグループの一覧画面.<br>
 */
public class ShareDiskGroupListSelect extends ShareDiskGroupList {

    /** ファイル一覧へ渡す検索フラグ. */
    private static final String SEARCH_FLAG = "1";

    /**
     * Create-group button, found in initViews in the action bar or the layout; showGroupEditButton
     * and setGroupCreateButtonClickListener both dereference it.
     */
    private View mGroupCreateView;

    /**
     * Non-null while a group-info lookup is running; the item click listener starts a new one only
     * when this is null, and cancel or completion clears it.
     */
    protected ShareSelectList.GetInfoTask mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before showGroupEditButton and setGroupCreateButtonClickListener below, or
        // mGroupCreateView is still null when they use it.
        initViews();

        setTitle(getString(R.string.T300));
        setInfoIconVisivility(true);
        setInfoIconListener(mInfoClickListener);
        setItemClickListener(mItemClickListener);
        // The override shows the create button for show=true and always passes false as the second
        // argument to the parent's edit-button handling.
        showGroupEditButton(false, true);
        setGroupCreateButtonClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFreeSpace();
                    }
                });
    }

    @SuppressLint("NewApi")
    private void initViews() {
        findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
        findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
        // mIsActionBar decides where the create button lives, so the same view reference works in
        // both layouts.
        if (mIsActionBar) {
            mGroupCreateView = getUiComponentFromActionBar(R.id.button_create_new_group);
        } else {
            mGroupCreateView = findViewById(R.id.button_create_new_group);
        }
    }

    @Override
    protected List<ShareSelectList.ShareListItem> getList(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        // Stays null when the result or its entry list is null; an entry list holding only null
        // entries yields an empty list instead.
        List<ShareSelectList.ShareListItem> list = null;

        if (null != result) {
            DiskShareEntry entry = (DiskShareEntry) result;
            List<DiskShareEntry> entryList = entry.getEntrys();
            if (null != entryList) {
                list = new ArrayList<ShareSelectList.ShareListItem>();

                for (DiskShareEntry diskInfo : entryList) {
                    if (null != diskInfo) {
                        String groupId = diskInfo.getGroupId();
                        String name = diskInfo.getTitle();
                        int status = diskInfo.getMemberStatus();
                        // Member status 0 marks the owner; any other value makes a member item,
                        // which gets the member icon and goes through the permission lookup when
                        // tapped.
                        boolean owner = (status == 0) ? true : false;
                        int id = owner ? R.drawable.ic_diskshare_owner : R.drawable.ic_diskshare_member;

                        ShareSelectList.ShareListItem item = new ShareDiskGroupListItem(groupId, id, name, owner);
                        list.add(item);
                    }
                }
            }
        }

        return list;
    }

    @Override
    protected jp.co.ralsanor.mypocket.tablet.lib.Result receiveList() {
        // Without a bound service there is nothing to fetch, so null is returned.
        return (mService == null) ? null : mService.getDiskShareManager().getGroupList(0);
    }

    @Override
    protected void notifyNoGroups(boolean recommend) {
        // When recommend is false, nothing is shown.
        if (recommend) {
            // 確認ダイアログを表示.
            CommonDialog.ConfirmWindow window = new CommonDialog.ConfirmWindow(this, getString(R.string.F398));
            window.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

                @Override
                public void confirm(Boolean result) {
                    // true means the user confirmed, which leads into the same free-space check as
                    // the create button.
                    if (result.booleanValue()) {
                        // 空き容量を取得.
                        getFreeSpace();
                    }
                }
            });
            window.show();
        }
    }

    /** 詳細ボタン押下時のイベントリスナー. */
    private ShareSelectList.OnItemInfoClickListener mInfoClickListener =
            new ShareSelectList.OnItemInfoClickListener() {

                @Override
                public void onItemInfoClick(int position) {
                    if ((null != mItems) && (mItems.size() >= position)) {
                        // mItems holds the items getList built, so the cast to
                        // ShareDiskGroupListItem holds for lists built by this class.
                        ShareDiskGroupListItem target = (ShareDiskGroupListItem) mItems.get(position);
                        String groupId = target.getGroupId();

                        Intent intent = new Intent(ShareDiskGroupListSelect.this, ShareDiskGroupInfo.class);
                        intent.putExtra("group_id", groupId);
                        startActivity(intent);
                    }
                }
            };

    /* アイテム押下時のイベントリスナー. */
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if ((mItems != null) && (mItems.size() >= position)) {
                ShareDiskGroupListItem target = (ShareDiskGroupListItem) mItems.get(position);
                boolean owner = target.isMine();

                // Owners open the file list in read-write mode with no lookup.
                if (owner) {
                    moveToFileList(target, false);
                } else {
                    // オーナー以外は選択時に権限確認する
                    if (mTask == null) {
                        // Only the first tap starts a lookup; further taps on non-owned groups are
                        // ignored until mTask is cleared.
                        mTask = new GetGroupInfoTask(target);
                        mTask.execute();
                    }
                }
            }
        }
    };

    /**
     * グループ情報取得タスク.<br>
     */
    private class GetGroupInfoTask extends ShareSelectList.GetInfoTask {

        private ShareDiskGroupListItem mItem;

        private CommonDialog.ProgressWindow mProgressWindow;

        public GetGroupInfoTask(ShareDiskGroupListItem item) {
            super();
            // Created here but shown from doInBackground through mHandler and dismissed in
            // onPostExecute.
            mProgressWindow = new CommonDialog.ProgressWindow(ShareDiskGroupListSelect.this);
            mProgressWindow.setCancelable(true);
            // Cancelling the progress window cancels the task and clears mTask, so the next tap
            // can start a fresh lookup.
            mProgressWindow.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (ShareDiskGroupListSelect.this.mTask != null) {
                        ShareDiskGroupListSelect.this.mTask.cancel(true);
                        ShareDiskGroupListSelect.this.mTask = null;
                    }
                }
            });

            mItem = item;
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
            // doInBackground runs off the main thread, so showing the window is posted to the
            // handler.
            ShareDiskGroupListSelect.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressWindow.show();
                }
            });
            // Returns null without a service or item; onPostExecute then only clears mTask and
            // dismisses the window.
            return ((ShareDiskGroupListSelect.this.mService == null) || (mItem == null)) ? null
                    : ShareDiskGroupListSelect.this.mService.getDiskShareManager().getGroupInfo(
                    mItem.getGroupId());
        }

        @Override
        protected void onCancelled() {
            // Routes cancellation through onPostExecute(null), so mTask is cleared and the window
            // dismissed, with no navigation.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(final jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            // Cleared before anything else so a later tap can start a new lookup even if error
            // handling follows.
            ShareDiskGroupListSelect.this.mTask = null;
            ShareDiskGroupListSelect.this.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressWindow.dismiss();
                }
            });
            if (result != null) {
                // Status 1 is success; any other status goes to CommonUtils.errorHandle and no
                // screen is opened.
                if (result.getStatus() != 1) {
                    CommonUtils.errorHandle(ShareDiskGroupListSelect.this, result, true);
                } else {
                    ShareDiskGroupListSelect.this.mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // 権限確認用レスポンスを確認
                            notifyGetInfoResult(mItem, result);
                        }
                    });
                }
            }
        }
    }

    /**
     * 権限確認用レスポンスを確認.
     * 
     * @param item グループ一覧アイテム
     * @param result 権限確認結果
     */
    private void notifyGetInfoResult(ShareDiskGroupListItem item, jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        if (result != null) {
            DiskShareEntry entry = (DiskShareEntry) result;
            // Template ID 2 sets read-only; for example, a member tapping a group whose info has
            // template 2 reaches the file list with read_only_sharegroup true.
            moveToFileList(item, (entry.getTemplateId() == 2));
        }
    }

    /**
     * ファイル一覧へのアクティビティ遷移.
     * 
     * @param item グループ一覧アイテム
     * @param readOnly true:読み取り専用/false:読み書きモード
     */
    private void moveToFileList(ShareDiskGroupListItem item, boolean readOnly) {
        String groupId = item.getGroupId();
        String groupName = item.getName();
        boolean myGroup = item.isMine();

        // ファイル一覧へ移動.
        Intent intent = new Intent(this, FileList.class);
        // Extra keys read by FileList; the group ID, ownership and read-only flag decide how it
        // lists the shared group.
        intent.putExtra("search_flag", SEARCH_FLAG);
        intent.putExtra("sharegroup_id", groupId);
        intent.putExtra("my_sharegroup", myGroup);
        intent.putExtra("read_only_sharegroup", readOnly);
        intent.putExtra("group_name", groupName);
        startActivity(intent);
    }

    @Override
    protected void onReceiveServerInfo(final long totalSize, final long groupSize, final long privateSize) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // Example: total 10 MiB, group 6 MiB, private 3 MiB gives free 1 MiB (1048576
                // bytes) and opens the create screen; private 3.5 MiB gives 0.5 MiB and shows the
                // H300 help popup instead, as does any negative total.
                long free = totalSize - (groupSize + privateSize);
                if (free >= (1024 * 1024) && (totalSize >= 0)) {
                    Intent intent = new Intent(ShareDiskGroupListSelect.this, ShareDiskGroupCreate.class);
                    intent.putExtra("total_size", totalSize);
                    intent.putExtra("group_size", groupSize);
                    intent.putExtra("private_size", privateSize);
                    startActivity(intent);
                } else {
                    // ポップアップ表示
                    CommonUtils.helpPopup(ShareDiskGroupListSelect.this,
                            getString(jp.co.ralsanor.mypocket.tablet.R.string.H300));
                }
            }
        });
    }

    /**
     * グループ作成ボタンの表示を制御します.<br>
     * @param showAlways 親クラスへ渡す編集ボタンの表示指定
     * @param show グループ作成ボタンを表示する場合は <code>true</code>を指定します
     */
    @Override
    public void showGroupEditButton(boolean showAlways, boolean show) {
        if (show) {
            mGroupCreateView.setVisibility(View.VISIBLE);
        } else {
            mGroupCreateView.setVisibility(View.GONE);
        }

        // The parent always receives false as its second argument, whatever the caller passed for
        // show.
        super.showGroupEditButton(showAlways, false);
    }

    /**
     * グループ作成ボタンのイベントを登録します.<br>
     * @param listener OnClickListener
     */
    @Override
    public void setGroupCreateButtonClickListener(View.OnClickListener listener) {
        // Setting a new listener replaces the one installed in onCreate.
        mGroupCreateView.setOnClickListener(listener);
    }

    /**
     * グループ一覧アイテム表示用クラス.<br>
     */
    final class ShareDiskGroupListItem extends ShareSelectList.ShareListItem {
        // グループID.
        private String mGroupId;
        // 自分のグループか否か.
        private boolean mMine;

        /**
         * コンストラクタ.<br>
         * @param groupId グループID
         * @param idRes アイコンのリソースID
         * @param name 表示名の値
         * @param mine 自分のグループか否か
         */
        public ShareDiskGroupListItem(String groupId, int idRes, String name, boolean mine) {
            // The parent stores the icon resource and display name; getName, used in
            // moveToFileList, reads that name back.
            super(idRes, name);
            mGroupId = groupId;
            mMine = mine;
        }

        protected String getGroupId() {
            return mGroupId;
        }

        protected boolean isMine() {
            return mMine;
        }
    }
}
