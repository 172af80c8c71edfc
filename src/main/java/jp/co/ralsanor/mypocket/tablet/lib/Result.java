/*
 * Carries the outcome of a request: a status, an error code and message, HTTP and network status
 * codes, an optional byte payload and the backup type of a backup-triggered request. The status,
 * error and code setters write each value to the debug log. setResult copies only the status and
 * error fields from another instance, so a subclass can take over an outcome without taking its
 * data.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import jp.co.ralsanor.mypocket.backup.common.BackupType;

public class Result {
    private final static String TAG = "Result";
    private String mErrCode = "";
    private String mErrMessage = "";
    /**
     * Stays -1 until setStatus or setResult assigns a value, while the other numeric codes start
     * at 0.
     */
    private int mStatus = -1;
    private int mHttpStatusCode = 0;
    private int mNetworkStatus = 0;
    private byte[] mByte = null;
    
    //Backupによる要求時のバックアップ種別
    private BackupType backupType;
    
    public String getErrorCode() {
        return mErrCode;
    }
    public String getErrorMessage() {
        return mErrMessage;
    }
    public int getStatus() {
        return mStatus;
    }
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }
    public int getNetworkStatus() {
        return mNetworkStatus;
    }
    
    public void setErrorCode(String errCode) {
        DebugUtil.LOG.d(TAG, "setErrorCode() : %s", errCode);
        mErrCode = errCode;
    }
    public void setErrorMessage(String errMessage) {
        DebugUtil.LOG.d(TAG, "setErrorMessage() : %s", errMessage);
        mErrMessage = errMessage;

    }
    public void setStatus(int status) {
        DebugUtil.LOG.d(TAG, "setStatus() : %d", status);
        mStatus = status;
    }
    public void setHttpStatusCode(int httpStatusCode) {
        DebugUtil.LOG.d(TAG, "setHttpStatusCode() : %d", httpStatusCode);
        mHttpStatusCode = httpStatusCode;
    }
    public void setNetworkStatus(int networkStatus) {
        DebugUtil.LOG.d(TAG, "setNetworkStatus() : %d", networkStatus);
        mNetworkStatus = networkStatus;
    }
    
	public byte[] getByte() {
			// The stored array itself is returned, so the caller and this object share it.
			return mByte;
		}

		public void setByte(byte[] data) {
			mByte = data;
	}

		
		/**
		 * backupTypeを取得する。
		 * @return backupType
		 */
		public BackupType getBackupType() {
			return backupType;
		}
		/**
		 * backupTypeを設定する。
		 * @param backupType backupType
		 */
		public void setBackupType(BackupType backupType) {
			this.backupType = backupType;
		}
 
		/**
		 * 指定されたResultのステータス・エラー情報をコピーする（データ本体は除く）。
		 */
		public void setResult(Result result) {
			
			// A null argument leaves every field untouched. The byte payload and backupType are
			// never copied, and each copied value passes through its logging setter.
			if(result != null) {
				setStatus(result.getStatus());
				setErrorCode(result.getErrorCode());
				setErrorMessage(result.getErrorMessage());
				setHttpStatusCode(result.getHttpStatusCode());
				setNetworkStatus(result.getNetworkStatus());
			}
		}
}
