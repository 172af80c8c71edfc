/*
 * Base screen for choosing from a list of shared-disk groups, leaving to subclasses what happens
 * when there are no groups and when server storage figures arrive. startInitialTask runs a list
 * task that shows the progress bar and fetches the list. On the UI thread it then either fills the
 * adapter or shows the empty view and calls notifyNoGroups. A second task fetches the server's
 * storage figures, parses them to longs and passes them to onReceiveServerInfo. Each task has its
 * own field, which blocks a duplicate start and is cleared when the task ends or is cancelled.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.ServerInfo;
import jp.co.ralsanor.mypocket.tablet.share.ShareSelectList;

public abstract class ShareDiskGroupList extends ShareSelectList {

	private GetListTask mGetTask;
	private GetFreeSpaceTask mSpaceTask;
	/**
	 * Taken from the intent's from_sharetop extra and passed only to the first load;
	 * startInitialTask then clears it, so later reloads pass false.
	 */
	private boolean mFromShareTop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mFromShareTop = intent.getBooleanExtra("from_sharetop", false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen cancels a pending free-space request, and its cancel path dismisses
		// the progress dialog.
		if (mSpaceTask != null) {
			mSpaceTask.cancel(true);
			mSpaceTask = null;
		}
	}

	@Override
	protected void startInitialTask() {
		if (mGetTask == null) {
			mGetTask = new GetGroupListTask(mFromShareTop);
			mGetTask.execute();
		}
		mFromShareTop = false;
	}

	@Override
	protected void stopInitialTask() {
		if (mGetTask != null) {
			mGetTask.cancel(true);
			mGetTask = null;
		}
	}

	/**
	 * サーバの空き領域を取得する
	 */
	protected void getFreeSpace() {
		if (mService != null && mSpaceTask == null) {
			mSpaceTask = new GetFreeSpaceTask();
			mSpaceTask.execute();
		}
	}

	/**
	 * リスト取得処理のタスク
	 */
	private class GetGroupListTask extends GetListTask {
		/**
		 * Set by onCancelled so the posted redraw is skipped. The progress bar is still hidden,
		 * unless a newer load has started by then.
		 */
		boolean mCanceled;
		private boolean mRecommendCreateFlag;

		public GetGroupListTask(boolean recommendCreateFlag) {
			mRecommendCreateFlag = recommendCreateFlag;
		}

		@Override
		protected Result doInBackground(Void... params) {
			//プログレスバーの表示
			mHandler.post(new Runnable() {
				public void run() {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			});
			return receiveList();
		}

		@Override
		protected void onCancelled() {
			mCanceled = true;
			// A newer load has already replaced this one in mGetTask, so this task must not clear
			// that field or touch the views.
			if (mGetTask != null && mGetTask != this) {
				return;
			}
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(final Result result) {
			mGetTask = null;
			// Only a non-null result with a status other than 1 counts as an error; a null result
			// takes the display branch and, unless mCanceled is set, ends in the empty view.
			if (result != null && result.getStatus() != 1) {
				//エラーハンドリング
				CommonUtils.errorHandle(ShareDiskGroupList.this, result, false);
				//プログレスバーを隠す
				mHandler.post(new Runnable() {
					public void run() {
						mProgressBar.setVisibility(View.GONE);
					}
				});
			} else {
				//画面を描画する処理
				final List<ShareListItem> list = getList(result);
				mHandler.post(new Runnable() {
					public void run() {
						//プログレスバーを隠す
						mProgressBar.setVisibility(View.GONE);
						if(!mCanceled) {
							//グループリストを取得できた場合の処理
							if (result != null
									&& list != null && list.size() != 0) {
								//グループリストを描画
								mNoListItemView.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);

								// The adapter is created on the first non-empty load only; later
								// loads update its items in place, so the click listener is
								// attached once.
								if (mAdapter == null) {
									mAdapter = new Adapter(list);
									mListView.setAdapter(mAdapter);
									if (mItemClickListener != null) {
										mListView.setOnItemClickListener(mItemClickListener);
									}
								} else {
									mAdapter.updateListItem(list);
								}
							} else {
								//グループリストが空の場合の処理
								mNoListItemView.setVisibility(View.VISIBLE);
								mListView.setVisibility(View.GONE);
								// Passes the flag given at construction, which can be true only
								// for the first load.
								notifyNoGroups(mRecommendCreateFlag);
							}
							manageOkButton();
						}
					}
				});
			}
		}
	}

	protected abstract void notifyNoGroups(boolean recommendCreateFlag);

	/**
	 * サーバの空き領域を取得するタスク
	 */
	protected class GetFreeSpaceTask
			extends AsyncTask<Void, Void, ServerInfo> {
		private CommonDialog.ProgressWindow mProgressWindow;

		public GetFreeSpaceTask() {
			mProgressWindow = new CommonDialog.ProgressWindow(ShareDiskGroupList.this);
			// A user-cancelled dialog cancels the task and frees mSpaceTask, so getFreeSpace can
			// start a new one.
			mProgressWindow.setCancelable(true);
			mProgressWindow.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mSpaceTask != null) {
							mSpaceTask.cancel(true);
							mSpaceTask = null;
						}
					}
			});
		}

		@Override
		protected ServerInfo doInBackground(Void... arg0) {
			mHandler.post(new Runnable() {
				public void run() {
					mProgressWindow.show();
				}
			});
			ServerInfo info = (mService == null) ? null
							: mService.getServerInfo();
			return info;
		}

		@Override
		protected void onCancelled() {
			// Sends cancellation through onPostExecute with null, which clears the slot and
			// dismisses the dialog without calling onReceiveServerInfo.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(ServerInfo result) {
			mSpaceTask = null;
			mHandler.post(new Runnable() {
				public void run() {
					mProgressWindow.dismiss();
				}
			});

			if (result == null) {
				return;
			}
			if (result.getStatus() != 1) {
				CommonUtils.errorHandle(ShareDiskGroupList.this, result, true);
				return;
			}

			String value;
			long totalFree, group, used;

			// 個人ディスク容量
			value = result.getDiskTotal();
			// Null or empty figures count as 0, here and for the two values below.
			totalFree = (value == null || value.equals("")) ? 0
						: Long.parseLong(value);

			// グループディスク容量
			value = result.getDiskGroup();
			group = (value == null || value.equals("")) ? 0
						: Long.parseLong(value);

			// 個人使用ディスク容量
			value = result.getDiskPrivateUsed();
			used = (value == null || value.equals("")) ? 0
						: Long.parseLong(value);

			onReceiveServerInfo(totalFree, group, used);
		}
	}

	/**
	 * Called from onPostExecute only after a status of 1, with the three parsed figures.
	 */
	protected abstract void onReceiveServerInfo(long totalFree, long group,
												long used);


	protected class Adapter extends ShareAdapter {
		private LayoutInflater mInflater = 
				(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		public Adapter(List<ShareListItem> list) {
			super(list);
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View listItem;
			// Recycles convertView when one is passed and inflates a new row only when it is null.
			if (convertView == null) {
				listItem = mInflater.inflate(
							R.layout.share_list_group_listitem, parent, false);
			} else {
				listItem = convertView;
			}

			// Reads the enclosing screen's mItems, not the list given to the constructor; a null
			// entry returns the row unfilled.
			ShareListItem item = ShareDiskGroupList.this.mItems.get(position);
			if (item == null) {
				return listItem;
			}

			ImageView iconView = (ImageView)listItem.findViewById(
									R.id.imageview_share_listitem_icon);
			int id = item.getIconId();
			iconView.setImageResource(id);

			TextView nameView = (TextView)listItem.findViewById(
										R.id.textview_share_listitem_name);
			String name = item.getName();
			nameView.setText(name);

			TextView countView = (TextView)listItem.findViewById(
									R.id.textview_share_listitem_count);
			int count = item.getMemberCount();
			// A negative member count hides the count view; otherwise three members read as (3).
			if (count < 0) {
				countView.setVisibility(View.GONE);
			} else {
				countView.setText(String.format("(%d)", count));
			}

			ImageView infoView = (ImageView)listItem.findViewById(
											R.id.imageview_share_listitem_info);
			// Tapping the info icon reports this row's position to mInfoListener, if one is set.
			if (mShowInfoIcon) {
				infoView.setVisibility(View.VISIBLE);
				infoView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						if (mInfoListener != null) {
							mInfoListener.onItemInfoClick(position);
						}
					}
				});
			} else {
				infoView.setVisibility(View.GONE);
			}
			return listItem;
		}
	}
}
