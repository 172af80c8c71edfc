package com.jalravik.app.deco;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalravik.app.artobjects.ArtPen;
import com.jalravik.app.artobjects.ArtStamp;
import com.jalravik.app.artobjects.ArtStampInfo;
import com.jalravik.app.artobjects.ArtText;
import com.jalravik.app.deco.actionlog.DecoLogData;
import com.jalravik.app.deco.actionlog.DecoLogManager;

import java.io.File;
import java.util.ArrayList;

public class EditActivity extends Activity implements View.OnClickListener,
		DialogInterface.OnDismissListener, DialogInterface.OnClickListener,
		DialogInterface.OnCancelListener, CommonButtonView.OnClickCommonButtonListener {

	// Intentの受け取りパラメータ
	public static final String PARAM_IN_IMAGE_URI = "InputImagePath";
	/**
	 * Read as a Uri in onCreate; its parent directory is created when missing, and its last path
	 * segment becomes mSaveFileName, so the saved file lands exactly at this path.
	 */
	public static final String PARAM_OUT_IMAGE_URI = "OutputImagePath";
	public static final String PARAM_RESOURCES = "Resources";

	// ダイアログのID
	private static final int DIALOG_PROGRESS = 0;
	/**
	 * An alert dialog is only built for this id while mErrorStringId is nonzero, and building it
	 * clears mErrorStringId back to 0, so each error message is shown at most once.
	 */
	private static final int DIALOG_ALERT = 1;
	public static final String LOG_TAG = "EditActivity";
	/**
	 * Bundle key for mEffectName; onSaveInstanceState stores only this string, and
	 * onRestoreInstanceState turns it back into mCurrentEffect.
	 */
	private static final String CRRENT_EFFECT = "CRRENT_EFFECT";

	// 1画素のByte数
	private static final int ARGB8888_PIXEL_SIZE = 4;

	// 対応拡張子
	private static final String JPG_EXTENSION_L = "jpg";
	/**
	 * isSupportedFile compares these against the lowercased text after the last dot, so "IMG.JPEG"
	 * matches here; only the png entry also sets mIsPng.
	 */
	private static final String JPEG_EXTENSION_L = "jpeg";
	private static final String JFIF_EXTENSION_L = "jfif";
	private static final String JPE_EXTENSION_L = "jpe";
	private static final String PNG_EXTENSION_L = "png";

	// 画像サイズの制限
	private static final int MAX_PICTURE_SIZE = 8192;
	/**
	 * PNG sources are limited by pixel area instead of by side length: width times height must not
	 * exceed this value, so 2400 x 2160 (exactly 5,184,000) passes while 3000 x 2000 (6,000,000)
	 * is rejected. Non-PNG sources are limited to 8192 per side instead.
	 */
	private static final int MAX_PICTURE_SIZE_PNG = 5184000;
	/**
	 * Smallest allowed side of the source, of the preview and of a confirmed trim in original
	 * pixels; a trim narrower than this is widened to it.
	 */
	private static final int MIN_PICTURE_SIZE = 64;

	/**
	 * Horizontal 0 to 100 bar that InitTask advances in steps of 10 through publishProgress; it is
	 * dismissed in InitTask.onPostExecute.
	 */
	private ProgressDialog mInitProgressDialog;

	// ボタン類ビュー
	private Button mTitleBarSave;
	/**
	 * Shown instead of mTitleBarSave while trimming (setType(1)); a click is routed to
	 * onClickCommonButton(3), which commits the trim.
	 */
	private Button mTitleBarTrimDecide;             // 範囲決定
	private ImageButton mSelectFace;
	private ImageButton mSelectEffect;

	private ImageButton mSelectStamp;               // メニュー・スタンプ編集
	private ImageButton mSelectFrame;               // メニュー・フレーム編集
	private ImageButton mSelectPaint;               // メニュー・手書き
	/**
	 * Starts ImageRotateTask, the same as common button 2.
	 */
	private ImageButton mImageLotate;

	// その他ビュー類
	private LinearLayout mMenuLayout;
	/**
	 * Created in InitTask and added to mImageLayout on the UI thread; its mEditor holds the photo,
	 * the art objects and undo state, and it is nulled by release() and onDestroy.
	 */
	private EditArtView mEditCanvas;                // お絵かき
	private RelativeLayout mImageLayout;
	private HorizontalMenuFace mMenuFace;
	private HorizontalMenuEffect mMenuEffect;
	private CommonButtonView mButtonView;

	/**
	 * The Application object cast to EffectApplication, so its rotate state, art objects and
	 * engine work memory outlive this activity; null until InitTask and again after release().
	 */
	private EffectApplication mEffectApp;

	// 各種オブジェクトメニュー
	private HorizontalMenuStamp mPaintMenuStamp;
	private HorizontalMenuFrame mPaintMenuFrame;
	private HorizontalMenuPen mPaintMenuPen;        // 手書きペン編集
	private HorizontalMenuText mPaintMenuText;      // テキスト編集

	// メインカスタムハンドラ
	private static Handler mHandler;                // ハンドラメッセージ

	// ハンドラメッセージ定数
	private static final int HANDLER_MSG_0 = 0;
	private static final int HANDLER_MSG_1 = 1;
	private static final int HANDLER_MSG_2 = 2; // セーブ後コールバック
	private static final int HANDLER_MSG_3 = 3; // エラー終了
	private static final int HANDLER_MSG_4 = 4; // お絵かきイベント再描画
	private static final int HANDLER_MSG_11 = 11; // お絵かき中のメモリ不足（EditArtView）
	private static final int HANDLER_MSG_12 = 12; // お絵かき中のエラー（EditArtView）

	/**
	 * Object scale for the landscape layout, set to mDrawingWidth_L / mDrawingWidth_P while the
	 * portrait scale is fixed at 1, so art objects keep their size relative to the photo when the
	 * device turns.
	 */
	private float mArtObjectSize_L;
	private int mDrawingWidth_L;  // 描画用データの幅(ランドスケープ)
	private int mDrawingHeight_L; // 描画用データの高さ(ランドスケープ)
	private float mArtObjectSize_P;
	private int mDrawingWidth_P;  // 描画用データの幅(ポートレート)
	private int mDrawingHeight_P; // 描画用データの高さ(ポートレート)

	// サイズ変更データ
	private double mDispWidth;              // 表示域・幅
	/**
	 * Together with mDispWidth, the size of EditImageLayout read once in InitTask in the
	 * orientation current then; getDrawingRect(int) exchanges the two when asked for the other
	 * orientation.
	 */
	private double mDispHeight;             // 表示域・高さ
	/**
	 * The entry of mArtObjectSize_L or mArtObjectSize_P chosen by changeArtObjectSize for the
	 * current orientation and rotate state.
	 */
	private float mArtObjectSize;
	/**
	 * Size of the area the photo is drawn in on screen; changeDrawingSize picks it from the _L and
	 * _P pairs and rounds it up to an even value.
	 */
	private int mDrawingWidth;   // 描画用データの幅　現在使われている向き
	private int mDrawingHeight;  // 描画用データの高さ　現在使われている向き


	// お絵かきコンテンツで選択している対象
	private static final int MODE_NONE = 0;
	private static final int MODE_EFFECT = 1;
	private static final int MODE_FACE = 2;
	private static final int MODE_PAINT = 3;
	private static final int MODE_PAINT_FRAME = 4;
	private static final int MODE_PAINT_STAMP = 5;
	private static final int MODE_PAINT_PEN = 6;
	private static final int MODE_PAINT_TEXT = 7;
	private static final int MODE_TRIMMING = 8;

	// 編集対象画像
	private String mFilePath; // 編集対象画像の絶対パス

	/**
	 * Width of the source in pixels rounded down to even; after a confirmed trim it becomes the
	 * trimmed width, and the save is done at this size.
	 */
	private int mOriginalWidth;             // 元画像幅　（トリム後）
	private int mOriginalHeight;    // 元画像高さ　（トリム後）
	/**
	 * Size of the working bitmap the effects run on, rounded up to even; ImageRotateTask swaps
	 * width and height on each rotation.
	 */
	private int mPreviewWidth;              // プレビュー用幅
	private int mPreviewHeight;     // プレビュー用高さ

	/**
	 * Held by ImageRotateTask, DeviceRotateTask and EffectTask while they change bitmaps, sizes
	 * and engine state, so two of them never interleave; the effect menu receives the same lock.
	 */
	private Object mEffectLock = new Object();

	// 初期化フラグ。起動後一回の初期化で行う場合に使用する
	private boolean mInitFlag = false;

	// 処理中アイコンが消えないように処理を分割するため必要
	private boolean mClickedFlag = false;

	// 顔検出したかどうかで変わるフラグ
	private boolean mResetFaceParamFlag = false;

	// EXIF保有フラグ
	private boolean mHasExifFlag = false;

	// 保存処理時のEXIF付加の有無フラグ（UploadDialogでの選択結果）
	private boolean mSaveExifFlag = false;

	/**
	 * String form of the chosen effect, NONE until the user picks one; PRETTY is never stored
	 * here.
	 */
	private String mEffectName; // エフェクト名
	private EffectApplication.Effect mCurrentEffect; // 各エフェクト番号
	/**
	 * Set in FrameTask.onPreExecute and cleared in its onPostExecute; while set, further frame
	 * selections are ignored so only one frame decode runs at a time.
	 */
	private boolean mFrameTaskRunningFlag = false;

	private String mSaveDirPath; // 保存用ディレクトリ
	private String mSaveFileName; // 保存用ファイル名
	/**
	 * Resource id of the message for DIALOG_ALERT; 0 means no message.
	 */
	private int mErrorStringId = 0;

	/**
	 * Preview-sized source for the effects, replaced after rotation and after trimming; the effect
	 * output is kept separately in mBitmapEffect so the source stays unmodified.
	 */
	private Bitmap mBitmapCurrent = null; // 編集中ビットマップ（顔処理前）
	private Bitmap mBitmapEffect = null; // エフェクト後の加工済みビットマップ

	// 切り抜き処理用
	private boolean mTrimFlg = false;
	private TrimView mTrimView = null; // 切り抜き処理ビュー
	/**
	 * Region of the source file in original pixels, initially the whole image (with width and
	 * height exchanged for orientations 5 to 8); trimming replaces it, and it is passed to
	 * decoding, to the heap estimates and to the final save.
	 */
	private Rect mTrimmingRect;      // 切り抜き矩形

	/**
	 * After a rotation this refers to the same bitmap as mBitmapCurrent.
	 */
	private Bitmap mBitmapRotate = null; // 回転後の加工済みビットマップ
	private String mRestoreEffectName; // 元のエフェクト名
	/**
	 * Holds the most recent output of runEffectEngine; release() and PictureSaveTask recycle it.
	 */
	private Bitmap bitmapOut = null;

	// 切り抜き処理用
	private int mTrimAdjustIdx;       // 調整値取得用インデックス
	/**
	 * Index 0 is 1 for a trim drawn in the orientation the trim view was opened in; index 1 is the
	 * ratio between the portrait and landscape drawing widths, used once the device has turned;
	 * mTrimAdjustIdx picks the one in force.
	 */
	private float[] mTrimAdjust       // 座標変換の調整値
	= new float[2];

	private boolean mNeedConfirmBack = false;
	private int mObjectsNum = 0;            // オブジェクト数保存用

	/**
	 * The most recently shown confirmation dialog; isBtnClickable refuses clicks while it is
	 * showing.
	 */
	private AlertDialog mAlertDialog = null;

	/**
	 * Set as a side effect of isSupportedFile in onCreate; it selects the decodePng path and the
	 * area limit for PNG sources.
	 */
	private boolean mIsPng = false; // png判定用
	private int[] mRestoreFaceParamState; // フェイスパラメータ
	// リストア用
	private int mJpegOrientation = -1; // JPEGのオリエンテーション
	/**
	 * Kept so DeviceRotateTask can re-lay it out while it is showing.
	 */
	private UploadDialog mUploadDialog = null; // アップセルダイアログ
	/**
	 * 0 means no error; onResume only restores the widgets while it is 0, and savePictureFile
	 * reports success only while it stays 0.
	 */
	private int mResultCode = 0; // 結果コード
	/**
	 * Set by PictureSaveTask from the gallery insertion and read by callbackSave to choose between
	 * success and CANCEL.
	 */
	private Uri mSavedUri = null;
	private Resources mResources; // リソース

	//--------------------------------------------------------------------
	// アクティビティ定義
	//--------------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Validates in order: input URI present, file exists and is a regular file, extension
		// supported, output URI present, output directory exists or can be created. Each failure
		// sets mResultCode and sends HANDLER_MSG_3 instead of finishing inline, so the activity
		// ends from the message loop after onCreate returns; heavy setup waits for window focus
		// because it needs the layout's measured size.
		LogFilter.d(LOG_TAG, "onCreate start");
		super.onCreate(savedInstanceState);

		// Must come before relateWidgetToID, since findViewById only finds views of the content
		// set here.
		setContentView(R.layout.edit_activity);

		// UIの取得
		relateWidgetToID();

		// 各種変数の初期化
		mMode = MODE_NONE; // デフォルトモード
		mErrorStringId = 0; // エラー文字列ID
		mSavedUri = null; // 保存後のURI
		mResources = getResources(); // レジソース

		// メインカスタムハンドラ
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages arrive from background tasks. HANDLER_MSG_3 is the exit for the error
				// paths, and mResultCode must be set before sending it; EditArtView reports its
				// drawing errors with 11 and 12.
				switch (msg.what) {
				case HANDLER_MSG_2: // セーブ後コールバック
					callbackSave();
					break;

				case HANDLER_MSG_3: // エラーファイナライズ
					removeDialog(DIALOG_PROGRESS);
					finishForResult(mResultCode, null);
					break;

				case HANDLER_MSG_4: // お絵かき再描画
					mEditCanvas.mEditor.doDraw();
					break;

				case HANDLER_MSG_11: // お絵かき中のメモリ不足
				case HANDLER_MSG_12: // お絵かき中のエラー
					// Code 11 becomes ERROR_OUT_OF_MEMORY and 12 becomes ERROR_GENERAL; both then
					// take the same exit as HANDLER_MSG_3.
					mResultCode = (msg.what == HANDLER_MSG_11) ? ResultCode.ERROR_OUT_OF_MEMORY : ResultCode.ERROR_GENERAL;
					removeDialog(DIALOG_PROGRESS);
					finishForResult(mResultCode, null);
					break;
				}
			}
		};

		// 加工履歴のログを収集するオブジェクトの初期化
		DecoLogManager.getInstance().init(this);

		// INTENTより 入力画像パスを取得
		Intent i = getIntent();
		// getExtras() is used without a null check, so the launching intent must carry extras; the
		// URI's path is then used as a plain file path.
		Uri imagePath = (Uri) i.getExtras().getParcelable(PARAM_IN_IMAGE_URI);

		// 入力画像パスがnullの場合エラー
		if (imagePath == null) {
			LogFilter.e(LOG_TAG, String.format("%s : null", PARAM_IN_IMAGE_URI));
			mResultCode = ResultCode.ERROR_INPUT_NONE;
			mHandler.sendEmptyMessage(HANDLER_MSG_3);
		} else {
			mFilePath = imagePath.getPath();
			LogFilter.d(LOG_TAG, String.format("%s : %s", PARAM_IN_IMAGE_URI,
					mFilePath)); // ログ出力

			// 画像パスに該当するファイルが存在しない、もしくはファイルでないならエラー
			File file = new File(mFilePath);
			// A path naming a directory fails isFile and is rejected as ERROR_INPUT_NONE, the same
			// as a missing file.
			if (!file.exists() || !file.isFile()) {
				LogFilter
				.e(LOG_TAG,
						String.format(
								"This file is impossible to read. (%s)",
								mFilePath)); // エラーログ出力
				mResultCode = ResultCode.ERROR_INPUT_NONE;
				mHandler.sendEmptyMessage(HANDLER_MSG_3);
			} else if (!isSupportedFile(mFilePath)) { // サポートされないタイプのファイルならエラー
				LogFilter.e(LOG_TAG,
						String.format(
								"This file is not supported. (%s)", mFilePath));
				mResultCode = ResultCode.ERROR_INPUT_FORMAT;
				mHandler.sendEmptyMessage(HANDLER_MSG_3);
			} else {
				// INTENTより 出力画像パスを取得
				i = getIntent();
				Uri sabePath = (Uri) i.getExtras().getParcelable(
						PARAM_OUT_IMAGE_URI);

				// 出力画像パスがnullの場合エラー
				if (sabePath == null) {
					LogFilter.e(LOG_TAG, String.format("%s : null",
							PARAM_OUT_IMAGE_URI));
					mResultCode = ResultCode.ERROR_OUTPUT_PATH;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
				} else {
					LogFilter.d(LOG_TAG, String.format("%s : %s",
							PARAM_OUT_IMAGE_URI, sabePath.getPath())); // ログ出力

					// 保存用ディレクトリ、ファイル名 取得・設定
					File fileObj = new File(sabePath.getPath());
					// The output path is split into a directory with a trailing separator and a
					// file name, so the save code can build the full path as mSaveDirPath +
					// mSaveFileName.
					File dirs = fileObj.getParentFile();
					// mkdirs is only attempted when the directory is missing; if it fails, the
					// result is ERROR_OUTPUT_PATH.
					if (!dirs.exists() && !dirs.mkdirs()) {
						LogFilter.e(
								LOG_TAG,
								String.format(
										"failed to create dirs. (%s)",
										dirs.getAbsolutePath())); // エラーログ出力
						mResultCode = ResultCode.ERROR_OUTPUT_PATH;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
					} else {
						// 存在するならそのまま格納する
						mSaveDirPath = dirs.getPath() + File.separator;
						// 画像のファイル名を取得
						mSaveFileName = fileObj.getName();

						LogFilter.d(LOG_TAG, "onCreate end");
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skipped once an error code is set, because HANDLER_MSG_3 is about to finish the
		// activity; otherwise the current mode's menu is shown again and the click guard is
		// cleared, undoing setWidgetInvisible.
		if (mResultCode == 0) {
			setWidgetVisible(); // ウィジェット表示
			mClickedFlag = false; // 処理中アイコンが消えないように処理を分割するため必要
		}
	}

	/**
	 * 初回のフォーカス取得時に初期化処理を行う。
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Setup waits for the first focus because InitTask reads the measured size of
			// EditImageLayout. InitTask sets mInitFlag as soon as its background work starts, so
			// later focus gains, such as after the progress dialog closes, only rebuild the menus.
			if (!mInitFlag) {
				mInitProgressDialog = new ProgressDialog(this);
				mInitProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mInitProgressDialog.setIndeterminate(false);
				mInitProgressDialog.setMax(100);
				mInitProgressDialog.setProgress(0);
				mInitProgressDialog.setCancelable(false);
				mInitProgressDialog.show();
	        	InitTask mTask = new InitTask();
				mTask.execute();
			} else {
				// Later focus gains rebuild the stamp, frame and effect menus, each only if it
				// still exists after release().
				if (mPaintMenuStamp != null)
					mPaintMenuStamp.reconstruct();
				if (mPaintMenuFrame != null)
					mPaintMenuFrame.reconstruct();
				if (mMenuEffect != null)
					mMenuEffect.reconstruct();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the effect name survives recreation; objects, trimming and rotation are not saved
		// here.
		outState.putString(CRRENT_EFFECT, mEffectName);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mEffectName = savedInstanceState.getString(CRRENT_EFFECT);
		mCurrentEffect = EffectApplication.Effect.toValueOfString(mEffectName);
	}

	@Override
	protected void onDestroy() {
		LogFilter.d(LOG_TAG, "onDestroy");

		mEditCanvas = null;

		super.onDestroy();
	}

	/***
	 * コンフィグレーション変更ハンドラ
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// 初期化前はOrientation取得のみ
		if (!mInitFlag) {
			// Before InitTask has started, only the new orientation is recorded; after that,
			// DeviceRotateTask resizes the drawing area and objects using the orientation passed
			// to it.
			mOrientation = newConfig.orientation;
		} else {
			DeviceRotateTask mTask = new DeviceRotateTask();
			mTask.execute(newConfig.orientation);
		}
	}

	// オリエンテーション縦/横判別フラグ
	private int mOrientation;

	/**
	 * Chooses the object scale for the device orientation newOri. When the rotate state is neither
	 * 1 nor 4, the photo's width and height are exchanged relative to the stored sizes, so the
	 * other orientation's scale is taken: in landscape with rotate state 1 the result is
	 * mArtObjectSize_L, and with a swapping state it is mArtObjectSize_P.
	 */
	private void changeArtObjectSize(int newOri) {
		if (newOri == Configuration.ORIENTATION_LANDSCAPE) {
			if ((mEffectApp.getRotate() != 1) &&
					(mEffectApp.getRotate() != 4)) {
				mArtObjectSize = mArtObjectSize_P;
			} else {
				mArtObjectSize = mArtObjectSize_L;
			}
		} else {
			if ((mEffectApp.getRotate() != 1) &&
					(mEffectApp.getRotate() != 4)) {
				mArtObjectSize = mArtObjectSize_L;
			} else {
				mArtObjectSize = mArtObjectSize_P;
			}
		}
	}

	/**
	 * Chooses the on-screen drawing size with the same rule as changeArtObjectSize: for rotate
	 * states 1 or 4 the stored pair for newOri is used as is, otherwise the other orientation's
	 * pair is used with width and height exchanged, e.g. portrait after a quarter turn uses
	 * mDrawingHeight_L x mDrawingWidth_L.
	 */
	private void changeDrawingSize(int newOri) {
		// 回転している場合はWとHを入れ替える
		if (newOri == Configuration.ORIENTATION_LANDSCAPE) {
			if ((mEffectApp.getRotate() != 1) &&
					(mEffectApp.getRotate() != 4)) {
				mDrawingWidth = mDrawingHeight_P;
				mDrawingHeight = mDrawingWidth_P;
			} else {
				mDrawingWidth = mDrawingWidth_L;
				mDrawingHeight = mDrawingHeight_L;
			}
		} else {
			if ((mEffectApp.getRotate() != 1) &&
					(mEffectApp.getRotate() != 4)) {
				mDrawingWidth = mDrawingHeight_L;
				mDrawingHeight = mDrawingWidth_L;
			} else {
				mDrawingWidth = mDrawingWidth_P;
				mDrawingHeight = mDrawingHeight_P;
			}
		}
		// 偶数に設定
		mDrawingWidth = (mDrawingWidth + 1) & (~1);
		// (n + 1) & ~1 rounds an odd size up and leaves an even one unchanged: 481 becomes 482 and
		// 480 stays 480; the width line above works the same way.
		mDrawingHeight = (mDrawingHeight + 1) & (~1);
	}

	/**
	 * 現在の画面で必要なViewをメンバ変数に取得。
	 */
	private void relateWidgetToID() {
		// 編集画面スイッチ
		mTitleBarSave = (Button) findViewById(R.id.title_bar_save);
		// Every cast here relies on the types declared in edit_activity; the drawing view is not
		// looked up because InitTask creates it in code.
		mTitleBarTrimDecide = (Button) findViewById(R.id.title_bar_trim_decide);
		mMenuLayout = (LinearLayout) findViewById(R.id.EditMenu);
		mSelectFace = (ImageButton) findViewById(R.id.select_face);
		mSelectEffect = (ImageButton) findViewById(R.id.select_effect);
		mImageLayout = (RelativeLayout) findViewById(R.id.EditImageLayout);
		mButtonView = (CommonButtonView) findViewById(R.id.EditCommonButton);
		mMenuEffect = (HorizontalMenuEffect) findViewById(R.id.EditMenuEffect);
		mMenuFace = (HorizontalMenuFace) findViewById(R.id.EditMenuFace);
		mSelectStamp = (ImageButton) findViewById(R.id.select_stamp);
		mSelectPaint = (ImageButton) findViewById(R.id.select_paint);
		mSelectFrame = (ImageButton) findViewById(R.id.select_frame);
		mImageLotate = (ImageButton) findViewById(R.id.image_lotate);

		// 各種オブジェクトメニュー
		mPaintMenuFrame = (HorizontalMenuFrame) findViewById(R.id.PaintMenuFrame);
		mPaintMenuStamp = (HorizontalMenuStamp) findViewById(R.id.PaintMenuStamp);
		mPaintMenuPen = (HorizontalMenuPen) findViewById(R.id.PaintMenuPen);
		mPaintMenuText = (HorizontalMenuText) findViewById(R.id.PaintMenuText);
	}

	/**
	 * 現在編集対象となっているモードのメニューを開く。
	 */
	private void setWidgetVisible() {
		// 共通ボタン
		mButtonView.setState(0);

		// 編集画面スイッチに従う
		switch (mMode) {
		// MODE_PAINT has no menu of its own and MODE_TRIMMING falls through to default, so in
		// those modes only the common buttons change.
		case MODE_NONE:
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_EFFECT:
			mMenuEffect.setVisibility(View.VISIBLE);
			break;
		case MODE_FACE:
			mMenuFace.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT:
			break;
		case MODE_PAINT_FRAME:
			mPaintMenuFrame.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_STAMP:
			mPaintMenuStamp.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_PEN:
			mPaintMenuPen.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_TEXT:
			mPaintMenuText.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * 共通ボタン以外を隠すように変更する。重い処理を実行するダイアログを表示する際に非アクティブ時の見た目が壊れるのを防ぐため。
	 */
	private void setWidgetInvisible() {
		// Called right before the save progress dialog is shown, so the menus cannot be used while
		// PictureSaveTask releases the bitmaps and menus behind them.
		mButtonView.setState(1);

		// 各種ウィジェットの選択状態に合わせて非表示にする
		switch (mMode) {
		case MODE_NONE:
			mMenuLayout.setVisibility(View.GONE);
			break;
		case MODE_EFFECT:
			mMenuEffect.setVisibility(View.GONE);
			break;
		case MODE_FACE:
			mMenuFace.setVisibility(View.GONE);
			break;
		case MODE_PAINT:
			break;
		case MODE_PAINT_FRAME:
			mPaintMenuFrame.setVisibility(View.GONE);
			break;
		case MODE_PAINT_STAMP:
			mPaintMenuStamp.setVisibility(View.GONE);
			break;
		case MODE_PAINT_PEN:
			mPaintMenuPen.setVisibility(View.GONE);
			break;
		case MODE_PAINT_TEXT:
			mPaintMenuText.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * クリックイベント
	 */
	@Override
	public void onClick(View v) {
		// 共通ボタン、顔補正・加工得タブ、アイコンボタンでクリックフラグ・ダイアログ状態をチェックして無視する
		if (isBtnClickable()) {
			// タイトルバーのボタンを連打されても無視するためフラグを立てる
			mClickedFlag = true;

			// Save and trim-decide clear the flag before delegating, because onClickCommonButton
			// checks isBtnClickable itself and would otherwise ignore the call.
			if (v.getId() == R.id.title_bar_save) {
				// 保存
				mClickedFlag = false; // 共通ボタンで処理を行うので連打チェックのフラグをもとに戻す
				onClickCommonButton(1);
			} else if (v.getId() == R.id.title_bar_trim_decide) {
				// トリム範囲決定
				mClickedFlag = false; // 共通ボタンで処理を行うので連打チェックのフラグをもとに戻す
				onClickCommonButton(3);
			} else if (v.getId() == R.id.select_face) {
				// 顔補正
				mMode = MODE_FACE;
				mMenuLayout.setVisibility(View.GONE);
				mMenuFace.setVisibility(View.VISIBLE);
				mRestoreEffectName = mEffectName;
				mRestoreFaceParamState = mMenuFace.getState();
				mNeedConfirmBack = false;
			} else if (v.getId() == R.id.select_effect) {
				// 加工
				mMode = MODE_EFFECT;
				mMenuLayout.setVisibility(View.GONE);
				mMenuEffect.setVisibility(View.VISIBLE);
				mRestoreEffectName = mEffectName;
				mRestoreFaceParamState = mMenuFace.getState();
				mNeedConfirmBack = false;
			} else if (v.getId() == R.id.select_paint) {
				// 手書き
				mMode = MODE_PAINT_TEXT;
				mMenuLayout.setVisibility(View.GONE);
				mPaintMenuText.setVisibility(View.VISIBLE);
				// The undo point is taken before the editor switches to the text object, and the
				// text menu's current color, typeface and mask are pushed so the first text
				// matches what the menu shows; the pen menu's onChangeMode listener uses the same
				// sequence.
				mEditCanvas.mEditor.setUndoPoint();
				mEditCanvas.mEditor.setEditObject(3);
				mEditCanvas.mEditor.setStringText(
						mPaintMenuText.getColor(), "",
						mPaintMenuText.getFontLogText());
				mEditCanvas.mEditor.setStringParam(
						mPaintMenuText.getColor(), mPaintMenuText.getTypeface(),
						mPaintMenuText.getMaskFilter(), mPaintMenuText.getFontLogText());
				mEditCanvas.mEditor
				.setEditObjectSize(5);
				mObjectsNum = mEditCanvas.mEditor.getObjectsNum();

				mNeedConfirmBack = false;
			} else if (v.getId() == R.id.select_frame) {
				// フレーム
				mMode = MODE_PAINT_FRAME;
				// Frame mode only opens the menu; a frame is applied later by FrameTask when the
				// menu reports a selection.
				mMenuLayout.setVisibility(View.GONE);
				mPaintMenuFrame.setVisibility(View.VISIBLE);
			} else if (v.getId() == R.id.select_stamp) {
				// スタンプ
				mMode = MODE_PAINT_STAMP;
				mMenuLayout.setVisibility(View.GONE);
				mPaintMenuStamp.setVisibility(View.VISIBLE);
				// Same order as text mode: undo point first, then the stamp object with the stamp
				// menu's current graphic and size.
				mEditCanvas.mEditor.setUndoPoint();
				mEditCanvas.mEditor
				.setEditObject(1);
				mEditCanvas.mEditor.setStampInfo(mPaintMenuStamp
						.getStampInfo());
				mEditCanvas.mEditor.setEditObjectSize(mPaintMenuStamp.getSize());
				mObjectsNum = mEditCanvas.mEditor.getObjectsNum();

				mNeedConfirmBack = false;
			} else if (v.getId() == R.id.image_lotate) {
				// Rotation runs in ImageRotateTask, which holds mEffectLock while it swaps sizes
				// and bitmaps.
				ImageRotateTask mTask = new ImageRotateTask();
				mTask.execute();
			}
			mClickedFlag = false; // 処理中アイコンが消えないように処理を分割するため必要
		}
	}

	/**
	 * 戻るボタン。
	 */
	@Override
	public void onBackPressed() {
		// 共通ボタン、顔補正・加工得タブ、アイコンボタンでクリックフラグ・ダイアログ状態をチェックして無視する
		if (isBtnClickable()) {
			// 共通ボタンを再描画
			setWidgetVisible();

			switch (mMode) {
			case MODE_NONE:
				// The click guard stays set while the confirmation is open; Cancel and No clear
				// it, while Yes runs back(), which in MODE_NONE finishes with CANCEL.
				mClickedFlag = true;
				if (isEdited()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.confirm_finish); // Finish確認　
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mClickedFlag = false; // 加工画面でアイコンが戻らなくなるのでクリックフラグをけす
						}
					});
					builder.setNegativeButton(R.string.no_btn,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							mClickedFlag = false; // 加工画面でアイコンが戻らなくなるのでクリックフラグをけす
						}
					});
					builder.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							back();
						}
					});

					// Stored so isBtnClickable sees the dialog showing and ignores further taps.
					mAlertDialog = null;
					mAlertDialog = builder.create();
					mAlertDialog.show();
				} else {
					back();
				}

				break;
			case MODE_EFFECT:
			case MODE_FACE:
			case MODE_PAINT: // 手書き（メニュー選択）
			case MODE_PAINT_FRAME: // フレーム
				back();
				break;
			case MODE_PAINT_STAMP: // スタンプ(スタンプ・スタンプ編集メニュー）
			case MODE_PAINT_PEN: // 手書き（ペン編集）
			case MODE_PAINT_TEXT: // 手書き（テキスト編集）
				// Object modes first end the editor's selection frame, so no half-moved object is
				// left selected when the menu closes.
				mEditCanvas.mEditor.stopLayoutEdit();
				back();
				break;
			// Leaving trimming asks first; No has no listener and simply closes, while Yes runs
			// back(), which removes the trim view and runs checkHeapSize without applying the
			// trim.
			case MODE_TRIMMING: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_trimming_cancel);
				builder.setNegativeButton(R.string.no_btn, null);
				builder.setPositiveButton(R.string.yes_btn,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						back();
					}
				});

				mAlertDialog = null;
				mAlertDialog = builder.create();
				mAlertDialog.show();
			}
			break;
			default:
				break;
			}

		}
	}

	/**
	 * Returns the drawing rectangle for orientation ori: when ori differs from the current
	 * configuration's orientation, the stored display width and height are exchanged before
	 * centring, which lets ImageRotateTask compute rectangles for mOrientation.
	 */
	private Rect getDrawingRect(int ori) {
		int dispWidth = (int) mDispWidth;
		int dispHeight = (int) mDispHeight;

		Configuration config = getResources().getConfiguration();
		if (config.orientation != ori) {
			dispWidth = (int) mDispHeight;
			dispHeight = (int) mDispWidth;
		}
		return _getDrawingRect(ori, dispWidth, dispHeight);
	}

	/**
	 * Uses the stored display size as is, with the configuration's current orientation.
	 */
	private Rect getDrawingRect() {
		int dispWidth = (int) mDispWidth;
		int dispHeight = (int) mDispHeight;

		Configuration config = getResources().getConfiguration();
		return _getDrawingRect(config.orientation, dispWidth, dispHeight);
	}

	/**
	 * Centres mDrawingWidth x mDrawingHeight in the display and clamps any side larger than the
	 * display to the full display side; both branches give the same result and differ only in
	 * order. Example: display 720 x 1000 with drawing 720 x 540 gives left 0, right 720, top 500 -
	 * 270 = 230 and bottom 770.
	 */
	private Rect _getDrawingRect(int orientation, int dispWidth, int dispHeight) {
		int left, right, top, bottom;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mDrawingWidth > dispWidth) {
				left = 0;
				right = dispWidth;
			} else {
				left = dispWidth / 2 - mDrawingWidth / 2;
				right = left + mDrawingWidth;
			}
			if (mDrawingHeight > dispHeight) {
				top = 0;
				bottom = dispHeight;
			} else {
				top = dispHeight / 2 - mDrawingHeight / 2;
				bottom = top + mDrawingHeight;
			}
		} else {
			if (mDrawingHeight > dispHeight) {
				top = 0;
				bottom = dispHeight;
			} else {
				top = dispHeight / 2 - mDrawingHeight / 2;
				bottom = top + mDrawingHeight;
			}
			if (mDrawingWidth > dispWidth) {
				left = 0;
				right = dispWidth;
			} else {
				left = dispWidth / 2 - mDrawingWidth / 2;
				right = left + mDrawingWidth;
			}
		}
		Rect ret = new Rect(left, top, right, bottom);
		return ret;
	}

	/**
	 * Size in KB of the source as an uncompressed ARGB8888 bitmap: 4000 x 3000 gives 48,000,000 /
	 * 1024 = 46,875. The product is formed in int, which fits because sides are at most 8192: 8192
	 * x 8192 x 4 is 268,435,456.
	 */
	private float getImageSizeByPath() {
		float imgSize = 0;

		// 画像サイズの計算（KB）
		imgSize = (float) (mOriginalWidth * mOriginalHeight * ARGB8888_PIXEL_SIZE) / 1024;
		return imgSize;
	}

	/**
	 * エフェクト処理実行
	 */
	private void doEffect(EffectApplication.Effect e) {
		// Replaces the effect output: the old mBitmapEffect is recycled first, then the engine's
		// new bitmap becomes the editor's base photo and all objects are drawn over it. Every
		// shown caller calls mEffectApp.prepare with the preview size, effect name and face params
		// just before this; exceptions are only printed, while engine failures are reported inside
		// runEffectEngine.
		try {
			// 編集中ビットマップデータの掃除
			if (mBitmapEffect != null) {
				mBitmapEffect.recycle();
				mBitmapEffect = null;
			}

			// エフェクト実行
			Bitmap bmp = null;
			bmp = runEffectEngine(e.toString()); // エフェクト処理を行う

			// エフェクトをかけた画像を画面表示させる
			if (bmp != null) {
				mBitmapEffect = bmp;
				mEditCanvas.mEditor.setBasePhoto(mBitmapEffect, true);
				mEditCanvas.mEditor.drawAllObjects();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * エフェクトエンジン起動
	 * <p />
	 * プレビュー・編集用　エフェクト実行
	 *
	 * @param strEffectName
	 *            エフェクト名
	 * @return Bitmap
	 */
	private Bitmap runEffectEngine(String strEffectName) {
		// Runs the engine on mBitmapCurrent with whatever prepare last set up; on OutOfMemoryError
		// or another exception it sets the error code and sends HANDLER_MSG_3, and the value of
		// bitmapOut is returned either way.
		try {
			bitmapOut = mEffectApp.effect(mBitmapCurrent);
		} catch (OutOfMemoryError e) {
			mErrorStringId = R.string.out_of_memory;
			mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
			mHandler.sendEmptyMessage(HANDLER_MSG_3);
		} catch (Exception e) {
			mErrorStringId = R.string.general_error;
			mResultCode = ResultCode.ERROR_GENERAL;
			mHandler.sendEmptyMessage(HANDLER_MSG_3);
		}
		return bitmapOut;
	}

	/**
	 * ダイアログを閉じる
	 */
	public void onDismiss(DialogInterface dlg) {
		// 共通ボタンを再描画
		setWidgetVisible();
		mClickedFlag = false; // 処理中アイコンが消えないように処理を分割するため必要
	}


	/**
	 * HANDLER_MSG_2 is only sent when savePictureFile reported success; if the gallery insertion
	 * still produced no URI, the activity ends with CANCEL instead of 0.
	 */
	private void callbackSave() {
		removeDialog(DIALOG_PROGRESS); // ダイアログを閉じる

		if (mSavedUri != null) { // 保存できた場合
			finishForResult(0, mSavedUri);
		} else { // 保存できなかった場合
			finishForResult(ResultCode.CANCEL, null);
		}
	}

	/**
	 * エラーダイアログのボタン押下
	 */
	public void onClick(DialogInterface dialog, int which) {
		// The error dialog's button and cancellation both end with code 0 and no URI, which in
		// finishForResult still attaches the decoration log.
		finishForResult(0, null);
	}

	/**
	 * エラーダイアログのキャンセル
	 */
	public void onCancel(DialogInterface dialog) {
		finishForResult(0, null);
	}

	/**
	 * 保存処理中ダイアログ
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs created here are cached by Activity under their id; the handler and callbackSave
		// call removeDialog(DIALOG_PROGRESS) so a later showDialog builds a fresh one.
		Dialog ret = null;
		switch (id) {
		case DIALOG_PROGRESS:
			// ダイアログを作ってリターン
			ArtProgressDialog dlg1 = new ArtProgressDialog(this,
					mResources.getString(R.string.execute_save_process)); // 編集中・処理中　
			ret = dlg1;
			break;
		case DIALOG_ALERT:
			if (mErrorStringId != 0) {
				ArtAlertDialog dlg2 = new ArtAlertDialog(this,
						mResources.getString(mErrorStringId));
				dlg2.setButton(mResources.getString(R.string.ok_btn), this); // ok
				dlg2.setOnCancelListener(this);
				ret = dlg2;
				mErrorStringId = 0;
			}
			break;
		}
		return ret;
	}

	/**
	 * 保存実行に必要なタスク準備を行う
	 */
	private void doSavePicture() {
		// 加工履歴情報を作成
		createDecoLog();

		// Three paths: when the native estimate is larger than the total heap, only an information
		// dialog is shown; when check_heapsize4save fails, the user is asked and Yes continues
		// with the disk checks; otherwise the disk checks run at once. The decoration log is built
		// first, whichever path is taken.
		if (isValidImage(mFilePath)) { // 画像サイズ予測で保存できない場合
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.non_memory);
			builder1.setNegativeButton(R.string.yes_btn, null);

			mAlertDialog = null;
			mAlertDialog = builder1.create();
			mAlertDialog.show();
		} else if (!check_heapsize4save(mFilePath)) { // Java heap不足エラー（確認ダイアログ実行）
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.shortage_memory);
			// Cancelの時の処理
			builder.setNegativeButton(R.string.no_btn, null);
			// OKの時の処理
			builder.setPositiveButton(R.string.yes_btn,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// The Yes branch repeats the same checks as the direct path further down: the
					// save directory must still exist, and the image estimate must fit the free
					// space.
					if (!new File(mSaveDirPath).exists()) {
						mErrorStringId = R.string.sd_not_found;
						mResultCode = ResultCode.ERROR_OUTPUT_PATH;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
					} else {
						// 画像サイズの計算
						float availSpace = EffectApplication
								.getAvailableSpace(mSaveDirPath);
						float imgSize = getImageSizeByPath();
						// 空き容量不足の場合
						if ((float) Float.compare(imgSize, availSpace) > 0) {
							LogFilter.d("TEST", "#### SHOW DIALOG!!");
							mErrorStringId = R.string.not_enough_memory;
							mResultCode = ResultCode.ERROR_OUTPUT_SAVE;
							mHandler.sendEmptyMessage(HANDLER_MSG_3);
						} else {
							// 暫定ダイアログ表示
							showDialog(DIALOG_PROGRESS);
							// 加工中以下ボタンを無効
							setWidgetInvisible();
							// SD書き込みタスク
							PictureSaveTask mTask = new PictureSaveTask();
							mTask.execute();
						}
					}
				}
			});

			mAlertDialog = null;
			mAlertDialog = builder.create();
			mAlertDialog.show();
		} else { // Java heapが足りている
			// The directory can vanish after onCreate created it, so it is checked again; a
			// missing one ends with ERROR_OUTPUT_PATH and the sd_not_found message id.
			if (!new File(mSaveDirPath).exists()) { // エラーチェック
				mErrorStringId = R.string.sd_not_found;
				mResultCode = ResultCode.ERROR_OUTPUT_PATH;
				mHandler.sendEmptyMessage(HANDLER_MSG_3);
			} else {
				// 画像サイズの計算
				float availSpace = EffectApplication.getAvailableSpace(mSaveDirPath);
				float imgSize = getImageSizeByPath();
				// 空き容量不足の場合
				if ((float) Float.compare(imgSize, availSpace) > 0) {
					LogFilter.d("TEST", "#### SHOW DIALOG!!");
					mErrorStringId = R.string.not_enough_memory;
					mResultCode = ResultCode.ERROR_OUTPUT_SAVE;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
				} else {
					// 暫定ダイアログ表示
					showDialog(DIALOG_PROGRESS);
					// 加工中以下ボタンを無効
					setWidgetInvisible();

					// SD書き込みタスク
					PictureSaveTask mTask = new PictureSaveTask();
					// The progress dialog and hidden menus stay until callbackSave or an error
					// message finishes the activity, since nothing in the save path restores them.
					mTask.execute();
				}
			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume and search keys are consumed by returning true without calling super, so they
		// have no effect on this screen; every other key goes through normal dispatch.
		boolean overslaugh = false;

		int key_code = event.getKeyCode();

		switch (key_code) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_SEARCH:
			overslaugh = true;
			break;
		}

		return overslaugh ? overslaugh : super.dispatchKeyEvent(event);
	}

	/**
	 * アクティビティへ返り値を返してアクティビティ終了
	 *
	 * @param ver
	 *            アクティビティの返り値
	 * @param saveUri
	 *            保存先URI
	 */
	private void finishForResult(int ver, Uri saveUri) {
		// 加工処理の後始末
		if (mEffectApp != null) {
			// The engine lives in the Application object and outlives this activity, so its effect
			// parameters are reset before leaving.
			mEffectApp.initializeEffectParam();
		}

		LogFilter.d(LOG_TAG, String.format(
				"finishForResult : result = 0x%08X, uri = %s", ver,
				saveUri == null ? "null" : saveUri.toString())); // ログ出力

		// 結果によってアクティビティの返り値設定
		Intent ret = getIntent();
		// CANCEL returns the launching intent unchanged; 0 attaches the decoration log as
		// "deco_log" and the saved URI, which can be null; any other code is only logged.
		switch (ver) {
		case ResultCode.CANCEL:
			break; // なにもしない

		case 0: {
			// 返却値のセット
			DecoLogData data = DecoLogManager.getInstance().getDecoLogData();
			ret.putExtra("deco_log", data);
			ret.setData(saveUri);
		}
		break;

		default:
			LogFilter.e(LOG_TAG,
					String.format("finishForResult : result = 0x%08X", ver)); // ログ出力
			break;
		}

		// アクティビティを終了
		release();
		// release() runs first, so mBitmapCurrent, mBitmapEffect, bitmapOut, the menus,
		// mEditCanvas and mEffectApp are released and nulled before the result is set.
		setResult(ver, ret);
		finish();
	}

	/**
	 * 1つまえの画面に戻る。
	 */
	private void back() {
		// Goes up one level in the current mode: MODE_NONE ends the activity with CANCEL, object
		// modes also reset the editor's edit object to 0, and MODE_PAINT hides both the text and
		// pen menus.
		switch (mMode) {
		case MODE_NONE:
			finishForResult(ResultCode.CANCEL, null);
			break;
		case MODE_EFFECT:
			mMode = MODE_NONE;

			mMenuEffect.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);

			break;
		case MODE_FACE:
			mMode = MODE_NONE;

			mMenuFace.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT: // 手書き（メニュー選択）
			mMode = MODE_NONE;

			mPaintMenuText.setVisibility(View.GONE);
			mPaintMenuPen.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_FRAME: // フレーム(フレーム選択メニュー）
			mMode = MODE_NONE;

			mPaintMenuFrame.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_STAMP: // スタンプ(スタンプ・スタンプ編集メニュー）
			mMode = MODE_NONE;

			mEditCanvas.mEditor.setEditObject(0);
			mPaintMenuStamp.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_PEN: // 手書き（ペン編集）
			mMode = MODE_NONE;

			mEditCanvas.mEditor.setEditObject(0);
			mPaintMenuPen.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_PAINT_TEXT: // 手書き（テキスト編集）
			mMode = MODE_NONE;

			mEditCanvas.mEditor.setEditObject(0);
			mPaintMenuText.setVisibility(View.GONE);
			mMenuLayout.setVisibility(View.VISIBLE);
			break;
		case MODE_TRIMMING: // 切り抜き
			// The trim view is removed from the layout before it is released; the standard buttons
			// then come back and checkHeapSize runs. A confirmed trim also ends here, because
			// onClickCommonButton(3) calls back() while still in MODE_TRIMMING.
			mImageLayout.removeView(mTrimView);
			mTrimView.release();
			mTrimView = null;

			mMode = MODE_NONE;
			mButtonView.setType(0);
			setType(0);

			mMenuLayout.setVisibility(View.VISIBLE);

			// 画像サイズ予測でエラーの場合はダイアログ表示
			checkHeapSize();
			break;
		}
	}

	/**
	 * Unlike doSavePicture, these dialogs can end the activity: the non_memory dialog's only
	 * button finishes with CANCEL, and on the shortage dialog No finishes while Yes keeps editing.
	 * Nothing is shown when both estimates pass.
	 */
	private void checkHeapSize() {
		// **********************************************************
		// メモリー量の予想（表示サイズに依存する可変のメモリー厚み）
		// **********************************************************
		if (isValidImage(mFilePath)) { // 画像サイズ予測で保存できない場合
			// ダイアログを表示した後アクティビティを終了する。
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(R.string.non_memory);
			builder1.setNegativeButton(R.string.yes_btn,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					finishForResult(ResultCode.CANCEL, null);
				}
			});

			mAlertDialog = null;
			mAlertDialog = builder1.create();
			mAlertDialog.show();
		} else if (!check_heapsize4save(mFilePath)) { // Java heap不足エラー（確認ダイアログ実行）
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.shortage_memory);
			// Cancelの時の処理
			builder.setNegativeButton(R.string.no_btn,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					finishForResult(ResultCode.CANCEL, null);
				}
			});
			// OKの時の処理
			builder.setPositiveButton(R.string.yes_btn, null);

			mAlertDialog = null;
			mAlertDialog = builder.create();
			mAlertDialog.show();
		}
	}

	// 編集内容をリセットする
	private void reset() {
		// スタンプと、フレーム、エフェクト、顔補正をリセット
		mNeedConfirmBack = false;
		// Clears the frame, face settings, effect and every art object, then regenerates the
		// preview with effect NONE and takes a new undo point; rotation state and trimming are
		// kept. mResetFaceParamFlag makes the next effect choice pass the face parameters again.
		mPaintMenuFrame.reset(); // フレームリセット
		mEditCanvas.mEditor.setFrame(null);
		mMenuFace.reset(); // 顔補正リセット
		mResetFaceParamFlag = true;

		mEffectName = EffectApplication.Effect.NONE.toString();
		mCurrentEffect = EffectApplication.Effect.toValueOfString(mEffectName);
		mMenuEffect.setFocus(EffectApplication.Effect.NONE.toString()); // エフェクトリセット

		mObjectsNum = 0;
		mEffectApp.deleteAllObjects();

		// オフスクリーンにコピー
		mEffectApp.prepare(mPreviewWidth, mPreviewHeight, mEffectName,
				mMenuFace.getParams());
		doEffect(mCurrentEffect);
		mEffectApp.release2();
		mEditCanvas.mEditor.setUndoPoint();

		// 編集画面を再描画
		mImageLayout.invalidate();
	}

	/**
	 * 共通ボタンのクリックイベント
	 *
	 * @param id
	 *            押されたボタン
	 */
	public void onClickCommonButton(int id) {

		// 共通ボタン、顔補正・加工得タブ、アイコンボタンでクリックフラグ・ダイアログ状態をチェックして無視する
		if (isBtnClickable()) {
			// 連打されても無視するためフラグを立てる
			mClickedFlag = true;

			// Ids: 0 reset, 1 save, 2 rotate, 3 confirm trim, 4 reset the trim frame. The flag is
			// cleared again at the end, before any dialog or task started here completes.
			switch (id) {
			// Reset only asks when isEdited reports a change; with no edits the press only ends
			// the current selection.
			case 0:// リセットボタン
				mEditCanvas.mEditor.stopLayoutEdit();

				// 編集が行われている場合
				if (isEdited()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.confirm_reset);
					builder.setNegativeButton(R.string.no_btn, null);
					builder.setPositiveButton(R.string.yes_btn,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							reset(); // リセット
						}
					});

					mAlertDialog = null;
					mAlertDialog = builder.create();
					mAlertDialog.show();
				}
				break;

			case 1: // セーブボタン
				mEditCanvas.mEditor.stopLayoutEdit();

				// アップセルを表示させる
				mUploadDialog = new UploadDialog(this, mHasExifFlag,
						new UploadDialog.OnUploadDialogExitListener() {
					public void onUploadDialogExit(boolean isUpload,
							boolean withExif) {
						// Only the upload choice continues; its EXIF choice is stored for
						// saveEditPicture.
						if (isUpload) {
							// EXIF付加の有無を渡す
							mSaveExifFlag = withExif;
							doSavePicture();
						}
					}
				});

				mUploadDialog.show();
				break;

			case 2: // 回転
			{
				ImageRotateTask mTask = new ImageRotateTask();
				mTask.execute();
			}
			break;
			case 3: // 範囲決定
			{
				// Maps the trim frame from preview coordinates to original pixels by the
				// original/preview ratio divided by the orientation adjustment. Example: original
				// 4000 x 3000, preview 1000 x 750 and adjustment 1 give a factor of 4, so a frame
				// left of 100 becomes 400.
				mTrimmingRect = mTrimView.getTrimRect();

				// 取得した座標を元画像に合わせる処理
				float scale_w = (float) mOriginalWidth / mPreviewWidth;
				float scale_h = (float) mOriginalHeight / mPreviewHeight;
				int left = Math.round(
						mTrimmingRect.left * scale_w / mTrimAdjust[mTrimAdjustIdx]);
				int top = Math.round(
						mTrimmingRect.top * scale_h / mTrimAdjust[mTrimAdjustIdx]);
				int right = Math.round(
						mTrimmingRect.right * scale_w / mTrimAdjust[mTrimAdjustIdx]);
				int bottom = Math.round(
						mTrimmingRect.bottom * scale_h / mTrimAdjust[mTrimAdjustIdx]);

				// Enforced in original pixels by moving the right or bottom edge: left 400 and
				// right 440 become 400 and 464.
				if (right - left < MIN_PICTURE_SIZE)
					right = left + MIN_PICTURE_SIZE;
				if (bottom - top < MIN_PICTURE_SIZE)
					bottom = top + MIN_PICTURE_SIZE;

				// 回転情報を元に座標を修正
				int r_width = right - left;  // 切り抜き後の横幅
				int r_height = bottom - top; // 切り抜き後の縦幅
				// Maps the trim, computed on the displayed image, back onto the file's stored
				// layout for its JPEG orientation, per the branch comments. Example for 3 or 4
				// with original 4000 x 3000 and trim 400..1200 by 300..900: left 2800, top 2100,
				// right 3600, bottom 2700.
				switch (mJpegOrientation) {
				case 3:
				case 4:
					// 180回転
					mTrimmingRect.left = mOriginalWidth -
							(left + r_width);
					mTrimmingRect.top = mOriginalHeight -
							(top + r_height);
					mTrimmingRect.right = mOriginalWidth -
							left;
					mTrimmingRect.bottom = mOriginalHeight -
							top;
					break;
				case 5:
				case 8:
					// 左回転
					mTrimmingRect.left = mOriginalHeight -
							(top + r_height);
					mTrimmingRect.top = left;
					mTrimmingRect.right = mOriginalHeight -
							top;
					mTrimmingRect.bottom = left + r_width;
					break;
				case 6:
				case 7:
					// 右回転
					mTrimmingRect.left = top;
					mTrimmingRect.top = mOriginalWidth -
							(left + r_width);
					mTrimmingRect.right = top + r_height;
					mTrimmingRect.bottom = mOriginalWidth -
							left;
					break;
				default:
					// 回転していない場合
					mTrimmingRect.left = left;
					mTrimmingRect.top = top;
					mTrimmingRect.right = right;
					mTrimmingRect.bottom = bottom;
					break;
				}

				// The trimmed size becomes the new original size rounded down to even, e.g. 801 x
				// 601 becomes 800 x 600; every size below is recomputed from it as in InitTask.
				mOriginalWidth = r_width & ~1;
				mOriginalHeight = r_height & ~1;

				// サイズの再設定
				Configuration config = getResources().getConfiguration();
				mOrientation = config.orientation;

				float display_w = (float) mDispWidth;
				float display_h = (float) mDispHeight;
				float scale;

				// The larger ratio makes the image fit the display. Example: display 1080 x 1500
				// and trimmed 800 x 600 give ratios 0.741 and 0.4, so the drawing size is 1080 x
				// 810; a trim smaller than the display is scaled up.
				scale_w = mOriginalWidth / display_w;
				scale_h = mOriginalHeight / display_h;
				scale = Math.max(scale_w, scale_h);

				// The current orientation's sizes use the display as is; the other orientation's
				// use it with width and height exchanged, and the preview takes the current
				// orientation's size.
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) // 横
				{
					mDrawingWidth_L = (int) (mOriginalWidth / scale);
					mDrawingHeight_L = (int) (mOriginalHeight / scale);

					// 縦モードのときのサイズ
					scale_w = mOriginalWidth / display_h;
					scale_h = mOriginalHeight / display_w;
					scale = Math.max(scale_w, scale_h);

					mDrawingWidth_P = (int) (mOriginalWidth / scale);
					mDrawingHeight_P = (int) (mOriginalHeight / scale);

					mPreviewWidth = mDrawingWidth_L;
					mPreviewHeight = mDrawingHeight_L;
				} else // 縦
				{
					mDrawingWidth_P = (int) (mOriginalWidth / scale);
					mDrawingHeight_P = (int) (mOriginalHeight / scale);

					// 横モードのときのサイズ
					scale_w = mOriginalWidth / display_h;
					scale_h = mOriginalHeight / display_w;
					scale = Math.max(scale_w, scale_h);

					mDrawingWidth_L = (int) (mOriginalWidth / scale);
					mDrawingHeight_L = (int) (mOriginalHeight / scale);

					mPreviewWidth = mDrawingWidth_P;
					mPreviewHeight = mDrawingHeight_P;
				}
				// The engine's parameters are retargeted to the new preview size before anything
				// is decoded.
				mPreviewWidth = (mPreviewWidth + 1) & (~1);
				mPreviewHeight = (mPreviewHeight + 1) & (~1);
				mEffectApp.setTargetSizeForParams(mPreviewWidth, mPreviewHeight);

				// 配置座標を設定
				mArtObjectSize_P = 1;
				// Same rule as in InitTask: portrait scale 1, landscape scale the ratio of the two
				// drawing widths.
				mArtObjectSize_L = mDrawingWidth_L / (float) mDrawingWidth_P;
				changeDrawingSize(mOrientation);
				changeArtObjectSize(mOrientation);

				// 画像の変換等を行う
				if (mBitmapCurrent != null) {
					// The old preview is dropped before the trimmed region is decoded into a new
					// one.
					mBitmapCurrent.recycle();
					mBitmapCurrent = null;
				}

				try {
					int ret;

					// PNGs are decoded shrunk by a power of two chosen from the smaller of the two
					// trim/preview ratios: below 2 none, 2 to 4 half, 4 to 8 a quarter, 8 and up
					// an eighth. Example: a 3200 x 2400 trim with preview 800 x 600 has ratio 4,
					// so shrink is 2 and s is 4.
					if (mIsPng) {

						int shrink = 0;
						float decode_scale = 1.0f;

						// 縮小率を決定
						decode_scale = Math.min(
								(float) mTrimmingRect.width() / mPreviewWidth,
								(float) mTrimmingRect.height() / mPreviewHeight);

						if (2.0f <= decode_scale &&
								decode_scale < 4.0f) {
							shrink = 1;
						} else if (4.0f <= decode_scale &&
								decode_scale < 8.0f) {
							shrink = 2;
						} else if (8.0f <= decode_scale) {
							shrink = 3;
						}

						int s = 1 << shrink;

						// Ceiling division so no source pixel is cut off: width 801 with s = 4
						// gives (801 + 3) / 4 = 201.
						int scaled_w = (mTrimmingRect.width() + (s - 1)) / s;
						int scaled_h = (mTrimmingRect.height() + (s - 1)) / s;

						// バッファの確保
						mBitmapCurrent = Bitmap.createBitmap(scaled_w, scaled_h,
								Bitmap.Config.ARGB_8888);

						ret = mEffectApp.decodePng(mFilePath,
								mBitmapCurrent,
								mTrimmingRect, // 解像度変換する画像の矩形
								shrink); // 縮小率

						// A PNG decode failure here finishes the activity directly with
						// ERROR_INPUT_DECODE.
						if (ret != 0) {
							finishForResult(ResultCode.ERROR_INPUT_DECODE, null);
							return;
						}

						// The shrunk buffer is resized to the exact preview size before face
						// detection, which receives the preview/original ratios to map faces back
						// to the source.
						mBitmapCurrent = Bitmap.createScaledBitmap(mBitmapCurrent,
								mPreviewWidth,
								mPreviewHeight,
								false);

						ret = mEffectApp.detectFace(mBitmapCurrent,
								(float) mPreviewWidth / mOriginalWidth,
								(float) mPreviewHeight / mOriginalHeight);

					} else {
						// リソースがnullなのでcreateBitmapを使う
						mBitmapCurrent = Bitmap.createBitmap(
								mPreviewWidth,
								mPreviewHeight,
								Bitmap.Config.ARGB_8888);

						// 顔検出処理
						ret = mEffectApp.decodeAndDetectFace(mBitmapCurrent,
								mTrimmingRect, // 解像度変換する画像の矩形
								mFilePath,
								(float) mPreviewWidth / mOriginalWidth,
								(float) mPreviewHeight / mOriginalHeight,
								mIsPng);
					}

					// MORPHO_ERROR_IO is reported as a decode error, MORPHO_ERROR_MALLOC as out of
					// memory, and any other nonzero value as a general error.
					if (ret == EffectApplication.MORPHO_ERROR_IO) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"decodeAndDetectFace returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_INPUT_DECODE;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return;
					} else if (ret == EffectApplication.MORPHO_ERROR_MALLOC) {
						LogFilter.e(LOG_TAG, String.format(
								"Not enough memory for RAM."));
						mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return;
					} else if (ret != 0) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"decodeAndDetectFace returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_GENERAL;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return;
					}

					// EffectApplicationから顔検出の数を取得し、顔が0の場合には顔補正ボタンを無効にする。
					if (mEffectApp.getFaceNum() <= 0) {
						mSelectFace.setEnabled(false);
					}

					// The effect and frame menus receive the new base bitmap.
					mMenuEffect.changeBaseBitmap(mEffectApp, mBitmapCurrent);
					mPaintMenuFrame.changeBaseBitmap(mBitmapCurrent);

					// Drawing is locked while the editor's size and rectangle change, so it does
					// not draw with half-updated geometry.
					mEditCanvas.mEditor.lockDraw();
					mEditCanvas.mEditor.changeSize(getDrawingRect(),
							getDrawingRect(),
							mArtObjectSize);
					mEditCanvas.mEditor.setRect(getDrawingRect());
					mEditCanvas.mEditor.unLockDraw();

					// The current effect is applied again to the trimmed preview.
					mEffectApp.prepare(mPreviewWidth,
							mPreviewHeight, mEffectName,
							mMenuFace.getParams());
					doEffect(mCurrentEffect);

				} catch (OutOfMemoryError e) { // OutOfMemoryの場合
					LogFilter.e(LOG_TAG, String.format(
					"createBitmap : OutOfMemoryError"));
					e.printStackTrace();
					// Out-of-memory and other failures end the activity through HANDLER_MSG_3,
					// leaving mTrimFlg unset.
					mErrorStringId = R.string.out_of_memory;
					mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return;
				} catch (Exception e) { // 回避できないエラーの場合
					LogFilter.e(LOG_TAG, String.format(
					"createBitmap : Error"));
					e.printStackTrace();
					mErrorStringId = R.string.general_error;
					mResultCode = ResultCode.ERROR_GENERAL;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return;
				}

				// フラグを立てる
				mTrimFlg = true;

				// mMode is still MODE_TRIMMING here, so back() closes the trim view, restores the
				// buttons and runs checkHeapSize for the new size.
				back();
			}
			break;

			case 4: // 範囲リセット
			{
				// Only the frame in the trim view is reset; the image and mTrimmingRect stay as
				// they are.
				mTrimView.reset();
			}
			break;
			}

			mClickedFlag = false;
		}
	}

	/**
	 * True when any of these holds: an effect other than NONE is chosen, the editor reports an
	 * object edit, the face menu reports changes, or the rotate state is no longer 1; a confirmed
	 * trim alone does not count.
	 */
	private boolean isEdited() {
		return !mEffectName.equals(EffectApplication.Effect.NONE.toString())
				|| mEditCanvas.mEditor.isEdited()
				|| mMenuFace.isEdited()
				|| mEffectApp.getRotate() != 1;
	}

	/**
	 * Ignores input while a click is being handled or while the last confirmation dialog is
	 * showing.
	 */
	private boolean isBtnClickable() {
		// 連打・ダイアログチェック
		return !mClickedFlag &&
				(mAlertDialog == null || !mAlertDialog.isShowing());
	}

	/**
	 * Judges only the text after the last dot, lowercased; a name without a dot is rejected, and
	 * "a.tar.png" counts as PNG. Setting mIsPng here is what selects the PNG paths later.
	 */
	private boolean isSupportedFile(String filename) {
		String ext;
		String str_ext;
		int ext_point;

		boolean supported = false;

		// 拡張子を取得
		ext_point = filename.lastIndexOf(".");
		if (ext_point != -1) {
			ext = filename.substring(ext_point + 1);
			str_ext = ext.toLowerCase();

			if (str_ext.equals(JPG_EXTENSION_L)
					|| str_ext.equals(JPEG_EXTENSION_L)
					|| str_ext.equals(JFIF_EXTENSION_L)
					|| str_ext.equals(JPE_EXTENSION_L)) {
				supported = true;
			} else if (str_ext.equals(PNG_EXTENSION_L)) {
				mIsPng = true;
				supported = true;
			}
		}
		return supported;
	}

	// ***********************************************************************
	// 解放処理
	// ***********************************************************************
	private void release() {
		// Releases the bitmaps first and then drops the menus and editor; the engine's work memory
		// is released before the reference to the Application object is dropped.
		if (mBitmapCurrent != null) {
			mBitmapCurrent.recycle();
			mBitmapCurrent = null;
		}
		if (bitmapOut != null) {
			bitmapOut.recycle();
			bitmapOut = null;
		}

		if (mBitmapEffect != null) {
			mBitmapEffect.recycle();
			mBitmapEffect = null;
		}

		if (mMenuEffect != null) {
			mMenuEffect.releaseBitmap();
			mMenuEffect = null;
		}
		mMenuFace = null;
		if (mPaintMenuFrame != null) {
			mPaintMenuFrame = null;
		}

		if (mPaintMenuStamp != null) {
			mPaintMenuStamp = null;
		}

		if (mPaintMenuPen != null) {
			mPaintMenuPen.release();
			mPaintMenuPen = null;
		}

		if (mPaintMenuText != null) {
			mPaintMenuText.release();
			mPaintMenuText = null;
		}

		if (mEditCanvas != null) {
			mEditCanvas.mEditor.release();
			mEditCanvas = null;
		}

		if (mEffectApp != null) {
			mEffectApp.release2();
			mEffectApp = null;
		}
	}

	/**
	 * Runs the save on a background thread: it first frees the preview bitmaps and menus to make
	 * room for full-size processing, then savePictureFile composites and writes the image; only a
	 * successful save sends HANDLER_MSG_2, since failures send HANDLER_MSG_3 themselves.
	 */
	private class PictureSaveTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// 各種インスタンスの解放
			if (mBitmapCurrent != null) {
				mBitmapCurrent.recycle();
				mBitmapCurrent = null;
			}
			if (mBitmapEffect != null) {
				mBitmapEffect.recycle();
				mBitmapEffect = null;
			}
			if (mBitmapRotate != null) {
				mBitmapRotate.recycle();
				mBitmapRotate = null;
			}
			if (bitmapOut != null) {
				bitmapOut.recycle();
				bitmapOut = null;
			}

			// Only the editor inside mEditCanvas is released; mEditCanvas stays set, and
			// getDrawingRect is still read when the overlay is composited.
			mEditCanvas.mEditor.release();
			if (mMenuEffect != null) {
				mMenuEffect.releaseBitmap();
				mMenuEffect = null;
			}
			mMenuFace = null;
			if (mPaintMenuFrame != null) {
				mPaintMenuFrame = null;
			}

			if (mPaintMenuStamp != null) {
				mPaintMenuStamp = null;
			}

			if (mPaintMenuPen != null) {
				mPaintMenuPen.release();
				mPaintMenuPen = null;
			}

			if (mPaintMenuText != null) {
				mPaintMenuText.release();
				mPaintMenuText = null;
			}

			// A null result means an error was already reported through HANDLER_MSG_3.
			if (savePictureFile() != null) { // セーブ中処理に、加工オーバーレイの貼り付け処理を加える。
				mHandler.sendEmptyMessage(HANDLER_MSG_2); // セーブ後コールバックメッセージ
			}

			return null;
		}

		/**
		 * SD書き込みを行う
		 *
		 * @return 保存したファイル名。失敗時はnull
		 */
		private String savePictureFile() {
			// Order of steps: free the engine's editing memory, composite the Java-side overlay
			// and hand it over if there is one, allocate work memory at full size, save the
			// trimmed region with the chosen EXIF setting, finish the engine, then add the file to
			// the gallery. The engine is finished before saveEditPicture's return code is checked,
			// so it is finished whatever that code is.
			int ret;

			LogFilter.d(LOG_TAG, "savePictureFile() ------ start : "
					+ mSaveFileName);

			// 編集ワークのメモリ開放
			mEffectApp.release2();

			try {
				// ***********************************
				// オブジェクト画像データ固定変換
				// ***********************************

				// Java部分で作成されたオーバーレイデータの作成
				int[] paletImageData = createPaletImageData();

				// ****************
				// エフェクト処理開始
				// ****************
				if (paletImageData != null) {
					LogFilter.d(LOG_TAG, "savePictureFile() ------ paletImageData != null");

					// The overlay is preview-sized, and both the preview and original sizes are
					// passed with it.
					mEffectApp.setPaletImageData(mPreviewWidth, mPreviewHeight, mOriginalWidth,
							mOriginalHeight, paletImageData);
				}

				// エフェクト処理ワークのメモリ確保
				ret = mEffectApp.prepareForSave(
						mOriginalWidth,
						mOriginalHeight,
						mEffectName);

				// The engine's MORPHO_ERROR_MALLOC return is reported as out of memory. Every other
				// nonzero value is reported as a general error.
				if (ret != 0) {
					// MORPHO_ERROR_MALLOC is reported as out of memory; every other nonzero value
					// is reported as a general error.
					if (ret == EffectApplication.MORPHO_ERROR_MALLOC) {
						mErrorStringId = R.string.out_of_memory;
						mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
					} else {
						mErrorStringId = R.string.general_error;
						mResultCode = ResultCode.ERROR_GENERAL;
					}
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return null;
				}

				int saveRet = mEffectApp.saveEditPicture(
						mEffectName,
						mFilePath,
						mSaveDirPath + mSaveFileName,
						mTrimmingRect,
						mIsPng,
						mSaveExifFlag);

				LogFilter.d(LOG_TAG, "savePictureFile() ------ mEffectApp.saveEditPicture : "
						+ saveRet);

				mEffectApp.finish();

				if (saveRet != 0) {
					if (saveRet == EffectApplication.MORPHO_ERROR_MALLOC) {
						mErrorStringId = R.string.out_of_memory;
						mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
					} else {
						mErrorStringId = R.string.general_error;
						mResultCode = ResultCode.ERROR_GENERAL;
					}
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return null;
				}

				// ****************
				// JPEGファイル追加
				// ****************
				// ギャラリーのDBに今回生成したJPEGデータ情報を付加する
				mSavedUri = JpegHandler.addJpegFileToGallery(getContentResolver(),
						mSaveDirPath, mSaveFileName);
			} catch (OutOfMemoryError e) { // OutOfMemoryの場合
			mErrorStringId = R.string.out_of_memory;
			mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
			mHandler.sendEmptyMessage(HANDLER_MSG_3);
			} catch (Exception e) { // 回避できないエラーの場合
				e.printStackTrace();

				mErrorStringId = R.string.general_error;
				mResultCode = ResultCode.ERROR_GENERAL;
				mHandler.sendEmptyMessage(HANDLER_MSG_3);
			}

			LogFilter.d(LOG_TAG, "savePictureFile() ------ end : ResultCode = "
					+ mResultCode);

			// The file name is returned only while mResultCode is still 0; each catch branch sets
			// a nonzero code first.
			return (mResultCode == 0) ? mSaveFileName
					: null;
		}

		/**
		 * Draws every stamp, pen stroke and text in the engine's object order into a transparent
		 * bitmap the size of the drawing rectangle, stretches the frame over it, scales the result
		 * to the preview size and returns its ARGB pixels; null when there are no objects and no
		 * frame. Each type keeps its own index that advances on each occurrence, so the order 1,
		 * 3, 1 draws stamp 0, text 0, then stamp 1.
		 */
		private int[] createPaletImageData() {
			ArtStamp s;
			ArtPen p;
			ArtText t;

			ArrayList<ArtStamp> mStampArray = new ArrayList<ArtStamp>();
			ArrayList<ArtPen> mPenArray = new ArrayList<ArtPen>();
			ArrayList<Integer> mObjectOrder = new ArrayList<Integer>();
			ArrayList<ArtText> mTextArray = new ArrayList<ArtText>();

			// 各配列にチャージ
			mStampArray = mEffectApp.getStampObjects();
			mPenArray = mEffectApp.getPenObjects();
			mObjectOrder = mEffectApp.getOrderObjects(true);
			mTextArray = mEffectApp.getTextObjects();

			Bitmap frameBitmap = mEffectApp.getFrameBitmap();

			// With neither objects nor a frame, null is returned and the saver skips
			// setPaletImageData.
			if (!mObjectOrder.isEmpty() || frameBitmap != null) {
				Canvas canvas = null;
				int currStampIndex = 0;
				int currPenIndex = 0;
				int currTextIndex = 0;

				// 描画
				Rect dr = getDrawingRect();
				// Object coordinates are in view space; subtracting the drawing rectangle's left
				// and top moves them into the overlay, e.g. x 300 with left 100 becomes 200.
				int left = dr.left;
				int top = dr.top;
				int right = dr.right;
				int bottom = dr.bottom;
				float startDrawPointX, startDrawPointY;
				ArtStamp.Coordinates coords;

				// 描画領域を覆うビットマップデータ作成
				Bitmap workBitmap = Bitmap.createBitmap(right - left, bottom
						- top, Bitmap.Config.ARGB_8888);

				// Canvas作成
				canvas = new Canvas(workBitmap);

				// クリア
				canvas.drawColor(Color.TRANSPARENT);

				// 配列順に描画（1:スタンプ 2:ペン 3:テキスト）
				for (int object : mObjectOrder) {
					switch (object) {
					// Object code 1 is a stamp. A continuous stamp draws its graphic at every
					// recorded point and then once more at its own coordinates; rotation is about
					// the graphic's centre, wrapped in save and restore so the next object starts
					// with an untransformed canvas.
					case 1:
						// スタンプ複数対応
						if (mStampArray == null
								|| mStampArray.size() == 0) {
							continue;
						}
						s = mStampArray.get(currStampIndex);

						coords = s.getCoordinates();
						Bitmap b = s.getGraphic();
						Paint art = new Paint();
						art.setFilterBitmap(true); // ビットマップフィルタTrue（回転時の劣化を無くす）

						// Integer division before the float conversion, so a 101-pixel-wide
						// graphic gives 50.
						float half_w = b.getWidth() / 2;
						float half_h = b.getHeight() / 2;

						// 回転・リサイズをリセット
						Matrix local_mat = new Matrix();

						// 連続オブジェクトの場合の全ポイント描画
						if (s.isContinuity()) {
							for (int i = 0; i < s.getPointList().size(); i++) {
								startDrawPointX = s.getPointList().get(i).x - left;
								startDrawPointY = s.getPointList().get(i).y - top;

								if (coords.getDegree() != 0.0f
										|| coords.getScale() != 1.0f) {
									canvas.save();
									local_mat.reset();

									if (coords.getDegree() != 0.0f) {
										local_mat.setRotate(coords.getDegree(),
												startDrawPointX + half_w,
												startDrawPointY + half_h);
									}

								canvas.setMatrix(local_mat);
								}

								canvas.drawBitmap(b, startDrawPointX,
										startDrawPointY, art);
								if (coords.getDegree() != 0.0f
										|| coords.getScale() != 1.0f) {
									canvas.restore();
								}
							}
						}

						startDrawPointX = coords.getX() - left;
						startDrawPointY = coords.getY() - top;

						if (coords.getDegree() != 0.0f
								|| coords.getScale() != 1.0f) {
							canvas.save();
							local_mat.reset();

							if (coords.getDegree() != 0.0f) {
								local_mat.setRotate(coords.getDegree(),
										startDrawPointX + half_w,
										startDrawPointY + half_h);
							}

							canvas.setMatrix(local_mat);
						}

						canvas.drawBitmap(b, startDrawPointX, startDrawPointY,
								art);
						if (coords.getDegree() != 0.0f
								|| coords.getScale() != 1.0f) {
							canvas.restore();
						}
						// The stamp's graphic is released once drawn; each stamp is drawn once per
						// save.
						s.releaseGraphic();
						currStampIndex++;
						break;
					// Object code 2 is a pen stroke. It is drawn with a copy of its paint,
					// anti-aliasing off and stroke width multiplied by the stroke's size
					// adjustment.
					case 2: {
						// フリーハンド
						if (mPenArray == null
								|| mPenArray.size() == 0) {
							continue;
						}

						// キャンバスにフリーハンドを描画
						p = mPenArray.get(currPenIndex);

						// パス、ペイント取得
						Path path = p.getPath();
						Paint paint = new Paint(p.getPaint());
						paint.setAntiAlias(false);

						// 現在のアート矩形の取得
						RectF rectF = new RectF();
						path.computeBounds(rectF, true);

						startDrawPointX = -left;
						startDrawPointY = -top;

						// offset changes the stroke's own Path, so it is shifted back by (left,
						// top) after drawing, leaving the stored stroke where it was.
						path.offset(startDrawPointX, startDrawPointY); // パス位置を設定

						// 座標変換
						paint.setStrokeWidth(paint.getStrokeWidth() * p.getSizeAdjustValue());

						canvas.drawPath(path, paint);

						path.offset(left, top); // パス位置を戻す
						currPenIndex++;
					}
					break;
					// Object code 3 is text. drawText's y is the baseline, so the rotation pivot
					// sits half the text height above it, horizontally at half the longer side of
					// the text bounds; scaling uses a pivot that much higher again.
					case 3:
						// テキスト
						if (mTextArray.size() > 0
								&& mTextArray.size() != 0) {
							t = mTextArray.get(currTextIndex);

							String str = t.getText();
							startDrawPointX = t.getCoordinates().getX() - left;
							startDrawPointY = t.getCoordinates().getY() - top;
							ArtText.Coordinates textCoords = t.getCoordinates();
							if (textCoords.getDegree() != 0.0f
									|| textCoords.getScale() != 1.0f) {
								canvas.save();

								Matrix mat = new Matrix();

								// Matrixを設定
								Rect r = t.getRectBound();
								int longer = Math.max(r.width(), r.height());

								if (textCoords.getDegree() != 0.0f) {
									mat.setRotate(textCoords.getDegree(), (longer / 2)
											+ startDrawPointX,
											startDrawPointY - t.getRectBound().height() / 2);
								}
								if (textCoords.getScale() != 0.0f) {
									mat.postScale(textCoords.getScale(),
											textCoords.getScale(),
											startDrawPointX,
											startDrawPointY - r.height() / 2 - longer / 2);
								}

								// 反転オブジェクトに対するMatrix設定
								if (t.isInvert()) {
									// A mirrored text gets a horizontal flip (-1, 1) concatenated
									// onto the matrix; setConcat(mat, m) applies m before mat.
									Matrix m = new Matrix();
									m.setScale(-1, 1, textCoords.getX()
											+ r.width() / 2, textCoords.getY()
											- r.height() / 2 - (longer / 2));
									mat.setConcat(mat, m);
								}
								canvas.setMatrix(mat);
								t.getPaint().setFilterBitmap(true);
							}
							canvas.drawText(str, startDrawPointX,
									startDrawPointY, t.getPaint());
							if (textCoords.getDegree() != 0.0f
									|| textCoords.getScale() != 1.0f) {
								canvas.restore();
							}
							currTextIndex++;
						}
						break;
					}
				}

				// The frame is stretched over the whole overlay whatever its own size.
				if (frameBitmap != null) {
					// キャンバスにフレームのビットマップ描画
					canvas.drawBitmap(frameBitmap, new Rect(
							0,
							0,
							frameBitmap.getWidth(),
							frameBitmap.getHeight()
							), new Rect(
									0,
									0,
									canvas.getWidth(),
									canvas.getHeight()
									), null);
				}

				// The overlay is rescaled from the drawing size to the preview size, the size the
				// engine was given with the pixel data; e.g. a 1080 x 810 overlay is copied 1:1 to
				// a 1080 x 810 preview.
				Bitmap workBitmap2 = Bitmap.createBitmap(mPreviewWidth, mPreviewHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(workBitmap2);
				canvas.drawColor(Color.TRANSPARENT);
				canvas.drawBitmap(workBitmap,
						new Rect(
								0,
								0,
								workBitmap.getWidth(),
								workBitmap.getHeight()
								), new Rect(
										0,
										0,
										mPreviewWidth,
										mPreviewHeight
										), null);
				if (workBitmap != null) {
					workBitmap.recycle();
				}

				// One int per pixel with a row stride of mPreviewWidth, so the array length is
				// exactly width x height.
				int[] paletImageData = new int[mPreviewWidth * mPreviewHeight];

				workBitmap2.getPixels(paletImageData, 0, mPreviewWidth, 0, 0,
						mPreviewWidth, mPreviewHeight);

				if (workBitmap2 != null) {
					workBitmap2.recycle();
				}

				return paletImageData;
			} else {
				return null;
			}
		}

	}

	/**
	 * 画像サイズからJavaヒープメモリ予測を返す
	 *
	 * @return Java・ヒープ予測値
	 */
	private long use_init_java_heapsize(int width, int height) {
		// Estimates Java heap for three ARGB images plus 5 MB of work space: 1080 x 1500 gives
		// 1080 x 1500 x 12 = 19,440,000 plus 5,242,880 = 24,682,880 bytes. The product is formed
		// in int before widening.
		int nimage = 3; // 編集中ビットマップデータ,　オフスクリーン, エフェクトコアへ渡すバッファ
		int npix = 4;   // 1画素のByte数

		// ワーク領域及び作業領域・・・MAX 5M程度を想定
		int work = 5 * 1024 * 1024;

		long useheap = (width * height * nimage * npix) + work;
		return useheap;
	}

	/**
	 * 保存に必要なメモリチェック
	 * システムの空きヒープとアプリの最大ヒープを、Java・Nativeの予測使用量と比較する。
	 */
	private boolean check_heapsize4save(String file_path) {
		// Fails when the free system heap is smaller than the Java and native estimates together,
		// or when the app's maximum heap is smaller than the Java estimate alone; the Java
		// estimate uses the display size and the native one the trim size.
		boolean ret = true;

		long sysheap = HeapManager.free_sysheap(this); // 精度の低い予想値として利用
		long appheap = HeapManager.max_appheap();
		Size size = new Size(0, 0);
		size = getPreviewSize();
		long use_java = use_init_java_heapsize(size.width, size.height);
		size = getImageSize(file_path);
		long use_native = use_save_native_heapsize(size.width, size.height);

		// 各種サイズチェック
		if (sysheap < use_native + use_java) {
			ret = false;
		} else if (appheap < use_java) {
			ret = false;
		}

		return ret;
	}

	/**
	 * 画像サイズからNativeヒープメモリ予測を返す
	 *
	 * @return Native・ヒープ予測値
	 */
	private long use_save_native_heapsize(int w, int h) {
		// Sixteen bytes per pixel in all, one ARGB image plus three work images: 4000 x 3000 gives
		// 192,000,000. Each int product stays in range because sides are at most 8192, and 8192 x
		// 8192 x 12 is 805,306,368.
		int nimage = 1;
		long useheap = 0;
		int npix = 4; // アルファチャンネルを含む現在ARGB32が対象
		useheap = w * h * npix * nimage;

		// 保存用ワークエリアは画像３枚分を必要エリアとして定義する
		nimage = 3;
		useheap += w * h * nimage * npix;

		return useheap;
	}

	/**
	 * Native Heapが画像の保存に足りないかどうかを判定する
	 *
	 * @return 足りない場合true
	 */
	private boolean isValidImage(String file_path) {
		// Returns true when the native estimate exceeds the total heap; callers treat true as the
		// case that cannot be saved and show the non_memory dialog.
		long total_memory = HeapManager.total_heapsize();

		Size size;
		size = getImageSize(file_path);

		long use_native = use_save_native_heapsize(size.width, size.height);
		if (total_memory < use_native) {
			return true;
		}
		return false;
	}

	/**
	 * プレビューサイズ（表示域のサイズ）
	 *
	 * @return プレビューサイズ
	 */
	private Size getPreviewSize() {
		// Uses the display size read in InitTask, not the preview bitmap size.
		Size size = new Size((int) mDispWidth, (int) mDispHeight);
		return size;
	}

	/**
	 * 画像サイズ（切り抜き矩形のサイズ）
	 *
	 * @return 画像サイズ
	 */
	private Size getImageSize(String file_path) {
		// Taken from mTrimmingRect, which covers the whole image until a trim is confirmed; for
		// orientations 5 to 8 its sides are exchanged, which leaves the area unchanged.
		Size size = new Size(
				mTrimmingRect.right - mTrimmingRect.left, mTrimmingRect.bottom
				- mTrimmingRect.top);
		return size;
	}

	/**
	 * トリミングタイプの設定
	 * <p />
	 * 加工汎用モードとTrimモードでボタンレイアウトの切り替え
	 *
	 * @param type
	 *            切り替え選択タイプ
	 */
	public void setType(int type) {
		// 0 shows Save and hides trim-decide, 1 does the opposite; callers switch
		// mButtonView.setType to the same value.
		switch (type) {
		case 0: // 標準形
			mTitleBarSave.setVisibility(View.VISIBLE);
			mTitleBarTrimDecide.setVisibility(View.GONE);
			break;
		case 1: // トリミング形
		{
			mTitleBarSave.setVisibility(View.GONE);
			mTitleBarTrimDecide.setVisibility(View.VISIBLE);
		}
		break;
		default:
			break;
		}
	}

	/**
	 * 加工履歴情報を作成
	 */
	private void createDecoLog() {
		// Fills the decoration log returned with the result: rotation is recorded as used when the
		// rotate state is not 1, and trimming when a trim was confirmed.
		String effectName = mMenuEffect.getEffectName();
		DecoLogManager.getInstance().setDecoEffect(effectName);
		String frameName = mPaintMenuFrame.getFrameName();
		DecoLogManager.getInstance().setDecoFrame(frameName);
		DecoLogManager.getInstance().setDecoStamp();
		DecoLogManager.getInstance().setDecoKey();
		DecoLogManager.getInstance().setDecoPen();
		DecoLogManager.getInstance().setDecoRotate(mEffectApp.getRotate() != 1);
		DecoLogManager.getInstance().setDecoFaceMiniface(mMenuFace.usedMiniface());
		DecoLogManager.getInstance().setDecoFaceBigeye(mMenuFace.usedBigeye());
		DecoLogManager.getInstance().setDecoFaceWhite(mMenuFace.usedWhite());
		DecoLogManager.getInstance().setDecoFaceBignose(mMenuFace.usedBignose());
		DecoLogManager.getInstance().setDecoFaceEyelash(mMenuFace.usedEyelash());
		DecoLogManager.getInstance().setDecoTrim(mTrimFlg);
	}

	/**
	 * Holds one of the MODE_ values; it starts at MODE_NONE in onCreate.
	 */
	private int mMode;

	// 回転処理
	private class ImageRotateTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mPD;

		@Override
		protected void onPreExecute() {
			// The selection frame is ended before the spinner opens, since the objects are about
			// to be moved by the rotation.
			mEditCanvas.mEditor.stopLayoutEdit(); // 選択移動枠の削除
			mPD = new ProgressDialog(EditActivity.this);
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPD.setMessage(getText(R.string.executing)); // 編集中・処理中
			mPD.setCancelable(false); // キャンセル不可
			mPD.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Under the lock: the old drawing rectangle is computed before the rotate state
			// changes, then the preview size is swapped (1080 x 810 becomes 810 x 1080), the
			// drawing size is chosen, the preview is turned a quarter, objects are mapped from the
			// old to the new rectangle and the effect is reapplied.
			synchronized (mEffectLock) {
				// 現在のDPサイズを取得
				Rect old_rect = getDrawingRect(mOrientation);

				// マトリックスを作成
				Matrix mat;

				//
				// ユーザー指定の右回転 - 90度
				//
				mEffectApp.changeRotate();

				int tmp =mPreviewHeight;
				mPreviewHeight=mPreviewWidth;
				mPreviewWidth=tmp;

				mEffectApp.setTargetSizeForParams(mPreviewWidth, mPreviewHeight);

				// 配置座標を設定
				changeArtObjectSize(mOrientation);
				// Same selection as changeDrawingSize, without the round-up to even.
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) // 横
				{
					// 回転したためWとHを入れ替える
					if ((mEffectApp.getRotate() != 1) &&
							(mEffectApp.getRotate() != 4)) {
						mDrawingWidth = mDrawingHeight_P;
						mDrawingHeight = mDrawingWidth_P;
					} else {
						mDrawingWidth = mDrawingWidth_L;
						mDrawingHeight = mDrawingHeight_L;
					}
				} else { // 縦
					if ((mEffectApp.getRotate() != 1) &&
							(mEffectApp.getRotate() != 4)) {
						mDrawingWidth = mDrawingHeight_L;
						mDrawingHeight = mDrawingWidth_L;
					} else {
						mDrawingWidth = mDrawingWidth_P;
						mDrawingHeight = mDrawingHeight_P;
					}
				}

				mat = new Matrix();
				// Positive degrees turn clockwise in Android's y-down coordinates; the rotated
				// copy is built with filtering on.
				mat.postRotate(90); // 右周りに相対的に何度で表現

				//
				// 右回転実行
				//
				try {
					mBitmapRotate = Bitmap
							.createBitmap(mBitmapCurrent,
									0,
									0,
									mBitmapCurrent.getWidth(),
									mBitmapCurrent.getHeight(),
									mat,
									true);
				} catch (OutOfMemoryError e) {
					LogFilter.e(LOG_TAG, String.format(
					"createBitmap : OutOfMemoryError"));
					e.printStackTrace();

					mErrorStringId = R.string.out_of_memory;
					mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return null;
				} catch (Exception e) {
					LogFilter.e(LOG_TAG, String.format(
					"createBitmap : Error"));
					e.printStackTrace();
					mErrorStringId = R.string.general_error;
					mResultCode = ResultCode.ERROR_GENERAL;
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return null;
				}

				// Drawing stays locked while objects, base photo and rectangle change, so the
				// editor never draws them mixed.
				mEditCanvas.mEditor.lockDraw();
				Rect new_rect = getDrawingRect(mOrientation);
				mEditCanvas.mEditor.rotateObjects(old_rect, new_rect, mArtObjectSize);

				mEditCanvas.mEditor.setBasePhoto(mBitmapRotate, true);
				mEditCanvas.mEditor.setRect(getDrawingRect(mOrientation));
				mEditCanvas.mEditor.unLockDraw();

				// The pre-rotation preview is recycled only after the editor has received the
				// rotated bitmap.
				if (mBitmapCurrent != null) {
					mBitmapCurrent.recycle();
					mBitmapCurrent = null;
				}

				if (mBitmapCurrent != null) {
					mBitmapCurrent.recycle();
				}

				mBitmapCurrent = mBitmapRotate; // 回転後のビットマップを編集用にする

				//
				// エフェクト処理のワークメモリ初期化
				//
				mEffectApp.prepare(
						mPreviewWidth,
						mPreviewHeight,
						mEffectName,
						mMenuFace.getParams());

				//
				// 右回転したビットマップデータを描画させる
				//
				doEffect(mCurrentEffect);

				return null;
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the lock is released; the layout is redrawn before the
			// spinner closes.
			mImageLayout.invalidate();

			mPD.dismiss();
			mPD = null;

			super.onPostExecute(result);
		}
	}

	// デバイスの向き変更処理
	private class DeviceRotateTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * The trim rectangle and mResetTrimView are decided in the background and applied to the
		 * trim view in onPostExecute on the UI thread.
		 */
		private ProgressDialog mPD;
		private Rect mTrimRect;
		private boolean mResetTrimView = false;

		@Override
		protected void onPreExecute() {
            // The editor is prepared for the device rotation before its selection frame is removed
            // and the spinner shown.
            mEditCanvas.mEditor.prepareDeviceRotate(); // 回転準備

			mEditCanvas.mEditor.stopLayoutEdit(); // 選択移動枠の削除

			mPD = new ProgressDialog(EditActivity.this);
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPD.setMessage(getText(R.string.executing)); // 編集中・処理中
			mPD.setCancelable(false); // キャンセル不可
			mPD.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			synchronized (mEffectLock) {
				int orientation = params[0];

				// The drawing size for the new orientation is set before the rectangles are read,
				// so new_r reflects it while old_r is still the editor's previous rectangle.
				changeDrawingSize(orientation);

				Rect old_r = mEditCanvas.mEditor.getRect();
				Rect new_r = getDrawingRect();

				mEditCanvas.mEditor.setRect(new_r);

				// Objects are only rescaled when the orientation really changed; other
				// configuration changes just reset the rectangle.
				if (mOrientation != orientation) {
					// 向きを更新してオブジェクトサイズを変更
					mOrientation = orientation;
					changeArtObjectSize(mOrientation);

					mEditCanvas.mEditor.changeSize(old_r, new_r, mArtObjectSize);

					// トリムの範囲をリセット
					if (mMode == MODE_TRIMMING) {
						mTrimRect = new Rect(new_r);

						// Turning the device while trimming switches between the two stored
						// adjustments, so a trim confirmed afterwards is scaled for the new
						// drawing size.
						mTrimAdjustIdx = ((mTrimAdjustIdx == 1) ? 0 : 1);

						mResetTrimView = true;
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mResetTrimView) {
				// The trim view restarts on the new rectangle with a centred square two thirds of
				// the shorter side. Example: rect 1080 x 810, original 4000 x 3000: minimum 17 x
				// 17 (1080 x 64 / 4000 and 810 x 64 / 3000, truncated), square 540, offset (270,
				// 135) from the rectangle's corner.
				mTrimView.setEditRect(mTrimRect);

				int min_width = mTrimRect.width() * MIN_PICTURE_SIZE / mOriginalWidth;
				int min_height = mTrimRect.height() * MIN_PICTURE_SIZE / mOriginalHeight;
				mTrimView.setMin(min_width, min_height);

				int def_size = Math.min(mTrimRect.width(), mTrimRect.height()) * 2 / 3;
				def_size = Math.max(def_size, min_width);

				int trim_left = mTrimRect.left + ((mTrimRect.width() - def_size) >> 1);
				int trim_top = mTrimRect.top + ((mTrimRect.height() - def_size) >> 1);
				mTrimView.setTrimRect(trim_left,
						trim_top,
						trim_left + def_size,
						trim_top + def_size);
			}

			// アップセルが表示されている場合は再レイアウト
			if (mUploadDialog != null && mUploadDialog.isShowing()) {
				// The upload dialog is only re-laid out while it is showing.
				mUploadDialog.resize();
			}

			// The editor redraws with the new geometry before the spinner closes; the menus are
			// rebuilt only outside trimming.
			mEditCanvas.mEditor.doDraw();

			mPD.dismiss();
			mPD = null;

			// 各種オブジェクト用メニューはトリム処理では使用されない
			if (mMode != MODE_TRIMMING) {
				// 各種オブジェクトを更新（ｻｲｽﾞ・ﾎﾟｼﾞｼｮﾝなど）
				mPaintMenuStamp.reconstruct(); // スタンプ
				mPaintMenuStamp.invalidate();

				mPaintMenuFrame.reconstruct(); // フレーム
				mPaintMenuFrame.invalidate();

				mMenuEffect.reconstruct();      // エフェクト
				mMenuEffect.invalidate();

			}

			super.onPostExecute(result);
		}
	}

	// エフェクト処理タスク
	private class EffectTask extends AsyncTask<Integer, Void, Void> {
		/**
		 * Applies the current effect again under the lock; a parameter of 1 also passes the face
		 * menu's parameters, and any other value passes null.
		 */
		private ProgressDialog mPD;

		@Override
		protected void onPreExecute() {
			mPD = new ProgressDialog(EditActivity.this);
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPD.setMessage(getText(R.string.executing)); // 編集中・処理中
			mPD.setCancelable(false); // キャンセル不可
			mPD.show();
			super.onPreExecute();
		}

		// params[0]が1の場合は顔補正パラメータを渡す
		@Override
		protected Void doInBackground(Integer... params) {
			synchronized (mEffectLock) {
				mNeedConfirmBack = true;

				mEffectApp.prepare(mPreviewWidth,
						mPreviewHeight, mEffectName,
						(params[0] == 1) ? mMenuFace.getParams() : null);
				doEffect(mCurrentEffect);

				return null;
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			mImageLayout.invalidate();
			mPD.dismiss();
			mPD = null;
			super.onPostExecute(result);
		}
	}

	// フレーム処理タスク
	private class FrameTask extends AsyncTask<Integer, Void, Void> {
		private ProgressDialog mPD;

		@Override
		protected void onPreExecute() {
			// Set before the spinner opens, so a second selection made before the task starts is
			// already ignored.
			mFrameTaskRunningFlag = true;

			mPD = new ProgressDialog(EditActivity.this);
			mPD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mPD.setMessage(getText(R.string.executing)); // 編集中・処理中
			mPD.setCancelable(false); // キャンセル不可
			mPD.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The previous frame is removed first; a parameter of -1 leaves the editor with no
			// frame, and any other value is decoded as a drawable resource id.
			mEffectApp.deleteFrameBitmap();

			Bitmap bmp = null;
			// 解除ボタン押下のときはnullでフレームBitmapを落とす
			if (params[0] != -1) {
				bmp = BitmapFactory.decodeResource(getResources(), params[0]);
			}
			mEditCanvas.mEditor.setFrame(bmp); // デコードしたフレームBitmapをセット
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mPD.dismiss();
			mPD = null;
			mFrameTaskRunningFlag = false;
			super.onPostExecute(result);
		}
	}

	private class InitTask extends AsyncTask<Void, Integer, Void>{

		/**
		 * Orientation used for the initial layout; onPostExecute compares it with mOrientation to
		 * catch a turn made during setup.
		 */
		int orientation;

		@Override
		protected Void doInBackground(Void... params) {
			// The flag is set at once, so a focus change during setup does not start a second
			// InitTask.
			if (!mInitFlag) {
				mInitFlag = true;
				// ユーザーの最新選択状態を優先
				mEffectName = EffectApplication.Effect.NONE.toString();
				mRestoreEffectName = mEffectName;
				mCurrentEffect = EffectApplication.Effect.toValueOfString(mEffectName);

				//
				// エフェクトエンジンメインクラス取得
				//
				mEffectApp = (EffectApplication)getApplication();
				// 回転状態を初期化
				mEffectApp.setRotate(1);

				//
				// 編集タスク部分のロジック記述
				//
				mMenuFace.setListener(new HorizontalMenuFace.OnFaceParamChangedListener() {
					@Override
					public void onFaceParamChanged(View menuFace, int[] params) {
						mNeedConfirmBack = true;
						// Every face-parameter change reapplies the current effect with the face
						// parameters through EffectTask(1).
						EffectTask mTask = new EffectTask();
						mTask.execute(1);
					}
				});

				// Buttons get their listeners only here, so they do nothing until setup reaches
				// this point.
				mTitleBarSave.setOnClickListener(EditActivity.this);
				mTitleBarTrimDecide
						.setOnClickListener(EditActivity.this);
				mSelectFace.setOnClickListener(EditActivity.this);
				mSelectEffect.setOnClickListener(EditActivity.this);
				mButtonView.setListener(EditActivity.this);

				publishProgress(10);

				mSelectStamp.setOnClickListener(EditActivity.this);
				mSelectFrame.setOnClickListener(EditActivity.this);
				mSelectPaint.setOnClickListener(EditActivity.this);
				mImageLotate.setOnClickListener(EditActivity.this);

				publishProgress(20);

				//
				// 各種メニュークラスの生成
				//
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// スタンプが1つもない場合はスタンプボタンを無効にする
						if (mPaintMenuStamp.init(null) > 0) {
							mPaintMenuStamp.setListener(new HorizontalMenuStamp.OnSelectStampListener() {
								@Override
								public void onSelectStamp(View menuStamp, ArtStampInfo info, int size) {
									// スタンプ編集
									mEditCanvas.mEditor.setStampInfo(info);
									mEditCanvas.mEditor.setEditObjectSize(size);
								}
								@Override
								public void onUndo() {
									// ペイントUNDO
									if (!mEditCanvas.mEditor.isBusy()) {
										mEditCanvas.mEditor.undoEdit();
									}
								}
							});
						} else {
							mSelectStamp.setEnabled(false); // スタンプボタン選択不可
						}
					}
				});

				publishProgress(30);

				// 手書きペイントリスナー
				mPaintMenuPen.setListener(new HorizontalMenuPen.OnSelectPenListener() {
					@Override
					public void onChangeMode() {
						// テキストモード移行
						mMode = MODE_PAINT_TEXT;
						mPaintMenuText.setVisibility(View.VISIBLE);
						mPaintMenuPen.setVisibility(View.GONE);
						mEditCanvas.mEditor.setUndoPoint();
						mEditCanvas.mEditor.setEditObject(3);
						mEditCanvas.mEditor.setStringText(
								mPaintMenuText.getColor(), "",
								mPaintMenuText.getFontLogText());
						mEditCanvas.mEditor.setStringParam(
								mPaintMenuText.getColor(), mPaintMenuText.getTypeface(),
								mPaintMenuText.getMaskFilter(), mPaintMenuText.getFontLogText());
						mEditCanvas.mEditor
								.setEditObjectSize(5);
						mObjectsNum = mEditCanvas.mEditor.getObjectsNum();

						mNeedConfirmBack = false;
					}
					@Override
					public void onUndo() {
						// ペイントUNDO
						if (!mEditCanvas.mEditor.isBusy()) {
							mEditCanvas.mEditor.undoEdit();
						}
					}
					@Override
					public void onSelectPen(View menuPen, int color, int size, MaskFilter filter) {
						// ペン編集
						mEditCanvas.mEditor.setPenParam(color, filter);
						mEditCanvas.mEditor.setEditObjectSize(size);
					}
				});

				// 手書きテキストリスナー
				mPaintMenuText.setListener(new HorizontalMenuText.OnSelectTextListener() {
					@Override
					public void onChangeMode() {
						// ペンモード移行
						mMode = MODE_PAINT_PEN;
						mPaintMenuPen.setVisibility(View.VISIBLE);
						mPaintMenuText.setVisibility(View.GONE);
						mEditCanvas.mEditor.setUndoPoint();
						mEditCanvas.mEditor.setEditObject(2);
						mEditCanvas.mEditor.setPenParam(
								mPaintMenuPen.getColor(),
								mPaintMenuPen.getMaskFilter());
						mEditCanvas.mEditor.setEditObjectSize(mPaintMenuPen
								.getSize());
						mObjectsNum = mEditCanvas.mEditor.getObjectsNum();

						mNeedConfirmBack = false;
					}
					@Override
					public void onUndo() {
						// ペイントUNDO
						if (!mEditCanvas.mEditor.isBusy()) {
							mEditCanvas.mEditor.undoEdit();
						}
					}
					@Override
					public void onSelectText(View menuText, int color, Typeface font,
							MaskFilter filter, String fontLogText) {
						// テキスト編集
						mEditCanvas.mEditor.setStringParam(color, font, filter, fontLogText);
					}
				});

				publishProgress(40);

				//
				// 画像読み込み 処理
				//

				// Activityからの入力データが不正の場合に直接Finishを行いActivityに戻る
				boolean decode_ok = false;

				try {
					int ret = 0;
					int[] imageInfo = new int[5]; // 0:origWidth 1:orig_Height
					// 2:has exif 3:orientation
					// 4:interlace

					// 画像サイズ取得
					ret = mEffectApp.getImageInfo(mFilePath, imageInfo, mIsPng);

					// The same three-way mapping is used after decoding: IO error to decode error,
					// allocation failure to out of memory, any other nonzero value to general
					// error.
					if (ret == EffectApplication.MORPHO_ERROR_IO) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"getImageInfo returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_INPUT_DECODE;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					} else if (ret == EffectApplication.MORPHO_ERROR_MALLOC) {
						LogFilter.e(LOG_TAG, String.format(
								"Not enough memory for RAM."));
						mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					} else if (ret != 0) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"getImageInfo returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_GENERAL;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					}

					// EXIF有無を保持
					mHasExifFlag = (imageInfo[2] != 0);

					// JPEGの回転情報を保持
					mJpegOrientation = imageInfo[3];

					// An interlaced PNG is rejected as an unsupported format before any size
					// checks.
					if (imageInfo[4] == 1) { // インターレースPNG
						LogFilter
						.e(LOG_TAG,
								String.format(
										"EditActivity.this file is interlaced png, not supported format. (%s)",
										mFilePath));
						mResultCode = ResultCode.ERROR_INPUT_FORMAT;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					}

					publishProgress(50);

					// From here on an unexpected exception counts as a general error; before this
					// point it counts as a decode error.
					decode_ok = true;

					// 元画像のサイズを取得
					mOriginalWidth = imageInfo[0] & ~1;
					// Rounded down to even: 4001 x 3001 becomes 4000 x 3000.
					mOriginalHeight = imageInfo[1] & ~1;

					// 画像のオリエンテーションに応じてtriming矩形の幅・高さを設定
					switch (mJpegOrientation) {
					// For orientations 5 to 8 the source region has width and height exchanged
					// relative to the reported size.
					case 5:
					case 6:
					case 7:
					case 8:
						mTrimmingRect = new Rect(0, 0, mOriginalHeight,
								mOriginalWidth);
						break;
					default:
						mTrimmingRect = new Rect(0, 0, mOriginalWidth,
								mOriginalHeight);
						break;
					}

					// png以外は最大８K
					if (mIsPng) {
						// PNG: each side at least 64 and area at most the PNG limit. Other
						// formats: each side from 64 to 8192, so 9000 x 100 is rejected.
						if (mOriginalWidth >= MIN_PICTURE_SIZE
								&& mOriginalHeight >= MIN_PICTURE_SIZE
								&& mOriginalWidth * mOriginalHeight <= MAX_PICTURE_SIZE_PNG) {
							// nothing to do.
						} else { // おかしなサイズの場合（幅か高さが64未満、面積５１８４０００
							// pixel越え) は、エラーとして保存処理をせずに終わらせる
							LogFilter
							.e(LOG_TAG,
									String.format(
											"Image size error(PNG). (%d x %d)",
											mOriginalWidth, mOriginalHeight)
											);
							mResultCode = ResultCode.ERROR_INPUT_SIZE;
							mHandler.sendEmptyMessage(HANDLER_MSG_3);
							return null;
						}
					} else {
						if (mOriginalWidth >= MIN_PICTURE_SIZE
								&& mOriginalWidth <= MAX_PICTURE_SIZE
								&& mOriginalHeight >= MIN_PICTURE_SIZE
								&& mOriginalHeight <= MAX_PICTURE_SIZE) {
							// nothing to do.
						} else { // おかしなサイズの場合（幅か高さが64未満、８１９２超え）は、エラーとして保存処理をせずに終わらせる
							LogFilter
							.e(LOG_TAG,
									String.format(
											"Image size error. (%d x %d)",
											mOriginalWidth, mOriginalHeight)
											);
							mResultCode = ResultCode.ERROR_INPUT_SIZE;
							mHandler.sendEmptyMessage(HANDLER_MSG_3);
							return null;
						}
					}

					RelativeLayout layout = (RelativeLayout) findViewById(R.id.EditImageLayout);
					// Valid only because setup starts after the window has focus and the layout
					// has been measured.
					mDispWidth = layout.getWidth();
					mDispHeight = layout.getHeight();

					mEffectApp.deleteAllObjects(); // オブジェクト管理クラスのdelete

					publishProgress(60);

					//
					// 各種サイズ設定
					//--------------------------

					// サイズの設定
					Configuration config = getResources().getConfiguration();
					mOrientation = config.orientation;

					orientation = mOrientation;

					double scale_w;
					double scale_h;
					double scale;

					// 画像表示用バッファのサイズを計算
					scale_w = mOriginalWidth / mDispWidth;
					scale_h = mOriginalHeight / mDispHeight;
					scale = Math.max(scale_w, scale_h);

					if (orientation == Configuration.ORIENTATION_LANDSCAPE) // 横
					{
						mDrawingWidth_L = (int) (mOriginalWidth / scale);
						mDrawingHeight_L = (int) (mOriginalHeight / scale);

						// 縦モードのときのサイズ
						scale_w = mOriginalWidth / mDispHeight;
						scale_h = mOriginalHeight / mDispWidth;
						scale = Math.max(scale_w, scale_h);

						mDrawingWidth_P = (int) (mOriginalWidth / scale);
						mDrawingHeight_P = (int) (mOriginalHeight / scale);

						mPreviewWidth = mDrawingWidth_L;
						mPreviewHeight = mDrawingHeight_L;
					} else // 縦
					{
						mDrawingWidth_P = (int) (mOriginalWidth / scale);
						mDrawingHeight_P = (int) (mOriginalHeight / scale);

						// 横モードのときのサイズ
						scale_w = mOriginalWidth / mDispHeight;
						scale_h = mOriginalHeight / mDispWidth;
						scale = Math.max(scale_w, scale_h);

						mDrawingWidth_L = (int) (mOriginalWidth / scale);
						mDrawingHeight_L = (int) (mOriginalHeight / scale);

						mPreviewWidth = mDrawingWidth_P;
						mPreviewHeight = mDrawingHeight_P;
					}

					mPreviewWidth = (mPreviewWidth + 1) & (~1);
					mPreviewHeight = (mPreviewHeight + 1) & (~1);

					// Very long thin images fail here: 64 x 8000 on a display 1000 high is scaled
					// by 8 to 8 x 1000, under the minimum.
					if (mPreviewWidth < MIN_PICTURE_SIZE
							|| mPreviewHeight < MIN_PICTURE_SIZE) {
						// おかしなサイズの場合（幅か高さが64未満) は、エラーとして保存処理をしな
						// いように終わらせる
						LogFilter.e(LOG_TAG, String.format(
								"Image size error. (%d x %d)", mPreviewWidth,
								mPreviewHeight));
						mResultCode = ResultCode.ERROR_INPUT_SIZE;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					}

					mEffectApp.setTargetSizeForParams(mPreviewWidth,
							mPreviewHeight);

					changeDrawingSize(orientation);

					if (mBitmapCurrent != null) {
						mBitmapCurrent.recycle();
						mBitmapCurrent = null;
					}

					//
					// オリジナル画像を生成 PNGの場合
					//
					publishProgress(70);

					// Same power-of-two shrink as trimming: 4000 x 3000 to a 1334 x 1000 preview
					// has ratio 2.998, so shrink is 1 and a 2000 x 1500 buffer is decoded before
					// resizing.
					if (mIsPng) {

						int shrink = 0;
						float decode_scale = 1.0f;

						// 縮小率を決定
						decode_scale = Math.min(
								(float) mOriginalWidth / mPreviewWidth,
								(float) mOriginalHeight / mPreviewHeight);

						if (2.0f <= decode_scale &&
								decode_scale < 4.0f) {
							shrink = 1;
						} else if (4.0f <= decode_scale &&
								decode_scale < 8.0f) {
							shrink = 2;
						} else if (8.0f <= decode_scale) {
							shrink = 3;
						}

						int s = 1 << shrink;

						int scaled_w = (mOriginalWidth + (s - 1)) / s;
						int scaled_h = (mOriginalHeight + (s - 1)) / s;

						// バッファの確保
						mBitmapCurrent = Bitmap.createBitmap(scaled_w, scaled_h,
								Bitmap.Config.ARGB_8888);

						ret = mEffectApp.decodePng(mFilePath,
								mBitmapCurrent,
								new Rect(0, 0, mOriginalWidth, mOriginalHeight), // 変換する画像の矩形
								shrink); // 縮小率

						if (ret != 0) {
							mResultCode = ResultCode.ERROR_INPUT_DECODE;
							mHandler.sendEmptyMessage(HANDLER_MSG_3);
							return null;
						}

						mBitmapCurrent = Bitmap.createScaledBitmap(mBitmapCurrent,
								mPreviewWidth,
								mPreviewHeight,
								true);

						// 顔検出処理
						ret = mEffectApp.detectFace(mBitmapCurrent,
								(float) mPreviewWidth / mOriginalWidth,
								(float) mPreviewHeight / mOriginalHeight);
					} else {
						// リソースがnullなのでcreateBitmapを使う
						mBitmapCurrent = Bitmap.createBitmap(
								mPreviewWidth,
								mPreviewHeight,
								Bitmap.Config.ARGB_8888);

						// 顔検出処理
						ret = mEffectApp.decodeAndDetectFace(mBitmapCurrent,
								new Rect(0, 0, mOriginalWidth, mOriginalHeight), mFilePath,
								(float) mPreviewWidth / mOriginalWidth,
								(float) mPreviewHeight / mOriginalHeight,
								mIsPng);
					}

					if (ret == EffectApplication.MORPHO_ERROR_IO) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"decodeAndDetectFace returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_INPUT_DECODE;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					} else if (ret == EffectApplication.MORPHO_ERROR_MALLOC) {
						LogFilter.e(LOG_TAG, String.format(
								"Not enough memory for RAM."));
						mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					} else if (ret != 0) {
						LogFilter
						.e(LOG_TAG,
								String.format(
										"decodeAndDetectFace returned 0x%08X. "
										+ "EditActivity.this file is impossible to read. (%s)",
										ret, mFilePath)
										);
						mResultCode = ResultCode.ERROR_GENERAL;
						mHandler.sendEmptyMessage(HANDLER_MSG_3);
						return null;
					}

					publishProgress(80);

					// EffectApplicationから顔検出の数を取得し、顔が0の場合には顔補正ボタンを無効にする。
					if (mEffectApp.getFaceNum() <= 0) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mSelectFace.setEnabled(false);
							}
						});
					}

					//
					// オブジェクト配置サイズ・座標計算・再描画
					//

					// 配置座標を設定
					mArtObjectSize_P = 1; // 縦
					// With the example sizes, landscape width 1333 over portrait width 1000 gives
					// 1.333.
					mArtObjectSize_L = (float) mDrawingWidth_L
							/ (float) mDrawingWidth_P; // 横
					changeArtObjectSize(orientation);

					// お絵かきペイントビュー
					mEditCanvas = new EditArtView(EditActivity.this, true, getDrawingRect(),
							mArtObjectSize);

					// The view is created here, but its init and its insertion into the layout are
					// posted; posted Runnables run in order, so the effect and frame menus below
					// are set up after it.
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							mEditCanvas.init(mHandler);
							mEditCanvas.setLayoutParams(new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.MATCH_PARENT,
									RelativeLayout.LayoutParams.MATCH_PARENT));
							mImageLayout.addView(mEditCanvas);
						}
					});

					// エフェクトメニュー
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// The effect menu shares mEffectLock with the tasks of this activity.
							mMenuEffect.init(mEffectApp, mBitmapCurrent, mEffectLock);
						}
					});

					publishProgress(90);

					// フレームメニュー
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// 選択肢がNONEのみの場合はフレームを選択不能に設定する。
							if (mPaintMenuFrame.init(null, mEffectApp, mBitmapCurrent) > 1) {
								mPaintMenuFrame.setListener(new HorizontalMenuFrame.OnSelectFrameListener() {
									@Override
									public void onSelectFrame(View menuFrame, int frameId) {
										// フレーム編集
										if (!mFrameTaskRunningFlag) {
											FrameTask mTask1 = new FrameTask();
											mTask1.execute(frameId);
										}
									}
								});
							} else {
								mSelectFrame.setEnabled(false); // フレームボタン選択不可
							}
						}
					});

					publishProgress(100);

					// PRETTY is applied again even when it is already selected, and it never
					// replaces mEffectName, which the strip keeps showing chosen. It also switches
					// to the face menu.
					mMenuEffect.setListener(new HorizontalMenuEffect.OnSelectEffectListener() {
						@Override
						public void onSelectEffect(View menuEffect, String effectName) {
						// エフェクト変更
						if (effectName.equals(EffectApplication.Effect.PRETTY.toString()) ||
								!effectName.equals(mEffectName)) {
								mNeedConfirmBack = true;
								if (!effectName.equals(EffectApplication.Effect.PRETTY.toString())) {
								mEffectName = effectName;
								mCurrentEffect = EffectApplication.Effect.toValueOfString(mEffectName);
								}

								// リセット後は顔補正パラメータも渡す
								if (mResetFaceParamFlag) {
									mResetFaceParamFlag = false;
									EffectTask mTask1 = new EffectTask();
									mTask1.execute(1);
								} else {
									EffectTask mTask1 = new EffectTask();
									mTask1.execute(0);
									}

								mImageLayout.invalidate();

								// 美人だけ顔補正を連動
								if (effectName.equals(EffectApplication.Effect.PRETTY.toString())) {
									mMenuEffect.setFocus(mEffectName);
									mMode = MODE_FACE;
									mMenuEffect.setVisibility(View.GONE);
									mMenuFace.setVisibility(View.VISIBLE);
								}
							}
						}
					});

				} catch (OutOfMemoryError e) { // OutOfMemoryの場合
				LogFilter.e(LOG_TAG, String.format("OutOfMemoryError"));
				e.printStackTrace();

				mErrorStringId = R.string.out_of_memory;
				mResultCode = ResultCode.ERROR_OUT_OF_MEMORY;
				mHandler.sendEmptyMessage(HANDLER_MSG_3);
				return null;
				} catch (Exception e) {
					LogFilter.e(LOG_TAG, String.format("error : %s",
							e.getMessage()));
					e.printStackTrace();
					mErrorStringId = R.string.general_error;

					// The decode_ok flag chooses between a decode error and a general error for an
					// exception.
					if (!decode_ok) {
						mResultCode = ResultCode.ERROR_INPUT_DECODE;
					} else {
						mResultCode = ResultCode.ERROR_GENERAL;
					}
					mHandler.sendEmptyMessage(HANDLER_MSG_3);
					return null;
				}

				// エフェクト処理を行う前のステータス復帰
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Posted after the menus, so the first effect is applied on the UI thread
						// once the view exists.
						mEffectApp.prepare(mPreviewWidth,
								mPreviewHeight, mEffectName,
								mMenuFace.getParams());
						doEffect(mCurrentEffect);
					}
				});

				// 画像が64*64以下であれば、トリムを出さないで終わらせる
				if (mOriginalWidth > MIN_PICTURE_SIZE
						|| mOriginalHeight > MIN_PICTURE_SIZE) {
					//
					// トリム画面の展開
					//
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Trimming is offered when either side is over 64: 64 x 64 skips it
							// and 64 x 65 offers it. The dialog cannot be cancelled, and No only
							// runs the memory check.
							AlertDialog.Builder builder = new AlertDialog.Builder(
									EditActivity.this);
							builder.setMessage(R.string.confirm_trimming);
							builder.setCancelable(false);
							builder.setNegativeButton(R.string.no_btn,
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// メモリチェックのみ行う
									checkHeapSize();
								}
							});
							builder.setPositiveButton(R.string.yes_btn,
									new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// トリミング画面へ遷移
									mTrimView = new TrimView(EditActivity.this);
									mTrimView
									.setLayoutParams(new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));

									Rect edit_rect = getDrawingRect();

									mTrimView
									.setEditRect(edit_rect);

									// トリム範囲の最小値
									int min_width = edit_rect.width()
											* MIN_PICTURE_SIZE
											/ mOriginalWidth;
									// The 64-pixel minimum in original pixels expressed in screen
									// pixels: a 1080-wide rectangle for a 4000-wide original gives
									// 17.
									int min_height = edit_rect.height()
											* MIN_PICTURE_SIZE
											/ mOriginalHeight;
									mTrimView.setMin(min_width,
											min_height);

									// 範囲フレーム・サイズの算出
									int def_size = Math.min(edit_rect.width(), edit_rect.height()) * 2 / 3;
									// Default frame: a square two thirds of the shorter side, at
									// least the minimum width.
									def_size = Math.max(def_size, min_width);

									// 範囲フレーム・座標の算出（中央に配置）
									int trim_left = edit_rect.left + ((edit_rect.width() - def_size) >> 1);
									// Centred with a halving shift, e.g. (1080 - 540) >> 1 = 270.
									int trim_top = edit_rect.top + ((edit_rect.height() - def_size) >> 1);
									mTrimView.setTrimRect(trim_left, trim_top, trim_left + def_size, trim_top + def_size);

									// 座標を元画像サイズに調整する処理（表示倍率に応じて変換）
									mTrimAdjust[0] = 1f;
									// Index 1 holds the ratio that converts between the two
									// orientations' drawing widths.
									if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
										mTrimAdjust[1] = (float) mDrawingWidth_P / mDrawingWidth_L;
									} else {
										mTrimAdjust[1] = (float) mDrawingWidth_L / mDrawingWidth_P;
									}
									// If the device turned after setup began, mOrientation differs
									// from the orientation used for the layout and index 1 is used
									// from the start.
									mTrimAdjustIdx = (orientation == mOrientation) ? 0 : 1;

									mImageLayout.addView(mTrimView);

									// 切り抜きモードに変える
									mMode = MODE_TRIMMING;

									// メニュー選択ボタンを含む保存ボタン共通処理を非表示にする
									mMenuLayout.setVisibility(View.GONE);
									// The common buttons and the title bar both switch to their
									// trimming layout.
									mButtonView.setType(1);
									setType(1);
								}
							});

							mAlertDialog = null;
							mAlertDialog = builder.create();
							mAlertDialog.show();
						}
					});
				}

				// 初期化フラグ
				mInitFlag = true;
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread for each publishProgress value from 10 to 100.
			int value = progress[0];
			mInitProgressDialog.setProgress(value);
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			mInitProgressDialog.dismiss();

			// mEditCanvas stays null when setup stopped early on an error.
			if (mEditCanvas != null) mEditCanvas.invalidate();

			// 初期化中に向きが変わっている場合があるため、その対応
			if (orientation != mOrientation) {
				// When mOrientation no longer matches the orientation the layout was built for,
				// the drawing size, rectangle and object scale are redone in the same order
				// DeviceRotateTask uses.
				changeDrawingSize(mOrientation);

				Rect old_r = mEditCanvas.mEditor.getRect();
				Rect new_r = getDrawingRect();

				mEditCanvas.mEditor.setRect(new_r);

				changeArtObjectSize(mOrientation);

				mEditCanvas.mEditor.changeSize(old_r, new_r, mArtObjectSize);
			}

			super.onPostExecute(result);
		}
	}

	// 幅・高さの組
	class Size {
		/**
		 * Plain width and height pair returned by getPreviewSize and getImageSize for the heap
		 * estimates.
		 */
		public int width;
		public int height;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}
}
