/*
 * Shows a list of subject categories read from two parallel string-array resources. Each category
 * shows a photo count fetched from the bound service, and tapping one opens the photo list or the
 * scene refinement screen. A GetHumanPetTask runs only while the activity is resumed and the
 * service is connected, so whichever of onResume and onServiceConnected comes last starts it,
 * while onPause or a disconnect cancels it. The task builds a fresh list in the background and
 * swaps it into mItems on the UI thread, where the adapter reads it. The search flag and
 * file-search extras received are forwarded to whichever screen is opened next.
 */
package jp.co.ralsanor.mypocket.tablet.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.list.PhotoList;

/**
 * 被写体選択画面クラス<br>
 *
 * 被写体選択一覧画面を表示する
 *
 */
public class HumanPetSelected extends RootActivity {

	/** ファイル検索から遷移したかどうか */
	private boolean mFromFileSearch;

	/** 被写体の一覧保持用 */
	private ArrayList<HumanPetItem> mItems;

	/** 被写体の内容表示用アダプター */
	private HumanPetAdapter mAdapter;

	/** アクティビティの表示状態保持 */
	private boolean isResume = false;

	/** 被写体一覧取得用のタスク */
	private GetHumanPetTask mTask;

	/** 検索フラグ */
	private String mSearchFlag;

	/** 被写体一覧ID保持用 */
	private String[] mIdList;

	/** 被写体一覧名称保持用 */
	private String[] mLabelList;

	/** 一度に取得する写真の件数 */
	private final int SHOW_LIMIT = 1;
	/** 取得するページ */
	private final int SHOW_PAGE = 1;

	/** サービス */
	private MyPocketService mService;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.human_pet_selected, R.id.framelayout_header);

		// Both extras are kept only to be forwarded unchanged when a row is tapped.
		mSearchFlag = getIntent().getStringExtra("search_flag");
		mFromFileSearch = getIntent().getBooleanExtra("file_search", false);

		mItems = new ArrayList<HumanPetItem>();
		mAdapter = new HumanPetAdapter();

		((ListView) findViewById(R.id.listview_human_pet)).setAdapter(mAdapter);
		((ListView) findViewById(R.id.listview_human_pet)).setOnItemClickListener(mOnItemClickListener);

		// res配下の文字列配列を取得
		mIdList = getResources().getStringArray(R.array.human_pet_selected_id);
		// The arrays are read together by index, so the label array needs at least as many entries
		// as the id array; an id of "" marks a row with no count.
		mLabelList = getResources().getStringArray(R.array.human_pet_selected_label);

		// サービスと接続準備
		final Intent intent = new Intent(this, MyPocketService.class);
		// The service arrives later in onServiceConnected; until then mService is null and
		// startGetTask does nothing.
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResume = true;
		// isResume is set before startGetTask because that method checks it.
		startGetTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
		isResume = false;
		// Since mTask is also cleared, the next onResume starts a fresh task and reloads the list
		// from scratch.
		stopGetTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mServiceConnection != null) {
			unbindService(mServiceConnection);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/** アイテムを選択した場合のリスナクラス */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			// 選択された被写体のIDを渡して写真一覧を表示
			final Intent intent = new Intent();
			intent.putExtra("search_flag", mSearchFlag);
			intent.putExtra("file_search", mFromFileSearch);

			// position indexes the same mItems list that the adapter displays.
			final HumanPetItem item = mItems.get(position);
			intent.putExtra("title", item.label);

			// IDが空文字の項目はシーン絞り込み画面へ遷移
			if ("".equals(item.id)) {
				// Rows with an empty id open scene refinement without a search_key; all others
				// open the photo list with the id as search_key.
				intent.setClass(getApplicationContext(), SceneRefinement.class);
			} else {
				intent.setClass(getApplicationContext(), PhotoList.class);
				intent.putExtra("search_key", item.id);
			}

			startActivity(intent);
		}
	};

	/**
	 * 被写体一覧を取得するタスク<br>
	 *
	 * エントリをロードして、各アイテムの写真枚数と名前を取得し、一覧に渡す
	 *
	 */
	private class GetHumanPetTask extends AsyncTask<Void, Void, Void> {

		/**
		 * These fields are set in doInBackground and read in onPostExecute, which runs after it
		 * finishes.
		 */
		private boolean isError = false;
		private EntryList errorEntryList;
		private ProgressBar progress;
		private ArrayList<HumanPetItem> itemList = new ArrayList<HumanPetItem>();

		/**
		 * コンストラクタ<br>
		 * プログレスバーの参照を保持<br>
		 */
		public GetHumanPetTask() {
			// The constructor runs on the UI thread inside startGetTask, so the view lookup
			// happens before execute.
			progress = (ProgressBar) findViewById(R.id.progressbar_human_pet_list);
		}

		@Override
		protected void onPreExecute() {

			// プログレスバーの表示を行う
			if (!progress.isShown()) {
				progress.setVisibility(View.VISIBLE);
			}

			// Clearing mItems first empties the visible list while the progress bar shows.
			synchronized (mItems) {
				mItems.clear();
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Void doInBackground(final Void... params) {

			// 被写体一覧を更新
			final int listCount = mIdList.length;
			// itemList follows the order of the id array, one item per id.
			for (int i = 0; i < listCount; i++) {

				final String id = mIdList[i];
				final HumanPetItem item = new HumanPetItem();

				// IDが空文字の場合は枚数を取得せずに項目を追加
				if ("".equals(id)) {
					item.id = id;
					item.label = mLabelList[i];
				} else {
					// idで検索して得た写真の枚数、被写体名を保持
					final EntryList entry = mService.getPhotoManager().getPhotoList(mSearchFlag, id, SHOW_LIMIT, SHOW_PAGE);
					// Only one photo on the first page is requested because just entry.getCount()
					// is used. A status other than 1 marks the task failed, keeps that EntryList
					// for the error dialog and returns at once, so the items built so far are
					// dropped.
					if (entry.getStatus() != 1) {
						isError = true;
						errorEntryList = entry;
						return null;
					}

					item.id = id;
					item.label = mLabelList[i];
					item.count = entry.getCount();
				}

				itemList.add(item);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// プログレスバーを非表示にして、一覧をリロード
			final ProgressBar progress = (ProgressBar) findViewById(R.id.progressbar_human_pet_list);
			if (progress.isShown()) {
				progress.setVisibility(View.GONE);
			}

			// mTask is cleared at the end either way, so a later startGetTask can run again.
			if (isError) {
				// 結果がエラーの場合
				// ステータスに応じたダイアログを表示させる。
				CommonUtils.errorHandle(HumanPetSelected.this, errorEntryList, false);

			} else {
				// On success mItems is replaced by a copy of itemList rather than filled in place;
				// on error it stays empty, as cleared in onPreExecute.
				mItems = new ArrayList<HumanPetItem>(itemList);
				mAdapter.notifyDataSetChanged();
			}

			// タスクを削除
			mTask = null;
		}
	};

	/** 被写体リスト取得タスク開始 */
	private void startGetTask() {
		// 画面表示中・タスク無し・サービス接続済みを満たす場合タスクを生成して開始する。
		if (mTask == null && isResume && mService != null) {
			mTask = new GetHumanPetTask();
			mTask.execute();
		}
	}

	/** 被写体リスト取得タスク停止 */
	private void stopGetTask() {
		// タスクが存在する場合は停止する。
		if (mTask != null) {
			// cancel(true) may interrupt the background thread, and a cancelled AsyncTask delivers
			// onCancelled instead of onPostExecute, so no result reaches mItems.
			mTask.cancel(true);
			mTask = null;
		}
	}

	/**
	 * ServiceConnection<br>
	 *
	 * サービスとの接続処理<br>
	 * 接続・解除の2メソッドが定義されている
	 *
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		/**
		 * サービスが切断された際に呼ばれる<br>
		 * 取得タスクを停止する
		 *
		 */
		public void onServiceDisconnected(final ComponentName component) {
			// mService is cleared first so startGetTask cannot restart the task until the service
			// connects again.
			mService = null;
			stopGetTask();
		}

		/** サービスへの接続時に呼ばれる */
		public void onServiceConnected(final ComponentName component, final IBinder binder) {
			// The binder is cast to MyPocketBinder to reach the service instance.
			mService = ((MyPocketService.MyPocketBinder) binder).getService();
			startGetTask();
		}
	};

	/**
	 * 被写体の一覧表示時に使用するデータを格納するクラス
	 *
	 */
	private class HumanPetItem {
		String id;
		String label;
		/**
		 * The count stays 0 for rows with an empty id, which are never counted.
		 */
		int count = 0;
	}

	/**
	 * ViewHolder<br>
	 * 被写体一覧用のViewHolder
	 *
	 */
	private class ViewHolder {
		TextView label;
		TextView count;
	}

	/**
	 * 被写体アダプタクラス
	 */
	private class HumanPetAdapter extends BaseAdapter {

		/** LayoutInflater */
		private LayoutInflater mInflater;

		/**
		 * コンストラクタ
		 */
		public HumanPetAdapter() {
			mInflater = getLayoutInflater();
		}

		/**
		 * {@inheritDoc}<br>
		 *
		 * 一覧画面の項目数を返す。
		 */
		public int getCount() {
			// mItems is read on every call, so after onPostExecute swaps it in,
			// notifyDataSetChanged shows the new list.
			return mItems.size();
		}

		/**
		 * {@inheritDoc}<br>
		 *
		 * 一覧画面のアイテムデータを返す。
		 */
		public Object getItem(final int position) {
			return mItems.get(position);
		}

		/**
		 * {@inheritDoc}<br>
		 *
		 * 一覧画面のアイテムIDを返す。
		 */
		public long getItemId(final int position) {
			return 0;
		}

		/**
		 * {@inheritDoc}<br>
		 *
		 * 一覧画面の１項目の画面(View)を作成して返す。
		 */
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// A row view is inflated only when none is recycled; its ViewHolder is stored as
				// the tag so reused rows skip findViewById.
				convertView = mInflater.inflate(R.layout.human_pet_item, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.textview_human_pet);
				holder.count = (TextView) convertView.findViewById(R.id.textview_list_count);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			synchronized (mItems) {
				final HumanPetItem item = mItems.get(position);
				holder.label.setText(item.label);
				// アイテムID = ""の場合は値の表示を行わない
				if ("".equals(item.id)) {
					// Rows with an empty id show a blank count.
					holder.count.setText("");
				} else {
					// The count is formatted through the common_list_unit string resource.
					holder.count.setText(String.format(getResources().getString(R.string.common_list_unit, item.count)));
				}

			}

			return convertView;
		}

	}
}
