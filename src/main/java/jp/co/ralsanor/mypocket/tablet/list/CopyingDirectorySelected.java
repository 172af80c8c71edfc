/*
 * Lets the user pick a destination folder and copies the files named in the launching Intent into
 * it on a background task. createIntent packs the source file ids, names, source group id and an
 * upload mode into extras, and onCreate reads them back. Pressing the select button asks for
 * confirmation and starts a single CopyTask. The task copies each file in turn and collects soft
 * failures into a shared list. Afterwards it either reports a blocking error, shows a dialog
 * listing the failures, or ends the activity with RESULT_OK.
 */
package jp.co.ralsanor.mypocket.tablet.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.edit.DirectorySelected;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public class CopyingDirectorySelected extends DirectorySelected {
	private static final String INTENT_EXTRA_GROUP_ID = "group_id";
	/**
	 * Also used as the result extra key in onCopyFailureDialogDismiss, where it carries the ids of
	 * files that failed to copy.
	 */
	protected static final String INTENT_EXTRA_FILE_IDS = "file_ids";
	private static final String INTENT_EXTRA_FILE_NAMES = "file_names";

	private String[] mFileIds;

	private String[] mFileNames;

	private String mCopyFileGroupId;

	private CopyFilureDialog mCopyFilureDialog;

	/**
	 * Filled by CopyTask.doInBackground for each file whose copy failed without stopping the loop;
	 * read by the failure dialog and by onCopyFailureDialogDismiss.
	 */
	private List<CopyFilureDialog.FileItem> mFilureList = new ArrayList<CopyFilureDialog.FileItem>();

	private Handler mHandler;
	/**
	 * Non-null only while a copy is running; onPostExecute resets it so a later confirmation can
	 * start a new task.
	 */
	private CopyTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		Intent intent = getIntent();
		mFileIds = intent.getStringArrayExtra(INTENT_EXTRA_FILE_IDS);
		mCopyFileGroupId = intent.getStringExtra(INTENT_EXTRA_GROUP_ID);
		mFileNames = intent.getStringArrayExtra(INTENT_EXTRA_FILE_NAMES);

		// Defaulting to an empty array makes the copy loop run zero times; mFileNames gets no such
		// default and is indexed in step with mFileIds.
		if (mFileIds == null)
			mFileIds = new String[0];
	}

	/**
	 * Returns null when context is null; fileType is stored under the literal key upload_mode,
	 * which this class never reads itself.
	 */
	public static Intent createIntent(Context context, String[] fileIds,
			String[] fileNames, String groupId, int fileType) {
		Intent intent = null;
		if (context != null) {
			intent = new Intent(context, CopyingDirectorySelected.class);
			intent.putExtra(INTENT_EXTRA_FILE_IDS, fileIds);
			intent.putExtra(INTENT_EXTRA_FILE_NAMES, fileNames);
			intent.putExtra(INTENT_EXTRA_GROUP_ID, groupId);
			intent.putExtra("upload_mode", fileType);
		}
		return intent;
	}

	@Override
	protected void onSelectedButtonPressed() {
		String message = getString(R.string.D307);
		CommonDialog.ConfirmWindow confirm = new CommonDialog.ConfirmWindow(
				CopyingDirectorySelected.this, message);
		confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
			@Override
			public void confirm(Boolean result) {
				// The null check keeps a second confirmation from starting a parallel copy while
				// one is still running.
				if (result && mTask == null) {
					mTask = new CopyTask();
					mTask.execute();
				}
			}
		});
		confirm.show();
	}

	@Override
	protected void showHelp() {
		CommonUtils.helpPopup(CopyingDirectorySelected.this,
				getString(R.string.H326));
	}

	@Override
	protected String getCurrentFolderExplanation(String folderName) {
		return String.format(getString(R.string.F402), folderName);
	}

	@Override
	protected String getExplanation() {
		return getString(R.string.F403);
	}

	/**
	 * コピー終了時
	 * 
	 * @param result
	 *            結果
	 */
	private void onCopyEnd(Result result) {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * A failed result stops the copy only when status is 3, the HTTP status is 400 and the error
	 * code is one of the three listed; any other failure returns true. For example, status 3 with
	 * HTTP 500 is recorded as a per-file failure and the loop goes on.
	 */
	public boolean isProceed(Result result) {
		boolean isProceed = true;

		if (result.getStatus() == 3) {
			if (result.getHttpStatusCode() == 400) {
				if (result.getErrorCode().equals("ATOM0003E")) {
					isProceed = false;
				} else if (result.getErrorCode().equals("ATOM0030E")) {
					isProceed = false;
				} else if (result.getErrorCode().equals("ATOM0052E")) {
					isProceed = false;
				}
			}
		}
		return isProceed;
	}

	/**
	 * コピー失敗ダイアログ終了時
	 */
	public void onCopyFailureDialogDismiss() {
		// Converts the failure list into an id array, in the order the failures were recorded.
		String[] failureFileIds = new String[mFilureList.size()];

		int cntIds = 0;
		for (CopyFilureDialog.FileItem fileItem : mFilureList) {
			failureFileIds[cntIds++] = fileItem.getFileId();
		}

		Intent data = new Intent();
		data.putExtra(INTENT_EXTRA_FILE_IDS, failureFileIds);

		// Unlike onCopyEnd, which sets RESULT_OK with no data, this path attaches the failed ids.
		setResult(RESULT_OK, data);
		finish();
	}

	protected class CopyTask extends AsyncTask<Void, Void, Result> {
		private CommonDialog.ProgressWindow mProgressWindow;

		public CopyTask() {
			mProgressWindow = new CommonDialog.ProgressWindow(
					CopyingDirectorySelected.this);
		}

		@Override
		protected Result doInBackground(Void... params) {
			// doInBackground runs off the main thread, so showing the progress window is posted to
			// the Handler created in onCreate.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.show();
				}
			});

			int successCount = 0;
			// The destination folder is read once; mService and mGroupId come from
			// DirectorySelected.
			String folderId = getFolderId();
			for (int i = 0; i < mFileIds.length; i++) {
				String fileId = mFileIds[i];
				String fileName = mFileNames[i];

				// A null id is skipped, and a null result from copyFile counts as neither success
				// nor failure.
				if (fileId != null) {
					Result result = mService.getFileManager().copyFile(
							mCopyFileGroupId, fileId, mGroupId, folderId);
					if (result != null) {
						if (result.getStatus() == 1) {
							successCount++;
						} else {
							if (!isProceed(result)) {
								// A blocking error ends the loop at once; files copied before it
								// stay copied, and setAllFeedsExpired is not called on this path.
								return result;
							}
							mFilureList.add(new CopyFilureDialog.FileItem(
									fileId, fileName));
						}
					}
				}
			}
			// Reached only when the loop completes; returning null tells onPostExecute there was
			// no blocking error.
			mService.setAllFeedsExpired();
			return null;
		}

		@Override
		protected void onCancelled() {
			// Cancellation takes the same path as a finished run with no blocking error, so the
			// progress window is still dismissed.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(final Result result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mProgressWindow.dismiss();
				}
			});

			// Cleared before branching so that another confirmation can launch a fresh task.
			mTask = null;
			// Three outcomes: a blocking error goes to errorHandle, any soft failures open the
			// failure dialog, and a clean run posts onCopyEnd.
			if (result != null) {
				CommonUtils.errorHandle(CopyingDirectorySelected.this, result,
						true);
			} else if (mFilureList.size() > 0) {
				mCopyFilureDialog = new CopyFilureDialog(
						CopyingDirectorySelected.this, mFilureList);
				mCopyFilureDialog.show();
			} else {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onCopyEnd(result);
					}
				});
			}
		}
	}
}
