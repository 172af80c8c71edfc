/*
 * Keeps one future time and arms a one-shot AlarmManager alarm that starts MyPocketService with
 * the BC_REQUEST_SYNC action and proc type 8194. set stores a time and re-arms only if an alarm
 * was already running; start arms it when a time is stored; stop cancels it; clear also forgets
 * the time. All public methods lock on the instance, so set's stop-then-start sequence cannot
 * interleave with other calls.
 */
package jp.co.ralsanor.mypocket.backup.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import jp.co.ralsanor.mypocket.backup.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;

/**
 * MyPocketスケジューラ
 */
public class MyPocketScheduler {
	
	/** <p>ログTAG</p>		 */
	private static final String TAG = "MyPocketScheduler";

	/** <p>Context</p>		 */
	private Context mContext;
	
	/** <p>タイマ動作状態</p>		 */
	private boolean mTimerStarted = false; 
	
	/** <p>基準時間</p>		 */
	private long mDate = -1;
	
	/**
	 * コンストラクタ
	 * @param cxt Context
	 */
	public MyPocketScheduler (Context cxt) {
		this.mContext = cxt;
	}
	
	/**
	 * スケジュールの基準時間を設定する。
	 * @param date 基準時間(msec)
	 */
	public void set(long date) {
		synchronized (this) {
			DebugUtil.LOG.d(TAG, "start(): start %s", String.valueOf(date));
			
			final boolean started = isTimerStarted();
			if(started) {
				stop();
			}
			
			Calendar current = Calendar.getInstance();
			
			// Only strictly future times are kept; a time at or before now stores -1, and since
			// stop already ran, the alarm stays off even if it had been started.
			if(date > current.getTimeInMillis()) {
				this.mDate = date;
				
				if(started) {
					start();
				}
				
			} else {
				this.mDate = -1;
			}
		}
	}
	
	/**
	 * 設定済のスケジュールを開始する。
	 */
	public synchronized void start() {
		DebugUtil.LOG.d(TAG, "start(): start");
		
		// -1 means no stored time, so start does nothing and the started flag is not set.
		if(this.mDate != -1) {
			setTimer();
			setTimerStarted(true);
		}
	}
	
	/**
	 * スケジュールを停止する。
	 */
	public synchronized void stop() {
		DebugUtil.LOG.d(TAG, "stop(): start");
		
		// A freshly built PendingIntent matches the armed one because intent and request code are
		// identical, which lets cancel remove the alarm.
		PendingIntent pending = createPendingIntent();
		AlarmManager alm = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
		alm.cancel(pending);
		
		setTimerStarted(false);
	}
	
	/**
	 * スケジュールの現在の設定をクリアする。
	 */
	public synchronized void clear() {
		DebugUtil.LOG.i(TAG, "clear(): start");
		
		stop();
		this.mDate = -1;
	}
	
	/**
	 * スケジューラを開始する。
	 */
	private void setTimer() {
		PendingIntent pending = createPendingIntent();
		
		AlarmManager alm = (AlarmManager)this.mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; the alarm is delivered when the
		// device is next awake.
		alm.set(AlarmManager.RTC, this.mDate, pending);
	}
	
	/** <p>PendingIntentを生成する		 */
	private PendingIntent createPendingIntent() {
		Intent intent = new Intent(mContext, MyPocketService.class);
		intent.setAction(CommonConstants.BC_REQUEST_SYNC);
		intent.putExtra("param_proc_type", 8194);
		
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent, and
		// FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent pending = PendingIntent.getService(mContext, 0, intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		return pending;
	}
	
	private boolean isTimerStarted() {
		return mTimerStarted;
	}

	private void setTimerStarted(boolean timerStarted) {
		this.mTimerStarted = timerStarted;
	}

}
