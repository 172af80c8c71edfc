/*
 * Shows the members of one disk-share group, named by the "group_id" intent extra, as a checkable
 * list and removes the checked ones. receiveList fetches the members through the service, and
 * getList turns the response into list items that it also keeps in mItems. Tapping OK opens a
 * confirmation dialog. On confirm, the checked member IDs are read from mItems and sent in one
 * delete request on a background task. On success a hint is shown and the screen closes; on
 * failure the error is handled.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareMemberList;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

/**
 * ユーザ削除 一覧画面
 */
public class ShareDiskMemberRemoveList extends ShareMemberList {
	/**
	 * Stays null when there is no intent or it lacks the extra, and then receiveList fetches
	 * nothing.
	 */
	private String mGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			mGroupId = intent.getStringExtra("group_id");
		}
		setTitle(getString(R.string.T310));
		showCheckBox();
		showOkCancelButton(true);

		setOnOkButtonClickListener(mOkButtonClickListener);
		setNoItemComment(getString(R.string.F320));
	}

	@Override
	protected void onResume() {
		super.onResume();

		CommonUtils.helpPopup(this, getString(R.string.H316));
	}

	@Override
	protected Result receiveList() {
		// Returns null while the service is not yet available or no group ID was given, and
		// getList then returns null as well.
		if (mService == null || mGroupId == null) return null;

		return mService.getDiskShareManager().getGroupMemberList(mGroupId);
	}

	/**
	 * Holds the same list object that getList returns, so startRemoveMember reads each item's
	 * check state from these objects; null until getList runs with a non-null result.
	 */
	private List<ShareSelectList.ShareListItem> mItems;

	@Override
	protected List<ShareSelectList.ShareListItem> getList(Result result) {
		if (result == null) {
			return null;
		}

		DiskShareEntry diskShareEntry = (DiskShareEntry)result;
		List<DiskShareEntry> entryList = diskShareEntry.getEntrys();
		List<ShareSelectList.ShareListItem> itemList = new ArrayList<>();

		for (DiskShareEntry entry : entryList) {
			if (entry != null) {
				//
				// 招待ニックネームが存在する場合は、招待ニックネームを使用
				//
				String nickname = entry.getMemberInviteNickname();
				// An invite nickname takes precedence; for example, a null or "" invite nickname
				// falls back to the member's own nickname.
				if (nickname == null || nickname.equals("")) {
					// 招待ニックネームなし
					nickname = entry.getMemberNickname();
				}
				String mail = entry.getMailaddress();
				String id = entry.getMemberId();

				ShareMemberListItem item = new ShareMemberListItem(id, nickname, mail);
				itemList.add(item);
			}
		}

		mItems = itemList;
		return itemList;
	}

	@Override
	protected void onGetEnd(Result result) {
	}

	/**
	 * 【OK】ボタンタップ時の処理
	 */
	private View.OnClickListener mOkButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMemberDeleteConfirmWindow(getString(R.string.D302));
		}
	};

	protected void showMemberDeleteConfirmWindow(String sentence) {
		if (sentence == null) {
			sentence = "";
		}
		CommonDialog.ConfirmWindow window = new CommonDialog.ConfirmWindow(this, sentence);
		window.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean result) {
				// Only a confirmed answer starts removal; declining leaves the list unchanged.
				if (result == true) {
					startRemoveMember();
				}
			}
		});

		window.show();
	}

	private void startRemoveMember() {
		List<String> memberIdList = new ArrayList<>();
		// Only non-null, checked items contribute; with none checked, an empty array is still
		// passed to the task.
		for (ShareSelectList.ShareListItem item : mItems) {
			if (item != null) {
				ShareMemberListItem memberItem = (ShareMemberListItem)item;
				if (memberItem.isChecked()) {
					String memberId = memberItem.getMemberId();
					memberIdList.add(memberId);
				}
			}
		}

		String[] memberIds = memberIdList.toArray(new String[0]);
		AsyncTask<Void, Void, Result> task = new RemoveMemberTask(memberIds);
		task.execute();
	}

	private class RemoveMemberTask extends AsyncTask<Void, Void, Result> {
		private String[] mMemberIds;
		private CommonDialog.ProgressWindow mProgressWindow;

		public RemoveMemberTask(String[] memberIds) {
			mMemberIds = memberIds;

			mProgressWindow = new CommonDialog.ProgressWindow(ShareDiskMemberRemoveList.this);
		}

		@Override
		protected Result doInBackground(Void... voids) {

			// doInBackground runs off the UI thread, so showing the progress window is posted
			// through mHandler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.show();
				}
			});

			Result result = removeMembers(mMemberIds);

			return result;
		}

		@Override
		protected void onCancelled() {
			// Cancellation reuses onPostExecute with null, so the progress window is still
			// dismissed.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(Result result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.dismiss();
				}
			});

			// Status 1 counts as success; a null result, from a missing service or cancellation,
			// takes the same path and closes the screen.
			if (result == null || result.getStatus() == 1) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyEnd();
					}
				});
			} else {
				CommonUtils.errorHandle(ShareDiskMemberRemoveList.this, result, true);
			}
		}
	}

	private Result removeMembers(String[] memberIds) {
		if (mService == null) {
			return null;
		}
		// Every selected ID goes in a single request for the current group.
		Result result = mService.getDiskShareManager().deleteGroupMember(mGroupId, memberIds);
		return result;
	}

	private void notifyEnd() {
		CommonUtils.hintPopup(this, getString(R.string.H306));
		finish();
	}

}
