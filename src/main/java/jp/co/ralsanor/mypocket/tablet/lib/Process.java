/*
 * Implements IProcess for a single unit of work that ProcessManager tracks. It holds a cancel
 * flag, a type, a network-online flag, a cache-sync flag, and the service with its constants. Only
 * the cancel flag is read and written under the instance's own monitor, so another thread can set
 * it while the worker polls isCancel. getConst returns null until setService has run, and
 * ProcessManager.registProcess is what calls setService.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

class Process implements IProcess {
	private boolean							mCanceled		= false;
	/**
	 * The type starts as PROCTYPE_DEFAULT. At that type, only cancelAllProcess reaches the
	 * process, because the type-specific cancels match exact values.
	 */
	private int								mProcType		= ProcessManager.PROCTYPE_DEFAULT;
	private boolean							mNetworkOnline	= true;
	private boolean							mSyncCache		= false;
	private MyPocketService					mService		= null;
	private MyPocketService.AppConstants	mConst			= null;

	Process() {
	}

	Process(int procType) {
		mProcType = procType;
	}
	
	@Override
	public boolean isCancel() {
		synchronized (this) {
			return mCanceled;
		}
	}

	@Override
	public void cancel() {
		synchronized (this) {
			mCanceled = true;
		}
	}

	@Override
	public int getProcessType() {
		return mProcType;
	}

	@Override
	public void setProcessType(int procType) {
		mProcType = procType;
	}

	@Override
	public MyPocketService getService() {
		return mService;
	}

	@Override
	public void setService(MyPocketService service) {
		mService	= service;
		// The constants are cached when the service is set, so a null service throws a
		// NullPointerException here.
		mConst		= service.getConst();
	}

	@Override
	public boolean isSyncCache() {
		return mSyncCache;
	}

	@Override
	public void setSyncCache(boolean syncCache) {
		mSyncCache = syncCache;
	}

	@Override
	public boolean isNetworkState() {
		return mNetworkOnline;
	}

	@Override
	public void setNetworkState(boolean networkOnline) {
		mNetworkOnline = networkOnline;
	}

	MyPocketService.AppConstants getConst() {
		return mConst;
	}
}
