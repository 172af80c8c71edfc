package jp.co.ralsanor.mypocket.backup.service;

import java.util.Map;

import jp.co.ralsanor.mypocket.backup.common.BackupType;

/**
 * バックアップ・リストア共通リスナ
 */
public interface BackupProcessListener {
	/**
	 * <p>通知種別</p> 		
	 */
	public enum MessageType {
		/** エラー */
		TYPE_ERROR,
		/** 件数* */
		TYPE_COUNT
	}

	/** <p>プラットフォーム</p> */
	static final String PARAM_PLATFORM = "platform";
	/** <p>処理種別</p> */
	static final String PARAM_PROC_TYPE = "proc_type";
	/** <p>アドレスまたはファイル名</p> */
	static final String PARAM_ADDR_OR_FILE_NAME = "addr_or_file_name";
	/** <p>エラーメッセージ</p> */
	static final String PARAM_ERR_MESSAGE = "err_message";

	/** <p>MYPOCKET</p> */
	static final String VALUE_MYPOCKET = "myp";
	/** <p>OTHER</p> */
	static final String VALUE_OTH = "oth";
	/** <p>DEVICE</p> */
	static final String VALUE_DEVICE = "dev";
	/** <p>ADD</p> */
	static final String VALUE_ADD = "add";
	/** <p>DEL</p> */
	static final String VALUE_DEL = "del";
	/** <p>UPD</p> */
	static final String VALUE_UPD = "upd";

	/**
	 * 進捗を通知する。
	 * @param type 処理種別
	 * @param msgType 通知種別
	 * @param params パラメータマップ
	 */
	void onNotifyMessage(BackupType type, MessageType msgType,
			Map<String, String> params);

	/**
	 * ネットワーク接続状態を確認する。
	 * @return チェック結果
	 */
	boolean checkNetwork();
}
