/*
 * Base screen for lists of people or groups. It binds to MyPocketService, loads a PersonList on a
 * background task once connected, and turns it into PersonItem rows for display with optional
 * check boxes, info icons and asynchronously loaded icons. Subclasses supply getPersonList,
 * createItemList and loadItemIcon, and override onOkButtonClick. Check state is kept both in each
 * PersonItem.isChecked and in the mItemChecked bit set indexed by position; setItemChecked updates
 * both. When the "needs_one" extra is true, the OK button is enabled only while at least one bit
 * is set. reloadItems clears the rows and restarts the load; pausing or destroying the screen
 * cancels loading and image fetches.
 */
package jp.co.ralsanor.mypocket.tablet.share.person;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.OnSwipeRefreshListener;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.PersonList;
import jp.co.ralsanor.mypocket.tablet.lib.PhotoInfo;
import jp.co.ralsanor.mypocket.tablet.lib.Result;

public abstract class BasePersonList extends RootActivity implements ServiceConnection, AdapterView.OnItemClickListener, OnSwipeRefreshListener {
	protected BaseAdapter mAdapter;
	protected ArrayList<PersonItem> mItems;

	/**
	 * Bit i mirrors mItems.get(i).isChecked; getCheckedItemCount and getCheckedItemPositions read
	 * only this set, not the items.
	 */
	protected BitSet mItemChecked = new BitSet();

	protected boolean mRefresh;	// whether to reload when view start

	/**
	 * When true, the next onPause skips cancelling work and resets the flag, so it spares exactly
	 * one pause.
	 */
	protected boolean mResumeOnPause;

	protected ProgressBar mProgress;

	protected TextView mTitleTextView;

	private MyPocketService mService;

	protected View mEmptyView;
	protected boolean mResumed;

	protected LinearLayout mCreatePersonLayout;
	protected LinearLayout mOkCancelLayout;
	protected LinearLayout mPersonListButtonLayout;
	protected EditText mPersonNameText;
	protected String[] mNameList;

	protected Button mCreateButton;
	protected Button mOkButton;
	protected Button mCancelButton;
	protected Button mGroupCreateButton;
	protected Button mDisplayButton;

	private AbsListView mListView;
	protected TextView mNoFileTextView;

	protected SwipeRefreshLayout mSwipeRefreshList;
	protected SwipeRefreshLayout mSwipeRefreshEmpty;

	// 画面に表示モードとして保持
	protected int mode;
	protected static final int GROUP_LIST = 0;
	protected static final int PERSON_LIST = 1;
	protected static final int PERSON_IMAGE_LIST = 2;

	/**
	 * Passed to error handling after a failed list load, so dismissing the error window closes
	 * this screen.
	 */
	CommonDialog.ErrorWindow.OnDissmissListener dismissListener = new CommonDialog.ErrorWindow.OnDissmissListener() {
		@Override
		public void onDissmiss() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Boolean isActionBar = setContentView(R.layout.person_list, R.id.framelayout_header);


		// Service の接続
		Intent intent = new Intent(this, MyPocketService.class);
		// Bound on the application context, so the unbind in onDestroy must use the application
		// context too.
		getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);

		mRefresh = true;
		mResumeOnPause = false;

		mCreatePersonLayout = (LinearLayout) findViewById(R.id.linearlayout_create_person);
		mOkCancelLayout = (LinearLayout) findViewById(R.id.linearlayout_ok_cancel);
		mPersonListButtonLayout = (LinearLayout) findViewById(R.id.linearlayout_person_list_buttons);
		mPersonNameText = (EditText) findViewById(R.id.edittext_create_person);
		mCreateButton = (Button) findViewById(R.id.button_create_person);
		mOkButton = (Button) findViewById(R.id.button_ok);
		mCancelButton = (Button) findViewById(R.id.button_cancel);
		mGroupCreateButton = (Button) findViewById(R.id.person_list_create);
		mDisplayButton = (Button) findViewById(R.id.person_list_display);
		mListView = (AbsListView) findViewById(R.id.listview);
		mProgress = (ProgressBar) findViewById(R.id.progressbar_loading);
		mEmptyView = findViewById(R.id.scrollview_nofiles);
		mNoFileTextView = (TextView) findViewById(R.id.textview_nofiles);
		mEmptyView.setVisibility(View.GONE);

		mListView.requestFocus();

		mItems = new ArrayList<PersonItem>();

		mAdapter = new PersonListAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		if (isActionBar) {
			mTitleTextView = (TextView) getUiComponentFromActionBar(R.id.textview_title);
		} else {
			mTitleTextView = (TextView) findViewById(R.id.textview_title);
		}

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled before the subclass handler runs so quick repeated taps do not call it
				// twice; a later updateOkButton call re-enables it.
				mOkButton.setEnabled(false);
				onOkButtonClick();
			}
		});
		// Sets the initial state: with "needs_one" true and nothing checked yet, OK starts
		// disabled.
		updateOkButton();

		mNameList = getIntent().getStringArrayExtra("person_list");

		// グループ一覧・人一覧はスワイプ更新しない
		mSwipeRefreshList = (SwipeRefreshLayout)findViewById(R.id.swiperefresh_list);
		// Both swipe layouts get the listener but stay disabled, and onRefresh does nothing here.
		mSwipeRefreshList.setEnabled(false);
		mSwipeRefreshList.setOnRefreshListener(this);
		mSwipeRefreshList.setColorScheme(
				R.color.color_swipe_refresh_1,
				R.color.color_swipe_refresh_2,
				R.color.color_swipe_refresh_3,
				R.color.color_swipe_refresh_4
		);

		mSwipeRefreshEmpty = (SwipeRefreshLayout)findViewById(R.id.swiperefresh_nofiles);
		mSwipeRefreshEmpty.setEnabled(false);
		mSwipeRefreshEmpty.setOnRefreshListener(this);
		mSwipeRefreshEmpty.setColorScheme(
				R.color.color_swipe_refresh_1,
				R.color.color_swipe_refresh_2,
				R.color.color_swipe_refresh_3,
				R.color.color_swipe_refresh_4
		);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(this);
		stopGetTask();
		mImageLoader.cancelLoadImage();
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Cancels the list load and icon loads on pause unless mResumeOnPause was set, in which
		// case the flag is only consumed.
		if (mResumeOnPause == false) {
			stopGetTask();
			mImageLoader.cancelLoadImage();

		} else {
			mResumeOnPause = false;
		}
	}

	/**
	 * Items are cleared and icon loads cancelled before generateView, and the running task is
	 * stopped before a new one starts, so results from an old load are not appended to the new
	 * list.
	 */
	public void reloadItems() {
		mEmptyView.setVisibility(View.GONE);

		mItems.clear();
		mImageLoader.cancelLoadImage();

		generateView();

		stopGetTask();
		startGetTask();
	}

	//
	// Implementation for GetTask AsyncTask
	//
	private GetListTask mGetListTask;

	private class GetListTask extends AsyncTask<Void, Void, PersonList> {
		@Override
		protected void onPreExecute () {
			// Refreshes the adapter first so the list already reflects any cleared items while
			// loading.
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected PersonList doInBackground(Void... params) {
			return getPersonList();
		}

		@Override
		protected void onCancelled() {
			// Cancellation reuses onPostExecute with null, which hides the progress bar, calls
			// onFinish and sets mRefresh.
			onPostExecute(null);
		}

		@Override
		protected void onPostExecute(PersonList result) {
			mProgress.setVisibility(View.INVISIBLE);
			onFinish();

			if (result != null) {
				// Status 1 appends the converted rows. Any other status reports the error with
				// dismissListener and returns early, skipping updateOkButton; an HTTP status of 0
				// also sets mRefresh.
				if (result.getStatus() == 1) {
					mItems.addAll(createItemList(result));
					mAdapter.notifyDataSetChanged();

				} else {
					if (result.getHttpStatusCode() == 0) {
						mRefresh = true;
					}
					CommonUtils.errorHandle(BasePersonList.this, result, true, dismissListener);
					return;
				}
			} else {
				mRefresh = true;
			}

			updateOkButton();
		}
	}

	/**
	 * mGetListTask is not cleared when a task finishes, so after one load this returns early until
	 * stopGetTask runs; reloadItems calls stopGetTask first for that reason. It also does nothing
	 * before the service connects.
	 */
	private void startGetTask() {
		if (mGetListTask != null || mService == null) return;
		mGetListTask = new GetListTask();
		mGetListTask.execute();
	}

	private void stopGetTask() {
		if (mGetListTask != null) {
			mGetListTask.cancel(true);
			mGetListTask = null;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Only bindings to MyPocketService are handled; other component names are ignored.
		if (name.getClassName().equals(MyPocketService.class.getName())) {
			MyPocketService.MyPocketBinder binder = (MyPocketService.MyPocketBinder)service;
			mService = binder.getService();
			onServiceConnect();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (name.getClassName().equals(MyPocketService.class.getName())) {
			mService = null;
			// With mService null, startGetTask is a no-op until the service reconnects and the
			// rows are reloaded.
			mItems.clear();
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void onServiceConnect() {
		startGetTask();
	}

	public MyPocketService getService() {
		return mService;
	}

	/**
	 * Hook with an empty default; reloadItems calls it right after clearing the items.
	 */
	protected void generateView() {}

	protected abstract PersonList getPersonList();

	protected abstract List<PersonItem> createItemList(PersonList result);

	public static class PersonItem {
		public String name;
		public String count;
		public String fileId;
		public String id;
		public String searchFlag;
		public String searchKey;
		public String scheme;

		/**
		 * Defaults: no check box, unchecked, no info icon; hasIcon is true, so an icon is loaded
		 * unless a subclass turns it off.
		 */
		public Boolean isShowCheckBox = false;
		public Boolean isChecked = false;
		public Boolean isInfo = false;

		public Boolean hasIcon = true;
		public int kind = -1;

		public Boolean emptyIcon = false;
	}

	public static class PersonItemView extends FrameLayout {

		public PersonItemView(Context context) {
			super(context);
		}

		protected void initViews(LayoutInflater inflater) {
			inflateLayout(inflater);

			iconView = (ImageView)findViewById(R.id.imageview_filelistitem_icon);
			iconLoadingView = findViewById(R.id.progressbar_filelistitem_iconloading);
			upperLeftTextView = (TextView)findViewById(R.id.textview_filelistitem_upperleft);
			lowerLeftTextView = (TextView)findViewById(R.id.textview_filelistitem_lowerleft);
			directoryMarkView = findViewById(R.id.imageview_filelistitem_directorymark);
			checkBoxView = (CheckBox)findViewById(R.id.checkbox_filelistitem_check);

			// Stores the loading indicator as the icon view's tag, so code holding only the
			// ImageView can reach it.
			iconView.setTag(iconLoadingView);
		}

		protected void inflateLayout(LayoutInflater inflater) {
			inflater.inflate(R.layout.person_list_item, this);
		}

		public ImageView iconView;
		public View iconLoadingView;
		public TextView upperLeftTextView;
		public TextView lowerLeftTextView;
		public View directoryMarkView;
		public CheckBox checkBoxView;
	}

	protected class PersonListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Trims stale bits past the item count; for example, with 3 items and a bit-set length
			// of 5, bits 3 and 4 are cleared.
			int itemSize = mItems.size();
			int length = mItemChecked.length();
			if (itemSize < length) {
				mItemChecked.clear(itemSize, length);
			}

			return itemSize;
		}

		@Override
		public PersonItem getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, convertView, parent);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
	}

	protected View getItemView(int position, View convertView, ViewGroup parent) {
		PersonItem item = mItems.get(position);

		PersonItemView itemView;
		// Reuses the recycled row only when it is a PersonItemView; otherwise a new row is created
		// and its layout inflated.
		if (convertView instanceof PersonItemView) {
			itemView = (PersonItemView)convertView;
		} else {
			itemView = new PersonItemView(this);
			itemView.initViews(getLayoutInflater());
		}

		setupItemView(position, item, itemView);

		return itemView;
	}

	protected void setupItemView(final int position, PersonItem item, PersonItemView itemView) {

		itemView.upperLeftTextView.setText(item.name);
		itemView.lowerLeftTextView.setText(item.count);

		itemView.directoryMarkView.setVisibility(View.VISIBLE);
		// The info icon appears only for rows without a check box and with isInfo set; tapping it
		// reports the row position to mInfoListener when one is set.
		if (item.isShowCheckBox == false && item.isInfo == true) {
			ImageView imageInfo = (ImageView)itemView.directoryMarkView;
			imageInfo.setImageResource(R.drawable.common_item_info);

			itemView.directoryMarkView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mInfoListener != null) {
						mInfoListener.onItemInfoClick(position);
					}
				}
			});
		} else {
			itemView.directoryMarkView.setVisibility(View.GONE);
		}

		itemView.iconView.setVisibility(item.hasIcon ? View.VISIBLE : View.GONE);
		itemView.iconLoadingView.setVisibility(item.hasIcon ? View.VISIBLE : View.GONE);

		itemView.checkBoxView.setVisibility(item.isShowCheckBox ? View.VISIBLE : View.GONE);
		itemView.checkBoxView.setChecked(item.isChecked);
		// Writes the item's state into the bit set on every redraw, keeping the two in step.
		mItemChecked.set(position, item.isChecked);

		// Icons are requested only for rows with hasIcon set.
		if (item.hasIcon) {
			mImageLoader.asyncLoadImage(itemView.iconView, item, -position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PersonItem item = mItems.get(position);
		if (item.isShowCheckBox) {
			toggleItemChecked(position);
		}
	}

	/**
	 * A null array only clears all bits; each given position must be a valid index into mItems.
	 */
	public void setCheckedItems(int[] positions) {
		mItemChecked.clear();
		if (positions != null) {
			for (int pos : positions) {
				mItemChecked.set(pos);
				mItems.get(pos).isChecked = true;
			}
		}

		updateOkButton();
		mAdapter.notifyDataSetChanged();
	}
	public int getCheckedItemCount() {
		return mItemChecked.cardinality();
	}

	protected void updateOkButton() {
		// Without the "needs_one" extra, OK is always enabled regardless of checks.
		if (getIntent().getBooleanExtra("needs_one", false) == false) {
			updateOkButton(true);

		} else {
			mOkButton.setEnabled(getCheckedItemCount() > 0);
		}
	}

	protected void updateOkButton(Boolean enabled) {
		mOkButton.setEnabled(enabled);
	}

	public void toggleItemChecked(int position) {
		setItemChecked(position, !mItems.get(position).isChecked);
	}

	public void setItemChecked(int position, boolean checked) {
		mItemChecked.set(position, checked);
		PersonItem item = mItems.get(position);
		item.isChecked = checked;
		mItems.set(position, item);

		updateOkButton();
		mAdapter.notifyDataSetChanged();
	}

	public boolean getItemIsChecked(int position) {
		return mItemChecked.get(position);
	}

	/**
	 * Returns null when nothing is checked. The array's element type is the runtime class of the
	 * first checked item, so callers can cast it to a subclass array type.
	 */
	public PersonItem[] getCheckedItems() {
		int[] positions = getCheckedItemPositions();
		int count = positions.length;
		if (count == 0) return null;

		Class<?> itemClass = mItems.get(positions[0]).getClass();
		PersonItem[] items = (PersonItem[])Array.newInstance(itemClass, count);
		for (int i = 0; i < count; ++i) {
			items[i] = mItems.get(positions[i]);
		}

		return items;
	}

	public int[] getCheckedItemPositions() {
		int[] result = new int[mItemChecked.cardinality()];
		int i = 0;
		// Walks set bits in ascending order; for example, bits {1, 4} give [1, 4].
		for (int pos = mItemChecked.nextSetBit(0); pos >= 0; pos = mItemChecked.nextSetBit(pos + 1)) {
			result[i++] = pos;
		}

		return result;
	}

	protected void onOkButtonClick() {
		// The default throws, so any subclass that keeps the OK button must override this.
		throw new UnsupportedOperationException("This method must be overridden by subclasses.");
	}

	//
	// 非同期読込
	//
	public onItemInfoClickListener mInfoListener;

	public void setInfoIconListener(onItemInfoClickListener listener) {
		mInfoListener = listener;
	}

	public interface onItemInfoClickListener {
		public void onItemInfoClick(int position);
	}

	private AsyncImageLoader<PersonItem> mImageLoader = new AsyncImageLoader<PersonItem>() {
		@Override
		protected Drawable getImageInBackground(final PersonItem item) {
			// loadItemIcon may return a Result, PhotoInfo, Bitmap or Drawable. A Result with a
			// status other than 1 is reported on the UI thread. A PhotoInfo is unwrapped to its
			// Bitmap and then wrapped as a BitmapDrawable. Anything that is not a Drawable by the
			// end, including any Result, yields the no-image thumbnail.
			Object result = loadItemIcon(item);
			if (result instanceof Result) {
				final Result r = (Result)result;
				if (r.getStatus() != 1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CommonUtils.errorHandle(BasePersonList.this, r, mImageLoader);
						}
					});
				}
			}

			if (result instanceof PhotoInfo) {
				result = ((PhotoInfo)result).getBitmap();
			}
			if (result instanceof Bitmap) {
				result = new BitmapDrawable((Bitmap)result);
			}
			if (result instanceof Drawable) {
				return (Drawable)result;
			} else {
				return getResources().getDrawable(R.drawable.thumbnail_noimage);
			}
		}
	};

	protected abstract Object loadItemIcon(PersonItem item);

	// スワイプリフレッシュ
	@Override
	public void onRefresh() {
	}

	/**
	 * Called after every list load, including cancelled ones, once the progress bar is hidden;
	 * empty here for subclasses to override.
	 */
	@Override
	public void onFinish() {
	}
}
