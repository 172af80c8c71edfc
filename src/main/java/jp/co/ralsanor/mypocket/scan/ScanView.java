/*
 * The scanner at the SCAN_ADDRESS preference is probed and selected, and its scannable area is
 * converted to millimetres for the size dialog. The scan then starts with that size and the other
 * stored settings. The driver reports through mScanCallback on its own thread, which only posts
 * messages. mHandler applies them on the UI thread: each finished page's file path is appended to
 * mPages and shown, and the progress overlay is hidden on finish or error. showPage keeps mIndex
 * and the page label in step with mPages. upload moves the pages, hands them to an upload screen
 * and empties the list.
 */
package jp.co.ralsanor.mypocket.scan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.PsDialog;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketUtils;
import jp.co.ralsanor.mypocket.tablet.scan.easing.Cubic;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfo;
import jp.co.ralsanor.mypocket.tablet.upload.UploadInfoMultiple;

/**
 * Scans pages with the scanner and settings stored by the scanner settings (SCAN_*), previews
 * them one at a time and uploads them.
 */
public class ScanView extends RootActivity {
	/**
	 * what codes of the messages mScanCallback posts to mHandler. Page messages carry the file
	 * path in obj, and error messages carry the driver code in arg1.
	 */
	private static final int SC_EVENT_PAGE = 1;
	private static final int SC_EVENT_FINISHED = 2;
	private static final int SC_EVENT_ERROR = 3;
	/**
	 * Length of the page slide in showPage. The slide is redrawn about every 16 ms until this much
	 * time has passed.
	 */
	private static final long SLIDE_MS = 300;

	private SharedPreferences mPreferences;
	/**
	 * File paths of the pages scanned so far, in scan order. The list is changed only on the UI
	 * thread, by mHandler and upload.
	 */
	private final ArrayList<String> mPages = new ArrayList<String>();
	/**
	 * Index of the page on screen. showPage changes it only for an index inside mPages, and upload
	 * resets it to 0.
	 */
	private int mIndex;
	private ImageView mImage;
	private TextView mPageText;
	private View mProgress;
	private Button mUpload;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_preview);
		mPreferences = getSharedPreferences(CommonUtils.getUserId(), MODE_PRIVATE);
		mImage = (ImageView) findViewById(R.id.imageview_scan_preview);
		mPageText = (TextView) findViewById(R.id.textview_scan_page);
		mProgress = findViewById(R.id.layout_scan_progress);
		mUpload = (Button) findViewById(R.id.button_upload);
		findViewById(R.id.button_scan_prev).setOnClickListener(this);
		findViewById(R.id.button_scan_next).setOnClickListener(this);
		findViewById(R.id.button_scan).setOnClickListener(this);
		findViewById(R.id.button_scan_cancel).setOnClickListener(this);
		mUpload.setOnClickListener(this);
		mProgress.setVisibility(View.INVISIBLE);
		// With no pages yet, this only empties the page label and disables the upload button.
		showPage(0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_scan_prev:
			showPage(mIndex - 1);
			break;
		case R.id.button_scan_next:
			showPage(mIndex + 1);
			break;
		case R.id.button_scan:
			selectSize();
			break;
		case R.id.button_scan_cancel:
			// If the driver then ends the job with ESCAN_JOB_CANCELED, mHandler hides the progress
			// without an error dialog.
			Scan.getInstance().CancelScan();
			break;
		case R.id.button_upload:
			upload();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/** Asks for the size among those the glass (or the feeder) takes, then scans. */
	private void selectSize() {
		String address = mPreferences.getString("SCAN_ADDRESS", "");
		final Scan scan = Scan.getInstance();
		// Each step runs only while ret is 0. A probe that returns ESCAN_ERR_SCANNER_NOT_USEFUL
		// still goes on to SetScanner. Any other failure skips the remaining steps and is shown by
		// showError.
		int ret = scan.ProbeScanner(address, 1);
		if (ret == 0 || ret == ScanErrorCodes.ESCAN_ERR_SCANNER_NOT_USEFUL) {
			ret = scan.SetScanner(address);
		}
		// The same resolution converts the scannable size below and goes into the scan parameters.
		// This keeps the sizes offered in the dialog in step with the resolution of the scan.
		final int resolution = mPreferences.getInt("SCAN_RESOLUTION", 75);
		int[] width = new int[1];
		int[] height = new int[1];
		if (ret == 0) {
			ret = scan.GetScannableSize(resolution, width, height);
		}
		if (ret != 0) {
			showError(ret);
			return;
		}
		final int option = mPreferences.getInt("SCAN_OPTION_CONTROL", ScanDefines.ESCAN_OPTIONCONTROL_NONE);
		// Pixels become millimetres as pixels * 25.4 / dpi, truncated by the cast. For example,
		// 2550 px at 300 dpi gives 2550 * 25.4 / 300 = 215.9, passed as 215.
		PsDialog.SelectScanSize dialog = new PsDialog.SelectScanSize(this, option,
				(int) (width[0] * 25.4f / resolution), (int) (height[0] * 25.4f / resolution));
		dialog.setOnScanSizeListener(new PsDialog.SelectScanSize.OnScanSizeListener() {
			@Override
			public void scanSize(int size) {
				// The dialog was dismissed without a size, so nothing is scanned.
				if (size == PsDialog.SelectScanSize.close) {
					return;
				}
				Scan.ScanParam param = scan.new ScanParam();
				param.strSaveFolderPath = MyPocketUtils.getTempScanFolderPath();
				param.nPaperSizeId = size;
				param.nResolution = resolution;
				param.nPixelFormat = mPreferences.getInt("SCAN_PIXEL_FORMAT", ScanDefines.ESCAN_PIXELFORMAT_RGB);
				param.nOptionControl = option;
				param.nGamma = mPreferences.getInt("SCAN_GAMMA", ScanDefines.ESCAN_GAMMA_1_8);
				param.nBrightness = mPreferences.getInt("SCAN_BRIGHTNESS", 128);
				// The callback and parameters are set before ScanStart, so the events of this job
				// reach mScanCallback.
				Scan.SetCallback(mScanCallback);
				scan.SetScanParam(param);
				// The overlay stays up until mHandler gets SC_EVENT_FINISHED or SC_EVENT_ERROR.
				mProgress.setVisibility(View.VISIBLE);
				scan.ScanStart();
			}
		});
		dialog.show();
	}

	private void showError(int code) {
		new CommonDialog.ErrorWindow(this, Integer.toString(code), getString(R.string.scan_view_error)).show();
	}

	/** Shows page index (kept within the pages), sliding it in from the side it comes from. */
	private void showPage(int index) {
		// The label clamps index into the page range. With 3 pages, index 5 shows "3 / 3", and an
		// empty list shows no text. Upload is enabled only while there are pages.
		mPageText.setText(mPages.isEmpty() ? "" : (Math.max(0, Math.min(index, mPages.size() - 1)) + 1) + " / " + mPages.size());
		mUpload.setEnabled(!mPages.isEmpty());
		// An index outside the pages, such as Prev on the first page, leaves mIndex and the image
		// unchanged.
		if (index < 0 || index >= mPages.size()) {
			return;
		}
		// The direction is taken from the old mIndex before it is replaced. A later page starts
		// one view width to the right, an earlier page one width to the left, and the same index
		// does not slide. Before layout, getWidth is 0, so there is no slide.
		final float from = index < mIndex ? -mImage.getWidth() : (index > mIndex ? mImage.getWidth() : 0);
		mIndex = index;
		mImage.setImageBitmap(BitmapFactory.decodeFile(mPages.get(index)));
		final long start = SystemClock.uptimeMillis();
		mImage.setTranslationX(from);
		// Each frame takes the elapsed time, capped at SLIDE_MS so the last frame lands exactly on
		// the end. It sets the translation from Cubic.easeOut with start from and change -from,
		// and reposts itself after 16 ms until SLIDE_MS has passed.
		mImage.post(new Runnable() {
			@Override
			public void run() {
				long t = Math.min(SLIDE_MS, SystemClock.uptimeMillis() - start);
				mImage.setTranslationX(Cubic.easeOut(t, from, -from, SLIDE_MS));
				if (t < SLIDE_MS) {
					mImage.postDelayed(this, 16);
				}
			}
		});
	}

	/** Keeps the scanned pages in the scan folder and hands them to the upload. */
	private void upload() {
		// With no pages there is nothing to upload, and the screen stays as it is.
		int n = mPages.size();
		if (n == 0) {
			return;
		}
		String[] paths = new String[n];
		String[] names = new String[n];
		for (int i = 0; i < n; i++) {
			File page = new File(mPages.get(i));
			// Each page is moved from the temporary scan folder to the scan folder. If renameTo
			// fails, the temporary path is uploaded instead. The name is the same in either case.
			File kept = new File(MyPocketUtils.getScanFolderPath(), page.getName());
			paths[i] = page.renameTo(kept) ? kept.getPath() : page.getPath();
			names[i] = page.getName();
		}
		// The confirmation is skipped when the upload-local preference is false.
		boolean withoutConfirm = !CommonUtils.getPreferenceUploadLocal(mPreferences).booleanValue();
		Intent intent;
		// One page goes to UploadInfo with single values. Several pages go to UploadInfoMultiple
		// as parallel arrays of length n, where index i describes page i.
		if (n == 1) {
			intent = new Intent(this, UploadInfo.class);
			intent.putExtra("filepath", paths[0]);
			intent.putExtra("filename", names[0]);
			intent.putExtra("datetime", new File(paths[0]).lastModified());
			intent.putExtra("filekind", 0);
			intent.putExtra("filescheme", "file");
			intent.putExtra("fileid", "");
			intent.putExtra("filetype", 1);
		} else {
			intent = new Intent(this, UploadInfoMultiple.class);
			// kinds is left all 0, the same filekind as the single-page case. latitude, longitude
			// and summary are sent as arrays of nulls.
			long[] dates = new long[n];
			int[] counts = new int[n];
			long[] sizes = new long[n];
			int[] kinds = new int[n];
			String[] schemes = new String[n];
			String[] ids = new String[n];
			int[] types = new int[n];
			for (int i = 0; i < n; i++) {
				File f = new File(paths[i]);
				dates[i] = f.lastModified();
				// Every page counts as one file of filetype 1.
				counts[i] = 1;
				sizes[i] = f.length();
				schemes[i] = "file";
				ids[i] = "";
				types[i] = 1;
			}
			intent.putExtra("filepath", paths);
			intent.putExtra("filename", names);
			intent.putExtra("datetime", dates);
			intent.putExtra("latitude", new String[n]);
			intent.putExtra("longitude", new String[n]);
			intent.putExtra("summary", new String[n]);
			intent.putExtra("filecount", counts);
			intent.putExtra("filesize", sizes);
			intent.putExtra("filekind", kinds);
			intent.putExtra("filescheme", schemes);
			intent.putExtra("fileid", ids);
			intent.putExtra("filetype", types);
		}
		intent.putExtra("without_confirm", withoutConfirm);
		// The pages are forgotten before the upload screen opens. The image is cleared here
		// because showPage returns early for an empty list and would leave the last bitmap on
		// screen.
		mPages.clear();
		mIndex = 0;
		mImage.setImageBitmap(null);
		showPage(0);
		startActivity(intent);
	}

	/** Scan events arrive on the driver's thread and are handed to the UI thread. */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SC_EVENT_PAGE:
				// Each completed page is shown at once, so the preview jumps to the newest page as
				// it arrives.
				mPages.add((String) msg.obj);
				showPage(mPages.size() - 1);
				break;
			case SC_EVENT_FINISHED:
				mProgress.setVisibility(View.INVISIBLE);
				break;
			case SC_EVENT_ERROR:
				mProgress.setVisibility(View.INVISIBLE);
				// A canceled job only hides the overlay. Any other error code is also shown in a
				// dialog.
				if (msg.arg1 != ScanErrorCodes.ESCAN_JOB_CANCELED) {
					showError(msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Found and progress events are ignored. Only page, finish and error events are forwarded, and
	 * they do not touch views because they arrive on the driver's thread.
	 */
	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void OnScannerFound(String strName, String strIPAddress) {
		}

		@Override
		public void OnFindScannerCompleted(int nNums) {
		}

		@Override
		public void OnScanProgress(String fileName) {
		}

		@Override
		public void OnScanCompleted(String fileName) {
			mHandler.obtainMessage(SC_EVENT_PAGE, fileName).sendToTarget();
		}

		@Override
		public void OnScanFinished() {
			mHandler.obtainMessage(SC_EVENT_FINISHED).sendToTarget();
		}

		@Override
		public void OnScanError(int nCode) {
			mHandler.obtainMessage(SC_EVENT_ERROR, nCode, 0).sendToTarget();
		}
	};
}
