/*
 * Base activity for share customization screens. It binds to MyPocketService in onCreate and
 * starts the subclass's initial task only when the service is connected and the screen is resumed,
 * whichever of the two comes last. onPause stops that work, and onDestroy cancels any task held in
 * mTask and unbinds. Subclasses implement the start/stop and task hooks and can use the
 * byte-to-megabyte helpers for display.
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

import java.text.DecimalFormat;

import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService.MyPocketBinder;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * カスタマイズ画面を提供する抽象クラス。
 * 
 */
public abstract class ShareCustom extends RootActivity {
	
	/**
	 * 1,048,576 bytes, the divisor shared by both size helpers below.
	 */
	private static final int UNIT_MB = 1024 * 1024;
	
	
	
	// フィールド

	/**
	 * ハンドラー。
	 */
	protected Handler mHandler;

	/**
	 * 画面に表示されているかどうか。
	 */
	protected boolean mResumed;

	// タスク
	/**
	 * タスク。
	 */
	protected CustomTask mTask;

	/**
	 * マイポケットサービス。
	 */
	protected MyPocketService mService;

	/**
	 * MyPocketServiceにバインドしているかどうか。
	 */
	private boolean mBound;
	
	/**
	 * MyPocketServiceに対するコネクション
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			ShareCustom.this.mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyPocketBinder binder = (MyPocketBinder) service;
			ShareCustom.this.mService = binder.getService();
			// The connection may arrive before or after onResume. doInitial checks both
			// conditions, so the initial task starts on whichever comes second and again on each
			// later resume.
			ShareCustom.this.doInitial();
		}
	};
	
	

	// オーバーライドメソッド

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mHandler = new Handler();
		
		// mBound records whether binding succeeded, so onDestroy only unbinds a connection that
		// exists.
		this.mBound = this.bindService(new Intent(this, MyPocketService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.mResumed = true;
		this.doInitial();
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
		if (this.mTask != null) {
			this.mTask.cancel(true);
			this.mTask = null;
		}
		if (this.mBound) {
			this.unbindService(mServiceConnection);
			this.mBound = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// タスクが実行中の場合は、キャンセルして処理を抜ける
		if (this.mTask != null) {
			this.mTask.cancel(true);
			this.mTask = null;
			// Returning here keeps the activity open. Only a back press made while no task is held
			// in mTask finishes the screen.
			return;
		}
		super.onBackPressed();
	}



	// 独自メソッド（ライフサイクル）

	/**
	 * このアクティビティは画面に表示されており、なおかつ接続も終了した段階になるまで待機し初期処理を開始する。
	 * 
	 */
	private void doInitial() {
		if (this.mService != null && this.mResumed) {
			this.startInitialTask();
		}
	}



	// 独自メソッド（抽象メソッド）

	/**
	 * 初期処理を開始する。
	 * 
	 */
	protected abstract void startInitialTask();

	/**
	 * 初期処理を停止する。
	 * 
	 */
	protected abstract void stopInitialTask();

	/**
	 * バックグラウンド処理の直前に実行されるメソッドです。
	 * 
	 */
	protected abstract void onStartTask();

	/**
	 * バックグラウンド処理の直後に実行されるメソッドです。
	 * 
	 * @param result 結果
	 */
	protected abstract void onEndTask(Result result);
	
	protected String changeMB(long size){
		// Example: 1,572,864 bytes gives 1.5, formatted as "1.5"; 5,368,709,120 bytes gives 5120,
		// formatted as "5,120.0". Grouping and decimal symbols follow the default locale.
		double s = (1.0 * size) / UNIT_MB;
		DecimalFormat format = new DecimalFormat("###,###,##0.0");
		String targetStr = format.format(s);
		return targetStr;
	}

	protected long toMB(long size){
		// Integer division truncates: 1,572,864 bytes gives 1, and any size under 1,048,576 gives
		// 0.
		return size / UNIT_MB;
	}
	
	/**
	 * カスタマイズ画面に対するタスク。
	 * 
	 */
	public abstract class CustomTask
			extends AsyncTask<Void, Void, Result> {
		
	}

}
