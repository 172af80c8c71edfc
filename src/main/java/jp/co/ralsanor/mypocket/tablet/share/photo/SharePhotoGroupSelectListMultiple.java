/*
 * Shows the share groups with checkboxes, pre-checking those whose ids arrive in the "group_id"
 * extra. When OK is pressed, it returns the checked ids as "group_id" with RESULT_OK. onCreate
 * stores the incoming ids in mInitSelectedGroupIds. getList consults them while turning the
 * fetched groups into rows, and mOkButtonClickListener reads the check states back from mItems.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * 家族フォトシェア-グループ招待画面
 * 
 */
public class SharePhotoGroupSelectListMultiple extends ShareGroupList {

    

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.T328));

        showOkCancelButton(true);
        setOnOkButtonClickListener(mOkButtonClickListener);
        setUsualOkButtonEnabled(true);

        //チェックボックス表示
        showCheckBox();

        Intent intent = getIntent();
        // This may be null when the caller passes no ids; getList then checks nothing.
        mInitSelectedGroupIds = intent.getStringArrayExtra("group_id");

        //項目なし時のコメントは表示しない
        setNoItemComment("");
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The help popup is shown on every resume, not just the first display.
        CommonUtils.helpPopup(this, getString(R.string.H320));
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected Result receiveList() {

        // Returns null when the service is not bound, which getList turns into an empty list.
        return mService != null ? mService.getPhotoShareManager().getGroupList(null) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<ShareSelectList.ShareListItem> getList(Result result) {

        List<ShareSelectList.ShareListItem> list = new ArrayList<ShareSelectList.ShareListItem>();

        ShareGroupListItem push_item = null;

        // group_listに該当
        if (result != null) {

            PhfrEntry re = (PhfrEntry) result;

            //グループ一覧
            List<PhfrEntry> group_list = re.getEntrys();

            if (group_list != null) {
                for (PhfrEntry item : group_list) {

                    if (item != null) {
                        String text = item.getGroupName();
                        int member_count = item.getMemberCount();
                        int comment = item.getAllowcomment();
                        String group_id = item.getGroupId();
                        int div = item.getGroupDiv();

                        push_item = new ShareGroupListItem(group_id, comment, text, member_count, div);

                        // A row is checked if its id equals any incoming id; for example, incoming
                        // [B] over groups A, B, C checks only B. Null ids on either side never
                        // match.
                        if (mInitSelectedGroupIds != null && group_id != null) {
                            for (String init_selected_group_id : mInitSelectedGroupIds) {
                                if (init_selected_group_id != null
                                        && init_selected_group_id.equals(group_id)) {
                                    push_item.check(true);
                                    break;
                                }
                            }
                        }

                        list.add(push_item);
                    }
                }
            }
        }
        
        return list;
    }

    /**
     * Ids to pre-check, taken from the launching intent.
     */
    private String[] mInitSelectedGroupIds;

    /**
     * OKボタンクリックリスナ定義
     * 
     */
    View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Nothing happens unless the list is loaded and checkboxes are shown.
            if (mItems != null && mShowCheckBox) {

                List<String> selected_group_id_list = new ArrayList<String>();

                for (ShareSelectList.ShareListItem item : mItems) {

                    if (item != null && item.isChecked()) {

                        //選択済みグループid
                        String group_id = ((ShareGroupListItem) item).getGroupId();

                        // The cast holds because getList only builds ShareGroupListItem rows.
                        // Example: with A and C checked out of A, B, C, the result is group_id [A,
                        // C] in list order.
                        selected_group_id_list.add(group_id);
                    }
                }

                //呼び出し元画面にselected_group_id_listを渡す
                Intent intent = new Intent();
                // When nothing is checked, an empty array is returned, still with RESULT_OK.
                intent.putExtra("group_id", selected_group_id_list.toArray(new String[0]));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    };
}
