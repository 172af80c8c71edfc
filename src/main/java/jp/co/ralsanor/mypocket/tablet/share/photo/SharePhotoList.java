/*
 * Lists the photos of one photo share as a paged thumbnail list on top of BasePhotoList. onCreate
 * reads the own-share flag, share id and fetch mode from the intent. getEntryList then asks the
 * photo share manager for either the owner's list, which uses the mode, or the invited list.
 * createItemList turns each child entry into a PhotoItem and refreshes the count shown in the
 * title. Tapping an item opens SharePhotoPreview, and loadItemIcon fetches each thumbnail through
 * the same manager.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.EntryList;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;
import jp.co.ralsanor.mypocket.tablet.list.BasePhotoList;

/**
 * フォトシェア単一写真リストクラス
 */
public class SharePhotoList extends BasePhotoList {

	static final int REQUEST_PHOTOPREVIEW = 100;

	int count = 0;				// アイテム数
	/**
	 * Picks which manager call lists photos and is passed on to getSharePhoto; the
	 * multiple-selection subclass also reads it to gate downloads.
	 */
	boolean mMyShare = false;

	String mShareId;
	int mGetMode = 0;
	/**
	 * When false, setTitleText does nothing, so the subclass clears it before this class's
	 * onCreate runs.
	 */
	protected boolean mCountDispFlag = true;	// 件数表示可否

	/**
	 * Stays "-" until a page arrives and is reapplied by initViews after a configuration change.
	 */
	private String mTitleCount = "-";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMultipleClass(SharePhotoListMultiple.class);

		Intent intent = getIntent();
		mMyShare = intent.getBooleanExtra("my_share", false);
		mShareId = intent.getStringExtra("group_or_member_id");
		mGetMode = intent.getIntExtra("share_photo_mode", 0);

		initViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the saved title count and multiple button after the configuration change.
		initViews();
	}

	private void initViews() {
		setTitleText(mTitleCount);
		findViewById(R.id.button_multiple).setVisibility(View.VISIBLE);
	}

	protected void getIntentExtra() {
	}

	@Override
	protected EntryList getEntryList(String searchFlag, String searchKey, int searchTarget,
									 int pageNo, int showLimit, String searchFileName) {
		PhfrEntry phfrEntry = getEntryList(pageNo, showLimit);
		EntryList entryList = new EntryList(phfrEntry);
		// count changes only on status 1, so a failed page keeps the previous value.
		if (entryList.getStatus() == 1) {
			count = entryList.getCount();
		}
		return entryList;
	}

	protected PhfrEntry getEntryList(int pageNo, int showLimit) {
		PhfrEntry phfrEntry;
		// Only the own-share request sends mGetMode; the invited request has no mode.
		if (mMyShare) {
			phfrEntry = getService().getPhotoShareManager().getSharePhotoList(mShareId, mGetMode, pageNo, showLimit);
		} else {
			phfrEntry = getService().getPhotoShareManager().getInvitedSharePhotoList(mShareId, pageNo, showLimit);
		}
		return phfrEntry;
	}

	@Override
	public void setTitleText(String title) {
		if (mCountDispFlag == true) {
			// A numeric title such as "12" is formatted through the F333 resource; anything else,
			// such as the initial "-", becomes "(-) ".
			try {
				int count = Integer.parseInt(title);
				mTextViewTitleCount.setText(String.format(getString(R.string.F333), count) + " ");// 件数表示
			} catch (Throwable e) {
				mTextViewTitleCount.setText("(" + title + ") ");
			}
		}
	}

	@Override
	protected List<BaseItem> createItemList(EntryList entryList) {
		List<BaseItem> items = new ArrayList<BaseItem>();

		PhfrEntry phfrEntry = entryList.getPhfrEntry();
		if (phfrEntry == null) return items;
		// The total comes from the page entry, not from the number of child entries on this page.
		mTitleCount = "" + phfrEntry.getCount();
		setTitleText(mTitleCount);
		for (int i = 0; i < phfrEntry.getEntrys().size(); i++) {
			PhfrEntry entry = phfrEntry.getEntrys().get(i);
			PhotoItem item = createPhotoItem(entry);
			items.add(item);
		}
		return items;
	}

	protected PhotoItem createPhotoItem(PhfrEntry entry) {
		PhotoItem item = new PhotoItem();
		item.fileId = entry.findFileId();
		item.isAllowDownload = entry.getAllowdownload() == 1;

		// Every item gets the same modified time, the epoch, and loadItemIcon passes this value to
		// getSharePhoto.
		Date dt = new Date();
		dt.setTime(0);
		item.modified = dt;

		item.upperLeftText = item.fileName;

		if (item.modified != null) {
			item.lowerLeftText = (new SimpleDateFormat(getString(R.string.F103))).format(item.modified);
		}
		return item;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SharePhotoPreview.class);
		// Copies this screen's extras so the preview gets the same share flags, then replaces
		// group_or_member_id with the tapped file's id and adds its position.
		intent.putExtras(getIntent());
		intent.putExtra("group_or_member_id", ((PhotoItem) getItem(position)).fileId);
		intent.putExtra("file_index", position);
		startActivity(intent);
	}

	@Override
	protected Object loadItemIcon(BaseItem item) {
		PhotoItem pitem = (PhotoItem) item;
		// Fetches the thumbnail through the photo share manager by file id, modified time and
		// own-share flag, and uses its bitmap as the icon.
		return getService().getPhotoShareManager().getSharePhoto(pitem.fileId, pitem.modified, 2, mMyShare).getBitmap();
	}

	/**
	 * リスト情報を持つクラス
	 */
	static class PhotoItem extends BaseItem {
		boolean goParentFlag = false;
		boolean isAllowDownload = false;
		String fileName;
		String currentFolderId;
		File localPath;
		Date modified;
		int position;
		String scheme;
	}

	@Override
	public void onRefresh() {
		// キャッシュをクリアしてリロード
		getService().getCache().setAllFeedsExpired();
		// Caches are expired first so the reload fetches fresh pages; pull-to-refresh stays
		// disabled until onFinish.
		reloadItems();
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
