/*
 * Plays a streamed movie full screen in landscape. onCreate sets up the VideoView listeners,
 * registers a screen-off receiver and binds MyPocketService. onServiceConnected then starts
 * GetStreamingTask, which fetches a stream URL off the UI thread, logs an action on success and
 * gives the "streamurl" URI to the VideoView; the prepared listener closes the progress dialog and
 * starts playback. The lifecycle methods share mTask, playFlg and mDetailFlg: onPause cancels the
 * fetch and pauses playback, onResume restarts both, and any resume after onStop closes the
 * viewer.
 */
package jp.co.ralsanor.mypocket.tablet.preview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MovieManager;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.UriList;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;

/**
 * ムービービューア
 */
public class MoviePreview extends RootActivity {

    /**
     * Set in onServiceConnected and cleared on disconnect; onResume checks it before starting a
     * new fetch.
     */
    private MyPocketService mService;
    private VideoView mVideoView;
    private String mFileId;
    private String mFileName;
    private String mGroupId;
    /**
     * The current URL fetch. onPause cancels it and onResume replaces it with a fresh instance,
     * because an AsyncTask cannot be executed twice.
     */
    private GetStreamingTask mTask;
    /**
     * Null until registerReceiver runs, and reset to null after unregistering in onDestroy.
     */
    private Receiver mReceiver;

    /** ダイアログ */
    private CommonDialog.ProgressWindow mProgress;

    /** ヘルプ表示フラグ */
    private boolean mHintFlg = false;
    /** 再生フラグ */
    private boolean playFlg = false;

    /** 停止済みフラグ */
    private boolean mDetailFlg = false;


    @Override
    @SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movie_preview);

        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API 9, so older devices get fixed
        // landscape instead.
        if( Build.VERSION.SDK_INT > 8 ) {
	        // 横向きを維持
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
	        // 横向きを維持
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        if( isActionBarSet() ) {
        	// アクションバーが有効な場合には隠す
        	hideActionBar();
        }

        mVideoView = (VideoView)findViewById(R.id.videoview_preview);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.requestFocus();

        // 動画読み込み完了時に発生
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
            	// The progress dialog shown by GetStreamingTask.onPreExecute stays up until the
            	// stream is prepared.
            	progressDismiss();
                mp.start();
            }
        });
        // 動画が終了したときに発生
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	finish();
            }
        });
        // エラーが発生したときに発生
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true below marks the error as handled, so MediaPlayer does not also
				// call the completion listener.
				progressDismiss();

				// エラーダイアログ表示
				CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(MoviePreview.this, null, getString(R.string.E97));
				dialog.setOnDissmissListener(new CommonDialog.ErrorWindow.OnDissmissListener() {
					@Override
					public void onDissmiss() {
						finish();
					}
				});
				dialog.show();

				return true;
			}
		});

        // ブロードキャストレシーバの登録
        registerReceiver();

        // インテント取得
        Intent i = getIntent();
        // These extras come from the launching list. The group id falls back to "0" when absent
        // and is passed to getStreamUrl.
        mFileId = i.getStringExtra("movie_file_id");
        mFileName = i.getStringExtra("movie_file_name");
        mGroupId = i.getStringExtra("sharegroup_id");
        if( mGroupId == null ) mGroupId = "0";

        // サービス接続
        Intent intent = new Intent(this, MyPocketService.class);
        // BIND_AUTO_CREATE starts the service if needed; the URL fetch waits for
        // onServiceConnected.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 一度停止した後に再開された場合は終了
        if( mDetailFlg ) {
        	finish();
        	return;
        }

        // 一時停止で中断したストリーミングURL取得を再開
        if( mTask != null && mTask.isCancelled() && mService != null ) {
            progressDismiss();
            mTask = new GetStreamingTask(mService.getMovieManager());
            mTask.execute();
        }

        // playFlg is set in onPause only if the video was playing, so a video the user had paused
        // stays paused. It is cleared after restarting.
        if( playFlg && mVideoView != null ) {
            mVideoView.start();
            playFlg = false;

        }

        // ヘルプ
        if( !mHintFlg ) {
        	if(isWifi())CommonUtils.helpPopup(this, getString(R.string.H36));
        	mHintFlg = true;
        }
    }

    @Override
    public void onBackPressed() {
    	// 戻るキー押下時の動作
    	finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // cancel(true) may interrupt the background fetch. A cancelled AsyncTask skips
        // onPostExecute, so no URI is set afterwards.
        if( mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED ) mTask.cancel(true);

        if( mVideoView.isPlaying() ) {
            playFlg = true;
            mVideoView.pause();
        }
    }

    @Override
    protected void onStop() {
    	super.onStop();

    	// 停止済みフラグ
    	mDetailFlg = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        progressDismiss();

        // Releases the binding made in onCreate; the receiver is unregistered only if it is still
        // registered.
        if (mServiceConnection != null) unbindService(mServiceConnection);

    	if( mReceiver != null ) {
    		unregisterReceiver(mReceiver);
    		mReceiver = null;
    	}
	}


    /**
     * The streaming fetch can start only here, because it needs the MovieManager from the bound
     * service.
     */
    private ServiceConnection mServiceConnection=new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MyPocketService.MyPocketBinder binder = (MyPocketService.MyPocketBinder) service;
            mService = binder.getService();

            // ストリーミングURL取得
            mTask = new GetStreamingTask(mService.getMovieManager());
            mTask.execute();
        }
    };


    /**
     * 進捗ダイアログを使用した後の後処理
     */
    private void progressDismiss() {
        // mProgress stays null until the first task reaches onPreExecute.
        if( mProgress != null && mProgress.isShowing() ) {
        	mProgress.dismiss();
        }
	}

    /**
     * ストリーミングURL取得
     */
    private class GetStreamingTask extends AsyncTask<Void, Void, UriList> {
    	private MovieManager mMovieManager;
        private String mActDate;

    	public GetStreamingTask(MovieManager movieManager) {
    		mMovieManager = movieManager;
    	}

        @Override
        protected void onPreExecute() {
        	// The action time is captured on the UI thread when the request starts, not when it
        	// finishes.
        	mActDate = ActionLogUtil.getActDate();

        	// ダイアログ表示
            mProgress = new CommonDialog.ProgressWindow(MoviePreview.this);
            mProgress.setMessage(getString(R.string.D14));
            // Cancelling the dialog with the back key finishes the activity instead of waiting for
            // the URL.
            mProgress.setCancelable(true);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
            mProgress.show();
        }

        @Override
        protected UriList doInBackground(Void ...arg0) {
        	UriList uriList = mMovieManager.getStreamUrl(mFileId, mGroupId);

        	// Status 1 means success. Only then is an action log with act id 3 and empty comment
        	// and tag queued and sent, still on the worker thread.
        	if( uriList.getStatus() == 1 ) {
	            /** アクティビティログの送信 */
	            ActionLogData logData = new ActionLogData();
	            logData.setActDate(mActDate);
	            logData.setActId(3);
	            logData.setFileName(mFileName);
	            logData.setFileKind(ActionLogUtil.getFileKind(mFileName));
	            logData.setFileComment("");
	            logData.setFileTag("");

	            ActionLogManager.getInstance().addActionLog(logData);
	            ActionLogManager.getInstance().sendActionLog();
        	}

        	return uriList;
        }

        @Override
        protected void onPostExecute(UriList result) {
			result.getStatus();

        	if( result.getStatus() == 1 ) {
        		// Setting the URI starts preparation, which leads to onPrepared and playback. Any
        		// other status goes to the shared error handler, whose dismissal closes the
        		// progress dialog and the viewer.
        		mVideoView.setVideoURI(result.getUri("streamurl"));
        	} else {
        		CommonUtils.errorHandle(MoviePreview.this, result, true, new CommonDialog.ErrorWindow.OnDissmissListener() {
					@Override
					public void onDissmiss() {
						progressDismiss();
						finish();
					}
				});
        	}
        }
    }


    /**
     * Wifi接続判定
     * @return true:Wifi接続 false:Wifi未接続
     */
    private boolean isWifi() {
    	boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();

		// Returns true as soon as any connected Wi-Fi network is found; null entries are skipped.
		for(NetworkInfo ni : networkInfo)
		{
			if(ni!=null && ni.isConnected() &&
							ni.getType() == ConnectivityManager.TYPE_WIFI){
				ret = true;
				break;
			}
		}
		return ret;
    }

	/**
	 * ブロードキャストレシーバ登録
	 */
	private void registerReceiver() {
		// The guard keeps the receiver from being registered twice.
		if( mReceiver == null ) {
	    	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

			// インテントレシーバ登録
			mReceiver = new Receiver();
			registerReceiver(mReceiver, filter);
		}
	}

	/**
	 * ブロードキャストレシーバ
	 */
	private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Turning the screen off closes the viewer.
			if( intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) {
				finish();
			}
		}
	}
}
