/*
 * Lets the user pick members already invited elsewhere and add them to the current photo group.
 * receiveList fetches the other-member list. getList turns each entry into a list item whose group
 * column is the comma-joined group names, and it sets mMemberCount. The OK button collects the
 * checked items and runs AddMemberTask, which adds each member in the background. The screen
 * closes when no member fails; otherwise it shows a dialog listing the failures.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareDialog;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * 既存招待メンバーからのメンバー選択画面
 *
 */
public class SharePhotoMemberAddSelectOthersList extends SharePhotoMemberInfoList{

    private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // choose Member
            if (mItems != null) {
                List<ShareDialog.Member> addMembers = new ArrayList<ShareDialog.Member>();

                for (ShareSelectList.ShareListItem item : mItems) {
                    if (item != null && item.isChecked()) {
                        // The cast depends on getList having built every item as a
                        // ShareMemberListItem.
                        ShareMemberList.ShareMemberListItem info = (ShareMemberList.ShareMemberListItem) item;

                        String id   = info.getId();
                        String name = info.getName();
                        String mail = info.getMail();

                        ShareDialog.Member member = new ShareDialog.Member(id, name, mail);
                        addMembers.add(member);
                    }
                }
                // With nothing checked, no task starts and the screen stays open.
                if (addMembers.size() > 0) {
                    AddMemberTask task = new AddMemberTask(addMembers);
                    task.execute();
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.T319));
        setNoItemComment(getString(R.string.F342));

        showOkCancelButton(true);
        showCheckBox();

        setOnOkButtonClickListener(mOkButtonClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The help popup is requested on every resume, not just the first display.
        CommonUtils.helpPopup(this, getString(R.string.H318));
    }

    @Override
    protected Result receiveList(){
        // Returns null when the service is unbound; getList then yields an empty list and a count
        // of 0.
        return mService == null ? null : mService.getPhotoShareManager().getOtherMemberList(mGroupId);
    }

    protected List<ShareSelectList.ShareListItem> getList(Result result){
        List<ShareSelectList.ShareListItem> list = new ArrayList<ShareSelectList.ShareListItem>();

        if (result != null){

            PhfrEntry entry = (PhfrEntry) result;
            // The top-level entry is a container, and each child entry describes one previously
            // invited member.
            List<PhfrEntry> members = entry.getEntrys();

            for(PhfrEntry info : members){
                if (info != null){
                    String id     = info.getInviteMId();
                    int status    = info.getStatusPhfr();
                    String name   = info.getInviteMName();
                    String mail   = info.getMailAddress();
                    List<String> idList = info.getGroupNameList();
                    StringBuilder sb = new StringBuilder();
                    boolean set   = false;

                    // Each name is prefixed with a comma and the first character is cut
                    // afterwards: ["A","B"] builds ",A,B" and gives "A,B"; an empty list gives "".
                    for(String param : idList){
                        sb.append("," + param);
                        set = true;
                   }

                    String group = set ? sb.toString().substring(1) : "";
                    ShareSelectList.ShareListItem item = new ShareMemberList.ShareMemberListItem(id, status, name, mail, group);
                    list.add(item);
                }
            }
            // The count covers only non-null entries that were turned into items.
            mMemberCount = list.size();
        }
        else{
            mMemberCount = 0;
        }

        return list;
    }

    protected ShareMemberList.Adapter getListAdapter(List<ShareSelectList.ShareListItem> list){
        return new SharePhotoMemberInfoList.MemberInfoAdapter(list);
    }

    /**
     * メンバー招待を行うタスク
     */
    private class AddMemberTask extends AsyncTask<Void, Void, List<ShareDialog.Member>>{
        private List<ShareDialog.Member> mAddMembers;
        private CommonDialog.ProgressWindow mProgressWindow;

        public AddMemberTask(List<ShareDialog.Member> members){
            mAddMembers = members;
            mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoMemberAddSelectOthersList.this);
        }

        /**
         * 実行処理本体
         */
        @Override
        protected List<ShareDialog.Member> doInBackground(Void... params) {

            // Without a service, every selected member is returned as a failure, so the dialog
            // lists them all.
            if (mService == null ) {
                // MyPocketService未接続
                return mAddMembers;
            }

            // Posted to the UI handler because this runs on the background thread.
            mHandler.post(new Runnable() {
                public void run() {
                    mProgressWindow.show();
                }
            });

            List<ShareDialog.Member> failureList = new ArrayList<ShareDialog.Member>();

            for(ShareDialog.Member member : mAddMembers){
                if (member != null) {
                    String id = member.getId();
                    String name = member.getName();
                    String mail = member.getMail();
                    // Members are added sequentially; a null result or any status other than 1
                    // counts as a failure.
                    Result result = mService.getPhotoShareManager().addGroupMember(mGroupId, id, name, mail);
                    if (result == null || result.getStatus() != 1) {
                        failureList.add(member);
                    }
                }
            }

           return failureList;
        }

        /**
         * taskキャンセル時処理
         */
        protected void onCancelled() {
            // Cancellation passes null, which onPostExecute treats like full success and closes
            // the screen.
            onPostExecute(null);
        }

        /**
         * UI操作中心メソッド
         */
        @Override
        protected void onPostExecute(final List<ShareDialog.Member> result) {
            mHandler.post(new Runnable() {
                public void run() {
                    mProgressWindow.dismiss();
                    // An empty failure list means every add succeeded, so the screen closes;
                    // otherwise it stays open behind the failure dialog.
                    if (result == null || result.size() == 0) {
                        SharePhotoMemberAddSelectOthersList.this.finish();
                    } else {
                        ShareDialog.FilureMemberDialog dialog = new ShareDialog.FilureMemberDialog(SharePhotoMemberAddSelectOthersList.this, result);
                        dialog.show();
                    }
                }
            });
        }
    }
}
