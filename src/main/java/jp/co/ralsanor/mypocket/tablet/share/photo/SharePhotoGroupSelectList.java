/*
 * Lets the user choose which share groups to share with, starting from the ids passed in the
 * "group_id" extra, and returns the choice to the caller. The actual choosing happens on the
 * multiple-selection screen, and its result is returned at once. The info icon opens the group
 * info screen. A group deleted there is dropped from the current selection and collected in
 * mRemoveGroupList. Both exits, back and a finished multi-selection, go through goBack. goBack
 * pairs the ids with names from the loaded list and returns ids, names and removed ids with
 * RESULT_OK.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * 家族フォトシェア-グループ選択画面
 * 
 */
public class SharePhotoGroupSelectList extends ShareGroupList {
    
    /**
     * Request codes that let onActivityResult tell the two launched screens apart.
     */
    private static final int GROUP_SELECT_BUTTON_CLICKED = 1;
    private static final int GROUP_INFO_ICON_CLICKED = 2;
    
    /**
     * Ids currently selected, seeded from the intent and shrunk when a group is deleted on the
     * info screen.
     */
    private List<String> mPreSelectedGroupIdList;
    
    /**
     * Ids of groups deleted on the info screen during this visit, returned as group_removed_list.
     */
    private List<String> mRemoveGroupList;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before manageIntent and before any result can arrive, since goBack always reads
        // it.
        mRemoveGroupList = new ArrayList<String>();
        
        setTitle(getString(R.string.T313));

        setInfoIconVisivility(true);

        setInfoIconListener(mInfoClickListener);

        // Sets the initial edit-button state; manageIntent sets it again based on from_phototop.
        showGroupEditButton(true, true);

        setGroupSelectButtonClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //選択中のグループIDを渡して複数選択画面を開く
                    Intent intent = new Intent(SharePhotoGroupSelectList.this, SharePhotoGroupSelectListMultiple.class);
                    // The current selection is passed so the multiple screen can pre-check those
                    // groups.
                    intent.putExtra("group_id", mPreSelectedGroupIdList.toArray(new String[0]));

                    startActivityForResult(intent, GROUP_SELECT_BUTTON_CLICKED);
                }
            });

        setGroupCreateButtonClickListener(
            new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							SharePhotoGroupSelectList.this, SharePhotoGroupCreate.class);
					startActivity(intent);
				}
        });

        setNoItemComment("");

        manageIntent();
    }

    private void manageIntent() {

        mPreSelectedGroupIdList = new ArrayList<String>();

        // Intent
        Intent intent = getIntent();

        // フォトシェア、グループ選択中表示リスト
        final String[] p_group_id_list = intent.getStringArrayExtra("group_id");

        // When opened from the photo top, the first edit-button argument becomes false; otherwise
        // it is true.
        boolean fromPhotoTop = intent.getBooleanExtra("from_phototop", false);
        
        //初回表示時のみ選択中表示リストを利用
        if (p_group_id_list != null) {
            // Ids are copied into a mutable list so they can be removed later; null entries are
            // kept as they are.
            for (String p_group_id : p_group_id_list) {
            	mPreSelectedGroupIdList.add(p_group_id);
            }
        }

		showGroupEditButton(fromPhotoTop ? false : true, true);
    }

    // ////////////////////////////////////////////////////////
    //
    // Activity
    //
    // ////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) { // 選択完了
            // A finished multi-selection also ends this screen, returning the new ids directly.
            if (requestCode == GROUP_SELECT_BUTTON_CLICKED) { // グループ選択完了

                if (data != null) {

                    //選択されたグループのgroup_idリスト
                    final String[] group_id_list = data.getStringArrayExtra("group_id");

                    List<String> group_id_set = new ArrayList<String>();

                    // Null ids are dropped, and a null array gives an empty selection.
                    if (group_id_list != null) {
                        for (String group_id : group_id_list) {
                            if (group_id != null) {
                                group_id_set.add(group_id);
                            }
                        }
                    }

                    goBack(group_id_set);
                }
            }else if (requestCode == GROUP_INFO_ICON_CLICKED) { // グループ情報画面から戻った

                // The info screen sets RESULT_OK with group_id and group_removed=true after a
                // successful delete.
                String clickedGroupId = data.getStringExtra("group_id");
                
                boolean group_removed = data.getBooleanExtra("group_removed", false);
                
                if (group_removed) {
                    // remove(Object) drops only the first matching id string.
                    mPreSelectedGroupIdList.remove(clickedGroupId);
                    mRemoveGroupList.add(clickedGroupId);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Back also returns RESULT_OK with the current selection instead of cancelling.
        goBack(mPreSelectedGroupIdList);
    }

    private void goBack(List<String> group_id_list) {
        // A null list is treated as no selection.
        if (group_id_list == null) {
        	group_id_list = new ArrayList<String>();
        }

        // 選択グループ名リストを生成
        List<String> group_name_set = new ArrayList<String>();

        // Names are looked up by id in mItems, the loaded group list. An id not found there adds
        // no name, so there can be fewer names than ids: ids [A, B] with only A loaded give
        // group_name [name of A].
        for (String group_id : group_id_list) {
            if (group_id != null) {
                for (ShareSelectList.ShareListItem item : mItems) {
                    if (item != null) {
                        String id = item.getId();
                        if (group_id.equals(id)) {
                            String name = item.getName();
                            group_name_set.add(name);
                        }
                    }
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("group_id", group_id_list.toArray(new String[0]));
        intent.putExtra("group_name", group_name_set.toArray(new String[0]));
        intent.putExtra("group_removed_list", mRemoveGroupList.toArray(new String[0]));
        setResult(RESULT_OK, intent);
        finish();
    }

    // ////////////////////////////////////////////////////////
    //
    // List Management
    //
    // ////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    protected Result receiveList() {
        // Returns null when the service is not bound; getList then returns an empty list.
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

            // The cast assumes any non-null result is a PhfrEntry.
            PhfrEntry re = (PhfrEntry) result;

            //グループ一覧
            List<PhfrEntry> group_list = re.getEntrys();

            if (group_list != null) {
                for (PhfrEntry item : group_list) {

                    // Null entries are skipped. Every other entry becomes a ShareGroupListItem,
                    // which the cast in mInfoClickListener depends on.
                    if (item != null) {
                        String text = item.getGroupName();
                        int member_count = item.getMemberCount();
                        int comment = item.getAllowcomment();
                        String group_id = item.getGroupId();
                        int div = item.getGroupDiv();

                        push_item = new ShareGroupListItem(group_id, comment, text, member_count, div);

                        list.add(push_item);
                    }
                }
            }
        }
        
        return list;
    }
    
    /**
     * グループ情報ボタンクリックリスナ定義
     * 
     */
    private ShareSelectList.OnItemInfoClickListener mInfoClickListener = new ShareSelectList.OnItemInfoClickListener() {
        
        @Override
        public void onItemInfoClick(int position) {

            // Reads the clicked row and forwards its id, name, member count, comment setting and
            // group_div to the info screen.
            if (mItems != null && mItems.size() >= position) {

                ShareGroupListItem itm = (ShareGroupListItem) mItems.get(position);
                String groupId = itm.getGroupId();
                String groupName = itm.getName();
                int memberCount  = itm.getMemberCount();
                int comment = itm.getCommentSetting();
                int groupDiv = itm.getGroupDiv();

                Intent intent = new Intent(SharePhotoGroupSelectList.this, SharePhotoGroupInfo.class);
                intent.putExtra("group_id", groupId);
                intent.putExtra("group_name", groupName);
                intent.putExtra("member_count", memberCount);
                intent.putExtra("comment", comment);
                intent.putExtra("group_div", groupDiv);

                // グループ情報画面の結果を受け取る
                startActivityForResult(intent, GROUP_INFO_ICON_CLICKED);
                
            }
        }
    };
}
