/*
 * Shows the detail screen for one shared photo: a header holding the photo flipper, a paged
 * comment list below it, and an input box for posting comments. When onUpdate receives an entry
 * with status 1, reloadItems starts a GetCommentTask, which fetches comment pages in the
 * background through the photo share manager and appends ListItems to mCommentList. Tapping a
 * parent comment switches to a list of its replies, and back returns to the parent list.
 * mIsParentList is state shared across the class: it selects which PageSet slot is used, which
 * fetch call runs, and whether a new comment is posted as a reply.
 */
package jp.co.ralsanor.mypocket.tablet.share.photo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonFilters;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.lib.PhfrEntry;

public class SharePhotoDetail extends BasePhotoPreview implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	/**
	 * Number of comments requested per page; the page count is derived from it in onPostExecute.
	 */
	static final int SHOW_LIMIT = 100;
    /**
     * Serves both as the character limit of the input filter and as the MS932 byte limit checked
     * in addComment.
     */
    static final int MAX_LENGTH = 4000;

    private EditText mEditComment;
    private Button mButtonAdd;
    private ProgressBar mProgress;

	private ListView mListView;
	private View mHeaderView;
    private SharePhotoDetailCommentList mCommentList;

	/**
	 * startGetTask does nothing while this is false, so fetches only start while the screen is
	 * resumed.
	 */
	private boolean mResumed;
	/**
	 * Set after a fetch delivers rows and cleared by onScroll when it asks for the next page, so
	 * each completed fetch allows at most one further page request.
	 */
	private boolean mDataAdding = false;
	/**
	 * Set by onScroll to ask for the next page; it also suppresses the scroll-position restore and
	 * is cleared at the end of each delivered fetch.
	 */
	private boolean mWantMoreEntries;
	/**
	 * Set when the last page is reached or a page fails; it blocks paging until a reload, or a
	 * fetch starting at page 1, clears it.
	 */
	private boolean mNoMoreEntries;
	/**
	 * Forces startGetTask past the paging checks and makes the task refetch from page 1; it is
	 * cleared only when an uncancelled result arrives.
	 */
	private boolean mWantToReload;

	private boolean mGetSucceeded = false;

	/**
	 * Row model shared by parent and child comments; parent records which list the row was built
	 * for, and the delete listener reads that value later.
	 */
	protected class ListItem {
		String shareName;
		String summary;
		Date issued;
		String commentId;	// コメントID
		int commentCount;	// コメント数
		boolean parent = true;
		boolean deleteFlag;	// 編集可否
		View.OnClickListener onClickListener;

		public ListItem() {
			commentId = "";
			deleteFlag = false;
			onClickListener = mDeleteOnClickListener;
		}
	}

	/**
	 * True while showing top-level comments, false while showing the replies to mParentItem.
	 */
	private boolean mIsParentList = true;
	private ListItem mParentItem = null;
	/**
	 * First visible list position saved on entering a reply list and restored after parent-list
	 * fetches.
	 */
	private int mParentPosition = 0;

	/**
	 * Keeps separate current and max page numbers for the parent list (slot 0) and the reply list
	 * (slot 1); each call picks the slot from mIsParentList, so that flag must be set before the
	 * counters are touched.
	 */
	private class PageSet {
		int[] maxPage = new int[2];
		int[] pageCounts = new int[2];

		int getIndex() {
			return mIsParentList ? 0 : 1;
		}

		void setMaxPage(int pg) {
			maxPage[getIndex()] = pg;
		}

		int getMaxPage() {
			return maxPage[getIndex()];
		}

		void setPageCounts(int pg) {
			pageCounts[getIndex()] = pg;
		}

		int getPageCounts() {
			return pageCounts[getIndex()];
		}
	}

	private PageSet mPageSet = new PageSet();





	/**
	 * Callback
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The add button is usable only while the input holds text.
			if (mEditComment.getText().length() == 0) {
				mButtonAdd.setEnabled(false);
			}else {
                mButtonAdd.setEnabled(true);
			}
		}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

	};

	/**
	 * Runs only for views tagged with a ListItem; after the user confirms, it deletes that
	 * comment, passing along whether it was a parent comment.
	 */
	private View.OnClickListener mDeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			if (view.getTag() instanceof ListItem) {
				CommonDialog.ConfirmWindow confirm
				= new CommonDialog.ConfirmWindow(SharePhotoDetail.this, getString(R.string.D303));
				confirm.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {
					@Override
					public void confirm(Boolean flag) {
						if (flag) {
							ListItem p = (ListItem) view.getTag();
							DeleteTask delTask = new DeleteTask(p.commentId, p.parent);
							delTask.execute();
						}
					}
				});

				confirm.show();
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// attachBaseView looks up the flipper and image views inside mHeaderView, so the header is
		// inflated first.
		setLayoutId(R.layout.share_photo_detail);

		// ヘッダ
		mHeaderView = getLayoutInflater().inflate(R.layout.share_photo_detail_header, null);

		mMode = THUMBNAIL;
		super.onCreate(savedInstanceState);

		// コメント表示関連
		mEditComment = (EditText)findViewById(R.id.edittext_comment);
		mButtonAdd = (Button)findViewById(R.id.button_add);
        mProgress = (ProgressBar)findViewById(R.id.progressbar_sync);
        mListView = (ListView) findViewById(R.id.list_view);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        mCommentList = new SharePhotoDetailCommentList(this, mListView, mHeaderView);
        mCommentList.mDownload.setOnClickListener(this);
        // The download button stays disabled until setDonwloadButton sees a loaded entry.
        mCommentList.mDownload.setEnabled(false);
        mCommentList.mProgress.setVisibility(View.GONE);

		mButtonAdd.setOnClickListener(this);
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(MAX_LENGTH);
        InputFilter[] commentFilters = new InputFilter[] { lengthFilter , new CommonFilters.CommentEditInputFilter() };
        mEditComment.setFilters(commentFilters);
        mEditComment.addTextChangedListener(mTextWatcher);
        mEditComment.setHint(R.string.H44);
		// Stays hidden until a comment fetch finishes and the entry's allowcomment value is known.
		setCommentVisible(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	protected void onDestroy() {
		// Cancels any running fetch so its result is not delivered to a destroyed screen.
		stopGetTask();
		super.onDestroy();
	}

	/**
	 * Cancels any running fetch and starts a new one. If the screen is paused or the service is
	 * missing, nothing starts, but mWantToReload stays set for the next attempt.
	 */
	public void reloadItems() {
		mWantToReload = true;
		stopGetTask();
		startGetTask();
	}

	@Override
	void attachBaseView() {
		super.attachBaseView();
		mFlipper = (ViewFlipper) mHeaderView.findViewById(R.id.flipper);
		// The header's image views fill the base class's show, next and previous slots.
		mImageView[mPosShow] = (ImageView) mHeaderView.findViewById(R.id.imageview_show);
		mImageView[mPosNext] = (ImageView) mHeaderView.findViewById(R.id.imageview_next);
		mImageView[mPosPrev] = (ImageView) mHeaderView.findViewById(R.id.imageview_prev);
		mProgressbar = null;
	}

	@Override
	protected void onImageClick(View v) {
		startPreview();
	}
	@Override
	public void onBackPressed() {
		// In a reply list, back returns to the parent list instead of leaving; mParentPosition is
		// kept so the reload can scroll back to it.
		if (mIsParentList) {
			super.onBackPressed();
		}else {
			mIsParentList = true;
			mParentItem = null;

			// 入力窓
			setCommentEnabled(false);

			// リスト
			mCommentList.clearItem();
			reloadItems();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent starts a fresh instance with its extras and finishes this one, so no list
		// state carries over.
		Intent i = new Intent(this, SharePhotoDetail.class);
		i.putExtras(intent);
		startActivity(i);
		finish();
	}


	/**
	 * メニューオプション
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share_photo_detail_menu, menu);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_preview:
				startPreview();
				break;
			case R.id.menu_info:
				startInfo();
                break;
		}
		// The super result is returned even for handled items.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * クリック
	 */
    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.button_download:
			goDownload();
			break;
    	case R.id.button_add:
    		addComment();
    		break;
    	default:
    		super.onClick(v);
    		break;
    	}
	}

    /**
     * コメントの追加
     */
    private void addComment(){
        String mEditCommentData = mEditComment.getText().toString();
        try {
            // Checks the MS932 byte length, not the character count. For example, 2500 full-width
            // characters pass the 4000-character filter but encode to 5000 bytes, so the hint is
            // shown and nothing is sent.
            int maxByte = mEditCommentData.getBytes("MS932").length;
            if(maxByte > MAX_LENGTH){
                CommonUtils.hintPopup(this, getString(R.string.H313));
            } else {
                String pId = null;
                // In a reply list, the parent comment's id makes the new comment a reply; a null
                // id posts a top-level comment.
                if (!mIsParentList) {
                    pId = mParentItem.commentId;
                }
                AddTask task = new AddTask(pId, mEditComment.getText().toString());
                task.execute();
            }
        } catch (UnsupportedEncodingException e){
            // On this failure no comment is sent, and only a stack trace is printed.
            e.printStackTrace();
        }
    }

	/**
	 * ダウンロードボタン
	 * @param p
	 */
	private void setDonwloadButton(PhfrEntry p) {
		Button db = mCommentList.mDownload;
		db.setEnabled(false);
		// Download is allowed only for a status 1 entry that is the user's own share or has a
		// nonzero allowdownload.
		if (p != null && p.getStatus() == 1) {
			if (mMyShare || (p.getAllowdownload() != 0) ) {
				db.setEnabled(true);
			}
		}
	}


	/**
	 * コメント関連の一括ON or OFF
	 * @param allowComment
	 */
	private void setCommentVisible(boolean allowComment) {
		// The button label differs between the parent list and the reply list.
		if (allowComment) {
			if (mIsParentList) {
				mButtonAdd.setText(R.string.B309);
			}else {
				mButtonAdd.setText(R.string.B310);
			}
			mButtonAdd.setVisibility(View.VISIBLE);
			mEditComment.setVisibility(View.VISIBLE);
			setCommentEnabled(true);
		}else {
			mButtonAdd.setVisibility(View.GONE);
			mEditComment.setVisibility(View.GONE);
		}
	}

	/**
	 * コメント関連の一括ON or OFF（グレーアウト）
	 * @param enable
	 */
	private void setCommentEnabled(boolean enable) {
		mEditComment.clearFocus();
		mButtonAdd.clearFocus();
		// An empty input keeps the button disabled even when enable is true.
		if (mEditComment.getText().length() == 0) {
			mButtonAdd.setEnabled(false);
		}else {
			mButtonAdd.setEnabled(enable);
		}

		mEditComment.setEnabled(enable);

	}



	/**
	 * 表示準備
	 */
	@Override
	void preExecute(PhfrEntry p, PhotoLoader.LoadParam...params) {
        // ダウンロードボタン
        setDonwloadButton(p);

        //コメントリストの準備
		mParentItem = null;
		// Resets to the parent list at page 1 and cancels any fetch; the max page counters are
		// left unchanged.
		mIsParentList = true;
		mParentPosition = 0;
		mPageSet.setPageCounts(1);

        // 入力窓
		mEditComment.setText("");

        mCommentList.mFileName.setText(null);
        mCommentList.mShareMName.setText(null);

        //リスト
        mCommentList.clearItem();
        mCommentList.notifyDataSetChanged();
		stopGetTask();

		setCommentVisible(false);
	}


	@Override
	void onUpdate(PhfrEntry p, PhotoLoader.LoadParam param) {
        // ダウンロードボタン
        setDonwloadButton(p);
        // Only a status 1 entry fills in the header text and loads comments; otherwise the spinner
        // is hidden and the list stays empty.
        if (p != null && p.getStatus() == 1) {
            //表示データの設定
            updateDisplay(p);
            reloadItems();
        }
        else {
        	// ローディング非表示
			mProgress.setVisibility(View.GONE);

        }
	}


    private void updateDisplay(PhfrEntry p) {
        mCommentList.mFileName.setText(p.getTitle());
        mCommentList.mShareMName.setText(p.getShareMName());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mIsParentList) {
			// The position is offset by one because the header view occupies the first row.
			ListItem item = mCommentList.getItem(position-1);
			if (item.parent) {	// 子コメントのonClickは無視する
				mParentItem = item;
				// Saves the scroll position, switches to the reply list, and resets slot 1 of
				// PageSet to page 1 of 1 before reloading.
				mParentPosition = mListView.getFirstVisiblePosition();
				mIsParentList = false;

				// リスト
				mPageSet.setPageCounts(1);
				mPageSet.setMaxPage(1);

				// 入力窓
				setCommentEnabled(false);

				// 表示データ設定
				mCommentList.clearItem();

				reloadItems();
			}
		}
	}


	/**
	 * Turns each entry of one fetched page into a row, in server order.
	 */
	private List<ListItem> createItemList(PhfrEntry result, PhfrEntry p) {
		List<ListItem> items = new ArrayList<ListItem>();
		for (PhfrEntry e : result.getEntrys()) {
			items.add(createItem(e));
		}
		return items;
	}
	private ListItem createItem(PhfrEntry e) {
		ListItem item = new ListItem();
		item.shareName = e.getShareName();
		item.summary = e.getSummary();
		item.issued = e.getIssued();
		item.commentId = e.getCommentId();
		item.commentCount = e.getCommentCount();
		// Rows are marked parent or child by the list mode at build time.
		item.parent = mIsParentList;
		// A row is deletable only when its entry carries the sharePhotoCommentEdit link.
		if (e.getLink("sharePhotoCommentEdit") == null) {
			item.deleteFlag = false;
		}else {
			item.deleteFlag = true;
		}

		return item;
	}


	private GetCommentTask mGetTask;
	private void startGetTask() {
		// && binds tighter than ||, so this reads: (first page, or a page was requested) and not
		// exhausted, or a reload is forced. For example, at page 3 with no scroll request and no
		// reload, nothing starts.
		if ( ((mPageSet.getPageCounts() <= 1) || mWantMoreEntries) && !mNoMoreEntries || mWantToReload ) {
			// Only one fetch runs at a time, and only while resumed with a service bound.
			if (mGetTask == null && mResumed && mService != null) {
				mCommentList.mNoComment.setVisibility(View.GONE);

				// The list mode is re-derived from mParentItem so the adapter and the task agree.
				if (mParentItem == null) {
					mIsParentList = true;
				}else {
					mIsParentList = false;
				}
				mCommentList.setParentMode(mIsParentList);
				mGetTask = new GetCommentTask(mDetail);
				mGetTask.execute();
			}
		}
	}
	private void stopGetTask() {
		if (mGetTask != null) {
			mGetTask.cancel(true);
			mGetTask = null;
		}
	}
	private class GetCommentTask extends AsyncTask<Void, Void, List<PhfrEntry>> {
		private PhfrEntry p;
		private int mStartPage;
		private int mEndPage;
		private boolean mParentList;
		private String mParentCommentId;


		GetCommentTask(PhfrEntry p) {
			this.p = p;
		}
		@Override
		protected void onPreExecute() {
			// Captures the page range, mode and parent id on the UI thread so the background loop
			// reads fixed values. Normally only the current page is fetched; after scrolling to
			// page 3, a reload fetches pages 1, 2 and 3.
			mStartPage = mEndPage = mPageSet.getPageCounts();
			mParentList = mIsParentList;
			mParentCommentId = mParentList ? null : mParentItem.commentId;
			if (mWantToReload || mStartPage <= 1) {
				mNoMoreEntries = false;
				mStartPage = 1;
			}

	    	// ローディング表示
	    	mProgress.setVisibility(View.VISIBLE);
		}
		@Override
		protected List<PhfrEntry> doInBackground(Void... args) {
			List<PhfrEntry> resultList = new ArrayList<PhfrEntry>();
			// Stops after the first page whose status is not 1, keeping that page so onPostExecute
			// can report it.
			for (int i = mStartPage; i <= mEndPage; i++) {
				PhfrEntry result = null;
				if (mParentList) {
					result = mService.getPhotoShareManager().getShareParentCommentList(getFileId(), i, SHOW_LIMIT);
				}else {
					result = mService.getPhotoShareManager().getShareCommentList(getFileId(), mParentCommentId, i, SHOW_LIMIT);
				}

				resultList.add(result);
				if (result.getStatus() != 1) break;
			}
			return resultList;
		}
		@Override
		protected void onPostExecute(List<PhfrEntry> resultList) {
			// ローディング非表示
			mProgress.setVisibility(View.GONE);

			// A task that has been replaced or stopped still hides the spinner but discards its
			// results.
			if (mGetTask != this) return;
			mGetTask = null;

			if (resultList != null && !isCancelled()) {
				mWantToReload = false;

				int pageIndex = 1;
				// A reply list fetched from page 1 begins with the parent comment itself.
				if (!mIsParentList && mStartPage == 1) {
					// 親コメントの先頭に挿入
					mCommentList.addItem(mParentItem);
				}

				for (PhfrEntry result : resultList) {
					if (result == null) {
						mNoMoreEntries = true;
						mGetSucceeded = false;
						break;
					} else if (result.getStatus() != 1) {
						CommonUtils.errorHandle(SharePhotoDetail.this, result, false);
						mNoMoreEntries = true;
						mGetSucceeded = false;
						break;
					} else {
						// 子コメント取得 総数設定
						if (!mIsParentList) {
							mParentItem.commentCount = result.getCount();
						}

						mGetSucceeded = true;
						mCommentList.addItemAll(createItemList(result, p));
						// Ceiling division: for example, 250 comments give (250 + 99) / 100 = 3
						// pages.
						int max = (result.getCount() + SHOW_LIMIT - 1) / SHOW_LIMIT;
						mPageSet.setMaxPage(max);

						// Stops once as many pages have been added as the count allows and marks
						// the list exhausted.
						if (pageIndex == max) {
							mNoMoreEntries = true;
							break;
						}
						pageIndex ++;
					}
				}

				// Lets onScroll request the next page now that rows have been added.
				mDataAdding = true;
				mCommentList.notifyDataSetChanged();
				// コメントの可否
				if (p.getAllowcomment() == 0 ) {
					setCommentVisible(false);
				}else {
					setCommentVisible(true);
				}

				// コメントが0件の場合
				if (mCommentList.getItemCount() == 0) {
					mCommentList.mNoComment.setVisibility(View.VISIBLE);
				}

				// The saved position is restored only after parent-list fetches that were not
				// paging requests, posted so it runs after the adapter update.
				if (!mWantMoreEntries && mIsParentList) {
					// 表示位置の復帰
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mListView.setSelection(mParentPosition);
						}
					});
				}
				mWantMoreEntries = false;
			}
    	}
    }

	/**
	 * スクロールリスナー
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When the last row is visible, the previous fetch has delivered rows, and the current
		// page is below max, this moves to the next page and fetches it.
		if (totalItemCount > 0) {
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					&& mDataAdding) {
				if (mPageSet.getPageCounts() < mPageSet.getMaxPage()) {
					mDataAdding = false;
					// 追加読み込み
					mWantMoreEntries = true;
					mPageSet.setPageCounts(mPageSet.getPageCounts() + 1);
					startGetTask();
				}
			}
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}


	/**
	 * コメント追加
	 */
	protected class AddTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {
		String commentId = null;
		String summary = null;
		CommonDialog.ProgressWindow progressWindow;

		AddTask(String commentId, String summary) {
			this.commentId = commentId;
			this.summary = summary;
            progressWindow = new CommonDialog.ProgressWindow(SharePhotoDetail.this);
		}
		@Override
		protected void onPreExecute() {
			// Input stays disabled while the post is in flight.
			setCommentEnabled(false);
            progressWindow.show();
		}
		@Override
		protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
			PhfrEntry result = mService.getPhotoShareManager().addSharePhotoComment(getFileId(), commentId, summary);
			return result;
		}
		@Override
		protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            progressWindow.dismiss();
			// On failure, input is re-enabled and the typed text kept; on success, the text and
			// list are cleared and the current list is refetched.
			if (result.getStatus() != 1) {
				setCommentEnabled(true);
				CommonUtils.errorHandle(SharePhotoDetail.this, result);
			}else {
				mEditComment.setText("");
				mCommentList.clearItem();
				mCommentList.notifyDataSetChanged();
				reloadItems();
			}
		}
	}

	/**
	 * コメント削除
	 */
    protected class DeleteTask extends AsyncTask<Void, Void, jp.co.ralsanor.mypocket.tablet.lib.Result> {
        String commentId = null;
        /**
         * Taken from ListItem.parent, which tells whether the deleted comment was a top-level one.
         */
        boolean parent = false;
        CommonDialog.ProgressWindow progressWindow;

        DeleteTask(String commentId, boolean parent) {
            this.commentId = commentId;
            this.parent = parent;
            progressWindow = new CommonDialog.ProgressWindow(SharePhotoDetail.this);
        }

        @Override
        protected void onPreExecute() {
            setCommentEnabled(false);
            progressWindow.show();
        }

        @Override
        protected jp.co.ralsanor.mypocket.tablet.lib.Result doInBackground(Void... params) {
            PhfrEntry result = mService.getPhotoShareManager().deleteSharePhotoComment(getFileId(), commentId);
            return result;
        }

        @Override
        protected void onPostExecute(jp.co.ralsanor.mypocket.tablet.lib.Result result) {
            progressWindow.dismiss();
            if (result.getStatus() != 1) {
                setCommentEnabled(true);
                CommonUtils.errorHandle(SharePhotoDetail.this, result);
            }else {
            	CommonUtils.hintPopup(SharePhotoDetail.this, getString(R.string.H312));
                // Deleting the parent comment while viewing its replies returns to the parent
                // list; onBackPressed itself clears the list and reloads.
                if (parent && !mIsParentList) {
                    onBackPressed();
                } else {
                    mCommentList.clearItem();
                    mCommentList.notifyDataSetChanged();
                    reloadItems();
                }
            }
        }
    }


}
