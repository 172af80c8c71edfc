/*
 * Shows a print preview of the images in the temporary print folder and sends them to a printer
 * through the shared Print singleton. onCreate loads the file list and builds parallel per-image
 * lists of paths, orientations and zoom/pan matrices that share one index, mCurrentImagePathIndex.
 * The main view and the thumbnail strip are redrawn from those lists as the user switches, removes
 * or rotates images. The print button turns each image's displayed crop into source-pixel
 * rectangles and starts printing. Print callbacks are posted to UpdateUIHandler, which updates
 * progress, shows warning or error dialogs and re-enables the controls when printing ends.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;

import jp.co.ralsanor.mypocket.print.Print;
import jp.co.ralsanor.mypocket.print.PrintCallback;
import jp.co.ralsanor.mypocket.print.PrintDefines;
import jp.co.ralsanor.mypocket.print.PrintErrorCodes;
import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsValue;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogData;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogManager;
import jp.co.ralsanor.mypocket.tablet.lib.actionlog.ActionLogUtil;
import jp.co.ralsanor.mypocket.tablet.settings.PrintSettings;

/**
 * The preview box size comes from mXsize and mYsize, set by setImageSize. The lists mImagePaths,
 * mSuppMatrix, imageIsVerticals, paperIsVerticals and imvSubImages are indexed in step, so
 * removing an image must remove the same index from each.
 */
public class PrintViewActivity extends RootActivity {
	/**
	 * Decode budget for the main preview, compared against width*height*3 of the image after
	 * sampling.
	 */
	public static final int MAIN_MAX_HEAP_SIZE 	= 4194304;	// 4MB
	/**
	 * Decode budget for each thumbnail, used the same way as MAIN_MAX_HEAP_SIZE.
	 */
	public static final int SUB_MAX_HEAP_SIZE		= 65536;		// 64k
	private TextView mHeaderTitle;
	private Button mImageAddButton;
	private Button mImageRemoveButton;
	private Button mPrintButton;
	private ImageButton mImageReplaceButton;
	private ZoomControls mZoomControl;
	private ImageViewTouch mImage;
	private ImageView mImageFrame;
	private LinearLayout mLinearLayoutSubPreviewImages;
	private LinearLayout mLinearLayoutProgress;
	private TextView mTextPage;
	private TextView mTextTotal;
	private TextView mTextCopy;
	private ProgressBar mProgressPage;
	private ProgressBar mProgressTotal;
	private ProgressBar mProgressCopy;
	private Button mButtonCancel;
	private Bitmap mBitmap = null;
	private CommonDialog.ConfirmWindow mConfirmWindow;
	
	/**
	 * Preview box width and height in view pixels for portrait paper; landscape paper swaps them.
	 */
	private int mXsize;
	private int mYsize;
	
	private TextView mTvPage;
	private TextView mTvSize;
	
	private ArrayList<ImageView> imvSubImages;
	private ArrayList<String> mImagePaths;
	public static final int PR_EVENT_PRINT_PROGRESS= 102;          //進捗更新イベント
	public static final int PR_EVENT_PRINT_FINISHED	= 103;          //プリント完了イベント
	private static final int PR_EVENT_ERROR			= 104;          //エラー発生イベント
	
	public static final int PRINTER_STATE_IDLE		= 0;			// ステータス 　待機中
	public static final int PRINTER_STATE_PRINTING	= 1;			// ステータス 　印刷中
	
	/**
	 * Set to PRINTER_STATE_PRINTING by the print button; the back key and the options menu are
	 * blocked while it holds that value.
	 */
	private int 	nState = PRINTER_STATE_IDLE;
	/**
	 * 1 when the image file is taller than wide, otherwise 0.
	 */
	private ArrayList<Integer> imageIsVerticals;
	/**
	 * Paper orientation for each image, 1 portrait and 0 landscape; it starts equal to the image
	 * orientation and the replace button toggles it.
	 */
	private ArrayList<Integer> paperIsVerticals;
	/**
	 * Index into every per-image list of the image shown in the main view.
	 */
	private int mCurrentImagePathIndex;  
	
	public static final int REQUEST_CODE_PRINT_SETTING = 0;

	/**
	 * Carries only the layout and colour mode used to draw the preview.
	 */
	private Print.PrintParam mPrintParam;
	/**
	 * Built on each print click; the progress handler reads nCopies from it, so it is set before
	 * any progress message arrives.
	 */
	private Print.PrintParam param;
	
	// Scale matrix
	private ArrayList<Matrix> mSuppMatrix;
	
	/* Print error data structure */
	private class PrintErrorInfo {
		/**
		 * Printer error code from OnPrintError; the handler treats 0 as "the warning has cleared".
		 */
		int nCode;
		/**
		 * 1 marks a warning that printing can continue past; any other value is a terminal error.
		 */
		int nContinue;
	}
	/* Print Progress data structure */
	private class ProgressInfo {
		int nCopy;
		int nFileCount;
		int nPercentage;
	}
	
	/* Progress handler */
	private final Handler UpdateUIHandler = new Handler() {
		// Runs on the thread that created the activity, so every view change driven by the print
		// callbacks happens there. Progress messages refresh the three bars, the finished message
		// restores the idle controls, and error messages either show a continue/cancel warning or
		// end the job with an error dialog.
		@Override
		public void handleMessage(Message msg)
		{
			if (msg != null)
			{
				PrintErrorInfo  errorInfo ; 
				ProgressInfo progressInfo;
				String strMsg = "";
				// プリント状態
				switch (msg.what)
				{
				case PR_EVENT_PRINT_PROGRESS: // プリント進捗イベント処理
					progressInfo = (ProgressInfo)msg.obj;
					// プリント進捗メッセージを表示
					mTextPage.setText(getString(R.string.F960) + " " + Integer.toString(progressInfo.nPercentage)+"%");
					mTextTotal.setText(getString(R.string.F961) + " " + Integer.toString(progressInfo.nFileCount)+"/"+Integer.toString(mImagePaths.size()));
					mTextCopy.setText(getString(R.string.F962) + " " + Integer.toString(progressInfo.nCopy)+"/"+ Integer.toString(param.nCopies));
					
					// 枚数・部数が1の場合は進捗を非表示にする
					if (mImagePaths.size() == 1){
						mTextTotal.setVisibility(View.INVISIBLE);
						mProgressTotal.setVisibility(View.INVISIBLE);
					}
					else {
						mTextTotal.setVisibility(View.VISIBLE);
						mProgressTotal.setVisibility(View.VISIBLE);
					}
					if (param.nCopies == 1){
						mTextCopy.setVisibility(View.INVISIBLE);
						mProgressCopy.setVisibility(View.INVISIBLE);
					}
					else {
						mTextCopy.setVisibility(View.VISIBLE);
						mProgressCopy.setVisibility(View.VISIBLE);
					}
					mProgressPage.setProgress(progressInfo.nPercentage);
					// Whole-job progress as a percentage of files, for example file 3 of 4 gives
					// 3*100/4 = 75.
					mProgressTotal.setProgress(progressInfo.nFileCount*100 / mImagePaths.size());
					mProgressCopy.setProgress(progressInfo.nCopy*100/param.nCopies);
					break;
				case PR_EVENT_PRINT_FINISHED: // プリント完了イベント
		            Log.i("SF", "<<PrintViewActivity OnPrintCompleted>> ");
					
					// プリント進捗レイアウトの非表示
					nState = PRINTER_STATE_IDLE;
					mLinearLayoutProgress.setVisibility(View.INVISIBLE);
					mImageAddButton.setEnabled(true);
					mImageRemoveButton.setEnabled(true);
					mImageAddButton.setBackgroundResource(R.drawable.button_plus);
					mImageRemoveButton.setBackgroundResource(R.drawable.button_minus);
					mPrintButton.setEnabled(true);
					mImageReplaceButton.setEnabled(true);
					mTextTotal.setVisibility(View.INVISIBLE);
					mProgressTotal.setVisibility(View.INVISIBLE);
					mTextCopy.setVisibility(View.INVISIBLE);
					mProgressCopy.setVisibility(View.INVISIBLE);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					
					break;

				case PR_EVENT_ERROR: // エラー発生イベント
					errorInfo= (PrintErrorInfo) msg.obj;
					Log.i("SF", "<<PrintViewActivity OnPrintError>> " + errorInfo.nCode + " Continue: "+ errorInfo.nContinue);
			        // A warning keeps the job in the printing state: the user either resumes it
			        // with ContinueOnError or stops it with CancelOnError. Warning codes that are
			        // not mapped to a message show no dialog.
			        if (1 == errorInfo.nContinue) // ワーニング
			        {
						String strErr = "";
						
						switch (errorInfo.nCode)
						{
							case PrintErrorCodes.EPS_PRNERR_INTERFACE: strErr = getString(R.string.E200); break;
							case PrintErrorCodes.EPS_PRNERR_COVEROPEN: strErr = getString(R.string.E201); break;
							case PrintErrorCodes.EPS_PRNERR_INKOUT: strErr = getString(R.string.E202); break;
							case PrintErrorCodes.EPS_PRNERR_PAPEROUT: strErr = getString(R.string.E203); break;
							case PrintErrorCodes.EPS_PRNERR_SIZE_TYPE_PATH: strErr = getString(R.string.E204); break;
							case PrintErrorCodes.EPS_PRNERR_DOUBLEFEED: strErr = getString(R.string.E206); break;
							case PrintErrorCodes.EPS_PRNERR_INKCOVEROPEN: strErr = getString(R.string.E207); break;
							case PrintErrorCodes.EPS_PRNERR_NOTRAY: 
							case PrintErrorCodes.EPS_PRNERR_SHUTOFF:
							case PrintErrorCodes.EPS_PRNERR_NOT_INITIALFILL: 
							case PrintErrorCodes.EPS_PRNERR_PRINTPACKEND: strErr = getString(R.string.E208); break;
							case PrintErrorCodes.PRNERR_SCANNEROPEN: strErr = getString(R.string.E209); break;
							case PrintErrorCodes.EPS_PRNERR_CDRGUIDEOPEN: strErr = getString(R.string.E210); break;
							case PrintErrorCodes.PRNERR_CDREXIST_MAINTE: strErr = getString(R.string.E217); break;
							case PrintErrorCodes.EPS_PRNERR_BUSY: strErr = getString(R.string.E212); break; 
							case PrintErrorCodes.EPS_PRNERR_CEMPTY:
							case PrintErrorCodes.EPS_PRNERR_CFAIL: strErr = getString(R.string.E213); break;
							case PrintErrorCodes.EPS_PRNERR_TRAYCLOSE: strErr = getString(R.string.E214); break;
							
							//上記以外
							default: break;
						}
						if(!strErr.equals(""))
						{			
							// The builder field is reused for every warning, so each message
							// overwrites the previous one before a new dialog is created.
							builder.setMessage(strErr);
							builder.setCancelable(false).setPositiveButton("続行", new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int id) {
						    	Print.getInstance().ContinueOnError();
						     }
							}).setNegativeButton("中止", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								Print.getInstance().CancelOnError();
								dialog.cancel();
							}});
							// Kept in the alert field so that a later error message with code 0
							// can dismiss it.
							alert = builder.create();
							alert.show();
						}
						// Leaves the outer switch, so warnings never reach the idle-reset code
						// below.
						break;
			        }
					// A code-0 error closes the open warning dialog and leaves the printing state
					// unchanged.
					if (0 == errorInfo.nCode){
						alert.dismiss();
						break;
					}
					// プリント進捗レイアウトの非表示
					nState = PRINTER_STATE_IDLE;
					mLinearLayoutProgress.setVisibility(View.INVISIBLE);
					mImageAddButton.setEnabled(true);
					mImageRemoveButton.setEnabled(true);
					mImageAddButton.setBackgroundResource(R.drawable.button_plus);
					mImageRemoveButton.setBackgroundResource(R.drawable.button_minus);
					mPrintButton.setEnabled(true);
					mImageReplaceButton.setEnabled(true);
                                                                        
					// The terminal message is chosen from a wider code set than the warnings;
					// unmapped codes reset the UI without any dialog.
					switch (errorInfo.nCode) {
						case PrintErrorCodes.EPS_PRNERR_GENERAL:
						case PrintErrorCodes.EPS_PRNERR_FATAL: strMsg = getString(R.string.E100); break;
						case PrintErrorCodes.EPS_PRNERR_INTERFACE: strMsg = getString(R.string.E101); break;
						case PrintErrorCodes.EPS_PRNERR_COVEROPEN: strMsg = getString(R.string.E102); break;
						case PrintErrorCodes.EPS_PRNERR_PAPERJAM: strMsg = getString(R.string.E103); break;
						case PrintErrorCodes.EPS_PRNERR_INKOUT: strMsg = getString(R.string.E104); break;
						case PrintErrorCodes.EPS_PRNERR_PAPEROUT: strMsg = getString(R.string.E105); break;
						case PrintErrorCodes.EPS_PRNERR_SIZE_TYPE_PATH: strMsg = getString(R.string.E106); break;
						case PrintErrorCodes.PRNERR_SERVICEREQ: strMsg = getString(R.string.E107); break;
						case PrintErrorCodes.EPS_PRNERR_DOUBLEFEED: strMsg = getString(R.string.E108); break;
						case PrintErrorCodes.EPS_PRNERR_INKCOVEROPEN: strMsg = getString(R.string.E109); break;
						case PrintErrorCodes.EPS_PRNERR_NOTRAY: strMsg = getString(R.string.E110); break;
						case PrintErrorCodes.EPS_PRNERR_CARDLOADING: strMsg = getString(R.string.E111); break;
						case PrintErrorCodes.EPS_PRNERR_CARTRIDGEOVERFLOW: strMsg = getString(R.string.E112); break;
						case PrintErrorCodes.EPS_PRNERR_BATTERYVOLTAGE: strMsg = getString(R.string.E113); break;
						case PrintErrorCodes.EPS_PRNERR_BATTERYTEMPERATURE: strMsg = getString(R.string.E114); break;
						case PrintErrorCodes.EPS_PRNERR_BATTERYEMPTY: strMsg = getString(R.string.E115); break;
						case PrintErrorCodes.EPS_PRNERR_SHUTOFF:
						case PrintErrorCodes.EPS_PRNERR_NOT_INITIALFILL:
						case PrintErrorCodes.EPS_PRNERR_PRINTPACKEND: strMsg = getString(R.string.E116);break;
						case PrintErrorCodes.PRNERR_SCANNEROPEN: strMsg = getString(R.string.E117);break;
						case PrintErrorCodes.EPS_PRNERR_CDRGUIDEOPEN: strMsg = getString(R.string.E118);break;
						case PrintErrorCodes.PRNERR_CDDVDCONFIG: strMsg = getString(R.string.E123);break;
						case PrintErrorCodes.PRNERR_CDREXIST_MAINTE: strMsg = getString(R.string.E124);break;
						case PrintErrorCodes.EPS_PRNERR_BUSY: strMsg = getString(R.string.E126);break;
						case PrintErrorCodes.EPS_PRNERR_FACTORY:
						case PrintErrorCodes.EPS_PRNERR_CEMPTY:
						case PrintErrorCodes.EPS_PRNERR_CFAIL: strMsg = getString(R.string.E120);break;
						case PrintErrorCodes.EPS_PRNERR_COMM: strMsg = getString(R.string.E127);break;
						case PrintErrorCodes.EPS_PRNERR_TRAYCLOSE: strMsg = getString(R.string.E121);break;
						case PrintErrorCodes.PRNERR_CDGUIDECLOSE: strMsg = getString(R.string.E119);break;
						case PrintErrorCodes.PRNERR_DISABEL_CLEANING: strMsg = getString(R.string.E122);break;
						default :
							break;
					}
					if(!strMsg.equals(""))
					{
						CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow(PrintViewActivity.this, Integer.toString(errorInfo.nCode), strMsg);
						dialog.show();
					}
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				}
			}
		}
	};
	
	

/*  ここからオンクリエイト */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the preview from the files in the temporary print folder. It sorts them by their
		// numeric names, records each image's orientation, then shows the first image and the
		// thumbnail strip. The preview box is sized from the display before the layout is
		// inflated.
		super.onCreate(savedInstanceState);
		Log.i("SF", "PrintViewActivity onCreate >>>>>>>>>>>>>>>>>>>>>>>>>>");
		
	    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    setImageSize(disp.getWidth(), disp.getHeight());
	    
		// The title view is found in the action bar when setContentView reports that one was used,
		// otherwise in the inflated layout.
		if (setContentView(R.layout.print_preview, R.id.linearlayout_header)) {
			mHeaderTitle = (TextView) getUiComponentFromActionBar(R.id.print_view_title);
		} else {
			mHeaderTitle = (TextView) findViewById(R.id.print_view_title);
		}
		
		mImageAddButton		= (Button) findViewById(R.id.button_image_add); //追加するボタン
		mImageRemoveButton	= (Button) findViewById(R.id.button_image_remove);
		mPrintButton		= (Button) findViewById(R.id.button_print);			//印刷ボタン
		mImageReplaceButton	= (ImageButton) findViewById(R.id.button_image_replace);//縦横の変更ボタン
		mZoomControl		= (ZoomControls) findViewById(R.id.picture_zoom_controls);//ズームボタン
	  	mImage				= (ImageViewTouch) findViewById(R.id.image_preview);		//写真表示場所
	  	mImageFrame			= (ImageView) findViewById(R.id.image_preview_frame);
		mLinearLayoutProgress=(LinearLayout) findViewById(R.id.layout_print_progress);
		mTextPage			= (TextView) findViewById(R.id.text_page);
		mTextTotal			= (TextView) findViewById(R.id.text_total);
		mTextCopy			= (TextView) findViewById(R.id.text_copy);
		mProgressPage		= (ProgressBar) findViewById(R.id.progres_page);
		mProgressTotal		= (ProgressBar) findViewById(R.id.progres_total);
		mProgressCopy		= (ProgressBar) findViewById(R.id.progres_copy);
		mButtonCancel		= (Button) findViewById(R.id.button_print_cancel);
		mConfirmWindow		= new CommonDialog.ConfirmWindow(PrintViewActivity.this,getString(R.string.D912));
	  	mTvPage				= (TextView) findViewById(R.id.page);
	  	mTvSize				= (TextView) findViewById(R.id.size);
	  	mPrintParam			= Print.getInstance().new PrintParam();
	  	builder				= new AlertDialog.Builder(this);
	  	
		mImageAddButton.setOnClickListener(mOnClickListener);
		mImageRemoveButton.setOnClickListener(mOnClickListener);
		mPrintButton.setOnClickListener(mOnClickListener);
		mImageReplaceButton.setOnClickListener(mOnClickListener);
		mButtonCancel.setOnClickListener(mOnClickListener);
		mZoomControl.setOnZoomInClickListener(mOnZoomIn);
		mZoomControl.setOnZoomOutClickListener(mOnZoomOut);
		mLinearLayoutProgress.setVisibility(View.INVISIBLE);

		mLinearLayoutSubPreviewImages = (LinearLayout) findViewById(R.id.layout_sub_preview_images);
		imvSubImages = new ArrayList<ImageView>();
		mImagePaths = new ArrayList<String>();
		mSuppMatrix = new ArrayList<Matrix>();

		File tempPrintFolder = new File(MyPocketUtils.getTempPrintFolderPath());
		String tempPrintPaths[] = tempPrintFolder.list();
		
		// Each file name must be a number followed by an extension, for example 1700.jpg, because
		// the part before the last dot is parsed as a long so the names sort numerically rather
		// than alphabetically.
		ArrayList<Long> tmp_tempPrintPaths = new ArrayList<Long>();
		for (int j=0; j < tempPrintPaths.length; j++){
			tmp_tempPrintPaths.add(Long.parseLong(tempPrintPaths[j].substring(0,tempPrintPaths[j].lastIndexOf('.'))));
		}
		
		Collections.sort(tmp_tempPrintPaths);
		for (int i = 0; i < tempPrintPaths.length; i++) {
			// The path is rebuilt from the parsed number plus ".jpg", so a file with another
			// extension would be listed under a path ending in .jpg.
			String file = MyPocketUtils.getTempPrintFolderPath() + tmp_tempPrintPaths.get(i) + ".jpg";
			Log.i("SF", "PrintViewActivity - File paths:  " + file);
			mImagePaths.add(file);
			// Each image starts with an identity matrix, meaning no user zoom or pan.
			mSuppMatrix.add(new Matrix());
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// In single-image mode the add and remove buttons and the page counter are hidden.
			int sheets = extras.getInt("Sheets");
			if (sheets == PsValue.PRINT_IMAGE_SINGLE) {
				mImageAddButton.setVisibility(View.INVISIBLE);
				mImageRemoveButton.setVisibility(View.INVISIBLE);
				mTvPage.setVisibility(View.INVISIBLE);
			}
		}
		
		imageIsVerticals = new ArrayList<Integer>();
		paperIsVerticals = new ArrayList<Integer>();
		
		// Record whether each image is portrait
		for (int i = 0; i < mImagePaths.size(); i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImagePaths.get(i),options);
			Log.i("SF", "ORIGINAL Sub-image width: " + options.outWidth + " Image Height: " + options.outHeight);
			if (options.outHeight > options.outWidth){
				imageIsVerticals.add(i, 1);
				paperIsVerticals.add(i, 1);
			}
			else{
				imageIsVerticals.add(i, 0);
				paperIsVerticals.add(i, 0);	
			}
		}
		
		// Sixteen images is the limit; at that count the add button starts disabled and greyed.
		if (mImagePaths.size()==16){
			mImageAddButton.setEnabled(false);
			mImageAddButton.setBackgroundResource(R.drawable.btn_plus_gray);
		}
	  	
		mCurrentImagePathIndex = 0;
		mBitmap = null;
		// Reads index 0, so the folder must hold at least one image when the activity opens.
		viewMainImage(mImagePaths.get(mCurrentImagePathIndex));
		mTvPage.setText(Integer.toString(mCurrentImagePathIndex + 1) + " / " + Integer.toString(mImagePaths.size()));
		viewSubImages();
		nState = PRINTER_STATE_IDLE;
	}
	
	/**
	 * Frees the preview bitmap and the thumbnails and resets the per-job print settings to their
	 * defaults. It then stops any printer search and detaches the print callback so no message
	 * targets this destroyed activity.
	 */
	@Override
	public void onDestroy() {
		Log.i("SF", "PrintView onDestroy >>>>>>>>>>>>>>>>>>>>>>>>>>");
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		mLinearLayoutSubPreviewImages.removeAllViews();
		// プリント設定の保存	
		SharedPreferences prefs = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
		// Copies, brightness, contrast and saturation go back to their defaults so the next
		// preview starts from them.
		edt.putInt("PRINT_COPIES", 1);
		edt.putInt("PRINT_BRIGHTNESS", 0);
		edt.putInt("PRINT_CONTRAST", 0);
		edt.putInt("PRINT_SATURATION", 0);
		edt.commit();

		// Ends the printer search that onResume starts when the saved printer is not reachable.
		Print.getInstance().CancelFindPrinter();
		Print.SetCallback(null);

		super.onDestroy();
	}
	
	/**
	 * Checks the saved printer address each time the screen returns and selects that printer if it
	 * answers. It then refreshes the header title, the preview layout value and the media-size
	 * label from the preferences.
	 */
	@Override
	public void onResume() {
		Log.i("SF", "PrintView onResume >>>>>>>>>>>>>>>>>>>>>>>>>>");
		super.onResume();
		
		// タイトルの設定
		SharedPreferences prefs = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		String address = prefs.getString("PRINT_ADDRESS", "");
		String strTitle = "";
		if(!address.equals("")){
			int nRetCode = Print.getInstance().ProbePrinter(address, 1);
			// A probe result of EPS_ERR_PRINTER_NOT_USEFUL still lets the printer be selected.
			if(nRetCode == 0 || nRetCode == PrintErrorCodes.EPS_ERR_PRINTER_NOT_USEFUL) {
				nRetCode = Print.getInstance().SetPrinter(address);
			}
			// If probing or selecting failed, a new search is started after cancelling any earlier
			// one; the callback's printer-found methods are empty, so the search results are not
			// shown here.
			if(nRetCode != 0){
				Print.getInstance().CancelFindPrinter();
				Print.SetCallback(printCallback);
				Print.getInstance().FindPrinter(5);
			}
		}
		strTitle = getString(R.string.T944) + " " + prefs.getString("PRINT_NAME", "");
		mPrintParam.nPrintLayout = prefs.getInt("PRINT_LAYOUT", 0);
		mHeaderTitle.setText(strTitle);
		// PRINT_MEDIA_SIZE is used directly as an index into PsValue.PRINT_MEDIA_SIZE.
		mTvSize.setText(PsValue.PRINT_MEDIA_SIZE[prefs.getInt("PRINT_MEDIA_SIZE", 0)]);
	}
	
	/**
	 * Returns a new RGB_565 copy drawn through a colour matrix with saturation 0; the caller owns
	 * both bitmaps and recycles the original.
	 */
	private Bitmap toGrayscale(Bitmap bmpOriginal)
	{        
	    int width, height;
	    height = bmpOriginal.getHeight();
	    width = bmpOriginal.getWidth();    

	    Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
	    Canvas c = new Canvas(bmpGrayscale);
	    Paint paint = new Paint();
	    ColorMatrix cm = new ColorMatrix();
	    cm.setSaturation(0);
	    ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
	    paint.setColorFilter(f);
	    c.drawBitmap(bmpOriginal, 0, 0, paint);
	    return bmpGrayscale;
	}

	/**
	 * Redraws the main preview for mImagePaths at mCurrentImagePathIndex; callers pass that same
	 * path. The view and frame are sized to the paper orientation, the file is decoded within
	 * MAIN_MAX_HEAP_SIZE and turned grey in colour mode 1, and the image's saved zoom/pan matrix
	 * is reapplied. Always returns 0.
	 */
	private int viewMainImage(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Log.d("SF", "PrintViewActivity viewMainImage");
		// Retrieve user's default settings
		SharedPreferences prefs = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		mPrintParam.nPrintLayout = prefs.getInt("PRINT_LAYOUT", 0);
		mPrintParam.nColorMode = prefs.getInt("PRINT_COLOR_MODE", 0);
		
		// Destroy the displayed Main Image
		mImage.setImageBitmap(null);
		// The old bitmap is detached from the view before it is recycled, so the view never draws
		// a recycled bitmap.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}

		// Calculate Scaling factor for the bitmap to make sure it won't take
		// too
		// much memory
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mImagePaths.get(mCurrentImagePathIndex), options);
		int width = options.outWidth;
		int height = options.outHeight;
		// Portrait paper uses an mXsize by mYsize box, landscape paper the same box turned
		// sideways. Layout 2 makes the frame 5 pixels larger than the image in each direction.
		if (paperIsVerticals.get(mCurrentImagePathIndex) == 1) {
			mImageReplaceButton.setImageResource(R.drawable.btn_image_turn_horizontal);
			mImage.setLayoutParams(new FrameLayout.LayoutParams(mXsize, mYsize, Gravity.CENTER));
			if (mPrintParam.nPrintLayout == 2) {
				mImageFrame.setLayoutParams(new FrameLayout.LayoutParams(mXsize + 5, mYsize + 5, Gravity.CENTER));
			} else {
				mImageFrame.setLayoutParams(new FrameLayout.LayoutParams(mXsize, mYsize, Gravity.CENTER));
			}
		} else {
			mImageReplaceButton.setImageResource(R.drawable.btn_image_turn_vertical);
			mImage.setLayoutParams(new FrameLayout.LayoutParams(mYsize, mXsize, Gravity.CENTER));
			if (mPrintParam.nPrintLayout == 2) {
				mImageFrame.setLayoutParams(new FrameLayout.LayoutParams(mYsize + 5, mXsize + 5, Gravity.CENTER));
			} else {
				mImageFrame.setLayoutParams(new FrameLayout.LayoutParams(mYsize, mXsize, Gravity.CENTER));
			}
		}
		options.inSampleSize = 1;

		// For a 3000x2000 image: 18,000,000 is over the budget, so it halves to 1500x1000
		// (4,500,000, still over) and then to 750x500 (1,125,000). The result is inSampleSize 4.
		while (width * height * 3 >= MAIN_MAX_HEAP_SIZE) {
			width /= 2;
			height /= 2;
			options.inSampleSize *= 2;
		}
		// decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPurgeable = true;
		options.inScaled = true;
		mBitmap = BitmapFactory.decodeFile(mImagePaths.get(mCurrentImagePathIndex), options);
		
		if (mPrintParam.nColorMode == 1){
			Bitmap tmpBitmap = toGrayscale(mBitmap);
			mBitmap.recycle();
			mBitmap = tmpBitmap;
		}
		
		// Passing the stored matrix restores the zoom and pan the user last set for this image.
		mImage.setImageBitmap(new RotateBitmap(mBitmap, 0), false,
				mSuppMatrix.get(mCurrentImagePathIndex));

		return 0;
	}

	/**
	 * Builds one clickable thumbnail per image, decoded within SUB_MAX_HEAP_SIZE, and appends each
	 * to both the strip and imvSubImages. The first thumbnail is drawn as selected. Always returns
	 * 0.
	 */
	private int viewSubImages() {
		
		LinearLayout.LayoutParams vpMiddle = new LinearLayout.LayoutParams(90,90);
		vpMiddle.setMargins(15, 0, 15, 0);

		for (int i = 0; i < mImagePaths.size(); i++) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			ImageView imv = new ImageView(this);
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImagePaths.get(i), options);
			
			// add(i, ...) inserts at position i, so entries already in the lists from onCreate
			// move up behind the new ones.
			if (options.outHeight > options.outWidth){
				imageIsVerticals.add(i, 1);
				paperIsVerticals.add(i, 1);
			}
			else{
				imageIsVerticals.add(i, 0);
				paperIsVerticals.add(i, 0);
			}
				
			int width = options.outWidth;
			int height = options.outHeight;
			options.inSampleSize = 1;

			// A 3000x2000 image halves five times to 93x62 (17,298 < 65,536), giving inSampleSize
			// 32.
			while (width * height * 3 >= SUB_MAX_HEAP_SIZE) {
				width /= 2;
				height /= 2;
				options.inSampleSize *= 2;
			}
			// decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			options.inScaled = true;
			Bitmap bm = BitmapFactory.decodeFile(mImagePaths.get(i), options);
			
			imv.setMaxHeight(100);
			imv.setMaxWidth(70);
			imv.setLayoutParams(vpMiddle);
			imv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imv.setAdjustViewBounds(true);
			imv.setId(i * 3000); // Id used to identify the thumbnail on click
			imv.setImageBitmap(bm);
			// Unselected thumbnails are dimmed to alpha 150 on grey; the selected one is fully
			// opaque with a border.
			if (i != 0) {
				imv.setAlpha(150);
				imv.setBackgroundColor(Color.GRAY);
			} else {
				imv.setAlpha(255);
				imv.setBackgroundResource(R.drawable.thumbnail_select_border);
			}
			mLinearLayoutSubPreviewImages.addView(imv);
			imvSubImages.add(imv);
			imv.setOnClickListener(mOnClickListener);
		}
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("SF", "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.print_preview_menu, menu);
		return true;
	}
	
	/**
	 * While printing, the back key is consumed and nothing happens. Otherwise the temporary print
	 * folder is deleted and the activity returns RESULT_OK with CheckedIndices 0. Other keys go to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent event) {
		boolean ret = true;
		switch (nKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(nState != PRINTER_STATE_PRINTING)
			{
				File tempFolder = new File(MyPocketUtils.getTempPrintFolderPath());
				MyPocketUtils.deleteFolders(tempFolder);
				Intent intent = getIntent();
				intent.putExtra("CheckedIndices", 0);
				setResult( RESULT_OK, intent );
				finish();
			} 
			break;
		default:
			ret = super.onKeyDown(nKeyCode, event);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Returning false while printing keeps the menu from showing; the picture-size item is
	 * disabled once every image has been removed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (nState != PRINTER_STATE_PRINTING)
		{
			if( mImagePaths.size() == 0 ) {
				menu.findItem(R.id.print_preview_menu_picture_size).setEnabled(false);
			} else {
				menu.findItem(R.id.print_preview_menu_picture_size).setEnabled(true);
			}
		} else {
			// processing -- disable the menu 
			return false;
		}
		
		return true;
	}
	
	/**
	 * The picture-size item shows the current file's full pixel dimensions, read without decoding
	 * the pixels. The settings item opens PrintSettings and waits for its result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.print_preview_menu_picture_size: {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImagePaths.get(mCurrentImagePathIndex),options);
			Log.i("SF", "ORIGINAL Image width: " + options.outWidth + " Image Height: " + options.outHeight);
			String strMsg = "Size: W "+ options.outWidth + " x H " + options.outHeight;
			builder.setTitle("画像サイズ");
			builder.setMessage(strMsg);
	        builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	
                }
	        });
	        AlertDialog alert = builder.create();
	        alert.show();
			break;
		}		
			
		case R.id.print_preview_menu_setting: // 設定画面へ
		{
			intent = new Intent(this, PrintSettings.class);
			startActivityForResult(intent, REQUEST_CODE_PRINT_SETTING);
			break;
		}
		default:
			break;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 from the settings screen triggers a refresh. The media size may have
		// changed the box, so the preview size is recomputed and every zoom/pan matrix is reset
		// before redrawing.
		if (requestCode == REQUEST_CODE_PRINT_SETTING && resultCode == 1) {
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			setImageSize(disp.getWidth(), disp.getHeight());
			
			for (int i=0; i<mImagePaths.size(); i++){
				mSuppMatrix.set(i, new Matrix());
			}
			viewMainImage(mImagePaths.get(mCurrentImagePathIndex));
			return;
		}
	}
	
	/**
	 * Handles the add, remove, print, rotate and cancel buttons; any other view id is treated as a
	 * thumbnail click.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.d("SF", "onClick");
			SharedPreferences prefs = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
			int i;
			
			switch (v.getId()) {
			case R.id.button_image_add: {
				// Adding returns to the caller with CheckedIndices set to the current image count
				// and closes this screen; at 16 images it only disables the button.
				if (mImagePaths.size() == 16) {
					mImageAddButton.setEnabled(false);
					mImageAddButton.setBackgroundResource(R.drawable.btn_plus_gray);;
				} else {
					Intent intent = getIntent();
		        	intent.putExtra("CheckedIndices", mImagePaths.size());
		        	setResult( RESULT_OK, intent );
		        	finish();
				}
				break;
			}
			case R.id.button_image_remove: {
				// Field clean up
				mImageAddButton.setEnabled(true);
				mImageAddButton.setBackgroundResource(R.drawable.button_plus);
				if (mImagePaths.size() == 0)
					break;
				// The thumbnail view is removed before the list entry, since it is looked up by
				// the same index.
				mLinearLayoutSubPreviewImages.removeView(imvSubImages.get(mCurrentImagePathIndex));
				
				// Remove: imvSubImages + File
				File file = new File(mImagePaths.get(mCurrentImagePathIndex));
				// The image file itself is deleted from the temporary folder, not just hidden from
				// the preview.
				file.delete();
				imvSubImages.remove(mCurrentImagePathIndex);
				mImagePaths.remove(mCurrentImagePathIndex);
				imageIsVerticals.remove(mCurrentImagePathIndex);
				paperIsVerticals.remove(mCurrentImagePathIndex);
				mSuppMatrix.remove(mCurrentImagePathIndex);
				
				if(mImagePaths.size() == 0) {
					mImage.setImageBitmap(null);
					mTvPage.setVisibility(View.INVISIBLE);
					mImageRemoveButton.setEnabled(false);
					mImageRemoveButton.setBackgroundResource(R.drawable.btn_minus_gray);
					mPrintButton.setEnabled(false);
					mZoomControl.setVisibility(View.INVISIBLE);
					break;
				}

				// Removing the last image in the list wraps the selection to index 0; otherwise
				// the next image slides into the current index. For example, removing index 2 of 3
				// leaves 2 images and selects index 0.
				if (mCurrentImagePathIndex == mImagePaths.size()) mCurrentImagePathIndex = 0;
				// replace main image with alternative
				mTvPage.setText(Integer.toString(mCurrentImagePathIndex + 1) + "/" + Integer.toString(mImagePaths.size()));
				viewMainImage(mImagePaths.get(mCurrentImagePathIndex));
				
				imvSubImages.get(mCurrentImagePathIndex).setAlpha(255);
				imvSubImages.get(mCurrentImagePathIndex).setBackgroundResource(R.drawable.thumbnail_select_border);
				break;
			}
			case R.id.button_print: {
				// The screen stays on for the print job; every exit path below clears the flag
				// again, except the one where PrintStart is reached.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				String strAddress = prefs.getString("PRINT_ADDRESS", "");
				
				mPrintButton.setEnabled(false);
				// The printer is selected again from the saved address before printing; a non-zero
				// result shows E400 and stops.
				i = Print.getInstance().SetPrinter(strAddress);
				if(i != 0)
				{
					CommonDialog.ErrorWindow dialog = new CommonDialog.ErrorWindow (PrintViewActivity.this, "", getString(R.string.E400));
					dialog.show();
					mPrintButton.setEnabled(true);
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				}

				if (mImagePaths.size() == 0) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					break;
				}
				nState = PRINTER_STATE_PRINTING;
				mLinearLayoutProgress.setVisibility(View.VISIBLE);
				Print.SetCallback(printCallback);
				mImageAddButton.setEnabled(false);
				mImageRemoveButton.setEnabled(false);
				mImageAddButton.setBackgroundResource(R.drawable.btn_plus_gray);
				mImageRemoveButton.setBackgroundResource(R.drawable.btn_minus_gray);
				mPrintButton.setEnabled(false);
				mImageReplaceButton.setEnabled(false);
				
				/* Create PrintParams */
				int	[] bRotations;
				int [] Xs;
				int [] Ys;
				int [] Widths;
				int [] Heights;
				
				bRotations = new int[mImagePaths.size()];
				Xs = new int [mImagePaths.size()];
				Ys = new int [mImagePaths.size()];
				Widths = new int [mImagePaths.size()];
				Heights = new int [mImagePaths.size()];
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				Matrix i_suppmatrix = new Matrix();
				Matrix tmp = new Matrix();
				// The live matrix of the shown image is saved first; the others already hold the
				// value saved when the user switched away from them.
				mSuppMatrix.set(mCurrentImagePathIndex, mImage.getSuppMatrix());
				
				/* 各画像の回転と切り出し範囲を計算 */
				for (i = 0; i < mImagePaths.size(); i++) {
					// Rotation 
					if (imageIsVerticals.get(i) ==1 && paperIsVerticals.get(i) ==1) 
					{ //縦 縦
						// Across the four cases the rotation flag is 1 exactly when the paper is
						// landscape (paperIsVerticals 0), whatever the image orientation.
						bRotations[i] =  0;
						
					} else if (imageIsVerticals.get(i) ==1 && paperIsVerticals.get(i) ==0){  //縦 横
						bRotations[i] =  1; 
						
					}
					else if (imageIsVerticals.get(i) ==0 && paperIsVerticals.get(i) ==1) { //横 縦
						bRotations[i] =  0; 
						
					} else if (imageIsVerticals.get(i) ==0 && paperIsVerticals.get(i) ==0){  //横 横
						
						bRotations[i] =  1; 
					}
					
					
					float temp_x;
					float temp_y;
					
					// Uses the same box orientation as viewMainImage, so the crop matches what the
					// preview shows.
					if (paperIsVerticals.get(i) ==1){
						temp_x = mXsize;
						temp_y = mYsize;
					}
					else{
						temp_x = mYsize;
						temp_y = mXsize;
					}
					// decode bitmap dimension
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(mImagePaths.get(i), options);
					int width = options.outWidth;
					int height = options.outHeight;
					
					// X, Y, W, H
					i_suppmatrix.reset();
					// The base matrix scales the image to cover the box (the larger of the two
					// scales) and centres it. For a 3000x2000 image in a 400x300 box the scale is
					// max(0.133, 0.15) = 0.15, giving 450x300 shifted left by 25.
					float widthScale = temp_x / width;
					float heightScale = temp_y / height;

					float scale = Math.max(widthScale, heightScale);
					i_suppmatrix.postScale(scale, scale);
					i_suppmatrix.postTranslate((temp_x - width * scale) / 2F,
							(temp_y - height * scale) / 2F);
					RectF tempRect = new RectF(0, 0, width, height);
					
					tmp.set(i_suppmatrix);
					tmp.postConcat(mSuppMatrix.get(i));
					// Maps the full image through base plus user matrix, so tempRect is the
					// image's displayed rectangle in box coordinates.
					tmp.mapRect(tempRect);
					Log.i("SF", "Left: " + (0.0F - tempRect.left) + " Top: " + (0.0F - tempRect.top) +" Width: "+tempRect.width()+" Height: "+ tempRect.height());	
					// Converts the box origin back to source pixels using width /
					// tempRect.width(), the inverse display scale, which also serves for Y because
					// the scale is uniform. In the example above Xs = 25*3000/450 = 166 and Ys =
					// 0.
					Xs[i] = (int) ((0.0F - tempRect.left) * width / tempRect.width());
					Ys[i] = (int) ((0.0F - tempRect.top) * width / tempRect.width());
					if (paperIsVerticals.get(i) ==1){
						// The box size in source pixels; in the example Widths = 400*3000/450 =
						// 2666 and Heights = 300*3000/450 = 2000.
						Widths[i] = (int) (mXsize * width / tempRect.width());
						Heights[i] = (int) (mYsize * width / tempRect.width());
					}
					else{
						Widths[i] = (int) (mYsize * width / tempRect.width());
						Heights[i] = (int) (mXsize * width / tempRect.width());
					}
					Log.i("SF", "Left: " + Xs[i] + " Top: " + Ys[i] +" Width: "+Widths[i]+" Height: "+ Heights[i]);	
					
				}
				
				param = Print.getInstance().new PrintParam();
				param.bRotations	= bRotations; 	// mImagePaths 枚数分を用意 
				param.Xs			= Xs;			// mImagePaths の枚数分を用意 
				param.Ys			= Ys;			// mImagePaths の枚数分を用意 
				param.Widths		= Widths;		// mImagePaths の枚数分を用意 
				param.Heights		= Heights;		// mImagePaths の枚数分を用意 
				
				// プリント設定に設定されている内容を設定する
				param.nMediaSize		= prefs.getInt("PRINT_MEDIA_SIZE", 0);			// 用紙サイズ
				param.nMediaType		= prefs.getInt("PRINT_MEDIA_TYPE", 0);
				param.nPrintLayout	= prefs.getInt("PRINT_LAYOUT", 0);
				param.nPrintQuality	= prefs.getInt("PRINT_QUALITY", 0);
				param.nColorMode		= prefs.getInt("PRINT_COLOR_MODE", 0);
				param.nTopMargin		= prefs.getInt("PRINT_TOP_MARGIN", 0);
				param.nLeftMargin		= prefs.getInt("PRINT_LEFT_MARGIN", 0);
				param.nBottomMargin	= prefs.getInt("PRINT_BOTTOM_MARGIN", 0);
				param.nRightMargin	= prefs.getInt("PRINT_RIGHT_MARGIN", 0);
				// The number of copies defaults to 1; the progress handler divides by this value.
				param.nCopies		= prefs.getInt("PRINT_COPIES", 1);
				param.nBrightness	= prefs.getInt("PRINT_BRIGHTNESS", 0);
				param.nContrast		= prefs.getInt("PRINT_CONTRAST", 0);
				param.nSaturation	= prefs.getInt("PRINT_SATURATION", 0);
				
				String[] paths = new String[mImagePaths.size()];
				String[] dateImagePaths = new String[mImagePaths.size()];
				// When date printing is on, each image gets a separate JPEG holding its file's
				// last-modified date as text, and the printer receives those paths in
				// dateImagePaths.
				boolean isDatePrint = prefs.getBoolean("PRINT_DATE", false);
				for (i=0; i<mImagePaths.size(); i++){
					paths[i] = mImagePaths.get(i);
					if (isDatePrint){
						File tempFile = new File(paths[i]);
						Date date = new Date(tempFile.lastModified());
						Random randomGen = new Random();
						// The name is lastModified plus a random 0 to 99, written to the app
						// cache folder, apart from the images.
						String str = Long.toString((tempFile.lastModified()+ randomGen.nextInt(100)))+".jpg";
						dateImagePaths[i] = new File(getCacheDir(), str).getPath();
						// Written as year/month/day with no zero padding, built from the
						// deprecated Date getters plus the usual 1900 and 1 offsets.
						String strDate = Integer.toString(date.getYear() + 1900) + "/" + 
								Integer.toString(date.getMonth() + 1) + "/" + 
								Integer.toString(date.getDate());
						Log.i("SF", "Picture's taken date: " + strDate);
					    try {
					    	// If writing the date image fails, the error is only printed and its
					    	// path is still passed to the printer.
					    	createBmpFileFromText(dateImagePaths[i], strDate, 40);
			            } catch (FileNotFoundException e) {
			                    e.printStackTrace();
			            } catch (IOException e) {
			                    e.printStackTrace();
			            }
					}
				}
				if (isDatePrint){
					param.dateImagePaths = dateImagePaths;
				}
				else{
					param.dateImagePaths = null;
				}
				
				// プリント設定をセットします。
				Print.getInstance().SetPrintParam(param);
				Log.i("SF", "<<Print.SetPrintParam>>");
				Print.getInstance().SetPrintParam(param);
				
				sendPrintLog();			
				// The usage log is sent before the job starts. The return value of PrintStart is
				// only logged, and the UI stays in the printing state until a callback arrives.
				i = Print.getInstance().PrintStart(paths);
				Log.i("SF", "<<Print.PrintStart>> Return = "+i);	
				
				
				break;
			}
			case R.id.button_image_replace: {
				if(mImagePaths.size()!= 0){
					// Toggles only the paper orientation. The user matrix is reset because the box
					// changes shape and the old zoom/pan no longer applies.
					if (paperIsVerticals.get(mCurrentImagePathIndex) == 1){
						paperIsVerticals.set(mCurrentImagePathIndex, 0);
					}
					else if (paperIsVerticals.get(mCurrentImagePathIndex) == 0){
						paperIsVerticals.set(mCurrentImagePathIndex, 1);
					}
					mSuppMatrix.set(mCurrentImagePathIndex, new Matrix());
					viewMainImage(mImagePaths.get(mCurrentImagePathIndex));
				}
				break;
			}
			case R.id.button_print_cancel: {
				confirm();
				break;
			}
			default: {
				for (i = 0; i < mImagePaths.size(); i++) {
					// Matches the clicked view against each thumbnail's own id; clicking the
					// already selected thumbnail does nothing.
					if (v.getId() == imvSubImages.get(i).getId() && mCurrentImagePathIndex != i) {
						// Saves the outgoing image's zoom/pan before switching, so each image
						// keeps its own view.
						mSuppMatrix.set(mCurrentImagePathIndex, mImage.getSuppMatrix());
						mCurrentImagePathIndex = i;
						// Update Mainimage
						mTvPage.setText(Integer.toString(mCurrentImagePathIndex + 1) + "/" + Integer.toString(mImagePaths.size()));
						viewMainImage(mImagePaths.get(mCurrentImagePathIndex));
						for (int j = 0; j < imvSubImages.size(); j++) {
							if (j == i) {
								imvSubImages.get(j).setAlpha(255);
								imvSubImages.get(j).setBackgroundResource(R.drawable.thumbnail_select_border);
							} else {
								imvSubImages.get(j).setAlpha(150);
								imvSubImages.get(j).setBackgroundColor(Color.GRAY);
								imvSubImages.get(j).setPadding(0, 0, 0, 0);
							}
						}
					}
				}
			}
			}
		}
	};

	/**
	 * Wraps each printer event in a message for UpdateUIHandler so no view is touched from the
	 * callback itself.
	 */
	final PrintCallback printCallback = new PrintCallback() {
		@Override
		public void OnPrinterFound(String strName, String strIPAddress) {
		}
		@Override
		public void OnFindPrinterCompleted(int nNums) {
		}
		@Override
		public void OnPrintProgress(int nCopy, int nFileCount, int nPercentage) {
			ProgressInfo progressInfo = new ProgressInfo();
			progressInfo.nCopy = nCopy;
			progressInfo.nFileCount = nFileCount;
			progressInfo.nPercentage = nPercentage;
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_PRINT_PROGRESS, progressInfo));
		}
		@Override
		public void OnPrintFinished() {
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_PRINT_FINISHED,null));
		}
		@Override
		public void OnPrintError(int nCode, int nContinue) {
			PrintErrorInfo errorInfo = new PrintErrorInfo();
			errorInfo.nCode =nCode;
			errorInfo.nContinue = nContinue;
			UpdateUIHandler.sendMessage(UpdateUIHandler.obtainMessage(PR_EVENT_ERROR,errorInfo));
		}
	};
	/**
	 * Shared by the warning dialogs in UpdateUIHandler; builder is created in onCreate.
	 */
	AlertDialog alert;
	AlertDialog.Builder builder;


	/**
	 * Each click multiplies the current zoom by 1.1, with no upper limit set here.
	 */
	private View.OnClickListener mOnZoomIn = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("SF", "onClick - ZoomIn");
		    mImage.zoomTo(mImage.getScale() * 1.1f);
		    mImage.invalidate();
		}
	};
	
	/**
	 * Shrinks the zoom by 10% per click, but not below min/max of the two fit scales. With the
	 * 3000x2000 image in a 400x300 box that floor is 0.133/0.15 ≈ 0.889, and 450 × 0.889 ≈ 400, so
	 * a cover-fitted image shrunk by that factor just fits inside the box.
	 */
	private View.OnClickListener mOnZoomOut = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("SF", "onClick - ZoomOut");
			BitmapFactory.Options options = new BitmapFactory.Options();
			float temp_x;
			float temp_y;
			if (paperIsVerticals.get(mCurrentImagePathIndex) ==1){
				temp_x = mXsize;
				temp_y = mYsize;
			}
			else{
				temp_x = mYsize;
				temp_y = mXsize;
			}
			// decode bitmap dimension
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mImagePaths.get(mCurrentImagePathIndex), options);
			float width = (float)options.outWidth;
			float height = (float)options.outHeight;
			float widthScale = temp_x / width;
			float heightScale = temp_y / height;
			
			if (mImage.getScale() * 0.90f < (Math.min(widthScale, heightScale)/Math.max(widthScale, heightScale)))
				mImage.zoomTo((Math.min(widthScale, heightScale)/Math.max(widthScale, heightScale)), 50.0f);
			else
				mImage.zoomTo(mImage.getScale() * 0.90f);
		}
	};
	
	/**
	 * Renders txt in bold red on a white bitmap sized to the text bounds (2 pixels wider) and
	 * saves it as a quality-100 JPEG at filePath. The text is drawn with its baseline at the
	 * bottom edge. Always returns 0; write failures surface as exceptions.
	 */
	private int createBmpFileFromText(String filePath, String txt, int fontSize) throws FileNotFoundException, IOException {
		Paint textPaint = new Paint();
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(fontSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    Typeface font = Typeface.DEFAULT_BOLD;
		textPaint.setTypeface(font);
		textPaint.setFilterBitmap(true);
		textPaint.setDither(true);
		
		Rect textBounds = new Rect();
		textPaint.getTextBounds(txt, 0, txt.length(), textBounds);
		Bitmap image = Bitmap.createBitmap(textBounds.width() + 2, textBounds.height(), Bitmap.Config.ARGB_8888); 
		int backgroundColor = Color.WHITE;
		image.eraseColor(backgroundColor);
		Canvas canvas = new Canvas(image);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawText(txt, 0 , textBounds.height() , textPaint);

		File file = new File(filePath);
		FileOutputStream out = new FileOutputStream(file);
		image.compress(Bitmap.CompressFormat.JPEG, 100, out);
		image.recycle();

		out.flush();
		out.close();
		
		return 0;
	}
	
	
	/**
	 * Asks for confirmation before cancelling the job. A fresh listener is set on each call, and
	 * only a true answer cancels printing and restores the idle controls.
	 */
	private void confirm() {
		Log.d("SF", "confirm");
		
		mConfirmWindow.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener()
		{
        	public void confirm(Boolean result)
        	{
				if (result) {
					mLinearLayoutProgress.setVisibility(View.INVISIBLE);
					Print.getInstance().CancelPrint();
					
					nState = PRINTER_STATE_IDLE;
					mImageAddButton.setEnabled(true);
					mImageRemoveButton.setEnabled(true);
					mImageAddButton.setBackgroundResource(R.drawable.button_plus);
					mImageRemoveButton.setBackgroundResource(R.drawable.button_minus);
					mPrintButton.setEnabled(true);
					mImageReplaceButton.setEnabled(true);
				}
			}
		});
		mConfirmWindow.show();
	}
	
	/**
	 * Sets mXsize and mYsize, the preview box, from a table keyed on the screen's longer side,
	 * then shrinks one side so the box has the paper's width:height ratio. For a portrait 800-high
	 * screen with paper of ratio 2:3 the box starts at 300x400; 300*3/2 = 450 is not below 400, so
	 * mXsize becomes 400*2/3 = 266. For a landscape 1024-wide screen the same paper gives 480x360
	 * → 360*2/3 = 240 < 480, so mXsize = 240.
	 */
	private void setImageSize(int width, int height) {
		Log.i("SF", "width: " + width + " Height: " + height);
		SharedPreferences prefs = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		int mediaSize = prefs.getInt("PRINT_MEDIA_SIZE", 0);
		float Xpaper = 0, Ypaper = 0;
		
		// 用紙サイズ設定
		for(int i=0;i < PrintDefines.MEDIA_SIZES.length;i++) {
			// The paper size comes from the PrintDefines entry whose id equals the saved
			// PRINT_MEDIA_SIZE.
			if(mediaSize == PrintDefines.MEDIA_SIZES[i].mId) {
				Xpaper = PrintDefines.MEDIA_SIZES[i].mWidth;
				Ypaper = PrintDefines.MEDIA_SIZES[i].mHeight;
			}
		}
		// Set size of preview based on the screen resolution
		if (height > width){
			// Unlisted screen sizes fall back to the largest box.
			switch (height){
				case 320: mXsize = 120; mYsize = 160; break;
				case 480: mXsize = 160; mYsize = 240; break;
				case 800: case 854: mXsize = 300; mYsize = 400; break;
				case 1024: mXsize = 360; mYsize = 480; break;
				case 600: mXsize = 240; mYsize = 320; break;
				default: mXsize = 400; mYsize = 600; break;
			}
			if((int)(mXsize*Ypaper/Xpaper) < mYsize)
				mYsize = (int)(mXsize*Ypaper/Xpaper);
			else
				mXsize = (int)(mYsize*Xpaper/Ypaper);
		} else {
			switch (width){
				case 320: mXsize = 160; mYsize = 120; break;
				case 480: mXsize = 240; mYsize = 160; break;
				case 800: case 854: mXsize = 400; mYsize = 300; break;
				case 1024: mXsize = 480; mYsize = 360; break;
				case 600: mXsize = 320; mYsize = 240; break;
				default: mXsize = 600; mYsize = 400; break;
			}
			if((int)(mYsize*Xpaper/Ypaper) < mXsize)
				mXsize = (int)(mYsize*Xpaper/Ypaper);
			else
				mYsize = (int)(mXsize*Ypaper/Xpaper);
		}
		
		Log.i("SF", "mXsize: " + mXsize + " mYsize: " + mYsize);
	}
	
	private void sendPrintLog() {
		Intent intent = getIntent();
		String fileName = intent.getStringExtra("file_name");
		ActionLogData actionLogData = new ActionLogData();
		actionLogData.setActDate(ActionLogUtil.getActDate());
		// Records a print action, id 24 and kind "printer", for the file named in the launching
		// intent's "file_name" extra, queues it and asks the manager to send its logs.
		actionLogData.setActId(24);
		actionLogData.setFileName(fileName);
		actionLogData.setFileKind(ActionLogUtil.getFileKind(fileName));
		actionLogData.setPrintKind("printer");
		ActionLogManager actionLogManager = ActionLogManager.getInstance();
		actionLogManager.addActionLog(actionLogData);
		actionLogManager.sendActionLog();
	}
}
