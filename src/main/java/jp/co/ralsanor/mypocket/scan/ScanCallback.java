/*
 * Receives scanner discovery and scan events that Scan forwards from its native driver.
 */
package jp.co.ralsanor.mypocket.scan;

public interface ScanCallback
{
	void OnScannerFound(String strName, String strIPAddress);
	void OnFindScannerCompleted(int nNums);

	void OnScanProgress(String fileName);
	void OnScanCompleted(String fileName);
	void OnScanFinished();
	void OnScanError(int nCode);
}
