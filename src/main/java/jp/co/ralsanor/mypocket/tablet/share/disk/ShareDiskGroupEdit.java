/*
 * Base for screens that edit an existing disk share group. onCreate reads the group id from the
 * launching intent, and GroupUpdateTask carries the edited fields into a background call to the
 * subclass's updateGroup. The task shows a progress window while it runs. When it finishes, it
 * routes the result either to notifyUpdateGroupSuccess or to the common error handler.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Intent;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.share.ShareEdit;

public abstract class ShareDiskGroupEdit extends ShareEdit {

	protected String mGroupId;

	protected class GroupUpdateTask extends UpdateTask {

		/**
		 * This field shadows the outer mGroupId; the task uses the id it was constructed with.
		 */
		private String mGroupId;
		private String mGroupName;
		private String mSummary;
		private long mCapacity;
		private int mAccess;

		private CommonDialog.ProgressWindow mProgressWindow;

		public GroupUpdateTask(final String groupId, final String groupName,
				final String summary, final long capacity,
				final int access) {
			mGroupId = groupId;
			mGroupName = groupName;
			mSummary = summary;
			mCapacity = capacity;
			mAccess = access;
			mProgressWindow = new CommonDialog.ProgressWindow(ShareDiskGroupEdit.this);
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
			// doInBackground runs off the UI thread, so the progress window is shown through
			// mHandler.
			mHandler.post(new Runnable() {
				public void run() {
					mProgressWindow.show();
				}
			});
			onStartTask();
			jp.co.ralsanor.mypocket.tablet.lib.Result result = updateGroup(mGroupId, mGroupName, mSummary, mCapacity, mAccess);
			return result;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task finishes through onPostExecute with a null result.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
			mHandler.post(new Runnable() {
				public void run() {
					mProgressWindow.dismiss();
				}
			});
			onEndTask(result);
			// A status of 1 or a null result goes to notifyUpdateGroupSuccess; any other status is
			// passed to CommonUtils.errorHandle.
			if (result == null || result.getStatus() == 1) {
				notifyUpdateGroupSuccess(result);
			} else {
				CommonUtils.errorHandle(ShareDiskGroupEdit.this, result, true);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mGroupId = intent.getStringExtra("group_id");
	}

	protected abstract jp.co.ralsanor.mypocket.tablet.lib.Result updateGroup(String groupId,
			String groupName, String summary, long capacity, int access);

	protected abstract void notifyUpdateGroupSuccess(jp.co.ralsanor.mypocket.tablet.lib.Result result);
}
