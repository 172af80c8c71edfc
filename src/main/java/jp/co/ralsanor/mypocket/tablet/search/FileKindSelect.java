/*
 * Shows the file categories in a grid and opens a category's file list when one is tapped.
 * onCreate binds to MyPocketService, and once the service connects a background task fetches the
 * categories into the shared mItems list that the adapter reads. A disconnect empties that list
 * and the grid. A tap passes the category's search key, search flag and title as extras to
 * FileKindList. The hint popup appears on the first resume of each activity instance only.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.BaseFileList;

/**
 * ファイルカテゴリー選択画面
 */
public class FileKindSelect extends RootActivity {
	private GridView mFileTypeList;
	private FileTypeListAdapter mAdapter;
	private ProgressBar mProgressBar;
	/**
	 * Cleared after the first onResume, so the hint does not reappear when the activity resumes
	 * again.
	 */
	private boolean mShowStartupHint = true;
	private MyPocketService mService;
	/**
	 * Records whether bindService returned true; onDestroy unbinds only when it did.
	 */
	private boolean mBound;
	private ArrayList<FileTypeItem> mItems;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_kind_select, R.id.framelayout_header);
		
		// Created before the adapter because getCount and getView read this list.
		mItems = new ArrayList<FileTypeItem>();
		mProgressBar = (ProgressBar)findViewById(R.id.progressbar_file_kind_select);
		mFileTypeList = (GridView)findViewById(R.id.listview_file_kind_select);
		mAdapter = new FileTypeListAdapter();
		mFileTypeList.setAdapter(mAdapter);
		mFileTypeList.setOnItemClickListener(itemClickListener);
		
		// サービスに接続
		Intent intent = new Intent(this, MyPocketService.class);
		// BIND_AUTO_CREATE starts the service if needed; the category fetch waits until
		// onServiceConnected.
		mBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// ヒントポップアップ表示
		if (mShowStartupHint) {
			CommonUtils.helpPopup(this, getString(R.string.H51));
			mShowStartupHint = false;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinds whenever the bind request succeeded, whether or not the service is currently
		// connected.
		if (mBound) {
			mBound = false;
			unbindService(mServiceConnection);
		}
	}
	
	private class FileTypeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public FileTypeListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
			return mItems.size();
		}
		
		public FileTypeItem getItem(int position) {
			return mItems.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			if (convertView == null) {
				// A new row is inflated only when no recycled view is offered; otherwise the
				// recycled row is reused.
				view = mInflater.inflate(R.layout.file_kind_select_item, null);
			} else {
				view = convertView;
			}
			
			TextView typeName = (TextView)view.findViewById(R.id.textview_file_kind_name);
			String name = getItem(position).mFileTypeName;
			// A null title leaves the text view unchanged.
			if (name != null) {
				typeName.setText(name);
			}
			
			return view;
		}
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// Drops the service reference and empties the grid, so no categories remain from a
			// connection that is gone.
			mService = null;
			mItems.clear();
			mAdapter.notifyDataSetChanged();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			// mService is set before the task starts, so doInBackground can use it.
			mService = ((MyPocketService.MyPocketBinder)service).getService();
			
			// ファイルカテゴリー一覧取得
			new GetFileTypeListTask().execute();
		}
	};
	
	private class GetFileTypeListTask extends AsyncTask<Void, Void, EntryList> {
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
			// The list is emptied before the fetch, and the adapter is notified only when the
			// result is posted.
			mItems.clear();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Routes cancellation through onPostExecute with null, so the progress bar is hidden
			// and the null check returns before the items are touched.
			onPostExecute(null);
		}
		
		/** 非同期でファイルカテゴリー一覧取得 */
		@Override
		protected EntryList doInBackground(final Void... params) {
			return mService.getFileManager().getFileTypeList();
		}

		/** 一覧に結果を反映 */
		@Override
		protected void onPostExecute(final EntryList entryList) {
			super.onPostExecute(entryList);
			mProgressBar.setVisibility(View.GONE);
			if (entryList == null || isCancelled()) {
				return ;
			}
			// Only status 1 fills the grid; any other status goes to the common error handler, and
			// the adapter is notified in both cases.
			if (entryList.getStatus() != 1) {
				CommonUtils.errorHandle(FileKindSelect.this, entryList, false);
			} else {
				for (EntryList.Entry item : entryList.getEntryList()) {
					// The entry's title becomes the display name and its search key becomes the
					// category ID sent as "search_key".
					mItems.add(new FileTypeItem(item.getTitle(), item.getSearchKey(), item.getSearchFlag()));
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}
	
	class FileTypeItem extends BaseFileList.BaseItem {
		String mFileTypeName;
		String mFileTypeId;
		String mSearchFlag;
		
		public FileTypeItem(String fileTypeName, String fileTypeId, String searchFlag) {
			mFileTypeName = fileTypeName;
			mFileTypeId = fileTypeId;
			mSearchFlag = searchFlag;
		}
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			// The position indexes mItems directly because the adapter serves the same list in the
			// same order.
			FileTypeItem item = mItems.get(position);

			Intent intent = new Intent(FileKindSelect.this, FileKindList.class);
			intent.putExtra("search_key", item.mFileTypeId);
			intent.putExtra("search_flag", item.mSearchFlag);
			intent.putExtra("title", item.mFileTypeName);
			startActivity(intent);
		}
	};
}
