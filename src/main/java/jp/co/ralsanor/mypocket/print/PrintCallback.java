package jp.co.ralsanor.mypocket.print;

/**
 * One listener, registered through Print.SetCallback, receives both the find events and the print
 * events.
 */
public interface PrintCallback
{
	void OnPrinterFound(String strName, String strIPAddress);
	void OnFindPrinterCompleted(int nNums);

	void OnPrintProgress(int nCopy, int nFileCount, int nPercentage);
	void OnPrintFinished();
	void OnPrintError(int nCode, int nContinue);
}
