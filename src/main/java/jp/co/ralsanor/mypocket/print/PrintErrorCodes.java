/*
 * Defines the int codes for print results, printer state, printer errors and ink state as plain
 * constants with no behaviour. Success is 0, and call failures are negative from -1000 down,
 * sorted under comment headers into bands such as library control, communication, probing and job
 * properties. Printer state (0 to 4), device error (0 to 24 and 100 to 108), cancellation (40 to
 * 42) and ink state (-1 to -4) are separate value spaces that overlap one another, so a number can
 * only be read against the field it came from. Some constants lie outside the band their header
 * gives, so match exact constants rather than ranges.
 */
package jp.co.ralsanor.mypocket.print;

/**
 * Every member is a static final int set from a literal, so the compiler copies each value into
 * every class that reads it; after changing a value, every user must be recompiled or it keeps the
 * old number.
 */
public class PrintErrorCodes
{
	// 正常終了
	public static final int EPS_ERR_NONE = 0;

	/**
	 * Equal to EPS_ERR_NONE, so a Java switch cannot list both as case labels, and a 0 on its own
	 * cannot show which of the two meanings was intended.
	 */
	public static final int EPS_CONTINUE_NOT_POSSIBLE = 0;		// エラーが発生して続行不可能
	public static final int EPS_CONTINUE_POSSIBLE		= 1;	//   〃      があるが続行可能

	// (-1000 ～ -1049)	: 共通
	public static final int EPS_ERR_OPR_FAIL			= -1000;	// 処理に失敗
	public static final int EPS_ERR_MEMORY_ALLOCATION	= -1001;	// メモリの確保に失敗
	public static final int EPS_ERR_PRINTER_ERR_OCCUR	= -1003;	// プリンタ内でエラーが発生
	public static final int EPS_ERR_NEED_BIDIRECT		= -1011;	// 双方向機能非サポート
	/**
	 * The scanner table differs here: invalid call is -1011 and invalid version -1012 there, so a
	 * code must be looked up in the table of the side that returned it.
	 */
	public static final int EPS_ERR_INVALID_CALL		= -1012;	// 無効な関数呼び出し
	public static final int EPS_ERR_INVALID_VERSION		= -1013;	// 無効なバージョン
	/**
	 * This name and several below lack the EPS_ prefix, so a search by prefix does not find every
	 * code in the table.
	 */
	public static final int ERR_INVALID_DATATYPE	    = -1014;	// サポートしていないデータタイプ
	public static final int ERR_LANGUAGE_NOT_SUPPORTED	= -1015;	// サポートしていないプリント言語
	/**
	 * Declared last in its group but numbered below the rest; -1011 just above is the
	 * bidirectional code, so source order does not follow value order.
	 */
	public static final int ERR_PROTOCOL_NOT_SUPPORTED	= -1010;	// サポートしていないプロトコル

	// (-1050 ～ -1099)	: ライブラリ制御系
	public static final int ERR_LIB_INTIALIZED			  = -1050;	// ライブラリ初期化済み（二重初期化）
	public static final int EPS_ERR_LIB_NOT_INITIALIZED	  = -1051;	// ライブラリ未初期化（EPS_InitLibrary()未実行）
	public static final int EPS_ERR_JOB_NOT_INITIALIZED	  = -1052;	// ジョブ未初期化（EPS_StartJob()未実行）
	public static final int EPS_ERR_JOB_NOT_CLOSED		  = -1053;		// ジョブ未クローズ（EPS_EndJob()未実行）
	public static final int EPS_ERR_PAGE_NOT_INITIALIZED  = -1054;	// ページ未初期化（EPS_StartPage()未実行）
	public static final int EPS_ERR_PAGE_NOT_CLOSED		  = -1055;	// ページ未クローズ（EPS_EndPage()未実行）

	// (-1100 ～ -1199)	: プリンタ通信制御系
	public static final int EPS_ERR_COMM_ERROR			= -1100;	// 通信エラー
	public static final int EPS_ERR_NOT_OPEN_IO			= -1101;	// データ転送先のOPENに失敗
	public static final int EPS_ERR_NOT_CLOSE_IO		= -1102;	// データ転送先のCLOSEに失敗
	public static final int EPS_ERR_2ND_OPEN_IO			= -1103;	// データ転送先のOPENに失敗(2回目)

	/**
	 * Placed with the communication codes, yet -1200 opens the -1200 to -1299 function-pointer
	 * band that follows.
	 */
	public static final int EPS_ERR_INV_ARG_COMMMODE	= -1200;	// データ転送モードが不正

	// (-1200 ～ -1299)	: プリンタ機能関数制御系
	public static final int EPS_ERR_INV_FNCP_NULL			= -1201;	// プリンタ関数ポインタにNULLが指定された
	public static final int ERR_INV_FNCP_FINDCALLBACK		= -1202;	// プリンタ関数ポインタ_FindCallBackが不正
	public static final int EPS_ERR_INV_FNCP_MEMALLOC		= -1203;	// プリンタ関数ポインタfncMemAllocが不正
	public static final int EPS_ERR_INV_FNCP_MEMFREE		= -1204;	// プリンタ関数ポインタfncMemFreeが不正
	public static final int EPS_ERR_INV_FNCP_SLEEP			= -1205;	// プリンタ関数ポインタfncSleepが不正
	public static final int EPS_ERR_INV_FNCP_GETTIME		= -1206;	// プリンタ関数ポインタfncGetTimeが不正
	/**
	 * Values jump from -1206 to -1211, then to -1215 and -1221, leaving unassigned numbers inside
	 * the band.
	 */
	public static final int ERR_INV_FNCP_OPENPORTAL			= -1211;	// プリンタ関数ポインタfncOpenPortalが不正
	public static final int EPS_ERR_INV_FNCP_CLOSEPORTAL	= -1212;	// プリンタ関数ポインタfncClosePortalが不正
	public static final int EPS_ERR_INV_FNCP_READPORTAL		= -1213;	// プリンタ関数ポインタfncReadPortalが不正
	public static final int EPS_ERR_INV_FNCP_WRITEPORTAL	= -1214;	// プリンタ関数ポインタfncWritePortalが不正

	public static final int EPS_ERR_INV_FNCP_FINDFIRST		= -1215;	// プリンタ関数ポインタfncFindFirstが不正
	public static final int EPS_ERR_INV_FNCP_FINDNEXT		= -1216;	// プリンタ関数ポインタfncFindNextが不正
	public static final int EPS_ERR_INV_FNCP_FINDCLOSE		= -1217;	// プリンタ関数ポインタfncFindCloseが不正

	public static final int EPS_ERR_INV_FNCP_NETSOCKET		= -1221;	// プリンタ関数ポインタfncNetSocketが不正
	public static final int EPS_ERR_INV_FNCP_NETCLOSE		= -1222;	// プリンタ関数ポインタfncNetCloseが不正
	public static final int EPS_ERR_INV_FNCP_NETCONNECT		= -1223;	// プリンタ関数ポインタfncNetConnectが不正
	public static final int EPS_ERR_INV_FNCP_NETSHUTDOWN	= -1224;	// プリンタ関数ポインタfncNetShutdownが不正
	public static final int EPS_ERR_INV_FNCP_NETBIND		= -1225;	// プリンタ関数ポインタfncNetBindが不正
	public static final int EPS_ERR_INV_FNCP_NETLISTEN		= -1226;	// プリンタ関数ポインタfncNetListenが不正
	public static final int EPS_ERR_INV_FNCP_NETACCEPT		= -1227;	// プリンタ関数ポインタfncNetAcceptが不正
	public static final int EPS_ERR_INV_FNCP_NETSEND		= -1228;	// プリンタ関数ポインタfncNetSendが不正
	public static final int EPS_ERR_INV_FNCP_NETSENDTO		= -1229;	// プリンタ関数ポインタfncNetSendToが不正
	public static final int EPS_ERR_INV_FNCP_NETRECEIVE		= -1230;	// プリンタ関数ポインタfncNetReceiveが不正
	public static final int EPS_ERR_INV_FNCP_NETRECEIVEFROM	= -1231;	// プリンタ関数ポインタfncNetReceiveFromが不正
	public static final int EPS_ERR_INV_FNCP_NETGETSOCKNAME	= -1232;	// プリンタ関数ポインタfncNetGetsocknameが不正
	public static final int EPS_ERR_INV_FNCP_NETSETMULTITTL	= -1233;	// プリンタ関数ポインタfncNetSetmultittlが不正
	public static final int EPS_ERR_INV_FNCP_NETSETBROADCAST= -1234;	// プリンタ関数ポインタfncNetSetbroadcastが不正

	//<<<< プリンタ探索系
	// (-1300 ～ -1349)	: プリンタ探索
	public static final int EPS_ERR_PRINTER_NOT_FOUND	= -1300;	// プリンタが見つからなかった
	public static final int ERR_INV_ARG_PROBEINFO		= -1301;	// プリンタ情報指定が不正
	public static final int ERR_INV_ARG_UNK_METHOD		= -1302;	// 未定義の手法
	public static final int EPS_ERR_INV_ARG_PRINTER_ID	= -1303;	// PrinterID指定が不正
	public static final int EPS_ERR_INV_ARG_PRINTER_ADDR= -1304;	// プリンタアドレス指定が不正（プリンタ名、ホスト名、IPアドレスなど）
	public static final int EPS_ERR_FIND_NOT_STARTED	= -1305;	// プリンタ探索が開始されていない
	public static final int EPS_ERR_PRINTER_NOT_USEFUL	= -1306;	// プリンタサーバー等経由のプリンタを探索しようとして、それが無効になっている

	// (-1350 ～ -1399)	: パラメータ特定系
	public static final int ERR_INV_ARG_PRINTER			= -1350;	// プリンタ指定が不正
	public static final int ERR_PRINTER_NOT_SET			= -1351;	// プリンタが未設定
	public static final int ERR_INV_PRINT_LANGUAGE		= -1352;	// 存在しないプリンタ言語を指定

	// ジョブプロパティ設定系
	public static final int EPS_ERR_INV_ARG_JOB_ATTRIB	= -1450;	// ジョブ属性指定が不正
	/**
	 * -1450 and -1451 fall outside the -1400 to -1449 property band declared further down,
	 * although both concern job and page attributes.
	 */
	public static final int ERR_INV_ARG_PAGE_ATTRIB		= -1451;	// ページ属性指定が不正

	// (-1600 ～ -1699)	: ビットマップパラメータ系
	public static final int EPS_ERR_INV_ARG_DATA			= -1600;	// 画像データが不正
	public static final int EPS_ERR_INV_ARG_WIDTH_PIXELS	= -1601;	// 幅ピクセル指定が不正
	/**
	 * -1602 is unassigned; height follows width at -1603, and the data size code jumps to -1610.
	 */
	public static final int EPS_ERR_INV_ARG_HEIGHT_PIXELS	= -1603;	// 高さピクセル指定が不正
	public static final int ERR_INV_ARG_DATASIZE			= -1610;	// 画像データサイズが指定された縦横サイズに対して不正

	// (-1700 ～ -1799)	: ステータス取得系
	public static final int EPS_ERR_INV_ARG_STATUS	= -1700;	// プリンタステータス構造体が不正
	public static final int EPS_ERR_INV_ARG_INKINFO	= -1710;	// プリンタインク情報構造体が不正

	// (-1800 ～ -1849)	: プリンタ性能取得系
	public static final int EPS_ERR_INV_ARG_PRINTABLE_WIDTH		= -1800;	// 幅指定が不正
	public static final int EPS_ERR_INV_ARG_PRINTABLE_HEIGHT	= -1801;	// 高さ指定が不正

	// プリンタ性能制御系
	public static final int EPS_ERR_INV_ARG_SUPPORTED_MEDIA	= -1750;	// 未サポートメディア選択

	/**
	 * -1650 falls inside the -1600 to -1699 bitmap band, and the unsupported-media code just
	 * above, -1750, inside the -1700 to -1799 status band, though neither belongs to those groups.
	 */
	public static final int EPS_ERR_CAN_NOT_RESET	= -1650;	// リセット失敗

	//<<<<<<<<<<<<<<<<<< プロパティ
	// (-1400 ～ -1449)	: ジョブプロパティ設定系
	public static final int EPS_ERR_INV_MEDIA_SIZE				= -1400;	// 用紙サイズ指定が不正
	public static final int EPS_ERR_INV_MEDIA_TYPE				= -1401;	// メディアタイプ指定が不正
	public static final int EPS_ERR_INV_PRINT_QUALITY			= -1403;	// 印刷品位指定が不正
	/**
	 * Source order does not follow value order here (-1403 comes before -1402), so check for a
	 * clash by value before adding a code.
	 */
	public static final int EPS_ERR_INV_BORDER_MODE				= -1402;	// 印刷モード指定（縁あり縁なし）が不正
	public static final int EPS_ERR_INV_COLOR_MODE				= -1404;	// カラーモード指定が不正
	public static final int EPS_ERR_INV_INPUT_RESOLUTION		= -1405;	// 入力解像度指定が不正
	public static final int EPS_ERR_INV_PRINT_DIRECTION			= -1406;	// 印刷方向（縦横）指定が不正
	public static final int EPS_ERR_INV_COLOR_PLANE				= -1407;	// カラープレーン指定が不正
	public static final int EPS_ERR_INV_PALETTE_SIZE			= -1408;	// 画像解析用のパレットサイズ指定が不正
	public static final int EPS_ERR_INV_PALETTE_DATA			= -1409;	// 画像解析用のパレットデータが不正
	public static final int EPS_ERR_INV_BRIGHTNESS				= -1410;	// 明るさ指定が不正
	public static final int EPS_ERR_INV_CONTRAST				= -1411;	// コントラスト指定が不正
	public static final int EPS_ERR_INV_SATURATION				= -1412;	// 彩度指定が不正
	/**
	 * -1413 to -1419 are unassigned; the margin codes restart at -1420.
	 */
	public static final int EPS_ERR_INV_TOP_MARGIN				= -1420;	// 上マージン指定が不正
	public static final int EPS_ERR_INV_LEFT_MARGIN				= -1421;	// 左マージン指定が不正
	public static final int EPS_ERR_INV_BOTTOM_MARGIN			= -1422;	// 下マージン指定が不正
	public static final int EPS_ERR_INV_RIGHT_MARGIN			= -1423;	// 右マージン指定が不正
	public static final int EPS_ERR_MARGIN_OVER_PRINTABLE_WIDTH	= -1424;	// マージン幅合計が印刷可能幅を越える
	public static final int EPS_ERR_MARGIN_OVER_PRINTABLE_HEIGHT= -1425;	// マージン高さ合計が印刷可能高さを越える
	public static final int EPS_ERR_INV_PAPER_SOURCE			= -1426;	// 給紙方法指定が不正
	public static final int EPS_ERR_INV_DUPLEX					= -1427;	// 片面/両面印刷指定が不正
	public static final int EPS_ERR_INV_FEED_DIRECTION			= -1428;	// 給紙方向指定が不正

	/**
	 * The -1431 to -1436 codes continue the property band after an unassigned gap at -1429 and
	 * -1430.
	 */
	public static final int ERR_INV_APF_ACT	= -1431; // アクション設定関数の引数が不正
	public static final int ERR_INV_APF_SHP	= -1432; // シャープネス設定関数の引数が不正
	public static final int ERR_INV_APF_RDE	= -1433; // 赤目補正設定関数の引数が不正

	public static final int ERR_INV_CD_INDIM	= -1434; //	内部画像系のパラメータが不正
	public static final int ERR_INV_CD_OUTDIM	= -1435; //	出力画像系のパラメータが不正

	public static final int ERR_INV_CMDTYPE	= -1436; //	通信コマンドが不正

	//<<<<<<<<<<<<<<<<<< プリンターステータス

	public static final int EPS_PRNST_IDLE			= 0;	// IDLE中
	public static final int EPS_PRNST_PRINTING		= 1;	// 印刷実行中
	public static final int EPS_PRNST_BUSY			= 2;	// BUSY	
	/**
	 * Printer-state values 0 to 4 reuse the numbers of the printer-error codes below (0 is both
	 * IDLE and NOERROR), so the two fields must not be mixed.
	 */
	public static final int PRNST_CANCELLING		= 3;	// PRINT_CANCEL中
	public static final int EPS_PRNST_ERROR			= 4;	// プリンタエラー発生
	
	// ----- プリンタエラーステータスコード　 -----
	public static final int EPS_PRNERR_NOERROR			= 0;	// エラーなし
	public static final int EPS_PRNERR_GENERAL			= 1;	// 汎用エラー（当面は使わない）
	public static final int EPS_PRNERR_FATAL			= 2;	// 回復不可。　※　問答無用で「サポート呼び出し」ね、の矛
	public static final int EPS_PRNERR_INTERFACE		= 3;	// listener等。ACKがとれない等。
	public static final int EPS_PRNERR_COVEROPEN		= 4;	// フロントカバーが開いているとか
	public static final int EPS_PRNERR_PAPERJAM			= 5;	// 紙詰まり
	public static final int EPS_PRNERR_INKOUT			= 6;	// インク切れ
	public static final int EPS_PRNERR_PAPEROUT			= 7;	// ペーパーエンプティ
	public static final int EPS_PRNERR_SIZE_TYPE_PATH	= 8;	// 用紙サイズ・パスのエラー
	public static final int PRNERR_SERVICEREQ			= 9;	// 原因を容易に特定できないエラー。要サポート対応エラー
	
	public static final int EPS_PRNERR_DOUBLEFEED		= 10;	// ２枚重なり
	public static final int EPS_PRNERR_INKCOVEROPEN		= 11;	// ＣＣカバーオープン
	public static final int EPS_PRNERR_NOTRAY			= 12;	// プリントトレーが完全に閉まらないときに
	public static final int EPS_PRNERR_CARDLOADING		= 13;	// カード装着中
	public static final int EPS_PRNERR_CARTRIDGEOVERFLOW= 14;	// カートリッジ満杯

	public static final int EPS_PRNERR_BATTERYVOLTAGE	= 15;	// プリンタ電池異常
	public static final int EPS_PRNERR_BATTERYTEMPERATURE = 16;	// プリンタ電池温度異常
	public static final int EPS_PRNERR_BATTERYEMPTY		= 17;	// プリンタ電池電池残量不足
	public static final int EPS_PRNERR_SHUTOFF			= 18;	// Pthuluが電源終了時
	public static final int EPS_PRNERR_NOT_INITIALFILL	= 19;	// サブタンク残量不足
	public static final int EPS_PRNERR_PRINTPACKEND		= 20;	// 電池パック終末
	
	public static final int PRNERR_SCANNEROPEN			= 21;	// スキャナカバーオープン
	public static final int EPS_PRNERR_CDRGUIDEOPEN		= 22;	// CD-Rガイドオープン
	public static final int PRNERR_CDDVDCONFIG			= 23;	// 照合成功(DVD用紙セット) Android用
	public static final int PRNERR_CDREXIST_MAINTE		= 24;	// 不良用紙と思われる存在あり Android用

	/**
	 * Device-error values resume at 100 and are declared out of order (106 to 108, then 102, 101,
	 * 100, 103 to 105); between 25 and 99, only the cancel codes 40 to 42 are used.
	 */
	public static final int PRNERR_CDGUIDECLOSE			= 106;
	public static final int EPS_PRNERR_JPG_LIMIT		= 107;	// JPG印刷時に71枚以上していした場合
	public static final int PRNERR_DISABEL_CLEANING		= 108;	// クリーニング禁止	

	public static final int EPS_PRNERR_COMM	= 102;		// プリンタと通信できない状態
	
	public static final int EPS_PRNERR_FACTORY 			= 101;	// ファクトリーモード実行中
	public static final int EPS_PRNERR_BUSY				= 100;
	
	// エラーコード 
	public static final int EPS_PRNERR_CEMPTY		= 103;	// インク残量不足
	public static final int EPS_PRNERR_CFAIL		= 104;	// インクリボン使用不可
	public static final int EPS_PRNERR_TRAYCLOSE	= 105;
	
	/**
	 * 40 to 42 sit in the gap between the two device-error runs, and the scanner table uses the
	 * same 40 and 42 for its cancel codes.
	 */
	public static final int EPS_JOB_CANCELED = 40;	// Job() is canceled in EPS_PrintJobProc_* function
	public static final int EPS_OUT_OF_BOUNDS = 41;	// margin size is over page area
	public static final int EPS_FIND_CANCELED = 42;

	/***** Printer ink status *****/
	public static final int EPS_INK_NOTPRESENT	= -1;
	/**
	 * Ink-state values are small negatives, well apart from the -1000-and-below call-failure
	 * codes, so magnitude alone tells the two kinds apart.
	 */
	public static final int EPS_INK_FAIL			= -2;
	public static final int EPS_INK_NOTAVAIL		= -3;
	public static final int EPS_INK_NOREAD		= -4;
}
