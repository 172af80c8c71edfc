/*
 * Runs group creation as a background task. A progress window is shown, and the subclass's
 * doCreate does the work off the UI thread. The window is then dismissed, and the outcome goes
 * either to notifyCreateGroupSuccess or to the common error handler.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * グループの作成を提供する抽象クラス。
 * 
 */
public abstract class ShareGroupCreate
		extends ShareCreate {
	
	/**
	 * グループ作成タスク。
	 * 
	 */
	public class CreateGroupTask extends CreateTask {
		
		/**
		 * 進行状況表示用ウインドウ。
		 */
		private ProgressWindow mProgressWindow = new ProgressWindow(ShareGroupCreate.this);

		/* (非 Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Result doInBackground(Void... params) {
			ShareGroupCreate.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					CreateGroupTask.this.mProgressWindow.show();
				}
			});
			// onStartTask runs here on the worker thread, so implementations must not touch views
			// directly.
			ShareGroupCreate.this.onStartTask();
			Result result = doCreate();
			return result;
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// Cancellation reuses the completion path with a null result, which still dismisses
			// the progress window.
			this.onPostExecute(null);
		}

		/* (Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Result result) {
			ShareGroupCreate.this.mHandler.post(new Runnable() {

				@Override
				public void run() {
					CreateGroupTask.this.mProgressWindow.dismiss();
				}
			});
			ShareGroupCreate.this.onEndTask(result);

			// 結果を取得し、成功であれば成功を通知
			if (result == null || result.getStatus() == 1) {
				// Reached for status 1 and also for a null result from cancellation, so
				// notifyCreateGroupSuccess must accept null.
				notifyCreateGroupSuccess(result);
			}
			// 失敗の場合、エラーハンドリング
			else {
				CommonUtils.errorHandle(ShareGroupCreate.this, result, true);
			}
		}
	}
	
	/**
	 * グループ作成処理を行う。
	 * 
	 * @return 結果
	 */
	abstract protected Result doCreate();

	/**
	 * グループ作成成功通知処理を行う。
	 * 
	 * @param result 結果
	 */
	abstract protected void notifyCreateGroupSuccess(Result result);
}
