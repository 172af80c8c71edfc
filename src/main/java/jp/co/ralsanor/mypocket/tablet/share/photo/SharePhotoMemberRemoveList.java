/*
 * Provides the adapter for the member removal list. Rows use the same layout as the info list, but
 * the group info text is hidden. In its place a remove notice is shown, chosen from the item's sub
 * info, which holds a group count as a decimal string. The detail icon and the checkbox follow the
 * parent's flags.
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

public abstract class SharePhotoMemberRemoveList extends ShareMemberList {
	
	protected class MemberRemoveAdapter extends Adapter {
		
		public MemberRemoveAdapter(List<ShareSelectList.ShareListItem> items) {
			super(items);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.share_photo_member_listitem, parent, false);
			}
			if (mItems.size() < position) {
				return view;
			}
			ShareMemberListItem item = (ShareMemberListItem) mItems.get(position);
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
				TextView textViewInfo = (TextView)view.findViewById(
						R.id.textview_share_photo_member_group_info);
				// The group info text stays hidden here; the remove notice below takes its place.
				textViewInfo.setVisibility(View.GONE);
				
				String info = item.getSubInfo();
				int groupCount = 0;
				// Sub info that fails to parse, such as null, empty or non-numeric text, leaves
				// groupCount at 0.
				try {
					groupCount = Integer.parseInt(info);
				} catch (Exception e) { }
				
				// Two or more groups choose the F339 format filled with mGroupName. For example,
				// "3" gives F339, while "1" or "0" gives F340.
				if (groupCount >= 2) {
					info = String.format(SharePhotoMemberRemoveList.this.getString(R.string.F339),
							mGroupName);
				}
				else {
					info = getString(R.string.F340);
				}
				TextView textViewRemoveInfo = (TextView)view.findViewById(
						R.id.textview_share_photo_member_remove_info);
				textViewRemoveInfo.setText(info);
				textViewRemoveInfo.setVisibility(View.VISIBLE);
				
				// 詳細情報アイコン
				if (mShowInfoIcon) {
					View imageViewInfo = view.findViewById(R.id.imageview_share_listitem_info);
					imageViewInfo.setVisibility(View.VISIBLE);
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
					CheckBox checkbox = (CheckBox) view.findViewById(
							R.id.checkbox_share_listitem_check);
					checkbox.setVisibility(View.VISIBLE);
					item.setCheckBox(checkbox);
				}
			}
			return view;
		}
	}
}
