/*
 * Wraps a native scanner driver, loaded from the pr_sc_jni library, behind one lazily created
 * instance. Callers register a ScanCallback, set a ScanParam and call ScanStart, which runs the
 * native Start on an AsyncTask worker. Discovery, progress, completion and error events come back
 * through the On* methods, which forward them to the shared callback when one is set.
 */
package jp.co.ralsanor.mypocket.scan;

import android.os.AsyncTask;

/**
 * Module constructed ES Driver
 *
 */
public class Scan
{
	private static final String LOG_TAG = "SCAN";

	private Scan() throws UnsatisfiedLinkError, SecurityException
	{
		System.loadLibrary("pr_sc_jni");
	}

	private static Scan instance = null;
	/**
	 * Loads the library and runs InitDriver only on the first call; if loading throws, instance
	 * stays null and the next call tries again.
	 */
	public static Scan getInstance()
	{
		if(null == instance)
		{
			instance = new Scan();
			instance.InitDriver();
		}
		return instance;
	}

	/**
	 * Static and shared by every user: SetCallback replaces any earlier listener, and while it is
	 * null the native events are dropped.
	 */
	private static ScanCallback mCallback;

	public static void SetCallback(ScanCallback cb)
	{
		mCallback = cb;
	}

	public native int FindScanner(int findType);
	public native int CancelFindScanner();
	public native int ProbeScanner(String strIpAddress, int nNetwork);
	public native int SetScanner(String strScannerName);
	public native int GetSupportedOption(int[] nSupportedOption, int[] nMaxDpi);
	public native int GetScannableSize(int resolution, int[] width, int[] height);
	private native int Start(String saveFolderPath, int paperSizeId, int resolution, int pixelFormat, int optionControl, int gamma, int brightness);
	public native int CancelScan();
	private native int InitDriver();
	public native int ReleaseDriver();

	/**
	 * A non-static inner class, so it is created through a Scan object, e.g.
	 * Scan.getInstance().new ScanParam().
	 */
	public class ScanParam
	{
		public String strSaveFolderPath;
		public int nPaperSizeId = 0;
		public int nResolution = 75;
		public int nPixelFormat = ScanDefines.ESCAN_PIXELFORMAT_RGB;
		public int nOptionControl = ScanDefines.ESCAN_OPTIONCONTROL_NONE;
		public int nGamma = ScanDefines.ESCAN_GAMMA_1_8;
		public int nBrightness = 128;
	}

	private ScanParam scanParam;
	public void SetScanParam(ScanParam param)
	{
		this.scanParam = param;
	}

	/**
	 * Returns 0 as soon as the task is queued. The task object is not kept, so Start's result from
	 * doInBackground is never read, and the outcome reaches callers only through the callbacks.
	 * SetScanParam must be called first, or the worker throws NullPointerException when it reads
	 * the fields.
	 */
	public int ScanStart()
	{
		ScanThread thread = new ScanThread();
		thread.execute();

		return 0;
	}

	// Thread worker
	private class ScanThread extends AsyncTask<String[], Integer, Integer>
	{
		@Override
		protected Integer doInBackground(String[]... params)
		{
			return Start(scanParam.strSaveFolderPath, scanParam.nPaperSizeId, scanParam.nResolution,
					scanParam.nPixelFormat, scanParam.nOptionControl, scanParam.nGamma, scanParam.nBrightness);
		}
	}


	/* #region	callback functions from JNI */
	private void OnScannerFound(String strName, String strIPAddress)
	{
		if(mCallback != null)
			mCallback.OnScannerFound(strName, strIPAddress);
	}

	public void OnFindScannerCompleted(int nNums)
	{
		if(mCallback != null)
			mCallback.OnFindScannerCompleted(nNums);
	}

	public void OnScanProgress(String fileName)
	{
		if(mCallback != null)
			mCallback.OnScanProgress(fileName);
	}

	public void OnScanCompleted(String fileName)
	{
		if(mCallback != null)
			mCallback.OnScanCompleted(fileName);
	}

	public void OnScanFinished()
	{
		if(mCallback != null)
			mCallback.OnScanFinished();
	}

	public void OnScanError(int nCode)
	{
		if(mCallback != null)
			mCallback.OnScanError(nCode);
	}
	/* #endregion	callback functions from JNI */
}
