/*
 * Runs network requests for entry types through a BaseProcess while the service tracks them. Every
 * request first checks the service's login state: when logged out it returns the process's empty
 * entry with status 4 and touches nothing else. When logged in, it registers the process with the
 * service's ProcessManager, runs it, always unregisters it in a finally block, and hands the
 * result to the service's handleCheckResultError. The two cache-aware methods may repeat the call
 * once in a mode where setNetworkState(false) has been applied; the rest run once. setService must
 * be called before any request method, since each one dereferences mService.
 */
package jp.co.ralsanor.mypocket.tablet.lib;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Date;

public class BaseManager<T extends BaseEntry> implements IManager {

	/**
	 * Request options handed through unchanged to the process; a null config also rules out the
	 * retry pass in getEntry and getBitmap.
	 */
	static class CacheConfig {
		final boolean sync;
		final String type;
		final String name;
		final boolean forceNetwork;

		public CacheConfig(boolean sync, String type, String name, boolean forceNetwork) {
			super();
			this.sync			= sync;
			this.type			= type;
			this.name			= name;
			this.forceNetwork	= forceNetwork;
		}

	}

	/**
	 * Stays null until setService is called, and every request method dereferences it first.
	 */
	protected MyPocketService	mService	= null;

	public BaseManager() {
		super();
	}

	@Override
	public void setService(MyPocketService value) {
		this.mService = value;
	}

	/**
	 * Loop: run the process, let the service inspect the result, and go round again only when the
	 * retry condition below holds; the second pass calls setNetworkState(false) before fetching.
	 */
	protected T getEntry(BaseProcess<T> process, CacheConfig config) {
		T result = null;

		final ProcessManager processManager	= this.mService.getProcessManager();
		boolean	flagRetry					= false;
		boolean	isRetry						= true;

		if (this.mService.isLogIn()) {
			do {
				try {
					// Cleared each pass so an exception leaves null rather than the previous
					// pass's result.
					result = null;

					processManager.registProcess(process);
					if (flagRetry) {
						process.setNetworkState(false);
					}
					result = process.getEntry(config);
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processManager.unregistProcess(process);
				}

				// retry once more without network when the check result asks for it
				final int resultState = this.mService.handleCheckResultError(result);
				// All five must hold: a non-null result, the process still in network state, no
				// cancel, the service reporting 1, and a config. Otherwise the loop ends and the
				// current result, possibly null, is returned.
				if (result != null && process.isNetworkState() && !process.isCancel() && resultState == 1 && config != null) {
					flagRetry = true;
				} else {
					isRetry = false;
				}
			} while (isRetry);
		} else {
			// When logged out no process is registered and handleCheckResultError is not called;
			// the caller gets an empty entry marked with status 4.
			result = process.createEmptyEntry();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * Same run, inspect and retry flow as getEntry, but the process fetches the given URI, passing
	 * the modified date and the progress flag through.
	 */
	protected T getBitmap(BaseProcess<T> process, CacheConfig config, String uri, Date modified, boolean hasProgress) {
		T result = null;

		final ProcessManager processManager	= this.mService.getProcessManager();
		boolean	flagRetry					= false;
		boolean	isRetry						= true;

		if (this.mService.isLogIn()) {
			do {
				try {
					result = null;

					processManager.registProcess(process);
					if (flagRetry) {
						process.setNetworkState(false);
					}
					result = process.getBitmap(config, uri, modified, hasProgress);
				} catch (Throwable t) {
					DebugUtil.printStackTrace(t);
				} finally {
					processManager.unregistProcess(process);
				}

				final int resultState = this.mService.handleCheckResultError(result);
				if (result != null && process.isNetworkState() && !process.isCancel() && resultState == 1 && config != null) {
					flagRetry = true;
				} else {
					isRetry = false;
				}
			} while (isRetry);
		} else {
			result = process.createEmptyEntry();
			result.setStatus(4);
		}
		return result;
	}

	/**
	 * Single attempt with no retry; the service still inspects the result, but its return value is
	 * not used.
	 */
	protected T getBitmap(BaseProcess<T> process, String uri, File file) {
		T result = null;

		final ProcessManager processManager = this.mService.getProcessManager();

		if (!this.mService.isLogIn()) {
			result = process.createEmptyEntry();
			result.setStatus(4);
		} else {
			try {
				processManager.registProcess(process);
				result = process.getBitmap(uri, file);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processManager.unregistProcess(process);
			}

			this.mService.handleCheckResultError(result);
		}

		return result;
	}

	/**
	 * Passes mode 1 to setEntry; putEntry passes 2 and deleteEntry passes 3, otherwise the three
	 * share the same single-attempt flow.
	 */
	protected T postEntry(BaseProcess<T> process, String body, boolean hasLastModifed) {
		T result = null;

		final ProcessManager processManager = this.mService.getProcessManager();

		if (!this.mService.isLogIn()) {
			result = process.createEmptyEntry();
			result.setStatus(4);
		} else {
			try {
				processManager.registProcess(process);
				result = process.setEntry(1, body, hasLastModifed);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processManager.unregistProcess(process);
			}

			this.mService.handleCheckResultError(result);
		}

		return result;
	}

	protected T putEntry(BaseProcess<T> process, String body, boolean hasLastModifed) {
		T result = null;

		final ProcessManager processManager = this.mService.getProcessManager();

		if (!this.mService.isLogIn()) {
			result = process.createEmptyEntry();
			result.setStatus(4);
		} else {
			try {
				processManager.registProcess(process);
				result = process.setEntry(2, body, hasLastModifed);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processManager.unregistProcess(process);
			}

			this.mService.handleCheckResultError(result);
		}

		return result;
	}

	/**
	 * Sends no body and a false last-modified flag.
	 */
	protected T deleteEntry(BaseProcess<T> process) {
		T result = null;

		final ProcessManager processManager = this.mService.getProcessManager();

		if (!this.mService.isLogIn()) {
			result = process.createEmptyEntry();
			result.setStatus(4);
		} else {
			try {
				processManager.registProcess(process);
				result = process.setEntry(3, null, false);
			} catch (Throwable t) {
				DebugUtil.printStackTrace(t);
			} finally {
				processManager.unregistProcess(process);
			}

			this.mService.handleCheckResultError(result);
		}

		return result;
	}

	/**
	 * {"a","b","c"} gives "a,b,c" and an empty array gives ""; values are not escaped, so one
	 * containing a comma would split into extra items under BaseEntry.parseComma.
	 */
	protected String getCommaString(String[] values) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; ++i) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	/**
	 * Lifecycle and broadcast hooks from IManager are no-ops here; subclasses override what they
	 * need.
	 */
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
