/*
 * Reuses the member edit screen to show one invited member with the soft keyboard kept hidden. The
 * initial, start and stop hooks are empty, so updateMember's edit call is the work this class
 * adds, and finishing the task closes the activity.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.os.Bundle;
import android.view.WindowManager;

import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class SharePhotoMemberInfo extends SharePhotoMemberEdit {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	protected void startInitialTask() {}
	
	@Override
	protected Result updateMember(String memberId, String memberName, String address) {
		PhfrEntry result = null;
		if (mService == null) {
			return result;
		}
		
		// retry is 1 only when a non-null address differs from mMailAddress. An unchanged or null
		// address sends 0.
		int retry = 0;
		if (address != null && !address.equals(mMailAddress)) {
			retry = 1;
		}
		result = mService.getPhotoShareManager().editInviteMember(memberId, memberName, 
				mGroupId, address, retry);
		return result;
	}
	
	@Override
	protected void onStartTask() {}

	@Override
	protected void stopInitialTask() {}

	@Override
	protected void onEndTask(Result result) {
		finish();
	}
}
