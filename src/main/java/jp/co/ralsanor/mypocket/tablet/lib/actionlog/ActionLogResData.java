/*
 * Holds one action-log registration reply. Its fields are request id, error code and message, but
 * only the error code can be read back.
 */
package jp.co.ralsanor.mypocket.tablet.lib.actionlog;

/**
 * ログ登録結果 (request_id, error_code, error_msg of the action-log server's reply).
 */
public class ActionLogResData {

	private String mRequestId;
	private int mErrorCode;
	private String mErrorMsg;

	public void setRequestId(String requestId) {
		mRequestId = requestId;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorMsg(String errorMsg) {
		mErrorMsg = errorMsg;
	}
}
