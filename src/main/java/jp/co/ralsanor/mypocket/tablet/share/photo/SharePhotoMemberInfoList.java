/*
 * Provides the adapter for member rows that show a status icon, a name and the item's sub info
 * text in the share_photo_member_listitem layout. Subclasses of this abstract list choose it as
 * their adapter. Each row reads a ShareMemberListItem from mItems. The parent's mShowInfoIcon and
 * mShowCheckBox flags decide whether the detail icon and the checkbox appear.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

public abstract class SharePhotoMemberInfoList extends ShareMemberList {
	
	protected class MemberInfoAdapter extends Adapter {
		
		public MemberInfoAdapter(List<ShareSelectList.ShareListItem> items) {
			super(items);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A new row is inflated only when no recycled view is passed in; otherwise the
			// recycled view is rebound.
			if (view == null) {
				view = mInflater.inflate(R.layout.share_photo_member_listitem, parent, false);
			}
			if (mItems.size() < position) {
				return view;
			}
			// The cast requires every entry in mItems to be a ShareMemberListItem.
			ShareMemberListItem item = (ShareMemberListItem)mItems.get(position);
			if (item != null) {
				// ステータスアイコン（状態による）
				int iconId = item.getIconId();
				ImageView imageViewStatusIcon = (ImageView)view.findViewById(
						R.id.imageview_share_photo_member_status_icon);
				imageViewStatusIcon.setImageResource(iconId);
				
				// 名前
				String name = item.getName();
				TextView textViewName = (TextView)view.findViewById(
						R.id.textview_share_photo_member_name);
				textViewName.setText(name);
				
				// 所属グループ
				String info = item.getSubInfo();
				TextView textViewInfo = (TextView)view.findViewById(
						R.id.textview_share_photo_member_group_info);
				textViewInfo.setText(info);
				
				// 詳細情報アイコン
				if (mShowInfoIcon) {
					View imageViewInfo = view.findViewById(R.id.imageview_share_listitem_info);
					imageViewInfo.setVisibility(View.VISIBLE);
					// The listener captures this row's position, so a tap reports that index.
					// Nothing happens while mInfoListener is null.
					imageViewInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mInfoListener != null) {
								mInfoListener.onItemInfoClick(position);
							}
						}
					});
				}
				
				// チェックボックス
				if (mShowCheckBox) {
					CheckBox checkbox = (CheckBox)view.findViewById(
							R.id.checkbox_share_listitem_check);
					checkbox.setVisibility(View.VISIBLE);
					// The item receives this row's checkbox. The remove screen later collects
					// members through item.isChecked().
					item.setCheckBox(checkbox);
				}
			}
			return view;
		}	
	}
}
