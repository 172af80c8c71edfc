/*
 * Shows one share group's details with comment editing turned off, loads its member count in the
 * background, and lets the user delete the group from the options menu. The mTask field from the
 * parent class guards against overlap: the info task and the delete task start only while it is
 * null, and each clears it in onPostExecute if it is still the current task. A successful delete
 * returns group_id and group_removed=true with RESULT_OK and finishes. The group selection screen
 * reads those extras to drop the group from its selection. Renames go through updateGroup, which
 * sends only the name.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareCustom;

/**
 * グループ情報画面.
 *
 */
public class SharePhotoGroupInfo extends SharePhotoGroupEdit {

    /**
     * Loading indicator that GetGroupInfoTask shows and hides through the handler; it is looked up
     * at the end of onCreate.
     */
    private View mProgressBar;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.T315));

        //コメント設定を無効にする
        setCommentEnabled(false);

        //メンバー追加ボタンを表示
        showShareMemberView(true);

        // Tapping the member icon opens the member selection screen with this group's id, name and
        // current member count.
        setMemberEditViewClickListener(mMemberIconClickListener);

        //設定ボタンを表示
        useSettingButton(true);

        mProgressBar = findViewById(R.id.progressbar_loading);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected Result updateGroup( String groupId, String groupName, int comment) {

        // Only the name is sent; the comment argument is not used, in line with comment setting
        // being disabled in onCreate. Returns null when the service is not bound.
        return mService == null ? null : mService.getPhotoShareManager().editShareGroupName(groupId, groupName);
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    protected void startInitialTask() {

        // The load starts only if no other task is running, so repeated calls do not launch a
        // second task.
        if (mTask == null) {
            mTask = new GetGroupInfoTask();
            mTask.execute();
        }

    }

    // //////////////////////////////////////////////////////////
    //
    // Initial Task
    //
    // //////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void stopInitialTask() {
		if (mTask != null) {
			// cancel leads to the task's onCancelled, which hides the progress bar. mTask is
			// cleared here so a new task can start at once, and the task's identity check then
			// leaves the field alone.
			mTask.cancel(true);
			mTask = null;
		}
	}

    // ///////////////////////////////////////////////////////////
    //
    // Task Management
    //
    // ///////////////////////////////////////////////////////////

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStartTask() {

	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onEndTask(Result result) {
        // Any task end reported through this hook closes the screen.
        finish();
    }

    // /////////////////////////////////////////////////////
    //
    // Layout Control
    //
    // /////////////////////////////////////////////////////

    /**
     * グループ削除確認ウインドウをセットし表示する.
     */
    protected void showGroupDeleteConfirmWindow(String group_name) {

        String sentence = group_name;

        // A null name becomes an empty string, so the dialog always gets text.
        if (sentence == null) {
            sentence = "";
        }

        // 確認ウインドウをセットして開く
        CommonDialog.ConfirmWindow window = new CommonDialog.ConfirmWindow(this, sentence);
        // Deletion starts only when the user agrees; declining just closes the window.
        window.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

            @Override
            public void confirm(Boolean agree) {
                if (agree) {
                    startDeleteGroup();
                }
            }

        });
        window.show();

    }

    /**
     * グループ削除タスクを開始する.
     */
    private void startDeleteGroup() {

        // Uses the same guard as the menu handler: no task in flight, service bound and activity
        // resumed. Otherwise the confirmation is dropped without effect.
        if (mTask == null && mService != null) {

            if (mResumed) {
                mTask = new DeleteGroupTask(mGroupId);
                mTask.execute();
            }
        }
    }

    /**
     * グループを削除する.
     */
    private Result deleteGroup(String id) {

        // Returns null when the service is not bound. onPostExecute sends a null result to
        // notifyDeleteGroupSuccess, which ignores it.
        return mService == null ? null : mService.getPhotoShareManager().deleteShareGroup(id);
    }

    /**
     * グループ削除のレスポンスを受け取りメッセージを表示する.
     */
    private void notifyDeleteGroupSuccess(Result result) {

        // A null result, from a cancelled task or an unbound service, shows no message and leaves
        // the screen open.
        if(result != null) {

            // 削除完了メッセージを表示する.
            CommonUtils.helpPopup(this, getString(R.string.H305));

            Intent intent = new Intent();
            // SharePhotoGroupSelectList reads group_id and group_removed to remove this group from
            // its selection.
            intent.putExtra("group_id", mGroupId);
            intent.putExtra("group_removed", true);
            setResult(RESULT_OK, intent);

            //この画面を終わらせる
            finish();
        }
    }

    /**
     * グループのメンバー情報を取得する.
     */
    private Result getGroupInfo() {

        return mService == null ? null : mService.getPhotoShareManager().getGroupMemberList(mGroupId);
    }

    /**
     * グループのメンバー情報受信完了
     * メンバー人数を表示する
     */
    private void notifyGroupInfoSuccess(Result result) {

        if (result != null) {
            PhfrEntry entry = (PhfrEntry) result;
            final List<PhfrEntry> member_list = entry.getEntrys();
            // A missing entry list counts as zero members.
            final int memberCount = (member_list == null) ? 0 : member_list.size();

            // The count is applied through the handler so the view is updated from the handler's
            // queue rather than from the caller's context.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    setMemberCount(memberCount);
                }
            });
        }

    }

    /**
     * メンバー追加アイコンクリックリスナ定義。
     * メンバー選択一覧画面を開く。
     */
    private View.OnClickListener mMemberIconClickListener = 
        new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            Intent intent = new Intent(SharePhotoGroupInfo.this, SharePhotoMemberSelectList.class);
            intent.putExtra("group_id", mGroupId);
            intent.putExtra("group_name", mGroupName);
            intent.putExtra("member_count", mMemberCount);
            startActivity(intent);
        }
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.share_photo_group_info_menu, menu);

        return true;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Member removal is disabled when group_div is 1 or 2; any other value leaves the item
        // enabled.
        if (mGroupDiv == 1
                || mGroupDiv == 2) {

            MenuItem item = menu.findItem(R.id.menu_remove_member);

            //メンバー削除を無効に
            item.setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // グループ削除ボタン押下

        if (mTask == null && mService != null) {

            // Every menu selection, whatever the item, leads to the delete confirmation, but only
            // when no task is running, the service is bound and the activity is resumed.
            if (mResumed) {

                //グループ削除確認ウインドウ表示
                showGroupDeleteConfirmWindow(getString(R.string.D300));
            }

        }

        return true;
    }

    // /////////////////////////////////////////////////////
    //
    // Custom Task Class
    //
    // /////////////////////////////////////////////////////

	/**
	 * グループ情報の取得タスク.
	 */
	protected class GetGroupInfoTask extends ShareCustom.CustomTask {

		protected GetGroupInfoTask() {
			super();
		}

		@Override
		protected Result doInBackground(Void... params) {

			Result result = null;

            // doInBackground runs off the main thread, so the progress bar is shown through the
            // handler.
            mHandler.post(new Runnable() {
                
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            });

            result = getGroupInfo();

			return result;
		}

		@Override
		protected void onCancelled() {
			// Routing cancellation through onPostExecute(null) hides the progress bar and clears
			// mTask. The null result then reaches notifyGroupInfoSuccess, which ignores it.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(Result result) {

		    mHandler.post(new Runnable() {
		        
		        @Override
		        public void run() {
		            //ProgressBarを非表示
		            mProgressBar.setVisibility(View.GONE);
		        }
		    });

			// mTask is cleared only if it still points to this task, so a newer task started after
			// a cancel is not lost.
			if (mTask == this) {
				mTask = null;
			}
			
            // Status 1 counts as success; any other status goes to the common error handler. A
            // null result skips the handler.
            if (result != null && result.getStatus() != 1) {
                CommonUtils.errorHandle(SharePhotoGroupInfo.this, result, false);
            }
            else {
                notifyGroupInfoSuccess(result);
            }
		}

	}

	/**
	 * グループ削除タスク.
	 */
    protected class DeleteGroupTask extends ShareCustom.CustomTask {

        private CommonDialog.ProgressWindow mProgressWindow;
        /**
         * The id is captured at construction and hides the activity's mGroupId inside this task.
         */
        private String mGroupId;

        public DeleteGroupTask(String groupId) {
            super();

            mGroupId = groupId;
            // The window is built in the constructor on the caller's thread; show and dismiss are
            // posted to the handler.
            mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoGroupInfo.this);
        }

        @Override
        protected Result doInBackground(Void... params) {

            Result result = null;

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    //プログレスウインドウを表示
                    mProgressWindow.show();
                }
            });

            result = deleteGroup(mGroupId);

            return result;
        }

        @Override
        protected void onCancelled() {
            // Same as the info task: the progress window is dismissed and mTask cleared, and the
            // null result leaves the screen open.
            onPostExecute(null);
        }

        @Override
        protected void onPostExecute(Result result) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    //プログレスウインドウを非表示
                    mProgressWindow.dismiss();
                }
            });

            if (mTask == this) {
                mTask = null;
            }
            
            // Same status rule as the info task: a null or status-1 result goes to
            // notifyDeleteGroupSuccess.
            if (result != null && result.getStatus() != 1) {
                CommonUtils.errorHandle(SharePhotoGroupInfo.this, result, true);
            }
            else {
                notifyDeleteGroupSuccess(result);
            }
        }

    }

}
