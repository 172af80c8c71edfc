/*
 * Lists the members of one disk-share group, named by the group_id and group_name intent extras.
 * The title carries the group name and member count. The menu opens add-member and remove-member
 * screens for the same group. mMemberCount starts from the intent's count and is replaced by the
 * number of items getList builds. It sets both the title refreshed in onGetEnd and whether the
 * delete entry is enabled.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.share.ShareMemberList;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * メンバーシェアメンバー編集画面.
 */
public class ShareDiskMemberEditList extends ShareMemberList {

    /** メンバーシェア共有グループID. */
    private String mGroupId = null;

    /** メンバーシェア共有グループ名. */
    private String mGroupName = null;

    /** メンバー数. */
    private long mMemberCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no count was passed; the title is set here only when a name exists and the
        // count is at least 0.
        long count = -1;
        // インテントデータ設定.
        Intent intent = getIntent();
        if (null != intent) {
            mGroupId = intent.getStringExtra("group_id");
            mGroupName = intent.getStringExtra("group_name");
            count = intent.getLongExtra("group_member_count", -1);
        }
        mMemberCount = count;

        // グループ名とメンバー数を入れてタイトルを設定する
        if ((mGroupName != null) && (count >= 0)) {
            resetTitle(count);
        }

        // 対象が存在しない時の表示文字列を設定
        setNoItemComment(getString(R.string.F320));
    }

    @Override
    protected jp.co.ralsanor.mypocket.tablet.lib.Result receiveList() {
        // Returns null when there is no service or no group ID, so nothing is fetched.
        return mService == null || mGroupId == null ? null : mService.getDiskShareManager()
                .getGroupMemberList(mGroupId);
    }

    @Override
    protected List<ShareSelectList.ShareListItem> getList(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        if (null != result) {
            DiskShareEntry entry = (DiskShareEntry) result;
            List<DiskShareEntry> entryList = entry.getEntrys();
            List<ShareSelectList.ShareListItem> list = new ArrayList<ShareSelectList.ShareListItem>();

            for (DiskShareEntry info : entryList) {
                if (null != info) {
                    String name = info.getMemberInviteNickname();
                    // Prefers the invite nickname and falls back to the member nickname when it is
                    // null or empty; the mail address becomes the sub text.
                    if (name == null || name.equals("")) {
                        name = info.getMemberNickname();
                    }
                    String subName = info.getMailaddress();

                    ShareMemberList.ShareMemberListItem item = new ShareMemberList.ShareMemberListItem(name, subName);

                    list.add(item);
                }
            }

            // Counts only non-null entries; for example, three members give a count of 3, which
            // onGetEnd puts in the title and which enables the delete entry.
            mMemberCount = list.size();
            return list;
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_disk_member_list_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteMember = menu.findItem(R.id.menu_delete_member);
        if (null != deleteMember) {
            // A count of zero, or -1 when nothing was passed, disables member deletion.
            if (mMemberCount <= 0) {
                deleteMember.setEnabled(false);
            } else {
                deleteMember.setEnabled(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        // Any other menu ID leaves intent null, so nothing starts, but the method still returns
        // true.
        switch (item.getItemId()) {
        // 項目の追加.
            case R.id.menu_add_member:
                intent = new Intent(this, ShareDiskMemberAddList.class);
                intent.putExtra("group_id", mGroupId);
                intent.putExtra("group_name", mGroupName);
                break;
            // 項目の削除.
            case R.id.menu_delete_member:
                // The remove screen receives only the group ID, while the add screen also gets the
                // group name.
                intent = new Intent(this, ShareDiskMemberRemoveList.class);
                intent.putExtra("group_id", mGroupId);
                break;
        }

        if (null != intent) {
            startActivity(intent);
        }

        return true;
    }

    /**
     * グループ名とメンバー数を利用してタイトルを設定する.<br>
     * @param memberCount メンバー数
     */
    private void resetTitle(long memberCount) {

        // タイトルの設定.
        setTitle(mGroupName, memberCount);
    }

    /**
     * Runs after the list result is handled and refreshes the title with the count set by getList.
     */
    @Override
    protected void onGetEnd(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
        // タイトルを変更
        resetTitle(mMemberCount);
    }
}
