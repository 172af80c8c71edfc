/*
 * Result codes as int constants. OK is zero, and every other code sets the top bit, which makes it
 * negative as an int, plus one lower bit that no other code here uses. A code can therefore be
 * matched by equality or by masking that single lower bit.
 */
package com.jalravik.app.deco;

/**
 * 処理結果を表す定数クラス
 */
public class ResultCode {
	
	/** 正常処理 */
	public static final int OK						= 0;
	
	public static final int CANCEL					= 0x80000001;		// 取り消し
	
	// エラー
	public static final int ERROR_GENERAL			= 0x80000200;		// 不明なエラー
	public static final int ERROR_RESOURCES_PATH	= 0x80000080;		// リソースファイルのパス異常
	public static final int ERROR_OUTPUT_PATH		= 0x80000020;		// 出力パスの指定に誤りがある
	public static final int ERROR_OUTPUT_SAVE		= 0x80000040;		// 出力ファイルの作成に失敗した
	public static final int ERROR_OUT_OF_MEMORY		= 0x80000100;		// メモリーの確保に失敗した
	public static final int ERROR_INPUT_NONE		= 0x80000002;		// 未選択
	public static final int ERROR_INPUT_DECODE		= 0x80000004;		// 画像ロード失敗／デコードできなかった
	public static final int ERROR_INPUT_SIZE		= 0x80000008;		// 画像サイズが大きすぎた
	public static final int ERROR_INPUT_FORMAT		= 0x80000010;		// 未対応画像
	 
}
