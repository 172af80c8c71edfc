/*
 * Shows the details of one shared-disk group and lets its manager change them. The group id from
 * the launching intent drives a load task, and manageGroupInfo turns its result into five rows:
 * name, summary, capacity, visibility and member count. Those row positions match the
 * EDIT_PARAMETER constants, which both the adapter and the click listener switch on. Only when the
 * entry's member status is 0 are row clicks, the member-edit button and the remove menu item
 * enabled. Load and delete share the single mTask slot, while a separate free-space task checks
 * the server's storage before the capacity editor opens.
 */
package jp.co.ralsanor.mypocket.tablet.share.disk;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DiskShareEntry;
import jp.co.ralsanor.mypocket.tablet.lib.Result;
import jp.co.ralsanor.mypocket.tablet.lib.ServerInfo;
import jp.co.ralsanor.mypocket.tablet.share.ShareGroupInfo;

public class ShareDiskGroupInfo extends ShareGroupInfo {

	private String mGroupId;
	private ListView mListView;
	private View mProgressBar;
	/**
	 * At most one free-space request runs at a time; the task clears this back to null when it
	 * finishes, and the task or its progress dialog clears it when cancelled.
	 */
	private GetFreeSpaceTask mSpaceTask;
	/**
	 * Holds either the group load task or the delete task, so neither can start while the other is
	 * running; onEndTask and the cancel paths reset it to null.
	 */
	private GroupTask mTask;

	// グループ名
	private String mGroupName;
	// グループ概要
	private String mSummary;
	// グループ容量
	private long mCapacity;
	// メンバー数
	private long mMemberCount;
	// グループ管理者か
	private boolean mMine;

	/**
	 * Row positions in the list built by manageGroupInfo; the add order there must stay in step
	 * with these values.
	 */
	private static final int EDIT_PARAMETER_NAME = 0;
	private static final int EDIT_PARAMETER_SUMMARY = 1;
	private static final int EDIT_PARAMETER_CAPACITY = 2;
	private static final int EDIT_PARAMETER_PUBLIC = 3;
	private static final int EDIT_PARAMETER_MEMBER = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sharedisk_group_edit, R.id.framelayout_header);

		Intent intent = getIntent();
		mGroupId = intent.getStringExtra("group_id");

		mListView = (ListView)findViewById(R.id.listview_sharegroup_edit);
		mListView.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
		mListView.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);
		mProgressBar = findViewById(R.id.progressbar_loading);
	}

	@Override
	public void onBackPressed() {
		// With no request running, back closes the screen normally; otherwise this press only
		// cancels the running tasks and the screen stays open, so a second press is needed to
		// leave.
		if (mTask == null && mSpaceTask == null) {
			super.onBackPressed();
			return;
		}
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
		if (mSpaceTask != null) {
			mSpaceTask.cancel(true);
			mSpaceTask = null;
		}
	}

	@Override
	protected Result getGroupInfo(String groupId) {
		// Returns null without calling the manager when the service is not bound or the intent
		// carried no group id.
		return (mService == null || groupId == null) ? null :
			mService.getDiskShareManager().getGroupInfo(groupId);
	}

	@Override
	protected void startInitialTask() {
		// Starts the load only once the service is bound and the activity is resumed, and never
		// while mTask is already taken.
		if (mTask == null && mService != null && mResumed) {
			mTask = new GetGroupInfoTask(mGroupId);
			mTask.execute();
		}
	}

	@Override
	protected void stopInitialTask() {
		if (mTask != null) {
			mTask.cancel(true);
			mTask = null;
		}
	}

	@Override
	protected void onStartTask() {
	}

	@Override
	protected void onEndTask() {
		mTask = null;
	}

	@Override
	protected void manageGroupInfo(Result result) {
		DiskShareEntry entry = (DiskShareEntry)result;
		boolean mine = false;
		String value;

		List<String> list = new ArrayList<String>();
		// A null entry leaves the list empty and mine false, so no rows are shown, no clicks are
		// handled and the remove menu item stays hidden.
		if (entry != null) {

			// Member status 0 marks the current user as the group's manager; any other value makes
			// the screen read-only.
			if (entry.getMemberStatus() == 0) {
				mine = true;
			} else {
				mine = false;
			}

			// グループ名
			mGroupName = entry.getTitle();
			list.add(mGroupName);

			// グループ概要
			mSummary = entry.getSummary();
			list.add(mSummary);

			// グループ容量（MBで設定されるため、バイトに変換）
			long lCapacity = entry.getCapacityStorage();
			// Kept in bytes for the free-space check while the row shows the MB value; for example
			// 10 MB becomes 10 * 1024 * 1024 = 10485760.
			mCapacity = lCapacity * 1024L * 1024L;
			value = String.valueOf(lCapacity)
					+ getString(R.string.settings_prefs_disk_unit);
			list.add(value);

			// 公開範囲区分
			int publicflag = entry.getTemplateId();
			// Template ids 1 and 2 each map to a display string; any other id leaves the row
			// empty.
			switch (publicflag) {
			case 1:
				value = getString(R.string.F316);
				break;
			case 2:
				value = getString(R.string.F317);
				break;
			default:
				value = "";
				break;
			}
			list.add(value);

			// メンバー数
			lCapacity = entry.getMemberNumber();
			mMemberCount = lCapacity;
			value = String.format(getString(R.string.F319), lCapacity);
			list.add(value);
		}
		BaseAdapter adapter = new ShareDiskGroupAdapter(list);
		mListView.setAdapter(adapter);
		// Without this listener rows ignore taps, so non-managers cannot open any editor.
		if (mine) {
			mListView.setOnItemClickListener(mItemClickListener);
		}
		mMine = mine;
		invalidateActionBarMenu();
	}

	private AdapterView.OnItemClickListener mItemClickListener
		= new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Intent intent = null;
			// Position 4, the member row, has no case here, so tapping it does nothing; members
			// are edited through the button set up in the adapter.
			switch (position) {
			case EDIT_PARAMETER_NAME:
				intent = new Intent(ShareDiskGroupInfo.this,
						ShareDiskGroupEditName.class);
				intent.putExtra("group_name", mGroupName);
				break;
			case EDIT_PARAMETER_SUMMARY:
				intent = new Intent(ShareDiskGroupInfo.this,
						ShareDiskGroupEditSummary.class);
				intent.putExtra("group_summary", mSummary);
				break;
			case EDIT_PARAMETER_CAPACITY:
				// Capacity is not edited directly: the free-space request runs first, and
				// onReceiveServerInfo decides whether to open the editor.
				getFreeSpace();
				return;
			case EDIT_PARAMETER_PUBLIC:
				intent = new Intent(ShareDiskGroupInfo.this,
						ShareDiskGroupEditPublic.class);
				break;
			}
			if (intent != null) {
				intent.putExtra("group_id", mGroupId);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener mMemberEditViewClickListener
		= new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = new Intent(ShareDiskGroupInfo.this,
									ShareDiskMemberEditList.class);
			intent.putExtra("group_id", mGroupId);
			intent.putExtra("group_name", mGroupName);
			intent.putExtra("group_member_count", mMemberCount);
			startActivity(intent);
		}
	};

	/**
	 * 空き領域を取得する
	 */
	private void getFreeSpace() {
		if (mService != null && mSpaceTask == null) {
			mSpaceTask = new GetFreeSpaceTask();
			mSpaceTask.execute();
		}
	}

	/**
	 * Inflates a fresh row on every call, without reusing convertView, and picks the label and
	 * value widgets by position: rows 0 to 3 use the plain text layout, and row 4 uses the member
	 * layout with its edit button.
	 */
	class ShareDiskGroupAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		List<String> mItems;

		public ShareDiskGroupAdapter(List<String> items) {
			mItems = items;
			mInflater = (LayoutInflater)getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		public Object getItem(int position) {
			return (mItems == null || mItems.size() < position) ? ""
					: mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.sharegroup_group_edit_listitem,
					parent, false);

			String value = mItems.get(position);
			if (value == null) {
				value = "";
			}
			String key = "";
			View layout = null;
			TextView textView = null;
			View button = null;
			switch (position) {
			case EDIT_PARAMETER_NAME:
				key = getString(R.string.F310);
				layout = view.findViewById(
						R.id.linearlayout_sharegroup_group_edit_parameter_text);
				textView = (TextView)view.findViewById(
						R.id.textview_sharegroup_groupedit_parameter_text);
				break;
			case EDIT_PARAMETER_SUMMARY:
				key = getString(R.string.F311);
				layout = view.findViewById(
						R.id.linearlayout_sharegroup_group_edit_parameter_text);
				textView = (TextView)view.findViewById(
						R.id.textview_sharegroup_groupedit_parameter_text);
				break;
			case EDIT_PARAMETER_CAPACITY:
				key = getString(R.string.F312);
				layout = view.findViewById(
						R.id.linearlayout_sharegroup_group_edit_parameter_text);
				textView = (TextView)view.findViewById(
						R.id.textview_sharegroup_groupedit_parameter_text);
				break;
			case EDIT_PARAMETER_PUBLIC:
				key = getString(R.string.F315);
				layout = view.findViewById(
						R.id.linearlayout_sharegroup_group_edit_parameter_text);
				textView = (TextView)view.findViewById(
						R.id.textview_sharegroup_groupedit_parameter_text);
				break;
			case EDIT_PARAMETER_MEMBER:
				key = getString(R.string.F318);
				layout = view.findViewById(
						R.id.linearlayout_sharegroup_group_edit_parameter_member);
				textView = (TextView)view.findViewById(
						R.id.textview_sharegroup_groupedit_parameter_member);
				button = view.findViewById(
						R.id.imageview_sharegroup_group_member_edit);
				if (mMine) {	// グループ管理者の場合のみ表示
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(mMemberEditViewClickListener);
				} else {
					button.setVisibility(View.GONE);
				}
				break;
			}

			TextView keyView = (TextView)view.findViewById(
					R.id.textview_sharegroup_group_edit_name);
			keyView.setText(key);

			if (textView != null) {
				textView.setText(value);
			}
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * グループ削除を行う
	 */
	@Override
	protected Result deleteGroup(String groupId) {
		return mService == null ? null : mService.getDiskShareManager().deleteGroup(groupId);
	}

	@Override
	protected void notifyDeleteGroupSuccess(Result result) {
		// A null result means the delete did not complete, so the screen stays open without the
		// popup.
		if(result != null) {
			CommonUtils.helpPopup(this,
					getString(R.string.H305));
			finish();
		}
	}

	@Override
	protected void startDeleteGroup() {
		if (mTask == null && mService != null && mResumed) {
			// Shares the mTask slot with the load, so a delete is refused while the group info is
			// still loading.
			mTask = new DeleteGroupTask(mGroupId);
			mTask.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_disk_group_info_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_remove_member);
		// manageGroupInfo calls invalidateActionBarMenu after setting mMine, so this visibility is
		// recomputed once the manager status is known.
		item.setVisible(mMine);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item leads to the delete confirmation, and the selection is consumed even
		// when a running task keeps the dialog from showing.
		if (mTask == null && mService != null && mResumed) {
			showGroupDeleteConfirmWindow(getString(R.string.D300));
		}
		return true;
	}

	/**
	 * サーバの空き領域を取得するタスク
	 */
	private class GetFreeSpaceTask
			extends AsyncTask<Void, Void, ServerInfo> {
		private CommonDialog.ProgressWindow mProgressWindow;

		public GetFreeSpaceTask() {
			mProgressWindow = new CommonDialog.ProgressWindow(
									ShareDiskGroupInfo.this);
			// Cancelling the progress dialog also cancels the request and frees mSpaceTask, so the
			// capacity row can be tapped again.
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
			return (mService == null) ? null : transceiveInfoRequest();
		}

		private ServerInfo transceiveInfoRequest() {
			// doInBackground runs off the UI thread, so showing the dialog is posted to the
			// handler.
			mHandler.post(new Runnable() {
				public void run() {
					mProgressWindow.show();
				}
			});
			ServerInfo info = mService.getServerInfo();
			return info;
		}

		@Override
		protected void onCancelled() {
			// Routes cancellation through onPostExecute with null, so the slot is cleared and the
			// dialog dismissed without opening the editor.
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
			// Any status other than 1 goes to the common error handler, and the editor is not
			// opened.
			if (result.getStatus() != 1) {
				CommonUtils.errorHandle(ShareDiskGroupInfo.this, result, true);
				return;
			}

			String value;
			long totalFree, group, used;

			// 個人ディスク容量
			value = result.getDiskTotal();
			// A missing or empty value counts as 0, here and for the two values below.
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

	private void onReceiveServerInfo(final long total, final long group,
										final long used) {
		mHandler.post(new Runnable() {
			public void run() {
				// The group figure minus this group's own capacity counts as taken, so its current
				// allocation stays available: total 100, used 30, group 50 and mCapacity 20 give
				// 100 - (80 - 20) = 40.
				long free = total - ((used + group) - mCapacity);
				// 1MB以上の空きがある場合のみ容量変更画面へ
				if (free >= 1048576L && total >= 0) {
					Intent intent = new Intent(ShareDiskGroupInfo.this,
													ShareDiskGroupEditCapacity.class);
					intent.putExtra("group_id", mGroupId);
					intent.putExtra("total_strage", total);
					intent.putExtra("group_capacity", mCapacity);
					intent.putExtra("free_strage", free);
					startActivity(intent);
				} else {
					CommonUtils.helpPopup(ShareDiskGroupInfo.this,
							getString(R.string.H300));
				}
			}
		});
	}
}
