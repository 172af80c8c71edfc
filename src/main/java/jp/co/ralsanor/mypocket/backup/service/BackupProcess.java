package jp.co.ralsanor.mypocket.backup.service;

import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * Backup/Restore共通IFモジュール
 */
public interface BackupProcess {
	/** <p>バックアップ/リストア処理状態</p>		 */
	public enum State {
		/** 処理完了				 */
		PROC_COMPLETE,
		/** 前処理完了				 */
		PROC_CONTINUE,
		/** 未実行					 */
		PROC_PREEXECUTE,
		/** 処理中					 */
		PROC_EXECUTING,
		/** キャンセル完了			 */
		PROC_CANCELED,
		/** 異常終了				 */
		PROC_ERROR
	}
	
	/** <p>処理完了			 */
	static final State PROC_COMPLETE = State.PROC_COMPLETE;
	/** <p>前処理完了		 */
	static final State PROC_CONTINUE = State.PROC_CONTINUE;
	/** <p>未実行			 */
	static final State PROC_PREEXECUTE = State.PROC_PREEXECUTE;
	/** <p>処理中			 */
	static final State PROC_EXECUTING = State.PROC_EXECUTING;
	/** <p>キャンセル完了	 */
	static final State PROC_CANCELED = State.PROC_CANCELED;
	/** <p>異常終了		 */
	static final State PROC_ERROR = State.PROC_ERROR;
	
	/**
	 *  Backup/Restore処理を実行する
	 *  @return Backup/Restore処理状態
	 */
	State doProcess();
	
	/**
	 * 処理結果を取得する
	 * @return 処理結果
	 */
	Result getResult();
	
	/**
	 * Backup/Restore処理状態を取得する
	 * @return Backup/Restore処理状態
	 */
	State checkState();
	
	/**
	 * Backup/Restore処理をキャンセルする。この処理は呼出し待機しない。
	 * @param force			強制OFFLINE指定
	 * @param isCancel		キャンセル通知OFF設定
	 */
	void cancel(boolean force, boolean isCancel);
	
	/**
	 * Backup/Restore処理状態がCANCELEDか状態を判別する
	 * @return true / false
	 */
	boolean isCanceled();
	
	/**
	 * Backup/RestoreのネットワークONLINE状態を取得する。
	 * @return true online / false offline
	 */
	boolean isNetworkState();
	
	/**
	 * Backup/RestoreのネットワークONLINE状態を設定する。
	 * @param state true online / false offline
	 */
	void setNetworkState(boolean state);
	
}
