/*
 * Base activity for share list screens. It binds to MyPocketService in onCreate and runs the
 * subclass's startInitialTask only when the service is connected and the screen is resumed. It
 * stops that work on pause and unbinds on destroy. It also closes itself when a failure dialog
 * from ShareDialog is dismissed.
 */
package jp.co.ralsanor.mypocket.tablet.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService.MyPocketBinder;

public abstract class ShareList
		extends RootActivity {
	
	// フィールド

	/**
	 * ハンドラ。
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
			ShareList.this.mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			MyPocketBinder binder = (MyPocketBinder) service;
			ShareList.this.mService = binder.getService();
			// Either this callback or onResume may come second, and doInitial starts the work only
			// once both conditions hold.
			ShareList.this.doInitial();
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
		this.doInitial();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before stopInitialTask runs, so a connection arriving while paused will not
		// start work.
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
	
	
	
	// 独自メソッド

	/**
	 * このアクティビティは画面に表示されており、なおかつ接続も終了した段階になるまで待機し初期処理を開始する。
	 * 
	 */
	private void doInitial() {
		if (this.mService != null && this.mResumed) {
			this.startInitialTask();
		}
	}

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
	 * 失敗ダイアログ終了後の処理を行う。
	 * 画面を閉じる。
	 */
	public void onFailureDialogDismiss() {
		// Called from the failure dialog's dismiss listener, so any dismissal of that dialog ends
		// this screen.
		finish();
	}

}
