/*
 * Keeps a list of live IProcess objects and cancels them either all at once or by exact type.
 * registProcess gives each process the service and a snapshot of network state before adding it.
 * Cancelling only sets each process's flag and never removes it from the list, so callers must
 * still call unregistProcess. Every access to the list locks on the list itself, so registration
 * blocks while a cancel loop is walking it.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import java.util.LinkedList;

class ProcessManager {
	/**
	 * 0 is also passed as an unused param when cancelling all processes.
	 */
	final static int PROCTYPE_DEFAULT 			= 0;
	final static int PROCTYPE_DOWNLOAD			= 0xAB01;
	final static int PROCTYPE_UPLOAD			= 0xAB02;
	final static int PROCTYPE_BACKUP			= 0xAB03;

	private LinkedList<IProcess>	mProcessList	= new LinkedList<IProcess>();
	private MyPocketService			mService 		= null;

	ProcessManager(MyPocketService service) {
		mService	= service;
	}

	/**
	 * プロセス登録
	 * @param process 処理クラス
	 */
	void registProcess(IProcess process) {
		if (process != null) {
			process.setService(mService);
			// Network state is sampled once, at registration, and is not refreshed here
			// afterwards.
			process.setNetworkState(mService.checkNetworkConnection());
			synchronized (mProcessList) {
				mProcessList.add(process);
			}
		}
	}

	/**
	 * プロセス解除
	 * @param process 処理クラス
	 */
	void unregistProcess(IProcess process) {
		if (process != null) {
			synchronized (mProcessList) {
				// LinkedList.remove uses equals and drops only the first match. A process
				// registered twice stays in the list once.
				mProcessList.remove(process);
			}
		}
	}

	/**
	 * すべてのプロセスをキャンセル
	 */
	void cancelAllProcess() {
		cancelProcess(true, PROCTYPE_DEFAULT);
	}

	/**
	 * アップロードプロセスをキャンセル
	 */
	void cancelUploadProcess() {
		cancelProcess(false, PROCTYPE_UPLOAD);
	}

	/**
	 * ダウンロードプロセスをキャンセル
	 */
	void cancelDownloadProcess() {
		cancelProcess(false, PROCTYPE_DOWNLOAD);
	}

	/**
	 * バックアッププロセスをキャンセル
	 */
	void cancelBackupProcess() {
		cancelProcess(false, PROCTYPE_BACKUP);
	}

	/**
	 * プロセスのキャンセル
	 * @param cancelAll true paramの内容に関わらず、すべてのプロセスをキャンセルする
	 * @param param	キャンセルするプロセス種
	 */
	private void cancelProcess(boolean cancelAll, int param) {
		synchronized (mProcessList) {
			for(IProcess proc:mProcessList) {
				if (cancelAll) {
					proc.cancel();
				} else {
					// The type must match exactly, so for cancelUploadProcess, 0xAB02 matches only
					// processes of type PROCTYPE_UPLOAD.
					if (proc.getProcessType() == param) {
						proc.cancel();
					}
				}
			}
		}
	}
}
