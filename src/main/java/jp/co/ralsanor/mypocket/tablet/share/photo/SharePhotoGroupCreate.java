/*
 * Creates a new shared-photo group on the edit form from SharePhotoGroupEdit with its create and
 * cancel bar shown. updateGroup runs inside the parent's background task and keeps the name and
 * comment setting; onEndTask then passes them, with the new group id, to SharePhotoGroupInfo and
 * closes this screen.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class SharePhotoGroupCreate extends SharePhotoGroupEdit {
    private String mGroupName;
    private int mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.T314));
        useManageView(true);
    }

    @Override
    protected Result updateGroup(String groupId, String groupName, int comment) {
    	PhfrEntry entry = null;
    	if(mService == null) {
    		return entry;
    	}
        mGroupName = groupName;
        mComment = comment;
        entry = mService.getPhotoShareManager().createShareGroup(groupName, comment);
        return entry;
    }

	@Override
	protected void startInitialTask() {	}
	@Override
	protected void stopInitialTask() { }

	@Override
	protected void onStartTask() { }

	@Override
	protected void onEndTask(final Result result) {
		// A null result, such as a cancelled task or no service, leaves this screen open.
		if(result !=null) {
            PhfrEntry entry = (PhfrEntry)result;
            String groupId = entry.getGroupId();

        	Intent intent = new Intent(SharePhotoGroupCreate.this, SharePhotoGroupInfo.class);
        	intent.putExtra("group_id", groupId);
        	intent.putExtra("group_name", mGroupName);
        	// The new group starts with 0 members, and division 3 is neither of the values 1 or 2
        	// that the edit form treats as a default group.
        	intent.putExtra("member_count", 0);
        	intent.putExtra("comment", mComment);
        	intent.putExtra("group_div", 3);

            SharePhotoGroupCreate.this.startActivity(intent);
            SharePhotoGroupCreate.this.finish();
		}
	}
}
