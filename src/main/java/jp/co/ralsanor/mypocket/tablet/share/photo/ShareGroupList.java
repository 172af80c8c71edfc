/*
 * Lists the user's groups for a share selection. A background task fetches the list while a
 * progress bar is shown, then either reports an error or shows an empty view. Otherwise it creates
 * or refreshes the adapter. Each group row's icon depends on its comment setting. mGetTask ensures
 * only one fetch runs at a time; stopInitialTask cancels it, and completion or cancellation clears
 * it.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

abstract class ShareGroupList extends ShareSelectList {
	protected static final int SHARE_PHOTO_LISTITEM_ARROWED_COMMENT_ICON 
	= R.drawable.icon_group_comment_allow;
	protected static final int SHARE_PHOTO_LISTITEM_NOT_ARROWED_COMMENT_ICON 
		= R.drawable.icon_group_comment_disallow;
	/**
	 * Non-null while a fetch is in progress; cleared by stopInitialTask or by the task's own
	 * onPostExecute.
	 */
	private GetListTask mGetTask;

	protected class ShareGroupListItem extends ShareListItem {
		private String mGroupId;
		private int mCommentSetting;
		private int mGroupDiv;

		/**
		 * A commentSetting of 1 picks the allowed icon; any other value picks the disallowed one.
		 */
		public ShareGroupListItem(String groupId, int commentSetting, String name, int memberCount, int groupDiv) {
			super(commentSetting == 1 ?
					SHARE_PHOTO_LISTITEM_ARROWED_COMMENT_ICON
					: SHARE_PHOTO_LISTITEM_NOT_ARROWED_COMMENT_ICON, 
					name, memberCount);
			mGroupId = groupId;
			mCommentSetting = commentSetting;
			mGroupDiv = groupDiv;

		}

		public String getGroupId() {
			return mGroupId;
		}

		public int getGroupDiv() {
			return mGroupDiv;
		}

		public int getCommentSetting() {
			return mCommentSetting;
		}

		@Override
		public String getId() {
			return getGroupId();
		}
	};

	@Override
	protected void startInitialTask() {
		// Skips the start when a fetch is already running, so repeated calls don't launch
		// duplicate tasks.
		if (mGetTask == null) {
			mGetTask = new GetGroupListTask();
			mGetTask.execute();
		}

	}

	@Override
	protected void stopInitialTask() {
		if (mGetTask != null) {
			// Clearing the field lets the next startInitialTask create a new task.
			mGetTask.cancel(true);
			mGetTask = null;
		}

	}

	protected class Adapter extends ShareAdapter {
		private LayoutInflater mInflater = (LayoutInflater) getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);

		public Adapter(List<ShareListItem> items) {
			super(items);
		}

		/**
		 * Reuses convertView when given. A negative member count hides the count text. The info
		 * click listener captures this row's position, and the checkbox is handed to the item. The
		 * checkbox is only ever made visible here, never hidden.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			if (convertView == null) {
				// Viewを生成
				v = mInflater.inflate(
						R.layout.share_list_group_listitem,
						parent, false);
			} else {
				v = convertView;
			}
			ShareListItem item = mItems.get(position);
			if (item != null) {
				ImageView icon = (ImageView)v.findViewById(R.id.imageview_share_listitem_icon);
				int id = item.getIconId();
				icon.setImageResource(id);
				TextView name_text = (TextView)v.findViewById(R.id.textview_share_listitem_name);
				String name = item.getName();
				name_text.setText(name);
				TextView count_text = (TextView)v.findViewById(R.id.textview_share_listitem_count);
				int count = item.getMemberCount();
				if (count < 0) {
					count_text.setVisibility(View.GONE);
				} else {
					count_text.setVisibility(View.VISIBLE);
					count_text.setText(String.format("(%d)", count));
				}
				ImageView info = (ImageView)v.findViewById(R.id.imageview_share_listitem_info);
				if (mShowInfoIcon) {
					info.setVisibility(View.VISIBLE);
					info.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (mInfoListener != null) {
								mInfoListener.onItemInfoClick(position);
							}
						}
					});
					info.setFocusable(true);
				} else {
					info.setVisibility(View.GONE);
				}
				CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkbox_share_listitem_check);
				item.setCheckBox(checkBox);
				if (mShowCheckBox) {
					checkBox.setVisibility(View.VISIBLE);
				}
			}
			return v;
		}
	}
	private class GetGroupListTask extends GetListTask {
		/**
		 * Set on cancellation so the posted UI update hides the progress bar but leaves the list
		 * views unchanged.
		 */
		private boolean mCanceled;

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Result doInBackground(Void... params) {
			// doInBackground is off the UI thread, so showing the progress bar is posted to
			// mHandler.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
			return receiveList();
		}

		/*
		 * (非 Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// Routing through onPostExecute(null) clears mGetTask and hides the progress bar; a
			// null result takes the non-error branch, where mCanceled blocks the list changes.
			mCanceled = true;
			onPostExecute(null);
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(final Result result) {
			// Clears the field only if it still points to this task, since stopInitialTask may
			// already have cleared it or a new task replaced it.
			if (mGetTask == this) {
				mGetTask = null;
			}
			if (result != null && result.getStatus() != 1) {
				CommonUtils.errorHandle(ShareGroupList.this, result, false);
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			} else {
				final List<ShareListItem> list = getList(result);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						if (!mCanceled) {
							// A null result, missing list or empty list shows the no-item view
							// instead of the list.
							if (result == null || list == null || list.size() == 0) {
								mNoListItemView.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
							}else{
								mNoListItemView.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
								// The first successful result creates and attaches the adapter;
								// later results refresh it through updateListItem.
								if (mAdapter == null) {
									mAdapter = new Adapter(list);
									mListView.setAdapter(mAdapter);
									if (mItemClickListener != null) {
										mListView.setOnItemClickListener(mItemClickListener);
									}
								} else {
									mAdapter.updateListItem(list);
								}
							}
							manageOkButton();
						}
					}
				});
			}
		}
	}
}
