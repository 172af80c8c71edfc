/*
 * Base activity for a group's detail screen. It binds to MyPocketService, loads group details
 * through GetGroupInfoTask, and deletes the group through DeleteGroupTask after the user confirms.
 * Both tasks call the subclass's onStartTask on the worker thread and onEndTask on completion. A
 * successful result then goes to manageGroupInfo or notifyDeleteGroupSuccess, and a failed one
 * goes to CommonUtils.errorHandle. Unlike ShareList, startInitialTask is called on connection and
 * on every resume without checking the other condition.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService.MyPocketBinder;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * グループの詳細と削除を提供する抽象クラス。
 * 
 */
public abstract class ShareGroupInfo
		extends RootActivity {

	// フィールド

	/**
	 * ハンドラー。
	 */
	protected Handler mHandler;

	/**
	 * 画面に表示されているかどうか。
	 */
	protected boolean mResumed;

	/**
	 * マイポケットサービス。
	 */
	protected MyPocketService mService;

	/**
	 * サービスにバインドしているかどうか。
	 */
	private boolean mBound;
	
	/**
	 * MyPocketServiceに対するコネクション
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ShareGroupInfo.this.mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyPocketBinder binder = (MyPocketBinder) service;
			ShareGroupInfo.this.mService = binder.getService();
			// Called directly without checking mResumed, so the subclass may start its work while
			// the screen is paused.
			ShareGroupInfo.this.startInitialTask();
		}
	};
	
	

	// オーバーライドメソッド

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mHandler = new Handler();
		
		this.mBound = this.bindService(new Intent(this, MyPocketService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mResumed = true;
		// Also called directly. If the screen resumes before the service connects, mService is
		// still null inside startInitialTask, and the later connection calls it a second time.
		this.startInitialTask();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.mResumed = false;
		
		this.stopInitialTask();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.mBound) {
			this.mBound = false;
			this.unbindService(mServiceConnection);
		}
	}
	
	
	
	// 独自メソッド（抽象メソッド）

	/**
	 * 初期処理を開始する。
	 * 
	 */
	protected abstract void startInitialTask();

	/**
	 * 初期処理を停止させる。
	 * 
	 */
	protected abstract void stopInitialTask();

	/**
	 * グループの削除を開始する。
	 * 
	 */
	protected abstract void startDeleteGroup();

	/**
	 * グループの詳細を取得する。
	 * 
	 * @param groupId
	 *             グループID
	 * @return 結果
	 */
	protected abstract Result getGroupInfo(String groupId);

	/**
	 * グループの削除を行う。
	 * 
	 * @param groupId
	 *            グループID
	 * @return 結果
	 */
	protected abstract Result deleteGroup(String groupId);

	/**
	 * バックグランド処理の直前に実行される。
	 * 
	 */
	protected abstract void onStartTask();

	/**
	 * バックグランド処理の直後に実行される。
	 * 
	 */
	protected abstract void onEndTask();

	/**
	 * 取得したグループ情報を管理する。
	 * 
	 * @param result
	 *            結果
	 */
	protected abstract void manageGroupInfo(Result result);

	/**
	 * グループ削除成功通知を行う。
	 * 
	 * @param result
	 *            結果
	 */
	protected abstract void notifyDeleteGroupSuccess(Result result);



	// 独自メソッド

	/**
	 * グループの削除の確認ウィンドウを表示する。
	 * 
	 * @param memberCountStr
	 *            確認ウィンドウに表示する文言
	 */
	protected void showGroupDeleteConfirmWindow(String memberCountStr) {
		// A null message becomes an empty string, so the ConfirmWindow always receives text.
		String sentence = (memberCountStr == null) ? "" : memberCountStr;
		ConfirmWindow window = new ConfirmWindow(ShareGroupInfo.this, sentence);
		window.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {

			@Override
			public void confirm(Boolean result) {
				// result is a Boolean unboxed here, so a null value would throw. Only true starts
				// deletion, and false does nothing.
				if (result) {
					ShareGroupInfo.this.startDeleteGroup();
				}
			}
		});
		window.show();
	}

	/**
	 * グループに対するタスクを提供する抽象クラス。
	 * 
	 */
	public abstract class GroupTask
			extends AsyncTask<Void, Void, Result> {
		
		protected GroupTask() {
		}
	}

	/**
	 * グループの詳細の取得を提供するクラス。
	 * 
	 */
	public class GetGroupInfoTask
			extends GroupTask {

		// フィールド

		/**
		 * グループID。
		 */
		private String mGroupId;



		// コンストラクタ

		public GetGroupInfoTask(String groupId) {
			super();
			this.mGroupId = groupId;
		}



		// オーバーライドメソッド

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Result doInBackground(Void... args) {
			// onStartTask runs on the worker thread, and unlike deletion, no progress window is
			// shown for the detail fetch.
			onStartTask();
			Result result = getGroupInfo(this.mGroupId);
			return result;
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// Cancellation reuses onPostExecute with null, so onEndTask still runs and
			// manageGroupInfo receives null.
			this.onPostExecute(null);
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Result result) {
			onEndTask();
			// Status 1 or null goes to manageGroupInfo. Any other status goes to the error handler
			// with false, whereas deletion below passes true.
			if (result == null || result.getStatus() == 1) {
				manageGroupInfo(result);
			}
			else {
				// 失敗の場合はエラーハンドリング
				CommonUtils.errorHandle(ShareGroupInfo.this, result, false);
			}
		}
	}

	/**
	 * グループの削除を提供するクラス。
	 * 
	 */
	public class DeleteGroupTask
			extends GroupTask {

		// フィールド

		/**
		 * グループID。
		 */
		private String mGroupId;

		/**
		 * 進行状態表示用のウィンドウ。
		 */
		private ProgressWindow mWindow;



		// コンストラクタ

		public DeleteGroupTask(String groupId) {
			super();
			this.mGroupId = groupId;
			// The progress window is built when the task is constructed and is shown only once
			// doInBackground posts to the handler.
			this.mWindow = new ProgressWindow(ShareGroupInfo.this);
		}



		// オーバーライドメソッド

		@Override
		protected Result doInBackground(Void... args) {
			// The show call is posted because doInBackground runs off the UI thread. mHandler was
			// created in onCreate, so the runnable runs on the main thread.
			ShareGroupInfo.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					DeleteGroupTask.this.mWindow.show();
				}
			});
			onStartTask();
			Result result = deleteGroup(this.mGroupId);
			return result;
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			this.onPostExecute(null);
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Result result) {
			// Dismissal is posted to the same handler, so it runs after the earlier queued show.
			ShareGroupInfo.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					DeleteGroupTask.this.mWindow.dismiss();
				}
			});
			onEndTask();
			// A null result from cancellation reaches notifyDeleteGroupSuccess, so that method
			// must accept null.
			if (result == null || result.getStatus() == 1) {
				notifyDeleteGroupSuccess(result);
			}
			else {
				// 失敗の場合はエラーハンドリング
				CommonUtils.errorHandle(ShareGroupInfo.this, result, true);
			}
		}
	}
}
