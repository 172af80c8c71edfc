/*
 * Shows the upload queue held by the bound MyPocketService's UploadManager as a list, and lets the
 * user cancel one upload, retry a retryable one, or cancel all of them. onCreate builds the list
 * view and binds the service. Once the service connects, the entries are read in the background
 * and copied into the adapter as UploadListItem wrappers. A broadcast receiver then reacts to
 * three service broadcasts: a list change rebuilds the adapter, a status change redraws it, and a
 * progress message updates the first row. The receiver is unregistered in onPause and registered
 * again in onResume, and the mAllClear flag mutes it while a clear-all runs.
 */
package jp.co.ralsanor.mypocket.tablet.upload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.AsyncImageLoader;
import jp.co.ralsanor.mypocket.tablet.common.CommonConstants;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ConfirmWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog.ProgressWindow;
import jp.co.ralsanor.mypocket.tablet.common.CommonUtils;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;
import jp.co.ralsanor.mypocket.tablet.lib.DebugUtil;
import jp.co.ralsanor.mypocket.tablet.lib.MyPocketService;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager;
import jp.co.ralsanor.mypocket.tablet.lib.UploadManager.UploadEntry;

public class UploadList extends RootActivity {
	private Button mButtonAllClear;
	private ListView mListviewEntrys;
	private UploadListAdapter mUploadListAdapter;
	private Receiver mReceiver;
	private LinearLayout mLinearLayoutNoMovie;

	MyPocketService mService;
	UploadManager mUploadManager;

	/**
	 * Set while cancelUploadAll runs in the background; the receiver drops every broadcast while
	 * it is true, so the list is not rebuilt in the middle of the clear.
	 */
	private boolean mAllClear = false;
	/**
	 * Holds the result of bindService; onDestroy unbinds only when this is true.
	 */
	private boolean mBound = false;

	/******************************
	 * イベント プロセス:開始
	 *******************************
	 */

    //クリックイベント処理
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.button_home:
				CommonUtils.goHome(UploadList.this);
				break;
			case R.id.button_all_clear:
				clearAll();
				break;
			}
		}
	};

    //サービス接続
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The cast requires the binder to be a MyPocketBinder; any other binder throws
			// ClassCastException here.
			mService = ((MyPocketService.MyPocketBinder)service).getService();
			mUploadManager = mService.getUploadManager();
			if(mUploadManager != null) {
		    	// The first load runs off the main thread; a failure is only logged and yields
		    	// null, which leaves the adapter empty.
		    	new AsyncTask<Void, Void, List<UploadEntry>>() {
					@Override
					protected List<UploadEntry> doInBackground(Void... params) {
						List<UploadEntry> uploadList = null;
						try {
							uploadList = mUploadManager.getUploadList();
						} catch (Throwable ex) {
							DebugUtil.printStackTrace(ex);
						}
						return uploadList;
					}
					@Override
					protected void onPostExecute(List<UploadEntry> result) {
						mUploadListAdapter.clear();
						if(result != null) {
							for (UploadEntry entry : result) {
								mUploadListAdapter.add(new UploadListItem(entry));
							}
						}
						mUploadListAdapter.notifyDataSetChanged();
						// Registers the receiver if onResume has not already done so; the null
						// check in registerReceiver makes a second call do nothing.
						registerReceiver();
					}
				}.execute();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With the manager dropped, refreshList and clearAll do nothing until the service
			// reconnects.
			mService = null;
			mUploadManager = null;
			if(mUploadListAdapter != null) {
				mUploadListAdapter.clear();
			}
		}
	};

	//アプリ開始
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This two-argument setContentView comes from RootActivity; when it returns true the
		// clear-all button is taken from the action bar, otherwise from the content layout.
		if(setContentView(R.layout.upload_list, R.id.framelayout_header)) {
			mButtonAllClear = (Button) getUiComponentFromActionBar(R.id.button_all_clear);
		} else {
			mButtonAllClear = (Button) findViewById(R.id.button_all_clear);
		};
		findViewById(R.id.framelayout_global_menu).setVisibility(View.VISIBLE);
		findViewById(R.id.framelayout_global_menu_dummy).setVisibility(View.VISIBLE);
		mListviewEntrys = (ListView) findViewById(R.id.listview_entrys);
		// The adapter's constructor installs a recycler listener on mListviewEntrys, so the list
		// view must be looked up before this line.
		mUploadListAdapter = new UploadListAdapter();
		mListviewEntrys.setAdapter(mUploadListAdapter);
		mButtonAllClear.setOnClickListener(mOnClickListener);
		findViewById(R.id.button_home).setOnClickListener(mOnClickListener);
		mButtonAllClear.setEnabled(true);
		mLinearLayoutNoMovie = (LinearLayout)findViewById(R.id.linearlayout_upload_list_no_movie);

		//サービスへのアクセス権取得
        Intent intent = new Intent(this, MyPocketService.class);
        // BIND_AUTO_CREATE starts the service if needed; the list itself is filled asynchronously
        // in onServiceConnected, not here.
        mBound = bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        //リスト色設定
        mListviewEntrys.setBackgroundColor(CommonConstants.COMMON_BACKGROUND_COLOR);
        mListviewEntrys.setCacheColorHint(CommonConstants.COMMON_BACKGROUND_COLOR);

        //リストクリック
        mListviewEntrys.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// getEntry returns null for a position at or past the end of the list, so a stale
				// click does nothing.
				final UploadEntry entry = mUploadListAdapter.getEntry(position);
				if(entry != null) {
					DebugUtil.LOG.d("DD","onItemClick status:" + entry.getStatus() + " file:" + entry.getFilename());
					// Only entries that report canRetry open the retry confirmation; a click on
					// any other row is ignored.
					if(entry.canRetry()) {
						ConfirmWindow window = new ConfirmWindow(UploadList.this, null, getString(R.string.D33));
						window.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
							@Override
							public void confirm(Boolean yes) {
								if(yes) {
									//リトライ
									entry.retry();
								}
							}
						});
						window.show();
					}
				}
			}
        });
    }

	//アプリ一時停止
    @Override
    protected void onPause() {
    	super.onPause();
		// No broadcasts are handled while the activity is paused; onResume registers again and
		// refreshes the list to pick up changes made in between.
		if(mReceiver != null) {
	    	unregisterReceiver(mReceiver);
	    	mReceiver = null;
		}
    }

    //アプリ再開
    @Override
    protected void onResume() {
    	super.onResume();
        //ブロードキャストレシーバーの登録
    	registerReceiver();
		// Does nothing until the service has connected, because mUploadManager is still null on
		// the first resume.
		refreshList();
    }

    //アプリ破棄
    @Override
    public void onDestroy() {
    	super.onDestroy();
		if(mReceiver != null) {
	    	unregisterReceiver(mReceiver);
	    	mReceiver = null;
		}
        // Unbinds only if the bind request succeeded.
        if(mBound) {
        	unbindService(mServiceConnection);
        	mBound = false;
        }
    }
    /**
     * Converts bytes to kilobytes and rounds any remainder up: 1500 bytes gives 1500/1024 = 1.46,
     * shown as 2; 1024 gives 1, and 0 gives 0.
     */
    private long sizeKB(long size) {
    	BigDecimal fileSize = new BigDecimal(size);
    	BigDecimal block = new BigDecimal(1024);
    	return fileSize.divide(block,0,BigDecimal.ROUND_UP).longValue();
    }
    //リストリフレッシュ
    private void refreshList() {
        // Rebuilds the adapter from the manager's current list on the calling thread; it is
        // skipped until both the adapter and the manager exist.
        if(mUploadListAdapter != null && mUploadManager != null) {
            mUploadListAdapter.clear();

            List<UploadManager.UploadEntry> listEntrys = mUploadManager.getUploadList();
            for (UploadManager.UploadEntry entry : listEntrys) {
                mUploadListAdapter.add(new UploadListItem(entry));
            }
            noMovieDisplay(mUploadListAdapter.getCount() == 0);
            //upload file list表示
       	mUploadListAdapter.notifyDataSetChanged();
        }
    }

    //全クリア
    private void clearAll() {
		if(mUploadManager != null) {
		    //アップロード一覧クリア
			final CommonDialog.ConfirmWindow window = new ConfirmWindow(this, null, getString(R.string.D02));
			window.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
				@Override
				public void confirm(Boolean yes) {
					if(yes) {
						// Raised before the background cancel starts, so broadcasts the service
						// sends during it are ignored.
						mAllClear = true;
						final ProgressWindow progress = new ProgressWindow(UploadList.this);
						progress.show();
				    	new AsyncTask<Void,Void,Boolean>() {
							@Override
							protected Boolean doInBackground(Void... params) {
								return mUploadManager.cancelUploadAll();
							}
							@Override
							protected void onPostExecute(Boolean result) {
								// Cleared before the broadcast below, so the receiver handles that
								// broadcast and rebuilds the list once through refreshList.
								mAllClear = false;
								sendBroadcast(new Intent(MyPocketService.BC_UPLOAD_LIST_CHANGE));
								if(progress.isShowing()) {
									progress.dismiss();
								}
								// The hint appears only when cancelUploadAll reports true; a false
								// result just closes the progress window.
								if(result) {
									CommonUtils.hintPopup(UploadList.this, getString(R.string.H06));
								}
							}
						}.execute();
					}
				}
			});
			window.show();
		}
	}

    //ブロードキャストレシーバー登録
	private synchronized void registerReceiver() {
		// The null check means repeated calls from onResume and onServiceConnected register only
		// one receiver; onPause and onDestroy reset the field so that a new one can be registered.
		if(mReceiver == null) {
			IntentFilter filter = new IntentFilter(MyPocketService.BC_UPLOAD_LIST_CHANGE);
			filter.addAction(MyPocketService.BC_UPLOAD_STATUS_CHANGE);
			filter.addAction(MyPocketService.BC_UPLOAD_PROGRESS);
			mReceiver = new Receiver();
			registerReceiver(mReceiver, filter);
		}
    }

	/**
	 * Shows the empty-list panel when b is true and removes it from the layout (GONE) otherwise.
	 */
	private void noMovieDisplay(boolean b){
		if(b){
			mLinearLayoutNoMovie.setVisibility(View.VISIBLE);
		}else{
			mLinearLayoutNoMovie.setVisibility(View.GONE);
		}
	}

	/******************************
	 * イベント プロセス:終了
	 ******************************/

    //ブロードキャストレシーバー
    private class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!mAllClear) {
				if(action.equals(MyPocketService.BC_UPLOAD_LIST_CHANGE)) {
					refreshList();
				} else if(action.equals(MyPocketService.BC_UPLOAD_STATUS_CHANGE)) {
					mUploadListAdapter.notifyDataSetChanged();
				} else if(action.equals(MyPocketService.BC_UPLOAD_PROGRESS)) {
					// Only the percent and byte extras are read, and they are applied to the first
					// row; when the list is empty the message is ignored.
					if(mUploadListAdapter.getCount() > 0) {
						UploadListItem item = mUploadListAdapter.getItem(0);
						// Keys that are absent from the extras read as 0.
						int progress = intent.getExtras().getInt("PROGRESS");
						int progressByte = intent.getExtras().getInt("PROGRESS_BYTE");
						int contentByte = intent.getExtras().getInt("CONTENT_BYTE");
						item.setProgress(progress);
						item.setProgressByte(progressByte);
						item.setContentByte(contentByte);
						mUploadListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
    }

    //アップロードアイテム
    private class UploadListItem {
    	/**
    	 * Wraps one UploadEntry and remembers the views of the row it was last drawn into, so
    	 * progress can be written directly to those views.
    	 */
    	private TextView mTextViewPrecent;
    	private TextView mTextViewSize;
    	private UploadEntry mEntry;
    	private ProgressBar mProgressBar;
    	UploadListItem(UploadEntry entry) {
    		mEntry = entry;
    	}
        UploadEntry getEntry() {
        	return mEntry;
        }
    	/**
    	 * These setters write through to the shared UploadEntry, so the next getView reads the new
    	 * values.
    	 */
    	void setProgress(int progress) {
    		mEntry.setProgress(progress);
    	}
    	void setProgressByte(int progressByte) {
    		mEntry.setProgressByte(progressByte);
    	}
    	void setContentByte(long contentByte) {
    		mEntry.setContentByte(contentByte);
    	}
    	/**
    	 * Each view stays null until updateView binds it for a progress row, and only the bound
    	 * views are updated; sizes are shown in rounded-up kilobytes through sizeKB.
    	 */
    	void updateProgress() {
    		if(mProgressBar != null) {
    			mProgressBar.setProgress(mEntry.getProgress());
    		}
    		if(mTextViewPrecent != null) {
    			mTextViewPrecent.setText(String.format(getString(R.string.upload_list_precent), mEntry.getProgress()));
    		}
    		if(mTextViewSize != null) {
    			mTextViewSize.setText(String.format(
    					getString(R.string.upload_list_progress_size),
    						sizeKB(mEntry.getProgressByte()),
    						sizeKB(mEntry.getContentByte())));
    		}
    	}
    }

    // Adapter
    private class UploadListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	private List<UploadListItem> mItems = new ArrayList<UploadListItem>();

    	/**
    	 * Loads thumbnails off the main thread by asking each entry for its Drawable.
    	 */
    	private AsyncImageLoader<LoadImage> mImageLoader = new AsyncImageLoader<LoadImage>() {
    		@Override
    		protected Drawable getImageInBackground(
    				LoadImage loadImage) {
    			return loadImage.mEntry.getThumbnail();
    		}
    	};
	    // 画像ロードパラメータ
	    private class LoadImage {
	    	/**
	    	 * Key for one thumbnail request; equality compares the owning adapter and the entry's
	    	 * filename, and a null entry equals only another null entry.
	    	 */
	    	private UploadEntry mEntry;
	    	LoadImage(UploadEntry entry) {
	    		mEntry = entry;
	    	}
	    	@Override
	    	public int hashCode() {
	    		// Combines the adapter's hash and the entry's hash using the usual prime-31
	    		// scheme.
	    		final int prime = 31;
	    		int result = 1;
	    		result = prime * result + getOuterType().hashCode();
	    		result = prime * result
	    				+ ((mEntry == null) ? 0 : mEntry.hashCode());
	    		return result;
	    	}
	    	@Override
	    	public boolean equals(Object obj) {
	    		if (this == obj)
	    			return true;
	    		if (obj == null)
	    			return false;
	    		if (getClass() != obj.getClass())
	    			return false;
	    		LoadImage other = (LoadImage) obj;
	    		if (!getOuterType().equals(other.getOuterType()))
	    			return false;
	    		if (mEntry == null) {
	    			if (other.mEntry != null)
	    				return false;
	    		} else if (!mEntry.getFilename().equals(other.mEntry.getFilename()))
	    			return false;
	    		return true;
	    	}
	    	private UploadListAdapter getOuterType() {
	    		return UploadListAdapter.this;
	    	}
	    }
    	public UploadListAdapter() {
            // Recycle ImageView
            mListviewEntrys.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    // When a row moves to the scrap heap, its pending thumbnail load is cancelled
                    // so that a late image is not drawn into a reused row.
                    if (view != null) {
                    	mImageLoader.cancelLoadImage((ImageView)view.findViewById(R.id.imageview_thumb));
                    }
                }
             });
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}
    	public void add(UploadListItem item) {
    		// Every accessor guards mItems with the list's own lock; the list is filled from
    		// onPostExecute and from refreshList.
    		synchronized(mItems) {
    			mItems.add(item);
    		}
    	}
    	public UploadEntry getEntry(int position) {
    		UploadEntry entry = null;
    		synchronized(mItems) {
    			if(position < mItems.size()) {
    				entry = mItems.get(position).getEntry();
    			}
    		}
    		return entry;
    	}
    	public void clear() {
    		synchronized(mItems) {
    			mItems.clear();
    		}
    		notifyDataSetChanged();
    	}
    	@Override
    	public void notifyDataSetChanged() {
    		// Each data change also enables clear-all only when rows exist, and shows the empty
    		// panel when there are none.
    		super.notifyDataSetChanged();
    		mButtonAllClear.setEnabled(getCount() > 0);
    		noMovieDisplay(getCount() == 0);
    	}
    	@Override
    	public int getCount() {
    		synchronized(mItems) {
    			return mItems.size();
    		}
    	}
    	@Override
    	public UploadListItem getItem(int location) {
    		synchronized(mItems) {
    			return mItems.get(location);
    		}
    	}
    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    	@Override
    	public View getView(int position, View convert, ViewGroup parent) {
    		UploadListItem item = getItem(position);
    		UploadEntry entry = item.getEntry();
    		View view = convert;
	    	int status = entry.getStatus();
	    	String message = entry.getStatusMessage();
  			// Status 3 or 1 uses the progress layout; any other status uses the message layout.
  			if(status == 3 || status == 1) {
	    		// A recycled view is reused only when its layout type matches. The progress layout
	    		// is recognised by having progressbar_upsize and the message layout by lacking it;
	    		// otherwise a new row is inflated.
	    		if(view == null || view.findViewById(R.id.progressbar_upsize) == null) {
   	    			view = mInflater.inflate(R.layout.upload_list_progress, null);
	    		}
	    	} else {
	    		if(view == null || view.findViewById(R.id.progressbar_upsize) != null) {
   	    			view = mInflater.inflate(R.layout.upload_list_message, null);
	    		}
	    	}
  			// The cancel listener is set on every call, because a recycled row may have belonged
  			// to another entry.
  			setCancelButtonListener(view, entry);

  			//画像のロード
  			mImageLoader.asyncLoadImage((ImageView)view.findViewById(R.id.imageview_thumb),
  					new LoadImage(entry), -position);

    		//表示更新
    		return updateView(view, item, status, message);
    	}
    	View updateView(View view, UploadListItem item, int status, String message) {
    		UploadEntry entry = item.getEntry();
  			// Must use the same status test as getView, since each branch looks up views that
  			// exist only in its own layout.
  			if(status == 3 || status == 1) {
  				//進捗アイテム更新
  	    		ProgressBar progressbarUpsize = (ProgressBar)view.findViewById(R.id.progressbar_upsize);
  	    		TextView textViewProgress = (TextView)view.findViewById(R.id.textview_progress);
  	    		TextView textViewSize = (TextView)view.findViewById(R.id.textview_size);
  	    		TextView textViewFileName = (TextView)view.findViewById(R.id.textview_filename);
  	    		textViewFileName.setText(entry.getFilename());
  	    		//アイテムにリンク
  	    		item.mProgressBar = progressbarUpsize;
  	    		item.mTextViewPrecent = textViewProgress;
  	    		item.mTextViewSize = textViewSize;
  	    		//プログレス更新
  	    		item.setContentByte(entry.getFileLength());
  	    		item.updateProgress();
  	    	} else {
  	    		//メッセージアイテム更新
  	    		TextView textViewFileName = (TextView)view.findViewById(R.id.textview_filename);
  	    		TextView textViewMessage = (TextView)view.findViewById(R.id.textview_message);
  	    		TextView textViewSize = (TextView)view.findViewById(R.id.textview_size);
  	    		textViewFileName.setText(entry.getFilename());
  	    		textViewMessage.setText(message);
  	    		//ファイルサイズ表示
  	    		textViewSize.setText(String.format(getString(R.string.upload_list_file_size),
  	    				sizeKB(entry.getFileLength())));
  	    	}
    		return view;
    	}
    	void setCancelButtonListener(View view,final UploadEntry entry) {
    		//キャンセルボタン
    		Button buttonCancel = (Button)view.findViewById(R.id.button_cancel);
    		buttonCancel.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				//アップロードキャンセル
    				ConfirmWindow confirmWindow = new ConfirmWindow(UploadList.this, null,
    						String.format(getString(R.string.D01), entry.getFilename()));
    				confirmWindow.setOnConfirmListener(new ConfirmWindow.OnConfirmListener() {
    					@Override
    					public void confirm(Boolean yes) {
    						if(yes) {
    							int status = entry.getStatus();
    							// For status 16 or 1 the cancel is skipped, even after the user
    							// confirms.
    							if(status != 16 && status != 1) {
    								//キャンセル
    								entry.cancel(true);
    							}
    						}
    					}
    				});
    				confirmWindow.show();
    			}
    		});
    		// The button of a retryable entry is made non-focusable, so the ListView row itself
    		// still receives the click that opens the retry dialog.
    		if(entry.canRetry()) {
    			buttonCancel.setFocusable(false);
    		} else {
    			buttonCancel.setFocusable(true);
    		}
    	}
    }
}
