/*
 * Shows the members of group mGroupId with their group names and a detail icon on each row.
 * receiveList fetches members from the service. getList builds rows whose sub info is the
 * comma-joined group names, then updates mMemberCount and the title. The options menu enables
 * removal only when mMemberCount is above zero and starts the remove, add or add-from-others
 * screen with the group id and name. The detail icon opens SharePhotoMemberInfo for that member.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

public class SharePhotoMemberSelectList extends SharePhotoMemberInfoList {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before any list is loaded, so the first title shows whatever mMemberCount holds
		// at that point.
		resetTitle();
		setInfoIconVisivility(true);
		setInfoIconListener(mInfoClickListener);
		setNoItemComment(getString(R.string.F320));
	}
	
	private void resetTitle() {
		// setTitle runs when mHandler processes the post, and it reads mGroupName and mMemberCount
		// at that moment, not when the post was made.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				setTitle(mGroupName, mMemberCount);
			}
		});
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
			PhfrEntry list = (PhfrEntry)result;
			List<PhfrEntry> members = list.getEntrys();
			for (PhfrEntry member : members) {
				if (member != null) {
					String id = member.getInviteMId();
					int status = member.getStatusPhfr();
					String name = member.getInviteMName();
					String mailAddress = member.getMailAddress();

					List<String> groups = member.getGroupNameList();
					StringBuilder sb = new StringBuilder();
					boolean isAppended = false;
					// Each name gets a leading comma, and the first one is cut off below. For
					// example, [A, B] builds ",A,B" and gives "A,B", while an empty list gives "".
					for (String group : groups) {
						String temp = "," + group;
						sb.append(temp);
						isAppended = true;
					}
					String subInfo = isAppended ? sb.toString().substring(1) : "";
					
					ShareSelectList.ShareListItem item = new ShareMemberListItem(id, status, name, mailAddress, subInfo);
					items.add(item);
				}
			}
				
			// Only non-null members are counted. The title refresh picks up the new count.
			mMemberCount = items.size();
			resetTitle();
			return items;
		}
		else {
			mMemberCount = 0;
			resetTitle();
			return items;
		}
	}

	@Override
	protected Adapter getListAdapter(List<ShareSelectList.ShareListItem> items) {
		return new MemberInfoAdapter(items);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_photo_member_list_menu, menu);
		return true;
	}
	
	/**
	 * オプションメニューが表示される直前に呼び出されます。
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuitem = menu.findItem(R.id.menu_remove_member);
		// The remove item is enabled only when at least one member was loaded. mMemberCount is 0
		// before any load or after a null result.
		if (mMemberCount > 0) {
			menuitem.setEnabled(true);
		}
		else {
			menuitem.setEnabled(false);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId()) {
		case R.id.menu_remove_member:
			intent = new Intent(this, SharePhotoMemberRemoveSelectList.class);
			intent.putExtra("group_id", mGroupId);
			intent.putExtra("group_name", mGroupName);
			break;
		case R.id.menu_add_member:
			intent = new Intent(this, SharePhotoMemberAddList.class);
			intent.putExtra("group_id", mGroupId);
			intent.putExtra("group_name", mGroupName);
			break;
		case R.id.menu_add_member_from_other:
			intent = new Intent(this, SharePhotoMemberAddSelectOthersList.class);
			intent.putExtra("group_id", mGroupId);
			intent.putExtra("group_name", mGroupName);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
		// Returns true for every item, including ids that match no case and start nothing.
		return true;
	}
	
	private ShareSelectList.OnItemInfoClickListener mInfoClickListener = new ShareSelectList.OnItemInfoClickListener() {
		@Override
		public void onItemInfoClick(int position) {
			// Positions at or beyond the current list size are ignored, which covers a list that
			// changed after the row was drawn.
			if (mItems == null || position >= mItems.size()) {
				return;
			}
			ShareMemberListItem item = (ShareMemberListItem)mItems.get(position);
			if (item != null) {
				String memberId = item.getId();
				String name = item.getName();
				String mail = item.getMail();
				int iconId = item.getIconId();
				
				Intent intent = new Intent(SharePhotoMemberSelectList.this,
						SharePhotoMemberInfo.class);
				intent.putExtra("group_id", mGroupId);
				intent.putExtra("member_id", memberId);
				intent.putExtra("member_name", name);
				intent.putExtra("member_address", mail);
				// The row's status icon id is passed along, so the info screen can show the same
				// icon without looking it up again.
				intent.putExtra("status_icon", iconId);
				startActivity(intent);
			}
		}
	};
}
