/*
 * Defines the int codes for scanner call results, cancellation and device errors, laid out like
 * the print table. Success is 0, failures are negative from -1000 and grouped into bands under
 * comment headers, and small positive values cover cancellation and device state. Many numbers
 * match PrintErrorCodes but some do not: invalid call is -1011 here and -1012 there, and -1400 is
 * the job-attribute code here but the media-size code there. A value must therefore be read
 * against the table of the side that returned it.
 */
package jp.co.ralsanor.mypocket.scan;

/**
 * As in the print table, these are compile-time constants copied into callers, so changing one
 * means recompiling every user.
 */
public class ScanErrorCodes
{
	// 正常終了
	public static final int ESCAN_ERR_NONE = 0;

	// (-1000 ～ -1049)	: 共通
	public static final int ESCAN_ERR_OPR_FAIL					= -1000;	// 処理に失敗
	public static final int ESCAN_ERR_MEMORY_ALLOCATION			= -1001;	// メモリの確保に失敗
	public static final int ESCAN_ERR_SCANNER_ERR_OCCUR			= -1002;	// プリンタ内でエラーが発生
	public static final int ESCAN_ERR_INVALID_CALL				= -1011;	// 無効な関数呼び出し
	public static final int ESCAN_ERR_INVALID_VERSION			= -1012;	// 無効なバージョン

	// (-1050 ～ -1099)	: ライブラリ制御系
	public static final int ESCAN_ERR_LIB_INTIALIZED			= -1050;	// ライブラリ初期化済み（二重初期化）
	public static final int ESCAN_ERR_LIB_NOT_INITIALIZED		= -1051;	// ライブラリ未初期化（EPS_InitLibrary()未実行）
	public static final int ESCAN_ERR_JOB_NOT_INITIALIZED		= -1052;	// ジョブ未初期化（EPS_StartJob()未実行）
	public static final int ESCAN_ERR_JOB_NOT_CLOSED			= -1053;	// ジョブ未クローズ（EPS_EndJob()未実行）
	public static final int ESCAN_ERR_PAGE_NOT_INITIALIZED		= -1054;	// ページ未初期化（EPS_StartPage()未実行）
	public static final int ESCAN_ERR_PAGE_NOT_CLOSED			= -1055;	// ページ未クローズ（EPS_EndPage()未実行）

	// (-1100 ～ -1199)	: スキャナ通信制御系
	public static final int ESCAN_ERR_COMM_ERROR				= -1100;	// 通信エラー
	/**
	 * -1111 to -1113 exist only on the scanner side; the print table has no async communication
	 * codes.
	 */
	public static final int ESCAN_ERR_COMM_ASYNC_START			= -1111;	// Async通信開始に失敗
	public static final int ESCAN_ERR_COMM_ASYNC_CANCEL			= -1112;	// 処理中止が指示されたが、Async通信をキャンセルできない
	public static final int ESCAN_ERR_COMM_ASYNC_ABORT			= -1113;	// Async通信の転送が中断された

	/**
	 * As in the print table, -1200 is grouped with the communication codes but opens the -1200 to
	 * -1299 function-pointer band.
	 */
	public static final int ESCAN_ERR_INV_ARG_COMMMODE			= -1200;	// データ転送モードが不正

	// (-1200 ～ -1299)	: スキャナ機能関数制御系
	public static final int ESCAN_ERR_INV_FNCP_NULL				= -1201;	// プリンタ関数ポインタにNULLが指定された
	public static final int ESCAN_ERR_INV_FNCP_FINDCALLBACK		= -1202;	// プリンタ関数ポインタ_FindCallBackが不正
	public static final int ESCAN_ERR_INV_FNCP_MEMALLOC			= -1203;	// プリンタ関数ポインタfncMemAllocが不正
	public static final int ESCAN_ERR_INV_FNCP_MEMFREE			= -1204;	// プリンタ関数ポインタfncMemFreeが不正
	public static final int ESCAN_ERR_INV_FNCP_SLEEP			= -1205;	// プリンタ関数ポインタfncSleepが不正
	public static final int ESCAN_ERR_INV_FNCP_GETTIME			= -1206;	// プリンタ関数ポインタfncGetTimeが不正

	/**
	 * The print table's -1211 to -1217 have no scanner counterparts, so this band jumps from -1206
	 * to -1221.
	 */
	public static final int ESCAN_ERR_INV_FNCP_NETSOCKET		= -1221;	// プリンタ関数ポインタfncNetSocketが不正
	public static final int ESCAN_ERR_INV_FNCP_NETCLOSE			= -1222;	// プリンタ関数ポインタfncNetCloseが不正
	public static final int ESCAN_ERR_INV_FNCP_NETCONNECT		= -1223;	// プリンタ関数ポインタfncNetConnectが不正
	public static final int ESCAN_ERR_INV_FNCP_NETSHUTDOWN		= -1224;	// プリンタ関数ポインタfncNetShutdownが不正
	public static final int ESCAN_ERR_INV_FNCP_NETBIND			= -1225;	// プリンタ関数ポインタfncNetBindが不正
	public static final int ESCAN_ERR_INV_FNCP_NETLISTEN		= -1226;	// プリンタ関数ポインタfncNetListenが不正
	public static final int ESCAN_ERR_INV_FNCP_NETACCEPT		= -1227;	// プリンタ関数ポインタfncNetAcceptが不正
	public static final int ESCAN_ERR_INV_FNCP_NETSEND			= -1228;	// プリンタ関数ポインタfncNetSendが不正
	public static final int ESCAN_ERR_INV_FNCP_NETSENDTO		= -1229;	// プリンタ関数ポインタfncNetSendToが不正
	public static final int ESCAN_ERR_INV_FNCP_NETRECEIVE		= -1230;	// プリンタ関数ポインタfncNetReceiveが不正
	public static final int ESCAN_ERR_INV_FNCP_NETRECEIVEFROM	= -1231;	// プリンタ関数ポインタfncNetReceiveFromが不正
	public static final int ESCAN_ERR_INV_FNCP_NETGETSOCKNAME	= -1232;	// プリンタ関数ポインタfncNetGetsocknameが不正
	public static final int ESCAN_ERR_INV_FNCP_NETSETMULTITTL	= -1233;	// プリンタ関数ポインタfncNetSetmultittlが不正
	public static final int ESCAN_ERR_INV_FNCP_NETSETBROADCAST	= -1234;	// プリンタ関数ポインタfncNetSetbroadcastが不正

	//<<<< プリンタ探索系
	// (-1300 ～ -1349)	: プリンタ探索
	public static final int ESCAN_ERR_SCANNER_NOT_FOUND			= -1300;	// プリンタが見つからなかった
	public static final int ESCAN_ERR_INV_ARG_PROBEINFO			= -1301;	// プリンタ情報指定が不正
	public static final int ESCAN_ERR_INV_ARG_UNK_METHOD		= -1302;	// 未定義の手法
	public static final int ESCAN_ERR_INV_ARG_SCANNER_ID		= -1303;	// PrinterID指定が不正
	public static final int ESCAN_ERR_INV_ARG_SCANNER_ADDR		= -1304;	// プリンタアドレス指定が不正（プリンタ名、ホスト名、IPアドレスなど）
	public static final int ESCAN_ERR_FIND_NOT_STARTED			= -1305;	// プリンタ探索が開始されていない
	public static final int ESCAN_ERR_SCANNER_NOT_USEFUL		= -1306;	// プリンタサーバー等経由のプリンタを探索しようとして、それが無効になっている

	// (-1350 ～ -1399)	: パラメータ特定系
	public static final int ESCAN_ERR_SCANNER_NOT_SET			= -1351;	// プリンタ指定が不正
	/**
	 * Declared after -1351 although it is one higher; the not-set case is -1351 and the
	 * bad-argument case is -1350, so tell them apart by name.
	 */
	public static final int ESCAN_ERR_INV_ARG_SCANNER			= -1350;	// プリンタ指定が不正

	// (-1400 ～ -1449)	: ジョブプロパティ設定系
	public static final int ESCAN_ERR_INV_ARG_JOB_ATTRIB		= -1400;	// ジョブ属性指定が不正

	public static final int ESCAN_ERR_INVALID_RESOLUTION		= -1401;	// 無効な解像度
	public static final int ESCAN_ERR_INVALID_SCANAREA			= -1402;	// 無効なスキャン領域
	public static final int ESCAN_ERR_INVALID_PIXELFORMAT		= -1403;	// 無効なピクセルフォーマット
	public static final int ESCAN_ERR_INVALID_RASTERLINENUMBER	= -1404;	// 無効なラスタライン数
	public static final int ESCAN_ERR_INVALID_OPTIONCONTROL		= -1405;	// 無効なオプションコントロール
	public static final int ESCAN_ERR_INVALID_GAMMA				= -1406;	// 無効なガンマ値
	public static final int ESCAN_ERR_INVALID_DENSITY			= -1407;	// 無効な濃度

	public static final int ESCAN_ERR_OPTIONCONTROL_NOT_SUPPORTED	= -1408;

	// スキャナ状態
	public static final int ESCAN_ERR_SCANNER_WARMUP			= -1500;	// ウォームアップ中
	public static final int ESCAN_ERR_SCANNER_OCCUPIED			= -1501;	// 他で使用中

	// (-1600 ～ -1699)	: ビットマップパラメータ系
	public static final int ESCAN_ERR_INV_ARG_IMAGEBLOCK		= -1600;	// 画像データが不正

	// (-1700 ～ -1799)	: ステータス取得系
	public static final int ESCAN_ERR_INV_ARG_STATUS			= -1700;	// プリンタステータス構造体が不正

	// プリンタ性能制御系
	public static final int ESCAN_ERR_INV_ARG_SUPPORTED_OPTION  = -1750;	// 未サポートメディア選択
	public static final int ESCAN_ERR_INV_ARG_BASICRESOLUTION	= -1751;	// 基本解像度関連の引数が不正

	// メディア
	public static final int ESCAN_ERR_NO_SDCARD_MOUNTED			= -1800;	// SDカードがマウントされていない

	/**
	 * -1650 sits inside the -1600 to -1699 bitmap band, as the print reset code does.
	 */
	public static final int ESCAN_ERR_CAN_NOT_RESET				= -1650;	// リセット失敗

	/**
	 * Positive 40 and 42 match EPS_JOB_CANCELED and EPS_FIND_CANCELED in the print table; 41 has
	 * no scanner counterpart.
	 */
	public static final int ESCAN_JOB_CANCELED						= 40;	// スキャン中断
	public static final int ESCAN_FIND_CANCELED						= 42;

	// Device
	public static final int ESCAN_SCANNER_ERROR_NOERROR				= 0;	// エラーなし
	/**
	 * Device-error values 0 to 6 form their own space and are numbered differently from the
	 * printer's, e.g. paper jam is 3 here but 5 in PrintErrorCodes. Their 0 also equals
	 * ESCAN_ERR_NONE, so keep device errors and call results in separate fields.
	 */
	public static final int ESCAN_SCANNER_ERROR_GENERAL				= 1;
	public static final int ESCAN_SCANNER_ERROR_COVEROPEN			= 2;	// フロントカバーが開いている
	public static final int ESCAN_SCANNER_ERROR_PAPERJAM			= 3;	// 紙詰まり
	public static final int ESCAN_SCANNER_ERROR_PAPEROUT			= 4;
	public static final int ESCAN_SCANNER_ERROR_COMM				= 5;
	public static final int ESCAN_SCANNER_ERROR_BUSY				= 6;
}
