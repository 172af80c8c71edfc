/*
 * Multiple-selection version of the share photo list, the class SharePhotoList registers through
 * setMultipleClass; tapping a photo toggles its checkbox, and downloading the checked photos is
 * the only action handled here. onCreate turns off the title count before the parent's onCreate,
 * then hides the global menu and shows the action menu with every other action disabled.
 * checkItemSelected keeps those actions disabled and, for someone else's share, disables download
 * if any checked photo disallows it. DownloadTask builds download info for each checked item in
 * the background, queues it with the download manager, and closes the screen with RESULT_OK.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.DownloadManager;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;

/**
 * アクションボタンからの複数サムネイル選択クラス
 */
public class SharePhotoListMultiple extends SharePhotoList
                                    implements View.OnClickListener {

	private boolean mShowStartupHint = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must precede super.onCreate, because the parent's onCreate sets the title through
		// setTitleText, which this flag silences.
		mCountDispFlag = false;
		super.onCreate(savedInstanceState);
		// Calls this class's private initViews; the parent's private initViews has already run
		// inside super.onCreate.
		initViews();
	}

	private void initViews() {
		Intent intent = getIntent();
		String intentTitle = intent.getStringExtra("title");
		if (intentTitle != null) {
			// Without a "title" extra, the title set up by the parent is kept.
			setInitTitleText(intentTitle);
		}
		findViewById(R.id.framelayout_global_menu).setVisibility(View.GONE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.GONE);
		findViewById(R.id.button_multiple).setVisibility(View.GONE);

		findViewById(R.id.linearlayout_action_menu_main).setVisibility(View.VISIBLE);
		findViewById(R.id.button_share_menu).setEnabled(false);
		findViewById(R.id.button_send).setEnabled(false);
		findViewById(R.id.button_delete).setEnabled(false);
		findViewById(R.id.button_tag).setEnabled(false);
		findViewById(R.id.button_photo_public).setEnabled(false);
		findViewById(R.id.button_photo_share).setEnabled(false);
		findViewById(R.id.button_print_menu).setEnabled(false);
		findViewById(R.id.button_print).setEnabled(false);
		findViewById(R.id.button_online_print).setEnabled(false);
		findViewById(R.id.button_line).setEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mShowStartupHint) {
			mShowStartupHint = false;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseItem item = getItem(position);
		// Only checkbox items toggle, and createPhotoItem marks every item here as one.
		if (item.showCheckBox) {
			toggleItemChecked(position);
		}
	}

	private void finishWithResultOK() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected PhotoItem createPhotoItem(PhfrEntry entry) {
		PhotoItem item = super.createPhotoItem(entry);
		item.showCheckBox = true;
		return item;
	}

	@Override
	public void checkItemSelected() {
		// Only the download button is checked, and this method never re-enables it. With checked
		// items A (allowed) and B (not allowed), the loop disables it at B and stops.
		if (mMyShare == false) {
			for (BaseItem baseItem : getCheckedItems(false)) {
				PhotoItem item = (PhotoItem) baseItem;
				if (item.isAllowDownload == false) {
					findViewById(R.id.button_download).setEnabled(false);
					break;
				}
			}
		}

		findViewById(R.id.button_share_menu).setEnabled(false);
		findViewById(R.id.button_send).setEnabled(false);
		findViewById(R.id.button_delete).setEnabled(false);
		findViewById(R.id.button_tag).setEnabled(false);
		findViewById(R.id.button_photo_public).setEnabled(false);
		findViewById(R.id.button_photo_share).setEnabled(false);
		findViewById(R.id.button_print_menu).setEnabled(false);
		findViewById(R.id.button_print).setEnabled(false);
		findViewById(R.id.button_online_print).setEnabled(false);
		findViewById(R.id.button_line).setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_download:
			new DownloadTask().execute();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Returns null when there is nothing to report, or the first failing EntryList for
	 * onPostExecute to show.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {

		CommonDialog.ProgressWindow mProgress;
		MyPocketService mService;
		int[] mCheckedIndices;

		@Override
		protected void onPreExecute() {
			mProgress = new CommonDialog.ProgressWindow(SharePhotoListMultiple.this);
			mProgress.show();
			mService = getService();
			// Checked positions are captured on the UI thread before the background step reads
			// them.
			mCheckedIndices = getCheckedItemPositions();
		}

		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... arg0) {
			// An empty selection returns null, which onPostExecute treats like success and closes
			// the screen.
			if(mCheckedIndices == null || mCheckedIndices.length == 0) {
				return null;
			}

			ArrayList<DownloadManager.DownloadInfo> infoList = new ArrayList<DownloadManager.DownloadInfo>();

			BaseItem[] items = getCheckedItems(false);
			for (BaseItem item : items) {
				String fileId = item.fileId;
				int kind = item.kind;

				EntryList entryList = mService.getFileManager().createDownloadList(fileId, kind, null);
				// The first failing item aborts the whole batch; files are queued only after the
				// loop, so a failure on the second of three items queues nothing.
				if (entryList.getStatus() != 1) {
					return entryList;
				}

				infoList.addAll(entryList.getDownloadInfoList());
			}

			// All collected files are handed to the download manager in a single call.
			mService.getDownloadManager().addDownloadFiles(infoList);

			return null;
		}

		@Override
		protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
			mProgress.dismiss();
			// A null result means the queue step finished or there was nothing selected; otherwise
			// the error result goes to CommonUtils.errorHandle.
			if (result == null) {
				finishWithResultOK();
			} else {
				// エラー処理
				CommonUtils.errorHandle(SharePhotoListMultiple.this, result, true);
			}
		}
	}

	@Override
	public void onRefresh() {
		// キャッシュをクリアしてリロード
		getService().getCache().setAllFeedsExpired();
		// Same as the parent's refresh except that reloadItems is called with true.
		reloadItems(true);
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshEmpty.setEnabled(false);
	}

	@Override
	public void onFinish() {
		// Re-enables both swipe views and stops their refresh indicators once loading ends.
		mSwipeRefreshList.setEnabled(true);
		mSwipeRefreshEmpty.setEnabled(true);
		// 更新インジケータをクリア
		mSwipeRefreshList.setRefreshing(false);
		mSwipeRefreshEmpty.setRefreshing(false);
	}

}
