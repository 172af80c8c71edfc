/*
 * One lazily created Print loads the pr_sc_jni library and starts the driver on first use. Callers
 * then call its native methods for discovery, setup and status. A print job is set up with
 * SetPrintParam and started with PrintStart, which calls the native Start on an AsyncTask worker.
 * The native side reports back through the On* methods, which forward each report to the one
 * static PrintCallback when one is set.
 */
package jp.co.ralsanor.mypocket.print;

import android.os.AsyncTask;

/**
 * Printer driver wrapper over pr_sc_jni, in the manner of scan.Scan.
 */
public class Print
{
	private Print() throws UnsatisfiedLinkError, SecurityException
	{
		// An UnsatisfiedLinkError here escapes getInstance before instance is assigned, so the
		// next getInstance call tries to load the library again.
		System.loadLibrary("pr_sc_jni");
	}

	private static Print instance = null;

	public static Print getInstance()
	{
		if(null == instance)
		{
			instance = new Print();
			// Runs only on the call that first creates the instance; later getInstance calls
			// return the same driver without starting it again.
			instance.InitDriver();
		}
		return instance;
	}

	/**
	 * Static and shared by all users of Print. Each SetCallback replaces the previous one, and
	 * null makes the On* methods drop their reports.
	 */
	private static PrintCallback mCallback;

	public static void SetCallback(PrintCallback cb)
	{
		mCallback = cb;
	}

	public native int FindPrinter(int nTimeout);
	public native int CancelFindPrinter();
	public native int ProbePrinter(String strIpAddress, int nNetwork);
	public native int SetPrinter(String strIpAddress);
	public native int GetSupportedPaperSizeIDs(int[] nSizeIDs);
	public native int GetSupportedPaperTypeIDs(int nSizeID, int[] nTypeIDs);
	public native int GetSupportedLayoutIDs(int nSizeID, int nTypeID, int[] nLayoutIDs);
	public native int GetSupportedQualityIDs(int nSizeID, int nTypeID, int[] nQualityIDs);
	public native int GetPrinterStatus(int[] nStatus, int[] nErrorCode);
	public native int GetInkInfo(int[] nColors, int[] nRemainings);
	private native int Start(PrintParam param, String[] paths);
	public native int CancelPrint();
	public native int ContinueOnError();
	public native int CancelOnError();
	private native int InitDriver();
	public native int ReleaseDriver();

	/**
	 * This is an inner class, so it needs an enclosing Print to be created: getInstance().new
	 * PrintParam(). The arrays hold one entry per image path given to PrintStart.
	 */
	public class PrintParam
	{
		public int nMediaSize;
		public int nMediaType;
		public int nPrintLayout;
		public int nPrintQuality;
		public int nColorMode;
		public int nTopMargin;
		public int nLeftMargin;
		public int nBottomMargin;
		public int nRightMargin;
		/**
		 * Defaults to one copy. Every other number starts at 0 and every array starts as null
		 * until the caller fills it.
		 */
		public int nCopies = 1;
		public int nBrightness;
		public int nContrast;
		public int nSaturation;
		public int[] bRotations;
		public int[] Xs;
		public int[] Ys;
		public int[] Widths;
		public int[] Heights;
		public String[] dateImagePaths;
	}

	/**
	 * The worker passes this to the native Start as it is when the task runs, so SetPrintParam
	 * must come before PrintStart.
	 */
	private PrintParam printParam;

	public void SetPrintParam(PrintParam param)
	{
		this.printParam = param;
	}

	/**
	 * This returns 0 at once; outcomes arrive only through the PrintCallback methods.
	 */
	public int PrintStart(String[] paths)
	{
		PrintThread thread = new PrintThread();
		thread.execute(paths);

		return 0;
	}

	// Thread worker
	private class PrintThread extends AsyncTask<String[], Integer, Integer>
	{
		@Override
		protected Integer doInBackground(String[]... params)
		{
			// params[0] is the path array given to execute in PrintStart. The returned status is
			// not passed on to PrintStart's caller.
			return Start(printParam, params[0]);
		}
	}

	/* #region	callback functions from JNI */
	private void OnPrinterFound(String strName, String strIPAddress)
	{
		// Private, yet still reachable from native code, because JNI calls do not check Java
		// access.
		if(mCallback != null)
			mCallback.OnPrinterFound(strName, strIPAddress);
	}

	public void OnFindPrinterCompleted(int nNums)
	{
		if(mCallback != null)
			mCallback.OnFindPrinterCompleted(nNums);
	}

	public void OnPrintProgress(int nCopy, int nFileCount, int nPercentage)
	{
		if(mCallback != null)
			mCallback.OnPrintProgress(nCopy, nFileCount, nPercentage);
	}

	public void OnPrintFinished()
	{
		if(mCallback != null)
			mCallback.OnPrintFinished();
	}

	public void OnPrintError(int nCode, int nContinue)
	{
		if(mCallback != null)
			mCallback.OnPrintError(nCode, nContinue);
	}
	/* #endregion	callback functions from JNI */
}
