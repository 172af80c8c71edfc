package jp.co.ralsanor.mypocket.backup.service;

import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

/**
 * 処理中止キャンセル処理共通クラス
 */
public abstract class CommonProcess implements BackupProcess {
	/** <p>処理通知インタフエース</p> */
	protected BackupProcessListener mListener = null;

	/** <p>ネットワークONLINE状態</p> */
	private boolean mNetworkOnline = true;

	/** <p>BackupProcessステータス</p> */
	protected State mState = BackupProcess.PROC_PREEXECUTE;

	/** <p>処理結果</p> */
	protected Result mResult = null;

	/** <p>Context</p> */
	protected MyPocketService mContext = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            サービス
	 * @param listener
	 *            処理通知インタフエース
	 */
	public CommonProcess(final MyPocketService context,
			BackupProcessListener listener) {
		this.mContext = context;
		this.mListener = listener;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.backup.service.BackupProcess#getResult()
	 */
	@Override
	public Result getResult() {
		// Null until a subclass stores a result.
		return mResult;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.ralsanor.mypocket.backup.service.BackupProcess#checkState()
	 */
	public State checkState() {
		// Starts at PROC_PREEXECUTE; only subclasses move it on.
		return mState;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see jp.co.ralsanor.mypocket.backup.service.BackupProcess#isNetworkState()
	 */
	public boolean isNetworkState() {
		// Defaults to online (true) until setNetworkState is called.
		return mNetworkOnline;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * jp.co.ralsanor.mypocket.backup.service.BackupProcess#setNetworkState(boolean)
	 */
	public void setNetworkState(boolean state) {
		mNetworkOnline = state;
	}

}
