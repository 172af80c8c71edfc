/*
 * Shows one shared photo's properties as a table of title/value rows and enables a download button
 * when the photo may be downloaded. onCreate builds every row once with an empty value through
 * createDetail and setRow, and keeps each row view in a field. The base class's loader later hands
 * the fetched PhfrEntry to preExecute and onUpdate. onUpdate fills the rows through updateFileds
 * when the entry's status is 1 and blanks them through clearFileds otherwise; each fill or clear
 * also shows or hides rows according to the entry's hide flags. mTableLayout must be found before
 * createDetail runs, because setRow appends to it.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;

/**
 * フォトシェアの写真情報画面クラス
 */
public class SharePhotoInfo extends BasePhotoPreview implements View.OnClickListener {

	/**
	 * The pattern comes from a string resource; only the Date overload of setSummary uses it.
	 */
	SimpleDateFormat mDateFormat;

	/**
	 * setRow appends every row here, so rows appear in the order createDetail creates them, not in
	 * the order of these fields.
	 */
	TableLayout mTableLayout;
	View mFileNameSet;
	View mShotDateSet;
	View mMakerSet;
	View mCameraNameSet;
	View mExposureSet;
	View mApertureSet;
	View mFocusSet;
	View mIsoSet;
	View mPicWidthSet;
	View mPicHeightSet;
	View mLatitudeSet;
	View mLongitudeSet;
	View mCommentSet;
	View mFileSizeSet;
	View mIssuedSet;
	View mModifiedSet;
	View mViewCountSet;
	View mCommentCountSet;
	View mShareMNameSet;
	View mAllowcommentMNameListSet;
	/**
	 * Disabled at creation and re-evaluated by setButton on every load callback.
	 */
	Button mDownloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout id and THUMBNAIL mode are set before super.onCreate so the values are already set
		// when the base class's onCreate runs.
		setLayoutId(R.layout.share_photo_info);
		mMode = THUMBNAIL;
		super.onCreate(savedInstanceState);

		mDateFormat = new SimpleDateFormat(getString(R.string.F102));

		// The dummy view has no case in onClick, so its clicks fall through to super.onClick.
		findViewById(R.id.view_dummy).setOnClickListener(this);
		mDownloadButton = (Button) findViewById(R.id.button_download);
		mDownloadButton.setOnClickListener(this);
		// Stays disabled until setButton sees an entry that allows download.
		mDownloadButton.setEnabled(false);

		// Must be assigned before createDetail, since each setRow call adds its row to this table.
		mTableLayout = (TableLayout) findViewById(R.id.tablelayout_info);
		createDetail();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Rather than reloading in place, starts a new instance with the new intent's extras and
		// finishes this one, so onCreate's setup runs again for the new photo.
		Intent i = new Intent(this, SharePhotoInfo.class);
		i.putExtras(intent);
		startActivity(i);
		finish();
	}

	/**
	 * テーブルレイアウトの項目作成
	 */
	void createDetail() {
		// Every value starts empty and all rows are visible; onUpdate later fills or hides them.
		mFileNameSet = setRow(getString(R.string.F09), "");
		mCommentSet = setRow(getString(R.string.F347), "");
		mViewCountSet = setRow(getString(R.string.F348), "");
		mCommentCountSet = setRow(getString(R.string.F349), "");
		mShareMNameSet = setRow(getString(R.string.F350), "");
		mAllowcommentMNameListSet = setRow(getString(R.string.F351), "");
		mFileSizeSet = setRow(getString(R.string.F352), "");
		mShotDateSet = setRow(getString(R.string.F10), "");
		mIssuedSet = setRow(getString(R.string.F353), "");
		mModifiedSet = setRow(getString(R.string.F74), "");
		mMakerSet = setRow(getString(R.string.F355), "");
		mCameraNameSet = setRow(getString(R.string.F356), "");
		mExposureSet = setRow(getString(R.string.F357), "");
		mApertureSet = setRow(getString(R.string.F358), "");
		mFocusSet = setRow(getString(R.string.F359), "");
		mIsoSet = setRow(getString(R.string.F360), "");
		mPicWidthSet = setRow(getString(R.string.F361), "");
		mPicHeightSet = setRow(getString(R.string.F362), "");
		mLatitudeSet = setRow(getString(R.string.F363), "");
		mLongitudeSet = setRow(getString(R.string.F364), "");
	}

	/**
	 * 行を作る
	 */
	View setRow(String title, String summary) {
		// Inflated without a parent and then added to the table by hand; the caller keeps the
		// returned row so setSummary can reach its summary text view later.
		View view = getLayoutInflater().inflate(R.layout.share_photo_info_row, null);
		TextView titleView = (TextView) view.findViewById(R.id.textview_title);
		TextView summaryView = (TextView) view.findViewById(R.id.textview_summary);
		titleView.setText(title);
		summaryView.setText(summary);
		mTableLayout.addView(view);
		return view;
	}

	void setSummary(View view, String summary) {
		setSummary(view, summary, View.VISIBLE);
	}

	/**
	 * A null date shows "-" instead of a formatted value.
	 */
	void setSummary(View view, Date date) {
		if (date != null) {
			setSummary(view, mDateFormat.format(date), View.VISIBLE);
		} else {
			setSummary(view, "-", View.VISIBLE);
		}
	}

	void setSummary(View view, String summary, int visibility) {
		TextView summaryView = (TextView) view.findViewById(R.id.textview_summary);
		summaryView.setText(summary);
		// Visibility is set on the whole row, so GONE hides title and value together, and the
		// two-argument overloads make a previously hidden row visible again.
		view.setVisibility(visibility);
	}

	// メニューを作成
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share_photo_info_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The download menu item is always hidden; the download button is the way to download
		// here.
		menu.findItem(R.id.menu_download).setVisible(false);
		return true;
	}

	// メニュー選択時のコールバック
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_detail:
			startDetail();
			break;
		}
		// The super call still runs after menu_detail, and its result is what this method returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_download:
			goDownload();
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	private void setButton(PhfrEntry detail) {
		// Disabling first means a null entry or any failing check leaves the button off. It turns
		// on only for status 1 and either the user's own share or a non-zero allowdownload; for
		// example, status 1, mMyShare false and allowdownload 0 keep it disabled.
		mDownloadButton.setEnabled(false);
		if (detail == null) return;
		if (detail.getStatus() == 1
				&& (mMyShare || detail.getAllowdownload() != 0)) {
			mDownloadButton.setEnabled(true);
		}
	}

	@Override
	void preExecute(PhfrEntry detail, PhotoLoader.LoadParam ... param) {
		// The entry given here may be null; setButton then just leaves the button disabled.
		setButton(detail);
	}

	// 読み込み完了時の表示更新
	@Override
	void onUpdate(PhfrEntry detail, PhotoLoader.LoadParam param) {
		setButton(detail);
		// Only status 1 fills the rows; any other status blanks the table.
		if (detail.getStatus() == 1) {
			updateFileds(detail);
		} else {
			clearFileds();
		}
	}

	private String formatSize(int size) {
		// Uses the default locale's grouping separator, so 12345 becomes "12,345KB"; the number is
		// shown as given, without unit conversion.
		return String.format("%,dKB", size);
	}

	private void updateFileds(PhfrEntry detail) {
		setSummary(mFileNameSet, detail.getTitle());
		setSummary(mCommentSet, detail.getSummary());
		setSummary(mViewCountSet, String.valueOf(detail.getViewCount()));
		setSummary(mCommentCountSet, String.valueOf(detail.getCommentCount()));
		setSummary(mShareMNameSet, detail.getShareMName());
		setSummary(mAllowcommentMNameListSet, arrayToString(detail.getAllowcommentMNameList()));
		setSummary(mFileSizeSet, formatSize(detail.getFileSize()));
		setSummary(mIssuedSet, detail.getIssued());
		setSummary(mModifiedSet, detail.getModified());

		// A non-zero hidetaken hides the shot-date row entirely instead of showing an empty value.
		if (detail.getHidetaken() == 0) {
			setSummary(mShotDateSet, detail.getShotDate());
		} else {
			setSummary(mShotDateSet, "", View.GONE);
		}

		// A non-zero hideexif hides all eight camera and image-size rows together.
		if (detail.getHideexif() == 0) {
			setSummary(mMakerSet, detail.getMaker());
			setSummary(mCameraNameSet, detail.getCameraName());
			setSummary(mExposureSet, detail.getExposure());
			setSummary(mApertureSet, detail.getAperture());
			setSummary(mFocusSet, detail.getFocus());
			setSummary(mIsoSet, detail.getIso());
			setSummary(mPicWidthSet, String.valueOf(detail.getPicWidth()));
			setSummary(mPicHeightSet, String.valueOf(detail.getPicHeight()));
		} else {
			setSummary(mMakerSet, "", View.GONE);
			setSummary(mCameraNameSet, "", View.GONE);
			setSummary(mExposureSet, "", View.GONE);
			setSummary(mApertureSet, "", View.GONE);
			setSummary(mFocusSet, "", View.GONE);
			setSummary(mIsoSet, "", View.GONE);
			setSummary(mPicWidthSet, "", View.GONE);
			setSummary(mPicHeightSet, "", View.GONE);
		}

		// A non-zero hidegps hides both coordinate rows.
		if (detail.getHidegps() == 0) {
			setSummary(mLatitudeSet, detail.getLatitude());
			setSummary(mLongitudeSet, detail.getLongitud());
		} else {
			setSummary(mLatitudeSet, "", View.GONE);
			setSummary(mLongitudeSet, "", View.GONE);
		}
	}

	/**
	 * Joins the names with bare commas; ["A","B"] gives "A,B" and an empty list gives "".
	 */
	private String arrayToString(List<String> array) {
		String str = "";
		for (String s: array) {
			if (str.length() > 0) {
				str += ",";
			}
			str += s;
		}
		return str;
	}

	/**
	 * The first nine rows stay visible with empty values, while the date, camera and location rows
	 * are hidden.
	 */
	private void clearFileds() {
		setSummary(mFileNameSet, "");
		setSummary(mCommentSet, "");
		setSummary(mViewCountSet, "");
		setSummary(mCommentCountSet, "");
		setSummary(mShareMNameSet, "");
		setSummary(mAllowcommentMNameListSet, "");
		setSummary(mFileSizeSet, "");
		setSummary(mIssuedSet, "");
		setSummary(mModifiedSet, "");

		setSummary(mShotDateSet, "", View.GONE);
		setSummary(mMakerSet, "", View.GONE);
		setSummary(mCameraNameSet, "", View.GONE);
		setSummary(mExposureSet, "", View.GONE);
		setSummary(mApertureSet, "", View.GONE);
		setSummary(mFocusSet, "", View.GONE);
		setSummary(mIsoSet, "", View.GONE);
		setSummary(mPicWidthSet, "", View.GONE);
		setSummary(mPicHeightSet, "", View.GONE);
		setSummary(mLatitudeSet, "", View.GONE);
		setSummary(mLongitudeSet, "", View.GONE);
	}

}
