/*
 * Builds a two-level list from the service's invited share list. The first row stands for the
 * whole entry, and one row follows for each member entry, each carrying a photo count. Tapping any
 * row opens SharePhotoList with my_share false and the row's id.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class SharePhotoMemberList extends BaseGroupList {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitle(getString(R.string.T321));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Result getEntryList() {
		Result result = mService.getPhotoShareManager().getInvitedShareList();
		return result;
	}
	
	/**
	 * 引数のエントリーリストより表示するリストアイテム情報を生成する。<br/>
	 * result: エントリーリスト<br/>
	 * 返り値: リストアイテム情報のリスト
	 */
	@Override
	protected List<ListItem> createItemList(Result result) {
		List<BaseGroupList.ListItem> items = new ArrayList<ListItem>();
		// A null result, or any Result that is not a PhfrEntry, gives an empty list.
		if (result instanceof PhfrEntry) {
			PhfrEntry entryList = (PhfrEntry)result;
			// 参加したグループ名
			ListItem item = createListItem(entryList, 1);
			items.add(item);
			// 参加メンバー
			List<PhfrEntry> members = entryList.getEntrys();
			// A null member list leaves only the first row.
			if (members != null) {
				for (PhfrEntry member : members) {
					item = createListItem(member, 2);
					items.add(item);
				}
			}
		}
		return items;
	}
	
	/**
	 * リストアイテムを作成する。
	 * @param entry エントリー情報
	 * @param type リストタイプ（複数の種類のリストアイテムに対応する場合）
	 * @return リストアイテム情報
	 */
	ListItem createListItem(PhfrEntry entry, int type) {
		ListItem item = new ListItem();
		// Type 1 is the summary row: its count comes from getInvitedPhotoCount and its commonId is
		// null. Any other type is a member row keyed by the invited member id, with that member's
		// photo count.
		if (type == 1) {
			item.count = entry.getInvitedPhotoCount();
			item.commonId = null;
			item.title = getString(R.string.F345);
			item.iconId = R.drawable.ic_shared_photo;
		}
		else {
			item.count = entry.getPhotoCount();
			item.commonId = entry.getInvitedMId();
			item.title = entry.getInvitedMName();
			item.iconId = R.drawable.ic_photoshare_member;
		}
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListItem item = getItem(position);
		Intent intent = new Intent(this, SharePhotoList.class);
		intent.putExtra("title", item.title);
		intent.putExtra("my_share", false);
		// For the summary row commonId is null, so the extra carries null.
		intent.putExtra("group_or_member_id", item.commonId);
		startActivity(intent);
	}
}
