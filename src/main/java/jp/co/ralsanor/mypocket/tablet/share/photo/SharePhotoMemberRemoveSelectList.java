/*
 * Lets the user tick members of group mGroupId and remove them. receiveList fetches the members
 * from the service, and getList turns them into rows whose sub info is each member's group count.
 * OK opens a confirm window. Confirming runs startRemoveMembers, which gathers the ticked rows
 * into a RemoveMemberTask. That task deletes the members one by one in the background. It then
 * either closes the screen with a help popup or passes the first error to errorHandle.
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

public class SharePhotoMemberRemoveSelectList extends SharePhotoMemberRemoveList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.T317));
		setNoItemComment(getString(R.string.F320));
		showOkCancelButton(true);
		showCheckBox();
		setOnOkButtonClickListener(mOkButtonClickListener);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The help popup is requested on every resume, not just on first creation.
		CommonUtils.helpPopup(this, getString(R.string.H316));
	}
	
	private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMemberDeleteConfirmWindow(getString(R.string.D302));
		}
	};
	
	@Override
	protected Adapter getListAdapter(List<ShareSelectList.ShareListItem> items) {
		return new MemberRemoveAdapter(items);
	}
	
	@Override
	protected Result receiveList() {
		Result result = null;
		if (mService == null) {
			return result;
		}
		result = mService.getPhotoShareManager().getGroupMemberList(mGroupId);
		return result;
	}
	
	@Override
	protected List<ShareSelectList.ShareListItem> getList(Result result) {
		List<ShareSelectList.ShareListItem> items = new ArrayList<ShareSelectList.ShareListItem>();
		if (result != null) {
			// A non-null result must be a PhfrEntry, or the cast throws ClassCastException.
			PhfrEntry list = (PhfrEntry)result;
			List<PhfrEntry> members = list.getEntrys();
			for (PhfrEntry member : members) {
				if (member != null) {
					String id = member.getInviteMId();
					int status = member.getStatusPhfr();
					String name = member.getInviteMName();
					String mailAddress = member.getMailAddress();
					
					List<String> groups = member.getGroupNameList();
					int groupCount = groups == null ? 0 : groups.size();
					// The count travels as a string, so 2 groups give "2". MemberRemoveAdapter
					// parses it back to choose the remove notice.
					String subInfo = groupCount + "";

					ShareSelectList.ShareListItem item = new ShareMemberListItem(id, status, name,
							mailAddress, subInfo);
					items.add(item);
				}
			}
			// mMemberCount counts only non-null members, so it can be smaller than the entry list.
			mMemberCount = items.size();
			return items;
		}
		else {
			mMemberCount = 0;
			return items;
		}
	}

	protected void showMemberDeleteConfirmWindow(String message) {
		// A null message becomes an empty string before the window is built.
		message = message == null ? "" : message;
		CommonDialog.ConfirmWindow window = new CommonDialog.ConfirmWindow(this, message);
		window.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean isOk) {
				if (isOk) {
					startRemoveMembers();
				}
			}
		});
		window.show();
	}
	
	private void startRemoveMembers() {
		// Nothing happens while the list has not been loaded.
		if (mItems == null) {
			return;
		}
		List<ShareDialog.Member> removeMembers = new ArrayList<ShareDialog.Member>();
		for (ShareSelectList.ShareListItem item : mItems) {
			if (item != null && item.isChecked()) {
				ShareMemberListItem member = (ShareMemberListItem)item;
				String id = member.getId();
				String name = member.getName();
				String mail = member.getMail();
				ShareDialog.Member shareMember = new ShareDialog.Member(id, name, mail);
				removeMembers.add(shareMember);
			}
		}
		// When no row is ticked, no task is started and the screen stays open.
		if (removeMembers.size() > 0) {
			RemoveMemberTask task = new RemoveMemberTask(removeMembers);
			task.execute();
		}
	}
	/**
	 * メンバーの共有解除を行う非同期タスクです。
	 */
	private class RemoveMemberTask extends AsyncTask<Void, Void, Result> {
		
		/**
		 * Created in the task's constructor on the thread that builds the task; it is shown and
		 * dismissed only through mHandler posts.
		 */
		private CommonDialog.ProgressWindow mProgressWindow;
		private List<ShareDialog.Member> mRemoveMembers;
		
		public RemoveMemberTask(List<ShareDialog.Member> removeMembers) {
			mRemoveMembers = removeMembers;
			mProgressWindow = new CommonDialog.ProgressWindow(SharePhotoMemberRemoveSelectList.this);
		}

		@Override
		protected Result doInBackground(Void... params) {
			Result result = null;
			if (mService == null) {
				return result;
			}
			// doInBackground runs off the UI thread, so the progress window is shown through
			// mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.show();
				}
			});
			// Each member gets its own delete call. A failure does not stop the loop, so later
			// members are still tried.
			for (ShareDialog.Member member : mRemoveMembers) {
				if (member != null) {
					String mid = member.getId();
					Result resultSub = mService.getPhotoShareManager()
							.deleteInviteMember(mid, mGroupId);
					// Status 1 counts as success, and a null sub-result is not treated as an
					// error. Only the first failing result is kept, so later errors are dropped.
					if (resultSub != null && resultSub.getStatus() != 1) {
						// 最初のエラー情報だけを保存する。
						if (result == null) {
							result = resultSub;
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onCancelled() {
			// Cancellation takes the same completion path with a null result, so the progress
			// window is still dismissed.
			onPostExecute(null);
		}
		
		/**
		 * サービスより処理完了通知を受けたときに呼び出されます。<br/>
		 * result :  成功ならnullを、失敗ならエラーステータスを含む情報を渡される
		 */
		@Override
		protected void onPostExecute(final Result result) {
			// On success the screen finishes after the help popup. On error it stays open, and
			// errorHandle receives the result with true.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.dismiss();
					if (result == null) {
						CommonUtils.helpPopup(SharePhotoMemberRemoveSelectList.this,
								getString(R.string.H311));
						finish();
					}
					else {
						CommonUtils.errorHandle(SharePhotoMemberRemoveSelectList.this, result, true);
					}
				}
			});
		}
	}
}
