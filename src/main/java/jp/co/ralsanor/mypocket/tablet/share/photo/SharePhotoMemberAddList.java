/*
 * Invites new members to a photo album by name and mail address, on top of the generic member-add
 * list. onCreate hides the keyboard, sets a mail input filter and name limit, and adds the first
 * input cell. addMember calls addInviteMember once per filled cell. Members that succeed are
 * stored in a list that getSuccessMembers returns, whatever the result passed in. The initial task
 * fetches the user's own info and sets the nickname as the owner name.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.UserEntry;
import jp.co.ralsanor.mypocket.tablet.share.ShareDialog;
import jp.co.ralsanor.mypocket.tablet.share.ShareMemberAddList;

/**
 * フォトアルバムへの新規メンバー招待画面
 *
 */
public class SharePhotoMemberAddList extends ShareMemberAddList{

    private static final int CUSTOMER_NAME_MAX_LENGTH = 60;
    /**
     * Created once in onCreate and only added to, so successes from repeated addMember calls
     * accumulate.
     */
    private List<ShareDialog.Member> mSuccessMembers;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mSuccessMembers = new ArrayList<ShareDialog.Member>();

        setTitle(getString(R.string.T316));

        InputFilter[] filters = new InputFilter[]{
            new CommonFilters.MailInputFilter(),
        };
        setCustomerInputFilter(filters);
        setCustomerNameMaxLength(CUSTOMER_NAME_MAX_LENGTH);
        // Starts the form with one empty member cell.
        addNewCell();
    }

    @Override
    public Result addMember(List<ShareMemberAddList.MemberCell> newMembers) {
        // Without a service connection, no invitation is sent and the method still returns null.
        if (mService != null) {
            for (ShareMemberAddList.MemberCell cell : newMembers) {
                if (cell != null && !cell.isBlank()){
                    String name = cell.getName();
                    String mail = cell.getAddress();
                    // Calls are made one at a time for each filled cell; a null result or non-1
                    // status just leaves that member out of the success list.
                    Result result = mService.getPhotoShareManager().addInviteMember(mGroupId, name, mail);
                    if (result != null && result.getStatus() == 1) {
                        ShareDialog.Member member = new ShareDialog.Member(name, mail);
                        mSuccessMembers.add(member);
                    }
                }
            }
        }
        // Always null; callers learn the outcome through getSuccessMembers instead.
        return null;
    }

    @Override
    public List<ShareDialog.Member> getSuccessMembers(Result result) {
        return mSuccessMembers;
    }

    @Override
    protected void startInitialTask(){
        // When the service is not bound, the task is skipped and no owner name is set.
        if (mService != null) {
            AsyncTask<Void, Void, Result> task = new GetUserInfoTask();
            task.execute();
        }
    }

    @Override
    protected void stopInitialTask(){}

    protected int getMemberCellLayoutId() {
        return R.layout.share_photo_member_add_listitem;
    }

    /**
     * 自分のユーザ情報（ニックネーム）を取得する。
     */
    protected class GetUserInfoTask extends AsyncTask<Void, Void, Result> {

        private CommonDialog.ProgressWindow mProgressWindow;

        /**
         * コンストラクタ
         */
        public GetUserInfoTask(){
            super();

            mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoMemberAddList.this);
        }

        /**
         * 初期処理
         */
        @Override
        protected Result doInBackground(Void... params) {
            // doInBackground runs off the UI thread, so the progress window is shown by posting to
            // the UI handler.
            mHandler.post(new Runnable(){
                public void run(){
                    mProgressWindow.show();
                }
            });

            Result result = mService.getUserInfo();
            // Both branches return the same value, so null passes through unchanged.
            return result == null ? null : result;
        }

        /**
         * タスクキャンセル時処理
         */
        @Override
        protected void onCancelled() {
            // Cancellation reuses onPostExecute with null, which closes the progress window and
            // leaves the owner name unset.
            onPostExecute(null);
        }

        /**
         * タスク後処理
         */
        @Override
        protected void onPostExecute(final Result result) {
            mHandler.post(new Runnable(){
                public void run(){
                    mProgressWindow.dismiss();
                    // The result is cast to UserEntry; a null result skips setting the owner name.
                    UserEntry user = (UserEntry)result;
                    if (user != null){
                        String name = user.getNickName();
                        SharePhotoMemberAddList.this.setOwnerName(name);
                    }
                }
            });
        }
    }
}
